/*
 * Coordinates game-data updates. A process-wide instance holds the current DownloadState, which
 * postState and updateState replace with a new snapshot on every change and post to the main
 * thread. Long work, such as the full check and a pending update, runs on a single-thread
 * executor, so queued jobs run one at a time in submission order. classifyError turns a failure
 * into a numeric kind and byte count, which updateState later reads back; describeError turns it
 * into a user message. Installed-version data comes from a journal file that is loaded once and
 * then cached.
 */
package app.layout;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dornevio.launcher.update.UpdateService;

import app.launcher.LauncherPrefs;
import app.launcher.ResultListener;

import java.io.File;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public final class UpdateManager {
	/**
	 * Shared instance, created on first use by getInstance.
	 */
	public static UpdateManager instance;

	/**
	 * Copy-on-write, so a listener can be removed from one thread while another thread iterates
	 * without a ConcurrentModificationException.
	 */
	public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
	public final Context context;
	/**
	 * One thread, so background jobs never overlap each other.
	 */
	public final ExecutorService worker = Executors.newSingleThreadExecutor();
	public final LauncherPrefs stateStore;
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Replaced as a whole rather than changed in place; volatile so other threads read the latest
	 * snapshot.
	 */
	public volatile DownloadState state;
	public volatile GameDataInfo remoteRelease;
	public volatile Manifest manifest;
	public volatile long requiredBytes;
	public volatile DownloadTask patcher;
	public volatile boolean installing;
	/**
	 * Starts at 1, the same kind updateState gives every non-error state.
	 */
	public volatile int errorKind;
	public volatile boolean suppressed;
	public InstallJournal installState;
	public PendingUpdate pendingUpdate;

	public UpdateManager(Context context) {
		this.errorKind = 1;
		this.context = context;
		this.stateStore = new LauncherPrefs(context);
		// Status 1 with empty counters. postState copies startTime from the previous state, so
		// state must be non-null before the first post.
		this.state = new DownloadState(1, 0, null, null, 0L, 0L, 0L, 0L, 0, 0, null, null, false, false, false, 1, 0L);
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without a ConnectivityManager, no network callback is registered; the rest of the
		// constructor has already run.
		if (cm == null) return;
		try {
			// A RuntimeException from registration is only logged, so construction still succeeds
			// without network notifications.
			cm.registerDefaultNetworkCallback(new NetworkCallback(this));
		} catch (RuntimeException e) {
			app.launcher.LauncherUtils.appendLog("UPDATE", "no network callback: " + e);
		}
	}

	/**
	 * The order of checks matters: typed exceptions first, then the two message markers, then
	 * timeout and JSON. The fallback shows the message, or the class name when the message is
	 * null. For example, an IOException with no message gives the prefix followed by
	 * "IOException".
	 */
	public static String describeError(Exception e) {
		if (e instanceof InsufficientStorageException) {
			long neededBytes = ((InsufficientStorageException) e).bytes;
			return "Không đủ dung lượng: cần thêm " + LauncherUtils.formatSize(neededBytes) + ".";
		}
		if (e instanceof ChecksumMismatchException) {
			return "File tải về bị lỗi (sai mã kiểm tra). Bản đang cài vẫn giữ nguyên, hãy thử lại.";
		}
		if (e instanceof ManifestException) {
			return "Dữ liệu cập nhật từ máy chủ không hợp lệ hoặc sai chữ ký; đã dừng để bảo vệ máy.";
		}
		if (e instanceof HttpException) {
			return ((HttpException) e).userMessage();
		}
		if ("STORAGE_UNAVAILABLE".equals(e.getMessage())) {
			return "Không truy cập được bộ nhớ của thiết bị.";
		}
		if ("INSECURE_CDN".equals(e.getMessage())) {
			return "Máy chủ tải dữ liệu không dùng kết nối an toàn (https).";
		}
		if (e instanceof SocketTimeoutException) {
			return "Máy chủ tải dữ liệu không phản hồi. Kiểm tra mạng rồi thử lại.";
		}
		if (e instanceof JSONException) {
			return "Dữ liệu cập nhật từ máy chủ không hợp lệ.";
		}
		String message = e.getMessage();
		return "Lỗi tải dữ liệu: " + (message == null ? e.getClass().getSimpleName() : message);
	}

	/**
	 * Follows the bitness of this process, not what the device supports.
	 */
	public static String getCpuAbi() {
		if (android.os.Process.is64Bit()) {
			return "arm64";
		}
		return "arm32";
	}

	/** This launcher's versionCode, as the package manager reports it. */
	public static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			// An unknown package reports 0, the same value used elsewhere for "not installed".
			return 0;
		}
	}

	/**
	 * The method lock and the inner block use the same class lock. Storing the application context
	 * keeps no Activity alive.
	 */
	public static synchronized UpdateManager getInstance(Context context) {
		UpdateManager updateManager;
		synchronized (UpdateManager.class) {
			if (instance == null) {
				instance = new UpdateManager(context.getApplicationContext());
			}
			updateManager = instance;
		}
		return updateManager;
	}

	public final void startFullCheck() {
		// A call made while a job is busy does nothing; otherwise the state moves to 2 under the
		// "full" profile before the check is queued.
		if (state.isBusy()) {
			return;
		}
		postState(2, "full", 0L, 0L, 0, 0, null, 0L);
		worker.execute(new SwitchSelectFragment(16, this));
	}

	/**
	 * Kinds: 3 for storage space, 4 for bad data or checksum, 5 for unavailable storage, 2 for
	 * network problems, 6 for anything else. An HttpException with statusCode 0 counts as network
	 * (2); with, for example, 503 it becomes 6.
	 */
	public final void classifyError(Exception e) {
		int kind;
		boolean insufficient = e instanceof InsufficientStorageException;
		if (insufficient) {
			kind = 3;
		} else if ((e instanceof ManifestException) || (e instanceof ChecksumMismatchException) || (e instanceof JSONException)) {
			kind = 4;
		} else if ("STORAGE_UNAVAILABLE".equals(e.getMessage())) {
			kind = 5;
		} else if (e instanceof HttpException) {
			HttpException httpEx = (HttpException) e;
			kind = httpEx.statusCode == 0 ? 2 : 6;
		} else if ((e instanceof SocketTimeoutException) || (e instanceof UnknownHostException) || (e instanceof SocketException)) {
			kind = 2;
		} else {
			String message = e.getMessage();
			// Early-close and truncated-stream messages are counted as network errors, even though
			// their exception types are generic.
			if (message != null && (message.startsWith("Connection closed early") || message.contains("unexpected end of stream"))) {
				kind = 2;
			} else {
				kind = 6;
			}
		}
		this.errorKind = kind;
		// Only the storage error keeps a byte count. The byte count and error kind are read back by
		// updateState when it builds an error state.
		this.requiredBytes = insufficient ? ((InsufficientStorageException) e).bytes : 0L;
	}

	public final File getExternalDir() {
		return this.context.getExternalFilesDir(null);
	}

	/**
	 * Returns null unless the journal has a version above 0 for this same profile. When
	 * resourceVersion is blank, version 42 gives "1.0.42".
	 */
	public final String getInstalledName(String profile) {
		InstallJournal installState = getInstallState();
		if (installState.version <= 0 || !profile.equals(installState.profile)) {
			return null;
		}
		String versionLabel = installState.resourceVersion;
		if (versionLabel == null || versionLabel.isEmpty()) {
			versionLabel = "1.0." + installState.version;
		}
		return versionLabel;
	}

	public final int getInstalledVersionCode(String profile) {
		InstallJournal installState = getInstallState();
		if (installState.version <= 0 || !profile.equals(installState.profile)) {
			return 0;
		}
		return installState.version;
	}

	/**
	 * Synchronized lazy load. Later calls return the cached object without rereading the file.
	 */
	public final synchronized InstallJournal getInstallState() {
		if (installState == null) {
			File markerFile = new File(context.getFilesDir(), "gtanet/install-state.json");
			installState = InstallJournal.load(markerFile);
		}
		return installState;
	}

	public final DownloadTask createPatcher(File gameDir, InstallJournal journal, String gpuFormat) {
		// Native parts are chosen by process ABI; the patch journal sits next to the install state
		// under the files directory.
		return new DownloadTask(gameDir, journal, gpuFormat, getCpuAbi(), new File(context.getFilesDir(), "gtanet/patch-journal.json"));
	}

	public final void postState(int status, String profile, long downloadedBytes, long totalBytes, int filesDone, int filesTotal, String currentFile, long bytesPerSecond) {
		// Only startTime carries over from the previous state. The error kind and byte count reset
		// to 1 and 0, and the flags beyond "installed" are false.
		DownloadState last = state;
		int installedVersionCode = getInstalledVersionCode(profile);
		state = new DownloadState(status, installedVersionCode, getInstalledName(profile), remoteRelease, last.startTime, downloadedBytes, totalBytes, bytesPerSecond, filesDone, filesTotal, currentFile, null, installedVersionCode > 0, false, false, 1, 0L);
		final DownloadState current = state;
		// The runnable captures this exact snapshot, so the main thread gets the value as of this
		// call even if state is replaced again first.
		mainHandler.post(new SwitchRunnable(this, 13, current));
	}

	public final void updateState(int status, long startTime, String profile, String info) {
		int installedVersionCode = getInstalledVersionCode(profile);
		GameDataInfo remoteRelease = this.remoteRelease;
		// The flag is set whenever status is 3. Otherwise it needs all of these: an installed version
		// above zero, a remote release, no suppression, an installed version at or above remote
		// minVersion, a remote httpCode of 299 or less, and status equal to 7, 8 or 4.
		int willForceUpdate = (status == 3 || !(installedVersionCode <= 0 || remoteRelease == null || this.suppressed || installedVersionCode < remoteRelease.minVersion || remoteRelease.httpCode > 299 || !(status == 7 || status == 8 || status == 4))) ? 1 : 0;
		boolean isError = status == 8;
		// The error status is carried only into state 8, the required bytes into states 8 and 4 (the
		// download size). Other states reset them to 1 and 0, so a stale error never shows.
		state = new DownloadState(status, installedVersionCode, getInstalledName(profile), remoteRelease, startTime, 0L, 0L, 0L, 0, 0, null, info, installedVersionCode > 0, status == 3 && this.installing, willForceUpdate != 0, isError ? this.errorKind : 1, isError || status == 4 ? this.requiredBytes : 0L);
		final DownloadState current = state;
		mainHandler.post(new SwitchRunnable(this, 13, current));
	}

	/**
	 * Removing a listener that isn't registered has no effect.
	 */
	public final void removeListener(ResultListener downloadListener) {
		listeners.remove(downloadListener);
	}

	/**
	 * Pauses the running download: the patcher stops at its next check and the job ends in status 7.
	 */
	public final void pause() {
		// The volatile field is read once into a local, so the null check and the write use the
		// same task.
		DownloadTask running = patcher;
		if (running != null) {
			running.cancelled = true;
		}
	}

	public final void startPendingUpdate() {
		// Does nothing while a job is busy or when no update is pending.
		if (!state.isBusy()) {
			PendingUpdate pendingUpdate = this.pendingUpdate;
			if (pendingUpdate == null) {
				return;
			}
			Intent intent = new Intent(context, UpdateService.class);
			try {
				// From API 26 the service is started as a foreground service. If starting it
				// throws IllegalStateException, the failure is logged and the update still runs.
				if (Build.VERSION.SDK_INT >= 26) {
					ApiHelper.startForegroundServiceCompat(context, intent);
				} else {
					context.startService(intent);
				}
			} catch (IllegalStateException e) {
				app.launcher.LauncherUtils.appendLog("UPDATE", "no foreground service: " + e);
			}
			String profile = ((Manifest) pendingUpdate.manifest).profile;
			long sizeEstimate = pendingUpdate.size;
			state.getClass();
			// Shows status 5 with the pending size as the total before the job is queued, so
			// listeners see progress start at zero.
			postState(5, profile, 0L, sizeEstimate, 0, 0, null, 0L);
			worker.execute(new SwitchRunnable(this, 12, pendingUpdate));
		}
	}
}
