/*
 * Every 500 ms, a timer checks whether the top running task's package matches the "packName"
 * stored in the "xdsdk_info" preferences, and shows or removes the floating small window through
 * MyWindowManager. The timer thread only decides what to do; the window changes themselves are
 * posted to a Handler created with the service. The window is created only when "isOn" is 1 and no
 * window is showing, but it is removed whenever another package comes to the top, whatever "isOn"
 * says. SerAct holds the instance between onStart and onDestroy, so callers can tell whether the
 * service is running.
 */
package com.rallator.sdk;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;

import com.rallator.sdk.bean.MyWindowManager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Polls the foreground task and shows or hides the floating window accordingly.
 */
@SuppressLint({"WorldReadableFiles", "WorldWriteableFiles"})
public class SdkService extends Service{

    // Built as a field initializer when the service is constructed, so the runnables posted from
    // the timer thread run on that thread's looper.
    private Handler handler = new Handler();
    public SharedPreferences sharedPreferences;
    private Timer timer;
    // Set in onStart and cleared in onDestroy; XDSdk.destoryFloatView reads it to decide whether
    // there is a service to stop.
    public static SdkService SerAct=null;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        sharedPreferences=getSharedPreferences("xdsdk_info", Context.MODE_PRIVATE);
        // A later startService call on the running service comes back through onStart, and this
        // check keeps it from scheduling a second timer.
        if (timer == null) {
            timer = new Timer();
            // Runs at once, then every 500 ms; being fixed-rate, runs that fall behind are caught
            // up.
            timer.scheduleAtFixedRate(new RefreshTask(), 0, 500);
        }
        SerAct=this;
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        SerAct=null;
    }

    class RefreshTask extends TimerTask {

        @Override
        public void run() {
            // "isOn" defaults to 0 here, so the window stays hidden until showFloatView stores 1;
            // the showing check stops a duplicate window being created on each tick.
            if (isHome() && !MyWindowManager.isWindowShowing()&&sharedPreferences.getInt("isOn", 0)==1) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The position is the one stored by createFloatView, or 9 if none was ever
                        // stored.
                        MyWindowManager.createSmallWindow(getApplicationContext(),sharedPreferences.getInt("floatPos", 9));
                    }
                });
            } else if (!isHome() && MyWindowManager.isWindowShowing()) {
                // Removing whenever another app is on top means the window reappears on a later
                // tick, once the stored package is back on top with "isOn" still 1.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MyWindowManager.removeSmallWindow(getApplicationContext());
                    }
                });
            }
        }

    }

    // True when the top task belongs to the stored package name.
    private boolean isHome() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> rti = activityManager.getRunningTasks(Integer.MAX_VALUE);
        String topPackage=rti.get(0).topActivity.getPackageName();
        // When the first condition fails, the else-if calls isHome again, so one tick can query
        // the running tasks twice.
        return sharedPreferences.getString("packName", "").equals(topPackage);
    }
}
