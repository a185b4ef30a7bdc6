/*
 * Listens for Helpshift campaign inbox events. Only a newly added message is forwarded, to
 * HelpshiftBridge.onInboxMessageAdded; deletions, read and seen marks and image downloads are only
 * logged.
 */
package com.midara.helpshift;

import com.helpshift.campaigns.delegates.InboxMessageDelegate;
import com.helpshift.campaigns.models.InboxMessage;

public class HelpshiftInboxMessageDelegate implements InboxMessageDelegate {
    public HelpshiftInboxMessageDelegate() {
    }

    @Override
    public void inboxMessageAdded(InboxMessage inboxMessage) {
        HelpshiftBridge.Log("inboxMessageAdded");
        // The InboxMessage itself is not passed on, so the bridge receives only the event and no
        // message data.
        HelpshiftBridge.onInboxMessageAdded();
    }

    @Override
    public void inboxMessageDeleted(String s) {
        HelpshiftBridge.Log("inboxMessageDeleted");
    }

    @Override
    public void inboxMessageMarkedAsRead(String s) {
        HelpshiftBridge.Log("inboxMessageMarkedAsRead");
    }

    @Override
    public void inboxMessageMarkedAsSeen(String s) {
        HelpshiftBridge.Log("inboxMessageMarkedAsSeen");
    }

    @Override
    public void iconImageDownloaded(String s) {
        HelpshiftBridge.Log("iconImageDownloaded");
    }

    @Override
    public void coverImageDownloaded(String s) {
        HelpshiftBridge.Log("coverImageDownloaded");
    }
    
}
