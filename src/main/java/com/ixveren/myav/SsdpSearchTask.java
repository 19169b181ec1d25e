/*
 * Runs on a worker thread and keeps the multicast address and socket in UpnpListener's static
 * fields. It multicasts one discovery request. For each answer with a LOCATION header not seen
 * before, it downloads the device description over HTTP and pulls out friendlyName. Results reach
 * the main thread through the listener's handler rather than going straight into the MyAV lists.
 */
package com.ixveren.myav;

import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Sends one SSDP M-SEARCH to the ssdpAddress setting, reads the answers for 3 s and hands each new
 * device, as String[]{name, ip, lang}, to the listener's handler.
 */
public class SsdpSearchTask implements Runnable {
	UpnpListener listener;

	public SsdpSearchTask(UpnpListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		// The setting must be host:port. The default therefore splits into the address and 1900.
		String[] target = PreferenceManager.getDefaultSharedPreferences(listener)
				.getString("ssdpAddress", "239.255.255.250:1900").split(":");
		ArrayList locations = new ArrayList();
		try {
			UpnpListener.multicastAddress = InetAddress.getByName(target[0]);
			UpnpListener.multicastSocket = new MulticastSocket();
			int port = Integer.parseInt(target[1]);
			// MX: 2 asks devices to answer within 2 s, which falls inside the 3 s window the loop
			// below listens for.
			byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: " + target[0] + ":" + port
					+ "\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: ssdp:all\r\n\r\n").getBytes("UTF-8");
			UpnpListener.multicastSocket.send(new DatagramPacket(search, search.length,
					UpnpListener.multicastAddress, port));
			long end = System.currentTimeMillis() + 3000;
			while (System.currentTimeMillis() < end) {
				// The timeout is the time left in the window. Math.max keeps it at 1 ms or more,
				// because a timeout of 0 would block without limit.
				UpnpListener.multicastSocket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
				DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
				try {
					UpnpListener.multicastSocket.receive(answer);
				} catch (SocketTimeoutException e) {
					// If no answer arrives before the window closes, the search ends.
					break;
				}
				// The lookbehind with CASE_INSENSITIVE matches both "LOCATION:" and "Location:".
				// It takes the rest of that line, including the leading space, which trim removes.
				String location = MyAV.matchFirst("(?<=LOCATION:)[^\r\n]*",
						new String(answer.getData(), 0, answer.getLength(), "UTF-8"));
				// A device may answer several times. A location already seen is skipped, so each
				// description is fetched once.
				if (location == null || locations.contains(location.trim())) {
					continue;
				}
				location = location.trim();
				locations.add(location);
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
					BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
					StringBuilder description = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						description.append(line).append("\n");
					}
					reader.close();
					String name = MyAV.matchFirst("(?<=<friendlyName>).*?(?=</friendlyName>)", description.toString());
					// name is null when the description has no friendlyName, and the language is
					// null when the answer has no Content-Language header.
					String[] device = {name, new URL(location).getHost(), connection.getHeaderField("Content-Language")};
					System.out.println("SSDP found " + name + " at " + device[1]);
					listener.handler.sendMessage(listener.handler.obtainMessage(0, device));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			UpnpListener.multicastSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
