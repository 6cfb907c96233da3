// Stand-in for the Google Play billing helper: the outcome of a billing call.
// This is a stand-in with only the members the app uses.
package com.galroto.weightlosshypnosis.util.iap;

public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // The message is kept as given, while the billing helper's IabResult appends the
        // response's description to it.
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    /** Response 0 is BILLING_RESPONSE_RESULT_OK. */
    public boolean isSuccess() {
        return mResponse == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
