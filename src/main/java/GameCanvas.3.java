import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

/**
 * Owns the network packet dispatch and the list menus built from server data. Most list state is
 * static and replaced on every matching packet.
 */
public final class GameCanvas  extends Canvas implements Runnable, CommandListener
{
	/**
	 * When this is 34, an error response gets the longer 6 s input delay.
	 */
	public int pendingChoice= -1;
	private GameState gameData =null;
	public static final String[] profileLabels =
	{
		"名称：", "派别：", "种族：", "性别：",  "联盟", "部落"
	};
	private static final Command okCommand =
		new Command(GameCanvas.commonLabels[0], Command.OK, 1);
	private static final Command cancelCommand =
		new Command(GameCanvas.commonLabels[1], Command.CANCEL, 1);
	static int menuState = 0;
	static StringItem infoItem = null;
	static TextField inputField = null;
	static StringBuffer textBuffer = new StringBuffer();
	int loopCount = 0;
	int frameCount = 0;
	int canvasWidth;
	int canvasHeight;
	NetConnection connection = new NetConnection();

	public static int serverTime;
	public static byte stateFlag;
	public static long lastInputTime;
	public static int inputKey;
	Player soundPlayer = null;
	int needCheckLevel = 0;

	public static int dialogState;
	public static int cachedInput1;
	public static int cachedInput2;

	int rollTries = 0;
	/** 各类列表的容器 */
	public static int[] equipSlots = null;
	public static String[] itemNames = null;
	public static String[] descList  = null;
	public static byte[] dataBlock = null;

	public static int currentMapId = 0;

	public static Hashtable mailTable;
	public static int focusIndex;
	public static int hoverIndex;
	/** 特殊物品容器 */
	public static String[] entryNames = null;
	public static String[] entryDescriptions = null;
	public static int[] entryIds = null;
	public static int entryCount = 0;
	/** 背包容器  */
	private static String[] bagNames = null;
	private static int[] actionOptions = null;
	byte[] bagFlags  = null;
	int[] bagValues = null;
	public static byte hudTheme;
	public static int[] mailIds;
	/** 按当前地形的遇敌概率判定是否遇敌 */
	final boolean rollEncounter()
	{
		// While the previous command is still in flight, the check is counted in rollTries and
		// made up on the next call.
		if (this.connection.isBusy() )
		{
			/** 使用命令队列时，如果前面的命令没有执行完毕则等待 */
			this.rollTries++;
			return false;
		}
		int tileType;
		// The top bit of a tile is masked off so the low 7 bits index encounterRates directly. The
		// table must cover every type 0..127 that a map uses.
		tileType= this.gameData.mapTiles[AppConfig.localPlayer.tileRow][AppConfig.localPlayer.tileCol] & 0x7F;
		byte base = this.gameData.encounterRates[tileType];
		boolean flag = false;
		int i = 0;
		// Rolls rollTries + 1 times against the same rate, so each check skipped while the
		// connection was busy gets its roll back. For example, two skipped checks at rate 10 give
		// three draws.
		while (i <= this.rollTries)
		{
			if (base > GameConfig.random(100) )
			{
				flag = true;
				break;
			}
			else
			{
				i = i + 1;
			}
		}
		this.rollTries = 0;
		// The rolls still happen while encounters are off, so rollTries is still consumed and only
		// the result is dropped.
		if (! (GameState.encountersOff) && flag)
			{
				return true;
			}
		return false;
	}
	byte[] buffer = null;
	/** 处理网络缓冲 */
	private int handlePacket() throws Exception
	{
		int result = 0;
		// The return value is the caller's next state. 0 means no change.
		int subCode = 0;
		ByteArrayInputStream disDataIn = new ByteArrayInputStream(this.buffer);
		DataInputStream dataIn = new DataInputStream(disDataIn);
		int code = dataIn.read();
		switch (code)
		{
			case 9 :
				readPageList(dataIn);
				break;
			case 12 :
				this.readStatusData(dataIn);
				readTimestamp(dataIn);
				if (GameCanvas.lastInputTime != 0L)
				{
					// The deadline is only pushed out when one is already set, since 0 means none.
					// The new value is now + 10 s + inputKey milliseconds.
					GameCanvas.lastInputTime = System.currentTimeMillis() + 10 * 1000 + GameCanvas.inputKey;
			}
			break;
	/*  --------------------------------角色数据--------------------------------------  */
		case 13 :
				byte[] serverLevel = null;
				byte[] mapIndex = null;
				Logger.reset();
				AppConfig.clearAll();
				readPlayerData(dataIn);
				short length = dataIn.readShort();
				if (length > 0)
				{
					serverLevel = new byte[length];
					dataIn.read(serverLevel, 0, length);
				}
				length = dataIn.readShort();
				if (length > 0)
				{
					mapIndex = new byte[length];
					dataIn.read(mapIndex, 0, length);
				}
				readTimestamp(dataIn);
				dataIn.close();
				dataIn = null;
				disDataIn.close();
				disDataIn = null;
				this.buffer = null;
				// Streams and the packet buffer are released before loadPacketData, so the raw
				// bytes are not held while the loaded data is built.
				loadPacketData(serverLevel, mapIndex);
				GameState.currentPlayer = AppConfig.localPlayer;
				break;

			/*  -----------------------------技能列表--------------------------  */
			case 16 :
				this.readSkillList(dataIn);
				/** 缓存技能使用情况 */
				subCode = 0xE00000 | GameState.activeId << 8 | GameConfig.skillIndex;
				if (GameConfig.skillIndex >= 0)
				{
					GameConfig.saveRecord(subCode, this.buffer);
				}
				break;
			case 20 :
				this.loadWithRestore(dataIn);
				this.readTimestamp(dataIn);
				if (GameConfig.skillIndex < -1)
				{
					lastInputTime = 0;
				}
				break;
			case 21 :
				serverTime = dataIn.readInt();
				this.readTimestamp(dataIn);
				break;
			case 23 :
				readEntryList(dataIn);
				break;
			case 27 :
				AppConfig.readMapObjects(dataIn);
				GameConfig.refreshMap();
				break;
			case 28 :
				this.readMoneyNotice(dataIn);
				break;
			/*  ---------------------------邮件列表--------------------------  */
			case 29 :
				this.readMailList(dataIn);
				break;
			case 31 :
			case 34 :
				// The outgoing queue is dropped before the error is recorded, so queued requests
				// are not sent after a failure response.
				Logger.outQueue.removeAllElements();
				serverTime = dataIn.readInt();
				dataIn.readByte();
				short errCode = dataIn.readShort();
				AppConfig.lastErrorCode = errCode;
				dataIn.readByte();
				this.readTimestamp(dataIn);
				// This checks pendingChoice, not the received code. Either code 31 or 34 gets the
				// 6 s delay when the pending choice is 34, otherwise 3 s.
				if (this.pendingChoice == 34)
				{

					lastInputTime = System.currentTimeMillis() + 6 * 1000;
						break;
				}
					lastInputTime = System.currentTimeMillis() + 3 * 1000;
					break;
			case 32 :
			case 37 :
				Logger.reset();
				this.readBattleResponse(dataIn);
				// The next state is 24 when a battle target is set, else 34 when statusId is -1,
				// else 21.
				if (GameConfig.battleTarget != -1)
				{
					result = 24;
				}
				else
					if (AppConfig.localPlayer.statusId == -1)
					{
						result = 34;
					}
					else
					{
						result = 21;
					}
				this.readTimestamp(dataIn);
				break;
			case 33 :
				int event = this.readMapState(dataIn);
				this.readTimestamp(dataIn);
				if (event == 0)
				{
					result = 23;
				}
				else
				{
					showNotice("动画" + event);
					result = 14;
				}
				break;
			case 35:
				showStatus("战斗结束");
				result = 14;
				break;
			case 36 :
				Dialog.current = readStatsMenu(dataIn);
				break;
			case 41 :
				readBagList(dataIn);
				break;
			/*  ---------------------------特殊物品--------------------------  */
			case 42 :
				readSpecialItems(dataIn);
				break;
			case 46 :
				readTimeData(dataIn);
				return 15;
			case 47 :
				result = 14;
				break;
			case 50 :
				this.readChallengeInfo(dataIn);
				break;
			case 51 :
				this.readChatMessage(dataIn);
				break;
			case 71 :
				this.readServerMessage(dataIn);
				break;
			default :
				/** 未知命令，显示网络错误码 */
				String msg = "网络" + code;
				// Code 99 keeps its own text. Any other unknown code is shown as its number, with
				// one extra byte appended when present.
				if (code == 99)
				{
					msg = "GPRS断流";
				}
				if (dataIn.available() > 0)
				{
					short errorCode = (short)dataIn.read();
					msg = msg + "_" + errorCode;
				}
				showNotice(msg);
				// Once NetConnection.failCount reaches 5, an unknown code returns state 12 instead
				// of 0.
				if (NetConnection.failCount >= 5)
				{
					result = 12;
				}
				break;
		}
		/** 关闭输入流 */
		GameConfig.closeQuietly(dataIn);
		GameConfig.closeQuietly(disDataIn);
		this.buffer = null;
		return result;
	}
	/** 接收并处理服务器发送过来的数据 */
	final int receivePacket()
	{
		this.buffer = this.connection.receive();
		if (this.buffer == null)
		{
			return 0;
		}
		if (this.buffer.length <= 0)
		{
			showNotice("网络不稳定");
			return 0;
		}
		// Only the first byte is checked here; handlePacket reads it again as its command code.
		if (this.buffer[0] == 19)
		{
			showError(commonLabels[9], null);
			this.buffer = null;
			return 5;
		}
		else
			if (this.buffer[0] == -111)
			{
				showError(commonLabels[9], null);
				this.buffer = null;
				return 5;
			}
		try
		{
			return handlePacket();
		}
		catch (Exception e)
		{
			showError(commonLabels[5], e);
			return 0;
		}
	}
	final void readPageList(DataInputStream dataIn) throws Exception
	{
		// The leading byte is skipped. count is a signed byte.
		dataIn.readByte();
		byte count = dataIn.readByte();
		int page= dataIn.readByte();
		int index = 0;
		AppConfig.pageIndex = page;
		int num ;
		// A page index above 0 adds a previous-page row. For example, page 0 with 5 entries gives
		// 7 rows: header, entries 1..5 and next page at 6.
		if (AppConfig.pageIndex > 0)
		{
			/** 第一页 当前页 + 前页和后页标记 */
			num = count + 3;
		}
		else
		{
			num = count + 2;
		}
		equipSlots = new int[num];
		itemNames = new String[num];
		descList= new String[num];
		dataBlock = new byte[num];
		if (count >= 1)
		{
			itemNames[0] = "";
			descList[0] = commonLabels[6];
			equipSlots[0] = -999;
			dataBlock[0] = -99;
			if (AppConfig.pageIndex > 0)
			{
				/* 上一页命令 */
				itemNames[1] = "";
				descList[1] = "上一页( " + page + " )";
				equipSlots[1] = -998;
				dataBlock[1] = -99;
			}
			/** 当前页的数据读取 */
			int value= AppConfig.pageIndex > 0 ? 2 : 1;
			while (index < count)
			{
				equipSlots[index + value] = dataIn.readInt();
				itemNames[index + value] = dataIn.readUTF();
				descList[index + value] = itemNames[index + value] + " " + dataIn.readUTF();
				dataBlock[index + value] = dataIn.readByte();

				index = index + 1;
			}
			/** 最后的是下一页命令。 */
			itemNames[num - 1] = "";
			// Page numbers are shown 1-based. Page index 2 shows previous as 2 and next as 4.
			descList[num - 1] = "下一页( " + (page + 2) + " )";
			equipSlots[num - 1] = -997;
			dataBlock[num - 1] = -99;
		}
		else
		{
			descList = new String[] { "没有人" };
			equipSlots = new int[] { -999 };
		}
		menuState = 18;
		Dialog.current = new Dialog(-1, -1, -1, -1, descList, null, -1, -1, -1, -1, null);
		/** 配置命令 */
		this.setSoftCommands(okCommand, cancelCommand);
	}
	final void readBagList(DataInputStream dataIn) throws Exception
	{
		byte num = dataIn.readByte();
		if (num <= 0)
		{
			bagNames = new String[] { "你没有寄存物品" };
			actionOptions = new int[] { -99 };
			menuState = 32;
			Dialog.current = new Dialog(-1, GameConfig.margin, -1, GameConfig.screenHeight -
				(GameConfig.margin << 1), bagNames, null, -1, -1, -1, -1, null);
			/** 激活菜单 */
			Dialog.current.activate(0);
			this.setSoftCommands(okCommand, cancelCommand);
			return;
		}
		// Slot 0 is the header with value -999999. Entry i sits at i + 1, and its action option is
		// its own position.
		bagNames = new String[num + 1];
		actionOptions = new int[num + 1];
		this.bagFlags = new byte[num + 1];
		this.bagValues = new int[num + 1];
		bagNames[0] = commonLabels[6];
		actionOptions[0] = -99;
		this.bagValues[0] = -999999;
		for (int i = 0; i < num; i++)
		{
			bagNames[i + 1] = dataIn.readUTF();
			this.bagValues[i + 1] = dataIn.readByte();
			this.bagFlags[i + 1] = dataIn.readByte();
			actionOptions[i + 1] = i + 1;
		}
		menuState = 32;
		Dialog.current = new Dialog(6, 6, GameConfig.screenWidth - 12, GameConfig.listHeight, bagNames, this.bagValues, -1, -1, -1, -1, null);
		/** 激活菜单 */
		Dialog.current.activate(0);
		this.setSoftCommands(okCommand, cancelCommand);
	}
	final void readMoneyNotice(DataInputStream dataIn) throws Exception
	{
		int value = dataIn.readInt();
		// Only a positive amount is deducted, but the message is always logged.
		if (value > 0)
		{
			AppConfig.money = AppConfig.money - value;
		}
		logMessage(dataIn.readUTF());
	}
	/* --------------------------------邮件列表---------------------------------  */
	final void readMailList(DataInputStream dataIn) throws Exception
	{
		// read() returns 0..255, or -1 at end of stream, which falls into the empty branch.
		// mailTable must already exist because clear() is called on it.
		int count= dataIn.read();
		GameCanvas.mailTable.clear();
		String[] mailTitles = null;
		String[] mailContent = null;
		GameCanvas.focusIndex = -1;
		boolean firstMail = true;
		GameCanvas.hoverIndex = -1;
		if (count <= 0)
		{
			mailTitles = new String[] { "无邮件" };
			mailIds = new int[] { -99 };
		}
		else
		{
			// Layout is header at 0, the 9983 entry at 1, mails at 2..count+1 and the 9984 entry
			// last. For example, 4 mails give 7 slots with mails at 2..5.
			mailTitles = new String[count+ 3];
			mailContent = new String[count + 3];
			mailIds = new int[count+ 3];
			mailTitles[0] = commonLabels[6];
			mailContent[0] = "总邮件数:" + count;
			mailIds[0] = -99;
			mailTitles[1] = commonLabels[11];
			mailContent[1] = commonLabels[11];
			mailIds[1] = 9983;
			mailTitles[count+ 2] = commonLabels[12];
			mailContent[count + 2] = commonLabels[12];
			mailIds[count + 2] = 9984;
			int index = 0;
			while (index < count)
			{
				int mailId = dataIn.readInt();
				String sender = dataIn.readUTF();
				String sendTime = dataIn.readUTF();
				String content = dataIn.readUTF();
				byte mailFlag = dataIn.readByte();
				byte protectFlag = dataIn.readByte();
				String detail = "发件人:" + sender + "\n" + "时间:" + sendTime + "\n" + "内容:" + content;
				mailTitles[index + 2] = (protectFlag == 1 ? "[保护]" : "") + sender;
				mailContent[index + 2] = detail;
				mailIds[index+ 2] = mailId;
				// The first mail seeds hoverIndex so the minimum search starts from a real id.
				// focusIndex ends as the largest id, hoverIndex as the smallest, and both are -1
				// with no mail.
				if (firstMail)
				{
					GameCanvas.hoverIndex = mailId;
					firstMail = false;
				}
				if (GameCanvas.focusIndex < mailId)
				{
					GameCanvas.focusIndex = mailId;
				}
				if (GameCanvas.hoverIndex > mailId)
				{
					GameCanvas.hoverIndex = mailId;
				}
				/* 缓存邮件 */
				byte[] mailData;
				mailData= GameConfig.packMail(mailId, sender, sendTime, content, mailFlag,
					protectFlag);
				GameCanvas.mailTable.put(new Integer(mailId), mailData);
				index = index + 1;
			}
		}
		menuState = 35;
		Dialog.current = new Dialog(-1, -1, -1, -1, mailTitles, null, -1, -1, -1, -1, mailContent);
		this.setSoftCommands(okCommand, null);
	}

	/*  -------------------------------------特殊物品-----------------------------------  */
	final void readSpecialItems(DataInputStream dataIn) throws Exception
	{
		byte count = dataIn.readByte();
		if (count > 0)
		{
			int total = count + 1;
			GameCanvas.entryNames = new String[total];
			GameCanvas.entryDescriptions = new String[total];
			GameCanvas.entryIds = new int[total];
			GameCanvas.entryNames[0] = GameCanvas.entryDescriptions[0] = commonLabels[6];
			GameCanvas.entryIds[0] = -95;
			int i= 1;
			while (i < total)
			{
				GameCanvas.entryNames[i] = dataIn.readUTF();
				GameCanvas.entryIds[i] = dataIn.readByte();
				GameCanvas.entryDescriptions[i] = dataIn.readUTF();
				i = i + 1;
			}
		}
		else
		{
			GameCanvas.entryNames = new String[] { "无特殊物品" };
			GameCanvas.entryIds = new int[] { -95 };
		}
		menuState = 38;
		Dialog.current = new Dialog(-1, -1, -1, -1, GameCanvas.entryNames, null, -1, -1, -1, -1, GameCanvas.entryDescriptions);
		this.setSoftCommands(okCommand, null);
	}
	/*  ---------------------显示缓存的邮件-----------------------  */
	final void showMailTable(Hashtable mailTable)
	{
		String[] titles = null;
		String[] contents = null;
		int mailCount = mailTable == null ? 0 : mailTable.size();
		if (mailTable == null || mailCount == 0)
		{
			titles = new String[] { "无邮件" };
			contents = null;
			mailIds = new int[] { -99 };
		}
		else
		{
			titles = new String[mailCount + 3];
			contents = new String[mailCount+3];
			mailIds= new int[mailCount+3];
			titles[0] = commonLabels[6];
			contents[0] = "总邮件数:" + mailCount;
			mailIds[0] = -99;
			titles[1] = commonLabels[11];
			contents[1] = commonLabels[11];
			mailIds[1] = 9983;
			titles[mailCount + 2] = commonLabels[12];
			contents[mailCount + 2] = commonLabels[12];
			mailIds[mailCount + 2] = 9984;
		byte[] currentMailInfo = null;
			int index =0;
		// Rows follow Hashtable enumeration order, not id or arrival order. focusIndex and
		// hoverIndex are left untouched here.
		Enumeration e = mailTable.elements();
			while (e.hasMoreElements())
			{
			currentMailInfo = (byte[])e.nextElement();
			int mailId = ((Integer)GameConfig.mailField(1, currentMailInfo)).intValue();
			int isProtected = ((Integer)GameConfig.mailField(6, currentMailInfo)).intValue();
			String sender = (String)GameConfig.mailField(2, currentMailInfo);
			titles[index + 2] = (isProtected == 1 ? "[保护]" : "") + sender;
			contents[index + 2] = GameConfig.mailText(currentMailInfo);
			mailIds[index + 2] = mailId;
			index = index + 1;
		}
		}
		menuState = 35;
		Dialog.current = new Dialog(-1, -1, -1, -1, titles, null, -1, -1, -1, -1, contents);
		this.setSoftCommands(okCommand, null);
	}
	/*  -------------------------------系统消息-------------------------------  */
	final void readServerMessage(DataInputStream dataIn) throws Exception
	{
		String msg = dataIn.readUTF();
		menuState = 34;
		Dialog.current = new Dialog(-1, -1, -1, -1, new String[]
			{
				commonLabels[6]
			}, null, -1, -1, -1, -1, new String[] { msg });
		this.setSoftCommands(okCommand, null);
	}

	final void readEntryList(DataInputStream dataIn) throws Exception
	{
		byte count = dataIn.readByte();
		// The table is rebuilt from this packet. Items are keyed by id, so a repeated id keeps the
		// last one, and the trailing int overrides the item's value.
		Item2.itemTable.clear();
		Item2 sourceItem = null;

		int i =0;
		while (i < count)
		{
			sourceItem = Item2.read(dataIn);
			sourceItem.value = dataIn.readInt();
			Item2.itemTable.put(new Integer(sourceItem.id), sourceItem);
			i = i + 1;
		}

		this.showBagItems(Item2.itemTable, 14, 0);
	}

	public final void readSkillList(DataInputStream dataIn) throws Exception
	{
		int i = 0;
		byte[] data = null;
		short size = dataIn.readShort();
		// Each skill record is exactly 12 bytes. A negative size throws when the array is created.
		data = new byte[12];
		Logger.entries = new Logger[size];
		Logger.ownerId = GameState.activeId;
		while (i < size)
		{
			GameConfig.readFully(dataIn, data, 0, 12);
			Logger skill = new Logger(data);
			Logger.entries[i]= skill;
		i++;
		}
		Logger.readExtra(dataIn);
		Logger.cursor = 0;
		// The snapshot is cast to byte, so more than 127 inventory items wraps around.
		Logger.itemCount = (byte)Item2.inventory.size();
		Logger.moneySnapshot = AppConfig.money;
		this.setSoftCommands(okCommand, null);
		Dialog.current = null;
		Dialog.selectedIndex = -1;
		menuState = 8;
	}
	/*  ---------------------组队、离队与决斗-----------------------------  */
	final int handleTeamAction(int menuGroupIdx, int itemGroupIdx)
	{
		// Returns -1 for bad arguments or any refusal, otherwise 0. Setting i to -1 stops the
		// remaining checks.
		if (menuGroupIdx <= 0 || itemGroupIdx <= 0)
			{
				return -1;
			}
			AppConfig player = null;
			int i = 0;
			if (menuGroupIdx == 32
				|| menuGroupIdx == 7)
			{
				player = AppConfig.findById(itemGroupIdx);
				if (player == null)
				{
					this.showNotice("对方不见了");
					i = -1;
				}
				if (i == 0)
				{
					if (!(AppConfig.localPlayer.isTeamMember()))
					{
						// When the target belongs to another leader's team, the join request goes
						// to that leader for both invite and join. No direct invite is then sent.
						if (player.leader != null
							&& player.leader != player)
						{
							if (!(AppConfig.localPlayer.canJoinTeam()))
							{
								this.showNotice("对方已经在队伍");
								i = -1;
							}
							if (i == 0)
							{
							Logger ml = new Logger((byte)7,AppConfig.localPlayer.id, player.leader.id);
							this.logMessage("正在加入[" + player.name + "]的队伍...");
							Logger.outQueue.addElement(ml);
								i = -1;
							}
						}
						if (i == 0)
						{
							if (menuGroupIdx == 32)
							{
								if (player.isTeamLeader())
								{
									this.showNotice("对方已经在队伍");
									i = -1;
								}
								if (i == 0)
								{
								this.logMessage("正在邀请[" + player.name + "]加入...");
								Logger ml = new Logger((byte)32,AppConfig.localPlayer.id, player.id);
									Logger.outQueue.addElement(ml);
								}
							}
							else
							{
								if (AppConfig.localPlayer.isTeamLeader() == false)
								{

									Logger ml = new Logger((byte)7,AppConfig.localPlayer.id, itemGroupIdx);
									this.logMessage("正在加入[" + player.name + "]的队伍...");
									Logger.outQueue.addElement(ml);
								}
								else
								{
									this.showNotice("队长不能加入其他队伍");
									i = -1;
								}
							}
						}
					}
					else
					{
						if (menuGroupIdx == 32)
						{
							this.showNotice("不是队长不能邀请");
							i = -1;
						}
						else
						{
							this.showNotice("你已在队伍中");
							i = -1;
						}
					}
				}
			}
			else
				if (menuGroupIdx == 33)
				{
					// A leader removes the target locally at once. A member asks its leader with
					// code 8 instead.
					if (AppConfig.localPlayer.isTeamLeader())
					{
						Logger ml = new Logger((byte)33,AppConfig.localPlayer.id, GameConfig.targetId);
						ml.state = 1;
						Logger.applyLocal(ml);
						Logger.outQueue.addElement(ml);
						this.logMessage("你和[" + GameConfig.targetName + "]离队");
					
					}
					else
					{
						if (AppConfig.localPlayer.leader == null)
						{
							this.showNotice("你不在队伍当中");
							return -1;
						}
						Logger ml = new Logger((byte)8,AppConfig.localPlayer.id,AppConfig.localPlayer.leader.id);
						Logger.outQueue.addElement(ml);
						this.lastInputTime = 0L;
						this.logMessage("正在发出离队通知");
					}
					// Bit 0x4 is cleared after any leave attempt that got this far.
					if ((AppConfig.localPlayer.flags & 0x4) != 0)
					{
						AppConfig.localPlayer.flags &= ~4;
					}
				}
			else
				if (menuGroupIdx == 11)
				{

					if (AppConfig.localPlayer.isTeamMember())
					{
						this.showNotice("队伍中只有队长才能决斗");
						return -1;
					}
					player= AppConfig.findById(itemGroupIdx);
					if (player == null)
					{
						this.showNotice("对方不见了");
						return -1;
					}
					// Players who share the same non-null leader are teammates and cannot duel.
					if (AppConfig.localPlayer.leader != null
					&& player.leader == AppConfig.localPlayer.leader)
					{
						this.showNotice("不能跟队友决斗");
						return -1;
				}

					Logger ml = new Logger((byte)11,AppConfig.localPlayer.id, (short)-1, (short)0, itemGroupIdx);
					Logger.outQueue.addElement(ml);
					this.lastInputTime = 0L;
					this.logMessage("正在发出决斗通知:" + GameConfig.targetName);
				}
			return 0;

	}
	/** 玩家操作菜单的处理  */
	private int handleTradeAction(int menuId, int optionValue)
	{

		AppConfig player =null;
		switch (menuId)
		{
			case 49 :
				player = AppConfig.findById(optionValue);
				if (player == null)
				{
					this.showNotice("对方不见了");
					break;
				}
				this.showPlayerInfo(player);
				return 0;
			case 53 :
				player = AppConfig.findById(optionValue);
				// A stall can only be opened on a player whose flags have bit 0x80 set.
				if (player != null && (player.flags & 0x80) != 0)
				{
					GameConfig.stallOwnerId = player.id;
					this.requestStall(GameConfig.stallOwnerId);
					this.needCheckLevel = 15;
					return -95;
				}
				this.showNotice("对方没有摊位");
				break;
			case 55 :
				this.handleTeamAction(7, optionValue);
				break;
			case 57 :
				this.handleTeamAction(32, optionValue);
				break;
			case 90 :
				player = AppConfig.findById(optionValue);
				if (player != null)
				{
					Logger ml = new Logger((byte)15, GameConfig.localId, (short)10, (short)1, player.id);
					Logger.outQueue.addElement(ml);
					this.lastInputTime = 0L;
					this.needCheckLevel = 15;
					return -95;
				}
				this.showNotice("对方不见了");
			case 9977 :
				GameConfig.savedOption = optionValue;
				return menuId;
			case 9974 :
				GameConfig.savedTarget = optionValue;
				return menuId;
			case 10804 :
				this.handleTeamAction(11, optionValue);
				break;
			case 10806 :
				player = AppConfig.findById(optionValue);
				if (player == null)
				{
					this.showNotice("对方不见了");
					break;
				}
				this.openChat();
				/** 聊天 */
				inputField.setString("." + player.name + ".");
				break;
			case 10809 :
				this.handleTeamAction(33, optionValue);
				break;
			default :
				return menuId;
		}
		return -99;
	}
	
}
