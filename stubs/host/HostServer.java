package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the fleet host, the server that collects journals and configurations from the ATMs
 * and hands them tasks. It keeps everything under DATA_DIR: journal/{country}/{atm}/{date}.jrn,
 * config/{country}/{atm}.json, tasks.txt (queued tasks, one "{country}/{atm} TID AID KIND [FILE]"
 * a line), status.log, uploads/ (files uploaded by tasks) and files/ (packages that tasks
 * download). Offsets travel in base 36.
 *
 * Start: java stubs/host/HostServer.java PORT DATA_DIR (port 0 takes a free port; the first line
 * printed is the port).
 */
public class HostServer {
	private final Path data;
	private final HttpServer server;
	/** FILE of each task handed out, by TID */
	private final Map<String, String> taskFiles = new HashMap<>();

	public HostServer(int port, Path data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		HostServer host = new HostServer(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println(host.port());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String[] p = ex.getRequestURI().getPath().split("/");
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			boolean post = "POST".equals(ex.getRequestMethod());
			byte[] body = readAll(ex.getRequestBody());
			if (p.length == 6 && p[1].equals("atm") && p[2].equals("fm")) {
				String a = p[4], b = p[5];
				switch (p[3] + (post ? " POST" : " GET")) {
				case "cfg POST":
					write(data.resolve("config").resolve(a).resolve(b + ".json"), body);
					send(ex, 200, "{}".getBytes());
					return;
				case "r GET":
					send(ex, 200, nextTask(a + "/" + b).getBytes(StandardCharsets.UTF_8));
					return;
				case "s POST": {
					String rq = new String(body, StandardCharsets.UTF_8);
					String line = a + " " + b + " " + jsonString(rq, "status") + "\n" + jsonString(rq, "message") + "\n";
					write(data.resolve("status.log"), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
					send(ex, 200, "{}".getBytes());
					return;
				}
				case "u POST": {
					long len = store(data.resolve("uploads").resolve(q.get("f")), Long.parseLong(q.get("o"), 36), gunzip(body));
					send(ex, 200, ("{\"taskAtmStatus\":\"RUNNING\",\"offset\":" + len + "}").getBytes());
					return;
				}
				case "h POST": {
					Path f = q.containsKey("f") ? data.resolve("uploads").resolve(q.get("f")) : data.resolve("files").resolve(taskFiles.get(a));
					byte[] hash = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f));
					send(ex, 200, ("{\"taskAtmStatus\":\"" + (Arrays.equals(hash, body) ? "RUNNING" : "FAILED") + "\"}").getBytes());
					return;
				}
				case "d GET": {
					byte[] file = Files.readAllBytes(data.resolve("files").resolve(taskFiles.get(a)));
					int o = (int) Math.min(Long.parseLong(q.get("o"), 36), file.length);
					ex.getResponseHeaders().set("x-download", a + "-100-" + Integer.toString(o, 36) + "-" + Integer.toString(file.length, 36));
					send(ex, 200, Arrays.copyOfRange(file, o, Math.min(file.length, o + 65536)));
					return;
				}
				default:
				}
			} else if (p.length == 4 && p[1].equals("atm") && !post) {
				File[] files = data.resolve("journal").resolve(p[2]).resolve(p[3]).toFile().listFiles((d, n) -> n.endsWith(".jrn"));
				String rs = "{}";
				if (files != null && files.length > 0) {
					Arrays.sort(files);
					File newest = files[files.length - 1];
					rs = "{\"fileName\":\"" + newest.getName() + "\",\"offset\":" + newest.length() + "}";
				}
				send(ex, 200, rs.getBytes());
				return;
			} else if (p.length == 5 && p[1].equals("atm") && post) {
				String name = p[4] + ".jrn";
				long len = store(data.resolve("journal").resolve(p[2]).resolve(p[3]).resolve(name), Long.parseLong(q.get("o"), 36), gunzip(body));
				send(ex, 200, ("{\"fileName\":\"" + name + "\",\"offset\":" + len + "}").getBytes());
				return;
			}
			send(ex, 404, "not found".getBytes());
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Hands out, and removes, the first queued task of this ATM; "{}" when there is none. */
	private String nextTask(String atm) throws IOException {
		Path tasks = data.resolve("tasks.txt");
		if (!Files.exists(tasks)) {
			return "{}";
		}
		List<String> lines = new ArrayList<>(Files.readAllLines(tasks));
		for (int i = 0; i < lines.size(); i++) {
			String[] t = lines.get(i).trim().split("\\s+");
			if (t.length >= 4 && t[0].equalsIgnoreCase(atm)) {
				lines.remove(i);
				Files.write(tasks, lines);
				if (t.length > 4) {
					taskFiles.put(t[1], t[4]);
				}
				return "{\"tid\":" + t[1] + ",\"aid\":" + t[2] + ",\"taskKind\":\"" + t[3] + "\"" + (t.length > 4 ? ",\"kb\":\"" + t[4] + "\"" : "") + "}";
			}
		}
		return "{}";
	}

	/**
	 * Cuts the stored file to offset and appends the data, when offset is not past its length.
	 * Returns the stored length.
	 */
	private static long store(Path file, long offset, byte[] bytes) throws IOException {
		Files.createDirectories(file.getParent());
		try (RandomAccessFile f = new RandomAccessFile(file.toFile(), "rw")) {
			if (offset <= f.length()) {
				f.setLength(offset);
				f.seek(offset);
				f.write(bytes);
			}
			return f.length();
		}
	}

	private static void write(Path file, byte[] bytes, OpenOption... options) throws IOException {
		Files.createDirectories(file.getParent());
		Files.write(file, bytes, options);
	}

	private static byte[] gunzip(byte[] gz) throws IOException {
		return readAll(new GZIPInputStream(new ByteArrayInputStream(gz)));
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] b = new byte[16384];
		for (int n = is.read(b); n > 0; n = is.read(b)) {
			os.write(b, 0, n);
		}
		return os.toByteArray();
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<>();
		for (String kv : raw == null ? new String[0] : raw.split("&")) {
			int i = kv.indexOf('=');
			q.put(kv.substring(0, Math.max(i, 0)), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
		return q;
	}

	/** The string value of key in a flat JSON object, unescaped; "" when absent. */
	static String jsonString(String json, String key) {
		int i = json.indexOf("\"" + key + "\":\"");
		StringBuilder sb = new StringBuilder();
		for (i = i < 0 ? json.length() : i + key.length() + 4; i < json.length() && json.charAt(i) != '"'; i++) {
			char c = json.charAt(i);
			if (c == '\\') {
				c = json.charAt(++i);
				if (c == 'u') {
					c = (char) Integer.parseInt(json.substring(i + 1, i + 5), 16);
					i += 4;
				} else {
					c = c == 'n' ? '\n' : c == 'r' ? '\r' : c == 't' ? '\t' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
