// Stand-in for the support SDK (Helpshift): the options of one support screen.
package com.helpshift.support;

import java.util.Arrays;
import java.util.Map;

public class ApiConfig {
    boolean mGotoConversationAfterContactUs, mRequireEmail, mHideNameAndEmail;
    int mEnableContactUs;
    Metadata mMetadata;
    Map<String, String[]> mCustomIssueFields;

    @Override
    public String toString() {
        StringBuilder fields = new StringBuilder();
        if (mCustomIssueFields != null)
            for (Map.Entry<String, String[]> f : mCustomIssueFields.entrySet())
                fields.append(' ').append(f.getKey()).append('=').append(Arrays.toString(f.getValue()));
        return "contactUs " + mEnableContactUs + " gotoConversation " + mGotoConversationAfterContactUs
                + " requireEmail " + mRequireEmail + " hideNameAndEmail " + mHideNameAndEmail
                + " metadata " + mMetadata + " fields" + fields;
    }

    /**
     * Each setter here returns void, unlike the SDK's ApiConfig.Builder, whose setters return the
     * builder so calls can be chained.
     */
    public static class Builder {
        private final ApiConfig mConfig = new ApiConfig();

        public void setGotoConversationAfterContactUs(boolean value) {
            mConfig.mGotoConversationAfterContactUs = value;
        }

        public void setEnableContactUs(int value) {
            mConfig.mEnableContactUs = value;
        }

        public void setRequireEmail(boolean value) {
            mConfig.mRequireEmail = value;
        }

        public void setHideNameAndEmail(boolean value) {
            mConfig.mHideNameAndEmail = value;
        }

        public void setCustomMetadata(Metadata metadata) {
            mConfig.mMetadata = metadata;
        }

        public void setCustomIssueFields(Map<String, String[]> fields) {
            mConfig.mCustomIssueFields = fields;
        }

        public ApiConfig build() {
            return mConfig;
        }
    }
}
