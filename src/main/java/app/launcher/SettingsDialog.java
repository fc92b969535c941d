/*
 * Builds a two-pane settings dialog: a left rail of five section tabs and a right pane whose
 * scroll view shows one section page at a time, built on first use, above a footer with a status
 * line and two buttons. The constructor first sets the working fields from LauncherPrefs. When a
 * Bundle is given, it then overrides them from that Bundle, and only after that builds the views,
 * so every widget starts from the restored values. Listener objects receive this instance and
 * change the working fields. refreshStatus compares those fields with the stored preferences to
 * show whether unsaved changes exist. Layout choices branch on compact, wide and availableWidthDp,
 * which must stay in step with the padding and rail widths used when building the root.
 */
package app.launcher;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dornevio.launcher.ui.MainActivity;

import app.layout.BackgroundTask2;
import app.layout.SwitchRunnable;

import org.json.JSONObject;

import vn.dornevio.game.R;

import static app.layout.LauncherUtils.badge;
import static app.layout.LauncherUtils.concat;
import static app.layout.LauncherUtils.createHorizontalLayout;
import static app.layout.LauncherUtils.createLayoutParams;
import static app.layout.LauncherUtils.createLetterSpacedLabel;
import static app.layout.LauncherUtils.createSingleLineLabel;
import static app.layout.LauncherUtils.createVerticalLayout;
import static app.layout.LauncherUtils.divider;
import static app.layout.LauncherUtils.dividerParams;
import static app.layout.LauncherUtils.dpToPx;
import static app.layout.LauncherUtils.font;
import static app.layout.LauncherUtils.header;
import static app.layout.LauncherUtils.isLargeScreen;
import static app.layout.LauncherUtils.isSmallScreen;
import static app.layout.LauncherUtils.note;
import static app.layout.LauncherUtils.secondaryButton;
import static app.layout.LauncherUtils.setTextIfChanged;
import static app.layout.LauncherUtils.setupRoot;
import static app.layout.LauncherUtils.switchRow;

public final class SettingsDialog {
    public final MainActivity activity;
    public final LauncherPrefs settingsStore;
    /**
     * The mainActivity field of this IniFile is read as a MainActivity when the support page looks for
     * release data.
     */
    public final IniFile host;
    public final Dialog dialog;
    /**
     * Themed context taken from the dialog and used for every view built here, so resources
     * resolve against the dialog's theme.
     */
    public final Context context;
    public final boolean compact;
    /**
     * Spacing of 8dp when compact and 12dp otherwise. It is the content pane's left margin, the
     * space between stacked cards and the space between the side-by-side scale and FPS cards.
     */
    public final int gap;
    /**
     * Cache of built section pages, indexed 0-4 in tab order. An entry stays null until its tab is
     * first selected and is reused after that instead of being rebuilt.
     */
    public final View[] sections = new View[5];
    public final TextView[] navTabs = new TextView[5];
    /**
     * Footer label whose text, colour and alpha are rewritten by refreshStatus.
     */
    public final TextView statusText;

    /**
     * Working values edited through the widgets. They can differ from storage until something
     * writes them back, and refreshStatus measures that difference.
     */
    public String graphicsPreset;
    public int renderScaleIndex;
    /**
     * A rate value: the saved-state restore and the FPS group both compare it directly with
     * entries of FRAME_RATES.
     */
    public int fpsLimit;
    public boolean showFps;
    public boolean androidKeyboard;
    public boolean voiceChat;
    public boolean modSkybox, modStreet, modSnow, modSnowFall;
    public int selectedSection;
    /**
     * Restored vertical scroll position of the content pane, zero when there is none.
     */
    public int scrollOffset;
    public final ScrollView contentScroll;

    /**
     * SECTION_IDS, SECTION_ICONS and SECTION_LABELS are parallel arrays sharing indexes 0-4. These
     * are the section numbers selectSection branches on, with 0 built by its final else branch.
     */
    public static final int[] SECTION_IDS = {R.id.gn_set_nav_graphics, R.id.gn_set_nav_mods,
            R.id.gn_set_nav_controls, R.id.gn_set_nav_chat, R.id.gn_set_nav_support};
    public static final int[] SECTION_ICONS = {R.drawable.ic_gn_set_graphics, R.drawable.ic_gn_layers,
            R.drawable.ic_gn_set_controls, R.drawable.ic_gn_set_chat, R.drawable.ic_gn_set_support};
    public static final String[] SECTION_LABELS = {"\u0110\u1ed2 H\u1eccA", "MOD \u0110\u1ed2 H\u1eccA",
            "\u0110I\u1ec0U KHI\u1ec2N", "CHAT & VOICE", "H\u1ed6 TR\u1ee2"};
    /**
     * GRAPHICS_IDS are the values compared with graphicsPreset, and GRAPHICS_LABELS holds the
     * display text at the same index.
     */
    public static final String[] GRAPHICS_IDS = {"auto", "low", "medium", "high", "ultra"};
    public static final String[] GRAPHICS_LABELS = {"T\u1ef1 \u0111\u1ed9ng", "Th\u1ea5p",
            "Trung b\u00ecnh", "Cao", "R\u1ea5t cao"};
    /**
     * The ids are matched against TouchControls.steeringMode, and the labels are shown at the same
     * index.
     */
    public static final String[] STEERING_MODE_IDS = {"stick", "buttons"};
    public static final String[] STEERING_MODE_LABELS = {"Joystick tr\u00f2n (M\u1eb7c \u0111\u1ecbnh)",
            "N\u00fat m\u0169i t\u00ean tr\u00e1i/ph\u1ea3i (<< >>)"};

    public SettingsDialog(MainActivity activity, LauncherPrefs settingsStore, IniFile host, Bundle savedState) {
        this.activity = activity;
        this.settingsStore = settingsStore;
        this.host = host;
        graphicsPreset = settingsStore.getGraphicsQuality();
        SharedPreferences prefs = settingsStore.prefs;
        // The stored render_scale goes through snapPercent, then its position in
        // PERCENT_STEPS becomes the slider index. The loop has no break, so the last equal
        // entry wins. A value that is not found leaves index 0.
        int renderScale = LauncherUtils.snapPercent(prefs.getInt("render_scale", 0));
        int[] thresholds = LauncherUtils.PERCENT_STEPS;
        int scaleIndex = 0;
        for (int i = 0; i < 7; i++) {
            if (thresholds[i] == renderScale) {
                scaleIndex = i;
            }
        }
        renderScaleIndex = scaleIndex;
        fpsLimit = LauncherUtils.snapFrameRate(settingsStore.getFpsLimit());
        // These defaults must match the ones in refreshStatus, or a dialog opened with nothing
        // stored would at once report unsaved changes.
        showFps = prefs.getBoolean("show_fps", false);
        androidKeyboard = prefs.getBoolean("android_keyboard", true);
        voiceChat = prefs.getBoolean("voice_chat", true);
        modSkybox = prefs.getBoolean("mod_skybox", false);
        modStreet = prefs.getBoolean("mod_street", false);
        modSnow = prefs.getBoolean("mod_snow", false);
        modSnowFall = prefs.getBoolean("mod_snow_fall", true);
        if (savedState != null) {
            // Clamped to 0-4 so that selectSection can index sections and navTabs. For example, a
            // saved 7 becomes 4 and a saved -2 becomes 0.
            selectedSection = Math.max(0, Math.min(4, savedState.getInt("section", 0)));
            // The saved value falls back to the preference-derived preset when the key is absent.
            graphicsPreset = LauncherUtils.normalizeQuality(savedState.getString("gfx", graphicsPreset));
            // Clamped to 0-6, the seven positions of the scale slider.
            renderScaleIndex = Math.max(0, Math.min(6, savedState.getInt("scale", renderScaleIndex)));
            // The default is the prefs-derived value, so a missing key leaves it. A saved rate
            // that is not among the first three FRAME_RATES is ignored rather than clamped.
            int savedFps = savedState.getInt("fps", fpsLimit);
            int[] rates = LauncherUtils.FRAME_RATES;
            // only accept a saved value that is one of the offered limits
            for (int i = 0; i < 3; i++) {
                if (rates[i] == savedFps) {
                    fpsLimit = savedFps;
                    break;
                }
            }
            showFps = savedState.getBoolean("showFps", showFps);
            androidKeyboard = savedState.getBoolean("keyboard", androidKeyboard);
            voiceChat = savedState.getBoolean("voice", voiceChat);
            modSkybox = savedState.getBoolean("modSky", modSkybox);
            modStreet = savedState.getBoolean("modStreet", modStreet);
            modSnow = savedState.getBoolean("modSnow", modSnow);
            modSnowFall = savedState.getBoolean("snowFall", modSnowFall);
            // Negative values are raised to 0, and 0 means no scroll restore is posted later.
            scrollOffset = Math.max(0, savedState.getInt("scroll", 0));
        }

        // The dialog is created with the sheet theme before context is read from it, so every view
        // below inherits that theme.
        dialog = new Dialog(activity, R.style.Theme_DorneVio_Sheet);
        dialog.setTitle("C\u00e0i \u0111\u1eb7t GTA Network");
        context = dialog.getContext();
        compact = isSmallScreen(context);
        gap = dpToPx(compact ? 8 : 12, context);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setBaselineAligned(false);
        // The horizontal padding is 12dp compact or 16dp otherwise. availableWidthDp subtracts
        // twice this value, so the two must change together.
        int outer = dpToPx(compact ? 12 : 16, context);
        int padY = dpToPx(compact ? 8 : 14, context);
        root.setPadding(outer, padY, outer, padY);
        boolean wide = isLargeScreen(context);

        LinearLayout rail = createVerticalLayout(context);
        rail.setBackgroundResource(R.drawable.gn_set_rail);
        rail.setPadding(dpToPx(8, context), dpToPx(compact ? 8 : 12, context),
                dpToPx(8, context), dpToPx(8, context));
        ViewGroup titleRow = createHorizontalLayout(context);
        ImageView gearIcon = new ImageView(context);
        gearIcon.setImageResource(R.drawable.ic_gn_gear);
        gearIcon.setImageTintList(ColorStateList.valueOf(context.getColor(R.color.gn_green)));
        gearIcon.setBackgroundResource(R.drawable.gn_set_tile);
        int gearPad = dpToPx(8, context);
        gearIcon.setPadding(gearPad, gearPad, gearPad, gearPad);
        // Accessibility services skip the decorative gear icon.
        gearIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        titleRow.addView(gearIcon, new LinearLayout.LayoutParams(dpToPx(36, context), dpToPx(36, context)));
        ViewGroup titleStack = createVerticalLayout(context);
        TextView title = createLetterSpacedLabel(context, "C\u00c0I \u0110\u1eb6T", 15f, R.color.gn_ink, R.font.montserrat_black, 0.10f);
        // The label is created at 15sp and then resized to 15sp or 16.5sp depending on compact.
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, compact ? 15f : 16.5f);
        title.setSingleLine(true);
        titleStack.addView(title, new LinearLayout.LayoutParams(-2, -2));
        TextView sub = createLetterSpacedLabel(context, "GTA NETWORK", 8.5f, R.color.gn_green, R.font.montserrat_bold, 0.24f);
        sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8.5f);
        sub.setSingleLine(true);
        titleStack.addView(sub, createLayoutParams(context, -2, -2, 0, 3, 0, 0));
        titleRow.addView(titleStack, createLayoutParams(context, -2, -2, 10, 0, 0, 0));
        rail.addView(titleRow, createLayoutParams(context, -1, -2, 6, 0, 4, compact ? 6 : 12));
        ScrollView navScroll = new ScrollView(context);
        navScroll.setVerticalScrollBarEnabled(false);
        // No overscroll glow on the tab list.
        navScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        ViewGroup navStack = new NavColumn(context);
        for (int i = 0; i < 5; i++) {
            int icon = SECTION_ICONS[i];
            TextView tab = createSingleLineLabel(context, SECTION_LABELS[i], 11.5f, R.color.gn_dim, R.font.montserrat_bold);
            tab.setLetterSpacing(0.06f);
            tab.setGravity(Gravity.CENTER_VERTICAL);
            tab.setBackgroundResource(R.drawable.gn_set_nav);
            tab.setPadding(dpToPx(14, context), 0, dpToPx(8, context), 0);
            // A ColorStateList checks its entries in order, and the empty state set matches
            // anything, so the selected entry must come first. The selected tab gets gn_ink, and
            // every other tab gets gn_dim.
            tab.setTextColor(new ColorStateList(new int[][]{
                    new int[]{android.R.attr.state_selected}, new int[0]}, new int[]{
                    context.getColor(R.color.gn_ink), context.getColor(R.color.gn_dim)}));
            Drawable drawable = context.getDrawable(icon);
            // If the icon cannot be loaded, the tab shows text only and gets no icon tint.
            if (drawable != null) {
                // mutate gives this tab its own drawable state, so the tint applied below does not
                // reach other users of the same resource.
                drawable = drawable.mutate();
                // setCompoundDrawables draws with the bounds as given, so they are set to 18dp
                // square here; a drawable's bounds otherwise start empty.
                drawable.setBounds(0, 0, dpToPx(18, context), dpToPx(18, context));
                tab.setCompoundDrawables(drawable, null, null, null);
                tab.setCompoundDrawablePadding(dpToPx(10, context));
                tab.setCompoundDrawableTintList(new ColorStateList(new int[][]{
                        new int[]{android.R.attr.state_selected}, new int[0]}, new int[]{
                        context.getColor(R.color.gn_green), context.getColor(R.color.gn_muted)}));
            }
            tab.setClickable(true);
            tab.setFocusable(true);
            navTabs[i] = tab;
            tab.setId(SECTION_IDS[i]);
            // Each tab's listener carries its index, which becomes the section number passed on
            // selection.
            tab.setOnClickListener(new NavClickListener(this, i));
            // Every tab is 48dp tall and as wide as the rail.
            int height = dpToPx(48, context);
            navStack.addView(tab, new LinearLayout.LayoutParams(-1, height));
        }
        navScroll.addView(navStack, new FrameLayout.LayoutParams(-1, -2));
        // A height of 0 with weight 1 lets the tab list fill whatever rail height the title row
        // and the optional version label leave.
        rail.addView(navScroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        if (!compact) {
            TextView version = createLetterSpacedLabel(context, "PHI\u00caN B\u1ea2N 1.3.01", 9f, R.color.gn_muted, R.font.montserrat_bold, 0.16f);
            rail.addView(version, createLayoutParams(context, -2, -2, 8, 8, 0, 4));
        }
        // The rail is 176dp compact, 240dp wide or 204dp otherwise. availableWidthDp repeats the
        // same three numbers.
        int railWidth = dpToPx(compact ? 176 : (wide ? 240 : 204), context);
        root.addView(rail, new LinearLayout.LayoutParams(railWidth, -1));

        ViewGroup contentWrap = createVerticalLayout(context);
        contentScroll = new ScrollView(context);
        contentScroll.setId(R.id.gn_set_scroll);
        contentScroll.setVerticalScrollBarEnabled(false);
        contentScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // fillViewport stretches a short page to the full pane height.
        contentScroll.setFillViewport(true);
        contentScroll.setVerticalFadingEdgeEnabled(true);
        contentScroll.setFadingEdgeLength(dpToPx(18, context));
        // The scroll view takes all the height left above the divider and footer.
        contentWrap.addView(contentScroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        View divider = divider(context);
        // Math.max keeps the divider at least one pixel tall even where 1dp rounds to 0.
        contentWrap.addView(divider, createLayoutParams(context, -1, Math.max(1, dpToPx(1, context)), 2, compact ? 5 : 10, 2, 0));
        ViewGroup footer = createHorizontalLayout(context);
        statusText = createLetterSpacedLabel(context, "", compact ? 10.5f : 11.5f, R.color.gn_muted, R.font.montserrat_medium, 0f);
        statusText.setId(R.id.gn_set_status);
        statusText.setLineSpacing(dpToPx(2, context), 1f);
        footer.addView(statusText, createLayoutParams(context, 0, -2, 4, 0, 8, 0));
        ((LinearLayout.LayoutParams) statusText.getLayoutParams()).weight = 1f;
        SecondaryButton closeButton = secondaryButton(context, "\u0110\u00d3NG");
        closeButton.setId(R.id.gn_set_close);
        closeButton.setMinWidth(dpToPx(compact ? 104 : 124, context));
        // DialogButtonListener codes used in this class are 0 update, 1 close, 2 save, 3 controls
        // editor and 4 crash log, each tied to exactly one button.
        closeButton.setOnClickListener(new DialogButtonListener(this, 1));
        footer.addView(closeButton, new LinearLayout.LayoutParams(-2, dpToPx(48, context)));
        Button saveButton = new Button(context);
        saveButton.setText("L\u01afU");
        saveButton.setAllCaps(false);
        saveButton.setTextSize(14f);
        saveButton.setLetterSpacing(0.08f);
        // font may return null, and the button then keeps its default typeface.
        Typeface typeface = font(context, R.font.montserrat_black);
        if (typeface != null) {
            saveButton.setTypeface(typeface);
        }
        saveButton.setTextColor(context.getColor(R.color.gn_on_green));
        saveButton.setBackgroundResource(R.drawable.gn_btn_play);
        // Clearing the state list animator and the elevation removes the raised press shadow that
        // a Button otherwise gets.
        saveButton.setStateListAnimator(null);
        saveButton.setElevation(0f);
        saveButton.setSingleLine(true);
        saveButton.setGravity(Gravity.CENTER);
        // Both the TextView and View minimum heights are cleared, so the 48dp layout height given
        // below is the only height rule.
        saveButton.setMinHeight(0);
        saveButton.setMinimumHeight(0);
        saveButton.setPadding(dpToPx(22, context), 0, dpToPx(22, context), 0);
        saveButton.setId(R.id.gn_set_save);
        saveButton.setMinWidth(dpToPx(compact ? 132 : 164, context));
        saveButton.setOnClickListener(new DialogButtonListener(this, 2));
        int saveHeight = dpToPx(48, context);
        footer.addView(saveButton, createLayoutParams(context, -2, saveHeight, 10, 0, 0, 0));
        contentWrap.addView(footer, createLayoutParams(context, -1, -2, 0, compact ? 5 : 10, 0, 0));
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(0, -1, 1f);
        // The gap margin separates the content from the rail, and availableWidthDp adds the same
        // 8dp or 12dp.
        contentParams.leftMargin = gap;
        root.addView(contentWrap, contentParams);
        setupRoot(root);
        // Shows the restored section before setContentView. Its scrollTo(0, 0) resets the
        // position, which is why a restored offset is handled only afterwards.
        selectSection(selectedSection);
        if (scrollOffset > 0) {
            // The task is posted to contentScroll's queue, so it runs after this constructor has
            // returned and the content is attached, not immediately.
            contentScroll.post(new PostedTask(12, this));
        }
        // Computed from the restored values, so a recreated dialog with pending edits shows the
        // unsaved state right away.
        refreshStatus();
        dialog.setContentView(root);
        // A cancelable dialog can be dismissed with the back key.
        dialog.setCancelable(true);
    }

    /**
     * Marks the tab, builds the page for the section on its first visit and caches it, then swaps
     * it into contentScroll. section must be 0-4, since it indexes navTabs and sections directly;
     * the constructor clamps the restored value for this.
     */
    public final void selectSection(int section) {
        selectedSection = section;
        for (int i = 0; i < 5; i++) {
            // setSelected drives the colour and tint state lists attached to each tab.
            navTabs[i].setSelected(i == section);
        }
        if (sections[section] == null) {
            LinearLayout page;
            if (section == 1) {
                page = newSection();
                LinearLayout modCard = createVerticalLayout(context);
                modCard.setBackgroundResource(R.drawable.gn_set_card);
                // The mod card uses a tight 4dp padding instead of newCard's padding.
                modCard.setPadding(dpToPx(4, context), dpToPx(4, context), dpToPx(4, context), dpToPx(4, context));
                SwitchRow skyboxSwitch = switchRow(context, "MOD b\u1ea7u tr\u1eddi (Skybox)",
                        "B\u1ea7u tr\u1eddi m\u00e2y nh\u01b0 b\u1ea3n PC.", this.modSkybox);
                skyboxSwitch.setId(R.id.gn_set_mod_skybox);
                // SwitchListener codes used in this class are 0 voice, 1 keyboard, 2 skybox, 3
                // snow fall and 4 show FPS.
                skyboxSwitch.setOnCheckedChangeListener(new SwitchListener(2, this));
                modCard.addView(skyboxSwitch, new LinearLayout.LayoutParams(-1, -2));
                modCard.addView(divider(context), dividerParams(context));
                SwitchRow streetSwitch = switchRow(context, "MOD m\u1eb7t \u0111\u01b0\u1eddng HD (Street)",
                        "M\u1eb7t \u0111\u01b0\u1eddng HD nh\u01b0 b\u1ea3n PC. Ch\u1ec9 hi\u1ec7n \u1edf \u0111\u1ed3 h\u1ecda CAO v\u00e0 R\u1ea4T CAO.",
                        this.modStreet);
                streetSwitch.setId(R.id.gn_set_mod_street);
                SwitchRow snowSwitch = switchRow(context, "MOD tuy\u1ebft (m\u00f9a \u0111\u00f4ng)",
                        "\u0110\u01b0\u1eddng, m\u00e1i nh\u00e0, c\u00e2y c\u1ecf ph\u1ee7 tuy\u1ebft nh\u01b0 b\u1ea3n PC. "
                                + "B\u1eadt tuy\u1ebft th\u00ec t\u1eaft MOD m\u1eb7t \u0111\u01b0\u1eddng HD.",
                        this.modSnow);
                snowSwitch.setId(R.id.gn_set_mod_snow);
                SwitchRow snowFallSwitch = switchRow(context, "Tuy\u1ebft r\u01a1i",
                        "Tuy\u1ebft r\u01a1i nh\u1eb9, d\u00e0y h\u01a1n khi tr\u1eddi m\u01b0a. Kh\u00f4ng c\u00f3 \u1edf \u0111\u1ed3 h\u1ecda TH\u1ea4P.",
                        this.modSnowFall);
                snowFallSwitch.setId(R.id.gn_set_mod_snow_fall);
                // The snow-fall row starts enabled only when modSnow is on, and is dimmed to 0.45
                // alpha otherwise. SnowSwitchListener receives this row so it can change it later.
                snowFallSwitch.setEnabled(this.modSnow);
                snowFallSwitch.setAlpha(this.modSnow ? 1f : 0.45f);
                // These listeners are attached only after all four rows exist, because they hold
                // references to sibling rows. Attaching them after creation also keeps the initial
                // checked states from firing them.
                streetSwitch.setOnCheckedChangeListener(new StreetSwitchListener(this, snowSwitch));
                snowSwitch.setOnCheckedChangeListener(
                        new SnowSwitchListener(this, streetSwitch, snowFallSwitch));
                snowFallSwitch.setOnCheckedChangeListener(new SwitchListener(3, this));
                modCard.addView(streetSwitch, new LinearLayout.LayoutParams(-1, -2));
                modCard.addView(divider(context), dividerParams(context));
                modCard.addView(snowSwitch, new LinearLayout.LayoutParams(-1, -2));
                modCard.addView(divider(context), dividerParams(context));
                modCard.addView(snowFallSwitch, new LinearLayout.LayoutParams(-1, -2));
                appendCard(page, modCard);
                TextView modNote = note(context, "M\u1eb7c \u0111\u1ecbnh t\u1eaft. B\u1eadt c\u00f3 th\u1ec3 l\u00e0m gi\u1ea3m FPS. "
                        + "\u00c1p d\u1ee5ng t\u1eeb l\u1ea7n v\u00e0o game sau.");
                page.addView(modNote, createLayoutParams(context, -1, -2, 6, 10, 6, 0));
            } else if (section == 2) {
                page = newSection();
                LinearLayout editorCard = newCard();
                editorCard.addView(header(context, "KI\u1ec2U \u0110I\u1ec0U KHI\u1ec2N PH\u01af\u01a0NG TI\u1ec6N",
                        badge(context, "T\u1ef0 L\u01afU")), new LinearLayout.LayoutParams(-1, -2));
                SegmentedGroup steeringToggle = new SegmentedGroup(context);
                steeringToggle.setId(R.id.gn_set_steering);
                // The steering mode comes from a freshly loaded TouchControls, not from a working
                // field, so refreshStatus never counts it as an unsaved change.
                TouchControls controls = new TouchControls(activity);
                controls.load();
                String savedSteering = controls.steeringMode;
                for (int position = 0; position < 2; position++) {
                    View steeringRadio = steeringToggle.addOption(
                            STEERING_MODE_IDS[position],
                            STEERING_MODE_LABELS[position]);
                    // Only the option whose id equals the saved mode is checked. An unknown saved
                    // mode leaves both options unchecked.
                    if (STEERING_MODE_IDS[position].equals(savedSteering)) {
                        steeringToggle.check(steeringRadio.getId());
                    }
                }
                // RadioCheckListener code 1 is the steering group, and code 0 is the FPS group.
                steeringToggle.setOnCheckedChangeListener(new RadioCheckListener(this, 1));
                editorCard.addView(steeringToggle,
                        createLayoutParams(context, -1, -2, 0, 8, 0, 0));
                editorCard.addView(note(context, "T\u1ef1 l\u01b0u khi ch\u1ecdn. Joystick: k\u00e9o tr\u00e1i/ph\u1ea3i \u0111\u1ec3 \u0111\u00e1nh "
                                + "l\u00e1i, c\u00e0ng xa c\u00e0ng g\u1eaft. Ga, phanh gi\u1eef nguy\u00ean."),
                        createLayoutParams(context, -1, -2, 2, 7, 2, 0));
                appendCard(page, editorCard);
                LinearLayout customizeCard = newCard();
                LinearLayout customizeBody = createVerticalLayout(context);
                customizeBody.addView(header(context, "\u0110I\u1ec0U KHI\u1ec2N C\u1ea2M \u1ee8NG", null),
                        new LinearLayout.LayoutParams(-1, -2));
                customizeBody.addView(note(context,
                                "K\u00e9o th\u1ea3, \u0111\u1ed5i c\u1ee1 c\u00e1c n\u00fat v\u00e0 thanh ph\u00edm "
                                        + "ESC/TAB/Y/N\u2026 khi \u0111i b\u1ed9 v\u00e0 khi l\u00e1i xe. C\u00f3 n\u00fat "
                                        + "L\u01afU ri\u00eang trong m\u00e0n h\u00ecnh t\u00f9y ch\u1ec9nh."),
                        createLayoutParams(context, -1, -2, 0, 5, 0, 0));
                SecondaryButton customizeBtn = secondaryButton(context, "T\u00d9Y CH\u1ec8NH \u0110I\u1ec0U KHI\u1ec2N");
                customizeBtn.setId(R.id.gn_set_controls_editor);
                customizeBtn.setOnClickListener(new DialogButtonListener(this, 3));
                // buildActionRow decides between side-by-side and stacked placement from the
                // available width.
                customizeCard.addView(buildActionRow(customizeBody, customizeBtn),
                        new LinearLayout.LayoutParams(-1, -2));
                appendCard(page, customizeCard);
            } else if (section == 3) {
                page = newSection();
                LinearLayout chatCard = createVerticalLayout(context);
                chatCard.setBackgroundResource(R.drawable.gn_set_card);
                chatCard.setPadding(dpToPx(4, context), dpToPx(4, context),
                        dpToPx(4, context), dpToPx(4, context));
                SwitchRow voiceSwitch = switchRow(context, "Voice chat",
                        "Gi\u1eef n\u00fat micro trong game \u0111\u1ec3 n\u00f3i. C\u1ea7n quy\u1ec1n micro "
                                + "(h\u1ecfi khi b\u1ea5m V\u00c0O GAME); t\u1eeb ch\u1ed1i th\u00ec Voice chat t\u1ef1 "
                                + "t\u1eaft.", this.voiceChat);
                voiceSwitch.setId(R.id.gn_set_voice);
                voiceSwitch.setOnCheckedChangeListener(new SwitchListener(0, this));
                chatCard.addView(voiceSwitch, new LinearLayout.LayoutParams(-1, -2));
                chatCard.addView(divider(context), dividerParams(context));
                SwitchRow keyboardSwitch = switchRow(context, "B\u00e0n ph\u00edm Android",
                        "G\u00f5 chat v\u00e0 h\u1ed9p tho\u1ea1i trong game b\u1eb1ng b\u00e0n ph\u00edm "
                                + "c\u1ee7a m\u00e1y. T\u1eaft: d\u00f9ng b\u00e0n ph\u00edm c\u1ee7a game.",
                        this.androidKeyboard);
                keyboardSwitch.setId(R.id.gn_set_keyboard);
                keyboardSwitch.setOnCheckedChangeListener(new SwitchListener(1, this));
                chatCard.addView(keyboardSwitch, new LinearLayout.LayoutParams(-1, -2));
                appendCard(page, chatCard);
            } else if (section == 4) {
                page = newSection();
                LinearLayout crashCard = newCard();
                LinearLayout crashBody = createVerticalLayout(context);
                crashBody.addView(header(context, "B\u00c1O L\u1ed6I", null), new LinearLayout.LayoutParams(-1, -2));
                crashBody.addView(note(context, "L\u1ea7n v\u0103ng game g\u1ea7n nh\u1ea5t tr\u00ean m\u00e1y n\u00e0y "
                                + "(ch\u1ec9 gi\u1eef l\u1ea7n m\u1edbi nh\u1ea5t). B\u1ea5m SAO CH\u00c9P r\u1ed3i d\u00e1n v\u00e0o "
                                + "ticket g\u1eedi admin."),
                        createLayoutParams(context, -1, -2, 0, 5, 0, 0));
                SecondaryButton crashBtn = secondaryButton(context, "LOG CRASH");
                crashBtn.setId(R.id.gn_set_crash_log);
                crashBtn.setMinWidth(dpToPx(132, context));
                crashBtn.setOnClickListener(new DialogButtonListener(this, 4));
                crashCard.addView(buildActionRow(crashBody, crashBtn),
                        new LinearLayout.LayoutParams(-1, -2));
                appendCard(page, crashCard);
                LinearLayout updateCard = newCard();
                LinearLayout updateBody = createVerticalLayout(context);
                updateBody.addView(header(context, "PHI\u00caN B\u1ea2N", null),
                        new LinearLayout.LayoutParams(-1, -2));
                // Release data is read from the mainActivity of host as a MainActivity, and latestRelease
                // may be null.
                MainActivity mainHost = (MainActivity) this.host.mainActivity;
                JSONObject latestRelease = mainHost.latestRelease;
                // A release counts as newer only when its versionCode exceeds 311; a missing code
                // reads as 0 and never qualifies. With versionCode 312 and versionName "1.4",
                // newerVersion is "1.4". With no versionName it is "", and the note ends with a
                // bare period.
                String newerVersion = latestRelease != null
                        && latestRelease.optInt("versionCode", 0) > 311
                        ? mainHost.latestRelease.optString("versionName", "")
                        : null;
                updateBody.addView(note(context, "B\u1ea1n \u0111ang d\u00f9ng GTA Network 1.3.01."
                                + (newerVersion != null
                                ? " \u0110\u00e3 c\u00f3 b\u1ea3n m\u1edbi"
                                + (!newerVersion.isEmpty() ? concat(" ", newerVersion, ".") : ".")
                                : "")),
                        createLayoutParams(context, -1, -2, 0, 5, 0, 0));
                // When there is no newer release, the card holds only the body text and no update
                // button.
                if (newerVersion == null) {
                    updateCard.addView(updateBody,
                            new LinearLayout.LayoutParams(-1, -2));
                } else {
                    // The version name is appended to the button label; an empty name leaves only
                    // the fixed prefix.
                    SecondaryButton updateBtn = secondaryButton(context, "C\u1eacP NH\u1eacT LAUNCHER ".concat(newerVersion));
                    updateBtn.setId(R.id.gn_set_update);
                    updateBtn.setOnClickListener(new DialogButtonListener(this, 0));
                    updateCard.addView(buildActionRow(updateBody, updateBtn),
                            new LinearLayout.LayoutParams(-1, -2));
                }
                appendCard(page, updateCard);
            } else {
                page = newSection();
                // gpu_name may be absent, in which case null is passed to the detection.
                String detectedName = LauncherUtils.detectGraphicsQuality(this.activity,
                        settingsStore.prefs.getString("gpu_name", null));
                LinearLayout graphicsCard = newCard();
                graphicsCard.addView(header(context, "CH\u1ea4T L\u01af\u1ee2NG \u0110\u1ed2 H\u1eccA",
                                badge(context, "\u0110\u1ec0 XU\u1ea4T: ".concat(LauncherUtils.qualityDisplayName(detectedName)))),
                        new LinearLayout.LayoutParams(-1, -2));
                SegmentedGroup graphicsGroup = new SegmentedGroup(context);
                graphicsGroup.setId(R.id.gn_set_graphics);
                for (int i = 0; i < 5; i++) {
                    View radio = graphicsGroup.addOption(GRAPHICS_IDS[i], GRAPHICS_LABELS[i]);
                    // Only the option equal to graphicsPreset is checked. A preset outside
                    // GRAPHICS_IDS leaves the group with nothing checked.
                    if (GRAPHICS_IDS[i].equals(graphicsPreset)) {
                        graphicsGroup.check(radio.getId());
                    }
                }
                int topMargin = compact ? 6 : 8;
                graphicsCard.addView(graphicsGroup, createLayoutParams(context, -1, -2, 0, topMargin, 0, 0));
                TextView graphicsNote = note(context, "");
                graphicsNote.setId(R.id.gn_set_graphics_note);
                graphicsNote.setMinLines(2);
                int noteMargin = compact ? 6 : 8;
                graphicsCard.addView(graphicsNote, createLayoutParams(context, -1, -2, 2, noteMargin, 2, 0));
                // The same task instance fills the note now, through run below, and is handed to
                // GraphicsChoiceListener to run again on later choices.
                BackgroundTask2 noteTask = new BackgroundTask2(graphicsGroup, graphicsNote, detectedName, 7);
                graphicsGroup.setOnCheckedChangeListener(new GraphicsChoiceListener(this, noteTask));
                noteTask.run();
                appendCard(page, graphicsCard);
                int[] thresholds = LauncherUtils.PERCENT_STEPS;
                LinearLayout scaleCard = newCard();
                TextView scaleValue = createLetterSpacedLabel(context, "", 11.5f, R.color.gn_ink, R.font.montserrat_bold, 0.02f);
                scaleValue.setSingleLine(true);
                scaleValue.setGravity(Gravity.CENTER);
                scaleValue.setBackgroundResource(R.drawable.gn_set_value);
                scaleValue.setPadding(dpToPx(10, context), dpToPx(3, context),
                        dpToPx(10, context), dpToPx(3, context));
                // The minimum width is a fixed text measured with the label's own paint plus 22dp
                // (10dp padding on each side and 2dp to spare), so the value pill has at least
                // that width.
                scaleValue.setMinWidth((int) (scaleValue.getPaint().measureText("Theo preset")
                        + dpToPx(22, context)));
                scaleValue.setId(R.id.gn_set_scale_value);
                scaleCard.addView(header(context, "\u0110\u1ed8 PH\u00c2N GI\u1ea2I 3D", scaleValue),
                        new LinearLayout.LayoutParams(-1, -2));
                SeekBar scaleSeek = new SeekBar(context);
                // A maximum of 6 gives positions 0-6, matching renderScaleIndex's clamped range
                // and the seven thresholds scanned in the constructor.
                scaleSeek.setMax(6);
                scaleSeek.setProgress(renderScaleIndex);
                Drawable progressTrack = context.getDrawable(R.drawable.gn_set_seek);
                if (progressTrack != null) {
                    scaleSeek.setProgressDrawable(progressTrack);
                }
                Drawable thumb = context.getDrawable(R.drawable.gn_set_seek_thumb);
                if (thumb != null) {
                    scaleSeek.setThumb(thumb);
                }
                scaleSeek.setTickMark(context.getDrawable(R.drawable.gn_set_seek_tick));
                // The tints are cleared so that the custom track, thumb and tick drawables keep
                // their own colours.
                scaleSeek.setProgressTintList(null);
                scaleSeek.setProgressBackgroundTintList(null);
                scaleSeek.setThumbTintList(null);
                scaleSeek.setTickMarkTintList(null);
                // With splitTrack off, the track is drawn continuously beneath the thumb instead
                // of being cut around it.
                scaleSeek.setSplitTrack(false);
                scaleSeek.setBackground(null);
                int seekPadding = dpToPx(13, context);
                scaleSeek.setPadding(seekPadding, 0, seekPadding, 0);
                scaleSeek.setThumbOffset(dpToPx(11, context));
                scaleSeek.setMinimumHeight(dpToPx(48, context));
                scaleSeek.setId(R.id.gn_set_scale);
                scaleSeek.setContentDescription("\u0110\u1ed9 ph\u00e2n gi\u1ea3i 3D");
                scaleCard.addView(scaleSeek, createLayoutParams(context, -1, dpToPx(48, context), 0, 0, 0, 0));
                scaleCard.addView(note(context, "Th\u1ea5p h\u01a1n = m\u01b0\u1ee3t h\u01a1n tr\u00ean m\u00e1y y\u1ebfu; "
                                + "giao di\u1ec7n v\u00e0 ch\u1eef v\u1eabn n\u00e9t. \"Theo preset\" d\u00f9ng \u0111\u1ed9 ph\u00e2n gi\u1ea3i "
                                + "c\u1ee7a m\u1ee9c \u0111\u1ed3 h\u1ecda."),
                        createLayoutParams(context, -1, -2, 2, 0, 2, 0));
                // Run once right away to fill scaleValue, then passed to ScaleSeekListener for
                // later slider moves.
                SwitchRunnable scaleRunnable = new SwitchRunnable(scaleValue, thresholds, scaleSeek);
                scaleSeek.setOnSeekBarChangeListener(new ScaleSeekListener(this, scaleRunnable));
                scaleRunnable.run();
                LinearLayout fpsCard = newCard();
                // The bottom padding is cut to 3dp, leaving the show-FPS row close to the card's
                // lower edge.
                fpsCard.setPadding(fpsCard.getPaddingLeft(), fpsCard.getPaddingTop(),
                        fpsCard.getPaddingRight(), dpToPx(3, context));
                fpsCard.addView(header(context, "GI\u1edaI H\u1ea0N FPS", null),
                        new LinearLayout.LayoutParams(-1, -2));
                SegmentedGroup fpsGroup = new SegmentedGroup(context);
                fpsGroup.setId(R.id.gn_set_fps);
                int fpsCheckedId = 0;
                // Each option is tagged with its rate, and the checked option is the one whose
                // rate equals fpsLimit.
                for (int fps : LauncherUtils.FRAME_RATES) {
                    View radio = fpsGroup.addOption(fps, fps + " FPS");
                    if (fps == this.fpsLimit) {
                        fpsCheckedId = radio.getId();
                    }
                }
                // If no rate matched, the first option is checked, so the group always starts with
                // one choice.
                fpsGroup.check(fpsCheckedId != 0 ? fpsCheckedId : fpsGroup.getChildAt(0).getId());
                fpsGroup.setOnCheckedChangeListener(new RadioCheckListener(this, 0));
                int fpsTopMargin = compact ? 6 : 8;
                fpsCard.addView(fpsGroup, createLayoutParams(context, -1, -2, 0, fpsTopMargin, 0, 0));
                View fpsDivider = divider(context);
                fpsCard.addView(fpsDivider, createLayoutParams(context, -1, Math.max(1, dpToPx(1, context)),
                        0, compact ? 5 : 10, 0, compact ? 2 : 4));
                SwitchRow showFpsSwitch = switchRow(context, "Hi\u1ec3n th\u1ecb FPS", null, this.showFps);
                showFpsSwitch.setId(R.id.gn_set_show_fps);
                showFpsSwitch.setOnCheckedChangeListener(new SwitchListener(4, this));
                // Negative 10dp side margins let the switch row reach past the card's content
                // padding.
                fpsCard.addView(showFpsSwitch, createLayoutParams(context, -1, -2, -10, 0, -10, 0));
                // At 500dp or more, the scale and FPS cards share a row with equal weight and a
                // gap between them; below that they stack. The threshold is 500, not the 480 used
                // by buildActionRow.
                if (availableWidthDp() >= 500f) {
                    LinearLayout scaleFpsRow = new LinearLayout(context);
                    scaleFpsRow.setOrientation(LinearLayout.HORIZONTAL);
                    scaleFpsRow.setBaselineAligned(false);
                    // A height of -1 (MATCH_PARENT) makes both cards stretch to the taller one's
                    // height within the row.
                    scaleFpsRow.addView(scaleCard, new LinearLayout.LayoutParams(0, -1, 1f));
                    LinearLayout.LayoutParams fpsColumnParams = new LinearLayout.LayoutParams(0, -1, 1f);
                    fpsColumnParams.leftMargin = gap;
                    scaleFpsRow.addView(fpsCard, fpsColumnParams);
                    appendCard(page, scaleFpsRow);
                } else {
                    appendCard(page, scaleCard);
                    appendCard(page, fpsCard);
                }
            }
            // Cached, so later visits reuse this page with its widget states intact.
            sections[section] = page;
        }
        // If the page is already shown, the method returns without touching the scroll position,
        // so tapping the current tab again keeps the view where it was.
        if (contentScroll.getChildCount() > 0 && contentScroll.getChildAt(0) == sections[section]) {
            return;
        }
        // A view can have only one parent, so the old page is removed before the new one is added.
        // The removed page stays cached in sections.
        contentScroll.removeAllViews();
        contentScroll.addView(sections[section],
                new FrameLayout.LayoutParams(-1, -2));
        // A newly shown section always starts at its top.
        contentScroll.scrollTo(0, 0);
    }

    /**
     * Places the body and the button side by side when availableWidthDp is at least 480, with the
     * body taking the spare width and 14dp before the button. Otherwise it stacks them, with the
     * button at full width 10dp below the body.
     */
    public final LinearLayout buildActionRow(LinearLayout cardBody, SecondaryButton actionBtn) {
        float avail = availableWidthDp();
        if (avail >= 480f) {
            LinearLayout row = createHorizontalLayout(context);
            row.addView(cardBody, new LinearLayout.LayoutParams(0, -2, 1f));
            row.addView(actionBtn, createLayoutParams(context, -2, -2, 14, 0, 0, 0));
            return row;
        }
        LinearLayout col = createVerticalLayout(context);
        col.addView(cardBody, new LinearLayout.LayoutParams(-1, -2));
        col.addView(actionBtn, createLayoutParams(context, -1, -2, 0, 10, 0, 0));
        return col;
    }

    /**
     * Estimates the content pane's width in dp, starting from the screen width, the rail width and
     * the root's margins, and then adjusting for font scale.
     */
    public final float availableWidthDp() {
        Configuration conf = context.getResources().getConfiguration();
        float rail = compact ? 176f : (isLargeScreen(context) ? 240f : 204f);
        // Computes 16*2+12 = 44 normally and 12*2+8 = 32 when compact: the root's horizontal
        // padding on both sides plus the gap margin of the content pane.
        int margins = ((compact ? 12 : 16) * 2) + (compact ? 8 : 12);
        // Dividing by the font scale treats larger text as less room, and a scale below 1 counts
        // as 1. For example, an 800dp screen that is neither compact nor wide gives 800-204-44 =
        // 552. At fontScale 1.3 that becomes about 424.6, under 480, so action rows stack.
        return (conf.screenWidthDp - rail - margins) / Math.max(1f, conf.fontScale);
    }

    /**
     * Adds the gap as a top margin only when the page already has children, so the first card sits
     * flush with the page top.
     */
    public final void appendCard(LinearLayout page, LinearLayout card) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        if (page.getChildCount() > 0) {
            params.topMargin = gap;
        }
        page.addView(card, params);
    }

    /**
     * A vertical page container with 2dp of bottom padding.
     */
    public final LinearLayout newSection() {
        LinearLayout section = createVerticalLayout(context);
        section.setPadding(0, 0, 0, dpToPx(2, context));
        return section;
    }

    /**
     * Creates a card with 14dp horizontal and 12dp vertical padding. When compact, that padding is
     * replaced with 12dp and 10dp.
     */
    public final LinearLayout newCard() {
        LinearLayout card = createVerticalLayout(context);
        card.setBackgroundResource(R.drawable.gn_set_card);
        card.setPadding(dpToPx(14, context), dpToPx(12, context),
                dpToPx(14, context), dpToPx(12, context));
        if (compact) {
            card.setPadding(dpToPx(12, context), dpToPx(10, context),
                    dpToPx(12, context), dpToPx(10, context));
        }
        return card;
    }

    public final void refreshStatus() {
        // Returns early when the status label is not assigned.
        if (statusText == null) {
            return;
        }
        SharedPreferences prefs = settingsStore.prefs;
        String current = settingsStore.getGraphicsQuality();
        // Each working value is compared with what the constructor's reads would produce now, and
        // any single difference sets changed. Render scale is compared by threshold value, not
        // index: slider position 3 counts as a change only if PERCENT_STEPS[3] differs from
        // the picked stored value.
        boolean changed = !graphicsPreset.equals(current)
                || LauncherUtils.PERCENT_STEPS[renderScaleIndex]
                != LauncherUtils.snapPercent(prefs.getInt("render_scale", 0))
                || fpsLimit != LauncherUtils.snapFrameRate(settingsStore.getFpsLimit())
                || showFps != prefs.getBoolean("show_fps", false)
                || androidKeyboard != prefs.getBoolean("android_keyboard", true)
                || voiceChat != prefs.getBoolean("voice_chat", true)
                || modSkybox != prefs.getBoolean("mod_skybox", false)
                || modStreet != prefs.getBoolean("mod_street", false)
                || modSnow != prefs.getBoolean("mod_snow", false)
                || modSnowFall != prefs.getBoolean("mod_snow_fall", true);
        // Uses the same 480dp threshold as buildActionRow to choose the shorter wording.
        boolean narrow = availableWidthDp() < 480f;
        String message = changed
                ? (narrow ? "Ch\u01b0a l\u01b0u thay \u0111\u1ed5i." : "C\u00f3 thay \u0111\u1ed5i ch\u01b0a l\u01b0u. B\u1ea5m LƯU \u0111\u1ec3 gi\u1eef, ĐÓNG \u0111\u1ec3 b\u1ecf.")
                : (narrow ? "Áp dụng khi vào game." : "Cài \u0111\u1eb7t \u0111\u01b0\u1ee3c áp dụng khi vào game.");
        setTextIfChanged(statusText, message);
        // Unsaved changes show in gn_amber at full opacity. Otherwise the text is gn_dim at 0.70
        // alpha.
        int color = context.getColor(changed ? R.color.gn_amber : R.color.gn_dim);
        statusText.setTextColor(color);
        statusText.setAlpha(changed ? 1f : 0.70f);
    }
}
