/*
 * Drives the game's web UI overlay under Robolectric, with GameRun as the WebView shadow. Each
 * test starts the game against the API server, opens the phone page through a server dialog and
 * then calls the page's "GTANet" bridge directly, as the page's script would. The tests check
 * their results in the scripts the overlay evaluates, the launcher log, the activities it starts
 * and the files the server stored. Order matters: the page gets nothing until bridge.ready() is
 * called and the main looper is idled, and the keyed calls need the key from the first hello.
 */
package com.meldarex.mobile.game.ui;

import static com.meldarex.mobile.game.ui.GameRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.meldarex.mobile.game.SAMP;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import testsupport.StubServer;
import vn.dornevio.game.R;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = GameRun.class)
public class GameUiOverlayTest {
    private SAMP game;
    private WebView page;
    private GameUiOverlay.Bridge bridge;

    /**
     * Dialogs with the overlay's own id and caption carry the JSON commands open, msg and close to
     * the overlay.
     */
    private void dialog(String json) {
        game.onServerDialog(GameUiOverlay.DIALOG_ID, GameUiOverlay.CAPTION, json);
    }

    /** Opens the phone page; ready as the page would say it when asked. */
    private void openPhone(boolean ready) {
        game = startGame();
        dialog("{\"t\":\"open\",\"ui\":\"phone\"}");
        // The phone page is the WebView under the ui layout whose last loaded URL is base +
        // "/ui/phone/".
        page = page(game.findViewById(R.id.ui_layout), base + "/ui/phone/");
        // The object registered as "GTANet" on the page, so calling it here acts as a call from
        // the page's script.
        bridge = (GameUiOverlay.Bridge) shadowOf(page).getJavascriptInterface("GTANet");
        if (ready) {
            bridge.ready();
            // ready() only marks the page ready; idling the main looper lets the deliveries queued
            // on it run.
            idle();
        }
    }

    /** Opens the phone page, ready, and from it the in-game browser on https://example.com/. */
    private WebView openBrowser() {
        openPhone(true);
        // The first hello hands out the key that webT checks; the JSON asks for a 300 by 200
        // browser on the given URL.
        bridge.webT(bridge.hello(), "{\"op\":\"open\",\"url\":\"https://example.com/\",\"w\":300,\"h\":200}");
        idle();
        return page(game.findViewById(R.id.ui_layout), "https://example.com/");
    }

    @Test
    public void openDeliverAndClose() {
        openPhone(false);
        assertEquals(base + "/ui/phone/", shadowOf(page).getLastLoadedUrl());
        // A msg sent before ready is held; after ready two gtanetReceive scripts arrive, and the
        // second carries the msg.
        dialog("{\"t\":\"msg\",\"n\":1}");
        assertTrue(scriptsWith("gtanetReceive").isEmpty());
        bridge.ready();
        idle();
        List<String> got = scriptsWith("gtanetReceive");
        assertEquals(2, got.size());
        assertTrue(got.get(1).contains("msg"));
        dialog("{\"t\":\"close\"}");
        // Closing takes looper time, so a second is run before checking that the page left the
        // layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(game.ui.isOpen());
        assertNull(page.getParent());
    }

    @Test
    public void timersPausedWithAPageRunAgainOnTheNextPage() {
        openPhone(true);
        // Pausing the activity while a page is open pauses the process-wide WebView timers;
        // opening the next page must run them again.
        controller.pause();
        assertTrue(timersPaused);
        dialog("{\"t\":\"close\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.resume();
        dialog("{\"t\":\"open\",\"ui\":\"phone\"}");
        assertFalse(timersPaused);
    }

    @Test
    public void invalidCommandIsRefused() {
        openPhone(true);
        // A plain command is passed on and logged, while one with a newline is refused and never
        // reaches the log.
        bridge.send("/help");
        bridge.send("/say\nhi");
        assertTrue(logged("ui command /help"));
        assertFalse(logged("/say"));
    }

    @Test
    public void keyedCallsNeedTheKey() {
        openPhone(true);
        String key = bridge.hello();
        // The key is handed out once; a second hello does not give it again.
        assertEquals("", bridge.hello());
        // Once the key is out, an unkeyed send and a wrong key are both refused, and only sendT
        // with the key is logged.
        bridge.send("/plain");
        bridge.sendT("00000000000000000000000000000000", "/wrongkey");
        bridge.sendT(key, "/keyed");
        assertFalse(logged("/plain"));
        assertFalse(logged("/wrongkey"));
        assertTrue(logged("ui command /keyed"));
    }

    @Test
    public void onlyHttpsLinksLeaveTheGame() {
        openPhone(true);
        String key = bridge.hello();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // An http link starts no activity; an https one starts a view intent for the same URL.
        bridge.openUrlT(key, "http://example.com/");
        assertNull(shadowOf(game).getNextStartedActivity());
        bridge.openUrlT(key, "https://example.com/");
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals("https://example.com/", view.getDataString());
    }

    @Test
    public void browserReportsItsState() {
        WebView browser = openBrowser();
        // Calling the client's onPageFinished acts as the load ending; the overlay tells the phone
        // page through a gtanetWeb script.
        shadowOf(browser).getWebViewClient().onPageFinished(browser, "https://example.com/");
        String state = scriptsWith("gtanetWeb").get(0);
        assertTrue(state, state.contains("state") && state.contains("example.com"));
    }

    @Test
    public void browserCrashEndsItsFullScreenView() {
        WebView browser = openBrowser();
        ViewGroup layout = game.findViewById(R.id.ui_layout);
        View video = new View(game);
        boolean[] ended = {false};
        // The full-screen view goes into the ui layout; a render-process crash must remove it and
        // run its end callback.
        shadowOf(browser).getWebChromeClient().onShowCustomView(video, () -> ended[0] = true);
        assertSame(layout, video.getParent());
        shadowOf(browser).getWebViewClient().onRenderProcessGone(browser, null);
        assertNull(video.getParent());
        assertTrue(ended[0]);
    }

    @Test
    public void browserReportsBlockedScheme() {
        openPhone(true);
        bridge.webT(bridge.hello(), "{\"op\":\"open\",\"url\":\"intent://example.com/\"}");
        idle();
        assertTrue(scriptsWith("gtanetWeb").get(0).contains("blocked"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraPhotoIsUploadedAndAnswered() throws Exception {
        openPhone(true);
        String key = bridge.hello();
        // camShotT needs a running camera, so the engine's camera state is reported first.
        game.ui.onCamState("{\"on\":1}"); // as the engine reports a running camera
        // The upload URL must lie under base + "/api/phone/cam/upload?" for the shot to be taken.
        assertTrue(bridge.camShotT(key, base + "/api/phone/cam/upload?n=1"));
        String answer = await("cam-");
        assertTrue(answer, answer.contains("gtanetCam") && answer.contains("shot"));
        // The server keeps the thumbnail of each upload under a "-thumb.jpg" name, so one such
        // file shows the container carried a thumbnail.
        String[] stored = new File(StubServer.dataDir(), "uploads").list((d, n) -> n.endsWith("-thumb.jpg"));
        assertTrue(stored != null && stored.length > 0);
    }
}
