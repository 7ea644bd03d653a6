// Stand-in for the app builder's component annotation of the same name (host code, not served).
package com.google.appinventor.components.annotations;

public @interface SimpleFunction {
    String description() default "";
}
