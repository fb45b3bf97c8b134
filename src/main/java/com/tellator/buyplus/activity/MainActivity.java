/*
 * Hosts the four home tabs in one container and opens contacts, private chats and the post editor
 * from the top bar. The four tab arrays and createTab share one index, so they must keep the same
 * order. onCreate binds every button to onClick, registers the post receiver and shows tab 0;
 * onDestroy unregisters the receiver. selectTab adds each tab's fragment once and then switches
 * between tabs only by hiding and showing.
 */
package com.tellator.buyplus.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.tellator.buyplus.R;
import com.tellator.buyplus.bean.ImageChooseItem;
import com.tellator.buyplus.bean.SendFriendCircleThread;
import com.tellator.buyplus.fragment.ConversionFragment;
import com.tellator.buyplus.fragment.FriendCircleFragment;
import com.tellator.buyplus.fragment.MyFragment;
import com.tellator.buyplus.fragment.ShopFragment;

import java.util.List;

/**
 * Home screen: the four tabs, and a top bar opening contacts, private chats and a new post.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent action the post receiver is registered for.
     */
    private static final String SEND_FRIEND_CIRCLE = "send_friend_circle";
    /**
     * Fragment tags let selectTab find fragments already added, including those the
     * FragmentManager restores after recreation.
     */
    private static final String[] TAB_TAGS = {"tab_conversion", "tab_circle", "tab_shop", "tab_me"};
    private static final int[] TAB_TITLES = {R.string.main_tab_conversion, R.string.main_tab_circle,
            R.string.main_tab_shop, R.string.main_tab_me};
    private static final int[] TAB_IDS = {R.id.tab_conversion, R.id.tab_circle, R.id.tab_shop, R.id.tab_me};

    private TextView titleText;
    private View contactsView;
    private View michatView;
    private View postView;
    private TextView[] tabViews = new TextView[TAB_IDS.length];
    /**
     * Index of the visible tab, used to ignore taps on the tab already shown.
     */
    private int currentTab;

    /**
     * A post written in AddDymicActivity: its pictures are compressed and uploaded and the post
     * sent in the background (the thread's handler is made here, on the main thread).
     */
    private BroadcastReceiver sendFriendCircleReceiver = new BroadcastReceiver() {
        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent) {
            List<ImageChooseItem> imagelist = (List<ImageChooseItem>) intent.getSerializableExtra("imagelist");
            // The extra key "contnt" must match the key used by the sender of this broadcast.
            String content = intent.getStringExtra("contnt");
            // Each broadcast starts its own thread, and nothing here waits for it to finish.
            new SendFriendCircleThread(MainActivity.this, imagelist, content).start();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_layout);
        super.setStatusBarCol(findViewById(R.id.boom_view));
        titleText = (TextView) findViewById(R.id.main_title);
        contactsView = findViewById(R.id.main_contacts);
        contactsView.setOnClickListener(this);
        michatView = findViewById(R.id.main_michat);
        michatView.setOnClickListener(this);
        postView = findViewById(R.id.main_post);
        postView.setOnClickListener(this);
        for (int i = 0; i < TAB_IDS.length; i++) {
            tabViews[i] = (TextView) findViewById(TAB_IDS[i]);
            tabViews[i].setOnClickListener(this);
        }

        IntentFilter filter = new IntentFilter(SEND_FRIEND_CIRCLE);
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps do
        // not reach it; older versions take no such flag.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(sendFriendCircleReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(sendFriendCircleReceiver, filter);
        }

        // Also runs after recreation; fragments restored under their tags are then shown, not
        // added twice.
        selectTab(0);
    }

    /**
     * Shows the tab at index; each tab's fragment is created the first time it is shown, then
     * only hidden and shown again.
     */
    private void selectTab(int index) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // In one transaction, the chosen tab's fragment is added if missing or shown, and every
        // other existing fragment is hidden. For example, going from tab 0 to tab 2 for the first
        // time hides tab 0 and adds a new ShopFragment.
        for (int i = 0; i < TAB_TAGS.length; i++) {
            Fragment fragment = fm.findFragmentByTag(TAB_TAGS[i]);
            if (i == index) {
                if (fragment == null) {
                    ft.add(R.id.main_content, createTab(i), TAB_TAGS[i]);
                } else {
                    ft.show(fragment);
                }
            } else if (fragment != null) {
                ft.hide(fragment);
            }
            // The selected state of each tab label follows the same index.
            tabViews[i].setSelected(i == index);
        }
        ft.commit();
        titleText.setText(TAB_TITLES[index]);
        currentTab = index;
    }

    private Fragment createTab(int index) {
        // Index 0 and any unknown index fall back to the conversation tab.
        switch (index) {
            case 1:
                return new FriendCircleFragment();
            case 2:
                return new ShopFragment();
            case 3:
                return new MyFragment();
            default:
                return new ConversionFragment();
        }
    }

    @Override
    public void onClick(View v) {
        // Views are compared by identity against the fields bound in onCreate.
        if (v == contactsView) {
            startActivity(new Intent(this, AddressActivity.class));
        } else if (v == michatView) {
            startActivity(new Intent(this, MiConversionActivity.class));
        } else if (v == postView) {
            startActivity(new Intent(this, AddDymicActivity.class));
        } else {
            for (int i = 0; i < tabViews.length; i++) {
                // A tap on the current tab does nothing, so its fragment is not reshown.
                if (v == tabViews[i] && i != currentTab) {
                    selectTab(i);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(sendFriendCircleReceiver);
    }
}
