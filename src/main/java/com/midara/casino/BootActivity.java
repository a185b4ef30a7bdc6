/*
 * Main activity of the app. In onCreate it fixes the simulated orientation to user landscape and,
 * when the native flag allows it, reports the launch to AppsFlyer. After the base setup it starts
 * Sentry crash reporting, which onDestroy disposes. onStart opens the Branch deep-link session and
 * installs decor-view listeners whose two recorded values getLeftNavbarSize combines. New intents
 * are flagged to force a fresh Branch session and then re-run DeepLink.reinit; setNewIntent lets
 * DeepLink.openDeepLink reach that same path.
 */
package com.midara.casino;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;

import androidx.core.app.ActivityCompat;

import com.Claw.Android.ClawActivity;
import com.Claw.Android.ClawActivityCommon;
import com.gamelion.appsflyer.AppsFlyer;
import com.midara.IntentUtils;
import com.midara.deeplink.DeepLink;
import com.midara.deeplink.IIntentUpdatable;
import com.midara.sentry.SentryActivity;

public class BootActivity extends ClawActivity implements ActivityCompat.OnRequestPermissionsResultCallback, IIntentUpdatable {
    static {
        // Runs when the class loads, before onCreate, so the native getters declared below resolve
        // when they are first called.
        System.loadLibrary("ClawApp");
    }

    private static native boolean isAppsflyerEnabled();

    private static native String getAppsflyerKey();

    private static native String getAppsflyerSenderId();

    private static native String getMinidumpsUrl();

    private static native String getDsnAddress();

    private static native String getBuildType();

    private static native String getPackageShortName();

    private static native String getTargetName();

    private static native String getFeedbackUrl();

    private static final int SETTINGS_ACTIVITY_REQUEST = 27891;

    public static final int PERM_ACCESS_LOCATION = 2;

    private int mLeftNavbarSize = 0;
    private boolean mNavbarVisible = false;

    @Override
    public void onCreate(Bundle savedInstanceState){
        ClawActivityCommon.SetSimulateUserOrientation(ClawActivityCommon.Orientation.USER_LANDSCAPE);

        if(isAppsflyerEnabled())
            AppsFlyer.reportLaunch(this, getAppsflyerKey(), getAppsflyerSenderId());

        super.onCreate(savedInstanceState);       

        Log.i(getClass().getName(), "Initializing Sentry crash reporting");

        // Every value comes from the native library; exception and native-crash logging are
        // started only after init has run.
        SentryActivity.init(ClawActivityCommon.mActivity, getMinidumpsUrl(), getDsnAddress(), getFeedbackUrl(), getBuildType(),
                getPackageShortName(), getTargetName());
        SentryActivity.StartJavaExceptionsLogging();
        SentryActivity.StartNativeCrashesLogging();

    }

    @Override
    public void onStart() {
        super.onStart();

        // The one-argument init passes forceDisabled=true, so Branch tracking stays off until GDPR
        // consent is recorded as granted.
        DeepLink.init(this);


        final View decorView = ClawActivityCommon.mActivity.getWindow().getDecorView();
        // Remember the left system window inset
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            decorView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // The inset is stored even while the bar is hidden; getLeftNavbarSize decides
                    // whether to use it. Below API 20 no listener is set, and the size stays 0.
                    mLeftNavbarSize = insets.getSystemWindowInsetLeft();
                    return v.onApplyWindowInsets(insets);
                }
            });
        }
        // Track whether the navigation bar is shown
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // The bar counts as visible when the HIDE_NAVIGATION bit is clear, e.g. visibility
                // 0 gives true.
                mNavbarVisible = (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i(getClass().getName(), "disposing ER crash reporting");
        SentryActivity.dispose();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed so that getIntent(), which DeepLink's listener and
        // getImpersonateCredentials read, returns this intent before reinit runs.
        intent.putExtra("branch_force_new_session", true);
        setIntent(intent);

        DeepLink.reinit();

        Log.i(getClass().getName(), "onNewIntent ");
    }

    @Override
    public void setNewIntent(Intent intent) {
        // DeepLink.openDeepLink calls this through IIntentUpdatable, so programmatic deep links
        // follow the same path as intents from the system.
        onNewIntent(intent);
    }

    public void openAppSettings(){
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        // NO_HISTORY keeps the settings screen out of the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivityForResult(intent, SETTINGS_ACTIVITY_REQUEST);
    }

    public void openLocationSettings(){
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // Unlike openAppSettings, this is started without a request code, so no result comes back.
        startActivity(intent);
    }

    /**
     * Permission results are received but ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){

    }

    public int getLeftNavbarSize(){
        // A 48 px inset returns 48 while the bar is shown and 0 while it is hidden.
        return (mNavbarVisible)?mLeftNavbarSize:0;
    }

    public String[] getImpersonateCredentials(){
        String user = IntentUtils.getStringExtra(getIntent(), "user");
        String password = IntentUtils.getStringExtra(getIntent(), "password");

        // Both extras must be present; if either is missing the result is null rather than a
        // one-element array.
        return (user != null && password != null)?new String[]{user, password}:null;
    }
}
