/*
 * An account-centre screen that holds one fragment in the xdsy_info_content container. The
 * fragment is chosen from the "page" extra that show puts on the intent. The screen takes its
 * orientation from the "xdsdk_info" preferences, where init stores it. When the screen is
 * destroyed it sets "isOn" back to 1 in the same preferences.
 */
package com.rallator.sdk.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.rallator.sdk.tools.Helper;
import com.rallator.sdk.view.AccountFormFragment;
import com.rallator.sdk.view.AccountFragment;
import com.rallator.sdk.view.ServiceFragment;
import com.rallator.sdk.view.WebFragment;

/**
 * The account centre. Pages: 0 person, 1 change password, 2 bind phone, 3 gift, 4 activity,
 * 5 bbs, 6 recommend, 7 bind QQ, 8 message centre (from the person page), 10 message, 12 service.
 */
public class InfoActivity extends FragmentActivity {
    /**
     * Opened in onCreate, and used again in onDestroy to reset "isOn".
     */
    private SharedPreferences sharedPreferences;

    // Also called from the floating window, whose context is the service's.
    public static void show(Context context, int page) {
        Intent intent = new Intent(context, InfoActivity.class);
        intent.putExtra("page", page);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK; without the flag, a call from the service's context would fail.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = getSharedPreferences("xdsdk_info", Context.MODE_PRIVATE);
        // Before init has stored an orientation, the screen uses SCREEN_ORIENTATION_UNSPECIFIED.
        setRequestedOrientation(sharedPreferences.getInt("orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
        setContentView(Helper.getLayoutId(this, "xdsy_activity_info"));
        // After a recreation, the FragmentManager restores the earlier fragment by itself, so the
        // page is only set on the first creation.
        if (savedInstanceState == null) {
            setCurFragment(getIntent().getIntExtra("page", 0));
        }
    }

    public void setCurFragment(int page) {
        Fragment fragment;
        // Pages 8 and 10 both load "mesUrl" but pass a different flag; 0 and any unlisted number,
        // such as 9 or 11, fall back to the person page.
        switch (page) {
            case 1:
            case 2:
            case 7:
                fragment = AccountFormFragment.newInstance(page);
                break;
            case 3:
                fragment = WebFragment.newInstance("礼包", "giftUrl", false);
                break;
            case 4:
                fragment = WebFragment.newInstance("活动", "activityUrl", false);
                break;
            case 5:
                fragment = WebFragment.newInstance("论坛", "bbsUrl", false);
                break;
            case 6:
                fragment = WebFragment.newInstance("推荐", "tjUrl", false);
                break;
            case 8:
                fragment = WebFragment.newInstance("消息中心", "mesUrl", true);
                break;
            case 10:
                fragment = WebFragment.newInstance("消息", "mesUrl", false);
                break;
            case 12:
                fragment = new ServiceFragment();
                break;
            default:
                fragment = new AccountFragment();
                break;
        }
        // replace takes out whatever fragment is in the container, so calling this again switches
        // the page instead of stacking a second one.
        getSupportFragmentManager().beginTransaction().replace(Helper.getResId(this, "xdsy_info_content"), fragment).commit();
    }

    // Each menu action of the floating window set "isOn" to 0; closing lets the window return.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        SharedPreferences.Editor et = sharedPreferences.edit();
        et.putInt("isOn", 1);
        et.commit();
    }
}
