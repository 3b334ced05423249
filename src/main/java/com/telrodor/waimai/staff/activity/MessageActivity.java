/*
 * Shows the staff messages in pages fetched from staff/msg, always with is_read "2". Pulling down
 * reloads page 1, and pulling up asks for the next page. pageNum is shared by the pull handlers
 * and both reply callbacks. A reply replaces the rows when pageNum is 1 at reply time and appends
 * them otherwise. allDatas mirrors the adapter rows so that a tapped position maps to its msg_id,
 * which is posted to staff/msg/read; a successful read reloads from page 1.
 */
package com.telrodor.waimai.staff.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.finalteam.okhttpfinal.RequestParams;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telrodor.waimai.staff.BaseActivity;
import com.telrodor.waimai.staff.R;
import com.telrodor.waimai.staff.adapter.MessageAdapter;
import com.telrodor.waimai.staff.model.Data;
import com.telrodor.waimai.staff.untils.ApiResponse;
import com.telrodor.waimai.staff.untils.HttpUtil;
import com.telrodor.waimai.staff.untils.Utils;
import com.telrodor.waimai.staff.widget.ProgressHUD;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends BaseActivity implements View.OnClickListener{
	private ImageView mBack;
	private TextView mTitle;
	private Context context;
	private PullToRefreshListView mListView;
	private MessageAdapter messageAdapter;
	/**
	 * The page to request next; it is 1 on open and after any reload.
	 */
	int pageNum = 1;
	/**
	 * datas holds only the latest page, while allDatas accumulates every shown row in the
	 * adapter's order.
	 */
	List<Data> datas = new ArrayList<>();
	List<Data> allDatas = new ArrayList<>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		initView();

	}
	private void initView(){
		context=this;
		mBack = (ImageView) findViewById(R.id.title_back);
		mBack.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.title_name);
		mTitle.setText(R.string.消息提示);
		initListView();
		// The first page is loaded as soon as the views exist.
		requsetMessage("staff/msg", "" + pageNum, "2");
	}

	private void initListView(){

		mListView = (PullToRefreshListView) findViewById(R.id.lv_message_notify);
		messageAdapter =
				new MessageAdapter(MessageActivity.this);
		mListView.setAdapter(messageAdapter);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				String label = DateUtils.formatDateTime(context,
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy()
						.setLastUpdatedLabel(label);
				pageNum = 1;
				// Mode BOTH allows both pull directions after a reload.
				mListView.setMode(PullToRefreshBase.Mode.BOTH);
				requsetMessage("staff/msg", "" + pageNum, "2");
				new FinishRefresh().execute();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				// pageNum is incremented before the request. For example, going from 1 to 2 asks
				// for page "2", and the reply is appended; if that request fails,
				// onFailureOperation steps pageNum back to 1.
				pageNum++;
				refreshView.setPullLabel(getString(R.string
						.上拉加载));
				refreshView.setRefreshingLabel(getString(R.string
						.正在载入));
				refreshView.setReleaseLabel(getString(R.string
						.放开加载));
				requsetMessage("staff/msg", "" + pageNum, "2");
				new FinishRefresh().execute();
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The click position is used directly as an index into allDatas.
				Data data = allDatas.get(position);
				request("staff/msg/read", data.msg_id);
			}
		});
	}
	/**
	 * Posts {"msg_ids": msg_id} with a single id string and no HUD; the reply lands in the
	 * staff/msg/read branch.
	 */
	private void request(String url, String msg_id){
		RequestParams params = new RequestParams(this);
		JSONObject obj = new JSONObject();
		try {
			obj.put("msg_ids", msg_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String data = obj.toString();
		params.put("data", data);
		HttpUtil.post(url, params, this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.title_back:
			finish();
			break;
		}
	}

	/**
	 * Shows a HUD, which the staff/msg branch or the failure handler dismisses, and sends page and
	 * is_read as strings.
	 */
	public void requsetMessage(String url,String page,String isRead){
		ProgressHUD.showLoadingMessage(this,getString(R.string.正在加载), false);
		RequestParams params = new RequestParams(this);
		JSONObject obj = new JSONObject();
		try {
			obj.put("page", page);
			obj.put("is_read", isRead);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String data = obj.toString();
		params.put("data", data);
		HttpUtil.post(url, params, this);

	}


	@Override
	public void onSuccesOperation(String url, ApiResponse apiResponse) {
		switch (url){

			case "staff/msg":
				ProgressHUD.dismiss();
				if (apiResponse.error.equals("0")){
					// datas is replaced by this reply's items and is never merged across pages.
					datas = apiResponse.data.items;
					if (pageNum == 1) {

						allDatas.clear();
						allDatas.addAll(datas);
						messageAdapter.setDatas(datas);
						messageAdapter.notifyDataSetChanged();
					} else {
						allDatas.addAll(datas);
						messageAdapter.appendDatas(datas);
						messageAdapter.notifyDataSetChanged();
					}
				} else {
					Utils.tipDialog(this,apiResponse.message);
				}
				break;
			case "staff/msg/read":
				if (apiResponse.error.equals("0")){
					// After a read succeeds, pageNum resets to 1, so the list is rebuilt from the
					// first page and any appended pages are dropped.
					pageNum =1;
					requsetMessage("staff/msg", "" + pageNum, "2");
				}else {
					Utils.tipDialog(this,apiResponse.message);
				}
				break;
		}
	}
	@Override
	public void onFailureOperation(String url) {
		ProgressHUD.dismiss();
		if ("staff/msg".equals(url) && pageNum > 1) pageNum--;   // a failed next page is asked again
		Utils.tipDialog(this,getString(R.string.网络异常));
	}

	/**
	 * The background step is empty, so onPostExecute calls onRefreshComplete on the UI thread
	 * right after the request is queued, whenever the reply arrives.
	 */
	public class FinishRefresh extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
}
