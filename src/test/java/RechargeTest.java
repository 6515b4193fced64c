import static org.junit.Assert.*;

import org.junit.Test;

/** Client recharge: the account form, the r=1 query, 充值, then the billing stand-in answers unpaid. */
public class RechargeTest
{
	@Test
	public void rechargeAnswersUnpaid() throws Exception
	{
		Phone.start();
		Phone.key('5');
		Phone.mainMenu(2);
		Phone.waitState(32);
		Phone.type(0, "test");
		Phone.command("okCommand");
		Phone.waitState(33);
		Phone.request("r=1", "&username=test", "&aID=2");

		// The dialog offers 充值 and 取消; 充值 sends the SMS, which stays unpaid.
		assertEquals(2, Phone.dialog().itemCount);
		Phone.choose(0);
		Phone.waitState(5);
		assertEquals(-1L, GameConfig.coinId);
		assertNotNull(GameCanvas.errorDialog);
		String shown = Phone.strings(GameCanvas.errorDialog, "texts")[0];
		assertEquals(PaymentService.errorMessage + "请到主菜单查看短信激活/充值方式", shown);
		assertEquals(1001, GameConfig.playerId);
		// Unpaid: the client never asks the server to verify a payment.
		for (String q : Phone.server.requests)
			assertFalse(q, q.contains("cID="));
	}
}
