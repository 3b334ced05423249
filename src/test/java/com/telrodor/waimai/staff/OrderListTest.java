/*
 * Tests what the three order tabs list: row fields, paging, reloading, the details each row opens,
 * and the panel shown when a tab is empty. `openTab` signs in, opens the main page and switches to
 * one tab, keeping the activity in `main`. `openedOrder` clicks a row and reads the order id from
 * the intent that click started. `pull` drags the list's pull-to-refresh wrapper, up to load the
 * next page or down to reload, and then waits for an exact row count.
 */
package com.telrodor.waimai.staff;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telrodor.waimai.staff.activity.OrderDetailsActivity;
import com.telrodor.waimai.staff.fragment.CompleteFragment;
import com.telrodor.waimai.staff.fragment.ToCompleteFragment;
import com.telrodor.waimai.staff.fragment.WaitFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrderListTest extends ServerBase {
    private MainActivity main;

    /** Opens the order page and one of its tabs as a courier does; returns that tab's view. */
    private View openTab(String token, String id, int button, Class<? extends Fragment> type) throws Exception {
        main = openMain(token, id);
        return orderTab(main, button, type);
    }

    private String openedOrder(ListView lv, int row) {
        // Passes a freshly built row view, so the item-click listener gets a real view; the
        // position and the id are both the row index.
        lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
        // Robolectric records started activities instead of running them, and each call takes the
        // next recorded intent, so this reads the intent from this click.
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderDetailsActivity.class.getName(), i.getComponent().getClassName());
        return i.getStringExtra("order_id");
    }

    /**
     * Here `down` set to true reloads from the top, and false loads the next page; `rows` is the
     * total row count expected afterwards.
     */
    private void pull(ListView lv, boolean down, int rows) throws Exception {
        pull((PullToRefreshListView) lv.getParent(), down);
        waitUntil(() -> lv.getAdapter().getCount() == rows);
    }

    @Test
    public void newOrdersPageUpAndReloadDownAndRowsOpenTheirOrder() throws Exception {
        ListView lv = listIn(openTab("seed-token-1", "1", R.id.order_new, ToCompleteFragment.class), R.id.tocomplete_listview);
        waitUntil(() -> lv.getAdapter().getCount() == 10);
        assertEquals("1001", cell(lv, 0, R.id.tv_order_id).getText().toString());
        assertEquals("王女士", cell(lv, 0, R.id.customer_name).getText().toString());
        assertEquals("接单", cell(lv, 0, R.id.tv_order_status).getText().toString());
        assertEquals("送达时间:18:30", cell(lv, 0, R.id.send_time).getText().toString());
        // An order with no set time shows "尽快送达" in place of a clock time.
        assertEquals("送达时间:尽快送达", cell(lv, 1, R.id.send_time).getText().toString());
        assertEquals("￥6.00", cell(lv, 1, R.id.tv_pei_money).getText().toString());
        // Pulling up appends the last 4 new orders: 10 plus 4 gives 14 rows, ending at 1014.
        pull(lv, false, 14);
        assertEquals("1014", cell(lv, 13, R.id.tv_order_id).getText().toString());
        assertEquals("1013", openedOrder(lv, 12));
        // Pulling down drops back to the first page of 10 rows.
        pull(lv, true, 10);
        assertEquals("1002", openedOrder(lv, 1));
    }

    @Test
    public void inDeliveryAndDoneTabsShowTheirOrders() throws Exception {
        ListView wait = listIn(openTab("seed-token-1", "1", R.id.order_wait_deal, WaitFragment.class), R.id.wait_listview);
        waitUntil(() -> wait.getAdapter().getCount() == 4);
        assertEquals("1020", cell(wait, 0, R.id.tv_order_id).getText().toString());
        assertEquals("开始配送", cell(wait, 0, R.id.tv_order_status).getText().toString());
        assertEquals("完成配送", cell(wait, 1, R.id.tv_order_status).getText().toString());
        assertEquals("13900002222", cell(wait, 1, R.id.customer_phone).getText().toString());
        assertEquals("1017", openedOrder(wait, 2));

        // Uses the same main activity and switches it to the finished tab.
        ListView lv = listIn(orderTab(main, R.id.order_complete, CompleteFragment.class), R.id.complete_listview);
        waitUntil(() -> lv.getAdapter().getCount() == 10);
        assertEquals("已送达", cell(lv, 0, R.id.tv_order_status).getText().toString());
        // The finished tab has 12 orders in all, so the second page adds 2 rows.
        pull(lv, false, 12);
        assertEquals("1032", openedOrder(lv, 11));
        pull(lv, true, 10);
    }

    @Test
    public void emptyTabShowsPanelWhoseButtonReloads() throws Exception {
        // Courier 2 finishes order 1033 before the page opens, and the test then expects that
        // courier's in-delivery tab to load with no rows.
        api("seed-token-2", "staff/order/delivered", "{\"order_id\":\"1033\"}");
        View page = openTab("seed-token-2", "2", R.id.order_wait_deal, WaitFragment.class);
        waitUntil(() -> page.findViewById(R.id.nomsg).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page.findViewById(R.id.wait_listview).getVisibility());
        // With no rows, the list is hidden and the empty panel shows in its place.
        assertEquals("暂无新订单", text(page, R.id.nomsg_txt));

        // Courier 2 now grabs 1001, so pressing the panel's button should reload and show that
        // single order.
        api("seed-token-2", "staff/order/qiang", "{\"order_id\":\"1001\"}");
        page.findViewById(R.id.nomsg_commitbtn).performClick();
        waitUntil(() -> page.findViewById(R.id.wait_listview).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page.findViewById(R.id.nomsg).getVisibility());
        assertEquals("1001", cell(listIn(page, R.id.wait_listview), 0, R.id.tv_order_id).getText().toString());
    }
}
