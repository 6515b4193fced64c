/*
 * Starts a loopback HTTP server on a free port, and the reply body is the request path without its
 * leading slash. "/slow" answers after 300 ms, "/missing" answers 404, and the root answers with
 * no body. Each test drives a fresh HttpClient, and next polls getResponse every 10 ms for up to 5
 * s, so it returns null if no reply came in that time.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of HttpClient: replies in order, busy until taken, the failure body, stopping. */
public class ConnectionRulesTest
{
	static HttpServer http;
	static String base;

	@BeforeClass
	public static void host() throws Exception
	{
		Phone.device(); // Connector
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			byte[] body = path.substring(1).getBytes("UTF-8");
			if (path.equals("/slow"))
				try { Thread.sleep(300); } catch (InterruptedException e) { }
			// A length of -1 tells HttpServer to send no body; that is the case for the root path.
			ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length == 0 ? -1 : body.length);
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		});
		http.start();
		base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	@AfterClass
	public static void down()
	{
		http.stop(0);
	}

	static byte[] next(HttpClient c) throws Exception
	{
		long end = System.currentTimeMillis() + 5000;
		byte[] b;
		while ((b = c.getResponse()) == null && System.currentTimeMillis() < end)
			Thread.sleep(10);
		return b;
	}

	@Test
	public void repliesComeInOrderAndKeepTheClientBusyUntilTaken() throws Exception
	{
		HttpClient c = new HttpClient();
		c.send(base + "slow");
		c.send(base + "b");
		c.send(base);
		assertTrue(c.isBusy());
		// The slow reply still arrives first, so replies come back in send order, not finish
		// order. The root reply is a zero-length array, not null.
		assertEquals("slow", new String(next(c)));
		assertEquals("b", new String(next(c)));
		assertEquals(0, next(c).length);
		assertFalse(c.isBusy());
	}

	@Test
	public void failuresGiveTheNetworkErrorBodyAndAreCounted() throws Exception
	{
		HttpClient c = new HttpClient();
		HttpClient.failCount = 0;
		c.send(base + "missing");
		// A 404 gives the body {99, 2}, and a URL with no scheme gives {99, 1}; both raise
		// failCount, and a later success resets it to 0.
		assertArrayEquals(new byte[] { 99, 2 }, next(c));
		c.send("wap.paystudio.example/game/ic?errorMsg=x"); // no scheme: never leaves the phone
		assertArrayEquals(new byte[] { 99, 1 }, next(c));
		assertEquals(2, HttpClient.failCount);
		c.send(base + "ok");
		next(c);
		assertEquals(0, HttpClient.failCount);
	}

	@Test
	public void stoppedClientSendsNothingMore() throws Exception
	{
		HttpClient c = new HttpClient();
		c.stop();
		// After stop, send neither makes the client busy nor yields a reply within 200 ms.
		c.send(base + "x");
		assertFalse(c.isBusy());
		Thread.sleep(200);
		assertNull(c.getResponse());
	}
}
