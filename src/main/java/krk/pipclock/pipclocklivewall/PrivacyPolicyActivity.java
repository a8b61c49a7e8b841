/*
 * Full-screen page that shows the privacy policy in a WebView, with a back button and a blocking
 * progress dialog. When AppStatus reports a connection it loads the remote policy; otherwise it
 * loads the copy bundled in assets and asks the user to connect. The dialog closes when the page
 * finishes loading or if loadUrl throws.
 */
package krk.pipclock.pipclocklivewall;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import krk.pipclock.pipclocklivewall.Utility.AppStatus;

public class PrivacyPolicyActivity extends Activity {
    ImageView back;
    WebView web;
    ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the display awake while the page is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_privacy_policy);
        pd = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        pd.setMessage("Please wait...");
        // Not cancelable, so the user waits until onPageFinished dismisses it.
        pd.setCancelable(false);
        back = findViewById(R.id.fback);
        web = findViewById(R.id.webView1);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onBackPressed();

            }
        });
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // Load errors are only reported as a toast showing the WebView's description.
                Toast.makeText(PrivacyPolicyActivity.this, description, Toast.LENGTH_SHORT)
                        .show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pd.dismiss();
                super.onPageFinished(view, url);
            }
        });
        if (AppStatus.getInstance(getApplicationContext()).isOnline(
                getApplicationContext())) {
            pd.show();
            try {
                web.loadUrl("http://policy-host.example/privacy.html");
            } catch (Exception e) {
                pd.dismiss();
            }
        } else {
            // The offline branch still shows the dialog, because loading the bundled asset also
            // ends in onPageFinished.
            pd.show();
            try {
                web.loadUrl("file:///android_asset/Privacypolicy.html");
            } catch (Exception e) {
                pd.dismiss();
            }
            Toast.makeText(getApplicationContext(),
                    "Please connect to internet! ", Toast.LENGTH_LONG).show();
        }
    }
}
