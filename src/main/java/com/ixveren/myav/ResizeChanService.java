/*
 * Foreground service that starts one LogoDownloadThread for the product number in the "prodnum"
 * extra, under notification 1338. The first start sets GlobalState.logoServiceRunning. Later start
 * commands only log while the flag stays true, and nothing in this file clears it.
 */
package com.ixveren.myav;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.ixveren.myav_yamaha2_trial.R;

public class ResizeChanService extends Service {

	Notification notification;
	NotificationManager notificationManager;

	@Override
	public IBinder onBind(Intent intent) {
		System.out.println("bobo");
		return null;
	}

	@Override
	public void onDestroy() {

		stopSelf();

		stopForeground(true);
		System.out.println("Resize Chan Logos onDestroySERVICE");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {

		System.out.println("Resize Chan Logos Service starting");

		if (!GlobalState.logoServiceRunning) {
			GlobalState.logoServiceRunning = true;

			Intent notificationIntent = new Intent(this, MyAV.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);
			// Before Jelly Bean the old constructor and setLatestEventInfo build the notification.
			// Later versions use Notification.Builder with an empty progress bar out of 100.
			if (MyAV.sdkVersion<Build.VERSION_CODES.JELLY_BEAN) {
				Notification notification = new Notification(R.drawable.myav_logo_noti,
						"Downloading Channel Logos for "+MyAV.productName, System
						.currentTimeMillis());

				notification.setLatestEventInfo(this, "MyAV",
						 "Downloading Channel Logos for "+MyAV.productName, pendingIntent);
				

				startForeground(1338, notification);
				

			} else {

				notificationManager = (NotificationManager) 
			        getSystemService(NOTIFICATION_SERVICE);
				 notification = new Notification.Builder(this)
				 .setContentTitle( "Downloading Channel Logos for "+MyAV.productName)
				 .setContentText("Downloading Channel Logos for "
				 +MyAV.productName) .setSmallIcon(R.drawable.myav_logo_noti)
				 .setPriority(Notification.PRIORITY_MAX)
				 .setAutoCancel(true) .setOngoing(false)
				.setProgress(100,0,false).build();
				

				startForeground(1338, notification);
				
			
			}
			// The extra must be a String holding an integer. A start intent without extras, or
			// with a non-numeric value, throws here.
			int prodnum = Integer.parseInt((String) intent.getExtras().get("prodnum"));
			System.out.println("prodnum==="+prodnum);
			new Thread(new LogoDownloadThread(this,
					prodnum)).start();

		

			
		}
		System.out.println("Resize Chan Logos SERVICEENDING");

		// The system does not restart the service after its process is killed.
		return START_NOT_STICKY;
	}

	
	
	

}
