/*
 * Drives the SDK's payment screen under Robolectric with a logged-in player "payer". Each test
 * calls sdk.pay through the pay helper, builds the PayActivity the game started, and clicks
 * through it. Results are read from three places: the "code msg" callbacks in calls, the toasts,
 * and the form fields that SdkServer kept in orders for each order. Orders come back unpaid unless
 * a test switches the shared server to paid, and it must switch it back afterwards. The pay
 * button's result arrives through posted work, so tests wait with waitFor before they assert.
 */
package com.rallator.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.rallator.sdk.activity.PayActivity;
import com.rallator.sdk.bean.PaymentInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class PayTest extends SdkTestBase {

    @Before
    public void logIn() throws Exception {
        initSdk();
        loggedIn("payer", "pw");
        // Drops the callbacks that initSdk recorded, so that each test sees only the callbacks
        // from its own payment.
        calls.clear();
    }

    /**
     * The amount, count and ratio vary per test; every other field is fixed, and the first test
     * checks those fixed fields both on screen and in the stored order.
     */
    private ActivityController<PayActivity> pay(int amount, int count, int ratio) {
        PaymentInfo info = new PaymentInfo();
        info.setServerId(3);
        info.setServerName("三区");
        info.setGameRole("勇者");
        info.setRoleLevel(42);
        info.setItemName("元宝");
        info.setExtraInfo("extra-1");
        info.setAmount(amount);
        info.setCount(count);
        info.setRatio(ratio);
        sdk.pay(game, info, this::record);
        // The screen is built from the Intent that sdk.pay started from game, so this only works
        // after sdk.pay has run; setup() takes it through create, start and resume.
        return Robolectric.buildActivity(PayActivity.class, shadowOf(game).getNextStartedActivity()).setup();
    }

    private String text(PayActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aFixedPriceOrderReachesTheServerAndComesBackUnpaid() throws Exception {
        // A ratio of 0 with a set amount gives the fixed-price screen, so the amount entry field
        // stays hidden.
        PayActivity screen = pay(6, 2, 0).get();
        assertEquals("商品:元宝", text(screen, R.id.xdsy_pay_name));
        assertEquals("角色:勇者 等级:42", text(screen, R.id.xdsy_pay_username));
        assertEquals("服务器:三区", text(screen, R.id.xdsy_pay_toser));
        assertEquals("金额:6元 数量:2", text(screen, R.id.xdsy_money));
        assertEquals(View.GONE, screen.findViewById(R.id.xdsy_pay_amount).getVisibility());
        screen.findViewById(R.id.xdsy_pay_btn).performClick();
        waitFor(() -> !calls.isEmpty());
        // Code 6 with 订单未支付 is what an unpaid server answer gives, and the same text is shown as a
        // toast.
        assertEquals("6 订单未支付", lastCall());
        assertEquals("订单未支付", ShadowToast.getTextOfLatestToast());
        // The newest order is this test's order; its form fields are joined with | so one
        // comparison checks all of them, paid=false included.
        Map<String, String> order = server.orders.get(server.orders.size() - 1);
        assertEquals("payer|6|2|3|三区|勇者|42|元宝|extra-1|false", String.join("|", order.get("name"), order.get("amount"),
                order.get("count"), order.get("serId"), order.get("serName"), order.get("gRole"), order.get("roleLevel"),
                order.get("itemName"), order.get("eInfo"), order.get("paid")));
        // An unpaid order leaves the screen open.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aFreeAmountIsAskedForAndBuysAmountTimesRatio() throws Exception {
        // An amount of 0 with ratio 10 asks the player for an amount.
        PayActivity screen = pay(0, 0, 10).get();
        // With the field still empty, the first click only shows a toast; the count taken here
        // proves at the end that exactly one order was sent over both clicks.
        int ordersBefore = server.orders.size();
        screen.findViewById(R.id.xdsy_pay_btn).performClick();
        assertEquals("请输入充值金额", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.xdsy_pay_amount)).setText("30");
        // The displayed coins follow the typed amount straight away: 30 × ratio 10 = 300.
        assertEquals("可得游戏币:300", text(screen, R.id.xdsy_money));
        screen.findViewById(R.id.xdsy_pay_btn).performClick();
        waitFor(() -> !calls.isEmpty());
        assertEquals("6 订单未支付", lastCall());
        assertEquals(ordersBefore + 1, server.orders.size());
        Map<String, String> order = server.orders.get(ordersBefore);
        assertEquals("30 10", order.get("amount") + " " + order.get("ratio"));
    }

    @Test
    public void aPaidOrderReportsSuccessAndCloses() throws Exception {
        // The server is static and shared by all tests, so finally restores unpaid even if the
        // wait fails.
        server.setOrdersPaid(true);
        ActivityController<PayActivity> screen = pay(6, 1, 0);
        try {
            screen.get().findViewById(R.id.xdsy_pay_btn).performClick();
            waitFor(() -> !calls.isEmpty());
        } finally {
            server.setOrdersPaid(false);
        }
        // Code 5 carries the orderId that the server gave this order.
        assertEquals("5 " + server.orders.get(server.orders.size() - 1).get("orderId"), lastCall());
        assertTrue(screen.get().isFinishing());
        screen.destroy();
        // Only after destroy is isOn found as 1 in the player preferences.
        assertEquals(1, prefs.getInt("isOn", 0));
    }

    @Test
    public void closingAsksFirstThenCancels() {
        PayActivity screen = pay(6, 1, 0).get();
        screen.findViewById(R.id.xdsy_pay_exsit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.xdsy_payexsit_osure).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.xdsy_payexsit_odimiss).performClick();
        assertEquals("[7 取消支付]", calls.toString());
        assertTrue(screen.isFinishing());
    }
}
