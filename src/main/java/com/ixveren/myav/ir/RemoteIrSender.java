/*
 * Turns a stored pattern string into the carrier frequency and timing array that
 * ConsumerIrManager.transmit takes, and sends it a given number of times.
 */
package com.ixveren.myav.ir;

import android.content.Context;
import android.hardware.ConsumerIrManager;

import com.ixveren.myav.MyAV;

/**
 * Sends a button's IR pattern through the phone's IR blaster.
 */
public class RemoteIrSender {

	/**
	 * Transmits the MyAV.toIrdaCode(buttonid) pattern times times, delayMs apart. Layout 999, the
	 * only one callers pass, takes the button from any layout.
	 */
	public void send(Context context, int times, int delayMs, String buttonid, int layout) {
		String code = MyAV.toIrdaCode(buttonid);
		if (code == null || code.equals("0")) {
			return;
		}
		// The first value is the carrier and the rest form the pattern. "38000,9000,4500" gives
		// carrier 38000 and pattern {9000, 4500}.
		String[] parts = code.split(",");
		int[] pattern = new int[parts.length - 1];
		for (int i = 1; i < parts.length; i++) {
			pattern[i - 1] = Integer.parseInt(parts[i].trim());
		}
		ConsumerIrManager irManager = (ConsumerIrManager) context.getSystemService(Context.CONSUMER_IR_SERVICE);
		for (int i = 0; i < times; i++) {
			irManager.transmit(Integer.parseInt(parts[0].trim()), pattern);
			try {
				// The delay follows every transmit, including the last, so three sends with
				// delayMs 40 take at least 120 ms.
				Thread.sleep(delayMs);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
