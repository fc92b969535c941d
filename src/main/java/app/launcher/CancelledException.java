package app.launcher;

import java.io.IOException;

/** A transfer stopped because it was cancelled or its file left the list. */
public final class CancelledException extends IOException {
    public CancelledException() {
        super("cancelled");
    }
}
