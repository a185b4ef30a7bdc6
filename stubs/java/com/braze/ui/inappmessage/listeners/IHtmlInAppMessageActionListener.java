// Stand-in for Braze's SDK: the app's listener to the links tapped in an HTML in-app message.
package com.braze.ui.inappmessage.listeners;

import android.os.Bundle;

import com.braze.models.inappmessage.IInAppMessage;

public interface IHtmlInAppMessageActionListener {
    /** queryBundle: the link's query parameters. True when the listener handled the link. */
    boolean onOtherUrlAction(IInAppMessage inAppMessage, String url, Bundle queryBundle);
}
