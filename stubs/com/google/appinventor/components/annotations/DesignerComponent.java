// Stand-in for the app builder's component annotation of the same name (host code, not served).
package com.google.appinventor.components.annotations;

import com.google.appinventor.components.common.ComponentCategory;

public @interface DesignerComponent {
    int version();
    ComponentCategory category();
    String description() default "";
    int androidMinSdk() default 7;
    boolean nonVisible() default false;
    String iconName() default "";
}
