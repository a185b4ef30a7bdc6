// Stand-in for Braze's SDK: string helpers push code uses.
package com.braze.support;

public class StringUtils {
    public static boolean isNullOrBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
