// Replacement for ftp4j (not on Maven Central), handing on to Apache Commons Net.
package it.sauronsoftware.ftp4j;

public class FTPAbortedException extends Exception {
}
