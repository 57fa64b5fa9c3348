/*
 * Tests the static FNPlayerLog helper under Robolectric. One test reads the log that Robolectric
 * captures for the fixed tag, to check that the static SHOW_LOG switch gates every level and that
 * each message is the caller's tag, a colon and the text. The other test swaps System.err so it
 * can catch what the log-writing thread prints.
 */
package com.zenlavik.player.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FNPlayerLogTest {

    @After
    public void tearDown() {
        FNPlayerLog.SHOW_LOG = false;
    }

    /** Job 20: nothing is logged until SHOW_LOG is set; then each level logs under one tag. */
    @Test
    public void logsOnlyWhenSwitchedOn() {
        // Clearing the captured log first makes the zero count below refer only to these four
        // calls.
        ShadowLog.reset();
        FNPlayerLog.d("Player", "hidden");
        FNPlayerLog.e("Player", "hidden");
        FNPlayerLog.i("Player", "hidden");
        FNPlayerLog.w("Player", "hidden");
        assertEquals(0, ShadowLog.getLogsForTag("Zenlavik Player").size());

        FNPlayerLog.SHOW_LOG = true;
        FNPlayerLog.d("Player", "d");
        FNPlayerLog.e("Player", "e");
        FNPlayerLog.i("Player", "i");
        FNPlayerLog.w("Player", "w");
        List<String> logged = new ArrayList<>();
        // item.type holds the priority constant from android.util.Log. For example, d("Player",
        // "d") is expected as Log.DEBUG with the message "Player: d".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Zenlavik Player")) {
            logged.add(item.type + " " + item.msg);
        }
        assertEquals(List.of(Log.DEBUG + " Player: d", Log.ERROR + " Player: e",
                Log.INFO + " Player: i", Log.WARN + " Player: w"), logged);
    }

    /**
     * Job 20: startWriteLog makes FNLog under external storage and runs logcat on a thread; the
     * host has no logcat, so the run ends at the exec, which reports its IOException.
     */
    @Test
    public void startWriteLogMakesTheLogFolderAndRunsLogcat() throws Exception {
        File logDir = new File(Environment.getExternalStorageDirectory(), "FNLog");
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // The true flag makes the stream flush on each println, so a stack trace printed by the
        // other thread reaches captured while this thread polls it.
        System.setErr(new PrintStream(captured, true));
        try {
            FNPlayerLog.startWriteLog(RuntimeEnvironment.getApplication());
            assertTrue(logDir.isDirectory());
            // Polls at most 300 times at 100 ms each, about 30 seconds, and stops early once text
            // naming logcat appears.
            for (int i = 0; i < 300 && !captured.toString().contains("logcat"); i++) {
                Thread.sleep(100);
            }
        } finally {
            // Restored in finally, so a failed assertion or an interrupted sleep does not leave
            // System.err redirected for later tests.
            System.setErr(err);
        }
        // The captured text is passed as the failure message, so a failing run shows what the
        // thread printed.
        assertTrue(captured.toString(), captured.toString().contains("java.io.IOException"));
        assertTrue(captured.toString(), captured.toString().contains("logcat"));
    }
}
