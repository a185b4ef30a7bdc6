// Stand-in for Braze's SDK: the screen orientation an in-app message is shown in (none set: any).
package com.braze.enums.inappmessage;

public enum Orientation {
    LANDSCAPE
}
