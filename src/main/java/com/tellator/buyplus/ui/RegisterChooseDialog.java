/*
 * Dialog from dialog_reg_choose offering two options, paizhao and xiangce, plus an optional title
 * row; taps on the options go to a ChooseDialogListener as onFirstClick and onSecondClick. init
 * runs from both constructors and sets the content view there rather than in onCreate, so the
 * views exist before any setter is called.
 */
package com.tellator.buyplus.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tellator.buyplus.R;

public class RegisterChooseDialog extends Dialog implements View.OnClickListener{

	Context context;
	
	ChooseDialogListener chooseDialogListener;
	
	TextView paizhao;
	TextView xiangce;
	
	TextView title_text;
	TextView title_image;
	View title_layout;
	/**
	 * Lets the caller pass a theme resource for the dialog window.
	 */
	public RegisterChooseDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		init();
	}

	public RegisterChooseDialog(Context context) {
		super(context);
		this.context = context;
		init();
	}
	
	public void init(){
		setContentView(R.layout.dialog_reg_choose);
		paizhao = (TextView)findViewById(R.id.paizhao);
		xiangce = (TextView)findViewById(R.id.xiangce);
		title_image = (TextView)findViewById(R.id.title_image);
		title_text = (TextView)findViewById(R.id.title_text);
		title_layout = findViewById(R.id.title_layout);
		paizhao.setOnClickListener(this);
		xiangce.setOnClickListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public void setTitleText(int id){
		title_text.setText(id);
	}
	
	/**
	 * The resource is applied as the background of a TextView, not as an image source.
	 */
	public void setTitleImage(int id){
		title_image.setBackgroundResource(id);
	}
	
	/**
	 * Takes a View visibility constant and applies it to the whole title row.
	 */
	public void setTitleVisible(int v){
		title_layout.setVisibility(v);
	}
	
	public void setFirstText(int resid){
		paizhao.setText(resid);
	}

	public void setSecondText(int resid){
		xiangce.setText(resid);
	}
	
	public void setListener(ChooseDialogListener chooseDialogListener){
		this.chooseDialogListener = chooseDialogListener;
	}
		
	@Override
	public void onClick(View v) {
		// Taps are ignored while no listener is set.
		int id = v.getId();
		switch (id) {
		case R.id.paizhao:
			if(chooseDialogListener!=null)
				chooseDialogListener.onFirstClick();
			break;

		case R.id.xiangce:
			if(chooseDialogListener!=null)
				chooseDialogListener.onSecondClick();
			break;
		}
	}
	
}
