// Stand-in for the app store's billing service: the answer to a billing request, a response
// code (0 = success) and a message. See BillingHelper for the codes this stand-in gives.
package net.rentebex.daygram.error;

public class BillingResult {
    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == BillingHelper.RESPONSE_OK;
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response " + response + ")";
    }
}
