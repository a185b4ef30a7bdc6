// Stand-in for Braze's SDK: the activity callbacks that open and close sessions and, when asked,
// register the in-app message manager with the resumed activity.
package com.braze;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.braze.ui.inappmessage.BrazeInAppMessageManager;

public class BrazeActivityLifecycleCallbackListener implements Application.ActivityLifecycleCallbacks {
    private final boolean mSessionHandling, mInAppMessaging;

    public BrazeActivityLifecycleCallbackListener(boolean sessionHandlingEnabled, boolean registerInAppMessageManager) {
        mSessionHandling = sessionHandlingEnabled;
        mInAppMessaging = registerInAppMessageManager;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (mSessionHandling)
            Braze.getInstance(activity).openSession();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (mSessionHandling)
            Braze.getInstance(activity).closeSession();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (mInAppMessaging)
            BrazeInAppMessageManager.getInstance().registerInAppMessageManager(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (mInAppMessaging)
            BrazeInAppMessageManager.getInstance().unregisterInAppMessageManager(activity);
    }

    /**
     * Empty in this stub, so the app must call ensureSubscribedToInAppMessageEvents itself;
     * Braze's listener does that here when registering the in-app message manager.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
