/*
 * Drives NoteListener with do_action broadcasts and checks what arrives. Layouts are served by TCP
 * servers on the loopback address that record each received line. An object registered as the irda
 * system service records each pattern. Tests point a layout's host and port columns at these
 * servers, so the real sending path runs end to end. Each press idles the main looper. Network
 * sends happen on other threads, so checks block on a queue or poll with waitFor.
 */
package com.ixveren.myav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NoteListenerTest {
	Application app = RuntimeEnvironment.getApplication();

	/** A device on a port of this machine that keeps the lines it receives. */
	static class Device {
		final ServerSocket server;
		/**
		 * A blocking queue lets next wait for a line that a reader thread adds later.
		 */
		final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

		Device(int port) throws IOException {
			server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
			new Thread(() -> {
				try {
					while (true) {
						Socket socket = server.accept();
						// One reader thread per connection, so the server can accept a new
						// connection while an older one stays open.
						new Thread(() -> {
							try {
								BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
								for (String line; (line = in.readLine()) != null; ) {
									lines.add(line);
								}
							} catch (IOException e) {
								// the test is over
							}
						}).start();
					}
				} catch (IOException e) {
					// closed
				}
			}).start();
		}

		Device pointedAt(int layout) {
			MyAV.layoutSettings[layout][1] = "127.0.0.1";
			// Columns 1 and 4 are the host and port a layout connects to.
			MyAV.layoutSettings[layout][4] = "" + server.getLocalPort();
			return this;
		}

		String next() throws InterruptedException {
			// Returns null after 5 s without a line. That makes the caller's assertEquals fail
			// instead of hanging.
			return lines.poll(5, TimeUnit.SECONDS);
		}
	}

	/** Stands in for the phone's "irda" service: keeps each pattern it is asked to send. */
	public static class Irda {
		/**
		 * A synchronized list, because the sending thread adds to it while the test thread reads
		 * it.
		 */
		public final List<String> sent = Collections.synchronizedList(new ArrayList<String>());

		public void write_irsend(String code) {
			sent.add(code);
		}
	}

	void press(String action) {
		app.sendBroadcast(new Intent(app, NoteListener.class).putExtra("do_action", action));
		// Idling runs the receiver, and anything it posts to the main looper, before the test
		// checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, 5 s at most. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		boolean met = condition.getAsBoolean();
		// At most 250 rounds of 20 ms, which gives the 5 s bound. The looper is idled each round
		// so that posted work can make the condition true.
		for (int i = 0; i < 250 && !met; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			met = condition.getAsBoolean();
		}
		assertTrue(met);
	}

	@Test
	public void buttonsSendTheirCodesAndTogglesCycle() throws Exception {
		Device receiver = new Device(0).pointedAt(0);
		press("VOLUP");
		// The expected line is "@MAIN:" followed by layout 0's code, which MyAVTest checks is
		// "VOL=Up".
		assertEquals("@MAIN:VOL=Up", receiver.next());
		// MUTE alternates, and the first press sends On.
		for (String state : new String[] {"On", "Off", "On"}) {
			press("MUTE");
			assertEquals("@MAIN:MUTE=" + state, receiver.next());
		}
		press("NOSUCHBUTTON");
		// An unknown action still sends a line, holding only "@MAIN:".
		assertEquals("@MAIN:", receiver.next());
	}

	@Test
	public void inputToggleSwitchesInputLayoutAndLogos() throws Exception {
		Device receiver = new Device(0).pointedAt(0);
		Device satBox = new Device(0).pointedAt(1);
		press("INPUTTOGGLE");
		// INPUTTOGGLE sends the input change to the receiver and makes layout 1 current.
		assertEquals("@MAIN:INP=HDMI2", receiver.next());
		assertEquals(1, MyAV.currentLayout);
		Intent[] started = new Intent[1];
		// The service start comes from another thread, so the test waits for it. The one-element
		// array holds the intent the lambda found.
		waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
		assertEquals(ResizeChanService.class.getName(), started[0].getComponent().getClassName());
		// Product number 3 and the name "Sat box" come from the header message that starts
		// ResizeChanService.
		assertEquals("3", started[0].getStringExtra("prodnum"));
		assertEquals("Sat box", MyAV.productName);
		press("?CURRENTINPUT");
		assertEquals("@MAIN:INP=HDMI2", receiver.next());
		press("CHANNELUP");
		// Once layout 1 is current, CHANNELUP goes to the sat box server as its stored code line.
		assertEquals("IR--1--0--CHANNELUP", satBox.next());
	}

	@Test
	public void allPowerReachesDiscoveredDevicesAndEveryLayout() throws Exception {
		Device receiver = new Device(0).pointedAt(0);
		Device satBox = new Device(0).pointedAt(1);
		// sendCommand always uses port 50000, so this server binds that fixed port.
		Device speaker = new Device(50000);
		// One entry in each of the five device lists keeps their indices aligned.
		MyAV.devices.add("Speaker");
		MyAV.deviceIps.add("127.0.0.1");
		MyAV.deviceLangs.add(MyAV.langPrefix);
		MyAV.addedNames.add(null);
		MyAV.deviceIrCodes.add(null);
		try {
			press("ALLPOWERON");
			// The discovered device gets command 7 with no value, so the line is just "7".
			assertEquals("7", speaker.next());
			assertEquals("@MAIN:PWR=On", receiver.next());
			assertEquals("IR--1--0--PWON", satBox.next());
			press("ALLPOWEROFF");
			assertEquals("@MAIN:PWR=Standby", receiver.next());
			assertEquals("IR--1--0--PWOFF", satBox.next());
		} finally {
			// The fixed port is released even when an assertion fails, so later tests can bind it.
			speaker.server.close();
		}
	}

	@Test
	public void deviceThatIsDownFailsThenReconnects() throws Exception {
		// Binding port 0 and closing it yields a port with nothing listening, so the first connect
		// is refused.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		MyAV.layoutSettings[0][4] = "" + port;
		press("VOLUP");
		// connectState 0 marks the failed attempt. Column 34 stays "0", so the second press
		// connects again.
		waitFor(() -> GlobalState.connectState == 0);
		assertEquals("0", MyAV.layoutSettings[0][34]);
		// Now a server listens on that port, and the same button reaches it.
		Device receiver = new Device(port);
		press("VOLUP");
		assertEquals("@MAIN:VOL=Up", receiver.next());
	}

	/** Control mode 2 with the irda service, on the Sat box layout. */
	Irda irdaMode() {
		Irda irda = new Irda();
		// The object returned for "irda" is this Irda, so sent patterns land in its list.
		shadowOf(app).setSystemService("irda", irda);
		MyAV.controlMode = 2;
		MyAV.useIrdaService = true;
		MyAV.currentLayout = 1;
		return irda;
	}

	@Test
	public void irCodesGoThroughTheIrdaService() throws Exception {
		Irda irda = irdaMode();
		new Device(0).pointedAt(0);
		// With "IR--3--40--" in the code, the test expects the row-5 pattern to be sent three
		// times.
		MyAV.buttonCodes[1][0][2] = "IR--3--40--CHANNELUP";
		press("CHANNELUP");
		assertEquals(Collections.nCopies(3, MyAV.buttonCodes[1][5][2]), irda.sent);
		irda.sent.clear();
		press("ALLPOWERON");
		// The power-on press must include the pattern stored in column 4 of layout 1.
		assertTrue(irda.sent.contains(MyAV.buttonCodes[1][5][4]));
		// a service without write_irsend sends nothing and the press still ends
		shadowOf(app).setSystemService("irda", new Object());
		press("CHANNELUP");
		// sendingCode false shows the press ran to its end rather than staying in a sending state.
		assertFalse(MyAV.sendingCode);
	}

	@Test
	public void irButtonWithoutPatternGoesToTheNetwork() throws Exception {
		Irda irda = irdaMode();
		Device satBox = new Device(0).pointedAt(1);
		// "0" counts as no pattern, so the code goes to the network and irda gets nothing.
		MyAV.buttonCodes[1][5][2] = "0";
		press("CHANNELUP");
		assertEquals("IR--1--0--CHANNELUP", satBox.next());
		assertTrue(irda.sent.isEmpty());
	}
}
