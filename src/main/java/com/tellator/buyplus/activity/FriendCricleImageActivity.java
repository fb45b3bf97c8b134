/*
 * Shows a list of image paths or URLs as swipeable full-screen pages, with a "current / total"
 * indicator. onCreate reads the list and the start page, then binds ImagePagerAdapter, which makes
 * one ImageDetailFragment per entry. It also adds a page listener that redraws the indicator on
 * each swipe. The shown page is saved in onSaveInstanceState and, on recreation, replaces the
 * intent's start page.
 */
package com.tellator.buyplus.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.tellator.buyplus.R;
import com.tellator.buyplus.fragment.ImageDetailFragment;
import com.tellator.buyplus.ui.HackyViewPager;

import java.util.List;

/**
 * Full-screen pager over image URLs or local paths ("messageId", a List<String>), opened from the
 * friend circle and the private chat at "pagerPosition".
 */
public class FriendCricleImageActivity extends BaseActivity {
    /**
     * Bundle key under which the shown page survives recreation of the activity.
     */
    private static final String STATE_POSITION = "STATE_POSITION";

    private HackyViewPager mPager;
    private TextView mIndicator;
    private List<String> images;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_detail_pager);

        // Unchecked cast of the extra. When the extra is absent the list stays null and the
        // adapter reports zero pages.
        images = (List<String>) getIntent().getSerializableExtra("messageId");
        int pagerPosition = getIntent().getIntExtra("pagerPosition", 0);
        if (savedInstanceState != null) {
            // A saved page wins over the intent's, so a rotated screen stays on the image the user
            // swiped to instead of jumping back.
            pagerPosition = savedInstanceState.getInt(STATE_POSITION);
        }

        mPager = (HackyViewPager) findViewById(R.id.pager);
        mIndicator = (TextView) findViewById(R.id.indicator);
        mPager.setAdapter(new ImagePagerAdapter(getSupportFragmentManager()));
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                showIndicator(index);
            }
        });
        // ViewPager keeps the position inside the list
        mPager.setCurrentItem(pagerPosition);
        // Reads the page back from the pager, so the text matches the page actually shown and not
        // just the requested number.
        showIndicator(mPager.getCurrentItem());
    }

    private void showIndicator(int index) {
        // Pages are zero-based, so index + 1 is shown: index 2 of a five-item list formats the
        // indicator with 3 and 5.
        mIndicator.setText(getString(R.string.viewpager_indicator, index + 1, mPager.getAdapter().getCount()));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_POSITION, mPager.getCurrentItem());
    }

    /**
     * FragmentStatePagerAdapter keeps only the saved state of fragments that leave the screen, so
     * a long list does not hold every image's fragment at once.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {

        ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // A missing list counts as empty instead of failing.
            return images == null ? 0 : images.size();
        }

        @Override
        public Fragment getItem(int position) {
            // A URL loads from the net, anything else as a local file
            return ImageDetailFragment.newInstance(images.get(position), true);
        }
    }
}
