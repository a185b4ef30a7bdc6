package com.midara.deeplink;

import android.content.Intent;

/**
 * The game's activity, which takes the intent of a deep link opened from inside the game
 * (DeepLink.openDeepLink) as its new intent.
 */
public interface IIntentUpdatable {
    void setNewIntent(Intent intent);
}
