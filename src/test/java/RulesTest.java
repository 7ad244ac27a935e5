/*
 * Tests the rules for declaring, following, taking tricks and scoring by calling the game object's
 * methods directly on rounds set up by hand. One Phone at the menu is shared by the class. Before
 * each test the four GameBase options are reset to permanent 2s, no joker needed, no joker colour
 * and noDeclarationRule 0. Cards are numbered suit * 13 + rank, with rank 0 the 2 and the jokers
 * at 52 and 53. trick sets the trump and the leader, then plays the given cards seat by seat.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The game's rules, on rounds set up on the game of a MIDlet that waits in its menu. */
public class RulesTest {

    static final int SPADE = 0, HEART = 1, CLUB = 2, DIAMOND = 3, SMALL_JOKER = 52, BIG_JOKER = 53;
    static Phone phone;
    static Object game;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.atMenu();
        game = phone.game();
    }

    @Before
    public void rules() {
        options(true, false, false, 0);
    }

    static void options(boolean permanentTwos, boolean joker, boolean jokerColour, int nobody) {
        phone.set("GameBase", "permanentTwos", permanentTwos);
        phone.set("GameBase", "declareWithJoker", joker);
        phone.set("GameBase", "jokerByColour", jokerColour);
        phone.set("GameBase", "noDeclarationRule", nobody);
    }

    static int card(int suit, int rank) {
        return suit * 13 + rank;
    }

    static int[] cards(int... cards) {
        return cards;
    }

    /** A trick in play: trump, who leads, and the cards already played from the leader on. */
    static Object trick(Object round, int trump, int lead, int[]... played) {
        phone.call(game, "setTrump", trump);
        phone.set(round, "phase", 3);
        phone.set(round, "lead", lead);
        phone.set(round, "pending", lead);
        for (int[] cards : played) {
            phone.call(game, "play", phone.get(round, "pending"), cards);
        }
        return round;
    }

    int call(String method, Object... args) {
        return (Integer) phone.call(game, method, args);
    }

    boolean is(String method, Object... args) {
        return (Boolean) phone.call(game, method, args);
    }

    /**
     * Seat 0 holds a heart 2 and a club, and seat 1 holds two spade 2s and a spade J.
     */
    @Test
    public void aDeclarationIsOverturnedOnlyByMoreLevelCards() {
        Object round = phone.deal(2, -1, cards(card(HEART, 0), card(CLUB, 5)), cards(card(SPADE, 0), card(SPADE, 0), card(SPADE, 9)));
        phone.call(game, "offer");
        assertTrue("your hand can declare: the panel offers it", (Boolean) phone.get(game, "visible"));
        // Fire on the offered panel declares hearts with one card, which makes the bid 1.
        phone.call(game, "handleKey", Phone.FIRE);
        assertEquals(HEART, phone.get(round, "trump"));
        assertEquals(1, phone.get(round, "bid"));
        ((int[]) phone.get(game, "deck"))[0] = card(SPADE, 11);
        // deck[0] is set to the spade K before seat 1 draws; seat 1 then declares spades with its
        // pair of 2s, overturning the single heart 2.
        phone.call(game, "draw", 1);
        assertEquals("two 2s overturn one", SPADE, phone.get(round, "trump"));
        assertEquals(1, phone.get(game, "declarer"));
        phone.call(game, "offer");
        assertFalse("one 2 can't overturn two", (Boolean) phone.get(game, "visible"));
    }

    @Test
    public void theFourOptionsChangeWhatMayBeDeclaredAndWhatIsTrump() {
        options(true, true, false, 0);
        phone.deal(2, -1, cards(card(HEART, 0)));
        // bestDeclaration returns the card count shifted left by 3 with the suit below it, or 0
        // for none. For example, one heart 2 gives 1 << 3 | 1 = 9.
        assertEquals("带王亮主: no joker, no declaration", 0, call("bestDeclaration", 0));
        phone.deal(2, -1, cards(card(HEART, 0), SMALL_JOKER));
        assertEquals(1 << 3 | HEART, call("bestDeclaration", 0));
        options(true, true, true, 0);
        // With jokerByColour, hearts need the big joker, so the small joker gives 0; clubs with
        // the small joker give 1 << 3 | 2 = 10.
        assertEquals("红亮红黑亮黑: hearts want the big joker", 0, call("bestDeclaration", 0));
        phone.deal(2, -1, cards(card(CLUB, 0), SMALL_JOKER));
        assertEquals(1 << 3 | CLUB, call("bestDeclaration", 0));

        phone.deal(2, 0);
        phone.set(game, "levelRank", 5);
        phone.call(game, "setTrump", HEART);
        // cls is read once, so the second check relies on setTrump refilling the same array. With
        // permanent 2s the spade 2 falls in class 4, apart from the suit classes 0 to 3; without
        // them it stays in SPADE.
        int[] classes = (int[]) phone.get(game, "cls");
        assertEquals("2为常主", 4, classes[card(SPADE, 0)]);
        phone.set("GameBase", "permanentTwos", false);
        phone.call(game, "setTrump", HEART);
        assertEquals(SPADE, classes[card(SPADE, 0)]);

        Object round = phone.deal(2, 0, new int[25]);
        phone.call(game, "endDeal");
        // With rule 0, a round where nobody declared gets a random trump and moves on to burying
        // (phase 2). With rule 1 it deals again: phase 1, with nothing dealt.
        assertTrue("nobody declared: a random trump", (Integer) phone.get(round, "trump") >= 0);
        assertEquals(2, phone.get(round, "phase"));
        options(true, false, false, 1);
        round = phone.deal(2, 0, new int[25]);
        phone.call(game, "endDeal");
        assertEquals("nobody declared: a new deal", 1, phone.get(round, "phase"));
        assertEquals(0, phone.get(game, "dealt"));
    }

    @Test
    public void followingRulesRefuseAnIllegalPlayOfYours() {
        int[] hand = cards(card(SPADE, 3), card(SPADE, 3), card(SPADE, 7), card(HEART, 9));
        // Diamonds are trump, and seat 3 leads a pair of spade Ks; seat 0 holds a spade pair,
        // another spade and a heart.
        Object round = trick(phone.deal(2, 3, hand, new int[0], new int[0], cards(card(SPADE, 11), card(SPADE, 11))), DIAMOND, 3,
                cards(card(SPADE, 11), card(SPADE, 11)));
        assertFalse(is("legal", 0, cards(card(SPADE, 7), card(HEART, 9))));
        assertTrue(is("legal", 0, cards(card(SPADE, 3), card(SPADE, 3))));
        // Slots 0 and 2 pick one card of the pair and the single spade. The left soft key is
        // refused, so trick[0] stays null and the board shows the refusal message.
        phone.set(game, "picked", new boolean[] { true, false, true, false, false });
        phone.call(game, "handleKey", Phone.LEFT_SOFT);
        assertNull("a spade pair is led and you hold one", ((int[][]) phone.get(game, "trick"))[0]);
        assertEquals("出牌不合规则", phone.get(phone.board(), "message"));

        phone.deal(2, 3, cards(card(CLUB, 5), card(CLUB, 5), card(CLUB, 7), card(CLUB, 9), card(CLUB, 10)));
        // Club ranks 1, 1, 2, 2 are led as a tractor. Seat 0 holds one club pair among its
        // singles, so four singles are refused, while the pair plus two singles is accepted.
        trick(round, DIAMOND, 3, cards(card(CLUB, 1), card(CLUB, 1), card(CLUB, 2), card(CLUB, 2)));
        assertFalse("a tractor asks the pairs you hold", is("legal", 0, cards(card(CLUB, 5), card(CLUB, 7), card(CLUB, 9), card(CLUB, 10))));
        assertTrue(is("legal", 0, cards(card(CLUB, 5), card(CLUB, 5), card(CLUB, 7), card(CLUB, 9))));
        // Setting trick to 0 makes seat 0's play a lead, and two unrelated singles are no lead.
        phone.set(round, "trick", 0);
        assertFalse("a lead is a single, a pair or a tractor", is("legal", 0, cards(card(CLUB, 5), card(CLUB, 7))));
    }

    @Test
    public void aRuffAndAHigherPlayOfTheSameShapeTakeTheTrick() {
        Object round = phone.deal(2, 0, cards(card(DIAMOND, 12), card(DIAMOND, 2)), cards(card(CLUB, 11)), cards(card(CLUB, 12)),
                cards(card(HEART, 1)));
        // Hearts are trump: seat 1 leads the club K and seat 2's club A takes it. Seat 3's heart
        // then beats them both, while seat 0's diamond A is off suit and does not.
        trick(round, HEART, 1, cards(card(CLUB, 11)), cards(card(CLUB, 12)));
        assertEquals("a higher single", 2, phone.get(game, "winner"));
        phone.call(game, "play", 3, cards(card(HEART, 1)));
        phone.call(game, "play", 0, cards(card(DIAMOND, 12)));
        assertEquals("a trump against a club", 3, phone.get(game, "winner"));
        // Collecting gives the lead to the winner, seat 3, whose team opposes dealer 0, so the K's
        // 10 points go to the attackers.
        phone.call(game, "collect");
        assertEquals(3, phone.get(round, "lead"));
        assertEquals("the attackers take the K", 10, phone.get(round, "score"));
        int[] pair = cards(card(CLUB, 4), card(CLUB, 4));
        // beats(play, led): a trump pair beats a club pair, but two unpaired trumps or a lower
        // club pair do not.
        assertTrue(is("beats", cards(card(HEART, 2), card(HEART, 2)), pair));
        assertFalse("two trumps that are no pair", is("beats", cards(card(HEART, 2), card(HEART, 3)), pair));
        assertFalse("a lower pair", is("beats", cards(card(CLUB, 3), card(CLUB, 3)), pair));
    }

    @Test
    public void theAttackersLastTrickCountsTheBottomTwiceOrFourTimes() {
        // The bottom holds 15 points, a heart 5 and a heart K. Seat 3 plays the highest club and
        // wins the last trick, so the bottom counts twice (30) for singles and four times (60) for
        // pairs.
        int[] bottom = { card(HEART, 3), card(HEART, 11), card(SPADE, 1), card(SPADE, 1), card(SPADE, 2), card(SPADE, 2), card(SPADE, 4), card(SPADE, 4) };
        int[][] expected = { { 1, 30 }, { 2, 60 } };
        for (int[] row : expected) {
            int n = row[0];
            Object round = phone.deal(2, 0, new int[n], new int[n], new int[n], new int[n]);
            for (int s = 0; s < 4; s++) {
                // Each seat holds n copies of club rank 3 + s, which makes seat 3's the highest
                // club while diamonds are trump.
                java.util.Arrays.fill(((int[][]) phone.get(game, "hands"))[s], 0, n, card(CLUB, 3 + s));
            }
            System.arraycopy(bottom, 0, phone.get(round, "cards"), 0, 8);
            trick(round, DIAMOND, 0);
            for (int s = 0; s < 4; s++) {
                int[] play = new int[n];
                java.util.Arrays.fill(play, card(CLUB, 3 + s));
                phone.call(game, "play", s, play);
            }
            phone.call(game, "collect");
            assertEquals(row[1], ((int[]) phone.get(game, "result"))[1]);
        }
    }

    @Test
    public void pointsChangeLevelsAndDealerByTheTable() {
        // Columns: decks, points, then the expected winning team, the levels gained and the next
        // dealer (result[2] to result[4]). The attackers win from 80 points with two decks, but
        // 115 still goes to the dealer's side with three decks, which need 120.
        int[][] table = { { 2, 0, 0, 3, 2 }, { 2, 35, 0, 2, 2 }, { 2, 40, 0, 1, 2 }, { 2, 80, 1, 0, 1 }, { 2, 120, 1, 1, 1 },
                { 2, 200, 1, 3, 1 }, { 2, 300, 1, 3, 1 }, { 3, 115, 0, 1, 2 }, { 3, 120, 1, 0, 1 } };
        for (int[] row : table) {
            Object round = phone.deal(row[0], 0);
            phone.set(round, "score", row[1]);
            phone.call(game, "finishRound", 0);
            int[] result = (int[]) phone.get(game, "result");
            assertArrayEquals("points " + row[1], new int[] { row[2], row[3], row[4] }, new int[] { result[2], result[3], result[4] });
        }
    }

    @Test
    public void aTeamPassingAEndsTheGameAndFreshStandingsAreSaved() {
        // Team 0 starts at level 12 and, with no points, gains levels that end the game. finished
        // is set, the saved values read back as -1 for the dealer and level 1 for team 0, and fire
        // then leaves the game.
        Object round = phone.deal(2, 0);
        ((int[]) phone.get(game, "levels"))[0] = 12;
        phone.call(game, "finishRound", 0);
        assertTrue((Boolean) phone.get(round, "finished"));
        assertEquals(-1, phone.call("GameCanvas", "decodeValue", 161, 0));
        assertEquals(1, phone.call("GameCanvas", "decodeValue", 177, 0));
        phone.set(game, "inGame", true);
        phone.call(game, "handleKey", Phone.FIRE);
        assertFalse((Boolean) phone.get(game, "inGame"));
    }

    @Test
    public void computerPlayIsLegalThroughRoundsOfTwoAndThreeDecks() {
        for (int decks = 2; decks <= 3; decks++) {
            Object round = phone.deal(decks, -1);
            for (int r = 0; r < 2; r++) {
                // The deal runs until all but the bottom is out: 54 * decks minus 8 or 6 cards,
                // which is 100 for two decks and 156 for three.
                while (phone.get(round, "phase").equals(1) && (Integer) phone.get(game, "dealt") < 54 * decks - (decks == 2 ? 8 : 6)) {
                    phone.call(game, "draw", phone.get(round, "pending"));
                }
                phone.call(game, "endDeal");
                int dealer = (Integer) phone.get(round, "dealer");
                // The dealer buries the first 8 or 6 cards of its hand as sorted(dealer, 1) orders
                // it.
                phone.call(game, "bury", dealer, java.util.Arrays.copyOf((int[]) phone.call(game, "sorted", dealer, 1), decks == 2 ? 8 : 6));
                while (phone.get(round, "phase").equals(3)) {
                    // A trick count of 4 means every seat has played, so the trick is collected
                    // before the next lead.
                    if (phone.get(round, "trick").equals(4)) {
                        phone.call(game, "collect");
                    } else {
                        Object seat = phone.get(round, "pending");
                        int[] play = (int[]) phone.call(game, "choosePlay", seat);
                        assertTrue(is("legal", seat, play));
                        phone.call(game, "play", seat, play);
                    }
                }
                assertArrayEquals(new int[4], (int[]) phone.get(game, "counts"));
                // Fire on the result deals the next round, so the second pass plays a round whose
                // dealer came from the first.
                phone.call(game, "handleKey", Phone.FIRE);
            }
        }
    }
}
