/*
 * Records exception as suppressed on cause after passing both to
 * LauncherUtils.checkParameterNotNull with their parameter names.
 */
package app.layout;

public class SuppressingFailureHandler extends PlatformSupport {
    @Override
    public final void addSuppressed(Throwable cause, Throwable exception) {
        LauncherUtils.checkParameterNotNull(cause, "cause");
        LauncherUtils.checkParameterNotNull(exception, "exception");
        cause.addSuppressed(exception);
    }
}
