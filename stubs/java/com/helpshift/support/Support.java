// Stand-in for the support SDK (Helpshift): its support screens and their delegate. No screen is
// drawn and no server asked: each show keeps and logs what it is given and opens a support session
// (sessionBegan) over the given activity, which closes (sessionEnded) when that activity is resumed
// again, as when the user leaves the screen. What the user does on an open session and what the
// support team does on the server are plain calls (userSends, userAnswersResolution, userRates,
// conversationEnds, agentReplies), each calling the delegate as the SDK does. Unread support
// messages are the agent's replies and the support pushes handed to Core.handlePush since the last
// conversation was shown.
package com.helpshift.support;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.helpshift.HelpshiftUser;
import com.helpshift.conversation.activeconversation.model.ActionType;
import com.helpshift.delegate.AuthenticationFailureReason;

import java.io.File;

public class Support {
    private static final String TAG = "Helpshift";

    public static class EnableContactUs {
        public static final int ALWAYS = 0;
    }

    public interface Delegate {
        void sessionBegan();
        void sessionEnded();
        void newConversationStarted(String newConversationMessage);
        void conversationEnded();
        void userRepliedToConversation(String newMessage);
        void userCompletedCustomerSatisfactionSurvey(int rating, String feedback);
        void displayAttachmentFile(File file);
        void displayAttachmentFile(Uri fileUri);
        void didReceiveNotification(int newMessagesCount);
        void authenticationFailed(HelpshiftUser user, AuthenticationFailureReason reason);
        void userClickOnAction(ActionType actionType, String extras);
    }

    private static Delegate sDelegate;
    private static ApiConfig sConfig;
    private static String sFaqId;
    private static Activity sSessionOver;
    private static int sUnread;
    private static boolean sConversationOpen;

    public static void setDelegate(Delegate delegate) {
        sDelegate = delegate;
    }

    public static void showConversation(Activity activity, ApiConfig config) {
        sConfig = config;
        sUnread = 0;
        open(activity, "showConversation " + config);
    }

    public static void showFAQs(Activity activity, ApiConfig config) {
        sConfig = config;
        open(activity, "showFAQs " + config);
    }

    public static void showSingleFAQ(Activity activity, String faqId) {
        sFaqId = faqId;
        open(activity, "showSingleFAQ " + faqId);
    }

    private static void open(final Activity activity, String what) {
        Log.i(TAG, what);
        if (sSessionOver != null)
            return;
        sSessionOver = activity;
        if (sDelegate != null)
            sDelegate.sessionBegan();
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity a) {
                if (a != activity)
                    return;
                a.getApplication().unregisterActivityLifecycleCallbacks(this);
                sSessionOver = null;
                if (sDelegate != null)
                    sDelegate.sessionEnded();
            }
            public void onActivityCreated(Activity a, Bundle state) {}
            public void onActivityStarted(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle state) {}
            public void onActivityDestroyed(Activity a) {}
        });
    }

    public static int getNotificationCount() {
        return sUnread;
    }

    /** Answers on success's thread with the count: a Bundle with "value" and "cache" (kept here). */
    public static void getNotificationCount(Handler success, Handler failure) {
        Bundle count = new Bundle();
        count.putInt("value", sUnread);
        count.putBoolean("cache", true);
        Message m = success.obtainMessage();
        m.obj = count;
        success.sendMessage(m);
    }

    private static void onSession(String what) {
        if (sSessionOver == null)
            throw new IllegalStateException("no support screen is open for: " + what);
        Log.i(TAG, what);
    }

    /** The user sends a message: the first one starts a conversation, later ones are replies. */
    public static void userSends(String message) {
        onSession("user: " + message);
        if (sDelegate != null && sConversationOpen)
            sDelegate.userRepliedToConversation(message);
        else if (sDelegate != null)
            sDelegate.newConversationStarted(message);
        sConversationOpen = true;
    }

    /** The user's answer to whether the agent's answer solved the issue. */
    public static void userAnswersResolution(boolean accepted) {
        onSession("resolution accepted " + accepted);
        if (sDelegate != null)
            sDelegate.userRepliedToConversation(accepted ? "User accepted the solution" : "User rejected the solution");
    }

    /** The user's customer satisfaction survey. */
    public static void userRates(int rating, String feedback) {
        onSession("survey " + rating + " " + feedback);
        if (sDelegate != null)
            sDelegate.userCompletedCustomerSatisfactionSurvey(rating, feedback);
    }

    /** The conversation is closed; the user's next message starts a new one. */
    public static void conversationEnds() {
        Log.i(TAG, "conversation ended");
        sConversationOpen = false;
        if (sDelegate != null)
            sDelegate.conversationEnded();
    }

    /** The server: an agent's reply, unread until the user is shown the conversation. */
    public static void agentReplies(String message) {
        sUnread++;
        Log.i(TAG, "agent: " + message + " (" + sUnread + " unread)");
    }

    /** Core.handlePush's: a support push is one more unread message. */
    public static void pushReceived() {
        sUnread++;
        Log.i(TAG, "support push: " + sUnread + " unread");
        if (sDelegate != null)
            sDelegate.didReceiveNotification(sUnread);
    }
}
