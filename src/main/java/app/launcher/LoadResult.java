package app.launcher;

/** Counts of a blocking list load: vehicles, files, vehicles present, files fetched and their bytes. */
public final class LoadResult {
    public int vehicles;
    public int files;
    public int present;
    public int fetched;
    public long bytes;
    public String listName;
}
