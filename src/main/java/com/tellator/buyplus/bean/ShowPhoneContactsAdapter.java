/*
 * Shows phone contacts in a list split into sections by registration state. addData copies the
 * given contacts, and setFriendListDate sorts them by state and rebuilds one FriendsListAdapter
 * section per group key. getHeaderView then draws each section's header from that section's
 * adapter. The outer registerCount and unregisterCount are shared with the inner adapters, whose
 * header text shows them. Row clicks open an SMS composer or UserDetailActivity depending on
 * state, and the header of section "1" offers sendAllMsg, which opens one SMS addressed to every
 * unregistered number.
 */
package com.tellator.buyplus.bean;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tellator.buyplus.GlobalContext;
import com.tellator.buyplus.R;
import com.tellator.buyplus.activity.UserDetailActivity;
import com.tellator.buyplus.utils.PinYinUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ShowPhoneContactsAdapter extends SeparatedListAdapter {

	private Context context;
	private Session session;
	/**
	 * Full contact list; setFriendListDate sorts it in place and sendAllMsg reads it, so both see
	 * the same order.
	 */
	private ArrayList<ContactItem> friendList;
	/**
	 * Section keys: index 0 is for REGISTER contacts and index 1 for every other state;
	 * getSectionText and getHeaderView test the same literal strings "0" and "1".
	 */
	private String[] groupKeys = {"0","1"};
	
	/**
	 * Recomputed on every rebuild and read by FriendsListAdapter.getSectionText for the header
	 * counts.
	 */
	private int registerCount = 0;
	private int unregisterCount = 0;
	
	
	public ShowPhoneContactsAdapter(Context context) {
		super(context);
		this.context = context;
		session = Session.getInstance(context);
	}
	
	/**
	 * A null list keeps the previous contents but still rebuilds the sections; a non-null list
	 * replaces them entirely, so passing an empty list clears the display.
	 */
	@SuppressWarnings("unchecked")
	public void addData(ArrayList<ContactItem> list){
		if(friendList == null){
			friendList = new ArrayList<ContactItem>();
		}
		if(list != null ){
			friendList.clear();
			friendList.addAll(list);
		}
		setFriendListDate();
		notifyDataSetChanged();
	}
	
	
	
	/**
	 * 在本地根据注册状态进行一次分类
	 */
	private void setFriendListDate() {

		// Sections are dropped first so repeated calls don't stack duplicate sections or append
		// rows to old section adapters.
		this.clearSections();
		synchronized(friendList){
			String key;
			registerCount = 0;
			unregisterCount = 0;
			// Sorting by state groups the contacts, so sections are added in the order their first
			// state appears; Collections.sort is stable, so contacts with equal state keep their
			// incoming order.
			Collections.sort(friendList, new ContactSort());
			// Every state other than REGISTER, FRIEND included, counts as unregistered, matching
			// how groupData assigns section "1".
			for(ContactItem contactItem : friendList){
				if(ContactItem.REGISTER.equals(contactItem.getState())){
					registerCount = registerCount +1;
				}else{
					unregisterCount = unregisterCount +1;
				}
			}
			
			
			for(ContactItem contactItem : friendList){
				// A null or empty display name leaves the key as "#", giving a third section whose
				// header shows the friend_add_unable text and unregisterCount because its key is
				// not "0".
				key = "#";
				String name = contactItem.getDisplayName();
				if(name != null){
					if(!name.equals("")){
						if(name.startsWith(" ")){
							name = name.replace(" ", "");
						}
						PinYinUtil.getFullSpell(name);
						key = groupData(contactItem.getState());
					}
				}			

				// Sections are created lazily, one adapter per key, the first time a contact with
				// that key is seen.
				FriendsListAdapter friendAdapter = (FriendsListAdapter)getSection(key);
					if(friendAdapter == null){
						friendAdapter = new FriendsListAdapter(context, key);
						this.addSection(key, friendAdapter);
					}
					friendAdapter.addData(contactItem);
					
			}
			notifyDataSetChanged();
		}	

	}

	
	/**
	 * Maps a state to a group key, e.g. REGISTER gives "0" and FRIEND gives "1".
	 */
	private String groupData(final String resgisterStatus){
		String key = "";
		if(ContactItem.REGISTER.equals(resgisterStatus)){
			key = groupKeys[0];
		}else{
			key = groupKeys[1];
		}
		return key;
		
	}
	
	/**
	 * Reuses converView when given; the send-all button is shown only for the section whose key is
	 * "1", and every other header hides it so a recycled view doesn't keep it visible.
	 */
	@Override
    protected View getHeaderView(int section, View converView, ViewGroup parent, Adapter adapter) {
		if(converView == null){
			converView = LayoutInflater.from(this.context).inflate(R.layout.address_headview_layout, null);
		}
		     
        TextView displayPing = (TextView) converView.findViewById(R.id.show_ping);
        TextView send_msg = (TextView)converView.findViewById(R.id.send_msg);
        if(adapter != null && displayPing != null){
        	String showString = ((FriendsListAdapter)adapter).getSectionText();
        	String showPing = ((FriendsListAdapter)adapter).getShowPing();
        	if("1".equals(showPing)){
        		send_msg.setVisibility(View.VISIBLE);
        		send_msg.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						sendAllMsg();
					}
				});
        	}else{
        		send_msg.setVisibility(View.GONE);
        	}
        	displayPing.setText(showString);
        }
        
        return converView;
    }
	
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		
	}

	
	
	/**
	 * Adapter for one section: holds the contacts added under one key and renders their rows.
	 */
	private class FriendsListAdapter extends BaseAdapter{

		private ArrayList<ContactItem> classyData;
		private Context mContext;
		private String showPing;
		public FriendsListAdapter(Context context,String key){
			mContext = context;
			showPing = key;
		}
		
		/**
		 * 一共两组 0是可以添加 1是不可以添加
		 */
		public String getSectionText(){
			// The count comes from the outer adapter, e.g. key "0" with 3 registered contacts
			// shows the friend_add_able text followed by "(3)".
			if("0".equals(showPing)){
				return GlobalContext.getInstance().getString(R.string.friend_add_able) + "(" +registerCount +")";
			}else{
				return GlobalContext.getInstance().getString(R.string.friend_add_unable) + "(" +unregisterCount +")";
			}
		}
		
		public String getShowPing(){
			return showPing;
			
		}
		
		
		public void addData(ContactItem data) {
			if(classyData == null){
				classyData = new ArrayList<ContactItem>();
			}
			classyData.add(data);
		}
		
		@Override
		public int getCount() {
			if (classyData == null) {
				return 0;
			}
			return classyData.size();
		}

		@Override
		public Object getItem(int position) {
			if(classyData != null){
				if(classyData.size() > position){
					return  classyData.get(position);
				}
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		

		/**
		 * Rows are recycled through the ViewHolder tag, so the name, icon and state fields are
		 * rewritten on each bind.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ContactItem item = classyData.get(position);
			ViewHolder vh;
			
			if (convertView == null) {
				convertView= LayoutInflater.from(context).inflate(R.layout.show_phone_contact_item, null);
				vh = new ViewHolder();
				vh.phoneName = (TextView)convertView.findViewById(R.id.name);
				vh.option = (TextView)convertView.findViewById(R.id.option);
				vh.pluse = (ImageView)convertView.findViewById(R.id.pluse);
				vh.user_icon = (ImageView)convertView.findViewById(R.id.user_icon);
				convertView.setTag(vh);
			}else{
				vh = (ViewHolder)convertView.getTag();
			}
			
			ImageLoader.getInstance().displayImage(item.getUserIcon(), vh.user_icon);
			vh.phoneName.setText(item.getDisplayName());
			initText(vh,item.getState());
			
			// The listener captures this row's item, so a recycled view gets a fresh listener
			// bound to its new contact.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String str = item.getState();
					// Unregistered contacts get an SMS composer prefilled with the intureduce_IM
					// text; REGISTER and FRIEND contacts open UserDetailActivity with their user
					// id under "taUserid"; other states do nothing.
					if(str.equals(ContactItem.UNREGISTERED)){
						Intent intent=new Intent(Intent.ACTION_SENDTO);
						Uri uri=Uri.parse("smsto:"+ item.getPhoneNum());
						intent.setData(uri);
						intent.putExtra("sms_body", context.getString(R.string.intureduce_IM));
						context.startActivity(intent);
					}else if(str.equals(ContactItem.REGISTER)){
						Intent itIntent = new Intent(context, UserDetailActivity.class);
						itIntent.putExtra("taUserid", item.getUserId());
						context.startActivity(itIntent);
					}else if(str.equals(ContactItem.FRIEND)){
						Intent itIntent = new Intent(context, UserDetailActivity.class);
						itIntent.putExtra("taUserid", item.getUserId());
						context.startActivity(itIntent);
					}
				}
			});
			return convertView;
		}
		
		/**
		 * Sets the action label, its color, and the plus and avatar visibility for the three known
		 * states.
		 */
		private void initText(ViewHolder vh,String str){
			if(str.equals(ContactItem.UNREGISTERED)){
				vh.option.setTextColor(context.getResources().getColor(R.color.unregist_color));
				vh.option.setText(context.getResources().getString(R.string.invite));
				vh.pluse.setVisibility(View.GONE);
				vh.user_icon.setVisibility(View.GONE);
			}else if(str.equals(ContactItem.REGISTER)){
				vh.option.setTextColor(context.getResources().getColor(R.color.regist_friend_color));
				vh.option.setText(context.getResources().getString(R.string.add));
				vh.pluse.setVisibility(View.VISIBLE);
				vh.user_icon.setVisibility(View.VISIBLE);
			}else if(str.equals(ContactItem.FRIEND)){
				vh.option.setTextColor(context.getResources().getColor(R.color.regist_color));
				vh.option.setText(context.getResources().getString(R.string.added));
				vh.pluse.setVisibility(View.GONE);
				vh.user_icon.setVisibility(View.VISIBLE);
			}
		}
		
		class ViewHolder{
			TextView phoneName;
			TextView option;
			ImageView pluse;
			ImageView user_icon;
		}
		
	}
	
	
	/**
	 * Orders contacts by their state string, ignoring case.
	 */
	private class ContactSort implements Comparator<Object>{

		@Override
		public int compare(Object lhs, Object rhs) {

			String str1 = ((ContactItem)lhs).getState();
			String str2 = ((ContactItem)rhs).getState();
			return str1.compareToIgnoreCase(str2);
		}
		
	}


	/**
	 * Collects the phone numbers of UNREGISTERED contacts that have non-empty numbers, separated
	 * by commas, e.g. "111" then "222" gives "smsto:111,222"; with none the URI is just "smsto:".
	 */
	public void sendAllMsg(){
	   Intent intent = new Intent(Intent.ACTION_SENDTO);
	   if(friendList != null){
		   String number = "";
		   for(int i= 0 ; i <friendList.size();i++){
			  ContactItem item = friendList.get(i);
			  if(ContactItem.UNREGISTERED.equals(item.getState())){
				  if(item != null){
					  if(!TextUtils.isEmpty(item.getPhoneNum())){
						  if(TextUtils.isEmpty(number)){
							  number = item.getPhoneNum();
						  }else{
							  number = number + "," + item.getPhoneNum();
						  }
					  }
				  }
			  }

		   }
		   Uri uri = Uri.parse("smsto:" + number);
	       intent.setData(uri);                                                   
	       context.startActivity(intent); 
	   }
         
    
    }
    
}
