/*
 * Installs a process-wide handler for uncaught exceptions. On a crash it writes the stack trace to
 * a log file, shows a shortened trace in a centred toast, optionally schedules a relaunch of the
 * Screen1 activity, and then kills the process. init must run first, because it stores the context
 * and restart flag on the single shared instance and registers that instance. All text is gathered
 * in one in-memory writer, where an offset marks where the header ends and the trace begins.
 */
package com.google.appinventor.components.runtime.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
  private static CrashHandler INSTANCE = new CrashHandler();
  private Context mContext;
  private boolean restart;

  private CrashHandler() {
  }

  /**
   * Calling this again only replaces the context and flag on the same instance.
   */
  public static void init(Context context, boolean restart) {
    INSTANCE.mContext = context;
    INSTANCE.restart = restart;
    Thread.setDefaultUncaughtExceptionHandler(INSTANCE);
  }

  /**
   * A null throwable is ignored and the process keeps running; otherwise this method never returns
   * normally, because it kills the process.
   */
  public void uncaughtException(Thread thread, final Throwable ex) {
    if (ex != null) {
      final StringBuilderWriter buffer = new StringBuilderWriter();
      buffer.append("程序出现异常，即将");
      if (INSTANCE.restart) {
        buffer.append("重启。\n详细日志文件：");
      } else {
        buffer.append("退出。\n详细日志文件：");
      }
      // The log is overwritten on each crash rather than appended to.
      File log = new File(mContext.getExternalFilesDir(null), "wxbit.log");
      buffer.append(log.getAbsolutePath() + "\n");

      // 写入日志文件
      int bodyoffset = buffer.length();
      // Only the text after bodyoffset goes into the file, so the header with the path appears in
      // the toast alone.
      ex.printStackTrace(new PrintWriter(buffer));
      // Any failure while writing the log is swallowed, so the toast and the kill still happen.
      try {
        FileOutputStream fos = new FileOutputStream(log);
        fos.write(buffer.buffer.substring(bodyoffset).getBytes());
        fos.close();
      } catch (Exception e) { }

      if (buffer.length() > 600) {
        buffer.setLength(600);
      }
      // 显示异常信息
      Throwable t = ex.getCause();
      // A cause trims the main trace to 300 characters to make room for the cause's trace, and the
      // total is capped at 600 again. For example, 2000 characters become 300, then the separator
      // and a 900-character cause trace are added, and the result is cut back to 600.
      if (t != null) {
        if (buffer.length() > 300) {
          buffer.setLength(300);
        }
        buffer.append("\n-----cause-----\n");
        t.printStackTrace(new PrintWriter(buffer));
        if (buffer.length() > 600) {
          buffer.setLength(600);
        }
      }
      // A toast needs a thread with a Looper, so a new thread prepares one and loops until the
      // process dies.
      new Thread(){
        public void run() {
          Looper.prepare();
          Toast toast = Toast.makeText(mContext, buffer.toString(), Toast.LENGTH_LONG);
          toast.setGravity(Gravity.CENTER, 0, 0);
          toast.show();
          if (INSTANCE.restart) {
            AlarmManager mgr = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
            try {
              // If no class named package name plus ".Screen1" is found, the exception is
              // swallowed and no restart is scheduled.
              Intent intent = new Intent(mContext, Class.forName(mContext.getPackageName() + ".Screen1"));
              intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              PendingIntent restartIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_ONE_SHOT);

              // The process is killed after the 3 s sleep below; the alarm fires 100 ms after
              // that and launches Screen1 again in a new process.
              mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 3100, restartIntent);
            } catch (Exception e) { }
          }
          Looper.loop();
        }
      }.start();
      // Give the toast time to show before the process is killed
      try{
        Thread.sleep(3000);
      } catch (InterruptedException e){ }
      android.os.Process.killProcess(android.os.Process.myPid());
      System.exit(1);
    }
  }

  /**
   * Collects writer output in memory, so the printStackTrace text can be sliced and truncated;
   * flush and close do nothing.
   */
  private class StringBuilderWriter extends Writer {
    StringBuilder buffer;
    StringBuilderWriter() {
      buffer = new StringBuilder();
    }
    
    public void write(char cbuf[], int off, int len) throws IOException {
      if (cbuf != null) {
        buffer.append(cbuf, off, len);
      }
    }

    public void write(String str) {
      if (str != null) {
        buffer.append(str);
      }
    }

    public void flush() throws IOException {
    }

    public void close() throws IOException {
    }
    
    public Writer append(CharSequence csq) {
      buffer.append(csq);
      return this;
    }

    public int length() {
      return buffer.length();
    }

    public void setLength(int newLength) {
      buffer.setLength(newLength);
    }

    public String toString() {
      return buffer.toString();
    }
  }
}
