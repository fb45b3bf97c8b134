package com.tellator.buyplus.refresh;

/**
 * Contract between a pull-to-refresh container and its loading header or footer. The container
 * drives setState and reads getContentSize.
 */
public interface ILoadingLayout {

	public enum State {

		/**
		 * Initial state
		 */
		NONE,

		/**
		 * When the UI is in a state which means that user is not interacting
		 * with the Pull-to-Refresh function.
		 */
		RESET,

		/**
		 * When the UI is being pulled by the user, but has not been pulled far
		 * enough so that it refreshes when released.
		 */
		PULL_TO_REFRESH,

		/**
		 * When the UI is being pulled by the user, and <strong>has</strong>
		 * been pulled far enough so that it will refresh when released.
		 */
		RELEASE_TO_REFRESH,

		/**
		 * When the UI is currently refreshing, caused by a pull gesture.
		 */
		REFRESHING,

		/**
		 * Kept only so existing references still compile.
		 */
		@Deprecated
		LOADING,

		ONE_PAGE_DATA,

		/**
		 * No more data loading ...
		 */
		NO_MORE_DATA,

	}

	void onPull(float scaleOfLayout);

	int getContentSize();

	State getState();

	void setState(State state);
}
