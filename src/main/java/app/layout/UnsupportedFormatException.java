package app.layout;

/** A manifest format newer than this launcher reads. */
public final class UnsupportedFormatException extends ManifestException {
    public UnsupportedFormatException(String message) {
        super(message);
    }
}
