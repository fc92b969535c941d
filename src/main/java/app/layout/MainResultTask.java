/*
 * Applies a fetched config to the main activity and then rebuilds its news list from the config's
 * "news" array, one item view per object entry. The config is applied before the list, and the
 * list is cleared and refilled in one pass.
 */
package app.layout;

import android.widget.LinearLayout;

import com.dornevio.launcher.ui.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hands a fetched launcher config to the main screen on the UI thread (code 0): applyConfig, then
 * the news list from its "news" array ({title, body, footer, imageUrl}).
 */
public final class MainResultTask implements Runnable {
    public final MainActivity activity;
    public final JSONObject config;
    public final int code;

    public MainResultTask(MainActivity activity, JSONObject config, int code) {
        this.activity = activity;
        this.config = config;
        this.code = code;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        // A finishing or destroyed activity gets neither the config nor any new views.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        activity.applyConfig(config);
        JSONArray news = config.optJSONArray("news");
        // Old items are removed first, so a later result replaces the list instead of adding to
        // it.
        activity.newsContainer.removeAllViews();
        // A missing "news" array counts as zero items, which leads to the placeholder below.
        int count = news == null ? 0 : news.length();
        for (int i = 0; i < count; i++) {
            JSONObject item = news.optJSONObject(i);
            // Entries that are not JSON objects are skipped and add no view.
            if (item == null) continue;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // An 8 dp gap goes below each item, passed through LauncherUtils.dpToPx for this
            // activity.
            lp.bottomMargin = LauncherUtils.dpToPx(8, activity);
            // Only the title defaults to an empty string. The body, footer and image URL default
            // to null when absent.
            activity.newsContainer.addView(activity.newsItem(item.optString("title", ""),
                    item.optString("body", null), item.optString("footer", null), item.optString("imageUrl", null)), lp);
        }
        // Holds when the array was absent or empty, or held no objects. One fixed-text item then
        // stands in for the list.
        if (activity.newsContainer.getChildCount() == 0) {
            activity.newsContainer.addView(activity.newsItem("Ch\u01b0a c\u00f3 tin t\u1ee9c m\u1edbi.", null, null, null));
        }
    }
}
