import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameCanvas
extends Canvas
implements Runnable, CommandListener {
    public int pendingChoice = -1;
    private int key = 0;
    private int keyPrefix = 0;
    public static Dialog activeDialog = null;
    private GameState gameData = null;
    private int animationTick = 0;
    private boolean dirty = true;
    private long autoSwitchTime = 0L;
    private Graphics graphics;
    public static final String[] profileLabels = new String[]{"\u540d\u79f0\uff1a", "\u6d3e\u522b\uff1a", "\u79cd\u65cf\uff1a", "\u6027\u522b\uff1a", "\u8054\u76df", "\u90e8\u843d"};
    private String[] itemNames2;
    private static final Command okCommand = new Command(GameCanvas.commonLabels[0], 4, 1);
    private static final Command cancelCommand = new Command(GameCanvas.commonLabels[1], 3, 1);
    private static Command backCommand = new Command(GameCanvas.commonLabels[6], 3, 1);
    private static Command worldChatCommand = new Command("\u4e16\u754c\u804a\u5929", 1, 1);
    private static Command guildChatCommand = new Command("\u516c\u4f1a\u804a\u5929", 1, 1);
    private static Command teamChatCommand = new Command("\u961f\u4f0d\u804a\u5929", 1, 1);
    private static Command localChatCommand = new Command("\u672c\u5730\u804a\u5929", 1, 1);
    private static Vector chatCommands = new Vector();
    private static Vector chatCommandLabels = new Vector();
    Form form = null;
    static Form infoForm = null;
    static StringItem infoItem = null;
    static Vector chatLines = new Vector();
    static TextField inputField = null;
    static String inputText = "";
    int pageIndex = 0;
    int iconStep = 0;
    HttpClient connection = new HttpClient();
    byte[] buffer = null;
    public static Vector eventQueue;
    public static long lastInputTime;
    public static int inputKey;
    Player soundPlayer = null;
    int lastEvent = 0;
    public static int targetId;
    public static byte hudTheme;
    String[] chatRowMarks = new String[2];
    public static String[] cachedNames;

    static final String buildLoginUrl(byte mode, String string, String string2) {
        String string3;
        if (mode == 60 || mode == 61) {
            string3 = GameConfig.regionUrls[GameConfig.region];
        } else {
            string3 = GameConfig.serverUrls[GameConfig.server];
        }
        string3 = new StringBuffer().append(string3).append("/servlet/h?r=").toString();
        String string4 = new StringBuffer().append(string3).append(mode).append("&username=").append(GameConfig.encode(GameConfig.encode(string))).append("&pw=").append(string2).append("&op=").append(GameConfig.operator).append("&ver=").append(GameConfig.version).toString();
        return string4;
    }

    static final String buildServerUrl(byte b, int n) {
        String string = GameConfig.serverUrls[GameConfig.server];
        string = new StringBuffer().append(string).append("/servlet/h?r=").toString();
        string = new StringBuffer().append(string).append(b).append("&p=").append(n).toString();
        return string;
    }

    final int updateServers(int n, int n2) {
        switch (n) {
            case 1: {
                this.itemNames2 = new String[1];
                this.itemNames2[0] = new String("\u83b7\u53d6\u670d\u52a1\u5668\u5217\u8868");
                this.dirty = true;
                String string = GameCanvas.buildLoginUrl((byte)60, GameConfig.account, GameConfig.password);
                this.connection.request(string);
                this.animationTick = 0;
                this.setSoftCommands(okCommand, cancelCommand);
                break;
            }
            case 2: {
                GameCanvas.sleepAtLeast(200L);
                ++this.animationTick;
                if (n2 == 65537) {
                    return 5;
                }
                byte[] byArray = this.connection.takeResponse();
                if (byArray == null) break;
                if (byArray[0] == -112) {
                    this.showError("\u5bc6\u7801\u91cd\u8bd5\u6b21\u6570\u8fc7\u591a,\u8bf7\u7a0d\u540e\u518d\u8bd5", null);
                    this.buffer = null;
                    return 5;
                }
                DataInputStream dataInputStream = GameCanvas.toStream(byArray);
                int n3 = GameCanvas.readResultCode(dataInputStream);
                GameConfig.readServerData(dataInputStream);
                if (n3 > 0) {
                    GameConfig.playerId = n3;
                    return 8;
                }
                switch (n3) {
                    case -7: 
                    case -3: {
                        this.showError(cachedNames[14], null);
                        break;
                    }
                    case -9: {
                        this.showError(cachedNames[20], null);
                        break;
                    }
                    case -4: {
                        this.showError(cachedNames[11], null);
                        break;
                    }
                    case -5: {
                        this.showError(cachedNames[12], null);
                        break;
                    }
                    case -2: 
                    case -1: {
                        this.showError(cachedNames[13], null);
                        break;
                    }
                    case -6: {
                        this.showError(cachedNames[24], null);
                        break;
                    }
                    case -12: {
                        return 29;
                    }
                    default: {
                        this.showError(new StringBuffer().append(cachedNames[15]).append(GameConfig.playerId).toString(), null);
                    }
                }
                return 5;
            }
            case 3: {
                this.finishRequest();
                this.itemNames2 = null;
                break;
            }
            case 4: {
                this.drawWaiting(this.graphics);
                break;
            }
        }
        return 0;
    }

    private void drawLoading(Graphics graphics) {
        this.gameData.drawBackground(graphics);
        this.gameData.drawHud(graphics, hudTheme);
        this.gameData.drawStatus(graphics, (char)(this.keyPrefix >> 8), this.connection.progress());
        this.gameData.drawOverlay(graphics);
        graphics.setColor(0xFFFFFF);
        String[] stringArray = new String[]{"\\", "|", "/", "|", "\\", "-", "/", "|", "\\", "-", "/", "|"};
        int n = stringArray.length;
        ++this.animationTick;
        if (this.animationTick >= n) {
            this.animationTick = 0;
        }
        graphics.drawString(stringArray[this.animationTick], GameConfig.centerX, GameConfig.centerY, 17);
    }

    private void drawWaiting(Graphics graphics) {
        int n;
        this.chatRowMarks[0] = "";
        this.chatRowMarks[1] = "";
        // one mark per pending request and per pending response
        for (n = 0; n < this.connection.pendingRequests.size(); ++n) {
            StringBuffer stringBuffer = new StringBuffer();
            String[] stringArray = this.chatRowMarks;
            stringArray[0] = stringBuffer.append(stringArray[0]).append(" /").toString();
            StringBuffer stringBuffer2 = new StringBuffer();
            String[] stringArray2 = this.chatRowMarks;
            stringArray2[1] = stringBuffer2.append(stringArray2[1]).append(" -").toString();
        }
        for (n = 0; n < this.connection.pendingResponses.size(); ++n) {
            StringBuffer stringBuffer = new StringBuffer();
            String[] stringArray = this.chatRowMarks;
            stringArray[0] = stringBuffer.append(stringArray[0]).append(" \\").toString();
            StringBuffer stringBuffer3 = new StringBuffer();
            String[] stringArray3 = this.chatRowMarks;
            stringArray3[1] = stringBuffer3.append(stringArray3[1]).append(" |").toString();
        }
        if ("".equals(this.chatRowMarks[0])) {
            this.chatRowMarks[0] = "O";
            this.chatRowMarks[1] = "o";
        }
        switch (this.lastEvent) {
            default: {
                Object object;
                String[] stringArray;
                stringArray = new String[]{String.valueOf(new StringBuffer().append("\u52a0\u8f7d\u4e2d")), "~~~~~~".substring(0, this.animationTick % "~~~~~~".length())};
                object = stringArray[0];
                String string = stringArray[1];
                stringArray = new String[]{this.chatRowMarks[0], this.chatRowMarks[1]};
                String string2 = stringArray[this.animationTick % stringArray.length];
                graphics.setFont(GameConfig.font);
                graphics.setColor(3355443);
                graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                GameState.drawFrame(graphics);
                graphics.setColor(0);
                graphics.fillRect(0, GameConfig.centerY - GameConfig.lineHeight, GameConfig.screenWidth, (GameConfig.lineHeight << 1) + 1);
                graphics.setColor(0xFFFFFF);
                if (this.itemNames2 != null) {
                    graphics.drawString("--\u9b54\u517d\u63d0\u793a", GameConfig.screenWidth, GameConfig.screenHeight - 2, 40);
                    int n3 = 0;
                    while (n3 < this.itemNames2.length) {
                        graphics.drawString(this.itemNames2[n3], 1, 1 + GameConfig.lineHeight * n3, 20);
                        ++n3;
                    }
                }
                graphics.drawString(new StringBuffer().append(String.valueOf(object)).append(string).append(string2).toString(), GameConfig.centerX, GameConfig.centerY - (GameConfig.lineHeight >> 1), 17);
                if (this.lastEvent == 30) {
                    return;
                }
                break;
            }
            case 15: {
                Object object;
                int n4;
                String[] stringArray = new String[]{new StringBuffer().append("\u8fde\u7ebf\u5b8c\u6bd5").append(this.chatRowMarks[0]).toString(), new StringBuffer().append("\u8fde\u7ebf\u5b8c\u6bd5").append(this.chatRowMarks[1]).toString()};
                n4 = stringArray.length;
                object = stringArray[this.animationTick % n4];
                graphics.setFont(GameConfig.font);
                GameState.drawFrame(graphics);
                graphics.setColor(0);
                graphics.fillRect(0, GameConfig.screenHeight - ((GameConfig.lineHeight << 1) + 1), GameConfig.screenWidth, (GameConfig.lineHeight << 1) + 1);
                graphics.setColor(0xFFFFFF);
                graphics.drawString((String)object, GameConfig.centerX, GameConfig.screenHeight - (GameConfig.lineHeight >> 1), 33);
                break;
            }
            case 271: {
                Object object;
                int n5;
                String[] stringArray = new String[]{new StringBuffer().append("\u8fde\u7ebf\u4e2d").append(this.chatRowMarks[0]).toString(), new StringBuffer().append("\u8fde\u7ebf\u4e2d").append(this.chatRowMarks[1]).toString()};
                n5 = stringArray.length;
                object = stringArray[this.animationTick % n5];
                graphics.setFont(GameConfig.font);
                GameState.drawFrame(graphics);
                graphics.setColor(0);
                graphics.fillRect(0, GameConfig.screenHeight - ((GameConfig.lineHeight << 1) + 1), GameConfig.screenWidth, (GameConfig.lineHeight << 1) + 1);
                graphics.setColor(0xFFFFFF);
                graphics.drawString((String)object, GameConfig.centerX, GameConfig.screenHeight - (GameConfig.lineHeight >> 1), 33);
            }
        }
        ++this.animationTick;
    }

    final int updateRegister(int n, int n2) {
        switch (n) {
            case 1: {
                this.itemNames2 = new String[2];
                this.itemNames2[0] = new String("\u6ce8\u518c");
                this.itemNames2[1] = new String("\u5e76\u83b7\u5f97\u670d\u52a1\u5668\u5217\u8868");
                this.dirty = true;
                int n3 = this.pageIndex + this.iconStep * 2;
                String string = new StringBuffer().append(GameCanvas.buildLoginUrl((byte)61, GameConfig.account, GameConfig.password)).append("&rpn=").append(GameConfig.encode(GameConfig.encode(GameConfig.roleName))).append("&msisdn=").append(GameConfig.phoneNumber).append("&icon=").append(n3).toString();
                this.connection.request(string);
                this.setSoftCommands(null, cancelCommand);
                break;
            }
            case 2: {
                byte[] byArray;
                if (n2 == 65537) {
                    return 5;
                }
                if ((byArray = this.connection.takeResponse()) == null) break;
                DataInputStream dataInputStream = GameCanvas.toStream(byArray);
                int n4 = GameCanvas.readResultCode(dataInputStream);
                GameConfig.readServerData(dataInputStream);
                if (n4 > 0) {
                    GameConfig.playerId = n4;
                    return 8;
                }
                switch (n4) {
                    case -5: {
                        this.showError(cachedNames[12], null);
                        break;
                    }
                    case -1: {
                        this.showError(cachedNames[23], null);
                        break;
                    }
                    case -8: {
                        this.showError("\u975e\u6cd5\u7528\u6237\u540d", null);
                        break;
                    }
                    case -17: {
                        this.showError("\u975e\u6cd5\u89d2\u8272\u540d", null);
                        break;
                    }
                    case -16: {
                        this.showError("\u89d2\u8272\u540d\u91cd\u590d", null);
                        break;
                    }
                    case -9: {
                        this.showError(cachedNames[20], null);
                        break;
                    }
                    case -3: {
                        this.showError(cachedNames[23], null);
                        break;
                    }
                    case -12: {
                        return 29;
                    }
                    case -4: {
                        this.showError(cachedNames[11], null);
                        break;
                    }
                    default: {
                        this.showError(new StringBuffer().append(cachedNames[15]).append(GameConfig.playerId).toString(), null);
                    }
                }
                return 5;
            }
            case 4: {
                try {
                    Thread.sleep(100L);
                }
                catch (Exception exception) {}
                this.drawWaiting(this.graphics);
                break;
            }
            case 3: {
                this.finishRequest();
                this.itemNames2 = null;
            }
        }
        return 0;
    }

    final int updateEnter(int n, int n2) {
        switch (n) {
            case 1: {
                try {
                    if (this.soundPlayer != null) {
                        this.soundPlayer.stop();
                        this.soundPlayer.close();
                        this.soundPlayer = null;
                    }
                }
                catch (MediaException mediaException) {
                    mediaException.printStackTrace();
                }
                this.dirty = true;
                String string = GameCanvas.buildServerUrl((byte)18, GameConfig.playerId);
                String string2 = new StringBuffer().append(string).append("&s=").append(GameConfig.sessionId).toString();
                this.connection.request(string2);
                this.autoSwitchTime = System.currentTimeMillis() + 15000L;
                break;
            }
            case 2: {
                if (n2 == 65537) {
                    return 2;
                }
                byte[] byArray = this.connection.takeResponse();
                // go on once the answer is 18 or the wait time has run out
                if (!(byArray == null || System.currentTimeMillis() <= this.autoSwitchTime && (byArray.length < 1 || byArray[0] != 18))) {
                    return 2;
                }
                break;
            }
            case 4: {
                GameState.drawFrame(this.graphics);
                this.graphics.setColor(0xFFFFFF);
                this.graphics.drawString(commonLabels[9], GameConfig.centerX, GameConfig.centerY, 65);
                break;
            }
        }
        return 0;
    }

    public final void showError(String string, Exception exception) {
        this.dirty = true;
        Object[] objectArray = new String[]{commonLabels[0], "Details"};
        Object[] objectArray2 = new String[]{string, new StringBuffer().append("stage=").append(this.pendingChoice).append(" key=").append(this.key).append(" p=").append(GameConfig.playerId).append("  ver=").append(GameConfig.version).append("  region=").append(GameConfig.region).append("  server=").append(GameConfig.server).append("  Http.lastError=").append(HttpClient.lastError).toString()};
        if (exception != null) {
            objectArray2[1] = String.valueOf(new StringBuffer().append(objectArray2[1]).append(exception.toString()));
            exception.printStackTrace();
        }
        Displayable displayable = MainMidlet.display.getCurrent();
        if (displayable instanceof Form) {
            MainMidlet.display.setCurrent(this);
        }
        GameCanvas.activeDialog = new Dialog(-1, -1, -1, -1, (String[])objectArray, null, -1, -1, -1, -1, (String[])objectArray2);
        GameCanvas.activeDialog.mode = 1;
    }

    public final void showAlert(String string, Displayable displayable) {
        Alert alert = new Alert("", string, null, AlertType.INFO);
        alert.setTimeout(-2);
        MainMidlet.display.setCurrent(alert, displayable);
    }

    private static DataInputStream toStream(byte[] byArray) {
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byArray);
            return new DataInputStream(byteArrayInputStream);
        }
        catch (Exception exception) {
            return null;
        }
    }

    // Reads the result code and, on success, the server list that follows it.
    public static final int readResultCode(DataInputStream dataInputStream) {
        int n;
        int n2;
        try {
            n = dataInputStream.readInt();
            if (n == -12) {
                GameConfig.playerId = dataInputStream.readInt();
                GameConfig.pendingCode = dataInputStream.readInt();
                GameConfig.pendingFlag = 1;
                PaymentService.notice = dataInputStream.readUTF();
                return n;
            }
            if (n < 0) {
                return n;
            }
            n2 = dataInputStream.readByte();
            if (n2 == 0) {
                return -1;
            }
        }
        catch (Exception exception) {
            return -9;
        }
        GameConfig.serverLabels = new String[n2];
        GameConfig.serverUrls = new String[n2];
        for (int i = 0; i < n2; ++i) {
            byte by;
            try {
                GameConfig.serverUrls[i] = dataInputStream.readUTF();
                if (GameConfig.region == 1) {
                    GameConfig.serverUrls[i] = new StringBuffer().append(GameConfig.regionUrls[GameConfig.region]).append(i + 1).toString();
                }
                by = dataInputStream.readByte();
            }
            catch (Exception exception) {
                GameConfig.serverUrls[i] = "error";
                by = -1;
            }
            GameConfig.serverLabels[i] = String.valueOf(new StringBuffer().append(i + 1).append(cachedNames[17]).append(" ").append(cachedNames[18]).append(by).append("%"));
        }
        return n;
    }

    public static final int parseFields(String[] stringArray, int n) {
        int n2 = 0;
        int n3 = -1;
        try {
            GameConfig.account = stringArray[n2++];
            if (GameConfig.account == null || GameConfig.account.trim().length() == 0) {
                n3 = 0;
            }
            if (n == 0) {
                GameConfig.roleName = stringArray[n2++];
                if (GameConfig.roleName == null || GameConfig.roleName.trim().length() == 0) {
                    n3 = 3;
                }
            }
            if (n != 2) {
                GameConfig.password = stringArray[n2++];
            }
            if (n != 2 && (GameConfig.password == null || GameConfig.password.trim().length() == 0)) {
                n3 = 1;
            }
            if (n == 0 && GameConfig.password.trim().length() < 8) {
                n3 = 4;
            }
            if (n == 0) {
                GameConfig.phoneNumber = stringArray[n2++];
                GameConfig.phoneNumberConfirm = stringArray[n2++];
                if (!GameConfig.phoneNumber.equals(GameConfig.phoneNumberConfirm) || GameConfig.phoneNumber.length() == 0 || GameConfig.phoneNumberConfirm.length() == 0) {
                    n3 = 2;
                }
            }
            GameConfig.region = (byte)GameConfig.parseNumber(stringArray[n2++]);
            GameConfig.rememberAccount = "true".equals(stringArray[n2++]);
            if (n != 2) {
                GameConfig.rememberPassword = "true".equals(stringArray[n2]);
            }
        }
        catch (Exception exception) {}
        return n3;
    }

    public final void openChat() {
        if (infoForm == null) {
            Form form = new Form("\u804a\u5929\u5ba4");
            inputField = new TextField(commonLabels[8], "", 40, 0);
            form.append(inputField);
            infoItem = new StringItem("\n", "");
            inputText = "";
            form.append(infoItem);
            form.addCommand(okCommand);
            form.addCommand(backCommand);
            form.addCommand(worldChatCommand);
            form.addCommand(guildChatCommand);
            form.addCommand(teamChatCommand);
            form.addCommand(localChatCommand);
            form.setCommandListener(this);
            infoForm = form;
        }
        Vector vector = new Vector();
        int n = 0;
        while (n < chatCommands.size()) {
            Command command = (Command)chatCommands.elementAt(n);
            if (!chatCommandLabels.contains(command.getLabel())) {
                vector.addElement(command);
            }
            ++n;
        }
        n = 0;
        while (n < vector.size()) {
            Command command = (Command)vector.elementAt(n);
            chatCommands.removeElement(command);
            infoForm.removeCommand(command);
            ++n;
        }
        vector.removeAllElements();
        n = 0;
        while (n < chatCommandLabels.size()) {
            String string = (String)chatCommandLabels.elementAt(n);
            boolean bl = false;
            int n2 = 0;
            while (n2 < chatCommands.size()) {
                Command command = (Command)chatCommands.elementAt(n2);
                if (command.getLabel().equals(string)) break;
                ++n2;
            }
            if (n2 < chatCommands.size()) {
                bl = false;
            } else {
                bl = true;
            }
            if (bl) {
                vector.addElement(new Command(string, 1, 1));
            }
            ++n;
        }
        n = 0;
        while (n < vector.size()) {
            Command command = (Command)vector.elementAt(n);
            chatCommands.addElement(command);
            ++n;
        }
        vector.removeAllElements();
        n = chatCommands.size() - 1;
        while (n >= 0) {
            Command command = (Command)chatCommands.elementAt(n);
            infoForm.addCommand(command);
            --n;
        }
        GameCanvas.refreshChat();
        MainMidlet.display.setCurrent(infoForm);
    }

    public static final void logMessage(String string) {
        if ((AppConfig.currentBattle.flags & 0x800) == 0) {
            Logger.log(string);
        }
        GameCanvas.appendChat(string);
    }

    public static final void appendChat(String string) {
        if (string == null) {
            return;
        }
        if (chatLines == null) {
            return;
        }
        while (chatLines.size() >= 25) {
            chatLines.removeElementAt(24);
        }
        chatLines.insertElementAt(new StringBuffer().append(string).append("\n").toString(), 0);
        if (MainMidlet.display.getCurrent() == infoForm) {
            GameCanvas.refreshChat();
        }
    }

    public static final void refreshChat() {
        if (chatLines == null) {
            return;
        }
        if (infoItem == null) {
            return;
        }
        String string = "";
        Enumeration enumeration = chatLines.elements();
        while (enumeration.hasMoreElements()) {
            string = new StringBuffer().append(string).append((String)enumeration.nextElement()).toString();
        }
        infoItem.setText(string);
        if (Dialog.pendingChatText != null) {
            inputField.setString(Dialog.pendingChatText);
            Dialog.pendingChatText = null;
        }
    }

    public final int updateForm(int n, int n2) {
        int n3 = 0;
        switch (n) {
            case 1: {
                GameConfig.beginFormInput();
                if (n2 == 0) {
                    this.form = GameCanvas.createProfileForm(1);
                } else {
                    this.form = GameCanvas.createProfileForm(0);
                }
                this.form.addCommand(okCommand);
                this.form.addCommand(cancelCommand);
                this.form.setCommandListener(this);
                MainMidlet.display.setCurrent(this.form);
                break;
            }
            case 2: {
                if (n2 == 0) break;
                switch (n2) {
                    case 65536: {
                        int n4;
                        int n5;
                        String[] stringArray = this.readFormValues(this.form);
                        n4 = stringArray.length;
                        // the registration form has eight fields
                        n5 = n4 == 8 ? 1 : 0;
                        n3 = n5 != 0 ? 0 : 1;
                        n4 = GameCanvas.parseFields(stringArray, n3);
                        GameConfig.endFormInput();
                        switch (n4) {
                            default: {
                                if (n5 == 0) return 10;
                                return 9;
                            }
                            case 3: {
                                this.showAlert("\u89d2\u8272\u540d\u4e0d\u80fd\u4e3a\u7a7a", this.form);
                                break;
                            }
                            case 1: {
                                this.showAlert("\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a", this.form);
                                break;
                            }
                            case 0: {
                                this.showAlert("\u5e10\u53f7\u4e0d\u80fd\u4e3a\u7a7a", this.form);
                                break;
                            }
                            case 2: {
                                this.showAlert("\u624b\u673a\u53f7\u4e3a\u7a7a\u6216\u4e0d\u4e00\u81f4", this.form);
                                break;
                            }
                            case 4: {
                                this.showAlert("\u5bc6\u7801\u4e0d\u8db38\u4f4d", this.form);
                            }
                        }
                        break;
                    }
                    case 65537: {
                        return 5;
                    }
                }
                break;
            }
            case 3: {
                MainMidlet.display.setCurrent(this);
                this.form = null;
                System.gc();
            }
        }
        return 0;
    }

}
