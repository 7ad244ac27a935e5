/*
 * Runs a four-seat card game round by round, from drawing cards and declaring trump through
 * burying the bottom, trick play, scoring and level-ups, and also draws the settings/in-game menu,
 * a two-choice panel and the record screen. applyState starts a game and startRound deals a fresh
 * deck; from then on round.phase moves DEAL → BURY → PLAY → RESULT through endDeal, bury and
 * finishRound. handleKey moves the human seat 0, update lets a computer seat act when its wait
 * reaches zero and then draws, and updateTimers counts down waits, speech and the end-of-trick
 * pause. All of these share round (phase, pending seat, trick count, bid, score), the hands/counts
 * arrays and the power/cls tables, which setPowers rebuilds whenever the trump or level changes.
 * initArrays and setCardState must run before startRound, because turnTo reads pace.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

// 牌局本身: 抓牌, 亮主, 扣底, 出牌, 计分升级; 以及菜单用到的面板, 设置列表和战绩
public final class GameCanvas {

    /**
     * Rank index 0..12, where index 0 is "2"; a team level L is shown as RANKS[L - 1], and
     * levelRank indexes this array the same way.
     */
    static final String[] RANKS = { "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A" };
    /**
     * Indexed by the suit part of a card code (code / 13); jokers give 4 there and are drawn
     * separately, so they never reach this array.
     */
    static final String[] SUITS = { "\u2660", "\u2665", "\u2663", "\u2666" };
    /**
     * Seat order is self, next, opposite, previous; also the fallback name when a character record
     * has no usable title.
     */
    static final String[] SEATS = { "自己", "下家", "对家", "上家" };
    /**
     * A row code taken from MENU_ROWS or GAME_ROWS indexes this; codes 0..2 are the adjustable
     * settings and also index values.
     */
    private static final String[] LABELS = { "音量", "振动", "横屏", "继续游戏", "帮助", "返回主菜单" };
    private static final String[] VIBRATE = { "关", "弱", "强" };
    private static final byte[] MENU_ROWS = { 0, 1, 2 };
    private static final byte[] GAME_ROWS = { 3, 0, 1, 4, 5 };
    /**
     * Hands and tricks step cards by 12 px, so each card but the last shows only a 12 px strip.
     */
    static final int CARD_W = 20, CARD_H = 32;
    /**
     * Values of round.phase, entered in this order by startRound, endDeal, bury and finishRound.
     */
    static final int DEAL = 1, BURY = 2, PLAY = 3, RESULT = 4;

    private MIDlet midlet;
    private MenuScreen menu;

    /**
     * While true, update stops dealing and computer turns, and handleKey only closes the panel.
     */
    public boolean visible;
    public int panelChoice;
    private String[] panelText;
    /**
     * MenuScreen.mode recorded by showPanel, so the panel is ignored after the mode changes.
     */
    private int panelY, panelMode;

    /**
     * Bit 2 of this counter flips every 4 frames, which alternates the highlight colour of the
     * selected menu row.
     */
    public int menuAnimStep;
    /**
     * Volume 0..5, vibration 0..2, landscape 0/1; filled by updateSelectionValue and clamped by
     * drawMenu.
     */
    private int[] values = new int[3];
    /**
     * Per-seat packed wait range; null until initArrays runs.
     */
    private int[] pace;

    /**
     * Off-screen 320x240 image for landscape drawing, created on first use and reused after that.
     */
    private Image turned;
    private Graphics screen;

    // 牌局: 牌码 = 花色 * 13 + 点数, 52 小王, 53 大王
    boolean inGame;
    GameState round = new GameState();
    /**
     * Indexed by team (seat & 1); level 1 plays twos, and a level above 13 ends the game.
     */
    int[] levels = { 1, 1 };
    /**
     * Seat that deals the next round; -1 means undecided, which is the case for a new game and
     * after a finished game has been saved.
     */
    int dealer = -1;
    /**
     * levelRank is a RANKS index; declarer is -1 until someone declares; dealt is the next deck
     * index; winner is the seat currently taking the trick; pause counts frames until collect;
     * idle and drawWait count frames spent waiting for the player.
     */
    int decks, levelRank, declarer, dealt, winner, handCursor, pause, idle, drawWait, bottomCount;
    /**
     * Holds codes 0..53, repeated once per deck; the last bottomCount entries form the bottom and
     * are never drawn.
     */
    int[] deck;
    /**
     * Each row has room for the bottom as well, but only the first counts[s] entries are live.
     */
    int[][] hands;
    int[] counts = new int[4];
    /**
     * Cards each seat has played in the current trick; null until that seat plays.
     */
    int[][] trick = new int[4][];
    /**
     * Parallel to the slots of hands[0] and cleared after each successful bury or play.
     */
    boolean[] picked;
    /**
     * Both tables are indexed by card code and rebuilt by setPowers.
     */
    int[] power = new int[54];
    int[] cls = new int[54];
    private int[] wait = new int[4];
    /**
     * Packs round.bid << 6 | bestDeclaration(0) for the last offer shown to the player, so the
     * same offer is not shown twice.
     */
    private int offered;
    /**
     * After a round: {attackers' score, bottom points, winning team, levels gained, next dealer};
     * null otherwise.
     */
    int[] result;
    private String[] speech = new String[4];
    private int[] speechTimer = new int[4];

    /**
     * Stores only the MIDlet, which start() casts to Gamelet; every other method needs the menu
     * set by the other constructor.
     */
    public GameCanvas(MIDlet midlet, int unused) {
        this.midlet = midlet;
    }

    public GameCanvas(MenuScreen menu) {
        this.menu = menu;
    }

    public final void start() {
        ((Gamelet) this.midlet).showGame();
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * The name resolves relative to owner's class, and the call gives null when no such resource
     * exists.
     */
    public static InputStream openResource(Class owner, String name) {
        return owner.getResourceAsStream(name);
    }

    // 按字段的字节数做符号扩展, 写入的 -1 读回仍是 -1
    public static int decodeValue(int field, int slot) {
        // The low nibble of field is the byte width; for a one-byte field, shift is 24, so a
        // stored 0xFF comes back as 255 << 24 >> 24 = -1.
        int shift = 32 - ((field & 0xF) << 3);
        return GameScreen.readBits(field, slot) << shift >> shift;
    }

    /**
     * True when the one-byte value at field 1, slot 0 is not 1, or when reading it throws.
     */
    public static boolean verifyData0() {
        try {
            return decodeValue(1, 0) != 1;
        } catch (Exception ex) {
            return true;
        }
    }

    /**
     * True when verifyData0 fails, or when field 33, slot 0 holds neither 2 nor 3.
     */
    public static boolean verifyData1() {
        if (verifyData0()) {
            return true;
        }
        int stored = decodeValue(33, 0);
        return stored != 2 && stored != 3;
    }

    /**
     * For jokers, suit is 4 and rank is 0 (small) or 1 (big), which is exactly what code % 13 and
     * code / 13 give for codes 52 and 53.
     */
    public final void drawCard(Graphics g, int x, int y, int rank, int suit, boolean faceUp) {
        g.setColor(faceUp ? 0xFFFFFF : 0x3050B0);
        g.fillRoundRect(x, y, CARD_W, CARD_H, 5, 5);
        g.setColor(0x202020);
        g.drawRoundRect(x, y, CARD_W, CARD_H, 5, 5);
        if (!faceUp) {
            return;
        }
        // Hearts (1), diamonds (3) and the big joker are drawn red; all other cards are drawn
        // black.
        g.setColor(suit == 1 || suit == 3 || suit == 4 && rank == 1 ? 0xD00000 : 0);
        // Anchor 20 is TOP|LEFT, so the rank and suit sit in the card's top-left corner.
        g.drawString(suit == 4 ? (rank == 0 ? "小" : "大") : RANKS[rank], x + 1, y + 1, 20);
        g.drawString(suit == 4 ? "王" : SUITS[suit], x + 1, y + 14, 20);
    }

    /**
     * focusA chooses whether the first choice (panelChoice 0) starts selected.
     */
    public final void showPanel(String question, String choiceA, String choiceB, int y, boolean focusA) {
        this.panelText = new String[] { question, choiceA, choiceB };
        this.panelY = y;
        this.panelChoice = focusA ? 0 : 1;
        this.visible = true;
        this.panelMode = MenuScreen.mode;
    }

    // 面板只在打开它的模式里显示和接键
    public final void drawPanel() {
        if (!this.visible || MenuScreen.mode != this.panelMode) {
            return;
        }
        // Left (-3 or '4') selects the first choice and right (-4 or '6') the second; confirming
        // is done in handleKey.
        switch (MenuScreen.mapKey(GameScreen.lastKey)) {
            case -3:
            case 52:
                this.panelChoice = 0;
                MenuScreen.dispatchCommand(this.menu.cmdLeft);
                break;
            case -4:
            case 54:
                this.panelChoice = 1;
                MenuScreen.dispatchCommand(this.menu.cmdRight);
                break;
        }
        Graphics g = GameScreen.graphics;
        // The box is 190 px wide and centred; its two buttons are centred 45 px either side of the
        // middle.
        int x = MenuScreen.screenWidth() >> 1;
        g.setColor(0x1A3A5A);
        g.fillRect(x - 95, this.panelY, 190, 62);
        g.setColor(0xFFFFFF);
        g.drawRect(x - 95, this.panelY, 190, 62);
        g.drawString(this.panelText[0], x, this.panelY + 8, 17);
        for (int i = 0; i < 2; i++) {
            int cx = x - 45 + i * 90;
            g.setColor(i == this.panelChoice ? 0xF0C040 : 0x1A3A5A);
            g.fillRect(cx - 38, this.panelY + 32, 76, 22);
            g.setColor(i == this.panelChoice ? 0 : 0xFFFFFF);
            g.drawString(this.panelText[i + 1], cx, this.panelY + 36, 17);
        }
    }

    /**
     * dir 0 puts the tip at x with the base 7 px to the right, so the triangle points left; any
     * other dir points it right.
     */
    public final void drawIcon(int x, int y, int dir) {
        int d = dir == 0 ? 7 : -7;
        GameScreen.graphics.fillTriangle(x, y, x + d, y - 7, x + d, y + 7);
    }

    /**
     * Draws a rounded bar 10 px narrower than the screen on each side, centred on x.
     */
    public final void drawBottomBar(int x, int y) {
        int w = MenuScreen.screenWidth() - 20;
        GameScreen.graphics.setColor(0x202838);
        GameScreen.graphics.fillRoundRect(x - (w >> 1), y, w, 35, 10, 10);
    }

    /**
     * Must run before setCardState and before any round starts, because turnTo reads pace.
     */
    public final void initArrays() {
        this.pace = new int[4];
    }

    // 高字节为最少, 低字节为最多等待帧数
    public final void setCardState(int seat, int range) {
        // For example, 0x0A14 gives a random wait between 10 and 20 frames before that seat acts.
        this.pace[seat] = range;
    }

    /**
     * Must be called before drawMenu shows values, or the rows show zeros instead of the saved
     * settings.
     */
    public final void updateSelectionValue() {
        this.values[0] = this.menu.getVolumeLevel();
        this.values[1] = this.menu.getVibrateLevel();
        this.values[2] = this.menu.isLandscapeGame() ? 1 : 0;
    }

    // 模式 6: 系统设置 (menuChoice 0) 或游戏中的菜单 (menuChoice 2)
    public final void drawMenu(int menuChoice) {
        byte[] rows = menuChoice == 2 ? GAME_ROWS : MENU_ROWS;
        // menu.cursor is 1-based, while row indexes rows from 0; up and down wrap around the ends
        // of the list.
        int row = this.menu.cursor - 1;
        int code = rows[row];
        int key = MenuScreen.mapKey(GameScreen.lastKey);
        switch (key) {
            case -1:
            case 50:
                this.menu.cursor = GameScreen.prevIndex(row, rows.length, true) + 1;
                MenuScreen.dispatchCommand(this.menu.cmdUp);
                break;
            case -2:
            case 56:
                this.menu.cursor = GameScreen.nextIndex(row, rows.length, true) + 1;
                MenuScreen.dispatchCommand(this.menu.cmdDown);
                break;
            case -3:
            case 52:
            case -4:
            case 54:
                // Only codes 0..2 change on left/right. For example, volume 5 plus right gives 6,
                // which is clamped back to 5; vibration is capped at 2 and landscape at 1.
                if (code < 3) {
                    int value = this.values[code] + (key == -3 || key == 52 ? -1 : 1);
                    this.values[code] = Math.max(0, Math.min(code == 0 ? 5 : code == 1 ? 2 : 1, value));
                    if (code == 0) {
                        this.menu.setVolumeLevel(this.values[0]);
                    } else if (code == 1) {
                        this.menu.setVibrateLevel(this.values[1]);
                        // Vibrates at the new level so the player feels the choice.
                        vibrate();
                    } else {
                        this.menu.setLandscapeGame(this.values[2] == 1);
                    }
                    MenuScreen.dispatchCommand(this.menu.cmdChange);
                }
                break;
            case -5:
            case -6:
            case 53:
                // Fire on "continue" goes to mode 5, on "help" to mode 3, and on "return" clears
                // inGame so the next applyState starts a new game.
                if (code == 3) {
                    this.menu.requestMode(5);
                } else if (code == 4) {
                    this.menu.requestMode(3);
                } else if (code == 5) {
                    this.inGame = false;
                    this.menu.requestMode(2);
                }
                MenuScreen.dispatchCommand(this.menu.cmdOk);
                break;
            case -7:
                // The right soft key goes back to the game from the in-game menu, and to mode 2
                // from system settings.
                this.menu.requestMode(menuChoice == 2 ? 5 : 2);
                MenuScreen.dispatchCommand(this.menu.cmdConfirm);
                break;
        }
        Graphics g = begin();
        int w = MenuScreen.screenWidth();
        int h = MenuScreen.screenHeight();
        g.setColor(0x183048);
        g.fillRect(0, 0, w, h);
        MenuScreen.drawOutlinedText(g, menuChoice == 2 ? "游戏菜单" : "系统设置", w >> 1, 20, 17, 0xFFFFFF, 0x00A5F8);
        for (int i = 0; i < rows.length; i++) {
            // Centres the block of rows: with 5 rows the first sits 75 px above the middle and
            // each row is 30 px lower.
            int y = (h >> 1) - rows.length * 15 + i * 30;
            int c = rows[i];
            if (i == row) {
                g.setColor((this.menuAnimStep & 4) == 0 ? 0x3070A0 : 0x2A6090);
                g.fillRect(20, y - 4, w - 40, 24);
            }
            g.setColor(0xFFFFFF);
            g.drawString(LABELS[c], 30, y, 20);
            if (c < 3) {
                // Vibration is shown with the VIBRATE words and landscape as on/off, both drawn
                // right-aligned (anchor 24, TOP|RIGHT).
                String value = c == 0 ? String.valueOf(this.values[0]) : c == 1 ? VIBRATE[this.values[1]] : this.values[2] == 1 ? "开" : "关";
                g.drawString("< " + value + " >", w - 30, y, 24);
            }
        }
        // The left soft key label appears only in the in-game menu.
        softKeys(g, menuChoice == 2 ? "确定" : "", "返回");
        this.menuAnimStep++;
        end();
    }

    private void softKeys(Graphics g, String left, String right) {
        int h = MenuScreen.screenHeight();
        // Anchors 36 (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT) pin the labels to the bottom corners.
        MenuScreen.drawOutlinedText(g, left, 8, h - 5, 36, 0xFFFFFF, 0x00A5F8);
        MenuScreen.drawOutlinedText(g, right, MenuScreen.screenWidth() - 8, h - 5, 40, 0xFFFFFF, 0x00A5F8);
    }

    // 横屏时画到 320x240 的图上, end() 再把它转四分之一圈画到屏幕上
    private Graphics begin() {
        // Saves the real graphics first, so that end() can tell whether drawing was redirected and
        // can put it back.
        this.screen = GameScreen.graphics;
        if (this.menu.isLandscape()) {
            if (this.turned == null) {
                this.turned = Image.createImage(320, 240);
            }
            GameScreen.graphics = this.turned.getGraphics();
            GameScreen.graphics.setFont(GameScreen.font);
        }
        return GameScreen.graphics;
    }

    private void end() {
        // Every begin() must be followed by end(); otherwise GameScreen.graphics stays pointed at
        // the off-screen image.
        if (GameScreen.graphics != this.screen) {
            GameScreen.graphics = this.screen;
            GameScreen.drawTransformed(this.turned, 0, 0, Sprite.TRANS_ROT90);
        }
    }

    private void vibrate() {
        if (MenuScreen.vibrateEnabled) {
            // Does nothing unless MenuScreen.vibrateEnabled is set.
            Display.getDisplay(Gamelet.instance).vibrate(MenuScreen.getVibrateDuration());
        }
    }

    // 读出存档的战绩: 下一庄家和两队级别
    public final void initRound() {
        this.result = null;
        // Reads -1 after a finished game, because finishRound saves -1 then, and this leaves the
        // dealer undecided.
        this.dealer = decodeValue(161, 0);
        this.levels[0] = decodeValue(177, 0);
        this.levels[1] = decodeValue(177, 1);
    }

    public final void drawScorePanel(Graphics g) {
        int w = MenuScreen.screenWidth();
        int h = MenuScreen.screenHeight();
        String[] lines;
        // Mode 8 shows the record as a standalone screen, where the right soft key returns to mode
        // 2; otherwise the panel is drawn over the table.
        if (MenuScreen.mode == 8) {
            g.setColor(0x183048);
            g.fillRect(0, 0, w, h);
            if (GameScreen.lastKey == -7) {
                MenuScreen.dispatchCommand(this.menu.cmdConfirm);
                this.menu.requestMode(2);
            }
        }
        g.setColor(0x102030);
        g.fillRect(14, 40, w - 28, h - 80);
        g.setColor(0xFFFFFF);
        g.drawRect(14, 40, w - 28, h - 80);
        String standing = "我方 " + levelName(this.levels[0]) + "  对方 " + levelName(this.levels[1]);
        if (this.result == null) {
            lines = new String[] { "战绩", standing, "庄家：" + (this.dealer < 0 ? "未定" : SEATS[this.dealer]) };
        } else {
            int[] r = this.result;
            // up is 0 when the attackers score from 2t up to just under 3t; then the attackers
            // take the deal without gaining a level.
            String change = r[3] == 0 ? "闲家上台" : (r[2] == 0 ? "我方" : "对方") + "升" + r[3] + "级";
            lines = new String[] { "本局结果", "闲家得分：" + r[0], "底牌" + (r[1] > 0 ? "得分：" + r[1] : ""), "", "", change, standing,
                    this.round.finished ? (r[2] == 0 ? "游戏结束，我方获胜！" : "游戏结束，对方获胜！") : "下一庄家：" + SEATS[r[4]] };
            // Bottom cards overlap by 14 px and sit in the two blank rows; for 6 cards the span is
            // 5 × 14 + 20 = 90 px, starting at w/2 - 45 so the fan is centred.
            for (int i = 0; i < this.bottomCount; i++) {
                drawCard(g, (w >> 1) - this.bottomCount * 7 - 3 + i * 14, 118, this.round.cards[i] % 13, this.round.cards[i] / 13, true);
            }
            softKeys(g, "继续", "菜单");
        }
        for (int i = 0; i < lines.length; i++) {
            g.setColor(i == 0 ? 0xF0C040 : 0xFFFFFF);
            g.drawString(lines[i], w >> 1, 50 + i * 22, 17);
        }
    }

    // ---- 模式 5: 牌局. 座位 0 自己 (下), 1 下家 (右), 2 对家 (上), 3 上家 (左); 0 和 2 一队 ----

    public final void applyState() {
        // Only the first call after inGame is cleared starts a game; later calls keep the round in
        // progress.
        if (!this.inGame) {
            this.inGame = true;
            // Status 1 continues from the saved record; any other status starts with both teams at
            // level 1 and no dealer.
            if (this.menu.status == 1) {
                initRound();
            } else {
                this.dealer = -1;
                this.levels[0] = this.levels[1] = 1;
            }
            startRound();
        }
    }

    public final void updateTimers() {
        for (int s = 0; s < 4; s++) {
            if (this.wait[s] > 0) {
                this.wait[s]--;
            }
            if (this.speechTimer[s] > 0) {
                this.speechTimer[s]--;
            }
        }
        // When the end-of-trick pause reaches zero, the trick is scored and cleared in collect.
        if (this.pause > 0 && --this.pause == 0) {
            collect();
        }
        int phase = this.round.phase;
        // idle counts only while it is the player's turn, with no panel open and no pause;
        // drawWait adds only the dealing frames and feeds drawTitle.
        if ((phase == DEAL || phase == PLAY) && this.round.pending == 0 && !this.visible && this.pause == 0) {
            this.idle++;
            if (phase == DEAL) {
                this.drawWait++;
            }
            // 你太慢时电脑催促: 先 "快点啊！", 再 "真急人！"
            if (this.idle == 60 || this.idle == 120) {
                // idle / 60 - 1 gives phrase 0 at 60 frames and phrase 1 at 120; the urging seat
                // is picked at random among the computer seats.
                say(GameScreen.randomRange(1, 3), this.idle / 60 - 1, "");
            }
        }
    }

    public final void handleKey(int key) {
        key = MenuScreen.mapKey(key);
        boolean fire = key == -5 || key == 53;
        // The right soft key always opens the in-game menu, even while the panel is up.
        if (key == -7) {
            this.menu.menuChoice = 2;
            this.menu.requestMode(6);
            MenuScreen.dispatchCommand(this.menu.cmdSoft);
            return;
        }
        if (this.visible) {
            if (fire || key == -6) {
                this.visible = false;
                if (this.panelChoice == 0) {
                    // offered holds the suit in bits 0..2 and the card count in bits 3..5, as
                    // packed by bestDeclaration.
                    declare(0, this.offered & 7, this.offered >> 3 & 7);
                }
            }
            return;
        }
        int n = this.counts[0];
        switch (this.round.phase) {
            case DEAL:
                // The player draws only on their own turn, and only while undealt cards remain
                // outside the bottom.
                if (fire && this.round.pending == 0 && this.dealt < this.deck.length - this.bottomCount) {
                    draw(0);
                }
                break;
            case RESULT:
                if (fire || key == -6) {
                    if (this.round.finished) {
                        this.inGame = false;
                        this.menu.requestMode(2);
                    } else {
                        startRound();
                    }
                }
                break;
            default:
                // In BURY and PLAY the player can move and pick cards even on other seats' turns;
                // commit checks whose turn it is.
                if (n == 0) {
                    break;
                }
                switch (key) {
                    case -3:
                    case 52:
                        this.handCursor = GameScreen.prevIndex(this.handCursor, n, true);
                        MenuScreen.dispatchCommand(this.menu.cmdLeft);
                        break;
                    case -4:
                    case 54:
                        this.handCursor = GameScreen.nextIndex(this.handCursor, n, true);
                        MenuScreen.dispatchCommand(this.menu.cmdRight);
                        break;
                    case -1:
                    case 50:
                    case -5:
                    case 53:
                        // Up or fire toggles the card under the cursor; down clears every pick.
                        this.picked[this.handCursor] = !this.picked[this.handCursor];
                        MenuScreen.dispatchCommand(this.menu.cmdUp);
                        break;
                    case -2:
                    case 56:
                        this.picked = new boolean[this.picked.length];
                        MenuScreen.dispatchCommand(this.menu.cmdDown);
                        break;
                    case -6:
                        commit();
                        break;
                }
        }
    }

    // 左软键: 扣底或出所选的牌
    private void commit() {
        // Acts only on the player's turn and not during the end-of-trick pause.
        if (this.round.pending != 0 || this.pause > 0) {
            return;
        }
        int n = 0;
        for (int i = 0; i < this.counts[0]; i++) {
            n += this.picked[i] ? 1 : 0;
        }
        int[] cards = new int[n];
        // Picked cards are gathered in hand order, so a chosen pair or tractor stays sorted.
        for (int i = 0, j = 0; i < this.counts[0]; i++) {
            if (this.picked[i]) {
                cards[j++] = this.hands[0][i];
            }
        }
        boolean bury = this.round.phase == BURY;
        // Burying needs exactly bottomCount cards of any kind; playing must pass legal().
        if (bury ? n == this.bottomCount : legal(0, cards)) {
            this.picked = new boolean[this.picked.length];
            if (bury) {
                bury(0, cards);
            } else {
                play(0, cards);
            }
        } else {
            this.menu.showMessage(bury ? "请选" + this.bottomCount + "张牌扣底" : "出牌不合规则", 10);
        }
    }

    public final void update() {
        int s = this.round.pending;
        if (this.round.phase == DEAL && !this.visible) {
            // Offers the player a declaration before the end-of-deal check, so the last card drawn
            // can still be declared on; endDeal waits until the panel is closed.
            offer();
            if (!this.visible && this.dealt == this.deck.length - this.bottomCount) {
                endDeal();
            } else if (!this.visible && s != 0 && this.wait[s] == 0) {
                draw(s);
            }
        } else if (s != 0 && this.wait[s] == 0 && this.pause == 0 && !this.visible) {
            if (this.round.phase == BURY) {
                // A computer dealer buries the first bottomCount cards in mode-1 order, which
                // keeps point cards and trumps in hand.
                int[] cards = new int[this.bottomCount];
                System.arraycopy(sorted(s, 1), 0, cards, 0, this.bottomCount);
                bury(s, cards);
            } else if (this.round.phase == PLAY && this.counts[s] > 0) {
                play(s, choosePlay(s));
            }
        }
        // The game logic above runs first, then the frame is drawn into the landscape image or the
        // screen.
        Graphics g = begin();
        drawTable(g);
        if (this.round.phase == RESULT) {
            drawScorePanel(g);
        }
        this.menu.drawMessage(g);
        drawPanel();
        end();
    }

    private void startRound() {
        // decks is taken from menu.difficulty; two decks use an 8-card bottom and one deck a
        // 6-card bottom.
        this.decks = this.menu.difficulty;
        this.bottomCount = this.decks == 2 ? 8 : 6;
        int total = 54 * this.decks;
        this.deck = new int[total];
        for (int i = 0; i < total; i++) {
            this.deck[i] = i % 54;
        }
        // Fisher–Yates shuffle over the whole deck.
        for (int i = total - 1; i > 0; i--) {
            int j = GameScreen.randomRange(0, i);
            int c = this.deck[i];
            this.deck[i] = this.deck[j];
            this.deck[j] = c;
        }
        // Leaves room for the bottom: one deck gives (54 - 6) / 4 + 6 = 18 slots, and two decks
        // give (108 - 8) / 4 + 8 = 33.
        int size = (total - this.bottomCount) / 4 + this.bottomCount;
        this.hands = new int[4][size];
        this.picked = new boolean[size];
        this.round.reset();
        this.round.dealer = this.dealer;
        this.round.trump = -1;
        System.arraycopy(this.deck, total - this.bottomCount, this.round.cards, 0, this.bottomCount);
        // Plays the dealer team's level, or team 0's level when no dealer is known yet.
        this.levelRank = this.levels[this.dealer < 0 ? 0 : this.dealer & 1] - 1;
        this.declarer = -1;
        this.dealt = 0;
        this.drawWait = 0;
        this.offered = 0;
        this.handCursor = 0;
        this.pause = 0;
        this.visible = false;
        this.result = null;
        for (int s = 0; s < 4; s++) {
            this.counts[s] = 0;
            this.trick[s] = null;
        }
        setPowers();
        this.round.phase = DEAL;
        // The dealer draws first; with no dealer yet, the player draws first.
        turnTo(this.dealer < 0 ? 0 : this.dealer);
    }

    private void turnTo(int s) {
        this.round.pending = s;
        // Resets idle so that the waiting-for-player count starts over on each turn.
        this.wait[s] = GameScreen.randomRange(this.pace[s] >> 8, this.pace[s] & 0xFF);
        this.idle = 0;
    }

    private void draw(int s) {
        this.hands[s][this.counts[s]++] = this.deck[this.dealt++];
        // Hands are kept in mode-0 order, which groups them by class and then by power.
        sortBy(this.hands[s], this.counts[s], 0);
        if (s != 0) {
            // 电脑用长门里的级牌亮主, 不反自己一队的主
            int best = bestDeclaration(s);
            // A computer declares only if it beats the current bid, does not override its own
            // team, and holds at least a quarter of its cards in that suit; for example, with 12
            // cards it needs 3 or more.
            if (best >> 3 > this.round.bid && (this.declarer < 0 || (this.declarer & 1) != (s & 1))
                    && suitLength(s, best & 7) * 4 >= this.counts[s]) {
                declare(s, best & 7, best >> 3);
            } else if (this.counts[s] == 1) {
                say(s, 3, "");
            }
        }
        turnTo((s + 1) % 4);
    }

    // 手里能亮的最强的主: 张数 << 3 | 花色, 没有为 0
    int bestDeclaration(int s) {
        // A suit counts only if the hand holds a card of its level rank and, with
        // declareWithJoker, the required joker too.
        int best = 0;
        for (int suit = 0; suit < 4; suit++) {
            int n = count(s, suit * 13 + this.levelRank);
            // With jokerByColour, red suits need the big joker and black suits the small one;
            // otherwise either joker counts.
            int jokers = GameBase.jokerByColour ? count(s, suit == 1 || suit == 3 ? 53 : 52) : count(s, 52) + count(s, 53);
            if (GameBase.declareWithJoker && jokers == 0) {
                n = 0;
            }
            // Needs strictly more cards, so on a tie the lower suit index wins.
            if (n > best >> 3) {
                best = n << 3 | suit;
            }
        }
        return best;
    }

    private void offer() {
        int best = bestDeclaration(0);
        int key = this.round.bid << 6 | best;
        // A new panel appears only when the player can beat the bid and the bid or best option has
        // changed; declining keeps offered, so the same offer does not repeat.
        if (best >> 3 > this.round.bid && key != this.offered) {
            this.offered = key;
            String word = this.round.bid > 0 ? "反主" : "亮主";
            showPanel(word + SUITS[best & 7] + "？", word, "不亮", (MenuScreen.screenHeight() >> 1) - 31, true);
        }
    }

    void declare(int s, int suit, int n) {
        say(s, this.round.bid > 0 ? 8 : 7, SUITS[suit]);
        if (s == 0) {
            this.menu.showMessage((this.round.bid > 0 ? "反主" : "亮主") + SUITS[suit], 10);
        }
        // The bid is the card count, so a later override needs more cards of its level rank.
        this.round.bid = n;
        this.declarer = s;
        setTrump(suit);
        vibrate();
        MenuScreen.dispatchCommand(this.menu.cmdAlt);
    }

    private void setTrump(int suit) {
        this.round.trump = suit;
        // The hands are re-sorted because the trump change moves cards into or out of class 4.
        setPowers();
        for (int s = 0; s < 4; s++) {
            sortBy(this.hands[s], this.counts[s], 0);
        }
    }

    // 大小由低到高连续编号, 拖拉机即相邻编号的对子; cls 4 为主牌
    void setPowers() {
        // Permanent twos apply only with two decks and a level other than two.
        boolean twos = GameBase.permanentTwos && this.decks == 2 && this.levelRank != 0;
        int trump = this.round.trump;
        int p = 0;
        // Non-trump ranks get consecutive powers, and the same rank in every suit shares one
        // power; cls keeps the suits apart.
        for (int r = 0; r < 13; r++) {
            if (r != this.levelRank && !(twos && r == 0)) {
                for (int s = 0; s < 4; s++) {
                    this.power[s * 13 + r] = p;
                    this.cls[s * 13 + r] = s == trump ? 4 : s;
                }
                p++;
            }
        }
        // Leaves two steps for the twos when they are trump, so the off-suit twos, trump-suit two,
        // off-suit level cards and trump-suit level card take p, p + 1, p + 2, p + 3.
        int q = twos ? p + 2 : p;
        for (int s = 0; s < 4; s++) {
            int bonus = s == trump ? 1 : 0;
            if (twos) {
                this.power[s * 13] = p + bonus;
                this.cls[s * 13] = 4;
            }
            this.power[s * 13 + this.levelRank] = q + bonus;
            this.cls[s * 13 + this.levelRank] = 4;
        }
        // For example, one deck at level 2 gives the ranks 3..A powers 0..11, off-suit twos 12,
        // the trump two 13, the small joker 14 and the big joker 15.
        this.power[52] = q + 2;
        this.power[53] = q + 3;
        this.cls[52] = this.cls[53] = 4;
    }

    private void endDeal() {
        if (this.declarer < 0) {
            // Rule 1 redeals when nobody declared; otherwise trump is picked at random.
            if (GameBase.noDeclarationRule == 1) {
                this.menu.showMessage("无人亮主，重新发牌", 10);
                startRound();
                return;
            }
            setTrump(GameScreen.randomRange(0, 3));
        }
        if (this.round.dealer < 0) {
            // In the first round the declarer deals, or a random seat if nobody declared.
            this.round.dealer = this.declarer >= 0 ? this.declarer : GameScreen.randomRange(0, 3);
        }
        this.menu.showMessage(drawTitle(), 20);
        for (int s = 1; s < 4; s++) {
            // A computer seat holding fewer than a quarter trumps complains.
            if (classCount(this.hands[s], this.counts[s], 4) * 4 < this.counts[s]) {
                say(s, 14, "");
            }
        }
        int d = this.round.dealer;
        // The dealer's hand row was sized to take the bottom.
        System.arraycopy(this.round.cards, 0, this.hands[d], this.counts[d], this.bottomCount);
        this.counts[d] += this.bottomCount;
        sortBy(this.hands[d], this.counts[d], 0);
        this.round.phase = BURY;
        turnTo(d);
    }

    // 抓牌速度的称号, 最慢的在前
    String drawTitle() {
        // Uses the average idle frames per card the player drew; for example, 40 frames over 12
        // cards gives 3, which is hints[6]. Slow players reach index 0.
        return TextTable.hints[Math.max(0, 9 - this.drawWait / this.counts[0])];
    }

    private void bury(int s, int[] cards) {
        remove(s, cards);
        // The buried cards replace the bottom, and the dealer then leads the first trick.
        System.arraycopy(cards, 0, this.round.cards, 0, this.bottomCount);
        this.round.phase = PLAY;
        this.round.lead = s;
        this.round.trick = 0;
        turnTo(s);
    }

    void play(int s, int[] cards) {
        remove(s, cards);
        this.trick[s] = cards;
        MenuScreen.dispatchCommand(this.menu.cmdSoft);
        if (this.round.trick == 0) {
            // The first play always leads, so it starts as the winner.
            this.winner = s;
            int n = cards.length;
            // Phrase 9 for tractors, 6 for pairs, 2 for a single trump and 10 for another single,
            // each with the card names put in place of '@'.
            say(s, n > 2 ? 9 : n == 2 ? 6 : this.cls[cards[0]] == 4 ? 2 : 10, names(cards));
        } else if (beats(cards, this.trick[this.winner])) {
            // When a trump takes over a non-trump, the player it displaced comments.
            if (this.cls[cards[0]] == 4 && this.cls[this.trick[this.winner][0]] != 4) {
                say(this.winner, 5, "");
            }
            this.winner = s;
        }
        if (++this.round.trick == 4) {
            // After four plays, a 15-frame pause lets the trick be seen before updateTimers calls
            // collect.
            this.pause = 15;
        } else {
            turnTo((s + 1) % 4);
        }
    }

    // 一轮出完: 闲家赢了就得分, 最后一轮闲家赢则底分翻倍 (对子以上四倍)
    void collect() {
        // Counts the point cards in every seat's play of this trick.
        int points = 0;
        for (int s = 0; s < 4; s++) {
            points += points(this.trick[s], this.trick[s].length);
        }
        boolean attackers = (this.winner & 1) != (this.round.dealer & 1);
        if (attackers && points > 0) {
            this.round.score += points;
            // Seat 0 never speaks, so when the player deals, the partner in seat 2 comments.
            say(this.round.dealer == 0 ? 2 : this.round.dealer, 4, "");
        }
        int bottom = 0;
        // All hands shrink by the same count, so an empty player hand means this was the last
        // trick.
        if (this.counts[0] == 0) {
            if (attackers) {
                // For example, a bottom holding a 10 and a 5 (15 points) won on a led pair adds 60
                // points.
                bottom = points(this.round.cards, this.bottomCount) * (this.trick[this.round.lead].length > 1 ? 4 : 2);
                this.round.score += bottom;
            }
            finishRound(bottom);
            return;
        }
        // The trick winner leads next.
        this.round.lead = this.winner;
        this.round.trick = 0;
        for (int s = 0; s < 4; s++) {
            this.trick[s] = null;
        }
        turnTo(this.winner);
    }

    private void finishRound(int bottom) {
        int d = this.round.dealer;
        int p = this.round.score;
        int t = this.decks == 2 ? 40 : 60;
        // For example, with one deck t = 60. A score of 0 gives the dealer's team 3 levels, 45
        // gives 2 and 100 gives 1; otherwise the attackers win, and 200 gives 200 / 60 - 2 = 1,
        // capped at 3.
        int team = p < 2 * t ? d & 1 : 1 - (d & 1);
        int up = p == 0 ? 3 : p < t ? 2 : p < 2 * t ? 1 : Math.min(3, p / t - 2);
        // The dealer's partner deals next when the defenders hold; otherwise the deal passes to
        // the next seat, which is on the attacking team.
        int next = (d + (p < 2 * t ? 2 : 1)) % 4;
        this.levels[team] += up;
        boolean over = this.levels[team] > 13;
        this.round.finished = over;
        this.result = new int[] { p, bottom, team, up, next };
        this.dealer = next;
        // A finished game saves dealer -1 and levels 1, so continuing starts a fresh game.
        GameScreen.writeBits(over ? -1 : next, 161, 0);
        GameScreen.writeBits(over ? 1 : this.levels[0], 177, 0);
        GameScreen.writeBits(over ? 1 : this.levels[1], 177, 1);
        GameScreen.saveRecord();
        for (int s = 1; s < 4; s++) {
            // Computer seats on the winning team say one of phrases 11..13, and the others say 15
            // or 16.
            say(s, (s & 1) == team ? GameScreen.randomRange(11, 13) : GameScreen.randomRange(15, 16), "");
        }
        vibrate();
        MenuScreen.dispatchCommand(this.menu.cmdExit);
        this.round.phase = RESULT;
    }

    // ---- 出牌规则 ----

    boolean legal(int s, int[] sel) {
        int n = sel.length;
        if (n == 0) {
            return false;
        }
        // A lead must be a single, a pair or a tractor.
        if (this.round.trick == 0) {
            return shape(sel) == n;
        }
        int[] led = this.trick[this.round.lead];
        int k = this.cls[led[0]];
        int[] hand = this.hands[s];
        // A follow must match the lead's length, use as many cards of the led class as it can, and
        // use as many pairs of it as it can; for example, against a heart pair with one heart in
        // hand, that heart plus any card is legal.
        return n == led.length && classCount(sel, n, k) == Math.min(n, classCount(hand, this.counts[s], k))
                && pairCount(sel, n, k) >= Math.min(n / 2, pairCount(hand, this.counts[s], k));
    }

    // 单张, 对子或拖拉机时为张数, 否则为 0
    int shape(int[] cards) {
        int n = cards.length;
        int[] a = new int[n];
        System.arraycopy(cards, 0, a, 0, n);
        sortBy(a, n, 0);
        // Sorting by class groups the classes, so matching classes at both ends means all cards
        // share one class; odd sizes above 1 are rejected.
        if (this.cls[a[0]] != this.cls[a[n - 1]] || n > 1 && (n & 1) == 1) {
            return 0;
        }
        for (int i = 0; i + 1 < n; i += 2) {
            // Pairs must be identical codes, and each pair must be exactly one power above the
            // pair before it.
            if (a[i] != a[i + 1] || i > 0 && this.power[a[i]] != this.power[a[i - 2]] + 1) {
                return 0;
            }
        }
        return n;
    }

    boolean beats(int[] play, int[] win) {
        int k = this.cls[play[0]];
        int w = this.cls[win[0]];
        // An off-suit card that did not follow the led class never wins; a trump beats any
        // non-trump, and within one class the higher top card wins.
        return play.length == win.length && shape(play) == play.length && (k == w && top(play) > top(win) || k == 4 && w != 4);
    }

    private int top(int[] cards) {
        // Returns -1 for an empty array.
        int best = -1;
        for (int i = 0; i < cards.length; i++) {
            best = Math.max(best, this.power[cards[i]]);
        }
        return best;
    }

    // 5 为 5 分, 10 和 K 为 10 分
    static int points(int card) {
        // Rank index 3 is a 5, and 8 and 11 are 10 and K; jokers score nothing.
        int r = card % 13;
        return card >= 52 ? 0 : r == 3 ? 5 : r == 8 || r == 11 ? 10 : 0;
    }

    static int points(int[] cards, int n) {
        int sum = 0;
        for (int i = 0; i < n; i++) {
            sum += points(cards[i]);
        }
        return sum;
    }

    private int count(int s, int card) {
        int n = 0;
        for (int i = 0; i < this.counts[s]; i++) {
            n += this.hands[s][i] == card ? 1 : 0;
        }
        return n;
    }

    /**
     * Jokers (code / 13 == 4) never count; level-rank cards count in their printed suit.
     */
    private int suitLength(int s, int suit) {
        int n = 0;
        for (int i = 0; i < this.counts[s]; i++) {
            n += this.hands[s][i] / 13 == suit ? 1 : 0;
        }
        return n;
    }

    private int classCount(int[] cards, int n, int k) {
        int sum = 0;
        for (int i = 0; i < n; i++) {
            sum += this.cls[cards[i]] == k ? 1 : 0;
        }
        return sum;
    }

    private int pairCount(int[] cards, int n, int k) {
        int[] seen = new int[54];
        int pairs = 0;
        for (int i = 0; i < n; i++) {
            // Counts every second copy of the same code, so three copies make one pair and four
            // make two.
            if (this.cls[cards[i]] == k && ++seen[cards[i]] % 2 == 0) {
                pairs++;
            }
        }
        return pairs;
    }

    private void remove(int s, int[] cards) {
        int[] hand = this.hands[s];
        for (int j = 0; j < cards.length; j++) {
            for (int i = 0; i < this.counts[s]; i++) {
                if (hand[i] == cards[j]) {
                    // Removes one copy per listed card, shifting the rest of the hand down.
                    System.arraycopy(hand, i + 1, hand, i, --this.counts[s] - i);
                    break;
                }
            }
        }
        // Keeps the cursor on a real card, or at 0 once the hand is empty.
        this.handCursor = Math.max(0, Math.min(this.handCursor, this.counts[0] - 1));
    }

    // 排序键: 0 按门和大小 (手牌顺序), 1 先小牌后分牌和主牌, 2 先分牌
    private int key(int c, int mode) {
        int trump = this.cls[c] == 4 ? 40 : 0;
        // Mode 0 gives cls * 32 + power. Modes 1 and 2 add 40 for trumps; points count ×3 in mode
        // 1 (5s and 10s sort late) and ×-8 in mode 2 (a K at -80 sorts first).
        int value = mode == 0 ? this.cls[c] * 32 + this.power[c] : this.power[c] + trump + points(c) * (mode == 1 ? 3 : -8);
        // The code is a tie-break, so identical cards end up adjacent; fill relies on this to find
        // pairs.
        return (value << 6) + c;
    }

    private void sortBy(int[] cards, int n, int mode) {
        // Stable insertion sort over the first n entries only.
        for (int i = 1; i < n; i++) {
            int c = cards[i];
            int j = i;
            for (; j > 0 && key(cards[j - 1], mode) > key(c, mode); j--) {
                cards[j] = cards[j - 1];
            }
            cards[j] = c;
        }
    }

    private int[] sorted(int s, int mode) {
        int[] cards = new int[this.counts[s]];
        System.arraycopy(this.hands[s], 0, cards, 0, cards.length);
        sortBy(cards, cards.length, mode);
        return cards;
    }

    // 门 k 中 m 个相连的对子 (m 为 0 时单张), 最大一对高于 above; 取最小或最大的一组
    private int[] findRun(int[] cards, int n, int k, int m, int above, boolean highest) {
        // Counts only class-k cards, so any code found with two or more copies is already in the
        // right class.
        int[] held = new int[54];
        for (int i = 0; i < n; i++) {
            if (this.cls[cards[i]] == k) {
                held[cards[i]]++;
            }
        }
        int[] best = null;
        for (int c = 0; c < 54; c++) {
            if (held[c] < (m == 0 ? 1 : 2)) {
                continue;
            }
            int[] run = new int[Math.max(1, 2 * m)];
            int last = c;
            // Extends the run with the lowest code whose power is one higher; if there is none,
            // last becomes -1 and this start is dropped.
            for (int i = 0; last >= 0;) {
                run[i++] = last;
                if (m > 0) {
                    run[i++] = last;
                }
                if (i == run.length) {
                    break;
                }
                int next = -1;
                for (int d = 0; d < 54 && next < 0; d++) {
                    if (held[d] >= 2 && this.power[d] == this.power[last] + 1) {
                        next = d;
                    }
                }
                last = next;
            }
            if (last < 0) {
                continue;
            }
            int top = top(run);
            // A run counts only if its top is above `above`; among those, it keeps the highest or
            // lowest top.
            if (top > above && (best == null || (highest ? top > top(best) : top < top(best)))) {
                best = run;
            }
        }
        return best;
    }

    // 电脑出牌: 先出最强的拖拉机或对子, 否则最长一门的小牌; 跟牌时对家大就送分, 能压就用最小的压, 否则出最小的牌
    int[] choosePlay(int s) {
        int[] hand = this.hands[s];
        int n = this.counts[s];
        if (this.round.trick == 0) {
            int[] best = null;
            for (int k = 0; k < 5; k++) {
                // For each class it takes the longest tractor available, up to 6 pairs, falling
                // back to a single pair.
                for (int m = Math.min(n / 2, 6); m > 0; m--) {
                    int[] run = findRun(hand, n, k, m, -1, true);
                    if (run != null) {
                        // Keeps the longest run found over all classes, and the higher top on a
                        // tie.
                        if (best == null || run.length > best.length || run.length == best.length && top(run) > top(best)) {
                            best = run;
                        }
                        break;
                    }
                }
            }
            if (best != null) {
                return best;
            }
            // Without pairs, it leads the lowest card of its longest non-trump suit, or of the
            // trumps when it holds no other cards.
            int longest = 4;
            int most = 0;
            for (int k = 0; k < 4; k++) {
                int length = classCount(hand, n, k);
                if (length > most) {
                    most = length;
                    longest = k;
                }
            }
            return findRun(hand, n, longest, 0, -1, false);
        }
        int[] led = this.trick[this.round.lead];
        int[] win = this.trick[this.winner];
        int k = this.cls[led[0]];
        // When the partner is winning, it does not try to win and feeds points instead.
        boolean partner = (this.winner & 1) == (s & 1);
        if (!partner) {
            int held = classCount(hand, n, k);
            int[] beat = null;
            // With enough cards of the led class and an untrumped winner, it tries the cheapest
            // higher run; when void in the led class, it tries the cheapest trump run, which must
            // beat the winner only if the winner has already trumped.
            if (held >= led.length && this.cls[win[0]] == k) {
                beat = findRun(hand, n, k, led.length / 2, top(win), false);
            } else if (held == 0) {
                beat = findRun(hand, n, 4, led.length / 2, this.cls[win[0]] == 4 ? top(win) : -1, false);
            }
            // A run found above is used only if it also passes legal().
            if (beat != null && legal(s, beat)) {
                return beat;
            }
        }
        return fill(s, partner);
    }

    // 按规则凑出最便宜 (或分最多) 的一手跟牌: 先对子, 再同门, 再垫牌
    private int[] fill(int s, boolean givePoints) {
        int[] led = this.trick[this.round.lead];
        int n = led.length;
        int k = this.cls[led[0]];
        int size = this.counts[s];
        // Mode 2 puts point cards first when feeding the partner; mode 1 puts cheap cards first.
        int[] pool = sorted(s, givePoints ? 2 : 1);
        int need = Math.min(n, classCount(pool, size, k));
        int pairs = Math.min(n / 2, pairCount(pool, size, k));
        int[] play = new int[n];
        int got = 0;
        // Pairs of the led class come first, up to the number legal() requires; used slots are set
        // to -1.
        for (int i = 0; i + 1 < size && pairs > 0; i++) {
            if (this.cls[pool[i]] == k && pool[i] == pool[i + 1]) {
                play[got++] = pool[i];
                play[got++] = pool[i];
                pool[i] = pool[i + 1] = -1;
                pairs--;
                i++;
            }
        }
        // Then singles of the led class until all of them or n are used; this matches the class
        // count legal() checks.
        for (int i = 0; i < size && got < need; i++) {
            if (pool[i] >= 0 && this.cls[pool[i]] == k) {
                play[got++] = pool[i];
                pool[i] = -1;
            }
        }
        // Any cards left fill up to the lead's length.
        for (int i = 0; i < size && got < n; i++) {
            if (pool[i] >= 0) {
                play[got++] = pool[i];
                pool[i] = -1;
            }
        }
        return play;
    }

    // ---- 人物和画面 ----

    private static String readable(String text, String fallback) {
        // Empty strings and the text "error" fall back as well as null.
        return text == null || text.length() == 0 || text.equals("error") ? fallback : text;
    }

    private TextTable character(int s) {
        // Seats 1..3 map to three records per status value; seat 0 has no record.
        return this.menu.records[this.menu.status * 3 + s - 1];
    }

    String name(int s) {
        TextTable t = s == 0 ? null : character(s);
        return readable(t == null ? null : t.title, SEATS[s]);
    }

    String line(int s, int i) {
        TextTable t = character(s);
        return readable(t == null || t.entries == null ? null : t.entries[i], TextTable.phrases[i]);
    }

    private void say(int s, int i, String insert) {
        if (s == 0) {
            return;
        }
        String text = line(s, i);
        // Only the first '@' is replaced by insert; the bubble lasts 25 frames.
        int at = text.indexOf('@');
        this.speech[s] = at < 0 ? text : text.substring(0, at) + insert + text.substring(at + 1);
        this.speechTimer[s] = 25;
    }

    private static String names(int[] cards) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < cards.length; i++) {
            int c = cards[i];
            // For example, codes {0, 52} give the spade symbol followed by "2小王".
            text.append(c < 52 ? SUITS[c / 13] + RANKS[c % 13] : c == 52 ? "小王" : "大王");
        }
        return text.toString();
    }

    private static String levelName(int level) {
        // Levels above 13 still show as A.
        return RANKS[Math.min(level, 13) - 1];
    }

    private void drawTable(Graphics g) {
        int w = MenuScreen.screenWidth();
        int h = MenuScreen.screenHeight();
        GameState r = this.round;
        g.setColor(0x106030);
        g.fillRect(0, 0, w, h);
        g.setColor(0xFFFFFF);
        // The header shows the trump suit, or "?" before one is set.
        g.drawString("主" + (r.trump < 0 ? "?" : SUITS[r.trump]) + " 打" + RANKS[this.levelRank] + "  我方" + levelName(this.levels[0])
                + " 对方" + levelName(this.levels[1]), 4, 2, 20);
        g.drawString("闲家得分 " + r.score + "  庄家 " + (r.dealer < 0 ? "?" : name(r.dealer)), 4, 16, 20);
        for (int s = 0; s < 4; s++) {
            // Right-hand seats are anchored TOP|RIGHT (24) at the right edge, left-hand seats
            // TOP|LEFT (20) and the top seat centred (17).
            int x = s == 1 ? w - 4 : s == 3 ? 4 : w >> 1;
            int anchor = s == 1 ? 24 : s == 3 ? 20 : 17;
            if (s > 0) {
                int y = s == 2 ? 34 : (h >> 1) - 70;
                g.setColor(s == r.pending ? 0xF0C040 : 0xFFFFFF);
                g.drawString(name(s) + " " + this.counts[s], x, y, anchor);
                if (this.speechTimer[s] > 0) {
                    MenuScreen.drawOutlinedText(g, this.speech[s], x, y + 14, anchor, 0xFFFF80, 0x303030);
                }
            }
            int[] c = this.trick[s];
            for (int i = 0; c != null && i < c.length; i++) {
                // Each seat's trick is centred on its position, with cards stepped 12 px apart.
                int cx = (s == 1 ? w - 60 : s == 3 ? 60 : w >> 1) - (c.length * 12 + 8) / 2 + i * 12;
                drawCard(g, cx, s == 0 ? (h >> 1) + 4 : s == 2 ? 64 : (h >> 1) - 36, c[i] % 13, c[i] / 13, true);
            }
        }
        int n = this.counts[0];
        // For example, at w = 240 a row holds (240 - 24) / 12 + 1 = 19 cards, and the last one
        // ends at x = 238.
        int perRow = (w - CARD_W - 4) / 12 + 1;
        int rows = (n + perRow - 1) / perRow;
        int markX = -1;
        int markY = 0;
        for (int i = 0; i < n; i++) {
            int x = 2 + i % perRow * 12;
            // The last row sits at the bottom and earlier rows 26 px above it; picked cards are
            // raised 6 px.
            int y = h - 20 - CARD_H - (rows - 1 - i / perRow) * 26 - (this.picked[i] ? 6 : 0);
            drawCard(g, x, y, this.hands[0][i] % 13, this.hands[0][i] / 13, true);
            if (i == this.handCursor) {
                markX = x + 6;
                markY = y - 2;
            }
        }
        // It is the player's turn only when pending is 0 and no trick is being shown.
        boolean mine = r.pending == 0 && this.pause == 0;
        if ((r.phase == BURY || r.phase == PLAY) && markX >= 0) {
            g.setColor(0xF0A000);
            g.fillTriangle(markX - 5, markY - 6, markX + 5, markY - 6, markX, markY);
        }
        g.setColor(0xFFFFFF);
        if (mine && r.phase == DEAL) {
            g.drawString("按5键抓牌", w >> 1, (h >> 1) + 10, 17);
        } else if (mine && r.phase == BURY) {
            g.drawString("请选" + this.bottomCount + "张牌扣底", w >> 1, (h >> 1) + 10, 17);
        }
        if (r.phase != RESULT) {
            softKeys(g, mine && r.phase == BURY ? "扣底" : mine && r.phase == PLAY ? "出牌" : "", "菜单");
        }
    }
}
