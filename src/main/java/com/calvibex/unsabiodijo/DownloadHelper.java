package com.calvibex.unsabiodijo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Opens HTTP connections and copies their bodies to files for FileDownloader.
 */
final class DownloadHelper
{

	interface ProgressListener
	{
		int getBufferSize();

		/**
		 * Returns true once the download is cancelled.
		 */
		boolean reportProgress(long progressBytes);

		void setTotalBytes(long totalBytes);
	}

	static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeoutMs, int readTimeoutMs) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (acceptHeader != null)
		{
			connection.setRequestProperty("Accept", acceptHeader);
		}
		if (userAgent != null)
		{
			connection.setRequestProperty("User-Agent", userAgent);
		}
		connection.setConnectTimeout(connectTimeoutMs);
		connection.setReadTimeout(readTimeoutMs);
		return connection;
	}

	/**
	 * True when the response's media type, its parameters aside, is one of mimeTypes.
	 */
	static boolean hasContentType(HttpURLConnection connection, Collection<String> mimeTypes)
	{
		String contentType = connection.getContentType();
		if (contentType == null)
		{
			return false;
		}
		// For example, "Audio/MPEG; charset=x" is looked up as "audio/mpeg", so mimeTypes must
		// hold lower-case entries.
		return mimeTypes.contains(contentType.split(";")[0].trim().toLowerCase());
	}

	/**
	 * Copies the body to file in chunks of the listener's buffer size, reporting the bytes so far
	 * after each. An error status throws; on an error or a cancel no file is left at the path.
	 */
	static void download(HttpURLConnection connection, File file, ProgressListener listener) throws IOException
	{
		try
		{
			int status = connection.getResponseCode();
			// Any code outside 200–299, such as 404 or 500, fails before the file is created.
			if (status / 100 != 2)
			{
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
			}
			// getContentLength is -1 when the server does not give a length.
			listener.setTotalBytes(connection.getContentLength());
			byte[] buffer = new byte[listener.getBufferSize()];
			long progress = 0;
			int count = 0;
			boolean complete = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try
			{
				int read = 0;
				while (read != -1)
				{
					// Reads fill the buffer across calls, so progress is reported once per full
					// buffer. With 8192 bytes, reads of 5000 and 3192 make one write and one
					// report.
					read = in.read(buffer, count, buffer.length - count);
					if (read > 0)
					{
						count += read;
					}
					// At end of stream, the last partial buffer is written and reported.
					if (count == buffer.length || (read == -1 && count > 0))
					{
						out.write(buffer, 0, count);
						progress += count;
						count = 0;
						if (listener.reportProgress(progress))
						{
							// Cancelled: complete stays false, so the finally block deletes the
							// partial file.
							return;
						}
					}
				}
				complete = true;
			}
			finally
			{
				out.close();
				in.close();
				if (!complete)
				{
					file.delete();
				}
			}
		}
		finally
		{
			// Runs even when the status check throws.
			connection.disconnect();
		}
	}

}
