/*
 * Handles one message on its own thread. A code is sent by calling a CodeHandleThread's run
 * directly rather than starting it, so the send takes place on this thread and waits here on the
 * shared send lock.
 */
package com.ixveren.myav;

import android.content.Context;
import android.content.Intent;

/**
 * "----NAME----NUMBER" sets the product name and starts ResizeChanService for the product number.
 * Any other message is sent as one line to the AVR layout, or to the current one when there is no
 * AVR.
 */
public class CommandSendThread extends Thread {
	NoteListener listener;
	Context context;
	String message;

	public CommandSendThread(NoteListener listener, Context context, String message) {
		this.listener = listener;
		this.context = context;
		this.message = message;
	}

	@Override
	public void run() {
		if (message.startsWith("----")) {
			// The message begins with the delimiter, so "----Sat box----3" splits into "", "Sat
			// box" and "3". That makes parts[1] the name and parts[2] the product number.
			String[] parts = message.split("----");
			MyAV.productName = parts[1];
			Intent intent = new Intent(context, ResizeChanService.class);
			intent.putExtra("prodnum", parts[2]);
			context.startService(intent);
		} else {
			// 999 means there is no AVR layout, so the code goes to the current layout instead.
			int layout = MyAV.avrLayout != 999 ? MyAV.avrLayout : MyAV.currentLayout;
			new CodeHandleThread(listener, message, message, layout, 9999).run();
		}
	}
}
