/*
 * ActiveAndroid model for the MessageThreads table, one conversation per stored partner number in
 * normalized form. findOrCreate resolves a partner to an existing thread or inserts a new one, and
 * the other static helpers look up or delete threads by number or _id. Deleting a thread reaches
 * its messages through the cascade that MessageItem declares on message_thread.
 */
package com.syberen.smartcall.tables;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.Date;

import unnamed.PhoneNumberFormatter;

@Table(id = "_id", name = "MessageThreads")
public class MessageThread extends Model {

    @Column(index = true, name = "my_number")
    public String myNumber;

    @Column(index = true, name = "his_number")
    public String hisNumber;

	@Column(name = "my_name")
    public String myName;

    @Column(name = "his_name")
    public String hisName;

	@Column(index = true, name = "timestamp")
    public Date timestamp;

    @Column(index = true, name = "his_number_type")
    public int hisNumberType;

    public MessageThread() {
		super();
    }

    public MessageThread(String hisNumber, String hisName, String myNumber, String myName, Date timestamp) {
		super();
		this.hisNumber = hisNumber;
		this.hisName = hisName;
		this.myNumber = myNumber;
		this.myName = myName;
		this.timestamp = timestamp;
    }

    /**
     * Looks first for the normalized number together with myNumber, then for the number alone, and
     * inserts only when both miss. A match has only hisName overwritten and saved, even with null.
     * Example: a thread stored for my number A, called with my number B, is found by the second
     * query and keeps A.
     */
    public static MessageThread findOrCreate(String hisNumber, String hisName, String myNumber, String myName, Date timestamp) {
		MessageThread thread;
    	String normalizedNumber = PhoneNumberFormatter.normalizePhoneNumber(hisNumber);
		
		MessageThread oMessageThread = new Select()
    			          .from(MessageThread.class)
    			          .where("his_number = ? and my_number = ?", normalizedNumber, myNumber)
    			          .executeSingle();

		if (oMessageThread != null) {
			oMessageThread.hisName = hisName;
			oMessageThread.save();
			thread = oMessageThread;
		}
		else {
			oMessageThread = new Select()
			          .from(MessageThread.class)
			          .where("his_number = ?", normalizedNumber)
			          .executeSingle();
			
			if (oMessageThread != null) 
			{
				oMessageThread.hisName = hisName;
				oMessageThread.save();
				thread = oMessageThread;
				
			} else
			{
				// Only hisNumber is normalized; myNumber is stored exactly as passed.
				oMessageThread = new MessageThread(normalizedNumber, hisName, myNumber, myName, timestamp);
				oMessageThread.save();
				thread = oMessageThread;
			}
			
		}
		
        return thread;
    }
    
    /**
     * Matches the stored text exactly, so callers must pass the normalized number, as
     * findByIdAndNumber does.
     */
    public static MessageThread findByNumber(String hisNumber) {
    	return new Select().from(MessageThread.class).where("his_number = ?", hisNumber).executeSingle();
    }
    
    public static MessageThread findById(long id) {
    	return new Select().from(MessageThread.class).where("_id = ?", id).executeSingle();
    }
    
    /**
     * Messages that point to this thread fall under the cascade delete declared on
     * MessageItem.messageThread.
     */
    public static void deleteById(long id) {
    	new Delete().from(MessageThread.class).where("_id = ?", id).execute();
    }
    
    public static void deleteAll() {
    	new Delete().from(MessageThread.class).execute();
    }
}
