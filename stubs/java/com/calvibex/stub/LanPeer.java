package com.calvibex.stub;

import com.calvibex.model.PointInfo;
import com.calvibex.util.download.Downloader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for another device on the LAN holding downloaded files (the peer the app's Downloader
 * asks first on Wi-Fi). Listens on UDP 127.0.0.1:udpPort for 136-byte PointInfo queries
 * (packet_type Downloader.DP_QUERY); for the md5 of a file in its folder it answers with a
 * PointInfo (DP_ANSWER) carrying its ip and HTTP port, and serves that file at
 * http://127.0.0.1:port/<md5>, honouring "Range: bytes=N-" (206). Loopback only.
 */
public class LanPeer {

	/** One entry per HTTP request: "<md5> <Range header or null>". */
	public final List<String> requests = new CopyOnWriteArrayList<>();
	private final Map<String, File> files = new HashMap<>();
	private final DatagramSocket udp;
	private final HttpServer http;

	public LanPeer(File folder, int udpPort) throws IOException {
		for (File f : folder.listFiles())
			if (f.isFile())
				files.put(md5(f), f);
		udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", udpPort));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::serve);
		http.start();
		Thread t = new Thread(this::answer, "lanpeer-udp");
		t.setDaemon(true);
		t.start();
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public void close() {
		udp.close();
		http.stop(0);
	}

	private void answer() {
		while (!udp.isClosed()) {
			try {
				byte[] buf = new byte[136];
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				udp.receive(p);
				PointInfo q = new PointInfo(buf);
				if (q.packet_type != Downloader.DP_QUERY || !files.containsKey(q.md5))
					continue;
				byte[] a = new PointInfo((char) 1, (char) 0, (short) 0, 136, Downloader.DP_ANSWER, "lanpeer",
						"127.0.0.1", httpPort(), 0, 0, q.md5).margeAll();
				udp.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
			} catch (IOException e) {
				if (!udp.isClosed())
					e.printStackTrace();
			}
		}
	}

	private void serve(HttpExchange ex) throws IOException {
		String md5 = ex.getRequestURI().getPath().substring(1);
		String range = ex.getRequestHeaders().getFirst("Range");
		requests.add(md5 + " " + range);
		File f = files.get(md5);
		long len = f == null ? 0 : f.length(), from = 0;
		if (range != null && range.startsWith("bytes=") && range.endsWith("-"))
			from = Long.parseLong(range.substring(6, range.length() - 1));
		if (f == null || from > len) {
			ex.sendResponseHeaders(f == null ? 404 : 416, -1);
			ex.close();
			return;
		}
		if (from > 0)
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (len - 1) + "/" + len);
		ex.sendResponseHeaders(from > 0 ? 206 : 200, len == from ? -1 : len - from);
		try (InputStream in = new FileInputStream(f); OutputStream out = ex.getResponseBody()) {
			in.skipNBytes(from);
			in.transferTo(out);
		}
	}

	static String md5(File f) throws IOException {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath())));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
