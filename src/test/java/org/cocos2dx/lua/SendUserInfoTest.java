/*
 * Tests role reporting through the Lua entry AppInterface.call("SendUserInfo", …), role passing
 * for an account the server doesn't know, and the exit dialog. ROLE is the JSON the game sends;
 * the other tests derive bad variants from it by renaming a key or blanking a value. A stored
 * entry in server.roles and a log under the tag "shangbao====" mark a report that went through. A
 * serListener that stays null after the call marks one that was never sent.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.rallator.sdk.R;
import com.rallator.sdk.SdkTestBase;
import com.rallator.sdk.XDSdk;
import com.rallator.sdk.bean.SerInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

// Role report through the Lua handler, and exit.
public class SendUserInfoTest extends SdkTestBase {
    /**
     * Every value is a string, numbers included; the level "33" is the only "33" in it, so
     * replacing "\"33\"" blanks just the level.
     */
    private static final String ROLE = "{\"server_id\":\"7\",\"server_name\":\"七区\",\"role_name\":\"法师\",\"role_id\":\"r1\","
            + "\"user_level\":\"33\",\"vip_level\":\"2\",\"party_name\":\"p\",\"gold\":\"100\",\"sub_type\":\"1\"}";

    @Before
    public void logIn() throws Exception {
        initSdk();
        loggedIn("lua", "pw");
        AppInterface.init(game);
        // serListener is static, so it is cleared here for the null checks below.
        XDSdk.serListener = null;
        calls.clear();
    }

    @Test
    public void theLuaCallStoresTheRoleAndEndsIn19() throws Exception {
        // The new role lands at index before, since roles only grows.
        int before = server.roles.size();
        assertEquals("", AppInterface.call("SendUserInfo", ROLE, ""));
        waitFor(() -> ShadowLog.getLogsForTag("shangbao====").size() > 0);
        // uid is the logged-in name "lua", and the other fields come from ROLE.
        Map<String, String> role = server.roles.get(before);
        assertEquals("lua 7 七区 法师 33", String.join(" ", role.get("uid"), role.get("serId"), role.get("serName"),
                role.get("role"), role.get("level")));
    }

    @Test
    public void aMissingKeyOrANonNumericLevelSendsNothing() throws Exception {
        // Renaming "gold" to "coins" leaves out one key; the check right after it runs on this
        // thread, with no looper pass.
        AppInterface.call("SendUserInfo", ROLE.replace("\"gold\"", "\"coins\""), "");
        assertNull(XDSdk.serListener);
        // Lua calls from the game's own thread, so the work is posted to the UI thread.
        Thread lua = new Thread(() -> AppInterface.call("SendUserInfo", ROLE.replace("\"33\"", "\"\""), ""));
        lua.start();
        lua.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(XDSdk.serListener);
    }

    @Test
    public void anUnknownAccountIsRefused() throws Exception {
        // The name "nobody" has no account on the server, and the only callback is code 20.
        prefs.edit().putString("name", "nobody").commit();
        SerInfo info = new SerInfo();
        info.setServerId(1);
        sdk.passSerInfo(game, info, code -> calls.add(String.valueOf(code)));
        waitFor(() -> !calls.isEmpty());
        assertEquals("[20]", calls.toString());
    }

    @Test
    public void exitAsksOnceLoggedIn() {
        // While logged in, exit shows a dialog. Continue closes it with no callback; a second
        // exitSDK with the exit button gives "10 exsit game".
        sdk.exitSDK(game, this::record);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.xdsy_exit_continue).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(calls.isEmpty());
        sdk.exitSDK(game, this::record);
        ShadowDialog.getLatestDialog().findViewById(R.id.xdsy_exit_exit).performClick();
        assertEquals("[10 exsit game]", calls.toString());

        // Logged out, exitSDK calls back at once with no dialog and no click.
        prefs.edit().putBoolean("ISLogin", false).commit();
        sdk.exitSDK(game, this::record);
        assertEquals("[10 exsit game, 10 exsit game]", calls.toString());
    }
}
