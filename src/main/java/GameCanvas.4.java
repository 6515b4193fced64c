import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Game screen that reads server updates and turns key codes and command codes into requests, menus
 * and queued log entries.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
    public int pendingChoice = -1;
    private GameState gameState = null;
    public static final String[] profileLabels = {
        "\u540d\u79f0\uff1a", "\u6d3e\u522b\uff1a", "\u79cd\u65cf\uff1a", "\u6027\u522b\uff1a", "\u8054\u76df", "\u90e8\u843d"
    };
    private static final Command okCommand = new Command(((GameCanvas) null).commonLabels[0], 4, 1);
    private static final Command cancelCommand = new Command(((GameCanvas) null).commonLabels[1], 3, 1);
    /**
     * chatCommands and the 65544-65551 key codes line up by position, so key 65544 uses element 0.
     */
    private static Vector chatCommands = new Vector();
    /**
     * Recent speakers, at most 8, oldest first.
     */
    private static Vector chatCommandLabels = new Vector();
    /**
     * itemNames3, itemIds and itemUnread are parallel lists of at most 10 entries and must always
     * change together.
     */
    private static Vector itemNames3 = new Vector();
    private static Vector itemIds = new Vector();
    private static Vector itemUnread = new Vector();
    /**
     * menuLabels and menuValues are parallel. Index 0 is a fixed entry whose value is -999.
     */
    private static String menuLabels[] = null;
    private static int menuValues[] = null;
    static int menuState = 0;

    Form form = null;
    static Form infoForm = null;
    static StringItem infoItem = null;
    static TextField inputField = null;
    static String inputText = "";
    static StringBuffer textBuffer = new StringBuffer();
    int pageIndex = 0;
    int iconStep = 0;
    int cursorX;
    HttpClient connection = new HttpClient();
    byte buffer[] = null;
    public static int serverTime;
    public static long lastInputTime;
    public static int inputKey;
    int lastEvent = 0;
    public static int counter;
    public static int counterC;
    int loadState = 0;
    public static int equipSlots[];
    public static String itemNames[];
    public static String descList[];
    public static byte dataBlock[];
    public static int currentMapId;
    public static int currentRegion;
    public static int listMode;
    public static String[] entryDescriptions;
    public static int entryCount;
    int bagValues[];

    int newMailCount = 0;
    public Form helpForm = null;
    public TextField nameField = null;
    public TextField contentField = null;
    public Form itemForm = null;
    public TextField amountField = null;
    public TextField challengerField = null;
    public TextField portField = null;
    public static final String mainMenuItems[];
    public static final String exitMenuLabels[];
    public static final String accountMenuLabels[];
    public static final String commandMenu[];
    public static final String guildMenuLabels[];

	final boolean applyItemAction(int actionType, Item2 item, byte slot)
	{
		Logger mail = null;
		Logger mail2 = null;
		int count = 0;
		switch(actionType)
		{
		// amount taken: the whole stack for 10787, ten for 10800, one for 10801
		case 10787:
			// With a stack of 25 this gives 15, the next two cases raise it to 24 and then 25, so
			// the whole stack is taken. Ten and one come from the same fall-through.
			count = item.count - 10;
			// fall through
		case 10800:
			count += 9;
			// fall through
		case 10801:
			count++;
			// A stack smaller than the amount is refused before any log entry is built or the
			// count is changed.
			if(item.count - count < 0)
				return false;
			// The logged value is the negative of the amount removed.
			mail = new Logger((byte)15, GameConfig.playerId, (short)5, (short)slot, -count);
			item.count -= count;
			break;

		case 10802:
			if(AppConfig.currentBattle.canUse(item))
			{
				mail = new Logger((byte)15, GameConfig.playerId, (short)4, (short)slot, -1);
				item.count--;
				break;
			}
			GameConfig.lastError = "\u4e0d\u80fd\u4f7f\u7528: " + item.name;
			return false;

		case 10803:
			if(AppConfig.currentBattle.canUse(item) || AppConfig.currentBattle.canEquip(item.kind, slot))
			{
				Item2 equipped = AppConfig.currentBattle.equippedOn(item);
				if(equipped != null)
				{
					// When the item found is this very item, only the entry for this slot is
					// logged.
					if(equipped != item)
                        mail2 = new Logger((byte)15, GameConfig.playerId, (short)6, (short)equipped.slot, 0);
					mail = new Logger((byte)15, GameConfig.playerId, (short)6, (short)slot, 0);
					break;
				} else
				if("skillmax".equals(GameConfig.lastError))
				{
					// lastError is cleared so the marker is not reported a second time.
					showErrorNote("\u6280\u80fd\u4e0d\u80fd\u8d85\u8fc75\u4e2a");
					GameConfig.lastError = "";
					break;
				}
				showErrorNote("\u4e0d\u80fd\u88c5\u5907:" + item.name);
				break;
			}
			GameConfig.lastError = "\u4e0d\u80fd\u88c5\u5907";
			return false;

		default:
			GameConfig.lastError = "itemHandler unknown action: " + actionType;
			return false;
		}
		// The entry for the other equipped item goes into the outbox ahead of the entry for this
		// slot.
		if(mail2 != null)
			Logger.outbox.addElement(mail2);
		if(mail != null)
			Logger.outbox.addElement(mail);
		// The bag is keyed by the slot boxed as an Integer. A spent stack is dropped so it is
		// never listed with zero count.
		if(item.count <= 0)
			Item2.bag.remove(new Integer(slot));
		return true;
	}

    private static void showNotice(String msg)
    {
        logMessage("[\u63d0\u793a] " + msg);
    }

    private static void showErrorNote(String msg)
    {
        logMessage("[\u9519\u8bef] " + msg);
    }

    private void readObjectList(DataInputStream in)
        throws Exception
    {
        // The queue is emptied first, so each update replaces the previous one.
        Logger.queue.removeAllElements();
        int updTime = in.readInt();
        AppConfig updInter[] = AppConfig.readUnits(in);
        in.readByte();
        int logCount = in.readInt();
        // Every log record is exactly 12 bytes. The one buffer is reused for all records.
        byte tmp[] = new byte[12];
        for(int i = 0; i < logCount; i++)
        {
            GameConfig.readFully(in, tmp, 0, 12);
            Logger logTmp = new Logger(tmp);
            Logger log = logTmp;
            if(log.type == 4 && log.sub == 2)
            {
                // the target and value fields pack the indexes of five units
                byte b1 = (byte)(log.target >> 24 & 255);
                byte b2 = (byte)(log.target >> 16 & 255);
                byte b3 = (byte)(log.target >> 8 & 255);
                byte b4 = (byte)(log.target & 255);
                byte b5 = (byte)(log.value >> 8 & 255);
                // The bytes are signed, so an index of 128 or more comes out negative and fails
                // the range check. For example, target 0x01020304 gives indexes 1, 2, 3 and 4. A
                // record with any bad index is dropped whole.
                if(!isUnitIndex(updInter, b1) || !isUnitIndex(updInter, b2) || !isUnitIndex(updInter, b3) || !isUnitIndex(updInter, b4) || !isUnitIndex(updInter, b5))
                    continue;
                log.refs = new AppConfig[5];
                log.refs[0] = updInter[b1];
                log.refs[1] = updInter[b2];
                log.refs[2] = updInter[b3];
                log.refs[3] = updInter[b4];
                log.refs[4] = updInter[b5];
                // target is rewritten to the first unit's id so the checks below compare against
                // that unit.
                log.target = log.refs[0].id;
            }
            // Records of types 2, 3 and 19 aimed at the player's own unit are skipped.
            if(log.target == AppConfig.currentBattle.id && (log.type == 2 || log.type == 3 || log.type == 19))
                continue;
            if(log.type == 11 && (log.target == GameConfig.playerId || AppConfig.currentBattle.team != null && log.target == AppConfig.currentBattle.team.id))
            {
                // The sequence id keeps the same type-11 record from being handled twice.
                if(GameConfig.currentSeq == log.id)
                    continue;
                GameConfig.currentSeq = log.id;
                lastEvent = 20;
                // index is bounds-checked before slots is read.
                if(Logger.index > 0 && Logger.index - 1 < Logger.slots.length && Logger.slots[Logger.index - 1].type == 11)
                    Logger.log.addElement(Logger.createEntry((byte)(Logger.index - 1), (byte)11, log.id));
            }
            if(log.target == AppConfig.currentBattle.id && log.type == 33 && log.flag == 1)
                continue;
            if(log.type == 7)
                log = new Logger((byte)32, log.param, log.target);
            Logger.enqueue(log);
        }

        // serverTime changes only after the whole list has been read. An exception part-way leaves
        // the old value.
        serverTime = updTime;
    }

    private static boolean isUnitIndex(AppConfig units[], int index)
    {
        // A null array is never a valid target.
        return units != null && index >= 0 && index < units.length;
    }

    final void addRecentName(String name)
    {
        // The search starts at 1, so a leading dot is passed over. ".a.Bob" splits at position 2
        // and keeps "Bob". A name with no later dot is ignored.
        int index = name.indexOf(".", 1);
        if(index < 0)
            return;
        name = name.substring(index + 1);
        if(name.equals(AppConfig.currentBattle.name) || name.equals("\u7cfb\u7edf"))
            return;
        if(!chatCommandLabels.contains(name))
        {
            // An existing name is neither added again nor moved. A new ninth name pushes out the
            // oldest.
            if(chatCommandLabels.size() >= 8)
                chatCommandLabels.removeElementAt(0);
            chatCommandLabels.addElement(name);
        }
    }

    final void addItemEntry(String name, String item)
    {
        // newMailCount counts entries whose unread flag is 0. Dropping the oldest unread entry
        // takes it back off so the counter stays in step.
        newMailCount++;
        if(itemNames3.size() >= 10)
        {
            if(((Integer)itemUnread.elementAt(0)).intValue() == 0)
                newMailCount--;
            itemNames3.removeElementAt(0);
            itemIds.removeElementAt(0);
            itemUnread.removeElementAt(0);
        }
        itemNames3.addElement(name);
        itemIds.addElement(item);
        itemUnread.addElement(new Integer(0));
    }

    private void readChatLine(DataInputStream in)
    {
        try
        {
            // A line is read only when bytes are waiting. I/O errors are printed rather than
            // thrown.
            if(in == null || in.available() <= 0)
                return;
            String line = in.readUTF();
            logMessage(line);
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    private void readStatusList(DataInputStream in)
        throws Exception
    {
        if(in.available() <= 0)
            return;
        // The count is a signed byte, so a value above 127 reads as negative and the loop does not
        // run.
        byte count = in.readByte();
        for(int i = 0; i < count; i++)
        {
            String speaker = in.readUTF();
            String message = in.readUTF();
            addRecentName(speaker);
            // substring(3) strips the three-character prefix. Private lines from anyone but the
            // player are also stored as entries.
            if(speaker.startsWith(".\u5bc6.") && !speaker.substring(3).equals(AppConfig.currentBattle.name))
                addItemEntry(speaker.substring(3), message);
            // A "%" speaker names an existing message. When one is found its text is replaced, and
            // the line is not logged.
            if(speaker.startsWith("%"))
            {
                int index = GameConfig.indexOf(speaker.substring(1));
                Logger entry = null;
                entry = index >= Logger.messages.size() ? null : (Logger)Logger.messages.elementAt(index);
                if(entry != null)
                {
                    entry.text = message;
                    continue;
                }
            }
            // A "#" message sets the speaker's unit label, and the shown message is rewritten.
            if(message.startsWith("#"))
            {
                AppConfig unit = AppConfig.findByName(speaker);
                if(unit != null)
                {
                    unit.label = message.substring(1).trim();
                    message = "\u6446\u8bbe\u644a\u4f4d " + unit.label;
                }
            }
            speaker = speaker + ": " + message;
            // The prefix check runs on the joined "speaker: message" string, which still starts
            // with the speaker.
            if(speaker.startsWith(".\u5bc6."))
                speaker = "**" + speaker;
            logMessage(speaker);
        }

    }

    final int showTargetMenu(AppConfig anchor, int range, String commands[])
    {
        // The search area is a square of side 2*range+1. Range 1 covers the 3x3 cells around the
        // anchor. Range -1 makes min exceed max, so only team members can appear.
        int minX = anchor.x - range;
        int minY = anchor.y - range;
        int maxX = anchor.x + range;
        int maxY = anchor.y + range;
        Vector candidates = new Vector();
        // Team members are added regardless of distance and listed ahead of nearby units.
        if(anchor.team != null && anchor.team.members != null)
        {
            Enumeration tm = anchor.team.members.elements();
            do
            {
                if(!tm.hasMoreElements())
                    break;
                AppConfig person;
                if((person = (AppConfig)tm.nextElement()) != anchor && !candidates.contains(person))
                    candidates.addElement(person);
            } while(true);
        }
        Enumeration e = AppConfig.units.elements();
        do
        {
            if(!e.hasMoreElements())
                break;
            AppConfig u;
            // Units with id below 1000 are never offered.
            if((u = (AppConfig)e.nextElement()) != anchor && u.id >= 1000 && u.x >= minX && u.x <= maxX && u.y >= minY && u.y <= maxY && !candidates.contains(u))
                candidates.addElement(u);
        } while(true);
        int n;
        if((n = candidates.size()) >= 1)
        {
            AppConfig _list[] = new AppConfig[n];
            candidates.copyInto(_list);
            menuLabels = new String[n + 1];
            menuValues = new int[n + 1];
            menuLabels[0] = commonLabels[6];
            menuValues[0] = -999;
            for(int j = 0; j < n; j++)
            {
                menuLabels[j + 1] = _list[j].name;
                menuValues[j + 1] = _list[j].id;
                String info = "";
                // A team tag replaces info. The flag tags after it are appended.
                if(!_list[j].isAlly() && _list[j].team != anchor.team)
                    info = "[\u961f]";
                if(anchor.team != null)
                {
                    if(_list[j] == anchor.team)
                        info = "[\u961f\u957f]";
                    else
                    if(anchor.team == _list[j].team)
                        info = "[\u961f\u53cb]";
                }
                if((_list[j].flags & 1) != 0)
                    info = info + "[\u6218]";
                if((_list[j].flags & 0x10) != 0)
                    info = info + "[\u89c2]";
                if((_list[j].flags & 0x80) != 0)
                    info = info + "[\u5e97]";
                if((_list[j].flags & 4) != 0)
                    info = info + "[\u64c2]";
                menuLabels[j + 1] = info + " " + menuLabels[j + 1];
            }

        } else
        {
            // With no candidates the menu keeps a single entry, which still carries the value
            // -999.
            menuLabels = (new String[] {
                "\u6ca1\u6709\u4eba"
            });
            menuValues = (new int[] {
                -999
            });
        }
        menuState = 3;
        Dialog.activeDialog = new Dialog(-1, -1, -1, -1, menuLabels, null, -1, -1, -1, -1, commands);
        setSoftCommands(okCommand, cancelCommand);
        // Always returns 0.
        return 0;
    }

    final void addAutoCommand(int key, int comp, Vector pending)
    {
        // No move is queued while a dialog is open, while flag 0x80 or 4 is set, or when canAct
        // refuses.
        if(!Logger.canAct(AppConfig.currentBattle) || Dialog.activeDialog != null || (AppConfig.currentBattle.flags & 0x80) != 0 || (AppConfig.currentBattle.flags & 4) != 0)
            return;
        int code = -1;
        switch(key)
        {
        default:
            break;

        case 50: // '2'
            code = 0;
            break;

        case 54: // '6'
            code = 1;
            break;

        case 56: // '8'
            code = 2;
            break;

        case 52: // '4'
            code = 3;
            break;
        }
        if(code < 0)
            return;
        // Action 2 only when stance already equals the key's code, canMove allows it, and
        // isLeader() is false. Every other case sends action 3.
        int action = !(AppConfig.currentBattle.stance == code && (gameState.canMove(AppConfig.currentBattle, (byte)code) && !AppConfig.currentBattle.isLeader())) ? 3 : 2;
        Logger cmd = new Logger((byte)action, AppConfig.currentBattle.id, code);
        Logger.enqueue(cmd);
        // Only a non-leader adds the command to pending, and only when key equals comp or the
        // action is 2.
        if(key == comp || action != 3)
        {
            if(!AppConfig.currentBattle.isLeader())
                pending.addElement(cmd);
        }
    }

    /**
     * Returns 0 normally, 15 after sending a request, and other codes for the caller to act on.
     */
    final int dispatchCommand(int key)
    {
        switch(key)
        {
        case 48: // '0'
        {
            // facing cycles -1, 0, 1, 2, 3 and then back to -1.
            AppConfig.currentBattle.facing++;
            if(AppConfig.currentBattle.facing >= 4)
                AppConfig.currentBattle.facing = -1;
            Logger cmd = new Logger((byte)19, GameConfig.playerId, AppConfig.currentBattle.facing);
            Logger.messages.addElement(cmd);
            break;
        }

        case 49: // '1'
            if(Dialog.activeDialog == null)
                showPlayerInfo(AppConfig.currentBattle);
            break;

        case 51: // '3'
            if((AppConfig.currentBattle.flags & 4) != 0 || Dialog.activeDialog != null)
                break;
            showInventory();
            break;

        case 53: // '5'
        {
            if(Dialog.activeDialog != null)
                break;
            if(!AppConfig.ready)
            {
                Logger.notify("\u8d44\u6599\u66f4\u65b0\u4e2d");
                break;
            }
            if((AppConfig.currentBattle.flags & 0x80) != 0)
            {
                GameConfig.returnMapId = GameConfig.playerId;
                sendShopRequest(GameConfig.returnMapId);
                return 15;
            }
            if((AppConfig.currentBattle.flags & 4) != 0)
            {
                GameConfig.returnRegion = GameConfig.playerId;
                sendGamblingRecord(GameConfig.returnRegion);
                return 15;
            }
            byte ban[] = GameConfig.pack(GameState.instance.posX, GameState.instance.posY, GameState.instance.direction);
            byte trap[] = gameState.queryMapAction(ban[0], ban[1]);
            // A map action whose third byte is 3 loads the map given by its fifth byte, except
            // when isLeader() is true.
            if(!AppConfig.currentBattle.isLeader() && trap != null && trap[2] == 3)
            {
                loadMapData(trap[4]);
                // 271 is returned when the map load left no slots.
                if(Logger.slots == null)
                    return 271;
                enterCancelState();
                break;
            }
            AppConfig con;
            if((con = AppConfig.findAt(ban[0], ban[1])) != null && (con.flags & 0x80) != 0)
            {
                GameConfig.returnMapId = con.id;
                sendShopRequest(GameConfig.returnMapId);
                return 15;
            }
            AppConfig big;
            if((big = AppConfig.findUnitAt(ban[0], ban[1])) != null && (big.flags & 4) != 0)
            {
                GameConfig.returnRegion = big.id;
                sendGamblingRecord(GameConfig.returnRegion);
                return 15;
            }
            showTargetMenu(AppConfig.currentBattle, 1, null);
            break;
        }

        case 55: // '7'
            currentMapId = 1;
            connection.request(requestPath(1));
            return 15;

        case 57: // '9'
            if(Dialog.activeDialog != null)
                break;
            GameConfig.selectedId = AppConfig.currentBattle.flags;
            showSettings(0, GameConfig.selectedId);
            setSoftCommands(okCommand, null);
            break;

        case 8995:
            openExtraMenu();
            break;

        case 9965:
            showRetreatMenu();
            break;

        case 9966:
            loadMapData(-90);
            return 15;

        case 9973:
            refreshView();
            return 15;

        case 9974:
            sendGamblingRecord(GameConfig.returnRegion);
            GameConfig.returnRegion = -1;
            return 15;

        case 9977:
            return 35;

        case 9978:
        {
            String string;
            if((string = amountField.getString()) != null && string.trim().length() > 0)
            {
                String string1;
                if((string1 = challengerField.getString()) == null || string1.trim().length() <= 0)
                    showFormError("\u4eba\u6570\u8bbe\u7f6e\u6709\u8bef", itemForm);
                int amount = -1;
                int members = -1;
                try
                {
                    amount = Integer.parseInt(string);
                }
                catch(Exception e)
                {
                    showFormError("\u91d1\u989d\u8bbe\u7f6e\u6709\u8bef", itemForm);
                }
                try
                {
                    members = Integer.parseInt(string1);
                }
                catch(Exception e)
                {
                    showFormError("\u4eba\u6570\u8bbe\u7f6e\u6709\u8bef", itemForm);
                }
                if(amount < 0)
                    showFormError("\u91d1\u989d\u8bbe\u7f6e\u6709\u8bef", itemForm);
                // Member counts from 1 to 5 and amounts of 0 or more are accepted.
                if(members <= 0 || members > 5)
                    showFormError("\u4eba\u6570\u8bbe\u7f6e\u6709\u8bef", itemForm);
                String description = portField.getString();
                // The fields are cleared before sending so the form is empty when shown again.
                amountField.setString("");
                challengerField.setString("");
                portField.setString("");
                sendMapMessage(Logger.newRequest(true), members, amount, description);
                // Flag 4 is set locally right after sending.
                AppConfig.currentBattle.flags |= 4;
                itemForm = null;
                MainMidlet.display.setCurrent(this);
                return 15;
            }
            showFormError("\u91d1\u989d\u8bbe\u7f6e\u6709\u8bef", itemForm);
            return 0;
        }

        case 9979:
            showDice();
            break;

        case 9980:
        {
            String options[] = {
                "\u5f00\u542f", "\u4e0d\u5f00\u542f"
            };
            String note = "\u8fdc\u7a0b\u4ed3\u5e93\u5c06\u6263\u53d6\u4e00\u4e2a\u4f20\u9001\u5377";
            String notes[] = {
                note, note
            };
            menuState = 40;
            Dialog.activeDialog = new Dialog(-1, -1, -1, -1, options, null, -1, -1, -1, -1, notes);
            setSoftCommands(okCommand, null);
            break;
        }

        case 9981:
            requestStats();
            return 15;

        case 9982:
        {
            String options[] = {
                commonLabels[6], "\u5bc6\u4fe1", "\u53d1\u90ae\u4ef6", "\u90ae\u4ef6\u7bb1", "\u6536\u90ae\u4ef6"
            };
            // The unread count is shown only when it is positive.
            if(newMailCount > 0)
                options[1] = "\u5bc6\u4fe1[" + newMailCount + "]";
            else
                options[1] = "\u5bc6\u4fe1";
            menuState = 37;
            Dialog.activeDialog = new Dialog(-1, -1, -1, -1, options, null, -1, -1, -1, -1, null);
            break;
        }

        case 9990:
            submitMessage();
            helpForm = null;
            contentField = null;
            nameField = null;
            break;

        case 9995:
            openSkillMenu();
            break;

        case 9996:
            currentMapId = 2;
            connection.request(requestPath(2));
            return 15;

        case 9998:
            scrollDown();
            break;

        case 9999:
            scrollUp();
            break;

        case 10787:
            if((AppConfig.currentBattle.flags & 4) != 0)
            {
                menuState = 43;
                if(!AppConfig.currentBattle.isLeader())
                    Dialog.activeDialog = new Dialog(-1, -1, -1, -1, exitMenuLabels, null, -1, -1, -1, -1, null);
                else
                    Dialog.activeDialog = new Dialog(-1, -1, -1, -1, accountMenuLabels, null, -1, -1, -1, -1, null);
            } else
            if((AppConfig.currentBattle.flags & 0x80) == 0)
            {
                menuState = 1;
                Dialog.activeDialog = new Dialog(-1, -1, -1, -1, commandMenu, null, -1, -1, -1, -1, null);
            } else
            {
                menuState = 13;
                Dialog.activeDialog = new Dialog(-1, -1, -1, -1, mainMenuItems, null, -1, -1, -1, -1, null);
            }
            setSoftCommands(okCommand, null);
            return 0;

        case 10794:
            // Hiding also discards bubbles already shown.
            GameState.bubblesHidden = !GameState.bubblesHidden;
            if(GameState.bubblesHidden)
                AppConfig.chatBubbles.removeAllElements();
            break;

        case 10800:
            showBag();
            break;

        case 10801:
        case 10802:
        case 10803:
            // Keys 10801 to 10803 map to quick slots 0 to 2.
            useQuickSlot(AppConfig.quickSlots[key - 10801]);
            break;

        case 10804:
            // Refused whenever isLeader() is true.
            if(AppConfig.currentBattle.isLeader())
            {
                showErrorNote("\u53ea\u6709\u961f\u957f\u624d\u80fd\u51b3\u6597");
                break;
            }
            GameConfig.pendingAction = 11;
            showTargetMenu(AppConfig.currentBattle, 1, new String[] {
                "\u548c\u8c01\u51b3\u6597?"
            });
            break;

        case 10805:
            if(Dialog.activeDialog != null)
                break;
            showTargetMenu(AppConfig.currentBattle, 5, null);
            break;

        case 10806:
            if((AppConfig.currentBattle.flags & 4) != 0)
                break;
            if((AppConfig.currentBattle.flags & 0x80) == 0)
            {
                showBagItems(Item2.bag, 12, 0);
                setSoftCommands(okCommand, null);
                break;
            }
            openShopEditor();
            break;

        case 10807:
            currentMapId = 7;
            menuState = 20;
            Dialog.activeDialog = new Dialog(-1, -1, -1, -1, guildMenuLabels, null, -1, -1, -1, -1, null);
            setSoftCommands(okCommand, cancelCommand);
            break;

        case 10808:
            AppConfig.ready = false;
            GameConfig.reset();
            showNotice("\u8d44\u6599\u66f4\u65b0\u4e2d");
            return 14;

        case 10809:
            if(AppConfig.currentBattle.team == null)
            {
                showErrorNote("\u4f60\u4e0d\u5728\u961f\u4f0d\u5f53\u4e2d");
                break;
            }
            if(AppConfig.currentBattle.canKick())
            {
                GameConfig.pendingAction = 33;
                showTargetMenu(AppConfig.currentBattle, -1, new String[] {
                    "\u8ba9\u54ea\u4e00\u4f4d\u79bb\u961f?"
                });
                break;
            }
            handleTeamAction(33, AppConfig.currentBattle.id);
            break;

        case 65536:
            sendChat();
            break;

        case 65539:
            MainMidlet.display.setCurrent(this);
            resetCommands();
            form = null;
            helpForm = null;
            contentField = null;
            nameField = null;
            break;

        // the next four prefix the typed text with a chat channel before sending
        case 65540:
            // Only non-blank text is filtered and prefixed. Blank text is passed to sendChat
            // unchanged.
            if(inputField != null && inputField.getString() != null && inputField.getString().trim().length() > 0)
                inputField.setString(".\u5168." + GameConfig.filterText(inputField.getString()));
            sendChat();
            break;

        case 65541:
            if(inputField != null && inputField.getString() != null && inputField.getString().trim().length() > 0)
                inputField.setString(".\u516c\u4f1a." + GameConfig.filterText(inputField.getString()));
            sendChat();
            break;

        case 65542:
            if(inputField != null && inputField.getString() != null && inputField.getString().trim().length() > 0)
                inputField.setString(".\u961f." + GameConfig.filterText(inputField.getString()));
            sendChat();
            break;

        case 65543:
            if(inputField != null && inputField.getString() != null && inputField.getString().trim().length() > 0)
                inputField.setString(GameConfig.filterText(inputField.getString()));
            sendChat();
            break;

        case 65544:
        case 65545:
        case 65546:
        case 65547:
        case 65548:
        case 65549:
        case 65550:
        case 65551:
        {
            // Keys 65544 to 65551 map to chatCommands 0 to 7. The label is put between dots ahead
            // of the typed text.
            String label = ((Command)chatCommands.elementAt(key - 65544)).getLabel();
            inputField.setString("." + label + "." + inputField.getString());
            sendChat();
            break;
        }

        default:
            break;
        }
        return 0;
    }
}
