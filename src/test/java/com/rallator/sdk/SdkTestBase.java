/*
 * Sets up the shared test state for the SDK tests. Each test gets a fresh game Activity, its
 * xdsdk_info preferences and a new XDSdk instance. One SdkServer is started on the first test, at
 * the port of the xdsy_server_url resource, and is kept in a static field for the later tests. SDK
 * callbacks are collected as "code msg" strings, and waitFor runs the main looper until the work
 * posted by background threads has produced a condition. Tests that need a player call initSdk and
 * then loggedIn; after each test the service and the floating window are torn down.
 */
package com.rallator.sdk;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.rallator.sdk.bean.MyWindowManager;
import com.rallator.sdk.tools.Helper;
import com.rallator.sdk.view.FloatWindowSmallView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.SdkServer;

// A game Activity with the SDK, and the SDK server stand-in at the address the SDK is set to.
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * Static, so accounts, orders and rows build up across tests; a test that changes server
     * behaviour must restore it.
     */
    protected static SdkServer server;
    protected Activity game;
    protected SharedPreferences prefs;
    protected XDSdk sdk;
    // "code msg" of each callback, in order
    protected final List<String> calls = new ArrayList<>();

    @Before
    public void startGame() throws Exception {
        if (server == null) {
            server = SdkServer.start(serverPort());
        }
        // XDSdk keeps these statics between tests; clearing them makes getInstance build a new
        // SDK, and keeps initSdk's wait on hasInit from passing on the previous test's state.
        XDSdk.instance = null;
        XDSdk.hasInit = false;
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Tests read and write the player state here directly: name, ISLogin and isOn.
        prefs = game.getSharedPreferences("xdsdk_info", Context.MODE_PRIVATE);
        sdk = XDSdk.getInstance(game);
    }

    @After
    public void stopService() {
        // SerAct is static, so without this a service from one test would outlive it.
        if (SdkService.SerAct != null) {
            SdkService.SerAct.onDestroy();
        }
        MyWindowManager.removeSmallWindow(game);
    }

    // The floating window that MyWindowManager added, as the window manager lists it.
    protected static FloatWindowSmallView floatWindow() {
        // The floating window is looked up among the views added to the application's window
        // manager; the first FloatWindowSmallView wins, and null means none is showing.
        ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (view instanceof FloatWindowSmallView) {
                return (FloatWindowSmallView) view;
            }
        }
        return null;
    }

    protected static int serverPort() {
        Context app = RuntimeEnvironment.getApplication();
        // The port comes from the URL in the resource; a URL without an explicit port gives -1
        // here.
        return URI.create(app.getString(Helper.getIdByName(app, "string", "xdsy_server_url"))).getPort();
    }

    protected static void restartServer() throws Exception {
        // The new server starts empty, so accounts, orders and report rows from before are gone.
        server.stop();
        server = SdkServer.start(serverPort());
    }

    protected void record(int code, String msg) {
        calls.add(code + " " + msg);
    }

    protected String lastCall() {
        // Null when no callback has arrived yet.
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    // Runs what background threads post to the main thread until the condition holds.
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 20 seconds. Each pass first runs the pending main-thread work, then
        // checks the condition, then sleeps 20 ms; fail throws, so the loop ends either way.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    protected void initSdk() throws InterruptedException {
        sdk.initSdk(game, 0, this::record);
        // Initialisation completes asynchronously, so hasInit is polled rather than checked once.
        waitFor(() -> XDSdk.hasInit);
    }

    // An account at the stand-in, logged in on this device.
    protected void loggedIn(String name, String pass) {
        // Only pass is set; phone and qq stay as the empty defaults of Account.
        SdkServer.Account account = new SdkServer.Account();
        account.pass = pass;
        server.accounts.put(name, account);
        // commit() writes at once, so the SDK sees the login before the test goes on.
        prefs.edit().putString("name", name).putBoolean("ISLogin", true).commit();
    }
}
