import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Each handle...Phase method is driven with phase 1 on entry, 2 per tick or key, 3 on exit and 4
 * to paint. A nonzero return from phase 2 is handed back to the caller.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
  /**
   * Passed to dialogs together with the key code.
   */
  private int keyState = 0;
  
  private GameState gameData = null;
  private int animationTick = 0;
  private boolean dirty = true;
  /**当前显示的图像*/
  private Image backBuffer = null;
  /**下次切换闪烁状态的时间*/
  private long blinkTime = 0;
  /**标志画面自动结束的时间*/
  private long autoSwitchTime = 0;
  /**闪烁文本*/
  private boolean blinkOn = false;
  /**绘图用的 Graphics*/
  private Graphics graphics;
  public static final String[] profileLabels =
  { "名称：", "派别：", "种族：", "性别：", "联盟", "部落" };
  private String[] itemNames2;
  
  private static final Command okCommand = new Command(commonLabels[0],
      Command.OK, 1);
  private static final Command cancelCommand = new Command(commonLabels[1],
      Command.CANCEL, 1);
  private static Command backCommand = new Command(commonLabels[6],
      Command.CANCEL, 1);
  
  
  Form form = null;
  
  static Form infoForm = null;
  static StringItem infoItem = null;
  static TextField inputField = null;
  static StringBuffer textBuffer = new StringBuffer();
  
	int pageIndex = 0;

	int iconStep = 0;
	int cursorX;
//	主菜单	
	int menuCursor;
	HttpClient connection = new HttpClient();
	byte[] buffer = null;
	public static int serverTime;
	public static byte battleResult;
	public static int targetId;

	int exitCode = 26;
    public static String[] cachedNames;
	public static final String appVersion;
   

    /**
     * Fields are read in the exact order the server writes them, so any read added, removed or
     * reordered shifts every later value. A negative battle result returns -1 after only three
     * fields, leaving the rest of the stream unread.
     */
    final int readBattleResponse(DataInputStream stream) throws Exception
    {
	    if (AppConfig.currentBattle != null)
	    {
	      // Cleared before anything is read, so the pending action is dropped even when the
	      // response turns out to be an error.
	      AppConfig.currentBattle.pendingAction = -1;
	    }
	    serverTime = stream.readInt();
	    battleResult = stream.readByte();
	    
	    AppConfig.battleFlags = stream.readShort();
	    if (battleResult < 0)
	    {
	      String str = "错误战斗回合:" + battleResult;
	      showError(str, null);
	      return -1;
	    }
	    /* 更新时间*/
	    GameConfig.countdown = stream.readInt() - 5000;
	    // Taken right after the countdown so that elapsed time is measured from when the response
	    // was handled.
	    GameConfig.countdownStart = System.currentTimeMillis();
	    if (MainMidlet.display.getCurrent() == infoForm)
	      appendChat("[提示]你受到袭击");
	    GameConfig.actionPoints = stream.readInt();
	    GameConfig.bonusPoints = stream.readByte();
	    AppConfig.clearAll();
	    AppConfig.readAll(stream, false, GameConfig.playerId);
	    
	    gameData.readData(stream, true);
	   
	    int mapLength;
	    // Each section has a short length prefix. A length of 0 or less skips the section and
	    // allocates nothing.
	    if ((mapLength = stream.readShort()) > 0) {
	      byte[] data = new byte[mapLength];
	      GameConfig.readFully(stream, data, 0, mapLength);
	      gameData.applyData(data);
	    }
	    
	    if ((mapLength = stream.readShort()) > 0) {
	      byte[] data = new byte[mapLength];
	      GameConfig.readFully(stream, data, 0, mapLength);
	      gameData.applyExtraData(data);
	    }

	    // read() gives one unsigned byte, 0 to 255, or -1 at end of stream. Both 0 and -1 skip the
	    // image loop.
	    if ((mapLength = stream.read()) > 0)
	    {
	      for (int i = 0; i < mapLength; i++) {
	        int imgType = (short) stream.readShort();
	        Image img = GameState.readImage( stream);
	        GameState.imageCache.put(new Integer(imgType), img);
	      }
	    }
	    // Runs after new images are added, so the cache can briefly hold more than five.
	    pruneImages(5);
	    GameConfig.applyEntries(AppConfig.entries);
	    // The stats menu trailer is optional. It is read only when bytes remain and its flag byte
	    // is positive.
	    if (stream.available() > 0 && (mapLength = stream.readByte()) > 0) {
	      Dialog.activeDialog = readStatsMenu(stream);
	    }
	    return 0;
  	}

  /**缓存中的图像超过上限时，移除不再被配置项使用的图像*/
  public final void pruneImages(int maxCount) {
	    // Images referenced by an entry with typeId from 100 to 999 are never removed. If too many
	    // are referenced, the cache stays above maxCount. For example, with maxCount 5, eight
	    // images and two referenced, unreferenced keys are dropped in enumeration order until five
	    // remain.
	    Enumeration keys = GameState.imageCache.keys();
	    Integer key;
	    nextKey:
	    while (keys.hasMoreElements()) {
	      if (GameState.imageCache.size() <= maxCount)
	        break;
	      key = (Integer) keys.nextElement();
	      for (int i2 = 0; i2 < AppConfig.entries.length; i2++) {
	        AppConfig entry;
	        if ((entry = AppConfig.entries[i2]) != null)
	          if (entry.typeId < 1000 && entry.typeId >= 100)
	          {
	            if ((key.shortValue() == entry.imageId))
	            {
	              continue nextKey;
	            }
	          }
	      }
	      GameState.imageCache.remove(key);
	    }
  }
  
  /**phase: 1 进入, 2 按键处理, 3 退出, 4 绘制*/
  public final int handleServerPhase(int phase, int key) {
	    String str;
	    byte[] data;
	    DataInputStream input;
    str = "";
    switch (phase)
    {
    case 1:
      GameConfig.resetSession();
      itemNames2 = new String[1];
      itemNames2[0] = new String("获取服务器数据");
      dirty = true;
      /*发送登录请求*/
      str = buildRequestUrl((byte) 62, GameConfig.userName, GameConfig.password);
      str = str + "&server=" + GameConfig.serverNames[GameConfig.serverIndex];
      connection.request(str);
      animationTick = 0;
      // blinkOn is reused here to record whether a nonzero key was passed on entry.
      blinkOn = (key != 0);
      break;
    case 2:
      // Checked before the dialog, so this key leaves the screen even while a dialog is shown.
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
      // Throttles polling to at most one response check per 500 ms.
      sleepAtLeast(500L);
      if ((data = connection.getResponse()) == null) break;
	    input = toStream(data);
	    int i = -1;
	    try {
	      // A positive first int is the player id. Zero or negative values are error codes handled
	      // below.
	      if ((i = input.readInt()) > 0) {
	        GameConfig.sessionId = input.readInt();
	        // Two shorts in the response are read only to advance the stream.
	        input.readShort();
	        input.readShort();
	        AppConfig.serverFlag = input.readByte();
	        str = input. readUTF();
	      }
	    } catch (Exception ex) {
	      showError(commonLabels[5], ex);
	      return 5;
	    }
	    if (i > 0) {
	      GameConfig.playerId = i;
	      String[] buttons = { commonLabels[0] };
	      String[] lines = { str };
	      // The dialog starts two line heights from the top and is 4 pixels shorter than the
	      // remaining height. With lineHeight 16 and screenHeight 208, y is 32 and the height is
	      // 172.
	      Dialog.activeDialog = new Dialog(-1, 4, -1, -1, buttons, null,
	          -1, GameConfig.lineHeight + GameConfig.lineHeight, -1, GameConfig.screenHeight - GameConfig.lineHeight - GameConfig.lineHeight - 4, lines);
	      setSoftCommands(okCommand, null);
	      dirty = true;
	      break;
	    }
	    if (i == -3) {
	      showError(cachedNames[14], null);
	    } else if (i == -9) {
	      showError("人数已满", null);
	    } else {
	      showError(commonLabels[5] + i, null);
	    }
	    return 5;
    case 3:
      if (Dialog.activeDialog != null)
      {
        Dialog.activeDialog = null;
      }
      cachedNames = null;
      itemNames2 = null;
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
	      backBuffer = GameState.loadImage("/logo" + key + ".png");
	      // Only logo 1 leads to 26. Every other logo leads to 3.
	      exitCode = (key == 1 ? 26 : 3);
	      // The logo ends on its own one second after entry if # is not pressed.
	      autoSwitchTime = (System.currentTimeMillis() + 1000L);
	      break;
	    case 2:
	      if (key == Canvas.KEY_POUND)
	      {
	        return exitCode;
	      }
	      if (System.currentTimeMillis() > autoSwitchTime)
	      {
	        return exitCode;
	      }
	      break;
	    case 3:
	      backBuffer = null;
	      break;
	    case 4:
	      graphics.setColor(16777215);
	      graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
	      if (backBuffer == null)
	        GameState.drawText(graphics, 16777215, "[logo.png]", GameConfig.centerX, GameConfig.centerY, 33);
	      else
	        graphics.drawImage(backBuffer, GameConfig.centerX,
	            GameConfig.centerY, Graphics.HCENTER | Graphics.VCENTER); 
	      break;
	    }
	    return 0;
  }
  
  /**标题画面：文字闪烁，任意键进入主菜单*/
  public final int handleSplashPhase(int phase, int key) {
		switch (phase) {
		case 1:
			this.dirty = true;
			this.backBuffer = GameState.loadImage("/t.png");
			// A zero time makes the first tick toggle at once. blinkOn starts true, so the text
			// first goes off for 200 ms, then stays on for 800 ms.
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
			// The blink state is updated before the key check, so the tick that leaves still
			// advances the timer.
			if (key != 0)
				return 5;
			break;
		case 3:
			this.backBuffer = null;
			break;
		case 4:
			GameState.resetGraphics(this.graphics);
			this.graphics.setColor(0);
			this.graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			if (this.backBuffer == null)
				GameState.drawText(this.graphics, 16777215, "/res/t.png",
						GameConfig.centerX, GameConfig.centerY,
						Graphics.HCENTER | Graphics.BOTTOM);
			else {
				this.graphics.drawImage(this.backBuffer, GameConfig.centerX, 5, 17);
			}
			if (this.blinkOn) {
				this.graphics.setColor(16777215);
				this.graphics.drawString("2007愚人节版", GameConfig.centerX, GameConfig.centerY + 20, 17);
			}

			int i = GameConfig.screenHeight;
			GameState.drawText(this.graphics, 16777215,
					"www.gamestudio.example", GameConfig.centerX, i,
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

  		// Only -1 shows a message. Any other negative value returns silently.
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
		// Case 1 falls through on purpose so that entering also clears any leftover dialog.
		case 3:
			Dialog.activeDialog = null;
			break;
		case 2:
			if (Dialog.activeDialog != null) {
				int i = Dialog.activeDialog.handleKey(key, this.keyState);

				switch (i) {
				// The result indexes the buttons built below: 0 is retry, 1 is cancel, 2 is
				// report. Retry only clears the dialog, and the next tick polls again.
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
					connection.request(url);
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

				connection.request(url);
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

			// A read failure leaves j at -1, which falls through to the generic error text and the
			// retry dialog.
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
				// A non-negative result ends the screen only for actionType 1 or 5. Any other
				// action type falls out of the switch and gets the retry dialog.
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

			// Button order must match the handleKey results checked above.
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
  	public final int handleMenuPhase(int phase, int key) {
		switch (phase) {
		case 1:
			GameConfig.refresh();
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
				// A result of 0 is treated as an empty user name, and nothing is saved.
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
			// Leaving always hands the display back to this canvas, whichever way the form was
			// closed.
			MainMidlet.display.setCurrent(this);
			this.form = null;
		}

		return 0;
	}
   
  /**激活相*/
  public final int handleActivatePhase(int phase, int key) {
		switch (phase) {
		case 1:
			// -99 marks the state as not yet received until the response sets it.
			GameConfig.accountState = -99;
			GameConfig.actionType = 5;
			Dialog.activeDialog = null;
			dirty = true;
			setSoftCommands(null, cancelCommand);

			if (!connection.isBusy()) {
				String requestUrl = new StringBuffer().append(
						GameConfig.regionUrls[GameConfig.regionIndex]).append("/servlet/h?r=")
						.append(1).append("&username=").append(
								GameConfig.escape( GameConfig
										.escape(GameConfig.userName))).append("&aID=").append(2).toString();

				this.connection.request(requestUrl);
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
									GameConfig.escape( GameConfig
											.escape(GameConfig.userName))).append("&aID=").append(2).toString();

					connection.request(url);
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

				// Response order is player id, account state, one ignored int, then the service
				// text.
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
					// A parse failure returns 0 and stays on this screen, so the next tick polls
					// again.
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
		// Cases 2 and 4 continue to the painting below. Cases 1 and 3 return before it.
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

  public final int handleMainMenuPhase(int phase, int key) {
    switch (phase)
    {
    case 1:
      HttpClient.keepSession = false;
      HttpClient.showStatus = true;
      AppConfig.clearAll();
      AppConfig.currentBattle = null;
      AppConfig.battleActive = false;
      Logger.reset();
      Logger.current = null;
      Logger.index = -1;
      Logger.subIndex = -1;
      GameConfig.selectedTarget = -1;
      GameConfig.selectedItem = -1;
      // Loaded once and kept across menu visits. The server screen sets it back to null when it
      // exits.
      if (cachedNames == null) {
        cachedNames = readStringResource("/l");
      }
      setSoftCommands(okCommand, null);
      setCommandListener(this);
      dirty = true;
      GameConfig.refresh();
      return 0;
    case 2:
      // Called on every tick with the result ignored.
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
        // The cursor wraps within 0 to 5, matching the six menu items. Adding an item means
        // changing both wrap bounds and the KEY_NUM5 switch.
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

    // Item order must match the cursor values in the KEY_NUM5 switch.
    String[] items = { cachedNames[0], cachedNames[1], "客户端充值", "短信充值/激活", cachedNames[2], cachedNames[4] };

    this.graphics.setColor(0);
    this.graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    this.graphics.setFont(GameConfig.menuFont);

    // The highlight bar is as wide as the widest item.
    int i = -1;
    for (int k = 0; k < items.length; k++) {
      if (GameConfig.menuFont.stringWidth(items[k]) > i) {
        i = GameConfig.menuFont.stringWidth(items[k]);
      }
    }

    // k is always 0, so rows are exactly lineHeight apart. With screenHeight 208 and lineHeight
    // 16, the six rows start at y 56 and step by 16.
    int k = 0;
    for (int m = 0; m < items.length; m++)
    {
      if (this.menuCursor == m)
      {
        this.graphics.setColor(11421968);
        this.graphics.fillRect(GameConfig.screenWidth / 2 - i / 2, (GameConfig.screenHeight - items.length * (k + GameConfig.lineHeight)) / 2 + m * (k + GameConfig.lineHeight), i, GameConfig.lineHeight - 1);
        this.graphics.setColor(16777215);
      }
      else {
        this.graphics.setColor(13863182);
      }
      this.graphics.drawString(items[m], GameConfig.screenWidth / 2, (GameConfig.screenHeight - items.length * (k + GameConfig.lineHeight)) / 2 + m * (k + GameConfig.lineHeight), 17);
    }

    GameState.drawText(this.graphics, 16777215, "www.gamestudio.example", GameConfig.centerX, GameConfig.screenHeight - 1, 33);
    this.graphics.drawString(appVersion, 0, 0, 20);
    return 0;
  }
  
  final int handleAboutPhase(int phase, int key) {
		String str1;
		String str2;
		switch (phase) {
		case 1:
			str1 = cachedNames[2];
			str2 = cachedNames[25];
			// Key 1 selects the SMS help text. Any other key shows the about text.
			if (key == 1) {
				str1 = "短信充值/激活";

				String str3 = new StringBuffer()
						.append("如果无法用客户端激活账号,请发送短信'ma用户名'到12345678进行激活,收费2元\n")
						.append("如果无法用客户端直接充值,请发送短信'mm用户名'到12345678充2个点券,收费2元 \n")
						.toString();
				str2 = new StringBuffer().append(str3).append("详情查看官网wap.gamestudio.example")
						.toString();
			} else {
				str2 = new StringBuffer().append(str2).append("\n\n").append(
						"关于 \n").append(cachedNames[27]).toString();
			}

			this.form = new Form(str1);
			this.form.append(str2);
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
 }
