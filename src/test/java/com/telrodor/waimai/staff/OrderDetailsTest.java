/*
 * Tests OrderDetailsActivity. open builds it for an order id in touch mode and waits until the
 * content block shows. The tests check every field, the dishes and the amounts of order 1002, the
 * first-order and red-envelope lines of 1003, the button text for each order state, and the
 * failure dialog for an order another courier holds. They also check the confirm dialogs before
 * dialing, the route screen opened from the details and from a new-orders row, and that a refresh
 * that cannot reach the server keeps the details shown.
 */
package com.telrodor.waimai.staff;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.telrodor.waimai.staff.activity.MapRoadActivity;
import com.telrodor.waimai.staff.activity.OrderDetailsActivity;
import com.telrodor.waimai.staff.fragment.ToCompleteFragment;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrderDetailsTest extends ServerBase {

    private OrderDetailsActivity open(String orderId) throws Exception {
        // Touch mode is set before the activity is built, so focus behaves as on a touch screen
        // while the scroll-position check below runs.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);   // as on a phone
        OrderDetailsActivity a = Robolectric.buildActivity(OrderDetailsActivity.class,
                new Intent().putExtra("order_id", orderId)).setup().get();
        waitUntil(() -> a.findViewById(R.id.ll_order_content).getVisibility() == View.VISIBLE);
        return a;
    }

    @Test
    public void showsEveryFieldTheDishesTheSettledAmountAndTheButtonPerState() throws Exception {
        storeLogin("seed-token-1", "1");
        OrderDetailsActivity a = open("1002");
        // fields and ids are parallel arrays of 16: the text at index i belongs to the view at the
        // same index, so any change must be made in both.
        String[] fields = {"陈先生", "13900002222", "待接单", "1002", "送达时间:尽快送达",
                "鲜果时光", "杭州市拱墅区湖墅南路58号", "杭州市拱墅区莫干山路99号", "距商家1.17",
                "￥57.50", "￥54.50", "0571-86001002", "6.00", "￥1.00", "￥4.00", "3元红包抵扣"};
        int[] ids = {R.id.customer_name, R.id.customer_phone, R.id.order_status, R.id.order_id, R.id.pei_time,
                R.id.seller_shop_name, R.id.seller_shop_address, R.id.tv_customer_address, R.id.customer_distance,
                R.id.tv_total_money, R.id.tv_settment_price, R.id.tv_shop_phone, R.id.pei_amount, R.id.tv_package_price,
                R.id.tv_fright_price, R.id.tv_hongbao};
        for (int i = 0; i < ids.length; i++) assertEquals(fields[i], text(a, ids[i]));
        assertEquals(0, ((PullToRefreshScrollView) a.findViewById(R.id.order_scrollView)).getRefreshableView().getScrollY());
        // The distance to the device depends on its location, so only the prefix is checked.
        assertTrue(text(a, R.id.seller_shop_distance).startsWith("距你"));
        assertEquals(View.GONE, a.findViewById(R.id.tv_first_order).getVisibility());
        ListView dishes = (ListView) a.findViewById(R.id.lv_order_dish);
        assertEquals(2, dishes.getAdapter().getCount());
        assertTrue(find(dishes.getAdapter().getView(1, null, dishes), "芒果捞") != null);
        // The button follows the order's state: 1002 offers to accept, and below 1017 offers to
        // start delivery, 1019 to finish it, and 1021 shows it as delivered.
        assertEquals("接单", text(a, R.id.order_btn));

        OrderDetailsActivity b = open("1003");
        assertEquals("￥47.00", text(b, R.id.tv_settment_price));
        assertEquals("首单立减2元", text(b, R.id.tv_first_order));
        assertEquals(View.VISIBLE, b.findViewById(R.id.tv_first_order).getVisibility());
        // Order 1003 has a first-order discount and no red envelope, so the discount line shows
        // and the red-envelope line is hidden.
        assertEquals(View.GONE, b.findViewById(R.id.tv_hongbao).getVisibility());
        assertEquals("送达时间:18:30", text(open("1001"), R.id.pei_time));
        assertEquals("开始配送", text(open("1017"), R.id.order_btn));
        assertEquals("完成配送", text(open("1019"), R.id.order_btn));
        assertEquals("已送达", text(open("1021"), R.id.order_btn));

        // an order another courier holds does not load
        storeLogin("seed-token-2", "2");
        open("1017");
        // Courier 2 asks for an order that courier 1 holds, so the latest dialog must show the
        // load-failure text.
        assertTrue(light(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "加载数据失败")));
    }

    @Test
    public void callButtonsAskThenDial() throws Exception {
        storeLogin("seed-token-1", "1");
        OrderDetailsActivity a = open("1002");
        a.findViewById(R.id.iv_shop_call).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(find(ask.getWindow().getDecorView(), "拨打商家电话0571-86001002?") != null);
        find(ask.getWindow().getDecorView(), "取 消").performClick();
        // Cancel must start nothing, so no dial intent is waiting.
        assertNull(shadowOf(a).getNextStartedActivity());

        a.findViewById(R.id.iv_customer_call).performClick();
        ask = ShadowDialog.getLatestDialog();
        assertTrue(light(find(ask.getWindow().getDecorView(), "拨打客户电话13900002222?")));
        find(ask.getWindow().getDecorView(), "确 认").performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        // Confirm dials with ACTION_CALL and a tel: URI built from the customer phone shown in the
        // dialog.
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:13900002222", dial.getDataString());
    }

    @Test
    public void routeOpensFromDetailsAndFromARow() throws Exception {
        storeLogin("seed-token-1", "1");
        OrderDetailsActivity a = open("1002");
        a.findViewById(R.id.map_btn).performClick();
        MapRoadActivity route = next(a, MapRoadActivity.class);
        assertEquals("鲜果时光\n杭州市拱墅区湖墅南路58号", text(route, R.id.tv_pickup_address));
        assertEquals("杭州市拱墅区莫干山路99号", text(route, R.id.tv_customer_address));
        // The route screen formats the same 1.17 distance with a km unit.
        assertEquals("路程：1.17km", text(route, R.id.tv_customer_distance));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main screen uses the same stored login, and the first row of the new-orders tab
        // supplies the shop and address expected on the route screen.
        ListView list = listIn(orderTab(main, R.id.order_new, ToCompleteFragment.class), R.id.tocomplete_listview);
        waitUntil(() -> list.getAdapter().getCount() > 0);
        cell(list, 0, R.id.tv_map).performClick();
        route = next(main, MapRoadActivity.class);
        assertEquals("老街面馆\n杭州市西湖区文三路100号", text(route, R.id.tv_pickup_address));
        assertEquals("杭州市西湖区古墩路8号", text(route, R.id.tv_customer_address));
    }

    @Test
    public void aRefreshThatCannotReachTheServerKeepsTheDetails() throws Exception {
        storeLogin("seed-token-1", "1");
        OrderDetailsActivity a = open("1002");
        offline();
        PullToRefreshScrollView scroll = (PullToRefreshScrollView) a.findViewById(R.id.order_scrollView);
        // The details were loaded before going offline. A top pull then fails with the network
        // message while the scroll view and its content stay visible.
        pull(scroll, true);
        waitUntil(() -> "网络异常，请检查网络".equals(latestDialogText()));
        assertEquals(View.VISIBLE, scroll.getVisibility());
    }
}
