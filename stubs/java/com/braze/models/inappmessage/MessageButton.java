// Stand-in for Braze's SDK: a button of an in-app message. The stand-in's messages have none; the
// listener interface names the type.
package com.braze.models.inappmessage;

public class MessageButton {
}
