/*
 * Tests moving errand orders on from the status buttons of the errand lists: claiming them,
 * picking up, delivering and completing, settling a purchase errand through its settlement dialog,
 * and the refusals that follow when courier 2 has acted first. The list helpers (`openRunPage`,
 * `page`, `row`, `rows`, `tab`, `list`, `pull`, `errand`, `find`, `light`) come from the errand
 * list tests, and `open` comes from the details tests. `status` clicks a row's status button, and
 * `settle` answers the latest dialog. The server's record is read field by field through `errand`
 * after each move.
 */
package com.telrodor.waimai.staff;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.View;

import com.telrodor.waimai.staff.Dialog.SettlementDialog;
import com.telrodor.waimai.staff.activity.RunOrderDetailsActivity;
import com.telrodor.waimai.staff.fragment.RunCompleteFragment;
import com.telrodor.waimai.staff.fragment.RunToCompleteFragment;
import com.telrodor.waimai.staff.fragment.RunWaitFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static com.telrodor.waimai.staff.RunListTest.*;
import static com.telrodor.waimai.staff.RunOrderDetailsTest.open;
import static org.junit.Assert.*;

/** Moving errands on from the lists' status buttons. */
public class RunFlowTest extends ServerBase {

    private static void status(Fragment f, int position) {
        row(f, position).findViewById(R.id.tv_order_status).performClick();
    }

    /** Types an amount into the settlement dialog shown last and confirms it. */
    static void settle(String amount) {
        // The settlement dialog must be the latest dialog shown, or this cast fails.
        SettlementDialog d = (SettlementDialog) ShadowDialog.getLatestDialog();
        d.getEditText().setText(amount);
        find(d.getWindow().getDecorView(), "确定").performClick();
        // The dialog closes even when the amount is empty; that error arrives afterwards as a
        // separate dialog.
        assertFalse(d.isShowing());
    }

    @Test
    public void sendErrandIsClaimedPickedUpAndDeliveredFromTheLists() throws Exception {
        MainActivity main = openRunPage("seed-token-1", "1");
        Fragment unclaimed = page(main, RunToCompleteFragment.class);
        status(unclaimed, 0); // 2001 接单
        // Once 2001 is claimed, it leaves the unclaimed list and 2002 moves up.
        waitUntil(() -> "2002".equals(text(row(unclaimed, 0), R.id.tv_run_order_id)));
        assertEquals("接单成功", latestDialogText());
        assertEquals("1", errand("2001", "staff_id"));

        tab(main, R.id.order_wait_deal);
        Fragment mine = page(main, RunWaitFragment.class);
        // The in-progress tab only shows the new claim after a reload. The other test starts from
        // 6 rows there, so with 2001 added there are 7.
        pull(list(mine), true);
        waitUntil(() -> rows(mine) == 7);
        assertEquals("2001", text(row(mine, 0), R.id.tv_run_order_id));
        assertEquals("已取件", text(row(mine, 0), R.id.tv_order_status));
        status(mine, 0);
        // Delivering sets status 3. A further click completes the errand (status 4) and removes
        // it, taking the list back to 6 rows.
        waitUntil(() -> "已送达".equals(text(row(mine, 0), R.id.tv_order_status)));
        assertEquals("订单设置成功", latestDialogText());
        assertEquals("3", errand("2001", "order_status"));
        status(mine, 0);
        waitUntil(() -> rows(mine) == 6);
        assertEquals("4", errand("2001", "order_status"));
    }

    @Test
    public void buyErrandIsBoughtDeliveredAndSettledFromTheList() throws Exception {
        MainActivity main = openRunPage("seed-token-1", "1");
        tab(main, R.id.order_wait_deal);
        Fragment mine = page(main, RunWaitFragment.class);
        waitUntil(() -> rows(mine) == 6);
        assertEquals("2016", text(row(mine, 3), R.id.tv_run_order_id));
        assertEquals("已购买", text(row(mine, 3), R.id.tv_order_status));
        status(mine, 3);
        waitUntil(() -> "已送达".equals(text(row(mine, 3), R.id.tv_order_status)));
        status(mine, 3);
        // At status 4 a purchase errand stays in the list, with its button turned into "结算", until
        // it has been settled.
        waitUntil(() -> "结算".equals(text(row(mine, 3), R.id.tv_order_status)));
        assertEquals("4", errand("2016", "order_status"));

        status(mine, 3);
        View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The dialog shows the errand fee and the guaranteed amount, and both are highlighted.
        assertTrue(light(find(d, "跑腿费：￥11.00")) && light(find(d, "担保金额：￥30.00")));
        settle("");
        // An empty amount is refused and nothing is stored.
        waitUntil(() -> "请输入结算金额".equals(latestDialogText()));
        assertEquals("", errand("2016", "jiesuan_amount"));
        status(mine, 3);
        settle("38.5");
        waitUntil(() -> rows(mine) == 5);
        // The amount "38.5" is stored as "38.50", and the settled errand leaves the list, taking
        // it from 6 rows to 5.
        assertEquals("38.50", errand("2016", "jiesuan_amount"));

        // the settled errand is in the finished tab (after a pull), with no action left on it
        tab(main, R.id.order_complete);
        Fragment done = page(main, RunCompleteFragment.class);
        pull(list(done), true);
        waitUntil(() -> rows(done) == 3);
        assertEquals("2016", text(row(done, 0), R.id.tv_run_order_id));
        assertEquals("已完成", text(row(done, 0), R.id.tv_order_status));
    }

    @Test
    public void aMoveThatIsNotTheHoldersIsRefused() throws Exception {
        MainActivity main = openRunPage("seed-token-1", "1");
        Fragment unclaimed = page(main, RunToCompleteFragment.class);
        // courier 2 claims 2001 while courier 1's list still offers it
        api("seed-token-2", "staff/paotui/set", "{\"paotui_id\":\"2001\",\"status\":\"1\"}");
        status(unclaimed, 0);
        waitUntil(() -> "该订单已被抢".equals(latestDialogText()));

        // the same from the details of 2002
        RunOrderDetailsActivity details = open("2002");
        waitUntil(() -> "接单".equals(text(details, R.id.run_order_btn)));
        api("seed-token-2", "staff/paotui/set", "{\"paotui_id\":\"2002\",\"status\":\"1\"}");
        // Records the current alert, so the wait below needs a new one; otherwise the earlier
        // "该订单已被抢" alert from the list would end the wait at once.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        details.findViewById(R.id.run_order_btn).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before && latestDialogText() != null);
        assertEquals("该订单已被抢", latestDialogText());
    }
}
