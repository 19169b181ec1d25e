/*
 * Runs the app inside Robolectric and keeps it running until every app thread has ended.
 * Robolectric records started services instead of running them. So runServices creates and starts
 * each one and idles the main looper. The test calls it after the activity starts, after each
 * press and on every round of the wait loop.
 */
package com.ixveren.myav;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.Set;

/**
 * The start: does the Android system's part under Robolectric. It points the settings at this
 * machine, launches MyAV, runs each service the app asks to start, delivers the actions of
 * -Dpress= (comma-separated) as the notification buttons' broadcasts and waits for the threads.
 * Run: mvn test -Dtest=Launch -Dpress=VOLUP,INPUTTOGGLE
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		// Threads alive before the app starts are remembered, so the wait below watches only the
		// threads the app creates.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Application app = RuntimeEnvironment.getApplication();
		// commit writes the settings before the activity and services read them.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("ssdpAddress", "127.0.0.1:1900")
				.putString("logoServer", "http://127.0.0.1:8080/logos").commit();
		Robolectric.buildActivity(MyAV.class).setup();
		runServices(app);
		for (String action : System.getProperty("press", "").split(",")) {
			if (action.length() > 0) {
				app.sendBroadcast(new Intent(app, NoteListener.class).putExtra("do_action", action));
				// Five rounds of 100 ms give services started by the broadcast, and their threads,
				// time to run before the next press.
				for (int i = 0; i < 5; i++) {
					runServices(app);
					Thread.sleep(100);
				}
			}
		}
		boolean running = true;
		while (running) {
			runServices(app);
			Thread.sleep(100);
			running = false;
			for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
				for (StackTraceElement frame : thread.getValue()) {
					// A thread counts as running while it is new and some frame of its stack is in
					// the app package but not in Launch itself. The loop ends on the first pass
					// where no such thread is found.
					running |= !before.contains(thread.getKey()) && frame.getClassName().startsWith("com.ixveren.myav.")
							&& !frame.getClassName().startsWith("com.ixveren.myav.Launch");
				}
			}
		}
		// One last pass handles messages or services posted by threads that have just ended.
		runServices(app);
	}

	/** Idles the main looper and runs every service started since the last call. */
	static void runServices(Application app) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			// startCommand(0, 0) passes no flags and start id 0.
			Robolectric.buildService(service, intent).create().startCommand(0, 0);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
