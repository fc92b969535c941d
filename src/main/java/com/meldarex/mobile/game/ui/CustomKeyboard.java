/*
 * Adds a chat input bar on top of the activity's content. The player picks a channel whose command
 * prefix is put in front of the text on send, and each sent line goes to a newest-first history
 * and then to the activity as an InputListener. ShowInputLayout and HideInputLayout toggle the
 * bar. On show, the bar is placed just below a chat box given as fractions of the root size, taken
 * from setChatBox, else from the activity's hudChatBox, else from FALLBACK_BOX. A tap outside the
 * bar, the channel strip and that box closes the chat. Unsent text is saved on hide and restored
 * on the next show.
 */
package com.meldarex.mobile.game.ui;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.meldarex.mobile.game.SAMP;

import java.text.Normalizer;
import java.util.ArrayList;

import vn.dornevio.game.R;

public class CustomKeyboard {

    /**
     * Each row holds the chip and button label, the command prefix put before sent text, and the
     * hint suffix. Row 0 has an empty prefix, so its text goes out unchanged. mChannel indexes
     * this array.
     */
    private static final String[][] CHANNELS = {
            {"Chat",  "",       ""},
            {"/me",   "/me",    "hành động"},
            {"/do",   "/do",    "mô tả"},
            {"/ame",  "/ame",   "hành động trên đầu"},
            {"OOC",   "/b",     "OOC gần bạn"},
            {"/l",    "/l",     "nói nhỏ"},
            {"/s",    "/s",     "hét to"},
            {"/g",    "/g",     "chat tổ chức"},
            {"/r",    "/r",     "bộ đàm tổ chức"},
            {"/pr",   "/pr",    "bộ đàm tần số"}
    };

    /**
     * Fraction of the root width where placeBar aims the bar's right edge; it goes past this when
     * needed to reach a 300 dp width.
     */
    private static final float BAR_RIGHT = 0.82f;

    private Activity mContext;
    private ConstraintLayout mRoot = null;

    private LinearLayout mInputLayout = null;
    private HorizontalScrollView mChannelScroll = null;
    private LinearLayout mChannelList = null;
    private EditText mInputEt = null;
    private TextView mChannelButton = null;

    private boolean mIsShowing = false;
    private int mChannel = 0;
    /**
     * Text left in the field when the bar was hidden, put back by ShowInputLayout.
     */
    private String mSavedInput = null;

    /**
     * Latest constructed instance, used by the static setChatBox to reposition the visible bar.
     */
    private static CustomKeyboard sInstance = null;

    private final int mMaxHistory = 20;
    private ArrayList<String> mInputHistory = null;
    /**
     * History cursor: 0 means the empty live line, and n shows mInputHistory.get(n - 1). It is
     * reset to 0 on show and hide.
     */
    private int mCurrentHistoryMessage = 0;

    /**
     * Holds x, y, width and height as fractions of the root view.
     */
    private static final float[] FALLBACK_BOX = {0.25f, 0f, 0.37f, 0.22f};
    /**
     * setChatBox replaces the whole array and chatBox reads it; volatile makes a write from
     * another thread visible to the reader.
     */
    private static volatile float[] sChatBox = null;

    public interface InputListener {
        void OnInputEnd(String message);
    }

    public CustomKeyboard(Activity context) {
        mContext = context;
        sInstance = this;

        // The root fills the screen, so its touch listener can see taps outside the bar.
        mContext.addContentView(mRoot = (ConstraintLayout) mContext.getLayoutInflater()
                .inflate(R.layout.layout_keyboard, null), new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));

        mInputLayout = mRoot.findViewById(R.id.main_input);
        mChannelScroll = mRoot.findViewById(R.id.main_channels_scroll);
        mChannelList = mRoot.findViewById(R.id.main_channels);
        mInputEt = mRoot.findViewById(R.id.main_et_input);
        mChannelButton = mRoot.findViewById(R.id.main_but_channel);

        View slash = mRoot.findViewById(R.id.main_but_input_slash);
        View send = mRoot.findViewById(R.id.main_but_send);
        View prev = mRoot.findViewById(R.id.main_but_input_prev);
        View next = mRoot.findViewById(R.id.main_but_input_next);

        mInputHistory = new ArrayList<>();

        // buildChannelList must run first, because showChannel recolours the chips by their index.
        buildChannelList();
        showChannel();

        mChannelButton.setOnClickListener(v ->
                mChannelScroll.setVisibility(mChannelScroll.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));

        // Adds one leading slash unless one is already there, then moves the cursor to the end.
        slash.setOnClickListener(v -> {
            String text = mInputEt.getText().toString();
            if (!text.startsWith("/")) {
                mInputEt.setText("/" + text);
            }
            mInputEt.setSelection(mInputEt.getText().length());
            mInputEt.requestFocus();
        });

        send.setOnClickListener(v -> submit());

        prev.setOnClickListener(v -> {
            // Steps toward older entries. With history ["c","b","a"] and cursor 0, one press shows
            // "c" (cursor 1) and the next shows "b"; it stops at the list size.
            if (mCurrentHistoryMessage >= mInputHistory.size()) {
                return;
            }
            mCurrentHistoryMessage++;
            mInputEt.setText(mInputHistory.get(mCurrentHistoryMessage - 1));
            mInputEt.setSelection(mInputEt.getText().length());
        });

        next.setOnClickListener(v -> {
            // Steps back toward the newest entry. Reaching 0 clears the field rather than
            // restoring what had been typed.
            if (mCurrentHistoryMessage <= 0) {
                return;
            }
            mCurrentHistoryMessage--;
            mInputEt.setText(mCurrentHistoryMessage == 0
                    ? ""
                    : mInputHistory.get(mCurrentHistoryMessage - 1));
            mInputEt.setSelection(mInputEt.getText().length());
        });

        mInputEt.setOnEditorActionListener((v, actionId, event) -> {
            // Several IME actions and a hardware Enter key-down all count as send; returning true
            // consumes the action.
            if (actionId == EditorInfo.IME_ACTION_SEND
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_GO
                    || actionId == EditorInfo.IME_ACTION_NEXT
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                submit();
                return true;
            }
            return false;
        });

        mRoot.setOnTouchListener((v, event) -> {
            // Only the first finger down while showing is checked, and returning false leaves the
            // touch unconsumed.
            if (mIsShowing && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                boolean onUi = contains(mInputLayout, event)
                        || contains(mChannelScroll, event);
                if (!onUi && !inChatBox(event)) {
                    closeChat();
                }
            }
            return false;
        });

        mRoot.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (!mIsShowing) {
                return;
            }
            // Only a real size change repositions the bar. placeBar is posted so it runs after
            // this layout pass and reads the new size.
            boolean resized = (r - l) != (or - ol) || (b - t) != (ob - ot);
            if (resized) {
                mRoot.post(() -> {
                    if (mIsShowing) {
                        placeBar();
                    }
                });
            }
        });

        // Starts hidden, which also stores the empty field as mSavedInput.
        HideInputLayout();
    }

    /* Đóng chat qua onEventBackPressed; nếu không gọi được thì tự ẩn thanh nhập */
    private void closeChat() {
        try {
            ((SAMP) mContext).onEventBackPressed();
        } catch (UnsatisfiedLinkError | ClassCastException e) {
            HideInputLayout();
        }
    }

    private boolean inChatBox(MotionEvent event) {
        int w = mRoot.getWidth();
        int h = mRoot.getHeight();
        // Before the first layout the root has no size, so no tap counts as inside the box.
        if (w <= 0 || h <= 0) {
            return false;
        }
        int[] loc = new int[2];
        mRoot.getLocationOnScreen(loc);
        // Converts the raw point to root fractions. For a root at (0,0) sized 2000x1000, a tap at
        // (600,150) gives 0.3 and 0.15, which is inside FALLBACK_BOX (x 0.25 to 0.62, y 0 to
        // 0.22). Right and bottom edges are exclusive.
        float fx = (event.getRawX() - loc[0]) / w;
        float fy = (event.getRawY() - loc[1]) / h;

        float[] b = chatBox();
        return fx >= b[0] && fx < b[0] + b[2] && fy >= b[1] && fy < b[1] + b[3];
    }

    public static void setChatBox(float nx, float ny, float nw, float nh) {
        // Rejects negative origins, non-positive sizes, boxes reaching past the root by more than
        // a small tolerance, and NaN, since every comparison with NaN is false. A rejected call
        // keeps the previous box.
        if (!(nx >= 0 && ny >= 0 && nw > 0 && nh > 0 && nx + nw <= 1.001f && ny + nh <= 1.001f)) {
            return;
        }
        sChatBox = new float[]{nx, ny, nw, nh};
        CustomKeyboard k = sInstance;
        if (k != null && k.mRoot != null) {
            // The reposition is posted to the root's thread and is skipped if the bar was hidden
            // in the meantime.
            k.mRoot.post(() -> {
                if (k.mIsShowing) {
                    k.placeBar();
                }
            });
        }
    }

    private float[] chatBox() {
        float[] live = sChatBox;
        if (live != null) {
            return live;
        }
        try {
            float[] hudBox = ((SAMP) mContext).hudChatBox();
            // The HUD box is used only when it has at least four entries with positive width and
            // height. Otherwise, or if the call throws one of the caught errors, FALLBACK_BOX
            // applies.
            if (hudBox != null && hudBox.length >= 4 && hudBox[2] > 0 && hudBox[3] > 0) {
                return hudBox;
            }
        } catch (UnsatisfiedLinkError | ClassCastException ignore) {
        }
        return FALLBACK_BOX;
    }

    private void placeBar() {
        int w = mRoot.getWidth();
        int h = mRoot.getHeight();
        if (w <= 0 || h <= 0) {
            // Before layout, the display size stands in for the root size.
            DisplayMetrics m = mContext.getResources().getDisplayMetrics();
            w = m.widthPixels;
            h = m.heightPixels;
        }
        float[] b = chatBox();
        // The left edge sits 4 dp left of the box but at least 4 dp from the screen edge, and the
        // top sits 3 dp under the box bottom. On 2000x1000 at density 1 with FALLBACK_BOX: left =
        // max(4, 500 - 4) = 496, top = 220 + 3 = 223, right = 1640, width = 1144.
        int left = Math.max(dp(4), Math.round(b[0] * w) - dp(4));
        int top = Math.round((b[1] + b[3]) * h) + dp(3);

        int right = Math.round(w * BAR_RIGHT);
        // A bar narrower than 300 dp is widened to left + 300 dp, capped 4 dp from the right edge,
        // so near that edge it can still end up narrower.
        if (right - left < dp(300)) {
            right = Math.min(w - dp(4), left + dp(300));
        }
        int width = right - left;

        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) mInputLayout.getLayoutParams();
        // Skips setLayoutParams when nothing changed, which avoids a needless layout request.
        if (lp.width == width && lp.leftMargin == left && lp.topMargin == top) {
            return;
        }
        lp.width = width;
        lp.leftMargin = left;
        // Sets the start margin along with the left margin so the offset holds whichever one the
        // layout resolves.
        lp.setMarginStart(left);
        lp.topMargin = top;
        mInputLayout.setLayoutParams(lp);
    }

    private void buildChannelList() {
        mChannelList.removeAllViews();
        for (int i = 0; i < CHANNELS.length; i++) {
            final int index = i;
            TextView chip = new TextView(mContext);
            chip.setText(CHANNELS[i][0]);
            chip.setTextColor(0xFFFFFFFF);
            chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            chip.setGravity(Gravity.CENTER);
            chip.setMinWidth(dp(40));
            chip.setPadding(dp(10), 0, dp(10), 0);
            chip.setBackgroundResource(i == mChannel ? R.drawable.gn_chat_chip : R.drawable.gn_chat_key);
            // Choosing a chip switches the channel, updates the button, hint and chip colours,
            // closes the strip and gives focus back to the field.
            chip.setOnClickListener(v -> {
                mChannel = index;
                showChannel();
                mChannelScroll.setVisibility(View.GONE);
                mInputEt.requestFocus();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Puts a 2 dp gap between chips, with none before the first.
            if (i > 0) {
                lp.setMarginStart(dp(2));
            }
            mChannelList.addView(chip, lp);
        }
    }

    private void showChannel() {
        mChannelButton.setText(CHANNELS[mChannel][0]);
        // The default channel shows white and every other channel green.
        mChannelButton.setTextColor(mChannel == 0 ? 0xFFFFFFFF : 0xFF4EF08F);
        mInputEt.setHint(mChannel == 0
                ? "Nhập tin nhắn..."
                : "Nhập tin nhắn " + CHANNELS[mChannel][2] + "...");
        for (int i = 0; i < mChannelList.getChildCount(); i++) {
            mChannelList.getChildAt(i).setBackgroundResource(
                    i == mChannel ? R.drawable.gn_chat_chip : R.drawable.gn_chat_key);
        }
    }

    private static boolean contains(View v, MotionEvent event) {
        // A null or hidden view never contains the point. Bounds are compared in raw screen
        // coordinates with exclusive right and bottom edges.
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return false;
        }
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        float x = event.getRawX();
        float y = event.getRawY();
        return x >= loc[0] && x < loc[0] + v.getWidth()
                && y >= loc[1] && y < loc[1] + v.getHeight();
    }

    private void submit() {
        // NFC joins letters and separate combining marks into single code points before trimming.
        String raw = mInputEt.getText() == null ? "" : composed(mInputEt.getText().toString()).trim();
        mInputEt.setText("");
        mChannelScroll.setVisibility(View.GONE);
        String cmd = CHANNELS[mChannel][1];
        // The prefix is added only to non-empty text that does not start with "/". On "/me",
        // "waves" becomes "/me waves", while "/help" is sent as is. Empty text is still passed on
        // as "".
        String out = (!raw.isEmpty() && !raw.startsWith("/") && !cmd.isEmpty())
                ? cmd + " " + raw : raw;
        OnInputEnd(out);
    }

    private static String composed(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFC);
    }

    /**
     * The activity must implement InputListener, or the cast throws. Empty messages are forwarded
     * but never stored.
     */
    private void OnInputEnd(String inputText) {
        if (!inputText.isEmpty()) {
            // History is capped at mMaxHistory: the oldest entry (the last one) is dropped before
            // the newest goes in at index 0. Duplicates are kept.
            if (mInputHistory.size() >= mMaxHistory) {
                mInputHistory.remove(mInputHistory.size() - 1);
            }
            mInputHistory.add(0, inputText);
        }
        ((InputListener) mContext).OnInputEnd(inputText);
    }

    public boolean IsShowing() {
        return mIsShowing;
    }

    public void ShowInputLayout() {
        mIsShowing = true;
        // placeBar runs before the bar becomes visible, so it appears at its final position.
        placeBar();
        mChannelScroll.setVisibility(View.GONE);
        mCurrentHistoryMessage = 0;

        if (mSavedInput != null) {
            mInputEt.setText(mSavedInput);
            mInputEt.setSelection(mInputEt.getText().length());
        }

        // Cancels any running animation, then fades the bar in from 6 dp above over 130 ms.
        mInputLayout.animate().cancel();
        mInputLayout.setAlpha(0f);
        mInputLayout.setTranslationY(-dp(6));
        mInputLayout.setVisibility(View.VISIBLE);
        mInputLayout.animate().alpha(1f).translationY(0f).setDuration(130).start();

        // Asks for the soft keyboard now and once more in a posted callback, which is skipped if
        // the bar was hidden in between.
        showSoftInput();
        mInputEt.post(() -> {
            if (mIsShowing) {
                showSoftInput();
            }
        });
    }

    public void HideInputLayout() {
        mCurrentHistoryMessage = 0;
        // Saves the unsent text so the next ShowInputLayout restores it.
        if (mInputEt.getEditableText() != null) {
            mSavedInput = mInputEt.getEditableText().toString();
        }

        // Hides the keyboard through whichever view holds focus, and does nothing when none does.
        if (mContext.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mContext.getCurrentFocus().getWindowToken(), 0);
        }

        mInputLayout.animate().cancel();
        mInputLayout.setVisibility(View.GONE);
        mChannelScroll.setVisibility(View.GONE);
        mIsShowing = false;
    }

    private void showSoftInput() {
        mInputEt.requestFocus();
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(mInputEt, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Converts dp to pixels for the current display, rounded to the nearest integer.
     */
    private int dp(float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, mContext.getResources().getDisplayMetrics()));
    }
}
