/*
 * Tests initSdk against the test server. Success answers code 1, sets XDSdk.hasInit, and copies
 * the server's URLs, contacts and red-dot flags into prefs, with the game's package and
 * orientation. With the server down, it answers code 2 and a later login opens no screen.
 */
package com.rallator.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;

import org.junit.Test;

public class InitTest extends SdkTestBase {

    @Test
    public void initStoresTheServerSettings() throws Exception {
        sdk.initSdk(game, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, this::record);
        waitFor(() -> !calls.isEmpty());
        assertEquals("1 初始化成功", lastCall());
        assertEquals(true, XDSdk.hasInit);
        for (String key : new String[]{"giftUrl", "activityUrl", "bbsUrl", "tjUrl", "mesUrl", "kfQQ", "kfTel"}) {
            assertEquals(server.settings.get(key), prefs.getString(key, null));
        }
        assertEquals(1, prefs.getInt("isred_mes", -1));
        assertEquals(0, prefs.getInt("isred_kf", -1));
        assertEquals(game.getPackageName(), prefs.getString("packName", null));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, prefs.getInt("orientation", -1));
    }

    @Test
    public void withNoServerInitFailsAndTheSdkStaysClosed() throws Exception {
        // The server is stopped so init fails; finally restarts it even if waitFor times out, so
        // later tests still have a server.
        server.stop();
        try {
            sdk.initSdk(game, 0, this::record);
            waitFor(() -> !calls.isEmpty());
        } finally {
            restartServer();
        }
        // Only the leading code is checked, because the text after it is the failure message.
        assertEquals(2, Integer.parseInt(lastCall().split(" ")[0]));
        assertFalse(XDSdk.hasInit);
        sdk.login(game, this::record);
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
