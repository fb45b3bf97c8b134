/*
 * Lets the user edit the remark shown for one friend. onCreate reads "friendId" and "remark" from
 * the launching intent and pre-fills the edit box. The title bar's right action sends any
 * non-empty text through HttpUtils.modifyRemake, with mHandler as the reply target. On the
 * UserDetailActivity success code, mHandler returns the edited text under "remark" with RESULT_OK
 * and finishes. On the failure code it only toasts msg.obj when present.
 */
package com.tellator.buyplus.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.tellator.buyplus.GlobalContext;
import com.tellator.buyplus.R;
import com.tellator.buyplus.http.HttpUtils;
import com.tellator.buyplus.ui.TitleView;

public class RemarkActivity extends BaseActivity implements View.OnClickListener {

    private View bottom_layout;
    private View head_bar;
    private TitleView titleView;
    private EditText remark;
    private ImageView cancle;
    private String friendId;
    private String remarkString;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remark_layout);

        bottom_layout = findViewById(R.id.boom_view);
        head_bar = findViewById(R.id.head_bar);
        titleView = (TitleView) findViewById(R.id.titleView);

        super.setStatusBarCol(bottom_layout);

        initTitleView();
        // Read after initTitleView but before initView, because initView copies remarkString into
        // the edit box; friendId is only used when the right action fires.
        friendId = getIntent().getStringExtra("friendId");
        remarkString = getIntent().getStringExtra("remark");
        initView();
    }

    private void initTitleView() {
        titleView.setRightText(getResources().getString(R.string.ok));
        titleView.setTitle(getResources().getString(R.string.remark));
        titleView.setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(remark);
                finish();
            }
        });

        titleView.setRightClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listeners only run on a click, so remark has already been assigned by
                // initView by the time they read it.
                String reString = remark.getText().toString();
                hideKeyboard(remark);
                // Empty text is refused locally with a toast and never sent; whitespace-only text
                // is not empty for TextUtils.isEmpty and is sent as is.
                if (!TextUtils.isEmpty(reString)) {
                    HttpUtils.modifyRemake(friendId, reString, mHandler);
                } else {
                    toast(R.string.null_string);
                }
            }
        });
    }

    private void initView() {
        remark = (EditText) findViewById(R.id.remark_et);
        remark.setText(remarkString);
        // Puts the cursor after the pre-filled remark so typing appends to it.
        remark.setSelection(remark.getText().length());
        cancle = (ImageView) findViewById(R.id.cancle);
        cancle.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancle:
                // Clearing only empties the box; nothing is sent until the right title action is
                // pressed.
                remark.setText("");
                break;
        }
    }

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UserDetailActivity.UPDATE_REMAKE_SUCC:
                    toast(R.string.remark_succ);
                    Intent intent = new Intent();
                    // The result carries the box's text at the time the reply arrives, which the
                    // caller can read back under "remark".
                    intent.putExtra("remark", remark.getText().toString());
                    setResult(RESULT_OK, intent);
                    hideKeyboard(remark);
                    finish();
                    break;
                case UserDetailActivity.UPDATE_REMAKE_FAIL:
                    // A failure message with no obj shows nothing to the user.
                    if (msg.obj != null)
                        toast((String) msg.obj);
                    break;
            }
        }
    };

    /**
     * 隐藏软键盘
     */
    private void hideKeyboard(EditText et) {
        // The system service comes from the application context held by GlobalContext, while the
        // window token comes from the edit view passed in.
        InputMethodManager mInputMethodManager = (InputMethodManager) GlobalContext.getInstance()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if ( mInputMethodManager != null ) {
            mInputMethodManager.hideSoftInputFromWindow(et.getWindowToken(), 0);
        }
    }
}
