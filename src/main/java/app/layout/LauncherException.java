package app.layout;

/**
 * Unchecked, so call sites need no throws clause.
 */
public final class LauncherException extends RuntimeException {
    public LauncherException(String str) {
        super(str);
    }

    public LauncherException(String str, Throwable th) {
        super(str, th);
    }

    public LauncherException(Throwable th) {
        super(th);
    }
}
