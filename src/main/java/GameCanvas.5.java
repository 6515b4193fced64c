import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static final String[] profileLabels = {"名称：", "派别：", "种族：", "性别：", "联盟", "部落"};
    private static final Command okCommand = new Command(commonLabels[0], 4, 1);
    private static final Command cancelCommand = new Command(commonLabels[1], 3, 1);
    /**
     * itemNames3, itemIds and itemUnread are parallel vectors read by the same index, so they must
     * always grow and shrink together.
     */
    private static Vector itemNames3 = new Vector();
    private static Vector itemIds = new Vector();
    private static Vector itemUnread = new Vector();
    private static String[] menuLabels2 = null;
    private static int[] itemCodes = null;
    private static String[] actionLabels = null;
    private static int[] actionIds = null;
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
    byte[] buffer = null;
    public static int serverTime;
    public static byte battleResult;
    public static Vector eventQueue;
    public static long lastInputTime;
    int lastEvent = 0;
    int loadState = 0;
    public static int[] equipSlots;
    public static String[] itemNames;
    public static String[] descList;
    private static String[] selectLabels;
    private static int[] selectIds;
    public static Hashtable mailTable;
    private static int[] equipIds;
    private static byte equipFlag;
    public static short hpShort;
    public static short lastSkillId;

    int newMailCount = 0;
    public static byte hudTheme;
    public TextField nameField = null;
    public TextField contentField = null;
    public static final int[] defaultIds;

    final void sendSubmitMail() {
        // The mail is refused below 1 coin, but both paths return to the menu and the canvas.
        if (AppConfig.money < 1) {
            GameCanvas.showNotice("拥有金钱不足1铜,发送失败");
        } else {
            String s2 = nameField.getString();
            String s3 = contentField.getString();
            // The name and content are encoded twice before being placed in the URL.
            String s4 = buildServerUrl((byte) 28, GameConfig.gameId) + "&d=" + GameConfig.encode(GameConfig.encode(s3)) + "&receiver=" + GameConfig.encode(GameConfig.encode(s2)) + "&" + "s" + "=" + GameConfig.session;
            connection.send(s4);
        }
        openMenu();
        MainMidlet.display.setCurrent(this);
    }

   final void sendMapMessage(String s, int i, int j, String s1) {
        // A null address becomes an empty string before it is encoded. The text s is sent without
        // encoding.
        if (s1 == null) {
            s1 = "";
        }
        String s2;
        s2 = buildServerUrl((byte) 48, GameConfig.gameId) + "&t=" + serverTime + "&mapID=" + GameState.mapId + "&gbm=" + j + "&gfn=" + i + "&d=" + s + "&gad=" + GameConfig.encode(GameConfig.encode(s1)) + "&s=" + GameConfig.session;
        connection.send(s2);
        openMenu();
        MainMidlet.display.setCurrent(this);
    }

    private void sendRefresh() {
        String s1 = buildServerUrl((byte) 49, GameConfig.gameId);
        String s2 = s1 + "&s=" + GameConfig.session;
        connection.send(s2);
        // Clearing dataReady makes the inventory and bag views show the updating placeholder until
        // new data arrives.
        AppConfig.dataReady = false;
    }

    private void sendGamblingRecord(int bonusId) {
        if (bonusId <= 0) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(buildServerUrl((byte) 50, GameConfig.gameId));
        sb.append("&gamblingID=");
        sb.append(bonusId);
        sb.append("&s=");
        sb.append(GameConfig.session);
        connection.send(sb.toString());
    }

    private void sendGamblingBet(int bonusId) {
        if (bonusId <= 0) {
            return;
        }
        byte flag = getFlags();
        String sb = "";
        Enumeration mons = GameState.monsterMap.keys();
        while (mons.hasMoreElements()) {
            // Monster ids are joined with a trailing comma, for example "4,9,".
            sb = sb + ((Integer) mons.nextElement()).intValue() + ",";
        }
        
        // The log is taken and then cleared, so each record is sent with only one bet.
        String record = Logger.takeRecord(true);
        Logger.clearRecords();
        StringBuffer  sb2 = new StringBuffer();
        sb2.append(buildServerUrl((byte) 51, GameConfig.gameId));
        sb2.append("&gamblingID=");
        sb2.append(bonusId);
        sb2.append("&t=");
        sb2.append(serverTime);
        sb2.append("&mapID=");
        sb2.append(GameState.mapId);
        sb2.append("&lf=");
        sb2.append((int) flag);
        sb2.append("&m=");
        sb2.append(sb);
        sb2.append("&d=");
        sb2.append(record); 
        sb2.append(buildMessageParam());
        sb2.append("&s=");
        sb2.append(GameConfig.session);
        connection.send(sb2.toString());
    }

    final void sendMailAction(int i, int j, int k) {
    	String param = buildServerUrl((byte) 29, GameConfig.gameId) + "&op=" + i;
        // Operation 3 also sends minMailID; both branches rebuild the whole URL, so the first
        // assignment is always replaced.
        if (i != 3) {
            param = buildServerUrl((byte) 29, GameConfig.gameId) + "&op=" + i 
                    + "&mailID=" + j + "&s=" + GameConfig.session;
        } else {
            param = buildServerUrl((byte) 29, GameConfig.gameId) + 
                    "&op=3&mailID=" + j + "&minMailID=" + k + "&s=" + GameConfig.session;
        }
        connection.send(param);
    }

    final void sendStatusQuery() {
        String s = buildServerUrl((byte) 42, GameConfig.gameId);
        s = s + "&s" + "=" + GameConfig.session;
        connection.send(s);
    }

    private void handleSoftKey(int softKey) {
        switch (softKey) {
            case 65536:
                Item2 item = Item2.findById(GameConfig.itemKey);
                String[] input = parseFields(form);
                int price = GameConfig.parseInt(input[0]);
                // The count is narrowed to a byte, but the count field allows only two digits, so
                // it stays within 0..99 before the check against item.count.
                byte count = (byte) GameConfig.parseInt(input[1]);
                String keyword = input[2];
                if (count >= 0 && price >= 0 && count <= item.count) {
                    item.price = price;
                    item.sellCount = count;
                    AppConfig.currentBattle.title = keyword;
                    this.showBagItems(Item2.bag, 12, Dialog.activeDialog.focusIndex);
                } else {
                    showAlert("输入错误", form);
                    return;
                }
            // On valid input this case has no break and falls through into 65539, so the sale list
            // is redrawn and the canvas and soft keys are restored; bad input returns early and
            // leaves the form on screen.
            case 65539: {
                MainMidlet.display.setCurrent(this);
                this.setSoftCommands(null, this.okCommand);
                this.form = null;
                break;
            }
        }
    }

    private static Form createSellForm(String itemName, byte count, int price, byte value2, String hint) {
        Form form = new Form("销售");
        form.append(itemName);
        // A preset amount of 0 defaults the count field to the whole stack.
        if (value2 == 0) {
            value2 = count;
        }
        // Constraint 2 is TextField.NUMERIC and 0 is TextField.ANY; the maximum sizes limit the
        // price to 9 digits and the count to 2.
        TextField priceInput = new TextField("价值(每个)", "" + price, 9, 2);
        TextField countInput = new TextField("数量(最多" + count + "个)", "" + value2, 2, 2);
        TextField hintInput = new TextField("广告词", hint, 10, 0);
        form.append(priceInput);
        form.append(countInput);
        form.append(hintInput);
        return form;
    }

    private void showBuyMenu(String itemName, int itemId) {
        String[] buyMenu = new String[]{commonLabels[6], "买1个"};
        equipIds = new int[]{-99, 1};
        // itemId serves here as the quantity on offer, and the middle choice is capped at 10: with
        // 7 the menu reads 1, 7, all(7).
        int tenUnit = itemId < 10 ? itemId : 10;
        if (itemId > 1) {
            buyMenu = new String[]{commonLabels[6], "买1个", "买" + tenUnit + "个", "买全部"};
            equipIds = new int[]{-99, 1, tenUnit, itemId};
        }
        this.menuState = 15;
        Dialog.activeDialog = new Dialog(-1, -1, -1, -1, 
        				buyMenu, null, -1, -1, -1, -1,  
        				new String[]{itemName});
    }

    private void sendShopRequest(int regionId) {
        String s = buildServerUrl((byte) 23, GameConfig.gameId);
        s = s + "&shopID=" + regionId + "&s=" + GameConfig.session;
        connection.send(s);
    }

    final void useItem(int itemId) {
        Item2 item = Item2.findByCode(itemId);
        // The id is checked after the lookup, so an id of 0 or below is rejected even if the
        // lookup finds an item.
        if (itemId <= 0 || item == null || item.count <= 0) {
            showWarning("物品不存在!");
            return;
        }
        if (AppConfig.currentBattle.canUse(item)) {
            Logger record = new Logger((byte) 15, GameConfig.gameId, (short) 4, (short) item.itemId, -1);
            // The count drops locally and the log record is queued before sendPendingRequests
            // runs.
            --item.count;
            Logger.entries.addElement(record);
            showNotice((String) ("使用" + item.name));
            GameConfig.currentSlot = -1;
            sendPendingRequests();
        } else {
            GameConfig.statusText = "不能使用: " + item.name;
        }
    }

    private void sendDisplayReset() {
        String s = buildServerUrl((byte) 24, GameConfig.gameId);
        s = s + "&s" + "=" + GameConfig.session;
        connection.send(s);
        AppConfig.dataReady = false;
    }

    private void sendPasswordRequest(String params) {
        String s = buildServerUrl((byte) 22, GameConfig.gameId);
        s = s + "&shopID=" + GameConfig.gameId + "&pw" + "=" + GameConfig.password + "&d=" + params + "&s=" + GameConfig.session;
        connection.send(s);
    }

    private void flushChatInput() {
        String textFieldContent = null;
        if (inputField != null) {
            inputText = inputField.getString();
            textFieldContent = GameConfig.filterText(inputText);
            inputField.setString(textFieldContent);
            // A command line starting with '.', '#', '*' or '。' that filtering left unchanged is
            // not added to the buffer, and lastInputTime is left as it is.
            if (textFieldContent.equals(inputText) && (inputText.startsWith(".") || inputText.startsWith("#") || inputText.startsWith("*") || inputText.startsWith("。"))) {
                return;
            }
        }
        // When there is no input field, the previous inputText is appended again. Blank text is
        // skipped, and entries are separated by newlines.
        if (!"".equals(inputText.trim())) {
            if (textBuffer.length() > 0) {
                textBuffer.append('\n');
            }
            textBuffer.append(inputText);
        }
        lastInputTime = 0L;
    }

    private void loadMapData(int i) {
        GameConfig.currentSlot = i;
        // Use the locally stored block when present, else ask the server
        this.buffer = GameConfig.loadBlock(0xe00000 | GameState.mapId << 8 | i);
        if (this.buffer != null) {
            try {
                DataInputStream stream = toStream(this.buffer);
                // The first byte of the stored block is skipped before the skill list is read.
                stream.read();
                this.readSkillList(stream);
                stream.close();
                this.buffer = null;
                return;
            }
            catch (Exception ex) {
            }
        }
        String param = buildServerUrl((byte) 16, GameConfig.gameId) + "&e=" + i + "&s=" + GameConfig.session;
        connection.send(param);
    }

    final void showItemList(Hashtable itemMap, int menuState) {
        int usableCount = 0;
        Enumeration items = itemMap.elements();
        while (items.hasMoreElements()) {
            Item2 item = (Item2) items.nextElement();
            // The first pass only counts type 7 items, so that the arrays can be sized before the
            // second pass fills them.
            byte itemType = Item2.typeOf((int) item.id);
            if (itemType != 7) continue;
            ++usableCount;
        }
        int[] quantities = null;
        String[] descriptions = null;
        // With no usable items, quantities stays null and the second loop writes nothing, because
        // it also matches only type 7.
        if (usableCount == 0) {
            menuLabels2 = new String[]{"没有用品"};
            itemCodes = new int[]{-99};
        } else {
            menuLabels2 = new String[usableCount + 1];
            itemCodes = new int[usableCount + 1];
            quantities = new int[usableCount + 1];
            descriptions = new String[usableCount + 1];
            menuLabels2[0] = commonLabels[6];
            itemCodes[0] = -99;
            quantities[0] = -999999;
            descriptions[0] = "";
        }
        int menuIndex = 1;
        Enumeration items2 = itemMap.elements();
        while (items2.hasMoreElements()) {
            Item2 item = (Item2) items2.nextElement();
            byte itemType = Item2.typeOf((int) item.id);
            if (itemType != 7) continue;
            // Codes are offset by 1000 so that no item collides with the -99 back entry.
            itemCodes[menuIndex] = item.id + 1000;
            menuLabels2[menuIndex] = item.name;
            quantities[menuIndex] = (int) item.count;
            descriptions[menuIndex] = item.description;
            ++menuIndex;
        }
        this.menuState = menuState;
        Dialog.activeDialog = new Dialog(2, 2, GameConfig.screenWidth - 4, GameConfig.screenHeight,       
        		menuLabels2, quantities, -1, -1, -1, -1,   
        		descriptions);
    }

    final void showInventory() {
        if (!AppConfig.dataReady) {
            menuLabels2 = new String[]{"资料更新中"};
            itemCodes = new int[]{-99};
            this.menuState = 21;
            Dialog.activeDialog = new Dialog(-1, GameConfig.lineHeight, -1,
                GameConfig.screenHeight2 - (GameConfig.lineHeight << 1), 
                 menuLabels2, null, -1, -1, -1, -1, null);
            Dialog.activeDialog.setFocus(0);
            this.setSoftCommands(this.okCommand, this.cancelCommand);
            return;
        }
        menuLabels2 = Item2.categoryNames;
        // This writes into Item2.categoryNames itself, because menuLabels2 holds the same array
        // rather than a copy.
        menuLabels2[0] = commonLabels[6];
        itemCodes = defaultIds;
        int[] counts = new int[menuLabels2.length];
        String[] descriptions = new String[menuLabels2.length];
        counts[0] = -999999;
        descriptions[0] = "背包容量: " + Item2.bag.size() + " / " + 30;
        int index = 1;
        while (index < Item2.categoryNames.length - 1) {
            descriptions[index] = Item2.categoryNames[index] + " 数量: " + Item2.categoryCounts[index];
            counts[index] = Item2.categoryCounts[index];
            ++index;
        }
        // The last category shows the whole bag size instead of its entry in categoryCounts, so
        // the loop above stops one short of the end.
        counts[Item2.categoryNames.length - 1] = Item2.bag.size();
        descriptions[Item2.categoryNames.length - 1] = Item2.categoryNames[Item2.categoryNames.length - 1] + " 数量: " + Item2.bag.size();
        this.menuState = 21;
        Dialog.activeDialog = new Dialog(4, 4, GameConfig.screenWidth - 8, GameConfig.screenHeight, 
        		 menuLabels2, counts, -1, -1, -1, -1,  
        		 descriptions);
        Dialog.activeDialog.setFocus(0);
        this.setSoftCommands(this.okCommand, this.cancelCommand);
    }

    final void showNumberPicker(int minVal, int maxVal, int menuState) {
        int[] amounts = new int[]{1, 5, minVal};
        int buttonCount = 4;
        // Worked example: minVal 3, maxVal 0 gives 3 - 0 + 1 = 4, so only the back entry, 1 and 3
        // are offered; otherwise the choices are 1, 5 and minVal.
        if (minVal - maxVal + 1 <= 5) {
            buttonCount = 3;
            amounts = new int[]{1, minVal};
        }
        selectLabels = new String[buttonCount];
        selectIds = new int[buttonCount];
        String[] hints = new String[buttonCount];
        selectLabels[0] = commonLabels[6];
        selectIds[0] = -99;
        hints[0] = "请选择数量";
        int i = 1;
        while (i < buttonCount) {
            selectLabels[i] = "" + amounts[i - 1];
            // Amounts are offset by 1000 so that they never collide with the -99 back entry.
            selectIds[i] = amounts[i - 1] + 1000;
            hints[i] = hints[0];
            ++i;
        }
        this.menuState = menuState;
        Dialog.activeDialog = new Dialog(-1, -1, -1, -1,
            selectLabels, null, -1, -1, -1, -1,  hints);
        this.setSoftCommands(okCommand, cancelCommand);
    }

    final void showWarehouseMenu() {
        // equipFlag is reset to -1 each time the warehouse menu opens.
        equipFlag = -1;
        // hpShort is shown as the used count and lastSkillId as the capacity; the summary appears
        // as the description of the back row.
        String slotSummary = "已用:" + hpShort + "\n容量:" + lastSkillId;
        String[] descriptions = new String[]{slotSummary, "寄存物品", "提取物品", "仓库升级"};
        this.menuState = 29;
        Dialog.activeDialog = new Dialog(-1, -1, -1, -1,
            new String[]{commonLabels[6], "寄存物品", "提取物品", "仓库升级"}, 
                null, -1, -1, -1, -1,  descriptions);
        this.setSoftCommands(okCommand, null);
    }

    final void showBagItems(Hashtable itemMap, int menuState, int itemIdx) {
        if (!AppConfig.dataReady) {
            menuLabels2 = new String[]{"资料更新中"};
            itemCodes = new int[]{-99};
            this.menuState = menuState;
            Dialog.activeDialog = new Dialog(2, 2, GameConfig.screenWidth - 4,
                GameConfig.screenHeight, 
                menuLabels2, null, -1, -1, -1, -1, null);
            Dialog.activeDialog.setFocus(itemIdx);
            this.setSoftCommands(okCommand, cancelCommand);
            return;
        }
        int itemCount = itemMap.size();
        Vector sortedItems = new Vector();
        int typeCode = 0;
        // Items are gathered in type order 0..12 by one pass per type. Items with a type outside
        // that range are not listed, although the arrays below are still sized from the whole map.
        while (typeCode <= 12) {
            Enumeration items = itemMap.elements();
            while (items.hasMoreElements()) {
                Item2 item = (Item2) items.nextElement();
                if (Item2.typeOf((int) item.id) != typeCode) {
                    continue;
                }
                sortedItems.addElement(item);
            }
            ++typeCode;
        }
        menuLabels2 = new String[itemCount + 1];
        itemCodes = new int[itemCount + 1];
        menuLabels2[0] = commonLabels[6];
        itemCodes[0] = -99;
        int[] counts = new int[itemCount + 1];
        String[] descriptions = new String[itemCount + 1];
        counts[0] = -999999;
        descriptions[0] = "背包容量: " + itemCount + " / " + 30;
        // Mode 14 replaces the bag capacity line with the region's title and summary, or with an
        // empty line when no region config is found.
        if (menuState == 14) {
            AppConfig region = AppConfig.findConfig(GameConfig.regionId);
            if (region == null) {
                descriptions[0] = "";
            } else {
                descriptions[0] = region.title + "\n" + region.summary;
            }
        }
        int saleTotal = 0;
        int index = 1;
        Enumeration elements = sortedItems.elements();
        while (elements.hasMoreElements()) {
            Item2 item = (Item2) elements.nextElement();
            byte itemId = item.itemId;
            byte itemType = Item2.typeOf((int) item.id);
            // In this list the row code uses the item's byte itemId, not item.id, offset by 1000.
            itemCodes[index] = itemId + 1000;
            menuLabels2[index] = item.name + " (" + Item2.typeNames[itemType] + ")";
            if (AppConfig.currentBattle.isEquipped(item.id, itemId)) {
                menuLabels2[index] = "[装]" + menuLabels2[index];
            }
            counts[index] = (int) item.count;
            descriptions[index] = item.description;
            // Sell mode: quest items and equipped gear get code 0 and cannot be chosen. Only items
            // with a sellCount above 0 are marked and counted toward the sale total.
            if (menuState == 12) {
                String prefix = "";
                if (itemType == 2 || AppConfig.currentBattle.isEquipped(item.id, itemId)) {
                    descriptions[index] = "任务品和身上的装备不能卖";
                    itemCodes[index] = 0;
                } else if (item.sellCount > 0) {
                    prefix = "[卖]";
                    descriptions[index] = "卖" + item.sellCount + "个, " + "每个价值:" + formatMoney(item.price) + "\n" + descriptions[index];
                    ++saleTotal;
                }
                menuLabels2[index] = prefix + menuLabels2[index];
            }
            if (menuState == 14) {
                descriptions[index] = "每个价值:" + formatMoney(item.price) + "\n" + descriptions[index];
            }
            ++index;
        }
        if (menuState == 12) {
            menuLabels2[0] = commonLabels[0];
            // In sell mode the header row becomes the confirm entry, and its code 65536 matches
            // the confirm case in handleSoftKey.
            itemCodes[0] = 65536;
            if (saleTotal > 0) {
                descriptions[0] = "一共销售" + saleTotal + "件物品";
            } else {
                descriptions[0] = "没有物品销售";
            }
        }
        this.menuState = menuState;
        Dialog.activeDialog = new Dialog(2, 2, GameConfig.screenWidth - 4, 
                GameConfig.screenHeight, 
                menuLabels2, counts, -1, -1, -1, -1,  
                descriptions);
        Dialog.activeDialog.setFocus(itemIdx);
        this.setSoftCommands(okCommand, cancelCommand);
    }
    
    final boolean showItemActions(Item2 item, int itemIndex) {
        String[] consumableActions = new String[]{commonLabels[6], "使用", "丢掉1个", "丢10个", "丢全部"};
        int[] consumableIds = new int[]{-99, 10802, 10801, 10800, 10787};
        String[] materialActions = new String[]{commonLabels[6], "装备/卸掉", "丢掉"};
        int[] materialIds = new int[]{-99, 10803, 10801};
        String[] directActions = new String[]{commonLabels[6], "丢掉1个", "丢10个", "丢全部"};
        int[] directIds = new int[]{-99, 10801, 10800, 10787};
        // No action menu opens while another dialog is active, when the item is null, or when its
        // type has no action set; false reports that nothing opened.
        if (Dialog.activeDialog != null) {
            return false;
        }
        if (item == null) {
            return false;
        }
        byte type = Item2.typeOf(item.id);
        
        switch (type) {
            case 7:
            case 6:
                actionLabels = consumableActions;
                actionIds = consumableIds;
                break;
            case 3:
            case 4:
            case 5:
            case 11:
            case 12:
                actionLabels = materialActions;
                actionIds = materialIds;
                break;
            case 2:
            case 8:
            case 9:
            case 10:
                actionLabels = directActions;
                actionIds = directIds;
                break;
            default:
                return false;
        }
        String[] details = new String[]{"物品: " + item.name};
        this.menuState = 7;
        Dialog.activeDialog = new Dialog(-1, -1, -1, -1,
        		 actionLabels, null, -1, -1, -1, -1,  details);
        return true;
    }

    final void showMailActions() {
        String[] mailMenu = new String[]{"标记为已读", "回复", "删除", commonLabels[6]};
        this.setSoftCommands(okCommand, null);
        this.menuState = 28;
        Dialog.activeDialog = new Dialog(-1, -1, -1, -1, 
                mailMenu, null, -1, -1, -1, -1,  null);
    }

    final void showMailList() {
        // The descriptions come from itemIds, which must be the same size as itemNames3.
        String[] mailLabels = new String[itemNames3.size() + 1];
        String[] mailDescriptions = new String[itemIds.size() + 1];
        mailLabels[0] = commonLabels[6];
        mailDescriptions[0] = "新邮件:" + newMailCount + "\n总邮件:" + itemNames3.size();
        int mailCount = itemNames3.size();
        int i = 0;
        // Newest mail is listed first
        while (i < mailCount) {
            int unreadFlag = (Integer) itemUnread.elementAt(i);
            // Rows are filled back to front: with 3 mails, element 0 goes to row 3 and element 2
            // to row 1, and row 0 stays the back entry.
            mailLabels[mailCount - i] = (String) itemNames3.elementAt(i);
            // An unread flag of 0 marks the mail as new.
            if (unreadFlag == 0) {
                mailLabels[mailCount - i] = mailLabels[mailCount - i] + "(新)";
            }
            mailDescriptions[mailCount - i] = (String) itemIds.elementAt(i);
            ++i;
        }
        this.setSoftCommands(okCommand, cancelCommand);
        this.menuState = 27;
        Dialog.activeDialog = new Dialog(-1, -1, -1, -1,
            mailLabels, null, -1, -1, -1, -1,  mailDescriptions);
    }
    
    final void showHotkeyMenu() {

            String[] hotkeyLabels = new String[3];
            String[] hotkeyHints = new String[3];
            hotkeyLabels[0] = commonLabels[6];
            hotkeyHints[0] = "选择你要设置的热键";
            this.setSoftCommands(okCommand, null);
            hotkeyLabels[1] = "设置地图热键"; 
            hotkeyHints[1] = "设置地图热键"; 
            hotkeyLabels[2] = "设置战斗热键"; 
            hotkeyHints[2] = "设置战斗热键"; 

        this.menuState = 24;
        Dialog.activeDialog = new Dialog(-1, -1, -1, -1, 
        hotkeyLabels, null, -1, -1, -1, -1,  hotkeyHints);
    }
}
