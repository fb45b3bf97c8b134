/*
 * Serializable triple of a value, a name and a tag, used as one field of a record.
 */
package com.tellator.buyplus.db;

import java.io.Serializable;

/**
 * 数据基类
 *
 */
public class BaseDataItem implements Serializable{	
	private static final long serialVersionUID = -3003547029034356506L;
	public String data;//基本数据
	public String name;//属性名称
	public String tag;//辅助已知的tag值，来识别也差异化name和data
	
	/**
	 * The no-argument and three-argument constructors are package-private, so only this package
	 * can use them.
	 */
	BaseDataItem(){
		data="";
		name="";
		tag="";
	}
	
	BaseDataItem(String theData,String theName,String theTag){
		data=theData;
		name=theName;
		tag=theTag;
	}
	
	public BaseDataItem(String theName, String theTag) {
		data="";
		name=theName;
		tag=theTag;
	}
	
	/**
	 * 完全clone一个基础数据类
	 */
	public void cloneFrom(BaseDataItem anotherObj){
		data=anotherObj.toString();
		name=anotherObj.getName();
		tag=anotherObj.getTag();
	}
	
	public String getName(){
		return name;
	}
	
	public String getTag(){
		return tag;
	}
	
	public String getData(){
		return data;
	}
	
	public void setData(String theData){
		data=theData;
	}
	
	public String toString(){
		return data;
	}
	
	/**
	 * Compares all three fields by string value; as an overload taking BaseDataItem, it is chosen
	 * only when the argument's static type is BaseDataItem.
	 */
	public boolean equals(BaseDataItem anotherData){
		return data.equals(anotherData.data)
				&&name.equals(anotherData.name)
				&&tag.equals(anotherData.tag);
	}
	
}
