package app.layout;

/**
 * A file seen on disk. InstallJournal keeps (size, lastModified, hash) per path; the game-folder
 * scan keeps (path, size, isLink).
 */
public final class FileEntry {
    public final String path;
    public final long size;
    public final long lastModified;
    public final String hash;
    public final boolean isLink;
    public final boolean isDirectory;

    public FileEntry(long size, long lastModified, String hash) {
        this.path = null;
        this.size = size;
        this.lastModified = lastModified;
        this.hash = hash;
        this.isLink = false;
        this.isDirectory = false;
    }

    public FileEntry(String path, long size, boolean isLink) {
        this.path = path;
        this.size = size;
        this.lastModified = 0L;
        this.hash = null;
        this.isLink = isLink;
        this.isDirectory = false;
    }
}
