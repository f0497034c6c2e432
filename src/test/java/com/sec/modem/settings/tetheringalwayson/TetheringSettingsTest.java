/*
 * Drives the tethering-always-on preference screen that dial code 638 opens. The screen has a
 * switch that writes TETHER_ALWAYS_ON_MODE to Settings.System only when the SIM or the build
 * passes a gate, and reports the outcome in an alert dialog. It also has two text entries whose
 * valid values are written to files under /data/log and shown as summaries. The helpers click a
 * preference by its list position, read the latest dialog and run an entry dialog through to its
 * positive button. They call Phone.idle so that posted work finishes before the assertions. IP and
 * PORT are deleted before and after every test.
 */
package com.sec.modem.settings.tetheringalwayson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.widget.EditText;

import com.sec.modem.settings.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TetheringSettingsTest {
    /**
     * The screen reads these files when it opens. Writing IP before open() is what makes its
     * summary show the stored address.
     */
    private static final File IP = new File("/data/log/portfwd_ip");
    private static final File PORT = new File("/data/log/portfwd_port");
    /**
     * Set by open(). Each call replaces it with a newly launched screen.
     */
    private TetheringSettings screen;

    @Before
    @After
    public void clean() {
        IP.delete();
        PORT.delete();
    }

    @Before
    public void setUp() {
        Phone.boot(2048);
    }

    private void open() throws Exception {
        // dial returns the last activity the host launched, which the cast requires to be
        // TetheringSettings.
        screen = (TetheringSettings) Phone.dial("638");
    }

    private void click(String key) {
        // The preference's order value is passed as its position in the list view.
        shadowOf(screen.getListView()).performItemClick(screen.getPreferenceScreen().findPreference(key).getOrder());
        Phone.idle();
    }

    private String summary(String key) {
        // String.valueOf turns a null summary into "null", so that case is compared as text.
        return String.valueOf(screen.findPreference(key).getSummary());
    }

    /** Opens the entry's dialog, checks it is prefilled with the stored value, and enters text. */
    private void enter(String key, String stored, String text) {
        click(key);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is the EditText that receives the input.
        EditText input = (EditText) shadowOf(dialog).getView();
        assertEquals(stored, input.getText().toString());
        input.setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
    }

    private boolean switchOn() {
        click("switch_preference");
        // Returns the checked state after the click, so true means that this click turned the
        // switch on.
        return ((SwitchPreference) screen.findPreference("switch_preference")).isChecked();
    }

    private String mode() {
        return Settings.System.getString(screen.getContentResolver(), "TETHER_ALWAYS_ON_MODE");
    }

    private String dialog() {
        // Returns the latest alert dialog's message, or "null" when it has none.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void dial638OpensTheScreenWithItsThreePreferences() throws Exception {
        open();
        assertEquals(3, screen.getPreferenceScreen().getPreferenceCount());
        assertTrue(screen.findPreference("switch_preference") instanceof SwitchPreference);
        // The two "not set" summaries differ by a trailing space, and both are compared exactly.
        assertEquals("not set ", summary("ip_preference"));
        assertEquals("not set", summary("port_preference"));
    }

    @Test
    public void testSimTurnsAlwaysOnOnAndOff() throws Exception {
        // A READY SIM with operator 00101 passes the gate even without an eng build.
        Phone.device("gsm.sim.state", "READY");
        Phone.device("gsm.sim.operator.numeric", "00101");
        open();
        assertTrue(switchOn());
        assertEquals("enabled", mode());
        assertEquals("tethering always mode on! Please restart the phone", dialog());

        assertFalse(switchOn());
        assertEquals("disabled", mode());
        // The off message contains a double space, and the comparison keeps it.
        assertEquals("tethering always mode  off! Please restart the phone", dialog());
    }

    @Test
    public void commercialSimOnUserBuildIsRefused() throws Exception {
        Phone.device("gsm.sim.state", "READY");
        // A commercial operator on a user build is refused, and the mode is never written, so it
        // stays null.
        Phone.device("gsm.sim.operator.numeric", "45005");
        Phone.device("ro.build.type", "user");
        open();
        assertFalse(switchOn());
        assertEquals(null, mode());
        assertEquals("Invalid SIM or NOT engineer mode. Don't start tethering always mode", dialog());
    }

    @Test
    public void gateTakesTheTestSimsFirstFiveDigitsOrAnEngBuild() throws Exception {
        // Only the first five operator digits count, so 001012 passes and 0010 fails. An ABSENT
        // SIM needs the ENG build type. The dialog is rejected only when neither the SIM nor the
        // build passes.
        String[][] cases = {
            // sim state, operator, build type, allowed
            {"READY", "001012", "user", "true"},
            {"ABSENT", "00101", "user", "false"},
            {"READY", "0010", "user", "false"},
            {"ABSENT", "", "ENG", "true"},
        };
        for (String[] c : cases) {
            Phone.device("gsm.sim.state", c[0]);
            Phone.device("gsm.sim.operator.numeric", c[1]);
            Phone.device("ro.build.type", c[2]);
            // The screen is reopened after each case sets its properties, so that the gate reads
            // the new values.
            open();
            assertEquals(String.join(",", c), Boolean.parseBoolean(c[3]), switchOn());
        }
    }

    @Test
    public void ipIsStoredAndShown() throws Exception {
        Files.writeString(IP.toPath(), "10.0.0.1");
        open();
        assertEquals("10.0.0.1", summary("ip_preference"));
        enter("ip_preference", "10.0.0.1", " 192.168.1.20 ");
        assertEquals("192.168.1.20", Files.readString(IP.toPath()));
        assertEquals("192.168.1.20", summary("ip_preference"));
    }

    @Test
    public void portIsStoredAndShown() throws Exception {
        open();
        enter("port_preference", "", "8080");
        assertEquals("8080", Files.readString(PORT.toPath()));
        assertEquals("8080", summary("port_preference"));
    }

    /**
     * Enters each valid text, which is stored and shown in turn, then each invalid one, which shows the
     * toast and leaves the last valid text stored.
     */
    private void checkEntry(String key, File file, String toast, String[] valid, String[] invalid) throws Exception {
        open();
        for (String text : valid) {
            // The expected prefill is the file's content, or empty while no value has been stored
            // yet.
            enter(key, file.exists() ? Files.readString(file.toPath()) : "", text);
            assertEquals(text, summary(key));
        }
        String stored = valid[valid.length - 1];
        for (String text : invalid) {
            // Clearing the toasts first means the latest toast can only come from this entry.
            ShadowToast.reset();
            enter(key, stored, text);
            assertEquals(text, toast, ShadowToast.getTextOfLatestToast());
            // A rejected entry leaves the file holding the last valid text.
            assertEquals(stored, Files.readString(file.toPath()));
        }
    }

    @Test
    public void ipPatternTakesFourOctetsUpTo255() throws Exception {
        checkEntry("ip_preference", IP, "This is not IPv4 Address",
                new String[] {"0.0.0.0", "255.255.255.255", "01.2.3.4"},
                new String[] {"256.1.1.1", "1.2.3", "1.2.3.4.5", "1.2.3.a", ""});
    }

    @Test
    public void portMustBeAWholeNumberFrom0To65535() throws Exception {
        // A leading + is accepted. 99999999999, which is beyond int range, gets the same toast as
        // 65536 or 80.5.
        checkEntry("port_preference", PORT, "This is not port",
                new String[] {"0", "65535", "+80"},
                new String[] {"65536", "-1", "80.5", "99999999999", "http"});
    }
}
