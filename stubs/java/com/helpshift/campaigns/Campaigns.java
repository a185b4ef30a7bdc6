// Stand-in for the support SDK (Helpshift): campaigns. The user's properties are kept and logged
// (what would be sent); showInbox draws nothing and marks the inbox's messages read.
package com.helpshift.campaigns;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Campaigns {
    private static final Map<String, Object> sProperties = new HashMap<>();

    public static int getCountOfUnreadMessages() {
        return Inbox.getInstance().unread();
    }

    public static void addProperties(Map<String, Object> properties) {
        sProperties.putAll(properties);
        Log.i("Helpshift", "campaign properties " + sProperties);
    }

    public static void showInbox(Activity activity) {
        Log.i("Helpshift", "showInbox");
        Inbox.getInstance().markAllRead();
    }
}
