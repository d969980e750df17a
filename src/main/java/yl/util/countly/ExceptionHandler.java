/*
 * Installs itself as the JVM's default uncaught-exception handler when constructed and keeps the
 * previous one. On an uncaught exception it records a Java crash through Countly, waits, and then
 * passes the exception on to the previous handler.
 */
package yl.util.countly;

import android.os.SystemClock;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler 
{
	/**
	 * Captured before installing this handler, so it can be delegated to after reporting, when
	 * disabled or when reporting fails.
	 */
	private final Thread.UncaughtExceptionHandler oldExceptionHandler_;
	private boolean enabled_ = true;
	
	ExceptionHandler()
	{
		oldExceptionHandler_ = Thread.getDefaultUncaughtExceptionHandler();

		Thread.setDefaultUncaughtExceptionHandler(this);		
	}

	public void setEnable(boolean enable)
	{
		enabled_ = enable;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e)
	{
		try 
		{
			if (!enabled_)
			{
				if(oldExceptionHandler_ != null)
					oldExceptionHandler_.uncaughtException(t, e);
			} else {
				handleException(t, e);
				if(oldExceptionHandler_ != null)
					oldExceptionHandler_.uncaughtException(t, e);
			}
		} catch (Throwable e1) {
			if(oldExceptionHandler_ != null)
				oldExceptionHandler_.uncaughtException(t, e); // report exception handle error
		}
	}	
	
	private String getStackTrace(Thread t, Throwable e) 
	{
		// Writes the trace of e and then of each cause in turn into one string.
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		Throwable cause = e;
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		
		String stackInfo = writer.toString();		
		printWriter.close();
		return stackInfo;
	}
	
	private void handleException(Thread t, Throwable e)
	{
		if (enabled_)
		{
			// A null throwable is replaced so that a trace can still be built.
			if(e == null)
			{
				e = new Exception("Report requested by developer");
			}
			
			Countly.sharedInstance().javaCrash(DeviceInfo.getThreadInfo(t), getStackTrace(t, e));
			// Holds the crashing thread for five seconds before delegation, while the push
			// submitted by javaCrash runs on the queue's executor.
			SystemClock.sleep(5 * 1000);
		}
	}
}
