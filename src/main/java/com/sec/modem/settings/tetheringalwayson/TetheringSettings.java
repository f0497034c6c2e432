/*
 * Provides a settings screen that toggles a system-wide "tethering always on" flag and edits a
 * port-forwarding IP and port kept in two plain files. onCreate loads the preference layout, wires
 * the switch to tetherAlwaysOn and both entries to one click listener, then fills the summaries
 * from the files. Each entry opens a dialog prefilled with the stored value; a valid entry is
 * written back by a Set method, and GetPortFwdText rereads both files so the summaries show what
 * was actually stored. Enabling the flag is refused unless the SIM or build type passes a check,
 * and each result is shown through a shared alert builder.
 */
package com.sec.modem.settings.tetheringalwayson;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemProperties;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.util.secutil.Log;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Toast;

import com.sec.modem.settings.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TetheringSettings extends PreferenceActivity {
	/**
	 * Created once in onCreate and reused by every ResultMessage call, so each call overwrites the
	 * previous title and message before showing.
	 */
	private AlertDialog.Builder builder;
	private SwitchPreference mTetheringAlwaysModeSwitch;
	private Preference mPortfwdIp;
	private Preference mPortfwdPort;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.tethering_setting);

		mTetheringAlwaysModeSwitch = (SwitchPreference) findPreference("switch_preference");
		mTetheringAlwaysModeSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object val) {
				// isChecked() still holds the state before the change, so a checked switch is
				// being turned off. The returned boolean decides whether the switch flips: false
				// from tetherAlwaysOn leaves it unchanged.
				return ((SwitchPreference) preference).isChecked() ? tetherAlwaysOn(false) : tetherAlwaysOn(true);
			}
		});

		mPortfwdIp = findPreference("ip_preference");
		mPortfwdIp.setOnPreferenceClickListener(mClicked);
		
		mPortfwdPort = findPreference("port_preference");
		mPortfwdPort.setOnPreferenceClickListener(mClicked);

		builder = new AlertDialog.Builder(this);

		// Must run after both preferences are looked up, since it writes their summaries.
		GetPortFwdText();
	}

	/**
	 * A single listener serves both entries and picks the dialog by comparing the clicked
	 * preference with the two fields; it always returns true, so the click counts as handled.
	 */
	private Preference.OnPreferenceClickListener mClicked = new Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {

			if(preference.equals(mPortfwdIp)) {
				AlertDialog.Builder alert = new AlertDialog.Builder(TetheringSettings.this);
				final EditText input = new EditText(TetheringSettings.this);

				alert.setTitle("Port Forwarding");
				alert.setMessage("Insert IP.");
				alert.setView(input);
				
				// Missing or empty files give "", so the field starts blank rather than failing.
				String old_ip = GetPortFwdIp();
				input.setText(old_ip);
				
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String ip = input.getText().toString().trim();				

						Pattern ippattern = Pattern.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
								"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
								"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
								"([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
						Matcher ipmatcher = ippattern.matcher(ip);
						if(!ipmatcher.matches()) {
							Toast.makeText(TetheringSettings.this,"This is not IPv4 Address", Toast.LENGTH_SHORT).show();
						}
						else {
							SetPortFwdIp(ip);
							// Refreshes the summaries from the file, so a failed write still shows
							// the old value.
							GetPortFwdText();
						}
					}
				});

				alert.setNegativeButton("Cancel",new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton) {
						// do nothing
					}
				});

				alert.show();
			}
			if(preference.equals(mPortfwdPort)) {
				AlertDialog.Builder alert = new AlertDialog.Builder(TetheringSettings.this);
				final EditText input = new EditText(TetheringSettings.this);

				alert.setTitle("Port Forwarding");
				alert.setMessage("Insert Port.");
				alert.setView(input);
				
				String old_port = GetPortFwdPort();
				input.setText(old_port);
				
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String port = input.getText().toString().trim();
						// The pattern also admits a sign and a decimal point, so the range check
						// below does the real filtering.
						Pattern portpattern = Pattern.compile("^[-+]?[0-9]*\\.?[0-9]+$");
						Matcher portmatcher = portpattern.matcher(port);
						// Stays -1 unless parsing succeeds: "8080" becomes 8080 and is saved,
						// "80.5" matches the pattern but parseInt throws and it is rejected, "-1"
						// parses and fails the range test.
						int portNum = -1;
						if (portmatcher.matches()) {
							try {
								portNum = Integer.parseInt(port);
							} catch (NumberFormatException e) {
								// decimal or out of int range: treated as invalid
							}
						}
						if ((portNum < 0) || (portNum > 65535)) {
							Toast.makeText(TetheringSettings.this, "This is not port", Toast.LENGTH_SHORT).show();
						}
						else {
							// The trimmed text is stored as typed, not the parsed number.
							SetPortFwdPort(port);
							GetPortFwdText();
						}
					}
				});

				alert.setNegativeButton("Cancel",new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton) {
						// do nothing
					}
				});

				alert.show();
			}
			return true;
		}
		
	};

	/**
	 * Empty strings from the getters stand for both a missing file and an empty one; either shows
	 * the "not set" summary.
	 */
	private void GetPortFwdText() {
		String ip = GetPortFwdIp();
		String port = GetPortFwdPort();
		if(!ip.isEmpty()) {
			mPortfwdIp.setSummary(ip);
		}
		else {
			mPortfwdIp.setSummary("not set ");
		}
		if(!port.isEmpty()) {
			mPortfwdPort.setSummary(port);
		}
		else {
			mPortfwdPort.setSummary("not set");
		}
	}

	private String GetPortFwdIp() {
		String ip = "";
		FileInputStream is = null;
		BufferedReader br = null;
		try {
			is = new FileInputStream("/data/log/portfwd_ip");
			br = new BufferedReader(new InputStreamReader(is));			
			// Only the first line is kept; readLine returns null for an empty file, which the null
			// check below turns into "".
			ip=br.readLine();
		} catch (Exception e) {
			// A missing or unreadable file is only logged, leaving ip as "".
			Log.secE("Tethering Settings", "GetPortFwdText ip no file:" + e.toString());
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Guarantees callers never get null, so isEmpty() in GetPortFwdText is always callable.
		if(ip==null)
		{
			ip="";
		}
		return ip;
	}

	private String GetPortFwdPort() {
		String port = "";
		FileInputStream is = null;
		BufferedReader br = null;
		try {
			is = new FileInputStream("/data/log/portfwd_port");
			br = new BufferedReader(new InputStreamReader(is));			
			port=br.readLine();
		} catch (Exception e) {
			Log.secE("Tethering Settings", "GetPortFwdText port no file:" + e.toString());
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if(port==null)
		{
			port="";
		}
		return port;
	}

	private void SetPortFwdIp(String ip){

		FileWriter fstream = null;
		try {
			// FileWriter replaces the file's contents; no newline is added, and the getters read
			// back the single line.
			fstream = new FileWriter("/data/log/portfwd_ip");
			fstream.write(ip);
		} catch (Exception e) {
			// Failures are logged only; the user sees no message, and the following summary
			// refresh shows the unchanged value.
			Log.secE("Tethering Settings", "SetPortFwdIp exception :" + e.toString());
		} finally {
			if (fstream != null) {
				try {
					fstream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return;
	}

	private void SetPortFwdPort(String port) {

		FileWriter fstream = null;
		try {
			fstream = new FileWriter("/data/log/portfwd_port");
			fstream.write(port);
		} catch (Exception e) {
			Log.secE("Tethering Settings", "SetPortFwdPort exception :" + e.toString());
		} finally {
			if (fstream != null) {
				try {
					fstream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return;
	}

	@Override
	public boolean onKeyDown(int KeyCode, KeyEvent event) {
		switch(KeyCode) {
			case KeyEvent.KEYCODE_HOME:
				finish();
				break;
			case KeyEvent.KEYCODE_BACK:
				finish();
				break;
		}

		// The default handling still runs after finish().
		return super.onKeyDown(KeyCode, event);
	}

	private void ResultMessage(String m) {
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle("Result");
		builder.setMessage(m);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setCancelable(true);
		builder.show();
	}

	/**
	 * newValue is the requested switch state. Enabling writes the setting only after the gate
	 * passes; disabling always succeeds. Both paths ask for a restart.
	 */
	private boolean tetherAlwaysOn (boolean newValue) {
		
		if (newValue) {
			boolean isTestSIM = false;
			String sTempBuildType = String.valueOf(SystemProperties.get(
					"ro.build.type"));

			String sTempSIMState = SystemProperties.get(
					"gsm.sim.state");

			// With no SIM, only the build type can allow enabling.
			if (!("ABSENT".equals(sTempSIMState))) {
				String sTempMcc = SystemProperties.get(
						"gsm.sim.operator.numeric");
				// Values of five or more characters are cut to five, for example "123456" to
				// "12345"; shorter values are compared whole and so never equal the five-character
				// constant.
				if (sTempMcc.length() >= 5) {
					sTempMcc = sTempMcc.substring(0, 5);
				}

				if ("00101".equals(sTempMcc))
					isTestSIM = true;
			}

			if (isTestSIM == true
					|| (sTempBuildType.compareToIgnoreCase("eng") == 0)) {
				runTetheringAlwaysOn();
			} else {
				ResultMessage("Invalid SIM or NOT engineer mode. Don't start tethering always mode");
				// Returning false makes the listener reject the change, so the switch stays off.
				return false;
			}
		} else {
			Log.secE("Tethering Settings", "tethering always mode off");
			Settings.System.putString(getContentResolver(), "TETHER_ALWAYS_ON_MODE", "disabled");
			ResultMessage("tethering always mode  off! Please restart the phone");
		}
		
		return true;
	}
	
	private void runTetheringAlwaysOn() {
		Log.secE("Tethering Settings", "tethering always mode on");
		Settings.System.putString(getContentResolver(), "TETHER_ALWAYS_ON_MODE","enabled");
		ResultMessage("tethering always mode on! Please restart the phone");		
	}

}
