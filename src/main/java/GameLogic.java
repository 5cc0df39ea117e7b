/*
 * Runs one play of a level or a challenge. clear() builds the sea, treasures and hazards, and
 * reset() moves state to pendingState. update() then advances sailing, the result or the ending
 * once per frame, and drawScene and drawOverlay paint it. Key handlers only set pendingAction,
 * which sail() reads on the next frame. A finished play is reported by writing fields of the
 * shared GameCanvas and GameCanvas.nextState. The state itself changes only through pendingState,
 * and state follows it only when reset runs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game itself: the pig's boat sails the sea, takes the treasures and avoids the drifting
 * hazards. States: 46 sailing, 40 the result, 44 the ending. Results go back through the
 * canvas's fields.
 */
public class GameLogic {
    private GameCanvas canvas;
    public int state;
    /**
     * Requested state. end() and clear() write it, and reset() makes it current.
     */
    public int pendingState;
    /** The held direction (2, 4, 6, 8) that moves the boat, or defaultAction (0, none). */
    public int pendingAction;
    /**
     * Every cleared or stopped pendingAction goes back to this value.
     */
    public int defaultAction;
    /** The campaign's five lives. */
    public boolean[] lives = new boolean[5];
    /** Frames played. */
    public int sceneTime;
    /** 0 to 19 a level, -1 challenge I, -2 challenge II. */
    public int levelIndex;
    /** Set by a won level, so the map stays on the next one. */
    public boolean locked;
    /** The sea background. */
    public Image seaImage;

    private Image boatImage;
    private SpriteGroup group;
    Sprite[] treasures;
    /**
     * Counts the treasures not yet taken. It starts at treasures.length and is decremented once
     * per treasure.
     */
    int treasuresLeft;
    Sprite[] hazards = new Sprite[32];
    /**
     * Per hazard, the direction on each axis: always -1 or +1, flipped when the hazard leaves the
     * sea bounds.
     */
    private int[] hazardDx = new int[32];
    private int[] hazardDy = new int[32];
    int hazardCount;
    private int hazardSpeed;
    int boatX;
    int boatY;
    private boolean won;
    /**
     * Frames spent in the result or the ending. It is zeroed each time reset enters a new state.
     */
    private int timer;

    public GameLogic(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Enters pendingState when it differs from state. Entering sailing changes nothing, so a
     * resumed play goes on where it was.
     */
    public void reset() {
        if (state != pendingState) {
            timer = 0;
            state = pendingState;
        }
    }

    /**
     * Sets up a play of levelIndex: the boat at the bottom, 3 + level / 4 treasures for a level,
     * and hazards, more and faster by level.
     */
    public void clear() {
        seaImage = GameCanvas.resources.load("hai");
        boatImage = GameCanvas.resources.load("chuan");
        // The group is built only on the first play; later plays reuse its two loaded sheets.
        if (group == null) {
            group = new SpriteGroup(null);
            short[] ids = {1, 2};
            group.init(2, ids);
        }
        boatX = 88;
        boatY = 196;
        // Challenges have no treasures. Level 0 gets 3 treasures and level 19 gets 3 + 19 / 4 = 7.
        treasuresLeft = levelIndex < 0 ? 0 : 3 + levelIndex / 4;
        treasures = new Sprite[treasuresLeft];
        for (int i = 0; i < treasuresLeft; i++) {
            treasures[i] = newSprite((short) 1, 8 + Draw.randomInt(160), 40 + Draw.randomInt(120));
        }
        int count;
        if (levelIndex < 0) {
            count = 2;
            hazardSpeed = levelIndex == -1 ? 2 : 3;
        } else {
            count = 1 + levelIndex / 3;
            hazardSpeed = 1 + levelIndex / 5;
        }
        hazardCount = 0;
        for (int i = 0; i < count; i++) {
            addHazard();
        }
        sceneTime = 0;
        // A key still held from the screen before does not steer the boat until it is pressed
        // again.
        pendingAction = defaultAction;
        pendingState = 46;
    }

    private Sprite newSprite(short id, int x, int y) {
        Sprite s = new Sprite(id, this);
        s.setGroup(group);
        s.state = 1;
        s.posX = x;
        s.posY = y;
        s.setAnimation(1);
        return s;
    }

    /**
     * A hazard in the upper sea, drifting diagonally. A full table takes no more.
     */
    private void addHazard() {
        if (hazardCount < hazards.length) {
            hazards[hazardCount] = newSprite((short) 2, 8 + Draw.randomInt(160), 24 + Draw.randomInt(60));
            hazards[hazardCount].speed = (byte) hazardSpeed;
            // randomInt(2) * 2 - 1 maps 0 and 1 to -1 and +1, so every hazard drifts diagonally.
            hazardDx[hazardCount] = Draw.randomInt(2) * 2 - 1;
            hazardDy[hazardCount] = Draw.randomInt(2) * 2 - 1;
            hazardCount++;
        }
    }

    public void update() {
        switch (state) {
            case 46:
                sail();
                break;
            case 40:
                timer++;
                // The result ends after 20 frames, or at once when the canvas raises
                // exitRequested. The flag is cleared so it does not end a later result.
                if (timer >= 20 || canvas.exitRequested) {
                    canvas.exitRequested = false;
                    leave();
                }
                break;
            case 44:
                timer++;
                if (timer >= 50) {
                    toMainMenu();
                }
                break;
        }
    }

    /**
     * One frame of sailing. A level is won when every treasure is taken and lost when a hazard
     * hits or 60 s pass; a challenge gains a hazard every 10 s and ends when one hits.
     */
    private void sail() {
        // The boat moves 4 px a frame while a direction is held. Its centre stays within x 12 to
        // 164 and y 28 to 208.
        switch (pendingAction) {
            case 2:
                boatY = Math.max(28, boatY - 4);
                break;
            case 8:
                boatY = Math.min(208, boatY + 4);
                break;
            case 4:
                boatX = Math.max(12, boatX - 4);
                break;
            case 6:
                boatX = Math.min(164, boatX + 4);
                break;
        }
        sceneTime++;
        for (int i = 0; i < treasures.length; i++) {
            treasures[i].move();
            // Only shown treasures can be taken, so each one lowers treasuresLeft exactly once.
            // Taking one means coming within 20 px on both axes.
            if (treasures[i].state != 0 && near(treasures[i], 20)) {
                treasures[i].state = 0;
                treasuresLeft--;
            }
        }
        for (int i = 0; i < hazardCount; i++) {
            Sprite h = hazards[i];
            h.move();
            // The speed is read from the sprite each frame, so setting it to 0 freezes the hazard.
            h.posX += hazardDx[i] * h.speed;
            h.posY += hazardDy[i] * h.speed;
            // The position is not clamped. A hazard may step past the bound by its speed before
            // its direction flips back.
            if (h.posX < 8 || h.posX > 168) {
                hazardDx[i] = -hazardDx[i];
            }
            if (h.posY < 24 || h.posY > 212) {
                hazardDy[i] = -hazardDy[i];
            }
            // A hit ends the play at once, and the return skips the remaining hazards and the win
            // and timeout checks for this frame.
            if (near(h, 16)) {
                end(false);
                return;
            }
        }
        if (levelIndex >= 0) {
            // The treasures are checked before the time, so taking the last treasure on frame 600
            // still wins.
            if (treasuresLeft == 0) {
                end(true);
            } else if (sceneTime >= 600) {
                end(false);
            }
        } else if (sceneTime % 100 == 0) {
            addHazard();
        }
    }

    private boolean near(Sprite s, int d) {
        // The test is a square, not a circle: both axis distances must be under d.
        return Math.abs(s.posX - boatX) < d && Math.abs(s.posY - boatY) < d;
    }

    private void end(boolean won) {
        this.won = won;
        pendingAction = defaultAction;
        pendingState = 40;
    }

    private int livesLeft() {
        int n = 0;
        for (int i = 0; i < lives.length; i++) {
            if (lives[i]) {
                n++;
            }
        }
        return n;
    }

    /**
     * Leaves the result: a won level unlocks and saves the next one, a lost level takes a life,
     * and a challenge time that beats a row of its table goes to the records for a name.
     */
    private void leave() {
        GameCanvas.inGame = false;
        if (levelIndex < 0) {
            // The record value is ten per frame, so a play ending at sceneTime 751 scores 7510.
            int time = sceneTime * 10;
            int[] times = levelIndex == -1 ? canvas.timeLimits : canvas.timeLimitsAlt;
            String[] names = levelIndex == -1 ? canvas.playerNames : canvas.playerNamesAlt;
            // The table is kept in descending order. The first row the time beats takes it, the
            // rows below shift down one, and row 4 drops off. The name is left blank, and editSet
            // and editIndex tell the name screen (-9) which row to fill.
            for (int i = 0; i < 5; i++) {
                if (time > times[i]) {
                    for (int j = 4; j > i; j--) {
                        times[j] = times[j - 1];
                        names[j] = names[j - 1];
                    }
                    times[i] = time;
                    names[i] = "";
                    canvas.editSet = (byte) (levelIndex == -1 ? 0 : 1);
                    canvas.editIndex = (byte) i;
                    GameCanvas.nextState = -9;
                    return;
                }
            }
            // A time that beats no row goes straight back to the menu.
            toMainMenu();
        } else if (won) {
            // Math.max keeps a replay of an earlier level from lowering the unlocked count, which
            // is saved at once.
            canvas.unlockedLevels = (byte) Math.max(canvas.unlockedLevels, levelIndex + 1);
            canvas.saveSettings();
            // Winning level 19 keeps the selection on 19.
            canvas.selectedLevel = (byte) Math.min(19, levelIndex + 1);
            locked = true;
            if (levelIndex % 4 == 3) {
                // After a sea's fourth level its stage plays first; level 19 gives 6, the ending.
                canvas.stageKind = (byte) (2 + levelIndex / 4);
                GameCanvas.nextState = 4;
            } else {
                toMap(20);
            }
        } else {
            int n = livesLeft();
            if (n > 0) {
                // The highest remaining life is cleared. With all five set, n is 5 and lives[4]
                // goes.
                lives[n - 1] = false;
            }
            // n > 1 means a life is still left after this loss. Losing the last life, or losing
            // with none, returns to the main menu.
            if (n > 1) {
                toMap(25);
            } else {
                toMainMenu();
            }
        }
    }

    private void toMap(int phase) {
        canvas.mapImage = GameCanvas.resources.load("ditu");
        canvas.levelPhase = (byte) phase;
        GameCanvas.nextState = 3;
    }

    /**
     * The main menu, set as the quit prompt sets it.
     */
    private void toMainMenu() {
        GameCanvas.inGame = false;
        GameCanvas.nextState = -4;
        canvas.menuRow = 0;
        canvas.menuAction = 0;
        // These are the same menu fields the quit path sets, so the main menu opens on row 0 and
        // item 1.
        canvas.menuTimer = GameCanvas.MENU_SLIDE_FRAMES;
        canvas.menuIndex = 1;
    }

    /**
     * The sea, the treasures, the hazards and the boat.
     */
    public void drawScene(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.drawImage(seaImage, 0, 0, 0);
        for (int i = 0; i < treasures.length; i++) {
            treasures[i].draw(g, 0, 0);
        }
        for (int i = 0; i < hazardCount; i++) {
            hazards[i].draw(g, 0, 0);
        }
        g.setClip(boatX - 12, boatY - 12, 24, 24);
        // sceneTime % 4 / 2 gives 0, 0, 1, 1, so the boat alternates between two 24 px cells every
        // two frames.
        g.drawImage(boatImage, boatX - 12 - sceneTime % 4 / 2 * 24, boatY - 12, 0);
    }

    /**
     * The scene, the HUD (time, treasures left, lives) and the message of the result or the
     * ending.
     */
    public void drawOverlay(Graphics g) {
        drawScene(g);
        g.setClip(0, 0, 176, 220);
        g.setColor(1330551);
        g.fillRect(0, 0, 176, 16);
        // Elapsed seconds: sceneTime / 10, so 600 frames show as 60.
        drawNumber(g, sceneTime / 10, 4, 3);
        // Challenges show only the time; the treasure and life counts are drawn for levels alone.
        if (levelIndex >= 0) {
            Draw.drawText(g, "宝物", 60, 2, 20, 16777215, 0);
            drawNumber(g, treasuresLeft, 88, 3);
            Draw.drawText(g, "生命", 116, 2, 20, 16777215, 0);
            drawNumber(g, livesLeft(), 144, 3);
        }
        String message = null;
        if (state == 40) {
            if (levelIndex < 0) {
                message = "挑战结束";
            } else if (won) {
                message = "过关！";
            } else {
                message = "失败！";
            }
        } else if (state == 44) {
            message = "恭喜你找到了宝藏！";
        }
        if (message != null) {
            Draw.drawText(g, message, 88, 100, 17, 16777215, 0);
        }
    }

    private void drawNumber(Graphics g, int n, int x, int y) {
        String s = String.valueOf(n);
        for (int i = 0; i < s.length(); i++) {
            g.setClip(x + i * 8, y, 8, 10);
            // Each digit is an 8 px cell of numberImage. Digit d is shown by shifting the image
            // left d * 8 px.
            g.drawImage(canvas.numberImage, x + i * 8 - (s.charAt(i) - '0') * 8, y, 0);
        }
        g.setClip(0, 0, 176, 220);
    }

    /**
     * Presses: in sailing the direction keys (and 2, 4, 6, 8 on the keypad) steer and the left
     * soft key opens the pause menu; in the ending the left soft key ends it.
     */
    public void handleKeyPressed(int key) {
        if (state == 46) {
            switch (key) {
                case 2:
                case 4:
                case 6:
                case 8:
                    pendingAction = key;
                    break;
                // These are the character codes of '2' to '8' on the keypad. Subtracting 48 gives
                // the same 2, 4, 6 and 8 as the direction keys.
                case 50:
                case 52:
                case 54:
                case 56:
                    pendingAction = key - 48;
                    break;
                // The boat is stopped and the pause menu opens with inGame still set, so resuming
                // keeps this play.
                case 10:
                    pendingAction = defaultAction;
                    canvas.menuIndex = 1;
                    GameCanvas.nextState = -4;
                    break;
            }
        } else if (state == 44 && key == 10) {
            toMainMenu();
        }
    }

    /**
     * Releases stop the boat.
     */
    public void handleKeyReleased(int key) {
        // Any release stops the boat, even the release of a key other than the one steering.
        pendingAction = defaultAction;
    }
}
