import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** Issue 7: start the game and reach the main menu. */
public class StartTest {
    private GameHarness game;

    @After
    public void stop() {
        game.stop();
    }

    @Test
    public void soundQuestionLeadsToTheMainMenu() throws Exception {
        game = new GameHarness();
        game.awaitState(101, 20000);
        assertEquals(game.string(326), game.shownText());
        assertArrayEquals(new String[] {game.string(277), game.string(260)}, game.softKeys());
        game.press(GameHarness.SOFT_LEFT);
        game.await("the flash intro", 5000, () -> game.mode() == 6);
        // From 2250 to 2750 ms the logo is covered by lines in the current colour.
        Image screen = Image.createImage(176, 208);
        Graphics g = screen.getGraphics();
        g.setColor(0);
        game.set("GameCanvas.flashTimer", 2500);
        game.call("GameCanvas", "drawFlash", g);
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 88, 104, 1, 1);
        assertEquals(0xff000000, pixel[0]);
        assertTrue(((boolean[]) game.get("GameEngine.optionFlags"))[0]);
        game.await("the title", 8000, () -> game.mode() == 1);
        game.awaitMainMenu();
        String[] items = game.items();
        assertEquals(game.string(138), items[0]);
        assertEquals(game.string(250), items[items.length - 1]);
        assertEquals(game.string(138), game.selectedItem());
        // Single fight and ladder are still locked, so the cursor passes over them.
        game.press(GameHarness.DOWN);
        assertEquals(game.string(142), game.selectedItem());
        game.press(GameHarness.UP);
        assertEquals(game.string(138), game.selectedItem());
    }

    @Test
    public void noLeavesTheSoundOff() throws Exception {
        game = new GameHarness();
        game.toMainMenu(false);
        assertFalse(((boolean[]) game.get("GameEngine.optionFlags"))[0]);
    }

    @Test
    public void multiLanguageBuildAsksForTheLanguageFirst() throws Exception {
        game = new GameHarness("ms-multiLang: 1");
        game.awaitState(100, 20000);
        // Russian stays hidden without ms-russianLang, so the cursor passes over it.
        assertArrayEquals(new byte[] {0, 2, 0}, (byte[]) game.get("GameEngine.gameView.itemFlags"));
        String englishCareer = game.string(138);
        game.press(GameHarness.DOWN);
        assertEquals("ITALIANO", game.selectedItem());
        game.press(GameHarness.FIRE);
        game.toMainMenu(false);
        assertEquals(game.string(138), game.items()[0]);
        assertFalse(englishCareer.equals(game.items()[0]));
    }

    @Test
    public void russianIsListedOnlyWhenTheJadAsksForIt() throws Exception {
        game = new GameHarness("ms-multiLang: 1", "ms-russianLang: true");
        game.awaitState(100, 20000);
        assertEquals(0, ((byte[]) game.get("GameEngine.gameView.itemFlags"))[1]);
        assertEquals(game.string(335).toUpperCase(), game.items()[1]);
        game.press(GameHarness.DOWN);
        assertEquals(game.string(335).toUpperCase(), game.selectedItem());
    }
}
