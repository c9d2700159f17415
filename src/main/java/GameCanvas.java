import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public int dirtyFlags = 14;
    private GameEngine engine;
    private volatile Thread gameThread = null;
    public boolean paused;
    public static boolean hidden;
    public static int screenWidth;
    public static int screenHeight;
    public static int drawY;
    public static int screenCenterX;
    public Font boldFont = null;
    public int focusIndex = 0;
    public boolean animating;
    public static String leftLabel;
    public static String bottomText;
    public static int[][] screenBounds = new int[2][2];
    public static int loadingStepCount = 2;
    public static int[] loadingStepDelays = new int[loadingStepCount];
    public static int bonus = 0;
    public static int bestTime2 = 0;
    public static int timer;
    public static String[] labels;
    public int[] timers = new int[60];
    public static Image sharedImage = null;
    private String[] textLines;
    public static int lineHeight;
    public boolean scenePaused = true;
    public int itemSpacing = 20;
    public int itemOffset;
    private int hudX;
    private int clipWidth;
    private int clipHeight;
    private int hudHeight;
    private int hudMargin;
    public static int gridRows = 3;
    public static int gridColumns = 3;
    public static final Font smallFont = Font.getFont(0, 0, 8);
    private Image bufferImage;
    private Image overlayImage;
    private String[] dialogOptions;
    public byte[] dialogData;
    private byte dialogType;
    public boolean dialogVisible;
    private boolean dialogFlag;
    private int dialogWidth;
    public int dialogHeight;
    private int dialogScroll = 0;
    private Font dialogFont;
    private static Random random = null;
    private static byte[] audioBuffer;
    private static int audioCrc;
    public static int[] crcTable;
    // Sine of 0..89 degrees scaled to 256, stored as unsigned bytes.
    public static final byte[] sineTable = new byte[]{
            (byte)0, (byte)4, (byte)8, (byte)13, (byte)17, (byte)22, (byte)26, (byte)31,
            (byte)35, (byte)40, (byte)44, (byte)48, (byte)53, (byte)57, (byte)61, (byte)66,
            (byte)70, (byte)74, (byte)79, (byte)83, (byte)87, (byte)91, (byte)95, (byte)100,
            (byte)104, (byte)108, (byte)112, (byte)116, (byte)120, (byte)124, (byte)-128, (byte)-125,
            (byte)-121, (byte)-117, (byte)-113, (byte)-110, (byte)-106, (byte)-102, (byte)-99, (byte)-95,
            (byte)-92, (byte)-89, (byte)-85, (byte)-82, (byte)-79, (byte)-75, (byte)-72, (byte)-69,
            (byte)-66, (byte)-63, (byte)-60, (byte)-58, (byte)-55, (byte)-52, (byte)-49, (byte)-47,
            (byte)-44, (byte)-42, (byte)-39, (byte)-37, (byte)-35, (byte)-33, (byte)-30, (byte)-28,
            (byte)-26, (byte)-24, (byte)-23, (byte)-21, (byte)-19, (byte)-18, (byte)-16, (byte)-14,
            (byte)-13, (byte)-12, (byte)-10, (byte)-9, (byte)-8, (byte)-7, (byte)-6, (byte)-5,
            (byte)-4, (byte)-4, (byte)-3, (byte)-2, (byte)-2, (byte)-1, (byte)-1, (byte)-1,
            (byte)-1, (byte)-1 };
    private static Hashtable resourceCache;
    private static Sound sound;
    private static boolean soundEnabled;
    public static final String[] fileExtensions;
    private static Object[][] resourceEntries;
    private static int[] resourceOffsets;
    private static byte[] resourceBytes;
    private static int[][] resourceIndex;
    private static byte[][] resourceData;
    private static InputStream resourceStream;
    private static DataInputStream dataStream;
    private static int streamMode;
    private static int streamPosition;
    private static boolean firstLoad;
    private static int[] packSizes;
    private static int packCount;
    private static Object resourceLock;
    private static boolean resourceLoading;
    private static GameEngine engineRef;
    private static Class canvasClass;
    private static Hashtable stringCache;
    public static int[] paletteColors;
    public static final byte[] readBuffer;
    public static boolean bufferReady;
    public static int deltaTime;
    public static long lastFrameTime;
    public static int frameCounter;
    public static GameCanvas instance;
    public static byte gameMode;
    public static byte difficulty;
    public static byte selectedTrack;
    public static byte selectedCar;
    public static int score;
    public static byte lapCount;
    public static short raceTime;
    public static byte currentLap;
    public static byte playerPosition;
    public static int totalTime;
    public static int bestTime;
    public static byte weatherType;
    public static int[] lapTimes;
    public static int[][] trackSegments;
    public static int[][] opponentStates;
    public static int opponentCount;
    public static GameEngine gameEngine;
    public static Object updateLock;
    public static long startTimestamp;
    public static String statusText;
    public static int menuIndex;
    public static int stateOff;
    public static boolean menuActive;
    public static int menuScroll;
    public static int menuTop;
    public static int hoverIndex;
    public static int selected;
    public static int lastTick;
    public static int pressedKey;
    public static int keyRepeat;
    public static int keyTimer;
    public static int cursorX;
    public static int cursorY;
    public static boolean cursorVisible;
    private static final short[] cursorBounds;
    public static int cameraX;
    public static int cameraY;
    public static boolean cameraLocked;
    public static int viewX;
    public static int viewY;
    public static int viewZoom;
    public static String hintText;
    public static boolean hintVisible;
    public static final int[] panelOffsetsX;
    public static final int[] panelOffsetsY;
    public static int panelIndex;
    public static byte panelState;
    public static int panelTimer;
    public static int[] arrowX;
    public static int[] arrowY;
    public static final int[][] colorPairs;
    public static final byte[][] tilePatterns;
    public static int tileX;
    public static int tileY;
    public static int tileColumns;
    public static int tileRows;
    public static int tileSize;
    public static boolean gridVisible;
    public static boolean gridDirty;
    public static final int[] resourceCounts;
    public static final byte[] charFlags;
    public static final short[] textBounds;
    public static StringBuffer textBuffer;
    public static int textLength;
    public static byte textStyle;
    public static byte textAlign;
    public static Sprite[] sprites;
    public static boolean spritesLoaded;
    public static short[] spriteParams;
    public static int spriteX;
    public static int spriteY;
    public static int spriteWidth;
    public static int spriteHeight;
    public static int spriteFrameIndex;
    public static int spriteFrameCount;
    public static String titleText;
    public static byte titleStyle;
    public static boolean titleVisible;
    public static short titleX;
    public static short titleY;
    public static Sprite playerSprite;
    public static int playerX;
    public static int playerY;
    public static int playerSpeed;
    public static boolean playerMoving;
    public static boolean playerTurning;
    public static boolean playerBraking;
    public static short playerAngle;
    public static byte playerGear;
    public static int playerDistance;
    public static short playerHealth;
    public static int trackLength;
    public static int trackWidth;
    public static byte trackType;
    public static int trackOffset;
    public static byte trackDirection;
    public static boolean finishReached;
    public static boolean raceStarted;
    public static int countdown;
    public static int countdownTimer;
    public static byte[] trackLayout;
    public static final byte[] lapOptions;
    public static int[] eventQueue;
    public static int eventCount;
    public static int[] trackPoints;
    public static int trackPointCount;
    public static short[] curveX;
    public static short[] curveY;
    public static boolean replayEnabled;
    public static boolean replayRecording;
    public static boolean replayPlaying;
    public static byte replaySpeed;
    public static boolean ghostEnabled;
    public static boolean ghostVisible;
    public static boolean ghostLoaded;
    public static Sprite ghostSprite;
    public static byte ghostFrame;
    public static boolean boostActive;
    public static boolean boostReady;
    public static boolean shieldActive;
    public static boolean slowActive;
    public static boolean jumpActive;
    public static short boostTimer;
    public static int boostAmount;
    public static byte modeOff;
    public static byte modeOn;
    public static byte modeAuto;
    public static final byte defaultMode;
    public static final byte initialMode;
    public static int modeTimer;
    public static Sprite leftSprite;
    public static Sprite rightSprite;
    public static short leftX;
    public static short leftY;
    public static short rightX;
    public static short rightY;
    public static int scrollX;
    public static int scrollY;
    public static short[] markerX;
    public static short[] markerY;
    public static short markerIndex;
    public static int markerTimer;
    public static boolean markersVisible;
    public static short barX;
    public static short barY;
    public static short barWidth;
    public static int barValue;
    public static short hudLeft;
    public static short hudTop;
    public static short hudRight;
    public static short hudBottom;
    public static short speedX;
    public static short speedY;
    public static short lapX;
    public static short lapY;
    public static short timeX;
    public static short timeY;
    public static short positionX;
    public static byte hudStyle;
    public static short[] iconX;
    public static short[] iconY;
    public static int iconIndex;
    public static int iconCount;
    public static int iconTimer;
    public static int iconFrame;
    public static int iconSpacing;
    public static int iconOffset;
    public static short[] digitWidths;
    public static Image backgroundImage;
    public static int flashX;
    public static int flashY;
    public static int flashTimer;
    public static int flashAlpha;
    public static int flashStep;
    public static String[] menuItems;
    public static String currentText;
    public static String[] menuTexts;
    public static String[] helpTexts;
    public static String[] creditTexts;
    public static String[] languageNames;
    public static byte[] languageData;
    public static int languageIndex;
    public static int languageCount;
    public static byte[] helpData;
    public static String[] helpLines;
    public static byte[] aboutData;
    public static String[] aboutLines;
    public static byte[] optionsData;
    public static String[] optionsLines;
    public static byte[] recordsData;
    public static String[] recordsLines;
    public static byte[] tipsData;
    public static String[] tipsLines;
    public static String[] pauseItems;
    public static String okText;
    public static String backText;
    public static String exitText;
    public static String pendingText;
    public static String[] trackNames;
    public static Hashtable textTable;
    public static int recordIndex;
    public static int recordCount;
    public static int recordTime;
    public static short[] slotX;
    public static short[] slotY;
    public static short[] buttonX;
    public static short[] buttonY;
    public static Image[] arrowImages;
    public static int arrowFrame;
    public static int arrowTimer;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static short pointerX;
    public static short pointerY;
    public static byte pointerState;
    public static boolean pointerActive;
    public static byte resultState;
    public static int[][] resultTable;
    public static byte[] charWidths;
    public static final int[] glyphOffsets;
    public static int glyphCount;
    public static String[] resultLines;
    public static short[][] highScores;
    public static String[][] highScoreNames;
    public static byte[][][] levelData;
    public static byte levelIndex;
    public static short mapLeft;
    public static short mapTop;
    public static short mapRight;
    public static short mapBottom;
    public static short mapWidth;
    public static short mapHeight;
    public static short mapScrollX;
    public static short mapScrollY;
    public static int mapScale;
    public static boolean mapVisible;
    public static short[] pathX;
    public static short[][] pathNodes;
    public static short[][] pathLinks;
    public static short[] pathY;
    public static final int[] pathWidths;
    public static final int[] frameSequence;
    public static int frameSequenceIndex;

    static {
        // Table of 51 whole-degree values that rise slowly at first and steeply near the end,
        // finishing at 90.
        int[] angleTable = {0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 15, 16, 17, 18, 19, 21, 22, 23, 24, 26, 27, 28, 30, 31,
                32, 34, 35, 36, 38, 39, 41, 42, 44, 46, 47, 49, 51, 53, 55, 57, 59, 61, 64, 66, 70, 73, 78, 90};
        // Table of 91 values falling from 180 to 0; the drop between neighbours is largest at both
        // ends.
        int[] arcTable = {180, 167, 162, 158, 155, 152, 150, 147, 145, 143, 141, 139, 137, 135, 133, 131, 130, 128, 126, 125,
                123, 122, 120, 119, 117, 116, 114, 113, 112, 110, 109, 108, 106, 105, 104, 102, 101, 100, 98, 97, 96,
                95, 93, 92, 91, 89, 88, 87, 86, 84, 83, 82, 81, 79, 78, 77, 75, 74, 73, 71, 70, 69, 67, 66, 65, 63, 62,
                60, 59, 57, 56, 54, 53, 51, 49, 48, 46, 44, 42, 40, 38, 36, 34, 32, 29, 27, 24, 21, 17, 12, 0};
        // Table of 256 entries that grows like a square root and finishes near 255. Values above
        // 127 are stored as negative bytes, so reads must mask with 0xFF to get the unsigned
        // value.
        byte[] rootTable = {0, 16, 22, 27, 32, 35, 39, 42, 45, 48, 50, 53, 55, 57, 59, 61, 64, 65, 67, 69, 71, 73, 75, 76, 78,
                80, 81, 83, 84, 86, 87, 89, 90, 91, 93, 94, 96, 97, 98, 99, 101, 102, 103, 104, 106, 107, 108, 109, 110,
                112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126, -128, -128, -127, -126, -125,
                -124, -123, -122, -121, -120, -119, -118, -117, -116, -115, -114, -113, -112, -112, -111, -110, -109,
                -108, -107, -106, -106, -105, -104, -103, -102, -101, -101, -100, -99, -98, -97, -96, -96, -95, -94,
                -93, -93, -92, -91, -90, -89, -89, -88, -87, -86, -86, -85, -84, -83, -83, -82, -81, -80, -80, -79, -78,
                -78, -77, -76, -75, -75, -74, -73, -73, -72, -71, -71, -70, -69, -69, -68, -67, -67, -66, -65, -64, -64,
                -63, -63, -62, -61, -61, -60, -59, -59, -58, -57, -57, -56, -55, -55, -54, -53, -53, -52, -52, -51, -50,
                -50, -49, -48, -48, -47, -47, -46, -45, -45, -44, -44, -43, -42, -42, -41, -41, -40, -39, -39, -38, -38,
                -37, -37, -36, -35, -35, -34, -34, -33, -32, -32, -31, -31, -30, -30, -29, -29, -28, -27, -27, -26, -26,
                -25, -25, -24, -24, -23, -22, -22, -21, -21, -20, -20, -19, -19, -18, -18, -17, -16, -16, -15, -15, -14,
                -14, -13, -13, -12, -12, -11, -11, -10, -10, -9, -9, -8, -8, -7, -7, -6, -6, -5, -5, -4, -4, -3, -3, -2,
                -2, -1};
        new Object().getClass();
        soundEnabled = true;
        // Indexed by resource type; a null slot marks a type with no file extension. This array
        // and resourceCounts must keep the same length of 13.
        fileExtensions = new String[]{null, ".png", ".mid", null, null, ".dat", ".plt", ".gtf", ".mmf", ".mp3", ".wav", ".qcp",
                ".ott"};
        int tableIndex = 0;
        resourceIndex = (int[][]) null;
        resourceData = (byte[][]) null;
        streamMode = 2;
        streamPosition = 0;
        firstLoad = true;
        packCount = 0;
        resourceLock = new Object();
        resourceLoading = false;
        (new byte[1])[0] = 0;
        stringCache = null;
        readBuffer = new byte[1024];
        bufferReady = false;
        gameMode = -1;
        raceTime = 0;
        lapTimes = new int[5];
        trackSegments = new int[32][5];
        opponentStates = new int[25][5];
        updateLock = new Object();
        startTimestamp = -1L;
        pressedKey = -1;
        cursorVisible = false;
        cursorBounds = new short[4];
        panelOffsetsX = new int[]{33, 21};
        panelOffsetsY = new int[]{0, 9};
        panelIndex = 0;
        arrowX = new int[2];
        arrowY = new int[2];
        colorPairs = new int[][]{{2998271, 1599625}, {16448250, 7895160}, {16771842, 13466114}, {16534604, 7603204}};
        tilePatterns = new byte[][]{{3, 1, 0, 3}, {0, 1, 0, 1}, {0, 1, 0, 1}, {3, 1, 3, 1}, {3, 0, 3, 0}, {3, 3, 3, 3},
                {0, 0, 0, 0}, {1, 1, 1, 1}, {2, 2, 2, 2}};
        // Number of resources of each type, matched index for index with fileExtensions. Types
        // with a null extension have a count of 0.
        resourceCounts = new int[]{0, 98, 5, 0, 0, 13, 15, 0, 0, 0, 0, 0, 0};
        charFlags = new byte[]{0, 2, 6, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96,
                96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96,
                96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 6, 6, 38, 2, 2, 2, 2, 2, 2, 2, 2, 34,
                34, 64, 64, 64, 64, 64, 64, 64, 64, 64, 68, 64, 64, 34, 34, 2, 34, 2, 34, 2, 0, 2, 2, 2, 2, 0, 64, 64,
                64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 0, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64};
        textBounds = new short[4];
        textBuffer = new StringBuffer(256);
        textLength = 0;
        spriteParams = new short[6];
        // Lap counts the player can choose from.
        lapOptions = new byte[]{2, 3, 5};
        eventQueue = new int[32];
        eventCount = 0;
        trackPoints = new int[176];
        trackPointCount = 0;
        replayEnabled = false;
        replayRecording = false;
        modeOff = 0;
        modeOn = 1;
        modeAuto = 2;
        defaultMode = modeOn;
        initialMode = modeOff;
        modeTimer = 0;
        markerX = new short[5];
        markerY = new short[5];
        iconX = new short[9];
        iconY = new short[9];
        digitWidths = new short[3];
        backgroundImage = null;
        flashStep = 0;
        menuItems = new String[9];
        currentText = null;
        languageNames = new String[]{"ENGLISH", "RUSSIAN", "ITALIANO"};
        helpLines = null;
        aboutData = null;
        aboutLines = null;
        optionsData = null;
        trackNames = null;
        slotX = new short[9];
        slotY = new short[9];
        buttonX = new short[5];
        buttonY = new short[5];
        arrowImages = new Image[2];
        resultTable = new int[15][3];
        charWidths = new byte[]{6, 4, 8, 10, 7, 9, 9, 5, 8, 6, 12};
        glyphOffsets = new int[96];
        glyphCount = 0;
        pathWidths = new int[]{54, 58, 62};
        // Frame order for a looping animation: two passes over frames 0 to 2, then frame 3.
        frameSequence = new int[]{0, 1, 2, 0, 1, 2, 3};
        frameSequenceIndex = 0;
    }

    /**
     * Keeps the engine and caches the screen size, centre and bounds in static fields. The canvas
     * must be built before any drawing code reads those statics.
     */
    public GameCanvas(GameEngine engine) {
        this.engine = engine;
        screenWidth = ((Canvas) this).getWidth();
        // This call goes to the override below, so screenHeight is always 208 whatever the real
        // display height is.
        screenHeight = this.getHeight();
        screenCenterX = screenWidth >> 1;
        drawY = screenHeight >> 1;

        screenBounds[0][0] = 0;
        screenBounds[0][1] = 0;
        screenBounds[1][0] = screenWidth;
        screenBounds[1][1] = screenHeight;
    }

    /**
     * Fixes the height at 208 pixels rather than asking the device. All layout that uses
     * screenHeight relies on this value.
     */
    public final int getHeight() {
        return 208;
    }

    private void loadFonts(Graphics g) {
        this.boldFont = Font.getFont(0, 1, 0);
        // The returned font is thrown away; only boldFont is kept.
        Font.getFont(0, 1, 16);
    }

    /**
     * Game loop. Each pass updates state, repaints, waits for the paint to finish, sleeps, then
     * measures the frame time. It exits when gameThread no longer points at this thread, so
     * clearing or replacing that field stops the loop. It returns at once if the canvas is paused
     * when the thread starts.
     */
    public final void run() {
        if (this.paused) {
            return;
        }

        lastFrameTime = System.currentTimeMillis();
        Thread currentThread = Thread.currentThread();
        long idleTime = 0L;

        try {
            // Any exception thrown inside the loop ends the thread without notice.
            while (currentThread == this.gameThread) {
                // When the last frame time is later than GameEngine.lock, the engine's running
                // flag is cleared.
                if (lastFrameTime > GameEngine.lock) {
                    GameEngine.running = false;
                }
                frameCounter++;
                long startTime = System.currentTimeMillis();
                // A hide event is handled at the start of the next frame, not on the event thread.
                if (hidden) {
                    this.handleResetRequest();
                }
                if (!paused) {
                    updateState();
                }

                repaint();
                // Blocks until the paint has finished, so a frame's drawing is never mixed with
                // the next update.
                serviceRepaints();
                int sleepAttempts = 0;
                try {
                    // A short sleep each frame gives the system and event threads time to run.
                    Thread.sleep(5);
                } catch (Exception ignored) {
                }

                // Time taken by this frame
                long elapsed = startTime - lastFrameTime;

                // In states 2 and 3 each frame lasts at least 10 ms.
                if ((this.focusIndex == 2 || this.focusIndex == 3) && elapsed < 10L) {
                    try {
                        // Example: a 4 ms frame sleeps another 6 ms, so the frame takes 10 ms.
                        // Timing is measured again afterwards so deltaTime includes the sleep.
                        Thread.sleep(10L - elapsed);
                        startTime = System.currentTimeMillis();
                        elapsed = startTime - lastFrameTime;
                    } catch (InterruptedException ignored) {
                    }
                }
                deltaTime = (int) elapsed;
                lastFrameTime = startTime;

                // Timeout check during gameplay
                if (this.focusIndex == 2 && stateOff == 3) {
                    // This runs after deltaTime is known. In state 2 updateState also calls
                    // checkTimeout, but that call uses the previous frame's delta.
                    this.checkTimeout();
                }

                // Cap the frame delta at 200 ms.
                if (deltaTime > 200) {
                    // The cap stops a long stall, such as a paused or hidden app, from making the
                    // game jump too far in one frame.
                    deltaTime = 200;
                }

                // set repaint flags for next frame
                dirtyFlags |= 14;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Moves the current screen forward by one frame. The screen is chosen by focusIndex: 1 is
     * loading, 2 is gameplay, 3 runs animations, and 6 runs the flash sequence.
     */
    private void updateState() {
        if (this.focusIndex == 1) {
            // Loading moves ahead one step each time the counter passes that step's delay. Each
            // tick sleeps 50 ms, so a delay of d lasts about (d+1)*50 ms. When the last step is
            // reached the engine moves to its next state.
            if (bonus < loadingStepDelays.length - 1) {
                try {
                    Thread.sleep(50);
                } catch (Exception ign) {

                }
                bestTime2++;
                if (bestTime2 > loadingStepDelays[bonus]) {
                    bestTime2 = 0;
                    if (bonus < loadingStepDelays.length - 1) {
                        bonus++;
                        if (bonus >= loadingStepDelays.length - 1) {
                            this.engine.nextState();
                            repaint();
                            serviceRepaints();
                            return;
                        }
                    }
                }
            }
        } else if (this.focusIndex == 2 || this.focusIndex == 3 || this.focusIndex == 6) {
            if (this.focusIndex == 2)
            {
                updateFrame();
                this.checkTimeout();

            } else if (this.focusIndex == 6) {
                if (!this.animating)
                {
                    tickFlash(deltaTime);
                    repaint();
                    // This needs flashTimer to hit exactly 3250. If tickFlash ever steps past that
                    // value, the flash never finishes.
                    if (flashTimer == 3250) {
                        releaseFlashImage();
                        showMainMenu();
                    }
                }
            }
            else {
                this.updateAnimations();
            }
        }
    }

    /**
     * Handles a hide request. It clears the hidden flag and the input state first. In gameplay it
     * switches to screen 25. Otherwise, when there is pending text, it saves the current state in
     * timer and moves to state 8, which shows that text. State 8 is left alone so the saved state
     * is not overwritten.
     */
    private void handleResetRequest() {
        hidden = false;
        hoverIndex = 0;
        selected = 0;
        lastTick = 0;
        if (this.focusIndex == 8) {
            return;
        }

        GameEngine.flushInput();
        if (this.focusIndex == 2) {
            this.engine.setScreen(25);
        } else if (pendingText != null) {
            hoverIndex = 0;
            selected = 0;
            lastTick = 0;
            timer = this.focusIndex;
            this.focusIndex = 8;
        }
    }

    private void handleFireKey() {
        if (GameEngine.keyPressed[0] && this.focusIndex == 1) {
            // Triggers key code 131074 when the first key is held during loading.
            GameEngine.triggerKey(131074);
        }
    }

    /**
     * Switches to screen 25 when a single frame took longer than the engine's time limit. A limit
     * of 0 or less turns this off.
     */
    private void checkTimeout() {
        if (GameEngine.timeLimit > 0 && deltaTime > GameEngine.timeLimit) {
            hidden = false;
            this.engine.setScreen(25);
        }
    }

    private static void drawLoadingScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(423618);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setFont(smallFont);
        graphics.setColor(11983344);
        // The first call only wraps the text and draws nothing; the lines appear from the next
        // paint onward. Setting labels to null forces the text to wrap again.
        if (labels == null) {
            labels = wrapText(pendingText, screenWidth - 12, smallFont);
        } else {
            // Lines start above the centre, at lineHeight times (count - 1), and go down from
            // there. Anchor 17 is HCENTER|TOP.
            int y = (screenHeight >> 1) - lineHeight * (labels.length - 1);
            for (int i = 0; i < labels.length; ++i, y += lineHeight) {
                graphics.drawString(labels[i], screenCenterX, y, 17);
            }
        }
    }

    /**
     * Counts down every third timer slot and never lets it go below zero. While any timer is still
     * running, it marks the matching layer as needing a repaint. The layer is flag 2, or flag 4
     * when the scene is paused.
     */
    public final void updateAnimations() {
        int flag = 2;
        if (this.scenePaused) {
            flag <<= 1;
        }

        // The timers are stored in groups of three, and only the first value of each group is a
        // countdown. With 60 entries that means indexes 57, 54, down to 0.
        for (int i = timers.length - 3; -1 < i; i -= 3) {
            int current;
            if ((current = timers[i]) > 0) {
                this.dirtyFlags |= flag;

                if ((current = (current - deltaTime)) < 0) {
                    current = 0;
                }
                timers[i] = current;
            }
        }

        // animating sprites
        if (isInputReady() && !this.scenePaused && GameEngine.spriteTable != null) {
            this.dirtyFlags |= flag;
            Sprite.updateSprite(GameEngine.spriteTable, deltaTime);
        }
        // background scrolling
        if (GameEngine.currentMenu.selectedIndex != 100 && GameEngine.currentMenu.selectedIndex != -4 && !this.scenePaused && GameEngine.scrollPos > -1) {
            this.dirtyFlags |= 8;
            Object scrollSource = null;
            final Image  image;
            int          sx;
            if (GameEngine.scrollBase > -1) {
                image = getCachedImage(GameEngine.scrollBase, 0);
                // The width is read and then thrown away.
                image.getWidth();
            }
            // Scroll speed is 220*dt/8192 pixels. Example: a 200 ms frame gives 44000>>13 = 5
            // pixels. Frames shorter than 38 ms give 0, so the background does not move at high
            // frame rates.
            sx = (220 * deltaTime);
            sx = sx >> 13;
            // Wraps the scroll position into the range 0 to 220, the width of one background tile.
            for (GameEngine.scrollPos += sx; GameEngine.scrollPos > 220; GameEngine.scrollPos -= 220) {
            }
        }
        if (this.dirtyFlags != 0) {
            repaint();
        }
    }

    /**
     * Input counters are cleared so no press carries over when the game resumes.
     */
    public final void pause() {
        hoverIndex = 0;
        selected = 0;
        lastTick = 0;
        this.paused = true;
    }

    public final void resume() {
        this.paused = false;
    }

    /**
     * The thread runs instance, not this. The static instance must be set before start is called.
     * Calling start again while the thread exists only unpauses it.
     */
    public final void start() {
        this.paused = false;
        lastFrameTime = System.currentTimeMillis();
        if (this.gameThread == null) {
            this.paused = false;
            this.gameThread = new Thread(instance);
            this.gameThread.start();
        }
    }

    /**
     * Any exception while painting is swallowed, so one bad frame does not end the app.
     */
    public final void paint(Graphics g) {
        try {
            paintScreen(g);
            if (this.focusIndex == 8)
                drawLoadingScreen(g);
            // Black out the top line, then restore the full clip.
            g.setClip(0, 0, screenWidth, 1);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, 1);
            g.setClip(0, 0, screenWidth, screenHeight);
        } catch(Exception e) {}
    }

}
