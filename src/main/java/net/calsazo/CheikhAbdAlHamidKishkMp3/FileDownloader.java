/*
 * A service that turns download intents into sequential HTTP downloads on one worker thread.
 * onStartCommand either records a CANCEL time or queues download(), which fetches into a .part
 * file and renames it onto TO_PATH, broadcasting every step with the request's extras. The service
 * stops itself once no queued download remains. Cancellation is checked before each start and
 * after every read, comparing the request's TIMESTAMP with the latest CANCEL for its uri.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after another on a worker thread, and
 * reports each step as a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR)
 * that carries the request's extras (AUDIO_CACHE_FILENAME, FROM_URI, TO_PATH, AUTOPLAY...). The CANCEL action stops the downloads of its uri that were
 * requested before it.
 */
public class FileDownloader extends Service
{
	private static final String PREFIX = "net.calsazo.CheikhAbdAlHamidKishkMp3.";
	private static final String EXTRA = PREFIX + "extra.";
	static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
	private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
	private static final int TIMEOUT_MILLISECS = 30000;
	private static final long PROGRESS_INTERVAL_MILLISECS = 500;

	/** uri -> time of its latest CANCEL request. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
	private ExecutorService worker;
	private Handler mainHandler;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Counts queued and running downloads; it is changed only on the main thread, so it needs no
	 * locking.
	 */
	private int runningTasks;
	/**
	 * Passed to stopSelf, so a start that arrives later keeps the service alive.
	 */
	private int lastStartId;
	/**
	 * Volatile because onDestroy sets it on the main thread while the worker reads it, which ends
	 * any running download as cancelled.
	 */
	private volatile boolean destroyed;

	/**
	 * Thrown when a download is stopped by a CANCEL request.
	 */
	private static final class CancelledException extends Exception
	{
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		worker = Executors.newSingleThreadExecutor();
		mainHandler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		lastStartId = startId;
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			String uri = intent.getStringExtra(EXTRA + "FROM_URI");
			if (uri != null)
			{
				// A cancel without TIMESTAMP uses the current time, so it stops every download of
				// that uri already requested, but none requested later.
				cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
			}
			// A cancel queues no work, so the service may stop at once if nothing is running.
			stopIfIdle();
		}
		else if (intent != null)
		{
			runningTasks++;
			worker.execute(new Runnable()
			{
				@Override
				public void run()
				{
					download(intent);
					// The decrement is posted back to the main thread, which keeps runningTasks
					// single-threaded.
					mainHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							runningTasks--;
							stopIfIdle();
						}
					});
				}
			});
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		destroyed = true;
		worker.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	private void stopIfIdle()
	{
		if (runningTasks == 0)
		{
			stopSelf(lastStartId);
		}
	}

	/**
	 * Runs one download request on the worker thread, from the first broadcast to the last.
	 */
	private void download(Intent request)
	{
		String uri = request.getStringExtra(EXTRA + "FROM_URI");
		String toPath = request.getStringExtra(EXTRA + "TO_PATH");
		long requestTime = request.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
		if (uri == null || uri.length() == 0 || toPath == null || toPath.length() == 0)
		{
			// An incomplete request is reported as an error with the uri text ("null" when
			// missing), and no DOWNLOADING is sent.
			broadcastError(request, getString(R.string.error_download_failed, String.valueOf(uri)));
			return;
		}
		File target = new File(toPath);
		// Data goes to a separate .part file, so a failed or cancelled download leaves no
		// half-written file at TO_PATH.
		File partial = new File(toPath + ".part");
		try
		{
			checkCancelled(uri, requestTime);
			broadcast(request, "DOWNLOADING");
			// An existing file counts as done unless OVERWRITE is set; DOWNLOADING is still sent
			// first.
			if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false))
			{
				broadcast(request, "DOWNLOADED");
				return;
			}
			String refusal = fetch(request, uri, requestTime, partial);
			if (refusal != null)
			{
				partial.delete();
				broadcastError(request, refusal);
				return;
			}
			// A failed delete or rename becomes an IOException, which is reported as ERROR with
			// the target path.
			if ((target.exists() && !target.delete()) || !partial.renameTo(target))
			{
				throw new IOException(target.getPath());
			}
			broadcast(request, "DOWNLOADED");
		}
		catch (CancelledException e)
		{
			partial.delete();
			broadcast(request, "CANCELLED");
		}
		catch (IOException | RuntimeException e)
		{
			partial.delete();
			// Runtime errors end like I/O errors: the partial file is removed and ERROR carries
			// the exception text.
			broadcastError(request, getString(R.string.error_download_failed, e.toString()));
		}
	}

	/**
	 * Copies the body of uri into file. Returns the error text when the server refuses or sends
	 * an unacceptable type, null when the file holds the whole body.
	 */
	private String fetch(Intent request, String uri, long requestTime, File file) throws IOException, CancelledException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		try
		{
			connection.setConnectTimeout(TIMEOUT_MILLISECS);
			connection.setReadTimeout(TIMEOUT_MILLISECS);
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any non-2xx status is a refusal: ERROR carries the code and message, such as "404
			// Not Found".
			if (code < 200 || code >= 300)
			{
				return getString(R.string.error_download_failed, code + " " + connection.getResponseMessage());
			}
			String mimeType = connection.getContentType();
			if (mimeType != null)
			{
				// Parameters are cut off and the case is folded, so "Audio/MPEG; charset=x" is
				// compared as "audio/mpeg".
				mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT);
				ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
				if (unacceptable != null && unacceptable.contains(mimeType))
				{
					return getString(R.string.error_unacceptable_mime_type, mimeType);
				}
			}
			File folder = file.getParentFile();
			if (folder != null)
			{
				folder.mkdirs();
			}
			// An unknown length of -1 is sent as 0 in TOTAL_BYTES.
			long total = Math.max(0, connection.getContentLengthLong());
			long done = 0;
			long lastReport = 0;
			byte[] buffer = new byte[16384];
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
			{
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					// Checked after each read, so a cancel or destroy stops the copy within one
					// buffer; download() then deletes the partial file.
					checkCancelled(uri, requestTime);
					out.write(buffer, 0, count);
					done += count;
					long now = System.currentTimeMillis();
					// lastReport starts at 0, so the first chunk is always reported; after that,
					// at most one PROGRESS is sent per 500 ms.
					if (now - lastReport >= PROGRESS_INTERVAL_MILLISECS)
					{
						lastReport = now;
						broadcastProgress(request, done, total);
					}
				}
			}
			// A final PROGRESS sends the full byte count even when the last chunk fell inside the
			// interval.
			broadcastProgress(request, done, total);
			return null;
		}
		finally
		{
			connection.disconnect();
		}
	}

	private void checkCancelled(String uri, long requestTime) throws CancelledException
	{
		Long cancelTime = cancelTimes.get(uri);
		// For example, a CANCEL stamped 1000 stops requests stamped 900 or 1000, but not one
		// stamped 1100.
		if (destroyed || (cancelTime != null && cancelTime >= requestTime))
		{
			throw new CancelledException();
		}
	}

	/**
	 * A broadcast of this step that carries every extra of the request.
	 */
	private Intent reply(Intent request, String name)
	{
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every request extra, so receivers can match each broadcast to its request by
		// FROM_URI, TO_PATH and the rest.
		intent.putExtras(request);
		return intent;
	}

	private void broadcast(Intent request, String name)
	{
		broadcastManager.sendBroadcast(reply(request, name));
	}

	private void broadcastProgress(Intent request, long done, long total)
	{
		Intent intent = reply(request, "PROGRESS");
		intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
		intent.putExtra(EXTRA + "TOTAL_BYTES", total);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(Intent request, String message)
	{
		Intent intent = reply(request, "ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(intent);
	}
}
