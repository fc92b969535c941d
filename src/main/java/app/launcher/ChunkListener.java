package app.launcher;

/** Told of each chunk DownloadCache.download writes. */
public interface ChunkListener {
    void onChunk(int bytes);
}
