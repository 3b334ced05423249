/*
 * Tests MoneyCenterActivity and the CashWithdrawActivity it opens, for courier 1 with a balance of
 * 1280.50. The money log pages by 10 on a bottom pull and resets on a top pull, and an unreachable
 * server swaps the scroll view for a no-network panel until a retry succeeds. A withdrawal is
 * refused when empty or larger than the balance, while 100 lowers the balance to 1180.50 and
 * appears in both screens' records. moneyCenter and withdrawFrom open each screen and wait for its
 * first load.
 */
package com.telrodor.waimai.staff;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.telrodor.waimai.staff.activity.CashWithdrawActivity;
import com.telrodor.waimai.staff.activity.MoneyCenterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** The money center and the cash withdrawal screen it opens. */
public class MoneyTest extends ServerBase {

    /**
     * Checks both the text and the text color. The color is resolved from resources, so the
     * resource id compares with the int that getCurrentTextColor returns.
     */
    private static void assertCell(ListView list, int row, int id, String text, int color) {
        TextView cell = cell(list, row, id);
        assertEquals(text, cell.getText().toString());
        assertEquals(list.getResources().getColor(color), cell.getCurrentTextColor());
    }

    /**
     * Tests keep a reference to this dialog and compare it later, so they can tell whether a
     * submit showed a new dialog.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private MoneyCenterActivity moneyCenter() throws Exception {
        storeLogin("seed-token-1", "1");
        MoneyCenterActivity money = Robolectric.buildActivity(MoneyCenterActivity.class).setup().get();
        // money.money becomes non-null once the balance reply has been handled.
        waitUntil(() -> money.money != null);
        return money;
    }

    private CashWithdrawActivity withdrawFrom(MoneyCenterActivity money) throws Exception {
        money.findViewById(R.id.bt_cash_withdraw).performClick();
        CashWithdrawActivity cash = next(money, CashWithdrawActivity.class);
        ListView records = (ListView) cash.findViewById(R.id.lv_cash_withdraw);
        waitUntil(() -> records.getAdapter().getCount() == 10);
        return cash;
    }

    @Test
    public void balanceAndLogPageByPullAndWithdrawGetsTheBalance() throws Exception {
        MoneyCenterActivity money = moneyCenter();
        ListView log = (ListView) money.findViewById(R.id.lv_money_center);
        PullToRefreshScrollView pull = (PullToRefreshScrollView) money.findViewById(R.id.scrollView);
        assertEquals("1280.50", text(money, R.id.tv_staff_money));
        assertEquals(10, log.getAdapter().getCount());
        assertEquals("订单1021配送费", cell(log, 0, R.id.balance_platform).getText().toString());
        // A credit shows with a plus sign in rhg_bg_cor, and row 10 below shows a withdrawal as a
        // negative amount in bg_text_red.
        assertCell(log, 0, R.id.balance_record, "+5.0", R.color.rhg_bg_cor);

        pull(pull, false);
        waitUntil(() -> log.getAdapter().getCount() == 20 && !pull.isRefreshing());
        assertEquals("提现", cell(log, 10, R.id.balance_platform).getText().toString());
        assertCell(log, 10, R.id.balance_record, "-200.0", R.color.bg_text_red);
        pull(pull, true);
        // A top pull reloads only page 1, so the count drops from 20 back to 10.
        waitUntil(() -> log.getAdapter().getCount() == 10 && !pull.isRefreshing());

        CashWithdrawActivity cash = withdrawFrom(money);
        assertEquals("1280.50", text(cash, R.id.tv_balance));
    }

    @Test
    public void unreachableServerShowsNoNetworkPanelAndRefreshRetries() throws Exception {
        storeLogin("seed-token-1", "1");
        // Going offline before the activity is built makes its very first load fail.
        offline();
        MoneyCenterActivity money = Robolectric.buildActivity(MoneyCenterActivity.class).setup().get();
        View panel = money.findViewById(R.id.no_network);
        View scroll = money.findViewById(R.id.scrollView);
        waitUntil(() -> panel.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, scroll.getVisibility());

        online();
        // The refresh button retries the load, and the scroll view returns only after the retry
        // succeeds.
        money.findViewById(R.id.fresh).performClick();
        waitUntil(() -> scroll.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals("1280.50", text(scroll, R.id.tv_staff_money));
    }

    @Test
    public void withdrawalRefusesEmptyOrTooMuchThenLowersTheBalanceAndJoinsTheRecords() throws Exception {
        MoneyCenterActivity money = moneyCenter();
        CashWithdrawActivity cash = withdrawFrom(money);
        ListView records = (ListView) cash.findViewById(R.id.lv_cash_withdraw);
        // Each withdrawal status has its own color: pending in red, success in rhg_bg_cor and
        // failure in title_color.
        assertCell(records, 0, R.id.tv_status, "等待处理", R.color.red);
        assertCell(records, 1, R.id.tv_status, "提现成功", R.color.rhg_bg_cor);
        assertCell(records, 2, R.id.tv_status, "提现失败", R.color.title_color);

        AlertDialog before = dialog();
        cash.findViewById(R.id.bt_cash_submit).performClick();
        assertEquals("请输入提现金额", ShadowToast.getTextOfLatestToast());
        // An empty amount is refused locally with a toast, so the latest dialog must still be the
        // one captured before the tap.
        assertSame(before, dialog());   // no request, so no HUD
        EditText amount = (EditText) cash.findViewById(R.id.et_cash_money);
        // 1280.51 is 0.01 above the balance. A new dialog must appear before the check, which
        // shows the request went out and the server refused it.
        amount.setText("1280.51");
        cash.findViewById(R.id.bt_cash_submit).performClick();
        waitUntil(() -> dialog() != before && latestDialogText() != null);
        assertEquals("提现金额不能大于账户余额", latestDialogText());
        assertEquals("1280.50", text(cash, R.id.tv_balance));

        amount.setText("100");
        cash.findViewById(R.id.bt_cash_submit).performClick();
        // 1280.50 − 100 = 1180.50, and the new record must appear at row 0 with the amount shown
        // as 100.00.
        waitUntil(() -> "1180.50".equals(text(cash, R.id.tv_balance))
                && "100.00".equals(cell(records, 0, R.id.tv_money_count).getText().toString()));
        assertEquals("提现成功", latestDialogText());
        assertCell(records, 0, R.id.tv_status, "等待处理", R.color.red);

        // back on the money center a pull shows the new balance and the withdrawal in the log
        pull((PullToRefreshScrollView) money.findViewById(R.id.scrollView), true);
        // money.money holds the balance string from the latest reply, so it changes only after
        // this pull's reply has been handled.
        waitUntil(() -> "1180.50".equals(money.money));
        assertEquals("-100.0", cell((ListView) money.findViewById(R.id.lv_money_center), 0, R.id.balance_record).getText().toString());
    }
}
