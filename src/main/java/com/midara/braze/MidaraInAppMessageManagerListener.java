/*
 * Connects Braze in-app message events to BrazeBridge. Before a message is shown, it asks the
 * bridge which display operation to use; when that is "display now" it forces landscape and
 * reports the open. Any click or button tap closes the message. Closes are reported from both the
 * dismiss callback and the view-closed callback. The view-opening and before-close callbacks do
 * nothing.
 */
package com.midara.braze;

import android.view.View;

import com.braze.enums.inappmessage.Orientation;
import com.braze.models.inappmessage.IInAppMessage;
import com.braze.models.inappmessage.MessageButton;
import com.braze.ui.inappmessage.InAppMessageCloser;
import com.braze.ui.inappmessage.InAppMessageOperation;
import com.braze.ui.inappmessage.listeners.IInAppMessageManagerListener;

import java.util.Map;

public class MidaraInAppMessageManagerListener implements IInAppMessageManagerListener 
{
	@Override
	public InAppMessageOperation beforeInAppMessageDisplayed(final IInAppMessage inAppMessage) 
	{
		Map<String, String> extras = inAppMessage.getExtras();
		// The int from the bridge is used as an index into InAppMessageOperation.values(), so it
		// must be a valid ordinal; any other value throws ArrayIndexOutOfBoundsException.
		InAppMessageOperation iamOperation = InAppMessageOperation.values()[BrazeBridge.processInAppMessage(extras)];
		if (iamOperation == InAppMessageOperation.DISPLAY_NOW)
		{
			inAppMessage.setOrientation(Orientation.LANDSCAPE);
			BrazeBridge.notifyOpened(extras);
		}	
		return iamOperation;
	}

	@Override
	public boolean onInAppMessageClicked(final IInAppMessage inAppMessage, final InAppMessageCloser inAppMessageCloser) 
	{
		// Closes with animation and returns true, so Braze treats the click as handled and skips
		// its own click action.
		inAppMessageCloser.close(true);
		return true;
	}
	
	@Override
	public boolean onInAppMessageButtonClicked(IInAppMessage inAppMessage, MessageButton button, InAppMessageCloser inAppMessageCloser) 
	{
		inAppMessageCloser.close(true);
		return true;
	}

	@Override
	public void onInAppMessageDismissed(IInAppMessage inAppMessage) 
	{
		BrazeBridge.notifyClosed(inAppMessage.getExtras());
	}

	@Override
	public void beforeInAppMessageViewOpened(final View inAppMessageView, final IInAppMessage inAppMessage) {}

	@Override
	public void afterInAppMessageViewOpened(final View inAppMessageView, final IInAppMessage inAppMessage) {}

	@Override
	public void beforeInAppMessageViewClosed(final View inAppMessageView, final IInAppMessage inAppMessage) {}
	
	@Override
	public void afterInAppMessageViewClosed(final IInAppMessage inAppMessage) 
	{
		// After the view closes, the close is reported only if the bridge still says a message is
		// open.
		if (BrazeBridge.isIamOpen())
		{
			BrazeBridge.notifyClosed(inAppMessage.getExtras());
		}
	}
}
