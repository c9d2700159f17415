import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Issue 9: a fight in each mode, played from the menu to its result screen; pause; the rules. */
public class FightTest {
    private GameHarness game;
    private boolean sawOpponentHurt;
    private boolean sawOpponentCounted;
    private boolean sawPlayerHurt;

    @After
    public void stop() {
        game.stop();
    }

    private int health(String sprite) throws Exception {
        return ((Number) game.get("GameCanvas." + sprite + ".health")).intValue();
    }

    /** Starts a game, unlocking every mode first when asked. */
    private void toMenu(boolean unlock) throws Exception {
        game = unlock ? new GameHarness("CHEATS_ENABLED: true") : new GameHarness();
        game.toMainMenu(false);
        if (unlock) {
            game.unlockAllModes();
        }
    }

    /** Starts a game and the first bout of the first circuit. */
    private void startCareerBout(String... jadLines) throws Exception {
        game = new GameHarness(jadLines);
        game.toMainMenu(false);
        game.choose(138);
        game.press(GameHarness.FIRE);
        game.awaitFighting();
    }

    /** Plays until the state is not 24; punching throws jabs and hooks and gets up when down. */
    private void playToResult(boolean punch) throws Exception {
        long end = System.currentTimeMillis() + 240000;
        int key = 0;
        while (game.state() == 24 || game.state() == 45) {
            assertTrue("no result in time", System.currentTimeMillis() < end);
            if (game.state() == 24) {
                sawOpponentHurt |= health("currentSprite") < 100;
                sawPlayerHurt |= health("cursorSprite") < 100;
                sawOpponentCounted |= game.subMode() == 6;
            }
            if (punch && game.state() == 24) {
                game.press(key++ % 3 == 2 ? GameHarness.FIRE : GameHarness.UP);
            } else {
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void careerBoutLostOffersARetryThatCostsATry() throws Exception {
        toMenu(false);
        game.choose(138);
        assertEquals(50, game.state());
        game.press(GameHarness.FIRE);
        game.awaitFighting();
        assertEquals(0, ((Number) game.get("GameCanvas.boutIndex")).intValue());
        playToResult(false);
        assertEquals(60, game.state());
        assertTrue(sawPlayerHurt);
        // The lost bout used one of the three tries; the screen offers the same opponent again.
        assertEquals(1, ((Number) game.get("GameCanvas.retriesLeft")).intValue());
        String opponent = (String) game.call("GameCanvas", "findBoxerName",
                ((String[][]) game.get("GameCanvas.boxerTable"))[0][0]);
        assertTrue(game.shownText(), game.shownText().contains(opponent));
        game.press(GameHarness.SOFT_LEFT);
        game.awaitFighting();
        assertEquals(0, ((Number) game.get("GameCanvas.boutIndex")).intValue());
        assertEquals(100, health("cursorSprite"));
    }

    @Test
    public void singleFightWonShowsItsResultAndReturnsToTheMenu() throws Exception {
        toMenu(true);
        game.choose(139);
        assertEquals(51, game.state());
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        game.awaitFighting();
        playToResult(true);
        assertEquals(61, game.state());
        assertTrue(sawOpponentHurt);
        assertTrue(sawOpponentCounted);
        assertTrue(((Boolean) game.get("GameCanvas.blinkFlag")).booleanValue());
        game.press(GameHarness.SOFT_LEFT);
        game.await("the main menu", 20000, () -> game.state() == 1);
    }

    @Test
    public void ladderBoutLostEndsTheLadder() throws Exception {
        toMenu(true);
        game.choose(141);
        game.awaitFighting();
        assertEquals(1, ((Number) game.get("GameCanvas.gameType")).intValue());
        playToResult(false);
        assertEquals(63, game.state());
        game.press(GameHarness.SOFT_LEFT);
        game.await("the main menu", 20000, () -> game.state() == 1);
    }

    @Test
    public void pauseMenuLocksKeysThenResumes() throws Exception {
        startCareerBout();
        game.press(GameHarness.SOFT_LEFT);
        assertEquals(25, game.state());
        assertEquals(game.string(266), game.selectedItem());
        game.press(GameHarness.DOWN);
        assertEquals(game.string(266), game.selectedItem());
        Thread.sleep(500);
        game.press(GameHarness.DOWN);
        assertEquals(game.string(265), game.selectedItem());
        game.press(GameHarness.UP);
        game.press(GameHarness.FIRE);
        assertEquals(24, game.state());
        int clock = ((Number) game.get("GameCanvas.roundTimeLeft")).intValue();
        Thread.sleep(1000);
        assertTrue(((Number) game.get("GameCanvas.roundTimeLeft")).intValue() < clock);
        game.call("GameCanvas", "hideNotify");
        game.call("GameCanvas", "showNotify");
        game.await("the pause menu", 3000, () -> game.state() == 25);
        // Restarting the bout asks first and costs one of the career's tries.
        assertEquals(2, ((Number) game.get("GameCanvas.retriesLeft")).intValue());
        Thread.sleep(500);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        assertEquals(0, game.state());
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        game.awaitFighting();
        assertEquals(1, ((Number) game.get("GameCanvas.retriesLeft")).intValue());
    }

    @Test
    public void frameSlowerThanTheJadLimitOpensThePauseMenu() throws Exception {
        startCareerBout("Tick-Based-Pause-MS: 300");
        synchronized (game.get("GameCanvas.updateLock")) {
            Thread.sleep(600);
        }
        game.await("the pause menu", 3000, () -> game.state() == 25);
    }

    @Test
    public void roundEndsOnItsClock() throws Exception {
        startCareerBout();
        game.set("GameCanvas.roundTimeLeft", 1500);
        game.await("the bell", 5000, () -> game.subMode() == 2);
        assertEquals(1, ((Number) game.get("GameCanvas.roundIndex")).intValue());
        game.await("the next round", 30000, () -> game.subMode() == 8);
        assertTrue(((Number) game.get("GameCanvas.roundTimeLeft")).intValue() > 170000);
    }

    @Test
    public void animationCarriesATicksOvershootIntoTheNextFrame() throws Exception {
        startCareerBout();
        short[][] sets = (short[][]) game.get("GameCanvas.spriteSets");
        // A set is [frames, shape0, time0, shape1, time1, ...]; this takes one whose second
        // frame lasts longer than the 20 ms overshoot.
        int set = 0;
        while (sets[set] == null || sets[set][0] < 2 || sets[set][4] <= 20) {
            set++;
        }
        short[] animation = {(short) set, 0, 10, -1, 0, 1};
        game.call("GameCanvas", "updateSprite", animation, 30);
        assertEquals(1, animation[1]);
        assertEquals(sets[set][4] - 20, animation[2]);
    }
}
