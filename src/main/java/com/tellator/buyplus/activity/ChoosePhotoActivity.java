/*
 * Builds an image grid from AlbumHelper.buildImagesBucketList and lets the user toggle a
 * selection, capped so that earlier picks plus new ones total at most nine. Images passed in the
 * "checkData" extra count against the cap. The newly chosen items go back to the caller in the
 * "dataExt" extra with RESULT_OK when the title bar's finish button is pressed.
 */
package com.tellator.buyplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.tellator.buyplus.R;
import com.tellator.buyplus.bean.AlbumHelper;
import com.tellator.buyplus.bean.ImageChooseItem;
import com.tellator.buyplus.bean.ImageGridAdapter;
import com.tellator.buyplus.ui.TitleView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 选取照片
 */
public class ChoosePhotoActivity extends BaseActivity {

	private GridView gridview;
	private ImageGridAdapter adapter;
	private AlbumHelper helper;
	private TitleView titleView;
	/**
	 * Items picked on this screen only, in the order they were picked; this list is what gets
	 * returned.
	 */
	private List<ImageChooseItem> checkData = new ArrayList<ImageChooseItem>();
	private List<ImageChooseItem> alreadCheck = new ArrayList<ImageChooseItem>();
	private View head_bar, bottom_layout;
	public int MAX_NUMBER = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_photo_layout);
		bottom_layout = findViewById(R.id.boom_view);
		head_bar = findViewById(R.id.head_bar);
		titleView = (TitleView) findViewById(R.id.titleView);

		super.setStatusBarCol(bottom_layout);

		helper = AlbumHelper.getHelper();
		helper.init(getApplicationContext());

		alreadCheck = (List<ImageChooseItem>) getIntent().getSerializableExtra("checkData");
		// at most nine images in total, including those already chosen
		MAX_NUMBER = 9 - alreadCheck.size();

		gridview = (GridView) findViewById(R.id.gridview);
		adapter = new ImageGridAdapter(ChoosePhotoActivity.this, helper.buildImagesBucketList(alreadCheck));
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Adding past MAX_NUMBER is blocked with a toast, but deselecting is still allowed
				// at the limit. checkData is updated from the item's old isSelected state before
				// the flag is flipped below. With 3 images already chosen, MAX_NUMBER is 6, and
				// after two picks the button shows the finish text followed by (2/6).
				if (checkData.size() >= MAX_NUMBER && !adapter.getItem(position).isSelected) {
					toast(String.format(getResources().getString(R.string.max_choose_nine), MAX_NUMBER));
					return;
				}
				if (adapter.getItem(position).isSelected) {
					checkData.remove(adapter.getItem(position));
				} else {
					checkData.add(adapter.getItem(position));
				}
				if (checkData.size() == 0) {
					titleView.setRightText(getResources().getString(R.string.finish_text));
				} else {
					titleView.setRightText(getResources().getString(R.string.finish_text) + "(" + checkData.size()
							+ "/" + MAX_NUMBER + ")");
				}

				adapter.getItem(position).isSelected = !adapter.getItem(position).isSelected;
				adapter.notifyDataSetChanged();
			}
		});
		initTitleView();
	}

	private void initTitleView() {
		titleView.setTitle(getResources().getString(R.string.choose_image));
		titleView.setLeftClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleView.setRightText(getResources().getString(R.string.finish_text));
		titleView.setRightClick(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = getIntent();
				// The caller's own intent is reused to carry the result, and checkData is cast to
				// Serializable for putExtra.
				intent.putExtra("dataExt", (Serializable) checkData);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
}
