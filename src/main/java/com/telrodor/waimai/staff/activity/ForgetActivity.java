/*
 * Lets a staff user reset a forgotten password by phone: the user first requests an SMS code, then
 * submits that code with a new password typed twice. onClick sends the get-code view to
 * sendVerifyCode and the submit button to confirm. Both paths end in HttpUtil.post with this
 * activity as the callback, and onSuccesOperation tells the replies apart by their url string. The
 * code returned by "magic/sendsms" is kept in mCode, and confirm checks the typed code against it,
 * so a code must be requested and its reply received before any submission can pass.
 */
package com.telrodor.waimai.staff.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.finalteam.okhttpfinal.RequestParams;

import com.telrodor.waimai.staff.BaseActivity;
import com.telrodor.waimai.staff.R;
import com.telrodor.waimai.staff.untils.ApiResponse;
import com.telrodor.waimai.staff.untils.HttpUtil;
import com.telrodor.waimai.staff.untils.TimeCount;
import com.telrodor.waimai.staff.untils.Utils;
import com.telrodor.waimai.staff.widget.ProgressHUD;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetActivity  extends BaseActivity implements View.OnClickListener {
	private TextView mObtainCode;
	private EditText mPhoneEdt;
	private EditText mCodeEdt;
	private EditText mNew_pwdEdt;
	private EditText mAgain_pwdEdt;
	private Button button;
	private CheckBox mNewBox;
	private CheckBox mAgainBox;
	private String phone;
	/**
	 * Code taken from the server's SMS reply; only onSuccesOperation writes it.
	 */
	private String mCode;
	private String mInputCode;
	private String new_pwd;
	private String again_pwd;
	private ImageView mBack;
	private TimeCount time;
	private TextView title;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget);
		init();
	}

	private void init() {
		mBack = (ImageView) findViewById(R.id.title_back);
		mBack.setOnClickListener(this);
		title = (TextView) findViewById(R.id.title_name);
		title.setText(R.string.忘记密码);
		mPhoneEdt = (EditText) findViewById(R.id.et_forget_user_phone);
		mCodeEdt = (EditText) findViewById(R.id.et_forget_identity);
		mObtainCode = (TextView) findViewById(R.id.et_forget_obtain_code);
		mObtainCode.setOnClickListener(this);
		mNew_pwdEdt = (EditText) findViewById(R.id.et_new_phone);
		mAgain_pwdEdt = (EditText) findViewById(R.id.et_again_phone);
		button = (Button) findViewById(R.id.bt_end);
		button.setOnClickListener(this);
		mNewBox = (CheckBox) findViewById(R.id.new_phone_display);
		mAgainBox = (CheckBox) findViewById(R.id.confirm_phone_display);

		// Both password fields start masked with the closed-eye icon to match their unchecked
		// boxes, so the listeners below only have to react to changes.
		mNew_pwdEdt.setTransformationMethod(PasswordTransformationMethod.getInstance());
		mNewBox.setBackgroundResource(R.mipmap.displayno);

		mAgain_pwdEdt.setTransformationMethod(PasswordTransformationMethod.getInstance());
		mAgainBox.setBackgroundResource(R.mipmap.displayno);

		// Checking the box switches the field to plain text with the open-eye icon, and unchecking
		// masks it again; the second listener does the same for the repeat field.
		mNewBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                if (isChecked) {
                    // 显示为高可见
                    mNew_pwdEdt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mNewBox.setBackgroundResource(R.mipmap.displayyes);
                } else {
                    // 显示为密码
                    mNew_pwdEdt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mNewBox.setBackgroundResource(R.mipmap.displayno);
                }
            }
        });
		mAgainBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    // 显示为高可见
                    mAgain_pwdEdt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mAgainBox.setBackgroundResource(R.mipmap.displayyes);
                } else {
                    // 显示为密码
                    mAgain_pwdEdt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mAgainBox.setBackgroundResource(R.mipmap.displayno);
                }
            }
        });
		// Gets a total of 30000 ms in 1000 ms steps and is handed the get-code view; it is started
		// only in sendVerifyCode.
		time = new TimeCount(30000, 1000,mObtainCode,this);//构造倒计时对象
	}

	public void onClick(View v){
		switch (v.getId()) {
		case R.id.et_forget_obtain_code:
			sendVerifyCode();
			break;
		case R.id.bt_end:
			confirm();
			break;

		case R.id.title_back:
			finish();
			break;
		default:
			break;
		}

	}

	private void sendVerifyCode() {


		// An empty number and a number that Utils.isMobileNumber rejects each get their own toast,
		// and in both cases the timer is not started and nothing is sent.
		String mPhone = mPhoneEdt.getText().toString().trim();
		if(mPhone.equals("")){
			Toast.makeText(getApplicationContext(), getString(R.string.手机号为空), Toast.LENGTH_SHORT).show();
		}
		else {
			if(!Utils.isMobileNumber(mPhone)){
				Toast.makeText(getApplicationContext(), getString(R.string.手机号长度), Toast.LENGTH_SHORT).show();
			}else{
				// The countdown starts before the request goes out, so it runs even if the SMS
				// request later fails.
				time.start();
				sendSMS("magic/sendsms",mPhone);
			}

		}




	}

	public void sendSMS(String url,String mPhone) {
		// The body is a JSON string under the single form key "data", shaped as {"mobile": trimmed
		// number}.
		RequestParams params = new RequestParams(this);

		JSONObject obj = new JSONObject();
		try {
			obj.put("mobile",mPhone);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String data = obj.toString();

		params.put("data", data );
		HttpUtil.post(url, params, this);
	}
	private void confirm(){

		// Checks run in a fixed order and stop at the first failure: phone empty, phone format,
		// code empty, code mismatch, new password empty, repeat empty, passwords differ. Passwords
		// are trimmed, so leading or trailing spaces are not part of what is sent.
		phone = mPhoneEdt.getText().toString().trim();
		mInputCode =mCodeEdt.getText().toString().trim();
		new_pwd=mNew_pwdEdt.getText().toString().trim();
		again_pwd=mAgain_pwdEdt.getText().toString().trim();
		if(phone.equals("")){
			Toast.makeText(getApplicationContext(), getString(R.string.手机号为空), Toast.LENGTH_SHORT).show();
		}
		else if(!Utils.isMobileNumber(phone)){//判断是不是手机号
			Toast.makeText(getApplicationContext(), getString(R.string.手机号长度), Toast.LENGTH_SHORT).show();
		}
		else if(mInputCode.equals("")){//验证
			Toast.makeText(ForgetActivity.this, getString(R.string.验证码为空), Toast.LENGTH_SHORT).show();
		}
		else if(!mInputCode.equals(mCode)){
			Toast.makeText(ForgetActivity.this, getString(R.string.验证码不正确), Toast.LENGTH_SHORT).show();
		}
		else if(new_pwd.equals("")){
			Toast.makeText(ForgetActivity.this, R.string.新密码为空, Toast.LENGTH_SHORT).show();
		}else if(Utils.isEmpty(again_pwd)){
			Toast.makeText(ForgetActivity.this, R.string.再次输入密码为空, Toast.LENGTH_SHORT).show();
		}else if(!new_pwd.equals(again_pwd)){
			Toast.makeText(ForgetActivity.this, R.string.两次输入密码不一致, Toast.LENGTH_SHORT).show();
		}else{
            requestConfirm("staff/forgot", phone,mInputCode , new_pwd);
		}


	}


	private void requestConfirm(String url, String phone,String mCode , String new_pwd) {
		// This loading overlay is dismissed in both the success and the failure callback.
		ProgressHUD.showLoadingMessage(getContext(), "请稍等", false);
		RequestParams params = new RequestParams(this);

		JSONObject obj = new JSONObject();
		try {

			obj.put("mobile",phone);
			obj.put("sms_code",mCode);
			obj.put("new_passwd", new_pwd);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String data = obj.toString();
		params.put("data", data );
		HttpUtil.post(url, params, this);
	}

	public void onSuccesOperation(String url, ApiResponse apiResponse) {


		// Replies are matched on the same url literals that were passed to HttpUtil.post, so a
		// changed path must be changed in both places. Any error value other than "0" shows the
		// server's message.
		switch (url) {
		case "magic/sendsms":
			if(!apiResponse.error.equals("0")){
				Utils.tipDialog(this, apiResponse.message);
			}else{
				mCode = apiResponse.data.code;
			}
				break;

		case "staff/forgot":
			ProgressHUD.dismiss();
			if(apiResponse.error.equals("0")){
				Toast.makeText(getApplicationContext(), "找回密码成功", Toast.LENGTH_SHORT).show();
				// On success the user is sent to LoginActivity, and this screen is finished so
				// that Back does not return to it.
				Intent i= new Intent(this,LoginActivity.class);
				startActivity(i);
				finish();

			}else{
				Utils.tipDialog(getContext(), apiResponse.message);
			}

			break;
		default:
			break;
		}
	}



	public void onFailureOperation(String url) {
		// Called for either request; dismiss runs even after "magic/sendsms", which showed no
		// overlay.
		ProgressHUD.dismiss();

		Utils.tipDialog(this, "网络可能异常,请检查网络");

	}




}
