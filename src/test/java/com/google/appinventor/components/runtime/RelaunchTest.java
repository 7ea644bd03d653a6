/*
 * Checks under Robolectric that Screen1 is started again through an AlarmManager alarm, both after
 * a boot-completed broadcast and after an uncaught exception that CrashHandler handles.
 * assertScreen1StartsAfter reads the next alarm from the shadow AlarmManager. It checks that the
 * alarm's trigger time falls in a window and that its PendingIntent starts Screen1 as a new task.
 * crash lets an exception kill a fresh thread under a temporary SecurityManager, which records the
 * System.exit status instead of letting the JVM end. The crash tests then inspect the log file,
 * the latest toast, the pending alarm and whether the process was killed.
 */
package com.google.appinventor.components.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.example.demo.Screen1;
import com.google.appinventor.components.runtime.util.CrashHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Permission;

/** AutoStart and CrashHandler both bring Screen1 up again through an alarm. */
@RunWith(RobolectricTestRunner.class)
public class RelaunchTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    private void assertScreen1StartsAfter(long start, long delay) {
        // getNextScheduledAlarm gives the earliest pending alarm, or null when none is set.
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The code under test reads the clock somewhere between start and this check, so the
        // trigger must lie between start plus delay and now plus delay; with start 1000 and delay
        // 100, any time from 1100 up to the current time plus 100 passes.
        assertTrue(alarm.triggerAtTime >= start + delay && alarm.triggerAtTime <= System.currentTimeMillis() + delay);
        assertTrue(shadowOf(alarm.operation).isActivityIntent());
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(Screen1.class.getName(), intent.getComponent().getClassName());
        // Comparing getFlags with assertEquals means NEW_TASK must be the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
    }

    @Test
    public void bootCompletedSchedulesScreen1() {
        long start = System.currentTimeMillis();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // sendBroadcast only queues delivery on the main looper; idling it runs the receiver
        // before the alarm is read.
        shadowOf(context.getMainLooper()).idle();
        assertScreen1StartsAfter(start, 100);
    }

    /** Lets a thread die of the exception, keeping the JVM alive past System.exit; returns the exit status. */
    private static int crash(RuntimeException exception) throws InterruptedException {
        // Stays -1 when the thread ends without System.exit being called.
        int[] status = {-1};
        SecurityManager previous = System.getSecurityManager();
        // checkExit records the status and throws, so the exit never happens. The empty
        // checkPermission allows every other action, including putting the previous manager back
        // in the finally block.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit");
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            // The exception escapes run, so the JVM hands it to the uncaught-exception handler.
            // Any exception that handler throws, such as the SecurityException from exit, is
            // ignored by the JVM.
            Thread thread = new Thread(() -> {
                throw exception;
            });
            thread.start();
            // join makes the exit status, log, toast and alarm visible before the status is
            // returned.
            thread.join();
        } finally {
            System.setSecurityManager(previous);
        }
        return status[0];
    }

    @Test
    public void anUncaughtExceptionIsLoggedShownAndRelaunchesScreen1() throws Exception {
        // No init call is made here, so building Screen1 must be what installs the crash handling.
        Screen1 screen = Robolectric.buildActivity(Screen1.class).setup().get();
        long start = System.currentTimeMillis();
        // The 800-character message makes the toast long enough to be cut; exit status 1 is
        // expected.
        assertEquals(1, crash(new IllegalStateException("boom".repeat(200))));

        File log = new File(screen.getExternalFilesDir(null), "wxbit.log");
        String trace = new String(Files.readAllBytes(log.toPath()));
        assertTrue(trace.startsWith("java.lang.IllegalStateException: boom"));
        assertTrue(trace.contains("at java.base/java.lang.Thread.run"));
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast.startsWith("程序出现异常，即将重启。\n详细日志文件：" + log.getAbsolutePath() + "\njava.lang.Ill"));
        // Exactly 600 shows the toast is cut to that length once the prefix, path and trace run
        // over it.
        assertEquals(600, toast.length());
        // Only an alarm due after the 3 s wait before the kill can start a new process.
        assertScreen1StartsAfter(start, 3100);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void aCauseIsShownAndNoRelaunchWithRestartOff() throws Exception {
        Screen1 screen = Robolectric.buildActivity(Screen1.class).setup().get();
        // A second argument of false gives the exit wording and no alarm, as the checks below
        // show.
        CrashHandler.init(screen, false);
        // The exit status is not checked in this case.
        crash(new IllegalStateException("boom", new IOException("disk full")));

        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast.startsWith("程序出现异常，即将退出。"));
        // The cause follows its own separator line, with its class and message.
        assertTrue(toast.contains("\n-----cause-----\njava.io.IOException: disk full"));
        assertFalse(toast.length() > 600);
        // No pending alarm means Screen1 is not relaunched.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
