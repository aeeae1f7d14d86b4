/*
 * Checked exception that carries a BillingResult. Every constructor ends in the one taking a
 * result and a cause, which reuses the result's message as the exception message.
 */
package unnamed;

public class ApiException extends Exception {

    BillingResult error;
    public ApiException(BillingResult error) {
        this(error, null);
    }

    public ApiException(int errorCode,String errorMessage) {
        this (new BillingResult(errorCode,errorMessage));
    }

    public ApiException(BillingResult result, Exception base) {
        super(result.getMessage(),base);
        this.error = result;
    }

    public ApiException(int errorCode,String errorMsg, Exception base) {
        this (new BillingResult(errorCode,errorMsg), base);
    }


    public BillingResult getError() {
        return error;
    }
}
