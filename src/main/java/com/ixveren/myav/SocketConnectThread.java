/*
 * Opens one TCP connection, with a 3000 ms timeout, to the host in column 1 and the port in column
 * 4 of a layout. It reports the outcome through the shared fields to a CodeHandleThread that is
 * waiting on them.
 */
package com.ixveren.myav;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Connects to the host and port of one layout and keeps the socket in GlobalState.sockets. Sets
 * GlobalState.connectState to 1 on success, 0 on failure.
 */
public class SocketConnectThread extends Thread {
	int layout;

	public SocketConnectThread(NoteListener listener, int layout) {
		this.layout = layout;
	}

	@Override
	public void run() {
		try {
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(MyAV.layoutSettings[layout][1],
					Integer.parseInt(MyAV.layoutSettings[layout][4])), 3000);
			// The socket and column 34 are stored before connectState is set to 1. Because
			// connectState is volatile, a thread that reads 1 also sees the socket.
			GlobalState.sockets[layout] = socket;
			if ("IR".equals(MyAV.layoutSettings[layout][3])) {
				MyAV.irConnection = socket;
			}
			MyAV.layoutSettings[layout][34] = "1";
			GlobalState.connectState = 1;
			System.out.println("Connected layout " + layout);
		} catch (IOException e) {
			e.printStackTrace();
			GlobalState.connectState = 0;
		}
	}
}
