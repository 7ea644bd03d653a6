// Stand-in for the app builder's component runtime (host code, not served): opens a picture or sound.
package com.google.appinventor.components.runtime.util;

import com.google.appinventor.components.runtime.Form;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class MediaUtil {
    private MediaUtil() {
    }

    /** An absolute path or a file:// name is a file; any other name is one of the app's assets. */
    public static InputStream openMedia(Form form, String mediaPath) throws IOException {
        if (mediaPath.startsWith("file://")) {
            mediaPath = mediaPath.substring(7);
        }
        if (mediaPath.startsWith("/")) {
            return new FileInputStream(mediaPath);
        }
        return form.getAssets().open(mediaPath);
    }
}
