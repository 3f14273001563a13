/*
 * A local stand-in for the weather server's METAR station files, which can't be reached here.
 * It serves GET .../stations/<CODE>.TXT from the file <CODE>.TXT of a folder, with 200 and the
 * file's bytes, and anything else with 404. The app reaches it as its HTTP proxy
 * (http.proxyHost/http.proxyPort), so the request line carries the server's whole URL.
 *
 * java stubs/WeatherServer.java <port> <folder>
 */
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WeatherServer
{
	public static HttpServer start(int port, final File folder) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> answer(exchange, folder));
		server.start();
		return server;
	}

	static void answer(HttpExchange exchange, File folder) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		int status = 404;
		byte[] body = ("not found: " + path + "\n").getBytes("UTF-8");
		if (exchange.getRequestMethod().equals("GET") && path.matches(".*/stations/[^/]+\\.TXT"))
		{
			File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
			if (file.isFile())
			{
				status = 200;
				body = Files.readAllBytes(file.toPath());
			}
		}
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException
	{
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Weather server stand-in on localhost:" + args[0] + ", serving " + args[1]);
	}
}
