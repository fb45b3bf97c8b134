package com.tellator.buyplus.ui.commonet;

import java.util.ArrayList;

/**
 * 表情viewpage的内容
 * 
 */
public class FaceBeanPack {
	/**
	 * 每页表情对象列表
	 */
	public ArrayList<FaceBean> gridList;
}
