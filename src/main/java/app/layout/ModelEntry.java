package app.layout;

/** One file of the models manifest: size, CRC-32, its name on the server, extension and SHA-256. */
public final class ModelEntry {
    public final long size;
    public final long crc32;
    public final String name;
    public final String ext;
    public final String sha256;

    public ModelEntry(long size, long crc32, String name, String ext, String sha256) {
        this.size = size;
        this.crc32 = crc32;
        this.name = name;
        this.ext = ext;
        this.sha256 = sha256;
    }
}
