/*
 * Lets the user route the USB port between the application side ("PDA") and the modem side
 * ("MODEM") through a sysfs switch file, pick the USB function set used on the application side,
 * and reboot with the routing encoded in the reboot reason. onCreate wires the buttons, then
 * initialSetting reads the switch file and checks the matching routing button. That check fires
 * the routing listener, which writes the file back, toggles the mode options and, for the
 * application side, calls readCurrentSettings to mark the active function set. Mode clicks apply
 * the ADB setting and USB functions at once. mUsbToAp, set only by the routing listener, picks the
 * reboot reason.
 */
package com.sec.modem.settings.usbsettings;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.secutil.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sec.modem.settings.R;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class USBSettings extends Activity implements View.OnClickListener {

    private RadioButton mtp_mode;
    private RadioButton mtp_adb_mode;
    private RadioButton ptp_mode;
    private RadioButton ptp_adb_mode;
    private RadioButton rndis_dm_modem_mode;
    private RadioButton rmnet_dm_modem_mode;
    private RadioButton dm_modem_adb_mode;

    private int currentMode = 0;
    /**
     * Mode number from the last mode click, using the same numbering as readCurrentSettings (1
     * mtp, 2 mtp+adb, 3 ptp, 4 ptp+adb, 7, 8, 9 for the diag sets); only shown in toasts, and
     * stays 0 if no mode button was clicked since launch.
     */
    private int mode_ID;
    private UsbManager mUsbManager = null;
    /**
     * True while USB is routed to the application side; starts true and is changed only by the
     * routing listener, then read by the reboot button to build the reboot reason.
     */
    private boolean mUsbToAp = true;
    private RadioGroup mUsbRadioGroup;
    private RadioGroup mUsbSettingRadioGroup;
    private TextView mUsbSettingTextView;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Log.i("USBSettings", "Class create!");
        setContentView(R.layout.usbsetting);

        mUsbManager = (UsbManager)getSystemService(Context.USB_SERVICE);

        mtp_mode = (RadioButton) findViewById(R.id.mtp_mode);
        mtp_adb_mode = (RadioButton) findViewById(R.id.mtp_adb_mode);
        ptp_mode = (RadioButton) findViewById(R.id.ptp_mode);
        ptp_adb_mode = (RadioButton) findViewById(R.id.ptp_adb_mode);
        rndis_dm_modem_mode = (RadioButton) findViewById(R.id.rndis_dm_modem_mode);
        rmnet_dm_modem_mode = (RadioButton) findViewById(R.id.rmnet_dm_modem_mode);
        dm_modem_adb_mode = (RadioButton) findViewById(R.id.dm_modem_adb_mode);

        mtp_mode.setOnClickListener(radio_listener);
        mtp_adb_mode.setOnClickListener(radio_listener);
        ptp_mode.setOnClickListener(radio_listener);
        ptp_adb_mode.setOnClickListener(radio_listener);
        rndis_dm_modem_mode.setOnClickListener(radio_listener);
        rmnet_dm_modem_mode.setOnClickListener(radio_listener);
        dm_modem_adb_mode.setOnClickListener(radio_listener);

        View button = findViewById(R.id.ok_button);
        button.setOnClickListener(this);

        button = findViewById(R.id.reboot_button);
        button.setOnClickListener(this);

        // USB mode options, hidden while USB is switched to the modem (CP)
        mUsbSettingRadioGroup = (RadioGroup) findViewById(R.id.usbradio);
        mUsbSettingTextView = (TextView) findViewById(R.id.type_text_usbsetting);

        mUsbRadioGroup = (RadioGroup) findViewById(R.id.usb);
        // Routing listener: writes the choice to the switch file, records it in mUsbToAp and shows
        // the mode options only for the application side; when the write fails, these catch blocks
        // leave both as they were.
        mUsbRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (checkedId == R.id.usb_cp) {
                    try {
                        changeUsb("MODEM");
                        mUsbToAp = false;
                        mUsbSettingRadioGroup.setVisibility(View.GONE);
                        mUsbSettingTextView.setVisibility(View.GONE);
                        Log.i("USBSettings", "USB_STATUS1 : MODEM");

                    } catch(Exception e) {
                        Log.i("USBSettings", "Exception! USB to MODEM");
                        System.err.println(e);
                    }
                } else if (checkedId == R.id.usb_ap) {
                    try {

                        changeUsb("PDA");
                        mUsbToAp = true;

                        /* Read Current USB Configured */
                        readCurrentSettings();

                        // The options become visible again only after readCurrentSettings has
                        // re-checked the mode button matching sys.usb.config.
                        mUsbSettingRadioGroup.setVisibility(View.VISIBLE);
                        mUsbSettingTextView.setVisibility(View.VISIBLE);
                        Log.i("USBSettings", "USB_STATUS1 : PDA");

                    } catch (Exception e) {
                        Log.i("USBSettings", "Exception! USB to PDA");
                        System.err.println(e);
                    }
                }
            }
        });

        // Must run after the listener is attached: RadioGroup.check fires onCheckedChanged, so the
        // initial state goes through the same path, writing the value just read back to the switch
        // file and setting visibility and mUsbToAp. If the file yields neither word, nothing is
        // checked and mUsbToAp stays true.
        initialSetting(mUsbRadioGroup);

        /* Read Current USB Configured */
        readCurrentSettings();

        // Hidden only on boards detected by isMDMBaseband; the button keeps its click listener.
        if (isMDMBaseband()) {
            rmnet_dm_modem_mode.setVisibility(View.GONE);
        }
    }

    /** An {@link View.OnClickListener} to listen for clicks on the mode radio buttons. */
    View.OnClickListener radio_listener = new View.OnClickListener() {
        // Each case writes the ADB_ENABLED secure setting first (1 only for modes containing adb)
        // and then hands the USB function list to UsbManager, so the change takes effect on the
        // click itself; the toast shows the clicked button's label.
        public void onClick(View v) {
            RadioButton rb = (RadioButton)v;
            Toast.makeText(USBSettings.this, rb.getText(), Toast.LENGTH_SHORT).show();

            Log.e("USBSettings", "OnClickListener");
            switch (v.getId()) {
                case R.id.mtp_mode:
                    Log.i("USBSettings", "MTP_MODE ");
                    mode_ID = 1;
                    Settings.Secure.putInt(getContentResolver(),
                          Settings.Secure.ADB_ENABLED, 0);
                    mUsbManager.setCurrentFunction(UsbManager.USB_FUNCTION_MTP, true);
                    break;

                case R.id.mtp_adb_mode:
                    Log.i("USBSettings", "MTP_ADB_MODE ");
                    mode_ID = 2;
                    Settings.Secure.putInt(getContentResolver(),
                          Settings.Secure.ADB_ENABLED, 1);
                    mUsbManager.setCurrentFunction(UsbManager.USB_FUNCTION_MTP + ","
                          + UsbManager.USB_FUNCTION_ADB, true);
                    break;

                case R.id.ptp_mode:
                    Log.i("USBSettings", "PTP_MODE");
                    mode_ID = 3;
                    Settings.Secure.putInt(getContentResolver(),
                          Settings.Secure.ADB_ENABLED, 0);
                    mUsbManager.setCurrentFunction(UsbManager.USB_FUNCTION_PTP, true);
                    break;

                case R.id.ptp_adb_mode:
                    Log.i("USBSettings", "PTP_ADB_MODE");
                    mode_ID = 4;
                    Settings.Secure.putInt(getContentResolver(),
                          Settings.Secure.ADB_ENABLED, 1);
                    mUsbManager.setCurrentFunction(UsbManager.USB_FUNCTION_PTP + ","
                          + UsbManager.USB_FUNCTION_ADB, true);
                    break;

                case R.id.rndis_dm_modem_mode:
                    Log.i("USBSettings", "RNDIS_DM_MODEM");
                    mode_ID = 7;
                    Settings.Secure.putInt(getContentResolver(),
                          Settings.Secure.ADB_ENABLED, 0);
                    mUsbManager.setCurrentFunction("rndis,acm,diag", true);
                    break;

                case R.id.rmnet_dm_modem_mode:
                    Log.i("USBSettings", "RMNET_DM_MODEM");
                    mode_ID = 8;
                    Settings.Secure.putInt(getContentResolver(),
                          Settings.Secure.ADB_ENABLED, 0);
                    mUsbManager.setCurrentFunction("rmnet,acm,diag", true);
                    break;

                case R.id.dm_modem_adb_mode:
                    Log.i("USBSettings", "DM_MODEM_ADB");
                    mode_ID = 9;
                    Settings.Secure.putInt(getContentResolver(),
                          Settings.Secure.ADB_ENABLED, 1);
                    mUsbManager.setCurrentFunction("diag,acm,adb", true);

                default:
                    Log.i("LOG_TAG", "default");
                    break;
            }

        }
    };

    /**
     * OK only shows mode_ID and closes the activity, since mode changes were already applied on
     * click; reboot converts the routing flag into the reboot parameter.
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ok_button:
                Log.i("USBSettings", "OK USBSetting");
                Toast.makeText(this, "Saved! " + mode_ID, Toast.LENGTH_SHORT).show();
                finish();
                break;
        case R.id.reboot_button:
                Toast.makeText(this, "Rebooting " + mode_ID, Toast.LENGTH_SHORT).show();
                // Example: routed to the modem, mUsbToAp is false, parameter is 0 and the reboot
                // reason becomes "swsel0".
                int parameter = 0;
                if (mUsbToAp) {
                    parameter = 1;
                } else {
                    parameter = 0;
                }
                doRebootNSave(parameter);
                break;
        }
    }

    /**
     * Maps sys.usb.config ("None" when unset) to a button number by substring search, so longer
     * lists must be tested before their prefixes: with the order swapped, "mtp,adb" would match
     * "mtp" and give 1 instead of 2; the same holds for the rndis entries. No match leaves 0.
     */
    public void readCurrentSettings() {
        Log.i("USBSettings", "readCurrentSettings");
        int buttonid = 0;
        String lastUSBSetStatus = SystemProperties.get("sys.usb.config", "None");

        Log.i("USBSettings", "CurrentUSB Setting : " + lastUSBSetStatus);

        if(lastUSBSetStatus.indexOf("mtp,adb") != -1) {
            Log.i("USBSettings", "Check Radio Button is mtp,adb");
            buttonid = 2;
        } else if(lastUSBSetStatus.indexOf("mtp") != -1) {
            Log.i("USBSettings", "Check Radio Button is mtp");
            buttonid = 1;
        } else if(lastUSBSetStatus.indexOf("ptp,adb") != -1) {
            Log.i("USBSettings", "Check Radio Button is ptp,adb");
            buttonid = 4;
        } else if(lastUSBSetStatus.indexOf("ptp") != -1) {
            Log.i("USBSettings", "Check Radio Button is ptp");
            buttonid = 3;
        } else if(lastUSBSetStatus.indexOf("rndis,acm,diag") != -1) {
            Log.i("USBSettings", "Check Radio Button is rndis,acm,diag");
            buttonid = 7;
        } else if(lastUSBSetStatus.indexOf("rndis,adb") != -1) {
            Log.i("USBSettings", "Check Radio Button is rndis,adb");
            buttonid = 6;
        } else if(lastUSBSetStatus.indexOf("rndis") != -1) {
            Log.i("USBSettings", "Check Radio Button is rndis");
            buttonid = 5;
        } else if(lastUSBSetStatus.indexOf("rmnet,acm,diag") != -1) {
            Log.i("USBSettings", "Check Radio Button is rmnet,acm,diag");
            buttonid = 8;
        } else if(lastUSBSetStatus.indexOf("diag,acm,adb") != -1) {
            Log.i("USBSettings", "Check Radio Button is diag,acm,adb");
            buttonid = 9;
        }
        setDefaultSelection(buttonid);
    }

    /**
     * Numbers 0, 5 and 6 match no case, so no button is checked and the previous selection stays
     * as it was.
     */
    private void setDefaultSelection(int defaultSelectionId){

        Log.i("USBSettings", "CurrentDefaultSelection : " + defaultSelectionId);

        switch (defaultSelectionId) {
        case 1:
            mtp_mode.setChecked(true);
            break;
        case 2:
            mtp_adb_mode.setChecked(true);
            break;
        case 3:
            ptp_mode.setChecked(true);
            break;
        case 4:
            ptp_adb_mode.setChecked(true);
            break;
        case 7:
            rndis_dm_modem_mode.setChecked(true);
            break;
        case 8:
            rmnet_dm_modem_mode.setChecked(true);
            break;
        case 9:
            dm_modem_adb_mode.setChecked(true);
            break;
        }
    }

    /**
     * Board name comes from ro.chipname, falling back to ro.product.board when unset; returns true
     * only for board smdk4x12 with baseband mdm, both compared case-insensitively. Example:
     * chipname unset, board "SMDK4X12", baseband "MDM" gives true.
     */
    private boolean isMDMBaseband() {
        String board = SystemProperties.get("ro.chipname", "NONE");
        if ("NONE".equalsIgnoreCase(board)) {
            board = SystemProperties.get("ro.product.board", "NONE");
        }

        String baseband = SystemProperties.get("ro.baseband", "NONE");
        return board.equalsIgnoreCase("smdk4x12")
                && baseband.equalsIgnoreCase("mdm");
    }

    /**
     * Builds the reboot reason from the routing flag, e.g. ap 1 gives "swsel1", and passes it to
     * PowerManager.reboot.
     */
    private void doRebootNSave(int ap) {
        String switchsel = "swsel" + String.valueOf(ap);
        Log.i("USBSettings", "switchsel: " + switchsel);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        pm.reboot(switchsel);
    }

    /**
     * Reads the first line of the switch file; "MODEM" is tested before "PDA" with contains, so a
     * value holding both words selects the modem side, and an empty string from a failed read
     * checks nothing.
     */
    private void initialSetting(RadioGroup usb){
        String USBstatus = readOneLine("/sys/class/sec/switch/usb_sel");

        Log.i("USBSettings", "USB_Init : " + USBstatus);

        if (USBstatus.contains("MODEM")){
            Log.i("USBSettings", "Initial USB_STATUS1 : MODEM");
            usb.check(R.id.usb_cp);
        } else if (USBstatus.contains("PDA")){
            Log.i("USBSettings", "Initial USB_STATUS1 : PDA");
            usb.check(R.id.usb_ap);
        }
    }

    /**
     * Any string other than "PDA" or "MODEM" writes nothing. A failed write raises the declared
     * IOException.
     */
    private void changeUsb(String usb) throws IOException {

        if (usb.equals("PDA")){
            Log.i("USBSettings", "USB to PDA");
            writeFile("/sys/class/sec/switch/usb_sel", "PDA");
        } else if(usb.equals("MODEM")){
            Log.i("USBSettings", "USB to MODEM");
            writeFile("/sys/class/sec/switch/usb_sel", "MODEM");
        }
    }

    /**
     * Returns the first line of the file trimmed, or "" when the file is missing, unreadable or
     * empty (readLine gives null at end of stream); errors are logged rather than thrown, so
     * callers always get a non-null string.
     */
    private String readOneLine(String filepath)
    {

        String result = "";
        FileReader reader = null;
        BufferedReader bufReader = null;

        try {
            reader = new FileReader(filepath);
            if(reader != null) {
                bufReader = new BufferedReader(reader, 8096);
                if(bufReader != null) {
                    result = bufReader.readLine();
                }
            }
        } catch(FileNotFoundException e) {
            Log.i("USBSettings","FileNotFoundException");
            e.printStackTrace();
        } catch(IOException e) {
            Log.i("USBSettings", "IOException");
            e.printStackTrace();
        }  finally {
            try {
                if(reader != null) {
                    reader.close();
                }
                if(bufReader != null) {
                    bufReader.close();
                }
            } catch(IOException e) {
                Log.i("USBSettings", "IOException close()");
                e.printStackTrace();
            }
        }

        return result == null ? "" : result.trim();
    }

    /**
     * Opens the file for overwrite, since FileWriter truncates, and writes the value with no
     * trailing newline; IO errors are logged with the path and value and rethrown.
     */
    private void writeFile(String filepath, String value) throws IOException
    {
        FileWriter writer = null;

        try {
            writer = new FileWriter(filepath);
            writer.write(value);
            Log.i("USBSettings", "Write Success!");
        } catch (IOException e) {
            Log.e("USBSettings", "IOExceptionfilepath : " + filepath + " value : " + value);
            throw e;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                }
                catch (IOException e) {
                    Log.e("USBSettings", "IOException");
                }
            }
        }
    }
}
