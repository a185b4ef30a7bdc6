// Stand-in for Braze's SDK: the current user. It keeps its id, email, subscription types and custom
// attributes and logs each change as what would be sent (nothing while the SDK is disabled).
package com.braze;

import com.appboy.enums.NotificationSubscriptionType;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BrazeUser {
    private final String mUserId;
    private final Map<String, Object> mValues = new ConcurrentHashMap<>();

    BrazeUser(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }

    public boolean setEmail(String email) {
        return keep("email", email);
    }

    public boolean setEmailNotificationSubscriptionType(NotificationSubscriptionType type) {
        return keep("email subscription", type);
    }

    public boolean setPushNotificationSubscriptionType(NotificationSubscriptionType type) {
        return keep("push subscription", type);
    }

    public boolean setCustomUserAttribute(String key, Object value) {
        return keep("attribute " + key, value);
    }

    public boolean setCustomUserAttributeToSecondsFromEpoch(String key, long seconds) {
        return keep("attribute " + key, new Date(seconds * 1000));
    }

    private boolean keep(String name, Object value) {
        if (value == null || !Braze.send(name + " = " + value + " (user " + mUserId + ")"))
            return false;
        mValues.put(name, value);
        return true;
    }
}
