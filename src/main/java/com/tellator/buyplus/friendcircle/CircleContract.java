/*
 * Splits the friend circle into a screen and a presenter: the screen asks the Presenter to load,
 * delete and like posts or delete comments, and results reach the screen through the View's
 * update2 methods.
 */
package com.tellator.buyplus.friendcircle;

import com.tellator.buyplus.bean.CommentInfo;
import com.tellator.buyplus.bean.FriendCircleInfo;
import com.tellator.buyplus.friendcircle.bean.CommentConfig;

import java.util.List;

/**
 * MVP contract of the friend circle: the screen (View) and what it asks of the presenter.
 */
public interface CircleContract {

    interface View {
        void update2loadData(int loadType, List<FriendCircleInfo> datas);

        void update2DeleteCircle(String circleId);

        /**
         * Likes and comments are addressed by the post's position in the feed, so that position
         * must still match the same post when the update arrives; deleting a post uses its id
         * instead.
         */
        void update2AddFavorite(int circlePosition);

        void update2DeleteFavort(int circlePosition);

        void update2AddComment(int circlePosition, CommentInfo addItem);

        void update2DeleteComment(int circlePosition, String commentId);

        void updateEditTextBodyVisible(int visibility, CommentConfig commentConfig);
    }

    interface Presenter {
        void loadData(String friendCircleType, String pageStartId, int loadType);

        void deleteCircle(String circleId);

        void addFavort(int circlePosition, String circleId);

        void deleteFavort(int circlePosition, String circleId);

        void deleteComment(int circlePosition, String commentId);
    }
}
