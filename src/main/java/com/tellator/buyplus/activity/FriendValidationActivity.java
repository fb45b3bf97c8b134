/*
 * Sends a friend request to the user whose id arrives in the "userId" extra. The verification text
 * is pre-filled from a format string with the logged-in user's nickname, and a separate remark
 * field can be filled in; each field has a clear icon. The title bar's send button passes the
 * request to HttpUtils and also to the IM contact service, whose callback reports back through
 * mHandler as SUCCESSED or FAIL. Success shows a toast and closes the screen, and failure shows a
 * toast and leaves the screen open.
 */
package com.tellator.buyplus.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.tellator.buyplus.R;
import com.tellator.buyplus.bean.Session;
import com.tellator.buyplus.http.HttpUtils;
import com.tellator.buyplus.ui.TitleView;
import com.tellator.buyplus.utils.LoginSampleHelper;

/**
 * 
 * 好友验证
 *
 */
public class FriendValidationActivity extends BaseActivity implements View.OnClickListener{
	private TitleView mTitleView;
	private View head_bar, bottom_layout;
	private ImageView concle;
	private EditText validation;
	private String userId;
	private ImageView remark_cancle;
	private EditText remarkText;
	private View remark_layout;
	private YWIMCore ywimKit;
	private String nickName = "";
	/**
	 * Message codes understood by mHandler; any other what value is ignored.
	 */
	private static final int SUCCESSED = 101;
	private static final int FAIL = 102;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_valied_layout);
		bottom_layout = findViewById(R.id.boom_view);
		head_bar = findViewById(R.id.head_bar);
		mTitleView = (TitleView) findViewById(R.id.titleView);
		super.setStatusBarCol(bottom_layout);
		initTitleView();
		ywimKit = LoginSampleHelper.getInstance().getIMKit();
		userId = getIntent().getStringExtra("userId");
		// A missing IM kit, or a null or empty id, closes the screen, since send_add_friend needs
		// both.
		if(ywimKit == null || userId==null || userId.equals("")){
			//ywimKit为空，或者userid为空
			finish();
		}
		// send_nickname is a format string that takes the current user's nickname as its argument.
		nickName = getResources().getString(R.string.send_nickname, 
				Session.getInstance(FriendValidationActivity.this).getUser().getNickName());
		initView();
	}
	
	private void initTitleView(){
		mTitleView.setTitle(getResources().getString(R.string.friend_validation));
		mTitleView.setLeftClick(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTitleView.setRightText(getResources().getString(R.string.send));
		mTitleView.setRightClick(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The HTTP call and the IM addContact get the same verification text; only the IM
				// callback decides the toast and whether the screen closes.
				HttpUtils.sendFriendRequest(userId, validation.getText().toString(), null);
				send_add_friend();
			}
		});
	}
	
	private void initView(){
		concle = (ImageView) findViewById(R.id.concle);
		validation = (EditText) findViewById(R.id.send_validation);
		concle.setOnClickListener(this);
		validation.setText(nickName);
		validation.setSelection(validation.getText().length());
		
		remark_cancle = (ImageView) findViewById(R.id.remark_concle);
		remarkText = (EditText) findViewById(R.id.send_validation_remark);
		remark_cancle.setOnClickListener(this);
		remarkText.setSelection(remarkText.getText().length());
		remark_layout = findViewById(R.id.remark_layout);
	}
	
	/**
	 * 申请好友
	 */
	public void send_add_friend(){
		IWxCallback callBack = new IWxCallback() {

			@Override
			public void onSuccess(Object... result) {
				//加好友成功，发送请求则成功
				mHandler.sendEmptyMessage(SUCCESSED);
			}

			@Override
			public void onProgress(int progress) {

			}

			@Override
			public void onError(int errorCode, String description) {
				mHandler.sendEmptyMessage(FAIL);
			}
		};
		if(ywimKit != null && ywimKit.getContactService() != null){
			ywimKit.getContactService().clearContactInfoCache(userId, LoginSampleHelper.APP_KEY);
			// Arguments in order: target id, app key, remark text, verification text, callback.
			ywimKit.getContactService().addContact(userId, LoginSampleHelper.APP_KEY, remarkText.getText().toString(), validation.getText().toString(), callBack);
		}
	}
	
	/**
	 * Built on the UI thread during field initialization, so the contact-service callbacks hand
	 * their result here to toast and finish.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case SUCCESSED:
				toast(R.string.notify_friend_do_send);
				finish();
				break;
			case FAIL:
				toast(R.string.notify_friend_do_error);
				break;
			}
		}
	};

	@Override
	public void onClick(View view) {
		// The two ids are the two clear icons; any other view does nothing.
		switch(view.getId()){
		case R.id.concle:
			validation.setText("");
			break;
		case R.id.remark_concle:
			remarkText.setText("");
		}
	}
}
