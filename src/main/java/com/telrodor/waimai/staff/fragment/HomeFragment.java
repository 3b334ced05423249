/*
 * Shows a staff member's order counts, unread-message badge and identity-verification banner, and
 * sends taps on its tiles to other screens or to the host activity's order and count views. Each
 * refresh posts a staff/info request. The success callback copies the reply into the static User,
 * Global and StaffInfo fields, hands the user to AccountInfo, and redraws the counts, badge and
 * banner. Refreshes come from view creation, onResume, pull-down and any RefreshEvent carrying
 * "order_ok". EventBus registration spans onCreate to onDestroy, while the chat broadcast receiver
 * lives from initView to onDestroyView.
 */
package com.telrodor.waimai.staff.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.finalteam.okhttpfinal.RequestParams;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.telrodor.waimai.staff.BaseFragment;
import com.telrodor.waimai.staff.MainActivity;
import com.telrodor.waimai.staff.R;
import com.telrodor.waimai.staff.activity.IdentityAuth;
import com.telrodor.waimai.staff.activity.MessageActivity;
import com.telrodor.waimai.staff.activity.MoneyCenterActivity;
import com.telrodor.waimai.staff.activity.PersonCenterActivity;
import com.telrodor.waimai.staff.activity.SetUpActivity;
import com.telrodor.waimai.staff.model.AccountInfo;
import com.telrodor.waimai.staff.model.DataInfos;
import com.telrodor.waimai.staff.model.Global;
import com.telrodor.waimai.staff.model.RefreshEvent;
import com.telrodor.waimai.staff.model.StaffInfo;
import com.telrodor.waimai.staff.model.User;
import com.telrodor.waimai.staff.untils.ApiResponse;
import com.telrodor.waimai.staff.untils.HttpUtil;
import com.telrodor.waimai.staff.widget.ProgressHUD;

import io.rong.imkit.RongIM;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class HomeFragment extends BaseFragment implements View.OnClickListener{

  //消息广播相关
  public static final String MESSAGE_RECEIVED_ACTION = "com.jianghu.staff.RongIM.ACTION";
  /**
   * Extra key read by MessageReceiver; only the value "yes" changes the chat icon, and any other
   * value leaves it untouched.
   */
  public static final String KEY_MESSAGE = "message";
  /**
   * Created in registerMessageReceiver and unregistered in onDestroyView, so each view creation
   * registers a fresh instance on the host activity.
   */
  private MessageReceiver mMessageReceiver;

  private LinearLayout mNewOrderLl;
  private LinearLayout mWaitOdrerLl;
  private LinearLayout mCompleteLl;
  private RelativeLayout mOrderCenter;
  private RelativeLayout mMoneyCenter;
  private RelativeLayout mCountCenter;

  private RelativeLayout mPersonCenter;

  private ImageView mSetUp;
  private ImageView mchat;

  private RelativeLayout mCardDesc;
  private TextView mCardStatus;
  private TextView mTip;
  private TextView mNewOrderEt;

  private TextView mWaitDetailOrderEt;
  private TextView mCompleteEt;
  private TextView mHomeTip;
  private RelativeLayout mMessageNotify;

  private TextView mMsgNumTv;

  private Context context;

  private PullToRefreshScrollView mScrollView;


  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Paired with the unregister call in onDestroy, so RefreshEvents are delivered for the whole
    // fragment lifetime rather than only while the view exists.
    EventBus.getDefault().register(this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_home,null);
    initView(view);
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Refetches on every return to the foreground. Together with the call at the end of initView,
    // a newly created view triggers two staff/info requests.
    requestData("staff/info", false);
  }

  private void initView(View view) {
    //待接订单
    mNewOrderLl = (LinearLayout) view.findViewById(R.id.ll_new_order);
    mNewOrderLl.setOnClickListener(this);
    //待配送
    mWaitOdrerLl = (LinearLayout) view.findViewById(R.id.ll_wait_deal);
    mWaitOdrerLl.setOnClickListener(this);
    //完成配送
    mCompleteLl = (LinearLayout) view.findViewById(R.id.ll_complete_order);
    mCompleteLl.setOnClickListener(this);
    //订单中心
    mOrderCenter = (RelativeLayout) view.findViewById(R.id.rl_order_center);
    mOrderCenter.setOnClickListener(this);
    //余额中心
    mMoneyCenter = (RelativeLayout) view.findViewById(R.id.rl_money_center);
    mMoneyCenter.setOnClickListener(this);
    //接单量
    mCountCenter = (RelativeLayout) view.findViewById(R.id.rl_count_center);
    mCountCenter.setOnClickListener(this);
    //聊天
    mchat = (ImageView) view.findViewById(R.id.icon_chat);
    mchat.setOnClickListener(this);
    //注册聊天消息接收广播
    registerMessageReceiver();
    //设置
    mSetUp = (ImageView) view.findViewById(R.id.iv_set_up);
    mSetUp.setOnClickListener(this);
    //个人中心
    mPersonCenter = (RelativeLayout) view.findViewById(R.id.rl_person_center);
    mPersonCenter.setOnClickListener(this);
    //绑定信息提示
    mCardDesc = (RelativeLayout) view.findViewById(R.id.rl_card_desc);
    mCardStatus = (TextView) view.findViewById(R.id.tv_card_status);
    mTip = (TextView) view.findViewById(R.id.tv_note);
    //msg
    mMessageNotify = (RelativeLayout) view.findViewById(R.id.rl_message_notify);
    mMessageNotify.setOnClickListener(this);
    mNewOrderEt = (TextView) view.findViewById(R.id.order_jie_count);
    mWaitDetailOrderEt = (TextView) view.findViewById(R.id.order_pei_count);
    mCompleteEt = (TextView) view.findViewById(R.id.order_end_count);
    mMsgNumTv = (TextView) view.findViewById(R.id.msg_number);
    mScrollView = (PullToRefreshScrollView) view.findViewById(R.id.home_scroll);
    // Only pulling down from the top is enabled.
    mScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
    mScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
      @Override
      public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
        // Stamps the loading header with the current date and time in abbreviated form before the
        // refetch starts.
        String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        requestData("staff/info", false);
        // Ends the refresh animation through FinishRefresh, independently of when the staff/info
        // reply arrives.
        new FinishRefresh().execute();
      }

      @Override
      public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {

      }
    });

    requestData("staff/info", false);
  }

  @Override
  public void onClick(View v) {
    // One blank Intent is shared by the branches that start an activity; each branch sets its own
    // target class before calling startActivity.
    Intent i = new Intent();
    switch (v.getId()){

      case R.id.rl_message_notify:
        i.setClass(getContext(), MessageActivity.class);
        startActivity(i);
        break;
      case R.id.icon_chat:
        // Resets the icon to the plain chat image, replacing the new-message image that
        // MessageReceiver may have set.
        mchat.setBackgroundDrawable(getResources().getDrawable(R.mipmap.icon_chat));
        // Opens the conversation list only when a RongIM instance exists; otherwise a toast
        // reports that the service is not started.
        if(RongIM.getInstance() != null){
          RongIM.getInstance().startConversationList(getContext());
        }else {
          Toast.makeText(getActivity(), "服务未启动", Toast.LENGTH_SHORT).show();
        }

        break;
      case R.id.iv_set_up:
        i.setClass(getContext(), SetUpActivity.class);
        startActivity(i);
        break;
      case R.id.ll_new_order:
        // The three order tiles open the host activity's order screen at index 0, 1 or 2, and the
        // order-center row reuses index 0.
        MainActivity.instance.enterOrder(0);
        break;
      case R.id.ll_wait_deal:
        MainActivity.instance.enterOrder(1);
        break;
      case R.id.ll_complete_order:
        MainActivity.instance.enterOrder(2);
          break;
      case R.id.rl_order_center:
        MainActivity.instance.enterOrder(0);
          break;
      case R.id.rl_money_center:
        i.setClass(getContext(), MoneyCenterActivity.class);
        startActivity(i);
        break;
      case R.id.rl_count_center:
        MainActivity.instance.enterCount();
        break;
      case R.id.rl_person_center:
        i.setClass(getContext(), PersonCenterActivity.class);
        startActivity(i);
        break;
      default:
        break;
    }
  }



  /**
   * 提交请求,联网获取数据
   */
  public void requestData(String url, boolean isFirst) {
    // Every call in this class passes false, so none of them shows the loading dialog.
    if (isFirst) { // 显示请求等待对话框
      ProgressHUD.showLoadingMessage(getActivity(), getString(R.string.正在加载), false);
    }
    // The fragment is passed as the callback target. The url string is what onSuccesOperation
    // switches on, and it is also what onFailureOperation receives.
    RequestParams params = new RequestParams(this);
    HttpUtil.post(url, params, this);
  }

  @Override
  public void onSuccesOperation(String url, ApiResponse apiResponse) {
    switch (url){
      case "staff/info":
        // Dismissed before error is checked, so the dialog also closes on error replies.
        ProgressHUD.dismiss();
        // Only error "0" updates anything; any other reply leaves the screen and the stored values
        // unchanged.
        if (apiResponse.error.equals("0")){
          //保存用户信息
          User user = new User();
          User.name = apiResponse.data.name;
          User.face = apiResponse.data.face;
          User.mobile = apiResponse.data.mobile;
          User.token = apiResponse.data.token;
          User.money = apiResponse.data.money;
          User.staff_id = apiResponse.data.staff_id;

          // Global.token receives the same token as User.token.
          Global.token = apiResponse.data.token;
          AccountInfo.getInstance().saveAccount(user);

          DataInfos infos = apiResponse.data;
          //保存人员信息

          StaffInfo.city_id = infos.city_id;
          StaffInfo.city_name = infos.city_name;
          StaffInfo.name = infos.name;
          StaffInfo.mobile = infos.mobile;
          StaffInfo.face = infos.face;
          StaffInfo.money = infos.money;
          StaffInfo.account_type = infos.account_type;
          StaffInfo.account_name = infos.account_name;
          StaffInfo.account_number = infos.account_number;
          StaffInfo.staff_id = infos.staff_id;
          // Any count other than the exact string "0" shows the badge with the server's text, for
          // example "3"; "0" hides it.
          if (!infos.msg_new_count.equals("0")) {
            mMsgNumTv.setVisibility(View.VISIBLE);
            mMsgNumTv.setText(infos.msg_new_count);
          } else {
            mMsgNumTv.setVisibility(View.GONE);
          }
          // The counts are shown as the raw strings from the reply, without being parsed.
          mNewOrderEt.setText(infos.order_jie_count);
          mWaitDetailOrderEt.setText(infos.order_pei_count);
          mCompleteEt.setText(infos.order_end_count);
          // The banner branches on verify_name. With "0", it splits further on verify_status. "1"
          // hides the banner and "2" shows the rejection text. Any other value leaves the banner
          // as it was.
          if (infos.verify_name.equals("0")) {
            // verify_status is compared with the localized resource text. A status that matches
            // neither string changes nothing here.
            if ( infos.verify_status.equals(getString(R.string.未提交身份认证)) ){
              mCardStatus.setText(getString(R.string.未提交身份认证));
              mTip.setText(R.string.请立即认证);
              mCardDesc.setVisibility(View.VISIBLE);
              // The banner opens IdentityAuth in each of the three states that make it visible.
              mCardDesc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  Intent i = new Intent(getContext(), IdentityAuth.class);
                  startActivity(i);
                }
              });
            }else if (infos.verify_status.equals(getString(R.string.已提交身份认证))){
              mCardStatus.setText(getString(R.string.等待审核));
              mTip.setText(getString(R.string.等待审核耐心等待));
              mCardDesc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  Intent i = new Intent(getContext(), IdentityAuth.class);
                  startActivity(i);
                }
              });
              mCardDesc.setVisibility(View.VISIBLE);
            }
          }
          if (infos.verify_name.equals("1")) {
            mCardStatus.setText(getString(R.string.已认证));
            mCardDesc.setVisibility(View.GONE);
          }
          if (infos.verify_name.equals("2")){
            mCardStatus.setText(getString(R.string.拒绝));
            mTip.setText(getString(R.string.重新认证));
            mCardDesc.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                Intent i = new Intent(getContext(), IdentityAuth.class);
                startActivity(i);
              }
            });
            mCardDesc.setVisibility(View.VISIBLE);
          }
        }
      break;
      default:
        break;
    }
  }

  @Subscribe
  public void onEventMainThread(RefreshEvent event){
    // Only the "order_ok" message triggers a refetch; other RefreshEvent messages are ignored.
    if (event.getmMsg().equals("order_ok")){
      requestData("staff/info", false);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    EventBus.getDefault().unregister(this);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Must be on the same activity that registerMessageReceiver used, which runs once per
    // onCreateView.
    getActivity().unregisterReceiver(mMessageReceiver);
  }

  @Override
  public void onFailureOperation(String url) {
    // Closes any loading dialog and shows the network-error toast for every url.
    ProgressHUD.dismiss();
    Toast.makeText(getContext(), "网络可能异常，请检查网络", Toast.LENGTH_SHORT).show();
  }


  /**
   * Does nothing in the background. Its only effect is that onPostExecute runs on the main thread,
   * where the pull-to-refresh header is told the refresh is finished.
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


  public void registerMessageReceiver() {
    mMessageReceiver = new MessageReceiver();
    IntentFilter filter = new IntentFilter();
    // The high priority puts this receiver ahead of lower-priority ones when this action is sent
    // as an ordered broadcast.
    filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
    filter.addAction(MESSAGE_RECEIVED_ACTION);
    getActivity().registerReceiver(mMessageReceiver, filter);
  }

  /**
   * 消息接收
   */
  class MessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Guards against other actions, even though the filter admits only this one.
      if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
        if(intent.getStringExtra(KEY_MESSAGE).equals("yes")){
          mchat.setBackgroundDrawable(getResources().getDrawable(R.mipmap.icon_havemsg));
        }
      }
    }
  }
}
