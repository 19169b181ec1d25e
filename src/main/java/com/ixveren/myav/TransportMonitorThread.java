/*
 * Loops on one thread: it sends a GetTransportInfo SOAP request to the renderer, stores the
 * reported state in TransInfo and sleeps a second. TransInfo's static fields carry the shared
 * state: the stop flag, the expected state, the pause flag, the playlist and the current index.
 * When the renderer reports STOPPED while playback is expected and not paused, it sets the next
 * URI, calls Play and moves the index, so playback carries on across items.
 */
package com.ixveren.myav;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * Polls the media renderer's transport state once a second until TransInfo.stopRequested. When an
 * item stops while PLAYING is expected, it plays the next item of the same kind.
 */
public class TransportMonitorThread extends Thread {
	TransInfo transInfo;

	public TransportMonitorThread(TransInfo transInfo) {
		this.transInfo = transInfo;
	}

	@Override
	public void run() {
		// Only stopRequested ends the loop. An interrupt during the sleep is logged and polling
		// continues.
		while (!TransInfo.stopRequested) {
			try {
				String answer = soapCall("GetTransportInfo", "");
				// transportState becomes null when the answer has no CurrentTransportState, and
				// then no advance happens.
				TransInfo.transportState = transInfo.matchFirst(
						"(?<=<CurrentTransportState>).*?(?=</CurrentTransportState>)", answer);
				System.out.println("transportState==" + TransInfo.transportState);
				if ("STOPPED".equals(TransInfo.transportState)
						&& "PLAYING".equals(TransInfo.expectedTransportState)
						&& !TransInfo.transferPaused) {
					ArrayList item = (ArrayList) TransInfo.nowPlaying.get(TransInfo.nowPlayingIndex);
					// Column 4 of an entry holds a type such as "audio/mpeg". Its part before "/",
					// here "audio", chooses which kind of item plays next.
					String kind = ((String) item.get(4)).split("/")[0];
					// The search is asked to start one past the current index.
					int next = transInfo.findNowPlayingIndex(kind, true, TransInfo.nowPlayingIndex + 1);
					ArrayList nextItem = (ArrayList) TransInfo.nowPlaying.get(next);
					soapCall("SetAVTransportURI", "<CurrentURI>" + nextItem.get(1)
							+ "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>");
					soapCall("Play", "<Speed>1</Speed>");
					// The index and start time change only after both calls succeed. An
					// IOException from either leaves them as they were, and the next poll tries
					// again if the state is still STOPPED.
					TransInfo.nowPlayingIndex = next;
					TransInfo.startTime = new Date().getTime();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/** POSTs one AVTransport action to the renderer and returns its answer. */
	private String soapCall(String action, String arguments) throws IOException {
		// setDoOutput turns the request into a POST with the envelope as its body. InstanceID 0 is
		// always sent first, followed by the action's own arguments.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://"
				+ TransInfo.mediaRendererIp + "/AVTransport/control").openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
		connection.setRequestProperty("SOAPACTION", "\"urn:schemas-upnp-org:service:AVTransport:1#" + action + "\"");
		OutputStream out = connection.getOutputStream();
		out.write(("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action
				+ " xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\"><InstanceID>0</InstanceID>"
				+ arguments + "</u:" + action + "></s:Body></s:Envelope>").getBytes("UTF-8"));
		// Closing the output stream finishes the request body before the answer is read.
		out.close();
		BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
		StringBuilder answer = new StringBuilder();
		String line;
		// Every line of the answer is followed by "\n", so callers can match tags that span lines.
		while ((line = reader.readLine()) != null) {
			answer.append(line).append("\n");
		}
		reader.close();
		return answer.toString();
	}
}
