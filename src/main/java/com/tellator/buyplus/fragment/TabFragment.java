package com.tellator.buyplus.fragment;

import android.view.View;

/**
 * Base of the four tabs of MainActivity. A tab that has clickable views overrides onClick.
 */
public abstract class TabFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public void onClick(View v) {
    }
}
