// The example: a game's part and no more. Robolectric is its Android host, so it runs as
// mvn -q test -Dtest=ExampleGame
// It starts the SDK server stand-in (stubs/server), calls each SDK call in turn as a game would,
// plays the player's part on the SDK's screens, and prints what each call gave back.
package game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.rallator.sdk.R;
import com.rallator.sdk.SdkService;
import com.rallator.sdk.XDSdk;
import com.rallator.sdk.activity.LoginActivity;
import com.rallator.sdk.activity.PayActivity;
import com.rallator.sdk.bean.MyWindowManager;
import com.rallator.sdk.bean.PaymentInfo;
import com.rallator.sdk.bean.SerInfo;
import com.rallator.sdk.tools.Helper;

import org.cocos2dx.lua.AppInterface;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.URI;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import server.SdkServer;
import yl.util.countly.Countly;

@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
    private int answers = 0;

    private void print(String call, int code, String msg) {
        answers++;
        System.out.println(call + " -> " + code + (msg == null ? "" : " " + msg));
    }

    // The game's main thread goes on running what the SDK's background work hands back.
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /**
     * The snapshot is taken when the method is called, so the wait ends on the first callback that
     * arrives after it.
     */
    private void waitForAnswer(int before) throws InterruptedException {
        runUntil(() -> answers > before);
    }

    @Test
    public void play() throws Exception {
        // A bare activity plays the game's activity, giving the SDK a real Activity and Context to
        // work with.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        String serverUrl = game.getString(Helper.getIdByName(game, "string", "xdsy_server_url"));
        SdkServer server = SdkServer.start(URI.create(serverUrl).getPort());
        System.out.println("SDK server stand-in at " + serverUrl);
        XDSdk sdk = XDSdk.getInstance(game);

        sdk.initSdk(game, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, (code, msg) -> print("initSdk", code, msg));
        // No callback has come yet, so the wait runs until the first print.
        waitForAnswer(0);

        sdk.login(game, (code, msg) -> print("login", code, msg));
        // Robolectric only records a started activity and does not launch it, so the login screen
        // is built from the intent the SDK started.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        ((EditText) login.findViewById(R.id.xdsy_login_account)).setText("hero");
        ((EditText) login.findViewById(R.id.xdsy_login_pass)).setText("secret");
        // Register is clicked, so a new account is created and then logged in, as LoginActivity's
        // register listener describes.
        login.findViewById(R.id.xdsy_login_regist).performClick();
        // The login answer comes back through InterTool's main-looper post, which only runUntil
        // idles, so it cannot land between the click and the snapshot.
        waitForAnswer(answers);

        sdk.createFloatView(game, 9, (code, msg) -> print("createFloatView", code, msg));
        // A fake running task whose top activity is the game's own class is put into the shadow
        // ActivityManager's task list.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(game.getPackageName(), Activity.class.getName());
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        // The service that createFloatView started is built from its recorded intent and is then
        // given a start command with startId 1.
        Robolectric.buildService(SdkService.class, shadowOf(game).getNextStartedService()).create().startCommand(0, 1);
        sdk.showFloatView(game, 23);
        // This waits until MyWindowManager holds a small window.
        runUntil(MyWindowManager::isWindowShowing);
        System.out.println("showFloatView(23) -> window shown: " + MyWindowManager.isWindowShowing());

        SerInfo role = new SerInfo();
        role.setServerId(1);
        role.setServerName("一区");
        role.setGameRole("hero-mage");
        role.setRoleLevel(12);
        // This callback takes only a code, so print gets null and the line shows no message.
        sdk.passSerInfo(game, role, code -> print("passSerInfo", code, null));
        waitForAnswer(answers);
        AppInterface.init(game);
        AppInterface.call("SendUserInfo", "{\"server_id\":\"1\",\"server_name\":\"一区\",\"role_name\":\"hero-mage\","
                + "\"role_id\":\"1001\",\"user_level\":\"13\",\"vip_level\":\"0\",\"party_name\":\"\",\"gold\":\"0\",\"sub_type\":\"1\"}", "");
        runUntil(() -> server.roles.size() == 2);
        System.out.println("AppInterface.call(SendUserInfo) -> roles at the server: " + server.roles.size());

        PaymentInfo order = new PaymentInfo();
        order.setServerId(1);
        order.setServerName("一区");
        order.setGameRole("hero-mage");
        order.setRoleLevel(13);
        order.setItemName("60元宝");
        // With an amount of 6 and a count of 1, this order is a fixed price bought once, not an
        // amount the player types.
        order.setAmount(6);
        order.setCount(1);
        sdk.pay(game, order, (code, msg) -> print("pay", code, msg));
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        System.out.println("pay screen: " + ((TextView) pay.findViewById(R.id.xdsy_money)).getText());
        // Clicking pay sends the order; both a paid answer (5) and an unpaid one (6) reach print,
        // so the wait ends either way.
        pay.findViewById(R.id.xdsy_pay_btn).performClick();
        waitForAnswer(answers);

        Countly.sharedInstance().init(game, "example-game", 1, serverUrl + "report", null);
        Countly.sharedInstance().onCreate();
        Countly.sharedInstance().warn("example warning");
        runUntil(() -> server.reportRows.size() >= 3);
        System.out.println("Countly -> rows at the server: " + server.reportRows.size());

        sdk.exitSDK(game, (code, msg) -> print("exitSDK", code, msg));
        // The exit button is clicked on the newest dialog, which is the one that exitSDK opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.xdsy_exit_exit).performClick();

        SdkService.SerAct.onDestroy();
        server.stop();
    }
}
