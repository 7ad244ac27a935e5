/*
 * Checks the computer seats' names and lines for each board status, the fallback used when a
 * record lacks them, and the speech and hint messages the game sets. One Phone is started at the
 * menu for the whole class, and its game object is shared by all three tests. Each test therefore
 * sets the board status or deals again before it relies on them.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The computer seats' characters, read from the resource bank, on the game of a MIDlet that waits in its menu. */
public class CharacterTest {

    static Phone phone;
    static Object game;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.atMenu();
        game = phone.game();
    }

    /**
     * Reads the default phrase that a seat's missing line is expected to equal.
     */
    static String phrase(int i) {
        return ((String[]) phone.get("TextTable", "phrases"))[i];
    }

    @Test
    public void eachStartSeatsItsOwnCharactersWhoseMissingLinesFallBack() throws Exception {
        String[][] names = { { "阿强", "小美", "老张" }, { "飞哥", "丽丽", "大刘" }, { "牌王", "牌仙", "牌圣" } };
        // The board status picks one of three sets of characters; seats 1 to 3 are the computer
        // seats, so names is indexed by seat - 1.
        for (int status = 0; status < 3; status++) {
            phone.set(phone.board(), "status", status);
            for (int seat = 1; seat < 4; seat++) {
                assertEquals(names[status][seat - 1], phone.call(game, "name", seat));
            }
        }
        phone.set(phone.board(), "status", 0);
        // Seat 3 has its own line for phrase 4, while seat 2's call returns the default phrase(4).
        assertEquals("给你分吧！", phone.call(game, "line", 3, 4));
        assertEquals("小美 has no line for conceding points", phrase(4), phone.call(game, "line", 2, 4));
        Object[] records = (Object[]) phone.get(phone.board(), "records");
        Object kept = records[0];
        // The first record is swapped for a fresh TextTable titled "error", which gives seat 1 the
        // name 下家 and the default line. The finally block puts the original back so the class's
        // other tests see it.
        try {
            records[0] = phone.loader.loadClass("TextTable").getDeclaredConstructor().newInstance();
            phone.set(records[0], "title", "error");
            assertEquals("下家", phone.call(game, "name", 1));
            assertEquals(phrase(7), phone.call(game, "line", 1, 7));
        } finally {
            records[0] = kept;
        }
    }

    @Test
    public void charactersSpeakWhenTheyDeclareAndLead() {
        phone.set(phone.board(), "status", 0);
        // Two decks and no dealer; seats 0 and 1 get no cards, and seat 2 gets two of card 9,
        // which the speech shows as ♠J.
        Object round = phone.deal(2, -1, new int[0], new int[0], new int[] { 9, 9 });
        String[] speech = (String[]) phone.get(game, "speech");
        // speech is fetched once, so these checks rely on declare and play writing into that same
        // array.
        phone.call(game, "declare", 1, 1, 1);
        assertEquals("定！\u2665", speech[1]);
        phone.call(game, "declare", 3, 0, 2);
        assertEquals("反！\u2660", speech[3]);
        // Phase 3 is the trick phase that RulesTest's trick helper also sets, so play takes seat
        // 2's pair as a lead.
        phone.set(round, "phase", 3);
        phone.call(game, "play", 2, new int[] { 9, 9 });
        assertEquals("一对\u2660J\u2660J", speech[2]);
    }

    @Test
    public void drawSpeedEarnsATitleSlowestFirst() {
        String[] hints = (String[]) phone.get("TextTable", "hints");
        // Each pair holds a drawWait and the index of the expected hint: 0 gives hints[9], 75
        // gives hints[6] and 500 gives hints[0], so a slower draw earns a lower index.
        int[][] waits = { { 0, 9 }, { 25 * 3, 6 }, { 25 * 20, 0 } };
        for (int[] wait : waits) {
            phone.deal(2, 0, new int[25]);
            phone.set(game, "drawWait", wait[0]);
            phone.call(game, "endDeal");
            assertEquals(hints[wait[1]], phone.get(phone.board(), "message"));
        }
    }
}
