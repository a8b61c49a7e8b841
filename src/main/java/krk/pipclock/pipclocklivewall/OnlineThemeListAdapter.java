/*
 * Grid adapter for themes offered by a remote server. Each name in data maps to a preview image
 * and a zip archive in the same server directory. Cells show the preview with a loading
 * placeholder, and a tap asks the hosting ThemeActivity to download the archive. Positions pass
 * from bind to click through the row tag.
 */
package krk.pipclock.pipclocklivewall;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

import krk.pipclock.pipclocklivewall.Utility.AndroidUtilites;
import krk.pipclock.pipclocklivewall.Utility.ApplicationLoader;

public class OnlineThemeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    int itemCount = 0;
    private ArrayList<String> data = new ArrayList<>();
    Context acontext;
    int width;
    String path;

    public OnlineThemeListAdapter(Context context) {
        acontext = context;
        // Base directory for both previews and archives; each name is appended after a slash
        // together with a file extension.
        path = "http://themes-host.example/admin/apps/krk.pipclock.pipclocklivewall/Clock";
        // Half the screen width minus 24dp, giving the same square cell as the offline list.
        width = AndroidUtilites.getScreenWidth() / 2 - AndroidUtilites.dp(24);
    }

    /**
     * Replaces the whole list with a copy of the given names and redraws every cell.
     */
    public void addAll(ArrayList<String> data) {
        this.data.clear();
        this.data.addAll(data);
        itemCount = data.size();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        CellFeedViewHolder holder = (CellFeedViewHolder) viewHolder;
        bindGridFeedItem(position, holder);
    }

    private void bindGridFeedItem(int position, CellFeedViewHolder holder) {
        // Example: a name of Clock5 loads <path>/Clock5.png, and the loading drawable is shown
        // until the bitmap arrives.
        Ion.with(acontext)
                .load(path + "/" + data.get(position) + ".png")
                .withBitmap()
                .placeholder(R.drawable.loading)
                .intoImageView(holder.ivPhoto);
        holder.llRow.setTag("" + position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(ApplicationLoader.applicationContext).inflate(R.layout.theme_grid, parent, false);
        CellFeedViewHolder cellFeedViewHolder = new CellFeedViewHolder(view);
        cellFeedViewHolder.llRow = view.findViewById(R.id.ll_row);
        cellFeedViewHolder.llRow.setOnClickListener(this);
        cellFeedViewHolder.ivPhoto = view.findViewById(R.id.themeIcon);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
        params.setMargins(AndroidUtilites.dp(16), AndroidUtilites.dp(16), 0, 0);
        cellFeedViewHolder.ivPhoto.setLayoutParams(params);

        return cellFeedViewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ll_row) {
            // Passes the full archive URL and the bare file name, for example <path>/Clock5.zip
            // and Clock5.zip. acontext must be a ThemeActivity, or the cast throws.
            int position = Integer.parseInt("" + view.getTag());
            ((ThemeActivity) acontext).downloadTheme(path + "/" + data.get(position) + ".zip", data.get(position) + ".zip");
        }
    }

    public static class CellFeedViewHolder extends RecyclerView.ViewHolder {
        ImageView ivPhoto;
        LinearLayout llRow;

        public CellFeedViewHolder(View view) {
            super(view);
        }
    }
}
