/*
 * Binds the products of one order to list rows, recycling rows through a tagged ViewHolder, and
 * shows each product's name, quantity and price.
 */
package com.telrodor.waimai.staff.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrodor.waimai.staff.R;
import com.telrodor.waimai.staff.model.Product;

public class OrderDishAdapter extends BaseAdp<Product> {
    private LayoutInflater mInflater;

    public OrderDishAdapter(Context context) {
        super(context);
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A missing convertView is the only case that triggers inflation; the three TextViews are
        // looked up once and kept in the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.adapter_order_dish, null);
            holder.dishName = convertView.findViewById(R.id.tv_dish_name);
            holder.dishPrice = convertView.findViewById(R.id.tv_dish_price);
            holder.dishaccount = convertView.findViewById(R.id.tv_dish_account);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A null entry leaves the reused row's earlier text in place.
        Product item = datas.get(position);
        if (item != null) {
            holder.dishName.setText(item.product_name);
            // Quantity is prefixed with X and price with ￥, both shown as given: product_number 2
            // and product_price 15 show X2 and ￥15.
            holder.dishaccount.setText("X" + item.product_number);
            holder.dishPrice.setText("￥" + item.product_price);
        }
        return convertView;
    }

    private final class ViewHolder {
        private TextView dishName;
        private TextView dishaccount;
        private TextView dishPrice;
    }

}
