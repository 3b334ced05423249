package com.telrodor.waimai.staff;

import android.support.v4.view.ViewPager;

import com.telrodor.waimai.staff.activity.LoginActivity;
import com.telrodor.waimai.staff.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends ServerBase {

    private <T> T afterSplash(Class<T> type) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(splash.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return (T) next(splash, (Class) type);
    }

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
            assertEquals((i + 1) % 4, pager.getCurrentItem());
        }
    }
}
