// Stand-in for the support SDK (Helpshift): the listener of taps on campaign push notifications.
package com.helpshift.campaigns.delegates;

public interface InboxPushNotificationDelegate {
    void onInboxMessagePushNotificationClicked(String messageId);
}
