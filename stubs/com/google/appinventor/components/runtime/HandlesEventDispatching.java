// Stand-in for the app builder's component runtime (host code, not served): the app's event blocks.
package com.google.appinventor.components.runtime;

public interface HandlesEventDispatching {
    /** Runs the handler of the event, if there is one; returns whether a handler took it. */
    boolean dispatchEvent(Component component, String eventName, Object... args);
}
