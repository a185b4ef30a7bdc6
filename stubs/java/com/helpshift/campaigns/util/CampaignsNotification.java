// Stand-in for the support SDK (Helpshift): tells a campaign push by its campaign id.
package com.helpshift.campaigns.util;

import android.content.Intent;

public class CampaignsNotification {
    /** The data key of a campaign push's id (the stand-in's own). */
    public static final String ID = "hsp.cid";

    /** The campaign id of the push whose data are the intent's extras; null for another push. */
    public static String getCampaignsId(Intent push) {
        return push.getStringExtra(ID);
    }
}
