import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Test helper: starts the game in MicroEmulator without a window (one emulator per test JVM,
 * on the system class loader so the tests see the game's own objects) and presses its keys.
 */
final class Phone {
    /**
     * Soft and arrow keys reach keyPressed as these negative codes; digit keys and '*' are sent as
     * their characters, e.g. '9'.
     */
    static final int SOFT_LEFT = -21, SOFT_RIGHT = -22, UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20;
    static Game game;
    /**
     * Only these classes have their static fields put back by restart(); a class left out keeps
     * whatever the previous run left in its statics.
     */
    static final String[] CLASSES = { "GameCanvasScreen", "Game", "GMIDlet", "ResourceManager", "Localization",
            "SoundPlayer", "CommunityUrl", "SpriteImage", "SaveState", "MapScreen", "Actor" };
    static Hashtable fresh = new Hashtable();
    /** Every URL the game hands to the phone through platformRequest, in order. */
    static final Vector urls = new Vector();

    /** Keeps each class's static fields as they are before the first start, so restart() can put them back. */
    static void snapshot() throws Exception {
        for (int i = 0; i < CLASSES.length; i++) {
            Field[] f = Class.forName(CLASSES[i]).getDeclaredFields();
            for (int j = 0; j < f.length; j++) {
                if (Modifier.isStatic(f[j].getModifiers()) && !Modifier.isFinal(f[j].getModifiers())) {
                    f[j].setAccessible(true);
                    Object v = f[j].get(null);
                    // Hashtable refuses null values, so a null field is stored as the table
                    // itself, a marker that restart() turns back into null.
                    fresh.put(f[j], v == null ? (Object) fresh : v);
                }
            }
        }
    }

    /** Starts the MIDlet with the shipped descriptor's properties plus the given extra lines. */
    static Game start(String extraJadLines) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        // Each extra descriptor line must end in "\n", or it runs into the next property.
        w.write("MIDlet-1: Game,,GMIDlet\nMIDlet-Name: Game\nMIDlet-Vendor: Game\nMIDlet-Version: 1.0.0\n" + extraJadLines);
        w.close();
        // The system class loader makes the emulator load the very classes the tests reference, so
        // fields such as GameCanvasScreen.game are the running game's own. The "memory" store is
        // what restart() carries over.
        final String[] args = { "--usesystemclassloader", "--device", "device/keys.xml", "--rms", "memory",
                "--propertiesjad", jad.getAbsolutePath(), "GMIDlet" };
        Thread t = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        };
        // A daemon thread, so the emulator never keeps the test JVM alive after the tests finish.
        t.setDaemon(true);
        // Class.forName runs each class's static initializers here, so the snapshot holds the
        // values a new process has before the MIDlet runs. It must come before t.start().
        snapshot();
        t.start();
        started();
        // Read only after the game is up, once the emulator has been installed in the bridge.
        common = (org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator();
        recordUrls();
        return game;
    }

    static org.microemu.app.Common common;

    /** Puts a phone in front of the emulator that also writes down the platformRequest URLs. */
    private static void recordUrls() {
        // Every call still goes to the real emulator; platformRequest is only recorded on the way.
        // restart() installs the proxy again.
        org.microemu.MIDletBridge.setMicroEmulator((org.microemu.MicroEmulator) java.lang.reflect.Proxy.newProxyInstance(
                Phone.class.getClassLoader(), new Class[] { org.microemu.MicroEmulator.class },
                new java.lang.reflect.InvocationHandler() {
                    public Object invoke(Object p, java.lang.reflect.Method m, Object[] a) throws Throwable {
                        if (m.getName().equals("platformRequest")) urls.addElement(a[0]);
                        // Forwarding to common, not to the proxy p, keeps the call from coming
                        // back here.
                        return m.invoke(common, a);
                    }
                }));
    }

    /**
     * Ends the MIDlet as the phone does (destroyApp), then starts it again on the same record
     * stores, with every static field as a new process would have it.
     */
    static Game restart() throws Exception {
        ((GMIDlet) GameCanvasScreen.midlet).destroyApp(true);
        // The pause lets the ending MIDlet finish before its statics are put back under it.
        Thread.sleep(1000);
        for (java.util.Enumeration e = fresh.keys(); e.hasMoreElements();) {
            Field f = (Field) e.nextElement();
            Object v = fresh.get(f);
            f.set(null, v == fresh ? null : v);
        }
        common.initMIDlet(true);
        started();
        recordUrls();
        return game;
    }

    private static Game started() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // The game counts as started once the canvas has a game that has left state 0 in either
        // field. It gives up after 20 s.
        while (GameCanvasScreen.game == null || GameCanvasScreen.game.currentState == 0 && GameCanvasScreen.game.previousState == 0) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the game did not start");
            Thread.sleep(20);
        }
        game = GameCanvasScreen.game;
        return game;
    }

    /** Presses and releases a key, each held at least 200 ms and seen by the game's loop before the next step. */
    static void key(int code) throws InterruptedException {
        game.keyPressed(code);
        seen(true);
        game.keyReleased(code);
        seen(false);
    }

    // waits 200 ms, and on (at most 2 s more) until the loop has taken the press or release in
    private static void seen(boolean press) throws InterruptedException {
        Thread.sleep(200);
        // The loop sets the action back to -1 once it has taken the key. After 200 x 10 ms (2 s)
        // this goes on without failing.
        for (int i = 0; i < 200 && (press ? game.pressedAction : game.releasedAction) != -1; i++) Thread.sleep(10);
    }

    static void keys(int[] codes) throws InterruptedException {
        for (int i = 0; i < codes.length; i++) key(codes[i]);
    }

    /** Waits until the game is in the state (and done loading); false on time-out. */
    static boolean waitState(int state, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // A state counts only once both fields agree and nothing is loading or running
            // sequentially, so a screen still switching in does not match.
            if (game.currentState == state && game.previousState == state && !game.engine.loading && !game.engine.isSequential) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** From a first start (language list) to the main menu (state 8), with music on or off. */
    static void toMenu(boolean music) throws InterruptedException {
        if (!waitState(1001, 10000)) throw new AssertionError("no language list");
        key(FIRE);
        if (!waitState(1002, 5000)) throw new AssertionError("no sound prompt");
        key(music ? SOFT_LEFT : SOFT_RIGHT);
        Thread.sleep(300);
        key(FIRE); // skips the logo
        if (!waitState(1004, 15000)) throw new AssertionError("no demo screen");
        key(SOFT_LEFT);
        if (!waitState(1003, 15000)) throw new AssertionError("no title");
        key(FIRE);
        if (!waitState(8, 15000)) throw new AssertionError("no main menu");
    }

    interface Cond { boolean ok() throws Exception; }

    static void waitFor(String what, Cond c) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what + " (op " + op() + ")");
            Thread.sleep(20);
        }
    }

    /** The opcode of the running event's current step on the board, -1 with no event running. */
    static int op() {
        // An event counts only on the board (state 20) when not loading. The current task wins
        // when it has an active item; otherwise the first pending group is used.
        ItemGroup group = game.currentState != 20 || game.engine.loading ? null : game.board.currentTask.activeIndex != -1 ? game.board.currentTask
                : game.pendingItems.size() > 0 ? (ItemGroup) game.pendingItems.elementAt(0) : null;
        if (group == null || group.activeIndex == -1) return -1;
        Stage2 s = group.getItem(group.activeIndex);
        return s.getStep(s.current).getOpcode();
    }

    static void waitOp(final int op) throws Exception {
        waitFor("opcode " + op, new Cond() { public boolean ok() { return op() == op; } });
    }

    static void waitBoard(final int level) throws Exception {
        waitFor("board on map " + level, new Cond() { public boolean ok() {
            return game.currentState == 20 && !game.engine.loading && Game.levelCode == level && game.board.tileMap != null && !game.resumingBoard; } });
        // Gives the board 300 ms after it is ready before the test goes on.
        Thread.sleep(300);
    }

    static void hold(int code, int ms) throws Exception {
        game.keyPressed(code);
        Thread.sleep(ms);
        game.keyReleased(code);
        Thread.sleep(200);
    }

    /** Walks with the digit keys (1 left, 9 right, 3 up, 7 down) until the actor's body sits in the tile. */
    static void walkTo(int x, int y) throws Exception {
        for (int i = 0; i < 80; i++) {
            // Tiles are 16 px, and the target is 4 px into the tile. Tile (3,2) gives (52,36);
            // within 2 px on both axes counts as there.
            int dx = x * 16 + 4 - game.player.position[0], dy = y * 16 + 4 - game.player.position[1];
            if (Math.abs(dx) <= 2 && Math.abs(dy) <= 2) return;
            // x is walked first, and y only once x is within 2 px.
            int d = Math.abs(dx) > 2 ? dx : dy;
            // Holds about 150 ms per 5 px plus 20 ms, capped at 1.2 s. 10 px gives 320 ms, and 40
            // px would give 1220 ms, so it holds 1200.
            hold(Math.abs(dx) > 2 ? (dx > 0 ? '9' : '1') : (dy > 0 ? '7' : '3'), Math.min(1200, Math.abs(d) / 5 * 150 + 20));
        }
        throw new AssertionError("could not reach " + x + "," + y);
    }

    /** A field of the game (also private ones), e.g. get("screenState"). */
    static Object get(String name) throws Exception {
        // Climbs the superclasses until Object, then throws the last NoSuchFieldException.
        for (Class c = game.getClass();; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(game);
            } catch (NoSuchFieldException e) {
                if (c == Object.class) throw e;
            }
        }
    }

    /** Whether the MIDlet's loop still runs (false once the game has quit). */
    static boolean running() throws Exception {
        return ((Boolean) get("running")).booleanValue();
    }

    /** What the game paints now, as ARGB pixels of a 240x320 screen. */
    static int[] screen() {
        Image img = Image.createImage(game.screenWidth, game.screenHeight);
        Graphics g = img.getGraphics();
        game.paint(g);
        int[] px = new int[game.screenWidth * game.screenHeight];
        // The buffer is read row by row with scanlength = width, one int per pixel.
        img.getRGB(px, 0, game.screenWidth, 0, 0, game.screenWidth, game.screenHeight);
        return px;
    }
}
