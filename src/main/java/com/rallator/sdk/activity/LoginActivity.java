/*
 * A login and register screen. Both buttons post the trimmed account and the password to the SDK
 * server, on the "login" or "register" path. On code 0 it saves "name" and "ISLogin" in the
 * "xdsdk_info" preferences, reports 3 and finishes. Otherwise it shows the server's msg in a toast
 * and stays open. The loggedIn flag connects the success callback to onDestroy, so 4 is reported
 * only when the screen closes without a success.
 */
package com.rallator.sdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.rallator.sdk.XDSdk;
import com.rallator.sdk.tools.Helper;
import com.rallator.sdk.tools.InterTool;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Login and register against the SDK server. loginListener gets 3 with the account on success,
 * 4 when the screen closes without a login.
 */
public class LoginActivity extends Activity {
    private SharedPreferences sharedPreferences;
    private EditText account;
    private EditText pass;
    /**
     * Set only on a success, before finish, so that onDestroy skips the cancel report.
     */
    private boolean loggedIn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = getSharedPreferences("xdsdk_info", Context.MODE_PRIVATE);
        setRequestedOrientation(sharedPreferences.getInt("orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
        setContentView(Helper.getLayoutId(this, "xdsy_login"));
        account = (EditText) findViewById(Helper.getResId(this, "xdsy_login_account"));
        pass = (EditText) findViewById(Helper.getResId(this, "xdsy_login_pass"));
        findViewById(Helper.getResId(this, "xdsy_login_login")).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                submit("login");
            }
        });
        // A new account is logged in as soon as the server has created it.
        findViewById(Helper.getResId(this, "xdsy_login_regist")).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                submit("register");
            }
        });
    }

    private void submit(String path) {
        // The name is trimmed but the password is not, so spaces in a password count as
        // characters.
        final String name = account.getText().toString().trim();
        String password = pass.getText().toString();
        // If either field is empty, a toast is shown and no request is sent.
        if (name.length() == 0 || password.length() == 0) {
            Toast.makeText(this, "请输入帐号和密码", Toast.LENGTH_SHORT).show();
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("name", name);
        params.put("pass", password);
        // The answer runs on the main thread; when the server cannot be reached, the code is -1,
        // so the toast shows InterTool's network message.
        InterTool.getInstance(this).request(path, params, new InterTool.Result() {
            @Override
            public void onResult(JSONObject json) {
                if (json.optInt("code") != 0) {
                    Toast.makeText(LoginActivity.this, json.optString("msg"), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The preferences are committed before the callback, so the game finds "ISLogin"
                // already stored when it gets 3.
                SharedPreferences.Editor et = sharedPreferences.edit();
                et.putString("name", name);
                et.putBoolean("ISLogin", true);
                et.commit();
                loggedIn = true;
                XDSdk.loginListener.callback(3, name);
                // finish leads to onDestroy, which then resets "islock" and "isOn" but does not
                // report 4.
                finish();
            }
        });
    }

    // However the screen closes, login may open again and the floating window may come back.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        SharedPreferences.Editor et = sharedPreferences.edit();
        et.putBoolean("islock", false);
        et.putInt("isOn", 1);
        et.commit();
        if (!loggedIn) {
            XDSdk.loginListener.callback(4, "取消登录");
        }
    }
}
