// Replacement for ftp4j (not on Maven Central), handing on to Apache Commons Net.
package it.sauronsoftware.ftp4j;

/** Would hear of a transfer's progress; the project hands none. */
public interface FTPDataTransferListener {
}
