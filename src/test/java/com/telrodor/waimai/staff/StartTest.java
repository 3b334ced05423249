/*
 * Checks where the app goes after the splash screen. With no stored login it lands on
 * LoginActivity. With a stored token it opens MainActivity, whose pager holds four pages, and each
 * tab click moves the pager.
 */
package com.telrodor.waimai.staff;

import android.support.v4.view.ViewPager;

import com.telrodor.waimai.staff.activity.LoginActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest extends ServerBase {

    @Test
    public void withoutStoredLoginOpensLogin() {
        afterSplash(LoginActivity.class);
    }

    @Test
    public void withStoredLoginOpensMainAndTabsSwitch() throws Exception {
        storeLogin("seed-token-1", "1");
        MainActivity main = afterSplash(MainActivity.class);
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        assertEquals(4, pager.getAdapter().getCount());
        int[] tabs = {R.id.order_page, R.id.run_page, R.id.count_page, R.id.home_page};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            // Tabs are clicked in the array's order, so click i must land on page (i+1)%4:
            // order_page gives page 1, and home_page, clicked last, wraps to page 0.
            assertEquals((i + 1) % 4, pager.getCurrentItem());
        }
    }
}
