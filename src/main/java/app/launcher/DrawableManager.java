/*
 * Supplies app drawables and tint lists for a context, with caches kept per context in weak-keyed
 * maps. getDrawableInternal first checks once that vector drawables load, then tries loadDrawable,
 * and falls back to ResourceDrawables.load. loadDrawable either reuses a weakly held constant
 * state, keyed by the resource's asset cookie and data, or builds layered and rating-bar drawables
 * through the delegate. Each result then goes through tintDrawable, which applies a cached tint
 * list or theme colour filters chosen by resource id, and then through DrawableUtils.fixDrawable.
 */
package app.launcher;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import vn.dornevio.game.R;

public final class DrawableManager {
    public static final PorterDuff.Mode tintMode;
    /**
     * Shared across instances; keys combine colour and mode as computed in
     * getPorterDuffColorFilter.
     */
    public static final ColorFilterCache tintCache;
    public static DrawableManager instance;
    /**
     * Per-context tint list caches, created on first store; the weak keys let a discarded
     * context's entries be collected.
     */
    public WeakHashMap colorStateLists;
    public boolean vectorChecked;
    /**
     * While null, no drawables are built, no id-based tinting is done and no new tint lists are
     * found.
     */
    public ResourceDelegate delegate;
    /**
     * Reused by every loadDrawable call instead of allocating a TypedValue for each lookup.
     */
    public TypedValue tmpValue;
    /**
     * Maps each context to a ResourceCache of weak constant-state references, keyed by the long
     * computed in loadDrawable.
     */
    public final WeakHashMap drawableCaches = new WeakHashMap(0);

    /**
     * Lazily creates the single shared instance on the first call; later calls return that same
     * object.
     */
    public static synchronized DrawableManager getInstance() {
        DrawableManager drawableManager;
        synchronized (DrawableManager.class) {
            if (instance == null) {
                instance = new DrawableManager();
            }
            drawableManager = instance;
        }
        return drawableManager;
    }

    public static synchronized PorterDuffColorFilter getPorterDuffColorFilter(int color, PorterDuff.Mode mode) {
        PorterDuffColorFilter porterDuffColorFilter;
        synchronized (DrawableManager.class) {
            ColorFilterCache colorFilterCache = tintCache;
            // Key is (colour + 31) * 31 plus the mode's hash; colour 0 gives 961 plus the hash,
            // and put uses the same sum as the lookup.
            int colorKey = (color + 31) * 31;
            porterDuffColorFilter = (PorterDuffColorFilter) colorFilterCache.get(mode.hashCode() + colorKey);
            // A miss creates the filter and stores it so later calls with the same colour and mode
            // can reuse it.
            if (porterDuffColorFilter == null) {
                porterDuffColorFilter = new PorterDuffColorFilter(color, mode);
                colorFilterCache.put(colorKey + mode.hashCode(), porterDuffColorFilter);
            }
        }
        return porterDuffColorFilter;
    }

    /**
     * Returns a cached or delegate-built drawable for resId, or null when neither applies, leaving
     * other ids to the caller's fallback.
     */
    public final Drawable loadDrawable(Context context, int resId) {
        if (this.tmpValue == null) {
            this.tmpValue = new TypedValue();
        }
        TypedValue typedValue = this.tmpValue;
        Drawable drawable = null;
        // With resolveRefs set to true, references are followed, so the key describes the final
        // resource value.
        context.getResources().getValue(resId, typedValue, true);
        // The asset cookie fills the high 32 bits and the data the low bits: cookie 2 and data 5
        // give 0x200000005.
        long key = (((long) typedValue.assetCookie) << 32) | ((long) typedValue.data);
        // Cache reads and writes happen under this object's lock because the maps are shared
        // between callers.
        synchronized (this) {
            ResourceCache resourceCache = (ResourceCache) this.drawableCaches.get(context);
            if (resourceCache != null) {
                Reference reference = (WeakReference) resourceCache.get(key, null);
                if (reference != null) {
                    Drawable.ConstantState constantState = (Drawable.ConstantState) reference.get();
                    if (constantState != null) {
                        // newDrawable builds a separate drawable on the shared state, using this
                        // context's resources.
                        drawable = constantState.newDrawable(context.getResources());
                    } else {
                        // the cached state was collected, so mark its slot as deleted
                        int slot = LauncherUtils.searchLongArray(resourceCache.keys, resourceCache.size, key);
                        // A negative search result means the key is gone, so there is no slot to
                        // mark.
                        if (slot >= 0) {
                            Object value = resourceCache.values[slot];
                            // A slot that is already deleted is left alone; only a new deletion
                            // sets garbage.
                            if (value != ResourceCache.DELETED) {
                                resourceCache.values[slot] = ResourceCache.DELETED;
                                resourceCache.garbage = true;
                            }
                        }
                    }
                }
            }
        }
        if (drawable != null) {
            return drawable;
        }
        ResourceDelegate resourceDelegate = this.delegate;
        if (resourceDelegate != null) {
            // Only these four ids are built here, and each nested getDrawable call goes through
            // the full load and tint path.
            if (resId == R.drawable.abc_cab_background_top_material) {
                drawable = new LayerDrawable(new Drawable[]{getDrawable(context, R.drawable.abc_cab_background_internal_bg), getDrawable(context, R.drawable.abc_cab_background_top_mtrl_alpha)});
            } else if (resId == R.drawable.abc_ratingbar_material) {
                // The three rating-bar variants differ only in the star size dimension passed in.
                drawable = ResourceDelegate.createRatingBar(this, context, R.dimen.abc_star_big);
            } else if (resId == R.drawable.abc_ratingbar_indicator_material) {
                drawable = ResourceDelegate.createRatingBar(this, context, R.dimen.abc_star_medium);
            } else if (resId == R.drawable.abc_ratingbar_small_material) {
                drawable = ResourceDelegate.createRatingBar(this, context, R.dimen.abc_star_small);
            }
        }
        // Null here means the id is neither cached nor built by the delegate, so the caller falls
        // back to other loading.
        if (drawable == null) {
            return drawable;
        }
        // Carries the resource's changing configurations over to the built drawable.
        drawable.setChangingConfigurations(typedValue.changingConfigurations);
        synchronized (this) {
            Drawable.ConstantState constantState = drawable.getConstantState();
            // A drawable without a constant state can't be recreated later, so it is not cached.
            if (constantState != null) {
                ResourceCache resourceCache = (ResourceCache) this.drawableCaches.get(context);
                if (resourceCache == null) {
                    resourceCache = new ResourceCache();
                    this.drawableCaches.put(context, resourceCache);
                }
                // The state is held weakly and may be collected; a later lookup then takes the
                // deleted-slot path above.
                resourceCache.put(key, new WeakReference(constantState));
            }
        }
        return drawable;
    }

    /**
     * Passes false so that a drawable with no tint is still returned rather than dropped.
     */
    public final synchronized Drawable getDrawable(Context context, int resId) {
        return getDrawableInternal(context, resId, false);
    }

    public final synchronized Drawable getDrawableInternal(Context context, int resId, boolean failIfNotTinted) {
        synchronized (this) {
            // The flag is set before the test so the nested getDrawable call below skips it; a
            // failure clears it so the next call runs the test again.
            if (!this.vectorChecked) {
                this.vectorChecked = true;
                Drawable drawable = getDrawable(context, R.drawable.abc_vector_test);
                // Passes only if the test drawable is a VectorDrawableCompat or the platform
                // VectorDrawable; null or any other type throws.
                if (drawable == null || (!(drawable instanceof VectorDrawableCompat) && !"android.graphics.drawable.VectorDrawable".equals(drawable.getClass().getName()))) {
                    this.vectorChecked = false;
                    throw new IllegalStateException("This app has been built with an incorrect configuration. Please configure your build for VectorDrawableCompat.");
                }
            }
        }
        Drawable drawable = loadDrawable(context, resId);
        if (drawable == null) {
            // Ids that loadDrawable does not handle are loaded through ResourceDrawables.
            drawable = ResourceDrawables.load(context, resId);
        }
        if (drawable != null) {
            // With failIfNotTinted true, tintDrawable returns null for drawables it would not
            // tint, and that null is returned.
            drawable = tintDrawable(context, resId, failIfNotTinted, drawable);
        }
        if (drawable != null) {
            DrawableUtils.fixDrawable(drawable);
        }
        return drawable;
    }

    public final synchronized ColorStateList getTintList(Context context, int resId) {
        WeakHashMap weakHashMap = this.colorStateLists;
        ColorStateListCache colorStateListCache;
        ColorStateList colorStateList;
        ColorStateList delegateList = null;
        // The context's cache is read only when the outer map exists; any miss goes to the
        // delegate.
        if (weakHashMap != null && (colorStateListCache = (ColorStateListCache) weakHashMap.get(context)) != null) {
            colorStateList = (ColorStateList) colorStateListCache.get(resId, null);
        } else {
            colorStateList = null;
        }
        if (colorStateList == null) {
            ResourceDelegate resourceDelegate = this.delegate;
            if (resourceDelegate != null) {
                delegateList = resourceDelegate.getTintList(context, resId);
            }
            // Only non-null lists are cached, so an id with no tint list asks the delegate again
            // on every call.
            if (delegateList != null) {
                if (this.colorStateLists == null) {
                    this.colorStateLists = new WeakHashMap();
                }
                colorStateListCache = (ColorStateListCache) this.colorStateLists.get(context);
                if (colorStateListCache == null) {
                    colorStateListCache = new ColorStateListCache();
                    this.colorStateLists.put(context, colorStateListCache);
                }
                colorStateListCache.put(resId, delegateList);
            }
            colorStateList = delegateList;
        }
        return colorStateList;
    }

    /**
     * Tints by the first rule that applies: a tint list, then the seekbar and rating-bar layer
     * tints, then a single colour filter for ids in the delegate's sets or two named drawables.
     */
    public final Drawable tintDrawable(Context context, int resId, boolean failIfNotTinted, Drawable drawable) {
        ColorStateList tintList = getTintList(context, resId);
        PorterDuff.Mode mode = null;
        if (tintList != null) {
            int[] stateSet = DrawableUtils.STATE_SET;
            // mutate gives the drawable its own state so the tint does not spread to other
            // drawables sharing the same constant state.
            Drawable mutated = drawable.mutate();
            DrawableTintCompat.setTintList(mutated, tintList);
            // The switch thumb keeps its tint list but draws with MULTIPLY; other ids leave the
            // tint mode unset here.
            if (this.delegate != null && resId == R.drawable.abc_switch_thumb_material) {
                mode = PorterDuff.Mode.MULTIPLY;
            }
            if (mode != null) {
                DrawableTintCompat.setTintMode(mutated, mode);
            }
            return mutated;
        }
        ResourceDelegate resourceDelegate = this.delegate;
        int colorAttr = R.attr.colorControlNormal;
        if (resourceDelegate != null) {
            // Track layers: background and secondary progress take colorControlNormal, progress
            // takes colorControlActivated, all with the default filter mode.
            if (resId == R.drawable.abc_seekbar_track_material) {
                LayerDrawable layerDrawable = (LayerDrawable) drawable;
                PorterDuff.Mode defaultMode = TintColorFilters.DEFAULT_MODE;
                ResourceDelegate.applyTint(layerDrawable.findDrawableByLayerId(android.R.id.background), ThemeUtils.getThemeColor(context, R.attr.colorControlNormal), defaultMode);
                ResourceDelegate.applyTint(layerDrawable.findDrawableByLayerId(android.R.id.secondaryProgress), ThemeUtils.getThemeColor(context, R.attr.colorControlNormal), defaultMode);
                ResourceDelegate.applyTint(layerDrawable.findDrawableByLayerId(android.R.id.progress), ThemeUtils.getThemeColor(context, R.attr.colorControlActivated), defaultMode);
                return drawable;
            }
            // Rating bars: the background takes the disabled colorControlNormal and both progress
            // layers take colorControlActivated.
            if (resId == R.drawable.abc_ratingbar_material || resId == R.drawable.abc_ratingbar_indicator_material || resId == R.drawable.abc_ratingbar_small_material) {
                LayerDrawable layerDrawable = (LayerDrawable) drawable;
                PorterDuff.Mode defaultMode = TintColorFilters.DEFAULT_MODE;
                ResourceDelegate.applyTint(layerDrawable.findDrawableByLayerId(android.R.id.background), ThemeUtils.getDisabledThemeColor(context, R.attr.colorControlNormal), defaultMode);
                ResourceDelegate.applyTint(layerDrawable.findDrawableByLayerId(android.R.id.secondaryProgress), ThemeUtils.getThemeColor(context, R.attr.colorControlActivated), defaultMode);
                ResourceDelegate.applyTint(layerDrawable.findDrawableByLayerId(android.R.id.progress), ThemeUtils.getThemeColor(context, R.attr.colorControlActivated), defaultMode);
                return drawable;
            }
        }
        ResourceDelegate tintDelegate = this.delegate;
        boolean tinted = false;
        if (tintDelegate != null) {
            PorterDuff.Mode filterMode = TintColorFilters.DEFAULT_MODE;
            boolean shouldTint;
            int alpha;
            // Chooses colour attribute, filter mode and alpha: normal ids keep colorControlNormal,
            // activated ids use colorControlActivated, and background ids use colorBackground with
            // MULTIPLY.
            if (!ResourceDelegate.containsId(tintDelegate.normalIds, resId)) {
                if (ResourceDelegate.containsId(tintDelegate.activatedIds, resId)) {
                    colorAttr = R.attr.colorControlActivated;
                    shouldTint = true;
                    alpha = -1;
                } else {
                    boolean isBackground = ResourceDelegate.containsId(tintDelegate.backgroundIds, resId);
                    // Set before the checks below, so the dialog background branch also tints with
                    // colorBackground.
                    colorAttr = android.R.attr.colorBackground;
                    if (isBackground) {
                        filterMode = PorterDuff.Mode.MULTIPLY;
                        shouldTint = true;
                        alpha = -1;
                    } else if (resId == R.drawable.abc_list_divider_mtrl_alpha) {
                        // The divider alpha is Math.round(40.8F), which is 41 out of 255, and its
                        // colour comes from colorForeground.
                        alpha = Math.round(40.8F);
                        colorAttr = android.R.attr.colorForeground;
                        shouldTint = true;
                    } else {
                        if (resId != R.drawable.abc_dialog_material_background) {
                            shouldTint = false;
                            // No rule matched: the colour is cleared and nothing is tinted.
                            colorAttr = 0;
                        } else {
                            shouldTint = true;
                        }
                        alpha = -1;
                    }
                }
            } else {
                shouldTint = true;
                alpha = -1;
            }
            if (shouldTint) {
                int[] stateSet = DrawableUtils.STATE_SET;
                Drawable mutated = drawable.mutate();
                mutated.setColorFilter(TintColorFilters.createFilter(ThemeUtils.getThemeColor(context, colorAttr), filterMode));
                // -1 keeps the drawable's own alpha; only the divider changes it.
                if (alpha != -1) {
                    mutated.setAlpha(alpha);
                }
                tinted = true;
            }
        }
        // With failIfNotTinted true an untinted drawable is reported as null; with it false the
        // drawable is returned unchanged.
        if (!tinted && failIfNotTinted) {
            return null;
        }
        return drawable;
    }

    static {
        // Default tint mode is SRC_IN, and the shared filter cache is created with argument 6.
        tintMode = PorterDuff.Mode.SRC_IN;
        tintCache = new ColorFilterCache(6);
    }
}
