/*
 * Receives the Response built for a request posted through AsyncHttpHelp.
 */
package com.tellator.buyplus.http;

public interface HttpResponseCallback {
	void OnResponseCallback(Response response);
}
