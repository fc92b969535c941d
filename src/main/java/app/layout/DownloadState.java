package app.layout;

/**
 * One immutable snapshot of the game-data state that UpdateManager posts to its listeners.
 * status: 1 idle, 2 checking, 3 ready, 4 update available, 5 downloading, 6 installing,
 * 7 paused, 8 error, 9 launcher too old. errorKind: 2 network, 3 storage full, 4 bad manifest or
 * checksum, 5 storage unavailable, 6 other.
 */
public final class DownloadState {
    public final int status;
    public final int localVersion;
    public final String dataVersion;
    public final GameDataInfo remoteInfo;
    public final long startTime;
    public final long downloadedBytes;
    public final long totalBytes;
    public final long bytesPerSecond;
    public final int filesDone;
    public final int filesTotal;
    public final String currentFile;
    public final String errorMessage;
    public final boolean installed;
    public final boolean justInstalled;
    public final boolean forceFlag;
    public final int errorKind;
    public final long requiredBytes;

    public DownloadState(int status, int localVersion, String dataVersion, GameDataInfo remoteInfo, long startTime,
            long downloadedBytes, long totalBytes, long bytesPerSecond, int filesDone, int filesTotal,
            String currentFile, String errorMessage, boolean installed, boolean justInstalled, boolean forceFlag,
            int errorKind, long requiredBytes) {
        this.status = status;
        this.localVersion = localVersion;
        this.dataVersion = dataVersion;
        this.remoteInfo = remoteInfo;
        this.startTime = startTime;
        this.downloadedBytes = downloadedBytes;
        this.totalBytes = totalBytes;
        this.bytesPerSecond = bytesPerSecond;
        this.filesDone = filesDone;
        this.filesTotal = filesTotal;
        this.currentFile = currentFile;
        this.errorMessage = errorMessage;
        this.installed = installed;
        this.justInstalled = justInstalled;
        this.forceFlag = forceFlag;
        this.errorKind = errorKind;
        this.requiredBytes = requiredBytes;
    }

    /**
     * True while work is running (checking, downloading, installing): startFullCheck returns early
     * and startPendingUpdate starts only when it is false.
     */
    public boolean isBusy() {
        return status == 2 || status == 5 || status == 6;
    }
}
