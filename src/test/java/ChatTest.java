import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.TextField;
import org.junit.Test;

/** The chat room: a line on each channel and a private line ride &msg= and come back into the history. */
public class ChatTest
{
	@Test
	public void chatOnEachChannelAndPrivateLine() throws Exception
	{
		Phone.inGame();
		final GameServer server = Phone.server;
		final GameServer.Chr hero = server.characters.get(1001), other = server.characters.get(1002);
		synchronized (server) {   // a team with 路人甲, so the team channel has someone to hear it
			server.join(hero, hero, other);
		}

		Phone.keys("##");
		assertEquals("聊天室", Phone.form().getTitle());
		Phone.type(0, "大家好");
		Phone.command("worldChatCommand");
		// The world prefix stays in the field; the guild channel drops it.
		TextField field = (TextField) Phone.form().get(0);
		assertEquals(".全.", field.getString());
		field.setString(field.getString() + "公会集合");
		Phone.command("guildChatCommand");
		Phone.type(0, "跟我走");
		Phone.command("teamChatCommand");
		Phone.type(0, "附近有人吗");
		Phone.command("localChatCommand");
		Phone.type(0, ".路人甲.hello");
		Phone.command("okCommand");

		final List<GameServer.Chat> said = new ArrayList<GameServer.Chat>();
		Phone.waitFor("five lines on the server", () -> {
			synchronized (server) {
				said.clear();
				for (GameServer.Chat l : server.chat)
					if (l.from == 1001)
						said.add(l);
				return said.size() == 5;
			}
		});
		Phone.request("r=12", "&msg=");
		assertLine(said.get(0), GameServer.WORLD, ".全.勇者", "大家好");
		assertLine(said.get(1), GameServer.GUILD, ".公会.勇者", "公会集合");
		assertEquals("勇者公会", said.get(1).guild);
		assertLine(said.get(2), GameServer.TEAM, ".队.勇者", "跟我走");
		assertEquals(1001, said.get(2).team);
		assertLine(said.get(3), GameServer.LOCAL, "勇者", "附近有人吗");
		assertLine(said.get(4), GameServer.PRIVATE, ".密.勇者", "hello");
		assertEquals(1002, said.get(4).to);

		// Every line comes back with a later reply and is shown in the chat room's history.
		final String[] shown = { ".全.勇者: 大家好", ".公会.勇者: 公会集合", ".队.勇者: 跟我走", "勇者: 附近有人吗", "**.密.勇者: hello" };
		GameCanvas.nextPollTime = 0;
		Phone.waitFor("the lines in the history", () -> {
			for (String s : shown)
				if (!GameCanvas.chatLines.contains(s + "\n") || GameCanvas.chatItem.getText().indexOf(s) < 0)
					return false;
			return true;
		});
		// The on-screen message log shows the private line too.
		boolean logged = false;
		for (int i = 0; i < Logger.messages.size(); i++)
			logged |= "**.密.勇者: hello".equals(((Logger) Logger.messages.elementAt(i)).text);
		assertTrue(logged);
	}

	static void assertLine(GameServer.Chat l, int channel, String speaker, String text)
	{
		assertEquals(channel, l.channel);
		assertEquals(speaker, l.speaker);
		assertEquals(text, l.text);
	}
}
