/*
 * Drives the memory puzzle (state 40) in the emulator RhythmTest starts, reading PuzzleScreen's
 * private fields through RhythmTest's reflection helpers. The first two tests play it with key
 * presses and end back on the main menu (state 8), where the next test expects to begin. The third
 * calls the private setupRound many times on a separate PuzzleScreen and checks each round it
 * builds.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** Memory puzzle (state 40): free play with the cheat key, pause, and the round rules (story mode: BoardTest). */
public class PuzzleTest {
    static Game game;

    @BeforeClass
    public static void toMenu() throws Exception {
        // Starts the shared emulator with the cheat key on and leaves it at the main menu.
        RhythmTest.toMenu();
        game = RhythmTest.game;
    }

    static int num(Object o, String name) throws Exception {
        return RhythmTest.num(o, name);
    }

    static PuzzleScreen freePlay(int level) throws Exception {
        // Menu path to the puzzle's level list; one DOWN per level follows, so level 0 is the
        // first entry.
        Phone.keys(new int[] {Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE});
        for (int i = 0; i < level; i++) Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitState(40, 10000));
        while (game.puzzleScreen == null) Thread.sleep(20);
        return game.puzzleScreen;
    }

    static void waitPhase(PuzzleScreen s, int phase) throws Exception {
        // Polls at most 400 times 20 ms (about 8 s); the assert then reports the phase actually
        // reached.
        for (int i = 0; i < 400 && num(s, "phase") != phase; i++) Thread.sleep(20);
        assertEquals(phase, num(s, "phase"));
    }

    /** Waits for the question, moves the cursor onto the right (or a wrong) answer and fires. */
    static void answer(PuzzleScreen s, boolean right) throws Exception {
        waitPhase(s, 1);
        // Relies on the cursor starting at 0 with RIGHT moving it one choice; a wrong pick takes
        // the next choice modulo 3, e.g. answerIndex 2 gives target 0 and no presses.
        int target = (num(s, "answerIndex") + (right ? 0 : 1)) % 3;
        for (int i = 0; i < target; i++) Phone.key(Phone.RIGHT);
        assertEquals(target, num(s, "cursor"));
        Phone.key(Phone.FIRE);
        assertEquals(2, num(s, "phase"));
        assertEquals(right ? 0 : 1, num(s, "choiceState"));
    }

    /** Boosters show while the round starts (phase 0) and are hidden for the question. */
    static boolean boosterShown() {
        int[] px = Phone.screen();
        int n = 0;
        // Alpha is masked off; one pixel of any of the three booster colours counts as shown.
        for (int i = 0; i < px.length; i++) if ((px[i] & 0xFFFFFF) == 0xE53935 || (px[i] & 0xFFFFFF) == 0x43A047 || (px[i] & 0xFFFFFF) == 0x1E88E5) n++;
        return n > 0;
    }

    @Test
    public void freePlayScoresRightAnswersAndStoresTheBest() throws Exception {
        int best = game.saveState.getShortAt(1);
        PuzzleScreen s = freePlay(1); // normal: level 2
        assertEquals(2, num(s, "level"));
        assertEquals(0, num(s, "phase"));
        assertEquals(5, ((byte[]) RhythmTest.get(s, "cells")).length);
        for (int i = 0; i < 50 && !boosterShown(); i++) Thread.sleep(20); // the first frame may not be drawn yet
        assertTrue(boosterShown());
        answer(s, true);
        assertEquals(200, num(s, "score")); // 120 + 40 * level
        waitPhase(s, 0);
        assertEquals(1, num(s, "round"));
        Phone.key('0'); // cheat: the game ends after this answer's reveal
        answer(s, false);
        assertEquals(200, num(s, "score"));
        // State 2 is the end of the game, reached only after the reveal, so it is polled for up to
        // 2 s.
        for (int i = 0; i < 100 && s.state != 2; i++) Thread.sleep(20);
        assertEquals(2, s.state);
        assertEquals(2, num(s, "round"));
        assertEquals(0, Game.score); // free play adds nothing to the story score
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitState(8, 10000));
        assertEquals(Math.max(best, 200), game.saveState.getShortAt(1)); // replaced only when beaten
    }

    @Test
    public void pauseHidesTheBoostersAndResumes() throws Exception {
        PuzzleScreen s = freePlay(0);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(1, s.state);
        assertFalse(boosterShown());
        int t = num(s, "timer");
        Thread.sleep(500);
        assertEquals(t, num(s, "timer"));
        Phone.key(Phone.FIRE); // Resume
        assertEquals(0, s.state);
        // Losing the screen while running pauses again, just as SOFT_RIGHT did.
        game.hideNotify();
        game.showNotify();
        assertEquals(1, s.state);
        Phone.keys(new int[] {Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.SOFT_LEFT}); // Quit, yes
        assertTrue(Phone.waitState(8, 10000));
    }

    // ---- round rules, on a screen of its own ----

    @Test
    public void roundsHaveTheirCellsQuestionsAndOneMostFrequentType() throws Exception {
        PuzzleScreen s = freePlay(0);
        // p is a second screen the game does not drive; it is built while the puzzle is up, then
        // the game returns to the menu.
        PuzzleScreen p = new PuzzleScreen();
        Phone.keys(new int[] {Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.SOFT_LEFT});
        assertTrue(Phone.waitState(8, 10000));
        Method setup = PuzzleScreen.class.getDeclaredMethod("setupRound", new Class[] {int.class});
        setup.setAccessible(true);
        boolean[] modes = new boolean[4];
        // n % 7 runs each level 0 to 6 a hundred times.
        for (int n = 0; n < 700; n++) {
            int level = n % 7;
            setup.invoke(p, new Object[] {new Integer(level)});
            byte[] cells = (byte[]) RhythmTest.get(p, "cells");
            assertEquals(level + 3, cells.length);
            int[] count = new int[6];
            boolean[] used = new boolean[12];
            for (int i = 0; i < cells.length; i++) {
                // A cell packs its board position (0 to 11, never repeated) in the high nibble and
                // its type (0 to 5) in the low nibble.
                int pos = (cells[i] & 0xF0) >> 4;
                assertTrue(pos < 12 && !used[pos]);
                used[pos] = true;
                count[cells[i] & 0xF]++;
            }
            assertEquals(5, (cells[0] & 0xF0) >> 4);
            assertEquals(6, (cells[1] & 0xF0) >> 4);
            int shown = 0, answer = num(p, "mostFrequentType");
            for (int t = 0; t < 6; t++) {
                if (count[t] > 0) shown++;
                // The most frequent type must beat every other count strictly, so a tie fails.
                if (t != answer) assertTrue(count[answer] > count[t]);
            }
            assertEquals(num(p, "shownCount"), shown);
            // At level 0 the three cells must show exactly two types; the cap of 5 binds from
            // level 3 up.
            assertTrue(shown >= 2 && shown <= Math.min(5, level + 2));
            byte[] ch = (byte[]) RhythmTest.get(p, "choices");
            int mode = num(p, "questionType"), right = num(p, "answerIndex");
            modes[mode] = true;
            int[] v = new int[3];
            // Question type 1 asks for a count, so its choices are whole bytes; the others hold
            // types in the low nibble.
            for (int i = 0; i < 3; i++) v[i] = mode == 1 ? ch[i] : ch[i] & 0xF;
            assertTrue(v[0] != v[1] && v[1] != v[2] && v[0] != v[2]);
            switch (mode) {
            case 0: assertEquals(cells[num(p, "pickIndex")] & 0xF, v[right]); break;
            case 1: assertEquals(count[num(p, "askedType")], v[right]); break;
            case 2:
                // Type 2 asks for the missing type: the right choice is absent from the cells and
                // both wrong ones are present.
                assertEquals(0, count[v[right]]);
                for (int i = 0; i < 3; i++) if (i != right) assertTrue(count[v[i]] > 0);
                break;
            default: assertEquals(answer, v[right]);
            }
        }
        assertTrue(modes[0] && modes[1] && modes[2] && modes[3]);
    }
}
