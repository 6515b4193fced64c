import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * 主要游戏绘图类，包含游戏主循环、游戏显示与输入处理。
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * 当前界面状态
     */
    public int pendingChoice = -1;

    /**
     * 按键动作
     */
    private int key = 0;

    /**
     * 当前按住的按键
     */
    private int keyState = 0;

    /**
     * 组合键判定时的前置键动作
     */
    private int keyPrefix = 0;

    /**
     * 组合键前置键的按下时间
     */
    private long keyPressTime = 0;
    /**
     * 当前画面所拥有的数据指针
     */
    private GameState gameData = null;

    /**
     * 首次绘制时需要初始化
     */
    private boolean dirty = true;

    /**
     * 当前绘图对象
     */
    private Graphics graphics;
    /**
     * 种族名称
     */
    public static final String raceNames[] = {"\u4eba\u7c7b", "\u4ea1\u7075", "\u7cbe\u7075", "\u725b\u5934"};
    /**
     * 角色信息名称
     */
    public static final String[] profileLabels = {
        "\u540d\u79f0\uff1a", "\u6d3e\u522b\uff1a",
        "\u79cd\u65cf\uff1a", "\u6027\u522b\uff1a",
        "\u8054\u76df", "\u90e8\u843d"
    };
    /**
     * 种族说明文字的滚动位置
     */
    private int listIndex;
    /**
     * 是否处于注册确认状态
     */
    private boolean confirming;
    private long blinkTime; //闪烁时间
    private long autoSwitchTime;  //自动转向时间
    private static final Command okCommand = new Command(commonLabels[0], Command.OK, 1);
    private static final Command sendCommand = new Command("\u53d1\u9001", Command.OK, 1);
    private static final Command layoutCommand = new Command("\u6446\u8bbe", Command.OK, 1);
    private static final Command cancelCommand = new Command(commonLabels[1], Command.CANCEL, 1);

    // 菜单栏快捷窗
    static private Command homeCommand = new Command(commonLabels[7], Command.OK, 1);
    static private Command backCommand = new Command(commonLabels[6], Command.CANCEL, 1);
    static private Command worldChatCommand = new Command("\u4e16\u754c\u804a\u5929", Command.SCREEN, 1);
    static private Command guildChatCommand = new Command("\u516c\u4f1a\u804a\u5929", Command.SCREEN, 1);
    static private Command teamChatCommand = new Command("\u961f\u4f0d\u804a\u5929", Command.SCREEN, 1);
    static private Command localChatCommand = new Command("\u672c\u5730\u804a\u5929", Command.SCREEN, 1);
    static private Vector chatCommands = new Vector();
    static private Command leftCommand = null;
    static private Command rightCommand = null;

    static int menuState = 0;
    Form form = null;
    static TextField inputField = null;
    /**
     * 性别
     */
    int pageIndex = 0;
    int iconStep = 0;
    int cursorX;
    int menuCursor;
    Session session = new Session();
    byte[] dataBuffer = null;
    public static int inputKey;
    int sellPawnPrice = 0;
    public static int mainCounter;
    public static int potionCounter;
    public static int potionTemp;
    int loadState = 0;
    public static byte[] dataBlock;
    public static int currentMapId;
    public Form helpForm = null;
    public TextField nameField = null, contentField = null;
    public Form itemForm = null;
    public TextField amountField = null, challengerField = null, portField = null;
    public static byte frameCounter;
    public static String[] cachedNames;

    /**
     * 主菜单功能
     */
    public static final String[] remoteMenuLabels;

    /**
     * 选择界面，phase: 1 初始化, 2 处理按键, 3 结束
     */
    private int updateSettingsForm(int phase, int keyCode) {
        switch (phase) {
            case 1:
                form = createChoiceForm(Globals.userName, Globals.choiceOptions, Globals.choiceIndex);
                form.addCommand(okCommand);
                form.addCommand(cancelCommand);
                form.setCommandListener(this);
                MainMidlet.display.setCurrent(form);
                break;
            case 2:
                // Zero means no key this frame.
                if (keyCode == 0) {
                } else if (keyCode == 65536) {
                    // Item 1 is the ChoiceGroup; createChoiceForm appends a string at index 0
                    // first.
                    Globals.choiceIndex = (byte) (((ChoiceGroup) form.get(1)).getSelectedIndex());
                    Globals.saveSettings(); // 保存设置
                    return 13;
                } else if (keyCode == 65537) {
                    return 5;
                }
                break;

            // Phase 3 drops the form and gives the display back to the canvas.
            case 3:
                form = null;
                MainMidlet.display.setCurrent(this);
                System.gc();
                break;
        }
        return 0;
    }

    /**
     * 注册角色界面，checkCost: 1 初始化, 2 处理按键, 3 结束, 4 绘制
     */
    private int updateRegisterScreen(int checkCost, int i) {
        String s9[] = Globals.describeRace(iconStep);
        long l1 = System.currentTimeMillis();
        switch (checkCost) {
            case 1:
                // cursorX is the row count here; menuCursor stays in 0 to 1 and wraps both ways.
                cursorX = 2;
                menuCursor = 0;
                AppConfig.currentBattle = new AppConfig();
                // Keeps the avatar inside the right-hand panel; on a 240 wide screen x is 206.
                AppConfig.currentBattle.x = Globals.screenWidth - 22 - 4 - 8;
                AppConfig.currentBattle.y = 40;
                AppConfig.currentBattle.speed = 10;
                AppConfig.currentBattle.direction = 2;
                // Two looks per race, chosen by pageIndex: iconStep 3 with pageIndex 1 gives look
                // 7, so looks run 0 to 7.
                AppConfig.currentBattle.look = (short) (pageIndex + iconStep * 2);
                blinkTime = l1 + 200;
                autoSwitchTime = l1 + 5000;
                setSoftCommands(okCommand, cancelCommand);
                MainMidlet.display.setCurrent(this);
                dirty = true;
                // The description starts at the bottom of its box and moves up one pixel per
                // blink; it is reset whenever the race changes.
                listIndex = Globals.screenHeight - 2 - 10;
                confirming = false;
                break;
            case 2:
                // Only paint resets blinkTime, so the avatar frame flips about once per 200 ms.
                // Both the flip and the auto-turn stop while the confirm box is up.
                if (l1 >= blinkTime && !confirming) {
                    AppConfig.currentBattle.frame = (byte) (1 - AppConfig.currentBattle.frame);
                }
                if (l1 >= autoSwitchTime && !confirming) {
                    AppConfig.currentBattle.direction++;
                    if (AppConfig.currentBattle.direction > 3) {
                        AppConfig.currentBattle.direction = 0;
                    }
                    autoSwitchTime = l1 + 5000;
                }
                // 65537: 右软键取消
                if (i == 65537) {
                    // Cancel during confirmation only closes the confirm box; otherwise it leaves
                    // with state 5.
                    if (confirming) {
                        confirming = false;
                        break;
                    }
                    return 5;
                }
                // 65536: 左软键确定
                if (i == 65536) {
                    i = KEY_NUM5;
                }
                // Turning with 1 and 3 wraps through directions 0 to 3 and still works while
                // confirming.
                if (i == KEY_NUM3) {
                    AppConfig.currentBattle.direction--;
                    if (AppConfig.currentBattle.direction < 0) {
                        AppConfig.currentBattle.direction = 3;
                    }
                } else if (i == KEY_NUM1) {
                    AppConfig.currentBattle.direction++;
                    if (AppConfig.currentBattle.direction > 3) {
                        AppConfig.currentBattle.direction = 0;
                    }
                } else {
                    switch (i) {
                        case KEY_NUM2:
                            if (!confirming) {
                                menuCursor--;
                            }
                            if (menuCursor < 0) {
                                menuCursor = cursorX - 1;
                            }
                            break;
                        case KEY_NUM4:
                            // Key 4 toggles pageIndex on either row, even while confirming.
                            pageIndex = 1 - pageIndex;
                            break;
                        case KEY_NUM5:
                            // The first 5 opens the confirm box; a second 5 while it is open
                            // returns 11.
                            if (confirming) {
                                return 11;
                            }
                            confirming = true;
                            break;
                        case KEY_NUM6:
                            if (!confirming) {
                                if (menuCursor == 0) {
                                    iconStep = iconStep + 1;
                                    if (iconStep >= 4) {
                                        iconStep = 0;
                                    }
                                    listIndex = Globals.screenHeight - 2 - 10;
                                } else {
                                    pageIndex = 1 - pageIndex;
                                }
                            }
                            break;
                        case KEY_NUM8:
                            if (!confirming) {
                                menuCursor++;
                            }
                            if (menuCursor >= cursorX) {
                                menuCursor = 0;
                            }
                            break;
                    }
                }
                break;
            case 3:
                AppConfig.currentBattle = null;
                listIndex = 0;
                confirming = false;
                clearCommands();
                break;
            case 4:
                String s = pageIndex == 1 ? commonLabels[3] : commonLabels[4];
                graphics.setFont(Globals.font);
                graphics.setClip(0, 0, Globals.screenWidth, Globals.screenHeight);
                graphics.setColor(0x333333);
                graphics.fillRect(0, 0, Globals.screenWidth, Globals.screenHeight);
                graphics.setColor(0xffffff);
                graphics.drawString(Globals.title, (Globals.screenWidth >> 1), 2, graphics.HCENTER | graphics.TOP);
                if (menuCursor == 0) {
                    graphics.setColor(0xffcc00);
                } else {
                    graphics.setColor(0xffffff);
                }
                graphics.drawString(raceNames[iconStep], (Globals.screenWidth >> 2), 4 + Globals.fontHeight, graphics.HCENTER | graphics.TOP);
                if (menuCursor == 1) {
                    graphics.setColor(0xffcc00);
                } else {
                    graphics.setColor(0xffffff);
                }
                graphics.drawString(s, (Globals.screenWidth >> 2), 4 + (Globals.fontHeight << 1), graphics.HCENTER | graphics.TOP);
                graphics.setColor(0xffcc00);
                // The arrows move between x 6 and x 2 each 200 ms, which makes them appear to
                // pulse.
                if (l1 >= blinkTime) {
                    graphics.drawString("<", 6, 4 + (menuCursor * Globals.fontHeight) + Globals.fontHeight, graphics.LEFT | graphics.TOP);
                    graphics.drawString(">", (Globals.screenWidth >> 1) - 6, 4 + (menuCursor * Globals.fontHeight) + Globals.fontHeight, graphics.RIGHT | graphics.TOP);
                    blinkTime = l1 + 200;
                    if (!confirming) {
                        listIndex--;
                    }
                } else {
                    graphics.drawString("<", 2, 4 + (menuCursor * Globals.fontHeight) + Globals.fontHeight, graphics.LEFT | graphics.TOP);
                    graphics.drawString(">", (Globals.screenWidth >> 1) - 2, 4 + (menuCursor * Globals.fontHeight) + Globals.fontHeight, graphics.RIGHT | graphics.TOP);
                }
                graphics.setColor(0x555555);
                graphics.fillRoundRect(Globals.screenWidth - 44 - 4, 20, 44, 44, 14, 14);
                graphics.fillRoundRect(5, Globals.screenHeight - 2 - 30 - 10, Globals.screenWidth - 10, 40, 14, 14);
                if (s9 != null) {
                    graphics.setColor(0xffffff);
                    // Clipped to the inside of the rounded box so scrolled lines vanish at its
                    // edges; the full clip is restored after.
                    graphics.setClip(6, Globals.screenHeight - 2 - 30 - 10 + 1, Globals.screenWidth - 12, 38);
                    for (int j = 0; j < s9.length; j++) {
                        graphics.drawString(s9[j], 7, listIndex + j * Globals.fontHeight, graphics.LEFT | graphics.TOP);
                    }
                    graphics.setClip(0, 0, Globals.screenWidth, Globals.screenHeight);
                }
                // The confirm box fills the bottom quarter: on a 320 high screen it starts at y
                // 240 and is 79 high.
                int k = Globals.screenHeight - (Globals.screenHeight >> 2);
                int i1 = Globals.screenWidth - 1;
                int k1 = (Globals.screenHeight >> 2) - 1;
                if (confirming) {
                    graphics.setColor(0x555555);
                    graphics.fillRoundRect(0, k, i1, k1, 10, 10);
                    graphics.setColor(0xffffff);
                    graphics.drawRoundRect(0, k, i1, k1, 10, 10);
                    graphics.drawString("确认注册吗?", 2, k + 2, graphics.LEFT | graphics.TOP);
                }
                if (AppConfig.currentBattle != null) {
                    AppConfig.currentBattle.look = (short) (pageIndex + iconStep * 2);
                    gameData.drawAvatar(graphics, AppConfig.currentBattle);
                }
                break;
        }
        return 0;
    }

    public static final Form createChoiceForm(String name, String races[], int selected) {
        Form f = null;
        ChoiceGroup cg = null;
        f = new Form(cachedNames[0]);
        f.append(cachedNames[5] + " " + name + "\n");
        cg = new ChoiceGroup(cachedNames[16],
                ChoiceGroup.EXCLUSIVE, races, null);
        // An out-of-range index leaves the group's default selection.
        if (selected >= 0 && selected < races.length) {
            cg.setSelectedIndex(selected, true);
        }
        f.append(cg);
        return f;
    }

    /**
     * 创建账号信息界面
     * @param registering 0 为注册，2 为充值
     * @return 创建的界面
     */
    public static final Form createProfileForm(int registering) {
        Form f = null;
        TextField t1 = null, t = null;
        TextField n = null;
        ChoiceGroup race = null;
        ChoiceGroup s = null, b = null;
        switch (registering) {
            case 0:
                f = new Form(cachedNames[1]);
                break;
            case 1:
                f = new Form(cachedNames[0]);
                break;
            case 2:
                f = new Form("充值");
                break;
            default:
                f = new Form("未知");
                break;
        }
        t1 = new TextField(cachedNames[5], Globals.userName, 8, TextField.ANY);
        t = new TextField(cachedNames[6], Globals.password, 10, TextField.NUMERIC | TextField.PASSWORD);
        n = new TextField("角色名", "", 8, TextField.ANY);

        race = new ChoiceGroup(cachedNames[7],
                ChoiceGroup.EXCLUSIVE, Globals.serverNames, null);
        // setSelectedIndex throws IndexOutOfBoundsException on an index past the end, so a stale
        // stored server index falls back to 0.
        if (Globals.serverIndex >= Globals.serverNames.length) {
            Globals.serverIndex = 0;
        }
        race.setSelectedIndex(Globals.serverIndex, true);
        s = new ChoiceGroup(cachedNames[8], ChoiceGroup.MULTIPLE);
        s.append(" ", null);
        s.setSelectedIndex(0, Globals.rememberPassword);
        b = new ChoiceGroup(cachedNames[9], ChoiceGroup.MULTIPLE);
        b.append(" ", null);
        b.setSelectedIndex(0, Globals.autoLogin);
        f.append(t1);
        f.append("\n");
        // Fields depend on the mode, and readFormValues reports them in this order. Mode 0 gives 8
        // values: user, role name, password, two phone fields, server, remember, auto. Mode 1
        // gives 5. Mode 2 gives 3: user, server, remember.
        if (registering == 0) {
            f.append(n);
            f.append("\n");
        }
        if (registering != 2) {
            f.append(t);
            f.append("\n");
        }
        if (registering == 0) {
            f.append(new TextField("手机号(必填,取回密码凭证)", Globals.phoneNumber, 12,
                    TextField.NUMERIC));
            f.append(new TextField("重复输入手机号(同上)", Globals.phoneRepeat, 12,
                    TextField.NUMERIC));
        }
        f.append(race);
        f.append(s);
        if (registering != 2) {
            f.append(b);
        }
        return f;
    }

    /**
     * 显示邮件输入界面
     * @param id 界面类型，1 为邮件
     */
    public final void showMailForm(int id) {
        menuState = 0;
        if (Dialog.activeDialog != null) {
            Dialog.activeDialog = null;
        }
        // The mail form is built only on first use; later calls show the same instance.
        if (helpForm == null) {
            switch (id) {
                case 1:
                    helpForm = new Form("\u90ae\u4ef6");
                    contentField = new TextField("\u5185\u5bb9", "", 30, TextField.ANY);
                    nameField = new TextField("\u6536\u4fe1\u4eba(\u53d1\u4fe1\u6d88\u80171\u4e2a\u94dc\u5e01)", "", 10, TextField.ANY);
                    helpForm.append(nameField);
                    helpForm.addCommand(sendCommand);
                    break;
                default:
                    break;
            }
            helpForm.append(contentField);
            helpForm.addCommand(backCommand);
            helpForm.setCommandListener(this);
        }
        MainMidlet.display.setCurrent(helpForm);
    }

    public final void showStageForm() {
        menuState = 0;
        if (Dialog.activeDialog != null) {
            Dialog.activeDialog = null;
        }
        if (itemForm == null) {
            // The forms are built once and reused, so earlier input stays. The stake field allows
            // 9 digits, at most 999,999,999, which still fits an int.
            amountField = new TextField("\u64c2\u53f0\u8d4c\u91d1", "", 9, TextField.NUMERIC);
            challengerField = new TextField("\u6311\u6218\u4eba\u6570", "", 1, TextField.NUMERIC);
            portField = new TextField("\u6807\u8bed", "", 20, TextField.ANY);
            itemForm = new Form("\u64c2\u53f0");
            itemForm.append(amountField);
            itemForm.append(challengerField);
            itemForm.append(portField);
            itemForm.addCommand(layoutCommand);
            itemForm.addCommand(backCommand);
            itemForm.setCommandListener(this);
        }
        MainMidlet.display.setCurrent(itemForm);
    }

    public static final String[] readFormValues(Form f) {
        String info[] = null;
        int count = 0, idx = 0, i;
        int size = f.size();
        // Two passes: count the input items first to size the array, then fill it. String items
        // such as the line breaks are skipped.
        for (i = 0; i < size; i++) {
            if (f.get(i) instanceof ChoiceGroup
                    || f.get(i) instanceof TextField) {
                count++;
            }
        }
        info = new String[count];
        idx = 0;
        for (i = 0; i < size; i++) {
            Item item = f.get(i);
            if (item instanceof ChoiceGroup) {
                ChoiceGroup cg = (ChoiceGroup) item;
                // Single-entry groups are checkboxes and yield "true" or "false"; other groups
                // yield the selected index as text.
                if (cg.size() == 1) {
                    info[idx] = "" + cg.isSelected(0);
                } else {
                    info[idx] = "" + cg.getSelectedIndex();
                }
                idx++;
            } else if (item instanceof TextField) {
                TextField t = (TextField) item;
                info[idx] = t.getString();
                idx++;
            }
        }
        return info;
    }

    /**
     * 画布绘图事件，标准Canvas的重绘接口继承方法
     * 具备简单的异常处理
     * @param g 对应画布绘图属性，不一定是画布原始属性
     **/
    public final void paint(Graphics g) {
        try {
            graphics = g;
            // GameState.init runs once, on the first paint that has a Graphics.
            if (dirty) {
                dirty = false;
                GameState.init(graphics);
            }
            dispatchAction(pendingChoice, 4, 0);
        } catch (Exception x) {
            // The state number is included so a drawing failure can be traced to its screen.
            showMessage(pendingChoice + "\u753b\u56fe\u9519\u8bef:" + x);
        }
    }

    /**
     * 游戏按键功能，对游戏发送按键事件时调用
     * 输入为Canvas的键盘输入
     * @param code int 触发的按键码
     */
    public final void keyPressed(int code) {
        inputKey = 0;
        if (keyPrefix == 0) {
            key = mapKeyCode(getGameAction(code), code);
            if (Dialog.activeDialog == null) {
                // Only star or pound starts a combination, and only while no dialog is open. The
                // code shifts left 8 bits and the next key is OR'd in: star (42) then 1 (49) gives
                // 10752 | 49 = 10801. The star press itself is still delivered as a normal key.
                keyPrefix = (code == KEY_STAR || code == KEY_POUND) ? (code << 8) : 0;
                keyPressTime = System.currentTimeMillis();
            }
        } else {
            // The prefix is used once; the run loop also drops it 1500 ms after it was pressed.
            key = code | keyPrefix;
            keyPrefix = 0;
        }
        keyState = key;
    }

    /**
     * 按键清空释放
     * @param code 组合按键值
     */
    public final void keyReleased(int code) {
        // Only the held state is cleared; a press not yet consumed by processInput is still
        // delivered.
        keyState = 0;
    }

    /**
     * 统一按键功能，封装原始按键码到定义码
     * @param gameAction int 游戏动作码
     * @param rawCode int 默认按键码
     * @return int 映射后的动作码
     */
    public final int mapKeyCode(int gameAction,int rawCode) {
        int action = rawCode;
        switch (gameAction) {
            case UP:
                action = KEY_NUM2;
                break;
            case LEFT:
                action = KEY_NUM4;
                break;
            case DOWN:
                action = KEY_NUM8;
                break;
            case RIGHT:
                action = KEY_NUM6;
                break;
            case FIRE:
                action = KEY_NUM5;
                break;
        }
        // 软键: 65536 确定, 65537 取消, 65538 主页
        switch (rawCode) {
            case -22:
                if (leftCommand == okCommand) {
                    action = 65536;
                }
                if (leftCommand == homeCommand) {
                    action = 65538;
                }
                break;
            case -21:
            case -11:
                if (rightCommand == cancelCommand) {
                    action = 65537;
                }
                break;
        }
        return action;
    }

    /**
     * 菜单命令事件，转换为内部按键码
     * @param c Command
     * @param d Displayable
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            key = 65536;
        } else if (c == layoutCommand) {
            key = 9978;
        } else if (c == sendCommand) {
            key = 9990;
        } else if (c == cancelCommand) {
            key = 65537;
        } else if (c == homeCommand) {
            key = 65538;
        } else if (c == backCommand) {
            key = 65539;
        } else if (c == worldChatCommand) {
            key = 65540;
        } else if (c == guildChatCommand) {
            key = 65541;
        } else if (c == teamChatCommand) {
            key = 65542;
        } else if (c == localChatCommand) {
            key = 65543;
        }
        // This runs after the fixed commands, so a command held in chatCommands always maps to
        // 65544 plus its position.
        for (int i = 0; i < chatCommands.size(); i++) {
            if (c == (Command) chatCommands.elementAt(i)) {
                key = 65544 + i;
                break;
            }
        }
    }

    /**
     * 处理按键输入并切换界面状态
     */
    public final void processInput() {
        // The key is taken and cleared before dispatch, so each press reaches phase 2 once; a
        // press arriving during dispatch is kept for the next frame.
        int pressedKey = key;
        key = 0;
        int newState = dispatchAction(pendingChoice, 2, pressedKey);
        // The message is taken and cleared before any state switch, so it is shown once even if
        // the screen changes.
        String statusText = Globals.pendingMessage;
        Globals.pendingMessage = "";
        if (!"".equals(statusText)) {
            showMessage(statusText);
        }
        // A result of 0, or the current state, keeps the screen. Any other value packs the next
        // state in its low byte and an init argument in bits 8 to 15. For example, 0x20D switches
        // to state 13 and calls its phase 1 with 2. The old screen's phase 3 must run before
        // pendingChoice changes, or the new screen's phase 3 would run instead.
        if ((newState == 0) || (newState == pendingChoice)) {
        } else {
            dispatchAction(pendingChoice, 3, 0); // finish prev submenu
            menuState = 0;
            pendingChoice = newState & 0xff;
            dispatchAction(pendingChoice, 1, newState >> 8 & 0xff);// init next menu
        }
    }

    /**
     * 游戏主循环
     */
    public final void run() {
        while (true) {
            // State 2 ends the application; the loop exits after notifyDestroyed.
            if (pendingChoice == 2) {
                ((MIDlet) MainMidlet.instance).notifyDestroyed();
                break;
            }
            long l2 = System.currentTimeMillis();
            frameCounter++;
            // frameCounter cycles through 0 to 5.
            if (frameCounter > 5) {
                frameCounter = 0;
            }

            processInput();
            if (MainMidlet.display.getCurrent() == this) {
                repaint();
                // Painting is forced to finish before the next input pass, so phase 4 sees the
                // state phase 2 just left. Nothing is drawn while a Form is showing.
                serviceRepaints();
            }

            long currentTime = System.currentTimeMillis();
            if ((currentTime - keyPressTime) > 1500) {
                keyPrefix = 0;
            }
            // Frames are paced to about 50 ms. A frame that took 15 ms sleeps 35 ms; one that took
            // 40 ms would sleep 10 but is raised to 20.
            sleepAtLeast(50 + l2 - currentTime);

        }
    }

    /**
     * 休眠，至少20毫秒
     */
    private static void sleepAtLeast(long i) {
        // The 20 ms floor gives other threads time even when a frame overran; an interrupted sleep
        // just ends early.
        if (i < 20) {
            i = 20;
        }
        try {
            Thread.sleep(i);
        } catch (Exception e) {
        }
    }

    public final String[] readStringResource(String s) {
        String s1[] = null;
        InputStream is = null;
        DataInputStream dis = null;

        try {
            is = "".getClass().getResourceAsStream(s);
            dis = new DataInputStream(is);

            // The format is one unsigned byte count (0 to 255) followed by that many UTF strings.
            // A missing or empty resource returns null. A read failure part way returns the array
            // with its remaining entries null.
            int i = dis.read();
            if (i >= 0) {
                s1 = new String[i];
                for (int j = 0; j < i; j++) {
                    s1[j] = dis.readUTF();
                }
            }
        } catch (Exception _ex) {
        } finally {
            Globals.closeQuietly(is);
        }
        return s1;
    }

    /**
     * 将按键转换为对话框选项对应的值
     * @param dispatchKey 按键码
     * @param activeDialog 当前对话框
     * @param keyTable 选项对应的值
     * @return 选中选项的值，取消时为 -9999
     */
    private int mapCommandKey(int dispatchKey, Dialog activeDialog, int keyTable[]) {
        if (activeDialog == null) {
            // With no dialog open the key is returned unchanged.
            return dispatchKey;
        }
        // Cancel (65537) and back (65539) close with -9999 before the dialog sees them. The left
        // soft key acts as key 5 inside a dialog. A handleKey result of -1 means no choice yet and
        // becomes 0.
        if (dispatchKey != 65537 && dispatchKey != 65539) {
            if (dispatchKey == 65536) {
                dispatchKey = KEY_NUM5;
            }
            int optionIdx = activeDialog.handleKey(dispatchKey, keyState);
            if (optionIdx == -1) {
                return 0;
            }
            return keyTable[optionIdx];
        } else {
            return -9999;
        }
    }

    private void readChallengeInfo(DataInputStream p) {
        if (p == null) {
            return;

        }
        String sa[] = null;
        String sa1[] = null;
        try {
            // An empty payload leaves the dialog and menuState untouched.
            if (p.available() <= 0) {
                return;
            }
            Globals.arenaOwnerId = p.readInt();
            // The info string is read only when an owner id is positive. If the owner is the
            // player or their partner, only the close option is offered. This branch needs
            // AppConfig.currentBattle set.
            if (Globals.arenaOwnerId > 0) {
                if (Globals.arenaOwnerId == AppConfig.currentBattle.id || (AppConfig.currentBattle.partner != null && Globals.arenaOwnerId == AppConfig.currentBattle.partner.id)) {
                    sa = new String[]{commonLabels[6]};
                } else {
                    sa = new String[]{commonLabels[6], "\u6311\u6218"};
                }

                String info = p.readUTF();
                sa1 = new String[]{info, info};
            } else {
                sa = new String[]{"\u786e\u5b9a"};
                sa1 = new String[]{"\u65e0\u64c2\u53f0\u4fe1\u606f"};
            }
            Dialog.activeDialog = new Dialog(sa, null, sa1);
            menuState = 42;
        } catch (IOException _ex) {
            _ex.printStackTrace();
        }
    }

    private void readChatMessage(DataInputStream p) {
        if (p == null) {
            return;

        }
        try {
            // An empty payload is ignored.
            if (p.available() <= 0) {
                return;
            }
            String message = p.readUTF();
            logMessage(message);
            return;
        } catch (IOException _ex) {
            _ex.printStackTrace();
            return;
        }
    }

    private void showUpgradeMenu() {
        String str[] = {
            "\u5347\u7ea7", "\u8fd4\u56de"
        };
        String str1[] = {
            "\u5347\u7ea7\u5c06\u6263\u9664\u4e00\u4e2a\u70b9\u5238,\u589e\u52a0\u4ed3\u5e93\u5bb9\u91cf5\u683c", "\u6211\u4e0d\u5347\u7ea7\u4e86!"
        };
        Dialog.activeDialog = new Dialog(str, null, str1);
        // Each dialog sets its own menuState so later input is routed to that dialog.
        menuState = 46;
    }

    private void showRetreatMenu() {
        String strings[] = remoteMenuLabels;

        Dialog.activeDialog = new Dialog(strings, null, null);
        menuState = 47;
    }
}
