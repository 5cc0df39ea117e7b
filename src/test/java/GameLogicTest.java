/*
 * Drives GameLogic through the shared harness, one frame at a time. Each test builds its play with
 * play(level) or the menus, then moves the boat, hazards and treasures by writing their fields
 * directly. After that it steps frames and checks GameLogic, GameCanvas.currentState and the
 * canvas's record, life and map fields. Results need 20 frames and a state change, which is why
 * many checks follow frames(21).
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Play, winning and losing levels, the challenges and their records, the pause menu and
 * interruptions in play.
 */
public class GameLogicTest extends GameHarness {

    /** A play of level as the map or the menu starts it, with the campaign's five lives. */
    static void play(int level) {
        mainMenu();
        game.levelIndex = level;
        for (int i = 0; i < 5; i++) {
            game.lives[i] = true;
        }
        go(-5);
        // go(-5) leads to the play, and the extra frame lets reset apply the pendingState 46 set
        // by clear.
        frame();
        assertEquals(46, game.state);
    }

    /** The hazards stand still in the bottom right corner, clear of the boat and the treasures. */
    static void parkHazards() {
        for (int i = 0; i < game.hazardCount; i++) {
            // A speed of 0 makes each frame's step dx * 0, so the parked hazards stay put.
            game.hazards[i].speed = 0;
            game.hazards[i].posX = 168;
            game.hazards[i].posY = 212;
        }
    }

    static void takeAllTreasures() {
        parkHazards();
        for (int i = 0; i < game.treasures.length; i++) {
            // Putting the boat on a treasure's centre takes it on that frame, because near uses 20
            // px.
            game.boatX = game.treasures[i].posX;
            game.boatY = game.treasures[i].posY;
            frame();
        }
    }

    static void hit() {
        game.hazards[0].posX = game.boatX;
        game.hazards[0].posY = game.boatY;
        game.hazards[0].speed = 0;
        // The first frame sets pendingState 40, and by the second frame state reads 40.
        frames(2);
        assertEquals(40, game.state);
    }

    static int lives() {
        int n = 0;
        for (int i = 0; i < 5; i++) {
            n += game.lives[i] ? 1 : 0;
        }
        return n;
    }

    @Test
    public void aLevelFromTheMapSailsWhileAKeyIsHeldAndIsWonByTheTreasures() {
        mainMenu();
        canvas.unlockedLevels = 2;
        canvas.saveSettings();
        // Adventure, then Continue, as ordered in menuLabelRows. The two presses on the map then
        // start level 2.
        choose(1);
        choose(1);
        press(SOFT_LEFT);
        press(SOFT_LEFT);
        frame();
        assertEquals(2, game.levelIndex);
        assertEquals(46, game.state);
        parkHazards();
        // The HUD band that drawOverlay fills shows the play is being painted.
        assertEquals(1330551, pixel(frame(), 1, 1));
        int y = game.boatY;
        canvas.keyPressed(UP);
        frames(3);
        // Three frames with UP held move the boat 3 x 4 = 12 px, and after the release it stays
        // still.
        assertEquals(y - 12, game.boatY);
        canvas.keyReleased(UP);
        frames(2);
        assertEquals(y - 12, game.boatY);
        // Level 2 has 3 + 2 / 4 = 3 treasures.
        assertEquals(3, game.treasuresLeft);
        takeAllTreasures();
        assertEquals(0, game.treasuresLeft);
        frame();
        assertEquals(40, game.state);
    }

    @Test
    public void aHazardOrSixtySecondsLoseALevel() {
        play(0);
        hit();
        play(0);
        parkHazards();
        frames(598);
        assertEquals(46, game.state);
        // The 600-frame limit is reached within these two frames and loses the level.
        frames(2);
        assertEquals(40, game.state);
    }

    @Test
    public void aWonLevelUnlocksAndSavesTheNextAndLocksTheMapOnIt() {
        canvas.unlockedLevels = 2;
        play(2);
        takeAllTreasures();
        frames(21);
        assertEquals(3, GameCanvas.currentState);
        // Winning level 2 moves the selection to level 3 and raises unlockedLevels from 2 to 3.
        assertEquals(3, canvas.selectedLevel);
        assertTrue(canvas.levelPhase > 19 && canvas.levelPhase < 25);
        assertTrue(game.locked);
        // With the map locked, LEFT leaves the selection on 3.
        press(LEFT);
        assertEquals(3, canvas.selectedLevel);
        canvas.unlockedLevels = 0;
        // Reloading the settings brings back 3, which shows the win was saved.
        canvas.loadSettings();
        assertEquals(3, canvas.unlockedLevels);
        play(3);
        takeAllTreasures();
        frames(21);
        assertEquals(4, GameCanvas.currentState);
        // Level 3 is the last of the first sea, since 3 % 4 == 3, so story stage 2 + 3 / 4 = 2
        // plays.
        assertEquals(2, canvas.stageKind);
    }

    @Test
    public void theLastLevelGivesTheClosingStoryThenTheEndingThenTheMenu() {
        play(19);
        takeAllTreasures();
        frames(21);
        assertEquals(4, GameCanvas.currentState);
        // Level 19 gives stage 2 + 19 / 4 = 6, and unlocked becomes 20.
        assertEquals(6, canvas.stageKind);
        assertEquals(20, canvas.unlockedLevels);
        frames(10);
        press(SOFT_LEFT);
        frames(12);
        assertEquals(-5, GameCanvas.currentState);
        // After the closing story the play shows the ending (44), which returns to the menu after
        // 50 frames.
        assertEquals(44, game.state);
        frames(50);
        assertEquals(-4, GameCanvas.currentState);
        assertFalse(GameCanvas.inGame);
    }

    @Test
    public void aLostLevelTakesALifeAndTheLastLifeEndsTheCampaign() {
        play(1);
        hit();
        frames(21);
        assertEquals(3, GameCanvas.currentState);
        // A loss with lives left opens the map with phase 25, and the five lives drop to four.
        assertEquals(25, canvas.levelPhase);
        assertEquals(4, lives());
        // The fourth of these losses leaves n at 1, so it clears the last life and goes to the
        // main menu instead of the map.
        for (int i = 0; i < 4; i++) {
            press(SOFT_LEFT);
            frame();
            hit();
            frames(21);
        }
        assertEquals(0, lives());
        assertEquals(-4, GameCanvas.currentState);
        assertFalse(GameCanvas.inGame);
    }

    @Test
    public void challengeHazardsMultiplyAndARecordTimeOpensItsRow() {
        play(-1);
        assertEquals(2, game.hazardCount);
        parkHazards();
        frames(100);
        assertEquals(3, game.hazardCount);
        // The hit frame brings this to 751, a time of 7510. That beats row 1 but not row 0, so the
        // old 7000 shifts to row 2 and 5000 reaches row 4.
        game.sceneTime = 750;
        hit();
        frames(21);
        assertEquals(-9, GameCanvas.currentState);
        assertEquals(0, canvas.editSet);
        assertEquals(1, canvas.editIndex);
        assertEquals(7510, canvas.timeLimits[1]);
        assertEquals("", canvas.playerNames[1]);
        assertEquals(7000, canvas.timeLimits[2]);
        assertEquals(5000, canvas.timeLimits[4]);
        canvas.editIndex = -1;
        play(-2);
        // An early hit in challenge II scores below every row, so the play returns to the menu and
        // the top row keeps 10000.
        hit();
        frames(21);
        assertEquals(-4, GameCanvas.currentState);
        assertEquals(10000, canvas.timeLimitsAlt[0]);
    }

    @Test
    public void thePauseMenuKeepsThePlayAndResumesItWhereItWas() {
        play(5);
        parkHazards();
        canvas.keyPressed(RIGHT);
        frames(2);
        int x = game.boatX;
        int time = game.sceneTime;
        press(SOFT_LEFT);
        // The left soft key in play opens the pause menu with inGame still set.
        assertEquals(-4, GameCanvas.currentState);
        assertTrue(GameCanvas.inGame);
        assertEquals(0x0A5096, pixel(frame(), 5, 100));
        // Pause items 2 to 4 lead to states 1, -8 and 2. The loop leaves item 4 with the left soft
        // key and the others with the right soft key.
        int[] screens = {1, -8, 2};
        for (int item = 2; item <= 4; item++) {
            choose(item);
            assertEquals(screens[item - 2], GameCanvas.currentState);
            frames(10);
            press(item == 4 ? SOFT_LEFT : SOFT_RIGHT);
            assertEquals(-4, GameCanvas.currentState);
        }
        choose(1);
        assertEquals(-5, GameCanvas.currentState);
        // The pause cleared pendingAction, so the held RIGHT no longer moves the boat. Only the
        // frames since resuming have been added to sceneTime.
        assertEquals(x, game.boatX);
        assertTrue(game.sceneTime > time);
        assertTrue(game.sceneTime < time + 20);
        canvas.keyReleased(RIGHT);
        press(SOFT_LEFT);
        choose(5);
        // Pause item 5, quit, leads to state -6.
        assertEquals(-6, GameCanvas.currentState);
    }

    @Test
    public void hidingThePlayPausesItButEndsAResultAtOnce() throws Exception {
        play(4);
        // Hiding the canvas while sailing brings up the pause menu.
        hideAndShow();
        frame();
        assertEquals(-4, GameCanvas.currentState);
        choose(1);
        parkHazards();
        hit();
        // Hiding the canvas during the result ends it through exitRequested, so the map follows
        // within two frames, not after 20.
        hideAndShow();
        frames(2);
        assertEquals(3, GameCanvas.currentState);
    }
}
