// Stand-in for the app builder's component runtime (host code, not served): calls from API 11 on.
package com.google.appinventor.components.runtime.util;

import android.view.View;

public final class HoneycombUtil {
    private HoneycombUtil() {
    }

    public static void viewSetRotate(View view, double rotation) {
        view.setRotation((float) rotation);
    }
}
