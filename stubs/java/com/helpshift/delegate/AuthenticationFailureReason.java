// Stand-in for the support SDK (Helpshift): why a user's login was refused. The stand-in refuses
// none, so it has no reasons.
package com.helpshift.delegate;

public enum AuthenticationFailureReason {
}
