// Stand-in for the Claw engine's Java side: the lifecycle steps ClawActivity hands on.
package com.Claw.Android;

public interface ClawActivityCycleListener {
    void onActivityCreate();
    void onActivityStart();
    void onActivityResume();
    void onActivityPause();
    void onActivityStop();
    void onActivityRestart();
    void onActivityDestroy();
}
