// Stand-in for the app builder's component runtime (host code, not served): what every component is.
package com.google.appinventor.components.runtime;

public interface Component {
    /** Who gets this component's events. */
    HandlesEventDispatching getDispatchDelegate();
}
