package com.calvibex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the product's cloud-disk server, which cannot be had: answers the calls the app makes
 * (see API.md) on the JDK's HttpServer, bound to 127.0.0.1 only. Store under the data folder:
 * <email>/docs = "/" (my documents), <email>/received = "/收到的共享/", company = "/公司文件/" (all
 * accounts), <email>/stars.txt (starred paths), links.txt (share links: code, email, path), parts/
 * (unfinished uploads).
 */
public class DiskServer implements HttpHandler {
	// 根目录名，与应用的 i_folder_mydocument / receive_sharefolder / i_folder_comdocument /
	// i_star_folder / i_myshare_folder 一致
	static final String MYDOC = "我的文件", RECEIVED = "/收到的共享/", COMPANY = "/公司文件/";
	static final String STAR = "星标文件", MYSHARE = "我的共享文件夹";
	static final String STAR_API = "/api/starred", MYSHARE_API = "/api/myshared";

	private final HttpServer http;
	private final File data;
	private final Map<String, String> users = new HashMap<String, String>();
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	private final Map<String, String> md5s = new ConcurrentHashMap<String, String>();
	/** 每个账号的空间（字节） */
	public long quota = 1L << 30;
	/** 最新版本与安装包；低于 minVersion 的客户端在每个应答上收到 NotSupported */
	public String currentVersion, minVersion;
	public File updatePackage;
	/**
	 * 测试用：每个下载请求记一行 "路径 Range头"；refused 中的路径下载得到 403（无权限）；cut ≥ 0 时下一次下载
	 * 只发 cut 字节，等 hold 放行后断开
	 */
	public final List<String> downloads = new CopyOnWriteArrayList<String>();
	public final Set<String> refused = ConcurrentHashMap.newKeySet();
	public volatile long cut = -1;
	public volatile CountDownLatch hold;

	/** accounts: "email:password" */
	public static DiskServer start(int port, File dataDir, String... accounts) throws IOException {
		return new DiskServer(port, dataDir, accounts);
	}

	private DiskServer(int port, File dataDir, String[] accounts) throws IOException {
		data = dataDir;
		for (String a : accounts) {
			int i = a.indexOf(':');
			String email = a.substring(0, i).toLowerCase();
			users.put(email, a.substring(i + 1));
			new File(data, email + "/docs").mkdirs();
			new File(data, email + "/received").mkdirs();
		}
		new File(data, "company").mkdirs();
		new File(data, "parts").mkdirs();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext("/", this);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}));
		http.start();
	}

	/** 所有会话失效，之后的调用得到 410 */
	public void expireSessions() {
		sessions.clear();
	}

	public void stop() {
		http.stop(0);
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			serve(ex);
		} catch (FileNotFoundException e) {
			send(ex, 404, "not found: " + e.getMessage());
		} catch (Exception e) {
			send(ex, 500, String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	private void serve(HttpExchange ex) throws Exception {
		String uri = ex.getRequestURI().getPath();
		byte[] body = ex.getRequestBody().readAllBytes();
		Map<String, List<String>> f = new HashMap<String, List<String>>();
		form(ex.getRequestURI().getRawQuery(), f);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[][] file = new byte[2][];
		if (type != null && type.startsWith("multipart/form-data")) {
			multipart(body, type.substring(type.indexOf("boundary=") + 9), f, file);
		} else {
			form(new String(body, ISO_8859_1), f);
		}
		String app = ex.getRequestHeaders().getFirst("User-Agent");
		app = app == null || app.indexOf('/') < 0 ? "0" : app.substring(app.indexOf('/') + 1).split(" ")[0];
		boolean old = minVersion != null && compare(app, minVersion) < 0;
		if (old)
			updateHeaders(ex, "NotSupported");
		if (uri.startsWith("/s/")) { // 分享链接，无需登录
			for (String l : lines(new File(data, "links.txt"))) {
				String[] c = l.split("\t", 3);
				if (c[0].equals(uri.substring(3))) {
					File sf = fileOf(c[1], c[2]);
					if (sf.isDirectory())
						send(ex, 200, String.join("\n", sf.list()));
					else
						sendFile(ex, sf);
					return;
				}
			}
			throw new FileNotFoundException(uri);
		}
		if (uri.equals("/pkg") && updatePackage != null) {
			sendFile(ex, updatePackage);
			return;
		}
		if (uri.equals("/api/authenticate")) {
			String email = p(f, "email").toLowerCase(), pw = users.get(email);
			if (pw == null || !pw.equals(p(f, "password"))) {
				send(ex, 200, json(map("success", false, "message", "wrong e-mail or password")));
				return;
			}
			String sid = UUID.randomUUID().toString().replace("-", "");
			sessions.put(sid, email);
			ex.getResponseHeaders().set("Set-Cookie", "sid=" + sid + "; Path=/");
			send(ex, 200, json(map("success", true, "return", map("is_admin", false, "email", email))));
			return;
		}
		String user = null;
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		for (String c : cookie == null ? new String[0] : cookie.split(";")) {
			String[] kv = c.trim().split("=", 2);
			if (kv[0].equals("sid") && kv.length == 2 && sessions.containsKey(kv[1]))
				user = sessions.get(kv[1]);
		}
		if (user == null) {
			send(ex, 410, "");
			return;
		}
		String path = p(f, "path");
		List<Object> out = new ArrayList<Object>();
		switch (uri) {
		case "/api/getupdate": // 没有可提供的版本时不带这些头
			if (old || currentVersion != null)
				updateHeaders(ex, old ? "NotSupported" : compare(app, currentVersion) < 0 ? "Supported" : "Latest");
			send(ex, 200, "");
			break;
		case "/api/du":
			send(ex, 200, used(user) + "\n" + quota);
			break;
		case "/api/mobilelist":
			if (p(f, "type").equals("root")) {
				for (String r : new String[] { "/", RECEIVED, COMPANY })
					out.add(item(user, r, 0));
			} else {
				if (!path.endsWith("/"))
					path += "/";
				File d = fileOf(user, path);
				if (!d.isDirectory()) {
					send(ex, 200, json(map("code", 404, "message", "文件夹不存在：" + path, "result", out)));
					return;
				}
				String[] names = d.list();
				Arrays.sort(names);
				for (String n : names)
					out.add(item(user, path + n + (new File(d, n).isDirectory() ? "/" : ""), 0));
			}
			send(ex, 200, json(map("code", 200, "message", "OK", "result", out)));
			break;
		case "/api/mobilelist_filter":
			send(ex, 200, json(map("data", map("result", Arrays.asList(map("filename", STAR, "api", STAR_API),
					map("filename", MYSHARE, "api", MYSHARE_API))))));
			break;
		case STAR_API:
		case MYSHARE_API:
			for (String s : uri.equals(STAR_API) ? stars(user) : shares(user).values())
				if (fileOf(user, s).exists())
					out.add(item(user, s, 1));
			send(ex, 200, json(map("data", map("subfiles", out))));
			break;
		case "/api/mkdir":
			File nd = fileOf(user, p(f, "newDir"));
			if (!nd.getParentFile().isDirectory())
				throw new FileNotFoundException(p(f, "newDir"));
			if (!nd.mkdir())
				throw new IOException("cannot create " + p(f, "newDir"));
			send(ex, 200, "");
			break;
		case "/api/removes":
			for (String s : ps(f, "path")) {
				File rf = fileOf(user, s);
				String code = "SUCCESS", msg = "";
				if (s.equals("/") || s.equals(RECEIVED) || s.equals(COMPANY)) {
					code = "FORBIDDEN";
					msg = "根目录不能删除";
				} else if (!rf.exists()) {
					code = "NOT_FOUND";
					msg = "不存在";
				} else {
					delete(user, s, rf);
				}
				out.add(map("code", code, "srcpath", s, "message", msg));
			}
			send(ex, 200, json(map("data", out)));
			break;
		case "/api/fileshare":
			if (!fileOf(user, path).exists())
				throw new FileNotFoundException(path);
			send(ex, 200, json(map("data", map("shorturl", "http://" + ex.getRequestHeaders().getFirst("Host") + "/s/" + share(user, path)))));
			break;
		case "/api/star":
		case "/api/starcancel":
			synchronized (this) {
				Set<String> st = stars(user);
				for (String s : ps(f, "path")) {
					boolean ok = fileOf(user, s).exists();
					if (ok && uri.equals("/api/star"))
						st.add(s);
					else if (ok)
						st.remove(s);
					out.add(map("code", ok ? 0 : 1, "message", ok ? "OK" : "不存在：" + s));
				}
				save(new File(data, user + "/stars.txt"), st);
			}
			send(ex, 200, json(map("data", out)));
			break;
		case "/api/getfileinfo":
			int n = 0;
			for (String s : shares(user).values())
				if (s.endsWith("/") && under(s, path))
					n++;
			send(ex, 200, json(map("sharefolder_num", n)));
			break;
		case "/api/searchfile":
			final String q = p(f, "query").toLowerCase();
			if (q.length() > 0)
				for (String r : new String[] { "/", RECEIVED, COMPANY })
					find(user, fileOf(user, r), r, q, out);
			// orderby=score：全名相同 > 前缀相同 > 包含
			out.sort(Comparator.comparingInt(o -> {
				String nm = ((String) ((Map<?, ?>) o).get("fileName")).toLowerCase();
				return nm.equals(q) ? 0 : nm.startsWith(q) ? 1 : 2;
			}));
			send(ex, 200, json(map("subfiles", out)));
			break;
		case "/api/mobilefileinfo":
			for (String raw : f.getOrDefault("pathlist", Arrays.asList("")).get(0).split("\\|\\|")) {
				String s = dec(raw);
				File mf = fileOf(user, s);
				boolean ok = mf.isFile();
				out.add(map("lastModifiedTime", ok ? mf.lastModified() : 0, "path", s.endsWith("/") ? s : s + "/",
						"size", ok ? mf.length() : -1, "md5", ok ? md5(mf) : "0", "version", ok ? (int) (mf.lastModified() / 1000) : 0));
			}
			send(ex, 200, json(out));
			break;
		case "/api/getcontinfo":
			File target = new File(fileOf(user, path), p(f, "uploadedFile"));
			File part = part(user, target, p(f, "md5"));
			send(ex, 200, String.valueOf(part.exists() ? part.length()
					: target.isFile() && md5(target).equals(p(f, "md5")) ? target.length() : 0));
			break;
		case "/api/upload":
			upload(ex, user, f, dec(new String(file[0], ISO_8859_1)), file[1]);
			break;
		case "/api/download":
			File df = fileOf(user, path);
			downloads.add(path + " " + ex.getRequestHeaders().getFirst("Range"));
			if (refused.contains(path))
				send(ex, 403, "");
			else if (!df.isFile())
				throw new FileNotFoundException(path);
			else
				sendFile(ex, df);
			break;
		default:
			throw new FileNotFoundException(uri);
		}
	}

	/** 分片上传：偏移 = filelen − datalen，append=0 重新开始，收齐后移入目标文件 */
	private void upload(HttpExchange ex, String user, Map<String, List<String>> f, String name, byte[] bytes) throws Exception {
		File dir = fileOf(user, p(f, "path"));
		if (!dir.isDirectory())
			throw new FileNotFoundException(p(f, "path"));
		File target = new File(dir, name);
		String md5 = p(f, "md5");
		long len = Long.parseLong(p(f, "filelen")), off = len - Long.parseLong(p(f, "datalen"));
		synchronized (this) {
			File part = part(user, target, md5);
			if (p(f, "append").equals("0"))
				part.delete();
			if (!part.exists() && off == len && target.isFile() && md5(target).equals(md5)) {
				send(ex, 200, ""); // 已经完整存在
				return;
			}
			if (off > part.length()) {
				send(ex, 409, "offset " + off + " beyond stored " + part.length());
				return;
			}
			if (used(user) + off + bytes.length > quota) {
				send(ex, 413, "quota exceeded");
				return;
			}
			RandomAccessFile raf = new RandomAccessFile(part, "rw");
			raf.seek(off);
			raf.write(bytes);
			raf.setLength(off + bytes.length);
			raf.close();
			if (off + bytes.length >= len)
				Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		send(ex, 200, "");
	}

	private void updateHeaders(HttpExchange ex, String validity) {
		ex.getResponseHeaders().set("Client-Validity", validity);
		if (currentVersion != null)
			ex.getResponseHeaders().set("Client-Current-Version", currentVersion);
		if (updatePackage != null)
			ex.getResponseHeaders().set("Client-Update-Info", "http://" + ex.getRequestHeaders().getFirst("Host") + "/pkg");
	}

	/** 列表项：style 0 = mobilelist，1 = 星标/我的共享，2 = 搜索 */
	private Map<String, Object> item(String user, String path, int style) throws Exception {
		File f = fileOf(user, path);
		boolean dir = f.isDirectory(), list = style == 0;
		String s = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put(list ? "filename" : "fileName", s.isEmpty() ? MYDOC : s.substring(s.lastIndexOf('/') + 1));
		m.put(list ? "isdir" : "dir", list ? (Object) (dir ? 1 : 0) : dir);
		m.put(style == 1 ? "mobilesize" : "size", dir ? 0 : f.length());
		m.put(style == 2 ? "lastModifiedTime" : "version", f.lastModified());
		m.put(list ? "isshare" : "authority", "");
		m.put("md5", dir ? "" : md5(f));
		m.put("path", path);
		m.put("shareFolderFlag", dir && shares(user).containsValue(path) ? "1" : "0");
		boolean star = stars(user).contains(path);
		if (style == 0)
			m.put("favorites", star ? 1 : 0);
		else if (style == 1)
			m.put("mark", star);
		return m;
	}

	private void find(String user, File dir, String path, String q, List<Object> out) throws Exception {
		String[] names = dir.list();
		Arrays.sort(names);
		for (String n : names) {
			File c = new File(dir, n);
			String p = path + n + (c.isDirectory() ? "/" : "");
			if (n.toLowerCase().contains(q))
				out.add(item(user, p, 2));
			if (c.isDirectory())
				find(user, c, p, q, out);
		}
	}

	/** 把客户端路径映射到数据目录中的文件，不许越出所属根目录 */
	File fileOf(String user, String path) throws IOException {
		File base = new File(data, user + "/docs");
		if (path.startsWith(RECEIVED)) {
			base = new File(data, user + "/received");
			path = path.substring(RECEIVED.length());
		} else if (path.startsWith(COMPANY)) {
			base = new File(data, "company");
			path = path.substring(COMPANY.length());
		}
		File f = new File(base, path);
		String b = base.getCanonicalPath(), c = f.getCanonicalPath();
		if (!c.equals(b) && !c.startsWith(b + File.separator))
			throw new FileNotFoundException(path);
		return f;
	}

	private File part(String user, File target, String md5) throws Exception {
		return new File(data, "parts/" + hex(MessageDigest.getInstance("MD5").digest((user + "\n" + target + "\n" + md5).getBytes(UTF_8))));
	}

	private long used(String user) throws IOException {
		long n = 0;
		for (String d : new String[] { "/docs", "/received" })
			n += Files.walk(new File(data, user + d).toPath()).filter(Files::isRegularFile).mapToLong(x -> x.toFile().length()).sum();
		return n;
	}

	/** 删除文件或文件夹，连同其中的星标和分享链接 */
	private synchronized void delete(String user, String path, File f) throws IOException {
		Files.walk(f.toPath()).sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete());
		Set<String> st = stars(user);
		st.removeIf(s -> under(s, path));
		save(new File(data, user + "/stars.txt"), st);
		Set<String> links = lines(new File(data, "links.txt"));
		links.removeIf(l -> l.split("\t", 3)[1].equals(user) && under(l.split("\t", 3)[2], path));
		save(new File(data, "links.txt"), links);
	}

	private static boolean under(String s, String path) {
		return s.equals(path) || path.endsWith("/") && s.startsWith(path);
	}

	private Set<String> stars(String user) throws IOException {
		return lines(new File(data, user + "/stars.txt"));
	}

	/** 账号的分享链接：短码 → 路径 */
	private Map<String, String> shares(String user) throws IOException {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String l : lines(new File(data, "links.txt"))) {
			String[] c = l.split("\t", 3);
			if (c[1].equals(user))
				m.put(c[0], c[2]);
		}
		return m;
	}

	private synchronized String share(String user, String path) throws IOException {
		for (Map.Entry<String, String> e : shares(user).entrySet())
			if (e.getValue().equals(path))
				return e.getKey();
		String code = Long.toString(new SecureRandom().nextLong() >>> 24, 36);
		Set<String> links = lines(new File(data, "links.txt"));
		links.add(code + "\t" + user + "\t" + path);
		save(new File(data, "links.txt"), links);
		return code;
	}

	private static Set<String> lines(File f) throws IOException {
		return new LinkedHashSet<String>(f.exists() ? Files.readAllLines(f.toPath(), UTF_8) : new ArrayList<String>());
	}

	private static void save(File f, Collection<String> lines) throws IOException {
		Files.write(f.toPath(), lines, UTF_8);
	}

	private String md5(File f) throws Exception {
		String key = f + "|" + f.length() + "|" + f.lastModified();
		String m = md5s.get(key);
		if (m == null) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(f);
			byte[] buf = new byte[65536];
			for (int n; (n = in.read(buf)) > 0;)
				md.update(buf, 0, n);
			in.close();
			md5s.put(key, m = hex(md.digest()));
		}
		return m;
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	private static int compare(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(num(x, i), num(y, i));
			if (d != 0)
				return d;
		}
		return 0;
	}

	private static int num(String[] v, int i) {
		try {
			return Integer.parseInt(v[i]);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** 文件内容，支持 Range: bytes=N- 与 bytes=N-M（206） */
	private void sendFile(HttpExchange ex, File f) throws Exception {
		long len = f.length(), from = 0, to = len - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		boolean partial = range != null && range.startsWith("bytes=");
		if (partial) {
			String[] r = range.substring(6).split("-", -1);
			from = Long.parseLong(r[0].trim());
			if (!r[1].trim().isEmpty())
				to = Math.min(to, Long.parseLong(r[1].trim()));
			if (from >= len) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
		}
		long n = to - from + 1;
		ex.sendResponseHeaders(partial ? 206 : 200, n == 0 ? -1 : n);
		InputStream in = new FileInputStream(f);
		in.skipNBytes(from);
		OutputStream os = ex.getResponseBody();
		byte[] buf = new byte[65536];
		long c = cut, stop = c < 0 || c > n ? 0 : n - c;
		cut = -1;
		for (int r; n > stop && (r = in.read(buf, 0, (int) Math.min(buf.length, n - stop))) > 0; n -= r)
			os.write(buf, 0, r);
		in.close();
		if (stop > 0) {
			os.flush();
			if (hold != null)
				hold.await();
			throw new IOException("cut");
		}
	}

	private static void send(HttpExchange ex, int code, String body) throws IOException {
		byte[] b = body.getBytes(UTF_8);
		if (!ex.getResponseHeaders().containsKey("Content-Type"))
			ex.getResponseHeaders().set("Content-Type", body.startsWith("{") || body.startsWith("[") ? "application/json;charset=UTF-8" : "text/plain;charset=UTF-8");
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		ex.getResponseBody().write(b);
	}

	/** k=v&k=v，值保持原样（未解码），同名参数可有多个 */
	private static void form(String s, Map<String, List<String>> f) {
		for (String kv : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0)
				f.computeIfAbsent(kv.substring(0, i), k -> new ArrayList<String>()).add(kv.substring(i + 1));
		}
	}

	/** multipart/form-data：文本字段进 f，文件部分的 filename 与内容进 file[0] / file[1] */
	private static void multipart(byte[] b, String boundary, Map<String, List<String>> f, byte[][] file) {
		byte[] sep = ("\r\n--" + boundary).getBytes(ISO_8859_1);
		int i = indexOf(b, Arrays.copyOfRange(sep, 2, sep.length), 0) + sep.length - 2;
		while (i >= 0 && i + 2 <= b.length && b[i] == '\r') {
			int he = indexOf(b, "\r\n\r\n".getBytes(ISO_8859_1), i + 2);
			String head = new String(b, i + 2, he - i - 2, ISO_8859_1);
			int next = indexOf(b, sep, he + 4);
			byte[] value = Arrays.copyOfRange(b, he + 4, next);
			String name = head.replaceAll("(?s).*[; ]name=\"([^\"]*)\".*", "$1");
			if (head.contains("filename=\"")) {
				file[0] = head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1").getBytes(ISO_8859_1);
				file[1] = value;
			} else {
				f.computeIfAbsent(name, k -> new ArrayList<String>()).add(new String(value, ISO_8859_1));
			}
			i = next + sep.length;
		}
	}

	private static int indexOf(byte[] b, byte[] s, int from) {
		outer: for (int i = from; i <= b.length - s.length; i++) {
			for (int j = 0; j < s.length; j++)
				if (b[i + j] != s[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static String p(Map<String, List<String>> f, String k) {
		List<String> v = f.get(k);
		return v == null ? "" : dec(v.get(0));
	}

	private static List<String> ps(Map<String, List<String>> f, String k) {
		List<String> r = new ArrayList<String>();
		for (String v : f.getOrDefault(k, new ArrayList<String>()))
			r.add(dec(v));
		return r;
	}

	private static String dec(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s; // 未编码的原文（如搜索词）
		}
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** JSON，非 ASCII 字符写成 \\uXXXX，应答体因此与客户端的默认字符集无关 */
	static String json(Object o) {
		StringBuilder sb = new StringBuilder();
		if (o instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				sb.append(sb.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
			return sb.length() == 0 ? "{}" : sb.append('}').toString();
		}
		if (o instanceof List) {
			for (Object e : (List<?>) o)
				sb.append(sb.length() == 0 ? "[" : ",").append(json(e));
			return sb.length() == 0 ? "[]" : sb.append(']').toString();
		}
		if (!(o instanceof String))
			return String.valueOf(o);
		for (char c : ((String) o).toCharArray())
			sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 || c > 0x7e ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return "\"" + sb + "\"";
	}
}
