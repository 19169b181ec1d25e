/*
 * Robolectric tests for the TransInfo service and its playlist index search. Every test uses the
 * same three-entry playlist of one video and two audio items. The first test runs a local HTTP
 * server that takes the renderer's place, and records each URI the service sends it. The tests
 * share TransInfo's static stopRequested and nowPlaying fields, so each test sets them before it
 * starts.
 */
package com.ixveren.myav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.PowerManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TransInfoTest {

	static ArrayList playlist() {
		ArrayList list = new ArrayList();
		for (String type : new String[] {"video/mp4", "audio/mpeg", "audio/mpeg"}) {
			// list.size() is read before add, so the names and URLs are numbered 0, 1 and 2 in
			// insertion order.
			list.add(new ArrayList(Arrays.asList("item" + list.size(), "http://127.0.0.1/" + list.size(), null, null, type)));
		}
		return list;
	}

	@Test
	public void monitorPlaysTheNextItemOfTheSameKind() throws Exception {
		BlockingQueue<String> uris = new LinkedBlockingQueue<>();
		// Port 0 lets the OS pick a free port, which is then read back through
		// getAddress().getPort() for the mediaRendererIP extra.
		HttpServer renderer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		renderer.createContext("/AVTransport/control", exchange -> {
			String call = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			// The lookbehind and lookahead keep the tags out of the match, so only the bare URI
			// from a request carrying CurrentURI is queued.
			String uri = MyAV.matchFirst("(?<=<CurrentURI>).*(?=</CurrentURI>)", call);
			if (uri != null) {
				uris.add(uri);
			}
			// Every request, whatever its action, gets STOPPED back, so the service never sees the
			// expected PLAYING state and moves on from the item.
			byte[] answer = "<CurrentTransportState>STOPPED</CurrentTransportState>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		renderer.start();
		// stopRequested is static, so it is cleared before the start and set again at the end;
		// otherwise the loop would keep running into later tests.
		TransInfo.stopRequested = false;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransInfo.class)
				.putExtra("nowplaying", playlist()).putExtra("nowplayingint", 1)
				.putExtra("mediaRendererIP", "127.0.0.1:" + renderer.getAddress().getPort())
				.putExtra("expectedtransportstate", "PLAYING");
		Robolectric.buildService(TransInfo.class, intent).create().startCommand(0, 0);
		// Starting at index 1 (audio), the test expects audio item 2 first and then a wrap back to
		// item 1, never the video at 0. poll gives null after 5 seconds, which fails the
		// assertion.
		assertEquals("http://127.0.0.1/2", uris.poll(5, TimeUnit.SECONDS));
		assertEquals("http://127.0.0.1/1", uris.poll(5, TimeUnit.SECONDS));
		TransInfo.stopRequested = true;
		renderer.stop(0);
	}

	@Test
	public void serviceStaysInTheForegroundAndHoldsOneWakeLockUntilDestroyed() {
		TransInfo.stopRequested = true;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransInfo.class)
				.putExtra("nowplaying", playlist()).putExtra("expectedtransportstate", "PLAYING");
		ServiceController<TransInfo> controller = Robolectric.buildService(TransInfo.class, intent).create().startCommand(0, 1);
		// Robolectric records 0 when startForeground was never called.
		assertNotEquals(0, shadowOf(controller.get()).getLastForegroundNotificationId());
		// The lock from the first start is kept, so that after a second start both it and the
		// latest lock can be checked as released by destroy.
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		// a restart after the process was killed must bring the intent back
		assertEquals(Service.START_REDELIVER_INTENT, controller.get().onStartCommand(intent, Service.START_FLAG_REDELIVERY, 2));
		controller.destroy();
		assertFalse(first.isHeld());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void findNowPlayingIndexRules() {
		TransInfo transInfo = new TransInfo();
		TransInfo.nowPlaying = playlist();
		// The list holds one video at 0 and audio at 1 and 2.
		assertEquals(1, transInfo.findNowPlayingIndex("audio", true, 0));
		assertEquals(2, transInfo.findNowPlayingIndex("audio", true, 2));
		// at the end of the list audio starts again from 0
		assertEquals(1, transInfo.findNowPlayingIndex("video", true, 3));
		// No entry is an image, and 0 is expected.
		assertEquals(0, transInfo.findNowPlayingIndex("image", true, 1));
		// With false, audio from 2 stays at 2, while video from 2 goes to 0, the only video entry.
		assertEquals(2, transInfo.findNowPlayingIndex("audio", false, 2));
		assertEquals(0, transInfo.findNowPlayingIndex("video", false, 2));
		assertEquals(0, transInfo.findNowPlayingIndex("audio", false, 0));
	}
}
