/*
 * Runs SilentLog actions for start requests: each intent's "action" extra is passed to a single,
 * lazily created SilentLog. That SilentLog holds this service's handler and can post messages,
 * which the handler shows as a toast. Binding is not supported.
 */
package com.sec.modem.settings.cplogging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.secutil.Log;
import android.widget.Toast;

public class SilentLogService  extends Service {

    private SilentLog   SLog        = null;
    private Toast mToast            = null;


    /**
     * Expects a bundle with "duration", "title" and "message"; a missing duration reads as 0,
     * which equals Toast.LENGTH_SHORT.
     */
    Handler mHandler = new Handler() {
        @Override
            public void handleMessage(Message msg) {
                Bundle bd = msg.getData();

                int nDuration = bd.getInt("duration");
                String strTitle = bd.getString("title");
                String strMessage = bd.getString("message");
                String strMsgText = "\n\n----- " + strTitle + "-----\n\n\n" + strMessage + "\n\n";

                // A single toast is reused, so a new message replaces the text of one still
                // showing instead of stacking.
                if (mToast == null) {
                    mToast = Toast.makeText(SilentLogService.this, "", Toast.LENGTH_SHORT);
                }

                mToast.setText(strMsgText);
                mToast.setDuration(nDuration);
                mToast.show();
            }
    };

    @Override
        public IBinder onBind(Intent intent) {

            Log.secD("SilentLogService", "onBind");
            return null;
        }

    @Override
        public void onCreate() {

            super.onCreate();

            Log.secD("SilentLogService", "onCreate");
        }

    @Override
        public void onDestroy() {

            super.onDestroy();

            Log.secD("SilentLogService", "onDestroy");
            if (SLog != null) {
                SLog = null;
            }
        }

    @Override
        public void onStart(Intent intent, int startId) {
            int nAction = 0;
            super.onStart(intent, startId);

            Log.secD("SilentLogService", "onStart");

            if (intent != null) {
                nAction = intent.getIntExtra("action", 0);
            } else {
                Log.secD("SilentLogService", "onStart : null intent");
                return;
            }
            // Created on the first start and kept until onDestroy, so successive actions share one
            // SilentLog instance.
            if (SLog == null) {
                SLog = new SilentLog(this, mHandler);
            }
            // An intent without the extra yields action 0.
            SLog.doAction(nAction, "default");
        }
}
