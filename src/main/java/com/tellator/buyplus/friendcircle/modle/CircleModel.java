/*
 * Sends friend-circle requests to the router URL and reports the outcome through
 * IDataRequestListener. Each request fills a HashMap with the current session token and its own
 * fields, and turns that into RequestParams under a method name with
 * AsyncHttpHelp.buildRequestParams. It then posts the params, and the response callback decides
 * whether the listener fires. Deleting a circle and adding or removing a like all share addZan,
 * told apart only by a type code. getData always answers with a List, empty on any failure. The
 * comment and like calls answer only on success, so on failure their callers are never called
 * back.
 */
package com.tellator.buyplus.friendcircle.modle;

import android.os.AsyncTask;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.RequestParams;
import com.tellator.buyplus.GlobalContext;
import com.tellator.buyplus.bean.CommentInfo;
import com.tellator.buyplus.bean.FriendCircleInfo;
import com.tellator.buyplus.bean.Session;
import com.tellator.buyplus.friendcircle.listener.IDataRequestListener;
import com.tellator.buyplus.http.AsyncHttpHelp;
import com.tellator.buyplus.http.HttpResponseCallback;
import com.tellator.buyplus.http.Response;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleModel {

    /**
     * Delegates to getData; a null or empty pageStartId leaves out the paging "id" field.
     */
    public void loadData(String friendCircleType, String pageStartId, final IDataRequestListener listener) {
        getData(friendCircleType, pageStartId, listener);
    }

    /**
     * 删除朋友圈
     *
     * @param circleId
     * @param listener
     */
    public void deleteCircle(String circleId, final IDataRequestListener listener) {
        // Circle deletion goes through the like endpoint, update.user.friend.circle, with type
        // code "3".
        addZan(circleId, "3", listener);
    }

    /**
     * 添加赞
     *
     * @param circleId
     * @param listener
     */
    public void addFavort(String circleId, final IDataRequestListener listener) {
        // Type code "1" on update.user.friend.circle adds a like.
        addZan(circleId, "1", listener);
    }

    /**
     * 删除赞
     *
     * @param circleId
     * @param listener
     */
    public void deleteFavort(String circleId, final IDataRequestListener listener) {
        // Type code "2" on update.user.friend.circle removes a like.
        addZan(circleId, "2", listener);
    }

    /**
     * 添加评论或回复
     *
     * @param content
     * @param listener
     */
    public void addComment(String circleId, String userId, String content,
                           IDataRequestListener listener) {
        // userId is the reply target; when it is empty no user_id is sent, so the request becomes
        // a plain comment instead of a reply.
        addCommentforServer(circleId, userId, content,listener);
    }

    public void deleteComment(String commentId, IDataRequestListener listener) {
        delCommentforServer(commentId, listener);
    }

    private void requestServer(final IDataRequestListener listener) {

        // The background step returns null, so onPostExecute on the main thread always calls
        // listener.loadSuccess(null).
        new AsyncTask<Object, Integer, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                listener.loadSuccess(o);
            }
        }.execute();
    }

    /**
     * 添加赞
     *
     * @param type
     * @param listener
     * @param id
     */
    public void addZan(String id, String type, final IDataRequestListener listener) {
        RequestParams params;
        HashMap<String, String> map = new HashMap<String, String>();
        // The token is read from the Session singleton on every call, so it reflects whatever
        // session is current at send time.
        map.put("sessionKey", Session.getInstance(GlobalContext.getInstance()).getToKen());
        map.put("id", id);
        map.put("type", type);
        try {
            params = AsyncHttpHelp.buildRequestParams(map, "update.user.friend.circle", null);
        } catch (UnsupportedEncodingException e) {
            // If building the params throws, an empty RequestParams is posted instead, carrying no
            // token, method name or fields.
            params = new RequestParams();
        } catch (FileNotFoundException e) {
            params = new RequestParams();
        }
        AsyncHttpHelp.post(false, com.tellator.buyplus.http.HttpUtils.ROUTER_URL, params, new HttpResponseCallback() {
            @Override
            public void OnResponseCallback(Response httpResponse) {
                Message msg = new Message();
                Log.e("dasf", httpResponse.getResponseString());
                // Success calls the listener with null; a failed response calls nothing.
                if (Response.isSuccessful(httpResponse)) {
                    listener.loadSuccess(null);
                }
            }
        });
    }

    /**
     * 获取朋友圈列表
     */
    public void getData(String friendCircleType, String pageStartId, final IDataRequestListener listener) {
        RequestParams params;
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("sessionKey", Session.getInstance(GlobalContext.getInstance()).getToKen());
        map.put("type", friendCircleType);

        // Only a non-empty pageStartId is sent as "id", which marks where the next page starts.
        if (!TextUtils.isEmpty(pageStartId)) {
            map.put("id", pageStartId);
        }
        try {
            params = AsyncHttpHelp.buildRequestParams(map, "get.user.friend.circle", null);
        } catch (UnsupportedEncodingException e) {
            params = new RequestParams();
        } catch (FileNotFoundException e) {
            params = new RequestParams();
        }
        AsyncHttpHelp.post(false, com.tellator.buyplus.http.HttpUtils.ROUTER_URL, params, new HttpResponseCallback() {
            @Override
            public void OnResponseCallback(Response httpResponse) {
                Message msg = new Message();
                Log.e("dddd", httpResponse.getResponseString());
                if (Response.isSuccessful(httpResponse)) {
                    List<FriendCircleInfo> models = new ArrayList<FriendCircleInfo>();
                    try {
                        // A missing "friendCircleInfoList" key or malformed JSON throws
                        // JSONException and is answered with an empty list below.
                        JSONObject jsonResponse = new JSONObject(httpResponse.getResponseString());
                        JSONArray listArray = jsonResponse.getJSONArray("friendCircleInfoList");
                        models = JSON.parseArray(listArray.toString(), FriendCircleInfo.class);
                        // The listener receives the list parsed with fastjson into
                        // FriendCircleInfo objects.
                        listener.loadSuccess(models);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.loadSuccess(models);
                    }
                } else {
                    msg.obj = httpResponse.getErrorMessage();
                    List<FriendCircleInfo> models = new ArrayList<FriendCircleInfo>();
                    // Even on failure the listener gets an empty list, so the caller can always
                    // cast the result to a List.
                    listener.loadSuccess(models);
                }

            }
        });
    }

    /**
     * 添加评论
     * circleId 目标朋友圈 id
     * atUserId 回复的 user_id
     * content  评论内容
     */
    public void addCommentforServer(String circleId, String atUserId, String content,
                                    final IDataRequestListener listener) {
        RequestParams params;
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("sessionKey", Session.getInstance(GlobalContext.getInstance()).getToKen());
        map.put("id", circleId);
        // user_id is added only for replies; a null or empty atUserId posts a plain comment.
        if (!TextUtils.isEmpty(atUserId)) {
            map.put("user_id", atUserId);
        }
        map.put("content", content);

        try {
            params = AsyncHttpHelp.buildRequestParams(map, "add.user.friend.circle.comment", null);
        } catch (UnsupportedEncodingException e) {
            params = new RequestParams();
        } catch (FileNotFoundException e) {
            params = new RequestParams();
        }
        AsyncHttpHelp.post(false, com.tellator.buyplus.http.HttpUtils.ROUTER_URL, params, new HttpResponseCallback() {
            @Override
            public void OnResponseCallback(Response httpResponse) {
                Message msg = new Message();
                Log.e("dddd", httpResponse.getResponseString());
                if (Response.isSuccessful(httpResponse)) {
                    try {
                        JSONObject jsonResponse = new JSONObject(httpResponse.getResponseString());
                        // The server's "model" object is parsed into the new CommentInfo; if it is
                        // missing, the exception is swallowed and the listener is never called.
                        JSONObject modelObject = jsonResponse.getJSONObject("model");
                        CommentInfo model = JSON.parseObject(modelObject.toString(), CommentInfo.class);
                        listener.loadSuccess(model);
                    } catch (JSONException e) {
                    }
                } else {
                    msg.obj = httpResponse.getErrorMessage();
                }

            }
        });
    }

    public void delCommentforServer(String commentId,
                                    final IDataRequestListener listener) {
        RequestParams params;
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("sessionKey", Session.getInstance(GlobalContext.getInstance()).getToKen());
        // Comments are deleted by comment_id alone; the circle id is not sent.
        map.put("comment_id", commentId);

        try {
            params = AsyncHttpHelp.buildRequestParams(map, "delete.user.friend.circle.comment", null);
        } catch (UnsupportedEncodingException e) {
            params = new RequestParams();
        } catch (FileNotFoundException e) {
            params = new RequestParams();
        }
        AsyncHttpHelp.post(false, com.tellator.buyplus.http.HttpUtils.ROUTER_URL, params, new HttpResponseCallback() {
            @Override
            public void OnResponseCallback(Response httpResponse) {
                Message msg = new Message();
                if (Response.isSuccessful(httpResponse)) {
                    // Success calls the listener with null, and a failed response calls nothing.
                    listener.loadSuccess(null);
                } else {
                    msg.obj = httpResponse.getErrorMessage();
                }

            }
        });
    }

}
