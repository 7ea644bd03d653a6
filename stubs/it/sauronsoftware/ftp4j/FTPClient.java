// Replacement for ftp4j (not on Maven Central), handing on to Apache Commons Net.
package it.sauronsoftware.ftp4j;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

public class FTPClient {
    public static final int SECURITY_FTP = 0;
    public static final int SECURITY_FTPS = 1;
    public static final int SECURITY_FTPES = 2;
    public static final int TYPE_AUTO = 0;
    public static final int TYPE_BINARY = 2;

    /** Under TYPE_AUTO, files with these extensions go as text, all others as binary. */
    private static final Pattern TEXT_NAMES = Pattern.compile(
            "(?i).*\\.(txt|csv|htm|html|xml|json)");

    private final FTPConnector connector = new FTPConnector();
    private int security = SECURITY_FTP;
    private int type = TYPE_AUTO;
    private String charset;
    private org.apache.commons.net.ftp.FTPClient ftp;

    public void setSecurity(int security) {
        this.security = security;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void setType(int type) {
        this.type = type;
    }

    public FTPConnector getConnector() {
        return connector;
    }

    public void connect(String host, int port) throws IOException, FTPException {
        ftp = security == SECURITY_FTP ? new org.apache.commons.net.ftp.FTPClient()
                : new FTPSClient(security == SECURITY_FTPS);
        if (charset != null) {
            ftp.setControlEncoding(charset);
        } else {
            ftp.setAutodetectUTF8(true);
        }
        ftp.setConnectTimeout(connector.connectionTimeout * 1000);
        ftp.connect(host, port);
        check(FTPReply.isPositiveCompletion(ftp.getReplyCode()));
    }

    public void login(String username, String password) throws IOException, FTPException {
        check(ftp.login(username, password));
        if (ftp instanceof FTPSClient) {
            ((FTPSClient) ftp).execPBSZ(0);
            ((FTPSClient) ftp).execPROT("P");
        }
    }

    /**
     * Commons Net starts each connection in active mode, and connect makes a new client, so this
     * must follow connect and be repeated after each one. In ftp4j the setting may be made at any
     * time, persists across connects and defaults to passive.
     */
    public void setPassive(boolean passive) {
        if (passive) {
            ftp.enterLocalPassiveMode();
        } else {
            ftp.enterLocalActiveMode();
        }
    }

    public void changeDirectory(String path) throws IOException, FTPException {
        check(ftp.changeWorkingDirectory(path));
    }

    public FTPFile[] list() throws IOException, FTPException {
        org.apache.commons.net.ftp.FTPFile[] files = ftp.listFiles();
        check(FTPReply.isPositiveCompletion(ftp.getReplyCode()));
        FTPFile[] result = new FTPFile[files.length];
        for (int i = 0; i < files.length; i++) {
            result[i] = new FTPFile(files[i]);
        }
        return result;
    }

    public void download(String remoteFileName, File localFile) throws IOException, FTPException {
        useTypeFor(remoteFileName);
        try (OutputStream out = new FileOutputStream(localFile)) {
            check(ftp.retrieveFile(remoteFileName, out));
        }
    }

    public void upload(String fileName, InputStream in, long restartAt, long streamOffset,
            FTPDataTransferListener listener) throws IOException, FTPException {
        // The listener is ignored here, whereas ftp4j reports the transfer's start, progress and
        // completion to it.
        useTypeFor(fileName);
        in.skip(streamOffset);
        ftp.setRestartOffset(restartAt);
        check(ftp.storeFile(fileName, in));
    }

    public void deleteFile(String path) throws IOException, FTPException {
        check(ftp.deleteFile(path));
    }

    public void deleteDirectory(String path) throws IOException, FTPException {
        check(ftp.removeDirectory(path));
    }

    public void logout() throws IOException, FTPException {
        check(ftp.logout());
    }

    public void disconnect(boolean sendQuit) throws IOException {
        if (sendQuit) {
            ftp.logout();
        }
        ftp.disconnect();
    }

    private void useTypeFor(String fileName) throws IOException, FTPException {
        boolean text = type == TYPE_AUTO && TEXT_NAMES.matcher(fileName).matches();
        check(ftp.setFileType(text ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE));
    }

    private void check(boolean done) throws FTPException {
        if (!done) {
            throw new FTPException(ftp.getReplyString().trim());
        }
    }
}
