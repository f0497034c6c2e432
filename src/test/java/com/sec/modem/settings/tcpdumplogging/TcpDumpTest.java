/*
 * Checks when the tcpdump receiver starts its service and what that service sends to the phone's
 * RIL service. The test reads both back from the log lines tagged SecPhoneService and
 * TcpDumpService. The LEVEL file is deleted before and after every test. setUp boots and sets a
 * non-ship build with ro.debug_level.
 */
package com.sec.modem.settings.tcpdumplogging;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sec.modem.settings.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TcpDumpTest {
    /**
     * The debug-level file the receiver reads when the ro.debug_level property is unset.
     */
    private static final File LEVEL = new File("/mnt/.lfs/debug_level.inf");

    @Before
    @After
    public void clean() {
        LEVEL.delete();
    }

    @Before
    public void setUp() {
        Phone.boot(2048);
        Phone.device("ro.product_ship", "false");
        Phone.device("ro.debug_level", "0x494d");
    }

    private static List<String> log(String tag) {
        // Keeps only the messages for the tag, in the order they were logged.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void simLoadedStartsTcpdumpOnAnyAndDestroyStopsIt() throws Exception {
        Phone.send(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "LOADED"));
        // A loaded SIM leads to exactly one OEM request, 1017, with these bytes and error 0.
        assertEquals(List.of("OEM request 1017: [7, 24, 0, 7, 97, 110, 121] error 0"), log("SecPhoneService"));
        assertEquals(true, log("TcpDumpService").contains("QUERY_TCP_DUMP_DONE Success"));

        Phone.destroyServices();
        // Destroying the service sends a second request, 1009, read as the second SecPhoneService
        // entry.
        assertEquals("OEM request 1009: [7, 25, 0, 4] error 0", log("SecPhoneService").get(1));
        assertEquals(true, log("TcpDumpService").contains("Auto tcpdump Success"));
    }

    /** Whether the receiver starts the tcpdump service for this SIM state. */
    private static boolean starts(String ss) {
        new TcpDumpReceiver().onReceive(Phone.app(), new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", ss));
        // Taking the next started service also removes it from the queue, so each call sees only
        // its own start.
        return shadowOf(Phone.app()).getNextStartedService() != null;
    }

    @Test
    public void startsOnAbsentOrLoadedSimOfANonShipBuildAtMidOrHighDebugLevel() throws Exception {
        // ABSENT starts the service, while READY and a missing extra do not.
        assertEquals(true, starts("ABSENT"));
        assertEquals(false, starts("READY"));
        assertEquals(false, starts(null));

        Phone.device("ro.debug_level", "0x4948");
        assertEquals(true, starts("LOADED"));
        Phone.device("ro.debug_level", "0x4f4c");
        assertEquals(false, starts("LOADED"));

        // With the property unset, nothing starts until LEVEL holds a level that is accepted.
        Phone.device("ro.debug_level", null);
        assertEquals(false, starts("LOADED"));
        LEVEL.getParentFile().mkdirs();
        Files.writeString(LEVEL.toPath(), "DHIG\n");
        assertEquals(true, starts("LOADED"));
        Files.writeString(LEVEL.toPath(), "DLOW\n");
        assertEquals(false, starts("LOADED"));

        Phone.device("ro.debug_level", "0x494d");
        // A ship build blocks the start even at a debug level that starts it otherwise.
        Phone.device("ro.product_ship", "true");
        assertEquals(false, starts("LOADED"));
    }
}
