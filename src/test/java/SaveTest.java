import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Save, continue, records, presets and the demo clock across restarts of the MIDlet (Phone.restart
 * keeps the record stores). One run: the tests go in name order, each on from the last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    /**
     * Shared because each test goes on from the last; restart() replaces it.
     */
    static Game g;
    /** What the music players were asked to do ("start", "stop"), in order. */
    static final Vector music = new Vector();

    @BeforeClass
    public static void toMenu() throws Exception {
        g = Phone.start("Game-Cheat: on\n");
        Phone.toMenu(true);
        fakeMusic();
    }

    /** The emulator has no sound device here: every tune slot gets a player that notes its calls. */
    static void fakeMusic() {
        // One proxy fills every slot, so music holds the calls of all tunes in one list.
        Object p = Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class}, new InvocationHandler() {
            public Object invoke(Object o, Method m, Object[] a) {
                if (m.getName().equals("start") || m.getName().equals("stop")) music.addElement(m.getName());
                // Methods returning int answer STARTED, methods returning long answer 0, and the
                // rest get null. A null for any other primitive return type would make the proxy
                // throw NullPointerException, so only such methods may be called on the fake.
                return m.getReturnType() == int.class ? (Object) new Integer(Player.STARTED) : m.getReturnType() == long.class ? (Object) new Long(0) : null;
            }
        });
        for (int i = 0; i < SoundPlayer.sounds.length; i++) SoundPlayer.sounds[i] = p;
    }

    static String lastTune() {
        // With nothing recorded, "" is returned, so comparisons with "start" or "stop" fail
        // instead of throwing.
        return music.isEmpty() ? "" : (String) music.lastElement();
    }

    static void restart() throws Exception {
        // Left soft is pressed until state 8 shows or the time-up screen of launch mode 2 is up,
        // because a spent demo stays on that screen. Each check waits up to 300 ms.
        g = Phone.restart();
        while (!Phone.waitState(8, 300) && (g.currentState != 1004 || g.launchMode != 2)) Phone.key(Phone.SOFT_LEFT);
        // The fakes are put in again after every start, as in toMenu.
        fakeMusic();
    }

    static void fire(int times) throws Exception {
        for (int i = 0; i < times; i++) Phone.key(Phone.FIRE);
    }

    /** Main menu: Play, then Continue (cursor 0) when the mode menu offers it. */
    static void play() throws Exception {
        // At most four presses, each followed by up to 1.5 s for state 20. Callers check the state
        // themselves afterwards.
        for (int i = 0; i < 4 && !Phone.waitState(20, 1500); i++) fire(1);
    }

    /** Pause menu (right soft key), Quit, confirm: the board is saved and the main menu shows. */
    static void quitWithSave() throws Exception {
        // Each key acts on the screen the one before it opened.
        Phone.keys(new int[] {Phone.SOFT_RIGHT, Phone.UP, Phone.FIRE, Phone.SOFT_LEFT});
        assertTrue(Phone.waitState(8, 10000));
    }

    static byte[] record(int id) throws Exception {
        // false: the store must already exist. Otherwise RecordStoreNotFoundException is thrown.
        RecordStore rs = RecordStore.openRecordStore("A", false);
        try {
            return rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Stored demo seconds (record 4 = buffer 3: flag, short seconds). */
    static int storedSeconds() throws Exception {
        byte[] r = record(4);
        assertEquals(1, r[0]);
        // Bytes 0x01, 0x2C give (1 << 8) | 44 = 300. The & 0xFF stops a low byte of 0x80 or more
        // from sign-extending over the high byte. The short cast keeps 16 bits, so 0xFF, 0xFF
        // reads as -1.
        return (short) ((r[1] << 8) | (r[2] & 0xFF));
    }

    static String groups(ItemGroup gr) {
        // Reads as active/row: then each item's current value with a trailing comma, e.g.
        // "2/0:5,7,".
        StringBuffer s = new StringBuffer().append(gr.activeIndex).append('/').append(gr.stateRow).append(':');
        for (int i = 0; i < gr.size(); i++) s.append(gr.getItem(i).current).append(',');
        return s.toString();
    }

    /** Everything a save holds, as text. */
    static String snap() {
        Actor a = g.player;
        // Two snaps are compared as whole strings, so a saved field is only checked once it is
        // appended here. For slideX only whether it is 0 counts.
        StringBuffer s = new StringBuffer().append(g.timer).append(' ').append(Game.levelCode).append(' ').append(Game.selectedSide)
            .append(' ').append(g.progress).append(' ').append(g.slideX == 0).append(Arrays.toString(g.flags));
        for (int i = 0; i < g.sprites.length; i++) s.append(g.sprites[i].extra).append(',').append(g.sprites[i].value).append(',').append(g.sprites[i].facing).append(';');
        s.append(a.dirX).append(',').append(a.dirY).append(',').append(a.pose).append(',').append(a.poseAlt).append(',').append(a.effectFrame).append(Arrays.toString(a.position))
            .append(Arrays.toString(a.itemFlags)).append(Arrays.toString(a.values)).append(Arrays.toString(a.levels)).append(Arrays.toString(a.counters))
            .append(Arrays.deepToString(g.cellFlags)).append(Arrays.toString(g.visited)).append(Arrays.deepToString(g.cellStates))
            .append(Arrays.deepToString(g.itemStore.visited)).append(Arrays.toString(g.boardMarks)).append(Arrays.deepToString(g.stageTiles))
            .append(Arrays.deepToString(g.pendingEvents.toArray())).append(Arrays.deepToString(g.queuedMoves.toArray())).append(Arrays.deepToString(g.tileState));
        // Empty slots add nothing to the text.
        for (int i = 0; i < g.slots.length; i++) if (g.slots[i] != null) s.append(groups(g.slots[i]));
        return s.append(groups(g.board.currentTask)).toString();
    }

    /** Job 1: play on the board, quit with save, restart: Continue brings every saved value back. */
    @Test
    public void a1SaveAndContinueAcrossARestart() throws Exception {
        fire(1);                                         // Play: no session yet, a new game
        assertTrue(Phone.waitState(20, 10000));
        Phone.key(Phone.SOFT_LEFT);                      // skips the intro
        Phone.waitOp(21);
        fire(1);                                         // narration; the map reloads
        Phone.waitFor("reload", new Phone.Cond() { public boolean ok() { return g.board.tileMap == null; } });
        Phone.waitBoard(0);
        Phone.walkTo(5, 5);                              // talk to Ada, answer "Yes"
        fire(1);
        Phone.waitOp(7);
        fire(1);
        Phone.waitOp(8);
        fire(1);
        Phone.waitOp(7);
        fire(2);
        Phone.waitOp(3);                                 // the key
        assertEquals(1, g.player.itemFlags[2]);
        fire(1);
        Phone.waitOp(16);                                // a stat, then a level
        Phone.waitFor("stat panel", new Phone.Cond() { public boolean ok() { return g.rowsDone; } });
        fire(1);
        Phone.waitOp(18);
        final short[][] panel = (short[][]) Phone.get("rowValues");
        // The wait reads the array captured above, so it only sees the level panel because that
        // array is filled in place.
        Phone.waitFor("level panel", new Phone.Cond() { public boolean ok() { return panel[1][0] == 25; } });
        Thread.sleep(300);
        fire(1);
        Phone.waitFor("step 3", new Phone.Cond() { public boolean ok() { return g.flags[0] == 3 && Phone.op() == -1; } });
        Phone.walkTo(8, 5);                              // the door: on to map 1, Tom comes over
        fire(1);
        Phone.waitBoard(1);
        Phone.waitOp(7);
        fire(2);
        Phone.waitOp(31);
        fire(1);
        Phone.waitOp(30);
        Thread.sleep(800);
        fire(1);
        Phone.waitOp(17);
        fire(1);
        Phone.waitOp(19);
        fire(1);
        Phone.waitFor("step 4", new Phone.Cond() { public boolean ok() { return g.flags[0] == 4 && Phone.op() == -1; } });
        quitWithSave();
        // Taken after the quit, so it matches what was written.
        String saved = snap();
        assertEquals(1, record(2)[0]);                   // session flag: Continue
        assertEquals(1, record(2)[1]);                   // the side
        restart();
        play();
        Phone.waitBoard(1);
        assertEquals(saved, snap());
        assertEquals(1, g.stageTiles[1][3][0]);          // Tom moved to map 1
        assertEquals(1, g.queuedMoves.size());
        assertEquals(50, g.player.values[1]);
        assertEquals(1, g.player.counters[0]);
        // The map cell holds the very sprite object after loading.
        assertSame(g.sprites[3], g.board.tileMap.tiles[1][8][6]);
    }


    static void hideAndShow(Phone.Cond paused) throws Exception {
        // Cleared so lastTune only reflects calls from here on.
        music.removeAllElements();
        g.hideNotify();
        assertTrue(paused.ok());                         // the pause menu is open
        assertEquals("stop", lastTune());
        // The same value 400 ms later means no tick ran while hidden.
        Object tick = Phone.get("lastTick");
        Thread.sleep(400);
        assertEquals(tick, Phone.get("lastTick"));       // the loop waits while hidden
        g.showNotify();
        Thread.sleep(400);
        // Shown again, the loop draws, but the music stays stopped until Resume.
        assertFalse(tick.equals(Phone.get("lastTick"))); // and runs (draws) again once shown
        assertTrue(paused.ok());
        assertEquals("stop", lastTune());
        Phone.key(Phone.FIRE);                           // Resume: the music comes back
        assertFalse(paused.ok());
        assertEquals("start", lastTune());
    }

    /** Main menu, mini-games, rhythm (0) or puzzle (1), level. */
    static void miniGame(int game, int level) throws Exception {
        Phone.keys(new int[] {Phone.DOWN, Phone.FIRE});
        if (game == 1) Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        for (int i = 0; i < level; i++) Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        // 30 for the rhythm game, 40 for the puzzle. The loop below also waits for the scene
        // object itself.
        assertTrue(Phone.waitState(30 + 10 * game, 10000));
        while (game == 0 ? g.rhythmScene == null : g.puzzleScreen == null) Thread.sleep(20);
        Thread.sleep(500);
    }

    /** Job 5: hideNotify on the board and in both mini-games opens the pause menu and stops the music. */
    @Test
    public void a2HideAndShow() throws Exception {
        hideAndShow(new Phone.Cond() { public boolean ok() { return g.boardPhase == 6; } });
        // Set directly instead of playing the story to its end.
        g.saveState.setStoryFinished();                       // as the story end does: the mini-games show in the menu
        quitWithSave();
        miniGame(0, 0);
        hideAndShow(new Phone.Cond() { public boolean ok() { return g.rhythmScene.phase == 1; } });
        Phone.keys(new int[] {Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.SOFT_LEFT}); // Quit, yes
        assertTrue(Phone.waitState(8, 10000));
        miniGame(1, 0);
        hideAndShow(new Phone.Cond() { public boolean ok() { return g.puzzleScreen.state == 1; } });
        Phone.keys(new int[] {Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.SOFT_LEFT});
        assertTrue(Phone.waitState(8, 10000));
    }

    /** Job 2: New over a stored session asks first (text 55[10]); yes drops the session and starts afresh. */
    @Test
    public void a4NewGameOverAStoredSessionAsksFirst() throws Exception {
        fire(1);                                         // Play: the mode menu offers Continue and New
        assertEquals(2, ((RingBuffer) Phone.get("modeMenu")).countFree());
        Phone.keys(new int[] {Phone.DOWN, Phone.FIRE});  // New; with the story finished the side select comes first
        assertTrue(Phone.waitState(60, 10000));
        // RIGHT only when another side is current, so side 1 is chosen either way.
        if (Game.selectedSide != 1) Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        assertEquals(1, ((Integer) Phone.get("sideStage")).intValue());
        assertEquals(60, g.currentState);
        // Until yes is chosen, the prompt is still up and the stored session is untouched.
        assertEquals(1, record(2)[0]);
        Phone.key(Phone.SOFT_LEFT);                      // yes
        assertTrue(Phone.waitState(20, 10000));
        assertEquals(0, record(2)[0]);                   // nothing to continue any more
        assertEquals(0, Game.levelCode);
        assertEquals(0, g.player.counters[0]);
        assertEquals(0, g.queuedMoves.size());
        int tom = g.stageTiles[1][3][0];
        Phone.key(Phone.SOFT_LEFT);                      // skips the intro; quits at the narration
        Phone.waitOp(21);
        quitWithSave();
        assertEquals(11, tom);                           // Tom is back on his own map
    }

    /** Job 3: a mini-game's best score is kept across a restart; the records screen shows it. */
    @Test
    public void a5RecordsSurviveARestart() throws Exception {
        // The value goes straight into the save. Only the record stores outlive restart(), so
        // seeing it afterwards shows it was written out.
        g.saveState.setShortAt(1, (short) 200);       // as the puzzle stores a beaten best
        restart();
        Phone.keys(new int[] {Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE});   // mini-games, records
        assertEquals(6, ((Integer) Phone.get("screenState")).intValue());
        assertEquals(200, ((short[]) Phone.get("records"))[1]);
        Phone.keys(new int[] {Phone.SOFT_RIGHT, Phone.SOFT_RIGHT});
    }

    /** Job 6: '#' 4 5 0 N loads preset N of "saves" (5010-byte records); Continue starts from it. */
    @Test
    public void a6PresetSavesLoadThenContinue() throws Exception {
        Phone.keys(new int[] {'#', '4', '5', '0', '1'});
        play();
        Phone.waitBoard(0);
        assertEquals(1, Game.selectedSide);
        assertEquals(3, g.flags[0]);
        assertEquals(1, g.player.itemFlags[2]);      // Ada's key
        assertEquals(50, g.player.values[0]);
        assertEquals(0, ((Cell) g.board.tileMap.tiles[1][8][3]).value);   // the gift shown
        assertSame(g.sprites[2], g.board.tileMap.tiles[1][4][4]);
        quitWithSave();
        Phone.keys(new int[] {'#', '4', '5', '0', '2'});
        play();
        Phone.waitBoard(1);
        assertEquals(6, g.flags[0]);
        assertEquals(1, g.player.counters[0]);
        assertSame(g.sprites[3], g.board.tileMap.tiles[1][8][6]);        // Tom came over
        // Loading a preset also drops the story-finished mark set in a2.
        assertEquals(0, g.saveState.getStoryFinished());
    }

    /** Job 4: the demo time is stored on quit and exit and goes on at the next start; once spent, every start shows the time-up screen. */
    @Test
    public void a7DemoClockAcrossRestarts() throws Exception {
        quitWithSave();
        // Integer division: 2999 ms left is stored as 2.
        assertEquals(g.demoTimeLeft / 1000, storedSeconds());   // the pause menu's quit (a preset's 0 is not kept)
        g.demoTimeLeft = 2500;                           // this run has spent all but 2.5 s
        restart();                                       // destroyApp stores it, the next start goes on from it
        // The stored seconds are whole: 2500 ms was kept as 2 s, so this start goes on with 2000
        // ms and the half second is lost.
        assertEquals(2000, g.demoTimeLeft);
        play();
        assertTrue(Phone.waitState(1004, 10000));        // spent on the board
        assertEquals(2, g.launchMode);
        assertEquals(0, storedSeconds());
        restart();
        // restart() stops at the time-up screen instead of the menu.
        assertEquals(1004, g.currentState);              // every start now shows the time-up screen
        assertEquals(2, g.launchMode);
        assertEquals(0, g.demoTimeLeft);
        Phone.key(Phone.SOFT_LEFT);                      // opens the demo URL, stays on the screen
        assertEquals(Localization.demoUrl, Phone.urls.lastElement());
        // FIRE does not leave the time-up screen.
        Phone.key(Phone.FIRE);
        assertEquals(1004, g.currentState);
    }
}
