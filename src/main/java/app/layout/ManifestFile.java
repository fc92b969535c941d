package app.layout;

import java.util.List;

/**
 * One file of a game-data manifest. gpu and abi are null when the file is for every device; mode
 * "once" marks a file that is only written when it is missing.
 */
public final class ManifestFile {
    public final String path;
    public final long size;
    public final String hash;
    public final String gpu;
    public final String abi;
    public final String mode;
    public final List<String> chunks;

    public ManifestFile(String path, long size, String sha256, String gpu, String abi, String mode, List<String> chunks) {
        this.path = path;
        this.size = size;
        this.hash = sha256;
        this.gpu = gpu;
        this.abi = abi;
        this.mode = mode;
        this.chunks = chunks;
    }
}
