package app.layout;

import java.io.IOException;

/** Not enough free space; bytes is how much more is needed. */
public final class InsufficientStorageException extends IOException {
    public final long bytes;

    public InsufficientStorageException(long bytes) {
        super("not enough storage: " + bytes + " more bytes needed");
        this.bytes = bytes;
    }
}
