/*
 * Builds the conversation list. getAll runs one grouped join of MessageThreads and Messages and
 * copies each result row into a new LastMessageThread that is never saved, carrying the newest
 * message, its status and the thread's unread count. getUnreadSummary adds those counts into one
 * line of text, and getStatusIconRes picks the delivery icon for the last message.
 */
package com.syberen.smartcall.tables;

import android.database.Cursor;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.syberen.smartcall.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Table(id = "_id", name = "LastMessageThreads")
public class LastMessageThread extends Model {
	/**
	 * Holds the MessageThreads _id of the thread, not this model's own id.
	 */
	@Column(index = true, name = "thread_id")
	public long threadID;

    @Column(index = true, name = "my_number")
    public String myNumber;

	@Column(name = "my_name")
    public String myName;
	
	@Column(index = true, name = "his_number")
    public String hisNumber;

	@Column(name = "his_name")
    public String hisName;

	@Column(index = true, name = "timestamp")
    public Date timestamp;

    @Column(name = "lastmessage")
    public String lastmessage;
    
    @Column(name = "lastmessage_type")
    public int lastMessageType;
    
    @Column(name = "lastmessage_status")
    public int lastMessageStatus;

    @Column(name = "lastmessage_is_user_message")
    public boolean isLastUserMessage;
    
    @Column(name = "unread_count")
    public int unreadcount;
    
    @Column(index = true, name = "his_number_type")
    public int hisNumberType;   

    /**
     * Received messages get 0 (no icon), as does any status outside 0 to 5. Status 5, shown as
     * "Scheduled" in MessageItem.getStatusText, reuses the sending icon.
     */
    public int getStatusIconRes()
    {
		int res = 0;
	
    	if(isLastUserMessage)
    	{
    		if (lastMessageStatus == 0)
    		{
    			res = R.drawable.chat_sending_60px;
    		}
    		else if (lastMessageStatus == 1)
    		{
    			res = R.drawable.chat_sent_60px;
    		}
    		else if (lastMessageStatus == 2)
    		{
    			res = R.drawable.chat_failed_60px;
    		}
    		else if (lastMessageStatus == 3)
    		{
    			res = R.drawable.chat_delivered_60px;
    		}
    		else if (lastMessageStatus == 4)
    		{
    			res = R.drawable.chat_read_60px;
    		}
    		else if (lastMessageStatus == 5)
    		{    			
    			res = R.drawable.chat_sending_60px;
    		}
    	}
    	
    	return res;
    }
    
    public static List<LastMessageThread> getAll() {
    	List<LastMessageThread> MessageThreadList = null;
    	

    	// GROUP BY thread._id gives one row per thread, and the inner join leaves out threads with
    	// no messages. unread_count counts received messages (is_user_message=0) whose status is
    	// not 4. Example: 3 received messages, one of them read, plus 2 sent gives 2. As max() is
    	// the only min or max aggregate, SQLite takes the other message columns from the row with
    	// the newest timestamp.
    	From fromBuilder = new Select(
    			"thread.*", 
    			"message.message as lastmessage", 
    			"message.message_type as lastmessage_type", 
    			"message.is_user_message as lastmessage_is_user_message", 
    			"message.message_status as lastmessage_status", 
    			"max(message.timestamp) as timestamp",
    			"thread.his_number_type as his_number_type",
    			"(sum(case when (message.message_status != 4 and message.is_user_message=0) then 1 else 0 end)) as unread_count")
        .from(MessageThread.class)
        .as("thread")
        .innerJoin(MessageItem.class)
        .as("message")
        .on("thread._id = message.message_thread")
        .groupBy("thread._id")
        .orderBy("message.timestamp desc");
        
    	// The result columns mix two tables with computed aliases, so the SQL from the builder
    	// runs on the raw database and each column is read by name.
    	MessageThreadList = new ArrayList<LastMessageThread>();
    	Cursor cusor = Cache.openDatabase().rawQuery(fromBuilder.toSql(), fromBuilder.getArguments());
    	try
    	{
    		while(cusor.moveToNext()) {
    	    	LastMessageThread msgThread = new LastMessageThread();
    	    	// Only thread.* supplies an _id column, because the message columns are all
    	    	// aliased, so this is the thread's id.
    	    	msgThread.threadID = cusor.getLong(cusor.getColumnIndexOrThrow("_id"));
    	    	msgThread.hisName = cusor.getString(cusor.getColumnIndexOrThrow("his_name"));
    	    	msgThread.hisNumberType = cusor.getInt(cusor.getColumnIndexOrThrow("his_number_type"));
    	    	msgThread.hisNumber = cusor.getString(cusor.getColumnIndexOrThrow("his_number"));
    	    	msgThread.myName = cusor.getString(cusor.getColumnIndexOrThrow("my_name"));
    	    	msgThread.myNumber = cusor.getString(cusor.getColumnIndexOrThrow("my_number"));
    	    	msgThread.lastmessage = cusor.getString(cusor.getColumnIndexOrThrow("lastmessage"));
    	    	// Dates are stored as milliseconds since the epoch, so the newest timestamp is
    	    	// rebuilt into a Date from that long.
    	    	msgThread.timestamp = new Date(cusor.getLong(cusor.getColumnIndexOrThrow("timestamp")));
    	    	msgThread.unreadcount = cusor.getInt(cusor.getColumnIndexOrThrow("unread_count"));
    	    	msgThread.lastMessageStatus = cusor.getInt(cusor.getColumnIndexOrThrow("lastmessage_status"));
    	    	msgThread.lastMessageType = cusor.getInt(cusor.getColumnIndexOrThrow("lastmessage_type"));
    	    	// Booleans are stored as integers, so any value above 0 counts as true.
    	    	msgThread.isLastUserMessage = cusor.getInt(cusor.getColumnIndexOrThrow("lastmessage_is_user_message"))>0;
    	    	
    	    	MessageThreadList.add(msgThread);
    	    }
    	}
    	finally
    	{
    		// Runs even when a column lookup throws, so the cursor is closed on every path.
    		if(cusor != null && !cusor.isClosed())
    		{
    			cusor.close();
    		}
    	}
    	
    	return MessageThreadList;
    }
    
    /**
     * Runs the full getAll query on each call. Threads with 2, 0 and 3 unread give "5 unread
     * messages from 2 chats"; with no threads it gives "0 unread messages from 0 chats".
     */
    public static String getUnreadSummary() {    	
    	List<LastMessageThread> lstMsgThread = getAll();
    	int totalUnreadMessage = 0, totalUnreadThread = 0;
    	for(LastMessageThread msgThread : lstMsgThread)
    	{
    		if(msgThread.unreadcount > 0)
    		{
    			totalUnreadMessage += msgThread.unreadcount;
    			totalUnreadThread += 1;
    		}
    	}
    	return totalUnreadMessage + " unread messages from " + totalUnreadThread + " chats";
    }
}
