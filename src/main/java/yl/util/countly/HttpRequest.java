/*
 * Sends a byte body by HTTP POST, either UTF-8 text or a whole local file read into memory, and
 * reports whether any attempt got a 2xx reply. It makes one attempt plus maxNrRetries_ more, each
 * with its own connect and read timeouts. Failed attempts are logged under Countly's tag and only
 * the final false reports them. Errors reading the file reach the caller instead.
 */
package yl.util.countly;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

// One HTTP POST, tried again up to the set number of retries; true once the server took it.
public class HttpRequest
{
	private int connectionTimeOut_ = 30000;
	private int socketTimeOut_ = 30000;
	/**
	 * Counts extra attempts: 0 means a single try, 2 means up to three.
	 */
	private int maxNrRetries_ = 0;

	public void setConnectionTimeOut(int timeOut)
	{
		connectionTimeOut_ = timeOut;
	}

	public void setSocketTimeOut(int timeOut)
	{
		socketTimeOut_ = timeOut;
	}

	public void setMaxNrRetries(int retries)
	{
		maxNrRetries_ = retries;
	}

	public boolean post(String url, String data) throws IOException
	{
		return send(url, data.getBytes("UTF-8"), "text/plain; charset=utf-8");
	}

	public boolean upload(String url, String localPath) throws IOException
	{
		RandomAccessFile file = new RandomAccessFile(localPath, "r");
		// The whole file is held in one array and sent as a single body.
		byte[] data = new byte[(int) file.length()];
		file.readFully(data);
		file.close();
		return send(url, data, "application/octet-stream");
	}

	private boolean send(String url, byte[] data, String contentType)
	{
		// attempt runs from 0 to maxNrRetries_ inclusive; with 2 retries that is attempts 0, 1 and
		// 2, and the first success returns at once.
		for (int attempt = 0; attempt <= maxNrRetries_; ++attempt)
		{
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(connectionTimeOut_);
				conn.setReadTimeout(socketTimeOut_);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", contentType);
				// Fixed-length streaming sends the body with a known Content-Length instead of
				// buffering it inside the connection.
				conn.setFixedLengthStreamingMode(data.length);
				OutputStream out = conn.getOutputStream();
				out.write(data);
				out.close();
				int code = conn.getResponseCode();
				conn.disconnect();
				// Any 2xx ends with true; another code, such as 500, is logged and the loop tries
				// again.
				if (code >= 200 && code < 300) return true;
				Log.e(Countly.TAG, "http " + code + " from " + url);
			} catch (IOException e) {
				// An IOException, such as a refused connection or a timeout, counts as one failed
				// attempt and the loop goes on.
				Log.e(Countly.TAG, "http " + url + " failed: " + e);
			}
		}
		return false;
	}
}
