/*
 * Flattens named sub-adapters into one list in which each section shows a header row followed by
 * its own rows. Every position lookup walks the sections in insertion order and subtracts each
 * section's count plus one for its header until the position falls inside a section. Subclasses
 * draw headers through getHeaderView. Access to the section map is synchronized on the map itself.
 */
package com.tellator.buyplus.bean;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 建立一个类似于ListView的Sections
 * 
 */
public abstract class SeparatedListAdapter extends BaseAdapter
{
	public static final int TYPE_SECTION_HEADER = 0;
	public static final int TYPE_CONTACT_ITEM = 1;
	public static final int TYPE_COUNT = TYPE_CONTACT_ITEM + 1;

	/**
	 * LinkedHashMap keeps sections in insertion order. Re-adding an existing key replaces its
	 * adapter but keeps its place in the order.
	 */
	public final Map<String, Adapter> mSections = new LinkedHashMap<String, Adapter>();

	public SeparatedListAdapter(Context context)
	{

		
	}

	public void addSection(String section, Adapter adapter)
	{
		synchronized (mSections) {
			mSections.put(section, adapter);
		}
	}
	
	public Adapter getSection(String section)
	{
		synchronized (mSections) {
			return mSections.get(section);
		}
	}
	
	public void clearSections()
	{
		synchronized (mSections) {
			mSections.clear();
		}
	}
	
	/**
	 * Hands out the live map, so later reads or writes through it are outside the lock.
	 */
	public Map<String, Adapter> getSection()
	{
		synchronized (mSections) {
			return mSections;
		}
	}

	public Object getItem(int position)
	{
		synchronized (mSections) {
			for (Object section : this.mSections.keySet()) {
				Adapter adapter = this.mSections.get(section);
				// Worked example: with sections A (2 rows) and B (3 rows), position 4 first
				// subtracts A's size of 3, leaving 1, then maps to B's row 0.
				int size = adapter.getCount() + 1;
				if (position == 0)
					return section;
				if (position < size)
					return adapter.getItem(position - 1);

				// otherwise jump into next section
				position -= size;
			}
		}
		return null;
	}

	public int getCount()
	{
		synchronized (mSections) {
			// total together all sections, plus one for each section header
			int total = 0;
			for (Adapter adapter : this.mSections.values())
				total += adapter.getCount() + 1;
			Log.d("yexiaoyan_xx", "getCount=" + total);
			return total;
		}
	}

	@Override
	public int getViewTypeCount()
	{
		return TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position)
	{
		synchronized (mSections) {
			for (Object section : this.mSections.keySet()) {
				Adapter adapter = this.mSections.get(section);
				int size = adapter.getCount() + 1;
				if (position == 0)
					return TYPE_SECTION_HEADER;
				else if (position < size)
					return TYPE_CONTACT_ITEM;
				position -= size;
			}
		}
		// Positions past the last row get -1, so isEnabled treats them as enabled.
		return -1;
	}

	@Override
	public boolean isEnabled(int position)
	{
		// Header rows are not clickable.
		return (getItemViewType(position) != TYPE_SECTION_HEADER);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		synchronized (mSections) {
			int sectionnum = 0;
			for (Object section : this.mSections.keySet()) {
				Adapter adapter = this.mSections.get(section);
				int size = adapter.getCount() + 1;
				
				if (position == 0)
					return getHeaderView(sectionnum, convertView, parent, adapter);
				if (position < size)
					return adapter.getView(position - 1, convertView, parent);
				
				// otherwise jump into next section
				position -= size;
				sectionnum++;
			}
			return null;
		}
	}
	
	protected abstract View getHeaderView(int section_position, View convertView, ViewGroup parent, Adapter adapter);

	@Override
	public long getItemId(int position)
	{
		// Ids are just flat positions, so they shift whenever sections change.
		return position;
	}

}
