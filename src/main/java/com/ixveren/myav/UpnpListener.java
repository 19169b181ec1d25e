/*
 * Foreground service that posts an undismissable notification with a custom view and then starts
 * an SsdpSearchTask thread. The view's volume, power and close buttons broadcast do_action values
 * to NoteListener, and its logo opens MyAV. A high-performance wifi lock is acquired at the start
 * of onStartCommand.
 */
package com.ixveren.myav;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.ixveren.myav_yamaha2_trial.R;

import java.net.InetAddress;
import java.net.MulticastSocket;

public class UpnpListener extends Service {
	Handler handler;
	public static WifiManager.WifiLock wifiLock;
	public static MulticastSocket multicastSocket;
	public static InetAddress multicastAddress;
	public UpnpListener() {
		handler = new UpnpHandler(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		System.out.println("bobo");
		return null;
	}
	@Override
	public void onDestroy() {

		System.out.println("onDestroySERVICE");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		System.out.println("Service starting");
		WifiManager wm= (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (wm != null) {
			wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "mywlock");
			while(!wifiLock.isHeld()){
				wifiLock.acquire();
			}
		}
		Intent notificationIntent = new Intent(this, MyAV.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		RemoteViews not_views = new RemoteViews(this.getPackageName(),
				R.layout.notification_widglayout);
		Intent intentdown = new Intent(this, NoteListener.class);
		intentdown.putExtra("do_action", "VOLDOWN");
		// Each broadcast needs its own request code, because PendingIntents that differ only in
		// extras match each other. With flags 0 an existing match would be returned unchanged, and
		// its do_action would be shared.
		PendingIntent pendingintentdown = PendingIntent.getBroadcast(this, 1,
				intentdown, 0);
		not_views.setOnClickPendingIntent(R.id.volDown, pendingintentdown);
		Intent intentup = new Intent(this, NoteListener.class);
		intentup.putExtra("do_action", "VOLUP");
		PendingIntent pendingIntentup = PendingIntent
				.getBroadcast(this, 0, intentup, 0);
		not_views.setOnClickPendingIntent(R.id.volUp, pendingIntentup);
		not_views.setOnClickPendingIntent(R.id.MyAVlogo, pendingIntent);
		Intent intenton = new Intent(this, NoteListener.class);
		intenton.putExtra("do_action", "ALLPOWERON");
		PendingIntent pendingintenton = PendingIntent
				.getBroadcast(this, 2, intenton, 0);
		not_views.setOnClickPendingIntent(R.id.powerOn, pendingintenton);
		Intent intentoff = new Intent(this, NoteListener.class);
		intentoff.putExtra("do_action", "ALLPOWEROFF");
		PendingIntent pendingintentoff = PendingIntent
				.getBroadcast(this, 3, intentoff, 0);
		not_views.setOnClickPendingIntent(R.id.powerOff, pendingintentoff);
		Intent intentclose = new Intent(this, NoteListener.class);
		intentclose.putExtra("do_action", "MYAVCLOSE");
		PendingIntent pendingintentclose = PendingIntent.getBroadcast(this, 4, intentclose, 0);
		not_views.setOnClickPendingIntent(R.id.closeapp, pendingintentclose);
		Notification notification;

		// Before Jelly Bean the custom view is attached through contentView. Later versions pass
		// it to Builder.setContent.
		if (MyAV.sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
			notification = new Notification(R.drawable.myav_logo,
					"Searching for devices", System.currentTimeMillis());

			notification.setLatestEventInfo(this, "MyAV", "MyAV is running",
					pendingIntent);

			notification.flags |= Notification.FLAG_NO_CLEAR;

			notification.contentView = not_views;
			startForeground(1337, notification);
			
		} else {

			notification = new Notification.Builder(this)
					.setContentTitle("MyAV")
					.setContentText("MyAV is Running")
					.setSmallIcon(R.drawable.myav_logo_noti)
					.setPriority(Notification.PRIORITY_MAX).setContent(not_views)
					.setOngoing(true).build();
			// FLAG_NO_CLEAR and FLAG_ONGOING_EVENT stop the user from clearing the notification.
			notification.flags |= Notification.FLAG_NO_CLEAR;
			notification.flags |= Notification.FLAG_ONGOING_EVENT;

		
			startForeground(1337, notification);
			
			
		}

		new Thread(new SsdpSearchTask(this)).start();
		// The lock is released as soon as the search thread has been started, so it does not cover
		// the thread's later work.
		if (wm != null) {
			wifiLock.release();
		}
		// The service is not recreated after its process is killed.
		return START_NOT_STICKY;
	}

}
