/*
 * One entry of an image-picker grid: a picture, or the add-picture tile when type is -1.
 */
package com.tellator.buyplus.bean;

import java.io.Serializable;

public class ImageChooseItem implements Serializable {

	public String imagePath;
	public String imageId;
	public boolean isSelected = false ;
	public int type = 0;//0表示图片  -1表示最后一个添加图片
	public String thumbnailPath;



}
