import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Issue 8: the menu screens reached from the main menu. */
public class MenuTest {
    private GameHarness game;

    @After
    public void stop() {
        game.stop();
    }

    @Test
    public void helpAndAboutShowTheirTextsAndBackReturns() throws Exception {
        game = new GameHarness();
        game.toMainMenu(false);
        game.choose(144);
        assertEquals(5, game.state());
        assertTrue(game.shownText().length() > 20);
        game.press(GameHarness.SOFT_RIGHT);
        assertEquals(1, game.state());
        game.choose(145);
        assertEquals(9, game.state());
        assertTrue(game.shownText(), game.shownText().contains("1.0.0"));
        game.press(GameHarness.SOFT_RIGHT);
        assertEquals(1, game.state());
    }

    @Test
    public void optionsToggleTheSoundAndSaveIt() throws Exception {
        game = new GameHarness();
        game.toMainMenu(false);
        game.choose(143);
        assertEquals(4, game.state());
        assertArrayEquals(new String[] {game.string(271)}, game.items());
        game.press(GameHarness.FIRE);
        assertArrayEquals(new String[] {game.string(272)}, game.items());
        assertArrayEquals(new byte[] {1}, game.record(3));
        game.press(GameHarness.FIRE);
        assertArrayEquals(new byte[] {0}, game.record(3));
        game.press(GameHarness.SOFT_RIGHT);
        assertEquals(1, game.state());
    }

    @Test
    public void cheatEntriesUnlockAndResetTheProgress() throws Exception {
        game = new GameHarness("CHEATS_ENABLED: true");
        game.toMainMenu(false);
        game.choose(143);
        assertArrayEquals(new String[] {game.string(271), "unlock", "reset"}, game.items());
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        assertEquals(7, ((Integer) game.get("GameCanvas.unlockedMask")).intValue());
        game.press(GameHarness.SOFT_RIGHT);
        game.press(GameHarness.DOWN);
        assertEquals(game.string(139), game.selectedItem());
        game.choose(143);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        assertEquals(0, ((Integer) game.get("GameCanvas.unlockedMask")).intValue());
        game.press(GameHarness.SOFT_RIGHT);
        game.press(GameHarness.DOWN);
        assertEquals(game.string(142), game.selectedItem());
    }

    @Test
    public void recordsShowTheNumberedValues() throws Exception {
        game = new GameHarness("CHEATS_ENABLED: true");
        game.toMainMenu(false);
        game.unlockAllModes();
        game.choose(142);
        assertEquals(30, game.state());
        assertArrayEquals(new String[] {game.string(138), game.string(139), game.string(141)}, game.items());
        game.press(GameHarness.FIRE);
        assertEquals(80, game.state());
        game.press(GameHarness.FIRE);
        assertEquals(46, game.state());
        assertTrue(game.shownText(), game.shownText().contains("1. 0 2. 0"));
        game.press(GameHarness.SOFT_RIGHT);
        game.press(GameHarness.SOFT_RIGHT);
        assertEquals(30, game.state());
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        assertEquals(81, game.state());
        assertEquals(12, game.items().length);
        game.press(GameHarness.FIRE);
        assertEquals(46, game.state());
        assertTrue(game.shownText(), game.shownText().contains("1. 0"));
        game.press(GameHarness.SOFT_RIGHT);
        game.press(GameHarness.SOFT_RIGHT);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.DOWN);
        assertEquals(game.string(141), game.selectedItem());
        game.press(GameHarness.FIRE);
        assertEquals(46, game.state());
        assertTrue(game.shownText(), game.shownText().contains("5. 0"));
    }

    @Test
    public void confirmOnALockedCircuitChangesNothing() throws Exception {
        game = new GameHarness();
        game.toMainMenu(false);
        game.choose(142);
        game.press(GameHarness.FIRE);
        assertEquals(80, game.state());
        game.press(GameHarness.DOWN);
        String locked = game.selectedItem();
        game.press(GameHarness.FIRE);
        assertEquals(80, game.state());
        assertEquals(locked, game.selectedItem());
    }

    @Test
    public void exitAsksFirst() throws Exception {
        game = new GameHarness();
        game.toMainMenu(false);
        game.choose(250);
        assertEquals(0, game.state());
        assertArrayEquals(new String[] {game.string(260), game.string(277)}, game.items());
        game.press(GameHarness.FIRE);
        assertEquals(1, game.state());
        game.choose(250);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        game.await("the MIDlet to close", 5000, () -> game.get("GameEngine.app") == null);
    }

    @Test
    public void softKeyPlacementSwapsRolesAndLabels() throws Exception {
        game = new GameHarness("JAD_SK_PLACEMENT: 1");
        game.awaitState(101, 20000);
        assertArrayEquals(new String[] {game.string(260), game.string(277)}, game.softKeys());
        game.press(GameHarness.SOFT_RIGHT);
        game.awaitMainMenu();
        assertTrue(((boolean[]) game.get("GameEngine.optionFlags"))[0]);
        game.choose(144);
        game.press(GameHarness.SOFT_LEFT);
        assertEquals(1, game.state());
    }

    @Test
    public void hidingOnAMenuShowsThePausedTextUntilAKey() throws Exception {
        game = new GameHarness();
        game.toMainMenu(false);
        game.call("GameCanvas", "hideNotify");
        game.call("GameCanvas", "showNotify");
        game.await("the paused text", 3000, () -> game.mode() == 8);
        game.press(GameHarness.DOWN);
        assertEquals(3, game.mode());
        assertEquals(1, game.state());
    }
}
