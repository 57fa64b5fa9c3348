package com.zenlavik.player.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * All output goes under one logcat tag with the caller's tag as a message prefix, and nothing is
 * logged unless SHOW_LOG is set.
 */
public class FNPlayerLog {
    public static boolean SHOW_LOG = false;

    private static Thread logThread;
    private static Process logProcess;

    public static void d(String tag, String msg) {
        if (true == SHOW_LOG)
            Log.d("Zenlavik Player",tag + ": " + msg);
    }

    public static void e(String tag, String msg) {
        if (true == SHOW_LOG)
            Log.e("Zenlavik Player",tag + ": " + msg);
    }

    public static void i(String tag, String msg) {
        if (true == SHOW_LOG)
            Log.i("Zenlavik Player",tag + ": " + msg);
    }

    public static void w(String tag, String msg) {
        if (true == SHOW_LOG)
            Log.w("Zenlavik Player",tag + ": " + msg);
    }

    // Clears logcat and dumps it into a timestamped file under external storage
    public static void startWriteLog(Context context) {
        File logDir = new File(Environment.getExternalStorageDirectory(), "FNLog");

        if (!logDir.exists()) {
            // If the directory cannot be created, no logging starts and no error is reported.
            if (!logDir.mkdirs())
                return;
        }

        // The timestamp has one-second resolution, so two starts within the same second share a
        // file name.
        final File logFile = new File(logDir, context.getPackageName() + "_"
                + (new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())));

        // Interrupting only signals the previous thread, so the logcat process it started is
        // destroyed as well.
        if (null != logThread)
            logThread.interrupt();
        if (null != logProcess)
            logProcess.destroy();

        logThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Runtime.getRuntime().exec("logcat -c");
                    // The logcat process keeps writing to the file after this thread ends, until
                    // the next start destroys it.
                    logProcess = Runtime.getRuntime().exec("logcat -f " + logFile.getAbsolutePath());
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        logThread.start();
    }

}
