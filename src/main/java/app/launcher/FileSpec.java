package app.launcher;

import java.util.Locale;

/**
 * One vehicle file of the list: its name on the server and on disk (path), the lower-case name it
 * is keyed by, its size, CRC-32 and SHA-256.
 */
public final class FileSpec {
    public final String key;
    public final String path;
    public final long size;
    public final long crc;
    public final String sha;

    public FileSpec(String path, long size, long crc, String sha) {
        this.key = path.toLowerCase(Locale.ROOT);
        this.path = path;
        this.size = size;
        this.crc = crc;
        this.sha = sha;
    }

    /** Same file with the same content. */
    public boolean matches(FileSpec other) {
        return other != null && path.equals(other.path) && size == other.size && crc == other.crc && sha.equals(other.sha);
    }
}
