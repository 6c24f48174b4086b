/*
 * Downloads one URL into a file and reports each stage through the worker's broadcasts. The status
 * code and content type are checked before any byte is written. The body then streams into a
 * sibling ".part" file, which is renamed to the target only once complete. Progress goes out at
 * most every quarter second, and cancellation is checked between reads. Cancelling or failing
 * deletes the part file, and the connection is disconnected in every case.
 */
package com.GarvoNex.tamer;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP or HTTPS into TO_PATH, asking for the ACCEPT_HEADER types and
 * refusing the UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING, PROGRESS as bytes arrive, then
 * DOWNLOADED; ERROR with ERROR_MESSAGE, or CANCELLED when stopped, leave no partial file.
 */
public class FileDownloader extends CacheWorker {

	private static final int BUFFER_SIZE = 64 * 1024;
	private static final long PROGRESS_INTERVAL_MILLIS = 250;

	public FileDownloader()
	{
		super("FileDownloader", false);
	}

	@Override
	protected void work(Intent request)
	{
		String uri = request.getStringExtra("com.example.tamer.extra.FROM_URI");
		File target = new File(request.getStringExtra("com.example.tamer.extra.TO_PATH"));
		// Readers of TO_PATH never see a half-written file; for example, "a.mp3" downloads as
		// "a.mp3.part".
		File part = new File(target.getPath() + ".part");
		broadcast("DOWNLOADING", request);

		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("Accept", request.getStringExtra("com.example.tamer.extra.ACCEPT_HEADER"));

			int code = connection.getResponseCode();
			// Only codes of 400 and up stop here; any lower code goes on to read the body.
			if (code >= 400)
			{
				broadcastError(request, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}

			String type = connection.getContentType();
			List<String> unacceptable = request.getStringArrayListExtra("com.example.tamer.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the bare media type, lower-cased, is compared, so "Audio/MPEG; charset=x" is
			// checked as "audio/mpeg".
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
			{
				broadcastError(request, "Unacceptable MIME type " + type);
				return;
			}

			// An unknown length (-1) is sent as TOTAL_BYTES 0.
			long total = Math.max(connection.getContentLengthLong(), 0);
			long received = 0;
			// Starting at 0 makes the first chunk always send PROGRESS, since far more than 250 ms
			// have passed since time 0.
			long progressTime = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try
			{
				byte[] buffer = new byte[BUFFER_SIZE];
				int count;
				while ((count = in.read(buffer)) > 0)
				{
					if (this.cancelled)
					{
						out.close();
						part.delete();
						broadcast("CANCELLED", request);
						return;
					}
					out.write(buffer, 0, count);
					received += count;
					if (System.currentTimeMillis() - progressTime >= PROGRESS_INTERVAL_MILLIS)
					{
						progressTime = System.currentTimeMillis();
						broadcast("PROGRESS", new Intent(request)
								.putExtra("com.example.tamer.extra.PROGRESS_BYTES", received)
								.putExtra("com.example.tamer.extra.TOTAL_BYTES", total));
					}
				}
			}
			finally
			{
				out.close();
				in.close();
			}

			// Throwing here sends a failed rename to the catch, which deletes the part file and
			// broadcasts ERROR.
			if (!part.renameTo(target)) { throw new IOException("Unable to write " + target); }
			broadcast("DOWNLOADED", request);
		}
		catch (IOException | RuntimeException e)
		{
			part.delete();
			broadcastError(request, e.toString());
		}
		finally
		{
			if (connection != null) { connection.disconnect(); }
		}
	}
}
