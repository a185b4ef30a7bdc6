// Stand-in for the support SDK (Helpshift): the listener of the campaign inbox's messages.
package com.helpshift.campaigns.delegates;

import com.helpshift.campaigns.models.InboxMessage;

public interface InboxMessageDelegate {
    void inboxMessageAdded(InboxMessage message);
    void inboxMessageDeleted(String messageId);
    void inboxMessageMarkedAsRead(String messageId);
    void inboxMessageMarkedAsSeen(String messageId);
    void iconImageDownloaded(String messageId);
    void coverImageDownloaded(String messageId);
}
