/*
 * Runs WebService.getHttpData against a JDK HttpServer on a free loopback port. The handler echoes
 * the URL-encoded form body as "got " plus the body. It answers 200 when the URL has no query and
 * 500 otherwise, so a test picks the status by adding ?x=1. On 200 the returned object's text is
 * the body with a trailing newline; on any other status it is a fail message carrying the code.
 */
package com.torrodor.tools;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The form POST the feedback sender rests on: the body on 200, a "Connection Fail" text otherwise. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebServiceTest {

	private HttpServer server;
	private String url;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/feedback.php", exchange -> {
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] body = ("got " + form).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			// The status depends only on whether the request URL has a query string.
			exchange.sendResponseHeaders(exchange.getRequestURI().getQuery() == null ? 200 : 500, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/feedback.php";
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void postsTheFormAndReturnsTheBody() {
		Object r = WebService.getHttpData(RuntimeEnvironment.getApplication(), url,
				new String[][] {{"model", "Lumora"}, {"userMsg", "a b&c"}});
		// Pairs are joined in array order with &, a space becomes + and & becomes %26. The
		// trailing newline is added by the reading side, since the handler sends none.
		assertEquals("got model=Lumora&userMsg=a+b%26c\n", r.toString());
	}

	@Test
	public void otherStatusGivesFailText() {
		Object r = WebService.getHttpData(RuntimeEnvironment.getApplication(), url + "?x=1",
				new String[][] {{"model", "Lumora"}});
		// The 500 response body is ignored; only the status code appears in the returned text.
		assertEquals("Connection Fail StatusCode 500", r);
	}
}
