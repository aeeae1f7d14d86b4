package com.syberen.smartcall.tables;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.Date;

/**
 * ActiveAndroid table whose primary key column is named "_id"; every field below is indexed.
 */
@Table(name = "PendingMessageStatus", id = "_id")
public class PendingMessageStatus extends Model {

    @Column(name = "to_number", index = true)
    public String toNumber;

    @Column (name = "message_db_id", index = true)
    public long messageDBID;

    @Column (name = "message_remote_id", index = true)
    public long messageRemoteID;

    @Column (name = "message_status", index = true)
    public String messageStatus;

    @Column (name = "timestamp", index = true)
    public Date timestamp;

    @Column (name = "message_sending_id", index = true)
    public long messageSendingID;

    public PendingMessageStatus() {
    }

    public PendingMessageStatus(String toNumber, long messageDBID, long messageRemoteID,
                                String messageStatus, Date timestamp) {
        super();
        this.toNumber = toNumber;
        this.messageDBID = messageDBID;
        this.messageRemoteID = messageRemoteID;
        this.messageStatus = messageStatus;
        this.timestamp = timestamp;
    }

    /**
     * Matches on number, both message ids and status, but not on timestamp, so an existing row
     * keeps its first timestamp. A new row is saved at once and keeps messageSendingID at 0.
     */
    public static PendingMessageStatus findOrCreate(String toNumber, long messageDBID,
            long messageRemoteID, String messageStatus, Date timestamp) {
        PendingMessageStatus pendingMessageStatus =
                new Select().from(PendingMessageStatus.class)
                        .where("to_number = ? and message_db_id = ? and message_remote_id = ? and message_status = ?",
                                toNumber, messageDBID, messageRemoteID, messageStatus)
                        .executeSingle();
        if (pendingMessageStatus == null) {
            pendingMessageStatus = new PendingMessageStatus(toNumber, messageDBID, messageRemoteID,
                    messageStatus, timestamp);
            pendingMessageStatus.save();
        }
        return pendingMessageStatus;
    }

    /**
     * Returns null when no row has this sending id; if several do, only one is returned.
     */
    public static PendingMessageStatus findBySendingId(long messageSendingId) {
        return new Select().from(PendingMessageStatus.class)
                        .where("message_sending_id = ?", messageSendingId)
                        .executeSingle();
    }

    /**
     * Removes every row with these four values, whatever its timestamp or sending id.
     */
    public static void deleteMatching(String toNumber, long messageDBID,
            long messageRemoteID, String messageStatus) {
        new Delete().from(PendingMessageStatus.class)
                .where("to_number = ? and message_db_id = ? and message_remote_id = ? and message_status = ?",
                        toNumber, messageDBID, messageRemoteID, messageStatus)
                .execute();
    }
}
