// Stand-in for the app builder's component runtime (host code, not served): error numbers and texts.
package com.google.appinventor.components.runtime.util;

public final class ErrorMessages {
    public static final int ERROR_UNABLE_TO_LOAD_MEDIA = 701;

    private ErrorMessages() {
    }

    public static String formatMessage(int errorNumber, Object[] messageArgs) {
        // Only 701 has a text here; other numbers give "Error n".
        String format = errorNumber == ERROR_UNABLE_TO_LOAD_MEDIA ? "Unable to load %s" : "Error " + errorNumber;
        return String.format(format, messageArgs);
    }
}
