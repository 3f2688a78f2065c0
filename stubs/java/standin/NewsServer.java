package standin;

// Stands in for the app maker's news server (http://news.example/get_news_id.php), which cannot be
// had. It listens on port 80 of this machine (news.example is pointed here by stubs/hosts) and
// answers every request with its data, a JSON object holding first_news_id, last_news_id and
// latest_version: by default the file stubs/news.json.

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

public class NewsServer {
	private static final String DATA_FILE = "stubs/news.json";

	private final byte[] _answer;
	private final AtomicInteger _requestCount = new AtomicInteger();
	private HttpServer _server;

	public NewsServer() throws IOException {
		this(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
	}

	public NewsServer(String json) {
		_answer = json.getBytes(StandardCharsets.UTF_8);
	}

	public void start() throws IOException {
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		_server.createContext("/get_news_id.php", exchange -> {
			_requestCount.incrementAndGet();
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, _answer.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(_answer);
			}
		});
		_server.start();
	}

	public void stop() {
		_server.stop(0);
	}

	/** How many requests were answered since start. */
	public int getRequestCount() {
		return _requestCount.get();
	}
}
