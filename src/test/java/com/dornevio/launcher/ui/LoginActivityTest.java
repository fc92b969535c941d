/*
 * Runs LoginActivity against StubServer: sign-in, sign-up with a mailed code, form checks,
 * resuming a saved sign-up and an expired code. Auth requests run on the activity's executor, so a
 * test clicks submit and then waits on the main looper for a visible result. That result is the
 * submit button enabled again, the code form shown or the activity finishing. tearDown shuts the
 * executor down. Each test uses a new random user name so accounts left on the server by other
 * tests never collide. cachedToken is cleared first, so a successful sign-in shows as the token
 * being set.
 */
package com.dornevio.launcher.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.launcher.LauncherPrefs;
import app.layout.ApiClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.MainLooper;
import testsupport.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private LoginActivity activity;

    @Before
    public void setUp() {
        StubServer.start();
        LauncherPrefs.cachedToken = null;
    }

    @After
    public void tearDown() {
        // shutdownNow interrupts any request still running, so its result cannot reach the next
        // test.
        if (activity != null) activity.executor.shutdownNow();
    }

    private LoginActivity open() {
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        return activity;
    }

    /** Runs the main looper until the condition holds; the auth work runs on the activity's own thread. */
    /** Runs the main looper without moving its clock, so the resend countdown keeps its time. */
    private static void waitFor(BooleanSupplier condition) {
        MainLooper.waitFor(condition, 15000, Duration.ZERO);
    }

    private static String newName() {
        // The name is "t_" plus the first 12 hex digits of a random UUID, for example
        // "t_3f2a9c0b1d4e".
        return "t_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    private void assertOpenedMain() throws InterruptedException {
        waitFor(activity::isFinishing);
        // getNextStartedActivity removes the intent it returns from the shadow's queue.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(LauncherPrefs.cachedToken);
    }

    /** Fills the sign-up form, asks for a code and waits for the code step; returns the e-mail. */
    private String requestCode(String name) throws InterruptedException {
        activity.signupTab.performClick();
        // The server files the code under mail/<email>.txt, which mailedCode reads.
        String email = name + "@gmail.com";
        activity.usernameInput.setText(name);
        activity.emailInput.setText(email);
        activity.passwordInput.setText("secret1");
        activity.confirmPasswordInput.setText("secret1");
        activity.submitButton.performClick();
        // The code form appears only after the server has accepted the sign-up request.
        waitFor(() -> activity.codeForm.getVisibility() == View.VISIBLE);
        return email;
    }

    private static String mailedCode(String email) throws Exception {
        File mail = new File(StubServer.dataDir(), "mail/" + email + ".txt");
        // trim drops the line break around the stored code.
        return new String(Files.readAllBytes(mail.toPath()), StandardCharsets.UTF_8).trim();
    }

    @Test
    public void statusPillShowsPlayers() throws Exception {
        open();
        // The test waits until the pill reports the server active, then checks the player count
        // taken from the server's data.
        waitFor(() -> activity.connectionStatus.statusText.getText().toString().startsWith("Đang hoạt động"));
        assertTrue(activity.connectionStatus.statusText.getText().toString().contains("12/200 người"));
    }

    @Test
    public void loginOpensMainWithToken() throws Exception {
        String name = newName();
        // The account is registered directly through ApiClient, so the form is only used for the
        // sign-in itself.
        new LauncherPrefs(RuntimeEnvironment.getApplication()).verifyApiUrl();
        new ApiClient().request("POST", "/api/auth/register", ApiClient.credentials(name, "secret1"), null);
        open();
        activity.usernameInput.setText(name);
        activity.passwordInput.setText("secret1");
        activity.submitButton.performClick();
        assertOpenedMain();
        // A successful sign-in also stores the username in LauncherPrefs.
        assertEquals(name, new LauncherPrefs(activity).getUsername());
    }

    @Test
    public void wrongPasswordShowsServerMessage() throws Exception {
        open();
        activity.usernameInput.setText(newName());
        activity.passwordInput.setText("wrong-password");
        activity.submitButton.performClick();
        // Submit being enabled again marks the end of the request.
        waitFor(() -> activity.submitButton.isEnabled());
        assertEquals("Sai tên tài khoản hoặc mật khẩu.", activity.errorText.getText().toString());
        assertNull(LauncherPrefs.cachedToken);
    }

    @Test
    public void noServerShowsTheAppsOwnMessage() throws Exception {
        // Nothing listens on port 1 of this machine.
        StubServer.useApi("https://127.0.0.1:1");
        open();
        activity.usernameInput.setText(newName());
        activity.passwordInput.setText("secret1");
        activity.submitButton.performClick();
        waitFor(() -> activity.submitButton.isEnabled());
        // This message comes from the app, not from a server response.
        assertEquals("Kh\u00f4ng k\u1ebft n\u1ed1i \u0111\u01b0\u1ee3c m\u00e1y ch\u1ee7.", activity.errorText.getText().toString());
    }

    @Test
    public void signupWithMailedCodeOpensMain() throws Exception {
        open();
        String email = requestCode(newName());
        // Resend stays disabled straight after a code is sent.
        assertFalse(activity.resendButton.isEnabled());
        assertTrue(activity.codeHintText.getText().toString().contains(email));
        activity.codeInput.setText(mailedCode(email));
        activity.submitButton.performClick();
        assertOpenedMain();
    }

    @Test
    public void formRulesStopBeforeAnyRequest() {
        open();
        activity.submitButton.performClick();
        // No request is made: the empty form fails locally.
        assertEquals("Nhập tên tài khoản và mật khẩu.", activity.errorText.getText().toString());

        activity.signupTab.performClick();
        activity.usernameInput.setText(newName());
        activity.emailInput.setText("a@gmail.com");
        activity.passwordInput.setText("secret1");
        activity.confirmPasswordInput.setText("secret2");
        activity.submitButton.performClick();
        assertEquals("Hai mật khẩu chưa khớp.", activity.errorText.getText().toString());
        // Submit stays enabled because the local check stops the request before it starts.
        assertTrue(activity.submitButton.isEnabled());
    }

    @Test
    public void pendingSignupIsResumedAndNeedsSixDigits() {
        long now = System.currentTimeMillis();
        // Both saved times lie in the future, so opening the activity resumes the code step with
        // this ticket, e-mail and name.
        new LauncherPrefs(RuntimeEnvironment.getApplication())
                .saveSignup(now + 300_000L, now + 30_000L, "ticket-1", "x@gmail.com", "resumed_user");
        open();
        assertEquals(View.VISIBLE, activity.codeForm.getVisibility());
        assertEquals("ticket-1", activity.pendingTicket);
        assertEquals("resumed_user", activity.usernameInput.getText().toString());
        assertFalse(activity.resendButton.isEnabled());
        assertTrue(activity.resendButton.getText().toString().startsWith("Gửi lại mã ("));

        // "12 3" holds three digits and a space, so the six-digit rule rejects it before any
        // request.
        activity.codeInput.setText("12 3");
        activity.submitButton.performClick();
        assertEquals("Nhập đủ 6 chữ số trong Gmail.", activity.errorText.getText().toString());
        assertTrue(activity.submitButton.isEnabled());
    }

    @Test
    public void expiredCodeIsRefusedAndForgotten() throws Exception {
        File serverJson = new File(StubServer.dataDir(), "server.json");
        String original = new String(Files.readAllBytes(serverJson.toPath()), StandardCharsets.UTF_8);
        String email;
        try {
            // The regex rewrites signupCodeSeconds to 1, whatever spacing or number the file had.
            Files.write(serverJson.toPath(), original.replaceFirst("\"signupCodeSeconds\"\\s*:\\s*\\d+",
                    "\"signupCodeSeconds\": 1").getBytes(StandardCharsets.UTF_8));
            open();
            email = requestCode(newName());
        } finally {
            // The original config is restored in finally, so later tests see the usual code
            // lifetime even if requestCode fails.
            Files.write(serverJson.toPath(), original.getBytes(StandardCharsets.UTF_8));
        }
        // Sleeping 1.2 s outlasts the one-second lifetime.
        Thread.sleep(1200);
        activity.codeInput.setText(mailedCode(email));
        activity.submitButton.performClick();
        waitFor(() -> activity.submitButton.isEnabled());
        assertEquals("Mã xác nhận đã hết hạn, hãy đăng ký lại.", activity.errorText.getText().toString());
        // After expiry the saved sign-up ticket is removed from prefs, so the next launch does not
        // resume it.
        assertNull(activity.authClient.prefs.getString("signup_ticket", null));
    }
}
