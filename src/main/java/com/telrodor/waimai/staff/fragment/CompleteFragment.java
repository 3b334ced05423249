/*
 * Shows a paged, pull-to-refresh list of orders fetched from the "staff/order" endpoint with
 * status "3", and lets the user open an order's details, call the customer or open a map route.
 * requestOrder posts a JSON body of status and page through HttpUtil with this fragment as the
 * callback. onSuccesOperation or onFailureOperation then update the list, the empty-state panel
 * and pageNum. pageNum is shared state: onResume and pull-down reset it to 1 so the response
 * replaces the list, while pull-up increments it so the response is appended. The nested adapter
 * binds each row, and its click handlers open a call confirmation or MapRoadActivity.
 */
package com.telrodor.waimai.staff.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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

import cn.finalteam.okhttpfinal.RequestParams;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telrodor.waimai.staff.BaseFragment;
import com.telrodor.waimai.staff.Dialog.ConfirmDialog;
import com.telrodor.waimai.staff.R;
import com.telrodor.waimai.staff.activity.MapRoadActivity;
import com.telrodor.waimai.staff.activity.OrderDetailsActivity;
import com.telrodor.waimai.staff.adapter.BaseAdp;
import com.telrodor.waimai.staff.model.Data;
import com.telrodor.waimai.staff.model.Global;
import com.telrodor.waimai.staff.model.ShopInfos;
import com.telrodor.waimai.staff.untils.ApiResponse;
import com.telrodor.waimai.staff.untils.HttpUtil;
import com.telrodor.waimai.staff.untils.Utils;
import com.telrodor.waimai.staff.widget.ProgressHUD;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CompleteFragment extends BaseFragment implements View.OnClickListener{
    private PullToRefreshListView mListview;
    private CompleteOrderAdapter orderAdapter;
    /**
     * Page to request next; onSuccesOperation reads it to choose between replacing the list (1)
     * and appending (anything higher).
     */
    int pageNum=1;
    /**
     * Every order loaded across pages so far; item clicks look up order_id here by position, and
     * its size decides whether the empty panel shows.
     */
    List<Data> allDatas = new ArrayList<Data>();
    /**
     * Items of the most recent response only; getView and the call and map handlers index into
     * this list.
     */
    List<Data> datas = new ArrayList<Data>();
    /**
     * Row currently being bound, overwritten on each getView call.
     */
    Data item;
    /**
     * Order whose call or map control was tapped last.
     */
    Data clickedItem;
    private ImageView mNOMsgPicIv;
    private TextView mNoMsgTxtTv;
    private TextView mNoMsgTipsTv;
    private Button  mCmmitBtn;
    LinearLayout nomsgLl;
    RelativeLayout no_network;
    /**
     * Copy of the network flag given to requestOrder; when true, a successful response shows the
     * list and hides the no-network panel. Every shown caller passes false.
     */
    private boolean mNetwork;
    private TextView fresh;
    private Context context;
    String data;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_complete_order, null);
        initView(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resetting to page 1 makes the response replace the list, so returning to this fragment
        // reloads the first page behind the loading dialog.
        pageNum=1;
        requestOrder("staff/order","3",""+pageNum,false,true);
    }

    private void initView(View view){
        // Kept for dialPhone, which builds the confirmation dialog and starts the call intent with
        // it.
        context= getContext();
        mNoMsgTxtTv= (TextView) view.findViewById(R.id.nomsg_txt);
        mNoMsgTxtTv.setText(R.string.暂无完成订单);
        mNoMsgTipsTv= (TextView) view.findViewById(R.id.nomsg_tips);
        mNoMsgTipsTv.setText(R.string.亲别急);
        nomsgLl= (LinearLayout) view.findViewById(R.id.nomsg);
        mCmmitBtn= (Button) view.findViewById(R.id.nomsg_commitbtn);
        mCmmitBtn.setOnClickListener(this);
        // Both the empty panel and the no-network panel start hidden; onSuccesOperation shows the
        // empty panel once a response leaves no orders at all.
        nomsgLl.setVisibility(View.GONE);

        no_network = (RelativeLayout) view.findViewById(R.id.no_network);
        fresh = (TextView) view.findViewById(R.id.fresh);
        fresh.setOnClickListener(this);
        no_network.setVisibility(View.GONE);

        mListview= (PullToRefreshListView) view.findViewById(R.id.complete_listview);
        orderAdapter=new CompleteOrderAdapter(getContext());
        mListview.setAdapter(orderAdapter);
        mListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                // Current date and time in abbreviated form, shown as the pull header's
                // last-updated text.
                String label = DateUtils.formatDateTime(getActivity(),
                        System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                pageNum=1;
                // Mode BOTH keeps pull-up loading enabled alongside pull-down.
                mListview.setMode(PullToRefreshBase.Mode.BOTH);
                requestOrder("staff/order","3",""+pageNum,false,false);
                // Ends the refresh animation right after the request is posted, without waiting
                // for the server's answer.
                new FinishRefresh().execute();
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                // Advancing the page before the request makes onSuccesOperation append the
                // response to what is already shown.
                pageNum++;
                refreshView.setPullLabel(getString(R.string.上拉加载));
                refreshView.setRefreshingLabel(getString(R.string.正在载入));
                refreshView.setReleaseLabel(getString(R.string.放开加载));
                requestOrder("staff/order","3",""+pageNum,false,false);
                new FinishRefresh().execute();
            }
        });
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(getContext(), OrderDetailsActivity.class);
                // The click position is used directly as an index into allDatas, and order_id is
                // passed on as a string extra.
                i.putExtra("order_id", allDatas.get(position).order_id+"");
                startActivity(i);
            }
        });
        // Initial load of the current page, with the blocking loading dialog.
        requestOrder("staff/order","3",""+pageNum,false,true);
    }

    /**
     * Sends status and page as a JSON object string under the "data" parameter, e.g. status "3"
     * and page "2" give an object with those two keys. isFirst only decides whether the loading
     * dialog appears; the result comes back later through onSuccesOperation or onFailureOperation,
     * keyed by url. A JSONException is only printed, and the request is still sent.
     */
    public void requestOrder(String url, String status, String page,boolean network, boolean isFirst) {
        if(isFirst){
            ProgressHUD.showLoadingMessage(getActivity(), getString(R.string.正在加载), false);
        }
        mNetwork = network;
        RequestParams params=new RequestParams(this);
        JSONObject obj=new JSONObject();
        try {
            obj.put("status", status);
            obj.put("page", page);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = obj.toString();
        params.put("data",data);
        HttpUtil.post(url,params,this);
    }

    @Override
    public void onSuccesOperation(String url, ApiResponse apiResponse) {
        // Dispatch is by url; only "staff/order" is handled, so responses for any other url are
        // ignored here.
        switch (url){
            case "staff/order":
                ProgressHUD.dismiss();
                // An error value of "0" is success; any other value shows the server's message in
                // a dialog and leaves the list and pageNum unchanged.
                if (apiResponse.error.equals("0")) {
                    if(mNetwork){
                        mListview.setVisibility(View.VISIBLE);
                        no_network.setVisibility(View.GONE);
                    }
                    datas=apiResponse.data.items;
                    // On page 1, allDatas is cleared and refilled and the adapter is given the new
                    // list; on later pages both are appended to.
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
                    // The check runs on the accumulated list, so the empty panel shows only while
                    // nothing has been loaded at all; an empty later page leaves earlier rows
                    // visible.
                    if(allDatas.size()==0||allDatas==null){
                        mListview.setVisibility(View.GONE);
                        nomsgLl.setVisibility(View.VISIBLE);
                    }else{
                        mListview.setVisibility(View.VISIBLE);
                        nomsgLl.setVisibility(View.GONE);
                    }
                } else {
                    Utils.tipDialog(getActivity(), apiResponse.message);
                }
                break;
        }
    }
    @Override
    public void onFailureOperation(String url) {
        switch (url){
            case "staff/order":
                ProgressHUD.dismiss();
                // A failed page load steps pageNum back, so the next pull-up asks for it again.
                if (pageNum > 1) {
                    pageNum--;
                }
                break;
        }
        // The network-error dialog is shown after the switch, so every failed url gets it.
        Utils.tipDialog(getActivity(), getString(R.string.网络异常));
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nomsg_commitbtn:
                // The empty panel's button re-requests the current pageNum with the loading
                // dialog.
                requestOrder("staff/order","3",""+pageNum,false,true);
                break;
        }
    }
    /**
     * The caption is the title followed by the number and "?"; the negative button has no action.
     * The positive button starts ACTION_CALL with a tel: URI, which dials directly and on Android
     * needs the CALL_PHONE permission.
     */
    private void dialPhone(String title, final String mobile){
        ConfirmDialog confirmDialog = new ConfirmDialog(context);
        confirmDialog.setCaption(title+mobile+"?")
                .setNegativeButton(getString(R.string.取消空格), null).
                setPositiveButton(getString(R.string.确认空格), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile));
                        context.startActivity(intent);
                    }
                }).show();
    }
    /**
     * Caches one row's views and is stored as the row's tag, so recycled rows skip the
     * findViewById lookups.
     */
    final class ViewHolder {
        private TextView customerName;
        private TextView customerAddress;
        private TextView customerDistance;
        private TextView orderId;
        private TextView datetime;
        private TextView peiTime;
        private TextView shopName;
        private TextView shopAddress;
        private TextView shopDistance;
        private TextView totalMoney;
        private TextView phone;
        private TextView status;
        private TextView map;
        private ImageView call;
        private ImageView orderType;

    }
    /**
     * Receives order lists from onSuccesOperation through setDatas and appendDatas, and inflates
     * each row from adapter_order.
     */
    public class CompleteOrderAdapter extends BaseAdp<Data> {
        private LayoutInflater inflater;
        private Context context;

        public CompleteOrderAdapter(Context context) {
            super(context);
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.adapter_order, null);
                holder.customerName = (TextView) convertView.findViewById(R.id.customer_name);
                holder.phone = (TextView) convertView.findViewById(R.id.customer_phone);
                holder.orderId = (TextView) convertView.findViewById(R.id.tv_order_id);
                holder.datetime = (TextView) convertView.findViewById(R.id.order_time);
                holder.peiTime = (TextView) convertView.findViewById(R.id.send_time);
                holder.shopName = (TextView) convertView.findViewById(R.id.seller_shop_name);
                holder.shopAddress = (TextView) convertView.findViewById(R.id.seller_shop_address);
                holder.shopDistance = (TextView) convertView.findViewById(R.id.seller_shop_distance);
                holder.customerAddress = (TextView) convertView.findViewById(R.id.tv_customer_address);
                holder.totalMoney = (TextView) convertView.findViewById(R.id.tv_pei_money);
                holder.map = (TextView) convertView.findViewById(R.id.tv_map);
                holder.status = (TextView) convertView.findViewById(R.id.tv_order_status);
                holder.call = (ImageView) convertView.findViewById(R.id.iv_customer_call);
                holder.customerDistance = (TextView) convertView.findViewById(R.id.customer_distance);
                holder.orderType = (ImageView) convertView.findViewById(R.id.iv_order_type);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Rows are bound from the fragment's datas field by position, not from the adapter's
            // own list.
            item = datas.get(position);
            ShopInfos shopInfos = item.shop;
            holder.phone.setVisibility(View.VISIBLE);
            holder.call.setVisibility(View.VISIBLE);
            holder.phone.setText(item.mobile);
            holder.customerName.setText(item.contact);
            holder.orderId.setText(item.order_id);
            // Only pei_type "1" and "2" set an icon; any other value leaves whatever icon the
            // recycled row already had.
            if (item.pei_type.equals("1")) {
                holder.orderType.setImageResource(R.mipmap.icon_send);
            } else if (item.pei_type.equals("2")) {
                holder.orderType.setImageResource(R.mipmap.icon_angent);
            }
            // Distance from the order's coordinates to the shop's; the coordinate strings go
            // through Double.parseDouble, which throws on null or non-numeric text.
            String distance = Utils.getShortDistance(
                    Double.parseDouble(item.lat),
                    Double.parseDouble(item.lng),
                    Double.parseDouble(shopInfos.lat),
                    Double.parseDouble(shopInfos.lng)
            );
            holder.customerDistance.setText(getString(R.string.距商家) + distance);
            // Distance from the shop to the device position held in Global.latitude and
            // Global.longitude.
            String shopDistance = Utils.getShortDistance(
                    Double.parseDouble(shopInfos.lat),
                    Double.parseDouble(shopInfos.lng),
                    Global.latitude,
                    Global.longitude
            );
            holder.shopDistance.setText(getString(R.string.距你) + shopDistance);
            String time = Utils.convertDate(item.dateline, "yyyy-MM-dd HH:mm");
            holder.datetime.setText(time);
            // An empty or "0" pei_time shows the as-soon-as-possible text; any other value is
            // formatted into the delivery-time string.
            if (Utils.isEmpty(item.pei_time) || "0".equals(item.pei_time)) {
                holder.peiTime.setText(getString(R.string.送达时间尽快));
            } else {
                holder.peiTime.setText(getString(R.string.送达时间, item.pei_time));
            }
            holder.shopName.setText(shopInfos.title);
            holder.shopAddress.setText(shopInfos.addr);
            holder.customerAddress.setText(item.addr);
            holder.totalMoney.setText("￥" + item.pei_amount);
            // The status text is greyed out; the next step's setOnClickListener makes the view
            // clickable again, so its taps are absorbed by the empty listener.
            holder.status.setTextColor(context.getResources().getColor(R.color.second_txt_color));
            holder.status.setClickable(false);
            // The row position is stored as a tag and read at click time, so a recycled view
            // always acts on the row it was last bound to.
            holder.call.setTag(position);
            holder.status.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            holder.status.setText(item.order_status_label);
            holder.call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer pos = (Integer) v.getTag();
                    // Looks the order up in datas by the tagged position before asking to call its
                    // mobile number.
                    clickedItem = datas.get(pos);
                    dialPhone(getString(R.string.拨打客户电话), clickedItem.mobile);
                }
            });
            holder.map.setTag(position);
            holder.map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer pos = (Integer) v.getTag();
                    clickedItem = datas.get(pos);
                    Intent i = new Intent(context, MapRoadActivity.class);
                    Bundle bundle = new Bundle();
                    // The whole order is passed to MapRoadActivity as a serializable extra under
                    // "data".
                    bundle.putSerializable("data", clickedItem);
                    i.putExtras(bundle);
                    startActivity(i);
                }
            });
            return convertView;
        }

    }
    /**
     * Its background step does nothing; onPostExecute then calls onRefreshComplete on the UI
     * thread, outside the refresh listener callback.
     */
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
}
