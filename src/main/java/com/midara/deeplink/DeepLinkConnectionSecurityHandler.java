package com.midara.deeplink;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

/**
 * Updates the security provider through Play services before Branch opens its connections.
 * Without Play services the update is skipped and the connections use the system's provider.
 */
public class DeepLinkConnectionSecurityHandler {

    public static void updateConnectionSecurity(Context context) {
        try {
            ProviderInstaller.installIfNeeded(context);
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            Log.w(Consts.TAG, "security provider not updated: " + e);
        }
    }
}
