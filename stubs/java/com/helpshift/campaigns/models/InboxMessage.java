// Stand-in for the support SDK (Helpshift): a campaign message in the inbox.
package com.helpshift.campaigns.models;

public class InboxMessage {
    final String mId;

    public InboxMessage(String id) {
        mId = id;
    }
}
