/*
 * Relaunches the app when a campaign inbox push notification is tapped and hands the message
 * identifier to the launch activity.
 */
package com.midara.helpshift;

import android.content.Intent;
import android.os.Bundle;

import com.helpshift.campaigns.delegates.InboxPushNotificationDelegate;

public class HelpshiftInboxPushNotificationDelegate implements InboxPushNotificationDelegate{
    @Override
    public void onInboxMessagePushNotificationClicked(String messageId) {
        HelpshiftBridge.Log("onInboxMessagePushNotificationClicked");
        if(HelpshiftBridge.mContext != null)
        {
            // Uses the package's launcher intent, so the app must declare a launcher activity; the
            // nested bundle marks the launch as a campaign and names the message.
            Intent launchIntent = HelpshiftBridge.mContext.getPackageManager().getLaunchIntentForPackage(HelpshiftBridge.mContext.getPackageName());
            launchIntent.putExtra("hsSupportTag", "hsSupportTag");
            Bundle dataBundle = new Bundle();
            dataBundle.putBoolean("campaign", true);
            dataBundle.putString("messageIdentifier", messageId);
            launchIntent.putExtra("hsNotificationJsonData", dataBundle);
            HelpshiftBridge.mContext.startActivity(launchIntent);
        }
    }
}
