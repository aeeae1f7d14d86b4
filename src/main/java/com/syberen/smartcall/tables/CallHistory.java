/*
 * ActiveAndroid model for the CallHistories table: one row per call with both parties' numbers and
 * names, a status code, and init, start and end times. The static helpers list all rows or delete
 * all rows or one row by _id, each in a single statement.
 */
package com.syberen.smartcall.tables;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.Date;
import java.util.List;

@Table(id = "_id", name = "CallHistories")
public class CallHistory extends Model {
	@Column(index = true, name = "my_number")
    public String myNumber;

    @Column(index = true, name = "his_number")
    public String hisNumber;


	@Column(name = "my_name")
    public String myName;

    @Column(name = "his_name")
    public String hisName;
    
    @Column(name = "call_status")
    public int callStatus;

	@Column(index = true, name = "init_timestamp")
    public Date initTimestamp;

	@Column(index = true, name = "start_timestamp")
    public Date startTimestamp;

	@Column(index = true, name = "end_timestamp")
    public Date endTimestamp;

    /**
     * Newest call first by init_timestamp. SQLite sorts NULL as the smallest value, so rows
     * without an init time come last.
     */
    public static List<CallHistory> getAll() {
        return new Select().from(CallHistory.class).orderBy("init_timestamp DESC").execute();
    }
    
    public static void deleteAll() {
        new Delete().from(CallHistory.class).execute();
    }
    
    public static void deleteById(long id) {
        // Deleting an _id that does not exist removes nothing and raises no error.
        new Delete().from(CallHistory.class).where("_id = ?", id).execute();
    }
}
