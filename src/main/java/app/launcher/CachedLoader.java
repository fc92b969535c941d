/*
 * Loads a ForeignFilesResult once and then reuses it. The first loadCached call passes the spec's
 * source, whether its kind is 2, and useCache to LauncherUtils.loadFragmentAnimation, and stores
 * the result.
 */
package app.launcher;

import android.content.Context;

public final class CachedLoader extends LoaderBase {
    public boolean resolved;
    public boolean useCache;
    public ForeignFilesResult cachedValue;

    public final ForeignFilesResult loadCached(Context context) {
        // Completion is tracked by resolved rather than a null check, so a null result is cached
        // too and never reloaded.
        if (this.resolved) {
            return this.cachedValue;
        }
        LoaderSpec loaderSpec = (LoaderSpec) super.spec;
        ForeignFilesResult result = LauncherUtils.loadFragmentAnimation(context, loaderSpec.source, loaderSpec.kind == 2, this.useCache);
        this.cachedValue = result;
        this.resolved = true;
        return result;
    }

    public CachedLoader(LoaderSpec loaderSpec, CancelSignal cancelSignal) {
        super(loaderSpec, cancelSignal);
    }
}
