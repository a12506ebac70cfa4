import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Test helper: starts the game in MicroEmulator without a window (one emulator per test JVM,
 * on the system class loader so the tests see the game's own objects) and presses its keys.
 */
final class Phone {
    static final int SOFT_LEFT = -21, SOFT_RIGHT = -22, UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20;
    static Game game;
    static final String[] CLASSES = { "GameCanvasScreen", "Game", "GMIDlet", "ResourceManager", "Localization",
            "SoundPlayer", "CommunityUrl", "SpriteImage", "SaveState", "MapScreen", "Actor" };
    static Hashtable fresh = new Hashtable();

    /** Keeps each class's static fields as they are before the first start, so restart() can put them back. */
    static void snapshot() throws Exception {
        for (int i = 0; i < CLASSES.length; i++) {
            Field[] f = Class.forName(CLASSES[i]).getDeclaredFields();
            for (int j = 0; j < f.length; j++) {
                if (Modifier.isStatic(f[j].getModifiers()) && !Modifier.isFinal(f[j].getModifiers())) {
                    f[j].setAccessible(true);
                    Object v = f[j].get(null);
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
        w.write("MIDlet-1: Game,,GMIDlet\nMIDlet-Name: Game\nMIDlet-Vendor: Game\nMIDlet-Version: 1.0.0\n" + extraJadLines);
        w.close();
        final String[] args = { "--usesystemclassloader", "--device", "device/keys.xml", "--rms", "memory",
                "--propertiesjad", jad.getAbsolutePath(), "GMIDlet" };
        Thread t = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        };
        t.setDaemon(true);
        snapshot();
        t.start();
        return started();
    }

    /**
     * Ends the MIDlet as the phone does (destroyApp), then starts it again on the same record
     * stores, with every static field as a new process would have it.
     */
    static Game restart() throws Exception {
        ((GMIDlet) GameCanvasScreen.midlet).destroyApp(true);
        Thread.sleep(1000);
        for (java.util.Enumeration e = fresh.keys(); e.hasMoreElements();) {
            Field f = (Field) e.nextElement();
            Object v = fresh.get(f);
            f.set(null, v == fresh ? null : v);
        }
        ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return started();
    }

    private static Game started() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (GameCanvasScreen.game == null || GameCanvasScreen.game.currentState == 0 && GameCanvasScreen.game.previousState == 0) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the game did not start");
            Thread.sleep(20);
        }
        game = GameCanvasScreen.game;
        return game;
    }

    /** Presses and releases a key, a frame each. */
    static void key(int code) throws InterruptedException {
        game.keyPressed(code);
        Thread.sleep(200);
        game.keyReleased(code);
        Thread.sleep(200);
    }

    static void keys(int[] codes) throws InterruptedException {
        for (int i = 0; i < codes.length; i++) key(codes[i]);
    }

    /** Waits until the game is in the state (and done loading); false on time-out. */
    static boolean waitState(int state, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (game.currentState == state && !game.engine.loading) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** What the game paints now, as ARGB pixels of a 240x320 screen. */
    static int[] screen() {
        Image img = Image.createImage(game.screenWidth, game.screenHeight);
        Graphics g = img.getGraphics();
        game.paint(g);
        int[] px = new int[game.screenWidth * game.screenHeight];
        img.getRGB(px, 0, game.screenWidth, 0, 0, game.screenWidth, game.screenHeight);
        return px;
    }
}
