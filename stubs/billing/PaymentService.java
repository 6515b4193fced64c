import javax.microedition.lcdui.Display;

public final class PaymentService
{
	public static String errorMessage, linkInfo, msisdn, serviceText;
	public static String buildSmsText(int accountState, int a, int b) { return null; }
	public static long send(String text, Display display, GameCanvas canvas, int mode, boolean confirm) { return -1; }
}
