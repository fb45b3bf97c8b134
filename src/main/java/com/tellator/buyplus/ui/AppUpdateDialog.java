/*
 * Full-width, untitled dialog built from update_dialog_layout with a header, a message and two
 * buttons; the require and cancel buttons forward their clicks to a MyDialog.onButtonClick
 * listener set through setOnButtonClick. Setters change the texts and the require button's
 * visibility.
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

public class AppUpdateDialog extends Dialog implements View.OnClickListener{
	
	private TextView header;
	private TextView msg;
	
	private Context context;
	
	private Button require;
	private Button cancle;
	
	/**
	 * Typed as MyDialog.onButtonClick; the nested onButtonClick below is a separate type with the
	 * same two methods.
	 */
	private MyDialog.onButtonClick onClick;
	
	public AppUpdateDialog(Context context) {
		super(context);
		this.context = context;
		initView();
	}
	
	public void setOnButtonClick(MyDialog.onButtonClick onClick) {
		this.onClick = onClick;
	}
	
	private void initView() {
		
		View view = LayoutInflater.from(context).inflate(R.layout.update_dialog_layout, null);
		
		header = (TextView) view.findViewById(R.id.header);
		msg = (TextView) view.findViewById(R.id.message);
		
		require = (Button) view.findViewById(R.id.require);
		cancle = (Button) view.findViewById(R.id.cancle);
		
		require.setOnClickListener(this);
		cancle.setOnClickListener(this);
		
		// requestWindowFeature has to come before setContentView, otherwise the window rejects the
		// feature request.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(view);
		Window window = getWindow();   
	    WindowManager.LayoutParams lp = window.getAttributes();  
	    // Applied after the content is set so the dialog spans the screen width.
	    lp.width = WindowManager.LayoutParams.FILL_PARENT; 
	    window.setAttributes(lp);
	    
	}
	
	public void setrequireV(int v){
		require.setVisibility(v);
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
	
	public interface onButtonClick{
		public void onRequireListener();
		public void onCancelListener();
	}


	
}
