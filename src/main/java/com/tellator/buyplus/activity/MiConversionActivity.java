/*
 * Lists the stored chat threads and opens a one-to-one chat for the tapped thread. onCreate
 * attaches an adapter with no cursor, then restartLoader(0) queries DBConstants.URI_QUERY_THREADS
 * through a CursorLoader. Each finished load swaps its cursor into the adapter, and a reset
 * removes it. The title bar's right button opens ChooseSingleContactActivity.
 */
package com.tellator.buyplus.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.mobileim.conversation.YWConversationType;
import com.tellator.buyplus.GlobalContext;
import com.tellator.buyplus.R;
import com.tellator.buyplus.bean.MiConversionAdapter;
import com.tellator.buyplus.db.DBConstants;
import com.tellator.buyplus.ui.TitleView;

public class MiConversionActivity extends BaseActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	private TitleView titleView;
	private ListView myListView;
	private MiConversionAdapter mAdapter;
	private View bottom_layout;
	private View head_bar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conversion_mi_layout);
		bottom_layout = findViewById(R.id.boom_view);
		head_bar = findViewById(R.id.head_bar);
		titleView = (TitleView) findViewById(R.id.titleView);
		super.setStatusBarCol(bottom_layout);
		initTitleView();
		myListView = (ListView) findViewById(R.id.conversation_list);
		myListView.setDivider(null);
		myListView.setOnItemClickListener(this);

		attachAdapter();
		getSupportLoaderManager().restartLoader(0, null, this);

	}

	private void initTitleView() {
		titleView.setTitle(getResources().getString(R.string.michat_text));
		titleView.setLeftClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});


		TextView rightView = (TextView) findViewById(R.id.actionbar_rightText);

		rightView.setBackgroundResource(R.drawable.icon_add_white);

		rightView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				startActivity(new Intent(MiConversionActivity.this, ChooseSingleContactActivity.class));

			}
		});
	}

	/**
	 * Creates the adapter once with a null cursor and sets it on the list only when it is not
	 * already there, so a repeat call keeps the existing adapter and its cursor.
	 */
	private void attachAdapter() {
		if (mAdapter == null) {
			mAdapter = new MiConversionAdapter(this, null);
		}

		if (myListView.getAdapter() != mAdapter) {
			myListView.setAdapter(mAdapter);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Projection, selection and sort order are all null, so every column of every row comes
		// back in the provider's default order.
		return new CursorLoader(this, DBConstants.URI_QUERY_THREADS, null,
				null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (mAdapter != null) {
			// onCreate attaches the adapter before starting the loader, so this guard only matters
			// if a load arrives earlier.
			mAdapter.changeCursor(data);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (mAdapter != null) {
			mAdapter.changeCursor(null);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The item is the adapter's cursor moved to the tapped row, and ConId is read from it.
		Cursor cursor = (Cursor) parent.getItemAtPosition(position);
		String convId = cursor.getString(cursor
				.getColumnIndex("ConId"));

		Intent intent = new Intent(GlobalContext.getInstance(), MiChatActivity.class);
		intent.putExtra("cvsType", YWConversationType.P2P
				.getValue());

		// The ConId value with "mi:" removed becomes the target, so "mi:1234" becomes "1234".
		// replace removes every occurrence, not only a leading one.
		intent.putExtra("targetId", convId.replace("mi:", ""));
		startActivity(intent);
	}

}
