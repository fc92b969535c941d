// Library-internal helpers that stood in LauncherUtils.kt and that no job of the launcher calls.
// Kept out of the build (see README): they need library types this project does not have.
/*
 * Holds the launcher's shared helpers as static members of an abstract callback class. The vehicle
 * catalogue path fetches JSON, turns it into plain maps and lists, checks every entry and builds a
 * VehicleManifest, and a shared fetcher is created or swapped under CACHE_LOCK. Graphics quality
 * comes from RAM, cores, process bitness and GPU renderer and extension strings. A log file is set
 * once by initLogFile and appended to by appendLog under the class lock, and reflection lookups
 * for key dispatch are cached in companion fields. The rest are stand-alone UI, resource, locale,
 * theme, color and search helpers that read the attribute arrays declared at the top.
 */
package app.launcher

import android.animation.AnimatorInflater
import android.app.Activity
import android.app.ActivityManager
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.content.res.ColorStateList
import android.content.res.Resources
import android.content.res.TypedArray
import android.content.res.XmlResourceParser
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.util.AttributeSet
import android.util.Base64
import android.util.Log
import android.util.SparseArray
import android.util.TypedValue
import android.util.Xml
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EdgeEffect
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.internal.CheckableImageButton
import com.google.android.material.textfield.TextInputLayout
import com.dornevio.launcher.ui.MainActivity
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Collections
import java.util.Date
import java.util.Locale
import kotlin.math.pow
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import vn.dornevio.game.R

abstract class LauncherUtils : LauncherCallback {

    abstract override fun onError(error: Throwable)

    abstract override fun onResult(result: ResultPayload)

    abstract override fun onScroll(view: ScrollHost, dx: Float, dy: Float)

    companion object {
        // Name of the app-locales record file in internal storage. saveAppLocales writes it and
        // readAppLocales reads it.
        private const val APP_LOCALES_META_DATA_HOLDER_FILE_NAME =
            "androidx.appcompat.app.AppCompatDelegate.application_locales_record_file"
        // Root element and attribute names of the locales record. The writer and the reader must
        // use the same two names or saved locales will not be found.
        private const val ROOT_TAG = "locales"
        private const val APPLICATION_LOCALES_RECORD_ATTRIBUTE_TAG = "application_locales"

        // Recorded after the first attempt to look up onMenuKeyEvent, whether or not the lookup
        // succeeded, so dispatchKeyEvent does not repeat it. menuKeyEventMethod stays null when
        // the lookup failed.
        @JvmField
        var menuKeyResolved = false

        @JvmField
        var menuKeyEventMethod: Method? = null

        // Recorded after the first attempt to reach the dialog key listener field.
        // dialogKeyListenerField stays null when the field was not found.
        @JvmField
        var dialogListenerResolved = false

        @JvmField
        var dialogKeyListenerField: Field? = null

        // A TypedArray obtained with one of these attribute tables is indexed by position in the
        // table, so readers depend on this order.
        @JvmField
        val VECTOR_DRAWABLE_ATTRS = intArrayOf(
            android.R.attr.name,
            android.R.attr.tint,
            android.R.attr.height,
            android.R.attr.width,
            android.R.attr.alpha,
            android.R.attr.autoMirrored,
            android.R.attr.tintMode,
            android.R.attr.viewportWidth,
            android.R.attr.viewportHeight
        )

        @JvmField
        val VECTOR_GROUP_ATTRS = intArrayOf(
            android.R.attr.name, android.R.attr.pivotX, android.R.attr.pivotY,
            android.R.attr.scaleX, android.R.attr.scaleY, android.R.attr.rotation,
            android.R.attr.translateX, android.R.attr.translateY
        )

        @JvmField
        val VECTOR_PATH_ATTRS = intArrayOf(
            android.R.attr.name, android.R.attr.fillColor,
            android.R.attr.pathData, android.R.attr.strokeColor, android.R.attr.strokeWidth,
            android.R.attr.trimPathStart, android.R.attr.trimPathEnd,
            android.R.attr.trimPathOffset, android.R.attr.strokeLineCap,
            android.R.attr.strokeLineJoin, android.R.attr.strokeMiterLimit,
            android.R.attr.strokeAlpha, android.R.attr.fillAlpha, android.R.attr.fillType
        )

        @JvmField
        val VECTOR_CLIP_PATH_ATTRS = intArrayOf(
            android.R.attr.name, android.R.attr.pathData, android.R.attr.fillType
        )

        @JvmField
        val DRAWABLE_ATTRS = intArrayOf(android.R.attr.drawable)

        @JvmField
        val ANIMATED_VECTOR_ATTRS = intArrayOf(
            android.R.attr.name, android.R.attr.animation
        )

        // Matrix that maps an XYZ column vector to CAM16 cone responses. CAM16_RGB_TO_XYZ below
        // goes the other way.
        @JvmField
        val XYZ_TO_CAM16_RGB = arrayOf(
            floatArrayOf(0.401288f, 0.650173f, -0.051461f),
            floatArrayOf(-0.250268f, 1.204414f, 0.045854f),
            floatArrayOf(-0.002079f, 0.048952f, 0.953127f)
        )

        @JvmField
        val CAM16_RGB_TO_XYZ = arrayOf(
            floatArrayOf(1.8620678f, -1.0112547f, 0.14918678f),
            floatArrayOf(0.38752654f, 0.62144744f, -0.00897398f),
            floatArrayOf(-0.0158415f, -0.03412294f, 1.0499644f)
        )

        // XYZ of the D65 white on a 0–100 scale. lightnessToArgb multiplies its relative X, Y and
        // Z by these components.
        @JvmField
        val WHITE_POINT_D65 = floatArrayOf(95.047f, 100.0f, 108.883f)

        // Matrix from linear sRGB to XYZ. Its middle row holds the same luminance weights that
        // isLightColor applies inline.
        @JvmField
        val SRGB_TO_XYZ = arrayOf(
            floatArrayOf(0.41233894f, 0.35762063f, 0.18051042f),
            floatArrayOf(0.2126f, 0.7152f, 0.0722f),
            floatArrayOf(0.01932141f, 0.11916382f, 0.9503448f)
        )

        // Shared zero-length arrays, so callers can return empty results without allocating.
        @JvmField
        val EMPTY_INTS = IntArray(0)

        @JvmField
        val EMPTY_OBJECTS = arrayOfNulls<Any>(0)

        @JvmField
        val INTERPOLATOR_NAMES = arrayOf("standard", "accelerate", "decelerate", "linear")

        @JvmField
        val CLOSED_EMPTY = TaggedObject(29, "CLOSED_EMPTY")

        @JvmField
        val STEP_WEIGHTS = floatArrayOf(0.25f, 0.2f, 0.16f, 0.12f, 0.08f)

        @JvmField
        val PAIR_WEIGHTS = floatArrayOf(0.25f, 0.08f)

        @JvmField
        val SIN_TABLE = floatArrayOf(
            0.0f, 0.38268f, 0.70711f, 0.92388f, 1.0f, -0.38268f, -0.70711f, -0.92388f, -1.0f
        )

        @JvmField
        val NEG_COS_TABLE = floatArrayOf(
            -1.0f, -0.92388f, -0.70711f, -0.38268f, 0.0f, -0.92388f, -0.70711f, -0.38268f, 0.0f
        )

        // Index 0 is android:theme and index 1 is the app theme attribute. wrapThemeOverlay
        // prefers index 0.
        @JvmField
        val THEME_ATTRS = intArrayOf(android.R.attr.theme, R.attr.theme)

        // wrapThemeOverlay reads index 0 of this table as the overlay style id.
        @JvmField
        val MATERIAL_THEME_OVERLAY_ATTRS = intArrayOf(R.attr.materialThemeOverlay)

        @JvmField
        val FLAGS = BooleanArray(3)

        // Lookup keys that createSavedStateHandle uses to pull its owners and default arguments
        // out of the extras map.
        @JvmField
        val SAVED_STATE_REGISTRY_OWNER_KEY = ExtrasKey()

        @JvmField
        val VIEW_MODEL_STORE_OWNER_KEY = ExtrasKey()

        @JvmField
        val DEFAULT_ARGS_KEY = MultiCompat(29)

        // checkTheme requires every attribute in these arrays to resolve in the theme. A theme
        // without colorPrimary fails the AppCompat check, and one without colorPrimaryVariant
        // fails the Material check.
        @JvmField
        val APPCOMPAT_CHECK_ATTRS = intArrayOf(R.attr.colorPrimary)

        @JvmField
        val MATERIAL_CHECK_ATTRS = intArrayOf(R.attr.colorPrimaryVariant)

        /** Returns true on API 33+, or on an API 32 preview build whose codename is Tiramisu or later. */
        @JvmStatic
        fun isAtLeastTiramisu(): Boolean {
            val sdk = Build.VERSION.SDK_INT
            // Example: SDK 32 with codename Tiramisu compares equal after uppercasing and passes.
            // SDK 32 with codename REL, a release build, fails. SDK 31 fails whatever its
            // codename.
            if (sdk < 33) {
                if (sdk >= 32) {
                    val codename = Build.VERSION.CODENAME
                    if ("REL" != codename) {
                        val locale = Locale.ROOT
                        if (codename.uppercase(locale) >= "Tiramisu".uppercase(locale)) {
                            return true
                        }
                    }
                }
                return false
            }
            return true
        }

        /** A color is light when its relative luminance (XYZ Y) is above one half. */
        @JvmStatic
        fun isLightColor(color: Int): Boolean {
            // Color 0, fully transparent black, short-circuits to false. Alpha is otherwise
            // ignored, so a transparent white still counts as light.
            if (color != 0) {
                // Reuses the scratch array held by ColorConversions.TEMP_ARRAY. A three-element
                // array is created and stored the first time none is held.
                val holder = ColorConversions.TEMP_ARRAY
                var outXyz = holder.get() as DoubleArray?
                if (outXyz == null) {
                    outXyz = DoubleArray(3)
                    holder.set(outXyz)
                }
                val red = Color.red(color)
                val green = Color.green(color)
                val blue = Color.blue(color)
                if (outXyz.size != 3) {
                    throw IllegalArgumentException("outXyz must have a length of 3.")
                }
                // Each channel is linearized with the sRGB transfer curve. Below 0.04045 it is
                // divided by 12.92; above that the 2.4 power curve is used.
                val sr = red / 255.0
                val linearR = if (sr < 0.04045) sr / 12.92 else Math.pow((sr + 0.055) / 1.055, 2.4)
                val sg = green / 255.0
                val linearG = if (sg < 0.04045) sg / 12.92 else Math.pow((sg + 0.055) / 1.055, 2.4)
                val sb = blue / 255.0
                val linearB = if (sb < 0.04045) sb / 12.92 else Math.pow((sb + 0.055) / 1.055, 2.4)
                // Only the Y row decides the result; X and Z are filled so the scratch array holds
                // a full XYZ triple. Example: gray 128 linearizes to about 0.216 per channel,
                // giving Y ≈ 21.6, which is 0.216 after scaling and not above 0.5, so it is dark.
                // White gives Y 100 and is light.
                outXyz[0] = (0.1805 * linearB + (0.3576 * linearG + 0.4124 * linearR)) * 100.0
                outXyz[1] = (0.0722 * linearB + (0.7152 * linearG + 0.2126 * linearR)) * 100.0
                val luminance = outXyz[1]
                outXyz[2] = (linearB * 0.9505 + (linearG * 0.1192 + linearR * 0.0193)) * 100.0
                if (luminance / 100.0 > 0.5) {
                    return true
                }
            }
            return false
        }

        /** Composites [overlay], with its alpha scaled by [overlayAlpha], over [base]. */
        @JvmStatic
        fun layerColor(base: Int, overlay: Int, overlayAlpha: Float): Int {
            // The overlay's own alpha is scaled before compositing. Example: overlay alpha 200
            // with overlayAlpha 0.5 rounds to 100.
            return ColorConversions.compositeColors(
                ColorConversions.setAlphaComponent(overlay, Math.round(Color.alpha(overlay) * overlayAlpha)),
                base
            )
        }

        @JvmStatic
        fun toLinearLuminance(component: Int): Float {
            // Returns the linearized channel scaled to 0–100, the same scale as isLightColor's Y.
            // Example: 255 gives 100. For 10, 10 / 255 is under the 0.04045 knee, so it is divided
            // by 12.92 to about 0.003, which returns about 0.30.
            val normalized = component / 255.0f
            val linear =
                if (normalized <= 0.04045f) {
                    normalized / 12.92f
                } else {
                    ((normalized + 0.055f) / 1.055f).pow(2.4f)
                }
            return linear * 100f
        }

        /** Picks the enter/exit animation or animator for a fragment transition. */
        @JvmStatic
        fun loadFragmentAnimation(
            context: Context,
            fragment: HostFragment,
            enter: Boolean,
            isPop: Boolean,
        ): CompoundResult? {
            // isPop chooses between the pop pair and the normal pair, and enter picks one of the
            // two. Missing animation info gives 0 for both the id and the transition.
            val info = fragment.animationInfo
            val transit = info?.nextTransition ?: 0
            var anim: Int = if (isPop) {
                if (enter) info?.popEnterAnim ?: 0 else info?.popExitAnim ?: 0
            } else {
                if (enter) info?.enterAnim ?: 0 else info?.exitAnim ?: 0
            }
            // The stored ids are cleared once they are read, so a later call does not apply the
            // same animations again.
            fragment.setAnimations(0, 0, 0, 0)
            val container = fragment.container
            if (container != null && container.getTag(R.id.visible_removing_fragment_view_tag) != null) {
                fragment.container.setTag(R.id.visible_removing_fragment_view_tag, null)
            }
            val group = fragment.container
            // When the container has a LayoutTransition, nothing is loaded and null is returned.
            if (group == null || group.layoutTransition == null) {
                if (anim == 0 && transit != 0) {
                    // Without an explicit id, the transition code selects the open, fade or close
                    // animator pair. An unrecognized code becomes -1.
                    anim = when (transit) {
                        4097 -> if (enter) R.animator.fragment_open_enter else R.animator.fragment_open_exit
                        4099 -> if (enter) R.animator.fragment_fade_enter else R.animator.fragment_fade_exit
                        8194 -> if (enter) R.animator.fragment_close_enter else R.animator.fragment_close_exit
                        else -> -1
                    }
                }
                if (anim != 0) {
                    // Resources of type anim are tried as a view Animation first. A
                    // NotFoundException is rethrown, while other runtime failures fall through to
                    // the animator attempt.
                    val isAnim = "anim" == context.resources.getResourceTypeName(anim)
                    if (isAnim) {
                        try {
                            val animation = AnimationUtils.loadAnimation(context, anim)
                            return if (animation != null) CompoundResult(animation) else null
                        } catch (e: Resources.NotFoundException) {
                            throw e
                        } catch (e: RuntimeException) {
                        }
                    }
                    // If an anim resource fails as an Animator, that error is rethrown. A resource
                    // of another type that fails as an Animator gets one last try as an Animation.
                    try {
                        val animator = AnimatorInflater.loadAnimator(context, anim)
                        if (animator != null) {
                            return CompoundResult(animator)
                        }
                    } catch (e: RuntimeException) {
                        if (isAnim) {
                            throw e
                        }
                        val animation = AnimationUtils.loadAnimation(context, anim)
                        if (animation != null) {
                            return CompoundResult(animation)
                        }
                    }
                }
            }
            return null
        }

        @JvmStatic
        fun obtainCheckedStyledAttributes(
            context: Context,
            set: AttributeSet?,
            attrs: IntArray,
            defStyleAttr: Int,
            defStyleRes: Int,
            vararg textAppearanceResIndices: Int,
        ): TypedArray {
            // Both theme checks run before any attributes are read and throw
            // IllegalArgumentException on failure. The caller owns the returned TypedArray and
            // must recycle it.
            checkCompatibleTheme(context, set, defStyleAttr, defStyleRes)
            checkTextAppearance(context, set, attrs, defStyleAttr, defStyleRes, *textAppearanceResIndices)
            return context.obtainStyledAttributes(set, attrs, defStyleAttr, defStyleRes)
        }

        @JvmStatic
        fun scanParentsForHint(info: EditorInfo, connection: InputConnection?, view: TextView) {
            if (connection != null && info.hintText == null) {
                var parent = view.parent
                while (parent is View) {
                    parent = parent.parent
                }
            }
        }

        @JvmStatic
        fun pullEdgeEffect(effect: EdgeEffect, deltaDistance: Float, displacement: Float): Float {
            // On API 31 and later the effect reports how much of the pull it used, which can be
            // less than the request. On older versions the pull is applied and the whole delta is
            // reported as used.
            if (Build.VERSION.SDK_INT >= 31) {
                return EdgeEffectApi31.onPullDistance(effect, deltaDistance, displacement)
            }
            EdgeEffectApi21.onPull(effect, deltaDistance, displacement)
            return deltaDistance
        }

        /**
         * Inflates a font family from an XML parser.
         *
         * @param parser Parser to inflate from.
         * @param resources Resources to use.
         * @return The inflated family, or null when it declares no fonts.
         */
        @JvmStatic
        @Throws(XmlPullParserException::class, IOException::class)
        fun inflateFontFamily(
            parser: XmlResourceParser,
            resources: Resources,
        ): FontFamilyEntry? {
            // Passes over everything before the first start tag. Reaching the end of the document
            // first throws.
            var startTag = parser.next()
            while (startTag != XmlPullParser.START_TAG && startTag != XmlPullParser.END_DOCUMENT) {
                startTag = parser.next()
            }
            if (startTag != XmlPullParser.START_TAG) {
                throw XmlPullParserException("No start tag found")
            }
            // require throws unless the current start tag is font-family, so any other root
            // element fails here.
            parser.require(XmlPullParser.START_TAG, null, "font-family")
            val tag = parser.name
            if (tag == "font-family") {
                // Reads by FontStyleables position: 0 authority, 4 provider package, 5 query, 1
                // certificate array id, 2 fetch strategy (default 1), 3 timeout (default 500), 6
                // system font name. The array is recycled before parsing continues.
                val array = resources.obtainAttributes(Xml.asAttributeSet(parser), FontStyleables.FONT_FAMILY)
                val authority = array.getString(0)
                val providerPackage = array.getString(4)
                val query = array.getString(5)
                val certificatesArrayResId = array.getResourceId(1, 0)
                val strategyFlagValue = array.getInteger(2, 1)
                val timeoutMillis = array.getInteger(3, 500)
                val system = array.getString(6)
                array.recycle()
                if (authority != null && providerPackage != null && query != null) {
                    // Provider-backed font: the element body is skipped.
                    while (parser.next() != XmlPullParser.END_TAG) {
                        skipSubtree(parser)
                    }
                    // Certificates are loaded only for provider fonts, and an id of 0 yields an
                    // empty list.
                    val certs = loadDecodedArrays(resources, certificatesArrayResId)
                    return ProviderFontEntry(
                        FontRequestSpec(authority, providerPackage, query, certs),
                        strategyFlagValue, timeoutMillis, system
                    )
                } else {
                    val fonts = ArrayList<FontFileEntry>()
                    // Only direct font children are read. Text and other non-start events inside
                    // the family are passed over by the eventType check.
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.eventType != XmlPullParser.START_TAG) {
                            continue
                        }
                        val childTag = parser.name
                        if (childTag == "font") {
                            val fontArray =
                                resources.obtainAttributes(Xml.asAttributeSet(parser), FontStyleables.FONT_FAMILY_FONT)
                            // Each attribute prefers one index and falls back to another when the
                            // first is absent. For example, weight reads index 8 if present, else
                            // index 1, with a default of 400. Italic is true only when the value
                            // is 1.
                            val weight = fontArray.getInt(if (fontArray.hasValue(8)) 8 else 1, 400)
                            val isItalic = (1 == fontArray.getInt(if (fontArray.hasValue(6)) 6 else 2, 0))
                            val variationSettings = fontArray.getString(if (fontArray.hasValue(7)) 7 else 4)
                            val ttcIndex = fontArray.getInt(if (fontArray.hasValue(9)) 9 else 3, 0)
                            // The resource id and the path string come from the same index, so a
                            // font given as a resource yields both its id and its string form.
                            val resId = fontArray.getResourceId(if (fontArray.hasValue(5)) 5 else 0, 0)
                            val path = fontArray.getString(if (fontArray.hasValue(5)) 5 else 0)
                            fontArray.recycle()
                            // Any children of a font element are skipped, so the parser stands on
                            // the font's end tag before the next sibling is read.
                            while (parser.next() != XmlPullParser.END_TAG) {
                                skipSubtree(parser)
                            }
                            fonts.add(
                                FontFileEntry(
                                    path, weight, isItalic, variationSettings, ttcIndex,
                                    resId,
                                )
                            )
                        } else {
                            skipSubtree(parser)
                        }
                    }
                    // A family with no font children returns null rather than an empty family.
                    return if (fonts.isEmpty()) null else FontFilesEntry(fonts.toTypedArray())
                }
            } else {
                skipSubtree(parser)
            }
            return null
        }

        /**
         * Persist [appLocales] into a file in [context]'s internal storage; an empty value
         * deletes the file.
         */
        @JvmStatic
        fun saveAppLocales(context: Context, appLocales: String) {
            if (appLocales == "") {
                context.deleteFile(APP_LOCALES_META_DATA_HOLDER_FILE_NAME)
                return
            }
            val file: FileOutputStream
            try {
                // Private mode replaces any earlier record instead of appending to it.
                file =
                    context.openFileOutput(
                        APP_LOCALES_META_DATA_HOLDER_FILE_NAME,
                        Context.MODE_PRIVATE
                    )
            } catch (e: FileNotFoundException) {
                Log.w(
                    "AppLocalesStorageHelper",
                    ("Storing App Locales : FileNotFoundException: Cannot open file "
                            + APP_LOCALES_META_DATA_HOLDER_FILE_NAME
                            + " for writing ")
                )
                return
            }
            // Writes one root element whose attribute holds the whole locale string, which is the
            // attribute readAppLocales reads back.
            val serializer = Xml.newSerializer()
            try {
                serializer.setOutput(file, null)
                serializer.startDocument("UTF-8", true)
                serializer.startTag(null, ROOT_TAG)
                serializer.attribute(null, APPLICATION_LOCALES_RECORD_ATTRIBUTE_TAG, appLocales)
                serializer.endTag(null, ROOT_TAG)
                serializer.endDocument()
                Log.d(
                    "AppLocalesStorageHelper",
                    "Storing App Locales : app-locales: $appLocales persisted successfully."
                )
            } catch (e: Exception) {
                // Serializer failures are logged, not thrown. A partial file that later fails to
                // parse reads back as empty, and readAppLocales then deletes it.
                Log.w("AppLocalesStorageHelper",
                    "Storing App Locales : Failed to persist app-locales: $appLocales",
                    e)
            } finally {
                // The stream is closed on every path, and a failure while closing is ignored.
                try {
                    file.close()
                } catch (ignored: IOException) {
                }
            }
        }

        @JvmStatic
        fun readAppLocales(context: Context): String {
            val file: FileInputStream
            try {
                // A missing file is the normal state before any locales have been saved, and it
                // returns an empty string.
                file = context.openFileInput(APP_LOCALES_META_DATA_HOLDER_FILE_NAME)
            } catch (e: FileNotFoundException) {
                Log.w(
                    "AppLocalesStorageHelper",
                    "Reading app Locales : Locales record file not found: $APP_LOCALES_META_DATA_HOLDER_FILE_NAME"
                )
                return ""
            }
            var appLocales = ""
            try {
                val parser = Xml.newPullParser()
                parser.setInput(file, "UTF-8")
                // Reads until the first root-named element and takes its attribute. It stops early
                // at the end of the document or at an end tag at or above the starting depth.
                val outerDepth = parser.depth
                while (true) {
                    val type = parser.next()
                    if (type == XmlPullParser.END_DOCUMENT) {
                        break
                    }
                    if (type == XmlPullParser.END_TAG && parser.depth <= outerDepth) break
                    if (type == XmlPullParser.END_TAG || type == XmlPullParser.TEXT) continue
                    // Other start tags are ignored.
                    if (parser.name == ROOT_TAG) {
                        appLocales = parser.getAttributeValue(
                            null, APPLICATION_LOCALES_RECORD_ATTRIBUTE_TAG
                        )
                        break
                    }
                }
            } catch (e: XmlPullParserException) {
                Log.w(
                    "AppLocalesStorageHelper",
                    ("Reading app Locales : Unable to parse through file :"
                            + APP_LOCALES_META_DATA_HOLDER_FILE_NAME)
                )
            } catch (e: IOException) {
                Log.w(
                    "AppLocalesStorageHelper",
                    ("Reading app Locales : Unable to parse through file :"
                            + APP_LOCALES_META_DATA_HOLDER_FILE_NAME)
                )
            } finally {
                try {
                    file.close()
                } catch (ignored: IOException) {
                }
            }
            // An empty or missing value deletes the record file, so a file that could not be
            // parsed is gone on the next read.
            if (!appLocales.isNullOrEmpty()) {
                Log.d(
                    "AppLocalesStorageHelper",
                    ("Reading app Locales : Locales read from file: "
                            + APP_LOCALES_META_DATA_HOLDER_FILE_NAME
                            + " , appLocales: "
                            + appLocales)
                )
            } else {
                context.deleteFile(APP_LOCALES_META_DATA_HOLDER_FILE_NAME)
            }
            return appLocales
        }

        /**
         * Reads the base-64 certificate lists referenced by [certificatesArrayResId], either as an
         * array of string-array references or as a single string array.
         */
        @JvmStatic
        fun loadDecodedArrays(resources: Resources, certificatesArrayResId: Int): List<List<ByteArray>> {
            if (certificatesArrayResId == 0) {
                return Collections.emptyList()
            }
            // The typed array is recycled in the finally block, including on the early return for
            // an empty array.
            val typedArray = resources.obtainTypedArray(certificatesArrayResId)
            val decoded = ArrayList<List<ByteArray>>()
            try {
                if (typedArray.length() == 0) {
                    return Collections.emptyList()
                }
                // Type 1 is a reference, so each entry points to its own string array and gives
                // one certificate set; entries with id 0 are skipped. Otherwise the id itself is
                // read as a single string array, giving one set.
                if (TypedArrayCompat.getType(typedArray, 0) == 1) {
                    for (i in 0 until typedArray.length()) {
                        val resId = typedArray.getResourceId(i, 0)
                        if (resId != 0) {
                            val strings = resources.getStringArray(resId)
                            val certs = ArrayList<ByteArray>()
                            for (encoded in strings) {
                                // Each string is decoded with Base64.DEFAULT, and a malformed
                                // entry throws IllegalArgumentException out of this method.
                                certs.add(Base64.decode(encoded, Base64.DEFAULT))
                            }
                            decoded.add(certs)
                        }
                    }
                } else {
                    val strings = resources.getStringArray(certificatesArrayResId)
                    val certs = ArrayList<ByteArray>()
                    for (encoded in strings) {
                        certs.add(Base64.decode(encoded, Base64.DEFAULT))
                    }
                    decoded.add(certs)
                }
            } finally {
                typedArray.recycle()
            }
            return decoded
        }

        /** Re-tints the icon for the combined drawable state of the layout and the button. */
        @JvmStatic
        fun refreshIconDrawableState(layout: TextInputLayout, button: CheckableImageButton, tint: ColorStateList?) {
            val drawable = button.drawable
            // Runs only with a drawable and a stateful tint. The layout's states come first, then
            // the button's; for example, three and two states give a five-entry array. The tint is
            // replaced by the single color for those combined states.
            if (button.drawable != null && tint != null && tint.isStateful) {
                val layoutState = layout.drawableState
                val buttonState = button.drawableState
                val length = layoutState.size
                val merged = Arrays.copyOf(layoutState, layoutState.size + buttonState.size)
                System.arraycopy(buttonState, 0, merged, length, buttonState.size)
                val colorForState = tint.getColorForState(merged, tint.defaultColor)
                // mutate keeps the new tint from spreading to other drawables that share the same
                // constant state.
                val mutated = drawable.mutate()
                DrawableTint.setTintList(mutated, ColorStateList.valueOf(colorForState))
                button.setImageDrawable(mutated)
            }
        }

        @JvmStatic
        fun setIconClickable(button: CheckableImageButton, listener: View.OnLongClickListener?) {
            // The button is focusable with either kind of listener, but clickable and pressable
            // only with a click listener.
            val hasClick = ViewClickCompat.hasOnClickListeners(button)
            val longClickable = listener != null
            val focusable = hasClick || longClickable
            button.isFocusable = focusable
            button.isClickable = hasClick
            button.setPressable(hasClick)
            button.isLongClickable = longClickable
            // 2 marks the button as not important for accessibility when it accepts no
            // interaction, and 1 marks it important otherwise.
            ViewAccessibilityCompat.setImportantForAccessibility(button, if (!focusable) 2 else 1)
        }

        /** Skips the current element and all of its children. */
        @JvmStatic
        @Throws(IOException::class, XmlPullParserException::class)
        fun skipSubtree(parser: XmlPullParser) {
            // Must be called with the parser on a start tag: depth starts at 1 for that tag and
            // each nested start adds one. Example: start a, start b, end b, end a goes 2, 1, 0 and
            // stops on the end of a.
            var depth = 1
            while (depth > 0) {
                when (parser.next()) {
                    XmlPullParser.START_TAG -> depth++
                    XmlPullParser.END_TAG -> depth--
                }
            }
        }

        @JvmStatic
        fun addSuppressedSafely(t: Throwable, exception: Throwable) {
            // Throwable.addSuppressed refuses to add a throwable to itself, so that case is
            // skipped.
            if (t !== exception) {
                PlatformSupport.IMPLEMENTATION.addSuppressed(t, exception)
            }
        }

        @JvmStatic
        fun applyIconTint(
            layout: TextInputLayout,
            button: CheckableImageButton,
            tint: ColorStateList?,
            mode: PorterDuff.Mode?,
        ) {
            var drawable: Drawable? = button.drawable
            if (drawable != null) {
                // The drawable is mutated before tinting, so other instances of the same resource
                // keep their original tint.
                drawable = drawable.mutate()
                // A stateful tint is collapsed to the color for the combined layout and button
                // states, as in refreshIconDrawableState. A stateless or null tint is passed on
                // unchanged.
                if (tint != null && tint.isStateful) {
                    val layoutState = layout.drawableState
                    val buttonState = button.drawableState
                    val length = layoutState.size
                    val merged = Arrays.copyOf(layoutState, layoutState.size + buttonState.size)
                    System.arraycopy(buttonState, 0, merged, length, buttonState.size)
                    DrawableTint.setTintList(
                        drawable,
                        ColorStateList.valueOf(tint.getColorForState(merged, tint.defaultColor))
                    )
                } else {
                    DrawableTint.setTintList(drawable, tint)
                }
                if (mode != null) {
                    DrawableTint.setTintMode(drawable, mode)
                }
            }
            // The image is set again only when mutate returned a different object.
            if (button.drawable !== drawable) {
                button.setImageDrawable(drawable)
            }
        }

        /** Wraps [context] with the materialThemeOverlay from the attributes unless it is already applied. */
        @JvmStatic
        fun wrapThemeOverlay(context: Context, set: AttributeSet?, defStyleAttr: Int, defStyleRes: Int): Context {
            val array = context.obtainStyledAttributes(set, MATERIAL_THEME_OVERLAY_ATTRS, defStyleAttr, defStyleRes)
            // An overlay id of 0 means no overlay is set, and the original context is returned.
            val overlayRes = array.getResourceId(0, 0)
            array.recycle()
            // A context already wrapped with the same overlay is returned as it is, so nested
            // inflation does not apply the overlay twice.
            val alreadyApplied = context is ThemedContext && context.themeResId == overlayRes
            if (overlayRes != 0 && !alreadyApplied) {
                val themed = ThemedContext(context, overlayRes)
                val themeArray = context.obtainStyledAttributes(set, THEME_ATTRS)
                // android:theme from the attribute set, or the app theme attribute when it is
                // absent, is applied on top of the overlay. Force true lets it override the
                // overlay's values.
                var androidTheme = themeArray.getResourceId(0, 0)
                val appTheme = themeArray.getResourceId(1, 0)
                themeArray.recycle()
                if (androidTheme == 0) {
                    androidTheme = appTheme
                }
                if (androidTheme != 0) {
                    themed.theme.applyStyle(androidTheme, true)
                }
                return themed
            }
            return context
        }

        /** Binary search over the first [size] entries; returns the index or the inverted insertion point. */
        @JvmStatic
        fun binarySearch(size: Int, value: Int, array: IntArray): Int {
            // The first size entries must be sorted in ascending order. ushr halves the sum as
            // unsigned, so a sum past Int.MAX_VALUE still gives the right midpoint. Example:
            // searching for 4 in 1, 3, 5 ends with lo at 2 and returns -3; inv() recovers the
            // insertion point 2.
            var hi = size - 1
            var lo = 0
            while (lo <= hi) {
                val mid = (lo + hi) ushr 1
                val midValue = array[mid]
                if (midValue < value) {
                    lo = mid + 1
                } else if (midValue > value) {
                    hi = mid - 1
                } else {
                    return mid
                }
            }
            return lo.inv()
        }

        /** Relative luminance (Y) of a color with L* 50. */
        @JvmStatic
        fun midToneLuminance(): Float {
            // Inverts the L* formula: (50 + 16) / 116 ≈ 0.569, which cubed is ≈ 0.184, giving
            // about 18.4 after scaling by 100.
            return Math.pow((50.0f + 16.0) / 116.0, 3.0).toFloat() * 100.0f
        }

        @JvmStatic
        fun binarySearch(array: LongArray, size: Int, value: Long): Int {
            // The same search over long values. When the value occurs more than once, any matching
            // index may be returned.
            var hi = size - 1
            var lo = 0
            while (lo <= hi) {
                val mid = (lo + hi) ushr 1
                val midValue = array[mid]
                if (midValue < value) {
                    lo = mid + 1
                } else if (midValue > value) {
                    hi = mid - 1
                } else {
                    return mid
                }
            }
            return lo.inv()
        }

        @JvmStatic
        fun checkCompatibleTheme(context: Context, set: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
            val array = context.obtainStyledAttributes(
                set, MaterialStyleables.THEME_ENFORCEMENT, defStyleAttr, defStyleRes
            )
            // Index 1 of the enforcement attributes turns on the Material check, and it is off by
            // default.
            val enforceMaterial = array.getBoolean(1, false)
            array.recycle()
            if (enforceMaterial) {
                val value = TypedValue()
                // The Material check runs when isMaterialTheme is missing or resolves to a boolean
                // (type 18) whose value is false. A theme that declares it true skips the
                // colorPrimaryVariant test.
                if (!context.theme.resolveAttribute(R.attr.isMaterialTheme, value, true)
                    || value.type == 18 && value.data == 0
                ) {
                    checkTheme(context, MATERIAL_CHECK_ATTRS, "Theme.MaterialComponents")
                }
            }
            // The AppCompat check always runs, so every caller needs colorPrimary in its theme.
            checkTheme(context, APPCOMPAT_CHECK_ATTRS, "Theme.AppCompat")
        }

        /** Marks widgets whose dimension matches the parent as resolved against the parent edges. */
        @JvmStatic
        fun resolveDimensionConstraints(parent: WidgetContainer, solver: LinearSolver, child: LayoutWidget) {
            // Both resolution flags start at -1 and become 2 only for an axis handled here.
            child.horizontalResolution = -1
            val baseline = child.baseline
            val behaviors = child.dimensionBehaviors
            val bottom = child.bottom
            val top = child.top
            val right = child.right
            val left = child.left
            child.verticalResolution = -1
            // An axis is pinned only when the parent's behavior on it is not 2 and the child's is
            // 4. Example: parent width 400 with margins 10 and 20 gives x 10 and width 370, raised
            // to minWidth if that is larger.
            if (parent.dimensionBehaviors[0] != 2 && behaviors[0] == 4) {
                val sx = left.margin
                val ex = parent.resolvedWidth() - right.margin
                left.solverVariable = solver.createObjectVariable(left)
                right.solverVariable = solver.createObjectVariable(right)
                solver.addEquality(left.solverVariable, sx)
                solver.addEquality(right.solverVariable, ex)
                child.horizontalResolution = 2
                child.x = sx
                val dimWidth = ex - sx
                child.width = dimWidth
                val minWidth = child.minWidth
                if (dimWidth < minWidth) {
                    child.width = minWidth
                }
            }
            if (parent.dimensionBehaviors[1] != 2 && behaviors[1] == 4) {
                val sy = top.margin
                val ey = parent.resolvedHeight() - bottom.margin
                top.solverVariable = solver.createObjectVariable(top)
                bottom.solverVariable = solver.createObjectVariable(bottom)
                solver.addEquality(top.solverVariable, sy)
                solver.addEquality(bottom.solverVariable, ey)
                // The baseline is pinned at the top margin plus the baseline distance when the
                // child has a baseline or its visibility is 8 (View.GONE).
                if (child.baselineDistance > 0 || child.visibility == 8) {
                    baseline.solverVariable = solver.createObjectVariable(baseline)
                    solver.addEquality(baseline.solverVariable, child.baselineDistance + sy)
                }
                child.verticalResolution = 2
                child.y = sy
                // Height follows the same rule as width: the span between the margins, raised to
                // minHeight when that is larger.
                val dimHeight = ey - sy
                child.height = dimHeight
                val minHeight = child.minHeight
                if (dimHeight < minHeight) {
                    child.height = minHeight
                }
            }
        }

        @JvmStatic
        fun checkTextAppearance(
            context: Context,
            set: AttributeSet?,
            attrs: IntArray,
            defStyleAttr: Int,
            defStyleRes: Int,
            vararg textAppearanceResIndices: Int,
        ) {
            val array = context.obtainStyledAttributes(
                set, MaterialStyleables.THEME_ENFORCEMENT, defStyleAttr, defStyleRes
            )
            // Index 2 of the enforcement attributes turns this check on. When it is off, the
            // method returns at once.
            if (!array.getBoolean(2, false)) {
                array.recycle()
                return
            }
            var valid = false
            // With explicit indices, each one must hold a resource id in the caller's attributes,
            // and a single missing one fails. Without indices, index 0 of the enforcement
            // attributes must be set instead.
            if (textAppearanceResIndices.isNotEmpty()) {
                val attrsArray = context.obtainStyledAttributes(set, attrs, defStyleAttr, defStyleRes)
                valid = true
                for (index in textAppearanceResIndices) {
                    if (attrsArray.getResourceId(index, -1) == -1) {
                        valid = false
                        break
                    }
                }
                attrsArray.recycle()
            } else if (array.getResourceId(0, -1) != -1) {
                valid = true
            }
            array.recycle()
            // Both arrays have been recycled before the exception is thrown.
            if (!valid) {
                throw IllegalArgumentException(
                    "This component requires that you specify a valid TextAppearance attribute. Update your app theme to inherit from Theme.MaterialComponents (or a descendant)."
                )
            }
        }

        @JvmStatic
        fun checkTheme(context: Context, attrs: IntArray, themeName: String) {
            // The attributes are read from the context theme alone, with no attribute set or
            // style. One missing attribute is enough to fail, and the array is recycled before the
            // throw.
            val array = context.obtainStyledAttributes(attrs)
            for (index in attrs.indices) {
                if (!array.hasValue(index)) {
                    array.recycle()
                    throw IllegalArgumentException(
                        StringConcat.concat(
                            "The style on this component requires your app theme to be ", themeName,
                            " (or a descendant)."
                        )
                    )
                }
            }
            array.recycle()
        }

        @JvmStatic
        fun toScaleType(value: Int): ImageView.ScaleType {
            // 4 and any value outside 0–6 fall through to CENTER.
            return when (value) {
                0 -> ImageView.ScaleType.FIT_XY
                1 -> ImageView.ScaleType.FIT_START
                2 -> ImageView.ScaleType.FIT_CENTER
                3 -> ImageView.ScaleType.FIT_END
                5 -> ImageView.ScaleType.CENTER_CROP
                6 -> ImageView.ScaleType.CENTER_INSIDE
                else -> ImageView.ScaleType.CENTER
            }
        }

        /** Builds an emoji configuration from the first system-installed emoji font provider, if any. */
        @JvmStatic
        fun createEmojiConfig(context: Context): EmojiConfig? {
            // The helper is picked by API level and is used only to read the signatures of the
            // provider's package.
            val helper: MultiCompat = if (Build.VERSION.SDK_INT >= 28) MultiCompatApi28(15) else MultiCompat(15)
            val packageManager = context.packageManager
            CoreChecks.checkNotNull(packageManager, "Package manager required to locate emoji font provider")
            val intent = Intent("androidx.content.action.LOAD_EMOJI_FONT")
            var providerInfo: ProviderInfo? = null
            for (resolveInfo in packageManager.queryIntentContentProviders(intent, 0)) {
                val info = resolveInfo.providerInfo ?: continue
                val applicationInfo = info.applicationInfo
                // Flag bit 1 is ApplicationInfo.FLAG_SYSTEM, so only providers from system apps
                // are accepted. The first such match in query order wins.
                if (applicationInfo != null && (applicationInfo.flags and 1) == 1) {
                    providerInfo = info
                    break
                }
            }
            val request: FontRequestSpec?
            if (providerInfo != null) {
                request = try {
                    val authority = providerInfo.authority
                    val packageName = providerInfo.packageName
                    // All signatures of the provider's package form one certificate set, which
                    // becomes the request's single set.
                    val signatures = helper.getSignatures(packageManager, packageName)
                    val list = ArrayList<ByteArray>()
                    for (signature in signatures) {
                        list.add(signature.toByteArray())
                    }
                    FontRequestSpec(authority, packageName, "emojicompat-emoji-font", Collections.singletonList(list))
                } catch (e: PackageManager.NameNotFoundException) {
                    // A package that can no longer be found logs the failure and yields no config.
                    Log.wtf("emoji2.text.DefaultEmojiConfig", e)
                    null
                }
            } else {
                request = null
            }
            return if (request != null) EmojiConfig(EmojiLoader(context, request)) else null
        }

        @JvmStatic
        fun createSavedStateHandle(extras: ExtrasMap): StateHandle {
            val map = extras.map
            // The owner, the store owner and the view-model key are required, and each missing one
            // throws IllegalArgumentException. The default arguments may be absent.
            val owner = map[SAVED_STATE_REGISTRY_OWNER_KEY] as RegistryOwner?
                ?: throw IllegalArgumentException(
                    "CreationExtras must have a value by `SAVED_STATE_REGISTRY_OWNER_KEY`"
                )
            val storeOwner = map[VIEW_MODEL_STORE_OWNER_KEY] as StoreOwner?
                ?: throw IllegalArgumentException("CreationExtras must have a value by `VIEW_MODEL_STORE_OWNER_KEY`")
            val defaultArgs = map[DEFAULT_ARGS_KEY] as Bundle?
            val key = map[MultiCompat.VIEW_MODEL_KEY] as String?
                ?: throw IllegalArgumentException("CreationExtras must have a value by `VIEW_MODEL_KEY`")
            // The registry's current provider must be a HandlesProvider; otherwise
            // IllegalStateException is thrown.
            val provider = owner.savedStateRegistry.currentProvider()
            val handlesProvider = provider as? HandlesProvider
                ?: throw IllegalStateException(
                    "enableSavedStateHandles() wasn't called prior to createSavedStateHandle() call"
                )
            // Handles are cached per key in the shared handles view model, so repeated calls with
            // the same key return the same handle.
            val viewModel = getHandlesViewModel(storeOwner)
            val existing = viewModel.handles[key] as StateHandle?
            if (existing == null) {
                // The first creation restores the saved bundle, removes this key's entry from it,
                // and drops the restored state once it is empty. Each saved entry therefore feeds
                // one handle only.
                handlesProvider.performRestore()
                val restored = handlesProvider.restoredState
                val restoredArgs = restored?.getBundle(key)
                handlesProvider.restoredState?.remove(key)
                val remaining = handlesProvider.restoredState
                if (remaining != null && remaining.isEmpty) {
                    handlesProvider.restoredState = null
                }
                // createHandle builds the handle from the restored values and the default
                // arguments.
                val handle = CoreChecks.createHandle(restoredArgs, defaultArgs)
                viewModel.handles.put(key, handle)
                return handle
            }
            return existing
        }

        /** Pre-API-28 handling of unhandled key events captured by a view's key listeners. */
        @JvmStatic
        fun dispatchUnhandledKeyEventBeforeCallback(view: View, event: KeyEvent): Boolean {
            // On API 28 and later this method always returns false.
            if (Build.VERSION.SDK_INT < 28) {
                // A manager is kept in the view's tag and is created empty the first time.
                var manager = view.getTag(R.id.tag_unhandled_key_event_manager) as UnhandledKeyManager?
                var reference: WeakReference<View>? = null
                if (manager == null) {
                    manager = UnhandledKeyManager()
                    manager.viewsWithListeners = null
                    manager.capturedKeys = null
                    manager.lastEvent = null
                    view.setTag(R.id.tag_unhandled_key_event_manager, manager)
                }
                val lastEvent = manager.lastEvent
                // lastEvent holds a weak reference to the last event seen, so the same event
                // object arriving again skips this block and returns false.
                if (lastEvent == null || lastEvent.get() !== event) {
                    manager.lastEvent = WeakReference(event)
                    if (manager.capturedKeys == null) {
                        manager.capturedKeys = SparseArray<WeakReference<View>>()
                    }
                    val keys = manager.capturedKeys!!
                    // On key up, the view captured for that key code is taken out and removed,
                    // which ends the capture. Otherwise an existing capture is looked up.
                    if (event.action == KeyEvent.ACTION_UP) {
                        val indexOfKey = keys.indexOfKey(event.keyCode)
                        if (indexOfKey >= 0) {
                            reference = keys.valueAt(indexOfKey)
                            keys.removeAt(indexOfKey)
                        }
                    }
                    if (reference == null) {
                        reference = keys.get(event.keyCode)
                    }
                    // Returns true whenever a capture exists for the key, even when its view has
                    // been collected or detached.
                    if (reference != null) {
                        val target = reference.get()
                        if (target != null && ViewAttachCompat.isAttachedToWindow(target)) {
                            val listeners = target.getTag(R.id.tag_unhandled_key_listeners) as ArrayList<*>?
                            if (listeners != null) {
                                val last = listeners.size - 1
                                if (last >= 0) {
                                    listeners[last]!!.javaClass
                                    throw ClassCastException()
                                }
                            }
                        }
                        return true
                    }
                }
            }
            return false
        }

        /** Dispatches a key event to an activity or dialog the way their own dispatch would. */
        @JvmStatic
        fun dispatchKeyEvent(
            component: KeyDispatchComponent?,
            view: View?,
            callback: Window.Callback?,
            event: KeyEvent,
        ): Boolean {
            if (component != null) {
                if (Build.VERSION.SDK_INT >= 28) {
                    // On API 28 and later, the component's own super dispatch is used directly.
                    return component.superDispatchKeyEvent(event)
                }
                if (callback is Activity) {
                    // For an activity the steps run in this order: user interaction, the action
                    // bar menu key, the window, the decor view's pre-hierarchy dispatch, then the
                    // event's own dispatch.
                    callback.onUserInteraction()
                    val window = callback.window
                    // Feature 8 is Window.FEATURE_ACTION_BAR and key code 82 is KEYCODE_MENU. Only
                    // the menu key with an action bar present is offered to the action bar first.
                    if (window.hasFeature(8)) {
                        val actionBar = callback.actionBar
                        if (event.keyCode == 82 && actionBar != null) {
                            var handled = false
                            // The lookup is attempted once and its outcome cached. A missing
                            // method leaves null, and this step is then skipped.
                            if (!menuKeyResolved) {
                                try {
                                    menuKeyEventMethod =
                                        actionBar.javaClass.getMethod("onMenuKeyEvent", KeyEvent::class.java)
                                } catch (e: NoSuchMethodException) {
                                }
                                menuKeyResolved = true
                            }
                            val method = menuKeyEventMethod
                            if (method != null) {
                                try {
                                    // A null result or a failed invoke counts as not handled.
                                    val result = method.invoke(actionBar, event)
                                    if (result != null) {
                                        handled = result as Boolean
                                    }
                                } catch (e: IllegalAccessException) {
                                } catch (e: InvocationTargetException) {
                                }
                            }
                            if (handled) {
                                return true
                            }
                        }
                    }
                    if (window.superDispatchKeyEvent(event)) {
                        return true
                    }
                    val decorView = window.decorView
                    if (ViewCompatHelper.dispatchBeforeHierarchy(decorView, event)) {
                        return true
                    }
                    // The activity acts as the key callback. The decor view's dispatcher state is
                    // passed when a decor view exists, so down and up pairs are tracked.
                    return event.dispatch(
                        callback,
                        if (decorView != null) decorView.keyDispatcherState else null,
                        callback
                    )
                }
                if (callback is Dialog) {
                    // For a dialog, the key listener field is looked up once and cached. The
                    // dialog's key listener then gets the first chance, before the window and the
                    // decor view.
                    if (!dialogListenerResolved) {
                        try {
                            val field = Dialog::class.java.getDeclaredField("mOnKeyListener")
                            dialogKeyListenerField = field
                            field.isAccessible = true
                        } catch (e: NoSuchFieldException) {
                        }
                        dialogListenerResolved = true
                    }
                    val field = dialogKeyListenerField
                    val listener: DialogInterface.OnKeyListener? = if (field != null) {
                        try {
                            field.get(callback) as DialogInterface.OnKeyListener?
                        } catch (e: IllegalAccessException) {
                            null
                        }
                    } else {
                        null
                    }
                    if (listener != null && listener.onKey(callback, event.keyCode, event)) {
                        return true
                    }
                    val window = callback.window
                    if (window.superDispatchKeyEvent(event)) {
                        return true
                    }
                    val decorView = window.decorView
                    if (ViewCompatHelper.dispatchBeforeHierarchy(decorView, event)) {
                        return true
                    }
                    return event.dispatch(
                        callback,
                        if (decorView != null) decorView.keyDispatcherState else null,
                        callback
                    )
                }
                // Any other callback tries the view's pre-hierarchy dispatch, then the component's
                // super dispatch. A null component always returns false.
                if (view != null && ViewCompatHelper.dispatchBeforeHierarchy(view, event)
                    || component.superDispatchKeyEvent(event)
                ) {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        fun hasFlags(value: Int, flags: Int): Boolean {
            // True only when every bit of flags is set in value. Example: value 6 with flags 2 is
            // true, with flags 3 it is false, and flags 0 is always true.
            return (value and flags) == flags
        }

        @JvmStatic
        fun resolveColorAttr(attrRes: Int, defaultValue: Int, context: Context): Int {
            // An attribute that points to a resource is resolved through ContextColors, and a
            // literal color comes from value.data. An unresolved attribute gives defaultValue.
            val value = SharedUtils.resolveAttribute(context, attrRes)
            if (value != null) {
                val resolvedRes = value.resourceId
                if (resolvedRes != 0) {
                    return ContextColors.getColor(context, resolvedRes)
                }
                return value.data
            }
            return defaultValue
        }

        @JvmStatic
        fun findViewColor(view: View, attrRes: Int): Int {
            val context = view.context
            // Unlike resolveColorAttr there is no default; resolution goes through
            // resolveAttributeOrThrow with the view's class name.
            val value = SharedUtils.resolveAttributeOrThrow(
                view.context,
                view.javaClass.canonicalName,
                attrRes
            )
            return if (value.resourceId != 0) {
                ContextColors.getColor(context, value.resourceId)
            } else {
                value.data
            }
        }

        @JvmStatic
        fun edgeEffectDistance(effect: EdgeEffect): Float {
            // Before API 31 no distance is available, so 0 is reported.
            if (Build.VERSION.SDK_INT >= 31) {
                return EdgeEffectApi31.getDistance(effect)
            }
            return 0.0f
        }

        @JvmStatic
        fun getHandlesViewModel(storeOwner: StoreOwner): HandlesViewModel {
            // A single initializer is wrapped into the factory. The fixed key means there is one
            // handles view model per store owner.
            val initializers = ArrayList<ViewModelInitializer>()
            initializers.add(ViewModelInitializer())
            val factory = TaggedObject(*initializers.toTypedArray())
            val viewModelStore = storeOwner.viewModelStore
            // Default creation extras come from the owner when it provides them; otherwise an
            // empty set is used.
            val defaultViewModelCreationExtras = if (storeOwner is DefaultExtrasOwner) {
                storeOwner.defaultViewModelCreationExtras
            } else {
                EmptyExtras.INSTANCE
            }
            return ModelProvider(viewModelStore, factory, defaultViewModelCreationExtras)
                .get("androidx.lifecycle.internal.SavedStateHandlesVM", HandlesViewModel::class.java) as HandlesViewModel
        }

        /** Converts an L* lightness to a gray sRGB color. */
        @JvmStatic
        fun lightnessToArgb(lightness: Float): Int {
            // Below L* 1 the result is opaque black, and above 99 it is opaque white.
            if (lightness < 1f) return -16777216
            if (lightness > 99f) return -1
            val fy = (lightness + 16f) / 116f
            // Y uses the cube above L* 8 and the linear branch below it. X and Z apply the same
            // kind of test to the cube itself. Example: L* 50 gives fy ≈ 0.569 and X, Y and Z ≈
            // 0.184 each before the white point scaling.
            val yValue = if (lightness > 8f) fy * fy * fy else lightness / 903.2963f
            val cubed = fy * fy * fy
            val aboveEpsilon = cubed > 0.008856452f
            val xValue = if (aboveEpsilon) cubed else (fy * 116f - 16f) / 903.2963f
            val zValue = if (!aboveEpsilon) (fy * 116f - 16f) / 903.2963f else cubed
            val white = WHITE_POINT_D65
            // Scaling equal relative X, Y and Z by the D65 white gives a neutral gray.
            return ColorConversions.xyzToColor(xValue * white[0], yValue * white[1], zValue * white[2])
        }
    }
}
