package com.rallator.sdk.bean;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.rallator.sdk.view.FloatWindowSmallView;

/**
 * Adds and removes the one floating window of the SDK.
 */
public class MyWindowManager {

    /**
     * At most one window exists; createSmallWindow does nothing while it is set.
     */
    private static FloatWindowSmallView smallWindow;
    // The manager that added the window; it must also be the one that removes it.
    private static WindowManager windowManager;

    // position 1 to 9 are the cells of a 3x3 grid over the screen, 1 top left, 9 bottom right;
    // any other value is taken as 9.
    public static void createSmallWindow(Context context, int position) {
        if (smallWindow != null) {
            return;
        }
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        smallWindow = new FloatWindowSmallView(context, windowManager, metrics.widthPixels);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // From Android O, apps may only add overlay windows of TYPE_APPLICATION_OVERLAY;
        // TYPE_PHONE is refused there.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        params.format = PixelFormat.RGBA_8888;
        // Not focusable, so keys stay with the game; not touch modal, so touches outside the
        // window reach the game.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.width = FloatWindowSmallView.viewWidth;
        params.height = FloatWindowSmallView.viewHeight;
        // cell runs 0 to 8: column cell % 3, row cell / 3.
        int cell = (position < 1 || position > 9) ? 8 : position - 1;
        // Measured first so its size is known before it is placed.
        smallWindow.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // With a 1080 px wide screen and a 100 px window, position 6 is cell 5, column 2, so x =
        // 980 * 2 / 2 = 980; column 1 gives 490. max keeps a window wider than the screen at 0.
        params.x = Math.max(0, metrics.widthPixels - smallWindow.getMeasuredWidth()) * (cell % 3) / 2;
        params.y = Math.max(0, metrics.heightPixels - smallWindow.getMeasuredHeight()) * (cell / 3) / 2;
        smallWindow.setParams(params);
        windowManager.addView(smallWindow, params);
    }

    public static void removeSmallWindow(Context context) {
        if (smallWindow != null) {
            windowManager.removeView(smallWindow);
            smallWindow = null;
        }
    }

    public static boolean isWindowShowing() {
        return smallWindow != null;
    }
}
