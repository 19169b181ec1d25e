/*
 * AvDevice: a plain stand-in for the devices on the network that MyAV controls, all on this
 * machine. Run: java stubs/AvDevice.java
 *   Receiver 127.0.0.1, Speaker (a media renderer) 127.0.0.2, IR gateway 127.0.0.3.
 *   TCP 50000 on each: prints "<local address> <line>" for every line it receives.
 *   UDP 1900 on 127.0.0.1: answers an M-SEARCH once for the Receiver and once for the Speaker.
 *   HTTP 8080 on each: /description.xml (friendlyName by address, Content-Language: en),
 *   /AVTransport/control (SetAVTransportURI, Play, Stop, GetTransportInfo: PLAYING for a few
 *   seconds after Play, then STOPPED) and the files of stubs/logos/ at /logos/.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AvDevice {
	static final Map<String, String> NAMES = Map.of("127.0.0.1", "Receiver", "127.0.0.2", "Speaker", "127.0.0.3", "IR gateway");
	static final Path LOGOS = Paths.get("stubs", "logos").toAbsolutePath();
	static volatile long playingUntil;

	public static void main(String[] args) throws Exception {
		for (String ip : NAMES.keySet()) {
			ServerSocket server = new ServerSocket(50000, 50, InetAddress.getByName(ip));
			thread(() -> {
				while (true) {
					Socket socket = server.accept();
					thread(() -> {
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
						for (String line; (line = in.readLine()) != null; ) {
							System.out.println(ip + " " + line);
						}
					});
				}
			});
			HttpServer http = HttpServer.create(new InetSocketAddress(ip, 8080), 0);
			http.createContext("/description.xml", exchange -> answer(exchange, 200,
					"<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device><friendlyName>"
							+ NAMES.get(ip) + "</friendlyName></device></root>"));
			http.createContext("/AVTransport/control", AvDevice::avTransport);
			http.createContext("/logos/", exchange -> {
				Path file = LOGOS.resolve(exchange.getRequestURI().getPath().substring("/logos/".length())).normalize();
				if (!file.startsWith(LOGOS) || !Files.isRegularFile(file)) {
					answer(exchange, 404, "not found");
					return;
				}
				byte[] data = Files.readAllBytes(file);
				exchange.sendResponseHeaders(200, data.length);
				exchange.getResponseBody().write(data);
				exchange.close();
			});
			http.start();
		}
		DatagramSocket ssdp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 1900));
		System.out.println("AvDevice ready: TCP 50000, HTTP 8080 on 127.0.0.1-3, SSDP on 127.0.0.1:1900");
		while (true) {
			DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
			ssdp.receive(packet);
			if (!new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).startsWith("M-SEARCH")) {
				continue;
			}
			// Every M-SEARCH gets both answers whatever its ST, while UPnP devices answer only
			// searches whose target matches them.
			for (String ip : new String[] {"127.0.0.1", "127.0.0.2"}) {
				byte[] response = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nST: upnp:rootdevice\r\nUSN: uuid:" + NAMES.get(ip)
						+ "::upnp:rootdevice\r\nLOCATION: http://" + ip + ":8080/description.xml\r\n\r\n").getBytes(StandardCharsets.UTF_8);
				ssdp.send(new DatagramPacket(response, response.length, packet.getSocketAddress()));
			}
		}
	}

	static void avTransport(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String action = exchange.getRequestHeaders().getFirst("SOAPACTION");
		action = action == null ? "" : action.replaceAll(".*#|\"", "");
		String out = "";
		if (action.equals("SetAVTransportURI")) {
			Matcher uri = Pattern.compile("<CurrentURI>(.*?)</CurrentURI>").matcher(body);
			System.out.println(exchange.getLocalAddress().getAddress().getHostAddress() + " URI " + (uri.find() ? uri.group(1) : ""));
		} else if (action.equals("Play")) {
			// Play only sets a four-second deadline, whatever URI was set. A UPnP renderer instead
			// reports the state of its actual playback.
			playingUntil = System.currentTimeMillis() + 4000;
		} else if (action.equals("Stop")) {
			playingUntil = 0;
		} else if (action.equals("GetTransportInfo")) {
			out = "<CurrentTransportState>" + (System.currentTimeMillis() < playingUntil ? "PLAYING" : "STOPPED")
					+ "</CurrentTransportState><CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
		} else {
			// An unknown action gets a plain-text 500 rather than the SOAP fault body that UPnP
			// control uses for errors.
			answer(exchange, 500, "unknown action");
			return;
		}
		answer(exchange, 200, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:"
				+ action + "Response xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">" + out + "</u:" + action
				+ "Response></s:Body></s:Envelope>");
	}

	static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Language", "en");
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
		exchange.sendResponseHeaders(status, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		exchange.close();
	}

	interface Job {
		void run() throws IOException;
	}

	static void thread(Job job) {
		new Thread(() -> {
			try {
				job.run();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}).start();
	}
}
