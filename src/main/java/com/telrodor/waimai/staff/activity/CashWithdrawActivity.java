/*
 * Withdraws money from the staff balance. initView shows the balance from the "money" extra and
 * loads page 1 of the withdrawal records. That reply replaces the list and, when it carries one,
 * the balance. Submitting posts the entered amount. A successful withdrawal clears the field,
 * shows the new balance if one is returned, and reloads the records so the new entry appears. Both
 * replies come through onSuccesOperation, told apart by URL.
 */
package com.telrodor.waimai.staff.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.finalteam.okhttpfinal.RequestParams;

import com.telrodor.waimai.staff.BaseActivity;
import com.telrodor.waimai.staff.R;
import com.telrodor.waimai.staff.adapter.CashWithdrawAdapter;
import com.telrodor.waimai.staff.untils.ApiResponse;
import com.telrodor.waimai.staff.untils.HttpUtil;
import com.telrodor.waimai.staff.untils.Utils;
import com.telrodor.waimai.staff.widget.ProgressHUD;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Withdraw screen. It shows the balance passed in as "money", posts a withdrawal of the amount
 * entered, and lists the withdrawal records from "staff/money/tixian/log".
 */
public class CashWithdrawActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mBack;
    private TextView mTitle;
    private TextView mBalanceTv;
    private EditText mMoneyEt;
    private Button mSubmitBtn;
    private ListView mListView;
    /**
     * Each records reply replaces the adapter's contents as a whole through setDatas.
     */
    private CashWithdrawAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash_withdraw);
        initView();
    }

    private void initView() {
        mBack = (ImageView) findViewById(R.id.title_back);
        mBack.setOnClickListener(this);
        mTitle = (TextView) findViewById(R.id.title_name);
        mTitle.setText(R.string.提现);
        mBalanceTv = (TextView) findViewById(R.id.tv_balance);
        // The extra is null when the funds screen had not loaded yet. The records reply fills
        // the balance in that case.
        String money = getIntent().getStringExtra("money");
        if (!Utils.isEmpty(money)) {
            mBalanceTv.setText(money);
        }
        mMoneyEt = (EditText) findViewById(R.id.et_cash_money);
        mSubmitBtn = (Button) findViewById(R.id.bt_cash_submit);
        mSubmitBtn.setOnClickListener(this);
        mListView = (ListView) findViewById(R.id.lv_cash_withdraw);
        mAdapter = new CashWithdrawAdapter(this);
        mListView.setAdapter(mAdapter);
        requestLog("staff/money/tixian/log");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_cash_submit:
                String money = mMoneyEt.getText().toString().trim();
                // Only emptiness is checked here. The amount goes to the server as the typed text,
                // and any other rejection comes back as the reply message.
                if (Utils.isEmpty(money)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.请输入提现金额), Toast.LENGTH_SHORT).show();
                } else {
                    requestWithdraw("staff/money/tixian", money);
                }
                break;
            case R.id.title_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Posts {"page": "1"}. The reply carries the records and the current balance.
     */
    public void requestLog(String url) {
        RequestParams params = new RequestParams(this);
        JSONObject obj = new JSONObject();
        try {
            // Only the first page is ever requested, so the list shows just that page.
            obj.put("page", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("data", obj.toString());
        HttpUtil.post(url, params, this);
    }

    /**
     * Posts {"money": money}.
     */
    public void requestWithdraw(String url, String money) {
        // The overlay is shown only for the withdrawal; the records request loads without one.
        ProgressHUD.showLoadingMessage(getContext(), getString(R.string.请稍等), false);
        RequestParams params = new RequestParams(this);
        JSONObject obj = new JSONObject();
        try {
            obj.put("money", money);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("data", obj.toString());
        HttpUtil.post(url, params, this);
    }

    @Override
    public void onSuccesOperation(String url, ApiResponse apiResponse) {
        switch (url) {
            case "staff/money/tixian/log":
                if (apiResponse.error.equals("0")) {
                    // A balance in the reply overrides the one passed in the extra. A null leaves
                    // the shown balance as it was.
                    if (apiResponse.data.money != null) {
                        mBalanceTv.setText(apiResponse.data.money);
                    }
                    mAdapter.setDatas(apiResponse.data.items);
                    mAdapter.notifyDataSetChanged();
                } else {
                    Utils.tipDialog(this, apiResponse.message);
                }
                break;
            case "staff/money/tixian":
                ProgressHUD.dismiss();
                if (apiResponse.error.equals("0")) {
                    mMoneyEt.setText("");
                    // This check covers a success reply that carries no data.
                    if (apiResponse.data != null && apiResponse.data.money != null) {
                        mBalanceTv.setText(apiResponse.data.money);
                    }
                    Utils.tipDialog(this, getString(R.string.提现成功));
                    // Reloads the records so the new withdrawal shows; this reply may also update
                    // the balance again.
                    requestLog("staff/money/tixian/log");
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
        // Both requests share this handler, so a failed records load also shows the network tip.
        ProgressHUD.dismiss();
        Utils.tipDialog(this, getString(R.string.网络异常));
    }
}
