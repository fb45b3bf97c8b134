/*
 * Hosts the shop web page in a WebView, loading url plus "/goods/toShop" with the session token,
 * and loads it again when the user logs in or out. The page can call webRefresh through the
 * "AndroidFunction" bridge to reload itself. Each link with a non-null URL is sent to
 * NotitleWebActivity instead of loading here. A progress view covers the WebView until a page
 * finishes loading. The WebView is paused and resumed together with the fragment.
 */
package com.tellator.buyplus.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tellator.buyplus.R;
import com.tellator.buyplus.activity.NotitleWebActivity;
import com.tellator.buyplus.bean.Session;
import com.tellator.buyplus.bean.User;

public class ShopFragment extends TabFragment
{
	private View progerssView;
	WebView webview;
	/**
	 * Base address shared with MyFragment, which builds its account pages from it, so changing it
	 * moves both tabs.
	 */
	public static String url="https://mall.shop.example/buyplus";
	private Session.OnLoginToLogOutListener loginListener = new Session.OnLoginToLogOutListener()
	{

		@Override
		public void OnUpDate()
		{

		}

		@Override
		public void OnLogout()
		{
			// Logout and login both load the shop page again with the token Session holds at that
			// moment.
			webview.loadUrl(url+"/goods/toShop?token="
					+ Session.getInstance(null).getToKen());
		}

		@Override
		public void OnLogin()
		{
			webview.loadUrl(url+"/goods/toShop?token="
					+ Session.getInstance(null).getToKen());
		}

		@Override
		public void OnGetUser(User user)
		{

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_shop_layout, null);
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Session.getInstance(null).addLoginToLogOutListener(loginListener);
	}

	@Override
	public void onDestroy()
	{

		super.onDestroy();
		Session.getInstance(null).removeLoginToLogOutListener(loginListener);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState)
	{
		super.onViewCreated(v, savedInstanceState);
	
		init(v);
	}
	

    @SuppressLint("NewApi")
	@JavascriptInterface  
    public void webRefresh(){
			// the bridge calls in on a background thread; the WebView takes calls on its own
			webview.post(new Runnable()
			{
				// Reload is posted to the WebView so it runs on the thread the view belongs to.
				@Override
				public void run()
				{
					webview.reload();
				}
			});
	}

	@SuppressLint("NewApi")
	private void init(View v)
	{
		progerssView=v.findViewById(R.id.progress_view);
		webview = (WebView) v.findViewById(R.id.web_view);
		// The whole fragment is exposed to page scripts as "AndroidFunction"; on API 17 and up
		// only methods marked @JavascriptInterface, here webRefresh, are callable.
		webview.addJavascriptInterface(this, "AndroidFunction");
		webview.getSettings().setJavaScriptEnabled(true);
		
		 webview.getSettings().setUseWideViewPort(true);
		 webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		 webview.getSettings().setAllowFileAccess(false);
		 webview.requestFocus();
		 // This second call to setCacheMode replaces LOAD_DEFAULT, so pages load without the
		 // cache.
		 webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		 webview.getSettings().setBuiltInZoomControls(false);
		 webview.getSettings().setSupportZoom(true);
		 // The progress view stays up and the WebView stays hidden until onPageFinished swaps
		 // them.
		 progerssView.setVisibility(View.VISIBLE);
		 webview.setVisibility(View.GONE);
		 
			webview.setWebViewClient(new WebViewClient()
			{

				private String errorURL;
				private boolean hasError;

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon)
				{
					
					super.onPageStarted(view, url, favicon);
				}
				@Override
				public void onPageFinished(WebView view, String url)
				{
					super.onPageFinished(view, url);
					// This runs after each page load, reloads included.
					progerssView.setVisibility(View.GONE);
					 webview.setVisibility(View.VISIBLE);
				}
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl)
				{
					
				}
				// every link opens in its own web activity instead of this view
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					// Returning true stops the WebView from loading the link itself; a null URL
					// returns false and is left to the WebView.
					boolean result=false;				
					if (url != null)
					{
						result=true;
						Intent intent=new Intent(getBaseActivity(),NotitleWebActivity.class);
						intent.putExtra(NotitleWebActivity.DATA_URL, url);
						startActivity(intent);
					}
					return result;

				}
			});
		// The first load uses the token Session holds when the view is built.
		webview.loadUrl(url+"/goods/toShop?token="
				+ Session.getInstance(null).getToKen());
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Pauses the WebView's own processing while the fragment is paused; onResume starts it
		// again.
		webview.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		webview.onResume();
	}


	@Override
	public void onClick(View v)
	{
		
	}
}
