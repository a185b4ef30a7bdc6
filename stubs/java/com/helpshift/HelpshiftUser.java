// Stand-in for the support SDK (Helpshift): the user Core.login logs in.
package com.helpshift;

/**
 * The Builder takes the id and email, adds an optional name, and build copies all three.
 */
public class HelpshiftUser {
    final String mId, mEmail, mName;

    private HelpshiftUser(Builder b) {
        mId = b.mId;
        mEmail = b.mEmail;
        mName = b.mName;
    }

    public static class Builder {
        private final String mId, mEmail;
        private String mName;

        public Builder(String id, String email) {
            mId = id;
            mEmail = email;
        }

        public Builder setName(String name) {
            mName = name;
            return this;
        }

        public HelpshiftUser build() {
            return new HelpshiftUser(this);
        }
    }
}
