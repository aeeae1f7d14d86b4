/*
 * Wraps one delivery or read receipt in a Runnable so it can run off the calling thread. run()
 * passes the stored message id, timestamp and thread id to the SmartXService method that matches
 * the status.
 */
package unnamed;

import com.syberen.smartcall.services.SmartXService;

public class MessageStatusTasks {
    public static class StatusUpdateTask implements Runnable {
        private SmartXService service;
        private String messageId;
        private long timeStamp;
        private long threadId;
        private String status;

        public StatusUpdateTask(SmartXService service, String messageId, long timeStamp, long threadId, String status) {
            this.service = service;
            this.messageId = messageId;
            this.timeStamp = timeStamp;
            this.threadId = threadId;
            this.status = status;
        }

        @Override
        public void run() {
            // Nothing is sent when service is null or when status is neither "delivered" nor
            // "read". status must be non-null.
            if (service != null) {
                if (status.equals("delivered")) {
                    service.sendDeliveredStatus(messageId, timeStamp, threadId);
                } else if (status.equals("read")) {
                    service.sendReadStatus(messageId, timeStamp, threadId);
                }
            }
        }
    }
}
