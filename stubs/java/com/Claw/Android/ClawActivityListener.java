// Stand-in for the Claw engine's Java side: the activity results ClawActivity hands on.
package com.Claw.Android;

import android.content.Intent;

public interface ClawActivityListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
