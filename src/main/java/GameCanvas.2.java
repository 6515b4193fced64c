import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * A canvas that routes keys and commands through the menu selected by menuState and drives server
 * polling.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public int pendingChoice = -1;
    private int keyState = 0;
    private int animationTick = 0;
    public static final String[] profileLabels = {"名称：", "派别：", "种族：", "性别：", "联盟", "部落"};
    private static final Command okCommand     = new Command(GameCanvas.commonLabels[0], Command.OK, 1);
    private static final Command cancelCommand = new Command(GameCanvas.commonLabels[1], Command.CANCEL, 1);
    private static Command backCommand   =
            new Command(GameCanvas.commonLabels[6], Command.CANCEL, 1);

    /**
     * These three vectors run in parallel: entry i of each describes the same mail entry,
     * addressed by activeSlot.
     */
    private static Vector itemNames3 = new Vector();
    private static Vector itemIds = new Vector();
    private static Vector itemUnread = new Vector();
    private static String[] menuLabels = null;
    private static int[] menuValues = null;
    private static String[] menuLabels2 = null;
    private static int[] itemCodes = null;
    private static int[] actionIds = null;

    /**
     * menuState chooses the handler in processInput. 0 means no menu is open.
     */
    static int  menuState   = 0;
    Form form = null;

    static Form infoForm       = null;
    static StringItem infoItem = null;
    static TextField inputField = null;
    static String inputText = "";
    static StringBuffer textBuffer =
            new StringBuffer();
    int pageIndex = 0;
    int iconStep = 0;
    int cursorX;
    int menuCursor;
    HttpClient connection = new HttpClient();
    byte[] buffer = null;
    public static int serverTime;
    public static Vector eventQueue;
    /**
     * Despite its name, this holds the earliest time of the next poll.
     */
    public static long lastInputTime;
    /**
     * This is the extra poll delay in milliseconds. It grows by 1000 per poll up to 10000.
     */
    public static int inputKey;
    /**
     * This holds an event that waits for the connection to become idle before it is returned.
     */
    int lastEvent = 0;
    public static int counter;
    public static int targetId;
    public static int counterC;
    public static int[] equipSlots;
    public static String[] itemNames;
    public static String[] descList;
    public static byte[] dataBlock;
    public static int currentMapId;
    public static int currentRegion;
    private static int[] selectIds;
    public static Hashtable mailTable;
    public static int focusIndex;
    public static int hoverIndex;
    public static String[] entryDescriptions;
    public static int[] entryIds;
    public static int entryCount;
    private static int[] equipIds;
    private static byte equipFlag;
    private static int[] actionOptions;
    byte[] stepValues;
    int[] stepCounts;
    /**
     * -1 means no mail slot is chosen.
     */
    int activeSlot = -1;
    int newMailCount = 0;
    public static int[] chatOptions;
    int exitCode = 26;
    public TextField nameField = null;
    public Form itemForm = null;
    public TextField amountField = null;
    public static final String[] mainMenuItems;
    public static final int[] mainMenuCodes;
    public static final int[] confirmCodes;
    public static final String[] exitMenuLabels;
    public static final String[] accountMenuLabels;
    public static final String[] commandMenu;
    public static final int[] systemMenuCodes;
    public static final int[] guildMenuCodes;
    public static int[] friendCodes;
    public static final String[] mailSubOptions;
    public static final int[] mailActions;
    public static final int[] memberActions;
    public static final int[] defaultIds;
    public static final String[] emptyMenu;
    public static final int[] boardOptions;
    public static final int[] promptOptions;
    public static final int[] levelCodes;
    public static final int[] bagMenuCodes;
    public static final int[] chatMenuCodes;
    public static final int[] remoteMenuCodes;

    /**
     * Handles a key or command for the current menu state, then runs the
     * periodic server polling and event processing.
     */
    final int processInput(int key) {
        int newEvent;
        Object object = null;

        // Check if there are new packets from the server to process
        if ((newEvent = receivePacket()) != 0) {
            return newEvent;
        }

        // The periodic update runs on every 100th tick. This method only reads animationTick.
        if (animationTick % 100 == 0) {
            Logger.periodicUpdate();
        }

        // Process pending network event once the connection is free
        if (lastEvent != 0) {
            if (connection.isBusy()) {
                sleepAtLeast(200L);
                return 0;
            } else {
                int nextEvent = lastEvent;
                lastEvent = 0;
                return nextEvent;
            }
        }
        switch (menuState) {
            case 1:
                key = mapCommandKey(key, Dialog.activeDialog, systemMenuCodes);
                break;
            case 3:
                key = mapCommandKey(key, Dialog.activeDialog, menuValues);
                if (key > 0) {
                    GameConfig.selectedId = key;
                    GameConfig.selectedName = menuLabels[Dialog.activeDialog.selectedIndex];
                    if (GameConfig.pendingAction > 0) {
                        handleTeamAction(GameConfig.pendingAction, GameConfig.selectedId);
                        // The pending team action is used once, and its selection is cleared so
                        // that a later pick from this menu is not sent as the same action.
                        GameConfig.pendingAction = 0;
                        GameConfig.selectedId = 0;
                        key = -99;
                    } else {
                        // selectedId and selectedName stay set so that state 4 can act on the
                        // chosen entry.
                        menuState = 4;
                        Dialog.activeDialog = new Dialog(-1, -1, -1, -1, emptyMenu, null, -1, -1, -1, -1, null);
                        return 0;
                    }
                }
                break;
            case 4:
                key = mapCommandKey(key, Dialog.activeDialog, boardOptions);
                if (key != 0) {
                    key = handleTradeAction(key, GameConfig.selectedId);
                }
                break;
            case 5:
                key = mapCommandKey(key, Dialog.activeDialog, promptOptions);
                break;
            case 6: {
                key = mapCommandKey(key, Dialog.activeDialog, itemCodes);
                if (key <= 0) {
                    break;
                }
                // Item codes in the menu are item ids offset by 1000, so code 1005 selects item 5.
                // The same offset is used in states 12, 14 and 30.
                GameConfig.selectedId = key - 1000;
                key = -999;
                GameConfig.selectedName = menuLabels2[Dialog.activeDialog.selectedIndex];
                // The dialog is cleared before showItemActions. When that call reports a follow-up
                // menu, the method returns 0 and the menu stays open in state 7.
                Dialog.activeDialog = null;
                boolean opt = showItemActions((Item2)
                        Item2.bag.get(new Integer(GameConfig.selectedId)),
                        GameConfig.selectedId);
                if (opt) {
                    menuState = 7;
                    return 0;
                }
                menuState = 0;
                Dialog.activeDialog = null;
                break;
            }
            case 7:
                key =
                        mapCommandKey(key, Dialog.activeDialog, actionIds);
                if (key <= 0) {
                    break;
                }
                applyItemCommand(key,
                        (Item2) Item2.bag.get(new Integer(GameConfig.selectedId)),
                        (byte) GameConfig.selectedId);
                GameConfig.statusFlag = -1;
                sendPendingRequests();
                key = -999;
                break;
            case 8:
                if (Dialog.activeDialog != null) {
                    Dialog.activeDialog.handleKey(key, keyState);
                }
                key = 0;
                if (Logger.currentIndex >= 0 && Logger.current != null) {
                    break;
                }
                menuState = 0;
                openMenu();
                break;
            case 12: {
                // While the sell form is shown, positive keys go to the soft-key handler and the
                // menu stays open.
                if (form != null) {
                    if (key <= 0) break;
                    handleSoftKey(key);
                    return 0;
                }
                key = mapCommandKey(key, Dialog.activeDialog, itemCodes);
                if (key <= 0) {
                    break;
                } else if (key == 65536) {
                    key = -99;
                    String content = Item2.encode(Item2.bag);

                    if (content == null || content.length() == 0) {
                        showError("没有物品销售");
                        break;
                    }
                    sendPasswordRequest(content);
                    AppConfig.player.flags |= 0x80;
                    content = "# " + AppConfig.player.name;
                    // The newline goes in only between entries, so the buffer never starts with a
                    // blank line.
                    if (textBuffer.length() > 0) {
                        textBuffer.append('\n');
                    }
                    textBuffer.append(content);
                    break;
                }
                GameConfig.selectedId = key - 1000;
                Item2 sold = Item2.findById(GameConfig.selectedId);
                // Items of kind 2 cannot be sold one by one, so the menu stays open.
                if (Item2.kindOf(sold.typeCode) == 2) {
                    return 0;
                }
                form = createSellForm(sold.name, sold.count, sold.price, sold.selectedCount,
                        AppConfig.player.name);
                form.addCommand(okCommand);
                form.addCommand(backCommand);
                form.setCommandListener(this);
                MainMidlet.display.setCurrent(form);
                return 0;
            }
            case 13:
                key = mapCommandKey(key, Dialog.activeDialog, mainMenuCodes);
                break;
            case 14: {
                key = mapCommandKey(key, Dialog.activeDialog, itemCodes);
                if (key <= 0) {
                    break;
                }
                // Buying from one's own shop just closes the menu.
                if (GameConfig.shopId == GameConfig.playerId) {
                    key = -99;
                    break;
                }
                GameConfig.selectedId = key - 1000;
                key = -99;

                Item2 boughtItem = (Item2) Item2.shop.get(new Integer(GameConfig.selectedId));
                if (boughtItem == null) {
                    showMessage("无效物品" + -1099);
                    break;
                }
                // Trades are throttled to one per 30 seconds. The clock is the time stored when a
                // buy request is sent below.
                if (System.currentTimeMillis() - AppConfig.lastTradeTime < 30000L) {
                    showMessage("买卖过于频繁,请稍候");
                    break;
                }

                GameConfig.selectedName = boughtItem.name;
                showBuyMenu(
                        "确认买入多少?\n" + boughtItem.name +
                                " 价值:" + boughtItem.price,
                        boughtItem.count);
                return 0;
            }
            case 15: { // buy the chosen amount from the shop
                if ((key = mapCommandKey(key, Dialog.activeDialog, equipIds)) == 0) {
                    break;
                }
                // A negative choice returns to the shop list in state 14 instead of buying.
                if (key < 0) {
                    showBagItems(Item2.shop, 14, 0);
                    return 0;
                }
                Item2 boughtItem = (Item2) Item2.shop.get(new Integer(GameConfig.selectedId));
                // The requested amount is clamped to the stock the shop holds.
                if (key > boughtItem.count) {
                    key = boughtItem.count;
                }
                long cost;
                // The product is taken in long so a large price times a count cannot wrap in int
                // arithmetic. For example, price 250 times 4 gives 1000, which is compared with
                // the player's money.
                if ((cost = (long) boughtItem.price * key) > AppConfig.money) {
                    key = -99;
                    showMessage("金钱不足");
                    break;
                }
                boughtItem.selectedCount = (byte) key;
                String data = Item2.encode(Item2.shop);
                String baseUrl = buildServerUrl((byte) 22, GameConfig.playerId);
                String url = baseUrl + "&shopID=" + GameConfig.shopId + "&d=" + data
                        + "&s=" + GameConfig.sessionId;
                connection.send(url);
                AppConfig.lastTradeTime = System.currentTimeMillis();
                key = -99;
                break;
            }
            case 16:
                if ((key = mapCommandKey(key, Dialog.activeDialog, chatOptions)) <= 0) {
                    break;
                }
                if (key == 10794) {
                    GameState.primaryOption = !GameState.primaryOption;
                    sendOptionChange(1, GameConfig.selectedId);
                    return 0;
                }
                // 10808 is checked apart from the 10800..10807 range below, which it lies outside.
                if (key == 10808) {
                    GameState.secondaryOption = !GameState.secondaryOption;
                    sendOptionChange(2, GameConfig.selectedId);
                    return 0;
                }
                if (key >= 10800 && key <= 10807) {
                    // toggle one of the flag bits starting at 0x100
                    int optionIndex = key - 10800 + 3;
                    // The shift binds looser than the subtraction, so this is 256 << (key -
                    // 10800). Keys 10800..10807 flip bits 0x100..0x8000 and send option indexes
                    // 3..10; for example, key 10803 flips 0x800 and sends option 6.
                    GameConfig.selectedId ^= 256 << key - 10800;
                    sendOptionChange(optionIndex, GameConfig.selectedId);
                    return 0;
                }
                // Code 65536 commits the edited flags, but only when they differ from the current
                // ones.
                if (key == 65536) {
                    key = -99;
                    if (GameConfig.selectedId == AppConfig.player.flags) {
                        break;
                    }
                    AppConfig.player.flags = GameConfig.selectedId;
                    saveFlags();
                    Logger.outQueue.addElement(new Logger((byte) 15, GameConfig.playerId, (short) 7,
                            (short) 0, AppConfig.player.flags));
                    // Zeroing the next-poll time makes the poll condition below true on the next
                    // call, so the queued message goes out at once instead of after the normal
                    // interval.
                    lastInputTime = 0L;
                }
                break;
            case 18: {
                // Index 0 maps to -99 and every other index maps to itself, so a choice is the
                // slot index.
                int[] menu2 = new int[equipSlots.length];
                menu2[0] = -99;
                for (int i = 1; i < menu2.length; i++) {
                    menu2[i] = i;
                }
                // A positive slot value opens the member menu. The values -998 and -997 request
                // the previous and next page.
                if ((key =
                                mapCommandKey(key, Dialog.activeDialog, menu2)) > 0 &&
                        key <= (equipSlots.length - 1) &&
                        equipSlots[key] > 0) {
                    currentRegion = key;
                    String[] menu = null;
                    // Only map ids 1, 2 and 7 build labels. Any other id leaves the menu null.
                    if (currentMapId == 1) {
                        menu = new String[4];
                        menu[0] =
                                commonLabels[6];
                        menu[1] =
                                commonLabels[10];
                        menu[2] = "删除好友";
                        menu[3] = "邮件";
                    } else if (currentMapId == 2) {
                        menu = new String[2];
                        menu[0] =
                                commonLabels[6];
                        menu[1] =
                                commonLabels[10];
                    } else if (currentMapId == 7) {
                        menu = new String[4];
                        menu[0] =
                                commonLabels[6];
                        menu[1] =
                                commonLabels[10];
                        menu[2] = "开除会员";
                        menu[3] = "升职降职";
                    }
                    menuState = 19;
                    Dialog.activeDialog = new Dialog(-1, -1, -1, -1, menu, null, -1, -1, -1, -1,
                            null);
                    setSoftCommands(okCommand, cancelCommand);
                    return 0;
                }
                if (key > 0 && key <= (equipSlots.length - 1) &&
                                   equipSlots[key] == -998) {
                    connection
                            .send(buildStypeUrl(currentMapId, AppConfig.currentPage - 1));
                    // lastEvent is held until the page request leaves the connection, per the
                    // check at the top of the method.
                    lastEvent = 15;
                    key = -95;
                    break;
                }
                if (key > 0 && key <= (equipSlots.length - 1) &&
                                   equipSlots[key] == -997) {
                    connection
                            .send(buildStypeUrl(currentMapId, AppConfig.currentPage + 1));
                    key = -95;
                    lastEvent = 15;
                }
                break;
            }
            case 19:
                if ((key = mapCommandKey(key, Dialog.activeDialog,
                        memberActions)) == 8995) {
                    openChat();
                    inputField.setString("." + itemNames[currentRegion] +
                            ".");
                    key = -95;
                }
                // The effect of results 99 and 98 depends on the map id saved when the member was
                // chosen. Both reset that id and the region afterwards.
                if (key == 99) {
                    if (currentMapId == 1) {
                        Logger.outQueue.addElement(new Logger((byte) 15, GameConfig.playerId, (short) 10,
                                (short) 2, equipSlots[currentRegion]));
                        lastInputTime = 0L;
                    } else if (currentMapId == 7) {
                        Logger.outQueue.addElement(new Logger((byte) 15, GameConfig.playerId, (short) 8,
                                (short) 3, equipSlots[currentRegion]));
                        lastInputTime = 0L;
                    }
                    currentMapId = 0;
                    currentRegion = 0;
                    lastEvent = 15;
                    key = -95;
                    break;
                }
                if (key == 98) {
                    if (currentMapId == 1) {
                        showMailForm(1);
                        nameField.setString(itemNames[currentRegion]);
                    } else if (currentMapId == 7) {
                        Logger.outQueue.addElement(new Logger((byte) 15, GameConfig.playerId, (short) 8,
                                (short) 20, equipSlots[currentRegion]));
                        lastInputTime = 0L;
                    }
                    currentMapId = 0;
                    currentRegion = 0;
                    lastEvent = 15;
                    key = -95;
                }
                break;
            case 20:
                switch ((key = mapCommandKey(key, Dialog.activeDialog, guildMenuCodes))) {
                    case -99:
                        lastEvent = 15;
                        key = -95;
                        break;
                    case 49:
                        connection.send(buildPageUrl(7));
                        lastEvent = 15;
                        key = -95;
                        break;
                    case 50:
                        openChat();
                        inputField.setString(".公会.");
                        key = -95;
                        break;
                    case 51:
                        openChat();
                        inputField.setString(".公会管理.改名 ");
                        key = -95;
                        break;
                    case 52:
                        openChat();
                        inputField.setString(".公会管理.公告 ");
                        key = -95;
                        break;
                    case 53:
                        connection.send(buildServerUrl((byte) 71, GameConfig.playerId) + "&s=" + GameConfig.sessionId);
                        key = -95;
                        break;
                    default:
                        break;
                }
                break;
            case 21: {
                if ((key = mapCommandKey(key, Dialog.activeDialog, defaultIds)) == 0) {
                    return 0;
                }
                // Ids strictly between the first and last entries of defaultIds filter the bag by
                // group. The last id shows the whole bag, and the first falls through and closes
                // the menu.
                if (key > defaultIds[0] && key < defaultIds[defaultIds.length - 1]) {
                    // show only the bag items of the chosen group
                    Hashtable hashtable = new Hashtable();
                    Enumeration enumeration = Item2.bag.elements();
                    while (enumeration.hasMoreElements()) {
                        Item2 item = (Item2) enumeration.nextElement();
                        if (Item2.groupOf(item.typeCode) == key) {
                            hashtable.put(new Integer(item.id), item);
                        }
                    }
                    showBagItems(hashtable, 6, 0);
                    return 0;
                }
                if (key == defaultIds[defaultIds.length - 1]) {
                    showBagItems(Item2.bag, 6, 0);
                    return 0;
                }
                break;
            }
            case 22:
                if ((key = mapCommandKey(key, Dialog.activeDialog, levelCodes)) > 0) {
                    counter = key;
                    showOptionValues();
                    return 0;
                }
                break;
            case 23: {
                int choice;
                if ((choice = Dialog.activeDialog.handleKey(key, keyState)) == -1) {
                    key = 0;
                    break;
                }
                if (choice == 0) {
                    key = -99;
                    break;
                }
                if (choice > 0) {
                    // The choice is 1-based while the stored option is 0-based, and counter is a
                    // 1-based option number.
                    AppConfig.optionValues[counter - 1] = (byte) (choice - 1);
                    // Settings are cleared before they are saved again.
                    GameConfig.clearSettings();
                    GameConfig.saveSettings(AppConfig.optionValues, AppConfig.keyBindings);
                }
                key = -99;
                break;
            }
            case 24:
                if ((key = Dialog.activeDialog.handleKey(key, keyState)) == -1) {
                    key = 0;
                    break;
                }
                if (key == 0) {
                    key = -99;
                    break;
                }
                switch (key) {
                    case 1:
                        showOptionsMenu();
                        return 0;
                    case 2:
                        showKeyBindingsMenu();
                        return 0;
                    default:
                        break;
                }
                break;
            case 25: {
                int choice;
                if ((choice = Dialog.activeDialog.handleKey(key, keyState)) == -1) {
                    key = 0;
                    break;
                }
                if (choice == 0) {
                    key = -99;
                    break;
                }
                targetId = choice;
                showKeyChoices();
                return 0;
            }
            case 26: {
                if ((key = Dialog.activeDialog.handleKey(key, keyState)) == -1) {
                    key = 0;
                    break;
                }
                if (key == 0) {
                    key = -99;
                    break;
                }
                // The choice indexes keyCodes directly, and targetId is the 1-based binding number
                // chosen in state 25.
                int keyCode = AppConfig.keyCodes[key];
                AppConfig.keyBindings[targetId - 1] = keyCode;
                GameConfig.saveSettings(AppConfig.optionValues, AppConfig.keyBindings);
                break;
            }
            case 28:
                if (key == 65537) {
                    key = -99;
                    break;
                }
                if ((key = Dialog.activeDialog.handleKey(key, keyState)) == -1) {
                    key = 0;
                    break;
                }
                if (key == 3) {
                    key = -99;
                    break;
                }
                if (key == 0) {
                    // An unread flag of 0 marks unread mail. Opening or replying sets it to 1 and
                    // lowers newMailCount once.
                    if (((Integer) itemUnread.elementAt(activeSlot)).intValue() == 0) {
                        newMailCount--;
                        itemUnread.setElementAt(new Integer(1), activeSlot);
                    }
                    key = -95;
                    break;
                }
                if (key == 1) {
                    if (((Integer) itemUnread.elementAt(activeSlot)).intValue() == 0) {
                        newMailCount--;
                        itemUnread.setElementAt(new Integer(1), activeSlot);
                    }
                    openChat();
                    inputField.setString(
                            "." + (String) itemNames3.elementAt(activeSlot) +
                                    ".");
                    key = -95;
                    break;
                }
                if (key == 2) {
                    if (((Integer) itemUnread.elementAt(activeSlot)).intValue() == 0) {
                        newMailCount--;
                    }
                    // The three vectors are parallel and indexed by activeSlot, so removing from
                    // only some of them would misalign later lookups.
                    itemUnread.removeElementAt(activeSlot);
                    itemIds.removeElementAt(activeSlot);
                    itemNames3.removeElementAt(activeSlot);
                    key = -95;
                    break;
                }
            // State 28 also reaches this code for any result not handled above.
            case 27:
                if (key == 65537) {
                    key = -99;
                } else {
                    int choice;
                    if ((choice = Dialog.activeDialog.handleKey(key, keyState)) == -1) {
                        key = 0;
                    } else if (choice != 0) {
                        // List choices map to slots in reverse order. With 5 entries, choice 1
                        // gives slot 3.
                        activeSlot = Dialog.activeDialog.itemCount - choice - 1;
                        showMailActions();
                        return 0;
                    } else {
                        key = -99;
                    }
                }
                break;
            case 29:
                if ((key = mapCommandKey(key, Dialog.activeDialog, new int[]{-99, 1, 2, 3})) == 1) {
                    showBagItems(Item2.bag, 30, 0);
                    return 0;
                } else if (key == 2) {
                    String url = buildServerUrl((byte) 41, GameConfig.playerId) +
                            "&s=" + GameConfig.sessionId;
                    connection.send(url);
                    lastEvent = 15;
                    key = -95;
                } else if (key == 3) {
                    showUpgradeMenu();
                    return 0;
                }
                break;
            case 30: {
                key =
                        mapCommandKey(key, Dialog.activeDialog, itemCodes);
                if (key <= 0) {
                    break;
                }
                GameConfig.selectedId = key - 1000;
                GameConfig.selectedName = menuLabels2[Dialog.activeDialog.selectedIndex];
                Dialog.activeDialog = null;
                Item2 equippedItem =
                        (Item2) Item2.bag.get(new Integer(GameConfig.selectedId));
                // The item id is kept as a byte in equipFlag for the quantity step in state 31.
                equipFlag = equippedItem.id;
                // A single item skips the number picker and sends quantity 1 at once.
                if (equippedItem.count == 1) {
                    Logger.pendingQueue.addElement(new Logger((byte) 15, GameConfig.playerId, (short) 15,
                            (short) equipFlag, 1));
                    sendPendingRequests();
                    GameConfig.statusFlag = -1;
                    openMenu();
                    lastEvent = 15;
                    menuState = 0;
                    // If openMenu left a dialog open, it is dropped and openMenu runs once more
                    // before event 15 is returned.
                    if (Dialog.activeDialog != null) {
                        Dialog.activeDialog = null;
                        openMenu();
                    }
                    return 15;
                } else {
                    showNumberPicker(equippedItem.count, 1, 31);
                    return 0;
                }
            }
            case 31:
            case 33:
                if (
                        (key = mapCommandKey(key, Dialog.activeDialog, selectIds)) > 0) {
                    // State 31 sends action 15 and state 33 sends action 14. The picker value,
                    // minus the 1000 offset, is the quantity.
                    int action = 15;
                    if (menuState ==
                            33) {
                        action = 14;
                    }
                    Logger.pendingQueue.addElement(new Logger((byte) 15, GameConfig.playerId,
                            (short) action,
                            (short) equipFlag, key - 1000));
                    sendPendingRequests();
                    GameConfig.statusFlag = -1;
                    lastEvent = 15;
                    key = -95;
                }
                break;
            case 32:
                key = mapCommandKey(key, Dialog.activeDialog, actionOptions);
                if (key <= 0) {
                    break;
                }
                // stepValues and stepCounts are indexed by the chosen key, in the same way as
                // actionOptions.
                equipFlag = stepValues[key];
                Dialog.activeDialog = null;

                // A count of 1 skips the picker, as in state 30.
                if (stepCounts[key] == 1) {
                    Logger.pendingQueue.addElement(new Logger((byte) 15, GameConfig.playerId, (short) 14,
                            (short) equipFlag, 1));
                    sendPendingRequests();
                    GameConfig.statusFlag = -1;
                    openMenu();
                    lastEvent = 15;
                    menuState = 0;
                    if (Dialog.activeDialog != null) {
                        Dialog.activeDialog = null;
                        openMenu();
                    }
                    return 15;
                } else {
                    showNumberPicker(
                            stepCounts[key], 1, 33);
                    return 0;
                }
            case 34: {
                int choice;
                if ((choice = Dialog.activeDialog.handleKey(key, keyState)) == -1) {
                    key = 0;
                    break;
                }
                // In state 34 any result other than -1 closes the dialog.
                key = -95;
                break;
            }
            case 35:
                key = mapCommandKey(key, Dialog.activeDialog, friendCodes);
                // The key is left nonzero here, so the menu closes below.
                if (key == 9984) {
                    sendMapMessage(4, focusIndex, -1);
                    lastEvent = 15;
                    break;
                }
                if (key == 9983) {
                    sendMapMessage(5, hoverIndex, -1);
                    lastEvent = 15;
                    break;
                }
                if (key > 0) {
                    counterC = key;
                    menuState = 36;
                    Dialog.activeDialog =
                                     new Dialog(-1, -1, -1, -1,
                                                mailSubOptions,
                                                null,
                                                -1, -1, -1, -1,
                                                null);
                    return 0;
                }
                // -1 marks that no mail entry is selected.
                counterC = -1;
                break;
            case 36: {
                key = mapCommandKey(key, Dialog.activeDialog, mailActions);
                Object str = null;
                Object who = null;
                Object txt = null;
                switch (key) {
                    case 9985:
                        sendMapMessage(2, counterC, -1);
                        lastEvent = 15;
                        break;
                    case 9986:
                        sendMapMessage(3, focusIndex, hoverIndex);
                        lastEvent = 15;
                        break;
                    case 9987: {
                        // Mail whose field 6 is 1 cannot be deleted. Returning 0 keeps the menu
                        // open.
                        int flag = ((Integer) GameConfig.readField(6, (byte[]) mailTable.get(new Integer(counterC))))
                                .intValue();
                        if (flag == 1) {
                            showError("不能删除受保护邮件");
                            return 0;
                        }
                        sendMapMessage(1, counterC, -1);
                        lastEvent = 15;
                        break;
                    }
                    case 9988: {
                        showMailForm(1);
                        String replyTo = (String) GameConfig.readField(2, (byte[]) mailTable.get(new Integer(counterC)));
                        nameField.setString(replyTo);
                        break;
                    }
                    default:
                        break;
                }
                // Any action clears the mail selection and closes the menu.
                if (key != 0) {
                    key = -99;
                    counterC = -1;
                }
                break;
            }
            case 37:
                switch (key =
                                Dialog.activeDialog.handleKey(key, keyState)) {
                    case -1:
                        key = 0;
                        break;
                    case 0:
                        key = -99;
                        break;
                    case 1:
                        showMailList();
                        return 0;
                    case 2:
                        showMailForm(1);
                        return 0;
                    case 3:
                        showMailTable(mailTable);
                        return 0;
                    case 4: {
                        // Returning 15 here skips the menu reset below, so the state is left as it
                        // is.
                        String url = buildServerUrl((byte) 29, GameConfig.playerId)
                                + "&op=0" + "&s=" + GameConfig.sessionId;
                        connection.send(url);
                        lastEvent = 15;
                        return 15;
                    }
                    default:
                        break;
                }
                break;
            case 38:
                if ((key = mapCommandKey(key, Dialog.activeDialog, entryIds)) > 0) {
                    entryCount = key;
                    menuState = 39;
                    String[] labels = {commonLabels[6], "丢弃" };
                    Dialog.activeDialog = new Dialog(-1, -1, -1, -1, labels, null, -1, -1, -1, -1, null);
                    lastEvent = 15;
                }
                break;
            case 39:
                switch (key = Dialog.activeDialog.handleKey(key, keyState)) {
                    case -1:
                        key = 0;
                        break;
                    case 0:
                        key = -95;
                        break;
                    case 1:
                        Logger.pendingQueue.addElement(new Logger((byte) 15, GameConfig.playerId, (short) 5,
                                (short) entryCount, -1));
                        GameConfig.statusFlag = -1;
                        sendPendingRequests();
                        lastEvent = 15;
                        key = -95;
                        break;
                    default:
                        break;
                }
                break;
            case 40:
                switch (key = Dialog.activeDialog.handleKey(key, keyState)) {
                    case -1:
                        key = 0;
                        break;
                    case 0:
                        loadMapData(-100);
                        lastEvent = 15;
                        key = -95;
                        break;
                    case 1:
                        key = -95;
                        break;
                    default:
                        break;
                }
                break;
            case 42:
                switch (key = Dialog.activeDialog.handleKey(key, keyState)) {
                    case -1:
                        key = 0;
                        break;
                    case 0:
                        key = -95;
                        break;
                    case 1:
                        sendGamblingBet(GameConfig.pendingParam);
                        GameConfig.pendingParam = -1;
                        lastEvent = 15;
                        key = -95;
                        break;
                    default:
                        break;
                }
                break;
            case 43:
                if ((key =
                        mapCommandKey(key, Dialog.activeDialog, confirmCodes)) == 9974) {
                    // Code 9974 records the player's current state before the menu closes.
                    GameConfig.savedState =
                            AppConfig.player.state;
                }
                break;
            case 46:
                switch (Dialog.activeDialog.handleKey(key, keyState)) {
                    case 0:
                        Logger.pendingQueue.addElement(new Logger((byte) 15, GameConfig.playerId, (short) 16,
                                (short) -1, 1));
                        sendPendingRequests();
                        GameConfig.statusFlag = -1;
                        lastEvent = 15;
                        menuState = 0;
                        if (Dialog.activeDialog != null) {
                            Dialog.activeDialog = null;
                            openMenu();
                        }
                        return 15;
                    case 1:
                        key = -95;
                        break;
                    default:
                        key = 0;
                        break;
                }
                break;
            case 47:
                key = mapCommandKey(key, Dialog.activeDialog, remoteMenuCodes);
                break;
            case 94:
                key = mapCommandKey(key, Dialog.activeDialog, bagMenuCodes);
                break;
            case 95:
                key = mapCommandKey(key, Dialog.activeDialog, chatMenuCodes);
                break;
            default:
                break;
        }

        // Close the menu once it produced a result
        if (key != 0) {
            menuState = 0;
            if (Dialog.activeDialog != null) {
                Dialog.activeDialog = null;
                openMenu();
            }
            menuLabels = null;
            menuValues = null;
            menuLabels2 = null;
            itemCodes = null;
            GameConfig.selectedId = -1;
            GameConfig.pendingAction = -1;
        }

        switch (key) {
            case 65537:
                // Without a session nothing is sent, and 5 is returned instead.
                if (GameConfig.sessionId == 0) {
                    return 5;
                }
                // Here the queue is sent only when it holds messages and the connection is idle.
                // It is not cleared here.
                if (!Logger.outQueue.isEmpty() &&
                                !connection.isBusy()) {
                    String url = buildRequestUrl(GameConfig.playerId, serverTime);
                    connection.send(url);
                }
                return 12;

            case 65538:
                // Flag 0x4 selects menu 43, with one of two label sets chosen by the busy state.
                // Otherwise flag 0x80, which a full-bag sale sets, chooses between the command
                // menu and the main menu.
                if ((AppConfig.player.flags & 0x0004) != 0) {
                    menuState = 43;
                    if (!AppConfig.player.isBusy()) {
                        Dialog.activeDialog =
                                new Dialog(-1, -1, -1, -1,
                                        exitMenuLabels,
                                        null,
                                        -1, -1, -1, -1,
                                        null);
                    } else {
                        Dialog.activeDialog =
                                new Dialog(-1, -1, -1, -1,
                                        accountMenuLabels,
                                        null,
                                        -1, -1, -1, -1,
                                        null);
                    }
                } else if ((AppConfig.player.flags & 0x0080) == 0) {
                    menuState = 1;
                    Dialog.activeDialog =
                                     new Dialog(-1, -1, -1, -1,
                                                commandMenu,
                                                null,
                                                -1, -1, -1, -1,
                                                null);
                } else {
                    menuState = 13;
                    Dialog.activeDialog = new Dialog(-1, -1, -1, -1, mainMenuItems,
                                                     null, -1, -1, -1, -1,
                                                     null);
                }
                setSoftCommands(okCommand, null);
                return 0;
        }

        // Key handling runs only when there is no current Logger entry.
        if (Logger.currentIndex < 0 || Logger.current == null) {
            applyCommand(keyState, key, Logger.outQueue);
            lastEvent = handleKeyCommand(key);
            if (lastEvent != 0) {
                return 0;
            }
        }

        // This is checked again rather than used as an else, so it also runs in the same call if
        // the calls above set a current entry.
        if (Logger.currentIndex >= 0 && Logger.current != null) {
            lastEvent = processPendingFlags();
            if (lastEvent != 0) {
                return 0;
            }
        }

        // Poll the server; the interval grows by one second per poll, up to ten seconds extra
        if (!GameState.syncDisabled &&
                    System.currentTimeMillis() > lastInputTime &&
                    !connection.isBusy()) {
            if (MainMidlet.display.getCurrent() == infoForm) {
                lastInputTime =
                        System.currentTimeMillis() + 10000L + inputKey;
            } else if ((AppConfig.player.flags & 0x0080) != 0) {
                lastInputTime =
                        System.currentTimeMillis() + 30000L;
            } else {
                lastInputTime =
                        (System.currentTimeMillis() + 10000L +
                                inputKey);
            }
            // inputKey grows by 1000 per poll and stops once it reaches 10000. The delay runs 10s,
            // 11s, and so on up to 20s, while the 0x80 branch uses a fixed 30s without this term.
            inputKey +=
                    (inputKey >= 10000 ? 0 : 1000);
            String url = buildRequestUrl(GameConfig.playerId, serverTime);
            connection.send(url);
            // Queued messages are discarded once the poll request is sent, so anything meant for
            // the server must be in the queue before this point.
            Logger.outQueue.removeAllElements();
        }

        int event;
        // Bit 2 defers event 14 until the connection is free. Bit 4 returns event 20 at once.
        if (((event = Logger.pollFlags()) & 2) != 0) {
            lastEvent = 14;
            return 0;
        }
        if ((event & 4) != 0) {
            return 20;
        }

        // pendingStep is cleared on every pass that reaches this point.
        if (0 != Logger.pendingStep) {
            Logger.pendingStep = 0;
        }

        // A pending player update is taken only while the player is not busy. Otherwise it waits
        // for a later call.
        if (AppConfig.player.needsUpdate && !AppConfig.player.isBusy()) {
            AppConfig.player.needsUpdate = false;
            Logger message;
            if ((message = buildActionMessage(AppConfig.player, AppConfig.player.actionType,
                                                           AppConfig.player.actionArg)) != null) {
                Logger.register(message);
                // The message is registered and queued, so it goes out with the next poll request.
                Logger.outQueue.addElement(message);
                lastEvent = 14;
            }
            if (lastEvent != 0) {
                return 0;
            }
            // The encounter roll happens only when no action message was produced in this call.
            if (rollEncounter()) {
                GameConfig.encounterState = -1;
                lastEvent = 20;
                return 0;
            }
        }
        return 0;
    }
}
