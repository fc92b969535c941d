package app.launcher;

import java.net.HttpURLConnection;

/** One transfer or check of a file; cancel paths set cancelled and disconnect its connection. */
public final class DownloadTask {
    public volatile boolean cancelled;
    public volatile HttpURLConnection connection;
}
