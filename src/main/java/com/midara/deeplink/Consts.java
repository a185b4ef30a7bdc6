package com.midara.deeplink;

/**
 * This class defines constant values used in other library classes
 *
 */
public class Consts {

    /**
     * Debug TAG used to print logs on console
     */
    public static final String TAG = "BranchIo";


    /**
     * Debug boolean to enable / disable logging
     */
    public static final boolean DEBUG = false;

    /**
     * Boolean to enable / disable Validator
     */
    public static final boolean ENABLE_VALIDATOR = false;

    /**
     * Boolean to enable / disable Install simulation
     */
    public static final boolean SIMULATE_INSTALL = false;



}
