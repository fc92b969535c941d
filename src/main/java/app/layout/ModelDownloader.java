/*
 * Syncs .dff/.txd model files from a server into a local cache directory. downloadModels fetches a
 * JSON manifest, and parseManifest validates it into file entries. isFileValid checks each cached
 * file by size and CRC32, and only the files that fail go to LauncherUtils.downloadAll, whose
 * callbacks share progress counters. The whole check-and-download phase runs under the static
 * LOCK, so two syncs in one process never work on the cache at the same time.
 */
package app.layout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.launcher.ModelRequest;

public abstract class ModelDownloader {
    /**
     * Serialises the cache work of concurrent downloadModels calls.
     */
    public static final Object  LOCK               = new Object();
    /**
     * Case-insensitive. A name is 1 to 64 letters, digits, dots, underscores or dashes, ending in
     * .dff or .txd.
     */
    public static final Pattern MODEL_FILE_PATTERN = Pattern
            .compile("^[A-Za-z0-9._-]{1,64}\\.(dff|txd)$", Pattern.CASE_INSENSITIVE);

    /**
     * Requires schema 1 and returns an empty list when models is absent. Each entry must carry
     * both a dff and a txd object with name, size and crc32; otherwise a JSONException stops the
     * whole parse.
     */
    public static ArrayList parseManifest(JSONObject models) throws JSONException {
        if (models.optInt("schema", 0) != 1) {
            throw new JSONException("unsupported model manifest schema " + models.opt("schema"));
        }
        JSONArray entries = models.optJSONArray("models");
        LinkedHashMap<String, ModelEntry> byFile = new LinkedHashMap<>();
        if (entries == null) {
            return new ArrayList<>();
        }
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            for (String ext : new String[] { "dff", "txd" }) {
                JSONObject file = entry.getJSONObject(ext);
                String name = file.getString("name");
                long size = file.getLong("size");
                long crc32 = file.getLong("crc32");
                String sha256 = file.optString("sha256", "");
                // Rejects a name that fails the pattern or whose extension differs from its slot.
                // It also rejects a size outside 1 to 50331648 and a CRC outside the unsigned
                // 32-bit range.
                if (!MODEL_FILE_PATTERN.matcher(name).matches()
                        || !name.toLowerCase(Locale.ROOT).endsWith("." + ext)
                        || size <= 0L || size > 50331648L
                        || crc32 < 0L || crc32 > 4294967295L) {
                    throw new JSONException("bad model file " + name);
                }
                // Files are keyed by CRC and extension, so crc32 255 with dff gives 000000ff.dff
                // and duplicate content collapses to one entry. LinkedHashMap keeps the first-seen
                // position, while a later duplicate replaces the value.
                String cacheName = String.format(Locale.ROOT, "%08x.%s", crc32, ext);
                byFile.put(cacheName,
                        new ModelEntry(size, crc32, name, ext, sha256));
            }
        }
        return new ArrayList(byFile.values());
    }

    /**
     * Builds the ModelSyncResult from the raw entry count, the deduplicated file count, the files
     * and bytes fetched, and the manifest version, then logs its description.
     */
    public static ModelSyncResult downloadModels(File gamePath, ModelRequest progress) throws IOException, JSONException {
        ModelSyncResult result;
        String cacheName;
        ApiClient client = new ApiClient(8000, 20000);
        String urlString = client.resolveUrl("/api/models/manifest");
        JSONObject manifest = client.request("GET", urlString, null, null);
        String baseUrl = client.resolveUrl(manifest.optString("baseUrl", "/models/"));
        // The trailing slash makes baseUrl plus entry.name a path inside the folder. A base that
        // is not https aborts before any file is touched.
        if (!baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/";
        }
        if (!baseUrl.startsWith("https://")) {
            throw new IOException("INSECURE_MODELS_URL");
        }
        File modelDir = new File(gamePath, "dornevio/models");
        DownloadLane lane = new DownloadLane(1);
        synchronized (LOCK) {
            ArrayList manifestEntries = parseManifest(manifest);
            JSONArray entries = manifest.optJSONArray("models");
            // modelCount counts manifest entries, while manifestEntries.size() counts deduplicated
            // files, up to two per entry. For example, 3 entries with distinct CRCs give 3 and 6.
            int modelCount = entries == null ? 0 : entries.length();
            String manifestVersion = manifest.optString("version", "?");
            if (manifestEntries.isEmpty()) {
                result = new ModelSyncResult(modelCount, 0, 0, 0L, manifestVersion);
            } else {
                if (!modelDir.isDirectory() && !modelDir.mkdirs()) {
                    throw new IOException("Cannot create " + modelDir);
                }
                ArrayList tasks = new ArrayList<>();
                long expectedBytes = 0L;
                for (int k = 0; k < manifestEntries.size(); k++) {
                    // The first progress phase, flagged false, reports checking file k of the
                    // total and ends with the total of the total.
                    progress.onProgress(false, k, manifestEntries.size(), 0L, 0L);
                    ModelEntry entry = (ModelEntry) manifestEntries.get(k);
                    // This builds the same CRC-plus-extension name that parseManifest used as its
                    // key.
                    cacheName = String.format(Locale.ROOT, "%08x.%s", entry.crc32 & 0xffffffffL, entry.ext);
                    File dest = new File(modelDir, cacheName);
                    // only files missing from the cache or failing the check are fetched
                    if (!isFileValid(dest, entry)) {
                        // The int cast holds because parseManifest caps each size.
                        tasks.add(new ModelDownloadTask(baseUrl + entry.name, (int) entry.size, entry.name, entry, modelDir, dest, 0));
                        expectedBytes += entry.size;
                    }
                }
                progress.onProgress(false, manifestEntries.size(), manifestEntries.size(), 0L, 0L);
                if (tasks.isEmpty()) {
                    result = new ModelSyncResult(modelCount, manifestEntries.size(), 0, 0L, manifestVersion);
                } else {
                    int taskCount = tasks.size();
                    // One-element arrays let both callbacks update shared counts, guarded by
                    // progressLock.
                    long[] doneBytes = { 0L };
                    int[] doneFiles = { 0 };
                    Object progressLock = new Object();
                    progress.onProgress(true, 0, taskCount, 0L, expectedBytes);
                    DownloadBatchResult batch = LauncherUtils.downloadAll(tasks, lane, new BatchProgressCallback(taskCount, 0, expectedBytes, progress, progressLock, doneFiles, doneBytes), new BatchFinishCallback(taskCount, 0, expectedBytes, progress, progressLock, doneFiles, doneBytes));
                    // Any failed file aborts the sync with an IOException that gives the failures
                    // out of the total files, plus the batch error.
                    if (!batch.failures.isEmpty()) {
                        throw new IOException("Không tải được " + batch.failures.size() + "/" + manifestEntries.size() + " file model của máy chủ (" + batch.error + ").");
                    }
                    result = new ModelSyncResult(modelCount, manifestEntries.size(), batch.fetched, batch.bytes, manifestVersion);
                }
            }
        }
        app.launcher.LauncherUtils.appendLog("MODELS", result.describe());
        return result;
    }

    public static boolean isFileValid(File file, ModelEntry entry) throws IOException {
        // Returns true only for an existing regular file of the expected length whose CRC32
        // matches. The length check skips reading a file that cannot match, and the data is read
        // in 64 KiB chunks.
        if (file.isFile() && file.length() == entry.size) {
            CRC32 crc = new CRC32();
            try (InputStream in = new FileInputStream(file)) {
                byte[] buf = new byte[65536];
                for (;;) {
                    int n = in.read(buf);
                    if (n <= 0) {
                        break;
                    }
                    crc.update(buf, 0, n);
                }
            }
            if (crc.getValue() == entry.crc32) {
                return true;
            }
        }
        return false;
    }

}
