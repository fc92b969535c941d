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
import app.layout.AnimationHolder
import app.layout.ApiClient
import app.layout.ManifestException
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

/**
 * The launcher's own static helpers. Everything lives in the
 * companion and is called without an instance.
 */
class LauncherUtils {

    companion object {
        // Shared cache instances, created lazily under CACHE_LOCK.
        @JvmField
        var vehicleCache: VehicleCacheManager? = null

        // Storage paired with vehicleCache. getVehicleCache compares its root to decide whether
        // the fetcher must be rebuilt, and it always replaces the two together.
        @JvmField
        var vehicleStore: StorageHolder? = null

        // Target of appendLog. It stays null until initLogFile runs, and while it is null
        // appendLog writes to logcat only. Both methods access it while holding the LauncherUtils
        // class lock.
        @JvmField
        var logFile: File? = null

        // normalizeQuality scans exactly these four names, and qualityDisplayName labels the same
        // four. Any other name maps to auto.
        @JvmField
        val QUALITY_LEVELS = arrayOf("low", "medium", "high", "ultra")

        // Must stay in ascending order. snapFrameRate keeps the last entry not above the request,
        // and that is the largest fitting entry only when the table is ascending.
        @JvmField
        val FRAME_RATES = intArrayOf(60, 120, 180)

        // Also ascending. Index 1 (50) is snapPercent's starting value, and the leading 0 is
        // skipped by its positive-step test.
        @JvmField
        val PERCENT_STEPS = intArrayOf(0, 50, 60, 70, 80, 90, 100)

        // Guards vehicleCache and vehicleStore while getVehicleCache reads or replaces them.
        @JvmField
        val CACHE_LOCK = Any()

        @JvmStatic
        fun qualityDisplayName(quality: String?): String {
            // Any input that normalizeQuality does not recognize, null included, gets the else
            // label, the same one shown for auto.
            return when (normalizeQuality(quality)) {
                "medium" -> "TRUNG B\u00ccNH"
                "low" -> "TH\u1ea4P"
                "high" -> "CAO"
                "ultra" -> "R\u1ea4T CAO"
                else -> "T\u1ef0 \u0110\u1ed8NG"
            }
        }

        @JvmStatic
        @Throws(IOException::class, JSONException::class)
        fun fetchVehicleManifest(): AnimationHolder {
            // Fetches the manifest document. The baseUrl field, or the default path when it is
            // missing, is resolved by the same client and given a trailing slash before the scheme
            // check.
            val http = ApiClient(8000, 30000)
            val doc = http.request("GET", http.resolveUrl("/api/vehicles/manifest?v=2"), null, null)

            var finalBase = http.resolveUrl(doc.optString("baseUrl", "/vehicles/"))
            if (!finalBase.endsWith("/")) {
                finalBase = "$finalBase/"
            }
            // Vehicle downloads are only accepted from an HTTPS source.
            if (!finalBase.startsWith("https://")) {
                throw IOException("INSECURE_VEHICLES_URL")
            }

            // The JSON is turned into plain maps and lists so that the checks below can use Map
            // and List type tests. A JSON null result is rejected.
            val manifest = jsonToJava(doc) as Map<*, *>?
            val versionPattern = VehicleManifest.SHORT_HASH_PATTERN
            if (manifest == null) throw ManifestException("no vehicle manifest")
            val schemaValue = manifest["schema"]
            // Schema must be an integral 1 or 2; a missing or non-integral value becomes 0 and is
            // rejected. Under schema 1 every vehicle is legacy, and ranks, the legacy block and
            // the policy are ignored.
            val schema = if (VehicleManifest.isIntegral(schemaValue)) (schemaValue as Number).toLong() else 0L
            val isSchemaOne = schema == 1L
            if (!isSchemaOne && schema != 2L) {
                throw ManifestException("unsupported vehicle manifest schema $schemaValue")
            }
            val rawList = manifest["vehicles"]
            // A missing vehicles key means an empty catalogue, but a present value that is not a
            // list is an error.
            if (rawList != null && rawList !is List<*>) throw ManifestException("bad vehicle list")
            val vehicles: List<*> = if (rawList == null) Collections.EMPTY_LIST else rawList as List<*>
            // A version that is not a string becomes the empty string before the pattern check. An
            // empty catalogue skips the check and keeps no version.
            var version = if (manifest["version"] is String) manifest["version"] as String else ""
            var legacyVersion = ""
            if (vehicles.isEmpty()) {
                // An empty catalogue carries no version.
                version = ""
            } else if (!versionPattern.matcher(version).matches()) {
                throw ManifestException("bad vehicle list version $version")
            }
            val n = vehicles.size
            // meshRefs collects the distinct dff and txd assets through registerFile in first-seen
            // order, and modelIdSeen catches repeated ids. ranks, isLegacy and rows are parallel
            // arrays indexed by list position.
            val meshRefs = LinkedHashMap<String, FileSpec>()
            val modelIdSeen = HashMap<Int, Boolean>()
            val ranks = LongArray(n)
            val isLegacy = BooleanArray(n)
            val rows = arrayOfNulls<Array<Any?>>(n)
            // Every entry must pass. The index only advances through the continue in the success
            // branch and every other path throws, so one bad vehicle fails the whole manifest.
            var i = 0
            while (i < n) {
                val vehicle = vehicles[i]
                if (vehicle !is Map<*, *>) throw ManifestException("bad custom vehicle #$i")
                // modelId, baseModel and seats must each pass isIntegral before any range check.
                // Otherwise the error names the list position rather than the id.
                if (!VehicleManifest.isIntegral(vehicle["modelId"]) || !VehicleManifest.isIntegral(vehicle["baseModel"])
                    || !VehicleManifest.isIntegral(vehicle["seats"])
                ) {
                    throw ManifestException("bad custom vehicle #$i")
                }
                val modelId = (vehicle["modelId"] as Number).toLong()
                val baseModel = (vehicle["baseModel"] as Number).toLong()
                val seats = (vehicle["seats"] as Number).toLong()
                val handlingName = vehicle["handling"]
                // A missing handling field is allowed and becomes an empty string, later stored as
                // "-". Any value that is not a string becomes null, which fails the check below.
                var handling: String? = when (handlingName) {
                    null -> ""
                    is String -> handlingName
                    else -> null
                }
                val displayName = if (vehicle["name"] is String) vehicle["name"] as String else null
                // Accepted ids are 15000–15024, 15065–15999 and 12000–12799. For example, 15030
                // falls in the gap and 11999 is below every range, so both throw with that id.
                if (modelId in 15000L..15024L || modelId in 15065L..15999L || modelId in 12000L..12799L) {
                    val id = modelId.toInt()
                    // The put also records the id, so the first occurrence gets null back and
                    // passes, while a repeat gets true and throws. Base model must be 400–611,
                    // seats 1–10, handling empty or matching NAME_PATTERN, and the name a
                    // string matching PRINTABLE_PATTERN.
                    if (modelIdSeen.put(id, true) == null && baseModel in 400L..611L && seats in 1L..10L
                        && handling != null
                        && (handling.isEmpty() || VehicleManifest.NAME_PATTERN.matcher(handling).matches())
                        && displayName != null && VehicleManifest.PRINTABLE_PATTERN.matcher(displayName).matches()
                    ) {
                        val wheelScale = vehicle["wheelScale"]
                        val pitch: String
                        val drive: String
                        // A wheelScale, when present, must be a two-element list whose two items
                        // are formatted separately. When it is absent, both values become "-".
                        if (wheelScale != null) {
                            if (wheelScale !is List<*> || wheelScale.size != 2) throw ManifestException("bad wheel scale of $modelId")
                            pitch = VehicleManifest.formatWheelScale(wheelScale[0])
                            drive = VehicleManifest.formatWheelScale(wheelScale[1])
                        } else {
                            pitch = "-"
                            drive = "-"
                        }
                        // Both assets go through registerFile, so vehicles that share a file also
                        // share one entry in meshRefs.
                        val dff = VehicleManifest.registerFile(meshRefs, VehicleManifest.parseFileEntry(vehicle["dff"], "dff"))
                        val txd = VehicleManifest.registerFile(meshRefs, VehicleManifest.parseFileEntry(vehicle["txd"], "txd"))
                        // Only schema 2 reads rank. A missing or non-integral rank is stored as
                        // -1, which the permutation check below rejects.
                        ranks[i] = if (schema == 2L && VehicleManifest.isIntegral(vehicle["rank"]))
                            (vehicle["rank"] as Number).toLong()
                        else -1L
                        // Under schema 1 every vehicle is legacy. Otherwise only an explicit
                        // boolean true in the legacy field counts.
                        isLegacy[i] = isSchemaOne || true == vehicle["legacy"]
                        if (handling.isEmpty()) {
                            handling = "-"
                        }
                        // The row layout is positional and must match the casts in the
                        // ManifestLink loop below: id, base model, seats, handling, the two
                        // wheel-scale strings, name, dff, txd.
                        rows[i] = arrayOf(
                            id, baseModel.toInt(), seats.toInt(), handling,
                            pitch, drive, displayName, dff, txd
                        )
                        i++
                        continue
                    }
                }
                throw ManifestException("bad custom vehicle $modelId")
            }

            // The schema-2 rank is a permutation of 0..n-1; it is used as the order only
            // when it is exactly that.
            var useRank = schema == 2L
            val seen = BooleanArray(n)
            var r = 0
            // Example with three vehicles: ranks 2, 0, 1 fill every slot once and keep useRank.
            // Ranks 0, 0, 1 reuse slot 0, and a -1 or a 3 is out of range. Either case clears
            // useRank and ends the scan.
            while (r < n && useRank) {
                val rank = ranks[r]
                if (rank >= 0L && rank < n) {
                    val slot = rank.toInt()
                    if (!seen[slot]) {
                        seen[slot] = true
                        r++
                        continue
                    }
                }
                useRank = false
                r++
            }
            val vehicleList = ArrayList<ManifestLink>(n)
            var legacyCustomCount = 0
            // Each entry's order is its checked rank, or else its list index, so the orders always
            // form a permutation of 0 until n.
            for (k in 0 until n) {
                val row = rows[k]!!
                vehicleList.add(
                    ManifestLink(
                        row[0] as Int, row[1] as Int, row[2] as Int, row[3] as String,
                        row[4] as String, row[5] as String, row[6] as String,
                        row[7] as FileSpec, row[8] as FileSpec,
                        if (useRank) ranks[k].toInt() else k, isLegacy[k]
                    )
                )
                if (isLegacy[k]) legacyCustomCount++
            }
            // When every vehicle is legacy, the catalogue version doubles as the legacy version.
            // With an empty list, 0 equals n, and both versions are empty strings.
            if (legacyCustomCount == n) {
                legacyVersion = version
            }
            val legacyBlock = manifest["legacy"]
            // A schema 2 legacy block can override both values. Its version is used only when it
            // matches the version pattern, and its count only when it is an integer from 0 to n.
            if (schema == 2L && legacyBlock is Map<*, *>) {
                if (legacyBlock["version"] is String && versionPattern.matcher(legacyBlock["version"] as String).matches()) {
                    legacyVersion = legacyBlock["version"] as String
                }
                if (VehicleManifest.isIntegral(legacyBlock["count"]) && (legacyBlock["count"] as Number).toLong() >= 0L
                    && (legacyBlock["count"] as Number).toLong() <= n
                ) {
                    legacyCustomCount = (legacyBlock["count"] as Number).toLong().toInt()
                }
            }
            // The policy is read only under schema 2. Otherwise the empty map hands every field to
            // parseLongInRange as a missing value.
            val policyValue = if (schema == 2L) manifest["policy"] else null
            val policy: Map<*, *> = if (policyValue is Map<*, *>) policyValue else Collections.EMPTY_MAP
            val essentialAndroid = VehicleManifest.parseLongInRange(policy["essentialAndroid"], 16L, 100000L).toInt()
            // Shifting left by 20 turns megabytes into bytes. For example, 512 becomes 536870912
            // and 2048 becomes 2147483648, which is why these values stay Long.
            val diskAndroidBytes = VehicleManifest.parseLongInRange(policy["diskAndroidMB"], 2048L, 1048576L) shl 20
            val backgroundAndroidBytes =
                VehicleManifest.parseLongInRange(policy["backgroundAndroidMB"], 512L, 1048576L) shl 20
            val backgroundMeteredBytes =
                VehicleManifest.parseLongInRange(policy["backgroundMeteredMB"], 0L, 1048576L) shl 20
            val downloadPolicy =
                MemoryPolicy(essentialAndroid, diskAndroidBytes, backgroundAndroidBytes, backgroundMeteredBytes)
            // Set for a non-empty schema 2 catalogue whose ranks could not be used, so its entries
            // were ordered by list position instead.
            val needsOrderFix = schema == 2L && !useRank && n > 0
            val data = VehicleManifest(
                version, legacyVersion, legacyCustomCount, downloadPolicy,
                vehicleList, meshRefs, needsOrderFix
            )
            return AnimationHolder(data, 18, finalBase)
        }

        /** Maps any casing of a known quality level to its canonical name, else "auto". */
        @JvmStatic
        fun normalizeQuality(quality: String?): String {
            if (quality == null) {
                return "auto"
            }
            // Lowercased with the root locale so that the case mapping does not depend on the
            // device language. Example: "HIGH" returns "high", while "Auto" and "max" both return
            // "auto".
            val lower = quality.lowercase(Locale.ROOT)
            for (k in 0 until 4) {
                val level = QUALITY_LEVELS[k]
                if (level == lower) {
                    return level
                }
            }
            return "auto"
        }

        /** Largest supported frame rate not above [rate], at least 60. */
        @JvmStatic
        fun snapFrameRate(rate: Int): Int {
            // Example: 100 gives 60, 150 gives 120 and 240 gives 180. A request of 30 still gives
            // 60, because no candidate replaces the starting value.
            var result = 60
            for (k in 0 until 3) {
                val candidate = FRAME_RATES[k]
                if (candidate <= rate) {
                    result = candidate
                }
            }
            return result
        }

        /** Largest positive step not above [percent]; 50 when none fits, 0 for non-positive input. */
        @JvmStatic
        fun snapPercent(percent: Int): Int {
            if (percent <= 0) {
                return 0
            }
            val steps = PERCENT_STEPS
            // Starting at 50 means that inputs from 1 to 49 snap up to 50. Example: 75 moves from
            // 50 to 60 to 70 and returns 70; 100 or more returns 100.
            var result = steps[1]
            for (k in 0 until 7) {
                val step = steps[k]
                if (step > 0 && step <= percent) {
                    result = step
                }
            }
            return result
        }

        /** Converts JSON objects and arrays into plain maps and lists; JSON null becomes null. */
        @JvmStatic
        @Throws(JSONException::class)
        fun jsonToJava(value: Any?): Any? {
            // Recurses through nested objects and arrays. Example: {"a":[1,null]} becomes a map
            // from a to a list holding 1 and null. Strings, numbers and booleans are returned
            // unchanged.
            if (value == null || value === JSONObject.NULL) return null
            if (value is JSONObject) {
                // LinkedHashMap keeps the keys in the order the iterator returned them.
                val map = LinkedHashMap<String, Any?>()
                val keys = value.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    map[key] = jsonToJava(value.get(key))
                }
                return map
            }
            if (value is JSONArray) {
                val list = ArrayList<Any?>(value.length())
                for (i in 0 until value.length()) {
                    list.add(jsonToJava(value.opt(i)))
                }
                return list
            }
            return value
        }

        /**
         * Picks a graphics quality level from total RAM, CPU cores, process bitness and the
         * GPU renderer name.
         */
        @JvmStatic
        fun detectGraphicsQuality(activity: MainActivity, gpuRenderer: String?): String {
            // Without an ActivityManager, ramMB is 0. That gives the low tier, and the renderer
            // tests below can only keep it low.
            val manager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
            val ramMB = if (manager == null) {
                0L
            } else {
                val memInfo = ActivityManager.MemoryInfo()
                manager.getMemoryInfo(memInfo)
                // totalMem is in bytes, and dividing by 1048576 gives whole megabytes. For
                // example, a device reporting 5.5 GiB gives 5632.
                memInfo.totalMem / (1024L * 1024L)
            }
            // Cores are the processors available to the runtime. Example tiers: 6144 MB with 8
            // cores is high, 4096 MB with 8 cores is medium, and 2048 MB is low whatever the core
            // count.
            val cores = Runtime.getRuntime().availableProcessors()
            // Conservative tier from RAM + cores.
            var tier = if (ramMB >= 5200 && cores >= 6) "high" else if (ramMB >= 3000) "medium" else "low"
            // A 32-bit process gets capped to "medium".
            if (!Process.is64Bit()) {
                // A 32-bit process can never reach ultra, because the ultra branch is only the
                // else of this test.
                if ("high" == tier) tier = "medium"
            } else if (ramMB >= 7000 && cores >= 8 && gpuRenderer != null) {
                // Step up only on a recent GPU with plenty of RAM.
                val ultraGpu = arrayOf(
                    "Adreno (TM) 65", "Adreno (TM) 66", "Adreno (TM) 69", "Adreno (TM) 7",
                    "Adreno (TM) 8", "Mali-G710", "Mali-G715", "Mali-G720", "Mali-G925",
                    "Mali-G78", "Mali-G77", "Immortalis", "Xclipse",
                )
                // gpuRenderer is matched as a case-sensitive substring, and one match is enough.
                // Example: 8192 MB, 8 cores, a 64-bit process and a matching renderer give ultra.
                var modern = false
                for (needle in ultraGpu) {
                    if (gpuRenderer.contains(needle)) { modern = true; break }
                }
                if (modern) tier = "ultra"
            }
            // Known low-end GPUs are capped to "low" regardless of RAM.
            if (gpuRenderer != null) {
                val lowEndGpu = arrayOf(
                    "Mali-4", "Mali-T6", "Mali-T7",
                    "Adreno (TM) 2", "Adreno (TM) 3", "Adreno (TM) 4",
                    "PowerVR SGX", "PowerVR Rogue G6", "Vivante", "Tegra 3",
                    "VideoCore", "PowerVR Rogue GE8",
                    "Mali-G31", "Mali-G51", "Adreno (TM) 50",
                )
                // A low-end match returns at once and overrides every earlier tier, ultra
                // included. A null renderer skips both lists and keeps the tier from RAM and
                // cores.
                for (needle in lowEndGpu) {
                    if (gpuRenderer.contains(needle)) return "low"
                }
            }
            return tier
        }

        /**
         * Scans [bounds] on a grid for the clear spot nearest to [point] and moves [point] there.
         * Returns false when no clear spot exists.
         */
        @JvmStatic
        fun findNearestFreeSpot(
            point: FloatArray,
            radius: Float,
            circles: ArrayList<*>,
            rects: ArrayList<*>,
            bounds: FloatArray,
            clearance: Float,
        ): Boolean {
            // The grid step is a quarter of the radius but never below 1. For example, radius 8
            // steps by 2 and radius 2 steps by 1.
            var step = 0.25f * radius
            if (!(step > 1.0f)) {
                step = 1.0f
            }
            var bestX = point[0]
            var bestY = point[1]
            var bestDistance = 0.0f
            var found = false
            // bounds is read as left, top, right, bottom, and candidate centers stay one radius
            // inside each edge. If an axis is narrower than two radii, the loops never run and
            // false is returned with point unchanged.
            var y = bounds[1] + radius
            while (y <= bounds[3] - radius) {
                var x = bounds[0] + radius
                while (x <= bounds[2] - radius) {
                    if (isSpotClear(x, y, radius, circles, rects, clearance)) {
                        val dx = x - point[0]
                        val dy = y - point[1]
                        // Squared distance is enough for comparing. On ties the strict less-than
                        // keeps the first spot found, scanning rows from the top and each row from
                        // the left.
                        val distance = dy * dy + dx * dx
                        if (!found || distance < bestDistance) {
                            found = true
                            bestX = x
                            bestY = y
                            bestDistance = distance
                        }
                    }
                    x += step
                }
                y += step
            }
            if (found) {
                point[0] = bestX
                point[1] = bestY
            }
            return found
        }

        /**
         * True when a circle of [radius] at [x], [y] keeps [clearance] from every circle
         * {cx, cy, r} in [circles] and every rectangle {left, top, right, bottom} in [rects].
         */
        @JvmStatic
        fun isSpotClear(x: Float, y: Float, radius: Float, circles: ArrayList<*>, rects: ArrayList<*>, clearance: Float): Boolean {
            for (c in circles) {
                c as FloatArray
                if (Math.hypot((x - c[0]).toDouble(), (y - c[1]).toDouble()) < c[2] + radius + clearance) return false
            }
            for (r in rects) {
                r as FloatArray
                val dx = x - x.coerceIn(r[0], r[2])
                val dy = y - y.coerceIn(r[1], r[3])
                if (Math.hypot(dx.toDouble(), dy.toDouble()) < radius + clearance) return false
            }
            return true
        }

        @JvmStatic
        fun startVehicleFetcher(context: Context) {
            try {
                val app = context.applicationContext
                // Without external storage, the fetcher is not started at all and nothing is
                // logged.
                val dataDir = app.getExternalFilesDir(null) ?: return
                // The log file is set up first, so the startup task and the fetcher can already
                // write to it through appendLog.
                initLogFile(app)
                StartupTask(app).run()
                getVehicleCache(dataDir, app).start()
            } catch (t: Throwable) {
                // Any Throwable, errors included, only produces a warning, so the caller carries
                // on.
                Log.w("GTANetLauncher", "VEHICLES fetcher not started: $t")
            }
        }

        @JvmStatic
        fun appendLog(tag: String, message: String?) {
            // A null or empty message logs the tag alone; otherwise the tag and message are joined
            // with one space.
            val full = if (message.isNullOrEmpty()) tag else "$tag $message"
            Log.i("GTANetLauncher", full)
            // Best-effort append to the log file, rolled over at 64 KiB; failures are ignored.
            synchronized(LauncherUtils::class.java) {
                val file = logFile ?: return
                try {
                    // A file over 65536 bytes is moved to the .1 name, replacing any older one. At
                    // most two files exist, and the next write starts a fresh log.
                    if (file.length() > 65536L) {
                        val rolled = File(file.path + ".1")
                        rolled.delete()
                        file.renameTo(rolled)
                    }
                    // The formatter is built for each call. The US locale keeps the digits and
                    // separators the same whatever the device language.
                    val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
                    // The file is opened in append mode and closed by use. Each line is UTF-8: the
                    // timestamp, a space, then the logged text.
                    FileOutputStream(file, true).use { out ->
                        out.write("$stamp $full\n".toByteArray(StandardCharsets.UTF_8))
                    }
                } catch (ignored: IOException) {
                } catch (ignored: SecurityException) {
                }
            }
        }

        /** Strict base-64 decoder for the standard alphabet with `=` padding. */
        @JvmStatic
        fun decodeBase64(input: String): ByteArray {
            // Characters up to and including the space code are trimmed from both ends, and the
            // remaining length must be a multiple of four.
            val trimmed = input.trim { it <= ' ' }
            if (trimmed.length % 4 != 0) {
                throw IllegalArgumentException("length")
            }
            // Example: 8 characters ending in == give 8 / 4 * 3 - 2 = 4 output bytes.
            val padding = if (trimmed.endsWith("==")) 2 else if (trimmed.endsWith("=")) 1 else 0
            val outLength = trimmed.length / 4 * 3 - padding
            val out = ByteArray(outLength)
            var outPos = 0
            var pos = 0
            while (pos < trimmed.length) {
                var quad = 0
                for (k in 0 until 4) {
                    var c = trimmed[pos + k].code
                    // Maps the alphabet to 0–63: A–Z subtract 65 (A is 0), a–z subtract 71 (a is
                    // 26), digits add 4 (0 is 52), + is 62 and / is 63.
                    if (c in 65..90) {
                        c -= 65
                    } else if (c in 97..122) {
                        c -= 71
                    } else if (c in 48..57) {
                        c += 4
                    } else if (c == 43) {
                        c = 62
                    } else if (c == 47) {
                        c = 63
                    } else {
                        // = is accepted only in the final quad and only in padding positions; with
                        // two padding characters, those are indices 2 and 3. Any other character,
                        // or = anywhere else, throws. An accepted = adds zero bits.
                        if (c != 61 || pos + 4 != trimmed.length || k < 4 - padding) {
                            throw IllegalArgumentException("character")
                        }
                        c = 0
                    }
                    // Four 6-bit values fill the low 24 bits of quad.
                    quad = (quad shl 6) or c
                }
                var shift = 2
                // The 24 bits come out high byte first. The outLength limit drops the zero bytes
                // that padding produces in the last quad.
                while (shift >= 0 && outPos < outLength) {
                    out[outPos] = (quad shr (shift * 8)).toByte()
                    shift--
                    outPos++
                }
                pos += 4
            }
            return out
        }

        /** Returns the texture compression family ("pvr", "dxt" or "etc") reported by the GPU. */
        @JvmStatic
        fun queryTextureFormat(): String {
            // A throwaway 1x1 pbuffer context is made current because glGetString needs a current
            // GL context.
            val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            var extensions: String? = null
            if (display != EGL14.EGL_NO_DISPLAY) {
                // eglInitialize writes the major and minor version into the two slots of version.
                val version = IntArray(2)
                if (EGL14.eglInitialize(display, version, 0, version, 1)) {
                    var context: EGLContext = EGL14.EGL_NO_CONTEXT
                    var surface: EGLSurface = EGL14.EGL_NO_SURFACE
                    try {
                        val configAttribs = intArrayOf(
                            EGL14.EGL_RENDERABLE_TYPE,
                            EGL14.EGL_OPENGL_ES2_BIT,
                            EGL14.EGL_SURFACE_TYPE,
                            EGL14.EGL_PBUFFER_BIT,
                            EGL14.EGL_NONE
                        )
                        val configs = arrayOfNulls<EGLConfig>(1)
                        val numConfigs = IntArray(1)
                        // Asks for one config that supports ES 2 rendering and pbuffer surfaces.
                        // When none is found, no context is made and the result falls back to etc.
                        if (EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, numConfigs, 0)
                            && numConfigs[0] != 0
                        ) {
                            val contextAttribs = intArrayOf(
                                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE
                            )
                            context = EGL14.eglCreateContext(
                                display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0
                            )
                            val surfaceAttribs = intArrayOf(
                                EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE
                            )
                            surface = EGL14.eglCreatePbufferSurface(display, configs[0], surfaceAttribs, 0)
                            if (context != EGL14.EGL_NO_CONTEXT && surface != EGL14.EGL_NO_SURFACE
                                && EGL14.eglMakeCurrent(display, surface, surface, context)
                            ) {
                                extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS)
                            }
                        }
                    } finally {
                        // Cleanup always unbinds, destroys whatever was created and terminates the
                        // display, even when creation failed partway.
                        EGL14.eglMakeCurrent(
                            display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                            EGL14.EGL_NO_CONTEXT
                        )
                        if (surface != EGL14.EGL_NO_SURFACE) {
                            EGL14.eglDestroySurface(display, surface)
                        }
                        if (context != EGL14.EGL_NO_CONTEXT) {
                            EGL14.eglDestroyContext(display, context)
                        }
                        EGL14.eglTerminate(display)
                    }
                }
            }
            // Checks run in the order pvr, then dxt, then etc, so a GPU exposing both families
            // reports pvr. No extension string at all also gives etc.
            if (extensions == null) return "etc"
            if (extensions.contains("GL_IMG_texture_compression_pvrtc")) return "pvr"
            if (extensions.contains("GL_EXT_texture_compression_dxt1") ||
                extensions.contains("GL_EXT_texture_compression_s3tc") ||
                extensions.contains("GL_AMD_compressed_ATC_texture")
            ) return "dxt"
            return "etc"
        }

        /** Returns the shared vehicle fetcher for [cacheDir], replacing it when the directory changes. */
        @JvmStatic
        fun getVehicleCache(cacheDir: File, context: Context?): VehicleCacheManager {
            synchronized(CACHE_LOCK) {
                // The fetcher root is a fixed subdirectory of cacheDir.
                val root = File(cacheDir, "dornevio/vehicles")
                // A new directory stops the old fetcher and replaces the storage and the fetcher
                // together; the same directory reuses both. The !! holds because the two are
                // always assigned as a pair.
                if (vehicleCache == null || vehicleStore!!.directory != root) {
                    vehicleCache?.stop()
                    val store = StorageHolder(root)
                    vehicleStore = store
                    vehicleCache = VehicleCacheManager(root, store)
                }
                val store = vehicleStore!!
                // A non-null context refreshes the storage's application context on every call,
                // and null keeps the previous one.
                if (context != null) {
                    store.context = context.applicationContext
                }
                return vehicleCache!!
            }
        }

        /** Checks that two circles at [x] and [x] + [spacing] fit inside [bounds] and left of [maxRight]. */
        @JvmStatic
        fun fitsRow(
            x: Float,
            y: Float,
            radius: Float,
            spacing: Float,
            clearance: Float,
            circles: ArrayList<*>,
            rects: ArrayList<*>,
            bounds: FloatArray,
            maxRight: Float,
        ): Boolean {
            // Tests the circle at x, then the one at x + spacing. Example: x 10, spacing 20,
            // radius 5 tests centers 10 and 30. Each left edge must be at or right of bounds[0],
            // each right edge within bounds[2] and maxRight, and top and bottom within bounds[1]
            // and bounds[3].
            for (k in 0 until 2) {
                val cx = k * spacing + x
                if (cx - radius < bounds[0]) {
                    return false
                }
                val right = cx + radius
                // The clearance is relaxed by 0.01 when testing each circle against the two lists.
                if (right > bounds[2] || right > maxRight || y - radius < bounds[1] || y + radius > bounds[3]
                    || !isSpotClear(cx, y, radius, circles, rects, clearance - 0.01f)
                ) {
                    return false
                }
            }
            return true
        }

        /** Points the log file at launcher.log in the external files dir, or the internal one. */
        @JvmStatic
        fun initLogFile(context: Context) {
            synchronized(LauncherUtils::class.java) {
                // Only the first call picks the file; later calls keep it, even with a different
                // context.
                if (logFile != null) return
                // Falls back to internal files when external storage is unavailable.
                val base = context.applicationContext.getExternalFilesDir(null)
                    ?: context.applicationContext.filesDir
                logFile = File(base, "launcher.log")
            }
        }

        @JvmStatic
        fun clampFloat(value: Float, min: Float, max: Float): Float {
            // Example: 12 in 0..10 gives 10. When max is not above min, the midpoint is returned;
            // for example, min 10 and max 5 give 7.5.
            if (max > min) {
                if (value < min) return min
                if (value > max) return max
                return value
            }
            return (min + max) * 0.5f
        }

    }
}
