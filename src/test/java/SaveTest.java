import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Field;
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
        Object p = Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class}, new InvocationHandler() {
            public Object invoke(Object o, Method m, Object[] a) {
                if (m.getName().equals("start") || m.getName().equals("stop")) music.addElement(m.getName());
                return m.getReturnType() == int.class ? (Object) new Integer(Player.STARTED) : m.getReturnType() == long.class ? (Object) new Long(0) : null;
            }
        });
        for (int i = 0; i < SoundPlayer.sounds.length; i++) SoundPlayer.sounds[i] = p;
    }

    static String lastTune() {
        return music.isEmpty() ? "" : (String) music.lastElement();
    }

    static void restart() throws Exception {
        g = Phone.restart();
        while (!Phone.waitState(8, 300) && (g.currentState != 1004 || g.launchMode != 2)) key(Phone.SOFT_LEFT);
        fakeMusic();
    }

    interface Cond { boolean ok() throws Exception; }

    static void waitFor(String what, Cond c) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what + " (op " + op() + ")");
            Thread.sleep(20);
        }
    }

    /** The opcode of the running event's current step, -1 with no event running. */
    static int op() {
        ItemGroup group = g.currentState != 20 || g.engine.loading ? null : g.board.currentTask.activeIndex != -1 ? g.board.currentTask
                : g.pendingItems.size() > 0 ? (ItemGroup) g.pendingItems.elementAt(0) : null;
        if (group == null || group.activeIndex == -1) return -1;
        Stage2 s = group.getItem(group.activeIndex);
        return s.getScreen(s.current).getOpcode();
    }

    static void waitOp(final int op) throws Exception {
        waitFor("opcode " + op, new Cond() { public boolean ok() { return op() == op; } });
    }

    /** Presses and releases a key, each seen by the game's loop before the next step. */
    static void key(int code) throws Exception {
        g.keyPressed(code);
        for (int i = 0; i < 200 && g.pressedAction != -1; i++) Thread.sleep(10);
        Thread.sleep(30);
        g.keyReleased(code);
        for (int i = 0; i < 200 && g.releasedAction != -1; i++) Thread.sleep(10);
        Thread.sleep(30);
    }

    static void keys(int[] codes) throws Exception {
        for (int i = 0; i < codes.length; i++) key(codes[i]);
    }

    static void fire(int times) throws Exception {
        for (int i = 0; i < times; i++) key(Phone.FIRE);
    }

    /** Walks with the digit keys (1 left, 9 right, 3 up, 7 down) onto the tile. */
    static void walkTo(int x, int y) throws Exception {
        for (int i = 0; i < 80; i++) {
            int dx = x * 16 + 4 - g.playState.position[0], dy = y * 16 + 4 - g.playState.position[1];
            if (Math.abs(dx) <= 2 && Math.abs(dy) <= 2) return;
            int d = Math.abs(dx) > 2 ? dx : dy;
            g.keyPressed(Math.abs(dx) > 2 ? (dx > 0 ? '9' : '1') : (dy > 0 ? '7' : '3'));
            Thread.sleep(Math.min(1200, Math.abs(d) / 5 * 150 + 20));
            g.keyReleased(Math.abs(dx) > 2 ? (dx > 0 ? '9' : '1') : (dy > 0 ? '7' : '3'));
            Thread.sleep(200);
        }
        fail("could not reach " + x + "," + y);
    }

    static void waitBoard(final int level) throws Exception {
        waitFor("board on map " + level, new Cond() { public boolean ok() {
            return g.currentState == 20 && !g.engine.loading && Game.levelCode == level && g.board.tileMap != null && !g.needRedraw; } });
        Thread.sleep(300);
    }

    /** Main menu: Play, then Continue (cursor 0) when the mode menu offers it. */
    static void play() throws Exception {
        for (int i = 0; i < 4 && !Phone.waitState(20, 1500); i++) fire(1);
    }

    /** Pause menu (right soft key), Quit, confirm: the board is saved and the main menu shows. */
    static void quitWithSave() throws Exception {
        keys(new int[] {Phone.SOFT_RIGHT, Phone.UP, Phone.FIRE, Phone.SOFT_LEFT});
        assertTrue(Phone.waitState(8, 10000));
    }

    static byte[] record(int id) throws Exception {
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
        return (short) ((r[1] << 8) | (r[2] & 0xFF));
    }

    static String groups(ItemGroup gr) {
        StringBuffer s = new StringBuffer().append(gr.activeIndex).append('/').append(gr.stateRow).append(':');
        for (int i = 0; i < gr.size(); i++) s.append(gr.getItem(i).current).append(',');
        return s.toString();
    }

    /** Everything a save holds, as text. */
    static String snap() {
        Actor a = g.playState;
        StringBuffer s = new StringBuffer().append(g.timer).append(' ').append(Game.levelCode).append(' ').append(Game.selectedSide)
            .append(' ').append(g.progress).append(' ').append(g.slideX == 0).append(Arrays.toString(g.flags));
        for (int i = 0; i < g.sprites.length; i++) s.append(g.sprites[i].extra).append(',').append(g.sprites[i].value).append(',').append(g.sprites[i].bonus).append(';');
        s.append(a.dirX).append(',').append(a.dirY).append(',').append(a.pose).append(',').append(a.poseAlt).append(',').append(a.effectFrame).append(Arrays.toString(a.position))
            .append(Arrays.toString(a.extraBytes)).append(Arrays.toString(a.values)).append(Arrays.toString(a.levels)).append(Arrays.toString(a.counters))
            .append(Arrays.deepToString(g.cellFlags)).append(Arrays.toString(g.visited)).append(Arrays.deepToString(g.cellStates))
            .append(Arrays.deepToString(g.itemStore.visited)).append(Arrays.toString(g.boardMarks)).append(Arrays.deepToString(g.stageTiles))
            .append(Arrays.deepToString(g.pendingEvents.toArray())).append(Arrays.deepToString(g.queuedMoves.toArray())).append(Arrays.deepToString(g.tileState));
        for (int i = 0; i < g.slots.length; i++) if (g.slots[i] != null) s.append(groups(g.slots[i]));
        return s.append(groups(g.board.currentTask)).toString();
    }

    /** Job 1: play on the board, quit with save, restart: Continue brings every saved value back. */
    @Test
    public void a1SaveAndContinueAcrossARestart() throws Exception {
        fire(1);                                         // Play: no session yet, a new game
        assertTrue(Phone.waitState(20, 10000));
        key(Phone.SOFT_LEFT);                            // skips the intro
        waitOp(21);
        fire(1);                                         // narration; the map reloads
        waitFor("reload", new Cond() { public boolean ok() { return g.board.tileMap == null; } });
        waitBoard(0);
        walkTo(5, 5);                                    // talk to Ada, answer "Yes"
        fire(1);
        waitOp(7);
        fire(1);
        waitOp(8);
        fire(1);
        waitOp(7);
        fire(2);
        waitOp(3);                                       // the key
        assertEquals(1, g.playState.extraBytes[2]);
        fire(1);
        waitOp(16);                                      // a stat, then a level
        waitFor("stat panel", new Cond() { public boolean ok() { return g.rowsDone; } });
        fire(1);
        waitOp(18);
        final short[][] panel = (short[][]) Phone.get("rowValues");
        waitFor("level panel", new Cond() { public boolean ok() { return panel[1][0] == 25; } });
        Thread.sleep(300);
        fire(1);
        waitFor("step 3", new Cond() { public boolean ok() { return g.flags[0] == 3 && op() == -1; } });
        walkTo(8, 5);                                    // the door: on to map 1, Tom comes over
        fire(1);
        waitBoard(1);
        waitOp(7);
        fire(2);
        waitOp(31);
        fire(1);
        waitOp(30);
        Thread.sleep(800);
        fire(1);
        waitOp(17);
        fire(1);
        waitOp(19);
        fire(1);
        waitFor("step 4", new Cond() { public boolean ok() { return g.flags[0] == 4 && op() == -1; } });
        quitWithSave();
        String saved = snap();
        assertEquals(1, record(2)[0]);                   // flag A: Continue
        assertEquals(1, record(2)[1]);                   // the side
        restart();
        play();
        waitBoard(1);
        assertEquals(saved, snap());
        assertEquals(1, g.stageTiles[1][3][0]);          // Tom moved to map 1
        assertEquals(1, g.queuedMoves.size());
        assertEquals(50, g.playState.values[1]);
        assertEquals(1, g.playState.counters[0]);
        assertSame(g.sprites[3], g.board.tileMap.tiles[1][8][6]);
    }


    static void hideAndShow(Cond paused) throws Exception {
        music.removeAllElements();
        g.hideNotify();
        assertTrue(paused.ok());                         // the pause menu is open
        assertEquals("stop", lastTune());
        Object tick = Phone.get("lastTick");
        Thread.sleep(400);
        assertEquals(tick, Phone.get("lastTick"));       // the loop waits while hidden
        g.showNotify();
        Thread.sleep(400);
        assertFalse(tick.equals(Phone.get("lastTick"))); // and runs (draws) again once shown
        assertTrue(paused.ok());
        assertEquals("stop", lastTune());
        key(Phone.FIRE);                                 // Resume: the music comes back
        assertFalse(paused.ok());
        assertEquals("start", lastTune());
    }

    /** Main menu, mini-games, rhythm (0) or puzzle (1), level. */
    static void miniGame(int game, int level) throws Exception {
        keys(new int[] {Phone.DOWN, Phone.FIRE});
        if (game == 1) key(Phone.DOWN);
        key(Phone.FIRE);
        for (int i = 0; i < level; i++) key(Phone.DOWN);
        key(Phone.FIRE);
        assertTrue(Phone.waitState(30 + 10 * game, 10000));
        while (game == 0 ? g.menuScreen == null : g.optionScreen == null) Thread.sleep(20);
        Thread.sleep(500);
    }

    /** Job 5: hideNotify on the board and in both mini-games opens the pause menu and stops the music. */
    @Test
    public void a2HideAndShow() throws Exception {
        hideAndShow(new Cond() { public boolean ok() { return g.subState2 == 6; } });
        g.sceneManager.setFlagB();                       // as the story end does: the mini-games show in the menu
        quitWithSave();
        miniGame(0, 0);
        hideAndShow(new Cond() { public boolean ok() { return g.menuScreen.phase == 1; } });
        keys(new int[] {Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.SOFT_LEFT}); // Quit, yes
        assertTrue(Phone.waitState(8, 10000));
        miniGame(1, 0);
        hideAndShow(new Cond() { public boolean ok() { return g.optionScreen.state == 1; } });
        keys(new int[] {Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.SOFT_LEFT});
        assertTrue(Phone.waitState(8, 10000));
    }

    /** Job 2: New over a stored session asks first (text 55[10]); yes drops the session and starts afresh. */
    @Test
    public void a4NewGameOverAStoredSessionAsksFirst() throws Exception {
        fire(1);                                         // Play: the mode menu offers Continue and New
        assertEquals(2, ((RingBuffer) Phone.get("modeMenu")).countFree());
        keys(new int[] {Phone.DOWN, Phone.FIRE});        // New; with flag B the side select comes first
        assertTrue(Phone.waitState(60, 10000));
        if (Game.selectedSide != 1) key(Phone.RIGHT);
        key(Phone.FIRE);
        assertEquals(1, ((Integer) Phone.get("sideStage")).intValue());
        assertEquals(60, g.currentState);
        assertEquals(1, record(2)[0]);
        key(Phone.SOFT_LEFT);                            // yes
        assertTrue(Phone.waitState(20, 10000));
        assertEquals(0, record(2)[0]);                   // nothing to continue any more
        assertEquals(0, Game.levelCode);
        assertEquals(0, g.playState.counters[0]);
        assertEquals(0, g.queuedMoves.size());
        int tom = g.stageTiles[1][3][0];
        key(Phone.SOFT_LEFT);                            // skips the intro; quits at the narration
        waitOp(21);
        quitWithSave();
        assertEquals(11, tom);                           // Tom is back on his own map
    }

    static int num(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(o)).intValue();
    }

    /** Job 3: a free-play best score is kept across a restart; the records screen shows it. */
    @Test
    public void a5RecordsSurviveARestart() throws Exception {
        miniGame(1, 1);
        final PuzzleScreen s = g.optionScreen;
        key('0');                                        // cheat: the round ends after one answer
        waitFor("question", new Cond() { public boolean ok() throws Exception { return num(s, "phase") == 1; } });
        for (int i = num(s, "answerIndex"); i > 0; i--) key(Phone.RIGHT);
        key(Phone.FIRE);
        waitFor("round end", new Cond() { public boolean ok() { return s.state == 2; } });
        key(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitState(8, 10000));
        assertEquals(200, g.sceneManager.getShortAt(1));
        restart();
        keys(new int[] {Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE});   // mini-games, records
        assertEquals(6, ((Integer) Phone.get("screenState")).intValue());
        assertEquals(200, ((short[]) Phone.get("records"))[1]);
        keys(new int[] {Phone.SOFT_RIGHT, Phone.SOFT_RIGHT});
    }

    static int k;

    static int next(boolean on) {
        return on ? ++k % 100 + 1 : 0;
    }

    static void fill(byte[] a, boolean on) {
        for (int i = 0; i < a.length; i++) a[i] = (byte) next(on);
    }

    static void fill(short[] a, boolean on) {
        for (int i = 0; i < a.length; i++) a[i] = (short) (next(on) * 300);
    }

    static void fill(ItemGroup gr, boolean on) {
        gr.activeIndex = next(on);
        gr.stateRow = next(on);
        for (int i = 0; i < gr.size(); i++) gr.getItem(i).current = next(on);
    }

    /** Puts distinct values (on) or zeros into every field a save holds. */
    static void fill(boolean on) {
        g.timer = next(on);
        Game.levelCode = next(on);
        g.progress = next(on);
        g.slideX = on ? g.screenWidth / 2 + 1 : 0;
        fill(g.flags, on);
        for (int i = 0; i < g.sprites.length; i++) {
            g.sprites[i].extra = next(on);
            g.sprites[i].value = next(on);
            g.sprites[i].bonus = next(on);
        }
        Actor a = g.playState;
        a.dirX = next(on); a.dirY = next(on); a.pose = next(on); a.poseAlt = next(on); a.effectFrame = next(on);
        for (int i = 0; i < a.position.length; i++) a.position[i] = on ? 70000 * next(on) : 0;
        fill(a.extraBytes, on); fill(a.values, on); fill(a.levels, on); fill(a.counters, on);
        for (int i = 0; i < g.cellFlags.length; i++) fill(g.cellFlags[i], on);
        fill(g.visited, on);
        for (int i = 0; i < g.cellStates.length; i++) fill(g.cellStates[i], on);
        for (int i = 0; i < g.itemStore.visited.length; i++) {
            g.itemStore.visited[i] = on && i % 2 == 0 ? new byte[i % 5 + 1] : null;
            if (g.itemStore.visited[i] != null) fill(g.itemStore.visited[i], on);
        }
        fill(g.boardMarks, on);
        for (int i = 0; i < 2; i++) for (int j = 0; j < g.stageTiles[i].length; j++) fill(g.stageTiles[i][j], on);
        g.pendingEvents.removeAllElements();
        g.queuedMoves.removeAllElements();
        for (int i = 0; on && i < 2; i++) {
            byte[] e = new byte[4];
            fill(e, on);
            g.pendingEvents.addElement(e);
            short[] q = new short[2];
            fill(q, on);
            g.queuedMoves.addElement(q);
        }
        for (int i = 0; i < g.tileState.length; i++) fill(g.tileState[i], on);
        for (int i = 0; i < g.slots.length; i++) if (g.slots[i] != null) fill(g.slots[i], on);
        fill(g.board.currentTask, on);
    }

    /** The save layout: each field save() writes is read back by load(), readGroups and readGroup into the same field. */
    @Test
    public void a3SaveLayoutReadsEachFieldBackInPlace() throws Exception {
        short[][][] tiles = new short[2][][];
        for (int i = 0; i < 2; i++) {
            tiles[i] = new short[g.stageTiles[i].length][];
            for (int j = 0; j < tiles[i].length; j++) tiles[i][j] = (short[]) g.stageTiles[i][j].clone();
        }
        fill(true);                                      // the menu touches none of these fields
        String written = snap();
        g.sceneManager.save();
        fill(false);
        g.sceneManager.load();
        g.sceneManager.readGroups(g.slots);
        g.sceneManager.readGroup(g.board.currentTask);
        String read = snap();
        for (int i = 0; i < 2; i++) for (int j = 0; j < tiles[i].length; j++) g.stageTiles[i][j] = tiles[i][j];
        assertEquals(written, read);
    }

    /** Job 6: '#' 4 5 0 N loads preset N of "saves" (5010-byte records); Continue starts from it. */
    @Test
    public void a6PresetSavesLoadThenContinue() throws Exception {
        byte[] presets = new byte[2 * 5010];
        new DataInputStream(getClass().getResourceAsStream("/saves")).readFully(presets);
        keys(new int[] {'#', '4', '5', '0', '1'});
        play();
        waitBoard(0);
        assertEquals(1, Game.selectedSide);
        assertEquals(3, g.flags[0]);
        assertEquals(1, g.playState.extraBytes[2]);      // Ada's key
        assertEquals(50, g.playState.values[0]);
        assertEquals(0, ((Cell) g.board.tileMap.tiles[1][8][3]).value);   // the gift shown
        assertSame(g.sprites[2], g.board.tileMap.tiles[1][4][4]);
        quitWithSave();
        assertArrayEquals(Arrays.copyOf(presets, 5000), record(1));   // saved again unchanged: written in SaveState's layout
        keys(new int[] {'#', '4', '5', '0', '2'});
        play();
        waitBoard(1);
        assertEquals(6, g.flags[0]);
        assertEquals(1, g.playState.counters[0]);
        assertSame(g.sprites[3], g.board.tileMap.tiles[1][8][6]);        // Tom came over
        assertEquals(0, g.sceneManager.getFlagB());
    }

    /** Job 4: the demo time is stored on quit and exit and goes on at the next start; once spent, every start shows the time-up screen. */
    @Test
    public void a7DemoClockAcrossRestarts() throws Exception {
        quitWithSave();
        assertEquals(g.demoTimeLeft / 1000, storedSeconds());   // the pause menu's quit (a preset's 0 is not kept)
        g.demoTimeLeft = 2500;                           // this run has spent all but 2.5 s
        restart();                                       // destroyApp stores it, the next start goes on from it
        assertEquals(2000, g.demoTimeLeft);
        play();
        assertTrue(Phone.waitState(1004, 10000));        // spent on the board
        assertEquals(2, g.launchMode);
        assertEquals(0, storedSeconds());
        restart();
        assertEquals(1004, g.currentState);              // every start now shows the time-up screen
        assertEquals(2, g.launchMode);
        assertEquals(0, g.demoTimeLeft);
        key(Phone.SOFT_LEFT);                            // opens the demo URL, stays on the screen
        assertEquals(Localization.demoUrl, Phone.urls.lastElement());
        key(Phone.FIRE);
        assertEquals(1004, g.currentState);
    }
}
