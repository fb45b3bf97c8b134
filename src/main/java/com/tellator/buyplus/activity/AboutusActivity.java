/*
 * Shows a static about screen: it inflates the layout, passes the bottom view to the base class's
 * status bar colouring, sets up the title bar, and writes the app version string from ConvertUtils
 * into the version row.
 */
package com.tellator.buyplus.activity;

import android.os.Bundle;
import android.view.View;

import com.tellator.buyplus.R;
import com.tellator.buyplus.ui.AccountItemView;
import com.tellator.buyplus.ui.TitleView;
import com.tellator.buyplus.utils.ConvertUtils;

public class AboutusActivity extends BaseActivity {
    private  View head_bar;
    private  View bottom_layout;
    private TitleView titleView;
    private AccountItemView versionCode;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutus_layout);

        bottom_layout = findViewById(R.id.boom_view);
        head_bar = findViewById(R.id.head_bar);
        titleView = (TitleView) findViewById(R.id.titleView);
        super.setStatusBarCol(bottom_layout);
        initTitleView();
        versionCode = (AccountItemView)findViewById(R.id.version_code);
        versionCode.setRightText(ConvertUtils.getAppVersion(this));
    }
    /**
     * Titles the bar with the about_us string; the left click only finishes the activity,
     * returning to the previous screen.
     */
    private void initTitleView(){
        titleView.setTitle(getResources().getString(R.string.about_us));
        titleView.setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
