/*
 * Drives a MIDP game screen as a state machine: each life-cycle hook (enterState, onReset,
 * updateCurrentState, handleInput, renderState, leaveState) switches on a state number and calls
 * the matching load, init, update, input, draw or release method for the title, language list,
 * main menu, side select, board, rhythm scene and puzzle screen. Entering a state queues resource
 * ids with the engine and starts sequential loading. onReset then builds that state's objects with
 * engine.getResource, so it relies on the requested set being loaded. Inside the main menu a
 * second switch on screenState picks the sub-screen, and changeScreenState releases the old one
 * before building the new one. Shared helpers handle '#'-separated text fields, soft keys, framed
 * text panels, an animated stat panel, a bouncing popup, isometric projection and the save data.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends GameCanvasScreen {

    /**
     * Running score of the current game; new games set it to zero and saveProgress writes it into
     * progressData.
     */
    public static int score = 0;
    /**
     * Written into progressData by saveProgress and zeroed by resetGame; when it equals 1 the mode
     * menu marks its continue entry and handleModeMenuKey treats a confirm as a new game.
     */
    public static int savedState = 0;

    public Image[] labelImages;
    public Image rightWrongImage;
    private int selectedIndex;
    /**
     * Top margin of the language list in pixels; drawLanguageList starts its first row here.
     */
    public static int listTop = 10;
    /**
     * Lowest y the language list uses, worked out in loadLanguageImages as the screen height less
     * listTop less the height of the image drawn in the bottom-left corner.
     */
    public static int bottomY;
    public static boolean inputActive = false;

    private Random random;
    public int centerX;
    public int centerY;
    private boolean initialized;
    public String[] itemNames;
    public int slotCount;
    public int slotStart;
    public StateCache itemStore;
    private int frameTick;
    /**
     * Four x,y pairs for the title screen, allocated in loadGameData and dropped in
     * releaseSplashResources; advanceIntroTick moves the y of pairs 0 to 2 and the x of pair 3.
     */
    private short[][] positions;
    /**
     * Resting y for position pairs 0 to 2; advanceIntroTick clamps each pair to its entry here.
     */
    private short[] targetPositions;
    private Image splashImage = null;
    public int footerHeight;
    private int hudOffset;
    public int headerHeight;
    private RingBuffer choiceMenu;
    private String[] menuLabels;
    /**
     * Offset of the first row shown in the main list; menuIndex is the row inside the five-row
     * window, and when it would leave 0 to 4 this value shifts instead.
     */
    private int menuScroll;
    private int menuIndex;
    /**
     * Main-menu sub-screen: 0 list, 1 settings, 2 help, 3 about, 4 mode menu, 5 minigame menu, 6
     * option list or records, 7 score, 8 portal. It is set by initMainMenu and changeScreenState.
     */
    private int screenState;
    private PagedTextBox messageBox;
    private boolean showingMessage;
    private boolean showingAlert;
    private RingBuffer modeMenu;
    private String[] modeLabels;
    /**
     * 0 while the mode list takes keys, 1 while promptBox asks before a stored session is
     * overwritten.
     */
    private int modeStage;
    public int freePlay;
    public int chosenLevel;
    private RingBuffer minigameMenu;
    private String[] minigameLabels;
    /**
     * Read by initOptionMenu, handleOptionMenuKey and drawOptionMenu to choose between an option
     * list and the records view.
     */
    private int minigameKind;
    private RingBuffer optionMenu;
    private String[] optionLabels;
    private short[] records;
    private boolean soundOn;
    private String[] arrowLabels;
    public boolean returnToTitle;
    /**
     * Selected settings row: 0 the sound toggle, 1 the language row; handleSettingsKey flips it
     * only when more than one language is valid.
     */
    public int arrowIndex = 0;
    public Image leftArrowImage;
    public Image rightArrowImage;
    /**
     * When set, leaving the score screen goes to state 8 and clears this flag, and
     * enterScoreScreen loads the menu resources.
     */
    public boolean confirmPending;
    private PagedTextBox dialogPanel;
    private PagedTextBox portalPanel;
    private String panelText;
    public static int selectedSide;
    private PagedTextBox sideMenuBox;
    /**
     * 0 while the two sides are chosen, 1 while the overwrite prompt is shown.
     */
    private int sideStage;
    public boolean quitRequested;
    public Image backBuffer;
    public Graphics bufferGraphics;
    public Vector pendingItems;
    public MapScreen board;
    public Actor player;
    public byte[] flags;
    public static int levelCode;
    public int progress;
    public boolean levelDone;
    public boolean resumingBoard;
    public short[][] levelData;
    public byte[] visited;
    public byte[][] cellFlags;
    public byte[] statIndices;
    public short[] statDeltas;
    public int animFrame;
    public int bonusSlot;
    public short[][][] stageTiles;
    public Item[] sprites;
    public short[][] stageLayoutA;
    public short[][] stageSpawns;
    public int countA;
    public int countB;
    public String[] hintTexts;
    public short[][] stageTargets;
    public short[][] stageLimits;
    public String[] counterLabels;
    public String[] statLabels;
    public String[] characterNames;
    public String[] stageNames;
    public String[] configStrings;
    public short[][] stageSizes;
    public byte[][] tileState;
    public String[] boardNames;
    public byte[] boardMarks;
    public String[] infoTexts;
    public int boardPhase;
    public boolean inTransition;
    public int counter;
    public int itemCount;
    public int counterCount;
    public int statCount;
    public int characterCount;
    /**
     * Item groups per slot. Side 1 fills indices below slotStart and side 0 fills slotStart up to
     * slotCount; startGame clears the array first, so the other side's slots stay null.
     */
    public ItemGroup[] slots;
    public int timer;
    public byte[][] cellStates;
    public Vector pendingEvents;
    public int transitionKind;
    public int transitionStep;
    public int transitionSteps;
    /**
     * Transition sub-state: updateTransition runs 0 (panels closing), 2 (intro animation) and 1
     * (panels opening); handleTransitionKey and drawTransition also handle 3.
     */
    public int transitionState;
    /**
     * Width in pixels of each side panel that drawSplitScreen draws during a transition.
     */
    public int slideX;
    public PagedTextBox dialogueBox;
    public PagedTextBox promptBox;
    public Vector queuedMoves;
    public byte sessionFlag;
    public boolean loadPending;
    public boolean animating;
    private int frameCount;
    public RhythmScene rhythmScene;
    public PuzzleScreen puzzleScreen;
    public int menuRow;
    private boolean soundToggle;
    public int pausePage;
    private int panelKind;
    /**
     * Four rows of shorts laid out as described at initStatPanel; each column is one line of the
     * stat panel.
     */
    private short[][] rowValues;
    public int bonusIcon;
    private String[] rowLabels;
    private int rowIndex;
    private int rowStep;
    private int stepCount;
    public boolean rowsDone;
    private int popupMaxWidth;
    private int popupWidth;
    private int popupHeight;
    private int panelPhase;
    private int panelTick;
    /**
     * Track number that applyBackState passes to playTrackOnShow; callers set it with setBackState
     * first.
     */
    public byte backState;
    public boolean firstLoad = true;

    /**
     * Reports whether the current state is in a phase that may be interrupted. It answers false
     * while the engine loads and for states 8, 60, 80 and 1000 to 1003. The board answers true
     * while inTransition is set and in phases 5 and 6, and in phase 0 it depends on the running
     * step's opcode. Rhythm and puzzle scenes answer true in their phases 0 and 1, and any other
     * state answers false. When this is false after the deadline, callers replay back state 2.
     */
    public final boolean isReadyToRun() {
        boolean ready = false;
        if (engine.loading) {
            return false;
        }
        switch (currentState) {
        case 8:
        case 60:
        case 80:
        case 1000:
        case 1001:
        case 1002:
        case 1003: {
            ready = false;
            break;
        }
        // Board: interruptible while inTransition is set; otherwise the answer depends on
        // boardPhase.
        case 20: {
            if (!inTransition) {
                if (boardPhase == 0) {
                    // The active task takes precedence: if its current step's opcode is outside 2,
                    // 7, 8, 14, 15 and 21 the answer is false, and pendingItems are not examined.
                    if (board.currentTask.activeIndex != -1) {
                        Stage2 stage = board.currentTask.getItem(board.currentTask.activeIndex);
                        switch (stage.getStep(stage.current).getOpcode()) {
                        case 2:
                        case 7:
                        case 8:
                        case 14:
                        case 15:
                        case 21: {
                            return true;
                        }
                        default: {
                            return ready;
                        }
                        }
                    }
                    // With no active task the first pending group's current step decides; phase 0
                    // with neither an active task nor pending groups counts as ready.
                    if (pendingItems.size() > 0) {
                        ItemGroup group = (ItemGroup) pendingItems.elementAt(0);
                        Stage2 stage = group.getItem(group.activeIndex);
                        switch (stage.getStep(stage.current).getOpcode()) {
                        case 2:
                        case 7:
                        case 8:
                        case 14:
                        case 15:
                        case 21: {
                            return true;
                        }
                        default: {
                            return ready;
                        }
                        }
                    }
                    ready = true;
                    break;
                }
                // Outside boardPhase 0, only sub-states 5 and 6 count as ready.
                if (boardPhase != 6 && boardPhase != 5) {
                    break;
                }
                ready = true;
                break;
            }
            ready = true;
            break;
        }
        // The rhythm and puzzle cases accept phases 0 and 1 only.
        case 30: {
            if (rhythmScene.phase != 0 && rhythmScene.phase != 1) {
                break;
            }
            ready = true;
            break;
        }
        case 40: {
            if (puzzleScreen.state != 0 && puzzleScreen.state != 1) {
                break;
            }
            ready = true;
            break;
        }
        default:
            break;
        }
        return ready;
    }

    /**
     * Opens the running scene's pause menu under nearly the conditions isReadyToRun accepts: board
     * phase 6, rhythm phase 1 and puzzle state 1 count as ready there but open nothing here.
     * Nothing happens while the engine is loading.
     */
    public final void pauseGame() {
        super.pauseGame();
        if (engine.loading) {
            return;
        }
        switch (currentState) {
        case 20: {
            if (!inTransition) {
                if (boardPhase == 0) {
                    if (board.currentTask.activeIndex != -1) {
                        Stage2 stage = board.currentTask.getItem(board.currentTask.activeIndex);
                        switch (stage.getStep(stage.current).getOpcode()) {
                        case 2:
                        case 7:
                        case 8:
                        case 14:
                        case 15:
                        case 21: {
                            board.openPauseMenu();
                            break;
                        }
                        default:
                            break;
                        }
                        return;
                    }
                    if (pendingItems.size() > 0) {
                        ItemGroup group = (ItemGroup) pendingItems.elementAt(0);
                        Stage2 stage = group.getItem(group.activeIndex);
                        switch (stage.getStep(stage.current).getOpcode()) {
                        case 2:
                        case 7:
                        case 8:
                        case 14:
                        case 15:
                        case 21: {
                            board.openPauseMenu();
                            break;
                        }
                        default:
                            break;
                        }
                        return;
                    }
                    board.openPauseMenu();
                    return;
                }
                // Phase 5 also opens the pause menu; any other phase outside 0 leaves it closed.
                if (boardPhase == 5) {
                    board.openPauseMenu();
                    return;
                }
                break;
            }
            // While inTransition is set, the pause menu always opens.
            board.openPauseMenu();
            return;
        }
        case 30: {
            if (rhythmScene.phase == 0) {
                rhythmScene.openPauseMenu();
                return;
            }
            break;
        }
        case 40: {
            if (puzzleScreen.state == 0) {
                puzzleScreen.openPauseMenu();
            }
            break;
        }
        default:
            break;
        }
    }

    public final void onStopGame() {
        // progressData is rebuilt from selectedSide, score and savedState before saveGame runs, so
        // the two calls keep this order.
        saveProgress();
        saveGame();
        // In demo mode the remaining allowance is stored with the save state; enterGameState reads
        // it back on a later launch.
        if (demoMode && saveState != null) {
            saveState.setElapsedMillis(demoTimeLeft);
        }
    }

    /**
     * Setup on entering a state: 8, 20, 30, 40, 60 and 1003 queue their resources and start
     * loading, 1001 builds the language label images, 70 may queue the menu set and 0 turns on
     * resource names for sprite images.
     */
    public final void enterState() {
        super.enterState();
        switch (currentState) {
        case 0: {
            enableSpriteNames();
            return;
        }
        case 8: {
            loadMenuResources();
            return;
        }
        case 20: {
            loadGameResources();
            return;
        }
        case 30: {
            loadRhythmResources();
            return;
        }
        case 40: {
            loadPuzzleResources();
            return;
        }
        case 60: {
            loadSideSelectResources();
            return;
        }
        case 70: {
            enterScoreScreen();
            return;
        }
        case 80: {
            return;
        }
        case 1001: {
            loadLanguageImages();
            break;
        }
        case 1003: {
            loadSplashResources();
            return;
        }
        default:
            break;
        }
    }

    /**
     * Builds each state's objects from loaded resources: 1003 reads the game data, 8 rebuilds the
     * main menu, 20 sets up the board, 30 and 40 create their scenes and 60 the side select.
     * States 0 and 80 do nothing.
     */
    public final void onReset() {
        switch (currentState) {
        case 0: {
            return;
        }
        case 8: {
            resetMenu();
            return;
        }
        case 20: {
            startGame();
            return;
        }
        case 30: {
            initRhythmScene();
            return;
        }
        case 40: {
            initPuzzleScreen();
            break;
        }
        case 60: {
            initSideSelect();
            return;
        }
        case 80: {
            return;
        }
        case 1003: {
            loadGameData();
            return;
        }
        default:
            break;
        }
    }

    public final void updateCurrentState() {
        // Once the deadline passes it is pushed to Long.MAX_VALUE so this block runs once; if the
        // phase is not interruptible, back state 2 is set and played.
        if (System.currentTimeMillis() > deadline) {
            deadline = Long.MAX_VALUE;
            if (!isReadyToRun()) {
                setBackState(2);
                applyBackState();
            }
        }
        if (demoMode) {
            countDownDemoTime();
        }
        super.updateCurrentState();
        // Per-state updates are skipped while paused and while engine.isSequential is set, which
        // the load methods set before startLoading. State 0 calls startSplash, which moves
        // straight on to 1003.
        if (!paused && !engine.isSequential) {
            switch (currentState) {
            case 0: {
                startSplash();
                return;
            }
            case 8: {
                updateMenuScreen();
                return;
            }
            case 20: {
                updateGame();
                return;
            }
            case 30: {
                updateRhythmScene();
                return;
            }
            case 40: {
                updatePuzzleScreen();
                return;
            }
            case 60: {
                updateSideSelect();
                return;
            }
            case 80: {
                return;
            }
            case 1001: {
                updateLanguageScreen();
                break;
            }
            case 1003: {
                advanceIntroTick();
                return;
            }
            default:
                break;
            }
        }
    }

    /**
     * Counts the demo allowance down by frameTime per tick in states 20, 30 and 40 and clamps it
     * at zero. Counting pauses in board phase 6, rhythm phase 1 and puzzle state 1, and other
     * states do not count. With the 100 ms frameTime set by initRandom, 60000 ms lasts 600 ticks.
     */
    private void countDownDemoTime() {
        switch (currentState) {
        case 20: {
            if (boardPhase != 6) {
                demoTimeLeft -= frameTime;
                if (demoTimeLeft <= 0L) {
                    demoTimeLeft = 0L;
                    return;
                }
            }
            break;
        }
        case 30: {
            if (rhythmScene.phase != 1) {
                demoTimeLeft -= frameTime;
                if (demoTimeLeft <= 0L) {
                    demoTimeLeft = 0L;
                }
            }
            break;
        }
        case 40: {
            if (puzzleScreen.state != 1) {
                demoTimeLeft -= frameTime;
                if (demoTimeLeft <= 0L) {
                    demoTimeLeft = 0L;
                    return;
                }
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Routes the pressed action to the current state's handler; states 0 and 80 ignore input and
     * 1003 leaves the title when checkExit accepts the action.
     */
    public final void handleInput() {
        super.handleInput();
        switch (currentState) {
        case 0: {
            return;
        }
        case 8: {
            handleMainMenuInput();
            return;
        }
        case 20: {
            handleBoardInput();
            return;
        }
        case 30: {
            handleRhythmInput();
            return;
        }
        case 40: {
            handlePuzzleInput();
            return;
        }
        case 60: {
            handleSideSelectKey();
            return;
        }
        case 70: {
            handleScoreKey();
            return;
        }
        case 80: {
            return;
        }
        case 1001: {
            handleLanguageKey();
            break;
        }
        case 1003: {
            checkExit();
            return;
        }
        default:
            break;
        }
    }

    public final void renderState(Graphics graphics) {
        super.renderState(graphics);
        // This switch reads previousState rather than currentState, so the drawing follows
        // previousState.
        switch (previousState) {
        case 0: {
            return;
        }
        case 8: {
            drawMenuScreen(graphics);
            return;
        }
        case 20: {
            drawBoard(graphics);
            return;
        }
        case 30: {
            drawRhythmScene(graphics);
            return;
        }
        case 40: {
            drawPuzzleScreen(graphics);
            return;
        }
        case 60: {
            drawSideSelect(graphics);
            return;
        }
        case 70: {
            drawScoreScreen(graphics);
            return;
        }
        case 80: {
            return;
        }
        case 1001: {
            drawLanguageList(graphics);
            break;
        }
        case 1003: {
            drawSplash(graphics);
            return;
        }
        default:
            break;
        }
    }

    /**
     * Releases what the matching enter and reset steps built: 20 commits and releases the board,
     * 1001 drops the label images and 1003 drops the title positions and image.
     */
    public final void leaveState() {
        super.leaveState();
        switch (currentState) {
        case 0: {
            return;
        }
        case 8: {
            releaseMainMenu();
            return;
        }
        case 20: {
            leaveBoard();
            return;
        }
        case 30: {
            releaseRhythmScene();
            return;
        }
        case 40: {
            releasePuzzleScreen();
            return;
        }
        case 60: {
            releaseSideSelect();
            return;
        }
        case 80: {
            return;
        }
        case 1001: {
            releaseLanguageImages();
            break;
        }
        case 1003: {
            releaseSplashResources();
            return;
        }
        default:
            break;
        }
    }

    public final void drawBackground(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // colour channels in 10-bit fixed point
        int baseR = 117760;
        int baseG = 182272;
        int baseB = 215040;
        int maxBottom = 261120;
        for (int y = 0; y < 121; y++) {
            graphics.setColor(baseR >> 10, baseG >> 10, baseB >> 10);
            graphics.drawLine(0, y, screenWidth, y);
            int incR = baseR + 1194;
            int incG = baseG + 657;
            int incB = baseB + 384;
            // Each channel is capped at maxBottom, which is 255 after the shift, so the colour
            // stays within 8 bits.
            baseR = incR > maxBottom ? maxBottom : incR;
            baseG = incG > maxBottom ? maxBottom : incG;
            baseB = incB > maxBottom ? maxBottom : incB;
        }
    }

    /**
     * Draws the loading screen: gradient, an optional caption, a three-layer well and the progress
     * bar. For a 240 x 320 screen the well is 192 px wide at x 24, and the bar's top is at 320 -
     * 53 - 5 = 262.
     */
    public final void renderOverlay(Graphics graphics) {
        drawBackground(graphics);
        int barWidth = (screenWidth << 2) / 5;
        int barX = (screenWidth - barWidth) / 2;
        int barY = screenHeight - screenHeight / 6 - 5;
        if (loadingText != null) {
            graphics.setColor(0);
            ByteUtils.drawStringAligned(graphics, Localization.texts[3], screenWidth / 2, barY - 10, Graphics.BOTTOM | Graphics.HCENTER, -1);
        }
        graphics.setColor(2053308);
        graphics.fillRect(barX - 2, barY - 2, barWidth + 4, 9);
        graphics.setColor(4176127);
        graphics.fillRect(barX - 1, barY - 1, barWidth + 2, 7);
        graphics.setColor(1008216);
        graphics.fillRect(barX, barY, barWidth, 5);
        // While static resources load, the bar only creeps up to 20 px: with staticCount 4 and two
        // loaded it is 2 * 20 / 4 = 10 px. subState keeps that length for the next phase.
        if (engine.loadedCount < engine.staticCount) {
            drawBar(graphics, barX, barY, engine.loadedCount * 20 / engine.staticCount);
            subState = engine.loadedCount * 20 / engine.staticCount;
            return;
        }
        if (engine.staticCount + engine.dynamicCount - 1 > 0) {
            int step;
            // Afterwards the length is loadedCount scaled to the bar width over all resources, and
            // this branch only raises subState. With 5 of 10 loaded on a 192 px bar it becomes 96.
            if ((step = engine.loadedCount * barWidth / (engine.staticCount + engine.dynamicCount)) > subState && step <= barWidth) {
                subState = step;
            }
            drawBar(graphics, barX, barY, subState);
            return;
        }
        // When staticCount + dynamicCount is at most 1, the bar is drawn at full width.
        drawBar(graphics, barX, barY, barWidth);
    }

    /**
     * Draws a bar 5 pixels tall as four stacked strips of 1, 1, 1 and 2 rows, filling the 5-row
     * inner well that renderOverlay draws.
     */
    private void drawBar(Graphics graphics, int x, int y, int length) {
        graphics.setColor(16777215);
        graphics.fillRect(x, y, length, 1);
        graphics.setColor(8248570);
        graphics.fillRect(x, y + 1, length, 1);
        graphics.setColor(4176127);
        graphics.fillRect(x, y + 2, length, 1);
        graphics.setColor(2058975);
        graphics.fillRect(x, y + 3, length, 2);
    }

    private void enableSpriteNames() {
        SpriteImage.useResourceNames = true;
    }

    /**
     * Runs as the state 0 update: turns on the engine cache, registers the loaders, seeds the
     * random source and moves on to the title state 1003.
     */
    private void startSplash() {
        engine.cacheEnabled = true;
        initLoaders();
        initRandom();
        changeState(1003);
    }

    /**
     * initialized is set by enterGameState, not here, so each call before that re-seeds and resets
     * these values. The frame time is 100 ms, and the centre is half the screen size.
     */
    private void initRandom() {
        if (initialized) {
            return;
        }
        random = new Random();
        random.setSeed(System.currentTimeMillis());
        frameTime = 100L;
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        engine.timeSliceMs = 1000;
    }

    /**
     * Registers nine resource loaders and four tile data types; the tile table goes to Stage, and
     * the loader array is handed to the engine.
     */
    private void initLoaders() {
        Loader[] loaders;
        (loaders = new Loader[9])[0] = new SequenceTable();
        loaders[1] = new FrameSet();
        loaders[2] = new SpriteImage();
        loaders[3] = new EventLayer();
        loaders[4] = new PngImage();
        loaders[5] = new Stage();
        loaders[6] = new ObjectLoader();
        loaders[7] = new TextResource();
        loaders[8] = new GridLoader();
        TileData[] tileData;
        (tileData = new TileData[4])[0] = new IntPair();
        tileData[1] = new Cell();
        tileData[2] = new Item();
        tileData[3] = new MovingUnit();
        Stage.setTileTable(tileData);
        engine.loaders = loaders;
        // Loaders must be assigned to the engine before loadDefaultDescriptor is called.
        engine.loadDefaultDescriptor();
    }

    /**
     * Builds one label image per valid language from the resource /lp__<code>. Its first short
     * gives the byte length of the image data that follows. A language that fails is printed and
     * keeps a null entry.
     */
    private void loadLanguageImages() {
        labelImages = new Image[Localization.validLangCount];
        try {
            rightWrongImage = Image.createImage("/right_wrong.png");
        } catch (Exception e) {
        }
        // bottomY depends on rightWrongImage, so that image is loaded first; a failure of
        // createImage above is swallowed.
        bottomY = screenHeight - listTop - rightWrongImage.getHeight();
        for (int index = 0; index < Localization.validLangCount; index++) {
            try {
                DataInputStream stream;
                byte[] bytes = new byte[(stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/lp__").append(Localization.langCodes[index]).toString()))).readShort()];
                stream.readFully(bytes);
                stream.close();
                labelImages[index] = Image.createImage(bytes, 0, bytes.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void releaseLanguageImages() {
        labelImages = null;
        rightWrongImage = null;
    }

    /**
     * Actions 1, 7 and 15 confirm, 3 and 12 move up, and 4 and 18 move down. Movement stops at the
     * first and last language instead of wrapping.
     */
    private void handleLanguageKey() {
        switch (pressedAction) {
        case 1:
        case 7:
        case 15:
            Localization.langSelected = (byte) selectedIndex;
            // languageData[0] holds the chosen language so it can be persisted. The player is released
            // and the language loaded before switching to state 1002.
            languageData[0] = Localization.langSelected;
            stopSound();
            localization.loadAll();
            changeState(1002);
            break;
        case 3:
        case 12:
            if (selectedIndex > 0) {
                selectedIndex--;
                return;
            }
            break;
        case 4:
        case 18:
            if (selectedIndex < Localization.validLangCount - 1) {
                selectedIndex++;
                return;
            }
            break;
        default:
            break;
        }
    }

    private void updateLanguageScreen() {
        needsRepaint = true;
    }

    private void drawLanguageList(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int y = listTop;
        int rowHeight = labelImages[0].getHeight();
        // Number of rows that fit between listTop and bottomY, less one. The list starts at
        // selectedIndex less this count, so the selection stays on screen: with a 270 px area and
        // 30 px rows that is 8, and selecting row 10 starts the list at row 2.
        int visibleRows = (bottomY - y) / rowHeight - 1;
        int first;
        // keep the selected row inside the visible list
        if ((first = selectedIndex - visibleRows) < 0) {
            first = 0;
        }
        for (int i = first; i < Localization.validLangCount; i++) {
            if (i == selectedIndex) {
                graphics.setColor(7733248);
                graphics.fillRect(0, y, screenWidth, rowHeight);
            }
            // Each label is centred on the screen.
            graphics.drawImage(labelImages[i], screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += rowHeight + 2;
        }
        // The image is placed 5 pixels in from the bottom-left corner.
        graphics.drawImage(rightWrongImage, 5, screenHeight - rightWrongImage.getHeight() - 5, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Restores the demo allowance. Launch mode 2 clears the stored elapsed time. On the first run
     * the timer flag is set and the current demoTimeLeft stored, and later runs take demoTimeLeft
     * from the save state, so the allowance carries across launches.
     */
    public final void enterGameState() {
        super.enterGameState();
        initRandom();
        initialized = true;
        if (launchMode == 2) {
            saveState.setElapsedMillis(0L);
            return;
        }
        if (saveState.getTimerFlag() == 0) {
            saveState.setTimerFlag();
            saveState.setElapsedMillis(demoTimeLeft);
            return;
        }
        demoTimeLeft = saveState.getElapsedMillis();
    }

    /**
     * Draws a text screen over the gradient. When wrappedText has more than one line, the lines
     * are stacked from a third of the way down, one font height plus 5 px apart. Otherwise
     * Localization.texts[0] is centred instead of the single wrapped line.
     */
    public final void drawMenu(Graphics graphics) {
        drawBackground(graphics);
        graphics.setColor(0);
        int startY = screenHeight / 3;
        if (wrappedText.length > 1) {
            for (int i = 0; i < wrappedText.length; i++) {
                ByteUtils.drawStringAligned(graphics, wrappedText[i], screenWidth >> 1, startY, Graphics.VCENTER | Graphics.HCENTER, 443);
                startY += ByteUtils.fontHeight(443) + 5;
            }
        } else {
            ByteUtils.drawStringAligned(graphics, Localization.texts[0], screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER, 443);
        }
        drawSoftKeys(graphics);
    }

    /**
     * Queues everything loadGameData reads, plus the splash sprite sets. The title image is
     * chosen by language code as /spl__<code>.png.
     */
    public final void loadSplashResources() {
        digitsAsArrows = true;
        engine.clearRequests();
        engine.request(56);
        engine.request(899);
        engine.request(55);
        engine.request(59);
        engine.request(60);
        engine.request(61);
        engine.request(367);
        engine.request(62);
        engine.request(134);
        engine.request(155);
        engine.request(366);
        engine.request(894);
        engine.request(897);
        engine.request(898);
        engine.request(895);
        engine.request(896);
        engine.request(900);
        engine.request(901);
        engine.request(909);
        try {
            splashImage = Image.createImage(new StringBuffer().append("/spl__").append(Localization.langCodes[Localization.langSelected]).append(".png").toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
        engine.request(435);
        engine.request(437);
        engine.request(438);
        // Sequential loading starts only after every request is queued, so loadGameData, the state
        // 1003 reset step, can read these resources.
        engine.isSequential = true;
        engine.startLoading();
    }

    /**
     * Reads the text and grid resources queued by loadSplashResources and sizes the per-game
     * tables from them; item, counter, stat and character counts are the lengths of their label
     * lists. It then builds the board, the item cache, the back buffer, the title positions and
     * the two dialogue boxes. resetGame and startGame rely on these arrays existing.
     */
    public final void loadGameData() {
        firstLoad = true;
        itemNames = ((TextResource) engine.getResource(56)).texts;
        // Row 0 of this grid holds slotCount and slotStart; slots below slotStart belong to side 1
        // and the rest to side 0.
        slotCount = ((GridLoader) engine.getResource(899)).grid[0][0];
        slotStart = ((GridLoader) engine.getResource(899)).grid[0][1];
        counterLabels = ((TextResource) engine.getResource(59)).texts;
        statLabels = ((TextResource) engine.getResource(60)).texts;
        characterNames = ((TextResource) engine.getResource(61)).texts;
        stageNames = ((TextResource) engine.getResource(367)).texts;
        configStrings = ((TextResource) engine.getResource(62)).texts;
        boardNames = ((TextResource) engine.getResource(134)).texts;
        // One mark per board name; resetGame sets them all to 1.
        boardMarks = newByteArray(boardNames.length);
        infoTexts = ((TextResource) engine.getResource(155)).texts;
        hintTexts = ((TextResource) engine.getResource(366)).texts;
        levelData = ((GridLoader) engine.getResource(894)).grid;
        stageLayoutA = ((GridLoader) engine.getResource(897)).grid;
        stageSpawns = ((GridLoader) engine.getResource(898)).grid;
        stageTargets = ((GridLoader) engine.getResource(901)).grid;
        stageLimits = ((GridLoader) engine.getResource(909)).grid;
        itemCount = itemNames.length;
        counterCount = counterLabels.length;
        statCount = statLabels.length;
        characterCount = characterNames.length;
        sprites = new Item[characterCount];
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }
        stageTiles = new short[2][][];
        stageTiles[0] = ((GridLoader) engine.getResource(895)).grid;
        stageTiles[1] = ((GridLoader) engine.getResource(896)).grid;
        stageSizes = ((GridLoader) engine.getResource(900)).grid;
        countFields(configStrings[0]);
        // countFields returns a field count. cellStates rows are sized by the fields of
        // configStrings[1] and [2] together.
        countA = countFields(configStrings[1]);
        countB = countFields(configStrings[2]);
        // Per-game tables: 128 flags, 100 cell flags per item, one visited byte per item and one
        // state row per character.
        flags = newByteArray(128);
        cellFlags = newByteMatrix(itemCount, 100);
        visited = newByteArray(itemCount);
        cellStates = newByteMatrix(characterCount, countA + countB);
        pendingEvents = new Vector();
        queuedMoves = new Vector();
        // Cache entries 0 to itemCount - 1 are items, and entry itemCount + i is slot i, which
        // startGame reads with getLevel.
        itemStore = new StateCache(itemNames.length + slotCount, 1, 23);
        slots = new ItemGroup[slotCount];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = null;
        }
        board = new MapScreen();
        pendingItems = new Vector();
        frameTick = 0;
        // The footer is two pixels shorter than the font height and the header equals it; the back
        // buffer covers the area between them.
        footerHeight = ByteUtils.fontHeight(445) - 2;
        ByteUtils.fontHeight(445);
        headerHeight = ByteUtils.fontHeight(445);
        hudOffset = 0;
        backBuffer = Image.createImage(screenWidth, screenHeight - footerHeight - headerHeight);
        bufferGraphics = backBuffer.getGraphics();
        frameCount = 0;
        positions = newShortMatrix(4, 2);
        targetPositions = newShortArray(3);
        // Pair 3 starts at the right edge, centred vertically using a frame measure of resource
        // 435; advanceIntroTick slides it in.
        positions[3][0] = (short) screenWidth;
        positions[3][1] = (short) ((screenHeight - engine.getFrameInfo(435, 6, 0, 3)) / 2);
        dialogueBox = new PagedTextBox(2, screenHeight - footerHeight - 2 - 60, screenWidth - 4, 60);
        dialogueBox.setIcon(448, 12, 12);
        promptBox = new PagedTextBox(2, screenHeight - footerHeight - 2 - 60, screenWidth - 4, 60);
        promptBox.setIcon(448, 12, 12);
        setBackState(2);
        applyBackState();
        // After a language change this pass only reloads data, so pressedAction is set to 7, a
        // value checkExit accepts, to move on to the menu; saveGame is skipped.
        if (returnToTitle) {
            pressedAction = 7;
            return;
        }
        // On a normal start the game is saved once the tables are built.
        saveGame();
    }

    public final void releaseSplashResources() {
        positions = null;
        targetPositions = null;
        splashImage = null;
    }

    /**
     * Any pressed action other than -1, 0 and 20 leaves the title for the main menu. It clears
     * quitRequested so resetMenu does not open the mode menu.
     */
    public final void checkExit() {
        if (pressedAction != -1 && pressedAction != 0 && pressedAction != 20) {
            quitRequested = false;
            changeState(8);
        }
    }

    /**
     * Advances the title animation one tick. Pairs 0 to 2 move 30 px down until they reach their
     * targets, then pair 3 moves 30 px left until it sits 5 px plus a frame measure of resource
     * 435 from the right edge. frameTick also drives the prompt blink in drawSplash.
     */
    public final void advanceIntroTick() {
        frameTick++;
        if (frameTick > 0) {
            for (int i = 0; i < 3; i++) {
                positions[i][1] += 30;
                if (positions[i][1] > targetPositions[i]) {
                    positions[i][1] = targetPositions[i];
                }
            }
            if (positions[1][1] == targetPositions[1]) {
                positions[3][0] -= 30;
                if (positions[3][0] < screenWidth - engine.getFrameInfo(435, 6, 0, 2) - 5) {
                    positions[3][0] = (short) (screenWidth - engine.getFrameInfo(435, 6, 0, 2) - 5);
                }
            }
        }
        needsRepaint = true;
    }

    public final void drawSplash(Graphics graphics) {
        // Nothing is drawn while returnToTitle is set.
        if (!returnToTitle) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            int logoY = headerHeight + 1;
            // The logo hangs one pixel below the header, centred.
            graphics.drawImage(splashImage, screenWidth >> 1, logoY, Graphics.TOP | Graphics.HCENTER);
            drawHeaderBar(graphics);
            drawFooterBar(graphics);
            String prompt = ((TextResource) engine.getResource(55)).texts[7];
            int lineHeight = ByteUtils.fontHeight(445);
            // Centres the prompt line vertically in the footer; frameTick / 3 % 2 shows it for
            // three ticks and hides it for three.
            int textOffset = footerHeight - lineHeight >> 1;
            graphics.setColor(16777215);
            // blink the prompt
            if (frameTick / 3 % 2 == 0) {
                ByteUtils.drawStringAligned(graphics, prompt, screenWidth >> 1, screenHeight - footerHeight + textOffset, Graphics.TOP | Graphics.HCENTER, 445);
            }
            if (demoMode) {
                drawDemoLabel(graphics);
            }
        }
    }

    /**
     * Draws DEMO at the top-right corner in the default font and restores the caller's colour.
     */
    private void drawDemoLabel(Graphics graphics) {
        int color = graphics.getColor();
        graphics.setColor(0);
        ByteUtils.drawStringAligned(graphics, "DEMO", screenWidth - ByteUtils.stringWidth("DEMO", -1), 0, Graphics.TOP | Graphics.LEFT, -1);
        graphics.setColor(color);
    }

    /**
     * Two bands split at half the height; with an odd height the lower band takes the extra row,
     * so 15 px gives 7 and 8.
     */
    public final void drawHeaderBar(Graphics graphics) {
        graphics.setColor(6532592);
        graphics.fillRect(0, 0, screenWidth, headerHeight >> 1);
        graphics.setColor(2785001);
        graphics.fillRect(0, headerHeight >> 1, screenWidth, headerHeight - (headerHeight >> 1));
    }

    public final void drawFooterBar(Graphics graphics) {
        graphics.setColor(6532592);
        graphics.fillRect(0, screenHeight - footerHeight, screenWidth, footerHeight >> 1);
        graphics.setColor(2785001);
        graphics.fillRect(0, screenHeight - footerHeight + (footerHeight >> 1), screenWidth, footerHeight - (footerHeight >> 1));
    }

    public final void drawHud(Graphics graphics) {
        drawHeaderBar(graphics);
        drawFooterBar(graphics);
    }

    /**
     * Layer 1 draws nothing; other layers repaint the whole gradient background.
     */
    public final void drawFrameBackground(Graphics graphics, int x, int y, int height, int layer) {
        if (layer == 1) {
            return;
        }
        drawBackground(graphics);
    }

    /**
     * Queues the main-menu set and stops music before sequential loading starts.
     */
    private void loadMenuResources() {
        engine.clearRequests();
        engine.request(436);
        engine.request(437);
        engine.request(438);
        engine.request(451);
        engine.request(448);
        engine.request(441);
        engine.request(55);
        engine.isSequential = true;
        stopSound();
        engine.startLoading();
    }

    /**
     * The state 8 reset step. When side select was left with back (quitRequested) and a session is
     * stored, the mode menu opens at once.
     */
    private void resetMenu() {
        initMainMenu();
        setBackState(2);
        applyBackState();
        if (quitRequested && sessionFlag == 1) {
            changeScreenState(4);
        }
    }

    /**
     * Builds the main list from the '#' fields of text 0. setFlag marks entry 1 while the story is
     * unfinished, entry 3 unless a portal URL exists (which also relabels it), and entry 4 without
     * a community. drawMenuList shows the entries that indexOfFree returns.
     */
    private void initMainMenu() {
        screenState = 0;
        sessionFlag = saveState.getSessionFlag();
        loadPending = false;
        String[] labels = ((TextResource) engine.getResource(55)).texts;
        menuLabels = new String[countFields(labels[0])];
        for (int i = 0; i < menuLabels.length; i++) {
            menuLabels[i] = splitFieldAt(labels[0], i);
        }
        choiceMenu = new RingBuffer(menuLabels.length, 0);
        if (saveState.getStoryFinished() == 0) {
            choiceMenu.setFlag(1);
        }
        choiceMenu.setFlag(3);
        if (!Localization.hasCommunity) {
            choiceMenu.setFlag(4);
        }
        if (Localization.portalUrl != null) {
            choiceMenu.clearFlag(3);
            menuLabels[3] = Localization.texts[6];
        }
        messageBox = new PagedTextBox(2, screenHeight - footerHeight - 2 - 60, screenWidth - 4, 60);
        messageBox.setIcon(448, 12, 12);
        digitsAsArrows = true;
        menuIndex = 0;
        menuScroll = 0;
        showingMessage = false;
        showingAlert = false;
    }

    private void handleMainMenuInput() {
        // The community id is seeded from the clock on the first key press while its middle part
        // is zero.
        if (pressedAction != -1 && CommunityUrl.guidMid == 0) {
            CommunityUrl.guidMid = (int) System.currentTimeMillis();
            CommunityUrl.guidLow = CommunityUrl.nextRandom(32);
        }
        awaitVisible();
        // Same deadline check as updateCurrentState, repeated for menu input.
        if (System.currentTimeMillis() > deadline) {
            deadline = Long.MAX_VALUE;
            if (!isReadyToRun()) {
                setBackState(2);
                applyBackState();
            }
        }
        switch (screenState) {
        case 0: {
            if (!showingMessage && !showingAlert) {
                switch (pressedAction) {
                case 1:
                case 7:
                case 15: {
                    selectMainMenuItem();
                    break;
                }
                case 2:
                case 20: {
                    showingMessage = true;
                    messageBox.setText(((TextResource) engine.getResource(55)).texts[11], 1, 449);
                    break;
                }
                case 3:
                case 12: {
                    // menuIndex moves within the five visible rows; at the top it stays 0 and
                    // menuScroll drops instead, shifting the window up.
                    if (choiceMenu.cursor > 0) {
                        menuIndex--;
                        choiceMenu.retreat();
                        if (menuIndex < 0) {
                            menuIndex = 0;
                            menuScroll--;
                        }
                    }
                    break;
                }
                case 4:
                case 18: {
                    // Moving down stops at cursor 7, and past row 4 the window scrolls. Going from
                    // cursor 4 to 5 leaves menuIndex at 4 and menuScroll at 1, so the rows show
                    // entries 1 to 5.
                    if (choiceMenu.cursor < 7) {
                        menuIndex++;
                        choiceMenu.advance();
                        if (menuIndex > 4) {
                            menuIndex = 4;
                            menuScroll++;
                        }
                    }
                    break;
                }
                default:
                    break;
                }
                return;
            }
            // In the quit message, action 1 stops music and ends the game, and back closes the
            // message.
            if (showingMessage) {
                switch (pressedAction) {
                case 1: {
                    stopSound();
                    stopGame();
                    break;
                }
                case 2:
                case 20: {
                    showingMessage = false;
                    break;
                }
                default:
                    break;
                }
            }
            if (showingAlert) {
                switch (pressedAction) {
                case 1: {
                    // A successful open returns to a fresh list through changeScreenState(0);
                    // platformOpened is cleared afterwards either way.
                    if (Localization.portalUrl != null) {
                        openPlatformUrl(Localization.portalUrl);
                        if (platformOpened) {
                            changeScreenState(0);
                        }
                        platformOpened = false;
                    }
                    break;
                }
                case 2:
                case 20: {
                    showingAlert = false;
                    break;
                }
                default:
                    break;
                }
                return;
            }
            break;
        }
        case 1: {
            handleSettingsKey();
            return;
        }
        case 2: {
            handleHelpKey();
            return;
        }
        case 3: {
            handleAboutKey();
            return;
        }
        case 4: {
            handleModeMenuKey();
            return;
        }
        case 5: {
            handleMinigameMenuKey();
            return;
        }
        case 6: {
            handleOptionMenuKey();
            return;
        }
        case 7: {
            handleScoreKey();
            return;
        }
        case 8: {
            handlePortalKey();
            break;
        }
        default:
            break;
        }
    }

    /**
     * Maps the cursor to a screen. Entry 0 starts side 1 at level 0 (side select once the story is
     * finished) when no session is stored; otherwise the mode menu. Entry 7 saves and asks to quit.
     */
    private void selectMainMenuItem() {
        switch (choiceMenu.cursor) {
        case 0: {
            if (sessionFlag == 0) {
                if (saveState.getStoryFinished() != 0) {
                    changeState(60);
                    return;
                }
                selectedSide = 1;
                levelCode = 0;
                saveState.setSide(selectedSide);
                score = 0;
                resetGame();
                changeState(20);
                return;
            }
            changeScreenState(4);
            return;
        }
        // The other entries open sub-screens: 1 the minigame menu, 2 settings, 3 the portal, 4 the
        // score, 5 help, 6 about.
        case 1: {
            changeScreenState(5);
            return;
        }
        case 2: {
            changeScreenState(1);
            return;
        }
        case 3: {
            changeScreenState(8);
            return;
        }
        case 4: {
            changeScreenState(7);
            return;
        }
        case 5: {
            changeScreenState(2);
            return;
        }
        case 6: {
            changeScreenState(3);
            return;
        }
        case 7: {
            onStopGame();
            showingMessage = true;
            messageBox.setText(((TextResource) engine.getResource(55)).texts[11], 1, 449);
            break;
        }
        default:
            break;
        }
    }

    /**
     * Releases the current sub-screen's objects, switches screenState and builds the new
     * sub-screen. Score screen 7 has nothing to release.
     */
    private void changeScreenState(int newState) {
        switch (screenState) {
        case 0: {
            releaseMainMenu();
            break;
        }
        case 1: {
            releaseSettings();
            break;
        }
        case 2: {
            releaseHelpScreen();
            break;
        }
        case 3: {
            releaseAboutScreen();
            break;
        }
        case 4: {
            releaseModeMenu();
            break;
        }
        case 5: {
            releaseMinigameMenu();
            break;
        }
        case 6: {
            releaseOptionMenu();
            break;
        }
        case 8: {
            closePortalScreen();
            break;
        }
        default:
            break;
        }
        screenState = newState;
        switch (screenState) {
        case 0: {
            // isReadyToRun answers false for states 8 and 70, so returning to the list from the
            // menu or score state replays back state 2 before the list is rebuilt.
            if (!isReadyToRun()) {
                setBackState(2);
                applyBackState();
            }
            initMainMenu();
            return;
        }
        case 1: {
            initSettings();
            return;
        }
        case 2: {
            initHelpScreen();
            return;
        }
        case 3: {
            initAboutScreen();
            return;
        }
        case 4: {
            initModeMenu();
            return;
        }
        case 5: {
            initMinigameMenu();
            return;
        }
        case 6: {
            initOptionMenu();
            return;
        }
        case 7: {
            enterScoreScreen();
            return;
        }
        case 8: {
            openPortalScreen();
            break;
        }
        default:
            break;
        }
    }

    /**
     * Requests a repaint every tick; sub-screens with their own update run it first.
     */
    private void updateMenuScreen() {
        switch (screenState) {
        case 1: {
            updateSettings();
            break;
        }
        case 7: {
            updateScoreScreen();
        }
        case 2: {
            updateHelpScreen();
            break;
        }
        case 3: {
            updateAboutScreen();
            break;
        }
        case 4: {
            updateModeMenu();
            break;
        }
        default:
            break;
        }
        needsRepaint = true;
    }

    /**
     * Draws the current sub-screen. The plain list shows soft keys 0 and 6, or, while a message is
     * open, the message box with keys 1 and 7.
     */
    private void drawMenuScreen(Graphics graphics) {
        switch (screenState) {
        case 0: {
            drawMenuBackground(graphics);
            drawMenuList(graphics, choiceMenu, menuLabels, menuScroll);
            if (!showingMessage && !showingAlert) {
                drawSoftKey(graphics, 0);
                drawSoftKey(graphics, 6);
                return;
            }
            messageBox.paint(graphics, false, 0);
            drawSoftKey(graphics, 1);
            drawSoftKey(graphics, 7);
            return;
        }
        case 1: {
            drawSettings(graphics);
            return;
        }
        case 2: {
            drawHelpScreen(graphics);
            return;
        }
        case 3: {
            drawAboutScreen(graphics);
            return;
        }
        case 4: {
            drawModeMenu(graphics);
            return;
        }
        case 5: {
            drawMinigameMenu(graphics);
            return;
        }
        case 6: {
            drawOptionMenu(graphics);
            return;
        }
        case 7: {
            drawScoreScreen(graphics);
            return;
        }
        case 8: {
            drawPortalScreen(graphics);
            break;
        }
        default:
            break;
        }
    }

    /**
     * Draws up to five centred rows 20 px apart in the medium font, the selected row in its own
     * colour and font. With three rows, a 14 px font and a 320 px screen, the block is 2 * 20 + 14
     * = 54 px and starts at y 133.
     */
    private void drawMenuList(Graphics graphics, RingBuffer menu, String[] labels, int scroll) {
        // smallFont and fontHeight switch to the medium font for the list and are restored at the
        // end, so callers keep their font.
        Font savedFont = smallFont;
        int savedHeight = smallFont.getHeight();
        graphics.setFont(mediumFont);
        fontHeight = mediumFont.getHeight();
        smallFont = mediumFont;
        int selected = menu.cursor;
        int more = 0;
        int visibleCount;
        int count = visibleCount = menu.countFree();
        // at most five rows are shown, with scroll arrows
        if (visibleCount > 5) {
            more = 1;
            visibleCount = 5;
        }
        int centerLine = screenWidth / 2;
        int blockH = (visibleCount - 1) * 20 + ByteUtils.fontHeight(445);
        int startY = screenHeight - blockH >> 1;
        if (more != 0) {
            // Scroll arrows appear only when rows are hidden: the upper one unless the cursor is
            // on entry 0, the lower one unless it is on the last entry.
            if (menu.cursor != 0) {
                engine.drawSprite(graphics, 441, 12, 0, screenWidth >> 1, startY - 5);
            }
            if (menu.cursor != menu.size() - 1) {
                engine.drawSprite(graphics, 441, 13, 0, screenWidth >> 1, startY + blockH + 5);
            }
        }
        for (int row = 0; row < visibleCount; row++) {
            int index;
            // Row positions wrap around the count of free entries, so scrolling past the end
            // starts again at the first entry.
            if ((index = scroll + row) > count - 1) {
                index -= count;
            }
            int label = menu.indexOfFree(index);
            if (selected == label) {
                graphics.setColor(16711680);
                ByteUtils.drawStringAligned(graphics, labels[label], centerLine, startY + 20 * row, Graphics.TOP | Graphics.HCENTER, 446);
            } else {
                graphics.setColor(255);
                ByteUtils.drawStringAligned(graphics, labels[label], centerLine, startY + 20 * row, Graphics.HCENTER, 449);
            }
        }
        graphics.setFont(savedFont);
        fontHeight = savedHeight;
        smallFont = savedFont;
    }

    /**
     * Repaints the gradient and five frames of resource 436, then the header and footer bars and,
     * in demo mode, the demo label.
     */
    private void drawMenuBackground(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawFrameBackground(graphics, 0, 0, screenHeight - footerHeight - hudOffset, 0);
        drawFrameBackground(graphics, 0, 0, 0, 1);
        engine.drawSprite(graphics, 436, 0, 0, screenWidth / 2, footerHeight);
        engine.drawSprite(graphics, 436, 1, 0, 0, screenHeight / 2);
        engine.drawSprite(graphics, 436, 2, 0, screenWidth, footerHeight);
        engine.drawSprite(graphics, 436, 3, 0, 0, screenHeight - footerHeight);
        engine.drawSprite(graphics, 436, 4, 0, screenWidth, screenHeight - footerHeight);
        drawHeaderBar(graphics);
        drawFooterBar(graphics);
        if (demoMode) {
            drawDemoLabel(graphics);
        }
    }

    /**
     * Drops the list and the objects of every sub-screen, so leaving state 8 frees whichever
     * sub-screen was open.
     */
    private void releaseMainMenu() {
        choiceMenu = null;
        menuLabels = null;
        messageBox = null;
        releaseModeMenu();
        releaseSettings();
        releaseHelpScreen();
        releaseAboutScreen();
        releaseMinigameMenu();
        releaseOptionMenu();
    }

    /**
     * Builds the mode list from text 1. With no stored session, or savedState 1, entry 0 is marked
     * and the cursor moves to the first free entry.
     */
    private void initModeMenu() {
        String[] labels = ((TextResource) engine.getResource(55)).texts;
        modeLabels = new String[countFields(labels[1])];
        for (int i = 0; i < modeLabels.length; i++) {
            modeLabels[i] = splitFieldAt(labels[1], i);
        }
        modeMenu = new RingBuffer(modeLabels.length, 0);
        loadPending = false;
        digitsAsArrows = true;
        modeStage = 0;
        if (saveState.getSessionFlag() == 0 || savedState == 1) {
            modeMenu.setFlag(0);
            modeMenu.seekFirstFree();
        }
    }

    private void releaseModeMenu() {
        modeMenu = null;
        modeLabels = null;
    }

    /**
     * In stage 0, confirm acts on the cursor, back returns to the list, and up and down move
     * within the free entries. Stage 1 answers the overwrite prompt.
     */
    private void handleModeMenuKey() {
        if (modeStage == 0) {
            switch (pressedAction) {
            case 1:
            case 7:
            case 15: {
                int choice = modeMenu.cursor;
                // Mirrors initModeMenu: when continuing is not offered, a confirm counts as entry
                // 1.
                if (saveState.getSessionFlag() == 0 || savedState == 1) {
                    choice = 1;
                }
                switch (choice) {
                case 0: {
                    // Continue restores the stored side before continueGame loads the session.
                    selectedSide = saveState.getSide();
                    continueGame();
                    return;
                }
                case 1: {
                    if (saveState.getStoryFinished() != 0) {
                        changeState(60);
                        return;
                    }
                    // A stored session must be confirmed before it is overwritten.
                    if (saveState.getSessionFlag() == 1) {
                        modeStage = 1;
                        promptBox.setText(((TextResource) engine.getResource(55)).texts[10], 1, 449);
                        return;
                    }
                    selectedSide = 1;
                    levelCode = 0;
                    saveState.setSide(selectedSide);
                    resetGame();
                    changeState(20);
                    score = 0;
                    return;
                }
                default:
                    return;
                }
            }
            case 2:
            case 20: {
                changeScreenState(0);
                break;
            }
            case 3:
            case 12: {
                if (modeMenu.cursor > 0) {
                    modeMenu.retreat();
                }
                break;
            }
            case 4:
            case 18: {
                if (modeMenu.cursor < modeMenu.countFree() - 1) {
                    modeMenu.advance();
                }
                break;
            }
            default:
                break;
            }
            return;
        }
        // Action 1 confirms: the stored session flag is cleared and side 1 starts at level 0 with
        // score 0.
        switch (pressedAction) {
        case 1: {
            selectedSide = 1;
            levelCode = 0;
            saveState.clearSessionFlag();
            saveState.setSide(selectedSide);
            score = 0;
            resetGame();
            changeState(20);
            return;
        }
        case 2:
        case 20: {
            modeStage = 0;
            break;
        }
        default:
            break;
        }
    }

    private void updateModeMenu() {
        needsRepaint = true;
    }

    private void drawModeMenu(Graphics graphics) {
        drawMenuBackground(graphics);
        drawMenuList(graphics, modeMenu, modeLabels, 0);
        if (modeStage == 0) {
            drawSoftKey(graphics, 0);
            drawSoftKey(graphics, 2);
            return;
        }
        promptBox.paint(graphics, false, 0);
        drawSoftKey(graphics, 1);
        drawSoftKey(graphics, 7);
    }

    /**
     * Builds the minigame list from the '#' fields of text 20.
     */
    private void initMinigameMenu() {
        String text = ((TextResource) engine.getResource(55)).texts[20];
        minigameLabels = new String[countFields(text)];
        for (int i = 0; i < minigameLabels.length; i++) {
            minigameLabels[i] = splitFieldAt(text, i);
        }
        minigameMenu = new RingBuffer(minigameLabels.length, 0);
    }

    private void releaseMinigameMenu() {
        minigameMenu = null;
        minigameLabels = null;
    }

    /**
     * Confirm on entries 0 to 2 opens the option screen, back returns to the list, and up and down
     * move the cursor.
     */
    private void handleMinigameMenuKey() {
        switch (pressedAction) {
        case 1:
        case 7:
        case 15: {
            switch (minigameMenu.cursor) {
            case 0:
            case 1:
            case 2: {
                // Entries 0-2 become minigameKind: 0 leads to the rhythm scene, 1 to the puzzle
                // screen, 2 to a records view.
                minigameKind = minigameMenu.cursor;
                changeScreenState(6);
                break;
            }
            default:
                break;
            }
            return;
        }
        case 2:
        case 20: {
            changeScreenState(0);
            break;
        }
        case 3:
        case 12: {
            minigameMenu.retreat();
            return;
        }
        case 4:
        case 18: {
            minigameMenu.advance();
            return;
        }
        default:
            break;
        }
    }

    private void drawMinigameMenu(Graphics graphics) {
        drawMenuBackground(graphics);
        drawMenuList(graphics, minigameMenu, minigameLabels, 0);
        drawSoftKey(graphics, 0);
        drawSoftKey(graphics, 2);
    }

    private void initOptionMenu() {
        // The records view has no option list. It reads two shorts from the scene manager and is
        // labelled with the first two minigame-menu fields.
        if (minigameKind == 2) {
            records = new short[2];
            for (int i = 0; i < records.length; i++) {
                records[i] = saveState.getShortAt(i);
            }
            return;
        }
        String text = ((TextResource) engine.getResource(55)).texts[21];
        optionLabels = new String[countFields(text)];
        for (int i = 0; i < optionLabels.length; i++) {
            optionLabels[i] = splitFieldAt(text, i);
        }
        optionMenu = new RingBuffer(optionLabels.length, 0);
    }

    private void releaseOptionMenu() {
        optionMenu = null;
        optionLabels = null;
        records = null;
    }

    /**
     * In the records view, only back acts, returning to the minigame menu.
     */
    private void handleOptionMenuKey() {
        if (minigameKind == 2) {
            if (pressedAction == 2 || pressedAction == 20) {
                changeScreenState(5);
                return;
            }
            return;
        }
        switch (pressedAction) {
        case 1:
        case 7:
        case 15: {
            // chosenLevel and freePlay are set before the state change so the next scene can
            // read them.
            chosenLevel = optionMenu.cursor;
            freePlay = 1;
            switch (minigameKind) {
            case 0: {
                changeState(30);
                break;
            }
            case 1: {
                changeState(40);
                break;
            }
            default:
                break;
            }
            return;
        }
        case 2:
        case 20: {
            changeScreenState(5);
            return;
        }
        case 3:
        case 12: {
            optionMenu.retreat();
            return;
        }
        case 4:
        case 18: {
            optionMenu.advance();
            break;
        }
        default:
            break;
        }
    }

    private void drawOptionMenu(Graphics graphics) {
        drawMenuBackground(graphics);
        // The records view shows two label:value lines; the labels are the first two fields of
        // text 20 and the values were read by initOptionMenu.
        if (minigameKind == 2) {
            drawTextFrame(graphics, 2);
            int top = textFrameTop(2);
            String text = ((TextResource) engine.getResource(55)).texts[20];
            graphics.setColor(16777215);
            for (int i = 0; i < 2; i++) {
                String label = splitFieldAt(text, i);
                String labelWithColon = new StringBuffer().append(label).append(":").toString();
                ByteUtils.drawStringAligned(graphics, new StringBuffer().append(labelWithColon).append(records[i]).toString(), screenWidth / 2, top + (6 + ByteUtils.fontHeight(449)) * i, Graphics.TOP | Graphics.HCENTER, 449);
            }
            drawSoftKey(graphics, 2);
            return;
        }
        drawMenuList(graphics, optionMenu, optionLabels, 0);
        drawSoftKey(graphics, 0);
        drawSoftKey(graphics, 2);
    }

    /**
     * Reads the sound state and loads the arrow images, ignoring failures. arrowLabels keeps the
     * first two '#' fields of text 4, plus a third when more than one language is valid;
     * drawSettings uses index 0 for sound on and 1 for sound off.
     */
    private void initSettings() {
        soundOn = isSoundOn();
        try {
            leftArrowImage = Image.createImage("/lArrow.png");
            rightArrowImage = Image.createImage("/rArrow.png");
        } catch (Exception e) {
        }
        if (Localization.validLangCount > 1) {
            arrowLabels = new String[3];
        } else {
            arrowLabels = new String[2];
        }
        String text = ((TextResource) engine.getResource(55)).texts[4];
        for (int i = 0; i < arrowLabels.length; i++) {
            arrowLabels[i] = splitFieldAt(text, i);
        }
    }

    private void releaseSettings() {
        arrowLabels = null;
        leftArrowImage = null;
        rightArrowImage = null;
    }

    private void handleSettingsKey() {
        switch (pressedAction) {
        case 2:
        case 20: {
            changeScreenState(0);
            return;
        }
        case 3:
        case 4:
        case 12:
        case 18: {
            if (Localization.validLangCount > 1) {
                // Up and down alternate between the sound row and the language row; with one
                // language the cursor stays on sound.
                arrowIndex = 1 - arrowIndex;
            }
            break;
        }
        case 5:
        case 6:
        case 7:
        case 14:
        case 16: {
            if (arrowIndex == 0) {
                soundOn = !soundOn;
                setSoundEnabled(soundOn);
                applyBackState();
                return;
            }
            // Actions 5 and 7 step back through the languages and the others step forward, both
            // wrapping. With three languages, language 0 goes to 2 on action 5 and to 1 on action
            // 6.
            if (pressedAction != 5 && pressedAction != 7) {
                Localization.langSelected = (byte) ((Localization.langSelected + 1) % Localization.validLangCount);
            } else if (Localization.langSelected > 0) {
                Localization.langSelected--;
            } else {
                Localization.langSelected = (byte) (Localization.validLangCount - 1);
            }
            // The new language is stored, saved and loaded. The title state is then re-entered
            // with returnToTitle set, so loadGameData reads the reloaded texts and moves straight
            // on to the menu.
            languageData[0] = Localization.langSelected;
            saveGame();
            stopSound();
            localization.loadAll();
            returnToTitle = true;
            changeState(1003);
            return;
        }
        default:
            break;
        }
    }

    private void updateSettings() {
        needsRepaint = true;
    }

    /**
     * Highlights the selected row with a box as wide as its label. With several languages the
     * sound row sits two lines above the centre and the language row at the centre; otherwise the
     * sound row is centred.
     */
    private void drawSettings(Graphics graphics) {
        drawMenuBackground(graphics);
        int labelIndex = soundOn ? 0 : 1;
        int labelWidth = 0;
        if (arrowIndex == 0) {
            labelWidth = ByteUtils.stringWidth(arrowLabels[labelIndex], 445);
        } else if (Localization.validLangCount > 1) {
            labelWidth = ByteUtils.stringWidth(arrowLabels[2], 445);
        }
        int lineH = ByteUtils.fontHeight(445);
        int rowY;
        if (Localization.validLangCount > 1) {
            rowY = (screenHeight >> 1) - 2 * lineH;
        } else {
            rowY = screenHeight >> 1;
        }
        int languageRowY = rowY + 2 * lineH;
        int markY = arrowIndex == 0 ? rowY + 1 : languageRowY + 1;
        int color = graphics.getColor();
        graphics.setColor(11184810);
        // The grey highlight is as wide as the current label. The arrows sit 10 pixels outside it.
        graphics.fillRect((screenWidth >> 1) - labelWidth / 2, markY - lineH / 2, labelWidth, lineH);
        graphics.setColor(color);
        graphics.drawImage(leftArrowImage, (screenWidth >> 1) - labelWidth / 2 - 10, markY, Graphics.VCENTER | Graphics.RIGHT);
        graphics.drawImage(rightArrowImage, (screenWidth >> 1) + labelWidth / 2 + 10, markY, Graphics.VCENTER | Graphics.LEFT);
        ByteUtils.drawStringAligned(graphics, arrowLabels[labelIndex], screenWidth >> 1, rowY, Graphics.VCENTER | Graphics.HCENTER, 445);
        if (Localization.validLangCount > 1) {
            ByteUtils.drawStringAligned(graphics, arrowLabels[2], screenWidth >> 1, languageRowY, Graphics.VCENTER | Graphics.HCENTER, 445);
        }
        drawSoftKey(graphics, 2);
    }

    /**
     * Loads the menu resources only when confirmPending is set; as menu sub-screen 7 with the flag
     * clear it does nothing.
     */
    private void enterScoreScreen() {
        if (confirmPending) {
            loadMenuResources();
        }
    }

    private void updateScoreScreen() {
        needsRepaint = true;
    }

    /**
     * Shows the score centred. The community prompt and soft key 8 appear only with a community
     * URL and a positive score.
     */
    private void drawScoreScreen(Graphics graphics) {
        drawMenuBackground(graphics);
        ByteUtils.drawStringAligned(graphics, new StringBuffer().append(Localization.texts[8]).append(": ").toString(), screenWidth >> 1, (screenHeight >> 1) - 2 * ByteUtils.fontHeight(442), Graphics.VCENTER | Graphics.HCENTER, 442);
        ByteUtils.drawStringAligned(graphics, new StringBuffer().append("").append(score).toString(), screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER, 442);
        if (Localization.communityUrl != null && score > 0) {
            ByteUtils.drawStringAligned(graphics, Localization.texts[9], screenWidth >> 1, (screenHeight >> 1) + 2 * ByteUtils.fontHeight(443) + 20, Graphics.VCENTER | Graphics.HCENTER, 443);
            drawSoftKey(graphics, 8);
        }
        drawSoftKey(graphics, 2);
    }

    /**
     * Confirm with a positive score opens the community URL built from the score and language
     * code. After a successful open, and on back, it leaves to state 8 (clearing confirmPending)
     * or to the main list.
     */
    private void handleScoreKey() {
        switch (pressedAction) {
        case 1:
        case 7: {
            if (score > 0) {
                openPlatformUrl(CommunityUrl.createCommunityURL(score, Localization.langCodes[Localization.langSelected]));
                if (platformOpened) {
                    if (confirmPending) {
                        changeState(8);
                        confirmPending = false;
                    } else {
                        changeScreenState(0);
                    }
                }
                platformOpened = false;
            }
            break;
        }
        case 2:
        case 20: {
            if (confirmPending) {
                changeState(8);
                confirmPending = false;
                return;
            }
            changeScreenState(0);
            return;
        }
        default:
            break;
        }
    }

    /**
     * Shows text 15 in a paged box; handleHelpKey turns its pages with up and down.
     */
    private void initHelpScreen() {
        dialogPanel = new PagedTextBox(0, 20, screenWidth - 5, screenHeight - 40);
        dialogPanel.setBounds(25, 25, 10, 10);
        panelText = ((TextResource) engine.getResource(55)).texts[15];
        dialogPanel.setPagedText(panelText, 1, 449);
    }

    private void releaseHelpScreen() {
        dialogPanel = null;
        panelText = null;
    }

    private void handleHelpKey() {
        switch (pressedAction) {
        case 2:
        case 20: {
            changeScreenState(0);
            break;
        }
        case 3:
        case 12: {
            dialogPanel.prevPage();
            return;
        }
        case 4:
        case 18: {
            dialogPanel.nextPage();
            return;
        }
        default:
            break;
        }
    }

    private void updateHelpScreen() {
        needsRepaint = true;
    }

    private void drawHelpScreen(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawFrameBackground(graphics, 0, 0, screenHeight - footerHeight - hudOffset, 0);
        drawFrameBackground(graphics, 0, 0, 0, 1);
        engine.drawSprite(graphics, 436, 5, 0, screenWidth, screenHeight - footerHeight);
        engine.drawSprite(graphics, 436, 6, 0, 0, screenHeight / 4);
        engine.drawSprite(graphics, 436, 7, 0, screenWidth, screenHeight / 6);
        engine.drawSprite(graphics, 436, 8, 0, 0, screenHeight * 3 / 4);
        drawFramedBox(graphics, 0, 16, screenWidth, screenHeight - 32, 448, 12, 12, true, false);
        dialogPanel.paintWithArrows(graphics);
        drawHeaderBar(graphics);
        drawFooterBar(graphics);
        drawSoftKey(graphics, 2);
    }

    /**
     * The about text is field 0 of text 16, then the version, then field 1. In a demo build
     * 'DEMO|' is put in front, so field 0 starts with it. inputActive stays set until
     * releaseAboutScreen.
     */
    private void initAboutScreen() {
        inputActive = true;
        dialogPanel = new PagedTextBox(0, 20, screenWidth - 5, screenHeight - 40);
        dialogPanel.setBounds(25, 25, 10, 10);
        String text = ((TextResource) engine.getResource(55)).texts[16];
        if (Localization.isDemo) {
            text = new StringBuffer().append("DEMO|").append(text).toString();
        }
        panelText = splitFieldAt(text, 0);
        panelText = new StringBuffer().append(panelText).append(version).toString();
        panelText = new StringBuffer().append(panelText).append(splitFieldAt(text, 1)).toString();
        dialogPanel.setPagedText(panelText, 1, 449);
    }

    private void releaseAboutScreen() {
        dialogPanel = null;
        panelText = null;
        inputActive = false;
    }

    private void handleAboutKey() {
        switch (pressedAction) {
        case 2:
        case 20: {
            changeScreenState(0);
            break;
        }
        case 3:
        case 12: {
            dialogPanel.prevPage();
            return;
        }
        case 4:
        case 18: {
            dialogPanel.nextPage();
            return;
        }
        default:
            break;
        }
    }

    private void updateAboutScreen() {
        needsRepaint = true;
    }

    private void drawAboutScreen(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawFrameBackground(graphics, 0, 0, screenHeight - footerHeight - hudOffset, 0);
        drawFrameBackground(graphics, 0, 0, 0, 1);
        engine.drawSprite(graphics, 436, 5, 0, screenWidth, screenHeight - footerHeight);
        engine.drawSprite(graphics, 436, 6, 0, 0, screenHeight / 4);
        engine.drawSprite(graphics, 436, 7, 0, screenWidth, screenHeight / 6);
        engine.drawSprite(graphics, 436, 8, 0, 0, screenHeight * 3 / 4);
        drawFramedBox(graphics, 0, 16, screenWidth, screenHeight - 32, 448, 12, 12, true, false);
        dialogPanel.paintWithArrows(graphics);
        drawHeaderBar(graphics);
        drawFooterBar(graphics);
        drawSoftKey(graphics, 2);
    }

    /**
     * Queues the side-select set, including text 57, which holds one description per side.
     */
    private void loadSideSelectResources() {
        engine.clearRequests();
        engine.request(438);
        engine.request(441);
        engine.request(454);
        engine.request(448);
        engine.request(55);
        engine.request(57);
        stopSound();
        engine.isSequential = true;
        engine.startLoading();
    }

    /**
     * Starts with side 0 selected and shows its description from text 57.
     */
    private void initSideSelect() {
        digitsAsArrows = true;
        selectedSide = 0;
        sideMenuBox = new PagedTextBox(2, screenHeight - footerHeight - 2 - 60, screenWidth - 4, 60);
        sideMenuBox.setIcon(448, 12, 12);
        sideMenuBox.setText(((TextResource) engine.getResource(57)).texts[selectedSide], 1, 449);
        sideStage = 0;
        setBackState(2);
        applyBackState();
    }

    /**
     * Builds three byte rows sized from stageSizes of the selected side. The first three entries
     * of each row start at 1, and side 0 also sets entry 3 of row 0. So each size must be at least
     * 3, and row 0 at least 4 for side 0. It writes to player, so resetActor must run first.
     */
    private void resetTileState() {
        tileState = null;
        tileState = new byte[3][];
        tileState[0] = new byte[stageSizes[selectedSide][0]];
        tileState[1] = new byte[stageSizes[selectedSide][1]];
        tileState[2] = new byte[stageSizes[selectedSide][2]];
        for (int i = 0; i < tileState.length; i++) {
            for (int j = 0; j < tileState[i].length; j++) {
                if (j < 3) {
                    tileState[i][j] = 1;
                } else {
                    tileState[i][j] = 0;
                }
            }
        }
        if (selectedSide == 0) {
            tileState[0][3] = 1;
        }
        player.pose = 0;
        player.poseAlt = 0;
        player.effectFrame = 0;
    }

    private void releaseSideSelect() {
        sideMenuBox = null;
    }

    /**
     * Stage 0: confirm starts a game or asks before overwriting a stored session, back sets
     * quitRequested and returns to the menu, and actions 5, 6, 14 and 16 swap sides. Stage 1
     * answers the prompt.
     */
    private void handleSideSelectKey() {
        switch (sideStage) {
        case 0: {
            switch (pressedAction) {
            case 1:
            case 7:
            case 15: {
                if (saveState.getSessionFlag() == 1) {
                    sideStage = 1;
                    sideMenuBox.setText(((TextResource) engine.getResource(55)).texts[10], 1, 449);
                    break;
                }
                // Side 1 starts at level 0 and side 0 at level 11.
                if (selectedSide == 1) {
                    levelCode = 0;
                    resetGame();
                    changeState(20);
                } else {
                    levelCode = 11;
                    resetGame();
                    changeState(20);
                }
                score = 0;
                saveState.setSide(selectedSide);
                break;
            }
            case 2:
            case 20: {
                // quitRequested makes resetMenu open the mode menu when a session is stored.
                quitRequested = true;
                changeState(8);
                break;
            }
            case 5:
            case 6:
            case 14:
            case 16: {
                selectedSide = 1 - selectedSide;
                sideMenuBox.setText(((TextResource) engine.getResource(57)).texts[selectedSide], 1, 449);
                break;
            }
            default:
                break;
            }
            return;
        }
        case 1: {
            switch (pressedAction) {
            // Confirming clears the stored session flag before the side is saved.
            case 1: {
                if (selectedSide == 1) {
                    levelCode = 0;
                    resetGame();
                    changeState(20);
                    score = 0;
                } else {
                    levelCode = 11;
                    resetGame();
                    changeState(20);
                    score = 0;
                }
                saveState.clearSessionFlag();
                saveState.setSide(selectedSide);
                return;
            }
            case 2:
            case 20: {
                sideStage = 0;
                sideMenuBox.setText(((TextResource) engine.getResource(57)).texts[selectedSide], 1, 449);
                return;
            }
            default:
                return;
            }
        }
        default:
            break;
        }
    }

    private void updateSideSelect() {
        needsRepaint = true;
    }

    /**
     * Two 80 px cards side by side, 160 px in all, centred: on a 240 px screen they start at x 40
     * and 120. Each card gets its side's frame from resource 454.
     */
    private void drawSideSelect(Graphics graphics) {
        drawSideBackground(graphics);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int startX = (screenWidth - 160) / 2;
        for (int i = 0; i < 2; i++) {
            drawSideCard(graphics, startX + 80 * i, headerHeight + 5, selectedSide == i);
            engine.drawSprite(graphics, 454, 0, i, startX + 80 * i, headerHeight + 5);
        }
        sideMenuBox.paint(graphics, false, 0);
        drawHeaderBar(graphics);
        drawFooterBar(graphics);
        if (sideStage == 0) {
            drawSoftKey(graphics, 0);
            drawSoftKey(graphics, 2);
            return;
        }
        drawSoftKey(graphics, 1);
        drawSoftKey(graphics, 7);
    }

    /**
     * An 80 x 97 card with a one-pixel border; the selected card gets an inner fill inset by two
     * pixels.
     */
    public final void drawSideCard(Graphics graphics, int x, int y, boolean selected) {
        graphics.setColor(12350);
        graphics.fillRect(x, y, 80, 97);
        graphics.setColor(0);
        graphics.fillRect(x + 1, y + 1, 78, 95);
        if (selected) {
            graphics.setColor(4887466);
            graphics.fillRect(x + 2, y + 2, 76, 93);
        }
    }

    public final void drawSideBackground(Graphics graphics) {
        drawBackground(graphics);
    }

    /**
     * Draws the background in a left and a right strip, each width pixels wide, then restores the
     * full clip. At screenWidth / 2 + 1 the two strips overlap and cover the screen.
     */
    public final void drawSplitScreen(Graphics graphics, int width) {
        graphics.setClip(0, 0, width, screenHeight);
        drawSideBackground(graphics);
        graphics.setClip(screenWidth - width, 0, width, screenHeight);
        drawSideBackground(graphics);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Resets the game tables first and then loads the stored session over them; loadPending makes
     * startGame restore the item groups and resume the board.
     */
    private void continueGame() {
        resetGame();
        saveState.load();
        loadPending = true;
        changeState(20);
    }

    /**
     * Clears the per-game tables for a new or resumed game. resetActor must come before
     * resetTileState, which writes to player. Side 1 starts the timer at 52 and side 0 at 56.
     */
    private void resetGame() {
        stopSound();
        levelDone = false;
        resumingBoard = false;
        boardPhase = 0;
        inTransition = false;
        fillBytes(boardMarks, (byte) 1);
        fillBytes(flags, (byte) 0);
        fillByteRows(cellFlags, (byte) 0);
        fillBytes(visited, (byte) 0);
        fillByteRows(cellStates, (byte) 0);
        resetSprites();
        resetActor();
        resetTileState();
        progress = 0;
        if (selectedSide == 1) {
            timer = 52;
        } else {
            timer = 56;
        }
        for (int i = 0; i < itemStore.visited.length; i++) {
            itemStore.visited[i] = null;
        }
        pendingEvents.removeAllElements();
        queuedMoves.removeAllElements();
        savedState = 0;
    }

    /**
     * Sets every element of bytes to value; fillByteRows applies it to each row.
     */
    private void fillBytes(byte[] bytes, byte value) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = value;
        }
    }

    private void fillByteRows(byte[][] rows, byte value) {
        for (int i = 0; i < rows.length; i++) {
            fillBytes(rows[i], value);
        }
    }

    /**
     * Replaces every character sprite with a new Item numbered by its index.
     */
    private void resetSprites() {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = new Item();
            sprites[i].first = i;
            sprites[i].extra = 0;
            // Bonus comes from column 3 of the side's tile grid, so that grid needs at least
            // characterCount rows.
            sprites[i].facing = stageTiles[selectedSide][i][3];
        }
    }

    /**
     * Builds a fresh player: starting stats from row side * 2 of stageSpawns, per-character limits
     * from row side of stageLimits, and one flag per field of config text 2, the same count as
     * countB.
     */
    private void resetActor() {
        player = null;
        player = new Actor();
        player.counters = newByteArray(counterCount);
        player.values = new short[statCount];
        for (int i = 0; i < player.values.length; i++) {
            player.values[i] = stageSpawns[selectedSide * 2][i];
        }
        player.levels = new short[characterNames.length];
        for (int i = 0; i < player.levels.length; i++) {
            player.levels[i] = stageLimits[selectedSide][i];
        }
        player.itemFlags = newByteArray(countFields(configStrings[2]));
    }

    /**
     * Queues the board's resources: the common set, level resource 1 + levelCode, the selected
     * side's slot resources and sprite range, and target resource 403 + i for each stageTargets
     * entry equal to the level. If a request throws, the exception is printed and loading does not
     * start.
     */
    private void loadGameResources() {
        try {
            engine.clearRequests();
            engine.request(0);
            engine.request(411);
            engine.request(433);
            engine.request(438);
            engine.request(441);
            engine.request(448);
            engine.request(451);
            engine.request(452);
            engine.request(453);
            engine.request(439);
            engine.request(1 + levelCode);
            // Side 1 on level 0 and side 0 on level 14 also load 434 and 573, the intro sprites
            // drawTransition uses for each side.
            if (selectedSide == 1) {
                if (levelCode == 0) {
                    engine.request(434);
                }
                // Slot resources are numbered 23 + itemCount + i over the side's slot range, the
                // same split startGame uses.
                for (int i = 0; i < slotStart; i++) {
                    engine.request(23 + itemCount + i);
                }
            } else {
                if (levelCode == 14) {
                    engine.request(573);
                }
                for (int i = slotStart; i < slotCount; i++) {
                    engine.request(23 + itemCount + i);
                }
            }
            if (selectedSide == 1) {
                for (int i = 455; i <= 518; i++) {
                    engine.request(i);
                }
                for (int i = 0; i < 8; i++) {
                    engine.request(576 + i);
                }
            } else {
                for (int i = 519; i <= 570; i++) {
                    engine.request(i);
                }
                for (int i = 0; i < 8; i++) {
                    engine.request(584 + i);
                }
            }
            for (int i = 0; i < stageTargets[selectedSide].length; i++) {
                if (stageTargets[selectedSide][i] == levelCode) {
                    engine.request(403 + i);
                }
            }
            engine.request(55);
            engine.request(895);
            engine.request(896);
            engine.isSequential = true;
            stopSound();
            engine.startLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The state 20 reset step: resets the player, loads the level and fills the selected side's
     * slots from itemStore. A pending load restores the saved groups and resumes the board;
     * otherwise a new board starts. Back state 3 is applied even if setup throws.
     */
    private void startGame() {
        try {
            digitsAsArrows = false;
            player.reset();
            // A fresh game takes the characters' places from the data again: the rows of the last
            // session hold its op 27 moves.
            if (!loadPending && !resumingBoard) {
                stageTiles[0] = ((GridLoader) engine.getResource(895)).grid;
                stageTiles[1] = ((GridLoader) engine.getResource(896)).grid;
                resetSprites();
            }
            board.loadLevel(levelCode);
            for (int i = 0; i < slots.length; i++) {
                slots[i] = null;
            }
            if (selectedSide == 1) {
                for (int i = 0; i < slotStart; i++) {
                    slots[i] = itemStore.getLevel(itemCount + i);
                }
            } else {
                for (int i = slotStart; i < slotCount; i++) {
                    slots[i] = itemStore.getLevel(itemCount + i);
                }
            }
            if (loadPending) {
                saveState.readGroups(slots);
                board.resumeSaved();
                loadPending = false;
            } else {
                board.startNew();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // animating stays false until the first updateGame, so input and drawing wait for one
        // board update.
        setBackState(3);
        applyBackState();
        animating = false;
    }

    /**
     * Commits the board state, then releases the board.
     */
    private void leaveBoard() {
        board.commitState();
        board.release();
    }

    /**
     * Board input is ignored until updateGame has run once after startGame.
     */
    private void handleBoardInput() {
        if (!animating) {
            return;
        }
        board.handleInput();
    }

    private void updateGame() {
        board.update();
        needsRepaint = true;
        animating = true;
    }

    private void drawBoard(Graphics graphics) {
        if (!animating) {
            return;
        }
        graphics.setColor(3234993);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        board.paint(graphics);
    }

    /**
     * Back opens the pause menu in every transition state. During the intro, action 1 skips the
     * rest for kinds 0 and 1 by advancing the timer by the remaining steps, so with 10 steps and 3
     * played it adds 7. In state 3, kind 1 starts closing the panels on action 7 or 15.
     */
    public final void handleTransitionKey() {
        if (pressedAction == 2 || pressedAction == 20) {
            board.openPauseMenu();
        } else if (transitionState == 2) {
            if (pressedAction == 1) {
                switch (transitionKind) {
                case 0:
                case 1: {
                    advanceTimer(transitionSteps - transitionStep);
                    transitionState = 1;
                    break;
                }
                default:
                    break;
                }
            }
        } else if (transitionState == 3 && transitionKind == 1) {
            switch (pressedAction) {
            case 7:
            case 15: {
                transitionState = 0;
                break;
            }
            default:
                break;
            }
        }
    }

    /**
     * State 0 closes the panels 10 pixels per tick, up to half the screen plus one. State 2 plays
     * the intro one timer step per tick. State 1 opens the panels and clears inTransition when fully
     * open. For a 240-pixel screen, closing stops at 121 after 13 ticks.
     */
    public final void updateTransition() {
        frameCount++;
        switch (transitionState) {
        case 0: {
            slideX += 10;
            if (slideX > screenWidth / 2 + 1) {
                slideX = screenWidth / 2 + 1;
                transitionState = 2;
                // Side 0 starts at cell (4, 6) on level 14 and side 1 at cell (6, 2) on level 0.
                // If the level differs, it switches and state 20 is re-entered with resumingBoard
                // set.
                if (selectedSide == 0) {
                    player.reset();
                    placeActorAtCell(4, 6);
                    setActorDirection(1, 1);
                    board.setReady(true);
                    if (levelCode != 14) {
                        levelCode = 14;
                        resumingBoard = true;
                        changeState(20);
                        return;
                    }
                    break;
                }
                player.reset();
                placeActorAtCell(6, 2);
                setActorDirection(1, 0);
                board.setReady(true);
                if (levelCode != 0) {
                    levelCode = 0;
                    resumingBoard = true;
                    changeState(20);
                    return;
                }
            }
            break;
        }
        // Opening: the panels shrink 10 px per tick, and once below zero they clamp and the
        // transition ends.
        case 1: {
            slideX -= 10;
            if (slideX < 0) {
                slideX = 0;
                inTransition = false;
                return;
            }
            break;
        }
        // Intro: one timer step and one intro frame per tick until transitionSteps is reached,
        // then the panels open.
        case 2: {
            advanceTimer(1);
            transitionStep++;
            if (transitionStep >= transitionSteps) {
                transitionState = 1;
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Draws the panels, then the intro frame transitionStep of the side's sprite in state 2, or
     * the stage name and prompt box in state 3. The bars, soft keys and board overlay go on top.
     */
    public final void drawTransition(Graphics graphics) {
        drawSplitScreen(graphics, slideX);
        if (transitionState == 2) {
            int y = screenHeight / 3;
            if (selectedSide == 1) {
                engine.drawSprite(graphics, 434, 0, transitionStep, screenWidth / 2, y);
            } else {
                engine.drawSprite(graphics, 573, 0, transitionStep, screenWidth / 2, y);
            }
        } else if (transitionState == 3) {
            drawStageName(graphics, selectedSide, screenHeight - footerHeight - 2 - 60);
            promptBox.paint(graphics, true, frameCount);
        }
        drawHeaderBar(graphics);
        drawFooterBar(graphics);
        if (transitionState == 2) {
            drawSoftKey(graphics, 5);
        }
        drawSoftKey(graphics, 4);
        board.paintOverlay(graphics);
    }

    /**
     * Allocates matching delta and index arrays of count entries, replacing the previous ones.
     */
    public final void setStatBuffers(int count) {
        if (statDeltas != null) {
            statDeltas = null;
        }
        if (statIndices != null) {
            statIndices = null;
        }
        statDeltas = newShortArray(count);
        statIndices = newByteArray(count);
    }

    /**
     * Queues the rhythm scene set; resource 571 + selectedSide is the selected side's own entry.
     */
    private void loadRhythmResources() {
        engine.clearRequests();
        engine.request(438);
        engine.request(451);
        engine.request(375);
        engine.request(376);
        engine.request(377);
        engine.request(378);
        engine.request(571 + selectedSide);
        engine.request(574);
        engine.request(441);
        engine.request(448);
        engine.request(452);
        engine.request(55);
        for (int i = 0; i < 7; i++) {
            engine.request(902 + i);
        }
        stopSound();
        engine.isSequential = true;
        engine.startLoading();
    }

    /**
     * Creates a fresh rhythm scene and replays back state 2.
     */
    private void initRhythmScene() {
        digitsAsArrows = true;
        rhythmScene = new RhythmScene();
        setBackState(2);
        applyBackState();
    }

    private void releaseRhythmScene() {
        rhythmScene = null;
    }

    private void handleRhythmInput() {
        rhythmScene.update();
    }

    private void updateRhythmScene() {
        rhythmScene.advance();
        needsRepaint = true;
    }

    private void drawRhythmScene(Graphics graphics) {
        rhythmScene.paint(graphics);
    }

    private void loadPuzzleResources() {
        engine.clearRequests();
        engine.request(438);
        engine.request(451);
        engine.request(370);
        engine.request(371);
        engine.request(372);
        engine.request(373);
        engine.request(374);
        engine.request(441);
        engine.request(448);
        engine.request(452);
        engine.request(55);
        engine.request(330);
        stopSound();
        engine.isSequential = true;
        engine.startLoading();
    }

    /**
     * Creates a fresh puzzle screen and applies back state 3.
     */
    private void initPuzzleScreen() {
        digitsAsArrows = true;
        puzzleScreen = new PuzzleScreen();
        setBackState(3);
        applyBackState();
    }

    private void releasePuzzleScreen() {
        puzzleScreen = null;
    }

    private void handlePuzzleInput() {
        puzzleScreen.update();
    }

    private void updatePuzzleScreen() {
        puzzleScreen.step();
        needsRepaint = true;
    }

    private void drawPuzzleScreen(Graphics graphics) {
        puzzleScreen.render(graphics);
    }

    /**
     * pausePage picks the pause sub-screen: 0 the list, 1 sound, 2 help, 3 quit confirmation.
     */
    public final void handlePauseKey(int screenKind) {
        switch (pausePage) {
        case 0: {
            handlePauseMenuKey(screenKind);
            return;
        }
        case 1: {
            handleSoundToggleKey();
            return;
        }
        case 2: {
            handlePauseHelpKey();
            return;
        }
        case 3: {
            handleQuitConfirmKey(screenKind);
            break;
        }
        default:
            break;
        }
    }

    /**
     * screenKind 0 is the board, 1 the rhythm scene and 2 the puzzle screen. Resuming, from row 0
     * or with back, restores that scene's running phase and replays the back state. Rows 1 to 3
     * open the sound, help and quit pages.
     */
    private void handlePauseMenuKey(int screenKind) {
        switch (pressedAction) {
        case 1:
        case 7:
        case 15: {
            switch (menuRow) {
            case 0:
                switch (screenKind) {
                case 0: {
                    boardPhase = board.savedPhase;
                    applyBackState();
                    return;
                }
                case 1: {
                    rhythmScene.phase = 0;
                    applyBackState();
                    return;
                }
                case 2: {
                    puzzleScreen.state = 0;
                    applyBackState();
                    return;
                }
                default:
                    return;
                }
            // The sound page starts from the current setting.
            case 1:
                soundToggle = isSoundOn();
                pausePage = 1;
                break;
            case 2:
                pausePage = 2;
                dialogPanel = new PagedTextBox(20, 30, screenWidth - 40, screenHeight - 60);
                dialogPanel.setBounds(25, 25, 10, 10);
                dialogPanel.setIcon(448, 12, 12);
                panelText = ((TextResource) engine.getResource(55)).texts[15];
                dialogPanel.setPagedText(panelText, 1, 449);
                break;
            case 3: {
                promptBox.setText(((TextResource) engine.getResource(55)).texts[19], 1, 449);
                pausePage = 3;
                break;
            }
            default:
                break;
            }
            return;
        }
        case 2:
        case 20: {
            switch (screenKind) {
            case 0:
                boardPhase = board.savedPhase;
                applyBackState();
                return;
            case 1:
                rhythmScene.phase = 0;
                applyBackState();
                return;
            case 2:
                puzzleScreen.state = 0;
                applyBackState();
                return;
            default:
                return;
            }
        }
        case 3:
        case 12: {
            // The cursor wraps over rows 0 to 3: up from 0 goes to 3 and down from 3 goes to 0.
            menuRow--;
            if (menuRow < 0) {
                menuRow = 3;
                return;
            }
            break;
        }
        case 4:
        case 18: {
            menuRow++;
            if (menuRow > 3) {
                menuRow = 0;
                return;
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * A direction key flips sound and applies it at once; back returns to the pause list.
     */
    private void handleSoundToggleKey() {
        switch (pressedAction) {
        case 2:
        case 20: {
            pausePage = 0;
            return;
        }
        case 3:
        case 4:
        case 12:
        case 18: {
            soundToggle = !soundToggle;
            setSoundEnabled(soundToggle);
            break;
        }
        default:
            break;
        }
    }

    /**
     * Leaving the help page drops its panel; up and down turn pages.
     */
    private void handlePauseHelpKey() {
        switch (pressedAction) {
        case 2:
        case 20: {
            pausePage = 0;
            dialogPanel = null;
            panelText = null;
            return;
        }
        case 3:
        case 12: {
            dialogPanel.prevPage();
            return;
        }
        case 4:
        case 18: {
            dialogPanel.nextPage();
            break;
        }
        default:
            break;
        }
    }

    /**
     * Confirming quit stores progress before going to the menu. On the board outside a transition
     * the board state is committed and the full session saved; otherwise only the demo time is
     * stored. quitRequested is cleared so the menu opens on its list.
     */
    private void handleQuitConfirmKey(int screenKind) {
        switch (pressedAction) {
        case 1: {
            if (screenKind == 0) {
                if (!inTransition) {
                    board.commitState();
                    saveState.save();
                } else {
                    saveState.setElapsedMillis(demoTimeLeft);
                }
            } else {
                saveState.setElapsedMillis(demoTimeLeft);
            }
            quitRequested = false;
            changeState(8);
            return;
        }
        case 2:
        case 20: {
            pausePage = 0;
            break;
        }
        default:
            break;
        }
    }

    public final void drawPauseOverlay(Graphics graphics) {
        switch (pausePage) {
        case 0: {
            drawPauseMenu(graphics);
            return;
        }
        case 1: {
            drawSoundMenu(graphics);
            return;
        }
        case 2: {
            drawPauseHelp(graphics);
            return;
        }
        case 3: {
            drawQuitConfirm(graphics);
            break;
        }
        default:
            break;
        }
    }

    /**
     * Draws the pause list in a text frame under title field 0 of text 14; the row at menuRow uses
     * font 450 and its own colour.
     */
    public final void drawPauseMenu(Graphics graphics) {
        String txtMenu = ((TextResource) engine.getResource(55)).texts[13];
        String titleText = ((TextResource) engine.getResource(55)).texts[14];
        // countFields already counts fields, so items is the field count plus one. The frame
        // adds a title line. Entry i is drawn at line i + 1, leaving a blank line under the title.
        int items = countFields(txtMenu) + 1;
        drawTextFrame(graphics, items + 1);
        int top = textFrameTop(items + 1);
        int lineH = ByteUtils.fontHeight(449);
        graphics.setColor(16777215);
        ByteUtils.drawStringAligned(graphics, splitFieldAt(titleText, 0), screenWidth / 2, top, Graphics.TOP | Graphics.HCENTER, 449);
        for (int i = 1; i < items; i++) {
            int font = 449;
            if (menuRow == i - 1) {
                font = 450;
                graphics.setColor(16711680);
            } else {
                graphics.setColor(16777215);
            }
            ByteUtils.drawStringAligned(graphics, splitFieldAt(txtMenu, i - 1), screenWidth / 2, top + (lineH + 6) * (i + 1), Graphics.TOP | Graphics.HCENTER, font);
        }
    }

    /**
     * Sound page: title field 1 of text 14, then the fields of text 4 except the last. items is
     * reduced back to the field count. If text 4 has three fields, the frame has five lines and
     * fields 0 and 1 are drawn; field 0 is highlighted with sound on, field 1 with it off.
     */
    public final void drawSoundMenu(Graphics graphics) {
        String txtMenu = ((TextResource) engine.getResource(55)).texts[4];
        String titleText = ((TextResource) engine.getResource(55)).texts[14];
        int items = countFields(txtMenu) + 1;
        drawTextFrame(graphics, items + 1);
        int top = textFrameTop(items + 1);
        int lineH = ByteUtils.fontHeight(449);
        graphics.setColor(16777215);
        ByteUtils.drawStringAligned(graphics, splitFieldAt(titleText, 1), screenWidth / 2, top, Graphics.TOP | Graphics.HCENTER, 449);
        items--;
        for (int i = 1; i < items; i++) {
            int font = 449;
            if ((soundToggle ? 1 : 2) == i) {
                graphics.setColor(16711680);
                font = 450;
            } else {
                graphics.setColor(16777215);
            }
            ByteUtils.drawStringAligned(graphics, splitFieldAt(txtMenu, i - 1), screenWidth / 2, top + (lineH + 6) * (i + 1), Graphics.TOP | Graphics.HCENTER, font);
        }
    }

    public final void drawPauseHelp(Graphics graphics) {
        dialogPanel.paintWithArrows(graphics);
    }

    /**
     * The quit prompt is drawn over the pause list.
     */
    public final void drawQuitConfirm(Graphics graphics) {
        drawPauseMenu(graphics);
        promptBox.paint(graphics, false, 0);
    }

    /**
     * Returns a value between the two bounds inclusive, given in either order. For 3 and 7 the
     * span is 5, so the result is abs(nextInt) % 5 + 3, from 3 to 7. Equal bounds return at once
     * without using the random source.
     */
    public final int randomBetween(int first, int second) {
        if (first == second) {
            return first;
        }
        int max;
        int min;
        if (first > second) {
            max = first;
            min = second;
        } else {
            max = second;
            min = first;
        }
        return Math.abs(random.nextInt()) % (max - min + 1) - (0 - min);
    }

    /**
     * Returns an eight-way code from point 1 towards point 2. With equal x: 0 for smaller y, 1 for
     * larger. With equal y: 3 for larger x, 2 for smaller. Diagonals give 5 and 4 when x grows and
     * 7 and 6 when it shrinks, the first of each pair for larger y. Equal points give -1.
     */
    public final int directionBetween(int x1, int y1, int x2, int y2) {
        if (x1 != x2) {
            if (x2 > x1) {
                if (y1 != y2) {
                    if (y2 > y1) {
                        return 5;
                    } else {
                        return 4;
                    }
                } else {
                    return 3;
                }
            } else if (y1 != y2) {
                if (y2 > y1) {
                    return 7;
                } else {
                    return 6;
                }
            } else {
                return 2;
            }
        } else if (y1 != y2) {
            if (y2 > y1) {
                return 1;
            } else {
                return 0;
            }
        }
        return -1;
    }

    /**
     * Cells are 16 px. The position is the cell centre less 4, that is cell * 16 + 4, so cell (6,
     * 2) gives (100, 36). The target is set to the same point.
     */
    public final void placeActorAtCell(int cellX, int cellY) {
        int px = cellX * 16 + 8;
        int py = cellY * 16 + 8;
        player.position[0] = px - 4;
        player.position[1] = py - 4;
        player.targetPos[0] = player.position[0];
        player.targetPos[1] = player.position[1];
    }

    public final void setActorDirection(int dirY, int dirX) {
        player.dirY = dirY;
        player.dirX = dirX;
    }

    /**
     * Adds to the timer, which runs in a 96-step cycle. Reaching 96 subtracts one cycle and clears
     * the per-character states and pending events: 90 plus 10 gives 4 and clears them.
     */
    public final void advanceTimer(int amount) {
        timer += amount;
        if (timer >= 96) {
            timer -= 96;
            clearVisited();
        }
    }

    private void clearVisited() {
        for (int i = 0; i < cellStates.length; i++) {
            for (int j = 0; j < cellStates[i].length; j++) {
                cellStates[i][j] = 0;
            }
        }
        pendingEvents.removeAllElements();
    }

    /**
     * Looks for a byte[4] entry of tag, x and y in list. A match seen once is bumped and gives 1,
     * and a match seen twice or more gives 2. Otherwise a new entry with count 1 is added and 0
     * returned. The values are stored as bytes, so they must fit in a byte for later matches.
     */
    public final int recordVisit(Vector list, int x, int y, int tag) {
        for (int i = 0; i < list.size(); i++) {
            byte[] entry = (byte[]) list.elementAt(i);
            if (entry[0] == tag && entry[1] == x && entry[2] == y) {
                if (entry[3] == 1) {
                    entry[3]++;
                    return 1;
                }
                if (entry[3] > 1) {
                    return 2;
                }
            }
        }
        byte[] entry;
        (entry = new byte[4])[0] = (byte) tag;
        entry[1] = (byte) x;
        entry[2] = (byte) y;
        entry[3] = 1;
        list.addElement(entry);
        return 0;
    }

    /**
     * Projects grid coordinates onto the isometric screen. Scale 1 gives (x - y, (x + y) >> 1),
     * and scale 16 gives ((x - y) * 16, (x + y) * 8), so cell (2, 1) maps to (16, 24). Other
     * scales leave out unchanged.
     */
    public final void projectIso(int[] out, int x, int y, int scale) {
        switch (scale) {
        case 1: {
            out[0] = x - y;
            out[1] = x + y >> 1;
            break;
        }
        case 16: {
            out[0] = x - y << 4;
            out[1] = x + y << 3;
            return;
        }
        default:
            break;
        }
    }

    /**
     * Inverts the scale-16 projection: 2y + x is 32 times the first cell coordinate and 2y - x is
     * 32 times the second. From (16, 24), 48 + 16 = 64 and 48 - 16 = 32 give cell (2, 1).
     */
    public final void unprojectIso(int[] out, int x, int y, int scale) {
        int twoY = y << 1;
        out[0] = (twoY + x) / 32;
        out[1] = (twoY - x) / 32;
        // Integer division rounds toward zero, so a negative sum that is not a multiple of 32 is
        // moved down one to floor it: -5 / 32 is 0, but the cell is -1.
        if (twoY + x < 0 && twoY + x - (twoY + x >> 5 << 5) != 0) {
            out[0]--;
        }
        if (twoY - x < 0 && twoY - x - (twoY - x >> 5 << 5) != 0) {
            out[1]--;
        }
    }

    /**
     * Number of '#'-separated fields: one more than the number of '#' characters, so an empty
     * string counts as one field.
     */
    public final int countFields(String text) {
        int count = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '#') {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the field at index in a '#'-separated string. In 'A#B#C', index 1 starts after the
     * first '#' at 2 and ends at the next '#' at 3, giving 'B'. An empty field, or an index past
     * the last field, gives null rather than an empty string.
     */
    public final String splitFieldAt(String text, int index) {
        int start = -1;
        int seen = 0;
        int end = -1;
        if (index == 0) {
            start = 0;
        }
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '#') {
                if (start != -1) {
                    end = i;
                    break;
                }
                seen++;
                if (seen == index) {
                    start = i + 1;
                }
            }
        }
        // The last field has no closing '#', so it runs to the end of the text.
        if (start != -1 && end == -1) {
            end = text.length();
        }
        if (start == end) {
            return null;
        }
        return text.substring(start, end);
    }

    /**
     * rowValues rows: 0 label index, 1 current value, 2 pending delta, 3 maximum. Labels come from
     * characterNames for kind 0 and statLabels otherwise.
     */
    public final void initStatPanel(int kind, int cols) {
        panelKind = kind;
        rowValues = null;
        rowValues = newShortMatrix(4, cols);
        rowLabels = null;
        if (panelKind == 0) {
            rowLabels = characterNames;
        } else {
            rowLabels = statLabels;
        }
        rowIndex = 0;
        rowStep = 0;
        stepCount = 0;
        bonusIcon = -1;
        rowsDone = false;
    }

    public final void setStatValue(int row, int col, int value) {
        rowValues[row][col] = (short) value;
    }

    /**
     * Trims each pending delta so that value plus delta stays between 0 and the row's maximum.
     * Value 5, delta 4, maximum 6 gives delta 1, and value 3, delta -5 gives -3.
     */
    public final void clampStatDeltas() {
        for (int i = 0; i < rowValues[1].length; i++) {
            if (rowValues[1][i] + rowValues[2][i] > rowValues[3][i]) {
                rowValues[2][i] = (short) (rowValues[3][i] - rowValues[1][i]);
            }
            if (rowValues[1][i] + rowValues[2][i] < 0) {
                rowValues[2][i] = (short) -rowValues[1][i];
            }
        }
    }

    /**
     * Animates one unit per call. The current row's value moves one step toward its delta while
     * rowStep counts the steps, and when rowStep equals the delta the next row starts. Values are
     * clamped to 0 and the maximum, so value 5, delta +2, maximum 6 shows 6, then stays at 6, then
     * moves on. Returns true and sets rowsDone once past the last row.
     */
    public final boolean stepStatPanel() {
        stepCount++;
        if (rowIndex > rowValues[0].length - 1) {
            rowsDone = true;
            return true;
        }
        if (rowValues[2][rowIndex] != rowStep) {
            if (rowValues[2][rowIndex] > rowStep) {
                rowValues[1][rowIndex]++;
                rowStep++;
            } else {
                rowValues[1][rowIndex]--;
                rowStep--;
            }
            if (rowValues[1][rowIndex] < 0) {
                rowValues[1][rowIndex] = 0;
            }
            if (rowValues[1][rowIndex] > rowValues[3][rowIndex]) {
                rowValues[1][rowIndex] = rowValues[3][rowIndex];
            }
        } else {
            rowIndex++;
            rowStep = 0;
            if (rowIndex > rowValues[0].length - 1) {
                rowsDone = true;
                return true;
            }
        }
        rowsDone = false;
        return false;
    }

    public final void drawStatPanel(Graphics graphics) {
        // One line more than the rows, or three more when a bonus icon needs room for its caption
        // and sprite.
        int lineTotal = rowValues[0].length + 1;
        if (bonusIcon > -1) {
            lineTotal = rowValues[0].length + 3;
        }
        int lineH = ByteUtils.fontHeight(449);
        drawTextFrame(graphics, lineTotal);
        int lineY = textFrameTop(lineTotal);
        for (int row = 0; row < rowValues[0].length; row++) {
            String label = rowLabels[rowValues[0][row]];
            String labelWithColon = new StringBuffer().append(label).append(":").toString();
            String valueStr;
            ByteUtils.stringWidth(valueStr = new StringBuffer().append(labelWithColon).append(rowValues[1][row]).toString(), 449);
            int rowYPos = lineY + row * (6 + lineH);
            graphics.setColor(16777215);
            // The current row is drawn in font 450 with its delta signed on the right; the other
            // rows use font 449, and a zero delta shows as 0.
            if (row == rowIndex) {
                ByteUtils.drawStringAligned(graphics, valueStr, 5, lineY + row * (6 + lineH), 0, 450);
                if (rowIndex < rowValues[0].length) {
                    if (rowValues[2][rowIndex] > 0) {
                        ByteUtils.drawStringAligned(graphics, new StringBuffer().append("+").append(rowValues[2][rowIndex]).toString(), screenWidth - 5, rowYPos, Graphics.RIGHT, 450);
                    } else if (rowValues[2][rowIndex] < 0) {
                        ByteUtils.drawStringAligned(graphics, new StringBuffer().append("").append(rowValues[2][rowIndex]).toString(), screenWidth - 5, rowYPos, Graphics.RIGHT, 450);
                    } else {
                        ByteUtils.drawStringAligned(graphics, new StringBuffer().append("").append(rowValues[2][rowIndex]).toString(), screenWidth - 5, rowYPos, Graphics.RIGHT, 450);
                    }
                }
            } else {
                ByteUtils.drawStringAligned(graphics, valueStr, 5, lineY + row * (6 + lineH), 0, 449);
                if (rowValues[2][row] != 0) {
                    if (rowValues[2][row] > 0) {
                        ByteUtils.drawStringAligned(graphics, new StringBuffer().append("+").append(rowValues[2][row]).toString(), screenWidth - 5, rowYPos, Graphics.RIGHT, 449);
                    } else {
                        ByteUtils.drawStringAligned(graphics, new StringBuffer().append("").append(rowValues[2][row]).toString(), screenWidth - 5, rowYPos, Graphics.RIGHT, 449);
                    }
                } else {
                    ByteUtils.drawStringAligned(graphics, new StringBuffer().append("").append(rowValues[2][row]).toString(), screenWidth - 5, rowYPos, Graphics.RIGHT, 449);
                }
            }
        }
        // The bonus caption is field 3 of text 12, centred under the rows, with the icon from
        // resource 452 on the line below.
        if (bonusIcon > -1) {
            String caption = splitFieldAt(((TextResource) engine.getResource(55)).texts[12], 3);
            ByteUtils.drawStringAligned(graphics, caption, screenWidth - ByteUtils.stringWidth(caption, 449) >> 1, lineY + rowValues[0].length * (6 + lineH), 0, 449);
            engine.drawSprite(graphics, 452, bonusIcon, 0, screenWidth >> 1, lineY + (rowValues[0].length + 1) * (6 + lineH) + engine.getFrameInfo(452, bonusIcon, 0, 3) / 2);
        }
        // Once the rows are done, an animated marker from resource 441 sits at the bottom right,
        // its frame driven by stepCount.
        if (rowsDone) {
            engine.drawSprite(graphics, 441, 17, stepCount, screenWidth - engine.getFrameInfo(441, 17, 0, 2), lineY + lineTotal * (6 + lineH) - engine.getFrameInfo(441, 17, 0, 3) / 2);
        }
    }

    /**
     * Resets the popup to zero size; its maximum width is 60 px less than the screen, and
     * updatePopup grows it from here.
     */
    public final void resetPopup() {
        popupMaxWidth = screenWidth - 60;
        popupWidth = 0;
        popupHeight = 0;
        panelPhase = 0;
        panelTick = 0;
    }

    /**
     * drawPopup uses popupWidth as the box width and popupHeight as its height. For a 240-pixel
     * screen (popupMaxWidth 180), four ticks grow it to 180 x 80. The fifth shrinks it to 176 x 78
     * and the sixth restores it for a small bounce. After that it reports done.
     */
    public final boolean updatePopup() {
        int heightStep = 2;
        int widthStep = 4;
        boolean done = false;
        switch (panelPhase) {
        case 0: {
            if (popupHeight < 80) {
                popupHeight += 20;
                popupWidth += 60;
                if (popupWidth > popupMaxWidth) {
                    popupWidth = popupMaxWidth;
                }
                if (popupHeight > 80) {
                    popupHeight = 80;
                }
            } else {
                popupWidth -= widthStep;
                popupHeight -= heightStep;
                panelPhase = 1;
            }
            done = false;
            break;
        }
        case 1: {
            popupWidth += widthStep;
            popupHeight += heightStep;
            panelPhase = 2;
            done = false;
            break;
        }
        case 2: {
            done = true;
            break;
        }
        default:
            break;
        }
        panelTick++;
        return done;
    }

    /**
     * Draws the popup centred 90 px above the screen bottom. Text appears from phase 1 and is
     * wrapped to popupMaxWidth - 4, so the lines stay the same while the box bounces. The animated
     * marker shows at the bottom edge in phase 2.
     */
    public final void drawPopup(Graphics graphics, String text) {
        int cx = screenWidth / 2;
        int cy = screenHeight - 50 - 40;
        graphics.setColor(14585933);
        graphics.fillRect(cx - popupWidth / 2, cy - popupHeight / 2, popupWidth, popupHeight);
        graphics.setColor(10289682);
        graphics.fillRect(cx - popupWidth / 2 + 1, cy - popupHeight / 2 + 1, popupWidth - 2, popupHeight - 2);
        if (panelPhase >= 1) {
            String[] lines;
            int startY = cy - ((lines = ByteUtils.wrapText(text, popupMaxWidth - 4, 449)).length * (ByteUtils.fontHeight(449) + 1) - 1) / 2;
            graphics.setColor(16777215);
            for (int i = 0; i < lines.length; i++) {
                ByteUtils.drawStringAligned(graphics, lines[i], screenWidth >> 1, startY + (ByteUtils.fontHeight(449) + 1) * i, Graphics.TOP | Graphics.HCENTER, 449);
            }
        }
        if (panelPhase == 2) {
            engine.drawSprite(graphics, 441, 17, panelTick, screenWidth / 2, cy + popupHeight / 2 - 1);
        }
    }

    public final void drawTextFrame(Graphics graphics, int lines) {
        int h = (ByteUtils.fontHeight(449) + 6) * lines + 6;
        drawFramedBox(graphics, 0, screenHeight - h >> 1, screenWidth, h, 451, 20, 20, true, true);
    }

    public final int textFrameTop(int lines) {
        int h = (ByteUtils.fontHeight(449) + 6) * lines - 6;
        return screenHeight - h >> 1;
    }

    /**
     * One text line, or four when either icon is given so the icon has room; the icons come from
     * resource 452 or 453 and sit below the text.
     */
    public final void drawMessageFrame(Graphics graphics, String text, int iconA, int iconB) {
        int lines = 1;
        if (iconA != -1 || iconB != -1) {
            lines = 4;
        }
        drawTextFrame(graphics, lines);
        int lineY = textFrameTop(lines);
        graphics.setColor(16777215);
        ByteUtils.drawStringAligned(graphics, text, screenWidth / 2, lineY, Graphics.TOP | Graphics.HCENTER, 449);
        if (iconA > -1) {
            engine.drawSprite(graphics, 452, iconA, 0, screenWidth >> 1, lineY + 6 + ByteUtils.fontHeight(449) + engine.getFrameInfo(452, iconA, 0, 3) / 2);
        }
        if (iconB > -1) {
            engine.drawSprite(graphics, 453, iconB, 0, screenWidth >> 1, lineY + 6 + ByteUtils.fontHeight(449) + engine.getFrameInfo(453, iconB, 0, 3) / 2);
        }
    }

    /**
     * Queues a row/value pair as two shorts.
     */
    public final void queueMove(int row, int value) {
        short[] pair;
        (pair = new short[2])[0] = (short) row;
        pair[1] = (short) value;
        queuedMoves.addElement(pair);
    }

    /**
     * Returns the values low to high in shuffled order. Position i swaps with a random position
     * above it, so with two or more values none stays at its start: from 2, 3, 4 the result is 3,
     * 4, 2 or 4, 2, 3. When high is one less than low, the array is empty.
     */
    public final byte[] shuffledRange(int low, int high) {
        int count;
        byte[] values = new byte[count = high - low + 1];
        for (int i = 0; i < values.length; i++) {
            values[i] = (byte) (low + i);
        }
        for (int i = 0; i < count - 1; i++) {
            int swap = randomBetween(i + 1, count - 1);
            byte temp = values[swap];
            values[swap] = values[i];
            values[i] = temp;
        }
        return values;
    }

    /**
     * Key 8 shows Localization.texts[10] on the left. Other keys show that field of text 5: keys
     * 0, 1, 3 and 5 on the left, and 2, 4, 6 and 7 right-aligned 5 px from the edge. The text is
     * centred vertically in the footer.
     */
    public final void drawSoftKey(Graphics graphics, int key) {
        int x = 0;
        String text;
        if (key == 8) {
            x = 5;
            text = Localization.texts[10];
        } else {
            text = splitFieldAt(((TextResource) engine.getResource(55)).texts[5], key);
            switch (key) {
            case 0:
            case 1:
            case 3:
            case 5: {
                x = 5;
                break;
            }
            case 2:
            case 4:
            case 6:
            case 7: {
                x = screenWidth - ByteUtils.stringWidth(text, 445) - 5;
                break;
            }
            default:
                break;
            }
        }
        int lineH = ByteUtils.fontHeight(445);
        int textOffset = (footerHeight - lineH >> 1) + 0;
        graphics.setColor(16777215);
        ByteUtils.drawStringAligned(graphics, text, x, screenHeight - footerHeight + textOffset, 0, 445);
    }

    /**
     * Returns a byte array of count zeros; the matrix, short and int helpers below follow the same
     * pattern.
     */
    public final byte[] newByteArray(int count) {
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++) {
            bytes[i] = 0;
        }
        return bytes;
    }

    public final byte[][] newByteMatrix(int rows, int cols) {
        byte[][] matrix = new byte[rows][];
        for (int i = 0; i < rows; i++) {
            matrix[i] = newByteArray(cols);
        }
        return matrix;
    }

    public final short[] newShortArray(int count) {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = 0;
        }
        return values;
    }

    public final short[][] newShortMatrix(int rows, int cols) {
        short[][] values = new short[rows][];
        for (int i = 0; i < rows; i++) {
            values[i] = newShortArray(cols);
        }
        return values;
    }

    public final int[] newIntArray(int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = 0;
        }
        return values;
    }

    public final void setSoundEnabled(boolean on) {
        setMusic(on);
    }

    /**
     * setBackState only records the track and applyBackState plays it, so callers pair the two.
     */
    public final void setBackState(int state) {
        backState = (byte) state;
    }

    public final void applyBackState() {
        playTrackOnShow(backState);
    }

    public final void stopSound() {
        stopMusic();
    }

    /**
     * Draws five nested rectangles, each one pixel inside the previous, giving a bevelled border
     * around the inner fill.
     */
    public final void drawFramedBox(Graphics graphics, int x, int y, int w, int h, int spriteId, int cornerWidth, int cornerHeight, boolean fill, boolean border) {
        graphics.setColor(340539);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(1886701);
        graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
        graphics.setColor(747900);
        graphics.fillRect(x + 2, y + 2, w - 4, h - 4);
        graphics.setColor(340539);
        graphics.fillRect(x + 3, y + 3, w - 6, h - 6);
        graphics.setColor(4276609);
        graphics.fillRect(x + 4, y + 4, w - 8, h - 8);
    }

    /**
     * A box just large enough for the stage name with 4 px of padding, its bottom edge at y; the
     * text starts 4 px inside the box, at x 6.
     */
    public final void drawStageName(Graphics graphics, int index, int y) {
        int boxHeight;
        int pad = ((boxHeight = ByteUtils.fontHeight(449) + 8) - ByteUtils.fontHeight(449)) / 2;
        drawFramedBox(graphics, 2, y - boxHeight, ByteUtils.stringWidth(stageNames[index], 449) + 8, boxHeight, -1, 16, 16, true, true);
        graphics.setColor(16777215);
        ByteUtils.drawStringAligned(graphics, stageNames[index], 6, y - boxHeight + pad + 0, 0, 449);
    }

    /**
     * footerHeight is swapped for the default font's height while the footer labels are drawn and
     * restored at the end, so the other screens keep their footer.
     */
    public final void drawPortalScreen(Graphics graphics) {
        drawMenuBackground(graphics);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawFrameBackground(graphics, 0, 0, screenHeight - footerHeight - hudOffset, 0);
        drawFrameBackground(graphics, 0, 0, 0, 1);
        drawFramedBox(graphics, 0, 16, screenWidth, screenHeight - 32, 448, 12, 12, true, false);
        portalPanel.paintWithArrows(graphics);
        drawHeaderBar(graphics);
        drawFooterBar(graphics);
        String backLabel = Localization.texts[4];
        String openLabel = Localization.texts[5];
        int savedFooter = footerHeight;
        footerHeight = ByteUtils.fontHeight(-1);
        int backX = screenWidth - ByteUtils.stringWidth(backLabel, -1) - 5;
        int lineH = ByteUtils.fontHeight(-1);
        int textOffset = footerHeight - lineH >> 1;
        drawFooterBar(graphics);
        graphics.setColor(16777215);
        ByteUtils.drawStringAligned(graphics, backLabel, backX, screenHeight - footerHeight + textOffset, 0, -1);
        ByteUtils.drawStringAligned(graphics, openLabel, 5, screenHeight - footerHeight + textOffset, 0, -1);
        footerHeight = savedFooter;
    }

    /**
     * Shows field 0 of Localization.texts[7] in a paged box.
     */
    public final void openPortalScreen() {
        portalPanel = new PagedTextBox(0, 20, screenWidth - 5, screenHeight - 40);
        portalPanel.setBounds(25, 25, 10, 10);
        portalPanel.setPagedText(splitFieldAt(Localization.texts[7], 0), 1, 449);
    }

    /**
     * Confirm opens the portal URL and returns to the main list when that succeeds, and exceptions
     * are ignored. Back leaves, and actions 3 and 4 turn pages.
     */
    private void handlePortalKey() {
        switch (pressedAction) {
        case 1:
        case 7: {
            if (Localization.portalUrl != null) {
                try {
                    openPlatformUrl(Localization.portalUrl);
                    if (platformOpened) {
                        changeScreenState(0);
                    }
                    platformOpened = false;
                    return;
                } catch (Exception e) {
                }
            }
            break;
        }
        case 2:
        case 20: {
            changeScreenState(0);
            return;
        }
        case 3: {
            portalPanel.prevPage();
            return;
        }
        case 4: {
            portalPanel.nextPage();
            return;
        }
        default:
            break;
        }
    }

    public final void closePortalScreen() {
        portalPanel = null;
    }

    /**
     * Packs three big-endian ints into 12 bytes: selectedSide, score and savedState. On failure
     * progressData keeps its previous value.
     */
    public final void saveProgress() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream(12);
            DataOutputStream output;
            (output = new DataOutputStream(stream)).writeInt(selectedSide);
            output.writeInt(score);
            output.writeInt(savedState);
            progressData = stream.toByteArray();
        } catch (Exception e) {
        }
    }
}
