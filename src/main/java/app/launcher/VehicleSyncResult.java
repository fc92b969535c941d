package app.launcher;

/**
 * What a vehicle sync found and fetched. listVersion is the list's hash as the registry file
 * writes it; fetched is the number of files fetched, out of fileCount files.
 */
public final class VehicleSyncResult {
    public final int vehicleCount;
    public final int fileCount;
    public final int fetched;
    public final long bytes;
    public final String listVersion;

    public VehicleSyncResult(int vehicleCount, int fileCount, int fetched, long bytes, String listVersion) {
        this.vehicleCount = vehicleCount;
        this.fileCount = fileCount;
        this.fetched = fetched;
        this.bytes = bytes;
        this.listVersion = listVersion;
    }

    /** Empty when the server lists no custom vehicle. */
    public String summary() {
        if (vehicleCount == 0) return "";
        return vehicleCount + " xe t\u00f9y ch\u1ec9nh, " + fetched + "/" + fileCount + " file t\u1ea3i m\u1edbi";
    }
}
