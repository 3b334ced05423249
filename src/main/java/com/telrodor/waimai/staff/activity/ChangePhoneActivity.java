/*
 * Changes the staff's mobile number in two steps. Tapping the code view validates the typed
 * number, starts the countdown and posts the number to "magic/sendsms". Tapping complete validates
 * the number and code and posts both to "staff/mobile". Only that second reply ends the screen,
 * returning the number kept in mPhone to the caller. Replies are told apart by URL, and a
 * successful SMS send shows nothing.
 */
package com.telrodor.waimai.staff.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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

/**
 * Changes the staff mobile: an SMS code is sent to the new number through "magic/sendsms", then
 * "staff/mobile" makes the change. On success the new number goes back to the caller with
 * result code 200 under "new_phone".
 */
public class ChangePhoneActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Passed to setResult on success; the number is put under "new_phone" only together with this
     * code.
     */
    public static final int RESULT_CHANGE_PHONE_CODE = 200;
    private EditText mPhoneET;
    private EditText mCodeET;
    private TimeCount time;
    private TextView mObatainCode;
    private Button mCompleteBtn;
    private ImageView mBack;
    private TextView mTitleName;
    /**
     * Set only in changePhone. sendVerifyCode declares a local of the same name, so sending a code
     * never changes this field.
     */
    private String mPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_phone);
        init();
    }

    private void init() {
        mBack = (ImageView) findViewById(R.id.title_back);
        mBack.setOnClickListener(this);
        mTitleName = (TextView) findViewById(R.id.title_name);
        mTitleName.setText(R.string.更换手机号);
        mPhoneET = (EditText) findViewById(R.id.et_new_mobile);
        mCodeET = (EditText) findViewById(R.id.et_sms_code);
        mObatainCode = (TextView) findViewById(R.id.tv_get_code);
        mObatainCode.setOnClickListener(this);
        // The countdown is tied to the code view; what that view does while counting is up to
        // TimeCount.
        time = new TimeCount(30000, 1000, mObatainCode, this);
        mCompleteBtn = (Button) findViewById(R.id.bt_change_phone);
        mCompleteBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_change_phone:
                changePhone();
                break;
            case R.id.tv_get_code:
                sendVerifyCode();
                break;
            case R.id.title_back:
                finish();
                break;
            default:
                break;
        }
    }

    private void changePhone() {
        String phone = mPhoneET.getText().toString().trim();
        String code = mCodeET.getText().toString().trim();
        // Checks run in order: empty phone, then phone format, then empty code. The first failure
        // is shown and nothing is posted.
        if (Utils.isEmpty(phone)) {
            Toast.makeText(getApplicationContext(), getString(R.string.手机号为空), Toast.LENGTH_SHORT).show();
        } else if (!Utils.isMobileNumber(phone)) {
            Toast.makeText(getApplicationContext(), getString(R.string.手机号长度), Toast.LENGTH_SHORT).show();
        } else if (Utils.isEmpty(code)) {
            Toast.makeText(getApplicationContext(), getString(R.string.验证码为空), Toast.LENGTH_SHORT).show();
        } else {
            // Kept so the reply returns the number that was actually sent.
            mPhone = phone;
            request("staff/mobile", phone, code);
        }
    }

    /**
     * Posts {"mobile", "sms_code"}.
     */
    public void request(String url, String mobile, String code) {
        // The overlay belongs to this request only, so only the "staff/mobile" branch dismisses it
        // on success.
        ProgressHUD.showLoadingMessage(getContext(), getString(R.string.请稍等), false);
        RequestParams params = new RequestParams(this);
        JSONObject obj = new JSONObject();
        try {
            obj.put("mobile", mobile);
            obj.put("sms_code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("data", obj.toString());
        HttpUtil.post(url, params, this);
    }

    private void sendVerifyCode() {
        String mPhone = mPhoneET.getText().toString().trim();
        // The input is already trimmed, so a blank entry of spaces counts as empty here.
        if (mPhone.equals("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.手机号为空), Toast.LENGTH_SHORT).show();
        } else if (!Utils.isMobileNumber(mPhone)) {
            Toast.makeText(getApplicationContext(), getString(R.string.手机号长度), Toast.LENGTH_SHORT).show();
        } else {
            //验证码倒计时
            time.start();
            // The timer was started before this post, so it keeps running even if the send fails.
            sendSMS("magic/sendsms", mPhone);
        }
    }

    public void sendSMS(String url, String mPhone) {
        RequestParams params = new RequestParams(this);
        JSONObject obj = new JSONObject();
        try {
            obj.put("mobile", mPhone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("data", obj.toString());
        HttpUtil.post(url, params, this);
    }

    @Override
    public void onSuccesOperation(String url, ApiResponse apiResponse) {
        switch (url) {
            case "magic/sendsms":
                // Only failures are shown; a sent code gives no message.
                if (!apiResponse.error.equals("0")) {
                    Utils.tipDialog(this, apiResponse.message);
                }
                break;
            case "staff/mobile":
                ProgressHUD.dismiss();
                if (apiResponse.error.equals("0")) {
                    // mPhone is the number posted in changePhone, even if the field was edited
                    // while the request ran.
                    setResult(RESULT_CHANGE_PHONE_CODE, new Intent().putExtra("new_phone", mPhone));
                    finish();
                } else {
                    Utils.tipDialog(this, apiResponse.message);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailureOperation(String url) {
        // Both requests share this handler, so a failed code send also shows the network tip.
        ProgressHUD.dismiss();
        Utils.tipDialog(this, getString(R.string.网络异常));
    }
}
