/*
 * Forwards each Firebase token refresh to HelpshiftPushTokenManager, which fetches and registers
 * the new token.
 */
package com.midara.helpshift;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class HelpshiftInstanceIDListenerService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        HelpshiftPushTokenManager.handleTokenRefresh();
    }
}
