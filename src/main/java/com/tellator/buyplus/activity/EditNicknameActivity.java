/*
 * Lets the user edit a nickname. onCreate pre-fills the text box from the "nick_name" intent
 * extra. The title bar's right button returns the typed text to the caller with RESULT_OK, and the
 * left button closes without a result. Both exit paths hide the soft keyboard before calling
 * finish.
 */
package com.tellator.buyplus.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.tellator.buyplus.R;
import com.tellator.buyplus.ui.TitleView;

/**
 * 
 * 修改名字页面
 *
 */
public class EditNicknameActivity extends BaseActivity {
	private TitleView titleView;
	private View bottom_layout;
	private View head_bar;
	private EditText info;
	private String nick_name = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_nickname_layout);
		bottom_layout = findViewById(R.id.boom_view);
		head_bar = findViewById(R.id.head_bar);
		titleView = (TitleView) findViewById(R.id.titleView);
		super.setStatusBarCol(bottom_layout);
		info = (EditText) findViewById(R.id.contentText);
		// getStringExtra gives null when the extra is absent; TextUtils.isEmpty treats null and ""
		// alike, so in both cases the box stays empty.
		nick_name = getIntent().getStringExtra("nick_name");
		if(!TextUtils.isEmpty(nick_name)){
			info.setText(nick_name);
			// Puts the cursor after the last character so typing appends; for a 5-character name
			// it lands at index 5.
			info.setSelection(info.getText().length());
		}
		initTitleView();
	}
	
	private void initTitleView(){
		titleView.setRightText(getResources().getString(R.string.ok));
		titleView.setTitle(getResources().getString(R.string.nickname));
		titleView.setLeftClick(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideKeyboard(info);
				finish();
			}
		});
		titleView.setRightClick(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				String content = info.getText().toString();
				// An empty box only shows a toast and keeps the screen open; no result is set.
				if(TextUtils.isEmpty(content)){
					toast(R.string.please_input_nickname);
				}else{
					Intent intent  = new Intent();
					// The result goes under "nickname", a different key from the "nick_name" read
					// in onCreate, so callers must read this one.
					intent.putExtra("nickname", content);
					setResult(Activity.RESULT_OK, intent);
					hideKeyboard(info);
					finish();
				}
			}
		});
	}
	
	
	  private void hideKeyboard(EditText et) {  
		    // Uses the EditText's window token to dismiss the keyboard; if getSystemService yields
		    // null, nothing happens.
		    InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    if (mInputMethodManager != null) {  
		        mInputMethodManager.hideSoftInputFromWindow(et.getWindowToken(), 0);  
		    }  
		}  
}
