/*
 * Carries the counts from one model sync and formats them as a single line of text.
 */
package app.layout;

/** What a model sync found and fetched. */
public final class ModelSyncResult {
    public final int modelCount;
    public final int fileCount;
    public final int fetchedCount;
    public final long fetchedBytes;
    public final String manifestVersion;

    public ModelSyncResult(int modelCount, int fileCount, int fetchedCount, long fetchedBytes, String manifestVersion) {
        this.modelCount = modelCount;
        this.fileCount = fileCount;
        this.fetchedCount = fetchedCount;
        this.fetchedBytes = fetchedBytes;
        this.manifestVersion = manifestVersion;
    }

    /**
     * Example: 3 models, 7 files, 2 fetched, 1024 bytes and manifest 5 give "3 model(s), 7
     * file(s): 2 fetched (1024 bytes); manifest 5".
     */
    public String describe() {
        return modelCount + " model(s), " + fileCount + " file(s): " + fetchedCount + " fetched ("
                + fetchedBytes + " bytes); manifest " + manifestVersion;
    }
}
