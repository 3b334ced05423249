package com.telrodor.waimai.staff.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.telrodor.waimai.staff.fragment.MoneyCountFragment;
import com.telrodor.waimai.staff.fragment.OrderCountFragment;

/**
 * Supplies the two statistics tabs: page 0 is the order count and page 1 the money count.
 */
public class CommonCountAdapter extends FragmentPagerAdapter {
    public CommonCountAdapter(FragmentManager fm, int type) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Position 0 is the order count and any higher position is the money count.
        return position == 0 ? new OrderCountFragment() : new MoneyCountFragment();
    }

    @Override
    public int getCount() {
        // Fixed at two to match the two branches in getItem.
        return 2;
    }
}
