import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The board and the shipped story, played through the game's keys in one run: side 1 from the
 * new game on map 0 to the story end, then side 0 from side select (maps 11 and 14). The tests
 * run in name order and each goes on where the previous one stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardTest {
    /**
     * Static because the tests share one running game, and each test goes on from the state the
     * previous one left.
     */
    static Game g;
    static MapScreen b;

    @BeforeClass
    public static void newGame() throws Exception {
        // The cheat setting enables key '0', which a5 uses to end the mini-games at once.
        g = Phone.start("Game-Cheat: on\n");
        Phone.toMenu(false);
        Phone.key(Phone.FIRE);
        // State 20 is the board; waitState returns false when the time runs out, so the assert
        // fails instead of the test hanging.
        assertTrue(Phone.waitState(20, 10000));
        b = g.board;
    }

    static int tile(int axis) {
        // Pixel position to tile, with a 4-pixel lead: x 11 gives (11 + 4) / 16 = 0 and x 12 gives
        // 16 / 16 = 1.
        return (g.player.position[axis] + 4) / 16;
    }

    static String boxText() throws Exception {
        // The lines are joined with single spaces, so a text wrapped over several lines compares
        // as one sentence.
        String[] lines = (String[]) RhythmTest.get(g.dialogueBox, "lines");
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < lines.length; i++) s.append(i > 0 ? " " : "").append(lines[i]);
        return s.toString();
    }

    static void fire() throws Exception {
        Phone.key(Phone.FIRE);
    }

    /** Job 1: curtains close, the intro sprite plays, then the start event; walking, walls, edge, camera. */
    @Test
    public void a1NewGameIntroAndWalking() throws Exception {
        Phone.waitFor("intro", new Phone.Cond() { public boolean ok() { return g.inTransition && g.transitionState == 2; } });
        assertEquals(121, g.slideX);
        assertEquals(4, g.transitionSteps);
        assertEquals("Room 0", g.itemNames[0]);
        Phone.waitOp(21);
        assertEquals(1, g.flags[0]);
        assertEquals(58, g.timer);                       // intro 4 steps, op 26: 2 more
        assertEquals(6, tile(0));
        assertEquals(8, tile(1));
        assertEquals(20, b.cameraOffset[1]);             // op 29
        assertEquals("A new day begins in the garden.", boxText());
        fire();                                          // op 20 goes on, op 24 reloads the map
        // Waiting for the map to be dropped first proves the reload began; waitBoard(0) alone
        // would already pass on the old map 0.
        Phone.waitFor("reload", new Phone.Cond() { public boolean ok() { return b.tileMap == null; } });
        Phone.waitBoard(0);
        int[] pos = {g.player.position[0], g.player.position[1]};
        int cam = b.cameraOffset[1];
        // UP moves the player diagonally, so both coordinates drop, and the camera follows
        // upwards.
        Phone.hold(Phone.UP, 500);
        assertTrue(g.player.position[0] < pos[0] && g.player.position[1] < pos[1]);
        assertTrue(b.cameraOffset[1] < cam);
        Phone.walkTo(1, 5);
        // Keys '1' and '3' each move along one axis only, so each wall is met on that axis alone.
        Phone.hold('1', 1000);
        assertEquals(16, g.player.position[0]);       // the wall at x 0
        Phone.hold('3', 1500);
        assertEquals(16, g.player.position[1]);       // the wall at y 0
        Phone.walkTo(1, 9);
        Phone.hold('1', 1000);
        assertEquals(0, g.player.position[0]);        // the gap: the map's edge stops the actor
    }

    /** Job 2: dialogue, a choice, the event that reads the answer; conditions that fail start nothing. */
    @Test
    public void a2TalkingAndChoice() throws Exception {
        Phone.walkTo(8, 5);
        fire();                                          // AREA + KEY pass, ITEM (key 2) not yet
        Thread.sleep(300);
        // -1 means no command runs; the sleep gives a wrongly started event time to show up.
        assertEquals(-1, Phone.op());
        Phone.walkTo(6, 6);
        fire();                                          // two tiles from Ada: TALK fails
        Thread.sleep(300);
        assertEquals(-1, Phone.op());
        Phone.walkTo(5, 5);
        fire();
        Phone.waitOp(7);
        assertEquals("Leo, I lost the key to the hall.", boxText());
        assertEquals(0, g.sprites[2].facing);              // Ada faces the player
        fire();
        Phone.waitOp(8);
        // DOWN moves the choice cursor to the second answer.
        Phone.key(Phone.DOWN);
        fire();                                          // "No"
        Phone.waitOp(7);
        assertEquals(2, g.flags[1]);
        assertEquals("Maybe later, then.", boxText());
        fire();
        // The event has ended and flag 0 is still 1, so talking again replays the same dialogue
        // and offers the choice once more.
        Phone.waitFor("step 1", new Phone.Cond() { public boolean ok() { return Phone.op() == -1 && g.flags[0] == 1; } });
        fire();
        Phone.waitOp(7);
        fire();
        Phone.waitOp(8);
        fire();                                          // "Yes"
        Phone.waitOp(7);
        assertEquals(1, g.flags[1]);
        assertEquals("Thank you! Here is a spare key.", boxText());
    }

    /** Job 3: item, show/hide, both panels, lost notice, walk, map change, NPC move, counters, popup, queue. */
    @Test
    public void a3ScriptedEvents() throws Exception {
        fire();
        fire();
        Phone.waitOp(3);
        assertEquals(1, g.player.itemFlags[2]);
        fire();
        Phone.waitOp(16);
        assertEquals(0, ((Cell) b.tileMap.tiles[1][8][3]).value);   // op 5 showed the gift
        assertEquals(1, b.walls[3][8]);
        // The panel fills this array while it counts up, so the value is only checked once
        // rowsDone is set.
        short[][] panel = (short[][]) RhythmTest.get(g, "rowValues");
        Phone.waitFor("stat panel", new Phone.Cond() { public boolean ok() { return g.rowsDone; } });
        assertEquals(50, panel[1][0]);                   // 40 + 10, shown once
        assertEquals(50, g.player.values[0]);
        fire();
        Phone.waitOp(18);
        final short[][] levels = (short[][]) RhythmTest.get(g, "rowValues");
        Phone.waitFor("level panel", new Phone.Cond() { public boolean ok() { return levels[1][0] == 25; } });
        // After the wait the value must still be 25, so the panel stops there rather than counting
        // past it.
        Thread.sleep(300);
        assertEquals(25, levels[1][0]);
        assertEquals(25, g.player.levels[2]);
        fire();
        Phone.waitFor("step 3", new Phone.Cond() { public boolean ok() { return g.flags[0] == 3 && Phone.op() == -1; } });
        // The tile where a2 started nothing; key 2 is held now, so the ITEM condition passes and
        // the event runs.
        Phone.walkTo(8, 5);
        fire();
        Phone.waitOp(2);
        // The key is taken back from the player.
        assertEquals(0, g.player.itemFlags[2]);
        assertEquals(0, b.walls[6][9]);              // op 6 hid the door
        assertEquals(1, ((Cell) b.tileMap.tiles[1][8][3]).extra);  // op 9
        Phone.waitBoard(1);                              // op 2 walked through, op 1 changed the map
        assertEquals(59, g.timer);
        Phone.waitOp(7);
        assertEquals(1, g.stageTiles[1][3][0]);          // op 27 brought Tom here
        assertSame(g.sprites[3], b.tileMap.tiles[1][8][6]);
        assertEquals(1, b.walls[6][8]);
        fire();
        fire();
        Phone.waitOp(31);
        assertEquals(1, g.player.counters[0]);
        fire();
        Phone.waitOp(30);
        assertEquals(0, g.boardMarks[0]);
        Thread.sleep(800);
        fire();
        Phone.waitOp(17);
        assertEquals(1, g.queuedMoves.size());
        assertEquals(50, g.player.values[1]);
        fire();
        Phone.waitOp(19);
        assertEquals(30, g.player.levels[3]);
        fire();
        Phone.waitFor("step 4", new Phone.Cond() { public boolean ok() { return g.flags[0] == 4 && Phone.op() == -1; } });
        assertEquals(1, g.flags[2]);
    }

    /** Job 4: status menu (left soft key) and the pause menu (right soft key, hideNotify); quit saves, Continue comes back. */
    @Test
    public void a4StatusAndPauseMenus() throws Exception {
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(5, g.boardPhase);
        Phone.key(Phone.RIGHT);
        assertEquals(1, RhythmTest.get(b, "statusPage"));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.RIGHT);
        assertEquals(1, g.player.pose);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(0, g.boardPhase);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(6, g.boardPhase);
        Phone.keys(new int[] {Phone.DOWN, Phone.FIRE});
        assertEquals(1, g.pausePage);
        boolean sound = g.isSoundOn();
        Phone.keys(new int[] {Phone.UP});
        assertEquals(!sound, g.isSoundOn());
        Phone.keys(new int[] {Phone.UP, Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE});
        assertEquals(2, g.pausePage);
        Phone.keys(new int[] {Phone.SOFT_RIGHT, Phone.UP, Phone.UP, Phone.FIRE});
        assertEquals(0, g.boardPhase);
        // hideNotify opens the pause menu on its own, as when the phone interrupts the game.
        g.hideNotify();
        assertEquals(6, g.boardPhase);
        g.showNotify();
        Phone.keys(new int[] {Phone.UP, Phone.FIRE, Phone.SOFT_LEFT});
        assertTrue(Phone.waitState(8, 10000));
        // Cleared in memory after the save, so the checks below prove that the step, the queued
        // move and Tom's place were loaded from the save.
        g.flags[0] = 0;
        // Fire is pressed at most four times, each followed by a 1.5 second wait for the board.
        for (int i = 0; i < 4 && !Phone.waitState(20, 1500); i++) fire();
        Phone.waitBoard(1);
        assertEquals(4, g.flags[0]);
        assertEquals(1, g.queuedMoves.size());
        assertEquals(50, g.player.values[1]);
        assertSame(g.sprites[3], b.tileMap.tiles[1][8][6]);
    }

    /** Job 6: op 12 starts the rhythm scene, op 13 the puzzle, in story mode; each pays into the stats and the day, then goes back to the board. */
    @Test
    public void a5StoryMiniGames() throws Exception {
        Phone.walkTo(7, 6);
        fire();
        Phone.waitOp(7);
        int timer = g.timer;
        // A copy, so the later comparison sees any change the mini-game makes to the stats.
        short[] stats = (short[]) g.player.values.clone();
        fire();
        assertTrue(Phone.waitState(30, 10000));
        assertEquals(0, g.freePlay);
        while (g.rhythmScene == null) Thread.sleep(20);
        assertEquals(1, RhythmTest.num(g.rhythmScene, "speed"));   // stats 4 and 5 average 40: (40 - 30) / 10
        Phone.key('0');                                  // cheat: the round ends with no note hit
        Phone.waitFor("rhythm result", new Phone.Cond() { public boolean ok() { return g.rhythmScene.phase == 2; } });
        assertTrue(g.levelDone);
        assertEquals(4, g.statIndices[0]);                     // the panel shows stats 4 and 5, no stars won
        assertEquals(5, g.statIndices[1]);
        assertArrayEquals(stats, g.player.values);
        assertEquals(timer + 4, g.timer);                // the scene's time
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitBoard(1);
        Phone.waitOp(7);
        assertEquals(0, g.queuedMoves.size());           // op 34
        timer = g.timer;
        int story = Game.score;
        fire();
        assertTrue(Phone.waitState(40, 10000));
        while (g.puzzleScreen == null) Thread.sleep(20);
        PuzzleScreen s = g.puzzleScreen;
        assertEquals(1, RhythmTest.num(s, "level"));     // stats 0..3 average 45: (45 - 30) / 10
        Phone.key('0');                                  // cheat: the game ends after the first answer
        PuzzleTest.answer(s, true);
        assertEquals(story + 160, Game.score);           // 120 + 40 * level, into the story score
        Phone.waitFor("puzzle result", new Phone.Cond() { public boolean ok() { return g.puzzleScreen.state == 2; } });
        stats[0]++;                                      // 160 on sheet 0 is one level
        assertArrayEquals(stats, g.player.values);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitBoard(1);
        assertEquals(6, g.flags[0]);
        assertEquals(timer + 4, g.timer);                // the puzzle's time
    }

    /** Job 5: a daily job makes time pass (op 26); past the day's end the night runs and the day goes on at home. */
    @Test
    public void a6Night() throws Exception {
        fire();
        Phone.waitOp(21);
        // The last pending event is the record of the daily job just done.
        byte[] done = (byte[]) g.pendingEvents.lastElement();
        assertEquals(0, done[0]);                        // DAILY 0 recorded for today
        assertEquals(-1, done[1]);
        fire();
        Phone.waitFor("night", new Phone.Cond() { public boolean ok() { return g.inTransition && g.transitionKind == 1 && g.transitionState == 3; } });
        assertTrue(g.timer >= 92 || g.timer < 28);      // the day (28..91) is over
        assertEquals("Night falls. Leo sleeps until morning.", g.infoTexts[1]);
        fire();
        Phone.waitBoard(0);
        Phone.waitFor("morning", new Phone.Cond() { public boolean ok() { return !g.inTransition; } });
        assertEquals(28, g.timer);
        // The new day starts with no daily job recorded, so the daily jobs can run again.
        assertEquals(0, g.pendingEvents.size());
    }

    /** Job 7: op 36 unlocks the extras, op 22 shows the score screen; side select starts side 0 on map 11, intro on 14; a walker talked to stops. */
    @Test
    public void a7StoryEndAndSideSelect() throws Exception {
        Phone.waitOp(7);
        fire();
        fire();
        assertTrue(Phone.waitState(70, 10000));
        assertEquals(1, g.saveState.getStoryFinished());
        assertEquals(1, Game.savedState);
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitState(8, 10000));
        // State 60 is side select; fire is pressed at most three times while waiting for it.
        for (int i = 0; i < 3 && !Phone.waitState(60, 1500); i++) fire();
        assertEquals(0, Game.selectedSide);
        Phone.key(Phone.RIGHT);
        assertEquals(1, Game.selectedSide);
        Phone.key(Phone.LEFT);
        assertEquals(0, Game.selectedSide);
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitState(8, 10000));
        for (int i = 0; i < 3 && !Phone.waitState(60, 1500); i++) fire();
        // Fire starts the side under the cursor, side 0.
        fire();
        assertTrue(Phone.waitState(20, 10000));
        // The level code is 11 although map 14 is shown first for the intro; the story goes back
        // to 11 after it.
        assertEquals(11, Game.levelCode);
        Phone.waitBoard(14);
        Phone.waitOp(7);
        assertEquals("Welcome to the hall, Mia.", boxText());
        fire();
        fire();
        fire();
        Phone.waitBoard(11);
        // Taken from tile layer 1 before talking, and final so that the condition below can read
        // it.
        final MovingUnit walker = (MovingUnit) b.tileMap.tiles[1][6][1];
        Phone.walkTo(6, 2);
        fire();                                          // the walker plays its animation once
        Phone.waitFor("walker stops", new Phone.Cond() { public boolean ok() { return walker.animFrame > 0 && walker.extra == 0; } });
        Phone.walkTo(7, 5);
        fire();
        Phone.waitOp(7);
        fire();
        fire();
        // Side 0 also ends on the score screen.
        assertTrue(Phone.waitState(70, 10000));
    }
}
