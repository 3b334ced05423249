/*
 * Settings screen for notification volume, order reminders, vibration and work status, plus
 * logout. Each control starts from the "SettingData" preferences, writes its new value back on
 * every change and mirrors it into Global flags or system state; the reminder switch also starts
 * or stops JianghuService. The work switch posts its status to "staff/set_status" on each change
 * and also once whenever the screen opens. A failed request, or a reply with a non-zero error,
 * shows a dialog.
 */
package com.telrodor.waimai.staff.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.finalteam.okhttpfinal.RequestParams;

import com.telrodor.waimai.staff.BaseActivity;
import com.telrodor.waimai.staff.R;
import com.telrodor.waimai.staff.model.AccountInfo;
import com.telrodor.waimai.staff.model.Global;
import com.telrodor.waimai.staff.notification.JianghuService;
import com.telrodor.waimai.staff.untils.ApiResponse;
import com.telrodor.waimai.staff.untils.HttpUtil;
import com.telrodor.waimai.staff.untils.Utils;
import com.telrodor.waimai.staff.widget.MyApplication;
import com.telrodor.waimai.staff.widget.ProgressHUD;

import org.json.JSONException;
import org.json.JSONObject;

public class SetUpActivity extends BaseActivity implements View.OnClickListener {

    private SeekBar seekBar;
    private ToggleButton mRemindSwitchButton;
    private ToggleButton mShockSwitchButton;
    private ToggleButton mWorkStatusButton;
    private ImageView mBack;
    private Button mExitButton;
    private TextView mTitle;
    /**
     * Points at "SettingData", a different file from the "UserInfo" file that logout clears, so
     * these settings survive a logout.
     */
    private SharedPreferences sharedPreferences;

    public MyApplication app = MyApplication.getInstance();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_up);
        initView();
    }

    private void initView() {
        app.addActivity(this);
        sharedPreferences = getSharedPreferences("SettingData", MODE_PRIVATE);
        mBack = (ImageView)findViewById(R.id.title_back);
        mBack.setOnClickListener(this);
        mTitle = (TextView)findViewById(R.id.title_name);
        mTitle.setText(R.string.设置);
        // Declared final so the seek-bar listener can capture it.
        final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The seek range runs from 0 to the notification stream's maximum, so progress values can
        // be used directly as volume levels.
        int streamMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setMax(streamMaxVolume);
        // With no saved value the default is half the maximum, using integer division: a maximum
        // of 7 gives 3.
        seekBar.setProgress(sharedPreferences.getInt("volume",streamMaxVolume/2));
        // Applies the saved volume as soon as the screen opens; flags 0 means no system volume UI
        // is shown.
        am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, sharedPreferences.getInt("volume",streamMaxVolume/2),0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each step of a drag commits to preferences and sets the stream volume
                // immediately.
                sharedPreferences.edit().putInt("volume",progress).commit();
                am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        mRemindSwitchButton = (ToggleButton)findViewById(R.id.remind_switch_button);
        // The saved state is restored before the listener is attached, so opening the screen
        // neither starts nor stops the service and leaves Global.isOrderRemind untouched.
        mRemindSwitchButton.setChecked(sharedPreferences.getBoolean("isOrderRemind", false));
        mRemindSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPreferences.edit().putBoolean("isOrderRemind",isChecked).commit();
                if (isChecked) {
                    Global.isOrderRemind = true;
                    Intent i= new Intent();
                    i.setClass(SetUpActivity.this,JianghuService.class);
                    startService(i);
                }else {
                    Global.isOrderRemind = false;
                    Intent i = new Intent();
                    i.setClass(SetUpActivity.this,JianghuService.class);
                    stopService(i);
                }
            }
        });
        mShockSwitchButton = (ToggleButton) findViewById(R.id.shock_switch_button);
        // Restored before the listener exists as well, so Global.isVibrate changes only on a user
        // toggle.
        mShockSwitchButton.setChecked(sharedPreferences.getBoolean("isVibrate",false));
        mShockSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPreferences.edit().putBoolean("isVibrate",isChecked).commit();
                if (isChecked) {
                    Global.isVibrate = true;
                }else {
                    Global.isVibrate = false;
                }
            }
        });
        mExitButton = (Button)findViewById(R.id.exit_bt);
        mExitButton.setOnClickListener(this);
        mWorkStatusButton = (ToggleButton)findViewById(R.id.work_switch_button);
        mWorkStatusButton.setChecked(sharedPreferences.getBoolean("isWork",false));
        mWorkStatusButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The server values are inverted relative to the switch: working (checked) sends
                // "0", off sends "1".
                sharedPreferences.edit().putBoolean("isWork",isChecked).commit();
                if(isChecked){
                    Global.isWork = true;
                    request("staff/set_status","0");
                }else {
                    Global.isWork = false;
                    request("staff/set_status","1");
                }
            }
        });
        // setChecked ran before the listener was attached, so this branch is what reports the
        // saved work state to the server each time the screen opens.
        if(mWorkStatusButton.isChecked()){
            request("staff/set_status","0");
        }else {
            request("staff/set_status","1");
        }
    }

    /**
     * Posts {"status": status} as the "data" parameter.
     */
    private void request(String url, String status) {
        RequestParams params = new RequestParams(this);
        JSONObject obj = new JSONObject();
        try{
            obj.put("status",status);
        }catch (JSONException e){
            e.printStackTrace();
        }
        String data = obj.toString();
        params.put("data",data);
        HttpUtil.post(url,params,this);
    }

    @Override
    public void onClick(View v) {
        Intent i = new Intent();
        switch (v.getId()){
            case R.id.exit_bt:
                // Same logout sequence as the profile screen. Only "UserInfo" is cleared, so
                // "SettingData" is kept. This local variable shadows the field of the same name.
                SharedPreferences sharedPreferences = getSharedPreferences("UserInfo",MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.clear();
                editor.commit();
                Global.token=null;
                AccountInfo.getInstance().loadAccount().token=null;
                AccountInfo.getInstance().clearAccount();
                i.setClass(this,LoginActivity.class);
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

    @Override
    public void onSuccesOperation(String url, ApiResponse apiResponse) {
        switch (url){
            case "staff/set_status":
                // A successful reply needs no action; only a non-zero error shows the server's
                // message.
                if(apiResponse.error.equals("0")){
                }else {
                    Utils.tipDialog(this,apiResponse.message);
                }
                break;
        }
    }

    @Override
    public void onFailureOperation(String url) {
        // Any failed set_status post shows the generic network dialog.
        ProgressHUD.dismiss();
        Utils.tipDialog(this, getString(R.string.网络异常));
    }
}
