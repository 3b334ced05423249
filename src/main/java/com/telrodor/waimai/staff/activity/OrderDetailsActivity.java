/*
 * Loads one delivery order and lets the staff member claim it, start delivering it or finish
 * delivering it. onCreate reads the order id from the launching intent, and initView binds the
 * views and posts that id to "staff/order/detail". Every server reply comes back to
 * onSuccesOperation or onFailureOperation, keyed by the URL that was posted. The detail branch
 * fills the fields, the dish list and the action button, and attaches click handlers that capture
 * that reply's order. The action requests reload the detail when they succeed, so the button's
 * state is always recomputed from fresh server data rather than changed locally.
 */
package com.telrodor.waimai.staff.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.finalteam.okhttpfinal.RequestParams;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.telrodor.waimai.staff.BaseActivity;
import com.telrodor.waimai.staff.Dialog.ConfirmDialog;
import com.telrodor.waimai.staff.R;
import com.telrodor.waimai.staff.adapter.OrderDishAdapter;
import com.telrodor.waimai.staff.model.DataInfos;
import com.telrodor.waimai.staff.model.Global;
import com.telrodor.waimai.staff.model.OrderInfos;
import com.telrodor.waimai.staff.model.Product;
import com.telrodor.waimai.staff.model.ShopInfos;
import com.telrodor.waimai.staff.model.User;
import com.telrodor.waimai.staff.untils.ApiResponse;
import com.telrodor.waimai.staff.untils.HttpUtil;
import com.telrodor.waimai.staff.untils.Utils;
import com.telrodor.waimai.staff.widget.ListViewForScrollView;
import com.telrodor.waimai.staff.widget.ProgressHUD;

import java.math.BigDecimal;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailsActivity extends BaseActivity implements View.OnClickListener {

    private TextView mTitle;
    private TextView mCustomerName;
    private TextView mCustomerPhone;
    private TextView mOrderStatus;
    private TextView mOrderID;
    private TextView mDateTime;
    private TextView mPeiTiem;
    private TextView mShopName;
    private TextView mShopAddress;
    private TextView mcustomerAddress;
    private TextView mShopDistance;
    private TextView mCustomerDistance;
    private TextView mNote;
    private TextView mTotalMoney;
    private TextView mSettmentPrice;
    private Button mapBtn;

    private TextView mShopPhone;
    private TextView mShopNameTv;
    private TextView mPeiAmount;
    private Button orderBtn;
    private TextView mPackagePrice;
    private TextView mFright;
    private TextView mFirstOrderTv;
    private TextView mHongbaoTv;
    private ListViewForScrollView mOrderDish;
    private OrderDishAdapter mAdapter;
    private ImageView mOrderType;//外卖单真实or配送员订单
    private ImageView mCustomerCall;
    private ImageView mShopCall;
    private PullToRefreshScrollView mScrollView;
    private ImageView mBack;
    /**
     * Id taken from the intent and used for every detail reload; the action requests instead send
     * order.order_id from the last reply.
     */
    private String  orderID;
    private LinearLayout mContent;
    private LinearLayout mBottomLl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details);
        Intent i = getIntent();
        // Throws if the intent has no extras bundle; the screen has no other way to learn which
        // order to show.
        orderID = i.getExtras().getString("order_id");
        initView();
    }

    private void initView() {
        mBack = (ImageView) findViewById(R.id.title_back);
        mBack.setOnClickListener(this);
        mTitle = (TextView) findViewById(R.id.title_name);
        mTitle.setText(R.string.订单详情);
        mCustomerName = (TextView) findViewById(R.id.customer_name);
        mCustomerPhone = (TextView) findViewById(R.id.customer_phone);
        mOrderStatus = (TextView) findViewById(R.id.order_status);
        mOrderID = (TextView) findViewById(R.id.order_id);
        mDateTime = (TextView) findViewById(R.id.order_time);
        mPeiTiem = (TextView) findViewById(R.id.pei_time);
        mShopName = (TextView) findViewById(R.id.seller_shop_name);
        mShopAddress = (TextView) findViewById(R.id.seller_shop_address);
        mShopDistance = (TextView) findViewById(R.id.seller_shop_distance);
        mcustomerAddress = (TextView) findViewById(R.id.tv_customer_address);
        mCustomerDistance = (TextView) findViewById(R.id.customer_distance);
        mNote = (TextView) findViewById(R.id.tv_note);
        mTotalMoney = (TextView) findViewById(R.id.tv_total_money);
        mSettmentPrice = (TextView) findViewById(R.id.tv_settment_price);//实际结算
        mShopPhone = (TextView) findViewById(R.id.tv_shop_phone);
        mShopCall = (ImageView) findViewById(R.id.iv_shop_call);
        mCustomerCall = (ImageView) findViewById(R.id.iv_customer_call);
        mShopNameTv = (TextView) findViewById(R.id.tv_shop_name);
        mPeiAmount = (TextView) findViewById(R.id.pei_amount);
        mapBtn = (Button) findViewById(R.id.map_btn);
        orderBtn = (Button) findViewById(R.id.order_btn);
        mPackagePrice = (TextView) findViewById(R.id.tv_package_price);
        mFright = (TextView) findViewById(R.id.tv_fright_price);
        mFirstOrderTv = (TextView) findViewById(R.id.tv_first_order);
        mHongbaoTv = (TextView) findViewById(R.id.tv_hongbao);
        mOrderDish = (ListViewForScrollView) findViewById(R.id.lv_order_dish);
        // The adapter stays empty until a successful detail reply passes it the product list
        // through setDatas.
        mAdapter = new OrderDishAdapter(this);
        mOrderDish.setAdapter(mAdapter);
        mOrderType = (ImageView) findViewById(R.id.iv_order_type);
        mScrollView = (PullToRefreshScrollView) findViewById(R.id.order_scrollView);
        mContent = (LinearLayout) findViewById(R.id.ll_order_content);
        mBottomLl = (LinearLayout) findViewById(R.id.ll_bottom);





        // Only pull-down is enabled, so the empty onPullUpToRefresh is never reached.
        mScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // The last-updated label is stamped with the time of the pull, not the time the
                // reply arrives.
                String label = DateUtils.formatDateTime(OrderDetailsActivity.this, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // A false isFirst skips the loading overlay, since the pull-to-refresh header
                // already shows progress.
                requestData("staff/order/detail",orderID,false);
                // The refresh indicator is closed through FinishRefresh right after the request is
                // sent, without waiting for the reply.
                new FinishRefresh().execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
            }

        });

        // First load shows the blocking overlay; mContent and mBottomLl are made visible only when
        // a detail reply arrives.
        requestData("staff/order/detail",orderID,true);
    }

    /**
     * The background step does nothing, so onPostExecute runs onRefreshComplete on the main thread
     * as a later message, outside the refresh listener call.
     */
    public class FinishRefresh extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mScrollView.onRefreshComplete();
        }
    }
    /**
     * Wraps the order id in a JSON string sent as the form field "data", and registers this
     * activity as the callback, so the reply is routed by this url. A JSONException is only
     * printed, and the request is still sent with whatever the object holds.
     */
    public void requestData(String url,String orderId,boolean isFirst){
        if(isFirst){
            ProgressHUD.showLoadingMessage(this, getString(R.string.正在加载), false);
        }
        RequestParams params = new RequestParams(this);

        JSONObject obj = new JSONObject();
        try {
            obj.put("order_id",orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data  = obj.toString();
        params.put("data",data);
        HttpUtil.post(url, params, this);
    }

    @Override
    public void onSuccesOperation(String url, final ApiResponse apiResponse) {
        // Cases match the exact URL strings passed to HttpUtil.post; any other URL is ignored.
        switch (url){
            case "staff/order/detail":
                // Dismissing also runs after a pull refresh, where no overlay was shown.
                ProgressHUD.dismiss();
                // Content is revealed before the error check, so a failed reply still shows the
                // screen, with earlier or empty values.
                mContent.setVisibility(View.VISIBLE);
                mBottomLl.setVisibility(View.VISIBLE);
                // The error code is compared as the string "0"; a null error field would throw
                // here.
                if(apiResponse.error.equals("0")){
                    final DataInfos data = apiResponse.data;
                    final OrderInfos order = data.order;

                    final ShopInfos shop = order.shop;

                    List<Product> products = order.products;
                    mAdapter.setDatas(products);
                    mAdapter.notifyDataSetChanged();

                    mCustomerName.setText(order.contact);
                    mCustomerPhone.setText(order.mobile);

                    mOrderStatus.setText(order.order_status_label);
                    mcustomerAddress.setText(order.addr);
                    mOrderID.setText(order.order_id);
                    // A pei_type other than "1" or "2" leaves the icon unchanged.
                    if(order.pei_type.equals("1")){
                        mOrderType.setImageResource(R.mipmap.icon_send);
                    }else if(order.pei_type.equals("2")){
                        mOrderType.setImageResource(R.mipmap.icon_angent);
                    }
                    // Customer-to-shop distance comes from the order and shop coordinates; any
                    // null or non-numeric lat or lng throws NumberFormatException.
                    String distance = Utils.getShortDistance(Double.parseDouble(order.lat), Double.parseDouble(order.lng),Double.parseDouble(shop.lat), Double.parseDouble(shop.lng));
                    mCustomerDistance.setText(getString(R.string.距商家)+ distance);
                    // Shop-to-staff distance uses the location held in Global.latitude and
                    // Global.longitude.
                    String shopDistance = Utils.getShortDistance(Double.parseDouble(shop.lat), Double.parseDouble(shop.lng), Global.latitude, Global.longitude);
                    mShopDistance.setText(getString(R.string.距你)+shopDistance);
                    String time = Utils.convertDate(order.dateline , "yyyy-MM-dd HH:mm");
                    mDateTime.setText(time);
                    // An empty pei_time or one of "0" means no time was set, so the "as soon as
                    // possible" text is shown instead.
                    if(!Utils.isEmpty(order.pei_time) && !"0".equals(order.pei_time)){
                        mPeiTiem.setText(getString(R.string.送达时间,order.pei_time));
                    }else {
                        mPeiTiem.setText(R.string.送达时间尽快);
                    }
                    mShopName.setText(shop.title);
                    mShopAddress.setText(shop.addr);
                    mNote.setText(order.note);
                    mShopNameTv.setText(shop.title);
                    mShopPhone.setText(shop.phone);
                    mPeiAmount.setText(order.pei_amount);
                    mPackagePrice.setText("￥"+order.package_price);
                    mFright.setText("￥"+order.freight);
                    mTotalMoney.setText("￥"+order.amount);
                    // Settlement is amount minus hongbao minus first_youhui, in decimal. For example,
                    // "30.00" - "5" - "3" shows "￥22.00". All three fields must parse as numbers;
                    // null or non-numeric text throws here.
                    mSettmentPrice.setText("￥"+new BigDecimal(order.amount).subtract(new BigDecimal(order.hongbao)).subtract(new BigDecimal(order.first_youhui)));
                    // The label shows only a positive first-order discount; the int cast
                    // truncates, so "3.5" shows 3.
                    if(Double.parseDouble(order.first_youhui) > 0){
                        mFirstOrderTv.setVisibility(View.VISIBLE);
                        int firstYouHui = (int) Double.parseDouble(order.first_youhui);
                       mFirstOrderTv.setText(getString(R.string.首单立减 , firstYouHui));
                    }else {
                        mFirstOrderTv.setVisibility(View.GONE);
                    }
                    // Same pattern for the hongbao deduction; for example "5.80" is shown as 5.
                    if(Double.parseDouble(order.hongbao) > 0){
                        mHongbaoTv.setVisibility(View.VISIBLE);
                        int hongBao = (int) Double.parseDouble(order.hongbao);
                        mHongbaoTv.setText(hongBao + getString(R.string.红包抵扣));
                    }else {
                        mHongbaoTv.setVisibility(View.GONE);
                    }

                    // An order is claimable only while staff_id is "0", in one of three cases:
                    // pei_type "1" with status "1" or "2"; pei_type "2" with status "0",
                    // online_pay "1" and pay_status "0" or "1"; or pei_type "2" with status "0"
                    // and online_pay "0". Otherwise the button is orange only when the order
                    // belongs to User.staff_id, in status "1"/"2" (start) or "3" (finish). For
                    // example, pei_type "2", status "0", online_pay "0", staff_id "0" gives the
                    // claim label.
                    if(("1".equals(order.pei_type) && ("1".equals(order.order_status) || "2".equals(order.order_status)) && "0".equals(order.staff_id))
                            || ("2".equals(order.pei_type) && "0".equals(order.order_status) && "1".equals(order.online_pay) && ("1".equals(order.pay_status) || "0".equals(order.pay_status)) && "0".equals(order.staff_id))
                            || ("2".equals(order.pei_type) && "0".equals(order.order_status) && "0".equals(order.online_pay) && "0".equals(order.staff_id))){

                            orderBtn.setText(R.string.接单);
                        orderBtn.setBackgroundResource(R.drawable.orange_btn_bg);
                    }else if(("2".equals(order.order_status) || "1".equals(order.order_status))&& User.staff_id.equals(order.staff_id)){
                        orderBtn.setText(R.string.开始配送);
                        orderBtn.setBackgroundResource(R.drawable.orange_btn_bg);
                    }else if("3".equals(order.order_status) && User.staff_id.equals(order.staff_id)){
                        orderBtn.setText(R.string.完成配送);
                        orderBtn.setBackgroundResource(R.drawable.orange_btn_bg);
                    }else {
                        orderBtn.setText(order.order_status_label);
                        orderBtn.setBackgroundResource(R.drawable.gray_btn_bg);
                    }


                    // The listeners are replaced on each successful load, so the call buttons, the
                    // action button and the map button act on the most recently fetched order.
                    mShopCall.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialPhone(getString(R.string.拨打商家电话),shop.phone);
                        }
                    });
                    orderBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // These conditions must stay identical to those that set the button
                            // text above; otherwise the label and the request it sends would
                            // disagree.
                            if(("1".equals(order.pei_type) && ("1".equals(order.order_status) || "2".equals(order.order_status)) && "0".equals(order.staff_id))
                                    || ("2".equals(order.pei_type) && "0".equals(order.order_status) && "1".equals(order.online_pay) && ("1".equals(order.pay_status) || "0".equals(order.pay_status)) && "0".equals(order.staff_id))
                                    || ("2".equals(order.pei_type) && "0".equals(order.order_status) && "0".equals(order.online_pay) && "0".equals(order.staff_id))){
                                // Claiming goes through requestJieDan; start and finish both go
                                // through requestSend with different endpoints.
                                requestJieDan("staff/order/qiang" ,order.order_id);
                            }else if(("2".equals(order.order_status) || "1".equals(order.order_status)) && User.staff_id.equals(order.staff_id)){
                                requestSend("staff/order/pei",order.order_id);
                            }else if("3".equals(order.order_status) && User.staff_id.equals(order.staff_id)){
                                requestSend("staff/order/delivered",order.order_id);
                            }

                        }
                    });
                    mCustomerCall.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialPhone(getString(R.string.拨打客户电话),order.mobile);
                        }
                    });

                    mapBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(OrderDetailsActivity.this,MapRoadActivity.class);
                            Bundle bundle=new Bundle();
                            // The whole order is handed to MapRoadActivity as a serializable extra
                            // under "order".
                            bundle.putSerializable("order", order);
                            i.putExtras(bundle);
                            startActivity(i);
                        }
                    });



                }else {
                    // The fields keep whatever the previous successful load put there.
                    ProgressHUD.showErrorMessage(this, getString(R.string.加载数据失败));
                }
                break;
            // On success of any action, a tip is shown and the detail is reloaded without the
            // overlay, so the button moves to its next state. On failure, the server's message is
            // shown.
            case "staff/order/qiang":
                ProgressHUD.dismiss();

                if(apiResponse.error.equals("0")){
                    Utils.tipDialog(this,getString(R.string.接单成功));
                    requestData("staff/order/detail",orderID,false);
                }else {
                    Utils.tipDialog(this,apiResponse.message);
                }
                break;
            // Start-delivery reply, handled like the claim reply.
            case "staff/order/pei":
                ProgressHUD.dismiss();
                if(apiResponse.error.equals("0")){
                    Utils.tipDialog(this,getString(R.string.开始配送));
                    requestData("staff/order/detail",orderID,false);
                }else {
                    Utils.tipDialog(this,apiResponse.message);
                }
                break;
            // Delivered reply; after a reload in status "3" the button leaves the orange states.
            case "staff/order/delivered":
                ProgressHUD.dismiss();
                if(apiResponse.error.equals("0")){
                    Utils.tipDialog(this,getString(R.string.完成配送));
                    requestData("staff/order/detail",orderID,false);
                }else {
                    Utils.tipDialog(this,apiResponse.message);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the same "data" body as requestData but always shows the wait overlay; the overlay is
     * dismissed in either callback.
     */
    public void requestJieDan(String url,String orderId){
        ProgressHUD.showLoadingMessage(getContext(),getString(R.string.请稍等),false);
        RequestParams params = new RequestParams(this);

        JSONObject obj = new JSONObject();
        try {
            obj.put("order_id",orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data  = obj.toString();
        params.put("data",data);
        HttpUtil.post(url, params, this);
    }
    /**
     * Same body and overlay as requestJieDan; only the URL passed in differs.
     */
    public void requestSend(String url,String orderId){
        ProgressHUD.showLoadingMessage(getContext(),getString(R.string.请稍等),false);
        RequestParams params = new RequestParams(this);
        JSONObject obj = new JSONObject();
        try {
            obj.put("order_id",orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data  = obj.toString();
        params.put("data",data);
        HttpUtil.post(url, params, this);
    }
    @Override
    public void onFailureOperation(String url) {
        ProgressHUD.dismiss();
        Utils.tipDialog(this,getString(R.string.网络异常));
        switch (url){
            case "staff/order/detail":
                // Only a first load that failed leaves the screen blank; a failed reload keeps it.
                if (mContent.getVisibility() != View.VISIBLE) mScrollView.setVisibility(View.INVISIBLE);
                break;
            default:
                break;

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.title_back:
                finish();
                break;
            default:
                break;
        }
    }
    /**
     * The caption is the title followed by the number and "?". Cancel has no listener, so it only
     * closes the dialog.
     */
    private void dialPhone(String title, String mobile) {
        new ConfirmDialog(this).setCaption(title+ mobile +"?")
                .setNegativeButton(getString(R.string.取消空格), null)
                .setPositiveButton(getString(R.string.确认空格), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_CALL places the call directly, without opening the dialer, and
                        // needs the CALL_PHONE permission; the raw number is appended to "tel:".
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile));
                        startActivity(intent);
                    }
                }).show();
    }
}
