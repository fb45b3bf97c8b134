package com.tellator.buyplus.http;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.loopj.android.http.RequestParams;
import com.tellator.buyplus.GlobalContext;
import com.tellator.buyplus.R;
import com.tellator.buyplus.bean.ContactItem;
import com.tellator.buyplus.bean.Session;
import com.tellator.buyplus.bean.User;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls to the backend router. Results reach the caller's Handler as what/obj on the caller's
 * thread; a null Handler is allowed everywhere.
 */
public class HttpUtils {
	private static final String SERVER = System.getProperty("buyplus.server", "https://bpopenapi.example");
	public static final String ROUTER_URL = SERVER + "/forward/api/rest/router";

	// OSS: the bucket lives on the same server
	private static final String OSS_BUCKET = "buyplus";
	private static final String OSS_ACCESS_KEY_ID = "YOUR_ACCESS_KEY_ID";
	private static final String OSS_ACCESS_KEY_SECRET = "YOUR_ACCESS_KEY_SECRET";

	public static final int UPDATE_USER_SUCCESS = 310;
	public static final int UPDATE_USER_ERROR = 311;

	private static OSS oss;

	private static void request(String method, HashMap<String, String> map, HttpResponseCallback callback) {
		RequestParams params;
		try {
			params = AsyncHttpHelp.buildRequestParams(map, method, null);
		} catch (UnsupportedEncodingException | FileNotFoundException e) {
			params = new RequestParams();
		}
		AsyncHttpHelp.post(false, ROUTER_URL, params, callback);
	}

	private static HashMap<String, String> sessionMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(AsyncHttpHelp.PARAM_KEY_TOKEN, Session.getInstance(GlobalContext.getInstance()).getToKen());
		return map;
	}

	private static void send(Handler handler, int what, Object obj) {
		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(what, obj));
		}
	}

	/**
	 * The "user" of a successful answer, null when it has none.
	 */
	private static User user(Response response) {
		JSONObject user = response.getResponseJSON().optJSONObject("user");
		return user == null ? null : JSON.parseObject(user.toString(), User.class);
	}

	/**
	 * what on success, fail with the error message otherwise.
	 */
	private static HttpResponseCallback answer(final Handler handler, final int what, final int fail) {
		return new HttpResponseCallback() {
			@Override
			public void OnResponseCallback(Response response) {
				if (Response.isSuccessful(response)) {
					send(handler, what, null);
				} else {
					send(handler, fail, response.getErrorMessage());
				}
			}
		};
	}

	/**
	 * With a verify code the SMS login, with an empty one the token login. 101 after the Session
	 * holds the user, token and user name; 102 with the message otherwise.
	 */
	public static void login(String countryId, final String userName, String verifyCode, String loginType,
			String password, String token, final Handler handler) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("country_id", countryId);
		map.put("phone", userName);
		map.put("verifyCode", verifyCode);
		map.put("loginType", loginType);
		map.put("password", password);
		map.put("token", token);
		request("user.login", map, new HttpResponseCallback() {
			@Override
			public void OnResponseCallback(Response response) {
				User user = Response.isSuccessful(response) ? user(response) : null;
				if (user == null) {
					send(handler, 102, response.getErrorMessage());
					return;
				}
				Session session = Session.getInstance(GlobalContext.getInstance());
				session.setUser(user);
				session.setToKen(response.getResponseJSON().optString("token"));
				session.setUserName(userName);
				session.setLogin(true);
				session.updateLoginSharePre(true);
				send(handler, 101, null);
			}
		});
	}

	/**
	 * 1 with the User found or null, 2 with the message.
	 */
	public static void SearchFriend(String keyword, Handler handler) {
		HashMap<String, String> map = sessionMap();
		map.put("keyword", keyword);
		request("search.user.info", map, userAnswer(handler));
	}

	/**
	 * One profile by IM id or by user id: 1 with the User, 2 with the message.
	 */
	public static void SearchFriendByAliIdorUserid(String aliUserid, String userId, Handler handler) {
		HashMap<String, String> map = sessionMap();
		map.put("aliUserid", aliUserid);
		map.put("userId", userId);
		request("get.user.info", map, userAnswer(handler));
	}

	private static HttpResponseCallback userAnswer(final Handler handler) {
		return new HttpResponseCallback() {
			@Override
			public void OnResponseCallback(Response response) {
				if (Response.isSuccessful(response)) {
					send(handler, 1, user(response));
				} else {
					send(handler, 2, response.getErrorMessage());
				}
			}
		};
	}

	public static void deleteFriend(String aliUserid, Handler handler) {
		HashMap<String, String> map = sessionMap();
		map.put("aliUserid", aliUserid);
		request("delete.user.friend", map, answer(handler, 305, 304));
	}

	public static void modifyRemake(String friendId, String remark, Handler handler) {
		HashMap<String, String> map = sessionMap();
		map.put("friendId", friendId);
		map.put("remark", remark);
		request("update.user.friend.remark", map, answer(handler, 306, 307));
	}

	public static void sendFriendRequest(String aliUserid, String content, Handler handler) {
		HashMap<String, String> map = sessionMap();
		map.put("aliUserid", aliUserid);
		map.put("content", content);
		request("add.user.friend.request", map, answer(handler, 101, 102));
	}

	public static void addFriend(String aliUserid, Handler handler) {
		HashMap<String, String> map = sessionMap();
		map.put("aliUserid", aliUserid);
		request("add.user.friend", map, answer(handler, 101, 102));
	}

	/**
	 * type "1" likes the post, "2" takes the like back.
	 */
	public static void addZan(String circleId, String type) {
		HashMap<String, String> map = sessionMap();
		map.put("id", circleId);
		map.put("type", type);
		request("update.user.friend.circle", map, null);
	}

	/**
	 * 101 with the ContactItems of the numbers the server knows (REGISTER or FRIEND), 102 on failure.
	 */
	public static void getRegisterContacts(ArrayList<String> numbers, final Handler handler) {
		HashMap<String, String> map = sessionMap();
		map.put("phoneList", TextUtils.join(",", numbers));
		request("get.register.contacts", map, new HttpResponseCallback() {
			@Override
			public void OnResponseCallback(Response response) {
				JSONArray list = Response.isSuccessful(response) ? response.getResponseJSON().optJSONArray("contactList") : null;
				if (list == null) {
					send(handler, 102, response.getErrorMessage());
					return;
				}
				ArrayList<ContactItem> items = new ArrayList<ContactItem>();
				for (int i = 0; i < list.length(); i++) {
					JSONObject o = list.optJSONObject(i);
					ContactItem item = new ContactItem(o.optString("displayName"), o.optString("phoneNum"), o.optString("state"));
					item.setUserIcon(o.optString("userIcon"));
					item.setUserId(o.optString("userId"));
					items.add(item);
				}
				send(handler, 101, items);
			}
		});
	}

	/**
	 * A null argument leaves that field as it is. On success the Session gets the new user and its
	 * listeners OnUpDate.
	 */
	public static void updateUserInfo(String nickName, String headImage, final Handler handler) {
		HashMap<String, String> map = sessionMap();
		map.put("nickName", nickName);
		map.put("headurl", headImage);
		request("update.user.info", map, new HttpResponseCallback() {
			@Override
			public void OnResponseCallback(Response response) {
				User user = Response.isSuccessful(response) ? user(response) : null;
				if (user == null) {
					send(handler, UPDATE_USER_ERROR, response.getErrorMessage());
					return;
				}
				Session session = Session.getInstance(GlobalContext.getInstance());
				session.setUser(user);
				session.startUpDate();
				send(handler, UPDATE_USER_SUCCESS, null);
			}
		});
	}

	/**
	 * Starts the upload of file under objectKey + its name and returns at once the URL the object
	 * will be read from; the callbacks report the upload.
	 */
	public static String uploadFileToOSS(Context context, String objectKey, File file,
			OSSProgressCallback<PutObjectRequest> progressCallback,
			OSSCompletedCallback<PutObjectRequest, PutObjectResult> completedCallback) {
		if (oss == null) {
			oss = new OSSClient(context.getApplicationContext(), SERVER,
					new OSSPlainTextAKSKCredentialProvider(OSS_ACCESS_KEY_ID, OSS_ACCESS_KEY_SECRET));
		}
		String key = objectKey + System.currentTimeMillis() + "_" + file.getName();
		PutObjectRequest put = new PutObjectRequest(OSS_BUCKET, key, file.getPath());
		put.setProgressCallback(progressCallback);
		oss.asyncPutObject(put, completedCallback);
		return oss.presignPublicObjectURL(OSS_BUCKET, key);
	}

	/**
	 * Uploads file as the user's head image, then updateUserInfo with its URL; handler (not null)
	 * gets that answer, or an upload failure as UPDATE_USER_ERROR with its text.
	 */
	public static void uploadHeadIcon(Context context, File file, final Handler handler) {
		final String failure = context.getString(R.string.upload_failure);
		final String[] url = new String[1];
		url[0] = uploadFileToOSS(context, "head/" + Session.getInstance(context).getUserId() + "/", file, null,
				new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
					@Override
					public void onSuccess(PutObjectRequest request, PutObjectResult result) {
						// on the handler's thread, where url is already set
						handler.post(new Runnable() {
							@Override
							public void run() {
								updateUserInfo(null, url[0], handler);
							}
						});
					}

					@Override
					public void onFailure(PutObjectRequest request, ClientException clientException,
							ServiceException serviceException) {
						send(handler, UPDATE_USER_ERROR, failure);
					}
				});
	}
}
