/*
 * Binds withdrawal records to list rows and recycles rows through a ViewHolder kept in the view
 * tag. Each row shows the account info, the amount as given, the dateline formatted as yyyy-MM-dd
 * HH:mm, and a status label whose text and color depend on the status code.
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

public class CashWithdrawAdapter extends BaseAdp<Data> {
    private LayoutInflater mInflater;
    private Context context;
    /**
     * These are the status codes matched against item.status. equals is called on the constant, so
     * a null status simply matches none of them.
     */
    public static final String WAIT_DETAIL = "0";
    public static final String PASS = "1";
    public static final String REFUSE = "2";

    public CashWithdrawAdapter(Context context) {
        super(context);
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no row to recycle, so one is inflated and its four
        // TextViews are cached in the tag. Otherwise the cached holder is reused.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.adapter_cashwithdraw_details, null);
            holder.mPlatform = convertView.findViewById(R.id.tv_platform);
            holder.mCount = convertView.findViewById(R.id.tv_money_count);
            holder.mTime = convertView.findViewById(R.id.tv_time);
            holder.mStatus = convertView.findViewById(R.id.tv_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Data item = datas.get(position);
        holder.mPlatform.setText(item.account_info);
        String time = Utils.convertDate(item.dateline, "yyyy-MM-dd HH:mm");
        holder.mTime.setText(time);
        holder.mCount.setText(item.money);

        // Example: status "2" shows R.string.提现失败 in title_color. A code other than 0, 1 or 2 sets
        // neither text nor color, so a recycled row keeps the previous record's status.
        if (WAIT_DETAIL.equals(item.status)) {
            holder.mStatus.setText(R.string.等待处理);
            holder.mStatus.setTextColor(context.getResources().getColor(R.color.red));
        } else if (PASS.equals(item.status)) {
            holder.mStatus.setText(context.getString(R.string.提现成功));
            holder.mStatus.setTextColor(context.getResources().getColor(R.color.rhg_bg_cor));
        } else if (REFUSE.equals(item.status)) {
            holder.mStatus.setText(R.string.提现失败);
            holder.mStatus.setTextColor(context.getResources().getColor(R.color.title_color));
        }
        return convertView;
    }

    private final class ViewHolder {
        private TextView mPlatform;
        private TextView mTime;
        private TextView mCount;
        private TextView mStatus;
    }
}
