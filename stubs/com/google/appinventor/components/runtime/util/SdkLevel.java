// Stand-in for the app builder's component runtime (host code, not served): the device's API level.
package com.google.appinventor.components.runtime.util;

import android.os.Build;

public final class SdkLevel {
    public static final int LEVEL_HONEYCOMB = 11;

    private SdkLevel() {
    }

    public static int getLevel() {
        return Build.VERSION.SDK_INT;
    }
}
