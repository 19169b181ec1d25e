/*
 * Loads layouts through MyAV when the application is created, and keeps a static resumed flag that
 * onActivityResumed and onActivityPaused set and getResumed reads.
 */
package com.ixveren.myav;

import android.app.Application;

public class MyAVrunninglistener extends Application {
	private static boolean resumed;

	@Override
	public void onCreate() {
		super.onCreate();
		MyAV.loadLayouts(this);
	}

	public static boolean getResumed() {
		return resumed;
	}

	public static void onActivityResumed() {
		resumed = true;
		System.out.println("ACTIVITY RESUMED");
	}

	public static void onActivityPaused() {
		resumed = false;
		System.out.println("ACTIVITY PAUSE");
	}
}
