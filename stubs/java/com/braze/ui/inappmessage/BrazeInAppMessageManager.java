// Stand-in for Braze's SDK: the in-app message manager. It holds the messages Braze's servers
// deliver (addInAppMessage, the server side's part), asks the app's listener before showing one,
// shows it over the registered activity as its HTML text (a tap: the listener's click; a link: the
// HTML action listener), and tells the listener when it closes.
package com.braze.ui.inappmessage;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.braze.enums.inappmessage.Orientation;
import com.braze.models.inappmessage.IInAppMessage;
import com.braze.ui.inappmessage.listeners.IHtmlInAppMessageActionListener;
import com.braze.ui.inappmessage.listeners.IInAppMessageManagerListener;

import java.util.ArrayDeque;
import java.util.Deque;

public class BrazeInAppMessageManager {
    private static final BrazeInAppMessageManager sInstance = new BrazeInAppMessageManager();

    private final Deque<IInAppMessage> mMessages = new ArrayDeque<>();
    private final InAppMessageCloser mCloser = new InAppMessageCloser(this);
    private IInAppMessageManagerListener mListener;
    private IHtmlInAppMessageActionListener mHtmlListener;
    private boolean mSubscribed;
    private Activity mActivity;
    private IInAppMessage mShown;
    private View mShownView;

    public static BrazeInAppMessageManager getInstance() {
        return sInstance;
    }

    public void setCustomInAppMessageManagerListener(IInAppMessageManagerListener listener) {
        mListener = listener;
    }

    public void setCustomHtmlInAppMessageActionListener(IHtmlInAppMessageActionListener listener) {
        mHtmlListener = listener;
    }

    /** From now on the messages Braze delivers reach this manager. */
    public synchronized void ensureSubscribedToInAppMessageEvents(Context context) {
        mSubscribed = true;
    }

    public synchronized void registerInAppMessageManager(Activity activity) {
        mActivity = activity;
    }

    public synchronized void unregisterInAppMessageManager(Activity activity) {
        mActivity = null;
    }

    /** A message delivered by Braze's servers: kept, newest first, and shown when it can be. */
    public synchronized void addInAppMessage(IInAppMessage message) {
        if (!mSubscribed) {
            Log.w("Braze", "in-app message dropped: not subscribed");
            return;
        }
        mMessages.push(message);
        requestDisplayInAppMessage();
    }

    /** Shows the newest held message unless one is shown or no activity is registered. */
    public synchronized boolean requestDisplayInAppMessage() {
        if (mActivity == null || mShown != null || mMessages.isEmpty())
            return false;
        IInAppMessage message = mMessages.pop();
        // Calls the listener without a null check, so setCustomInAppMessageManagerListener must
        // come before the first message; Braze falls back to a default listener that displays the
        // message now.
        switch (mListener.beforeInAppMessageDisplayed(message)) {
            case DISPLAY_NOW:
                mShown = message;
                Activity activity = mActivity;
                activity.runOnUiThread(() -> show(activity, message));
                return true;
            case DISPLAY_LATER:
                mMessages.push(message);
                return false;
            default:
                return false;
        }
    }

    private void show(Activity activity, IInAppMessage message) {
        synchronized (this) {
            if (mShown != message) // hidden before it could be shown
                return;
        }
        // Shows the body as text in a TextView, with its links turned into clickable spans; Braze
        // shows HTML messages in a WebView.
        SpannableString text = new SpannableString(HtmlCompat.fromHtml(message.getMessage(), HtmlCompat.FROM_HTML_MODE_LEGACY));
        for (URLSpan link : text.getSpans(0, text.length(), URLSpan.class)) {
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    onLink(message, link.getURL());
                }
            }, text.getSpanStart(link), text.getSpanEnd(link), 0);
            text.removeSpan(link);
        }
        TextView view = new TextView(activity);
        view.setText(text);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setBackgroundColor(Color.WHITE);
        view.setTextColor(Color.BLACK);
        // Ignores the listener's return value; in Braze, false lets the SDK carry out the
        // message's own click action.
        view.setOnClickListener(v -> mListener.onInAppMessageClicked(message, mCloser));
        if (message.getOrientation() == Orientation.LANDSCAPE)
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        mListener.beforeInAppMessageViewOpened(view, message);
        activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        synchronized (this) {
            mShownView = view;
        }
        mListener.afterInAppMessageViewOpened(view, message);
    }

    private void onLink(IInAppMessage message, String url) {
        Uri uri = Uri.parse(url);
        Bundle query = new Bundle();
        for (String name : uri.getQueryParameterNames())
            query.putString(name, uri.getQueryParameter(name));
        // Only logs a link no listener handles; Braze opens such a link itself when the listener
        // returns false.
        if (mHtmlListener == null || !mHtmlListener.onOtherUrlAction(message, url, query))
            Log.i("Braze", "in-app link not handled: " + url);
    }

    /** Closes the shown message; dismissed: the user dismissed it. */
    public void hideCurrentlyDisplayingInAppMessage(boolean dismissed) {
        IInAppMessage message;
        View view;
        synchronized (this) {
            message = mShown;
            view = mShownView;
            mShown = null;
            mShownView = null;
        }
        if (message == null)
            return;
        if (view != null) {
            mListener.beforeInAppMessageViewClosed(view, message);
            ((ViewGroup) view.getParent()).removeView(view);
        }
        mListener.afterInAppMessageViewClosed(message);
        if (dismissed)
            mListener.onInAppMessageDismissed(message);
    }
}
