/*
 * Persists delivery data in a private SharedPreferences file, with two slots for info rows and two
 * for file paths. Appends go to a pending slot, and fetch moves pending into the push slot only
 * when that slot is empty. The push slot holds the batch being sent until clearInfo or clearFile
 * empties it. Every method is synchronized on the store, so the executor thread and Countly
 * callers see consistent slots, and each commit writes synchronously.
 */
package yl.util.countly;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;

public class CountlyStore
{
	private static final String PREFERENCES  = "COUNTLY_STORE"; 
	private static final String INFO_PEND = "INFO_PEND";
	private static final String INFO_PUSH = "INFO_PUSH";
	private static final String FILE_PEND = "FILE_PEND";
	private static final String FILE_PUSH = "FILE_PUSH";
	private final SharedPreferences preferences_;
	
	CountlyStore(Context context)
	{
		preferences_ = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
	
	public synchronized void appendInfo(String info)
	{
		if (null != info && info.length() > 0) {
			String pend = preferences_.getString(INFO_PEND, "");
			// Only the current size is checked, so one row may overshoot. With SIZE_LIMIT 262144
			// and 262000 characters pending, a 500-character row is kept (262501 in total) and the
			// next one is dropped.
			if (pend.length() < Countly.SIZE_LIMIT) {
				pend += (info + Countly.ROW_DELIMITER);
				preferences_.edit().putString(INFO_PEND, pend).commit();
			} else {
				Log.e(Countly.TAG, "pend size limited " + pend.length());
			}
		}
	}
	
	public synchronized int infoSize()
	{
		return  preferences_.getString(INFO_PUSH, "").length()
			  + preferences_.getString(INFO_PEND, "").length()
			  ;
	}

	public synchronized String fetchInfo()
	{
		String push = preferences_.getString(INFO_PUSH, "");
		
		// A non-empty push slot is returned unchanged, so a failed batch is resent before anything
		// newer.
		if (push.length() == 0)
		{
			String pend = preferences_.getString(INFO_PEND, "");
			if (pend.length() > 0)
			{
				push += pend;
				// Pending is cleared in the same commit that writes its text into the push copy.
				preferences_.edit().putString(INFO_PUSH, push).putString(INFO_PEND, "").commit();
			}
		}

		return push;
	}
	
	public synchronized void clearInfo()
	{
		preferences_.edit().putString(INFO_PUSH, "").commit();
	}
	
	public synchronized void appendFile(String info)
	{
		if (null != info && info.length() > 0) {
			Log.e(Countly.TAG, "pend file "+info);

			String pend = preferences_.getString(FILE_PEND, "");
			if (pend.length() < Countly.FILE_LIMIT) {
				pend += (info + Countly.ROW_DELIMITER);
				preferences_.edit().putString(FILE_PEND, pend).commit();
			} else {
				Log.e(Countly.TAG, "pend file limited " + pend.length());
			}			
		}
	}
	
	public synchronized int fileSize()
	{
		return  preferences_.getString(FILE_PUSH, "").length()
			  + preferences_.getString(FILE_PEND, "").length()
			  ;
	}

	public synchronized String fetchFile()
	{
		String push = preferences_.getString(FILE_PUSH, "");
		
		if (push.length() == 0)
		{
			String pend = preferences_.getString(FILE_PEND, "");
			if (pend.length() > 0)
			{
				push += pend;
				preferences_.edit().putString(FILE_PUSH, push).putString(FILE_PEND, "").commit();
			}
		}

		return push;
	}
	
	public synchronized void clearFile()
	{
		preferences_.edit().putString(FILE_PUSH, "").commit();
	}
	
	public synchronized void clearAll()
	{
		preferences_.edit().putString(INFO_PEND, "").commit();
		preferences_.edit().putString(INFO_PUSH, "").commit();
		// Files named in both file slots are deleted from disk before the slots are emptied. An
		// empty slot splits to one empty name, which does not exist and is skipped.
		String[] files = preferences_.getString(FILE_PUSH, "").split(String.valueOf(Countly.ROW_DELIMITER));
		for (String fn : files) {
			File f = new File(fn);
			if (f.exists()) {
				f.delete();
			}
		}
		files = preferences_.getString(FILE_PEND, "").split(String.valueOf(Countly.ROW_DELIMITER));
		for (String fn : files) {
			File f = new File(fn);
			if (f.exists()) {
				f.delete();
			}
		}
		preferences_.edit().putString(FILE_PEND, "").commit();
		preferences_.edit().putString(FILE_PUSH, "").commit();
	}
}
