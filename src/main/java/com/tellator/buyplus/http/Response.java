/*
 * Wraps the outcome of one server call: newInstance takes the raw body, a status code and a
 * message, and only for status 200 parses the body as JSON, reading errorCount, successCount and
 * the errInfoList array, whose first entry overrides the message and error code. A parse failure
 * on a 200 response downgrades the status to NORESPONSE with a localized connection error text.
 * The static helpers then classify a Response: isSuccessful needs parsed JSON, status 200, no
 * errors and at least one success, and needRefreshOrLogin flags status 401.
 */
package com.tellator.buyplus.http;

import com.alibaba.fastjson.JSON;
import com.tellator.buyplus.GlobalContext;
import com.tellator.buyplus.R;

import java.util.List;

import org.json.JSONObject;

/**
 * 接口调用后的响应实体类，主要包括ResponseStatus以及ResponseJSON
 */
public class Response {
	
	/**
	 * Client-side status values stored in responseStatus next to HTTP-style codes; the negative
	 * ones cannot clash with an HTTP status, and isNetError tests ENETUNREACH.
	 */
	public static final int ENETUNREACH = -100;
	public static final int TIMEOUT = -200;
	public static final int SUCCESS = 200;
	public static final int CANCEL = 300;
	public static final int NORESPONSE = 400;
	
	private int responseStatus; // Server响应错误Code
	private JSONObject jsonObject; //服务端返回的json对象
	/**
	 * Both counts stay 0 unless a 200 body is parsed; optInt also yields 0 when the key is
	 * missing.
	 */
	private int successCount = 0;
	private int errorCount = 0;
	
	private List<ErrDetailInfo> errInfoList = null;
	
	private String responseJSON = ""; //服务端返回的原始json字符串
	private String errorMessage = "";
	
	private String errorCode = "";
	
	/**
	 * Private, so every instance comes from newInstance.
	 */
	private Response() {
	}
	
	public void setResponseStatus(int responseStatus) {
		this.responseStatus = responseStatus;
	}
	
	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public int getResponseStatus() {
		return responseStatus;
	}

	public String getResponseString() {
		return responseJSON;
	}
	
	public JSONObject getResponseJSON(){
		return jsonObject;
	}
	
	public int getSuccessCount() {
		return successCount;
	}

	public int getErrorCount() {
		return errorCount;
	}

	public List<ErrDetailInfo> getErrInfoList(){
		return errInfoList;
	}

	@Override
	public String toString() {
		return "ResponseMessage [responseStatus=" + responseStatus + ", responseJSON=" + responseJSON + "]";
	}

	public boolean isNetError() {
        return ENETUNREACH == responseStatus;
	}
	
	/**
	 * For any status other than SUCCESS the body is dropped: responseJSON stays empty, jsonObject
	 * stays null and errorMessage is the one passed in.
	 */
	public static Response newInstance(String responseString, int statusCode, String errorMessage) {
		
		Response rm;
		rm = new Response();
		
		rm.responseStatus = statusCode;
		rm.errorMessage = errorMessage;
		
		rm.responseJSON = "";
		
		if (rm.responseStatus == Response.SUCCESS) {
			try {
				
				rm.responseJSON = responseString;
				rm.jsonObject = new JSONObject(rm.responseJSON);
				
				// getJSONArray throws when errInfoList is absent, so a 200 body without that array
				// ends in the catch block and becomes NORESPONSE.
				rm.errInfoList = JSON.parseArray(rm.jsonObject.getJSONArray("errInfoList").toString(), ErrDetailInfo.class);
				rm.errorCount  = rm.jsonObject.optInt("errorCount");
				rm.successCount = rm.jsonObject.optInt("successCount");
				// Only the first error entry is used; a null description or code keeps the earlier
				// value.
				if (rm.errInfoList != null && rm.errInfoList.size() > 0) {
					ErrDetailInfo err = rm.errInfoList.get(0);
					
					if (err != null && err.getErrorDes() != null) {
						rm.errorMessage = err.getErrorDes();
					}
					if(err != null && err.getErrorCode() != null) {
						rm.errorCode = err.getErrorCode();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Overwrites the 200 status, so isSuccessful and callers see a failure instead of
				// a half-parsed response.
				rm.responseStatus = Response.NORESPONSE;
				rm.errorMessage = GlobalContext.getInstance().getResources().getString(R.string.service_connect_error);
			}
		}
		
		return rm;
	}
	
	public static boolean needRefreshOrLogin(Response resultData) {
		if (resultData != null && resultData.getResponseStatus() == 401) 
			return true;
		return false;
	}
	
	public static boolean hasRresponseMsg(Response resultData) {
		if (resultData == null || resultData.jsonObject == null) 
			return false;
		return true;
	}
	
	public static boolean isSuccessful(Response resultData) {
		boolean successed = false;
		if (Response.hasRresponseMsg(resultData)) {
			// Example: status 200 with errorCount 0 and successCount 0 returns false; errorCount 0
			// and successCount 3 returns true.
			if (resultData.getResponseStatus() == Response.SUCCESS && resultData.getErrorCount() <= 0 && resultData.getSuccessCount() > 0) {
				successed = true;
			}else {
				successed = false;
			}
		}
		return successed;
	}
}
