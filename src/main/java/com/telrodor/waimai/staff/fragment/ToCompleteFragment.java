/*
 * Shows a paged list of orders from the "staff/order" endpoint, always requested with status "1",
 * and lets the staff member take an order through "staff/order/qiang". Requests go out through
 * HttpUtil.post with this fragment as the callback. Both endpoints' replies come back to
 * onSuccesOperation and onFailureOperation, keyed by the endpoint string. pageNum, allDatas and
 * datas are shared by the pull listeners, the response handler and the adapter. Page 1 replaces
 * the list and later pages append to it. A successful take posts a RefreshEvent on the default
 * EventBus and reloads page 1.
 */
package com.telrodor.waimai.staff.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.finalteam.okhttpfinal.RequestParams;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telrodor.waimai.staff.BaseFragment;
import com.telrodor.waimai.staff.R;
import com.telrodor.waimai.staff.activity.MapRoadActivity;
import com.telrodor.waimai.staff.activity.OrderDetailsActivity;
import com.telrodor.waimai.staff.adapter.BaseAdp;
import com.telrodor.waimai.staff.model.Data;
import com.telrodor.waimai.staff.model.Global;
import com.telrodor.waimai.staff.model.RefreshEvent;
import com.telrodor.waimai.staff.model.ShopInfos;
import com.telrodor.waimai.staff.untils.ApiResponse;
import com.telrodor.waimai.staff.untils.HttpUtil;
import com.telrodor.waimai.staff.untils.Utils;
import com.telrodor.waimai.staff.widget.ProgressHUD;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 待完成
 * 
 */
public class ToCompleteFragment extends BaseFragment implements View.OnClickListener{

	LinearLayout nomsgLl;
	RelativeLayout no_network;
    private Button mCmmitBtn;
    private TextView mNoMsgTxtTv;
    private TextView mNoMsgTipsTv;
    private ImageView mNOMsgPicIv;
    private PullToRefreshListView mListview;
	private ToOrderAdpater orderAdapter;
	private TextView fresh;
    
	private Context mContext;
	/**
	 * Set from requestOrder's if_show flag. When true, a successful "staff/order" reply makes the
	 * list visible again and hides the no-network panel.
	 */
	private boolean mNetwork;
	
	int pageNum = 1; //请求数据页数
	/**
	 * Holds every row loaded since the last page-1 response. It backs the row-click lookup and the
	 * empty-state check.
	 */
	List<Data> allDatas = new ArrayList<Data>();
	/**
	 * Replaced by the items of each "staff/order" reply, so it holds only the most recent page.
	 * getView and the row button listeners index into it.
	 */
	List<Data> datas = new ArrayList<>();
	/**
	 * Reassigned on every getView call to the row being bound.
	 */
	Data item;
	/**
	 * Set by the status and map buttons to the row that was tapped.
	 */
	Data clickedItem;
	String data;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_new_order, null);
		initView(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		pageNum = 1;
		requestOrder("staff/order","1", pageNum+"",false,true);
	}
	
	private void initView(View view) {
		mContext = getContext();
		
		mNoMsgTxtTv = (TextView) view.findViewById(R.id.nomsg_txt);
		mNoMsgTxtTv.setText(getString(R.string.暂无新订单));
        mNoMsgTipsTv = (TextView) view.findViewById(R.id.nomsg_tips);
        mNoMsgTipsTv.setText(getString(R.string.亲别急));
        nomsgLl = (LinearLayout) view.findViewById(R.id.nomsg);
        mCmmitBtn = (Button) view.findViewById(R.id.nomsg_commitbtn);
		mCmmitBtn.setOnClickListener(this);
		nomsgLl.setVisibility(View.GONE);
		
		no_network = (RelativeLayout) view.findViewById(R.id.no_network);
		fresh = (TextView) view.findViewById(R.id.fresh);
		fresh.setOnClickListener(this);
		no_network.setVisibility(View.GONE);
				
		mListview = (PullToRefreshListView) view.findViewById(R.id.tocomplete_listview);
		orderAdapter = new ToOrderAdpater(getContext());
		mListview.setAdapter(orderAdapter);
		mListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
	                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	                // 更新下拉刷新时的时间
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Switching to BOTH keeps pull-up paging available after a pull-down.
				pageNum = 1;
				mListview.setMode(PullToRefreshBase.Mode.BOTH);
				requestOrder("staff/order","1", pageNum+"",false,false);
				// FinishRefresh ends the pull animation once its empty background step returns,
				// whether or not the HTTP reply has arrived.
				new FinishRefresh().execute();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				// pageNum is raised before the request. onFailureOperation lowers it again if the
				// load fails. For example, a failed load of page 3 leaves pageNum at 2.
				pageNum++;
				refreshView.setPullLabel(getString(R.string.上拉加载));
	            refreshView.setRefreshingLabel(getString(R.string.正在载入));
	            refreshView.setReleaseLabel(getString(R.string.放开加载));
				requestOrder("staff/order","1", pageNum+"",false,false);
				new FinishRefresh().execute();
			}
			
		});
		
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(getContext(), OrderDetailsActivity.class);
				// Looks up the row in allDatas, the accumulated list, and passes its order_id to
				// the details screen as a String.
				i.putExtra("order_id", allDatas.get(position) .order_id+ "");
				startActivity(i);
			}
		});
		
		// pageNum is still 1 here, so this loads the first page without showing the HUD.
		requestOrder("staff/order","1", pageNum+"",false,false);
}
	
	/**
	 * Sends {"order_id": order_id} as the "data" form field. The result arrives in
	 * onSuccesOperation under the "staff/order/qiang" case, which closes the HUD opened here.
	 */
	public void requestJieDan(String method,String order_id) {
		ProgressHUD.showLoadingMessage(getActivity(), mContext.getString(R.string.正在请求接单), false);
		RequestParams params = new RequestParams(this);
		JSONObject obj = new JSONObject();
		try {
			obj.put("order_id", order_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String data = obj.toString();
		params.put("data", data);  //参数请求
		HttpUtil.post(method, params, this);
	}
	
	/**
	 * Serializes status and page, both as strings, into a JSON "data" field, for example
	 * {"status":"1","page":"2"}. Only when is_first_request is true does it show the HUD. The
	 * reply's page is taken from the pageNum field, not from the page argument, so callers set
	 * pageNum before calling.
	 */
	public void requestOrder(String method,String status,String page,boolean if_show,boolean is_first_request) {
		if(is_first_request==true)
			ProgressHUD.showLoadingMessage(getActivity(), getString(R.string.加载数据), false);
		mNetwork = if_show;
		RequestParams params = new RequestParams(this);
		JSONObject obj = new JSONObject();
		try {
			obj.put("status", status);
			obj.put("page", page);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String data = obj.toString();
		params.put("data", data);
		HttpUtil.post(method, params, this);
	}

	@Override
	public void onSuccesOperation(String url, ApiResponse apiResponse) {
		switch (url) {
		    case "staff/order":
				ProgressHUD.dismiss();
				if (apiResponse.error.equals("0")) {
					if(mNetwork){
				    	mListview.setVisibility(View.VISIBLE);
				    	no_network.setVisibility(View.GONE);
				    }
				    datas = apiResponse.data.items;
				    // Page 1 replaces both allDatas and the adapter's rows. Later pages are
				    // appended to both.
				    if(pageNum==1){
				    	allDatas.clear();
				    	allDatas.addAll(datas);
				    	orderAdapter.setDatas(datas);
						orderAdapter.notifyDataSetChanged();
				    }else{
				    	allDatas.addAll(datas);
				    	orderAdapter.appendDatas(datas);
						orderAdapter.notifyDataSetChanged();
				    }
				    // An empty accumulated list swaps the list out for the "no new orders" panel,
				    // whose button reloads page 1.
				    if(allDatas.size()==0||allDatas == null){
				    	mListview.setVisibility(View.GONE);
				    	nomsgLl.setVisibility(View.VISIBLE);
				    }else{
				    	mListview.setVisibility(View.VISIBLE);
				    	nomsgLl.setVisibility(View.GONE);
				    }
				} else {
					Utils.tipDialog(getActivity(), apiResponse.message);
				}
				break;
			case "staff/order/qiang":
				ProgressHUD.dismiss();
				// After a successful take, other screens are notified through the "order_ok"
				// event, and this list restarts from page 1 to drop the taken order.
				if (apiResponse.error.equals("0")) {
					Utils.tipDialog(getActivity(), getString(R.string.接单成功));
					EventBus.getDefault().post(new RefreshEvent("order_ok"));
					pageNum = 1;
					requestOrder("staff/order","1", pageNum+"",false,false);
				} else {
					Utils.tipDialog(getActivity(), apiResponse.message);
				}		
				break;
		}
	}

	@Override
	public void onFailureOperation(String url) {
		// Any failed request, whatever its URL, closes the HUD and shows a network toast. A failed
		// page load steps pageNum back, so the next pull-up asks for that page again.
		if (url.equals("staff/order") && pageNum > 1) {
			pageNum--;
		}
		ProgressHUD.dismiss();
		Toast.makeText(getContext(), "网络可能异常，请检查网络", Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onClick(View v){
		switch (v.getId()) {
		    case R.id.nomsg_commitbtn:
		    pageNum = 1;
			requestOrder("staff/order","1", pageNum+"",false,true);
			break;
		}
	}
	
	/**
	 * Caches the child views of one inflated row. It is stored as the row's tag so that recycled
	 * rows skip findViewById.
	 */
	final class ViewHolder {
		private TextView customerName;
		private TextView phone;
		private TextView datetime;
		private TextView orderId;
		private TextView shopName;
		private TextView peiTime;
		private ImageView call;
		private TextView customerAddress;
		private TextView totalMoney;
		private TextView map;
		private TextView status;
		private TextView shopDistance;
		private TextView customerDistance;
		private TextView shopAddress;
		private ImageView orderType;
	}
	
	public class ToOrderAdpater extends BaseAdp<Data> {
	
		private LayoutInflater inflater;
	
		public ToOrderAdpater(Context context) {
			super(context);
			this.inflater = LayoutInflater.from(context);
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A null convertView means a fresh row is inflated and its views are looked up once.
			// Otherwise the cached holder is reused.
			final ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
	
				convertView = inflater.inflate(R.layout.adapter_order, null);
				viewHolder.customerName = (TextView) convertView.findViewById(R.id.customer_name);
				viewHolder.phone = (TextView) convertView.findViewById(R.id.customer_phone);
				viewHolder.orderId = (TextView) convertView.findViewById(R.id.tv_order_id);
				viewHolder.datetime = (TextView) convertView.findViewById(R.id.order_time);
				viewHolder.peiTime = (TextView) convertView.findViewById(R.id.send_time);
				viewHolder.shopName = (TextView) convertView.findViewById(R.id.seller_shop_name);
				viewHolder.shopAddress = (TextView) convertView.findViewById(R.id.seller_shop_address);
				viewHolder.shopDistance = (TextView) convertView.findViewById(R.id.seller_shop_distance);
				viewHolder.customerAddress = (TextView) convertView.findViewById(R.id.tv_customer_address);
				viewHolder.totalMoney = (TextView) convertView.findViewById(R.id.tv_pei_money);
				viewHolder.map = (TextView) convertView.findViewById(R.id.tv_map);
				viewHolder.status = (TextView) convertView.findViewById(R.id.tv_order_status);
				viewHolder.call = (ImageView) convertView.findViewById(R.id.iv_customer_call);
				viewHolder.customerDistance = (TextView) convertView.findViewById(R.id.customer_distance);
				viewHolder.orderType = (ImageView) convertView.findViewById(R.id.iv_order_type);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			item  = datas.get(position);
			ShopInfos shopInfos = item.shop;
			viewHolder.phone.setVisibility(View.GONE);
			// The phone number and call icon are hidden on every row in this list.
			viewHolder.call.setVisibility(View.GONE);
			
			  // A row shows the theme-colored take label when no staff is assigned (staff_id "0")
			  // and one of three cases holds. Case one: pei_type "1" with order_status "1" or "2".
			  // Case two: pei_type "2", order_status "0", online_pay "1" and pay_status "0" or
			  // "1". Case three: pei_type "2", order_status "0" and online_pay "0". For example,
			  // pei_type "2", status "0", online_pay "0", staff_id "0" matches the third case. Any
			  // other row shows the server's order_status_label in the secondary color. The click
			  // listener below is attached either way.
			  if(("1".equals(item.pei_type)&&("1".equals(item.order_status) || "2".equals(item.order_status))&&"0".equals(item.staff_id)) 
					  ||("2".equals(item.pei_type)&&"0".equals(item.order_status)&&"1".equals(item.online_pay)&&("1".equals(item.pay_status)||"0".equals(item.pay_status))&&"0".equals(item.staff_id))
					  ||("2".equals(item.pei_type)&&"0".equals(item.order_status)&&"0".equals(item.online_pay)&&"0".equals(item.staff_id))){
				  viewHolder.status.setText(getString(R.string.接单));
				  viewHolder.status.setTextColor(getResources().getColor(R.color.theme_color));
			  }else{
				  viewHolder.status.setTextColor(getResources().getColor(R.color.second_txt_color));
				  viewHolder.status.setText(item.order_status_label);
			  }
			viewHolder.customerName.setText(item.contact);
			viewHolder.orderId.setText(item.order_id);
			
			String time = Utils.convertDate(item.dateline, "yyyy-MM-dd HH:mm");
			viewHolder.datetime.setText(time+getString(R.string.下单));

			if(item.pei_type.equals("1")){//自己送
			   viewHolder.orderType.setImageResource(R.mipmap.icon_send);
			}else if(item.pei_type.equals("2")){//专人送
			   viewHolder.orderType.setImageResource(R.mipmap.icon_angent);
			}
			// Double.parseDouble throws NumberFormatException on a null, empty or non-numeric
			// string. The order and shop coordinates must therefore be numeric.
			double lat =  Double.parseDouble(item.lat);
			double lng =  Double.parseDouble(item.lng);
			// The customer distance is measured from the delivery address to the shop.
			String distance=Utils.getShortDistance(lat,lng,Double.parseDouble(shopInfos.lat),Double.parseDouble(shopInfos.lng));
			viewHolder.customerDistance.setText(getString(R.string.距商家)+distance);
			
			// The shop distance is measured from the shop to the device position held in
			// Global.latitude and Global.longitude.
			String shopDistance=Utils.getShortDistance(Double.parseDouble(shopInfos.lat),Double.parseDouble(shopInfos.lng),Global.latitude,Global.longitude);
			viewHolder.shopDistance.setText(getString(R.string.距你)+shopDistance);
			// An empty or "0" pei_time is shown as "as soon as possible". Any other value is
			// inserted into the formatted delivery-time string.
			if(Utils.isEmpty(item.pei_time)||"0".equals(item.pei_time)){
			   viewHolder.peiTime.setText(getString(R.string.送达时间尽快));
			}else{
			   viewHolder.peiTime.setText(getString(R.string.送达时间,item.pei_time));
			}
			viewHolder.shopName.setText(shopInfos.title);
			viewHolder.shopAddress.setText(shopInfos.addr);
			viewHolder.customerAddress.setText(item.addr);
			
			viewHolder.totalMoney.setText("￥" + item.pei_amount);
	
			// The tag carries this row's index to the click handler, which reads the order from
			// datas at tap time.
			viewHolder.status.setTag(position); 
			viewHolder.status.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Integer pos = (Integer) view.getTag();
					clickedItem = datas.get(pos);
					requestJieDan("staff/order/qiang", clickedItem.order_id);
				}
			});
			
			// The same row-index tag is used here. The tapped order is passed to the map route
			// screen as a Serializable extra under "data".
			viewHolder.map.setTag(position);
			viewHolder.map.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Integer pos = (Integer) view.getTag();
					clickedItem = datas.get(pos);
					Intent i = new Intent(context, MapRoadActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("data", clickedItem);
					i.putExtras(bundle);
					startActivity(i);
				}
			});
			
			return convertView;
		}
	}
	
	/**
	 * 结束刷新状态
	 */
	public class FinishRefresh extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// onPostExecute runs on the main thread, so the list's refresh state can be ended
			// here.
			mListview.onRefreshComplete();
		}
	}
}
