/*
 * Builds the order center screen: a title bar with the back arrow hidden, three buttons and a
 * pager. A button click and a swipe, reported through onPageSelected, both end in switchFragemnt,
 * which moves the pager and restyles all three buttons together. NUM is the tab a caller asked
 * for, applied once the view and adapter exist. instance is set each time the view is built.
 */
package com.telrodor.waimai.staff.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrodor.waimai.staff.BaseFragment;
import com.telrodor.waimai.staff.R;
import com.telrodor.waimai.staff.adapter.CommonTitleAdapter;
import com.telrodor.waimai.staff.widget.LazyViewPager;

/**
 * Hosts the three delivery order tabs (pages 0, 1 and 2: new, awaiting delivery, completed) in a
 * LazyViewPager. The three buttons act as a segmented tab bar, and switchFragemnt keeps them in
 * step with the pager. selectTab lets the home screen open a given tab.
 */
public class OrderFragment extends BaseFragment {
    /**
     * Points to the fragment whose view was built last, and stays null until onCreateView has run
     * once.
     */
    public static OrderFragment instance = null;

    private Button mToCompleteBtn; // 待完成
    private Button mWaitBtn;       // 待执行
    private Button mCompleteBtn;    // 已完成

    private TextView mTitle;
    private ImageView mBack;
    private LazyViewPager viewPager;

    /**
     * Pending tab index, 0 by default; initView selects it after the adapter is set, so a
     * selectTab call made before the view exists is not lost.
     */
    private  int NUM = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order, null);
        initView(view);
        return view;
    }

    private void  initView(View view){
        mBack=(ImageView) view.findViewById(R.id.title_back);
        mBack.setVisibility(View.GONE);

        instance = this;
        mTitle = (TextView) view.findViewById(R.id.title_name);
        mTitle.setText(R.string.订单中心);

        mToCompleteBtn = (Button) view.findViewById(R.id.order_new);
        mWaitBtn = (Button) view.findViewById(R.id.order_wait_deal);
        mCompleteBtn = (Button) view.findViewById(R.id.order_complete);
        viewPager = (LazyViewPager)view.findViewById(R.id.order_viewpager);

        mToCompleteBtn.setOnClickListener(new OnTitleClickListener(0));
        mWaitBtn.setOnClickListener(new OnTitleClickListener(1));
        mCompleteBtn.setOnClickListener(new OnTitleClickListener(2));

        // A swipe changes the page without a click, so the pager reports it here to restyle the
        // buttons. A click's setCurrentItem may also report the page here, which just reapplies
        // the same styles.
        viewPager.setOnPageChangeListener(new LazyViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                switchFragemnt(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // The adapter comes first because ViewPager ignores setCurrentItem while it has no adapter
        // or pages, so switchFragemnt(NUM) could not move the pager before this.
        viewPager.setAdapter(new CommonTitleAdapter(getFragmentManager(),0));
        switchFragemnt(NUM);

    }

    /**
     * Selects tab index (0 new, 1 awaiting delivery, 2 completed) with its button styles. Before
     * the view exists the index is kept and selected when the view is built.
     */
    public void selectTab(int index){
        // NUM changes only here and not on clicks or swipes, so a rebuilt view opens on the last
        // tab passed to selectTab, or on 0.
        NUM = index;
        if (viewPager != null) {
            switchFragemnt(index);
        }
    }

    /**
     * Binds one button to the fixed tab index it was given in initView.
     */
    public class OnTitleClickListener implements  View.OnClickListener{

        private int index = 0;
        public OnTitleClickListener(int i)
        {
            index = i;
        }
        @Override
        public void onClick(View view) {
            switchFragemnt(index);
        }
    }

    /**
     * Any index other than 0 or 1 takes the last branch, so 2 highlights the completed button.
     * Each branch sets the background and text color of all three buttons, so the previous
     * selection never needs to be known.
     */
    public void switchFragemnt(int index){
        viewPager.setCurrentItem(index);
        if (index==0){
            mToCompleteBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_blue_left));
            mWaitBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_white_center));
            mCompleteBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_white_right));
            mToCompleteBtn.setTextColor(getResources().getColor(R.color.white));
            mWaitBtn.setTextColor(getResources().getColor(R.color.title_color));
            mCompleteBtn.setTextColor(getResources().getColor(R.color.title_color));
        }
        else if(index == 1){
            mToCompleteBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_white_left));
            mWaitBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_blu_center));
            mCompleteBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_white_right));
            mToCompleteBtn.setTextColor(getResources().getColor(R.color.title_color));
            mWaitBtn.setTextColor(getResources().getColor(R.color.white));
            mCompleteBtn.setTextColor(getResources().getColor(R.color.title_color));
        }
        else {
            mToCompleteBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_white_left));
            mWaitBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_white_center));
            mCompleteBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_blue_right));
            mToCompleteBtn.setTextColor(getResources().getColor(R.color.title_color));
            mWaitBtn.setTextColor(getResources().getColor(R.color.title_color));
            mCompleteBtn.setTextColor(getResources().getColor(R.color.white));
        }
    }
}
