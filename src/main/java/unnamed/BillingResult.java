/*
 * Pairs a numeric response code with a readable message. isSuccess compares the code with
 * BillingHelper.RESPONSE_OK, and the message always ends up containing BillingHelper's description
 * of the code.
 */
package unnamed;

/**
 * Outcome of a BillingHelper operation: a billing response code (0 is success, 1 to 8 come from
 * the billing service, negative codes from the helper itself) and a message.
 */
public class BillingResult {

    int response;
    String message;

    public BillingResult(int response, String message) {
        this.response = response;
        // A null, empty or whitespace-only message is replaced by the description alone.
        // Otherwise, for example, "Setup" with code 0 becomes "Setup (response: " +
        // describeResponse(0) + ")".
        if (message == null || message.trim().length() == 0) {
            this.message = BillingHelper.describeResponse(response);
        } else {
            this.message = message + " (response: " + BillingHelper.describeResponse(response) + ")";
        }
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == BillingHelper.RESPONSE_OK;
    }

    @Override
    public String toString() {
        return "BillingResult: " + getMessage();
    }
}
