// Stand-in for the app builder's component runtime (host code, not served): the form of live testing.
package com.google.appinventor.components.runtime;

public class ReplForm extends Form {
}
