/*
 * Compound list row that inflates account_list_item into itself, finds its title, summary, remark,
 * icon and right-hand frame, then applies PreferenceView XML attributes. The attributes can set
 * texts and icon, inflate an extra layout into the right frame, pick a rounded or linear
 * background helper, and center the texts when the row has only text. After construction the
 * setters update single child views; the right-text, right-background and remark setters do
 * nothing when those views are absent.
 */
package com.tellator.buyplus.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellator.buyplus.R;
import com.tellator.buyplus.utils.CornerDrawableHelp;
import com.tellator.buyplus.utils.DrawableHelp;
import com.tellator.buyplus.utils.LinnearDrawableHelp;

public class AccountItemView extends LinearLayout {
	private TextView mTitleText = null;
	private TextView mSummaryText = null;
	private ImageView mIconImage;
	private TextView rightText;
	private TextView newRemarkText;
	private ViewGroup mRightGroup;
	private DrawableHelp mDrawableHelp;
	
	
	public AccountItemView(Context context) {
		super(context);
		init(context, null);
	}

	public AccountItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void init(Context context, AttributeSet attrs) {
		inflate(getContext(), R.layout.account_list_item, this);
		mTitleText = (TextView)findViewById(android.R.id.title);
		mSummaryText = (TextView)findViewById(android.R.id.summary);
		newRemarkText = (TextView)findViewById(R.id.new_remark);
		mIconImage = (ImageView)findViewById(android.R.id.icon);
		mRightGroup = (ViewGroup)findViewById(android.R.id.widget_frame);
		
		// Defaults: bgMode 0 means no custom background, and bgDrawable 2 selects the linear
		// helper unless the attribute sets 1.
		boolean middleWhenOnlyText = false;
		int bgMode = 0;
		int bgDrawable = 2;
		
		if (attrs != null) {
			TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PreferenceView);
			
			// setRightText only takes effect once the pv7RightLayout case has found right_text, so
			// that case has to be visited before pv3RightText for an XML right text to show.
			for (int i = typedArray.getIndexCount() - 1;i >= 0; i--) {
				int attr = typedArray.getIndex(i);
				// attr is the index of the attribute inside the PreferenceView styleable
				switch (attr) {
				case R.styleable.PreferenceView_pv3RightText: // right text
					setRightText(typedArray.getText(attr).toString());
					break;

				case R.styleable.PreferenceView_pv0Icon: // leading icon
					mIconImage.setImageDrawable(typedArray.getDrawable(attr));
					// The centering check after the loop reads this visibility, so an icon
					// attribute disables centering.
					mIconImage.setVisibility(View.VISIBLE);
					break;

				case R.styleable.PreferenceView_pv1Title: // title
					mTitleText.setText(typedArray.getText(attr));
					break;

				case R.styleable.PreferenceView_pv2Summary: // summary
					mSummaryText.setText(typedArray.getText(attr));
					mSummaryText.setVisibility(View.VISIBLE);
					break;

				case R.styleable.PreferenceView_pv7RightLayout: // layout inflated into the right widget frame
					int rightLayoutId = typedArray.getResourceId(attr, 0);
					// The inflated layout becomes a child of the right frame, which also disables
					// centering; right_text is then searched in the whole row.
					inflate(getContext(), rightLayoutId, mRightGroup);
					rightText = (TextView)findViewById(R.id.right_text);
					break;

				case R.styleable.PreferenceView_pv4MiddleWhenOnlyText: // center the texts when there is only text
					middleWhenOnlyText = typedArray.getBoolean(attr,
							middleWhenOnlyText);
					break;

				case R.styleable.PreferenceView_pv5BgMode: // background mode
					bgMode = typedArray.getInteger(attr, 0);
					break;

				case R.styleable.PreferenceView_pv6BgDrawable: // background drawable type
					bgDrawable = typedArray.getInteger(attr, 2);
					break;
				}// switch
			}// for
		
			typedArray.recycle();
		}
		
		// Any bgMode above 0 applies a background: bgDrawable 1 uses CornerDrawableHelp, every
		// other value (default 2) LinnearDrawableHelp, and the helper turns bgMode into the
		// drawable.
		if (bgMode > 0) {
			if (bgDrawable == 1) {
				mDrawableHelp = new CornerDrawableHelp(context);
			} else {
				mDrawableHelp = new LinnearDrawableHelp(context);
			}
			// setBackground exists only from API 16 (JELLY_BEAN); older devices use the deprecated
			// setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= 16) {
				setBackground(mDrawableHelp.getBackgroundDrawable(bgMode));
			}else {
				setBackgroundDrawable(mDrawableHelp.getBackgroundDrawable(bgMode));
			}
		}
		// All three must hold: the attribute is true, the icon is still GONE and the right frame
		// has no children.
		if (middleWhenOnlyText && mIconImage.getVisibility() == View.GONE
				&& mRightGroup.getChildCount() == 0) {
			mTitleText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			mSummaryText.setGravity(Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL);
		}
		
	}
	
	public void setRightBg(int id){
		if (rightText != null) {
			rightText.setBackgroundResource(id);
		}
	}
	

	public void setRightText(String text){
		if (rightText != null ) {
			rightText.setText(text);
		}
	}
	
	/**
	 * Returns null when no right_text view was found.
	 */
	public String getRightText(){
		String str = null;
		if (rightText != null ) {
			str = rightText.getText().toString();
		}
		return str;
	}
	
	public void setRemarkVisible(int v) {
		if (newRemarkText != null ) {
			newRemarkText.setVisibility(v);
		}
	}
	
	public void setTitle(CharSequence text){
		mTitleText.setText(text);
	}
	
	public void setTitle(int textId){
		mTitleText.setText(getContext().getText(textId));
	}
	
	public void setSummary(CharSequence text){
		mSummaryText.setText(text);
	}
	
	public void setSummary(int textId){
		mSummaryText.setText(getContext().getText(textId));
	}
	
	/**
	 * false uses GONE, so the summary also gives up its space in the layout.
	 */
	public void setSummaryVisible(boolean visible){
		mSummaryText.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	public CharSequence getSummary(){
		return mSummaryText.getText();
	}
	
	public void setEnableSummary(boolean enabled){
		mSummaryText.setEnabled(enabled);
	}
}
