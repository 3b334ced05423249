/*
 * Drives the errand page of MainActivity under Robolectric against the test server that ServerBase
 * starts. openRunPage shows the page and waits for the unclaimed list, page finds a tab's fragment
 * once it has a view, and list, rows, row and tapRow read and tap the pull-to-refresh list inside
 * it. RunOrderDetailsTest imports these static helpers. Every wait goes through waitUntil, which
 * runs the main looper where HTTP replies are handled, so a list has rows only after such a wait.
 * The tests cover paging and refreshing, the three tabs, a refused reload and the empty-tab panel.
 */
package com.telrodor.waimai.staff;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telrodor.waimai.staff.activity.RunOrderDetailsActivity;
import com.telrodor.waimai.staff.fragment.RunCompleteFragment;
import com.telrodor.waimai.staff.fragment.RunFragment;
import com.telrodor.waimai.staff.fragment.RunToCompleteFragment;
import com.telrodor.waimai.staff.fragment.RunWaitFragment;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The three errand tabs of MainActivity page 2; helpers shared by the other errand tests. */
public class RunListTest extends ServerBase {

    /** MainActivity with the errand page shown through its tab, the unclaimed list loaded. */
    static MainActivity openRunPage(String token, String staffId) throws Exception {
        // The login is stored before the activity is built, so every errand request goes out as
        // this courier.
        final MainActivity main = openMain(token, staffId);
        main.findViewById(R.id.run_page).performClick();
        // The unclaimed fragment's rows appear only after its reply is handled on the main looper,
        // so returning earlier would hand callers an empty list.
        waitUntil(() -> rows(page(main, RunToCompleteFragment.class)) > 0);
        return main;
    }

    /** Taps one of the errand page's tab buttons (the order page has buttons with the same ids). */
    static void tab(MainActivity main, int id) throws Exception {
        page(main, RunFragment.class).getView().findViewById(id).performClick();
    }

    /** The errand tab's fragment, once the pager has added it. */
    static Fragment page(MainActivity main, Class<? extends Fragment> type) throws Exception {
        // A one-element array lets the lambda hand the match out, because a local captured by a
        // lambda must be effectively final.
        Fragment[] found = new Fragment[1];
        waitUntil(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                // A fragment the pager has added but not yet given a view is skipped, since list()
                // would fail on its null view; if several match, the last one wins.
                if (type.isInstance(f) && f.getView() != null) found[0] = f;
            }
            return found[0] != null;
        });
        return found[0];
    }

    static PullToRefreshListView list(Fragment f) {
        // Only the completed tab uses complete_listview; the unclaimed and mine tabs both use
        // tocomplete_listview.
        return (PullToRefreshListView) f.getView().findViewById(
                f instanceof RunCompleteFragment ? R.id.complete_listview : R.id.tocomplete_listview);
    }

    static int rows(Fragment f) {
        return list(f).getRefreshableView().getAdapter().getCount();
    }

    /** The row view the list's adapter builds for a position. */
    static View row(Fragment f, int position) {
        ListView lv = list(f).getRefreshableView();
        // Passing no convertView makes the adapter build a new row, so the test reads what it
        // produces for that position whether or not the row is on screen.
        return lv.getAdapter().getView(position, null, lv);
    }

    /** Taps a list row as the user does; returns the errand id the opened details screen got. */
    static String tapRow(MainActivity main, Fragment f, int position) {
        ListView lv = list(f).getRefreshableView();
        // The row's click listener starts the details screen; the shadow records that intent
        // instead of launching it, and the next line reads it back.
        lv.performItemClick(row(f, position), position, position);
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(RunOrderDetailsActivity.class.getName(), i.getComponent().getClassName());
        return i.getStringExtra("paotui_id");
    }

    @Test
    public void errandTabsPageRefreshAndOpenTheTappedErrand() throws Exception {
        MainActivity main = openRunPage("seed-token-1", "1");
        Fragment unclaimed = page(main, RunToCompleteFragment.class);
        assertEquals(10, rows(unclaimed));
        View send = row(unclaimed, 0), buy = row(unclaimed, 1);
        assertEquals("2001", text(send, R.id.tv_run_order_id));
        assertFalse(text(send, R.id.tv_receive_time).startsWith("1970"));   // seed times are from the server's start
        assertEquals("接单", text(send, R.id.tv_order_status));
        assertEquals("￥8.00", text(send, R.id.tv_pei_money));
        assertEquals(View.GONE, send.findViewById(R.id.rl_help_buy_money).getVisibility());
        assertEquals("40.00", text(buy, R.id.tv_deposit_money));
        assertEquals(View.GONE, buy.findViewById(R.id.ll_receive).getVisibility());
        // a buy errand without a pickup address has no pickup block
        assertEquals(View.GONE, row(unclaimed, 3).findViewById(R.id.ll_shop_desc).getVisibility());

        // With the API pointed at a closed port, the pull-up for page 2 fails; the second pull-up,
        // made once the app is online again, must ask for page 2 again, so the list grows from 10
        // to 12 rows and row 11 is errand 2012.
        offline();   // page 2 fails and is asked for again
        pull(list(unclaimed), false);
        online();
        pull(list(unclaimed), false);
        waitUntil(() -> rows(unclaimed) == 12);
        assertEquals("2012", tapRow(main, unclaimed, 11));
        // Pulling down reloads from the first page, so the list falls back from 12 rows to the
        // first page's 10.
        pull(list(unclaimed), true);
        waitUntil(() -> rows(unclaimed) == 10);
        assertEquals("2002", tapRow(main, unclaimed, 1));

        tab(main, R.id.order_wait_deal);
        Fragment mine = page(main, RunWaitFragment.class);
        waitUntil(() -> rows(mine) == 6);
        assertEquals("已取件", text(row(mine, 0), R.id.tv_order_status));
        assertEquals("结算", text(row(mine, 5), R.id.tv_order_status));
        assertEquals("2015", tapRow(main, mine, 2));

        tab(main, R.id.order_complete);
        Fragment done = page(main, RunCompleteFragment.class);
        waitUntil(() -> rows(done) == 2);
        assertEquals("2020", tapRow(main, done, 1));
    }

    @Test
    public void aRefusedReloadLeavesNoSpinnerOverMyErrands() throws Exception {
        // Setting errand 2021 to status 4 as another client leaves courier 2's mine tab showing
        // the empty panel.
        api("seed-token-2", "staff/paotui/set", "{\"paotui_id\":\"2021\",\"status\":\"4\"}");
        MainActivity main = openRunPage("seed-token-2", "2");
        tab(main, R.id.order_wait_deal);
        View panel = page(main, RunWaitFragment.class).getView().findViewById(R.id.nomsg);
        // Waiting for no pending requests as well makes the panel's reload the only request the
        // later checks see.
        waitUntil(() -> panel.getVisibility() == View.VISIBLE && httpTasks().isEmpty());
        // The stored token now differs from the one the server holds for courier 2, so the reload
        // is refused; the spinner it raised must still go away and the expired-login message be
        // shown.
        storeLogin("expired-token", "2");   // signed in elsewhere meanwhile: the reload is refused
        panel.findViewById(R.id.nomsg_commitbtn).performClick();
        waitUntil(() -> httpTasks().isEmpty());
        assertFalse(spinning());
        assertEquals("登录已失效，请重新登录", latestDialogText());
    }

    @Test
    public void anEmptyTabShowsThePanelAndItsButtonReloads() throws Exception {
        MainActivity main = openRunPage("seed-token-2", "2");
        tab(main, R.id.order_complete);
        Fragment done = page(main, RunCompleteFragment.class);
        View panel = done.getView().findViewById(R.id.nomsg);
        waitUntil(() -> panel.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list(done).getVisibility());
        assertEquals("暂无完成订单", text(panel, R.id.nomsg_txt));

        // The server change shows up only through the reload that the panel's button starts, so
        // the panel hides and the list returns with 2021 in row 0.
        api("seed-token-2", "staff/paotui/set", "{\"paotui_id\":\"2021\",\"status\":\"4\"}");
        panel.findViewById(R.id.nomsg_commitbtn).performClick();
        waitUntil(() -> panel.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, list(done).getVisibility());
        assertEquals("2021", text(row(done, 0), R.id.tv_run_order_id));
    }
}
