/*
 * Shows the details of one order, named by the "paotui_id" intent extra, and lets the staff member
 * push it through its status steps or settle it, with pull-to-refresh to reload. onCreate reads
 * the id and initView binds the views and sends the first detail request; every server reply comes
 * back through onSuccesOperation or onFailureOperation, keyed by the request path string. A
 * successful detail reply replaces the shared dataInfos field, fills the views and reattaches
 * click listeners that read dataInfos only when clicked. Status changes and settlements post to
 * other paths, and on success trigger a new detail request, so the screen is always redrawn from
 * the server's state. Audio playback goes through MediaManager, which follows the activity's
 * pause, resume and destroy calls.
 */
package com.telrodor.waimai.staff.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.finalteam.okhttpfinal.RequestParams;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.telrodor.waimai.staff.BaseActivity;
import com.telrodor.waimai.staff.Dialog.ConfirmDialog;
import com.telrodor.waimai.staff.Dialog.SettlementDialog;
import com.telrodor.waimai.staff.R;
import com.telrodor.waimai.staff.model.DataInfos;
import com.telrodor.waimai.staff.model.Global;
import com.telrodor.waimai.staff.model.User;
import com.telrodor.waimai.staff.untils.ApiResponse;
import com.telrodor.waimai.staff.untils.HttpUtil;
import com.telrodor.waimai.staff.untils.Utils;
import com.telrodor.waimai.staff.widget.MediaManager;
import com.telrodor.waimai.staff.widget.ProgressHUD;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the click listener for the title back button and as the HTTP callback target passed
 * to HttpUtil.post, so request paths used here must match the case labels in onSuccesOperation
 * exactly.
 */
public class RunOrderDetailsActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Id taken from the launching intent; it drives every detail reload, while status and
     * settlement posts use dataInfos.paotui_id from the last reply instead.
     */
    private String runOrderID;
    private ImageView mBack;
    private TextView mTitle;
    private ImageView mRunOrderTypeIv;
    private TextView mRunOrderIdTv;
    private TextView mOrderLabTv;
    private TextView mGetInfoTv;
    private RelativeLayout mGetContactRl;
    private RelativeLayout mGetTimeRl;
    private TextView mGetNameTv;
    private TextView mGetPhoneTv;
    private ImageView mGetCallIv;
    private TextView mGetTimeTv;
    private TextView mGetAddressTv;
    private TextView mGetHouseTv;
    private TextView mGetdistanceTv;
    private TextView mReceiveInfoTv;
    private TextView mReceiveNameTv;
    private TextView mReceivePhoneTv;
    private TextView mReceiveTimeTv;
    private TextView mReceiveAddressTv;
    private TextView mReceiveHouseTv;
    private ImageView mReceiveCallIv;
    private TextView mReceivedistaceTv;
    private TextView mVoiceTimeTv;
    private TextView mRunContentTv;
    private TextView mSendCostTv;
    private RelativeLayout mManagerDescRl;
    private TextView mManagerMoneyTv;
    private TextView mTotalMoney;
    private Button mRunOrderbtn;
    private Button mRoutebtn;
    private ImageView mPhotoIv;
    private LinearLayout sound_file;
    /**
     * Starts as the layout's animation view; the audio click handler resets its background and
     * rebinds it to the view inside the tapped item, so at most one animation runs at a time.
     */
    private View animView;
    private LinearLayout mTakeDescLl;
    private PullToRefreshScrollView mScrollView;
    /**
     * Last successful detail payload; it is replaced on each reload, and all listeners set in
     * onSuccesOperation read it at click time, so they act on the newest data rather than on the
     * reply that registered them.
     */
    private DataInfos dataInfos;
    /**
     * Held in a field so the positive-button listener can dismiss the dialog it belongs to; each
     * settlement click builds a new one and overwrites it.
     */
    private SettlementDialog dialog;
    private LinearLayout mBttomLl;
    private LinearLayout mContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run_order_details);
        Intent intent=getIntent();
        // getExtras() must be non-null and hold "paotui_id"; the id is stored before initView
        // because initView immediately requests the details with it.
        runOrderID= intent.getExtras().getString("paotui_id");
        initView();
    }

    private void initView() {
        mBack= (ImageView) findViewById(R.id.title_back);
        mBack.setOnClickListener(this);
        mTitle= (TextView) findViewById(R.id.title_name);
        mTitle.setText(R.string.跑腿订单详情);
        mRunOrderTypeIv= (ImageView) findViewById(R.id.iv_run_type);
        mRunOrderIdTv= (TextView) findViewById(R.id.tv_run_order_id);
        mOrderLabTv= (TextView) findViewById(R.id.tv_run_order_lab);
        mGetInfoTv= (TextView) findViewById(R.id.tv_run_get_info);
        mGetContactRl= (RelativeLayout) findViewById(R.id.rl_get_contact);
        mGetTimeRl= (RelativeLayout) findViewById(R.id.rl_get_time);
        mGetNameTv= (TextView) findViewById(R.id.buy_name);
        mGetPhoneTv= (TextView) findViewById(R.id.buy_phone);
        mGetCallIv= (ImageView) findViewById(R.id.iv_buy_call);
        mGetTimeTv= (TextView) findViewById(R.id.tv_buy_time);
        mGetAddressTv= (TextView) findViewById(R.id.buy_address);
        mGetHouseTv= (TextView) findViewById(R.id.tv_buy_house);
        mGetdistanceTv= (TextView) findViewById(R.id.tv_buy_distance);
        mReceiveInfoTv= (TextView) findViewById(R.id.tv_receive_info);
        mReceiveNameTv= (TextView) findViewById(R.id.tv_customer_name);
        mReceivePhoneTv= (TextView) findViewById(R.id.tv_customer_phone);
        mReceiveTimeTv= (TextView) findViewById(R.id.custom_time);
        mReceiveAddressTv= (TextView) findViewById(R.id.customer_address);
        mReceiveHouseTv= (TextView) findViewById(R.id.tv_customer_house);
        mReceiveCallIv= (ImageView) findViewById(R.id.iv_customer_call);
        mReceivedistaceTv= (TextView) findViewById(R.id.tv_receive_distance);
        mVoiceTimeTv= (TextView) findViewById(R.id.tv_voice_time);
        mRunContentTv= (TextView) findViewById(R.id.tv_run_content);
        mSendCostTv= (TextView) findViewById(R.id.tv_send_cost);
        mManagerDescRl= (RelativeLayout) findViewById(R.id.rl_manger_desc);
        mManagerMoneyTv= (TextView) findViewById(R.id.tv_manager_money);
        mTotalMoney= (TextView) findViewById(R.id.tv_total_money);
        mRunOrderbtn= (Button) findViewById(R.id.run_order_btn);
        mRoutebtn= (Button) findViewById(R.id.map_btn);
        mPhotoIv= (ImageView) findViewById(R.id.iv_photo);
        sound_file = (LinearLayout) findViewById(R.id.yuying);
        animView= findViewById(R.id.id_recoder_anim);
        mTakeDescLl= (LinearLayout) findViewById(R.id.ll_take_desc);
        mScrollView= (PullToRefreshScrollView) findViewById(R.id.run_order_scrollView);
        mBttomLl= (LinearLayout) findViewById(R.id.run_ll_bottom);
        mContent= (LinearLayout) findViewById(R.id.ll_run_content);
        // Only pulling down from the top refreshes, so the empty onPullUpToRefresh below is never
        // reached through normal use.
        mScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Builds a date-and-time label for the moment of the pull, with abbreviated month
                // and weekday names, shown as the "last updated" text in the pull header.
                String label = DateUtils.formatDateTime(
                        RunOrderDetailsActivity.this, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);

                refreshView.getLoadingLayoutProxy()
                        .setLastUpdatedLabel(label);
                // Passes false so the blocking loading HUD is not shown again; the pull header
                // already shows progress.
                requestData("staff/paotui/detail", runOrderID, false);
                // The hide of the pull indicator is queued through an AsyncTask whose background
                // step does nothing, so it is not tied to when the detail reply arrives.
                new FinishRefresh().execute();
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ScrollView> refreshView) {

            }
        });

        requestData("staff/paotui/detail", runOrderID, true);
    }

    /**
     * Runs nothing in the background; its only job is to call onRefreshComplete on the main thread
     * after execute() returns.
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
     * Wraps the order id in a JSON object and sends it as the single form field "data", which is
     * the body shape every post in this class uses. isFirst is true only for the initial load, and
     * only then is the loading HUD shown; onSuccesOperation and onFailureOperation both dismiss
     * it.
     */
    public void requestData(String url,String orderID, boolean isFirst) {
        if (isFirst) {
            ProgressHUD.showLoadingMessage(this, this.getString(R.string.加载数据), false);
        }
        RequestParams params = new RequestParams(this);
        JSONObject obj = new JSONObject();
        try {
            obj.put("paotui_id", orderID);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        String data = obj.toString();
        params.put("data",data);
        HttpUtil.post(url,params, this);
    }

    @Override
    public void onSuccesOperation(String url, ApiResponse apiResponse) {
        switch (url){
            case "staff/paotui/detail":
                // The HUD is dismissed and the content and bottom bar are shown whatever the error
                // code, so a failed first load reveals the layout with whatever placeholder text
                // it holds.
                ProgressHUD.dismiss();
                mContent.setVisibility(View.VISIBLE);
                mBttomLl.setVisibility(View.VISIBLE);
                // Only error code "0" fills the views; any other code leaves the previous values
                // in place and shows no message.
                if (apiResponse.error.equals("0")){
                    dataInfos  =  apiResponse.data;
                    // Type "song" shows the pickup contact and time rows and hides the extra fee
                    // row, and the total is just paotui_amount. Every other type hides those rows,
                    // shows danbao_amount, and totals the two amounts.
                    if (dataInfos.type.equals("song")){
                        mRunOrderTypeIv.setImageResource(R.mipmap.icon_help_send);
                        mGetInfoTv.setText(R.string.取货信息);
                        mGetContactRl.setVisibility(View.VISIBLE);
                        mGetTimeRl.setVisibility(View.VISIBLE);
                        mGetNameTv.setText(dataInfos.o_contact);
                        mGetPhoneTv.setText(dataInfos.o_mobile);
                        String getTime= Utils.convertDate(dataInfos.o_time,"yyyy-MM-dd HH:mm");
                        mGetTimeTv.setText(getTime);
                        mManagerDescRl.setVisibility(View.GONE);
                        mTotalMoney.setText("￥"+dataInfos.paotui_amount);
                        mGetCallIv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialPhone(getString(R.string.确定拨打电话), dataInfos.o_mobile);
                            }
                        });

                    }else {
                        mRunOrderTypeIv.setImageResource(R.mipmap.icon_help_buy);
                        mGetInfoTv.setText(R.string.购货信息);
                        mGetContactRl.setVisibility(View.GONE);
                        mGetTimeRl.setVisibility(View.GONE);
                        mManagerDescRl.setVisibility(View.VISIBLE);
                        mManagerMoneyTv.setText("￥"+dataInfos.danbao_amount);
                        // Both amounts must parse as decimal numbers. For example, "5" and "10.5"
                        // give 15.5 shown as "￥15.5", and "5" and "10" give 15.0 shown as "￥15.0",
                        // because a Java double always prints at least one decimal place.
                        double totalMoney= Double.parseDouble(dataInfos.paotui_amount)+Double.parseDouble(dataInfos.danbao_amount);
                        mTotalMoney.setText("￥"+totalMoney);
                    }
                    mRunOrderIdTv.setText(dataInfos.paotui_id);
                    mOrderLabTv.setText(dataInfos.order_status_label);
                    mGetAddressTv.setText(dataInfos.o_addr);
                    // Only o_lat is checked, but o_lng is parsed too, so a payload with a latitude
                    // must also carry a longitude. The distance is measured from these coordinates
                    // to the device position stored in Global, and an empty o_lat hides the whole
                    // block.
                    if(!Utils.isEmpty(dataInfos.o_lat)){
                        String shopDistance = Utils.getShortDistance(Double.parseDouble(dataInfos.o_lat), Double.parseDouble(dataInfos.o_lng),
                                Global.latitude, Global.longitude);
                        mGetdistanceTv.setText(getString(R.string.距你)+shopDistance);
                        mTakeDescLl.setVisibility(View.VISIBLE);
                    }else {
                        mTakeDescLl.setVisibility(View.GONE);
                    }
                    // If o_house is empty the text is left as it is, so on a refresh the old value
                    // stays rather than being cleared; the same holds for addr and house below.
                    if(!Utils.isEmpty(dataInfos.o_house)){
                        mGetHouseTv.setText(dataInfos.o_house);
                    }
                    // Needs both coordinate pairs. The distance is measured between the two
                    // addresses of the order, not from the device, and the label is simply not
                    // updated when either latitude is missing.
                    if(!Utils.isEmpty(dataInfos.o_lat) && !Utils.isEmpty(dataInfos.lat)){
                        String distance = Utils.getShortDistance(Double.parseDouble(dataInfos.lat),Double.parseDouble(dataInfos.lng),
                                Double.parseDouble(dataInfos.o_lat), Double.parseDouble(dataInfos.o_lng));
                        mReceivedistaceTv.setText(getString(R.string.距客户)+distance);
                    }
                    String sendTime= Utils.convertDate(dataInfos.time,"yyyy-MM-dd HH:mm");
                    mReceiveTimeTv.setText(sendTime);
                    mReceiveInfoTv.setText(R.string.收货信息);
                    mReceiveNameTv.setText(dataInfos.contact);
                    mReceivePhoneTv.setText(dataInfos.mobile);
                    mSendCostTv.setText("￥"+dataInfos.paotui_amount);
                    if (!Utils.isEmpty(dataInfos.addr)){
                        mReceiveAddressTv.setText(dataInfos.addr);
                    }
                    if(!Utils.isEmpty(dataInfos.house)){
                        mReceiveHouseTv.setText(dataInfos.house);
                    };
                    mRunContentTv.setText(dataInfos.intro);
                    // The image loads from the media host using the stored file name. The click
                    // handler checks photo again because dataInfos may have been replaced by a
                    // reload since the listener was attached.
                    if (!Utils.isEmpty(dataInfos.photo)){
                        Utils.displayImage("http://www.media-host.example/attachs/" + dataInfos.photo, mPhotoIv);
                        mPhotoIv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if(!Utils.isEmpty(dataInfos.photo)){
                                    Intent intent = new Intent(RunOrderDetailsActivity.this, PhotoViewActivity.class);
                                    intent.putExtra("photo", dataInfos.photo);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.ap1, R.anim.ap2);
                                }
                            }
                        });

                    }
                    // A non-empty voice file name shows the audio row with its length in seconds,
                    // e.g. voice_time "12" gives "12s". Without one the row is hidden, so its
                    // click handler below cannot be reached.
                    if (!Utils.isEmpty(dataInfos.voice)) {
                        sound_file.setVisibility(View.VISIBLE);
                        mVoiceTimeTv.setText(dataInfos.voice_time + "s");
                    }else {
                        sound_file.setVisibility(View.GONE);
                        mVoiceTimeTv.setText(R.string.无);
                    }
                    sound_file.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Stops the look of any earlier animation by restoring the idle
                            // background before binding the view inside the tapped row and
                            // starting the animated drawable.
                            if (animView != null) {
                                animView.setBackgroundResource(R.drawable.audio1_l);
                                animView = null;
                            }

                            animView = v.findViewById(R.id.id_recoder_anim);
                            animView.setBackgroundResource(R.drawable.customer_audio_bg_l);
                            // The cast relies on customer_audio_bg_l being an animation-list
                            // drawable; any other drawable type there would throw
                            // ClassCastException.
                            AnimationDrawable animation = (AnimationDrawable) animView.getBackground();
                            animation.start();

                            // 播放录音
                            sound_file.setClickable(false);
                            MediaManager.playSound("http://www.media-host.example/attachs/" + dataInfos.voice,
                                    new MediaPlayer.OnCompletionListener() {
                                        public void onCompletion(MediaPlayer mp) {
                                            animView.setBackgroundResource(R.drawable.audio1_l);
                                            sound_file.setClickable(true);
                                        }
                                    });
                        }
                    });

                    mReceiveCallIv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialPhone(getString(R.string.确定拨打收货人电话), dataInfos.mobile);
                        }
                    });

                        // Sets the main button's label from the order status, the assigned
                        // staff_id and the type. Status "0" with staff_id "0" offers the first
                        // step; statuses "1"/"2" and "3" apply only when User.staff_id matches the
                        // order's staff_id; status "4" with type "buy" offers settlement whatever
                        // the staff id. Any other combination shows the server's status label on a
                        // gray background. The click handler below repeats these exact conditions,
                        // so a change to one chain must be copied to the other.
                        if ("0".equals(dataInfos.order_status)&&"0".equals(dataInfos.staff_id)){
                            mRunOrderbtn.setText(getString(R.string.接单));
                        }else if (("1".equals(dataInfos.order_status)||"2".equals(dataInfos.order_status))&&User.staff_id.equals(dataInfos.staff_id)&&"song".equals(dataInfos.type)){
                            mRunOrderbtn.setText(getString(R.string.已取件));
                            mRunOrderbtn.setBackgroundResource(R.drawable.orange_btn_bg);
                        }else if ("3".equals(dataInfos.order_status)&&User.staff_id.equals(dataInfos.staff_id)&&"song".equals(dataInfos.type)){
                            mRunOrderbtn.setText(getString(R.string.已送达));
                            mRunOrderbtn.setBackgroundResource(R.drawable.orange_btn_bg);
                        }else if (("1".equals(dataInfos.order_status)||"2".equals(dataInfos.order_status))&&User.staff_id.equals(dataInfos.staff_id)&&"buy".equals(dataInfos.type)){
                            mRunOrderbtn.setText(getString(R.string.已购买));
                            mRunOrderbtn.setBackgroundResource(R.drawable.orange_btn_bg);
                        }else if ("3".equals(dataInfos.order_status)&&User.staff_id.equals(dataInfos.staff_id)&&"buy".equals(dataInfos.type)){
                            mRunOrderbtn.setText(getString(R.string.已送达));
                            mRunOrderbtn.setBackgroundResource(R.drawable.orange_btn_bg);
                        }else if ("4".equals(dataInfos.order_status)&&"buy".equals(dataInfos.type)){
                            mRunOrderbtn.setText(getString(R.string.结算));
                            mRunOrderbtn.setBackgroundResource(R.drawable.orange_btn_bg);
                        }else {
                            mRunOrderbtn.setText(dataInfos.order_status_label);
                            mRunOrderbtn.setBackgroundResource(R.drawable.gray_btn_bg);
                        }

                    // Hands the whole current payload to the map screen as a Serializable extra,
                    // so DataInfos has to stay Serializable for this to compile.
                    mRoutebtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(RunOrderDetailsActivity.this,RunMapRoadActivity.class);
                            Bundle bundle=new Bundle();
                            bundle.putSerializable("dataInfos",dataInfos);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    });

                    // Each branch mirrors the label chain above. "0" posts status "1", "1" or "2"
                    // posts "3", and "3" posts "4" for both types, while "4" on a "buy" order
                    // opens the settlement dialog. For example, a "song" order with status "2"
                    // owned by this user posts {"paotui_id":…, "status":"3"}. When no branch
                    // matches, as for the gray-button case, a click does nothing.
                    mRunOrderbtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if ("0".equals(dataInfos.order_status)&&"0".equals(dataInfos.staff_id)){
                                RequestParams params = new RequestParams(RunOrderDetailsActivity.this);
                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put("paotui_id", dataInfos.paotui_id);
                                    obj.put("status","1");
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                String data = obj.toString();
                                params.put("data",data);
                                HttpUtil.post("staff/paotui/set",params, RunOrderDetailsActivity.this);
                            }else if (("1".equals(dataInfos.order_status)||"2".equals(dataInfos.order_status))&&User.staff_id.equals(dataInfos.staff_id)&&"song".equals(dataInfos.type)){

                                RequestParams params = new RequestParams(RunOrderDetailsActivity.this);
                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put("paotui_id", dataInfos.paotui_id);
                                    obj.put("status","3");
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                String data = obj.toString();
                                params.put("data",data);
                                HttpUtil.post("staff/paotui/set",params, RunOrderDetailsActivity.this);
                            }else if ("3".equals(dataInfos.order_status)&&User.staff_id.equals(dataInfos.staff_id)&&"song".equals(dataInfos.type)){

                                RequestParams params = new RequestParams(RunOrderDetailsActivity.this);
                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put("paotui_id", dataInfos.paotui_id);
                                    obj.put("status","4");
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                String data = obj.toString();
                                params.put("data",data);
                                HttpUtil.post("staff/paotui/set",params, RunOrderDetailsActivity.this);
                            }else if (("1".equals(dataInfos.order_status)||"2".equals(dataInfos.order_status))&&User.staff_id.equals(dataInfos.staff_id)&&"buy".equals(dataInfos.type)){
                                RequestParams params = new RequestParams(RunOrderDetailsActivity.this);
                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put("paotui_id", dataInfos.paotui_id);
                                    obj.put("status","3");
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                String data = obj.toString();
                                params.put("data",data);
                                HttpUtil.post("staff/paotui/set",params, RunOrderDetailsActivity.this);
                            }else if ("3".equals(dataInfos.order_status)&&User.staff_id.equals(dataInfos.staff_id)&&"buy".equals(dataInfos.type)){
                                RequestParams params = new RequestParams(RunOrderDetailsActivity.this);
                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put("paotui_id", dataInfos.paotui_id);
                                    obj.put("status","4");
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                String data = obj.toString();
                                params.put("data",data);
                                HttpUtil.post("staff/paotui/set",params, RunOrderDetailsActivity.this);
                            }else if ("4".equals(dataInfos.order_status)&&"buy".equals(dataInfos.type)){
                                // Passes both amounts so the dialog can show them; the amount
                                // typed into it, not these values, is what gets sent.
                                dialog("结算",dataInfos.paotui_amount,dataInfos.danbao_amount,dataInfos.paotui_id);
                            }

                        }
                    });

                }

                break;

            // A successful status change reloads the details without the HUD, so the button label
            // and listeners are rebuilt from the new status; on failure the server's message is
            // shown and the screen is left as it was.
            case "staff/paotui/set":
                if (apiResponse.error.equals("0")){
                    requestData("staff/paotui/detail", runOrderID, false);
                    Utils.tipDialog(this,getString(R.string.订单成功));
                } else {
                    Utils.tipDialog(this,apiResponse.message);
                }
                break;

            // Reply to the settlement post from dialog(); it is handled the same way as a status
            // change.
            case "staff/paotui/setprice":
                if (apiResponse.error.equals("0")){
                    requestData("staff/paotui/detail", runOrderID, false);
                    Utils.tipDialog(this,getString(R.string.订单成功));
                } else {
                    Utils.tipDialog(this,apiResponse.message);
                }
                break;
             default:
                 break;
        }
    }

    /**
     * Builds a settlement dialog showing the two amounts. On confirm it posts the trimmed text of
     * the dialog's input as "jiesuan_amount" for the given order to "staff/paotui/setprice", and
     * the reply arrives in onSuccesOperation under that path. Nothing here checks the input, so an
     * empty field is sent as an empty string.
     */
    private void dialog(String title, String sendCost, String managerCost,String id) {
        dialog = new SettlementDialog(this,title,sendCost,managerCost);
        final EditText editText = dialog.getEditText();
        dialog.setOnPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RequestParams params = new RequestParams(RunOrderDetailsActivity.this);
                JSONObject obj = new JSONObject();
                try {
                    obj.put("paotui_id", id);
                    obj.put("jiesuan_amount", editText.getText().toString().trim());
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                String data = obj.toString();
                params.put("data",data);
                HttpUtil.post("staff/paotui/setprice", params, RunOrderDetailsActivity.this);

                // The dialog closes as soon as the request is sent, before any reply; the result
                // appears later as a tip dialog.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onFailureOperation(String url) {
        ProgressHUD.dismiss();
        Utils.tipDialog(this,getString(R.string.网络异常));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing with the activity keeps audio from playing while the screen is hidden; onResume
        // continues it and onDestroy frees the player.
        MediaManager.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MediaManager.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MediaManager.release();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Asks for confirmation first, using the caption title + number + "?". The cancel button
     * passes a null listener, and the confirm button starts ACTION_CALL, which dials at once
     * rather than opening the dialer and needs the CALL_PHONE permission.
     */
    private void dialPhone(String title, String mobile) {
        new ConfirmDialog(this).setCaption(title + mobile + "?")
                .setNegativeButton(this.getString(R.string.取消空格), null)
                .setPositiveButton(this.getString(R.string.确认空格),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(
                                        Intent.ACTION_CALL,
                                        Uri.parse("tel:" + mobile));
                                startActivity(intent);
                            }
                        }).show();
    }
}
