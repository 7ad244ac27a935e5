/*
 * Runs the front-end screens of a card game: a title prompt, a main menu with a slot slider, paged
 * help, a sound prompt, a rule-option dialog, a score view and a game mode handed to a GameCanvas
 * helper. Callers record a target with requestMode, changeMode applies it with exit and entry
 * actions, and paintMode handles GameScreen.lastKey and draws the current mode each frame.
 * Settings persist through GameScreen.writeBits and GameCanvas.decodeValue at fixed offsets shared
 * by resetSettings and saveSettings. initSprites must run before resetSettings, since loadRecords
 * reads backgroundImage, and resetSettings builds the sound clips that mode changes play. Static
 * landscape state drives screenWidth, screenHeight and mapKey.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen{

    ImageBank backgroundImage;

    ImageBank spriteSheet;

    ImageBank boardImage;

    ImageBank cursorImage;

    ImageBank titleImage;

    /**
     * Current mode switched on by paintMode; it is -1 after construction, which matches no case
     * until changeMode applies a requested mode.
     */
    static int mode;

    /**
     * Mode waiting for changeMode to apply it; -1 means no change is pending.
     */
    private static int pendingMode = -1;

    /**
     * Mode active before the last change; the help screen returns to it on its exit key.
     */
    private static int previousMode = -1;

    /**
     * When false, the next changeMode swaps modes but skips the exit and entry actions, then sets
     * the flag back to true.
     */
    private boolean firstEntry = true;

    /**
     * Frame counter whose meaning depends on the mode: the blink phase on the title, the slider
     * build-up on the menu and the arrow bob on help pages. Each mode change resets it to 0.
     */
    static int animTick;

    /**
     * Horizontal bounce of the slider arrows, moving by scrollStep each frame between -1 and 4.
     */
    static int slideOffset;

    /**
     * Set on entering mode 0, so that the first key seen in mode 2 stops the start music once.
     */
    private boolean needsInit = true;

    private boolean unused = false;

    /**
     * Grouped in threes per dialog step: entry step*3 is the question and the next two are its
     * choices, so five steps use all fifteen entries.
     */
    private String[] labels = { "\u6253\u51e0\u526f\u724c\uff1f", "\u4e24\u526f", "\u4e09\u526f", "2\u4e3a\u5e38\u4e3b\uff1f", "\u662f", "\u5426", "\u5e26\u738b\u4eae\u4e3b\uff1f", "\u662f", "\u5426", "\u7ea2\u4eae\u7ea2\u9ed1\u4eae\u9ed1", "\u662f", "\u5426", "\u65e0\u4eba\u4eae\u4e3b\u65f6\uff1f", "\u968f\u673a\u4eae\u4e3b", "\u91cd\u65b0\u53d1\u724c" };

    /**
     * Index of the current rule question, 0 to 4; once it passes 4 the dialog closes.
     */
    private int dialogStep;

    public int cursor;

    public int slot;

    /**
     * Frames the current message has been shown; 0 hides it.
     */
    private int messageTimer;

    private String message = "";

    /**
     * Line layout from TextLines.computeBreaks: element 0 is the line count, and element i+1 is
     * the character count of line i.
     */
    private byte[] messageWidths;

    private int messageDuration;

    private int messageStyle;

    private boolean messageShowing;

    /**
     * Wrap width in pixels passed to computeBreaks.
     */
    private static int lineWidth = 170;

    /**
     * Opening progress of the message banner; drawIntro raises it by 5 per frame up to its cap.
     */
    private int introSlide;

    private static int buttonOffsetX = 8;

    private static int buttonOffsetY = 5;

    public byte menuChoice;

    private TextLines helpText;

    private int helpPage;

    private int helpPageCount;

    private int helpLineCount;

    public int status;

    private int menuIndex;

    /**
     * Step added to slideOffset; its sign flips at each end of the bounce.
     */
    private int scrollStep;

    /**
     * Direction of the help-page arrow bob, +1 or -1.
     */
    private int helpScrollDir;

    /**
     * Nine tables that loadRecords fills from stream 4 of backgroundImage.
     */
    public TextTable[] records;

    /**
     * Set to 2 or 3 by the first rule question; a value of 3 skips the second question.
     */
    public int difficulty;

    private int volumeLevel;

    private int vibrateLevel;

    private GameCanvas dialog;

    /**
     * Orientation used by screenWidth, screenHeight and mapKey. Entering modes 0 and 2 clears it,
     * and entering mode 5 copies landscapeGame into it.
     */
    private static boolean landscape;

    /**
     * Stored orientation preference, persisted at offset 145 and applied to landscape only when
     * mode 5 is entered.
     */
    private static boolean landscapeGame;

    public static boolean musicEnabled;

    public static boolean vibrateEnabled;

    private static int vibrateDuration;

    private SoundClip cmdStart;

    SoundClip cmdChange;

    SoundClip cmdOk;

    SoundClip cmdRight;

    SoundClip cmdLeft;

    SoundClip cmdUp;

    SoundClip cmdSoft;

    SoundClip cmdExit;

    SoundClip cmdDown;

    SoundClip cmdAlt;

    SoundClip cmdConfirm;

/**
 * Only sets counters and defaults; images, sounds and saved settings come later from initSprites
 * and resetSettings.
 */
public MenuScreen(GameScreen screen){

    this.dialogStep = 0;

    this.cursor = 0;

    this.slot = 0;

    this.messageTimer = 0;

    this.messageDuration = 10;

    this.messageStyle = 0;

    this.messageShowing = false;

    this.introSlide = 0;

    this.menuChoice = 0;

    this.status = 0;

    this.menuIndex = 0;

    this.scrollStep = 1;

    this.helpScrollDir = 1;


    this.records = new TextTable[9];

    this.difficulty = 2;

    this.volumeLevel = 0;

    this.vibrateLevel = 0;

    mode = -1;

}

/**
 * Creates the dialog helper and the five image banks, calling close on each after construction. It
 * must run before resetSettings because loadRecords reads from backgroundImage.
 */
public final void initSprites(){

MenuScreen menuscreen = this;

    menuscreen.dialog = new GameCanvas(menuscreen);

    menuscreen.backgroundImage = new ImageBank('r', 6, 3);
    menuscreen.backgroundImage.close();

    menuscreen.titleImage = new ImageBank('b', 3, 1);
    menuscreen.titleImage.close();

    menuscreen.spriteSheet = new ImageBank('s', 98, 30);
    menuscreen.spriteSheet.close();

    menuscreen.boardImage = new ImageBank('p', 96, 30);
    menuscreen.boardImage.close();

    menuscreen.cursorImage = new ImageBank('e', 8, 10);
    menuscreen.cursorImage.close();

}

/**
 * Loads the records and the saved record, then reads offset 1. A value of 1 means settings were
 * saved, and they are decoded from their offsets; any other value applies defaults, writes them
 * back and saves. The sound clips are built last in both cases.
 */
public final void resetSettings(){

	loadRecords();

    GameScreen.loadRecord();

    MenuScreen menuscreen = this;

	int savedFlag = GameCanvas.decodeValue(1,0);

	boolean saved = savedFlag == 1;

	// First run: volume level 3 is chosen if GameScreen.volume is already above 0. Writing 1 at
	// offset 17 sends the first game start through the rule dialog, and 1 at offset 1 marks the
	// settings as saved for the next run.
	if(!saved){

	if(GameScreen.volume > 0)this.setVolumeLevel(3);else this.setVolumeLevel(0);

	this.setVibrateLevel(0);

		landscapeGame = false;

		this.difficulty = 2;

		GameBase.permanentTwos = true;

		GameBase.declareWithJoker = false;

		GameBase.jokerByColour = false;

		GameBase.noDeclarationRule = 0;

		GameScreen.writeBits(1,17,0);

		GameScreen.writeBits(1,1,0);

		GameScreen.writeBits(-1,161,0);

		for(int i = 0;i < 4;i++)
		{

			GameScreen.writeBits(-1,257,i);

		}

		GameScreen.writeBits(1,177,0);

		GameScreen.writeBits(1,177,1);

		for(int i = 0;i < 4;i++)
		{

			GameScreen.writeBits(1,321,0 + (i << 1));

			GameScreen.writeBits(1,321,1 + (i << 1));

		}

		this.saveSettings();

		GameScreen.saveRecord();

	}else{

		// Each offset read here matches one written by saveSettings.
		this.setVolumeLevel(GameCanvas.decodeValue(113,0));

		this.setVibrateLevel(GameCanvas.decodeValue(129,0));

		landscapeGame = GameCanvas.decodeValue(145,0) == 1;

		menuscreen.difficulty = GameCanvas.decodeValue(33,0);

		GameBase.permanentTwos = GameCanvas.decodeValue(49,0) == 1;

		GameBase.declareWithJoker = GameCanvas.decodeValue(65,0) == 1;

		GameBase.jokerByColour = GameCanvas.decodeValue(81,0) == 1;

		GameBase.noDeclarationRule = GameCanvas.decodeValue(97,0);

	}

	// cmdStart is played when mode 0 is entered, so resetSettings must run before the first change
	// to mode 0.
	menuscreen.cmdStart = new SoundClip(0);

	menuscreen.cmdChange = new SoundClip(101);

	menuscreen.cmdOk = new SoundClip(102);

	menuscreen.cmdRight = new SoundClip(103);

	menuscreen.cmdLeft = new SoundClip(104);

	menuscreen.cmdUp = new SoundClip(105);

	menuscreen.cmdDown = new SoundClip(106);

	menuscreen.cmdSoft = new SoundClip(107);

	menuscreen.cmdAlt = new SoundClip(11);

 	menuscreen.cmdConfirm = new SoundClip(12);

	menuscreen.cmdExit = new SoundClip(13);

}

/**
 * Calls clearSlots on all five banks; mode changes use it to drop images the next screen does not
 * draw.
 */
public final void disposeImages(){

	this.boardImage.clearSlots();

	this.backgroundImage.clearSlots();

	this.titleImage.clearSlots();

	this.spriteSheet.clearSlots();

	this.cursorImage.clearSlots();

}

/**
 * Applies a mode stored by requestMode. It remembers the old mode, clears any message, resets the
 * animation counters and stops music, then runs the exit actions for the old mode and the entry
 * actions for the new one. It does nothing when no mode is pending.
 */
public final void changeMode(){

	if(pendingMode < 0)return;

	previousMode =	mode;

	mode =	pendingMode;

	pendingMode = -1;

	if(this.messageShowing){

	this.clearMessage();

	}

	animTick = 0;

	slideOffset = 0;

	GameScreen.stopMusic();

	// A false firstEntry skips both switch blocks for this one change.
	if(!this.firstEntry){

			this.firstEntry = true;

			return;

		}

	MenuScreen menuscreen = this;

	// Leaving help mode 3 drops the help text and falls through into the disposal done for mode 8.
	switch(previousMode){

		case 3:

		this.helpText = null;

		case 8:

		this.disposeImages();

		break;

		case 5:

		this.disposeImages();

		break;

		default:

		break;

	}

	switch (mode)
	{

		default:

		break;

		// Title mode: portrait layout, fresh card states and start music, plus needsInit so that
		// the menu later stops that music.
		case 0:

		dialog.initArrays();

		landscape = false;

		this.dialog.setCardState(1,1032);

		this.dialog.setCardState(2,515);

		this.dialog.setCardState(3,1032);

		GameScreen.playMusic(this.cmdStart);

		this.needsInit = true;

		break;

		case 2:

		this.dialog.initArrays();

		this.dialog.setCardState(1,1032);

		this.dialog.setCardState(2,515);

		this.dialog.setCardState(3,1032);

		animTick = 0;

		slideOffset = 0;

		landscape = false;

		break;

		case 3:

		this.disposeImages();

		this.helpPage = 0;

		this.disposeImages();

		animTick = 0;

		slideOffset = 0;

		// The help text is stream 5 of backgroundImage, shown 12 lines per page with the page
		// count rounded up: 25 lines give 2 full pages plus 1, so 3 pages. Any exception leaves
		// the previous page values.
		try{

			menuscreen.helpPage = 0;

			menuscreen.backgroundImage.seek(5);

			menuscreen.helpText = new TextLines(menuscreen.backgroundImage.nextStream());

			menuscreen.helpLineCount = menuscreen.helpText.lineCount;

			menuscreen.helpPageCount = menuscreen.helpText.lineCount / 12;

			if(menuscreen.helpLineCount % 12 != 0)menuscreen.helpPageCount++;

			menuscreen.backgroundImage.close();

		}catch(Exception e){

		}

		break;

		case 4:

		disposeImages();

		System.gc();

		break;

		case 5:

		this.disposeImages();

		// Game mode applies the stored orientation preference to the live layout.
		setLandscape(landscapeGame);

		break;

		case 6:

		cursor = 1;

		this.dialog.menuAnimStep = 0;

		this.dialog.updateSelectionValue();

		break;

		case 7:

		// The rule dialog always starts at the first question.
		this.dialogStep = 0;

		this.showOptionPrompt();

		break;

		case 8:

		disposeImages();

this.dialog.initRound();

		break;

		case 10:

		break;

		}

	}

/**
 * Only records the request; nothing changes until changeMode runs, and a second call before then
 * replaces the first.
 */
public final void requestMode(int i){

	pendingMode = i;

    this.firstEntry = true;

	}

public final void resetIntro(){

	this.introSlide = 0;

	}

/**
 * Uses style 0, the banner that opens through drawIntro.
 */
public final void showMessage(String message,int duration){

	this.showMessageFor(message,0,duration);

	}

public final void showMessageFor(String message,int style,int duration){

	this.messageStyle = style;

	this.messageShowing = true;

	this.messageTimer = 1;

	this.message = message;

	// The message stays for the duration plus 10 frames. Style 1 draws a centred bar instead of
	// the intro banner.
	this.messageDuration = duration + 10;

	// 170 / 18 gives 9 as the third argument.
	this.messageWidths = TextLines.computeBreaks(this.message,lineWidth,lineWidth / 18);

	// Only the banner style restarts its opening animation.
	if(style == 0){

	this.introSlide = 0;

	}

}

/**
 * Hides the message and resets its duration without touching the text.
 */
public final void clearMessage(){

	this.messageTimer = 0;

	this.messageWidths = null;

	this.messageDuration = 10;

	}

/**
 * Opens a banner in steps. While introSlide is below its cap (20 in portrait, 24 in landscape), it
 * draws two end pieces 4 px per step from the centre with (introSlide*2)+1 middle pieces between
 * them, returns false and advances by 5. At the cap it draws the full banner and returns true.
 * Portrait opens through slides 0, 5, 10 and 15; landscape also passes 20, and 25 is clamped to
 * 24.
 */
public final boolean drawIntro(Graphics graphics){

	int y = landscape?74:111;

	int scaledSlide = landscape?24:20;
if (this.introSlide < scaledSlide)
	{

		this.spriteSheet.selectImage(64);

		graphics.drawImage(this.spriteSheet.image,(screenWidth() >> 1) - (this.introSlide << 2),y,24);

		this.spriteSheet.selectImage(65);

		graphics.drawImage(this.spriteSheet.image,(screenWidth() >> 1) + (this.introSlide << 2),y,20);

		this.spriteSheet.selectImage(66);

		for(int i = 0;i < (this.introSlide << 1) + 1;i++)
		{

			graphics.drawImage(this.spriteSheet.image,(screenWidth() >> 1) - (this.introSlide << 2) + (i << 2),y,20);

		}

		this.introSlide += 5;

		if(this.introSlide > scaledSlide)this.introSlide = scaledSlide;

		return false;

	}else{

		this.spriteSheet.selectImage(landscape?68:67);

		graphics.drawImage(this.spriteSheet.image,screenWidth() >> 1,y,17);

		return true;

		}

	}

/**
 * Draws the current message and advances its timer. Style 1 uses a bar centred vertically.
 * Otherwise nothing is written until drawIntro reports the banner open, and that early return also
 * keeps the timer from advancing.
 */
public final void drawMessage(Graphics graphics){
	int lineStart;
	int lineEnd;

	if(this.messageTimer <= 0)return;

	if(this.messageStyle == 1){

	this.dialog.drawBottomBar(screenWidth() >> 1,(screenHeight() - 35 - 5) / 2);

	graphics.setColor(16777215);

	graphics.drawString(this.message,screenWidth() >> 1,(screenHeight() - 35 - 5) / 2 + 8,17);

	}else if(!this.drawIntro(graphics)){

	return;

	}else{

	int yOffset = landscape?74:111;

	if(this.messageWidths[0] == 1)
	{

	drawOutlinedText(graphics,this.message,screenWidth() >> 1,yOffset + 16,17,14153727,2311530);

	}else
	{

		lineStart = 0;

		for(int i = 0;i < 2 && i < this.messageWidths[0];i++)
		{

			lineStart = (i == 0)?0:lineStart + this.messageWidths[i];

			lineEnd = ((i + 1 >= this.messageWidths[0])?this.message.length():(lineStart + this.messageWidths[i + 1]));

			if(lineEnd >= this.message.length())lineEnd = this.message.length();

			drawOutlinedText(graphics,this.message.substring(lineStart,lineEnd),screenWidth() >> 1,yOffset + i * 25 + 3,17,14153727,2311530);

			}

		}

	}

	// A duration of -1 keeps the message until clearMessage.
	if(this.messageDuration == -1)return;

	// The timer starts at 1 and is reset at messageDuration. A duration of 20 gives a
	// messageDuration of 30, so the message shows on 29 frames once the banner is open.
	this.messageTimer++;

	if(this.messageTimer >= this.messageDuration)this.messageTimer = 0;

	}

/**
 * Draws the text four times in the outline colour at each diagonal one-pixel offset, then once on
 * top in the text colour.
 */
public static void drawOutlinedText(Graphics graphics,String text,int x,int y,int anchor,int textColor,int outlineColor){

	graphics.setColor(outlineColor);

	graphics.drawString(text,x + 1,y + 1,anchor);

	graphics.setColor(outlineColor);

	graphics.drawString(text,x - 1,y + 1,anchor);

	graphics.setColor(outlineColor);

	graphics.drawString(text,x + 1,y - 1,anchor);

	graphics.setColor(outlineColor);

	graphics.drawString(text,x - 1,y - 1,anchor);

	graphics.setColor(textColor);

	graphics.drawString(text,x,y,anchor);

	}

/**
 * Walks the separator positions, drawing each segment and moving x by its width. The colour flips
 * at every separator, even for empty segments that draw nothing. For "a|b|c" with "|", "a" gets
 * colorA, "b" gets colorB and "c" gets colorA, and "abc" is returned.
 */
public final String drawColoredText(Graphics graphics,String value,int x,int y,String separator,int colorA,int colorB){

	String drawnValue = "";

	int i = value.indexOf(separator);

	// segments between separators alternate between the two colours
	int useColorA = 1;

	for(; i >= 0; i = (value = value.substring(i + 1, value.length())).indexOf(separator))
	{

		graphics.setColor(useColorA != 0?colorA:colorB);

		useColorA = useColorA == 0?1:0;

		if(i > 0)
		{

			String firstSegment = value.substring(0, i);
			graphics.drawString(firstSegment, x, y, 20);
			drawnValue = drawnValue + firstSegment;
			x += GameScreen.font.stringWidth(firstSegment);

		}

	}

	graphics.setColor(useColorA != 0?colorA:colorB);

	graphics.drawString(value, x, y, 20);

	return drawnValue + value;

	}

/**
 * Anchor 40 is BOTTOM|RIGHT, so the sprite sits 2 px inside the bottom-right corner of the 240x320
 * or 320x240 screen.
 */
public final void drawCorner(boolean rotated){

	this.spriteSheet.selectImage(16);

	GameScreen.graphics.drawImage(this.spriteSheet.image,(rotated?320:240) - 2,(rotated?240:320) - 2,40);

	}

/**
 * Per-frame handler: it reads GameScreen.lastKey for the current mode, requests mode changes and
 * draws. For every mode but 5 it then draws the message and the dialog panel, swallowing any
 * exception.
 */
public final void paintMode(Graphics graphics){

	MenuScreen menuscreen = this;
	int frame;

	paint:
	switch (mode)
	{

		case 0:
// Any lastKey other than 268435455 moves from the title to the menu.
if(GameScreen.lastKey != 268435455)
		{

		menuscreen.requestMode(2);

		}

		menuscreen.drawMenuBackground(GameScreen.graphics);

		if(animTick < 4)drawOutlinedText(GameScreen.graphics,"\u6309\u4efb\u610f\u952e\u5f00\u59cb",120,300,33,16777215,42488);

		// Cycles 0 to 7, so the prompt shows for four frames and hides for four.
		animTick = ++animTick & 7;

		break;

		case 2:
		{

		// Number of slider slots for the highlighted entry: 3 for entries 1 to 3, 2 for entry 7,
		// and 4 otherwise.
		int slotCount = menuIndex != 1 && menuscreen.menuIndex != 2 && menuscreen.menuIndex != 3?4:3;

		if(menuscreen.menuIndex == 7)slotCount = 2;

		if(menuscreen.needsInit && GameScreen.lastKey != 268435455)
		{

			GameScreen.stopMusic();

			menuscreen.needsInit = false;

		}

			// Keys are ignored until drawSlider has built the slider up to animTick 5. Moving the
			// selection resets animTick, which replays the build-up.
			if(animTick >= 5)
			{

				switch (GameScreen.lastKey)
				{

					default:

					break;

					case -5:

					case -6:

					case 53:

					GameScreen.playEffect(this.cmdOk);

					switch(menuscreen.menuIndex){

						case 0:

						case 1:

						case 2:

						// While flag 17 is still 1, a new game goes through the rule dialog first;
						// when the dialog finishes it calls gotoMode with the same menuIndex.
						if(GameCanvas.decodeValue(17,0) == 1){

						menuscreen.requestMode(7);

						}else{

					menuscreen.gotoMode(menuscreen.menuIndex);

						}

						break;

						case 3:

						menuscreen.requestMode(8);

						break;

						case 4:

						menuscreen.requestMode(7);

						break;

						case 5:

						menuscreen.menuChoice = 0;

						menuscreen.requestMode(6);

						break;

						case 6:

						menuscreen.requestMode(3);

						break;

						case 7:

						menuscreen.requestMode(9);

						break;

						case 8:

						// Settings are stored before the stop is requested.
						menuscreen.saveSettings();

						GameScreen.requestStop();

						break;

						default:

						break;

						}

					break;

					// 54 and 52 are the Canvas KEY_NUM6 and KEY_NUM4 codes.
					case 54:

					case -4:
					{

					int previousIndex = menuscreen.menuIndex;

					menuscreen.menuIndex = GameScreen.nextIndex(menuscreen.menuIndex, 9, true);

					if(previousIndex != menuscreen.menuIndex)
					{

						GameScreen.playEffect(this.cmdChange);

						}

					animTick = 0;

					break;

					}

					case 52:

					case -3:
					{

					int previousIndex = menuscreen.menuIndex;

					menuscreen.menuIndex = GameScreen.prevIndex(menuscreen.menuIndex, 9, true);

					if(previousIndex != menuscreen.menuIndex)
					{

						GameScreen.playEffect(this.cmdChange);

						}

					animTick = 0;

					break;

					}

				}

			}

			menuscreen.drawMenuBackground(graphics);

			// Maps the menu entry to a sprite frame: entries 5, 6 and 7 use frames 6, 7 and 5.
			switch (menuscreen.menuIndex)
			{

				case 0:

				case 1:

				case 2:

				case 3:

				case 4:

				case 8:

				frame = menuscreen.menuIndex;

				break;

				case 5:

				frame = 6;

				break;

				case 6:

				frame = 7;

				break;

				case 7:

				frame = 5;

				break;

				default:

				frame = 0;

				}

			menuscreen.drawSlider(graphics,260,slotCount,90,5,frame,false);

		break;

		}

		case 3:
		{

		switch(GameScreen.lastKey){

			// Returns to whichever mode opened the help screen.
			case -7:

			menuscreen.requestMode(previousMode);

			GameScreen.playEffect(this.cmdConfirm);

			break;

			case -4:

			case 54:
			{

			int previousPage = menuscreen.helpPage;

			menuscreen.helpPage = GameScreen.nextIndex(menuscreen.helpPage,menuscreen.helpPageCount, false);

			if(previousPage != menuscreen.helpPage){

			GameScreen.playEffect(this.cmdChange);

			}

			break;

			}

			case -3:

			case 52:
			{

			int previousPage = menuscreen.helpPage;

			menuscreen.helpPage = GameScreen.prevIndex(menuscreen.helpPage,menuscreen.helpPageCount, false);

			if(previousPage != menuscreen.helpPage){

			GameScreen.playEffect(this.cmdChange);

			}

			break;

			}

			default:

			break;

			}

		menuscreen.backgroundImage.selectImage(0);

		graphics.drawImage(menuscreen.backgroundImage.image, 0, 0, 20);

		graphics.setColor(16777215);

		if(menuscreen.helpPage > 0)menuscreen.dialog.drawIcon(3 + animTick,153,0);

		// Arrows appear only when there is a previous or next page, and they bob with animTick
		// between -1 and 3.
		if(menuscreen.helpPage < menuscreen.helpPageCount - 1)menuscreen.dialog.drawIcon(233 - animTick,153,1);

		int textY = 17;

		// Page p shows up to 12 lines starting at line p*12, 18 px apart from y 17.
		int startIndex = menuscreen.helpPage * 12;

		int countLines = 0;

		for(countLines = 0; countLines < 12 && startIndex < menuscreen.helpLineCount; startIndex++)
		{

			graphics.drawString(menuscreen.helpText.getLine(startIndex),20,textY,20);

			textY += 18;

			countLines++;

			}

		StringBuffer stringBuffer = new StringBuffer("- ");

		stringBuffer.append(menuscreen.helpPage + 1);

		stringBuffer.append("/");

		stringBuffer.append(menuscreen.helpPageCount);

		stringBuffer.append(" -");

		graphics.drawString(stringBuffer.toString(),120,297,17);

		if(animTick > 2)menuscreen.helpScrollDir = -1;

		if(animTick < 0)menuscreen.helpScrollDir = 1;

		animTick += menuscreen.helpScrollDir;

		menuscreen.drawCorner(false);

		break;

		}

		case 4:
		{

		menuscreen.titleImage.selectImage(0);

		graphics.drawImage(menuscreen.titleImage.image, 0, 0, 20);

		switch(GameScreen.lastKey){

			default:

			break;

			// Both branches set GameScreen.volume and then setVolumeLevel overwrites it: level 3
			// gives 255*3/5 = 153, and level 0 gives 0.
			case -7:

			GameScreen.volume = 0;

			menuscreen.requestMode(0);

			menuscreen.setVolumeLevel(0);

			break;

			case -6:

			case -5:

			case 53:

			GameScreen.volume = 255;

			menuscreen.requestMode(0);

			menuscreen.setVolumeLevel(3);

			break;

			}

drawOutlinedText(GameScreen.graphics, "\u8981\u6253\u5f00\u97f3\u6548\u5417\uff1f",120,235,17,16777215,42488);

		// Anchors 36 and 40 place the two choices in the bottom-left and bottom-right corners, 8
		// px in and 5 px up.
		drawOutlinedText(GameScreen.graphics,"\u6253\u5f00",buttonOffsetX,320 - buttonOffsetY,36,16777215,42488);

		drawOutlinedText(GameScreen.graphics,"\u5173\u95ed",240 - buttonOffsetX,320 - buttonOffsetY,40,16777215,42488);

		break;

		}

		// Game mode hands the frame to the dialog object and skips the shared message drawing at
		// the end.
		case 5:

		this.dialog.applyState();

		this.dialog.updateTimers();

		this.dialog.handleKey(GameScreen.lastKey);

		this.dialog.update();

		break;

		case 6:

		dialog.drawMenu(menuChoice);

		// The corner sprite uses landscape coordinates only for menu choice 2 while in landscape.
		drawCorner(menuChoice == 2 && landscape);

		break;

		case 7:

		// Input is read only while the panel is visible. Confirm keys fall through to store the
		// choice, 4097 and 4098 pick choice 0 or 1, and other keys leave paint without answering.
		if(dialog.visible)
		{

			switch(GameScreen.lastKey){

				case -7:

				requestMode(2);

				GameScreen.playEffect(this.cmdConfirm);

				break paint;

				case -5:

				case -6:

				case 53:

				break;

				case 4097:

				case 4098:

				// the first press only moves the selection
				if(dialog.panelChoice != GameScreen.lastKey - 4097){

				dialog.panelChoice = GameScreen.lastKey - 4097;

				// Returning here also skips the message and panel drawing at the end of paintMode
				// for this frame.
				return;

				}

				break;

				default:

				break paint;

				}

		GameScreen.playEffect(this.cmdConfirm);

		switch(dialogStep){

			case 0:

			difficulty = dialog.panelChoice == 0 ? 2 : 3;

			break;

			case 1:

			GameBase.permanentTwos = dialog.panelChoice == 0;

			break;

			case 2:

			GameBase.declareWithJoker = dialog.panelChoice == 0;

			break;

			case 3:

			GameBase.jokerByColour = dialog.panelChoice == 0;

			break;

			case 4:

			GameBase.noDeclarationRule = dialog.panelChoice;

			break;

			default:

			break;

		}

		// After storing the answer, the step advances and may skip a question. A difficulty of 3
		// skips step 1, and a false GameBase.declareWithJoker skips step 3. Past step 4 the dialog closes
		// and flag 17 is cleared, so the prompt sequence is not shown again.
		dialogStep++;

		// Example: with difficulty 2 and declareWithJoker false, the dialog visits steps 0, 1 and
		// 2, skips 3, asks 4 and closes on step 5.
		if(dialogStep == 1){

		if(difficulty == 3)dialogStep++;

		}

		if(dialogStep == 3)
		{

			if(!GameBase.declareWithJoker){

				dialogStep++;

			}

			}

		if(dialogStep > 4)
		{

		dialog.visible = false;

		GameScreen.writeBits(0,17,0);

		GameScreen.saveRecord();

		// Entry 4 only edits the rules and returns to the menu; entries 0 to 2 continue into the
		// game.
		if(menuIndex == 4){

		requestMode(2);}else{

		gotoMode(menuIndex);

			}

		}else{

			showOptionPrompt();

			}

		}

		break;

		case 8:

		this.disposeImages();

this.dialog.drawScorePanel(graphics);

		this.drawCorner(false);

		break;

		case 9:

		if(GameScreen.lastKey == -7)
		{

		GameScreen.playEffect(this.cmdConfirm);

		this.requestMode(2);

		}

		this.drawMenuBackground(graphics);

this.spriteSheet.selectImage(10);
graphics.drawImage(this.spriteSheet.image,120,207,17);
this.drawCorner(false);

		break;

		default:

		break;

		}

	if(mode != 5)
		{

			try
		{

			this.drawMessage(graphics);

			this.dialog.drawPanel();

		}catch(Exception e){}

	}

	}

/**
 * Shows the panel for dialogStep with the current rule value pre-focused, where a true focusA
 * selects the first choice. It does nothing when GameCanvas.verifyData1 returns true. Step 4 uses
 * the last three labels and focuses the first choice when noDeclarationRule is 0.
 */
private void showOptionPrompt(){

	if(GameCanvas.verifyData1())return;

	String question = labels[dialogStep * 3];

	String choiceA = labels[dialogStep * 3 + 1];

	String choiceB = labels[dialogStep * 3 + 2];
MenuScreen menuscreen = this;
	boolean focusA;

	switch(dialogStep){

		case 0:

		focusA = menuscreen.difficulty == 2;

		break;

		case 1:

		focusA = GameBase.permanentTwos;

		break;

		case 2:

		focusA = GameBase.declareWithJoker;

		break;

		case 3:

		focusA = GameBase.jokerByColour;

		break;

		case 4:

		focusA = GameBase.noDeclarationRule == 0;

		break;

		default:

		focusA = true;

		}

	this.dialog.showPanel(question,choiceA,choiceB,197,focusA);

	}

/**
 * Draws the title backdrop, three cards and overlay image 3; the title, the menu and mode 9 share
 * it.
 */
private void drawMenuBackground(Graphics graphics){

		this.titleImage.selectImage(0);

	graphics.drawImage(this.titleImage.image, 0, 0, 20);

	this.dialog.drawCard(graphics,65,48,4,0,true);

	this.dialog.drawCard(graphics,131,49,1,1,false);

	this.dialog.drawCard(graphics,100,42,0,2,false);

		this.backgroundImage.selectImage(3);

	graphics.drawImage(this.backgroundImage.image,70,41,20);

	}

/**
 * Draws frameCount slots spread over a 90 px strip centred on the screen. The slot sprite steps
 * through images 75, 76, 74 and 73, then 72 as animTick rises. From animTick 4 each slot gets an
 * 18x19 clip of image selectedFrame+32 at column i*18, and from 5 two arrows bounce outside the
 * strip. animTick stops at 5, and nothing is drawn when verifyData0 returns true.
 */
public final void drawSlider(Graphics graphics,int offsetY,int frameCount,int leftPad,int rightPad,int selectedFrame,boolean rotated){

	if(GameCanvas.verifyData0())return;
	int startX = (((rotated)?screenWidth():240) - 90) / 2;

	int frameY = 0;

	for(int i = 0;i < frameCount;i++)
	{

		switch(animTick){

			case 0:

			this.spriteSheet.selectImage(75);

			break;

			case 1:

			this.spriteSheet.selectImage(76);

			break;

			case 2:

			this.spriteSheet.selectImage(74);

			break;

			case 3:

			this.spriteSheet.selectImage(73);

			break;

			default:

			this.spriteSheet.selectImage(72);

		}

		// For 4 slots in portrait, startX is 75 and the slot centres fall at 86, 108, 130 and 152
		// (90/8 = 11 and 90/4 = 22).
		int frameLeft = startX + 90 / (frameCount << 1) + i * (90 / frameCount);

		graphics.drawImage(this.spriteSheet.image,frameLeft,offsetY,17);

		if(animTick > 3)
		{

			this.spriteSheet.selectImage(selectedFrame + 32);

			drawClipped(this.spriteSheet.image,frameLeft - 9,offsetY + 2,i * 18,frameY,18,19);

			}

		}

	if(animTick >= 5)
	{

		this.spriteSheet.selectImage(77);

		graphics.drawImage(this.spriteSheet.image,startX - 5 + slideOffset,offsetY + 4,24);

		GameScreen.drawMirrored(this.spriteSheet.image,startX + 90 + 5 - slideOffset,offsetY + 4,20);

		slideOffset += scrollStep;

		if(slideOffset > 3)scrollStep = -1;

		if(slideOffset < 0)scrollStep = 1;

		}

	animTick++;

	if(animTick > 5)animTick = 5;

	}

/**
 * Records the menu entry as status. Entries 0 to 2 start the game in mode 5; other values only set
 * status.
 */
private void gotoMode(int frame){

	this.status = frame;

	switch(this.status){

	case 0:

	requestMode(5);

	break;

	case 1:

	requestMode(5);

	break;

	case 2:

	requestMode(5);

	}

	}

/**
 * Clips to the destination rectangle and shifts the image so that point (srcX, srcY) lands at
 * (destX, destY), then restores a full-screen clip sized for the current orientation.
 */
public static void drawClippedImage(Graphics graphics,Image image,int destX,int destY,int srcX,int srcY,int width,int height){

	graphics.setClip(destX,destY,width,height);

	graphics.drawImage(image,destX - srcX,destY - srcY,20);

	graphics.setClip(0,0,screenWidth(),screenHeight());

	}

public static void drawClipped(Image image,int destX,int destY,int srcX,int srcY,int width,int height){

	GameScreen.graphics.setClip(destX,destY,width,height);

	GameScreen.graphics.drawImage(image,destX - srcX,destY - srcY,20);

	GameScreen.graphics.setClip(0,0,screenWidth(),screenHeight());

	}

/**
 * The anchor bits follow Graphics: RIGHT 8 and BOTTOM 32 move the origin left or up by the full
 * size, and HCENTER 1 and VCENTER 2 move it by half. With anchor 40 at (232, 315) and a 20x10
 * region, the clip starts at (212, 305).
 */
public static void drawAnchored(Image image,int x,int y,int srcX,int srcY,int width,int height,int anchor){

	int drawX = x;

	int drawY = y;

	if((anchor & 8) == 8)drawX -= width;

	if((anchor & 32) == 32)drawY -= height;

	if((anchor & 1) == 1)drawX -= width >> 1;

	if((anchor & 2) == 2)drawY -= height >> 1;

	GameScreen.graphics.setClip(drawX,drawY,width,height);

	GameScreen.graphics.drawImage(image,drawX - srcX,drawY - srcY,20);

	GameScreen.graphics.setClip(0,0,screenWidth(),screenHeight());

	}

/**
 * Clips to the rectangle at (srcX, srcY) and draws the mirrored image there; the clip is then
 * reset to a fixed 240x320.
 */
public static void drawClippedTiled(Graphics graphics,Image image,int srcX,int srcY,int drawX,int drawY,int halfWidth,int screenHeight){

	graphics.setClip(srcX,srcY,halfWidth,screenHeight);

	GameScreen.drawMirrored(image,srcX,srcY - drawY,20);

	graphics.setClip(0,0,240,320);

	}

/**
 * In landscape, -1 or KEY_NUM2 becomes KEY_NUM4, -2 or KEY_NUM8 becomes KEY_NUM6, -3 or KEY_NUM4
 * becomes KEY_NUM8, and -4 or KEY_NUM6 becomes KEY_NUM2. Other codes, and every code in portrait,
 * pass through unchanged.
 */
public static int mapKey(int keyCode){

	if(!landscape)return keyCode;

	switch(keyCode){

	case -1:

	case 50:

	return 52;

	case -2:

	case 56:

	return 54;

	case -3:

	case 52:

	return 56;

	case -4:

	case 54:

	return 50;

	default:

	break;

	}

	return keyCode;

	}

/**
 * Skips one byte of stream 4, then fills each of the nine tables in order. Any exception stops
 * loading silently and leaves the remaining entries null.
 */
private void loadRecords(){
	
	try
	{

		int i = 0;

		DataInputStream inputStream;

		(inputStream = this.backgroundImage.seek(4)).readByte();

		for(i = 0;i < this.records.length;i++)
		{

			this.records[i] = new TextTable();

			this.records[i].load(inputStream);

			}

		inputStream.close();

	}catch(Exception e){

	}

}

public static int textWidth(String text){

	return GameScreen.font.stringWidth(text);

	}

/**
 * The dimensions follow landscape, swapping 240x320 for 320x240.
 */
public static int screenWidth(){

	if(landscape)return 320;

	return 240;

	}

public static int screenHeight(){

	if(landscape)return 240;

	return 320;

	}

/**
 * Writes each setting at its own offset and saves; resetSettings reads them back from the same
 * offsets.
 */
private void saveSettings(){
MenuScreen menuscreen = this;

	GameScreen.writeBits(volumeLevel,113,0);

	GameScreen.writeBits(vibrateLevel,129,0);

	GameScreen.writeBits(landscapeGame?1:0,145,0);

	GameScreen.writeBits(this.difficulty,33,0);

	GameScreen.writeBits(GameBase.permanentTwos?1:0,49,0);

	GameScreen.writeBits(GameBase.declareWithJoker?1:0,65,0);

	GameScreen.writeBits(GameBase.jokerByColour?1:0,81,0);

	GameScreen.writeBits(GameBase.noDeclarationRule,97,0);

	GameScreen.saveRecord();

}

/**
 * This sets both landscapeGame and landscape to the same value, so the two stay linked.
 */
public static void setLandscape(boolean value){

	landscapeGame = value;

	landscape = landscapeGame;

	}

public static int getVibrateDuration(){

	return vibrateDuration;

}

public final boolean isLandscape(){

	return landscape;

	}

public final boolean isLandscapeGame(){

	return landscapeGame;

	}

/**
 * Unlike setLandscape, this leaves landscape alone, so the change shows on the next entry into
 * mode 5.
 */
public final void setLandscapeGame(boolean enabled){

	landscapeGame = enabled;

	}

public final int getVolumeLevel(){

	return volumeLevel;

	}

/**
 * Maps levels 0 to 5 onto 0 to 255 with integer division; level 3 gives 153.
 */
public final void setVolumeLevel(int volume){

	this.volumeLevel = volume;

	GameScreen.volume = 255*this.volumeLevel / 5;

	}

public final int getVibrateLevel(){

	return vibrateLevel;

	}

public final void setVibrateLevel(int level){

	this.vibrateLevel = level;

	// Levels other than 0 to 2 change nothing except the stored level. Level 0 leaves vibrateDuration
	// unchanged.
	switch(this.vibrateLevel){

		case 0:

		vibrateEnabled = false;

		break;

		case 1:

		vibrateEnabled = true;

		vibrateDuration = 10;

		break;

		case 2:

		vibrateEnabled = true;

		vibrateDuration = 50;

		}

	}

public static void dispatchCommand(SoundClip cmd){

	GameScreen.playEffect(cmd);

	}

static {

// Starts in landscape, but entering mode 0 or 2 switches to portrait. vibrateDuration stays 5
// until level 1 or 2 is chosen.
landscape = true;

landscapeGame = false;

musicEnabled = true;

vibrateEnabled = true;

vibrateDuration = 5;

	}

}
