import javax.microedition.lcdui.Display;

/**
 * Stand-in for the SMS billing service, which is not part of this build. It builds the SMS text
 * but sends nothing and always answers unpaid: send() returns -1 with errorMessage set. Only a
 * test may make the next send() pay, through payNextWith(); no setting or start option can.
 */
public final class PaymentService
{
	public static String errorMessage, linkInfo = "stub", msisdn = "", serviceText;
	// set by payNextWith (tests only): the next send() returns nextCoinId
	private static boolean payNext;
	private static long nextCoinId;

	// "ma"+user activates an account that is not activated yet (accountState 0), "mm"+user
	// recharges points; a and b are not part of the text.
	public static String buildSmsText(int accountState, int a, int b)
	{
		return (accountState == 0 ? "ma" : "mm") + GameConfig.userName;
	}

	public static long send(String text, Display display, GameCanvas canvas, int mode, boolean confirm)
	{
		synchronized (PaymentService.class)
		{
			if (payNext)
			{
				payNext = false;
				errorMessage = null;
				return nextCoinId;
			}
		}
		errorMessage = "短信发送失败,";
		return -1;
	}

	// Tests only: the next send() returns coinId once, then sends answer unpaid again.
	static void payNextWith(long coinId)
	{
		synchronized (PaymentService.class)
		{
			nextCoinId = coinId;
			payNext = true;
		}
	}
}
