/*
 * Drives SetupActivity and UpdateManager against the local StubServer. The server's data dir holds
 * the game tree, and downloads land in the app's external files dir. Each test starts with a new
 * manager singleton, no cached token, notification permission granted and a connected Wi-Fi
 * network. It then moves the manager through check, download, pause and failure by polling
 * manager.state.status. Tests that edit server files put them back in finally, because the data
 * dir is shared across tests. The mobile-data test puts a socket Relay in front of the API so it
 * can hold a request part way through.
 */
package com.dornevio.launcher.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MainLooper.waitFor;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.widget.ScrollView;

import app.launcher.LauncherPrefs;
import app.layout.DownloadState;
import app.layout.UpdateManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import testsupport.StubServer;

/** The game-data check and download of SetupActivity and UpdateManager, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public final class SetupActivityTest {
    private Application app;
    private File game;

    @Before
    public void setUp() {
        StubServer.start();
        game = new File(StubServer.dataDir(), "game");
        app = RuntimeEnvironment.getApplication();
        // Clearing the static singleton makes getInstance build a new manager for this test's
        // Application; otherwise state from an earlier test would carry over.
        UpdateManager.instance = null;
        // The cached token is cleared for the same reason, so no test inherits another's login.
        LauncherPrefs.cachedToken = null;
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is the default network here; the mobile-data test replaces it with TYPE_MOBILE
        // after this runs.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void firstStartDownloadsTheGameDataAndOpensLogin() throws Exception {
        // The config extra goes in here so the test can see it forwarded unchanged to
        // LoginActivity.
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class,
                new Intent(app, SetupActivity.class).putExtra("launcher_config", "{}")).setup().get();
        Intent[] next = new Intent[1];
        // A one-element array lets the lambda keep the started Intent it polled; the wait gives up
        // after 30 s.
        waitFor(() -> (next[0] = shadowOf(setup).getNextStartedActivity()) != null, 30000);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("{}", next[0].getStringExtra("launcher_config"));
        // Status 3 is also the value the other tests wait for after a finished download.
        assertEquals(3, setup.dataManager.state.status);
        // Each path is compared byte for byte between the server tree and the external files dir.
        assertSameFile("SAMP/settings.ini");
        assertSameFile("data/vehicles.ide");
        // The install state is written under the internal files dir, not beside the game data.
        assertTrue(new File(app.getFilesDir(), "gtanet/install-state.json").isFile());
    }

    @Test
    public void aChangedFileIsTheOnlyOneFetchedAgain() throws Exception {
        // install() leaves the manager at status 3 with every file matching the server.
        UpdateManager manager = install();
        File changed = new File(game, "data/readme.txt");
        byte[] saved = Files.readAllBytes(changed.toPath());
        try {
            // Editing the server copy after the install makes exactly this one file differ.
            Files.writeString(changed.toPath(), "changed on the server\n");
            manager.startFullCheck();
            waitForStatus(manager, 4, 20000);
            // Both the pending size and the required bytes equal the new file's length, so no
            // other file was counted.
            assertEquals(changed.length(), manager.pendingUpdate.size);
            assertEquals(changed.length(), manager.state.requiredBytes);
            manager.startPendingUpdate();
            waitForStatus(manager, 3, 20000);
            assertSameFile("data/readme.txt");
        } finally {
            // The original bytes go back so later tests see the tree as it was.
            Files.write(changed.toPath(), saved);
        }
    }

    @Test
    public void anObjectWithAnotherHashEndsInTheChecksumError() throws Exception {
        UpdateManager manager = UpdateManager.getInstance(app);
        manager.startFullCheck();
        waitForStatus(manager, 4, 20000);
        // Same length and time, so the server keeps listing the old hash but sends the new bytes.
        File file = new File(game, "models/gta3.txt");
        byte[] saved = Files.readAllBytes(file.toPath());
        long time = file.lastModified();
        byte[] bad = saved.clone();
        // Flipping the lowest bit of the first byte alters the content while keeping the length
        // the same.
        bad[0] ^= 1;
        try {
            Files.write(file.toPath(), bad);
            // Files.write moved the modification time, so it is set back.
            file.setLastModified(time);
            manager.startPendingUpdate();
            // Five attempts with waits of 2, 4, 8 and 15 s.
            waitForStatus(manager, 8, 60000);
            // errorKind 4 and this message text are what the failure reports once the attempts are
            // used up.
            assertEquals(4, manager.state.errorKind);
            assertTrue(manager.state.errorMessage.contains("sai m\u00e3 ki\u1ec3m tra"));
        } finally {
            Files.write(file.toPath(), saved);
            // Writing the bytes back moves the time again, so it is reset once more.
            file.setLastModified(time);
        }
    }

    @Test
    public void pauseEndsInSevenAndResumeCompletes() throws Exception {
        File big = new File(game, "models/big.img");
        // 40 << 20 is 41,943,040 bytes, so there is a long transfer for pause() to stop; seed 7
        // gives the same bytes on every run.
        byte[] data = new byte[40 << 20];
        new Random(7).nextBytes(data);
        Files.write(big.toPath(), data);
        try {
            UpdateManager manager = UpdateManager.getInstance(app);
            manager.startFullCheck();
            waitForStatus(manager, 4, 30000);
            manager.startPendingUpdate();
            // Spins for up to 20 s until a patcher exists, so pause() meets a download that has
            // started rather than one that has not.
            long end = System.currentTimeMillis() + 20000;
            while (manager.patcher == null && System.currentTimeMillis() < end) Thread.sleep(1);
            manager.pause();
            waitForStatus(manager, 7, 20000);
            // Calling startPendingUpdate again resumes; the file must still end byte-identical.
            manager.startPendingUpdate();
            waitForStatus(manager, 3, 60000);
            assertSameFile("models/big.img");
        } finally {
            // The big file is removed so later checks in other tests do not list it.
            big.delete();
        }
    }

    /**
     * A landscape screen only 410 dp high is what makes the page need its ScrollView.
     */
    @Test
    @Config(qualifiers = "w820dp-h410dp-land")
    public void onMobileDataThePageScrollsAsksFirstAndAnEarlyPauseHolds() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reporting a mobile connection makes the page offer the mobile-data download instead of
        // starting it.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // StubServer.start() returns the server's base URL; the relay forwards to its port, and
        // the API then points at the relay so every API request passes through it.
        Relay relay = new Relay(URI.create(StubServer.start()).getPort());
        StubServer.useApi("https://127.0.0.1:" + relay.server.getLocalPort());
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        UpdateManager manager = setup.dataManager;
        String offer = "T\u1ea2I B\u1eb0NG D\u1eee LI\u1ec6U DI \u0110\u1ed8NG";
        // Waits until the check has ended at status 4 and the button shows the mobile-data offer.
        waitFor(() -> manager.state.status == 4 && offer.contentEquals(setup.primaryButton.getText()), 20000);
        // The page is taller than the screen; scrolled down, the button shows whole.
        ScrollView scroll = (ScrollView) setup.primaryButton.getParent().getParent().getParent();
        // Scrolling by the content's full height reaches the bottom, because ScrollView clamps the
        // excess.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        Rect shown = new Rect();
        // A visible rect as tall as the button means no part of it is clipped.
        assertTrue(setup.primaryButton.getGlobalVisibleRect(shown) && shown.height() == setup.primaryButton.getHeight());
        // THỬ LẠI, drawn while the space was short, checks again and is no yes to mobile data.
        DownloadState before = manager.state;
        setup.primaryButton.setText("TH\u1eec L\u1ea0I");
        setup.primaryButton.performClick();
        assertFalse(setup.mobileDataAllowed);
        // The identity check against before shows a fresh state, and the offer label comes back
        // instead of a download starting.
        waitFor(() -> manager.state != before && manager.state.status == 4 && offer.contentEquals(setup.primaryButton.getText()), 20000);
        // TẠM DỪNG while the objects address is asked for stops the download at its first check.
        relay.held = true;
        setup.primaryButton.performClick();
        // A waiting connection shows the download has sent its request and is blocked on it.
        waitFor(() -> relay.waiting > 0, 20000);
        // The pause comes before the request is let through; releasing it afterwards lets the
        // blocked call finish so the manager can settle at 7.
        setup.secondaryButton.performClick();
        relay.held = false;
        waitForStatus(manager, 7, 20000);
        // The percent of a running download shows one "%".
        setup.onResult(new DownloadState(5, 0, "", null, 0L, 45L, 100L, 0L, 0, 1, null, null, false, false, false, 0, 100L));
        assertEquals("45%", setup.percentText.getText().toString());
    }

    /** Forwards connections to the stand-in; while held, a new one waits before it is passed on. */
    private static final class Relay {
        /**
         * Port 0 picks a free port, read back through getLocalPort(); it allows a backlog of 50
         * and listens on loopback only.
         */
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        /**
         * volatile so the test thread's writes reach the relay threads, and their count reaches
         * the test.
         */
        volatile boolean held;
        volatile int waiting;

        /**
         * Accepts forever on a daemon thread. Each client gets its own thread, which waits out
         * held, connects to target and copies both ways: server to client on one more thread and
         * client to server on its own.
         */
        Relay(int target) throws IOException {
            daemon(() -> {
                while (true) {
                    Socket in = server.accept();
                    daemon(() -> {
                        if (held) waiting++;
                        while (held) Thread.sleep(5);
                        Socket out = new Socket(InetAddress.getLoopbackAddress(), target);
                        daemon(() -> pump(out.getInputStream(), in.getOutputStream()));
                        pump(in.getInputStream(), out.getOutputStream());
                    });
                }
            });
        }

        /**
         * Both streams close when the copy ends, and closing a socket's stream closes the socket,
         * so the opposite pump then fails and stops.
         */
        private static void pump(InputStream from, OutputStream to) throws IOException {
            try (from; to) {
                from.transferTo(to);
            }
        }

        /**
         * Unlike Runnable, run may throw checked exceptions, so accept, sleep and socket calls
         * need no try blocks inside the lambdas.
         */
        private interface Work {
            void run() throws Exception;
        }

        /**
         * Daemon threads do not keep the JVM alive after the tests, and any exception simply ends
         * the thread.
         */
        private static void daemon(Work work) {
            Thread thread = new Thread(() -> {
                try {
                    work.run();
                } catch (Exception ignored) {
                    // a closed connection ends its pump
                }
            });
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Runs a full check and download to completion, then returns the manager at status 3.
     */
    private UpdateManager install() {
        UpdateManager manager = UpdateManager.getInstance(app);
        manager.startFullCheck();
        waitForStatus(manager, 4, 20000);
        manager.startPendingUpdate();
        waitForStatus(manager, 3, 30000);
        return manager;
    }

    private void assertSameFile(String path) throws Exception {
        // The path is the assertion message; the first array is the server copy, the second the
        // downloaded one.
        assertArrayEquals(path, Files.readAllBytes(new File(game, path).toPath()),
                Files.readAllBytes(new File(app.getExternalFilesDir(null), path).toPath()));
    }

    /**
     * Polls manager.state.status for up to ms milliseconds.
     */
    private static void waitForStatus(UpdateManager manager, int status, long ms) {
        waitFor(() -> manager.state.status == status, ms);
    }
}
