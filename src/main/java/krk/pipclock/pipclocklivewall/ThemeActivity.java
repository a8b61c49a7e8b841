/*
 * Shows clock themes in a two-column grid with two tabs: themes already unpacked in the app's
 * external folder, and themes offered by a remote SOAP service that are not yet on the device. The
 * online tab fetches the name list in a background task, caches it in onlineTheme and rebuilds the
 * grid from that cache. Picking an online theme downloads a zip into the theme folder, unpacks it
 * there, deletes the archive and then refreshes the online grid. Picking a local theme stores its
 * name in Utils.themename, asks for a gallery image and passes that image on to
 * ApplyThemeActivity.
 */
package krk.pipclock.pipclocklivewall;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import krk.pipclock.pipclocklivewall.Utility.AppStatus;
import krk.pipclock.pipclocklivewall.Utility.ApplicationLoader;
import krk.pipclock.pipclocklivewall.Utility.UnzipUtil;
import krk.pipclock.pipclocklivewall.Utility.Utils;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class ThemeActivity extends AppCompatActivity {
    ImageView btn_back;
    ImageView offline;
    ImageView online;
    ProgressDialog pd = null;
    /**
     * Cache of online theme names; null means nothing has been fetched yet (or the last fetch
     * failed), which makes setupOnlineGrid start a fetch instead of drawing the grid.
     */
    ArrayList<String> onlineTheme = null;
    ProgressDialog mProgressDialog = null;
    /**
     * Set by downloadTheme and read later by DownloadThemeAsync, unzip and UnZipTask, so a second
     * download started before the first finishes overwrites the paths the first one is still
     * using.
     */
    String unzipLocation = "";
    String zipFile = "";
    private InterstitialAd iad;

    /**
     * Shared by both tab images; each branch swaps the pressed/unpressed drawables so only the
     * selected tab looks pressed, then rebuilds the grid with that tab's adapter.
     */
    View.OnClickListener onclickTab = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.offline:
                    offline.setImageResource(R.drawable.offline_presed);
                    online.setImageResource(R.drawable.online_notpresed);
                    setupOfflineGrid();
                    break;
                case R.id.online:
                    offline.setImageResource(R.drawable.offline_notpresed);
                    online.setImageResource(R.drawable.online_presed);
                    setupOnlineGrid();
                    break;
            }
        }
    };

    /**
     * Preloads the interstitial that onBackPressed shows; any failure is swallowed, leaving iad
     * possibly null, which onBackPressed also guards against.
     */
    private void calladds() {
        try {
            iad = new InterstitialAd(this);
            iad.setAdUnitId(getString(R.string.full));
            AdRequest adRequest = new AdRequest.Builder().build();
            iad.loadAd(adRequest);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme);

        btn_back = findViewById(R.id.btn_back);
        online = findViewById(R.id.online);
        online.setOnClickListener(onclickTab);
        offline = findViewById(R.id.offline);
        offline.setOnClickListener(onclickTab);

        // The offline tab starts selected, matching the setupOfflineGrid call at the end of
        // onCreate.
        offline.setImageResource(R.drawable.offline_presed);
        online.setImageResource(R.drawable.online_notpresed);

        calladds();

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            AdView adView = findViewById(R.id.adView);
            adView.loadAd(adRequest);
        } catch (Exception e) {

        }
        setupOfflineGrid();

    }

    /**
     * Each call builds a new adapter, so switching tabs replaces the grid contents instead of
     * appending to them.
     */
    void setupOfflineGrid() {
        RecyclerView recyclerview = findViewById(R.id.recyclerview);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        recyclerview.setLayoutManager(layoutManager);
        OfflineThemeListAdapter adapter = new OfflineThemeListAdapter(ThemeActivity.this);
        recyclerview.setAdapter(adapter);
        ArrayList<String> listFile = listFiles();
        // listFiles returns null for a missing folder, an empty folder or an error, so no themes
        // are added in those cases; the ".nomedia" entry is removed so it does not show up as a
        // theme.
        if (listFile != null) {
            listFile.remove(".nomedia");
            adapter.addAll(listFile);
        }
    }

    /**
     * The theme name is stored statically before the picker opens, because onActivityResult only
     * receives the chosen image; request code 1 must match the check there.
     */
    public void applyTheme(String data) {
        Utils.themename = data;
        Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(gallery, 1);
    }

    void setupOnlineGrid() {
        RecyclerView recyclerview = findViewById(R.id.recyclerview);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        recyclerview.setLayoutManager(layoutManager);
        OnlineThemeListAdapter adapter = new OnlineThemeListAdapter(ThemeActivity.this);
        recyclerview.setAdapter(adapter);
        // Local names are read fresh on every call so themes downloaded since the last fetch are
        // hidden from the online list.
        ArrayList<String> listFile = listFiles();
        if (onlineTheme != null) {
            // The service reports bad credentials as a single list entry
            if (!onlineTheme.isEmpty() && onlineTheme.get(0).contains("Invalid Arguments !")) {
                onlineTheme = null;
            } else {
                // i is decremented after a removal so the element shifted into slot i is still
                // checked: for [a, b, c] with b already local, b is removed at i=1, i drops to 0
                // and the loop goes on to check c at index 1.
                for (int i = 0; i < onlineTheme.size(); i++) {
                    if (listFile != null && listFile.contains(onlineTheme.get(i))) {
                        onlineTheme.remove(i--);
                    }
                }
                if (onlineTheme.size() == 0) {
                    Toast.makeText(ThemeActivity.this, "No more downloads", Toast.LENGTH_SHORT).show();
                }
                // An empty list is still passed to the adapter so the grid is cleared after the
                // toast.
                adapter.addAll(onlineTheme);
            }
        } else {
            if (AppStatus.getInstance(ThemeActivity.this).haveNetworkConnection(ThemeActivity.this)) {
                new getListOnline().execute();
            } else {
                Toast.makeText(ThemeActivity.this, "Please connect to internet...", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns the raw directory listing of <external
     * storage>/Android/data/<package>/<app_name_folder>, or null when that folder is missing,
     * empty or cannot be read; callers treat null as "no local themes".
     */
    private static ArrayList<String> listFiles() {
        ArrayList<String> data = new ArrayList<>();
        try {
            String path = Environment.getExternalStorageDirectory() + "/Android/data/" + ApplicationLoader.applicationContext.getPackageName() + "/" + ApplicationLoader.applicationContext.getString(R.string.app_name_folder);
            File file = new File(path);
            if (!file.exists()) {
                return null;
            } else {
                String[] str = file.list();
                if (str != null && str.length > 0) {
                    Collections.addAll(data, str);
                } else {
                    return null;
                }
            }
        } catch (Exception e) {
            return null;
        }
        return data;
    }

    /**
     * The ad is shown if it has loaded, but the activity closes in any case because
     * super.onBackPressed runs after the try block.
     */
    @Override
    public void onBackPressed() {
        try {
            if (iad.isLoaded()) {
                iad.show();
            }
        } catch (Exception e) {

        }
        super.onBackPressed();
    }

    /**
     * Runs fetchOnlineThemes off the main thread and reports success as onlineTheme being
     * non-null, so on success the grid is rebuilt from the cache without starting a second fetch.
     */
    class getListOnline extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(ThemeActivity.this);
            pd.setMessage("Listing Themes...");
            pd.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            fetchOnlineThemes();
            // Read after fetchOnlineThemes has assigned the field on this background thread;
            // onPostExecute receives only the resulting boolean.
            return onlineTheme != null;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (pd != null && pd.isShowing())
                pd.dismiss();
            if (aBoolean)
                setupOnlineGrid();
            else
                Toast.makeText(ThemeActivity.this, "Could not list themes", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends one SOAP 1.1 request (dotNet mode) carrying the credentials, this package name, the
     * folder "Clock" and a call-action name, then turns the returned properties into theme names.
     */
    public void fetchOnlineThemes() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        String SOAP_ACTION = "GetAppsData/GetAppsData";
        String METHOD_NAME = "GetAppsData";
        String NAMESPACE = "GetAppsData";
        String URL = "http://apps.service.example/AppDataAccessService.asmx?WSDL";

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        PropertyInfo piUserId = new PropertyInfo();
        piUserId.setName("UserId");
        piUserId.setValue("user@mail.example");
        request.addProperty(piUserId);
        PropertyInfo piPassword = new PropertyInfo();
        piPassword.setName("Password");
        piPassword.setValue("YOUR_SERVICE_PASSWORD");
        request.addProperty(piPassword);
        PropertyInfo piPackageId = new PropertyInfo();
        piPackageId.setName("PackageId");
        piPackageId.setValue(getPackageName());
        request.addProperty(piPackageId);
        PropertyInfo piFolderName = new PropertyInfo();
        piFolderName.setName("FolderName");
        piFolderName.setValue("Clock");
        request.addProperty(piFolderName);
        envelope.setOutputSoapObject(request);
        PropertyInfo piCallActionName = new PropertyInfo();
        piCallActionName.setName("CallActionName");
        piCallActionName.setValue("name");
        request.addProperty(piCallActionName);
        envelope.dotNet = true;
        HttpTransportSE se = new HttpTransportSE(URL);
        // Transport errors are only printed, so the response parsing below runs whatever the
        // outcome of the call.
        try {
            se.call(SOAP_ACTION, envelope);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        try {
            // A general exception here sets onlineTheme to null, which getListOnline reports as
            // failure; a SoapFault leaves onlineTheme unchanged, because getResponse runs before
            // the list is replaced.
            SoapObject result = (SoapObject) envelope.getResponse();

            ArrayList<String> data = listFiles();
            onlineTheme = new ArrayList<>();

            for (int i = 0; i < result.getPropertyCount(); i++) {
                // Each returned name has ".png" removed before it is compared with local folder
                // entries, so "Neon.png" is skipped when a local entry "Neon" exists and is
                // otherwise added as "Neon".
                if (data != null && data.contains(result.getProperty(i).toString().replace(".png", ""))) {

                } else {
                    onlineTheme.add(result.getProperty(i).toString().replace(".png", ""));
                }
            }
        } catch (SoapFault soapFault) {

        } catch (Exception e) {
            onlineTheme = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful pick from applyTheme's request code 1 is forwarded; this activity then
        // finishes so back returns past it.
        if (resultCode == RESULT_OK && requestCode == 1) {

            try {
                Intent intent = new Intent(ThemeActivity.this, ApplyThemeActivity.class);
                intent.setData(data.getData());
                startActivity(intent);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * unzipLocation ends with a separator and zipFile adds another "/", and the canonical-path
     * check below collapses the doubled slash.
     */
    public void downloadTheme(String url, String name) {
        unzipLocation = Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/" + getString(R.string.app_name_folder) + File.separator;
        zipFile = unzipLocation + "/" + name;
        if (!isInsideDir(new File(zipFile), new File(unzipLocation))) {
            return;
        }
        new DownloadThemeAsync(url).execute();
    }

    /**
     * Canonical paths resolve ".." and links before the prefix test. With name "a.zip" the path
     * stays under the folder and the check passes; with name "../a.zip" it resolves to the parent
     * folder and fails. The appended separator also rejects a sibling folder whose name merely
     * starts with the same text.
     */
    private static boolean isInsideDir(File file, File dir) {
        try {
            return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Called on the main thread from DownloadThemeAsync.onPostExecute; it shows a non-cancelable
     * spinner that UnZipTask dismisses when it finishes.
     */
    public void unzip() throws IOException {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Please Wait...Extracting zip file ... ");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        new UnZipTask().execute(zipFile, unzipLocation);
    }

    /**
     * The arguments passed to execute are not read; the task works from the zipFile and
     * unzipLocation fields.
     */
    private class UnZipTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            File archive = new File(zipFile);
            try {
                // Every entry passes through unzipEntry first, and any entry rejected there aborts
                // the whole task before UnzipUtil runs.
                ZipFile zipfile = new ZipFile(archive);
                for (Enumeration e = zipfile.entries(); e.hasMoreElements(); ) {
                    ZipEntry entry = (ZipEntry) e.nextElement();
                    unzipEntry(zipfile, entry, unzipLocation);
                }
                zipfile.close();
                new UnzipUtil(zipFile, unzipLocation).unzip();
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            mProgressDialog.dismiss();
            // The archive is deleted only after a successful extraction; on failure it stays in
            // the theme folder.
            if (aBoolean) {
                try {
                    File f = new File(zipFile);
                    if (f.exists())
                        f.delete();
                } catch (Exception af) {
                }
            }
        }

        /**
         * Directory entries only create folders; file entries get their missing parent folders
         * created before their output file is opened.
         */
        private void unzipEntry(ZipFile zipfile, ZipEntry entry,
                                String outputDir) throws IOException {
            // Reject entries that would land outside the target directory
            File target = new File(outputDir, entry.getName());
            // The same prefix-with-separator rule as isInsideDir, applied to each entry name, so
            // an entry such as "../x" throws and stops the extraction.
            if (!target.getCanonicalPath().startsWith(new File(outputDir).getCanonicalPath() + File.separator)) {
                throw new IOException("Entry is outside of the target dir: " + entry.getName());
            }
            if (entry.isDirectory()) {
                createDir(new File(outputDir, entry.getName()));
                return;
            }
            File outputFile = new File(outputDir, entry.getName());
            if (!outputFile.getParentFile().exists()) {
                createDir(outputFile.getParentFile());
            }
            BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
            BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
            outputStream.flush();
            outputStream.close();
            inputStream.close();
        }

        /**
         * An existing directory counts as success; a failed mkdirs throws an unchecked exception
         * that UnZipTask's catch turns into a false result.
         */
        private void createDir(File dir) {
            if (dir.exists()) {
                return;
            }
            if (!dir.mkdirs()) {
                throw new RuntimeException("Can not create dir " + dir);
            }
        }
    }

    /**
     * Downloads themeUrl into zipFile with a horizontal progress bar; success starts unzip and
     * failure deletes the partial file.
     */
    class DownloadThemeAsync extends AsyncTask<String, String, Boolean> {
        String themeUrl;

        public DownloadThemeAsync(String url) {
            themeUrl = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(ThemeActivity.this);
            mProgressDialog.setMessage("Downloading Clock...");
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... aurl) {
            int count;
            try {
                URL url = new URL(themeUrl);
                URLConnection connection = url.openConnection();
                connection.connect();
                // getContentLength is -1 when the server does not report a size; progress is then
                // never published and the bar stays at zero.
                int lengthOfFile = connection.getContentLength();
                InputStream input = new BufferedInputStream(url.openStream());
                OutputStream output = new FileOutputStream(zipFile);

                byte data[] = new byte[1024];
                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    if (lengthOfFile > 0)
                        publishProgress("" + (int) ((total * 100) / lengthOfFile));
                    output.write(data, 0, count);
                    // Connectivity is checked after every 1024-byte chunk; when it is lost the
                    // partial archive is deleted and the thrown IOException turns into a false
                    // result.
                    if (!AppStatus.getInstance(ThemeActivity.this).haveNetworkConnection(ThemeActivity.this)) {
                        mProgressDialog.dismiss();
                        try {
                            File f = new File(zipFile);
                            if (f.exists())
                                f.delete();
                        } catch (Exception af) {
                        }
                        throw new IOException("Network connection lost");
                    }
                }

                output.close();
                input.close();
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            try {
                mProgressDialog.dismiss();
            } catch (Exception e) {

            }
            if (aBoolean) {
                try {
                    unzip();
                } catch (IOException e) {
                    try {
                        File f = new File(zipFile);
                        if (f.exists())
                            f.delete();
                    } catch (Exception af) {
                    }
                    e.printStackTrace();
                }
            } else {
                try {
                    File f = new File(zipFile);
                    if (f.exists())
                        f.delete();
                } catch (Exception af) {
                }
            }
            // Whatever the outcome, the online grid is rebuilt a second later from the cached
            // list, and setupOnlineGrid drops names that now exist locally.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setupOnlineGrid();
                }
            }, 1000);
        }
    }
}
