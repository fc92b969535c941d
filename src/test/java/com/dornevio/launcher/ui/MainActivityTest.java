/*
 * Drives MainActivity against StubServer on a wide landscape screen. The tests cover its cards,
 * logout and an unknown session, the launcher APK update with its SHA-256 check, the game download
 * with pause and resume, crash report upload, and the play path. On play, the launcher lists
 * foreign files, syncs models and vehicles, writes SAMP/settings.ini and starts the game activity.
 * setUp clears UpdateManager.instance, grants notifications, reports a connected Wi-Fi network and
 * stores a signed-in user. Work runs on the activity's executors, so tests poll fields such as
 * updateState or gameInstall.state.status with MainLooper.waitFor. Every started controller is
 * closed in tearDown, and tests that edit the server's data files restore them in finally.
 */
package com.dornevio.launcher.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MainLooper.waitFor;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.launcher.LauncherPrefs;
import app.layout.UpdateManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import testsupport.StubServer;
import testsupport.ViewTexts;

/** The main screen against the stand-in API server. A wide landscape screen shows all three cards. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1000dp-h500dp-land")
public final class MainActivityTest {
    private Application app;
    private String base;
    /** Main screens a test started; tearDown ends them so no work of theirs reaches the next test. */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        base = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // The static manager is cleared so one left by an earlier test cannot carry its state into
        // this one.
        UpdateManager.instance = null;
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active Wi-Fi network is reported as connected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        new LauncherPrefs(app).saveUsername("mainuser");
        LauncherPrefs.cachedToken = StubServer.token("mainuser");
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<MainActivity> controller : started) {
            MainActivity main = controller.get();
            // close() runs the activity through to destroy; each executor is then given up to 10 s
            // to finish.
            controller.close();
            for (ExecutorService executor : new ExecutorService[] {main.launchExecutor, main.backgroundExecutor,
                    main.updateExecutor, main.uiExecutor, main.downloadExecutor, main.installExecutor}) {
                executor.awaitTermination(10, TimeUnit.SECONDS);
            }
        }
    }

    @Test
    public void cardsNewsAndGreetingAreFilled() {
        MainActivity main = start();
        waitFor(() -> text(main.serverStatusText).equals("\u0110ang ho\u1ea1t \u0111\u1ed9ng"), 20000);
        // The server's data holds two news items.
        waitFor(() -> main.newsContainer.getChildCount() == 2, 20000);
        assertEquals("12/200", text(main.balanceText));
        assertEquals("mainuser", text(main.greetingText));
        assertEquals("M\u00e1y ch\u1ee7 th\u1eed nghi\u1ec7m \u0111\u00e3 m\u1edf", text(child(main.newsContainer.getChildAt(0), 0)));
        // With no stored fps_limit, the summary shows 60 FPS.
        assertTrue(text(main.settingsSummaryText).endsWith("60 FPS"));
    }

    @Test
    public void logoutClearsTheSessionAndOpensLogin() {
        MainActivity main = start();
        // The badge holds the avatar letter, the name and the logout button.
        main.userBadge.getChildAt(2).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(LauncherPrefs.cachedToken);
        assertTrue(main.isFinishing());
    }

    @Test
    public void unknownTokenOpensLogin() {
        // The server does not know this token, so the main screen clears it and opens login.
        LauncherPrefs.cachedToken = "not-a-session";
        MainActivity main = start();
        Intent next = waitForStart(main);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNull(LauncherPrefs.cachedToken);
    }

    @Test
    public void requiredLauncherUpdateIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        // Release 400 is placed in the server's data, and the main screen then offers it as an
        // update.
        byte[] body = release(400);
        // Installs are allowed, so the flow goes on to the installer intent instead of a
        // permission request.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            started.add(controller);
            MainActivity main = controller.get();
            // In these tests, updateState 2 is the update being offered and 4 is the file handed
            // to the installer. State 5 is a failed check and 1 is no newer release.
            waitFor(() -> main.updateState == 2 && main.actionButton.isEnabled(), 20000);
            assertEquals("C\u1eacP NH\u1eacT", text(main.actionButton));
            main.actionButton.performClick();
            Intent install = waitForStart(main);
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals(4, main.updateState);
            assertArrayEquals(body, Files.readAllBytes(main.downloadedApk.toPath()));
            // The user refuses the install; CẬP NHẬT again hands over the same file at once.
            controller.pause().stop().start().resume();
            assertEquals(2, main.updateState);
            // No second download happens: the installer intent is there at once, without waiting.
            main.actionButton.performClick();
            assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
            assertEquals(4, main.updateState);
        } finally {
            new File(StubServer.dataDir(), "apk/dornevio-400.apk").delete();
        }
    }

    @Test
    public void apkWithAnotherSha256IsRefused() throws Exception {
        byte[] body = release(401);
        File apk = new File(StubServer.dataDir(), "apk/dornevio-401.apk");
        try {
            MainActivity main = start();
            waitFor(() -> main.updateState == 2 && main.actionButton.isEnabled(), 20000);
            // Same size, other bytes: the config named the old SHA-256.
            body[0] ^= 1;
            Files.write(apk.toPath(), body);
            main.actionButton.performClick();
            waitFor(() -> main.updateState == 5, 20000);
            assertEquals("C\u1eacP NH\u1eacT G\u1eb6P L\u1ed6I", text(main.statusText));
            // A refused file never reaches the installer.
            assertNull(shadowOf(main).getNextStartedActivity());
        } finally {
            apk.delete();
        }
    }

    @Test
    public void noNewerApkOnlyTellsSo() {
        MainActivity main = start();
        // The test waits for the config, so requestUpdate has the server's release information to
        // compare against.
        waitFor(() -> main.launcherConfig != null, 20000);
        main.requestUpdate();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("M\u00e1y ch\u1ee7 ch\u01b0a ph\u00e1t h\u00e0nh b\u1ea3n APK m\u1edbi"));
        assertEquals(1, main.updateState);
    }

    @Test
    public void cardFollowsTheDownloadThroughPauseAndResume() throws Exception {
        File big = new File(StubServer.dataDir(), "game/models/main-big.img");
        // 40 << 20 is 41,943,040 random bytes from seed 3, large enough that the download is still
        // running when pause is tapped.
        byte[] data = new byte[40 << 20];
        new Random(3).nextBytes(data);
        Files.write(big.toPath(), data);
        try {
            MainActivity main = start();
            UpdateManager manager = main.gameInstall;
            // In these tests, game status 4 offers the download, 5 is downloading with a patcher
            // and 7 is paused. Status 3 is installed and ready to play.
            waitFor(() -> manager.state.status == 4, 30000);
            assertTrue(text(main.actionButton).startsWith("T\u1ea2I GAME ("));
            main.actionButton.performClick();
            waitFor(() -> manager.state.status == 5 && manager.patcher != null, 20000);
            assertEquals(View.VISIBLE, main.pauseButton.getVisibility());
            assertEquals("T\u1ea0M D\u1eeaNG T\u1ea2I", text(main.pauseButton));
            main.pauseButton.performClick();
            waitFor(() -> manager.state.status == 7, 20000);
            assertEquals("TI\u1ebeP T\u1ee4C", text(main.actionButton));
            main.actionButton.performClick();
            waitFor(() -> manager.state.status == 3, 60000);
            assertEquals("V\u00c0O GAME", text(main.actionButton));
            assertEquals("100%", text(main.percentText));
        } finally {
            // The big file is deleted so later tests do not download it.
            big.delete();
        }
    }

    @Test
    public void crashReportIsUploadedAndShownInTheCrashLog() throws Exception {
        File crashDir = new File(app.getExternalFilesDir(null), "crash");
        crashDir.mkdirs();
        File report = new File(crashDir, "crash-1700000000000.txt");
        Files.writeString(report.toPath(), "app: test\nsignal: SIGSEGV\n  #00 pc 0000000000001234  libgame.so\n");
        File uploads = new File(StubServer.dataDir(), "crash");
        // Uploads already on the server are counted, because its crash folder keeps files from
        // earlier tests.
        int before = uploads.isDirectory() ? uploads.list().length : 0;
        MainActivity main = start();
        // The local report is removed once it has been uploaded.
        waitFor(() -> !report.exists(), 20000);
        assertEquals(before + 1, uploads.list().length);

        // The task built with 11 is run directly on the test thread; its dialog's positive button
        // copies the log to the clipboard.
        new app.launcher.MainTask(main, 11).run();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        android.content.ClipboardManager clip = (android.content.ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clip.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.contains("signal: SIGSEGV") && copied.contains("#00 pc 0000000000001234"));
    }

    @Test
    public void playDeletesForeignFilesSyncsModelsAndVehiclesWritesSettingsAndStartsTheGame() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The prefs are written before start, so the settings.ini written at launch reflects them.
        new LauncherPrefs(app).prefs.edit().putInt("fps_limit", 120).putBoolean("mod_skybox", true).apply();
        MainActivity main = start();
        UpdateManager manager = main.gameInstall;
        waitFor(() -> manager.state.status == 4, 30000);
        main.actionButton.performClick();
        waitFor(() -> manager.state.status == 3, 60000);
        File dir = manager.getExternalDir();
        // Two of these files are foreign and must be listed; gta3.ini is expected to be kept and
        // left out of the list.
        File cheat = new File(dir, "data/cheat.cs");
        File trainer = new File(dir, "mods/trainer/speed.asi");
        File kept = new File(dir, "gta3.ini");
        trainer.getParentFile().mkdirs();
        for (File f : new File[] {cheat, trainer, kept}) Files.writeString(f.toPath(), "x");
        // HỦY closes the list and stops the launch timer.
        android.app.AlertDialog listed = clickPlayForDialog(main, null);
        String rows = ViewTexts.of(listed.getWindow().getDecorView());
        // Each listed file appears on its own row, prefixed by "| ".
        assertTrue(rows, rows.contains("| data/cheat.cs\n") && rows.contains("| mods/trainer/speed.asi\n") && !rows.contains("gta3.ini"));
        listed.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!main.verifyTimerRunning && main.actionButton.isEnabled());
        // The first dialog is passed in, so the wait lasts until a new dialog appears; its
        // positive button deletes the files and starts the game.
        clickPlayForDialog(main, listed).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Intent game = waitForStart(main);
        assertEquals(com.meldarex.mobile.game.SAMP.class.getName(), game.getComponent().getClassName());
        // The folder's contents go before the folder itself, so the emptied folders go too.
        assertTrue(!cheat.exists() && !new File(dir, "mods").exists() && kept.exists() && main.isFinishing());
        String ini = Files.readString(new File(dir, "SAMP/settings.ini").toPath());
        assertTrue(ini, ini.contains("name=mainuser") && ini.contains("FPSLimit=120") && ini.contains("ModSkybox=true")
                && ini.contains("port=" + new JSONObject(Files.readString(new File(StubServer.dataDir(), "server.json").toPath())).getInt("port")));
        // Two .dff files are expected among the synced models.
        assertEquals(2, new File(dir, "dornevio/models").list((d, n) -> n.endsWith(".dff")).length);
        String registry = Files.readString(new File(dir, "dornevio/vehicles/registry.txt").toPath());
        assertTrue(registry, registry.contains("|Sultan RS") && new File(dir, "dornevio/vehicles/sultanrs.txd").isFile());
    }

    @Test
    public void failedVehicleDownloadShowsTheErrorWithoutTheDownloadLine() throws Exception {
        File list = new File(StubServer.dataDir(), "vehicles/vehicles.json");
        File txd = new File(StubServer.dataDir(), "vehicles/sultanrs.txd");
        String original = Files.readString(list.toPath());
        byte[] file = Files.readAllBytes(txd.toPath());
        try {
            MainActivity main = start();
            UpdateManager manager = main.gameInstall;
            waitFor(() -> manager.state.status == 4, 30000);
            main.actionButton.performClick();
            // After the background vehicle sync of the first ready result:
            waitFor(() -> manager.state.status == 3 && !main.vehicleRegistry.isEmpty(), 60000);
            // A changed file the app must fetch again, from a source that answers 404.
            Files.write(txd.toPath(), new byte[] {1, 2, 3});
            // The base URL now points at a path on the test server that answers 404.
            Files.writeString(list.toPath(), new JSONObject(original).put("baseUrl", base + "/missing/").toString());
            main.actionButton.performClick();
            waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Kh\u00f4ng t\u1ea3i \u0111\u01b0\u1ee3c"), 30000);
            // After the failure the file-name line is empty instead of showing a download in
            // progress.
            assertEquals("", text(main.fileNameText));
        } finally {
            // Both files are restored even if the test fails, so later tests see the original
            // vehicles.
            Files.writeString(list.toPath(), original);
            Files.write(txd.toPath(), file);
        }
    }

    /** Taps play and waits for a foreign-files dialog other than the one given. */
    private static android.app.AlertDialog clickPlayForDialog(MainActivity main, android.app.Dialog before) {
        main.actionButton.performClick();
        // The check against `before` skips a dialog that an earlier tap already showed.
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog() != before, 30000);
        return (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    private MainActivity start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The controller is recorded so tearDown closes it.
        started.add(controller);
        return controller.get();
    }

    /** Puts a launcher release with this versionCode into the stand-in's data; returns its bytes. */
    private static byte[] release(int versionCode) throws Exception {
        File apk = new File(StubServer.dataDir(), "apk/dornevio-" + versionCode + ".apk");
        apk.getParentFile().mkdirs();
        byte[] body = new byte[200000];
        // Seeding with the versionCode makes the bytes reproducible for each release number.
        new Random(versionCode).nextBytes(body);
        Files.write(apk.toPath(), body);
        return body;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static View child(View group, int index) {
        return ((android.view.ViewGroup) group).getChildAt(index);
    }

    private static Intent waitForStart(MainActivity main) {
        // The one-element array lets the lambda keep the intent. It is needed because
        // getNextStartedActivity removes each intent from the queue as it returns it.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null, 30000);
        return started[0];
    }
}
