/*
 * Describes one row of the threads table as a set of BaseDataItem columns. init creates one item
 * per column, keeps a field for each, and adds every item to the inherited allData list. The typed
 * getters and setters read and write those items as strings, and parse the stick and notification
 * values as ints. getTableCreateString and getTableInsertString walk the names from getNameMap to
 * build SQL text, so both follow whatever columns are registered.
 */
package com.tellator.buyplus.db;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public class ThreadsInfo extends BasicDataInfo implements Serializable {
    public static final String TABLE_THREADS_NAME = "threads";
    /**
     * Content URI for the table, derived from the table name by DBConstants.
     */
    public static final Uri THREADS_URI = DBConstants.getTableUrl(TABLE_THREADS_NAME);
    
    /**
     * Column names: each is given to one BaseDataItem in init and becomes one column in the
     * generated SQL.
     */
    public static final String THREAD_MSG = "msg_thread";
    public static final String THREAD_STICK = "stick";
    public static final String THREAD_NOTIFICATION = "notification";
    public static final String THREAD_DRAFT = "draft";
    public static final String THREAD_TYPE = "convType";
    public static final String THREAD_CONVID = "ConId";
    public static final String THREAD_NAME = "ConvName";
    public static final String THREAD_ICON = "ConvIcon";
    public static final String THREAD_DATE = "ConvDate";
    
    private BaseDataItem threadType;
    private BaseDataItem threadMsg;
    private BaseDataItem threadStick;
    private BaseDataItem threadNotification;
    private BaseDataItem threadDraft;
    private BaseDataItem threadConvId;
    private BaseDataItem threadConvName;
    private BaseDataItem threadConvIcon;
    private BaseDataItem threadConvDate;
    
    
    /**
     * Values for the stick column; init passes CHATSETTTING_STICK_DEFAULT, as a string, when it
     * creates that item.
     */
    public static final int CHATSETTTING_STICK_DEFAULT = 0;
    public static final int CHATSETTTING_STICK_TOP = 1;
    
    /**
     * Values for the notification column; init passes SHOW_NOTIVICATION_DEFAULT, as a string, when
     * it creates that item.
     */
    public static final int SHOW_NOTIVICATION_DEFAULT = 0;
    public static final int SHOW_NOTIVICATION_YES = 1;
    public static final int SHOW_NOTIVICATION_NO = 2;
    public static final int SHOW_NOTIVICATION_GROUP_DEFAULT = 3;
    
    public ThreadsInfo(){
        init();
    }
    /**
     * init runs before fromCursor, so all items exist and are in allData when the cursor is
     * applied.
     */
    public ThreadsInfo(Cursor cursor){
        init();
        fromCursor(cursor);
    }
    /**
     * Stick and notification items are built with their default constants as strings; all other
     * items are built with empty strings.
     */
    private void init() {
        threadMsg = new BaseDataItem("", THREAD_MSG, "");
        threadStick = new BaseDataItem(String.valueOf(CHATSETTTING_STICK_DEFAULT), THREAD_STICK, "");
        threadNotification = new BaseDataItem(String.valueOf(SHOW_NOTIVICATION_DEFAULT), THREAD_NOTIFICATION, "");
        threadDraft = new BaseDataItem("", THREAD_DRAFT, "");
        threadType = new BaseDataItem("", THREAD_TYPE, "");
        threadConvId = new BaseDataItem("", THREAD_CONVID, "");
        threadConvName = new BaseDataItem("", THREAD_NAME, "");
        threadConvIcon = new BaseDataItem("", THREAD_ICON, "");
        threadConvDate = new BaseDataItem("", THREAD_DATE, "");
        
        allData.add(threadMsg);
        allData.add(threadStick);
        allData.add(threadNotification);
        allData.add(threadDraft);
        allData.add(threadType);
        allData.add(threadConvId);
        allData.add(threadConvName);
        allData.add(threadConvIcon);
        allData.add(threadConvDate);
    }
    
    public String getType() {
        return threadType.toString();
    }
    public void setType(String threadType) {
        this.threadType.setData(threadType);
    }
    
    public String getThreadMsg() {
        return threadMsg.toString();
    }
    public void setThreadMsg(String threadMsg) {
        this.threadMsg.setData(threadMsg);
    }
    
    /**
     * Integer.valueOf throws NumberFormatException if the item's text is not a decimal integer,
     * for example an empty string.
     */
    public int getThreadStick() {
        return Integer.valueOf(threadStick.toString());
    }
    public void setThreadStick(int threadStick) {
        this.threadStick.setData(String.valueOf(threadStick));
    }
    
    /**
     * Parses the same way as getThreadStick; the expected values are the SHOW_NOTIVICATION
     * constants.
     */
    public int getThreadNotification() {
        return Integer.valueOf(threadNotification.toString());
    }
    public void setThreadNotification(int threadNotification) {
        this.threadNotification.setData(String.valueOf(threadNotification));
    }
    
    public String getThreadDraft() {
        return threadDraft.toString();
    }
    public void setThreadDraft(String threadDraft) {
        this.threadDraft.setData(threadDraft);
    }
    
    public String getThreadConvId() {
        return threadConvId.toString();
    }
    public void setThreadConvId(String threadConvId) {
        this.threadConvId.setData(threadConvId);
    }
    
    public String getThreadConvDate() {
        return threadConvDate.toString();
    }
    public void setThreadConvDate(String threadConvDate) {
        this.threadConvDate.setData(threadConvDate);
    }
    
    /**
     * Builds a CREATE TABLE IF NOT EXISTS statement with one column per name in getNameMap:
     * ConvDate becomes INTEGER and every other column becomes TEXT. Each column is followed by a
     * comma, and the last comma is dropped. For example, 'msg_thread TEXT,ConvDate INTEGER,'
     * becomes 'msg_thread TEXT,ConvDate INTEGER' before ');' is appended.
     */
    public String getTableCreateString() {
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("CREATE TABLE IF NOT EXISTS ");
        strBuf.append(TABLE_THREADS_NAME + " (");
        Set<String> names = getNameMap().keySet();
        for(String key : names) {
            strBuf.append(key);
            if(key.equals(THREAD_DATE)) {
                strBuf.append(" INTEGER");
            }else {
                strBuf.append(" TEXT");
            }
            strBuf.append(",");
        }
        // With no names, the last character is the opening parenthesis, which must stay.
        if(names.size() > 0) {
            strBuf.deleteCharAt(strBuf.length() - 1);
        }
        strBuf.append(");");
        return strBuf.toString();
    }
    
    /**
     * Builds an insert statement from a fresh ThreadsInfo. The six arguments supply the values of
     * their matching columns. Every other column takes its item's stored data, or the word null
     * when that data is empty. Values are written exactly as given, so any quoting a value needs
     * must already be in the argument.
     */
    public static String getTableInsertString(String messageid,String convId,String convType,String convName,String convIcon,String notification) {
        ThreadsInfo info = new ThreadsInfo();
        StringBuffer strBuf = new StringBuffer();
        StringBuffer colBuf = new StringBuffer();
        StringBuffer valuesBuf = new StringBuffer();
        strBuf.append("insert into ");
        strBuf.append(TABLE_THREADS_NAME);
        
        Map<String, BaseDataItem> datas = info.getNameMap();
        // Keys with empty names are skipped in both lists, which keeps column and value positions
        // aligned.
        for(String key : datas.keySet()) {
            if(!TextUtils.isEmpty(key)) {
            	
            	if(key.equals(THREAD_MSG)) {
            		valuesBuf.append(messageid);
            	}  else if(key.equals(THREAD_CONVID)) {
            		valuesBuf.append(convId);
            	} else if(key.equals(THREAD_TYPE)) {
            		valuesBuf.append(convType);
            	} else if(key.equals(THREAD_NAME)) {
            		valuesBuf.append(convName);
            	} else if(key.equals(THREAD_ICON)) {
            		valuesBuf.append(convIcon);
            	} else if(key.equals(THREAD_NOTIFICATION)) {
            		valuesBuf.append(notification);
            	} else {
            		String data = datas.get(key).getData();
            		if(!TextUtils.isEmpty(data)) {
            			valuesBuf.append(data);
            		} else {
            			valuesBuf.append("null");
            		}
            	}
            	
            	// Each column and each value gets a trailing comma here; the last one is trimmed
            	// once after the loop.
            	colBuf.append(key);
                colBuf.append(",");
                valuesBuf.append(",");
            }
        }
        if(datas.keySet().size() > 0) {
            colBuf.deleteCharAt(colBuf.length() - 1);
            valuesBuf.deleteCharAt(valuesBuf.length() - 1);
        }
        // Trace for columns msg_thread and ConId with messageid m1 and convId c1: the result is
        // 'insert into threads (msg_thread,ConId )  values(m1,c1);'.
        strBuf.append(" (");
        strBuf.append(colBuf);
        strBuf.append(" ) ");
        strBuf.append(" values(");
        strBuf.append(valuesBuf);
        strBuf.append(");");
        return strBuf.toString();
    }
}
