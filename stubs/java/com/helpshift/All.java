// Stand-in for the support SDK (Helpshift): the provider of all its parts, handed to Core.init.
package com.helpshift;

public class All {
    private static final All sInstance = new All();

    public static All getInstance() {
        return sInstance;
    }
}
