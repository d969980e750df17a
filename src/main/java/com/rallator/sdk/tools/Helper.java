package com.rallator.sdk.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;

import com.rallator.sdk.SdkService;
import com.rallator.sdk.XDSdk;

import org.json.JSONObject;

import java.util.HashMap;

public class Helper {

    // Resources are looked up by name, so a game that merges the SDK's resources into its own
    // package still finds them.
    public static int getIdByName(Context context, String type, String name) {
        // getIdentifier returns 0 when no resource has that name and type.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayoutId(Context context, String name) {
        return getIdByName(context, "layout", name);
    }

    public static int getResId(Context context, String name) {
        return getIdByName(context, "id", name);
    }

    // A dialog that only its own buttons close, on the named layout, made as
    // FloatWindowSmallView.showDialog makes its dialog.
    public static Dialog showDialog(Context context, String layout) {
        Dialog dialog = new AlertDialog.Builder(context).create();
        // The content is set only after show: AlertDialog installs its own layout when first
        // shown, which would replace one set earlier.
        dialog.show();
        // Back and touches outside cannot close it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(getLayoutId(context, layout));
        return dialog;
    }

    // Stores what the SDK needs from the device, then asks the SDK server for its settings. Only
    // the server's answer sets XDSdk.hasInit; inListener gets 1 on success and 2 on failure.
    public static void getPhoneDev(Activity context, final SharedPreferences sharedPreferences, int orientation) {
        SharedPreferences.Editor et = sharedPreferences.edit();
        // Stored before the request, so screens opened before the answer already use this
        // orientation.
        et.putInt("orientation", orientation);
        et.putString("packName", context.getPackageName());
        et.commit();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("packName", context.getPackageName());
        InterTool.getInstance(context).request("init", params, new InterTool.Result() {
            @Override
            public void onResult(JSONObject json) {
                // On failure the stored URLs and flags keep their earlier values.
                if (json.optInt("code") != 0) {
                    XDSdk.inListener.callback(2, "初始化失败:" + json.optString("msg"));
                    return;
                }
                SharedPreferences.Editor et = sharedPreferences.edit();
                for (String key : new String[]{"activityUrl", "giftUrl", "bbsUrl", "tjUrl", "mesUrl", "kfQQ", "kfTel"}) {
                    // Keys missing from the answer are stored as "" or 0, overwriting values from
                    // an earlier init.
                    et.putString(key, json.optString(key, ""));
                }
                for (String key : new String[]{"isred", "isred_ac", "isred_peck", "isred_kf", "isred_mes"}) {
                    et.putInt(key, json.optInt(key, 0));
                }
                et.commit();
                XDSdk.hasInit = true;
                XDSdk.inListener.callback(1, "初始化成功");
            }
        });
    }

    // A shake after the window was closed: the window comes back through SdkService.
    public static void openShakeFloat(Activity activity, SharedPreferences sharedPreferences, Vibrator vibrator) {
        // 300 ms.
        vibrator.vibrate(300);
        SharedPreferences.Editor et = sharedPreferences.edit();
        et.putBoolean("shake", false);
        et.putInt("isOn", 1);
        et.commit();
        activity.startService(new Intent(activity, SdkService.class));
    }
}
