/*
 * Links CircleContract.View to CircleModel. Each action forwards to the model with an anonymous
 * listener that captures the caller's position or id, then passes the result on to the matching
 * view update when the response arrives. recycle() clears the view, and every callback checks for
 * null first, so responses that arrive afterwards are dropped.
 */
package com.tellator.buyplus.friendcircle.presenter;

import android.view.View;

import com.tellator.buyplus.bean.CommentInfo;
import com.tellator.buyplus.bean.FriendCircleInfo;
import com.tellator.buyplus.friendcircle.CircleContract;
import com.tellator.buyplus.friendcircle.bean.CommentConfig;
import com.tellator.buyplus.friendcircle.listener.IDataRequestListener;
import com.tellator.buyplus.friendcircle.modle.CircleModel;

import java.util.List;

public class CirclePresenter implements CircleContract.Presenter {

    private CircleContract.View view;
    private CircleModel circleModel;

    public CirclePresenter(CircleContract.View view) {
        circleModel = new CircleModel();
        this.view = view;
    }

    @Override
    public void loadData(String friendCircleType, String pageStartId, final int loadType) {
        circleModel.loadData(friendCircleType, pageStartId, new IDataRequestListener() {
            @Override
            public void loadSuccess(Object object) {
                if (view != null) {
                    // The unchecked cast relies on CircleModel.getData always answering with a
                    // List, empty on failure.
                    view.update2loadData(loadType, (List<FriendCircleInfo>) object);
                }
            }
        });
    }

    @Override
    public void deleteCircle(final String circleId) {
        circleModel.deleteCircle(circleId, new IDataRequestListener() {

            @Override
            public void loadSuccess(Object object) {
                if (view != null) {
                    // The response object is ignored; the circleId captured from the call tells
                    // the view which circle to remove.
                    view.update2DeleteCircle(circleId);
                }
            }
        });
    }

    @Override
    public void addFavort(final int circlePosition, final String circleId) {
        circleModel.addFavort(circleId, new IDataRequestListener() {
            @Override
            public void loadSuccess(Object object) {
                if (view != null) {
                    view.update2AddFavorite(circlePosition);
                }
            }
        });
    }

    @Override
    public void deleteFavort(final int circlePosition, final String circleId) {
        circleModel.deleteFavort(circleId, new IDataRequestListener() {

            @Override
            public void loadSuccess(Object object) {
                if (view != null) {
                    view.update2DeleteFavort(circlePosition);
                }
            }
        });
    }

    public void addComment(String circleId, String userId, String content, final CommentConfig config) {
        // With a null config nothing is sent, because config.circlePosition is needed to place the
        // new comment.
        if (config != null) {
            circleModel.addComment(circleId, userId, content,
                    new IDataRequestListener() {
                                @Override
                                public void loadSuccess(Object object) {
                                    // A null object is skipped, which keeps a null CommentInfo out
                                    // of the view.
                                    if (object!=null && view != null) {
                                    view.update2AddComment(config.circlePosition, (CommentInfo) object);
                                }
                            }
                    });
        }
    }

    @Override
    public void deleteComment(final int circlePosition, final String commentId) {
        circleModel.deleteComment(commentId, new IDataRequestListener() {
            @Override
            public void loadSuccess(Object object) {
                if (view != null) {
                    // The position and commentId captured from the call identify the comment,
                    // since the model answers with null.
                    view.update2DeleteComment(circlePosition, commentId);
                }
            }
        });
    }

    public void showEditTextBody(CommentConfig commentConfig) {
        if (view != null) {
            // Always shows the input body, passing the config that later identifies the comment
            // target.
            view.updateEditTextBodyVisible(View.VISIBLE, commentConfig);
        }
    }

    public void recycle() {
        // Call this when the view goes away; pending callbacks then find a null view and do
        // nothing.
        view = null;
    }
}
