/*
 * Keeps a local folder of custom vehicle model files in step with a server manifest.
 * downloadVehicles fetches the manifest, then parseVehicleList and parseFileEntry reject any
 * malformed or out-of-range field. isCachedAndValid keeps files whose size and CRC-32 already
 * match, and the rest go to LauncherUtils.downloadAll on a DownloadLane built with 4. Only after
 * every download succeeds is registry.txt rewritten through writeAtomically and unreferenced files
 * pruned, all under one static lock.
 */
package app.layout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.launcher.FileSpec;
import app.launcher.ModelRequest;
import app.launcher.VehicleSyncResult;

/**
 * Static util: fetch the custom vehicle list from the server, validate
 * every manifest field, and mirror the dff/txd files locally.
 *
 * Registry cache (plain text, all validated):
 *   GNVEH|1|<vehicleListVersion>|<vehicleCount>
 *   V|<modelId>|<baseModel>|<seats>|<handling>|<wheelScaleX>|<wheelScaleY>|<dffName>|<dffSize>|<dffCrc>|<txdName>|<txdSize>|<txdCrc>|<name>\n
 *   ...
 *
 * Files are identified by (name, size, CRC-32); missing or changed files
 * are downloaded again, and files the list no longer references are deleted.
 */
public abstract class VehicleDownloader
{
    /* File name: letters, digits, '.', '_' or '-', ending in .dff or .txd
     * (case-insensitive). */
    public static final Pattern DFF_TXD_FILE_PATTERN = Pattern.compile(
            "^[A-Za-z0-9._-]{1,64}\\.(dff|txd)$",
            Pattern.CASE_INSENSITIVE);

    /** List version: lowercase hex. */
    public static final Pattern HEX_PATTERN = Pattern.compile("^[0-9a-f]{1,20}$");
    /** Handling profile name. */
    public static final Pattern HANDLING_PATTERN = Pattern.compile("^[A-Z0-9_]{1,14}$");
    /** Display name: printable ASCII except '|', the registry separator. */
    public static final Pattern NAME_PATTERN = Pattern.compile("^[\\x20-\\x7b\\x7d\\x7e]{1,32}$");

    /**
     * Serializes the parse, download, registry and prune steps across threads, so two syncs never
     * write or delete in the vehicles folder at the same time. The manifest request runs before
     * the lock is taken.
     */
    public static final Object lock = new Object();

    /* ---------------------------------------------------------------
     * Public entry: fetch manifest + mirror files.
     * --------------------------------------------------------------- */

    public static VehicleSyncResult downloadVehicles(final File filesDir, final ModelRequest
            progress) throws IOException, JSONException
    {
        final ApiClient client = new ApiClient(8000, 30000);

        /* Manifest + vehicle list (one endpoint -> one call). */
        final JSONObject json = client.request("GET",
                client.resolveUrl("/api/vehicles/manifest"), null, null);

        /* Normalize the trailing slash of baseUrl first, then refuse
         * anything that is not https. */
        String baseUrl = client.resolveUrl(
                json.optString("baseUrl", "/vehicles/"));
        // The slash is added before the scheme check, so each file URL is the base followed
        // directly by the file name.
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }
        // A non-https base stops the sync with IOException before the folder is created or any
        // file is downloaded.
        if (!baseUrl.startsWith("https://")) {
            throw new IOException("INSECURE_VEHICLES_URL");
        }

        File vehiclesDir = new File(filesDir, "dornevio/vehicles");
        DownloadLane vehicleLane = new DownloadLane(4);

        int vehicleCount;
        int fileCount;
        int fetched = 0;
        long bytes = 0;
        String listVersion;
        VehicleSyncResult result;
        synchronized (lock) {
            ArrayList<CustomVehicle> list = parseVehicleList(json);
            String version = json.optString("version", "");
            // An empty list may carry any version or none; a non-empty list needs 1 to 20
            // lowercase hex digits.
            if (!list.isEmpty() && !HEX_PATTERN.matcher(version).matches()) {
                throw new JSONException("bad vehicle list version " + version);
            }

            /* Files keyed by lower-case name; different vehicles can share
             * a file rather than shipping duplicate copies. */
            LinkedHashMap<String, FileSpec> files = new LinkedHashMap<>();
            // Two vehicles that name the same file, in any letter case, collapse to one entry and
            // one download; the later spec replaces the earlier one.
            for (CustomVehicle e : list) {
                files.put(e.dff.path.toLowerCase(Locale.ROOT), e.dff);
                files.put(e.txd.path.toLowerCase(Locale.ROOT), e.txd);
            }

            if (!vehiclesDir.isDirectory() && !vehiclesDir.mkdirs()) {
                throw new IOException("Cannot create " + vehiclesDir);
            }

            /* Select the missing/corrupt files. */
            int fileIndex = 0;
            long pending = 0;
            ArrayList<ModelDownloadTask> work = new ArrayList<>();
            for (final FileSpec file : files.values()) {
                if (progress != null) {
                    // Reports the checking pass with the flag false: the index of the file about
                    // to be checked, then the total.
                    progress.onProgress(false, fileIndex++, files.size(), 0, 0);
                }
                final File target = new File(vehiclesDir, file.path);
                if (!isCachedAndValid(target, file)) {
                    // The int cast is lossless because parseFileEntry caps size at 32 MiB
                    // (33,554,432 bytes), far below Integer.MAX_VALUE.
                    work.add(new ModelDownloadTask(baseUrl + file.path,
                            (int) file.size, file.path, file, vehiclesDir, target, 1));
                    pending += file.size;
                }
            }
            if (progress != null) {
                // A closing frame with index equal to total marks the checking pass as complete,
                // even when nothing needs downloading.
                progress.onProgress(false, files.size(), files.size(), 0, 0);
            }

            /* Download the missing files on the vehicle lane. */
            if (!work.isEmpty()) {
                final int total = work.size();
                final long vehicleTotalBytes = pending;
                // Single-element arrays let both callbacks share one mutable done count and one
                // byte count, with counterLock as their common lock.
                final long[] bytesDone = { 0 };
                final int[] done = { 0 };
                final Object counterLock = new Object();

                /* First totals frame so the UI shows the file count before
                 * any bytes land. */
                if (progress != null) {
                    progress.onProgress(true, 0, total, 0, vehicleTotalBytes);
                }

                final DownloadBatchResult batch = LauncherUtils.downloadAll(work, vehicleLane,
                        new BatchProgressCallback(total, 1, vehicleTotalBytes, progress, counterLock, done, bytesDone),
                        new BatchFinishCallback(total, 1, vehicleTotalBytes, progress, counterLock, done, bytesDone));
                fetched = batch.fetched;
                bytes = batch.bytes;

                // Any failure throws before registry.txt is rewritten or anything is pruned, so
                // the old registry and files stay in place. The message counts failures against
                // all listed files, not only the ones downloaded.
                if (!batch.failures.isEmpty()) {
                    throw new IOException("Không tải được " + batch.failures.size()
                            + "/" + files.size() + " file xe của máy chủ (" + batch.error + ").");
                }
            }

            /* Registry describing the mirrored vehicles. */
            String registry = buildRegistry(
                    list.isEmpty() ? "0" : version, list);
            // For an empty list the registry is just the header GNVEH|1|0|0.
            writeAtomically(vehiclesDir, new File(vehiclesDir, "registry.txt"),
                    registry.getBytes(StandardCharsets.UTF_8));

            /* Prune mirrored files the list no longer references (a vehicle
             * was removed). Only dff/txd/part; the registry is ours. */
            File[] existing = vehiclesDir.listFiles();
            if (existing != null) {
                for (File f : existing) {
                    String n = f.getName().toLowerCase(Locale.ROOT);
                    // The lower-cased disk name is compared with the lower-cased keys, so a
                    // referenced file stored in a different case is kept. Leftover .part files
                    // never match a key, because every key ends in .dff or .txd, so they are
                    // always deleted.
                    if (!n.endsWith(".dff") && !n.endsWith(".txd") && !n.endsWith(".part")) {
                        continue;
                    }
                    if (!files.containsKey(n)) {
                        // A failed delete is ignored; the file stays unreferenced, so the next
                        // sync tries to delete it again.
                        f.delete();
                    }
                }
            }

            vehicleCount = list.size();
            fileCount = files.size();
            // The result reports an empty version for an empty list, while the registry header
            // records 0.
            listVersion = list.isEmpty() ? "" : version;
            result = new VehicleSyncResult(vehicleCount,
                    fileCount, fetched, bytes,
                    listVersion);
        }
        app.launcher.LauncherUtils.appendLog("VEHICLES", vehicleCount + " custom vehicle(s), " + fileCount +
                " file(s): " + fetched + " fetched (" + bytes + " bytes); list " +
                (listVersion.isEmpty() ? "none" : listVersion));
        return result;
    }

    /* ---------------------------------------------------------------
     * Helpers
     * --------------------------------------------------------------- */

    public static ArrayList<CustomVehicle> parseVehicleList(JSONObject json)
            throws JSONException
    {
        // A missing schema reads as 0 and fails like any unsupported value; the message shows the
        // raw value, or null.
        int schema = json.optInt("schema", 0);
        if (schema != 1) {
            throw new JSONException("unsupported vehicle manifest schema " + json.opt("schema"));
        }

        JSONArray list = json.optJSONArray("vehicles");
        ArrayList<CustomVehicle> out = new ArrayList<>();
        // A manifest without a vehicles array yields an empty list, and the prune step then
        // deletes every mirrored dff and txd file.
        if (list == null) {
            return out;
        }

        HashSet<Integer> modelIds = new HashSet<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            int modelId = item.getInt("modelId");
            int baseModel = item.getInt("baseModel");
            int maxPassengers = item.getInt("seats");
            String handling = item.optString("handling", "");
            String vName = item.getString("name");

            // modelIds.add returns false for a repeated id, so duplicates fail together with the
            // range checks: model ids 15000–15999, base models 400–611 and seats 1–10.
            if (modelId < 15000 || modelId > 15999 || !modelIds.add(modelId) ||
                    baseModel < 400 || baseModel > 611 ||
                    maxPassengers < 1 || maxPassengers > 10 ||
                    (!handling.isEmpty() && !HANDLING_PATTERN.matcher(handling).matches()) ||
                    !NAME_PATTERN.matcher(vName).matches()) {
                throw new JSONException("bad custom vehicle " + modelId);
            }

            JSONArray wheelScale = item.optJSONArray("wheelScale");
            // wheelScale is optional, but when present it must hold exactly two numbers, X then Y.
            if (wheelScale != null && wheelScale.length() != 2) {
                throw new JSONException("bad wheel scale of " + modelId);
            }

            // A missing handling name is stored as '-', the same placeholder formatWheelScale
            // uses, so no registry field is ever empty.
            CustomVehicle entry = new CustomVehicle(modelId, baseModel,
                    maxPassengers, handling.isEmpty() ? "-" : handling,
                    formatWheelScale(wheelScale, 0), formatWheelScale(wheelScale, 1),
                    vName, parseFileEntry(item.getJSONObject("dff"), "dff"),
                    parseFileEntry(item.getJSONObject("txd"), "txd"));

            out.add(entry);
        }
        return out;
    }

    public static FileSpec parseFileEntry(JSONObject object, String ext)
            throws JSONException
    {
        String name = object.getString("name");
        long size = object.getLong("size");
        long crc32 = object.getLong("crc32");
        String sha256 = object.optString("sha256", "");

        // The name must end in the extension passed in, so a .txd name under the dff key is
        // rejected. The crc32 must fit in 32 unsigned bits, and sha256 defaults to empty, which
        // fails the pattern, so it is effectively required.
        if (!DFF_TXD_FILE_PATTERN.matcher(name).matches() ||
                !name.toLowerCase(Locale.ROOT).endsWith("." + ext) ||
                size <= 0 || size > 33554432L ||
                crc32 < 0 || crc32 > 0xFFFFFFFFL ||
                !sha256.matches("^[0-9a-f]{64}$")) {
            throw new JSONException("bad vehicle file " + name);
        }

        return new FileSpec(name, size, crc32, sha256);
    }

    public static String formatWheelScale(JSONArray values, int index)
            throws JSONException
    {
        if (values == null) {
            return "-";
        }

        double value = values.getDouble(index);
        // The comparisons are negated so that NaN, which fails both, is rejected along with any
        // value outside 0.2 to 3.0.
        if (!(value >= 0.2) || !(value <= 3.0)) {
            throw new JSONException("bad wheel scale " + value);
        }

        // Trims trailing zeros but keeps one decimal place: 1.25 becomes 1.2500, then 1.25; 2
        // becomes 2.0000, then 2., then 2.0.
        return String.format(Locale.ROOT, "%.4f", value)
                .replaceAll("0+$", "")
                .replaceAll("\\.$", ".0");
    }

    public static String buildRegistry(String version, ArrayList<CustomVehicle> vehicles) {
        StringBuilder s = new StringBuilder();
        // Fields are joined with '|' without escaping, which relies on the validation patterns
        // keeping '|' and newlines out of names and handling values.
        s.append("GNVEH|1|").append(version)
                .append('|').append(vehicles.size()).append('\n');
        for (CustomVehicle vehicle : vehicles) {
            FileSpec txd = vehicle.txd;
            FileSpec dff = vehicle.dff;
            s.append("V|").append(vehicle.modelId)
                    .append('|').append(vehicle.baseModel)
                    .append('|').append(vehicle.seats)
                    .append('|').append(vehicle.handling)
                    .append('|').append(vehicle.wheelScaleX)
                    .append('|').append(vehicle.wheelScaleY)
                    .append('|')
                    .append(dff.path).append('|').append(dff.size).append('|').append(dff.crc)
                    .append('|').append(txd.path).append('|').append(txd.size).append('|').append(txd.crc)
                    .append('|').append(vehicle.name)
                    .append('\n');
        }
        return s.toString();
    }

    /** True when the mirrored file already matches size+CRC-32. */
    public static boolean isCachedAndValid(File file, FileSpec spec)
            throws IOException
    {
        // A missing file, a directory or a size mismatch returns false without reading any bytes.
        if (!file.isFile() || file.length() != spec.size) {
            return false;
        }
        CRC32 crc = new CRC32();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int n;
            // read returns -1 at end of file. With a 64 KiB buffer, a 32 MiB file takes at least
            // 512 reads.
            while ((n = in.read(buffer)) > 0) {
                crc.update(buffer, 0, n);
            }
        }
        // getValue returns the checksum as an unsigned value in a long, so it compares directly
        // with the manifest's crc32.
        return crc.getValue() == spec.crc;
    }

    public static void writeAtomically(File directory, File target, byte[] data)
            throws IOException
    {
        // The temporary name ends in .part, which the prune step in downloadVehicles deletes if an
        // interrupted write leaves it behind.
        File temporary = new File(directory, target.getName() + ".part");
        try (FileOutputStream out = new FileOutputStream(temporary)) {
            out.write(data);
            // Forcing the bytes to storage before the rename means the rename never publishes data
            // that is still held only in memory.
            out.getFD().sync();
        }
        if (temporary.renameTo(target)) {
            return;
        }
        // If the rename cannot replace an existing file, the old target is deleted and the rename
        // is tried again; during that gap the target does not exist. On failure the temporary file
        // is removed before the exception is thrown.
        if (!target.delete() || !temporary.renameTo(target)) {
            temporary.delete();
            throw new IOException("Cannot write " + target);
        }
    }
}
