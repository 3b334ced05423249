/*
 * Binds message records to list rows and recycles rows through a tagged ViewHolder. Each row shows
 * a title line built from title and content, an unread marker driven by is_read, and the dateline
 * as yyyy-MM-dd HH:mm.
 */
package com.telrodor.waimai.staff.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrodor.waimai.staff.R;
import com.telrodor.waimai.staff.model.Data;
import com.telrodor.waimai.staff.untils.StringFormatUtil;
import com.telrodor.waimai.staff.untils.Utils;

public class MessageAdapter extends BaseAdp<Data> {
    private LayoutInflater inflater;
    private Context context;

    public MessageAdapter(Context context) {
        super(context);
        this.context = context;
        this.inflater = LayoutInflater.from(context);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when none is offered for reuse; its title, time and marker
        // views are cached in the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_message, null);
            holder = new ViewHolder();
            holder.mTitle = convertView.findViewById(R.id.tv_message_title);
            holder.mTime = convertView.findViewById(R.id.tv_message_time);
            holder.mPic = convertView.findViewById(R.id.imageView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

        }
        Data item = datas.get(position);
        // Joins title and content with a colon: title Notice and content Hello give Notice:Hello.
        // The content part and second_txt_color go to StringFormatUtil, and the styled text from
        // getResult becomes the title.
        StringFormatUtil spanStr = new StringFormatUtil(context, item.title + ":" + item.content, item.content, R.color.second_txt_color).fillColor();
        holder.mTitle.setText(spanStr.getResult());

        // is_read "0" shows the unread marker and the title color. Any other value hides the marker
        // and sets the title to the secondary text color.
        if ("0".equals(item.is_read)) {
            holder.mPic.setVisibility(View.VISIBLE);
            holder.mTitle.setTextColor(context.getResources().getColor(R.color.title_color));
        } else {
            holder.mPic.setVisibility(View.GONE);
            holder.mTitle.setTextColor(context.getResources().getColor(R.color.second_txt_color));
        }
        // The time is reformatted from dateline on every bind, so a recycled row never keeps the
        // previous message's time.
        String time = Utils.convertDate(item.dateline, "yyyy-MM-dd HH:mm");
        holder.mTime.setText(time);

        return convertView;
    }

    private final class ViewHolder {
        private TextView mTitle;
        private TextView mTime;
        private ImageView mPic;
    }
}
