/*
 * Runs a five-lane rhythm minigame in which notes rise from below the screen toward a hit line and
 * are judged against the lane key being held. The host calls update for input and advance once per
 * tick. In phase 0, advance runs rotateLaneHistory, which turns the held lane into a press, hold
 * or release event. It then runs updateLanes, which judges, scrolls, retires passed notes and
 * spawns new patterns. Live notes sit in a 20-slot ring of short[5] records (lane, y, hold length,
 * state, side), and notes that were not scored are copied to a second ring so they keep scrolling
 * off. After the 600-tick timer runs out and the queue drains, phase 2 shows stat gains or a
 * free-play score.
 */
import javax.microedition.lcdui.Graphics;

public final class RhythmScene {

    /**
     * Set once the cheat skip has been taken, so action 10 can cut the round short at most once
     * per scene.
     */
    private boolean skipUsed;

    /**
     * Counts play ticks; paint divides it by 4 to pick the character animation frame.
     */
    public int tickCount;

    /**
     * 0 is play, 1 the pause menu, 2 the result; update, advance, paint and paintLanes all switch
     * on it.
     */
    public int phase;
    private Game game;
    private ResourceManager sprites;
    /**
     * Ticks left before spawning stops; starts at 600 and is held at 0 once it runs out.
     */
    private int timer;
    /**
     * Ticks spent with time up and an empty queue; the result opens when this reaches 10.
     */
    private int idleTicks;
    private int score;
    /**
     * Points per side, indexed by record field 4, which alternates 0 and 1 from one spawned
     * pattern to the next; calcStars turns each into a stat gain.
     */
    private short[] sideScores;
    /**
     * Picks the pattern set and adds to every hit's points; it rises by one every 10 patterns,
     * capped at baseSpeed + 2 and at 6.
     */
    private int speed;
    private int baseSpeed;
    private int streak;
    /**
     * Read through getNote. Record field 3 is the state: 0 waiting, 1 hold in progress, 2 judged
     * and waiting to leave.
     */
    private short[][] noteQueue;
    private int queueHead;
    private int queueSize;
    private short[][] effectQueue;
    private int effectHead;
    private int effectSize;
    /**
     * Lane held this tick, or -1; rotateLaneHistory compares it with previousLane to set
     * lockedLane and laneState (0 nothing, 1 pressed, 2 still held, 3 released).
     */
    private int currentLane;
    private int previousLane;
    private int lockedLane;
    private int laneState;
    /**
     * Y of the judge row near the top. This value, spawnY and every spawn offset are multiples of
     * 5, and notes move 5 per tick, so judge distances always come in steps of 5.
     */
    private int hitLine;
    private int spawnY;
    private int laneWidth;
    /**
     * Per-lane marker frame: -1 idle, 0 on press, then one higher each tick while held.
     */
    private byte[] laneFlash;
    /**
     * Seven pattern sets, one per speed value; each variant is a list of codes whose tens digit
     * picks the kind and units digit the lane.
     */
    private short[][][] patterns;
    private int noteHeight;
    private int beatCount;
    /**
     * Y near the bottom where the lane of the note about to cross is lit.
     */
    private int judgeLine;
    /**
     * Queue index of the note tested against judgeLine; consumeNote decrements it so it keeps
     * naming the same note after the head is removed.
     */
    private int focusIndex;
    /**
     * Per lane: [0] a brightness step 0..2 used as the frame, [1] a target flag that step moves
     * toward.
     */
    private byte[][] laneHighlight;
    /**
     * RGB channels faded by paint; one channel falls while the next rises.
     */
    private byte[] bgColor;
    private int bgPhase;
    /**
     * [0] age of the grade text, -1 when hidden; [1] the grade 0..2, used as the text index.
     */
    private byte[] popup;
    /**
     * Age of the combo label, -1 when hidden.
     */
    private byte comboTimer;
    /**
     * Grade earned when a hold note was pressed, awarded only when the hold completes.
     */
    private byte pendingGrade;
    /**
     * Last result of stepStatPanel; only written outside free play.
     */
    private boolean rowsDone;

    public RhythmScene() {
        try {
            this.game = GameCanvasScreen.getGame();
            this.sprites = this.game.engine;
            this.streak = 0;
            this.laneState = 0;
            this.lockedLane = 0;
            this.currentLane = 0;
            this.previousLane = 0;
            this.initSpeed();
            this.beatCount = 0;
            this.hitLine = 55;
            // Rounds screenHeight up to the next multiple of 5, adding a full 5 when it already is
            // one: 208 gives 210, and 210 gives 215. This keeps spawned y values on the 5-pixel
            // grid the judge relies on.
            this.spawnY = this.game.screenHeight + (5 - this.game.screenHeight % 5);
            this.initQueue();
            this.spawnPattern(this.speed);
            this.initEffects();
            this.patterns = new short[7][][];
            for (int i = 0; i < 7; i++) {
                // The seven pattern grids come from seven consecutive resource ids.
                GridLoader loader = (GridLoader) this.sprites.getResource('\u0386' + i);
                this.patterns[i] = loader.grid;
            }

            // Five lanes sit at x = (i + 1) * laneWidth across six divisions; a 176-pixel screen
            // gives 29, so lanes at 29, 58, 87, 116 and 145.
            this.laneWidth = this.game.screenWidth / 6;
            this.laneFlash = new byte[5];
            for (int i = 0; i < 5; i++) {
                this.laneFlash[i] = -1;
            }

            this.judgeLine = this.game.screenHeight - 45;
            this.focusIndex = 0;
            this.laneHighlight = this.game.newByteMatrix(5, 2);
            this.noteHeight = 20;
            this.score = 0;
            this.sideScores = this.game.newShortArray(2);
            this.phase = 0;
            this.timer = 600;
            this.idleTicks = 0;
            this.bgColor = new byte[3];
            this.bgColor[0] = 25;
            this.bgColor[1] = 25;
            this.bgColor[2] = 0;
            this.popup = new byte[2];
            for (int i = 0; i < this.popup.length; i++) {
                this.popup[i] = -1;
            }

            this.bgPhase = 0;
            this.tickCount = 0;
            this.comboTimer = -1;
            this.pendingGrade = 0;
            this.rowsDone = false;
            this.skipUsed = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Outside free play, speed comes from player stat 1: subtract 30, clamp to 0..40, divide by
     * 10. A stat of 57 gives 2, and 70 or more gives 4. Free play uses twice the chosen level.
     * baseSpeed keeps the start value for the cap in spawnPattern.
     */
    private void initSpeed() {
        if (this.game.freePlay == 0) {
            int diff = this.game.player.getStat(1);
            diff -= 30;
            if (diff < 0) {
                diff = 0;
            }

            if (diff > 40) {
                diff = 40;
            }

            this.speed = diff / 10;
            this.baseSpeed = this.speed;
        } else {
            this.speed = this.game.chosenLevel * 2;
            this.baseSpeed = this.speed;
        }
    }

    /**
     * Handles input for the current phase; the simulation itself runs in advance.
     */
    public final void update() {
        switch (this.phase) {
            case 0:
                this.handleInput();
                break;
            case 1:
                this.handlePauseMenu();
                break;
            case 2:
                this.updateEnding();
                break;
        }

    }

    /**
     * Actions 2 and 20 open the pause menu. Otherwise the held action picks one of five lanes, two
     * action codes each. An unmapped action leaves currentLane at the -1 that rotateLaneHistory
     * set, which later reads as no key.
     */
    private void handleInput() {
        if (this.game.pressedAction != 2 && this.game.pressedAction != 20) {
            if (this.game.cheatsAllowed && !this.skipUsed && this.game.pressedAction == 10) {
                this.skipUsed = true;
                // A timer of 1 makes the next stepFrame reach 0, which stops spawning and starts
                // the wait for the queue to drain.
                this.timer = 1;
            } else {
                switch (this.game.heldAction) {
                    case 3:
                    case 12:
                        this.currentLane = 1;
                        break;
                    case 4:
                    case 18:
                        this.currentLane = 3;
                        break;
                    case 5:
                    case 14:
                        this.currentLane = 0;
                        break;
                    case 6:
                    case 16:
                        this.currentLane = 4;
                        break;
                    case 7:
                    case 15:
                        this.currentLane = 2;
                }

            }
        } else {
            this.openPauseMenu();
        }
    }

    private void handlePauseMenu() {
        this.game.handlePauseKey(1);
    }

    private void updateEnding() {
        if (this.game.freePlay == 0) {
            // Actions 2 and 20 always leave the result screen. 7 and 15 do so only after
            // stepResult reports the row animation finished.
            if (this.game.pressedAction == 2 || this.game.pressedAction == 20) {
                this.game.changeState(20);
            }

            if ((this.game.pressedAction == 7 || this.game.pressedAction == 15) && this.rowsDone) {
                this.game.changeState(20);
                return;
            }
        } else if (this.game.pressedAction == 2 || this.game.pressedAction == 20) {
            // Free play keeps the best score in save slot 0 as a short. It is written only on
            // leaving, so paintResult still compares against the old record while the result
            // shows.
            if (this.score > this.game.saveState.getShortAt(0)) {
                this.game.saveState.setShortAt(0, (short) this.score);
            }

            this.game.quitRequested = false;
            this.game.changeState(8);
            return;
        }

    }

    /**
     * Per-tick simulation; the pause phase freezes notes, timer and animations.
     */
    public final void advance() {
        switch (this.phase) {
            case 0:
                this.stepFrame();
                break;
            case 1:
                break;
            case 2:
                this.stepResult();
                break;
        }

    }

    /**
     * Lane history must rotate before updateLanes, so judgeHit sees this tick's press, hold or
     * release.
     */
    private void stepFrame() {
        this.rotateLaneHistory();
        this.updateLanes();
        --this.timer;
        ++this.tickCount;
        // The combo label and the grade popup each show for ages 0 to 4, then hide.
        if (this.comboTimer > -1) {
            ++this.comboTimer;
            if (this.comboTimer > 4) {
                this.comboTimer = -1;
            }
        }

        if (this.popup[0] > -1) {
            ++this.popup[0];
            if (this.popup[0] > 4) {
                this.popup[0] = -1;
            }
        }

        // Once time is up, no new notes spawn. The round ends 10 ticks after the last queued note
        // has left.
        if (this.timer <= 0) {
            this.timer = 0;
            if (this.queueSize == 0) {
                ++this.idleTicks;
                if (this.idleTicks >= 10) {
                    if (this.game.freePlay == 0) {
                        this.game.levelDone = true;
                        this.game.setStatBuffers(2);
                        // Each total becomes 0..4 and is written to cells 4 and 5 (statIndices) of
                        // player.
                        this.game.statDeltas[0] = (short) this.calcStars(0);
                        this.game.statDeltas[1] = (short) this.calcStars(1);
                        this.game.statIndices[0] = 4;
                        this.game.statIndices[1] = 5;
                        this.game.initStatPanel(1, 2);

                        // Each row records the stat id, the player's value before the gain, the
                        // gain, and a value from stageSpawns for the selected side; addStat then
                        // applies the gain.
                        for (int i = 0; i < 2; i++) {
                            this.game.setStatValue(0, i, 4 + i);
                            this.game.setStatValue(1, i, this.game.player.values[this.game.statIndices[i]]);
                            this.game.setStatValue(2, i, this.game.statDeltas[i]);
                            this.game.setStatValue(3, i, this.game.stageSpawns[Game.selectedSide * 2 + 1][this.game.statIndices[i]]);
                            this.game.player.addStat(this.game.statIndices[i], this.game.statDeltas[i]);
                        }

                        this.game.clampStatDeltas();
                        this.game.bonusSlot = -1;
                        // A score above 1000 sets one random item flag and shows it as the bonus;
                        // otherwise bonusSlot stays -1.
                        if (this.score > 1000) {
                            this.game.bonusSlot = this.game.randomBetween(0, this.game.player.itemFlags.length - 1);
                            this.game.player.itemFlags[this.game.bonusSlot] = 1;
                            this.game.bonusIcon = this.game.bonusSlot;
                        }

                        this.game.advanceTimer(4);
                        this.phase = 2;
                    } else {
                        this.phase = 2;
                    }
                }
            }
        }

    }

    private void setPopup(int value) {
        this.popup[0] = 0;
        this.popup[1] = (byte) value;
    }

    /**
     * One star per 160 points on that side, capped at 4: 500 gives 3, and 700 gives 4.
     */
    private int calcStars(int index) {
        int stars = this.sideScores[index] / 160;
        if (stars > 4) {
            stars = 4;
        }
        return stars;
    }

    private void stepResult() {
        if (this.game.freePlay == 0) {
            this.rowsDone = this.game.stepStatPanel();
        }
    }

    /**
     * Turns two samples of the held lane into an event. The same lane twice is a hold (2). A new
     * lane is a press (1) that restarts its flash and clears the old one. No lane after a lane is
     * a release (3) of the previous one. No lane twice is idle (0).
     */
    public final void rotateLaneHistory() {
        if (this.currentLane != -1) {
            if (this.previousLane != -1) {
                if (this.previousLane == this.currentLane) {
                    this.lockedLane = this.currentLane;
                    this.laneState = 2;
                } else {
                    this.lockedLane = this.currentLane;
                    this.laneState = 1;
                    this.laneFlash[this.previousLane] = -1;
                    this.laneFlash[this.currentLane] = 0;
                }
            } else {
                this.lockedLane = this.currentLane;
                this.laneState = 1;
                this.laneFlash[this.currentLane] = 0;
            }
        } else if (this.previousLane != -1) {
            this.lockedLane = this.previousLane;
            this.laneState = 3;
            this.laneFlash[this.previousLane] = -1;
        } else {
            this.lockedLane = -1;
            this.laneState = 0;
        }

        this.previousLane = this.currentLane;
        // Cleared every tick, so handleInput must set it again for a key to count as held.
        this.currentLane = -1;
    }

    /**
     * Order matters: judging uses the positions from the last scroll, misses are checked after
     * moving, and spawning looks at the newest note's new y.
     */
    public final void updateLanes() {
        this.ageLaneFlash();
        this.judgeHit();
        this.scrollNotes();
        this.checkMissed();
        this.updateLaneHighlight();
        this.spawnPattern(this.speed);
    }

    /**
     * Only the head note is judged. With d = note y minus hitLine, a press in its lane at d of
     * 10..20 is an early miss, at d of plus or minus 5 earns grade 1, and at 0 earns grade 2. A
     * tap is scored and removed at once. A hold enters state 1 and keeps the grade for later.
     */
    private void judgeHit() {
        if (this.queueSize > 0) {
            short[] note = this.getNote(0);
            if (this.lockedLane != -1) {
                switch (this.laneState) {
                    case 1:
                        if (this.lockedLane == note[0]) {
                            // The early-missed note is marked judged but stays queued; checkMissed
                            // removes it once its tail passes.
                            if (note[1] - this.hitLine <= 20 && note[1] - this.hitLine > 5) {
                                if (note[3] == 0) {
                                    note[3] = 2;
                                    this.setPopup(0);
                                    this.streak = 0;
                                }
                            } else if (note[1] - this.hitLine <= 5 && note[1] - this.hitLine > 0 || this.hitLine - note[1] <= 5 && this.hitLine - note[1] > 0) {
                                if (note[3] == 0) {
                                    if (note[2] == 0) {
                                        note[3] = 2;
                                        this.setPopup(1);
                                        ++this.streak;
                                        this.comboTimer = 0;
                                        this.addScore(1, note[4]);
                                        this.consumeNote();
                                    } else {
                                        note[3] = 1;
                                        this.pendingGrade = 1;
                                    }
                                }
                            } else if ((note[1] - this.hitLine <= 0 && note[1] - this.hitLine >= 0 || this.hitLine - note[1] <= 0 && this.hitLine - note[1] >= 0) && note[3] == 0) {
                                if (note[2] == 0) {
                                    note[3] = 2;
                                    this.setPopup(2);
                                    ++this.streak;
                                    this.comboTimer = 0;
                                    this.addScore(2, note[4]);
                                    this.consumeNote();
                                } else {
                                    note[3] = 1;
                                    this.pendingGrade = 2;
                                }
                            }
                        } else if (this.hitLine - note[1] > 5 && note[3] == 1) {
                            note[3] = 2;
                            this.setPopup(0);
                            this.streak = 0;
                        }
                        break;
                    // A hold completes on the tick its shrinking tail meets the line, y + length
                    // == hitLine; holding any other lane breaks it. A hold started at y 55 with
                    // length 30 completes after six ticks of shrinking.
                    case 2:
                        if (this.lockedLane == note[0]) {
                            if (note[3] == 1 && note[1] + note[2] == this.hitLine) {
                                note[3] = 2;
                                this.setPopup(this.pendingGrade);
                                ++this.streak;
                                this.comboTimer = 0;
                                this.addScore(this.pendingGrade, note[4]);
                                this.consumeNote();
                            }
                        } else if (note[3] == 1) {
                            note[3] = 2;
                            this.setPopup(0);
                            this.streak = 0;
                        }
                        break;
                    // lockedLane is the released lane here. Releasing while the tail is still
                    // below the line breaks the hold, and releasing exactly as the tail meets it
                    // completes it.
                    case 3:
                        if (note[3] == 1) {
                            if (this.lockedLane == note[0]) {
                                if (note[1] + note[2] - this.hitLine > 0) {
                                    note[3] = 2;
                                    this.setPopup(0);
                                    this.streak = 0;
                                } else if (note[1] + note[2] == this.hitLine) {
                                    note[3] = 2;
                                    this.setPopup(this.pendingGrade);
                                    ++this.streak;
                                    this.comboTimer = 0;
                                    this.addScore(this.pendingGrade, note[4]);
                                    this.consumeNote();
                                }
                            } else {
                                note[3] = 2;
                                this.setPopup(0);
                                this.streak = 0;
                            }
                        }
                }
            }

        }
    }

    private void consumeNote() {
        this.dequeueNote();
        if (this.focusIndex > 0) {
            --this.focusIndex;
        }

    }

    /**
     * Everything moves up 5 per tick except a hold in progress. Its head stops at hitLine and its
     * length shrinks instead, so the tail keeps the same speed. A head pressed at hitLine - 5
     * stays there while the length shrinks, then moves on once the length is 0.
     */
    private void scrollNotes() {
        int i;
        short[] note;
        for (i = 0; i < this.effectSize; ++i) {
            note = this.getEffect(i);
            note[1] -= 5;
            // Only the oldest effect is popped, once it is wholly above the screen top. Popping
            // shifts the rest down one index, so i is stepped back to scroll the new oldest.
            if (i == 0 && note[1] + note[2] < 0) {
                this.popEffect();
                --i;
            }
        }

        for (i = 0; i < this.queueSize; ++i) {
            if ((note = this.getNote(i))[3] == 1) {
                if (note[1] > this.hitLine) {
                    note[1] -= 5;
                } else if (note[2] > 0) {
                    note[2] -= 5;
                    if (note[2] < 0) {
                        note[2] = 0;
                    }
                } else {
                    note[1] -= 5;
                }
            } else {
                note[1] -= 5;
            }
        }

    }

    /**
     * Retires the head note once it has passed hitLine - 5. A waiting tap or a hold in progress
     * counts as a miss, and a judged note leaves with no popup. Retired notes are copied into the
     * effect ring so they keep scrolling, while notes scored in judgeHit vanish without a copy.
     */
    private void checkMissed() {
        if (this.queueSize > 0) {
            short[] note;
            switch ((note = this.getNote(0))[3]) {
                case 0:
                    if (note[1] < this.hitLine - 5) {
                        note[3] = 2;
                        this.setPopup(0);
                        this.streak = 0;
                        // A hold whose head passed unpressed is only marked judged. It stays
                        // queued until its tail clears, through the judged case.
                        if (note[2] == 0) {
                            this.pushEffect(this.getNote(0));
                            this.consumeNote();
                        }
                    }
                    break;
                case 1:
                    if (note[1] + note[2] < this.hitLine - 5) {
                        note[3] = 2;
                        this.setPopup(0);
                        this.streak = 0;
                        this.pushEffect(this.getNote(0));
                        this.consumeNote();
                    }
                    break;
                case 2:
                    if (note[1] + note[2] < this.hitLine - 5) {
                        this.pushEffect(this.getNote(0));
                        this.consumeNote();
                    }
            }

        }
    }

    /**
     * Runs right after rotateLaneHistory, so a freshly pressed lane is first drawn at frame 1.
     */
    public final void ageLaneFlash() {
        for (int i = 0; i < 5; i++) {
            if (this.laneFlash[i] > -1) {
                ++this.laneFlash[i];
            }
        }

    }

    /**
     * Points are 6 * grade + 4 * speed. For example, grade 2 at speed 3 gives 24, and grade 0 at
     * speed 0 gives nothing. side indexes sideScores, which has two entries.
     */
    public final void addScore(int grade, int side) {
        // Callers raise streak before calling, so the +20 bonus below starts with the third hit in
        // a row: grade 2 at speed 3 then gives 12 + 12 + 20 = 44.
        this.sideScores[side] += 6 * grade + 4 * this.speed;
        this.score += 6 * grade + 4 * this.speed;
        if (this.game.freePlay == 0) {
            if (Game.selectedSide == 1) {
                Game.score += 6 * grade + 4 * this.speed;
            } else {
                Game.score += 6 * grade + 4 * this.speed;
            }
        }

        if (this.streak > 2) {
            this.sideScores[side] += 20;
            this.score += 20;
            if (this.game.freePlay == 0) {
                if (Game.selectedSide == 1) {
                    Game.score += 20;
                } else {
                    Game.score += 20;
                }
            }
        }

    }

    /**
     * Moves focusIndex past notes whose tail is above judgeLine, never past the newest note. It
     * then flags the focus note's lane when its head is up to 20 below the line or the note
     * straddles it. Flags are cleared only when the focus note is out of that range, all lanes at
     * once. Each lane's step then moves one per tick toward 2 if flagged, or 0 if not.
     */
    private void updateLaneHighlight() {
        if (this.queueSize > 0) {
            short[] note;
            if ((note = this.getNote(this.focusIndex))[1] + note[2] - this.judgeLine < 0) {
                if (this.focusIndex < this.queueSize - 1) {
                    ++this.focusIndex;
                }

                note = this.getNote(this.focusIndex);
            }

            if (note[1] - this.judgeLine < 20 && note[1] - this.judgeLine >= 0 || note[1] < this.judgeLine && note[1] + note[2] - this.judgeLine >= 0) {
                this.laneHighlight[note[0]][1] = 1;
            } else {
                for (int i = 0; i < this.laneHighlight.length; i++) {
                    this.laneHighlight[i][1] = 0;
                }
            }

            for (int i = 0; i < this.laneHighlight.length; i++) {
                if (this.laneHighlight[i][1] == 0) {
                    if (this.laneHighlight[i][0] > 0) {
                        --this.laneHighlight[i][0];
                    }
                } else if (this.laneHighlight[i][0] < 2) {
                    ++this.laneHighlight[i][0];
                }
            }

        }
    }

    /**
     * The background fade advances here, so its speed follows the paint rate rather than advance.
     * From (25, 25, 0), red falls and green rises for 25 frames. Green then restarts at 50 and
     * hands over to blue over 50 frames, and so on round the three channels.
     */
    public final void paint(Graphics g) {
        int cur = this.bgPhase;
        int next;
        if ((next = this.bgPhase + 1) > 2) {
            next = 0;
        }

        --this.bgColor[cur];
        ++this.bgColor[next];
        if (this.bgColor[cur] <= 0) {
            this.bgColor[cur] = 0;
            this.bgColor[next] = 50;
            ++this.bgPhase;
            if (this.bgPhase > 2) {
                this.bgPhase = 0;
            }
        }

        g.setColor(this.bgColor[0], this.bgColor[1], this.bgColor[2]);
        g.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
        this.sprites.drawSprite(g, 571 + Game.selectedSide, 1, 0, this.game.screenWidth >> 1, this.game.screenHeight - 80);
        this.sprites.drawSprite(g, 571 + Game.selectedSide, 0, this.tickCount / 4, this.game.screenWidth >> 1, this.game.screenHeight - 80);
        if (this.popup[0] > -1) {
            // The grade text slides in from the left: offset is -50 at age 0 and grows 50 per
            // tick, capped so the text ends at the screen centre.
            int offset = (this.popup[0] - 1) * 50;
            g.setColor(16777215);
            String[] texts = Localization.textBlocks[315];
            int popupX = Math.min((this.game.screenWidth >> 1) - ByteUtils.stringWidth(texts[this.popup[1]], 449), offset);
            ByteUtils.drawStringAligned(g, texts[this.popup[1]], popupX, 25, 0, 449);
        }

        if (this.streak > 2 && this.comboTimer > -1) {
            this.paintCombo(g, this.streak);
        }

        // Lane markers sit on the hit line; an idle lane shows frame 0.
        for (int i = 0; i < 5; i++) {
            if (this.laneFlash[i] == -1) {
                this.sprites.drawSprite(g, 375, i, 0, (i + 1) * this.laneWidth, this.hitLine);
            } else {
                this.sprites.drawSprite(g, 375, i, this.laneFlash[i], (i + 1) * this.laneWidth, this.hitLine);
            }
        }

        // Notes are drawn under the lane strip and header, and the pause overlay goes over
        // everything.
        switch (this.phase) {
            case 0:
                this.paintPlay(g);
                break;
            case 1:
                break;
            case 2:
                this.paintResult(g);
                break;
        }

        this.paintLanes(g);
        switch (this.phase) {
            case 0:
                break;
            case 1:
                this.paintMenu(g);
                break;
            case 2:
                break;
        }

    }

    /**
     * Effects are drawn first so live notes appear on top of them.
     */
    private void paintPlay(Graphics g) {
        this.paintNotes(g, 1);
        this.paintNotes(g, 0);
    }

    private void paintMenu(Graphics g) {
        this.game.drawPauseOverlay(g);
    }

    /**
     * In free play, a score above the saved best adds a third line with the record text, and the
     * frame grows from 2 to 3 lines to fit.
     */
    private void paintResult(Graphics g) {
        if (this.game.freePlay == 0) {
            this.game.drawStatPanel(g);
        } else {
            short best = this.game.saveState.getShortAt(0);
            if (this.score <= best) {
                this.game.drawTextFrame(g, 2);
                int firstY = this.game.textFrameTop(2);
                String scoreText = ((TextResource) this.sprites.getResource(55)).texts[18];
                g.setColor(16777215);
                ByteUtils.drawStringAligned(g, scoreText, this.game.screenWidth / 2, firstY, Graphics.TOP | Graphics.HCENTER, 449);
                ByteUtils.drawStringAligned(g, "" + this.score, this.game.screenWidth / 2, firstY + 6 + ByteUtils.fontHeight(449), Graphics.TOP | Graphics.HCENTER, 449);
            } else {
                this.game.drawTextFrame(g, 3);
                int firstY = this.game.textFrameTop(3);
                String scoreText = ((TextResource) this.sprites.getResource(55)).texts[18];
                String recordText = ((TextResource) this.sprites.getResource(55)).texts[22];
                g.setColor(16777215);
                ByteUtils.drawStringAligned(g, scoreText, this.game.screenWidth / 2, firstY, Graphics.TOP | Graphics.HCENTER, 449);
                ByteUtils.drawStringAligned(g, "" + this.score, this.game.screenWidth / 2, firstY + 6 + ByteUtils.fontHeight(449), Graphics.TOP | Graphics.HCENTER, 449);
                ByteUtils.drawStringAligned(g, recordText, this.game.screenWidth / 2, firstY + (6 + ByteUtils.fontHeight(449)) * 2, Graphics.TOP | Graphics.HCENTER, 449);
            }
        }

    }

    private void paintCombo(Graphics g, int count) {
        String text = "X" + count;
        g.setColor(16777215);
        ByteUtils.drawStringAligned(g, text, this.game.screenWidth - 5, 25, Graphics.TOP | Graphics.RIGHT, 574);
    }

    /**
     * source 0 draws the note queue, and any other value the effect ring. A hold is drawn as an
     * end cap at y + length, whole body pieces every noteHeight from the head, a partial piece
     * clipped to the remainder, then the head. A length of 30 gives one piece at y and a 10-pixel
     * piece at y + 20. Sprite set 376 + side lets the two sides look different.
     */
    public final void paintNotes(Graphics g, int source) {
        int count;
        if (source == 0) {
            count = this.queueSize;
        } else {
            count = this.effectSize;
        }

        for (int i = 0; i < count; i++) {
            short[] note;
            if (source == 0) {
                note = this.getNote(i);
            } else {
                note = this.getEffect(i);
            }

            if (note[2] > 0) {
                int full = note[2] / this.noteHeight;
                int rest = note[2] % this.noteHeight;
                this.sprites.drawSprite(g, 376 + note[4], note[0], 0, (note[0] + 1) * this.laneWidth, note[1] + note[2]);

                for (int k = 0; k < full; k++) {
                    this.sprites.drawSprite(g, 376 + note[4], 10, 0, (note[0] + 1) * this.laneWidth, note[1] + k * this.noteHeight);
                }

                if (rest > 0) {
                    // The clip cuts the last piece to the leftover height and is reset to the full
                    // screen right after.
                    g.setClip(0, note[1] + full * this.noteHeight, this.game.screenWidth, rest);
                    this.sprites.drawSprite(g, 376 + note[4], 10, 0, (note[0] + 1) * this.laneWidth, note[1] + full * this.noteHeight);
                    g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
                }
            }

            this.sprites.drawSprite(g, 376 + note[4], note[0], 0, (note[0] + 1) * this.laneWidth, note[1]);
        }

    }

    /**
     * Draws the bottom strip with each lane's highlight step as its frame, then the header score
     * and the soft keys for the phase; pause pages 0 and 3 add a second key.
     */
    public final void paintLanes(Graphics g) {
        this.sprites.drawSprite(g, 378, 0, 0, 0, this.game.screenHeight - 45);
        this.sprites.drawSprite(g, 378, 0, 1, this.game.screenWidth - 18, this.game.screenHeight - 45);

        for (int i = 0; i < 5; i++) {
            this.sprites.drawSprite(g, 378, 2, this.laneHighlight[i][0], (i + 1) * this.laneWidth, this.game.screenHeight - 45);
        }

        this.game.drawHeaderBar(g);
        this.game.drawFooterBar(g);
        String text = ((TextResource) this.sprites.getResource(55)).texts[18];
        String scoreText = text + this.score;
        g.setColor(16777215);
        ByteUtils.drawStringAligned(g, scoreText, this.game.screenWidth - 5, 1, Graphics.TOP | Graphics.RIGHT, 449);
        switch (this.phase) {
            case 0:
                this.game.drawSoftKey(g, 4);
                break;
            case 1:
                switch (this.game.pausePage) {
                    case 0:
                        this.game.drawSoftKey(g, 0);
                        break;
                    case 1:
                    case 2:
                    default:
                        break;
                    case 3:
                        this.game.drawSoftKey(g, 1);
                        break;
                }

                this.game.drawSoftKey(g, 2);
                break;
            case 2:
                this.game.drawSoftKey(g, 2);
        }

    }

    private void initQueue() {
        this.noteQueue = this.game.newShortMatrix(20, 5);
        this.queueHead = 0;
        this.queueSize = 0;
    }

    /**
     * Writes at head + size, wrapped by one subtraction of 20, and starts the note waiting. The
     * parameters run lane, length, y, side, while the record stores y before length.
     */
    private void enqueueNote(int lane, int height, int y, int side) {
        int slot;
        if ((slot = this.queueHead + this.queueSize) > 19) {
            slot -= 20;
        }

        this.noteQueue[slot][0] = (short) lane;
        this.noteQueue[slot][1] = (short) y;
        this.noteQueue[slot][2] = (short) height;
        this.noteQueue[slot][3] = 0;
        this.noteQueue[slot][4] = (short) side;
        ++this.queueSize;
    }

    private void dequeueNote() {
        if (this.queueSize > 0) {
            ++this.queueHead;
            --this.queueSize;
            if (this.queueHead > 19) {
                this.queueHead = 0;
            }
        }

    }

    /**
     * Index 0 is the oldest note, the head; queueSize - 1 is the newest.
     */
    private short[] getNote(int index) {
        int slot;
        if ((slot = this.queueHead + index) > 19) {
            slot -= 20;
        }

        return this.noteQueue[slot];
    }

    /**
     * Adds one random variant of the given pattern set once the newest note has risen to spawnY,
     * laying the batch out below it. With an empty queue, a fresh array at spawnY with length 0
     * serves as the anchor.
     */
    private void spawnPattern(int pattern) {
        if (this.timer <= 0) {
            return;
        }

        short[] note;
        if (this.queueSize == 0) {
            note = this.game.newShortArray(3);
            note[1] = (short) this.spawnY;
            note[2] = 0;
        } else {
            note = this.getNote(this.queueSize - 1);
        }

        if (note[1] <= this.spawnY) {
            int variant = this.game.randomBetween(0, this.patterns[pattern].length - 1);
            // The first note lands 100 plus the anchor's length below the anchor, and each later
            // one 50 plus the previous hold's length below the previous head. From an empty queue
            // at spawnY 210, codes 3, 12 and 24 give a tap in lane 3 at 310, a 30-long hold in
            // lane 2 at 360, and taps in lane 4 at 440 and 455.
            int y = note[1] + 50;
            short gap = note[2];

            for (int k = 0; k < this.patterns[pattern][variant].length; k++) {
                // Tens digit 0 is a tap, 1 a hold of length 30, and 2 a pair of taps 15 apart; any
                // other tens digit adds nothing.
                switch (this.patterns[pattern][variant][k] / 10) {
                    case 0:
                        // All notes of one pattern share side beatCount % 2, so consecutive
                        // patterns alternate sides.
                        this.enqueueNote(this.patterns[pattern][variant][k] % 10, 0, y + gap + 50, this.beatCount % 2);
                        y = y + gap + 50;
                        gap = 0;
                        break;
                    case 1:
                        this.enqueueNote(this.patterns[pattern][variant][k] % 10, 30, y + gap + 50, this.beatCount % 2);
                        y = y + gap + 50;
                        gap = 30;
                        break;
                    case 2:
                        this.enqueueNote(this.patterns[pattern][variant][k] % 10, 0, y + gap + 50, this.beatCount % 2);
                        this.enqueueNote(this.patterns[pattern][variant][k] % 10, 0, y + gap + 50 + 15, this.beatCount % 2);
                        y = y + gap + 50;
                        gap = 0;
                }
            }

            // Every tenth pattern raises speed by one within both caps, which also moves later
            // spawns to the next pattern set.
            ++this.beatCount;
            if (this.beatCount % 10 == 0) {
                ++this.speed;
                if (this.speed > this.baseSpeed + 2) {
                    this.speed = this.baseSpeed + 2;
                }

                if (this.speed > 6) {
                    this.speed = 6;
                }
            }
        }

    }

    private void initEffects() {
        this.effectQueue = new short[20][5];
        this.effectHead = 0;
        this.effectSize = 0;
    }

    /**
     * Copies the record's values into the ring, so enqueueNote can reuse the note slot without
     * changing the effect.
     */
    private void pushEffect(short[] effect) {
        int slot;
        if ((slot = this.effectHead + this.effectSize) > 19) {
            slot -= 20;
        }

        for (int k = 0; k < effect.length; k++) {
            this.effectQueue[slot][k] = effect[k];
        }

        ++this.effectSize;
    }

    private void popEffect() {
        if (this.effectSize > 0) {
            --this.effectSize;
            ++this.effectHead;
            if (this.effectHead > 19) {
                this.effectHead = 0;
            }
        }

    }

    private short[] getEffect(int index) {
        int slot;
        if ((slot = this.effectHead + index) > 19) {
            slot -= 20;
        }

        return this.effectQueue[slot];
    }

    /**
     * Resets the pause menu to its first row and page, then clears queued input before phase 1
     * takes over.
     */
    public final void openPauseMenu() {
        this.game.menuRow = 0;
        this.phase = 1;
        this.game.pausePage = 0;
        this.game.clearInputQueue();
    }
}
