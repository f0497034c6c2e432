/*
 * Lets the user choose whether the USB port is routed to the modem or to the application
 * processor, and which USB function set is active on the latter. onCreate wires the buttons and
 * reads the sysfs switch file to check the matching path button. That check fires the path
 * listener, which writes the switch file and, for PDA, re-reads sys.usb.config to mark the active
 * function. Function clicks update the ADB setting and ask UsbManager for a function list,
 * recording a numeric mode_ID that the OK and reboot toasts show. The reboot button restarts the
 * device with a reason built from mUsbToAp.
 */
package com.sec.modem.settings.usbsettings;

import android.app.Activity;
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

public class USBSettings_STE extends Activity implements
                                                    View.OnClickListener{

    private RadioButton acm_adb_mode;
    private RadioButton acm_mode;
    private RadioButton mtp_adb_mode;
    private RadioButton mtp_mode;
    private RadioButton ptp_adb_mode;
    private RadioButton ptp_mode;
    private RadioButton rndis_acm_adb_mode;
    private RadioButton rndis_acm_mode;
    private int currentMode = 0;
    /**
     * Numeric code of the last function button clicked (1 to 6, 12 or 13). It stays 0 until a
     * click, because readCurrentSettings checks buttons without setting it.
     */
    private int mode_ID;
    private UsbManager mUsbManager = null;
    private RadioGroup mUsbSettingRadioGroup;
    private TextView mUsbSettingTextView;
    private RadioGroup mUsbRadioGroup;
    /**
     * Starts true and is updated only by the path listener. onClick reads it to choose the reboot
     * reason.
     */
    private boolean mUsbToAp = true;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Log.secI("USBSettings","Class create!");
        setContentView(R.layout.usbsetting_ste);

        mUsbManager = (UsbManager)getSystemService(USB_SERVICE);

        mtp_mode = (RadioButton)findViewById(R.id.mtp_mode);
        mtp_adb_mode = (RadioButton)findViewById(R.id.mtp_adb_mode);
        ptp_mode = (RadioButton)findViewById(R.id.ptp_mode);
        ptp_adb_mode = (RadioButton)findViewById(R.id.ptp_adb_mode);
        acm_mode = (RadioButton)findViewById(R.id.acm_mode);
        acm_adb_mode = (RadioButton)findViewById(R.id.acm_adb_mode);
        rndis_acm_mode = (RadioButton)findViewById(R.id.rndis_acm_mode);
        rndis_acm_adb_mode = (RadioButton)findViewById(R.id.rndis_acm_adb_mode);

        mtp_mode.setOnClickListener(radio_listener);
        mtp_adb_mode.setOnClickListener(radio_listener);
        ptp_mode.setOnClickListener(radio_listener);
        ptp_adb_mode.setOnClickListener(radio_listener);
        acm_mode.setOnClickListener(radio_listener);
        acm_adb_mode.setOnClickListener(radio_listener);
        rndis_acm_mode.setOnClickListener(radio_listener);
        rndis_acm_adb_mode.setOnClickListener(radio_listener);

        View ok_button = findViewById(R.id.ok_button);
        ok_button.setOnClickListener(this);

        View reboot_button = findViewById(R.id.reboot_button);
        reboot_button.setOnClickListener(this);

        /**
         * @breif Register the radio group for USB setting
         */
        mUsbSettingRadioGroup = (RadioGroup)findViewById(R.id.usbradio);
        mUsbSettingTextView = (TextView)findViewById(R.id.type_text_usbsetting);

        mUsbRadioGroup = (RadioGroup)findViewById(R.id.usb);

        // Switches the USB path between the modem (CP) and the application processor (AP)
        mUsbRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (checkedId == R.id.usb_cp) {
                    try
                    {
                        // The sysfs switch is written before the flags change. Write errors are
                        // logged inside writeFile and rethrown, so the steps below are skipped.
                        changeUsb("MODEM");
                        mUsbToAp = false;
                        // The function group and its label are hidden while the path is MODEM and
                        // shown again for PDA.
                        mUsbSettingRadioGroup.setVisibility(View.GONE);
                        mUsbSettingTextView.setVisibility(View.GONE);
                        Log.i("USBSettings", "USB_STATUS1 : MODEM");
                    }
                    catch(Exception e)
                    {
                        Log.i("USBSettings", "Exception! USB to MODEM");
                        System.err.println(e);
                    }
                }
                else if (checkedId == R.id.usb_ap) {
                    try
                    {
                        changeUsb("PDA");
                        mUsbToAp = true;
                        // The checked function is refreshed from the live config before the group
                        // is shown again, so it matches the current state.
                        readCurrentSettings();
                        mUsbSettingRadioGroup.setVisibility(View.VISIBLE);
                        mUsbSettingTextView.setVisibility(View.VISIBLE);
                        Log.i("USBSettings", "USB_STATUS1 : PDA");
                    }
                    catch(Exception e)
                    {
                        Log.i("USBSettings", "Exception! USB to PDA");
                        System.err.println(e);
                    }
                }
            }
        });

        // The path is set first, then the function. readCurrentSettings runs here whatever path
        // was found, so the function buttons reflect sys.usb.config even while hidden.
        initialSetting(mUsbRadioGroup);
        readCurrentSettings();
    }

    /**
     * Shared by all eight function buttons. Each case sets ADB_ENABLED to 1 only for the variants
     * that include adb, then requests the matching comma-separated function list. Each mode_ID
     * equals the code readCurrentSettings maps that list back to.
     */
    View.OnClickListener radio_listener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            RadioButton rb = (RadioButton)v;
            // The toast shows the clicked button's label before the switch, so it appears even
            // when the default branch is taken.
            Toast.makeText(USBSettings_STE.this,
                    rb.getText(),
                    Toast.LENGTH_SHORT).show();

            Log.secE("USBSettings", "OnClickListener");
            switch (v.getId())
            {
                case R.id.mtp_mode:
                {
                    Log.secI("USBSettings", "MTP_MODE ");
                    mode_ID = 1;

                    Settings.Secure.putInt(getContentResolver(),
                            Settings.Global.ADB_ENABLED, 0);
                    mUsbManager.setCurrentFunction(UsbManager.USB_FUNCTION_MTP, true);

                    break;
                }
                case R.id.mtp_adb_mode:
                {
                    Log.secI("USBSettings", "MTP_ADB_MODE ");
                    mode_ID = 2;

                    Settings.Secure.putInt(getContentResolver(),
                            Settings.Global.ADB_ENABLED, 1);
                    mUsbManager.setCurrentFunction(UsbManager.USB_FUNCTION_MTP + "," + UsbManager.USB_FUNCTION_ADB, true);

                    break;
                }
                case R.id.ptp_mode:
                {
                    Log.secI("USBSettings", "PTP_MODE");
                    mode_ID = 3;

                    Settings.Secure.putInt(getContentResolver(),
                            Settings.Global.ADB_ENABLED, 0);
                    mUsbManager.setCurrentFunction(UsbManager.USB_FUNCTION_PTP, true);

                    break;
                }
                case R.id.ptp_adb_mode:
                {
                    Log.secI("USBSettings", "PTP_ADB_MODE");
                    mode_ID = 4;

                    Settings.Secure.putInt(getContentResolver(),
                            Settings.Global.ADB_ENABLED, 1);
                    mUsbManager.setCurrentFunction(UsbManager.USB_FUNCTION_PTP + "," + UsbManager.USB_FUNCTION_ADB, true);

                    break;
                }

                case R.id.acm_mode:
                {
                    Log.secI("USBSettings", "ACM_MODE");
                    mode_ID = 5;

                    Settings.Secure.putInt(getContentResolver(),
                            Settings.Global.ADB_ENABLED, 0);
                    mUsbManager.setCurrentFunction("acm", true);

                    break;
                }

                case R.id.acm_adb_mode:
                {
                    Log.secI("USBSettings", "ACM_ADB_MODE");
                    mode_ID = 6;

                    Settings.Secure.putInt(getContentResolver(),
                            Settings.Global.ADB_ENABLED, 1);
                    mUsbManager.setCurrentFunction("acm,adb", true);

                    break;
                }

                case R.id.rndis_acm_mode:
                {
                    Log.secI("USBSettings", "RNDIS_ACM_MODE");
                    mode_ID = 12;

                    Settings.Secure.putInt(getContentResolver(),
                            Settings.Global.ADB_ENABLED, 0);
                    mUsbManager.setCurrentFunction("rndis,acm" , true);

                    break;
                }

                case R.id.rndis_acm_adb_mode:
                {
                    Log.secI("USBSettings", "RNDIS_ACM_ADB_MODE");
                    mode_ID = 13;

                    Settings.Secure.putInt(getContentResolver(),
                            Settings.Global.ADB_ENABLED, 1);
                    mUsbManager.setCurrentFunction("rndis,acm,adb" , true);

                    break;
                }


                default:
                {
                    Log.secI("OnClickListener", "default");
                }
            }

        }

    };

    /**
     * Handles only the OK and reboot buttons; function buttons use radio_listener. The function
     * was already applied at click time, so OK just shows mode_ID and closes the activity.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.ok_button:
            {
                Log.secI("USBSettings", "OK USBSetting");
                Toast.makeText(USBSettings_STE.this,
                        "Saved! " + mode_ID,
                        Toast.LENGTH_SHORT).show();
                super.finish();
                break;
            }

            case R.id.reboot_button:
            {
                int parameter = 0;
                Toast.makeText(USBSettings_STE.this,
                        "Rebooting " + mode_ID,
                        Toast.LENGTH_SHORT).show();

                // The parameter is 1 when the path is PDA and 0 when it is MODEM. For example,
                // mUsbToAp true gives doRebootNSave(1).
                if (mUsbToAp == true) {
                    parameter = 1;
                }
                doRebootNSave(parameter);
                break;
            }
        }

    }

    /**
     * Maps the exact value of sys.usb.config to a button code. For example, "ptp,adb" gives 4 and
     * checks ptp_adb_mode. Any other value, including the "None" fallback when the property is
     * unset, leaves 0, and setDefaultSelection then changes nothing.
     */
    public void readCurrentSettings()
    {
        Log.secI("USBSettings", "readCurrentSettings");
        int selected_mode_id = 0;

        String CurrentUSBSetting = SystemProperties.get("sys.usb.config", "None");
        Log.secI("USBSettings", "CurrentUSB Setting : " + CurrentUSBSetting);

        if (CurrentUSBSetting.equals("mtp,adb"))
        {
            Log.secI("USBSettings", "Check Radio Button is mtp,adb");
            selected_mode_id = 2;
        }
        else if (CurrentUSBSetting.equals("mtp"))
        {
            Log.secI("USBSettings", "Check Radio Button is mtp");
            selected_mode_id = 1;
        }
        else if (CurrentUSBSetting.equals("ptp,adb"))
        {
            Log.secI("USBSettings", "Check Radio Button is ptp,adb");
            selected_mode_id = 4;
        }
        else if (CurrentUSBSetting.equals("ptp"))
        {
            Log.secI("USBSettings", "Check Radio Button is ptp");
            selected_mode_id = 3;
        }
        else if (CurrentUSBSetting.equals("acm,adb"))
        {
            Log.secI("USBSettings", "Check Radio Button is acm,adb");
            selected_mode_id = 6;
        }
        else if (CurrentUSBSetting.equals("acm"))
        {
            Log.secI("USBSettings", "Check Radio Button is acm");
            selected_mode_id = 5;
        }
        else if (CurrentUSBSetting.equals("rndis,acm"))
        {
            Log.secI("USBSettings", "Check Radio Button is rndis,acm");
            selected_mode_id = 12;
        }
        else if (CurrentUSBSetting.equals("rndis,acm,adb"))
        {
            Log.secI("USBSettings", "Check Radio Button is rndis,acm,adb");
            selected_mode_id = 13;
        }
        Log.secI("USBSettings", "readCurrentSettings : " + selected_mode_id);
        setDefaultSelection(selected_mode_id);
    }

    /**
     * setChecked does not invoke the buttons' OnClickListener. Reselecting here therefore neither
     * reapplies the function nor changes mode_ID. Codes with no case, such as 0, leave the current
     * selection.
     */
    private void setDefaultSelection(int index)
    {
        Log.secI("USBSettings", "CurrentDefaultSelection : " + index);
        switch (index)
        {
            case 1:
            {
                mtp_mode.setChecked(true);
                break;
            }
            case 2:
            {
                mtp_adb_mode.setChecked(true);
                break;
            }
            case 3:
            {
                ptp_mode.setChecked(true);
                break;
            }
            case 4:
            {
                ptp_adb_mode.setChecked(true);
                break;
            }
            case 5:
            {
                acm_mode.setChecked(true);
                break;
            }
            case 6:
            {
                acm_adb_mode.setChecked(true);
                break;
            }
            case 12:
            {
                rndis_acm_mode.setChecked(true);
                break;
            }
            case 13:
            {
                rndis_acm_adb_mode.setChecked(true);
                break;
            }

        }
    }

    private void doRebootNSave(int state)
    {
        String switchsel = null;

        // The reboot reason is "swsel" followed by the state digit, e.g. state 1 gives "swsel1".
        switchsel = "swsel" + String.valueOf(state);

        Log.i("USBSettings", "switchsel: " + switchsel);

        PowerManager pm =(PowerManager)getSystemService(POWER_SERVICE);

        // PowerManager.reboot restarts the device, so this call is the last step of the reboot
        // button path.
        pm.reboot(switchsel);

    }

    /**
     * Uses contains rather than equals, so extra text around MODEM or PDA in the file still
     * matches. If neither word appears, nothing is checked and the listener does not run.
     * readOneLine never returns null, so contains cannot fail on a missing file.
     */
    private void initialSetting(RadioGroup usb) {
            String CP_or_PDA;

        CP_or_PDA = readOneLine("/sys/class/sec/switch/usb_sel");

        Log.i("USBSettings", "USB_Init : " + CP_or_PDA);

        if (CP_or_PDA.contains("MODEM")) {
                Log.i("USBSettings", "Initial USB_STATUS1 : MODEM");
                usb.check(R.id.usb_cp);
        }

        else if (CP_or_PDA.contains("PDA")) {
                Log.i("USBSettings", "Initial USB_STATUS1 : PDA");
                usb.check(R.id.usb_ap);
        }
    }

    /**
     * Only the exact strings "PDA" and "MODEM" cause a write; any other value is ignored. The
     * whole string is written to the same sysfs switch file that initialSetting reads.
     */
    private void changeUsb(String usb) throws IOException {

        if(usb.equals("PDA"))
        {
            Log.i("USBSettings", "USB to PDA");
            writeFile("/sys/class/sec/switch/usb_sel", "PDA");
        }
        else if(usb.equals("MODEM"))
        {
            Log.i("USBSettings", "USB to MODEM");
            writeFile("/sys/class/sec/switch/usb_sel", "MODEM");
        }
    }

    /**
     * Returns the first line trimmed, or "" when the file is missing, a read fails, or the file is
     * empty (readLine returns null). The empty-string fallback lets callers use contains without a
     * null check.
     */
    private String readOneLine(String filepath)
    {
        FileReader fr = null;
        BufferedReader buf = null;
        String data = "";

        try
        {
            fr = new FileReader(filepath);
            // 8096 is the reader's buffer size in characters; only one line is read.
            buf = new BufferedReader(fr, 8096);
            if(buf != null)
            {
                data = buf.readLine();
            }
        }
        catch(FileNotFoundException e)
        {
            Log.i("USBSettings", "FileNotFoundException");
            e.printStackTrace();
        }
        catch(IOException e)
        {
            Log.i("USBSettings", "IOException");
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if(fr != null)
                    fr.close();
                if(buf != null)
                    buf.close();
            }
            catch(IOException e)
            {
                Log.i("USBSettings", "IOException close()");
                e.printStackTrace();
            }
        }

        if(data == null) return "";
        return data.trim();

    }

    /**
     * FileWriter opens the file without append, so the value replaces the file's contents with no
     * trailing newline. An IOException is logged with the path and value and passed to the
     * caller. The writer is closed in finally when it was opened.
     */
    private void writeFile(String filepath, String value) throws IOException
    {
        FileWriter fw = null;

        try
        {
            fw = new FileWriter(filepath);
            fw.write(value);
            Log.i("USBSettings", "Write Success!");
        }
        catch (IOException e)
        {
            Log.e("USBSettings","IOExceptionfilepath : " +  filepath + " value : " + value);
            throw e;
        }
        finally
        {
            if( fw != null)
            {
                try {
                    fw.close();
                } catch (IOException e) {
                    Log.e("USBSettings","IOException");
                }
            }
        }
    }
}
