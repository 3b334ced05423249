/*
 * Shows a titled statistics screen with two buttons above a LazyViewPager whose pages come from
 * CommonCountAdapter. Button taps and page swipes both go through switchFragment, which moves the
 * pager to the chosen index and swaps the two buttons' backgrounds and text colors so the chosen
 * one appears blue with white text. Index 0 selects the order-count button; any other index
 * selects the money button.
 */
package com.telrodor.waimai.staff.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrodor.waimai.staff.R;
import com.telrodor.waimai.staff.adapter.CommonCountAdapter;
import com.telrodor.waimai.staff.widget.LazyViewPager;

public class CountFragment extends Fragment {
    private ImageView mBack;
    private TextView mTitle;
    private Button mOrderCountBtn;
    private Button mMoneyBtn;
    private LazyViewPager viewPager;
    /**
     * Page shown first; it stays 0 here.
     */
    private int NUM = 0;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.fragment_count,null);
        initView(view);
        return view;
    }

    private void initView(View view){
        mBack= (ImageView) view.findViewById(R.id.title_back);
        // This screen hides the title bar's back arrow.
        mBack.setVisibility(View.GONE);
        mTitle= (TextView) view.findViewById(R.id.title_name);
        mTitle.setText(R.string.数据统计);
        mOrderCountBtn= (Button) view.findViewById(R.id.order_count);
        mMoneyBtn= (Button) view.findViewById(R.id.money_count);
        viewPager= (LazyViewPager) view.findViewById(R.id.count_viewpager);
        viewPager.setOnPageChangeListener(new LazyViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Swipes go through switchFragment too, so the button styles follow the visible
                // page.
                switchFragment(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The order-count button selects page 0 and the money button page 1.
        mOrderCountBtn.setOnClickListener(new OnTitleClickListener(0));
        mMoneyBtn.setOnClickListener(new OnTitleClickListener(1));
        // Pages are child fragments managed by this fragment's child fragment manager.
        viewPager.setAdapter(new CommonCountAdapter(getChildFragmentManager(), 0));
        viewPager.setCurrentItem(NUM);
    }

    /**
     * Holds the fixed page index given at construction and selects it on each click.
     */
    public class OnTitleClickListener implements View.OnClickListener{
        private int index = 0;
        public OnTitleClickListener(int position) {
            index = position;
        }
        @Override
        public void onClick(View v) {
            switchFragment(index);
        }
    }

    public void switchFragment(int index){
        viewPager.setCurrentItem(index);
        // Left and right drawables keep the two buttons looking like one segmented control, with
        // only the selected half blue.
        if (index == 0) {
            mOrderCountBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_blue_left));
            mMoneyBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_white_right));
            mOrderCountBtn.setTextColor(getResources().getColor(R.color.white));
            mMoneyBtn.setTextColor(getResources().getColor(R.color.title_color));
        } else {
            mOrderCountBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_white_left));
            mMoneyBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_blue_right));
            mOrderCountBtn.setTextColor(getResources().getColor(R.color.title_color));
            mMoneyBtn.setTextColor(getResources().getColor(R.color.white));
        }
    }
}
