/*
 * A payment screen that shows the order read from the "xdsdk_info" preferences and posts it to the
 * SDK server's "order" path. "IsLimit" picks the mode: a value of 1 means a fixed amount and
 * count, and any other value means a free amount field whose label shows the currency the player
 * will get. The server's answer decides between 5 and 6, and the confirm dialog reports 7. Like
 * the other SDK screens, it sets "isOn" to 1 when it is destroyed.
 */
package com.rallator.sdk.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rallator.sdk.XDSdk;
import com.rallator.sdk.tools.Helper;
import com.rallator.sdk.tools.InterTool;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Shows the order that XDSdk.pay stored and sends it to the SDK server. payListener gets 5 with
 * the order id when it is paid, 6 when it is not, and 7 when the player gives up.
 */
public class PayActivity extends Activity {
    private SharedPreferences sharedPreferences;
    /**
     * The amount is read only in free mode; in fixed mode the field is hidden.
     */
    private EditText amount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = getSharedPreferences("xdsdk_info", Context.MODE_PRIVATE);
        setRequestedOrientation(sharedPreferences.getInt("orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
        setContentView(Helper.getLayoutId(this, "xdsy_pay"));
        amount = (EditText) findViewById(Helper.getResId(this, "xdsy_pay_amount"));
        final TextView money = (TextView) findViewById(Helper.getResId(this, "xdsy_money"));
        ((TextView) findViewById(Helper.getResId(this, "xdsy_pay_name"))).setText("商品:" + sharedPreferences.getString("itemName", ""));
        ((TextView) findViewById(Helper.getResId(this, "xdsy_pay_username"))).setText("角色:"
                + sharedPreferences.getString("gRole", "") + " 等级:" + sharedPreferences.getInt("roleLevel", 0));
        ((TextView) findViewById(Helper.getResId(this, "xdsy_pay_toser"))).setText("服务器:" + sharedPreferences.getString("serName", ""));
        // In fixed mode, for example, AMOUNT 6 and count 1 make the label read "金额:6元 数量:1".
        if (sharedPreferences.getInt("IsLimit", 0) == 1) {
            amount.setVisibility(View.GONE);
            money.setText("金额:" + sharedPreferences.getInt("AMOUNT", 0) + "元 数量:" + sharedPreferences.getInt("count", 0));
        } else {
            // A free amount buys amount × ratio of the game currency.
            final int ratio = sharedPreferences.getInt("ratio", 0);
            money.setText("可得游戏币:0");
            amount.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The label is computed as a long product of the typed text and the ratio; for
                    // example, typing "10" with a ratio of 10 shows "可得游戏币:100", and an empty
                    // field shows 0.
                    money.setText("可得游戏币:" + (s.length() == 0 ? 0 : Long.parseLong(s.toString()) * ratio));
                }
            });
        }
        findViewById(Helper.getResId(this, "xdsy_pay_btn")).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                pay();
            }
        });
        findViewById(Helper.getResId(this, "xdsy_pay_exsit")).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmExit();
            }
        });
    }

    private void pay() {
        // Keys missing from the preferences are sent as "" for strings and "0" for ints.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("name", sharedPreferences.getString("name", ""));
        for (String key : new String[]{"serName", "eInfo", "gRole", "itemName"}) {
            params.put(key, sharedPreferences.getString(key, ""));
        }
        for (String key : new String[]{"serId", "roleLevel"}) {
            params.put(key, String.valueOf(sharedPreferences.getInt(key, 0)));
        }
        // Fixed mode sends the stored amount and count; free mode sends the typed amount and the
        // ratio.
        if (sharedPreferences.getInt("IsLimit", 0) == 1) {
            params.put("amount", String.valueOf(sharedPreferences.getInt("AMOUNT", 0)));
            params.put("count", String.valueOf(sharedPreferences.getInt("count", 0)));
        } else {
            // In free mode an empty amount gives a toast and no request is sent.
            if (amount.getText().length() == 0) {
                Toast.makeText(this, "请输入充值金额", Toast.LENGTH_SHORT).show();
                return;
            }
            params.put("amount", amount.getText().toString());
            params.put("ratio", String.valueOf(sharedPreferences.getInt("ratio", 0)));
        }
        InterTool.getInstance(this).request("order", params, new InterTool.Result() {
            @Override
            public void onResult(JSONObject json) {
                // A success needs both code 0 and paid true; code 0 without paid is reported as 6
                // with "订单未支付".
                if (json.optInt("code") == 0 && json.optBoolean("paid")) {
                    XDSdk.payListener.callback(5, json.optString("orderId"));
                    finish();
                    return;
                }
                String msg = json.optInt("code") == 0 ? "订单未支付" : json.optString("msg");
                Toast.makeText(PayActivity.this, msg, Toast.LENGTH_SHORT).show();
                // The screen stays open after 6, so pressing pay again sends a new order request.
                XDSdk.payListener.callback(6, msg);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen; it asks first, as the exit button does.
        confirmExit();
    }

    // Asks before giving up the order, with the layout FloatWindowSmallView.showDialog uses.
    private void confirmExit() {
        // The "osure" button only closes the dialog and leaves the order on screen; "odimiss"
        // reports 7 and closes the pay screen.
        final Dialog exDialog = Helper.showDialog(this, "xdsy_pay_exsit_view");
        exDialog.findViewById(Helper.getResId(this, "xdsy_payexsit_osure")).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                exDialog.dismiss();
            }
        });
        exDialog.findViewById(Helper.getResId(this, "xdsy_payexsit_odimiss")).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                exDialog.dismiss();
                XDSdk.payListener.callback(7, "取消支付");
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SharedPreferences.Editor et = sharedPreferences.edit();
        et.putInt("isOn", 1);
        et.commit();
    }
}
