// Stand-in for the support SDK (Helpshift): what a campaign push asks for in its "hsp.a" code.
// Only the action the app tells apart is known here: "0", the default, shows the inbox.
package com.helpshift.enums;

public enum ACTION_TYPE {
    SHOW_INBOX("0");

    private final String mCode;

    ACTION_TYPE(String code) {
        mCode = code;
    }

    /** The action with this code; null for one not known. */
    public static ACTION_TYPE getEnum(String code) {
        for (ACTION_TYPE a : values())
            if (a.mCode.equals(code))
                return a;
        return null;
    }
}
