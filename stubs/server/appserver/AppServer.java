// Stand-in for Saving Cents With Sense's app server, which can't be had here: on loopback, it serves
// the web app's files of a folder and the push messages of a file (one JSON object a line).
// Run as it is: java stubs/server/appserver/AppServer.java [PORT [FOLDER [MESSAGES]]]
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public class AppServer
{
	private static final Pattern UID = Pattern.compile("\"uid\"\\s*:\\s*\"([^\"]*)\"");

	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
			new File(args.length > 1 ? args[1] : "stubs/server/files"), new File(args.length > 2 ? args[2] : "stubs/server/messages.txt"));
		System.out.println("app server on localhost:" + server.getAddress().getPort());
	}

	public static HttpServer start(int port, File folder, File messages) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/json/revisions", exchange -> answer(exchange, 200, revisions(folder)));
		server.createContext("/json/file/", exchange ->
		{
			File file = new File(folder, path(exchange, "/json/file/"));
			if (file.isFile()) { answer(exchange, 200, Files.readAllBytes(file.toPath())); }
			else { answer(exchange, 404, new byte[0]); }
		});
		server.createContext("/json/register", exchange -> answer(exchange, 200, register(exchange)));
		server.createContext("/json/pull/", exchange -> answer(exchange, 200, pull(messages, path(exchange, "/json/pull/"))));
		server.start();
		return server;
	}

	// {file name: version} of every file in the folder, the version being a checksum of its content
	static byte[] revisions(File folder) throws IOException
	{
		StringBuilder json = new StringBuilder();
		for (File file : folder.listFiles(File::isFile))
		{
			CRC32 crc = new CRC32();
			crc.update(Files.readAllBytes(file.toPath()));
			json.append(json.length() == 0 ? "{" : ",").append('"').append(file.getName()).append("\":\"").append(Long.toHexString(crc.getValue())).append('"');
		}
		return (json.length() == 0 ? "{}" : json.append('}').toString()).getBytes(StandardCharsets.UTF_8);
	}

	// registers the device of the posted form and answers its new installation id
	static byte[] register(HttpExchange exchange) throws IOException
	{
		Map<String, String> device = new TreeMap<>();
		for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
		{
			String[] pair = field.split("=", 2);
			device.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
		}
		String id = UUID.randomUUID().toString();
		System.out.println("registered device " + device + " as " + id);
		return id.getBytes(StandardCharsets.UTF_8);
	}

	// the message that follows the one with this uid, the latest for "new", {} when there is none
	static byte[] pull(File messages, String uid) throws IOException
	{
		List<String> lines = new ArrayList<>();
		for (String line : Files.readAllLines(messages.toPath(), StandardCharsets.UTF_8))
		{
			if (!line.isBlank()) { lines.add(line); }
		}
		String next = "{}";
		if (uid.equals("new")) { next = lines.isEmpty() ? next : lines.get(lines.size() - 1); }
		else
		{
			for (int i = 0; i + 1 < lines.size(); i++)
			{
				Matcher m = UID.matcher(lines.get(i));
				if (m.find() && m.group(1).equals(uid)) { next = lines.get(i + 1); }
			}
		}
		return next.getBytes(StandardCharsets.UTF_8);
	}

	private static String path(HttpExchange exchange, String context)
	{
		return exchange.getRequestURI().getPath().substring(context.length());
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException
	{
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = exchange.getResponseBody()) { os.write(body); }
	}
}
