package app.launcher;

/**
 * What a vehicle sync found and fetched. registry is the list's hash as the registry file writes
 * it; index is the number of files fetched, out of count files.
 */
public final class VehicleSyncResult {
    public final int vehicleCount;
    public final int count;
    public final int index;
    public final long bytes;
    public final String registry;

    public VehicleSyncResult(int vehicleCount, int fileCount, int fetched, long bytes, String listVersion) {
        this.vehicleCount = vehicleCount;
        this.count = fileCount;
        this.index = fetched;
        this.bytes = bytes;
        this.registry = listVersion;
    }

    /** Empty when the server lists no custom vehicle. */
    public String summary() {
        if (vehicleCount == 0) return "";
        return vehicleCount + " xe t\u00f9y ch\u1ec9nh, " + index + "/" + count + " file t\u1ea3i m\u1edbi";
    }
}
