/*
 * Entry point that, on construction, publishes itself, the display and a new GameCanvas through
 * static fields, runs the canvas on its own thread and shows it; destroyApp winds the canvas down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet
extends MIDlet
{
	public static MainMidlet midlet = null;
	public static Display display = null;
	public static GameCanvas canvas = null;
	
	public MainMidlet()
	{
		super();
		midlet = this;
		display = Display.getDisplay(this);
		canvas = new GameCanvas(3,0);
		Thread canvasThread = new Thread(canvas);
		canvasThread.start();
		display.setCurrent(canvas);
	}
	
	protected final void startApp()
	throws MIDletStateChangeException
	{
	    
	}
	
	protected final void pauseApp()
	{
	    
	}
	
	protected final void destroyApp(boolean unconditional)
	throws MIDletStateChangeException
	{
		// The repaint is forced before the canvas's connection is stopped.
		canvas.screenState = 2;
		canvas.serviceRepaints();
		canvas.connection.running = false;
		canvas.connection.stop();
	    try
	    {
	        // Shutdown then waits two seconds; exceptions are ignored.
	        Thread.sleep(2000L);
	    }
	    catch(Exception ex) { }
	}
}
