/*
 * Runs queued download requests on the IntentService worker thread. onHandleIntent reads the
 * source URI, target path and options from extras, and downloadFile fetches the data through
 * DownloadHelper while holding a Wi-Fi lock. Local broadcasts report the downloading, progress,
 * error, cancelled and downloaded states. Each broadcast carries the request intent's extras. A
 * CANCEL action arrives in onStartCommand, and the request reaches the running transfer through
 * the volatile cancelled flags on the service and on the current progress listener.
 */
package com.calvibex.unsabiodijo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * Turns DownloadHelper callbacks into progress broadcasts, and tells DownloadHelper through
	 * its return value whether cancellation was requested.
	 */
	final class DownloadProgressListener implements DownloadHelper.ProgressListener
	{
		
		/**
		 * Written by onStartCommand or onDestroy and read during the transfer, hence volatile.
		 */
		volatile boolean cancelled;
		
		private Intent sourceIntent;
		private String fromUri;
		private long totalBytes;
		
		DownloadProgressListener(String fromUri, Intent sourceIntent) 
		{
			this.fromUri = fromUri;
			this.sourceIntent = sourceIntent;
		}

		@Override
		public final int getBufferSize()
		{
			// The buffer is 5% of the total, with a floor of 2 MiB. For example, 100,000,000 bytes
			// gives 5,000,000, while 10,000,000 bytes gives 2,097,152. Until setTotalBytes runs,
			// totalBytes is 0 and the floor applies.
			return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
		}
		
		@Override
		public final boolean reportProgress(long progressBytes)
		{
			// Once cancelled, no further progress broadcast is sent.
			if (!cancelled) 
			{
				broadcastProgress(fromUri, progressBytes, totalBytes, sourceIntent);
			}
			return cancelled;
		}
		
		@Override
		public final void setTotalBytes(long totalBytes)
		{
			this.totalBytes = totalBytes;
		}
		
	}

	/**
	 * Timestamp of the request being handled. onStartCommand compares it with a cancel request's
	 * timestamp, and 0 means none was supplied.
	 */
	private volatile long timestamp;
	private volatile String uri;

	private volatile boolean cancelled;
	
	/**
	 * Replaced for each download, so onStartCommand always reaches the listener of the active
	 * transfer.
	 */
	volatile DownloadProgressListener progressListener;
	
	LocalBroadcastManager broadcastManager;

	/**
	 * Returns the existing file when overwrite is false, and the target file after a download.
	 * Returns null for a null argument or an IOException; in the IOException case an error
	 * broadcast has already been sent. An undeterminable filename throws IllegalArgumentException,
	 * which is not caught here.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) 
	{
		if (fromUri != null && toPath != null)
		{
			File file = new File(toPath);
			// A directory target gets a name guessed from the URL; for example, a URL ending in
			// /files/report.pdf, saved to directory d, gives d/report.pdf.
			if (file.isDirectory())
			{
				String filename = URLUtil.guessFileName(fromUri, null, null);
				if (filename == null)
				{
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
				file = new File(file, filename);
			}
			// With overwrite false, an existing file is returned untouched and no downloading
			// broadcast is sent.
			if (overwrite || !file.exists())
			{
				final WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
				try 
				{
					if (wifiLock != null) 
					{
						// Not reference-counted, so a single release frees the lock however many
						// acquires ran.
						wifiLock.setReferenceCounted(false);
						// acquiring the lock may be unsupported on some devices
						try { wifiLock.acquire(); } catch (UnsupportedOperationException ex) { ex.printStackTrace(); }
					}
					String filePath = file.getAbsolutePath();
					broadcastDownloading(fromUri, filePath, sourceIntent);
					// A copy of the request intent goes to the listener, so progress broadcasts
					// carry the request's extras.
					progressListener = new DownloadProgressListener(fromUri, new Intent(sourceIntent));
					DownloadProgressListener listener = progressListener;
					if (fromUri == null)
					{
						throw new IllegalArgumentException("spec cannot be null");
					}
					HttpURLConnection connection = DownloadHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
					if (connection != null)
					{
						// A response whose content type is in the unacceptable list is rejected
						// before anything is written to the file.
						if (unacceptableMimeTypes != null && DownloadHelper.hasContentType(connection, unacceptableMimeTypes))
						{
							throw new FileNotFoundException("Unacceptable content-type.");
						}
						DownloadHelper.download(connection, file, listener);
					}
					// When no connection is returned, the file object is still returned and the
					// caller reports it as downloaded.
					return file;
				} 
				catch (IOException ex) 
				{
					ex.printStackTrace();
					broadcastError(fromUri, ex.getMessage(), sourceIntent);
				} 
				finally 
				{
					// Released on every exit path, errors included, so the lock never outlives the
					// download.
					if (wifiLock != null && wifiLock.isHeld()) 
					{
						wifiLock.release();
					}
				}
			}
			else
			{
				return file;
			}
		}
		return null;
	}

	/**
	 * Each broadcast helper copies the request's extras first and then sets its own, so FROM_URI
	 * and the state extras replace any values of the same name.
	 */
	private void broadcastCancelled(String fromUri, Intent sourceIntent)
	{
		Intent intent = new Intent();
		intent.setAction("com.calvibex.unsabiodijo.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null)
		{
			intent.putExtras(sourceIntent);
		}
		intent.putExtra("com.calvibex.unsabiodijo.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String fromUri, String toPath, Intent sourceIntent)
	{
		Intent intent = new Intent();
		intent.setAction("com.calvibex.unsabiodijo.FileDownloader.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null)
		{
			intent.putExtras(sourceIntent);
		}
		intent.putExtra("com.calvibex.unsabiodijo.extra.FROM_URI", fromUri);
		intent.putExtra("com.calvibex.unsabiodijo.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String message, Intent sourceIntent)
	{
		Intent intent = new Intent();
		intent.setAction("com.calvibex.unsabiodijo.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null)
		{
			intent.putExtras(sourceIntent);
		}
		intent.putExtra("com.calvibex.unsabiodijo.extra.FROM_URI", fromUri);
		intent.putExtra("com.calvibex.unsabiodijo.extra.ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastProgress(String fromUri, long progress, long total, Intent sourceIntent)
	{
		Intent intent = new Intent();
		intent.setAction("com.calvibex.unsabiodijo.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null)
		{
			intent.putExtras(sourceIntent);
		}
		intent.putExtra("com.calvibex.unsabiodijo.extra.FROM_URI", fromUri);
		intent.putExtra("com.calvibex.unsabiodijo.extra.PROGRESS_BYTES", progress);
		intent.putExtra("com.calvibex.unsabiodijo.extra.TOTAL_BYTES", total);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set up before any request is handled, because every broadcast helper sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Sets both flags, so a transfer still in progress sees the cancellation.
		cancelled = true;
		if (progressListener != null)
		{
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent)
    {

		// Kept in fields so that onStartCommand can match a cancel request against this download.
		uri = intent.getStringExtra("com.calvibex.unsabiodijo.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.calvibex.unsabiodijo.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.calvibex.unsabiodijo.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.calvibex.unsabiodijo.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.calvibex.unsabiodijo.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true when the extra is absent.
		boolean overwrite = intent.getBooleanExtra("com.calvibex.unsabiodijo.extra.OVERWRITE", true);

		if (uri == null || toPath == null)
		{
			String error = getString(R.string.error_invalid_parameters);
			broadcastError(uri, error, intent);
			return;
		}

		File file = downloadFile(uri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

		// Cancellation takes priority over a finished file. With neither a cancellation nor a
		// file, the error broadcast from downloadFile is the only report.
		if (cancelled)
		{
			broadcastCancelled(uri, intent);
		}
		else if (file != null)
		{
			broadcastDownloaded(uri, file.getAbsolutePath(), intent);
		}
		
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) 
		{
			String action = intent.getAction();
			if (action != null) 
			{
				if (action.equals("com.calvibex.unsabiodijo.FileDownloader.action.CANCEL")) 
				{
					String fromUri = intent.getStringExtra("com.calvibex.unsabiodijo.extra.FROM_URI");
					long timestamp = intent.getLongExtra("com.calvibex.unsabiodijo.extra.TIMESTAMP", 0);
					// A cancel counts as current when either timestamp is 0 or the cancel is not
					// older than the running request. For example, a cancel at 500 against a
					// download at 400 matches, but a cancel at 300 does not.
					boolean isCurrent = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
					// A null FROM_URI cancels whatever is running. Otherwise the URI must be
					// non-empty, must equal the current URI, and the cancel must be current.
					if (fromUri == null || fromUri.length() > 0 && fromUri.equals(uri) && isCurrent) 
					{
						cancelled = true;
						if (progressListener != null)
						{
							progressListener.cancelled = true;
						}
						broadcastCancelled(uri, intent);
						stopSelf();
					}
				}
			}
		}
		// Every intent, a cancel included, is passed on to IntentService, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent sourceIntent)
	{
		Intent intent = new Intent();
		intent.setAction("com.calvibex.unsabiodijo.FileDownloader.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null)
		{
			intent.putExtras(sourceIntent);
		}
		intent.putExtra("com.calvibex.unsabiodijo.extra.FROM_URI", fromUri);
		intent.putExtra("com.calvibex.unsabiodijo.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}
	
}
