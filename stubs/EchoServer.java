package stubs;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the server that HttpHelper calls, which can't be had here. On /echo it answers 200
 * with the request's method and raw query string on the first line, then the request body.
 * Run: java stubs/EchoServer.java 8080
 */
public class EchoServer {

	public static HttpServer start(int port) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/echo", ex -> {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write((ex.getRequestMethod()+" "+ex.getRequestURI().getRawQuery()+"\n").getBytes("UTF-8"));
			out.write(ex.getRequestBody().readAllBytes());
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			ex.sendResponseHeaders(200, out.size());
			OutputStream os = ex.getResponseBody();
			out.writeTo(os);
			os.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]));
		System.out.println("EchoServer on http://127.0.0.1:"+args[0]+"/echo");
	}
}
