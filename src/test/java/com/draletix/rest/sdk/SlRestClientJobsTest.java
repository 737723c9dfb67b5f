/*
 * Starts the decision service script in a child JVM on a free port and reads the URL it prints, so
 * every test talks to a live process over HTTP. Each test builds its own client and calls Connect
 * before Evaluate or Disconnect, because the service keeps open sessions in memory and refuses
 * other paths for unknown ones. The process lives for the whole class and is destroyed afterwards.
 */
package com.draletix.rest.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Connect, Evaluate and Disconnect against the stand-in service, started as the README starts it.
 */
public class SlRestClientJobsTest {

	private static final String ACCESS_KEY = "test-access";
	private static final String SECRET_KEY = "test-secret";

	private static Process _service;
	private static String _serviceUrl;

	@BeforeClass
	public static void startService() throws Exception {
		// Port "0" lets the service pick a free port. The script path is relative, so the tests
		// must run from the project root.
		_service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/RestService.java", "0", ACCESS_KEY, SECRET_KEY).redirectErrorStream(true).start();
		// readLine blocks until the service prints its first line. Because stderr is merged into
		// stdout, a startup error line would be read as the URL instead.
		_serviceUrl = new BufferedReader(new InputStreamReader(_service.getInputStream(), "UTF-8")).readLine();
	}

	@AfterClass
	public static void stopService() {
		_service.destroy();
	}

	/**
	 * The access key always stays right while the secret can vary, so a refusal can only come from
	 * the signature check.
	 */
	private static SlRestClient client(String secretKey) {
		SlRestClientConfig config = new SlRestClientConfig();
		config.setServiceUrl(_serviceUrl);
		return new SlRestClient(config, ACCESS_KEY, secretKey);
	}

	@Test
	public void connectThenEvaluateOneDocumentAndAnArray() {
		SlRestClient client = client(SECRET_KEY);
		String session = client.Connect("user", "pwd", "workspace", "deployment");
		assertFalse(session.isEmpty());
		// The service echoes the Documents array it found in reqData, so a single object coming
		// back inside brackets shows the client wrapped it. OperationId is echoed too: 2 and 3 are
		// what the client sent on its second and third calls.
		assertEquals("{\"OperationId\": 2, \"DecisionId\": \"decision\", \"Documents\": [{\"a\": 1}]}",
				client.Evaluate(session, "decision", "{\"a\": 1}"));
		assertEquals("{\"OperationId\": 3, \"DecisionId\": \"decision\", \"Documents\": [{\"a\": 1}, {\"b\": 2}]}",
				client.Evaluate(session, "decision", "[{\"a\": 1}, {\"b\": 2}]"));
	}

	@Test
	public void disconnectClosesTheSession() {
		SlRestClient client = client(SECRET_KEY);
		String session = client.Connect("user", "pwd", "workspace", "deployment");
		assertFalse(client.Disconnect(session).isEmpty());
		try {
			client.Evaluate(session, "decision", "{}");
			fail();
		} catch (SlRestServiceException e) {
			// Disconnect removed the session on the service, so Evaluate falls through to the "no
			// open session" branch and gets 404.
			assertEquals(404, e.getStatusCode());
		}
	}

	@Test
	public void wrongSecretIsRefused() {
		try {
			client("wrong-secret").Connect("user", "pwd", "workspace", "deployment");
			fail();
		} catch (SlRestServiceException e) {
			// The service checks the signature before it looks at the path, so a wrong secret gets
			// 403 even on connect.
			assertEquals(403, e.getStatusCode());
		}
	}
}
