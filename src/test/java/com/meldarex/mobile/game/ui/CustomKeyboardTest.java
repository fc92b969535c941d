/*
 * Starts the game through GameRun and checks the chat input bar: text sent after choosing the
 * second channel button is logged with that channel's prefix, and a touch near the root's far
 * corner hides the bar.
 */
package com.meldarex.mobile.game.ui;

import static com.meldarex.mobile.game.ui.GameRun.*;
import static org.junit.Assert.*;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.meldarex.mobile.game.SAMP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import vn.dornevio.game.R;

/**
 * GameRun is installed as a shadow and, through the static import, also supplies startGame and
 * logged.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = GameRun.class)
public class CustomKeyboardTest {
    @Test
    public void chatLineGoesOutWithChannelPrefix() {
        SAMP game = startGame();
        // The bar has to be shown before its channel buttons and text field are used.
        game.keyboard.ShowInputLayout();
        assertTrue(game.keyboard.IsShowing());
        ((ViewGroup) game.findViewById(R.id.main_channels)).getChildAt(1).performClick(); // "/me"
        ((EditText) game.findViewById(R.id.main_et_input)).setText("waves");
        game.findViewById(R.id.main_but_send).performClick();
        assertTrue(logged("chat /me waves"));
    }

    @Test
    public void tapOutsideClosesBar() {
        SAMP game = startGame();
        game.keyboard.ShowInputLayout();
        View root = (View) game.findViewById(R.id.main_input).getParent();
        // Taking 99% of each side puts the touch just inside the root's bottom-right corner.
        float x = root.getWidth() * 0.99f, y = root.getHeight() * 0.99f;
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        assertFalse(game.keyboard.IsShowing());
    }
}
