/*
 * Drives the frame loop, input, drawing helpers, sound and saved settings on a full-screen canvas.
 * A thread in run repaints about every 70 units of GameCanvas.currentTime until requestStop, then
 * ends the MIDlet; each paint first steps through a staged loading sequence and afterwards hands
 * every frame to MenuScreen. Key callbacks only record codes in static fields, which paint
 * consumes once per frame. The static graphics field is set only while paint runs, so the drawing
 * helpers must be called from within it. Settings live in a 71-byte array that loadRecord must
 * fill before readBits, writeBits or saveRecord are used.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends FullCanvas implements Runnable {

    private static final int WIDTH = 240;
    private static final int HEIGHT = 320;

    static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int loadStep = 0;
    public static Graphics graphics;
    public static int lastKey;
    public static int pressedKey;
    private static int heldKey;
    private static int releasedKey;
    /**
     * Counts frames since the last key press: paint increments it each mode frame and keyPressed
     * zeroes it.
     */
    private static int idleTicks;
    private MenuScreen board;
    private static boolean stopped;
    private static boolean hidden;
    private Image tableImage;
    private Image flashImage;
    private static SoundClip music;
    private static Sprite sprite;
    private static Image blankImage;
    private static boolean musicPlaying;
    static int volume = 255;
    private static Random random;
    private static byte[] saveData;

    public GameScreen() {
        this.board = new MenuScreen(this);

        // 268435455 is the no-key value: paint resets the key fields to it after using them, so a
        // field holding it has nothing pending.
        GameScreen.lastKey = 268435455;
        GameScreen.pressedKey = 268435455;
        GameScreen.releasedKey = 268435455;
        GameScreen.heldKey = 268435455;
        GameScreen.idleTicks = 0;
        GameScreen.stopped = false;

        random = new Random(GameCanvas.currentTime());
    }

    public static void requestStop() {
        GameScreen.stopped = true;
    }

    public synchronized void run() {
        try {
            while (!GameScreen.stopped) {

                // The deadline is taken before repaint, so painting time falls inside the tick and
                // the rate stays steady instead of adding a fixed gap after each frame.
                long nextTick = GameCanvas.currentTime() + 70L;
                repaint();

                while (true) {
                    if (nextTick <= GameCanvas.currentTime()) {
                        break;
                    }
                    Thread.yield();
                }
            }
        } catch (Exception ex) {
        }
        // Reached after requestStop or after any exception in the loop; showGame sets
        // Gamelet.instance before starting this thread.
        Gamelet.instance.notifyDestroyed();
    }

    protected void showNotify() {
        hidden = false;
    }

    protected void hideNotify() {
        hidden = true;
    }

    protected void keyPressed(int keyCode) {
        heldKey = keyCode;
        pressedKey = keyCode;
        idleTicks = 0;
    }

    protected void keyReleased(int keyCode) {
        releasedKey = keyCode;
    }

    public void paint(Graphics g) {
        graphics = g;
        // The shared sprite is created on the first paint, so the sprite-based helpers work only
        // from then on.
        if (sprite == null) {
            blankImage = Image.createImage(10, 10);
            sprite = new Sprite(blankImage);
        }
        graphics.setClip(0, 0, WIDTH, HEIGHT);
        graphics.setFont(font);
        // While hidden, frames draw nothing and all key fields are cleared; holding key code -6
        // un-hides and restarts the looping clip if one was playing and volume is non-zero.
        if (hidden) {
            if (heldKey == -6) {
                if (volume != 0 && music != null && musicPlaying) {
                    playMusic(music);
                }
                hidden = false;
            }
            heldKey = releasedKey = pressedKey = 268435455;
            return;
        }

        // A negative loadStep means loading is done; heldKey is passed on through lastKey and then
        // cleared, so each press is seen for one frame only.
        if (this.loadStep < 0) {
            this.board.changeMode();
            lastKey = heldKey;
            heldKey = 268435455;
            this.board.paintMode(graphics);
            idleTicks++;
            // pressedKey stays set from the press until a release is seen, then both are cleared
            // on this frame.
            if (releasedKey != 268435455) {
                pressedKey = releasedKey = 268435455;
            }
        } else {

            try {
                if (this.tableImage == null) {
                    ImageBank lib = new ImageBank('l', 0, 0);
                    this.tableImage = lib.nextImage();
                    this.flashImage = lib.nextImage();
                    lib.close();
                }
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, WIDTH, HEIGHT);
                // Both pieces come from one sheet: image columns 0 to 115 go to (62, 59) and
                // columns 116 to 176 go to (27, 195).
                drawClippedImage(this.tableImage, 62, 59, 0, 0, 116, 77);
                drawClippedImage(this.tableImage, 27, 195, 116, 0, 61, 77);
                // One step runs per frame, in the order 0, 10, 1, 20, 2, then -100.
                switch (this.loadStep) {
                    case 0:
                        this.loadStep = 10;
                        break;
                    case 10:
                        MenuScreen.animTick = 5;
                        this.board.initSprites();
                        this.loadStep = 1;
                        break;
                    case 1:
                        // With animTick starting at 5 the flash image is drawn at x 242, 217, 192,
                        // 167, 142 and 117 over six frames; after the frame at 0 the decrement
                        // gives -1 and the step moves to 20.
                        graphics.drawImage(this.flashImage, 117 + 25 * MenuScreen.animTick, 206, 20);
                        if (--MenuScreen.animTick < 0) {
                            this.loadStep = 20;
                        }
                        break;
                    case 20:
                        graphics.drawImage(this.flashImage, 117, 206, 20);
                        this.board.resetSettings();
                        this.loadStep = 2;
                        break;
                    case 2:
                        graphics.drawImage(this.flashImage, 117, 206, 20);
                        if (++MenuScreen.slideOffset == 10) {
                            this.tableImage = null;
                            this.flashImage = null;
                            System.gc();
                            this.board.requestMode(4);
                            this.loadStep = -100;
                        }
                        break;
                }
            } catch (Exception ex) {
            }
            heldKey = 268435455;
        }
        graphics = null;
    }

    /**
     * Clips to a clipW by clipH box at (x, y) and draws the whole image shifted left by clipX with
     * the top-left anchor 20, so only image columns clipX to clipX+clipW-1 show; the clip then
     * returns to the full 240 by 320 screen.
     */
    public static void drawClippedImage(Image image, int x, int y, int clipX, int clipY, int clipW, int clipH) {
        graphics.setClip(x, y, clipW, clipH);
        graphics.drawImage(image, x - clipX, y, 20);
        graphics.setClip(0, 0, WIDTH, HEIGHT);
    }

    public static void drawTransformed(Image image, int x, int y, int transform) {
        sprite.setImage(image, image.getWidth(), image.getHeight());
        sprite.setTransform(transform);
        sprite.setPosition(x, y);
        sprite.paint(graphics);
        // Restoring the blank image and no transform leaves the shared sprite in a known state for
        // the next helper call.
        sprite.setImage(blankImage, 10, 10);
        sprite.setTransform(Sprite.TRANS_NONE);
    }

    public static void drawMirrored(Image image, int x, int y, int align) {
        int w = image.getWidth();
        int h = image.getHeight();
        int ax = x;
        int ay = y;
        sprite.setImage(image, w, h);
        // Sprite positions by its top-left corner, so the Graphics anchor bits are applied by
        // hand: HCENTER (1) moves left by half the width and RIGHT (8) by the full width, e.g. a
        // 40-wide image at x 100 with HCENTER starts at 80.
        switch (align & 0xD) {
            case 1:
                ax -= w >> 1;
                break;
            case 8:
                ax -= w;
                break;
        }
        // VCENTER (2) moves up by half the height and BOTTOM (32) by the full height; TOP keeps y.
        switch (align & 0x32) {
            case 2:
                ay -= h >> 1;
                break;
            case 32:
                ay -= h;
                break;
        }
        sprite.setTransform(Sprite.TRANS_MIRROR);
        sprite.setPosition(ax, ay);
        sprite.paint(graphics);
        sprite.setImage(blankImage, 10, 10);
        sprite.setTransform(Sprite.TRANS_NONE);
    }

    public static void drawBottomAligned(Image image, int x, int y, int align) {
        int w = image.getWidth();
        int h = image.getHeight();
        int ax = x;
        int ay = y;
        sprite.setImage(image, w, h);
        ay -= h;
        sprite.setTransform(Sprite.TRANS_MIRROR_ROT180);
        sprite.setPosition(ax, ay);
        sprite.paint(graphics);
        sprite.setImage(blankImage, 10, 10);
        sprite.setTransform(Sprite.TRANS_NONE);
    }

    public static void playMusic(SoundClip newMusic) {
        // At zero volume this returns before stopMusic, so whatever is already playing keeps
        // playing.
        if (volume == 0) {
            return;
        }
        stopMusic();
        if (newMusic == null) {
            return;
        }
        try {
            if (newMusic.prepare()) {
                newMusic.playLooped();

                // Recorded only after a successful start; musicPlaying lets paint restart this
                // clip when the canvas is shown again.
                music = newMusic;
                musicPlaying = true;
            }
        } catch (Exception ex) {
        }
    }

    public static void playEffect(SoundClip newMusic) {
        if (volume == 0) {
            return;
        }
        stopMusic();
        if (newMusic == null) {
            return;
        }
        try {
            if (newMusic.prepare()) {
                // An effect replaces the current clip, and since stopMusic cleared musicPlaying it
                // is not restarted on re-show.
                newMusic.playOnce();

                music = newMusic;
            }
        } catch (Exception ex) {
        }
    }

    public static void stopMusic() {
        if (music != null) {
            try {
                music.stop();
            } catch (Exception ex) {
            }
            music = null;
        }
        musicPlaying = false;
    }

    public static int randomRange(int min, int max) {
        // Inclusive on both ends: for min 1 and max 6 the remainder modulo 6 gives 0 to 5, plus 1.
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * With count 5, current 4 steps to 0 when wrap is set and stays at 4 otherwise; prevIndex
     * mirrors this at 0.
     */
    public static int nextIndex(int current, int count, boolean wrap) {
        current++;
        if (current >= count) {
            current = wrap ? 0 : count - 1;
        }
        return current;
    }

    public static int prevIndex(int current, int count, boolean wrap) {
        current--;
        if (current < 0) {
            current = wrap ? count - 1 : 0;
        }
        return current;
    }

    public static void saveRecord() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("tractorxp_v1", true);
            if (rs == null) {
                return;
            }
            // Overwrites record 1 with the whole 71-byte array, which loadRecord must already have
            // created and read.
            rs.setRecord(1, saveData, 0, saveData.length);
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }

    public static void loadRecord() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("tractorxp_v1", true);
            if (rs == null) {
                return;
            }
            // A new store gets one zero-filled 71-byte record, which becomes record 1 for later
            // reads and saves.
            if (rs.getNumRecords() == 0) {
                saveData = new byte[71];
                rs.addRecord(saveData, 0, 71);
            } else {
                saveData = rs.getRecord(1);
            }
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }

    // field: 高位为起始偏移, 低 4 位为字节数; slot 为第几组, 按小端读取
    public static int readBits(int field, int slot) {
        int value = 0;
        int size = field & 0xF;
        // For example field 0x52 and slot 3 give size 2 and start 5 + 2*3 = 11, so the value is
        // saveData[11] | saveData[12] << 8; a start at or past 71 yields 0.
        int idx = (field >> 4) + size * slot;
        if (idx >= 71) {
            return 0;
        }
        for (int pos = idx, n = 0; (pos < 71) && (n < size); pos++, n++) {
            value |= (saveData[pos] & 0xFF) << (n << 3);
        }
        return value;
    }

    public static void writeBits(int data, int field, int slot) {
        int size = field & 0xF;
        int idx = (field >> 4) + size * slot;
        if (idx >= 71) {
            return;
        }
        // Low byte first: data 0x1234 with size 2 stores 0x34 then 0x12; bits beyond size bytes
        // are dropped.
        for (int pos = idx, n = 0; (pos < 71) && (n < size); pos++, n++) {
            saveData[pos] = (byte) (data & 0xFF);
            data >>= 8;
        }
    }
}
