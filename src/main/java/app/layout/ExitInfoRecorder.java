package app.layout;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Keeps a copy of the newest crash report (the launcher's crash-<ts>.txt or one the game wrote)
 * in the app's private files, so the crash-log dialog still shows it after the upload removed the
 * original. Only the newest one is kept.
 */
public final class ExitInfoRecorder {
    /** A native frame line: "#00 pc 0000000000012345  libfoo.so (fn+12)". */
    public static final Pattern FRAME_PATTERN = Pattern.compile("\\s*#\\d+ pc [0-9a-fA-F]+.*");

    private ExitInfoRecorder() {
    }

    public static File lastFile(Context context) {
        return new File(context.getFilesDir(), "gtanet/last-crash.txt");
    }

    /** Copies the newest report of the crash folder when it is newer than the kept one. */
    public static void recordExits(Context context) {
        File external = context.getExternalFilesDir(null);
        File[] reports = external == null ? null : new File(external, "crash").listFiles(new CrashFileFilter(1));
        if (reports == null || reports.length == 0) return;
        File newest = reports[0];
        for (File report : reports) {
            if (report.lastModified() > newest.lastModified()) newest = report;
        }
        File kept = lastFile(context);
        long keptTime = context.getSharedPreferences("gtanet_exit_reasons", Context.MODE_PRIVATE).getLong("last_crash_ms", 0);
        long time = crashTime(newest);
        if (kept.isFile() && time <= keptTime) return;
        try {
            kept.getParentFile().mkdirs();
            File tmp = new File(kept.getPath() + ".tmp");
            java.nio.file.Files.copy(newest.toPath(), tmp.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            if (!tmp.renameTo(kept)) throw new IOException("rename " + tmp);
            context.getSharedPreferences("gtanet_exit_reasons", Context.MODE_PRIVATE).edit().putLong("last_crash_ms", time).apply();
        } catch (IOException | RuntimeException e) {
            app.launcher.LauncherUtils.appendLog("crashlog", "keep " + newest.getName() + ": " + e);
        }
    }

    /** The kept report, after taking in any newer one; null when this device has none. */
    public static CrashReport lastReport(Context context) {
        recordExits(context);
        File kept = lastFile(context);
        if (!kept.isFile()) return null;
        try {
            long time = context.getSharedPreferences("gtanet_exit_reasons", Context.MODE_PRIVATE).getLong("last_crash_ms", 0);
            return new CrashReport(LauncherUtils.readFileText(kept), time);
        } catch (IOException e) {
            return null;
        }
    }

    /** The crash time of a report: the number in crash-<ms>.txt, else the file's last change. */
    public static long crashTime(File report) {
        String name = report.getName();
        if (name.matches("crash-\\d+\\.txt")) {
            return Long.parseLong(name.substring(6, name.length() - 4));
        }
        return report.lastModified();
    }

    /** Cuts a line to max characters, ending it with "…" when cut. */
    public static String truncateLine(int max, String line) {
        return line.length() <= max ? line : line.substring(0, max - 1) + "\u2026";
    }
}
