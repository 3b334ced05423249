/*
 * Shows a paged, pull-to-refresh list of run orders requested from staff/paotui/index with status
 * "1". onResume, pull-down and the empty-state button reset pageNum to 1 and reload, while pull-up
 * increments pageNum to fetch the next page. Replies come back through onSuccesOperation or
 * onFailureOperation, keyed by url. A page-1 reply replaces the adapter rows and allDatas, and
 * later pages append to both. allDatas backs item clicks, which open RunOrderDetailsActivity, and
 * a successful staff/paotui/set reply reloads page 1.
 */
package com.telrodor.waimai.staff.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.finalteam.okhttpfinal.RequestParams;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telrodor.waimai.staff.BaseFragment;
import com.telrodor.waimai.staff.R;
import com.telrodor.waimai.staff.activity.RunOrderDetailsActivity;
import com.telrodor.waimai.staff.adapter.RunOrderAdapter;
import com.telrodor.waimai.staff.model.Data;
import com.telrodor.waimai.staff.untils.ApiResponse;
import com.telrodor.waimai.staff.untils.HttpUtil;
import com.telrodor.waimai.staff.untils.Utils;
import com.telrodor.waimai.staff.widget.ProgressHUD;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RunToCompleteFragment extends BaseFragment implements View.OnClickListener{
    /**
     * Assigned in initView and not cleared by this class.
     */
    public static RunToCompleteFragment instance = null;
    private PullToRefreshListView mListview;
    private RunOrderAdapter orderAdapter;
    private Button mCmmitBtn;            // 刷新数据
    private TextView fresh;              // 无网路刷新
    RelativeLayout no_network;
    LinearLayout nomsgLl;
    private ImageView mNOMsgPicIv;      // 没有信息时显示的图片
    private TextView mNoMsgTxtTv;       // 没有信息时显示的文字
    private TextView mNoMsgTipsTv;      // 没有信息时显示的提示

    /**
     * Read when a reply arrives, not when the request is sent, to choose between replacing and
     * appending, so it must still hold the page that was asked for. Example: a pull-up moves it
     * from 1 to 2, and the page-2 reply is then appended.
     */
    private int pageNum = 1;            // 请求服务器的页码
    /**
     * Every row loaded since the last page-1 reply, in display order; item clicks look up the
     * order id here by list position.
     */
    List<Data> allDatas = new ArrayList<>();
    /**
     * Only the rows from the latest reply.
     */
    List<Data> datas = new ArrayList<>();
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_order, null);
        initView(view);
        return view;
    }

    private void initView(View view){
        instance = this;
        mNoMsgTxtTv = (TextView) view.findViewById(R.id.nomsg_txt);
        mNoMsgTxtTv.setText(getString(R.string.暂无新订单));
        mNoMsgTipsTv = (TextView) view.findViewById(R.id.nomsg_tips);
        mNoMsgTipsTv.setText(getString(R.string.亲别急));
        nomsgLl=(LinearLayout)view.findViewById(R.id.nomsg);
        mCmmitBtn = (Button) view.findViewById(R.id.nomsg_commitbtn);
        mCmmitBtn.setOnClickListener(this);
        // The empty-state panel stays hidden until a reply leaves allDatas empty.
        nomsgLl.setVisibility(View.GONE);

        no_network=(RelativeLayout) view.findViewById(R.id.no_network);
        fresh = (TextView) view.findViewById(R.id.fresh);
        fresh.setOnClickListener(this);
        // Nothing in this class makes the no-network panel visible again.
        no_network.setVisibility(View.GONE);

        mListview = (PullToRefreshListView) view.findViewById(R.id.tocomplete_listview);
        orderAdapter = new RunOrderAdapter(getContext());
        mListview.setAdapter(orderAdapter);
        mListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                pageNum = 1;
                // Turns on both pull directions, so pull-up paging works after a reset.
                mListview.setMode(PullToRefreshBase.Mode.BOTH);
                requestOrder("staff/paotui/index", "1", pageNum + "", false,false);
                // The empty background task only defers onRefreshComplete to the UI thread until
                // after this callback returns. It does not wait for the network reply, so the pull
                // indicator can close before the data arrives.
                new FinishRefresh().execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                refreshView
                        .setPullLabel(getString(R.string.上拉加载));
                refreshView.setRefreshingLabel(getString(R.string.正在载入));// 正在加载
                refreshView.setReleaseLabel(getString(R.string.放开加载));// 释放开始加载
                // Advanced before the request so the reply handler sees a value above 1 and
                // appends; onFailureOperation steps it back.
                pageNum += 1;
                requestOrder("staff/paotui/index", "1", pageNum + "", false,false);
                new FinishRefresh().execute();
            }
        });
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Intent i = new Intent(getContext(), RunOrderDetailsActivity.class);
                // Sent to the detail screen as a string extra named paotui_id.
                i.putExtra("paotui_id", "" + allDatas.get(position).paotui_id);
                startActivity(i);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        pageNum = 1;
        // Only this call and the empty-state button pass isFirst true, which shows the blocking
        // loading message; pull requests rely on the pull indicator instead.
        requestOrder("staff/paotui/index", "1", pageNum + "", false,true);
    }

    /**
     * Packs status and page into one JSON object, for example {"status":"1","page":"2"}, and posts
     * it as the single form field data. This fragment is passed as the callback, so the reply
     * returns to onSuccesOperation or onFailureOperation with the same url string.
     */
    public void requestOrder(String url,String status,String page,boolean network,boolean isFirst){
        if(isFirst) {
            ProgressHUD.showLoadingMessage(getActivity(), getString(R.string.加载数据), false);
        }
        RequestParams params = new RequestParams(this);
        JSONObject obj = new JSONObject();
        try {
            obj.put("status",status);
            obj.put("page", page);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = obj.toString();
        params.put("data", data);
        HttpUtil.post(url, params, this);
    }

    public class FinishRefresh extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            mListview.onRefreshComplete();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.nomsg_commitbtn:
                pageNum = 1;
                requestOrder("staff/paotui/index", "1", pageNum + "", false,true);
                break;
        }
    }

    @Override
    public void onSuccesOperation(String api_url,ApiResponse apiResponse) {
        switch (api_url){
            case "staff/paotui/index":
                ProgressHUD.dismiss();
                // Only the string "0" counts as success; any other value shows the server's
                // message in a dialog and leaves the list as it was.
                if(apiResponse.error.equals("0")){
                    datas = apiResponse.data.items;
                    // Page 1 replaces both allDatas and the adapter rows, and later pages add to
                    // both, so the two stay aligned by position.
                    if (pageNum == 1) {
                        allDatas.clear();
                        allDatas.addAll(datas);
                        orderAdapter.setDatas(datas);
                        orderAdapter.notifyDataSetChanged();
                    } else {
                        allDatas.addAll(datas);
                        orderAdapter.appendDatas(datas);
                        orderAdapter.notifyDataSetChanged();
                    }
                    // The empty panel is judged on all loaded rows, so an empty later page after a
                    // full first page keeps the list visible.
                    if (allDatas.size() == 0 || allDatas == null) {
                        mListview.setVisibility(View.GONE);
                        nomsgLl.setVisibility(View.VISIBLE);
                    } else {
                        mListview.setVisibility(View.VISIBLE);
                        nomsgLl.setVisibility(View.GONE);
                    }
                }
                else {
                    Utils.tipDialog(getActivity(),apiResponse.message);
                }
                break;
            case "staff/paotui/set":
                ProgressHUD.dismiss();
                if(apiResponse.error.equals("0")){
                    // After a successful accept, the first page is reloaded without the loading
                    // message and a success dialog is shown.
                    pageNum = 1;
                    requestOrder("staff/paotui/index", "1", pageNum + "", false,false);
                    Utils.tipDialog(getActivity(),getString(R.string.接单成功));
                }else {
                    Utils.tipDialog(getActivity(),apiResponse.message);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailureOperation(String api_url) {
        // Every failed request dismisses the dialog and shows a toast. A failed page load steps
        // pageNum back, so the next pull-up asks for that page again.
        if (api_url.equals("staff/paotui/index") && pageNum > 1) {
            pageNum -= 1;
        }
        ProgressHUD.dismiss();
        Toast.makeText(getContext(),"网络可能异常，请检查网络",Toast.LENGTH_SHORT).show();
    }
}
