/*
 * Stand-in for the phone's RIL service (com.sec.phone/.SecPhoneService), another app that talks to
 * the modem. Its Messenger takes an OEM request from the "request" bytes and replies to replyTo with
 * the same what and an "error": 0 when the request is well formed (function tag, command, and a
 * length field equal to the request's length), a RIL error otherwise.
 */
package com.sec.phone;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.Arrays;

public class SecPhoneService extends Service {
    static final int RIL_E_SUCCESS = 0;
    static final int RIL_E_INVALID_ARGUMENTS = 44;

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            byte[] request = msg.getData().getByteArray("request");
            int error = check(request);
            Log.i("SecPhoneService", "OEM request " + msg.what + ": " + Arrays.toString(request) + " error " + error);
            Message reply = Message.obtain(null, msg.what);
            reply.getData().putInt("error", error);
            try {
                msg.replyTo.send(reply);
            } catch (RemoteException e) {
                Log.e("SecPhoneService", "reply failed: " + e);
            }
        }
    });

    /** Function tag and command are one byte each, then a big-endian length of the whole request. */
    static int check(byte[] request) {
        if (request == null || request.length < 4 || request[0] == 0 || request[1] == 0) {
            return RIL_E_INVALID_ARGUMENTS;
        }
        int length = ((request[2] & 0xff) << 8) | (request[3] & 0xff);
        return length == request.length ? RIL_E_SUCCESS : RIL_E_INVALID_ARGUMENTS;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }
}
