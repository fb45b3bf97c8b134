/*
 * Adapts the pull-to-refresh base to a ListView. isReadyForPullDown and isReadyForPullUp report
 * whether the list sits at its top or its bottom, and the list's scroll-state callback uses the
 * bottom check to start a load when scroll load is on. The footer row exists only while scroll
 * load is enabled, and startLoading and onPullUpRefreshComplete move it between REFRESHING and
 * RESET.
 */
package com.tellator.buyplus.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * PullToRefreshBase around a ListView. With scroll load on, a footer row shows while the next page
 * loads, and stopping the scroll at the end of the list starts it.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> implements AbsListView.OnScrollListener {

	private LoadingLayout mLoadMoreFooter;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The view listens to its own list so that onScrollStateChanged can start scroll loading.
		mRefreshableView.setOnScrollListener(this);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		return new ListView(context);
	}

	@Override
	public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
		super.setScrollLoadEnabled(scrollLoadEnabled);
		// The null checks make repeated calls harmless: a second enable adds no second footer, and
		// a second disable removes nothing. The footer is added as not selectable.
		if (scrollLoadEnabled && mLoadMoreFooter == null) {
			mLoadMoreFooter = new LoadingLayout(getContext(), false);
			mRefreshableView.addFooterView(mLoadMoreFooter, null, false);
		} else if (!scrollLoadEnabled && mLoadMoreFooter != null) {
			mRefreshableView.removeFooterView(mLoadMoreFooter);
			mLoadMoreFooter = null;
		}
	}

	@Override
	protected void startLoading() {
		super.startLoading();
		// The footer spins only when the base reports a pull load in progress.
		if (mLoadMoreFooter != null && isPullLoading()) {
			mLoadMoreFooter.setState(ILoadingLayout.State.REFRESHING);
		}
	}

	@Override
	public void onPullUpRefreshComplete() {
		super.onPullUpRefreshComplete();
		if (mLoadMoreFooter != null) {
			mLoadMoreFooter.setState(ILoadingLayout.State.RESET);
		}
	}

	@Override
	protected boolean isReadyForPullDown() {
		ListAdapter adapter = mRefreshableView.getAdapter();
		// An empty list, or one without an adapter, always counts as being at its top, while pull
		// up is refused for it.
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		View first = mRefreshableView.getChildAt(0);
		// At the top means position 0 is the first visible row and its top is not above the top
		// padding.
		return mRefreshableView.getFirstVisiblePosition() == 0
				&& (first == null || first.getTop() >= mRefreshableView.getPaddingTop());
	}

	@Override
	protected boolean isReadyForPullUp() {
		ListAdapter adapter = mRefreshableView.getAdapter();
		if (adapter == null || adapter.isEmpty()) {
			return false;
		}
		// getCount includes footer rows, so with the footer present this is the footer's position.
		int lastPosition = mRefreshableView.getCount() - 1;
		if (mRefreshableView.getLastVisiblePosition() < lastPosition) {
			return false;
		}
		// the load-more row only has to show; a last data row has to show completely
		View last = mRefreshableView.getChildAt(lastPosition - mRefreshableView.getFirstVisiblePosition());
		// The child index is position minus first visible position, e.g. last position 19 with row
		// 12 first on screen gives child 7.
		return mLoadMoreFooter != null || last == null
				|| last.getBottom() <= mRefreshableView.getHeight() - mRefreshableView.getPaddingBottom();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// FLING counts as well, so a load can start while the list is still flinging towards its
		// end.
		if (isScrollLoadEnabled() && (scrollState == SCROLL_STATE_IDLE || scrollState == SCROLL_STATE_FLING)
				&& isReadyForPullUp()) {
			startLoading();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
