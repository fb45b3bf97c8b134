/*
 * Holds one process-wide login session: token, user, user name, password and login flags in
 * memory, with a SharedPreferences file for persisted keys. On login, listeners are notified and
 * the user name, token and user id are saved. Before that, rechangeDB swaps the shared chat
 * database file when a different account signs in. Logout, user-fetch and update events go to the
 * same listener list.
 */
package com.tellator.buyplus.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tellator.buyplus.GlobalContext;
import com.tellator.buyplus.db.DBConstants;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class Session implements Serializable {

	public static final String COUNTRY_CODE = "country_code";
	public static final String COUNTRY_ID = "country_id";
	public static final String COUNTRY_NAME = "country_name";

	private Session(Context context) {
		mContxt = context;
		sp = context.getSharedPreferences(SESSION_STUB, Context.MODE_PRIVATE);
	}

	/**
	 * 登陆后是否新用户的标识
	 */
	private boolean isNew = false;

	/**
	 * 判断登陆后当前是否新用户， 用户头像为空，则为新用户
	 * 
	 * @return
	 */
	public boolean isNew() {
		// The result comes only from the current user: no user gives false, and a user with an
		// empty head URL gives true.
		return user != null && TextUtils.isEmpty(user.getHeadurl());
	}

	public void setNew(boolean aNew) {
		isNew = aNew;
	}

	/**
	 * 用户是否处于登录状态
	 */
	private boolean isLogin = false;
	/**
	 * 用户是否处于注册状态
	 */
	private boolean isRegistered = false;
	private static Session session = null;

	/**
	 * 用户之前是否登过本机
	 */
	private boolean hasLastLogined = false;

	/**
	 * 用户鉴定的Token
	 */
	private String toKen = null;

	/**
	 * 用户的基本个人信息
	 */
	private User user;
	private String userName;
	/** 登陆的密码 **/
	private String passWord;

	private SharedPreferences sp;

	private ArrayList<OnLoginToLogOutListener> LoginToLogOutListeners;

	private Context mContxt;

	public static final String SESSION_STUB = "bluysSessionStub";
	public static final String SESSION_TOKEN = "sessionToken";
	public static final String SESSION_IS_LOGIN = "sessionIsLogin";
	public static final String SESSION_USERID = "sessionUserId";
	public static final String SESSION_USER_NAME = "sessionUserName";

	public SharedPreferences getSp() {
		return sp;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassWrod() {
		return passWord;
	}

	public void setPassWrod(String passWrod) {
		this.passWord = passWrod;
	}

	public boolean isRegistered() {
		return isRegistered;
	}

	public void setRegistered(boolean isRegistered) {
		this.isRegistered = isRegistered;
	}

	/**
	 * 获取Session单例，context为空时使用全局Context
	 * 
	 * @return 返回Session实例
	 */
	public static Session getInstance(Context context) {
		// Built lazily. The first caller's context is used and reduced to the application context,
		// so no Activity is held. Later context arguments are ignored.
		if (session == null) {
			if (context == null) {
				context = GlobalContext.getInstance();// 全局Context
			}
			session = new Session(context.getApplicationContext());
		}
		return session;
	}

	public static void initSession(Context context) {
		getInstance(context);
	}

	public void Login() {
	}

	/**
	 * 获取此次登录的Token，可在登录后在任何地方调用
	 * 
	 * @return 返回Token的值
	 */
	public String getToKen() {
		return toKen;
	}

	public void setToKen(String toKen) {
		this.toKen = toKen;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getUserId(){
		// Returns "" rather than null when no user is set, for example after setLogin(false).
		return user == null?"":user.getUserID();
	}

	public boolean isLogin() {
		return isLogin;
	}

	public void setLogin(boolean isLogin) {
		if (!isLogin) {
			// Logging out drops the user object as well as the flag.
			user = null;
		}
		this.isLogin = isLogin;
	}

	public void updateLoginSharePre(boolean isLogin) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(SESSION_IS_LOGIN, isLogin);// 存储是否登陆成功
		editor.commit();
	}

	/**
	 * 设置新的国家
	 * 
	 * @param info
	 */
	public void updateCountryInfo(CountryInfo info) {
		// A null info leaves the stored country unchanged.
		if (info != null) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(COUNTRY_CODE, info.getCode());
			editor.putString(COUNTRY_ID, info.getId());
			editor.putString(COUNTRY_NAME, info.getName());

			editor.commit();
		}
	}

	public boolean isHasLastLogined() {
		return hasLastLogined;
	}

	public void setHasLastLogined(boolean hasLastLogined) {
		this.hasLastLogined = hasLastLogined;
	}

	public interface OnLoginToLogOutListener {
		void OnLogin();

		void OnGetUser(User user);

		void OnLogout();

		void OnUpDate();
	}

	public void addLoginToLogOutListener(OnLoginToLogOutListener listener) {
		// The list is created on first add, so every notify method tolerates a missing list.
		if (LoginToLogOutListeners == null) {
			LoginToLogOutListeners = new ArrayList<Session.OnLoginToLogOutListener>();
		}
		LoginToLogOutListeners.add(listener);
	}

	public void removeLoginToLogOutListener(OnLoginToLogOutListener listener) {
		if (LoginToLogOutListeners != null) {
			LoginToLogOutListeners.remove(listener);
		}
	}

	public void removeAllListener() {
		if (LoginToLogOutListeners != null) {
			LoginToLogOutListeners.clear();
		}
	}

	public void startLoginToLogOutListeners(boolean isOnLogin) {
		if (isOnLogin) {
			// Needs a non-null user. This runs before the loop writes SESSION_USERID, so
			// rechangeDB still reads the previous account's id.
			rechangeDB(user.getUserID());
		}
		if (LoginToLogOutListeners != null) {
			for (OnLoginToLogOutListener listener : LoginToLogOutListeners) {
				if (isOnLogin) {
					// The keys are saved inside the loop: once per listener, and not at all when
					// no listener is registered.
					SharedPreferences.Editor editor = sp.edit();
					editor.putString(SESSION_USER_NAME, userName);// userName

					editor.putString(SESSION_TOKEN,
							toKen);// token
					editor.putString(SESSION_USERID,
							user.getUserID());// UserID
					editor.commit();
					listener.OnLogin();
				} else {
					listener.OnLogout();
				}
			}
		}
	}

	public void startGetUserListeners(User user) {
		if (LoginToLogOutListeners != null) {
			for (OnLoginToLogOutListener listener : LoginToLogOutListeners) {
				listener.OnGetUser(user);
			}
		}
	}

	public void startUpDate() {
		if (LoginToLogOutListeners != null) {
			for (OnLoginToLogOutListener listener : LoginToLogOutListeners) {
				listener.OnUpDate();
			}
		}
	}

	/**
	 * 根据登陆的用户帐号再次加载对应的account数据
	 *
	 * @param newUserId
	 */
	private void rechangeDB(String newUserId) {
		String oldUserId = sp.getString(
				SESSION_USERID, null);
		// An empty stored id means no earlier login, so nothing is swapped. An unchanged id also
		// leaves the files alone.
		if (TextUtils.isEmpty(oldUserId)) {
		} else {
			// 帐号已切换
			if (!oldUserId.equals(newUserId)) {
				backupAccountSettings(oldUserId, newUserId);
			}
		}
	}

	/**
	 * 备份原帐号的设置信息（如聊天记录）并恢复登录帐号的设置信息（如聊天记录）
	 *
	 * @param oldAccount
	 * @param newAccount
	 */
	private void backupAccountSettings(String oldAccount, String newAccount) {
		// Example with old "7" and new "9": com.buyplus.im.db is renamed to 7.db, then 9.db, if
		// present, becomes com.buyplus.im.db. An existing 7.db is deleted first so the rename has
		// a free target.
		File databaseFile = mContxt
				.getDatabasePath("com.buyplus.im.db");
		File oldFile = mContxt.getDatabasePath(oldAccount + ".db");
		if (oldFile.exists()) {
			oldFile.delete();
		}
		databaseFile.renameTo(oldFile);

		File newFile = mContxt.getDatabasePath(newAccount + ".db");
		if (newFile.exists()) {
			newFile.renameTo(databaseFile);
		}

		// 强制关闭连接
		mContxt.getContentResolver().call(
				DBConstants.getTableUrl("messages"),
				"dbclose", null, null);
	}

}
