/*
 * Non-cancelable, full-width, untitled confirmation dialog built from my_dialog, with a header, a
 * message and two buttons whose clicks go to the nested onButtonClick listener. With cancelable
 * and outside-touch cancel both off, back presses and outside taps do not close it, and neither
 * button callback dismisses it by itself, so the listener decides when it closes.
 */
package com.tellator.buyplus.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.tellator.buyplus.R;

public class MyDialog extends Dialog implements View.OnClickListener{

	private TextView header;
	private TextView msg;
	
	private Context context;
	
	private Button require;
	private Button cancle;
	
	private onButtonClick onClick;
	
	public MyDialog(Context context) {
		super(context);
		this.context = context;
		// Both switches are set before initView, so the dialog can only be closed in code.
		this.setCancelable(false);
		this.setCanceledOnTouchOutside(false);
		initView();
	}
	
	public void setOnButtonClick(onButtonClick onClick) {
		this.onClick = onClick;
	}
	
	private void initView() {
		
		View view = LayoutInflater.from(context).inflate(R.layout.my_dialog, null);
		
		header = (TextView) view.findViewById(R.id.header);
		msg = (TextView) view.findViewById(R.id.message);
		
		require = (Button) view.findViewById(R.id.require);
		cancle = (Button) view.findViewById(R.id.cancle);
		
		require.setOnClickListener(this);
		cancle.setOnClickListener(this);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(view);
		Window window = getWindow();   
	    WindowManager.LayoutParams lp = window.getAttributes();  
	    lp.width = WindowManager.LayoutParams.FILL_PARENT; 
	    window.setAttributes(lp);
	    
	}
	
	public void setHeader(String text) {
		header.setText(text);
	}
	
	public void setHeader(int id) {
		header.setText(id);
	}
	
	public void setMsg(String msgString) {
		msg.setText(msgString);
	}
	
	public void setMsg(int id) {
		msg.setText(id);
	}
	
	/**
	 * The left button is the require button; setRightText below targets the cancel button.
	 */
	public void setleftText(String text) {
		require.setText(text);
	}
	
	public void setRightText(String text) {
		cancle.setText(text);
	}

	@Override
	public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancle:
				onClick.onCancelListener();
				break;
			case R.id.require:
				onClick.onRequireListener();
				break;

			default:
				break;
			}
		
	}
	
	/**
	 * Also used as the listener type of AppUpdateDialog.
	 */
	public interface onButtonClick{
		public void onRequireListener();
		public void onCancelListener();
	}


	
}
