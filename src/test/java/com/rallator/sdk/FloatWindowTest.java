/*
 * Robolectric tests of the SDK's floating window. They check that creating it before login is
 * refused and that the started SdkService shows the window only while the game's package is the
 * top task. They also check how taps, drags, the close button and a shake drive its menus and
 * visibility. They use the inherited game, sdk, calls, prefs and waitFor. showWindow runs the
 * needed order: init, login, create, start the service, then show.
 */
package com.rallator.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.rallator.sdk.bean.MyWindowManager;
import com.rallator.sdk.view.FloatWindowSmallView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

public class FloatWindowTest extends SdkTestBase {
    private Application app;
    private Sensor accelerometer;
    private ServiceController<SdkService> service;

    @Before
    public void addAccelerometer() {
        app = RuntimeEnvironment.getApplication();
        // A shadow accelerometer is added to the game's sensor manager before each test, so a
        // shake listener has a sensor to register with and events can be sent to it later.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) game.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
    }

    /**
     * Fakes the running-task list so packageName's activity is on top; the tests switch this to
     * make the window hide and return.
     */
    private void topTask(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    private void startService() {
        // Robolectric only records the start request, so the test takes the recorded intent,
        // checks that it targets SdkService, and runs create and startCommand itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SdkService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(SdkService.class, started).create().startCommand(0, 1);
    }

    private FloatWindowSmallView showWindow(int position) throws Exception {
        initSdk();
        loggedIn("floater", "pw");
        // Clears the answers from init and login so the assertion below sees only
        // createFloatView's code 22.
        calls.clear();
        topTask(game.getPackageName());
        // position picks where the window starts; the tests show 1 puts it at 0,0 and 9 against
        // the right edge lower down.
        sdk.createFloatView(game, position, this::record);
        assertEquals("[22 浮窗创建成功]", calls.toString());
        startService();
        // 23 turns the window on; waitFor polls because it appears only once the service has
        // acted.
        sdk.showFloatView(game, 23);
        waitFor(MyWindowManager::isWindowShowing);
        return floatWindow();
    }

    /**
     * One event whose down and event times are both now, with no meta state.
     */
    private void touch(View icon, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        icon.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * A tap is a down and an up at the same point with no move between; y is fixed at 20.
     */
    private void tap(View icon, float x) {
        touch(icon, MotionEvent.ACTION_DOWN, x, 20);
        touch(icon, MotionEvent.ACTION_UP, x, 20);
    }

    @Test
    public void beforeLoginTheWindowIsRefused() throws Exception {
        initSdk();
        calls.clear();
        // Without a logged-in user the answer is code 21 and no service start is recorded.
        sdk.createFloatView(game, 9, this::record);
        assertEquals("[21 未初始化或者用户未登录]", calls.toString());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theServiceShowsTheWindowOnlyWhileTheGameIsOnTop() throws Exception {
        FloatWindowSmallView window = showWindow(1);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        assertEquals("0,0", params.x + "," + params.y);
        // Another package on top hides the window, and the game's return shows it again, each
        // after a delay that waitFor covers.
        topTask("com.other.app");
        waitFor(() -> !MyWindowManager.isWindowShowing());
        topTask(game.getPackageName());
        waitFor(MyWindowManager::isWindowShowing);

        // 24 hides the window at once and stores isOn 0, while 23 shows it again only after the
        // service acts.
        sdk.showFloatView(game, 24);
        assertFalse(MyWindowManager.isWindowShowing());
        assertEquals(0, prefs.getInt("isOn", 1));
        sdk.showFloatView(game, 23);
        waitFor(MyWindowManager::isWindowShowing);
        // Destroying the float view hides it at once and requests SdkService to stop.
        sdk.destoryFloatView(game);
        assertFalse(MyWindowManager.isWindowShowing());
        assertEquals(SdkService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void tapsToggleTheMenuDragsSnapAndAShakeUndoesClose() throws Exception {
        FloatWindowSmallView window = showWindow(9);
        int screenWidth = app.getResources().getDisplayMetrics().widthPixels;
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        // Position 9 puts the window flush with the right edge, so x plus its measured width
        // equals the screen width, and below the top.
        assertEquals(screenWidth, params.x + window.getMeasuredWidth());
        assertTrue(params.y > 0);
        View icon = window.findViewById(R.id.xdsy_float_icon);
        View left = window.findViewById(R.id.xdsy_floats_left);
        View right = window.findViewById(R.id.xdsy_floats_right);

        // A tap near the left edge opens the right-hand menu and keeps the left one hidden, a
        // second tap closes it, and a tap near the right edge opens the left-hand menu instead.
        tap(icon, 10);
        assertEquals(View.VISIBLE, right.getVisibility());
        assertEquals(View.GONE, left.getVisibility());
        tap(icon, 10);
        assertEquals(View.GONE, right.getVisibility());
        tap(icon, screenWidth - 10);
        assertEquals(View.VISIBLE, left.getVisibility());

        // Dragging from x 10 to half the screen plus 30 hides the open menu and keeps the touch
        // offset, so x becomes (width / 2 + 30) - 10 = width / 2 + 20.
        touch(icon, MotionEvent.ACTION_DOWN, 10, 10);
        touch(icon, MotionEvent.ACTION_MOVE, screenWidth / 2 + 30, 60);
        assertEquals(View.GONE, left.getVisibility());
        assertEquals(screenWidth / 2 + 20, params.x);
        // Released past the middle, the window snaps to x = screenWidth - 10.
        touch(icon, MotionEvent.ACTION_UP, screenWidth / 2 + 30, 60);
        assertEquals(screenWidth - 10, params.x);

        tap(icon, screenWidth - 10);
        // Closing from the left-hand menu hides the window, shows the shake hint toast, requests
        // the service stop and stores shake as true.
        window.findViewById(R.id.xdsy_float_close_left).performClick();
        assertFalse(MyWindowManager.isWindowShowing());
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.xdsy_toast_mes);
        assertEquals("摇一摇手机，开启悬浮窗！", toast.getText().toString());
        assertEquals(SdkService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The service is destroyed by hand because Robolectric only records the stop request.
        service.destroy();
        assertTrue(prefs.getBoolean("shake", false));

        // An accelerometer event with 25 on the second axis counts as a shake: it vibrates, clears
        // shake and requests the service start again, which startService then runs.
        shadowOf((SensorManager) game.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0, 25, 0}).setTimestamp(1).build());
        assertTrue(shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertFalse(prefs.getBoolean("shake", true));
        startService();
        waitFor(MyWindowManager::isWindowShowing);
    }
}
