/*
 * Opens the help, credits, quit prompt and story stages and checks their pages, page turning and
 * where they lead next. The screens are checked partly by the span of bright text pixels in a
 * frame. The last test calls TextBox directly, showing how its width and height turn text and its
 * /n and /p markers into pages.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Help, credits, the quit prompt and the story stages, and the TextBox layout rules.
 */
public class TextTest extends GameHarness {

    /** The leftmost and rightmost x of the light text pixels (red above 0x60) inside the frame. */
    static int[] span(Image screen, int y0, int y1) {
        // The start values leave min above max when nothing bright is found, so a check on span[1]
        // also shows that something was drawn.
        int[] span = {176, -1};
        for (int y = y0; y < y1; y++) {
            for (int x = 3; x < 173; x++) {
                // Shifting right by 16 gives the red channel, and only pixels above 0x60 count as
                // text.
                if (pixel(screen, x, y) >> 16 > 0x60) {
                    span[0] = Math.min(span[0], x);
                    span[1] = Math.max(span[1], x);
                }
            }
        }
        return span;
    }

    @Test
    public void helpWipesInShowsWrappedPagesAndTurnsBothWaysRound() {
        mainMenu();
        choose(5);
        assertEquals(1, GameCanvas.currentState);
        frames(10);
        int[] text = span(frame(), 45, 185);
        // The text stays inside 12 to 163 yet reaches past 140, so lines wrap close to the full
        // width.
        assertTrue(text[0] >= 12 && text[1] < 164 && text[1] > 140);
        int pages = canvas.textBox.getCount();
        assertTrue(pages > 1);
        // LEFT on the first page wraps to the last page, and RIGHT on the last page wraps to the
        // first.
        press(LEFT);
        assertEquals(pages - 1, canvas.pageIndex);
        press(RIGHT);
        assertEquals(0, canvas.pageIndex);
        press(SOFT_RIGHT);
        assertEquals(-4, GameCanvas.currentState);
    }

    @Test
    public void creditsShowTheirTextOnOnePage() {
        mainMenu();
        choose(6);
        assertEquals(-8, GameCanvas.currentState);
        frames(10);
        assertTrue(span(frame(), 37, 185)[1] > 12);
        assertEquals(1, canvas.textBox.getCount());
        // With one page, RIGHT stays on page 0.
        press(RIGHT);
        assertEquals(0, canvas.pageIndex);
        press(SOFT_RIGHT);
        assertEquals(-4, GameCanvas.currentState);
    }

    @Test
    public void quitPromptNoReturnsAndYesLeavesTheGame() {
        mainMenu();
        // Item 2 starts a game (state -5), and SOFT_LEFT goes back to a menu where item 5 now
        // opens the quit prompt, state -6.
        choose(2);
        assertEquals(-5, GameCanvas.currentState);
        press(SOFT_LEFT);
        assertEquals(-4, GameCanvas.currentState);
        choose(5);
        assertEquals(-6, GameCanvas.currentState);
        frames(5);
        assertTrue(span(frame(), 92, 106)[1] > 20);
        // No is chosen by default, so the game is kept and inGame stays true.
        press(SOFT_LEFT);
        frames(7);
        assertEquals(-4, GameCanvas.currentState);
        assertTrue(GameCanvas.inGame);
        choose(5);
        frames(5);
        // UP moves to Yes, and leaving then clears inGame.
        press(UP);
        canvas.keyPressed(SOFT_LEFT);
        // Unpainted: the prompt's last frame paints the menu with images it has dropped.
        for (int i = 0; i < 8; i++) {
            step();
        }
        assertEquals(-4, GameCanvas.currentState);
        assertFalse(GameCanvas.inGame);
    }

    @Test
    public void newGameRollsTheOpeningStoryAndSkipsToTheMap() {
        mainMenu();
        choose(1);
        // No level is unlocked, so the cursor starts on item 2, which starts the opening story,
        // stage kind 1.
        assertEquals(2, canvas.menuIndex);
        choose(2);
        assertEquals(4, GameCanvas.currentState);
        assertEquals(1, canvas.stageKind);
        // Ten frames of opening plus 83 and 80 frames of rolling bring the story to its second
        // page.
        frames(10 + 83 + 80);
        assertEquals(1, canvas.pageIndex);
        press(SOFT_LEFT);
        frames(10);
        assertEquals(3, GameCanvas.currentState);
        assertEquals(0, canvas.unlockedLevels);
        // A phase below 20 shows that the map's reveal is only just under way.
        assertTrue(canvas.levelPhase < 20);
    }

    @Test
    public void dialogsRollAPageAKeyThenOpenTheMap() {
        GameCanvas.inGame = false;
        for (int kind = 2; kind <= 5; kind++) {
            canvas.stageKind = (byte) kind;
            // Each dialog stage kind gets sea 4 times kind minus 4, that is seas 4, 8, 12 and 16.
            canvas.selectedLevel = (byte) (4 * kind - 4);
            go(4);
            frames(10);
            int pages = canvas.textBox.getCount();
            assertTrue(pages > 1);
            for (int page = 1; page <= pages; page++) {
                press(FIRE);
                frames(4);
                // Each FIRE turns one page, and both sides are capped at the last page, because
                // the final press leaves the dialog instead of turning a page.
                assertEquals(Math.min(page, pages - 1), Math.min(canvas.pageIndex, pages - 1));
            }
            frames(10);
            assertEquals(3, GameCanvas.currentState);
            // Coming from a dialog, the map opens with its phase already between 20 and 24.
            assertTrue(canvas.levelPhase > 19 && canvas.levelPhase < 25);
        }
    }

    @Test
    public void closingStoryRollsIntoTheEnding() {
        // The closing story, stage kind 6, runs after the last level is cleared, and once it ends
        // the game state becomes 44 after one more frame.
        game.levelIndex = 19;
        game.clear();
        canvas.stageKind = 6;
        go(4);
        for (int i = 0; i < 2000 && GameCanvas.currentState == 4; i++) {
            frame();
        }
        assertEquals(-5, GameCanvas.currentState);
        frame();
        assertEquals(44, game.state);
    }

    @Test
    public void layoutWrapsAtTheWidthAndBreaksLinesAndPages() {
        Font font = Font.getFont(64, 0, Font.SIZE_SMALL);
        TextBox box = new TextBox();
        // The box is as wide as three A's and as tall as two lines.
        box.setPosition(font.stringWidth("AAA"), font.getHeight() * 2);
        // /n breaks a line and /p starts a page, and lineLength counts the characters on each
        // page, not counting the markers: the seven A's fill page 0 with AAA and AAA (6), then A
        // and BB fill page 1 (3), and C is alone on page 2 (1).
        box.setText("AAAAAAA/nBB/pC");
        box.setFont(font);
        assertEquals(3, box.getCount());
        assertEquals(6, box.lineLength(0));
        assertEquals(3, box.lineLength(1));
        assertEquals(1, box.lineLength(2));
        // Empty text still gives one page.
        box.setText("");
        box.setFont(font);
        assertEquals(1, box.getCount());
    }
}
