package com.ixveren.myav;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;

import com.ixveren.myav_yamaha2_trial.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A foreground service that stores the now-playing list, the index, the renderer IP and the
 * expected state from its starting intent in static fields, then starts a TransportMonitorThread.
 */
public class TransInfo  extends Service{
	Notification startNotification;
	public static WifiManager.WifiLock wifiLock ;
	PowerManager.WakeLock wakeLock;
	
	public static String transportState = "STOPPED";
	public static String expectedTransportState = "";
	public static long startTime = new Date().getTime();
	public static boolean stopRequested = false;
	public static boolean transferPaused = false;
	public static ArrayList nowPlaying;
	public static int nowPlayingIndex = 0;
	public static String mediaRendererIp = "";

	public TransInfo(){
		startNotification = new Notification(R.drawable.myav_logo,
				"Application started", System.currentTimeMillis());
	}

	/**
	 * Entries are lists whose element 4 holds a type string. With searchForward, returns the first
	 * index from start whose type contains the given type. If start equals the size, the search
	 * restarts from 0 for "audio". Without searchForward, returns start only if that entry matches.
	 * Otherwise the result is 0. For example, with types video, audio, audio: type "audio" and start
	 * 3 gives 1.
	 */
	public int findNowPlayingIndex(String type, boolean searchForward, int start){	
		ArrayList entry;
		int foundIndex = 0;
		System.out.println("type="+type+" start="+start);
		if(searchForward){
			if(start != nowPlaying.size()){
				for (int i = start; i < nowPlaying.size() ; i++) {
					entry = (ArrayList) nowPlaying.get(i);
					System.out.println("type="+entry.get(4)+" i="+i);
					if(entry.get(4) != null ) {												 
						if(((String) entry.get(4)).contains(type)){
							foundIndex = i;
							break;
						}

					}
				}				
			}else{
				foundIndex = findNowPlayingIndex("audio", true, 0);
			}
		}else{
			if(start <=0){foundIndex = 0;}
			else{if(start < 0){foundIndex=(start+1);}
			else{	
				entry = (ArrayList) nowPlaying.get(start);
				if(entry.get(0) != null){	
					System.out.println("type="+entry.get(4)+" i="+start);
					if(entry.get(4) != null ) {												 
						if(((String) entry.get(4)).contains(type)){
							foundIndex = start;	

						}

					}

				}
			}					
			}

		}
		return foundIndex;
	}
	/**
	 * Returns the whole first match, case-insensitive, with "." also matching newlines, or null
	 * when there is no match.
	 */
	protected String matchFirst(String regex, String text) {

		String result = null;
		Matcher m = Pattern.compile(regex,
				Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(text);
		if (m.find()) {
			result = m.group(0);
		}

		return result;

	}

	@Override
	public IBinder onBind(Intent intent) {
		System.out.println("bobo");
		return null;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		// Id 1339 follows UpnpListener's 1337 and ResizeChanService's 1338; id 0 is not allowed.
		startForeground(1339, startNotification);
		PowerManager pwm=(PowerManager)getSystemService(Context.POWER_SERVICE); 
		// One wake lock per service, held until onDestroy.
		if (wakeLock == null) {
			wakeLock=pwm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"MyWakelockTag"); wakeLock.acquire();
		}
		nowPlaying = (ArrayList)intent.getSerializableExtra("nowplaying");
		nowPlayingIndex = intent.getIntExtra("nowplayingint", 0);
		mediaRendererIp = intent.getStringExtra("mediaRendererIP");
	 	expectedTransportState = intent.getStringExtra("expectedtransportstate");
	 	
		WifiManager wm= (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (wm != null) {
			wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "mywlock");
			// Repeats acquire until isHeld reports true.
			while(!wifiLock.isHeld()){
				wifiLock.acquire();
			}
		}
	 	Thread monitorthread = new TransportMonitorThread(this);
		monitorthread.start();
		
		System.out.println("SERVICEENDING");
		if (wm != null) {
			wifiLock.release();
		}
		// Asks the system to restart the service with its last intent if it is killed, as a
		// restart without the intent would have no extras to read.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		if (wakeLock != null) {
			wakeLock.release();
		}
	}

}
