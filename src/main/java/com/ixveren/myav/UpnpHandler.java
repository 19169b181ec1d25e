/*
 * Bound to the main looper, so every device SsdpSearchTask posts is added to the MyAV lists on the
 * main thread. Each of the five lists gets one entry per device, with the IR code and possibly the
 * added name as null, which keeps their indices aligned.
 */
package com.ixveren.myav;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Appends each device that SsdpSearchTask finds to the MyAV device lists, once per IP. Its added
 * name is the name of the layout whose host is that IP.
 */
public class UpnpHandler extends Handler {
	UpnpListener listener;

	public UpnpHandler(UpnpListener listener) {
		super(Looper.getMainLooper());
		this.listener = listener;
	}

	@Override
	public void handleMessage(Message msg) {
		String[] device = (String[]) msg.obj;
		if (MyAV.deviceIps.contains(device[1])) {
			return;
		}
		String addedname = null;
		// addedname stays null when no layout's host column equals the device IP.
		for (int i = 0; i < 20; i++) {
			if (device[1].equals(MyAV.layoutSettings[i][1])) {
				addedname = MyAV.layoutSettings[i][0];
				break;
			}
		}
		MyAV.devices.add(device[0]);
		MyAV.deviceIps.add(device[1]);
		MyAV.deviceLangs.add(device[2]);
		MyAV.addedNames.add(addedname);
		MyAV.deviceIrCodes.add(null);
		System.out.println("Device added " + device[0] + " " + device[1]);
	}
}
