/*
 * Drives the silent-log feature through the Phone host. Each test sends broadcasts that the
 * manifest routes to the receiver, lets the host start the service the receiver asks for, and then
 * checks what can be seen from outside: the diag_mdlog command line and logcat files under
 * /sdcard/log, the foreground notification, toasts, broadcasts and system properties. clean runs
 * before and after every test, so no diag_mdlog process and no log, config or size file carries
 * over from one test to the next. setUp boots with 2048 MB free and sets ro.debug_level. The last
 * test calls the receiver directly and reads only the action it asks for.
 */
package com.sec.modem.settings.cplogging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.SystemProperties;

import com.sec.modem.settings.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import sun.misc.Unsafe;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class SilentLogTest {
    /**
     * These are the action strings the tests broadcast. send() adds a loaded-SIM extra to each
     * one, so the same helper also serves the SIM action.
     */
    private static final String START = "com.sec.modem.settings.cplogging.SilentLog.SILENT_LOG_START";
    private static final String STOP = "com.sec.modem.settings.cplogging.SilentLog.SILENT_LOG_STOP";
    private static final String SAVE = "com.sec.modem.settings.cplogging.SAVE_SILENT_LOG";
    private static final String DELETE = "com.sec.modem.settings.cplogging.DELETE_SILENT_LOG";
    private static final String SIM = "android.intent.action.SIM_STATE_CHANGED";
    /**
     * The tests create this file so that a loaded SIM starts the log. A STOP deletes it, which the
     * first test asserts.
     */
    private static final File CONFIG = new File("/sdcard/SilentLogQcomm");
    /**
     * Only the tests that start the log without checking the AP log create this file. The first
     * test leaves it absent, and its notification then mentions the AP log and four logcat files
     * appear.
     */
    private static final File NO_AP_LOG = new File("/sdcard/SilentLogRIL");

    @Before
    @After
    public void clean() throws Exception {
        // waitFor lets any leftover diag_mdlog exit before the directories it writes to are
        // deleted.
        Runtime.getRuntime().exec("/system/bin/diag_mdlog --kill").waitFor();
        // /mnt/extSdCard is cleared as well because one test places a second config file there.
        for (String path : new String[] {"/sdcard/log", "/sdcard/diag_logs", CONFIG.getPath(), NO_AP_LOG.getPath(),
                "/data/silentlog_size", "/mnt/extSdCard"}) {
            delete(Path.of(path));
        }
    }

    @Before
    public void setUp() {
        Phone.boot(2048);
        Phone.device("ro.debug_level", "0x494d");
    }

    /**
     * A path that does not exist is skipped. The result of each File.delete is ignored.
     */
    private static void delete(Path path) throws Exception {
        if (Files.exists(path)) {
            try (Stream<Path> tree = Files.walk(path)) {
                // Walking in reverse order visits children before their parents, so each directory
                // is already empty when File.delete reaches it.
                tree.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    private static void send(String action) throws Exception {
        Phone.send(new Intent(action).putExtra("ss", "LOADED"));
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // Polls at most 100 times, and each Phone.pause(100) keeps the main looper running. That
        // gives about ten seconds in all, after which the final assertTrue fails with no message.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Phone.pause(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static List<String> apLogs() {
        // File.list returns null when the directory does not exist yet, and this maps that case to
        // an empty list.
        String[] names = new File("/sdcard/log/ap_silentlog").list();
        return names == null ? List.of() : Arrays.asList(names);
    }

    /** The command line that the running diag_mdlog stand-in heads its log file with. */
    private static String commandLine() throws Exception {
        try (Stream<Path> tree = Files.walk(Path.of("/sdcard/log/cp"))) {
            // Takes the first .qmdl file found anywhere under /sdcard/log/cp and returns its first
            // line. get() throws when no such file exists. startAndStop deletes the tree after
            // each run, so only one run's file is ever present.
            return Files.readAllLines(tree.filter(p -> p.toString().endsWith(".qmdl")).findFirst().get()).get(0);
        }
    }

    /** Starts the log through the broadcast and returns diag_mdlog's command line, then stops it. */
    private static String startAndStop() throws Exception {
        send(START);
        await(SilentLog::isStarted);
        String line = commandLine();
        send(STOP);
        // This is checked at once, with no polling, because the stop finishes inside the send
        // call.
        assertFalse(SilentLog.isStarted());
        delete(Path.of("/sdcard/log/cp"));
        return line;
    }

    @Test
    public void startRunsDiagMdlogAndTheApLogAndStopEndsThem() throws Exception {
        // CONFIG exists before the start so that its removal by STOP can be asserted afterwards.
        CONFIG.createNewFile();
        send(START);
        // Waits for the log and also for all four AP buffers (main, system, radio, events) to have
        // a file.
        await(() -> SilentLog.isStarted() && apLogs().size() == 4);
        Service service = Phone.services.get(SilentLogService.class).get();
        assertEquals("SilentLog started. (AP log running, too)", shadowOf(service).getLastForegroundNotification()
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // With no size file, no size property and no chip or baseband override, the defaults are
        // -s100 -n5.
        assertEquals("/system/bin/diag_mdlog -f/system/etc/Diag.cfg -m/system/etc/Diag.cfg -s100 -n5 -c -r", commandLine());
        for (String name : apLogs()) {
            assertTrue(name, name.matches("logcat_\\d{12}\\(.+\\)_(main|system|radio|events)\\.txt"));
        }

        send(STOP);
        assertFalse(SilentLog.isStarted());
        assertFalse(SilentLog.isDiagPID());
        assertTrue(shadowOf(service).isForegroundStopped());
        List<Intent> broadcasts = shadowOf(Phone.app()).getBroadcastIntents();
        // The SILENTLOG broadcast with GPSLogging=STOP is the last one the app sent during the
        // stop.
        Intent silentLog = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.sec.modem.settings.cplogging.SILENTLOG", silentLog.getAction());
        assertEquals("STOP", silentLog.getStringExtra("GPSLogging"));
        assertFalse(CONFIG.exists());
        // Once stopped, each logcat file name gains a second 12-digit stamp. The renaming finishes
        // later, so the test waits for it.
        await(() -> apLogs().stream().allMatch(name -> name.matches("logcat_\\d{12}_\\d{12}\\(.+\\)_\\w+\\.txt")));
    }

    @Test
    public void saveStopsARunningLog() throws Exception {
        NO_AP_LOG.createNewFile();
        send(START);
        await(SilentLog::isStarted);
        // A SAVE sent while the log runs ends both the logging state and the diag_mdlog process.
        send(SAVE);
        assertFalse(SilentLog.isStarted());
        assertFalse(SilentLog.isDiagPID());
    }

    @Test
    public void deleteRemovesTheLogsOnceNoPidFileIsLeft() throws Exception {
        File log = new File("/sdcard/log/cp/silent_logs/20260101_000000/diag_log_1.qmdl");
        log.getParentFile().mkdirs();
        log.createNewFile();
        File pid = new File("/sdcard/diag_logs/diag_mdlog_pid");
        pid.getParentFile().mkdirs();
        pid.createNewFile();
        send(DELETE);
        // The one-second pause gives DELETE time to act, so the log still existing afterwards
        // shows it was held back by the pid file.
        Phone.pause(1000);
        assertTrue(log.exists());

        pid.delete();
        send(DELETE);
        // With the pid file gone, the deletion happens asynchronously, so the test waits for it.
        await(() -> !log.exists());
    }

    @Test
    public void simStateChangeStartsTheLogOnceAtBootWhenConfigured() throws Exception {
        NO_AP_LOG.createNewFile();
        CONFIG.createNewFile();
        send(SIM);
        await(SilentLog::isStarted);
        // Starting from a SIM state change also sets dev.silentlog.bootup to On.
        assertEquals("On", SystemProperties.get("dev.silentlog.bootup"));
        send(STOP);
        assertFalse(SilentLog.isStarted());
    }

    @Test
    public void startNeedsAnEngineeringDebugLevelOrTheAlwaysFileAndFreeSpace() throws Exception {
        NO_AP_LOG.createNewFile();
        // This debug level is refused with a toast, and diag_mdlog is not started.
        Phone.device("ro.debug_level", "0x4f4c");
        send(START);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("check DEBUG LEVEL"));
        assertFalse(SilentLog.isDiagPID());

        // A SilentLogQcomm file on /mnt/extSdCard lets the same refused level start the log.
        new File("/mnt/extSdCard").mkdirs();
        new File("/mnt/extSdCard/SilentLogQcomm").createNewFile();
        startAndStop();
        delete(Path.of("/mnt/extSdCard"));

        // After the extSdCard file is removed, this other debug level starts the log on its own.
        Phone.device("ro.debug_level", "0x4948");
        startAndStop();

        // Booting again registers only 450 MB of free space on the data partition, and the start
        // is then refused for lack of memory.
        Phone.boot(450);
        send(START);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Not enough memory!"));
        assertFalse(SilentLog.isDiagPID());
    }

    @Test
    public void commandLineFollowsTheChipAndTheSizeSettings() throws Exception {
        NO_AP_LOG.createNewFile();
        // With the file holding 10 and the property set to 200, the line reads -s200 -n10 instead
        // of the default -s100 -n5.
        Files.writeString(Path.of("/data/silentlog_size"), "10\n");
        Phone.device("net.service.silentlog.size", "200");
        assertEquals("/system/bin/diag_mdlog -f/system/etc/Diag.cfg -m/system/etc/Diag.cfg -s200 -n10 -c -r",
                startAndStop());
        // Emptying the file and clearing the property bring the later runs back to -s100 -n5.
        Files.writeString(Path.of("/data/silentlog_size"), "");
        Phone.device("net.service.silentlog.size", null);

        // MSM8952 adds -o with a date_time directory under /sdcard/log/cp.
        Phone.device("ro.chipname", "MSM8952");
        assertTrue(startAndStop().matches("/system/bin/diag_mdlog -f/system/etc/Diag.cfg -m/system/etc/Diag.cfg"
                + " -s100 -n5 -o/sdcard/log/cp/\\d{8}_\\d{6} -c -r"));

        // ro.chipname msm8996 turns the GPS log on when the class loads, at the phone's boot; this
        // sandbox loaded it already, so the field is set as that boot would.
        Phone.device("ro.chipname", "msm8996");
        // With the GPS log on, the line gains -p15. finally turns it off again even when the match
        // fails.
        setGpsLog(true);
        try {
            assertTrue(startAndStop().matches("/system/bin/diag_mdlog -f/system/etc/Diag.cfg -m/system/etc/Diag.cfg"
                    + " -p15 -s100 -n5 -o/sdcard/log/cp/\\d{8}_\\d{6} -c -r"));
        } finally {
            setGpsLog(false);
        }

        // The SGLTE2 baseband switches the command to diag_mdlog_sglte with its own cfg and -t4096
        // -a2048. It also drops -n and -o.
        Phone.device("ro.baseband", "SGLTE2");
        assertEquals("/system/bin/diag_mdlog_sglte -f/system/etc/Diag_SGLTE.cfg -m/system/etc/Diag_SGLTE.cfg"
                + " -s100 -t4096 -a2048", startAndStop());
    }

    private static void setGpsLog(boolean on) throws Exception {
        Field field = SilentLog.class.getDeclaredField("bSupportGPSlog");
        Unsafe unsafe = ReflectionHelpers.getStaticField(Unsafe.class, "theUnsafe");
        // Writes the static boolean at its raw static base and offset, so the write does not
        // depend on the field's modifiers.
        unsafe.putBoolean(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), on);
    }

    /** The service action that the receiver asks for, or 0 when it starts none. */
    private static int receive(String action, String ss) {
        // The receiver is called directly, so no service runs. The test only reads the intent the
        // receiver queued.
        new SilentLogReceiver().onReceive(Phone.app(), new Intent(action).putExtra("ss", ss));
        // getNextStartedService removes the intent it returns, so each call sees only what its own
        // broadcast queued.
        Intent started = shadowOf(Phone.app()).getNextStartedService();
        return started == null ? 0 : started.getIntExtra("action", 0);
    }

    @Test
    public void receiverAsksForTheActionThatTheLogStateAllows() throws Exception {
        // With the log off, START asks for 2 and DELETE for 4. STOP, SAVE and a loaded SIM without
        // CONFIG ask for nothing.
        assertEquals(2, receive(START, null));
        assertEquals(0, receive(STOP, null));
        assertEquals(0, receive(SAVE, null));
        assertEquals(4, receive(DELETE, null));
        assertEquals(0, receive(SIM, "LOADED"));
        CONFIG.createNewFile();
        // With CONFIG present, NOT_READY asks for nothing. The first LOADED asks for 1, and a
        // second LOADED asks for nothing, so the boot start happens only once.
        assertEquals(0, receive(SIM, "NOT_READY"));
        assertEquals(1, receive(SIM, "LOADED"));
        assertEquals(0, receive(SIM, "LOADED"));

        // These properties are set as a running log would have them. START is then ignored, STOP
        // asks for 2, SAVE asks for 3 and SIM LOADED asks for nothing.
        Phone.device("dev.silentlog.bootup", "");
        Phone.device("dev.silentlog.on", "On");
        assertEquals(0, receive(START, null));
        assertEquals(2, receive(STOP, null));
        assertEquals(3, receive(SAVE, null));
        assertEquals(0, receive(SIM, "LOADED"));
    }
}
