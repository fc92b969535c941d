package app.layout;

/** How many files of one batch download at the same time. */
public final class DownloadLane {
    public final int threads;

    public DownloadLane(int threads) {
        this.threads = threads;
    }
}
