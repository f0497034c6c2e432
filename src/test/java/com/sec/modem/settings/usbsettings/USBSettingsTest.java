/*
 * Exercises three USB settings screens that share layout ids. Each has a routing pair, usb_ap and
 * usb_cp, that writes PDA or MODEM to the switch file, a reboot button whose reason follows the
 * route that was written, and a radio group of USB function sets whose checked button follows
 * sys.usb.config. The Usb shadow records the last setCurrentFunction call. Robolectric shadows
 * read back reboot reasons, toasts and Settings.Secure. Before each test the switch file is
 * rewritten to PDA.
 */
package com.sec.modem.settings.usbsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.sec.modem.settings.Phone;
import com.sec.modem.settings.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = USBSettingsTest.Usb.class)
public class USBSettingsTest {
    /** Robolectric's UsbManager does not record setCurrentFunction; this one does. */
    @Implements(UsbManager.class)
    public static class Usb extends ShadowUsbManager {
        /**
         * These are static, so they keep the last call from any screen. Each check reads them
         * right after its own click.
         */
        static String function;
        static boolean unlocked;

        @Implementation
        protected void setCurrentFunction(String functions, boolean usbDataUnlocked) {
            function = functions;
            unlocked = usbDataUnlocked;
        }
    }

    /**
     * The tests index this list by position, both in the case tables and in the expected toast
     * array, so its order matters.
     */
    private static final List<Class<? extends Activity>> SCREENS =
            List.of(USBSettings.class, USBSettings_CMC.class, USBSettings_STE.class);

    /** The routing switch, in the tests' own sysfs (stubs/sysfs). */
    private static final File SWITCH = new File("/sys/class/sec/switch/usb_sel");

    @Before
    public void setUp() throws IOException {
        Phone.boot(2048);
        route("PDA");
    }

    private static void route(String side) throws IOException {
        // Deleting first also clears the empty directory that one test puts in place of the file,
        // since writeString cannot write to a directory.
        SWITCH.delete();
        Files.writeString(SWITCH.toPath(), side);
    }

    /** USBSettings by its dial code, the others by explicit intent. */
    private static Activity open(Class<? extends Activity> screen) throws Exception {
        // USBSettings is reached through the manifest's secret-code receiver, while the other two
        // are launched explicitly.
        return screen == USBSettings.class ? Phone.dial("0808") : Phone.open(new Intent(Phone.app(), screen));
    }

    private static String checked(Activity screen) {
        int id = ((RadioGroup) screen.findViewById(R.id.usbradio)).getCheckedRadioButtonId();
        // Returns empty when no button is checked. Otherwise it returns the checked button's
        // label, which is the function set compared below.
        return id == View.NO_ID ? "" : ((RadioButton) screen.findViewById(id)).getText().toString();
    }

    /** The last reboot reasons that the phone was given. */
    private static List<String> reboots(Activity screen, int count) {
        List<String> reasons = shadowOf(screen.getSystemService(PowerManager.class)).getRebootReasons();
        // Returns the last count reasons. subList throws when fewer reboots were recorded.
        return reasons.subList(reasons.size() - count, reasons.size());
    }

    @Test
    public void eachScreenOpensWithTheRouteOfTheSwitchAndTheSetOfSysUsbConfigChecked() throws Exception {
        Phone.device("sys.usb.config", "mtp,adb");
        // With the route set to MODEM, usb_cp is checked and the function group is hidden, yet
        // mtp,adb is still the checked button.
        route("MODEM");
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type);
            assertEquals(type.getSimpleName(), "mtp,adb", checked(screen));
            assertEquals(R.id.usb_cp, ((RadioGroup) screen.findViewById(R.id.usb)).getCheckedRadioButtonId());
            assertEquals(View.GONE, screen.findViewById(R.id.usbradio).getVisibility());
        }
    }

    @Test
    public void eachFunctionClickSetsAdbAsksForItsSetAndToastsIt() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type);
            RadioGroup functions = screen.findViewById(R.id.usbradio);
            for (int i = 0; i < functions.getChildCount(); i++) {
                RadioButton button = (RadioButton) functions.getChildAt(i);
                String set = button.getText().toString();
                button.performClick();
                // ADB_ENABLED must be 1 exactly when the clicked set contains adb.
                assertEquals(set, set.contains("adb") ? 1 : 0,
                        Settings.Secure.getInt(screen.getContentResolver(), Settings.Secure.ADB_ENABLED));
                assertEquals(set, Usb.function);
                assertTrue(set, Usb.unlocked);
                assertEquals(set, ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void routingToModemHidesTheFunctionsAndRebootsToSwsel0() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            Phone.device("sys.usb.config", "mtp");
            Activity screen = open(type);
            View functions = screen.findViewById(R.id.usbradio);
            View label = screen.findViewById(R.id.type_text_usbsetting);
            // Routing to MODEM writes MODEM and hides both the functions and their label. The
            // reboot that follows records swsel0.
            screen.findViewById(R.id.usb_cp).performClick();
            assertEquals("MODEM", Files.readString(SWITCH.toPath()));
            assertEquals(View.GONE, functions.getVisibility());
            assertEquals(View.GONE, label.getVisibility());
            screen.findViewById(R.id.reboot_button).performClick();

            // The config changes before switching back, so the PDA route re-reads it and checks
            // mtp,adb.
            Phone.device("sys.usb.config", "mtp,adb");
            screen.findViewById(R.id.usb_ap).performClick();
            assertEquals("PDA", Files.readString(SWITCH.toPath()));
            assertEquals(View.VISIBLE, functions.getVisibility());
            assertEquals(View.VISIBLE, label.getVisibility());
            assertEquals(type.getSimpleName(), "mtp,adb", checked(screen));
            screen.findViewById(R.id.reboot_button).performClick();
            // swsel0 comes from the MODEM reboot and swsel1 from the PDA reboot.
            assertEquals(List.of("swsel0", "swsel1"), reboots(screen, 2));
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Rebooting "));
        }
    }

    @Test
    public void aRouteThatTheSwitchRefusesLeavesTheFunctionsAndTheRebootReason() throws Exception {
        SWITCH.delete();
        SWITCH.mkdir(); // a directory cannot be opened for writing
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type);
            // The failed write keeps the functions visible, and the reboot reason stays swsel1.
            screen.findViewById(R.id.usb_cp).performClick();
            assertEquals(type.getSimpleName(), View.VISIBLE, screen.findViewById(R.id.usbradio).getVisibility());
            screen.findViewById(R.id.reboot_button).performClick();
            assertEquals(List.of("swsel1"), reboots(screen, 1));
        }
    }

    @Test
    public void okToastsTheLastModeAndCloses() throws Exception {
        // After mtp_adb_mode is clicked, USBSettings_CMC toasts "Saved! 1" and the other two
        // screens toast "Saved! 2".
        String[] modes = {"Saved! 2", "Saved! 1", "Saved! 2"};
        for (int i = 0; i < SCREENS.size(); i++) {
            Activity screen = open(SCREENS.get(i));
            screen.findViewById(R.id.mtp_adb_mode).performClick();
            screen.findViewById(R.id.ok_button).performClick();
            assertEquals(modes[i], ShadowToast.getTextOfLatestToast());
            // isFinishing confirms that OK called finish.
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void sysUsbConfigMapsBySubstringInUsbSettingsAndExactlyInTheOthers() throws Exception {
        // USBSettings matches by substring, so mass_storage,mtp,adb checks mtp,adb,
        // rndis,acm,diag,adb checks rndis,acm,diag, and rndis,adb checks nothing. The other two
        // screens need an exact match, so mtp,adb,acm checks nothing.
        String[][] cases = {
            // screen, sys.usb.config, checked set
            {"0", "mass_storage,mtp,adb", "mtp,adb"},
            {"0", "ptp,adb", "ptp,adb"},
            {"0", "rndis,acm,diag,adb", "rndis,acm,diag"},
            {"0", "rndis,adb", ""},
            {"0", "diag,acm,adb", "diag,acm,adb"},
            {"1", "rndis,acm,dm,adb", "rndis,acm,dm,adb"},
            {"1", "rndis,acm,dm", "rndis,acm,dm"},
            {"1", "mtp,adb,acm", ""},
            {"2", "acm", "acm"},
            {"2", "rndis,acm,adb", "rndis,acm,adb"},
            {"2", "mtp,adb,acm", ""},
        };
        for (String[] c : cases) {
            Phone.device("sys.usb.config", c[1]);
            assertEquals(String.join(" ", c), c[2], checked(open(SCREENS.get(Integer.parseInt(c[0])))));
        }
        // With the property unset, no screen checks any button.
        Phone.device("sys.usb.config", null);
        for (Class<? extends Activity> type : SCREENS) {
            assertEquals(type.getSimpleName(), "", checked(open(type)));
        }
    }

    @Test
    public void rmnetIsHiddenOnlyOnSmdk4x12WithAnMdmBaseband() throws Exception {
        // Matching ignores case. ro.product.board counts only when ro.chipname is unset, so exynos
        // with an smdk4x12 board still shows rmnet. A baseband other than mdm shows it too.
        String[][] cases = {
            // ro.chipname, ro.product.board, ro.baseband, rmnet visibility
            {null, "SMDK4X12", "MDM", "hidden"},
            {"smdk4x12", "other", "mdm", "hidden"},
            {"exynos", "smdk4x12", "mdm", "shown"},
            {null, "smdk4x12", "msm", "shown"},
        };
        for (String[] c : cases) {
            Phone.device("ro.chipname", c[0]);
            Phone.device("ro.product.board", c[1]);
            Phone.device("ro.baseband", c[2]);
            View rmnet = open(USBSettings.class).findViewById(R.id.rmnet_dm_modem_mode);
            assertEquals(String.join(" ", c), c[3].equals("hidden") ? View.GONE : View.VISIBLE, rmnet.getVisibility());
        }
    }
}
