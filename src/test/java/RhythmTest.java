import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rhythm scene (state 30): free play with the cheat key, pause, and the judging rules (story mode: BoardTest). */
public class RhythmTest {
    static Game game;
    /**
     * Lanes 0..4 from left to right; the same index picks a lane's arrow key and keypad digit.
     */
    static final int[] ARROWS = {Phone.LEFT, Phone.UP, Phone.FIRE, Phone.DOWN, Phone.RIGHT};
    static final int[] DIGITS = {'4', '2', '5', '8', '6'};

    /** Fresh store; the story-finished flag is set through the game's own SaveState. */
    @BeforeClass
    public static void toMenu() throws Exception {
        game = Phone.start("Game-Cheat: on\n");
        assertTrue(Phone.waitState(1001, 10000));
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitState(1002, 5000));
        game.saveState.setStoryFinished();
        Phone.key(Phone.SOFT_RIGHT);
        while (!Phone.waitState(8, 300)) Phone.key(Phone.SOFT_LEFT);
        Phone.key('*'); // the first key on the menu only seeds the community id
    }

    static Object get(Object o, String name) throws Exception {
        // Looks only at the object's own class, unlike Phone.get, which also searches
        // superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Object o, String name, Object v) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }

    static int num(Object o, String name) throws Exception {
        return ((Number) get(o, name)).intValue();
    }

    static RhythmScene freePlay(int level) throws Exception {
        Phone.keys(new int[] {Phone.DOWN, Phone.FIRE, Phone.FIRE});
        for (int i = 0; i < level; i++) Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitState(30, 10000));
        while (game.rhythmScene == null) Thread.sleep(20);
        return game.rhythmScene;
    }

    static void waitPhase(RhythmScene s, int phase, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (s.phase != phase && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals(phase, s.phase);
    }

    @Test
    public void freePlayHitsNotesThenStoresTheBest() throws Exception {
        int best = game.saveState.getShortAt(0);
        RhythmScene s = freePlay(0);
        short[][][] patterns = (short[][][]) get(s, "patterns");
        // The seven patterns are the very arrays of grid resources 902..908, not copies.
        for (int i = 0; i < 7; i++) assertSame(((GridLoader) game.engine.getResource(902 + i)).grid, patterns[i]);
        // Press each head note's lane as it nears the hit line, with arrows and with the keypad.
        int hits = 0, digitHits = 0;
        for (int tries = 0; tries < 24 && (hits < 2 || digitHits < 1); tries++) {
            int before = num(s, "score");
            short[] note;
            long end = System.currentTimeMillis() + 15000;
            do {
                Thread.sleep(5);
                assertTrue(System.currentTimeMillis() < end);
                note = ((short[][]) get(s, "noteQueue"))[num(s, "queueHead")];
            } while (num(s, "queueSize") == 0 || note[3] != 0 || note[1] - 55 > 5 || note[1] < 55);
            // Odd tries use the keypad and even tries the arrows, so both key sets are hit.
            boolean digit = (tries & 1) == 1;
            Phone.key(digit ? DIGITS[note[0]] : ARROWS[note[0]]);
            Thread.sleep(300);
            // A press that scores nothing is not counted; up to 24 tries are allowed to reach two
            // hits, one of them by digit.
            if (num(s, "score") > before) {
                hits++;
                if (digit) digitHits++;
                assertTrue(((byte[]) get(s, "popup"))[1] > 0);
            }
        }
        assertTrue(hits >= 2 && digitHits >= 1);
        Phone.key('0'); // cheat: no new notes, the round ends once the queued ones clear
        // The cheat sets the timer to 0 at once.
        assertEquals(0, num(s, "timer"));
        waitPhase(s, 2, 30000);
        int score = num(s, "score");
        assertEquals(0, Game.score); // free play adds nothing to the story score
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitState(8, 10000));
        assertEquals(Math.max(best, score), game.saveState.getShortAt(0)); // replaced only when beaten
    }

    @Test
    public void pauseMenuResumes() throws Exception {
        RhythmScene s = freePlay(1);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(1, s.phase);
        int t = num(s, "timer");
        Thread.sleep(600);
        assertEquals(t, num(s, "timer"));
        Phone.key(Phone.FIRE); // Resume
        assertEquals(0, s.phase);
        Thread.sleep(600);
        assertTrue(num(s, "timer") < t);
        game.hideNotify();
        game.showNotify();
        assertEquals(1, s.phase);
        quit();
    }

    /** Pause, Quit, yes: back to the main menu. */
    static void quit() throws Exception {
        if (game.rhythmScene.phase == 0) Phone.key(Phone.SOFT_RIGHT);
        Phone.keys(new int[] {Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.SOFT_LEFT});
        assertTrue(Phone.waitState(8, 10000));
    }

    // ---- judging rules, on a scene of its own driven tick by tick ----

    static RhythmScene scene;

    static RhythmScene judge() throws Exception {
        if (scene == null) {
            // Builds the spare scene while a real rhythm scene is open, then reuses it for every
            // judging test.
            while (game.currentState != 30 || game.rhythmScene == null) {
                if (game.currentState == 8) freePlay(0);
                Thread.sleep(50);
            }
            scene = new RhythmScene();
            quit();
        }
        set(scene, "timer", new Integer(0));
        set(scene, "queueSize", new Integer(0));
        set(scene, "streak", new Integer(0));
        set(scene, "score", new Integer(0));
        set(scene, "speed", new Integer(0));
        set(scene, "previousLane", new Integer(-1));
        ((byte[]) get(scene, "popup"))[0] = -1;
        return scene;
    }

    static void note(int lane, int y, int length) throws Exception {
        Method m = RhythmScene.class.getDeclaredMethod("enqueueNote", new Class[] {int.class, int.class, int.class, int.class});
        m.setAccessible(true);
        // enqueueNote takes lane, length, y, in that order, unlike note(lane, y, length).
        m.invoke(scene, new Object[] {new Integer(lane), new Integer(length), new Integer(y), new Integer(0)});
    }

    /** One tick with the lane held (-1 none); returns the popup grade shown this tick, or -1. */
    static int tick(int lane) throws Exception {
        set(scene, "currentLane", new Integer(lane));
        byte[] popup = (byte[]) get(scene, "popup");
        // Cleared first, so only a popup raised in this tick is reported.
        popup[0] = -1;
        scene.rotateLaneHistory();
        scene.updateLanes();
        // popup[0] == 0 marks a grade popup. The grade in popup[1] is 0 miss, 1 good, 2 perfect.
        return popup[0] == 0 ? popup[1] : -1;
    }

    @Test
    public void judgeTapsByDistanceToTheLine() throws Exception {
        judge();
        note(2, 60, 0);
        // Notes move 5 px a tick, so a note enqueued at 60 reaches 55 on the next tick.
        assertEquals(-1, tick(-1)); // judged before it scrolls to 55
        assertEquals(2, tick(2)); // y 55: perfect
        assertEquals(0, num(scene, "queueSize"));
        // A perfect pays 12 and a good 6.
        assertEquals(12, num(scene, "score"));
        judge();
        note(1, 60, 0);
        assertEquals(1, tick(1)); // 5 px before the line: good
        assertEquals(6, num(scene, "score"));
        note(3, 70, 0);
        assertEquals(0, tick(3)); // 15 px early: miss, the note stays judged
        assertEquals(1, num(scene, "queueSize"));
        assertEquals(-1, tick(-1));
        assertEquals(-1, tick(3)); // a judged note is not judged again
        judge();
        note(0, 60, 0);
        tick(-1);
        tick(-1);
        assertEquals(0, tick(-1)); // never pressed, 10 px past the line: miss and removed
        assertEquals(0, num(scene, "queueSize"));
        assertEquals(0, num(scene, "score"));
    }

    @Test
    public void judgeHoldsPayAtTheTailAndBreakOnEarlyRelease() throws Exception {
        judge();
        note(4, 55, 30);
        assertEquals(-1, tick(4)); // grade stored, nothing paid yet
        int ticks = 0;
        int grade;
        while ((grade = tick(4)) == -1 && ticks++ < 10) { }
        assertEquals(2, grade);
        assertEquals(5, ticks); // 30 px drawn in at 5 px a tick, paid when the tail meets the line
        assertEquals(12, num(scene, "score"));
        judge();
        note(4, 55, 30);
        tick(4);
        tick(4);
        assertEquals(0, tick(-1)); // released early: miss
        judge();
        note(4, 55, 30);
        tick(4);
        assertEquals(-1, tick(0));
        assertEquals(0, tick(0)); // another lane held while holding: miss
        assertEquals(0, num(scene, "score"));
    }

    @Test
    public void judgeComboBonusAndPatternsWithHoldsAndDoubles() throws Exception {
        judge();
        for (int i = 0; i < 4; i++) {
            note(i, 55, 0);
            assertEquals(2, tick(i));
        }
        // 4 x 12 + 2 x 20 = 88.
        assertEquals(4 * 12 + 2 * 20, num(scene, "score")); // the 3rd and 4th hits add 20
        judge();
        set(scene, "timer", new Integer(5));
        set(scene, "patterns", new short[][][] {{{21, 10, 3}}});
        tick(-1);
        int spawn = num(scene, "spawnY");
        int[][] want = {{1, spawn + 100, 0}, {1, spawn + 115, 0}, {0, spawn + 150, 30}, {3, spawn + 230, 0}};
        assertEquals(4, num(scene, "queueSize"));
        short[][] q = (short[][]) get(scene, "noteQueue");
        int head = num(scene, "queueHead");
        for (int i = 0; i < 4; i++) {
            // The queue is a ring of 20 slots starting at queueHead.
            short[] n = q[(head + i) % 20];
            assertEquals(want[i][0], n[0]);
            assertEquals(want[i][1], n[1]);
            assertEquals(want[i][2], n[2]);
        }
    }
}
