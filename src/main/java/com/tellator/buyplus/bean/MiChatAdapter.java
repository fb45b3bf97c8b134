/*
 * Binds chat messages from a database cursor to list rows, choosing a send or receive layout per
 * row and filling text, image, voice or group-hint bubbles. newView inflates the layout by the
 * cursor's sender column and caches the row's widgets in a MessageListItemViews tag. bindView
 * builds a DabooMessage from the current row, sets date, avatar and delivery state, then hands
 * image and voice messages to setImageView and setAudioView. Missing files are fetched with
 * FileDownloader into a cache file named by the MD5 of the URL, tagged with the message id and
 * reported to the constructor's listener. Playback and resend go back to the host through the
 * event Handler and MiChatActivity calls, and both are blocked while the isRecording flag is set.
 */
package com.tellator.buyplus.bean;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.wxlib.config.StorageConstant;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.tellator.buyplus.GlobalContext;
import com.tellator.buyplus.R;
import com.tellator.buyplus.activity.FriendCricleImageActivity;
import com.tellator.buyplus.activity.MiChatActivity;
import com.tellator.buyplus.activity.UserDetailActivity;
import com.tellator.buyplus.db.DabooMessage;
import com.tellator.buyplus.db.FileMessageContent;
import com.tellator.buyplus.ui.commonet.SmileyParser;
import com.tellator.buyplus.utils.ConvertUtils;
import com.tellator.buyplus.utils.IMUtils;
import com.tellator.buyplus.utils.IMconstant;
import com.tellator.buyplus.utils.Md5Util;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves two row layouts from one cursor; getItemViewType and newView use the same sender test, so
 * a recycled view always has the layout for its row's direction.
 */
public class MiChatAdapter extends CursorAdapter{
	/**
	 * Changed only through setIsRecording; while true, taps on voice bubbles and on the
	 * failed-delivery indicator do nothing.
	 */
	private boolean isRecording = false;
	/**
	 * Receives the PLAYING_AUDIO message built in the voice bubble click handler, so it has to be
	 * non-null before any voice bubble is tapped.
	 */
	public Handler mEventHandler;
	/**
	 * Passed to every download started here; each download is tagged with the message id, so the
	 * listener can tell which message's file finished or failed.
	 */
	public FileDownloadListener fileDownloadListener;
    public Context mConext;
    /**
     * Besides what DabooMessage reads, the cursor rows need the sender and date columns, which
     * this adapter reads by name.
     */
    public MiChatAdapter(Context context, Cursor c,FileDownloadListener fileDownloadListener,Handler mEventHandler) {
        super(context, c);
        this.mConext = context;
        this.fileDownloadListener=fileDownloadListener;
        this.mEventHandler=mEventHandler;
    }
    
	/**
	 * Holder stored as each row view's tag by newView, so bindView reaches widgets without
	 * repeated lookups; a widget the inflated layout lacks leaves its field null, which is why
	 * bindView checks voiceIsPlayView.
	 */
	public static final class MessageListItemViews {
        String sender = "SELF";
        TextView  dateView;
        TextView  contentView;
        TextView transView;
        TextView  senderNameView;
        ImageView senderIdentityView;
        ImageView  quickContactView;
        ImageView imageView;
        public ImageView voiceView;
        LinearLayout voice_layout;
        TextView recordTimeView;
        ProgressBar prograssBar;
        ImageView deliveredIndicator;
          TextView hintView;
        FrameLayout avaterView;
        LinearLayout blockView;
        View senderLayout;
        /**
         * Rewritten on every bind and public, so code holding a row view can match it against a
         * message id.
         */
        public long id;
        View line;
        int type;
        View image_relativelayout;
        public ImageView voiceIsPlayView;
        TextView delTime;
        LinearLayout contentLayout;
        /**
         * Set in bindView before the bubble helpers run; they branch on this flag, not on which
         * layout was inflated.
         */
        public boolean outGoingMsg;
        String mimetype;
        LinearLayout cardLayout;
        ImageView cardImage;
        TextView cardName,cardInfo;
    }
	/**
	 * Shows an image message and makes it open a full-screen viewer. Outgoing: the local path
	 * first, else the MD5-named cached copy of the URL, else the URL itself while a download to
	 * the cache starts. Incoming: the stored small-picture status decides between the cached file,
	 * an error picture, or a placeholder plus a download.
	 */
	public  void setImageView(MessageListItemViews tagView,DabooMessage bean){
		
		
		final String body=bean.getBody().getBody();
		// The body string is parsed into path, URL and duration fields; either path or URL may be
		// empty.
		final FileMessageContent filemsg=new FileMessageContent(body);
		ImageAware imageAware=new ImageViewAware(tagView.imageView,false);
		if(tagView.outGoingMsg){
		    if(!TextUtils.isEmpty(filemsg.getPath())){
		    	ImageLoader.getInstance().displayImage("file:///"+filemsg.getPath(), imageAware, IMUtils.getChatImageOptions());
		    }else if(!TextUtils.isEmpty(filemsg.getFileUrl())){
                // The same URL always hashes to the same file name, so once this .jpg exists the
                // image is loaded from disk and no second download starts.
                String path = StorageConstant.getFilePath() + File.separator + Md5Util.makeMd5Sum(filemsg.getFileUrl().getBytes()) + ".jpg";
		    	if(new File(path).exists()){
		    		ImageLoader.getInstance().displayImage("file:///"+path, imageAware, IMUtils.getChatImageOptions());
		    	}else{
		    	// The remote URL is displayed straight away while a copy downloads to the cache;
		    	// the 10000 ms minimum progress interval keeps progress callbacks rare.
		    	ImageLoader.getInstance().displayImage(filemsg.getFileUrl(), imageAware, IMUtils.getChatImageOptions());
		        FileDownloader.getImpl().create(filemsg.getFileUrl())
	              .setCallbackProgressMinInterval(10000)
	              .setPath(StorageConstant.getFilePath() + File.separator + Md5Util.makeMd5Sum(filemsg.getFileUrl().getBytes()) + ".jpg")
	              .setTag(bean.getId())
	              .setListener(fileDownloadListener)
	              .start();
		    	}
		    }else{
		    	// Reached when both path and URL are empty; the loader is then given a file URI
		    	// with no path after it.
		    	ImageLoader.getInstance().displayImage("file:///"+filemsg.getPath(), imageAware, IMUtils.getChatImageOptions());
		    }
		}else{
		    // For incoming images only the stored status decides; the cache file's existence is
		    // not checked on this side.
		    if(DabooMessage.FILE_DOWNLOADED==bean.getSmallPicStatus()){
                String path = StorageConstant.getFilePath() + File.separator+ Md5Util.makeMd5Sum(filemsg.getFileUrl().getBytes()) + ".jpg";
                ImageLoader.getInstance().displayImage("file:///"+path, imageAware, IMUtils.getChatImageOptions());
		           
            }else if(DabooMessage.FILE_DOWNLOADFAILED==bean.getSmallPicStatus()){
                tagView.imageView.setImageResource(R.drawable.question_img);
            }else{
		    tagView.imageView.setImageResource(R.drawable.image_load_bg);
		        
		    // Started on each bind while the status is neither downloaded nor failed; the outcome
		    // goes to the listener keyed by the message id.
		    FileDownloader.getImpl().create(filemsg.getFileUrl())
	              .setCallbackProgressMinInterval(10000)
	              .setPath(StorageConstant.getFilePath() + File.separator + Md5Util.makeMd5Sum(filemsg.getFileUrl().getBytes()) + ".jpg")
	              .setTag(bean.getId())
	              .setListener(fileDownloadListener)
	              .start();
            }
            Log.e("adfdfdf", body+",url = "+filemsg.getFileUrl());
		}
		      
		// Only the image container is shown; voice and text containers are hidden because a
		// recycled row may still hold another message type.
		tagView.image_relativelayout.setVisibility(View.VISIBLE);
		tagView.voice_layout.setVisibility(View.GONE);
		tagView.contentLayout.setVisibility(View.GONE);
		tagView.imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The viewer gets a one-item list, the local path when present, otherwise the
				// remote URL, opened at index 0.
				List<String> photoUrls=new ArrayList<String>();
				if(!TextUtils.isEmpty(filemsg.getPath())){
					photoUrls.add(filemsg.getPath());
				}else{
					photoUrls.add(filemsg.getFileUrl());
				}
				Intent intent = new Intent(mContext,FriendCricleImageActivity.class);
				intent.putExtra("messageId", (Serializable)photoUrls);
				intent.putExtra("pagerPosition", 0);
				mContext.startActivity(intent);
			}
		});
	}
	 public void setIsRecording(Boolean isRecording){
	    	this.isRecording=isRecording;
	    }
	/**
	 * Fills a voice bubble: icon, duration, width scaled by length, an unplayed dot for incoming
	 * messages, and a tap handler that asks the host to play. An outgoing voice with a URL but no
	 * cached .amr is downloaded quietly; an incoming one shows a spinner, a failure mark or
	 * nothing by its stored status, downloading when neither finished nor failed.
	 */
	public  void setAudioView(final MessageListItemViews tagView,final DabooMessage bean){
		final String body=bean.getBody().getBody();
		final FileMessageContent filemsg=new FileMessageContent(body);
		if(tagView.outGoingMsg){
			tagView.voiceView.setImageResource(R.drawable.compose_audio_playing_send4);
			tagView.recordTimeView.setTextColor(mConext.getResources().getColor(R.color.color_all_c));
			if(!TextUtils.isEmpty(filemsg.getFileUrl())&&!new File(StorageConstant.getFilePath() + File.separator+ Md5Util.makeMd5Sum(filemsg.getFileUrl().getBytes()) + ".amr").exists()){
				FileDownloader.getImpl().create(filemsg.getFileUrl())
	              .setCallbackProgressMinInterval(10000)
	              .setPath(StorageConstant.getFilePath() + File.separator + Md5Util.makeMd5Sum(filemsg.getFileUrl().getBytes()) + ".amr")
	              .setTag(bean.getId())
	              .setListener(fileDownloadListener)
	              .start();
			}
		}else{
			tagView.voiceView.setImageResource(R.drawable.compose_audio_playing_receive4);
			if(DabooMessage.FILE_DOWNLOADED==bean.getSmallPicStatus()){
				tagView.prograssBar.setVisibility(View.GONE);
				tagView.deliveredIndicator.setVisibility(View.GONE);
			}else if(DabooMessage.FILE_DOWNLOADFAILED==bean.getSmallPicStatus()){
				tagView.prograssBar.setVisibility(View.GONE);
				tagView.deliveredIndicator.setVisibility(View.VISIBLE);
				tagView.deliveredIndicator.setImageResource(R.drawable.ic_im_not_delivered);
			}else{
			   tagView.prograssBar.setVisibility(View.VISIBLE);
		    	tagView.deliveredIndicator.setVisibility(View.GONE);
		    	FileDownloader.getImpl().create(filemsg.getFileUrl())
	              .setCallbackProgressMinInterval(10000)
	              .setPath(StorageConstant.getFilePath() + File.separator + Md5Util.makeMd5Sum(filemsg.getFileUrl().getBytes()) + ".amr")
	              .setTag(bean.getId())
	              .setListener(fileDownloadListener)
	              .start();	
			}
			// A value of 1 marks an incoming voice as played: the unplayed dot is hidden and the
			// duration switches to the ordinary text colour.
			if(bean.getVoiceIsPlay()==1){
			tagView.voiceIsPlayView.setVisibility(View.GONE);
			tagView.recordTimeView.setTextColor(mConext.getResources().getColor(R.color.color_all_c));
			}else{
				tagView.voiceIsPlayView.setVisibility(View.VISIBLE);
    			tagView.recordTimeView.setTextColor(mConext.getResources().getColor(R.color.conversation_voice_time_bg));
			}
			
		}
		tagView.recordTimeView.setVisibility(View.VISIBLE);
		tagView.image_relativelayout.setVisibility(View.GONE);
		tagView.voice_layout.setVisibility(View.VISIBLE);
		tagView.contentLayout.setVisibility(View.GONE);
		// The duration is shown as the number followed by a quote mark, e.g. time 12 becomes 12 ".
		int time=filemsg.getTime();
       tagView.recordTimeView.setText(time+" \"");
       // Bubble width grows with the recording length
       LinearLayout.LayoutParams Params = new LinearLayout.LayoutParams
                (
                		(int)(mConext.getResources().getDimension(R.dimen.voice_sender_bg_basic)+mConext.getResources().getDimension(R.dimen.voice_sender_bg_add)*0.75*time/60),
                    LinearLayout.LayoutParams.WRAP_CONTENT
                );
       // Width example: time 40 gives basic + add × 0.75 × 40 / 60 = basic + 0.5 × add; time 0
       // gives the basic width, and nothing caps the width for long clips.
       tagView.voice_layout.setLayoutParams(Params);
       tagView.voice_layout.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Playback needs: not recording, a non-empty path or URL, and either an outgoing
			// message or an incoming one marked downloaded; any other tap does nothing.
			if(!isRecording){
				String path=filemsg.getPath();
     			String url=filemsg.getFileUrl();
     			if(!TextUtils.isEmpty(path)||!TextUtils.isEmpty(url)){
     				 if(tagView.outGoingMsg||DabooMessage.FILE_DOWNLOADED==bean.getSmallPicStatus()){
     					String  finalPath;
				            // A local path takes priority; if that file is gone the tap is ignored
				            // rather than falling back to the URL.
				            if(!TextUtils.isEmpty(path)){
				            	finalPath=path;
				            	if(!new File(finalPath).exists()){
				            		return;
				            	}
				            }else{
				            	finalPath = StorageConstant.getFilePath() + File.separator + Md5Util.makeMd5Sum(url.getBytes()) + ".amr";
				            	// An existing cached copy falls through to playback; a missing one
				            	// starts a download and ends the tap, so playing needs a second
				            	// tap after the file arrives.
				            	if(new File(finalPath).exists()){	
				            		
				            	}else{
		     						FileDownloader.getImpl().create(url)
		     			              .setCallbackProgressMinInterval(10000)
		     			              .setPath(StorageConstant.getFilePath() + File.separator + Md5Util.makeMd5Sum(url.getBytes()) + ".amr")
		     			              .setTag(bean.getId())
		     			              .setListener(fileDownloadListener)
		     			              .start();
		     						return;
				            	}
				            }
				            // The host's handler gets the message id under playaudioitem and the
				            // file to play under voiceItemPath.
				            Message aMsg = Message.obtain();
		          			 Bundle bundle=new Bundle();
		          			aMsg.what=IMconstant.PLAYING_AUDIO;
		          			bundle.putLong("playaudioitem", bean.getId());
		          			bundle.putString("voiceItemPath", finalPath);
		          			aMsg.obj=bundle;
		          			mEventHandler.sendMessage(aMsg);
     				 }
				}
			}
			}
		});
	}
    /**
     * Rebinds a possibly recycled row, so each visibility a message type depends on is set again
     * here or in the helpers rather than trusting the view's last state.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    	 // The tag is set in newView, so this cast holds for every row view this adapter creates.
    	 final MessageListItemViews tagView = (MessageListItemViews)view.getTag();
        final DabooMessage msg=new DabooMessage(cursor);
       
        long date=msg.getDate();
        String timestamp = ConvertUtils.formatTimeStampString(date,mConext);
        tagView.dateView.setVisibility(View.VISIBLE);
        tagView.image_relativelayout.setVisibility(View.GONE);
        tagView.id=msg.getId();
        if(tagView.voiceIsPlayView!=null){
    	tagView.voiceIsPlayView.setVisibility(View.GONE);
        }
        tagView.outGoingMsg = msg.isOutgoing();
        // Hide the date when the previous message is less than five minutes older
        if(!cursor.isFirst()){
        	// Example: a previous row dated 180000 ms earlier (three minutes) gives 180000 <
        	// 300000, so the date is hidden; moving back to the next row restores the position
        	// before the cursor is read again, and the first row always shows its date.
        	cursor.moveToPrevious();
        	long tempTimestamp = cursor.getLong(cursor.getColumnIndex("date"));
        	cursor.moveToNext();
        	if(date - tempTimestamp < 5 * 60 * 1000){
                tagView.dateView.setVisibility(View.GONE);
        		}
        	}
        tagView.dateView.setText(timestamp);
        tagView.hintView.setVisibility(View.GONE);
        tagView.recordTimeView.setVisibility(View.GONE); 
        if (msg != null){
        	 String sendid=msg.getFrom();
            // SELF marks the local user; own messages show the app icon and others a default
            // header, no per-user photo being loaded.
            if("SELF".equals(sendid)){
                sendid=Session.getInstance(null).getUser().getAliUserid();
            ImageLoader.getInstance().displayImage("drawable://"+R.drawable.icon, tagView.quickContactView, IMUtils.getDefaultDisplayImageOptions1());
            }else{
            ImageLoader.getInstance().displayImage("drawable://"+R.drawable.def_header, tagView.quickContactView, IMUtils.getDefaultDisplayImageOptions1());
            }
            // The sender is read again at tap time, with SELF turned into the session user's id,
            // before the user detail page opens.
            tagView.quickContactView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					String sendid=msg.getFrom();
					 if("SELF".equals(sendid)){
		                 sendid=Session.getInstance(null).getUser().getAliUserid();
					 }
					 Intent intent=new Intent(mConext,UserDetailActivity.class);
					 intent.putExtra("aliUserid", sendid);
					 mConext.startActivity(intent);
				}
			});
           // Only failed messages get a resend handler; clearing it otherwise stops a recycled
           // view from resending a different message.
           if(msg.getType()==DabooMessage.MESSAGE_TYPE_FAILED){
            	tagView.deliveredIndicator.setOnClickListener(new  View.OnClickListener() {
    				
	               public void onClick(View v) {
	            	   if(!isRecording){
	    				((MiChatActivity) mConext).resendMessage(msg);
	            	   }
	    			}
    		   });
            }else{
            	 tagView.deliveredIndicator.setOnClickListener(null);
            }
            // Delivery state for own messages: SENT shows a spinner, FAILED the not-delivered
            // mark, QUEUED a read or unread mark from isPrivateread, anything else neither;
            // incoming rows hide both.
            if(!tagView.outGoingMsg){
                tagView.prograssBar.setVisibility(View.GONE);
    			tagView.deliveredIndicator.setVisibility(View.GONE);
    		 }else if(msg.getType()==DabooMessage.MESSAGE_TYPE_SENT){
			 tagView.prograssBar.setVisibility(View.VISIBLE);
			 tagView.deliveredIndicator.setVisibility(View.GONE);
		 }else if(msg.getType()==DabooMessage.MESSAGE_TYPE_FAILED){
		     tagView.prograssBar.setVisibility(View.GONE);
		     tagView.deliveredIndicator.setVisibility(View.VISIBLE);
		     tagView.deliveredIndicator.setImageResource(R.drawable.ic_im_not_delivered);
		}else if(msg.getType()==DabooMessage.MESSAGE_TYPE_QUEUED){
			  tagView.prograssBar.setVisibility(View.GONE);
			  tagView.deliveredIndicator.setVisibility(View.VISIBLE);
			    if(msg.isPrivateread()){
			        tagView.deliveredIndicator.setImageResource(R.drawable.icon_readed);
			    }else{
			        tagView.deliveredIndicator.setImageResource(R.drawable.icon_unread);
			    }
                
		}else{
			tagView.prograssBar.setVisibility(View.GONE);
			tagView.deliveredIndicator.setVisibility(View.GONE);

		}
            tagView.senderLayout.setVisibility(View.GONE);
            String msgType = msg.getMimeType();
            if (DabooMessage.TEXTTYPE.equals(msgType)) {
            SmileyParser parser = SmileyParser.getInstance(mConext);
            tagView.contentView.setText(parser.addSmileySpans(msg.getBody().getBody()));
            tagView.transView.setVisibility(View.GONE);
            tagView.line.setVisibility(View.GONE);
            // A translation stored in preferences under the message's network id is shown beneath
            // the text with a divider line; an empty value leaves both hidden.
            String transString=GlobalContext.getInstance().
            		getPreferences(""+msg.getAvosMsgId());
            if(!TextUtils.isEmpty(transString)){
            tagView.transView.setVisibility(View.VISIBLE);
            tagView.line.setVisibility(View.VISIBLE);
            tagView.transView.setText(transString);
            }
            tagView.image_relativelayout.setVisibility(View.GONE);
            tagView.contentLayout.setVisibility(View.VISIBLE);
            tagView.voice_layout.setVisibility(View.GONE);
            tagView.avaterView.setVisibility(View.VISIBLE);
            tagView.blockView.setVisibility(View.VISIBLE);
            tagView.hintView.setVisibility(View.GONE);

        }else if(DabooMessage.IMAGETYPE.equals(msgType)){
            tagView.avaterView.setVisibility(View.VISIBLE);
            tagView.blockView.setVisibility(View.VISIBLE);
            tagView.hintView.setVisibility(View.GONE);
	          setImageView(tagView, msg);
        }else if(DabooMessage.AUDIO_3GP_TYPE.equals(msgType)){
			tagView.avaterView.setVisibility(View.VISIBLE);
			tagView.blockView.setVisibility(View.VISIBLE);
			tagView.hintView.setVisibility(View.GONE);
            setAudioView(tagView, msg);
		}else if("groupchathint".equals(msgType)){
            // Group hints appear as text alone, without avatar or message bubble.
            tagView.avaterView.setVisibility(View.GONE);
            tagView.blockView.setVisibility(View.GONE);
            tagView.hintView.setVisibility(View.VISIBLE);
            tagView.hintView.setText(msg.getBody().getBody());
		}
        // Incoming, unread, non-voice messages are reported as read to the host as soon as they
        // are bound; voice messages are left out here.
        if(! tagView.outGoingMsg&&!DabooMessage.AUDIO_3GP_TYPE.equals(msgType)&&!msg.isPrivateread()){
        	  ((MiChatActivity) mConext).setReadMessage(msg.getAvosMsgId());
        }
        // Zero hides the label; any other value shows text the host computes from the id and
        // times, and registers the message with the host.
        if(msg.getTimes()==0){
			 tagView.delTime.setVisibility(View.GONE);
		 }else{
			tagView.delTime.setVisibility(View.VISIBLE);
			tagView.delTime.setText(""+((MiChatActivity) mConext).getTime(msg.getAvosMsgId(),msg.getTimes()));
			((MiChatActivity) mConext).addMessage(msg.getAvosMsgId(), msg.getTimes());
		}
        }
    }
    /**
     * Reads the raw sender column; SELF in any letter case means outgoing, and a null cursor
     * counts as incoming.
     */
    private boolean isOutgoingMessage(Cursor c) {
        if (c != null) {
            String tmp_s = c.getString(c.getColumnIndex("sender"));
            if ("SELF".equalsIgnoreCase(tmp_s)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = null;

        if (isOutgoingMessage(cursor)) {
            view = vi.inflate(R.layout.message_list_item_send, parent, false);
        } else {
            view = vi.inflate(R.layout.message_list_item_receive, parent, false);
        }
        
        // Every widget is looked up once here and kept in the tag for all later binds.
        MessageListItemViews tagView = new MessageListItemViews();
        tagView.contentView = (TextView) view.findViewById(R.id.text_view);
        tagView.contentLayout=(LinearLayout)view.findViewById(R.id.text_layout);
        tagView.line=view.findViewById(R.id.line);
         tagView.transView = (TextView) view.findViewById(R.id.trans_view);
        tagView.dateView = (TextView) view.findViewById(R.id.date_view);
          tagView.hintView = (TextView) view.findViewById(R.id.hintview);
        tagView.quickContactView = (ImageView) view.findViewById(R.id.quick_contact_photo);
        tagView.deliveredIndicator = (ImageView) view.findViewById(R.id.delivered_indicator);
        tagView.imageView=(ImageView)view.findViewById(R.id.image_item);
        tagView.voiceView=(ImageView)view.findViewById(R.id.voice_item);
        tagView.voiceIsPlayView=(ImageView)view.findViewById(R.id.voice_is_play);
        tagView.recordTimeView=(TextView)view.findViewById(R.id.record_time);
        tagView.prograssBar=(ProgressBar)view.findViewById(R.id.prograssbar);
        tagView.avaterView = (FrameLayout)view.findViewById(R.id.avatar_panel);
         tagView.blockView = (LinearLayout)view.findViewById(R.id.message_block);
         tagView.senderLayout = view.findViewById(R.id.sender_layout);
         tagView.senderNameView = (TextView)view.findViewById(R.id.sender_name);
         tagView.senderIdentityView = (ImageView) view.findViewById(R.id.sender_identity);
         tagView.cardLayout=(LinearLayout) view.findViewById(R.id.card_layout);
         tagView.cardImage=(ImageView)view.findViewById(R.id.card_image_item);
         tagView.cardName=(TextView) view.findViewById(R.id.card_name);
         tagView.cardInfo=(TextView) view.findViewById(R.id.card_info);
         tagView.image_relativelayout=view.findViewById(R.id.image_relativelayout);
         tagView.voice_layout=(LinearLayout)view.findViewById(R.id.voice_layout);
         tagView.delTime=(TextView)view.findViewById(R.id.delTime);
        view.setTag(tagView);
        return view;
    }
    @Override
    public int getItemViewType(int position) {
        Cursor cursor = (Cursor)getItem(position);
        return isOutgoingMessage(cursor) ? 0 : 1;
    }
    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
