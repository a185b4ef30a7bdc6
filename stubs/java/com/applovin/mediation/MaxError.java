// Stand-in for the ad service's client (AppLovin MAX): why a load or a display failed.
package com.applovin.mediation;

public class MaxError {
    private final int mCode;
    private final String mMessage;

    public MaxError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    /** The stand-in has no network to ask, so no further failure info. */
    public String getAdLoadFailureInfo() {
        return null;
    }
}
