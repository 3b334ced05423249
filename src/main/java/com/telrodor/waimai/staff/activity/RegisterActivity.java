/*
 * Runs staff sign-up from name, phone, SMS code and password fields. sendVerifyCode checks the
 * phone, starts a 30-second countdown on the code button and posts to "magic/sendsms"; the code in
 * that reply is kept in mCode. register checks every field in turn, including that the typed code
 * equals mCode, and only then does request post everything to "staff/signup" behind a loading
 * overlay. onSuccesOperation handles both replies by url: a successful sign-up opens the login
 * screen, and errors show the server's message.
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
import com.telrodor.waimai.staff.model.DataInfos;
import com.telrodor.waimai.staff.untils.ApiResponse;
import com.telrodor.waimai.staff.untils.HttpUtil;
import com.telrodor.waimai.staff.untils.TimeCount;
import com.telrodor.waimai.staff.untils.Utils;
import com.telrodor.waimai.staff.widget.ProgressHUD;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Code typed by the user, read fresh on each submit.
     */
    String mInputCode;
    private EditText mUserNameET;
    private EditText mIdentCodeET;
    private EditText mUserPasswordET;
    private EditText mUserPhoneET;

    /**
     * Countdown that drives the get-code button; it is built in init and started on each valid
     * send.
     */
    private TimeCount time;
    private TextView mObatainCode;
    private Button mCompleteBtn;
    private ImageView mBack;
    private TextView mTitleName;
    private CheckBox mShowpdCB;
    private String mUserName;
    private String mPhone;
    /**
     * Code returned by the last successful sendsms reply. It stays null until that reply arrives,
     * so every submit made before then fails the code check, because equals(null) is false.
     */
    private String mCode;
    private String mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        init();
    }

    private void init() {
        mBack =  (ImageView)findViewById(R.id.title_back);
        mBack.setOnClickListener(this);
        mTitleName = (TextView)findViewById(R.id.title_name);
        mTitleName.setText(R.string.申请入驻);
        mUserNameET= (EditText)findViewById(R.id.register_name);
        mUserPhoneET = (EditText) findViewById(R.id.register_phone);
        mIdentCodeET = (EditText) findViewById(R.id.et_identifying_code);
        mObatainCode = (TextView) findViewById(R.id.tv_register_code);
        mObatainCode.setOnClickListener(this);
        mUserPasswordET=(EditText)findViewById(R.id.et_user_password);
        mShowpdCB=(CheckBox)findViewById(R.id.cb_input_phone_display);
        // The password starts masked; the checkbox below switches between masked and plain text
        // and changes its icon to match.
        mUserPasswordET.setTransformationMethod(PasswordTransformationMethod.getInstance());//隐藏密码
        mShowpdCB.setBackgroundResource(R.mipmap.displayno);
        mShowpdCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    mUserPasswordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mShowpdCB.setBackgroundResource(R.mipmap.displayyes);
                }else{
                    mUserPasswordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mShowpdCB.setBackgroundResource(R.mipmap.displayno);
                }
            }
        });
        // 30000 ms total with 1000 ms ticks gives 30 ticks. TimeCount receives the code TextView
        // and this activity.
        time = new TimeCount(30000, 1000, mObatainCode,this);
        mCompleteBtn =(Button)findViewById(R.id.button);
        mCompleteBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.button:
                register();
                break;
            case R.id.tv_register_code:
                sendVerifyCode();
                break;
            case R.id.title_back:
                finish();
                break;
            default:
                break;
        }

    }

    private void register() {
        mUserName =mUserNameET.getText().toString().trim();
        mPhone = mUserPhoneET.getText().toString().trim();
        mInputCode = mIdentCodeET.getText().toString().trim();
        mPassword = mUserPasswordET.getText().toString().trim();
        // Checks run in order and the first failure shows its toast and stops. For example, an
        // empty name together with a bad phone shows only the name message.
        if (Utils.isEmpty(mUserName)) {
            Toast.makeText(getApplicationContext(), getString(R.string.姓名为空), Toast.LENGTH_SHORT).show();
        } else if (Utils.isEmpty(mPhone)) {
            Toast.makeText(getApplicationContext(), getString(R.string.手机号为空), Toast.LENGTH_SHORT).show();
        } else if (!Utils.isMobileNumber(mPhone)) {
            Toast.makeText(getApplicationContext(), getString(R.string.手机号长度), Toast.LENGTH_SHORT).show();
        } else if (Utils.isEmpty(mInputCode)) {
            Toast.makeText(getApplicationContext(), getString(R.string.验证码为空), Toast.LENGTH_SHORT).show();
        } else if(!(mInputCode.equals(mCode))){
            Toast.makeText(getApplicationContext(),getString(R.string.验证码不正确), Toast.LENGTH_SHORT).show();
        }else if(Utils.isEmpty(mPassword)){
            Toast.makeText(getApplicationContext(),getString(R.string.密码为空), Toast.LENGTH_SHORT).show();
        }else {
            // Passes the trimmed values, so spaces at either end of the password are dropped
            // before sending.
            request("staff/signup",mUserName, mPhone, mInputCode, mPassword);
        }
    }

    /**
     * Sends all four fields as one JSON string in the "data" parameter. The parameters mPhone and
     * mCode shadow the fields of the same name; register passes the typed code as mCode.
     */
    public void request(String url,String userName, String mPhone, String mCode, String mPassword) {
        // The overlay cannot be cancelled by the user; it is dismissed in the staff/signup branch
        // or in onFailureOperation.
        ProgressHUD.showLoadingMessage(getContext(), getString(R.string.请稍等), false);
        RequestParams params=new RequestParams(this);
        JSONObject obj = new JSONObject();
        try{
            obj.put("name",userName);
            obj.put("mobile",mPhone);
            obj.put("sms_code",mCode);
            obj.put("passwd",mPassword);
        }catch (JSONException e){
            e.printStackTrace();
        }
        String data = obj.toString();
        params.put("data",data);
        HttpUtil.post(url,params,this);
    }

    private void sendVerifyCode() {
        String mPhone = mUserPhoneET.getText().toString().trim();
        // The value is trimmed, so a phone made only of spaces also counts as empty here.
        if (mPhone.equals("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.手机号为空), Toast.LENGTH_SHORT).show();
        } else if (!Utils.isMobileNumber(mPhone)) {
            Toast.makeText(getApplicationContext(), getString(R.string.手机号长度), Toast.LENGTH_SHORT).show();
        } else {
            //验证码倒计时
            time.start();
            // The countdown starts before the request is sent and keeps running whether the send
            // succeeds or fails.
            sendSMS("magic/sendsms",mPhone);
        }


    }

    /**
     * Posts {"mobile": phone} as the "data" parameter; the reply's code ends up in mCode.
     */
    public void sendSMS(String url,String mPhone){
        RequestParams params = new RequestParams(this);
        JSONObject obj = new JSONObject();
        try{
            obj.put("mobile",mPhone);
        }catch (JSONException e){
            e.printStackTrace();
        }
        String data = obj.toString();
        params.put("data",data);
        HttpUtil.post(url,params,this);
    }

    @Override
    public void onSuccesOperation(String url, ApiResponse apiResponse) {
        switch (url) {
            case "magic/sendsms":
                if(apiResponse.error.equals("0")){

                    DataInfos dataInfos = apiResponse.data;
                    // Each successful send replaces the stored code, so only the most recent code
                    // passes the check in register.
                    mCode = dataInfos.code;
                }else {
                    Utils.tipDialog(this,apiResponse.message);
                }
                break;
            case "staff/signup":
                // The overlay is dismissed before either outcome is handled.
                ProgressHUD.dismiss();
                if(apiResponse.error.equals("0")){
                    Toast.makeText(getApplicationContext(),R.string.注册成功,Toast.LENGTH_LONG).show();
                    // Opens login without finishing this activity, so the form stays on the back
                    // stack.
                    Intent i = new Intent(this,LoginActivity.class);
                    startActivity(i);
                }else {
                    Utils.tipDialog(this,apiResponse.message);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailureOperation(String url) {
        ProgressHUD.dismiss();
        Utils.tipDialog(this, getString(R.string.网络异常));
    }
}
