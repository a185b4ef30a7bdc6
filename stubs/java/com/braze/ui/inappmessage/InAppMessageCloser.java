// Stand-in for Braze's SDK: what a click listener is given to close the message it was shown.
package com.braze.ui.inappmessage;

public class InAppMessageCloser {
    private final BrazeInAppMessageManager mManager;

    InAppMessageCloser(BrazeInAppMessageManager manager) {
        mManager = manager;
    }

    /** dismissed: the user dismissed it (the listener hears onInAppMessageDismissed). */
    public void close(boolean dismissed) {
        mManager.hideCurrentlyDisplayingInAppMessage(dismissed);
    }
}
