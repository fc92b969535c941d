/*
 * Keeps a local directory of model and texture files (.dff and .txd) in step with a vehicle
 * manifest, fetches missing files over HTTP with resume, and checks them by size, CRC-32 and
 * SHA-256. updateManifest rebuilds the per-key FileEntry map, cancels transfers whose spec
 * changed, deletes stray files, and then matches each entry against a JSON index of size, mtime
 * and crc, so unchanged files need no rehash. A transfer runs as beginDownload, then download,
 * then endDownload; bytes go to a ".part" file that is renamed into place only after both hashes
 * match. Shared state is guarded by the instance monitor, while saveIndex also holds lock so that
 * disk writes of the index never interleave.
 */
package app.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import app.layout.ChecksumMismatchException;

public final class DownloadCache {
    /**
     * Entry states: MISSING means no accepted committed file, and bytes then counts any part file;
     * PARTIAL means the committed file has the right size but no matching index record, so it
     * still needs hashing; COMPLETE means the size, mtime and index crc agree, or a full hash
     * check passed.
     */
    static final int STATE_MISSING = 0;
    static final int STATE_PARTIAL = 1;
    static final int STATE_COMPLETE = 2;

    private static final String INDEX_NAME = "cache-index.json";
    private static final String REGISTRY_NAME = "registry2.txt";
    private static final String PART_SUFFIX = ".part";
    /**
     * Failure count at which canStart stops offering a non-complete MISSING entry, and at which
     * scheduleRetry returns true.
     */
    private static final int FAILURE_ATTEMPTS = 3;
    /**
     * Minimum gap in milliseconds between a new use time and the last saved one before touchUsed
     * marks usage for writing; a touch 300000 ms after the snapshot leaves usageDirty alone, while
     * one 600000 ms after sets it.
     */
    private static final long TOUCH_WRITE_INTERVAL = 600000L;

    public final File dir;
    /**
     * Kept apart from the instance monitor so that saveIndex can do slow file I/O without blocking
     * downloads and summaries, while two saves still cannot write at the same time.
     */
    public final Object lock = new Object();
    /**
     * Replaced as a whole by updateManifest; insertion order follows the manifest's file order and
     * also fixes the order of the "files" object in the saved index.
     */
    public LinkedHashMap<String, FileEntry> entries = new LinkedHashMap<String, FileEntry>();
    /**
     * Cached size, mtime and crc of committed files, keyed by spec key; refreshEntry trusts a file
     * without hashing only when its record still matches the disk.
     */
    public final HashMap<String, IndexRecord> indexRecords = new HashMap<String, IndexRecord>();
    /**
     * Last use per link id in milliseconds; the index stores seconds, so a load and save round
     * trip truncates each value to whole seconds.
     */
    public final HashMap<Integer, Long> usedTimes = new HashMap<Integer, Long>();
    /**
     * Copy of usedTimes as last loaded or saved; touchUsed compares against it to decide whether a
     * save is worth doing.
     */
    public HashMap<Integer, Long> usedTimesSnapshot = new HashMap<Integer, Long>();
    /**
     * -1 stands for no known index content, so the first saveIndex cannot be skipped by the size
     * check.
     */
    public int indexSize = -1;
    public int indexHash;
    public VehicleManifest manifest;
    /**
     * Set before reading, so an index that is absent or cannot be read is never tried again by
     * this instance.
     */
    public boolean loaded;
    public boolean indexDirty;
    public boolean usageDirty;
    /**
     * True only when the most recent updateManifest rewrote the registry file.
     */
    public boolean registryChanged;
    public final int connectTimeout;
    public final int readTimeout;

    /**
     * Only stores the directory and fixed timeouts of 8000 ms to connect and 30000 ms to read;
     * nothing touches the disk until updateManifest or loadIndex runs.
     */
    public DownloadCache(File dir) {
        connectTimeout = 8000;
        readTimeout = 30000;
        this.dir = dir;
    }

    /**
     * Returns the diff computed against the previous manifest before any state changes; on the
     * first call the previous manifest is null.
     */
    public DiffResult updateManifest(VehicleManifest next) throws IOException {
        synchronized (this) {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            // The index has to be loaded before entries are refreshed below, because refreshEntry
            // marks a file COMPLETE only from an index record.
            loadIndex();
            DiffResult diff = next.diffAgainst(manifest);
            LinkedHashMap<String, FileEntry> updated = new LinkedHashMap<String, FileEntry>();
            for (FileSpec spec : next.files.values()) {
                FileEntry existing = entries.get(spec.key);
                FileEntry entry;
                // A matching entry keeps its state, bytes and download claim; its links are reset
                // because they are rebuilt from next.vehicles further down.
                if (existing != null && existing.spec.matches(spec)) {
                    entry = existing;
                    entry.spec = spec;
                    entry.links = new ArrayList<ManifestLink>(1);
                } else {
                    entry = new FileEntry();
                    entry.state = STATE_MISSING;
                    entry.links = new ArrayList<ManifestLink>(1);
                    entry.spec = spec;
                    // When the changed spec was being downloaded, the new entry takes over the
                    // downloading flag and task so that the old transfer's endDownload still
                    // releases it; the task is cancelled and its connection dropped so the old
                    // bytes stop arriving.
                    if (existing != null && existing.downloading) {
                        entry.downloading = true;
                        entry.prefetch = existing.prefetch;
                        entry.task = existing.task;
                        DownloadTask task = existing.task;
                        task.cancelled = true;
                        HttpURLConnection connection = task.connection;
                        if (connection != null) {
                            try {
                                connection.disconnect();
                            } catch (RuntimeException ignored) {
                            }
                        }
                    } else if (existing != null && (existing.spec.size != spec.size
                            || existing.spec.crc != spec.crc || !existing.spec.sha.equals(spec.sha))) {
                        // The part file is deleted only when size, crc or sha differ, because its
                        // bytes then belong to other content and cannot be resumed.
                        deleteFile(new File(dir, existing.spec.path + PART_SUFFIX));
                    }
                }
                updated.put(spec.key, entry);
            }
            // Entries missing from the next manifest only have their transfers stopped here; their
            // files are removed by the directory sweep below, since their keys are no longer in
            // entries.
            for (FileEntry entry : entries.values()) {
                if (!updated.containsKey(entry.spec.key) && entry.downloading) {
                    DownloadTask task = entry.task;
                    task.cancelled = true;
                    HttpURLConnection connection = task.connection;
                    if (connection != null) {
                        try {
                            connection.disconnect();
                        } catch (RuntimeException ignored) {
                        }
                    }
                }
            }
            // Precondition: next.files must hold both the model and the texture key of every
            // vehicle link, because each link is added to both entries.
            for (ManifestLink link : next.vehicles) {
                updated.get(link.model.key).links.add(link);
                updated.get(link.texture.key).links.add(link);
            }
            // From here on every synchronized reader sees the new map and manifest.
            entries = updated;
            manifest = next;

            // Collects the lowercased names that survive the sweep; refreshEntry and partLength
            // use the set to avoid a disk check for each file.
            HashSet<String> existingNames = new HashSet<String>();
            String[] files = dir.list();
            if (files != null) {
                for (String name : files) {
                    String lower = name.toLowerCase(Locale.ROOT);
                    // Only .dff and .txd files and their part files are managed; every other name,
                    // including the index, the registry and their temporary files, is kept.
                    boolean part = lower.endsWith(".dff.part") || lower.endsWith(".txd.part");
                    boolean model = lower.endsWith(".dff") || lower.endsWith(".txd");
                    // Removing the five characters of ".part" yields the committed name;
                    // "Car.DFF.part" becomes "car.dff.part" and then "car.dff", which is kept only
                    // if that key is in entries. Names are compared in lower case.
                    String committedKey = part ? lower.substring(0, lower.length() - 5) : lower;
                    if (!(part || model) || entries.containsKey(committedKey)) {
                        existingNames.add(lower);
                    } else {
                        deleteFile(new File(dir, name));
                    }
                }
            }
            // Entries being downloaded are skipped because their transfer owns the part file and
            // the state.
            for (FileEntry entry : entries.values()) {
                if (!entry.downloading) {
                    refreshEntry(entry, existingNames);
                }
            }
            // Index records and usage times of keys and link ids that left the manifest are
            // dropped, so they are not written back.
            for (Iterator<String> it = indexRecords.keySet().iterator(); it.hasNext();) {
                if (!entries.containsKey(it.next())) {
                    it.remove();
                }
            }
            for (Iterator<Integer> it = usedTimes.keySet().iterator(); it.hasNext();) {
                if (!next.vehiclesById.containsKey(it.next())) {
                    it.remove();
                }
            }
            // Set every time; saveIndex later skips the write when the built bytes equal the known
            // file.
            indexDirty = true;

            byte[] registryBytes = next.serialize().getBytes(java.nio.charset.StandardCharsets.UTF_8);
            File registry = new File(dir, REGISTRY_NAME);
            registryChanged = false;
            // Reading up to one byte past the new length means a longer file comes back as null
            // and compares unequal; an identical file leaves the registry untouched and
            // registryChanged false.
            byte[] old = readFileBounded(registry, registryBytes.length + 1);
            if (!Arrays.equals(registryBytes, old)) {
                writeAtomic(registry, registryBytes);
                registryChanged = true;
            }
            return diff;
        }
    }

    /**
     * Fills indexRecords and usedTimes from the index once per instance; an index that is absent,
     * larger than 8388608 bytes, unparsable or not at schema 1 leaves both empty.
     */
    public synchronized void loadIndex() {
        if (loaded) {
            return;
        }
        loaded = true;
        File indexFile = new File(dir, INDEX_NAME);
        if (!indexFile.isFile() || indexFile.length() > 8388608L) {
            return;
        }
        try {
            byte[] indexBytes = readFileBounded(indexFile, 8388608);
            if (indexBytes != null) {
                // The size and hash of the bytes on disk let saveIndex skip writing identical
                // data.
                indexSize = indexBytes.length;
                indexHash = Arrays.hashCode(indexBytes);
            }
            Object root = indexBytes == null ? null : Json.parse(new String(indexBytes, StandardCharsets.UTF_8));
            // The schema value must equal Long 1; any other type or value ignores the whole file.
            if (!(root instanceof Map) || !Long.valueOf(1L).equals(((Map<?, ?>) root).get("schema"))) {
                return;
            }
            Object files = ((Map<?, ?>) root).get("files");
            if (files instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) files).entrySet()) {
                    // A record is taken only when size, mtime and crc are all Long; "at" is
                    // optional and defaults to 0.
                    if (entry.getValue() instanceof Map
                            && ((Map<?, ?>) entry.getValue()).get("size") instanceof Long
                            && ((Map<?, ?>) entry.getValue()).get("mtime") instanceof Long
                            && ((Map<?, ?>) entry.getValue()).get("crc") instanceof Long) {
                        indexRecords.put(String.valueOf(entry.getKey()), new IndexRecord(
                                (Long) ((Map<?, ?>) entry.getValue()).get("size"),
                                (Long) ((Map<?, ?>) entry.getValue()).get("mtime"),
                                (Long) ((Map<?, ?>) entry.getValue()).get("crc"),
                                ((Map<?, ?>) entry.getValue()).get("at") instanceof Long
                                        ? (Long) ((Map<?, ?>) entry.getValue()).get("at") : 0L));
                    }
                }
            }
            Object used = ((Map<?, ?>) root).get("used");
            if (used instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) used).entrySet()) {
                    if (entry.getValue() instanceof Long) {
                        try {
                            // Saved seconds are turned back into milliseconds; a key that is not a
                            // number skips only that one entry.
                            usedTimes.put(Integer.parseInt(String.valueOf(entry.getKey())),
                                    (Long) entry.getValue() * 1000L);
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            }
            // The snapshot matches the loaded data, so a touch soon after startup does not force a
            // write.
            usedTimesSnapshot = new HashMap<Integer, Long>(usedTimes);
        } catch (RuntimeException ignored) {
            indexRecords.clear();
            usedTimes.clear();
        }
    }

    /**
     * Builds the JSON under the instance monitor and writes it outside the monitor while holding
     * only lock. The flags are cleared before writing, and an IOException sets indexDirty again so
     * the next call retries with the current data, usage times included.
     */
    public void saveIndex() {
        synchronized (lock) {
            byte[] data;
            synchronized (this) {
                if (!indexDirty && !usageDirty) {
                    return;
                }
                data = buildIndexJson().getBytes(StandardCharsets.UTF_8);
                indexDirty = false;
                usageDirty = false;
                // Taken when the JSON is built, so touchUsed then measures drift against exactly
                // what was serialized.
                usedTimesSnapshot = new HashMap<Integer, Long>(usedTimes);
            }
            int dataHash = Arrays.hashCode(data);
            File index = new File(dir, INDEX_NAME);
            // Skips the write when the size and Arrays.hashCode equal those of the last known
            // content and the file on disk still has that length.
            if (data.length == indexSize && dataHash == indexHash && index.length() == data.length) {
                return;
            }
            try {
                writeAtomic(index, data);
                indexSize = data.length;
                indexHash = dataHash;
            } catch (IOException ignored) {
                synchronized (this) {
                    indexDirty = true;
                }
            }
        }
    }

    /**
     * Must run under the instance monitor, as saveIndex does. Writes only entries that have an
     * index record, in entries order, one per line, followed by usage times in seconds.
     */
    public String buildIndexJson() {
        // Only a size hint: 10 records and 5 usage times give 10*96+64+5*24 = 1144 characters.
        int initialCapacity = indexRecords.size() * 96 + 64 + usedTimes.size() * 24;
        StringBuilder json = new StringBuilder(initialCapacity);
        json.append("{\"schema\":1,\"files\":{");
        boolean firstFile = true;
        for (FileEntry entry : entries.values()) {
            IndexRecord record = indexRecords.get(entry.spec.key);
            if (record == null) {
                continue;
            }
            if (!firstFile) {
                json.append(',');
            }
            firstFile = false;
            json.append('\n');
            String key = entry.spec.key;
            StringBuilder quoted = new StringBuilder(key.length() + 2);
            quoted.append('"');
            for (int index = 0; index < key.length(); index++) {
                char ch = key.charAt(index);
                if (ch == '"' || ch == '\\') {
                    quoted.append('\\').append(ch);
                } else if (ch < ' ') {
                    quoted.append(String.format(Locale.ROOT, "\\u%04x", Integer.valueOf(ch)));
                } else {
                    quoted.append(ch);
                }
            }
            json.append(quoted.append('"').toString());
            json.append(":{\"size\":").append(record.size).append(",\"mtime\":").append(record.mtime)
                    .append(",\"crc\":").append(record.crc).append(",\"at\":").append(record.at).append('}');
        }
        json.append("\n},\"used\":{");
        boolean firstUsed = true;
        // Usage is written in manifest vehicle order, so ids the manifest lacks are left out even
        // if still in usedTimes.
        if (manifest != null) {
            for (ManifestLink link : manifest.vehicles) {
                Long time = usedTimes.get(link.id);
                if (time == null) {
                    continue;
                }
                if (!firstUsed) {
                    json.append(',');
                }
                firstUsed = false;
                // The id is quoted because JSON object keys are strings; milliseconds become whole
                // seconds, so 5999 ms is saved as 5.
                json.append('"').append(link.id).append("\":").append(time / 1000L);
            }
        }
        return json.append("}}\n").toString();
    }

    /**
     * Sets now for every id known to the current manifest and skips the rest; nothing happens
     * before a manifest exists. usageDirty is set only when the id has no saved time or differs
     * from it by at least the interval; Math.abs makes a clock moving backwards count too.
     */
    public synchronized void touchUsed(Set<Integer> ids, long now) {
        if (manifest == null) {
            return;
        }
        for (Integer id : ids) {
            if (!manifest.vehiclesById.containsKey(id)) {
                continue;
            }
            usedTimes.put(id, now);
            Long snapshot = usedTimesSnapshot.get(id);
            if (snapshot == null || Math.abs(now - snapshot) >= TOUCH_WRITE_INTERVAL) {
                usageDirty = true;
            }
        }
    }

    /**
     * Decides an entry's state from the disk and the index without hashing; a null existingNames
     * means checking the disk directly instead of relying on the directory listing.
     */
    public void refreshEntry(FileEntry entry, HashSet<String> existingNames) {
        String key = entry.spec.key;
        IndexRecord record = indexRecords.get(key);
        if (existingNames == null || existingNames.contains(key)) {
            File file = new File(dir, entry.spec.path);
            long length = file.length();
            // A committed file of the exact size makes any leftover part redundant. Without an
            // index record whose size and mtime match, the file becomes PARTIAL and its record is
            // dropped, so verifyExisting has to hash it.
            if (length == entry.spec.size) {
                if (existingNames != null && existingNames.contains(key + PART_SUFFIX)) {
                    deleteFile(new File(dir, entry.spec.path + PART_SUFFIX));
                }
                if (record == null || record.size != length || record.mtime != file.lastModified()) {
                    entry.state = STATE_PARTIAL;
                    entry.bytes = length;
                    entry.verified = false;
                    indexRecords.remove(key);
                    return;
                }
                // A matching record whose crc differs from the spec shows the file holds other
                // content; it is deleted and the entry falls through to MISSING.
                if (record.crc == entry.spec.crc) {
                    entry.state = STATE_COMPLETE;
                    entry.bytes = length;
                    return;
                }
                deleteFile(file);
            } else if (length > 0 || file.exists()) {
                deleteFile(file);
            }
        }
        // No usable committed file: bytes comes from the part file, so progress can resume from
        // there.
        indexRecords.remove(key);
        entry.state = STATE_MISSING;
        entry.verified = false;
        entry.bytes = partLength(entry, existingNames);
    }

    /**
     * Returns the part file's length when it is no larger than the spec size; a larger part cannot
     * be a prefix, so it is deleted and 0 returned. With size 1000, a 400-byte part gives 400 and
     * a 1200-byte part gives 0. A name missing from a given existingNames returns 0 without
     * touching the disk.
     */
    public long partLength(FileEntry entry, Set<String> existingNames) {
        if (existingNames != null && !existingNames.contains(entry.spec.key + PART_SUFFIX)) {
            return 0;
        }
        File part = new File(dir, entry.spec.path + PART_SUFFIX);
        long length = part.length();
        if (length > entry.spec.size) {
            deleteFile(part);
            return 0;
        }
        return length;
    }

    /**
     * Hashes the committed file outside the monitor and then applies the result under it, only if
     * the entry still has the same spec. The result is 1 when size, crc and sha match, 0 when the
     * file is absent, the wrong size or wrong content, and -1 on a read error or a change during
     * reading.
     */
    public void verifyExisting(FileSpec spec, DownloadTask task, long now) {
        File file = new File(dir, spec.path);
        int result = 0;
        long mtime = 0;
        try {
            // An absent or wrong-sized file leaves the result at 0, so it is deleted and refreshed
            // below.
            if (file.isFile() && file.length() == spec.size) {
                mtime = file.lastModified();
                CRC32 crc = new CRC32();
                MessageDigest digest;
                try {
                    digest = MessageDigest.getInstance("SHA-256");
                } catch (NoSuchAlgorithmException e) {
                    throw new IllegalStateException(e);
                }
                byte[] buffer = new byte[64 * 1024];
                long total = 0;
                try (InputStream in = new FileInputStream(file)) {
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        if (task != null && task.cancelled) {
                            // A cancelled check leaves the entry as it is.
                            return;
                        }
                        crc.update(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        total += read;
                    }
                }
                // The mtime is checked again after reading; a change means the file was written
                // during the hash, so it counts as a transient failure rather than bad content.
                result = file.lastModified() != mtime ? -1
                        : total == spec.size && crc.getValue() == spec.crc
                        && spec.sha.equals(toHex(digest.digest())) ? 1 : 0;
            }
        } catch (IOException | RuntimeException failure) {
            result = -1;
        }
        synchronized (this) {
            FileEntry entry = entries.get(spec.key);
            if (entry == null || !entry.spec.matches(spec)) {
                return;
            }
            if (result == 1) {
                entry.state = STATE_COMPLETE;
                entry.bytes = spec.size;
                entry.verified = true;
                entry.attempts = 0;
                entry.retryAt = 0;
                entry.failures = 0;
                // The mtime sampled before hashing equals the current one, as checked above, so
                // refreshEntry will later accept this record; at is stored in seconds.
                indexRecords.put(spec.key, new IndexRecord(spec.size, mtime, spec.crc, System.currentTimeMillis() / 1000L));
            } else if (result == 0) {
                deleteFile(file);
                // With the file gone, refreshEntry with null reads the disk and sets MISSING with
                // the part length.
                refreshEntry(entry, null);
            } else {
                // Transient failure: the state stays as it was, and the next try is scheduled from
                // the attempt count.
                entry.attempts++;
                entry.retryAt = now + Backoff.delay(entry.attempts);
            }
            indexDirty = true;
        }
    }

    /**
     * Claims an entry for a single transfer. It returns null when the key is unknown, already
     * downloading or its spec changed; otherwise the caller passes the task to download and must
     * afterwards call endDownload with it.
     */
    public DownloadTask beginDownload(FileSpec spec) {
        synchronized (this) {
            FileEntry entry = entries.get(spec.key);
            if (entry == null || entry.downloading || !entry.spec.matches(spec)) {
                return null;
            }
            entry.downloading = true;
            entry.prefetch = false;
            entry.task = new DownloadTask();
            entry.sessionBytes = 0;
            return entry.task;
        }
    }

    /**
     * Resumes from the part file by rehashing its bytes first, so the final crc and sha cover the
     * whole file; then it asks for the rest with a Range header, appends to the part, checks the
     * hashes and renames under the monitor. Content problems raise ChecksumMismatchException,
     * transient ones IOException, and cancellation CancelledException.
     */
    public void download(FileSpec spec, String baseUrl, ProgressListener listener,
                         DownloadTask task, ChunkListener chunkListener) throws IOException {
        File file = new File(dir, spec.path);
        File part = new File(dir, spec.path + PART_SUFFIX);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }

        CRC32 crc = new CRC32();
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        byte[] buffer = new byte[64 * 1024];
        // A part longer than the spec cannot be a prefix; it is deleted, and the listener is told
        // through onResumed how many bytes were dropped.
        long existing = part.isFile() ? part.length() : 0;
        if (existing > spec.size) {
            resetPart(part, existing, listener);
            existing = 0;
        }
        // Rehashing the existing prefix; a remaining count above zero means the part shrank after
        // its length was read.
        if (existing > 0) {
            try (InputStream in = new FileInputStream(part)) {
                long remaining = existing;
                while (remaining > 0) {
                    int read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                    if (read <= 0) {
                        break;
                    }
                    crc.update(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    remaining -= read;
                }
                if (remaining != 0) {
                    throw new IOException(spec.path + ": its part file changed");
                }
            }
        }

        long written = existing;
        boolean fresh = false;
        // A part already at full size needs no request and goes straight to verification.
        if (written < spec.size) {
            if (task.cancelled) {
                throw new CancelledException();
            }
            URL url = new URL(baseUrl + spec.path);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            boolean completed = false;
            try {
                connection.setConnectTimeout(connectTimeout);
                connection.setReadTimeout(readTimeout);
                // Asking for identity encoding makes Content-Length, Content-Range and the counted
                // bytes refer to the raw file bytes.
                connection.setRequestProperty("Accept-Encoding", "identity");
                if (existing > 0) {
                    connection.setRequestProperty("Range", "bytes=" + existing + "-");
                }
                // The connection is published so that cancel paths can disconnect it; the second
                // cancel check covers a cancel that landed before publishing.
                task.connection = connection;
                if (task.cancelled) {
                    throw new CancelledException();
                }
                int code = connection.getResponseCode();
                // 404 and 410 are reported as content errors but do not add to the failure count.
                if (code == 404 || code == 410) {
                    throw new ChecksumMismatchException("HTTP " + code + " for " + spec.path);
                }
                // 416 means the requested start lies beyond the server's file, so the part is
                // useless; it is dropped and a failure counted.
                if (code == 416) {
                    resetPart(part, existing, listener);
                    recordFailure(spec);
                    throw new ChecksumMismatchException(spec.path + ": the server's file is shorter than its part");
                }
                // 200 is always accepted, and 206 only when a range was asked for.
                if (code != 200 && !(code == 206 && existing > 0)) {
                    throw new IOException("HTTP " + code + " for " + spec.path);
                }
                // An ETag is used only when it normalizes to a 64-digit hex hash, and it must then
                // equal the spec's sha.
                String etag = normalizeEtag(connection.getHeaderField("ETag"));
                if (etag != null && !etag.equals(spec.sha)) {
                    recordFailure(spec);
                    throw new ChecksumMismatchException(spec.path + ": the server has another file than the list");
                }

                if (code == 206) {
                    long[] range = parseContentRange(connection.getHeaderField("Content-Range"));
                    // For "bytes 400-999/1000" with 400 bytes on disk and size 1000, the answer is
                    // accepted; a wrong start or total drops the part, and a wrong total also
                    // counts as a failure.
                    if (range == null || range[0] != existing || range[2] != spec.size) {
                        resetPart(part, existing, listener);
                        if (range != null && range[2] != spec.size) {
                            recordFailure(spec);
                            throw new ChecksumMismatchException(spec.path + ": size "
                                    + range[2] + " != " + spec.size);
                        }
                        throw new IOException(spec.path + ": bad answer to a range request");
                    }
                } else {
                    // An unknown length (-1) is allowed; a known one must equal the spec size.
                    long contentSize = connection.getContentLengthLong();
                    if (contentSize >= 0 && contentSize != spec.size) {
                        recordFailure(spec);
                        throw new ChecksumMismatchException(spec.path + ": size "
                                + contentSize + " != " + spec.size);
                    }
                    // A 200 answer to a range request sends the whole file, so the hashes and
                    // counters restart and the part is overwritten, since fresh makes the stream
                    // open without append.
                    if (existing > 0) {
                        if (listener != null) {
                            listener.onResumed(existing);
                        }
                        crc.reset();
                        digest.reset();
                        written = 0;
                        existing = 0;
                    }
                }

                // fresh picks overwrite or append mode and decides whether a final hash mismatch
                // counts as a failure.
                fresh = existing == 0;
                boolean oversize = false;
                try (InputStream in = connection.getInputStream();
                     FileOutputStream out = new FileOutputStream(part, !fresh)) {
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        if (task.cancelled) {
                            throw new CancelledException();
                        }
                        // A chunk that would pass the spec size is not written, so the part never
                        // grows beyond it; with size 1000, 900 written and 200 read, oversize is
                        // set.
                        long afterWrite = written + read;
                        if (afterWrite > spec.size) {
                            oversize = true;
                            break;
                        }
                        out.write(buffer, 0, read);
                        crc.update(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        written = afterWrite;
                        // sessionBytes counts only the bytes added in this transfer, not the
                        // resumed prefix.
                        setDownloaded(spec, written - existing);
                        if (listener != null) {
                            listener.onWritten(read);
                        }
                        if (chunkListener != null) {
                            chunkListener.onChunk(read);
                        }
                    }
                    // The data is forced to disk before the part can be renamed into place.
                    out.getFD().sync();
                }
                if (oversize) {
                    resetPart(part, written, listener);
                    recordFailure(spec);
                    throw new ChecksumMismatchException(spec.path + ": more than " + spec.size + " bytes");
                }
                completed = true;
            } catch (RuntimeException failure) {
                if (task.cancelled) {
                    throw new CancelledException();
                }
                throw new IOException(failure.getClass().getSimpleName() + ": " + failure.getMessage());
            } catch (IOException failure) {
                if (task.cancelled && !(failure instanceof CancelledException)) {
                    throw new CancelledException();
                }
                throw failure;
            } finally {
                task.connection = null;
                // The connection is only dropped when the transfer failed.
                if (!completed) {
                    connection.disconnect();
                }
            }
        }

        // A body that ended early keeps the part file, so the next attempt resumes from it.
        if (written != spec.size) {
            throw new IOException(spec.path + ": size " + written + " != " + spec.size);
        }
        String mismatch = null;
        if (crc.getValue() != spec.crc) {
            mismatch = "crc32 mismatch";
        } else if (!spec.sha.equals(toHex(digest.digest()))) {
            mismatch = "sha256 mismatch";
        }
        // The part is always dropped on a mismatch. Only a fresh transfer counts as a failure; a
        // resumed one may have failed because of its old prefix, so it is an IOException and the
        // retry starts from zero.
        if (mismatch != null) {
            resetPart(part, written, listener);
            if (fresh) {
                recordFailure(spec);
                throw new ChecksumMismatchException(spec.path + ": " + mismatch);
            }
            throw new IOException(spec.path + ": " + mismatch);
        }
        // The commit happens under the monitor; if the entry vanished or its spec changed during
        // the transfer, the part is deleted and the result reported as a cancellation.
        synchronized (this) {
            FileEntry entry = entries.get(spec.key);
            if (entry == null || !entry.spec.matches(spec)) {
                deleteFile(part);
                throw new CancelledException();
            }
            // Renaming under the monitor keeps refreshEntry from seeing a state that disagrees
            // with the disk.
            if (!renameWithRetry(part, file)) {
                throw new IOException("Cannot write " + file);
            }
            long at = System.currentTimeMillis();
            entry.state = STATE_COMPLETE;
            entry.bytes = spec.size;
            entry.verified = true;
            entry.attempts = 0;
            entry.retryAt = 0;
            entry.failures = 0;
            // The mtime is read after the rename, so refreshEntry will later find the record
            // matching the file.
            indexRecords.put(spec.key, new IndexRecord(spec.size, file.lastModified(), spec.crc, at / 1000L));
            // Links whose model and texture are now both COMPLETE get this moment as their use
            // time, so a fresh download counts as used.
            for (ManifestLink link : entry.links) {
                if (entries.get(link.model.key).state == STATE_COMPLETE
                        && entries.get(link.texture.key).state == STATE_COMPLETE) {
                    usedTimes.put(link.id, at);
                }
            }
            indexDirty = true;
        }
    }

    /**
     * Called for each chunk by download; the entry is looked up under the monitor and its
     * sessionBytes set after the lookup.
     */
    public void setDownloaded(FileSpec spec, long bytes) {
        FileEntry entry;
        synchronized (this) {
            entry = entries.get(spec.key);
        }
        if (entry != null) {
            entry.sessionBytes = bytes;
        }
    }

    /**
     * Counts the links, the bytes of all entries (for MISSING entries the part bytes) and the
     * links where neither file is MISSING, so PARTIAL files count as present here.
     */
    public synchronized CacheStats getStats() {
        CacheStats stats = new CacheStats();
        if (manifest == null) {
            return stats;
        }
        stats.total = manifest.vehicles.size();
        for (FileEntry entry : entries.values()) {
            stats.bytes += entry.bytes;
        }
        for (ManifestLink link : manifest.vehicles) {
            FileEntry model = entries.get(link.model.key);
            FileEntry texture = entries.get(link.texture.key);
            if (model.state != STATE_MISSING && texture.state != STATE_MISSING) {
                stats.present++;
            }
        }
        return stats;
    }

    /**
     * Can change state: for each requested link it calls refreshEntry on files that are not
     * MISSING and not downloading, which may delete files. nextDueTime becomes the earliest future
     * retry time of idle, non-complete entries.
     */
    public synchronized DownloadPlan summarize(WantedList wanted, long now) {
        DownloadPlan summary = new DownloadPlan();
        summary.wanted = wanted;
        if (manifest == null) {
            return summary;
        }
        for (FileEntry entry : entries.values()) {
            summary.usedBytes += entry.bytes;
            if (!entry.downloading) {
                if (entry.state != STATE_COMPLETE && entry.retryAt > now) {
                    summary.nextDueTime = Math.min(summary.nextDueTime, entry.retryAt);
                }
                continue;
            }
            summary.activeDownloads++;
            if (entry.prefetch) {
                summary.activeAheadDownloads++;
                if (entry.state == STATE_MISSING) {
                    summary.pendingAheadDownloads++;
                    // Bytes still to fetch: size 1000 with 400 on disk and 250 received this
                    // session leaves 350; Math.max keeps it from going negative.
                    summary.aheadBytes += Math.max(0, entry.spec.size - entry.bytes - entry.sessionBytes);
                }
            }
        }
        for (ManifestLink link : manifest.vehicles) {
            FileEntry model = entries.get(link.model.key);
            FileEntry texture = entries.get(link.texture.key);
            // The third value is true when the link's tier is below the tier of the manifest's
            // policy.
            PlanEntry linkState = new PlanEntry(link.id, link.tier, link.tier < manifest.policy.tier);
            boolean requested = wanted.ranks.containsKey(link.id);
            if (requested) {
                // Requested links are checked against the disk again so that files deleted or
                // changed outside this class show up; MISSING entries are skipped.
                if (model.state != STATE_MISSING && !model.downloading) {
                    refreshEntry(model, null);
                }
                if (texture.state != STATE_MISSING && !texture.downloading) {
                    refreshEntry(texture, null);
                }
            }
            linkState.present = model.state == STATE_COMPLETE && texture.state == STATE_COMPLETE;
            linkState.current = model.verified && texture.verified;
            linkState.remainingBytes = pendingBytes(model) + pendingBytes(texture);
            // Bytes of idle files used only by this link, meaning what removing just this link
            // would free.
            linkState.singleBytes = (model.links.size() == 1 && !model.downloading ? model.bytes : 0)
                    + (texture.links.size() == 1 && !texture.downloading ? texture.bytes : 0);
            // Counts files canStart selects, and adds their pending bytes.
            if (canStart(model, requested, now)) {
                linkState.missingFiles++;
                linkState.downloadBytes += pendingBytes(model);
            }
            if (canStart(texture, requested, now)) {
                linkState.missingFiles++;
                linkState.downloadBytes += pendingBytes(texture);
            }
            linkState.partial = model.downloading || texture.downloading;
            Long lastUsed = usedTimes.get(link.id);
            linkState.lastUsed = lastUsed == null ? 0 : lastUsed;
            if (linkState.partial) {
                summary.pendingTotal += linkState.remainingBytes;
            }
            summary.entries.add(linkState);
        }
        return summary;
    }

    /**
     * For a matching entry it always increments attempts and schedules the next retry, then
     * returns true only when failures equals FAILURE_ATTEMPTS exactly; an unknown key or a changed
     * spec returns false and changes nothing.
     */
    public synchronized boolean scheduleRetry(FileSpec spec, long now) {
        FileEntry entry = entries.get(spec.key);
        if (entry == null || !entry.spec.matches(spec)) {
            return false;
        }
        entry.attempts++;
        entry.retryAt = now + Backoff.delay(entry.attempts);
        return entry.failures == FAILURE_ATTEMPTS;
    }

    /**
     * False when no manifest is loaded or the id is not in it.
     */
    public synchronized boolean isLinkComplete(int id) {
        ManifestLink link = manifest == null ? null : manifest.vehiclesById.get(id);
        return link != null && entries.get(link.model.key).state == STATE_COMPLETE
                && entries.get(link.texture.key).state == STATE_COMPLETE;
    }

    /**
     * Needs a loaded manifest because it reads manifest.policy. essential is true when any link of
     * the file sits below the policy's tier; best is the lowest tier, or Integer.MAX_VALUE for a
     * file with no links.
     */
    public synchronized ArrayList<FileStatus> snapshotFiles() {
        ArrayList<FileStatus> files = new ArrayList<FileStatus>(entries.size());
        for (FileEntry entry : entries.values()) {
            boolean essential = false;
            int best = Integer.MAX_VALUE;
            for (ManifestLink link : entry.links) {
                essential |= link.tier < manifest.policy.tier;
                best = Math.min(best, link.tier);
            }
            IndexRecord record = indexRecords.get(entry.spec.key);
            files.add(new FileStatus(entry.spec, entry.state, essential, best,
                    record == null ? 0 : record.at, entry.verified, entry.bytes));
        }
        Collections.sort(files, new IndexedComparator(4));
        return files;
    }

    /**
     * Reads at most 256 bytes and returns the text up to the first newline, so a longer line comes
     * back cut short; null when the path is not a file or reading fails.
     */
    public static String readFirstLine(File file) {
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[256];
            int read;
            int total = 0;
            while (total < data.length && (read = in.read(data, total, data.length - total)) > 0) {
                total += read;
            }
            String text = new String(data, 0, total, StandardCharsets.UTF_8);
            int end = text.indexOf('\n');
            return end < 0 ? text : text.substring(0, end);
        } catch (IOException failure) {
            return null;
        }
    }

    /**
     * Returns null when the file is missing, longer than maxBytes, or changes length while being
     * read, which the short-read and extra-byte checks detect.
     */
    public static byte[] readFileBounded(File file, int maxBytes) {
        if (!file.isFile()) {
            return null;
        }
        long length = file.length();
        if (length > maxBytes) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) length];
            int read;
            int total = 0;
            while (total < data.length && (read = in.read(data, total, data.length - total)) > 0) {
                total += read;
            }
            if (total != data.length || in.read() >= 0) {
                return null;
            }
            return data;
        } catch (IOException failure) {
            return null;
        }
    }

    public static long[] parseContentRange(String value) {
        if (value == null) {
            return null;
        }
        // Accepts only "bytes start-end/total" with up to 18 digits each, so parseLong cannot
        // overflow; a "*" total or any other form gives null. Returns start, end and total in that
        // order.
        Matcher matcher = Pattern.compile("^bytes\\s+(\\d{1,18})-(\\d{1,18})/(\\d{1,18})$").matcher(value.trim());
        if (!matcher.matches()) {
            return null;
        }
        return new long[] {Long.parseLong(matcher.group(1)), Long.parseLong(matcher.group(2)),
                Long.parseLong(matcher.group(3))};
    }

    /**
     * Deletes the part and reports a positive count of dropped bytes through onResumed, so
     * progress can be wound back.
     */
    public static void resetPart(File part, long existing, ProgressListener listener) {
        deleteFile(part);
        if (listener != null && existing > 0) {
            listener.onResumed(existing);
        }
    }

    /**
     * For a MISSING entry, the size minus the bytes already in its part, never below 0; any other
     * state has nothing pending.
     */
    public static long pendingBytes(FileEntry entry) {
        return entry.state == STATE_MISSING ? Math.max(0, entry.spec.size - entry.bytes) : 0;
    }

    /**
     * Never true while downloading. A COMPLETE file qualifies only when its link is requested and
     * it was never hash-checked; PARTIAL qualifies once its retry time is due; MISSING only while
     * failures stay below 3 and its retry is due. So a MISSING entry with 3 failures returns
     * false.
     */
    public static boolean canStart(FileEntry entry, boolean requested, long now) {
        return !entry.downloading && (entry.state == STATE_COMPLETE ? requested && !entry.verified
                : (entry.state != STATE_MISSING || entry.failures < FAILURE_ATTEMPTS) && entry.retryAt <= now);
    }

    /**
     * Strips a weak "W/" prefix and surrounding quotes and lowercases the rest; anything but 64
     * hex digits gives null, so non-hash ETags never fail a download.
     */
    public static String normalizeEtag(String value) {
        if (value == null) {
            return null;
        }
        String tag = value.trim();
        if (tag.startsWith("W/")) {
            tag = tag.substring(2);
        }
        if (tag.length() >= 2 && tag.startsWith("\"") && tag.endsWith("\"")) {
            tag = tag.substring(1, tag.length() - 1);
        }
        tag = tag.toLowerCase(Locale.ROOT);
        return tag.matches("^[0-9a-f]{64}$") ? tag : null;
    }

    public static boolean deleteFile(File file) {
        // True whenever the file is absent afterwards, including when delete failed but the file
        // vanished anyway.
        return !file.exists() || file.delete() || !file.exists();
    }

    /**
     * Up to four rounds with 15 ms between them; each round tries a plain rename and then one
     * after deleting the target. An interrupt restores the thread's flag and returns false.
     */
    public static boolean renameWithRetry(File source, File target) {
        for (int attempt = 0; ; attempt++) {
            if (source.renameTo(target)) {
                return true;
            }
            // When the rename fails, clear the destination and try again.
            if (target.delete() && source.renameTo(target)) {
                return true;
            }
            if (attempt >= 3) {
                return false;
            }
            try {
                Thread.sleep(15);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * Writes to the target's name plus ".part" inside dir, syncs, then renames, so readers find
     * either the old or the new whole file. The temporary file is deleted if the rename fails.
     */
    public void writeAtomic(File target, byte[] data) throws IOException {
        File temp = new File(dir, target.getName() + PART_SUFFIX);
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(data);
            out.getFD().sync();
        }
        if (!renameWithRetry(temp, target)) {
            deleteFile(temp);
            throw new IOException("Cannot write " + target);
        }
    }

    /**
     * Releases the claim only if the given task is still the entry's task, so a stale task cannot
     * release a newer transfer. A part with another spec is deleted. If another task still owns
     * the entry, nothing more is done; otherwise the entry is refreshed from disk or its bytes are
     * taken from the part.
     */
    public synchronized void endDownload(FileSpec spec, DownloadTask task) {
        FileEntry entry = entries.get(spec.key);
        File part = new File(dir, spec.path + PART_SUFFIX);
        if (entry == null) {
            deleteFile(part);
            return;
        }
        boolean matches = entry.spec.matches(spec);
        if (!matches) {
            deleteFile(part);
        }
        if (entry.task == task) {
            entry.downloading = false;
            entry.task = null;
            entry.sessionBytes = 0;
        }
        if (entry.downloading) {
            return;
        }
        if (!matches) {
            refreshEntry(entry, null);
        } else if (entry.state == STATE_MISSING) {
            entry.bytes = partLength(entry, null);
        }
    }

    /**
     * Flags every task and drops its connection; entries stay downloading until each transfer
     * calls endDownload.
     */
    public synchronized void cancelDownloads() {
        for (FileEntry entry : entries.values()) {
            if (entry.downloading) {
                DownloadTask task = entry.task;
                if (task != null) {
                    task.cancelled = true;
                    HttpURLConnection connection = task.connection;
                    if (connection != null) {
                        try {
                            connection.disconnect();
                        } catch (RuntimeException ignored) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts a failure only against the entry's current spec, so a transfer for a replaced spec
     * cannot charge the new one.
     */
    public synchronized void recordFailure(FileSpec spec) {
        FileEntry entry = entries.get(spec.key);
        if (entry != null && entry.spec.matches(spec)) {
            entry.failures++;
        }
    }

    /**
     * Two lowercase hex digits per byte, matching the lowercase form from normalizeEtag; byte -85
     * gives (-85 >> 4) & 15 = 10 and -85 & 15 = 11, so "ab".
     */
    public static String toHex(byte[] value) {
        char[] hex = new char[value.length * 2];
        for (int i = 0; i < value.length; i++) {
            hex[i * 2] = Character.forDigit((value[i] >> 4) & 15, 16);
            hex[i * 2 + 1] = Character.forDigit(value[i] & 15, 16);
        }
        return new String(hex);
    }

}
