// Stand-in for the Claw engine's Java side: the game's activity. It makes itself
// ClawActivityCommon.mActivity, loads the engine's library and hands every lifecycle step to the
// cycle listeners and every activity result to the listeners.
package com.Claw.Android;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ClawActivity extends AppCompatActivity {
    static {
        System.loadLibrary("ClawApp");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClawActivityCommon.mActivity = this;
        if (ClawActivityCommon.sOrientation != null)
            setRequestedOrientation(ClawActivityCommon.sOrientation.mRequested);
        for (ClawActivityCycleListener l : ClawActivityCommon.sCycleListeners)
            l.onActivityCreate();
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (ClawActivityCycleListener l : ClawActivityCommon.sCycleListeners)
            l.onActivityStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        for (ClawActivityCycleListener l : ClawActivityCommon.sCycleListeners)
            l.onActivityRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (ClawActivityCycleListener l : ClawActivityCommon.sCycleListeners)
            l.onActivityResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (ClawActivityCycleListener l : ClawActivityCommon.sCycleListeners)
            l.onActivityPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (ClawActivityCycleListener l : ClawActivityCommon.sCycleListeners)
            l.onActivityStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (ClawActivityCycleListener l : ClawActivityCommon.sCycleListeners)
            l.onActivityDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (ClawActivityListener l : ClawActivityCommon.sListeners)
            l.onActivityResult(requestCode, resultCode, data);
    }
}
