/*
 * Holds one friend-circle post as plain fields with getters and setters, plus views derived from
 * that data. hasFavort and hasComment report whether the star and comment lists are present and
 * non-empty, so callers can skip those sections. getPhotos turns the attachmentlist string into
 * PhotoInfo entries for display, and uses the stored width and height only when there is a single
 * image. Setters do no checking, and counts such as star and cmt_num stay as strings.
 */
package com.tellator.buyplus.bean;

import android.text.TextUtils;

import com.tellator.buyplus.GlobalContext;
import com.tellator.buyplus.friendcircle.bean.PhotoInfo;
import com.tellator.buyplus.utils.IMUtils;

import java.util.ArrayList;
import java.util.List;

public class FriendCircleInfo {
	private static final long serialVersionUID = 1L;
	private String id;
	private String user_id;
	private String nick_name;
	private String img_url;
	private String msg_type;
	private String msg_title;
	private String content;
	/**
	 * Either one image URL or several joined by commas; getPhotos parses it again on each call.
	 */
	private String attachmentlist;
	private String star;
	private String cmt_num;
	private String is_thumbs_up;
	private List<StarUser> star_list;
	private List<CommentInfo> commentList;
	/**
	 * Pixel size that getPhotos applies only to a single-image post; both are 0 until set.
	 */
	private int height = 0;
	private int width = 0;

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	private String cover;//封面图
	public boolean hasFavort() {
		return this.star_list != null && this.star_list.size() > 0;
	}
	public boolean hasComment() {
		return this.commentList != null && this.commentList.size() > 0;
	}
	public String getId() {
		return id;
	}
	public String getUser_id() {
		return user_id;
	}
	public String getNick_name() {
		return nick_name;
	}
	public String getImg_url() {
		return img_url;
	}
	public String getMsg_type() {
		return msg_type;
	}
	public String getMsg_title() {
		return msg_title;
	}
	public String getContent() {
		return content;
	}
	public String getAttachmentlist() {
		return attachmentlist;
	}
	public String getStar() {
		return star;
	}
	public String getCmt_num() {
		return cmt_num;
	}
	public String getIs_thumbs_up() {
		return is_thumbs_up;
	}
	public List<StarUser> getStar_list() {
		return star_list;
	}
	public List<CommentInfo> getCommentList() {
		return commentList;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public void setNick_name(String nick_name) {
		this.nick_name = nick_name;
	}

	public void setImg_url(String img_url) {
		this.img_url = img_url;
	}

	public void setMsg_type(String msg_type) {
		this.msg_type = msg_type;
	}

	public void setMsg_title(String msg_title) {
		this.msg_title = msg_title;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setAttachmentlist(String attachmentlist) {
		this.attachmentlist = attachmentlist;
	}

	public void setStar(String star) {
		this.star = star;
	}

	public void setCmt_num(String cmt_num) {
		this.cmt_num = cmt_num;
	}

	public void setIs_thumbs_up(String is_thumbs_up) {
		this.is_thumbs_up = is_thumbs_up;
	}

	public void setStar_list(List<StarUser> star_list) {
		this.star_list = star_list;
	}

	public void setCommentList(List<CommentInfo> commentList) {
		this.commentList = commentList;
	}
	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	/**
	 * Returns a new list on every call, empty when attachmentlist is null or empty. With
	 * "a.jpg,b.jpg" it yields two entries, each 100dp square converted to pixels through
	 * IMUtils.dip2px. With "a.jpg" it yields one entry sized width by height. Because String.split
	 * drops trailing empty strings, "a.jpg," still takes the comma branch and yields one 100dp
	 * entry.
	 */
	public List<PhotoInfo> getPhotos(){
		List<PhotoInfo> pictures = new ArrayList<PhotoInfo>();

		if(!TextUtils.isEmpty(attachmentlist))//多张图片
				{
			if (attachmentlist.contains(",")) {
				String[] imgurls= attachmentlist.split(",");
				for (int i = 0; i < imgurls.length; i++) {
					PhotoInfo photoInfo = new PhotoInfo();
					photoInfo.url = imgurls[i];
					photoInfo.h = IMUtils.dip2px(GlobalContext.getInstance(), 100.0F);
					photoInfo.w = IMUtils.dip2px(GlobalContext.getInstance(), 100.0F);
					pictures.add(photoInfo);
				}
			} else//单张图片
			{
				PhotoInfo photoInfo = new PhotoInfo();
				photoInfo.url = attachmentlist;
				photoInfo.h = height;
				photoInfo.w = width;
				pictures.add(photoInfo);
			}	

		}
		return pictures;
	}

}
