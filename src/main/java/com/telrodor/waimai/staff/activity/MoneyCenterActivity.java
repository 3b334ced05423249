/*
 * Shows the staff balance and a paged money log from staff/money/log inside a pull-to-refresh
 * scroll view. Each request posts only the page number. Every successful reply overwrites the
 * balance text and the money field, and its items replace the list when pageNum is 1 or are
 * appended otherwise. mNetwork, set by each requestData call, records whether the request came
 * from the no-network retry; in that case a success swaps the error panel back for the scroll
 * view. A failure hides the scroll view and shows that panel, and the withdraw button passes the
 * last loaded balance to CashWithdrawActivity.
 */
package com.telrodor.waimai.staff.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.finalteam.okhttpfinal.RequestParams;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.telrodor.waimai.staff.BaseActivity;
import com.telrodor.waimai.staff.R;
import com.telrodor.waimai.staff.adapter.MoneyCenterAdapter;
import com.telrodor.waimai.staff.model.Data;
import com.telrodor.waimai.staff.untils.ApiResponse;
import com.telrodor.waimai.staff.untils.HttpUtil;
import com.telrodor.waimai.staff.untils.Utils;
import com.telrodor.waimai.staff.widget.ListViewForScrollView;
import com.telrodor.waimai.staff.widget.ProgressHUD;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MoneyCenterActivity extends BaseActivity implements View.OnClickListener{

    private ImageView mBack;
    private TextView mTitle;
    private Button mCashWithd;
    private ListViewForScrollView mListView;
    private MoneyCenterAdapter mMoneyCenterAdapter;
    private TextView mStaffMoneyEt;
    List<Data> datas = new ArrayList<Data>();
    /**
     * True only while the latest request came from the retry link; it decides whether a success
     * restores the scroll view.
     */
    private Boolean mNetwork = false;
    RelativeLayout no_network;
    TextView fresh;
    private PullToRefreshScrollView scrollView;
    /**
     * The page to request next; a reply with pageNum 1 replaces the list, and any other value
     * appends.
     */
    int pageNum = 1;
    /**
     * Null until the first successful reply, so tapping withdraw before then puts a null "money"
     * extra.
     */
    public String money;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_center);
        initView();
    }

    private void initView() {
        mBack = (ImageView) findViewById(R.id.title_back);
        mBack.setOnClickListener(this);
        mTitle = (TextView) findViewById(R.id.title_name);
        mTitle.setText(R.string.资金中心);
        mCashWithd = (Button) findViewById(R.id.bt_cash_withdraw);
        mCashWithd.setOnClickListener(this);
        mStaffMoneyEt = (TextView) findViewById(R.id.tv_staff_money);
        no_network=(RelativeLayout)findViewById(R.id.no_network);
        fresh=(TextView)findViewById(R.id.fresh);
        fresh.setOnClickListener(this);
        // The error panel starts hidden and appears only after a failed money-log request.
        no_network.setVisibility(View.GONE);
        mListView = (ListViewForScrollView) findViewById(R.id.lv_money_center);
        mListView.setFocusable(false);
        mMoneyCenterAdapter = new MoneyCenterAdapter(this);
        mListView.setAdapter(mMoneyCenterAdapter);
        scrollView = (PullToRefreshScrollView) findViewById(R.id.scrollView);
        scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy()
                        .setLastUpdatedLabel(label);
                // Reset to 1 so that the reply replaces the list instead of appending to it.
                pageNum =1;
                requestData("staff/money/log","" + pageNum,false,false);
                new FinishRefresh().execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Incremented before the request; for example, from 1 the request asks for page
                // "2", and the reply's items are appended.
                pageNum++;
                refreshView.setPullLabel(getString(R.string
                        .上拉加载));
                refreshView.setRefreshingLabel(getString(R.string
                        .正在载入));
                refreshView.setReleaseLabel(getString(R.string
                        .放开加载));
                requestData("staff/money/log", "" + pageNum,false,false);
                new FinishRefresh().execute();
            }
        });
        // The initial load shows the HUD (isFirst is true) and leaves mNetwork false.
        requestData("staff/money/log","" + pageNum,false,true);

    }

    /**
     * The background step is empty, so the pull indicator is closed on the UI thread right after
     * the request is queued, whenever the reply arrives.
     */
    public class FinishRefresh extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            scrollView.onRefreshComplete();
            super.onPostExecute(result);
        }
    }

    /**
     * The HUD is shown only when isFirst is true: the first load and the retry link pass true, and
     * the pull handlers pass false and rely on the pull indicator instead.
     */
    public void requestData(String url,String page,boolean network,boolean isFirst){
        if(isFirst){
            ProgressHUD.showLoadingMessage(getContext(),getString(R.string.请稍等), false);
        }
        // Overwritten on every call, so the panel handling on success follows the most recent
        // request.
        mNetwork = network;
        RequestParams params = new RequestParams(this);
        JSONObject obj = new JSONObject();
        try {
            obj.put("page", page);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = obj.toString();
        params.put("data", data);
        HttpUtil.post(url, params, this);

    }
    @Override
    public void onSuccesOperation(String url, ApiResponse apiResponse) {
        switch (url){
            case "staff/money/log":
                ProgressHUD.dismiss();
                if(apiResponse.error.equals("0")){
                    if (mNetwork) {
                        scrollView.setVisibility(View.VISIBLE);
                        no_network.setVisibility(View.GONE);
                    }
                    // Only this page's items are kept in datas; earlier pages live only in the
                    // adapter.
                    datas = apiResponse.data.items;
                    // The balance is refreshed by every successful page, not only by page 1.
                    money = apiResponse.data.money;
                    mStaffMoneyEt.setText(apiResponse.data.money);
                    if(pageNum ==1){
                        mMoneyCenterAdapter.setDatas(datas);
                        mMoneyCenterAdapter.notifyDataSetChanged();
                    }else {
                        mMoneyCenterAdapter.appendDatas(datas);
                        mMoneyCenterAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Utils.tipDialog(this,apiResponse.message);
                }
                break;
        }
    }
    @Override
    public void onFailureOperation(String url) {
        ProgressHUD.dismiss();
        switch (url){
            case "staff/money/log":
                // On failure the whole scroll view, including the balance, is hidden behind the
                // no-network panel.
                scrollView.setVisibility(View.GONE);
                no_network.setVisibility(View.VISIBLE);
                Utils.tipDialog(this, getString(R.string.网络异常));
                break;
        }
    }
    @Override
    public void onClick(View v) {
        Intent i = new Intent();
        switch (v.getId()){
            case R.id.bt_cash_withdraw:
                i.setClass(MoneyCenterActivity.this,CashWithdrawActivity.class);
                // Passes the balance from the last successful reply.
                i.putExtra("money",money);
                startActivity(i);
                break;
            case R.id.title_back:
                finish();
                break;
            case R.id.fresh:
                pageNum = 1;
                // The retry reloads page 1 with the HUD and sets mNetwork, so a success brings the
                // scroll view back.
                requestData("staff/money/log","" + pageNum,true,true);
                break;
        }
    }
}
