/*
 * Shows the logged-in staff member's profile (name, mobile, avatar, bank-account status and
 * identity-verification status) and links to the screens that change these. initView first fills
 * the screen from the locally cached account, and a "staff/info" post then refreshes it. HttpUtil
 * delivers that reply to onSuccesOperation, keyed by the same url string. The request is sent from
 * initView and again from every onResume, so coming back from a child screen also refreshes it. A
 * phone change returns through onActivityResult, and logout wipes stored credentials, opens the
 * login screen and calls app.exit().
 */
package com.telrodor.waimai.staff.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.finalteam.okhttpfinal.RequestParams;

import com.telrodor.waimai.staff.BaseActivity;
import com.telrodor.waimai.staff.R;
import com.telrodor.waimai.staff.model.AccountInfo;
import com.telrodor.waimai.staff.model.DataInfos;
import com.telrodor.waimai.staff.model.Global;
import com.telrodor.waimai.staff.model.StaffInfo;
import com.telrodor.waimai.staff.untils.ApiResponse;
import com.telrodor.waimai.staff.untils.HttpUtil;
import com.telrodor.waimai.staff.untils.Utils;
import com.telrodor.waimai.staff.widget.MyApplication;

import de.hdodenhof.circleimageview.CircleImageView;

public class PersonCenterActivity extends BaseActivity  implements View.OnClickListener{
    /**
     * Request code passed to startActivityForResult for ChangePhoneActivity; onActivityResult acts
     * only when this matches and ChangePhoneActivity's own result code also matches.
     */
    public static final int REQUEST_CHANGE_PHONE_CODE = 200;
    /**
     * Static handle on the live screen: set in initView and reset to null in onDestroy, so it is
     * null whenever no instance exists.
     */
    public static PersonCenterActivity instance = null;
    /**
     * Application singleton, used to register this activity and to call exit on logout.
     */
    public MyApplication app = MyApplication.getInstance();
    /**
     * Profile container that is made visible only when a successful staff/info reply arrives.
     */
    private LinearLayout mPerson;
    private TextView mTitle;
    private ImageView mBack;
    private RelativeLayout mChangePhone;
    private RelativeLayout mIdentityAuth;
    private RelativeLayout mOpenBank;
    private RelativeLayout mAbout;
    private RelativeLayout mChangeGen;
    private Button mExitBtn;
    private CircleImageView mFace;
    private TextView mName;
    private TextView mMobile;
    private TextView mPhone;
    private TextView mBankStatus;
    private TextView mCardStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_center);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetches every time the screen returns to the front, so changes made in the
        // ChangePhone, IdentityAuth or BankSet screens show on return.
        requestData("staff/info");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static handle so it does not keep pointing at a destroyed activity.
        instance = null;
    }

    private void initView() {
        instance = this;
        // Registers with the application so the app.exit() call made on logout can act on this
        // screen as well.
        app.addActivity(this);
        mBack = (ImageView) findViewById(R.id.title_back);
        mBack.setOnClickListener(this);
        mTitle = (TextView) findViewById(R.id.title_name);
        mTitle.setText(R.string.个人中心);
        mChangePhone = (RelativeLayout) findViewById(R.id.rl_change_phone);
        mChangePhone.setOnClickListener(this);
        mPhone = (TextView) findViewById(R.id.tv_staff_phone);
        mIdentityAuth = (RelativeLayout) findViewById(R.id.rl_identity_auth);
        mIdentityAuth.setOnClickListener(this);
        mOpenBank = (RelativeLayout) findViewById(R.id.rl_open_bank);
        mOpenBank.setOnClickListener(this);
        mAbout = (RelativeLayout) findViewById(R.id.rl_about);
        mAbout.setOnClickListener(this);
        mFace = (CircleImageView)findViewById(R.id.iv_staff_face);
        mName = (TextView)findViewById(R.id.tv_staff_name);
        mMobile = (TextView)findViewById(R.id.tv_staff_mobile);
        mBankStatus = (TextView)findViewById(R.id.tv_bank_status);
        mCardStatus =(TextView)findViewById(R.id.tv_id_status);
        mPerson =(LinearLayout)findViewById(R.id.ll_person);
        // Initial bank status comes from the static StaffInfo.account_name: empty gives 未设置,
        // anything else gives 已设置. The staff/info reply overwrites it later.
        if(Utils.isEmpty(StaffInfo.account_name)){
            mBankStatus.setText(R.string.未设置);
        }else {
            mBankStatus.setText(R.string.已设置);
        }
        // Cached fields are shown only for a logged-in account; otherwise the labels wait for the
        // server reply.
        if(AccountInfo.getInstance().isLogin()){
            mName.setText(AccountInfo.getInstance().loadAccount().name);
            mMobile.setText(AccountInfo.getInstance().loadAccount().mobile);
            mPhone.setText(AccountInfo.getInstance().loadAccount().mobile);
            // The avatar address is the attachments base URL followed by the stored face path.
            Utils.displayImage("http://www.staff-host.example/attachs/"+AccountInfo.getInstance().loadAccount().face,mFace);
        }
        mExitBtn = (Button)findViewById(R.id.exit_button);
        mExitBtn.setOnClickListener(this);
        // First fetch. onResume runs right after onCreate and posts again, so opening the screen
        // sends staff/info twice.
        requestData("staff/info");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both codes must match before the extra is read. If the child screen closes with any
        // other result, for example when the user backs out, the labels stay as they are.
        if(requestCode == REQUEST_CHANGE_PHONE_CODE && resultCode == ChangePhoneActivity.RESULT_CHANGE_PHONE_CODE){
            String newPhone = data.getStringExtra("new_phone");
            mMobile.setText(newPhone);
            mPhone.setText(newPhone);
        }
    }

    @Override
    public void onClick(View v) {
        // One Intent is shared by every branch; only the branch for the clicked view gives it a
        // target class.
        Intent i = new Intent();
        switch (v.getId()){
            case R.id.rl_change_phone:
                i.setClass(this,ChangePhoneActivity.class);
                startActivityForResult(i,REQUEST_CHANGE_PHONE_CODE);
                break;
            case R.id.rl_identity_auth:
                i.setClass(this, IdentityAuth.class);
                startActivity(i);
                break;
            case R.id.rl_open_bank:
                i.setClass(this,BankSetActivity.class);
                startActivity(i);
                break;
            case R.id.rl_about:
                i.setClass(this,AboutActivity.class);
                startActivity(i);
                break;
            case R.id.exit_button:
                // Logout: clear the "UserInfo" preferences, drop the token from Global and from
                // the cached account, clear the account, then start LoginActivity before calling
                // app.exit().
                SharedPreferences sharedPreferences = getSharedPreferences("UserInfo",MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.clear();
                editor.commit();
                Global.token=null;
                AccountInfo.getInstance().loadAccount().token=null;
                AccountInfo.getInstance().clearAccount();
                i.setClass(this, LoginActivity.class);
                startActivity(i);
                app.exit();
                break;
            case R.id.title_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Posts with only the context in the params. HttpUtil calls back onSuccesOperation or
     * onFailureOperation with this same url, which is how the switch below picks its branch.
     */
    public void requestData(String url) {
        RequestParams params = new RequestParams(this);
        HttpUtil.post(url,params,this);
    }

    @Override
    public void onSuccesOperation(String url, ApiResponse apiResponse) {

        switch (url){
            case "staff/info":
                // An error of "0" means success. Any other code leaves every label unchanged and
                // mPerson is never made visible.
                if(apiResponse.error.equals("0")){

                    mPerson.setVisibility(View.VISIBLE);
                    DataInfos dataInfos = apiResponse.data;

                    // Same empty/non-empty rule as initView, but now applied to the server's
                    // account_name.
                    if(Utils.isEmpty(dataInfos.account_name)){
                        mBankStatus.setText(getString(R.string.未设置));
                    }else {
                        mBankStatus.setText(getString(R.string.已设置));
                    }
                    mName.setText(dataInfos.name);
                    mMobile.setText(dataInfos.mobile);
                    mPhone.setText(dataInfos.mobile);
                    Utils.displayImage("http://www.staff-host.example/attachs/"+dataInfos.face,mFace);
                    // verify_name "0" means not yet verified; verify_status is then matched
                    // against the localized 未提交身份认证 and 已提交身份认证 strings. For example, a status
                    // equal to the 已提交身份认证 text gives 待审核, and a status matching neither leaves
                    // mCardStatus unchanged. The values "1" and "2" map directly to 已认证 and 拒绝;
                    // the three checks cannot overlap because each compares against a different
                    // value.
                    if(dataInfos.verify_name.equals("0")){
                        if(dataInfos.verify_status.equals(getString(R.string.未提交身份认证))){
                            mCardStatus.setText(R.string.未认证);
                        }else if(dataInfos.verify_status.equals(getString(R.string.已提交身份认证))){
                            mCardStatus.setText(R.string.待审核);
                        }


                    }if(dataInfos.verify_name.equals("1")){
                        mCardStatus.setText(R.string.已认证);
                    }if(dataInfos.verify_name.equals("2")){
                        mCardStatus.setText(R.string.拒绝);
                    }
                }
                break;
            default:
                break;

        }
    }

    @Override
    public void onFailureOperation(String url) {

    }

}
