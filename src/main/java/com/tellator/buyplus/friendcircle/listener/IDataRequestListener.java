/*
 * Single callback through which CircleModel hands a request's result, or null, back to its caller.
 */
package com.tellator.buyplus.friendcircle.listener;

public interface IDataRequestListener {
    void loadSuccess(Object object);
}
