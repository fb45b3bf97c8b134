/*
 * Searches for a user by the entered text and opens their detail page. The search button and the
 * keyboard's search action both hide the keyboard, check the login, show a progress dialog and
 * call HttpUtils.SearchFriend with mHandler. The handler closes the dialog, then opens
 * UserDetailActivity for a returned User or shows a toast for an empty result or failure. A
 * separate row opens ShowPhoneContactsActivity.
 */
package com.tellator.buyplus.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.mobileim.YWIMCore;
import com.tellator.buyplus.GlobalContext;
import com.tellator.buyplus.R;
import com.tellator.buyplus.bean.Session;
import com.tellator.buyplus.bean.User;
import com.tellator.buyplus.http.HttpUtils;
import com.tellator.buyplus.ui.TitleView;
import com.tellator.buyplus.utils.LoginSampleHelper;

public class AddFriendActivity extends BaseActivity {
    private  View head_bar;
    private  View bottom_layout;
    private TitleView titleView;
    private EditText search_friend;
    private View search_btn;
    public YWIMCore ywimKit = null;
    private View add_from_phone;
    /**
     * Values of msg.what that mHandler acts on.
     */
    public static final int SUCCESSED = 1;
    public static final int FAIL = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friend_layout);

        bottom_layout = findViewById(R.id.boom_view);
        head_bar = findViewById(R.id.head_bar);
        titleView = (TitleView) findViewById(R.id.titleView);
        super.setStatusBarCol(bottom_layout);
        initTitleView();
        // The listener is attached before search_friend is looked up, but it reads that field only
        // on click, after onCreate has finished.
        search_btn = findViewById(R.id.search_btn);
        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(search_friend);
                // When logged out or when the text is empty, nothing is sent and no dialog is
                // shown.
                if(Session.getInstance(AddFriendActivity.this).isLogin()){
                    if(!TextUtils.isEmpty(search_friend.getText().toString())){
                       showProgress();
                        HttpUtils.SearchFriend(search_friend.getText().toString(),mHandler);
                    }
                }
            }
        });
        search_friend = (EditText)findViewById(R.id.search_friend);
        add_from_phone = findViewById(R.id.add_from_phone);
        add_from_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(AddFriendActivity.this,ShowPhoneContactsActivity.class);
                    startActivity(intent);
            }
        });

        ywimKit = LoginSampleHelper.getInstance().getIMKit();



        search_friend.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the search action so the keyboard's default handling is
                // skipped; other actions return false and keep their default behaviour.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    hideKeyboard(search_friend);
                    if(Session.getInstance(AddFriendActivity.this).isLogin()){
                        if(!TextUtils.isEmpty(search_friend.getText().toString())){
                            showProgress();
                            HttpUtils.SearchFriend(search_friend.getText().toString(),mHandler);
                        }
                    }
                    return true;

                }
                return false;
            }
        });

    }


    private void hideKeyboard(EditText et) {
        InputMethodManager mInputMethodManager = (InputMethodManager)GlobalContext.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(mInputMethodManager != null){
            mInputMethodManager.hideSoftInputFromWindow(et.getWindowToken(),0);
        }
    }


    private void initTitleView(){
        titleView.setTitle(getResources().getString(R.string.add_friend));
        titleView.setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(search_friend);
                finish();
            }
        });
    }

    /**
     * Holds the dialog currently shown; closeDialog sets it to null, so a second close does
     * nothing.
     */
    private ProgressDialog progressDialog;
    private void showProgress(){
        progressDialog = ProgressDialog.show(this,"",getResources().getString(R.string.in_search), false);
    }

    private void closeDialog(){
        if (progressDialog!=null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Created on the main thread while the activity is built, so handleMessage runs on the UI
     * thread; every message closes the progress dialog first, whatever its code.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            closeDialog();
            switch (msg.what){
                case SUCCESSED:
                    // A SUCCESSED message with a null obj means no match and shows
                    // search_friend_null; a FAIL message shows its string only when one is
                    // attached, otherwise it is silent.
                    if (msg.obj != null) {
                        Intent intent = new Intent(AddFriendActivity.this, UserDetailActivity.class);
                        intent.putExtra("contact",(User)msg.obj);
                        startActivity(intent);
                        hideKeyboard(search_friend);
                    } else {
                        toast(R.string.search_friend_null);
                    }
                    break;
                case FAIL:
                    if(msg.obj != null) {
                        toast((String)msg.obj);
                    }
                    break;
                default:
                    break;
            }
        }
    };

}
