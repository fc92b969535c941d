package app.launcher;

/**
 * Progress of a model or vehicle sync: first while files are checked (downloading false), then
 * while they are fetched (downloading true, with bytes of totalBytes).
 */
public interface ModelRequest {
    void onProgress(boolean downloading, int done, int total, long bytes, long totalBytes);
}
