// Stand-in, not the real server: a small local replacement for the app's server, its monitor
// endpoints and the files its answers point to, for runs and tests on 127.0.0.1.
package stubserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import stubserver.Catalogue.Entry;
import stubserver.Catalogue.Item;

/**
 * Listens on 127.0.0.1 and answers the /new_hjy2015/* calls, the /monitor_platform/* reports,
 * generated PNG images, APK files (with Range) and small HTML pages. The HTTP layer is a plain
 * socket loop rather than com.sun.net.httpserver, because the app sends the usage report with raw
 * JSON in the query string (quotes and braces), which that server rejects before any handler runs.
 * Each connection gets one answer and is then closed.
 */
public class StubServer {

	private final ServerSocket socket;
	private final ExecutorService pool;
	private final Catalogue cat;
	private final Api api;
	private final String base;

	private StubServer(ServerSocket socket, Catalogue cat) {
		this.socket = socket;
		this.cat = cat;
		this.base = "http://127.0.0.1:" + socket.getLocalPort();
		this.api = new Api(cat, base);
		this.pool = Executors.newFixedThreadPool(8, r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
	}

	/** Starts the server on 127.0.0.1; port 0 takes any free port. */
	public static StubServer start(int port) throws IOException {
		Catalogue cat = Catalogue.load();
		ServerSocket socket = new ServerSocket();
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
		final StubServer server = new StubServer(socket, cat);
		Thread accept = new Thread(() -> server.acceptLoop(), "stub-server-accept");
		accept.setDaemon(true);
		accept.start();
		return server;
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public String getBaseUrl() {
		return base;
	}

	public void stop() {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
		pool.shutdownNow();
	}

	/** Runs the server until the process ends: port from args[0], default 8080. */
	public static void main(String[] args) throws Exception {
		StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(server.getBaseUrl());
		Thread.currentThread().join();
	}

	// ---- state for tests ----

	/** The page codes reported to insertPageOriginData, oldest first. */
	public List<String> pageReports() {
		synchronized (api) {
			return new ArrayList<String>(api.pageReports);
		}
	}

	/** The monitorJson texts reported to synTemp, oldest first. */
	public List<String> usageReports() {
		synchronized (api) {
			return new ArrayList<String>(api.usageReports);
		}
	}

	/** The texts of the comments on an item (dtype 0 app, 1 special, 2 video), newest first. */
	public List<String> comments(int dtype, int did) {
		synchronized (api) {
			List<String> out = new ArrayList<String>();
			for (Api.Comment c : api.comments.getOrDefault(dtype + ":" + did, new ArrayList<Api.Comment>())) {
				out.add(c.text);
			}
			return out;
		}
	}

	/** A user's name, sex, address and head as the server keeps them, or null for an unknown uid. */
	public Map<String, String> user(String uid) {
		synchronized (api) {
			Api.User u = api.users.get(uid);
			if (u == null) {
				return null;
			}
			Map<String, String> out = new LinkedHashMap<String, String>();
			out.put("userName", u.name);
			out.put("userSex", u.sex);
			out.put("userAddress", u.address);
			out.put("headUrl", u.head);
			return out;
		}
	}

	/** A user's "I like" keywords, in the order they were added. */
	public List<String> keywords(String uid) {
		synchronized (api) {
			List<String> out = new ArrayList<String>();
			Api.User u = api.users.get(uid);
			for (String[] k : u == null ? new ArrayList<String[]>() : u.keys) {
				out.add(k[1]);
			}
			return out;
		}
	}

	/** A user's search history, oldest first. */
	public List<String> searchHistory(String uid) {
		synchronized (api) {
			Api.User u = api.users.get(uid);
			return u == null ? new ArrayList<String>() : new ArrayList<String>(u.history);
		}
	}

	/** A device's app records: app id to "0" (downloaded) or "1" (installed). */
	public Map<String, String> downloads(String deviceId) {
		synchronized (api) {
			Map<String, String> out = new LinkedHashMap<String, String>();
			Map<Integer, Api.Rec> recs = api.devices.get(deviceId);
			if (recs != null) {
				for (Map.Entry<Integer, Api.Rec> e : recs.entrySet()) {
					out.put(Integer.toString(e.getKey()), e.getValue().status);
				}
			}
			return out;
		}
	}

	/** Each feedback as "uid text" followed by the byte count of each picture sent with it, oldest first. */
	public List<String> feedback() {
		synchronized (api) {
			List<String> out = new ArrayList<String>();
			for (Object[] f : api.feedback) {
				StringBuilder sb = new StringBuilder(f[0] + " " + f[1]);
				for (Object p : (List<?>) f[2]) {
					sb.append(" ").append(((byte[]) p).length);
				}
				out.add(sb.toString());
			}
			return out;
		}
	}

	// ---- HTTP ----

	private void acceptLoop() {
		while (!socket.isClosed()) {
			try {
				final Socket client = socket.accept();
				try {
					pool.execute(() -> serve(client));
				} catch (RejectedExecutionException e) {
					client.close();
				}
			} catch (IOException e) {
				// the socket was closed by stop()
			}
		}
	}

	private void serve(Socket client) {
		try {
			client.setSoTimeout(30000);
			InputStream in = new BufferedInputStream(client.getInputStream());
			OutputStream out = new BufferedOutputStream(client.getOutputStream());
			String line = readLine(in);
			int firstSpace = line == null ? -1 : line.indexOf(' '), lastSpace = line == null ? -1 : line.lastIndexOf(' ');
			if (firstSpace < 0 || lastSpace <= firstSpace) {
				return;
			}
			String method = line.substring(0, firstSpace), target = line.substring(firstSpace + 1, lastSpace);
			Map<String, String> headers = new HashMap<String, String>();
			for (String h; (h = readLine(in)) != null && !h.isEmpty();) {
				int c = h.indexOf(':');
				if (c > 0) {
					headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
				}
			}
			if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
				out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
			}
			byte[] body = readBody(in, headers);
			int qm = target.indexOf('?');
			String path = qm < 0 ? target : target.substring(0, qm);
			respond(out, method, path, query(qm < 0 ? "" : target.substring(qm + 1)), headers, body);
			out.flush();
		} catch (IOException | RuntimeException e) {
			// the client went away (e.g. after reading only the headers of an APK) or sent no HTTP
		} finally {
			try {
				client.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}

	private void respond(OutputStream out, String method, String path, Map<String, String> q, Map<String, String> headers,
			byte[] body) throws IOException {
		String rel = path.length() > 0 ? path.substring(1) : path;
		if (path.startsWith("/new_hjy2015/") || path.startsWith("/monitor_platform/")) {
			String type = headers.get("content-type");
			List<Api.Part> parts = type != null && type.startsWith("multipart/form-data") ? multipart(type, body) : null;
			String json = api.answer(path, q, method, parts);
			if (json == null) {
				send(out, 404, "text/plain", bytes("no such endpoint"), "");
			} else {
				send(out, 200, "application/json; charset=UTF-8", bytes(json), "Cache-Control: no-cache\r\n");
			}
		} else if (cat.images.containsKey(rel)) {
			int[] image = cat.images.get(rel);
			send(out, 200, "image/png", png(image[0], image[1], image[2]), "");
		} else if (cat.apks.containsKey(rel)) {
			sendApk(out, cat.apks.get(rel), headers.get("range"));
		} else if (rel.startsWith("upload/")) {
			byte[] data;
			synchronized (api) {
				data = api.uploads.get(rel);
			}
			if (data == null) {
				send(out, 404, "text/plain", bytes("not found"), "");
			} else {
				send(out, 200, rel.endsWith(".jpg") ? "image/jpeg" : "image/png", data, "");
			}
		} else {
			String html = page(rel);
			if (html == null) {
				send(out, 404, "text/plain", bytes("not found"), "");
			} else {
				send(out, 200, "text/html; charset=UTF-8", bytes(html), "");
			}
		}
	}

	/** The small HTML pages behind advUrl and vedioUrl. */
	private String page(String rel) {
		Matcher m = Pattern.compile("page/(adv|video)/(\\d+)\\.html").matcher(rel);
		if (m.matches()) {
			boolean adv = m.group(1).equals("adv");
			Entry e = Catalogue.find(adv ? cat.adverts : cat.videos, Integer.parseInt(m.group(2)));
			if (e == null) {
				return null;
			}
			String img = base + "/img/" + m.group(1) + "/" + e.id + ".png";
			return html(e.name, "<img src=\"" + img + "\"><p>" + (adv ? "" : e.text) + "</p>");
		}
		return null;
	}

	private static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
				+ "</h1>" + body + "</body></html>";
	}

	/** A deterministic APK body of a few hundred KB; "Range: bytes=N-" is answered with 206. */
	private static void sendApk(OutputStream out, Item item, String range) throws IOException {
		// The APK body is pseudo-random bytes seeded by the item id, not an installable package as
		// a real download would be. Its length is 200 KB plus (id mod 7) × 24 KB; for example, id
		// 10 gives 204800 + 3 × 24576 = 278528 bytes, the same on every request.
		byte[] data = new byte[200 * 1024 + (item.id % 7) * 24 * 1024];
		long x = item.id;
		for (int i = 0; i < data.length; i++) {
			x = x * 6364136223846793005L + 1442695040888963407L;
			data[i] = (byte) (x >>> 56);
		}
		String type = "application/vnd.android.package-archive";
		if (range == null || !range.startsWith("bytes=")) {
			send(out, 200, type, data, "Accept-Ranges: bytes\r\n");
			return;
		}
		// Only one "bytes=N-" or "bytes=N-M" range is honoured, unlike standard HTTP, which also
		// serves suffix ranges. For "bytes=-500" the split gives "" and "500", parsing "" throws,
		// and the answer is 416 instead of the last 500 bytes. A list such as "bytes=0-1,5-6"
		// likewise fails to parse the end and gets 416.
		String[] r = range.substring(6).split("-", -1);
		int from, to;
		try {
			from = Integer.parseInt(r[0].trim());
			to = r.length < 2 || r[1].trim().isEmpty() ? data.length - 1 : Math.min(data.length - 1, Integer.parseInt(r[1].trim()));
		} catch (NumberFormatException e) {
			from = to = -1;
		}
		if (from < 0 || from >= data.length || from > to) {
			send(out, 416, "text/plain", new byte[0], "Content-Range: bytes */" + data.length + "\r\n");
			return;
		}
		send(out, 206, type, Arrays.copyOfRange(data, from, to + 1),
				"Accept-Ranges: bytes\r\nContent-Range: bytes " + from + "-" + to + "/" + data.length + "\r\n");
	}

	private static void send(OutputStream out, int code, String type, byte[] body, String extraHeaders) throws IOException {
		String reason = code == 200 ? "OK" : code == 206 ? "Partial Content" : code == 404 ? "Not Found" : "Range Not Satisfiable";
		String head = "HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ "\r\n" + extraHeaders + "Connection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
		}
		return c == -1 && line.size() == 0 ? null : new String(line.toByteArray(), StandardCharsets.UTF_8);
	}

	private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
		if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0;) {
				body.write(in.readNBytes(size));
				readLine(in);
			}
			while (!readLine(in).isEmpty()) {
				// trailers
			}
			return body.toByteArray();
		}
		String length = headers.get("content-length");
		return length == null ? new byte[0] : in.readNBytes(Integer.parseInt(length));
	}

	/** Query parameters, URL-decoded as UTF-8; a value that does not decode is kept as sent. */
	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int e = pair.indexOf('=');
			q.put(decode(e < 0 ? pair : pair.substring(0, e)), e < 0 ? "" : decode(pair.substring(e + 1)));
		}
		return q;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IllegalArgumentException | IOException e) {
			return s;
		}
	}

	/** The parts of a multipart/form-data body, kept in memory. */
	private static List<Api.Part> multipart(String type, byte[] body) {
		List<Api.Part> parts = new ArrayList<Api.Part>();
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (!m.find()) {
			return parts;
		}
		byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = { '\r', '\n', '\r', '\n' };
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			int next = indexOf(body, delimiter, start);
			int headEnd = indexOf(body, blank, start);
			if (next < 0 || headEnd < 0 || headEnd > next) {
				break;
			}
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			Api.Part p = new Api.Part();
			p.name = headerParam(head, "name");
			p.filename = headerParam(head, "filename");
			p.data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
			parts.add(p);
			pos = next;
		}
		return parts;
	}

	private static String headerParam(String head, String name) {
		Matcher m = Pattern.compile("(?i)(?<![a-z])" + name + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	// ---- PNG ----

	/** A PNG of one solid RGB colour, written with Deflater and CRC32 (no imaging library). */
	static byte[] png(int width, int height, int rgb) throws IOException {
		byte[] raw = new byte[height * (1 + 3 * width)];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int p = y * (1 + 3 * width) + 1 + 3 * x;
				raw[p] = (byte) (rgb >> 16);
				raw[p + 1] = (byte) (rgb >> 8);
				raw[p + 2] = (byte) rgb;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!deflater.finished()) {
			z.write(buf, 0, deflater.deflate(buf));
		}
		deflater.end();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 137, 'P', 'N', 'G', '\r', '\n', 26, '\n' });
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header);
		h.writeInt(width);
		h.writeInt(height);
		h.write(new byte[] { 8, 2, 0, 0, 0 }); // 8 bits, RGB, deflate, no filter, no interlace
		chunk(png, "IHDR", header.toByteArray());
		chunk(png, "IDAT", z.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
		DataOutputStream out = new DataOutputStream(png);
		byte[] name = type.getBytes(StandardCharsets.ISO_8859_1);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		out.writeInt(data.length);
		out.write(name);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}
}
