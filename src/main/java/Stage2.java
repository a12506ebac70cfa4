import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Stage2 {
    public int current;
    private Vector screens;
    private Vector tasks;
    public boolean done;
    public boolean started;
    public boolean waiting;
    private Game game;
    public boolean dirty;
    public int paramA;
    public int paramB;
    public int paramC;
    public int paramD;
    public int mode;

    public Stage2() {
        reset();
    }

    private void reset() {
        current = 0;
        screens = new Vector();
        tasks = new Vector();
        started = false;
        game = GameCanvasScreen.getSettings();
        mode = 0;
        dirty = false;
        waiting = false;
        paramA = 0;
        paramB = 0;
        paramC = 0;
        paramD = 0;
        done = false;
    }

    public final void restart() {
        startAt(0);
    }

    public final void startAt(int index) {
        current = index;
        getScreen(current).reset();
        dirty = false;
        paramA = 0;
        paramB = 0;
        paramC = 0;
        paramD = 0;
        mode = 0;
    }

    public final void applyMode() {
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

    public final void addScreen(ScriptRunner entry) {
        screens.addElement(entry);
    }

    private int taskCount() {
        return screens.size();
    }

    public final ScriptRunner getScreen(int index) {
        return (ScriptRunner)screens.elementAt(index);
    }

    public final void addTask(Condition entry) {
        tasks.addElement(entry);
    }

    private int countTasks() {
        return tasks.size();
    }

    private Condition getTask(int index) {
        return (Condition)tasks.elementAt(index);
    }

    /**
     * Any failing task stops the check at once and clears waiting; when all pass, a task may have
     * set waiting, holding the stage until game state phase is 1.
     */
    public final boolean checkTasks() {
        waiting = false;
        int i = 0;
        while (i < countTasks()) {
            if (!getTask(i).check()) {
                waiting = false;
                return false;
            }
            i++;
        }
        if (waiting) {
            if (game.board.phaseTimer == 1) {
                // A pending change is recorded once the wait ends, as a Game.pendingEvents entry
                // with x paramA, y paramB and tag paramC.
                if (dirty) {
                    game.recordVisit(game.pendingEvents, paramA, paramB, paramC);
                }
                return true;
            }
            return false;
        }
        return true;
    }

    public final void updateCurrent() {
        getScreen(current).handleInput();
    }

    /**
     * Runs steps in order until one blocks or all finish; blocking is read before execute(), so a
     * blocking step still runs once, and moving on resets the next step and clears the block.
     */
    public final boolean advance() {
        boolean finished = false;
        boolean blocked = false;
        while (!blocked && !finished) {
            blocked = getScreen(current).blocking;
            if (getScreen(current).execute()) {
                current++;
                if (current > taskCount() - 1) {
                    finished = true;
                } else {
                    getScreen(current).reset();
                    blocked = false;
                }
            }
        }
        return finished;
    }

    public final void paint(Graphics g) {
        getScreen(current).render(g);
    }
}
