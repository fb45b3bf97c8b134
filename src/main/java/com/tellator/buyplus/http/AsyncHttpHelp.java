/*
 * Wraps two shared loopj AsyncHttpClient instances that post form requests and turn each outcome
 * into a Response for an HttpResponseCallback. post checks connectivity first, then routes to the
 * 15-second client for ordinary calls or the 60-second client for file uploads. Each handler maps
 * cancel, failure and non-200 success to a status code and a localized message. buildRequestParams
 * adds fixed system parameters and an MD5 signature over them, sorted by key. Separate helpers
 * send an unsigned translation request and save a downloaded PNG or JPEG to a file.
 */
package com.tellator.buyplus.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.tellator.buyplus.GlobalContext;
import com.tellator.buyplus.R;
import com.tellator.buyplus.bean.TranslateInteface;
import com.tellator.buyplus.utils.Md5Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.http.Header;
import org.apache.http.conn.ConnectTimeoutException;

public class AsyncHttpHelp {
	public static final String PARAM_KEY_METHOD = "method";
	public static final String PARAM_KEY_APP_KEY = "appKey";
	public static final String PARAM_KEY_VERSION = "ver";
	public static final String PARAM_KEY_FORMAT = "format";
	public static final String PARAM_KEY_TIMESTAMP = "timestamp";
	public static final String PARAM_KEY_SIGN = "sign";
	public static final String PARAM_KEY_TOKEN = "sessionKey";

	public static final String PARAM_VALUE_APP_KEY = "YOUR_APP_KEY";
	public static final String PARAM_VALUE_FORMAT = "json";
	public static final String PARAM_VALUE_VERSION = "1.0";
	public static final String SECRET_KEY = "YOUR_SECRET_KEY";

	public static final String CLIENT_CHARSET_STRING = "UTF-8";

    /**
     * The endpoint can be overridden with the buyplus.translate system property; otherwise the
     * built-in default is used.
     */
    private static final String TRANS_API_HOST = System.getProperty("buyplus.translate", "http://api.fanyi.baidu.com/api/trans/vip/translate");

	/**
	 * Shared by every non-file request and by toTransalte; the arguments turn the no-response
	 * workaround off and use ports 80 and 443 for http and https.
	 */
	private static AsyncHttpClient mClient = new AsyncHttpClient(false, 80, 443);
	private static AsyncHttpClient mFileClient = new AsyncHttpClient(false, 80, 443);

	static {
		// Runs once when the class loads: the general client gets 15 seconds for both the overall
		// and the connect timeout, while the file client only gets setTimeout of 60 seconds.
		mClient.setTimeout(1000 * 15);
		mClient.setConnectTimeout(1000 * 15);

		mFileClient.setTimeout(1000 * 60);
	}

	public static void post(boolean isFile, String url, RequestParams params, HttpResponseCallback callback) {
		// With no active connection no request is made, and the callback, if present, gets an
		// ENETUNREACH Response with an empty body right away on the calling thread.
		if (isNetworkAvailable(GlobalContext.getInstance())) {
			if (isFile) {
				doFileHttpRequest(url, params, callback);
			} else {
				doHttpRequest(url, params, callback);
			}
		} else {
			if (callback != null) {
				Response response = Response.newInstance("", Response.ENETUNREACH, GlobalContext.getInstance().getString(
						R.string.network_not_available));
				callback.OnResponseCallback(response);
			}
		}
	}

	// 判断网络是否可用
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null NetworkInfo means there is no default network, so it counts as unavailable, just
		// like a disconnected one.
		return (info != null && info.isConnected()) ? true : false;
	}

	/**
	 * Same mapping as doHttpRequest but on the long-timeout client, and every failure, timeouts
	 * included, is reported as ENETUNREACH.
	 */
	public static void doFileHttpRequest(String url, RequestParams params, final HttpResponseCallback callback) {
		mFileClient.post(url, params, new TextHttpResponseHandler() {

			@Override
			public void onCancel() {
				Response response = Response.newInstance("", Response.CANCEL, GlobalContext.getInstance().getString(
						R.string.network_connect_cancel));
				if (callback != null) {
					callback.OnResponseCallback(response);
				}
			}

			@Override
			public void onFinish() {
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				Response response = Response.newInstance("", Response.ENETUNREACH, GlobalContext.getInstance().getString(
						R.string.network_connect_failue));
				if (callback != null) {
					callback.OnResponseCallback(response);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				Response response = Response.newInstance(responseString, Response.SUCCESS, "");
				// A status other than 200 that still reaches onSuccess keeps its body but is
				// downgraded; for example, a 201 arrives with status NORESPONSE and the
				// unresponsive-server message.
				if (statusCode != 200) {
					response.setErrorMessage(GlobalContext.getInstance().getString(R.string.servicer_unresponse));
					response.setResponseStatus(Response.NORESPONSE);
				}
				if (callback != null) {
					callback.OnResponseCallback(response);
				}
			}
		});
	}

	public static void doHttpRequest(String url, RequestParams params, final HttpResponseCallback callback) {
		mClient.post(url, params, new TextHttpResponseHandler() {

			@Override
			public void onCancel() {
				Response response = Response.newInstance("", Response.CANCEL, GlobalContext.getInstance().getString(
						R.string.network_connect_cancel));
				if (callback != null) {
					callback.OnResponseCallback(response);
				}
			}

			@Override
			public void onFinish() {
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				Response response = Response.newInstance("", Response.ENETUNREACH, GlobalContext.getInstance().getString(
						R.string.network_connect_failue));
				// Only a connect timeout becomes TIMEOUT; read timeouts and other errors stay
				// ENETUNREACH.
				if (throwable != null && throwable instanceof ConnectTimeoutException) {
					response.setResponseStatus(Response.TIMEOUT);
					response.setErrorMessage(GlobalContext.getInstance().getString(R.string.network_connect_timeout));
				}
				if (callback != null) {
					callback.OnResponseCallback(response);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				Response response = Response.newInstance(responseString, Response.SUCCESS, "");
				if (statusCode != 200) {
					response.setErrorMessage(GlobalContext.getInstance().getString(R.string.servicer_unresponse));
					response.setResponseStatus(Response.NORESPONSE);
				}
				if (callback != null) {
					callback.OnResponseCallback(response);
				}
			}
		});
	}

    /**
     * Posts the map unsigned to the translation endpoint on the shared client. On success the raw
     * body goes to the callback with messageId so the reply can be matched to its message. On
     * failure only a log line is written and the callback is not called. The callback must not be
     * null.
     */
    public static void toTransalte(Map<String,String> params,final TranslateInteface callback,final String messageId) {
        mClient.post(TRANS_API_HOST,buildTransalteParams(params),new TextHttpResponseHandler(){
            @Override
            public void onFinish() {
            }
            @Override
            public void onCancel() {
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("error",responseString+"777");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                callback.setSuccessString(responseString,messageId);
            }
        });
    }
	/**
	 * 参考请求参数构造方法
	 * @param method
	 * @param params
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws FileNotFoundException
	 */
	public static RequestParams buildRequestParams(Map<String, String> paramsMap, String method, RequestParams params) throws UnsupportedEncodingException,
			FileNotFoundException {

		// A null params gets a fresh object; otherwise entries are added to the caller's object,
		// which is also returned.
		if (params == null) {
			params = new RequestParams();
		}

		// 1. 拼接系统参数
		paramsMap.put(PARAM_KEY_METHOD, method);
		paramsMap.put(PARAM_KEY_APP_KEY, PARAM_VALUE_APP_KEY);
		paramsMap.put(PARAM_KEY_VERSION, PARAM_VALUE_VERSION);
		paramsMap.put(PARAM_KEY_FORMAT, PARAM_VALUE_FORMAT);

		// paramsMap is changed in place and must not be null. After the four puts it is never
		// empty, so the signature always covers method, appKey, ver and format plus the caller's
		// entries, sorted by key. sign is added only afterwards, so it is not part of its own
		// input.
		if (!isNull(paramsMap)) {
			// 2. 排序：按参数字典顺序，对其进行排序，得到参数字符串
			TreeMap<String, String> transform = new TreeMap<String, String>(paramsMap);
			// 3.签名：对排序后的参数与secret_key拼接得到sign，再进行MD5加密
			String signature = Md5Util.md5SignatureEmptyChecked(transform, SECRET_KEY);
			paramsMap.put(PARAM_KEY_SIGN, signature);// sign已签名后的参数
		}
		if (paramsMap != null) {
			StringBuffer sb = new StringBuffer();
			Set<Map.Entry<String, String>> entrys = paramsMap.entrySet();

			// Copies every entry, sign included, in the map's own iteration order; the sorting
			// only affected the signature input.
			for (Map.Entry<String, String> entry : entrys) {
				params.put(entry.getKey(), entry.getValue());
				sb.append("&" + entry.getKey() + "=" + entry.getValue());
			}
		}
		return params;
	}

    /**
     * A plain copy with no system parameters or signature; a null map yields an empty
     * RequestParams.
     */
    public static  RequestParams buildTransalteParams(Map<String, String> paramsMap){
        RequestParams params = new RequestParams();
        if (paramsMap != null) {
            Set<Map.Entry<String, String>> entrys = paramsMap.entrySet();

            for (Map.Entry<String, String> entry : entrys) {
                params.put(entry.getKey(), entry.getValue());
            }
        }
        return params;
    }

    private static boolean isNull(Map<?, ?> datas) {
		return datas == null || datas.size() == 0;
	}

	/**
	 * Carries no data and has no failure counterpart, so callers only hear about successful
	 * writes.
	 */
	public interface DownloadFinishCallBack {
		void OnResponseCallback();
	}

	public static void downloadFile(String url, final File file, final DownloadFinishCallBack callback) {
		// Uses a new default client for each call rather than the shared ones, so the 15-second
		// and 60-second settings do not apply.
		AsyncHttpClient client = new AsyncHttpClient();

		// Responses with any other content type go to onFailure, which does nothing.
		String[] allowedTypes = new String[] { "image/png", "image/jpeg" };
		client.get(url, new BinaryHttpResponseHandler(allowedTypes) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
				// Any decodable image is re-encoded as JPEG at quality 100, whatever its source
				// format, so a PNG loses its transparency. Undecodable bytes return without
				// touching the file or calling back.
				Bitmap bmp = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
				if (bmp == null) {
					return;
				}
				Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
				int quality = 100;
				OutputStream stream = null;
				try {
					// An existing file is replaced, not appended to.
					if (file.exists()) {
						file.delete();
					}
					file.createNewFile();
					stream = new FileOutputStream(file);
					bmp.compress(format, quality, stream);
					stream.close();
					// Runs only after the stream is closed, so the file is complete when the
					// caller is told. An IOException or undecodable data skips this call.
					callback.OnResponseCallback();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
			}

			@Override
			public void onRetry(int retryNo) {
				super.onRetry(retryNo);
			}
		});
	}
}
