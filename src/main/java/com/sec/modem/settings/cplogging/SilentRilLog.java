/*
 * Runs background logcat captures of the main, system, radio and events buffers into a directory
 * on the SD card, and stops them on request. startLogcat and stopLogcat each hand their work to a
 * new thread. The start thread waits, records the start time and launches one LogcatProcess per
 * buffer. The stop thread records the stop time, stops and renames each process's file, and
 * empties the list. The volatile mStopped flag and the lock on the process list stop a late start
 * thread from launching after a stop. Launching also needs an empty list, so repeated starts do
 * not create duplicate processes.
 */
package com.sec.modem.settings.cplogging;

import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.secutil.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class SilentRilLog {

    /**
     * Guards the Calendar fields that both the start and stop threads write.
     */
    private Object mLogtimeLock = new Object();
    private Calendar mLastStartedTime;
    private Calendar mLastStoppedTime;
    private Calendar mRunningStartedTime;

    private String mTargetDir = "";
    private Vector <LogcatProcess> mLogcatProcessList = new Vector<LogcatProcess>(4);
    private volatile boolean mStopped;

    /* check available memory for start logcat. */
    private boolean isInternalMemoryAvailable() {

        boolean bRet = true;

        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());

        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();

        // Example: 4096-byte blocks with 100000 available give 409600000 bytes, which is 390 MB
        // after integer division. That is at or under 450, so logging is refused.
        long availableMB = (availableBlocks * blockSize) / 1024 / 1024;

        if (availableMB <= 450) {
            Log.secD("SilentRilLog", "not enough available internal memory.");
            bRet = false;
        }

        return bRet;
    }


    /* prepare SDcard space for save log. */
    private String getTargetDir() {
        File BaseDirectory = new File("/sdcard/log");

        if (!BaseDirectory.isDirectory()) {

            Log.secD("SilentRilLog", "make sdcard/log dir.");
            BaseDirectory.mkdirs();
        }

        Log.secD("SilentRilLog", "checking diag base Directory: /sdcard/log\n");

        String TargetDir = "/sdcard/log/ap_silentlog";
        File RilLogDir = new File(TargetDir);

        if (!RilLogDir.isDirectory()) {
            Log.secD("SilentRilLog", "make sdcard/log/ap_silentlog dir.");
            RilLogDir.mkdirs();
        }

        return TargetDir;
    }

    /** start logcat */
    public void startLogcat() {
        mStopped = false;
        Thread startThread = new Thread() {

            @Override
            public void run() {
                String filenameTime;
                Log.secD("SilentRilLog", "startLogcat()");

                // wait a moment before starting logcat
                try {
                    // An interrupted sleep is only logged, and the start goes ahead.
                    Thread.sleep(2500);
                } catch (Exception e) {
                    Log.secE("SilentRilLog", "Sleep Exception");
                }

                mTargetDir = getTargetDir();

                if (TextUtils.isEmpty(mTargetDir)) {
                    Log.secD("SilentRilLog", "No directory to save");
                    return;
                }

                // check start time
                synchronized (mLogtimeLock) {
                    mRunningStartedTime = Calendar.getInstance();
                    filenameTime = getFilenameTime(mRunningStartedTime.getTime());
                }

                synchronized (mLogcatProcessList) {
                    // stopLogcat sets mStopped before its thread starts, so a stop requested
                    // during the 2.5 s delay makes this check fail and nothing is launched. Free
                    // space of 450 MB or less on the data partition also blocks the start.
                    if (!mStopped && isInternalMemoryAvailable() && mLogcatProcessList.isEmpty()) {
                        /** logcat buffer list */
                        mLogcatProcessList.add(new LogcatProcess(mTargetDir, "main", filenameTime, 12800 , 1));
                        mLogcatProcessList.add(new LogcatProcess(mTargetDir, "system", filenameTime, 12800 , 1));
                        // The radio buffer gets twice the rotation size of the others and three
                        // rotated files instead of one.
                        mLogcatProcessList.add(new LogcatProcess(mTargetDir, "radio", filenameTime, 25600 , 3));
                        mLogcatProcessList.add(new LogcatProcess(mTargetDir, "events", filenameTime, 12800 , 1));

                        Log.secD("SilentRilLog", "vector size: " +mLogcatProcessList.size());

                        for (LogcatProcess prc : mLogcatProcessList) {
                            prc.execute();
                        }
                    }
                }
            }
        };

        startThread.start();

    }

    /** stop logcat */
    public void stopLogcat() {

        mStopped = true;
        Thread stopThread = new Thread() {

            @Override
            public void run() {
                String filenameTime;
                Log.secD("SilentRilLog", "stopLogcat()");
                // check stop time
                synchronized (mLogtimeLock) {
                    // Keeps the current run's start time as the last start, paired with this stop
                    // time.
                    mLastStartedTime = mRunningStartedTime;
                    mLastStoppedTime = Calendar.getInstance();
                    filenameTime = getFilenameTime(mLastStoppedTime.getTime());
                }
                synchronized (mLogcatProcessList) {
                    // All processes are renamed with the same stop time, so the files of one
                    // session share their start and stop stamps. If the start never launched
                    // anything, the list is empty and nothing is stopped.
                    for (LogcatProcess prc : mLogcatProcessList) {
                        prc.stop(mTargetDir, filenameTime);
                    }
                    // Clearing the list lets the next startLogcat pass its empty-list check.
                    mLogcatProcessList.clear();
                }
            }
        };
        stopThread.start();
    }

    private String getFilenameTime(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss(zzzz)");
        // The pattern gives yyMMddHHmmss followed by the full time zone name in parentheses.
        // Colons, as in an offset-style zone name, are removed so the string can be used in a file
        // name.
        String filenameTime = formatter.format(date).replace(":", "");
        return filenameTime;
    }

}//SilentRilLog
