import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Asynchronous HTTP link to the game's server (GameCanvas.connection). send() queues a GET and
 * returns at once; one worker thread sends the queue in order and keeps each reply body, in order,
 * for getResponse(). A failed transfer gives the body {99, code}, shown as a network error by
 * GameCanvas.handlePacket: code 1 = exception (no connection, bad URL, read error), code 2 = HTTP
 * status not 200.
 */
public final class HttpClient implements Runnable
{
	public static int failCount;
	// Flags set by GameCanvas around the account screens.
	public static boolean keepSession, showStatus;
	public static String lastError;
	// URLs not yet finished (the one in flight stays first until its reply is kept)
	public Vector pendingRequests = new Vector();
	// reply bodies not yet taken
	public Vector pendingResponses = new Vector();
	public volatile boolean running = true;
	private Thread worker;

	public void send(String url)
	{
		synchronized (this)
		{
			if (!running)
			{
				return;
			}
			pendingRequests.addElement(url);
			if (worker == null)
			{
				worker = new Thread(this);
				worker.start();
			}
			notifyAll();
		}
	}

	public byte[] getResponse()
	{
		synchronized (this)
		{
			if (pendingResponses.isEmpty())
			{
				return null;
			}
			byte[] body = (byte[]) pendingResponses.elementAt(0);
			pendingResponses.removeElementAt(0);
			return body;
		}
	}

	public boolean isBusy()
	{
		synchronized (this)
		{
			return !pendingRequests.isEmpty() || !pendingResponses.isEmpty();
		}
	}

	public void stop()
	{
		synchronized (this)
		{
			running = false;
			pendingRequests.removeAllElements();
			notifyAll();
		}
	}

	public void run()
	{
		while (true)
		{
			String url;
			synchronized (this)
			{
				while (running && pendingRequests.isEmpty())
				{
					try
					{
						wait();
					}
					catch (InterruptedException e)
					{
					}
				}
				if (!running)
				{
					return;
				}
				url = (String) pendingRequests.elementAt(0);
			}
			byte[] body = fetch(url);
			synchronized (this)
			{
				if (!running)
				{
					return;
				}
				pendingResponses.addElement(body);
				pendingRequests.removeElementAt(0);
			}
		}
	}

	// One GET; the URL is used as given (a URL without a scheme fails in Connector.open).
	private static byte[] fetch(String url)
	{
		HttpConnection conn = null;
		InputStream in = null;
		try
		{
			conn = (HttpConnection) Connector.open(url);
			conn.setRequestMethod(HttpConnection.GET);
			int status = conn.getResponseCode();
			if (status != HttpConnection.HTTP_OK)
			{
				lastError = "HTTP " + status;
				failCount++;
				return new byte[] { 99, 2 };
			}
			in = conn.openInputStream();
			// the length may be -1: read until the end of the stream
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[512];
			int n;
			while ((n = in.read(buf)) != -1)
			{
				out.write(buf, 0, n);
			}
			failCount = 0;
			return out.toByteArray();
		}
		catch (Exception e)
		{
			lastError = e.toString();
			failCount++;
			return new byte[] { 99, 1 };
		}
		finally
		{
			try
			{
				if (in != null)
				{
					in.close();
				}
			}
			catch (Exception e)
			{
			}
			try
			{
				if (conn != null)
				{
					conn.close();
				}
			}
			catch (Exception e)
			{
			}
		}
	}
}
