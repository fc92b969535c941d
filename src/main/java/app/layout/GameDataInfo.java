package app.layout;

/**
 * What the server offers for one game-data profile: the download size, the resource version,
 * the lowest installed version that may still be played, and the HTTP status of the answer.
 */
public final class GameDataInfo {
    public final long sizeBytes;
    public final String version;
    public final int minVersion;
    public final int httpCode;

    public GameDataInfo(long sizeBytes, String version, int minVersion, int httpCode) {
        this.sizeBytes = sizeBytes;
        this.version = version;
        this.minVersion = minVersion;
        this.httpCode = httpCode;
    }
}
