package com.google.appinventor.components.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.example.demo.Screen1;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FtpClientTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();
    private FtpServer server;
    private Screen1 screen;
    private FtpClient ftp;

    @Before
    public void startServerAndScreen1() throws Exception {
        screen = Robolectric.buildActivity(Screen1.class).setup().get();
        ftp = connectTo(startServer(false, false), screen.ftpClient);
    }

    private int startServer(boolean ssl, boolean implicit) throws Exception {
        // Stops the earlier server so only the newest one holds a port; the TLS test calls this
        // again in the middle of a test.
        if (server != null) {
            server.stop();
        }
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system choose a free port, which is read back after start.
        listener.setPort(0);
        if (ssl) {
            SslConfigurationFactory keys = new SslConfigurationFactory();
            keys.setKeystoreFile(new File("src/test/data/ftpserver.jks"));
            keys.setKeystorePassword("secret12");
            listener.setSslConfiguration(keys.createSslConfiguration());
            // true starts TLS from the first byte (FTPS); false keeps a plain connection that the
            // client upgrades (FTPES).
            listener.setImplicitSsl(implicit);
        }
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("user");
        user.setPassword("secret");
        user.setHomeDirectory(home.getRoot().getPath());
        // Write permission lets the client upload and delete in the home folder.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
        return ((DefaultFtpServer) server).getListener("default").getPort();
    }

    /**
     * Returns the same client so a call can be chained, as in the ReplForm case.
     */
    private static FtpClient connectTo(int port, FtpClient ftp) {
        ftp.Host("127.0.0.1");
        ftp.Port(port);
        ftp.Username("user");
        ftp.Password("secret");
        return ftp;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the blocks' call and waits until Screen1 shows the event that it is to raise. */
    private String event(Runnable call, String name) throws InterruptedException {
        // Cleared first so a toast from an earlier call cannot end this wait.
        ShadowToast.reset();
        call.run();
        // Up to 400 rounds of 25 ms, about ten seconds; each round runs main looper work, where
        // the event toasts are shown.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String toast = ShadowToast.getTextOfLatestToast();
            // Matches on the event name prefix, and the whole toast is returned for the caller to
            // compare.
            if (toast != null && toast.startsWith(name)) {
                return toast;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no " + name);
    }

    private String error(String function, String message) {
        // Expected ErrorOccurred text up to the message: the component, the failing function, code
        // -1 and the message; callers add the closing bracket or match it as a prefix.
        return "ErrorOccurred [" + ftp + ", " + function + ", -1, " + message;
    }

    private String remote(String name) throws Exception {
        return new String(Files.readAllBytes(new File(home.getRoot(), name).toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void uploadsFromFilesDirExternalStorageAndAssets() throws Exception {
        write(new File(screen.getFilesDir(), "a.txt"), "alpha");
        write(new File(Environment.getExternalStorageDirectory(), "b.txt"), "beta");
        // A plain name is read from the app's files folder and a name with one leading slash from
        // external storage; the event echoes the name as given.
        assertEquals("AfterUpload [true, a.txt]", event(() -> ftp.Upload("a.txt", "/"), "AfterUpload"));
        assertEquals("AfterUpload [true, /b.txt]", event(() -> ftp.Upload("/b.txt", "/"), "AfterUpload"));
        assertEquals("alpha", remote("a.txt"));
        assertEquals("beta", remote("b.txt"));

        byte[] asset;
        try (InputStream in = screen.getAssets().open("animation.gif")) {
            asset = in.readAllBytes();
        }
        // Two spellings of the app's packaged assets; the remote copy is deleted first so each
        // upload is checked on its own.
        for (String name : new String[] {"//animation.gif", "file:///android_asset/animation.gif"}) {
            new File(home.getRoot(), "animation.gif").delete();
            assertEquals("AfterUpload [true, " + name + "]", event(() -> ftp.Upload(name, "/"), "AfterUpload"));
            assertArrayEquals(asset, Files.readAllBytes(new File(home.getRoot(), "animation.gif").toPath()));
        }

        // Under the REPL form, a double-slash name is read from AppInventor/assets on external
        // storage instead.
        write(new File(Environment.getExternalStorageDirectory(), "AppInventor/assets/c.txt"), "gamma");
        ReplForm repl = Robolectric.buildActivity(ReplForm.class).setup().get();
        connectTo(((DefaultFtpServer) server).getListener("default").getPort(), new FtpClient(repl))
                .Upload("//c.txt", "/");
        File uploaded = new File(home.getRoot(), "c.txt");
        // No event is awaited for this client; the loop waits up to five seconds for the file to
        // arrive with its content.
        for (int i = 0; i < 200 && !(uploaded.exists() && remote("c.txt").equals("gamma")); i++) {
            Thread.sleep(25);
        }
        assertEquals("gamma", remote("c.txt"));
    }

    @Test
    public void downloadsOneFileOrEveryPlainFile() throws Exception {
        write(new File(home.getRoot(), "d/x.txt"), "ex");
        write(new File(home.getRoot(), "d/y.bin"), "why");
        new File(home.getRoot(), "d/sub").mkdir();
        // A local folder name without a leading slash lands under the files folder.
        String dir = screen.getFilesDir() + "/dl";

        assertEquals("AfterDownload [true, [" + dir + "/x.txt]]",
                event(() -> ftp.Download("dl", "/d", "x.txt"), "AfterDownload"));
        assertEquals("ex", new String(Files.readAllBytes(new File(dir, "x.txt").toPath())));

        // An empty file name downloads every plain file in the remote folder and skips the
        // subfolder; the order may vary, so both orders are accepted.
        String all = event(() -> ftp.Download("dl2", "/d", ""), "AfterDownload");
        String dir2 = screen.getFilesDir() + "/dl2";
        assertTrue(all, all.equals("AfterDownload [true, [" + dir2 + "/x.txt, " + dir2 + "/y.bin]]")
                || all.equals("AfterDownload [true, [" + dir2 + "/y.bin, " + dir2 + "/x.txt]]"));
        assertEquals("why", new String(Files.readAllBytes(new File(dir2, "y.bin").toPath())));
        assertFalse(new File(dir2, "sub").exists());
    }

    @Test
    public void listsFilesAndDirectoriesSortedByName() throws Exception {
        write(new File(home.getRoot(), "b.txt"), "bb");
        write(new File(home.getRoot(), "a.txt"), "a");
        new File(home.getRoot(), "d1").mkdir();
        new File(home.getRoot(), "c0").mkdir();

        // listFiles returns an empty list at once and delivers the real result as AfterFileList.
        // Entries are name, size and a third field, sorted by name even though b.txt was written
        // first.
        String files = event(() -> assertTrue(ftp.listFiles("/").isEmpty()), "AfterFileList");
        assertTrue(files, files.matches("AfterFileList \\[true, \\[\\[a\\.txt, 1, [^]]+], \\[b\\.txt, 2, [^]]+]]]"));
        // Directories arrive the same way, sorted by name even though d1 was made before c0.
        String dirs = event(() -> ftp.listDirectoriesAsync("/"), "AfterDirectoryList");
        assertTrue(dirs, dirs.matches("AfterDirectoryList \\[true, \\[\\[c0, \\d+, [^]]+], \\[d1, \\d+, [^]]+]]]"));
        assertTrue(ftp.listDirectories("/").isEmpty());
    }

    @Test
    public void deletesFilesAndDirectories() throws Exception {
        write(new File(home.getRoot(), "a.txt"), "a");
        new File(home.getRoot(), "d").mkdir();
        // Both deletes report the name they were given.
        assertEquals("AfterFileDelete [true, a.txt]", event(() -> ftp.DeleteFileAsync("a.txt"), "AfterFileDelete"));
        assertEquals("AfterDirectoryDelete [true, d]", event(() -> ftp.DeleteDirectory("d"), "AfterDirectoryDelete"));
        assertFalse(new File(home.getRoot(), "a.txt").exists());
        assertFalse(new File(home.getRoot(), "d").exists());
    }

    @Test
    public void uploadsAndListsOverImplicitAndExplicitTls() throws Exception {
        write(new File(screen.getFilesDir(), "a.txt"), "alpha");
        // Each pass starts a new TLS server and points the client at its port; FTPS uses implicit
        // TLS and FTPES explicit.
        for (String type : new String[] {"FTPS", "FTPES"}) {
            ftp.Port(startServer(true, type.equals("FTPS")));
            ftp.Type(type);
            assertEquals(type, "AfterUpload [true, a.txt]", event(() -> ftp.Upload("a.txt", "/"), "AfterUpload"));
            // Size 5 is the length of the uploaded text.
            assertTrue(event(() -> ftp.listFilesAsync("/"), "AfterFileList").startsWith("AfterFileList [true, [[a.txt, 5,"));
            // Removed so the next pass uploads into an empty home.
            new File(home.getRoot(), "a.txt").delete();
        }
    }

    @Test
    public void namesGoInTheServersCharsetAndTextGoesAsText() throws Exception {
        write(new File(screen.getFilesDir(), "数据.txt"), "a\r\nb");
        // Names are sent in UTF-8, so the server stores the Chinese file name as written.
        ftp.Charset("UTF-8");
        // In text mode, line endings can be converted: the stored file has a bare line feed where
        // the local file had carriage return and line feed.
        ftp.TransferInBinary(false);
        assertEquals("AfterUpload [true, 数据.txt]", event(() -> ftp.Upload("数据.txt", "/"), "AfterUpload"));
        assertEquals("a\nb", remote("数据.txt"));
    }

    @Test
    public void aFailedLoginOrConnectRaisesErrorOccurredAndNoAfterEvent() throws Exception {
        // A wrong password gives ErrorOccurred from login with a fixed message.
        ftp.Password("wrong");
        assertEquals(error("login", "登录失败：用户名或密码不正确]"), event(() -> ftp.Upload("a.txt", "/"), "ErrorOccurred"));
        ftp.Password("secret");
        // With the server gone, the failed connection is also reported from login with the same
        // message start.
        server.stop();
        assertTrue(event(() -> ftp.Upload("a.txt", "/"), "ErrorOccurred").startsWith(error("login", "登录失败：")));
        // Waits, then runs the looper again; exactly one toast since the last reset shows that no
        // After event followed the error.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void downloadRefusesTheAssetFolderAndNamesOutsideTheLocalFolder() throws Exception {
        write(new File(home.getRoot(), "x"), "ex");
        // The client now points at port 1, where this test runs no server, so the expected refusal
        // comes from the check on the local folder alone.
        ftp.Port(1);
        assertEquals("AfterDownload [false, 不能下载文件到应用的素材目录]", event(() -> ftp.Download("//x", "/", "x"), "AfterDownload"));
        ftp.Port(((DefaultFtpServer) server).getListener("default").getPort());
        // A file name that climbs out of the local folder fails and writes nothing there.
        assertTrue(event(() -> ftp.Download("dl", "/", "../x"), "AfterDownload").startsWith("AfterDownload [false"));
        assertFalse(new File(screen.getFilesDir(), "x").exists());
    }

    @Test
    public void deletingAMissingFileRaisesErrorOccurred() throws Exception {
        // A missing remote file gives AfterFileDelete false and, among the toasts, an
        // ErrorOccurred carrying the server's 450 reply.
        assertEquals("AfterFileDelete [false, nope.txt]", event(() -> ftp.DeleteFileAsync("nope.txt"), "AfterFileDelete"));
        assertTrue(ShadowToast.showedToast(error("deleteFile", "450 Can't delete file /nope.txt.]")));
    }
}
