/*
 * Stand-in for the cloud instance metadata service, for tests and tries on a machine that is no
 * cloud instance. It serves, on loopback only, the instance id it is started with at
 * /latest/meta-data/instance-id, and nothing else. Not part of the library.
 *
 * Run on its own: java stubs/aws/InstanceMetadata.java PORT INSTANCE_ID
 */
package aws;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class InstanceMetadata
{

	public static final String cInstanceIdPath = "/latest/meta-data/instance-id";

	/**
	 * Starts serving on the given loopback port (0 for a free one) and returns the running server.
	 */
	public static HttpServer start(int port, final String instanceId) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(cInstanceIdPath, exchange ->
		{
			byte[] body = instanceId.getBytes(StandardCharsets.UTF_8);
			boolean found = cInstanceIdPath.equals(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody())
			{
				if (found)
					out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("Instance metadata stand-in at http://127.0.0.1:" + server.getAddress().getPort() + cInstanceIdPath);
	}

}
