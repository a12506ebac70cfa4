/*
 * Walks the emulator through a first start screen by screen, from the language list to the main
 * menu, then restarts the MIDlet and runs the demo clock out. The tests run in name order and
 * share the static game, so each one begins on the screen the previous one left; run alone, a test
 * would begin on the wrong screen. Screens are told apart by the state number Phone.waitState
 * waits for, and by sampling pixels of Phone.screen().
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start-up screens in the order a first start shows them; each test goes on from the last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {
    /**
     * Created by the first test and replaced by Phone.restart in f_; every later test reads the
     * game that restart returned.
     */
    static Game game;

    /**
     * Masks off the top byte so ARGB pixels compare with plain RGB: 0xFF24469D & 0xFFFFFF gives
     * 0x24469D.
     */
    static boolean shows(int[] px, int rgb) {
        for (int i = 0; i < px.length; i++) if ((px[i] & 0xFFFFFF) == rgb) return true;
        return false;
    }

    /** Whether a tune from /snd became a player of the emulator's Manager.createPlayer. */
    static boolean tuneHandedToPlayer() {
        // One Player in any slot is enough; null slots and slots holding anything else do not
        // count.
        for (int i = 0; i < SoundPlayer.sounds.length; i++) {
            if (SoundPlayer.sounds[i] instanceof javax.microedition.media.Player) return true;
        }
        return false;
    }

    @Test
    public void a_languageListLoadsTheChosenLanguage() throws Exception {
        // The Page-URL property is what the jad: URL below reads back; its space comes out as '+'
        // in the encoded form.
        game = Phone.start("Page-URL: http://localhost:8080/a b\n");
        assertTrue(Phone.waitState(1001, 10000));
        // "jad:<property>|<prefix>" URLs hand the property on URL-encoded.
        assertEquals("http://localhost:8080/?p=1&url=http%3A%2F%2Flocalhost%3A8080%2Fa+b",
                GameCanvasScreen.localization.resolveUrl("jad:Page-URL|http://localhost:8080/?p=1"));
        assertTrue(shows(Phone.screen(), 7733248));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitState(1002, 5000));
        assertEquals(1, Localization.langSelected);
        // Index 1 because DOWN moved the cursor to the second language; the file's first string
        // must match the first loaded text.
        DataInputStream in = new DataInputStream(Game.class.getResourceAsStream("/text__" + Localization.langCodes[1] + ".txt"));
        assertEquals(Localization.readStrings(in)[0], Localization.texts[0]);
        assertNotNull(Localization.textBlocks[316]);
    }

    @Test
    public void b_soundPromptLeftKeyTurnsMusicOn() throws Exception {
        assertTrue(game.wrappedText.length > 0);
        Phone.key(Phone.SOFT_LEFT);
        assertTrue(Phone.waitState(1000, 3000));
        assertTrue(GameCanvasScreen.musicOn);
    }

    @Test
    public void c_logoPlaysAndAKeySkipsIt() throws Exception {
        Thread.sleep(600);
        // After 600 ms the logo is still running (animTime under 35); FIRE jumps it to 35 or more,
        // which ends it.
        assertTrue(game.animTime < 35);
        assertTrue(shows(Phone.screen(), 0x24469D));
        Phone.key(Phone.FIRE);
        assertTrue(game.animTime >= 35);
        assertTrue(Phone.waitState(1004, 3000));
    }

    @Test
    public void d_demoScreenTogglesMoreGamesThenPlays() throws Exception {
        assertEquals(0, game.launchMode);
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(game.showMoreGamesPage);
        Phone.key(Phone.SOFT_RIGHT);
        assertFalse(game.showMoreGamesPage);
        game.keyPressed(Phone.SOFT_LEFT);
        game.keyReleased(Phone.SOFT_LEFT);
        // Waits up to 10 s without asserting, so e_ can still catch the loading bar on screen.
        long end = System.currentTimeMillis() + 10000;
        while (!(game.currentState == 1003 && game.engine.isSequential) && System.currentTimeMillis() < end) Thread.sleep(2);
    }

    @Test
    public void e_titleShowsLoadingBarThenSplashAndOpensMenu() throws Exception {
        assertTrue(shows(Phone.screen(), 1008216)); // the loading bar's trough, caught while loading
        assertTrue(Phone.waitState(1003, 15000));
        Thread.sleep(300);
        int[] px = Phone.screen();
        assertEquals(6532592, px[0] & 0xFFFFFF);
        // Index 319 * 240 is the first pixel of the last row of a 240-wide, 320-tall screen.
        assertEquals(2785001, px[319 * 240] & 0xFFFFFF);
        for (int i = 0; i < 50 && !tuneHandedToPlayer(); i++) Thread.sleep(100); // opening a MIDI player takes a while
        assertTrue(tuneHandedToPlayer()); // music on: the menu tune went to the emulator's player
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitState(8, 10000));
        // a resource asked for below the cursor of a running pass (as a loader asks for what it
        // needs) is loaded by a second pass
        ResourceManager rm = new ResourceManager();
        rm.loaders = game.engine.loaders;
        rm.loadDescriptor("d");
        rm.isSequential = true;
        // With a zero time slice, the single loadNext before request(55) loads only one of 155 and
        // 366, so the pass is still running when 55 is asked for.
        rm.timeSliceMs = 0; // one resource a call
        rm.request(155);
        rm.request(366);
        rm.startLoading();
        rm.loadNext();
        rm.request(55);
        // At most 20 calls, so a pass that never ends fails the assert below instead of hanging
        // the test.
        for (int i = 0; i < 20 && rm.loading; i++) rm.loadNext();
        assertFalse(rm.loading);
        assertNotNull(rm.getResource(55));
    }

    @Test
    public void f_quitSavesStoreBAndTheNextStartReadsItBack() throws Exception {
        // Values set just before the restart; the asserts after it expect each one, the chosen
        // language and guidHigh back unchanged.
        Game.score = 77;
        Game.selectedSide = 0;
        Game.savedState = 1;
        long guid = CommunityUrl.guidHigh;
        game = Phone.restart();
        assertTrue(Phone.waitState(1002, 10000));
        assertEquals(77, Game.score);
        assertEquals(0, Game.selectedSide);
        assertEquals(1, Game.savedState);
        assertEquals(1, Localization.langSelected);
        assertEquals(guid, CommunityUrl.guidHigh);
        // The right soft key on the sound prompt turns music off, the opposite of b_.
        Phone.key(Phone.SOFT_RIGHT);
        assertFalse(GameCanvasScreen.musicOn);
        assertTrue(Phone.waitState(1004, 15000));
        Phone.key(Phone.SOFT_LEFT);
        assertTrue(Phone.waitState(1003, 15000));
        Thread.sleep(2000);
        assertFalse(tuneHandedToPlayer()); // music off: nothing reaches the player
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitState(8, 10000));
    }

    @Test
    public void g_countdownRunsDuringPlayThenTimeUpOpensDemoUrlAndQuits() throws Exception {
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitState(20, 15000));
        long left = game.demoTimeLeft;
        for (int i = 0; i < 50 && game.demoTimeLeft >= left; i++) Thread.sleep(100);
        assertTrue(game.demoTimeLeft < left);
        // The first 240 * 14 pixels are the top 14 rows, where the countdown is drawn.
        assertTrue(shows(java.util.Arrays.copyOf(Phone.screen(), 240 * 14), 0xFF0000)); // the m:ss countdown at the top
        // With 300 ms left, the game's own countdown reaches zero well inside the 3 s wait.
        game.demoTimeLeft = 300; // this run's clock, run down by the game itself
        assertTrue(Phone.waitState(1004, 3000));
        assertEquals(2, game.launchMode);
        assertEquals(0, game.demoTimeLeft);
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(Localization.demoUrl, Phone.urls.lastElement());
        assertTrue(Localization.demoUrl.startsWith("http://localhost"));
        // The right soft key on the time-up screen ends the MIDlet.
        Phone.key(Phone.SOFT_RIGHT);
        assertFalse(Phone.running());
    }
}
