/*
 * A deferred action with context as the target and unlocked as the integer argument. It handles an
 * expired session on the splash screen.
 */
package app.launcher;

import android.content.Intent;

import com.dornevio.launcher.ui.LoginActivity;
import com.dornevio.launcher.ui.SplashActivity;

public final class TaskRunnable implements Runnable {

	public final int variant;
	public final Object context;
	public final int unlocked;
	
	public TaskRunnable (int unlocked, int variant, Object context) {
		this.variant = variant;
		this.context = context;
		this.unlocked = unlocked;
	}
	
	@Override
	public final void run () {
		switch (variant) {
			default:
				// Session expired: drop the cached token and go back to the login screen.
				SplashActivity sp = (SplashActivity) context;
				int expCode = unlocked;
				// Acts only while expCode still matches the current request, so a stale task for
				// an earlier request does nothing.
				if (sp.isCurrentRequest(expCode)) {
					sp.cancelPendingCheck();
					LauncherUtils.appendLog("SUCCESS", "#" + expCode + " session expired, login");
					new LauncherPrefs(sp).clearToken();
					sp.startActivity(new Intent(sp, LoginActivity.class));
					sp.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					sp.finish();
				}
				break;
		}
	}
}
