// Stand-in for Braze's SDK: what the app's listener decides for an in-app message about to be
// shown. The engine passes ordinals, so the order stays as the game knows it.
package com.braze.ui.inappmessage;

public enum InAppMessageOperation {
    DISPLAY_NOW, DISPLAY_LATER, DISCARD
}
