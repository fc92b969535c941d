/*
 * apply runs compare, checks free space, writes the plan to installFile, fetches each needed file
 * in turn, then places files and updates the journal. download fills one object and reports
 * through addProgress, which changes the shared counters under the task's lock and hands them to
 * report. total, filesTotal and startedAt must be set before downloads start, since every progress
 * post reads them. cancelled and the thread's interrupt flag are polled by checkCancelled inside
 * each loop, so a cancel surfaces as an InterruptedIOException from whichever step is running.
 */
package app.layout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.launcher.DownloadCache;

import org.json.JSONException;

/**
 * The game-data patcher. compare finds the manifest files whose local copy differs; apply downloads
 * them as objects (ObjectDownloadTask) into .gtanet/objects/, checks every chunk and file SHA-256,
 * then moves them into the game folder, removes deletedFiles and saves the install state. The patch
 * journal (installFile) lists what is being installed and exists only while an install runs.
 */
public final class DownloadTask {
    public final File gameDir;
    public final InstallJournal journal;
    public final String gpu;
    public final String abi;
    /**
     * Written before any download and deleted only after journal.save, so it stays on disk
     * whenever apply throws earlier.
     */
    public final File installFile;
    /**
     * Objects are named by content hash, so paths with equal content share one download.
     */
    public final File objectDir;
    public final AtomicInteger completed = new AtomicInteger();
    /**
     * Volatile so a flag set on another thread is seen by the loops calling checkCancelled.
     */
    public volatile boolean cancelled;
    /**
     * Changed only inside synchronized(this) in addProgress; it can drop when a resumed prefix is
     * discarded.
     */
    public long downloaded;
    public long total;
    public int filesTotal;
    public long startedAt;
    public long lastReport;
    public volatile String currentFile;

    public DownloadTask(File gameDir, InstallJournal journal, String gpuFormat, String cpuAbi, File patchJournal) {
        this.gameDir = gameDir;
        this.journal = journal;
        this.gpu = gpuFormat;
        this.abi = cpuAbi;
        this.installFile = patchJournal;
        this.objectDir = new File(gameDir, ".gtanet/objects");
    }

    /** Monotonic milliseconds. */
    public static long now() {
        // nanoTime is not wall-clock time, so only differences mean anything; 1,500,000,000 ns
        // gives 1500.
        return System.nanoTime() / 1000000L;
    }

    public void checkCancelled() throws InterruptedIOException {
        // InterruptedIOException is an IOException, so a cancel unwinds through the same throws
        // clauses as a network error.
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("cancelled");
        }
    }

    /** A file without gpu or abi is for every device; otherwise it must match this one. */
    public boolean wanted(ManifestFile f) {
        // Example: a file with no gpu and an abi equal to this device's is wanted; one naming
        // another gpu format is skipped.
        return (f.gpu == null || f.gpu.equals(gpu)) && (f.abi == null || f.abi.equals(abi));
    }

    /**
     * The wanted files whose local copy is missing or differs. A file with mode "once" is kept as
     * soon as it exists. Hashes are taken from the journal while size and time still match, and
     * stored there otherwise. With a progress pair, status 2 progress is posted.
     */
    public List<ManifestFile> compare(Manifest manifest, BackdropCallback progress) throws IOException {
        // A first pass sums wanted sizes so progress has a total: files of 100 and 300 bytes give
        // all = 400, and after the first, seen = 100.
        List<ManifestFile> need = new ArrayList<>();
        long all = 0;
        int count = 0;
        for (ManifestFile f : manifest.files) {
            if (wanted(f)) {
                all += f.size;
                count++;
            }
        }
        long seen = 0;
        int done = 0;
        for (ManifestFile f : manifest.files) {
            if (!wanted(f)) {
                continue;
            }
            checkCancelled();
            File local = new File(gameDir, f.path);
            // A missing file always differs; the length check runs first, so a size mismatch skips
            // reading the file to hash it.
            boolean same = local.isFile() && ("once".equals(f.mode)
                    || (local.length() == f.size && f.hash.equals(hashOf(local, f.path))));
            if (!same) {
                need.add(f);
            }
            seen += f.size;
            done++;
            // Not forced, so posts are throttled; apply passes null progress, which makes report
            // return at once.
            report(progress, 2, seen, all, done, count, f.path, false);
        }
        return need;
    }

    public String hashOf(File local, String path) throws IOException {
        // Without a cached hash the file is read in 64 KiB blocks, checking for cancel per block,
        // and the result is stored so the next compare can skip the read.
        String hash = journal.getCachedHash(local, path);
        if (hash == null) {
            MessageDigest digest = sha256();
            byte[] buf = new byte[65536];
            try (InputStream in = new FileInputStream(local)) {
                int n;
                while ((n = in.read(buf)) > 0) {
                    checkCancelled();
                    digest.update(buf, 0, n);
                }
            }
            hash = DownloadCache.toHex(digest.digest());
            journal.putEntry(path, local, hash);
        }
        return hash;
    }

    public void apply(PendingUpdate pending, String baseUrl, BackdropCallback progress) throws IOException {
        Manifest manifest = (Manifest) pending.manifest;
        // Only an https base URL is accepted, and it is checked before any disk work.
        if (baseUrl == null || !baseUrl.startsWith("https://")) {
            throw new IOException("INSECURE_CDN");
        }
        // The needed set is recomputed at apply time rather than taken from an earlier check.
        List<ManifestFile> need = compare(manifest, null);
        long bytes = 0;
        for (ManifestFile f : need) {
            bytes += f.size;
        }
        long free = gameDir.getUsableSpace();
        // The exception carries the shortfall: needing 500 MB with 300 MB free reports 200 MB.
        if (free < bytes) {
            throw new InsufficientStorageException(bytes - free);
        }
        // The plan lists each needed file as path, hash and size text, plus the deleted paths, and
        // is written before any byte is downloaded.
        InstallJournal plan = new InstallJournal();
        plan.profile = manifest.profile;
        plan.version = manifest.version;
        plan.resourceVersion = manifest.resourceVersion;
        plan.gpu = gpu;
        plan.abi = abi;
        for (ManifestFile f : need) {
            ((ArrayList<String[]>) plan.file).add(new String[]{f.path, f.hash, Long.toString(f.size)});
        }
        ((ArrayList<String>) plan.files).addAll(manifest.deletedFiles);
        try {
            writeAtomically(installFile, plan.toJson().toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }

        // downloaded is not reset here; total, filesTotal and startedAt feed every report during
        // the fetch loop.
        total = bytes;
        filesTotal = need.size();
        startedAt = now();
        // Files are fetched one after another on this thread; currentFile is set first so progress
        // names the right file.
        for (ManifestFile f : need) {
            checkCancelled();
            currentFile = f.path;
            new ObjectDownloadTask(this, f, baseUrl, pending, null, progress).call();
        }
        // A cancel after the last download stops here, before any game file is touched.
        checkCancelled();

        // Every object is checked; from here the files are moved into place.
        report(progress, 6, downloaded, total, completed.get(), filesTotal, null, true);
        // Counts entries per hash: two paths with one hash give 2.
        HashMap<String, Integer> uses = new HashMap<>();
        for (ManifestFile f : need) {
            Integer n = uses.get(f.hash);
            uses.put(f.hash, n == null ? 1 : n + 1);
        }
        for (ManifestFile f : need) {
            File staged = new File(objectDir, f.hash);
            File dest = new File(gameDir, f.path);
            File parent = dest.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Cannot create " + parent);
            }
            // With a count of 2, the first path sees left = 1 and gets a copy, the second sees
            // left = 0 and takes the object by rename.
            int left = uses.get(f.hash) - 1;
            uses.put(f.hash, left);
            // The last file with this content takes the object; earlier ones get a copy.
            if (left > 0) {
                copy(staged, dest);
            } else if (!staged.renameTo(dest) && (!dest.delete() || !staged.renameTo(dest))) {
                throw new IOException("Cannot write " + dest);
            }
            // Stores the known hash for the placed file, so the next compare need not re-hash it.
            journal.putEntry(f.path, dest, f.hash);
        }
        for (String path : manifest.deletedFiles) {
            File old = new File(gameDir, path);
            // An absent file is not an error; only an existing file that cannot be deleted throws,
            // and the journal entry is removed either way.
            if (old.isFile() && !old.delete()) {
                throw new IOException("Cannot delete " + old);
            }
            journal.removeEntry(path);
        }
        // The install identity is written only after every file is placed, and saved before
        // installFile goes away, so the plan outlives any failure before this point.
        journal.profile = manifest.profile;
        journal.version = manifest.version;
        journal.resourceVersion = manifest.resourceVersion;
        journal.gpu = gpu;
        journal.abi = abi;
        journal.save();
        installFile.delete();
    }

    /**
     * Fetches one object into .gtanet/objects/<sha256>. Whole chunks already downloaded by an
     * earlier attempt are kept when their hashes still match, and the rest is asked for with a
     * Range request. Each chunk and the whole file are checked against the manifest.
     */
    public void download(PendingUpdate tracker, String url, long chunkSize) throws IOException {
        ManifestFile f = tracker.file;
        File staged = new File(objectDir, f.hash);
        // A staged object of the right length counts as done without re-hashing; its full size is
        // added as progress.
        if (staged.isFile() && staged.length() == f.size) {
            addProgress(tracker, f.size, false);
            return;
        }
        if (!objectDir.isDirectory() && !objectDir.mkdirs()) {
            throw new IOException("Cannot create " + objectDir);
        }
        File part = new File(objectDir, f.hash + ".part");
        MessageDigest whole = sha256();
        long have = 0;
        byte[] buf = new byte[65536];
        // Resuming needs chunk hashes; with none, have stays 0 and the download starts over.
        if (part.isFile() && !f.chunks.isEmpty()) {
            try (InputStream in = new FileInputStream(part)) {
                for (int i = 0; i < f.chunks.size(); i++) {
                    // Example: a size of 10 MiB with chunkSize 4 MiB gives chunk lengths 4, 4 and
                    // 2 MiB.
                    int len = (int) Math.min(chunkSize, f.size - have);
                    byte[] chunk = new byte[len];
                    int read = 0;
                    while (read < len) {
                        int n = in.read(chunk, read, len - read);
                        if (n < 0) {
                            break;
                        }
                        read += n;
                    }
                    MessageDigest check = sha256();
                    check.update(chunk, 0, read);
                    // Stops at the first short or mismatching chunk; only verified chunks enter
                    // the whole-file digest, so have always ends on a chunk boundary or at the
                    // file size.
                    if (read < len || !DownloadCache.toHex(check.digest()).equals(f.chunks.get(i))) {
                        break;
                    }
                    whole.update(chunk, 0, read);
                    have += len;
                }
            }
        }
        try (RandomAccessFile raf = new RandomAccessFile(part, "rw")) {
            // Truncates the part file to the verified prefix, creating it if absent, so appended
            // bytes start exactly at have.
            raf.setLength(have);
        }
        addProgress(tracker, have, false);

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // A connect over 15 s or a read stall over 30 s throws a timeout, which is an IOException.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        if (have > 0) {
            conn.setRequestProperty("Range", "bytes=" + have + "-");
        }
        long pos = have;
        try {
            int code = conn.getResponseCode();
            // A 200 answer to a Range request means the server ignored the range: progress is
            // taken back, the digest reset and the part emptied.
            if (code == 200 && have > 0) {
                // The server sent the whole object, so it is written from the start.
                addProgress(tracker, -have, false);
                whole.reset();
                have = 0;
                pos = 0;
                try (RandomAccessFile raf = new RandomAccessFile(part, "rw")) {
                    raf.setLength(0);
                }
            } else if (code != 200 && code != 206) {
                // Any status besides 200 and 206 fails, for example 404 gives errorCode
                // "http_404".
                throw new HttpException("http_" + code, "HTTP " + code + " " + f.path, code);
            }
            // digest() resets it, so each completed chunk starts the next from empty; because pos
            // begins on a boundary, chunks stay aligned.
            MessageDigest chunkDigest = sha256();
            // Append mode continues the file after the kept prefix.
            try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(part, true)) {
                int n;
                while ((n = in.read(buf)) > 0) {
                    checkCancelled();
                    // Bytes beyond the manifest size fail before they are written.
                    if (pos + n > f.size) {
                        throw new ChecksumMismatchException(f.path + ": more bytes than the manifest lists");
                    }
                    out.write(buf, 0, n);
                    whole.update(buf, 0, n);
                    if (!f.chunks.isEmpty()) {
                        int off = 0;
                        // Splits a buffer at chunk boundaries: with chunkSize 4194304, pos 4194000
                        // and n 65536, take = 304, end = 4194304, chunk 0 is checked, and the
                        // other 65232 bytes start chunk 1.
                        while (off < n) {
                            long inChunk = (pos + off) % chunkSize;
                            int take = (int) Math.min(n - off, chunkSize - inChunk);
                            chunkDigest.update(buf, off, take);
                            off += take;
                            long end = pos + off;
                            // The last, shorter chunk is closed by end reaching the file size.
                            if (end % chunkSize == 0 || end == f.size) {
                                int index = (int) ((end - 1) / chunkSize);
                                if (!DownloadCache.toHex(chunkDigest.digest()).equals(f.chunks.get(index))) {
                                    throw new ChecksumMismatchException(f.path + ": chunk " + index + " does not match");
                                }
                            }
                        }
                    }
                    pos += n;
                    addProgress(tracker, n, false);
                }
            }
        } finally {
            // Runs on success and on every throw, so the connection is always released.
            conn.disconnect();
        }
        // The part is kept on a short stream, so the next attempt resumes from its verified
        // chunks.
        if (pos != f.size) {
            throw new IOException("Connection closed early: " + f.path);
        }
        if (!DownloadCache.toHex(whole.digest()).equals(f.hash)) {
            // A whole-file mismatch deletes the part, so the next attempt starts from zero; a
            // chunk mismatch leaves it to be trimmed on resume.
            part.delete();
            throw new ChecksumMismatchException(f.path + ": SHA-256 does not match");
        }
        if (!part.renameTo(staged)) {
            throw new IOException("Cannot write " + staged);
        }
    }

    /**
     * delta can be negative when a resume is discarded; the lock covers only the counters, and
     * report runs outside it.
     */
    public void addProgress(PendingUpdate tracker, long delta, boolean force) {
        synchronized (this) {
            tracker.received += delta;
            downloaded += delta;
        }
        report(tracker.progress, 5, downloaded, total, completed.get(), filesTotal, currentFile, force);
    }

    /** Posts progress to the UpdateManager of the pair (manager, profile), at most every 250 ms. */
    public void report(BackdropCallback progress, int status, long done, long all, int filesDone, int files, String file, boolean force) {
        // Reports are posted at most every 250 ms unless forced; speed is computed only while
        // downloading, for example 5,000,000 bytes over 2000 ms gives 2,500,000 B/s, and zero
        // elapsed gives 0.
        if (progress == null) {
            return;
        }
        long time = now();
        if (!force && time - lastReport < 250L) {
            return;
        }
        lastReport = time;
        long elapsed = time - startedAt;
        long bps = status == 5 && elapsed > 0 ? done * 1000L / elapsed : 0L;
        ((UpdateManager) progress.first).postState(status, (String) progress.second, done, all, filesDone, files, file, bps);
    }

    /**
     * The text is written to a .tmp file, synced to disk, then renamed over the target; if the
     * rename fails, the target is deleted and the rename retried, throwing when either step fails.
     */
    public static void writeAtomically(File target, String text) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        File tmp = new File(target.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        if (!tmp.renameTo(target) && (!target.delete() || !tmp.renameTo(target))) {
            throw new IOException("Cannot write " + target);
        }
    }

    /**
     * Overwrites the target and, unlike writeAtomically, does not sync it.
     */
    public static void copy(File from, File to) throws IOException {
        byte[] buf = new byte[65536];
        try (InputStream in = new FileInputStream(from); FileOutputStream out = new FileOutputStream(to)) {
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    /**
     * Every Java platform must provide SHA-256, so the catch is not expected to run; it is
     * rethrown unchecked so callers need no handler.
     */
    public static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
