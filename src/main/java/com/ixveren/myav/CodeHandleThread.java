/*
 * Writes one code as a UTF-8 line to a layout's socket. When column 34 of that layout is not "1",
 * it first asks the listener to connect and then waits on GlobalState.connectState. The lock is
 * static, so it is shared by every instance: a code queued behind one that is still connecting
 * waits for it, and codes go out one at a time.
 */
package com.ixveren.myav;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Sends one code as a line to the socket of its layout, connecting first when the layout is not
 * connected. One send at a time.
 */
public class CodeHandleThread extends Thread {
	private static final Object lock = new Object();
	NoteListener listener;
	String what;
	int layout;

	public CodeHandleThread(NoteListener listener, String what, String code, int layout, int buttonid) {
		this.listener = listener;
		this.what = what;
		this.layout = layout;
	}

	@Override
	public void run() {
		synchronized (lock) {
			if (!"1".equals(MyAV.layoutSettings[layout][34])) {
				listener.connectSocket(layout);
				// Polls every 20 ms while a connection attempt is under way. An interrupt is only
				// logged and the polling goes on.
				while (GlobalState.connectState == 9) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Any state but 1 means the attempt failed, so this code is dropped without being
				// sent.
				if (GlobalState.connectState != 1) {
					return;
				}
			}
			try {
				OutputStream out = GlobalState.sockets[layout].getOutputStream();
				out.write((what + "\n").getBytes("UTF-8"));
				out.flush();
				System.out.println("Sent " + what + " to layout " + layout);
			} catch (IOException e) {
				e.printStackTrace();
				// the next code reconnects
				MyAV.layoutSettings[layout][34] = "0";
			}
		}
	}
}
