/*
 * Shows a draggable floating icon in a WindowManager window, with two mirrored menus, one opening
 * to the left of the icon and one to the right. The constructor reads the "xdsdk_info"
 * SharedPreferences to decide which menu rows and red-dot badges are visible. Each menu entry
 * clears its own badge flag, commits isOn=0, removes the small window through MyWindowManager and
 * opens InfoActivity with a numeric code. Touching the icon either toggles a menu (tap) or moves
 * the window through updateViewPosition and snaps it to a screen edge on release (drag). setParams
 * must be called before the first drag, and closeFloat stores isOn=1 and shake=true before
 * removing the window and stopping SdkService.
 */
package com.rallator.sdk.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallator.sdk.SdkService;
import com.rallator.sdk.activity.InfoActivity;
import com.rallator.sdk.bean.MyWindowManager;
import com.rallator.sdk.tools.Helper;

import java.lang.reflect.Field;

/**
 * Lint checks are silenced for the whole class; the raw touch listener on the icon is what the
 * ClickableViewAccessibility suppression covers.
 */
@SuppressLint({"WorldReadableFiles", "WorldWriteableFiles", "ClickableViewAccessibility"})
public class FloatWindowSmallView extends LinearLayout {

    // Static, so one value is shared by every instance; the three-argument constructor sets both
    // to WRAP_CONTENT and nothing here changes them later.
    public static int viewWidth;
    public static int viewHeight;
    // Cached status bar height in pixels, shared by all instances; 0 means it has not been
    // resolved yet, so getStatusBarHeight tries the lookup again on each call.
    private static int statusBarHeight;
    private WindowManager windowManager;
    private WindowManager.LayoutParams mParams;
    // Current touch point in screen coordinates, with y measured below the status bar;
    // updateViewPosition reads these.
    private float xInScreen;
    private float yInScreen;
    // Screen point where the current gesture started; the distance from it decides whether the
    // gesture was a tap or a drag.
    private float xDownInScreen;
    private float yDownInScreen;
    // Touch offset inside the icon at ACTION_DOWN, subtracted in updateViewPosition so the window
    // keeps the same grip point and does not jump under the finger.
    private float xInView;
    private float yInView;
    // Set only by the three-argument constructor; closeFloat and every click listener read or
    // write it.
    public SharedPreferences sharedPreferences;
    // Assigned only by the one-argument constructor and read only by showDialog.
    private Context mContext;

    // Sets only mContext; the preferences, window manager and menus stay unset, so closeFloat and
    // dragging depend on the three-argument constructor.
    public FloatWindowSmallView(Context context) {
        super(context);
        mContext = context;
    }

    // screenWidth is captured by the touch listener and used both as the half-screen split for
    // taps and as the right-edge snap position for drags.
    public FloatWindowSmallView(final Context context, WindowManager windowManagers, final int screenWidth) {
        super(context);
        // All badge flags, URLs and the isOn/shake values read and written in this class live in
        // this single preference file.
        sharedPreferences = context.getSharedPreferences("xdsdk_info", Context.MODE_PRIVATE);
        windowManager = windowManagers;
        // The layout is inflated with this view as its parent, so every findViewById below
        // searches the inflated tree; resource IDs are resolved by name through Helper at run
        // time.
        LayoutInflater.from(context).inflate(Helper.getLayoutId(context, "xdsy_view_float"), this);
        View view = findViewById(Helper.getResId(context, "xdsy_float_samll"));
        // LayoutParams.WRAP_CONTENT is a negative sentinel, not a pixel size, so these statics
        // hold no measured dimensions.
        viewWidth = LayoutParams.WRAP_CONTENT;
        viewHeight = LayoutParams.WRAP_CONTENT;
        // The left and right menus carry the same set of rows; each row and badge is looked up
        // twice, once per side, and every visibility change below is applied to both copies.
        final LinearLayout floats_left = (LinearLayout) view.findViewById(Helper.getResId(context, "xdsy_floats_left"));
        final LinearLayout floats_right = (LinearLayout) view.findViewById(Helper.getResId(context, "xdsy_floats_right"));
        final ImageView icon = (ImageView) view.findViewById(Helper.getResId(context, "xdsy_float_icon"));
        final ImageView icon_point = (ImageView) view.findViewById(Helper.getResId(context, "xdsy_float_icon_point"));
        final ImageView icon_point_tj_left = (ImageView) view.findViewById(Helper.getResId(context, "xdsy_float_left_tj_point"));
        final ImageView icon_point_tj_right = (ImageView) view.findViewById(Helper.getResId(context, "xdsy_float_right_tj_point"));
        final ImageView icon_point_ac_left = (ImageView) view.findViewById(Helper.getResId(context, "xdsy_float_left_ac_point"));
        final ImageView icon_point_ac_right = (ImageView) view.findViewById(Helper.getResId(context, "xdsy_float_right_ac_point"));
        final ImageView icon_point_peck_left = (ImageView) view.findViewById(Helper.getResId(context, "xdsy_float_left_peck_point"));
        final ImageView icon_point_peck_right = (ImageView) view.findViewById(Helper.getResId(context, "xdsy_float_right_peck_point"));

        final ImageView icon_point_kf_right = (ImageView) view.findViewById(Helper.getResId(context, "xdsy_float_right_kf_point"));
        final ImageView icon_point_kf_left = (ImageView) view.findViewById(Helper.getResId(context, "xdsy_float_left_kf_point"));

        final FrameLayout line_peck_left = (FrameLayout) view.findViewById(Helper.getResId(context, "xdsy_float_left_peck_line"));
        final FrameLayout line_peck_right = (FrameLayout) view.findViewById(Helper.getResId(context, "xdsy_float_right_peck_line"));
        final FrameLayout line_ac_left = (FrameLayout) view.findViewById(Helper.getResId(context, "xdsy_float_left_ac_line"));
        final FrameLayout line_ac_right = (FrameLayout) view.findViewById(Helper.getResId(context, "xdsy_float_right_ac_line"));
        final FrameLayout line_tj_left = (FrameLayout) view.findViewById(Helper.getResId(context, "xdsy_float_left_tj_line"));
        final FrameLayout line_tj_right = (FrameLayout) view.findViewById(Helper.getResId(context, "xdsy_float_right_tj_line"));
        final FrameLayout line_message_right = (FrameLayout) view.findViewById(Helper.getResId(context, "xdsy_float_right_message_line"));
        final FrameLayout line_message_left = (FrameLayout) view.findViewById(Helper.getResId(context, "xdsy_float_left_message_line"));

        // These rows are searched inside their own side's container, so the same row on each side
        // has a separate ID and a separate listener.
        LinearLayout person_left = (LinearLayout) floats_left.findViewById(Helper.getResId(context, "xdsy_float_person_left"));
        LinearLayout bbs_left = (LinearLayout) floats_left.findViewById(Helper.getResId(context, "xdsy_float_bbs_left"));
        LinearLayout peck_left = (LinearLayout) floats_left.findViewById(Helper.getResId(context, "xdsy_float_peck_left"));
        LinearLayout ac_left = (LinearLayout) floats_left.findViewById(Helper.getResId(context, "xdsy_float_ac_left"));
        LinearLayout tj_left = (LinearLayout) floats_left.findViewById(Helper.getResId(context, "xdsy_float_tj_left"));

        LinearLayout kf_left = (LinearLayout) floats_left.findViewById(Helper.getResId(context, "xdsy_float_kf_left"));
        LinearLayout mes_left = (LinearLayout) floats_left.findViewById(Helper.getResId(context, "xdsy_float_message_left"));

        LinearLayout close_left = (LinearLayout) floats_left.findViewById(Helper.getResId(context, "xdsy_float_close_left"));

        LinearLayout person_right = (LinearLayout) floats_right.findViewById(Helper.getResId(context, "xdsy_float_person_right"));
        LinearLayout bbs_right = (LinearLayout) floats_right.findViewById(Helper.getResId(context, "xdsy_float_bbs_right"));
        LinearLayout peck_right = (LinearLayout) floats_right.findViewById(Helper.getResId(context, "xdsy_float_peck_right"));
        LinearLayout ac_right = (LinearLayout) floats_right.findViewById(Helper.getResId(context, "xdsy_float_ac_right"));
        LinearLayout tj_right = (LinearLayout) floats_right.findViewById(Helper.getResId(context, "xdsy_float_tj_right"));
        LinearLayout kf_right = (LinearLayout) floats_right.findViewById(Helper.getResId(context, "xdsy_float_kf_right"));
        LinearLayout mes_right = (LinearLayout) floats_right.findViewById(Helper.getResId(context, "xdsy_float_message_right"));

        LinearLayout close_right = (LinearLayout) floats_right.findViewById(Helper.getResId(context, "xdsy_float_close_right"));

        // isred_mes equal to 1 shows the main badge and both message lines; any other value,
        // including a missing key, hides the message lines on both sides.
        if (sharedPreferences.getInt("isred_mes", 0) == 1) {
            icon_point.setVisibility(View.VISIBLE);
            line_message_right.setVisibility(View.VISIBLE);
            line_message_left.setVisibility(View.VISIBLE);
        } else {
            line_message_right.setVisibility(View.GONE);
            line_message_left.setVisibility(View.GONE);
        }
        // A missing key reads as "", so a URL that was never stored hides its row exactly as an
        // empty one does.
        if (sharedPreferences.getString("activityUrl", "").equals("")) {
            line_ac_left.setVisibility(View.GONE);
            line_ac_right.setVisibility(View.GONE);
        }

        if (sharedPreferences.getString("giftUrl", "").equals("")) {
            line_peck_left.setVisibility(View.GONE);
            line_peck_right.setVisibility(View.GONE);
        }

        // For bbs the whole entry is hidden, while ac, gift and tj hide only their line
        // containers.
        if (sharedPreferences.getString("bbsUrl", "").equals("")) {
            bbs_left.setVisibility(View.GONE);
            bbs_right.setVisibility(View.GONE);
        }

        if (sharedPreferences.getString("tjUrl", "").equals("")) {
            line_tj_left.setVisibility(View.GONE);
            line_tj_right.setVisibility(View.GONE);
        }


        // Each flag equal to 1 shows the main icon badge plus that row's badge on both sides; the
        // constructor only ever makes the main badge visible, so when no flag is set its state
        // comes from the layout.
        if (sharedPreferences.getInt("isred", 0) == 1) {
            icon_point.setVisibility(View.VISIBLE);
            icon_point_tj_left.setVisibility(View.VISIBLE);
            icon_point_tj_right.setVisibility(View.VISIBLE);
        }
        if (sharedPreferences.getInt("isred_ac", 0) == 1) {
            icon_point.setVisibility(View.VISIBLE);
            icon_point_ac_left.setVisibility(View.VISIBLE);
            icon_point_ac_right.setVisibility(View.VISIBLE);
        }
        if (sharedPreferences.getInt("isred_peck", 0) == 1) {
            icon_point.setVisibility(View.VISIBLE);
            icon_point_peck_left.setVisibility(View.VISIBLE);
            icon_point_peck_right.setVisibility(View.VISIBLE);
        }

        if (sharedPreferences.getInt("isred_kf", 0) == 1) {
            icon_point.setVisibility(View.VISIBLE);
            icon_point_kf_left.setVisibility(View.VISIBLE);
            icon_point_kf_right.setVisibility(View.VISIBLE);
        }

        // The message entry clears isred_mes, hides its lines, then closes the window and opens
        // InfoActivity with code 10; the left copy below does the same.
        mes_right.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The check looks only at the other four flags, since this entry's own flag is
                // about to be cleared; the main badge is hidden only when nothing else is still
                // pending.
                if (sharedPreferences.getInt("isred_ac", 0) == 0
                        && sharedPreferences.getInt("isred_peck", 0) == 0
                        && sharedPreferences.getInt("isred", 0) == 0
                        && sharedPreferences.getInt("isred_kf", 0) == 0) {
                    icon_point.setVisibility(View.GONE);
                }
                // commit() writes synchronously, so the cleared flag and isOn=0 are stored before
                // the window is removed and the activity starts.
                Editor editor = sharedPreferences.edit();
                editor.putInt("isred_mes", 0);
                editor.putInt("isOn", 0);
                editor.commit();
                line_message_right.setVisibility(View.GONE);
                line_message_left.setVisibility(View.GONE);
                // The window is removed before InfoActivity opens, so the menu does not stay on
                // top of the activity.
                MyWindowManager.removeSmallWindow(context);
                InfoActivity.show(context, 10);
            }
        });

        mes_left.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (sharedPreferences.getInt("isred_ac", 0) == 0
                        && sharedPreferences.getInt("isred_peck", 0) == 0
                        && sharedPreferences.getInt("isred", 0) == 0
                        && sharedPreferences.getInt("isred_kf", 0) == 0) {
                    icon_point.setVisibility(View.GONE);
                }
                Editor editor = sharedPreferences.edit();
                editor.putInt("isred_mes", 0);
                editor.putInt("isOn", 0);
                editor.commit();
                line_message_right.setVisibility(View.GONE);
                line_message_left.setVisibility(View.GONE);
                MyWindowManager.removeSmallWindow(context);
                InfoActivity.show(context, 10);
            }
        });

        // The kf entry follows the same pattern with isred_kf and code 12, but it opens the
        // activity before saving the flag and removing the window.
        kf_right.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (sharedPreferences.getInt("isred_ac", 0) == 0
                        && sharedPreferences.getInt("isred_peck", 0) == 0
                        && sharedPreferences.getInt("isred", 0) == 0
                        && sharedPreferences.getInt("isred_mes", 0) == 0) {
                    icon_point.setVisibility(View.GONE);
                }
                // InfoActivity is started from whatever context was passed to the constructor.
                InfoActivity.show(context, 12);
                icon_point_kf_left.setVisibility(View.GONE);
                icon_point_kf_right.setVisibility(View.GONE);
                Editor editor = sharedPreferences.edit();
                editor.putInt("isOn", 0);
                editor.putInt("isred_kf", 0);
                editor.commit();
                MyWindowManager.removeSmallWindow(context);
            }
        });
        kf_left.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (sharedPreferences.getInt("isred_ac", 0) == 0
                        && sharedPreferences.getInt("isred_peck", 0) == 0
                        && sharedPreferences.getInt("isred", 0) == 0
                        && sharedPreferences.getInt("isred_mes", 0) == 0) {
                    icon_point.setVisibility(View.GONE);
                }
                InfoActivity.show(context, 12);
                icon_point_kf_left.setVisibility(View.GONE);
                icon_point_kf_right.setVisibility(View.GONE);
                Editor editor = sharedPreferences.edit();
                editor.putInt("isOn", 0);
                editor.putInt("isred_kf", 0);
                editor.commit();
                MyWindowManager.removeSmallWindow(context);
            }
        });


        // The tj entries clear the flag stored under the plain "isred" key and open code 6.
        tj_right.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (sharedPreferences.getInt("isred_ac", 0) == 0
                        && sharedPreferences.getInt("isred_peck", 0) == 0
                        && sharedPreferences.getInt("isred_mes", 0) == 0
                        && sharedPreferences.getInt("isred_kf", 0) == 0) {
                    icon_point.setVisibility(View.GONE);
                }
                icon_point_tj_left.setVisibility(View.GONE);
                icon_point_tj_right.setVisibility(View.GONE);
                InfoActivity.show(context, 6);
                Editor editor = sharedPreferences.edit();
                editor.putInt("isOn", 0);
                editor.putInt("isred", 0);
                editor.commit();
                MyWindowManager.removeSmallWindow(context);
            }
        });
        tj_left.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (sharedPreferences.getInt("isred_ac", 0) == 0
                        && sharedPreferences.getInt("isred_peck", 0) == 0
                        && sharedPreferences.getInt("isred_mes", 0) == 0
                        && sharedPreferences.getInt("isred_kf", 0) == 0) {
                    icon_point.setVisibility(View.GONE);
                }
                icon_point_tj_left.setVisibility(View.GONE);
                icon_point_tj_right.setVisibility(View.GONE);
                InfoActivity.show(context, 6);
                Editor editor = sharedPreferences.edit();
                editor.putInt("isOn", 0);
                editor.putInt("isred", 0);
                editor.commit();
                MyWindowManager.removeSmallWindow(context);
            }
        });

        // The person and bbs entries carry no badge; they only store isOn=0, close the window and
        // open codes 0 and 5.
        person_left.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                InfoActivity.show(context, 0);
                Editor editor = sharedPreferences.edit();
                editor.putInt("isOn", 0);
                editor.commit();
                MyWindowManager.removeSmallWindow(context);
            }
        });
        // The ac entries clear isred_ac and open code 4; the peck entries below clear isred_peck
        // and open code 3, each checking the remaining four flags first.
        ac_left.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (sharedPreferences.getInt("isred", 0) == 0
                        && sharedPreferences.getInt("isred_peck", 0) == 0
                        && sharedPreferences.getInt("isred_mes", 0) == 0
                        && sharedPreferences.getInt("isred_kf", 0) == 0) {
                    icon_point.setVisibility(View.GONE);
                }
                icon_point_ac_left.setVisibility(View.GONE);
                icon_point_ac_right.setVisibility(View.GONE);
                InfoActivity.show(context, 4);
                Editor editor = sharedPreferences.edit();
                editor.putInt("isOn", 0);
                editor.putInt("isred_ac", 0);
                editor.commit();
                MyWindowManager.removeSmallWindow(context);
            }
        });

        peck_left.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (sharedPreferences.getInt("isred", 0) == 0
                        && sharedPreferences.getInt("isred_ac", 0) == 0
                        && sharedPreferences.getInt("isred_mes", 0) == 0
                        && sharedPreferences.getInt("isred_kf", 0) == 0) {
                    icon_point.setVisibility(View.GONE);
                }
                icon_point_peck_left.setVisibility(View.GONE);
                icon_point_peck_right.setVisibility(View.GONE);
                InfoActivity.show(context, 3);
                Editor editor = sharedPreferences.edit();
                editor.putInt("isOn", 0);
                editor.putInt("isred_peck", 0);
                editor.commit();
                MyWindowManager.removeSmallWindow(context);
            }
        });

        // The bbs entry is reachable only when bbsUrl is non-empty, because the constructor hides
        // the whole entry otherwise.
        bbs_left.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                InfoActivity.show(context, 5);
                Editor editor = sharedPreferences.edit();
                editor.putInt("isOn", 0);
                editor.commit();
                MyWindowManager.removeSmallWindow(context);
            }
        });

        // Both close entries end in closeFloat, which unlike the other entries stores isOn=1.
        close_left.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                closeFloat(context);
            }
        });

        // The right-side copies repeat the left-side listeners exactly, so a change to one side
        // has to be made on both.
        person_right.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                InfoActivity.show(context, 0);
                Editor editor = sharedPreferences.edit();
                editor.putInt("isOn", 0);
                editor.commit();
                MyWindowManager.removeSmallWindow(context);
            }
        });

        ac_right.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (sharedPreferences.getInt("isred", 0) == 0
                        && sharedPreferences.getInt("isred_peck", 0) == 0
                        && sharedPreferences.getInt("isred_mes", 0) == 0
                        && sharedPreferences.getInt("isred_kf", 0) == 0) {
                    icon_point.setVisibility(View.GONE);
                }
                icon_point_ac_left.setVisibility(View.GONE);
                icon_point_ac_right.setVisibility(View.GONE);
                InfoActivity.show(context, 4);
                Editor editor = sharedPreferences.edit();
                editor.putInt("isOn", 0);
                editor.putInt("isred_ac", 0);
                editor.commit();
                MyWindowManager.removeSmallWindow(context);
            }
        });

        peck_right.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (sharedPreferences.getInt("isred", 0) == 0
                        && sharedPreferences.getInt("isred_ac", 0) == 0
                        && sharedPreferences.getInt("isred_mes", 0) == 0
                        && sharedPreferences.getInt("isred_kf", 0) == 0) {
                    icon_point.setVisibility(View.GONE);
                }
                icon_point_peck_left.setVisibility(View.GONE);
                icon_point_peck_right.setVisibility(View.GONE);
                InfoActivity.show(context, 3);
                Editor editor = sharedPreferences.edit();
                editor.putInt("isOn", 0);
                editor.putInt("isred_peck", 0);
                editor.commit();
                MyWindowManager.removeSmallWindow(context);
            }
        });

        bbs_right.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                InfoActivity.show(context, 5);
                Editor editor = sharedPreferences.edit();
                editor.putInt("isOn", 0);
                editor.commit();
                MyWindowManager.removeSmallWindow(context);
            }
        });

        close_right.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                closeFloat(context);
            }
        });


        // Only the icon receives raw touches; the window moves by updating mParams, not by moving
        // the view inside its parent.
        icon.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // These first values subtract the cached field, which is 0 until
                // getStatusBarHeight has run; the DOWN and MOVE branches overwrite them using the
                // lookup, while UP uses these values as they are.
                xInScreen = event.getRawX();
                yInScreen = event.getRawY() - statusBarHeight;
                switch (event.getAction()) {
                    // Records the grip offset and the start point; the start point is the
                    // reference for the tap test in MOVE and UP.
                    case MotionEvent.ACTION_DOWN:
                        xInView = event.getX();
                        yInView = event.getY();
                        xDownInScreen = event.getRawX();
                        yDownInScreen = event.getRawY() - getStatusBarHeight();
                        xInScreen = event.getRawX();
                        yInScreen = event.getRawY() - getStatusBarHeight();
                        break;

                    // The window follows every move, even within the tap threshold, and both menus
                    // close once the finger leaves that threshold.
                    case MotionEvent.ACTION_MOVE:
                        xInScreen = event.getRawX();
                        yInScreen = event.getRawY() - getStatusBarHeight();
                        updateViewPosition();
                        // A gesture counts as a tap while both axis offsets stay strictly within 5
                        // px: a start at (100,200) and a current point at (104,203) give dx 4 and
                        // dy 3, a tap; dx 5 is already a drag.
                        if (yInScreen - yDownInScreen > -5 && yInScreen - yDownInScreen < 5
                                && xInScreen - xDownInScreen < 5 && xInScreen - xDownInScreen > -5) {
                        } else {
                            floats_left.setVisibility(View.GONE);
                            floats_right.setVisibility(View.GONE);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // A tap toggles the menu on the side facing the screen centre; a drag snaps to the nearest edge
                        if (yInScreen - yDownInScreen > -5 && yInScreen - yDownInScreen < 5
                                && xInScreen - xDownInScreen < 5 && xInScreen - xDownInScreen > -5) {
                            // Integer half-width, so 1080 gives 540; an icon on the left half
                            // toggles the right menu, on the right half the left menu, and the
                            // opposite menu is always hidden.
                            if (xInScreen < (screenWidth / 2)) {
                                if (floats_right.getVisibility() == VISIBLE) {
                                    floats_right.setVisibility(View.GONE);
                                    floats_left.setVisibility(View.GONE);
                                } else {
                                    floats_right.setVisibility(View.VISIBLE);
                                    floats_left.setVisibility(View.GONE);
                                }
                            } else {
                                if (floats_left.getVisibility() == VISIBLE) {
                                    floats_left.setVisibility(View.GONE);
                                    floats_right.setVisibility(View.GONE);
                                } else {
                                    floats_left.setVisibility(View.VISIBLE);
                                    floats_right.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            // On a drag the x is pinned to 0 or to screenWidth and then passed
                            // through updateViewPosition; with xInView 20 and screenWidth 1080,
                            // the window x becomes -20 or 1060.
                            if (xInScreen < (screenWidth / 2)) {
                                xInScreen = 0;
                                updateViewPosition();
                            } else {
                                xInScreen = screenWidth;
                                updateViewPosition();
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Returning true consumes every event, which keeps MOVE and UP coming to this
                // listener after DOWN.
                return true;
            }
        });
    }

    // Builds a confirmation dialog from mContext whose dismiss button closes the floating window
    // completely.
    protected void showDialog() {
        final Dialog exDialog = new AlertDialog.Builder(mContext).create();
        exDialog.show();
        // Back press and outside touches cannot close it, so only the buttons end the dialog.
        exDialog.setCancelable(false);
        exDialog.setCanceledOnTouchOutside(false);
        // The content is set after show() because AlertDialog installs its own layout when it is
        // first shown, which would replace content set earlier.
        exDialog.setContentView(Helper.getLayoutId(mContext, "xdsy_pay_exsit_view"));
        Button con = (Button) exDialog.findViewById(Helper.getResId(mContext, "xdsy_payexsit_osure"));
        Button exsit = (Button) exDialog.findViewById(Helper.getResId(mContext, "xdsy_payexsit_odimiss"));
        // closeFloat runs before dismiss, so the preferences are stored and the service is stopped
        // while the dialog is still on screen.
        exsit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                closeFloat(mContext);
                exDialog.dismiss();
            }
        });
        con.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
            }
        });
    }

    // Closes the floating window for good: the flags are stored first, then a toast is shown, then
    // the window is removed and SdkService is stopped.
    public void closeFloat(Context context) {
        // isOn=1 is the only write of 1 to isOn in this class; every menu entry writes 0.
        // shake=true is stored together with it in the same commit.
        Editor edit = sharedPreferences.edit();
        edit.putInt("isOn", 1);
        edit.putBoolean("shake", true);
        edit.commit();
        // The toast uses a custom layout centred on screen with LENGTH_LONG; inflating with a null
        // parent is needed because the toast owns the view.
        View toastRoot = LayoutInflater.from(context).inflate(Helper.getLayoutId(context, "xdsy_toast_view"), null);
        Toast toast = new Toast(context);
        toast.setView(toastRoot);
        toast.setGravity(Gravity.CENTER, 0, 0);
        TextView title = (TextView) toastRoot.findViewById(Helper.getResId(context, "xdsy_toast_mes"));
        title.setText("摇一摇手机，开启悬浮窗！");
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
        // The window is removed before the service stops, so the view is detached from the
        // WindowManager first.
        MyWindowManager.removeSmallWindow(context);
        context.stopService(new Intent(context, SdkService.class));
    }


    // Must be called before the first touch that reaches updateViewPosition, because that method
    // writes into this object and hands it back to the WindowManager.
    public void setParams(WindowManager.LayoutParams params) {
        mParams = params;
    }

    // Turns the touch point into the window's top-left corner and pushes it to the WindowManager;
    // this is the only place the window position changes.
    private void updateViewPosition() {
        // Touch at raw (300,600) with a 50 px status bar gives yInScreen 550; with grip (20,30)
        // the window moves to x 280, y 520. The casts truncate toward zero.
        mParams.x = (int) (xInScreen - xInView);
        mParams.y = (int) (yInScreen - yInView);
        windowManager.updateViewLayout(this, mParams);
    }

    // Resolves and caches the status bar height through reflection on the platform's internal
    // dimen class.
    private int getStatusBarHeight() {
        // The lookup runs only while the cached value is 0, so a failed lookup is tried again on
        // the next call.
        if (statusBarHeight == 0) {
            try {
                // The internal class is reached by name, and its static field gives the resource
                // ID that is then converted to pixels.
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object o = c.newInstance();
                Field field = c.getField("status_bar_height");
                int x = (Integer) field.get(o);
                statusBarHeight = getResources().getDimensionPixelSize(x);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Returns 0 when the lookup failed; otherwise the cached height, which is shared by all
        // instances because the field is static.
        return statusBarHeight;
    }

}
