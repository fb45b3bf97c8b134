/*
 * Feeds a list with CountryInfo rows, each showing the name and dialling code, and reuses row
 * views through a ViewHolder kept in the view's tag.
 */
package com.tellator.buyplus.bean;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tellator.buyplus.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the country picker: the country name and its dialling code.
 */
public class CountryAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    private List<CountryInfo> mList = new ArrayList<>();

    public CountryAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
    }

    /**
     * Stores the given list reference itself; a null list makes getCount return 0, and the list
     * view is not refreshed here.
     */
    public void setDatas(List<CountryInfo> list) {
        this.mList = list;
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public CountryInfo getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its text views are looked up only once; recycled rows get
        // their holder back from the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.country_list_item, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.country_name);
            holder.code = (TextView) convertView.findViewById(R.id.country_code);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Both texts are set on every bind, so a recycled row never shows the previous country.
        CountryInfo info = mList.get(position);
        holder.name.setText(info.getName());
        holder.code.setText(info.getCode());
        return convertView;
    }

    static class ViewHolder {
        TextView name;
        TextView code;
    }
}
