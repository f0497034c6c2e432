/*
 * Keeps automatic tcpdump logging running through the phone's RIL service. onStartCommand binds to
 * that service. When the binding completes, the connection callback stores its Messenger and sends
 * an auto-tcpdump start packet built by OemCommands. onDestroy sends the matching stop packet
 * before unbinding. Requests travel as byte arrays in a Message whose replyTo points back at
 * mHandler, which only logs the outcome.
 */
package com.sec.modem.settings.tcpdumplogging;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.secutil.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TcpDumpService extends Service {

	private static String LOG_TAG = "TcpDumpService";

	private OemCommands mOem = null;
	/**
	 * Static, so every instance shares it; 1 means the RIL binding is connected. onCreate and
	 * onDestroy reset it to 0, and invokeOemRilRequestRaw polls it.
	 */
	private static int bindservice_flag = 0;
	private Messenger mServiceMessenger = null;
	
	private String TCPDUMP_INTERFACE = "any";
	
	/**
	 * Builds the packet and chooses the reply message. The start command expects
	 * MSG_QUERY_TCP_DUMP_DONE, and the listed logging and stop commands expect MSG_AUTO_TCPDUMP;
	 * any other command is built but not sent.
	 */
	private void SendData(int cmd) {
		byte[] pData;

		pData = mOem.StartSysDumpData(cmd);
		if(pData == null)
		{
			Log.secI(LOG_TAG, " err - data is NULL");
			return;
		}
		else
		{
			Log.secI(LOG_TAG, "in SendData()");
		}
		if (cmd == mOem.OEM_LOGCAT_MAIN || cmd == mOem.OEM_LOGCAT_RADIO
				|| cmd == mOem.OEM_START_RIL_LOG || cmd == mOem.OEM_DEL_RIL_LOG
				|| cmd == mOem.OEM_AUTO_TCPDUMP_STOP) {
			invokeOemRilRequestRaw(pData, mHandler.obtainMessage(MSG_AUTO_TCPDUMP));
		} else if (cmd == mOem.OEM_AUTO_TCPDUMP_START) {
			invokeOemRilRequestRaw(pData, mHandler.obtainMessage(MSG_QUERY_TCP_DUMP_DONE));
			Log.secD(LOG_TAG, "SendData() after invokeOemRilRequestRaw");
		}
	}
	
	public Handler mHandler = new Handler() {
    	public void handleMessage(Message msg) {						
    		switch (msg.what) {
			case MSG_QUERY_TCP_DUMP_DONE:
			{				
		    	Bundle respBundle = msg.getData();		    	
		    	int error = respBundle.getInt("error");		    	
		        // A reply without an "error" key reads as 0 and is therefore logged as success.
		        if (error == RIL_E_SUCCESS) {
		            Log.secI(LOG_TAG, "QUERY_TCP_DUMP_DONE Success");		            
		        }										
		        else{		        	
		        	Log.secI(LOG_TAG, "QUERY_TCP_DUMP_DONE fail");
			    }		        
			}
		    break;
			case MSG_AUTO_TCPDUMP:
			{				
		        Log.secI(LOG_TAG, "Auto tcpdump Success");		            
			}
		    break;
		    
			default:
				break;
    		}
    		Log.secI(LOG_TAG, "handleMessage() : " + msg.what);
    	}
    };

	/**
	 * Set as replyTo on every request so that the RIL service's answers are delivered to mHandler.
	 */
	private Messenger mSvcModeMessenger = new Messenger(mHandler);
    
	private ServiceConnection mSecPhoneServiceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.secD(LOG_TAG, "onServiceConnected()");
			mServiceMessenger = new Messenger(service);
			bindservice_flag = 1;
			// Sent from here so that bindservice_flag is already 1 when the request is queued.
			SendData(mOem.OEM_AUTO_TCPDUMP_START);										            
		}

		public void onServiceDisconnected(ComponentName className) {
			Log.secD(LOG_TAG, "onServiceDisconnected()");
			mServiceMessenger = null;
		}
	};
	
	private void connectToRilService() {
		Log.secI(LOG_TAG, "connect To Ril service");
		Intent serviceIntent = new Intent();
		serviceIntent.setClassName("com.sec.phone", "com.sec.phone.SecPhoneService");
		// BIND_AUTO_CREATE creates the remote service if needed; each onStartCommand call binds
		// again through the same connection object.
		bindService(serviceIntent, mSecPhoneServiceConnection, Context.BIND_AUTO_CREATE);		
	}

	/**
	 * Stores the packet under "request" in the message bundle, then sends it once the flag is 1.
	 * Until then it retries, sleeping 200 ms each time and blocking the calling thread. After ten
	 * failed polls, or on RemoteException, the request is dropped.
	 */
	private void invokeOemRilRequestRaw(byte[] oemReq,
			Message msg) {

		int retry;
		Bundle data = msg.getData();
		
		data.putByteArray("request", oemReq);
		msg.setData(data);
		msg.replyTo = mSvcModeMessenger;

		// wait up to 10 x 200 ms for the RIL service binding
		for (retry = 0; retry < 10; retry++) {
		
			try {
				if (bindservice_flag == 1) {
					// If the flag is set but a disconnect has cleared the messenger, the method
					// returns without sending.
					if (mServiceMessenger != null)
						mServiceMessenger.send(msg);										
					return;
				} else {					
					Log.secI(LOG_TAG, "mServiceMessenger is NULL");		
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
				}
			}
			catch (RemoteException ex) {				
				Log.secD(LOG_TAG, "invokeOemRilRequestRaw() exception");
				return;
			}
		}
	}

	@Override
	public void onCreate() {		
		super.onCreate();
		Log.secD(LOG_TAG, "onCreate()");
		bindservice_flag = 0;
		mOem = new OemCommands();
	}
	
	@Override
	public void onDestroy() {
		// Stop is queued before unbindService so that the messenger is still available to carry
		// it.
		SendData(mOem.OEM_AUTO_TCPDUMP_STOP);//tcpdump stop
	
		unbindService(mSecPhoneServiceConnection);
		mSecPhoneServiceConnection = null;
		bindservice_flag = 0;
		Log.secI(LOG_TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		connectToRilService();
		// START_STICKY lets the system restart the service after it is killed; the intent is not
		// read, so a restart with a null intent still reconnects.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		Log.secD(LOG_TAG, "onBind()");
		return null;
	}


	/**
	 * Builds request packets: a function tag byte, the command byte, a big-endian short holding
	 * the whole packet length, and then, for auto-tcpdump start only, the interface name bytes.
	 * For "any" that gives 1+1+2+3 = 7 bytes with a length field of 7; other commands give 4 bytes
	 * with a length field of 4.
	 */
	private class OemCommands {
		final int OEM_SYSDUMP_FUNCTAG = 7;
		final int OEM_LOGCAT_MAIN = 1;
		final int OEM_LOGCAT_RADIO = 2;

		final int OEM_DUMPSTATE = 3;
		final int OEM_KERNEL_LOG = 4;
		final int OEM_LOGCAT_CLEAR = 5;
		final int OEM_DBG_STATE_GET = 6;
		final int OEM_ENABLE_LOG = 7;
		// IPC dump log
		final int OEM_IPC_DUMP_LOG = 8;
		final int OEM_IPC_DUMP_BIN = 9;
		// RAM dump mode
		final int OEM_RAMDUMP_MODE = 10;
		final int OEM_RAMDUMP_STATE_GET = 11;
		final int OEM_START_RIL_LOG = 12;
		final int OEM_DEL_RIL_LOG = 13;	
		final int OEM_DPRAM_DUMP = 14;							
		final int OEM_GCF_MODE_GET = 15;
		final int OEM_GCF_MODE_SET = 16;
		final int OEM_NV_DATA_BACKUP = 17;
		final int OEM_MODEM_LOG = 18;
		final int OEM_OEM_DUMPSTATE_MODEM_LOG_AUTO_START = 19;
		final int OEM_DUMPSTATE_ALL = 20;

		final int OEM_TCPDUMP_START = 21;
		final int OEM_TCPDUMP_STOP = 22;
		final int OEM_MODEM_FORCE_CRASH_EXIT = 23;
		final int OEM_AUTO_TCPDUMP_START = 24;
		final int OEM_AUTO_TCPDUMP_STOP = 25;

		byte[] StartSysDumpData(int cmd) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			byte[] pData = null;

			try {
				dos.writeByte(OEM_SYSDUMP_FUNCTAG);
				dos.writeByte(cmd);
				Log.secD(LOG_TAG,
						"cmd : " + cmd);

				if(cmd == OEM_AUTO_TCPDUMP_START){// tcpdump
					byte [] tcpdump_interface_byte = TCPDUMP_INTERFACE.getBytes();
					Log.secD(LOG_TAG,
							"dos.writeByte length: " +Integer.toString(tcpdump_interface_byte.length));
					dos.writeShort(tcpdump_interface_byte.length + 4);
					for (int i = 0; i < tcpdump_interface_byte.length; i++) {					
						dos.writeByte(tcpdump_interface_byte[i]);
					}
				}else{
					Log.secD(LOG_TAG,
							"dos.writeByte(4)");
					dos.writeShort(4);
				}

			} catch (IOException e) {
				Log.secD(LOG_TAG,
						"IOException in getServMQueryData!!!");
				return null;
			}

			pData = bos.toByteArray();
			return pData;
		}
	}
	/**
	 * RIL_E_SUCCESS is compared with the reply's "error" value, and the two MSG_ values set
	 * msg.what so that replies to start can be told apart from replies to other commands.
	 */
	private static final int RIL_E_SUCCESS 						=0; 
	private static final int MSG_AUTO_TCPDUMP 					=1009;
	private static final int MSG_QUERY_TCP_DUMP_DONE 			=1017;
	
}
