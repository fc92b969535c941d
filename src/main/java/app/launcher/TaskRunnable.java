/*
 * Runs one of three deferred actions chosen by variant, with context as the target and unlocked as
 * the integer argument. Variant 0 applies a state to a StateController, and variant 1 passes a
 * state with a SideSheetBehavior. Any other value handles an expired session on the splash screen.
 */
package app.launcher;

import android.content.Intent;
import android.view.View;

import com.google.android.material.sidesheet.SideSheetBehavior;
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
			case 0:
				((StateController) context).applyState(unlocked);
				break;
			case 1:
				SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) context;
				int state = unlocked;
				View view = (View) sideSheetBehavior.o.get();
				// When o.get() yields null, the call to t is skipped.
				if (view != null) {
					sideSheetBehavior.t(view, state, false);
				}
				break;
			default:
				// Session expired: drop the cached token and go back to the login screen.
				SplashActivity sp = (SplashActivity) context;
				int expCode = unlocked;
				// Acts only while expCode still matches the current request, so a stale task for
				// an earlier request does nothing.
				if (sp.isCurrentRequest(expCode)) {
					sp.cancelRequests();
					LauncherUtils.appendLog("SUCCESS", "#" + expCode + " session expired, login");
					LauncherPrefs.cachedToken = null;
					sp.startActivity(new Intent(sp, LoginActivity.class));
					sp.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					sp.finish();
				}
				break;
		}
	}
}
