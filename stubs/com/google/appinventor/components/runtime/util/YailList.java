// Stand-in for the app builder's component runtime (host code, not served): a list of the blocks language.
package com.google.appinventor.components.runtime.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class YailList extends ArrayList<Object> {
    public YailList() {
    }

    private YailList(List<?> items) {
        super(items);
    }

    public static YailList makeList(Object[] items) {
        return new YailList(Arrays.asList(items));
    }

    public static YailList makeList(List<?> items) {
        return new YailList(items);
    }

    /** The item at index (counting from 0) as text. */
    public String getString(int index) {
        return get(index).toString();
    }
}
