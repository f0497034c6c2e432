/*
 * Turns broadcasts into numbered requests for SilentLogService, passing the code in the "action"
 * extra of a start-service intent. SIM_STATE_CHANGED may start logging automatically once. SAVE
 * and STOP are forwarded only while SilentLog reports it is running, START only while it is not,
 * and DELETE always. Each startService call is wrapped so that a failure is logged rather than
 * escaping the receiver.
 */
package com.sec.modem.settings.cplogging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.util.secutil.Log;

public class SilentLogReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)   {

        // One explicit intent is built up front and reused by whichever branch matches; only the
        // "action" extra differs between branches.
        Intent SilentLogIntent = new Intent(context, SilentLogService.class);

        if (intent.getAction().equals("android.intent.action.SIM_STATE_CHANGED")) {
            // SystemProperties.get returns an empty string for an unset property, so an empty
            // value here means the automatic start has not yet been recorded.
            String szBootup = String.valueOf(SystemProperties.get("dev.silentlog.bootup"));

            Log.secI("SilentLogReceiver", "SIM_STATE_CHANGED State:" + intent.getStringExtra("ss") + "/" + 
                                          "Radio State : " + SystemProperties.get("ril.radiostate"));
            String radioState = String.valueOf(SystemProperties.get("ril.radiostate"));

            // && binds tighter than ||, so the first part reads (radio state set and not "1") OR
            // (SIM state not "NOT_READY"); for example, radio "1" with state "LOADED" still
            // passes. Logging must also not be running, the bootup flag must be unset and the
            // feature must be enabled.
            if ((!radioState.isEmpty() && !"1".equals(radioState) || !"NOT_READY".equals(intent.getStringExtra("ss")))
                    && !SilentLog.isStarted() && szBootup.isEmpty() && SilentLog.isEnabled()) {
                // The flag is written before the service is started, so later SIM broadcasts fail
                // the isEmpty() check and do not start logging again, even if startService throws.
                SystemProperties.set("dev.silentlog.bootup", "On");
                try {
                    SilentLogIntent.putExtra("action", 1);
                    context.startService(SilentLogIntent);
                }
                catch (Exception e) {
                    Log.secE("SilentLogReceiver", e.toString());
                }
            }
        }else if (intent.getAction().equals("com.sec.modem.settings.cplogging.SAVE_SILENT_LOG")) {
            Log.secI ("SilentLogReceiver", "SAVE_SILENT_LOG");
            if (SilentLog.isStarted() == true) {
                try {
                    SilentLogIntent.putExtra("action", 3);
                    context.startService(SilentLogIntent);
                }
                catch (Exception e) {
                    Log.secE("SilentLogReceiver", e.toString());
                }
            } else {
                Log.secI("SilentLogReceiver", "Silent Log is disabled");
            }
        }else if (intent.getAction().equals("com.sec.modem.settings.cplogging.SilentLog.SILENT_LOG_START")) {
            Log.secI ("SilentLogReceiver", "SILENT_LOG_START");

            if (SilentLog.isStarted() == false) {
                try {
                    SilentLogIntent.putExtra("action", 2);
                    context.startService(SilentLogIntent);
                }
                catch (Exception e) {
                    Log.secE("SilentLogReceiver", e.toString());
                }
            } else {
                Log.secI("SilentLogReceiver", "Silent Log is already running");

            }

        }else if (intent.getAction().equals("com.sec.modem.settings.cplogging.SilentLog.SILENT_LOG_STOP")) {
            Log.secI ("SilentLogReceiver", "SILENT_LOG_STOP");

           // Stop sends the same action value 2 as start; only the isStarted() guard differs
           // between the two branches.
           if (SilentLog.isStarted() == true) {
                try {
                    SilentLogIntent.putExtra("action", 2);
                    context.startService(SilentLogIntent);
                }
                catch (Exception e) {
                    Log.secE("SilentLogReceiver", e.toString());
                }
            } else {
                Log.secI("SilentLogReceiver", "Silent Log is not running");
            }

        }else if (intent.getAction().equals("com.sec.modem.settings.cplogging.DELETE_SILENT_LOG")) {
            Log.secI ("SilentLogReceiver", "DELETE_SILENT_LOG");

            // Delete is forwarded without checking whether logging is running.
            try {
                SilentLogIntent.putExtra("action", 4);
                context.startService(SilentLogIntent);
            }
            catch (Exception e) {
                Log.secE("SilentLogReceiver", e.toString());
            }
        }
    }
}
