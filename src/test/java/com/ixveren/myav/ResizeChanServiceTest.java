/*
 * Runs ResizeChanService against a local HTTP server that maps each /logos/ request to a file
 * under the stubs folder. The server answers 404 with no body when the file is missing or empty.
 * Its port is written to the logoServer setting before each test. A counter records every request,
 * which lets a test tell a download that ran from one that never started.
 */
package com.ixveren.myav;

import static com.ixveren.myav.NoteListenerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ResizeChanServiceTest {
	Application app = RuntimeEnvironment.getApplication();
	HttpServer server;
	/**
	 * Counts every request, whether or not it found a file.
	 */
	AtomicInteger requests = new AtomicInteger();

	/** Serves the stand-in's logos under /logos/. */
	@Before
	public void serveLogos() throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the setting.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/logos/", exchange -> {
			requests.incrementAndGet();
			Path file = Paths.get("stubs", exchange.getRequestURI().getPath());
			byte[] data = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
			// Length -1 tells HttpServer there is no body. An empty file is answered as missing
			// too.
			exchange.sendResponseHeaders(data.length > 0 ? 200 : 404, data.length > 0 ? data.length : -1);
			exchange.getResponseBody().write(data);
			exchange.close();
		});
		server.start();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("logoServer", "http://127.0.0.1:" + server.getAddress().getPort() + "/logos").commit();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	ResizeChanService start(String prodnum) throws Exception {
		ResizeChanService service = Robolectric.buildService(ResizeChanService.class,
				new Intent(app, ResizeChanService.class).putExtra("prodnum", prodnum)).create().startCommand(0, 0).get();
		// Waits until logoServiceRunning is false, which LogoDownloadThread sets in its finally
		// block, so the saved files and the self stop can be checked.
		waitFor(() -> !GlobalState.logoServiceRunning);
		return service;
	}

	@Test
	public void savesEachLogoScaled() throws Exception {
		// Product 3's list names sat1.png and sat2.png. Each saved file must decode at 64 by 64,
		// whatever the source size.
		ResizeChanService service = start("3");
		assertTrue(shadowOf(service).isStoppedBySelf());
		for (String name : new String[] {"sat1.png", "sat2.png"}) {
			Bitmap logo = BitmapFactory.decodeFile(new File(app.getFilesDir(), name).getPath());
			assertEquals(64, logo.getWidth());
			assertEquals(64, logo.getHeight());
		}
	}

	@Test
	public void secondStartWhileDownloadingOnlyLogs() throws Exception {
		// With the flag already set, the service must not download, so the server should see no
		// request.
		GlobalState.logoServiceRunning = true;
		ResizeChanService service = Robolectric.buildService(ResizeChanService.class,
				new Intent(app, ResizeChanService.class).putExtra("prodnum", "3")).create().startCommand(0, 0).get();
		// Half a second gives any download thread time to send a request.
		Thread.sleep(500);
		// Cleared again so the static flag does not block later tests.
		GlobalState.logoServiceRunning = false;
		assertEquals(0, requests.get());
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void unknownProductSavesNothingAndStops() throws Exception {
		ResizeChanService service = start("9");
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Product 9 has no logos.txt, so the only request is the 404 for the list. Opening it
		// throws, and the finally block still stops the service.
		assertEquals(1, requests.get());
		assertFalse(new File(app.getFilesDir(), "sat1.png").exists());
	}
}
