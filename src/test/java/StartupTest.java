import static org.junit.Assert.*;

import org.junit.Test;

public class StartupTest {
    @Test
    public void firstStartShowsLanguageListThenLoadsChosenLanguage() throws Exception {
        Game game = Phone.start("");
        assertTrue(Phone.waitState(1001, 10000));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitState(1002, 5000));
        assertEquals(1, Localization.langSelected);
        assertNotNull(Localization.texts);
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
    }
}
