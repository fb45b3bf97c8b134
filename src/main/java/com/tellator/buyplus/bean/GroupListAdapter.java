/*
 * Feeds a ListView with one row per YWTribe, showing a fixed group picture and the tribe's name.
 * setGroupList swaps in a copy of the given list. getCount, getItem and getView then read that
 * copy by position, and getView reuses recycled rows through ViewHolder.
 */
package com.tellator.buyplus.bean;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tellator.buyplus.R;
import com.tellator.buyplus.utils.IMUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's groups: group icon and name.
 */
public class GroupListAdapter extends BaseAdapter {

    private Context context;
    private List<YWTribe> groupList = new ArrayList<YWTribe>();

    public GroupListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Replaces the rows; the caller calls notifyDataSetChanged.
     */
    public void setGroupList(List<YWTribe> list) {
        // Copying keeps later changes to the caller's list out of the adapter until setGroupList
        // is called again. A null list becomes an empty one, so getCount returns 0 instead of
        // throwing.
        groupList = list == null ? new ArrayList<YWTribe>() : new ArrayList<YWTribe>(list);
    }

    @Override
    public int getCount() {
        return groupList.size();
    }

    @Override
    public YWTribe getItem(int position) {
        return groupList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id points to a different tribe after the list is
        // replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.group_list_item, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.group_icon);
            holder.name = (TextView) convertView.findViewById(R.id.group_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        YWTribe tribe = groupList.get(position);
        // Every row loads the same drawable through ImageLoader, which also replaces any image a
        // recycled row still held.
        ImageLoader.getInstance().displayImage("drawable://" + R.drawable.group_photo, holder.icon, IMUtils.getGroupDisplayImageOptions());
        holder.name.setText(tribe.getTribeName());
        return convertView;
    }

    class ViewHolder {
        ImageView icon;
        TextView name;
    }
}
