// Stand-in for Braze's SDK: the configuration Braze.configure takes, built by its Builder.
package com.braze.configuration;

public class BrazeConfig {
    public String apiKey, customEndpoint, smallNotificationIcon, largeNotificationIcon;
    public String defaultNotificationChannelName, defaultNotificationChannelDescription;
    public boolean fcmRegistrationEnabled, admRegistrationEnabled, handlePushDeepLinksAutomatically;
    public boolean pushDeepLinkBackStackActivityEnabled, pushHtmlRenderingEnabled;
    /** Seconds in the background after which the next start opens a new session. */
    public int sessionTimeout = 10;

    public static class Builder {
        private final BrazeConfig c = new BrazeConfig();

        public Builder setApiKey(String v) { c.apiKey = v; return this; }
        public Builder setCustomEndpoint(String v) { c.customEndpoint = v; return this; }
        public Builder setIsFirebaseCloudMessagingRegistrationEnabled(boolean v) { c.fcmRegistrationEnabled = v; return this; }
        public Builder setAdmMessagingRegistrationEnabled(boolean v) { c.admRegistrationEnabled = v; return this; }
        public Builder setDefaultNotificationChannelName(String v) { c.defaultNotificationChannelName = v; return this; }
        public Builder setDefaultNotificationChannelDescription(String v) { c.defaultNotificationChannelDescription = v; return this; }
        public Builder setHandlePushDeepLinksAutomatically(boolean v) { c.handlePushDeepLinksAutomatically = v; return this; }
        public Builder setPushDeepLinkBackStackActivityEnabled(boolean v) { c.pushDeepLinkBackStackActivityEnabled = v; return this; }
        public Builder setPushHtmlRenderingEnabled(boolean v) { c.pushHtmlRenderingEnabled = v; return this; }
        public Builder setSmallNotificationIcon(String v) { c.smallNotificationIcon = v; return this; }
        public Builder setLargeNotificationIcon(String v) { c.largeNotificationIcon = v; return this; }
        public Builder setSessionTimeout(int seconds) { c.sessionTimeout = seconds; return this; }

        /**
         * Hands back the builder's own object, so setters called after build still change that
         * config; Braze's builder makes a new config on each build.
         */
        public BrazeConfig build() {
            return c;
        }
    }
}
