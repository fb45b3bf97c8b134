/*
 * Shows the friend list grouped into letter sections, with a side index of "#" and A to Z, plus
 * rows to add a friend, create a group and open the group list. Contacts come from the IM contact
 * cache. They are loaded once in initView, reloaded after syncContacts succeeds, and reloaded on
 * each cache update until onDestroy removes the listener. Touching a letter scrolls the list to
 * that section's start, which getToTouch computes from the adapter's section map.
 */
package com.tellator.buyplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.contact.IYWContactCacheUpdateListener;
import com.alibaba.mobileim.contact.IYWDBContact;
import com.tellator.buyplus.R;
import com.tellator.buyplus.bean.MyFriendPingAdapter;
import com.tellator.buyplus.interfaces.ContactChooseInterface;
import com.tellator.buyplus.interfaces.RightCharInterface;
import com.tellator.buyplus.ui.LessRightCharacterListView;
import com.tellator.buyplus.ui.TitleView;
import com.tellator.buyplus.utils.LoginSampleHelper;

import java.util.List;
import java.util.Map;

public class AddressActivity extends BaseActivity implements View.OnClickListener,ContactChooseInterface,RightCharInterface {

    private  View head_bar;
    private  View bottom_layout;
    private TitleView titleView;
    private View add_qun;
    private View add_friend;
    private View qun_list;
    private ListView listView;
    /**
     * The index letter that getToTouch maps straight to the top of the list.
     */
    public static final String defaultPing = "#";
    private MyFriendPingAdapter adapter;
    public static String EXTRAS_LOGIN_NAME = "login_name";
    private TextView toastShow;

    private  String sectionLetters[] = {
            "#","A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
    private String [] myb = null;
    private LessRightCharacterListView rightCharacterListView;
    private IYWContactCacheUpdateListener mContactCacheUpdateListener;
    /**
     * Bound to the main looper so the reload after syncContacts runs on the UI thread, whatever
     * thread the callback arrives on.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Boolean isChooseContact = false;
    private YWIMCore mIMKit;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_layout);

        bottom_layout = findViewById(R.id.boom_view);
        head_bar = findViewById(R.id.head_bar);
        titleView = (TitleView) findViewById(R.id.titleView);
        super.setStatusBarCol(bottom_layout);
        mIMKit = LoginSampleHelper.getInstance().getIMKit();
        initTitleView();
        initView();
    }

    private void initView() {
        rightCharacterListView = (LessRightCharacterListView) findViewById(R.id.rightCharacterListView);
        rightCharacterListView.setB(sectionLetters);
        listView = (ListView) findViewById(R.id.friend_list);
        toastShow = (TextView) findViewById(R.id.toast_show);
        rightCharacterListView.setTv(toastShow);
        rightCharacterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
        add_qun = findViewById(R.id.add_qun);
        add_friend = findViewById(R.id.add_friend);
        qun_list = findViewById(R.id.qun_list_view);

        add_qun.setOnClickListener(this);
        add_friend.setOnClickListener(this);
        qun_list.setOnClickListener(this);
        adapter = new MyFriendPingAdapter(this,MyFriendPingAdapter.DEFAULT);
        listView.setAdapter(adapter);
        // Reloads the adapter from the cache on each update; it is registered only at the end of
        // initView, after the null checks pass.
        mContactCacheUpdateListener = new IYWContactCacheUpdateListener() {
            @Override
            public void onFriendCacheUpdate(String currentUserid, String currentAppkey) {
                if(mIMKit == null || mIMKit.getContactService() == null) {
                    return;
                }
                List<IYWDBContact> list = mIMKit.getContactService().getContactsFromCache();
                adapter.upDateList(list);

            }
        };

        // Without an IM kit or contact service the list stays empty, nothing is synced and no
        // listener is registered; onDestroy repeats the same check.
        if(mIMKit == null || mIMKit.getContactService() == null) {
            return;
        }
        // Cached contacts are shown at once, then refreshed after a sync; onError and onProgress
        // do nothing, so a failed sync leaves the cached list in place.
        List<IYWDBContact> list = mIMKit.getContactService().getContactsFromCache();
        adapter.upDateList(list);
        mIMKit.getContactService().syncContacts(new IWxCallback() {
            @Override
            public void onSuccess(Object... objects) {

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        List<IYWDBContact> mList =  mIMKit.getContactService().getContactsFromCache();
                        adapter.upDateList(mList);
                    }
                });


            }

            @Override
            public void onError(int code, String message) {

            }

            @Override
            public void onProgress(int i) {

            }
        });

        mIMKit.getContactService().addContactCacheUpdateListener(mContactCacheUpdateListener);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mIMKit == null || mIMKit.getContactService() == null){
            return;
        }
        // Unregisters the listener added in initView so cache updates stop reaching this closed
        // activity's adapter.
        mIMKit.getContactService().removeContactCacheUpdateListener(mContactCacheUpdateListener);
    }


    private void initTitleView(){
        titleView.setTitle(getResources().getString(R.string.address_text));
        titleView.setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }


    /**
     * Matches the clicked view against the three header rows; add_qun opens ChooseContactActivity
     * in CREATE_GROUP mode.
     */
    @Override
    public void onClick(View view) {
        if(view == add_friend){
                Intent intent = new Intent(this,AddFriendActivity.class);
                startActivity(intent);

        }else if(view == add_qun){
            Intent intent = new Intent(this,ChooseContactActivity.class);
            intent.putExtra("type",ChooseContactActivity.CREATE_GROUP);
            startActivity(intent);

        }else if(view == qun_list){
            Intent intent = new Intent(this,GroupListActivity.class);
            startActivity(intent);
        }
    }


    @Override
    public void ChooseSucess(String userId, String iconUrl, String name, String remark) {

    }

    @Override
    public void onRightChar(String[] b) {

    }

    private class LetterListViewListener implements LessRightCharacterListView.OnTouchingLetterChangedListener {


        @Override
        public void onTouchingLetterChanged(final String s) {
                // An offset of 0 puts the section's first row at the very top of the list, and the
                // touched letter is echoed in toastShow.
                int num = getToTouch(s);
                listView.setSelectionFromTop(num,0);
                toastShow.setText(s);
        }
    }


    /**
     * Walks the sections in the key order of the map returned by getSection, adding each section's
     * row count plus one header row until the touched letter matches. For example, with A holding
     * 3 rows and B 2 rows, touching a following C gives 3 + 1 + 2 + 1 = 7. A letter with no
     * section sums every section, which lands at the end of the list, while "#" returns 0 at once.
     */
    private int getToTouch(String s) {
        if (s.equals(defaultPing)) {
            return 0;
        }
        int num = 0;
        Map<String, Adapter> mSections = adapter.getSection();
        for (Object section : mSections.keySet()) {
            Adapter tagAdapter = mSections.get(section);
            if (s.equals(section)) {
                break;
            }
            num = num + tagAdapter.getCount() + 1;
        }
        return num;
    }
}
