/*
 * Stand-in for the meditation server, which can't be had here. It answers the POST that
 * pl.mb.rozaniec.roz.Downloader sends (t = the date last stored for the language, lang) from
 * the sets in stubs/meditations, one file <lang>_<lpBase>.properties each (date, name and the
 * texts r1..r5, s1..s5, b1..b5, c1..c5):
 *   DATE@<newest date of that language>
 *   RNAG@<lpBase>@<date>@<name>, then for each mystery RPOZ@<letter>@<number>, its text, RPOZ-;
 *   then RNAG-, for each set of that language newer than t.
 * Start: java stubs/MeditationServer.java [port] [data folder]
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class MeditationServer {
	static final String[] LETTERS = { "r", "s", "b", "c" };

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File dir = new File(args.length > 1 ? args[1] : "stubs/meditations");
		HttpServer server = start(port, dir);
		System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/prayer/rosary_txt.php");
	}

	public static HttpServer start(int port, File dir) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			Map<String, String> form = new HashMap<>();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : body.split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
			}
			byte[] answer = answer(dir, form.getOrDefault("lang", ""), form.getOrDefault("t", "0")).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		return server;
	}

	static String answer(File dir, String lang, String t) throws java.io.IOException {
		TreeMap<Integer, Properties> sets = new TreeMap<>();
		File[] files = dir.listFiles((d, n) -> n.startsWith(lang + "_") && n.endsWith(".properties"));
		String newest = t;
		for (File f : files == null ? new File[0] : files) {
			Properties p = new Properties();
			try (InputStreamReader in = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
				p.load(in);
			}
			String name = f.getName();
			sets.put(Integer.parseInt(name.substring(lang.length() + 1, name.length() - ".properties".length())), p);
			if (p.getProperty("date").compareTo(newest) > 0) newest = p.getProperty("date");
		}
		StringBuilder sb = new StringBuilder("DATE@" + newest + "\n");
		for (Map.Entry<Integer, Properties> e : sets.entrySet()) {
			Properties p = e.getValue();
			if (p.getProperty("date").compareTo(t) <= 0) continue;
			sb.append("RNAG@").append(e.getKey()).append('@').append(p.getProperty("date")).append('@').append(p.getProperty("name")).append('\n');
			for (String letter : LETTERS) {
				for (int nr = 1; nr <= 5; nr++) {
					sb.append("RPOZ@").append(letter).append('@').append(nr).append('\n')
							.append(p.getProperty(letter + nr, "")).append("\nRPOZ-\n");
				}
			}
			sb.append("RNAG-\n");
		}
		return sb.toString();
	}
}
