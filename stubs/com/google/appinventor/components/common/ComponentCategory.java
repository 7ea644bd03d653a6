// Stand-in for the app builder's constants of the same name (host code, not served).
package com.google.appinventor.components.common;

public enum ComponentCategory {
    INTERNAL, USERINTERFACE, CONNECTIVITY
}
