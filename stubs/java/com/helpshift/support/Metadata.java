// Stand-in for the support SDK (Helpshift): the user data and tags sent with a conversation.
package com.helpshift.support;

import java.util.Arrays;
import java.util.Map;

public class Metadata {
    final Map<String, Object> mData;
    final String[] mTags;

    public Metadata(Map<String, Object> data, String[] tags) {
        mData = data;
        mTags = tags;
    }

    @Override
    public String toString() {
        return mData + " tags " + Arrays.toString(mTags);
    }
}
