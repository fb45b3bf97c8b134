/*
 * Sets up the custom settings and then the IM SDK, but only in the app's main process, so other
 * processes skip both.
 */
package com.tellator.buyplus.utils;

import android.app.Application;

import com.alibaba.wxlib.util.SysUtil;

public class InitHelper {

	public static void initYWSDK(final Application application){
	    if (SysUtil.isMainProcess()) {
	        CustomSampleHelper.initCustom();
	        LoginSampleHelper.getInstance().initSDK_Sample(application);
	    }
	}
    
}
