package com.telrodor.waimai.staff.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Common base of the list adapters. It holds the rows in datas, and subclasses only supply
 * getView. T is the row type each subclass names on its extends line.
 */
public abstract class BaseAdp<T> extends BaseAdapter {
    protected Context context;
    protected List<T> datas = new ArrayList<T>();

    public BaseAdp(Context context) {
        this.context = context;
    }

    /**
     * Replaces the rows. Callers call notifyDataSetChanged afterwards.
     */
    public void setDatas(List<T> datas) {
        this.datas = datas == null ? new ArrayList<T>() : new ArrayList<T>(datas);
    }

    /**
     * Adds the rows of the next page after the current ones.
     */
    public void appendDatas(List<T> datas) {
        if (datas != null) {
            this.datas.addAll(datas);
        }
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
