/*
 * Each connection gets one response and is then closed. Only the request line is used: headers are
 * read past and any body is never read. Every quote is built from the newest day in quotes.csv,
 * not from live prices as the real services give.
 */
package chartservice;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Stand-in for the servers the app reads, none of which can be had here: the three quote services
 * (finance.google.com/finance/info, download.finance.yahoo.com/d/quotes.csv, hq.sinajs.cn/list=)
 * and the app's own chart service (www.chartservice.example), with its account answers, a licence
 * server that always refuses and a billing service that always answers unpaid.
 *
 * Every answer is computed from the request and a data folder:
 *   quotes.csv    symbol,company,exchange,date,open,high,low,close,volume (a line a trading day)
 *   screens/      the daily screen files, newest by name first
 *   accounts.txt  "device-id ANSWER [price price2]" lines
 * The app's URLs reach it unchanged through the JVM's http.proxyHost and http.proxyPort; it reads
 * the request line itself (the absolute URL) and listens on loopback only.
 *
 * Run: java stubs/server/chartservice/StubServer.java stubs/data [port]
 */
public class StubServer {
	final File data;
	final ServerSocket socket;
	/** The request lines' URLs, in the order they came. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	/** One trading day of a symbol. */
	static class Day {
		String symbol, company, exchange, date;
		double open, high, low, close;
		long volume;
	}

	public StubServer(File data, int port) throws IOException {
		System.setProperty("java.awt.headless", "true");
		this.data = data;
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this::serve, "stub-server");
		thread.setDaemon(true);
		thread.start();
	}

	public int port() {
		return socket.getLocalPort();
	}

	public void close() throws IOException {
		socket.close();
	}

	public static void main(String[] args) throws Exception {
		StubServer server = new StubServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("listening on 127.0.0.1:" + server.port());
		Thread.currentThread().join();
	}

	void serve() {
		while (!socket.isClosed()) {
			try (Socket client = socket.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
				String line = in.readLine();
				for (String header = line; header != null && header.length() > 0; header = in.readLine()) {
				}
				if (line == null) {
					continue;
				}
				String url = line.split(" ")[1];
				requests.add(url);
				Answer answer;
				try {
					answer = answer(url);
				} catch (Exception e) {
					answer = new Answer(500, "text/plain", e.toString());
				}
				OutputStream out = client.getOutputStream();
				out.write(("HTTP/1.1 " + answer.status + " X\r\nContent-Type: " + answer.type + "\r\nContent-Length: "
						+ answer.body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				out.write(answer.body);
				out.flush();
			} catch (IOException e) {
				// the connection or the socket closed; the loop ends when the socket is closed
			}
		}
	}

	static class Answer {
		final int status;
		final String type;
		final byte[] body;

		Answer(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		Answer(int status, String type, String text) {
			this(status, type, text.getBytes(StandardCharsets.UTF_8));
		}
	}

	static Answer text(String text) {
		return new Answer(200, "text/plain; charset=utf-8", text);
	}

	static final Answer NOT_FOUND = new Answer(404, "text/plain", "not found");

	Answer answer(String url) throws Exception {
		String path = url.replaceFirst("^https?://[^/]+", "");
		String query = path.contains("?") ? path.substring(path.indexOf('?') + 1) : "";
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		if (path.startsWith("/finance/info")) {
			return google(params.get("q"));
		} else if (path.startsWith("/d/quotes.csv")) {
			return yahoo(params.get("s"));
		} else if (path.startsWith("/list=")) {
			return sina(path.substring("/list=".length()));
		} else if (path.startsWith("/get_screen.php")) {
			return screen(params);
		} else if (path.startsWith("/data/mobile913/")) {
			File file = new File(data, "screens/" + new File(path.substring("/data/mobile913/".length())).getName());
			return file.isFile() ? new Answer(200, "text/plain", Files.readAllBytes(file.toPath())) : NOT_FOUND;
		} else if (path.startsWith("/gen_qchart.php")) {
			return chart(params);
		} else if (path.startsWith("/realtime_charts/")) {
			// RT_<symbol>_<frame>_<overlays>_<duration>_now.png
			String[] parts = path.substring("/realtime_charts/RT_".length()).split("_");
			return png(parts[0], parts.length > 3 ? parts[3] : "max");
		} else if (path.startsWith("/images/")) {
			// <date>_<screen id>_<SYMBOL>.png
			String name = path.substring("/images/".length()).replaceAll("\\.png$", "");
			return png(name.substring(name.lastIndexOf('_') + 1), "6m");
		} else if (path.startsWith("/retrieve_mobile_license_key.php")) {
			return text("FAIL||no licence is held for this device\n");
		} else if (path.startsWith("/check_mobile_license.php")) {
			return text("INVALID||licence key " + params.get("key") + " is not valid\n");
		} else if (path.startsWith("/process_zooz_payment.php")) {
			return text("FAIL||payment " + params.get("id") + " was not received\n");
		}
		return NOT_FOUND;
	}

	/** The days of each symbol, oldest first, keyed by the symbol upper-cased. */
	Map<String, List<Day>> quotes() throws IOException {
		Map<String, List<Day>> quotes = new HashMap<String, List<Day>>();
		for (String line : Files.readAllLines(new File(data, "quotes.csv").toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split(",");
			if (f.length < 9 || f[0].equals("symbol")) {
				continue;
			}
			Day day = new Day();
			day.symbol = f[0];
			day.company = f[1];
			day.exchange = f[2];
			day.date = f[3];
			day.open = Double.parseDouble(f[4]);
			day.high = Double.parseDouble(f[5]);
			day.low = Double.parseDouble(f[6]);
			day.close = Double.parseDouble(f[7]);
			day.volume = Long.parseLong(f[8]);
			quotes.computeIfAbsent(day.symbol.toUpperCase(Locale.ROOT), k -> new ArrayList<Day>()).add(day);
		}
		for (List<Day> days : quotes.values()) {
			days.sort((a, b) -> a.date.compareTo(b.date));
		}
		return quotes;
	}

	static Day last(List<Day> days) {
		return days.get(days.size() - 1);
	}

	static double previousClose(List<Day> days) {
		return days.size() > 1 ? days.get(days.size() - 2).close : last(days).open;
	}

	static String fmt(double value) {
		return String.format(Locale.ROOT, "%.2f", value);
	}

	static String signed(double value) {
		return (value >= 0 ? "+" : "") + fmt(value);
	}

	/** Google's exchange prefixes, as the app's googlofy writes them, to the app's suffixes. */
	static final Map<String, String> GOOGLE_SUFFIX = new HashMap<String, String>();
	static {
		GOOGLE_SUFFIX.put("US", "");
		GOOGLE_SUFFIX.put("TSE", ".TO");
		GOOGLE_SUFFIX.put("LON", ".L");
		GOOGLE_SUFFIX.put("ASX", ".AX");
		GOOGLE_SUFFIX.put("NSE", ".NS");
		GOOGLE_SUFFIX.put("SGX", ".SI");
	}

	Answer google(String q) throws IOException {
		Map<String, List<Day>> quotes = quotes();
		List<String> objects = new ArrayList<String>();
		for (String google_symbol : q == null ? new String[0] : q.split(",")) {
			String symbol = google_symbol.replaceFirst("^\\.", "^");
			String[] parts = google_symbol.split(":");
			if (parts.length == 2 && GOOGLE_SUFFIX.containsKey(parts[0])) {
				symbol = parts[1] + GOOGLE_SUFFIX.get(parts[0]);
			}
			List<Day> days = quotes.get(symbol.toUpperCase(Locale.ROOT));
			if (days == null) {
				continue;
			}
			Day day = last(days);
			String ticker = parts.length == 2 ? parts[1] : google_symbol;
			LocalDate date = LocalDate.parse(day.date);
			// The real feed's objects carry more fields, such as id and cp; only t, e, l, c and lt
			// are written here, and the time in lt is always 4:00PM whatever the day.
			objects.add("{\"t\":\"" + ticker + "\",\"e\":\"" + day.exchange + "\",\"l\":\"" + fmt(day.close) + "\",\"c\":\""
					+ signed(day.close - previousClose(days)) + "\",\"lt\":\""
					+ date.format(DateTimeFormatter.ofPattern("MMM d", Locale.ENGLISH)) + ", 4:00PM\"}");
		}
		if (objects.isEmpty()) {
			return new Answer(400, "text/plain", "no such symbol");
		}
		return text("// [\n" + String.join(",\n", objects) + "\n]\n");
	}

	Answer yahoo(String s) throws IOException {
		Map<String, List<Day>> quotes = quotes();
		StringBuilder out = new StringBuilder();
		// The real service chose its columns by the request's f parameter; here f is ignored and
		// every line has the same eight fields: close, the day's low-high range, percent change,
		// volume, date, a fixed 4:00pm, company and previous close.
		for (String symbol : s.split(",")) {
			List<Day> days = quotes.get(symbol.toUpperCase(Locale.ROOT));
			if (days == null) {
				// the eight fields, each N/A but the name, which holds the symbol
				out.append("N/A,\"N/A\",\"N/A\",N/A,\"N/A\",\"N/A\",\"").append(symbol).append("\",N/A\n");
				continue;
			}
			Day day = last(days);
			double previous = previousClose(days);
			LocalDate date = LocalDate.parse(day.date);
			out.append(fmt(day.close)).append(",\"").append(fmt(day.low)).append(" - ").append(fmt(day.high)).append("\",\"")
					.append(signed((day.close - previous) / previous * 100)).append("%\",").append(day.volume).append(",\"")
					.append(date.getMonthValue()).append('/').append(date.getDayOfMonth()).append('/').append(date.getYear())
					.append("\",\"4:00pm\",\"").append(day.company).append("\",").append(fmt(previous)).append('\n');
		}
		return text(out.toString());
	}

	Answer sina(String list) throws IOException {
		Map<String, List<Day>> quotes = quotes();
		StringBuilder out = new StringBuilder();
		for (String code : list.split(",")) {
			// sz000001 is 000001.SZ, sh600000 is 600000.SS
			String symbol = code.substring(2) + (code.startsWith("sz") ? ".SZ" : ".SS");
			List<Day> days = quotes.get(symbol.toUpperCase(Locale.ROOT));
			out.append("var hq_str_").append(code).append("=\"");
			if (days != null) {
				Day day = last(days);
				List<String> f = new ArrayList<String>(Arrays.asList(day.company, fmt(day.open), fmt(previousClose(days)),
						fmt(day.close), fmt(day.high), fmt(day.low), fmt(day.close - 0.01), fmt(day.close + 0.01),
						String.valueOf(day.volume), fmt(day.volume * day.close)));
				// The real list carries the market's actual five bids and asks; these ten levels
				// are made up, a cent apart around the close, with volumes taken from the day's
				// volume, e.g. 1,000,000 gives 500,000 at the first bid and 90,900 at the fifth
				// ask.
				for (int level = 0; level < 10; level++) {
					// five bid levels below the price, then five ask levels above it: volume, price
					double step = 0.01 * (level < 5 ? -(level + 1) : level - 4);
					f.add(String.valueOf(day.volume / 100 / (level + 2) * 100));
					f.add(fmt(day.close + step));
				}
				f.add(day.date);
				// The real service gives the time of the last trade; here it is always 15:00:00.
				f.add("15:00:00");
				f.add("00");
				out.append(String.join(",", f));
			}
			out.append("\";\n");
		}
		return text(out.toString());
	}

	/** The device's line of accounts.txt split on spaces, or null for a device not listed. */
	String[] account(Map<String, String> params) throws IOException {
		String did = String.valueOf(params.get("did")).replaceFirst("^android\\|", "");
		File file = new File(data, "accounts.txt");
		if (file.isFile()) {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				String[] f = line.trim().split("\\s+");
				if (f.length > 1 && f[0].equals(did)) {
					return f;
				}
			}
		}
		return null;
	}

	/**
	 * token + sep + field, where the app drops the field's last character: the field ends with the
	 * line end, and a price pair, where the answer has one, follows on the next line.
	 */
	static Answer accountAnswer(String[] account, String sep, String field) {
		String token = account == null ? "SUCCESS" : account[1];
		String prices = account != null && account.length > 3 ? sep + account[2] + sep + account[3] + "\n" : "";
		boolean with_field = token.matches("SUCCESS|ASK_PAY|UPDATE|ASK_REVIEW");
		return text(token + sep + (with_field ? field : "") + "\n" + prices);
	}

	Answer screen(Map<String, String> params) throws IOException {
		String[] names = new File(data, "screens").list();
		Arrays.sort(names, Collections.reverseOrder());
		int day = Integer.parseInt(params.get("day"));
		String[] account = account(params);
		if (account == null && (day < 0 || day >= names.length)) {
			return text("FAIL||no screens for day " + day + "\n");
		}
		return accountAnswer(account, "||", day >= 0 && day < names.length ? names[day] : "");
	}

	Answer chart(Map<String, String> params) throws IOException {
		String symbol = params.get("s");
		String[] account = account(params);
		if (account == null && !quotes().containsKey(symbol.toUpperCase(Locale.ROOT))) {
			return text("FAIL|no data for " + symbol + "\n");
		}
		String name = "RT_" + symbol.toLowerCase(Locale.ROOT).replace(".", "--") + "_" + params.get("f") + "_" + params.get("o")
				+ "_" + params.get("sd") + "_now.png";
		return accountAnswer(account, "|", name);
	}

	static final Map<String, Integer> DURATION_DAYS = new TreeMap<String, Integer>();
	static {
		DURATION_DAYS.put("1m", 21);
		DURATION_DAYS.put("3m", 63);
		DURATION_DAYS.put("6m", 126);
		DURATION_DAYS.put("1y", 252);
		DURATION_DAYS.put("2y", 504);
		DURATION_DAYS.put("3y", 756);
		DURATION_DAYS.put("5y", 1260);
	}

	/** The symbol's closes over the duration as one line on a plain background. */
	Answer png(String symbol, String duration) throws IOException {
		List<Day> days = quotes().get(symbol.replace("--", ".").toUpperCase(Locale.ROOT));
		if (days == null) {
			return NOT_FOUND;
		}
		int count = Math.min(days.size(), DURATION_DAYS.getOrDefault(duration, days.size()));
		List<Day> shown = days.subList(days.size() - count, days.size());
		double low = Double.MAX_VALUE, high = -Double.MAX_VALUE;
		for (Day day : shown) {
			low = Math.min(low, day.close);
			high = Math.max(high, day.close);
		}
		int width = 480, height = 300;
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(0x1E5AA8));
		g.setStroke(new BasicStroke(2));
		double range = Math.max(high - low, 0.01);
		for (int i = 1; i < shown.size(); i++) {
			g.drawLine(x(i - 1, shown.size(), width), y(shown.get(i - 1).close, low, range, height),
					x(i, shown.size(), width), y(shown.get(i).close, low, range, height));
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return new Answer(200, "image/png", out.toByteArray());
	}

	static int x(int i, int count, int width) {
		return 10 + (width - 20) * i / Math.max(count - 1, 1);
	}

	static int y(double close, double low, double range, int height) {
		return height - 10 - (int) ((height - 20) * (close - low) / range);
	}
}
