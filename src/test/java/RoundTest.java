/*
 * Plays games through the MIDlet by pressing keys for seat 0 and checks the standings that a round
 * leaves and saves. startGame goes from the menu through the rule dialog into the game. playRound
 * then drives seat 0 from the game's own state and choices until phase 4, the round's result. The
 * tests combine these with Phone.deal and finishRound to check saved levels, a continued rally and
 * the in-game menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;

/** Games through the real MIDlet, your seat driven by keys. */
public class RoundTest {

    /** From the menu to the game: a first game goes through the rule dialog, answered as it stands. */
    static Object startGame(Phone phone, int item) {
        phone.choose(item);
        phone.at("the rule dialog", 7);
        // Four fire presses take the default answer to each question of the rule dialog.
        phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        phone.at("the game", 5);
        return phone.get(phone.game(), "round");
    }

    /** Plays your seat by keys until the round's result: draws, declares, buries the first cards and plays what the game would choose. */
    static void playRound(Phone phone, Object round) {
        Object game = phone.game();
        // The computer seats are set to card state 0, as LandscapeTest does, before seat 0 is
        // driven.
        for (int s = 1; s < 4; s++) {
            phone.call(game, "setCardState", s, 0);
        }
        for (int phase; (phase = (Integer) phone.get(round, "phase")) != 4;) {
            // Seat 0 may act only when it is the pending seat and the game is not paused. An open
            // declaration panel, or seat 0's turn during the deal (phase 1), is answered with
            // fire.
            boolean mine = phone.get(round, "pending").equals(0) && phone.get(game, "pause").equals(0);
            if ((Boolean) phone.get(game, "visible") || mine && phase == 1) {
                phone.press(Phone.FIRE);
            } else if (mine) {
                int[] hand = ((int[][]) phone.get(game, "hands"))[0];
                // In phase 2 seat 0 buries the first bottomCount cards of its hand; in play it
                // takes the cards the game's own choosePlay picks for seat 0.
                int[] cards = phase == 2 ? Arrays.copyOf(hand, (Integer) phone.get(game, "bottomCount"))
                        : (int[]) phone.call(game, "choosePlay", 0);
                // Each chosen card is matched to a hand slot not yet taken, so a pair takes two
                // different slots; every card must be in the hand, or the index runs past its end.
                boolean[] taken = new boolean[hand.length];
                for (int card : cards) {
                    int i = 0;
                    while (taken[i] || hand[i] != card) {
                        i++;
                    }
                    taken[i] = true;
                }
                // Slots are picked in rising order: right until the cursor stands on the slot,
                // then fire; the left soft key then plays the picked cards.
                for (int i = 0; i < taken.length; i++) {
                    while (taken[i] && !phone.get(game, "handCursor").equals(i)) {
                        phone.press(Phone.RIGHT);
                    }
                    if (taken[i]) {
                        phone.press(Phone.FIRE);
                    }
                }
                phone.press(Phone.LEFT_SOFT);
            } else {
                // On another seat's turn the loop only waits for the next frame.
                phone.frame();
            }
        }
    }

    /**
     * Both teams start at level 1, and only the team in result[2] gains result[3] levels.
     * decodeValue reads back result[4] and that team's level as they were saved.
     */
    @Test
    public void aWholeRoundEndsWithEmptyHandsAndSavesTheLevels() throws Exception {
        Phone phone = Phone.atMenu();
        Object round = startGame(phone, 0);
        playRound(phone, round);
        Object game = phone.game();
        assertArrayEquals(new int[4], (int[]) phone.get(game, "counts"));
        int[] result = (int[]) phone.get(game, "result");
        int[] levels = (int[]) phone.get(game, "levels");
        assertEquals(phone.get(round, "score"), result[0]);
        assertEquals(1 + result[3], levels[result[2]]);
        assertEquals(1, levels[1 - result[2]]);
        assertEquals(result[4], phone.call("GameCanvas", "decodeValue", 161, 0));
        assertEquals(levels[result[2]], phone.call("GameCanvas", "decodeValue", 177, result[2]));
        phone.press(Phone.FIRE);
        // Fire on the result deals the next round, which puts the same round object back into
        // phase 1.
        assertEquals("the next round deals", 1, phone.get(round, "phase"));
    }

    @Test
    public void rallyContinuesTheSavedStandingsThatTheRecordsShow() throws Exception {
        Phone phone = Phone.atMenu();
        // With seat 1 dealing and no points scored, finishRound gives seat 1's team three levels,
        // to 4, and passes the deal to seat 3. This matches the first row of RulesTest's table,
        // where seat 0 deals.
        Object round = phone.deal(2, 1);
        phone.call(phone.game(), "finishRound", 0);
        phone.choose(3);
        phone.at("战绩", 8);
        assertArrayEquals(new int[] { 1, 4 }, (int[]) phone.get(phone.game(), "levels"));
        assertEquals(3, phone.get(phone.game(), "dealer"));
        phone.press(Phone.RIGHT_SOFT);
        // Item 1 continues from the saved standings: seat 3 deals, and level 4 shows as levelRank
        // 3.
        round = startGame(phone, 1);
        assertEquals(3, phone.get(round, "dealer"));
        assertEquals(3, phone.get(phone.game(), "levelRank"));
    }

    @Test
    public void gameMenuResumesTheRoundOrReturnsToTheMenu() throws Exception {
        Phone phone = Phone.atMenu();
        startGame(phone, 0);
        Object deck = phone.get(phone.game(), "deck");
        // The game menu opens with choice 2 selected. Fire resumes the same deck, while up and
        // fire leave to the menu, where item 2 deals a new deck.
        phone.press(Phone.RIGHT_SOFT);
        phone.at("the game menu", 6);
        assertEquals((byte) 2, phone.get(phone.board(), "menuChoice"));
        phone.press(Phone.FIRE);
        phone.at("the game", 5);
        assertSame(deck, phone.get(phone.game(), "deck"));
        phone.press(Phone.RIGHT_SOFT, Phone.UP, Phone.FIRE);
        phone.at("the menu", 2);
        assertFalse((Boolean) phone.get(phone.game(), "inGame"));
        phone.choose(2);
        phone.at("the game", 5);
        assertNotSame(deck, phone.get(phone.game(), "deck"));
    }
}
