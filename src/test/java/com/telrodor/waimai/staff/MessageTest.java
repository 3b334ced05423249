/*
 * Tests MessageActivity's paged notice list for courier 1. The first page loads 10 rows, a pull
 * from the bottom appends the next page for 13 in all, unread rows show the imageView marker, and
 * tapping a row marks that message read and reloads the list from page 1.
 */
package com.telrodor.waimai.staff;

import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telrodor.waimai.staff.activity.MessageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class MessageTest extends ServerBase {

    /**
     * Builds a new row from the adapter with no view to reuse, so the row reflects the adapter's
     * current data whatever is on screen.
     */
    private static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    private static int marker(ListView list, int i) {
        return row(list, i).findViewById(R.id.imageView).getVisibility();
    }

    @Test
    public void pagedListUnreadMarkerAndTapMarksRead() throws Exception {
        storeLogin("seed-token-1", "1");
        MessageActivity messages = Robolectric.buildActivity(MessageActivity.class).setup().get();
        final PullToRefreshListView pull = (PullToRefreshListView) messages.findViewById(R.id.lv_message_notify);
        final ListView list = pull.getRefreshableView();
        waitUntil(() -> list.getAdapter().getCount() == 10);
        assertEquals("系统通知:您的账户资料已更新",
                cell(list, 0, R.id.tv_message_title).getText().toString());
        assertEquals(View.VISIBLE, marker(list, 0));
        assertEquals(View.VISIBLE, marker(list, 2));
        assertEquals(View.GONE, marker(list, 3));

        pull(pull, false);
        // 13 is the 10 rows of page 1 plus 3 from page 2. The loop also waits for refreshing to
        // end, so the pull has fully settled.
        waitUntil(() -> list.getAdapter().getCount() == 13 && !pull.isRefreshing());
        assertEquals("结算通知:上周配送费已结算到账",
                cell(list, 12, R.id.tv_message_title).getText().toString());

        // a tap on the second row marks that message read; the list reloads from page 1
        list.performItemClick(row(list, 1), 1, 1);
        // A count back at 10 shows the list reloaded from page 1 instead of keeping the appended
        // page.
        waitUntil(() -> list.getAdapter().getCount() == 10 && marker(list, 1) == View.GONE);
        assertEquals(View.VISIBLE, marker(list, 0));
        assertEquals(View.VISIBLE, marker(list, 2));
    }
}
