/*
 * Opens the main screen with a seeded token, switches to the count page and waits until both chart
 * replies have arrived. It then asks the server for the same order and income data and checks the
 * summary texts and chart points against it. It also checks that the tab buttons, the pager page
 * and the button text colors stay in step, and that remaking the fragment's view shows the server
 * data again.
 */
package com.telrodor.waimai.staff;

import android.support.v4.view.ViewPager;
import android.widget.Button;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telrodor.waimai.staff.fragment.CountFragment;

import org.junit.Test;

import java.util.List;

import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

import static org.junit.Assert.assertEquals;

public class CountTest extends ServerBase {
    /**
     * Position i in each array matches keys[i] in assertShows: today, week, month and total.
     */
    private static final int[] ORDER_SUMS = {R.id.tv_today_count, R.id.tv_week_count, R.id.tv_month_count, R.id.tv_accumulate_count};
    private static final int[] MONEY_SUMS = {R.id.tv_today_money, R.id.tv_week_money, R.id.tv_month_money, R.id.tv_accumulate_money};
    private MainActivity main;

    private List<PointValue> points(int chart) {
        // The values of the chart's first line, read from the view on screen.
        return ((LineChartView) main.findViewById(chart)).getLineChartData().getLines().get(0).getValues();
    }

    /** The four sums as the server gives them; the week chart the last 7 days, the month chart all. */
    private void assertShows(String api, String kind, int[] sums, int week, int month) throws Exception {
        // The same API is called directly with the same token, so the expected values are the ones
        // the screen was given.
        JsonObject s = api("seed-token-1", api, null).getAsJsonObject("data");
        String[] keys = {"today_", "week_", "month_", "total_"};
        // The key is the prefix plus kind, such as "week_count" or "total_money", and is compared
        // as text with the matching view.
        for (int i = 0; i < 4; i++)
            assertEquals(s.get(keys[i] + kind).getAsString(), text(main, sums[i]));
        JsonArray items = s.getAsJsonArray("items");
        // The last item is compared with the last point on both charts: point 6 of the 7-point
        // week chart, and the point at items.size() - 1 of the month chart, which has one point
        // per item.
        float last = items.get(items.size() - 1).getAsJsonObject().get(kind).getAsFloat();
        assertEquals(7, points(week).size());
        assertEquals(last, points(week).get(6).getY(), 0.001);
        assertEquals(items.size(), points(month).size());
        assertEquals(last, points(month).get(items.size() - 1).getY(), 0.001);
    }

    @Test
    public void orderAndIncomeTabsSwitchByButtonAndSwipe() throws Exception {
        main = openMain("seed-token-1", "1");
        main.findViewById(R.id.count_page).performClick();
        ViewPager pager = (ViewPager) main.findViewById(R.id.count_viewpager);
        // The money charts sit on the second page, so their views must exist before anything is
        // read; an empty task list means no request is still open.
        waitUntil(() -> main.findViewById(R.id.money_line_week) != null
                && points(R.id.order_line_week).size() > 0 && points(R.id.money_line_week).size() > 0
                && httpTasks().isEmpty());   // a chart holds sample points until its reply comes
        assertShows("staff/tongji/order", "count", ORDER_SUMS, R.id.order_line_week, R.id.order_line_month);
        assertShows("staff/tongji/money", "money", MONEY_SUMS, R.id.money_line_week, R.id.money_line_month);

        Button orders = (Button) main.findViewById(R.id.order_count);
        Button money = (Button) main.findViewById(R.id.money_count);
        int white = main.getResources().getColor(R.color.white);
        assertEquals(0, pager.getCurrentItem());
        // Tapping the income button moves the pager to page 1 and turns that button's text white.
        money.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(white, money.getCurrentTextColor());
        pager.setCurrentItem(0);      // where a swipe back ends: the pager selects page 0
        assertEquals(white, orders.getCurrentTextColor());
        // Once page 0 is selected, the income button's text goes back to the title color.
        assertEquals(main.getResources().getColor(R.color.title_color), money.getCurrentTextColor());
        money.performClick();
        orders.performClick();
        // Tapping income and then orders ends on page 0 again.
        assertEquals(0, pager.getCurrentItem());

        // the page's view made again (as when it leaves and rejoins a pager) shows its charts once
        remakeView(main, CountFragment.class);
        waitUntil(() -> main.findViewById(R.id.money_line_week) != null && httpTasks().isEmpty());
        assertShows("staff/tongji/money", "money", MONEY_SUMS, R.id.money_line_week, R.id.money_line_month);
    }
}
