/*
 * Each method compares SDK_INT with one release code and is true on that release or any later one.
 */
package com.velvetec.precheck.util;

import android.os.Build;

/**
 * Platform version checks.
 */
public class HWUtils {
    public static boolean hasJellyBeanMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean hasAndroidQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
