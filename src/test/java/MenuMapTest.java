/*
 * Drives the shared canvas from GameHarness through the title, main menu, adventure submenu, sea
 * map and records screens by sending key codes and running frames. Each test checks the state
 * code, menu cursor, level fields or player names that those keys leave behind. The tests that
 * touch saved data write the settings first, so a screen reads the progress the test sets rather
 * than the progress an earlier test left. The name-entry tests also read the letter table through
 * the canvas's current selection.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The title and main menu, adventure, continue and the map, the records and the name
 * entry, with the multi-tap rules.
 */
public class MenuMapTest extends GameHarness {

    /**
     * Gives the letter the name entry is currently on, so tests can check multi-tap results
     * without drawing.
     */
    static char letter() {
        return GameData.keyChars[canvas.charSelect];
    }

    /** The records screen entering a name in row 1 of table I, as a new record opens it. */
    static void nameEntry() {
        // Starting again from boot keeps names, table and cursor from earlier tests out of this
        // entry.
        boot();
        // With inGame false, the records screen goes back to the main menu, which the name-entry
        // test checks at its end.
        GameCanvas.inGame = false;
        canvas.editSet = 0;
        canvas.editIndex = 1;
        canvas.playerNames[1] = "";
        go(-9);
        // These ten frames let the screen finish opening before keys are sent, as the other
        // screens in these tests are given frames before input.
        frames(10);
    }

    @Test
    public void titleSpritesRiseAndWrapAndTheMenuSlidesInAndWraps() {
        go(0);
        Sprite sprite = canvas.sprites[0];
        int y = sprite.posY;
        // A title sprite rises by its own speed each frame.
        frame();
        assertEquals(y - sprite.speed, sprite.posY);
        // The loop stops on the first frame where posY no longer falls, which is the wrap, and the
        // 200-frame cap keeps it from running forever.
        for (int i = 0; i < 200 && sprite.posY <= y; i++) {
            y = sprite.posY;
            frame();
        }
        // Just before the wrap the sprite was above -16, and the wrap puts it back at 220 or lower
        // on screen.
        assertTrue(y < -16 && sprite.posY >= 220);
        press(FIRE);
        assertEquals(-4, GameCanvas.currentState);
        assertTrue(canvas.menuTimer > 0);
        // Six frames are enough for the menu slide-in timer to reach zero, and the cursor then
        // starts on item 1.
        frames(6);
        assertEquals(0, canvas.menuTimer);
        assertEquals(1, canvas.menuIndex);
        // From item 1, UP wraps to item 8, the last one, and DOWN wraps back.
        press(UP);
        assertEquals(8, canvas.menuIndex);
        press(DOWN);
        assertEquals(1, canvas.menuIndex);
        press(DOWN);
        assertEquals(2, canvas.menuIndex);
    }

    @Test
    public void adventureHidesContinueUntilALevelIsUnlockedAndBackReturns() {
        mainMenu();
        // Saving zero unlocked levels hides Continue, so the submenu cursor starts on item 2 and
        // UP and DOWN have nowhere to go.
        canvas.unlockedLevels = 0;
        canvas.saveSettings();
        choose(1);
        assertEquals(1, canvas.menuRow);
        assertEquals(2, canvas.menuIndex);
        press(UP);
        assertEquals(2, canvas.menuIndex);
        press(DOWN);
        assertEquals(2, canvas.menuIndex);
        press(SOFT_RIGHT);
        // The fifteen frames let the way back finish before the row and cursor are checked.
        frames(15);
        assertEquals(0, canvas.menuRow);
        assertEquals(1, canvas.menuIndex);
    }

    @Test
    public void continueRevealsTheSavedSeaAndMovesOnUnlockedLevelsOnly() {
        mainMenu();
        canvas.unlockedLevels = 5;
        canvas.saveSettings();
        choose(1);
        assertEquals(1, canvas.menuIndex);
        choose(1);
        assertEquals(3, GameCanvas.currentState);
        assertEquals(5, canvas.selectedLevel);
        int highest = 0;
        // highest keeps the last phase seen below 25, and it ends at 7, so phase goes from 7
        // straight to 25 or more for this sea.
        for (int i = 0; i < 200 && canvas.levelPhase < 25; i++) {
            highest = canvas.levelPhase;
            frame();
        }
        assertEquals(7, highest);
        // RIGHT can't pass the highest unlocked level, 5.
        press(RIGHT);
        assertEquals(5, canvas.selectedLevel);
        // Five LEFTs reach level 0, and the sixth shows the selection stops there.
        for (int i = 0; i < 6; i++) {
            press(LEFT);
        }
        assertEquals(0, canvas.selectedLevel);
        press(SOFT_RIGHT);
        assertEquals(-4, GameCanvas.currentState);
    }

    @Test
    public void theFirstSelectEndsTheRevealAndTheNextStartsTheLevel() {
        mainMenu();
        canvas.unlockedLevels = 9;
        canvas.saveSettings();
        choose(1);
        choose(1);
        // The first SOFT_LEFT during the reveal only jumps the phase to its end, 25.
        press(SOFT_LEFT);
        assertEquals(25, canvas.levelPhase);
        // LEFT from the saved sea 9 picks 8, and the second SOFT_LEFT starts that level.
        press(LEFT);
        press(SOFT_LEFT);
        assertEquals(-5, GameCanvas.currentState);
        assertEquals(8, game.levelIndex);
        assertTrue(GameCanvas.inGame);
    }

    @Test
    public void recordsShowBothTablesAndBackReturns() {
        mainMenu();
        choose(4);
        assertEquals(-9, GameCanvas.currentState);
        assertEquals(0, canvas.editSet);
        frames(10);
        // The records screen has two tables, so LEFT and RIGHT each switch between set 0 and set
        // 1.
        press(LEFT);
        assertEquals(1, canvas.editSet);
        press(RIGHT);
        assertEquals(0, canvas.editSet);
        press(SOFT_RIGHT);
        assertEquals(-4, GameCanvas.currentState);
        // Leaving puts the cursor back on Records, item 4.
        assertEquals(4, canvas.menuIndex);
    }

    @Test
    public void nameEntryTakesLettersAndConfirmSavesTheTable() {
        nameEntry();
        // LEFT on an empty name leaves it empty.
        press(LEFT);
        assertEquals("", canvas.playerNames[1]);
        // Two DOWNs, FIRE, key 4 (code 52), FIRE and UP leave the name as CH.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        press(52);
        press(FIRE);
        press(UP);
        assertEquals("CH", canvas.playerNames[1]);
        press(LEFT);
        assertEquals("C", canvas.playerNames[1]);
        for (int i = 0; i < 4; i++) {
            press(FIRE);
        }
        assertEquals("CAAA", canvas.playerNames[1]);
        // The first SOFT_LEFT adds one more A, giving CAAAA, and that is the name saved.
        press(SOFT_LEFT);
        assertEquals("CAAAA", canvas.playerNames[1]);
        // After DOWN, SOFT_LEFT shows CAAA again, and two more presses leave the screen.
        press(DOWN);
        press(SOFT_LEFT);
        assertEquals("CAAA", canvas.playerNames[1]);
        press(SOFT_LEFT);
        press(SOFT_LEFT);
        assertEquals(-4, GameCanvas.currentState);
        assertEquals(4, canvas.menuIndex);
        // The field is blanked before loading, so the CAAAA read back can only come from the
        // stored record.
        canvas.playerNames[1] = "";
        canvas.loadSettings();
        assertEquals("CAAAA", canvas.playerNames[1]);
    }

    @Test
    public void multiTapCyclesThreeLettersAKeyAndFourOnSevenAndNine() {
        nameEntry();
        // Key codes 48 to 57 are the MIDP number keys, so 52 is key 4, 51 is key 3, and so on.
        press(52);
        press(52);
        press(52);
        assertEquals('G', letter());
        // One press of key 3 straight after key 4 lands on E.
        press(51);
        assertEquals('E', letter());
        // Keys 7 and 9 have four letters each, so five presses of key 7 come back to P, and a
        // fifth press of key 9 after Z gives W.
        for (int i = 0; i < 5; i++) {
            press(55);
        }
        assertEquals('P', letter());
        press(56);
        assertEquals('T', letter());
        // Key 8 has three letters, so after four presses in all it is back on T.
        press(56);
        press(56);
        press(56);
        assertEquals('T', letter());
        press(57);
        press(57);
        press(57);
        press(57);
        assertEquals('Z', letter());
        press(57);
        assertEquals('W', letter());
    }
}
