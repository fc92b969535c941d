package app.layout;

import java.io.IOException;

/** Downloaded bytes whose SHA-256 is not the one the manifest lists. */
public final class ChecksumMismatchException extends IOException {
    public ChecksumMismatchException(String message) {
        super(message);
    }
}
