import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Issue 10: progress and settings are kept in "s.dat" between runs. */
public class PersistTest {
    private GameHarness game;

    @After
    public void stop() {
        game.stop();
    }

    private int number(String path) throws Exception {
        return ((Number) game.get(path)).intValue();
    }

    /** Restarts the MIDlet on the record stores of the run before. */
    private void restart() throws Exception {
        game.stop();
        game = new GameHarness(game.store);
    }

    @Test
    public void careerIsOfferedAndResumedAfterARestart() throws Exception {
        game = new GameHarness();
        game.toMainMenu(true);
        game.press(GameHarness.FIRE);
        assertEquals(50, game.state());
        game.press(GameHarness.FIRE);
        game.awaitFighting();
        game.punchUntil(() -> game.state() == 60);
        assertTrue(((Boolean) game.get("GameCanvas.blinkFlag")).booleanValue());

        restart();
        game.awaitState(101, 20000);
        assertTrue(((boolean[]) game.get("GameEngine.optionFlags"))[0]);
        game.press(GameHarness.SOFT_LEFT);
        game.awaitMainMenu();
        game.press(GameHarness.FIRE);
        assertEquals(20, game.state());
        assertArrayEquals(new String[] {game.string(147), game.string(146)}, game.items());
        game.press(GameHarness.FIRE);
        game.awaitFighting();
        assertEquals(0, number("GameCanvas.circuitIndex"));
        assertEquals(1, number("GameCanvas.boutIndex"));
    }

    @Test
    public void storeWithoutItsMarkerIsRebuilt() throws Exception {
        game = new GameHarness("CHEATS_ENABLED: true");
        game.toMainMenu(false);
        game.unlockAllModes();
        assertEquals(7, number("GameCanvas.unlockedMask"));
        RecordStore records = game.store.openRecordStore("s.dat", false);
        records.setRecord(1, new byte[] {1, 1, 1, 0}, 0, 4);
        records.closeRecordStore();

        restart();
        game.toMainMenu(false);
        assertArrayEquals(new byte[] {1, 1, 1, 1}, game.record(1));
        assertEquals(0, number("GameCanvas.unlockedMask"));
        assertEquals(-1, number("GameCanvas.careerCircuit"));
        game.press(GameHarness.DOWN);
        assertEquals(game.string(142), game.selectedItem());
    }
}
