/*
 * A record made of BaseDataItem fields kept in allData. It can be filled from a JSON object
 * matched by tag or from a database cursor matched by column name. It can also be turned back into
 * ContentValues keyed by name. The lookup maps hold the same item objects as allData, so setting
 * data through them updates the record.
 */
package com.tellator.buyplus.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BasicDataInfo implements Serializable {
	protected List<BaseDataItem> allData;
	public String strObjectName;
	
	public BasicDataInfo(){
		allData = new ArrayList<BaseDataItem>();
	}
	
	/**
	 * A duplicate tag keeps the later item, so only that one receives JSON values.
	 */
	public Map<String, BaseDataItem> getTagMap(){
		Map<String, BaseDataItem> tagMap = new HashMap<String, BaseDataItem>();
		for(int i=0; i<allData.size(); i++){
			tagMap.put(allData.get(i).getTag(), allData.get(i));
		}
		return tagMap;
	}
	
	public Map<String, BaseDataItem> getNameMap(){
		Map<String, BaseDataItem> nameMap = new HashMap<String, BaseDataItem>();
		for(int i=0; i<allData.size(); i++){
			nameMap.put(allData.get(i).getName(), allData.get(i));
		}
		return nameMap;
	}
	
	public ContentValues getBaseContentValues() {
        ContentValues values = new ContentValues();
        for(int i=0; i<allData.size(); i++){
        	// Empty values are skipped, so unset fields are left out of the insert or update.
        	if(!TextUtils.isEmpty(allData.get(i).getData())){
        		values.put(allData.get(i).getName(), allData.get(i).getData());
        	}
        }
        return values;
    }
	
	public void FromJson(JSONObject obj){
		if(obj == null || obj.length() < 1)
			return;
		Map<String, BaseDataItem> tagMap = getTagMap();
		Iterator<String> keys = obj.keys();
		try {
			while(keys.hasNext()){
				String key = keys.next();
				if(tagMap.containsKey(key)){
					String value = obj.getString(key);
					// Empty strings and the literal text "null" leave the field's current data
					// unchanged; JSON keys with no matching tag are ignored.
					if(!TextUtils.isEmpty(value) && !"null".equals(value))
						tagMap.get(key).setData(value);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}finally{
			// Clearing only empties the temporary map; the updated items stay in allData.
			tagMap.clear();
		}
	}
	
	// for localDB
	public void fromCursor(Cursor cursor){
		Map<String, BaseDataItem> nameMap = getNameMap();
		for (String key : nameMap.keySet()) {
			String value = cursor.getString(cursor.getColumnIndex(key));
			// An empty column value keeps the field's previous data.
			if(!TextUtils.isEmpty(value))
				nameMap.get(key).setData(value);
		}
		nameMap.clear();
	}
	
	public int size(){
		return allData.size();
	}
}
