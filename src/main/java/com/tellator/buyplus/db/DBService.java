/*
 * Wraps every read and write on the message table and the thread table in calls to the app's
 * content resolver, taken from the shared GlobalContext instance. Message rows are found by row
 * id, by avos_msg_id, by globalMsgId, by convId or by sender/receiver. Send status is kept in the
 * "type" column, and avos_msg_date keeps a default value until a send is confirmed. Thread rows
 * hold drafts, stick flags, names and icons, keyed by ConId or by msg_thread. Several thread
 * writes call notifyChange on the messages URI so that observers of the message list reload after
 * thread changes.
 */
package com.tellator.buyplus.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.tellator.buyplus.GlobalContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 本类提供对消息相关的数据库操作接口
 *
 */
public class DBService {

	/**
	 * Taken once in the constructor; every method goes through its ContentResolver, so the
	 * GlobalContext instance must already exist when a DBService is built.
	 */
	private final Context context;

	public DBService() {
		context = GlobalContext.getInstance();
	}

	/**
	 * 通过DBID(主键id)查询消息记录
	 * 
	 * @param id
	 * @return
	 */
	public DabooMessage getMessageByDbId(String id) {
		// Stays null when the id is null or empty, when no row matches, or when reading the row
		// throws, because the catch below is empty.
		DabooMessage message = null;
		// A null or empty id skips the query entirely.
		if (id != null && !id.equals("")) {
			Cursor c = context.getContentResolver().query(
					DabooMessage.MESSAGE_URI, null, "_id=?",
					new String[] { id }, null);
			try {
				// _id is the primary key, so at most one row can match and only the first is read.
				if (c.moveToFirst()) {
					message = new DabooMessage(c);
				}
			} catch (Exception e) {
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		return message;
	}

	/**
	 * 判断该消息id是否存在
	 * 
	 * @param avosMessageId
	 * @return
	 */
	public boolean hasGedAvosMessage(String avosMessageId) {
		// An empty id returns false without touching the database.
		if (TextUtils.isEmpty(avosMessageId))
			return false;

		Cursor cursor = context.getContentResolver().query(
				DabooMessage.MESSAGE_URI, null, "avos_msg_id=?",
				new String[] { avosMessageId }, null);

		try {
			// Any matching row counts, so duplicates of the same avos_msg_id still give true.
			if (cursor != null && cursor.getCount() > 0)
				return true;
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return false;
	}

	/**
	 * 获取未发送消息的globMsgid
	 * @return
	 */
	public Set<String> getUnDeliveredMessageGlobId() {

		// A set, so several rows that share one globalMsgId yield that id only once.
		Set<String> unDeliveredMessage = new HashSet<String>();

		List<DabooMessage> unDelieverMsg = new ArrayList<DabooMessage>();

		// Rows whose avos_msg_date still equals DabooMessage.AVOS_DATE_DEFAUULT have not received
		// a server date; the four-argument updateMessageSendStatusByGlobalId writes a real date
		// and so drops the row from this result.
		Cursor c = context.getContentResolver().query(
				DabooMessage.MESSAGE_URI, null, "avos_msg_date=?",
				new String[] { String.valueOf(DabooMessage.AVOS_DATE_DEFAUULT) }, null);
		try {
			while (c.moveToNext()) {
				DabooMessage message = new DabooMessage(c);
				unDeliveredMessage.add(message.getGlobalMsgId());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			c.close();
		}
		return unDeliveredMessage;
	}
	
	
	/**
	 * Returns the row of the conversation with the largest avos_msg_date, skipping rows whose date
	 * is '-1'; null when nothing qualifies or reading fails.
	 */
	public DabooMessage getNearlyAvosMessage(String convId) {
		DabooMessage message = null;
		Cursor c = context
				.getContentResolver()
				.query(DabooMessage.MESSAGE_URI, null,
						"convId=? AND avos_msg_date not in ('-1')",
						new String[] { convId }, "avos_msg_date DESC");
		try {
			if (c.moveToFirst()) {
				message = new DabooMessage(c);
			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return message;
	}
	
	
	/**
	 * 通过联系人id查询与该联系人最近的一条消息记录
	 * @param friendRemoteId
	 *            联系人id（发送者或接收者）
	 * @return
	 */
	public DabooMessage getNearlyMessageByContact(String friendRemoteId) {
		DabooMessage message = null;
		// Matches the contact on either side of the message, so both sent and received rows take
		// part.
		Cursor c = context.getContentResolver().query(
				DabooMessage.MESSAGE_URI, null,
				"sender=? or receiver=?",
				new String[] { friendRemoteId, friendRemoteId },
				"date desc,_id desc");

		try {
			if (c.moveToFirst()) {
				message = new DabooMessage(c);
			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return message;
	}

	
	/**
	 * 查询某个会话下最旧的一条聊天记录数据，未发送成功的消息除外
	 * 
	 * @param convId
	 * @return
	 */
	public DabooMessage getOlderMessage(String convId) {

		DabooMessage message = null;
		Cursor cursor = context.getContentResolver().query(
				DabooMessage.MESSAGE_URI, null,
				"convId=? AND avos_msg_date not in ('-1')",
				new String[] { convId }, "avos_msg_date ASC");
		try {
			if (cursor.moveToFirst()) {
				message = new DabooMessage(cursor);
			}

		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return message;
	}
	
	
	/**
	 * Returns the min_date value for a contact, either counted from now or from msgDate, with
	 * limit passed as a string argument; the result is "" when nothing is found.
	 */
	public String getShowMessageDate(String remoteFrom, String msgDate,
			String limit) {
		Cursor cursor;
		String result_date = "";
		// The choice of URI depends on msgDate: with no date, two arguments (remoteFrom, limit)
		// are sent; with a date, three (remoteFrom, msgDate, limit).
		if (TextUtils.isEmpty(msgDate)) {
			// The selection string is null, so how these arguments are used rests on the
			// provider's handling of each URI.
			cursor = context.getContentResolver()
					.query(DBConstants.URI_QUERY_MESSAGES_DISPLAY_FROM_NOW,
							new String[] { "min_date" }, null,
							new String[] { remoteFrom, limit },
							"date asc,_id desc");
		} else {
			cursor = context
					.getContentResolver()
					.query(DBConstants.URI_QUERY_MESSAGES_DISPLAY_FROM_DATE,
							new String[] { "min_date" }, null,
							new String[] { remoteFrom, msgDate, limit },
							"date asc,_id desc");
		}
		try {
			if (cursor.moveToFirst()) {
				result_date = cursor.getString(cursor
						.getColumnIndex("min_date"));
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// The text "null" is treated like a missing date, so callers only have to check for an
		// empty string.
		if ("null".equals(result_date)) {
			result_date = "";
		}
		return result_date;
	}

	/**
	 * 查询某个聊天是否存在消息
	 * 
	 * @param convId
	 * @return
	 */
	public boolean hasMessage(String convId) {
		// An empty conversation id returns false without querying.
		if (TextUtils.isEmpty(convId))
			return false;
		Boolean exist = false;
		Cursor cursor = context.getContentResolver().query(
				DabooMessage.MESSAGE_URI, null, "convId=?",
				new String[] { convId },
				"date asc,_id desc");

		// The sort order has no effect here; only the row count matters.
		if (cursor != null && cursor.getCount() > 0) {
			exist = true;
		}
		if (cursor != null) {
			cursor.close();
		}
		// The Boolean is unboxed on return, and false is its initial value.
		return exist;
	}

	/**
	 * 通过对话id查询最近的指定条数的消息记录
	 * 
	 * @param convId
	 *            对话id
	 * @param count
	 *            获取指定的聊天记录条数
	 * @return
	 */
	public List<DabooMessage> getRecentMessage(String convId, int count) {

		// For example, count 20 gives "limit 20", which is appended to the sort order to form
		// "avos_msg_date DESC limit 20"; this only works if the provider places the order string
		// at the end of its SQL.
		String limit = "limit " + count;
		List<DabooMessage> messages = new ArrayList<DabooMessage>();
		final ContentResolver resolver = context.getContentResolver();
		Cursor c = resolver.query(DabooMessage.MESSAGE_URI, null,
				"convId=? ", new String[] { convId },
				"avos_msg_date DESC " + limit);
		try {
			// Rows arrive newest first, so index 0 of the list is the most recent message.
			while (c.moveToNext()) {
				messages.add(new DabooMessage(c));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			c.close();
		}
		return messages;
	}

	/**
	 * 通过对话id将图片类型的消息记录查询出来
	 * 
	 * @param remoteFrom
	 *            对话框id
	 * @return
	 */
	public List<DabooMessage> getPicMessage(String remoteFrom) {

		List<DabooMessage> messages = new ArrayList<DabooMessage>();
		final ContentResolver resolver = context.getContentResolver();
		Cursor c = resolver.query(DabooMessage.MESSAGE_URI, null,
				"convId=? and mime_type=?", new String[] {
						remoteFrom, "2" }, "date ASC,_id ASC");
		try {
			while (c.moveToNext()) {
				messages.add(new DabooMessage(c));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			c.close();
		}
		return messages;
	}

	/**
	 * 插入一条消息
	 * 
	 * @param message
	 * @return 新消息的主键id，插入失败时为-1
	 */
	public long inserMessage(DabooMessage message) {
		// The insert goes through the URI built by DBConstants.getTableUrl("messages") rather than
		// DabooMessage.MESSAGE_URI.
		Uri uri = context.getContentResolver().insert(
				DBConstants.getTableUrl("messages"),
				message.getContentValues());
		long id = -1;
		if (uri != null) {
			// parseId reads the trailing numeric path segment of the returned URI, which is the
			// new row id.
			id = ContentUris.parseId(uri);
		}
		return id;
	}


	/**
	 * 删除单聊用户的系统提示类消息
	 * 
	 * @param userid
	 */
	public void deleteMessageByMsgType(String userid) {
		// Only rows sent by this user with mime_type 'singlechathint' are removed; other messages
		// from that sender stay.
		context.getContentResolver().delete(
				DabooMessage.MESSAGE_URI,
				"sender=? and mime_type='singlechathint'",
				new String[] { String.valueOf(userid) });
	}

	/**
	 * 将指定DBid消息删除
	 * 
	 * @param id
	 *            _ID值
	 */
	public void deleteMessageByDbId(int id) {
		// The int id is concatenated into the clause; being numeric, it needs no quoting or
		// selection argument.
		context.getContentResolver().delete(DabooMessage.MESSAGE_URI,
				"_id=" + id, null);
	}

	/**
	 * 将指定messageId的消息删除
	 * 
	 * @param id
	 *            avos_msg_id值
	 */
	public void deleteMessageByMessageId(String id) {
		context.getContentResolver().delete(DabooMessage.MESSAGE_URI,
				"avos_msg_id=?", new String[] { id });
	}

	/**
	 * 将指定群聊，指定对象的群通知信息删除
	 * 
	 * @param type 群通知类型
	 * @param convId 发送者
	 * @param members 群成员id
	 */
	public void deleteGroupHintMessageByDbId(int type, String convId,
			String members) {
		// A row is deleted only when all four columns match: the fixed mime_type "groupchathint",
		// the hint type as a string, the sender, and the member id string.
		context.getContentResolver().delete(
				DabooMessage.MESSAGE_URI,
				"mime_type =? and group_hint_type =? and sender =? and group_member_id =? ",
				new String[] { "groupchathint",
						String.valueOf(type), convId, members });
	}

	/**
	 * Writes a single column, given as a string, on every row with this globalMsgId; the public
	 * send-status and upload-status setters call it.
	 */
	private void updateMessageStatusByGlobalId(String id, String key,
			String value) {
		ContentValues values = new ContentValues();
		values.put(key, value);
		context.getContentResolver().update(DabooMessage.MESSAGE_URI, values,
				"globalMsgId=?", new String[] { id });
	}

	/**
	 * 通过DBid更改消息状态
	 * 
	 * @param id
	 *            消息数据库主键id
	 * @param key
	 *            字段名
	 * @param value
	 *            状态值
	 */
	private void updateMessageStatusByDbId(long id, String key, String value) {
		// Same single-column write, but matched by primary key; the globalMsgId and send-status
		// setters use it.
		ContentValues values = new ContentValues();
		values.put(key, value);
		context.getContentResolver().update(DabooMessage.MESSAGE_URI, values,
				"_id=" + id, null);
	}

	/**
	 * 通过MessageId更新消息内容
	 * 
	 * @param id
	 *            消息avos_msg_id
	 * @param key
	 *            字段名
	 * @param value
	 *            状态值
	 */
	public void updateMessageStatusByMessageId(String id, String key,
			String value) {
		// Several rows can share an avos_msg_id, and all of them receive the value.
		ContentValues values = new ContentValues();
		values.put(key, value);
		context.getContentResolver().update(DabooMessage.MESSAGE_URI, values,
				"avos_msg_id=?", new String[] { id });
	}

	/**
	 * 通过MessageId更新消息内容
	 * 
	 * @param id
	 *            消息avos_msg_id
	 * @param values
	 *            更新的字段
	 */
	public void updateMessageByMessageId(String id, ContentValues values) {
		context.getContentResolver().update(DabooMessage.MESSAGE_URI, values,
				"avos_msg_id=?", new String[] { id });
	}

	/**
	 * 通过DBid更新消息内容
	 * 
	 * @param id
	 *            消息数据库主键id
	 * @param key
	 *            字段名
	 * @param value
	 *            状态值
	 */
	public void updateMessageStatusById(int id, String key, String value) {
		ContentValues values = new ContentValues();
		values.put(key, value);
		context.getContentResolver().update(DabooMessage.MESSAGE_URI, values,
				"_id=" + id, null);
	}

	/**
	 * @Description 根据globalId更新一条消息
	 * 
	 * @param globalMsgId
	 *            消息globalId
	 * @param message
	 *            需要更改的消息类
	 */
	public void updateMessageByGlobalId(String globalMsgId,
			DabooMessage message) {
		// Writes every field returned by message.getContentValues() over the rows that match this
		// globalMsgId.
		context.getContentResolver().update(
				DabooMessage.MESSAGE_URI,
				message.getContentValues(),
				"globalMsgId=?",
				new String[] { globalMsgId });
	}

	/**
	 * @Description 根据数据库唯一id更新一条消息
	 * @param id
	 *            数据库唯一id字段
	 * @param values
	 *            更新的字段
	 */
	public void updateMessageByDbId(String id, ContentValues values) {
		context.getContentResolver().update(DabooMessage.MESSAGE_URI, values,
				"_id=?", new String[] { id });
	}

	/**
	 * @Description 根据DBid更新一条消息
	 * @param messageLocalId
	 *            消息数据库主键id
	 * @param message
	 *            需要更改的消息类
	 */
	public void updateMessageByDbId(int messageLocalId, DabooMessage message) {
		// Matches by concatenated int row id; the String overload below passes the id as a
		// selection argument.
		context.getContentResolver().update(
				DabooMessage.MESSAGE_URI,
				message.getContentValues(),
				"_id=" + messageLocalId,
				null);
	}

	public void updateMessageByDbId(String messageLocalId, DabooMessage message) {
		context.getContentResolver().update(
				DabooMessage.MESSAGE_URI,
				message.getContentValues(),
				"_id=?",
				new String[] { messageLocalId });
	}

	/**
	 * 通过dbid更改消息globalId
	 * 
	 * @param id
	 *            消息数据库主键id
	 * @param value
	 *            消息对应的globalId
	 */
	public void updateMessageGlobalIdByDbId(int id, String value) {
		// Links a locally inserted row, found by its row id, to its globalMsgId so that the
		// globalMsgId-based setters can find it later.
		updateMessageStatusByDbId(id, "globalMsgId",
				value);
	}

	/**
	 * 通过globalId更改消息发送状态
	 * 
	 * @param globalId
	 *            消息globalId
	 * @param value
	 *            消息发送状态值
	 */
	public void updateMessageSendStatusByGlobalId(String globalId, int value) {
		// The "type" column holds the send status as a string.
		updateMessageStatusByGlobalId(globalId, "type",
				String.valueOf(value));
	}

	/**
	 * 通过globalId更改消息发送状态并改变消息messageId和时间
	 * 
	 * @param globalId
	 *            消息globalId
	 * @param value
	 *            消息发送状态值
	 */
	public void updateMessageSendStatusByGlobalId(String globalId, int value,
			String messageId, long date) {
		// Records a confirmed send in one update: the status, the id assigned by the server, and
		// avos_msg_date, which ends the row's membership in getUnDeliveredMessageGlobId as long as
		// the date differs from the default.
		ContentValues values = new ContentValues();
		values.put("type", value);
		values.put("avos_msg_id", messageId);
		values.put("avos_msg_date", date);
		context.getContentResolver().update(
				DabooMessage.MESSAGE_URI,
				values,
				"globalMsgId=?",
				new String[] { globalId });
	}
	
	
	/**
	 * 通过globalId更改消息发送状态和发送时间
	 * 
	 * @param globalId
	 *            消息globalId
	 * @param value
	 *            消息发送状态值
	 */
	public void updateMessageSendStatusByGlobalId(String globalId, int value,
			long sendingDate){
		// Unlike the overload above, this writes the local "date" column and leaves avos_msg_date
		// untouched.
		ContentValues values = new ContentValues();
		values.put("type", value);
		values.put("date", sendingDate);
		context.getContentResolver().update(
				DabooMessage.MESSAGE_URI,
				values,
				"globalMsgId=?",
				new String[] { globalId });
	}

	/**
	 * 查找未读的群聊消息数
	 * 
	 * @param remoteFrom
	 * @return
	 */
	public int getGroupUnReadMessageCount(String remoteFrom) {
		// Counts unread rows of one conversation; 0 when there are none or the cursor is null.
		int counts = 0;
		Cursor c = context
				.getContentResolver()
				.query(DabooMessage.MESSAGE_URI,
						null,
						"read=0 and convId=?",
						new String[] { remoteFrom }, null);
		try {
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				// getCount gives the number of rows matched; moving to the first row does not
				// change it.
				counts = c.getCount();
			}

		} finally {
			if (c != null) {
				c.close();
			}
		}
		return counts;
	}

	/**
	 * 通过DBID更改消息发送状态
	 * 
	 * @param id
	 *            消息数据库主键id
	 * @param value
	 *            消息发送状态值
	 */
	public void updateMessageSendStatusByDbId(long id, int value) {
		updateMessageStatusByDbId(id, "type",
				String.valueOf(value));
	}

	/**
	 * 将会话标记为已阅读
	 * 
	 * @param convId
	 */
	public void updateMessageIsReadByConvId(String convId) {
		ContentValues values = new ContentValues();
		// read is stored as "1" for read and 0 for unread, matching the read=0 filters elsewhere.
		values.put("read",
				"1");
		context.getContentResolver().update(
				DabooMessage.MESSAGE_URI,
				values,
				"convId=?",
				new String[] {convId});

	}

	/**
	 * 将所有消息标记为已读取
	 */
	public void updateAllMessageIsRead() {
		ContentValues values = new ContentValues();
		values.put("read",
				"1");
		// Limiting the update to read=0 rows leaves rows that are already read untouched.
		context.getContentResolver().update(
				DabooMessage.MESSAGE_URI,
				values,
				"read=?",
				new String[] { "0" });

	}

	/**
	 * @Description 将和某好友往来的消息标记为已阅读
	 * @param remoteFrom
	 */
	public void updateMessageIsReadByRemoteFrom(String remoteFrom) {

		ContentValues values = new ContentValues();
		values.put("read",
				"1");
		// Marks messages read on both sides of the conversation with this contact, sent and
		// received.
		context.getContentResolver()
				.update(DabooMessage.MESSAGE_URI,
						values,
						"sender=? or receiver=?",
						new String[] { remoteFrom, remoteFrom });
	}

	/**
	 * 更新语音上传状态
	 * 
	 * @param globalId
	 * @param value
	 */
	public void updateMessageUploadStatusByGlobalId(String globalId, int value) {
		// The upload state is stored in the voice_status column.
		updateMessageStatusByGlobalId(globalId,
				"voice_status", String.valueOf(value));
	}

	/**
	 * Returns the draft text of the thread whose ConId equals from, or null when from is empty or
	 * no thread matches.
	 */
	public String QueryThreadDraft(String from) {
		if (from == null || from.equals(""))
			return null;
		String result = null;
		Cursor c = context.getContentResolver().query(
				ThreadsInfo.THREADS_URI,
				null,
				"ConId=?", new String[] {from }, null);
		if (c != null && c.moveToFirst()) {
			result = c.getString(c
					.getColumnIndex("draft"));
		}
		if (c != null) {
			c.close();
		}
		return result;
	}

	/**
	 * True when the thread table has at least one row.
	 */
	public boolean QueryIsExitThread() {
		boolean exist = false;

		Cursor c = context.getContentResolver().query(
				ThreadsInfo.THREADS_URI, null, null, null, null);
		if (c != null && c.moveToFirst() && c.getCount() > 0) {
			exist = true;
		}
		if (c != null) {
			c.close();
		}
		return exist;
	}

	// 更新Thread草稿
	public boolean UpThreadsDraft(String msg_thread, String Draft) {
		boolean is_success = true;
		ContentValues values = new ContentValues();
		values.put("draft", Draft);
		// Thread drafts are matched by ConId, while queryStick and the delete methods match
		// threads by msg_thread.
		int result = context.getContentResolver().update(
				ThreadsInfo.THREADS_URI,
				values,
				"ConId=?",
				new String[] { msg_thread});
		// Observers of the messages URI are told to reload only when at least one thread row
		// changed; with no matching thread the method returns false and inserts nothing.
		if (result > 0) {
			if (result > 0) {
				context.getContentResolver().notifyChange(
						DBConstants.getTableUrl("messages"),
						null);
			}

		} else {
			is_success = false;
		}
		return is_success;
	}

	// 查询thread中是否存在该用户
	public boolean queryThreadIsExit(String to) {
		// An empty id returns false without querying.
		if (to == null || to.equals(""))
			return false;
		boolean exist = false;

		Cursor c = context.getContentResolver().query(
				ThreadsInfo.THREADS_URI, null,
				"ConId=?", new String[] { to },
				null);
		if (c != null && c.getCount() > 0) {
			exist = true;
		}
		if (c != null) {
			c.close();
		}
		return exist;
	}

	// 查询该会话下的消息条数
	public int queryMessageExit(String to) {

		// Despite its name, returns the number of messages in the conversation, with 0 when none
		// exist.
		int counts = 0;
		Cursor c = context.getContentResolver().query(
				DabooMessage.MESSAGE_URI,
				null,
				"convId=?",
				new String[] { to }, null);
		try {
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				counts = c.getCount();
			}

		} finally {
			if (c != null) {
				c.close();
			}
		}
		return counts;
	}

	// 插入Thread信息
	public void insertThreadsDraft(String Draft, String msg_thread,
			int msg_type, String remote_pic_url, String remote_uid,
			String remote_name) {
		// Builds a new thread row; stick and notification start at the ThreadsInfo defaults, and
		// the caller's id goes into ConId while msg_thread receives its own argument.
		ContentValues values = new ContentValues();
		values.put("draft", Draft);
		values.put("msg_thread", msg_thread);
		values.put("convType", msg_type);
		values.put("stick",
				ThreadsInfo.CHATSETTTING_STICK_DEFAULT);
		values.put("ConvIcon", remote_pic_url);
		values.put("ConId", remote_uid);
		values.put("notification",
				ThreadsInfo.SHOW_NOTIVICATION_DEFAULT);
		values.put("ConvName", remote_name);
		context.getContentResolver().insert(ThreadsInfo.THREADS_URI,
				values);
		// Notifies the messages URI rather than the threads URI, so views observing messages
		// refresh after a thread is added.
		context.getContentResolver().notifyChange(
				DBConstants.getTableUrl("messages"), null);

	}

	/**
	 * @Description 查询某一个联系人是否为置顶联系人
	 * @param remoteId
	 *            聊天窗口id
	 * @return
	 */
	public boolean queryStick(String remoteId) {
		// An empty id counts as not stuck.
		if (TextUtils.isEmpty(remoteId))
			return false;
		boolean isStick = false;
		Cursor cursor = context.getContentResolver().query(
				ThreadsInfo.THREADS_URI,
				null,
				"msg_thread=?",
				new String[] { remoteId }, null);
		try {
			if (cursor != null && cursor.moveToNext()) {
				int stick_int = cursor
						.getInt(cursor
								.getColumnIndex("stick"));
				// Any positive stick value counts as stuck, and a missing thread gives false.
				isStick = stick_int > 0;
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return isStick;
	}

	public int deleteThreadAndMessage(String remoteFrom) {

		// DBConstants.MESSAGES_THREAD_SELECTION takes two arguments, and remoteFrom is supplied
		// for both.
		int count = context
				.getContentResolver()
				.delete(DabooMessage.MESSAGE_URI,
						DBConstants.MESSAGES_THREAD_SELECTION,
						new String[] { remoteFrom, remoteFrom });
		// The thread row is deleted after its messages; the returned count covers only the deleted
		// message rows.
		context.getContentResolver().delete(
				ThreadsInfo.THREADS_URI,
				"msg_thread=?",
				new String[] { remoteFrom });

		return count;

	}

	public void deleteThreadAndReadMessage(String user_id) {

		// Removes only the thread row; the messages are kept but marked read, so they no longer
		// add to unread counts.
		context.getContentResolver().delete(
				ThreadsInfo.THREADS_URI,
				"msg_thread=?",
				new String[] { user_id });
		// 修改消息为已读
		updateMessageIsReadByRemoteFrom(user_id);
		// The notification follows both the delete and the read update, so observers reload once
		// after both are done.
		context.getContentResolver().notifyChange(DabooMessage.MESSAGE_URI, null);

	}

	public void deleteAllThreadAndReadMessage() {

		// A null selection deletes every thread row.
		context.getContentResolver().delete(ThreadsInfo.THREADS_URI, null, null);
		// 修改消息为已读
		updateAllMessageIsRead();
		// Marks all messages read and then notifies, as in the single-contact version above.
		context.getContentResolver().notifyChange(DabooMessage.MESSAGE_URI, null);
	}

	/**
	 * Clears a conversation's messages but keeps its thread row, first refreshing the row's name
	 * and icon; returns the number of messages deleted.
	 */
	public int deleteMessage(String remoteFrom, String thread_name, String pic) {

		ContentValues values = new ContentValues();
		values.put("ConvName", thread_name);
		values.put("ConvIcon", pic);
		context.getContentResolver().update(
				ThreadsInfo.THREADS_URI,
				values,
				"msg_thread=?",
				new String[] { remoteFrom });
		// 删除该会话下的消息
		return context
				.getContentResolver()
				.delete(DabooMessage.MESSAGE_URI,
						DBConstants.MESSAGES_THREAD_SELECTION,
						new String[] { remoteFrom, remoteFrom });
	}

}
