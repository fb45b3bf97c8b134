/*
 * Plain bean holding one error code and its description, both strings, read and written through
 * getters and setters.
 */
package com.tellator.buyplus.http;

/**
 * One entry of the server's errInfoList.
 */
public class ErrDetailInfo {
	private String errorCode;
	private String errorDes;

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorDes() {
		return errorDes;
	}

	public void setErrorDes(String errorDes) {
		this.errorDes = errorDes;
	}
}
