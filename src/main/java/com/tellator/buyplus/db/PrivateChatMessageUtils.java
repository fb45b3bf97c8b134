/*
 * Builds and parses the JSON text of a private chat message. getMessage writes msgType at the top
 * level and the other fields under a data object, passing voiceUrl, imgUrl and content through the
 * shared AESOperator instance's encrypt first. The String constructor reads the same keys and
 * decrypts those three, so the two mirror each other. messagesIds, isPrivateChat and aDuration
 * travel as plain values.
 */
package com.tellator.buyplus.db;

import com.tellator.buyplus.utils.AESOperator;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivateChatMessageUtils {
	private String msgType;
	/**
	 * String fields start empty rather than null, so a message built with the no-argument
	 * constructor passes empty strings to encrypt.
	 */
	private String voiceUrl="", imgUrl="", content="";
	private String messagesIds="";
	private String isPrivateChat="";
	private int aDuration=0;


	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public String getVoiceUrl() {
		return voiceUrl;
	}

	public void setVoiceUrl(String voiceUrl) {
		this.voiceUrl = voiceUrl;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getMessagesIds() {
		return messagesIds;
	}

	public void setMessagesIds(String messagesIds) {
		this.messagesIds = messagesIds;
	}

	public String getIsPrivateChat() {
		return isPrivateChat;
	}

	public void setIsPrivateChat(String isPrivateChat) {
		this.isPrivateChat = isPrivateChat;
	}

	public int getaDuration() {
		return aDuration;
	}

	public void setaDuration(int aDuration) {
		this.aDuration = aDuration;
	}

	public PrivateChatMessageUtils() {
	}

	/**
	 * A null msgType is left out, since JSONObject.put drops the key for a null value, and the
	 * parsing constructor then reads it as "1".
	 */
	public String getMessage(){
		JSONObject ob=new JSONObject();
		try{
			ob.put("msgType",msgType);
			JSONObject aa=new JSONObject();
			// 分别加密
			aa.put("voiceUrl",AESOperator.getInstance().encrypt(voiceUrl));
			aa.put("imgUrl", AESOperator.getInstance().encrypt(imgUrl));
			aa.put("content",AESOperator.getInstance().encrypt(content));
			aa.put("messagesIds",messagesIds);
			aa.put("isPrivateChat", isPrivateChat);
			aa.put("aDuration",aDuration);

			ob.put("data",aa);

		}catch(JSONException e){
			e.printStackTrace();
		}
		return ob.toString();
	}

	/**
	 * Parameters in order are message type, voice URL, image URL, content, message ids, private
	 * chat flag and duration, all stored as given.
	 */
	public PrivateChatMessageUtils(String msgtype, String vu, String iu, String co, String mi, String pChat, int aTime) {
		this.msgType=msgtype;
		this.voiceUrl=vu;
		this.imgUrl=iu;
		this.content=co;
		this.messagesIds=mi;
		this.isPrivateChat=pChat;
		aDuration=aTime;
	}

	/**
	 * msgType is read before data, so when data is missing, getJSONObject throws and the error is
	 * only printed. The object then keeps msgType, with every other field at its empty or zero
	 * default.
	 */
	public PrivateChatMessageUtils(String body) {
		try {
			JSONObject ob = new JSONObject(body);
			this.msgType = ob.optString("msgType", "1");
			JSONObject aa = ob.getJSONObject("data");
			// 分别解密
			this.voiceUrl = AESOperator.getInstance().decrypt(aa.optString("voiceUrl", ""));
			this.imgUrl = AESOperator.getInstance().decrypt(aa.optString("imgUrl", ""));
			this.content = AESOperator.getInstance().decrypt(aa.optString("content", ""));
			this.messagesIds = aa.optString("messagesIds", "");
			this.aDuration = aa.optInt("aDuration", 0);
			this.isPrivateChat = aa.optString("isPrivateChat", "");


		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
