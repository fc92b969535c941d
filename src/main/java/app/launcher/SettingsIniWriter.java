/*
 * Updates the game's SAMP/settings.ini in place from a LaunchConfig and the launcher's saved
 * preferences. The existing file is read line by line into the list held by an IniFile, and the
 * [client], [gui] and [server] keys are set. The whole list is then written to a sibling .tmp
 * file, which is renamed over the original. The file must already exist, because this code never
 * creates it, and every failure surfaces as an IOException.
 */
package app.launcher;

import android.content.SharedPreferences;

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
import java.util.regex.Pattern;

public abstract class SettingsIniWriter {
    /**
     * Matches an optional sign, digits and an optional fraction: "-12.5" and "7" match, while ".5"
     * and "1." do not.
     */
    public static final Pattern NUMBER_PATTERN = Pattern.compile("[+-]?[0-9]+(\\.[0-9]+)?");

    /**
     * Rewrites {@code SAMP/settings.ini} with the chosen server connection and the
     * current launcher preferences.
     */
    public static void writeSettings(File gameRoot, LaunchConfig config, LauncherPrefs prefs) throws IOException {
        File settingsFile = new File(gameRoot, "SAMP/settings.ini");
        if (!settingsFile.isFile()) {
            throw new IOException("SAMP/settings.ini missing - game data not installed");
        }

        IniFile ini = new IniFile(15);

        // Only this list is written back, so the values set below reach the file only through
        // ini.lines, which keeps the order the lines were read in.
        ArrayList<String> lines = ini.lines;
        if (settingsFile.isFile()) {
            // readLine drops line terminators, and each line is later written with a single \n, so
            // a file with CRLF endings comes back with LF endings.
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(settingsFile), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) lines.add(line);
            }
        }

        String rawName = config.name;
        int mapIconScale = config.mapIconScale;
        String vehiclePcShader = config.vehicleShader;
        String mapIconIds = config.mapIconIds;

        // Account and chosen server; the password entry is always written empty.
        ini.set("client", "name", rawName);
        ini.set("client", "host", config.host);
        ini.set("client", "port", Integer.toString(config.port));
        ini.set("client", "password", "");
        ini.set("client", "token", config.token);

        // Graphics preferences.
        int fpsLimit = prefs.getFpsLimit();
        SharedPreferences sp = prefs.prefs;
        ini.set("gui", "FPSLimit", Integer.toString(fpsLimit));
        ini.set("gui", "GraphicsQuality", prefs.getGraphicsQuality());
        // The stored render_scale, which defaults to 0, goes through
        // LauncherUtils.snapPercent before it is written as an integer string.
        int renderScale = LauncherUtils.snapPercent(sp.getInt("render_scale", 0));
        ini.set("gui", "RenderScale", Integer.toString(renderScale));
        // Flags use two spellings: fps and perf are written as 1 or 0, and the later keys as true
        // or false.
        ini.set("gui", "fps", sp.getBoolean("show_fps", false) ? "1" : "0");
        ini.set("gui", "perf", sp.getBoolean("perf_monitor", false) ? "1" : "0");
        ini.set("gui", "androidkeyboard",
                sp.getBoolean("android_keyboard", true) ? "true" : "false");
        ini.set("gui", "VoiceChatEnable",
                sp.getBoolean("voice_chat", true) ? "true" : "false");

        // Renderer mod settings.
        boolean modSkybox = sp.getBoolean("mod_skybox", false);
        boolean modStreet = sp.getBoolean("mod_street", false);
        boolean modSnow = sp.getBoolean("mod_snow", false);
        // Unlike the other mod flags, snow fall defaults to on.
        boolean modSnowFall = sp.getBoolean("mod_snow_fall", true);
        ini.set("gui", "ModSkybox", modSkybox ? "true" : "false");
        // The street pack is written as "off" while snow is enabled.
        ini.set("gui", "GraphicsPack", (modStreet && !modSnow) ? "pc" : "off");
        ini.set("gui", "ModSnow", modSnow ? "true" : "false");
        ini.set("gui", "SnowFall", modSnowFall ? "true" : "false");
        // The log reads the preferences again instead of using the locals, with the same defaults,
        // so with both street and snow on it logs street = false.
        LauncherUtils.appendLog("MODS", "settings.ini [gui] ModSkybox = " + sp.getBoolean("mod_skybox", false)
                + ", street = " + (sp.getBoolean("mod_street", false) && !sp.getBoolean("mod_snow", false))
                + ", ModSnow = " + sp.getBoolean("mod_snow", false)
                + ", SnowFall = " + sp.getBoolean("mod_snow_fall", true));

        ini.set("server", "VehiclePcShader", vehiclePcShader);
        ini.set("server", "MapIconScale", Integer.toString(mapIconScale));
        ini.set("server", "MapIconIds", mapIconIds);

        // Because everything goes to the temp file first, a failure during the write throws before
        // the rename and leaves settings.ini as it was.
        File tmp = new File(settingsFile.getPath() + ".tmp");

        // Try-with-resources closes the writer before the rename, so the renamed file is complete.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            for (String line : lines) {
                writer.write(line);
                writer.write('\n');
            }
        }

        // renameTo reports failure by returning false rather than throwing, so that case is turned
        // into an IOException here.
        if (!tmp.renameTo(settingsFile)) {
            throw new IOException("Cannot write " + settingsFile);
        }
        LauncherUtils.appendLog("SERVER_SWITCH", "settings.ini [server] VehiclePcShader = " + vehiclePcShader);
        // An empty icon id list is logged as (none).
        LauncherUtils.appendLog("SERVER_SWITCH", "settings.ini [server] MapIconScale = " + mapIconScale + ", MapIconIds = " + (mapIconIds.isEmpty() ? "(none)" : mapIconIds));
    }
}
