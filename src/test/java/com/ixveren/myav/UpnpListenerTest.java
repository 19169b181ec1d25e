/*
 * Robolectric tests for the UpnpListener service: the buttons on its foreground notification, and
 * SSDP discovery. Before each test, an HTTP server serves description.xml and a UDP socket answers
 * every datagram with three SSDP responses. The socket's address is stored as the ssdpAddress
 * preference, which points the service's search at it. The results land in MyAV's static device
 * lists.
 */
package com.ixveren.myav;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.ixveren.myav_yamaha2_trial.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UpnpListenerTest {
	Application app = RuntimeEnvironment.getApplication();
	DatagramSocket ssdp;

	@Before
	public void answerSearches() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress(0), 0);
		http.createContext("/description.xml", exchange -> {
			String ip = exchange.getLocalAddress().getAddress().getHostAddress();
			byte[] description = ("<root><device><friendlyName>" + (ip.equals("127.0.0.1") ? "Receiver" : "Speaker")
					+ "</friendlyName></device></root>").getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Language", "en");
			exchange.sendResponseHeaders(200, description.length);
			exchange.getResponseBody().write(description);
			exchange.close();
		});
		http.start();
		ssdp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		// The loop never exits on its own; receive throws once a test closes ssdp, and that ends
		// the thread.
		new Thread(() -> {
			try {
				while (true) {
					DatagramPacket search = new DatagramPacket(new byte[2048], 2048);
					// The datagram's content is never checked, so any packet counts as a search.
					ssdp.receive(search);
					// the Speaker answers twice
					for (String ip : new String[] {"127.0.0.1", "127.0.0.2", "127.0.0.2"}) {
						byte[] answer = ("HTTP/1.1 200 OK\r\nST: upnp:rootdevice\r\nLOCATION: http://" + ip + ":"
								+ http.getAddress().getPort() + "/description.xml\r\n\r\n").getBytes("UTF-8");
						ssdp.send(new DatagramPacket(answer, answer.length, search.getSocketAddress()));
					}
				}
			} catch (Exception e) {
				// closed
			}
		}).start();
		// commit writes synchronously, so the preference is in place before a test starts the
		// service.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("ssdpAddress", "127.0.0.1:" + ssdp.getLocalPort()).commit();
	}

	@Test
	public void notificationButtonsBroadcastToNoteListener() {
		// The socket is closed first, so no discovery answers arrive and only the notification is
		// tested.
		ssdp.close();
		UpnpListener listener = Robolectric.buildService(UpnpListener.class).create().startCommand(0, 0).get();
		assertEquals(1337, shadowOf(listener).getLastForegroundNotificationId());
		Notification notification = shadowOf(listener).getLastForegroundNotification();
		// apply inflates the RemoteViews into real Views, so performClick fires each button's
		// PendingIntent.
		View views = notification.contentView.apply(app, null);
		for (int button : new int[] {R.id.volDown, R.id.volUp, R.id.powerOn, R.id.powerOff, R.id.closeapp}) {
			views.findViewById(button).performClick();
		}
		String[] actions = new String[5];
		for (int i = 0; i < 5; i++) {
			// Broadcasts are recorded in click order, so index i belongs to the i-th button.
			Intent sent = shadowOf(app).getBroadcastIntents().get(i);
			assertEquals(NoteListener.class.getName(), sent.getComponent().getClassName());
			actions[i] = sent.getStringExtra("do_action");
		}
		assertEquals(Arrays.asList("VOLDOWN", "VOLUP", "ALLPOWERON", "ALLPOWEROFF", "MYAVCLOSE"), Arrays.asList(actions));
		// MYAVCLOSE ends the process: the broadcasts are not delivered.
		shadowOf(app).clearBroadcastIntents();
	}

	@Test
	public void discoveryAddsEachDeviceOnce() throws Exception {
		// The service is started twice, and the Speaker answers twice, so duplicates can come from
		// both sources.
		Robolectric.buildService(UpnpListener.class).create().startCommand(0, 0);
		Robolectric.buildService(UpnpListener.class).create().startCommand(0, 0);
		// The sleep gives background discovery time to finish; idling the main looper then runs
		// any work it posted.
		Thread.sleep(3500);
		shadowOf(Looper.getMainLooper()).idle();
		ssdp.close();
		// TV does not come from this socket, yet it is expected first, with no IP or language and
		// with an IR code.
		assertEquals(Arrays.asList("TV", "Receiver", "Speaker"), MyAV.devices);
		assertEquals(Arrays.asList(null, "127.0.0.1", "127.0.0.2"), MyAV.deviceIps);
		assertEquals(Arrays.asList(null, "en", "en"), MyAV.deviceLangs);
		assertEquals(Arrays.asList(null, "Receiver", null), MyAV.addedNames);
		assertEquals(Arrays.asList("IR--1--0--TVPWON", null, null), MyAV.deviceIrCodes);
	}
}
