/*
 * Tests GameHudOverlay, a WebView page on the game screen driven through its GTANetHud bridge.
 * hudWith starts the game and sends one message before the page says ready, so each test begins
 * with a queued message. After bridge.ready() and idle(), queued messages reach the page as
 * gtanetReceive scripts. Other tests cover the queue limit, which page commands reach the game,
 * touches passing through outside hit rects, placing the chat bar, and screenshot upload to the
 * server's own address only.
 */
package com.meldarex.mobile.game.ui;

import static com.meldarex.mobile.game.ui.GameRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.webkit.WebView;

import com.meldarex.mobile.game.SAMP;

import java.io.File;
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
public class GameHudOverlayTest {
    private SAMP game;
    private WebView hud;
    private GameHudOverlay.Bridge bridge;

    /**
     * The message is sent before the bridge is fetched, so it stays queued until ready() is
     * called.
     */
    private void hudWith(String message) {
        game = startGame();
        game.onHudMessage(message);
        // page looks up the WebView in ui_layout that shows this URL.
        hud = page(game.findViewById(R.id.ui_layout), base + "/ui/damagelog/");
        // The bridge is the object registered on the page as the GTANetHud JavaScript interface.
        bridge = (GameHudOverlay.Bridge) shadowOf(hud).getJavascriptInterface("GTANetHud");
    }

    @Test
    public void messageWaitsForReadyAndPageCommandReachesGame() {
        hudWith("{\"t\":\"st\",\"hp\":50}");
        // Nothing is sent to the page before it reports ready.
        assertTrue(scriptsWith("gtanetReceive").isEmpty());
        bridge.ready();
        idle();
        assertTrue(scriptsWith("gtanetReceive").get(0).contains("hp"));
        bridge.command("/phone");
        bridge.command("/kick");
        // /phone reaches the game as a hud command, while /kick is not logged in any form.
        assertTrue(logged("hud command /phone"));
        assertFalse(logged("/kick"));
    }

    @Test
    public void queueKeepsTheNewest64() {
        hudWith("{\"t\":\"m\",\"n\":0}");
        // 70 messages go in, n = 0 to 69; keeping the newest 64 drops n = 0 to 5, so the first one
        // delivered is n = 6, with its quotes escaped inside the script.
        for (int i = 1; i < 70; i++) game.onHudMessage("{\"t\":\"m\",\"n\":" + i + "}");
        bridge.ready();
        idle();
        List<String> got = scriptsWith("gtanetReceive");
        assertEquals(64, got.size());
        assertTrue(got.get(0).contains("\\\"n\\\":6}"));
    }

    @Test
    public void touchesPassThroughOutsideHitRects() {
        hudWith("{\"t\":\"st\"}");
        // One hit rect; (150,150) lies outside it and (10,10) inside it.
        bridge.setHitRects("[[0,0,100,50]]");
        idle();
        boolean[] touched = {false};
        hud.setOnTouchListener((v, e) -> touched[0] = true);
        // Outside the rects the WebView does not take the touch, and its listener never runs.
        assertFalse(hud.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 150, 0)));
        assertFalse(touched[0]);
        assertTrue(hud.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
    }

    @Test
    public void chatTapOpensTheBarUnderTheChatBox() {
        hudWith("{\"t\":\"st\"}");
        bridge.ready();
        android.view.View bar = game.findViewById(R.id.main_input);
        // Starting at -1 lets the first pass accept any non-negative margin.
        int lastLeft = -1;
        for (double x : new double[] {0.1, 0.5}) {
            // Only the first argument changes, from 0.1 to 0.5, so the bar's left margin must
            // grow.
            bridge.setChatLayout(x, 0.2, 0.3, 0.1);
            bridge.chatTap();
            idle();
            android.view.ViewGroup.MarginLayoutParams placed = (android.view.ViewGroup.MarginLayoutParams) bar.getLayoutParams();
            assertTrue(placed.leftMargin > lastLeft && placed.topMargin > 0);
            // Left and top must match the margins, which shows the layout pass ran with the new
            // values.
            assertEquals(placed.leftMargin, bar.getLeft());
            assertEquals(placed.topMargin, bar.getTop());
            lastLeft = placed.leftMargin;
        }
        assertTrue(game.keyboard.IsShowing());
    }

    @Test
    public void squareWithoutRendererGoesToHudPage() {
        // With no renderer, the sqtv message must reach the page as a script like any other.
        hudWith("{\"t\":\"sqtv\",\"on\":1,\"id\":\"dQw4w9WgXcQ\"}");
        bridge.ready();
        idle();
        assertFalse(scriptsWith("sqtv").isEmpty());
    }

    /**
     * Native graphics mode draws real pixels, so the screenshot has content to upload.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotIsUploadedAndAnswered() throws Exception {
        hudWith("{\"t\":\"st\"}");
        bridge.ready();
        idle();
        // The upload URL is on the server's own base address.
        bridge.xshot(base + "/api/phone/xp/upload?n=1");
        String answer = await("xshotdone");
        // The answer, used as the failure message, must name an xp- upload.
        assertTrue(answer, answer.contains("xp-"));
        // The server stores uploads under its data dir, and at least one xp- file must be there.
        String[] stored = new File(StubServer.dataDir(), "uploads").list((d, n) -> n.startsWith("xp-"));
        assertTrue(stored != null && stored.length > 0);
    }

    @Test
    public void screenshotToAnotherAddressIsRefused() throws Exception {
        hudWith("{\"t\":\"st\"}");
        bridge.ready();
        idle();
        // A host other than the server's is answered with bad_url.
        bridge.xshot("https://elsewhere.example/api/phone/xp/upload?n=1");
        assertTrue(await("xshotdone").contains("bad_url"));
    }
}
