/*
 * Start screen that restores a saved login. If the stored session flag and credentials are
 * present, it logs in again over HTTP and then logs in to the IM service with the saved IM id and
 * password. It then opens the head-icon upload screen for new users and the main screen otherwise.
 * Missing credentials or an IM login error lead to the login screen. The steps are chained through
 * handler message codes 101 to 104, the last two sent by aliLogin's callback.
 */
package com.tellator.buyplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.tellator.buyplus.R;
import com.tellator.buyplus.bean.Session;
import com.tellator.buyplus.http.HttpUtils;
import com.tellator.buyplus.utils.LoginSampleHelper;

public class WelcomeActivity extends BaseActivity {

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 101:
				// 先登出，再登录阿里账号
				LoginSampleHelper.getInstance().loginOut_Sample(null);
				aliLogin(Session.getInstance(WelcomeActivity.this).getUser().getAliUserid(), Session
						.getInstance(WelcomeActivity.this).getUser().getAliPassword());
				break;
			case 102:// 进入Login界面
				startActivity(new Intent(WelcomeActivity.this, LoginActivity.class));
				finish();
				break;
			case 103:// 阿里登录成功

				// New users are sent to upload a head icon first; both paths start the session's
				// login listeners before closing.
				if (Session.getInstance(WelcomeActivity.this).isNew()) {
					startActivity(new Intent(WelcomeActivity.this, UPloadHeadIconActivity.class));
					Session.getInstance(WelcomeActivity.this).startLoginToLogOutListeners(true);
					finish();
				} else {
					startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
					Session.getInstance(WelcomeActivity.this).startLoginToLogOutListeners(true);
					finish();
				}
				break;
			case 104:// 阿里登录失败

				startActivity(new Intent(WelcomeActivity.this, LoginActivity.class));
				finish();

				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When launched on top of an existing task, this screen just closes, leaving the running
		// task in front.
		if (!isTaskRoot()) {
			finish();
		} else {
			setContentView(R.layout.activity_welcome_layout);
			login();
		}
	}

	public void login() {
		Session session = Session.getInstance(this);

		String username = session.getSp().getString("sessionUserName", "");
		String countryId = session.getSp().getString("country_id", "");
		String token = session.getSp().getString("sessionToken", "");
		boolean islogin = session.getSp().getBoolean("sessionIsLogin", false);

		// All four saved values must be present; if any is missing, the login screen opens
		// directly.
		if (islogin && !TextUtils.isEmpty(countryId) && !TextUtils.isEmpty(username)
				&& !TextUtils.isEmpty(token)) {
			// The re-login sends the saved token with an empty password, and handler is passed
			// along with the request.
			HttpUtils.login(countryId, username, "", "0", "", token, handler);
		} else {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		}

	}

	public void aliLogin(String aliId, String password) {
		// The IM kit is set up for this account before its login is attempted.
		LoginSampleHelper.getInstance().initIMKit(aliId, LoginSampleHelper.APP_KEY);

		LoginSampleHelper.getInstance().login_Sample(aliId, password, new IWxCallback() {
			@Override
			public void onSuccess(Object... result) {
				handler.sendEmptyMessage(103);
			}

			@Override
			public void onProgress(int progress) {
			}

			@Override
			public void onError(int code, String info) {
				handler.sendEmptyMessage(104);
			}
		});

	}

}
