/*
 * Checks HttpHelper against a local HTTP server whose /echo path answers with the method, raw
 * query string and body, so each assertion sees exactly what was sent. The server starts once
 * before all tests and stops after them. The helper factory builds helpers from the server's
 * address. The tests cover URL setup, parameter order, charsets for query and response, forced
 * POST with a body, and null results on failure.
 */
package com.dormevan.web.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.EchoServer;

public class HttpHelperTest {

	private static HttpServer server;
	private static String host;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which the next line reads back.
		server = EchoServer.start(0);
		host = "127.0.0.1:"+server.getAddress().getPort();
		server.createContext("/latin1", ex -> {
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
			// Length 4 matches the four bytes of "café" in ISO-8859-1, where é is a single byte.
			ex.sendResponseHeaders(200, 4);
			ex.getResponseBody().write("café".getBytes("ISO-8859-1"));
			ex.close();
		});
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	private static HttpHelper helper(String path){
		HttpHelper helper = new HttpHelper();
		helper.init("http://"+host+path);
		return helper;
	}

	@Test
	public void initAddsSchemeAndTrims(){
		HttpHelper helper = new HttpHelper(HttpHelper.Method.GET);
		helper.init("  "+host+"/echo ");
		assertEquals("GET \n", helper.doSend());
	}

	@Test
	public void emptyUrlLeavesHelperUninitialized(){
		HttpHelper helper = new HttpHelper();
		helper.init("");
		assertNull(helper.append("a", "1"));
		assertNull(helper.doSend());
		assertNull(helper.doSendWithBody("body"));
	}

	@Test
	public void appendKeepsOrderAndReplacesRepeatedKey(){
		HttpHelper helper = helper("/echo");
		assertEquals("a=1", helper.append("a", "1"));
		assertEquals("a=1&b=x y", helper.append("b", "x y"));
		// Appending key a again changes its value but keeps it in first place in the query.
		assertEquals("a=3&b=x y", helper.append("a", "3"));
	}

	@Test
	public void getEncodesParametersInGivenCharset(){
		HttpHelper helper = helper("/echo");
		helper.setMethod(HttpHelper.Method.GET);
		helper.append("q", "é");
		helper.append("b", "x y");
		// In ISO-8859-1 é is the single byte E9, and the space is sent as +.
		assertEquals("GET q=%E9&b=x+y\n", helper.doSend("ISO-8859-1"));
	}

	@Test
	public void postSendsParametersInQueryString(){
		HttpHelper helper = helper("/echo");
		helper.append("q", "é");
		// With no setMethod call the helper sends POST, and the query is encoded in UTF-8, where é
		// is C3 A9.
		assertEquals("POST q=%C3%A9\n", helper.doSend());
	}

	@Test
	public void postReadsResponseByItsCharset(){
		assertEquals("café", helper("/latin1").doSend());
		assertEquals("café", helper("/latin1").doSendWithBody("body"));
	}

	@Test
	public void sendWithBodyAlwaysPostsAndDropsLineBreaks(){
		HttpHelper helper = helper("/echo");
		helper.setMethod(HttpHelper.Method.GET);
		helper.append("a", "1");
		assertEquals("POST a=1line1line2", helper.doSendWithBody("line1\nline2"));
	}

	@Test
	public void non200StatusReturnsNull(){
		HttpHelper helper = helper("/missing");
		assertNull(helper.doSend());
		helper.setMethod(HttpHelper.Method.GET);
		assertNull(helper.doSend());
		assertNull(helper.doSendWithBody("body"));
	}
}
