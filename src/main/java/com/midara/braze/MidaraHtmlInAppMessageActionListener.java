package com.midara.braze;

import android.content.Context;
import android.os.Bundle;

import com.braze.models.inappmessage.IInAppMessage;
import com.braze.ui.inappmessage.listeners.IHtmlInAppMessageActionListener;

/**
 * Hands the links tapped in an HTML in-app message to the engine: a link that names a button
 * (abButtonId) as an HTML action, any other as an other-URL action.
 */
public class MidaraHtmlInAppMessageActionListener implements IHtmlInAppMessageActionListener {
    private static final String BUTTON_ID_KEY = "abButtonId";

    public MidaraHtmlInAppMessageActionListener(Context context) {
    }

    @Override
    public boolean onOtherUrlAction(IInAppMessage inAppMessage, String url, Bundle queryBundle) {
        String buttonId = queryBundle != null ? queryBundle.getString(BUTTON_ID_KEY) : null;
        if (buttonId != null) {
            BrazeBridge.notifyInAppHtmlAction(url, buttonId, inAppMessage.getExtras());
        } else {
            BrazeBridge.notifyOtherUrlAction(url, inAppMessage.getExtras());
        }
        return true;
    }
}
