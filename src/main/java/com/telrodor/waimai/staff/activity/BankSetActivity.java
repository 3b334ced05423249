/*
 * Edits the withdrawal account. initView binds the spinner to mBankList and posts "staff/info".
 * That reply refills the list, selects the saved type and prefills the name and number. Saving
 * validates the three fields and posts them to "staff/account". On success the values are copied
 * into StaffInfo's static fields and the screen closes. Both replies arrive in onSuccesOperation,
 * told apart by URL.
 */
package com.telrodor.waimai.staff.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.finalteam.okhttpfinal.RequestParams;

import com.telrodor.waimai.staff.BaseActivity;
import com.telrodor.waimai.staff.R;
import com.telrodor.waimai.staff.model.DataInfos;
import com.telrodor.waimai.staff.model.StaffInfo;
import com.telrodor.waimai.staff.untils.ApiResponse;
import com.telrodor.waimai.staff.untils.HttpUtil;
import com.telrodor.waimai.staff.untils.Utils;
import com.telrodor.waimai.staff.widget.ProgressHUD;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Withdrawal account screen. The account types come from "staff/info" bank_list, and the saved
 * account is prefilled. Saving posts "staff/account".
 */
public class BankSetActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mBack;
    private TextView mTitle;
    private Spinner mTypeSp;
    private EditText mNameEt;
    private EditText mNumberEt;
    private Button mSaveBtn;
    /**
     * The adapter shares this list, so the info reply changes it in place and notifies the adapter
     * instead of building a new one.
     */
    private List<String> mBankList = new ArrayList<String>();
    private ArrayAdapter<String> mTypeAdapter;
    /**
     * Together with mName and mNumber, this keeps the values from the last save attempt, so the
     * success reply copies exactly what was posted into StaffInfo.
     */
    private String mType;
    private String mName;
    private String mNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_set);
        initView();
    }

    private void initView() {
        mBack = (ImageView) findViewById(R.id.title_back);
        mBack.setOnClickListener(this);
        mTitle = (TextView) findViewById(R.id.title_name);
        mTitle.setText(R.string.银行卡设置);
        mTypeSp = (Spinner) findViewById(R.id.sp_account_type);
        mTypeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mBankList);
        mTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTypeSp.setAdapter(mTypeAdapter);
        mNameEt = (EditText) findViewById(R.id.et_account_name);
        mNumberEt = (EditText) findViewById(R.id.et_account_number);
        mSaveBtn = (Button) findViewById(R.id.bt_bank_save);
        mSaveBtn.setOnClickListener(this);
        // Sent with no data parameter; the reply carries bank_list and the saved account.
        requestData("staff/info");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_bank_save:
                save();
                break;
            case R.id.title_back:
                finish();
                break;
            default:
                break;
        }
    }

    private void save() {
        // The type is the spinner's selected item; until the bank list loads there is no item to
        // select.
        mType = (String) mTypeSp.getSelectedItem();
        mName = mNameEt.getText().toString().trim();
        mNumber = mNumberEt.getText().toString().trim();
        // Checks run in order: type, name, number. Only the first empty field is reported, and the
        // request goes out only when all three are filled.
        if (Utils.isEmpty(mType)) {
            Toast.makeText(getApplicationContext(), getString(R.string.账户类型为空), Toast.LENGTH_SHORT).show();
        } else if (Utils.isEmpty(mName)) {
            Toast.makeText(getApplicationContext(), getString(R.string.账户名为空), Toast.LENGTH_SHORT).show();
        } else if (Utils.isEmpty(mNumber)) {
            Toast.makeText(getApplicationContext(), getString(R.string.账号为空), Toast.LENGTH_SHORT).show();
        } else {
            request("staff/account", mType, mName, mNumber);
        }
    }

    public void requestData(String url) {
        RequestParams params = new RequestParams(this);
        HttpUtil.post(url, params, this);
    }

    /**
     * Posts {"account_type", "account_name", "account_number"}.
     */
    public void request(String url, String type, String name, String number) {
        // The loading overlay is shown only for the save, so only the "staff/account" branch
        // dismisses it on success.
        ProgressHUD.showLoadingMessage(getContext(), getString(R.string.请稍等), false);
        RequestParams params = new RequestParams(this);
        JSONObject obj = new JSONObject();
        try {
            obj.put("account_type", type);
            obj.put("account_name", name);
            obj.put("account_number", number);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // All three fields travel as one JSON string under the single "data" parameter.
        params.put("data", obj.toString());
        HttpUtil.post(url, params, this);
    }

    @Override
    public void onSuccesOperation(String url, ApiResponse apiResponse) {
        switch (url) {
            case "staff/info":
                // A non-zero error on the info request is not reported; the spinner stays empty
                // and the fields stay blank.
                if (apiResponse.error.equals("0")) {
                    DataInfos dataInfos = apiResponse.data;
                    mBankList.clear();
                    if (dataInfos.bank_list != null) {
                        mBankList.addAll(dataInfos.bank_list);
                    }
                    mTypeAdapter.notifyDataSetChanged();
                    // The saved type is selected when it is one of the offered types.
                    int index = mBankList.indexOf(dataInfos.account_type);
                    if (index >= 0) {
                        mTypeSp.setSelection(index);
                    }
                    mNameEt.setText(dataInfos.account_name);
                    mNumberEt.setText(dataInfos.account_number);
                }
                break;
            case "staff/account":
                ProgressHUD.dismiss();
                if (apiResponse.error.equals("0")) {
                    // Updates the shared StaffInfo fields, so other code reading them sees the new
                    // account without asking the server again.
                    StaffInfo.account_type = mType;
                    StaffInfo.account_name = mName;
                    StaffInfo.account_number = mNumber;
                    Toast.makeText(getApplicationContext(), getString(R.string.保存成功), Toast.LENGTH_SHORT).show();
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
        // Both requests share this handler, so a failed info load also shows the network tip.
        ProgressHUD.dismiss();
        Utils.tipDialog(this, getString(R.string.网络异常));
    }
}
