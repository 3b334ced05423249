/*
 * Binds delivery orders to list rows and lets the staff member call the customer. getView picks
 * display blocks by order_status (and by staff_id for status 1) to fill the customer, order, time,
 * shop, address and price fields and set the action label. Blocks that show the phone also attach
 * a call listener. That listener goes through dialPhone, which asks for confirmation in a
 * ConfirmDialog before calling the row's mobile number. The context used for strings, colors and
 * the dialog is inherited from BaseAdp.
 */
package com.telrodor.waimai.staff.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrodor.waimai.staff.Dialog.ConfirmDialog;
import com.telrodor.waimai.staff.R;
import com.telrodor.waimai.staff.model.Data;
import com.telrodor.waimai.staff.model.ShopInfos;
import com.telrodor.waimai.staff.untils.Utils;

public class OrderAdapter extends BaseAdp<Data> {
    private LayoutInflater inflater;

    public OrderAdapter(Context context) {
        super(context);
        this.inflater = LayoutInflater.from(context);

    }

    /**
     * Reassigned to the row being bound on every getView call, so between calls it holds the last
     * bound row.
     */
    Data item;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // New rows are inflated and their thirteen views cached in the tag; recycled rows reuse
        // the cached holder.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.adapter_order, null);

            holder.customerName = convertView.findViewById(R.id.customer_name);
            holder.phone = convertView.findViewById(R.id.customer_phone);
            holder.orderId = convertView.findViewById(R.id.tv_order_id);
            holder.datetime = convertView.findViewById(R.id.order_time);

            holder.peiTiem = convertView.findViewById(R.id.send_time);
            holder.shopName = convertView.findViewById(R.id.seller_shop_name);
            holder.shopAddress = convertView.findViewById(R.id.seller_shop_address);
            holder.shopDistance = convertView.findViewById(R.id.seller_shop_distance);
            holder.customerAddress = convertView.findViewById(R.id.tv_customer_address);
            holder.totalMoney = convertView.findViewById(R.id.tv_pei_money);
            holder.map = convertView.findViewById(R.id.tv_map);
            holder.status = convertView.findViewById(R.id.tv_order_status);
            holder.call = convertView.findViewById(R.id.iv_customer_call);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        item = datas.get(position);
        // shop is dereferenced for title and addr in every block below, so any order that matches
        // a block needs a non-null shop.
        ShopInfos shopInfos = item.shop;
        // the row's own number, since the item field is overwritten by later rows
        final String mobile = item.mobile;

        // Status 1 with staff_id "0" hides the phone and the call button, labels the row
        // R.string.接单 and adds the R.string.下单 suffix to the time.
        if ("1".equals(item.order_status) && "0".equals(item.staff_id)) {
            holder.phone.setVisibility(View.GONE);
            holder.call.setVisibility(View.GONE);

            holder.status.setText(context.getString(R.string.接单));
            holder.customerName.setText(item.contact);
            holder.orderId.setText(item.order_id);
            String time = Utils.convertDate(item.dateline, "yyyy-MM-dd HH:mm");
            holder.datetime.setText(time + context.getString(R.string.下单));
            holder.shopName.setText(shopInfos.title);
            holder.shopAddress.setText(shopInfos.addr);
            holder.customerAddress.setText(item.addr);
            holder.totalMoney.setText("￥" + item.money);
        }

        // Reached only for status 1, where staff_id is parsed as an int; a null or non-numeric
        // staff_id throws NumberFormatException. A positive id shows the phone, labels the row
        // R.string.开始配送 and shows the time without the 下单 suffix. Because "0" parses to 0, this
        // block and the one above never both run.
        if ("1".equals(item.order_status) && Integer.parseInt(item.staff_id) > 0) {
            holder.phone.setVisibility(View.VISIBLE);
            holder.call.setVisibility(View.VISIBLE);
            holder.phone.setText(item.mobile);

            holder.status.setText(context.getString(R.string.开始配送));
            holder.customerName.setText(item.contact);
            holder.orderId.setText(item.order_id);
            String time = Utils.convertDate(item.dateline, "yyyy-MM-dd HH:mm");
            holder.datetime.setText(time);
            holder.shopName.setText(shopInfos.title);
            holder.shopAddress.setText(shopInfos.addr);
            holder.customerAddress.setText(item.addr);
            holder.totalMoney.setText("￥" + item.money);

            // Each bind attaches a fresh listener that captures this row's mobile, replacing the
            // listener from the row's earlier use.
            holder.call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialPhone(context.getString(R.string.拨打客户电话), mobile);
                }
            });
        }

        // Statuses 2 and 3 share one display: phone shown, label R.string.完成配送, and the time with
        // the 下单 suffix.
        if ("2".equals(item.order_status) || "3".equals(item.order_status)) {
            holder.phone.setVisibility(View.VISIBLE);
            holder.call.setVisibility(View.VISIBLE);
            holder.phone.setText(item.mobile);

            holder.status.setText(context.getString(R.string.完成配送));
            holder.customerName.setText(item.contact);
            holder.orderId.setText(item.order_id);
            String time = Utils.convertDate(item.dateline, "yyyy-MM-dd HH:mm");
            holder.datetime.setText(time + context.getString(R.string.下单));
            holder.shopName.setText(shopInfos.title);
            holder.shopAddress.setText(shopInfos.addr);
            holder.customerAddress.setText(item.addr);
            holder.totalMoney.setText("￥" + item.money);

            holder.call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialPhone(context.getString(R.string.拨打客户电话), mobile);
                }
            });
        }
        // Statuses 8 and 4 label the row R.string.订单结束, make the label unclickable and color it
        // second_txt_color. The call button stays visible.
        if ("8".equals(item.order_status) || "4".equals(item.order_status)) {
            holder.phone.setVisibility(View.VISIBLE);
            holder.call.setVisibility(View.VISIBLE);
            holder.phone.setText(item.mobile);
            holder.status.setText(R.string.订单结束);
            holder.customerName.setText(item.contact);
            holder.orderId.setText(item.order_id);
            String time = Utils.convertDate(item.dateline, "yyyy-MM-dd HH:mm");
            holder.datetime.setText(time + context.getString(R.string.下单));
            holder.shopName.setText(shopInfos.title);
            holder.shopAddress.setText(shopInfos.addr);

            holder.customerAddress.setText(item.addr);
            holder.status.setClickable(false);
            holder.status.setTextColor(context.getResources().getColor(R.color.second_txt_color));
            holder.totalMoney.setText("￥" + item.money);
            holder.call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialPhone(context.getString(R.string.拨打客户电话), mobile);
                }
            });
        }
        // An order_status that matches none of the blocks leaves a recycled row with the previous
        // order's values.
        return convertView;
    }

    final class ViewHolder {
        private TextView customerName;
        private TextView phone;
        private TextView orderId;
        private TextView datetime;
        private TextView peiTiem;
        private TextView shopName;
        private TextView shopAddress;
        private TextView shopDistance;
        private TextView customerAddress;
        private TextView totalMoney;
        private TextView map;
        private TextView status;
        private ImageView call;
    }

    /**
     * The caption joins the title string, the number and a question mark. The negative button gets
     * no listener.
     */
    private void dialPhone(String title, final String mobile) {
        new ConfirmDialog(context)
                .setCaption(title + mobile + "?")
                .setNegativeButton(context.getString(R.string.取消空格), null)
                .setPositiveButton(context.getString(R.string.确认空格), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_CALL places the call directly rather than opening the dialer, so
                        // it depends on the CALL_PHONE permission; without it startActivity throws
                        // SecurityException.
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile));
                        context.startActivity(intent);
                    }
                }).show();
    }

}
