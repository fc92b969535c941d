/*
 * A deferred action with context as the target and requestId as the integer argument. It handles an
 * expired session on the splash screen.
 */
package app.launcher;

import android.content.Intent;

import com.dornevio.launcher.ui.LoginActivity;
import com.dornevio.launcher.ui.SplashActivity;

public final class TaskRunnable implements Runnable {

	public final int variant;
	public final Object context;
	public final int requestId;
	
	public TaskRunnable (int requestId, int variant, Object context) {
		this.variant = variant;
		this.context = context;
		this.requestId = requestId;
	}
	
	@Override
	public final void run () {
		switch (variant) {
			default:
				// Session expired: drop the cached token and go back to the login screen.
				SplashActivity splash = (SplashActivity) context;
				// Acts only while requestId still matches the current request, so a stale task for
				// an earlier request does nothing.
				if (splash.isCurrentRequest(requestId)) {
					splash.cancelPendingCheck();
					LauncherUtils.appendLog("SUCCESS", "#" + requestId + " session expired, login");
					new LauncherPrefs(splash).clearToken();
					splash.startActivity(new Intent(splash, LoginActivity.class));
					splash.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					splash.finish();
				}
				break;
		}
	}
}
