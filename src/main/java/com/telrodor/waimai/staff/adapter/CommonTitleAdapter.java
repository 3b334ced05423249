/*
 * Supplies three pager fragments chosen by the constructor's type: type 0 gives
 * ToCompleteFragment, WaitFragment and CompleteFragment, and type 1 gives the matching Run
 * fragments.
 */
package com.telrodor.waimai.staff.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.telrodor.waimai.staff.fragment.CompleteFragment;
import com.telrodor.waimai.staff.fragment.RunCompleteFragment;
import com.telrodor.waimai.staff.fragment.RunToCompleteFragment;
import com.telrodor.waimai.staff.fragment.RunWaitFragment;
import com.telrodor.waimai.staff.fragment.ToCompleteFragment;
import com.telrodor.waimai.staff.fragment.WaitFragment;

public class CommonTitleAdapter extends FragmentPagerAdapter {
    /**
     * Holds the fragment most recently returned by getItem.
     */
    Fragment fragment;
    int type;

    public CommonTitleAdapter(FragmentManager fm, int type) {
        super(fm);
        this.type = type;
    }

    @Override
    public Fragment getItem(int position) {
        // Position 0 and 1 pick the first two fragments, and any other position picks the third.
        // With getCount fixed at 3, only 0 to 2 are asked for. Any other type returns the field's
        // previous value, which is null on the first call.
        if (type == 0) {
            if (position == 0) {
                fragment = new ToCompleteFragment();
            } else if (position == 1) {
                fragment = new WaitFragment();
            } else {
                fragment = new CompleteFragment();
            }
        } else if (type == 1) {
            if (position == 0) {
                fragment = new RunToCompleteFragment();
            } else if (position == 1) {
                fragment = new RunWaitFragment();
            } else {
                fragment = new RunCompleteFragment();
            }
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 3;
    }
}
