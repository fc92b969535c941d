/*
 * Checks the bundled loading page: a state from the game waits until the page's host says ready,
 * and the page's retry and quit calls reach the game.
 */
package com.meldarex.mobile.game.ui;

import static com.meldarex.mobile.game.ui.GameRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.meldarex.mobile.game.SAMP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = GameRun.class)
public class LoadingScreenTest {
    private static LoadingScreen.Host host(SAMP game) {
        // The page is found by its asset URL under the decor view, and its host is the
        // "GTANetLoadingHost" bridge.
        WebView page = page(game.getWindow().getDecorView(), "file:///android_asset/gtanet/ui/loading/index.html");
        return (LoadingScreen.Host) shadowOf(page).getJavascriptInterface("GTANetLoadingHost");
    }

    @Test
    public void stateReachesPageOnceReady() {
        SAMP game = startGame();
        game.onLoadingMessage("{\"t\":\"state\",\"s\":\"connect\",\"d\":\"server\"}");
        // Before ready nothing is evaluated; afterwards the held state arrives as one
        // GTANetLoading.state call with both fields quoted.
        assertTrue(scriptsWith("GTANetLoading").isEmpty());
        host(game).ready();
        idle();
        assertEquals("GTANetLoading.state(\"connect\",\"server\")", scriptsWith("GTANetLoading").get(0));
    }

    @Test
    public void pageRetryAndQuitReachGame() {
        SAMP game = startGame();
        LoadingScreen.Host host = host(game);
        host.retry();
        assertTrue(logged("loading retry"));
        host.quit();
        // quit is posted, so the looper must run before the game is finishing.
        idle();
        assertTrue(game.isFinishing());
    }
}
