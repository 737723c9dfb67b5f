/*
 * Runs SlRestClient against an in-process HttpServer on a loopback port. Each test scripts the
 * server through static fields: answer sets the body and the sequence of statuses, _delayMillis
 * slows the reply, and the handler counts requests and keeps the last request's headers for
 * assertions. The handler runs on pool threads, so the scripted fields are volatile and the
 * counter is atomic. Tests must call answer first, because reset clears only the counter and the
 * delay.
 */
package com.draletix.rest.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

/**
 * How SlRestClient handles what a server answers, against a small server that answers the
 * statuses and body a test sets and counts requests.
 */
public class SlRestClientTest {

	private static HttpServer _server;
	private static final AtomicInteger _requests = new AtomicInteger();
	/**
	 * Answered in turn; the last one is repeated.
	 */
	private static volatile int[] _statuses;
	private static volatile String _body;
	private static volatile int _delayMillis;
	private static volatile Headers _lastHeaders;

	@BeforeClass
	public static void startServer() throws IOException {
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_server.setExecutor(Executors.newCachedThreadPool());
		_server.createContext("/", exchange -> {
			// The index is capped at the last entry. With statuses {503, 200}, request 0 gets 503
			// and request 1 and every later one get 200.
			int status = _statuses[Math.min(_requests.getAndIncrement(), _statuses.length - 1)];
			_lastHeaders = exchange.getRequestHeaders();
			try {
				// An interrupt ends the delay early and is ignored; the answer is still sent.
				Thread.sleep(_delayMillis);
			} catch (InterruptedException e) {
			}
			// A 407 carries a Basic challenge, so a client with proxy credentials can answer it on
			// its next request.
			if (status == 407) {
				exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"test\"");
			}
			byte[] bytes = _body.getBytes("UTF-8");
			// An empty body gives length 0, which HttpServer sends as a chunked body with no data.
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		_server.start();
	}

	@AfterClass
	public static void stopServer() {
		_server.stop(0);
	}

	@Before
	public void reset() {
		_requests.set(0);
		_delayMillis = 0;
	}

	private static void answer(String body, int... statuses) {
		_body = body;
		_statuses = statuses;
	}

	private static SlRestClientConfig config() {
		SlRestClientConfig config = new SlRestClientConfig();
		config.setServiceUrl("http://127.0.0.1:" + _server.getAddress().getPort());
		return config;
	}

	private static String connect(SlRestClientConfig config) {
		return new SlRestClient(config, "access", "secret").Connect("user", "pwd", "workspace", "deployment");
	}

	/**
	 * fail throws, so the trailing return null is never reached.
	 */
	private static SlRestServiceException connectFails(SlRestClientConfig config) {
		try {
			connect(config);
		} catch (SlRestServiceException e) {
			return e;
		}
		fail("Connect did not fail");
		return null;
	}

	@Test
	public void errorPageComesBackWithItsWholeBody() {
		String page = "<html>\n<h2>Global Page Error</h2>\n</html>";
		answer(page, 400);
		SlRestServiceException e = connectFails(config());
		assertEquals(400, e.getStatusCode());
		// The error page is not parsed: its whole text becomes both the message and the XML, and
		// the error type stays Unknown.
		assertEquals(page, e.getMessage());
		assertEquals(page, e.getXml());
		assertEquals("Unknown", e.getErrorType());
	}

	@Test
	public void serverErrorsAreRetriedUpToTheConfiguredCount() {
		answer("done", 503, 200);
		assertEquals("done", connect(config()));
		// 503 and then 200 takes two requests, so the default config retries a 5xx at least once.
		assertEquals(2, _requests.get());

		_requests.set(0);
		answer("busy", 503);
		SlRestClientConfig config = config();
		config.setMaxErrorRetry(1);
		SlRestServiceException e = connectFails(config);
		assertEquals(503, e.getStatusCode());
		assertEquals("Maximum number of retry attempts reached : 1", e.getMessage());
		// With at most one retry and a 503 every time, there is one first try plus one retry, and
		// then the failure with the count.
		assertEquals(2, _requests.get());
	}

	@Test
	public void otherStatusesFailAtOnce() {
		answer("missing", 404);
		assertEquals(404, connectFails(config()).getStatusCode());
		// A 404 is not retried: exactly one request reaches the server.
		assertEquals(1, _requests.get());
	}

	@Test
	public void emptySuccessfulAnswerComesBackEmpty() {
		answer("", 200);
		assertEquals("", new SlRestClient(config(), "access", "secret").Disconnect("session"));
	}

	/**
	 * The test server itself is set as the proxy, so requests reach it whatever the service URL
	 * is.
	 */
	private static SlRestClientConfig proxiedConfig() {
		SlRestClientConfig config = new SlRestClientConfig();
		config.setProxyHost("127.0.0.1");
		config.setProxyPort(_server.getAddress().getPort());
		return config;
	}

	@Test
	public void requestsGoThroughTheProxyWithTheUserAgent() {
		answer("proxied", 200);
		SlRestClientConfig config = proxiedConfig();
		assertEquals("proxied", connect(config));
		assertEquals(config.getUserAgent(), _lastHeaders.getFirst("User-Agent"));
	}

	@Test
	public void proxyGetsTheConfiguredCredentials() {
		answer("authenticated", 407, 200);
		SlRestClientConfig config = proxiedConfig();
		config.setProxyUserName("proxy-user");
		config.setProxyPassword("proxy-pass");
		assertEquals("authenticated", connect(config));
		// _lastHeaders holds the second request, the one sent after the 407, which carries the
		// credentials Base64-encoded as user:password.
		assertEquals("Basic " + Base64.getEncoder().encodeToString("proxy-user:proxy-pass".getBytes()),
				_lastHeaders.getFirst("Proxy-Authorization"));
	}

	@Test(expected = SlRestServiceException.class)
	public void slowServerFailsWithinTheSocketTimeout() {
		answer("late", 200);
		_delayMillis = 1000;
		SlRestClientConfig config = config();
		// The 100 ms read timeout is shorter than the 1000 ms delay, so the read times out and
		// surfaces as SlRestServiceException.
		config.setSocketTimeout(100);
		connect(config);
	}
}
