/*
 * Runs one delivery pass on the queue's executor. It first posts batches of stored info rows to
 * the report URL, then uploads each queued file to the upload URL. Both loops take a batch from
 * CountlyStore, keep it in the store's push slot while sending, and clear it only afterwards, so a
 * failure leaves the data for the next pass.
 */
package yl.util.countly;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class CountlyProcessor implements Runnable
{
	// Http
	private static final int RETRY_TIME = 3;
	private static final int CONNECT_TIMEOUT_IN_MILLISECONDS = 30000;
	private static final int READ_TIMEOUT_IN_MILLISECONDS = 30000;
	
	// Private
	private final String reportUrl_;
	private final String uploadUrl_;
	private final CountlyStore store_;
	
	CountlyProcessor(CountlyStore store, String reportUrl, String uploadUrl)
	{
		reportUrl_ = reportUrl;
		uploadUrl_ = uploadUrl;
		store_ = store;
		
		// Turns off HTTP keep-alive before Froyo.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}		
	}
	
	private void push_file() throws IOException
	{
		// Files that no longer exist are skipped and dropped with the batch. Failed uploads are
		// put back as pending paths, and the pass stops, so they wait for the next run instead of
		// being retried in a tight loop.
		while (null != uploadUrl_ && !uploadUrl_.equals("") && store_.fileSize() > 0)
		{
			String fileList = store_.fetchFile();
			if (null == fileList || 0 == fileList.length()) break;
			boolean needRetry = false;
			// split drops trailing empty strings, so the list's final delimiter adds no empty
			// path.
			String[] files = fileList.split(String.valueOf(Countly.ROW_DELIMITER));
			for (String localPath: files)
			{
				File toPut = new File(localPath);
				if (toPut.exists())
				{
	                HttpRequest request = new HttpRequest();
	                request.setConnectionTimeOut(CONNECT_TIMEOUT_IN_MILLISECONDS);
	                request.setSocketTimeOut(READ_TIMEOUT_IN_MILLISECONDS);
	                request.setMaxNrRetries(RETRY_TIME);

	                String url = uploadUrl_ + "/" + toPut.getName();
	                Log.e(Countly.TAG, "upload-crash url " + url);
	                if (!request.upload(url, localPath))
	                {
	                	store_.appendFile(localPath);
	                	needRetry=true;
	                }
				}
			}
			Log.e(Countly.TAG, "push file "+files.length);

			store_.clearFile();
			
			if (needRetry)
			{
				break;
			}
			
		}
	}
	
	private void push_info() throws IOException
	{
		while (null != reportUrl_ && !reportUrl_.equals("") && store_.infoSize() > 0)
		{
			String pushData = store_.fetchInfo();
			if (null == pushData || 0 == pushData.length()) break;
            HttpRequest request = new HttpRequest();
            request.setConnectionTimeOut(CONNECT_TIMEOUT_IN_MILLISECONDS);
            request.setSocketTimeOut(READ_TIMEOUT_IN_MILLISECONDS);
            request.setMaxNrRetries(RETRY_TIME);
			// On failure the batch stays in the push slot, and fetchInfo returns it unchanged next
			// time, before any newer rows.
			if (!request.post(reportUrl_, pushData))
			{
				break;
			}
			
			store_.clearInfo();
		}
	}
	
	// run
	public void run() 
	{
		try 
		{
			push_info();
			push_file();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
