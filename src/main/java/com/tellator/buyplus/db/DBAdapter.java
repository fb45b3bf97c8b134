/*
 * Defines the local SQLite schema: a messages table with two indexes, a threads table built from
 * ThreadsInfo, and a trigger that adds a thread row for each new conversation partner.
 * DatabaseHelper creates all of it on first open, under the name DBConstants.AUTHORITY at version
 * 1. onUpgrade only logs, so raising the version alters no schema.
 */
package com.tellator.buyplus.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBAdapter {
    private static final String THIS_FILE = "JIUWU_IM_DB";

    public static class DatabaseHelper extends SQLiteOpenHelper {
    	
        public DatabaseHelper(Context context) {
            super(context, DBConstants.AUTHORITY, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The messages table is created before the indexes that refer to it.
            db.execSQL(TABLE_MESSAGES_CREATE);
            ThreadsInfo threads = new ThreadsInfo();
            db.execSQL(threads.getTableCreateString());
            // The partner key is the receiver when sender is 'SELF' and the sender otherwise. For
            // example, sender 'SELF' with receiver 'u1' inserts a thread for 'u1' only if threads
            // has no msg_thread 'u1'. The notification setting is the group default when convType
            // equals the Group code as text, and the single default otherwise.
            db.execSQL(TRIGGERTHREADS);
            db.execSQL(createMessageDateIndex);
            db.execSQL(createMessageIdIndex);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(THIS_FILE, "Upgrading database from version " + oldVersion + " to " + newVersion);
        }

        /**
         * Utility method that makes an upgrade to add a new column
         */
        private static void addColumn(SQLiteDatabase db, String table, String columName, String columType) {
            // Names and type are concatenated into the statement as given, e.g. ("messages",
            // "times", "INTEGER") gives "ALTER TABLE messages ADD times INTEGER".
            db.execSQL("ALTER TABLE " + table + " ADD " + columName + " " + columType);
        }
    }

	private static final int DATABASE_VERSION = 1;

	/**
	 * Removes the thread trigger by name.
	 */
	private static final String DROPTRIGGER = "drop trigger insert_threads_on_insert_messages";
	
	/**
	 * Columns with defaults: voice_play_status 0, avos_msg_date -1, times 0, small_pic_status 1;
	 * the others are null unless given.
	 */
	private static final String TABLE_MESSAGES_CREATE =	 
		 "CREATE TABLE IF NOT EXISTS messages (" + 
		 "_id INTEGER PRIMARY KEY AUTOINCREMENT," + 
		 "sender TEXT," + 
		 "receiver TEXT," + 
		 "globalMsgId TEXT," + 
		 "convId TEXT," + 
		 "convType TEXT,"+
		 "contact_name TEXT,"+
		 "contact_icon TEXT,"+
		 "contact_identity TEXT,"+
		 "group_hint_type TEXT," +	
		 "group_member_id TEXT," +	
		 "body TEXT,"+ 
		 "mime_type TEXT," + 
		 "type INTEGER,"+ 
		 "date INTEGER,"+ 
		 "read BOOLEAN," + 
		 "voice_status INTEGER," + 
		 "voice_play_status INTEGER default 0," + 
		 "group_name TEXT," + 
		 "group_icon TEXT," +
		 "avos_msg_id TEXT," +
		 "avos_msg_date INTEGER default -1," +
		 "times INTEGER default 0," +
		 "privateread BOOLEAN,"+
		 "small_pic_status INTEGER default 1"+
		 ");"; 
		 
	private static final String createMessageDateIndex = "CREATE INDEX message_date_index ON messages(date)";
	private static final String createMessageIdIndex = "CREATE INDEX message_id_index ON messages(_id)";

	// Adds a thread row for the conversation partner when the first message to or from them is inserted
	private static final String TRIGGERTHREADS = "create trigger if not exists insert_threads_on_insert_messages "
			+ "after insert on messages when (case when new.sender='SELF' then new.receiver else new.sender end) "
			+ "not in(" 
			+ "select msg_thread"
			+ " from threads" 
			+ " where msg_thread=(case when new.sender='SELF' then new.receiver else new.sender end)) "
			+ "begin "
			+  ThreadsInfo.getTableInsertString(
					"case when new.sender='SELF' then new.receiver else new.sender end",
					"new.convId",
					"new.convType",
					"new.contact_name",
					"new.contact_icon",
					"case when new.convType='" + String.valueOf(ConvType.Group.getValue()) + "' then '" + String.valueOf(ThreadsInfo.SHOW_NOTIVICATION_GROUP_DEFAULT) + "' else '" + String.valueOf(ThreadsInfo.SHOW_NOTIVICATION_DEFAULT) + "' end"
							)
			+ " end;";
}
