/*
 * Shows tribe members in a grid with action tiles at the end, and lets the tribe host expel
 * members. The constructor fixes the viewer's role, the tribe ID and the tribe service. setData
 * supplies the list, which must already hold slots for the action tiles, and setDelete toggles the
 * delete badges. Tapping a badge runs removeMember, which calls expelMember. On success it drops
 * the member and redraws on the handler's thread, and it closes the progress dialog on both
 * success and error.
 */
package com.tellator.buyplus.bean;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.gingko.model.tribe.YWTribeMember;
import com.alibaba.mobileim.gingko.model.tribe.YWTribeRole;
import com.alibaba.mobileim.tribe.IYWTribeService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tellator.buyplus.GlobalContext;
import com.tellator.buyplus.R;
import com.tellator.buyplus.utils.IMUtils;
import com.tellator.buyplus.utils.LoginSampleHelper;

import java.util.ArrayList;
import java.util.List;

public class GridImageAdapter extends BaseAdapter {
    private Context mContext;

	private List<YWTribeMember> mImgList = new ArrayList<YWTribeMember>();

	/**
	 * Flipped by setDelete without a redraw, so callers must refresh the grid for the change to
	 * appear.
	 */
	private boolean isDelete = false; 
	private ProgressDialog progressDialog;
	/**
	 * Bound to the thread that constructs the adapter; the expel callbacks post here to touch the
	 * view and the dialog.
	 */
	private Handler handler=new Handler();
	private YWTribeRole role;
	private long groupId;
	private IYWTribeService tribeService;

    public GridImageAdapter(Context context,YWTribeRole role,long GroupId,IYWTribeService iywTribeService) {
		this.mContext = context;
		this.role=role;
		this.groupId=GroupId;
		this.tribeService=iywTribeService;
    }

	public void setDelete() {
		isDelete = !isDelete;
	}

	public void setData(List<YWTribeMember> ls) {
		this.mImgList = ls;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mImgList.size();
	}

	@Override
	public YWTribeMember getItem(int position) {
		return mImgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.gouup_grid_item_layout, null);
			holder = new ViewHolder();
			holder.mImge = (ImageView) convertView.findViewById(R.id.headview);
			holder.delete = (ImageView) convertView.findViewById(R.id.delete);
			holder.name=(TextView)convertView.findViewById(R.id.nameview);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();

		}
		final YWTribeMember ywTribeMember = mImgList.get(position);
		// For the host the last two positions are tiles. With five items, position 3 shows
		// add_member, position 4 shows remove_member, and only 0 to 2 are members. Other roles get
		// only the add tile, in the last position.
		if (role!=null&&role.type==YWTribeRole.TRIBE_HOST.type){
			if (position == getCount() - 2) {
				holder.name.setVisibility(View.INVISIBLE);
				holder.delete.setVisibility(View.GONE);
				ImageLoader.getInstance().displayImage("drawable://" + R.drawable.add_member, holder.mImge, IMUtils
						.getDefaultDisplayImageOptions1());
			}
		 else if (position == getCount() - 1) {
			holder.name.setVisibility(View.INVISIBLE);
			holder.delete.setVisibility(View.GONE);
			ImageLoader.getInstance().displayImage("drawable://" + R.drawable.remove_member, holder.mImge, IMUtils
					.getDefaultDisplayImageOptions1());
		} else {
			
			holder.name.setVisibility(View.VISIBLE);
			// For member cells the badge follows isDelete; the later check still hides it on the
			// host's own entry.
			if (isDelete) {
				holder.delete.setVisibility(View.VISIBLE);
			} else {
				holder.delete.setVisibility(View.GONE);
			}
			if (ywTribeMember != null) {
				holder.name.setText(ywTribeMember.getTribeMemberShowName(false));
			}
			LoginSampleHelper.getInstance().setHeadView(holder.mImge,ywTribeMember.getUserId());
				holder.delete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						removeMember(ywTribeMember);
					}
				});

			}
		}
		else{
			if (position == getCount() - 1) {
				holder.name.setVisibility(View.INVISIBLE);
				holder.delete.setVisibility(View.GONE);
				ImageLoader.getInstance().displayImage("drawable://" + R.drawable.add_member, holder.mImge, IMUtils
						.getDefaultDisplayImageOptions1());
			} else {
				holder.name.setVisibility(View.VISIBLE);
				holder.delete.setVisibility(View.GONE);
				if (ywTribeMember != null) {
					holder.name.setText(ywTribeMember.getTribeMemberShowName(false));
				}
				LoginSampleHelper.getInstance().setHeadView(holder.mImge,ywTribeMember.getUserId());
			}
		}
		// Runs after both branches, so the tribe host's entry never shows a delete badge, even in
		// delete mode.
		if (ywTribeMember != null&&ywTribeMember.getTribeRole()==YWTribeRole.TRIBE_HOST.type){
			holder.delete.setVisibility(View.GONE);
		}
		return convertView;
	}

	class ViewHolder {
		public ImageView mImge;
		public ImageView delete;
		public TextView name;

	}

	/**
	 * Posts through the handler so the redraw and the dialog dismissal run on the handler's
	 * thread, whichever thread the callback used.
	 */
	private void refreshAdapter() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (GridImageAdapter.this != null) {
					GridImageAdapter.this.notifyDataSetChanged();
				}
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Shows a non-cancelable progress dialog, then asks the service to expel the member. On
	 * success the member is removed from the list by equality before the redraw. On error the list
	 * is left unchanged and only the dialog is dismissed. Progress updates are ignored.
	 */
	public void removeMember(final YWTribeMember contact) {
		progressDialog = ProgressDialog.show(mContext, "",GlobalContext.getInstance().getString(R.string.caozuo), false);
		tribeService.expelMember(groupId, contact, new IWxCallback() {
			@Override
			public void onSuccess(Object... result) {
				mImgList.remove(contact);
				refreshAdapter();
			}

			@Override
			public void onProgress(int progress) {
			}

			@Override
			public void onError(int code, String info) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					}
				});
			}
		});
	}
	
}
