/*
 * Starts the tcpdump logging service on SIM state changes, but only when ro.product_ship is
 * exactly "false" and the debug level counts as mid or high. The level comes from the
 * ro.debug_level property first and, when that is inconclusive, from the first line of one of two
 * files read by readOneLine.
 */
package com.sec.modem.settings.tcpdumplogging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.util.secutil.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class TcpDumpReceiver extends BroadcastReceiver {
	private final String DEBUG_LEVEL_FILE = "/sys/devices/virtual/misc/level/control";
    private final String DEBUG_LEVEL_FILE2 = "/mnt/.lfs/debug_level.inf";
	private static String TAG = "TcpDumpReceiver";
	 
	@Override
    public void onReceive(Context context, Intent intent)   {
        
		if (intent.getAction().equals("android.intent.action.SIM_STATE_CHANGED")) { 
						
		String productship = String.valueOf(SystemProperties.get("ro.product_ship"));
		String szSimState = intent.getStringExtra("ss");	
	    Log.secD(TAG, "get SIM_STATE_CHANGED : " + szSimState); 
		
	    if("false".equals(productship)  && isMidHighDebugLevel()){
    		// Only the ABSENT and LOADED SIM states trigger a start; other states, such as
    		// NOT_READY, are ignored.
    		if("ABSENT".equals(szSimState) || "LOADED".equals(szSimState)){
   				// The service is addressed by action string, so setPackage limits resolution to
   				// this app's own package.
   				Intent i = new Intent("TcpDumpLoggingService");
   				i.setPackage(context.getPackageName());
                Log.secD(TAG, "TcpDumpLoggingService start");
                context.startService(i); 				
    		}					
        }
	    
		}
    }
	
	/**
	 * Two ro.debug_level values return true at once, and a third returns false without any file
	 * access. Otherwise the sysfs file is read if it exists, and the second file is read only when
	 * the first is absent; each file has its own pair of accepted values.
	 */
	private boolean isMidHighDebugLevel(){
		
		String curDebugLvl = String.valueOf(SystemProperties.get("ro.debug_level"));
        Boolean isMidHighDebugLevel = false;
        
        if(!("0x494d".equals(curDebugLvl) || "0x4948".equals(curDebugLvl))){ 
	    	if(!("0x4f4c".equals(curDebugLvl))){
	    		File file1 = new File(DEBUG_LEVEL_FILE);
	    		File file2 = new File(DEBUG_LEVEL_FILE2);	
	    		if (file1.exists()) {
	    		    curDebugLvl = readOneLine(DEBUG_LEVEL_FILE);
	    		    if("0xB0B0".equals(curDebugLvl) || "0xC0C0".equals(curDebugLvl)){
	    			    isMidHighDebugLevel = true;
	    		    }
	    		}else if(file2.exists()){
	    		    curDebugLvl = readOneLine(DEBUG_LEVEL_FILE2);
	    		    if("DMID".equals(curDebugLvl) || "DHIG".equals(curDebugLvl)){
	    			    isMidHighDebugLevel = true;
	    		    }
	    		}
	    	}
        }else{
            isMidHighDebugLevel = true;
        }
        
        return isMidHighDebugLevel;
	}

	/**
	 * Returns the trimmed first line, or an empty string if the file is empty or cannot be read;
	 * the reader is closed in finally on every path.
	 */
	private String readOneLine(String filepath){
		BufferedReader br = null;

        String resStr = "";

        try {
            br = new BufferedReader(new FileReader(filepath), 8096);
            if (br != null) {
                resStr = br.readLine();
                if (resStr != null) {
                    resStr = resStr.trim();
                }
            }
        } catch (IOException e) {
	        Log.secE(TAG, "IOException");
	        e.printStackTrace();
	    } finally {
	    	if (br != null) {	        	
	        	try {
	        		br.close();
	        	} catch (IOException e) {
	    	        Log.secE(TAG, "IOException");
	    			e.printStackTrace();	
	        	}
	        }
		}
        
	    if(resStr == null ){
	    	resStr = "";
	    }
	    
		return resStr;
	}
 }
