/*
 * Turns lifecycle, key, network and crash events into tab-separated text rows stored in
 * CountlyStore, and starts a CountlyProcessor on its own single-thread executor to deliver them.
 * init(context) must run before anything else because it creates the store and the fixed header.
 * Until then info and step drop rows, while onCreate and onDestroy throw. Countly calls every
 * method while holding its own lock.
 */
package yl.util.countly;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class CountlyQueue
{
	// Private vars
	private Context context_;
	private CountlyStore store_;
	private ExecutorService executor_;
	private Future<?> executorFuture_;
	private int startCount_ = 0;
	private String fixedHead_;
	private String appKey_;
	private int pkgVer_ = 0;
	private int lastStepTime_ = 0;
	private int lastKeyCode_ = 0;
	private int keyRepeat_  = 0;
	private int keyLimit_ = 0;


	CountlyQueue(String appKey, int pkgVer)
	{
		appKey_ = appKey;
		pkgVer_ = pkgVer;
	}
	
	public void onCreate()
	{
		Log.i(Countly.TAG, "start size "+store_.infoSize());
		// The device-info step row is written only on the first onCreate of this queue object.
		if (0 == startCount_)
		{
			step("20"+Countly.COL_DELIMITER+DeviceInfo.getDeviceInfo(context_));
		}
		++startCount_;

		info("10001");
		push();
	}
	
	public void onStart()
	{
		info("10002");
	}

	public void onPause()
	{
		info("10003");
		push();
	}

	public void onResume()
	{
		info("10004");
	}
	
	public void onStop()
	{
		info("10005");
	}
	
	public void onDestroy()
	{
		Log.i(Countly.TAG, "destroy size "+store_.infoSize());
		info("10006");
	}
	
	public void onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == lastKeyCode_)
		{
			++keyRepeat_;
			// limit sequence repeat
			++keyLimit_;
			// With KEYDOWN_LIMIT 3, five presses of one key record rows with repeat counts 1, 2
			// and 3 and return silently on the 4th and 5th. A different key or the next timer tick
			// then writes one summary row with count 5.
			if (keyLimit_ > Countly.KEYDOWN_LIMIT)
			{
				return;
			}
		} else {
			// Before switching keys, a run that passed the limit gets its summary row, since its
			// last counts were never written.
			if (0 != lastKeyCode_ && keyLimit_ > Countly.KEYDOWN_LIMIT)
			{
				info("10007"+Countly.COL_DELIMITER+lastKeyCode_+Countly.COL_DELIMITER+keyRepeat_);
			}
			
			// reset key record
			lastKeyCode_ = keyCode;
			keyRepeat_ = 1;
			keyLimit_ = 1;
		}
		
		info("10007"+Countly.COL_DELIMITER+keyCode+Countly.COL_DELIMITER+keyRepeat_);
		push();
	}

	public void onNetStateChange(int netState) 
	{
		info("10008"+Countly.COL_DELIMITER+netState);
		push();
	}
	
	public void onTimer() 
	{
		// last key down
		if (0 != lastKeyCode_ && keyLimit_ > Countly.KEYDOWN_LIMIT)
		{
			info("10007"+Countly.COL_DELIMITER+lastKeyCode_+Countly.COL_DELIMITER+keyRepeat_);
			// Resetting lastKeyCode_ makes the next press of the same key start a new run. A run
			// at or under the limit is left as it is and keeps counting.
			lastKeyCode_ = 0;
			keyRepeat_ = 0;
			keyLimit_ = 0;
		}

		push();
	}
		
	public void init(Context context)
	{
		if (null != appKey_)
		{
			context_ = context;
			store_ = new CountlyStore(context);
			// Header shared by every row: appKey, pkgVer, the device id and the init time, each
			// separated by tabs.
			fixedHead_ = Countly.COL_DELIMITER + appKey_ + Countly.COL_DELIMITER + pkgVer_ + Countly.COL_DELIMITER + DeviceInfo.getDeviceId(context)
					 + Countly.COL_DELIMITER + Countly.currentTimestamp()
					 + Countly.COL_DELIMITER;
		}
	}
	
	void step(String log)
	{
		if (null != store_)
		{
			int now = Countly.currentTimestamp();
			int dur = 0;
			if (0 != lastStepTime_)
			{
				dur = now - lastStepTime_;
			}
			lastStepTime_ = now;
			
			// A row is now, the seconds since the previous step (0 for the first), NET_STATE, the
			// fixed header and the log. For steps at 940 and 1000, the second row has duration 60.
			store_.appendInfo(String.valueOf(now)+Countly.COL_DELIMITER+dur+Countly.COL_DELIMITER+Countly.NET_STATE + fixedHead_ + log);
			push();
		}
	}
	
	void info(String log)
	{
		if (null != store_)
		{
			int now = Countly.currentTimestamp();
			// Unlike step, the duration is always 0 and lastStepTime_ is left unchanged.
			int dur = 0;
			store_.appendInfo(String.valueOf(now)+Countly.COL_DELIMITER+dur+Countly.COL_DELIMITER+Countly.NET_STATE + fixedHead_ + log);
		}
	}
	
	void scriptError(String scriptVer, String luaStack) throws JSONException
	{
		// generate uuid
		String uuid = UUID.randomUUID().toString();
		
		// log
		info("10010"+Countly.COL_DELIMITER+uuid+Countly.COL_DELIMITER+scriptVer+Countly.COL_DELIMITER+DeviceInfo.delimiterReplace(luaStack));
		push();
	}
	
	void nativeCrash(String dumpFile, String luaStack) throws JSONException
	{
		// The id is the 36 characters before the last 4 of the path. A path shorter than 40
		// characters throws StringIndexOutOfBoundsException, which Countly catches.
		String uuid = dumpFile.substring(dumpFile.length() - 40, dumpFile.length() - 4);
		
		// info
		JSONObject res = new JSONObject();
		res.put("mem", DeviceInfo.getMemInfo());
		res.put("logcat", DeviceInfo.getLogCatInfo(true, new String[]{"-t", "100"}));
		res.put("dump_file", dumpFile);
		res.put("lua_stack", luaStack);
		
		// log
		info("10011"+Countly.COL_DELIMITER+uuid+Countly.COL_DELIMITER+DeviceInfo.delimiterReplace(res.toString()));
		
		// push
		store_.appendFile(dumpFile);
		push();
	}
	
	void javaCrash(String threadInfo, String stackTrace) throws JSONException
	{
		// generate uuid
		String uuid = UUID.randomUUID().toString();
		
		// info
		JSONObject res = new JSONObject();
		res.put("mem", DeviceInfo.getMemInfo());
		res.put("logcat", DeviceInfo.getLogCatInfo(true, new String[]{"-t", "100"}));
		res.put("stack", stackTrace);
		
		// log
		info("10012"+Countly.COL_DELIMITER+uuid+Countly.COL_DELIMITER+DeviceInfo.delimiterReplace(res.toString()));
		push();
	}
		
	void clearData()
	{
		if (null != store_) {
			store_.clearAll();
		}
	}
	
	void push()
	{
		// A new processor starts only when REPORT_URL is non-empty, something is stored and no
		// earlier processor is still running, so at most one delivery pass runs at a time. Files
		// also wait until REPORT_URL is set.
		if (null != Countly.REPORT_URL && Countly.REPORT_URL.length() > 0 && null != store_
		    && (store_.infoSize() > 0 || store_.fileSize() > 0)
		    && (null == executorFuture_ || executorFuture_.isDone()))
		{
			if (null == executor_) {
				executor_ = Executors.newSingleThreadExecutor();
			}
			// The URLs are read now, so later setReportUrl or setUploadUrl calls apply from the
			// next pass.
			executorFuture_ = executor_.submit(new CountlyProcessor(store_, Countly.REPORT_URL, Countly.UPLOAD_URL));
		}
	}
	
}
