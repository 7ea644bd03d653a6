// Replacement for ftp4j (not on Maven Central), handing on to Apache Commons Net.
package it.sauronsoftware.ftp4j;

/** The server refused a command; the message is its reply, code and text. */
public class FTPException extends Exception {
    public FTPException(String reply) {
        super(reply);
    }
}
