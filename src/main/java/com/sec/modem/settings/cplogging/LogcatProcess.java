/*
 * Runs one logcat command that writes a single log buffer to a file named after the start time and
 * buffer, and on stop ends the process and renames the file to include the stop time. The
 * constructor builds the command line, execute launches it and keeps the Process, and stop uses
 * that kept Process, so execute must run before stop.
 */
package com.sec.modem.settings.cplogging;

import android.util.secutil.Log;

import java.io.File;
import java.io.IOException;

class LogcatProcess  {
    private String[] mCommandline = new String[7];
    private String mLogfileName;
    private String mStartTime;
    private String mBufferName;
    private Process mProcess;

    /**
     * rotateSize and numRotate go to logcat's -r and -n options. These are the rotation size in
     * kilobytes and the number of rotated files kept. A null buffer name falls back to "main".
     */
    LogcatProcess(String targetDir, String bufferName, String startTime, int rotateSize, int numRotate) {
        if (bufferName == null) {
            bufferName = "main";
        }
        mStartTime = startTime;
        mBufferName = bufferName;
        mLogfileName = targetDir + "/logcat_" + mStartTime + "_" + mBufferName + ".txt";

        mCommandline[0] = "logcat";
        mCommandline[1] = "-f" + mLogfileName;
        mCommandline[2] = "-v" + "threadtime";
        mCommandline[3] = "-b" + bufferName;
        mCommandline[4] = "-n" + Integer.toString(numRotate);
        mCommandline[5] = "-r" + Integer.toString(rotateSize);
        mCommandline[6] = "*:v";
    }

    /** execute Process */
    Process execute() {

        Log.secD("LogcatProcess", "execute() - " + toString());

        Runtime rt = Runtime.getRuntime();

        try {
            mProcess = rt.exec(mCommandline);
        } catch (IOException e) {
            Log.secE("LogcatProcess", "execute Exception :" + e.toString());
        }

        // If exec throws, the exception is only logged, and the previous mProcess is returned,
        // which is null on a first call.
        return mProcess;
    }

    /** stop Process */
    void stop(String targetDir, String stopTime) {

        // stopProcess
        mProcess.destroy();

        Log.secD("LogcatProcess", "stop() - " + stopTime);

        // replaceFirst strips the parenthesized time zone from the start time, giving
        // logcat_yyMMddHHmmss_<stopTime>_<buffer>.txt. The stop time keeps its zone.
        String newFilename = targetDir + "/logcat_" + mStartTime.replaceFirst("\\(.*\\)", "") + "_" + stopTime + "_" + mBufferName + ".txt";

        Log.secD("LogcatProcess", "new filename " + mLogfileName + "->" + newFilename);

        // rename file
        File logFile = new File(mLogfileName);
        logFile.renameTo(new File(newFilename));
    }

    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder(50);
        builder.append("logFile: ").append(mLogfileName).append(", ");
        builder.append("startTime: ").append(mStartTime).append(", ");
        builder.append("bufferName: ").append(mBufferName).append(", ");
        builder.append("cmdLine: ");
        for (String param : mCommandline) {
            builder.append(param).append(" ");
        }
        return builder.toString();
    }


}//LogcatProcess
