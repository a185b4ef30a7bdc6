// Stand-in for the Claw engine's Java side: the running activity and the listeners it calls.
package com.Claw.Android;

import android.content.pm.ActivityInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClawActivityCommon {
    public enum Orientation {
        USER_LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);

        final int mRequested;

        Orientation(int requested) {
            mRequested = requested;
        }
    }

    public static ClawActivity mActivity;

    static final List<ClawActivityCycleListener> sCycleListeners = new CopyOnWriteArrayList<>();
    static final List<ClawActivityListener> sListeners = new CopyOnWriteArrayList<>();
    static Orientation sOrientation;

    public static void AddCycleListener(ClawActivityCycleListener listener) {
        sCycleListeners.add(listener);
    }

    public static void RemoveCycleListener(ClawActivityCycleListener listener) {
        sCycleListeners.remove(listener);
    }

    public static void AddListener(ClawActivityListener listener) {
        sListeners.add(listener);
    }

    public static void RemoveListener(ClawActivityListener listener) {
        sListeners.remove(listener);
    }

    /** Kept for the next activity to be created, and applied at once to a running one. */
    public static void SetSimulateUserOrientation(Orientation orientation) {
        sOrientation = orientation;
        if (mActivity != null)
            mActivity.setRequestedOrientation(orientation.mRequested);
    }
}
