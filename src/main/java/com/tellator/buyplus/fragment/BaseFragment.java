/*
 * Gives fragments shared toast helpers. Each helper cancels the toast held in mToast before
 * showing a new one, so a new message replaces the one this fragment showed last.
 */
package com.tellator.buyplus.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.tellator.buyplus.GlobalContext;
import com.tellator.buyplus.activity.BaseActivity;

public class BaseFragment extends Fragment {
    protected final String TAG = getClass().getName();
    private Toast mToast;
    
    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }
    
    /**
     * When the fragment is not attached, getActivity returns null, so the application context from
     * GlobalContext is used instead.
     */
    public void toast(int resId) {
        Context context = getBaseActivity();
        if(context == null) {
            context = GlobalContext.getInstance();
        }
        if(mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
        mToast.show();
    }
    
    public void toast(String text) {
        Context context = getBaseActivity();
        if(context == null) {
            context = GlobalContext.getInstance();
        }
        if(mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        mToast.show();
    }
    
    /**
     * Works like toast(String) but with LENGTH_LONG; it shares mToast, so it also replaces a short
     * toast.
     */
    public void longToast(String text) {
        Context context = getBaseActivity();
        if(context == null) {
            context = GlobalContext.getInstance();
        }
        if(mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        mToast.show();
    }
}
