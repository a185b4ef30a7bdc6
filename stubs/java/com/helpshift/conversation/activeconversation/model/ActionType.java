// Stand-in for the support SDK (Helpshift): the kind of action button a user taps in a
// conversation. The stand-in shows no conversation, so it has no kinds.
package com.helpshift.conversation.activeconversation.model;

public enum ActionType {
    ;

    public String getValue() {
        return name().toLowerCase();
    }
}
