/*
 * Shows a swipeable, read-only gallery of image chat messages passed in the intent, starting at a
 * given page. Each page is an ImageDetailFragment built from the message's preview URL, and a
 * 1-based indicator follows the selected page. The current page is saved and restored across
 * recreation. Nothing is deleted or returned to the caller.
 */
package com.tellator.buyplus.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.TextView;

import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.lib.model.message.Message;
import com.tellator.buyplus.R;
import com.tellator.buyplus.fragment.ImageDetailFragment;
import com.tellator.buyplus.ui.HackyViewPager;

import java.util.List;

public class ImagePagerActivity extends BaseActivity {
    public static final String EXTRAS_MESSAGE_ID = "messageId";

    private static final String STATE_POSITION = "STATE_POSITION";

    private static final String TAG = "ImagePagerActivity";
    private HackyViewPager mPager;
    private int pagerPosition;
    private List<YWMessage> images;
    private TextView mIndicator;
    ImagePagerAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.image_detail_pager);

        // Expects a serialized list of YWMessage under messageId; a missing list gives zero pages.
        images = (List<YWMessage>) getIntent().getSerializableExtra(EXTRAS_MESSAGE_ID);
        pagerPosition = getIntent().getIntExtra("pagerPosition", 0);

        mPager = (HackyViewPager) findViewById(R.id.pager);
        mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), images);
        mPager.setAdapter(mAdapter);
        mIndicator = (TextView) findViewById(R.id.indicator);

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
                // Keeps the last selected page; onSaveInstanceState reads the pager directly
                // instead.
                pagerPosition = index;
            }

        });
        // A saved page overrides the intent's start position.
        if (savedInstanceState != null) {
            pagerPosition = savedInstanceState.getInt(STATE_POSITION);
        }
        mPager.setCurrentItem(pagerPosition);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the visible page for the restore in onCreate.
        outState.putInt(STATE_POSITION, mPager.getCurrentItem());
    }

    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        public List<YWMessage> fileList;

        public ImagePagerAdapter(FragmentManager fm, List<YWMessage> fileList) {
            super(fm);
            this.fileList = fileList;
        }

        public void setData(List<YWMessage> fileList) {
            this.fileList = fileList;
        }

        @Override
        public int getCount() {
            return fileList == null ? 0 : fileList.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each item must be a Message instance for this cast to work, and the fragment is
            // given that message's preview image URL.
            return ImageDetailFragment.newInstance(((Message) fileList.get(position)).getImagePreUrl(), true);
        }

        @Override
        public int getItemPosition(Object object) {
            // All ImageDetailFragment pages report POSITION_NONE, so any notifyDataSetChanged
            // rebuilds them from fileList.
            return object.getClass().getName().equals(ImageDetailFragment.class.getName()) ? POSITION_NONE
                    : super.getItemPosition(object);
        }

    }
}
