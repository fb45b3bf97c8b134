/*
 * Holds one image's URL and its height and width, which VideoViewHolder treats as pixels.
 */
package com.tellator.buyplus.friendcircle.bean;

public class PhotoInfo {

    public String url;

    public int h;
    public int w;
}
