/*
 * Holds one face's name, code, URL and loaded image.
 */
package com.tellator.buyplus.ui.commonet;

import android.graphics.drawable.Drawable;

/**
 * 封装表情
 *
 */
public class FaceBean {
    public String name;// 表情名
    public String deCode;// 表情对应的编码
    public String url;
    public Drawable drawable;
}
