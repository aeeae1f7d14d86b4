/*
 * ActiveAndroid model for the Messages table. Each row points to its MessageThread through
 * message_thread, declared ON DELETE and ON UPDATE CASCADE. "Unread" throughout means received
 * (is_user_message = 0) with a status other than 4 (Read); the listing, counting and
 * notification-summary queries all share that filter, and markThreadRead moves delivered rows to
 * Read. The private fields that are not columns hold list display state only and are never
 * persisted.
 */
package com.syberen.smartcall.tables;

import android.content.Context;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.syberen.smartcall.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import unnamed.AppUtils;
import unnamed.PhoneNumberFormatter;

@Table(id = "_id", name = "Messages")
public class MessageItem extends Model {
    /**
     * Kept apart from the row's _id; findByIdAndNumber matches on it within one thread.
     */
    @Column(index = true, name = "message_id")
    public long messageID;
	
	@Column(onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE, name = "message_thread")
    public MessageThread messageThread;	
	
    @Column(name = "message")
    public String message;

    @Column(name = "is_user_message")
    public boolean isUserMessage;
    
    /**
     * Status codes 0 to 5 mean Sending, Sent, Failed, Delivered, Read and Scheduled, as
     * getStatusText spells out.
     */
    @Column(index = true, name = "message_status")
    public int messageStatus;
    
    @Column(index = true, name = "message_type")
    public int messageType;

	@Column(index = true, name = "timestamp")
    public Date timestamp;
    
    @Column(index = true, name = "message_notes")
    public String messageNotes;

    /**
     * Not columns, so these values are lost whenever a row is loaded again from the database.
     */
    private int callIcon;
    private int actionIcon;
    private String photoUri;
    private String duration;
    private String clientType;
    private String time;
    private boolean selected;

    /**
     * Any status outside 0 to 5 gives an empty string.
     */
    public String getStatusText()
    {
    	String res = "";
    	if (messageStatus == 0)
    		res = "Sending";
    	else if (messageStatus == 1)
    		res = "Sent";
    	else if (messageStatus == 2)
    		res = "Failed";
    	else if (messageStatus == 3)
    		res = "Delivered";
    	else if (messageStatus == 4)
    		res = "Read";
    	else if (messageStatus == 5)
    		res = "Scheduled";
    	
    	return res;
    }
    
    public MessageItem() {
		super();		
    }	

    /**
     * The result depends on the chain alone: statuses 0 to 5 map to icons, with 5 sharing the
     * sending icon, and any other value gives 0.
     */
    public int getStatusIconRes()
    {
    	int res = 0;
    	
    		res = R.drawable.chat_sending_60px;
    	
    		if (messageStatus == 0)
    		{
    			res = R.drawable.chat_sending_60px;
    		}
    		else if (messageStatus == 1)
    		{
    			res = R.drawable.chat_sent_60px;
    		}
    		else if (messageStatus == 2)
    		{
    			res = R.drawable.chat_failed_60px;
    		}
    		else if (messageStatus == 3)
    		{
    			res = R.drawable.chat_delivered_60px;
    		}
    		else if (messageStatus == 4)
    		{
    			res = R.drawable.chat_read_60px;
    		}
    		else if (messageStatus == 5)
    		{
    			res = R.drawable.chat_sending_60px;
    		}
    		else
    		{
    			res = 0;
    		}
    	
    	return res;
    }
    
    public static MessageItem findById(long id) {
    	return new Select().from(MessageItem.class).where("_id = ?", id).executeSingle();
    }
    
    /**
     * The thread is looked up by hisNumber normalized the way findOrCreate stores it; no thread
     * gives null. If several messages in the thread share message_id, the newest is returned.
     */
    public static MessageItem findByIdAndNumber(long message_id, String hisNumber) {
    	MessageThread oMessageThread = MessageThread.findByNumber(PhoneNumberFormatter.normalizePhoneNumber(hisNumber));
    	if(oMessageThread == null)
    		return null;
    	
    	return new Select().
    			from(MessageItem.class).
    			where("message_id = ? and message_thread = ?", message_id, oMessageThread.getId()).
    			orderBy("timestamp DESC").executeSingle();
    }
    
    public static List<MessageItem> getByThreadId(long threadId) {
    	return new Select().from(MessageItem.class).where("message_thread = ?", threadId).execute();
    }
    
    /**
     * ActiveAndroid emits ORDER BY before LIMIT whatever the call order, so this returns the
     * newest limitCount unread messages.
     */
    public static List<MessageItem> getUnreadLimited(int limitCount) {
    	return new Select().from(MessageItem.class).where("(message_status != 4 and is_user_message = 0)").limit(limitCount).orderBy("timestamp desc").execute();
    }
    
    public static List<MessageItem> getAllUnread() {
    	return new Select().from(MessageItem.class).where("(message_status != 4 and is_user_message = 0)").orderBy("timestamp desc").execute();
    }
    
    public static int countUnread() {
    	return new Select().from(MessageItem.class).where("(message_status != 4 and is_user_message = 0)").count();
    }
    
    /**
     * Returns null when nothing is unread. Otherwise the map holds the newest line under
     * "message_last_notification", the joined text under "message_summary_notification" and the
     * lines as a list under "message_top_n_last_notification". Example with topCount 3 and three
     * unread rows from Ann, Bob and Cy: summary "Ann : hi\nBob : yo\n...", list [Ann : hi, Bob :
     * yo, ...]. With topCount 1 the single entry is "..." and the last-notification value is " : "
     * plus the message text.
     */
    public static HashMap<String, Object> buildNotificationSummary(Context ctx, int topCount)
    {
    	List<MessageItem> lstMessages = MessageItem.getUnreadLimited(topCount);
    	if(lstMessages.size() > 0)
    	{
	    	String summary = "";
	    	HashMap<String, Object> summaryInfo = new HashMap<String, Object>();
	    	ArrayList<String> lstMsgs = new ArrayList<String>();
	    	HashMap<String, String> hisNamesCache = new HashMap<String, String>();
	    	for(int i = 0; i < lstMessages.size(); i++)
		    {
	    		MessageItem msgItem = lstMessages.get(i);
	    		String message;
	    		// Type 1 messages show a fixed resource text in place of their stored content.
	    		if(msgItem.messageType == 1)
	    			message = ctx.getText(R.string.messagethread_text_default_for_location_type).toString();
	    		else
	    			message = msgItem.message;
	    		
	    		String profileName = "";
	    		// The topCount-th entry is written as "..." whenever the query returned topCount
	    		// rows, even when no further unread messages exist.
	    		if((i+1) == topCount) {
	    			summary += "...\n";
	    			lstMsgs.add("...");
	    		}
	    		else {	    			
	    			// The cache lasts for this call only and holds only numbers found in the
	    			// contacts; unknown numbers are looked up again each time and shown as the raw
	    			// number.
	    			if(hisNamesCache.containsKey(msgItem.messageThread.hisNumber))
	    			{
	    				profileName = hisNamesCache.get(msgItem.messageThread.hisNumber);
	    			}
	    			else
	    			{
	    				profileName = AppUtils.getContactName(ctx, msgItem.messageThread.hisNumber);
	    				if(profileName == null)
				        	profileName = msgItem.messageThread.hisNumber;
	    				else {
	    					hisNamesCache.put(msgItem.messageThread.hisNumber, profileName);
	    					
	    					// Saving here writes the contact name found onto the thread as a side
	    					// effect of building the summary.
	    					msgItem.messageThread.hisName = profileName;
	    					msgItem.messageThread.save();
	    				}
	    			}
	    			
	    			summary += profileName + " : " + message + "\n";
	    			lstMsgs.add(profileName + " : " + message);
	    		}
	    		
	    		if(i == 0)
	    			summaryInfo.put("message_last_notification", profileName + " : " + message);
	    	}
	    	
	    	// Cuts the final "\n"; the summary is never empty here because at least one entry was
	    	// added.
	    	summaryInfo.put("message_summary_notification", summary.substring(0, summary.length()-1));
	    	summaryInfo.put("message_top_n_last_notification", lstMsgs);
	    	return summaryInfo;
    	}
    	else
    	{
    		return null;
    	}
    }
    
    public static void deleteById(long id) {
        new Delete().from(MessageItem.class).where("_id = ?", id).execute();
    }
    
    public static void deleteAll() {
        new Delete().from(MessageItem.class).execute();
    }
    
    /**
     * Only received messages in status 3 (Delivered) become Read. Received rows in statuses 0, 1,
     * 2 or 5 keep their status and still count as unread.
     */
    public static void markThreadRead(long threadId)
    {
    	new Update(MessageItem.class).set("message_status = 4").where("message_thread = ? and message_status = 3 and is_user_message = 0", threadId).execute();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean newSelected) {
        selected = newSelected;
    }

    public void setCallIcon(int newCallIcon) {
        callIcon = newCallIcon;
    }

    public void setActionIcon(int newActionIcon) {
        actionIcon = newActionIcon;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(String newPhotoUri) {
        photoUri = newPhotoUri;
    }

    public void setDuration(String newDuration) {
        duration = newDuration;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String newClientType) {
        clientType = newClientType;
    }

    public void setTime(String newTime) {
        time = newTime;
    }
}
