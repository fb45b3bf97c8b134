/*
 * Full-screen popup listing countries: the constructor builds the view, shows a progress view in
 * place of the list and immediately calls getCountry. getCountry posts the get.country.list.info
 * request to the router URL and, on a successful Response, appends each countryInfoList entry to
 * the shared info list, then signals the Handler. The Handler swaps the progress view for the list
 * and either feeds info to the adapter or toasts an error message. Tapping a row hands that
 * CountryInfo to the ChooseCitynterface callback and dismisses the popup.
 */
package com.tellator.buyplus.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.tellator.buyplus.GlobalContext;
import com.tellator.buyplus.R;
import com.tellator.buyplus.bean.CountryAdapter;
import com.tellator.buyplus.bean.CountryInfo;
import com.tellator.buyplus.http.AsyncHttpHelp;
import com.tellator.buyplus.http.HttpResponseCallback;
import com.tellator.buyplus.http.Response;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseCityPopup extends PopupWindow {

	Context mContext;// 内容
	ChooseCitynterface chooseCityInterface;
	private View conentView;
	private ListView mListView;

	private final View progerssView;
	private CountryAdapter mCityAdapter;
	/**
	 * Filled by getCountry's callback and read by the Handler; getCountry appends without
	 * clearing, so a second call repeats the entries.
	 */
	private List<CountryInfo> info = new ArrayList<CountryInfo>();
	/**
	 * Used here only as Handler message codes: LOGIN_SUCCESS means the list loaded, LOGIN_FAILURE
	 * carries an optional error text in obj.
	 */
	public static final int LOGIN_SUCCESS = 888;
	public static final int LOGIN_FAILURE = 444;
	private static final int SHOW_BRAND_MSG = 0x00;

	/**
	 * Built without a Looper argument, so it binds to the thread that constructs the popup and all
	 * view changes run there.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOGIN_SUCCESS:
				// Both branches hide the progress view and show the list, so a failure leaves an
				// empty list visible.
				progerssView.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				mCityAdapter.setDatas(info);
				mCityAdapter.notifyDataSetChanged();
				break;
			case LOGIN_FAILURE:
				progerssView.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				if (msg.obj != null) {
					Toast.makeText(mContext, String.valueOf(msg.obj),
							Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	};

	public ChooseCityPopup(Context context,
			ChooseCitynterface chooseCityInterface) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		conentView = inflater
				.inflate(R.layout.fragment_attention_brand, null);

		mContext = context;
		setContentView(conentView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);// 宽
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);// 高
		setFocusable(true);
		setOutsideTouchable(true);
		update();

		// 实例化一个ColorDrawable颜色为透明
		ColorDrawable dw = new ColorDrawable(0x00000000);
		// Transparent background so only the inflated layout is visible.
		setBackgroundDrawable(dw);
		mListView = (ListView) conentView.findViewById(R.id.lv_cars_type);
		progerssView = conentView.findViewById(R.id.progress_view);
		mCityAdapter = new CountryAdapter(mContext);
		mListView.setAdapter(mCityAdapter);
		mListView.setOnItemClickListener(onItemClickListener);
		this.chooseCityInterface = chooseCityInterface;
		// Initial state: progress shown, list hidden until the Handler receives a result.
		progerssView.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
		getCountry();

	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			chooseCityInterface.setCountry(mCityAdapter.getItem(position));
			dismiss();
		}
	};

	public void getCountry() {

		HashMap<String, String> map = new HashMap<String, String>();
		RequestParams requestParams;
		try {
			// If building the parameters throws, an empty RequestParams is posted instead.
			requestParams = AsyncHttpHelp.buildRequestParams(map, "get.country.list.info", null);
		} catch (UnsupportedEncodingException e1) {
			requestParams = new RequestParams();
		} catch (FileNotFoundException e1) {
			requestParams = new RequestParams();
		}
		
		AsyncHttpHelp.post(false, com.tellator.buyplus.http.HttpUtils.ROUTER_URL, requestParams, new HttpResponseCallback() {
			@Override
			public void OnResponseCallback(Response rm) {
				try {
					// Requires parsed JSON, status 200, errorCount at most 0 and successCount
					// above 0.
					if (Response.isSuccessful(rm)) {
						// When countryInfoList is missing, optJSONArray yields null and the
						// length() call throws, which leads to the catch block and its network
						// error text.
						JSONArray countryInfoList = new JSONObject(
								rm.getResponseString())
								.optJSONArray("countryInfoList");
						for (int i = 0; i < countryInfoList.length(); i++) {
							CountryInfo country = new CountryInfo();
							// Missing code, name or id fields become empty strings.
							country.setCode(countryInfoList.getJSONObject(i)
									.optString("code", ""));
							country.setName(countryInfoList.getJSONObject(i)
									.optString("name", ""));
							country.setId(countryInfoList.getJSONObject(i)
									.optString("id", ""));
							info.add(country);
						}

						if (handler != null) {
							Message msg = new Message();
							msg.what = LOGIN_SUCCESS;
							handler.sendMessage(msg);
						}

					} else {
						Message msg = new Message();
						msg.what = LOGIN_FAILURE;
						// Carries the Response message, which newInstance may have replaced with
						// the first errInfoList description.
						msg.obj = rm.getErrorMessage();
						if (handler != null) {
							handler.sendMessage(msg);
						}
					}
				} catch (Exception e) {
					// Any exception in parsing or messaging reports the generic network_is_error
					// text.
					Message msg = new Message();
					msg.what = LOGIN_FAILURE;
					msg.obj = GlobalContext
							.getInstance()
							.getResources()
							.getString(
									R.string.network_is_error);
					if (handler != null) {
						handler.sendMessage(msg);
					}
				}
			}
		});
	}

	/**
	 * Orders strings with String.compareTo, that is by UTF-16 code unit values.
	 */
	public class PinyinComparator implements Comparator<String> {
		@Override
		public int compare(String o1, String o2) {
			return o1.compareTo(o2);
		}

	}

}
