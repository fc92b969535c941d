/*
 * The touch-controls settings the settings dialog reads and writes: the vehicle steering mode
 * ("stick" or "buttons") kept as the line "steering <mode>" in SAMP/controls.ini, the file the
 * controls editor writes and the game reads. load() keeps every line of the file, and save()
 * rewrites it with only the steering line replaced (or added), so the editor's layout lines stay.
 */
package app.launcher;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public final class TouchControls {
    public final File file;
    public final ArrayList<String> lines = new ArrayList<>();
    public String steeringMode = "stick";

    public TouchControls(Context context) {
        file = new File(context.getExternalFilesDir(null), "SAMP/controls.ini");
    }

    /** Reads the file if it exists; a missing or unreadable file keeps the defaults. */
    public void load() {
        lines.clear();
        if (!file.isFile()) return;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
                String[] parts = line.trim().split("\\s+");
                if (parts.length >= 2 && parts[0].equals("steering")) {
                    steeringMode = parts[1];
                }
            }
        } catch (IOException e) {
            LauncherUtils.appendLog("controls", "controls.ini not read: " + e);
        }
    }

    /** Writes the lines with the current steering mode through a .tmp file; false on failure. */
    public boolean save() {
        String steering = "steering " + steeringMode;
        boolean replaced = false;
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).trim().startsWith("steering ")) {
                lines.set(i, steering);
                replaced = true;
            }
        }
        if (!replaced) {
            if (lines.isEmpty()) lines.add("version 2");
            lines.add(steering);
        }
        File tmp = new File(file.getPath() + ".tmp");
        try {
            file.getParentFile().mkdirs();
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
                for (String line : lines) {
                    writer.write(line);
                    writer.write('\n');
                }
            }
            if (!tmp.renameTo(file)) throw new IOException("Cannot write " + file);
            return true;
        } catch (IOException e) {
            LauncherUtils.appendLog("controls", "steering not saved: " + e);
            return false;
        }
    }
}
