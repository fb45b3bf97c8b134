/*
 * Shows a pull-to-refresh feed of friend-circle posts and lets the user reload it, load more,
 * comment on posts and delete posts or comments. The posts live in dataList, which the adapter is
 * built over. getData posts a request, fills dataList from the JSON reply and sends a message to
 * mHandler. The handler hides the loading view, refreshes the adapter and ends the refresh
 * indicators. Comment and delete actions go through dialogs to CirclePresenter, which calls back
 * into the update2 methods; these edit dataList by position or by id and notify the adapter. The
 * presenter is created in onCreate and recycled in onDestroy, the same span in which the session
 * listener is registered.
 */
package com.tellator.buyplus.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.RequestParams;
import com.tellator.buyplus.GlobalContext;
import com.tellator.buyplus.R;
import com.tellator.buyplus.bean.CommentInfo;
import com.tellator.buyplus.bean.FriendCircleAdapter;
import com.tellator.buyplus.bean.FriendCircleInfo;
import com.tellator.buyplus.bean.Session;
import com.tellator.buyplus.bean.User;
import com.tellator.buyplus.friendcircle.CircleContract;
import com.tellator.buyplus.friendcircle.bean.CommentConfig;
import com.tellator.buyplus.friendcircle.presenter.CirclePresenter;
import com.tellator.buyplus.http.AsyncHttpHelp;
import com.tellator.buyplus.http.HttpResponseCallback;
import com.tellator.buyplus.http.Response;
import com.tellator.buyplus.interfaces.SendCommitInterface;
import com.tellator.buyplus.refresh.PullToRefreshBase;
import com.tellator.buyplus.refresh.PullToRefreshListView;
import com.tellator.buyplus.ui.MyDialog;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendCircleFragment extends TabFragment implements PullToRefreshBase.OnRefreshListener<ListView>,SendCommitInterface,CircleContract.View
{
	 private CirclePresenter presenter;
	 private  PullToRefreshListView mPullRefreshListView;
	 private FriendCircleAdapter mAdapter;
	 /**
	  * The adapter is built over this list in onViewCreated, and every method here that changes it
	  * then calls notifyDataSetChanged or sends GET_SUCCESS so the list view is redrawn.
	  */
	 public List<FriendCircleInfo> dataList=new ArrayList<FriendCircleInfo>();
	 private ListView myListView;

	 private ViewGroup loadingContainer;
	 /**
	  * All four callbacks are empty, so login, logout and user updates do not reload the feed; the
	  * listener is only added in onCreate and removed in onDestroy.
	  */
	 private Session.OnLoginToLogOutListener loginListener = new Session.OnLoginToLogOutListener()
		{
			
			@Override
			public void OnUpDate()
			{
				
				
			}
			
			@Override
			public void OnLogout()
			{
				
				
				
			}
			
			@Override
			public void OnLogin()
			{

			
			}
			
			@Override
			public void OnGetUser(User user)
			{
				
				
			}
		};
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState)
		{
			// Inflated without a parent; the fragment manager attaches the returned view itself.
			return inflater.inflate(R.layout.fragment_friendcricle_layout, null);
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			
			Session.getInstance(null).addLoginToLogOutListener(loginListener);
			// The presenter gets this fragment as its CircleContract.View and answers through the
			// update2 methods below.
			presenter = new CirclePresenter(this);
		}
		@Override
		public void onDestroy()
		{
			
			super.onDestroy();
			Session.getInstance(null).removeLoginToLogOutListener(loginListener);
			presenter.recycle();
		}
		@SuppressWarnings("unchecked")
		@Override
		public void onViewCreated(View view,  Bundle savedInstanceState)
		{
			super.onViewCreated(view, savedInstanceState);
			
			mPullRefreshListView=(PullToRefreshListView) view.findViewById(R.id.home_list_view);
			// The adapter goes on the inner ListView that the refresh wrapper holds, not on the
			// wrapper itself.
			myListView=mPullRefreshListView.getRefreshableView();
			
			loadingContainer=(ViewGroup) view.findViewById(R.id.progressContainer);

			mAdapter=new FriendCircleAdapter(getActivity(), dataList,this);
			myListView.setAdapter(mAdapter);
			// With normal transcript mode the list scrolls to the newest row on a data change only
			// if the last row was already visible.
			myListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
			mPullRefreshListView.setPullRefreshEnabled(true);
			mPullRefreshListView.setOnRefreshListener(this);
			mPullRefreshListView.setPullLoadEnabled(false);
			mPullRefreshListView.setScrollLoadEnabled(true);
			// The first load uses type "1" with no id, so it replaces the list; the loading
			// container stays up until mHandler handles the reply.
			getData("1","");

		}
		

		
		@Override
		public void onClick(View v)
		{
		
			
			
		}
		// type "1" reloads the whole list, "2" appends the entries after the given id
		public void getData(final String type,String param)
		{
			// The request carries the session token, the type and, only when param is non-empty,
			// an "id" key; a first-page request therefore has just sessionKey and type.
			HashMap<String,String> data=new HashMap<String,String>();
			data.put("sessionKey", Session.getInstance(GlobalContext.getInstance()).getToKen());
			data.put("type", type);
			if(!TextUtils.isEmpty(param))
				data.put("id", param);
			// If building the parameters throws either exception, an empty RequestParams is posted
			// instead, without the token, type or method name.
			RequestParams params = null;
			try
			{
				 params = AsyncHttpHelp.buildRequestParams(data, "get.user.friend.circle", null);
			} catch (UnsupportedEncodingException e)
			{
				
				params = new RequestParams();
			} catch (FileNotFoundException e)
			{

				params = new RequestParams();
			}
			AsyncHttpHelp.post(false, com.tellator.buyplus.http.HttpUtils.ROUTER_URL, params, new HttpResponseCallback(){

				@Override
				public void OnResponseCallback(Response response)
				{
					// Results reach the view through mHandler, which runs on the looper of the
					// thread that created the fragment, rather than in this callback.
					Message msg=new Message();
					if(Response.isSuccessful(response))
					{
						Log.e("666666", response.getResponseString());
						List<FriendCircleInfo> alist=new ArrayList<FriendCircleInfo>();
						try
						{
							JSONObject json=new JSONObject(response.getResponseString());
							// The reply must hold a "friendCircleInfoList" array; if the key is
							// missing, a JSONException leads to GET_ERROE with no text, so no
							// toast is shown.
							JSONArray jsona=json.getJSONArray("friendCircleInfoList");
							alist=JSON.parseArray(jsona.toString(),FriendCircleInfo.class);
							// Type "1" replaces the list and any other type appends: with 10 posts
							// shown, a type "2" page of 10 gives 20. A null parse result leaves
							// the list as it was, but GET_SUCCESS is still sent.
							if("1".equals(type))
							{
								if(alist!=null)
								{
									dataList.clear();
									dataList.addAll(alist);
								}
							}
							else
							{
								if(alist!=null)
									dataList.addAll(alist);
							}
							
							msg.what=GET_SUCCESS;
						} catch (JSONException e)
						{
							
							msg.what=GET_ERROE;
							e.printStackTrace();
						}
					}
					else
					{
						// The server's error text rides in obj so the handler can toast it.
						msg.obj=response.getErrorMessage();
						msg.what=GET_ERROE;
					}
					mHandler.sendMessage(msg);
				}
				
			});
			
		}
		/**
		 * Message codes understood by mHandler.
		 */
		public static final int GET_SUCCESS=101;
		public static final int GET_ERROE=102;
		private Handler mHandler=new Handler()
		{
			public void handleMessage(Message msg) 
			{
				switch(msg.what)
				{
				case GET_SUCCESS:
					loadingContainer.setVisibility(View.GONE);
					myListView.setVisibility(View.VISIBLE);
					mAdapter.notifyDataSetChanged();
					// Both indicators are ended because the message does not record whether a
					// pull-down or a pull-up started the load.
					mPullRefreshListView.onPullDownRefreshComplete();
					mPullRefreshListView.onPullUpRefreshComplete();
					break;
				case GET_ERROE:
					// Only failed responses set obj; parse failures end the refresh without a
					// toast.
					if(msg.obj!=null)
						toast((String)msg.obj);
					loadingContainer.setVisibility(View.GONE);
					myListView.setVisibility(View.VISIBLE);
					mPullRefreshListView.onPullDownRefreshComplete();
					mPullRefreshListView.onPullUpRefreshComplete();
					break;
				default:
					break;
				
				}
			};
		};
		@Override
		public void onPullDownToRefresh(
				PullToRefreshBase<ListView> refreshView)
		{
			
			getData("1","");
		}
		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
		{
		
			String param="";
			// The id of the last post is the cursor for the next page: a list ending in id "57"
			// calls getData("2","57"). An empty list sends type "2" with no id key.
			if(dataList.size()>0)
				param=dataList.get(dataList.size()-1).getId();
			getData("2",param);
		}
		@Override
		public void setCommit(FriendCircleInfo bean)
		{
			CommentConfig config = new CommentConfig();
			// The position comes from indexOf, which matches by equals, so bean has to be an
			// element of dataList; otherwise it is -1.
			config.circlePosition = dataList.indexOf(bean);
			presenter.showEditTextBody(config);
		}
		// asks before a deletion, as the friend deletion does
		private void confirm(int message, final Runnable action)
		{
			// The action runs only after the confirm button dismisses the dialog; cancel just
			// dismisses it.
			final MyDialog dialog = new MyDialog(getActivity());
			dialog.setMsg(message);
			dialog.setOnButtonClick(new MyDialog.onButtonClick()
			{
				@Override
				public void onRequireListener()
				{
					dialog.dismiss();
					action.run();
				}

				@Override
				public void onCancelListener()
				{
					dialog.dismiss();
				}
			});
			dialog.show();
		}
		@Override
		public void deleteComment(final FriendCircleInfo bean, final CommentInfo comment)
		{
			confirm(R.string.circle_delete_comment_confirm, new Runnable()
			{
				@Override
				public void run()
				{
					// The post's position is looked up when the user confirms, not when the dialog
					// opens.
					presenter.deleteComment(dataList.indexOf(bean), comment.getId());
				}
			});
		}
		@Override
		public void deleteCircle(final FriendCircleInfo bean)
		{
			confirm(R.string.circle_delete_confirm, new Runnable()
			{
				@Override
				public void run()
				{
					// Circles are deleted by id; the presenter answers through
					// update2DeleteCircle, which removes every entry with that id.
					presenter.deleteCircle(bean.getId());
				}
			});
		}
		// asks for the comment text; the presenter sends it and update2AddComment shows it
		@Override
		public void updateEditTextBodyVisible(int visibility, final CommentConfig config)
		{
			// The visibility argument is not read; each call opens a new dialog with a fresh input
			// field.
			final EditText input = new EditText(getActivity());
			new AlertDialog.Builder(getActivity()).setTitle(R.string.circle_comment).setView(input)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(R.string.send, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The post id is read from dataList at send time by
							// config.circlePosition, and the text is passed as typed, empty or
							// not.
							presenter.addComment(dataList.get(config.circlePosition).getId(), null,
									input.getText().toString(), config);
						}
					}).show();
		}
		@Override
		public void update2AddComment(int circlePosition, CommentInfo addItem)
		{
			FriendCircleInfo info = dataList.get(circlePosition);
			// A post with no comments yet gets an empty list before the new comment is added.
			if (info.getCommentList() == null)
				info.setCommentList(new ArrayList<CommentInfo>());
			info.getCommentList().add(addItem);
			mAdapter.notifyDataSetChanged();
		}
		@Override
		public void update2DeleteComment(int circlePosition, String commentId)
		{
			List<CommentInfo> comments = dataList.get(circlePosition).getCommentList();
			// remove(i--) steps the index back so the next element, which shifts into slot i, is
			// still checked: with ids [a,b,b], removing "b" at 1 returns i to 0, and the loop then
			// finds the second "b" at 1 again. A null list skips the loop.
			for (int i = 0; comments != null && i < comments.size(); i++)
				if (commentId.equals(comments.get(i).getId()))
					comments.remove(i--);
			mAdapter.notifyDataSetChanged();
		}
		@Override
		public void update2DeleteCircle(String circleId)
		{
			// Same step-back removal as for comments, so every post with circleId is removed, not
			// only the first.
			for (int i = 0; i < dataList.size(); i++)
				if (circleId.equals(dataList.get(i).getId()))
					dataList.remove(i--);
			mAdapter.notifyDataSetChanged();
		}
		@Override
		public void update2AddFavorite(int circlePosition)
		{
			// The thumbs-up flag is kept as the string "1" for liked and "0" for not liked.
			dataList.get(circlePosition).setIs_thumbs_up("1");
			mAdapter.notifyDataSetChanged();
		}
		@Override
		public void update2DeleteFavort(int circlePosition)
		{
			dataList.get(circlePosition).setIs_thumbs_up("0");
			mAdapter.notifyDataSetChanged();
		}
		// loadType "1" as in getData: 1 replaces the list, anything else appends
		@Override
		public void update2loadData(int loadType, List<FriendCircleInfo> datas)
		{
			// Only loadType 1 clears the list. GET_SUCCESS goes through mHandler so that the
			// loading view and both refresh indicators are reset as after getData.
			if (loadType == 1)
				dataList.clear();
			dataList.addAll(datas);
			mHandler.sendEmptyMessage(GET_SUCCESS);
		}

}
