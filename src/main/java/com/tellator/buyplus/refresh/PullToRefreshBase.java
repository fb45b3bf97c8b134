/*
 * Stacks a zero-height header above a view made by the subclass, and lets a downward drag at the
 * top of that view stretch the header. onInterceptTouchEvent decides when to take the gesture,
 * onTouchEvent grows the header through pull, and releasing past the header's content height
 * starts a reload through the listener. Reload and next-page load (startLoading, called by
 * subclasses) share one guard: while either is REFRESHING, the container stops intercepting and
 * neither can start. The caller ends them with onPullDownRefreshComplete or
 * onPullUpRefreshComplete.
 */
package com.tellator.buyplus.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellator.buyplus.R;
import com.tellator.buyplus.utils.IMUtils;

/**
 * Vertical container: a header and the refreshable view. Pulling down at the top grows the header
 * (reload).
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {

		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/** the header or footer moves this much slower than the finger */
	private static final float OFFSET_RADIO = 2.5f;

	protected T mRefreshableView;
	private LoadingLayout mHeaderLayout;
	private OnRefreshListener<T> mRefreshListener;
	private boolean mPullRefreshEnabled = true;
	private boolean mPullLoadEnabled = false;
	private boolean mScrollLoadEnabled = false;
	private boolean mIsHandledTouchEvent = false;
	/**
	 * Stays -1 until the first ACTION_DOWN; each move is measured from here.
	 */
	private float mLastMotionY = -1;
	private int mTouchSlop;
	/**
	 * Follows the header's state during a drag; isPullRefreshing checks this field for REFRESHING.
	 */
	private ILoadingLayout.State mPullDownState = ILoadingLayout.State.NONE;
	/**
	 * No view shows this state: startLoading sets it to REFRESHING and onPullUpRefreshComplete
	 * sets it back to RESET.
	 */
	private ILoadingLayout.State mPullUpState = ILoadingLayout.State.NONE;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeaderLayout = new LoadingLayout(context, true);
		// This runs inside the base constructor, so the subclass's own field initializers have not
		// run yet.
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mHeaderLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		// Zero height with weight 1 lets the refreshable view take all the space the header
		// leaves, so it shrinks as the header grows.
		addView(mRefreshableView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** the refreshable view shows its first line completely */
	protected abstract boolean isReadyForPullDown();

	/** the refreshable view shows its last line completely */
	protected abstract boolean isReadyForPullUp();

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> refreshListener) {
		mRefreshListener = refreshListener;
	}

	public void setPullRefreshEnabled(boolean pullRefreshEnabled) {
		mPullRefreshEnabled = pullRefreshEnabled;
	}

	/** only stored: the next page loads by scrolling, see setScrollLoadEnabled */
	public void setPullLoadEnabled(boolean pullLoadEnabled) {
		mPullLoadEnabled = pullLoadEnabled;
	}

	/** loads the next page by itself when the list is scrolled to its end */
	public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
		mScrollLoadEnabled = scrollLoadEnabled;
	}

	public boolean isScrollLoadEnabled() {
		return mScrollLoadEnabled;
	}

	public boolean isPullRefreshing() {
		return mPullDownState == ILoadingLayout.State.REFRESHING;
	}

	public boolean isPullLoading() {
		return mPullUpState == ILoadingLayout.State.REFRESHING;
	}

	/**
	 * Must be called once the reload ends; until then isPullRefreshing stays true and no pull or
	 * page load can start.
	 */
	public void onPullDownRefreshComplete() {
		if (isPullRefreshing()) {
			mPullDownState = ILoadingLayout.State.RESET;
			mHeaderLayout.setState(mPullDownState);
			setLayoutHeight(mHeaderLayout, 0);
		}
	}

	public void onPullUpRefreshComplete() {
		if (isPullLoading()) {
			mPullUpState = ILoadingLayout.State.RESET;
		}
	}

	/** reload, as a pull down released far enough does */
	private void startRefreshing() {
		if (isPullRefreshing() || isPullLoading()) {
			return;
		}
		mPullDownState = ILoadingLayout.State.REFRESHING;
		mHeaderLayout.setState(mPullDownState);
		// Holds the header open at exactly its content height while the reload runs, whatever
		// height the drag reached.
		setLayoutHeight(mHeaderLayout, mHeaderLayout.getContentSize());
		if (mRefreshListener != null) {
			mRefreshListener.onPullDownToRefresh(this);
		}
	}

	/** next page, from scrolling to the end */
	protected void startLoading() {
		if (isPullRefreshing() || isPullLoading()) {
			return;
		}
		mPullUpState = ILoadingLayout.State.REFRESHING;
		if (mRefreshListener != null) {
			mRefreshListener.onPullUpToRefresh(this);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// While a reload or page load runs, or pulling is turned off, gestures stay with the
		// child.
		if (isPullRefreshing() || isPullLoading() || !mPullRefreshEnabled) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = event.getY();
			mIsHandledTouchEvent = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = event.getY() - mLastMotionY;
			// Moves within the touch slop change nothing, so taps and slight jitter still reach
			// the child.
			if (Math.abs(deltaY) > mTouchSlop) {
				// Only a downward drag while the child shows its first line fully is taken; an
				// upward drag past the slop leaves the gesture with the child.
				mIsHandledTouchEvent = deltaY > 0 && isReadyForPullDown();
				if (mIsHandledTouchEvent) {
					// Restarting the measure here keeps the header from jumping by the slop
					// distance on the first handled move.
					mLastMotionY = event.getY();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsHandledTouchEvent = false;
			break;
		default:
			break;
		}
		return mIsHandledTouchEvent;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = event.getY();
			return false;
		case MotionEvent.ACTION_MOVE:
			if (!mIsHandledTouchEvent) {
				return false;
			}
			// The header moves at 1/2.5 of the finger's speed: a 50 px finger move grows it by 20
			// px.
			float deltaY = (event.getY() - mLastMotionY) / OFFSET_RADIO;
			mLastMotionY = event.getY();
			mPullDownState = pull(mHeaderLayout, deltaY);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!mIsHandledTouchEvent) {
				return false;
			}
			mIsHandledTouchEvent = false;
			// Released at or past the full content height, the header starts a reload; otherwise
			// it snaps shut.
			if (mPullDownState == ILoadingLayout.State.RELEASE_TO_REFRESH) {
				mPullDownState = ILoadingLayout.State.RESET;
				startRefreshing();
			} else {
				setLayoutHeight(mHeaderLayout, 0);
			}
			return true;
		default:
			return false;
		}
	}

	/** grows or shrinks the header by delta and returns its new state */
	private ILoadingLayout.State pull(LoadingLayout layout, float delta) {
		// Clamped at 0 so dragging back up closes the header without giving it a negative height;
		// the int cast drops the fraction of each step.
		int height = Math.max(0, layout.getLayoutParams().height + (int) delta);
		setLayoutHeight(layout, height);
		// With a 150 px content size, a 75 px header gives a scale of 0.5 and a half-faded hint.
		layout.onPull((float) height / layout.getContentSize());
		// A height equal to the content size already counts as released-to-refresh.
		layout.setState(height >= layout.getContentSize() ? ILoadingLayout.State.RELEASE_TO_REFRESH
				: ILoadingLayout.State.PULL_TO_REFRESH);
		return layout.getState();
	}

	private void setLayoutHeight(View view, int height) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = height;
		view.setLayoutParams(params);
	}

	/** header or footer: a progress wheel and a line telling what releasing does */
	public static class LoadingLayout extends LinearLayout implements ILoadingLayout {

		private final boolean mHeader;
		private final int mContentSize;
		private final ProgressBar mProgressBar;
		private final TextView mHintView;
		private State mState = State.NONE;

		public LoadingLayout(Context context, boolean header) {
			super(context);
			mHeader = header;
			mContentSize = IMUtils.dip2px(context, 60);
			// Bottom gravity in the header pins the content to the edge next to the list, so that
			// part shows first as the header opens.
			setGravity(Gravity.CENTER_HORIZONTAL | (header ? Gravity.BOTTOM : Gravity.TOP));
			LinearLayout content = new LinearLayout(context);
			content.setGravity(Gravity.CENTER);
			mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
			mProgressBar.setVisibility(View.GONE);
			content.addView(mProgressBar);
			mHintView = new TextView(context);
			// The gap between the wheel and the text is a sixth of the content size, about 10 dp
			// of the 60.
			mHintView.setPadding(mContentSize / 6, 0, 0, 0);
			content.addView(mHintView);
			addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, mContentSize));
			// Starts with the pull hint and no wheel, because RESET falls to the last branch of
			// setState.
			setState(State.RESET);
		}

		@Override
		public void onPull(float scaleOfLayout) {
			mHintView.setAlpha(Math.min(1.0f, scaleOfLayout));
		}

		@Override
		public int getContentSize() {
			return mContentSize;
		}

		@Override
		public State getState() {
			return mState;
		}

		@Override
		public void setState(State state) {
			mState = state;
			mProgressBar.setVisibility(state == State.REFRESHING ? View.VISIBLE : View.GONE);
			if (state == State.REFRESHING) {
				// Undoes any fading that onPull left on the hint.
				mHintView.setAlpha(1.0f);
				mHintView.setText(R.string.pull_to_refresh_loading);
			} else if (state == State.RELEASE_TO_REFRESH) {
				// mHeader selects the refresh texts for a header and the load texts otherwise.
				mHintView.setText(mHeader ? R.string.pull_to_refresh_release : R.string.pull_to_load_release);
			} else {
				mHintView.setText(mHeader ? R.string.pull_to_refresh_pull : R.string.pull_to_load_pull);
			}
		}
	}
}
