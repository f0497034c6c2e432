/*
 * Opens a settings screen when a secret-code broadcast arrives: the host part of the code URI
 * picks the activity, with "638" mapping to TetheringSettings and "0808" to USBSettings. The
 * launch intent carries FLAG_ACTIVITY_NEW_TASK because it is started from a receiver context,
 * which has no activity task of its own.
 */
package com.sec.modem.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.secutil.Log;

import com.sec.modem.settings.tetheringalwayson.TetheringSettings;
import com.sec.modem.settings.usbsettings.USBSettings;

public class UltraKeyStringBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent.getAction().equals("android.provider.Telephony.SECRET_CODE")) {
            final Intent clickIntent = new Intent("android.intent.action.MAIN");
            final String host = intent.getData().getHost();
            Log.secI("UltraCfg", "host is " + host);
            if ("638".equals(host)) {
                clickIntent.setClass(context, TetheringSettings.class);
            }
            else if ("0808".equals(host)) {
                clickIntent.setClass(context, USBSettings.class);
                Log.secI("UltraCfg", "set intent - USBSettings");
            }
            clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(clickIntent);
        }
    }
}
