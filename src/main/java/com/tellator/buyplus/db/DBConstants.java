/*
 * Holds the content provider authority, the content URIs built from it, and the raw SQL used to
 * list conversation threads and page through a conversation's messages. The message queries share
 * one filter: a convId and a list of excluded mime types.
 */
package com.tellator.buyplus.db;

import android.net.Uri;

public class DBConstants{

	public static final String AUTHORITY = "com.buyplus.im.db";
	public static final String QUERY_KEY_SEARCH_STRING = AUTHORITY + "/query/all/";
	public static final String SEARCH_STRING = "content://" + QUERY_KEY_SEARCH_STRING;
	
    public static final String SQL_URI_MATCH_QUERY_CONTACT_KEY = "query/all/*";
    
    public static final String SQL_URI_MATCH_QUERY_THREADS = "querythreads";
    public static final String SQL_URI_MATCH_QUERY_MESSAGES = "querymessages";
    public static final String SQL_URI_MATCH_QUERY_MESSAGES_FROM_NOW = "querymessageselect";
    public static final String SQL_URI_MATCH_QUERY_MESSAGES_FROM_DATE = "querymessagemoreselect";

    
	/**
	 * Subquery m groups messages by partner (receiver when sender is 'SELF', else sender),
	 * skipping groupchathint, and takes the latest date, the count and the count of rows whose
	 * read is not 1. Joining m to n on partner and date pulls in that latest message's columns.
	 * The left join keeps threads without messages, whose newConvDate falls back to ConvDate;
	 * higher stick values sort first, then newest.
	 */
	public static final String SQL_QUERY_THREAD = "select b.*,a.* ,case when b.date is not null then b.date else a.ConvDate end as newConvDate from threads a" 
			+ " left outer join (select m.*,n.sender,n.receiver,n.body,n.mime_type,n.voice_status,n.type,n.contact_name,n.contact_icon,n.group_name,n.group_icon,n.group_hint_type,n.group_member_id from" + 
			 "(select rowid as _id,read,case when sender='SELF' then receiver else sender end as message_ordering,max(date) as date,min(read) as read,count(date) as counter,sum(case read when 1 then 0 else 1 end) as unreadcounter from messages where mime_type not in('groupchathint') group by message_ordering) m,"+ 

			 "(select sender,receiver,body,type,mime_type,voice_status,date,contact_name,contact_icon,group_name,group_icon,group_hint_type,group_member_id,case when sender='SELF' then receiver else sender end as message_ordering from messages where mime_type not in('groupchathint')) n" + 
			 " where m.date=n.date and m.message_ordering=n.message_ordering) b" +
					
			" on a.msg_thread = b.message_ordering" +
			" group by a.msg_thread order by a.stick desc,newConvDate desc"
			;
	public static final Uri URI_QUERY_THREADS = getTableUrl(SQL_URI_MATCH_QUERY_THREADS);

	/**
	 * Returns the oldest date among the newest N messages of a conversation. With N 20, that date
	 * is the lower bound for SQL_QUERY_MESSAGES2_BY_DATE, which then loads those 20 plus any
	 * others sharing the same date, oldest first.
	 */
	public static final String SQL_QUERY_OLDEST_MESSAGES_FROM_NOW = "select min(date) as min_date from (select date from messages where  convId=? AND mime_type not in ('action/friend','application/coupon','action/getGift','action/invitegroup') ORDER BY date desc limit ?)";
	/**
	 * Same bound for the page before a given date, used to load older messages.
	 */
	public static final String SQL_QUERY_OLDEST_MESSAGES_FROM_DATE = "select min(date) as min_date from (select date from messages where  convId=? AND mime_type not in ('action/friend','application/coupon','action/getGift','action/invitegroup') and date < ? ORDER BY date desc limit ?)";
	/**
	 * Takes the newest N rows and reorders them oldest first for display.
	 */
	public static final String SQL_QUERY_MESSAGES_BY_COUNT = "select b.* from (select * from messages where convId=? AND mime_type not in ('action/friend','application/coupon','action/getGift','action/invitegroup') ORDER BY date desc,_id ASC limit ?) b order by date asc,_id asc";
	public static final String SQL_QUERY_MESSAGES2_BY_DATE = "select * from messages where convId=? AND mime_type not in ('action/friend','application/coupon','action/getGift','action/invitegroup') AND date >= ? order by date asc,_id asc";
																							
	public static final Uri URI_QUERY_MESSAGES_DISPLAY = getTableUrl(SQL_URI_MATCH_QUERY_MESSAGES);

	public static final String MIN_DATE = "min_date";
	public static final String MESSAGES_SELECTION = "convId=? AND mime_type not in ('action/friend','application/coupon','action/getGift','action/invitegroup')";
	/**
	 * Matches inbox rows by sender, and queued, failed and sent rows by receiver.
	 */
	public static final String MESSAGES_THREAD_SELECTION = "(sender=? AND type IN ("+ Integer.toString(DabooMessage.MESSAGE_TYPE_INBOX)+") ) OR (" +
																	"receiver=? AND type IN ("+ Integer.toString(DabooMessage.MESSAGE_TYPE_QUEUED)+", "+ Integer.toString(DabooMessage.MESSAGE_TYPE_FAILED)+", "+ Integer.toString(DabooMessage.MESSAGE_TYPE_SENT)+") )";

    public static Uri getTableUrl(String tableName) {
        return Uri.parse("content://" + AUTHORITY + "/" + tableName);
    }
    
	public static final Uri INSERTCPKCONCAT_URI = getTableUrl("insertcpkcontact");
    /**
     * These path segments equal SQL_URI_MATCH_QUERY_MESSAGES_FROM_NOW and
     * SQL_URI_MATCH_QUERY_MESSAGES_FROM_DATE.
     */
    public static final Uri URI_QUERY_MESSAGES_DISPLAY_FROM_NOW = getTableUrl("querymessageselect");
    public static final Uri URI_QUERY_MESSAGES_DISPLAY_FROM_DATE = getTableUrl("querymessagemoreselect");
}
