/*
 * Holds all Branch deep-link state in static fields shared across the app. init applies GDPR
 * consent to tracking and opens a Branch session; on success the listener copies campaign
 * parameters into the activity's intent and queues it. sendBroadcasts drains that queue only after
 * initialize has registered a DeepLinkReceiver for the app scheme, so intents queued earlier wait
 * until then. reinit refreshes the session for new intents. openDeepLink sends a link back through
 * the IIntentUpdatable stored by init.
 */
package com.midara.deeplink;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.Claw.Android.ClawActivityCommon;
import com.midara.gdpr.GdprConsent;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.LinkedList;

import org.json.JSONObject;

public class DeepLink {

    /**
     * FIFO filled by the listener or queueIntent, emptied by sendBroadcasts, and cleared by
     * release.
     */
    private static LinkedList<Intent> sIntentQueue = new LinkedList<>();
    private static DeepLinkReceiver sReceiver = null;
    private static Branch sBranch = null;
    private static String mScheme = "";
    private static IIntentUpdatable sIntentUpdatable = null;

    /**
     * Used by every init and reinit overload that takes no explicit listener.
     */
    private static Branch.BranchReferralInitListener defaultBranchReferralInitListener = new Branch.BranchReferralInitListener() {
        @Override
        public void onInitFinished(JSONObject referringParams, BranchError error) {
            if (error == null) {
                // If launched from a link which belongs to the app, queue it with its Branch data
                if (referringParams.has("campaign_key") || referringParams.has("campaign_shop_open") || referringParams.has("campaign_braze_iam")) {
                    Intent intent = ClawActivityCommon.mActivity.getIntent();
                    // The extra key is the package name plus ".branch_data", the same key
                    // DeepLinkReceiver reads back.
                    intent.putExtra(ClawActivityCommon.mActivity.getApplicationContext().getPackageName() + ".branch_data", referringParams.toString());
                    queueIntent(intent);
                }
                sendBroadcasts();

            } else {
                Log.e(Consts.TAG, "init error: " + error.getMessage());
            }
        }
    };

    public static void initSessionTracking(Application app){
        Branch.getAutoInstance(app).enableFacebookAppLinkCheck();
    }

    public static void init(IIntentUpdatable intentUpdatable){
        init(intentUpdatable, true);
    }

    /**
     * forceDisabled matters only when no consent is stored; a stored choice always decides between
     * enable and disable.
     */
    public static void init(IIntentUpdatable intentUpdatable, boolean forceDisabled){
        init(intentUpdatable, defaultBranchReferralInitListener, ClawActivityCommon.mActivity, forceDisabled);
    }

    public static void init(IIntentUpdatable intentUpdatable, Branch.BranchReferralInitListener initListener, final AppCompatActivity activity, boolean forceDisabled) {

        sIntentUpdatable = intentUpdatable;
        Context context = activity.getApplicationContext();
        if(GdprConsent.isSet(context)) {
            if(GdprConsent.get(context))
                enableTracking();
            else
                disableTracking();
        } else if(forceDisabled) {
            disableTracking();
        }
        DeepLinkConnectionSecurityHandler.updateConnectionSecurity(context);
        // Init branch object
        sBranch = Branch.getInstance();
        // Passes the launch intent's URI data, or null when the activity has no intent.
        Branch.sessionBuilder(activity).withCallback(initListener).withData(activity.getIntent() != null ? activity.getIntent().getData() : null).init();
    }

    public static void reinit(){
        reinit(true);
    }

    public static void reinit(boolean forceDisabled){
        reinit(defaultBranchReferralInitListener, ClawActivityCommon.mActivity, forceDisabled);
    }

    /**
     * Unlike init, this does not set sIntentUpdatable or sBranch and does not update connection
     * security, so init must have run first.
     */
    public static void reinit(Branch.BranchReferralInitListener initListener, final AppCompatActivity activity, boolean forceDisabled) {
        Context context = activity.getApplicationContext();
        if(GdprConsent.isSet(context)) {
            if(GdprConsent.get(context))
                enableTracking();
            else
                disableTracking();
        } else if(forceDisabled) {
            disableTracking();
        }
        // Reinit branch object
        Branch.sessionBuilder(activity).withCallback(initListener).reInit();
    }

    /**
     * The receiver is registered once; later calls only change mScheme. Debug mode applies only if
     * init already set sBranch.
     */
    public static void initialize(String scheme, boolean debug){
        mScheme = scheme;
        if (sBranch != null && debug) {
            sBranch.setDebug();
        }
        if(sReceiver == null){
            try {
                DeepLinkReceiver receiver = new DeepLinkReceiver();
                IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
                filter.addCategory(Intent.CATEGORY_BROWSABLE);
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                filter.addDataScheme(scheme);
                // Not exported, so it receives only broadcasts from inside the app, which
                // sendBroadcasts targets by package.
                ContextCompat.registerReceiver(ClawActivityCommon.mActivity, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
                sReceiver = receiver;
                // Flushes intents that were queued before the receiver existed.
                sendBroadcasts();
            }catch (Exception e){}
        }
    }

    /**
     * Drops pending intents even when no receiver was registered.
     */
    public static void release(){
        sIntentQueue.clear();
        if(sReceiver != null) {
            ClawActivityCommon.mActivity.unregisterReceiver(sReceiver);
            sReceiver = null;
        }
    }

    // queue the intent; it is broadcast once the receiver is registered
    public static void queueIntent(Intent intent){
        sIntentQueue.add(intent);
    }

    public static void sendBroadcasts() {
        sendBroadcasts(ClawActivityCommon.mActivity);
    }

    // broadcast queued intents
    public static void sendBroadcasts(AppCompatActivity activity){
        if(sReceiver != null) {
            Intent intent;
            while (!sIntentQueue.isEmpty()) {
                intent = sIntentQueue.remove();
                intent.setData(Uri.parse(mScheme + "://open"));
                intent.setComponent(null);
                intent.setPackage(activity.getApplicationContext().getPackageName());
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Clears flags carried over from the activity's launch intent.
                intent.setFlags(0);
                activity.sendBroadcast(intent);
            }
        }
    }

    /**
     * Get first invite params
     */
    public static String getFirstReferringParams() {

        if (sBranch != null) {
           JSONObject referringParams = sBranch.getFirstReferringParams();
            // If launched from the link which belongs to app
            if (referringParams.has("campaign_key") || referringParams.has("campaign_shop_open") || referringParams.has("campaign_braze_iam")) {
                // The format is scheme + "?branch_data:" + JSON, e.g. "abc?branch_data:{...}". An
                // empty string means there is no Branch instance yet or the link is not the app's
                // own.
                return mScheme +"?branch_data:" + referringParams.toString();
            }
        }
        return "";
    }

    /**
     * Get latest referral params
     */
    public static String getLatestReferringParams() {
        if (sBranch != null) {
            // Same format and empty-string cases as getFirstReferringParams, but uses the most
            // recent session's parameters.
            JSONObject referringParams = sBranch.getLatestReferringParams();
            // If launched from the link which belongs to app
            if (referringParams.has("campaign_key") || referringParams.has("campaign_shop_open") || referringParams.has("campaign_braze_iam")) {
                return mScheme + "?branch_data:" + referringParams.toString();
            }
        }
        return "";
    }

	/**
     * Track a user event via Branch
     */
    public static void trackEvent(String message) {
        Branch branch = Branch.getInstance(ClawActivityCommon.mActivity.getApplicationContext());
        branch.userCompletedAction(message);
    }

    public static void enableTracking(){
        // Passing false to disableTracking turns tracking back on.
        Branch.getInstance().disableTracking(false);
    }

    public static void disableTracking(){
        Branch.getInstance().disableTracking(true);
    }

    /**
     * Track a user event with extra data via Branch
     */
    public static void trackEvent(String eventName, JSONObject data) throws IllegalArgumentException, IllegalStateException {
        // Declares IllegalArgumentException and IllegalStateException, which callers must be ready
        // to handle.
        Branch branch = Branch.getInstance(ClawActivityCommon.mActivity.getApplicationContext());
        branch.userCompletedAction(eventName, data);
    }

    public static void openDeepLink(String deepLink){



        // This does nothing until init has stored an IIntentUpdatable. In BootActivity the new
        // intent goes through onNewIntent and then reinit.
        if(sIntentUpdatable != null) {
            Intent intent = new Intent(ClawActivityCommon.mActivity, ClawActivityCommon.mActivity.getClass());

            intent.putExtra("branch", deepLink);
            intent.putExtra("branch_force_new_session", true);

            sIntentUpdatable.setNewIntent(intent);
        }

    }
}
