/*
 * Row showing an article's text and image; setData fills the text, loads the image by URL through
 * the Universal Image Loader singleton and makes a tap on the whole row open WebActivity with the
 * link under the extra key web_url.
 */
package com.tellator.buyplus.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tellator.buyplus.R;
import com.tellator.buyplus.activity.WebActivity;

public class ChatArticleView extends LinearLayout{

	private Context mContext;

	private TextView txtView;
	private ImageView imageView;

	public ChatArticleView(Context context) {
		super(context);
		init(context, null);
	}

	public ChatArticleView(Context context,AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	/**
	 * Every constructor funnels into init, so the child views exist however the row is created.
	 */
	public ChatArticleView(Context context,AttributeSet attrs,int defStyle) {
		super(context, attrs,defStyle);
		init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs){
		// Kept to start WebActivity from the click listener later.
		mContext = context;
		inflate(getContext(), R.layout.chat_article_item_layout, this);
		txtView = (TextView)findViewById(R.id.tw_txt2);
		imageView = (ImageView)findViewById(R.id.tw_img2);
	}
	
	public void setData(String txt,String imgUrl, final String httpUlr) {
		txtView.setText(txt);
		ImageLoader.getInstance().displayImage(imgUrl, imageView);
		// Each setData call replaces the previous listener, so a recycled row opens the latest
		// link.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(mContext, WebActivity.class);
				intent.putExtra("web_url", httpUlr);
				mContext.startActivity(intent);
			}
		});
	}
}
