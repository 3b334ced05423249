/*
 * Shows and submits a staff member's identity verification: real name, ID number and one ID photo.
 * initView loads the current data with "staff/info". Its reply fills the fields and, from
 * verify_name and verify_status, decides whether they stay editable and whether the submit button
 * shows. Tapping the photo opens an image picker; the chosen file is stored in path and previewed
 * through convertToBitmap. Submitting validates the input and posts "staff/verify" with that file.
 * Replies and failures for both requests come back through onSuccesOperation and
 * onFailureOperation, dispatched by url.
 */
package com.telrodor.waimai.staff.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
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
import com.telrodor.waimai.staff.untils.Utils;
import com.telrodor.waimai.staff.widget.ProgressHUD;

import java.io.File;
import java.util.ArrayList;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class IdentityAuth extends BaseActivity implements View.OnClickListener {

	// 选择图片的请求码
	private static final int REQUEST_IMAGE = 200;

	private LayoutInflater layoutInflater;
	private TextView mBack;
	private TextView mTitle;
	private Button mConfirmBtn;
	private EditText mTruthNameEt;
	private EditText mIdCardAccoutEt;
	private ImageView mAddIdCard;

	private TextView mTipTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_identity_auth);
		initView();//初始化

	}

	/*
	 * 初始化相关view
	 */
	private void initView() {//初始化
		mBack = (TextView) this.findViewById(R.id.title_back);
		mBack.setOnClickListener(this);
		mTitle = (TextView)this.findViewById(R.id.title_name);
		mTitle.setText(R.string.身份认证);
		mAddIdCard = (ImageView)this.findViewById(R.id.iv_add_id_card);
		mAddIdCard.setOnClickListener(this);
		mAddIdCard.setClickable(true);
		mTruthNameEt = (EditText)this.findViewById(R.id.et_truth_name);
		mIdCardAccoutEt = (EditText)this.findViewById(R.id.et_id_card);
		mConfirmBtn=(Button)this.findViewById(R.id.comfirm_button);
		mConfirmBtn.setOnClickListener(this);
		mTipTv=(TextView)this.findViewById(R.id.tv_tip);
		layoutInflater =(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);


		// Requested on every creation, so the form reflects the server's state before the user can
		// edit it.
		requestData("staff/info");
	}

	public void requestData(String url) {
		ProgressHUD.showLoadingMessage(this, getString(R.string.加载数据), false);
		RequestParams params = new RequestParams(this);
		// No data parameters are added for this request.
		HttpUtil.post(url, params, this);
	}


	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
				case R.id.iv_add_id_card:
					// Asks the picker for a single image, with the camera offered; the result
					// returns to onActivityResult under REQUEST_IMAGE.
					intent.setClass(this, MultiImageSelectorActivity.class);
					// 是否显示调用相机拍照
					intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, true);
					// 最大图片选择数量
					intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 1);
					// 选择模式
					intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, 0);
					// 默认选择
					intent.putExtra(MultiImageSelectorActivity.EXTRA_DEFAULT_SELECTED_LIST, 1);
					startActivityForResult(intent, REQUEST_IMAGE);
					break;
			case R.id.comfirm_button:
				indentityAuth();
				break;
			case R.id.title_back:
				finish();
				break;


			default:
				break;
		}
	}

	/**
	 * path stays null until a picture has been chosen, and indentityAuth checks it before
	 * submitting.
	 */
	private ArrayList<String> mSelectPath;
	private String path;
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case REQUEST_IMAGE:
				// Cancelling leaves path and the preview unchanged.
				if (resultCode == RESULT_OK) {
					//图片的选择
					mSelectPath = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
					// Paths are joined with no separator; with a selection limit of one, this is
					// just the single chosen path.
					StringBuilder sb = new StringBuilder();
					for (String p : mSelectPath) {
						sb.append(p);
					}
					path = sb.toString();
                    Bitmap bitmap = convertToBitmap(path, 280, 180);
                    mAddIdCard.setImageBitmap(bitmap);

				}
				break;
		}

	}
	//压缩图片 w 最大 高 最大
	public Bitmap convertToBitmap(String path, int w, int h) {
		// Decodes the file twice: first only its bounds, then the pixels with inSampleSize set to
		// the integer part of the larger side ratio. The result is then stretched to exactly w by
		// h, whatever its aspect ratio. Example: a 1120x720 image against 280x180 gives ratios 4.0
		// and 4.0, so sample size 4 and a 280x180 decode. An image no larger than w by h keeps
		// scale 0, which BitmapFactory treats as 1. A file that cannot be decoded yields null.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// 设置为ture只获取图片大小
		opts.inJustDecodeBounds = true;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// 返回为空
		BitmapFactory.decodeFile(path, opts);
		int width = opts.outWidth;
		int height = opts.outHeight;
		float scaleWidth = 0.f, scaleHeight = 0.f;
		if (width > w || height > h) {
			// 缩放
			scaleWidth = ((float) width) / w;
			scaleHeight = ((float) height) / h;
		}
		opts.inJustDecodeBounds = false;
		float scale = Math.max(scaleWidth, scaleHeight);
		opts.inSampleSize = (int)scale;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, w, h, true);
	}

	public void indentityAuth() {

		// Validation stops at the first problem, in this order: empty name, an ID number rejected
		// by Utils.isIDCard, then no photo chosen.
		String truthName  = mTruthNameEt.getText().toString().trim();
		String idCardAccount = mIdCardAccoutEt.getText().toString().trim();

		if(Utils.isEmpty(truthName)){
			Toast.makeText(this, R.string.姓名为空, Toast.LENGTH_SHORT).show();
		}
		else if (!Utils.isIDCard(idCardAccount))
		{
			Toast.makeText(this, R.string.身份证不合法, Toast.LENGTH_SHORT).show();

		}
		else if (Utils.isEmpty(path))
		{
			Toast.makeText(this, R.string.请选择图片, Toast.LENGTH_SHORT).show();

		}
		else{
			request("staff/verify",truthName,idCardAccount , path);
		}



	}

	public void request(String url, String userName, String iDNumber, String photoStr) {
		ProgressHUD.showLoadingMessage(getContext(), getString(R.string.请稍等), false);
		RequestParams params = new RequestParams(this);

		// Name and ID number travel as a JSON string under "data", while the photo is attached as
		// a File under "id_photo", built from the picked path.
		JSONObject obj = new JSONObject();
		try {

			obj.put("id_name",userName);
			obj.put("id_number",iDNumber);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		String data = obj.toString();

		params.put("data", data );
		params.put("id_photo", new File(photoStr));



		HttpUtil.post(url, params, this);
	}


	public void onSuccesOperation(String url, ApiResponse apiResponse) {


		switch (url) {
			// Existing data is shown only when dataInfos.name is non-empty; the fields are then
			// filled from id_name and id_number, and the photo is loaded from the server's
			// attachment folder using id_photo.
			case "staff/info":
				ProgressHUD.dismiss();
				if(apiResponse.error.equals("0")){
					DataInfos  dataInfos = apiResponse.data;

					if(!Utils.isEmpty(dataInfos.name)){
						mTruthNameEt.setText(dataInfos.id_name);
						mIdCardAccoutEt.setText(dataInfos.id_number);
						Utils.displayImage("http://www.waimai-shop.example/attachs/"+dataInfos.id_photo,mAddIdCard);
					}

					// When verify_name is "0", verify_status is matched against string resources.
					// Not yet submitted leaves everything editable with the blue button. Submitted
					// and waiting locks the fields and the photo, shows the waiting tip and ends
					// with the button invisible. Any other status text changes nothing.
					if(dataInfos.verify_name.equals("0")){
						if(dataInfos.verify_status.equals(getString(R.string.还未提交身份认证资料))){
							mTruthNameEt.setEnabled(true);
							mIdCardAccoutEt.setEnabled(true);
							mAddIdCard.setClickable(true);
							mConfirmBtn.setClickable(true);
							mConfirmBtn.setVisibility(View.VISIBLE);
							mTipTv.setVisibility(View.GONE);
							mConfirmBtn.setBackgroundResource(R.drawable.blu_btn_bg);
						}else if(dataInfos.verify_status.equals(getString(R.string.已提交资料等审核))){
							mTruthNameEt.setEnabled(false);
							mIdCardAccoutEt.setEnabled(false);
							mAddIdCard.setClickable(false);
							mConfirmBtn.setClickable(false);
							mConfirmBtn.setVisibility(View.VISIBLE);
							mTipTv.setText(R.string.等待审核耐心等待);
							mTipTv.setVisibility(View.VISIBLE);
							mConfirmBtn.setBackgroundResource(R.drawable.gray_btn_bg);
							mConfirmBtn.setVisibility(View.INVISIBLE);
						}

					}
					// "1" locks the form and shows the passed tip; "2" reopens it with the button
					// relabelled for a new submission. Values other than 0, 1 and 2 leave the
					// views as initView set them.
					if(dataInfos.verify_name.equals("1")){
						//通过
						mAddIdCard.setClickable(false);
						mConfirmBtn.setVisibility(View.INVISIBLE);
						mTruthNameEt.setEnabled(false);
						mIdCardAccoutEt.setEnabled(false);
						mTipTv.setText(R.string.认证通过);
						mTipTv.setVisibility(View.VISIBLE);
					}
					if(dataInfos.verify_name.equals("2")){
						//重审
						mTruthNameEt.setEnabled(true);
						mIdCardAccoutEt.setEnabled(true);
						mAddIdCard.setClickable(true);
						mConfirmBtn.setClickable(true);
						mConfirmBtn.setVisibility(View.VISIBLE);
						mConfirmBtn.setText(R.string.重新认证);
						mTipTv.setVisibility(View.GONE);
						mConfirmBtn.setBackgroundResource(R.drawable.blu_btn_bg);
					}



				}else{
					Utils.tipDialog(this, apiResponse.message);
				}
				break;
			case "staff/verify":
				ProgressHUD.dismiss();
				if(apiResponse.error.equals("0")){
					// A successful submit only shows the waiting toast; the form is not locked
					// until the next "staff/info" load.
					Toast.makeText(this, R.string.等待审核, Toast.LENGTH_SHORT).show();
				}else{
					Utils.tipDialog(this, apiResponse.message);
				}
				break;
			default:
				break;
		}



	}



	public void onFailureOperation(String url) {
		// Each failure of either request dismisses the overlay and then shows the same network
		// dialog; the per-url cases add nothing.
		ProgressHUD.dismiss();
		switch (url) {
			case "staff/info":



				break;
			case "staff/verify":



				break;

			default:

				break;
		}
		Utils.tipDialog(this, getString(R.string.网络异常));
	}
}
