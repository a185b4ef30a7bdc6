// Stand-in for Braze's SDK: an in-app message as Braze's servers deliver it — an HTML body and the
// campaign's extras.
package com.braze.models.inappmessage;

import com.braze.enums.inappmessage.Orientation;

import java.util.Map;

public class InAppMessage implements IInAppMessage {
    private final String mMessage;
    private final Map<String, String> mExtras;
    private Orientation mOrientation;

    public InAppMessage(String message, Map<String, String> extras) {
        mMessage = message;
        mExtras = extras;
    }

    @Override public String getMessage() { return mMessage; }
    @Override public Map<String, String> getExtras() { return mExtras; }
    @Override public Orientation getOrientation() { return mOrientation; }
    @Override public void setOrientation(Orientation orientation) { mOrientation = orientation; }
}
