import java.util.Vector;

public final class HttpClient
{
	public static int failCount;
	public static boolean keepSession, showStatus;
	public static String lastError;
	public Vector pendingRequests = new Vector();
	public Vector pendingResponses = new Vector();
	public volatile boolean running = true;

	public void send(String url) { }
	public byte[] getResponse() { return null; }
	public boolean isBusy() { return false; }
	public void stop() { }
}
