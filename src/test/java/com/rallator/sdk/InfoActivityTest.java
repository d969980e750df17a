/*
 * Robolectric tests of the account centre InfoActivity. Every floating-menu entry opens its page
 * number, and the account forms reach the test server and come back to the person page. The web
 * and service pages show the addresses and contacts stored at init. Each test starts initialized
 * and logged in as owner. open, click and submit idle the main looper after each step, so fragment
 * switches and toasts are done before the asserts.
 */
package com.rallator.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.rallator.sdk.activity.InfoActivity;
import com.rallator.sdk.bean.MyWindowManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class InfoActivityTest extends SdkTestBase {
    private Application app;

    @Before
    public void logIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        initSdk();
        loggedIn("owner", "pw");
    }

    /**
     * InfoActivity.show only records a start intent on the game, so the test builds the activity
     * from that intent and idles the looper so the page's fragment is in place.
     */
    private ActivityController<InfoActivity> open(int page) {
        InfoActivity.show(game, page);
        ActivityController<InfoActivity> screen = Robolectric.buildActivity(InfoActivity.class,
                shadowOf(game).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    private void click(InfoActivity screen, int id) {
        screen.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The varargs alternate a view id and an int value, and each value is typed as its decimal
     * text. The toast is reset first so waitFor waits for the server's answer and not an older
     * toast.
     */
    private void submit(InfoActivity screen, int submit, int... fieldsThenValues) throws Exception {
        for (int i = 0; i < fieldsThenValues.length; i += 2) {
            ((EditText) screen.findViewById(fieldsThenValues[i])).setText(String.valueOf(fieldsThenValues[i + 1]));
        }
        ShadowToast.reset();
        click(screen, submit);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void eachFloatingMenuEntryOpensItsPage() {
        // Pairs of menu entry id and the page number its InfoActivity intent should carry.
        int[][] entries = {{R.id.xdsy_float_person_right, 0}, {R.id.xdsy_float_peck_left, 3}, {R.id.xdsy_float_ac_right, 4},
                {R.id.xdsy_float_bbs_left, 5}, {R.id.xdsy_float_tj_right, 6}, {R.id.xdsy_float_message_left, 10},
                {R.id.xdsy_float_kf_right, 12}};
        for (int[] entry : entries) {
            // The window and isOn are set again each round, because every click hides the window
            // and stores isOn 0.
            MyWindowManager.createSmallWindow(app, 9);
            prefs.edit().putInt("isOn", 1).commit();
            floatWindow().findViewById(entry[0]).performClick();
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(InfoActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(entry[1], opened.getIntExtra("page", -1));
            assertFalse(MyWindowManager.isWindowShowing());
            assertEquals(0, prefs.getInt("isOn", 1));
        }
    }

    @Test
    public void accountPagesReachTheServerAndComeBack() throws Exception {
        ActivityController<InfoActivity> controller = open(0);
        InfoActivity screen = controller.get();
        assertEquals("帐号:owner", ((TextView) screen.findViewById(R.id.xdsy_account_account)).getText().toString());

        click(screen, R.id.xdsy_account_changepass);
        // The server holds another password, so the first try is refused and the form stays. Once
        // the server's password is set to 111, the same values succeed and 222 is stored.
        submit(screen, R.id.xdsy_changepass_submit, R.id.xdsy_changepass_curpass, 111, R.id.xdsy_changepass_newpass, 222);
        assertEquals("原密码错误", ShadowToast.getTextOfLatestToast());
        server.accounts.get("owner").pass = "111";
        submit(screen, R.id.xdsy_changepass_submit, R.id.xdsy_changepass_curpass, 111, R.id.xdsy_changepass_newpass, 222);
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals("222", server.accounts.get("owner").pass);
        // The person page's account view is back, so a successful form returned to page 0.
        assertNotNull(screen.findViewById(R.id.xdsy_account_account));

        click(screen, R.id.xdsy_account_bindphone);
        submit(screen, R.id.xdsy_bindphone_submit, R.id.xdsy_bindphone_phone, 1380000);
        assertEquals("1380000", server.accounts.get("owner").phone);
        click(screen, R.id.xdsy_account_bindqq);
        submit(screen, R.id.xdsy_bindqq_submit, R.id.xdsy_bindqq_edit, 12345);
        // The toast and the stored QQ are joined so one assert checks both.
        assertEquals("绑定成功 12345", ShadowToast.getTextOfLatestToast() + " " + server.accounts.get("owner").qq);

        click(screen, R.id.xdsy_account_bindqq);
        ShadowToast.reset();
        // Submitting the QQ form empty is stopped before any request with the blank-field toast,
        // and back then returns to the person page.
        click(screen, R.id.xdsy_bindqq_submit);
        assertEquals("请填写完整", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.xdsy_bindpqq_back);
        assertNotNull(screen.findViewById(R.id.xdsy_account_account));

        // The messages page opened from the person page loads mesUrl, and its back button returns
        // to the account page instead of finishing.
        click(screen, R.id.xdsy_account_mymes);
        WebView messages = screen.findViewById(R.id.xdsy_web_webview);
        assertEquals(prefs.getString("mesUrl", null), shadowOf(messages).getLastLoadedUrl());
        click(screen, R.id.xdsy_web_back);
        assertFalse(screen.isFinishing());
        // Back to game finishes the activity, and destroying it stores isOn 1.
        click(screen, R.id.xdsy_account_backtogame);
        assertTrue(screen.isFinishing());
        controller.destroy();
        assertEquals(1, prefs.getInt("isOn", 0));
    }

    @Test
    public void webPagesLoadTheirStoredAddressesAndServiceShowsItsContacts() {
        String[] keys = {"giftUrl", "activityUrl", "bbsUrl", "tjUrl"};
        // Pages 3 to 6 map in order to the keys above, so keys[page - 3] gives bbsUrl for page 5.
        // Opened directly, each page's back button finishes the activity.
        for (int page = 3; page <= 6; page++) {
            InfoActivity screen = open(page).get();
            WebView web = screen.findViewById(R.id.xdsy_web_webview);
            assertEquals(prefs.getString(keys[page - 3], null), shadowOf(web).getLastLoadedUrl());
            click(screen, R.id.xdsy_web_back);
            assertTrue(screen.isFinishing());
        }
        // Page 12 shows the server's kfQQ and kfTel after their labels.
        InfoActivity service = open(12).get();
        assertEquals("客服QQ:" + server.settings.get("kfQQ"), ((TextView) service.findViewById(R.id.xdsy_kf_qq)).getText().toString());
        assertEquals("客服电话:" + server.settings.get("kfTel"), ((TextView) service.findViewById(R.id.xdsy_kf_tel)).getText().toString());
    }
}
