// Stand-in for Braze's SDK (the com.appboy API): a user's subscription state for a channel. The
// engine passes ordinals, so the order stays as the game knows it.
package com.appboy.enums;

public enum NotificationSubscriptionType {
    OPTED_IN, SUBSCRIBED, UNSUBSCRIBED
}
