/*
 * Shows a paged, pull-to-refresh list of orders for the logged-in staff member and lets them start
 * or finish delivering each one. Every list load goes through requestOrder, which posts
 * {"status":"2","page":N} as the "data" parameter to "staff/order"; status changes go through
 * requestSend with an order_id. Replies come back to onSuccesOperation or onFailureOperation,
 * which switch on the same url strings and decide whether to replace the list, append to it, or
 * reload page 1. pageNum, datas and allDatas are shared between the pull handlers, the reply
 * handler and the inner adapter, so they must be changed in step.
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
import android.widget.Toast;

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
import com.telrodor.waimai.staff.model.RefreshEvent;
import com.telrodor.waimai.staff.model.ShopInfos;
import com.telrodor.waimai.staff.model.User;
import com.telrodor.waimai.staff.untils.ApiResponse;
import com.telrodor.waimai.staff.untils.HttpUtil;
import com.telrodor.waimai.staff.untils.Utils;
import com.telrodor.waimai.staff.widget.ProgressHUD;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class WaitFragment extends BaseFragment implements View.OnClickListener {

    private Context mContext;
    private Button mCmmitBtn;
    private TextView mNoMsgTxtTv;
    private TextView mNoMsgTipsTv;
    private ImageView mNOMsgPicIv;
    TextView fresh;
    private WaitOrderAdapter orderAdapter;

    private PullToRefreshListView mListview;
    RelativeLayout no_network;
    LinearLayout nomsgLl;

    /**
     * One-based page counter. It is reset to 1 by onResume, pull-down, the retry button and each
     * successful status change. Pull-up raises it before the request, and a failed list load
     * lowers it again.
     */
    int pageNum = 1;
    //全局变量
    Data item;
    /**
     * Order whose row button was last tapped, read from datas by the row listeners in the adapter.
     */
    Data clickedItem;
    String data;
    boolean isFirst = true;

    /**
     * allDatas keeps every page loaded since the last page-1 reply, while datas holds only the
     * items of the most recent reply. The adapter reads datas, and item clicks read allDatas.
     */
    List<Data> allDatas = new ArrayList<>();
    List<Data> datas = new ArrayList<>();

    /**
     * Copied from requestOrder's network argument. When it is true, a successful list load also
     * shows the list and hides the no_network view.
     */
    private boolean mNetwork;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wait_order, null);
        initView(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from the first page each time the fragment returns to the foreground. Passing
        // true shows the blocking loading HUD.
        pageNum = 1;
        requestOrder("staff/order", "2", "" + pageNum, false, true);
    }

    /**
     * 初始化view
     **/
    private void initView(View view) {
        mContext = getContext();
        mNoMsgTxtTv = (TextView)view.findViewById(R.id.nomsg_txt);
        mNoMsgTxtTv.setText(getString(R.string.暂无新订单));
        mNoMsgTipsTv = (TextView) view.findViewById(R.id.nomsg_tips);
        mNoMsgTipsTv.setText(getString(R.string.亲别急));
        nomsgLl = (LinearLayout) view.findViewById(R.id.nomsg);
        mCmmitBtn = (Button) view.findViewById(R.id.nomsg_commitbtn);
        mCmmitBtn.setOnClickListener(this);
        nomsgLl.setVisibility(View.GONE);
        no_network = (RelativeLayout) view.findViewById(R.id.no_network);
        fresh = (TextView) view.findViewById(R.id.fresh);
        fresh.setOnClickListener(this);
        no_network.setVisibility(View.GONE);

        mListview = (PullToRefreshListView) view.findViewById(R.id.wait_listview);
        // The adapter binds its rows from the fragment's datas field through getView.
        orderAdapter = new WaitOrderAdapter(getContext());
        mListview.setAdapter(orderAdapter);
        mListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                // 显示最后更新的时间
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                pageNum = 1;
                // Keeps both pull directions enabled after a reload, so paging can start again
                // from page 2.
                mListview.setMode(PullToRefreshBase.Mode.BOTH);
                requestOrder("staff/order", "2", "" + pageNum, false, false);
                // The request is asynchronous, so the spinner is closed by this empty task rather
                // than by the reply. The list may close its refresh state before the new data
                // arrives.
                new FinishRefresh().execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                // Advances before requesting. For example, with pages 1 and 2 loaded, pageNum
                // becomes 3 and "3" is sent. The page-append branch in onSuccesOperation relies on
                // pageNum being above 1 here.
                pageNum++;
                refreshView.setPullLabel(getString(R.string.上拉加载));
                refreshView.setRefreshingLabel(getString(R.string.正在载入));
                refreshView.setReleaseLabel(getString(R.string.放开加载));
                requestOrder("staff/order", "2", "" + pageNum, false, false);
                new FinishRefresh().execute();
            }
        });

        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(getContext(), OrderDetailsActivity.class);
                // Opens the detail screen for the tapped order, passing its id as a string under
                // "order_id".
                i.putExtra("order_id", "" + allDatas.get(position).order_id);
                startActivity(i);
            }
        });
        // First page-1 load, made with the loading HUD when the view is built.
        requestOrder("staff/order", "2", "" + pageNum, false, true);
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The button on the empty-list view retries from page 1 with the loading HUD.
            case R.id.nomsg_commitbtn:
                pageNum = 1;
                requestOrder("staff/order", "2", "" + pageNum, false, true);
                break;
            default:
                break;
        }
    }

    /**
     * 配送，完成配送
     **/
    public void requestSend(String url, String orderId) {
        // The HUD is not cancelable and stays up until onSuccesOperation or onFailureOperation
        // dismisses it. The url chooses the action ("staff/order/pei" to start,
        // "staff/order/delivered" to finish), and the body is {"order_id": orderId}.
        ProgressHUD.showLoadingMessage(getActivity(), getString(R.string.请稍等), false);
        RequestParams params = new RequestParams(this);
        JSONObject obj = new JSONObject();
        try {
            obj.put("order_id", orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = obj.toString();
        params.put("data", data);
        HttpUtil.post(url, params, this);
    }


    /**
     * The isFirst parameter hides the field of the same name and only decides whether the loading
     * HUD is shown. Pull-to-refresh calls pass false because the list shows its own spinner.
     */
    public void requestOrder(String url, String status, String page, boolean network, boolean isFirst) {
        if (isFirst) {
            ProgressHUD.showLoadingMessage(getActivity(), getString(R.string.加载数据), false);
        }
        this.mNetwork = network;
        RequestParams params = new RequestParams(this);
        JSONObject obj = new JSONObject();
        try {
            obj.put("status", status);
            obj.put("page", page);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON object is sent as a string in one "data" form field, not as separate
        // parameters.
        String data = obj.toString();
        params.put("data", data);
        HttpUtil.post(url, params, this);
    }

    @Override
    public void onSuccesOperation(String url, ApiResponse apiResponse) {
        // Dispatches on the request url, so each case must match the string passed to
        // HttpUtil.post.
        switch (url){
            case "staff/order":
                ProgressHUD.dismiss();
                // An error value of "0" is treated as success. Any other value shows the server's
                // message in a dialog.
                if (apiResponse.error.equals("0")) {
                    if (mNetwork) {
                        mListview.setVisibility(View.VISIBLE);
                        no_network.setVisibility(View.GONE);
                    }
                    // datas is replaced outright, so after a page-2 reply it holds only page 2's
                    // items.
                    datas = apiResponse.data.items;
                    // Page 1 replaces both lists, and later pages append. For example, 10 items on
                    // page 1 and then 5 on page 2 leave allDatas with 15 items.
                    if (pageNum == 1) {
                        allDatas.clear();
                        allDatas.addAll(datas);
                        orderAdapter.setDatas(datas);
                        orderAdapter.notifyDataSetChanged();
                    } else {
                        orderAdapter.appendDatas(datas);
                        allDatas.addAll(datas);
                        orderAdapter.notifyDataSetChanged();
                    }
                    // When no orders are left after the update, the empty-message view is shown in
                    // place of the list.
                    if (allDatas.size() == 0 || allDatas == null) {
                        mListview.setVisibility(View.GONE);
                        nomsgLl.setVisibility(View.VISIBLE);
                    } else {
                        mListview.setVisibility(View.VISIBLE);
                        nomsgLl.setVisibility(View.GONE);
                    }
                } else {
                    Utils.tipDialog(getActivity(), apiResponse.message);
                }
                break;
            case "staff/order/pei":
                // After a successful start, page 1 is reloaded without a HUD so the row shows its
                // new status, then the confirmation dialog appears.
                if (apiResponse.error.equals("0")) {
                    ProgressHUD.dismiss();
                    pageNum = 1;
                    requestOrder("staff/order", "2", "" + pageNum, false, false);
                    Utils.tipDialog(getActivity(), getString(R.string.开始配送));
                } else {
                    ProgressHUD.dismiss();
                    Utils.tipDialog(getActivity(), apiResponse.message);
                }
                break;
            case "staff/order/delivered":
                if (apiResponse.error.equals("0")) {
                    ProgressHUD.dismiss();
                    // Tells subscribers that an order was delivered, then reloads from page 1.
                    EventBus.getDefault().post(new RefreshEvent("order_ok"));
                    // Reset before the reload so the reply takes the replace branch rather than
                    // appending.
                    pageNum = 1;
                    requestOrder("staff/order", "2", "" + pageNum, false, false);
                    Utils.tipDialog(getActivity(), getString(R.string.完成配送));
                } else {
                    // A failed completion shows an error HUD plus the server message as a toast,
                    // and the list is not reloaded.
                    ProgressHUD.showErrorMessage(getActivity(), mContext.getString(R.string.请求失败));
                    Toast.makeText(mContext, apiResponse.message,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailureOperation(String url) {
        // A failed page load steps pageNum back, so the next pull-up asks for that page again.
        if (url.equals("staff/order") && pageNum > 1) {
            pageNum--;
        }
        // Runs for every url, so a failed status change also clears its non-cancelable HUD.
        ProgressHUD.dismiss();
        Toast.makeText(getActivity(),getString(R.string.网络异常),Toast.LENGTH_SHORT).show();
    }

    /**
     * doInBackground does no work. The task only delays onRefreshComplete until onPostExecute runs
     * on the UI thread.
     */
    public class FinishRefresh extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Call onRefreshComplete when the list has been refreshed.
            mListview.onRefreshComplete();
        }
    }

    /**
     * Builds each order row from datas and wires its status, call and map controls to the
     * fragment's request and navigation code.
     */
    public class WaitOrderAdapter extends BaseAdp<Data> {
        private LayoutInflater inflater;

        /**
         * 构造函数
         *
         * @param context 上下文{@link Context}
         */
        public WaitOrderAdapter(Context context) {
            super(context);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // View-holder pattern: child views are looked up once when a row is inflated, then
            // reused from the tag when the row is recycled.
            ViewHolder holder = null;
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
            // Writes the shared item field, so it holds whichever row was bound last, not a
            // particular order.
            item = datas.get(position);
            ShopInfos shopInfos = item.shop;
            holder.phone.setVisibility(View.VISIBLE);
            holder.call.setVisibility(View.VISIBLE);
            holder.phone.setText(item.mobile);
            holder.customerName.setText(item.contact);
            holder.orderId.setText(item.order_id);
            // 订单类型图标
            if (item.pei_type.equals("1")) {
                // Only pei_type "1" and "2" set an icon here.
                holder.orderType.setImageResource(R.mipmap.icon_send);
            } else if (item.pei_type.equals("2")) {
                holder.orderType.setImageResource(R.mipmap.icon_angent);
            }
            // 用户距离商家:
            String distance = Utils.getShortDistance(Double.parseDouble(item.lat), Double.parseDouble(item.lng), Double.parseDouble(shopInfos.lat), Double.parseDouble(shopInfos.lng));
            holder.customerDistance.setText(getString(R.string.距商家) + distance);
            // 订单距离我：
            String shopDistance = Utils.getShortDistance(Double.parseDouble(shopInfos.lat), Double.parseDouble(shopInfos.lng), Global.latitude, Global.longitude);
            holder.shopDistance.setText(getString(R.string.距你) + shopDistance);
            String time = Utils.convertDate(item.dateline, "yyyy-MM-dd HH:mm");
            // 送达时间尽快格式
            if (Utils.isEmpty(item.pei_time) || ("0").equals(item.pei_time)) {
                // An empty pei_time or "0" gets the as-soon-as-possible text, and any other value
                // is formatted into R.string.送达时间.
                holder.peiTime.setText(getString(R.string.送达时间尽快));
            } else {
                holder.peiTime.setText(getString(R.string.送达时间,item.pei_time));
            }
            holder.datetime.setText(time);
            holder.shopName.setText(shopInfos.title);
            holder.shopAddress.setText(shopInfos.addr);
            holder.customerAddress.setText(item.addr);
            holder.totalMoney.setText("￥" + item.pei_amount);//配送费
            // The row position is stored on each control so the listeners can find the order at
            // click time, even after the row view is recycled.
            holder.status.setTag(position);
            holder.call.setTag(position);
            holder.status.setText(item.order_status_label);
            // 待配送
            if ((("2").equals(item.order_status) || ("1").equals(item.order_status)) && (User.staff_id.equals(item.staff_id))) {
                // The server's status label is replaced with an action label only for orders
                // assigned to this staff_id. Status "1" or "2" shows R.string.开始配送.
                holder.status.setText(getString(R.string.开始配送));
            }
            // 配送中
            if (("3").equals(item.order_status)&& (User.staff_id.equals(item.staff_id))) {
                holder.status.setText(getString(R.string.完成配送));
            }

            // Repeats the same checks at click time. Status "1" or "2" sends "staff/order/pei",
            // "3" sends "staff/order/delivered", and any other status or another staff member's
            // order does nothing.
            holder.status.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer pos = (Integer) v.getTag();
                    clickedItem = datas.get(pos);
                    // 待配送 开始配送
                    if (((("2").equals(clickedItem.order_status)) || (("1").equals(clickedItem.order_status)) )&& (User.staff_id.equals(clickedItem.staff_id))) {
                        requestSend("staff/order/pei", clickedItem.order_id);
                    }
                    // 配送中 完成配送
                    if (("3").equals(clickedItem.order_status)&&(User.staff_id.equals(clickedItem.staff_id))) {
                        requestSend("staff/order/delivered", clickedItem.order_id);
                    }
                }
            });
            holder.call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer pos = (Integer) v.getTag();
                    clickedItem = datas.get(pos);
                    // Shows a confirmation before dialling the customer's mobile number.
                    dialPhone(getString(R.string.拨打客户电话), clickedItem.mobile);
                }
            });
            holder.map.setTag(position);
            holder.map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer pos = (Integer) v.getTag();
                    clickedItem = datas.get(pos);
                    // Hands the whole order to the map screen as a Serializable under "data".
                    Intent i = new Intent(context, MapRoadActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("data", clickedItem);
                    i.putExtras(bundle);
                    startActivity(i);
                }
            });
            return convertView;
        }

        private void dialPhone(String title, final String mobile) {
            // The caption is the title followed by the number and "?". Cancel only closes the
            // dialog.
            new ConfirmDialog(context).setCaption(title + mobile + "?")
                    .setNegativeButton(getString(R.string.取消空格), null)
                    .setPositiveButton(getString(R.string.确认空格), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ACTION_CALL dials at once without the dialer screen, which Android
                            // allows only with the CALL_PHONE permission.
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile));
                            context.startActivity(intent);

                        }
                    }).show();
        }

        /**
         * Holds the row's child views so getView can skip findViewById on recycled rows.
         */
        final class ViewHolder {
            private TextView customerName;
            private TextView phone;
            private TextView orderId;
            private TextView customerAddress;
            private TextView datetime;
            private TextView peiTime;
            private TextView shopName;
            private TextView shopAddress;
            private TextView shopDistance;
            private TextView totalMoney;
            private TextView map;
            private TextView status;
            private ImageView call;
            private TextView customerDistance;
            private ImageView orderType;

        }

    }
}
