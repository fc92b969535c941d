package app.layout;

import java.util.ArrayList;

/** The outcome of LauncherUtils.downloadAll: files fetched, their bytes, and the names that failed. */
public final class DownloadBatchResult {
    public final ArrayList<String> failures = new ArrayList<>();
    /** The first failure's reason. */
    public String error;
    public int fetched;
    public long bytes;
}
