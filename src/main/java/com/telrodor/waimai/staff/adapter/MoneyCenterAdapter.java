/*
 * Binds balance-change records to list rows and recycles rows through a tagged ViewHolder. Each
 * row shows the intro text, a signed amount colored by direction, and the dateline as yyyy-MM-dd
 * HH:mm.
 */
package com.telrodor.waimai.staff.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrodor.waimai.staff.R;
import com.telrodor.waimai.staff.model.Data;
import com.telrodor.waimai.staff.untils.Utils;

public class MoneyCenterAdapter extends BaseAdp<Data> {
    private LayoutInflater mInflater;
    private Context context;

    public MoneyCenterAdapter(Context context) {
        super(context);
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.adapter_money_center, null);
            holder.mBalanceType = convertView.findViewById(R.id.balance_platform);
            holder.mTime = convertView.findViewById(R.id.balance_time);
            holder.mCount = convertView.findViewById(R.id.balance_record);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Data item = datas.get(position);
        holder.mBalanceType.setText(item.intro);
        // money is a string parsed to a double. A null or non-numeric value makes parseDouble
        // throw out of getView.
        double amount = Double.parseDouble(item.money);
        // Positive amounts get an explicit plus sign and rhg_bg_cor. Zero and negative amounts
        // print as Double text in bg_text_red. For example, "12.5" shows +12.5, "-3" shows -3.0
        // and "0" shows 0.0.
        if (amount > 0) {
            holder.mCount.setText("+" + amount);
            holder.mCount.setTextColor(context.getResources().getColor(R.color.rhg_bg_cor));
        } else {
            holder.mCount.setText("" + amount);
            holder.mCount.setTextColor(context.getResources().getColor(R.color.bg_text_red));
        }
        String time = Utils.convertDate(item.dateline, "yyyy-MM-dd HH:mm");
        holder.mTime.setText(time);
        return convertView;
    }

    private final class ViewHolder {
        private TextView mBalanceType;
        private TextView mTime;
        private TextView mCount;
    }
}
