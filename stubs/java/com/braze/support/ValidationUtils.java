// Stand-in for Braze's SDK: the check of an email address before it is set on a user.
package com.braze.support;

import android.util.Patterns;

public class ValidationUtils {
    public static boolean isValidEmailAddress(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
