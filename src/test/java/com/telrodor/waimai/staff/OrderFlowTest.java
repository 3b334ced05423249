/*
 * Tests that take orders through their whole life in the app: grabbing one, starting delivery and
 * completing it, from the new-orders list, the in-delivery list and the order details screen. Each
 * test clicks a status button and waits for the UI to change, then checks the result dialog text,
 * the tab counters on `main` and the server's own order record from `serverOrder`. `openTab` signs
 * in as courier 1 and opens a tab, and it must run before any counter is read from `main`. For the
 * refusal cases, courier 2 acts on the server through `call` first, so the app's own request then
 * hits an order that is already held or already moved on.
 */
package com.telrodor.waimai.staff;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telrodor.waimai.staff.activity.OrderDetailsActivity;
import com.telrodor.waimai.staff.fragment.ToCompleteFragment;
import com.telrodor.waimai.staff.fragment.WaitFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OrderFlowTest extends ServerBase {
    /**
     * Set by `openTab`; the tests read the tab counters from this activity.
     */
    private MainActivity main;

    private ListView openTab(int button, Class<? extends Fragment> type, int listId) {
        main = openMain("seed-token-1", "1");
        return listIn(orderTab(main, button, type), listId);
    }

    /**
     * The id is pasted into the JSON text without escaping, so it must be a plain value such as
     * "1001".
     */
    private String call(String token, String api, String orderId) throws Exception {
        return api(token, api, "{\"order_id\":\"" + orderId + "\"}").toString();
    }

    /**
     * Reads the order as courier 1 sees it; the tests check the raw reply text for fields such as
     * "staff_id" or "order_status".
     */
    private String serverOrder(String id) throws Exception {
        return call("seed-token-1", "staff/order/detail", id);
    }

    @Test
    public void grabFromNewListTakesOrderAndListAndHomeFollow() throws Exception {
        ListView lv = openTab(R.id.order_new, ToCompleteFragment.class, R.id.tocomplete_listview);
        // The first page shows 10 rows, while the new-order counter reads 14, which is the full
        // count (paging up in the list test reaches 14 rows).
        waitUntil(() -> lv.getAdapter().getCount() == 10 && text(main, R.id.order_jie_count).equals("14"));
        // Row 0 is order 1001. Grabbing it removes it from the new list, so the counter drops from
        // 14 to 13 and 1002 moves up to row 0.
        cell(lv, 0, R.id.tv_order_status).performClick();
        waitUntil(() -> text(main, R.id.order_jie_count).equals("13") && cell(lv, 0, R.id.tv_order_id).getText().toString().equals("1002"));
        assertEquals("接单成功", latestDialogText());
        // The in-delivery counter goes from 4 (its seed value, see the next test) to 5, now that
        // 1001 is ours.
        assertEquals("5", text(main, R.id.order_pei_count));
        assertTrue(serverOrder("1001").contains("\"staff_id\":\"1\""));
    }

    @Test
    public void grabOfHeldOrderIsRefusedWithServerMessage() throws Exception {
        ListView lv = openTab(R.id.order_new, ToCompleteFragment.class, R.id.tocomplete_listview);
        waitUntil(() -> lv.getAdapter().getCount() == 10);
        // Courier 2 grabs 1001 behind the list's back, so row 0 still offers it.
        call("seed-token-2", "staff/order/qiang", "1001");
        cell(lv, 0, R.id.tv_order_status).performClick();
        waitUntil(() -> "该订单已被抢".equals(latestDialogText()));

        // Position 1 is order 1002, which opens its details screen.
        lv.performItemClick(null, 1, 1);
        OrderDetailsActivity details = next(main, OrderDetailsActivity.class);
        Button button = (Button) details.findViewById(R.id.order_btn);
        // The button reads "接单" only once the details reply has loaded.
        waitUntil(() -> button.getText().toString().equals("接单"));
        call("seed-token-2", "staff/order/qiang", "1002");
        button.performClick();
        waitUntil(() -> "该订单已被抢".equals(latestDialogText()));
        assertTrue(serverOrder("1001").contains("已被其他配送员"));
    }

    @Test
    public void startAndCompleteFromInDeliveryList() throws Exception {
        ListView lv = openTab(R.id.order_wait_deal, WaitFragment.class, R.id.wait_listview);
        // Courier 1 has 4 orders in delivery, and the counter agrees.
        waitUntil(() -> lv.getAdapter().getCount() == 4 && text(main, R.id.order_pei_count).equals("4"));
        assertEquals("1017", cell(lv, 2, R.id.tv_order_id).getText().toString());
        // Row 2 (1017) is a started-not-yet order. Clicking it starts delivery, which relabels the
        // button and sets the server status to 3.
        cell(lv, 2, R.id.tv_order_status).performClick();
        waitUntil(() -> cell(lv, 2, R.id.tv_order_status).getText().toString().equals("完成配送"));
        assertTrue(serverOrder("1017").contains("\"order_status\":\"3\""));
        // a pull up past the last page, then completion reloads the list from the top
        pull((PullToRefreshListView) lv.getParent(), false);
        cell(lv, 2, R.id.tv_order_status).performClick();
        // Completion removes 1017, so the list goes from 4 rows to 3, the finished counter reaches
        // 13 and 1018 slides into row 2.
        waitUntil(() -> text(main, R.id.order_end_count).equals("13") && lv.getAdapter().getCount() == 3);
        assertEquals("完成配送", latestDialogText());
        assertEquals("1018", cell(lv, 2, R.id.tv_order_id).getText().toString());
        assertEquals("3", text(main, R.id.order_pei_count));
        assertTrue(serverOrder("1017").contains("\"order_status\":\"4\""));

        call("seed-token-1", "staff/order/pei", "1018");   // started on another device: refused, the list stays usable
        cell(lv, 2, R.id.tv_order_status).performClick();
        waitUntil(() -> "订单当前状态不能开始配送".equals(latestDialogText()));
        // After the refusal no progress spinner may be left up.
        assertFalse(spinning());
    }

    @Test
    public void grabStartAndCompleteFromDetails() throws Exception {
        storeLogin("seed-token-1", "1");
        // Opens the details screen directly for order 1001, with no list in between.
        OrderDetailsActivity details = Robolectric.buildActivity(OrderDetailsActivity.class,
                new Intent().putExtra("order_id", "1001")).setup().get();
        Button button = (Button) details.findViewById(R.id.order_btn);
        // Each step holds three labels: the button's label before the click, the dialog text it
        // should produce, and the label after the click. For example, "接单" is followed by "接单成功"
        // and then "开始配送".
        String[][] steps = {{"接单", "接单成功", "开始配送"}, {"开始配送", "开始配送", "完成配送"}, {"完成配送", "完成配送", "已送达"}};
        for (String[] s : steps) {
            waitUntil(() -> button.getText().toString().equals(s[0]));
            button.performClick();
            waitUntil(() -> button.getText().toString().equals(s[2]));
            assertEquals(s[1], latestDialogText());
        }
        assertTrue(serverOrder("1001").contains("\"order_status\":\"4\""));
        // After the last step the status field shows "已送达", and the server has status 4.
        assertEquals("已送达", text(details, R.id.order_status));
    }
}
