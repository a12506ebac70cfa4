import javax.microedition.lcdui.Graphics;

/**
 * The isometric board of state 20. A cell (a, b) of the current Stage has its centre at
 * (16(a - b) + 16, 8(a + b) + 8) before the camera, the point Actor draws its own body at; ground
 * tiles (layer 0) go through the tile SequenceTable (resource 0), layer-1 objects through
 * Cell.draw. Game.boardPhase is 0 while walking or running events, 5 in the status menu and 6 in
 * the pause menu; Game.inTransition marks a curtain transition.
 */
public final class MapScreen {

    public ItemGroup currentTask;
    public Stage tileMap;
    public int[] mapSize;
    public int[] mapPixelSize;
    public int[] cameraOffset;
    public byte[][] walls;
    public int firePressed;
    public int mode;
    public int savedPhase;
    public int pendingLoad;

    private Game game;
    private ResourceManager engine;
    /** The level this board holds; Game.levelCode may already name the next one. */
    private int level;
    private boolean ready;
    private int tick;
    private int[] cell;
    private int lastX = -1;
    private int lastY = -1;
    /** Status menu: row 0 picks the list (statusPage), rows 1..3 the head, accessory, effect. */
    private int statusRow;
    private int statusPage;

    public MapScreen() {
        game = GameCanvasScreen.getGame();
        engine = game.engine;
        mapSize = game.newIntArray(2);
        mapPixelSize = game.newIntArray(2);
        cameraOffset = game.newIntArray(2);
        cell = game.newIntArray(2);
    }

    /**
     * Builds the level from Stage 1 + levelCode: tiles[layer][x][y], the characters of the side
     * placed from stageTiles, object states saved in cellFlags, the walls and the map's events.
     */
    public final void loadLevel(int levelCode) {
        level = levelCode;
        // Level n is resource n + 1, so level 0 is resource 1.
        tileMap = (Stage) engine.getResource(1 + levelCode);
        TileData[][][] tiles = tileMap.tiles;
        mapSize[0] = tiles[0].length;
        mapSize[1] = tiles[0][0].length;
        // Tiles are 16 pixels each way, so a 20 x 15 map is 320 x 240 pixels.
        mapPixelSize[0] = mapSize[0] * 16;
        mapPixelSize[1] = mapSize[1] * 16;
        // Characters move between maps (op 27), so their cells come from stageTiles only.
        for (int a = 0; a < mapSize[0]; a++) {
            for (int b = 0; b < mapSize[1]; b++) {
                // Items whose first value is below characterCount are characters. Clearing them
                // here avoids a second copy when the loop below places the side's characters.
                if (tiles[1][a][b] instanceof Item && ((Item) tiles[1][a][b]).first < game.characterCount) {
                    tiles[1][a][b] = null;
                }
            }
        }
        if (game.visited[levelCode] != 0) {
            int pos = 0;
            for (int a = 0; a < mapSize[0]; a++) {
                for (int b = 0; b < mapSize[1]; b++) {
                    if (tiles[1][a][b] != null) {
                        // Cells are read in the same a-then-b order that commitState writes them,
                        // two bytes each.
                        pos = ((Cell) tiles[1][a][b]).read(game, game.cellFlags[levelCode], pos);
                    }
                }
            }
        }
        for (int i = 0; i < game.characterCount; i++) {
            short[] unit = game.stageTiles[Game.selectedSide][i];
            if (unit[0] == levelCode) {
                tiles[1][unit[1]][unit[2]] = game.sprites[i];
            }
        }
        // The rule ScriptRunner's show/hide uses: a shown object blocks, otherwise ground kinds 1
        // and 2 or no ground at all do.
        walls = new byte[mapSize[1]][mapSize[0]];
        for (int a = 0; a < mapSize[0]; a++) {
            for (int b = 0; b < mapSize[1]; b++) {
                if ((tiles[1][a][b] != null && ((Cell) tiles[1][a][b]).value == 0) || tiles[0][a][b] == null
                        || tiles[0][a][b].getValue(0) == 1 || tiles[0][a][b].getValue(0) == 2) {
                    walls[b][a] = 1;
                }
            }
        }
        currentTask = game.itemStore.getLevel(levelCode);
        // Groups still queued from the previous map are dropped.
        game.pendingItems.removeAllElements();
        game.boardPhase = 0;
        mode = 0;
        pendingLoad = 0;
        firePressed = 0;
        // setReady also resets lastX, so the camera is recomputed on the next frame.
        setReady(true);
    }

    /**
     * A brand-new game opens with the curtain intro. resumingBoard marks a reload of state 20 (map
     * change, night, mini-game return, pendingLoad), which goes on where it was.
     */
    public final void startNew() {
        if (game.resumingBoard) {
            // The flag is consumed here. The next entry into the board plays the intro unless
            // something sets the flag again.
            game.resumingBoard = false;
        } else {
            startTransition(0);
        }
        applyOutfit();
    }

    /**
     * Game has read the slot groups; the map's group is the next block of the save. Active events
     * restart at their saved step.
     */
    public final void resumeSaved() {
        // The map's group is read first so its activeIndex reflects the save before resume looks
        // at it.
        game.saveState.readGroup(currentTask);
        resume(currentTask);
        for (int i = 0; i < game.slots.length; i++) {
            if (game.slots[i] != null && game.slots[i].activeIndex != -1) {
                resume(game.slots[i]);
                // Only slot groups are queued. runningGroup checks the map's own group before the
                // queue.
                game.pendingItems.addElement(game.slots[i]);
            }
        }
        applyOutfit();
    }

    private void resume(ItemGroup group) {
        if (group.activeIndex != -1) {
            Stage2 stage = group.getItem(group.activeIndex);
            stage.startAt(stage.current);
        }
    }

    private void applyOutfit() {
        Actor actor = game.player;
        actor.setHeadFrame(actor.pose);
        actor.setLimbFrames(actor.pose);
        actor.setAccessoryFrame(actor.poseAlt);
        actor.setAccessoryFrames(actor.poseAlt);
        actor.setEffectFrame(actor.effectFrame);
        actor.setEffectFrames(actor.effectFrame);
    }

    /**
     * Event flags into StateCache.visited, object states into cellFlags of this board's level.
     */
    public final void commitState() {
        currentTask.saveState();
        for (int i = 0; i < game.slots.length; i++) {
            if (game.slots[i] != null) {
                game.slots[i].saveState();
            }
        }
        int pos = 0;
        for (int a = 0; a < mapSize[0]; a++) {
            for (int b = 0; b < mapSize[1]; b++) {
                if (tileMap.tiles[1][a][b] != null) {
                    pos = ((Cell) tileMap.tiles[1][a][b]).write(game, game.cellFlags[level], pos);
                }
            }
        }
        // Set only after the cells are written, so the next loadLevel reads them back.
        game.visited[level] = 1;
    }

    public final void release() {
        setReady(false);
        tileMap = null;
        walls = null;
    }

    public final void setReady(boolean ready) {
        this.ready = ready;
        // Resetting lastX makes the next follow recentre the camera, unless the actor's x is -1.
        lastX = -1;
    }

    public final void handleInput() {
        // Priority goes pause, then transition, then status menu. While an event runs, it takes
        // the keys instead of the actor.
        if (game.boardPhase == 6) {
            game.handlePauseKey(0);
            return;
        }
        if (game.inTransition) {
            game.handleTransitionKey();
            return;
        }
        if (game.boardPhase == 5) {
            handleStatusKey();
            return;
        }
        ItemGroup group = runningGroup();
        if (group != null) {
            group.activate();
        } else {
            game.player.handleInput();
        }
    }

    /**
     * One frame: the actor walks and acts while no event runs, then events are found and run;
     * firePressed and the "!" bubble live for one frame only. A mode or pendingLoad ends the board.
     */
    public final void update() {
        // In the status and pause menus the board is frozen, tick included.
        if (game.boardPhase != 0) {
            return;
        }
        tick++;
        if (game.inTransition) {
            measureIntro();
            game.updateTransition();
            if (tileMap != null) {
                // updateTransition may reach state 2 or bring a board in, so the intro length is
                // checked again after it. With no board there is nothing to follow.
                measureIntro();
                follow();
            }
            return;
        }
        advanceWalkers();
        Actor actor = game.player;
        ItemGroup group = runningGroup();
        if (group == null) {
            // showNotice is cleared every frame. act has to set it again for the bubble to stay.
            actor.showNotice = 0;
            actor.act();
            // act may start a transition (night). This frame then ends at once and its fire press
            // is dropped.
            if (game.inTransition) {
                firePressed = 0;
                return;
            }
            // Slot events are looked for only when the map's own group finds none.
            if (currentTask.findActive() == -1) {
                for (int i = 0; i < game.slots.length; i++) {
                    if (game.slots[i] != null && game.slots[i].findActive() != -1) {
                        game.pendingItems.addElement(game.slots[i]);
                    }
                }
            }
            group = runningGroup();
        }
        if (group != null) {
            actor.showNotice = 0;
            group.update();
            if (group.activeIndex == -1) {
                // A finished group leaves the queue. The next queued group runs on a later frame.
                game.pendingItems.removeElement(group);
            }
        }
        // Cleared only after events ran, so a TALK condition sees the press from this frame and no
        // later one.
        firePressed = 0;
        if (endBoard()) {
            return;
        }
        follow();
    }

    /**
     * The intro plays one timer step per frame of the side's intro sprite, which is loaded only
     * on the side's home level, where the closed curtains bring the game.
     */
    private void measureIntro() {
        // transitionSteps -1 means the intro length is still unknown. It is set once, on the first
        // frame in state 2.
        if (game.transitionSteps < 0 && game.transitionState == 2) {
            game.transitionSteps = ((FrameSet) engine.getResource(Game.selectedSide == 1 ? 434 : 573)).getFrameCount(0);
        }
    }

    /**
     * A walker that was talked to plays its animation once: animFrame steps through its frames, then
     * extra goes back to 0.
     */
    private void advanceWalkers() {
        for (int a = 0; a < mapSize[0]; a++) {
            for (int b = 0; b < mapSize[1]; b++) {
                if (tileMap.tiles[1][a][b] instanceof MovingUnit) {
                    MovingUnit u = (MovingUnit) tileMap.tiles[1][a][b];
                    // The counter is raised before the comparison. With 4 frames, extra returns to
                    // 0 on the fourth update, when animFrame reaches 4.
                    if (u.extra != 0 && ++u.animFrame >= engine.getFrameCount(u)) {
                        u.extra = 0;
                    }
                }
            }
        }
    }

    private ItemGroup runningGroup() {
        // The map's group always wins over queued slots. Queued slots run first in, first out.
        if (currentTask.activeIndex != -1) {
            return currentTask;
        }
        if (game.pendingItems.size() > 0) {
            return (ItemGroup) game.pendingItems.elementAt(0);
        }
        return null;
    }

    /**
     * Modes from Stage2.applyMode: 1 map changed, 2 rhythm scene, 3 puzzle, 5 story end.
     * pendingLoad (op 24) reloads the current map. changeState leaves the board at once.
     */
    private boolean endBoard() {
        int next = mode;
        // mode is cleared before it is acted on, so each mode ends the board only once.
        mode = 0;
        switch (next) {
        case 1: {
            game.resumingBoard = true;
            game.changeState(20);
            return true;
        }
        case 2:
        case 3: {
            game.resumingBoard = true;
            game.freePlay = 0;
            game.changeState(next == 2 ? 30 : 40);
            return true;
        }
        case 5: {
            // Unlike modes 1 to 3, the story end does not set resumingBoard.
            game.confirmPending = true;
            game.changeState(70);
            return true;
        }
        default:
            break;
        }
        // pendingLoad is looked at only when no mode was set.
        if (pendingLoad != 0) {
            pendingLoad = 0;
            game.resumingBoard = true;
            game.changeState(20);
            return true;
        }
        return false;
    }

    /**
     * Centres the view on the actor whenever it moved, so a scripted offset (op 29) holds until
     * the next step.
     */
    private void follow() {
        Actor actor = game.player;
        actor.advanceScreen();
        if (actor.position[0] != lastX || actor.position[1] != lastY) {
            lastX = actor.position[0];
            lastY = actor.position[1];
            // This puts the actor's screen point plus (9, 4) at the centre of the buffer. Example:
            // screenPos (200, 150) on a 176 x 208 buffer gives offset (121, 50).
            cameraOffset[0] = actor.screenPos[0] + 9 - game.backBuffer.getWidth() / 2;
            cameraOffset[1] = actor.screenPos[1] + 4 - game.backBuffer.getHeight() / 2;
        }
    }

    public final void paint(Graphics g) {
        if (ready) {
            // The board is drawn into the back buffer, then copied below the header bar.
            drawMap(game.bufferGraphics);
            g.drawImage(game.backBuffer, 0, game.headerHeight, Graphics.TOP | Graphics.LEFT);
        }
        if (game.inTransition) {
            game.drawTransition(g);
        } else if (game.boardPhase == 5 || savedPhase == 5 && game.boardPhase == 6) {
            drawStatus(g);
        } else {
            ItemGroup group = runningGroup();
            if (group != null) {
                group.render(g);
            } else {
                game.drawHeaderBar(g);
                game.drawFooterBar(g);
                game.drawSoftKey(g, 3);
                game.drawSoftKey(g, 4);
            }
            // The map name is drawn over event rendering as well.
            paintOverlay(g);
        }
        if (game.boardPhase == 6) {
            game.drawPauseOverlay(g);
            game.drawFooterBar(g);
            if (game.pausePage == 0) {
                game.drawSoftKey(g, 0);
            } else if (game.pausePage == 3) {
                game.drawSoftKey(g, 1);
            }
            game.drawSoftKey(g, 2);
        }
    }

    /**
     * The map's name (text 56) in the header bar, over whatever the board or a transition drew.
     */
    public final void paintOverlay(Graphics g) {
        g.setColor(16777215);
        ByteUtils.drawStringAligned(g, game.itemNames[level], game.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER, 445);
    }

    /**
     * Ground first, then the objects diagonal by diagonal, back to front, with the actor slipped
     * in before the first object whose centre lies below its feet.
     */
    private void drawMap(Graphics g) {
        TileData[][][] tiles = tileMap.tiles;
        g.setColor(3234993);
        g.fillRect(0, 0, game.backBuffer.getWidth(), game.backBuffer.getHeight());
        for (int a = 0; a < mapSize[0]; a++) {
            for (int b = 0; b < mapSize[1]; b++) {
                if (tiles[0][a][b] != null) {
                    // Adding 16 and 8 moves to the cell centre given in the class comment.
                    game.projectIso(cell, a, b, 16);
                    engine.drawRecord(g, tick, cell[0] + 16 - cameraOffset[0], cell[1] + 8 - cameraOffset[1], tiles[0][a][b]);
                }
            }
        }
        boolean actorDrawn = false;
        int feet = game.player.getScreenBottom();
        // Diagonal d holds the cells with a + b = d. A 3 x 2 map has diagonals 0..3.
        for (int d = 0; d < mapSize[0] + mapSize[1] - 1; d++) {
            // d * 8 + 8 is the centre y of diagonal d, the 8(a + b) + 8 of the class comment.
            if (!actorDrawn && d * 8 + 8 > feet) {
                game.player.render(g);
                actorDrawn = true;
            }
            // These bounds keep b = d - a inside 0..mapSize[1] - 1. On a 3 x 2 map, diagonal 3 has
            // only a = 2.
            for (int a = Math.max(0, d - mapSize[1] + 1); a <= Math.min(d, mapSize[0] - 1); a++) {
                Cell object = (Cell) tiles[1][a][d - a];
                if (object != null) {
                    int packed = engine.lookupIndex(object);
                    game.projectIso(cell, a, d - a, 16);
                    object.draw(g, cell[0] + 16 - cameraOffset[0], cell[1] + 8 - cameraOffset[1], engine.getGroupIndex(packed), engine.getSubIndex(packed), tick);
                }
            }
        }
        // An actor whose feet are below every diagonal is drawn last.
        if (!actorDrawn) {
            game.player.render(g);
        }
    }

    public final void openPauseMenu() {
        // Opening the menu again while paused must not overwrite savedPhase with 6.
        if (game.boardPhase != 6) {
            savedPhase = game.boardPhase;
            game.boardPhase = 6;
        }
        game.menuRow = 0;
        game.pausePage = 0;
        // Keys pressed before the menu opened are dropped.
        game.clearInputQueue();
    }

    public final void openStatusMenu() {
        game.boardPhase = 5;
        statusRow = 0;
        statusPage = 0;
    }

    private void handleStatusKey() {
        Actor actor = game.player;
        int step = 0;
        switch (game.pressedAction) {
        case 1:
        case 2:
        case 20: {
            game.boardPhase = 0;
            return;
        }
        case 3:
        case 12: {
            // Adding 3 moves up one row with wrap-around: row 0 goes to row 3.
            statusRow = (statusRow + 3) % 4;
            return;
        }
        case 4:
        case 18: {
            statusRow = (statusRow + 1) % 4;
            return;
        }
        case 5:
        case 14: {
            step = -1;
            break;
        }
        case 6:
        case 16: {
            step = 1;
            break;
        }
        default:
            return;
        }
        switch (statusRow) {
        case 0: {
            // The added 3 keeps the sum non-negative: page 0 with step -1 gives (0 + 3 - 1) % 3 =
            // 2.
            statusPage = (statusPage + 3 + step) % 3;
            break;
        }
        case 1: {
            if (step > 0) {
                actor.nextHeadFrame();
            } else {
                actor.prevHeadFrame();
            }
            actor.setLimbFrames(actor.pose);
            break;
        }
        case 2: {
            if (step > 0) {
                actor.nextAccessoryFrame();
            } else {
                actor.prevAccessoryFrame();
            }
            actor.setAccessoryFrames(actor.poseAlt);
            break;
        }
        // Row 3, the effect.
        default: {
            if (step > 0) {
                actor.nextEffectFrame();
            } else {
                actor.prevEffectFrame();
            }
            actor.setEffectFrames(actor.effectFrame);
            break;
        }
        }
    }

    /**
     * Page 0 stats (text 60) with their maxima, 1 relationship levels (text 61), 2 counters (text
     * 59); below them one line per outfit row with the piece shown and how many are unlocked, and
     * the actor dressed as it is. Arrows (sprite 441, animations 12/13) mark the selected row.
     */
    private void drawStatus(Graphics g) {
        Actor actor = game.player;
        String[] labels;
        if (statusPage == 0) {
            labels = game.statLabels;
        } else if (statusPage == 1) {
            labels = game.characterNames;
        } else {
            labels = game.counterLabels;
        }
        // The 3 extra lines are the outfit rows below the labels.
        int lines = labels.length + 3;
        int lineH = ByteUtils.fontHeight(449) + 6;
        game.drawTextFrame(g, lines);
        int top = game.textFrameTop(lines);
        g.setColor(16777215);
        for (int i = 0; i < labels.length; i++) {
            String value;
            if (statusPage == 0) {
                // The maximum comes from stageSpawns row selectedSide * 2 + 1. Side 1 uses row 3.
                value = new StringBuffer().append(actor.values[i]).append("/").append(game.stageSpawns[Game.selectedSide * 2 + 1][i]).toString();
            } else if (statusPage == 1) {
                value = String.valueOf(actor.levels[i]);
            } else {
                value = String.valueOf(actor.counters[i]);
            }
            ByteUtils.drawStringAligned(g, new StringBuffer().append(labels[i]).append(":").append(value).toString(), 20, top + i * lineH, 0, 449);
        }
        int[] pieces = {actor.pose, actor.poseAlt, actor.effectFrame};
        for (int row = 0; row < 3; row++) {
            int unlocked = 0;
            for (int i = 0; i < game.tileState[row].length; i++) {
                unlocked += game.tileState[row][i];
            }
            // The piece is shown 1-based. unlocked is the sum of that row's tileState entries.
            ByteUtils.drawStringAligned(g, new StringBuffer().append(pieces[row] + 1).append(" (").append(unlocked).append(")").toString(), 20, top + (labels.length + row) * lineH, 0, statusRow == row + 1 ? 450 : 449);
        }
        // Row 0 puts the arrows on the first label line. Rows 1..3 put them on the outfit lines,
        // so row 1 lands on line labels.length.
        int rowY = statusRow == 0 ? top : top + (labels.length + statusRow - 1) * lineH;
        engine.drawSprite(g, 441, 12, tick, 8, rowY + lineH / 2 - 3);
        engine.drawSprite(g, 441, 13, tick, game.screenWidth - 8, rowY + lineH / 2 - 3);
        actor.drawSprites(g, 0, 1, 1, actor.pose, actor.poseAlt, actor.effectFrame, game.screenWidth * 3 / 4, top + lines * lineH - 6, tick);
        game.drawHeaderBar(g);
        game.drawFooterBar(g);
        game.drawSoftKey(g, 2);
        paintOverlay(g);
    }

    /**
     * Night (kind 1) first shows the player's line (text 155, entry selectedSide) and waits for
     * fire; the intro (kind 0) closes the curtains at once and plays the intro sprite, whose
     * length is read once it is loaded (see update). Night lasts until the time is 28 again.
     */
    public final void startTransition(int kind) {
        game.inTransition = true;
        game.transitionKind = kind;
        game.transitionStep = 0;
        if (kind == 1) {
            game.transitionState = 3;
            // Steps until the time is 28 again, on a 96-step day. Timer 80 gives 44, timer 30
            // gives 94, and timer 28 gives 0.
            game.transitionSteps = (28 - game.timer + 96) % 96;
            game.promptBox.setText(game.infoTexts[Game.selectedSide], 1, 449);
        } else {
            game.transitionState = 0;
            // -1 leaves the intro length to measureIntro.
            game.transitionSteps = -1;
            game.slideX = 0;
        }
    }

    /**
     * Fire next to a character (or op 25): it turns to the player the way op 7 turns a speaker.
     * Its event is the TALK condition that this same press (firePressed 1) lets through.
     */
    public final void selectUnit(int unit) {
        short[] place = game.stageTiles[Game.selectedSide][unit];
        // The character's x - y in pixels is compared with the player's. When they are equal,
        // facing is left unchanged.
        int npc = (place[1] - place[2]) * 16;
        int player = game.player.position[0] - game.player.position[1];
        if (npc > player) {
            game.sprites[unit].facing = 0;
            // place[3] is kept in step with the sprite so the facing survives a reload from
            // stageTiles.
            place[3] = 0;
        } else if (npc < player) {
            game.sprites[unit].facing = 1;
            place[3] = 1;
        }
    }

    /**
     * Fire next to a walker: it starts walking (extra 1 + the player's facing picks its animation,
     * animFrame its frame) and the visit of that cell on this map is counted for the day.
     */
    public final void startWalk(MovingUnit u, int tileX, int tileY, int facing) {
        // Facing 0 gives extra 1 and facing 1 gives extra 2. Any non-zero extra lets
        // advanceWalkers run the animation.
        u.extra = 1 + facing;
        u.animFrame = 0;
        game.recordVisit(game.pendingEvents, tileX, tileY, level);
    }

    /**
     * Op 36: every running or queued event ends.
     */
    public final void clear() {
        // activeIndex -1 means the group runs no event.
        currentTask.activeIndex = -1;
        for (int i = 0; i < game.pendingItems.size(); i++) {
            ((ItemGroup) game.pendingItems.elementAt(i)).activeIndex = -1;
        }
        game.pendingItems.removeAllElements();
    }
}
