/*
 * Static facade a game drives after getInstance and initSdk: login and pay open their activities,
 * the float-view methods start and stop SdkService and set the "isOn" flag it polls, and
 * passSerInfo and exitSDK hand off to InterTool. Apart from getInstance and initSdk, every public
 * method does its work only when the static hasInit is true, and most also require "ISLogin" in
 * preferences. State is shared through the "xdsdk_info" preferences: "islock", "isOn", "shake",
 * "floatPos" and the payment fields. Each listener is kept in a static field, replaced on every
 * call.
 */
package com.rallator.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.util.Log;

import com.rallator.sdk.activity.LoginActivity;
import com.rallator.sdk.activity.PayActivity;
import com.rallator.sdk.bean.MyWindowManager;
import com.rallator.sdk.bean.PaymentInfo;
import com.rallator.sdk.bean.SerInfo;
import com.rallator.sdk.inter.ChooseSerCallBackListener;
import com.rallator.sdk.inter.ExitCallBackListener;
import com.rallator.sdk.inter.FloatViewCallBackListener;
import com.rallator.sdk.inter.InitCallBackListener;
import com.rallator.sdk.inter.LoginCallBackListener;
import com.rallator.sdk.inter.PayCallBackListener;
import com.rallator.sdk.tools.Helper;
import com.rallator.sdk.tools.InterTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * SDK entry point: init, login, pay, floating window, server info and exit.
 */
@SuppressLint({"WorldReadableFiles", "WorldWriteableFiles"})
public class XDSdk {
    public static final String Tag = "XDSdk";
    // Nothing in this class sets it, so every gated call does nothing (or reports failure) until
    // other code sets it to true.
    public static boolean hasInit = false;
    public static List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
    public static List<HashMap<String, String>> slist = new ArrayList<HashMap<String, String>>();
    public static String stringlist;
    public static XDSdk instance;
    private SensorManager sensorManager;
    // Opened with the Activity first passed to getInstance; later getInstance calls reuse it.
    public SharedPreferences sharedPreferences;
    private Vibrator vibrator;

    // Set only by initSdk; the shake listener passes it to Helper.openShakeFloat.
    public Activity context = null;

    // Static and overwritten on each matching call, so only the most recent listener of each kind
    // is kept.
    public static InitCallBackListener inListener;
    public static LoginCallBackListener loginListener;
    public static PayCallBackListener payListener;
    public static ExitCallBackListener exitListener;
    public static FloatViewCallBackListener floatListener;
    public static ChooseSerCallBackListener serListener;

    XDSdk(Activity ctx){
        sharedPreferences=ctx.getSharedPreferences("xdsdk_info",Context.MODE_PRIVATE);
    }

    // Lazy creation of one shared instance; the Activity given to later calls is ignored.
    public static XDSdk getInstance(Activity ctx){
        if(instance == null){
            instance = new XDSdk(ctx);
        }
        return instance;
    }

    public  void initSdk(Activity context, int orientation,InitCallBackListener listener) {
        this.context = context;
        inListener = listener;
        // Without initSdk these stay null, and the null checks in showFloatView and
        // destoryFloatView then skip shake registration.
        sensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
        vibrator = (Vibrator) context
                .getSystemService(Context.VIBRATOR_SERVICE);

        Helper.getPhoneDev(context, sharedPreferences,orientation);
    }

    public  void login(Activity context, LoginCallBackListener listener) {
        loginListener = listener;
        // Once "islock" is stored as true, later login calls do nothing until something else
        // resets it.
        if (hasInit && !sharedPreferences.getBoolean("islock", false)) {
            Intent intent = new Intent();
            intent.setClass(context, LoginActivity.class);
            context.startActivity(intent);
            SharedPreferences.Editor et=sharedPreferences.edit();
            et.putBoolean("islock", true);
            // Setting "isOn" to 0 keeps SdkService from recreating the window while the login
            // screen is up.
            et.putInt("isOn", 0);
            et.commit();
            MyWindowManager.removeSmallWindow(context);
        }
    }

    public  void pay(Activity context, PaymentInfo paymentInfo, PayCallBackListener listener) {
    	Log.i(Tag,"PaymentInfo>>>>"+paymentInfo.toString());
        payListener = listener;
        if (hasInit) {
            SharedPreferences.Editor et= sharedPreferences.edit();

            et.putInt("serId", paymentInfo.getServerId());
            et.putString("serName", paymentInfo.getServerName());
            et.putString("eInfo", paymentInfo.getExtraInfo());
            et.putString("gRole", paymentInfo.getGameRole());
            et.putInt("roleLevel", paymentInfo.getRoleLevel());
            et.putString("itemName", paymentInfo.getItemName());

            // A nonzero amount marks a fixed-price item: amount 600 stores AMOUNT 600, the count
            // and IsLimit 1. Zero stores IsLimit 0 with the ratio instead. Keys written by an
            // earlier call, such as an old AMOUNT, are not removed.
            if(paymentInfo.getAmount() != 0){
                et.putInt("AMOUNT", paymentInfo.getAmount());
                et.putInt("count", paymentInfo.getCount());
                et.putInt("IsLimit", 1);
            }else{
                et.putInt("IsLimit", 0);
                et.putInt("ratio", paymentInfo.getRatio());
            }
            Intent intent = new Intent();
            intent.setClass(context, PayActivity.class);
            context.startActivity(intent);
            // "isOn" is cleared so the polling service does not bring the window back over the pay
            // screen.
            et.putInt("isOn", 0);
            et.commit();
            MyWindowManager.removeSmallWindow(context);
        }
    }



	public void createFloatView(Activity context, int position, FloatViewCallBackListener floatViewListener) {
        floatListener = floatViewListener;
		// Code 21 is reported both when hasInit is false and when "ISLogin" is not true.
		if (hasInit && sharedPreferences.getBoolean("ISLogin", false)) {
            SharedPreferences.Editor et= sharedPreferences.edit();
            et.putInt("floatPos", position);
            Intent sintent=new Intent(context,SdkService.class);
            // If the service is already running this only reaches onStart again, where the timer
            // null check prevents a second schedule.
            context.startService(sintent);
            // Success is reported before the preference edits below are committed.
            floatViewListener.callback(22, "浮窗创建成功");
            // The window stays hidden until showFloatView is called with 23, and "shake" false
            // blocks shake handling in the sensor listener.
            et.putInt("isOn", 0);
            et.putBoolean("shake", false);
            et.commit();
		}else{
			floatViewListener.callback(21, "未初始化或者用户未登录");
		}
	}

	// Any flag other than 23 or 24 changes nothing.
	public void showFloatView(Activity context, int flag) {
		// 24 hides the floating window
		if (hasInit && sharedPreferences.getBoolean("ISLogin", false) && flag == 24) {
			if (sensorManager != null)
				sensorManager.unregisterListener(sensorEventListener);
            SharedPreferences.Editor et=sharedPreferences.edit();
            et.putInt("isOn", 0);
            et.commit();
			MyWindowManager.removeSmallWindow(context);
		}

		// 23 shows the floating window and enables shake detection
		if (hasInit && sharedPreferences.getBoolean("ISLogin", false) && flag == 23) {
			// The accelerometer listener is registered again on each call with 23, and removed
			// with 24 or by destoryFloatView.
			if (sensorManager != null)
				sensorManager.registerListener(sensorEventListener,
						sensorManager
								.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						SensorManager.SENSOR_DELAY_NORMAL);
            SharedPreferences.Editor et=sharedPreferences.edit();
            // With "isOn" at 1, SdkService creates the window on its next tick if the stored
            // package is on top.
            et.putInt("isOn", 1);
            et.commit();
		}
	}

	public void destoryFloatView(Activity context) {
		// Requires a running service, so the call does nothing if the service was never started or
		// has already been destroyed.
		if (hasInit && sharedPreferences.getBoolean("ISLogin", false) && SdkService.SerAct!=null) {
			if (sensorManager != null)
				sensorManager.unregisterListener(sensorEventListener);
            SharedPreferences.Editor et=sharedPreferences.edit();
            et.putInt("isOn", 0);
            et.commit();
            MyWindowManager.removeSmallWindow(context);
            Intent sintent=new Intent(context,SdkService.class);
            // Stopping leads to onDestroy, which cancels the polling timer and clears SerAct.
            context.stopService(sintent);
        }

	}

    public void passSerInfo(Activity context, SerInfo info, ChooseSerCallBackListener listener){
    	Log.i(Tag,"info>>>"+info.toString());
        serListener = listener;
        if (hasInit) {
            // setUid changes the caller's object; an unset "name" sends an empty uid.
            info.setUid(sharedPreferences.getString("name", ""));
            InterTool.getInstance(context).passSer(info);
        }
    }
    
    public  void exitSDK(Activity context, ExitCallBackListener listener) {
        exitListener = listener;
        // Without init or login, code 10 is reported at once; otherwise the exit flow is left to
        // InterTool's dialog.
        if (!hasInit || !sharedPreferences.getBoolean("ISLogin", false)) {
            exitListener.callback(10, "exsit game");
        } else{
            InterTool.getInstance(context).showExitDialog(context);
        }
    }

	private SensorEventListener sensorEventListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			float[] values = event.values;
			float ax = values[0];
			float ay = values[1];
			float az = values[2];
			// acceleration threshold that counts as a shake
			int shakeThreshold = 17;
			// The threshold is 17 on any single axis, well above gravity's roughly 9.8, so a
			// device at rest does not trigger it. "isOn" defaults to 1 here but to 0 in
			// SdkService.
			if ((Math.abs(ax) > shakeThreshold || Math.abs(ay) > shakeThreshold || Math.abs(az) > shakeThreshold)
					&& XDSdk.this.sharedPreferences.getBoolean("shake", false) && XDSdk.this.sharedPreferences.getInt("isOn", 1)==1) 
			{				
				// This runs for every qualifying sensor event, so one physical shake may call it
				// for several consecutive events.
				Helper.openShakeFloat(XDSdk.this.context, XDSdk.this.sharedPreferences,
						XDSdk.this.vibrator);
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

}
