// Stand-in for the support SDK (Helpshift): the campaign inbox, kept in memory: the messages that
// campaign pushes brought (Core.handlePush) or the server sent while the app runs (messageAdded),
// and whether each is read; it calls the delegates set.
package com.helpshift.campaigns;

import com.helpshift.campaigns.delegates.InboxMessageDelegate;
import com.helpshift.campaigns.delegates.InboxPushNotificationDelegate;
import com.helpshift.campaigns.models.InboxMessage;

import java.util.LinkedHashMap;
import java.util.Map;

public class Inbox {
    private static final Inbox sInstance = new Inbox();
    private final Map<String, Boolean> mRead = new LinkedHashMap<>();
    private InboxMessageDelegate mMessageDelegate;
    private InboxPushNotificationDelegate mPushDelegate;

    public static Inbox getInstance() {
        return sInstance;
    }

    public void setInboxMessageDelegate(InboxMessageDelegate delegate) {
        mMessageDelegate = delegate;
    }

    public void setInboxPushNotificationDelegate(InboxPushNotificationDelegate delegate) {
        mPushDelegate = delegate;
    }

    /** The server's, or Core's for a campaign push: this message arrives in the inbox. */
    public synchronized void messageAdded(String id) {
        mRead.put(id, false);
        if (mMessageDelegate != null)
            mMessageDelegate.inboxMessageAdded(new InboxMessage(id));
    }

    /** Core's: the user tapped the push notification of this message. */
    public void pushTapped(String id) {
        if (mPushDelegate != null)
            mPushDelegate.onInboxMessagePushNotificationClicked(id);
    }

    synchronized int unread() {
        int n = 0;
        for (boolean read : mRead.values())
            n += read ? 0 : 1;
        return n;
    }

    synchronized void markAllRead() {
        for (Map.Entry<String, Boolean> m : mRead.entrySet())
            if (!m.getValue()) {
                m.setValue(true);
                if (mMessageDelegate != null)
                    mMessageDelegate.inboxMessageMarkedAsRead(m.getKey());
            }
    }
}
