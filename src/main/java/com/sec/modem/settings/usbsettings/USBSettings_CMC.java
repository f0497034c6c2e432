/*
 * Activity that routes the USB port between two sides by writing "PDA" or "MODEM" to a sysfs
 * switch file. While on the PDA side, it also lets the user pick one of four USB function sets
 * through UsbManager. On create it reads the switch file and checks the matching side button,
 * which fires the side listener and writes the same value back. It then reads the sys.usb.config
 * property to check the function button that matches the active configuration. Function clicks
 * apply at once and record a mode number that the OK and reboot toasts show; the reboot button
 * passes a reason string derived from the current side.
 */
package com.sec.modem.settings.usbsettings;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemProperties;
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

public class USBSettings_CMC extends Activity implements View.OnClickListener {
	private int currentMode = 0;

	private UsbManager mUsbManager = null;

	private RadioGroup mUsbSettingRadioGroup = null;
	private TextView mUsbSettingTextView = null;
	private RadioGroup mUsbRadioGroup = null;

	/**
	 * True while the port is routed to the PDA side; it starts true, so before any side change the
	 * reboot reason is "swsel1".
	 */
	private boolean mUsbToAp = true;

	/**
	 * Number 1 to 4 of the last function button clicked; it stays 0 until a click, because
	 * readCurrentSettings only checks a button and never sets this field.
	 */
	private int mode_ID;
	private RadioButton mtp_adb_mode;
	private RadioButton rndis_adb_mode;
	private RadioButton rndis_acm_dm_mode;
	private RadioButton rndis_acm_dm_adb_mode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i("USBSettings", "Class create!");

		setContentView(R.layout.usbsetting_cmc);

		mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

		mtp_adb_mode = (RadioButton) findViewById(R.id.mtp_adb_mode);
		rndis_adb_mode = (RadioButton) findViewById(R.id.rndis_adb_mode);
		rndis_acm_dm_mode = (RadioButton) findViewById(R.id.rndis_acm_dm_mode);
		rndis_acm_dm_adb_mode = (RadioButton) findViewById(R.id.rndis_acm_dm_adb_mode);

		// All four function buttons share radio_listener, which tells them apart by view id.
		mtp_adb_mode.setOnClickListener(radio_listener);
		rndis_adb_mode.setOnClickListener(radio_listener);
		rndis_acm_dm_mode.setOnClickListener(radio_listener);
		rndis_acm_dm_adb_mode.setOnClickListener(radio_listener);

		View okButton = findViewById(R.id.ok_button);
		okButton.setOnClickListener(this);
		View rebootButton = findViewById(R.id.reboot_button);
		rebootButton.setOnClickListener(this);

		mUsbSettingRadioGroup = (RadioGroup) findViewById(R.id.usbradio);
		mUsbSettingTextView = (TextView) findViewById(R.id.type_text_usbsetting);
		mUsbRadioGroup = (RadioGroup) findViewById(R.id.usb);

		// Choosing MODEM hides the function group and its label; choosing PDA re-reads
		// sys.usb.config so the buttons show the configuration now active, then shows them.
		mUsbRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup group, int checkedId) {

						if (checkedId == R.id.usb_cp) {
							try {
								// changeUsb runs before the flag and views change, so if it
								// throws, the flag and visibility keep their old state.
								changeUsb("MODEM");
								mUsbToAp = false;

								mUsbSettingRadioGroup.setVisibility(View.GONE);
								mUsbSettingTextView.setVisibility(View.GONE);
								Log.i("USBSettings", "USB_STATUS1 : MODEM");
							} catch (Exception e) {
								Log.i("USBSettings", "Exception! USB to MODEM");
								System.err.println(e);
							}
						} else if (checkedId == R.id.usb_ap) {

							try {
								changeUsb("PDA");
								mUsbToAp = true;
								readCurrentSettings();
								mUsbSettingRadioGroup
										.setVisibility(View.VISIBLE);
								mUsbSettingTextView.setVisibility(View.VISIBLE);
								Log.i("USBSettings", "USB_STATUS1 : PDA");
							} catch (Exception e) {
								Log.i("USBSettings", "Exception! USB to PDA");
								System.err.println(e);
							}
						}
					}
				});
		// The order matters: initialSetting checks a side button, which runs the listener above
		// and may already call readCurrentSettings. The call after it covers a switch file holding
		// neither value, where no side button gets checked.
		initialSetting(mUsbRadioGroup);
		readCurrentSettings();
	}

	/*
	 * event(non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		// OK only closes the activity; function changes were already applied when their button was
		// clicked.
		case R.id.ok_button:
			Log.i("USBSettings", "OK USBSetting");
			Toast.makeText(USBSettings_CMC.this, "Saved! " + mode_ID, Toast.LENGTH_SHORT)
					.show();
			super.finish();
			break;
		case R.id.reboot_button:
			Toast.makeText(USBSettings_CMC.this, "Rebooting " + mode_ID, Toast.LENGTH_SHORT)
					.show();
			// For example, a port routed to PDA gives 1, and doRebootNSave builds the reason
			// "swsel1".
			int parameter = mUsbToAp ? 1 : 0;
			doRebootNSave(parameter);
			break;
		}
	}

	/**
	 * Sets Settings.Secure.ADB_ENABLED to 1 for the three sets that include adb and to 0 for
	 * "rndis,acm,dm", then asks UsbManager for the matching function string.
	 */
	View.OnClickListener radio_listener = new View.OnClickListener() {
		public void onClick(View v) {
			RadioButton rb = (RadioButton) v;
			Toast.makeText(USBSettings_CMC.this, rb.getText(),
					Toast.LENGTH_SHORT).show();
			Log.e("USBSettings", "OnClickListener");
			switch (v.getId()) {
			case R.id.mtp_adb_mode:
				Log.i("USBSettings", "MTP_ADB_MODE ");
				mode_ID = 1;
				android.provider.Settings.Secure.putInt(getContentResolver(),
						android.provider.Settings.Secure.ADB_ENABLED, 1);
				mUsbManager.setCurrentFunction("mtp,adb", true);
				break;

			case R.id.rndis_adb_mode:
				Log.i("USBSettings", "RNDIS_ADB_MODE");
				mode_ID = 2;
				android.provider.Settings.Secure.putInt(getContentResolver(),
						android.provider.Settings.Secure.ADB_ENABLED, 1);
				mUsbManager.setCurrentFunction("rndis,adb", true);
				break;

			case R.id.rndis_acm_dm_mode:
				Log.i("USBSettings", "RNDIS_ACM_DM_MODE");
				mode_ID = 3;
				android.provider.Settings.Secure.putInt(getContentResolver(),
						android.provider.Settings.Secure.ADB_ENABLED, 0);
				mUsbManager.setCurrentFunction("rndis,acm,dm", true);
				break;

			case R.id.rndis_acm_dm_adb_mode:
				Log.i("USBSettings", "RNDIS_ACM_DM__ADB_MODE");
				mode_ID = 4;
				android.provider.Settings.Secure.putInt(getContentResolver(),
						android.provider.Settings.Secure.ADB_ENABLED, 1);
				mUsbManager.setCurrentFunction("rndis,acm,dm,adb", true);
			default:
				Log.i("LOG_TAG", "default");
				break;
			}

		}

	};

	/**
	 * Maps sys.usb.config to a mode number by exact string match. Any other value, including the
	 * "None" default for an unset property, gives 0, and setDefaultSelection then leaves every
	 * button as it was.
	 */
	public void readCurrentSettings() {
		Log.i("USBSettings", "readCurrentSettings");
		int selected_mode_id = 0;
		String usbSetStatus = SystemProperties.get("sys.usb.config", "None");
		Log.i("USBSettings", "CurrentUSB Setting : " + usbSetStatus);

		if (usbSetStatus.equals("mtp,adb")) {
			Log.i("USBSettings", "Check Radio Button is mtp,adb");
			selected_mode_id = 1;
		} else if (usbSetStatus.equals("rndis,adb")) {
			Log.i("USBSettings", "Check Radio Button is rndis,adb");
			selected_mode_id = 2;
		} else if (usbSetStatus.equals("rndis,acm,dm")) {
			Log.i("USBSettings", "Check Radio Button is rndis,acm,dm");
			selected_mode_id = 3;
		} else if (usbSetStatus.equals("rndis,acm,dm,adb")) {
			Log.i("USBSettings", "Check Radio Button is rndis,acm,dm,adb");
			selected_mode_id = 4;
		}
		setDefaultSelection(selected_mode_id);
	}

	/**
	 * The index follows the numbering shared with readCurrentSettings and radio_listener: 1
	 * mtp,adb, 2 rndis,adb, 3 rndis,acm,dm, 4 rndis,acm,dm,adb. Any other value changes nothing.
	 */
	private void setDefaultSelection(int index) {
		Log.i("USBSettings", "CurrentDefaultSelection : " + index);

		switch (index) {

		case 1:
			mtp_adb_mode.setChecked(true);
			break;
		case 2:
			rndis_adb_mode.setChecked(true);
			break;
		case 3:
			rndis_acm_dm_mode.setChecked(true);
			break;
		case 4:
			rndis_acm_dm_adb_mode.setChecked(true);
			break;
		default:
			break;

		}

	}

	/* Reboot code */
	private void doRebootNSave(int state) {
		// The reason string is "swsel" plus the digit, so state 0 gives "swsel0".
		String switchsel = "swsel" + String.valueOf(state);
		Log.i("USBSettings", "switchsel: " + switchsel);
		PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
		pm.reboot(switchsel);
	}

	private void initialSetting(RadioGroup usb) {

		// Matching uses contains on the trimmed first line, and MODEM is tested first, so a line
		// that holds both words selects the modem side. An empty result checks neither button.
		String currentUsb = readOneLine("/sys/class/sec/switch/usb_sel");
		Log.i("USBSettings", "USB_Init : " + currentUsb);
		if (currentUsb.contains("MODEM")) {
			Log.i("USBSettings", "Initial USB_STATUS1 : MODEM");
			usb.check(R.id.usb_cp);
		} else if (currentUsb.contains("PDA")) {
			Log.i("USBSettings", "Initial USB_STATUS1 : PDA");
			usb.check(R.id.usb_ap);
		}

	}

	private void changeUsb(String usb) throws IOException {
		// Any string other than "PDA" or "MODEM" writes nothing.
		if (usb.equals("PDA")) {
			Log.i("USBSettings", "USB to PDA");
			writeFile("/sys/class/sec/switch/usb_sel", "PDA");

		} else if (usb.equals("MODEM")) {
			Log.i("USBSettings", "USB to MODEM");
			writeFile("/sys/class/sec/switch/usb_sel", "MODEM");
		}

	}

	/**
	 * Returns the first line trimmed, or "" when the file is missing, unreadable or empty, so
	 * callers never receive null.
	 */
	private String readOneLine(String filepath) {
		String ret = "";
		FileReader fileReader = null;
		BufferedReader bufferedReader = null;
		try {
			fileReader = new FileReader(filepath);
			bufferedReader = new BufferedReader(fileReader, 8096);
			if (bufferedReader != null)
				ret = bufferedReader.readLine();
		} catch (FileNotFoundException e) {
			Log.i("USBSettings", "FileNotFoundException");
			e.printStackTrace();
		} catch (IOException e) {
			Log.i("USBSettings", "IOException");
			e.printStackTrace();
		} finally {
			try {
				if (fileReader != null)
					fileReader.close();
				if (bufferedReader != null)
					bufferedReader.close();
			} catch (IOException e) {
				Log.i("USBSettings", "IOException close()");
				e.printStackTrace();
			}
		}

		// readLine returns null on an empty file, which this maps to "".
		return ret == null ? "" : ret.trim();
	}

	/**
	 * Writes the value with no trailing newline, replacing the file contents. IO failures are
	 * logged and rethrown, so the caller keeps its old state.
	 */
	private void writeFile(String filepath, String value) throws IOException {

		FileWriter fileWriter = null;
		try {
			fileWriter = new FileWriter(filepath);
			fileWriter.write(value);
			Log.i("USBSettings", "Write Success!");
		} catch (IOException e) {
			Log.e("USBSettings", "IOExceptionfilepath : " + filepath
					+ " value : " + value);
			throw e;
		} finally {
			if (fileWriter != null) {
				try {
					fileWriter.close();
				} catch (IOException e) {
					Log.e("USBSettings", "IOException");

				}
			}
		}

	}

}
