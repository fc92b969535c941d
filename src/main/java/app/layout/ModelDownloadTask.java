/*
 * Each instance describes one file to fetch. download streams the response into a part file beside
 * dest and feeds every chunk to a CRC-32, a SHA-256 and the shared progress callback. On a failed
 * transfer or failed check, the part file is deleted and the bytes already reported are subtracted
 * from progress again.
 */
package app.layout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.zip.CRC32;

/**
 * Fetches one model or vehicle file into dir: the bytes go to a ".part" file, which replaces dest
 * only when its size, CRC-32 and (when the list gives one) SHA-256 match the spec.
 */
public final class ModelDownloadTask {
    public final String url;
    public final int size;
    public final String name;
    public final Object spec;
    public final File dir;
    public final File dest;
    public final int lane;

    public ModelDownloadTask(String url, int size, String name, Object spec, File dir, File dest, int lane) {
        this.url = url;
        this.size = size;
        this.name = name;
        this.spec = spec;
        this.dir = dir;
        this.dest = dest;
        this.lane = lane;
    }

    /** Downloads and checks the file; returns its size. */
    public long download(BatchProgressCallback progress) throws IOException {
        // spec must be a ModelEntry or a FileSpec. Any other type fails the cast with
        // ClassCastException.
        long crc32 = spec instanceof ModelEntry ? ((ModelEntry) spec).crc32 : ((app.launcher.FileSpec) spec).crc;
        String sha256 = spec instanceof ModelEntry ? ((ModelEntry) spec).sha256 : ((app.launcher.FileSpec) spec).sha;
        File part = new File(dir, dest.getName() + ".part");
        CRC32 crc = new CRC32();
        MessageDigest sha = DownloadTask.sha256();
        long written = 0;
        HttpURLConnection conn = new ApiClient(8000, 30000).open("GET", url, null);
        try {
            int status = conn.getResponseCode();
            // Any status outside 200–299, such as 304 or 404, ends here as an HttpException that
            // carries the code.
            if (status / 100 != 2) throw new HttpException("http_" + status, name + ": HTTP " + status, status);
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[65536];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // The limit is checked before writing, so the part file never grows past size.
                    // Example: with size 100 and 90 written, a read of 20 is rejected.
                    if (written + n > size) throw new IOException(name + ": more than " + size + " bytes");
                    out.write(buffer, 0, n);
                    crc.update(buffer, 0, n);
                    sha.update(buffer, 0, n);
                    written += n;
                    progress.add(n);
                }
            }
        } catch (IOException e) {
            part.delete();
            // Takes back the progress this attempt already reported.
            progress.add(-written);
            throw e;
        } finally {
            conn.disconnect();
        }
        // Size must match exactly, so a short body also fails here. An empty sha256 skips only the
        // SHA-256 test, while size and CRC-32 are always checked.
        if (written != size || crc.getValue() != crc32
                || (!sha256.isEmpty() && !sha256.equals(app.launcher.DownloadCache.toHex(sha.digest())))) {
            part.delete();
            progress.add(-written);
            throw new ChecksumMismatchException(name);
        }
        // dest is deleted only when the first rename fails, and then the rename is tried once
        // more. If both attempts fail, the part file is removed.
        if (!part.renameTo(dest) && !(dest.delete() && part.renameTo(dest))) {
            part.delete();
            throw new IOException("Cannot write " + dest);
        }
        // Equals size, since the check above passed.
        return written;
    }
}
