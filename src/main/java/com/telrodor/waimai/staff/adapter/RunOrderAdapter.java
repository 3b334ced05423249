/*
 * Binds courier errand orders (Data rows) to list rows and turns taps on each row into server
 * calls. getView fills a recycled row from its order: the type field picks between a "song" layout
 * and a default layout, coordinates give distances, and order_status, staff_id and type together
 * pick the action label. Tapping the route view opens RunMapRoadActivity with the order. Tapping
 * the status label posts the next status to staff/paotui/set, or for a status-4 buy order opens
 * SettlementDialog, whose confirm button posts an amount to staff/paotui/setprice. Responses go to
 * the static instance of RunToCompleteFragment or RunWaitFragment, which is passed to both
 * RequestParams and HttpUtil.post.
 */
package com.telrodor.waimai.staff.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.finalteam.okhttpfinal.RequestParams;

import com.telrodor.waimai.staff.Dialog.SettlementDialog;
import com.telrodor.waimai.staff.R;
import com.telrodor.waimai.staff.activity.RunMapRoadActivity;
import com.telrodor.waimai.staff.fragment.RunToCompleteFragment;
import com.telrodor.waimai.staff.fragment.RunWaitFragment;
import com.telrodor.waimai.staff.model.Data;
import com.telrodor.waimai.staff.model.Global;
import com.telrodor.waimai.staff.model.User;
import com.telrodor.waimai.staff.untils.HttpUtil;
import com.telrodor.waimai.staff.untils.Utils;
import com.telrodor.waimai.staff.widget.ProgressHUD;

import org.json.JSONException;
import org.json.JSONObject;

public class RunOrderAdapter extends BaseAdp<Data> {
    private Context context;
    private LayoutInflater mInflater;
    /**
     * Settlement dialog last built by dialog(); it is replaced on each call and dismissed by its
     * own confirm listener.
     */
    private SettlementDialog dialog;

    public RunOrderAdapter(Context context) {
        super(context);
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Row being bound, overwritten on every getView call, so it only has meaning within one call;
     * the click listeners don't read it and look the order up in datas by position instead.
     */
    Data item;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // ViewHolder pattern: a new row inflates the layout and caches its views in a holder kept
        // as the view's tag, and a recycled row reuses that holder, so any view whose visibility
        // or text differs between cases has to be set again on each bind.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.adapter_run_order, null);
            holder.mRunOrderId = (TextView) convertView.findViewById(R.id.tv_run_order_id);
            holder.mGetTime = (TextView) convertView.findViewById(R.id.tv_run_get_time);
            holder.mReceiveTime = (TextView) convertView.findViewById(R.id.tv_receive_time);
            holder.mDepositMoney = (TextView) convertView.findViewById(R.id.tv_deposit_money);
            holder.mShopAddress = (TextView) convertView.findViewById(R.id.seller_shop_address);
            holder.mCustomerAddress = (TextView) convertView.findViewById(R.id.custom_address);
            holder.mShopDistace = (TextView) convertView.findViewById(R.id.seller_shop_distance);
            holder.mCustomerDistance = (TextView) convertView.findViewById(R.id.customer_distance);
            holder.mSendConst = (TextView) convertView.findViewById(R.id.tv_pei_money);//配送费
            holder.mServerRoute = (TextView) convertView.findViewById(R.id.tv_map);
            holder.mRunOrderState = (TextView) convertView.findViewById(R.id.tv_order_status);
            holder.mDepositRl = (RelativeLayout) convertView.findViewById(R.id.rl_help_buy_money);
            holder.mShopHouse = (TextView) convertView.findViewById(R.id.seller_shop_house);
            holder.mCustomerHouse = (TextView) convertView.findViewById(R.id.custom_house);
            holder.mShopDesc = (TextView) convertView.findViewById(R.id.seller_desc);
            holder.mCustomerDesc = (TextView) convertView.findViewById(R.id.customer_desc);
            holder.mRunType = (ImageView) convertView.findViewById(R.id.iv_run_type);
            holder.mShopDescLl = (LinearLayout) convertView.findViewById(R.id.ll_shop_desc);
            holder.mRunOrderLab = (TextView) convertView.findViewById(R.id.tv_run_order_lab);
            holder.mTimeType = (TextView) convertView.findViewById(R.id.tv_run_get);
            holder.mReceiveLl = (LinearLayout) convertView.findViewById(R.id.ll_receive);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // datas is inherited from BaseAdp; position must be within its range.
        item = datas.get(position);

        // type must not be null here; only "song" takes this branch, and any other value, "buy"
        // included, gets the deposit row and a single time field.
        if (item.type.equals("song")) {
            holder.mRunType.setImageResource(R.mipmap.icon_help_send);
            holder.mDepositRl.setVisibility(View.GONE);
            holder.mShopDesc.setText(R.string.取);
            holder.mCustomerDesc.setText(R.string.收);
            holder.mReceiveLl.setVisibility(View.VISIBLE);
            holder.mTimeType.setText(context.getString(R.string.取));
            // Both times are formatted with the yyyy-MM-dd HH:mm pattern by Utils.convertDate;
            // o_time fills the first time field and time fills the receive field.
            String getTime = Utils.convertDate(item.o_time, "yyyy-MM-dd HH:mm");
            holder.mGetTime.setText(getTime);
            String sendTime = Utils.convertDate(item.time, "yyyy-MM-dd HH:mm");
            holder.mReceiveTime.setText(sendTime);
        } else {
            holder.mRunType.setImageResource(R.mipmap.icon_help_buy);
            holder.mDepositRl.setVisibility(View.VISIBLE);
            holder.mShopDesc.setText(R.string.买);
            holder.mCustomerDesc.setText(R.string.送);
            // The deposit amount only appears for non-song orders, since the deposit row is hidden
            // in the song branch.
            holder.mDepositMoney.setText(item.danbao_amount);
            holder.mReceiveLl.setVisibility(View.GONE);
            holder.mTimeType.setText(R.string.送货时间);
            String sendTime = Utils.convertDate(item.time, "yyyy-MM-dd HH:mm");
            holder.mGetTime.setText(sendTime);
        }
        holder.mRunOrderId.setText(item.paotui_id);
        // The fee is shown with the ￥ sign prepended to the raw paotui_amount string.
        holder.mSendConst.setText("￥" + item.paotui_amount);
        holder.mRunOrderLab.setText(item.order_status_label);


        // A non-empty o_addr means the order has a pickup point; o_lat and o_lng must then parse
        // as doubles, or parseDouble throws NumberFormatException while the row is being bound.
        if (!Utils.isEmpty(item.o_addr)) {
            holder.mShopDescLl.setVisibility(View.VISIBLE);
            holder.mCustomerDistance.setVisibility(View.VISIBLE);
            holder.mShopAddress.setText(item.o_addr);
            holder.mShopHouse.setText(item.o_house);
            // Distance from the pickup point to the device position held in Global.latitude and
            // Global.longitude, shown after the 距你 label.
            String shopDistance = Utils.getShortDistance(Double.parseDouble(item.o_lat), Double.parseDouble(item.o_lng),
                    Global.latitude, Global.longitude);
            holder.mShopDistace.setText(context.getString(R.string.距你) + shopDistance);

            // Customer distance is measured from the delivery coordinates to the pickup point
            // rather than to the device, and is only computed when lat is non-empty.
            if (!Utils.isEmpty(item.lat)) {
                String distance = Utils.getShortDistance(Double.parseDouble(item.lat), Double.parseDouble(item.lng),
                        Double.parseDouble(item.o_lat), Double.parseDouble(item.o_lng));
                holder.mCustomerDistance.setText(context.getString(R.string.距快件) + distance);
            }
        } else {
            holder.mShopDescLl.setVisibility(View.GONE);
            holder.mCustomerDistance.setVisibility(View.GONE);
        }


        if (item.addr != null) {
            holder.mCustomerAddress.setText(item.addr);
        }
        if (item.house != null) {
            holder.mCustomerHouse.setText(item.house);
        }

        // Branches are checked in order and the first match wins. For example, order_status "1"
        // with staff_id equal to User.staff_id and type "song" shows the 已取件 string, and the same
        // order with type "buy" shows 已购买. Status "0" with staff_id "0" shows 接单. Status "4" with
        // type "song" matches nothing and falls through to the server label in the secondary
        // color.
        if ("0".equals(item.order_status) && "0".equals(item.staff_id)) {
            holder.mRunOrderState.setText(context.getString(R.string.接单));
            holder.mRunOrderState.setTextColor(context.getResources().getColor(R.color.blu_color));
        } else if (("1".equals(item.order_status) || "2".equals(item.order_status))
                && User.staff_id.equals(item.staff_id) && "song".equals(item.type)) {
            holder.mRunOrderState.setText(context.getString(R.string.已取件));
            holder.mRunOrderState.setTextColor(context.getResources().getColor(R.color.blu_color));
        } else if ("3".equals(item.order_status) && User.staff_id.equals(item.staff_id) && "song".equals(item.type)) {
            holder.mRunOrderState.setText(context.getString(R.string.已送达));
            holder.mRunOrderState.setTextColor(context.getResources().getColor(R.color.blu_color));
        } else if (("1".equals(item.order_status) || "2".equals(item.order_status))
                && User.staff_id.equals(item.staff_id) && "buy".equals(item.type)) {
            holder.mRunOrderState.setText(context.getString(R.string.已购买));
            holder.mRunOrderState.setTextColor(context.getResources().getColor(R.color.blu_color));
        } else if ("3".equals(item.order_status) && User.staff_id.equals(item.staff_id) && "buy".equals(item.type)) {
            holder.mRunOrderState.setText(context.getString(R.string.已送达));
            holder.mRunOrderState.setTextColor(context.getResources().getColor(R.color.blu_color));
        } else if ("4".equals(item.order_status) && "buy".equals(item.type)) {
            holder.mRunOrderState.setText(context.getString(R.string.结算));
            holder.mRunOrderState.setTextColor(context.getResources().getColor(R.color.blu_color));
        } else {
            holder.mRunOrderState.setText(item.order_status_label);
            holder.mRunOrderState.setTextColor(context.getResources().getColor(R.color.second_txt_color));
        }

        holder.mServerRoute.setTag(position);
        // setOnClickListener replaces any listener left on this recycled view by an earlier bind,
        // so the captured position is always the row that was bound last.
        holder.mServerRoute.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The order is read from datas when the tap happens, so it reflects the list
                // contents at that moment.
                clickedItem = datas.get(position);

                Intent intent = new Intent(context, RunMapRoadActivity.class);
                Bundle bundle = new Bundle();
                // The order travels under the key "data" through putSerializable, which requires
                // Data to implement Serializable.
                bundle.putSerializable("data", clickedItem);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });

        holder.mRunOrderState.setTag(position);
        holder.mRunOrderState.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clickedItem = datas.get(position);

                // Each branch repeats the matching label branch in getView, so a tap performs the
                // action the label shows. This first branch posts status "1" for an order with
                // status and staff_id both "0", and sends its response to
                // RunToCompleteFragment.instance; every later branch reports to
                // RunWaitFragment.instance.
                if ("0".equals(clickedItem.order_status) && "0".equals(clickedItem.staff_id)) {
                    RequestParams params = new RequestParams(RunToCompleteFragment.instance);
                    ProgressHUD.showLoadingMessage(context, context.getString(R.string.请稍等), false);
                    JSONObject obj = new JSONObject();
                    // The catch only prints the stack trace, so if a put fails the request is
                    // still sent with whatever fields were already added.
                    try {
                        obj.put("paotui_id", clickedItem.paotui_id);
                        obj.put("status", "1");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The server receives one form field "data" holding the JSON text, for example
                    // {"paotui_id":"12","status":"1"}.
                    String data = obj.toString();
                    params.put("data", data);
                    HttpUtil.post("staff/paotui/set", params, RunToCompleteFragment.instance);

                } else if (("1".equals(clickedItem.order_status) || "2".equals(clickedItem.order_status))
                        && User.staff_id.equals(clickedItem.staff_id) && "song".equals(clickedItem.type)) {
                    // The staff member's own song order at status 1 or 2 is advanced to status 3.
                    RequestParams params = new RequestParams(RunWaitFragment.instance);
                    ProgressHUD.showLoadingMessage(context, context.getString(R.string.请稍等), false);
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("paotui_id", clickedItem.paotui_id);
                        obj.put("status", "3");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String data = obj.toString();
                    params.put("data", data);
                    HttpUtil.post("staff/paotui/set", params, RunWaitFragment.instance);

                } else if ("3".equals(clickedItem.order_status) && User.staff_id.equals(clickedItem.staff_id) && "song".equals(clickedItem.type)) {
                    // The staff member's own song order at status 3 is advanced to status 4.
                    RequestParams params = new RequestParams(RunWaitFragment.instance);
                    ProgressHUD.showLoadingMessage(context, context.getString(R.string.请稍等), false);
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("paotui_id", clickedItem.paotui_id);
                        obj.put("status", "4");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String data = obj.toString();
                    params.put("data", data);
                    HttpUtil.post("staff/paotui/set", params, RunWaitFragment.instance);

                } else if (("1".equals(clickedItem.order_status) || "2".equals(clickedItem.order_status))
                        && User.staff_id.equals(clickedItem.staff_id) && "buy".equals(clickedItem.type)) {
                    // The staff member's own buy order at status 1 or 2 is advanced to status 3,
                    // the same step as for song orders.
                    RequestParams params = new RequestParams(RunWaitFragment.instance);
                    ProgressHUD.showLoadingMessage(context, context.getString(R.string.请稍等), false);
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("paotui_id", clickedItem.paotui_id);
                        obj.put("status", "3");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String data = obj.toString();
                    params.put("data", data);
                    HttpUtil.post("staff/paotui/set", params, RunWaitFragment.instance);

                } else if ("3".equals(clickedItem.order_status) && User.staff_id.equals(clickedItem.staff_id) && "buy".equals(clickedItem.type)) {
                    // The staff member's own buy order at status 3 is advanced to status 4.
                    RequestParams params = new RequestParams(RunWaitFragment.instance);
                    ProgressHUD.showLoadingMessage(context, context.getString(R.string.请稍等), false);
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("paotui_id", clickedItem.paotui_id);
                        obj.put("status", "4");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String data = obj.toString();
                    params.put("data", data);
                    HttpUtil.post("staff/paotui/set", params, RunWaitFragment.instance);

                } else if ("4".equals(clickedItem.order_status) && "buy".equals(clickedItem.type)) {
                    // A status-4 buy order is settled through a dialog instead of a direct status
                    // post, with the 结算 string as the title and the fee and deposit as its two
                    // amounts. Any order that matches no branch does nothing on tap.
                    dialog(context.getString(R.string.结算), clickedItem.paotui_amount, clickedItem.danbao_amount, clickedItem.paotui_id);
                }

            }
        });


        return convertView;
    }

    Data clickedItem;

    /**
     * Builds a new SettlementDialog on every call and stores it in the field so the confirm
     * listener can dismiss it. sendCost and managerCost are only handed to the dialog; only id and
     * the edited text reach the server.
     */
    private void dialog(String title, final String sendCost, String managerCost, final String id) {
        dialog = new SettlementDialog(context, title, sendCost, managerCost);

        // The EditText is fetched before the listener is set so the listener can read the value
        // typed at confirm time.
        final EditText editText = dialog.getEditText();

        dialog.setOnPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                RequestParams params = new RequestParams(RunWaitFragment.instance);
                ProgressHUD.showLoadingMessage(context, context.getString(R.string.请稍等), false);
                JSONObject obj = new JSONObject();
                try {
                    obj.put("paotui_id", id);
                    // The amount is the trimmed text the courier typed and is not checked here, so
                    // an empty field sends an empty string.
                    obj.put("jiesuan_amount", editText.getText().toString().trim());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String data = obj.toString();
                params.put("data", data);
                HttpUtil.post("staff/paotui/setprice", params, RunWaitFragment.instance);
                // The dialog closes as soon as HttpUtil.post returns, and the result is delivered
                // to RunWaitFragment.instance.
                dialog.dismiss();

            }
        });
        dialog.show();
    }

    /**
     * Holds the row's views so recycled rows skip findViewById; the fields are assigned once, when
     * the row is inflated.
     */
    private final class ViewHolder {
        private TextView mRunOrderId; //订单ID
        private TextView mGetTime; //取送时间
        private TextView mReceiveTime; //收货时间
        private TextView mDepositMoney; //代买保证金
        private TextView mShopAddress, mShopHouse, mShopDesc; //提货地址
        private TextView mCustomerAddress, mCustomerHouse, mCustomerDesc; //收货地址
        private TextView mShopDistace; //商家距离
        private TextView mCustomerDistance; //收货地址距离
        private TextView mSendConst; //配送费
        private TextView mServerRoute; //路线
        private TextView mRunOrderState; //交易状态
        private RelativeLayout mDepositRl; // 代买保证金 布局
        private ImageView mRunType;
        private LinearLayout mShopDescLl; //商家地址布局
        /**
         * Label in front of mGetTime: the 取 string for song rows and 送货时间 for all other rows.
         */
        private TextView mTimeType;
        /**
         * Shows order_status_label, which is set on every bind whatever the type.
         */
        private TextView mRunOrderLab;//label
        private LinearLayout mReceiveLl;//收货时间布局
    }
}
