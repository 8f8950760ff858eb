package com.android.vending.billing;

/**
 * Stand-in for the IabResult of Google's in-app billing helper (see IabHelper): a response code,
 * 0 for success, and its message. t tells success, c gives the message.
 */
public class IabResult {

    private final int response;
    private final String message;

    /**
     * Keeps the message as given, whereas the sample helper's IabResult adds a response
     * description to it.
     */
    IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean t() {
        return response == 0;
    }

    public String c() {
        return message;
    }
}
