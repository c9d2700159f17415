import java.io.FileWriter;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts GameEngine the way MicroEmulator's headless launcher does (record stores in memory),
 * presses keys through the emulator's display and reads the game's fields. Each start loads the
 * game's classes anew, so no static state is carried from one start to the next; a restart can
 * hand on the record stores of the run before.
 */
public class GameHarness {
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int FIRE = -5;

    public final RecordStoreManager store;
    private final Object engine;
    private final ClassLoader loader;

    public GameHarness(String... jadLines) throws Exception {
        this(null, jadLines);
    }

    public GameHarness(RecordStoreManager store, String... jadLines) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: Boxing\nMIDlet-Vendor: Boxing developers\nMIDlet-Version: 1.0.0\n"
                + "MIDlet-1: Boxing,,GameEngine\n");
        for (String line : jadLines) {
            out.write(line + "\n");
        }
        out.close();
        Headless headless = new Headless();
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common common = (Common) field.get(headless);
        List<String> params = new ArrayList<String>();
        String classes = new File(GameHarness.class.getResource("/GameEngine.class").toURI()).getParent();
        String resources = new File(GameHarness.class.getResource("/lang.dat").toURI()).getParent();
        for (String p : new String[] {"--propertiesjad", jad.getPath(), "--rms", "memory",
                "--appclassloader", "relaxed", "--appclasspath", classes + File.pathSeparator + resources,
                "GameEngine"}) {
            params.add(p);
        }
        common.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (store != null) {
            common.setRecordStoreManager(store);
        }
        common.initMIDlet(true);
        this.store = MIDletBridge.getRecordStoreManager();
        engine = MIDletBridge.getCurrentMIDlet();
        loader = engine.getClass().getClassLoader();
    }

    /** Reads a field path such as "GameEngine.app.screenState" or "GameCanvas.leftLabel". */
    public Object get(String path) throws Exception {
        String[] parts = path.split("\\.");
        Class<?> type = Class.forName(parts[0], true, loader);
        Object value = null;
        for (int i = 1; i < parts.length; i++) {
            Field f = findField(type, parts[i]);
            value = f.get(value);
            if (value == null) {
                return null;
            }
            type = value.getClass();
        }
        return value;
    }

    public void set(String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        Object owner = dot == path.indexOf('.') ? null : get(path.substring(0, dot));
        Class<?> type = owner == null ? Class.forName(path.substring(0, dot), true, loader) : owner.getClass();
        findField(type, path.substring(dot + 1)).set(owner, value);
    }

    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    public int state() throws Exception {
        return ((Integer) get("GameEngine.app.screenState")).intValue();
    }

    public int mode() throws Exception {
        return ((Integer) get("GameEngine.gameView.viewMode")).intValue();
    }

    /** The items of the list the canvas shows, or null. */
    public String[] items() throws Exception {
        return (String[]) get("GameEngine.gameView.items");
    }

    /** The lines of the text or list the canvas shows, joined by spaces. */
    public String shownText() throws Exception {
        return String.join(" ", items()).replaceAll("\\s+", " ").trim();
    }

    public String selectedItem() throws Exception {
        String[] items = items();
        return items[((Integer) get("GameEngine.gameView.selectedIndex")).intValue()];
    }

    /** A record of the game's store "s.dat". */
    public byte[] record(int id) throws Exception {
        RecordStore records = store.openRecordStore("s.dat", false);
        try {
            return records.getRecord(id);
        } finally {
            records.closeRecordStore();
        }
    }

    public String[] softKeys() throws Exception {
        return new String[] {(String) get("GameCanvas.leftLabel"), (String) get("GameCanvas.bottomText")};
    }

    public String string(int id) throws Exception {
        return (String) call("GameCanvas", "getString", id);
    }

    public Object call(String className, String method, Object... args) throws Exception {
        Class<?> type = Class.forName(className, true, loader);
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                Object target = java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null
                        : className.equals("GameEngine") ? engine : get("GameEngine.gameView");
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Presses and releases a key, then gives the game time to react. */
    public void press(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(60);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(140);
    }

    /** Waits until the condition holds, failing after the given time. */
    public void await(String what, long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + state() + ", mode " + mode() + ")");
            }
            Thread.sleep(50);
        }
    }

    public void awaitState(int state, long millis) throws Exception {
        await("state " + state, millis, () -> state() == state);
    }

    /** Moves the list's cursor down to the item with the given string and confirms it. */
    public void choose(int stringId) throws Exception {
        String wanted = string(stringId);
        for (int i = 0; i < 12 && !wanted.equals(selectedItem()); i++) {
            press(DOWN);
        }
        if (!wanted.equals(selectedItem())) {
            throw new AssertionError("no item " + wanted + " in state " + state());
        }
        press(FIRE);
    }

    /** Answers the sound question and waits for the main menu. */
    public void toMainMenu(boolean sound) throws Exception {
        awaitState(101, 20000);
        press(sound ? SOFT_LEFT : SOFT_RIGHT);
        awaitMainMenu();
    }

    public void awaitMainMenu() throws Exception {
        await("the main menu", 20000, () -> state() == 1 && mode() == 3);
    }

    /** From the main menu of a run with CHEATS_ENABLED, opens every circuit, boxer and mode. */
    public void unlockAllModes() throws Exception {
        choose(143);
        press(DOWN);
        press(FIRE);
        press(SOFT_RIGHT);
    }

    /** The fight's sub-mode. */
    public int subMode() throws Exception {
        return ((Number) get("GameCanvas.gameMode")).intValue();
    }

    /** Waits for the fight proper (sub-mode 8) of a bout. */
    public void awaitFighting() throws Exception {
        await("the fight", 30000, () -> state() == 24 && subMode() == 8);
    }

    /** Throws jabs and hooks until the condition holds, failing after four minutes. */
    public void punchUntil(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 240000;
        for (int key = 0; !condition.holds(); key++) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no result in time (state " + state() + ")");
            }
            press(key % 3 == 2 ? FIRE : UP);
        }
    }

    public void stop() {
        try {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        } catch (Throwable e) {
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }
}
