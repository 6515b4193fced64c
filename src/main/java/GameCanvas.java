import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
	GameCanvas( int action, int state )
	{
		GameConfig.init( ( short ) 176, ( short ) 176 );
		dirty = true;
		Popup.activeDialog = null;
		gameData = new GameState();
		doIt( action, 1, state );
		pendingChoice = action;
	}


	//! 输入操作类型
    public final int doIt( int action, int type, int param )
	{
			//!! 系统提示框优先处理输入和描画
			if ( activeDialog != null && MainMidlet.display.getCurrent() == this )
			{
						switch ( type )
						{
							case 2:
									if ( param == 65536 )
									{
											param = 53;
									}
									if ( param == 42 )
									{
											activeDialog.state = 2;
									}
									if ( param == 65537 )
									{
											activeDialog = null;
											return 5;
									}
									int localState = activeDialog.handleKey( param, keyState );
									if ( localState == 0 )
									{
											activeDialog = null;
											dirty = true;
									}
									return 0;
							case 4:
									activeDialog.paint( graphics );
									return 0;
							default:
									break;
						}
			}
			try
			{
						switch ( action )
						{
							case 1:
									if ( type == 1 )
									{
											return logoIt( type, 1 );
									}
									return logoIt( type, param );
							case 2:
									return 2;
							case 3:
									return menuIt( type, param );
							case 4:
									return sonIt( type, param );
							case 5:
									return mainIt( type, param );
							case 6:
									return usrIt( type, param );
							case 7:
									return usrIt( type, param );
							case 8:
									return customIt( type, param );
							case 9:
									return setIt( type, param );
							case 10:
									return svrIt( type, param );
							case 11:
									return enterIt( type, param );
							case 12:
									return canvasIt( type, param );
							case 13:
									return checkIt( type, param );
							case 14:
									return mapIt( type, param );
							case 15:
									return gameIt( type, param );
							case 20:
									return battleIt( type, param );
							case 21:
									return buildIt( type, param );
							case 22:
									return magicIt( type, param );
							case 23:
									return attackIt( type, param );
							case 24:
									return itemIt( type, param );
							case 26:
									if ( type == 1 )
									{
											return logoIt( type, 2 );
									}
									return logoIt( type, param );
							case 28:
									return rechargeIt( type, param );
							case 29:
									return chargeIt( type, param );
							case 32:
									return itemActionIt( type, param );
							case 33:
									return activiteTimeIt( type, param );
							case 34:
									return aniIt( type, param );
							case 35:
									return defendIt( type, param );
						}
						return 2;
			}
			catch ( Exception v16 )
			{
						if ( activeDialog == null )
						{
									showError( "错误 doIt()", v16 );
						}
			}
			return 0;
    }

	//! 重新读取自身人物数据，保留位置和状态
	private void reloadSelf( DataInputStream stream ) throws Exception
	{
			byte direction = Actor.self.direction;
			byte action = Actor.self.action;
			int x = Actor.self.x;
			int y = Actor.self.y;
			byte status = Actor.self.status;
			String title = Actor.self.title;
			Vector followers = Actor.self.followers;
			Actor target = Actor.self.target;
			Actor.read( stream, true, Actor.self.id );
			Actor.readExtra( stream );
			Actor.self.direction = direction;
			Actor.self.action = action;
			Actor.self.x = x;
			Actor.self.y = y;
			Actor.self.status = status;
			Actor.self.target = target;
			Actor.self.followers = followers;
			Actor.self.title = title;
	}

	//! 发送场景中累积的变更
	final void sendChanges()
	{
			if ( Scene.changes.isEmpty() )
			{
					Scene.items.removeAllElements();
					return;
			}
			String data = GameConfig.encode( Scene.joinElements( Scene.changes.elements(), false ) );
			String request = buildRequest( ( byte ) 20, GameConfig.userId );
			String withData = new StringBuffer().append( request ).append( "&d=" ).append( data ).toString();
			String withKey = new StringBuffer().append( withData ).append( "&e=" ).append( GameConfig.sessionKey ).toString();
			String withPassword = new StringBuffer().append( withKey ).append( "&pw=" ).append( GameConfig.password ).toString();
			String url = new StringBuffer().append( withPassword ).append( "&in=" ).append( GameConfig.encode( Scene.joinVector( Scene.items ) ) ).append( "&s=" ).append( GameConfig.serverId )
					.toString();
			Scene.items.removeAllElements();
			connection.send( url );
			Scene.changes.removeAllElements();
	}

	public final void setCommands( Command left, Command right )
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

	public final void showMenuCommand()
	{
			setCommands( homeCommand, null );
	}

	private void clearCommands()
	{
			removeCommand( okCommand );
			removeCommand( cancelCommand );
			removeCommand( homeCommand );
			removeCommand( backCommand );
			leftCommand = null;
			rightCommand = null;
	}

	final void startSelection()
	{
			setCommands( okCommand, null );
			Popup.activeDialog = null;
			Popup.selectedIndex = -1;
			menuState = 8;
	}

	//! 处理场景返回的事件标志
	final int handleSceneEvents()
	{
			int flags;
			if ( ( flags = Scene.poll() ) < 0 )
			{
					return 0;
			}
			if ( ( flags & 0x10 ) != 0 )
			{
					boolean hadChanges = true;
					if ( Scene.changes.isEmpty() )
					{
							hadChanges = false;
					}
					sendChanges();
					showMenuCommand();
					menuState = 0;
					Scene.selectedIndex = -1;
					Scene.selected = null;
					Popup.activeDialog = null;
					if ( hadChanges )
					{
							return 15;
					}
					return 0;
			}
			if ( ( flags & 0x40 ) != 0 )
			{
					sendChanges();
					Scene.selectedIndex = -1;
					Scene.selected = null;
					refreshScene();
					return 0;
			}
			if ( ( flags & 2 ) != 0 )
			{
					if ( Scene.pending.size() > 0 )
					{
							String request = buildExitRequest( GameConfig.userId, serverTime );
							connection.send( request );
					}
					sendChanges();
					Scene.selectedIndex = -1;
					Scene.selected = null;
					Actor.switching = false;
					return 14;
			}
			if ( ( flags & 4 ) != 0 )
			{
					String request = buildExitRequest( GameConfig.userId, serverTime );
					connection.send( request );
					return 15;
			}
			return 0;
	}

	final int gameIt( int type, int param )
	{
			switch ( type )
			{
				case 1:
						itemNames2 = GameConfig.getTexts();
						loadState = 0;
						GameState.player = Actor.self;
						if ( !Actor.switching && !GameState.restored )
						{
								String request = buildRequest( ( byte ) 27, GameConfig.userId );
								String url = new StringBuffer().append( request ).append( "&s=" ).append( GameConfig.serverId ).toString();
								connection.send( url );
						}
						lastEvent = 0;
						if ( param == 1 && Scene.mapId != GameState.mapId )
						{
								param = 2;
						}
						switch ( param )
						{
							case 0:
									showMenuCommand();
									Popup.activeDialog = null;
									menuLabels = null;
									menuValues = null;
									menuLabels2 = null;
									itemCodes = null;
									GameConfig.selectedMenu = -1;
									GameConfig.selectedItem = -1;
									return 0;
							case 1:
									startSelection();
									return 0;
							case 2:
									showMenuCommand();
									animationTick = GameConfig.screenHeight;
									menuState = 0;
									Scene.selectedIndex = -1;
									Scene.selected = null;
									return 0;
							default:
									return 0;
						}
				case 2:
						return handleKey( param );
				case 3:
						clearCommands();
						itemNames2 = null;
						break;
				case 4:
						gameData.drawBackground( graphics );
						gameData.drawMap( graphics, ( char ) ( prevKey >> 8 ), connection.status() );
						GameState.drawHud( graphics );
						if ( Actor.unreadCount > 0 )
						{
								gameData.drawIndicator( graphics, 5408502, 7, GameConfig.topOffset + 5, 8, 7, animationTick );
						}
						//! 进入场景时上下遮罩逐渐展开
						if ( animationTick < GameConfig.screenHeight )
						{
								animationTick += 16;
								graphics.setColor( 0 );
								graphics.fillRect( 0, 0, GameConfig.screenWidth, GameConfig.halfHeight - ( animationTick >> 1 ) );
								graphics.fillRect( 0, GameConfig.halfHeight + ( animationTick >> 1 ), GameConfig.screenWidth, GameConfig.halfHeight - ( animationTick >> 1 ) + 2 );
						}
						else
						{
								animationTick++;
						}
						if ( lastEvent != 0 )
						{
								drawPopup( graphics );
								break;
						}
						gameData.drawForeground( graphics );
						if ( Popup.activeDialog != null )
						{
								Popup.activeDialog.paint( graphics );
						}
						break;
				default:
						break;
			}
			return 0;
	}


		//! 游戏数据
    private GameState gameData = null;

	  public int pendingChoice = -1;

		//! 描画用graphics对象
    private Graphics graphics;

    //! 名称定数

    public static final String[] raceNames =
				{
						"人类", "亡灵", "精灵", "牛头"
				};

    public static final String[] commonLabels =
				{
						"确认", "取消", "请稍等", "女", "男", "错误", "返回", "选单", "输入", "登出", "聊天", "上一页", "下一页"
				};


    public static final String[] profileLabels =
				{
						"名称：", "派别：", "种族：", "性别：", "联盟", "部落"
				};

    private int key = 0;
    private int keyState = 0;
    private int prevKey = 0;
    private long keyPressTime = 0;
	  public static Popup activeDialog = null;

	  private int animationTick = 0;
    private boolean dirty = true;
    private Image backBuffer = null;
    private long blinkTime = 0;
    private long autoSwitchTime = 0;
    private boolean blinkOn = false;

    private int listIndex;

	  private boolean confirming;

	  private String[] itemNames2;

	  private static final Command okCommand    = new Command( commonLabels[ 0 ], Command.OK, 1 );
	  private static final Command sendCommand  = new Command( "发送", Command.OK, 1 );
	  private static final Command layoutCommand = new Command( "摆设", Command.OK, 1 );
	  private static final Command cancelCommand = new Command( commonLabels[ 1 ], Command.CANCEL, 1 );
	  private static Command homeCommand         = new Command( commonLabels[ 7 ], Command.OK, 1 );
	  private static Command backCommand         = new Command( commonLabels[ 6 ], Command.CANCEL, 1 );
	  private static Command worldChatCommand    = new Command( "世界聊天", Command.SCREEN, 1 );
	  private static Command guildChatCommand    = new Command( "公会聊天", Command.SCREEN, 1 );
	  private static Command teamChatCommand     = new Command( "队伍聊天", Command.SCREEN, 1 );
	  private static Command localChatCommand    = new Command( "本地聊天", Command.SCREEN, 1 );
	  private static Vector chatCommands= new Vector();
	  private static Vector chatCommandLabels = new Vector();
	  private static Vector itemNames3 = new Vector();
	  private static Vector itemIds = new Vector();
	  private static Vector itemUnread = new Vector();
	  private static Command leftCommand  = null;
	  private static Command rightCommand = null;
	  private static String[] menuLabels  = null;
	  private static int[] menuValues    = null;
	  private static String[] menuLabels2 = null;
	  private static int[] itemCodes     = null;
	  private static String[] actionLabels = null;
	  private static int[] actionIds  = null;
	  static int menuState = 0;
    Form form = null;
	  static Form infoForm = null;
	  static StringItem infoItem = null;
	  static Vector chatLines   = new Vector();
	  static TextField inputField = null;
	  static String inputText  = "";
	  static StringBuffer textBuffer = new StringBuffer();

		int pageIndex = 0;
    int iconStep = 0;

    int cursorX;
    int menuCursor;

		//! 网络连接类
	  NetClient connection = new NetClient();
	  byte[] buffer = null;

    public static int serverTime = -1;
	  public static byte battleResult = -1;

    public static Vector eventQueue = new Vector();
		public static long lastInputTime = 0L;
    public static int inputKey = 0;

	  Player soundPlayer   = null;

		int lastEvent = 0;

	  public static int counter = 0;
	  public static int targetId = 0;
	  public static int counterC = -1;

    int loadState = 0;
    public static int[] equipSlots;
    public static String[] itemNames = null;
    public static String[] descList = null;

	  public static byte[] dataBlock;
	  public static int currentMapId = -1;
	  public static int currentRegion = -1;

	  private static String[] selectLabels;
	  private static int[] selectIds;
	  public static Hashtable mailTable = new Hashtable();

    public static int focusIndex = -1;
	  public static int hoverIndex = -1;
	  public static String[] entryNames = null;
	  public static String[] entryDescriptions = null;
	  public static int[] entryIds = null;
	  public static int entryCount = -1;

	  private static int[] equipIds;
	  private static byte equipFlag;
	  private static String[] bagNames;
	  private static int[] actionOptions;

	  byte[] rawData;
    int[] bagValues;

		public static short hpShort = -1;

    public static short lastSkillId = -1;

	  int activeSlot = -1;
	  int newMailCount = 0;
	  int[] extraCodes = null;

    public static int[] chatOptions = { 65536, 10794, 10808, 10800, 10801, 10802, 10803, 10804, 10805, 10806, 10807 };

	  private static boolean sessionActive = false;
    public static byte hudTheme = 0;

	  int exitCode = 26;
	  String[] chatRowMarks = new String[ 2 ];
	  public Form helpForm = null;
	  public TextField nameField = null;
	  public TextField contentField = null;
	  public Form itemForm = null;
	  public TextField amountField = null;
	  public TextField challengerField = null;
	  public TextField portField = null;
    public static byte frameCounter = 0;
	  public static String[] cachedNames = null;
	  public static final String[] mainMenuItems =
				{
						commonLabels[ 6 ],
						"查看摊位(5)",
						"收起摊位(*6)",
						"附近的人(*5)",
						"我的资料(1)",
						"聊天(##)",
						"更新(*8)","登出"
				};

	  public static final int[] mainMenuCodes =
				{
						-99, 53, 10806, 10805, 49, 8995, 10808,
						65537
				};

	  public static final int[] confirmCodes =
				{
						-99, 9974, 9973
				};

	  public static final String[] exitMenuLabels =
				{
						commonLabels[ 6 ], "擂台信息", "退擂"
				};

	  public static final String[] accountMenuLabels =
				{
						commonLabels[ 6 ], "擂台信息"
				};

	  public static final String[] commandMenu =
				{
						commonLabels[ 6 ], "邮箱", "个人信息菜单", "交友菜单", "点券", "更新(*8)", "系统设置(9)", "热键设置", "登出"
				};

	  public static final int[] systemMenuCodes =
				{
						-99, 9982, 9999, 9998, 9965, 10808, 57, 9995, 65537
				};

	  public static final String[] guildMenuLabels =
				{
						"会员名单", "公会聊天", "公会改名", "设置公告", "公告板", commonLabels[ 6 ]
				};

	  public static final int[] guildMenuCodes =
				{
						49, 50, 51, 52, 53, -99
				};

	  public static int[] friendCodes = null;

	  public static final String[] mailSubOptions =
				{
						commonLabels[ 6 ], "回复", "保护/解除保护", "删除", "删除全部"
				};

	  public static final int[] mailActions =
				{
						-99, 9988, 9985, 9987, 9986
				};

	  public static final int[] memberActions =
				{
						-999, 8995, 99, 98
				};

	  public static final int[] defaultIds = { -99, 1, 2, 3, 4, 5 };
	  public static final String[] emptyMenu = { commonLabels[ 6 ], "人物资料", "加入队伍", "邀请入队", "离开队伍(*9)", "决斗(*4)", "私聊", "查看摊位", "加为好友", "观战", "查擂" };
	  public static final int[] boardOptions =
				{
						-99, 49, 55, 57, 10809, 10804, 10806, 53, 90, 9977, 9974
				};

	  public static final String[] helpPagesA = { commonLabels[ 6 ], "更新(*8)" };
	  public static final int[] promptOptions = { -99, 10808 };
	  public static String[] cmdLabels =
				{
						"攻击(*1)", "技能(*2)", "逃跑(*3)", "防御(*4)", "物品(*5)", "移动(*6)", "*7", "*8", "*9", commonLabels[ 6 ]
				};

	  public final int[] actionCodes =
				{
						10801, 10802, 10803, 10804, 10805, 10806, 10807, 10808, 10809, -99
				};

	  public static final String[] exitOptionLabels =
				{
						"继续", commonLabels[ 10 ], "退出"
				};

	  public static final int[] exitOptionCodes =
				{
						9976, 8995, 9975
				};

	  public static final int[] levelCodes =
				{
						-99, 1, 2, 3, 4, 5
				};

	  public static final String[] bagMenuLabels =
				{
						commonLabels[ 6 ], "个人资料(1)", "随身物品(3)", "摆摊销售(*6)", "摆设擂台"
				};

	  public static final int[] bagMenuCodes =
				{
						-99, 49, 51, 10806, 9979
				};

	  public static final String[] chatMenuLabels =
				{
						commonLabels[ 6 ], "聊天(##)", "好友(7)", "公会(*7)", "婚姻", "附近的人(*5)", "离开队伍(*9)", "决斗(*4)"
				};

	  public static final int[] chatMenuCodes =
				{
						-99, 8995, 55, 10807, 9996, 10805, 10809, 10804
				};

	  public static final String appVersion = ( ( MIDlet ) MainMidlet.instance ).getAppProperty( "MIDlet-Version" );

	  public static final String[] remoteMenuLabels =
				{
						commonLabels[ 6 ], "远程仓库", "特殊物品"
				};

	  public static final int[] remoteMenuCodes =
				{
						-99, 9980, 9981
				};
}
