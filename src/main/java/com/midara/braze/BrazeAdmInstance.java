package com.midara.braze;

import android.content.Context;
import android.util.Log;

import com.braze.Braze;

import java.lang.reflect.Method;

/**
 * Amazon Device Messaging, on the devices that have it (its class is present): a registration
 * already made is handed to Braze, else one is started; elsewhere nothing happens.
 */
public class BrazeAdmInstance {
    public static void registerADM(Context ctx) {
        Class<?> adm;
        try {
            adm = Class.forName("com.amazon.device.messaging.ADM");
        } catch (ClassNotFoundException e) {
            return;
        }
        try {
            Object instance = adm.getConstructor(Context.class).newInstance(ctx);
            Method getRegistrationId = adm.getMethod("getRegistrationId");
            String registrationId = (String) getRegistrationId.invoke(instance);
            if (registrationId != null) {
                Braze.getInstance(ctx).registerAppboyPushMessages(registrationId);
            } else {
                adm.getMethod("startRegister").invoke(instance);
            }
        } catch (Exception e) {
            Log.e(BrazeBridge.TAG, "registerADM: " + e);
        }
    }
}
