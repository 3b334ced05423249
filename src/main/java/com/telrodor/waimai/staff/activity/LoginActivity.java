/*
 * Signs a staff member in by checking the phone and password fields locally, then posting them as
 * one JSON string under the "data" parameter to staff/login through HttpUtil. HttpUtil reports
 * back through onSuccesOperation or onFailureOperation, keyed by the same url string. When the
 * reply's error is "0", the profile and chat credentials are committed to the private "UserInfo"
 * preferences. The RongIM client is then initialised with the returned appkey and connected with
 * the returned token, and MainActivity replaces this screen. The connect callbacks read uuid, name
 * and face back from those preferences, which are committed before connect runs.
 */
package com.telrodor.waimai.staff.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.finalteam.okhttpfinal.RequestParams;

import com.telrodor.waimai.staff.BaseActivity;
import com.telrodor.waimai.staff.MainActivity;
import com.telrodor.waimai.staff.R;
import com.telrodor.waimai.staff.model.User;
import com.telrodor.waimai.staff.untils.ApiResponse;
import com.telrodor.waimai.staff.untils.HttpUtil;
import com.telrodor.waimai.staff.untils.Utils;
import com.telrodor.waimai.staff.widget.ProgressHUD;
import com.telrodor.waimai.staff.widget.MyApplication;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener{
	private Button loginBtn;
	private TextView forgetText;
	private TextView registerText;
	private EditText phoneEdt;
	private EditText passwordEdt;
	private CheckBox displayBox;
	/**
	 * Hold the trimmed field contents from the last login attempt; requestlogin's parameters of
	 * the same names shadow these fields.
	 */
	private String mPhone;
	private String mPassword;
	/**
	 * Assigned only on a successful login reply; it stays null before that.
	 */
	private SharedPreferences sharedPreferences;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		init();
	}

	/**
	 * Binds the login button and the register and forget links to onClick. The password starts
	 * masked with the "displayno" image, and each checkbox change switches between plain text and
	 * masking, swapping the image to match.
	 */
	private void init() {
		loginBtn = (Button) findViewById(R.id.button);
		forgetText = (TextView) findViewById(R.id.forget);
		registerText = (TextView) findViewById(R.id.register);
		phoneEdt = (EditText) findViewById(R.id.phoneedt);
		passwordEdt = (EditText) findViewById(R.id.passwordEdt);
		loginBtn.setOnClickListener(this);
		forgetText.setOnClickListener(this);
		registerText.setOnClickListener(this);

		displayBox = (CheckBox) findViewById(R.id.display);
		passwordEdt.setTransformationMethod(PasswordTransformationMethod.getInstance());
		displayBox.setBackgroundResource(R.mipmap.displayno);
		displayBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					passwordEdt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					displayBox.setBackgroundResource(R.mipmap.displayyes);
				} else {
					passwordEdt.setTransformationMethod(PasswordTransformationMethod.getInstance());
					displayBox.setBackgroundResource(R.mipmap.displayno);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Built on every click but used only by the register and forget branches; the login branch
		// ignores it.
		Intent intent = new Intent();
		switch (v.getId()){
			case R.id.button:
				login();
				break;
			case R.id.register:
				intent.setClass(getApplicationContext(),RegisterActivity.class);
				startActivity(intent);
				break;
			case R.id.forget:
				intent.setClass(getApplicationContext(),ForgetActivity.class);
				startActivity(intent);
				break;
		}
	}
	//登陆操作
	private void login(){
		// Trimming makes a whitespace-only entry count as empty. Validation stops at the first
		// failure in the order empty phone, phone rejected by Utils.isMobileNumber, empty
		// password. For example, an empty phone with an empty password shows only the empty-phone
		// toast, and no request is sent.
		mPhone = phoneEdt.getText().toString().trim();
		mPassword = passwordEdt.getText().toString().trim();
		if (mPhone.equals("")){
			Toast.makeText(this.getApplicationContext(),getString(R.string.手机号为空),Toast.LENGTH_SHORT).show();
		}else
		if (!Utils.isMobileNumber(mPhone)){
			Toast.makeText(this.getApplicationContext(),getString(R.string.手机号长度),Toast.LENGTH_SHORT).show();
		}
		else {
			if (mPassword.equals("")){
				Toast.makeText(this.getApplicationContext(),getString(R.string.密码为空),Toast.LENGTH_SHORT).show();
			}
			else {
				requestlogin("staff/login", mPhone, mPassword);
			}
		}
	}
	/**
	 * The loading HUD shown here is dismissed only in the staff/login branch of the success
	 * handler and in the failure handler. The request body is {"mobile":…, "passwd":…}, serialised
	 * to a string under "data".
	 */
	private void requestlogin(String url,String mPhone,String mPassword){
		ProgressHUD.showLoadingMessage(this, getString(R.string.正在登陆), false);
		RequestParams params = new RequestParams(this);
		JSONObject obj = new JSONObject();
		try {
			obj.put("mobile",mPhone);
			obj.put("passwd",mPassword);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String data = obj.toString();
		params.put("data", data);
		HttpUtil.post(url, params, this);
	}
	//获取验证码
	public void sendSMS(String url,String mPhone){
		// Posts {"mobile":…} to the given url without a HUD; both callbacks only have branches for
		// staff/login, so no other reply is acted on here.
		RequestParams params = new RequestParams(this);
		JSONObject obj = new JSONObject();
		try {
			obj.put("mobile",mPhone);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String data = obj.toString();
		params.put("data", data);
		HttpUtil.post(url, params, this);
	}
	@Override
	public void onSuccesOperation(String url, ApiResponse apiResponse)  {
		Intent i = new Intent();
		switch (url){
			case "staff/login":
				ProgressHUD.dismiss();
				// error is compared as a string; any value other than "0" shows the server's
				// message in a dialog and leaves the user on this screen.
				if (apiResponse.error.equals("0")){
					sharedPreferences = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("token",apiResponse.data.token);
					editor.putString("name",apiResponse.data.name);
					editor.putString("face",apiResponse.data.face);
					editor.putString("mobile",apiResponse.data.mobile);
					editor.putString("staff_id",apiResponse.data.staff_id);
					editor.putString("money",apiResponse.data.money);

					// The chat token is stored under "rytoken" so it does not overwrite the API
					// "token" written above.
					editor.putString("rytoken",apiResponse.data.rongcloud.token);
					editor.putString("appkey",apiResponse.data.rongcloud.appkey);
					editor.putString("uuid",apiResponse.data.rongcloud.uuid);
					// commit writes synchronously, so the values are already in place when the
					// connect callback and MainActivity read them.
					editor.commit();
					// List rows compare with User.staff_id before the first staff/info reply sets it.
					User.staff_id = apiResponse.data.staff_id;

					// The client is initialised with the server-supplied appkey before the
					// listener is registered and connect is called.
					RongIM.init(this, apiResponse.data.rongcloud.appkey);//初始融云
					RongIM.setOnReceiveMessageListener(new MyReceiveMessageListener());
					connect(apiResponse.data.rongcloud.token);

					i.setClass(getApplicationContext(),MainActivity.class);
					startActivity(i);
					// Finishing removes this screen from the back stack after MainActivity starts.
					finish();
				}
				else {
					Utils.tipDialog(this,apiResponse.message);
				}
				break;
			        }
        }
	@Override
	public void onFailureOperation(String url) {
		// The HUD is dismissed for any failing url, but the network dialog appears only for
		// staff/login.
		ProgressHUD.dismiss();
		switch (url){
			case "staff/login":
				Utils.tipDialog(this,getString(R.string.网络异常));
				break;
			        }
        }

	/*融云消息到来时的监听，发出广播通知。*/
	private static class MyReceiveMessageListener implements RongIMClient.OnReceiveMessageListener {

		/**
		 * Every incoming message sends the same broadcast with the extra "message"="yes", whatever
		 * the message content or the value of left, and the method always returns true.
		 */
		@Override
		public boolean onReceived(Message message, int left) {

			// Receivers must register this exact action string to be notified.
			Intent msgIntent = new Intent("com.jianghu.staff.RongIM.ACTION");
			msgIntent.putExtra("message", "yes");
			MyApplication.getInstance().sendBroadcast(msgIntent);

			return true;
		}
	}

	//登陆融云
	public void connect(String token){

		/**
		 * 建立与融云服务器的连接
		 */
		RongIM.connect(token, new RongIMClient.ConnectCallback() {

			// Initialised when the callback object is created inside connect, which runs after the
			// commit in onSuccesOperation.
			SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);

			/**
			 * Token 错误时仍设置当前用户信息
			 */
			@Override
			public void onTokenIncorrect() {
				// The same user info is set here as in onSuccess: uuid, name, and a face URI made
				// by appending the stored face value to a fixed image path. Missing keys give
				// empty strings.
				RongIM.getInstance().setCurrentUserInfo(new UserInfo(sharedPreferences.getString("uuid", ""),
						sharedPreferences.getString("name", ""), Uri.parse("http://images.example/attachs/" + sharedPreferences.getString("face", ""))));
				RongIM.getInstance().setMessageAttachedUserInfo(true);
			}


			/**
			 * 连接融云成功
			 * @param userid 当前用户 id
			 */
			@Override
			public void onSuccess(String userid) {

				RongIM.getInstance().setCurrentUserInfo(new UserInfo(sharedPreferences.getString("uuid", ""),
						sharedPreferences.getString("name", ""), Uri.parse("http://images.example/attachs/" + sharedPreferences.getString("face", ""))));
				RongIM.getInstance().setMessageAttachedUserInfo(true);
			}


			/**
			 * 连接融云失败
			 * @param errorCode 错误码
			 */
			@Override
			public void onError(RongIMClient.ErrorCode errorCode) {

			}
		});
	}
}
