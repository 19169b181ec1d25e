package com.ixveren.myav;

import java.net.Socket;

/**
 * State shared by the services and the sending threads.
 */
public class GlobalState {
	/** True while a LogoDownloadThread runs, so ResizeChanService does not start a second one. */
	public static boolean logoServiceRunning;
	/** 9 while a SocketConnectThread connects, 1 when it connected, 0 when it failed. */
	public static volatile int connectState;
	/** One socket a layout. */
	public static Socket[] sockets = new Socket[20];
}
