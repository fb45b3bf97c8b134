/*
 * Holds a file message's local path, remote URL and an integer time, and stores them as one JSON
 * object. getBody writes the keys path, fileUrl and time, and the String constructor reads the
 * same keys back, so the two round-trip.
 */
package com.tellator.buyplus.db;

import org.json.JSONException;
import org.json.JSONObject;

public class FileMessageContent extends BaseMessageContent {
	protected String path, fileUrl;
	protected int time;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	@Override
	public String getBody(){
		JSONObject ob=new JSONObject();
		try {
			ob.put("path",path);
			ob.put("fileUrl", fileUrl);
			ob.put("time",time);
		}catch(JSONException e){
			e.printStackTrace();
		}
		return ob.toString();
	}

	public FileMessageContent(String path, String fileUrl, int time
			) {
		this.path=path;
		this.fileUrl=fileUrl;
		this.time=time;
	}


	/**
	 * Missing keys give "" and 0; text that is not a JSON object is only printed, leaving path and
	 * fileUrl null and time 0.
	 */
	public FileMessageContent( String body
			) {

		try {
			JSONObject ob=new JSONObject(body);
			this.time=ob.optInt("time", 0);
			this.path=ob.optString("path","");
			this.fileUrl=ob.optString("fileUrl","");
		}catch(JSONException e){
			e.printStackTrace();
		}

	}
}
