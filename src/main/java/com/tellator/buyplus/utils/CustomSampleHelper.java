/*
 * Provides initCustom, a static hook whose body is empty, so calling it does nothing.
 */
package com.tellator.buyplus.utils;

/**
 * 客户端自定义操作辅助类
 */
public class CustomSampleHelper
{
	private static String TAG = CustomSampleHelper.class.getSimpleName();
	public static void initCustom()
	{
	}

}
