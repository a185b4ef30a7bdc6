// Stand-in for the support SDK (Helpshift): the settings Core.install keeps.
package com.helpshift;

public class InstallConfig {
    int mScreenOrientation, mNotificationIcon, mLargeNotificationIcon;
    boolean mInAppNotification, mLogging;

    /**
     * Its setters return nothing here, unlike the SDK's builder, whose setters return the builder
     * for chaining.
     */
    public static class Builder {
        private final InstallConfig mConfig = new InstallConfig();

        public void setScreenOrientation(int orientation) {
            mConfig.mScreenOrientation = orientation;
        }

        public void setEnableInAppNotification(boolean enable) {
            mConfig.mInAppNotification = enable;
        }

        public void setEnableLogging(boolean enable) {
            mConfig.mLogging = enable;
        }

        public void setLargeNotificationIcon(int drawableId) {
            mConfig.mLargeNotificationIcon = drawableId;
        }

        public void setNotificationIcon(int drawableId) {
            mConfig.mNotificationIcon = drawableId;
        }

        public InstallConfig build() {
            return mConfig;
        }
    }
}
