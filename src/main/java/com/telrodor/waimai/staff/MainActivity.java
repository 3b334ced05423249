/*
 * Runs the staff app's main screen, a four-page pager whose bottom tabs are highlighted to match
 * the current page. On creation it starts the location service and starts or stops the
 * order-reminder service by preference. It also posts an upgrade check whose reply reaches
 * onSuccesOperation, where version names are compared and a download prompt may appear. It
 * registers a receiver that turns new-order or reminder broadcasts into a status-bar notification
 * and a RefreshEvent. The static instance and the receiver live from onCreate to onDestroy.
 */
package com.telrodor.waimai.staff;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.finalteam.okhttpfinal.RequestParams;

import com.telrodor.waimai.staff.activity.CheckPermissionsActivity;
import com.telrodor.waimai.staff.activity.MessageActivity;
import com.telrodor.waimai.staff.adapter.MainPagerAdapter;
import com.telrodor.waimai.staff.fragment.OrderFragment;
import com.telrodor.waimai.staff.model.RefreshEvent;
import com.telrodor.waimai.staff.notification.JianghuService;
import com.telrodor.waimai.staff.notification.LocationService;
import com.telrodor.waimai.staff.untils.ApiResponse;
import com.telrodor.waimai.staff.untils.HttpUtil;
import com.telrodor.waimai.staff.widget.AlertDialogios;
import com.telrodor.waimai.staff.widget.MyApplication;
import com.telrodor.waimai.staff.widget.NoSlideViewPager;

import org.greenrobot.eventbus.EventBus;

public class MainActivity  extends  CheckPermissionsActivity implements View.OnClickListener{
	private LinearLayout home_page,order_page,count_page,run_page;
	private ImageView mHomeIv, mOrderIv,mRunIv,mCountIv;
	private TextView mHomeTv, mOrderTv,mRunTv,mCountTv;
	NoSlideViewPager viewPager;
    private  int CURRENTPAGE = 0;
	private MainPagerAdapter adapter;
	/**
	 * Points at the live activity from onCreate until onDestroy and is null outside that span, so
	 * callers elsewhere must check it.
	 */
	public static MainActivity instance=null;
	NotificationManager manager; 
    public MyApplication app=MyApplication.getInstance();
    private SharedPreferences sharedPreferences;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		instance=this;
		app.addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The same preferences file supplies isOrderRemind in init and isVibrate in
		// sendNotification.
		sharedPreferences = getSharedPreferences("SettingData",MODE_PRIVATE) ;//数据存储
		init();
       // The URL also serves as the operation name, and onSuccesOperation matches this exact
       // string.
       requstUpdate("app/checkupgrade") ;
	}
	@Override
	protected void onResume() {
		super.onResume();

	}
    
    /**
     * 有新版本时显示升级提示的dialog
     */
    protected void showUpdateDialog(){    
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("发现新版本");
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {   
            @Override
            public void onCancel(DialogInterface dialog) {
            	dialog.dismiss();
            }     
        });
        // mStaffInfo is null until a successful upgrade reply fills it.
        builder.setMessage(mStaffInfo);
        builder.setPositiveButton("立刻升级", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String sdStatus = Environment.getExternalStorageState();
                if(!sdStatus.equals(Environment.MEDIA_MOUNTED)){  
                    Toast.makeText(MainActivity.this, "没有sdcard，请安装上再试", Toast.LENGTH_SHORT).show();  
                    return ;   
                } 
            }
        });


        builder.setNegativeButton("下次再说", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                //取消版本更新的正常提示
                dialog.dismiss();
            }
        });
        builder.show();
    }  

  
    
    /**
     * 获取当前程序的版本名
     */
    private String getVersionName(){
        //获取packagemanager的实例
        PackageManager packageManager = getPackageManager();
        //getPackageName()是当前应用的包名
        PackageInfo packInfo = null;
		// Stays empty if the package lookup throws.
		String version = "";
		try {
			packInfo = packageManager.getPackageInfo(getContext().getPackageName(),0);
			 version = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
       
        return version;
    }
    
    public void requstUpdate(String url)
	{
		// The activity is passed both to the request parameters and as the handler of the reply.
		RequestParams params = new RequestParams(this);
		HttpUtil.post(url, params, this);
	}
    
	/**
	 * 初始化所需数据
	 */
	private void init(){
		instance=this;
		startService(new Intent(this, LocationService.class));
		// The reminder service runs only when isOrderRemind is true, with false as the default;
		// otherwise it is stopped, which also shuts down an instance started earlier.
		if(sharedPreferences.getBoolean("isOrderRemind", false)){
			Intent i = new Intent();
			i.setClass(this, JianghuService.class);
			startService(i);
		}else{
			Intent i = new Intent();
			i.setClass(this, JianghuService.class);
			stopService(i);
		}
		manager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		viewPager = (NoSlideViewPager) findViewById(R.id.viewPager);
		home_page=(LinearLayout)findViewById(R.id.home_page);
		order_page=(LinearLayout)findViewById(R.id.order_page);
		count_page=(LinearLayout)findViewById(R.id.count_page);
		run_page=(LinearLayout)findViewById(R.id.run_page);
		mHomeIv = (ImageView) findViewById(R.id.img_home);
		mOrderIv = (ImageView) findViewById(R.id.img_order);
		mRunIv = (ImageView) findViewById(R.id.img_run);
		mCountIv=(ImageView) findViewById(R.id.img_count);
		mHomeTv = (TextView) findViewById(R.id.txt_home);
		mOrderTv = (TextView) findViewById(R.id.txt_order);
		mRunTv = (TextView) findViewById(R.id.txt_run);
		mCountTv=(TextView) findViewById(R.id.txt_count);
		//加载适配器
		adapter = new MainPagerAdapter(getSupportFragmentManager());
		//viewPager绑定适配器
		viewPager.setAdapter(adapter);
		//预加载其余页面
		viewPager.setOffscreenPageLimit(3);
		/*页面的改变监听事件*/
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			// Both tab clicks and code that changes the page reach the highlight through this
			// listener; onClick itself never calls show.
			@Override
			public void onPageSelected(int num) {
				//相对应的点击更改选中的tab
				show(num);
			}
		});
		// Page 0 is already current, so this call fires no onPageSelected, and the highlight has
		// to be set by hand next.
		viewPager.setCurrentItem(CURRENTPAGE,false);
		//手动调用设置选中tab
		show(CURRENTPAGE);
		//tab注册点击事件
		home_page.setOnClickListener(this);
		order_page.setOnClickListener(this);
		count_page.setOnClickListener(this);
		run_page.setOnClickListener(this);
		/**
	     * 注册广播用于处理新订单提示
	     */
	    registerMessageReceiver();  // used for receive msg
        
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance=null;
		// 停止定位
		stopService(new Intent(this, LocationService.class));
		// The receiver is registered only in init, and it is released here together with both
		// services. JianghuService is stopped whatever the preference says.
		unregisterReceiver(mMessageReceiver);
		Intent i = new Intent();
		i.setClass(this, JianghuService.class);
		stopService(i);
	}
	/**
	 * These fields are filled from the upgrade reply; mDownUrl is read later, when the update
	 * button is tapped.
	 */
	private  String mStaffInfo = null;
	private  String mVersion=null;
	private  String mDownUrl = null;
	@Override
	public void onSuccesOperation(String operation, ApiResponse apiResponse)
	{
		// 请求网络成功的处理方法
		String oldversion= getVersion();
		  switch (operation) {
		  case "app/checkupgrade":
		  // Only error "0" is handled; any other code, like onFailureOperation, shows nothing.
		  if (apiResponse.error.equals("0"))
			{		
				mVersion=apiResponse.data.staff_version;
				mDownUrl=apiResponse.data.staff_download;
				mStaffInfo=apiResponse.data.staff_intro;
				// A positive result means the server version is newer. For example, server "2.0"
				// against installed "1.9.9" gives 2-1=1, so the prompt appears. If getVersion fell
				// back to "0", any positive server version triggers it.
				if (compareVersion(mVersion, oldversion)>0) {
					new AlertDialogios(this).builder().setTitle("检测到有新的版本").setMsg(mStaffInfo).setPositiveButton("立即更新", new View.OnClickListener() {
				          public void onClick(View v) {
				              // Opens the download URL with whatever app handles ACTION_VIEW for
				              // it.
				              Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mDownUrl));
				              startActivity(intent);
				          }
				  }).setNegativeButton("暂不更新", new View.OnClickListener() {
					  public void onClick(View v) {
					  }
					  }).show();	 
				}
			}
		    break;
		  default:
			  break;
		  }
	}

	@Override
	public void onFailureOperation(String operation)
	{
		// 请求网络失败的处理方法
	}

	/**
	 * 切换对应的tab
	 * @param postion 对应的界面
	 */
	private void show(int postion) {
		// Each tab is drawn pressed and in the theme color only when its index equals postion; a
		// value outside 0-3 leaves all four unselected.
		mHomeIv.setImageResource(postion == 0 ? R.mipmap.icon_home_press : R.mipmap.icon_home);
		mHomeTv.setTextColor(getResources().getColor(postion == 0 ? R.color.theme_color : R.color.tab_txt_color_default));
		mOrderIv.setImageResource(postion == 1 ? R.mipmap.icon_order_press : R.mipmap.icon_order);
		mOrderTv.setTextColor(getResources().getColor(postion == 1 ? R.color.theme_color : R.color.tab_txt_color_default));
		mRunIv.setImageResource(postion == 2 ? R.mipmap.icon_run_press : R.mipmap.icon_run);
		mRunTv.setTextColor(getResources().getColor(postion == 2 ? R.color.theme_color : R.color.tab_txt_color_default));
		mCountIv.setImageResource(postion == 3 ? R.mipmap.icon_count_press:R.mipmap.icon_count);
		mCountTv.setTextColor(getResources().getColor(postion == 3 ? R.color.theme_color : R.color.tab_txt_color_default));
	}

	@Override
	public void onClick(View v) {
		// Only the page changes here; the tab highlight follows through the onPageSelected
		// listener.
		switch (v.getId()) {
		case R.id.home_page:
			//设置当前页面
			CURRENTPAGE = 0;
			viewPager.setCurrentItem(CURRENTPAGE,false);
			break;
		case R.id.order_page:
			CURRENTPAGE = 1;
			viewPager.setCurrentItem(CURRENTPAGE,false);
			break;
		case R.id.run_page:
			CURRENTPAGE = 2;
			viewPager.setCurrentItem(CURRENTPAGE,false);
			break;
		case R.id.count_page:
			CURRENTPAGE = 3;
			viewPager.setCurrentItem(CURRENTPAGE,false);
			break;
			
		}
	}
  public void enterOrder(int index){
	  CURRENTPAGE = 1;
		viewPager.setCurrentItem(CURRENTPAGE,false);
		// This relies on OrderFragment.instance being non-null, so the order page must already
		// have been created by the pager.
		OrderFragment.instance.selectTab(index);
  }
	public void enterCount() {
		CURRENTPAGE = 3;
		viewPager.setCurrentItem(CURRENTPAGE,false);
	}
	/**
     * 接收推送的提示信息，表示有订单信息，需要提醒
     * @param messge
     */
	private void sendNotification (String tag,String messge) {  
        Intent i = new Intent(getApplication(), MessageActivity.class);
        // MessageActivity opens on its first page; CLEAR_TOP drops activities above an existing
        // MessageActivity.
        i.putExtra("status", 0);  //开始显示页的位置
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// With request code 0 and FLAG_UPDATE_CURRENT, each new notification overwrites the extras
		// of the previous pending intent instead of making another.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
	    Notification.Builder builder=new Notification.Builder(this);
	    builder.setSmallIcon(R.mipmap.ic_launcher);
	    builder.setTicker("新消息来啦");//状态栏的短暂提示
	    builder.setWhen(System.currentTimeMillis());//这是通知生成的时间    
	    builder.setAutoCancel(true);//用户点击后自动清除
	    // Vibration is added only when isVibrate is set; the default is off.
	    if (sharedPreferences.getBoolean("isVibrate", false)) {
	    	 builder.setDefaults(Notification.DEFAULT_VIBRATE);	
		}  
	    Uri sound = Uri.parse("android.resource://" +getPackageName() + "/raw/sound");
		builder.setSound(sound);
	    // Tag "new_order" selects the new-order title, and any other tag the reminder title.
	    // messge is the count, so "3" gives a title of three new orders.
	    if(tag.equals("new_order"))
	        builder.setContentTitle("您有新订单" + messge + "个，快点接单吧");
        else
	        builder.setContentTitle("您有新催单" + messge + "个，快点处理吧");//通知的主体
	    builder.setContentIntent(contentIntent);   
	    // The fixed id 1 makes each notification replace the previous one instead of stacking.
	    manager.notify(1,builder.build());   
       
        // Subscribers to the default EventBus receive "order_ok" so they can reload order data.
        EventBus.getDefault().post(new RefreshEvent("order_ok"));
	}
	/**
	 * 注册广播用于处理新订单提示
	 */
	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// For ordered broadcasts, a priority of 1000 places this receiver ahead of lower-priority
		// ones.
		filter.setPriority(1000);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		registerReceiver(mMessageReceiver, filter);
	}
	/**
	 * 接收新订单或催单消息，写入通知栏提醒配送员
	 *
	 */
	class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter already restricts the action, and this check repeats it before the extras
			// are read.
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				String messge = intent.getStringExtra(KEY_MESSAGE);
				String tag = intent.getStringExtra(KEY_TAG);
				sendNotification(tag, messge);// 写入通知栏
			}
		}
	}
	/**
	 * Senders must use exactly this action string and these two extra keys for onReceive to act.
	 */
	public static final String MESSAGE_RECEIVED_ACTION = "com.jianghu.staff.MESSAGE_RECEIVED_ACTION";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_TAG = "tag";
	private MessageReceiver mMessageReceiver;
	/**
	 * Holds the time of the last back press; 0 means there has been none yet.
	 */
	private long time=0;// 双击退出应用程序
	@Override
	public void onBackPressed() {
		long temp = System.currentTimeMillis();
		// Presses at t and t+1500 ms finish the activity. A second press at t+2500 ms only resets
		// time to the new press and shows the toast again.
		if (time != 0 && temp - time <= 2000) {
			finish();
		} else {
			time = temp;
			Toast.makeText(this, "再按一次退出配送端", Toast.LENGTH_SHORT).show();
		}
	}
	// 获取程序的版本名
	public String getVersion() {
		// The version falls back to "0" when the lookup throws, so any server version above zero
		// counts as newer.
		String version = "0";
		PackageManager manager;
		try {
			manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			version = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}
	// 按数字逐段比较版本名，1.10 比 1.9 新
	private static int compareVersion(String a, String b) {
		// Splits on literal dots, treats missing segments as 0 so "1.2" equals "1.2.0", and
		// returns the first nonzero difference. Integer.parseInt throws NumberFormatException for
		// a segment such as "2-beta".
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0) return d;
		}
		return 0;
	}
}
