package app.layout;

/**
 * A pair. It carries the backdrop view and its frame to the main thread (SwitchRunnable kind 1),
 * and it is the progress sink of a download: (UpdateManager, profile) for game data,
 * (SplashActivity, long[] {done, total}) for the launcher APK.
 */
public final class BackdropCallback {
    public final Object first;
    public final Object second;

    public BackdropCallback(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
