package com.meldarex.mobile.game.ui;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.meldarex.mobile.game.SAMP;

import org.json.JSONObject;

import vn.dornevio.game.R;

/**
 * Loading overlay with two layers: the native artwork, and an optional WebView page above it that
 * becomes visible once it calls ready(). Either layer can be missing. The latest message from
 * onMessage is kept and replayed when the page becomes ready.
 */
public class LoadingScreen {
	private static final String PAGE = "file:///android_asset/gtanet/ui/loading/index.html";
	private static final long PUSH_IN_MS = 14000L;
	private static final float PUSH_IN_SCALE = 1.08f;
	private static final long FADE_MS = 350L;
	/**
	 * Devices reporting less total RAM than this, in MiB, load the page with "?static".
	 */
	private static final long LOW_RAM_MB = 4600L;
	private static final String TAG = "GTANetLoading";

	private final SAMP activity;
	private final ConstraintLayout mainLayout;
	private WebView web;
	private FrameLayout pageLayer;
	private boolean pageReady;
	private String pendingState;
	private String pendingError;
	private boolean gone;

	public LoadingScreen(SAMP activity) {
		this.activity = activity;
		mainLayout = (ConstraintLayout) activity.getLayoutInflater().inflate(R.layout.loadingscreen, null);
		activity.addContentView(mainLayout, new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));

		// The artwork slowly zooms in while the loading screen is up.
		ImageView art = mainLayout.findViewById(R.id.loadingArt);
		art.animate().scaleX(PUSH_IN_SCALE).scaleY(PUSH_IN_SCALE).setDuration(PUSH_IN_MS).setInterpolator(new LinearInterpolator()).start();

		createPage();
	}

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	private void createPage() {
		try {
			web = new WebView(activity);
		} catch (RuntimeException | LinkageError e) {
			// Without a WebView the native artwork alone shows the loading.
			Log.e(TAG, "no WebView: the artwork alone shows the loading (" + e + ")");
			web = null;
			return;
		}
		// Set before loadUrl so run() drops scripts until Host.ready() arrives. Meanwhile the
		// latest one waits in pendingState or pendingError.
		pageReady = false;

		// transparent until the page reports that it is ready
		web.setBackgroundColor(0xFF000000);
		web.setAlpha(0f);
		web.setLayerType(View.LAYER_TYPE_HARDWARE, null);

		web.setVerticalScrollBarEnabled(false);
		web.setHorizontalScrollBarEnabled(false);
		web.setOverScrollMode(View.OVER_SCROLL_NEVER);

		WebSettings s = web.getSettings();
		s.setJavaScriptEnabled(true);
		s.setTextZoom(100); // pinned, like PhoneWebView
		s.setDomStorageEnabled(false);
		s.setAllowFileAccess(true); // the page is a local asset only
		s.setAllowContentAccess(false);
		s.setMediaPlaybackRequiresUserGesture(false);

		web.addJavascriptInterface(new Host(), "GTANetLoadingHost");

		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
				// Free the dead page and hand back to the native artwork.
				Log.w(TAG, "loading page renderer gone: the artwork stays");
				dropPage();
				// True reports the crash as handled, so the app process is not killed along with
				// the renderer.
				return true;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// nothing here navigates anywhere; the page is the bundled asset and stays that way
				return true;
			}
		});

		// own layer above the native artwork
		pageLayer = new FrameLayout(activity);
		pageLayer.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		activity.addContentView(pageLayer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		// Devices with little RAM get the static page without the trailer.
		boolean lean = false;
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		long totalMb = 0;
		if (am != null) {
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(mi);
			// totalMem is in bytes. For example, 4294967296 / 1048576 = 4096 MB, which is under
			// 4600, so the page is lean. A result of 0 keeps the trailer.
			totalMb = mi.totalMem / (1024L * 1024L);
			lean = totalMb > 0 && totalMb < LOW_RAM_MB;
		}
		Log.i(TAG, "loading page " + (lean ? "without the trailer (" + totalMb + " MB RAM)" : "with the trailer"));
		web.loadUrl(lean ? PAGE + "?static" : PAGE);
	}

	/**
	 * Calling this again only repeats the pageLayer check, because web is already null.
	 */
	private void dropPage() {
		pageReady = false;
		WebView w = web;
		if (w != null) {
			// Cleared before destroy() so run(), onReady() and onMessage see no page from here on.
			web = null;
			try {
				w.removeJavascriptInterface("GTANetLoadingHost");
				if (w.getParent() instanceof ViewGroup) {
					((ViewGroup) w.getParent()).removeView(w);
				}
				w.destroy();
			} catch (RuntimeException e) {
				Log.w(TAG, "loading page not freed cleanly: " + e);
			}
		}
		if (pageLayer != null) {
			if (pageLayer.getParent() instanceof ViewGroup) {
				((ViewGroup) pageLayer.getParent()).removeView(pageLayer);
			}
			pageLayer = null;
		}
	}

	// End action of the fade started by hide().
	private void hideArtwork() {
		if (!gone) {
			return; // the screen was shown again while fading
		}
		mainLayout.setVisibility(View.INVISIBLE);
		// Stops the push-in zoom so it does not keep running on an invisible view.
		mainLayout.findViewById(R.id.loadingArt).animate().cancel();
	}

	private void run(String js) {
		// Scripts sent before ready() are dropped here. onReady() replays the one kept in
		// pendingState or pendingError.
		if (web != null && pageReady) {
			web.evaluateJavascript(js, null);
		}
	}

	// Takes the screen back: stops a running fade, makes the artwork whole and recreates the page if it was dropped.
	private void show() {
		// Cleared first so an end action of a fade that still fires finds gone false and leaves
		// the artwork visible.
		gone = false;
		mainLayout.animate().cancel();
		mainLayout.setAlpha(1f); // the fade may have lowered this
		mainLayout.setVisibility(View.VISIBLE);
		if (web == null) {
			createPage();
		}
	}

	public void hide() {
		gone = true;
		// withEndAction runs only when a fade ends without being cancelled. Calling hide() twice
		// restarts the fade and leaves one hideArtwork pending.
		mainLayout.animate().cancel();
		mainLayout.animate().alpha(0).setDuration(FADE_MS).withEndAction(() -> hideArtwork()).start();
	}

	/**
	 * Message text is JSON with type "t". Unparseable text is dropped, and so is any other type.
	 */
	public void onMessage(String message) {
		JSONObject ev;
		try {
			ev = new JSONObject(message);
		} catch (Exception garbage) {
			return;
		}
		String type = ev.optString("t");
		if ("error".equals(type)) {
			// For example, {"t":"error","c":"E1","m":"x"} becomes
			// GTANetLoading.error("E1","x",true), because a missing "r" defaults to 1. quote()
			// keeps the text inside its string literal.
			String js = "GTANetLoading.error(" + JSONObject.quote(ev.optString("c"))
					+ "," + JSONObject.quote(ev.optString("m"))
					+ "," + (ev.optInt("r", 1) != 0) + ")";
			// an error must be visible, so bring the screen back first
			if (gone) {
				// This recreates a dropped page. The error below then waits in pendingError until
				// that page is ready.
				show();
			}
			// kept so the page can show it again once it is ready
			pendingError = js;
			// Only the latest message is kept: an error clears a pending state, and a later state
			// clears the error.
			pendingState = null;
			run(js);
			return;
		}
		// States arriving after hide() are ignored. Only an error brings the screen back.
		if ("state".equals(type) && !gone) {
			String state = ev.optString("s");
			String js = "GTANetLoading.state(" + JSONObject.quote(state) + "," + JSONObject.quote(ev.optString("d")) + ")";
			pendingState = js;
			pendingError = null;
			run(js);
			if (web == null && "done".equals(state)) {
				// No page means no hidden() call will ever come: end the screen here.
				hide();
			}
		}
	}

	// Called by the page on the JS bridge thread; view work is posted to the UI thread.
	public final class Host {
		/**
		 * Only createPage() creates the bridge object.
		 */
		private Host() {
		}

		@JavascriptInterface
		public void ready() {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onReady();
				}
			});
		}

		@JavascriptInterface
		public void hidden() {
			// the page has finished its hand-off: time to go
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onHidden();
				}
			});
		}

		private void onReady() {
			WebView w = web;
			if (w == null) {
				return;
			}
			pageReady = true;
			// Fades the page in over 250 ms.
			w.animate().alpha(1f).setDuration(250).start();
			// At most one of the two is non-null, because onMessage clears the other.
			if (pendingState != null) {
				run(pendingState); // a message that arrived before the page was ready
			}
			if (pendingError != null) {
				run(pendingError);
			}
		}

		/**
		 * The page layer is removed at once, while the artwork below fades over FADE_MS.
		 */
		private void onHidden() {
			hide();
			// the page is no longer needed
			dropPage();
		}

		@JavascriptInterface
		public void quit() {
			activity.exitGame();
		}

		@JavascriptInterface
		public void retry() {
			// keep a missing native method from escaping the JS bridge thread
			try {
				activity.onLoadingRetry();
			} catch (UnsatisfiedLinkError e) {
				Log.w(TAG, "retry: " + e);
			}
		}
	}
}
