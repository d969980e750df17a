/*
 * Tests the login screen against the test server. One test registers a new account and then logs
 * in with it. The other checks that a blank password, a wrong password and a taken name each keep
 * the screen open, that closing it answers code 4, and that a new login still opens the screen.
 * openLogin calls sdk.login, builds the recorded LoginActivity and fills both fields.
 */
package com.rallator.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.widget.EditText;

import com.rallator.sdk.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends SdkTestBase {

    /**
     * sdk.login only records the activity start, so the screen is built from that intent and set
     * up before its fields are filled.
     */
    private ActivityController<LoginActivity> openLogin(String name, String pass) {
        sdk.login(game, this::record);
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(game).getNextStartedActivity()).setup();
        ((EditText) screen.get().findViewById(R.id.xdsy_login_account)).setText(name);
        ((EditText) screen.get().findViewById(R.id.xdsy_login_pass)).setText(pass);
        return screen;
    }

    @Test
    public void aNewAccountRegistersThenLogsInWithItsPassword() throws Exception {
        sdk.initSdk(game, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, this::record);
        waitFor(() -> XDSdk.hasInit);
        ActivityController<LoginActivity> screen = openLogin("player1", "secret");
        // The screen takes the orientation stored at init.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.get().getRequestedOrientation());
        // islock is true while the login screen is open and false once it is destroyed.
        assertTrue(prefs.getBoolean("islock", false));
        screen.get().findViewById(R.id.xdsy_login_regist).performClick();
        waitFor(() -> screen.get().isFinishing());
        // Registering answers code 3 with the name, stores the password on the server, saves name
        // and ISLogin, and finishes the screen.
        assertEquals("3 player1", lastCall());
        assertEquals("secret", server.accounts.get("player1").pass);
        assertEquals("player1", prefs.getString("name", ""));
        assertTrue(prefs.getBoolean("ISLogin", false));
        screen.destroy();
        assertFalse(prefs.getBoolean("islock", true));
        // Destroying the screen after success stores isOn 1.
        assertEquals(1, prefs.getInt("isOn", 0));

        calls.clear();
        ActivityController<LoginActivity> again = openLogin("player1", "secret");
        again.get().findViewById(R.id.xdsy_login_login).performClick();
        waitFor(() -> again.get().isFinishing());
        again.destroy();
        // Logging in with the registered password answers exactly one code 3 call.
        assertEquals("[3 player1]", calls.toString());
    }

    @Test
    public void refusedLoginsKeepTheScreenAndClosingCancels() throws Exception {
        initSdk();
        loggedIn("taken", "right");
        ActivityController<LoginActivity> screen = openLogin("taken", "");
        screen.get().findViewById(R.id.xdsy_login_login).performClick();
        // A blank password is caught before any request, so the toast is there at once without
        // waitFor.
        assertEquals("请输入帐号和密码", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.get().findViewById(R.id.xdsy_login_pass)).setText("wrong");
        screen.get().findViewById(R.id.xdsy_login_login).performClick();
        waitFor(() -> "帐号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        screen.get().findViewById(R.id.xdsy_login_regist).performClick();
        // Registering a taken name is refused and leaves that account's password unchanged.
        waitFor(() -> "用户名已存在".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("right", server.accounts.get("taken").pass);
        assertFalse(screen.get().isFinishing());
        // No login result is reported while the screen stays open; only init's code 1 is recorded.
        assertEquals("[1 初始化成功]", calls.toString());

        screen.destroy();
        // Closing the screen without logging in answers code 4.
        assertEquals("4 取消登录", lastCall());
        sdk.login(game, this::record);
        // After a cancel, a new login call still opens a fresh login screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }
}
