/*
 * Runs a MIDP game screen. start binds the canvas to the display and launches a thread whose run
 * loop paces frames of frameTime milliseconds. Each frame feeds queued key actions to handleInput,
 * ticks updateCurrentState and requests repaints, and paint draws through renderState. States are
 * integer codes switched by changeState, and the built-in flow goes from -1 (or the language
 * screen 1001) to the menu 1002, the logo and loading screen 1000, and then state 0 or the demo
 * end screen 1004. Key callbacks only set shared action fields that the loop consumes, and while
 * the ResourceManager's isSequential flag is on, the loop drives resource loading instead of the
 * state. Settings and progress persist in record store "B", and a record cache persists in store
 * "A".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class GameCanvasScreen extends Canvas implements Runnable {
    /**
     * Monitor that awaitVisible waits on, in 100 ms slices, while the screen is hidden.
     */
    private final Object lock;
    public SaveState saveState;
    /**
     * Collects the keys typed after '#' while cheatMode is set; handleCheat runs once it holds
     * four characters.
     */
    private StringBuffer cheatBuffer;
    private boolean cheatMode;
    public static Localization localization;
    public static Game game = null;
    public boolean paused;
    /**
     * Target frame length in milliseconds, set to 150 by initGame before the loop thread starts;
     * it must stay above zero because run takes times modulo it and several steps divide by it.
     */
    public long frameTime;
    public static MIDlet midlet;
    /**
     * Holds two values in turn: the time the current frame's work started, and, once the sleep is
     * known, the time the thread expects to wake, so the next pass can measure how late it woke.
     */
    private long lastTick;
    /**
     * Milliseconds of lag owed: oversleep and shortfalls below the 10 ms minimum sleep are added,
     * and computeSleep repays part of it each frame.
     */
    private int accumulatedTime;
    private boolean running;
    /**
     * True while paint runs; the loop waits up to three half frames for it to clear before
     * starting the next frame.
     */
    private boolean painting;
    public ResourceManager engine;
    /**
     * Frame counter for the menu and the loading screen; updateLoading picks its steps from this
     * value.
     */
    public int animTime;
    public boolean showMoreGamesPage;
    public int subState;
    /**
     * Set by showNotify and cleared to 0 by pauseGame; awaitVisible polls it to know when the
     * screen is back.
     */
    public long lastShownTime;
    /**
     * Set when the screen is hidden; a positive value makes the next awaitVisible block until the
     * screen is shown.
     */
    public long hiddenTime;
    /**
     * Long.MAX_VALUE means no deadline; awaitVisible sets one second after the screen is shown
     * again, but only when currentState is 8.
     */
    public long deadline;
    public String version;
    public String loadingText;
    public String textCloseConfirm;
    public boolean cheatsAllowed;
    public boolean demoMode;
    public boolean moreGamesEnable;
    public String strMoreGamesItem;
    public String strMoreGamesURL;
    public boolean exitAppAfterConnect;
    /**
     * Remaining demo time in milliseconds; paint shows it as m:ss, and run sends the game to the
     * end screen once it is zero or below.
     */
    public long demoTimeLeft;
    /**
     * Placement of the demo timer: 0 is top left, 1 is top centre, and any other value is top
     * right.
     */
    public byte alignTextTop;
    private String[] demoTexts;
    public int screenWidth;
    public int screenHeight;
    public boolean needsRepaint;
    public Font smallFont;
    public Font mediumFont;
    public int fontHeight;
    /**
     * Actions are the codes mapKey returns, with -1 meaning none; pressedAction and releasedAction
     * are one-shot events cleared by the loop, while heldAction stays set from a press until the
     * matching release.
     */
    public int pressedAction;
    public int releasedAction;
    public int heldAction;
    /**
     * Set once a held key has gone a frame without a new event, so later frames keep calling
     * handleInput as repeats.
     */
    private boolean actionHeld;
    /**
     * Label selectors read by drawSoftKeys; -1 or any value it does not list draws no label.
     */
    public int leftSoftKey;
    public int rightSoftKey;
    public boolean digitsAsArrows;
    /**
     * previousState holds -2 while changeState is switching, and renderState switches on it
     * instead of currentState, so a paint in the middle of a switch draws nothing.
     */
    public int currentState;
    public int previousState;
    public TextResource demoInfo;
    public Image menuImage;
    public String[] wrappedText;
    public ScrollTextBox demoTextBox;
    public ScrollTextBox moreGamesTextBox;
    /**
     * Index into demoTexts for the end screen; when it is not 0, the end screen's keys open the
     * demo URL or exit.
     */
    public int launchMode;
    /**
     * Last mode passed to playTrack or playTrackOnShow; resumeGame replays this mode.
     */
    private int currentMode;
    public static boolean musicOn = false;
    private boolean resumeRequested;
    /**
     * In-memory copy of the records for store "A"; entry i corresponds to record id i + 1.
     */
    public byte[][] recordCache;
    public byte[] languageData;
    public byte[] progressData;
    public byte[] guidData;
    /**
     * True until loadSave reads every field of store "B"; it decides whether the language screen
     * is offered and whether saveGame rewrites record 3.
     */
    public static boolean newSave;
    public boolean platformOpened;

    /**
     * Creates the shared Game on the first call and returns that same instance afterwards.
     */
    public static final Game getGame() {
        if (game == null) {
            game = new Game();
        }
        return game;
    }

    /**
     * The deadline starts at Long.MAX_VALUE, meaning none is set, and digit keys act as arrows
     * until a state turns that off.
     */
    public GameCanvasScreen() {
        this.lock = new Object();
        this.cheatBuffer = new StringBuffer(4);
        this.deadline = Long.MAX_VALUE;
        this.exitAppAfterConnect = true;
        this.alignTextTop = 0;
        this.digitsAsArrows = true;
        this.launchMode = 0;
        this.resumeRequested = false;
        this.running = false;
        this.engine = ResourceManager.getInstance();
    }

    public final MIDlet getMidlet() {
        return midlet;
    }

    /**
     * The first call stores the MIDlet before initGame, which hands it to Localization, then makes
     * the canvas current and starts the loop thread; later calls only resume. A RuntimeException
     * is dropped, and if it comes before running is set, a later call retries the whole setup.
     */
    public final void start(MIDlet mid) {
        try {
            if (!this.running) {
                midlet = mid;
                initGame();
                Display.getDisplay(mid).setCurrent(this);
                this.running = true;
                this.paused = false;
                this.painting = false;
                new Thread(this).start();
            } else {
                resumeGame();
            }
        } catch (RuntimeException e) {
        }
    }

    /**
     * Subclass hook: setMusic plays track 0 only while it returns true, and resumeGame replays
     * music only while it returns false.
     */
    public abstract boolean isReadyToRun();

    /**
     * Does nothing if already paused; otherwise records the hide time and clears lastShownTime so
     * the loop's awaitVisible blocks until showNotify, then clears the deadline and stops sound.
     */
    public void pauseGame() {
        if (!this.paused) {
            this.paused = true;
            new StringBuffer().append("hideNotify ").append(System.currentTimeMillis()).toString();
            this.hiddenTime = System.currentTimeMillis();
            this.lastShownTime = 0L;
            this.deadline = Long.MAX_VALUE;
            SoundPlayer.stop();
        }
    }

    /**
     * Unpauses and discards any input gathered while hidden. Music restarts only when isReadyToRun
     * is false, music is on, the last track came from playTrackOnShow, and no resource loading is
     * under way.
     */
    public final void resumeGame() {
        if (!isReadyToRun() && GameCanvasScreen.musicOn && this.resumeRequested && !this.engine.loading) {
            new StringBuffer().append("showNotify").append(System.currentTimeMillis()).toString();
            playTrackOnShow(this.currentMode);
        }
        this.paused = false;
        this.needsRepaint = true;
        this.pressedAction = -1;
        this.releasedAction = -1;
        this.heldAction = -1;
        this.actionHeld = false;
    }

    /**
     * Drops pending and held input as resumeGame does, without touching music or pause.
     */
    public final void clearInputQueue() {
        this.pressedAction = -1;
        this.releasedAction = -1;
        this.heldAction = -1;
        this.actionHeld = false;
    }

    /**
     * Runs the onStopGame hook first, then clears running, so run leaves its loop at the end of
     * the current pass and calls notifyDestroyed.
     */
    public final void stopGame() {
        onStopGame();
        this.running = false;
    }

    /**
     * Empty hook for subclasses, called by stopGame before the loop is told to stop.
     */
    public void onStopGame() {
    }

    public final void hideNotify() {
        pauseGame();
    }

    /**
     * lastShownTime is set before resumeGame so that awaitVisible, which polls it on the loop
     * thread, lets frames continue.
     */
    public final void showNotify() {
        this.lastShownTime = System.currentTimeMillis();
        resumeGame();
    }

    /**
     * Frame loop on its own thread. Each pass blocks while the screen is hidden, measures how late
     * it woke, handles input, advances the state or the sequential loader, repaints, and then
     * sleeps for what is left of the frame. Exceptions inside a pass are dropped so the loop keeps
     * going.
     */
    public final void run() {
        int delayedFrames = 0;
        try {
            while (this.running) {
                try {
                    // while a paint is in progress, wait up to three half frames
                    if (!this.painting || delayedFrames >= 3) {
                        awaitVisible();
                        // Here lastTick is the expected wake time set at the end of the previous
                        // pass, so this gives the oversleep. The modulo stops a long stall from
                        // counting as more than one frame. Example: waking 20 ms late at frameTime
                        // 150 adds 20 to the lag.
                        if (this.lastTick > 0) {
                            this.lastTick = System.currentTimeMillis() - this.lastTick;
                            this.lastTick %= this.frameTime;
                        }
                        this.accumulatedTime = (int) (this.accumulatedTime + this.lastTick);
                        // Marks the start of this frame's work for the measurement after the
                        // update.
                        this.lastTick = System.currentTimeMillis();
                        delayedFrames = 0;
                        // A release clears heldAction, so the repeat flag is reset before the next
                        // press.
                        if (this.heldAction == -1) {
                            this.actionHeld = false;
                        }
                        if (!this.engine.isSequential) {
                            // The first branch takes a new press or release, or a key already
                            // repeating. The second takes a key still held with no new event,
                            // which is its first repeat, and the flag sends later frames to the
                            // first branch. The handlers here read only pressedAction, which is -1
                            // on repeat calls.
                            if ((this.actionHeld && this.heldAction != -1) || this.pressedAction != -1 || this.releasedAction != -1) {
                                if (!this.paused) {
                                    handleInput();
                                }
                                // Events are cleared even while paused, so keys pressed during a
                                // pause are dropped and never replayed.
                                this.pressedAction = -1;
                                this.releasedAction = -1;
                            } else if (this.heldAction != -1) {
                                this.actionHeld = true;
                                if (!this.paused) {
                                    handleInput();
                                }
                            }
                            // handleInput can enter state 1000, whose enterLogoState turns
                            // sequential loading on, so the flag is checked again before ticking.
                            if (!this.paused && !this.engine.isSequential) {
                                updateCurrentState();
                            }
                            if (this.needsRepaint) {
                                this.needsRepaint = false;
                                repaint();
                            }
                        } else if (!this.paused) {
                            this.pressedAction = -1;
                            this.releasedAction = -1;
                            if (!this.engine.loading) {
                                this.engine.isSequential = false;
                                onReset();
                                this.subState = 0;
                            } else {
                                this.engine.loadNext();
                            }
                            repaint();
                        } else {
                            this.pressedAction = -1;
                            this.releasedAction = -1;
                        }
                        // Work time of this frame, kept under one frame. Example: work that took
                        // 40 ms at frameTime 150 leaves 110 ms to sleep before any lag repayment.
                        this.lastTick = System.currentTimeMillis() - this.lastTick;
                        this.lastTick %= this.frameTime;
                        long delayMs = computeSleep(this.frameTime - this.lastTick);
                        // Stores the expected wake time for the lateness check at the top of the
                        // next pass.
                        this.lastTick = System.currentTimeMillis() + delayMs;
                        // When the demo time has run out, the game goes to the end screen with
                        // launchMode 2, unless it is already there or on the loading screen.
                        if (this.demoMode && this.demoTimeLeft <= 0 && this.currentState != 1004 && this.currentState != 1000) {
                            this.launchMode = 2;
                            changeState(1004);
                        }
                        Thread.sleep(delayMs);
                    } else {
                        // A paint is still in progress: the loop waits half a frame (75 ms at 150)
                        // and counts it; after three waits the frame runs anyway.
                        delayedFrames++;
                        Thread.sleep(this.frameTime / 2);
                    }
                } catch (InterruptedException e) {
                } catch (RuntimeException e2) {
                }
            }
        } catch (Exception e3) {
        }
        // Reached once running is false, whether through stopGame or the end screen's exit keys,
        // or when an exception escapes the loop.
        midlet.notifyDestroyed();
    }

    // sleeps at least 10 ms and pays back accumulated lag by up to a fifth of a frame
    private long computeSleep(long remaining) {
        long sleep;
        // With less than 10 ms left, the thread still sleeps 10 and books the overrun as lag.
        // Example: remaining 4 gives a sleep of 10 and adds 6 to accumulatedTime.
        if (remaining < 10) {
            this.accumulatedTime = (int) (this.accumulatedTime + (10 - remaining));
            return 10L;
        }
        long deficit = this.accumulatedTime;
        // Repayment is capped at a fifth of a frame. Example at frameTime 150 with remaining 110
        // and 50 ms owed: the cap is 30, the sleep is 80, and 20 stays owed.
        if (deficit > this.frameTime / 5) {
            deficit = this.frameTime / 5;
        }
        // If repaying would push the sleep under 10 ms, only the part above 10 is repaid. Example:
        // remaining 35 with 30 owed gives a sleep of 10 and repays 25.
        if (remaining - deficit < 10) {
            deficit = remaining - 10;
            sleep = 10;
        } else {
            sleep = remaining - deficit;
        }
        this.accumulatedTime = (int) (this.accumulatedTime - deficit);
        return sleep;
    }

    /**
     * Order matters: the save arrays are allocated before loadSave fills them or writes them to a
     * new store, and changeState(-1) comes last because its update step reads languageData and
     * newSave.
     */
    public final void initGame() {
        // 150 ms per frame, about 6.7 frames per second; the loop timing and the loading screen's
        // one-second tail both scale from it.
        this.frameTime = 150L;
        setFullScreenMode(true);
        this.screenWidth = getWidth();
        this.screenHeight = getHeight();
        this.needsRepaint = true;
        this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        // Line height of the small font, which paint sets on every Graphics before drawing.
        this.fontHeight = this.smallFont.getHeight();
        this.pressedAction = -1;
        this.releasedAction = -1;
        this.heldAction = -1;
        this.actionHeld = false;
        this.leftSoftKey = -1;
        this.rightSoftKey = -1;
        this.saveState = new SaveState();
        localization = new Localization(getClass());
        localization.midlet = midlet;
        allocateSaveData();
        loadSave();
        localization.initLanguages();
        changeState(-1);
    }

    /**
     * Draws the current state, or the overlay hook while sequential loading is on, and then the
     * demo timer. The screen size is re-read on every paint. The painting flag brackets the work
     * so the loop can hold off; a RuntimeException is dropped, and any other throwable clears the
     * flag before it is rethrown.
     */
    public final void paint(Graphics g) {
        try {
            this.painting = true;
            setFullScreenMode(true);
            this.screenWidth = getWidth();
            this.screenHeight = getHeight();
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            g.setFont(this.smallFont);
            if (!this.engine.isSequential) {
                renderState(g);
            } else {
                renderOverlay(g);
                // Keeps needsRepaint set so the first normal frame after loading repaints the
                // state.
                this.needsRepaint = true;
            }
            // The timer is drawn in every state except the loading screen, in red, as minutes and
            // two-digit seconds. Example: 65000 ms left gives 1:05.
            if (this.demoMode && this.currentState != 1000) {
                g.setColor(16711680);
                long seconds = (this.demoTimeLeft / 1000) % 60;
                String secStr = "";
                String paddedSec;
                if (seconds < 10) {
                    paddedSec = new StringBuffer().append(secStr).append("0").append(seconds).toString();
                } else {
                    paddedSec = new StringBuffer().append(secStr).append(seconds).toString();
                }
                String timerText = new StringBuffer().append(this.demoTimeLeft / 1000 / 60).append(":").append(paddedSec).toString();
                // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, each one pixel below the top; the
                // centred case uses anchor 17, TOP|HCENTER.
                if (this.alignTextTop == 0) {
                    g.drawString(timerText, 2, 1, 20);
                } else if (this.alignTextTop == 1) {
                    ByteUtils.drawStringAligned(g, timerText, this.screenWidth / 2, 1, 17, -1);
                } else {
                    g.drawString(timerText, this.screenWidth - 4, 1, 24);
                }
            }
        } catch (RuntimeException e) {
        } catch (Throwable th) {
            this.painting = false;
            throw th;
        }
        this.painting = false;
    }

    public final void setSoftKeys(int left, int right) {
        this.leftSoftKey = left;
        this.rightSoftKey = right;
    }

    /**
     * Accepts only codes that start with "45". The rest must parse as an integer from 1 to 8 and
     * selects preset save n - 1. Example: "4503" loads preset 2. A non-number is ignored, and a
     * wrong prefix is only traced.
     */
    public final void handleCheat(String code) {
        if (code.charAt(0) == '4' && code.charAt(1) == '5') {
            int saveIdx;
            try {
                saveIdx = Integer.parseInt(code.substring(2));
            } catch (Exception e) {
                return;
            }
            if (DebugFlags.traceEnabled) {
                System.out.println(new StringBuffer().append("Load save chet activated : ").append(saveIdx).toString());
            }
            if (saveIdx > 0 && saveIdx <= 8) {
                this.saveState.loadPresetSave(saveIdx - 1);
            }
            return;
        }
        if (DebugFlags.traceEnabled) {
            System.out.println(new StringBuffer().append("wrong cheat ").append(code).toString());
        }
    }

    /**
     * Negative key codes are made positive before both the cheat check and mapKey.
     */
    public final void keyPressed(int code) {
        if (code < 0) {
            code = -code;
        }
        // '#' starts a four-character cheat code
        if (this.cheatsAllowed) {
            // In cheat mode every press is swallowed as a character; the raw key code becomes the
            // char, so the digit keys give '0' to '9'.
            if (this.cheatMode) {
                this.cheatBuffer.append((char) code);
                if (DebugFlags.traceEnabled) {
                    System.out.println(new StringBuffer().append("cheat append ").append((char) code).toString());
                }
                if (this.cheatBuffer.length() == 4) {
                    handleCheat(this.cheatBuffer.toString());
                    this.cheatBuffer.setLength(0);
                    this.cheatMode = false;
                }
                return;
            }
            if (code == Canvas.KEY_POUND) {
                this.cheatMode = true;
                if (DebugFlags.traceEnabled) {
                    System.out.println("cheat begin");
                }
                return;
            }
        }
        try {
            int pkey = mapKey(code);
            // An unmapped key (action 0) does not overwrite an action that is still waiting to be
            // handled.
            if (this.pressedAction == -1 || pkey != 0) {
                this.pressedAction = pkey;
                this.heldAction = pkey;
            }
        } catch (RuntimeException e) {
        }
    }

    /**
     * Mirrors keyPressed: queues the release and clears heldAction only when the same action is
     * held, so releasing another key leaves a hold running.
     */
    public final void keyReleased(int code) {
        if (code < 0) {
            code = -code;
        }
        try {
            int pkey = mapKey(code);
            if (this.releasedAction == -1 || pkey != 0) {
                this.releasedAction = pkey;
                if (this.heldAction == pkey) {
                    this.heldAction = -1;
                }
            }
        } catch (RuntimeException e) {
        }
    }

    /**
     * Turns a non-negative key code into an action: 21 gives 1 and 22 gives 2. The switch codes
     * and numpad 2, 4, 6, 8 and 5 give 3 to 7, star gives 8, pound gives 9, other digits give 10
     * to 19, and anything else gives 0. With digitsAsArrows off, every digit gives 10 plus its
     * value. Example: KEY_NUM5 gives 7 in arrow mode, otherwise 15.
     */
    private int mapKey(int code) {
        if (code == 21 || code == -9999) {
            return 1;
        }
        if (code == 22 || code == -9999) {
            return 2;
        }
        int pkey;
        switch (code) {
            case 1:
            case Canvas.KEY_NUM2:
                pkey = 3;
                break;
            case 2:
            case Canvas.KEY_NUM4:
                pkey = 5;
                break;
            case 5:
            case Canvas.KEY_NUM6:
                pkey = 6;
                break;
            case 6:
            case Canvas.KEY_NUM8:
                pkey = 4;
                break;
            case 20:
            case Canvas.KEY_NUM5:
                pkey = 7;
                break;
            default:
                pkey = 0;
                break;
        }
        if (pkey == 0) {
            if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
                pkey = (code - Canvas.KEY_NUM0) + 10;
            } else if (code == Canvas.KEY_STAR) {
                pkey = 8;
            } else if (code == Canvas.KEY_POUND) {
                pkey = 9;
            }
        }
        int ckey = pkey;
        if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
            ckey = (code - Canvas.KEY_NUM0) + 10;
        } else if (code == Canvas.KEY_STAR) {
            ckey = 8;
        } else if (code == Canvas.KEY_POUND) {
            ckey = 9;
        }
        if (this.digitsAsArrows) {
            return pkey;
        }
        return ckey;
    }

    /**
     * leaveState sees the old currentState, garbage is collected between screens, and then
     * enterState sees the new one. previousState stays -2 throughout so a paint in between draws
     * nothing, and a repaint is requested once the switch is done.
     */
    public final void changeState(int state) {
        this.previousState = -2;
        leaveState();
        System.gc();
        this.currentState = state;
        enterState();
        this.previousState = state;
        this.needsRepaint = true;
    }

    /**
     * Only codes 1000, 1002 and 1004 have setup here; -1, 0, 1001, 1003 and any other code have
     * none. The method is not final, so subclasses can extend the set.
     */
    public void enterState() {
        switch (this.currentState) {
            case 1000:
                enterLogoState();
                return;
            case 1002:
                enterMenuState();
                return;
            case 1004:
                enterGameState();
                return;
            default:
                return;
        }
    }

    /**
     * Routes input by current state; only 1000, 1002 and 1004 react.
     */
    public void handleInput() {
        switch (this.currentState) {
            case 1000:
                handleInputPressed();
                return;
            case 1001:
            case 1003:
            default:
                return;
            case 1002:
                handleMenuInput();
                return;
            case 1004:
                handleGameInput();
                return;
        }
    }

    /**
     * Target of the initial state once the language step is settled: the menu.
     */
    public final int getStartState() {
        return 1002;
    }

    /**
     * Called once per unpaused frame while sequential loading is off.
     */
    public void updateCurrentState() {
        switch (this.currentState) {
            // Initial state. The language screen (1001) appears only on a fresh save with more
            // than one language. Otherwise the stored language from languageData[0] is used and the
            // game goes straight to the start state.
            case -1:
                if (newSave && Localization.validLangCount > 1) {
                    changeState(1001);
                    return;
                } else {
                    Localization.langSelected = this.languageData[0];
                    localization.loadAll();
                    changeState(getStartState());
                    return;
                }
            case 1000:
                updateLoading();
                return;
            case 1001:
            case 1003:
            default:
                return;
            case 1002:
                tickMenu();
                return;
            case 1004:
                tickGame();
                return;
        }
    }

    /**
     * Switches on previousState, so nothing is drawn while changeState is between leave and enter;
     * state -1 shows a plain white screen.
     */
    public void renderState(Graphics g) {
        switch (this.previousState) {
            case -1:
                g.setColor(16777215);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                return;
            case 1000:
                drawLoading(g);
                return;
            case 1002:
                drawMenu(g);
                return;
            case 1004:
                drawGame(g);
                return;
            default:
                return;
        }
    }

    /**
     * Hook run once, on the loop thread, when sequential loading finishes.
     */
    public void onReset() {
    }

    /**
     * Hook painted instead of the state while sequential loading is on.
     */
    public void renderOverlay(Graphics g) {
    }

    public void leaveState() {
        switch (this.currentState) {
            case 1000:
                leaveLoading();
                return;
            case 1002:
                leaveMenu();
                return;
            case 1004:
                leaveGame();
                return;
            default:
                return;
        }
    }

    /**
     * Sets up the logo and loading screen. Loader slots 1, 2 and 7 get frame, sprite and text
     * loaders, and resources 2 and 3 of "logo_d" are requested. Sequential loading is then
     * switched on, so the run loop calls loadNext each frame instead of ticking this state.
     * updateLoading later reads resource 2 as text, and drawLoading draws sprite 3. Any exception
     * is dropped.
     */
    public final void enterLogoState() {
        this.animTime = 0;
        try {
            this.engine.timeSliceMs = 10;
            Loader[] loaders = new Loader[8];
            loaders[1] = new FrameSet();
            loaders[2] = new SpriteImage();
            loaders[7] = new TextResource();
            this.engine.loaders = loaders;
            this.engine.loadDescriptor("logo_d");
            this.engine.request(2);
            this.engine.request(3);
            this.engine.isSequential = true;
            this.engine.cacheEnabled = false;
            this.engine.loadResourcesFrom("logo_r");
        } catch (Exception e) {
        }
    }

    /**
     * Any action other than 0 skips ahead. During frames 2 to 34 it jumps to 35, where the next
     * update stops the music. After 35 it jumps to the final step, so the next update leaves the
     * screen. On frames 0, 1 and exactly 35 a key does nothing.
     */
    public final void handleInputPressed() {
        new StringBuffer().append("inputPressed:").append(this.pressedAction).toString();
        if (this.pressedAction != -1 && this.pressedAction != 0) {
            switch (this.pressedAction) {
                case 20:
                    return;
                default:
                    if (this.animTime > 1 && this.animTime < 35) {
                        this.animTime = 35;
                        return;
                    } else if (this.animTime > 35) {
                        this.animTime = (int) (35 + (1000 / this.frameTime));
                        return;
                    } else {
                        return;
                    }
            }
        }
    }

    /**
     * Steps by animTime, one per frame. At 0 it starts track 1 and takes the loading and
     * exit-confirm texts from resource 2. At 1 it reads the JAD properties. At 35 it stops the
     * music. From 35 + 1000 / frameTime (41 at 150 ms, about a second later), it moves to 1004 in
     * demo mode and to 0 otherwise. Exceptions are dropped, but animTime still advances.
     */
    public final void updateLoading() {
        try {
            if (this.animTime == 0) {
                playTrack(1);
                String[] sourceLabels = ((TextResource) this.engine.getResource(2)).texts;
                this.loadingText = sourceLabels[0];
                this.textCloseConfirm = sourceLabels[1];
                new StringBuffer().append("strLoading:").append(this.loadingText).toString();
                new StringBuffer().append("strExitConfirm:").append(this.textCloseConfirm).toString();
            } else if (this.animTime == 1) {
                this.version = midlet.getAppProperty("MIDlet-Version");
                this.cheatsAllowed = false;
                String cv = midlet.getAppProperty("Game-Cheat");
                // Properties are compared case-insensitively with "on"; an absent property leaves
                // the feature off.
                if (cv != null && cv.toLowerCase().equals("on")) {
                    this.cheatsAllowed = true;
                }
                this.demoMode = Localization.isDemo;
                if (this.demoMode) {
                    // The demo length is fixed at five minutes: "5" becomes 5 * 60 * 1000 = 300000
                    // ms.
                    String demoTime = "5";
                    new StringBuffer().append("DemoTime: ").append(demoTime).toString();
                    this.demoTimeLeft = Integer.parseInt(demoTime);
                    this.demoTimeLeft = this.demoTimeLeft * 60 * 1000;
                    midlet.getAppProperty("DemoURL");
                }
                String sv = midlet.getAppProperty("More-Games-Enable");
                if (sv != null && sv.toLowerCase().equals("on")) {
                    this.moreGamesEnable = true;
                }
                if (this.moreGamesEnable) {
                    this.strMoreGamesItem = midlet.getAppProperty("More-Games-Name");
                    this.strMoreGamesURL = midlet.getAppProperty("More-Games-URL");
                    new StringBuffer().append("strMoreGamesURL:").append(this.strMoreGamesURL).toString();
                    new StringBuffer().append("strMoreGamesItem:").append(this.strMoreGamesItem).toString();
                }
                String sv2 = midlet.getAppProperty("Exit-After-Connect");
                // Exit-After-Connect keeps its default of true when the property is absent; any
                // value other than "true", in any case, turns it off.
                if (sv2 != null) {
                    this.exitAppAfterConnect = sv2.toLowerCase().equals("true");
                }
                System.out.println(new StringBuffer().append("exitAppAfterConnect:").append(this.exitAppAfterConnect).toString());
            } else if (this.animTime == 35) {
                stopMusic();
            } else if (this.animTime >= 35 + (1000 / this.frameTime)) {
                if (this.demoMode) {
                    changeState(1004);
                } else {
                    changeState(0);
                }
            }
        } catch (Exception e) {
        }
        this.animTime++;
        this.needsRepaint = true;
    }

    /**
     * For the first 35 frames, fills the background and draws sprite 3 at the screen centre,
     * passing animTime to drawSprite; from frame 35 on, nothing is drawn.
     */
    public final void drawLoading(Graphics g) {
        if (this.animTime < 35) {
            g.setColor(2377373);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            this.engine.drawSprite(g, 3, 0, this.animTime, this.screenWidth / 2, this.screenHeight / 2);
        }
    }

    public final void leaveLoading() {
        this.engine.clearRequests();
        System.gc();
    }

    /**
     * Shows labels 1 and 3 on the soft keys, wraps text 0 to the screen width less 10 pixels, and
     * puts digit keys back into arrow mode.
     */
    public final void enterMenuState() {
        setSoftKeys(1, 3);
        this.wrappedText = ByteUtils.wrapText(Localization.texts[0], this.screenWidth - 10, 443);
        this.digitsAsArrows = true;
    }

    /**
     * Action 1 or 7 turns music on and action 2 turns it off; either way the loading screen
     * follows.
     */
    public final void handleMenuInput() {
        switch (this.pressedAction) {
            case 1:
            case 7:
                setMusic(true);
                changeState(1000);
                return;
            case 2:
                setMusic(false);
                changeState(1000);
                return;
            default:
                return;
        }
    }

    public final void tickMenu() {
        this.animTime++;
        this.needsRepaint = true;
    }

    public void drawMenu(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.drawImage(this.menuImage, this.screenWidth / 2, this.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        drawSoftKeys(g);
    }

    public final void leaveMenu() {
        this.menuImage = null;
    }

    /**
     * The end screen reuses the "logo_d" and "logo_r" sources without sequential loading. Texts 0
     * and 2 of resource 0 are replaced with localized strings. launchMode picks which text
     * demoTextBox shows.
     */
    public void enterGameState() {
        localization.loadDemoTexts();
        try {
            SpriteImage.useResourceNames = false;
            Loader[] loaders = new Loader[8];
            loaders[1] = new FrameSet();
            loaders[2] = new SpriteImage();
            loaders[7] = new TextResource();
            this.engine.loaders = loaders;
            this.engine.loadDescriptor("logo_d");
            // Sequential loading stays off here, and resource 0 is read straight after
            // loadResourcesFrom returns within this call.
            this.engine.request(0);
            this.engine.request(1);
            this.engine.request(4);
            this.engine.isSequential = false;
            this.engine.cacheEnabled = false;
            this.engine.loadResourcesFrom("logo_r");
            this.demoInfo = (TextResource) this.engine.getResource(0);
            this.demoTexts = this.demoInfo.texts;
            this.demoTexts[2] = Localization.demoMessage;
            this.demoTexts[0] = Localization.textBlocks[316][0];
            // Both text boxes fill the screen with the same colours; drawGame paints one of them
            // depending on showMoreGamesPage.
            this.demoTextBox = ScrollTextBox.create(0, 0, this.screenWidth, this.screenHeight, false);
            this.demoTextBox.setColors(16777215, 0);
            // launchMode indexes demoTexts, so it must stay within the length of that text array.
            this.demoTextBox.setText(this.demoTexts[this.launchMode], 2, -1);
            String sub = Localization.texts[15];
            this.moreGamesTextBox = ScrollTextBox.create(0, 0, this.screenWidth, this.screenHeight, false);
            this.moreGamesTextBox.setColors(16777215, 0);
            this.moreGamesTextBox.setText(sub, 2, -1);
        } catch (Exception e) {
        }
        // While the end screen shows, the left soft key is drawn only when launchMode is not 0.
        if (this.launchMode == 0) {
            setSoftKeys(0, 5);
        } else {
            setSoftKeys(4, 5);
        }
    }

    /**
     * With launchMode 0, action 1 or 7 exits from the more-games page, re-enters the end screen
     * with launchMode 2 when demoTimeLeft is exactly 0, and otherwise goes to state 0; action 2
     * switches between the end text and the more-games page with matching soft keys. With any
     * other launchMode, action 1 opens the demo URL when one exists and action 2 exits.
     */
    public final void handleGameInput() {
        if (this.launchMode == 0) {
            switch (this.pressedAction) {
                case 1:
                case 7:
                    if (this.showMoreGamesPage) {
                        // Clearing running ends the loop after this pass, and run then calls
                        // notifyDestroyed.
                        running = false;
                        return;
                    } else if (this.demoTimeLeft == 0) {
                        this.launchMode = 2;
                        changeState(1004);
                        return;
                    } else {
                        changeState(0);
                        return;
                    }
                case 2:
                    this.showMoreGamesPage = !this.showMoreGamesPage;
                    if (this.showMoreGamesPage) {
                        setSoftKeys(1, 3);
                        return;
                    } else {
                        setSoftKeys(0, 5);
                        return;
                    }
                case 20:
                    stopGame();
                    return;
                default:
                    return;
            }
        } else if (this.pressedAction == 1) {
            if (Localization.demoUrl != null) {
                openPlatformUrl(Localization.demoUrl);
            }
        } else if (this.pressedAction == 2) {
            running = false;
        }
    }

    public final void tickGame() {
        this.needsRepaint = true;
    }

    /**
     * White background with black text, showing the more-games box or the end text box, then the
     * soft key labels.
     */
    public final void drawGame(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0);
        if (this.showMoreGamesPage) {
            this.moreGamesTextBox.paint(g, Graphics.VCENTER | Graphics.HCENTER);
        } else {
            this.demoTextBox.paint(g, Graphics.VCENTER | Graphics.HCENTER);
        }
        drawSoftKeys(g);
    }

    /**
     * renderState has already stopped calling drawGame, since changeState sets previousState to -2
     * before this runs, so the boxes can be dropped here.
     */
    public final void leaveGame() {
        this.engine.clearRequests();
        this.demoTextBox = null;
        this.moreGamesTextBox = null;
    }

    public final boolean isSoundOn() {
        return musicOn;
    }

    /**
     * Stores the shared flag. Turning it on plays track 0 only when isReadyToRun is true, then
     * puts currentMode back so the mode that resumeGame replays is unchanged; a failure to play is
     * dropped.
     */
    public final void setMusic(boolean enabled) {
        musicOn = enabled;
        if (!musicOn) {
            stopMusic();
        } else if (isReadyToRun()) {
            int savedMode = this.currentMode;
            try {
                playTrack(0);
            } catch (Exception e) {
            } finally {
                this.currentMode = savedMode;
            }
        }
    }

    /**
     * Maps mode to sound as 0 to 2, 1 to 3, 2 to 0 and 3 to 1, passing other values through
     * unchanged; it records the mode and clears resumeRequested.
     */
    public final void playTrack(int mode) {
        int sound = mode;
        this.currentMode = mode;
        this.resumeRequested = false;
        switch (this.currentMode) {
            case 0:
                sound = 2;
                break;
            case 1:
                sound = 3;
                break;
            case 2:
                sound = 0;
                break;
            case 3:
                sound = 1;
                break;
        }
        SoundPlayer.playSound(sound);
    }

    /**
     * Uses the same mapping as playTrack but sets resumeRequested, which marks the track as one
     * resumeGame may restart.
     */
    public final void playTrackOnShow(int mode) {
        int sound = mode;
        this.currentMode = mode;
        this.resumeRequested = true;
        switch (this.currentMode) {
            case 0:
                sound = 2;
                break;
            case 1:
                sound = 3;
                break;
            case 2:
                sound = 0;
                break;
            case 3:
                sound = 1;
                break;
        }
        SoundPlayer.playSound(sound);
    }

    public final void stopMusic() {
        SoundPlayer.stop();
    }

    /**
     * Draws the left label 2 px from the bottom left and the right label 5 px in from the bottom
     * right. Left selectors 0, 1 and 4 show texts 11, 1 and 5, and on the end screen label 4
     * appears only when a demo URL exists. Right selectors 3 and 5 show texts 2 and 13. Any
     * exception is printed and the rest is skipped.
     */
    public final void drawSoftKeys(Graphics g) {
        try {
            switch (this.leftSoftKey) {
                case 0:
                    ByteUtils.drawStringAligned(g, Localization.texts[11], 2, this.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT, 449);
                    break;
                case 1:
                    ByteUtils.drawStringAligned(g, Localization.texts[1], 2, this.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT, 449);
                    break;
                case 4:
                    if (this.currentState == 1004) {
                        if (Localization.demoUrl != null) {
                            ByteUtils.drawStringAligned(g, Localization.texts[5], 2, this.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT, 449);
                            break;
                        }
                    } else {
                        ByteUtils.drawStringAligned(g, Localization.texts[5], 2, this.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT, 449);
                        break;
                    }
                    break;
            }
            switch (this.rightSoftKey) {
                case 3:
                    ByteUtils.drawStringAligned(g, Localization.texts[2], this.screenWidth - 5, this.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT, 449);
                    return;
                case 5:
                    ByteUtils.drawStringAligned(g, Localization.texts[13], this.screenWidth - 5, this.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT, 449);
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the store with create set, so an absent store is created empty. It counts as existing
     * only when record 1 can be read and is not null. No stores at all, or any failure such as an
     * empty store, gives false.
     */
    public final boolean recordExists(String name) {
        if (RecordStore.listRecordStores() != null) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore(name, true);
                byte[] v = store.getRecord(1);
                store.closeRecordStore();
                return v != null;
            } catch (Exception e) {
                try {
                    store.closeRecordStore();
                } catch (Exception e2) {
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Reads values.length records from store "A", starting at id index + 1. When "A" has no
     * readable record 1, the values come from recordCache starting at index, and the whole cache
     * is written to "A". Example: index 2 with three slots reads ids 3, 4 and 5, or cache entries
     * 2, 3 and 4. Failures are dropped.
     */
    public final void loadRecords(byte[][] values, int index) {
        RecordStore rec = null;
        try {
            if (recordExists("A")) {
                rec = RecordStore.openRecordStore("A", false);
                for (int i = 0; i < values.length; i++) {
                    values[i] = rec.getRecord(index + i + 1);
                }
            } else {
                for (int i2 = 0; i2 < values.length; i2++) {
                    values[i2] = this.recordCache[index + i2];
                }
                writeRecordCache();
            }
        } catch (Exception e) {
        } finally {
            try {
                if (rec != null) {
                    rec.closeRecordStore();
                }
            } catch (Exception e2) {
            }
            new StringBuffer().append("recordLoadFinally: ").append(recordExists("A")).toString();
        }
    }

    /**
     * Store "B" layout: record 1 is languageData, record 2 holds three ints (12 bytes: selectedSide,
     * score, savedState), and record 3 holds a long and two ints (16 bytes). newSave stays true
     * unless every read succeeds.
     */
    public final void loadSave() {
        RecordStore rec = null;
        newSave = true;
        try {
            if (recordExists("B")) {
                rec = RecordStore.openRecordStore("B", false);
                this.languageData = rec.getRecord(1);
                this.progressData = rec.getRecord(2);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(this.progressData));
                Game.selectedSide = dis.readInt();
                Game.score = dis.readInt();
                Game.savedState = dis.readInt();
                this.guidData = rec.getRecord(3);
                DataInputStream dis2 = new DataInputStream(new ByteArrayInputStream(this.guidData));
                CommunityUrl.guidHigh = dis2.readLong();
                CommunityUrl.guidMid = dis2.readInt();
                CommunityUrl.guidLow = dis2.readInt();
                newSave = false;
            } else {
                // A fresh save fills languageData with -1, which the language step reads as the
                // selected language, and zeroes the settings before creating store "B".
                for (int i = 0; i < this.languageData.length; i++) {
                    this.languageData[i] = -1;
                }
                for (int i2 = 0; i2 < this.progressData.length; i2++) {
                    this.progressData[i2] = 0;
                }
                createSaveStore();
            }
        } catch (Exception e) {
        } finally {
            try {
                if (rec != null) {
                    rec.closeRecordStore();
                }
            } catch (Exception e2) {
            }
            new StringBuffer().append("recordLoadFinally: ").append(recordExists("A")).toString();
        }
    }

    /**
     * Counterpart of loadRecords: writes values into ids index + 1 onward of store "A". When that
     * store has no readable record 1, it writes into recordCache instead and then writes the whole
     * cache to "A".
     */
    public final void saveRecords(byte[][] values, int index) {
        RecordStore rec = null;
        try {
            if (recordExists("A")) {
                rec = RecordStore.openRecordStore("A", false);
                for (int i = 0; i < values.length; i++) {
                    rec.setRecord(index + i + 1, values[i], 0, values[i].length);
                }
            } else {
                for (int i2 = 0; i2 < values.length; i2++) {
                    this.recordCache[index + i2] = values[i2];
                }
                writeRecordCache();
            }
        } catch (Exception e) {
        } finally {
            try {
                if (rec != null) {
                    rec.closeRecordStore();
                }
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Overwrites records 1 and 2 of store "B", and rewrites record 3 only while newSave is true.
     * If opening or writing fails, createSaveStore adds a full set of three records instead.
     */
    public final void saveGame() {
        RecordStore rec = null;
        try {
            try {
                rec = RecordStore.openRecordStore("B", false);
                rec.setRecord(1, this.languageData, 0, this.languageData.length);
                rec.setRecord(2, this.progressData, 0, this.progressData.length);
                if (newSave) {
                    byte[] guidRecord = serializeGuid();
                    rec.setRecord(3, guidRecord, 0, guidRecord.length);
                }
            } catch (Exception e) {
                createSaveStore();
            }
        } finally {
            try {
                if (rec != null) {
                    rec.closeRecordStore();
                }
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Appends every cache entry to store "A" in order, creating the store if needed; in a newly
     * created store the first entry gets id 1, matching the index + 1 scheme of loadRecords. An
     * error stops the loop and is dropped.
     */
    private void writeRecordCache() {
        RecordStore rec = null;
        try {
            try {
                rec = RecordStore.openRecordStore("A", true);
                for (int i = 0; i < this.recordCache.length; i++) {
                    byte[] entry = this.recordCache[i];
                    rec.addRecord(entry, 0, entry.length);
                }
            } catch (Exception e) {
            }
        } finally {
            try {
                if (rec != null) {
                    rec.closeRecordStore();
                }
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Creates store "B" if needed and appends the language, progress and 16-byte id records, so in
     * a new store they get ids 1, 2 and 3, as loadSave expects.
     */
    private void createSaveStore() {
        RecordStore rec = null;
        try {
            try {
                rec = RecordStore.openRecordStore("B", true);
                rec.addRecord(this.languageData, 0, this.languageData.length);
                rec.addRecord(this.progressData, 0, this.progressData.length);
                byte[] guidRecord = serializeGuid();
                rec.addRecord(guidRecord, 0, guidRecord.length);
            } catch (RecordStoreException e) {
            }
        } finally {
            try {
                if (rec != null) {
                    rec.closeRecordStore();
                }
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Packs the id big-endian as DataOutputStream writes it: 8 bytes of guidHigh, then 4 bytes
     * each of guidMid and guidLow, 16 bytes in all, the layout loadSave reads back. Returns null
     * if writing fails.
     */
    public final byte[] serializeGuid() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(16);
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeLong(CommunityUrl.guidHigh);
            dos.writeInt(CommunityUrl.guidMid);
            dos.writeInt(CommunityUrl.guidLow);
            return baos.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sizes match the store "B" layout: one byte for the language and 12 bytes for three ints.
     */
    private void allocateSaveData() {
        this.languageData = new byte[1];
        this.progressData = new byte[12];
    }

    /**
     * Stops the music and asks the platform to open the URL. platformOpened becomes true, after a
     * 300 ms pause, only if the request call returned without throwing; failures are dropped and
     * leave it false.
     */
    public final void openPlatformUrl(String strUrl) {
        this.platformOpened = false;
        stopMusic();
        try {
            midlet.platformRequest(strUrl);
            try {
                Thread.sleep(300L);
            } catch (Exception e) {
            }
            this.platformOpened = true;
        } catch (Exception e2) {
        }
    }

    /**
     * Runs on the loop thread. After a hide it clears hiddenTime and polls until showNotify sets
     * lastShownTime, so no frames run while hidden, and then returns true; otherwise it returns
     * false at once. In state 8 the deadline is set one second after the show time.
     */
    public final boolean awaitVisible() {
        if (this.hiddenTime > 0) {
            this.hiddenTime = 0L;
            while (this.lastShownTime <= 0) {
                synchronized (this.lock) {
                    try {
                        // The wait times out after 100 ms on its own, so the loop sees
                        // lastShownTime change even if the monitor is never notified.
                        this.lock.wait(100L);
                    } catch (InterruptedException e) {
                    }
                }
            }
            if (this.currentState == 8) {
                this.deadline = this.lastShownTime + 1000;
            }
            return true;
        }
        return false;
    }
}
