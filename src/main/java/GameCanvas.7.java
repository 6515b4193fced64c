import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Screen canvas driven by the handle*Event methods. Each takes an event code: 1 on entering, 2
 * once per frame with the current key, 3 on leaving and 4 to paint. They return 0 unless a
 * condition on the frame produces another code, which is handed back to the caller.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    private int keyPrefix = 0;
    private GameState gameData = null;
    private int animationTick = 0;
    private boolean dirty = true;
    private Graphics graphics;
    public static final String[] profileLabels = new String[]{
            "名称：",
            "派别：",
            "种族：",
            "性别：",
            "联盟",
            "部落"
    };

    private static final Command okCommand = new Command(commonLabels[0], 4, 1);
    private static final Command cancelCommand = new Command(commonLabels[1], 3, 1);
    private static Command homeCommand = new Command(commonLabels[7], 4, 1);
    private static Vector chatOptions = new Vector();
    private static int[] itemCodes = null;
    static int menuState = 0;
    Form form = null;
    static StringItem infoItem = null;
    static TextField inputField = null;
    static String chatText = "";
    NetClient connection = new NetClient();
    byte[] payload = null;
    public static int serverTime;
    public static byte battleResult;
    public static Vector eventQueue;
    public static long lastInputTime;
    public static int resultCode;
    public static int phase;
    public static String[] messages;
    int[] extraCodes = null;
    private static boolean sessionActive;
    public static byte hudTheme;
    public static String[] cmdLabels;
    /**
     * The final -99 matches no case in applyCommand, so choosing it from the command dialog only
     * closes the dialog.
     */
    public final int[] actionCodes = {10801, 10802, 10803, 10804, 10805, 10806, 10807, 10808, 10809, -99};
    public static final String[] exitOptionLabels;
    public static final int[] exitOptionCodes;

    // Reads the battle reward summary and builds the dialog that lists it.
    public static final Dialog readBattleResult(DataInputStream stream) throws Exception {
        // Fields are read in wire order: copper, honor and experience as ints, then level and item
        // count as bytes. Changing the order misreads everything after.
        int copper = stream.readInt();
        int honor = stream.readInt();
        int experience = stream.readInt();
        // Experience is added before the item count is checked, so it counts even when the method
        // returns null.
        AppConfig.totalExperience += experience;
        byte level = stream.readByte();
        byte itemCount;
        // A negative count stops reading here and yields no dialog. The item rows and any trailing
        // update data stay unread.
        if ((itemCount = stream.readByte()) < 0) {
            return null;
        }
        int row = 0;
        String[] labels;
        int[] values;
        // A level above the player's current one adds a leading row. The arrays then hold that
        // row, the three totals and the items. With no player the row is never added.
        if (AppConfig.player != null && level > AppConfig.player.level) {
            labels = new String[itemCount + 4];
            values = new int[itemCount + 4];
            labels[0] = "\u5347\u7ea7!";
            values[0] = level;
            row++;
        } else {
            labels = new String[itemCount + 3];
            values = new int[itemCount + 3];
        }
        labels[row] = "\u7ecf\u9a8c";
        values[row] = experience;
        row++;
        labels[row] = "\u94dc\u5e01";
        values[row] = copper;
        row++;
        labels[row] = "\u8363\u8a89";
        values[row] = honor;
        row++;
        if (itemCount > 0) {
            for (int n = 0; n < itemCount; n++) {
                String name = stream.readUTF();
                byte amount = stream.readByte();
                labels[row] = name;
                values[row] = amount;
                row++;
            }
        }
        // Bytes left after the item list are passed on as further updates.
        if (stream.available() > 0) {
            AppConfig.readUpdates(stream);
        }
        // At least three rows are always filled. The dialog is three lines tall with no level row
        // and no items, and four otherwise. For example, lineHeight 20 and screenHeight 320 with
        // four lines gives y 240.
        int lines = 4;
        if (row < 4 && row > 0) {
            lines = row;
        }
        return new Dialog(10, GameConfig.screenHeight - GameConfig.lineHeight * lines, GameConfig.screenWidth - 20,
                GameConfig.screenHeight - GameConfig.lineHeight * lines - 2, labels, values, -1, -1, -1, -1, null);
    }

    final int handleTurnEvent(int event, int key) {
        switch (event) {
            case 1:
                if (GameConfig.opponentId != -1) {
                    sendRequest(false);
                }
                break;
            case 2:
                this.hudTheme = this.applyCommand(key, this.hudTheme, false);
                int count;
                // With nothing pending and no opponent, the result depends on the player's slot:
                // 21 with one, 34 without. With an opponent it is 24.
                if ((count = Logger.pendingCount()) <= 0) {
                    if (GameConfig.opponentId == -1 && AppConfig.player.slot != -1) {
                        return 21;
                    }

                    if (GameConfig.opponentId == -1 && AppConfig.player.slot == -1) {
                        return 34;
                    }

                    return 24;
                }
                break;
            case 4:
                this.gameData.drawBackground(this.graphics);
                this.gameData.drawOverlay(this.graphics);
        }

        return 0;
    }

    final int handleRefreshEvent(int event, int key) {
        switch (event) {
            case 1:
                String playerName = GameConfig.encode(Logger.join(Logger.queue.elements(), false));
                String base = buildRequestUrl(31, GameConfig.playerId, GameConfig.battleId, playerName);
                String withMessage = new String(new StringBuffer().append(base).append(buildMessageParam()).toString());
                String fullUrl = new String(new StringBuffer().append(withMessage).append("&s=").append(GameConfig.sessionKey).toString());
                this.connection.request(fullUrl);
                // Holds off the next poll for one second after this request.
                lastInputTime = System.currentTimeMillis() + 1000L;
                this.animationTick = 0;

                for (int n = 0; n < AppConfig.units.length; ++n) {
                    if (AppConfig.units[n] != null) {
                        AppConfig.units[n].blink = 0;
                    }
                }

                return 0;
            case 2:
                this.sleepAtLeast(50L);
                // 65537 leaves with 14 before any network work on this frame.
                if (key == 65537) {
                    return 14;
                }

                Logger.update();
                if (key == 10794) {
                    GameState.showDetails = !GameState.showDetails;
                }

                this.hudTheme = this.applyCommand(key, this.hudTheme, false);
                int f1;
                // A received packet's result is returned before any new request is sent.
                if ((f1 = this.receivePacket()) != 0) {
                    return f1;
                }

                // lastInputTime is not moved here, so once the first second has passed, a request
                // goes out on every frame the connection is idle.
                if (!this.connection.isBusy() && System.currentTimeMillis() > lastInputTime) {
                    playerName = GameConfig.encode(Logger.join(Logger.queue.elements(), false));
                    base = buildRequestUrl(31, GameConfig.playerId, GameConfig.battleId, playerName);
                    fullUrl = new String(new StringBuffer().append(base).append(buildMessageParam()).append("&s=").append(GameConfig.sessionKey).toString());
                    this.connection.request(fullUrl);
                }

                ++this.animationTick;

                // units with an id from 100 to 999 blink every third frame
                for (int n = 0; n < AppConfig.units.length; ++n) {
                    AppConfig unit;
                    if ((unit = AppConfig.units[n]) != null && unit.id < 1000 && unit.id >= 100 && this.animationTick % 3 == 0) {
                        unit.blink ^= 1;
                    }
                }

                return 0;
            case 3:
                AppConfig.tickCount = 0;
                break;
            case 4:
                drawLoading(graphics);
                return 0;
        }

        return 0;
    }

    final int handleSyncEvent(int event, int key) {
        int action;
        switch (event) {
            case 1:
                lastInputTime = System.currentTimeMillis() + 1000L;
                this.animationTick = 0;

                for (int n = 0; n < AppConfig.units.length; ++n) {
                    if (AppConfig.units[n] != null) {
                        AppConfig.units[n].blink = 0;
                    }
                }

                setSoftCommands(homeCommand, (Command) null);
                return 0;
            case 2:
                this.sleepAtLeast(50L);
                Logger.update();
                // An open dialog takes every key and nothing else runs this frame. Only a chosen
                // option, a result above 0, closes it.
                if (Dialog.activeDialog != null) {
                    if ((action = this.mapCommandKey(key, Dialog.activeDialog, exitOptionCodes)) > 0) {
                        switch (action) {
                            case 8995:
                                this.openChat();
                                break;
                            // 9975 makes later idle frames send map requests instead of polls
                            // until this state is left.
                            case 9975:
                                sessionActive = true;
                        }

                        Dialog.activeDialog = null;
                    }

                    return 0;
                }

                if (key == 10794) {
                    GameState.showDetails = !GameState.showDetails;
                }

                this.hudTheme = this.applyCommand(key, this.hudTheme, false);
                if (key == 65538 || key == 53) {
                    Dialog.activeDialog = new Dialog(-1, -1,
                            -1, -1, exitOptionLabels,
                            (int[]) null, -1, -1,
                            -1, -1, null);
                }

                int f1;
                if ((f1 = this.receivePacket()) != 0) {
                    return f1;
                }

                if (!this.connection.isBusy() && sessionActive) {
                    this.sendMapRequest();
                } else {
                    String base;
                    String fullUrl;
                    if (!this.connection.isBusy() && System.currentTimeMillis() > lastInputTime) {
                        // Polls without the queued entries, since extra is null.
                        base = buildRequestUrl(31, GameConfig.playerId, GameConfig.battleId, null);
                        fullUrl = new String(new StringBuffer().append(base).append(buildMessageParam()).append("&s=").append(GameConfig.sessionKey).toString());
                        this.connection.request(fullUrl);
                    }
                }

                ++this.animationTick;

                for (int n = 0; n < AppConfig.units.length; ++n) {
                    AppConfig unit;
                    if ((unit = AppConfig.units[n]) != null && unit.id < 1000 && unit.id >= 100 && this.animationTick % 3 == 0) {
                        unit.blink ^= 1;
                    }
                }

                return 0;
            case 3:
                AppConfig.tickCount = 0;
                // Cleared so that entering again starts with polling.
                sessionActive = false;
                return 0;
            case 4:
                if (Dialog.activeDialog != null) {
                    Dialog.activeDialog.paint(this.graphics);
                    return 0;
                }

                drawLoading(graphics);
                return 0;
            default:
                return 0;
        }
    }

    final int handleBuildEvent(int event, int key) {
        switch (event) {
            case 1:
                Logger.queue.removeAllElements();
                this.setSoftCommands(homeCommand, (Command) null);
                this.dirty = true;
                // The cursor must be a slot from 0 to 19.
                if (this.hudTheme < 0 || this.hudTheme > 19) {
                    this.hudTheme = 0;
                }

                // When battleResult is zero or less, the cursor starts on the opposing side: a
                // player in slots 10-19 gets a slot in 0-9, otherwise a slot in 10-19.
                if (battleResult <= 0) {
                    if (AppConfig.player.slot >= 10 && AppConfig.player.slot <= 19) {
                        this.hudTheme = this.findNextSlot((byte) -1, (byte) 0, (byte) 9);
                    } else {
                        this.hudTheme = this.findNextSlot((byte) 9, (byte) 10, (byte) 19);
                    }
                }

                for (int n = 0; n < AppConfig.units.length; ++n) {
                    if (AppConfig.units[n] != null) {
                        // -3 is ~2, so this clears only the bit with value 2 in each unit's flags.
                        AppConfig.units[n].flags &= -3;
                    }
                }

                menuState = 0;
                Dialog.activeDialog = null;
                // The first poll in this state waits two seconds.
                lastInputTime = System.currentTimeMillis() + 2000L;
                AppConfig.tickCount = 0;
                this.animationTick = 0;

                for (int n = 0; n < AppConfig.units.length; ++n) {
                    if (AppConfig.units[n] != null) {
                        AppConfig.units[n].blink = 0;
                    }
                }

                return 0;
            case 2:
                // A dead player, or a slot outside 0-19 or without a unit, ends the turn with 22.
                if (AppConfig.player.hp <= 0) {
                    return 22;
                }

                if (AppConfig.player.slot < 0 || AppConfig.player.slot >= 20 || AppConfig.units[AppConfig.player.slot] == null) {
                    return 22;
                }

                ++this.animationTick;

                for (int n = 0; n < AppConfig.units.length; ++n) {
                    AppConfig unit;
                    if ((unit = AppConfig.units[n]) != null && unit.id < 1000 && unit.id >= 100 && this.animationTick % 3 == 0) {
                        unit.blink ^= 1;
                    }
                }

                Logger.update();
                // The countdown is charged only after more than 200 ms, and then by the whole gap.
                // For example, turnTimeLeft 30000 with 250 ms elapsed becomes 29750.
                if (System.currentTimeMillis() - GameConfig.lastTickTime > 200L) {
                    long now = System.currentTimeMillis();
                    GameConfig.turnTimeLeft = (int) ((long) GameConfig.turnTimeLeft - (now - GameConfig.lastTickTime));
                    GameConfig.lastTickTime = now;
                }

                if (Dialog.activeDialog != null) {
                    if (key == 65537) {
                        this.setSoftCommands(homeCommand, (Command) null);
                        Dialog.activeDialog = null;
                        menuState = 0;
                        return 0;
                    }

                    // Inside a dialog, 65536 acts as the select key 53.
                    if (key == 65536) {
                        key = 53;
                    }

                    switch (menuState) {
                        case 6:
                            // Item codes arrive offset by 1000 and are queued as subtype 7 against
                            // the cursor slot. key becomes -99 so the dialog closes and
                            // applyCommand ignores it.
                            if ((key = this.mapCommandKey(key, Dialog.activeDialog, itemCodes)) > 0) {
                                Logger entry = new Logger((byte) 25, GameConfig.playerId, (short) 7, (short) this.hudTheme, key - 1000);
                                Logger.queue.addElement(entry);
                                key = -99;
                            }
                            break;
                        case 10:
                            // The chosen command code goes on to applyCommand below with commit
                            // set.
                            key = this.mapCommandKey(key, Dialog.activeDialog, this.actionCodes);
                            break;
                        case 11:
                            if ((key = this.mapCommandKey(key, Dialog.activeDialog, this.extraCodes)) > 0) {
                                Logger entry = new Logger((byte) 25, GameConfig.playerId, (short) 2, (short) this.hudTheme, (short) key);
                                Logger.queue.addElement(entry);
                            }
                            break;
                        default:
                            break;
                    }

                    // Any nonzero result closes the dialog; 0 keeps it open.
                    if (key != 0 && Dialog.activeDialog != null) {
                        Dialog.activeDialog = null;
                        menuState = 0;
                        this.setSoftCommands(homeCommand, (Command) null);
                    }
                }

                // Opens the command menu and returns, so the same key is not also applied as a
                // move.
                if (key == 65538 || key == 53) {
                    menuState = 10;
                    Dialog.activeDialog = new Dialog(-1, -1, -1, -1, cmdLabels,
                            (int[]) null, -1, -1, -1, -1, null);
                    this.setSoftCommands(okCommand, cancelCommand);
                    return 0;
                }

                if (key != 0) {
                    this.hudTheme = this.applyCommand(key, this.hudTheme, true);
                }

                // Without unlimitedActions the turn ends after two planned entries or when time
                // runs out.
                if (!GameState.unlimitedActions && (Logger.queue.size() >= 2 || GameConfig.turnTimeLeft <= 0)) {
                    return 22;
                }

                return 0;
            case 3:
                this.clearCommands();
                Dialog.activeDialog = null;
                return 0;
            case 4:
                this.gameData.drawBackground(this.graphics);
                this.gameData.drawUnits(this.graphics, this.hudTheme);
                this.gameData.drawStatus(this.graphics, (char) (this.keyPrefix >> 8), this.connection.isBusy());
                this.gameData.drawOverlay(this.graphics);

                String label;
                switch (Logger.queue.size()) {
                    case 0:
                        label = "计划 1";
                        break;
                    case 1:
                        label = "计划 2";
                        break;
                    case 2:
                        label = "结束";
                        break;
                    default:
                        label = new StringBuffer().append("[BUG]").append(Logger.queue.size()).toString();
                }

                // Time is shown in whole seconds, so 29750 ms prints 29. The text sits 16 pixels
                // above footerY, or at y 1 when footerY is 16 or less. 16777215 is white, and
                // anchor 17 is HCENTER | TOP.
                String text = new StringBuffer().append(label).append(" (").append(GameConfig.turnTimeLeft / 1000).append(")").toString();
                GameState.drawText(this.graphics, 16777215, text, GameConfig.centerX,
                        GameConfig.footerY > 16 ? GameConfig.footerY - 16 : 1, 17);
                if (Dialog.activeDialog != null) {
                    Dialog.activeDialog.paint(this.graphics);
                    return 0;
                }

                return 0;
            default:
                return 0;
        }
    }

    /**
     * Maps a slot to its item through two tables. A missing table, a slot past its end, or -1 in
     * either table gives null.
     */
    public static final Item2 unitForSlot(int slot) {
        if (AppConfig.slotItems != null && slot < AppConfig.slotItems.length) {
            byte index;
            if ((index = AppConfig.slotItems[slot]) == -1) {
                return null;
            } else {
                byte type;
                if ((type = AppConfig.itemTypes[index]) == -1) {
                    return null;
                } else {
                    return Item2.get(type);
                }
            }
        } else {
            return null;
        }
    }

    // Handles a key or menu code: moves the selected slot and, when commit is set, queues an action.
    final byte applyCommand(int key, byte slot, boolean commit) {
        // Out-of-range slots restart at 0. Slots 0-9 and 10-19 are two sides, each laid out as
        // five rows of two: the row is (slot % 10) / 2 and the column is slot & 1.
        if (slot < 0 || slot >= 20) {
            slot = 0;
        }
        Logger entry = null;
        switch (key) {
            case 49:
                slot = findNextSlot(slot, (byte) 0, (byte) 9);
                break;
            case 50:
                // Key 50 moves one row back, wrapping from the first row to the last, so 1 becomes
                // 9. Key 56 mirrors it, so 18 becomes 10.
                if (slot % 10 <= 1) {
                    slot += 8;
                    break;
                }
                slot -= 2;
                break;
            case 51:
                slot = findNextSlot(slot, (byte) 10, (byte) 19);
                break;
            case 52:
                // Key 52 moves to column 0 of the same side. From column 0 it crosses to column 1
                // of the other side on the same row, so 4 becomes 15 and 14 becomes 5.
                if ((slot & 1) != 0) {
                    slot--;
                    break;
                }
                if (slot < 10) {
                    slot += 11;
                    break;
                }
                slot -= 9;
                break;
            case 54:
                // Key 54 moves to column 1. From column 1 it crosses to column 0 of the other
                // side, so 5 becomes 14 and 15 becomes 4.
                if ((slot & 1) == 0) {
                    slot++;
                    break;
                }
                if (slot < 10) {
                    slot += 9;
                    break;
                }
                slot -= 11;
                break;
            case 56:
                if (slot % 10 >= 8) {
                    slot -= 8;
                    break;
                }
                slot += 2;
                break;
            case 8995:
                openChat();
                break;
            case 10794:
                GameState.showDetails = !GameState.showDetails;
                break;
            case 65536:
                sendChat();
                break;
            case 65539:
                MainMidlet.display.setCurrent(this);
                form = null;
                break;
            case 65540:
                // The prefix is added only to non-blank text, and the escaped text replaces what
                // was typed. Blank text is still sent as it is.
                if (inputField != null && inputField.getString() != null && inputField.getString().trim().length() > 0) {
                    inputField.setString(new StringBuffer().append(".\u5168.").append(GameConfig.escape(inputField.getString())).toString());
                }
                sendChat();
                break;
            case 65541:
                if (inputField != null && inputField.getString() != null && inputField.getString().trim().length() > 0) {
                    inputField.setString(new StringBuffer().append(".\u516c\u4f1a.").append(GameConfig.escape(inputField.getString())).toString());
                }
                sendChat();
                break;
            case 65542:
                if (inputField != null && inputField.getString() != null && inputField.getString().trim().length() > 0) {
                    inputField.setString(new StringBuffer().append(".\u961f.").append(GameConfig.escape(inputField.getString())).toString());
                }
                sendChat();
                break;
            case 65543:
                if (inputField != null && inputField.getString() != null && inputField.getString().trim().length() > 0) {
                    inputField.setString(GameConfig.escape(inputField.getString()));
                }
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
                    // Codes 65544-65551 pick chatOptions entries 0-7, so that many entries must
                    // exist. The text is sent as .label.text without escaping.
                    String label = ((Command) chatOptions.elementAt(key - 65544)).getLabel();
                    inputField.setString(new StringBuffer().append(".").append(label).append(".").append(inputField.getString())
                            .toString());
                    sendChat();
                    break;
                }
            default:
                break;
        }
        // Without commit, only cursor moves and chat keys take effect.
        if (!commit) {
            return slot;
        }
        switch (key) {
            case 10801:
                entry = new Logger((byte) 25, AppConfig.player.id, (short) 1, (short) slot, -1);
                break;
            case 10802:
                // Menu commands queue nothing now; the choice is queued when the dialog is
                // answered in handleBuildEvent.
                openTargetMenu();
                setSoftCommands(okCommand, cancelCommand);
                break;
            case 10803:
                entry = new Logger((byte) 25, AppConfig.player.id, (short) 6, (short) -1, -1);
                break;
            case 10804:
                entry = new Logger((byte) 25, AppConfig.player.id, (short) 3, (short) -1, -1);
                break;
            case 10805:
                openMenu(Item2.all, 6);
                setSoftCommands(okCommand, cancelCommand);
                break;
            case 10806:
                entry = new Logger((byte) 25, AppConfig.player.id, (short) 5, (short) -1, -1);
                break;
            case 10807:
            case 10808:
            case 10809:
                {
                    int index;
                    Item2 item;
                    // Codes 10807-10809 use slot items 0-2, and only items of category 3 are
                    // queued.
                    if ((item = unitForSlot(index = key - 10807)) != null && Item2.categoryOf(item.id) == 3) {
                        int itemId = item.id;
                        entry = new Logger((byte) 25, GameConfig.playerId, (short) 2, (short) slot, (short) itemId);
                    }
                    break;
                }
            default:
                break;
        }
        if (entry != null) {
            // at most two actions may be planned per round
            if (Logger.queue.size() >= 2) {
                showMessage("\u4e0d\u80fd\u518d\u884c\u52a8");
                return slot;
            }
            Logger.queue.addElement(entry);
        }
        return slot;
    }

    // Returns the next occupied slot after current within [first, last], wrapping around.
    final byte findNextSlot(byte current, byte first, byte last) {
        // A current outside the range restarts at first. The scan then begins at first + 1, and
        // first is returned when no other slot holds a unit. For example, (9, 10, 19) with 11-19
        // empty returns 10 whether or not slot 10 is occupied.
        if (current < first || current > last) {
            current = first;
        }
        for (byte n = (byte) (current + 1); n <= last; n++) {
            if (n >= 0 && n < 20 && AppConfig.units[n] != null) {
                return n;
            }
        }
        for (byte n = first; n < current; n++) {
            if (n >= 0 && n < 20 && AppConfig.units[n] != null) {
                return n;
            }
        }
        return current;
    }

    /**
     * extra becomes the value of d, which is the last parameter; null leaves it empty. Values are
     * appended as given, with no encoding here.
     */
    static final String buildRequestUrl(int action, int page, int battleId, String extra) {
        String host = GameConfig.serverUrls[GameConfig.serverIndex];
        String base = new StringBuffer().append(host).append("/servlet/h?r=").toString();
        String url = new StringBuffer().append(base).append(action).append("&p=").append(page)
                .append("&battleID=").append(battleId).append("&round=")
                .append(battleResult).append("&t=").append(serverTime)
                .append("&d=").toString();
        if (extra != null) {
            url = new StringBuffer().append(url).append(extra).toString();
        }

        return url;
    }

    final void sendBattleRequest(int battleId) {
        Object o = null;
        if (battleId == -1) {
            byte row = AppConfig.player.tileX;
            byte col = AppConfig.player.tileY;
            // tiles is indexed [tileY][tileX], and only the low seven bits of the tile go into the
            // entry.
            byte tile = (byte) (this.gameData.tiles[col][row] & 127);
            Logger entry = new Logger((byte) 11, AppConfig.player.id, (short) tile, (short) -1, -1);
            Logger.queue.addElement(entry);
        }

        // Serializing and then clearing means the queued entries go out with this request only
        // once.
        String data = Logger.serialize(true);
        Logger.clear();
        byte flags = this.getFlags();
        String mapIds = "";
        Enumeration enumeration = GameState.markers.keys();

        while (enumeration.hasMoreElements()) {
            // Marker keys are joined with a trailing comma, so keys 3 and 7 give "3,7,".
            mapIds = new StringBuffer().append(mapIds).append((Integer) enumeration.nextElement()).append(",").toString();
        }

        String host = GameConfig.serverUrls[GameConfig.serverIndex];
        String base = new StringBuffer().append(host).append("/servlet/h?r=").toString();
        String url = new StringBuffer().append(base).append("37&p=").append(GameConfig.playerId)
                .append("&t=").append(serverTime).append("&mapID=").append(GameState.mapId)
                .append("&lf=").append(flags).append("&m=").append(mapIds)
                .append("&d=").append(data).append("&battleID=").append(battleId).toString();
        String withMessage = new StringBuffer().append(url).append(buildMessageParam()).toString();
        String fullUrl = new StringBuffer().append(withMessage).append("&s=").append(GameConfig.sessionKey).toString();
        this.connection.request(fullUrl);
    }

    final void sendMapRequest() {
        String base = buildServerUrl((byte) 47, GameConfig.playerId);
        String withMap = new StringBuffer().append(base).append("&mapID=").append(GameState.mapId).toString();
        String fullUrl = new StringBuffer().append(withMap).append("&s=").append(GameConfig.sessionKey).toString();
        this.connection.request(fullUrl);
    }

    final void sendObjectRequest(int objectId) {
        Object o = null;
        byte row = AppConfig.player.tileX;
        byte col = AppConfig.player.tileY;
        byte tile = (byte) (this.gameData.tiles[col][row] & 127);
        Logger entry = new Logger((byte) 47, AppConfig.player.id, (short) tile, (short) -1, objectId);
        Logger.queue.addElement(entry);
        String data = Logger.serialize(true);
        Logger.clear();
        byte flags = this.getFlags();
        String mapIds = "";
        Enumeration enumeration = GameState.markers.keys();

        while (enumeration.hasMoreElements()) {
            mapIds = new StringBuffer().append(mapIds).append((Integer) enumeration.nextElement()).append(",").toString();
        }

        String host = GameConfig.serverUrls[GameConfig.serverIndex];
        String base = new StringBuffer().append(host).append("/servlet/h?r=").toString();
        String url = new StringBuffer().append(base).append("46&p=").append(GameConfig.playerId)
                .append("&t=").append(serverTime).append("&mapID=").append(GameState.mapId)
                .append("&lf=").append(flags).append("&m=").append(mapIds)
                .append("&d=").append(data).append("&obID=").append(objectId).toString();
        String withMessage = new StringBuffer().append(url).append(buildMessageParam()).toString();
        String fullUrl = new StringBuffer().append(withMessage).append("&s=").append(GameConfig.sessionKey).toString();
        this.connection.request(fullUrl);
    }

    final int handleTroopEvent(int event, int key) {
        switch (event) {
            case 1:
                this.animationTick = 0;
                this.dirty = true;
                this.setSoftCommands((Command) null, cancelCommand);
                if (!this.connection.isBusy()) {
                    this.sendBattleRequest(GameConfig.battleId);
                }

                eventQueue.removeAllElements();
                break;
            case 2:
                // The first frame only sets bit 1 and returns, so the request sent on entering is
                // not repeated at once.
                if ((AppConfig.player.flags & 1) == 0) {
                    AppConfig.player.flags |= 1;
                    return 0;
                }

                if (key == 65537) {
                    return 14;
                } else {
                    Logger.update();
                    if (!this.connection.isBusy()) {
                        this.sendBattleRequest(GameConfig.battleId);
                    }

                    this.sleepAtLeast(50L);
                    return this.receivePacket();
                }
            case 3:
                this.clearCommands();
                Logger.clear();
                GameState.pending = null;
                break;
            case 4:
                this.gameData.drawMap(this.graphics);
                this.gameData.drawStatus(this.graphics, (char) (this.keyPrefix >> 8), this.connection.isBusy());
                this.gameData.drawOverlay(this.graphics);
                break;
            default:
                break;
        }
        return 0;
    }

    final int handleDefenseEvent(int event, int key) {
        switch (event) {
            case 1:
                this.animationTick = 0;
                this.dirty = true;
                if (!this.connection.isBusy()) {
                    this.sendObjectRequest(GameConfig.objectId);
                }

                eventQueue.removeAllElements();
                break;
            case 2:
                // The first frame only sets bit 16, so the request sent on entering is not
                // repeated at once.
                if ((AppConfig.player.flags & 16) == 0) {
                    AppConfig.player.flags |= 16;
                    return 0;
                } else {
                    Logger.update();
                    if (!this.connection.isBusy()) {
                        this.sendObjectRequest(GameConfig.objectId);
                    }

                    this.sleepAtLeast(100L);
                    return this.receivePacket();
                }
            case 3:
                Logger.clear();
                GameState.pending = null;
                GameConfig.objectId = -1;
                // -17 is ~16. Clearing this bit makes the next entry skip one frame again.
                AppConfig.player.flags &= -17;
                break;
            case 4:
                this.gameData.drawMap(this.graphics);
                this.gameData.drawStatus(this.graphics, (char) (this.keyPrefix >> 8), this.connection.isBusy());
                this.gameData.drawOverlay(this.graphics);
                break;
            default:
                break;
        }
        return 0;
    }
}
