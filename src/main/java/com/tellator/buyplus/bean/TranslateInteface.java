/*
 * Callback contract with one method that receives a source string and a target string.
 */
package com.tellator.buyplus.bean;

public interface TranslateInteface {
	public void setSuccessString(String source, String target);
}
