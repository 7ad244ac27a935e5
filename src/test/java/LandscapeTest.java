/*
 * Switches landscape on in the system settings, starts a game and checks that the game then
 * reports a 320-wide screen. It also checks that up and down move the hand cursor the turned way,
 * and that the screen shows the game's turned image a quarter turn clockwise. Leaving the game
 * returns to a 240-wide menu with the setting kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class LandscapeTest {

    @Test
    public void withLandscapeOnTheGameIsDrawnTurnedAndItsKeysTurn() throws Exception {
        Phone phone = Phone.atMenu();
        phone.choose(5);
        phone.at("系统设置", 6);
        // Two downs reach the row that MenuTest's settings test shows to switch landscape, right
        // turns it on, and the right soft key leaves.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.RIGHT_SOFT);
        Object round = RoundTest.startGame(phone, 0);
        Object game = phone.game();
        assertEquals(320, phone.call("MenuScreen", "screenWidth"));
        for (int s = 1; s < 4; s++) {
            phone.call(game, "setCardState", s, 0);
        }
        // Fire is pressed until the deal, phase 1, is over, so seat 0 holds its full hand.
        while (phone.get(round, "phase").equals(1)) {
            phone.press(Phone.FIRE);
        }
        int cards = ((int[]) phone.get(game, "counts"))[0];
        // From cursor 0, up wraps to the last of the counts[0] cards, and down brings the cursor
        // back to 0.
        phone.press(Phone.UP);
        assertEquals("up is left in the turned game", cards - 1, phone.get(game, "handCursor"));
        phone.press(Phone.DOWN);
        assertEquals(0, phone.get(game, "handCursor"));

        Object image = phone.get(game, "turned");
        int[] frame = new int[320 * 240];
        Phone.until("the screen shows the frame turned a quarter clockwise", () -> {
            phone.call(image, "getRGB", frame, 0, 320, 0, 0, 320, 240);
            BufferedImage screen = Phone.screen();
            for (int y = 0; y < 240; y += 3) {
                for (int x = 0; x < 320; x += 3) {
                    // Screen pixel (239 - y, x) is frame pixel (x, y) turned clockwise. Every
                    // third pixel is sampled, and the mask keeps only the high four bits of each
                    // channel, so small colour differences in painting still match.
                    if ((screen.getRGB(239 - y, x) & 0xF0F0F0) != (frame[y * 320 + x] & 0xF0F0F0)) {
                        return false;
                    }
                }
            }
            return true;
        });
        phone.press(Phone.RIGHT_SOFT, Phone.RIGHT, Phone.FIRE);
        phone.at("the menu", 2);
        assertEquals(240, phone.call("MenuScreen", "screenWidth"));
        assertTrue((Boolean) phone.call(phone.board(), "isLandscapeGame"));
    }
}
