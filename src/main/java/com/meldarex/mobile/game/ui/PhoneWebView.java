package com.meldarex.mobile.game.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.meldarex.mobile.game.SAMP;

import app.layout.ApiHelper;

import org.json.JSONException;
import org.json.JSONObject;

import vn.dornevio.game.R;

/**
 * Embedded browser for the in-game phone page. The browser view is laid over the UI layout and
 * reports its state to the phone page through window.gtanetWeb.
 */
final class PhoneWebView {
	private static final String TAG = "GTANetWeb";
	/**
	 * Longest URL, in chars, that isWebUrl accepts.
	 */
	private static final int MAX_URL = 2000;

	private final SAMP activity;
	private final WebView page; // the phone page's view: target of the events
	private WebView view; // created lazily on the first open

	// a full-screen view shown by a website (e.g. a video)
	private View custom;
	private WebChromeClient.CustomViewCallback customDone;
	/**
	 * Once true it never resets: command() and tell() do nothing from then on.
	 */
	private boolean destroyed;

	public PhoneWebView(SAMP activity, WebView page) {
		this.activity = activity;
		this.page = page;
	}

	/**
	 * Whether a page-supplied URL may be loaded at all. ONLY http and https are allowed - no intent://,
	 * no javascript:, no file:, no data:, no custom schemes that could hand a URL to another app's
	 * activity. This is the gate; shouldOverrideUrlLoading below is a second net behind it.
	 */
	public static boolean isWebUrl(String url) {
		if (url == null || url.isEmpty() || url.length() > MAX_URL) {
			return false;
		}
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			if (c <= 0x20 || c >= 0x7f) { // control chars, whitespace and non-ASCII are refused
				return false;
			}
		}
		Uri u = Uri.parse(url);
		String scheme = u.getScheme();
		if (!"https".equals(scheme) && !"http".equals(scheme)) {
			return false;
		}
		return u.getHost() != null && !u.getHost().isEmpty();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void create() {
		try {
			view = new WebView(activity);
		} catch (RuntimeException | LinkageError e) { // no WebView on this build -> tell the page
			Log.e(TAG, "website view unavailable: " + e);
			view = null;
			tell(event("error").putString("code", "no_webview").putString("desc", "WebView"));
			return;
		}
		view.setBackgroundColor(0xFFFFFFFF);
		view.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

		WebSettings ws = view.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setDomStorageEnabled(true);
		// no local file or content access for websites
		ws.setAllowFileAccess(false);
		ws.setAllowContentAccess(false);
		ws.setGeolocationEnabled(false);
		ws.setSupportMultipleWindows(false);
		ws.setJavaScriptCanOpenWindowsAutomatically(false);
		// http content inside https pages is blocked
		ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		ws.setMediaPlaybackRequiresUserGesture(true);

		ws.setUseWideViewPort(true);
		ws.setLoadWithOverviewMode(true);
		ws.setBuiltInZoomControls(true);
		ws.setDisplayZoomControls(false);
		ws.setTextZoom(100);

		// SDK 26+ setting
		if (Build.VERSION.SDK_INT >= 26) {
			ApiHelper.enableSafeBrowsing(ws);
		}

		CookieManager cookies = CookieManager.getInstance();
		cookies.setAcceptCookie(true);
		// Third-party cookies are accepted for embedded content inside websites.
		cookies.setAcceptThirdPartyCookies(view, true);

		// downloads are refused and the page is told so
		view.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
				tell(event("blocked").putString("url", url).putString("why", "download")));

		view.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
				Uri u = request.getUrl();
				String scheme = u == null ? null : u.getScheme();
				// second net: only load http/https, also for redirects and links inside the website;
				// anything else is refused and the page is told why
				if (!"https".equals(scheme) && !"http".equals(scheme)) {
					tell(event("blocked").putString("url", u == null ? "" : u.toString()));
					return true;
				}
				// False lets this same view load the http/https URL itself.
				return false;
			}

			@Override
			public void onPageStarted(WebView webView, String url, Bitmap favicon) {
				state(webView, true, 10);
			}

			@Override
			public void onPageFinished(WebView webView, String url) {
				state(webView, false, 100);
			}

			@Override
			public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
				// History changes without a new page load still report the current progress.
				state(webView, webView.getProgress() < 100, webView.getProgress());
			}

			@Override
			public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
				if (!request.isForMainFrame()) {
					return; // only main-frame errors are reported
				}
				tell(event("error").putString("url", String.valueOf(request.getUrl()))
					.putString("code", String.valueOf(error.getErrorCode()))
					.putString("desc", String.valueOf(error.getDescription())));
			}

			@Override
			public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
				// The renderer died: end its full-screen view, free the dead view and tell the page.
				// Returning true keeps the app alive.
				Log.w(TAG, "website renderer gone");
				// Only the current view is torn down. A view that was already replaced or removed
				// neither clears the new one nor sends "closed".
				if (webView == view) {
					hideCustom();
					view = null;
					ViewGroup p = (ViewGroup) webView.getParent();
					if (p != null) {
						p.removeView(webView);
					}
					webView.destroy();
					tell(event("closed"));
				}
				return true;
			}
		});

		view.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView webView, int percent) {
				state(webView, percent < 100, percent);
			}

			@Override
			public void onReceivedTitle(WebView webView, String title) {
				state(webView, webView.getProgress() < 100, webView.getProgress());
			}

			@Override
			public void onShowCustomView(final View customView, CustomViewCallback callback) {
				// Only one full-screen view at a time, and none once the browser is gone. A
				// refused request is ended at once so the website leaves full-screen mode.
				if (custom != null || view == null) {
					callback.onCustomViewHidden();
					return;
				}
				custom = customView;
				customDone = callback;
				customView.setBackgroundColor(0xFF000000);
				((ViewGroup) activity.findViewById(R.id.ui_layout)).addView(customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			}

			@Override
			public void onHideCustomView() {
				hideCustom();
			}

			@Override
			public void onPermissionRequest(PermissionRequest request) {
				request.deny(); // no camera, microphone or protected media for websites
			}

			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				callback.invoke(origin, false, false); // no prompt, no location
			}

			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
				return false; // no file uploads
			}
		});

		// 1x1 until a "rect" command gives the real bounds
		((ViewGroup) activity.findViewById(R.id.ui_layout)).addView(view, new FrameLayout.LayoutParams(1, 1));
	}

	// --------------------------------------------------------------- commands from the page

	/**
	 * One command from the page. Every command except "open" and "go" is a no-op before there is a
	 * view to act on, so the page can fire them blindly on every phone open.
	 */
	public void command(JSONObject c) {
		// After destroy() every command is dropped, including "open", so no view is created again.
		if (destroyed) {
			return;
		}
		String op = c.optString("op");
		switch (op) {
		case "go":
		case "open": {
			// "go" and "open" behave alike: validate, create the view if needed, place it, show
			// it, load the URL.
			String url = c.optString("url");
			if (!isWebUrl(url)) {
				tell(event("blocked").putString("url", url));
				return;
			}
			if (view == null) {
				create();
			}
			if (view == null) { // create() told the page
				return;
			}
			// Placed before loading so the command's bounds replace the initial 1x1. Bounds that
			// place() rejects keep the previous size, which is 1x1 on the first open.
			place(c);
			view.setVisibility(View.VISIBLE);
			view.loadUrl(url);
			return;
		}
		case "rect":
			place(c);
			return;
		case "show":
			if (view != null) {
				view.setVisibility(View.VISIBLE);
			}
			return;
		case "hide":
			if (view != null) {
				view.setVisibility(View.INVISIBLE); // not GONE: it keeps its size
			}
			return;
		case "back":
			if (view != null && view.canGoBack()) {
				view.goBack();
			}
			return;
		case "fwd":
			if (view != null && view.canGoForward()) {
				view.goForward();
			}
			return;
		case "reload":
			if (view != null) {
				view.reload();
			}
			return;
		case "stop":
			if (view != null) {
				view.stopLoading();
			}
			return;
		case "close":
			remove(); // silent: no "closed" event
			return;
		default: // unknown ops are ignored
			return;
		}
	}

	private void place(JSONObject c) {
		if (view == null) {
			return;
		}
		// The page sends CSS pixels; scale by the device pixel ratio it measured. Clamped so a
		// bad ratio can neither collapse the view nor throw it off screen.
		double ratio = c.optDouble("dpr", 1.0);
		// Also rejects NaN, since every comparison with NaN is false.
		if (!(ratio >= 0.5 && ratio <= 6.0)) {
			ratio = 1.0;
		}
		// For example, x 10.2 at dpr 2.75 gives 28.05, which rounds to 28 px.
		int x = (int) Math.round(c.optDouble("x", 0) * ratio);
		int y = (int) Math.round(c.optDouble("y", 0) * ratio);
		int w = (int) Math.round(c.optDouble("w", 0) * ratio);
		int h = (int) Math.round(c.optDouble("h", 0) * ratio);
		// Checked after scaling. For example, w 14 at dpr 2 is 28 px, under 40, so it is refused.
		if (w < 40 || h < 40 || x < 0 || y < 0) {
			return; // too small or off screen: keep the last bounds
		}
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
		lp.leftMargin = x;
		lp.topMargin = y;
		view.setLayoutParams(lp);
	}

	/**
	 * The full-screen view belongs to the browser, so it goes first. view is cleared before
	 * destroy() so late callbacks fail the webView == view checks.
	 */
	private void remove() {
		hideCustom();
		WebView v = view;
		view = null;
		if (v == null) {
			return;
		}
		ViewGroup p = (ViewGroup) v.getParent();
		if (p != null) {
			p.removeView(v);
		}
		v.stopLoading();
		v.destroy();
	}

	private void hideCustom() {
		View full = custom;
		// Fields are cleared before the callback, so a call that leads back into hideCustom()
		// finds nothing left to do.
		WebChromeClient.CustomViewCallback done = customDone;
		custom = null;
		customDone = null;
		if (full != null) {
			ViewGroup p = (ViewGroup) full.getParent();
			if (p != null) {
				p.removeView(full);
			}
		}
		if (done != null) {
			try {
				done.onCustomViewHidden();
			} catch (RuntimeException e) {
				// ignored
			}
		}
	}

	// --------------------------------------------------------------- lifecycle

	/**
	 * The owning page is being torn down: the browser view is destroyed and no more events are sent.
	 */
	public void destroy() {
		destroyed = true;
		remove();
	}

	/**
	 * Pauses the browser view.
	 */
	public void onPause() {
		if (view != null) {
			view.onPause();
		}
	}

	public void onResume() {
		if (view != null) {
			view.onResume();
		}
	}

	/**
	 * The phone page this browser belongs to.
	 */
	public WebView owner() {
		return page;
	}

	// INVISIBLE, not removed: the website keeps its session, history and position
	public void setHidden(boolean hidden) {
		if (view != null) {
			view.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
		}
		if (custom != null) {
			custom.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
		}
	}

	// ---------------------------------------------------------------- events to the page

	private static Event event(String type) {
		return new Event().putString("ev", type);
	}

	// nothing in here throws: a failed event must never be able to take the call that caused it with it
	public static final class Event extends JSONObject {
		public Event putString(String name, String value) {
			try {
				// A null value becomes "", so the key is always present as a string.
				put(name, value == null ? "" : value);
			} catch (JSONException e) {
				// ignored
			}
			return this;
		}
	}

	private void state(WebView webView, boolean loading, int progress) {
		if (webView != view) {
			return; // events from a view that is no longer current
		}
		Event e = event("state").putString("url", String.valueOf(webView.getUrl())).putString("title", String.valueOf(webView.getTitle()));
		try {
			e.put("back", webView.canGoBack());
			e.put("fwd", webView.canGoForward());
			e.put("loading", loading);
			// Clamped to 0..100. For example, -5 is sent as 0 and 120 as 100.
			e.put("progress", Math.max(0, Math.min(100, progress)));
		} catch (JSONException ex) {
			// ignored
		}
		tell(e);
	}

	/**
	 * Posts one event to the page. JSONObject.quote keeps website-supplied text such as titles from
	 * being run as script.
	 */
	private void tell(JSONObject e) {
		if (destroyed) {
			return;
		}
		// For example, {"ev":"closed"} is passed as the string "{\"ev\":\"closed\"}", which the
		// page parses itself. Nothing runs if window.gtanetWeb is not defined.
		page.evaluateJavascript("window.gtanetWeb&&window.gtanetWeb(" + JSONObject.quote(e.toString()) + ")", null);
	}
}
