/*
 * Serializable holder for a message body string; getSendBody returns the same body as getBody.
 */
package com.tellator.buyplus.db;

import java.io.Serializable;

public class BaseMessageContent implements Serializable {
	private static final long serialVersionUID = 5328552067674258768L;
	String body;
    
    public BaseMessageContent(String body) {
        this.body = body;
    }
    
    /**
     * Leaves body null until setBody is called.
     */
    public BaseMessageContent() {
        
    }
    
    public String getBody() {
        return body;
    }
    
    public void setBody(String bodyString) {
        this.body = bodyString;
    };
    
    public String getSendBody(){
    	return body;
    }
}
