/*
 * Stand-in for the Claw engine's native side (libClawApp): one JNI function for each native method
 * of com.midara.*. Each hands its name ("Class.method") and its arguments, boxed, to the Java
 * recorder com.Claw.Android.ClawEngine, which prints and keeps the call, and returns the answer the
 * recorder holds for that name (unset: null, 0, false).
 */
#include <jni.h>
#include <stdarg.h>

static jobject forward(JNIEnv *env, const char *name, int argc, ...)
{
    jclass engine = (*env)->FindClass(env, "com/Claw/Android/ClawEngine");
    jmethodID call = (*env)->GetStaticMethodID(env, engine, "call",
            "(Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;");
    jobjectArray args = (*env)->NewObjectArray(env, argc, (*env)->FindClass(env, "java/lang/Object"), NULL);
    va_list ap;

    va_start(ap, argc);
    for (int i = 0; i < argc; i++)
        (*env)->SetObjectArrayElement(env, args, i, va_arg(ap, jobject));
    va_end(ap);
    return (*env)->CallStaticObjectMethod(env, engine, call, (*env)->NewStringUTF(env, name), args);
}

static jobject box_int(JNIEnv *env, jint value)
{
    jclass c = (*env)->FindClass(env, "java/lang/Integer");
    return (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "valueOf", "(I)Ljava/lang/Integer;"), value);
}

static jobject box_bool(JNIEnv *env, jboolean value)
{
    jclass c = (*env)->FindClass(env, "java/lang/Boolean");
    return (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "valueOf", "(Z)Ljava/lang/Boolean;"), value);
}

static jint as_int(JNIEnv *env, jobject answer)
{
    if (answer == NULL || (*env)->ExceptionCheck(env))
        return 0;
    jclass c = (*env)->FindClass(env, "java/lang/Number");
    return (*env)->CallIntMethod(env, answer, (*env)->GetMethodID(env, c, "intValue", "()I"));
}

static jboolean as_bool(JNIEnv *env, jobject answer)
{
    if (answer == NULL || (*env)->ExceptionCheck(env))
        return JNI_FALSE;
    jclass c = (*env)->FindClass(env, "java/lang/Boolean");
    return (*env)->CallBooleanMethod(env, answer, (*env)->GetMethodID(env, c, "booleanValue", "()Z"));
}

/* com.midara.applovin.AppLovin */

JNIEXPORT void JNICALL Java_com_midara_applovin_AppLovin_onAdLoaded(JNIEnv *env, jclass cls, jint adType, jstring adUnitId, jstring networkName)
{
    forward(env, "AppLovin.onAdLoaded", 3, box_int(env, adType), adUnitId, networkName);
}

JNIEXPORT void JNICALL Java_com_midara_applovin_AppLovin_onAdFailedToLoad(JNIEnv *env, jclass cls, jint adType, jstring adUnitId, jint errorCode)
{
    forward(env, "AppLovin.onAdFailedToLoad", 3, box_int(env, adType), adUnitId, box_int(env, errorCode));
}

JNIEXPORT void JNICALL Java_com_midara_applovin_AppLovin_onAdDisplayed(JNIEnv *env, jclass cls, jint adType, jstring adUnitId, jstring networkName)
{
    forward(env, "AppLovin.onAdDisplayed", 3, box_int(env, adType), adUnitId, networkName);
}

JNIEXPORT void JNICALL Java_com_midara_applovin_AppLovin_onAdDisplayFailed(JNIEnv *env, jclass cls, jint adType, jstring adUnitId, jstring networkName, jint errorCode)
{
    forward(env, "AppLovin.onAdDisplayFailed", 4, box_int(env, adType), adUnitId, networkName, box_int(env, errorCode));
}

JNIEXPORT void JNICALL Java_com_midara_applovin_AppLovin_onAdClosed(JNIEnv *env, jclass cls, jint adType, jstring adUnitId, jstring networkName)
{
    forward(env, "AppLovin.onAdClosed", 3, box_int(env, adType), adUnitId, networkName);
}

JNIEXPORT void JNICALL Java_com_midara_applovin_AppLovin_onAdClicked(JNIEnv *env, jclass cls, jint adType, jstring adUnitId, jstring networkName)
{
    forward(env, "AppLovin.onAdClicked", 3, box_int(env, adType), adUnitId, networkName);
}

JNIEXPORT void JNICALL Java_com_midara_applovin_AppLovin_onAdVideoStarted(JNIEnv *env, jclass cls, jstring adUnitId, jstring networkName)
{
    forward(env, "AppLovin.onAdVideoStarted", 2, adUnitId, networkName);
}

JNIEXPORT void JNICALL Java_com_midara_applovin_AppLovin_onAdVideoCompleted(JNIEnv *env, jclass cls, jstring adUnitId, jstring networkName)
{
    forward(env, "AppLovin.onAdVideoCompleted", 2, adUnitId, networkName);
}

JNIEXPORT void JNICALL Java_com_midara_applovin_AppLovin_onAdVideoUserRewarded(JNIEnv *env, jclass cls, jstring adUnitId, jstring networkName, jstring rewardLabel, jint rewardAmount)
{
    forward(env, "AppLovin.onAdVideoUserRewarded", 4, adUnitId, networkName, rewardLabel, box_int(env, rewardAmount));
}

/* com.midara.braze.BrazeBridge */

JNIEXPORT void JNICALL Java_com_midara_braze_BrazeBridge_notifyOpened(JNIEnv *env, jclass cls, jobject payload)
{
    forward(env, "BrazeBridge.notifyOpened", 1, payload);
}

JNIEXPORT void JNICALL Java_com_midara_braze_BrazeBridge_notifyNotificationOnResumeLaunched(JNIEnv *env, jclass cls)
{
    forward(env, "BrazeBridge.notifyNotificationOnResumeLaunched", 0);
}

JNIEXPORT jint JNICALL Java_com_midara_braze_BrazeBridge_processInAppMessage(JNIEnv *env, jclass cls, jobject payload)
{
    return as_int(env, forward(env, "BrazeBridge.processInAppMessage", 1, payload));
}

JNIEXPORT void JNICALL Java_com_midara_braze_BrazeBridge_notifyClosed(JNIEnv *env, jclass cls, jobject payload)
{
    forward(env, "BrazeBridge.notifyClosed", 1, payload);
}

JNIEXPORT void JNICALL Java_com_midara_braze_BrazeBridge_notifyInAppHtmlAction(JNIEnv *env, jclass cls, jstring url, jstring buttonId, jobject payload)
{
    forward(env, "BrazeBridge.notifyInAppHtmlAction", 3, url, buttonId, payload);
}

JNIEXPORT void JNICALL Java_com_midara_braze_BrazeBridge_notifyOtherUrlAction(JNIEnv *env, jclass cls, jstring url, jobject payload)
{
    forward(env, "BrazeBridge.notifyOtherUrlAction", 2, url, payload);
}

JNIEXPORT jboolean JNICALL Java_com_midara_braze_BrazeBridge_isIamOpen(JNIEnv *env, jclass cls)
{
    return as_bool(env, forward(env, "BrazeBridge.isIamOpen", 0));
}

/* com.midara.cameraroll.AndroidCamRoll */

JNIEXPORT void JNICALL Java_com_midara_cameraroll_AndroidCamRoll_OnCamRollDone(JNIEnv *env, jclass cls, jint callbackId, jbyteArray data)
{
    forward(env, "AndroidCamRoll.OnCamRollDone", 2, box_int(env, callbackId), data);
}

JNIEXPORT void JNICALL Java_com_midara_cameraroll_AndroidCamRoll_OnCamRollCanceled(JNIEnv *env, jclass cls, jint callbackId)
{
    forward(env, "AndroidCamRoll.OnCamRollCanceled", 1, box_int(env, callbackId));
}

JNIEXPORT void JNICALL Java_com_midara_cameraroll_AndroidCamRoll_LogEvent(JNIEnv *env, jclass cls, jstring eventName)
{
    forward(env, "AndroidCamRoll.LogEvent", 1, eventName);
}

JNIEXPORT jstring JNICALL Java_com_midara_cameraroll_AndroidCamRoll_GetTextDict(JNIEnv *env, jclass cls, jstring dictKey)
{
    return forward(env, "AndroidCamRoll.GetTextDict", 1, dictKey);
}

/* com.midara.cameraroll.HttpMultipartPost */

JNIEXPORT void JNICALL Java_com_midara_cameraroll_HttpMultipartPost_OnResponse(JNIEnv *env, jobject self, jint code, jstring msg, jint lua_cb)
{
    forward(env, "HttpMultipartPost.OnResponse", 3, box_int(env, code), msg, box_int(env, lua_cb));
}

/* com.midara.casino.BootActivity */

JNIEXPORT jboolean JNICALL Java_com_midara_casino_BootActivity_isAppsflyerEnabled(JNIEnv *env, jclass cls)
{
    return as_bool(env, forward(env, "BootActivity.isAppsflyerEnabled", 0));
}

JNIEXPORT jstring JNICALL Java_com_midara_casino_BootActivity_getAppsflyerKey(JNIEnv *env, jclass cls)
{
    return forward(env, "BootActivity.getAppsflyerKey", 0);
}

JNIEXPORT jstring JNICALL Java_com_midara_casino_BootActivity_getAppsflyerSenderId(JNIEnv *env, jclass cls)
{
    return forward(env, "BootActivity.getAppsflyerSenderId", 0);
}

JNIEXPORT jstring JNICALL Java_com_midara_casino_BootActivity_getMinidumpsUrl(JNIEnv *env, jclass cls)
{
    return forward(env, "BootActivity.getMinidumpsUrl", 0);
}

JNIEXPORT jstring JNICALL Java_com_midara_casino_BootActivity_getDsnAddress(JNIEnv *env, jclass cls)
{
    return forward(env, "BootActivity.getDsnAddress", 0);
}

JNIEXPORT jstring JNICALL Java_com_midara_casino_BootActivity_getBuildType(JNIEnv *env, jclass cls)
{
    return forward(env, "BootActivity.getBuildType", 0);
}

JNIEXPORT jstring JNICALL Java_com_midara_casino_BootActivity_getPackageShortName(JNIEnv *env, jclass cls)
{
    return forward(env, "BootActivity.getPackageShortName", 0);
}

JNIEXPORT jstring JNICALL Java_com_midara_casino_BootActivity_getTargetName(JNIEnv *env, jclass cls)
{
    return forward(env, "BootActivity.getTargetName", 0);
}

JNIEXPORT jstring JNICALL Java_com_midara_casino_BootActivity_getFeedbackUrl(JNIEnv *env, jclass cls)
{
    return forward(env, "BootActivity.getFeedbackUrl", 0);
}

/* com.midara.casino.MidaraApplication */

JNIEXPORT jstring JNICALL Java_com_midara_casino_MidaraApplication_getBrazeApiKey(JNIEnv *env, jclass cls)
{
    return forward(env, "MidaraApplication.getBrazeApiKey", 0);
}

JNIEXPORT jstring JNICALL Java_com_midara_casino_MidaraApplication_getBrazeApiEndpoint(JNIEnv *env, jclass cls)
{
    return forward(env, "MidaraApplication.getBrazeApiEndpoint", 0);
}

JNIEXPORT jstring JNICALL Java_com_midara_casino_MidaraApplication_getHelpshiftApiKey(JNIEnv *env, jclass cls)
{
    return forward(env, "MidaraApplication.getHelpshiftApiKey", 0);
}

JNIEXPORT jstring JNICALL Java_com_midara_casino_MidaraApplication_getHelpshiftDomain(JNIEnv *env, jclass cls)
{
    return forward(env, "MidaraApplication.getHelpshiftDomain", 0);
}

JNIEXPORT jstring JNICALL Java_com_midara_casino_MidaraApplication_getHelpshiftAppId(JNIEnv *env, jclass cls)
{
    return forward(env, "MidaraApplication.getHelpshiftAppId", 0);
}

/* com.midara.deeplink.DeepLinkReceiver */

JNIEXPORT void JNICALL Java_com_midara_deeplink_DeepLinkReceiver_nativeBroadcastDeeplink(JNIEnv *env, jclass cls, jstring params)
{
    forward(env, "DeepLinkReceiver.nativeBroadcastDeeplink", 1, params);
}

/* com.midara.helpshift.HelpshiftBridge */

JNIEXPORT void JNICALL Java_com_midara_helpshift_HelpshiftBridge_notifyConversationReplied(JNIEnv *env, jclass cls)
{
    forward(env, "HelpshiftBridge.notifyConversationReplied", 0);
}

JNIEXPORT void JNICALL Java_com_midara_helpshift_HelpshiftBridge_notifyConversationEnded(JNIEnv *env, jclass cls)
{
    forward(env, "HelpshiftBridge.notifyConversationEnded", 0);
}

JNIEXPORT void JNICALL Java_com_midara_helpshift_HelpshiftBridge_notifyConversationRepliedAccept(JNIEnv *env, jclass cls)
{
    forward(env, "HelpshiftBridge.notifyConversationRepliedAccept", 0);
}

JNIEXPORT void JNICALL Java_com_midara_helpshift_HelpshiftBridge_notifyConversationRepliedRejected(JNIEnv *env, jclass cls)
{
    forward(env, "HelpshiftBridge.notifyConversationRepliedRejected", 0);
}

JNIEXPORT void JNICALL Java_com_midara_helpshift_HelpshiftBridge_notifyNewConversationStarted(JNIEnv *env, jclass cls)
{
    forward(env, "HelpshiftBridge.notifyNewConversationStarted", 0);
}

JNIEXPORT void JNICALL Java_com_midara_helpshift_HelpshiftBridge_notifyInitialized(JNIEnv *env, jclass cls)
{
    forward(env, "HelpshiftBridge.notifyInitialized", 0);
}

JNIEXPORT void JNICALL Java_com_midara_helpshift_HelpshiftBridge_notifyClosed(JNIEnv *env, jclass cls)
{
    forward(env, "HelpshiftBridge.notifyClosed", 0);
}

JNIEXPORT void JNICALL Java_com_midara_helpshift_HelpshiftBridge_notifyOpened(JNIEnv *env, jclass cls)
{
    forward(env, "HelpshiftBridge.notifyOpened", 0);
}

JNIEXPORT void JNICALL Java_com_midara_helpshift_HelpshiftBridge_notifyReceiveNotification(JNIEnv *env, jclass cls, jint msgCount)
{
    forward(env, "HelpshiftBridge.notifyReceiveNotification", 1, box_int(env, msgCount));
}

JNIEXPORT void JNICALL Java_com_midara_helpshift_HelpshiftBridge_notifyReceiveSupportMsgCount(JNIEnv *env, jclass cls, jint msgCount)
{
    forward(env, "HelpshiftBridge.notifyReceiveSupportMsgCount", 1, box_int(env, msgCount));
}

JNIEXPORT jboolean JNICALL Java_com_midara_helpshift_HelpshiftBridge_isEmailRequired(JNIEnv *env, jclass cls)
{
    return as_bool(env, forward(env, "HelpshiftBridge.isEmailRequired", 0));
}

JNIEXPORT jboolean JNICALL Java_com_midara_helpshift_HelpshiftBridge_isHideNameAndEmailSet(JNIEnv *env, jclass cls)
{
    return as_bool(env, forward(env, "HelpshiftBridge.isHideNameAndEmailSet", 0));
}

JNIEXPORT jboolean JNICALL Java_com_midara_helpshift_HelpshiftBridge_isSetGoToConversationAfterContactUs(JNIEnv *env, jclass cls)
{
    return as_bool(env, forward(env, "HelpshiftBridge.isSetGoToConversationAfterContactUs", 0));
}

JNIEXPORT jint JNICALL Java_com_midara_helpshift_HelpshiftBridge_getEnableContactUsOption(JNIEnv *env, jclass cls)
{
    return as_int(env, forward(env, "HelpshiftBridge.getEnableContactUsOption", 0));
}

JNIEXPORT jstring JNICALL Java_com_midara_helpshift_HelpshiftBridge_getLanguage(JNIEnv *env, jclass cls)
{
    return forward(env, "HelpshiftBridge.getLanguage", 0);
}

JNIEXPORT jstring JNICALL Java_com_midara_helpshift_HelpshiftBridge_getUserId(JNIEnv *env, jclass cls)
{
    return forward(env, "HelpshiftBridge.getUserId", 0);
}

JNIEXPORT jboolean JNICALL Java_com_midara_helpshift_HelpshiftBridge_isPayer(JNIEnv *env, jclass cls)
{
    return as_bool(env, forward(env, "HelpshiftBridge.isPayer", 0));
}

/* com.midara.pushNotification.NotificationBridge */

JNIEXPORT void JNICALL Java_com_midara_pushNotification_NotificationBridge_nativeSetDeviceToken(JNIEnv *env, jclass cls, jstring token)
{
    forward(env, "NotificationBridge.nativeSetDeviceToken", 1, token);
}

JNIEXPORT void JNICALL Java_com_midara_pushNotification_NotificationBridge_nativeNotificationLaunch(JNIEnv *env, jclass cls, jstring trackingId, jboolean isRecieved)
{
    forward(env, "NotificationBridge.nativeNotificationLaunch", 2, trackingId, box_bool(env, isRecieved));
}

JNIEXPORT void JNICALL Java_com_midara_pushNotification_NotificationBridge_nativeNotificationRewardTokenReceived(JNIEnv *env, jclass cls)
{
    forward(env, "NotificationBridge.nativeNotificationRewardTokenReceived", 0);
}

/* com.midara.sentry.SentryActivity */

JNIEXPORT void JNICALL Java_com_midara_sentry_SentryActivity_setup(JNIEnv *env, jclass cls, jstring cacheDir)
{
    forward(env, "SentryActivity.setup", 1, cacheDir);
}

JNIEXPORT jstring JNICALL Java_com_midara_sentry_SentryActivity_getMinidump(JNIEnv *env, jclass cls)
{
    return forward(env, "SentryActivity.getMinidump", 0);
}

JNIEXPORT void JNICALL Java_com_midara_sentry_SentryActivity_notifyMinidumpProcessed(JNIEnv *env, jclass cls, jstring aDumpFile)
{
    forward(env, "SentryActivity.notifyMinidumpProcessed", 1, aDumpFile);
}

JNIEXPORT void JNICALL Java_com_midara_sentry_SentryActivity_cleanup(JNIEnv *env, jclass cls)
{
    forward(env, "SentryActivity.cleanup", 0);
}

