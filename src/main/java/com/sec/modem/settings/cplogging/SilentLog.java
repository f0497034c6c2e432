/*
 * Runs a modem diagnostic logging process and reports its state through the dev.silentlog.on
 * system property. doAction dispatches boot, toggle, stop and delete requests; startstop builds a
 * diag_mdlog command line from system properties, the chip or baseband name and the modem profile.
 * On start, an observer thread spawns a reader thread that runs the process, then polls for pid
 * marker files to confirm the start, and relaunches the process while a marker outlives its exit.
 * Stopping runs the same binary with a kill flag and polls until every marker is gone. Marker
 * files on external storage gate auto start, the debug-level bypass and RIL logcat, and alerts go
 * to the supplied Handler as Bundles.
 */
package com.sec.modem.settings.cplogging;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemProperties;
import android.util.secutil.Log;
import android.widget.Toast;

import com.sec.modem.settings.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;

public class SilentLog {
	private Context mContext = null;
	private Handler mHandler = null;
	private Thread mSLogThread = null;

	/**
	 * Static, so every SilentLog instance starts and stops the same RIL logcat helper.
	 */
	static private SilentRilLog mRillog = new SilentRilLog();
	/**
	 * Assigned by the reader thread when it launches diag_mdlog. Destroyed when that thread ends,
	 * and also on stop when the binary file is missing.
	 */
	static private Process diagProcess = null;
	static private Process diagkillProcess = null;
	Thread ObserverThread;
	Thread stdoutThread;

	/**
	 * Evaluated once at class load. When true, the start command gets an extra -p15 argument and
	 * the kill command becomes "-p 15 -k".
	 */
	static final boolean bSupportGPSlog = (SystemProperties.get("ro.chipname", "NONE").equalsIgnoreCase("msm8996"));

	public SilentLog(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	/**
	 * Result is available blocks times block size. For example, 100000 blocks of 4096 bytes give
	 * 409600000 bytes, which startstop divides by 1024 twice to get 390 MB, under its 450 MB
	 * limit.
	 */
	public static long getAvailableInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	/**
	 * Total capacity of the data partition, computed the same way; only the SGLTE command passes
	 * it, as -t in MB.
	 */
	public static long getTotalInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}

	/**
	 * Packs title, message and a Toast duration under fixed keys; the handler decides how to show
	 * them. Without a handler the alert is dropped.
	 */
	private void alertPopup(String strTitle, String strMessage, boolean bLong) {
		if (mHandler != null) {
			Bundle bd = new Bundle();
			bd.putString("title", strTitle);
			bd.putString("message", strMessage);
			if (bLong) {
				bd.putInt("duration", Toast.LENGTH_LONG);
			} else {
				bd.putInt("duration", Toast.LENGTH_SHORT);
			}
			Message msg = new Message();
			msg.setData(bd);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Supplies the -n argument from the first line of /data/silentlog_size. A missing file, a read
	 * error or an empty line all yield "5", and the text is not checked for being a number.
	 */
	private String GetSilentlogSize() {
		BufferedReader bufferReader = null;
		FileInputStream fis = null;
		String size = "";

		try {
			fis = new FileInputStream("/data/silentlog_size");
			bufferReader = new BufferedReader(new InputStreamReader(fis));
			size = bufferReader.readLine();
		} catch (Exception e) {
			Log.e("SilentLog", "GetSilentlogSize no file:" + e.toString());
		} finally {
			if (bufferReader != null) {
				try {
					bufferReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// an empty file yields no line
		if (size == null || size.isEmpty()) {
			size = "5";
		}

		return size;
	}

	/**
	 * Action codes are 1 boot, 2 toggle, 3 stop only if running, and 4 delete logs. Any other code
	 * returns false; the four known codes return true whatever happened inside.
	 */
	public boolean doAction(int nAction, String strModemProfile) {
		switch (nAction) {
			case 1: {
				Log.secD("SilentLog", "SILENT_LOG_BOOT_UP");
				// Temp segments are cleared before a possible auto start so a new session does not
				// sit next to leftover segments.
				deleteTempFiles();
				BootupProcess(strModemProfile);
				break;
			}
			case 2: {
				Log.secD("SilentLog", "SILENT_LOG_STARTSTOP");

				// The new-MSM command writes its output under this directory, so it is created
				// before a toggle can start logging.
				File SLogDir = new File("/sdcard/log/cp");
				if (!SLogDir.isDirectory()) {
					Log.secD("SilentLog", "make silentlogdir");
					SLogDir.mkdirs();
				}

				// The toggle follows the property, not the live process, so a property left at
				// "On" after a failed stop makes the next toggle stop again.
				if (isStarted() == true) {
					startstop(false, strModemProfile);
				} else {
					startstop(true, strModemProfile);
				}
				break;
			}
			case 3: {
				if (isStarted() == true) {
					startstop(false, strModemProfile);
				}
				break;
			}
			case 4:{
				Log.secD("SilentLog", "SILENT_LOG_DELETE_LOGS");
				// Blocks the calling thread for five seconds before the pid markers are checked.
				timeDelayDeleteIntent();

				// Deletion only runs while no pid marker exists, so the logs of a running session
				// are left alone. The exec is not waited on.
				if (isDiagPID() == false) {
					try {
						Runtime.getRuntime().exec("/system/bin/diag_mdlog --delete");
						Log.secD("SilentLog", "exec is running");
					}catch (Exception e) { Log.secD("SilentLog", "Exception: " + e.toString());}
				} else {
					Log.secD("SilentLog", "Diag PID is still exist");
				}
					break;
				}
			default:
				return false;
		}

		return true;
	}

	private void timeDelayDeleteIntent(){
		Log.secI("SilentLog", "timeDelayDeleteIntent is called by silent log delete intent");
		try{
				Thread.sleep(5000); //wait for 5 second.
		}catch (InterruptedException e){
			 e.printStackTrace();
		}
	}

	private void deleteTempFiles() {
		try{
			Log.secI("SilentLog", "Delete Temporary file Segments on boot up");
			 // Only segment indexes 0 to 29 are removed; higher numbers stay on storage.
			 for(int i = 0; i < 30; i++){
				 String filestring = "/mnt/sdcard/diag_log_"+i+".qmdl";
					File file = new File(filestring);
					if (file.isFile() && file.exists()) {
						file.delete();
					}
			 }
		}
		catch (Exception e) { Log.secE("SilentLog", "Exception: " + e); }
	}

	/**
	 * Removing this marker on stop keeps BootupProcess from restarting logging at the next boot.
	 */
	static public void deleteConfigFile() {
		File SLogConfigFile = new File("/sdcard/SilentLogQcomm");
		if (SLogConfigFile.isFile() && SLogConfigFile.exists()) {
			SLogConfigFile.delete();
		}
	}

	/**
	 * Presence of /sdcard/SilentLogQcomm is what BootupProcess checks before auto starting.
	 */
	static public boolean isEnabled() {
		boolean isConfigFile = false;
		File SLogConfigFile = new File("/sdcard/SilentLogQcomm");
		if (SLogConfigFile.isFile() && SLogConfigFile.exists()) {
			isConfigFile = true;
		}

		return isConfigFile;
	}

	/**
	 * A marker on /mnt/extSdCard lets startstop skip the debug-level check. The loop stops at the
	 * first path that holds the file.
	 */
	static public boolean isEnabledAlways() {
		boolean isConfigFile = false;
		String[] pathToTry = { "/mnt/extSdCard" };

		for(String logPath : pathToTry) {
			File SLogConfigFile = new File(logPath + "/SilentLogQcomm");
			if (SLogConfigFile.isFile() && SLogConfigFile.exists()) {
				isConfigFile = true;
				break;
			}
		}


		return isConfigFile;
	}

	/**
	 * Returns true when /sdcard/SilentLogRIL is absent. RIL logcat therefore runs by default, and
	 * creating the file turns it off.
	 */
	static public boolean isEnabledRIL() {
		boolean isConfigFile = false;
		File SLogConfigFile = new File("/sdcard/SilentLogRIL");
		if (SLogConfigFile.isFile() && SLogConfigFile.exists()) {
			isConfigFile = true;
		}

		return !isConfigFile;
	}

	/**
	 * True only after the observer thread has seen a pid marker and set the property to "On", in
	 * any letter case.
	 */
	static public boolean isStarted() {
		return String.valueOf(SystemProperties.get("dev.silentlog.on")).equalsIgnoreCase("On");
	}

	/**
	 * Any one of three pid files counts as a running process. Later paths are checked only while
	 * no earlier one was found.
	 */
	static public boolean isDiagPID() {
		boolean is_DiagPID = false;

		File SLogConfigFile = new File("/sdcard/diag_logs/diag_mdlog_pid");
		if (SLogConfigFile.isFile() && SLogConfigFile.exists()) {
			is_DiagPID = true;
		}

		File SLogConfigFile2 = new File("/sdcard/log/cp/silent_logs/diag_pid");
		if( !is_DiagPID ){
			if (SLogConfigFile2.isFile() && SLogConfigFile2.exists()) {
				is_DiagPID = true;
			}
		}

		File SLogConfigFile3 = new File("/sdcard/diag_logs/diag_mdlog_apps_mpss_adsp_wcnss_pid");
		if( !is_DiagPID ){
			if (SLogConfigFile3.isFile() && SLogConfigFile3.exists()) {
				is_DiagPID = true;
			}
		}

		return is_DiagPID;
	}

	private void BootupProcess(String strModemProfile) {
		if ( isEnabled() ) {
			Log.secI("SilentLog", "Silent Log auto start");
			startstop(true, strModemProfile);
		}
	}

	/**
	 * Does nothing unless the context is a Service. Notification id 1 is ongoing, and tapping it
	 * opens the SysDump activity of the servicemodeapp package; the text gains an AP log note when
	 * RIL logcat will run.
	 */
	private void startStopForegroundIfPossible(Boolean enable){
		if (mContext instanceof Service){
			Service svc = (Service) mContext;
			if (enable){
				int icon = R.drawable.icon;
				CharSequence ticker = "SilentLog";
				long when = System.currentTimeMillis();
				CharSequence contentTitle = ticker;
				CharSequence contentText = contentTitle + " started.";
				if (isEnabledRIL())
					contentText += " (AP log running, too)";

				Notification notification = new Notification(icon, contentText, when);
				Intent notificationIntent = new Intent();
				notificationIntent.setClassName("com.sec.android.app.servicemodeapp",
						"com.sec.android.app.servicemodeapp.SysDump");
				PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
				notification.setLatestEventInfo(mContext, contentTitle, contentText, contentIntent);
				notification.flags |= Notification.FLAG_ONGOING_EVENT;
				svc.startForeground(1, notification);
			}
			else{
				svc.stopForeground(true);
			}
		}
	}

	/**
	 * True only when ro.baseband equals "sglte2", ignoring case; a missing property reads as
	 * "NONE" and fails.
	 */
	private boolean isSGLTEModel()
	{
		String [] SGLTESolutionArray = { "sglte2"};
		String solution = SystemProperties.get ( "ro.baseband"  , "NONE" ) ;
		for (int i = 0; i < SGLTESolutionArray.length ; i++){
			if ( SGLTESolutionArray[i].equalsIgnoreCase (solution) ){
				return true;
			}
		}
		return false;
	}

	/**
	 * These chips get the command that names an output directory; msm8996 also turns on
	 * bSupportGPSlog.
	 */
	private boolean isNewMSMModel()
	{
		String [] newMSMChipArray = { "msm8996", "msm8952" };
		String chipname = SystemProperties.get ( "ro.chipname"  , "NONE" ) ;
		for (int i = 0; i < newMSMChipArray.length ; i++){
			if ( newMSMChipArray[i].equalsIgnoreCase (chipname) ){
				return true;
			}
		}
		return false;
	}

	/**
	 * Enable true checks permissions and memory, builds the command and starts the observer
	 * thread, returning at once. Enable false blocks the caller while the kill completes.
	 */
	private void startstop(Boolean Enable, String strModemProfile) {
		String[] command;
		boolean NoPermission = false;
		Intent SilentLogIntent = new Intent("com.sec.modem.settings.cplogging.SILENTLOG");
		if(Enable) {
			String ramdumpstate = SystemProperties.get ("ro.debug_level", "Unknown");
			// Logging is allowed for these two debug-level values or when the always-on marker
			// exists; the empty branch means allowed.
			if( ramdumpstate.equals("0x494d") || ramdumpstate.equals("0x4948") || isEnabledAlways() ) {
			} else {
				Log.secD("SilentLog", "SILENTLOG SKIPPED by DEBUG LEVEL");
				alertPopup("Silent Log failed", "check DEBUG LEVEL", false);
				NoPermission = true;
			}
			// Integer division gives whole megabytes, so 450.9 MB becomes 450 and still fails the
			// check below.
			long total = getTotalInternalMemorySize() / 1024 / 1024;
			long available = getAvailableInternalMemorySize() / 1024 / 1024;

			// Checked only while still permitted, so at most one failure popup appears per
			// attempt.
			if ((NoPermission == false) && (available <= 450)) {
				alertPopup("Not enough memory!", "Logging failed", false);
				NoPermission = true;
			}

			if (NoPermission == false) {
				// An empty property gives a default -s value of 100.
				String logSize = SystemProperties.get("net.service.silentlog.size");
				if ("".equals(logSize))
					logSize = "100";

				// The SGLTE binary takes a fixed config for both processors plus total and
				// available MB, and gets no -n or output directory.
				if (isSGLTEModel()) {
					command = new String[6];
					String cfgpath = "-f/system/etc/Diag_SGLTE.cfg";
					String cfgpathforMDM = "-m/system/etc/Diag_SGLTE.cfg";
					command[0] = "/system/bin/diag_mdlog_sglte";
					command[1] = cfgpath;
					command[2] = cfgpathforMDM;
					command[3] = "-s" + logSize;
					command[4] = "-t" + total;
					command[5] = "-a" + available;
				} else if (isNewMSMModel()) {
					Log.secD("SilentLog", "Excute new diag_mdlog");

					// Eight base arguments, with a ninth slot reserved for -p15 so the index-based
					// filling fits exactly. With profile "lte" on msm8996 the arguments are
					// -f/system/etc/Diag_lte.cfg, -m/system/etc/Diag_lte.cfg, -p15, -s100, -n5,
					// -o/sdcard/log/cp/ plus a yyyyMMdd_HHmmss timestamp, -c and -r.
					int commandLen = 8;
					if (bSupportGPSlog) commandLen +=1;
					command = new String[commandLen];
					String cfgpath = "-f/system/etc/Diag";
					String cfgpathforMDM = "-m/system/etc/Diag";
					int index = 0;

					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");

					// Profile "default" maps to Diag.cfg and any other profile to
					// Diag_<profile>.cfg, for both -f and -m.
					if (strModemProfile.equals("default")) {
						cfgpath += ".cfg";
					} else {
						cfgpath += "_" + strModemProfile + ".cfg";
					}
					if (strModemProfile.equals("default")) {
						cfgpathforMDM += ".cfg";
					} else {
						cfgpathforMDM += "_" + strModemProfile + ".cfg";
					}
					command[index++] = "/system/bin/diag_mdlog";
					command[index++] = cfgpath;
					command[index++] = cfgpathforMDM;
					if(bSupportGPSlog) command[index++] = "-p15";
					command[index++] = "-s" + logSize;
					command[index++] = "-n" + GetSilentlogSize();
					command[index++] = "-o/sdcard/log/cp/" + sdf.format(System.currentTimeMillis());
					command[index++] = "-c";
					command[index++] = "-r";
				} else {
					// Older chips use seven fixed slots and pass no output directory.
					command = new String[7];
					String cfgpath = "-f/system/etc/Diag";
					String cfgpathforMDM = "-m/system/etc/Diag";
					if (strModemProfile.equals("default")) {
						cfgpath += ".cfg";
					} else {
						cfgpath += "_" + strModemProfile + ".cfg";
					}
					if (strModemProfile.equals("default")) {
						cfgpathforMDM += ".cfg";
					} else {
						cfgpathforMDM += "_" + strModemProfile + ".cfg";
					}
					command[0] = "/system/bin/diag_mdlog";
					command[1] = cfgpath;
					command[2] = cfgpathforMDM;
					command[3] = "-s" + logSize;
					command[4] = "-n" + GetSilentlogSize();
					command[5] = "-c";
					command[6] = "-r";
				}

				// Foreground starts before the binary check and is undone below when the binary is
				// missing.
				startStopForegroundIfPossible(Enable);

				Log.secD("SilentLog", "start silent logging");
				File f = new File(command[0]);
				boolean binExists = f.exists();
				if (!binExists) {
					Log.secD("SilentLog", "cannot find diag_mdlog");
					startStopForegroundIfPossible(false);
					return;
				}

				if (isEnabledRIL())
					mRillog.startLogcat();

				try {
					final String[] ss = command;
					// Loops for as long as the process keeps dying while a pid marker remains,
					// launching a fresh reader thread each round with the same arguments.
					ObserverThread = new Thread() {
						public void run() {
							try {
							boolean mdlog_started = false;
							boolean mdlog_keep = true;		//observer thread run simple condition
							while (mdlog_keep) {
								Log.secD("SilentLog", "start stdoutThread!");
								// The reader owns the process: it execs the command, reads stdout
								// until end of stream so the pipe never fills, and destroys the
								// process on exit.
								stdoutThread = new Thread() {
									public void run() {
										super.setPriority(Thread.MIN_PRIORITY);
										BufferedReader reader;
										String line;
										try {
											diagProcess = Runtime.getRuntime().exec(ss);
											reader = new BufferedReader(new InputStreamReader(
															diagProcess.getInputStream()));
											Log.secD("SilentLog", "diag_mdlog reading start ");
											while (true) {
												line = reader.readLine();
												if (line == null)
													break;
												Thread.sleep(10);
											}
											Log.secD("SilentLog", "diag_mdlog reading end ");
										} catch (Exception e) {
											Log.secD("SilentLog", "Exception : " + e.toString());
											e.printStackTrace();
										} finally {
											if (diagProcess != null)
												diagProcess.destroy();
										}
									}
								};
								stdoutThread.start();

								// Up to six polls 500 ms apart, three seconds in all. The
								// decrement sits in the else branch, so only the sixth miss clears
								// the property and alerts.
								int CheckExistPidFileRetry = 6;
								while (CheckExistPidFileRetry > 0) {
									Thread.sleep(500);
									Log.secD("SilentLog", "checking diag process running..");
									if (isDiagPID()) {
										SystemProperties.set("dev.silentlog.on", "On");
										Log.secD("SilentLog", "diag process running ok : property set On");
										mdlog_started = true;
										break;
									} else if (--CheckExistPidFileRetry == 0 ) {
										Log.secE("SilentLog", "diag process : failed");
										SystemProperties.set("dev.silentlog.on", "");
										alertPopup("Silent Log", "Start Silent Log Failed ", true);
										mdlog_started = false;
									}
								}

								// After stdout closes, a surviving pid marker means the process
								// died on its own. The newest log is renamed and the loop
								// relaunches; a normal stop removes the markers and ends the loop.
								if (mdlog_started) {
									/* wait for diag_mdlog exit */
									try {
										stdoutThread.join();
										Log.secD("SilentLog", "stdout of mdlog finished.");
									}catch (InterruptedException e) {
										Log.secE("SilentLog", "Interrupted Exception during wait for stdout from mdlog :"+e.toString());
									}catch (Exception e) {
										Log.secE("SilentLog", "Exception" + e.toString());
									}finally{
										if (isDiagPID() ) {
											Log.secE("SilentLog", "detected unexpected termination of diag_mdlog. start again mdlog");
											mdlog_keep = true;
											change_file_name();
										} else {
											mdlog_keep = false;
										}
									}
								} else {
									mdlog_keep = false;
								}
							}}catch (Exception e){}
						}
					};

					ObserverThread.start();
				} catch (Exception e) {
					Log.secE("SilentLog", "Exception : " + e.toString());
					e.printStackTrace();
				}
			}
		} else {
			// Low memory on stop only alerts and clears temp segments; stopping still goes ahead.
			long available = getAvailableInternalMemorySize() / 1024 / 1024;
			if( available <= 450 ) {
				alertPopup("Not enough memory!", "Logging save failed", false);
				deleteTempFiles();
			}
			startStopForegroundIfPossible(Enable);
			// Broadcasts a STOP for GPS logging, then drops the auto-start marker before killing
			// the process.
			SilentLogIntent.putExtra("GPSLogging", "STOP");
			mContext.sendBroadcast(SilentLogIntent);
			deleteConfigFile();

			String killprog;
			if (isSGLTEModel())	killprog = "/system/bin/diag_mdlog_sglte";
			else				killprog = "/system/bin/diag_mdlog";
			File f = new File(killprog);
			if (f.exists()) {
				try {
					if (bSupportGPSlog)	{
						diagkillProcess = Runtime.getRuntime().exec(killprog+" -p 15 -k");
					} else {
						diagkillProcess = Runtime.getRuntime().exec(killprog+" --kill");
					}
					Log.secD("SilentLog", "KILLING MDLOG\n");

					// Up to twenty polls 1.5 s apart, about 30 seconds on the caller's thread. The
					// property is cleared and RIL logcat stopped only once the markers are gone;
					// on timeout the property stays "On".
					int CheckExistPidFileRetry = 20;
					while (CheckExistPidFileRetry > 0) {
						Thread.sleep(1500);
						Log.secD("SilentLog", "checking diag process is terminated..");
						if (isDiagPID() == false) {
							SystemProperties.set("dev.silentlog.on", "");
							Log.secD("SilentLog", "diag process none : property set null");
							if (isEnabledRIL())
								mRillog.stopLogcat();
							break;
						} else if (--CheckExistPidFileRetry == 0 ) {
							Log.secE("SilentLog", "diag process : still alive abnormally");
							alertPopup("Silent Log", "Stop Silent Log failed. Please, Restart !! ", true);
						}
					}
					diagkillProcess.destroy();

				} catch (Exception e) {
					Log.secE("SilentLog", "FAILED KILLING MDLOG\n");
					e.printStackTrace();
				}
			} else {
				// Without the binary no kill command can run, so the retained process is destroyed
				// directly.
				if (diagProcess != null) {
					diagProcess.destroy();
					SystemProperties.set("dev.silentlog.on", "");
				}
			}
		}
	}

	/**
	 * Finds the newest subdirectory of silent_logs and the newest regular file in it. The file is
	 * renamed to diag_log_<timestamp>.qmdl and the directory to <timestamp>, then it sleeps one
	 * second before the observer relaunches.
	 */
	private void change_file_name(){
		Log.secD("SilentLog", "start change_file_name()");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		File logDir = new File("/sdcard/log/cp/silent_logs");
		File[] fileList = logDir.listFiles();
		int lastModifiedIndex = findLastModifiedIndex(fileList, true);

		if( lastModifiedIndex < 0 ){
			Log.secD("SilentLog", "Directory is not exist.");
		}else{
			Log.secD("SilentLog", "Last Modified DIR: " + fileList[lastModifiedIndex].getAbsolutePath());
			logDir = fileList[lastModifiedIndex];
			fileList = logDir.listFiles();
			lastModifiedIndex = findLastModifiedIndex(fileList, false);
			if( lastModifiedIndex < 0 ){
				Log.secD("SilentLog", "File is not exist.");
			}else{
				File tempFilePath = new File(fileList[lastModifiedIndex].getAbsolutePath());
				if( !tempFilePath.renameTo(new File(logDir.getAbsolutePath() + "/diag_log_" + sdf.format(System.currentTimeMillis()) + ".qmdl")) ){
					Log.secD("SilentLog", "File name change fail");
				}

				if( !logDir.renameTo(new File("/sdcard/log/cp/silent_logs/" + sdf.format(System.currentTimeMillis())))){
					Log.secD("SilentLog", "Directory name change fail.");
				}
				try{
					Thread.sleep(1000);
				}catch(Exception e){
					Log.secD("SilentLog", e.toString());
				}
			}
		}
	}

	/**
	 * Returns the index of the newest entry of the requested kind, or -1 for a null array or no
	 * match. The strict comparison keeps the first of equal times, and the start value of -1 lets
	 * entries with time 0 still qualify.
	 */
	private int findLastModifiedIndex(File[] fileList, boolean isDirectory){
		int lastModifiedIndex = -1;
		long lastModified = -1L;

		// listFiles() gives null for a missing directory
		if (fileList == null) {
			return lastModifiedIndex;
		}

		for(int i = 0; i < fileList.length; i++){
			if ( ( isDirectory ) ? fileList[i].isDirectory() :  !fileList[i].isDirectory()){
				if(fileList[i].lastModified() > lastModified){
					lastModified = fileList[i].lastModified();
					lastModifiedIndex = i;
				}
			}
		}
		return lastModifiedIndex;
	}
}
