// Stand-in for the points and password server (radarmap.example/points.php and
// strelka.example/getpwd.php), which is not available here: a small HTTP server that reads its
// points and accounts from a data file (stubs/points.csv). stubs/hosts points both names at
// this machine. Start it with: java -cp ... pointserver.PointsServer [port] [data file]
package pointserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.fileupload.MultipartStream;

public class PointsServer {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

	/** Points as "id,x,y,type,speed,dirtype,dir,comment", x the longitude and y the latitude. */
	private final List<String> points = new ArrayList<String>();
	/** Account to the upper-case hex SHA-1 of its password. */
	private final Map<String, String> accounts = new HashMap<String, String>();
	/** The up0.. parts received, as sent. */
	public final List<String> uploaded = new ArrayList<String>();
	private final HttpServer server;

	public PointsServer(int port, File data) throws IOException {
		for (String line : Files.readAllLines(data.toPath(), UTF8)) {
			if (line.startsWith("#account,")) {
				String[] f = line.split(",");
				accounts.put(f[1], f[2]);
			} else if (line.length() > 0 && !line.startsWith("#"))
				points.add(line);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/points.php", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange, points(readForm(exchange)));
			}
		});
		server.createContext("/getpwd.php", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String query = exchange.getRequestURI().getRawQuery();
				String account = URLDecoder.decode(query == null ? "" : query.replaceFirst("^ga0=", ""), "UTF-8");
				answer(exchange, accounts.containsKey(account) ? "The password was sent to " + account
						: "No account " + account);
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	String points(Map<String, String> form) {
		double x1 = Double.parseDouble(form.get("ltx")), x2 = Double.parseDouble(form.get("rbx"));
		double y1 = Double.parseDouble(form.get("lty")), y2 = Double.parseDouble(form.get("rby"));
		StringBuilder out = new StringBuilder();
		for (String point : points) {
			String[] f = point.split(",");
			double x = Double.parseDouble(f[1]), y = Double.parseDouble(f[2]);
			if (x >= Math.min(x1, x2) && x <= Math.max(x1, x2) && y >= Math.min(y1, y2) && y <= Math.max(y1, y2))
				out.append(point).append('\n');
		}
		StringBuilder uuids = new StringBuilder();
		for (int i = 0; form.containsKey("up" + i); i++) {
			String part = form.get("up" + i);
			uploaded.add(part);
			uuids.append(uuids.length() > 0 ? "," : "").append(part.split(",", -1)[7]);
		}
		if (uuids.length() > 0)
			out.append("#RLOADED=").append(uuids).append('\n');
		String pwd = accounts.get(form.get("ga0"));
		if (pwd != null && pwd.equals(form.get("pwd")))
			out.append("#REG=1\n");
		return out.toString();
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] boundary = type.replaceFirst(".*boundary=([^;]*).*", "$1").getBytes(UTF8);
		MultipartStream parts = new MultipartStream(exchange.getRequestBody(), boundary, 4096, null);
		boolean next = parts.skipPreamble();
		while (next) {
			Matcher name = PART_NAME.matcher(parts.readHeaders());
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			parts.readBodyData(body);
			if (name.find())
				form.put(name.group(1), new String(body.toByteArray(), UTF8));
			next = parts.readBoundary();
		}
		return form;
	}

	private static void answer(HttpExchange exchange, String text) throws IOException {
		byte[] body = text.getBytes(UTF8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		new PointsServer(args.length > 0 ? Integer.parseInt(args[0]) : 80,
				new File(args.length > 1 ? args[1] : "stubs/points.csv"));
	}
}
