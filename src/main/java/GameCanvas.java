/*
 * Drives a 176x220 MIDP game screen as a state machine of screens, each named by an int code in
 * currentState and nextState: negative codes for the system screens, play and the main menu, and 0
 * to 4 for title, story, volume, map and stage. Each pass of run first handles keys queued by the
 * event thread, then lets the outgoing screen free its resources, runs the incoming screen's enter
 * hook, advances the current screen, repaints and waits out the rest of a 100 ms frame. Screens
 * change only when code writes nextState, and the switch happens at the next leaveState and
 * changeState pass; previousState keeps the screen left so the quit prompt can go back to it.
 * Volume, the unlocked level count and two five-row record tables are stored as one block through
 * the recordStore field. Fields such as transition, pageIndex, backgroundImage and panelImage are
 * shared by several screens, and each enter hook sets them up again.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The event thread calls keyPressed and keyReleased while the game thread runs processKeys; all
 * three are synchronized on this canvas, so queuing into keyQueue and draining it never overlap.
 */
public class GameCanvas extends Canvas implements Runnable {
    private Main midlet;
    Display display;
    public static Random random;
    public boolean running;
    public boolean paused;
    /**
     * Frames spent on the current screen: changeState sets it to 0 and update adds one per frame
     * up to 25200, after which it returns to 0. Blinks, bobbing sprites, arrow pulses and both
     * wave effects take their phase from it by modulo, so a screen's animations restart each time
     * it is entered.
     */
    public static int frameCounter;
    /**
     * Grows by 2 per logo frame; each multiple of 60 loads the next logo image, so each image
     * stays for 30 frames, about three seconds at the 100 ms frame pace.
     */
    public static int logoFrame;
    private Image titleImage;
    private Image pressImage;
    public Image storyTileImage;
    public Image textImage;
    public Image symbolImage;
    public Image numberImage;
    public Image boatImage;
    private Image logoImage;
    public Image panelImage;
    public Image extraImage;
    public Image backgroundImage;
    public Image mapImage;
    public Image trophyImage;
    public Image avatarImage;
    /**
     * Screen requested for the next leaveState and changeState pass. The constructor sets -2 while
     * currentState is -1, which no hook handles, so the first frame enters the logo without
     * releasing anything.
     */
    public static int nextState;
    public static int currentState;
    /**
     * Screen left by the last change, recorded by changeState; the quit prompt returns to it when
     * the answer is no.
     */
    public int previousState;
    public static ResourceLoader resources;
    public static GameLogic game;
    public TextBox textBox;
    /**
     * One-based position of the highlighted item in whichever menu is showing; drawMenuItems and
     * drawMainMenu subtract 1 to reach the label and position tables.
     */
    public int menuIndex = 1;
    public static SoundPlayer sound;
    public static RecordStore recordStore;
    public Font font;
    public int introTimer;
    public int introStep;
    public int introDelay;
    private int keyIndex;
    private int keyCount;
    /**
     * Key events gathered between frames, at most six. Column 0 holds 1 for a press or 2 for a
     * release, and column 1 holds the code from KeyMapper.toGameKey. keyCount is the number of
     * filled rows, and keyIndex is the read position used by processKeys.
     */
    private int[][] keyQueue;
    public boolean confirmYes;
    /**
     * True while background music is meant to be playing. The sound prompt reuses it as its yes/no
     * selection, and enterTitle starts music from the value that prompt leaves behind.
     */
    public boolean musicOn;
    public byte mode;
    /**
     * Volume from 0 to 10, moved in steps of 2 by the volume screen and stored by saveSettings. 0
     * means sound off, and the volume screen fills volume >> 1 of its five bars.
     */
    public byte volume;
    /**
     * True from the start of a play session until the quit prompt ends it. It turns the main menu
     * into the five-item pause menu and changes what hideNotify, the release hooks and the volume
     * screen do.
     */
    public static boolean inGame;
    private static long frameStartTime;
    public long lastTime;
    public int pageIndex=0;
    /**
     * Page shown after pageIndex when the text rolls; -1 means pageIndex is the last page and no
     * roll follows.
     */
    public int nextPageIndex=-1;
    /**
     * Frames into the roll from pageIndex to nextPageIndex. In key-driven stage dialogs, 0 means
     * the stage is waiting for a key, and a press sets it to 1 to start the next page.
     */
    public int rollStep =0;
    public int rollSteps=0;
    public int shownChars=0;
    public byte selectedLevel=0;
    /**
     * Stored count of cleared levels. Levels below it are drawn as open, and level unlockedLevels
     * itself can be selected, up to 19. A value of 0 hides the continue item of the play submenu.
     */
    public byte unlockedLevels=0;
    /**
     * Map animation phase. From 0 to 19, markers are revealed one by one as the camera pans along
     * the path. From 20 to 24, the move from the previous level is drawn. At 25 the camera rests
     * on selectedLevel.
     */
    public byte levelPhase=0;
    /**
     * Horizontal camera position on the map image, kept between 0 and the map width minus the 176
     * px screen.
     */
    public int scrollOffset=0;

    /**
     * 0 for the top menu, 1 for the play submenu with its continue and new game entries.
     */
    public byte menuRow=0;
    /**
     * Action updateMainMenu performs once the slide-out finishes: 0 or 1 switch menuRow, and the
     * other values pick the next screen.
     */
    public byte menuAction=0;
    /**
     * Menu slide timer. Positive values count the slide-in down to 0, and 0 means the menu is at
     * rest and accepts keys. A selection sets -1, the slide-out counts down until the value passes
     * -6, and then menuAction runs.
     */
    public byte menuTimer=0;

    /**
     * Boat cursor position, eased toward the highlighted item by drawMenuItems two pixels per
     * drawn frame.
     */
    public short cursorX=0;
    public short cursorY=50;
    /**
     * Open and close counter shared by several screens. The stage counts 10 down to 0 while
     * opening and -1 down to -10 while closing. Story, volume, credits and records count 1 up to
     * 10. The quit prompt opens over 1 to 6 and closes over 7 to 12.
     */
    byte transition=0;
    static final byte MENU_SLIDE_FRAMES = 6;
    static final byte TRANSITION_FRAMES = 10;
    /**
     * Stage to show, from 1 to 6. It picks GameData.stageTexts[stageKind - 1], the layout
     * drawStage uses and the screen the stage leads to.
     */
    byte stageKind=0;
    Sprite bossSprite;
    Sprite[] sprites;
    SpriteGroup spriteGroup;
    SpriteGroup stageGroup;
    /**
     * Two record tables, each with five numbers and five names, picked by editSet 0 or 1.
     * saveSettings writes them interleaved row by row, and loadSettings reads them back in the
     * same order.
     */
    int[] timeLimits = {8000, 7000, 6000, 5000, 4000};
    int[] timeLimitsAlt = {10000, 8000, 6000, 5000, 4000};
    String[] playerNames = {"COM", "COM", "COM", "COM", "COM"};
    String[] playerNamesAlt = {"COM", "COM", "COM", "COM", "COM"};
    /**
     * Row of the current record table whose name is being typed, or -1 when none. While it is set,
     * the records keys edit that name instead of switching tables.
     */
    byte editIndex=-1;
    byte editSet=0;
    /**
     * Set by hideNotify when the app is hidden outside a game with music on. update then stops and
     * paint shows a resume screen; only a press mapped to 10 clears it.
     */
    boolean interrupted=false;
    boolean exitRequested=false;
    /**
     * When true, run starts the next frame at once instead of waiting out 100 ms.
     */
    boolean skipDelay =false;
    /**
     * Scratch state for drawWaveHorizontal and drawWaveVertical. Each call recomputes it from
     * frameCounter, so its value between calls carries no meaning.
     */
    int shakeOffset=0;
    boolean shakeUp=false;
    /**
     * Stage countdown. Positive values count scrolling frames. enterStage stores -5000 + 3 = -4997
     * for the key-driven dialog stages, and updateStage and handleStageKey test that exact value
     * to tell the two kinds of stage apart.
     */
    short waitFrames=0;
    Image logoOverlayImage;

    /**
     * Counts down once per logo frame; drawLogo shows the overlay on even values, so it blinks
     * every frame.
     */
    int blinkTimer = 100;
    /**
     * One more than the number of characters typed into the edited name. It is also the column
     * where the pending character is drawn, 9 px per column.
     */
    byte nameLength = 0;
    /**
     * Name confirmation dialog: 0 hidden, 1 with the confirm entry highlighted, 2 with the return
     * entry highlighted.
     */
    byte dialogState = 0;
    /**
     * Index into GameData.keyChars of the character waiting to be added to the edited name.
     */
    int charSelect = 0;
    int scoreValue=0;
    String currentName="";

    /**
     * Prepares the fields all screens share: the resource loader, text box, Random and GameLogic,
     * plus four images many screens draw. The record store is made later by initSystem, and the
     * live sound player by showNotify or initSystem. start only sets the loop flags; no thread is
     * started here.
     */
    public GameCanvas(Main midlet, Display display ) {
        this.display = display;
        this.midlet = midlet;
        this.currentState = -1;
        this.nextState = -2;
        this.keyCount = 0;
        this.keyQueue = new int [6][2];
        this.font=Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.resources = new ResourceLoader();
        this.inGame = false;
        this.textBox = new TextBox();
        this.setFullScreenMode(true);
        this.random = new Random();
        this.game = new GameLogic(this);
        this.mode = 0;
        this.textImage=resources.load("word");
        this.symbolImage=resources.load("fuhao");
        this.numberImage=resources.load("number");
        this.storyTileImage=resources.load("shuapin");
        this.start();
    }
    public void release(){

    }

    public void start() {
        running = true;
        paused = false;
    }

    /**
     * run finishes the frame in progress, then its loop ends.
     */
    public void stop() {
        running = false;
    }

    /**
     * Pauses run, then opens the pause menu, raises the resume overlay or leaves play alone,
     * depending on the screen and game state below.
     */
    protected void hideNotify() {
        paused = true;
        if (inGame) {
            menuIndex = 1;
            // During play with game.state 40 or 44, no pause menu is opened; for 40, exitRequested
            // is set instead.
            if (currentState == -5 && (game.state == 40 || game.state == 44)) {
                if (currentState == -5 && game.state == 40) {
                    exitRequested = true;
                }
            } else {
                // Any other in-game moment sends the player to the pause menu with the first item
                // highlighted by the menuIndex set above. When game.state is 46, pendingAction
                // goes back to defaultAction before music stops.
                nextState = -4;
                if (game.state == 46) {
                    game.pendingAction = game.defaultAction;
                }
                if (musicOn) {
                    musicOn = false;
                    sound.pause();
                    sound.release();
                }
            }
        } else if ((currentState == 4 || currentState == -4 || currentState == 3 || currentState == 0 || currentState == 1 || currentState == -8 || currentState == -9 || currentState == 2) && musicOn) {
            interrupted = true;
            musicOn = false;
            sound.pause();
            sound.release();
        }
    }

    /**
     * Runs when the canvas is shown again. It unpauses the loop and replaces the sound player with
     * a new one at the stored volume, closing the old one first. Music is not restarted here;
     * keyPressed or a later enter hook does that.
     */
    protected void showNotify() {
        paused = false;
        if (sound != null) {
            sound.close();
        }
        sound = new SoundPlayer(1, 2);
        sound.setVolume(volume);
    }

    /**
     * Each pass handles one frame. Keys go first, so a handler that sets nextState has its screen
     * changed in the same pass, before update. leaveState runs before changeState, so the old
     * screen frees its images before the new one loads. serviceRepaints waits for paint, so the
     * next frame's handlers do not change state while it draws.
     */
    public void run() {
        while (running) {
            if (!paused) {
                frameStartTime = System.currentTimeMillis();
                processKeys();
                leaveState();
                changeState();
                update();
                repaint();
                try {
                    serviceRepaints();
                } catch (Exception e) {
                }
                if (!skipDelay) {
                    // Waits, yielding, until 100 ms have passed since the frame began, giving
                    // about ten frames a second; time lost in a slow frame is not made up.
                    while (System.currentTimeMillis() - frameStartTime < 100L) {
                        Thread.yield();
                    }
                }
            }
        }
    }

    /**
     * Runs the enter hook for nextState, then records previousState and currentState. frameCounter
     * is reset only on a real change, so update raises it to 1 on a screen's first frame. A code
     * without a hook still becomes currentState.
     */
    public void changeState() {
        if(nextState == -5 && game != null) {
            game.reset();
        }
        if (nextState == currentState) {
            return;
        }
        frameCounter = 0;
        switch (nextState) {
            case -10:
                enterSoundPrompt();
                break;
            case -9:
                enterRecords();
                break;
            case -8:
                enterCredits();
                break;
            case -7:
                enterExit();
                break;
            case -6:
                enterQuitPrompt();
                break;
            case -5:
                enterPlay();
                break;
            case -4:
                enterMainMenu();
                break;
            case -3:
                resetCounters();
                break;
            case -2:
                initLogo();
                break;
            case 0:
                enterTitle();
                break;
            case 1:
                enterStory();
                break;
            case 2:
                enterVolume();
                break;
            case 3:
                enterMap();
                break;
            case 4:
                enterStage();
                break;
            default:
                break;
        }
        previousState = currentState;
        currentState = nextState;
    }

    /**
     * Advances the current screen by one frame unless the resume overlay is up; while interrupted,
     * neither frameCounter nor any screen moves.
     */
    public void update() {
        if (!interrupted) {
            if (frameCounter < 25200) {
                frameCounter++;
            } else {
                frameCounter = 0;
            }
            switch (currentState) {
                case -10:
                    updateSoundPrompt();
                    break;
                case -9:
                    updateRecords();
                    break;
                case -8:
                    updateCredits();
                    break;
                case -7:
                    // State -7 has no update of its own: exitApp runs on the first frame there,
                    // and stop ends the loop after it.
                    exitApp();
                    break;
                case -6:
                    updateQuitPrompt();
                    break;
                case -5:
                    updatePlay();
                    break;
                case -4:
                    updateMainMenu();
                    break;
                case -3:
                    // State -3 runs initGame on its first frame, which sets nextState to -10, so
                    // the init screen lasts one frame.
                    initGame();
                    break;
                case -2:
                    updateLogo();
                    break;
                case 0:
                    updateTitle();
                    break;
                case 1:
                    updateStory();
                    break;
                case 2:
                    updateVolume();
                    break;
                case 3:
                    scrollMapView();
                    break;
                case 4:
                    updateStage();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Clips to the full 176x220 screen before any screen draws, since the drawing code below sets
     * narrower clips and does not restore them. The screen drawn follows currentState, so a new
     * screen is drawn on the same frame its enter hook ran.
     */
    protected void paint(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        if (interrupted) {
            // Resume overlay: a solid screen with one centred line of text, anchored HCENTER | TOP
            // (17).
            graphics.setColor(744305);
            graphics.fillRect(0, 0, 176, 220);
            graphics.setColor(10079487);
            graphics.drawString("按左软键继续", 88, 102, 17);
        } else {
            switch (currentState) {
                case -10:
                    drawSoundPrompt(graphics);
                    break;
                case -9:
                    drawRecords(graphics);
                    break;
                case -8:
                    drawCredits(graphics);
                    break;
                case -7:
                    drawBlank(graphics);
                    break;
                case -6:
                    drawConfirmDialog(graphics);
                    break;
                case -5:
                    drawPlay(graphics);
                    break;
                case -4:
                    drawMainMenu(graphics);
                    break;
                case -3:
                    drawNothing(graphics);
                    break;
                case -2:
                    drawLogo(graphics);
                    break;
                case 0:
                    drawTitle(graphics);
                    break;
                case 1:
                    drawStory(graphics);
                    break;
                case 2:
                    drawVolume(graphics);
                    break;
                case 3:
                    drawMap(graphics);
                    break;
                case 4:
                    drawStage(graphics);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs the release hook of the screen being left, only when nextState differs. The story,
     * volume, credits and records hooks keep panelImage outside a game, because enterMainMenu
     * loads it only when it is null.
     */
    public void leaveState() {
        if (nextState == currentState) {
            return;
        }
        switch (currentState) {
            case -10:
                leaveSoundPrompt();
                break;
            case -9:
                releaseRecords();
                break;
            case -8:
                releaseCredits();
                break;
            case -7:
                leaveExit();
                break;
            case -6:
                releaseFrame();
                break;
            case -5:
                releasePlay();
                break;
            case -4:
                releaseMenuImages();
                break;
            case -3:
                leaveInit();
                break;
            case -2:
                leaveLogo();
                break;
            case 0:
                releaseTitle();
                break;
            case 1:
                releaseStory();
                break;
            case 2:
                releaseVolume();
                break;
            case 3:
                leaveMap();
                break;
            case 4:
                releaseStage();
                break;
            default:
                break;
        }
    }

    /**
     * While the resume overlay shows, presses are not queued. Only a key mapped to 10 clears the
     * overlay, restarting looped music from the start of the track when volume is above 0.
     * Otherwise the press is queued if fewer than six events are waiting; later events that frame
     * are dropped.
     */
    public synchronized void keyPressed(int keyCode) {
        if (interrupted) {
            if (KeyMapper.toGameKey(keyCode) == 10) {
                if (volume > 0) {
                    musicOn = true;
                    sound.play(0);
                    sound.loop(-1);
                }
                interrupted = false;
            }
        } else if (keyCount < 6) {
            keyQueue[keyCount][0] = 1;
            keyQueue[keyCount++][1] = KeyMapper.toGameKey(keyCode);
        }
    }

    /**
     * Unlike keyPressed, this does not check interrupted, so a release during the resume overlay
     * is queued and handed to the current screen as usual.
     */
    public synchronized void keyReleased(int keyCode) {
        if (keyCount < 6) {
            keyQueue[keyCount][0] = 2;
            keyQueue[keyCount++][1] = KeyMapper.toGameKey(keyCode);
        }
    }

    /**
     * Hands each queued event, in arrival order, to the press or release handler of currentState,
     * then empties the queue. If a handler sets nextState, later events in the same batch still
     * reach the old screen's handlers, because the switch waits for leaveState and changeState.
     * States -7 and -3 have no case, and the title screen skips releases, so those events are
     * discarded.
     */
    public synchronized void processKeys() {
        keyIndex = 0;
        switch (currentState) {
            case -10:
                while (keyIndex < keyCount) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleSoundPromptKey(keyQueue[keyIndex++][1]);
                    } else {
                        handleSoundPromptOtherKey(keyQueue[keyIndex++][1]);
                    }
                }
                break;
            case -9:
                while (keyIndex < keyCount) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleRecordsKey(keyQueue[keyIndex++][1]);
                    } else {
                        handleRecordsOtherKey(keyQueue[keyIndex++][1]);
                    }
                }
                break;
            case -8:
                while (keyIndex < keyCount) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleCreditsKey(keyQueue[keyIndex++][1]);
                    } else {
                        handleCreditsOtherKey(keyQueue[keyIndex++][1]);
                    }
                }
                break;
            case -6:
                while (keyIndex < keyCount) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleConfirmKey(keyQueue[keyIndex++][1]);
                    } else {
                        handleConfirmOtherKey(keyQueue[keyIndex++][1]);
                    }
                }
                break;
            case -5:
                while (keyIndex < keyCount) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handlePlayKey(keyQueue[keyIndex++][1]);
                    } else {
                        handlePlayOtherKey(keyQueue[keyIndex++][1]);
                    }
                }
                break;
            case -4:
                while (keyIndex < keyCount) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleMenuKey(keyQueue[keyIndex++][1]);
                    } else {
                        ignoreKey(keyQueue[keyIndex++][1]);
                    }
                }
                break;
            case -2:
                while (keyIndex < keyCount) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleLogoKey(keyQueue[keyIndex++][1]);
                    } else {
                        handleLogoOtherKey(keyQueue[keyIndex++][1]);
                    }
                }
                break;
            case 0:
                while (keyIndex < keyCount) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleTitleKey(keyQueue[keyIndex++][1]);
                    } else {
                        keyIndex++;
                    }
                }
                break;
            case 1:
                while (keyIndex < keyCount) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleStoryKey(keyQueue[keyIndex++][1]);
                    } else {
                        handleStoryOtherKey(keyQueue[keyIndex++][1]);
                    }
                }
                break;
            case 2:
                while (keyIndex < keyCount) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleVolumeKey(keyQueue[keyIndex++][1]);
                    } else {
                        handleVolumeOtherKey(keyQueue[keyIndex++][1]);
                    }
                }
                break;
            case 3:
                while (keyIndex < keyCount) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleLevelKey(keyQueue[keyIndex++][1]);
                    } else {
                        handleLevelOtherKey(keyQueue[keyIndex++][1]);
                    }
                }
                break;
            case 4:
                while (keyIndex < keyCount) {
                    if (keyQueue[keyIndex][0] == 1) {
                        handleStageKey(keyQueue[keyIndex++][1]);
                    } else {
                        handleStageOtherKey(keyQueue[keyIndex++][1]);
                    }
                }
                break;
        }
        keyCount = 0;
    }

    // ===== drawing =====

    private void clipScrolledRegion(Graphics g, int x, int yTop, int w, int h, int scrollY) {
        // Limits drawing to the strip at (x, yTop, w, h) but cuts off the part above scrollY, so a
        // screen rising from the bottom reveals its strips from below. For yTop 32, h 32 and
        // scrollY 50, the clip starts at y 50 with height 14; a strip wholly above scrollY gets
        // height 0.
        if (scrollY > yTop) {
            if (h - (scrollY - yTop) > -1)
                g.setClip(x, scrollY, w, h - (scrollY - yTop));
            else
                g.setClip(x, scrollY, w, 0);
        } else
            g.setClip(x, yTop, w, h);
    }

    private void drawTiledStrips(Graphics g, Image img, int offset, int scrollY) {
        // Draws img as a seven-row frame built from three 32 px bands of the image. Rows 0 to 31
        // go at the top, rows 32 to 63 repeat on screen rows 1 to 5, and rows 64 to 95 go at the
        // bottom from y 188. A positive offset opens the frame: the top band rises and the bottom
        // band falls by 6 px per unit, so for offset 3 the top band is drawn from y -18. Negative
        // offsets are drawn as 0.
        if (offset < 0) offset = 0;
        for (int i = 0; i < 7; i++) {
            if (i == 0) {
                clipScrolledRegion(g, 0, 0 - offset * 6, 176, 32, scrollY);
                g.drawImage(img, 0, 0 - offset * 6, 0);
            } else if (i == 6) {
                clipScrolledRegion(g, 0, 188 + offset * 6, 176, 32, scrollY);
                g.drawImage(img, 0, 124 + offset * 6, 0);
            } else {
                if (offset == 0) {
                    clipScrolledRegion(g, 0, 32 * i, 176, 32, scrollY);
                    g.drawImage(img, 0, 32 * i - 32, 0);
                } else {
                    // With an offset, the middle rows ignore scrollY and split in two. The left
                    // part is clipped from -offset to 88 - offset and shifted left, and the right
                    // part from x 100 and shifted right by offset px.
                    g.setClip(-offset, 32 * i, 88, 32);
                    g.drawImage(img, -offset, 32 * i - 32, 0);
                    g.setClip(100, 32 * i, 176, 32);
                    g.drawImage(img, offset, 32 * i - 32, 0);
                }
            }
        }
    }

    /**
     * Draws img in vertical slices slicePx wide, each lifted by a height that climbs from 0 to amp
     * and back, so the picture ripples; clipY and clipH bound the rows shown and rise with each
     * slice. The starting height comes from frameCounter: speed 0 steps once per frame, a positive
     * speed once every speed frames, and a negative speed -speed steps per frame. For amp 4, speed
     * 0 and frameCounter 6, phase 6 folds to 2 rising, and the slices lift 2, 3, 4, 3, 2, 1, 0, 1.
     */
    public void drawWaveHorizontal(Graphics g, Image img, int x, int y, int clipY, int clipH, int slicePx, int amp, int speed) {
        if (speed < 0) {
            shakeOffset = frameCounter * -speed % (amp * 2);
        } else if (speed > 0) {
            shakeOffset = frameCounter / speed % (amp * 2);
        } else {
            shakeOffset = frameCounter % (amp * 2);
        }
        // Phases from amp to 2 * amp - 1 are folded to 2 * amp - phase, a height between amp and
        // 1, and the walk across the slices then starts rising.
        if (shakeOffset > amp - 1) {
            shakeOffset = amp * 2 - shakeOffset;
            shakeUp = true;
        } else {
            shakeUp = false;
        }
        // width / slicePx + 1 slices also cover a final partial slice; a 176 px image with 4 px
        // slices takes 45.
        for (int seg = 0; seg < img.getWidth() / slicePx + 1; seg++) {
            g.setClip(x + seg * slicePx, clipY - shakeOffset, slicePx, clipH);
            g.drawImage(img, x, y - shakeOffset, 0);
            if (shakeUp) {
                shakeOffset++;
                if (shakeOffset > amp) {
                    shakeOffset = amp * 2 - shakeOffset;
                    shakeUp = false;
                }
            } else {
                shakeOffset--;
                if (shakeOffset < 0) {
                    shakeOffset = 1;
                    shakeUp = true;
                }
            }
        }
    }

    /**
     * Same ripple as drawWaveHorizontal, but with horizontal slices slicePx tall, each shifted
     * left by the height, inside the column from clipX of width clipW. At the bottom of the wave
     * the height stays 0 for two slices (1, 0, 0, 1), where the horizontal version bounces (1, 0,
     * 1).
     */
    public void drawWaveVertical(Graphics g, Image img, int x, int y, int clipX, int clipW, int slicePx, int amp, int speed) {
        if (speed < 0) {
            shakeOffset = frameCounter * -speed % (amp * 2);
        } else if (speed > 0) {
            shakeOffset = frameCounter / speed % (amp * 2);
        } else {
            shakeOffset = frameCounter % (amp * 2);
        }
        if (shakeOffset > amp - 1) {
            shakeOffset = amp * 2 - shakeOffset;
            shakeUp = true;
        } else {
            shakeUp = false;
        }
        for (int seg = 0; seg < img.getHeight() / slicePx + 1; seg++) {
            g.setClip(clipX - shakeOffset, y + seg * slicePx, clipW, slicePx);
            g.drawImage(img, x - shakeOffset, y, 0);
            if (shakeUp) {
                shakeOffset++;
                if (shakeOffset > amp) {
                    shakeOffset = amp * 2 - shakeOffset;
                    shakeUp = false;
                }
            } else {
                shakeOffset--;
                if (shakeOffset < 0) {
                    shakeOffset = 0;
                    shakeUp = true;
                }
            }
        }
    }

    // ===== main menu =====

    private void enterMainMenu() {
        // In a game this loads the pause panel and stops music. Outside a game it starts looped
        // music when volume allows, drops game.seaImage, makes sure the panel and map images
        // exist, and sets up the slide-in and the four rising sprites.
        if (inGame) {
            panelImage = resources.load("ui_kuang2");
            if (musicOn) {
                musicOn = false;
                sound.pause();
                sound.release();
            }
        } else {
            if (volume > 0 && !musicOn) {
                musicOn = true;
                sound.play(0);
                sound.seek(0L);
                sound.loop(-1);
            }
            game.seaImage = null;
            if (panelImage == null) {
                panelImage = resources.load("ui_kuang");
            }
            if (mapImage == null) {
                mapImage = resources.load("ditu");
            }
            backgroundImage = resources.load("ui_bg");
            boatImage = resources.load("chuan");
            // Starts the slide-in: the labels enter over the six frames updateMainMenu counts
            // down.
            menuTimer = MENU_SLIDE_FRAMES;
            if (spriteGroup == null) {
                // Sprite ids 8 and 9 go into the group, and i / 2 gives the four sprites ids 8, 8,
                // 9, 9. Each starts below the screen edge, 220 px plus a random amount down, with
                // a speed of 3 plus a random amount.
                spriteGroup = new SpriteGroup(null);
                short[] sprIds = {8, 9};
                spriteGroup.init(2, sprIds);
                sprites = new Sprite[4];
                for (int i = 0; i < 4; i++) {
                    sprites[i] = new Sprite((short) (8 + i / 2), game);
                    sprites[i].setGroup(spriteGroup);
                    sprites[i].state = 1;
                    sprites[i].posX = Draw.randomInt(176);
                    sprites[i].posY = 220 + Draw.randomInt(150);
                    sprites[i].speed = (byte) (3 + Draw.randomInt(2));
                    sprites[i].setAnimation(1);
                }
            } else {
                // When the group already exists, as after enterTitle, only positions, speeds and
                // animations are reset.
                for (int i = 0; i < 4; i++) {
                    sprites[i].state = 1;
                    sprites[i].posX = Draw.randomInt(176);
                    sprites[i].posY = 220 + Draw.randomInt(150);
                    sprites[i].speed = (byte) (3 + Draw.randomInt(2));
                    sprites[i].setAnimation(1);
                }
            }
        }
    }

    /**
     * Moves the rising sprites upward by their speed and respawns each one below the screen once
     * it passes y -20. The timer then counts the slide-in from 6 down to 0. After a selection it
     * counts from -1 down to -7, six frames of slide-out, and on the frame it reads -7, menuAction
     * runs.
     */
    private void updateMainMenu() {
        if (!inGame) {
            for (int i = 0; i < 4; i++) {
                sprites[i].move();
                sprites[i].posY -= sprites[i].speed;
                if (sprites[i].posY < -20) {
                    sprites[i].posX = Draw.randomInt(176);
                    sprites[i].posY = 220 + Draw.randomInt(150);
                    sprites[i].speed = (byte) (3 + Draw.randomInt(2));
                }
            }
            if (menuTimer > 0) {
                menuTimer--;
            } else if (menuTimer < -MENU_SLIDE_FRAMES) {
                switch (menuAction) {
                    case 0:
                    case 1:
                        menuTimer = MENU_SLIDE_FRAMES;
                        // Cases 0 and 1 switch between the top menu and the play submenu and slide
                        // back in. Opening the submenu reloads settings, and with no cleared
                        // levels the highlight moves to item 2 because item 1 is hidden.
                        menuRow = menuAction;
                        if (menuRow == 1) {
                            loadSettings();
                            if (unlockedLevels == 0) {
                                menuIndex = 2;
                            }
                        }
                        break;
                    case 2: // start game
                        nextState = 3;
                        levelPhase = 0;
                        // Opens the map on the newest level available, capped at 19, the last path
                        // index, with all five lives marked.
                        selectedLevel = (byte) Math.min(19, unlockedLevels);
                        scrollOffset = 0;
                        for (int i = 0; i < 5; i++) {
                            game.lives[i] = true;
                        }
                        game.pendingAction = 0;
                        game.sceneTime = 0;
                        break;
                    case 3: // story
                        nextState = 1;
                        break;
                    case 4: // credits
                        nextState = -8;
                        break;
                    case 5: // settings
                        nextState = 2;
                        break;
                    case 6: // exit
                        nextState = -7;
                        break;
                    case 7:
                        // Cases 7 and 10 start play directly, with game.levelIndex -1 or -2
                        // instead of a map level.
                        game.levelIndex = -1;
                        nextState = -5;
                        game.pendingAction = 0;
                        break;
                    case 8:
                        nextState = -9; // records
                        editSet = 0;
                        break;
                    case 9:
                        nextState = 4;
                        // New game: the stage screen shows stage 1, which then opens the map from
                        // its start.
                        stageKind = 1;
                        game.pendingAction = 0;
                        game.sceneTime = 0;
                        for (int i = 0; i < 5; i++) {
                            game.lives[i] = true;
                        }
                        break;
                    case 10:
                        game.levelIndex = -2;
                        nextState = -5;
                        game.pendingAction = 0;
                        break;
                }
            } else if (menuTimer < 0) {
                menuTimer--;
            }
        }
    }

    private void drawMenuItems(Graphics g, int menuType, int offset, int maxOffset) {
        // MapData.menuPositions[menuType] holds three values per item: text x, text y and cursor x, and
        // the cursor y reuses the text y. The cursor moves 2 px per frame toward its target and
        // snaps within 2 px.
        if (cursorX > MapData.menuPositions[menuType][(menuIndex - 1) * 3 + 2] + 2) {
            cursorX -= 2;
        } else if (cursorX < MapData.menuPositions[menuType][(menuIndex - 1) * 3 + 2] - 2) {
            cursorX += 2;
        } else {
            cursorX = MapData.menuPositions[menuType][(menuIndex - 1) * 3 + 2];
        }
        if (cursorY > MapData.menuPositions[menuType][(menuIndex - 1) * 3 + 1] + 2) {
            cursorY -= 2;
        } else if (cursorY < MapData.menuPositions[menuType][(menuIndex - 1) * 3 + 1] - 2) {
            cursorY += 2;
        } else {
            cursorY = MapData.menuPositions[menuType][(menuIndex - 1) * 3 + 1];
        }
        // Cycles 0, 0, 1, 1 with frameCounter, selecting one of two 24 px boat frames; the boat is
        // not drawn in the play submenu.
        byte bobFrame = (byte) (frameCounter % 4 / 2);
        if (menuRow != 1) {
            g.setClip(cursorX, cursorY - 10, 24, 24);
            g.drawImage(boatImage, cursorX - bobFrame * 24, cursorY - 10, 0);
        }
        // Each label is one 16 px row of textImage, chosen by shifting the image up
        // menuLabelRows[menuType][i] * 16.
        for (int i = 0; i < GameData.menuLabelRows[menuType].length; i++) {
            // In the play submenu with no cleared levels, the continue label is skipped, and the
            // key handlers keep the highlight off it.
            if (i == 0 && unlockedLevels == 0 && menuType == 1) {
                continue;
            }
            int slideX = 0;
            // Labels are drawn only while offset is below maxOffset, so none show on the first
            // slide-in frame (offset 6). Even items sit right of their place and odd ones left,
            // shifted by offset sixths of the distance to the screen edge plus the text image
            // width; a negative offset during the slide-out sends them the other way. With a text
            // x of 88 and a 100 px image, an even item at offset 3 sits (176 - 88 + 100) / 6 * 3 =
            // 93 px right.
            if (offset < maxOffset) {
                if (i % 2 == 0) {
                    slideX = (176 - MapData.menuPositions[menuType][i * 3] + textImage.getWidth()) / maxOffset * offset;
                } else {
                    slideX = -((MapData.menuPositions[menuType][i * 3] + textImage.getWidth()) / maxOffset * offset);
                }
                // At rest, only the highlighted label ripples. Its x is the centre minus half the
                // image width, because drawWaveHorizontal draws from the top-left corner, while
                // the static path uses HCENTER | TOP (17).
                if (offset == 0 && menuIndex == i + 1) {
                    drawWaveHorizontal(g, textImage,
                            MapData.menuPositions[menuType][i * 3] - textImage.getWidth() / 2,
                            MapData.menuPositions[menuType][i * 3 + 1] - GameData.menuLabelRows[menuType][i] * 16,
                            MapData.menuPositions[menuType][i * 3 + 1], 16, 4, 4, 0);
                } else {
                    g.setClip(MapData.menuPositions[menuType][i * 3] - textImage.getWidth() / 2 + slideX,
                            MapData.menuPositions[menuType][i * 3 + 1], textImage.getWidth(), 16);
                    g.drawImage(textImage,
                            MapData.menuPositions[menuType][i * 3] + slideX,
                            MapData.menuPositions[menuType][i * 3 + 1] - GameData.menuLabelRows[menuType][i] * 16,
                            17);
                }
            }
        }
    }

    /**
     * Draws the pause menu over the game scene in a game. Otherwise it draws the animated main
     * menu, or the submenu over the map, and adds the soft-key icons once the menu is at rest.
     */
    private void drawMainMenu(Graphics g) {
        if (inGame) {
            game.drawScene(g);
            int boxX = 28;
            int boxY = 36;
            Draw.drawFrame(g, panelImage, boxX, boxY, 120, 147);
            g.setColor(9622015);
            // Highlight bar for item menuIndex: menuIndex * 20 + 5 puts item 1 at boxY + 25, the
            // row where the first label is drawn.
            g.fillRect(boxX + 7, boxY + 5 + menuIndex * 20, 106, 16);
            for (byte i = 0; i < GameData.menuLabels.length; i++) {
                // The highlighted label ripples only while this menu is current. The quit prompt
                // draws this menu behind it with nextState -6, so there all labels stay still.
                if (menuIndex == i + 1 && nextState == -4) {
                    drawWaveHorizontal(g, textImage,
                            boxX + 60 - textImage.getWidth() / 2,
                            boxY + 25 + i * 20 - 16 * GameData.menuLabels[i],
                            boxY + 25 + i * 20, 16, 4, 4, 0);
                } else {
                    g.setClip(boxX, boxY + 25 + i * 20, 120, 16);
                    g.drawImage(textImage, boxX + 60,
                            boxY + 25 + i * 20 - 16 * GameData.menuLabels[i], 17);
                }
            }
        } else {
            if (menuRow == 1) {
                // Anchor 6 is VCENTER | LEFT, so the map is centred on y 110, the same way drawMap
                // and drawStage place it.
                g.drawImage(mapImage, 0, 110, 6);
            } else {
                g.setClip(0, 46, 176, 55);
                g.drawImage(backgroundImage, 0, 0, 0);
                // The backdrop is drawn plain, then its top 50 rows ripple in 3 px slices and rows
                // 100 to 219 ripple in 5 px slices. The plain copy shows only in the 55 px band
                // clipped just above.
                drawWaveHorizontal(g, backgroundImage, 0, 0, 0, 50, 3, 3, 2);
                drawWaveHorizontal(g, backgroundImage, 0, 0, 100, 120, 5, 1, 3);
                for (int i = 0; i < 4; i++) {
                    sprites[i].draw(g, 0, 0);
                }
            }
            drawMenuItems(g, menuRow, menuTimer, MENU_SLIDE_FRAMES);
            // For the start-game action, the frame opens as the slide-out runs, with -menuTimer
            // giving offsets 1 to 7.
            if (menuAction == 2) {
                drawTiledStrips(g, panelImage, -menuTimer, 0);
            } else {
                drawTiledStrips(g, panelImage, 0, 0);
            }
            g.setClip(0, 0, 176, 16);
            // Top header from textImage row 10, since 160 / 16 = 10.
            g.drawImage(textImage, 88, -160, 17);
        }
        // Soft-key icons appear only while the menu is at rest or paused in a game. The second
        // icon appears only where key 3 does something: in a game or in the play submenu.
        if (menuTimer == 0 || inGame) {
            Draw.drawHud(g, symbolImage, 1);
            if (inGame || menuRow == 1) {
                Draw.drawHud(g, symbolImage, 2);
            }
        }
    }

    /**
     * Only the boat and backdrop are dropped. mapImage stays because the map screen draws it
     * without loading it, and panelImage stays because enterMainMenu reloads it only when it is
     * null.
     */
    private void releaseMenuImages() {
        boatImage = null;
        backgroundImage = null;
    }

    /**
     * Outside a game, keys count only while menuTimer is 0. A selection does not change screens
     * itself; it sets menuTimer to -1 and menuAction, which updateMainMenu runs after the
     * slide-out. In a game, the five pause items wrap and act at once.
     */
    private void handleMenuKey(int key) {
        switch (key) {
            case 2: // up
                if (inGame) {
                    if (menuIndex > 1) {
                        menuIndex--;
                    } else {
                        menuIndex = GameData.menuLabels.length;
                    }
                } else if (menuTimer == 0) {
                    if (menuIndex > 1) {
                        menuIndex--;
                    } else {
                        menuIndex = GameData.menuLabelRows[menuRow].length;
                    }
                    // In the submenu with no cleared levels, the highlight is pinned to item 2, so
                    // up and down cannot reach the hidden continue item.
                    if (unlockedLevels == 0 && menuRow == 1) {
                        menuIndex = 2;
                    }
                }
                break;
            case 3: // back
                if (inGame) {
                    nextState = -5;
                } else if (menuRow == 1 && menuTimer == 0) {
                    menuTimer = -1;
                    menuAction = 0;
                    menuIndex = 1;
                }
                break;
            case 8: // down
                if (inGame) {
                    if (menuIndex < GameData.menuLabels.length) {
                        menuIndex++;
                    } else {
                        menuIndex = 1;
                    }
                } else if (menuTimer == 0) {
                    if (menuIndex < GameData.menuLabelRows[menuRow].length) {
                        menuIndex++;
                    } else {
                        menuIndex = 1;
                    }
                    if (unlockedLevels == 0 && menuRow == 1) {
                        menuIndex = 2;
                    }
                }
                break;
            case 10: // enter
                if (inGame) {
                    switch (menuIndex) {
                        case 1: // resume
                            nextState = -5;
                            break;
                        case 2: // help
                            nextState = 1;
                            break;
                        case 3: // credits
                            nextState = -8;
                            break;
                        case 4: // sound
                            nextState = 2;
                            break;
                        case 5: // exit to menu
                            nextState = -6;
                            break;
                    }
                } else if (menuTimer == 0) {
                    switch (menuIndex) {
                        case 1:
                            if (menuRow == 1) {
                                menuTimer = -1;
                                menuAction = 2;
                                // Continue: unlocks left and right on the map and reloads the
                                // stored settings before the slide-out.
                                game.locked = false;
                                loadSettings();
                            } else {
                                menuTimer = -1;
                                menuAction = 1;
                            }
                            break;
                        case 2:
                            if (menuRow == 1) {
                                // New game: zeroes unlockedLevels and selectedLevel in memory
                                // only. The stored count changes at the next saveSettings, and
                                // backing out of the map reloads it.
                                unlockedLevels = 0;
                                selectedLevel = 0;
                                menuTimer = -1;
                                menuAction = 9;
                            } else {
                                menuTimer = -1;
                                menuAction = 7;
                            }
                            break;
                        case 3:
                            menuTimer = -1;
                            menuAction = 10;
                            break;
                        case 4: // records
                            menuTimer = -1;
                            menuAction = 8;
                            break;
                        case 5: // story
                            menuTimer = -1;
                            menuAction = 3;
                            break;
                        case 6: // credits
                            menuTimer = -1;
                            menuAction = 4;
                            break;
                        case 7: // settings
                            menuTimer = -1;
                            menuAction = 5;
                            break;
                        case 8: // exit
                            menuTimer = -1;
                            menuAction = 6;
                            break;
                    }
                }
                break;
        }
    }

    private void ignoreKey(int key) {
    }

    // ===== start =====

    private void enterMap() {
        // Music is started only when volume allows and it is not already playing, so a track
        // already running carries on.
        if (volume > 0 && !musicOn) {
            musicOn = true;
            sound.play(0);
            sound.seek(0L);
            sound.loop(-1);
        }
    }

    // ===== map =====

    private void scrollMapView() {
        // Drives levelPhase. Below 20 it pans the camera 4 px per frame toward path point
        // levelPhase, centred and clamped to the map; within 4 px it snaps, reveals that marker
        // and moves on. From 20 to 24 it only counts frames, and at 25 it keeps the camera on
        // selectedLevel.
        if (levelPhase < 20) {
            int target = MapData.pathPoints[levelPhase * 2] - 88;
            if (target < 0) {
                target = 0;
            } else if (target > mapImage.getWidth() - 176) {
                target = mapImage.getWidth() - 176;
            }
            if (scrollOffset < target - 4) {
                scrollOffset += 4;
            } else if (scrollOffset > target + 4) {
                scrollOffset -= 4;
            } else {
                scrollOffset = target;
                levelPhase++;
                // Revealing stops at the end of the selected level's group of four. For
                // selectedLevel 5 the limit is (5 / 4 + 1) * 4 - 1 = 7, so once levelPhase passes
                // 7 it jumps to 25.
                if (levelPhase > (selectedLevel / 4 + 1) * 4 - 1) {
                    levelPhase = 25;
                }
            }
        } else if (levelPhase < 25) {
            levelPhase++;
        } else {
            scrollOffset = MapData.pathPoints[selectedLevel * 2] - 88;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            } else if (scrollOffset > mapImage.getWidth() - 176) {
                scrollOffset = mapImage.getWidth() - 176;
            }
        }
    }

    /**
     * Draws the map and its level markers from symbolImage, a strip of 16 px cells chosen by
     * shifting the image left 16 px per cell: cell 0 for open levels, cell 1 for locked ones and
     * cell 2 for the player icon.
     */
    private void drawMap(Graphics g) {
        int camX = scrollOffset;
        g.drawImage(mapImage, -camX, 110, 6);
        int markerFrame = 0;
        int i;
        byte maxLevel;
        // During the reveal, only the first levelPhase markers exist; from 20 on, all twenty may
        // be drawn, subject to the group cut below.
        if (levelPhase < 20) {
            maxLevel = levelPhase;
        } else {
            maxLevel = 20;
        }
        for (i = 0; i < maxLevel; i++) {
            if (i == selectedLevel) {
                // While levelPhase is 20 to 24, the player icon sits at the previous level and the
                // selected level shows cell 1.
                if (levelPhase > 19 && levelPhase < 25) {
                    g.setClip(MapData.pathPoints[(i - 1) * 2] - markerFrame - 12 - camX,
                            MapData.pathPoints[(i - 1) * 2 + 1] - markerFrame - 12, 16, 16);
                    g.drawImage(symbolImage, MapData.pathPoints[(i - 1) * 2] - markerFrame - 12 - 32 - camX,
                            MapData.pathPoints[(i - 1) * 2 + 1] - markerFrame - 12, 0);
                    g.setClip(MapData.pathPoints[i * 2] - camX, MapData.pathPoints[i * 2 + 1], 16, 16);
                    g.drawImage(symbolImage, MapData.pathPoints[i * 2] - camX - 16,
                            MapData.pathPoints[i * 2 + 1], 0);
                } else {
                    if (maxLevel == 20) {
                        // pulse runs 0, 1, 2, 1 over eight frames (3 is folded to 1), bobbing the
                        // player icon above and left of the selected marker.
                        byte pulse = (byte) (frameCounter % 8 / 2);
                        if (pulse > 2) pulse = 1;
                        g.setClip(MapData.pathPoints[i * 2] - pulse - 12 - camX,
                                MapData.pathPoints[i * 2 + 1] - pulse - 12, 16, 16);
                        g.drawImage(symbolImage, MapData.pathPoints[i * 2] - pulse - 12 - 32 - camX,
                                MapData.pathPoints[i * 2 + 1] - pulse - 12, 0);
                        // Once left and right are unlocked and at least one level is cleared,
                        // pulsing arrows and a caption show that a level can be chosen.
                        if (!game.locked && unlockedLevels > 0) {
                            g.setClip(0, 0, 176, 220);
                            g.setColor(16777215);
                            // Each arrow is a fan of lines to one tip. With a = |4 - (frameCounter
                            // & 7)| it draws rows a to 8 - a: nine lines when frameCounter & 7 is
                            // 4 and one line when it is 0, so the arrow grows and shrinks.
                            for (int ii = Math.abs(4 - (frameCounter & 7)); ii < 9 - Math.abs(4 - (frameCounter & 7)); ii++) {
                                g.drawLine(32, 210, 38, 206 + ii);
                                g.drawLine(144, 210, 138, 206 + ii);
                            }
                            g.setColor(16777215);
                            g.drawString("选择关卡", 88, 203, 17);
                        }
                        // Once settled, the selected marker flips between cells 0 and 1 every
                        // frame; during the reveal it stays on cell 1.
                        markerFrame = frameCounter % 2;
                    } else {
                        markerFrame = 1;
                    }
                    g.setClip(MapData.pathPoints[i * 2] - camX, MapData.pathPoints[i * 2 + 1], 16, 16);
                    g.drawImage(symbolImage, MapData.pathPoints[i * 2] - camX - 16 * markerFrame,
                            MapData.pathPoints[i * 2 + 1], 0);
                }
            } else if (i < unlockedLevels) {
                // unlocked level
                g.setClip(MapData.pathPoints[i * 2] - camX, MapData.pathPoints[i * 2 + 1], 16, 16);
                g.drawImage(symbolImage, MapData.pathPoints[i * 2] - camX,
                        MapData.pathPoints[i * 2 + 1], 0);
            } else {
                // locked level
                g.setClip(MapData.pathPoints[i * 2] - camX, MapData.pathPoints[i * 2 + 1], 16, 16);
                g.drawImage(symbolImage, MapData.pathPoints[i * 2] - 16 - camX,
                        MapData.pathPoints[i * 2 + 1], 0);
            }
            // Stops after each group of four once the group reaches past unlockedLevels: with 5
            // cleared levels, eight markers are drawn; with none, four.
            if ((i + 1) % 4 == 0 && i + 1 > unlockedLevels) {
                break;
            }
        }
        Draw.drawHud(g, symbolImage, 1);
        Draw.drawHud(g, symbolImage, 2);
    }

    private void leaveMap() {
    }

    /**
     * Back reloads settings, restoring the stored count, then returns to the menu with continue
     * highlighted when it exists. Left and right keep selectedLevel between 0 and min(19,
     * unlockedLevels) unless game.locked is set. Select first skips the reveal by jumping to phase
     * 25, and a second press starts play on the chosen level.
     */
    private void handleLevelKey(int key) {
        switch (key) {
            case 3: // back
                loadSettings();
                if (unlockedLevels == 0) {
                    menuIndex = 2;
                } else {
                    menuIndex = 1;
                }
                nextState = -4;
                break;
            case 4: // left
                if (selectedLevel > 0 && !game.locked) {
                    selectedLevel--;
                }
                break;
            case 6: // right
                if (selectedLevel < Math.min(19, unlockedLevels) && !game.locked) {
                    selectedLevel++;
                }
                break;
            case 10: // select
                if (levelPhase != 25) {
                    levelPhase = 25;
                } else {
                    game.levelIndex = selectedLevel;
                    nextState = -5;
                }
                break;
        }
    }

    private void handleLevelOtherKey(int key) {
    }

    // ===== stage =====

    private void enterStage() {
        // Kinds 1 and 6 scroll their text upward over the map. Kinds 2 to 4 show an animated
        // portrait and kind 5 a boss sprite, and both of those wait for a key on each page. The
        // letterbox opens over ten frames first, and music starts if needed.
        transition = TRANSITION_FRAMES;
        switch (stageKind) {
            case 1:
            case 6:
                textBox.setPosition(156, 160);
                rollSteps = 80;
                // waitFrames starts at 80 + 3 = 83. drawStage places the text at 30 + 2 *
                // waitFrames, so it enters from y 196 and rises 2 px per frame.
                waitFrames = (short) rollSteps;
                break;
            case 2:
            case 3:
            case 4:
                avatarImage = resources.load("touxiang2");
                textBox.setPosition(137, 30);
                rollSteps = 5;
                // -5000 plus the 3 added below gives the -4997 marker for key-driven pages;
                // rollSteps 5 is passed to textBox.draw as the roll length.
                waitFrames = -5000;
                break;
            case 5:
                if (stageGroup == null) {
                    stageGroup = new SpriteGroup(null);
                }
                short[] bossId = {50};
                stageGroup.init(1, bossId);
                bossSprite = new Sprite((short) 50, game);
                bossSprite.setGroup(stageGroup);
                bossSprite.state = 1;
                bossSprite.posX = 88;
                bossSprite.posY = 110;
                bossSprite.setAnimation(1);
                textBox.setPosition(151, 30);
                rollSteps = 5;
                waitFrames = -5000;
                break;
        }
        textBox.setText(GameData.stageTexts[stageKind - 1]);
        textBox.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        pageIndex = 0;
        // nextPageIndex starts at 1, or -1 when the text has only one page.
        nextPageIndex = 1;
        if (nextPageIndex > textBox.getCount() - 1) {
            nextPageIndex = -1;
        }
        rollStep = 0;
        shownChars = 0;
        // Adding 3 gives kinds 1 and 6 three more scrolling frames and turns the dialog kinds'
        // -5000 into the -4997 marker.
        waitFrames += 3;
        if (mapImage == null) {
            mapImage = resources.load("ditu");
        }
        if (volume > 0 && !musicOn) {
            musicOn = true;
            sound.play(0);
            sound.seek(0L);
            sound.loop(-1);
        }
    }

    /**
     * Per frame, the stage opens the letterbox, then either scrolls or waits for keys, then closes
     * and leaves. Closing runs transition from -1 to -10, and on the frame it reads -10 the next
     * screen is chosen from stageKind.
     */
    private void updateStage() {
        if (transition > 0) {
            transition--;
        } else if (transition < 0) {
            if (transition > -TRANSITION_FRAMES) {
                transition--;
            } else {
                switch (stageKind) {
                    case 1: // to map, from the start
                        nextState = 3;
                        levelPhase = 0;
                        scrollOffset = 0;
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5: // to map
                        nextState = 3;
                        levelPhase = 20;
                        break;
                    case 6: // enter the game
                        nextState = -5;
                        // Kind 6 enters play as a running session. inGame is set before enterPlay
                        // runs, so enterPlay takes its in-game branch instead of resetting
                        // GameLogic, with pendingState 44 left for GameLogic.
                        game.pendingState = 44;
                        inGame = true;
                        break;
                }
            }
        } else if (waitFrames > 0) {
            waitFrames--;
        } else if (waitFrames == -4997) {
            // Dialog stages change pages only after a key sets rollStep to 1. It then counts to 4,
            // the page advances, and past the last page the stage starts closing.
            if (stageKind == 5) {
                bossSprite.move();
            }
            if (rollStep != 0) {
                if (rollStep < 4) {
                    rollStep++;
                } else {
                    rollStep = 0;
                    pageIndex++;
                    nextPageIndex++;
                    if (nextPageIndex > textBox.getCount() - 1) {
                        nextPageIndex = -1;
                    }
                    if (pageIndex >= textBox.getCount()) {
                        transition = -1;
                    }
                }
            }
        } else if (rollStep < rollSteps - 1 && nextPageIndex > 0) {
            // Scrolling stages: once the text is in place, each page rolls into the next over
            // rollSteps - 1 frames, 79 for kinds 1 and 6. A single-page text skips this because
            // nextPageIndex is -1.
            rollStep++;
        } else if (pageIndex < textBox.getCount() - 1) {
            // After a roll the next page becomes current, and a new roll starts only if another
            // page follows.
            pageIndex++;
            if (nextPageIndex < textBox.getCount() - 1) {
                nextPageIndex++;
                rollStep = 0;
            } else {
                nextPageIndex = -1;
            }
        } else if (pageIndex == textBox.getCount() - 1) {
            // On the last page waitFrames keeps falling, so the text keeps rising past y 30.
            // Closing starts once waitFrames is below -(lineLength / 2) - 1; for a lineLength of
            // 20 that is at -12, with the text at y 6.
            waitFrames--;
            if (waitFrames < -(textBox.lineLength(pageIndex) / 2) - 1) {
                transition = -1;
            }
        }
    }

    /**
     * Letterbox bars at top and bottom grow from 0 to 30 px as transition goes from 10 to 0, then
     * shrink from 27 px as it runs from -1 to -10. At transition 4 each bar is 30 * 6 / 10 = 18
     * px.
     */
    private void drawStageBackdrop(Graphics g) {
        g.setColor(1330551);
        if (transition < 0) {
            g.fillRect(0, 0, 176, 30 * (10 + transition) / 10);
            g.fillRect(0, 220 - 30 * (10 + transition) / 10, 176, 30 * (10 + transition) / 10);
        } else {
            g.fillRect(0, 0, 176, 30 * (10 - transition) / 10);
            g.fillRect(0, 220 - 30 * (10 - transition) / 10, 176, 30 * (10 - transition) / 10);
        }
    }

    /**
     * Draws the map behind the stage. The text, portrait and boss appear only while transition is
     * 0; otherwise only the bars are drawn.
     */
    private void drawStage(Graphics g) {
        g.setClip(0, 0, 176, 220);
        int camX = scrollOffset;
        g.drawImage(mapImage, -camX, 110, 6);
        if (transition == 0) {
            switch (stageKind) {
                case 1:
                case 6:
                    // Kinds 1 and 6 draw the text before the bars, so the bars cover the text as
                    // it scrolls under them.
                    textBox.draw(g, 10, 30 + waitFrames * 2, 16777215, -1, pageIndex, nextPageIndex, rollStep, rollSteps, shownChars, false, false);
                    drawStageBackdrop(g);
                    break;
                case 2:
                case 3:
                case 4:
                    g.setClip(0, 124, 64, 66);
                    // The portrait uses 64 px frames. -(frameCounter % 4) / 2 gives 0, 0, -1, -1
                    // because Java division truncates toward zero, so each portrait frame holds
                    // for two ticks.
                    g.drawImage(avatarImage, -(frameCounter % 4) / 2 * 64, 124, 0);
                    g.setClip(0, 0, 176, 220);
                    drawStageBackdrop(g);
                    textBox.draw(g, 30, 190, 16777215, -1, pageIndex, nextPageIndex, rollStep, rollSteps, shownChars, true, true);
                    break;
                case 5:
                    drawStageBackdrop(g);
                    bossSprite.draw(g, 0, 0);
                    textBox.draw(g, 20, 190, 16777215, -1, pageIndex, nextPageIndex, rollStep, rollSteps, shownChars, true, true);
                    break;
            }
        } else {
            drawStageBackdrop(g);
        }
        Draw.drawHud(g, symbolImage, 1);
    }

    /**
     * Releases the boss group and drops the portrait; mapImage stays for the map screen that kinds
     * 1 to 5 lead to.
     */
    private void releaseStage() {
        if (stageGroup != null) {
            stageGroup.release();
            stageGroup = null;
        }
        bossSprite = null;
        avatarImage = null;
    }

    /**
     * Keys act only once the letterbox is open. In dialog stages, any key starts the next page if
     * none is rolling. In scrolling stages, key 10 starts closing at once, skipping the rest of
     * the text.
     */
    private void handleStageKey(int key) {
        switch (key) {
            case 10:
                if (transition == 0) {
                    if (waitFrames == -4997) {
                        if (rollStep == 0 && transition == 0) {
                            rollStep = 1;
                        }
                    } else if (transition >= 0) {
                        transition = -1;
                    }
                }
                break;
            default:
                if (transition == 0 && waitFrames == -4997 && rollStep == 0 && transition == 0) {
                    rollStep = 1;
                }
                break;
        }
    }

    private void handleStageOtherKey(int key) {
    }

    // ===== logo =====

    private void initLogo() {
        // Loads the overlay drawn on the first logo; updateLogo loads the logo images themselves.
        logoFrame = 0;
        logoOverlayImage = resources.load("lo");
    }

    private void updateLogo() {
        // Every 60 units (30 frames), this loads the next image in the sequence Logo1, Logo2 and
        // so on. The first load that returns null ends the sequence by moving to init. The load
        // runs on the screen's first update, before its first paint.
        if (logoFrame % 60 == 0) {
            logoImage = resources.load("Logo" + (logoFrame / 60 + 1));
            if (logoImage == null) {
                nextState = -3;
            }
        }
        logoFrame += 2;
        blinkTimer--;
    }

    private void drawLogo(Graphics g) {
        if (logoImage == null) {
            return;
        }
        g.setColor(16777215);
        g.fillRect(0, 0, 176, 220);
        // Shift binds more loosely than subtraction, so (176 - width) >> 1 centres the logo;
        // anchor 20 is TOP | LEFT.
        g.drawImage(logoImage, 176 - logoImage.getWidth() >> 1, 220 - logoImage.getHeight() >> 1, 20);
        // On the first logo only, the overlay is drawn at (77, 116) inside the logo on even
        // blinkTimer values.
        if (logoFrame / 60 + 1 == 1 && blinkTimer % 2 == 0) {
            g.drawImage(logoOverlayImage, (176 - logoImage.getWidth() >> 1) + 77,
                    (220 - logoImage.getHeight() >> 1) + 116, 20);
        }
    }

    private void leaveLogo() {
    }

    /**
     * Handles button presses on the logo splash screen.
     */
    private void handleLogoKey(int key) {
        if (key != -1) {
            nextState = -3;
        }
    }

    private void handleLogoOtherKey(int key) {
    }

    // ===== sound prompt =====

    private void enterSoundPrompt() {
        // Preselects yes; this only sets the flag and starts no music.
        musicOn = true;
    }

    private void updateSoundPrompt() {
    }

    private void drawSoundPrompt(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        g.setColor(16777215);
        g.drawString("是否要打开声音？", 88, 80, 17);
        g.drawString("是", 88, 110, 17);
        g.drawString("否", 88, 130, 17);
        g.setColor(16777215);
        if (musicOn) {
            // The same pulsing arrow fan as on the map, pointing at the yes row when musicOn is
            // true and at the no row otherwise.
            for (int i = Math.abs(4 - (frameCounter & 7)); i < 9 - Math.abs(4 - (frameCounter & 7)); i++) {
                g.drawLine(64, 114, 58, 110 + i);
            }
        } else {
            for (int i = Math.abs(4 - (frameCounter & 7)); i < 9 - Math.abs(4 - (frameCounter & 7)); i++) {
                g.drawLine(64, 134, 58, 130 + i);
            }
        }
        Draw.drawHud(g, symbolImage, 1);
    }

    private void leaveSoundPrompt() {
    }

    /**
     * Handles key presses in the sound on/off prompt.
     */
    private void handleSoundPromptKey(int key) {
        switch (key) {
            case 2: // up -> toggle sound
            case 8: // down -> toggle sound
                musicOn = !musicOn;
                break;
            case 10: // confirm -> go to title
                nextState = 0;
                if (musicOn) {
                    // Yes restores volume 6 only if it was 0, keeping an earlier setting; no
                    // stores 0. The choice is saved, and enterTitle starts music from musicOn.
                    if (volume == 0) {
                        volume = 6;
                    }
                } else {
                    volume = 0;
                }
                sound.setVolume(volume);
                saveSettings();
                break;
        }
    }

    private void handleSoundPromptOtherKey(int key) {
    }

    private void resetCounters() {
        introTimer = 4;
        introStep = 0;
        introDelay = 0;
    }

    /**
     * Initializes all game subsystems (persistence, audio) and then
     * transitions to the sound-prompt screen.
     */
    private void initGame() {
        initSystem();
        nextState = -10;
    }

    private void drawNothing(Graphics g) {
    }

    private void leaveInit() {
    }

    /**
     * Initializes game persistence (RecordStore) and audio.
     */
    public void initSystem() {
        // loadSettings runs before this player is made. It may call saveSettings, which does not
        // touch sound. The player showNotify made earlier is closed before it is replaced.
        this.recordStore = new RecordStore("Game");
        loadSettings();
        if (this.sound != null) {
            this.sound.close();
        }
        this.sound = new SoundPlayer(1, 2);
    }

    /**
     * Serializes volume, unlocked levels, scores and names
     * to persistent storage (RecordStore).
     */
    public void saveSettings() {
        // Record layout, in order: the volume byte, the unlockedLevels byte, then for each of five
        // rows the two int values and the two UTF names of both tables. loadSettings reads in the
        // same order, so any change here must be made there too, and records in the old layout
        // will not read back correctly.
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        try {
            dataOut.writeByte(volume);
            dataOut.writeByte(unlockedLevels);
            for (int i = 0; i < 5; i++) {
                dataOut.writeInt(timeLimits[i]);
                dataOut.writeInt(timeLimitsAlt[i]);
                dataOut.writeUTF(playerNames[i]);
                dataOut.writeUTF(playerNamesAlt[i]);
            }
            dataOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] data = byteOut.toByteArray();
        this.recordStore.write(1, data);
    }

    /**
     * Deserializes volume, unlocked levels, scores and names
     * from persistent storage (RecordStore). If no saved data
     * exists, the current values are written; if reading fails,
     * unlocked levels are reset and the data is written again.
     */
    public void loadSettings() {
        // A failure part way through leaves the fields read so far with their stored values and
        // the rest unchanged. unlockedLevels is then zeroed and the current values are written
        // back.
        byte[] data = this.recordStore.read(1);
        if (data != null) {
            DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(data));
            try {
                volume = dataIn.readByte();
                unlockedLevels = dataIn.readByte();
                for (int i = 0; i < 5; i++) {
                    timeLimits[i] = dataIn.readInt();
                    timeLimitsAlt[i] = dataIn.readInt();
                    playerNames[i] = dataIn.readUTF();
                    playerNamesAlt[i] = dataIn.readUTF();
                }
            } catch (Exception e) {
                unlockedLevels = 0;
                this.saveSettings();
                e.printStackTrace();
            }
        } else {
            this.saveSettings();
        }
    }

    // ===== title =====

    private void enterTitle() {
        // Loads the title art and always rebuilds the four rising sprites, so enterMainMenu later
        // only resets them. Music starts here when the sound prompt ended on yes, since that
        // prompt leaves its answer in musicOn.
        titleImage = resources.load("title");
        pressImage = resources.load("press");
        if (spriteGroup == null) {
            spriteGroup = new SpriteGroup(null);
        }
        short[] sprIds = {8, 9};
        spriteGroup.init(2, sprIds);
        sprites = new Sprite[4];
        for (int i = 0; i < 4; i++) {
            sprites[i] = new Sprite((short) (8 + i / 2), game);
            sprites[i].setGroup(spriteGroup);
            sprites[i].state = 1;
            sprites[i].posX = Draw.randomInt(176);
            sprites[i].posY = 220 + Draw.randomInt(150);
            sprites[i].speed = (byte) (3 + Draw.randomInt(2));
            sprites[i].setAnimation(1);
        }
        if (musicOn) {
            sound.play(0);
            sound.loop(-1);
        }
    }

    private void updateTitle() {
        for (int i = 0; i < 4; i++) {
            sprites[i].move();
            sprites[i].posY -= sprites[i].speed;
            if (sprites[i].posY < -20) {
                sprites[i].posX = Draw.randomInt(176);
                sprites[i].posY = 220 + Draw.randomInt(150);
                sprites[i].speed = (byte) (3 + Draw.randomInt(2));
            }
        }
    }

    private void drawTitle(Graphics g) {
        if (titleImage == null) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
            g.setColor(16777215);
            g.drawString("Title", 88, 110, 33);
        } else {
            // Centred with (difference in size) >> 1, as in drawLogo; with no title image, a plain
            // placeholder is drawn instead.
            g.drawImage(titleImage, 176 - titleImage.getWidth() >> 1,
                    220 - titleImage.getHeight() >> 1, 20);
        }
        for (int i = 0; i < 4; i++) {
            sprites[i].draw(g, 0, 0);
        }
        // The prompt shows for 5 frames out of every 10, about half a second on and half a second
        // off.
        if (frameCounter % 10 < 5) {
            g.setClip(0, 183, 176, 14);
            g.drawImage(pressImage, 88, 183, 17);
        }
    }

    private void releaseTitle() {
        titleImage = null;
        pressImage = null;
    }

    private void handleTitleKey(int key) {
        // Any mapped key opens the main menu with its first item highlighted.
        if (key != -1) {
            menuIndex = 1;
            nextState = -4;
        }
    }

    // ===== story =====

    private void enterStory() {
        // transition 1 starts the reveal, which updateStory grows to 10 over nine frames.
        transition = 1;
        backgroundImage = resources.load("ui_bg2");
        panelImage = resources.load("ui_kuang");
        textBox.setPosition(152, 140);
        textBox.setText("[故事内容]/n为了寻找传说中埋葬在绝望之海的宝藏，小猪乔巴开始了他在四大海域中的冒险历程！/p[操作说明]/n左软键 - 开启菜单/确定/n右软键 - 取消/n/n导航键上/数字键2 - 上移/n导航键下/数字键8 - 下移/n导航键左/数字键4 - 左移/n导航键右/数字键6 - 右移/n/n客服电话：/n000-00000000/n客服Email:/nhelp@publisher.example");
        textBox.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        pageIndex = 0;
    }

    private void updateStory() {
        if (transition > 0 && transition < TRANSITION_FRAMES) {
            transition++;
        }
    }

    private void drawStory(Graphics g) {
        // The screen is revealed from the bottom: at transition 5 the clip covers y 110 to 219,
        // and at 10 the whole screen.
        g.setClip(0, 220 - 220 * transition / 10, 176, 220 * transition / 10);
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        for (int i = 0; i < 220 / backgroundImage.getHeight() + 1; i++) {
            g.drawImage(backgroundImage, 0, backgroundImage.getHeight() * i, 0);
        }
        byte scanlineShift = 0;
        if (frameCounter % 6 < 3) {
            scanlineShift = 0;
        } else {
            scanlineShift = 1;
        }
        // Overlays 110 dark lines two pixels apart, shifted down one pixel every three frames.
        for (int i = 0; i < 110; i++) {
            g.setColor(744305);
            g.drawLine(0, i * 2 + scanlineShift, 176, i * 2 + scanlineShift);
        }
        textBox.draw(g, 12, 45, 10079487, -1, pageIndex, -1, 0, 0, 0, false, false);
        drawTiledStrips(g, panelImage, 0, 220 - 220 * transition / 10);
        g.setClip(0, 204, 176, 16);
        g.setColor(16777215);
        // Page counter and the two pulsing arrows showing that left and right turn pages.
        g.drawString((pageIndex + 1) + " / " + textBox.getCount(), 88, 204, 17);
        for (int i = Math.abs(4 - (frameCounter & 7)); i < 9 - Math.abs(4 - (frameCounter & 7)); i++) {
            g.drawLine(52, 210, 58, 206 + i);
            g.drawLine(124, 210, 118, 206 + i);
        }
        // Once fully open, the header shows textImage row 5 (80 / 16). While revealing, a row of
        // five 42 px tiles rides 22 px above the moving top edge.
        if (transition == TRANSITION_FRAMES) {
            g.setClip(0, 0, 176, 16);
            g.drawImage(textImage, 88, -80, 17);
        } else {
            g.setClip(0, 220 - 220 * transition / 10 - 22, 176, 220 * transition / 10 + 22);
            for (int i = 0; i < 5; i++) {
                g.drawImage(storyTileImage, i * 42, 220 - 220 * transition / 10 - 22, 0);
            }
        }
        if (nextState == 1) {
            Draw.drawHud(g, symbolImage, 2);
        }
    }

    /**
     * panelImage is kept outside a game because the main menu reuses it; in a game it is dropped,
     * and the pause menu loads its own.
     */
    private void releaseStory() {
        backgroundImage = null;
        if (inGame) {
            panelImage = null;
        }
    }

    private void handleStoryKey(int key) {
        // Keys count only once the reveal is complete. Page turns wrap: with two pages, previous
        // from page 0 gives (0 + 1) % 2 = 1.
        if (transition == TRANSITION_FRAMES) {
            switch (key) {
                case 3: // back
                    nextState = -4;
                    break;
                case 4: // previous page
                    pageIndex = (pageIndex + (textBox.getCount() - 1)) % textBox.getCount();
                    break;
                case 6: // next page
                    pageIndex = (pageIndex + 1) % textBox.getCount();
                    break;
            }
        }
    }

    private void handleStoryOtherKey(int key) {
    }

    // ===== volume =====

    private void enterVolume() {
        // Same reveal as the story screen, without a text box.
        transition = 1;
        backgroundImage = resources.load("ui_bg2");
        panelImage = resources.load("ui_kuang");
    }

    private void updateVolume() {
        if (transition > 0 && transition < TRANSITION_FRAMES) {
            transition++;
        }
    }

    private void drawVolume(Graphics g) {
        g.setClip(0, 220 - 220 * transition / 10, 176, 220 * transition / 10);
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        for (int i = 0; i < 220 / backgroundImage.getHeight() + 1; i++) {
            g.drawImage(backgroundImage, 0, backgroundImage.getHeight() * i, 0);
        }
        byte scanlineShift = 0;
        if (frameCounter % 6 < 3) {
            scanlineShift = 0;
        } else {
            scanlineShift = 1;
        }
        for (int i = 0; i < 110; i++) {
            g.setColor(744305);
            g.drawLine(0, i * 2 + scanlineShift, 176, i * 2 + scanlineShift);
        }
        g.setColor(16768895);
        g.drawString("音量设置", 88, 64, 17);
        for (int i = 0; i < 5; i++) {
            // Bar i is 12 * (i + 1) px tall and is filled when i < volume >> 1. Volume 6 fills the
            // first three bars, 12, 24 and 36 px high, standing on y 141.
            if (i < volume >> 1) {
                g.fillRect(48 + (i << 4) + 1, 141 - (i + 1) * 12, 13, (i + 1) * 12);
            }
            g.drawLine(48 + (i << 4) + 1, 142, 48 + (i << 4) + 15, 142);
            g.drawLine(48 + (i << 4) + 15, 142, 48 + (i << 4) + 15, 142 - (i + 1) * 12 + 2);
        }
        drawTiledStrips(g, panelImage, 0, 220 - 220 * transition / 10);
        if (transition == TRANSITION_FRAMES) {
            g.setClip(0, 0, 176, 16);
            // Header from textImage row 7 (112 / 16).
            g.drawImage(textImage, 88, -112, 17);
        } else {
            g.setClip(0, 220 - 220 * transition / 10 - 22, 176, 220 * transition / 10 + 22);
            for (int i = 0; i < 5; i++) {
                g.drawImage(storyTileImage, i * 42, 220 - 220 * transition / 10 - 22, 0);
            }
        }
        if (nextState == 2) {
            Draw.drawHud(g, symbolImage, 1);
        }
    }

    private void releaseVolume() {
        backgroundImage = null;
        if (inGame) {
            panelImage = null;
        }
    }

    /**
     * Left and right move volume by 2 within 0 to 10 and apply it to the player at once. Confirm
     * saves and returns to the menu: a volume above 0 starts music outside a game, while 0 stops
     * and releases it.
     */
    private void handleVolumeKey(int key) {
        if (transition == TRANSITION_FRAMES) {
            switch (key) {
                case 4: // left - decrease
                    if (volume > 0) {
                        volume -= 2;
                        sound.setVolume(volume);
                    }
                    break;
                case 6: // right - increase
                    if (volume < 10) {
                        volume += 2;
                        sound.setVolume(volume);
                    }
                    break;
                case 10: // confirm - save and back
                    if (volume > 0) {
                        if (!inGame && !musicOn) {
                            musicOn = true;
                            sound.play(0);
                            sound.seek(0L);
                            sound.loop(-1);
                        }
                    } else {
                        musicOn = false;
                        sound.pause();
                        sound.release();
                    }
                    saveSettings();
                    nextState = -4;
                    break;
            }
        }
    }

    private void handleVolumeOtherKey(int key) {
    }

    // ===== credits =====

    private void enterCredits() {
        // Same reveal and page keys as the story screen, with a single credits text.
        transition = 1;
        backgroundImage = resources.load("ui_bg2");
        panelImage = resources.load("ui_kuang");
        textBox.setPosition(152, 154);
        textBox.setText("版本: 1.0.0/n中国大陆地区由示例发行商独家发行/nPower by ExampleDev/n版权所有/n 示例工作室 /n(c) 2007 EXAMPLE STUDIO");
        textBox.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        pageIndex = 0;
    }

    private void updateCredits() {
        if (transition > 0 && transition < TRANSITION_FRAMES) {
            transition++;
        }
    }

    private void drawCredits(Graphics g) {
        g.setClip(0, 220 - 220 * transition / 10, 176, 220 * transition / 10);
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        for (int i = 0; i < 220 / backgroundImage.getHeight() + 1; i++) {
            g.drawImage(backgroundImage, 0, backgroundImage.getHeight() * i, 0);
        }
        byte scanlineShift = 0;
        if (frameCounter % 6 < 3) {
            scanlineShift = 0;
        } else {
            scanlineShift = 1;
        }
        for (int i = 0; i < 110; i++) {
            g.setColor(744305);
            g.drawLine(0, i * 2 + scanlineShift, 176, i * 2 + scanlineShift);
        }
        textBox.draw(g, 12, 37, 10079487, -1, pageIndex, -1, 0, 0, 0, false, false);
        drawTiledStrips(g, panelImage, 0, 220 - 220 * transition / 10);
        g.setClip(0, 204, 176, 16);
        g.setColor(16777215);
        g.drawString((pageIndex + 1) + " / " + textBox.getCount(), 88, 204, 17);
        for (int i = Math.abs(4 - (frameCounter & 7)); i < 9 - Math.abs(4 - (frameCounter & 7)); i++) {
            g.drawLine(52, 210, 58, 206 + i);
            g.drawLine(124, 210, 118, 206 + i);
        }
        if (transition == TRANSITION_FRAMES) {
            g.setClip(0, 0, 176, 16);
            // Header from textImage row 6 (96 / 16).
            g.drawImage(textImage, 88, -96, 17);
        } else {
            g.setClip(0, 220 - 220 * transition / 10 - 22, 176, 220 * transition / 10 + 22);
            for (int i = 0; i < 5; i++) {
                g.drawImage(storyTileImage, i * 42, 220 - 220 * transition / 10 - 22, 0);
            }
        }
        if (nextState == -8) {
            Draw.drawHud(g, symbolImage, 2);
        }
    }

    private void releaseCredits() {
        backgroundImage = null;
        if (inGame) {
            panelImage = null;
        }
    }

    private void handleCreditsKey(int key) {
        if (transition == TRANSITION_FRAMES) {
            switch (key) {
                case 3: // back
                    nextState = -4;
                    break;
                case 4: // previous page
                    pageIndex = (pageIndex + (textBox.getCount() - 1)) % textBox.getCount();
                    break;
                case 6: // next page
                    pageIndex = (pageIndex + 1) % textBox.getCount();
                    break;
            }
        }
    }

    private void handleCreditsOtherKey(int key) {
    }

    // ===== records =====

    private void enterRecords() {
        // Opens the records view on the table editSet points to, with no dialog and name entry at
        // its first column.
        dialogState = 0;
        nameLength = 1;
        charSelect = 0;
        transition = 1;
        backgroundImage = resources.load("ui_bg2");
        panelImage = resources.load("ui_kuang");
        trophyImage = resources.load("jiangbei");
    }

    private void updateRecords() {
        if (transition > 0 && transition < TRANSITION_FRAMES) {
            transition++;
        }
    }

    private void drawRecords(Graphics g) {
        // yOff is the top of the revealed area, moving from 198 up to 0 as transition goes from 1
        // to 10.
        int yOff = 220 - 220 * transition / 10;
        g.setClip(0, yOff, 176, 220 * transition / 10);
        for (int i = 0; i < 220 / backgroundImage.getHeight() + 1; i++) {
            g.drawImage(backgroundImage, 0, backgroundImage.getHeight() * i, 0);
        }
        byte scanlineShift = 0;
        if (frameCounter % 6 < 3) {
            scanlineShift = 0;
        } else {
            scanlineShift = 1;
        }
        for (int i = 0; i < 110; i++) {
            g.setColor(744305);
            g.drawLine(0, i * 2 + scanlineShift, 176, i * 2 + scanlineShift);
        }
        int[] times;
        String[] names;
        // editSet 0 shows timeLimits with playerNames, and 1 shows the Alt arrays.
        if (editSet == 0) {
            times = timeLimits;
            names = playerNames;
        } else {
            times = timeLimitsAlt;
            names = playerNamesAlt;
        }
        int baseY = 70;
        g.setColor(10278120);
        g.fillRect(0, baseY - 24, 176, 2);
        g.fillRect(0, baseY + 96, 176, 2);
        g.setColor(2904419);
        g.fillRect(0, baseY - 22, 176, 118);
        g.setColor(16777215);
        for (int i = 0; i < 5; ++i) {
            // Five rows, 20 px apart from y 70: the rank left-anchored at x 30, the value
            // right-anchored at x 103 (anchor 24, TOP | RIGHT), and the name from x 118.
            g.drawString((i + 1 + ""), 30, i * 20 + baseY, 20);
            g.drawString((times[i] + ""), 88 + 15, i * 20 + baseY, 24);
            g.drawString(names[i], 88 + 30, i * 20 + baseY, 20);
        }
        // While a name is being edited, the pending character is drawn at column nameLength, at x
        // 109 + 9 * nameLength, underlined on even frames.
        if (editIndex > -1) {
            if (frameCounter % 2 == 0) {
                g.drawLine(88 + 21 + nameLength * 9, editIndex * 20 + baseY + 16,
                        88 + 30 + nameLength * 9, editIndex * 20 + baseY + 16);
            }
            g.drawString(GameData.keyChars[charSelect] + "", 88 + 21 + nameLength * 9, editIndex * 20 + baseY, 0);
        }
        g.drawImage(trophyImage, 88, baseY - 40, 17);
        drawTiledStrips(g, panelImage, 0,yOff);
        g.setClip(0, 0, 176, 220);
        if (editIndex < 0) {
            // Table page counter and arrows appear only when not editing, since left and right
            // then edit the name.
            g.drawString((editSet + 1) + " / 2", 88, 204, 17);
            for (int i = Math.abs(4 - (frameCounter & 7)); i < 9 - Math.abs(4 - (frameCounter & 7)); i++) {
                g.drawLine(52, 210, 58, 206 + i);
                g.drawLine(124, 210, 118, 206 + i);
            }
        }
        if (transition == TRANSITION_FRAMES) {
            if (editSet == 0) {
                g.setClip(28, 0, 120, 16);
                // Header from textImage row 1 for table 0 and row 13 (208 / 16) for table 1.
                g.drawImage(textImage, 28, -16, 0);
            } else {
                g.setClip(28, 0, 120, 16);
                g.drawImage(textImage, 28, -208, 0);
            }
        } else {
            g.setClip(0, yOff-22, 176, 220 * transition / 10 + 22);
            for (int i = 0; i < 5; i++) {
                g.drawImage(storyTileImage, i * 42, yOff-22, 0);
            }
        }
        if (dialogState != 0) {
            int boxX = 18;
            // Confirmation box for a typed name; the bar marks the highlighted entry, at y 94 for
            // confirm and y 114 for return.
            drawBackdrop(g, boxX, 85, 140, 50);
            g.setColor(11723519);
            if (dialogState == 1) {
                g.fillRect(boxX + 3, 94, 136, 15);
            } else {
                g.fillRect(boxX + 3, 114, 136, 15);
            }
            Draw.drawText(g, "确定", 88, 96, 17, 16777215, 0);
            Draw.drawText(g, "返回", 88, 116, 17, 16777215, 0);
            Draw.drawHud(g, symbolImage, 1);
            Draw.drawHud(g, symbolImage, 2);
        }
        if (nextState == -9) {
            if (editIndex < 0) {
                Draw.drawHud(g, symbolImage, 2);
            } else {
                Draw.drawHud(g, symbolImage, 1);
            }
        }
    }

    private void releaseRecords() {
        backgroundImage = null;
        if (inGame) {
            panelImage = null;
        }
        trophyImage = null;
    }

    /**
     * Keys count once the reveal is complete. They drive three modes: the confirmation dialog,
     * name entry while editIndex is set, and otherwise switching tables or leaving.
     */
    private void handleRecordsKey(int key) {
        if (transition == TRANSITION_FRAMES) {
            if (editIndex > -1) {
                if (dialogState != 0) {
                    switch (key) {
                        case 2:
                        case 8:
                        case 50:
                        case 56:
                            // Up, down and key codes 50 and 56 toggle between the two dialog
                            // entries.
                            if (dialogState == 1) {
                                dialogState = 2;
                            } else {
                                dialogState = 1;
                            }
                            break;
                        case 3:
                            dialogState = 0;
                            if (editSet == 1) {
                                // Cancelling drops the character key 10 appended, leaving
                                // nameLength - 1 characters, and returns to typing.
                                playerNamesAlt[editIndex] = playerNamesAlt[editIndex].substring(0, nameLength - 1);
                            } else {
                                playerNames[editIndex] = playerNames[editIndex].substring(0, nameLength - 1);
                            }
                            break;
                        case 10:
                            if (dialogState == 1) {
                                // Confirm saves both tables, copies the row's value and name into
                                // scoreValue and currentName, ends editing and returns to the top
                                // menu with item 4 highlighted.
                                saveSettings();
                                if (editSet == 1) {
                                    scoreValue = timeLimitsAlt[editIndex];
                                    currentName = playerNamesAlt[editIndex];
                                } else {
                                    scoreValue = timeLimits[editIndex];
                                    currentName = playerNames[editIndex];
                                }
                                editIndex = -1;
                                menuRow = 0;
                                menuAction = 0;
                                menuTimer = MENU_SLIDE_FRAMES;
                                menuIndex = 4;
                                nextState = -4;
                            } else {
                                dialogState = 0;
                                if (editSet == 1) {
                                    playerNamesAlt[editIndex] = playerNamesAlt[editIndex].substring(0, nameLength - 1);
                                } else {
                                    playerNames[editIndex] = playerNames[editIndex].substring(0, nameLength - 1);
                                }
                            }
                            break;
                    }
                } else {
                    String[] names;
                    if (editSet == 1) {
                        names = playerNamesAlt;
                    } else {
                        names = playerNames;
                    }
                    switch (key) {
                        case 2:
                            if (charSelect > 0) {
                                charSelect--;
                            }
                            break;
                        case 4:
                            // Deletes the last typed character: for the name AB, nameLength goes
                            // from 3 to 2 and the name becomes A.
                            if (nameLength > 1) {
                                nameLength--;
                                names[editIndex] = names[editIndex].substring(0, nameLength - 1);
                            }
                            charSelect = 0;
                            break;
                        case 5:
                        case 6:
                            // Appends the pending character while fewer than four are typed, then
                            // recounts nameLength from the name and resets the pending character
                            // to index 0.
                            if (nameLength < 5) {
                                names[editIndex] += GameData.keyChars[charSelect];
                                nameLength = (byte) (names[editIndex].length() + 1);
                                charSelect = 0;
                            }
                            break;
                        case 8:
                            if (charSelect < GameData.keyChars.length - 1) {
                                charSelect++;
                            }
                            break;
                        case 50:
                        case 51:
                        case 52:
                        case 53:
                        case 54:
                            // Codes 50 to 54 each own three entries of keyChars starting at (key -
                            // 50) * 3, and repeated presses cycle through them. For code 51 from
                            // charSelect 0, ++charSelect % 3 gives 1, so the index becomes 4, then
                            // 5, then 3.
                            charSelect = (key - 50) * 3 + (++charSelect % 3);
                            break;
                        case 55:
                            // Code 55 owns four entries, 15 to 18. Coming from another group the
                            // remainder can be negative, so the index is raised to 15. From 18,
                            // the next press gives (19 - 15) % 4 = 0, back to 15.
                            charSelect = (key - 50) * 3 + ((++charSelect - (key - 50) * 3) % 4);
                            if (charSelect < (key - 50) * 3) {
                                charSelect = (key - 50) * 3;
                            }
                            break;
                        case 56:
                            // Code 56 owns three entries from 19, and code 57 four entries from
                            // 22; each is clamped to its first entry when arriving from another
                            // group.
                            charSelect = (key - 50) * 3 + 1 + ((++charSelect - ((key - 50) * 3 + 1)) % 3);
                            if (charSelect < (key - 50) * 3 + 1) {
                                charSelect = (key - 50) * 3 + 1;
                            }
                            break;
                        case 57:
                            charSelect = (key - 50) * 3 + 1 + ((++charSelect - ((key - 50) * 3 + 1)) % 4);
                            if (charSelect < (key - 50) * 3 + 1) {
                                charSelect = (key - 50) * 3 + 1;
                            }
                            break;
                        case 10:
                            // Key 10 appends the pending character without the length check and
                            // opens the dialog with confirm highlighted, so a name can reach five
                            // characters this way.
                            names[editIndex] += GameData.keyChars[charSelect];
                            dialogState = 1;
                            break;
                    }
                }
            } else {
                switch (key) {
                    // Back returns to the top menu with the records item highlighted, set up to
                    // slide in.
                    case 3:
                        menuRow = 0;
                        menuAction = 0;
                        menuTimer = MENU_SLIDE_FRAMES;
                        menuIndex = 4;
                        nextState = -4;
                        break;
                    case 4:
                    case 6:
                    case 52:
                    case 54:
                        // Left, right and codes 52 and 54 flip between the two tables.
                        if (editSet == 1) {
                            editSet = 0;
                        } else {
                            editSet = 1;
                        }
                        break;
                }
            }
        }
    }

    private void handleRecordsOtherKey(int key) {
    }

    // ===== in game =====

    private void enterPlay() {
        // Music always stops on entering play, and the menu map and panel images are dropped. An
        // existing session, as after the pause menu or stage 6, keeps GameLogic's state apart from
        // game.state being set to -1. Otherwise GameLogic is cleared and reset and a new session
        // begins.
        musicOn = false;
        sound.pause();
        sound.release();
        mapImage = null;
        panelImage = null;
        if (inGame) {
            game.state = -1;
        } else {
            game.clear();
            game.reset();
            inGame = true;
        }
    }

    private void updatePlay() {
        game.update();
    }

    private void drawPlay(Graphics g) {
        game.drawOverlay(g);
    }

    private void releasePlay() {
    }

    private void handlePlayKey(int key) {
        game.handleKeyPressed(key);
    }

    private void handlePlayOtherKey(int key) {
        game.handleKeyReleased(key);
    }

    public void enterQuitPrompt() {
        // Opens the confirmation box over the pause menu with no preselected.
        transition = 1;
        textBox.setPosition(144, 130);
        textBox.setText("结束当前游戏？");
        textBox.setFont(font);
        confirmYes = false;
    }

    /**
     * transition grows from 1 to 6 while the box opens, then waits at 6 for a key. A key moves it
     * to 7, and it grows to 13 while the box closes. At 13, yes ends the session and returns to
     * the top menu, and no returns to previousState.
     */
    public void updateQuitPrompt() {
        if (transition > 0 && transition < 6) {
            transition++;
        } else if (transition > 6) {
            transition++;
            if (transition >= 13) {
                transition = 0;
                if (confirmYes) {
                    releasePlay();
                    inGame = false;
                    nextState = -4;
                    menuRow = 0;
                    menuAction = 0;
                    menuTimer = MENU_SLIDE_FRAMES;
                    menuIndex = 1;
                } else {
                    nextState = previousState;
                }
            }
        }
    }

    /**
     * Drops the pause panel, so an out-of-game main menu loads its own; enterMainMenu loads one
     * only when panelImage is null.
     */
    public void releaseFrame() {
        panelImage = null;
    }

    /**
     * Fills a box with a border: three nested outlines when both sides exceed 14 px, one
     * otherwise, and nothing for zero or negative sizes. It ends by clipping to the inner area
     * inset 2 px, which stays in effect for whatever is drawn next.
     */
    public void drawBackdrop(Graphics g, int x, int y, int w, int h) {
        if (w > 14 && h > 14) {
            g.setClip(x, y, w + 1, h + 1);
            g.setColor(31443);
            g.fillRect(x, y, w, h);
            g.setColor(9622015);
            g.drawRect(x, y, w, h);
            g.drawRect(x + 1, y + 1, w - 2, h - 2);
            g.drawRect(x + 2, y + 2, w - 4, h - 4);
        } else if (w > 0 && h > 0) {
            g.setClip(x, y, w + 1, h + 1);
            g.setColor(31443);
            g.fillRect(x, y, w, h);
            g.setColor(9622015);
            g.drawRect(x, y, w, h);
        }
        g.setClip(x + 2, y + 2, w - 4, h - 4);
    }

    /**
     * Draws the pause menu, then a box that grows from its centre line. At transition 3 the box is
     * 72 * 3 / 6 = 36 px tall at y 74 + 18 = 92; while closing, 12 - transition gives the same
     * heights in reverse.
     */
    public void drawConfirmDialog(Graphics g) {
        int boxX = 18;
        int boxY = 74;
        drawMainMenu(g);
        if (transition > 6) {
            drawBackdrop(g, boxX, boxY + (72 - 72 * (12 - transition) / 6) / 2, 140, 72 * (12 - transition) / 6);
        } else {
            drawBackdrop(g, boxX, boxY + (72 - 72 * transition / 6) / 2, 140, 72 * transition / 6);
        }
        textBox.draw(g, 16, boxY + 18, 9622015, -1, 0, -1, 0, 0, 0, false, false);
        g.setColor(11723519);
        if (this.confirmYes) {
            g.fillRect(boxX + 3, 108, 136, 15);
        } else {
            g.fillRect(boxX + 3, 126, 136, 15);
        }
        Draw.drawText(g, "是", 88, 110, 17, 16777215, 3368601);
        Draw.drawText(g, "否", 88, 128, 17, 16777215, 3368601);
        Draw.drawHud(g, symbolImage, 1);
        Draw.drawHud(g, symbolImage, 2);
    }

    /**
     * Keys act only while the box is fully open at transition 6. Up and down toggle the choice,
     * key 3 answers no and closes, and key 10 closes with the current choice.
     */
    public void handleConfirmKey(int key) {
        switch (key) {
            case 2:
            case 8:
                if (transition == 6) {
                    if (confirmYes) {
                        confirmYes = false;
                    } else {
                        confirmYes = true;
                    }
                }
                break;
            case 3:
                if (transition == 6) {
                    confirmYes = false;
                    transition = 7;
                }
                break;
            case 10:
                if (transition == 6) {
                    transition = 7;
                }
                break;
        }
    }

    public void handleConfirmOtherKey(int key) {
    }

    private void enterExit() {
    }

    /**
     * Runs on the first frame of state -7: it stops sound, ends the loop after this frame and asks
     * the MIDlet to destroy itself.
     */
    private void exitApp() {
        sound.pause();
        sound.release();
        release();
        stop();
        midlet.destroyApp(true);
    }

    private void drawBlank(Graphics g) {
    }

    private void leaveExit() {
    }
}
