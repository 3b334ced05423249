/*
 * Backs the main pager with four pages and builds a new fragment for each request: Home, Order,
 * Run and Count for positions 0 to 3.
 */
package com.telrodor.waimai.staff.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.telrodor.waimai.staff.fragment.CountFragment;
import com.telrodor.waimai.staff.fragment.HomeFragment;
import com.telrodor.waimai.staff.fragment.OrderFragment;
import com.telrodor.waimai.staff.fragment.RunFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {
    private static int TCOUNT = 4;

    public MainPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public int getCount() {
        return TCOUNT;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions outside 0 to 3 yield null. getCount returns TCOUNT (4), so the pager does not
        // request them.
        return position == 0 ? new HomeFragment()
                : position == 1 ? new OrderFragment()
                : position == 2 ? new RunFragment()
                : position == 3 ? new CountFragment()
                : null;
    }
}
