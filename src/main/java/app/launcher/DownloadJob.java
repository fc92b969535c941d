package app.launcher;

/** One granted file job: hash-check the file on disk (verify) or download it. */
public final class DownloadJob {
    public final int slot;
    public final FileSpec file;
    public final boolean verify;
    public final boolean prefetch;
    public final DownloadTask task;

    public DownloadJob(int slot, FileSpec file, boolean verify, boolean prefetch, DownloadTask task) {
        this.slot = slot;
        this.file = file;
        this.verify = verify;
        this.prefetch = prefetch;
        this.task = task;
    }
}
