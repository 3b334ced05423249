package com.telrodor.waimai.staff;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telrodor.waimai.staff.activity.OrderDetailsActivity;
import com.telrodor.waimai.staff.fragment.CompleteFragment;
import com.telrodor.waimai.staff.fragment.ToCompleteFragment;
import com.telrodor.waimai.staff.fragment.WaitFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrderListTest extends ServerBase {
    private MainActivity main;

    /** Opens the order page and one of its tabs as a courier does; returns that tab's view. */
    private View openTab(String token, String id, int button, Class<? extends Fragment> type) throws Exception {
        storeLogin(token, id);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.order_page).performClick();
        main.findViewById(button).performClick();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return f.getView();
        throw new AssertionError(type);
    }

    private static ListView list(View page, int id) {
        return ((PullToRefreshListView) page.findViewById(id)).getRefreshableView();
    }

    private static String cell(ListView lv, int row, int id) {
        return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(id)).getText().toString();
    }

    private String openedOrder(ListView lv, int row) {
        lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderDetailsActivity.class.getName(), i.getComponent().getClassName());
        return i.getStringExtra("order_id");
    }

    private void pull(ListView lv, boolean up, int rows) throws Exception {
        PullToRefreshListView ptr = (PullToRefreshListView) lv.getParent();
        waitUntil(() -> !ptr.isRefreshing());
        assertTrue(up ? ptr.refreshFromEnd() : ptr.refreshFromStart());
        waitUntil(() -> lv.getAdapter().getCount() == rows);
    }

    private String call(String token, String api, String data) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url()).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("API=" + api + "&TOKEN=" + token + "&data=" + URLEncoder.encode(data, "UTF-8")).getBytes("UTF-8"));
        }
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }

    @Test
    public void newOrdersPageUpAndReloadDownAndRowsOpenTheirOrder() throws Exception {
        ListView lv = list(openTab("seed-token-1", "1", R.id.order_new, ToCompleteFragment.class), R.id.tocomplete_listview);
        waitUntil(() -> lv.getAdapter().getCount() == 10);
        assertEquals("1001", cell(lv, 0, R.id.tv_order_id));
        assertEquals("王女士", cell(lv, 0, R.id.customer_name));
        assertEquals("接单", cell(lv, 0, R.id.tv_order_status));
        assertEquals("送达时间:18:30", cell(lv, 0, R.id.send_time));
        assertEquals("送达时间:尽快送达", cell(lv, 1, R.id.send_time));
        assertEquals("￥6.00", cell(lv, 1, R.id.tv_pei_money));
        pull(lv, true, 14);
        assertEquals("1014", cell(lv, 13, R.id.tv_order_id));
        assertEquals("1013", openedOrder(lv, 12));
        pull(lv, false, 10);
        assertEquals("1002", openedOrder(lv, 1));
    }

    @Test
    public void inDeliveryAndDoneTabsShowTheirOrders() throws Exception {
        View page = openTab("seed-token-1", "1", R.id.order_wait_deal, WaitFragment.class);
        ListView wait = list(page, R.id.wait_listview);
        waitUntil(() -> wait.getAdapter().getCount() == 4);
        assertEquals("1020", cell(wait, 0, R.id.tv_order_id));
        assertEquals("开始配送", cell(wait, 0, R.id.tv_order_status));
        assertEquals("完成配送", cell(wait, 1, R.id.tv_order_status));
        assertEquals("13900002222", cell(wait, 1, R.id.customer_phone));
        assertEquals("1017", openedOrder(wait, 2));

        main.findViewById(R.id.order_complete).performClick();
        ListView done = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof CompleteFragment) done = list(f.getView(), R.id.complete_listview);
        ListView lv = done;
        waitUntil(() -> lv.getAdapter().getCount() == 10);
        assertEquals("已送达", cell(lv, 0, R.id.tv_order_status));
        pull(lv, true, 12);
        assertEquals("1032", openedOrder(lv, 11));
        pull(lv, false, 10);
    }

    @Test
    public void emptyTabShowsPanelWhoseButtonReloads() throws Exception {
        call("seed-token-2", "staff/order/delivered", "{\"order_id\":\"1033\"}");
        View page = openTab("seed-token-2", "2", R.id.order_wait_deal, WaitFragment.class);
        waitUntil(() -> page.findViewById(R.id.nomsg).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page.findViewById(R.id.wait_listview).getVisibility());
        assertEquals("暂无新订单", ((TextView) page.findViewById(R.id.nomsg_txt)).getText().toString());

        call("seed-token-2", "staff/order/qiang", "{\"order_id\":\"1001\"}");
        page.findViewById(R.id.nomsg_commitbtn).performClick();
        waitUntil(() -> page.findViewById(R.id.wait_listview).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page.findViewById(R.id.nomsg).getVisibility());
        assertEquals("1001", cell(list(page, R.id.wait_listview), 0, R.id.tv_order_id));
    }
}
