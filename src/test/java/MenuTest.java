/*
 * Plays the main menu through key presses and reads the menu's private fields by name through
 * Phone.get, checking screen numbers, the list cursor and scroll, settings, opened URLs and saved
 * records. The tests run in name order on one Game started by the first test, and state carries
 * forward: the language switched in c, the story marked finished in g and the URL fields restored
 * in h all stay for the later tests. The last test confirms the exit prompt, which stops the app,
 * then reads record store B.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu (state 8) and its sub-screens, tried from the list as a player would; each test starts and ends on the list. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Set only in the first test, so any later test run alone meets a null game.
     */
    static Game game;

    /**
     * Screen numbers seen here: 0 list, 1 options, 2 help, 3 about, 4 play prompt, 5 mini-games, 6
     * records, 7 score submit, 8 portal.
     */
    static int screen() throws Exception {
        return ((Integer) Phone.get("screenState")).intValue();
    }

    static RingBuffer list() throws Exception {
        return (RingBuffer) Phone.get("choiceMenu");
    }

    /**
     * Read anew on every call, so test c can compare the same entry before and after the language
     * switch.
     */
    static String text55(int i) {
        return ((TextResource) game.engine.getResource(55)).texts[i];
    }

    /** Moves the list cursor to the entry and opens it with fire. */
    static void open(int entry) throws Exception {
        while (list().cursor < entry) Phone.key(Phone.DOWN);
        // The loop only presses down, so the cursor must start at or above the entry; callers rely
        // on each test leaving the cursor at 0.
        Phone.key(Phone.FIRE);
    }

    @Test
    public void a_listShowsFiveOfItsVisibleEntriesAndScrolls() throws Exception {
        game = Phone.start("");
        Phone.toMenu(false);
        assertEquals(0, screen());
        String[] labels = (String[]) Phone.get("menuLabels");
        assertEquals(8, labels.length);
        assertEquals(Localization.texts[6], labels[3]);
        // Seven of the eight labels are visible, and the second visible entry sits at label index
        // 2.
        assertEquals(7, list().countFree()); // mini-games hidden while the story is not finished; portal and score shown
        assertEquals(2, list().indexOfFree(1));
        // Eight presses stop at cursor 7 without wrapping; moving up to 6 stays inside the
        // five-row window, so the scroll stays 2.
        for (int i = 0; i < 8; i++) Phone.key(Phone.DOWN);
        assertEquals(7, list().cursor);
        assertEquals(2, ((Integer) Phone.get("menuScroll")).intValue());
        Phone.key(Phone.UP);
        assertEquals(6, list().cursor);
        assertEquals(2, ((Integer) Phone.get("menuScroll")).intValue());
        Phone.key(Phone.FIRE); // about, and back to a fresh list
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(0, list().cursor);
    }

    /** From the board's pause menu: quit, which saves the session once the intro is skipped, back to the list. */
    static void quitBoard() throws Exception {
        // Gives the board time to load before the skip key is sent.
        Thread.sleep(1500);
        Phone.key(Phone.SOFT_LEFT); // skips the intro
        // Waits at most 50 × 100 ms for the transition to end.
        for (int i = 0; i < 50 && game.inTransition; i++) Thread.sleep(100);
        // Opens the pause menu, moves to quit, picks it and confirms, which the next line expects
        // to land on state 8.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.SOFT_LEFT);
        assertTrue(Phone.waitState(8, 10000));
    }

    @Test
    public void b_playStartsAFreshGameThenOffersContinueOrNewWithOverwritePrompt() throws Exception {
        // A nonzero score makes the reset to 0 prove that a fresh game started.
        Game.score = 55;
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitState(20, 15000));
        assertEquals(0, Game.score);
        assertEquals(1, Game.selectedSide);
        assertEquals(0, game.levelCode);
        quitBoard();
        // With the session flag set, Play now opens screen 4 instead of starting at once.
        assertEquals(1, game.saveState.getSessionFlag());
        Game.score = 9;
        Phone.key(Phone.FIRE);
        assertEquals(4, screen());
        // The second option raises the overwrite prompt (stage 1); back drops it to stage 0, then
        // fire and confirm start anew.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals(1, ((Integer) Phone.get("modeStage")).intValue());
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(0, ((Integer) Phone.get("modeStage")).intValue());
        Phone.key(Phone.FIRE);
        Phone.key(Phone.SOFT_LEFT);
        assertTrue(Phone.waitState(20, 15000));
        assertEquals(0, Game.score);
        quitBoard();
    }

    @Test
    public void c_optionsToggleMusicAndSwitchTheLanguage() throws Exception {
        open(2);
        assertEquals(1, screen());
        // Each fire flips the music setting, so two presses show it going on and then off.
        Phone.key(Phone.FIRE);
        assertTrue(GameCanvasScreen.musicOn);
        Phone.key(Phone.FIRE);
        assertFalse(GameCanvasScreen.musicOn);
        String play = text55(0);
        Phone.key(Phone.DOWN);
        // Switching the language reloads through state 8 and returns to the list with translated
        // labels.
        Phone.key(Phone.RIGHT);
        assertTrue(Phone.waitState(8, 15000));
        assertEquals(1, Localization.langSelected);
        assertEquals(1, game.languageData[0]);
        assertFalse(play.equals(text55(0)));
        assertTrue(text55(0).startsWith(((String[]) Phone.get("menuLabels"))[0]));
        assertEquals(0, screen());
    }

    @Test
    public void d_helpAndAboutShowTheirPagedTexts() throws Exception {
        open(5);
        assertEquals(2, screen());
        assertEquals(text55(15), Phone.get("panelText"));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.UP);
        Phone.key(Phone.SOFT_RIGHT);
        open(6);
        assertEquals(3, screen());
        String about = (String) Phone.get("panelText");
        assertTrue(about.startsWith("DEMO|"));
        assertTrue(about.indexOf("1.0.0") > 0);
        Phone.key(Phone.SOFT_RIGHT);
        // the text boxes: a break mark after the last space that fits, an empty or null text, a
        // one-page text after a paged one was turned
        assertEquals("Read on", ByteUtils.wrapText("Read on |", ByteUtils.stringWidth("Read on", 449) + 1, 449)[0]);
        // The calls that follow only have to run without throwing: empty text, a null text and a
        // short text after a page was turned.
        ScrollTextBox scroll = ScrollTextBox.create(0, 0, 240, 320, false);
        scroll.setText("", 2, -1);
        scroll.scroll(1);
        PagedTextBox box = new PagedTextBox(0, 20, 235, 30);
        box.setPagedText(text55(15), 1, 449);
        box.nextPage();
        box.setText("Back", 1, 449);
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(240, 320);
        javax.microedition.lcdui.Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        box.paint(g, false, 0);
        int[] px = new int[240 * 320];
        img.getRGB(px, 0, 240, 0, 0, 240, 320);
        int lit = 0;
        // OR-ing the RGB bits of every pixel is nonzero only if some pixel is not black.
        for (int i = 0; i < px.length; i++) lit |= px[i] & 0xFFFFFF;
        assertTrue(lit != 0); // "Back" is drawn on the black image
        box.setText(null, 1, 449);
    }

    @Test
    public void e_scoreSubmitOpensTheCommunityUrl() throws Exception {
        Game.score = 1234;
        open(4);
        assertEquals(7, screen());
        Phone.key(Phone.FIRE);
        String url = (String) Phone.urls.lastElement();
        // The URL is built from the score and the code of the selected language, and the menu
        // returns to the list afterwards.
        assertEquals(CommunityUrl.createCommunityURL(1234, Localization.langCodes[Localization.langSelected]), url);
        assertTrue(url.startsWith(Localization.communityUrl));
        assertTrue(url.startsWith("http://localhost"));
        assertEquals(0, screen());
    }

    @Test
    public void f_portalOpensThePortalUrl() throws Exception {
        open(3);
        assertEquals(8, screen());
        Phone.key(Phone.FIRE);
        assertEquals(Localization.portalUrl, Phone.urls.lastElement());
        assertTrue(Localization.portalUrl.startsWith("http://localhost"));
        assertEquals(0, screen());
    }

    @Test
    public void g_recordsShowTheTwoBestMiniGameScores() throws Exception {
        // Marking the story finished makes the mini-game entry visible once the list is rebuilt.
        game.saveState.setStoryFinished();
        game.saveState.setShortAt(0, (short) 321);
        game.saveState.setShortAt(1, (short) 45);
        open(2);
        Phone.key(Phone.SOFT_RIGHT); // the list is rebuilt: mini-games now shown
        assertEquals(8, list().countFree());
        open(1);
        assertEquals(5, screen());
        // Up from the first entry wraps to the last one, the records screen.
        Phone.key(Phone.UP); // wraps to records
        Phone.key(Phone.FIRE);
        assertEquals(6, screen());
        short[] records = (short[]) Phone.get("records");
        assertEquals(321, records[0]);
        assertEquals(45, records[1]);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(5, screen());
        Phone.key(Phone.SOFT_RIGHT);
    }

    @Test
    public void h_backFromEachSubScreenReturnsToTheList() throws Exception {
        // Each sub-screen left with back also resets the list cursor to 0.
        int[] entries = { 2, 3, 4 }; // help, about (d) and the mini-game screens (g) are left with back there
        for (int i = 0; i < entries.length; i++) {
            open(entries[i]);
            assertTrue(screen() != 0);
            Phone.key(Phone.SOFT_RIGHT);
            assertEquals(0, screen());
            assertEquals(0, list().cursor);
        }
        String portal = Localization.portalUrl;
        // The fields are restored below, because later tests count on both entries being visible.
        Localization.portalUrl = null; // without a portal URL and a community URL their entries hide
        Localization.hasCommunity = false;
        open(2);
        Phone.key(Phone.SOFT_RIGHT);
        // Two entries hide, leaving six, and the fourth visible entry moves to label index 5.
        assertEquals(6, list().countFree());
        assertEquals(5, list().indexOfFree(3));
        Localization.portalUrl = portal;
        Localization.hasCommunity = true;
    }

    @Test
    public void i_exitPromptClosesOnBackAndQuitsWithASaveOnConfirm() throws Exception {
        // Back on the list opens the exit prompt and a second back closes it.
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(Boolean.TRUE, Phone.get("showingMessage"));
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(Boolean.FALSE, Phone.get("showingMessage"));
        Game.score = 42;
        open(7);
        assertEquals(Boolean.TRUE, Phone.get("showingMessage"));
        // Confirming the prompt saves and stops the app, so the record is read straight from the
        // store.
        Phone.key(Phone.SOFT_LEFT);
        assertFalse(Phone.running());
        RecordStore b = RecordStore.openRecordStore("B", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b.getRecord(2)));
        b.closeRecordStore();
        // Skips the leading int so the next read returns the score.
        in.readInt();
        assertEquals(42, in.readInt()); // store B record 2: selectedSide, score, savedState
    }
}
