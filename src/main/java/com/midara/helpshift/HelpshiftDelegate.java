/*
 * Receives Helpshift support callbacks and relays them to HelpshiftBridge. Each callback is
 * logged, and session, conversation, reply and notification events go on to the bridge's notify
 * methods. The static sIsOpen flag follows the session: it is set when a session begins and
 * cleared when it ends.
 */
package com.midara.helpshift;

import android.net.Uri;

import com.helpshift.HelpshiftUser;
import com.helpshift.conversation.activeconversation.model.ActionType;
import com.helpshift.delegate.AuthenticationFailureReason;
import com.helpshift.support.Support;

import java.io.File;

public class HelpshiftDelegate implements Support.Delegate{

    /**
     * True between sessionBegan and sessionEnded; it is static, so every instance shares it and
     * code can read it without one.
     */
    static public boolean sIsOpen = false;

    @Override
    public void sessionBegan() {
        HelpshiftBridge.Log("sessionBegan");
        HelpshiftBridge.notifyOpened();
        sIsOpen = true;
        // The bridge's manual message count starts again from zero at each new session.
        HelpshiftBridge.sSupportManualMsgCount = 0;
    }

    @Override
    public void sessionEnded() {
        HelpshiftBridge.Log("sessionEnded");
        HelpshiftBridge.notifyClosed();
        sIsOpen = false;
    }

    @Override
    public void newConversationStarted(String newConversationMessage) {
        HelpshiftBridge.Log("newConversationStarted");
        HelpshiftBridge.notifyNewConversationStarted();

    }

    @Override
    public void conversationEnded() {
        HelpshiftBridge.Log("conversationEnded");
        HelpshiftBridge.notifyConversationEnded();
    }

    @Override
    public void userRepliedToConversation(String newMessage) {
        HelpshiftBridge.Log("userRepliedToConversation");

        // Matches the whole message text exactly, so any other wording, including a change of
        // case, falls through to the plain reply notification; newMessage must not be null, since
        // equals is called on it.
        if (newMessage.equals("User accepted the solution")){
            HelpshiftBridge.notifyConversationRepliedAccept();
        }
        else if (newMessage.equals("User rejected the solution")){
            HelpshiftBridge.notifyConversationRepliedRejected();
        }
        else {
            HelpshiftBridge.notifyConversationReplied();
        }
    }

    @Override
    public void userCompletedCustomerSatisfactionSurvey(int rating, String feedback) {
        HelpshiftBridge.Log("userCompletedCustomerSatisfactionSurvey");
    }

    @Override
    public void displayAttachmentFile(File file) {
        HelpshiftBridge.Log("displayAttachmentFile with File parameter");
    }

    @Override
    public void displayAttachmentFile(Uri fileUri) {
        HelpshiftBridge.Log("displayAttachmentFile with Uri parameter");
    }

    @Override
    public void didReceiveNotification(int newMessagesCount) {
        HelpshiftBridge.Log("didReceiveNotification " + newMessagesCount);

        // A count of zero or less is only logged, so the bridge hears only of real new messages: 3
        // is forwarded, 0 is not.
        if (newMessagesCount > 0) {
            HelpshiftBridge.notifyReceiveNotification(newMessagesCount);
        }
    }

    @Override
    public void authenticationFailed(HelpshiftUser helpshiftUser, AuthenticationFailureReason authenticationFailureReason) {
        HelpshiftBridge.Log("HelpshiftUser authenticationFailed ");
    }

    @Override
    public void userClickOnAction(ActionType actionType, String extras) {
        HelpshiftBridge.Log("userClickOnAction with type: " + actionType.getValue() + " and data: " + extras );
    }
}
