/*
 * Exposes an FTP client as a non-visible App Inventor component that downloads, uploads, deletes
 * and lists files on a remote server. Each public operation does its network work on a background
 * thread through AsynchUtil. That work opens a new FTPClient session with login, which applies the
 * charset, security mode, timeout and passive mode from the component's fields, and closes it with
 * logout. The outcome is then posted back to the UI thread as the matching After… event. Login
 * failures and exceptions in the delete and list operations are reported through ErrorOccurred,
 * which also hops to the UI thread. Local names pass through completeFileName, which maps "//" to
 * app assets, "/" to external storage and bare names to the app's files directory.
 */
package com.google.appinventor.components.runtime;

import android.os.Environment;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesLibraries;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.util.AsynchUtil;
import com.google.appinventor.components.runtime.util.YailList;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPFile;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@DesignerComponent(
    category = ComponentCategory.CONNECTIVITY,
    description = "FTP客户端",
    iconName = "images/ftpclient.png",
    nonVisible = true,
    version = 1)
@SimpleObject
@UsesLibraries(libraries = "ftp4j.jar")
@UsesPermissions(permissionNames =
    "android.permission.INTERNET,android.permission.WRITE_EXTERNAL_STORAGE,android.permission.READ_EXTERNAL_STORAGE")
public class FtpClient extends AndroidNonvisibleComponent implements Component {
    /**
     * Set once in the constructor when the component runs inside the companion's ReplForm; Upload
     * then reads "//" asset names from the copy on external storage instead of the packaged
     * assets.
     */
    private boolean isRepl = false;

    /**
     * Connection settings that login reads each time it opens a session, so a change applies to
     * the next operation started after it.
     */
    private String type = "FTP";
    private String host = "127.0.0.1";
    private int port = 21;
    /**
     * Seconds, handed unchanged to the ftp4j connector's connection timeout.
     */
    private int connectionTimeout = 5;
    /**
     * "AUTO", null or empty leaves the library's charset untouched; any other value is passed to
     * setCharset.
     */
    private String charset = "AUTO";
    private String username = "anonymous";
    private String password = "";
    /**
     * Only Upload consults this flag; Download, list and delete sessions keep the library's
     * default transfer type.
     */
    private boolean transferInBinary = true;
    /**
     * The ReplForm check is done once here because the form does not change for the life of the
     * component.
     */
    public FtpClient(ComponentContainer container) {
        super(container.$form());
        if (form instanceof ReplForm) {
            isRepl = true;
        }
    }
    
    @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "是否使用二进制模式上传文件")
    public boolean TransferInBinary() {
        return transferInBinary;
    }
    @DesignerProperty(editorType="boolean", defaultValue = "True")
    @SimpleProperty()
    public void TransferInBinary(boolean transferInBinary) {
        this.transferInBinary = transferInBinary;
    }
    
    @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "服务器地址")
    public String Host() {
        return host;
    }
    @DesignerProperty(editorType="string", defaultValue = "127.0.0.1")
    @SimpleProperty()
    public void Host(String host) {
        this.host = host;
    }
    
    @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "服务器端口")
    public int Port() {
        return port;
    }
    @DesignerProperty(editorType="integer", defaultValue = "21")
    @SimpleProperty()
    public void Port(int port) {
        this.port = port;
    }
    
    @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "连接超时（秒）")
    public int ConnectionTimeout() {
        return connectionTimeout;
    }
    @DesignerProperty(editorType="integer", defaultValue = "5")
    @SimpleProperty()
    public void ConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }
    
    @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "FTP类型")
    public String Type() {
        return type;
    }
    /**
     * Only "FTPS" and "FTPES" change the security mode in login; any other value connects as plain
     * FTP.
     */
    @DesignerProperty(editorType="[\"FTP\",\"FTPS\",\"FTPES\"]", defaultValue = "FTP")
    @SimpleProperty()
    public void Type(String type) {
        this.type = type;
    }
    
    @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "服务器字符集")
    public String Charset() {
        return charset;
    }
    @DesignerProperty(editorType="[\"AUTO\",\"GBK\",\"UTF-8\"]", defaultValue = "AUTO")
    @SimpleProperty()
    public void Charset(String charset) {
        this.charset = charset;
    }
    
    @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "用户名")
    public String Username() {
        return username;
    }
    @DesignerProperty(editorType="string")
    @SimpleProperty()
    public void Username(String username) {
        this.username = username;
    }
    
    @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "密码")
    public String Password() {
        return password;
    }
    @DesignerProperty(editorType="string")
    @SimpleProperty()
    public void Password(String password) {
        this.password = password;
    }    
    
    @SimpleFunction(
            description = "从远处服务器下载一个或多个文件到本地目录，可以使用file:///指定完整路径。如需下载全部文件，则远程文件名留空")
        public void Download(final String localDirectoryName, final String remoteDirectoryName, final String remoteFileName) {
        // Resolved on the caller's thread so that an asset target can be rejected before any
        // network work starts.
        final String completeDirName = completeFileName(localDirectoryName);
        // completeFileName leaves asset paths in "//" form, so this prefix means the target is
        // inside the app's assets and the download is refused with AfterDownload(false, …).
        if (completeDirName.startsWith("//")) {
            AfterDownload(false, "不能下载文件到应用的素材目录");
        }
        else {
            File dir = new File(completeDirName);
            // Creates the directory and its parents up front; the result of mkdirs is not checked,
            // so a directory that cannot be made shows up later as a download exception.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            AsynchUtil.runAsynchronously(new Runnable() {
                public void run() {
                    final FTPClient ftp = new FTPClient();
                    try {
                        // login reports its own failure through ErrorOccurred; when it returns
                        // false this runnable does nothing more.
                        if (login(ftp))
                        {
                            ftp.changeDirectory(remoteDirectoryName);
                            final List<String> fileNames = new ArrayList<String>();
                            // An empty remote name means every plain file in the remote directory;
                            // directories and other entry types are skipped.
                            if (remoteFileName.length() == 0) {
                                FTPFile[] ftpFiles = ftp.list();
                                if (ftpFiles != null && ftpFiles.length > 0) {
                                    for(FTPFile file : ftpFiles) {
                                        if (file.getType() == FTPFile.TYPE_FILE) {
                                            // Each name goes through downloadFile's path check,
                                            // and the first exception ends the loop, so files
                                            // after it are not fetched.
                                            fileNames.add(downloadFile(ftp, completeDirName, file.getName()));
                                        }
                                    }
                                }
                            }
                            else {
                                fileNames.add(downloadFile(ftp, completeDirName, remoteFileName));
                            }
                            // The session is closed before the event is posted. A failure partway
                            // through jumps to the catch block, which closes the session, and
                            // AfterDownload then reports the exception message instead of the list.
                            logout(ftp);
                            // fileNames holds the local paths built by downloadFile, e.g. localDir
                            // + "/a.txt", in the order the server listed them.
                            form.runOnUiThread(new Runnable() {
                              public void run() {
                                  AfterDownload(true, fileNames);
                              }
                            });                                                      
                        }                        
                    } catch (final Exception e) {
                        logout(ftp);
                        form.runOnUiThread(new Runnable() {
                          public void run() {
                              AfterDownload(false, e.getMessage());
                          }
                        });
                    }
                }
            });
        } 
    }
    
    /**
     * Builds the local target path, then compares the canonical forms of the target and the base
     * directory so that a remote name cannot write outside the base. For example, base
     * "/sdcard/dl" and name "../x" give the canonical path "/sdcard/x", which does not start with
     * "/sdcard/dl/", so an IOException is thrown. The returned path is the plain concatenation,
     * not the canonical one.
     */
    private String downloadFile(FTPClient ftp, String completeDirName, String fileName) throws IOException, FTPException, FTPAbortedException, FTPDataTransferException, FTPIllegalReplyException {
        final String targetfile = completeDirName + File.separator + fileName; 
        File target = new File(targetfile);
        String basePath = new File(completeDirName).getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // The separator is appended so that a sibling such as "/sdcard/dl2/x" does not pass as a
        // child of "/sdcard/dl".
        if (!targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        // The remote name is used as given, relative to the directory that Download changed into.
        ftp.download(fileName, target);
        return targetfile;
    }
    
    @SimpleEvent(description = "文件下载完成后触发事件")
    public void AfterDownload(boolean successful, Object response) {
        EventDispatcher.dispatchEvent(this, "AfterDownload", successful, response);
    }
    
    /**
     * The whole body, including local path resolution, runs on the worker thread, so a bad local
     * name is reported through AfterUpload(false, message).
     */
    @SimpleFunction(
            description = "上传文件到远程服务器，文件名以/开始表示从SDCard读取文件, 以//开始表示从应用的素材中读取文件。"
            + "例如：/myFile.txt 将上传 /mnt/sdcard/myFile.txt 到服务器。")
        public void Upload(final String localFileName, final String remoteDirectoryName) {
        AsynchUtil.runAsynchronously(new Runnable() {
            public void run() {
                final FTPClient ftp = new FTPClient();
                try {
                    if (login(ftp))
                    {
                        // Binary mode sends bytes unchanged; TYPE_AUTO lets the library choose the
                        // transfer type for the file.
                        if (transferInBinary) {
                            ftp.setType(FTPClient.TYPE_BINARY);
                        } else {
                            ftp.setType(FTPClient.TYPE_AUTO);
                        }
                        ftp.changeDirectory(remoteDirectoryName);
                        InputStream filestream = null;
                        try {
                            String completeFileName = completeFileName(localFileName);
                            String fileName = null;
                            // In a packaged app, "//" names are opened from the APK assets and
                            // uploaded under their last path segment, e.g. "//img/a.png" opens
                            // asset "img/a.png" and is stored remotely as "a.png".
                            if (completeFileName.startsWith("//") && !isRepl) {
                                fileName = completeFileName.substring(2);                          
                                filestream = form.getAssets().open(fileName);	          
                                int idx = fileName.lastIndexOf('/');
                                if (idx >= 0) {
                                    fileName = fileName.substring(idx + 1);
                                }
                            } else {
                                // In the companion, assets live under AppInventor/assets on
                                // external storage; substring(1) keeps one slash, so "//a.png"
                                // becomes "<external>/AppInventor/assets/a.png".
                                if (completeFileName.startsWith("//")) {
                                    completeFileName = Environment.getExternalStorageDirectory().getPath() + "/AppInventor/assets" + completeFileName.substring(1);
                                }
                                File localFile = new File(completeFileName);
                                filestream = new FileInputStream(localFile);
                                fileName = localFile.getName();
                            }
                            // Uploads into the current remote directory with restart offset 0,
                            // stream offset 0 and no progress listener.
                            ftp.upload(fileName, filestream, 0, 0, null);
                        }
                        finally {
                            // Closing runs whether or not the upload succeeded, and any close
                            // error is ignored so that it cannot replace the upload's own result.
                            try { filestream.close(); } catch (Exception e) {}
                        }
                        
                        logout(ftp);
                        form.runOnUiThread(new Runnable() {
                          public void run() {
                              // On success the event carries the caller's original local name, not
                              // the resolved path or the remote name.
                              AfterUpload(true, localFileName);
                          }
                        });                                                      
                    }                        
                } catch (final Exception e) {
                    logout(ftp);
                    form.runOnUiThread(new Runnable() {
                      public void run() {
                          AfterUpload(false, e.getMessage());
                      }
                    });
                }
            }
        });
    }
    
    @SimpleEvent(description = "文件上传完成后触发事件")
    public void AfterUpload(boolean successful, Object response) {
        EventDispatcher.dispatchEvent(this, "AfterUpload", successful, response);
    }

    @SimpleFunction(description = "删除远程文件（已过时，请用异步方法）")
    @Deprecated
    public void DeleteFile(final String remoteFileName) {
        DeleteFileAsync(remoteFileName);
    }
    
    /**
     * Runs on the worker thread. It returns true only after a successful delete and logout, and
     * false when login fails or the delete throws; the latter case also raises
     * ErrorOccurred("deleteFile").
     */
    private boolean DeleteFileInternal(final String remoteFileName) {
        final FTPClient ftp = new FTPClient();
        if (login(ftp)) {
            try {
                ftp.deleteFile(remoteFileName);
                logout(ftp);
                return true;
            } catch (Exception e) {
                ErrorOccurred("deleteFile", -1, e.getMessage());
                logout(ftp);
            }
        }
        return false;
    }
    
    @SimpleFunction(description = "异步删除远程文件")
    public void DeleteFileAsync(final String remoteFileName) {
        AsynchUtil.runAsynchronously(new Runnable() {
            public void run() {
            	final boolean deleted = DeleteFileInternal(remoteFileName);
                form.runOnUiThread(new Runnable() {
                    public void run() {
                        AfterFileDelete(deleted, remoteFileName);
                    }
                });
            }
        });
    }
    
    @SimpleFunction(description = "删除远程目录（已过时，请用异步方法）")
    @Deprecated
    public void DeleteDirectory(final String remoteDirectoryName) {
        // Delegates to the asynchronous form, so the result arrives only through
        // AfterDirectoryDelete.
        DeleteDirectoryAsync(remoteDirectoryName);
    }
    
    /**
     * Same shape as DeleteFileInternal: false on a login failure or on an exception from
     * deleteDirectory, the latter reported as ErrorOccurred("deleteDirectory").
     */
    private boolean DeleteDirectoryInternal(final String remoteDirectoryName) {
        final FTPClient ftp = new FTPClient();
        if (login(ftp)) {
            try {
                ftp.deleteDirectory(remoteDirectoryName);
                logout(ftp);
                return true;
            } catch (Exception e) {
                ErrorOccurred("deleteDirectory", -1, e.getMessage());
                logout(ftp);
            }
        }
        return false;
    }
    
    @SimpleFunction(description = "异步删除远程目录")
    public void DeleteDirectoryAsync(final String remoteDirectoryName) {
        AsynchUtil.runAsynchronously(new Runnable() {
            public void run() {
                final boolean deleted = DeleteDirectoryInternal(remoteDirectoryName);
                form.runOnUiThread(new Runnable() {
                    public void run() {
                      AfterDirectoryDelete(deleted, remoteDirectoryName);
                    }
                });
            }
        });
    }

    @SimpleEvent(description = "文件删除完成后触发事件")
    public void AfterFileDelete(boolean successful, String remoteFileName) {
        EventDispatcher.dispatchEvent(this, "AfterFileDelete", successful, remoteFileName);
    }
    
    @SimpleEvent(description = "目录删除完成后触发事件")
    public void AfterDirectoryDelete(boolean successful, String remoteDirectoryName) {
        EventDispatcher.dispatchEvent(this, "AfterDirectoryDelete", successful, remoteDirectoryName);
    }
    
    @SimpleFunction(description = "获取远程目录的文件列表（已过时，请用异步方法）")
    @Deprecated
    public YailList listFiles(String remoteDirectoryName) {
        // Returns an empty list at once; the real listing is delivered later through
        // AfterFileList.
        listFilesAsync(remoteDirectoryName);
        return new YailList();
    }
    
    @SimpleFunction(description = "异步获取远程目录的文件列表")
    public void listFilesAsync(final String remoteDirectoryName) {
        AsynchUtil.runAsynchronously(new Runnable() {
            public void run() {
                final YailList list = list(remoteDirectoryName, false);
                form.runOnUiThread(new Runnable() {
                    public void run() {
                      // list returns null only when login or the listing failed, so the event gets
                      // successful=false together with a null list.
                      AfterFileList(list != null, list);
                    }
                });
            }
        });
    }
    
    @SimpleEvent(description = "异步获取文件列表成功后触发事件")
    public void AfterFileList(boolean successful, YailList fileList) {
        EventDispatcher.dispatchEvent(this, "AfterFileList", successful, fileList);
    }
    
    @SimpleFunction(description = "获取远程目录的目录列表（已过时，请用异步方法）")
    @Deprecated
    public YailList listDirectories(String remoteDirectoryName) {
        // Returns an empty list at once; the real listing is delivered later through
        // AfterDirectoryList.
        listDirectoriesAsync(remoteDirectoryName);
        return new YailList();
    }
    
    @SimpleFunction(description = "异步获取远程目录的目录列表")
    public void listDirectoriesAsync(final String remoteDirectoryName) {
        AsynchUtil.runAsynchronously(new Runnable() {
            public void run() {
                final YailList list = list(remoteDirectoryName, true);
                form.runOnUiThread(new Runnable() {
                    public void run() {
                      AfterDirectoryList(list != null, list);
                    }
                });
            }
        });
    }
    
    @SimpleEvent(description = "异步获取目录列表成功后触发事件")
    public void AfterDirectoryList(boolean successful, YailList directoryList) {
        EventDispatcher.dispatchEvent(this, "AfterDirectoryList", successful, directoryList);
    }
    
    // Lists either the plain files or the subdirectories of a remote directory, sorted by name.
    private YailList list(String remoteDirectoryName, boolean dir) {
        // Each row is a three-item list [name, size, modified date]. A successful call with no
        // matching entries returns an empty list, which callers can tell apart from the null
        // returned on failure.
        FTPClient ftp = new FTPClient();
        if (login(ftp)) {
            try {
                List<YailList> list = new ArrayList<YailList>();
                ftp.changeDirectory(remoteDirectoryName);
                FTPFile[] ftpFiles = ftp.list();
                if (ftpFiles != null && ftpFiles.length > 0) {
                    for(FTPFile file : ftpFiles) {
                        // The dir flag selects exactly one entry type, so links and other types
                        // are left out of both listings.
                        if ((!dir && file.getType() == FTPFile.TYPE_FILE) || (dir && FTPFile.TYPE_DIRECTORY == file.getType())) {
                            list.add(YailList.makeList(new Object[] {file.getName(), file.getSize(), file.getModifiedDate()}));                        
                        }
                    }
                    // Sorts by String.compareTo on the name, which is case-sensitive, so "B.txt"
                    // comes before "a.txt".
                    Collections.sort(list, new Comparator<YailList>() {
                        public int compare(YailList o1, YailList o2) {
                          return o1.getString(0).compareTo(o2.getString(0));
                        }
                    });
                }
                logout(ftp);
                return YailList.makeList(list);
            } catch (Exception e) {
                ErrorOccurred("list", -1, e.getMessage());
                logout(ftp);
            }
        }
        return null;
    }
    
    /**
     * Returns true only after connect, login and the passive-mode switch all succeed. A charset
     * failure is reported but does not stop the login. Every other failure is reported and makes
     * it return false, so callers need not report login errors again.
     */
    private boolean login(FTPClient ftp) {
        try {
            if (!"AUTO".equals(charset) && charset != null && charset.length() > 0) {
                try {
                    ftp.setCharset(charset);
                } catch (Exception e) {
                    ErrorOccurred("login", -1, "登录失败：设置服务器字符集失败");
                }
            }
            if ("FTPS".equals(type)) {
                ftp.setSecurity(FTPClient.SECURITY_FTPS);
            } else if ("FTPES".equals(type)) {
                ftp.setSecurity(FTPClient.SECURITY_FTPES);
            }
            // Must be set before connect, because the connector uses it when it opens the control
            // connection.
            ftp.getConnector().setConnectionTimeout(connectionTimeout);
            ftp.connect(host, port);
            try {
                ftp.login(username, password);
                // Passive mode makes the client open the data connections, which is needed for
                // list, download and upload to work from behind NAT.
                ftp.setPassive(true);
                return true;
            } catch (Exception e) {
                // The half-open session is closed first, and any exception from login or
                // setPassive is reported as a bad username or password, whatever its real cause.
                logout(ftp);
                ErrorOccurred("login", -1, "登录失败：用户名或密码不正确");
            }
        } catch (Exception e) {
            // Reaches here for failures before authentication, such as an unreachable host, a
            // timeout or a TLS error, and includes the library's message.
            ErrorOccurred("login", -1, "登录失败：" + e.getMessage());
        }
        return false;
    }
    
    /**
     * Worker threads call this, so the form's ErrorOccurred is posted to the UI thread; every
     * caller in this class passes -1 as the error number.
     */
    private void ErrorOccurred(final String functionName, final int errorNumber, final String message) {
        form.runOnUiThread(new Runnable() {
          public void run() {
              form.ErrorOccurred(FtpClient.this, functionName, errorNumber, message);
          }
        });
    }
    
    /**
     * A polite logout comes first and then a non-forced disconnect. Each step swallows its own
     * exception, so this can be called on a session that never connected or has already dropped
     * without throwing.
     */
    private void logout(FTPClient ftp) {
        try {ftp.logout();} catch (Exception e) {}
        try {ftp.disconnect(false);} catch (Exception e) {}
    }
    // Resolves a user-supplied name: "//" marks an app asset, "/" the external storage
    // (unless already an absolute device path), anything else the app's files directory.
    private String completeFileName(String filename) {
        if (filename.startsWith("file:///android_asset/")) {
            filename = "//" + filename.substring(22);
        }
        if (filename.startsWith("file:///")) {
            filename = filename.substring(7);
        } else if (filename.startsWith("//")) {
        } else if (filename.startsWith("/")) {
            // Names that already start with one of these device roots are kept unchanged, so they
            // are not prefixed with the storage path a second time.
            if (filename.startsWith("/sdcard/") || filename.startsWith("/mnt/") || filename.startsWith("/storage/") || filename.startsWith("/data/")) {                
            } else {
                // For example, "/myFile.txt" becomes the external storage path followed by
                // "/myFile.txt".
                filename = Environment.getExternalStorageDirectory().getPath() + filename;        
            }
        } else {
            // A relative name such as "logs" becomes the app's files directory followed by
            // "/logs".
            filename = form.getFilesDir().getPath() + "/" + filename;
        }
        return filename;
    }
}
