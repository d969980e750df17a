/*
 * Provides a process-wide singleton in front of crash and event reporting. init fills the shared
 * static settings, installs an ExceptionHandler as the default uncaught handler, and creates one
 * CountlyQueue plus a single-thread timer that calls onTimer every PUSH_DELAY milliseconds. Every
 * recording method is synchronized on the instance and forwards to the queue only after init has
 * created it and while ENABLE_LOGGING is true, printing and swallowing any exception.
 * CountlyQueue, CountlyStore and CountlyProcessor read the static fields directly, so changes take
 * effect on their next use.
 */
package yl.util.countly;

import android.content.Context;
import android.view.KeyEvent;

import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Countly
{
	// String keys
	public static final String TAG 				= "countly";
	public static final char ROW_DELIMITER 		= '\n';
	public static final char COL_DELIMITER 		= '\t';

	// Configuration defaults
	public static int NET_STATE		  = 0;
	/**
	 * Milliseconds between the end of one timer run and the start of the next; also the first
	 * delay after init.
	 */
	public static int PUSH_DELAY      = 5 * 1000;
	/**
	 * CountlyStore accepts pending info only while its stored text is shorter than this many
	 * characters.
	 */
	public static int SIZE_LIMIT 	  = 256 * 1024;
	/**
	 * The same character cap, applied to the pending list of file paths.
	 */
	public static int FILE_LIMIT      = 1024;
	/**
	 * The number of consecutive presses of one key that CountlyQueue records one by one before it
	 * only counts them.
	 */
	public static int KEYDOWN_LIMIT   = 3;
	public static boolean ENABLE_LOGGING 	 = true;
	public static String REPORT_URL 	 = null;
	public static String UPLOAD_URL 	 = null;

	// Private vars
	private ExceptionHandler exceptionHandler_;
	private CountlyQueue countlyQueue_;
	private ScheduledExecutorService timerService_;
	
	/**
	 * The holder class is initialized on the first call, so the instance is created lazily and
	 * once, under the JVM's class initialization lock.
	 */
	public static Countly sharedInstance()
	{
		return SingletonHolder.instance;
	}
	
	// Current timestamp in seconds
	public static int currentTimestamp()
	{
		// Seconds since the epoch, truncated to int; used for row timestamps and step durations.
		return (int) (System.currentTimeMillis() / 1000L);
	}
	
	// Init
	public synchronized void init(Context context, String appKey, int pkgVer, String reportUrl, String uploadUrl)
	{
		try
		{
			// Check parameters
			if (null == context || null == appKey || 0 == appKey.length()) return;
			
			// Only set once
			if (null == REPORT_URL) {
				REPORT_URL = reportUrl;
			}
			if (null == UPLOAD_URL) {
				if (null != uploadUrl && !uploadUrl.equals("")) {
					UPLOAD_URL = uploadUrl;
				}
				else if (null != reportUrl && !reportUrl.equals("")) {
					// With no upload URL given, one is derived from reportUrl: same scheme, host
					// and port, with the path replaced by /upload. A malformed reportUrl throws
					// here, and the catch below then leaves the handler and queue uncreated for
					// this call.
					URL url = new URL(reportUrl);
					UPLOAD_URL = new URL(url, "/upload").toString();
				}
			}

			// Init exceptionHandler_
			if (null == exceptionHandler_) {
				// Constructing it installs it as the default uncaught-exception handler.
				exceptionHandler_ = new ExceptionHandler();
			}

			// Init countlyQueue_
			if (null == countlyQueue_) {
				countlyQueue_ = new CountlyQueue(appKey, pkgVer);
				// The queue and the timer are created together and only on the first successful
				// init, so repeated init calls never add a second timer.
				timerService_ = Executors.newSingleThreadScheduledExecutor();
				timerService_.scheduleWithFixedDelay(new Runnable() {
					@Override
					public void run() {
						onTimer();
					}
				}, PUSH_DELAY, PUSH_DELAY, TimeUnit.MILLISECONDS);
			}
			
			// Init queue
			if (null != countlyQueue_) {
				// This runs on every init call, so a repeated init gives the queue a new store and
				// a new fixed header with a fresh timestamp.
				countlyQueue_.init(context);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void setNetState(int netState)
	{
		// Unlike onNetStateChange, this only stores the state and records no row.
		NET_STATE = netState;
	}
	
	// Enable countly
	public synchronized void setEnable(boolean enable)
	{
		ENABLE_LOGGING = enable;
	}
	
	// Set reportUrl
	public synchronized void setReportUrl(String reportUrl)
	{
		REPORT_URL = reportUrl;
	}
	
	// Set uploadUrl
	public synchronized void setUploadUrl(String uploadUrl)
	{
		UPLOAD_URL = uploadUrl;
	}

	// Set pushDelay
	public synchronized void setPushDelay(int pushDelay)
	{
		try {			
			if (pushDelay > 100)
			{
				// PUSH_DELAY is assigned before the timer is touched. If init has not yet created
				// the timer, the caught exception still leaves the new delay for init to use.
				PUSH_DELAY = pushDelay;
				timerService_.shutdownNow();
				// a shut down executor rejects new tasks, so start a fresh one
				timerService_ = Executors.newSingleThreadScheduledExecutor();
				timerService_.scheduleWithFixedDelay(new Runnable() {
					@Override
					public void run() {
						onTimer();
					}
				}, PUSH_DELAY, PUSH_DELAY, TimeUnit.MILLISECONDS);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Set sizeLimit
	public synchronized void setSizeLimit(int sizeLimit)
	{
		// Values of 4 MiB (4194304) or more are ignored; the limit is compared with stored
		// character counts.
		if (sizeLimit < 1024 * 1024 * 4) {
			SIZE_LIMIT = sizeLimit;
		}
	}
	
	// Set fileLimit
	public synchronized void setFileLimit(int fileLimit)
	{
		if (fileLimit < 1024 * 1024 * 4) {
			FILE_LIMIT = fileLimit;
		}
	}
	
	// Clear all data
	public synchronized void clearData()
	{
		if (null != countlyQueue_) {
			countlyQueue_.clearData();
		}
	}

	// Record step
	public synchronized void step(String log)
	{
		try {
			if (ENABLE_LOGGING && null != countlyQueue_)
			{
				countlyQueue_.step(log);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Record info
	public synchronized void info(String log)
	{
		try {
			if (ENABLE_LOGGING && null != countlyQueue_)
			{
				countlyQueue_.info(log);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Record warning
	public synchronized void warn(String log)
	{
		try {
			if (ENABLE_LOGGING && null != countlyQueue_)
			{
				// Warnings are written as the same info row as info, and then a push starts right
				// away instead of waiting for the timer.
				countlyQueue_.info(log);
				countlyQueue_.push();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Record script error
	public synchronized void scriptError(String scriptVer, String luaStack)
	{
		try {
			if (ENABLE_LOGGING && null != countlyQueue_)
			{
				countlyQueue_.scriptError(scriptVer, luaStack);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Record native crash
	public synchronized void nativeCrash(String dumpFile, String luaStack)
	{
		try {
			// Record crash log
			if (ENABLE_LOGGING && null != countlyQueue_)
			{
				countlyQueue_.nativeCrash(dumpFile, luaStack);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Record java crash
	public synchronized void javaCrash(String threadInfo, String stackTrace)
	{
		try {
			// Record crash log
			if (ENABLE_LOGGING && null != countlyQueue_)
			{
				countlyQueue_.javaCrash(threadInfo, stackTrace);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Activity lifecycle
	public synchronized void onCreate()
	{
		try {
			if (ENABLE_LOGGING && null != countlyQueue_)
			{
				countlyQueue_.onCreate();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void onStart()
	{
		try {
			if (ENABLE_LOGGING && null != countlyQueue_)
			{
				countlyQueue_.onStart();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void onPause()
	{
		try {
			if (ENABLE_LOGGING && null != countlyQueue_)
			{
				countlyQueue_.onPause();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void onResume()
	{
		try {
			if (ENABLE_LOGGING && null != countlyQueue_)
			{
				countlyQueue_.onResume();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void onStop()
	{
		try {
			if (ENABLE_LOGGING && null != countlyQueue_)
			{
				countlyQueue_.onStop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void onDestroy()
	{
		try {
			if (ENABLE_LOGGING && null != countlyQueue_)
			{
				countlyQueue_.onDestroy();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Key event
	public synchronized void onKeyDown(int keyCode, KeyEvent event)
	{
		try {
			if (ENABLE_LOGGING && null != countlyQueue_)
			{
				countlyQueue_.onKeyDown(keyCode, event);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Network state change
	public synchronized void onNetStateChange(int netState)
	{
		try {
			// The state is stored even while logging is off or before init, so later rows carry
			// it.
			NET_STATE = netState;
			if (ENABLE_LOGGING && null != countlyQueue_)
			{
				countlyQueue_.onNetStateChange(netState);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Timer period
	private synchronized void onTimer()
	{
		// Called from the timer thread. Because it is synchronized on the same instance, it cannot
		// touch the queue while a caller thread is inside another method.
		try {
			if (ENABLE_LOGGING && null != countlyQueue_)
			{
				countlyQueue_.onTimer();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Private
	private static class SingletonHolder
	{
		static final Countly instance = new Countly();
	}
	
}
