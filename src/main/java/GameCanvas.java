/*
 * Runs the client on an MIDP Canvas as a state machine. Each frame, run calls processInput, which
 * hands the latest key or command code to dispatchAction for screenState and switches screens when
 * a different nonzero state comes back; paint dispatches the drawing phase. Key presses and
 * soft-key or form commands all land in the key field, and star or pound turns the next key into a
 * combination code. One HttpClient sends the requests, and receivePacket routes replies by their
 * first byte through handlePacket. Menus share static state (menuState, parallel label and code
 * arrays, Dialog.activeDialog, the Logger queues), so each menu is built, answered and cleared in
 * that order.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * 主要游戏绘图类，包含游戏主循环、游戏显示与输入处理。
 * A canvas that routes keys and commands through the menu selected by menuState and drives server
 * polling.
 * Owns the network packet dispatch and the list menus built from server data. Most list state is
 * static and replaced on every matching packet.
 * Game screen that reads server updates and turns key codes and command codes into requests, menus
 * and queued log entries.
 * Each handle...Phase method is driven with phase 1 on entry, 2 per tick or key, 3 on exit and 4
 * to paint. A nonzero return from phase 2 is handed back to the caller.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener
{

	/**
	 * Enters the first screen before screenState is assigned, so during that phase 1 call
	 * screenState still holds -1, which is also the stage showError would print. GameState is
	 * created before the call because many handlers read and draw through gameData.
	 */
	GameCanvas( int screen, int param )
	{
		GameConfig.init( ( short ) 176, ( short ) 176 );
		// dirty makes the first paint call GameState.init with the canvas Graphics before any
		// phase 4 drawing runs.
		dirty = true;
		Dialog.activeDialog = null;
		gameData = new GameState();
		dispatchAction( screen, 1, param );
		screenState = screen;
	}


	//! 输入操作类型
    public final int dispatchAction( int screen, int phase, int param )
	{
			//!! 系统提示框优先处理输入和描画
			if ( errorDialog != null && MainMidlet.display.getCurrent() == this )
			{
						// While the error dialog is set and the canvas is current, it takes phases
						// 2 and 4 for itself, so the screen below gets no keys and is not drawn
						// until the dialog closes. Phases 1 and 3 fall through to the screen
						// handler. In phase 2 the left soft key code 65536 acts as the select key,
						// star switches the dialog to mode 2, and the cancel code 65537 drops the
						// dialog and returns 5, the main menu state.
						switch ( phase )
						{
							case 2:
									if ( param == 65536 )
									{
											param = KEY_NUM5;
									}
									if ( param == KEY_STAR )
									{
											errorDialog.mode = 2;
									}
									if ( param == 65537 )
									{
											errorDialog = null;
											return 5;
									}
									// handleKey gives the chosen row. Row 0, the commonLabels[0]
									// button, closes the dialog and sets dirty so the next paint
									// reinitialises GameState. Any other result keeps the dialog.
									// Phase 2 returns 0 either way, so the screen state cannot
									// change while the dialog is up.
									int row = errorDialog.handleKey( param, keyState );
									if ( row == 0 )
									{
											errorDialog = null;
											dirty = true;
									}
									return 0;
							case 4:
									errorDialog.paint( graphics );
									return 0;
							default:
									break;
						}
			}
			// Routes the phase to the handler for the screen code, and the handler's result is
			// what processInput reads as the next state. Most codes map one to one. Codes 6 and 7
			// share the account form, which tells login from registration by the entry argument.
			try
			{
						switch ( screen )
						{
							// Screens 1 and 26 share handleLogoPhase. Their phase 1 call replaces
							// param with 1 or 2, which picks the logo image and the state that
							// follows it. Other phases pass param through.
							case 1:
									if ( phase == 1 )
									{
											return handleLogoPhase( phase, 1 );
									}
									return handleLogoPhase( phase, param );
							// State 2 is the exit state. It answers 2 for every phase, and run
							// calls notifyDestroyed as soon as screenState becomes 2.
							case 2:
									return 2;
							case 3:
									return handleTitlePhase( phase, param );
							case 4:
									return handleAboutPhase( phase, param );
							case 5:
									return handleMainMenuPhase( phase, param );
							case 6:
									return handleAccountFormPhase( phase, param );
							case 7:
									return handleAccountFormPhase( phase, param );
							case 8:
									return handleServerChoicePhase( phase, param );
							case 9:
									return handleRaceChoicePhase( phase, param );
							case 10:
									return handleLoginPhase( phase, param );
							case 11:
									return handleRegisterPhase( phase, param );
							case 12:
									return handleLogoutPhase( phase, param );
							case 13:
									return handleEnterServerPhase( phase, param );
							case 14:
									return handleMapLoadPhase( phase, param );
							case 15:
									return handleMapPhase( phase, param );
							case 20:
									return handleBattleStartPhase( phase, param );
							case 21:
									return handleTurnPlanPhase( phase, param );
							case 22:
									return handleTurnSendPhase( phase, param );
							case 23:
									return handleTurnReplayPhase( phase, param );
							case 24:
									return handleBattleResultPhase( phase, param );
							case 26:
									if ( phase == 1 )
									{
											return handleLogoPhase( phase, 2 );
									}
									return handleLogoPhase( phase, param );
							case 28:
									return handleRechargePhase( phase, param );
							case 29:
									return handleChargePhase( phase, param );
							case 32:
									return handleRechargeFormPhase( phase, param );
							case 33:
									return handleActivatePhase( phase, param );
							case 34:
									return handleBattleWaitPhase( phase, param );
							case 35:
									return handleSpectatePhase( phase, param );
						}
						// Screen codes with no case, such as 16 to 19 or 25, also return 2.
						// Switching into one therefore ends the application through run.
						return 2;
			}
			catch ( Exception e )
			{
						// A handler exception shows an error dialog only when none is already up,
						// so the details of the first error are kept. The call then returns 0 and
						// the screen stays.
						if ( errorDialog == null )
						{
									showError( "错误 dispatchAction()", e );
						}
			}
			return 0;
    }

	//! 重新读取自身人物数据，保留位置和状态
	private void reloadSelf( DataInputStream stream ) throws Exception
	{
			// Re-reads the player's own record from packet 20 while keeping the local state of the
			// avatar. Position, facing, action, status, stall title, team and member list are
			// copied before AppConfig.read and readExtra, then written back onto AppConfig.self
			// afterwards. The read uses the current self id, so it must only run once
			// AppConfig.self exists.
			byte direction = AppConfig.self.direction;
			byte action = AppConfig.self.action;
			int x = AppConfig.self.x;
			int y = AppConfig.self.y;
			byte status = AppConfig.self.status;
			String title = AppConfig.self.title;
			Vector followers = AppConfig.self.members;
			AppConfig target = AppConfig.self.team;
			// The stream must hold the main record followed by the extra block, in that order.
			// readChatLines in handlePacket continues from where readExtra stops.
			AppConfig.read( stream, true, AppConfig.self.id );
			AppConfig.readExtra( stream );
			AppConfig.self.direction = direction;
			AppConfig.self.action = action;
			AppConfig.self.x = x;
			AppConfig.self.y = y;
			AppConfig.self.status = status;
			AppConfig.self.team = target;
			AppConfig.self.members = followers;
			AppConfig.self.title = title;
	}

	//! 发送场景中累积的变更
	final void sendPendingRequests()
	{
			// Sends the changes collected in Logger.pendingQueue as one request 20 and empties the
			// queue. With an empty queue nothing is sent and any collected script replies are
			// dropped, so replies only travel together with pending changes.
			if ( Logger.pendingQueue.isEmpty() )
			{
					Logger.scriptReplies.removeAllElements();
					return;
			}
			// The queue is joined and encoded into d, and scriptReplies into in. e carries
			// GameConfig.scriptId, which callers set to -1 first when the change does not come
			// from a running script.
			String data = GameConfig.encode( Logger.join( Logger.pendingQueue.elements(), false ) );
			String url = buildServerUrl( ( byte ) 20, GameConfig.playerId ) + "&d=" + data + "&e=" + GameConfig.scriptId + "&pw=" + GameConfig.password
					+ "&in=" + GameConfig.encode( Logger.joinVector( Logger.scriptReplies ) ) + "&s=" + GameConfig.session;
			// Replies are cleared only after they are copied into the URL, and the pending queue
			// only after send returns. An exception while building the URL therefore leaves both
			// queues as they were.
			Logger.scriptReplies.removeAllElements();
			connection.send( url );
			Logger.pendingQueue.removeAllElements();
	}

	/**
	 * Replaces the canvas soft commands with the given pair and records them. mapKeyCode decides
	 * what the raw soft keys mean by comparing leftCommand and rightCommand with okCommand,
	 * homeCommand and cancelCommand. A null side leaves that key with no command, so its raw code
	 * passes through untranslated.
	 */
	public final void setSoftCommands( Command left, Command right )
	{
			clearCommands();
			leftCommand = left;
			rightCommand = right;
			if ( left != null )
			{
					addCommand( left );
			}
			if ( right != null )
			{
					addCommand( right );
			}
	}

	/**
	 * Puts home on the left with nothing on the right. The left soft key then becomes 65538, which
	 * opens the arena, stall or system menu in processInput.
	 */
	public final void showHomeCommand()
	{
			setSoftCommands( homeCommand, null );
	}

	/**
	 * Removes only the four shared commands. The send, layout, channel and speaker commands are
	 * added to forms, not to the canvas. Resetting leftCommand and rightCommand stops mapKeyCode
	 * from translating the soft keys.
	 */
	private void clearCommands()
	{
			removeCommand( okCommand );
			removeCommand( cancelCommand );
			removeCommand( homeCommand );
			removeCommand( backCommand );
			leftCommand = null;
			rightCommand = null;
	}

	/**
	 * Puts the map screen into script mode. menuState 8 routes every key to the script's dialog,
	 * and clearing activeDialog and selectedIndex lets the script build its first dialog from
	 * nothing. Only OK is offered on the soft keys.
	 */
	final void beginScript()
	{
			setSoftCommands( okCommand, null );
			Dialog.activeDialog = null;
			Dialog.selectedIndex = -1;
			menuState = 8;
	}

	//! 处理场景返回的事件标志
	final int handleScriptFlags()
	{
			// Advances the running script through Logger.runScript and turns its flag bits into a
			// state for deferredEvent. The bits are tested in a fixed order, 0x10, 0x40, 2 and 4,
			// and only the first one set is acted on. A negative result, or no known bit, gives 0
			// and the script keeps running.
			int flags;
			if ( ( flags = Logger.runScript() ) < 0 )
			{
					return 0;
			}
			// Bit 0x10 ends the script normally. hadChanges is measured before sendPendingRequests
			// empties the queue, so 15 is returned only when the script left changes to send; 15
			// then holds input until the connection is idle.
			if ( ( flags & 0x10 ) != 0 )
			{
					boolean hadChanges = true;
					if ( Logger.pendingQueue.isEmpty() )
					{
							hadChanges = false;
					}
					sendPendingRequests();
					showHomeCommand();
					menuState = 0;
					Logger.scriptPos = -1;
					Logger.script = null;
					Dialog.activeDialog = null;
					if ( hadChanges )
					{
							return 15;
					}
					return 0;
			}
			// Bit 0x40 ends the script and opens the warehouse menu in its place. Pending changes
			// are sent before the menu opens.
			if ( ( flags & 0x40 ) != 0 )
			{
					sendPendingRequests();
					Logger.scriptPos = -1;
					Logger.script = null;
					showWarehouseMenu();
					return 0;
			}
			// Bit 2 leaves the map. Queued moves are flushed with a poll only when outQueue has
			// entries, pending changes are sent, the script is dropped and AppConfig.switching is
			// cleared. Then 14, the map-load state, is returned.
			if ( ( flags & 2 ) != 0 )
			{
					if ( Logger.outQueue.size() > 0 )
					{
							String request = buildPollUrl( GameConfig.playerId, serverTime );
							connection.send( request );
					}
					sendPendingRequests();
					Logger.scriptPos = -1;
					Logger.script = null;
					AppConfig.switching = false;
					return 14;
			}
			// Bit 4 polls the server without clearing the script, so the script carries on in
			// later calls. 15 only holds input until the connection is idle.
			if ( ( flags & 4 ) != 0 )
			{
					String request = buildPollUrl( GameConfig.playerId, serverTime );
					connection.send( request );
					return 15;
			}
			return 0;
	}

	/**
	 * Handles the walking map screen. The init argument picks the entry mode: 0 starts plain play
	 * with all target and item selections cleared, 1 starts the script read for this map, and 2
	 * skips the opening reveal and drops any script. Each tick is delegated to processInput. Exit
	 * removes the commands and tip lines. Painting draws the map, HUD and mail marker, then the
	 * reveal bars, then either the waiting overlay or the active dialog.
	 */
	final int handleMapPhase( int phase, int key )
	{
			switch ( phase )
			{
				case 1:
						// Tip lines shown by drawWaiting while deferredEvent is set; phase 3 drops
						// them again.
						waitingLines = GameConfig.loadTips();
						loadState = 0;
						GameState.player = AppConfig.self;
						// Request 27 is sent on entry unless the client is switching maps or
						// GameState.restored is set.
						if ( !AppConfig.switching && !GameState.restored )
						{
								connection.send( buildServerUrl( ( byte ) 27, GameConfig.playerId ) + "&s=" + GameConfig.session );
						}
						deferredEvent = 0;
						// A script is only resumed on the map it was read for. With init argument
						// 1 and a different Logger.scriptMapId, entry falls back to mode 2, which
						// discards the script. State 271, that is 0x10F, is the usual way this
						// screen is entered with argument 1.
						if ( key == 1 && Logger.scriptMapId != GameState.mapId )
						{
								key = 2;
						}
						switch ( key )
						{
							case 0:
									showHomeCommand();
									Dialog.activeDialog = null;
									targetLabels = null;
									targetIds = null;
									itemLabels = null;
									itemCodes = null;
									GameConfig.selectedTarget = -1;
									GameConfig.selectedItem = -1;
									return 0;
							case 1:
									beginScript();
									return 0;
							case 2:
									showHomeCommand();
									// Setting animationTick to the screen height makes phase 4
									// skip the black reveal bars, which only draw while the tick
									// is below screenHeight.
									animationTick = GameConfig.screenHeight;
									menuState = 0;
									Logger.scriptPos = -1;
									Logger.script = null;
									return 0;
							default:
									return 0;
						}
				case 2:
						return processInput( key );
				case 3:
						clearCommands();
						waitingLines = null;
						break;
				case 4:
						// Drawing order matters. Background, status, HUD and mail marker come
						// first, so the reveal bars, waiting overlay and dialog drawn later sit on
						// top.
						gameData.drawBackground( graphics );
						gameData.drawStatus( graphics, ( char ) ( keyPrefix >> 8 ), connection.isBusy() );
						GameState.drawHud( graphics );
						if ( AppConfig.mailCount > 0 )
						{
								gameData.drawIndicator( graphics, 5408502, 7, GameConfig.topOffset + 5, 8, 7, animationTick );
						}
						//! 进入场景时上下遮罩逐渐展开
						if ( animationTick < GameConfig.screenHeight )
						{
								// The tick grows by 16 before the bars are drawn, so the gap
								// between them opens 16 pixels per frame. With centerY 88 the
								// first frame leaves a top bar 80 pixels tall. The bars stop once
								// the tick reaches screenHeight.
								animationTick += 16;
								graphics.setColor( 0 );
								graphics.fillRect( 0, 0, GameConfig.screenWidth, GameConfig.centerY - ( animationTick >> 1 ) );
								graphics.fillRect( 0, GameConfig.centerY + ( animationTick >> 1 ), GameConfig.screenWidth, GameConfig.centerY - ( animationTick >> 1 ) + 2 );
						}
						else
						{
								// After the reveal the tick counts up by one per painted frame.
								// processInput ages chat bubbles on multiples of 100, and
								// drawIndicator receives the same value.
								animationTick++;
						}
						// While an event waits for the connection, the waiting overlay replaces
						// the map overlay and any dialog. A menu opened in the same tick is not
						// drawn until the event has been returned.
						if ( deferredEvent != 0 )
						{
								drawWaiting( graphics );
								break;
						}
						gameData.drawOverlay( graphics );
						if ( Dialog.activeDialog != null )
						{
								Dialog.activeDialog.paint( graphics );
						}
						break;
				default:
						break;
			}
			return 0;
	}


		//! 游戏数据
    private GameState gameData = null;

	  /**
	   * 当前界面状态
	   * When this is 34, an error response gets the longer 6 s input delay.
	   */
	  public int screenState = -1;

		//! 描画用graphics对象
    private Graphics graphics;

    //! 名称定数

    public static final String[] commonLabels =
				{
						"确认", "取消", "请稍等", "女", "男", "错误", "返回", "选单", "输入", "登出", "聊天", "上一页", "下一页"
				};

    /**
     * 按键动作
     */
    private int key = 0;
    /**
     * 当前按住的按键
     * Passed to dialogs together with the key code.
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
	   * Static so that showError can be reached from any handler. While set and the canvas is
	   * current, dispatchAction serves it before the screen handler.
	   */
	  public static Dialog errorDialog = null;

	  /**
	   * Frame counter shared by several screens for different purposes: the map reveal height, the
	   * spinner frame in drawLoading, the dots and marks in drawWaiting, and battle blink and pose
	   * timing. Several screens reset it on entry because their use needs a known start.
	   */
	  private int animationTick = 0;
    /**
     * 首次绘制时需要初始化
     */
    private boolean dirty = true;
    /**当前显示的图像*/
    private Image screenImage = null;
    /**下次切换闪烁状态的时间*/
    private long blinkTime = 0;
    /**标志画面自动结束的时间*/
    private long autoSwitchTime = 0;
    /**闪烁文本*/
    private boolean blinkOn = false;

    /**
     * 种族说明文字的滚动位置
     */
    private int raceTextY;

	  /**
	   * 是否处于注册确认状态
	   */
	  private boolean confirming;

	  /**
	   * Lines printed at the top left by drawWaiting. While non-null, a caption is also drawn at
	   * the bottom right. Screens set it on entry and null it on exit.
	   */
	  private String[] waitingLines;
	  /**
	   * Mail form command. commandAction maps it to 9990, which dispatchCommand answers by sending
	   * the mail.
	   */
	  private static final Command sendCommand  = new Command( "发送", Command.OK, 1 );
	  /**
	   * Arena form command, mapped to 9978 so that dispatchCommand checks and sends the arena
	   * setup.
	   */
	  private static final Command layoutCommand = new Command( "摆设", Command.OK, 1 );
	  /**
	   * Left soft command outside menus. While it is leftCommand, mapKeyCode turns the left key
	   * into 65538, and commandAction gives the same code when the command is selected.
	   */
	  private static Command homeCommand         = new Command( commonLabels[ 7 ], Command.OK, 1 );
	  /**
	   * The four channel commands map to 65540 to 65543 in commandAction. dispatchCommand and
	   * applyCommand put the matching channel tag in front of the escaped text before sending it.
	   */
	  private static Command worldChatCommand    = new Command( "世界聊天", Command.SCREEN, 1 );
	  private static Command guildChatCommand    = new Command( "公会聊天", Command.SCREEN, 1 );
	  private static Command teamChatCommand     = new Command( "队伍聊天", Command.SCREEN, 1 );
	  private static Command localChatCommand    = new Command( "本地聊天", Command.SCREEN, 1 );
	  /**
	   * One command per recent speaker, kept in step with recentSpeakers by openChat. Entry i maps
	   * to key 65544 + i, and the eight codes up to 65551 match the eight-name cap on
	   * recentSpeakers.
	   */
	  private static Vector chatCommands= new Vector();
	  /**
	   * Names taken from chat speakers by addRecentName, oldest first, at most eight.
	   */
	  private static Vector recentSpeakers = new Vector();
	  /**
	   * These three vectors run in parallel: entry i of each describes the same letter entry,
	   * addressed by activeLetter. They hold at most 10 entries and must always change together.
	   */
	  private static Vector letterSenders = new Vector();
	  private static Vector letterTexts = new Vector();
	  /**
	   * Holds Integer 0 for an unread letter and 1 once the letter has been opened or replied to.
	   */
	  private static Vector letterUnread = new Vector();
	  /**
	   * The commands last set by setSoftCommands, compared by identity in mapKeyCode. Both are
	   * static and shared by every screen.
	   */
	  private static Command leftCommand  = null;
	  private static Command rightCommand = null;
	  /**
	   * targetLabels and targetIds are parallel. Index 0 is a fixed entry whose value is -999.
	   */
	  private static String[] targetLabels  = null;
	  private static int[] targetIds    = null;
	  /**
	   * itemLabels and itemCodes are parallel rows of the current item list. Codes are the item's
	   * bag slot plus 1000 in showBagItems and its id plus 1000 in showBattleItems, so handlers
	   * subtract 1000. Row 0 is -99 for back, or 65536 for confirm in sell mode.
	   */
	  private static String[] itemLabels = null;
	  private static int[] itemCodes     = null;
	  /**
	   * Row texts and action codes of the item action menu built by showItemActions and answered
	   * in menuState 7.
	   */
	  private static String[] actionLabels = null;
	  private static int[] actionIds  = null;
	  /**
	   * Selects which submenu processInput feeds the key to. 0 means no menu, so keys go to
	   * walking and dispatchCommand. Builders set it together with Dialog.activeDialog, and the
	   * close step in processInput resets both.
	   */
	  static int menuState = 0;
    /**
     * The Form currently shown for a screen or for the sell dialog. Handlers null it on exit so
     * the next entry builds a fresh one.
     */
    Form form = null;
	  /**
	   * Built once by openChat and then reused. Comparing the display's current screen with
	   * chatForm tells other code whether chat is visible.
	   */
	  static Form chatForm = null;
	  static StringItem chatItem = null;
	  /**
	   * Chat history, newest first, at most 25 entries, each ending in a newline.
	   */
	  static Vector chatLines   = new Vector();
	  static TextField chatField = null;
	  /**
	   * The chat field text as last read by sendChat, before filtering.
	   */
	  static String inputText  = "";

		/**
		 * 性别
		 */
		int sex = 0;
    /**
     * Together with sex, picks the avatar look as sex + race * 2, which registration sends as
     * icon.
     */
    int race = 0;

    /**
     * Row count and cursor of the race screen. The main menu also uses menuCursor, wrapping it
     * between 0 and 5.
     */
    int rowCount;
    int menuCursor;

		//! 网络连接类
	  HttpClient connection = new HttpClient();
	  /**
	   * The response being parsed. It is set by receivePacket or the map-load phase, read by
	   * handlePacket and nulled once parsing ends.
	   */
	  byte[] buffer = null;

    /**
     * Last server time read from a packet, echoed as t in later requests. It stays -1 until the
     * first packet sets it.
     */
    public static int serverTime = -1;
	  /**
	   * Round number from the last battle packet, sent as round by buildBattleUrl.
	   */
	  public static byte battleRound = -1;

    /**
     * Events sent with the next enter-map request when sendEnterMap is called with false, as
     * happens after a battle.
     */
    public static Vector eventQueue = new Vector();
		/**
		 * Time after which processInput may poll. Setting it to 0 asks for a poll on the next pass
		 * that finds the connection idle.
		 */
		public static long nextPollTime = 0L;
    /**
     * Extra poll delay in ms. It grows by 1000 per poll up to 10000, and keyPressed resets it to
     * 0, so activity brings polling back to every 10 s.
     */
    public static int pollDelay = 0;

	  /**
	   * Looping music player. applyMusic creates it, and logout or setting the sound bit closes
	   * it.
	   */
	  Player soundPlayer   = null;

		/**
		 * A state waiting for the connection to become idle; processInput returns it once and
		 * clears it. 15 is the map state itself, so a deferred 15 only holds input and shows the
		 * waiting overlay. A deferred 14 reloads the map and 20 starts a battle.
		 */
		int deferredEvent = 0;

	  /**
	   * 1-based skill hotkey number chosen in state 22. State 23 stores the chosen skill at index
	   * skillHotkeyChoice - 1.
	   */
	  public static int skillHotkeyChoice = 0;
	  /**
	   * 1-based item hotkey number chosen in state 25 and filled in state 26.
	   */
	  public static int itemHotkeyChoice = 0;
	  /**
	   * Mail id chosen in the mail list and used by the actions in state 36; -1 when none is
	   * chosen.
	   */
	  public static int chosenMailId = -1;

    int loadState = 0;
    /**
     * listNames, listRows, listIds and listFlags are parallel rows of a paged list read by
     * readMemberPage. listNames holds the bare names used to prefill chat and mail.
     */
    public static String[] listNames = null;
    public static String[] listRows = null;
	  /**
	   * Which list was requested: 1 from key 7, 2 from code 9996, 7 from the guild menu. It picks
	   * the row menu in state 18 and the request sent in state 19.
	   */
	  public static int listType = -1;
	  /**
	   * Index of the list row chosen in state 18, used by state 19.
	   */
	  public static int listRow = -1;

	  /**
	   * Number picker rows from showNumberPicker. Each code is an amount plus 1000, with -99 for
	   * back.
	   */
	  private static String[] amountLabels;
	  private static int[] amountCodes;
	  /**
	   * Maps a mail id to the packed record from GameConfig.packMail. Each mail list packet
	   * refills it, and GameConfig.mailField reads fields back out.
	   */
	  public static Hashtable mailTable = new Hashtable();

    /**
     * Largest and smallest mail ids of the last list read, sent with the paging and delete-all
     * requests.
     */
    public static int newestMailId = -1;
	  public static int oldestMailId = -1;
	  /** 特殊物品容器 */
	  public static String[] specialNames = null;
	  /**
	   * Parallel to specialNames and specialCodes; row 0 is back with code -95.
	   */
	  public static String[] specialTexts = null;
	  public static int[] specialCodes = null;
	  public static int chosenSpecialId = -1;

	  /**
	   * Quantities offered by showBuyMenu, parallel to its rows. Unlike the picker codes, these
	   * are plain amounts.
	   */
	  private static int[] buyAmounts;
	  /**
	   * Slot of the item being deposited or fetched, kept between the item list and the number
	   * picker.
	   */
	  private static byte warehouseSlot;

	  byte[] rawData;

		/**
		 * Used and total warehouse slots shown by showWarehouseMenu; -1 until assigned.
		 */
		public static short warehouseUsed = -1;

    public static short warehouseCapacity = -1;

	  /**
	   * -1 means no letter slot is chosen.
	   */
	  int activeLetter = -1;
	  /**
	   * Number of letters whose unread flag is 0, shown in the mail menu.
	   */
	  int newLetterCount = 0;
	  /**
	   * Skill ids parallel to the rows of showSkillSelection, with -99 on the back row.
	   */
	  int[] skillCodes = null;

    /**
     * Codes for the eleven rows of showSettings, in row order: confirm, the text toggle, the
     * display toggle, then 10800 to 10807 for the eight flag bits from 0x100 to 0x8000. A code
     * such as 10803 is star then 3, built as 42 << 8 | 51.
     */
    public static int[] settingsCodes = { 65536, 10794, 10808, 10800, 10801, 10802, 10803, 10804, 10805, 10806, 10807 };

	  /**
	   * Set by the exit row of the battle wait menu. While it is set, each idle pass sends the
	   * return-to-map request; leaving the wait screen clears it.
	   */
	  private static boolean leavingBattle = false;
    /**
     * Battle cursor over the 20 unit slots: 0 to 9 are one side and 10 to 19 the other.
     */
    public static byte targetSlot = 0;

	  /**
	   * State the logo screen returns when it ends: 26 after the first logo, 3 after the second.
	   */
	  int logoNextState = 26;
	  /**
	   * Two mark strings that drawWaiting alternates by animationTick to animate the connection
	   * state.
	   */
	  String[] busyMarks = new String[ 2 ];
	  /**
	   * Mail form and its fields, built once by showMailForm and dropped after sending or going
	   * back.
	   */
	  public Form mailForm = null;
	  public TextField nameField = null;
	  public TextField contentField = null;
	  /**
	   * Arena setup form and its fields, read when code 9978 arrives.
	   */
	  public Form arenaForm = null;
	  public TextField stakeField = null;
	  public TextField challengerCountField = null;
	  public TextField sloganField = null;
    /**
     * Cycles through 0 to 5, one step per frame in run.
     */
    public static byte frameCounter = 0;
	  /**
	   * UI strings read from the /l resource by the main menu. Login, registration and server
	   * choice index it directly, so it must be loaded before they run; the enter-server exit
	   * nulls it and the main menu reloads it.
	   */
	  public static String[] stringTable = null;
	  /**
	   * Menu opened by home while the stall flag 0x80 is set. Its codes reuse key codes, such as
	   * 53 for key 5 and 10806 for star then 6, so choosing a row acts like pressing those keys.
	   */
	  public static final String[] stallMenuLabels =
				{
						commonLabels[ 6 ],
						"查看摊位(5)",
						"收起摊位(*6)",
						"附近的人(*5)",
						"我的资料(1)",
						"聊天(##)",
						"更新(*8)","登出"
				};

	  public static final int[] stallMenuCodes =
				{
						-99, 53, 10806, 10805, 49, 8995, 10808,
						65537
				};

	  /**
	   * Codes for the arena menu. The follower label list has only the first two rows, so only the
	   * first two codes are reached from it.
	   */
	  public static final int[] arenaMenuCodes =
				{
						-99, 9974, 9973
				};

	  public static final String[] arenaMenuLabels =
				{
						commonLabels[ 6 ], "擂台信息", "退擂"
				};

	  public static final String[] followerArenaMenuLabels =
				{
						commonLabels[ 6 ], "擂台信息"
				};

	  /**
	   * Main in-map menu opened by home. The code of each row, at the same index in
	   * systemMenuCodes, is handled by dispatchCommand after the menu closes.
	   */
	  public static final String[] systemMenuLabels =
				{
						commonLabels[ 6 ], "邮箱", "个人信息菜单", "交友菜单", "点券", "更新(*8)", "系统设置(9)", "热键设置", "登出"
				};

	  public static final int[] systemMenuCodes =
				{
						-99, 9982, 9999, 9998, 9965, 10808, 57, 9995, 65537
				};

	  /**
	   * Guild menu rows. Back is the last row here, so the code table ends in -99.
	   */
	  public static final String[] guildMenuLabels =
				{
						"会员名单", "公会聊天", "公会改名", "设置公告", "公告板", commonLabels[ 6 ]
				};

	  public static final int[] guildMenuCodes =
				{
						49, 50, 51, 52, 53, -99
				};

	  /**
	   * Codes of the mail list rows: -99 for back, 9983 and 9984 for the page rows, and mail ids
	   * in between.
	   */
	  public static int[] mailIds = null;

	  /**
	   * Mail action rows; mailActions holds the matching codes handled in state 36.
	   */
	  public static final String[] mailSubOptions =
				{
						commonLabels[ 6 ], "回复", "保护/解除保护", "删除", "删除全部"
				};

	  public static final int[] mailActions =
				{
						-99, 9988, 9985, 9987, 9986
				};

	  /**
	   * Codes for the row menu of a paged list: back -999, chat 8995, then 99 and 98, whose
	   * meaning state 19 picks by listType.
	   */
	  public static final int[] memberMenuCodes =
				{
						-999, 8995, 99, 98
				};

	  /**
	   * Codes for the inventory category rows, also used as itemCodes by showInventory. 1 to 4
	   * pick a group and 5 shows the whole bag.
	   */
	  public static final int[] bagGroupCodes = { -99, 1, 2, 3, 4, 5 };
	  /**
	   * Actions on another player, parallel to playerMenuCodes and answered by handlePlayerAction.
	   */
	  public static final String[] playerMenuLabels = { commonLabels[ 6 ], "人物资料", "加入队伍", "邀请入队", "离开队伍(*9)", "决斗(*4)", "私聊", "查看摊位", "加为好友", "观战", "查擂" };
	  public static final int[] playerMenuCodes =
				{
						-99, 49, 55, 57, 10809, 10804, 10806, 53, 90, 9977, 9974
				};

	  public static final String[] infoMenuLabels = { commonLabels[ 6 ], "更新(*8)" };
	  public static final int[] infoMenuCodes = { -99, 10808 };
	  /**
	   * Battle command rows. Codes 10801 to 10809 equal star plus a digit, so each row acts like
	   * its key combination in applyCommand.
	   */
	  public static String[] battleMenuLabels =
				{
						"攻击(*1)", "技能(*2)", "逃跑(*3)", "防御(*4)", "物品(*5)", "移动(*6)", "*7", "*8", "*9", commonLabels[ 6 ]
				};

	  public final int[] battleMenuCodes =
				{
						10801, 10802, 10803, 10804, 10805, 10806, 10807, 10808, 10809, -99
				};

	  /**
	   * Battle wait menu; waitMenuCodes holds 9976 continue, 8995 chat and 9975 exit.
	   */
	  public static final String[] waitMenuLabels =
				{
						"继续", commonLabels[ 10 ], "退出"
				};

	  public static final int[] waitMenuCodes =
				{
						9976, 8995, 9975
				};

	  /**
	   * Row index to code for the skill hotkey list, so row n returns n.
	   */
	  public static final int[] skillHotkeyCodes =
				{
						-99, 1, 2, 3, 4, 5
				};

	  public static final String[] personalMenuLabels =
				{
						commonLabels[ 6 ], "个人资料(1)", "随身物品(3)", "摆摊销售(*6)", "摆设擂台"
				};

	  public static final int[] personalMenuCodes =
				{
						-99, 49, 51, 10806, 9979
				};

	  public static final String[] socialMenuLabels =
				{
						commonLabels[ 6 ], "聊天(##)", "好友(7)", "公会(*7)", "婚姻", "附近的人(*5)", "离开队伍(*9)", "决斗(*4)"
				};

	  public static final int[] socialMenuCodes =
				{
						-99, 8995, 55, 10807, 9996, 10805, 10809, 10804
				};

	  /**
	   * Read once from the MIDlet-Version property and drawn in the top-left corner of the main
	   * menu.
	   */
	  public static final String appVersion = MainMidlet.midlet.getAppProperty( "MIDlet-Version" );

	  public static final String[] couponMenuLabels =
				{
						commonLabels[ 6 ], "远程仓库", "特殊物品"
				};

	  public static final int[] couponMenuCodes =
				{
						-99, 9980, 9981
				};
    /**
     * Back command on forms. commandAction maps it to 65539, which returns to the canvas.
     */
    private static Command backCommand   =
            new Command(GameCanvas.commonLabels[6], Command.CANCEL, 1);
    /**
     * Chat lines waiting to be sent, joined with newlines. buildMessageParam moves them into the
     * next request and empties the buffer.
     */
    static StringBuffer outgoingChat =
            new StringBuffer();

    /**
     * Handles a key or command for the current menu state, then runs the
     * periodic server polling and event processing.
     */
    final int processInput(int key) {
        // A nonzero state from a response ends this pass at once, before any menu sees the key, so
        // the key of this tick is dropped.
        int newEvent;

        // Check if there are new packets from the server to process
        if ((newEvent = receivePacket()) != 0) {
            return newEvent;
        }

        // animationTick only moves in the paint phase, so bubbles are aged when a painted frame
        // lands on a multiple of 100.
        if (animationTick % 100 == 0) {
            Logger.dropOldBubbles();
        }

        // Process pending network event once the connection is free
        if (deferredEvent != 0) {
            // The deferred state waits for an idle HTTP connection, with an extra 200 ms sleep on
            // each busy pass. While it waits, no menu, key or poll work happens and the key of
            // that pass is lost.
            if (connection.isBusy()) {
                sleepAtLeast(200L);
                return 0;
            } else {
                // The event is cleared before it is returned, so it is delivered only once.
                int nextEvent = deferredEvent;
                deferredEvent = 0;
                return nextEvent;
            }
        }
        switch (menuState) {
            // Like states 5, 13, 47, 94 and 95, the system menu only turns the chosen row into a
            // code; the close step and dispatchCommand below act on it.
            case 1:
                key = mapCommandKey(key, Dialog.activeDialog, systemMenuCodes);
                break;
            case 3:
                // targetIds starts with -999, so key > 0 means a player row was chosen. The name
                // comes from the same row of targetLabels and still carries the tag prefix added
                // by showTargetMenu.
                key = mapCommandKey(key, Dialog.activeDialog, targetIds);
                if (key > 0) {
                    GameConfig.selectedId = key;
                    GameConfig.selectedName = targetLabels[Dialog.activeDialog.selectedIndex];
                    // A pending duel (11) or leave (33) set before the target menu opened is
                    // carried out on the chosen player at once, and the menu closes with -99.
                    // Without one, the player action menu opens in state 4 and the selection is
                    // kept for it.
                    if (GameConfig.pendingAction > 0) {
                        handleTeamAction(GameConfig.pendingAction, GameConfig.selectedId);
                        GameConfig.pendingAction = 0;
                        GameConfig.selectedId = 0;
                        key = -99;
                    } else {
                        menuState = 4;
                        Dialog.activeDialog = new Dialog(-1, -1, -1, -1, playerMenuLabels, null, -1, -1, -1, -1, null);
                        return 0;
                    }
                }
                break;
            case 4:
                key = mapCommandKey(key, Dialog.activeDialog, playerMenuCodes);
                if (key != 0) {
                    // handlePlayerAction either finishes the action and returns a closing code, or
                    // passes codes such as 9977 and 9974 on to dispatchCommand.
                    key = handlePlayerAction(key, GameConfig.selectedId);
                }
                break;
            case 5:
                key = mapCommandKey(key, Dialog.activeDialog, infoMenuCodes);
                break;
            case 6: {
                key = mapCommandKey(key, Dialog.activeDialog, itemCodes);
                if (key <= 0) {
                    break;
                }
                // Bag rows carry slot + 1000, so 1007 means bag slot 7. -999 becomes the closing
                // code when no action menu follows.
                GameConfig.selectedId = key - 1000;
                key = -999;
                GameConfig.selectedName = itemLabels[Dialog.activeDialog.selectedIndex];
                // The dialog must be cleared first, because showItemActions refuses to open while
                // any dialog is active.
                Dialog.activeDialog = null;
                boolean opt = showItemActions((Item2)
                        Item2.bag.get(new Integer(GameConfig.selectedId)),
                        GameConfig.selectedId);
                // On success the new action dialog is kept by returning 0, which skips the close
                // step. Otherwise the menu closes with the -999 code.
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
                // selectedId holds the bag slot, cast to byte for the request. applyItemAction
                // only queues the change and adjusts the local count; the change goes out straight
                // after with scriptId -1.
                applyItemAction(key,
                        (Item2) Item2.bag.get(new Integer(GameConfig.selectedId)),
                        (byte) GameConfig.selectedId);
                GameConfig.scriptId = -1;
                sendPendingRequests();
                key = -999;
                break;
            case 8:
                // In script mode the script's dialog consumes the key, so it never reaches walking
                // or dispatchCommand. Once Logger has no script or a negative position, the map
                // returns to normal play.
                if (Dialog.activeDialog != null) {
                    Dialog.activeDialog.handleKey(key, keyState);
                }
                key = 0;
                if (Logger.scriptPos >= 0 && Logger.script != null) {
                    break;
                }
                menuState = 0;
                showHomeCommand();
                break;
            case 12: {
                // While the sell form is up, keys come from its commands, 65536 to save and 65539
                // to go back; handleSellForm handles both.
                if (form != null) {
                    if (key <= 0) break;
                    handleSellForm(key);
                    return 0;
                }
                key = mapCommandKey(key, Dialog.activeDialog, itemCodes);
                if (key <= 0) {
                    break;
                } else if (key == 65536) {
                    key = -99;
                    String content = Item2.encode(Item2.bag);

                    if (content == null || content.length() == 0) {
                        showErrorNote("没有物品销售");
                        break;
                    }
                    sendOpenStall(content);
                    // The stall flag 0x80 is set locally at once, and a line starting with #
                    // followed by the stall title is queued as chat. readChatLines treats such a
                    // line as the speaker's stall title.
                    AppConfig.self.flags |= 0x80;
                    content = "# " + AppConfig.self.title;
                    if (outgoingChat.length() > 0) {
                        outgoingChat.append('\n');
                    }
                    outgoingChat.append(content);
                    break;
                }
                // Choosing an item row opens the sell form for that slot. showBagItems already
                // gives type 2 items code 0 in sell mode; this check also keeps the menu open for
                // them.
                GameConfig.selectedId = key - 1000;
                Item2 sold = Item2.findBySlot(GameConfig.selectedId);
                if (Item2.typeOf(sold.id) == 2) {
                    return 0;
                }
                form = createSellForm(sold.name, sold.count, sold.price, sold.sellCount,
                        AppConfig.self.title);
                form.addCommand(okCommand);
                form.addCommand(backCommand);
                form.setCommandListener(this);
                // The form replaces the canvas, and processInput comes back to this state with the
                // form's command codes.
                MainMidlet.display.setCurrent(form);
                return 0;
            }
            case 13:
                key = mapCommandKey(key, Dialog.activeDialog, stallMenuCodes);
                break;
            case 14: {
                key = mapCommandKey(key, Dialog.activeDialog, itemCodes);
                if (key <= 0) {
                    break;
                }
                // Choosing an item in your own stall only closes the list.
                if (GameConfig.shopOwnerId == GameConfig.playerId) {
                    key = -99;
                    break;
                }
                GameConfig.selectedId = key - 1000;
                key = -99;

                Item2 boughtItem = (Item2) Item2.shop.get(new Integer(GameConfig.selectedId));
                if (boughtItem == null) {
                    showErrorNote("无效物品" + -1099);
                    break;
                }
                // Purchases are throttled: within 30 seconds of AppConfig.lastTradeTime a new
                // purchase is refused with a note.
                if (System.currentTimeMillis() - AppConfig.lastTradeTime < 30000L) {
                    showErrorNote("买卖过于频繁,请稍候");
                    break;
                }

                GameConfig.selectedName = boughtItem.name;
                // showBuyMenu switches menuState to 15 and replaces the dialog, so returning 0
                // keeps it open.
                showBuyMenu(
                        "确认买入多少?\n" + boughtItem.name +
                                " 价值:" + boughtItem.price,
                        boughtItem.count);
                return 0;
            }
            case 15: { // buy the chosen amount from the shop
                // buyAmounts holds plain quantities. A negative result, -99 for back or -9999 for
                // cancel, returns to the stall list in state 14 instead of closing.
                if ((key = mapCommandKey(key, Dialog.activeDialog, buyAmounts)) == 0) {
                    break;
                }
                if (key < 0) {
                    showBagItems(Item2.shop, 14, 0);
                    return 0;
                }
                Item2 boughtItem = (Item2) Item2.shop.get(new Integer(GameConfig.selectedId));
                // The amount is clamped to the stack, then price times amount is compared in long
                // arithmetic so a large price cannot wrap first. For example, 30,000,000 times 99
                // is 2,970,000,000, which is above the int range.
                if (key > boughtItem.count) {
                    key = boughtItem.count;
                }
                if ((long) boughtItem.price * key > AppConfig.money) {
                    key = -99;
                    showErrorNote("金钱不足");
                    break;
                }
                // sellCount carries the chosen amount on the shop entry. The whole shop table is
                // encoded with it into request 22 for the owner's shopID, and lastTradeTime starts
                // the next 30 s window.
                boughtItem.sellCount = (byte) key;
                String data = Item2.encode(Item2.shop);
                String url = buildServerUrl((byte) 22, GameConfig.playerId) + "&shopID=" + GameConfig.shopOwnerId + "&d=" + data
                        + "&s=" + GameConfig.session;
                connection.send(url);
                AppConfig.lastTradeTime = System.currentTimeMillis();
                key = -99;
                break;
            }
            case 16:
                // While this menu is open, selectedId holds a working copy of the player flags.
                // The two display toggles apply at once; the flag bits only take effect on
                // confirm.
                if ((key = mapCommandKey(key, Dialog.activeDialog, settingsCodes)) <= 0) {
                    break;
                }
                if (key == 10794) {
                    GameState.textOnly = !GameState.textOnly;
                    showSettings(1, GameConfig.selectedId);
                    return 0;
                }
                if (key == 10808) {
                    GameState.highDisplay = !GameState.highDisplay;
                    showSettings(2, GameConfig.selectedId);
                    return 0;
                }
                if (key >= 10800 && key <= 10807) {
                    // toggle one of the flag bits starting at 0x100
                    int optionIndex = key - 10800 + 3;
                    // Worked example: 10803 gives optionIndex 6 and flips 256 << 3, bit 0x800,
                    // which logMessage and the map-load messages check. The menu is then rebuilt
                    // with focus on the same row.
                    GameConfig.selectedId ^= 256 << key - 10800;
                    showSettings(optionIndex, GameConfig.selectedId);
                    return 0;
                }
                if (key == 65536) {
                    key = -99;
                    // Confirm only sends when the working copy differs from AppConfig.self.flags.
                    // The new flags are stored, music is started or stopped to match bit 0x8000,
                    // and a type 15 sub 7 entry with the flags is queued for an immediate poll.
                    if (GameConfig.selectedId == AppConfig.self.flags) {
                        break;
                    }
                    AppConfig.self.flags = GameConfig.selectedId;
                    applyMusic();
                    Logger.outQueue.addElement(new Logger((byte) 15, GameConfig.playerId, (short) 7,
                            (short) 0, AppConfig.self.flags));
                    nextPollTime = 0L;
                }
                break;
            case 18: {
                // Row codes here are the row indexes themselves, so key indexes the list arrays. A
                // positive listIds entry is a person, while -998 and -997 mark the previous and
                // next page rows.
                int[] rowCodes = new int[listIds.length];
                rowCodes[0] = -99;
                for (int i = 1; i < rowCodes.length; i++) {
                    rowCodes[i] = i;
                }
                if ((key =
                                mapCommandKey(key, Dialog.activeDialog, rowCodes)) > 0 &&
                        key <= (listIds.length - 1) &&
                        listIds[key] > 0) {
                    listRow = key;
                    String[] labels = null;
                    // The row menu depends on the list type. Types 1 and 7 offer four rows whose
                    // codes come from memberMenuCodes; type 2 offers only back and chat.
                    if (listType == 1) {
                        labels = new String[4];
                        labels[0] =
                                commonLabels[6];
                        labels[1] =
                                commonLabels[10];
                        labels[2] = "删除好友";
                        labels[3] = "邮件";
                    } else if (listType == 2) {
                        labels = new String[2];
                        labels[0] =
                                commonLabels[6];
                        labels[1] =
                                commonLabels[10];
                    } else if (listType == 7) {
                        labels = new String[4];
                        labels[0] =
                                commonLabels[6];
                        labels[1] =
                                commonLabels[10];
                        labels[2] = "开除会员";
                        labels[3] = "升职降职";
                    }
                    menuState = 19;
                    Dialog.activeDialog = new Dialog(-1, -1, -1, -1, labels, null, -1, -1, -1, -1,
                            null);
                    setSoftCommands(okCommand, cancelCommand);
                    return 0;
                }
                if (key > 0 && key <= (listIds.length - 1) &&
                                   listIds[key] == -998) {
                    // The page requests use AppConfig.pageIndex from the last page read. The list
                    // closes with -95, and the new page is read by readMemberPage from a code 9
                    // packet.
                    connection
                            .send(buildStypeUrl(listType, AppConfig.pageIndex - 1));
                    // deferredEvent is held until the page request leaves the connection, per the
                    // check at the top of the method.
                    deferredEvent = 15;
                    key = -95;
                    break;
                }
                if (key > 0 && key <= (listIds.length - 1) &&
                                   listIds[key] == -997) {
                    connection
                            .send(buildStypeUrl(listType, AppConfig.pageIndex + 1));
                    key = -95;
                    deferredEvent = 15;
                }
                break;
            }
            case 19:
                if ((key = mapCommandKey(key, Dialog.activeDialog,
                        memberMenuCodes)) == 8995) {
                    // Chat opens with the field set to .name. for the chosen row.
                    openChat();
                    chatField.setString("." + listNames[listRow] +
                            ".");
                    key = -95;
                }
                // Code 99 queues a type 15 change for the chosen id: sub 10 op 2 for list type 1,
                // sub 8 op 3 for type 7, and nothing for other types. The list state is reset
                // either way.
                if (key == 99) {
                    if (listType == 1) {
                        Logger.outQueue.addElement(new Logger((byte) 15, GameConfig.playerId, (short) 10,
                                (short) 2, listIds[listRow]));
                        nextPollTime = 0L;
                    } else if (listType == 7) {
                        Logger.outQueue.addElement(new Logger((byte) 15, GameConfig.playerId, (short) 8,
                                (short) 3, listIds[listRow]));
                        nextPollTime = 0L;
                    }
                    listType = 0;
                    listRow = 0;
                    deferredEvent = 15;
                    key = -95;
                    break;
                }
                // Code 98 opens a mail form addressed to the row's name for list type 1, or queues
                // sub 8 op 20 for type 7.
                if (key == 98) {
                    if (listType == 1) {
                        showMailForm(1);
                        nameField.setString(listNames[listRow]);
                    } else if (listType == 7) {
                        Logger.outQueue.addElement(new Logger((byte) 15, GameConfig.playerId, (short) 8,
                                (short) 20, listIds[listRow]));
                        nextPollTime = 0L;
                    }
                    listType = 0;
                    listRow = 0;
                    deferredEvent = 15;
                    key = -95;
                }
                break;
            case 20:
                // Guild rows: 49 requests the member list (type 7, page 0), 50 to 52 open chat
                // with a guild command prefix in the field, and 53 sends request 71.
                switch ((key = mapCommandKey(key, Dialog.activeDialog, guildMenuCodes))) {
                    case -99:
                        deferredEvent = 15;
                        key = -95;
                        break;
                    case 49:
                        connection.send(buildPageUrl(7));
                        deferredEvent = 15;
                        key = -95;
                        break;
                    case 50:
                        openChat();
                        chatField.setString(".公会.");
                        key = -95;
                        break;
                    case 51:
                        openChat();
                        chatField.setString(".公会管理.改名 ");
                        key = -95;
                        break;
                    case 52:
                        openChat();
                        chatField.setString(".公会管理.公告 ");
                        key = -95;
                        break;
                    case 53:
                        connection.send(buildServerUrl((byte) 71, GameConfig.playerId) + "&s=" + GameConfig.session);
                        key = -95;
                        break;
                    default:
                        break;
                }
                break;
            case 21: {
                if ((key = mapCommandKey(key, Dialog.activeDialog, bagGroupCodes)) == 0) {
                    return 0;
                }
                // Ids strictly between the first and last entries of bagGroupCodes filter the bag by
                // group. The last id shows the whole bag, and the first falls through and closes
                // the menu.
                if (key > bagGroupCodes[0] && key < bagGroupCodes[bagGroupCodes.length - 1]) {
                    // show only the bag items of the chosen group
                    Hashtable hashtable = new Hashtable();
                    Enumeration enumeration = Item2.bag.elements();
                    while (enumeration.hasMoreElements()) {
                        Item2 item = (Item2) enumeration.nextElement();
                        if (Item2.groupOf(item.id) == key) {
                            hashtable.put(new Integer(item.slot), item);
                        }
                    }
                    showBagItems(hashtable, 6, 0);
                    return 0;
                }
                if (key == bagGroupCodes[bagGroupCodes.length - 1]) {
                    showBagItems(Item2.bag, 6, 0);
                    return 0;
                }
                break;
            }
            case 22:
                // A row from 1 to 3 picks which skill hotkey to bind; the five skill slots are
                // then listed in state 23.
                if ((key = mapCommandKey(key, Dialog.activeDialog, skillHotkeyCodes)) > 0) {
                    skillHotkeyChoice = key;
                    showSkillHotkeys();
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
                    // choice - 1 is the skill slot index 0 to 4, so row 1 binds slot 0. The
                    // hotkeys are saved at once and the menu closes.
                    AppConfig.skillHotkeys[skillHotkeyChoice - 1] = (byte) (choice - 1);
                    GameConfig.clearHotkeys();
                    GameConfig.saveHotkeys(AppConfig.skillHotkeys, AppConfig.itemHotkeys);
                }
                key = -99;
                break;
            }
            case 24:
                // Hotkey menu: row 1 edits item hotkeys and row 2 skill hotkeys. -1 means no
                // choice yet, and 0 is back.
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
                        showItemHotkeys();
                        return 0;
                    case 2:
                        showSkillHotkeyList();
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
                // The chosen item hotkey (1 to 3) is kept while the usable items are listed in
                // state 26.
                itemHotkeyChoice = choice;
                showUsableItemHotkeys();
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
                // The choice indexes usableItemIds directly, and itemHotkeyChoice is the 1-based binding number
                // chosen in state 25.
                int keyCode = AppConfig.usableItemIds[key];
                AppConfig.itemHotkeys[itemHotkeyChoice - 1] = keyCode;
                GameConfig.saveHotkeys(AppConfig.skillHotkeys, AppConfig.itemHotkeys);
                break;
            }
            case 28:
                // Letter action menu: row 0 marks read, 1 replies, 2 deletes and 3 is back, all
                // acting on activeLetter. Cancel closes.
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
                    // lowers newLetterCount once.
                    if (((Integer) letterUnread.elementAt(activeLetter)).intValue() == 0) {
                        newLetterCount--;
                        letterUnread.setElementAt(new Integer(1), activeLetter);
                    }
                    key = -95;
                    break;
                }
                if (key == 1) {
                    if (((Integer) letterUnread.elementAt(activeLetter)).intValue() == 0) {
                        newLetterCount--;
                        letterUnread.setElementAt(new Integer(1), activeLetter);
                    }
                    openChat();
                    chatField.setString(
                            "." + letterSenders.elementAt(activeLetter) +
                                    ".");
                    key = -95;
                    break;
                }
                if (key == 2) {
                    if (((Integer) letterUnread.elementAt(activeLetter)).intValue() == 0) {
                        newLetterCount--;
                    }
                    // The three vectors are parallel and indexed by activeLetter, so removing from
                    // only some of them would misalign later lookups.
                    letterUnread.removeElementAt(activeLetter);
                    letterTexts.removeElementAt(activeLetter);
                    letterSenders.removeElementAt(activeLetter);
                    key = -95;
                    break;
                }
            case 27:
                if (key == 65537) {
                    key = -99;
                } else {
                    int choice;
                    if ((choice = Dialog.activeDialog.handleKey(key, keyState)) == -1) {
                        key = 0;
                    } else if (choice != 0) {
                        // Letters are listed newest first, so the row is turned back into a vector
                        // index. With three letters and itemCount 4, row 1 gives 4 - 1 - 1 = 2,
                        // the newest letter, which sits at the end of the vectors.
                        activeLetter = Dialog.activeDialog.itemCount - choice - 1;
                        showLetterActions();
                        return 0;
                    } else {
                        key = -99;
                    }
                }
                break;
            case 29:
                // Warehouse menu: row 1 lists the bag for depositing (state 30), row 2 sends
                // request 41 for the stored items, and row 3 asks about upgrading.
                if ((key = mapCommandKey(key, Dialog.activeDialog, new int[]{-99, 1, 2, 3})) == 1) {
                    showBagItems(Item2.bag, 30, 0);
                    return 0;
                } else if (key == 2) {
                    String url = buildServerUrl((byte) 41, GameConfig.playerId) +
                            "&s=" + GameConfig.session;
                    connection.send(url);
                    deferredEvent = 15;
                    key = -95;
                } else if (key == 3) {
                    showWarehouseUpgrade();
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
                GameConfig.selectedName = itemLabels[Dialog.activeDialog.selectedIndex];
                Dialog.activeDialog = null;
                Item2 equippedItem =
                        (Item2) Item2.bag.get(new Integer(GameConfig.selectedId));
                // The item's bag slot is kept in warehouseSlot for the quantity step in state 31.
                warehouseSlot = equippedItem.slot;
                // A single item is deposited at once with type 15 sub 15 and amount 1. A stack
                // asks for the amount first and continues in state 31.
                if (equippedItem.count == 1) {
                    Logger.pendingQueue.addElement(new Logger((byte) 15, GameConfig.playerId, (short) 15,
                            (short) warehouseSlot, 1));
                    sendPendingRequests();
                    GameConfig.scriptId = -1;
                    showHomeCommand();
                    deferredEvent = 15;
                    menuState = 0;
                    // If showHomeCommand left a dialog open, it is dropped and showHomeCommand runs once more
                    // before event 15 is returned.
                    if (Dialog.activeDialog != null) {
                        Dialog.activeDialog = null;
                        showHomeCommand();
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
                        (key = mapCommandKey(key, Dialog.activeDialog, amountCodes)) > 0) {
                    // Amount codes are amount + 1000, so 1005 moves five. State 31 sends sub 15 to
                    // deposit and state 33 sub 14 to fetch, both with warehouseSlot.
                    int action = 15;
                    if (menuState ==
                            33) {
                        action = 14;
                    }
                    Logger.pendingQueue.addElement(new Logger((byte) 15, GameConfig.playerId,
                            (short) action,
                            (short) warehouseSlot, key - 1000));
                    sendPendingRequests();
                    GameConfig.scriptId = -1;
                    deferredEvent = 15;
                    key = -95;
                }
                break;
            case 32:
                key = mapCommandKey(key, Dialog.activeDialog, warehouseCodes);
                if (key <= 0) {
                    break;
                }
                // warehouseSlots and warehouseCounts are indexed by the chosen key, in the same way as
                // warehouseCodes.
                warehouseSlot = warehouseSlots[key];
                Dialog.activeDialog = null;

                // A single stored item is fetched at once with sub 14; otherwise the number picker
                // opens in state 33.
                if (warehouseCounts[key] == 1) {
                    Logger.pendingQueue.addElement(new Logger((byte) 15, GameConfig.playerId, (short) 14,
                            (short) warehouseSlot, 1));
                    sendPendingRequests();
                    GameConfig.scriptId = -1;
                    showHomeCommand();
                    deferredEvent = 15;
                    menuState = 0;
                    if (Dialog.activeDialog != null) {
                        Dialog.activeDialog = null;
                        showHomeCommand();
                    }
                    return 15;
                } else {
                    showNumberPicker(
                            warehouseCounts[key], 1, 33);
                    return 0;
                }
            case 34: {
                int choice;
                // The server message dialog closes on any answer.
                if ((choice = Dialog.activeDialog.handleKey(key, keyState)) == -1) {
                    key = 0;
                    break;
                }
                key = -95;
                break;
            }
            case 35:
                key = mapCommandKey(key, Dialog.activeDialog, mailIds);
                // The page rows send mail op 4 with the newest id or op 5 with the oldest. A mail
                // id opens the action menu in state 36, and back or cancel clears the chosen id.
                if (key == 9984) {
                    sendMailAction(4, newestMailId, -1);
                    deferredEvent = 15;
                    break;
                }
                if (key == 9983) {
                    sendMailAction(5, oldestMailId, -1);
                    deferredEvent = 15;
                    break;
                }
                if (key > 0) {
                    chosenMailId = key;
                    menuState = 36;
                    Dialog.activeDialog =
                                     new Dialog(-1, -1, -1, -1,
                                                mailSubOptions,
                                                null,
                                                -1, -1, -1, -1,
                                                null);
                    return 0;
                }
                chosenMailId = -1;
                break;
            case 36: {
                key = mapCommandKey(key, Dialog.activeDialog, mailActions);
                // Mail codes: 9985 sends op 2, 9986 op 3 with the newest id and the oldest as
                // minMailID, and 9987 op 1 unless field 6 of the cached record is 1. 9988 opens
                // the mail form addressed to field 2 of the record.
                switch (key) {
                    case 9985:
                        sendMailAction(2, chosenMailId, -1);
                        deferredEvent = 15;
                        break;
                    case 9986:
                        sendMailAction(3, newestMailId, oldestMailId);
                        deferredEvent = 15;
                        break;
                    case 9987: {
                        int flag = ((Integer) GameConfig.mailField(6, (byte[]) mailTable.get(new Integer(chosenMailId))))
                                .intValue();
                        if (flag == 1) {
                            showErrorNote("不能删除受保护邮件");
                            // Refusing a protected mail returns 0 and leaves the action menu open.
                            return 0;
                        }
                        sendMailAction(1, chosenMailId, -1);
                        deferredEvent = 15;
                        break;
                    }
                    case 9988: {
                        showMailForm(1);
                        String replyTo = (String) GameConfig.mailField(2, (byte[]) mailTable.get(new Integer(chosenMailId)));
                        nameField.setString(replyTo);
                        break;
                    }
                    default:
                        break;
                }
                if (key != 0) {
                    key = -99;
                    chosenMailId = -1;
                }
                break;
            }
            case 37:
                switch (key =
                                Dialog.activeDialog.handleKey(key, keyState)) {
                    // Mailbox menu: row 1 lists private letters, 2 opens a new mail form, 3 shows
                    // the cached mail, and 4 requests the mail list with op 0 and returns 15 at
                    // once.
                    case -1:
                        key = 0;
                        break;
                    case 0:
                        key = -99;
                        break;
                    case 1:
                        showLetterList();
                        return 0;
                    case 2:
                        showMailForm(1);
                        return 0;
                    case 3:
                        showMailTable(mailTable);
                        return 0;
                    case 4: {
                        String url = buildServerUrl((byte) 29, GameConfig.playerId)
                                + "&op=0" + "&s=" + GameConfig.session;
                        connection.send(url);
                        deferredEvent = 15;
                        return 15;
                    }
                    default:
                        break;
                }
                break;
            case 38:
                // specialCodes row 0 is -95, which closes like any other nonzero key. A positive
                // code opens the discard choice in state 39.
                if ((key = mapCommandKey(key, Dialog.activeDialog, specialCodes)) > 0) {
                    chosenSpecialId = key;
                    menuState = 39;
                    String[] labels = {commonLabels[6], "丢弃" };
                    Dialog.activeDialog = new Dialog(-1, -1, -1, -1, labels, null, -1, -1, -1, -1, null);
                    deferredEvent = 15;
                    return 0;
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
                        // Discarding queues type 15 sub 5 with the item code and -1, sends it with
                        // scriptId -1, and waits for the connection.
                        Logger.pendingQueue.addElement(new Logger((byte) 15, GameConfig.playerId, (short) 5,
                                (short) chosenSpecialId, -1));
                        GameConfig.scriptId = -1;
                        sendPendingRequests();
                        deferredEvent = 15;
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
                    // Row 0 accepts the remote warehouse and loads script -100; row 1 declines.
                    case 0:
                        loadScript(-100);
                        deferredEvent = 15;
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
                        // Row 1 challenges the arena whose owner readArenaInfo stored; the owner
                        // id is cleared afterwards.
                        sendArenaChallenge(GameConfig.arenaOwnerId);
                        GameConfig.arenaOwnerId = -1;
                        deferredEvent = 15;
                        key = -95;
                        break;
                    default:
                        break;
                }
                break;
            case 43:
                if ((key =
                        mapCommandKey(key, Dialog.activeDialog, arenaMenuCodes)) == 9974) {
                    // Code 9974 records the player's own arena before the menu closes.
                    GameConfig.arenaInfoId =
                            AppConfig.self.arenaId;
                }
                break;
            case 46:
                // Upgrade row 0 queues type 15 sub 16 and returns 15 directly after closing the
                // dialog. Row 1 closes. Other results leave key 0, so the menu stays.
                switch (Dialog.activeDialog.handleKey(key, keyState)) {
                    case 0:
                        Logger.pendingQueue.addElement(new Logger((byte) 15, GameConfig.playerId, (short) 16,
                                (short) -1, 1));
                        sendPendingRequests();
                        GameConfig.scriptId = -1;
                        deferredEvent = 15;
                        menuState = 0;
                        if (Dialog.activeDialog != null) {
                            Dialog.activeDialog = null;
                            showHomeCommand();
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
                key = mapCommandKey(key, Dialog.activeDialog, couponMenuCodes);
                break;
            case 94:
                key = mapCommandKey(key, Dialog.activeDialog, personalMenuCodes);
                break;
            case 95:
                key = mapCommandKey(key, Dialog.activeDialog, socialMenuCodes);
                break;
            default:
                break;
        }

        // Close the menu once it produced a result
        if (key != 0) {
            // This also runs for an ordinary key pressed with no menu open, since such keys pass
            // through unchanged. Any open dialog is dropped and the home command restored.
            menuState = 0;
            if (Dialog.activeDialog != null) {
                Dialog.activeDialog = null;
                showHomeCommand();
            }
            targetLabels = null;
            targetIds = null;
            itemLabels = null;
            itemCodes = null;
            GameConfig.selectedId = -1;
            GameConfig.pendingAction = -1;
        }

        switch (key) {
            // Cancel with no session returns to the main menu. Otherwise queued moves are flushed
            // with a poll if the connection is idle, and the logout state 12 follows.
            case 65537:
                if (GameConfig.session == 0) {
                    return 5;
                }
                if (!Logger.outQueue.isEmpty() &&
                                !connection.isBusy()) {
                    String url = buildPollUrl(GameConfig.playerId, serverTime);
                    connection.send(url);
                }
                return 12;

            // Home opens the arena menu while arena flag 4 is set, the stall menu while stall flag
            // 0x80 is set, and the system menu otherwise. Code 10787 in dispatchCommand does the
            // same.
            case 65538:
                if ((AppConfig.self.flags & 0x0004) != 0) {
                    menuState = 43;
                    if (!AppConfig.self.isFollower()) {
                        Dialog.activeDialog =
                                new Dialog(-1, -1, -1, -1,
                                        arenaMenuLabels,
                                        null,
                                        -1, -1, -1, -1,
                                        null);
                    } else {
                        Dialog.activeDialog =
                                new Dialog(-1, -1, -1, -1,
                                        followerArenaMenuLabels,
                                        null,
                                        -1, -1, -1, -1,
                                        null);
                    }
                } else if ((AppConfig.self.flags & 0x0080) == 0) {
                    menuState = 1;
                    Dialog.activeDialog =
                                     new Dialog(-1, -1, -1, -1,
                                                systemMenuLabels,
                                                null,
                                                -1, -1, -1, -1,
                                                null);
                } else {
                    menuState = 13;
                    Dialog.activeDialog = new Dialog(-1, -1, -1, -1, stallMenuLabels,
                                                     null, -1, -1, -1, -1,
                                                     null);
                }
                setSoftCommands(okCommand, null);
                return 0;
        }

        // Walking and command keys are ignored while a script runs; the script's own step is
        // handled right after. A nonzero command result becomes the deferred state and ends the
        // pass.
        if (Logger.scriptPos < 0 || Logger.script == null) {
            queueWalk(keyState, key, Logger.outQueue);
            deferredEvent = dispatchCommand(key);
            if (deferredEvent != 0) {
                return 0;
            }
        }

        if (Logger.scriptPos >= 0 && Logger.script != null) {
            deferredEvent = handleScriptFlags();
            if (deferredEvent != 0) {
                return 0;
            }
        }

        // Poll the server; the interval grows by one second per poll, up to ten seconds extra
        if (!GameState.syncDisabled &&
                    System.currentTimeMillis() > nextPollTime &&
                    !connection.isBusy()) {
            // The next deadline is set as the poll goes out. Chat and normal play use 10 s plus
            // pollDelay, while an open stall uses a fixed 30 s.
            if (MainMidlet.display.getCurrent() == chatForm) {
                nextPollTime =
                        System.currentTimeMillis() + 10000L + pollDelay;
            } else if ((AppConfig.self.flags & 0x0080) != 0) {
                nextPollTime =
                        System.currentTimeMillis() + 30000L;
            } else {
                nextPollTime =
                        (System.currentTimeMillis() + 10000L +
                                pollDelay);
            }
            // pollDelay grows by 1000 per poll and stops once it reaches 10000. The delay runs 10s,
            // 11s, and so on up to 20s, while the 0x80 branch uses a fixed 30s without this term.
            pollDelay +=
                    (pollDelay >= 10000 ? 0 : 1000);
            String url = buildPollUrl(GameConfig.playerId, serverTime);
            connection.send(url);
            // outQueue is emptied after the poll URL has been built, whatever part of it the URL
            // used.
            Logger.outQueue.removeAllElements();
        }

        int event;
        if (((event = Logger.playMap()) & 2) != 0) {
            deferredEvent = 14;
            return 0;
        }
        if ((event & 4) != 0) {
            return 20;
        }

        if (0 != Logger.pendingStep) {
            Logger.pendingStep = 0;
        }

        // A step of the player's is checked for a trigger only while the player is not a follower.
        // Otherwise it waits for a later call.
        if (AppConfig.self.stepped && !AppConfig.self.isFollower()) {
            AppConfig.self.stepped = false;
            Logger message;
            if ((message = createLogEntry(AppConfig.self, AppConfig.self.stepX,
                                                           AppConfig.self.stepY)) != null) {
                Logger.enqueue(message);
                Logger.outQueue.addElement(message);
                deferredEvent = 14;
            }
            if (deferredEvent != 0) {
                return 0;
            }
            if (rollEncounter()) {
                GameConfig.battleId = -1;
                deferredEvent = 20;
                return 0;
            }
        }
        return 0;
    }
	private static final Command okCommand =
		new Command(GameCanvas.commonLabels[0], Command.OK, 1);
	private static final Command cancelCommand =
		new Command(GameCanvas.commonLabels[1], Command.CANCEL, 1);
	int loopCount = 0;
	int frameCount = 0;
	int canvasWidth;
	int canvasHeight;
	public static byte stateFlag;

	public static int dialogState;
	public static int cachedInput1;
	public static int cachedInput2;

	int rollTries = 0;
	/** 各类列表的容器 */
	public static int[] listIds = null;
	public static byte[] listFlags = null;
	/**
	 * 仓库容器
	 */
	private static String[] warehouseNames = null;
	private static int[] warehouseCodes = null;
	byte[] warehouseSlots  = null;
	int[] warehouseCounts = null;
	/** 按当前地形的遇敌概率判定是否遇敌 */
	final boolean rollEncounter()
	{
		if (this.connection.isBusy() )
		{
			/** 使用命令队列时，如果前面的命令没有执行完毕则等待 */
			this.rollTries++;
			return false;
		}
		int tileType;
		tileType= this.gameData.mapTiles[AppConfig.self.y][AppConfig.self.x] & 0x7F;
		byte rate = this.gameData.encounterRates[tileType];
		boolean encountered = false;
		int i = 0;
		while (i <= this.rollTries)
		{
			if (rate > GameConfig.random(100) )
			{
				encountered = true;
				break;
			}
			else
			{
				i = i + 1;
			}
		}
		this.rollTries = 0;
		if (! (GameState.encountersOff) && encountered)
			{
				return true;
			}
		return false;
	}
	/** 处理网络缓冲 */
	private int handlePacket() throws Exception
	{
		int result = 0;
		int recordKey = 0;
		ByteArrayInputStream bytesIn = new ByteArrayInputStream(this.buffer);
		DataInputStream dataIn = new DataInputStream(bytesIn);
		int code = dataIn.read();
		switch (code)
		{
			case 9 :
				readMemberPage(dataIn);
				break;
			case 12 :
				this.readMapUpdate(dataIn);
				readChatLines(dataIn);
				if (GameCanvas.nextPollTime != 0L)
				{
					// The deadline is only pushed out when one is already set, since 0 means none.
					// The new value is now + 10 s + pollDelay milliseconds.
					GameCanvas.nextPollTime = System.currentTimeMillis() + 10 * 1000 + GameCanvas.pollDelay;
			}
			break;
	/*  --------------------------------角色数据--------------------------------------  */
		case 13 :
				byte[] mapBlock = null;
				byte[] objectBlock = null;
				Logger.reset();
				AppConfig.clearAll();
				readPlayerData(dataIn);
				short length = dataIn.readShort();
				if (length > 0)
				{
					mapBlock = new byte[length];
					dataIn.read(mapBlock, 0, length);
				}
				length = dataIn.readShort();
				if (length > 0)
				{
					objectBlock = new byte[length];
					dataIn.read(objectBlock, 0, length);
				}
				readChatLines(dataIn);
				dataIn.close();
				dataIn = null;
				bytesIn.close();
				bytesIn = null;
				this.buffer = null;
				// Streams and the packet buffer are released before loadMapBlocks, so the raw
				// bytes are not held while the loaded data is built.
				loadMapBlocks(mapBlock, objectBlock);
				GameState.player = AppConfig.self;
				break;

			/*  -----------------------------技能列表--------------------------  */
			case 16 :
				this.readScript(dataIn);
				/** 缓存技能使用情况 */
				recordKey = 0xE00000 | GameState.mapId << 8 | GameConfig.scriptId;
				if (GameConfig.scriptId >= 0)
				{
					GameConfig.saveScriptRecord(recordKey, this.buffer);
				}
				break;
			case 20 :
				this.reloadSelf(dataIn);
				this.readChatLines(dataIn);
				if (GameConfig.scriptId < -1)
				{
					nextPollTime = 0;
				}
				break;
			case 21 :
				serverTime = dataIn.readInt();
				this.readChatLines(dataIn);
				break;
			case 23 :
				readShopList(dataIn);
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
				Logger.outQueue.removeAllElements();
				serverTime = dataIn.readInt();
				dataIn.readByte();
				AppConfig.battleFlags = dataIn.readShort();
				dataIn.readByte();
				this.readChatLines(dataIn);
				// This checks screenState, not the received code. Either code 31 or 34 gets the
				// 6 s delay when the screen state is 34, otherwise 3 s.
				if (this.screenState == 34)
				{

					nextPollTime = System.currentTimeMillis() + 6 * 1000;
						break;
				}
					nextPollTime = System.currentTimeMillis() + 3 * 1000;
					break;
			case 32 :
			case 37 :
				Logger.reset();
				this.readBattleResponse(dataIn);
				if (GameConfig.battleOutcome != -1)
				{
					result = 24;
				}
				else
					if (AppConfig.self.slot == -1)
					{
						result = 34;
					}
					else
					{
						result = 21;
					}
				this.readChatLines(dataIn);
				break;
			case 33 :
				int event = this.readBattleTurn(dataIn);
				this.readChatLines(dataIn);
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
				showNotice("战斗结束");
				result = 14;
				break;
			case 36 :
				Dialog.activeDialog = readBattleRewards(dataIn);
				break;
			case 41 :
				readWarehouseList(dataIn);
				break;
			/*  ---------------------------特殊物品--------------------------  */
			case 42 :
				readSpecialItems(dataIn);
				break;
			case 46 :
				readChatLine(dataIn);
				return 15;
			case 47 :
				result = 14;
				break;
			case 50 :
				this.readArenaInfo(dataIn);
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
				if (code == 99)
				{
					msg = "GPRS断流";
				}
				if (dataIn.available() > 0)
				{
					msg = msg + "_" + dataIn.read();
				}
				showNotice(msg);
				// Once HttpClient.failCount reaches 5, an unknown code returns state 12 instead
				// of 0.
				if (HttpClient.failCount >= 5)
				{
					result = 12;
				}
				break;
		}
		/** 关闭输入流 */
		GameConfig.closeQuietly(dataIn);
		GameConfig.closeQuietly(bytesIn);
		this.buffer = null;
		return result;
	}
	/** 接收并处理服务器发送过来的数据 */
	final int receivePacket()
	{
		this.buffer = this.connection.getResponse();
		if (this.buffer == null)
		{
			return 0;
		}
		if (this.buffer.length <= 0)
		{
			showNotice("网络不稳定");
			return 0;
		}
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
	final void readMemberPage(DataInputStream dataIn) throws Exception
	{
		dataIn.readByte();
		byte count = dataIn.readByte();
		int page= dataIn.readByte();
		int index = 0;
		AppConfig.pageIndex = page;
		int rows ;
		if (AppConfig.pageIndex > 0)
		{
			/** 第一页 当前页 + 前页和后页标记 */
			rows = count + 3;
		}
		else
		{
			rows = count + 2;
		}
		listIds = new int[rows];
		listNames = new String[rows];
		listRows= new String[rows];
		listFlags = new byte[rows];
		if (count >= 1)
		{
			listNames[0] = "";
			listRows[0] = commonLabels[6];
			listIds[0] = -999;
			listFlags[0] = -99;
			if (AppConfig.pageIndex > 0)
			{
				/* 上一页命令 */
				listNames[1] = "";
				listRows[1] = "上一页( " + page + " )";
				listIds[1] = -998;
				listFlags[1] = -99;
			}
			/** 当前页的数据读取 */
			int first= AppConfig.pageIndex > 0 ? 2 : 1;
			while (index < count)
			{
				listIds[index + first] = dataIn.readInt();
				listNames[index + first] = dataIn.readUTF();
				listRows[index + first] = listNames[index + first] + " " + dataIn.readUTF();
				listFlags[index + first] = dataIn.readByte();

				index = index + 1;
			}
			/** 最后的是下一页命令。 */
			listNames[rows - 1] = "";
			listRows[rows - 1] = "下一页( " + (page + 2) + " )";
			listIds[rows - 1] = -997;
			listFlags[rows - 1] = -99;
		}
		else
		{
			listRows = new String[] { "没有人" };
			listIds = new int[] { -999 };
		}
		menuState = 18;
		Dialog.activeDialog = new Dialog(-1, -1, -1, -1, listRows, null, -1, -1, -1, -1, null);
		/** 配置命令 */
		this.setSoftCommands(okCommand, cancelCommand);
	}
	final void readWarehouseList(DataInputStream dataIn) throws Exception
	{
		byte count = dataIn.readByte();
		if (count <= 0)
		{
			warehouseNames = new String[] { "你没有寄存物品" };
			warehouseCodes = new int[] { -99 };
			menuState = 32;
			Dialog.activeDialog = new Dialog(-1, GameConfig.margin, -1, GameConfig.screenHeight -
				(GameConfig.margin << 1), warehouseNames, null, -1, -1, -1, -1, null);
			/** 激活菜单 */
			Dialog.activeDialog.setFocus(0);
			this.setSoftCommands(okCommand, cancelCommand);
			return;
		}
		warehouseNames = new String[count + 1];
		warehouseCodes = new int[count + 1];
		this.warehouseSlots = new byte[count + 1];
		this.warehouseCounts = new int[count + 1];
		warehouseNames[0] = commonLabels[6];
		warehouseCodes[0] = -99;
		this.warehouseCounts[0] = -999999;
		for (int i = 0; i < count; i++)
		{
			warehouseNames[i + 1] = dataIn.readUTF();
			this.warehouseCounts[i + 1] = dataIn.readByte();
			this.warehouseSlots[i + 1] = dataIn.readByte();
			warehouseCodes[i + 1] = i + 1;
		}
		menuState = 32;
		Dialog.activeDialog = new Dialog(6, 6, GameConfig.screenWidth - 12, GameConfig.listHeight, warehouseNames, this.warehouseCounts, -1, -1, -1, -1, null);
		/** 激活菜单 */
		Dialog.activeDialog.setFocus(0);
		this.setSoftCommands(okCommand, cancelCommand);
	}
	final void readMoneyNotice(DataInputStream dataIn) throws Exception
	{
		int value = dataIn.readInt();
		if (value > 0)
		{
			AppConfig.money = AppConfig.money - value;
		}
		logMessage(dataIn.readUTF());
	}
	/* --------------------------------邮件列表---------------------------------  */
	final void readMailList(DataInputStream dataIn) throws Exception
	{
		int count= dataIn.read();
		GameCanvas.mailTable.clear();
		String[] mailTitles = null;
		String[] mailContent = null;
		GameCanvas.newestMailId = -1;
		boolean firstMail = true;
		GameCanvas.oldestMailId = -1;
		if (count <= 0)
		{
			mailTitles = new String[] { "无邮件" };
			mailIds = new int[] { -99 };
		}
		else
		{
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
				// The first mail seeds oldestMailId so the minimum search starts from a real id.
				// newestMailId ends as the largest id, oldestMailId as the smallest, and both are -1
				// with no mail.
				if (firstMail)
				{
					GameCanvas.oldestMailId = mailId;
					firstMail = false;
				}
				if (GameCanvas.newestMailId < mailId)
				{
					GameCanvas.newestMailId = mailId;
				}
				if (GameCanvas.oldestMailId > mailId)
				{
					GameCanvas.oldestMailId = mailId;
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
		Dialog.activeDialog = new Dialog(-1, -1, -1, -1, mailTitles, null, -1, -1, -1, -1, mailContent);
		this.setSoftCommands(okCommand, null);
	}

	/*  -------------------------------------特殊物品-----------------------------------  */
	final void readSpecialItems(DataInputStream dataIn) throws Exception
	{
		byte count = dataIn.readByte();
		if (count > 0)
		{
			int total = count + 1;
			GameCanvas.specialNames = new String[total];
			GameCanvas.specialTexts = new String[total];
			GameCanvas.specialCodes = new int[total];
			GameCanvas.specialNames[0] = GameCanvas.specialTexts[0] = commonLabels[6];
			GameCanvas.specialCodes[0] = -95;
			int i= 1;
			while (i < total)
			{
				GameCanvas.specialNames[i] = dataIn.readUTF();
				GameCanvas.specialCodes[i] = dataIn.readByte();
				GameCanvas.specialTexts[i] = dataIn.readUTF();
				i = i + 1;
			}
		}
		else
		{
			GameCanvas.specialNames = new String[] { "无特殊物品" };
			GameCanvas.specialCodes = new int[] { -95 };
			GameCanvas.specialTexts = null;
		}
		menuState = 38;
		Dialog.activeDialog = new Dialog(-1, -1, -1, -1, GameCanvas.specialNames, null, -1, -1, -1, -1, GameCanvas.specialTexts);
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
		byte[] mail = null;
			int index =0;
		// Rows follow Hashtable enumeration order, not id or arrival order. newestMailId and
		// oldestMailId are left untouched here.
		Enumeration e = mailTable.elements();
			while (e.hasMoreElements())
			{
			mail = (byte[])e.nextElement();
			int mailId = ((Integer)GameConfig.mailField(1, mail)).intValue();
			int isProtected = ((Integer)GameConfig.mailField(6, mail)).intValue();
			String sender = (String)GameConfig.mailField(2, mail);
			titles[index + 2] = (isProtected == 1 ? "[保护]" : "") + sender;
			contents[index + 2] = GameConfig.mailText(mail);
			mailIds[index + 2] = mailId;
			index = index + 1;
		}
		}
		menuState = 35;
		Dialog.activeDialog = new Dialog(-1, -1, -1, -1, titles, null, -1, -1, -1, -1, contents);
		this.setSoftCommands(okCommand, null);
	}
	/*  -------------------------------系统消息-------------------------------  */
	final void readServerMessage(DataInputStream dataIn) throws Exception
	{
		String msg = dataIn.readUTF();
		menuState = 34;
		Dialog.activeDialog = new Dialog(-1, -1, -1, -1, new String[]
			{
				commonLabels[6]
			}, null, -1, -1, -1, -1, new String[] { msg });
		this.setSoftCommands(okCommand, null);
	}

	final void readShopList(DataInputStream dataIn) throws Exception
	{
		byte count = dataIn.readByte();
		Item2.shop.clear();
		Item2 sourceItem = null;

		int i =0;
		while (i < count)
		{
			sourceItem = Item2.read(dataIn);
			sourceItem.price = dataIn.readInt();
			Item2.shop.put(new Integer(sourceItem.slot), sourceItem);
			i = i + 1;
		}

		this.showBagItems(Item2.shop, 14, 0);
	}

	public final void readScript(DataInputStream dataIn) throws Exception
	{
		int i = 0;
		byte[] data = null;
		short size = dataIn.readShort();
		data = new byte[12];
		Logger.script = new Logger[size];
		Logger.scriptMapId = GameState.mapId;
		while (i < size)
		{
			GameConfig.readFully(dataIn, data, 0, 12);
			Logger step = new Logger(data);
			Logger.script[i]= step;
		i++;
		}
		Logger.readScriptTexts(dataIn);
		Logger.scriptPos = 0;
		Logger.itemCount = (byte)Item2.bag.size();
		Logger.moneySnapshot = AppConfig.money;
		this.setSoftCommands(okCommand, null);
		Dialog.activeDialog = null;
		Dialog.selectedIndex = -1;
		menuState = 8;
	}
	/*  ---------------------组队、离队与决斗-----------------------------  */
	final int handleTeamAction(int action, int targetId)
	{
		// Returns -1 for bad arguments or any refusal, otherwise 0. Setting result to -1 stops the
		// remaining checks.
		if (action <= 0 || targetId <= 0)
			{
				return -1;
			}
			AppConfig target = null;
			int result = 0;
			if (action == 32
				|| action == 7)
			{
				target = AppConfig.findById(targetId);
				if (target == null)
				{
					this.showNotice("对方不见了");
					result = -1;
				}
				if (result == 0)
				{
					if (!(AppConfig.self.isFollower()))
					{
						if (target.team != null
							&& target.team != target)
						{
							if (!(AppConfig.self.canJoinTeam()))
							{
								this.showNotice("对方已经在队伍");
								result = -1;
							}
							if (result == 0)
							{
							Logger entry = new Logger((byte)7,AppConfig.self.id, target.team.id);
							this.logMessage("正在加入[" + target.name + "]的队伍...");
							Logger.outQueue.addElement(entry);
								result = -1;
							}
						}
						if (result == 0)
						{
							if (action == 32)
							{
								if (target.isTeamLeader())
								{
									this.showNotice("对方已经在队伍");
									result = -1;
								}
								if (result == 0)
								{
								this.logMessage("正在邀请[" + target.name + "]加入...");
								Logger entry = new Logger((byte)32,AppConfig.self.id, target.id);
									Logger.outQueue.addElement(entry);
								}
							}
							else
							{
								if (AppConfig.self.isTeamLeader() == false)
								{

									Logger entry = new Logger((byte)7,AppConfig.self.id, targetId);
									this.logMessage("正在加入[" + target.name + "]的队伍...");
									Logger.outQueue.addElement(entry);
								}
								else
								{
									this.showNotice("队长不能加入其他队伍");
									result = -1;
								}
							}
						}
					}
					else
					{
						if (action == 32)
						{
							this.showNotice("不是队长不能邀请");
							result = -1;
						}
						else
						{
							this.showNotice("你已在队伍中");
							result = -1;
						}
					}
				}
			}
			else
				if (action == 33)
				{
					if (AppConfig.self.isTeamLeader())
					{
						Logger entry = new Logger((byte)33,AppConfig.self.id, GameConfig.selectedId);
						entry.flag = 1;
						Logger.enqueue(entry);
						Logger.outQueue.addElement(entry);
						this.logMessage("你和[" + GameConfig.selectedName + "]离队");
					
					}
					else
					{
						if (AppConfig.self.team == null)
						{
							this.showNotice("你不在队伍当中");
							return -1;
						}
						Logger entry = new Logger((byte)8,AppConfig.self.id,AppConfig.self.team.id);
						Logger.outQueue.addElement(entry);
						this.nextPollTime = 0L;
						this.logMessage("正在发出离队通知");
					}
					if ((AppConfig.self.flags & 0x4) != 0)
					{
						AppConfig.self.flags &= ~4;
					}
				}
			else
				if (action == 11)
				{

					if (AppConfig.self.isFollower())
					{
						this.showNotice("队伍中只有队长才能决斗");
						return -1;
					}
					target= AppConfig.findById(targetId);
					if (target == null)
					{
						this.showNotice("对方不见了");
						return -1;
					}
					if (AppConfig.self.team != null
					&& target.team == AppConfig.self.team)
					{
						this.showNotice("不能跟队友决斗");
						return -1;
				}

					Logger entry = new Logger((byte)11,AppConfig.self.id, (short)-1, (short)0, targetId);
					Logger.outQueue.addElement(entry);
					this.nextPollTime = 0L;
					this.logMessage("正在发出决斗通知:" + GameConfig.selectedName);
				}
			return 0;

	}
	/** 玩家操作菜单的处理  */
	private int handlePlayerAction(int code, int playerId)
	{

		AppConfig target =null;
		switch (code)
		{
			case 49 :
				target = AppConfig.findById(playerId);
				if (target == null)
				{
					this.showNotice("对方不见了");
					break;
				}
				this.showPlayerInfo(target);
				return 0;
			case 53 :
				target = AppConfig.findById(playerId);
				if (target != null && (target.flags & 0x80) != 0)
				{
					GameConfig.shopOwnerId = target.id;
					this.requestStall(GameConfig.shopOwnerId);
					this.deferredEvent = 15;
					return -95;
				}
				this.showNotice("对方没有摊位");
				break;
			case 55 :
				this.handleTeamAction(7, playerId);
				break;
			case 57 :
				this.handleTeamAction(32, playerId);
				break;
			case 90 :
				target = AppConfig.findById(playerId);
				if (target != null)
				{
					Logger entry = new Logger((byte)15, GameConfig.playerId, (short)10, (short)1, target.id);
					Logger.outQueue.addElement(entry);
					this.nextPollTime = 0L;
					this.deferredEvent = 15;
					return -95;
				}
				this.showNotice("对方不见了");
				break;
			case 9977 :
				GameConfig.objectId = playerId;
				return code;
			case 9974 :
				GameConfig.arenaInfoId = playerId;
				return code;
			case 10804 :
				this.handleTeamAction(11, playerId);
				break;
			case 10806 :
				target = AppConfig.findById(playerId);
				if (target == null)
				{
					this.showNotice("对方不见了");
					break;
				}
				this.openChat();
				/** 聊天 */
				chatField.setString("." + target.name + ".");
				break;
			case 10809 :
				this.handleTeamAction(33, playerId);
				break;
			default :
				return code;
		}
		return -99;
	}
    public static int listMode;

	final boolean applyItemAction(int actionType, Item2 item, byte slot)
	{
		Logger entry = null;
		Logger otherEntry = null;
		int count = 0;
		switch(actionType)
		{
		// amount taken: the whole stack for 10787, ten for 10800, one for 10801
		case 10787:
			count = item.count - 10;
			// fall through
		case 10800:
			count += 9;
			// fall through
		case 10801:
			count++;
			if(item.count - count < 0)
				return false;
			entry = new Logger((byte)15, GameConfig.playerId, (short)5, (short)slot, -count);
			item.count -= count;
			break;

		case 10802:
			if(AppConfig.self.canUse(item))
			{
				entry = new Logger((byte)15, GameConfig.playerId, (short)4, (short)slot, -1);
				item.count--;
				break;
			}
			GameConfig.lastError = "\u4e0d\u80fd\u4f7f\u7528: " + item.name;
			return false;

		case 10803:
			if(AppConfig.self.canUse(item) || AppConfig.self.canEquip(item.kind, slot))
			{
				Item2 equipped = AppConfig.self.toggleEquip(item);
				if(equipped != null)
				{
					if(equipped != item)
                        otherEntry = new Logger((byte)15, GameConfig.playerId, (short)6, (short)equipped.slot, 0);
					entry = new Logger((byte)15, GameConfig.playerId, (short)6, (short)slot, 0);
					break;
				} else
				if("skillmax".equals(GameConfig.lastError))
				{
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
		if(otherEntry != null)
			Logger.pendingQueue.addElement(otherEntry);
		if(entry != null)
			Logger.pendingQueue.addElement(entry);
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

    private void readMapUpdate(DataInputStream in)
        throws Exception
    {
        Logger.pending.removeAllElements();
        int time = in.readInt();
        AppConfig units[] = AppConfig.readUnits(in);
        in.readByte();
        int logCount = in.readInt();
        byte record[] = new byte[12];
        for(int i = 0; i < logCount; i++)
        {
            GameConfig.readFully(in, record, 0, 12);
            Logger log = new Logger(record);
            if(log.type == 4 && log.sub == 2)
            {
                // the target and value fields pack the indexes of five units
                byte b1 = (byte)(log.target >> 24 & 255);
                byte b2 = (byte)(log.target >> 16 & 255);
                byte b3 = (byte)(log.target >> 8 & 255);
                byte b4 = (byte)(log.target & 255);
                byte b5 = (byte)(log.value >> 8 & 255);
                if(!isUnitIndex(units, b1) || !isUnitIndex(units, b2) || !isUnitIndex(units, b3) || !isUnitIndex(units, b4) || !isUnitIndex(units, b5))
                    continue;
                log.refs = new AppConfig[5];
                log.refs[0] = units[b1];
                log.refs[1] = units[b2];
                log.refs[2] = units[b3];
                log.refs[3] = units[b4];
                log.refs[4] = units[b5];
                log.target = log.refs[0].id;
            }
            if(log.target == AppConfig.self.id && (log.type == 2 || log.type == 3 || log.type == 19))
                continue;
            if(log.type == 11 && (log.target == GameConfig.playerId || AppConfig.self.team != null && log.target == AppConfig.self.team.id))
            {
                if(GameConfig.battleId == log.value)
                    continue;
                GameConfig.battleId = log.value;
                deferredEvent = 20;
                if(Logger.scriptPos > 0 && Logger.scriptPos - 1 < Logger.script.length && Logger.script[Logger.scriptPos - 1].type == 11)
                    Logger.scriptReplies.addElement(Logger.makeReply((byte)(Logger.scriptPos - 1), (byte)11, log.value));
            }
            if(log.target == AppConfig.self.id && log.type == 33 && log.flag == 1)
                continue;
            if(log.type == 7)
                log = new Logger((byte)32, log.value, log.target);
            Logger.enqueue(log);
        }

        serverTime = time;
    }

    private static boolean isUnitIndex(AppConfig units[], int index)
    {
        return units != null && index >= 0 && index < units.length;
    }

    final void addRecentName(String name)
    {
        int index = name.indexOf(".", 1);
        if(index < 0)
            return;
        name = name.substring(index + 1);
        if(name.equals(AppConfig.self.name) || name.equals("\u7cfb\u7edf"))
            return;
        if(!recentSpeakers.contains(name))
        {
            if(recentSpeakers.size() >= 8)
                recentSpeakers.removeElementAt(0);
            recentSpeakers.addElement(name);
        }
    }

    final void addPrivateLetter(String name, String item)
    {
        // newLetterCount counts entries whose unread flag is 0. Dropping the oldest unread entry
        // takes it back off so the counter stays in step.
        newLetterCount++;
        if(letterSenders.size() >= 10)
        {
            if(((Integer)letterUnread.elementAt(0)).intValue() == 0)
                newLetterCount--;
            letterSenders.removeElementAt(0);
            letterTexts.removeElementAt(0);
            letterUnread.removeElementAt(0);
        }
        letterSenders.addElement(name);
        letterTexts.addElement(item);
        letterUnread.addElement(new Integer(0));
    }

    private void readChatLine(DataInputStream in)
    {
        try
        {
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

    private void readChatLines(DataInputStream in)
        throws Exception
    {
        if(in.available() <= 0)
            return;
        byte count = in.readByte();
        for(int i = 0; i < count; i++)
        {
            String speaker = in.readUTF();
            String message = in.readUTF();
            addRecentName(speaker);
            if(speaker.startsWith(".\u5bc6.") && !speaker.substring(3).equals(AppConfig.self.name))
                addPrivateLetter(speaker.substring(3), message);
            if(speaker.startsWith("%"))
            {
                int index = GameConfig.messageIndex(speaker.substring(1));
                Logger entry = null;
                entry = index >= Logger.messages.size() ? null : (Logger)Logger.messages.elementAt(index);
                if(entry != null)
                {
                    entry.text = message;
                    continue;
                }
            }
            if(message.startsWith("#"))
            {
                AppConfig unit = AppConfig.findByName(speaker);
                if(unit != null)
                {
                    unit.title = message.substring(1).trim();
                    message = "\u6446\u8bbe\u644a\u4f4d " + unit.title;
                }
            }
            speaker = speaker + ": " + message;
            if(speaker.startsWith(".\u5bc6."))
                speaker = "**" + speaker;
            logMessage(speaker);
        }

    }

    final int showTargetMenu(AppConfig anchor, int range, String commands[])
    {
        int minX = anchor.x - range;
        int minY = anchor.y - range;
        int maxX = anchor.x + range;
        int maxY = anchor.y + range;
        Vector candidates = new Vector();
        if(anchor.team != null && anchor.team.members != null)
        {
            Enumeration members = anchor.team.members.elements();
            while(members.hasMoreElements())
            {
                AppConfig person;
                if((person = (AppConfig)members.nextElement()) != anchor && !candidates.contains(person))
                    candidates.addElement(person);
            }
        }
        Enumeration nearby = AppConfig.players.elements();
        while(nearby.hasMoreElements())
        {
            AppConfig unit;
            if((unit = (AppConfig)nearby.nextElement()) != anchor && unit.id >= 1000 && unit.x >= minX && unit.x <= maxX && unit.y >= minY && unit.y <= maxY && !candidates.contains(unit))
                candidates.addElement(unit);
        }
        int count;
        if((count = candidates.size()) >= 1)
        {
            AppConfig found[] = new AppConfig[count];
            candidates.copyInto(found);
            targetLabels = new String[count + 1];
            targetIds = new int[count + 1];
            targetLabels[0] = commonLabels[6];
            targetIds[0] = -999;
            for(int i = 0; i < count; i++)
            {
                targetLabels[i + 1] = found[i].name;
                targetIds[i + 1] = found[i].id;
                String info = "";
                if(!found[i].hasNoTeam() && found[i].team != anchor.team)
                    info = "[\u961f]";
                if(anchor.team != null)
                {
                    if(found[i] == anchor.team)
                        info = "[\u961f\u957f]";
                    else
                    if(anchor.team == found[i].team)
                        info = "[\u961f\u53cb]";
                }
                if((found[i].flags & 1) != 0)
                    info = info + "[\u6218]";
                if((found[i].flags & 0x10) != 0)
                    info = info + "[\u89c2]";
                if((found[i].flags & 0x80) != 0)
                    info = info + "[\u5e97]";
                if((found[i].flags & 4) != 0)
                    info = info + "[\u64c2]";
                targetLabels[i + 1] = info + " " + targetLabels[i + 1];
            }

        } else
        {
            targetLabels = (new String[] {
                "\u6ca1\u6709\u4eba"
            });
            targetIds = (new int[] {
                -999
            });
        }
        menuState = 3;
        Dialog.activeDialog = new Dialog(-1, -1, -1, -1, targetLabels, null, -1, -1, -1, -1, commands);
        setSoftCommands(okCommand, cancelCommand);
        return 0;
    }

    final void queueWalk(int heldKey, int pressedKey, Vector queue)
    {
        if(!Logger.canAct(AppConfig.self) || Dialog.activeDialog != null || (AppConfig.self.flags & 0x80) != 0 || (AppConfig.self.flags & 4) != 0)
            return;
        int dir = -1;
        switch(heldKey)
        {
        default:
            break;

        case KEY_NUM2:
            dir = 0;
            break;

        case KEY_NUM6:
            dir = 1;
            break;

        case KEY_NUM8:
            dir = 2;
            break;

        case KEY_NUM4:
            dir = 3;
            break;
        }
        if(dir < 0)
            return;
        // Action 2 only when stance already equals the key's code, canMove allows it, and
        // isFollower() is false. Every other case sends action 3.
        int action = !(AppConfig.self.direction == dir && (gameData.canMove(AppConfig.self, (byte)dir) && !AppConfig.self.isFollower())) ? 3 : 2;
        Logger cmd = new Logger((byte)action, AppConfig.self.id, dir);
        Logger.enqueue(cmd);
        // Only a non-follower adds the command to the queue, and only when the held key is the
        // pressed one or the action is 2.
        if(heldKey == pressedKey || action != 3)
        {
            if(!AppConfig.self.isFollower())
                queue.addElement(cmd);
        }
    }

    final int dispatchCommand(int key)
    {
        switch(key)
        {
        case KEY_NUM0:
        {
            AppConfig.self.facing++;
            if(AppConfig.self.facing >= 4)
                AppConfig.self.facing = -1;
            Logger cmd = new Logger((byte)19, GameConfig.playerId, AppConfig.self.facing);
            Logger.messages.addElement(cmd);
            break;
        }

        case KEY_NUM1:
            if(Dialog.activeDialog == null)
                showPlayerInfo(AppConfig.self);
            break;

        case KEY_NUM3:
            if((AppConfig.self.flags & 4) != 0 || Dialog.activeDialog != null)
                break;
            showInventory();
            break;

        case KEY_NUM5:
        {
            if(Dialog.activeDialog != null)
                break;
            if(!AppConfig.dataReady)
            {
                Logger.notify("\u8d44\u6599\u66f4\u65b0\u4e2d");
                break;
            }
            if((AppConfig.self.flags & 0x80) != 0)
            {
                GameConfig.shopOwnerId = GameConfig.playerId;
                requestStall(GameConfig.shopOwnerId);
                return 15;
            }
            if((AppConfig.self.flags & 4) != 0)
            {
                GameConfig.arenaInfoId = GameConfig.playerId;
                requestArenaInfo(GameConfig.arenaInfoId);
                return 15;
            }
            byte front[] = GameConfig.tileInFront(AppConfig.self.x, AppConfig.self.y, AppConfig.self.direction);
            byte trigger[] = gameData.triggerAt(front[0], front[1]);
            // A map action whose third byte is 3 loads the map given by its fifth byte, except
            // when isFollower() is true.
            if(!AppConfig.self.isFollower() && trigger != null && trigger[2] == 3)
            {
                loadScript(trigger[4]);
                if(Logger.script == null)
                    return 271;
                beginScript();
                break;
            }
            AppConfig stall;
            if((stall = AppConfig.findStallAt(front[0], front[1])) != null && (stall.flags & 0x80) != 0)
            {
                GameConfig.shopOwnerId = stall.id;
                requestStall(GameConfig.shopOwnerId);
                return 15;
            }
            AppConfig arena;
            if((arena = AppConfig.findArenaAt(front[0], front[1])) != null && (arena.flags & 4) != 0)
            {
                GameConfig.arenaInfoId = arena.id;
                requestArenaInfo(GameConfig.arenaInfoId);
                return 15;
            }
            showTargetMenu(AppConfig.self, 1, null);
            break;
        }

        case KEY_NUM7:
            listType = 1;
            connection.send(buildPageUrl(1));
            return 15;

        case KEY_NUM9:
            if(Dialog.activeDialog != null)
                break;
            GameConfig.selectedId = AppConfig.self.flags;
            showSettings(0, GameConfig.selectedId);
            setSoftCommands(okCommand, null);
            break;

        case 8995:
            openChat();
            break;

        case 9965:
            showCouponMenu();
            break;

        case 9966:
            loadScript(-90);
            return 15;

        case 9973:
            sendLeaveArena();
            return 15;

        case 9974:
            requestArenaInfo(GameConfig.arenaInfoId);
            GameConfig.arenaInfoId = -1;
            return 15;

        case 9977:
            return 35;

        case 9978:
        {
            String stake;
            if((stake = stakeField.getString()) != null && stake.trim().length() > 0)
            {
                String count;
                if((count = challengerCountField.getString()) == null || count.trim().length() <= 0) {
                    showAlert("\u4eba\u6570\u8bbe\u7f6e\u6709\u8bef", arenaForm);
                    return 0;
                }
                int amount = -1;
                int members = -1;
                try
                {
                    amount = Integer.parseInt(stake);
                }
                catch(Exception e)
                {
                    showAlert("\u91d1\u989d\u8bbe\u7f6e\u6709\u8bef", arenaForm);
                    return 0;
                }
                try
                {
                    members = Integer.parseInt(count);
                }
                catch(Exception e)
                {
                    showAlert("\u4eba\u6570\u8bbe\u7f6e\u6709\u8bef", arenaForm);
                    return 0;
                }
                if(amount < 0) {
                    showAlert("\u91d1\u989d\u8bbe\u7f6e\u6709\u8bef", arenaForm);
                    return 0;
                }
                if(members <= 0 || members > 5) {
                    showAlert("\u4eba\u6570\u8bbe\u7f6e\u6709\u8bef", arenaForm);
                    return 0;
                }
                String description = sloganField.getString();
                stakeField.setString("");
                challengerCountField.setString("");
                sloganField.setString("");
                sendArenaSetup(Logger.encodeQueue(true), members, amount, description);
                AppConfig.self.flags |= 4;
                arenaForm = null;
                MainMidlet.display.setCurrent(this);
                return 15;
            }
            showAlert("\u91d1\u989d\u8bbe\u7f6e\u6709\u8bef", arenaForm);
            return 0;
        }

        case 9979:
            showArenaForm();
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
            requestSpecialItems();
            return 15;

        case 9982:
        {
            String options[] = {
                commonLabels[6], "\u5bc6\u4fe1", "\u53d1\u90ae\u4ef6", "\u90ae\u4ef6\u7bb1", "\u6536\u90ae\u4ef6"
            };
            if(newLetterCount > 0)
                options[1] = "\u5bc6\u4fe1[" + newLetterCount + "]";
            else
                options[1] = "\u5bc6\u4fe1";
            menuState = 37;
            Dialog.activeDialog = new Dialog(-1, -1, -1, -1, options, null, -1, -1, -1, -1, null);
            break;
        }

        case 9990:
            sendMail();
            mailForm = null;
            contentField = null;
            nameField = null;
            break;

        case 9995:
            showHotkeyMenu();
            break;

        case 9996:
            listType = 2;
            connection.send(buildPageUrl(2));
            return 15;

        case 9998:
            showSocialMenu();
            break;

        case 9999:
            showPersonalMenu();
            break;

        case 10787:
            if((AppConfig.self.flags & 4) != 0)
            {
                menuState = 43;
                if(!AppConfig.self.isFollower())
                    Dialog.activeDialog = new Dialog(-1, -1, -1, -1, arenaMenuLabels, null, -1, -1, -1, -1, null);
                else
                    Dialog.activeDialog = new Dialog(-1, -1, -1, -1, followerArenaMenuLabels, null, -1, -1, -1, -1, null);
            } else
            if((AppConfig.self.flags & 0x80) == 0)
            {
                menuState = 1;
                Dialog.activeDialog = new Dialog(-1, -1, -1, -1, systemMenuLabels, null, -1, -1, -1, -1, null);
            } else
            {
                menuState = 13;
                Dialog.activeDialog = new Dialog(-1, -1, -1, -1, stallMenuLabels, null, -1, -1, -1, -1, null);
            }
            setSoftCommands(okCommand, null);
            return 0;

        case 10794:
            GameState.textOnly = !GameState.textOnly;
            if(GameState.textOnly)
                AppConfig.chatBubbles.removeAllElements();
            break;

        case 10800:
            showInventory();
            break;

        case 10801:
        case 10802:
        case 10803:
            useItem(AppConfig.itemHotkeys[key - 10801]);
            break;

        case 10804:
            // Refused whenever isFollower() is true.
            if(AppConfig.self.isFollower())
            {
                showErrorNote("\u53ea\u6709\u961f\u957f\u624d\u80fd\u51b3\u6597");
                break;
            }
            GameConfig.pendingAction = 11;
            showTargetMenu(AppConfig.self, 1, new String[] {
                "\u548c\u8c01\u51b3\u6597?"
            });
            break;

        case 10805:
            if(Dialog.activeDialog != null)
                break;
            showTargetMenu(AppConfig.self, 5, null);
            break;

        case 10806:
            if((AppConfig.self.flags & 4) != 0)
                break;
            if((AppConfig.self.flags & 0x80) == 0)
            {
                showBagItems(Item2.bag, 12, 0);
                setSoftCommands(okCommand, null);
                break;
            }
            sendCloseStall();
            break;

        case 10807:
            listType = 7;
            menuState = 20;
            Dialog.activeDialog = new Dialog(-1, -1, -1, -1, guildMenuLabels, null, -1, -1, -1, -1, null);
            setSoftCommands(okCommand, cancelCommand);
            break;

        case 10808:
            AppConfig.dataReady = false;
            GameConfig.reset();
            showNotice("\u8d44\u6599\u66f4\u65b0\u4e2d");
            return 14;

        case 10809:
            if(AppConfig.self.team == null)
            {
                showErrorNote("\u4f60\u4e0d\u5728\u961f\u4f0d\u5f53\u4e2d");
                break;
            }
            if(AppConfig.self.isTeamLeader())
            {
                GameConfig.pendingAction = 33;
                showTargetMenu(AppConfig.self, -1, new String[] {
                    "\u8ba9\u54ea\u4e00\u4f4d\u79bb\u961f?"
                });
                break;
            }
            handleTeamAction(33, AppConfig.self.id);
            break;

        case 65536:
            sendChat();
            break;

        case 65539:
            MainMidlet.display.setCurrent(this);
            showHomeCommand();
            form = null;
            mailForm = null;
            contentField = null;
            nameField = null;
            break;

        // the next four prefix the typed text with a chat channel before sending
        case 65540:
            if(chatField != null && chatField.getString() != null && chatField.getString().trim().length() > 0)
                chatField.setString(".\u5168." + GameConfig.escape(chatField.getString()));
            sendChat();
            break;

        case 65541:
            if(chatField != null && chatField.getString() != null && chatField.getString().trim().length() > 0)
                chatField.setString(".\u516c\u4f1a." + GameConfig.escape(chatField.getString()));
            sendChat();
            break;

        case 65542:
            if(chatField != null && chatField.getString() != null && chatField.getString().trim().length() > 0)
                chatField.setString(".\u961f." + GameConfig.escape(chatField.getString()));
            sendChat();
            break;

        case 65543:
            if(chatField != null && chatField.getString() != null && chatField.getString().trim().length() > 0)
                chatField.setString(GameConfig.escape(chatField.getString()));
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
            String label = ((Command)chatCommands.elementAt(key - 65544)).getLabel();
            chatField.setString("." + label + "." + chatField.getString());
            sendChat();
            break;
        }

        default:
            break;
        }
        return 0;
    }

    final void sendMail() {
        if (AppConfig.money < 1) {
            GameCanvas.showNotice("拥有金钱不足1铜,发送失败");
        } else {
            String receiver = nameField.getString();
            String text = contentField.getString();
            String url = buildServerUrl((byte) 28, GameConfig.playerId) + "&d=" + GameConfig.encode(GameConfig.encode(text)) + "&receiver=" + GameConfig.encode(GameConfig.encode(receiver)) + "&s=" + GameConfig.session;
            connection.send(url);
        }
        showHomeCommand();
        MainMidlet.display.setCurrent(this);
    }

   final void sendArenaSetup(String record, int members, int stake, String slogan) {
        // A null slogan becomes an empty string before it is encoded. The record is sent without
        // encoding.
        if (slogan == null) {
            slogan = "";
        }
        String url = buildServerUrl((byte) 48, GameConfig.playerId) + "&t=" + serverTime + "&mapID=" + GameState.mapId + "&gbm=" + stake + "&gfn=" + members + "&d=" + record + "&gad=" + GameConfig.encode(GameConfig.encode(slogan)) + "&s=" + GameConfig.session;
        connection.send(url);
        showHomeCommand();
        MainMidlet.display.setCurrent(this);
    }

    private void sendLeaveArena() {
        connection.send(buildServerUrl((byte) 49, GameConfig.playerId) + "&s=" + GameConfig.session);
        AppConfig.dataReady = false;
    }

    private void requestArenaInfo(int arenaId) {
        if (arenaId <= 0) {
            return;
        }
        StringBuffer url = new StringBuffer();
        url.append(buildServerUrl((byte) 50, GameConfig.playerId));
        url.append("&gamblingID=");
        url.append(arenaId);
        url.append("&s=");
        url.append(GameConfig.session);
        connection.send(url.toString());
    }

    private void sendArenaChallenge(int arenaId) {
        if (arenaId <= 0) {
            return;
        }
        byte loadFlags = getLoadFlags();
        String mapIds = "";
        Enumeration keys = GameState.loadedMaps.keys();
        while (keys.hasMoreElements()) {
            // Loaded map ids are joined with a trailing comma, for example "4,9,".
            mapIds = mapIds + ((Integer) keys.nextElement()).intValue() + ",";
        }
        
        String record = Logger.encodeQueue(true);
        Logger.clear();
        StringBuffer  url = new StringBuffer();
        url.append(buildServerUrl((byte) 51, GameConfig.playerId));
        url.append("&gamblingID=");
        url.append(arenaId);
        url.append("&t=");
        url.append(serverTime);
        url.append("&mapID=");
        url.append(GameState.mapId);
        url.append("&lf=");
        url.append(loadFlags);
        url.append("&m=");
        url.append(mapIds);
        url.append("&d=");
        url.append(record); 
        url.append(buildMessageParam());
        url.append("&s=");
        url.append(GameConfig.session);
        connection.send(url.toString());
    }

    final void sendMailAction(int op, int mailId, int minMailId) {
    	String url;
        // Operation 3 also sends minMailID.
        if (op != 3) {
            url = buildServerUrl((byte) 29, GameConfig.playerId) + "&op=" + op 
                    + "&mailID=" + mailId + "&s=" + GameConfig.session;
        } else {
            url = buildServerUrl((byte) 29, GameConfig.playerId) + 
                    "&op=3&mailID=" + mailId + "&minMailID=" + minMailId + "&s=" + GameConfig.session;
        }
        connection.send(url);
    }

    final void requestSpecialItems() {
        connection.send(buildServerUrl((byte) 42, GameConfig.playerId) + "&s=" + GameConfig.session);
    }

    private void handleSellForm(int softKey) {
        switch (softKey) {
            case 65536:
                Item2 item = Item2.findBySlot(GameConfig.selectedId);
                String[] input = readFormValues(form);
                int price = GameConfig.parseInt(input[0]);
                byte count = (byte) GameConfig.parseInt(input[1]);
                String keyword = input[2];
                if (count >= 0 && price >= 0 && count <= item.count) {
                    item.price = price;
                    item.sellCount = count;
                    AppConfig.self.title = keyword;
                    this.showBagItems(Item2.bag, 12, Dialog.activeDialog.focusIndex);
                } else {
                    showAlert("输入错误", form);
                    return;
                }
            case 65539: {
                MainMidlet.display.setCurrent(this);
                this.setSoftCommands(null, okCommand);
                this.form = null;
                break;
            }
        }
    }

    private static Form createSellForm(String itemName, byte count, int price, byte sellCount, String hint) {
        Form form = new Form("销售");
        form.append(itemName);
        if (sellCount == 0) {
            sellCount = count;
        }
        // The maximum sizes limit the price to 9 digits and the count to 2.
        TextField priceInput = new TextField("价值(每个)", "" + price, 9, TextField.NUMERIC);
        TextField countInput = new TextField("数量(最多" + count + "个)", "" + sellCount, 2, TextField.NUMERIC);
        TextField hintInput = new TextField("广告词", hint, 10, TextField.ANY);
        form.append(priceInput);
        form.append(countInput);
        form.append(hintInput);
        return form;
    }

    private void showBuyMenu(String prompt, int stock) {
        String[] buyMenu = new String[]{commonLabels[6], "买1个"};
        buyAmounts = new int[]{-99, 1};
        // stock is the quantity on offer, and the middle choice is capped at 10: with 7 the menu
        // reads 1, 7, all(7).
        int some = stock < 10 ? stock : 10;
        if (stock > 1) {
            buyMenu = new String[]{commonLabels[6], "买1个", "买" + some + "个", "买全部"};
            buyAmounts = new int[]{-99, 1, some, stock};
        }
        menuState = 15;
        Dialog.activeDialog = new Dialog(-1, -1, -1, -1, 
        				buyMenu, null, -1, -1, -1, -1,  
        				new String[]{prompt});
    }

    private void requestStall(int ownerId) {
        connection.send(buildServerUrl((byte) 23, GameConfig.playerId) + "&shopID=" + ownerId + "&s=" + GameConfig.session);
    }

    final void useItem(int templateId) {
        Item2 item = Item2.findByTemplate(templateId);
        if (templateId <= 0 || item == null || item.count <= 0) {
            showErrorNote("物品不存在!");
            return;
        }
        if (AppConfig.self.canUse(item)) {
            Logger record = new Logger((byte) 15, GameConfig.playerId, (short) 4, (short) item.slot, -1);
            --item.count;
            Logger.pendingQueue.addElement(record);
            showNotice("使用" + item.name);
            GameConfig.scriptId = -1;
            sendPendingRequests();
        } else {
            GameConfig.lastError = "不能使用: " + item.name;
        }
    }

    private void sendCloseStall() {
        connection.send(buildServerUrl((byte) 24, GameConfig.playerId) + "&s=" + GameConfig.session);
        AppConfig.dataReady = false;
    }

    private void sendOpenStall(String goods) {
        connection.send(buildServerUrl((byte) 22, GameConfig.playerId) + "&shopID=" + GameConfig.playerId + "&pw=" + GameConfig.password + "&d=" + goods
                + "&s=" + GameConfig.session);
    }

    private void sendChat() {
        String kept = null;
        if (chatField != null) {
            inputText = chatField.getString();
            kept = GameConfig.filterText(inputText);
            chatField.setString(kept);
            // A command line starting with '.', '#', '*' or '。' that filtering left unchanged is
            // not added to the buffer, and nextPollTime is left as it is.
            if (kept.equals(inputText) && (inputText.startsWith(".") || inputText.startsWith("#") || inputText.startsWith("*") || inputText.startsWith("。"))) {
                return;
            }
        }
        if (!"".equals(inputText.trim())) {
            if (outgoingChat.length() > 0) {
                outgoingChat.append('\n');
            }
            outgoingChat.append(inputText);
        }
        nextPollTime = 0L;
    }

    private void loadScript(int scriptId) {
        GameConfig.scriptId = scriptId;
        // Use the locally stored block when present, else ask the server
        this.buffer = GameConfig.loadScriptRecord(0xe00000 | GameState.mapId << 8 | scriptId);
        if (this.buffer != null) {
            try {
                DataInputStream stream = toStream(this.buffer);
                // The first byte of the stored block is skipped before the script is read.
                stream.read();
                this.readScript(stream);
                stream.close();
                this.buffer = null;
                return;
            }
            catch (Exception ex) {
            }
        }
        String param = buildServerUrl((byte) 16, GameConfig.playerId) + "&e=" + scriptId + "&s=" + GameConfig.session;
        connection.send(param);
    }

    final void showBattleItems(Hashtable itemMap, int state) {
        int usableCount = 0;
        Enumeration items = itemMap.elements();
        while (items.hasMoreElements()) {
            Item2 item = (Item2) items.nextElement();
            byte itemType = Item2.typeOf(item.id);
            if (itemType != 7) continue;
            ++usableCount;
        }
        int[] quantities = null;
        String[] descriptions = null;
        if (usableCount == 0) {
            itemLabels = new String[]{"没有用品"};
            itemCodes = new int[]{-99};
        } else {
            itemLabels = new String[usableCount + 1];
            itemCodes = new int[usableCount + 1];
            quantities = new int[usableCount + 1];
            descriptions = new String[usableCount + 1];
            itemLabels[0] = commonLabels[6];
            itemCodes[0] = -99;
            quantities[0] = -999999;
            descriptions[0] = "";
        }
        int menuIndex = 1;
        items = itemMap.elements();
        while (items.hasMoreElements()) {
            Item2 item = (Item2) items.nextElement();
            byte itemType = Item2.typeOf(item.id);
            if (itemType != 7) continue;
            itemCodes[menuIndex] = item.id + 1000;
            itemLabels[menuIndex] = item.name;
            quantities[menuIndex] = item.count;
            descriptions[menuIndex] = item.desc;
            ++menuIndex;
        }
        menuState = state;
        Dialog.activeDialog = new Dialog(2, 2, GameConfig.screenWidth - 4, GameConfig.screenHeight,       
        		itemLabels, quantities, -1, -1, -1, -1,   
        		descriptions);
    }

    final void showInventory() {
        if (!AppConfig.dataReady) {
            itemLabels = new String[]{"资料更新中"};
            itemCodes = new int[]{-99};
            menuState = 21;
            Dialog.activeDialog = new Dialog(-1, GameConfig.lineHeight, -1,
                GameConfig.screenHeight2 - (GameConfig.lineHeight << 1), 
                 itemLabels, null, -1, -1, -1, -1, null);
            Dialog.activeDialog.setFocus(0);
            this.setSoftCommands(okCommand, cancelCommand);
            return;
        }
        itemLabels = Item2.categoryNames;
        // This writes into Item2.categoryNames itself, because itemLabels holds the same array
        // rather than a copy.
        itemLabels[0] = commonLabels[6];
        itemCodes = bagGroupCodes;
        int[] counts = new int[itemLabels.length];
        String[] descriptions = new String[itemLabels.length];
        counts[0] = -999999;
        descriptions[0] = "背包容量: " + Item2.bag.size() + " / " + 30;
        int index = 1;
        while (index < Item2.categoryNames.length - 1) {
            descriptions[index] = Item2.categoryNames[index] + " 数量: " + Item2.categoryCounts[index];
            counts[index] = Item2.categoryCounts[index];
            ++index;
        }
        counts[Item2.categoryNames.length - 1] = Item2.bag.size();
        descriptions[Item2.categoryNames.length - 1] = Item2.categoryNames[Item2.categoryNames.length - 1] + " 数量: " + Item2.bag.size();
        menuState = 21;
        Dialog.activeDialog = new Dialog(4, 4, GameConfig.screenWidth - 8, GameConfig.screenHeight, 
        		 itemLabels, counts, -1, -1, -1, -1,  
        		 descriptions);
        Dialog.activeDialog.setFocus(0);
        this.setSoftCommands(okCommand, cancelCommand);
    }

    final void showNumberPicker(int count, int least, int state) {
        int[] amounts = new int[]{1, 5, count};
        int rows = 4;
        // Worked example: count 3, least 0 gives 3 - 0 + 1 = 4, so only the back entry, 1 and 3
        // are offered; otherwise the choices are 1, 5 and count.
        if (count - least + 1 <= 5) {
            rows = 3;
            amounts = new int[]{1, count};
        }
        amountLabels = new String[rows];
        amountCodes = new int[rows];
        String[] hints = new String[rows];
        amountLabels[0] = commonLabels[6];
        amountCodes[0] = -99;
        hints[0] = "请选择数量";
        int i = 1;
        while (i < rows) {
            amountLabels[i] = "" + amounts[i - 1];
            amountCodes[i] = amounts[i - 1] + 1000;
            hints[i] = hints[0];
            ++i;
        }
        menuState = state;
        Dialog.activeDialog = new Dialog(-1, -1, -1, -1,
            amountLabels, null, -1, -1, -1, -1,  hints);
        this.setSoftCommands(okCommand, cancelCommand);
    }

    final void showWarehouseMenu() {
        // warehouseSlot is reset to -1 each time the warehouse menu opens.
        warehouseSlot = -1;
        // warehouseUsed is shown as the used count and warehouseCapacity as the capacity; the summary appears
        // as the description of the back row.
        String slotSummary = "已用:" + warehouseUsed + "\n容量:" + warehouseCapacity;
        String[] descriptions = new String[]{slotSummary, "寄存物品", "提取物品", "仓库升级"};
        menuState = 29;
        Dialog.activeDialog = new Dialog(-1, -1, -1, -1,
            new String[]{commonLabels[6], "寄存物品", "提取物品", "仓库升级"}, 
                null, -1, -1, -1, -1,  descriptions);
        this.setSoftCommands(okCommand, null);
    }

    final void showBagItems(Hashtable itemMap, int state, int focus) {
        if (!AppConfig.dataReady) {
            itemLabels = new String[]{"资料更新中"};
            itemCodes = new int[]{-99};
            menuState = state;
            Dialog.activeDialog = new Dialog(2, 2, GameConfig.screenWidth - 4,
                GameConfig.screenHeight, 
                itemLabels, null, -1, -1, -1, -1, null);
            Dialog.activeDialog.setFocus(focus);
            this.setSoftCommands(okCommand, cancelCommand);
            return;
        }
        int itemCount = itemMap.size();
        Vector sortedItems = new Vector();
        int typeCode = 0;
        while (typeCode <= 12) {
            Enumeration items = itemMap.elements();
            while (items.hasMoreElements()) {
                Item2 item = (Item2) items.nextElement();
                if (Item2.typeOf(item.id) != typeCode) {
                    continue;
                }
                sortedItems.addElement(item);
            }
            ++typeCode;
        }
        itemLabels = new String[itemCount + 1];
        itemCodes = new int[itemCount + 1];
        itemLabels[0] = commonLabels[6];
        itemCodes[0] = -99;
        int[] counts = new int[itemCount + 1];
        String[] descriptions = new String[itemCount + 1];
        counts[0] = -999999;
        descriptions[0] = "背包容量: " + itemCount + " / " + 30;
        // Mode 14 replaces the bag capacity line with the stall owner's title and summary, or with
        // an empty line when the owner is not on the map.
        if (state == 14) {
            AppConfig owner = AppConfig.findById(GameConfig.shopOwnerId);
            if (owner == null) {
                descriptions[0] = "";
            } else {
                descriptions[0] = owner.title + "\n" + owner.summary;
            }
        }
        int saleTotal = 0;
        int index = 1;
        Enumeration elements = sortedItems.elements();
        while (elements.hasMoreElements()) {
            Item2 item = (Item2) elements.nextElement();
            byte slot = item.slot;
            byte itemType = Item2.typeOf(item.id);
            // In this list the row code uses the item's bag slot, not item.id, offset by 1000.
            itemCodes[index] = slot + 1000;
            itemLabels[index] = item.name + " (" + Item2.typeNames[itemType] + ")";
            if (AppConfig.self.isEquipped(item.id, slot)) {
                itemLabels[index] = "[装]" + itemLabels[index];
            }
            counts[index] = item.count;
            descriptions[index] = item.desc;
            if (state == 12) {
                String prefix = "";
                if (itemType == 2 || AppConfig.self.isEquipped(item.id, slot)) {
                    descriptions[index] = "任务品和身上的装备不能卖";
                    itemCodes[index] = 0;
                } else if (item.sellCount > 0) {
                    prefix = "[卖]";
                    descriptions[index] = "卖" + item.sellCount + "个, " + "每个价值:" + formatMoney(item.price) + "\n" + descriptions[index];
                    ++saleTotal;
                }
                itemLabels[index] = prefix + itemLabels[index];
            }
            if (state == 14) {
                descriptions[index] = "每个价值:" + formatMoney(item.price) + "\n" + descriptions[index];
            }
            ++index;
        }
        if (state == 12) {
            itemLabels[0] = commonLabels[0];
            // In sell mode the header row becomes the confirm entry, and its code 65536 matches
            // the confirm case in handleSellForm.
            itemCodes[0] = 65536;
            if (saleTotal > 0) {
                descriptions[0] = "一共销售" + saleTotal + "件物品";
            } else {
                descriptions[0] = "没有物品销售";
            }
        }
        menuState = state;
        Dialog.activeDialog = new Dialog(2, 2, GameConfig.screenWidth - 4, 
                GameConfig.screenHeight, 
                itemLabels, counts, -1, -1, -1, -1,  
                descriptions);
        Dialog.activeDialog.setFocus(focus);
        this.setSoftCommands(okCommand, cancelCommand);
    }
    
    final boolean showItemActions(Item2 item, int itemIndex) {
        String[] consumableActions = new String[]{commonLabels[6], "使用", "丢掉1个", "丢10个", "丢全部"};
        int[] consumableIds = new int[]{-99, 10802, 10801, 10800, 10787};
        String[] materialActions = new String[]{commonLabels[6], "装备/卸掉", "丢掉"};
        int[] materialIds = new int[]{-99, 10803, 10801};
        String[] directActions = new String[]{commonLabels[6], "丢掉1个", "丢10个", "丢全部"};
        int[] directIds = new int[]{-99, 10801, 10800, 10787};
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
        menuState = 7;
        Dialog.activeDialog = new Dialog(-1, -1, -1, -1,
        		 actionLabels, null, -1, -1, -1, -1,  details);
        return true;
    }

    final void showLetterActions() {
        String[] mailMenu = new String[]{"标记为已读", "回复", "删除", commonLabels[6]};
        this.setSoftCommands(okCommand, null);
        menuState = 28;
        Dialog.activeDialog = new Dialog(-1, -1, -1, -1, 
                mailMenu, null, -1, -1, -1, -1,  null);
    }

    final void showLetterList() {
        // The descriptions come from letterTexts, which must be the same size as letterSenders.
        String[] mailLabels = new String[letterSenders.size() + 1];
        String[] mailDescriptions = new String[letterTexts.size() + 1];
        mailLabels[0] = commonLabels[6];
        mailDescriptions[0] = "新邮件:" + newLetterCount + "\n总邮件:" + letterSenders.size();
        int mailCount = letterSenders.size();
        int i = 0;
        // Newest mail is listed first
        while (i < mailCount) {
            int unreadFlag = (Integer) letterUnread.elementAt(i);
            mailLabels[mailCount - i] = (String) letterSenders.elementAt(i);
            if (unreadFlag == 0) {
                mailLabels[mailCount - i] = mailLabels[mailCount - i] + "(新)";
            }
            mailDescriptions[mailCount - i] = (String) letterTexts.elementAt(i);
            ++i;
        }
        this.setSoftCommands(okCommand, cancelCommand);
        menuState = 27;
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

        menuState = 24;
        Dialog.activeDialog = new Dialog(-1, -1, -1, -1, 
        hotkeyLabels, null, -1, -1, -1, -1,  hotkeyHints);
    } // 动画帧计数器

	/**
	 * 种族名称
	 */
	public static final String[] raceNames = {
		"人类",
		"亡灵",
		"精灵",
		"牛头"
	};

	/**
	 * 角色信息名称
	 */
	public static final String[] profileLabels = {
		"名称：",
		"派别：",
		"种族：",
		"性别：",
		"联盟",
		"部落"
	};

	final void showSkillHotkeys() {
		String[] labels = new String[6];
		String[] texts = new String[6];
		setSoftCommands(okCommand, null);
		labels[0] = commonLabels[6];
		texts[0] = "设置战斗热键";
		for (int i = 0; i < 5; i++) {
			if (AppConfig.skillSlots[i] != -1) {
				Item2 item = Item2.get(AppConfig.skillSlots[i]);
				labels[i + 1] = item.name;
				texts[i + 1] = item.desc;
			}
			else {
				labels[i + 1] = "空";
				texts[i + 1] = "";
			}
		}
		menuState = 23;
		Dialog.activeDialog = new Dialog(
			-1, -1, -1, -1, labels, null, -1, -1, -1, -1, texts);
	}
	final void showUsableItemHotkeys() {
		Hashtable byId = new Hashtable();
		Enumeration items = Item2.all.elements();
		while (items.hasMoreElements()) {
			Item2 item = (Item2)items.nextElement();
			if (Item2.typeOf(item.id) == 6 
				|| Item2.typeOf(item.id) == 7)
				{
				byId.put(new Integer(item.id), item);
			}
		}
		String[] labels = new String[byId.size() + 1];
		String[] texts = new String[byId.size() + 1];
		AppConfig.usableItemIds = null;
		AppConfig.usableItemIds = new int[byId.size() + 1];
		labels[0] = commonLabels[6];
		texts[0] = commonLabels[6];
		AppConfig.usableItemIds[0] = -1;
		int row = 0;
		items = byId.elements();
		while (items.hasMoreElements()) {
			Item2 item = (Item2)items.nextElement();
			AppConfig.usableItemIds[row + 1] = item.id;
			labels[row + 1] = item.name;
			texts[row + 1] = item.desc;
			row++;
		}
		menuState = 26;
		Dialog.activeDialog = new Dialog(
			-1, -1, -1, -1, labels, null, -1, -1, -1, -1, texts);
	}
	final void showItemHotkeys() {
		String[] labels = new String[4];
		String[] texts = new String[4];
		setSoftCommands(okCommand, null);
		labels[0] = commonLabels[6];
		texts[0] = "设置物品热键";
		for (int i = 0; i < 3; i++) {
			Item2 item;
			if ((item = Item2.findByTemplate(AppConfig.itemHotkeys[i])) == null) {
				labels[i + 1] = "*" + (i + 1) + ":空";
				texts[i + 1] = "未设置";
			}
			else {
				labels[i + 1] = "*" + (i + 1) + ":" + item.name;
				texts[i + 1] = item.desc;
			}
		}
		menuState = 25;
		Dialog.activeDialog = new Dialog(
			-1, -1, -1, -1, labels, null, -1, -1, -1, -1, texts);
	}
	final void showSkillHotkeyList() {
		String[] labels = new String[4];
		String[] texts = new String[4];
		setSoftCommands(okCommand, null);
		labels[0] = commonLabels[6];
		texts[0] = "设置技能热键";
		for (int i = 0; i < 3; i++) {
			Item2 item;
			if ((item = skillForHotkey(i)) == null) {
				labels[i + 1] = "*" + (i + 7) + ":空";
				texts[i + 1] = "未设置";
			}
			else {
				labels[i + 1] = "*" + (i + 7) + ":" + item.name;
				texts[i + 1] = item.desc;
			}
		}
		menuState = 22;
		Dialog.activeDialog = new Dialog(
			-1, -1, -1, -1, labels, null, -1, -1, -1, -1, texts);
	}
	final void showSkillSelection() {
		String[] labels = null;
		String[] texts = null;
		String[] noSkills = {
			"没有技能"
		};
		int i;
		int count = 0;
		for (i = 0; i < 5; i++) {
			if (AppConfig.skillSlots[i] != -1) {
				count++;
			}
		}
		if (count <= 0) {
			menuState = 11;
			Dialog.activeDialog = new Dialog(
				-1, -1, -1, -1, noSkills, null, -1, -1, -1, -1, null);
			skillCodes = new int[] { -99 };
			return;
		}
		labels = new String[count + 1];
		texts = new String[count + 1];
		// skillCodes runs parallel to the menu. -99 marks the header row and the empty-list entry.
		skillCodes = new int[count + 1];
		labels[0] = commonLabels[6];
		String mpLabel = "魔法:";
		if (AppConfig.self.profession == 512) {
			mpLabel = "怒气:";
		}
		texts[0] = mpLabel + 
			AppConfig.self.mp;
		skillCodes[0] = -99;
		int row = 1;
		for (i = 0; i < 5; i++) {
			if (AppConfig.skillSlots[i] != -1) {
				Item2 item;
				if ((item = (Item2)Item2.all.get
					(new Integer(AppConfig.skillSlots[i]))) != null) {
					labels[row] = item.name;
					texts[row] = item.desc;
					skillCodes[row] = item.id;
				}
				row++;
			}
		}
		menuState = 11;
		Dialog.activeDialog = new Dialog(
			-1, -1, -1, -1, labels, null, -1, -1, -1, -1, texts);
	}
	public static final String formatMoney(int money) {
		int gold = money / 10000;
		int silver = (money % 10000) / 100;
		int copper = (money % 10000) % 100;
		return (gold > 0 ? gold + "金" : "") 
			+ ((silver > 0 || gold > 0) ? silver + "银" : "") 
			+ copper + "铜";
	}
	final void showPlayerInfo(AppConfig unit) {
		if (unit == null) return;
		int gold = AppConfig.money / 10000;
	    int silver = (AppConfig.money % 10000) / 100;
        int copper = AppConfig.money  % 100;
        String mpLabel = "魔法: ";
		if (unit.profession == 512) {
			mpLabel = "怒气: ";
		}
		String text = unit.name + "\n" +
			((unit.guild == null
				|| unit.guild.length() == 0) ? "" : ("公会:" + unit.guild + "\n"))
			+ (((unit.raceGender / 2) % 2 == 0) ? 
				profileLabels[4] : profileLabels[5]);
		if (unit.faction() == 
			AppConfig.self.faction()) {
			text += " 等级: " + unit.level + "\n";
		}
		else {	text += " 等级: ??? \n";
		}
		text +=
			raceNames[((unit.raceGender / 2) %
				raceNames.length)] +
			((unit.raceGender % 2 == 0)
			? commonLabels[4] : commonLabels[3]) +
			GameConfig.professionName(unit.profession) + "\n";
  if (unit == AppConfig.self
   && AppConfig.dataReady) {
				text += gold + "金"
			+ silver + "银" + copper
			+ "铜" + "\n";
		}
		if (unit.faction() == 
			AppConfig.self.faction()) {
			text +=
				 "生命: " +
				unit.hp + "/" + unit.maxHp + "\n" + mpLabel
				+ unit.mp + "/" + unit.maxMp + "\n";
		}
		else {
			text += "生命: ???/??? \n" + mpLabel + "???/???\n";
		}
		if (unit == AppConfig.self
			&& AppConfig.dataReady) {
			text +=
				 "经验: "
				 + AppConfig.exp + "/" + AppConfig.expNext + "\n"
				 + "荣誉: " + unit.honor + "\n"
				+ "力量: " + AppConfig.strength + "\n" +
				"敏捷: " + AppConfig.agility + "\n" +
				"耐力: " + AppConfig.stamina + "\n" +
				"智慧: " + AppConfig.wisdom + "\n";
		}
		if (unit == 
			AppConfig.self
			&& !AppConfig.dataReady) {
			text += "资料更新中...\n";
		}
		else if (unit.faction()
			!= AppConfig.self.faction()) {
			text += "异族细则保密...\n";
		}
		menuState = 5;
		Dialog.activeDialog =
			new Dialog(
			-1, -1, -1, -1, infoMenuLabels, null,
			-1, (GameConfig.screenWidth >> 1) - GameConfig.panelHalf,
			-1, (GameConfig.screenWidth >> 1) + GameConfig.panelHalf,

		new String[]{ text });
		setSoftCommands(okCommand, cancelCommand);
	}
	final void showSettings(int choice, int filters) {
		String[] rows = null;
		String[] names = new String[] {
			"文字显示",
			"高显模式",
			"决斗",
			"组队",
			"战斗动画",
			"滚动聊天",
			"世界聊天",
			"本地聊天",
			"公会聊天",
			"声音"
		};
		rows = new String[names.length + 1];
		rows[0] = commonLabels[0];
		rows[1] =
			names[0] + (GameState.textOnly ? ":开" : ":关");
		rows[2] =
			names[1] + (GameState.highDisplay ? ":开" : ":关");
		// 其余开关依次对应 filters 中从 0x100 起的各位
		int bit = 256;
		for (int i = 2; i < names.length; i++) {
			rows[i + 1] =
				names[i] + (((filters & bit) == 0)
				? ":开" : ":关");
			bit <<= 1;
		}
		menuState = 16;
		Dialog.activeDialog = new Dialog(
			-1, -1, -1, -1, rows, null, -1, -1, -1, -1, null);
		Dialog.activeDialog.setFocus(choice);
	}
	final void showPersonalMenu() {
		menuState = 94;
		Dialog.activeDialog = new Dialog(
			-1, -1, -1, -1, personalMenuLabels,
			null, -1, -1, -1, -1, null);
		setSoftCommands(okCommand, null);
	}
	final void showSocialMenu() {
		menuState = 95;
		Dialog.activeDialog = new Dialog(
			-1, -1, -1, -1, socialMenuLabels,
			null, -1, -1, -1, -1, null);
		setSoftCommands(okCommand, null);
	}
	final Logger createLogEntry(AppConfig unit, byte x, byte y) {
		Logger entry = null;
		byte[] trigger = gameData.triggerAt(x, y);
		if (trigger == null) {
			return null;
		}
		switch (trigger[2] & 0x0f) {
			case 4:
				loadScript(trigger[4]);
				if (Logger.script == null) {
					deferredEvent = 271;
				}
				else {
					beginScript();
				}
				break;
			case 2:
				short mode;
				mode = (short)((trigger[2] << 4) & 0xf00);
				mode |= (trigger[3] & 0xff);
				entry = new Logger((byte) 4, unit.id,
					(short) trigger[4], (short) trigger[5], mode);
				break;
			default:
				break;
		}
		return entry;
	}
	private String buildPollUrl(int playerId, int time) {
		if (Logger.pending.isEmpty()
			&& AppConfig.self != null
			&& AppConfig.self.facing >= 0) {
			AppConfig.self.facing = -1;
			Logger log = new Logger(
				(byte) 19, GameConfig.playerId, -1);
			Logger.pending.addElement(log);
		}
   		String data = Logger.encodeQueue(true);
   		byte loadFlags = getLoadFlags();
   		String mapIds = "";
		Enumeration keys = GameState.loadedMaps.keys();
		while (keys.hasMoreElements()) {
			int mapId = ((Integer)keys.nextElement()).intValue();
			mapIds += mapId + ",";
		}
		String host = GameConfig.serverUrls[GameConfig.serverIndex];
   		  String url =
   		 	  host + "/servlet/h?" + "r=12" + "&" +
   		  	  "p=" + playerId + "&" +
   		  	  "t=" + time + "&" +
   		  	  "mapID=" + GameState.mapId + "&" + 
   		  	  "lf=" + loadFlags + "&" +
   		  	  "m=" + mapIds;
   		  if (data != null && data.length() > 0) {
			 url += "&" + "d=" + data;
   		  }
   		  url += buildMessageParam();
   		  url += "&s=" + GameConfig.session;
   		  return url;
	}
	static final String buildMessageParam() {
		if (outgoingChat.length() <= 0) return "";
   		String msg = outgoingChat.toString();
   		outgoingChat.setLength(0);
   		return "&msg=" +
   			GameConfig.encode(GameConfig.encode(msg));
	}
	static final String buildStypeUrl(int listType, int page) {
   		String url = buildServerUrl((byte) 9, GameConfig.playerId);
		url += "&stype=" + listType;
		url += "&pageNum=" + page;
		url += "&s=" + GameConfig.session;
		return url;
	 }
	static final String buildPageUrl(int listType) {
   		String url = buildServerUrl((byte) 9, GameConfig.playerId);
		url += "&stype=" + listType;
		url += "&pageNum=" + 0;
		url += "&s=" + GameConfig.session;
		return url;
	 }
	final void sendEnterMap(boolean removeAll) {
		String url = buildServerUrl((byte)13, GameConfig.playerId);
  		url += "&mapID=" + GameState.mapId;
   		url += "&t=" + serverTime;
   		String data;
   		if (removeAll) {
   			data = Logger.encodeQueue(true);
   			Logger.outQueue.removeAllElements();
   		}
   		else {
			data = GameConfig.encode(Logger.join(eventQueue.
				elements(), true));
   			eventQueue.removeAllElements();
   		}
   		if (data != null && data.length() > 0) {
			url += "&d=" + data;
   		}
   		url += buildMessageParam();
   		byte loadFlags = getLoadFlags();
   		String mapIds = "";
		Enumeration keys = GameState.loadedMaps.keys();
		while (keys.hasMoreElements()) {
			int mapId = ((Integer)keys.nextElement()).intValue();
			mapIds += mapId + ",";
		}
   		url += "&lf=" + loadFlags;
   		url += "&m=" + mapIds;
   		url += "&s=" + GameConfig.session;
		connection.send(url);
	}
	public final byte getLoadFlags() {
		byte flags = GameConfig.defaultFlags;
		if (AppConfig.self != null) {
			flags &=
				(byte)(~(AppConfig.self.flags >> 8));
		}
		// 缺少的地图数据由服务器补发
		flags |= 
   			(gameData.mapTiles == null 
				? (byte)12 : 0);
	    flags |= 
   			(gameData.mapObjects == null
				? (byte)1 : 0);
   		if (GameState.dataMapId != GameState.mapId
   			|| GameState.mapData == null) {
   			flags |= 2;
   		}
   		return flags;
	}
	private void applyMusic() {
		try {
			if ((AppConfig.self.flags & (1 << 15)) == 0) {
				if (soundPlayer != null) {
					soundPlayer.start();
					return;
				}
				soundPlayer = Manager.createPlayer(getClass().
					getResourceAsStream("/c.mid"),
					"audio/midi");
   				soundPlayer.setLoopCount(-1);
   				soundPlayer.start();
			}
			else if (soundPlayer != null) {
				soundPlayer.stop();
				soundPlayer.close();
				soundPlayer = null;
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	final int handleMapLoadPhase(final int phase, int key) {
		switch (phase) {
			case 1:
				waitingLines = GameConfig.loadTips();
				if (!connection.isBusy()) {
					sendEnterMap(true);
				}
				Logger.clearQueues();
				AppConfig.refreshAll();
				animationTick = 0;
				break;
			case 2:
				if (!connection.isBusy()) {
					sendEnterMap(true);
				}
				buffer = connection.getResponse();
				if (buffer == null) {
					sleepAtLeast(300L);
					break;
				}
				if (buffer[0] == 19) {
					showError(commonLabels[9] + buffer[0], (Exception) null);
					buffer = null;
					return 5;
				}
				try {
					int next;
					if ((next = handlePacket()) != 0) {
						return next;
					}
					applyMusic();
					if (Logger.scriptPos >= 0
						&& Logger.script != null) {
						return 271;
					}
					return 15;
				}
				catch (Exception e) {
					break;
				}
			case 3:
				Logger.initScreen();
				if ((AppConfig.self.flags & 0x800) == 0)
					Logger.addMessage(GameState.mapNotice);
				if (!AppConfig.mailNotified && AppConfig.mailCount > 0) {
					if ((AppConfig.self.flags & 0x800) == 0)
						Logger.addMessage("你有" + AppConfig.mailCount + "封邮件,请注意查收!");
					AppConfig.mailNotified = true;
				}
				waitingLines = null;
				break;
			case 4:	drawWaiting(graphics);
				break;
		}
		return 0;
	}

	public final void readPlayerData(DataInputStream dis) throws Exception {
		serverTime = dis.readInt(); 		AppConfig.players.clear();
		AppConfig.playerIndex.clear();
		AppConfig.read(dis, true, GameConfig.playerId); 		AppConfig.rebuild(true);
		if (!gameData.readPlayers(dis, false)) {
			return;
		}
		gameData.readMap(dis);
		gameData.readObjects(dis);
	}

	public final void loadMapBlocks(byte[] mapData, byte[] mapObjs) throws Exception {
		if (mapData != null && mapData.length > 0) {
			gameData.loadMap(mapData);
		}
		if (mapObjs != null && mapObjs.length > 0) {
			gameData.loadObjects(mapObjs);
		}
	}
	private int readBattleTurn(DataInputStream dis) throws Exception {
		serverTime = dis.readInt();
		byte errorNum = dis.readByte();
		AppConfig.battleFlags = dis.readShort();
		battleRound = errorNum;
		GameConfig.turnTimeLeft = dis.readInt() - 5000; 
		GameConfig.lastTickTime = System.currentTimeMillis();
		short logCount = dis.readShort();
		Logger.pending.removeAllElements();
		for (short i = 0; i < logCount; i++) {
			byte[] record = new byte[12];
			GameConfig.readFully(dis, record, 0, record.length);
			Logger entry;
			if ((entry = new Logger(record)).type != 0) {
				Logger.enqueue(entry);
			}
		}
		GameConfig.battleOutcome = dis.readByte();
		byte haveItems = dis.readByte();
		if (GameConfig.battleOutcome != -1
			&& haveItems > 0) {
			Dialog.activeDialog = readBattleRewards(dis);
		}
		return 0;
	}

	final int handleBattleResultPhase(int phase, int key) {
		switch (phase) {
			case 1: 
				if (MainMidlet.display.getCurrent() == chatForm) {
					String text = "战斗完结:";
					switch (GameConfig.battleOutcome) {
					case 0:
						text += "胜利";
						break;
					case 1:
					case 2:
						text += "死亡";
						break;
					case 3:
						text += "平手";
						break;
					}
					appendChat(text);
				}
				animationTick = 0;
				GameConfig.lastTickTime =
					System.currentTimeMillis() + 10000;
				if (Logger.scriptPos > 0
					&& (Logger.scriptPos - 1 < Logger.script.length)
					&& Logger.script[Logger.scriptPos - 1].type == 11) {
					Logger.scriptReplies.addElement(
						Logger.makeReply((byte)(Logger.scriptPos - 1), (byte) 11, GameConfig.selectedTarget));
				}
				break;
			case 2: 
				if (key == Canvas.KEY_POUND) {
					key = 8995;
				}
				targetSlot = applyCommand(key, targetSlot, false);
				if (GameConfig.lastTickTime < System.currentTimeMillis()) {
					return 14;
				}
				animationTick++;
				if (GameConfig.battleOutcome == 0) {
					int offset =
						0;
					if (AppConfig.self.slot >= 10)
						offset = 10;
					for (int slot = 0 + offset; slot < 10 + offset; slot++) {
						AppConfig unit;
						if ((unit = AppConfig.units[slot]) != null) {
							unit.pose =
								(byte)(((animationTick >> 1) & 3) == 0
									? 2 : ((animationTick >> 1) & 1));
						}
					}
				}
				Logger.replayBattle();
				if (Dialog.activeDialog != null) {
					if (MainMidlet.display.getCurrent() != this)
						break;
					if ((Dialog.activeDialog.handleKey(key, keyState)) >= 0) {
						Dialog.activeDialog = null;
						return 14;
					}
				}
				break;
			case 3: 
				Dialog.activeDialog = null;
				GameConfig.selectedTarget = -1;
				AppConfig.self.pose = 0;
				break;
			case 4: 
				gameData.paintMap(graphics);
					gameData.paintObjects(graphics);
				if (Dialog.activeDialog != null) {
					Dialog.activeDialog.paint(graphics);
				}
				break;
		}
		return 0;
	}
    static String chatText = "";
    byte[] payload = null;
    public static int resultCode;
    public static int phase;
    public static String[] messages;

    // Reads the battle reward summary and builds the dialog that lists it.
    public static final Dialog readBattleRewards(DataInputStream stream) throws Exception {
        int copper = stream.readInt();
        int honor = stream.readInt();
        int experience = stream.readInt();
        AppConfig.totalExperience += experience;
        byte level = stream.readByte();
        byte itemCount;
        if ((itemCount = stream.readByte()) < 0) {
            return null;
        }
        int row = 0;
        String[] labels;
        int[] values;
        if (AppConfig.self != null && level > AppConfig.self.level) {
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
        if (stream.available() > 0) {
            AppConfig.readUpdates(stream);
        }
        int lines = 4;
        if (row < 4 && row > 0) {
            lines = row;
        }
        return new Dialog(10, GameConfig.screenHeight - GameConfig.lineHeight * lines, GameConfig.screenWidth - 20,
                GameConfig.lineHeight * lines - 2, labels, values, -1, -1, -1, -1, null);
    }

    final int handleTurnReplayPhase(int phase, int key) {
        switch (phase) {
            case 1:
                if (GameConfig.battleOutcome != -1) {
                    sendEnterMap(false);
                }
                break;
            case 2:
                this.targetSlot = this.applyCommand(key, this.targetSlot, false);
                if (Logger.pendingCount() <= 0) {
                    if (GameConfig.battleOutcome == -1 && AppConfig.self.slot != -1) {
                        return 21;
                    }

                    if (GameConfig.battleOutcome == -1 && AppConfig.self.slot == -1) {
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

    final int handleTurnSendPhase(int phase, int key) {
        switch (phase) {
            case 1:
                String records = GameConfig.encode(Logger.join(Logger.outQueue.elements(), false));
                this.connection.send(buildBattleUrl(31, GameConfig.playerId, GameConfig.battleId, records) + buildMessageParam() + "&s=" + GameConfig.session);
                nextPollTime = System.currentTimeMillis() + 1000L;
                this.animationTick = 0;

                for (int n = 0; n < AppConfig.units.length; ++n) {
                    if (AppConfig.units[n] != null) {
                        AppConfig.units[n].blink = 0;
                    }
                }

                return 0;
            case 2:
                sleepAtLeast(50L);
                if (key == 65537) {
                    return 14;
                }

                Logger.replayBattle();
                if (key == 10794) {
                    GameState.textOnly = !GameState.textOnly;
                }

                this.targetSlot = this.applyCommand(key, this.targetSlot, false);
                int next;
                if ((next = this.receivePacket()) != 0) {
                    return next;
                }

                // nextPollTime is not moved here, so once the first second has passed, a request
                // goes out on every frame the connection is idle.
                if (!this.connection.isBusy() && System.currentTimeMillis() > nextPollTime) {
                    records = GameConfig.encode(Logger.join(Logger.outQueue.elements(), false));
                    this.connection.send(buildBattleUrl(31, GameConfig.playerId, GameConfig.battleId, records) + buildMessageParam() + "&s=" + GameConfig.session);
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

    final int handleBattleWaitPhase(int phase, int key) {
        int action;
        switch (phase) {
            case 1:
                nextPollTime = System.currentTimeMillis() + 1000L;
                this.animationTick = 0;

                for (int n = 0; n < AppConfig.units.length; ++n) {
                    if (AppConfig.units[n] != null) {
                        AppConfig.units[n].blink = 0;
                    }
                }

                setSoftCommands(homeCommand, null);
                return 0;
            case 2:
                sleepAtLeast(50L);
                Logger.replayBattle();
                if (Dialog.activeDialog != null) {
                    if ((action = this.mapCommandKey(key, Dialog.activeDialog, waitMenuCodes)) > 0) {
                        switch (action) {
                            case 8995:
                                this.openChat();
                                break;
                            case 9975:
                                leavingBattle = true;
                        }

                        Dialog.activeDialog = null;
                    }

                    return 0;
                }

                if (key == 10794) {
                    GameState.textOnly = !GameState.textOnly;
                }

                this.targetSlot = this.applyCommand(key, this.targetSlot, false);
                if (key == 65538 || key == KEY_NUM5) {
                    Dialog.activeDialog = new Dialog(-1, -1,
                            -1, -1, waitMenuLabels,
                            null, -1, -1,
                            -1, -1, null);
                }

                int next;
                if ((next = this.receivePacket()) != 0) {
                    return next;
                }

                if (!this.connection.isBusy() && leavingBattle) {
                    this.sendReturnToMap();
                } else {
                    if (!this.connection.isBusy() && System.currentTimeMillis() > nextPollTime) {
                        this.connection.send(buildBattleUrl(31, GameConfig.playerId, GameConfig.battleId, null) + buildMessageParam() + "&s=" + GameConfig.session);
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
                leavingBattle = false;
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

    final int handleTurnPlanPhase(int phase, int key) {
        switch (phase) {
            case 1:
                Logger.outQueue.removeAllElements();
                this.setSoftCommands(homeCommand, null);
                this.dirty = true;
                if (this.targetSlot < 0 || this.targetSlot > 19) {
                    this.targetSlot = 0;
                }

                // When battleRound is zero or less, the cursor starts on the opposing side: a
                // player in slots 10-19 gets a slot in 0-9, otherwise a slot in 10-19.
                if (battleRound <= 0) {
                    if (AppConfig.self.slot >= 10 && AppConfig.self.slot <= 19) {
                        this.targetSlot = this.findNextSlot((byte) -1, (byte) 0, (byte) 9);
                    } else {
                        this.targetSlot = this.findNextSlot((byte) 9, (byte) 10, (byte) 19);
                    }
                }

                for (int n = 0; n < AppConfig.units.length; ++n) {
                    if (AppConfig.units[n] != null) {
                        AppConfig.units[n].flags &= -3;
                    }
                }

                menuState = 0;
                Dialog.activeDialog = null;
                nextPollTime = System.currentTimeMillis() + 2000L;
                AppConfig.tickCount = 0;
                this.animationTick = 0;

                for (int n = 0; n < AppConfig.units.length; ++n) {
                    if (AppConfig.units[n] != null) {
                        AppConfig.units[n].blink = 0;
                    }
                }

                return 0;
            case 2:
                if (AppConfig.self.hp <= 0) {
                    return 22;
                }

                if (AppConfig.self.slot < 0 || AppConfig.self.slot >= 20 || AppConfig.units[AppConfig.self.slot] == null) {
                    return 22;
                }

                ++this.animationTick;

                for (int n = 0; n < AppConfig.units.length; ++n) {
                    AppConfig unit;
                    if ((unit = AppConfig.units[n]) != null && unit.id < 1000 && unit.id >= 100 && this.animationTick % 3 == 0) {
                        unit.blink ^= 1;
                    }
                }

                Logger.replayBattle();
                if (System.currentTimeMillis() - GameConfig.lastTickTime > 200L) {
                    long now = System.currentTimeMillis();
                    GameConfig.turnTimeLeft = (int) (GameConfig.turnTimeLeft - (now - GameConfig.lastTickTime));
                    GameConfig.lastTickTime = now;
                }

                if (Dialog.activeDialog != null) {
                    if (key == 65537) {
                        this.setSoftCommands(homeCommand, null);
                        Dialog.activeDialog = null;
                        menuState = 0;
                        return 0;
                    }

                    // Inside a dialog, 65536 acts as the select key 5.
                    if (key == 65536) {
                        key = KEY_NUM5;
                    }

                    switch (menuState) {
                        case 6:
                            if ((key = this.mapCommandKey(key, Dialog.activeDialog, itemCodes)) > 0) {
                                Logger entry = new Logger((byte) 25, GameConfig.playerId, (short) 7, (short) this.targetSlot, key - 1000);
                                Logger.outQueue.addElement(entry);
                                key = -99;
                            }
                            break;
                        case 10:
                            key = this.mapCommandKey(key, Dialog.activeDialog, this.battleMenuCodes);
                            break;
                        case 11:
                            if ((key = this.mapCommandKey(key, Dialog.activeDialog, this.skillCodes)) > 0) {
                                Logger entry = new Logger((byte) 25, GameConfig.playerId, (short) 2, (short) this.targetSlot, (short) key);
                                Logger.outQueue.addElement(entry);
                                key = -99;
                            }
                            break;
                        default:
                            break;
                    }

                    if (key != 0 && Dialog.activeDialog != null) {
                        Dialog.activeDialog = null;
                        menuState = 0;
                        this.setSoftCommands(homeCommand, null);
                    }
                }

                if (key == 65538 || key == KEY_NUM5) {
                    menuState = 10;
                    Dialog.activeDialog = new Dialog(-1, -1, -1, -1, battleMenuLabels,
                            null, -1, -1, -1, -1, null);
                    this.setSoftCommands(okCommand, cancelCommand);
                    return 0;
                }

                if (key != 0) {
                    this.targetSlot = this.applyCommand(key, this.targetSlot, true);
                }

                if (!GameState.unlimitedActions && (Logger.outQueue.size() >= 2 || GameConfig.turnTimeLeft <= 0)) {
                    return 22;
                }

                return 0;
            case 3:
                this.clearCommands();
                Dialog.activeDialog = null;
                return 0;
            case 4:
                this.gameData.drawBackground(this.graphics);
                this.gameData.drawUnits(this.graphics, this.targetSlot);
                this.gameData.drawStatus(this.graphics, (char) (this.keyPrefix >> 8), this.connection.isBusy());
                this.gameData.drawOverlay(this.graphics);

                String label;
                switch (Logger.outQueue.size()) {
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
                        label = "[BUG]" + Logger.outQueue.size();
                }

                // Time is shown in whole seconds, so 29750 ms prints 29. The text sits 16 pixels
                // above footerY, or at y 1 when footerY is 16 or less. 16777215 is white.
                String text = label + " (" + GameConfig.turnTimeLeft / 1000 + ")";
                GameState.drawText(this.graphics, 16777215, text, GameConfig.centerX,
                        GameConfig.footerY > 16 ? GameConfig.footerY - 16 : 1, Graphics.HCENTER | Graphics.TOP);
                if (Dialog.activeDialog != null) {
                    Dialog.activeDialog.paint(this.graphics);
                    return 0;
                }

                return 0;
            default:
                return 0;
        }
    }

    public static final Item2 skillForHotkey(int slot) {
        if (AppConfig.skillHotkeys != null && slot < AppConfig.skillHotkeys.length) {
            byte index;
            if ((index = AppConfig.skillHotkeys[slot]) == -1) {
                return null;
            } else {
                byte skillId;
                if ((skillId = AppConfig.skillSlots[index]) == -1) {
                    return null;
                } else {
                    return Item2.get(skillId);
                }
            }
        } else {
            return null;
        }
    }

    // Handles a key or menu code: moves the selected slot and, when commit is set, queues an action.
    final byte applyCommand(int key, byte slot, boolean commit) {
        if (slot < 0 || slot >= 20) {
            slot = 0;
        }
        Logger entry = null;
        switch (key) {
            case KEY_NUM1:
                slot = findNextSlot(slot, (byte) 0, (byte) 9);
                break;
            case KEY_NUM2:
                // Key 2 moves one row back, wrapping from the first row to the last, so 1 becomes
                // 9. Key 8 mirrors it, so 18 becomes 10.
                if (slot % 10 <= 1) {
                    slot += 8;
                    break;
                }
                slot -= 2;
                break;
            case KEY_NUM3:
                slot = findNextSlot(slot, (byte) 10, (byte) 19);
                break;
            case KEY_NUM4:
                // Key 4 moves to column 0 of the same side. From column 0 it crosses to column 1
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
            case KEY_NUM6:
                // Key 6 moves to column 1. From column 1 it crosses to column 0 of the other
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
            case KEY_NUM8:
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
                GameState.textOnly = !GameState.textOnly;
                break;
            case 65536:
                sendChat();
                break;
            case 65539:
                MainMidlet.display.setCurrent(this);
                form = null;
                break;
            case 65540:
                if (chatField != null && chatField.getString() != null && chatField.getString().trim().length() > 0) {
                    chatField.setString(".\u5168." + GameConfig.escape(chatField.getString()));
                }
                sendChat();
                break;
            case 65541:
                if (chatField != null && chatField.getString() != null && chatField.getString().trim().length() > 0) {
                    chatField.setString(".\u516c\u4f1a." + GameConfig.escape(chatField.getString()));
                }
                sendChat();
                break;
            case 65542:
                if (chatField != null && chatField.getString() != null && chatField.getString().trim().length() > 0) {
                    chatField.setString(".\u961f." + GameConfig.escape(chatField.getString()));
                }
                sendChat();
                break;
            case 65543:
                if (chatField != null && chatField.getString() != null && chatField.getString().trim().length() > 0) {
                    chatField.setString(GameConfig.escape(chatField.getString()));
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
                    // Codes 65544-65551 pick chatCommands entries 0-7, so that many entries must
                    // exist. The text is sent as .label.text without escaping.
                    String label = ((Command) chatCommands.elementAt(key - 65544)).getLabel();
                    chatField.setString("." + label + "." + chatField.getString());
                    sendChat();
                    break;
                }
            default:
                break;
        }
        if (!commit) {
            return slot;
        }
        switch (key) {
            case 10801:
                entry = new Logger((byte) 25, AppConfig.self.id, (short) 1, (short) slot, -1);
                break;
            case 10802:
                // Menu commands queue nothing now; the choice is queued when the dialog is
                // answered in handleTurnPlanPhase.
                showSkillSelection();
                setSoftCommands(okCommand, cancelCommand);
                break;
            case 10803:
                entry = new Logger((byte) 25, AppConfig.self.id, (short) 6, (short) -1, -1);
                break;
            case 10804:
                entry = new Logger((byte) 25, AppConfig.self.id, (short) 3, (short) -1, -1);
                break;
            case 10805:
                showBattleItems(Item2.all, 6);
                setSoftCommands(okCommand, cancelCommand);
                break;
            case 10806:
                entry = new Logger((byte) 25, AppConfig.self.id, (short) 5, (short) -1, -1);
                break;
            case 10807:
            case 10808:
            case 10809:
                {
                    Item2 item;
                    // Codes 10807-10809 use skill hotkeys 0-2, and only items of category 3 are
                    // queued.
                    if ((item = skillForHotkey(key - 10807)) != null && Item2.typeOf(item.id) == 3) {
                        entry = new Logger((byte) 25, GameConfig.playerId, (short) 2, (short) slot, (short) item.id);
                    }
                    break;
                }
            default:
                break;
        }
        if (entry != null) {
            // at most two actions may be planned per round
            if (Logger.outQueue.size() >= 2) {
                showErrorNote("\u4e0d\u80fd\u518d\u884c\u52a8");
                return slot;
            }
            Logger.outQueue.addElement(entry);
        }
        return slot;
    }

    // Returns the next occupied slot after current within [first, last], wrapping around.
    final byte findNextSlot(byte current, byte first, byte last) {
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

    static final String buildBattleUrl(int action, int playerId, int battleId, String extra) {
        String host = GameConfig.serverUrls[GameConfig.serverIndex];
        String url = host + "/servlet/h?r=" + action + "&p=" + playerId + "&battleID=" + battleId + "&round=" + battleRound
                + "&t=" + serverTime + "&d=";
        if (extra != null) {
            url = url + extra;
        }

        return url;
    }

    final void sendBattleRequest(int battleId) {
        if (battleId == -1) {
            byte x = (byte) AppConfig.self.x;
            byte y = (byte) AppConfig.self.y;
            byte tile = (byte) (this.gameData.mapTiles[y][x] & 127);
            Logger entry = new Logger((byte) 11, AppConfig.self.id, (short) tile, (short) -1, -1);
            Logger.outQueue.addElement(entry);
        }

        String data = Logger.encodeQueue(true);
        Logger.clear();
        byte flags = this.getLoadFlags();
        String mapIds = "";
        Enumeration keys = GameState.loadedMaps.keys();

        while (keys.hasMoreElements()) {
            // Loaded map ids are joined with a trailing comma, so maps 3 and 7 give "3,7,".
            mapIds = mapIds + keys.nextElement() + ",";
        }

        String host = GameConfig.serverUrls[GameConfig.serverIndex];
        String url = host + "/servlet/h?r=37&p=" + GameConfig.playerId + "&t=" + serverTime + "&mapID=" + GameState.mapId
                + "&lf=" + flags + "&m=" + mapIds + "&d=" + data + "&battleID=" + battleId;
        this.connection.send(url + buildMessageParam() + "&s=" + GameConfig.session);
    }

    final void sendReturnToMap() {
        this.connection.send(buildServerUrl((byte) 47, GameConfig.playerId) + "&mapID=" + GameState.mapId + "&s=" + GameConfig.session);
    }

    final void sendSpectateRequest(int objectId) {
        byte x = (byte) AppConfig.self.x;
        byte y = (byte) AppConfig.self.y;
        byte tile = (byte) (this.gameData.mapTiles[y][x] & 127);
        Logger entry = new Logger((byte) 47, AppConfig.self.id, (short) tile, (short) -1, objectId);
        Logger.outQueue.addElement(entry);
        String data = Logger.encodeQueue(true);
        Logger.clear();
        byte flags = this.getLoadFlags();
        String mapIds = "";
        Enumeration keys = GameState.loadedMaps.keys();

        while (keys.hasMoreElements()) {
            mapIds = mapIds + keys.nextElement() + ",";
        }

        String host = GameConfig.serverUrls[GameConfig.serverIndex];
        String url = host + "/servlet/h?r=46&p=" + GameConfig.playerId + "&t=" + serverTime + "&mapID=" + GameState.mapId
                + "&lf=" + flags + "&m=" + mapIds + "&d=" + data + "&obID=" + objectId;
        this.connection.send(url + buildMessageParam() + "&s=" + GameConfig.session);
    }

    final int handleBattleStartPhase(int phase, int key) {
        switch (phase) {
            case 1:
                this.animationTick = 0;
                this.dirty = true;
                this.setSoftCommands(null, cancelCommand);
                if (!this.connection.isBusy()) {
                    this.sendBattleRequest(GameConfig.battleId);
                }

                eventQueue.removeAllElements();
                break;
            case 2:
                if ((AppConfig.self.flags & 1) == 0) {
                    AppConfig.self.flags |= 1;
                    return 0;
                }

                if (key == 65537) {
                    return 14;
                } else {
                    Logger.replayBattle();
                    if (!this.connection.isBusy()) {
                        this.sendBattleRequest(GameConfig.battleId);
                    }

                    sleepAtLeast(50L);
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

    final int handleSpectatePhase(int phase, int key) {
        switch (phase) {
            case 1:
                this.animationTick = 0;
                this.dirty = true;
                if (!this.connection.isBusy()) {
                    this.sendSpectateRequest(GameConfig.objectId);
                }

                eventQueue.removeAllElements();
                break;
            case 2:
                if ((AppConfig.self.flags & 16) == 0) {
                    AppConfig.self.flags |= 16;
                    return 0;
                } else {
                    Logger.replayBattle();
                    if (!this.connection.isBusy()) {
                        this.sendSpectateRequest(GameConfig.objectId);
                    }

                    sleepAtLeast(100L);
                    return this.receivePacket();
                }
            case 3:
                Logger.clear();
                GameState.pending = null;
                GameConfig.objectId = -1;
                AppConfig.self.flags &= -17;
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
   

    /**
     * Fields are read in the exact order the server writes them, so any read added, removed or
     * reordered shifts every later value. A negative battle round returns -1 after only three
     * fields, leaving the rest of the stream unread.
     */
    final int readBattleResponse(DataInputStream stream) throws Exception
    {
	    if (AppConfig.self != null)
	    {
	      AppConfig.self.pendingAction = -1;
	    }
	    serverTime = stream.readInt();
	    battleRound = stream.readByte();
	    
	    AppConfig.battleFlags = stream.readShort();
	    if (battleRound < 0)
	    {
	      showError("错误战斗回合:" + battleRound, null);
	      return -1;
	    }
	    /* 更新时间*/
	    GameConfig.turnTimeLeft = stream.readInt() - 5000;
	    GameConfig.lastTickTime = System.currentTimeMillis();
	    if (MainMidlet.display.getCurrent() == chatForm)
	      appendChat("[提示]你受到袭击");
	    GameConfig.actionPoints = stream.readInt();
	    GameConfig.bonusPoints = stream.readByte();
	    AppConfig.clearAll();
	    AppConfig.read(stream, false, GameConfig.playerId);
	    
	    gameData.readPlayers(stream, true);
	   
	    int length;
	    if ((length = stream.readShort()) > 0) {
	      byte[] data = new byte[length];
	      GameConfig.readFully(stream, data, 0, length);
	      gameData.loadMap(data);
	    }
	    
	    if ((length = stream.readShort()) > 0) {
	      byte[] data = new byte[length];
	      GameConfig.readFully(stream, data, 0, length);
	      gameData.loadObjects(data);
	    }

	    if ((length = stream.read()) > 0)
	    {
	      for (int i = 0; i < length; i++) {
	        int imageId = stream.readShort();
	        Image img = GameState.readImage( stream);
	        GameState.imageCache.put(new Integer(imageId), img);
	      }
	    }
	    pruneImages(5);
	    GameConfig.resetPoses(AppConfig.units);
	    if (stream.available() > 0 && (length = stream.readByte()) > 0) {
	      Dialog.activeDialog = readBattleRewards(stream);
	    }
	    return 0;
  	}

  /**缓存中的图像超过上限时，移除不再被配置项使用的图像*/
  public final void pruneImages(int maxCount) {
	    Enumeration keys = GameState.imageCache.keys();
	    Integer key;
	    nextKey:
	    while (keys.hasMoreElements()) {
	      if (GameState.imageCache.size() <= maxCount)
	        break;
	      key = (Integer) keys.nextElement();
	      for (int i = 0; i < AppConfig.units.length; i++) {
	        AppConfig unit;
	        if ((unit = AppConfig.units[i]) != null)
	          if (unit.id < 1000 && unit.id >= 100)
	          {
	            if ((key.shortValue() == unit.imageId))
	            {
	              continue nextKey;
	            }
	          }
	      }
	      GameState.imageCache.remove(key);
	    }
  }
  
  /**phase: 1 进入, 2 按键处理, 3 退出, 4 绘制*/
  public final int handleEnterServerPhase(int phase, int key) {
	    String text;
	    byte[] data;
	    DataInputStream input;
    text = "";
    switch (phase)
    {
    case 1:
      GameConfig.resetSession();
      waitingLines = new String[1];
      waitingLines[0] = "获取服务器数据";
      dirty = true;
      /*发送登录请求*/
      connection.send(buildLoginUrl((byte) 62, GameConfig.userName, GameConfig.password) + "&server=" + GameConfig.serverNames[GameConfig.serverIndex]);
      animationTick = 0;
      blinkOn = (key != 0);
      break;
    case 2:
      if (key == 65537)
      {
        return 5;
      }
      if (Dialog.activeDialog != null)
      {
        if (key == 65536)
          key = Canvas.KEY_NUM5;
        if ((Dialog.activeDialog.handleKey(key, this.keyState)) == 0)
        {
          return 14;
        }
        break;
      }
      sleepAtLeast(500L);
      if ((data = connection.getResponse()) == null) break;
	    input = toStream(data);
	    int playerId = -1;
	    try {
	      if ((playerId = input.readInt()) > 0) {
	        GameConfig.session = input.readInt();
	        input.readShort();
	        input.readShort();
	        AppConfig.serverFlag = input.readByte();
	        text = input. readUTF();
	      }
	    } catch (Exception ex) {
	      showError(commonLabels[5], ex);
	      return 5;
	    }
	    if (playerId > 0) {
	      GameConfig.playerId = playerId;
	      String[] buttons = { commonLabels[0] };
	      String[] lines = { text };
	      Dialog.activeDialog = new Dialog(-1, 4, -1, -1, buttons, null,
	          -1, GameConfig.lineHeight + GameConfig.lineHeight, -1, GameConfig.screenHeight - GameConfig.lineHeight - GameConfig.lineHeight - 4, lines);
	      setSoftCommands(okCommand, null);
	      dirty = true;
	      break;
	    }
	    if (playerId == -3) {
	      showError(stringTable[14], null);
	    } else if (playerId == -9) {
	      showError("人数已满", null);
	    } else {
	      showError(commonLabels[5] + playerId, null);
	    }
	    return 5;
    case 3:
      if (Dialog.activeDialog != null)
      {
        Dialog.activeDialog = null;
      }
      stringTable = null;
      waitingLines = null;
      clearCommands();
      break;
    case 4:
      if (Dialog.activeDialog != null)
      {
        Dialog.activeDialog.paint(graphics);
        break;
      }
      drawWaiting(graphics);
      break;
    }
    return 0;
  }

  /**标志画面：按 # 键或超过一秒后结束*/
  public final int handleLogoPhase(int phase, int key) {
	    switch (phase)
	    {
	    case 1:
	      screenImage = GameState.loadImage("/logo" + key + ".png");
	      logoNextState = (key == 1 ? 26 : 3);
	      autoSwitchTime = (System.currentTimeMillis() + 1000L);
	      break;
	    case 2:
	      if (key == Canvas.KEY_POUND)
	      {
	        return logoNextState;
	      }
	      if (System.currentTimeMillis() > autoSwitchTime)
	      {
	        return logoNextState;
	      }
	      break;
	    case 3:
	      screenImage = null;
	      break;
	    case 4:
	      graphics.setColor(16777215);
	      graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
	      if (screenImage == null)
	        GameState.drawText(graphics, 16777215, "[logo.png]", GameConfig.centerX, GameConfig.centerY, Graphics.HCENTER | Graphics.BOTTOM);
	      else
	        graphics.drawImage(screenImage, GameConfig.centerX,
	            GameConfig.centerY, Graphics.HCENTER | Graphics.VCENTER); 
	      break;
	    }
	    return 0;
  }
  
  /**标题画面：文字闪烁，任意键进入主菜单*/
  public final int handleTitlePhase(int phase, int key) {
		switch (phase) {
		case 1:
			this.dirty = true;
			this.screenImage = GameState.loadImage("/t.png");
			this.blinkTime = 0L;
			this.blinkOn = true;
			break;
		case 2:
			long now;
			if ((now = System.currentTimeMillis()) > this.blinkTime) {
				this.blinkOn = (!this.blinkOn);
				if (this.blinkOn)
					this.blinkTime = (now + 800L);
				else {
					this.blinkTime = (now + 200L);
				}
			}
			if (key != 0)
				return 5;
			break;
		case 3:
			this.screenImage = null;
			break;
		case 4:
			GameState.resetGraphics(this.graphics);
			this.graphics.setColor(0);
			this.graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			if (this.screenImage == null)
				GameState.drawText(this.graphics, 16777215, "/res/t.png",
						GameConfig.centerX, GameConfig.centerY,
						Graphics.HCENTER | Graphics.BOTTOM);
			else {
				this.graphics.drawImage(this.screenImage, GameConfig.centerX, 5, Graphics.HCENTER | Graphics.TOP);
			}
			if (this.blinkOn) {
				this.graphics.setColor(16777215);
				this.graphics.drawString("2007愚人节版", GameConfig.centerX, GameConfig.centerY + 20, Graphics.HCENTER | Graphics.TOP);
			}

			GameState.drawText(this.graphics, 16777215,
					"www.gamestudio.example", GameConfig.centerX, GameConfig.screenHeight,
					Graphics.HCENTER | Graphics.BOTTOM);
			break;
		}
		return 0;
	}



  /**发送短信收费*/
  public final int handleChargePhase(int phase, int key) {
  	switch (phase) {
  	case 1:
  		Dialog.activeDialog = null;
  		dirty = true;
  		setSoftCommands(null, cancelCommand);
  		break;
  	case 2:
  		String str1 = PaymentService.buildSmsText(GameConfig.accountState,1,1);

  		GameConfig.coinId = PaymentService.send(str1,
  			MainMidlet.display, this, GameConfig.paymentMode, true);

  		if (GameConfig.coinId < 0L) {
  			if (GameConfig.coinId == -1L) {
  				showError(new StringBuffer().append(PaymentService.errorMessage).append(
  						new StringBuffer().append("请到主菜单")
  						.append( "查看短信激活/充值方式").toString())
  						.toString(), null);
  			}
  			return 5;
  		}
  		return 28;
  	case 3:
  		Dialog.activeDialog = null;
  		break;
  	case 4:
  		if (Dialog.activeDialog != null)
  			Dialog.activeDialog.paint(this.graphics);
  		else {
  			drawWaiting(this.graphics);
  		}
  		break;
  	}
  	return 0;
  }
  
  /**
   * 向服务器提交充值/激活结果，失败时可重试或报错
   */
  public final int handleRechargePhase(int phase, int key) {
		switch (phase) {
		case 1:
			setSoftCommands(okCommand, null);
		case 3:
			Dialog.activeDialog = null;
			break;
		case 2:
			if (Dialog.activeDialog != null) {
				int i = Dialog.activeDialog.handleKey(key, this.keyState);

				switch (i) {
				case 0:
					Dialog.activeDialog = null;
					break;
				case 1:
					return 5;
				case 2:
					String errorLog = new StringBuffer().append(
						new StringBuffer().append(
							new StringBuffer().append(
								new StringBuffer().append(
									new StringBuffer().append(
										new StringBuffer()
											.append("_coin=")
											.append(GameConfig.coinId))
									.append(
										new StringBuffer()
											.append("_region=")
											.append(GameConfig.regionIndex)))
								.append(
									new StringBuffer()
										.append("_link=")
										.append(GameConfig.encode(PaymentService.linkInfo, 0))))
							.append(
								new StringBuffer()
									.append("_pid=")
									.append(GameConfig.playerId)))
						.append(
							new StringBuffer()
								.append("_username=")
								.append(GameConfig.encode(GameConfig.userName, 0))))
						.toString();

					String url = new StringBuffer().append("wap.paystudio.example/game/ic?errorMsg="+errorLog).toString();
					connection.send(url);
					Dialog.activeDialog = null;
					showError("报错中", null);
					return 5;
				}
				break;
			}

			if (!connection.isBusy()) {
				String url = new StringBuffer()
						.append(GameConfig.regionUrls[GameConfig.regionIndex])
						.append("/servlet/h?r=").append(1).append("&p=").append(
								GameConfig.playerId).append("&cID=").append(
								GameConfig.coinId).append("&aID=").append(
								GameConfig.actionType).append("&msisdn=").append(
								PaymentService.msisdn).toString();

				connection.send(url);
				break;
			}

			byte[] data = connection.getResponse();

			if (data == null) {
				sleepAtLeast(500L);
				break;
			}

			ByteArrayInputStream byteInput = new ByteArrayInputStream(
					data);
			DataInputStream input = new DataInputStream(
					byteInput);

			int j = -1;
			try {
				j = input.readInt();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			switch (j) {
			case -14:
				showError(new StringBuffer().append("操作不成功, 银币无效:")
						.append(GameConfig.coinId).toString(), null);
				break;
			case -2:
				showError(new StringBuffer().append("用户不存在,银币:").append(
						GameConfig.coinId).toString(), null);
				break;
			default:
				if (j >= 0) {
					if (GameConfig.actionType == 1) {
						showError( "激活成功",null);
						HttpClient.keepSession = false;

						return 10;
					}

					if (GameConfig.actionType == 5) {
						showError(new StringBuffer().append("充值成功,剩余点券:")
								.append(j).toString(), null);
						return 5;
					}
					break;
				}
			
				showError(new StringBuffer().append("操作错误:").append(j).append(
						"银币:").append(GameConfig.coinId).toString(), null);
			}

			String[] buttons = { "重试", commonLabels[1], "报错" };
			String[] lines = { new StringBuffer().append("银币:")
					.append(GameConfig.coinId).append("  用户名:").append(
							GameConfig.userName).append("  ID:").append(GameConfig.playerId).toString() };

			Dialog.activeDialog = new Dialog(-1, -1, -1, -1, buttons,
					null, -1, -1, -1, -1, lines);

			break;
		case 4:
			if (Dialog.activeDialog != null)
				Dialog.activeDialog.paint(this.graphics);
			else {
				drawWaiting(this.graphics);
			}
			break;
		}
		return 0;
	}
  
  /**处理个人信息*/
  	public final int handleRechargeFormPhase(int phase, int key) {
		switch (phase) {
		case 1:
			GameConfig.loadProfile();
			this.form = createProfileForm( 2);
			form.addCommand(cancelCommand);
			form.addCommand(okCommand);
			form.setCommandListener(this);
			MainMidlet.display.setCurrent(form);
			break;
		case 2:
			if (key == 0) {
				break;
			}
			switch (key) {
			case 65536:
				String[] values = readFormValues(this.form);
				int i = parseFields(values, 2);

				if (i == 0) {
					showError("用户名不能为空", null);
					return 5;
				}

				GameConfig.saveProfile();
				return 33;
			case 65537:

				return 5;
			}
			break;
		case 3:
			MainMidlet.display.setCurrent(this);
			this.form = null;
		}

		return 0;
	}
   
  /**激活相*/
  public final int handleActivatePhase(int phase, int key) {
		switch (phase) {
		case 1:
			GameConfig.accountState = -99;
			GameConfig.actionType = 5;
			Dialog.activeDialog = null;
			dirty = true;
			setSoftCommands(null, cancelCommand);

			if (!connection.isBusy()) {
				String requestUrl = new StringBuffer().append(
						GameConfig.regionUrls[GameConfig.regionIndex]).append("/servlet/h?r=")
						.append(1).append("&username=").append(
								GameConfig.encode( GameConfig
										.encode(GameConfig.userName))).append("&aID=").append(2).toString();

				this.connection.send(requestUrl);
				HttpClient.keepSession = true;
				HttpClient.showStatus = true;
			}
			return 0;
		case 2:
			if (key == 65537) {
				return 5;
			}
			if (Dialog.activeDialog != null) {
				int i = Dialog.activeDialog.handleKey(key,
						this.keyState);
				if (i == 0)
					return 29;
				if (i == 1)
					return 5;
				return 0;
			} else {
				if (!this.connection.isBusy()) {
					String url = new StringBuffer().append(
							GameConfig.regionUrls[GameConfig.regionIndex]).append("/servlet/h?r=")
							.append(1).append("&username=").append(
									GameConfig.encode( GameConfig
											.encode(GameConfig.userName))).append("&aID=").append(2).toString();

					connection.send(url);
				}
				byte[] data = this.connection.getResponse();

				if (data == null) {
					sleepAtLeast(500L);
					return 0;
				}

				ByteArrayInputStream byteInput = new ByteArrayInputStream(
						data);
				DataInputStream input = new DataInputStream(
						byteInput);

				try {
					GameConfig.playerId = input.readInt();
					GameConfig.accountState = input.readInt();
					input.readInt();
					if (GameConfig.accountState < 0) {
						if (GameConfig.accountState == -2) {
							showError("此用户不存在",null);
							return 5;
						}

						showError(new StringBuffer().append( "网络繁忙:").append(GameConfig.accountState).toString(),null);
						return 5;
					}
					PaymentService.serviceText = input. readUTF();
				} catch (Exception ex) {
					ex.printStackTrace();
					return 0;
				}
				String str1 = new StringBuffer().append(
						new StringBuffer().append("用户名:").append(GameConfig.userName))
						.append("\n").append("区:").append(
								GameConfig.regionNames[GameConfig.regionIndex])
						.append("\n").append("充点券:").append(2).toString();

				String[] buttons = {  "充值" , commonLabels[1]};
				String[] lines = { str1, str1 };

				Dialog.activeDialog = new Dialog(-1,-1, -1, -1, buttons,
						null, -1, -1, -1, -1, lines);

				setSoftCommands(okCommand, cancelCommand);
				dirty = true;
			}
			break;
		case 3:
			Dialog.activeDialog = null;
			return 0;
		case 4:
			break;
		default:
			return 0;
		}

		if (Dialog.activeDialog != null)
			Dialog.activeDialog.paint(this.graphics);
		else {
			drawWaiting(this.graphics);
		}
		return 0;
	}

  /**
   * 主菜单功能
   */
  public final int handleMainMenuPhase(int phase, int key) {
    switch (phase)
    {
    case 1:
      HttpClient.keepSession = false;
      HttpClient.showStatus = true;
      AppConfig.clearAll();
      AppConfig.self = null;
      AppConfig.battleActive = false;
      Logger.reset();
      Logger.script = null;
      Logger.scriptPos = -1;
      Logger.subIndex = -1;
      GameConfig.selectedTarget = -1;
      GameConfig.selectedItem = -1;
      if (stringTable == null) {
        stringTable = readStringResource("/l");
      }
      setSoftCommands(okCommand, null);
      setCommandListener(this);
      dirty = true;
      GameConfig.loadProfile();
      return 0;
    case 2:
      connection.getResponse();
      if (key == 0)
      {
        return 0;
      }
      if (key == 65537)
      {
        return 2;
      }
      if (key == 65536) {
        key = Canvas.KEY_NUM5;
      }
      switch (key)
      {
      case Canvas.KEY_NUM4:
      case Canvas.KEY_NUM2:
        this.menuCursor -= 1;
        if (this.menuCursor >= 0)
          break;
        this.menuCursor = 5;
        break;
      case Canvas.KEY_NUM5:
        switch (this.menuCursor)
        {
    
        case 1:
          return 263;
        case 0:
          return 6;
        case 2:
          return 32;
        case 3:
          return 260;
        case 4:
          return 4;
        case 5:
          return 2;
        }
        break;
      case Canvas.KEY_NUM6:
      case Canvas.KEY_NUM8:
        this.menuCursor += 1;
        if (this.menuCursor <= 5)
          break;
        this.menuCursor = 0;
      }

      break;
    case 3:
      clearCommands();

      System.gc();
      return 0;
    case 4:
      break;
    default:
      return 0;
    }

    String[] items = { stringTable[0], stringTable[1], "客户端充值", "短信充值/激活", stringTable[2], stringTable[4] };

    this.graphics.setColor(0);
    this.graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    this.graphics.setFont(GameConfig.menuFont);

    int barWidth = -1;
    for (int k = 0; k < items.length; k++) {
      if (GameConfig.menuFont.stringWidth(items[k]) > barWidth) {
        barWidth = GameConfig.menuFont.stringWidth(items[k]);
      }
    }

    // Rows are lineHeight apart. With screenHeight 208 and lineHeight 16, the six rows start at
    // y 56 and step by 16.
    for (int row = 0; row < items.length; row++)
    {
      if (this.menuCursor == row)
      {
        this.graphics.setColor(11421968);
        this.graphics.fillRect(GameConfig.screenWidth / 2 - barWidth / 2, (GameConfig.screenHeight - items.length * GameConfig.lineHeight) / 2 + row * GameConfig.lineHeight, barWidth, GameConfig.lineHeight - 1);
        this.graphics.setColor(16777215);
      }
      else {
        this.graphics.setColor(13863182);
      }
      this.graphics.drawString(items[row], GameConfig.screenWidth / 2, (GameConfig.screenHeight - items.length * GameConfig.lineHeight) / 2 + row * GameConfig.lineHeight, Graphics.HCENTER | Graphics.TOP);
    }

    GameState.drawText(this.graphics, 16777215, "www.gamestudio.example", GameConfig.centerX, GameConfig.screenHeight - 1, Graphics.HCENTER | Graphics.BOTTOM);
    this.graphics.drawString(appVersion, 0, 0, Graphics.TOP | Graphics.LEFT);
    return 0;
  }
  
  final int handleAboutPhase(int phase, int key) {
		String title;
		String text;
		switch (phase) {
		case 1:
			title = stringTable[2];
			text = stringTable[25];
			if (key == 1) {
				title = "短信充值/激活";

				text = "如果无法用客户端激活账号,请发送短信'ma用户名'到12345678进行激活,收费2元\n"
						+ "如果无法用客户端直接充值,请发送短信'mm用户名'到12345678充2个点券,收费2元 \n"
						+ "详情查看官网wap.gamestudio.example";
			} else {
				text = text + "\n\n" + "关于 \n" + stringTable[27];
			}

			this.form = new Form(title);
			this.form.append(text);
			this.form.addCommand(backCommand);
			this.form.setCommandListener(this);
			MainMidlet.display.setCurrent(this.form);
			break;
		case 2:
			if (key == 65539) {
				return 5;
			}
			break;
		case 3:
			this.form = null;
			MainMidlet.display.setCurrent(this);
		}

		return 0;
	}

    static final String buildLoginUrl(byte mode, String user, String password) {
        String host;
        if (mode == 60 || mode == 61) {
            host = GameConfig.regionUrls[GameConfig.regionIndex];
        } else {
            host = GameConfig.serverUrls[GameConfig.serverIndex];
        }
        return host + "/servlet/h?r=" + mode + "&username=" + GameConfig.encode(GameConfig.encode(user)) + "&pw=" + password
                + "&op=" + GameConfig.operator + "&ver=" + GameConfig.version;
    }

    static final String buildServerUrl(byte request, int playerId) {
        return GameConfig.serverUrls[GameConfig.serverIndex] + "/servlet/h?r=" + request + "&p=" + playerId;
    }

    final int handleLoginPhase(int phase, int key) {
        switch (phase) {
            case 1: {
                this.waitingLines = new String[1];
                this.waitingLines[0] = "\u83b7\u53d6\u670d\u52a1\u5668\u5217\u8868";
                this.dirty = true;
                this.connection.send(buildLoginUrl((byte)60, GameConfig.userName, GameConfig.password));
                this.animationTick = 0;
                this.setSoftCommands(okCommand, cancelCommand);
                break;
            }
            case 2: {
                sleepAtLeast(200L);
                ++this.animationTick;
                if (key == 65537) {
                    return 5;
                }
                byte[] reply = this.connection.getResponse();
                if (reply == null) break;
                if (reply[0] == -112) {
                    this.showError("\u5bc6\u7801\u91cd\u8bd5\u6b21\u6570\u8fc7\u591a,\u8bf7\u7a0d\u540e\u518d\u8bd5", null);
                    this.buffer = null;
                    return 5;
                }
                DataInputStream in = GameCanvas.toStream(reply);
                int result = GameCanvas.readResultCode(in);
                GameConfig.readServerData(in);
                if (result > 0) {
                    GameConfig.playerId = result;
                    return 8;
                }
                switch (result) {
                    case -7: 
                    case -3: {
                        this.showError(stringTable[14], null);
                        break;
                    }
                    case -9: {
                        this.showError(stringTable[20], null);
                        break;
                    }
                    case -4: {
                        this.showError(stringTable[11], null);
                        break;
                    }
                    case -5: {
                        this.showError(stringTable[12], null);
                        break;
                    }
                    case -2: 
                    case -1: {
                        this.showError(stringTable[13], null);
                        break;
                    }
                    case -6: {
                        this.showError(stringTable[24], null);
                        break;
                    }
                    case -12: {
                        return 29;
                    }
                    default: {
                        this.showError(stringTable[15] + result, null);
                    }
                }
                return 5;
            }
            case 3: {
                this.clearCommands();
                this.waitingLines = null;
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
        this.gameData.drawUnits(graphics, targetSlot);
        this.gameData.drawStatus(graphics, (char)(this.keyPrefix >> 8), this.connection.isBusy());
        this.gameData.drawOverlay(graphics);
        graphics.setColor(0xFFFFFF);
        String[] frames = new String[]{"\\", "|", "/", "|", "\\", "-", "/", "|", "\\", "-", "/", "|"};
        ++this.animationTick;
        if (this.animationTick >= frames.length) {
            this.animationTick = 0;
        }
        graphics.drawString(frames[this.animationTick], GameConfig.centerX, GameConfig.centerY, Graphics.HCENTER | Graphics.TOP);
    }

    private void drawWaiting(Graphics graphics) {
        int n;
        this.busyMarks[0] = "";
        this.busyMarks[1] = "";
        // one mark per pending request and per pending response
        for (n = 0; n < this.connection.pendingRequests.size(); ++n) {
            this.busyMarks[0] = this.busyMarks[0] + " /";
            this.busyMarks[1] = this.busyMarks[1] + " -";
        }
        for (n = 0; n < this.connection.pendingResponses.size(); ++n) {
            this.busyMarks[0] = this.busyMarks[0] + " \\";
            this.busyMarks[1] = this.busyMarks[1] + " |";
        }
        if ("".equals(this.busyMarks[0])) {
            this.busyMarks[0] = "O";
            this.busyMarks[1] = "o";
        }
        switch (this.deferredEvent) {
            default: {
                String dots = "~~~~~~".substring(0, this.animationTick % "~~~~~~".length());
                String mark = this.busyMarks[this.animationTick % this.busyMarks.length];
                graphics.setFont(GameConfig.font);
                graphics.setColor(3355443);
                graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                GameState.drawFrame(graphics);
                graphics.setColor(0);
                graphics.fillRect(0, GameConfig.centerY - GameConfig.lineHeight, GameConfig.screenWidth, (GameConfig.lineHeight << 1) + 1);
                graphics.setColor(0xFFFFFF);
                if (this.waitingLines != null) {
                    graphics.drawString("--\u9b54\u517d\u63d0\u793a", GameConfig.screenWidth, GameConfig.screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
                    int line = 0;
                    while (line < this.waitingLines.length) {
                        graphics.drawString(this.waitingLines[line], 1, 1 + GameConfig.lineHeight * line, Graphics.TOP | Graphics.LEFT);
                        ++line;
                    }
                }
                graphics.drawString("\u52a0\u8f7d\u4e2d" + dots + mark, GameConfig.centerX, GameConfig.centerY - (GameConfig.lineHeight >> 1), Graphics.HCENTER | Graphics.TOP);
                if (this.deferredEvent == 30) {
                    return;
                }
                break;
            }
            case 15: {
                String text = "\u8fde\u7ebf\u5b8c\u6bd5" + this.busyMarks[this.animationTick % this.busyMarks.length];
                graphics.setFont(GameConfig.font);
                GameState.drawFrame(graphics);
                graphics.setColor(0);
                graphics.fillRect(0, GameConfig.screenHeight - ((GameConfig.lineHeight << 1) + 1), GameConfig.screenWidth, (GameConfig.lineHeight << 1) + 1);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(text, GameConfig.centerX, GameConfig.screenHeight - (GameConfig.lineHeight >> 1), Graphics.HCENTER | Graphics.BOTTOM);
                break;
            }
            case 271: {
                String text = "\u8fde\u7ebf\u4e2d" + this.busyMarks[this.animationTick % this.busyMarks.length];
                graphics.setFont(GameConfig.font);
                GameState.drawFrame(graphics);
                graphics.setColor(0);
                graphics.fillRect(0, GameConfig.screenHeight - ((GameConfig.lineHeight << 1) + 1), GameConfig.screenWidth, (GameConfig.lineHeight << 1) + 1);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(text, GameConfig.centerX, GameConfig.screenHeight - (GameConfig.lineHeight >> 1), Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
        ++this.animationTick;
    }

    final int handleRegisterPhase(int phase, int key) {
        switch (phase) {
            case 1: {
                this.waitingLines = new String[2];
                this.waitingLines[0] = "\u6ce8\u518c";
                this.waitingLines[1] = "\u5e76\u83b7\u5f97\u670d\u52a1\u5668\u5217\u8868";
                this.dirty = true;
                int look = this.sex + this.race * 2;
                this.connection.send(buildLoginUrl((byte)61, GameConfig.userName, GameConfig.password) + "&rpn=" + GameConfig.encode(GameConfig.encode(GameConfig.roleName))
                        + "&msisdn=" + GameConfig.phoneNumber + "&icon=" + look);
                this.setSoftCommands(null, cancelCommand);
                break;
            }
            case 2: {
                byte[] reply;
                if (key == 65537) {
                    return 5;
                }
                if ((reply = this.connection.getResponse()) == null) break;
                DataInputStream in = GameCanvas.toStream(reply);
                int result = GameCanvas.readResultCode(in);
                GameConfig.readServerData(in);
                if (result > 0) {
                    GameConfig.playerId = result;
                    return 8;
                }
                switch (result) {
                    case -5: {
                        this.showError(stringTable[12], null);
                        break;
                    }
                    case -1: {
                        this.showError(stringTable[23], null);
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
                        this.showError(stringTable[20], null);
                        break;
                    }
                    case -3: {
                        this.showError(stringTable[23], null);
                        break;
                    }
                    case -12: {
                        return 29;
                    }
                    case -4: {
                        this.showError(stringTable[11], null);
                        break;
                    }
                    default: {
                        this.showError(stringTable[15] + result, null);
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
                this.clearCommands();
                this.waitingLines = null;
            }
        }
        return 0;
    }

    final int handleLogoutPhase(int phase, int key) {
        switch (phase) {
            case 1: {
                try {
                    if (this.soundPlayer != null) {
                        this.soundPlayer.stop();
                        this.soundPlayer.close();
                        this.soundPlayer = null;
                    }
                }
                catch (MediaException e) {
                    e.printStackTrace();
                }
                this.dirty = true;
                this.connection.send(buildServerUrl((byte)18, GameConfig.playerId) + "&s=" + GameConfig.session);
                this.autoSwitchTime = System.currentTimeMillis() + 15000L;
                break;
            }
            case 2: {
                if (key == 65537) {
                    return 2;
                }
                byte[] reply = this.connection.getResponse();
                // go on once the answer is 18 or the wait time has run out
                if (reply != null && reply.length > 0 && reply[0] == 18 || System.currentTimeMillis() > this.autoSwitchTime) {
                    return 2;
                }
                break;
            }
            case 4: {
                GameState.drawFrame(this.graphics);
                this.graphics.setColor(0xFFFFFF);
                this.graphics.drawString(commonLabels[9], GameConfig.centerX, GameConfig.centerY, Graphics.HCENTER | Graphics.BASELINE);
                break;
            }
        }
        return 0;
    }

    public final void showError(String message, Exception e) {
        this.dirty = true;
        String[] buttons = new String[]{commonLabels[0], "Details"};
        String[] texts = new String[]{message, "stage=" + this.screenState + " key=" + this.key + " p=" + GameConfig.playerId + "  ver=" + GameConfig.version
                + "  region=" + GameConfig.regionIndex + "  server=" + GameConfig.serverIndex + "  Http.lastError=" + HttpClient.lastError};
        if (e != null) {
            texts[1] = texts[1] + e.toString();
            e.printStackTrace();
        }
        if (MainMidlet.display.getCurrent() instanceof Form) {
            MainMidlet.display.setCurrent(this);
        }
        GameCanvas.errorDialog = new Dialog(-1, -1, -1, -1, buttons, null, -1, -1, -1, -1, texts);
        GameCanvas.errorDialog.mode = 1;
    }

    public final void showAlert(String message, Displayable next) {
        Alert alert = new Alert("", message, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        MainMidlet.display.setCurrent(alert, next);
    }

    private static DataInputStream toStream(byte[] data) {
        try {
            return new DataInputStream(new ByteArrayInputStream(data));
        }
        catch (Exception e) {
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
                GameConfig.accountState = dataInputStream.readInt();
                GameConfig.actionType = 1;
                PaymentService.serviceText = dataInputStream.readUTF();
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
                if (GameConfig.regionIndex == 1) {
                    GameConfig.serverUrls[i] = new StringBuffer().append(GameConfig.regionUrls[GameConfig.regionIndex]).append(i + 1).toString();
                }
                by = dataInputStream.readByte();
            }
            catch (Exception exception) {
                GameConfig.serverUrls[i] = "error";
                by = -1;
            }
            GameConfig.serverLabels[i] = String.valueOf(new StringBuffer().append(i + 1).append(stringTable[17]).append(" ").append(stringTable[18]).append(by).append("%"));
        }
        return n;
    }

    public static final int parseFields(String[] values, int mode) {
        int field = 0;
        int error = -1;
        try {
            GameConfig.userName = values[field++];
            if (GameConfig.userName == null || GameConfig.userName.trim().length() == 0) {
                error = 0;
            }
            if (mode == 0) {
                GameConfig.roleName = values[field++];
                if (GameConfig.roleName == null || GameConfig.roleName.trim().length() == 0) {
                    error = 3;
                }
            }
            if (mode != 2) {
                GameConfig.password = values[field++];
            }
            if (mode != 2 && (GameConfig.password == null || GameConfig.password.trim().length() == 0)) {
                error = 1;
            }
            if (mode == 0 && GameConfig.password.trim().length() < 8) {
                error = 4;
            }
            if (mode == 0) {
                GameConfig.phoneNumber = values[field++];
                GameConfig.phoneNumberConfirm = values[field++];
                if (!GameConfig.phoneNumber.equals(GameConfig.phoneNumberConfirm) || GameConfig.phoneNumber.length() == 0 || GameConfig.phoneNumberConfirm.length() == 0) {
                    error = 2;
                }
            }
            GameConfig.regionIndex = (byte)GameConfig.parseInt(values[field++]);
            GameConfig.rememberAccount = "true".equals(values[field++]);
            if (mode != 2) {
                GameConfig.rememberPassword = "true".equals(values[field]);
            }
        }
        catch (Exception exception) {}
        return error;
    }

    public final void openChat() {
        if (chatForm == null) {
            Form form = new Form("\u804a\u5929\u5ba4");
            chatField = new TextField(commonLabels[8], "", 40, TextField.ANY);
            form.append(chatField);
            chatItem = new StringItem("\n", "");
            inputText = "";
            form.append(chatItem);
            form.addCommand(okCommand);
            form.addCommand(backCommand);
            form.addCommand(worldChatCommand);
            form.addCommand(guildChatCommand);
            form.addCommand(teamChatCommand);
            form.addCommand(localChatCommand);
            form.setCommandListener(this);
            chatForm = form;
        }
        Vector changed = new Vector();
        int i = 0;
        while (i < chatCommands.size()) {
            Command command = (Command)chatCommands.elementAt(i);
            if (!recentSpeakers.contains(command.getLabel())) {
                changed.addElement(command);
            }
            ++i;
        }
        i = 0;
        while (i < changed.size()) {
            Command command = (Command)changed.elementAt(i);
            chatCommands.removeElement(command);
            chatForm.removeCommand(command);
            ++i;
        }
        changed.removeAllElements();
        i = 0;
        while (i < recentSpeakers.size()) {
            String name = (String)recentSpeakers.elementAt(i);
            int j = 0;
            while (j < chatCommands.size()) {
                Command command = (Command)chatCommands.elementAt(j);
                if (command.getLabel().equals(name)) break;
                ++j;
            }
            if (j >= chatCommands.size()) {
                changed.addElement(new Command(name, Command.SCREEN, 1));
            }
            ++i;
        }
        i = 0;
        while (i < changed.size()) {
            Command command = (Command)changed.elementAt(i);
            chatCommands.addElement(command);
            ++i;
        }
        changed.removeAllElements();
        i = chatCommands.size() - 1;
        while (i >= 0) {
            Command command = (Command)chatCommands.elementAt(i);
            chatForm.addCommand(command);
            --i;
        }
        GameCanvas.refreshChat();
        MainMidlet.display.setCurrent(chatForm);
    }

    public static final void logMessage(String message) {
        if ((AppConfig.self.flags & 0x800) == 0) {
            Logger.addMessage(message);
        }
        GameCanvas.appendChat(message);
    }

    public static final void appendChat(String message) {
        if (message == null) {
            return;
        }
        if (chatLines == null) {
            return;
        }
        while (chatLines.size() >= 25) {
            chatLines.removeElementAt(24);
        }
        chatLines.insertElementAt(new StringBuffer().append(message).append("\n").toString(), 0);
        if (MainMidlet.display.getCurrent() == chatForm) {
            GameCanvas.refreshChat();
        }
    }

    public static final void refreshChat() {
        if (chatLines == null) {
            return;
        }
        if (chatItem == null) {
            return;
        }
        String text = "";
        Enumeration enumeration = chatLines.elements();
        while (enumeration.hasMoreElements()) {
            text = text + enumeration.nextElement();
        }
        chatItem.setText(text);
        if (Dialog.pendingChatText != null) {
            chatField.setString(Dialog.pendingChatText);
            Dialog.pendingChatText = null;
        }
    }

    public final int handleAccountFormPhase(int phase, int key) {
        switch (phase) {
            case 1: {
                GameConfig.beginFormInput();
                if (key == 0) {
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
                if (key == 0) break;
                switch (key) {
                    case 65536: {
                        String[] values = readFormValues(this.form);
                        // the registration form has eight fields
                        boolean registering = values.length == 8;
                        int error = parseFields(values, registering ? 0 : 1);
                        GameConfig.endFormInput();
                        switch (error) {
                            default: {
                                if (!registering) return 10;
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

    byte[] dataBuffer = null;
    int sellPawnPrice = 0;
    public static int mainCounter;
    public static int potionCounter;
    public static int potionTemp;

    /**
     * 选择界面，phase: 1 初始化, 2 处理按键, 3 结束
     */
    private int handleServerChoicePhase(int phase, int key) {
        switch (phase) {
            case 1:
                form = createServerForm(GameConfig.userName, GameConfig.serverLabels, GameConfig.serverIndex);
                form.addCommand(okCommand);
                form.addCommand(cancelCommand);
                form.setCommandListener(this);
                MainMidlet.display.setCurrent(form);
                break;
            case 2:
                if (key == 0) {
                } else if (key == 65536) {
                    // Item 1 is the ChoiceGroup; createServerForm appends a string at index 0
                    // first.
                    GameConfig.serverIndex = (byte) (((ChoiceGroup) form.get(1)).getSelectedIndex());
                    GameConfig.saveProfile(); // 保存设置
                    return 13;
                } else if (key == 65537) {
                    return 5;
                }
                break;

            case 3:
                form = null;
                MainMidlet.display.setCurrent(this);
                System.gc();
                break;
        }
        return 0;
    }

    /**
     * 注册角色界面，phase: 1 初始化, 2 处理按键, 3 结束, 4 绘制
     */
    private int handleRaceChoicePhase(int phase, int key) {
        String raceText[] = GameConfig.describeRace(race);
        long now = System.currentTimeMillis();
        switch (phase) {
            case 1:
                // menuCursor stays in 0 to 1 and wraps both ways.
                rowCount = 2;
                menuCursor = 0;
                AppConfig.self = new AppConfig();
                AppConfig.self.x = GameConfig.screenWidth - 22 - 4 - 8;
                AppConfig.self.y = 40;
                AppConfig.self.speed = 10;
                AppConfig.self.direction = 2;
                // Two looks per race, chosen by sex: race 3 with sex 1 gives look
                // 7, so looks run 0 to 7.
                AppConfig.self.look = (short) (sex + race * 2);
                blinkTime = now + 200;
                autoSwitchTime = now + 5000;
                setSoftCommands(okCommand, cancelCommand);
                MainMidlet.display.setCurrent(this);
                dirty = true;
                raceTextY = GameConfig.screenHeight - 2 - 10;
                confirming = false;
                break;
            case 2:
                if (now >= blinkTime && !confirming) {
                    AppConfig.self.frame = (byte) (1 - AppConfig.self.frame);
                }
                if (now >= autoSwitchTime && !confirming) {
                    AppConfig.self.direction++;
                    if (AppConfig.self.direction > 3) {
                        AppConfig.self.direction = 0;
                    }
                    autoSwitchTime = now + 5000;
                }
                // 65537: 右软键取消
                if (key == 65537) {
                    if (confirming) {
                        confirming = false;
                        break;
                    }
                    return 5;
                }
                // 65536: 左软键确定
                if (key == 65536) {
                    key = KEY_NUM5;
                }
                if (key == KEY_NUM3) {
                    AppConfig.self.direction--;
                    if (AppConfig.self.direction < 0) {
                        AppConfig.self.direction = 3;
                    }
                } else if (key == KEY_NUM1) {
                    AppConfig.self.direction++;
                    if (AppConfig.self.direction > 3) {
                        AppConfig.self.direction = 0;
                    }
                } else {
                    switch (key) {
                        case KEY_NUM2:
                            if (!confirming) {
                                menuCursor--;
                            }
                            if (menuCursor < 0) {
                                menuCursor = rowCount - 1;
                            }
                            break;
                        case KEY_NUM4:
                            // Key 4 toggles sex on either row, even while confirming.
                            sex = 1 - sex;
                            break;
                        case KEY_NUM5:
                            if (confirming) {
                                return 11;
                            }
                            confirming = true;
                            break;
                        case KEY_NUM6:
                            if (!confirming) {
                                if (menuCursor == 0) {
                                    race = race + 1;
                                    if (race >= 4) {
                                        race = 0;
                                    }
                                    raceTextY = GameConfig.screenHeight - 2 - 10;
                                } else {
                                    sex = 1 - sex;
                                }
                            }
                            break;
                        case KEY_NUM8:
                            if (!confirming) {
                                menuCursor++;
                            }
                            if (menuCursor >= rowCount) {
                                menuCursor = 0;
                            }
                            break;
                    }
                }
                break;
            case 3:
                AppConfig.self = null;
                raceTextY = 0;
                confirming = false;
                clearCommands();
                break;
            case 4:
                String sexLabel = sex == 1 ? commonLabels[3] : commonLabels[4];
                graphics.setFont(GameConfig.font);
                graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                graphics.setColor(0x333333);
                graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                graphics.setColor(0xffffff);
                graphics.drawString(GameConfig.title, (GameConfig.screenWidth >> 1), 2, Graphics.HCENTER | Graphics.TOP);
                if (menuCursor == 0) {
                    graphics.setColor(0xffcc00);
                } else {
                    graphics.setColor(0xffffff);
                }
                graphics.drawString(raceNames[race], (GameConfig.screenWidth >> 2), 4 + GameConfig.lineHeight, Graphics.HCENTER | Graphics.TOP);
                if (menuCursor == 1) {
                    graphics.setColor(0xffcc00);
                } else {
                    graphics.setColor(0xffffff);
                }
                graphics.drawString(sexLabel, (GameConfig.screenWidth >> 2), 4 + (GameConfig.lineHeight << 1), Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(0xffcc00);
                if (now >= blinkTime) {
                    graphics.drawString("<", 6, 4 + (menuCursor * GameConfig.lineHeight) + GameConfig.lineHeight, Graphics.LEFT | Graphics.TOP);
                    graphics.drawString(">", (GameConfig.screenWidth >> 1) - 6, 4 + (menuCursor * GameConfig.lineHeight) + GameConfig.lineHeight, Graphics.RIGHT | Graphics.TOP);
                    blinkTime = now + 200;
                    if (!confirming) {
                        raceTextY--;
                    }
                } else {
                    graphics.drawString("<", 2, 4 + (menuCursor * GameConfig.lineHeight) + GameConfig.lineHeight, Graphics.LEFT | Graphics.TOP);
                    graphics.drawString(">", (GameConfig.screenWidth >> 1) - 2, 4 + (menuCursor * GameConfig.lineHeight) + GameConfig.lineHeight, Graphics.RIGHT | Graphics.TOP);
                }
                graphics.setColor(0x555555);
                graphics.fillRoundRect(GameConfig.screenWidth - 44 - 4, 20, 44, 44, 14, 14);
                graphics.fillRoundRect(5, GameConfig.screenHeight - 2 - 30 - 10, GameConfig.screenWidth - 10, 40, 14, 14);
                if (raceText != null) {
                    graphics.setColor(0xffffff);
                    graphics.setClip(6, GameConfig.screenHeight - 2 - 30 - 10 + 1, GameConfig.screenWidth - 12, 38);
                    for (int j = 0; j < raceText.length; j++) {
                        graphics.drawString(raceText[j], 7, raceTextY + j * GameConfig.lineHeight, Graphics.LEFT | Graphics.TOP);
                    }
                    graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                }
                int boxY = GameConfig.screenHeight - (GameConfig.screenHeight >> 2);
                int boxWidth = GameConfig.screenWidth - 1;
                int boxHeight = (GameConfig.screenHeight >> 2) - 1;
                if (confirming) {
                    graphics.setColor(0x555555);
                    graphics.fillRoundRect(0, boxY, boxWidth, boxHeight, 10, 10);
                    graphics.setColor(0xffffff);
                    graphics.drawRoundRect(0, boxY, boxWidth, boxHeight, 10, 10);
                    graphics.drawString("确认注册吗?", 2, boxY + 2, Graphics.LEFT | Graphics.TOP);
                }
                if (AppConfig.self != null) {
                    AppConfig.self.look = (short) (sex + race * 2);
                    gameData.drawAvatar(graphics, AppConfig.self);
                }
                break;
        }
        return 0;
    }

    public static final Form createServerForm(String user, String servers[], int selected) {
        Form form = null;
        ChoiceGroup choice = null;
        form = new Form(stringTable[0]);
        form.append(stringTable[5] + " " + user + "\n");
        choice = new ChoiceGroup(stringTable[16],
                ChoiceGroup.EXCLUSIVE, servers, null);
        if (selected >= 0 && selected < servers.length) {
            choice.setSelectedIndex(selected, true);
        }
        form.append(choice);
        return form;
    }

    /**
     * 创建账号信息界面
     * @param mode 0 为注册，2 为充值
     * @return 创建的界面
     */
    public static final Form createProfileForm(int mode) {
        Form form = null;
        TextField userField = null, passwordField = null;
        TextField roleField = null;
        ChoiceGroup regionChoice = null;
        ChoiceGroup rememberAccountChoice = null, rememberPasswordChoice = null;
        switch (mode) {
            case 0:
                form = new Form(stringTable[1]);
                break;
            case 1:
                form = new Form(stringTable[0]);
                break;
            case 2:
                form = new Form("充值");
                break;
            default:
                form = new Form("未知");
                break;
        }
        userField = new TextField(stringTable[5], GameConfig.userName, 8, TextField.ANY);
        passwordField = new TextField(stringTable[6], GameConfig.password, 10, TextField.NUMERIC | TextField.PASSWORD);
        roleField = new TextField("角色名", "", 8, TextField.ANY);

        regionChoice = new ChoiceGroup(stringTable[7],
                ChoiceGroup.EXCLUSIVE, GameConfig.regionNames, null);
        if (GameConfig.regionIndex >= GameConfig.regionNames.length) {
            GameConfig.regionIndex = 0;
        }
        regionChoice.setSelectedIndex(GameConfig.regionIndex, true);
        rememberAccountChoice = new ChoiceGroup(stringTable[8], ChoiceGroup.MULTIPLE);
        rememberAccountChoice.append(" ", null);
        rememberAccountChoice.setSelectedIndex(0, GameConfig.rememberAccount);
        rememberPasswordChoice = new ChoiceGroup(stringTable[9], ChoiceGroup.MULTIPLE);
        rememberPasswordChoice.append(" ", null);
        rememberPasswordChoice.setSelectedIndex(0, GameConfig.rememberPassword);
        form.append(userField);
        form.append("\n");
        if (mode == 0) {
            form.append(roleField);
            form.append("\n");
        }
        if (mode != 2) {
            form.append(passwordField);
            form.append("\n");
        }
        if (mode == 0) {
            form.append(new TextField("手机号(必填,取回密码凭证)", GameConfig.phoneNumber, 12,
                    TextField.NUMERIC));
            form.append(new TextField("重复输入手机号(同上)", GameConfig.phoneNumberConfirm, 12,
                    TextField.NUMERIC));
        }
        form.append(regionChoice);
        form.append(rememberAccountChoice);
        if (mode != 2) {
            form.append(rememberPasswordChoice);
        }
        return form;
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
        if (mailForm == null) {
            switch (id) {
                case 1:
                    mailForm = new Form("\u90ae\u4ef6");
                    contentField = new TextField("\u5185\u5bb9", "", 30, TextField.ANY);
                    nameField = new TextField("\u6536\u4fe1\u4eba(\u53d1\u4fe1\u6d88\u80171\u4e2a\u94dc\u5e01)", "", 10, TextField.ANY);
                    mailForm.append(nameField);
                    mailForm.addCommand(sendCommand);
                    break;
                default:
                    break;
            }
            mailForm.append(contentField);
            mailForm.addCommand(backCommand);
            mailForm.setCommandListener(this);
        }
        MainMidlet.display.setCurrent(mailForm);
    }

    public final void showArenaForm() {
        menuState = 0;
        if (Dialog.activeDialog != null) {
            Dialog.activeDialog = null;
        }
        if (arenaForm == null) {
            stakeField = new TextField("\u64c2\u53f0\u8d4c\u91d1", "", 9, TextField.NUMERIC);
            challengerCountField = new TextField("\u6311\u6218\u4eba\u6570", "", 1, TextField.NUMERIC);
            sloganField = new TextField("\u6807\u8bed", "", 20, TextField.ANY);
            arenaForm = new Form("\u64c2\u53f0");
            arenaForm.append(stakeField);
            arenaForm.append(challengerCountField);
            arenaForm.append(sloganField);
            arenaForm.addCommand(layoutCommand);
            arenaForm.addCommand(backCommand);
            arenaForm.setCommandListener(this);
        }
        MainMidlet.display.setCurrent(arenaForm);
    }

    public static final String[] readFormValues(Form form) {
        String values[] = null;
        int count = 0, idx = 0, i;
        int size = form.size();
        for (i = 0; i < size; i++) {
            if (form.get(i) instanceof ChoiceGroup
                    || form.get(i) instanceof TextField) {
                count++;
            }
        }
        values = new String[count];
        idx = 0;
        for (i = 0; i < size; i++) {
            Item item = form.get(i);
            if (item instanceof ChoiceGroup) {
                ChoiceGroup choice = (ChoiceGroup) item;
                if (choice.size() == 1) {
                    values[idx] = "" + choice.isSelected(0);
                } else {
                    values[idx] = "" + choice.getSelectedIndex();
                }
                idx++;
            } else if (item instanceof TextField) {
                TextField field = (TextField) item;
                values[idx] = field.getString();
                idx++;
            }
        }
        return values;
    }

    /**
     * 画布绘图事件，标准Canvas的重绘接口继承方法
     * 具备简单的异常处理
     * @param g 对应画布绘图属性，不一定是画布原始属性
     **/
    public final synchronized void paint(Graphics g) {
        try {
            graphics = g;
            if (dirty) {
                dirty = false;
                GameState.init(graphics);
            }
            dispatchAction(screenState, 4, 0);
        } catch (Exception x) {
            showErrorNote(screenState + "\u753b\u56fe\u9519\u8bef:" + x);
        }
    }

    /**
     * 游戏按键功能，对游戏发送按键事件时调用
     * 输入为Canvas的键盘输入
     * @param code int 触发的按键码
     */
    public final void keyPressed(int code) {
        pollDelay = 0;
        if (keyPrefix == 0) {
            key = mapKeyCode(getGameAction(code), code);
            if (Dialog.activeDialog == null) {
                keyPrefix = (code == KEY_STAR || code == KEY_POUND) ? (code << 8) : 0;
                keyPressTime = System.currentTimeMillis();
            }
        } else {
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
    public final synchronized void processInput() {
        int pressedKey = key;
        key = 0;
        int newState = dispatchAction(screenState, 2, pressedKey);
        String statusText = GameConfig.lastError;
        GameConfig.lastError = "";
        if (!"".equals(statusText)) {
            showErrorNote(statusText);
        }
        // A result of 0, or the current state, keeps the screen. Any other value packs the next
        // state in its low byte and an init argument in bits 8 to 15. For example, 0x20D switches
        // to state 13 and calls its phase 1 with 2. The old screen's phase 3 must run before
        // screenState changes, or the new screen's phase 3 would run instead.
        if (newState != 0 && newState != screenState) {
            dispatchAction(screenState, 3, 0); // finish prev submenu
            menuState = 0;
            screenState = newState & 0xff;
            dispatchAction(screenState, 1, newState >> 8 & 0xff);// init next menu
        }
    }

    /**
     * 游戏主循环
     */
    public final void run() {
        while (true) {
            if (screenState == 2) {
                MainMidlet.midlet.notifyDestroyed();
                break;
            }
            long frameStart = System.currentTimeMillis();
            frameCounter++;
            if (frameCounter > 5) {
                frameCounter = 0;
            }

            processInput();
            if (MainMidlet.display.getCurrent() == this) {
                repaint();
                serviceRepaints();
            }

            long currentTime = System.currentTimeMillis();
            if ((currentTime - keyPressTime) > 1500) {
                keyPrefix = 0;
            }
            sleepAtLeast(50 + frameStart - currentTime);

        }
    }

    /**
     * 休眠，至少20毫秒
     */
    private static void sleepAtLeast(long ms) {
        if (ms < 20) {
            ms = 20;
        }
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    public final String[] readStringResource(String name) {
        String strings[] = null;
        InputStream in = null;
        DataInputStream dataIn = null;

        try {
            in = getClass().getResourceAsStream(name);
            dataIn = new DataInputStream(in);

            int count = dataIn.read();
            if (count >= 0) {
                strings = new String[count];
                for (int i = 0; i < count; i++) {
                    strings[i] = dataIn.readUTF();
                }
            }
        } catch (Exception e) {
        } finally {
            GameConfig.closeQuietly(in);
        }
        return strings;
    }

    /**
     * 将按键转换为对话框选项对应的值
     * @param dispatchKey 按键码
     * @param dialog 当前对话框
     * @param keyTable 选项对应的值
     * @return 选中选项的值，取消时为 -9999
     */
    private int mapCommandKey(int dispatchKey, Dialog dialog, int keyTable[]) {
        if (dialog == null) {
            return dispatchKey;
        }
        if (dispatchKey != 65537 && dispatchKey != 65539) {
            if (dispatchKey == 65536) {
                dispatchKey = KEY_NUM5;
            }
            int optionIdx = dialog.handleKey(dispatchKey, keyState);
            if (optionIdx == -1) {
                return 0;
            }
            return keyTable[optionIdx];
        } else {
            return -9999;
        }
    }

    private void readArenaInfo(DataInputStream in) {
        if (in == null) {
            return;

        }
        String rows[] = null;
        String texts[] = null;
        try {
            if (in.available() <= 0) {
                return;
            }
            GameConfig.arenaOwnerId = in.readInt();
            // The info string is read only when an owner id is positive. If the owner is the
            // player or their partner, only the close option is offered. This branch needs
            // AppConfig.self set.
            if (GameConfig.arenaOwnerId > 0) {
                if (GameConfig.arenaOwnerId == AppConfig.self.id || (AppConfig.self.partner != null && GameConfig.arenaOwnerId == AppConfig.self.partner.id)) {
                    rows = new String[]{commonLabels[6]};
                } else {
                    rows = new String[]{commonLabels[6], "\u6311\u6218"};
                }

                String info = in.readUTF();
                texts = new String[]{info, info};
            } else {
                rows = new String[]{"\u786e\u5b9a"};
                texts = new String[]{"\u65e0\u64c2\u53f0\u4fe1\u606f"};
            }
            Dialog.activeDialog = new Dialog(rows, null, texts);
            menuState = 42;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void readChatMessage(DataInputStream in) {
        if (in == null) {
            return;

        }
        try {
            if (in.available() <= 0) {
                return;
            }
            String message = in.readUTF();
            logMessage(message);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

    private void showWarehouseUpgrade() {
        String rows[] = {
            "\u5347\u7ea7", "\u8fd4\u56de"
        };
        String texts[] = {
            "\u5347\u7ea7\u5c06\u6263\u9664\u4e00\u4e2a\u70b9\u5238,\u589e\u52a0\u4ed3\u5e93\u5bb9\u91cf5\u683c", "\u6211\u4e0d\u5347\u7ea7\u4e86!"
        };
        Dialog.activeDialog = new Dialog(rows, null, texts);
        menuState = 46;
    }

    private void showCouponMenu() {
        Dialog.activeDialog = new Dialog(couponMenuLabels, null, null);

        menuState = 47;
    }

}
