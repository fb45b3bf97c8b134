/*
 * Exposes the SQLite tables "messages" and "threads" through content URIs, all on one database
 * handle that onCreate opens and every other method shares. The "dbclose" call can swap that
 * handle for a fresh one. Queries on plain table URIs go to db.query. The special query URIs run
 * raw SQL that drops certain mime types and watches DabooMessage.MESSAGE_URI for changes. Writes
 * notify observers of the URI they touched, and a thread update turns a positive "stick" into
 * max+1, so the latest pinned thread sorts first in the thread list.
 */
package com.tellator.buyplus.db;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

public class DBProvider extends ContentProvider {
	/**
	 * Built with NO_MATCH, so an unregistered URI matches as -1 and reaches the default branch of
	 * each switch, which throws.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * These codes only have to differ from one another; the matcher maps each registered path to
	 * one of them.
	 */
	private static final int INDEX_MESSAGES = 1;
    private static final int INDEX_MESSAGES_ID = 11;


	private static final int INDEX_THREADS = 6;
	private static final int INDEX_QUERY_THREADS = 7;

	private static final int INDEX_QUERY_MESSAGES = 12;
    private static final int INDEX_QUERY_MESSAGES_FROM_NOW = 13;
    private static final int INDEX_QUERY_MESSAGES_FROM_DATE = 14;


    /**
     * The single handle used by every query and write; call("dbclose") replaces it, so no method
     * should keep its own copy.
     */
    private SQLiteDatabase db = null;
    private DBAdapter.DatabaseHelper mOpenHelper;


	private static final String UNKNOWN_URI_LOG = "Unknown URI ";

    static {
        // The "#" wildcard matches only a numeric last segment, which lets ContentUris.parseId
        // read the row id safely in the id branches.
        URI_MATCHER.addURI("com.buyplus.im.db", "messages", INDEX_MESSAGES);
        URI_MATCHER.addURI("com.buyplus.im.db", "messages/#", INDEX_MESSAGES_ID);


        URI_MATCHER.addURI("com.buyplus.im.db", "threads", INDEX_THREADS);
        URI_MATCHER.addURI("com.buyplus.im.db", "querythreads", INDEX_QUERY_THREADS);
        URI_MATCHER.addURI("com.buyplus.im.db", "querymessages", INDEX_QUERY_MESSAGES);
         URI_MATCHER.addURI("com.buyplus.im.db", "querymessageselect", INDEX_QUERY_MESSAGES_FROM_NOW);
         URI_MATCHER.addURI("com.buyplus.im.db", "querymessagemoreselect", INDEX_QUERY_MESSAGES_FROM_DATE);


    }

    @Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

    @Override
    public boolean onCreate() {
        mOpenHelper = new DBAdapter.DatabaseHelper(getContext());
        // Every other method uses db with no null check, so they all rely on onCreate having run
        // first.
        db = mOpenHelper.getReadableDatabase();
        return true;
    }
    @Override
    @SuppressLint("NewApi")
    public Bundle call(String method, String arg, Bundle extras) {
        // Closes both the database and its helper, then opens new ones; every method name, this
        // one included, still ends in super.call.
        if ("dbclose".equals(method)) {
            db.close();
            mOpenHelper.close();
            mOpenHelper = new DBAdapter.DatabaseHelper(getContext());
            db = mOpenHelper.getReadableDatabase();
        }
        return super.call(method, arg, extras);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        String table = null;
        String groupBy = null;
        String having = null;
        // Only the generic table path at the end registers cursors on this URI; the raw-SQL
        // branches return early with MESSAGE_URI instead.
        Uri regUri = uri; // Notified Uri
        switch (URI_MATCHER.match(uri)) {
            case INDEX_QUERY_MESSAGES_FROM_NOW: {
                // selectionArgs must be {convId, limit}; the result is one row holding the oldest
                // date among that conversation's newest N counted messages, e.g. limit 20 gives
                // the date of the 20th newest, or NULL if there are none.
                Cursor messagecursor_new=db.rawQuery("select min(date) as min_date from (select date from messages where  convId=? AND mime_type not in ('action/friend','application/coupon','action/getGift','action/invitegroup') ORDER BY date desc limit ?)",
                        selectionArgs);
                // Registering on MESSAGE_URI means the cursor refreshes when a change is notified
                // on that URI, not on the request URI.
                messagecursor_new.setNotificationUri(getContext().getContentResolver(), DabooMessage.MESSAGE_URI);
                return messagecursor_new;
            }
            case INDEX_QUERY_MESSAGES_FROM_DATE: {
                // selectionArgs must be {convId, date, limit}; this gives the oldest date among
                // the next N messages strictly older than the given date, so the boundary for each
                // older page can be found.
                Cursor messagecursor_more=db.rawQuery("select min(date) as min_date from (select date from messages where  convId=? AND mime_type not in ('action/friend','application/coupon','action/getGift','action/invitegroup') and date < ? ORDER BY date desc limit ?)",
                        selectionArgs);
                messagecursor_more.setNotificationUri(getContext().getContentResolver(), DabooMessage.MESSAGE_URI);
                return messagecursor_more;
            }

            case INDEX_QUERY_MESSAGES: {
                // selectionArgs must hold at least conversation id and limit; a null or shorter
                // array throws here.
                String convId=selectionArgs[0];
                String limitcount=selectionArgs[1];
                String max_date="";
                // The third argument, a lower date bound, is optional.
                if(selectionArgs.length>=3){
                    max_date=selectionArgs[2];
                }
                Cursor messagecursor =null;
                // An empty bound or the literal text "null" takes the newest limit rows and then
                // flips them to oldest first; e.g. limit 20 over 50 messages returns messages 31
                // to 50 in ascending order.
                if(TextUtils.isEmpty(max_date)||max_date.equals("null") ){
                    messagecursor=db.rawQuery(
                            "select b.* from (select * from messages where convId=? AND mime_type not in ('action/friend','application/coupon','action/getGift','action/invitegroup') ORDER BY date desc,_id ASC limit ?) b order by date asc,_id asc",new String[]{convId,limitcount});
                }else{
                    // With a bound, every message from that date onward is returned with no limit,
                    // so a boundary date such as a min_date from the queries above brings back
                    // exactly that window.
                    messagecursor=db.rawQuery(
                            "select * from messages where convId=? AND mime_type not in ('action/friend','application/coupon','action/getGift','action/invitegroup') AND date >= ? order by date asc,_id asc",new String[]{convId,max_date});
                }

                messagecursor.setNotificationUri(getContext().getContentResolver(), DabooMessage.MESSAGE_URI);
                return messagecursor;
            }
            case INDEX_THREADS: {
                table = "threads";
                break;
            }
            // Messages
            case INDEX_MESSAGES: {
                table = "messages";
                // With no sort order given, messages come newest first.
                if (sortOrder == null) {
                    sortOrder = "date DESC";
                }
                break;
            }
            case INDEX_MESSAGES_ID: {
                table = "messages";
                // The caller's selection and args are replaced; ".../messages/42" becomes "_id =
                // ?" with "42".
                selection = "_id = ?";
                String id = String.valueOf( ContentUris.parseId(uri) );
                selectionArgs = new String[] {id};
                if (sortOrder == null) {
                    sortOrder = "date DESC";
                }
                break;
            }


            // Query optimizations
            case INDEX_QUERY_THREADS: {
                // Subquery m groups non-groupchathint messages by peer, the receiver when sender
                // is 'SELF' and the sender otherwise, keeping latest date, total count and unread
                // count (read not 1). Subquery n finds the row with that peer and date to fetch
                // its columns. The left join keeps threads with no messages, newConvDate falls
                // back to ConvDate, and a.stick desc puts pinned threads first.
                String sq="select b.*,a.* ,case when b.date is not null then b.date else a.ConvDate end as newConvDate from " +
                        "threads a left outer join " +
                        "(select m.*,n.sender,n.receiver,n.body,n.mime_type,n.voice_status,n.type,n.contact_name,n.contact_icon,n.group_name,n.group_icon,n.group_hint_type,n.group_member_id " +
                        "from(select rowid as _id,read,case when sender='SELF' then receiver else sender end as message_ordering,max(date) as date,min(read) as read,count(date) as counter,sum(case read when 1 then 0 else 1 end) as unreadcounter from messages where mime_type not in('groupchathint') group by message_ordering) m," +
                        "(select sender,receiver,body,type,mime_type,voice_status,date,contact_name,contact_icon,group_name,group_icon,group_hint_type,group_member_id,case when sender='SELF' then receiver else sender end as message_ordering from messages where mime_type not in('groupchathint')) n where m.date=n.date and m.message_ordering=n.message_ordering) " +
                        "b on a.msg_thread = b.message_ordering " +
                        "group by a.msg_thread " +
                        "order by a.stick desc,newConvDate desc";
                // The caller's projection, selection, args and sort order are ignored here.
                Cursor cursor= db.rawQuery(sq, null);
                cursor.setNotificationUri(getContext()
                        .getContentResolver(), DabooMessage.MESSAGE_URI);
                return cursor;
            }


            default: {
                throw new IllegalArgumentException(UNKNOWN_URI_LOG + uri);
            }
        }


        // groupBy and having stay null on this path, so only the caller's projection, selection
        // and sort shape the result.
        Cursor cursor = db.query(table, projection, selection, selectionArgs, groupBy, having, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), regUri);
        return cursor;
    }

    /**
     * Prepares text for a LIKE pattern that uses "/" as its ESCAPE character, doubles single
     * quotes and turns the literal marker ".^jing^." into "#"; e.g. "50%_a" becomes "50/%/_a".
     */
    public static String sqliteEscape(String keyWord) {
        keyWord = keyWord.replace(".^jing^.", "#");
        // Slashes must be doubled before any other replacement adds its own "/", or those escape
        // slashes would be doubled too.
        keyWord = keyWord.replace("/", "//");
        keyWord = keyWord.replace("'", "''");
        keyWord = keyWord.replace("[", "/[");
        keyWord = keyWord.replace("]", "/]");
        keyWord = keyWord.replace("%", "/%");
        keyWord = keyWord.replace("&", "/&");
        keyWord = keyWord.replace("_", "/_");
        keyWord = keyWord.replace("(", "/(");
        keyWord = keyWord.replace(")", "/)");
        return keyWord;
    }

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		String table = null;
		Uri baseInsertedUri = uri;
		// Only whole-table URIs are accepted; inserting on ".../messages/5" throws.
		switch (URI_MATCHER.match(uri)) {
		// Threads
		case INDEX_THREADS: {
			table = "threads";
			break;
		}
		// Messages
		case INDEX_MESSAGES: {
			table = "messages";
			break;
		}
		default: {
			throw new IllegalArgumentException(UNKNOWN_URI_LOG + uri);
		}
		}

		if (table != null) {

			ContentValues values;
			if (initialValues != null) {
				// Copying means the caller's ContentValues object is never written to by the
				// insert.
				values = new ContentValues(initialValues);
			} else {
				values = new ContentValues();
			}
			// Insert the initial values into the database.
			long rowId = db.insert(table, null, values);
			// Was insertion successful?
			if (baseInsertedUri != null && rowId >= 0) {

				// If so, append the id to the base insert URI to create a
				// URI referring to the newly created row,
				// notify all observers of the change to the cursor adapter
				// can update, and return the complete new insert URI.
				Uri retUri = ContentUris.withAppendedId(baseInsertedUri, rowId);
				// The returned URI is the base URI with the new row id appended, e.g.
				// ".../messages" plus 17 gives ".../messages/17".
				getContext().getContentResolver().notifyChange(retUri, null);
				return retUri;
			} else {

				// Throw an exception if the insertion failed for any reason.
				throw new SQLException("Failed to insert row into " + uri);
			}

		} else {

			// If no table is defined, fail with an exception, the code is
			// inconsistent.
			throw new IllegalArgumentException(UNKNOWN_URI_LOG + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		String table = null;

		switch (URI_MATCHER.match(uri)) {
		// Threads
		case INDEX_THREADS: {
			table = "threads";
			// A positive stick is stored as the current maximum plus one, e.g. max 3 gives 4, so
			// the most recently pinned thread ranks highest; 0 or below is stored unchanged.
			if (values
					.containsKey("stick")) {
				int s = values
						.getAsInteger("stick");

				// stick>0表示更新最新顶置状态
				if (s > 0) {
					values.put("stick", getMaxStick(db) + 1);
				}
				// stick=0表示清除顶置
			}
			break;
		}
		// Messages
			case INDEX_MESSAGES: {
				table = "messages";
				break;
			}
            case INDEX_MESSAGES_ID: {
                table = "messages";
                where = "_id = ?";
                String id = String.valueOf(ContentUris.parseId(uri));
                whereArgs = new String[] {id};
                break;
            }
			default: {
			throw new IllegalArgumentException(UNKNOWN_URI_LOG + uri);
		}
		}

		if (table != null) {

			// Observers are notified even when no row matched, and the count of changed rows is
			// returned.
			int count = db.update(table, values, where, whereArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			return count;
		} else {

			throw new IllegalArgumentException(UNKNOWN_URI_LOG + uri);
		}
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		String table = null;

		switch (URI_MATCHER.match(uri)) {
		// Threads
		case INDEX_THREADS: {
			table = "threads";
			break;
		}
		// Messages
			case INDEX_MESSAGES: {
				table = "messages";
				break;
			}
            case INDEX_MESSAGES_ID: {
                table = "messages";
                where = "_id = ?";
                String id = String.valueOf(ContentUris.parseId(uri));
                whereArgs = new String[] {id};
                break;
            }
			default: {
			throw new IllegalArgumentException(UNKNOWN_URI_LOG + uri);
		}
		}

            if (table != null) {

                // With a null where on a table URI, every row of that table is deleted.
                int count = db.delete(table, where, whereArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                return count;
            } else {

                throw new IllegalArgumentException(UNKNOWN_URI_LOG + uri);
            }
    }



	/**
	 * Returns the highest stick in threads, or 0 when the query fails or the table is empty, since
	 * max over no rows is NULL and reads back as 0. The lock only keeps calls to this method from
	 * running at once.
	 */
	public int getMaxStick(SQLiteDatabase db) {
		Cursor cursor = null;
		int maxstick = 0;
		synchronized (this) {
			try {
				cursor = db.rawQuery("select max(stick) from threads",
                        null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				maxstick = cursor.getInt(0);
			}
			if (cursor != null) {
				cursor.close();
			}
			return maxstick;
		}
	}

	
}
