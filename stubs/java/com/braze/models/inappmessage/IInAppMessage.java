// Stand-in for Braze's SDK: an in-app message as listeners see it.
package com.braze.models.inappmessage;

import com.braze.enums.inappmessage.Orientation;

import java.util.Map;

public interface IInAppMessage {
    /** The message body, HTML. */
    String getMessage();

    Map<String, String> getExtras();

    Orientation getOrientation();

    void setOrientation(Orientation orientation);
}
