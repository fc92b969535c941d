/*
 * Captures the current game frame through the activity's native capture methods, encodes it as
 * JPEG on a worker thread and POSTs it to an http(s) address, then hands one JSON message back on
 * the main thread. Both paths share a single busy flag, so only one photo of either kind runs at a
 * time. take goes from capture to encode to upload. takeCamera also encodes a thumbnail, lets
 * CamPhoto choose the main quality and wrap both images, and uploads that container under a hard
 * deadline. Every outcome, including a refusal before a thread starts, ends in exactly one reply,
 * wrapped by message or cameraMessage.
 */
package com.meldarex.mobile.game.ui;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.meldarex.mobile.game.SAMP;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Nimmt das Spielbild auf, kodiert es als JPEG und laedt es per POST an eine http(s)-Adresse hoch;
 * die JSON-Antwort geht als Nachricht an {@link Answer}.
 */
final class XShot
{
	/**
	 * Receives the finished message; reply and replyCamera always call it from the main looper,
	 * never from the worker thread.
	 */
	public interface Answer
	{
		void send(String message);
	}

	private static final String TAG = "GTANetXShot";

	/**
	 * Passed to the native capture as the size limit for the plain photo; the camera path does not
	 * use it.
	 */
	private static final int MAX_SIDE        = 1600;
	private static final int FRAME_WAIT_MS   = 3000;
	private static final int TIMEOUT_MS      = 20000;
	private static final int JPEG_QUALITY    = 88;
	private static final int MAX_URL_LENGTH  = 400;
	/**
	 * Cap for a server answer read by readAnswer, 65536 bytes; a larger answer is treated as an
	 * I/O failure.
	 */
	private static final int MAX_ANSWER_BYTES = 64 * 1024;

	/**
	 * Indexed by the native failure code in info[7]. Out-of-range codes are clamped to the first
	 * or last entry, so 5 picks "the frame could not be read" and -1 picks "ok".
	 */
	private static final String[] FAILURES = {
		"ok",
		"busy",
		"no game frame in time",
		"the frame could not be read"
	};

	/**
	 * Nur http(s)-Adressen mit Host, hoechstens {@link #MAX_URL_LENGTH} Zeichen, ohne Leer-, Steuer- oder Nicht-ASCII-Zeichen.
	 */
	public static boolean isUploadUrl(String url)
	{
		if (url == null || url.isEmpty() || url.length() > MAX_URL_LENGTH)
			return false;

		for (int i = 0; i < url.length(); i++)
		{
			final char c = url.charAt(i);
			// Rejects space, every control character below it, DEL and any non-ASCII character
			// before the URL parser sees the string.
			if (c <= ' ' || c >= 0x7F)
				return false;
		}

		try
		{
			final URL u = new URL(url);
			final String scheme = u.getProtocol();
			final String host = u.getHost();

			return ("http".equals(scheme) || "https".equals(scheme)) && host != null && !host.isEmpty();
		}
		catch (MalformedURLException e)
		{
			return false;
		}
	}

	/**
	 * Log form of an address: host plus path only, so scheme, port, user info, query and fragment
	 * never reach the log.
	 */
	private static String describe(String url)
	{
		try
		{
			final URL u = new URL(url);
			return u.getHost() + u.getPath();
		}
		catch (MalformedURLException e)
		{
			return "?";
		}
	}

	private final SAMP activity;
	private final Answer answer;
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Shared by take and takeCamera and set by compareAndSet, so a second request of either kind
	 * is refused with "busy" until the worker clears it.
	 */
	private final AtomicBoolean busy = new AtomicBoolean();

	public XShot(SAMP activity, Answer answer)
	{
		this.activity = activity;
		this.answer = answer;
	}

	/**
	 * Startet das Foto in einem eigenen Thread; die Antwort kommt ueber den Haupt-Thread.
	 */
	public void take(String url)
	{
		if (!isUploadUrl(url))
		{
			Log.w(TAG, "refused: not an http(s) address of at most " + MAX_URL_LENGTH + " characters");
			reply(error("bad_url"));
			return;
		}

		// Claimed only after the address check passes, so a bad address never blocks a later
		// photo.
		if (!busy.compareAndSet(false, true))
		{
			Log.w(TAG, "refused: a photo is still being taken");
			reply(error("busy"));
			return;
		}

		try
		{
			new Thread(() -> run(url), TAG).start();
		}
		catch (Throwable e)
		{
			// Thread creation failed, so nothing else would clear the flag; without this, every
			// later request would be refused as busy.
			busy.set(false);
			Log.e(TAG, "no thread for the photo: " + e);
			reply(error("capture_failed"));
		}
	}

	private void run(String url)
	{
		Object result;

		try
		{
			// Lesen, JPEG und Upload laufen mit Hintergrund-Prioritaet.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			result = shoot(url);
		}
		catch (Throwable t)
		{
			Log.e(TAG, "photo failed: " + t);
			result = error("capture_failed");
		}

		// Cleared before the reply is posted, so a new request can already start while this answer
		// is still queued on the main thread.
		busy.set(false);
		reply(result);
	}

	private Object shoot(String url)
	{
		final long started = SystemClock.uptimeMillis();

		// info: Breite, Hoehe, Bildschirmgroesse, Zeiten und Fehlercode der nativen Aufnahme
		final int[] info = new int[8];
		int[] pixels;

		try
		{
			// Fills info as a side effect. info is read below even when pixels is null, so its
			// failure code and screen size can still be logged.
			pixels = activity.xshotCapture(MAX_SIDE, FRAME_WAIT_MS, info);
		}
		catch (UnsatisfiedLinkError e)
		{
			Log.e(TAG, "native capture missing: " + e.getMessage());
			pixels = null;
		}

		final int width  = info[0];
		final int height = info[1];

		// A buffer shorter than width times height would make Bitmap.createBitmap throw, so it is
		// reported as a capture failure instead.
		if (pixels == null || width <= 0 || height <= 0 || pixels.length < width * height)
		{
			final String failure = FAILURES[Math.max(0, Math.min(FAILURES.length - 1, info[7]))];
			Log.w(TAG, "no photo: " + failure + " (screen " + info[2] + "x" + info[3] + ", " + (SystemClock.uptimeMillis() - started) + " ms)");

			return error("capture_failed");
		}

		final long encodeStarted = SystemClock.uptimeMillis();
		// The stream outlives the bitmap; the finally below recycles the pixels, while the JPEG
		// bytes stay here for the upload.
		final ByteArrayOutputStream jpeg = new ByteArrayOutputStream(256 * 1024);
		Bitmap bitmap = null;

		try
		{
			bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);

			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpeg) || jpeg.size() == 0)
			{
				Log.w(TAG, "no photo: JPEG encoding failed (" + width + "x" + height + ")");

				return error("capture_failed");
			}
		}
		catch (RuntimeException | OutOfMemoryError e)
		{
			Log.w(TAG, "no photo: JPEG encoding failed (" + width + "x" + height + "): " + e);

			return error("capture_failed");
		}
		finally
		{
			if (bitmap != null)
				bitmap.recycle();
		}

		// Sizes are rounded to the nearest KB: 1535 bytes log as 1 KB and 1536 bytes as 2 KB.
		Log.i(
			TAG,
			"frame " + info[2] + "x" + info[3] + " -> " + width + "x" + height +
			" (frame " + info[4] + " ms after the request, GL read " + info[5] + " ms, scaled in " + info[6] + " ms), " +
			"JPEG q" + JPEG_QUALITY + " " + ((jpeg.size() + 512) / 1024) + " KB in " + (SystemClock.uptimeMillis() - encodeStarted) + " ms"
		);

		return upload(url, jpeg);
	}

	// Rohes JPEG als Body, JSON als Antwort.
	private Object upload(String url, ByteArrayOutputStream jpeg)
	{
		final long started = SystemClock.uptimeMillis();
		final String shown = describe(url);
		HttpURLConnection connection = null;
		int status = 0;

		try
		{
			connection = (HttpURLConnection)new URL(url).openConnection();

			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setUseCaches(false);
			// Redirects are not followed, so a 3xx status ends in the refused branch and is
			// reported with that status.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "image/jpeg");
			connection.setRequestProperty("Accept", "application/json");
			// Sends a Content-Length equal to the JPEG size and streams the body without buffering
			// it a second time.
			connection.setFixedLengthStreamingMode(jpeg.size());

			try (OutputStream out = connection.getOutputStream())
			{
				jpeg.writeTo(out);
			}

			status = connection.getResponseCode();
			// Error answers come from the error stream, which may be null; the text is then empty
			// and only the log misses it.
			final InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			final String text = stream == null ? "" : readAnswer(stream);
			final long elapsed = SystemClock.uptimeMillis() - started;

			if (status < 200 || status >= 300)
			{
				Log.w(TAG, "upload to " + shown + " refused: HTTP " + status + " " + shorten(text) + ", " + elapsed + " ms");

				// Any non-2xx status, including 1xx and 3xx, is reported as upload_failed carrying
				// that status.
				return uploadFailed(status);
			}

			Object parsed = null;

			// nextValue parses only the first JSON value. An empty body, a bare string or a number
			// is not an object or array, so a 2xx answer of that kind still fails.
			if (!text.trim().isEmpty())
				parsed = new JSONTokener(text).nextValue();

			if (parsed instanceof JSONObject || parsed instanceof JSONArray)
			{
				Log.i(TAG, "uploaded " + ((jpeg.size() + 512) / 1024) + " KB to " + shown + ": HTTP " + status + " in " + elapsed + " ms");

				return parsed;
			}

			Log.w(TAG, "upload to " + shown + ": HTTP " + status + " without a JSON answer, " + elapsed + " ms");

			return uploadFailed(status);
		}
		catch (IOException | JSONException | RuntimeException e)
		{
			Log.w(TAG, "upload to " + shown + " failed after " + (SystemClock.uptimeMillis() - started) + " ms: " + e);

			// status is still 0 if the request failed before a response code was read. An
			// oversized or unparsable 2xx answer keeps its 2xx status here, unlike in
			// uploadCamera.
			return uploadFailed(status);
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	private static String readAnswer(InputStream stream) throws IOException
	{
		// Closes the stream on every path, including the size-limit exception.
		try (stream)
		{
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[4096];
			int read;

			while ((read = stream.read(buffer)) != -1)
			{
				// Checked before writing, so the collected answer never exceeds MAX_ANSWER_BYTES,
				// even by one partial buffer.
				if (out.size() + read > MAX_ANSWER_BYTES)
					throw new IOException("answer larger than " + MAX_ANSWER_BYTES + " bytes");

				out.write(buffer, 0, read);
			}

			// Decodes the bytes as UTF-8 regardless of any charset the server declares.
			return out.toString("UTF-8");
		}
	}

	private static String shorten(String text)
	{
		final String clean = text.replace('\r', ' ').replace('\n', ' ').trim();

		// Keeps a refused answer on one log line of at most 160 characters plus "...".
		return clean.length() > 160 ? clean.substring(0, 160) + "..." : clean;
	}

	private void reply(Object result)
	{
		final String message = message(result);
		// The message is built on the calling thread and only the send call is posted to the main
		// looper.
		main.post(() -> answer.send(message));
	}

	/**
	 * Wraps a plain-photo result as {"t":"xshotdone","r":result}, where result is the server's
	 * JSON or an error object.
	 */
	private static String message(Object result)
	{
		final JSONObject out = new JSONObject();
		try
		{
			out.put("t", "xshotdone");
			out.put("r", result);
		}
		catch (JSONException ignored)
		{
		}

		return out.toString();
	}

	private static JSONObject error(String name)
	{
		final JSONObject out = new JSONObject();
		try
		{
			out.put("error", name);
		}
		catch (JSONException ignored)
		{
		}

		return out;
	}

	/**
	 * getResponseCode returns -1 for an unreadable response; Math.max turns it into 0, the same
	 * value as "no response at all".
	 */
	private static JSONObject uploadFailed(int status)
	{
		final JSONObject out = error("upload_failed");
		try
		{
			out.put("status", Math.max(0, status));
		}
		catch (JSONException ignored)
		{
		}

		return out;
	}

	// -- camera picture --

	private static final String[] COLOURS = {
		"the screen's 16 bits",
		"full colour, GTA's grading pass",
		"full colour, GTA's contrast pass"
	};

	/**
	 * Wie {@link #take}, jedoch werden Hauptbild und Vorschaubild zusammen in einem {@link CamPhoto}-Container hochgeladen.
	 */
	public void takeCamera(String url)
	{
		// Only a null address is refused here. Any other string reaches the worker, and an address
		// that cannot be opened fails inside uploadCamera as upload_failed with status 0.
		if (url == null)
		{
			Log.w(TAG, "camera photo refused: not the API's upload address");
			replyCamera(error("bad_url"));
			return;
		}

		if (!busy.compareAndSet(false, true))
		{
			Log.w(TAG, "camera photo refused: a photo is still being taken");
			replyCamera(error("busy"));
			return;
		}

		try
		{
			new Thread(() -> runCamera(url), TAG).start();
		}
		catch (Throwable e)
		{
			busy.set(false);
			Log.e(TAG, "no thread for the camera photo: " + e);
			replyCamera(error("capture_failed"));
		}
	}

	private void runCamera(String url)
	{
		Object result;

		try
		{
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			result = shootCamera(url);
		}
		catch (Throwable t)
		{
			Log.e(TAG, "camera photo failed: " + t);
			result = error("capture_failed");
		}

		busy.set(false);
		replyCamera(result);
	}

	private void replyCamera(Object result)
	{
		final String message = cameraMessage(result);
		main.post(() -> answer.send(message));
	}

	private Object shootCamera(String url)
	{
		final long started = SystemClock.uptimeMillis();
		// Beyond the first eight plain-capture fields: [8] and [9] are the thumbnail size, [10]
		// the colour index into COLOURS and [11] an extra code logged when that index is 0.
		final int[] info = new int[12];
		int[] pixels;

		try
		{
			pixels = activity.xshotCapture2(FRAME_WAIT_MS, info);
		}
		catch (UnsatisfiedLinkError e)
		{
			Log.e(TAG, "native capture missing: " + e.getMessage());
			pixels = null;
		}

		final int width      = info[0];
		final int height     = info[1];
		final int thumbWidth = info[8];
		final int thumbHeight= info[9];
		// Computed as long so that width times height cannot overflow in the length check below.
		final long plane     = (long)width * height;

		// Im Puffer liegt erst das Hauptbild, direkt dahinter das Vorschaubild.
		if (pixels == null || width <= 0 || height <= 0 || thumbWidth <= 0 || thumbHeight <= 0 || pixels.length < plane + (long)thumbWidth * thumbHeight)
		{
			final String why = FAILURES[Math.max(0, Math.min(FAILURES.length - 1, info[7]))];
			Log.w(TAG, "no camera photo: " + why + " (frame " + info[2] + "x" + info[3] + ", " + (SystemClock.uptimeMillis() - started) + " ms)");

			return error("capture_failed");
		}

		final long encodeStarted = SystemClock.uptimeMillis();
		byte[] full = null;
		int quality = JPEG_QUALITY;
		int used = quality;

		Bitmap shot = null;
		try
		{
			// Offset 0 with stride width reads only the first plane of the shared buffer.
			shot = Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.ARGB_8888);

			// Die Qualitaet bestimmt CamPhoto anhand der Groesse; 0 heisst, das letzte Ergebnis wird genommen.
			final ByteArrayOutputStream baos = new ByteArrayOutputStream(256 * 1024);

			while (true)
			{
				// used keeps the quality of the bytes currently in baos; it is what the log
				// reports, not the next suggestion.
				used = quality;
				baos.reset();

				// A failed or empty compression leaves full null and ends in capture_failed; it
				// does not retry at another quality.
				if (!shot.compress(Bitmap.CompressFormat.JPEG, used, baos) || baos.size() == 0)
					break;

				quality = CamPhoto.nextMainQuality(used, baos.size());
				if (quality == 0)
				{
					full = baos.toByteArray();
					break;
				}
			}
		}
		catch (RuntimeException | OutOfMemoryError e)
		{
			Log.w(TAG, "no camera photo: JPEG encoding failed (" + width + "x" + height + "): " + e);
			full = null;
		}
		finally
		{
			if (shot != null)
				shot.recycle();
		}

		if (full == null)
		{
			Log.w(TAG, "no camera photo: JPEG encoding failed (" + width + "x" + height + ")");

			return error("capture_failed");
		}

		byte[] thumb = null;
		Bitmap preview = null;
		try
		{
			// The cast is within int range because the check above proved the buffer holds at
			// least plane ints.
			preview = Bitmap.createBitmap(pixels, (int)plane, thumbWidth, thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888);

			// Vorschaubild mit Qualitaet 80, bei mehr als 48000 Bytes noch einmal mit 60.
			final ByteArrayOutputStream baos = new ByteArrayOutputStream(32 * 1024);
			// q runs 80, then 60, then 0, which stops the loop. For example, 50000 bytes at 80
			// retry at 60; 40000 bytes at 60 are kept; anything above 48000 at 60 leaves no
			// thumbnail.
			for (int q = 80; thumb == null && q > 0; q = q == 80 ? 60 : 0)
			{
				baos.reset();
				if (!preview.compress(Bitmap.CompressFormat.JPEG, q, baos) || baos.size() == 0)
					break;

				if (baos.size() <= 48000)
					thumb = baos.toByteArray();
			}
		}
		catch (RuntimeException | OutOfMemoryError e)
		{
			// Das Vorschaubild ist optional.
			Log.w(TAG, "camera photo without a thumbnail: " + e);
			thumb = null;
		}
		finally
		{
			if (preview != null)
				preview.recycle();
		}

		// thumb may be null here; a null container means the main JPEG bytes were not accepted and
		// the photo fails.
		final byte[] body = CamPhoto.container(full, thumb);
		if (body == null)
		{
			Log.w(TAG, "no camera photo: " + full.length + " bytes are no photo's");

			return error("capture_failed");
		}

		Log.i(
			TAG,
			"camera: frame " + info[2] + "x" + info[3] + " (" + COLOURS[Math.max(0, Math.min(COLOURS.length - 1, info[10]))] + (info[10] == 0 ? ", why " + info[11] : "") + ") -> " +
			width + "x" + height + " and " + thumbWidth + "x" + thumbHeight + " (frame " + info[4] + " ms after the request, GL read " + info[5] + " ms, pixels " + info[6] + " ms), " +
			"JPEG q" + used + " " + ((full.length + 512) / 1024) + " KB + thumbnail " + (thumb == null ? "none" : ((thumb.length + 512) / 1024 + " KB")) + " in " + (SystemClock.uptimeMillis() - encodeStarted) + " ms"
		);

		return uploadCamera(url, body);
	}

	/**
	 * Camera results use a different envelope, {"ev":"shot","r":result}, so the receiver can tell
	 * them from plain photos.
	 */
	private static String cameraMessage(Object result)
	{
		final JSONObject out = new JSONObject();
		try
		{
			out.put("ev", "shot");
			out.put("r", result);
		}
		catch (JSONException ignored)
		{
		}

		return out.toString();
	}

	/**
	 * Builds the same message as a failed camera capture without touching the busy flag or any
	 * thread, for callers that reject a request themselves.
	 */
	public static String cameraRefused()
	{
		return cameraMessage(error("capture_failed"));
	}

	private Object uploadCamera(String url, byte[] body)
	{
		final long started = SystemClock.uptimeMillis();
		final String shown = describe(url);
		HttpURLConnection connection = null;
		int status = 0;

		// Trennt die Verbindung nach 12 s, falls die Timeouts die Anfrage nicht beenden.
		Thread guard = null;

		try
		{
			connection = (HttpURLConnection)new URL(url).openConnection();
			final HttpURLConnection abortable = connection;

			guard = new Thread(
				() ->
				{
					try
					{
						Thread.sleep(12000L);
					}
					catch (InterruptedException ignored)
					{
						return;
					}

					// Disconnecting from this thread makes the worker's blocked write or read
					// throw, which lands in the catch as upload_failed.
					abortable.disconnect();
				},
				"GTANetXShot-deadline"
			);
			// A daemon thread, so a pending deadline never keeps the process alive.
			guard.setDaemon(true);
			guard.start();

			// 20000 / 5 * 2 gives an 8000 ms connect timeout, and 20000 / 5 * 3 below gives a
			// 12000 ms read timeout; the guard's 12000 ms limit covers the request as a whole.
			connection.setConnectTimeout(TIMEOUT_MS / 5 * 2);
			connection.setReadTimeout(TIMEOUT_MS / 5 * 3);
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-gn-photo");
			connection.setRequestProperty("Accept", "application/json");
			connection.setFixedLengthStreamingMode(body.length);

			try (OutputStream out = connection.getOutputStream())
			{
				out.write(body);
			}

			status = connection.getResponseCode();
			final InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			final String text = stream == null ? "" : readAnswer(stream);
			final long elapsed = SystemClock.uptimeMillis() - started;
			// Parsed before the status check so a refusal's JSON can supply a reason. A parse
			// error, even on an error status, goes to the catch and drops the reason.
			final Object parsed = text.trim().isEmpty() ? null : new JSONTokener(text).nextValue();

			if (status < 200 || status >= 300)
			{
				Log.w(TAG, "camera photo to " + shown + " refused: HTTP " + status + " " + shorten(text) + ", " + elapsed + " ms");

				// Den Grund der Ablehnung aus der Antwort mitgeben, falls CamPhoto ihn kennt.
				final String whyRefused = parsed instanceof JSONObject j ? CamPhoto.reason(j.optString("error", "")) : "";
				if (!whyRefused.isEmpty())
				{
					final JSONObject refused = uploadFailed(status);
					// put can throw here; that exception also ends in the catch, giving plain
					// upload_failed with this status.
					refused.put("reason", whyRefused);

					return refused;
				}

				return uploadFailed(status);
			}

			// Unlike upload, a JSON array counts as no answer here; only an object is delivered.
			if (!(parsed instanceof JSONObject))
			{
				Log.w(TAG, "camera photo to " + shown + ": HTTP " + status + " without a JSON answer, " + elapsed + " ms");
				return uploadFailed(status);
			}

			Log.i(TAG, "camera photo " + ((body.length + 512) / 1024) + " KB to " + shown + ": HTTP " + status + " in " + elapsed + " ms");

			return parsed;
		}
		catch (IOException | JSONException | RuntimeException e)
		{
			Log.w(TAG, "camera photo to " + shown + " failed after " + (SystemClock.uptimeMillis() - started) + " ms: " + e);

			// Ein 2xx-Status, dessen Antwort nicht verarbeitet werden konnte, wird als 0 gemeldet.
			return uploadFailed(status >= 200 && status < 300 ? 0 : status);
		}
		finally
		{
			// The guard is interrupted first, so it returns from its sleep instead of
			// disconnecting a finished connection.
			if (guard  != null)
				guard.interrupt();
			if (connection != null)
				connection.disconnect();
		}
	}
}
