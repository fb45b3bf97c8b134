/*
 * Pages through a list of chosen images passed in the intent, lets the user delete the image on
 * screen, and hands the remaining list back to the caller. onCreate reads the list and the start
 * page, builds ImagePagerAdapter on that same list object, and keeps a 1-based page indicator
 * updated. Deletions go through removeItem, which changes the list and forces every page to be
 * rebuilt. The title's back action, the back key and deleting the last image all go through
 * backPress, which returns the list as "dataSour" with RESULT_OK.
 */
package com.tellator.buyplus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.tellator.buyplus.R;
import com.tellator.buyplus.bean.ImageChooseItem;
import com.tellator.buyplus.fragment.ImageDetailFragment;
import com.tellator.buyplus.ui.HackyViewPager;
import com.tellator.buyplus.ui.TitleView;

import java.io.Serializable;
import java.util.List;

public class ImageDetailActivity extends BaseActivity {
    /**
     * Extra key holding the serialized list of ImageChooseItem to show.
     */
    public static final String EXTRAS_MESSAGE_ID = "messageId";

    /**
     * Bundle key that keeps the current page across recreation.
     */
    private static final String STATE_POSITION = "STATE_POSITION";

    private static final String TAG = "ImagePagerActivity";
    private HackyViewPager mPager;
    private int pagerPosition;
    private List<ImageChooseItem> images;
    private TextView mIndicator;
    ImagePagerAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pyq_image_detial_layout);
        bottom_layout = findViewById(R.id.boom_view);
        head_bar = findViewById(R.id.head_bar);
        super.setStatusBarCol(bottom_layout);
        initTitleView();

        images = (List<ImageChooseItem>) getIntent().getSerializableExtra(EXTRAS_MESSAGE_ID);
        // Start page from the caller, or 0 if absent; a saved state overrides it below.
        pagerPosition = getIntent().getIntExtra("pagerPosition", 0);

        if (images == null || images.size() <= 0) {
            finish();
        }
        mPager = (HackyViewPager) findViewById(R.id.pager);
        mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), images);
        mPager.setAdapter(mAdapter);
        mIndicator = (TextView) findViewById(R.id.indicator);

        // The indicator is formatted from the 1-based page and the page count, for example 1 and 4
        // for four images.
        CharSequence text = getString(R.string.viewpager_indicator, 1, mPager.getAdapter().getCount());
        mIndicator.setText(text);
        // 更新下标
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int index) {
                CharSequence text = getString(R.string.viewpager_indicator, index + 1, mPager.getAdapter().getCount());
                mIndicator.setText(text);
                Log.i("sampleuser", "onPageSelected=" + index);
                // Tracks the selected page for the delete handler's indicator text.
                pagerPosition = index;
            }

        });
        // After recreation the saved page wins over the intent's pagerPosition.
        if (savedInstanceState != null) {
            pagerPosition = savedInstanceState.getInt(STATE_POSITION);
        }
        mPager.setCurrentItem(pagerPosition);
    }

    private TextView rightView;
    private TitleView titleView;
    private View bottom_layout;

    private View head_bar;

    private void initTitleView() {
        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.image_scan));
        titleView.setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backPress();
            }
        });
        rightView = (TextView) findViewById(R.id.actionbar_rightText);
        rightView.setBackgroundResource(R.drawable.icon_pyq_del);
        titleView.setRightClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //删除
                mAdapter.removeItem(mPager.getCurrentItem());
                // Uses the tracked pagerPosition and the new count; deleting one of 3 images
                // leaves a count of 2.
                CharSequence text = getString(R.string.viewpager_indicator, pagerPosition + 1, mPager.getAdapter().getCount());
                mIndicator.setText(text);
                // With no images left, the screen returns the empty list to the caller.
                if (mAdapter.getCount() <= 0) {
                    backPress();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // The back key also returns the edited list through backPress before the default handling
        // runs.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            backPress();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void backPress() {
        // The launching intent is reused as the result, with the remaining images under dataSour.
        Intent intent = getIntent();
        intent.putExtra("dataSour", (Serializable) mAdapter.getData());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the visible page so onCreate can restore it.
        outState.putInt(STATE_POSITION, mPager.getCurrentItem());
    }

    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * This is the same list object the activity received, so removals show up in getData and
         * in the returned result.
         */
        public List<ImageChooseItem> fileList;

        public ImagePagerAdapter(FragmentManager fm, List<ImageChooseItem> fileList) {
            super(fm);
            this.fileList = fileList;
        }

        public void setData(List<ImageChooseItem> fileList) {
            this.fileList = fileList;
        }

        public List<ImageChooseItem> getData() {
            return fileList;
        }

        /**
         * Drops the item at the given index and tells the pager that the data changed.
         */
        public void removeItem(int item) {
            fileList.remove(item);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return fileList == null ? 0 : fileList.size();
        }

        @Override
        public Fragment getItem(int position) {
            return ImageDetailFragment.newInstance(fileList.get(position).imagePath, false);
        }

        @Override
        public int getItemPosition(Object object) {
            // Every ImageDetailFragment reports POSITION_NONE, so after a deletion the pager
            // discards and recreates its pages instead of showing a removed image.
            return object.getClass().getName().equals(ImageDetailFragment.class.getName()) ? POSITION_NONE
                    : super.getItemPosition(object);
        }

    }
}
