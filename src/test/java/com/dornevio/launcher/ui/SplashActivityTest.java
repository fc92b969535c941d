/*
 * Runs SplashActivity against StubServer. A passing version check opens SetupActivity with the
 * config, and an unreachable API shows a reason with a working retry. A raised minVersionCode
 * either stops with a message or downloads, verifies and hands over an APK. The update tests
 * rewrite the server's config.json and APK files and restore them in finally. A separate test
 * calls LauncherUtils.downloadApk directly to show a digest mismatch throws and leaves no file
 * behind.
 */
package com.dornevio.launcher.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.layout.BackdropCallback;
import app.layout.ChecksumMismatchException;
import app.layout.LauncherUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.MainLooper;
import testsupport.StubServer;

/** The start-up version check and the launcher self-update, against the stand-in API server. */
@RunWith(RobolectricTestRunner.class)
public final class SplashActivityTest {
    /**
     * The server's base URL, kept so a test can point the API back at it.
     */
    private String base;

    @Before
    public void startServer() {
        base = StubServer.start();
    }

    @Test
    public void goodCheckOpensSetupWithTheConfig() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = waitForStart(splash, 20000);
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
        // The forwarded config is the server's JSON, which carries a "launcher" key.
        assertTrue(next.getStringExtra("launcher_config").contains("\"launcher\""));
        // The splash finishes itself once it hands off.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void serverDownShowsTheReasonAndRetryWorks() {
        // Nothing listens on port 1 of this machine.
        StubServer.useApi("https://127.0.0.1:1");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The retry button becoming visible marks the failed check.
        waitFor(() -> splash.retryButton.getVisibility() == View.VISIBLE, 20000);
        assertTrue(splash.subtitleText.getText().toString().contains("kh\u00f4ng c\u00f3 d\u1ecbch v\u1ee5 \u1edf \u0111\u1ecba ch\u1ec9 n\u00e0y"));

        // Restoring the real address before the tap lets the retry succeed.
        StubServer.useApi(base);
        splash.retryButton.performClick();
        assertEquals(SetupActivity.class.getName(), waitForStart(splash, 20000).getComponent().getClassName());
    }

    @Test
    public void requiredUpdateWithoutReleaseSaysSo() throws Exception {
        File config = new File(StubServer.dataDir(), "config.json");
        String saved = Files.readString(config.toPath());
        // The config now demands version 1000 and no release is offered, so the splash must stay
        // open with the update title.
        Files.writeString(config.toPath(), "{\"minVersionCode\": 1000}");
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            waitFor(() -> splash.retryButton.getVisibility() == View.VISIBLE, 20000);
            assertTrue(splash.titleText.getText().toString().startsWith("C\u1ea7n c\u1eadp nh\u1eadt launcher"));
            assertFalse(splash.isFinishing());
        } finally {
            Files.writeString(config.toPath(), saved);
        }
    }

    @Test
    public void requiredUpdateIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        File apk = new File(StubServer.dataDir(), "apk/dornevio-300.apk");
        File config = new File(StubServer.dataDir(), "config.json");
        String saved = Files.readString(config.toPath());
        apk.getParentFile().mkdirs();
        byte[] body = new byte[300000];
        // i * 31 cast to byte gives a repeating but non-constant pattern, so a cut or reordered
        // download would fail the compare.
        for (int i = 0; i < body.length; i++) body[i] = (byte) (i * 31);
        Files.write(apk.toPath(), body);
        Files.writeString(config.toPath(), "{\"minVersionCode\": 300}");
        // Allowing package installs lets the splash go straight to the installer intent.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Intent install = waitForStart(splash, 30000);
            // The installer is reached through ACTION_VIEW with the APK MIME type.
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertNotNull(splash.apkFile);
            // The file the splash kept must equal the served body byte for byte.
            assertTrue(java.util.Arrays.equals(body, Files.readAllBytes(splash.apkFile.toPath())));
            // A start time above 0 shows the update was recorded in the gtanet_apk_update
            // preferences.
            assertTrue(splash.getSharedPreferences("gtanet_apk_update", Context.MODE_PRIVATE).getLong("started_at", 0L) > 0L);
        } finally {
            Files.writeString(config.toPath(), saved);
            apk.delete();
        }
    }

    @Test
    public void apkWithAnotherSha256IsRefused() throws Exception {
        File apk = new File(StubServer.dataDir(), "apk/dornevio-301.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), "not the release".getBytes(StandardCharsets.UTF_8));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The size is the file's true length, so only the SHA-256 differs from what is served.
        JSONObject release = new JSONObject().put("versionCode", 301).put("url", base + "/apk/dornevio-301.apk")
                .put("size", apk.length()).put("sha256", "0000000000000000000000000000000000000000000000000000000000000000");
        try {
            // downloadApk is called directly rather than through the splash flow.
            LauncherUtils.downloadApk(splash, new app.layout.ApiClient(), release, new BackdropCallback(splash, new long[2]));
            fail("a file with another SHA-256 was kept");
        } catch (ChecksumMismatchException expected) {
            // listFiles returns null for a missing dir, which counts as empty; either way the
            // refused file is gone.
            File[] left = splash.getExternalFilesDir("apk").listFiles();
            assertEquals(0, left == null ? 0 : left.length);
        } finally {
            apk.delete();
        }
    }

    /** Runs the main looper until the activity starts another one. */
    private static Intent waitForStart(SplashActivity splash, long ms) {
        // The array slot lets the lambda hand back the Intent it polled.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(splash).getNextStartedActivity()) != null, ms);
        return started[0];
    }

    /** Runs the main looper without moving its clock, so the splash's own timers keep their time. */
    private static void waitFor(BooleanSupplier done, long ms) {
        MainLooper.waitFor(done, ms, Duration.ZERO);
    }
}
