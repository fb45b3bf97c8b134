/*
 * Represents one chat message row of the messages table and converts it in both directions: the
 * Cursor constructor fills the fields from a query row, and getContentValues writes them back as
 * column values, both keyed by the FIELD_ constants. The body is held as a BaseMessageContent and
 * stored through its getBody string. Static helpers sort mime types into file and normal messages
 * and write raw bytes to a file. timechange uses up the per-message read count and deletes the row
 * through DBService once the count has run out.
 */
package com.tellator.buyplus.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.tellator.buyplus.bean.Session;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * 消息对象
 *
 */
public class DabooMessage implements Serializable {
    private static final long serialVersionUID = -2445832512697860000L;

    /**
     * TABLE_NAME is a compile-time constant, so its value is already in place here even though it
     * is declared on the next line.
     */
    public static Uri MESSAGE_URI = DBConstants.getTableUrl(DabooMessage.TABLE_NAME);
    public static final String TABLE_NAME = "messages";
	/**
	 * 全局唯一的消息id
	 */
	private String globalMsgId;

	/** 自增长的一个Id */
	private int id;
	/**
	 * 剩余读取次数：大于0时每次读取减一，为0时读取后本地删除
	 */
	private int times=0;
	/****************************************/
	private String from;
	private String to;

	/**
	 * 把Messagecontent转化为json格式存储。
	 */
	private BaseMessageContent bodyEntity;

	/**
	 * Holds -1 (AVOS_DATE_DEFAUULT) until the send time is synced; a message read from the
	 * database takes the stored column value instead.
	 */
	private long avosMsgDate=AVOS_DATE_DEFAUULT;
	private String avosMsgId;

	public static final int MESSAGE_IS_NOT_RESEND = -1;

	/**
	 * 会话Id（聊天Id）
	 */
	private String convId;
	/**
	 * 会话类型
	 */
	private int convType;
	/**
	 * 对方联系人名字,单聊(名字)。。
	 */
	private String contact;


	/**
	 * 已读或未读标志位
	 */
	private boolean read = false;
	private boolean privateread = false;
	/**
	 * 消息的mime类型
	 */
	private String mimeType;

	/**
	 * 消息时间
	 */
	private long date;

	/**
	 * 消息类型
	 */
	public static final int MESSAGE_TYPE_INBOX = 1;
	public static final int MESSAGE_TYPE_SENT = 2;
	public static final int MESSAGE_TYPE_FAILED = 5;
	public static final int MESSAGE_TYPE_QUEUED = 6;
	private int type;

	/**
	 *    文件的下载/上传状态
	 */
	// 自己定义的表示文件没有下载
	public static final int FILE_NOT_DOWNLOAD = 1;
	// 表示文件正在下载
	public static final int FILE_DOWNLOADING = 2;
	// 表示文件下载完成
	public static final int FILE_DOWNLOADED = 3;
	// 文件下载失败
	public static final int FILE_DOWNLOADFAILED = 4;
	// 文件正在上传   上传语音使用
	public static final int FILE_UPLODADING = 5;
	// 文件上传成功 上传语音使用
	public static final int FILE_UPLOADED = 6;
	// 文件上传失败 上传语音使用
	public static final int FILE_UPLOAD_FAILED = 7;
	/**
	 *  语音状态
	 */
	private int voiceStatus;
	/**
	 *  语音播放状态
	 */
	private int voiceIsPlay;
	/**
	 *  小图片的下载状态
	 */
	private int smallPicStatus;

	/**
	 * Value of from that marks a message written by the local user; getRemoteNumber and isOutgoing
	 * compare against it ignoring case, so "self" matches too.
	 */
	public static final String SELF = "SELF";

	/********************************************************************
	 * DB field names
	 ********************************************************************/
	public static final String FIELD_ID = "_id";

	public static final String FIELD_GLOBAL_MSG_ID = "globalMsgId";

	public static final String FIELD_CONV_ID = "convId";
	public static final String FIELD_CONV_TYPE = "convType";

	/**
	 * The from and to fields are stored in columns named sender and receiver, so queries must use
	 * these constants rather than the field names.
	 */
	public static final String FIELD_FROM = "sender";
	public static final String FIELD_TO = "receiver";

	public static final String FIELD_BODY = "body";
	public static final String FIELD_MIME_TYPE = "mime_type";
	public static final String FIELD_DATE = "date";
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_READ = "read";

	public static final String FIELD_PRIVATE_READ = "privateread";
	public static final String FIELD_VOICE_STATUS = "voice_status";
	public static final String FIELD_VOICE_PLAY_STATUS = "voice_play_status";
	public static final String FIELD_CONTACT_NAME = "contact_name";
	public static final String FIELD_CONTACT_ICON = "contact_icon";
	public static final String FIELD_CONTACT_IDENTITY = "contact_identity";
	public static final String FIELD_GROUP_HINT_TYPE = "group_hint_type";
	public static final String FIELD_GROUP_MEMBERID = "group_member_id";
	public static final String FIELD_SMALL_PIC_STATUS = "small_pic_status";
	public static final String FIELD_GROUP_NAME = "group_name";
	public static final String FIELD_GROUP_ICON = "group_icon";

	public static final String FIELD_AVOS_MESSAGE_ID = "avos_msg_id";
	public static final String FIELD_AVOS_MESSAGE_DATE = "avos_msg_date";

	public static final String FIELD_TIMES = "times";
	/***********************************************************************/
	/**
	 * mime_types
	 */
	public static final String TEXTTYPE="1";
	public static final String IMAGETYPE="2";
	public static final String AUDIO_3GP_TYPE="3";
	public static final String COUPONTYPE="application/coupon";
	public static final String CARDTYPE="application/card";
	public static final String MESSAGEREAD="5";
	public static final String TYPESINGLECHATHINT="singlechathint";
	public static final String TYPEGROUPCHATHINT="groupchathint";

	/**
	 * group message type
	 */
	public static final int GROUP_MESSAGE_TYPE_MESSAGE=1;//messageing
	public static final int GROUP_MESSAGE_TYPE_JOIN=2; //join group
	public static final int GROUP_MESSAGE_TYPE_EXIT=3; //exit group
	public static final int GROUP_MESSAGE_TYPE_REMOVE=6; //remove group
	/**
	 * Identity values stored in the contact_identity column; getIdentityDrawable takes one of them
	 * but returns -1 for each.
	 */
	public static final int GROUP_IDENTITY_CREATE=1; //群创建者
	public static final int GROUP_IDENTITY_ASSISTANT=2; //购物助手
	public static final int GROUP_IDENTITY_IN_SHOP=3; //商家
	public static final int GROUP_IDENTITY_OUT_SHOP=4; //外部用户
	public static final String MESSAGE_BOX="message_box";
	public static final String LOGOOUTTYPE="action/logout";
	public static final String FRIENDTYPE="action/friend";
	public static final String MAPBAIDUTYPE="map/baidu";
	public static final String MAPGOOGLETYPE="map/google";
	public static final String FORBIDDEN_TYPE="forbidden/message";
	public static final String GROUP_TYPE="group/chat";
	public static final String INVITE_GROUP_TYPE = "action/invitegroup";
	public static final String INVITE_COUPON_TYPE= "action/getGift";


    public static final String COUPON_MESSAGE_NEW = "new coupon";

	public static final long AVOS_DATE_DEFAUULT = -1l;

	private String contact_name;// 名字
	private String contact_icon;
	private int contact_dentity;
	private String groupMemberId;
	private int groupHintType;

	private String group_name;
	private String group_icon;




	public String getGroup_name() {
		return group_name;
	}

	public void setGroup_name(String group_name) {
		this.group_name = group_name;
	}

	public String getGroup_icon() {
		return group_icon;
	}

	public void setGroup_icon(String group_icon) {
		this.group_icon = group_icon;
	}

	/**
	 * Builds a message from the cursor's current row, so the cursor must already be positioned on
	 * a row and its projection must contain every FIELD_ column read below. String columns that
	 * come back null leave their field at its default.
	 */
	public DabooMessage(Cursor cursor){
		Integer temp_id = cursor.getInt(cursor.getColumnIndex(FIELD_ID));
		if (temp_id != null) {
			id = temp_id;
		}
		String temp_from = cursor.getString(cursor.getColumnIndex(FIELD_FROM));
		if (temp_from != null) {
			from = temp_from;
		}
		temp_from = cursor.getString(cursor.getColumnIndex(FIELD_CONTACT_ICON));
		if (temp_from != null) {
			contact_icon = temp_from;
		}
		Integer temp_dentity = cursor.getInt(cursor.getColumnIndex(FIELD_CONTACT_IDENTITY));
		if (temp_dentity != null) {
			contact_dentity = temp_dentity;
		}

		String temp_convId = cursor.getString(cursor.getColumnIndex(FIELD_CONV_ID));
		if (temp_convId != null) {
			convId = temp_convId;
		}

		Integer temp_convType = cursor.getInt(cursor.getColumnIndex(FIELD_CONV_TYPE));
		if (temp_convType != null) {
			convType = temp_convType;
		}

		Integer temp_groupHintType = cursor.getInt(cursor.getColumnIndex(FIELD_GROUP_HINT_TYPE));
		if (temp_groupHintType != null) {
			groupHintType = temp_groupHintType;
		}

		String temp_groupMemberId = cursor.getString(cursor.getColumnIndex(FIELD_GROUP_MEMBERID));
		if (temp_groupMemberId != null) {
			groupMemberId = temp_groupMemberId;
		}

		String temp_to = cursor.getString(cursor.getColumnIndex(FIELD_TO));
		if (temp_to != null) {
			to = temp_to;
		}

		String temp_globalMsgId = cursor.getString(cursor.getColumnIndex(FIELD_GLOBAL_MSG_ID));
		if(temp_globalMsgId != null){
			globalMsgId = temp_globalMsgId;
		}

		String temp_body = cursor.getString(cursor.getColumnIndex(FIELD_BODY));
		if (temp_body != null) {
			// The stored body string is wrapped in a plain BaseMessageContent whatever the mime
			// type, not in a subtype such as FileMessageContent.
			bodyEntity = new BaseMessageContent(temp_body);
		}
		String temp_mime_type = cursor.getString(cursor.getColumnIndex(FIELD_MIME_TYPE));
		if (temp_mime_type != null) {
			mimeType = temp_mime_type;
		}
		Long temp_date = cursor.getLong(cursor.getColumnIndex(FIELD_DATE));
		if (temp_date != null) {
			date = temp_date;
		}
		temp_id = cursor.getInt(cursor.getColumnIndex(FIELD_TYPE));
		if (temp_id != null) {
			type = temp_id;
		}
		temp_id = cursor.getInt(cursor.getColumnIndex(FIELD_VOICE_PLAY_STATUS));
		if (temp_id != null) {
			voiceIsPlay = temp_id;
		}
		// getContentValues stores read as a boolean, which SQLite keeps as 1 or 0, so the string
		// "1" means true and anything else false; the column must not be NULL because equals is
		// called on the returned string.
		Boolean temp_bool = cursor.getString(cursor.getColumnIndex(FIELD_READ)).equals("1") ? true : false;
		if (temp_bool != null) {
			read = temp_bool;
		}
		// Same 1/0 encoding as read.
		temp_bool = cursor.getString(cursor.getColumnIndex(FIELD_PRIVATE_READ)).equals("1") ? true : false;
		if (temp_bool != null) {
			privateread = temp_bool;
		}
		temp_id = cursor.getInt(cursor.getColumnIndex(FIELD_VOICE_STATUS));
		if (temp_id != null) {
			voiceStatus = temp_id;
		}else{
			voiceStatus = 0;
		}
		temp_id = cursor.getInt(cursor.getColumnIndex(FIELD_SMALL_PIC_STATUS));
		if (temp_id != null) {
			smallPicStatus = temp_id;
		}

		temp_body = cursor.getString(cursor.getColumnIndex(FIELD_CONTACT_NAME));
		if (temp_body != null) {
			contact_name = temp_body;
		}
		temp_body = cursor.getString(cursor.getColumnIndex(FIELD_CONTACT_NAME));
		if (temp_body != null) {
			contact_name = temp_body;
		}
		temp_body = cursor.getString(cursor.getColumnIndex(FIELD_GROUP_NAME));
		if (temp_body != null) {
			group_name = temp_body;
		}
		temp_body = cursor.getString(cursor.getColumnIndex(FIELD_GROUP_ICON));
		if (temp_body != null) {
			group_icon = temp_body;
		}
		temp_body = cursor.getString(cursor.getColumnIndex(FIELD_AVOS_MESSAGE_ID));
		if (temp_body != null) {
			avosMsgId = temp_body;
		}

		temp_date = cursor.getLong(cursor.getColumnIndex(FIELD_AVOS_MESSAGE_DATE));
		if (temp_date != null) {
			avosMsgDate = temp_date;
		}

		temp_id = cursor.getInt(cursor.getColumnIndex(FIELD_TIMES));
		if (temp_id != null) {
			times = temp_id;
		}

	}

	/**
	 * Creates a message not yet saved: id and times stay 0 until set, and the avosMsgId is kept
	 * while its date is marked as not synced.
	 */
	public DabooMessage(String aForm, String aTo, String aconvId, BaseMessageContent abodyEntity,
						String aMimeType, long aDate, int aType, String messageid) {
		this.from = aForm;
		this.to = aTo;
		this.convId = aconvId;
		this.bodyEntity = abodyEntity;
		this.mimeType = aMimeType;
		this.date = aDate;
		this.type = aType;
		// 保存消息id
		this.avosMsgId = messageid;
		// 消息创建时，未同步消息发送时间，用默认值-1来表示
		this.avosMsgDate = AVOS_DATE_DEFAUULT;
	}

	public boolean isPrivateread() {
		return privateread;
	}

	public void setPrivateread(boolean privateread) {
		this.privateread = privateread;
	}

	public int getTimes() {
		return times;
	}

	public void setTimes(int times) {
		this.times = times;
	}

	/**
	 * Maps every persisted field to its column for an insert or update; _id is left out, so the
	 * database assigns or keeps the row id. bodyEntity must be set, since its getBody supplies the
	 * body column, and a FileMessageContent body is stored as its JSON text.
	 */
	public ContentValues getContentValues() {

		ContentValues cv = new ContentValues();
		cv.put(FIELD_FROM, from);
		cv.put(FIELD_TO, to);
		cv.put(FIELD_CONV_ID, convId);
		cv.put(FIELD_CONV_TYPE, convType);
		cv.put(FIELD_GLOBAL_MSG_ID,globalMsgId);
		cv.put(FIELD_BODY, bodyEntity.getBody());
		cv.put(FIELD_MIME_TYPE, mimeType);
		cv.put(FIELD_TYPE, type);
		cv.put(FIELD_DATE, date);
		cv.put(FIELD_READ, read);
		cv.put(FIELD_PRIVATE_READ, privateread);
		cv.put(FIELD_VOICE_STATUS, voiceStatus);
		cv.put(FIELD_VOICE_PLAY_STATUS, voiceIsPlay);
		cv.put(FIELD_CONTACT_NAME, contact_name);
		cv.put(FIELD_CONTACT_ICON, contact_icon);
		cv.put(FIELD_CONTACT_IDENTITY, contact_dentity);
		cv.put(FIELD_GROUP_HINT_TYPE, groupHintType);
		cv.put(FIELD_GROUP_MEMBERID, groupMemberId);
		cv.put(FIELD_SMALL_PIC_STATUS, smallPicStatus);
		cv.put(FIELD_GROUP_NAME, group_name);
		cv.put(FIELD_GROUP_ICON, group_icon);
		cv.put(FIELD_AVOS_MESSAGE_ID, avosMsgId);
		cv.put(FIELD_AVOS_MESSAGE_DATE, avosMsgDate);
		cv.put(FIELD_TIMES, times);

		return cv;
	}

	public String getAvosMsgId() {
		return avosMsgId;
	}

	public void setAvosMsgId(String avosMsgId) {
		this.avosMsgId = avosMsgId;
	}

	public long getAvosMsgDate() {
		return avosMsgDate;
	}

	public void setAvosMsgDate(long avosMsgDate) {
		this.avosMsgDate = avosMsgDate;
	}

	public String getContact_name() {
		return contact_name;
	}

	public void setContact_name(String contact_name) {
		this.contact_name = contact_name;
	}

	public String getContact_icon() {
		return contact_icon;
	}

	public void setContact_icon(String contact_icon) {
		this.contact_icon = contact_icon;
	}

	public int getSmallPicStatus() {
		return smallPicStatus;
	}

	public void setSmallPicStatus(int smallPicStatus) {
		this.smallPicStatus = smallPicStatus;
	}

	public void setGroupHint(int atype) {
		groupHintType = atype;
	}

	public String getFrom() {
		return from;
	}

	public String getConvId() {
		return convId;
	}

	public int getConvType() {
		return convType;
	}

	public String getContact() {
		return contact;
	}

	public BaseMessageContent getBody() {
		return bodyEntity;
	}

	public void setBody(BaseMessageContent aBody) {
		this.bodyEntity = aBody;
	}

	public String getTo() {
		return to;
	}

	public void setRead(boolean aRead) {
		this.read = aRead;
	}

	public boolean getRead() {
		return this.read;
	}

	/*
	 * 返回对方的标识：from为自己(SELF)时返回to，否则返回from。
	 */
	public String getRemoteNumber() {
		return SELF.equalsIgnoreCase(from) ? to : from;
	}

	public int getGroupHintType() {
		return groupHintType;
	}

	public void setGroupHintType(int groupHintType) {
		this.groupHintType = groupHintType;
	}

	public int getContact_dentity() {
		return contact_dentity;
	}

	public void setContact_dentity(int contact_dentity) {
		this.contact_dentity = contact_dentity;
	}

	public int getContactIdentityIcon() {
		return getIdentityDrawable(contact_dentity);
	}

	/**
	 * Returns -1 for every identity, so getContactIdentityIcon also returns -1 for any contact.
	 */
	public static int getIdentityDrawable(int identity) {
		return -1;
	};

	public String getGroupMemberId() {
		return groupMemberId;
	}

	public void setGroupMemberId(String groupMemberId) {
		this.groupMemberId = groupMemberId;
	}

	/**
	 * Returns -1 whatever the hint type and state.
	 */
	public static final int getHintMessage(String typeHint, int state) {
		return -1;
	}

	/**
	 * Uses up one read from the count kept in times: with times 2, two calls bring it to 0 and the
	 * third deletes the row whose _id equals id. The decrement changes only this object, so the
	 * caller must write the message back for the database to see the new count; the delete needs
	 * id to come from the database or setId, since a new message has id 0.
	 */
	public void timechange(){
		if(times>0){
			times--;
		}else{
			DBService dbService=new DBService();
			dbService.deleteMessageByDbId(this.id);
		}
	}
	/**
	 * Reports an outgoing message only when from matches SELF, ignoring case; any other sender
	 * gives false.
	 */
	public boolean isOutgoing() {
		boolean flagReturn = false;
		if (SELF.equalsIgnoreCase(from)) {
			flagReturn = true;
		} else {
			Session sessionInstance = Session.getInstance(null);
			sessionInstance.getUser();
		}
		return flagReturn;
	}

	public long getDate() {
		return date;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getVoiceStatus() {
		return voiceStatus;
	}

	public void setVoiceStatus(int voiceIsDown) {
		this.voiceStatus = voiceIsDown;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public int getVoiceIsPlay() {
		return voiceIsPlay;
	}

	public void setVoiceIsPlay(int voiceIsPlay) {
		this.voiceIsPlay = voiceIsPlay;
	}

	public String getGlobalMsgId() {
		return globalMsgId;
	}

	public void setGlobalMsgId(String globalMsgId) {
		this.globalMsgId = globalMsgId;
	}

	/**
	 * Anything isFileMessage rejects counts as normal, including text, coupon and card messages.
	 */
	public static boolean isNormalMessage(String mimeType) {
		return !isFileMessage(mimeType);
	}

	/**
	 * mimeType must not be null, because equals is called on it.
	 */
	public static boolean isFileMessage(String mimeType) {
		return mimeType.equals(IMAGETYPE) || mimeType.equals(AUDIO_3GP_TYPE);
	}

	/**
	 * Returns the value read from the contact_name column, not the contact field.
	 */
	public String getDisplayName() {
		return contact_name;
	}

	public static BaseMessageContent getMessageContent(String mimetype, String body) {
		return new BaseMessageContent(body);
	}

	/**
	 * Writes bfile to filePath, first creating any missing parent directories and replacing an
	 * existing file. Failures are printed, not thrown, so the caller cannot tell whether the write
	 * succeeded.
	 */
	public static void getFile(byte[] bfile, String filePath) {
		BufferedOutputStream bos = null;
		FileOutputStream fos = null;
		File file = null;
		try {
			File dir = new File(filePath).getParentFile();
			if (dir != null && !dir.exists()) {// 判断文件目录是否存在
				dir.mkdirs();
			}
			file = new File(filePath);
			fos = new FileOutputStream(file);

			bos = new BufferedOutputStream(fos);

			bos.write(bfile);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing bos flushes the buffered bytes and closes fos with it; fos is also closed on
			// its own, in case bos was never created.
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	public boolean needDownLoadSmallPic() {
		// True for an image whose small picture is neither downloading nor downloaded: a status of
		// 0 (never set), FILE_NOT_DOWNLOAD or FILE_DOWNLOADFAILED all ask for a download, so a
		// failed fetch is tried again.
		return IMAGETYPE.equals(mimeType) && smallPicStatus != FILE_DOWNLOADING && smallPicStatus != FILE_DOWNLOADED;
	}
}
