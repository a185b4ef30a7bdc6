// Stand-in for the listener of Huawei's install referrer client, which Branch's optional Huawei
// store support implements. The JVM (unlike a device) must load it to verify Branch's classes; the
// client itself is absent, so Branch never starts that fetch.
package com.huawei.hms.ads.installreferrer.api;

public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
