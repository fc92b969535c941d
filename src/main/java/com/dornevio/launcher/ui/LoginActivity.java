/*
 * Builds a login and signup screen entirely in code and switches it between three states: a login
 * form, a signup form with extra email and confirm-password rows, and a six-digit
 * verification-code step. Clicks are routed to listener objects, and startup work runs on a single
 * background executor. A timed task on the main-thread handler drives the resend countdown. The
 * fields signupMode, pendingTicket and resendCountdown are shared between the state-switching
 * methods. A pending signup stored in preferences is restored in onCreate if it has not expired. A
 * successful auth response stores the token and name, then hands control back to the UI thread.
 */
package com.dornevio.launcher.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.launcher.LauncherPrefs;
import app.launcher.LoginTaskRunnable;
import app.layout.ActionButton;
import app.layout.BaseActivity;
import app.layout.ButtonRow;
import app.layout.ConnectionStatusView;
import app.layout.LauncherUtils;
import app.layout.LayoutChangeListener;
import app.layout.LoginClickListener;
import app.layout.ResendTickTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import vn.dornevio.game.R;

public final class LoginActivity extends BaseActivity {
    /**
     * Tasks on this executor run one at a time, in order, off the main thread. onDestroy calls
     * shutdownNow, which interrupts a running task and drops any queued ones.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so runnables posted here may touch views; it delays resendTicker
     * by one second.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted by showVerificationStep and removed in showVerificationStep, showLoginForm and
     * onDestroy. Removing it before each new post keeps a stale countdown from running beside a
     * fresh one.
     */
    public final ResendTickTask resendTicker = new ResendTickTask(8, this);

    public TextView subtitleText;
    public ConnectionStatusView connectionStatus;
    public LinearLayout loginForm;
    public FrameLayout tabBar;
    public EditText usernameInput;
    public EditText emailInput;
    public EditText passwordInput;
    public EditText confirmPasswordInput;
    public EditText codeInput;
    public LinearLayout confirmPasswordRow;
    public LinearLayout emailRow;
    public LinearLayout codeForm;
    public LinearLayout codeButtonRow;
    public Button loginTab;
    public Button signupTab;
    public View tabIndicator;
    public TextView errorText;
    public TextView codeHintText;
    public Button forgotPasswordButton;
    public Button resendButton;
    public ActionButton submitButton;
    public LauncherPrefs authClient;

    /**
     * True while the signup variant of the form is shown; showLoginForm reads it to pick the
     * submit label and whether the forgot-password link is visible.
     */
    public boolean signupMode;
    /**
     * Seconds left before resending is allowed; updateResendButton enables the button only when it
     * is zero or below.
     */
    public int resendCountdown;
    /**
     * Non-null only between showVerificationStep and the next showLoginForm, so it marks that the
     * code step is active.
     */
    public String pendingTicket;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any view is built because the saved username and saved signup are read
        // from it later in this method.
        authClient = new LauncherPrefs(this);

        final boolean compact = LauncherUtils.isSmallScreen(this);
        // Example: a smallest width of 600dp sets wide, which selects the 390dp form width and the
        // 15sp subtitle.
        final boolean wide = LauncherUtils.smallestScreenDp(this) >= 560f;

        ViewGroup root = LauncherUtils.createBackdropView(this);
        LinearLayout column = LauncherUtils.createVerticalLayout(this);
        column.setPadding(
            LauncherUtils.dpToPx(compact ? 16f : 22f, this),
            LauncherUtils.dpToPx(compact ? 8f : 12f, this),
            LauncherUtils.dpToPx(compact ? 16f : 22f, this),
            LauncherUtils.dpToPx(compact ? 10f : 16f, this));

        connectionStatus = new ConnectionStatusView(this);
        View discordButton = LauncherUtils.createIconButton(
            R.drawable.ic_gn_discord, this, "Discord Harbor City RP");
        discordButton.setOnClickListener(new LoginClickListener(this, 0));
        LauncherUtils.startDiscordLinkThread();
        ButtonRow headerRow = LauncherUtils.createButtonRow(this, connectionStatus, discordButton);
        int headerHeight = LauncherUtils.dpToPx(compact ? 44f : 52f, this);
        column.addView(headerRow, new LinearLayout.LayoutParams(-1, headerHeight));

        ViewGroup body = LauncherUtils.createHorizontalLayout(this);
        // Height 0 with weight 1 makes the body take all vertical space left under the
        // fixed-height header row.
        column.addView(body, new LinearLayout.LayoutParams(-1, 0, 1f));

        ViewGroup brandColumn = LauncherUtils.createVerticalLayout(this);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Longest screen side in dp; for example 2400px at density 3 gives 800dp, which is under
        // 900, so the shorter tagline is used.
        boolean shorterHeader = LauncherUtils.isSmallScreen(this)
            || Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels) / displayMetrics.density < 900f;
        String tagline = shorterHeader
            ? "ROLEPLAY · VIỆT NAM"
            : "ROLEPLAY · SAN ANDREAS · VIỆT NAM";
        TextView sectionLabel = LauncherUtils.createSectionHeader(this, tagline);
        brandColumn.addView(sectionLabel, LauncherUtils.createLayoutParams(this, -2, -2, 14, 0, 0, 0));

        LinearLayout logo = LauncherUtils.createLogoLayout(this, false, 1f);
        brandColumn.addView(logo, LauncherUtils.createLayoutParams(this, -2, -2, 0, compact ? 8 : 12, 0, 0));

        String subtitleContent = "Một tài khoản. Một thế giới San Andreas.";
        // The second subtitle line is added only on large screens, so small layouts keep a single
        // line.
        if (LauncherUtils.isLargeScreen(this)) {
            subtitleContent += "\nĐăng nhập để đồng bộ tiến trình và vào thẳng máy chủ.";
        }
        TextView brandSubtitle = LauncherUtils.createLetterSpacedLabel(
            this, subtitleContent, wide ? 15f : 13f,
            R.color.gn_dim, R.font.montserrat_medium, 0f);
        brandSubtitle.setLineSpacing(LauncherUtils.dpToPx(3f, this), 1f);
        brandColumn.addView(brandSubtitle, LauncherUtils.createLayoutParams(this, -2, -2, 14, compact ? 0 : 4, 0, 0));

        View discordTile = LauncherUtils.createDiscordButton(this);
        int tileWidth = LauncherUtils.dpToPx(compact ? 210f : 240f, this);
        int tileHeight = LauncherUtils.dpToPx(compact ? 40f : 46f, this);
        brandColumn.addView(discordTile, LauncherUtils.createLayoutParams(this, tileWidth, tileHeight, 14, compact ? 12 : 20, 0, 0));

        // Width 0 with weight 1 lets the brand column take whatever horizontal space the
        // fixed-width form leaves.
        body.addView(brandColumn, new LinearLayout.LayoutParams(0, -2, 1f));

        ScrollView formScroll = new ScrollView(this);
        formScroll.setVerticalScrollBarEnabled(false);
        formScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // fillViewport stretches the content to at least the scroll view's height, which lets the
        // card's CENTER_VERTICAL gravity centre a short form.
        formScroll.setFillViewport(true);

        ViewGroup formContent = new FrameLayout(this);
        formScroll.addView(formContent, new FrameLayout.LayoutParams(-1, -2));

        ViewGroup formCard = LauncherUtils.createGlassLayout(this, compact ? 16 : 20, compact ? 12 : 18);
        formContent.addView(formCard, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_VERTICAL));

        FrameLayout tabBarContainer = new FrameLayout(this);
        ViewGroup tabButtons = LauncherUtils.createHorizontalLayout(this);
        loginTab = createTabButton("Đăng nhập");
        signupTab = createTabButton("Đăng ký");
        tabButtons.addView(loginTab, new LinearLayout.LayoutParams(0, -1, 1f));
        tabButtons.addView(signupTab, new LinearLayout.LayoutParams(0, -1, 1f));
        tabBarContainer.addView(tabButtons, new FrameLayout.LayoutParams(-1, -1));

        View tabDivider = new View(this);
        tabDivider.setBackgroundColor(getColor(R.color.gn_line));
        tabBarContainer.addView(tabDivider, new FrameLayout.LayoutParams(-1, LauncherUtils.dpToPx(1f, this), Gravity.BOTTOM));

        tabIndicator = new View(this);
        tabIndicator.setBackgroundColor(getColor(R.color.gn_green));
        // Starts at zero width; setSignupMode slides it by its own current width, so it only moves
        // once its width is non-zero.
        tabBarContainer.addView(tabIndicator, new FrameLayout.LayoutParams(0, LauncherUtils.dpToPx(2f, this), Gravity.BOTTOM | Gravity.START));
        tabBarContainer.addOnLayoutChangeListener(new LayoutChangeListener(2, this));

        int tabBarHeight = LauncherUtils.dpToPx(compact ? 38f : 44f, this);
        formCard.addView(tabBarContainer, new LinearLayout.LayoutParams(-1, tabBarHeight));
        tabBar = tabBarContainer;

        loginTab.setOnClickListener(new LoginClickListener(this, 1));
        signupTab.setOnClickListener(new LoginClickListener(this, 2));
        // Login is the default mode, so its tab starts disabled; the disabled colour in
        // createTabButton's colour list marks the active tab.
        loginTab.setEnabled(false);

        TextView loginSubtitle = LauncherUtils.createLetterSpacedLabel(
            this, "Đăng nhập để đồng bộ tiến trình và vào máy chủ.",
            compact ? 10.5f : 11.5f,
            R.color.gn_muted, R.font.montserrat_medium, 0f);
        formCard.addView(loginSubtitle, LauncherUtils.createLayoutParams(this, -1, -2, 0, compact ? 8 : 12, 0, 0));

        LinearLayout loginForm = LauncherUtils.createVerticalLayout(this);
        formCard.addView(loginForm, new LinearLayout.LayoutParams(-1, -2));
        this.loginForm = loginForm;

        usernameInput = createInputField(loginForm, "TÊN TÀI KHOẢN", "Vd: Tony_Montana", false, compact);
        // Replaces the input type set in createInputField with the same text-no-suggestions type.
        usernameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        LinearLayout gmailRow = LauncherUtils.createVerticalLayout(this);
        emailInput = createInputField(gmailRow, "GMAIL", "tenban@gmail.com", false, compact);
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // The email row stays hidden until setSignupMode(true) shows it.
        gmailRow.setVisibility(View.GONE);
        loginForm.addView(gmailRow, new LinearLayout.LayoutParams(-1, -2));
        emailRow = gmailRow;

        passwordInput = createInputField(loginForm, "MẬT KHẨU", "Ít nhất 6 ký tự", true, compact);

        // A remembered username is filled in and focus moves to the password, so a returning user
        // only types the password.
        String savedUsername = authClient.getUsername();
        if (savedUsername != null && !savedUsername.isEmpty()) {
            usernameInput.setText(savedUsername);
            passwordInput.requestFocus();
        }

        LinearLayout confirmRow = LauncherUtils.createVerticalLayout(this);
        confirmPasswordInput = createInputField(confirmRow, "NHẬP LẠI MẬT KHẨU", "Nhập lại mật khẩu", true, compact);
        confirmRow.setVisibility(View.GONE);
        loginForm.addView(confirmRow, new LinearLayout.LayoutParams(-1, -2));
        confirmPasswordRow = confirmRow;

        LinearLayout verificationRow = LauncherUtils.createVerticalLayout(this);
        codeHintText = LauncherUtils.createLetterSpacedLabel(
            this, "", compact ? 11f : 12f,
            R.color.gn_dim, R.font.montserrat_medium, 0f);
        codeHintText.setLineSpacing(LauncherUtils.dpToPx(2f, this), 1f);
        verificationRow.addView(codeHintText, LauncherUtils.createLayoutParams(this, -1, -2, 0, compact ? 8 : 12, 0, 0));

        codeInput = createInputField(verificationRow, "MÃ XÁC NHẬN", "••••••", false, compact);
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Combined with the number input type, the filter limits the code to at most six digits.
        codeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        codeInput.setGravity(Gravity.CENTER);
        codeInput.setLetterSpacing(0.5f);
        codeInput.setTextSize(compact ? 18f : 20f);
        verificationRow.setVisibility(View.GONE);
        formCard.addView(verificationRow, new LinearLayout.LayoutParams(-1, -2));
        codeForm = verificationRow;

        errorText = LauncherUtils.createLetterSpacedLabel(this, "", 11f, R.color.gn_red, R.font.montserrat_bold, 0f);
        errorText.setGravity(Gravity.CENTER_VERTICAL);
        // The label has a fixed height, so long errors are capped at three lines instead of
        // shifting the button below.
        errorText.setMaxLines(3);
        int errorHeight = LauncherUtils.dpToPx(compact ? 30f : 34f, this);
        formCard.addView(errorText, LauncherUtils.createLayoutParams(this, -1, errorHeight, 0, 4, 0, 0));

        submitButton = LauncherUtils.createPlayButton(this, "ĐĂNG NHẬP");
        // Removes any compound drawables the play button came with, leaving text only.
        submitButton.setCompoundDrawables(null, null, null, null);
        submitButton.setTextSize(compact ? 14f : 15f);
        int submitHeight = LauncherUtils.dpToPx(compact ? 44f : 50f, this);
        formCard.addView(submitButton, LauncherUtils.createLayoutParams(this, -1, submitHeight, 0, 2, 0, 0));
        submitButton.setOnClickListener(new LoginClickListener(this, 3));

        LinearLayout linkButtons = LauncherUtils.createHorizontalLayout(this);
        resendButton = createLinkButton("Gửi lại mã");
        resendButton.setOnClickListener(new LoginClickListener(this, 4));
        Button backButton = createLinkButton("Sửa thông tin");
        backButton.setOnClickListener(new LoginClickListener(this, 5));
        linkButtons.addView(resendButton, new LinearLayout.LayoutParams(0, -2, 1f));
        linkButtons.addView(backButton, new LinearLayout.LayoutParams(-2, -2));
        // The resend and edit-details links are shown only during the verification step.
        linkButtons.setVisibility(View.GONE);
        formCard.addView(linkButtons, LauncherUtils.createLayoutParams(this, -1, -2, 0, compact ? 6 : 8, 0, 0));
        codeButtonRow = linkButtons;

        forgotPasswordButton = createLinkButton("Quên mật khẩu?");
        forgotPasswordButton.setOnClickListener(new LoginClickListener(this, 6));
        formCard.addView(forgotPasswordButton, LauncherUtils.createLayoutParams(this, -2, -2, 0, compact ? 6 : 8, 0, 0));

        TextView loginFootnote = LauncherUtils.createLetterSpacedLabel(
            this, "Tên tài khoản cũng là tên nhân vật trong game. Mật khẩu không được lưu trên máy.",
            compact ? 9.5f : 10.5f,
            R.color.gn_muted, R.font.montserrat_medium, 0f);
        loginFootnote.setLineSpacing(LauncherUtils.dpToPx(2f, this), 1f);
        formCard.addView(loginFootnote, LauncherUtils.createLayoutParams(this, -1, -2, 0, compact ? 8 : 12, 0, 0));

        subtitleText = loginSubtitle;

        // Form width in dp is 300 when compact, otherwise 390 when wide, otherwise 340.
        int formWidth = compact ? 300 : (wide ? 390 : 340);
        body.addView(formScroll, LauncherUtils.createLayoutParams(this,
            LauncherUtils.dpToPx(formWidth, this), -1,
            16,
            compact ? 4 : 8, 0, compact ? 4 : 8));

        root.addView(column, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        LauncherUtils.applyInsets(column);
        LauncherUtils.animateFadeIn(brandColumn, 40L);
        LauncherUtils.animateFadeIn(formScroll, 130L);
        setContentView(root);

        connectionStatus.setStatus(0, "Đang kết nối…");
        // Runs after setContentView, so the task starts with the status view already attached and
        // showing its connecting text.
        executor.execute(new LoginTaskRunnable(this, 0));

        // Resume a pending signup verification whose ticket has not expired yet.
        SharedPreferences prefs = authClient.prefs;
        // A saved ticket is used only if it exists and its expiry time in milliseconds is still in
        // the future.
        String savedTicket = prefs.getString("signup_ticket", null);
        long savedExpires = prefs.getLong("signup_expires", 0L);
        Object[] savedLink;
        if (savedTicket != null && savedExpires > System.currentTimeMillis()) {
            // Array slots are: 0 ticket, 1 email, 2 username, 3 expiry in ms, 4 resend-allowed
            // time in ms. Missing email or username become empty strings.
            savedLink = new Object[]{savedTicket, prefs.getString("signup_email", ""),
                prefs.getString("signup_username", ""), savedExpires, prefs.getLong("signup_resend", 0L)};
        } else {
            savedLink = null;
        }
        if (savedLink != null) {
            long now = System.currentTimeMillis();
            // Example: a resend time 12,500ms away gives 12 seconds; a time already passed gives
            // 0, so resending is allowed at once.
            int resendSeconds = (int) Math.max(0L, (((Long) savedLink[4]) - now) / 1000L);
            // The expiry is floored at 60 seconds. Example: a ticket 30s from expiry is shown as
            // 60s, and showVerificationStep re-saves it as now plus 60s.
            int expiresSeconds = (int) Math.max(60L, (((Long) savedLink[3]) - now) / 1000L);
            // setSignupMode must come first. It calls showLoginForm, which clears the saved signup
            // and the pending ticket. showVerificationStep then sets both again; in the reverse
            // order the code step would be hidden and the saved data erased.
            setSignupMode(true);
            usernameInput.setText((String) savedLink[2]);
            emailInput.setText((String) savedLink[1]);
            showVerificationStep((String) savedLink[0], (String) savedLink[1], resendSeconds, expiresSeconds);
        }
    }

    @Override
    public final void onDestroy() {
        // Stops the countdown from firing after the activity is gone.
        handler.removeCallbacks(resendTicker);
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // canRequestPackageInstalls exists only from API 26, hence the version check. The activity
        // is recreated only when the user returns with the permission now granted.
        if (requestCode == LauncherUtils.REQUEST_INSTALL_PERMISSION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && getPackageManager().canRequestPackageInstalls()) {
            recreate();
        }
    }

    /**
     * Both getString calls throw JSONException before anything is saved if a field is missing, so
     * a malformed response leaves prefs unchanged.
     */
    public final void handleAuthResponse(JSONObject response) throws JSONException {
        String accessToken = response.getString("accessToken");
        String displayName = response.getJSONObject("user").getString("username");
        // The token becomes the session token; the display name is written to prefs.
        authClient.saveToken(accessToken);
        authClient.prefs.edit().putString("username", displayName).apply();
        authClient.clearSignup();
        // Posting through runOnUiThread lets this method be called from the executor thread.
        runOnUiThread(new LoginTaskRunnable(this, 2));
    }

    /**
     * Calls showLoginForm first, which drops any verification step, clears the saved signup and
     * stops the countdown before the rows are toggled.
     */
    public final void setSignupMode(boolean enabled) {
        signupMode = enabled;
        showLoginForm();
        confirmPasswordRow.setVisibility(enabled ? View.VISIBLE : View.GONE);
        emailRow.setVisibility(enabled ? View.VISIBLE : View.GONE);
        forgotPasswordButton.setVisibility(enabled ? View.GONE : View.VISIBLE);
        submitButton.setText(enabled ? "GỬI MÃ XÁC NHẬN" : "ĐĂNG NHẬP");
        // Disabling the tab of the current mode prevents reselecting it and gives it the
        // active-tab colour.
        loginTab.setEnabled(enabled);
        signupTab.setEnabled(!enabled);
        errorText.setText("");
        subtitleText.setText(enabled
            ? "Tạo tài khoản Harbor City RP mới. Cần một Gmail để nhận mã xác nhận."
            : "Đăng nhập để đồng bộ tiến trình và vào máy chủ.");

        // In signup mode the indicator moves right by its own width, under the signup tab; in
        // login mode it returns to 0.
        tabIndicator.animate()
            .translationX(enabled ? tabIndicator.getWidth() : 0f)
            .setDuration(300L)
            .setInterpolator(new DecelerateInterpolator(2f))
            .start();
    }

    /**
     * Takes durations in seconds and stores them as absolute millisecond times, so onCreate can
     * rebuild the remaining seconds after a restart.
     */
    public final void showVerificationStep(String authTicket, String email, int resendSeconds, int expiresSeconds) {
        // showLoginForm sets it back to null.
        pendingTicket = authTicket;
        long now = System.currentTimeMillis();
        // The username is trimmed before saving, so it is restored without surrounding spaces.
        authClient.saveSignup(now + expiresSeconds * 1000L, now + resendSeconds * 1000L,
            authTicket, email, usernameInput.getText().toString().trim());

        // Hides the credentials form, tabs and forgot link, leaving only the code input, the
        // submit button and the resend/back links.
        loginForm.setVisibility(View.GONE);
        tabBar.setVisibility(View.GONE);
        forgotPasswordButton.setVisibility(View.GONE);
        codeForm.setVisibility(View.VISIBLE);
        codeButtonRow.setVisibility(View.VISIBLE);
        subtitleText.setText("Xác nhận Gmail để tạo tài khoản.");
        String hint = "Mã 6 số đã được gửi tới:\n" + email
            + "\nMở Gmail (xem cả mục Spam / Quảng cáo) và nhập mã. Mã có hiệu lực "
            + Math.max(1, Math.round(expiresSeconds / 60f)) + " phút.";
        codeHintText.setText(hint);
        codeInput.setText("");
        submitButton.setText("XÁC NHẬN");
        submitButton.setEnabled(true);
        errorText.setText("");

        // Any earlier tick is removed before the countdown is reset, so only one tick chain runs.
        handler.removeCallbacks(resendTicker);
        resendCountdown = Math.max(0, resendSeconds);
        updateResendButton();
        // Nothing is posted when the countdown is zero, because the button is already enabled.
        if (resendCountdown > 0) {
            handler.postDelayed(resendTicker, 1000L);
        }
        codeInput.requestFocus();
    }

    /**
     * Clears the pending ticket, the saved signup and the countdown even when the views are not
     * built yet. The early return then skips all view updates.
     */
    public final void showLoginForm() {
        pendingTicket = null;
        if (authClient != null) {
            authClient.clearSignup();
        }
        handler.removeCallbacks(resendTicker);
        if (loginForm == null) {
            return;
        }
        loginForm.setVisibility(View.VISIBLE);
        tabBar.setVisibility(View.VISIBLE);
        codeForm.setVisibility(View.GONE);
        codeButtonRow.setVisibility(View.GONE);
        // Restores the mode-specific controls that showVerificationStep hid, using the current
        // signupMode.
        forgotPasswordButton.setVisibility(signupMode ? View.GONE : View.VISIBLE);
        submitButton.setText(signupMode ? "GỬI MÃ XÁC NHẬN" : "ĐĂNG NHẬP");
        submitButton.setEnabled(true);
        errorText.setText("");
    }

    public final void updateResendButton() {
        // Example: resendCountdown 5 disables the button and shows the label with "(5s)"; 0
        // enables it and shows the plain label.
        resendButton.setEnabled(resendCountdown <= 0);
        resendButton.setText(resendCountdown > 0 ? "Gửi lại mã (" + resendCountdown + "s)" : "Gửi lại mã");
    }

    /**
     * Adds a small caption and then the field to the parent, in that order, and returns the field
     * so callers can adjust it further. Password fields get the password input type, which hides
     * the typed characters.
     */
    public final EditText createInputField(LinearLayout parent, String labelText, String hint, boolean isPassword, boolean compact) {
        TextView label = LauncherUtils.createLetterSpacedLabel(
            this, labelText, compact ? 9.5f : 10.0f,
            R.color.gn_muted, R.font.montserrat_bold, 0.14f);
        parent.addView(label, LauncherUtils.createLayoutParams(this, -2, -2, 0, compact ? 9 : 12, 0, 6));

        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setTextSize(14.0f);
        field.setTextColor(getColor(R.color.gn_text));
        field.setHintTextColor(getColor(R.color.gn_text_muted));
        field.setHint(hint);
        field.setPadding(LauncherUtils.dpToPx(14.0f, this), 0, LauncherUtils.dpToPx(14.0f, this), 0);
        field.setMinHeight(LauncherUtils.dpToPx(46.0f, this));
        field.setBackgroundResource(R.drawable.gn_input);
        field.setInputType(isPassword
            ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
            : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.setTypeface(LauncherUtils.font(this, R.font.montserrat_medium));
        // This later call decides the final text size: 13 when compact, 14 otherwise.
        field.setTextSize(compact ? 13.0f : 14.0f);

        int fieldHeight = LauncherUtils.dpToPx(compact ? 42.0f : 46.0f, this);
        parent.addView(field, new LinearLayout.LayoutParams(-1, fieldHeight));
        return field;
    }

    public final Button createTabButton(String title) {
        Button tab = new Button(this);
        tab.setText(title);
        tab.setAllCaps(false);
        tab.setTextSize(LauncherUtils.isSmallScreen(this) ? 13.0f : 14.0f);
        tab.setTypeface(LauncherUtils.font(this, R.font.montserrat_bold));
        // A ColorStateList uses the first state set that matches, so the disabled entry must come
        // before pressed, with the empty set as the default last.
        int[][] states = new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{android.R.attr.state_pressed}, new int[0]};
        ColorStateList colors = new ColorStateList(states, new int[]{
            getColor(R.color.gn_ink), getColor(R.color.gn_dim), getColor(R.color.gn_muted)});
        tab.setTextColor(colors);
        tab.setBackground(null);
        tab.setStateListAnimator(null);
        tab.setMinHeight(0);
        tab.setMinimumHeight(0);
        tab.setPadding(0, 0, 0, 0);
        return tab;
    }

    public final Button createLinkButton(String title) {
        Button button = new Button(this);
        button.setText(title);
        button.setAllCaps(false);
        button.setTextSize(LauncherUtils.isSmallScreen(this) ? 11.0f : 12.0f);
        button.setTypeface(LauncherUtils.font(this, R.font.montserrat_bold));
        int[][] states = new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{android.R.attr.state_pressed}, new int[0]};
        // Here the disabled colour is gn_line, so the resend link looks faded while its countdown
        // is running.
        ColorStateList colors = new ColorStateList(states, new int[]{
            getColor(R.color.gn_line), getColor(R.color.gn_ink), getColor(R.color.gn_dim)});
        button.setTextColor(colors);
        // OR-ing the flag keeps the existing paint flags and adds an underline so the button reads
        // as a link.
        button.setPaintFlags(button.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        button.setBackground(null);
        button.setStateListAnimator(null);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        // Minimum sizes and horizontal padding are zeroed so the button shrinks to its text.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setPadding(0, LauncherUtils.dpToPx(4.0f, this), 0, LauncherUtils.dpToPx(4.0f, this));
        return button;
    }
}
