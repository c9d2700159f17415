import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Issue 11: the JAD's demo and upsell settings make a demo build, and its limits hold. */
public class DemoTest {
    private GameHarness game;

    @After
    public void stop() {
        game.stop();
    }

    /** From the main menu, plays the demo's career up to its first bout. */
    private void startDemoBout() throws Exception {
        game.choose(321);
        assertEquals(188, game.state());
        game.press(GameHarness.SOFT_LEFT);
        assertEquals(50, game.state());
        game.press(GameHarness.FIRE);
    }

    @Test
    public void demoTimeRunsOutInTheFirstRound() throws Exception {
        game = new GameHarness("ms-demoMode: 1", "ms-demoDuration: 15", "ms-upSell: 1");
        game.toMainMenu(false);
        String[] items = game.items();
        assertArrayEquals(new String[] {game.string(318), game.string(321)}, new String[] {items[0], items[1]});
        assertTrue(Arrays.asList(items).contains(game.string(307)));
        game.choose(321);
        assertTrue(game.shownText(), game.shownText().contains("15"));
        game.press(GameHarness.SOFT_RIGHT);
        game.awaitMainMenu();
        startDemoBout();
        game.awaitState(87, 40000);
        // The demo's time ran out while the first round was being fought.
        int clock = ((Number) game.get("GameCanvas.roundTimeLeft")).intValue();
        assertTrue(String.valueOf(clock), clock < 180000 && clock > 170000);
        assertEquals(game.string(314).replaceAll("\\s+", " "), game.shownText());
        // The game leaves the fight for 87 in a transition of half a second that ignores keys.
        Thread.sleep(1000);
        game.press(GameHarness.SOFT_RIGHT);
        game.awaitMainMenu();
    }

    @Test
    public void demoEndsAfterItsBoutsAndLocksTheOtherModes() throws Exception {
        game = new GameHarness("ms-demoMode: 1", "ms-demoLevels: 1", "CHEATS_ENABLED: true");
        game.toMainMenu(false);
        startDemoBout();
        game.awaitFighting();
        game.punchUntil(() -> game.state() != 24 && game.state() != 45);
        assertEquals(87, game.state());
        game.press(GameHarness.SOFT_RIGHT);
        game.awaitMainMenu();
        game.unlockAllModes();
        game.choose(139);
        assertEquals(87, game.state());
        game.press(GameHarness.SOFT_RIGHT);
        game.choose(141);
        assertEquals(87, game.state());
    }

    @Test
    public void demoPastItsLaunchLimitHasExpired() throws Exception {
        game = new GameHarness("ms-demoMode: 1", "ms-demoTime: 1");
        game.toMainMenu(false);
        assertFalse(((Boolean) game.get("GameEngine.demoExpired")).booleanValue());
        game.stop();
        game = new GameHarness(game.store, "ms-demoMode: 1", "ms-demoTime: 1");
        game.toMainMenu(false);
        RecordStore count = game.store.openRecordStore("demo_count", false);
        assertEquals(2, new DataInputStream(new ByteArrayInputStream(count.getRecord(5))).readInt());
        count.closeRecordStore();
        startDemoBout();
        game.awaitState(87, 10000);
        assertTrue(((Boolean) game.get("GameEngine.demoExpired")).booleanValue());
    }

    @Test
    public void upsellAndDemoScreensShowTheirTextsOrLeaveForTheirUrl() throws Exception {
        game = new GameHarness("ms-demoMode: 1", "ms-upSell: 1");
        game.toMainMenu(false);
        game.choose(318);
        assertEquals(187, game.state());
        assertEquals(game.string(314).replaceAll("\\s+", " "), game.shownText());
        game.press(GameHarness.SOFT_RIGHT);
        game.choose(307);
        assertEquals(88, game.state());
        assertEquals(game.string(308).replaceAll("\\s+", " "), game.shownText());
        game.stop();

        game = new GameHarness("ms-demoMode: 2", "ms-demoUrl: http://localhost/full");
        game.toMainMenu(false);
        game.choose(318);
        game.await("the MIDlet to close", 5000, () -> game.get("GameEngine.app") == null);
    }
}
