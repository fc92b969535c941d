/*
 * Builds a full-screen editor that lays a floating tool panel over a ControlsRadarView preview of
 * the control layout. onCreate loads the ControlsLayout settings, creates the views, attaches
 * listeners and ends with refreshControls. The selection comes from previewView, and the mode and
 * settings come from this activity; refreshControls reads all three, so it has to run after the
 * views and settings exist. markChanged sets the unsaved-edit flags, and confirmDiscard reads them
 * when the user leaves. applyPresetBounds turns the layout's safe-area fractions into pixel insets
 * on the preview.
 */
package com.dornevio.launcher.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.layout.BaseActivity;
import app.layout.ControlItem;
import app.layout.ControlsActionListener;
import app.layout.ControlsHolder;
import app.layout.ControlsLayout;
import app.layout.ControlsRadarView;
import app.layout.DialogBuilder;
import app.layout.DialogParams;
import app.layout.DiscardListener;
import app.layout.LauncherUtils;
import app.layout.LayoutChangeListener;
import app.layout.SensitivitySeekListener;
import app.layout.WindowInsetsListener;

import java.util.Locale;

import vn.dornevio.game.R;

/**
 * Full-screen editor for the on-screen control layout in foot, vehicle and
 * flight modes. Select a button to resize it with − / +; in flight mode the
 * slider sets the selected rotor's button visibility (opacity).
 */
public final class ControlsEditorActivity extends BaseActivity {

    /**
     * refreshControls only compares this with "foot" and "air", so any other value is shown as
     * vehicle mode. markChanged files that same value under the foot group.
     */
    public String mode = "foot";
    /**
     * confirmDiscard reads this to decide between finishing at once and asking first. markChanged
     * sets it together with one of the group flags below.
     */
    public boolean changed;
    // Which group has unsaved edits: flight, or foot/vehicle.
    public boolean footChanged, airChanged;

    // Lower bounds for the preview's insets.
    public int minLeft, minTop, minRight, minBottom;

    /**
     * Supplies the safe-area fractions, the layout-wide opacity, usesGameDefaults and controlStyle
     * that the methods below read.
     */
    public ControlsLayout settings;
    /**
     * Its selected item drives the size and opacity readouts. applyPresetBounds writes its four
     * insets.
     */
    public ControlsRadarView previewView;
    public LinearLayout buttonRow;
    /**
     * These fields are assigned only in onCreate, so refreshControls and styleButton need onCreate
     * to have run first.
     */
    public Button footButton, vehicleButton, airButton, minusButton, plusButton;
    public TextView valueLabel, hintLabel, opacityLabel;
    public SeekBar opacitySeekBar;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        settings = new ControlsLayout(this);
        // The load comes before the panel is built because the refreshControls call at the end of
        // onCreate reads settings.opacity.
        settings.load();

        FrameLayout root = new FrameLayout(this);
        previewView = new ControlsRadarView(this);
        // The preview is added first, so the panel added later is drawn on top of it in the
        // FrameLayout.
        root.addView(previewView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Floating panel: mode switcher + edit bar, sensitivity slider and hint.
        LinearLayout modeLayer = LauncherUtils.createVerticalLayout(this);
        modeLayer.setGravity(Gravity.CENTER_HORIZONTAL);
        buttonRow = LauncherUtils.createHorizontalLayout(this);
        // The ARGB colour has alpha 0xD9, about 85% opaque, so the preview stays faintly visible
        // behind the bar. The slider row uses the same background.
        buttonRow.setBackground(LauncherUtils.createRoundedDrawable(0xD90A0C10, 14, this));
        int pad = LauncherUtils.dpToPx(6f,this);
        buttonRow.setPadding(pad,pad,pad,pad);

        footButton = createButton("\u0110I B\u1ed8");
        vehicleButton = createButton("TRONG XE");
        airButton = createButton("M\u00c1Y BAY");

        // Size row (selected piece).
        minusButton = createButton("−"); valueLabel = LauncherUtils.createTextView(this, "—", 12f, getColor(R.color.gn_text), R.font.montserrat_bold);
        valueLabel.setGravity(Gravity.CENTER); plusButton = createButton("+");

        // Edit row (reset / cancel / save).
        Button resetButton = createButton("M\u1eb6C \u0110\u1ecaNH");
        Button cancelButton = createButton("H\u1ee6Y");
        Button saveButton = LauncherUtils.createActionButton(this, "L\u01afU", true);
        // Both minimums are set because TextView and View each keep their own minimum height.
        // createButton does the same for the other buttons.
        saveButton.setTextSize(12.0f); saveButton.setMinHeight(LauncherUtils.dpToPx(38f,this)); saveButton.setMinimumHeight(LauncherUtils.dpToPx(38f,this));

        // The value h matches the 38 dp minimum from createButton, so every item in the row has
        // the same height.
        int h = LauncherUtils.dpToPx(38f, this);
        // The left margins are 0 for the first item, 6 dp between items of one group, and 16 dp
        // before the size group and the edit group.
        buttonRow.addView(footButton, createButtonParams(ViewGroup.LayoutParams.WRAP_CONTENT, h, 0));
        buttonRow.addView(vehicleButton, createButtonParams(ViewGroup.LayoutParams.WRAP_CONTENT, h, 6));
        buttonRow.addView(airButton, createButtonParams(ViewGroup.LayoutParams.WRAP_CONTENT, h, 6));
        buttonRow.addView(minusButton, createButtonParams(h, h, 16));
        // A fixed 52 dp width keeps the row from shifting when the text changes between "—" and a
        // value such as "125%".
        buttonRow.addView(valueLabel, createButtonParams(LauncherUtils.dpToPx(52f,this), h, 4));
        buttonRow.addView(plusButton, createButtonParams(h, h, 4));
        buttonRow.addView(resetButton, createButtonParams(ViewGroup.LayoutParams.WRAP_CONTENT, h, 16));
        buttonRow.addView(cancelButton, createButtonParams(ViewGroup.LayoutParams.WRAP_CONTENT, h, 6));
        buttonRow.addView(saveButton, createButtonParams(ViewGroup.LayoutParams.WRAP_CONTENT, h, 6));
        // Scrolls the row when it is wider than the screen.
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroller.addView(buttonRow, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        modeLayer.addView(scroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Opacity slider.
        LinearLayout sliderRow = LauncherUtils.createHorizontalLayout(this);
        sliderRow.setGravity(Gravity.CENTER_VERTICAL);
        sliderRow.setBackground(LauncherUtils.createRoundedDrawable(0xD90A0C10, 14, this));
        sliderRow.setPadding(LauncherUtils.dpToPx(12f,this),LauncherUtils.dpToPx(2f,this),LauncherUtils.dpToPx(8f,this),LauncherUtils.dpToPx(2f,this));
        opacityLabel = LauncherUtils.createTextView(this, "", 11f, getColor(R.color.gn_text), R.font.montserrat_bold);
        // A fixed 128 dp width stops the slider from moving as the percentage text grows or
        // shrinks.
        LinearLayout.LayoutParams labelLp = createButtonParams(LauncherUtils.dpToPx(128f, this), ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        sliderRow.addView(opacityLabel,labelLp);
        opacitySeekBar = new SeekBar(this);
        // 70 steps cover opacities 30 to 100 through the offset of 30 used in refreshControls.
        opacitySeekBar.setMax(70);
        LinearLayout.LayoutParams seekBarLp = createButtonParams(LauncherUtils.dpToPx(220, this), LauncherUtils.dpToPx(32f, this), 4);
        sliderRow.addView(opacitySeekBar, seekBarLp);
        LinearLayout.LayoutParams sliderRowParams = LauncherUtils.createLayoutParams(this,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,6,0,0);
        modeLayer.addView(sliderRow,sliderRowParams);

        // Instruction line.
        hintLabel = LauncherUtils.createTextView(this, "", 11f, getColor(R.color.gn_text), R.font.montserrat_bold);
        hintLabel.setGravity(Gravity.CENTER);
        // The hint has no background of its own, so the shadow keeps it readable over the preview.
        hintLabel.setShadowLayer(LauncherUtils.dpToPx(3, this), 0, LauncherUtils.dpToPx(1, this), 0xCC000000);
        LinearLayout.LayoutParams hintParams = LauncherUtils.createLayoutParams(this,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,6,0,0);
        modeLayer.addView(hintLabel,hintParams);

        FrameLayout.LayoutParams overlayLp = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        overlayLp.topMargin = LauncherUtils.dpToPx(10.0f,this);
        root.addView(modeLayer,overlayLp);
        setContentView(root);

        // Each control gets a ControlsActionListener bound to this activity with its own integer
        // code. The reset, cancel and save buttons are locals, so these listeners are the only
        // links to them.
        footButton.setOnClickListener(new ControlsActionListener(this, 3));
        vehicleButton.setOnClickListener(new ControlsActionListener(this, 4));
        airButton.setOnClickListener(new ControlsActionListener(this, 5));
        minusButton.setOnClickListener(new ControlsActionListener(this, 6));
        plusButton.setOnClickListener(new ControlsActionListener(this, 7));
        resetButton.setOnClickListener(new ControlsActionListener(this, 0));
        cancelButton.setOnClickListener(new ControlsActionListener(this, 1));
        saveButton.setOnClickListener(new ControlsActionListener(this, 2));
        opacitySeekBar.setOnSeekBarChangeListener(new SensitivitySeekListener(0,this));

        // The preview gets a ControlsHolder bound to this activity, with code 8.
        previewView.host = new ControlsHolder(8,this);
        previewView.setOnApplyWindowInsetsListener(new WindowInsetsListener(0,this));

        // The view's size is only final after layout, and changes again on resize.
        previewView.addOnLayoutChangeListener(new LayoutChangeListener(0,this));
        // Immersive sticky fullscreen with hidden navigation.
        getWindow().getDecorView().setSystemUiVisibility(7942);
        refreshControls();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flags are set again each time focus returns, for example after the discard dialog
        // closes.
        if (hasFocus) getWindow().getDecorView().setSystemUiVisibility(7942);
    }

    /**
     * The back key goes through confirmDiscard instead of finishing at once, so unsaved edits are
     * not lost without a prompt.
     */
    @Override public void onBackPressed() { confirmDiscard(); }

    /** Sizes the preview's insets from the layout fractions, never below the minimums. */
    public final void applyPresetBounds() {
        // Both sizes are at least 1, because the view reports 0 before its first layout. For
        // example, safeLeft 0.05 on a 1920 px width gives 96, and a minLeft of 120 raises that
        // to 120.
        int width = Math.max(1, previewView.getWidth());
        int height = Math.max(1, previewView.getHeight());
        previewView.insetLeft = Math.max(minLeft, Math.round(settings.safeLeft * (float) width));
        previewView.insetTop = Math.max(minTop, Math.round(settings.safeTop * (float) height));
        previewView.insetRight = Math.max(minRight, Math.round(settings.safeRight * (float) width));
        previewView.insetBottom = Math.max(minBottom, Math.round(settings.safeBottom * (float) height));
        // Items are laid out again against the new insets, the selection is cleared, and then the
        // view is redrawn.
        previewView.relayoutItems(false);
        previewView.select(null, false);
        previewView.invalidate();
    }

    /** Leaving with unsaved changes asks first. */
    public final void confirmDiscard() {
        // With no edits the activity finishes directly and no dialog is built.
        if (!changed) { finish(); return; }
        DialogBuilder builder = new DialogBuilder(this);
        DialogParams params = builder.params;
        params.titleText = "B\u1ece THAY \u0110\u1ed4I?";
        params.messageText = "B\u1ed1 c\u1ee5c \u0111i\u1ec1u khi\u1ec3n v\u1eeba ch\u1ec9nh ch\u01b0a \u0111\u01b0\u1ee3c l\u01b0u.";
        params.positiveText = "B\u1ece THAY \u0110\u1ed4I";
        // Only the positive button gets a listener, a DiscardListener with code 0. The negative
        // button is given text only.
        params.positiveListener = new DiscardListener(this, 0);
        params.negativeText = "\u1ede L\u1ea0I";
        builder.create().show();
    }

    /** Marks the layout as edited, for flight or for the foot/vehicle group. */
    public final void markChanged() {
        changed = true;
        // For example, an edit in mode "vehicle" sets footChanged, so foot and vehicle share one
        // flag while flight has its own.
        if ("air".equals(mode)) {
            airChanged = true;
            return;
        }
        footChanged = true;
    }

    /** Updates mode buttons, size/opacity readouts and the hint for the current selection. */
    public final void refreshControls() {
        boolean foot = "foot".equals(mode), air = "air".equals(mode);
        styleButton(footButton, foot);
        // Vehicle is highlighted whenever the mode is neither foot nor air, which matches how
        // markChanged groups it.
        styleButton(vehicleButton, !foot && !air);
        styleButton(airButton, air);
        ControlItem selected = previewView.selected;
        minusButton.setEnabled(selected != null);
        plusButton.setEnabled(selected != null);
        // With no selection, minus and plus are disabled and dimmed to 40%.
        minusButton.setAlpha(selected != null ? 1f : 0.4f);
        plusButton.setAlpha(selected != null ? 1f : 0.4f);
        // A scale of 1.25 shows as "125%", and with nothing selected the label shows "—".
        valueLabel.setText(selected != null ? Math.round(selected.scale * 100.0f) + "%" : "—");
        // A rotor's own opacity applies only in flight mode; otherwise the layout's is shown.
        int opacity = air && selected != null
        ? (selected.opacity > 0 ? selected.opacity : settings.opacity)
        : settings.opacity;
        // Locale.US keeps the digits ASCII, so an opacity of 65 ends the label with "65%". Flight
        // mode with no selection shows a dash.
        opacityLabel.setText(air && selected == null ? "ĐỘ RÕ NÚT  —" : String.format(Locale.US, "ĐỘ RÕ NÚT  %d%%", opacity));
        // The slider stays enabled in foot and vehicle modes. In flight mode it is enabled only
        // while a rotor is selected, and otherwise it is also faded to 35%.
        opacitySeekBar.setEnabled(!air || selected != null);
        opacitySeekBar.setAlpha(air && selected == null ? 0.35f : 1.0f);
        // The slider runs from 0 to 70 for opacities 30 to 100.
        if (opacitySeekBar.getProgress() != opacity - 30) opacitySeekBar.setProgress(opacity - 30);
        // The hint depends on the mode and the selection. Flight mode always adds a second
        // explanatory line; foot and vehicle with no selection get a mode title plus a tap prompt;
        // any selection in foot or vehicle shows the item's label with the drag and size hints.
        String hint;
        // The tail is appended only when settings.usesGameDefaults is false, in both the flight
        // hint and the no-selection hint.
        String tail = "\nVị trí mặc định ước tính: vào game một lần để xem đúng như trên máy này";
        if (air) hint = (selected != null
        ? selected.label + "  ·  kéo để đổi vị trí  ·  − / + để đổi cỡ  ·  thanh dưới: độ rõ của nút"
        : "Chạm một nút xoay để chọn  ·  LƯU riêng cho MÁY BAY")
        + "\n2 nút xoay chỉ có trên trực thăng; bay bằng joystick của TRONG XE. Thả lên joystick hay nút khác: tự dời ra chỗ trống gần nhất."
        + (settings.usesGameDefaults ? "" : tail);
        else if (selected != null) hint = selected.label + "  ·  kéo để đổi vị trí  ·  − / + để đổi cỡ";
        else { hint = foot ? "Điều khiển khi ĐI BỘ"
        : "Điều khiển khi LÁI XE  ·  lái bằng " + ("buttons".equals(settings.controlStyle) ? "nút << >>" : "Joystick tròn") + " (đổi ở CÀI ĐẶT)";
        // The tail line is left out when the game's own defaults were read.
        hint += "  ·  chạm một nút để chọn" + (settings.usesGameDefaults ? "" : tail); }
        // Only the text changes here; the label's style is fixed in onCreate.
        hintLabel.setText(hint);
    }

    /** Primary look for the active mode button, secondary otherwise. */
    public final void styleButton(Button button, boolean primary) {
        // The active button gets the primary background with the background colour as text, and
        // the others get the secondary pair.
        button.setBackgroundResource(primary ? R.drawable.gn_btn_primary : R.drawable.gn_btn_secondary);
        button.setTextColor(getColor(primary ? R.color.gn_bg : R.color.gn_text));
    }

    /** Compact button for the editor bar. */
    public final Button createButton(String text) {
        Button button = LauncherUtils.createActionButton(this, text, false);
        button.setTextSize(12.0f);
        button.setMinHeight(LauncherUtils.dpToPx(38.0f,this));
        button.setMinimumHeight(LauncherUtils.dpToPx(38.0f,this));
        // Zero minimum widths let single-character labels such as "−" fit the square h × h params.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        // Only horizontal padding is set, so the 38 dp height and centred text decide the vertical
        // look.
        button.setPadding(LauncherUtils.dpToPx(12.0f,this),0,LauncherUtils.dpToPx(12.0f,this),0);
        return button;
    }

    /** Params of the given size with a left margin in dp. */
    public final LinearLayout.LayoutParams createButtonParams(int width, int height, int leftMarginDp) {
        // Width and height are used as given, either pixels or LayoutParams constants; only the
        // margin is converted from dp.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
        lp.leftMargin = LauncherUtils.dpToPx(leftMarginDp, this);
        return lp;
    }
}
