// Stand-in for the app builder's component runtime (host code, not served): hands events on.
package com.google.appinventor.components.runtime;

public final class EventDispatcher {
    private EventDispatcher() {
    }

    public static boolean dispatchEvent(Component component, String eventName, Object... args) {
        HandlesEventDispatching delegate = component.getDispatchDelegate();
        return delegate != null && delegate.dispatchEvent(component, eventName, args);
    }
}
