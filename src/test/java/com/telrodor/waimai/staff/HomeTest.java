/*
 * Tests the main screen's home tab for the seeded logins of couriers 1, 2 and 3. openHome opens
 * MainActivity with a stored token and id and waits for the taken-order count to show text, and
 * each test then reads views from, or taps tiles on, that same `main` field. The first test checks
 * the order counts, the message badge, the hidden verification banner and a single chat receiver
 * after the view is remade. The second follows the banner from unsubmitted to waiting and then
 * rejected. The third checks which pager page and order tab, or which activity, each home tile
 * leads to.
 */
package com.telrodor.waimai.staff;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.telrodor.waimai.staff.activity.IdentityAuth;
import com.telrodor.waimai.staff.activity.MessageActivity;
import com.telrodor.waimai.staff.activity.MoneyCenterActivity;
import com.telrodor.waimai.staff.activity.PersonCenterActivity;
import com.telrodor.waimai.staff.activity.SetUpActivity;
import com.telrodor.waimai.staff.fragment.HomeFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends ServerBase {
    /**
     * Set by openHome and read by tap. A second openHome call replaces it, so later taps go to the
     * newer activity.
     */
    private MainActivity main;

    /** MainActivity with this login, once the home tab's counts have come. */
    private void openHome(String token, String id) throws Exception {
        main = openMain(token, id);
        // The counts arrive from the server after the activity is created, so asserting before
        // this wait would read an empty field.
        waitUntil(() -> text(main, R.id.order_jie_count).length() > 0);
    }

    private void tap(int id) {
        main.findViewById(id).performClick();
    }

    /**
     * Searches the view tree depth first for a TextView whose text contains s. It returns true at
     * the first match and false when no text in the tree contains s.
     */
    private static boolean says(View v, String s) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (says(((ViewGroup) v).getChildAt(i), s)) return true;
        return false;
    }

    @Test
    public void staffInfoFillsCountsAndBadgeAndHidesBannerWhenVerified() throws Exception {
        openHome("seed-token-1", "1");
        assertEquals("14", text(main, R.id.order_jie_count));
        assertEquals("4", text(main, R.id.order_pei_count));
        assertEquals("12", text(main, R.id.order_end_count));
        assertEquals(View.VISIBLE, main.findViewById(R.id.msg_number).getVisibility());
        assertEquals("3", text(main, R.id.msg_number));
        assertEquals(View.GONE, main.findViewById(R.id.rl_card_desc).getVisibility());
        // unread messages are no load failure
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(says(d.getWindow().getDecorView(), "加载数据失败"));

        // the view made again listens for chat messages once
        remakeView(main, HomeFragment.class);
        Intent chat = new Intent(HomeFragment.MESSAGE_RECEIVED_ACTION);
        // Exactly one receiver must match the chat action. A count of 2 would mean the remade view
        // registered a second time without the old registration being removed.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(chat).size());
    }

    @Test
    public void bannerFollowsVerificationAndPullDownReloads() throws Exception {
        openHome("seed-token-2", "2");
        assertEquals("1", text(main, R.id.msg_number));
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_card_desc).getVisibility());
        // Courier 2 has not submitted verification, so the banner stays visible and shows the
        // unsubmitted status with its prompt.
        assertEquals("未提交身份认证", text(main, R.id.tv_card_status));
        assertEquals("请立即进行身份认证", text(main, R.id.tv_note));
        tap(R.id.rl_card_desc);
        // getNextStartedActivity takes the intent that the banner tap produced, so this assertion
        // sees only that tap.
        assertEquals(IdentityAuth.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // the photo goes as a plain form field
        api("seed-token-2", "staff/verify", "{\"id_name\":\"李四\",\"id_number\":\"330106199202023456\"}", "id_photo", "staff/id2.jpg");
        // A pull from the top asks for staff info again, and the banner changes only after the new
        // reply arrives, which is why the next line waits instead of asserting at once.
        pull((PullToRefreshScrollView) main.findViewById(R.id.home_scroll), true);
        waitUntil(() -> text(main, R.id.tv_card_status).equals("等待审核"));
        assertEquals("资料已提交，请耐心等待审核", text(main, R.id.tv_note));
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_card_desc).getVisibility());

        // loginThird gives a fresh token for courier 3, whose verification is held as rejected.
        // openHome replaces main, so the asserts below read the new activity.
        openHome(loginThird(), "3");
        assertEquals("已拒绝", text(main, R.id.tv_card_status));
        assertEquals("重新认证", text(main, R.id.tv_note));
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_card_desc).getVisibility());
    }

    @Test
    public void tilesOpenTheirTargets() throws Exception {
        openHome("seed-token-1", "1");
        ViewPager pages = (ViewPager) main.findViewById(R.id.viewPager);
        ViewPager tabs = (ViewPager) main.findViewById(R.id.order_viewpager);
        // Each pair is a home tile and the order tab index it must select on page 1 of viewPager.
        // The completed-orders tile appears twice, so it is checked again after other tabs have
        // been selected.
        int[][] tiles = {{R.id.ll_complete_order, 2}, {R.id.ll_wait_deal, 1}, {R.id.ll_new_order, 0},
                {R.id.ll_complete_order, 2}, {R.id.rl_order_center, 0}};
        for (int[] t : tiles) {
            // Going back to the home page before every tile makes each tap start from the same
            // page.
            tap(R.id.home_page);
            tap(t[0]);
            assertEquals(1, pages.getCurrentItem());
            assertEquals(t[1], tabs.getCurrentItem());
        }
        tap(R.id.home_page);
        tap(R.id.rl_count_center);
        // The count-center tile switches the main pager to page 3 rather than to the order tabs.
        assertEquals(3, pages.getCurrentItem());
        Object[][] opens = {{R.id.rl_money_center, MoneyCenterActivity.class}, {R.id.rl_person_center, PersonCenterActivity.class},
                {R.id.iv_set_up, SetUpActivity.class}, {R.id.rl_message_notify, MessageActivity.class}};
        for (Object[] o : opens) {
            tap((Integer) o[0]);
            // Each tap's intent is taken as it arrives, so every assertion checks only the
            // activity that its own tile started.
            assertEquals(((Class<?>) o[1]).getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
