/*
 * Runs one scripted stage: an ordered list of ScriptRunner steps gated by a list of Condition
 * objects, with current as the step index that SaveState stores as one byte. Callers check the
 * conditions, then call advance to run steps until one stalls or the list ends, and forward input
 * and painting to the current step. The visit fields and mode are per-run scratch that startAt
 * clears. applyMode pushes mode to the board, and the visit fields feed the pending-event record.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Stage2 {
    public int current;
    private Vector steps;
    private Vector conditions;
    public boolean repeatable;
    public boolean completed;
    public boolean waiting;
    private Game game;
    public boolean dirty;
    public int visitX;
    public int visitY;
    public int visitTag;
    public int paramD;
    public int mode;

    public Stage2() {
        reset();
    }

    private void reset() {
        current = 0;
        steps = new Vector();
        conditions = new Vector();
        completed = false;
        game = GameCanvasScreen.getGame();
        mode = 0;
        dirty = false;
        waiting = false;
        visitX = 0;
        visitY = 0;
        visitTag = 0;
        paramD = 0;
        repeatable = false;
    }

    public final void restart() {
        startAt(0);
    }

    /**
     * index must be a valid step; the step is reset before use so that it starts fresh.
     */
    public final void startAt(int index) {
        current = index;
        getStep(current).reset();
        dirty = false;
        visitX = 0;
        visitY = 0;
        visitTag = 0;
        paramD = 0;
        mode = 0;
    }

    public final void applyMode() {
        // Mode 0 or any value outside 1..5 leaves the board mode as it was.
        switch (mode) {
            case 1:
                game.board.mode = 1;
                break;
            case 2:
                game.board.mode = 2;
                break;
            case 3:
                game.board.mode = 3;
                break;
            case 4:
                game.board.mode = 4;
                break;
            case 5:
                game.board.mode = 5;
                break;
        }
    }

    public final void addStep(ScriptRunner entry) {
        steps.addElement(entry);
    }

    private int stepCount() {
        return steps.size();
    }

    public final ScriptRunner getStep(int index) {
        return (ScriptRunner)steps.elementAt(index);
    }

    public final void addCondition(Condition entry) {
        conditions.addElement(entry);
    }

    private int conditionCount() {
        return conditions.size();
    }

    private Condition getCondition(int index) {
        return (Condition)conditions.elementAt(index);
    }

    /**
     * Any failing condition stops the check at once and clears waiting; when all pass, a
     * condition may have set waiting, holding the stage until game state phase is 1.
     */
    public final boolean checkConditions() {
        waiting = false;
        int i = 0;
        while (i < conditionCount()) {
            if (!getCondition(i).check()) {
                waiting = false;
                return false;
            }
            i++;
        }
        if (waiting) {
            if (game.board.firePressed == 1) {
                // A pending change is recorded once the wait ends, as a Game.pendingEvents entry
                // with x visitX, y visitY and tag visitTag.
                if (dirty) {
                    game.recordVisit(game.pendingEvents, visitX, visitY, visitTag);
                }
                return true;
            }
            return false;
        }
        return true;
    }

    public final void updateCurrent() {
        getStep(current).handleInput();
    }

    public final boolean advance() {
        boolean finished = false;
        boolean blocked = false;
        while (!blocked && !finished) {
            // blocking is read before execute, and a step that finishes still lets the run
            // continue. Only a blocking step whose execute returns false stops the run, while a
            // non-blocking one is executed again in the same call until it finishes. For example,
            // with steps A (non-blocking) and B (blocking): A finishes, B is reset, B returns
            // false, and advance returns false with current at 1.
            blocked = getStep(current).blocking;
            if (getStep(current).execute()) {
                current++;
                if (current > stepCount() - 1) {
                    // After the last step finishes, current is one past the end, so startAt or
                    // restart must run before updateCurrent or paint.
                    finished = true;
                } else {
                    getStep(current).reset();
                    blocked = false;
                }
            }
        }
        return finished;
    }

    public final void paint(Graphics g) {
        getStep(current).render(g);
    }
}
