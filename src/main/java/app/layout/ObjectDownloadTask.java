/*
 * Downloads one object named by its hash under baseUrl/objects through the shared DownloadTask
 * session, trying up to five times in all with a growing, capped wait between attempts. Each
 * attempt gets a fresh PendingUpdate tracker; success increments the session's completed counter
 * and returns null.
 */
package app.layout;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.Callable;

public final class ObjectDownloadTask implements Callable<Object> {
    public final DownloadTask session;
    public final ManifestFile file;
    public final String baseUrl;
    public final PendingUpdate pending;
    public final app.launcher.ResultListener listener;
    public final BackdropCallback progress;

    public ObjectDownloadTask(DownloadTask session, ManifestFile file, String baseUrl, PendingUpdate pending, app.launcher.ResultListener listener, BackdropCallback progress) {
        this.session = session;
        this.file = file;
        this.baseUrl = baseUrl;
        this.pending = pending;
        this.listener = listener;
        this.progress = progress;
    }
    
    @Override
    public final Object call() throws IOException {
        String url = baseUrl + "/objects/" + file.hash;
        long chunkSize = ((Manifest) pending.manifest).chunkSize;
        int attempt = 1;
        while (true) {
            PendingUpdate tracker = new PendingUpdate(file, listener, progress);
            try {
                session.download(tracker, url, chunkSize);
            } catch (IOException x) {
                // Cancellation, interruption or a failed fifth attempt end the retries by
                // rethrowing the last error.
                if (session.cancelled || Thread.currentThread().isInterrupted() || attempt >= 5) {
                    throw x;
                }
                // Roll back the progress of the failed attempt
                session.addProgress(tracker, -tracker.received, false);
                long start = DownloadTask.now();
                // The wait doubles from 2000 ms and is capped at 15000: attempts 1 to 4 wait 2000,
                // 4000, 8000 and 15000 ms, since 16000 exceeds the cap.
                long end = Math.min(2000L << attempt - 1, 15000L) + start;
                // Sleeps in slices of at most 100 ms, so checkCancelled can end the wait promptly.
                while (DownloadTask.now() < end) {
                    session.checkCancelled();
                    try {
                        Thread.sleep(Math.min(100L, Math.max(1L, end - DownloadTask.now())));
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag before turning the interruption into an
                        // InterruptedIOException.
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException("cancelled");
                    }
                }
                ++attempt;
                continue;
            }
            session.completed.incrementAndGet();
            return null;
        }
    }
}
