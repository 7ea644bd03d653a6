// Stand-in for the app builder's property categories of the same name (host code, not served).
package com.google.appinventor.components.annotations;

public enum PropertyCategory {
    APPEARANCE, BEHAVIOR
}
