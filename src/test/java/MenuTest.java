/*
 * Drives the menu screens with keys and checks the state each one leaves on the board and in
 * static game settings. Each test starts its own Phone, most of them at the menu on an empty
 * record store. The last test exits, then starts a second Phone on the kept store to see that the
 * settings survive.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    @Test
    public void startGoesThroughTheSoundPromptAndTheTitleToTheMenu() throws Exception {
        // Unlike atMenu, this answers the sound prompt with the right soft key, which leaves the
        // volume level at 0.
        Phone phone = new Phone(true);
        phone.at("the sound prompt", 4);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.call(phone.board(), "getVolumeLevel"));
        phone.at("the title", 0);
        // Down leaves the title as well as the fire key that atMenu uses.
        phone.press(Phone.DOWN);
        phone.at("the menu", 2);
    }

    @Test
    public void menuItemsWrapAndOpenTheirScreens() throws Exception {
        Phone phone = Phone.atMenu();
        // Item 7 opens 关于 (mode 9), and item 3 opens 战绩 (mode 8).
        phone.choose(7);
        phone.at("关于", 9);
        phone.press(Phone.RIGHT_SOFT);
        phone.choose(3);
        phone.at("战绩", 8);
        // On a fresh store the records show no dealer (-1) and level 1 for team 1.
        assertEquals(-1, phone.get(phone.game(), "dealer"));
        assertEquals(1, ((int[]) phone.get(phone.game(), "levels"))[1]);
        phone.press(Phone.RIGHT_SOFT);
        // Starting from item 3, four steps left give 2, 1, 0 and then 8, so moving left past the
        // first item wraps to the last.
        for (int i = 0; i < 4; i++) {
            phone.menuKey(Phone.LEFT);
        }
        assertEquals(8, phone.get(phone.board(), "menuIndex"));
    }

    @Test
    public void ruleDialogAsksItsQuestionsAndSkipsByTheAnswers() throws Exception {
        Phone phone = Phone.atMenu();
        phone.choose(4);
        phone.at("the rule dialog", 7);
        // Right and fire give the second answer to the first question, which sets three decks, so
        // step 1 on the 2s is skipped and dialogStep goes straight to 2.
        phone.press(Phone.RIGHT, Phone.FIRE);
        assertEquals("three decks skip the question of the 2s", 2, phone.get(phone.board(), "dialogStep"));
        // The remaining answers set the two joker options and noDeclarationRule 1, after which the
        // dialog returns to the menu.
        phone.press(Phone.LEFT, Phone.FIRE, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        phone.at("the menu", 2);
        assertEquals(3, phone.get(phone.board(), "difficulty"));
        assertEquals(true, phone.get("GameBase", "declareWithJoker"));
        assertEquals(false, phone.get("GameBase", "jokerByColour"));
        assertEquals(1, phone.get("GameBase", "noDeclarationRule"));
        assertEquals(0, phone.call("GameCanvas", "decodeValue", 17, 0));
    }

    @Test
    public void systemSettingsChangeVolumeVibrationAndLandscape() throws Exception {
        Phone phone = Phone.atMenu();
        phone.choose(5);
        phone.at("系统设置", 6);
        // On the first row one right gives volume level 4, which GameScreen stores as 204. The
        // second row takes three rights to reach vibrate level 2, and the third row switches
        // landscape on.
        phone.press(Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.RIGHT);
        assertEquals(4, phone.call(phone.board(), "getVolumeLevel"));
        assertEquals(204, phone.get("GameScreen", "volume"));
        assertEquals(2, phone.call(phone.board(), "getVibrateLevel"));
        assertEquals(true, phone.call(phone.board(), "isLandscapeGame"));
        // The volume is still 4 back at the menu, so leaving with the right soft key keeps the
        // changes.
        phone.press(Phone.DOWN, Phone.RIGHT_SOFT);
        phone.at("the menu", 2);
        assertEquals(4, phone.call(phone.board(), "getVolumeLevel"));
    }

    @Test
    public void helpPagesTurnBothWaysAndStopAtTheEnds() throws Exception {
        Phone phone = Phone.atMenu();
        phone.choose(6);
        phone.at("帮助", 3);
        // The page count is read from the board rather than fixed, and it must be over 1 for
        // turning the pages to show.
        int pages = (Integer) phone.get(phone.board(), "helpPageCount");
        assertTrue(pages > 1);
        // Left on the first page stays at 0, and as many rights as there are pages stop at the
        // last page rather than wrapping.
        phone.press(Phone.LEFT);
        assertEquals(0, phone.get(phone.board(), "helpPage"));
        for (int i = 0; i < pages; i++) {
            phone.press(Phone.RIGHT);
        }
        assertEquals(pages - 1, phone.get(phone.board(), "helpPage"));
        phone.press(Phone.LEFT);
        assertEquals(pages - 2, phone.get(phone.board(), "helpPage"));
        phone.press(Phone.RIGHT_SOFT);
        phone.at("the menu", 2);
    }

    @Test
    public void exitSavesTheSettingsForTheNextStart() throws Exception {
        Phone phone = Phone.atMenu();
        phone.choose(5);
        phone.at("系统设置", 6);
        // These keys set volume 5, vibrate 1 and landscape before the right soft key leaves; item
        // 8 then exits the MIDlet.
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.RIGHT_SOFT);
        phone.choose(8);
        Phone.until("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        // new Phone(false) keeps the record store, so it reads back what the exit saved.
        Phone later = new Phone(false);
        later.at("the sound prompt", 4);
        assertEquals(5, later.call(later.board(), "getVolumeLevel"));
        assertEquals(1, later.call(later.board(), "getVibrateLevel"));
        assertEquals(true, later.call(later.board(), "isLandscapeGame"));
        assertFalse((Boolean) later.call("GameCanvas", "verifyData1"));
    }
}
