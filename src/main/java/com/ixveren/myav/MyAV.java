/*
 * Keeps the app's state in static fields, so services, threads and receivers read the same tables
 * without holding an instance of the activity. loadLayouts fills those tables from an asset file
 * and picks the control mode from the IR hardware present. matchFirst, toIrdaCode and sendCommand
 * are helpers that other classes call on that state. The activity itself only starts the UPnP
 * listener and reports resume and pause.
 */
package com.ixveren.myav;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.ConsumerIrManager;
import android.os.Build;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The launcher activity. It starts UpnpListener and holds, in static fields, the layouts, button
 * codes, inputs and devices read from assets/layouts.txt that the widget and notification use.
 */
public class MyAV extends Activity {
	/**
	 * Read once when the class loads. loadLayouts compares it with KITKAT before it uses
	 * ConsumerIrManager.
	 */
	public static int sdkVersion = Build.VERSION.SDK_INT;
	public static String productName = "";
	// Column 0 name, 1 host, 2 input name, 3 "IP" or "IR", 4 port, 5 code prefix, 6 code suffix,
	// 7 "AVR" or "VOLUME", 33 product number, 34 connection state.
	public static String[][] layoutSettings = new String[20][35];
	// Row 0 codes, 2 labels, 5 IR patterns, 9 the last toggle state.
	public static String[][][] buttonCodes = new String[20][10][400];
	/**
	 * Null until the first input record. loadLayouts then makes it 7 rows by 35 columns and fills
	 * rows 1, 0, 2 and 6 of the next free column.
	 */
	public static String[][] avrInputs;
	// 999 means no layout.
	public static int currentLayout = 999;
	public static int activeLayout = 999;
	public static int volumeLayout = 999;
	public static int avrLayout = 999;
	// 1 sends every code over the network, 2 sends IR codes by infrared.
	public static int controlMode;
	public static boolean useIrdaService;
	public static boolean useIrBlaster;
	public static boolean wifiPowerOnEnabled = true;
	public static boolean irPowerOnEnabled = true;
	public static boolean sendingCode;
	public static String currentInput = "";
	/**
	 * Set by SocketConnectThread to the socket of a layout whose column 3 is "IR".
	 */
	public static Socket irConnection;
	// The five device lists are read by the same index, so they always have the same length.
	public static ArrayList devices = new ArrayList();
	public static ArrayList deviceIps = new ArrayList();
	public static ArrayList deviceLangs = new ArrayList();
	public static ArrayList addedNames = new ArrayList();
	public static ArrayList deviceIrCodes = new ArrayList();
	/**
	 * The language code of the default locale, such as "en", taken once at class load.
	 */
	public static String langPrefix = Locale.getDefault().getLanguage();
	public static String toggleValue;
	public static long toggleTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs on every creation of the activity, so a recreated activity asks for UpnpListener
		// again.
		startService(new Intent(this, UpnpListener.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyAVrunninglistener.onActivityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MyAVrunninglistener.onActivityPaused();
	}

	/**
	 * Reads assets/layouts.txt afresh: one record a line, fields split at "|", "#" starts a
	 * comment line. In layout records a value is kept as written, elsewhere an empty field is null.
	 */
	public static void loadLayouts(Context context) {
		// Every table and index is reset first, so loading twice does not append buttons, inputs
		// or devices a second time.
		layoutSettings = new String[20][35];
		buttonCodes = new String[20][10][400];
		avrInputs = null;
		volumeLayout = 999;
		avrLayout = 999;
		devices = new ArrayList();
		deviceIps = new ArrayList();
		deviceLangs = new ArrayList();
		addedNames = new ArrayList();
		deviceIrCodes = new ArrayList();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("layouts.txt"), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// A "#" counts only in the first column. An indented "#" line is parsed as a
				// record.
				if (line.trim().length() == 0 || line.startsWith("#")) {
					continue;
				}
				// The -1 limit keeps trailing empty fields. "button|0|Mute|MUTE|" gives five
				// fields with an empty last one, which later becomes null. Without the limit,
				// fields[4] would not exist.
				String[] fields = line.split("\\|", -1);
				if (fields[0].equals("layout")) {
					int layout = Integer.parseInt(fields[1]);
					for (int i = 2; i < fields.length; i++) {
						// Each field has the form column=value, and the value is everything after
						// the first "=". So "0=Receiver" sets column 0 to "Receiver", and "5=A=B"
						// sets column 5 to "A=B".
						int col = Integer.parseInt(fields[i].substring(0, fields[i].indexOf('=')));
						layoutSettings[layout][col] = fields[i].substring(fields[i].indexOf('=') + 1);
					}
					// When several layouts carry AVR or VOLUME, the last one read wins.
					if ("AVR".equals(layoutSettings[layout][7])) {
						avrLayout = layout;
					}
					if ("VOLUME".equals(layoutSettings[layout][7])) {
						volumeLayout = layout;
					}
					// Skipping the blanking loop below keeps empty layout values as "" rather than
					// null.
					continue;
				}
				for (int i = 0; i < fields.length; i++) {
					if (fields[i].length() == 0) {
						fields[i] = null;
					}
				}
				if (fields[0].equals("button")) {
					int layout = Integer.parseInt(fields[1]);
					// A button takes the first column whose row-2 label is still null, so buttons
					// keep the file's order within each layout.
					int b = 0;
					while (buttonCodes[layout][2][b] != null) {
						b++;
					}
					buttonCodes[layout][2][b] = fields[2];
					buttonCodes[layout][0][b] = fields[3];
					buttonCodes[layout][5][b] = fields[4];
				} else if (fields[0].equals("input")) {
					if (avrInputs == null) {
						avrInputs = new String[7][35];
					}
					int c = 0;
					while (avrInputs[1][c] != null) {
						c++;
					}
					avrInputs[1][c] = fields[1];
					avrInputs[0][c] = fields[2];
					avrInputs[2][c] = fields[3];
					avrInputs[6][c] = fields[4];
				} else if (fields[0].equals("device")) {
					devices.add(fields[1]);
					deviceIps.add(fields[2]);
					deviceLangs.add(fields[3]);
					addedNames.add(fields[4]);
					deviceIrCodes.add(fields[5]);
				}
			}
			reader.close();
		} catch (IOException e) {
			// A missing or unreadable file leaves the tables as they were reset above. The layout
			// indices and the IR mode below are still set.
			e.printStackTrace();
		}
		// Layout 0 becomes current and active even when the file defined no layout.
		currentLayout = 0;
		activeLayout = 0;
		// Any non-null "irda" service counts. A phone with either that service or a
		// ConsumerIrManager emitter gets mode 2.
		useIrdaService = context.getSystemService("irda") != null;
		useIrBlaster = false;
		if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
			ConsumerIrManager irManager = (ConsumerIrManager) context.getSystemService(Context.CONSUMER_IR_SERVICE);
			useIrBlaster = irManager != null && irManager.hasIrEmitter();
		}
		if (useIrdaService || useIrBlaster) {
			controlMode = 2;
		} else {
			controlMode = 1;
		}
		System.out.println("Layouts loaded, controlMode==" + controlMode);
	}

	/**
	 * Returns the whole first match, case-insensitive, with "." also matching newlines, or null
	 * when there is no match.
	 */
	public static String matchFirst(String regex, String text) {
		// DOTALL lets a lazy pattern such as "<friendlyName>.*?" run across the line breaks of a
		// multi-line answer.
		Matcher m = Pattern.compile(regex,
				Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(text);
		if (m.find()) {
			return m.group(0);
		}
		return null;
	}

	/**
	 * The row-5 IR pattern ("carrierHz,us,us,...") of the first button labelled buttonid in any
	 * layout, or null.
	 */
	public static String toIrdaCode(String buttonid) {
		for (int i = 0; i < 20; i++) {
			// The inner loop stops at the first null label, since loadLayouts fills labels from
			// column 0 up. Layouts are scanned from 0, so a label in a lower layout hides the same
			// label in a higher one.
			for (int i1 = 0; i1 < 400 && buttonCodes[i][2][i1] != null; i1++) {
				if (buttonCodes[i][2][i1].equals(buttonid)) {
					// This can still be null or "0" when the button has no pattern. RemoteIrSender
					// treats both as nothing to send.
					return buttonCodes[i][5][i1];
				}
			}
		}
		return null;
	}

	/**
	 * On a new thread, sends command, and "%@" + value when value is not null, as one line to port
	 * 50000 of ip. Command 7 powers the device on.
	 */
	public static void sendCommand(final String ip, final int command, final String value) {
		// Each call opens its own socket and closes it after the single line, so calls share no
		// connection, and a failure is only logged. Command 7 with value null sends "7\n"; with
		// value "x" it sends "7%@x\n".
		new Thread() {
			@Override
			public void run() {
				try {
					Socket socket = new Socket(ip, 50000);
					OutputStream out = socket.getOutputStream();
					out.write((command + (value != null ? "%@" + value : "") + "\n").getBytes("UTF-8"));
					out.flush();
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
