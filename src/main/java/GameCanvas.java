import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Main game canvas handling game logic and rendering.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    public int dirtyFlags = 14;
    /**
     * Game engine class.
     */
    private GameEngine engine;
    /**
     * Game thread.
     */
    private volatile Thread gameThread = null;
    public boolean paused;
    public static boolean hidden;
    /**
     * Width of the screen.
     */
    public static int screenWidth;
    /**
     * Height of the screen.
     */
    public static int screenHeight;
    /**
     * Center position of the screen along Y-axis.
     */
    public static int screenCenterY;
    /**
     * Center position of the screen along X-axis.
     */
    public static int screenCenterX;
    /**
     * Font for rendering texts.
     */
    public Font font = null;
    public int viewMode = 0;
    public boolean animating;
    public static String leftLabel;
    public static String bottomText;
    public static int[][] screenBounds = new int[2][2];
    public static int slotCount = 2;
    public static int[] stepDelays = new int[slotCount];
    public static int stepIndex = 0;
    public static int stepTicks = 0;
    public static int savedViewMode;
    public static String[] pendingLines;
    // three values per list item: remaining time (ms), velocity, acceleration
    public int[] timers = new int[60];
    public static Image splashImage = null;
    private String[] titleLines;
    /**
     * Height of a text line.
     */
    public static int lineHeight;
    public boolean overlayMode = true;
    public int alignFlags = 20;
    public int boxTop;
    private int padding;
    private int boxWidth;
    private int boxHeight;
    private int visibleRows;
    private int titleHeight;
    public static int pageSize = 3;
    public static int lastPageSize = 3;
    public static final Font smallFont = Font.getFont(0, 0, 8);
    private Image scrollUpImage;
    private Image scrollDownImage;
    private String[] items;
    public byte[] itemFlags;
    private byte hiddenCount;
    public boolean listShown;
    private boolean textMode;
    private int firstVisible;
    public int selectedIndex;
    private int barSlide = 0;
    private Font barFont;
    private static Random random = null;
    private static byte[] pngData;
    private static int pngOffset;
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
    private static Hashtable sounds;
    private static Sound sound;
    private static boolean soundEnabled;
    public static final String[] fileExtensions;
    private static Object[][] cache;
    private static int[] resourceCounts;
    private static byte[] resourceFlags;
    private static int[][] packOffsets;
    private static byte[][] packIds;
    private static InputStream resourceStream;
    private static DataInputStream packDataStream;
    private static int currentPackId;
    private static int packPosition;
    private static boolean loadingBatch;
    private static int[] resourceOffsets;
    private static int loadedCount;
    private static Object resourceLock;
    private static boolean screenLocked;
    private static GameEngine owner;
    private static Class ownerClass;
    private static Hashtable imageCache;
    public static int[] sectionOffsets;
    public static final byte[] paletteBackup;
    public static boolean levelLoading;
    public static int deltaTime;
    public static long lastFrameTime;
    public static int frameCounter;
    public static GameCanvas instance;
    public static byte careerCircuit;
    public static byte careerBout;
    public static byte retriesLeft;
    public static byte careerSaveMark;
    public static int careerScore;
    public static byte careerKnockouts;
    public static short ladderBout;
    public static byte ladderSaveMark;
    public static byte ladderHealth;
    public static int ladderScore;
    public static int unlockedMask;
    public static byte unlockedCount;
    public static int[] counters;
    public static int[][] careerHighScores;
    public static int[][] fightHighScores;
    public static int opponentCount;
    public static GameEngine controller;
    public static Object updateLock;
    public static long seed;
    public static String loadingText;
    public static int previousGameState;
    public static int gameState;
    public static boolean stateChangePending;
    public static int totalTime;
    public static int playTime;
    public static int keysPressed;
    public static int keysHeld;
    public static int keysReleased;
    public static int selected;
    /**
     * Left edge of the play area clip.
     */
    public static int clipLeft;
    /**
     * Right edge of the play area clip.
     */
    public static int clipRight;
    /**
     * Top edge of the play area clip.
     */
    public static int clipTop;
    /**
     * Bottom edge of the play area clip.
     */
    public static int clipBottom;
    public static boolean drawingSprite;
    private static final short[] tempBox;
    public static int dialogIndex;
    public static int stateTimer;
    public static boolean dialogFinished;
    public static int dialogStage;
    public static int dialogWipeLeft;
    public static int dialogWipeRight;
    public static String dialogTitle;
    public static boolean hasNext;
    public static final int[] baseHeights;
    public static final int[] heightOffsets;
    public static int changedLayer;
    public static byte lookupRow;
    public static int excitement;
    public static int[] crowdTimers;
    public static int[] frameIndex;
    public static final int[][] colorPairs;
    public static final byte[][] animData;
    public static int bottomY;
    public static int sceneClipLeft;
    public static int sceneClipTop;
    public static int sceneClipRight;
    public static int sceneClipBottom;
    public static boolean hasLeftArrow;
    public static boolean hasRightArrow;
    public static final int[] sectionSizes;
    public static final byte[] imageFlags;
    /**
     * Clipping rectangle (left, top, right, bottom).
     */
    public static final short[] clipRect;
    public static StringBuffer textBuffer;
    public static int opponentLook;
    public static byte partsPerCircuit;
    public static byte circuitCount;
    public static Sprite[] sprites;
    public static boolean recoveryPending;
    public static short[] bannerSprite;
    public static int wipeLeft;
    public static int wipeRight;
    /**
     * Height of the status message bar (fixed point, 10 bits).
     */
    public static int messageBarHeight;
    /**
     * Horizontal offset of the status message (fixed point, 10 bits).
     */
    public static int messageOffsetX;
    public static int messageHold;
    public static int spriteFrameCount;
    /**
     * Status message.
     */
    public static String statusMessage;
    public static byte nextMode;
    public static boolean showResultAnim;
    public static short knockdownFlashTimer;
    public static short direction;
    public static Sprite currentSprite;
    public static int roundTimeLeft;
    public static int roundIndex;
    public static int playerSpeed;
    public static boolean finishFlag;
    public static boolean boutOver;
    public static boolean blinkFlag;
    public static short challengeFlags;
    public static byte resultCode;
    public static int boutScore;
    public static short circuitIndex;
    public static int boutIndex;
    public static int totalScore;
    /**
     * Current game mode.
     */
    public static byte gameMode;
    /**
     * Elapsed time in the current mode.
     */
    public static int modeTime;
    public static byte gameType;
    public static boolean fullRedraw;
    public static boolean started;
    public static int poseFileId;
    public static int behaviourFileId;
    public static byte[] partBytes;
    public static final byte[] lapOptions;
    /**
     * Particle data, 8 slots per particle.
     */
    public static int[] particleData;
    /**
     * Particle count.
     */
    public static int particleCount;
    /**
     * Column data, 11 slots per entry.
     */
    public static int[] columnData;
    /**
     * Column count.
     */
    public static int columnCount;
    public static short[] shadowA;
    public static short[] shadowB;
    public static boolean idleAtStart;
    public static boolean finishedLap;
    public static boolean replayPlaying;
    public static byte idleAnimation;
    public static boolean resultConfirmed;
    public static boolean firstWinPending;
    public static boolean levelDone;
    public static Sprite cursorSprite;
    public static byte playerPose;
    public static boolean playerHit;
    public static boolean energyActive;
    public static boolean canGuard;
    public static boolean canDodge;
    public static boolean specialCostPending;
    public static short energy;
    public static int bufferedKeys;
    public static byte leftKey;
    public static byte rightKey;
    public static byte modeAuto;
    public static final byte STYLE_A;
    public static final byte STYLE_B;
    public static int counterWidth;
    public static Sprite leftSprite;
    public static Sprite rightSprite;
    public static short leftHealth;
    public static short rightHealth;
    public static short counterX;
    public static short bottomTextY;
    public static int shownCounter;
    public static int shownSeconds;
    public static short[] clockDigits;
    public static short[] counterDigits;
    // bits 0x1f mark the top bar, bits 0xe0 the bottom bar
    public static short hudDirtyMask;
    public static int hudBlinkTimer;
    public static boolean clockVisible;
    public static short topBarHeight;
    public static short bottomBarHeight;
    public static short clipMask;
    public static int bottomSlideY;
    public static short barWidth;
    public static short clockX;
    public static short leftBarX;
    public static short rightBarX;
    public static short baseY;
    public static short barMax;
    public static short lineY;
    public static short maxSpriteLift;
    public static short leftSegmentEnd;
    public static short middleSegmentEnd;
    public static short barValue;
    public static byte gaugeAnimRepeats;
    public static short[] leftFrames;
    public static short[] frameOffsets;
    public static int barLength;
    public static int barThickness;
    public static int fillColor;
    public static int highlightColor;
    public static int borderColor;
    public static int backgroundColor;
    public static short[] segmentX;
    public static Image flashImage;
    public static int flashY;
    public static int flashX;
    public static int flashTimer;
    public static int flashDuration;
    public static int flashSkipCount;
    /**
     * Argument buffer for formatted strings.
     */
    public static String[] argBuffer;
    public static String buildLabel;
    public static String[] optionOnLabels;
    public static String[] optionOffLabels;
    public static String[] mainMenuItems;
    public static String[] languageNames;
    public static byte[] langData;
    public static int indexA;
    public static int helpCount;
    public static byte[] hintFlags;
    public static String[] circuitMenuNames;
    public static byte[] circuitMenuStates;
    public static String[] boxerMenuNames;
    public static byte[] boxerMenuStates;
    public static String[] submenuItems;
    public static byte[] submenuFlags;
    public static String[] helpLabels;
    public static byte[] helpFlags;
    public static String[] levelNames;
    public static byte[] recordsData;
    public static String[] alertLabels;
    public static byte[] tipsData;
    public static String[] tipsLines;
    public static String[] pauseItems;
    public static String loadingLabel;
    public static String missingText;
    public static String baseTitle;
    public static String pendingText;
    public static String[] dialogLines;
    public static Hashtable nameIds;
    public static int elapsedTicks;
    public static int animTime;
    public static int refereeCount;
    public static short[] markerSprite;
    public static short[] gateSprite;
    public static short[] countDigitsA;
    public static short[] countDigitsB;
    public static Image[] images;
    public static int bandHeight;
    public static int bandMargin;
    public static boolean firePressed;
    public static boolean fireHeld;
    public static short hitsLeft;
    public static short entryCount;
    public static byte activeSide;
    public static boolean moved;
    public static byte activeMode;
    public static int[][] entries;
    public static byte[] bodiesPerCount;
    public static final int[] bodyState;
    public static int bodyStateUsed;
    public static String[] circuitNames;
    public static short[][] circuitData;
    public static String[][] boxerTable;
    public static byte[][][] circuitBytes;
    public static byte cameraPhase;
    public static short posX;
    public static short posY;
    public static short curX;
    public static short curY;
    public static short targetX;
    public static short targetY;
    public static short shakeX;
    public static short shakeY;
    public static int elapsed;
    public static boolean resumePending;
    public static short[] frameData;
    public static short[][] shapes;
    public static short[][] spriteSets;
    public static short[] cacheInfo;
    public static final int[] lookImageBases;
    public static final int[] frameSequence;
    public static int activeLook;
	public static final int SPRITE_SPRITESET   = 0;
	public static final int SPRITE_MAINCACHE   = 1;
	public static final int SPRITE_FRAMECOUNT  = 2;
	public static final int SPRITE_FRAMEHEIGHT = 3;
	public static final int SPRITE_FRAMEWIDTH  = 4;
	public static final int SPRITE_DELAY       = 5;
	public static final int SPRITE_FRAME       = 6;
	public static final int SPRITE_TIME        = 7;
	public static final int SPRITE_ANIMOVER    = 8;
	public static final int SPRITE_DATASIZE    = 9;
	public static final int ANIMFRAME_IMGIDX      = 0;
	public static final int ANIMFRAME_SPRITEIDX   = 1;
	/**
	 * The cache index comes last, at offset 6, after the box offset, not in field order.
	 */
	public static final int ANIMFRAME_CACHEIDX    = 6;
	public static final int ANIMFRAME_POINTS      = 2;
	public static final int ANIMFRAME_OFFSETX     = 3;
	public static final int ANIMFRAME_OFFSETY     = 4;
	public static final int ANIMFRAME_BOX_OFFSETY = 5;
	public static final int ANIMFRAME_INFOSIZE    = 7;
	public static final int CACHE_ENTRY_SIZE = 3;
	public static final int CACHE_SIZE = 3;
    /**
     * Milliseconds the fighters stay frozen after a counter punch (setPendingWait).
     */
    public static int hitStop;
    /**
     * Set when the player punches during the opponent's count (setFlagged).
     */
    public static boolean foulFlagged;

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
        packOffsets = null;
        packIds = null;
        currentPackId = 2;
        packPosition = 0;
        loadingBatch = true;
        loadedCount = 0;
        resourceLock = new Object();
        screenLocked = false;
        (new byte[1])[0] = 0;
        imageCache = null;
        paletteBackup = new byte[1024];
        levelLoading = false;
        careerCircuit = -1;
        ladderBout = 0;
        counters = new int[5];
        careerHighScores = new int[32][5];
        fightHighScores = new int[25][5];
        updateLock = new Object();
        seed = -1L;
        selected = -1;
        drawingSprite = false;
        tempBox = new short[4];
        baseHeights = new int[]{33, 21};
        heightOffsets = new int[]{0, 9};
        changedLayer = 0;
        crowdTimers = new int[2];
        frameIndex = new int[2];
        colorPairs = new int[][]{{2998271, 1599625}, {16448250, 7895160}, {16771842, 13466114}, {16534604, 7603204}};
        animData = new byte[][]{{3, 1, 0, 3}, {0, 1, 0, 1}, {0, 1, 0, 1}, {3, 1, 3, 1}, {3, 0, 3, 0}, {3, 3, 3, 3},
                {0, 0, 0, 0}, {1, 1, 1, 1}, {2, 2, 2, 2}};
        // Number of resources of each type, matched index for index with fileExtensions. Types
        // with a null extension have a count of 0.
        sectionSizes = new int[]{0, 98, 5, 0, 0, 13, 15, 0, 0, 0, 0, 0, 0};
        imageFlags = new byte[]{0, 2, 6, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96,
                96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96,
                96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 6, 6, 38, 2, 2, 2, 2, 2, 2, 2, 2, 34,
                34, 64, 64, 64, 64, 64, 64, 64, 64, 64, 68, 64, 64, 34, 34, 2, 34, 2, 34, 2, 0, 2, 2, 2, 2, 0, 64, 64,
                64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 0, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64};
        clipRect = new short[4];
        textBuffer = new StringBuffer(256);
        opponentLook = 0;
        bannerSprite = new short[6];
        lapOptions = new byte[]{2, 3, 5};
        particleData = new int[32];
        particleCount = 0;
        columnData = new int[176];
        columnCount = 0;
        idleAtStart = false;
        finishedLap = false;
        leftKey = 0;
        rightKey = 1;
        modeAuto = 2;
        STYLE_A = rightKey;
        STYLE_B = leftKey;
        counterWidth = 0;
        clockDigits = new short[5];
        counterDigits = new short[5];
        leftFrames = new short[SPRITE_DATASIZE];
        frameOffsets = new short[SPRITE_DATASIZE];
        segmentX = new short[3];
        flashImage = null;
        flashSkipCount = 0;
        argBuffer = new String[9];
        buildLabel = null;
        languageNames = new String[]{"ENGLISH", "RUSSIAN", "ITALIANO"};
        submenuItems = null;
        submenuFlags = null;
        helpLabels = null;
        helpFlags = null;
        dialogLines = null;
        markerSprite = new short[SPRITE_DATASIZE];
        gateSprite = new short[SPRITE_DATASIZE];
        countDigitsA = new short[5];
        countDigitsB = new short[5];
        images = new Image[2];
        entries = new int[15][3];
        bodiesPerCount = new byte[]{6, 4, 8, 10, 7, 9, 9, 5, 8, 6, 12};
        bodyState = new int[96];
        bodyStateUsed = 0;
        lookImageBases = new int[]{54, 58, 62};
        // Frame order for a looping animation: two passes over frames 0 to 2, then frame 3.
        frameSequence = new int[]{0, 1, 2, 0, 1, 2, 3};
        activeLook = 0;
    }

    /**
     * Keeps the engine and caches the screen size, centre and bounds in static fields. The canvas
     * must be built before any drawing code reads those statics.
     */
    public GameCanvas(GameEngine engine) {
        this.engine = engine;
        screenWidth = this.getWidth();
        // This call goes to the override below, so screenHeight is always 208 whatever the real
        // display height is.
        screenHeight = this.getHeight();
        screenCenterX = screenWidth >> 1;
        screenCenterY = screenHeight >> 1;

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
        this.font = Font.getFont(0, 1, 0);
        // The returned font is thrown away.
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
                // When the last frame time is later than GameEngine.transitionEndTime, the engine's
                // input lock is cleared.
                if (lastFrameTime > GameEngine.transitionEndTime) {
                    GameEngine.inTransition = false;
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
                if ((this.viewMode == 2 || this.viewMode == 3) && elapsed < 10L) {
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
                if (this.viewMode == 2 && gameState == 3) {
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
     * Moves the current screen forward by one frame. The screen is chosen by viewMode: 1 is
     * loading, 2 is gameplay, 3 runs animations, and 6 runs the flash sequence.
     */
    private void updateState() {
        if (this.viewMode == 1) {
            // Loading moves ahead one step each time the counter passes that step's delay. Each
            // tick sleeps 50 ms, so a delay of d lasts about (d+1)*50 ms. When the last step is
            // reached the engine moves to its next state.
            if (stepIndex < stepDelays.length - 1) {
                try {
                    Thread.sleep(50);
                } catch (Exception ign) {

                }
                stepTicks++;
                if (stepTicks > stepDelays[stepIndex]) {
                    stepTicks = 0;
                    if (stepIndex < stepDelays.length - 1) {
                        stepIndex++;
                        if (stepIndex >= stepDelays.length - 1) {
                            this.engine.finishTitleScreen();
                            repaint();
                            serviceRepaints();
                            return;
                        }
                    }
                }
            }
        } else if (this.viewMode == 2 || this.viewMode == 3 || this.viewMode == 6) {
            if (this.viewMode == 2)
            {
                runFrame();
                this.checkTimeout();

            } else if (this.viewMode == 6) {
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
     * switches to screen 25. Otherwise, when there is pending text, it saves the current view mode
     * in savedViewMode and moves to state 8, which shows that text. State 8 is left alone so the
     * saved state is not overwritten.
     */
    private void handleResetRequest() {
        hidden = false;
        keysPressed = 0;
        keysHeld = 0;
        keysReleased = 0;
        if (this.viewMode == 8) {
            return;
        }

        GameEngine.stopSound();
        if (this.viewMode == 2) {
            this.engine.setState(25);
        } else if (pendingText != null) {
            keysPressed = 0;
            keysHeld = 0;
            keysReleased = 0;
            savedViewMode = this.viewMode;
            this.viewMode = 8;
        }
    }

    private void replayMenuSound() {
        if (GameEngine.optionFlags[0] && this.viewMode == 1) {
            // Plays effect 131074 again when sound is on and the view is in mode 1.
            GameEngine.playEffect(131074);
        }
    }

    /**
     * Switches to screen 25 when a single frame took longer than the engine's time limit. A limit
     * of 0 or less turns this off.
     */
    private void checkTimeout() {
        if (GameEngine.tickPauseMs > 0 && deltaTime > GameEngine.tickPauseMs) {
            hidden = false;
            this.engine.setState(25);
        }
    }

    private static void drawPendingText(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(423618);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setFont(smallFont);
        graphics.setColor(11983344);
        // The first call only wraps the text and draws nothing; the lines appear from the next
        // paint onward. Setting pendingLines to null forces the text to wrap again.
        if (pendingLines == null) {
            pendingLines = wrapText(pendingText, screenWidth - 12, smallFont);
        } else {
            // Lines start above the centre, at lineHeight times (count - 1), and go down from
            // there. Anchor 17 is HCENTER|TOP.
            int y = (screenHeight >> 1) - lineHeight * (pendingLines.length - 1);
            for (int i = 0; i < pendingLines.length; ++i, y += lineHeight) {
                graphics.drawString(pendingLines[i], screenCenterX, y, 17);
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
        if (this.overlayMode) {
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
        if (isInputReady() && !this.overlayMode && GameEngine.activeOverlay != null) {
            this.dirtyFlags |= flag;
            Sprite.update(GameEngine.activeOverlay, deltaTime);
        }
        // background scrolling
        if (GameEngine.app.screenState != 100 && GameEngine.app.screenState != -4 && !this.overlayMode && GameEngine.headerScrollOffset > -1) {
            this.dirtyFlags |= 8;
            Object scrollSource = null;
            final Image  image;
            int          sx;
            if (GameEngine.headerImageId > -1) {
                image = getCachedImage(GameEngine.headerImageId, 0);
                // The width is read and then thrown away.
                image.getWidth();
            }
            // Scroll speed is 220*dt/8192 pixels. Example: a 200 ms frame gives 44000>>13 = 5
            // pixels. Frames shorter than 38 ms give 0, so the background does not move at high
            // frame rates.
            sx = (220 * deltaTime);
            sx = sx >> 13;
            // Wraps the scroll position into the range 0 to 220, the width of one background tile.
            for (GameEngine.headerScrollOffset += sx; GameEngine.headerScrollOffset > 220; GameEngine.headerScrollOffset -= 220) {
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
        keysPressed = 0;
        keysHeld = 0;
        keysReleased = 0;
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
            if (this.viewMode == 8)
                drawPendingText(g);
            // Black out the top line, then restore the full clip.
            g.setClip(0, 0, screenWidth, 1);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, 1);
            g.setClip(0, 0, screenWidth, screenHeight);
        } catch(Exception e) {}
    }

    public final void paintScreen(Graphics g) {
	try {
	    if (font == null)
		loadFonts(g);
	    if (viewMode == 2) {
		g.setClip(0, 0, screenWidth, screenHeight);
		paintBackground(g);
	    } else if (viewMode == 1) {
		paintMenu(g);
		return;
	    } else if (viewMode == 7) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);

		if (splashImage == null)
		    splashImage = loadImage(2, 0);
		if (splashImage != null) {
		    splashImage.getWidth();
		    int height = splashImage.getHeight();
		    // Vertical midpoint between the image's lower edge (centred) and the screen bottom,
		    // plus 2; e.g. a 320-high screen and 100-high image give 212, so the image centre is
		    // drawn at 106 and the progress bar at 212.
		    int barY = (screenHeight + height >> 1) + 2;
		    g.drawImage(splashImage, screenCenterX, barY >> 1, 3);
		    g.setColor(0);
		    GameEngine.drawProgressBar(g, 10, barY, screenWidth - 20, 5,
			    GameEngine.loadProgress * (screenWidth - 20) / GameEngine.progressLimit,
			    GameEngine.loadProgress + "%");
		}
		// Dropping the splash once loading reaches 100 lets it be collected before play; it is
		// reloaded if this mode is shown again.
		if (GameEngine.loadProgress == 100)
		    splashImage = null;
		return;
	    } else if (viewMode == 4) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);

		if (splashImage == null)
		    splashImage = loadImage(2, 0);
		if (splashImage != null) {
		    splashImage.getWidth();
		    int height = splashImage.getHeight();
		    int barY = (screenHeight + height >> 1) + 2;
		    g.drawImage(splashImage, screenCenterX, barY >> 1, 3);
		    GameEngine.drawProgressBar(g, 10, barY, screenWidth - 20, 5,
			    GameEngine.progressValue * (screenWidth - 20) / GameEngine.progressTotal, "");
		}
		return;
	    } else if (viewMode == 3) {
		paintGame(g);
	    } else if (viewMode == 6) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		try {
		    drawFlash(g);
		} catch (Exception excep) {
		}
	    }
	    g.setClip(0, 0, screenWidth, screenHeight);
	    int x1 = 0;
	    int x2 = screenWidth - x1;
	    // The soft key bar is 18 pixels high at the bottom of the screen.
	    int y = screenHeight - 18 - 0;
	    // In engine state 24 the bar slides off the bottom: after 20 frames y grows by one per
	    // frame until it passes screenHeight, after which the bar is no longer drawn.
	    if (engine.screenState == 24) {
		y = screenHeight - 18 - 0;
		if (barSlide > 20)
		    y += barSlide - 20;
		if (y <= screenHeight) {
		    barSlide++;
		    hudDirtyMask |= 0b11100000;
		}
	    }
	    if (y < screenHeight) {
		g.setClip(x1, y, x2, 18);

		Object bg = null;
		Object bg1 = null;

		String left = leftLabel;
		String right = bottomText;
		if ((left != null && !left.equals(""))
			|| (right != null && !right.equals(""))) {
		    g.setColor(0xFFAA00);
		    g.fillRect(0, y + 1, screenWidth, 18);
		}

		if (left != null) {
		    g.setFont(barFont);
		    g.setColor(0);
		    // Each label is drawn twice, black offset by one pixel then white, to give a drop
		    // shadow; the text is vertically centred in the 18-pixel bar.
		    g.drawString(left, x1 + 4,
			    (y + 1) + (18 - lineHeight >> 1) + 1, 20);
		    g.setColor(0xFFFFFF);
		    g.drawString(left, x1 + 3,
			    (y + 1) + (18 - lineHeight >> 1), 20);
		}
		if (right != null) {
		    g.setFont(barFont);
		    g.setColor(0);
		    // Anchor 24 is TOP|RIGHT, so the right label is aligned to the right edge minus 3
		    // pixels.
		    g.drawString(right, x1 + x2 - 3 + 1,
			    (y + 1) + (18 - lineHeight >> 1) + 1, 24);
		    g.setColor(0xFFFFFF);
		    g.drawString(right, x1 + x2 - 3,
			    (y + 1) + (18 - lineHeight >> 1), 24);
		}
	    }
	} catch (NullPointerException exception) {
	    exception.printStackTrace();
	}
    }

    public final void paintBackground(Graphics g) {
	try {
	    // States -1 and 20, or a suspended game, get a plain black screen instead of the game
	    // view.
	    if (!levelLoading && gameState != -1 && gameState != 20) {
		paintFight(g);
	    } else {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
	    }
	} catch (Exception excep) {
	}
    }

    public final void resetView() {
	paused = false;
	gameState = -1;
	viewMode = 3;
	dirtyFlags = 14;
	System.gc();
    }

    public final void hideNotify() {
	hidden = true;
	pause();
    }

    public final void showNotify() {
	resume();
    }

    // Returns whether any of the given keys was pressed and clears all pressed keys if so
    public static final boolean consumeKeys(int mask) {
	if ((keysPressed & mask) != 0) {
	    keysPressed = 0;
	    return true;
	}
	return false;
    }

    public final void keyPressed(int code) {
	if (levelLoading)
	    return;
	// Sub-state 12 ignores all keys while in play mode.
	if (viewMode == 2 && (gameMode == 12))
	    return;
	// This must run before the checks below: it records '#', '*' and '1' in the key masks even
	// when the key is then ignored.
	final int key = getKeyCodeNo(code);
	if (GameEngine.inTransition)
	    return;
	if (viewMode == 4) {
	    return;
	}

	if (viewMode == 7) {
	    return;
	}

	// Digits 0 and 2 to 9 are ignored entirely; '1' has already been turned into 0 by getKeyCodeNo
	// and reached bit 6 there.
	if ((key >= 50 && key <= 57) || key == 48) {// 0-9
	    return;
	}
	if (viewMode == 2) {// playing game

	    if (!paused) {
		synchronized (updateLock) {
		    int keyCode = key;
		    try {
			// getGameAction may throw for codes the device does not map; the raw code is then
			// used.
			keyCode = getGameAction(key);
		    } catch (final Exception ex) {
		    }
		    switch (keyCode) {
		    case Canvas.UP:
			keysPressed |= 1;
			keysHeld |= 1;
			break;
		    case Canvas.LEFT:
			keysPressed |= 4;
			keysHeld |= 4;
			break;
		    case Canvas.RIGHT:
			keysPressed |= 8;
			keysHeld |= 8;
			break;
		    case Canvas.DOWN:
			keysPressed |= 2;
			keysHeld |= 2;
			break;
		    case Canvas.FIRE:
			keysPressed |= 16;
			keysHeld |= 16;
			break;
		    }
		    // Never true here, since digits returned above; the bit layout is kept in step with
		    // keyReleased.
		    if ((key >= 48 && key <= 57)) {
			// digit keys use bits 5 to 14
			final int firstDigitBit = 5;
			final int digit = key - 48;
			keysPressed |= 1 << (firstDigitBit + digit);
			keysHeld |= 1 << (firstDigitBit + digit);
			return;
		    }
		    switch (key) {
		    case -7:
		    case -6:
			handleKey(key);
			break;
		    case 35:// '#'
			keysPressed |= 0x8000;
			keysHeld |= 0x8000;
			break;
		    case 42:// '*'
			keysPressed |= 0x10000;
			keysHeld |= 0x10000;
			break;
		    }
		}
	    }
	} else if (viewMode == 3) {
	    handleKey(key);
	} else if (viewMode == 8) {
	    viewMode = savedViewMode;
	    resume();
	    replayMenuSound();
	}
    }

    /**
     * Maps '#' to bit 15, '*' to bit 16 and '1' to bit 6 in both masks and returns 0 for them so
     * no game action is derived from them.
     */
    public final int getKeyCodeNo(final int code) {
	int keyCode = code;
	switch (code) {
	case 35:// '#'
	    keysPressed |= 0x8000;
	    keysHeld |= 0x8000;
	    keyCode = 0;
	    break;
	case 42:// '*'
	    keysPressed |= 0x10000;
	    keysHeld |= 0x10000;
	    keyCode = 0;
	    break;
	case 49:// '1'
	    keysPressed |= 64;
	    keysHeld |= 64;
	    keyCode = 0;
	    break;
	}
	return keyCode;
    }

    public final void keyReleased(int code) {
	if ((code >= 50 && code <= 57) || code == 48) {// 0-9

	    return;
	}
	if (viewMode == 2) {// playing game
	    synchronized (updateLock) {
		final int key = getKeyCodeNo(code);
		int keyCode = key;
		try {
		    keyCode = getGameAction(key);
		} catch (final Exception ex) {
		}
		switch (keyCode) {
		case Canvas.UP:
		    keysReleased |= 1;
		    // Releasing a key clears only its held bit; pressed and released bits stay set until
		    // consumed.
		    keysHeld &= ~(1 << 0);
		    break;
		case Canvas.LEFT:
		    keysReleased |= 4;
		    keysHeld &= ~(1 << 2);
		    break;
		case Canvas.RIGHT:
		    keysReleased |= 8;
		    keysHeld &= ~(1 << 3);
		    break;
		case Canvas.DOWN:
		    keysReleased |= 2;
		    keysHeld &= ~(1 << 1);
		    break;
		case Canvas.FIRE:
		    keysReleased |= 16;
		    keysHeld &= ~(1 << 4);
		    break;
		}
		if ((key >= 48 && key <= 57)) {
		    // digit keys use bits 5 to 14
		    final int firstDigitBit = 5;
		    final int digit = key - 48;
		    keysReleased |= 1 << (firstDigitBit + digit);
		    keysHeld &= ~(1 << (firstDigitBit + digit));
		    return;
		}
		switch (key) {
		case 35:// '#'
		    keysReleased |= 0x8000;
		    keysHeld &= ~(1 << 15);
		    break;
		case 42:// '*'
		    keysReleased |= 0x10000;
		    keysHeld &= ~(1 << 16);
		    break;
		}
	    }

	}
    }

    public final void keyRepeated(int key) {
    }

    public final void showMainMenu() {
	clearSoftKeys();
	for (int i = 0; i < slotCount; i++) {
	    if (GameEngine.bypassIntro) {
		stepDelays[i] = 1;
	    } else {
		// Non-uniform slots get 35 divided by their position: 35, 17, 11, ...
		stepDelays[i] = 35 / (i + 1);
	    }
	}

	if (GameEngine.optionFlags[0])
	    GameEngine.playEffect(131074);

	viewMode = 1;
    }

    public final void showFlash() {
	viewMode = 6;
	clearSoftKeys();

	if (GameEngine.optionFlags[0])
	    GameEngine.playEffect(131073);
    }

    public final void paintMenu(final Graphics g) {
	if (viewMode == 1) {
	    // Main menu
	    g.setColor(0x01345F);
	    g.fillRect(0, 0, screenWidth, screenHeight);

	    if (GameEngine.titleImageId > -1)
		g.drawImage(getCachedImage(GameEngine.titleImageId, 0), screenCenterX,
			screenCenterY + 0, 3);
	    if (GameEngine.demoActive) {
		g.setColor(16777215);
		g.drawString(getString(320), screenCenterX, screenHeight * 3 / 4 + 0,
			17);
	    }

	    return;
	}
	// dirtyFlags bits: 8 redraws the top bar, 2 the full background, 4 the list box; all are
	// cleared after painting.
	if (!overlayMode && (dirtyFlags & 8) != 0) {
	    // draw top bar
	    g.setColor(0x0676C2);
	    g.fillRect(0, 0, screenWidth, boxTop);
	    if (GameEngine.app.screenState != 100
		    && GameEngine.app.screenState != -4) {
		int x1 = 0;
		Image headerImage = null;
		if (GameEngine.headerImageId > -1) {
		    headerImage = getCachedImage(GameEngine.headerImageId, 0);
		    x1 = headerImage.getWidth() >> 1;
		}
		int y1 = (boxTop - 30 >> 1);
		g.setColor(0xFFAA00);
		g.fillRect(x1, y1, screenWidth - x1, 2);// line top
		g.fillRect(x1, y1 + 28, screenWidth - x1, 2);// line bottom

		// images scrolling along the bar
		if (GameEngine.headerScrollOffset > -1) {
		    for (int i = 0; i < 4; i++) {
			int imageId = 71 + i;
			int trackPos = GameEngine.headerScrollOffset + i * 55;
			// Images cycle across a 220-pixel track spaced 55 apart, so the four fill the track
			// evenly.
			while (trackPos > 220)
			    trackPos -= 220;
			int x2 = screenWidth + 27 - trackPos;
			Image scrollImage = getCachedImage(imageId, 0);
			if (x2 > x1)
			    g.drawImage(scrollImage, x2, y1 + 28, 0x21);
		    }
		}
		if (GameEngine.headerImageId > -1) {
		    g.drawImage(headerImage, 0, 0, 20);
		}
	    }
	}

	if ((dirtyFlags & 2) != 0) {
	    if (overlayMode) {
		dirtyFlags |= 4;
		fullRedraw = true;
		paintBackground(g);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		// Every second row is blacked out to dim the game view behind the box.
		for (int y = 1; y < screenHeight; y += 2) {
		    g.drawLine(0, y, screenWidth, y);
		}

	    } else {
		g.setColor(0x0676C2);
		g.fillRect(0, boxTop, screenWidth, screenHeight - boxTop);
	    }
	}

	if ((dirtyFlags & 4) != 0 && overlayMode) {
	    // box background
	    g.setColor(0x01345F);
	    g.fillRect(0, boxTop, boxWidth, boxHeight);
	    // orange lines above and below the box
	    g.setColor(0xFFAA00);
	    g.fillRect(0, boxTop - 2, boxWidth, 2);
	    g.fillRect(0, boxTop + boxHeight, boxWidth, 2);
	}
	dirtyFlags = 0;
    }

    public final void paintGame(final Graphics g) {
	int x1 = 0;
	int y1 = 0;

	g.setClip(0, 0, screenWidth, screenHeight);

	paintMenu(g);
	// A dirty mask of exactly 8 means only the top bar changed, so the list is not redrawn.
	if (listShown && dirtyFlags != 8) {
	    drawMenu(g);
	}
    }

    public final void handleKey(final int key) {
	int unusedIndex = 0;
	if (engine.screenState == 45) {
	    return;
	}
	if (viewMode == 1) // main menu
	{
	    return;
	}
	boolean load = true;
	int action = key;
	try {
	    action = getGameAction(key);
	} catch (final Exception ex) {
	}

	load = navigate(key, action);
	if (load) {
	    // trigger repaint to draw new position
	    if (overlayMode) {
		dirtyFlags |= 4;
	    } else {
		dirtyFlags |= 2;
	    }
	    repaint();
	}
    }

    public final boolean isInputReady() {
	if (listShown && !textMode) {
	    return true;
	}
	return false;
    }

    // Show Dialog
    public final void showMessage(final String title, final String message) {
	// Text width leaves the padding on both sides, 6 pixels more and 15 for the scroll indicator.
	showList(title, wrapText(message, screenWidth - (padding + 3 << 1) - 15, smallFont),
		true, false);
	listShown = true;
	textMode = true;
	itemFlags = null;
    }

    public final void showList(final String title, final String[] items,
	    final boolean textOnly, final boolean animate) {
	showListFiltered(title, items, null, textOnly, animate);
    }

    // items whose flag has bit 2 set are hidden
    public final void showListFiltered(final String title,
	    final String[] items, final byte[] flags, final boolean textOnly,
	    final boolean animate) {
	final int itemHeight = lineHeight + 3;

	titleHeight = 0;
	titleLines = null;

	if (title != null) {

	    Image image = null;
	    int unusedHeight = 0;

	    final int w = screenWidth;
	    image = getCachedImage(69, 0);
	    final int itemWidth = w - (image.getWidth() << 1);
	    final int cacheHeight = image.getHeight();
	    titleLines = wrapText(title, itemWidth, smallFont);
	    titleHeight = titleLines.length * itemHeight;
	    // The title is at least as high as the header image beside it, plus one pixel.
	    if (cacheHeight > titleHeight) {
		titleHeight = cacheHeight;
	    }
	    titleHeight++;
	}

	this.items = items;
	this.itemFlags = flags;
	listShown = true;
	textMode = textOnly;

	int varHeight = boxHeight - 6;
	if (titleHeight > 0) {
	    varHeight -= titleHeight + 3;
	}

	visibleRows = varHeight / itemHeight + 0;
	final int total = this.items.length;
	int numVisible = 0;
	if (this.itemFlags == null) {
	    numVisible = total;
	} else {
	    // Items with flag bit 2 set are counted as hidden and excluded from the visible count.
	    for (int i = total - 1; i >= 0; --i) {
		if ((this.itemFlags[i] & 2) == 0) {
		    ++numVisible;
		}
	    }
	}
	hiddenCount = (byte) (total - numVisible);
	// When not all visible items fit, the height of the scroll arrow plus one is reserved and the
	// row count recomputed.
	if (visibleRows < total - hiddenCount) {
	    // leave room for the scroll indicator
	    visibleRows = (varHeight - (scrollUpImage.getHeight() + 1))
		    / itemHeight + 0;
	}
	lastPageSize = pageSize = visibleRows;

	if (animate) {
	    // Animation values are fixed point; screenWidth shifted by 10 is the start offset so each
	    // item slides in from the right. timers holds 20 items, so longer lists overflow it.
	    long width = screenWidth << 0xa;
	    int duration = 0;
	    for (int i = items.length - 1; i > -1; --i) {
		timers[i * 3 + 2] = 0;
		long p = smallFont.stringWidth(items[i]) / 3;
		p += screenCenterX;
		p <<= 0x14;
		final long velocity = p / width;
		timers[i * 3 + 1] = (int) -width;
		timers[i * 3 + 0] = (int) velocity;
	    }
	}
    }

    public final void setLayout(final boolean boxMode) {
	this.overlayMode = boxMode;
	selectedIndex = 0;

	firstVisible = 0;
	if (itemFlags != null) {
	    // skip leading hidden items
	    while ((itemFlags[selectedIndex] & 2) != 0) {
		firstVisible = ++selectedIndex;
	    }
	}

	padding = 3;
	boxTop = 3;
	boxWidth = screenWidth;
	if (boxMode) {
	    // The box covers the middle half of the screen: top at a quarter, height a half.
	    boxTop = (screenHeight >> 2) - 0;
	    boxHeight = (screenHeight >> 1) + 0;
	} else {
	    if (GameEngine.headerImageId > -1) {
		boxTop = getCachedImage(GameEngine.headerImageId, 0).getHeight() + 0;
	    } else {
		boxTop = 30;
	    }
	    // In list layout the box fills from the header to just above the 18-pixel soft key bar.
	    boxHeight = screenHeight - boxTop - 18;
	}
	dirtyFlags |= 2;
    }

    public final String getSelectedItem() {
	return items[selectedIndex];
    }

    /**
     * Moves the selection or scrolls the text of the current list.
     * 
     * @return whether the list has to be repainted
     */
    public final boolean navigate(int key, int action) {
	boolean load = true;
	int special = 0;
	final int maxdr = visibleRows;
	final int oldidx = selectedIndex;
	int newIndex = selectedIndex;
	// Any navigation consumes pending key presses and releases.
	keysPressed = 0;
	keysReleased = 0;

	switch (key) {
	case -7:
	case -6:
	    special = 1;
	    break;
	}
	switch (action) {
	case Canvas.UP:
	    if (textMode) {
		firstVisible--;
		if (firstVisible < 0) {
		    firstVisible = 0;
		}
	    } else {
		// Moving up from the first item wraps to the last and shows the final page.
		if (newIndex == 0) {
		    newIndex = this.items.length;
		    if (this.items.length > pageSize) {
			firstVisible = this.items.length - pageSize;
		    }
		}
		do {
		    --newIndex;
		    if (newIndex <= 0) {
			break;
		    }
		} while (itemFlags != null && (itemFlags[newIndex] & 2) != 0);
		if (newIndex < 0 || itemFlags != null && (itemFlags[newIndex] & 2) != 0) {
		    newIndex = selectedIndex;
		} else {
		    selectedIndex = newIndex;
		}

		if (firstVisible > selectedIndex) {
		    firstVisible = selectedIndex;
		}
	    }
	    break;
	case Canvas.DOWN:
	    if (textMode) {
		firstVisible++;
		// Text scrolling stops once the last line is on the last visible row.
		if (firstVisible >= items.length - maxdr + 1) {
		    firstVisible--;
		}
	    } else {
		final int ni = items.length;
		// Moving down from the last item wraps to the first; if no later item is visible the
		// search restarts at the top.
		if (newIndex == ni - 1) {
		    newIndex = -1;
		    firstVisible = 0;
		}

		do {
		    newIndex++;
		} while (newIndex < ni - 1 && itemFlags != null
			&& (itemFlags[newIndex] & 2) != 0);
		if (newIndex >= ni || itemFlags != null && (itemFlags[newIndex] & 2) != 0) {
		    newIndex = -1;
		    do {
			newIndex++;
		    } while (newIndex < ni - 1 && itemFlags != null
			    && (itemFlags[newIndex] & 2) != 0);
		    firstVisible = 0;
		    selectedIndex = newIndex;
		} else {
		    selectedIndex = newIndex;
		}

		// scroll down until the selected item is on the page
		int b = 0;
		// Counts pageSize visible items from firstVisible; while the selection lies beyond them,
		// the window moves one item down.
		while (true) {
		    int a = 0;
		    b = firstVisible;
		    while (b < ni && a < pageSize) {
			if (itemFlags == null || (itemFlags[b] & 2) == 0) {
			    ++a;
			}
			++b;
		    }
		    if (b <= selectedIndex) {
			firstVisible++;
		    } else {
			break;
		    }
		}
	    }
	    break;
	case Canvas.FIRE:
	    special = 1;
	    // Bit 17 reports fire on a list to the game loop.
	    keysPressed |= 1 << 17;
	    keysHeld |= 1 << 17;
	    load = false;
	    break;
	default:
	    load = false;
	    break;
	}
	// animation
	if (oldidx != newIndex) {

	    if (timers[oldidx * 3 + 0] > 0) {
		final long time = timers[oldidx * 3 + 0];
		final long v = timers[oldidx * 3 + 1];
		final long s = timers[oldidx * 3 + 2];
		// Position of the old item's animation at its current time, using s = v*t + a*t*t/2 with t
		// in milliseconds; it is then reversed to slide back out.
		final long old = time * (time * s / 1000) / 2000 + (time * v / 1000);
		long duration = screenWidth << 0xa;
		if (old < 0) {
		    duration = -(screenWidth << 0xa);
		}
		final long velocity = (old << 0xa) / duration;
		timers[oldidx * 3 + 1] = (int) duration;
		timers[oldidx * 3 + 0] = (int) velocity;
		timers[oldidx * 3 + 2] = 0;
	    }
	    // The newly selected item starts a 500 ms slide with strong deceleration.
	    timers[newIndex * 3 + 0] = 500;
	    timers[newIndex * 3 + 1] = screenWidth << 0xb;
	    timers[newIndex * 3 + 2] = -((screenWidth << 0xb) << 2);
	    int flag = 2;
	    if (overlayMode) {
		flag = 4;
	    }
	    dirtyFlags |= flag;
	}
	// Soft keys and fire go to onMenuKey, and the list is not repainted here.
	if (special != 0) {
	    engine.handleKey(key);
	    load = false;
	}
	return load;
    }

    public final void initMenu() {
	lineHeight = smallFont.getHeight() - 0;
	setLayout(false);
	barFont = smallFont;
	this.scrollUpImage = getImage(66);
	releaseResource(1, 66);
	scrollDownImage = getImage(67);
	releaseResource(1, 67);
    }

    public static final Image getImage(int imageId) {
        if (imageId == -1) {
            return null;
        }
        // The low 16 bits carry the image id and the high bits the palette id; for example
        // 0x00030007 loads image 7 with palette 3.
        return loadImage(imageId & 0xFFFF, imageId >> 16);
    }

    public static final Image loadImage(int imageId, int paletteId) {
        if (imageId == -1) {
            return null;
        }
        if (cache[1][imageId] == null) {
            preloadResource(1, imageId);
        }
        Image image;
        // Flag 32 marks images cached as raw bytes rather than decoded, so a palette can be
        // swapped into the data before each decode.
        if ((resourceFlags[resourceOffsets[1] + imageId] & 32) != 0) {
            byte[] originalData = (byte[]) cache[1][imageId];
            byte[] savedData = null;
            int paletteLength = 0;
            if (paletteId != 0) {
                // temporarily swap in the palette stored at byte 41
                byte[] paletteData = getResourceBytes(6, paletteId);
                paletteLength = paletteData.length;
                savedData = new byte[paletteLength];
                // The bytes replaced by the palette are saved first and copied back after
                // decoding, so the cached data stays unchanged for the next caller.
                System.arraycopy(originalData, 41, savedData, 0, paletteLength);
                System.arraycopy(paletteData, 0, originalData, 41, paletteLength);
            }
            image = Image.createImage(originalData, 0, originalData.length);
            if (paletteId != 0) {
                System.arraycopy(savedData, 0, originalData, 41, paletteLength);
            }
        } else {
            image = (Image) cache[1][imageId];
        }
        return image;
    }

    public static final byte[] getResourceBytes(int type, int index) {
        if (cache[type][index] == null) {
            preloadResource(type, index);
        }
        return (byte[]) cache[type][index];
    }

    public static final DataInputStream getResourceDataStream(int type, int index) {
        return new DataInputStream(openResource(type, index));
    }

    public static final InputStream openResource(int type, int index) {
        InputStream inputStream;
        byte resourceFlag;
        // A resource already cached (flag 8) is served from memory; otherwise flag 2 means a
        // standalone file named by index and type suffix, and flag 64 means a slice of a numbered
        // .rpk pack.
        if (((resourceFlag = resourceFlags[resourceOffsets[type] + index]) & 8) == 0 && (resourceFlag & 2) != 0) {
            inputStream = ownerClass.getResourceAsStream(new StringBuffer().append("/").append(index).append(fileExtensions[type]).toString());
        } else if ((resourceFlag & 8) == 0 && (resourceFlag & 64) != 0) {
            inputStream = ownerClass.getResourceAsStream(new StringBuffer().append("/").append(packIds[type][index]).append(".rpk").toString());
            try {
                if (packOffsets[type][index] > 0) {
                    // Only the start is positioned here; the caller reads from that offset and
                    // must stop at the entry's length, because the stream runs on to the end of
                    // the pack.
                    inputStream.skip(packOffsets[type][index]);
                }
            } catch (Exception e) {
            }
        } else {
            inputStream = new ByteArrayInputStream(getResourceBytes(type, index));
        }
        return inputStream;
    }

    public static final void loadResourceIndex() throws IOException {
        InputStream inputStream = ownerClass.getResourceAsStream("/1.rpk");
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        packOffsets = new int[resourceCounts.length][];
        packIds = new byte[resourceCounts.length][];
        // Type 0 has no table; each later type starts with its entry count, followed by an offset
        // and a pack id per entry, stored from index 1 so index+1 can be read as the next entry's
        // offset.
        for (int i = 1; i < resourceCounts.length; i++) {
            int numEntries = dataInputStream.readInt();
            // One extra slot is allocated so packOffsets[type][index + 1] stays in bounds for the
            // last entry.
            packOffsets[i] = new int[numEntries + 1];
            packIds[i] = new byte[numEntries + 1];
            for (int i3 = 1; i3 <= numEntries; i3++) {
                packOffsets[i][i3] = dataInputStream.readInt();
                packIds[i][i3] = dataInputStream.readByte();
            }
        }
        dataInputStream.close();
    }

    public static final void loadResource(int type, int index) {
        try {
            int typeOffset = resourceOffsets[type];
            int flags = resourceFlags[typeOffset + index];
            if ((flags & 8) != 0) {
                return;
            }
            if ((flags & 64) != 0) {
                if (packOffsets == null) {
                    loadResourceIndex();
                }
                int rawOffset = packOffsets[type][index];
                // A negative offset marks an entry that starts at the beginning of its pack;
                // reading then starts at byte 0.
                int startOffset = rawOffset < 0 ? 0 : rawOffset;
                int endOffset = packOffsets[type][index + 1];
                // A fresh stream is needed when none is open, when the pack differs, or when the
                // target lies behind the current position, since the stream can only skip forward.
                if (resourceStream == null || currentPackId != packIds[type][index] || packPosition > startOffset) {
                    if (resourceStream != null) {
                        resourceStream.close();
                        resourceStream = null;
                    }
                    resourceStream = ownerClass.getResourceAsStream(new StringBuffer().append("/").append(packIds[type][index]).append(".rpk").toString());
                    packDataStream = new DataInputStream(resourceStream);
                    packPosition = packDataStream.skipBytes(startOffset);
                } else {
                    // the open pack can be reused by skipping forward
                    packPosition += packDataStream.skipBytes(startOffset - packPosition);
                }
                currentPackId = packIds[type][index];
                // A negative end offset holds the length itself, negated; a negative start means
                // the end offset already equals the length; otherwise the length is end minus
                // start, e.g. 1200 - 800 = 400 bytes.
                int length = endOffset < 0 ? -endOffset : rawOffset < 0 ? endOffset : endOffset - rawOffset;
                byte[] data = new byte[length];
                // A single read may return fewer bytes than asked, so the entry is read fully.
                packDataStream.readFully(data, 0, length);
                packPosition += length;
                // Unless loadingBatch is set, the pack is closed after each entry, so the next
                // load reopens it and skips from the start.
                if (!loadingBatch) {
                    try {
                        resourceStream.close();
                    } catch (IOException e) {
                    }
                    packDataStream = null;
                    resourceStream = null;
                }
                int cacheType = type;
                // Raw-byte images (flag 32) fall into the default branch so their bytes are cached
                // instead of a decoded Image; cacheType keeps the real type as the cache slot.
                if ((flags & 32) != 0) {
                    type = 0;
                }
                switch (type) {
                    case 1:
                        cache[type][index] = Image.createImage(data, 0, length);
                        break;
                    default:
                        cache[cacheType][index] = data;
                        break;
                }
                // Flag 8 records that the entry is now in the cache, so later calls return early.
                resourceFlags[typeOffset + index] = (byte)(resourceFlags[typeOffset + index] | 8);
            } else {
                throw new IOException(new StringBuffer().append("err res:").append(type).append(",").append(index).toString());
            }
        } catch (Exception e2) {
        }
    }

    public static final void preloadResource(int type, int index) {
        try {
            int typeOffset = resourceOffsets[type];
            int flags = resourceFlags[typeOffset + index];
            if ((flags & 8) != 0) {
                return;
            }
            // Standalone files are tried before packs; an entry with neither flag raises an error
            // that is swallowed below.
            if ((flags & 2) != 0) {
                StringBuffer stringBuffer = new StringBuffer(8);
                stringBuffer.append("/");
                stringBuffer.append(index);
                stringBuffer.append(fileExtensions[type]);
                int cacheType = type;
                if ((flags & 32) != 0) {
                    type = 0;
                }
                switch (type) {
                    default:
                        cache[cacheType][index] = readAllBytes(stringBuffer.toString());
                        break;
                    case 1:
                        cache[1][index] = Image.createImage(stringBuffer.toString());
                        break;
                }
            } else if ((flags & 64) != 0) {
                // loadResource sets flag 8 itself, and only once the entry is cached.
                loadResource(type, index);
                return;
            } else {
                throw new IOException(new StringBuffer().append("err res:").append(type).append(",").append(index).toString());
            }
            resourceFlags[typeOffset + index] = (byte)(resourceFlags[typeOffset + index] | 8);
        } catch (Exception e) {
        }
    }

    public static final byte[] readAllBytes(String name) throws IOException {
        // The 5120-byte buffer is only the read chunk size; resources of any length are gathered
        // in the output stream.
        byte[] array = new byte[5120];
        int length;
        InputStream inputStream = ownerClass.getResourceAsStream(name);
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int i = array.length;
        while ((length = dataInputStream.read(array, 0, i)) > 0) {
            byteArrayOutputStream.write(array, 0, length);
        }
        inputStream.close();
        array = byteArrayOutputStream.toByteArray();
        return array;
    }

    public static final boolean isResourceLoaded(int type, int id) {
        // Returns false instead of throwing when the type or id lies outside the cache tables or
        // nothing is stored.
        return !(cache == null || cache.length <= type || cache[type] == null || cache[type].length <= id || cache[type][id] == null);
    }

    public static final boolean unloadResource(int type, int index) {
        if (index == -1) {
            return false;
        }
        if (cache[type][index] != null) {
            int typeOffset = resourceOffsets[type];
            cache[type][index] = null;
            // Clearing flag 8 (mask -9) lets the next access load the resource again.
            resourceFlags[typeOffset + index] = (byte)(resourceFlags[typeOffset + index] & -9);
            return true;
        }
        return false;
    }

    public static final void runLoop() {
        try {
            // A non-exception result from loadAllResources is passed on as is; codes 4, 3 and 2
            // report a full store, another record-store error and any other failure.
            owner.handleLoadResult(loadAllResources(), null);
            return;
        } catch (RecordStoreFullException e) {
            owner.handleLoadResult(4, null);
            return;
        } catch (RecordStoreException e2) {
            owner.handleLoadResult(3, null);
            return;
        } catch (Exception e3) {
            owner.handleLoadResult(2, null);
            return;
        }
    }

    public static final void setScreenLocked(boolean locked) {
        synchronized (resourceLock) {
            screenLocked = locked;
        }
    }

    public static final void initResourceTables() {
        int accumulatedOffset = 0;
        sectionOffsets = new int[sectionSizes.length];
        // Running sum of section sizes; sizes {5, 3, 4} give offsets {0, 5, 8}.
        for (int i = 0; i < sectionSizes.length; i++) {
            sectionOffsets[i] = accumulatedOffset;
            accumulatedOffset += sectionSizes[i];
        }
        imageCache = new Hashtable(100);
    }

    public static final void drawRegion(Graphics graphics, Image image, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
        int regionX = x_src;
        int regionY = y_src;
        int regionWidth = width;
        int regionHeight = height;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipRight = clipX + graphics.getClipWidth();
        int clipBottom = clipY + graphics.getClipHeight();
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        // mirror the source region inside the flipped image
        switch (transform) {
            case 1:
                regionY = imageHeight - (y_src + height);
                break;
            case 2:
                regionX = imageWidth - (x_src + width);
                break;
            case 3:
                regionX = imageWidth - (x_src + width);
                regionY = imageHeight - (y_src + height);
                break;
            default:
                break;
        }
        // Only when the region is smaller than the whole image does the clip need narrowing; a
        // full image is drawn directly.
        boolean partial = !(imageWidth == width && imageHeight == height);
        // Anchor bits follow Graphics: 1 is HCENTER, 8 RIGHT, 2 VCENTER, 32 BOTTOM; the
        // destination is shifted to the region's top-left corner.
        if ((anchor & 1) != 0) {
            x_dest -= regionWidth >> 1;
        } else if ((anchor & 8) != 0) {
            x_dest -= regionWidth;
        }
        if ((anchor & 2) != 0) {
            y_dest -= regionHeight >> 1;
        } else if ((anchor & 32) != 0) {
            y_dest -= regionHeight;
        }
        int left = x_dest;
        int top = y_dest;
        int right = x_dest + regionWidth;
        int bottom = y_dest + regionHeight;
        if (partial) {
            if (left < clipX) {
                left = clipX;
            }
            if (top < clipY) {
                top = clipY;
            }
            if (right > clipRight) {
                right = clipRight;
            }
            if (bottom > clipBottom) {
                bottom = clipBottom;
            }
            if (bottom <= top) {
                return;
            }
            if (right <= left) {
                return;
            }
            // Narrowing the clip to the destination rectangle makes the rest of the image drawn
            // below invisible.
            graphics.setClip(left, top, right - left, bottom - top);
        }
        // The whole image is drawn offset by the region origin, so only the region shows through
        // the clip; 20 is TOP|LEFT.
        graphics.drawImage(image, x_dest - regionX, y_dest - regionY, 20);
        if (partial) {
            // The caller's clip is put back so later drawing is not confined to this region.
            graphics.setClip(clipX, clipY, clipRight - clipX, clipBottom - clipY);
        }
    }

    public static final Image getCachedImage(int imageId, int paletteId) {
        return getTransformedImage(imageId, paletteId, 0);
    }

    public static final Image getTransformedImage(int baseId, int paletteId, int mode) {
        try {
            Image image;
            // Only raw-byte images (flag 32) are kept in imageCache by palette and transform;
            // others ignore both and use the plain resource cache.
            if ((imageFlags[sectionOffsets[1] + (baseId & 0xFFFF)] & 32) != 0) {
                // Key packs base id, palette id shifted by 16 and mode shifted by 24; base 7,
                // palette 3, mode 2 gives 0x02030007.
                Integer num = new Integer(baseId | (paletteId << 16) | (mode << 24));
                Object cached;
                if ((cached = imageCache.get(num)) == null) {
                    if (mode == 0) {
                        image = loadImage(baseId, paletteId);
                    } else {
                        image = createTransformedImage(baseId, paletteId, mode);
                    }
                    if (image != null) {
                        imageCache.put(num, image);
                    }
                } else {
                    image = (Image) cached;
                }
            } else {
                image = loadImage(baseId, 0);
            }
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    private static Image createTransformedImage(int baseId, int paletteId, int transformMode) {
        byte[] pngData = null;
        byte[] paletteData = null;
        int paletteLength = 0;
        pngData = getResourceBytes(1, baseId);
        if (paletteId != 0) {
            paletteData = getResourceBytes(6, paletteId);
            paletteLength = paletteData.length;
            // The shared paletteBackup buffer must be at least as long as any palette, and this
            // method must not run concurrently with itself.
            System.arraycopy(pngData, 41, paletteBackup, 0, paletteLength);
            System.arraycopy(paletteData, 0, pngData, 41, paletteLength);
        }
        int orientation = 0;
        switch (transformMode) {
            case 1:
                orientation = 1;
                break;
            case 2:
                orientation = 2;
                break;
            case 3:
                orientation = 3;
                break;
        }
        // applied once before creating the image and once after to restore the data
        transformPng(pngData, 0, orientation);
        Image image = Image.createImage(pngData, 0, pngData.length);
        transformPng(pngData, 0, orientation);
        if (paletteId != 0) {
            System.arraycopy(paletteBackup, 0, pngData, 41, paletteLength);
        }
        return image;
    }

    public static final void removeCachedImage(int baseIndex, int paletteId) {
        removeCachedImageVariant(baseIndex, paletteId, 0);
    }

    public static final void removeCachedImageVariant(int baseIndex, int paletteId, int variant) {
        int index = baseIndex & 0xFFFF;
        if ((imageFlags[sectionOffsets[1] + index] & 32) != 0) {
            // Removing a cached variant is keyed the same way as getTransformedImage; other images
            // are unloaded from the resource cache instead.
            imageCache.remove(new Integer(baseIndex | (paletteId << 16) | (variant << 24)));
            return;
        }
        releaseResource(1, index);
    }

    public static final boolean isImageCached(int baseIndex, int paletteId, int variant) {
        int index = baseIndex & 0xFFFF;
        if ((imageFlags[sectionOffsets[1] + index] & 32) != 0) {
            Integer id = new Integer(baseIndex | (paletteId << 16) | (variant << 24));
            return imageCache.get(id) != null;
        }
        return isResourceLoaded(1, index);
    }

    public static final void loadResourceRange(Object[] array, int type, int offset, int length) {
        loadResources(array, type, offset, length, false);
    }

    public static final Object getResourceObject(int type, int index) throws IOException {
        return getResourceBytes(type, index);
    }

    public static final DataInputStream getTypedResourceStream(int type, int index) throws IOException {
        if (type == 5) {
            return getResourceDataStream(5, index);
        }
        throw new IOException("getResourceStream: invalid type");
    }

    public static final void releaseResource(int type, int i) {
        unloadResource(type, i);
    }

    public static final void attachController(GameEngine newController) {
        loadingText = loadingLabel;
        controller = newController;
        loadCircuitFile(5);
        loadGame(false);
        gameState = -1;
    }

    /**
     * Reads the circuits and their boxers from data resource id, then counts the circuits and the
     * boxers of all circuits together.
     */
    public static final void loadCircuitFile(int id) {
        try {
            DataInputStream fin = getTypedResourceStream(5, id);
            loadCircuits(fin);
            fin.close();
        } catch (IOException e) {
        }
        releaseResource(5, id);
        circuitCount = (byte) circuitData.length;
        int parts = 0;
        for (int i = 0; i < circuitData.length; i++) {
            parts += (circuitData[i].length - 2) / 4;
        }
        partsPerCircuit = (byte) parts;
        opponentCount = parts;
    }

    public static final void changeState(int newState, int param) {
        levelLoading = true;
        gameState = 0;
        GameEngine.releaseMenuImages();
        showLoadingProgress(0);
        switch (newState) {
            case 0:
                startCareer(param);
                // Cases 0 and 2 return immediately; case 1 falls out of the switch, with the same
                // effect.
                return;
            case 1:
                startLadder();
                break;
            case 2:
                startSingleFight(param);
                return;
            default:
                break;
        }
    }

    public static final void updateFrame(int frameStep) {
        // While GameEngine blocks input, a frame carrying input flag 0x8000 is skipped entirely,
        // including the elapsed-time update.
        if (GameEngine.inTransition && (keysPressed & 0x8000) != 0) {
            return;
        }
        playTime += deltaTime;
        update(frameStep, keysHeld, keysPressed);
    }

    public static final void showMessage(String text, boolean flag, String extra, boolean alternate) {
        int messageId = 44;
        if (alternate) {
            messageId = 45;
        }
        controller.showDialog(messageId, text, flag, extra);
    }

    public static final void runFrame() {
        // The step passed to the update is capped at GameEngine.maxTicks so a long pause does
        // not produce one huge step; totalTime still counts the full frame time.
        int frameStep = Math.min(deltaTime, GameEngine.maxTicks);
        totalTime += deltaTime;
        if (stateChangePending) {
            stateChangePending = false;
            dispatchStateAction();
        }
        switch (gameState) {
            case 1:
                requestState(3);
                controller.setState(24);
                return;
            case 3:
                seed = System.currentTimeMillis();
                // A trial ends once flagged expired or, when both start and duration are set (not
                // -1), when the time since start exceeds the duration.
                if (GameEngine.demoActive && (GameEngine.demoExpired || GameEngine.pageStartTime > -1L && GameEngine.demoDurationMs > -1L && seed - GameEngine.pageStartTime > GameEngine.demoDurationMs)) {
                    GameEngine.demoExpired = true;
                    requestState(23);
                    dispatchStateAction();
                    return;
                }
                // Input fields are cleared under updateLock right after the update, so input
                // arriving during the update is not lost halfway.
                synchronized (updateLock) {
                    updateFrame(frameStep);
                    keysPressed = 0;
                    keysReleased = 0;
                }
                instance.repaint();
                instance.serviceRepaints();
                break;
            default:
                break;
        }
    }

    private static void handleSessionExpired() {
        GameEngine.inTransition = true;
        // Exit time is first pushed far ahead so shutdown is not cut short, then set to half a
        // second after the teardown finishes.
        GameEngine.transitionEndTime = lastFrameTime + 50000L;
        controller.showDialog(45, getString(232), false, null);
        gameState = -1;
        instance.resetView();
        releaseAll();
        GameEngine.initLayout();
        controller.setState(1);
        try {
            Thread.sleep(200L);
        } catch (Throwable e) {
        }
        GameEngine.transitionEndTime = System.currentTimeMillis() + 500L;
    }

    public static final void handleSessionEnd() {
        GameEngine.inTransition = true;
        GameEngine.transitionEndTime = lastFrameTime + 50000L;
        controller.showDialog(45, getString(232), false, null);
        gameState = -1;
        instance.resetView();
        releaseAll();
        GameEngine.initLayout();
        controller.setState(87);
        try {
            Thread.sleep(200L);
        } catch (Throwable e) {
        }
        GameEngine.transitionEndTime = System.currentTimeMillis() + 500L;
    }

    public static final int stopAndReset(int currentState) {
        dispatchStateAction();
        currentState = -1;
        return currentState;
    }

    public static final void requestState(int newState) {
        // A repeated request for the same state while one is already pending is ignored, so
        // previousState is not overwritten with the target.
        if (!stateChangePending || newState != gameState) {
            previousGameState = gameState;
            gameState = newState;
            stateChangePending = true;
        }
    }

    public static final void showLoadingProgress(int percent) {
        // Garbage is collected before each progress message to free memory between loading steps.
        System.gc();
        loadingText = new StringBuffer().append(loadingLabel).append("  ").append(percent).append("%").toString();
        showMessage(loadingText, true, null, true);
        Thread.yield();
    }

    public static final void dispatchStateAction() {
        switch (gameState) {
            case 2:
                resetAll();
                return;
            case 3:
                keysPressed = 0;
                keysHeld = 0;
                keysReleased = 0;
                return;
            case 20:
                handleSessionExpired();
                return;
            case 23:
                handleSessionEnd();
                break;
            default:
                break;
        }
    }

    public static final void initTables() {
        if (circuitMenuNames == null) {
            circuitMenuNames = new String[circuitCount];
            circuitMenuStates = new byte[circuitCount];
            boxerMenuNames = new String[opponentCount];
            boxerMenuStates = new byte[opponentCount];
        }
        for (int i = 0; i < opponentCount; i++) {
            int j = findCircuitPart(i, true);
            int k = findCircuitPart(i, false);
            boxerMenuNames[i] = findBoxerName(boxerTable[j][0 + k * 3]);
            // Entries below unlockedCount get state 0; the rest get 2.
            boxerMenuStates[i] = (byte)(i < unlockedCount ? 0 : 2);
        }
        int optionState = 2;
        if (unlockedCount > 0) {
            optionState = 0;
        }
        hintFlags[indexA] = (byte)optionState;
        // The last option depends on the highest menu bit, bit circuitCount - 1, of unlockedMask.
        optionState = (unlockedMask & 1 << circuitCount - 1) != 0 ? 0 : 2;
        hintFlags[helpCount] = (byte)optionState;
        int length = circuitData.length;
        for (int i = 0; i < length; i++) {
            short[] menuDef = circuitData[i];
            short unlockBit = menuDef[1];
            // A negative unlock bit means the item is always available (0); otherwise it is 1
            // until its bit is set in unlockedMask.
            byte locked = (byte)(unlockBit < 0 || (unlockedMask & 1 << unlockBit) != 0 ? 0 : 1);
            circuitMenuNames[i] = circuitNames[i];
            circuitMenuStates[i] = locked;
        }
        for (int index = submenuFlags.length - 1; index > -1; index--) {
            submenuFlags[index] = hintFlags[index];
            // In trial mode option 1 is always shown with state 2, whatever hintFlags holds.
            if (GameEngine.demoActive && index == 1) {
                submenuFlags[index] = 2;
            }
        }
    }

    /**
     * Writes the whole progress record to "s.dat". Field order must match loadGame exactly, since
     * nothing is tagged. With reset true, every field is zeroed first and the record is marked 41,
     * which loadGame treats as holding no saved progress. Returns false on an IOException.
     */
    public static final boolean saveGame(boolean reset) {
        ByteArrayOutputStream buffer;
        DataOutputStream out;
        boolean ok = false;
        buffer = null;
        out = null;
        try {
            buffer = new ByteArrayOutputStream();
            out = new DataOutputStream(buffer);
            // 41 marks a freshly reset record, 42 a regular save
            if (reset) {
                out.writeInt(41);
                careerCircuit = -1;
                ladderBout = 0;
                careerKnockouts = 0;
                careerSaveMark = 0;
                retriesLeft = 0;
                careerBout = 0;
                ladderScore = 0;
                careerScore = 0;
                ladderHealth = 0;
                ladderSaveMark = 0;
                unlockedCount = 0;
                unlockedMask = 0;
                // Only the first five entries of counters are stored, so counters needs at least
                // five entries.
                for (int i = 0; i < 5; i++) {
                    counters[i] = 0;
                }

                // Rows are walked from last to first. Writing and reading must use the same
                // direction, or rows come back swapped.
                for (int i = careerHighScores.length - 1; i > -1; i--) {
                    for (int j = 0; j < 5; j++) {
                        careerHighScores[i][j] = 0;
                    }
                }

                for (int i = fightHighScores.length - 1; i > -1; i--) {
                    for (int j = 0; j < 5; j++) {
                        fightHighScores[i][j] = 0;
                    }
                }
            } else {
                out.writeInt(42);
            }
            // Each field is written at a fixed width (byte, short or int). Changing a field's type
            // changes the record length and makes older records misread.
            out.writeByte(careerCircuit);
            out.writeByte(careerBout);
            out.writeByte(retriesLeft);
            out.writeByte(careerSaveMark);
            out.writeInt(careerScore);
            out.writeByte(careerKnockouts);
            out.writeShort(ladderBout);
            out.writeByte(ladderSaveMark);
            out.writeByte(ladderHealth);
            out.writeInt(ladderScore);
            out.writeInt(unlockedMask);
            out.writeByte(unlockedCount);
            for (int i = 0; i < 5; i++) {
                out.writeInt(counters[i]);
            }
            for (int i = careerHighScores.length - 1; i > -1; i--) {
                for (int j = 0; j < 5; j++) {
                    out.writeInt(careerHighScores[i][j]);
                }
            }
            for (int i = fightHighScores.length - 1; i > -1; i--) {
                for (int j = 0; j < 5; j++) {
                    out.writeInt(fightHighScores[i][j]);
                }
            }
            saveRecord("s.dat", 4, buffer.toByteArray());
            ok = true;
        } catch (IOException ex) {
            ok = false;
        }
        try {
            if (out != null) {
                out.close();
            }
            if (buffer != null) {
                buffer.close();
            }
        } catch (Exception ex) {
        }
        // When GameEngine.stringsLoaded is set, the tables are rebuilt after every save, whether or
        // not it succeeded.
        if (GameEngine.stringsLoaded) {
            initTables();
        }
        return ok;
    }

    /**
     * Reads the record written by saveGame. Only a header of 42 counts as loaded progress. With
     * reset true, the header is checked but the fields are not read, so the return value only
     * reports whether a regular save exists.
     */
    public static final boolean loadGame(boolean reset) {
        DataInputStream stream;
        boolean ok;
        ok = false;
        stream = null;
        try {
            stream = openRecordStream("s.dat", 4);
            int check = 0;
            // A missing or empty record leaves check at 0 instead of failing, so it falls into the
            // path that writes fresh defaults.
            try {
                check = stream.readInt();
            } catch (Exception ex) {
            }
            // A record marked 41 (freshly reset) also fails this test, so it is loaded as "no
            // progress": saveGame(true) runs again and false is returned.
            if (check == 42) {
                if (!reset) {
                    careerCircuit = stream.readByte();
                    careerBout = stream.readByte();
                    retriesLeft = stream.readByte();
                    careerSaveMark = stream.readByte();
                    careerScore = stream.readInt();
                    careerKnockouts = stream.readByte();
                    ladderBout = stream.readShort();
                    ladderSaveMark = stream.readByte();
                    ladderHealth = stream.readByte();
                    ladderScore = stream.readInt();
                    unlockedMask = stream.readInt();
                    unlockedCount = stream.readByte();
                    for (int i = 0; i < 5; i++) {
                        counters[i] = stream.readInt();
                    }
                    // Same last-to-first row order as in saveGame, so each row is read back into
                    // its own slot.
                    for (int i = careerHighScores.length - 1; i > -1; i--) {
                        for (int j = 0; j < 5; j++) {
                            careerHighScores[i][j] = stream.readInt();
                        }
                    }
                    for (int i = fightHighScores.length - 1; i > -1; i--) {
                        for (int j = 0; j < 5; j++) {
                            fightHighScores[i][j] = stream.readInt();
                        }
                    }
                }
                ok = true;
            } else if (!reset) {
                // A missing or foreign record is replaced by a zeroed one, so the next load sees a
                // readable record.
                saveGame(true);
            }
        } catch (IOException ex) {
            ok = false;
        }
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception ex) {
        }
        // Tables are rebuilt only on a full load, never on a reset-only check.
        if (!reset && GameEngine.stringsLoaded) {
            initTables();
        }
        return ok;
    }

    /**
     * Runs the four setup phases in a row for the chosen level. levelLoading stays true until
     * finishSetup clears it.
     */
    public static final void startLevel(int level) {
        levelLoading = true;
        selected = level;
        resetAll();
    }

    public static final void loadBoutData() {
        instance.viewMode = 3;
        frameCounter = 0;
        keysPressed = 0;
        keysHeld = 0;
        keysReleased = 0;

        loadBoutStep(selected, 0);
    }

    public static final void loadBoutSprites() {
        showLoadingProgress(40);
        loadBoutStep(selected, 1);
    }

    public static final void loadBoutArena() {
        showLoadingProgress(70);
        loadBoutStep(selected, 2);
    }

    public static final void finishSetup() {
        showLoadingProgress(100);
        loadBoutStep(selected, 3);
        instance.viewMode = 2;
        levelLoading = false;
        requestState(1);
    }

    /**
     * Order matters: the mode is cleared first, then phases 0 to 3 run in order. finishSetup
     * switches focus and requests state 1 only after every phase is done.
     */
    public static final void resetAll() {
        setMode((byte) -1);
        loadBoutData();
        loadBoutSprites();
        loadBoutArena();
        finishSetup();
    }

    public static final void setBounds(int left, int top, int right, int bottom) {
        clipLeft = left;
        clipRight = right;
        clipTop = top;
        clipBottom = bottom;
    }

    /**
     * Sprite layout as used here: [0] animation set (-1 means none), [1] frame within the set, [2]
     * time left on the frame, [3] cached total duration (-1 means not computed), [4] anchor flags,
     * [5] state bits (1 loops, 2 reached the end, 4 frame changed).
     */
    public static final void resetSprite(short[] sprite) {
        sprite[2] = -1;
        sprite[1] = -1;
        sprite[0] = -1;
        sprite[5] = 1;
        sprite[4] = 0;
    }

    /**
     * Starts animation set frame at its first frame. Bit 4 is set so callers see a frame change,
     * and [3] is cleared so getTotalDuration computes the total again for the new set.
     */
    public static final void setSpriteFrame(short[] sprite, short setIndex) {
        sprite[0] = setIndex;
        sprite[1] = 0;
        sprite[2] = spriteSets[setIndex][2];
        short s = sprite[5];
        s |= 4;
        sprite[5] = s;
        sprite[3] = -1;
        getTotalDuration(sprite);
    }

    /**
     * Anchor flags in sprite[4] pick which clip edge the x and y refer to. Bits 1 and 2 choose
     * left or right, and neither means horizontal center. Bits 4 and 8 choose top or vertical
     * center, and neither means bottom. For example, with clipLeft 10 and clipRight 50, no
     * horizontal bits give x + 30.
     */
    public static final void drawSprite(short[] sprite, Graphics graphics, int x, int y) {
        if (sprite[0] < 0) {
            return;
        }

        // A set is laid out as [frameCount, shape0, duration0, shape1, duration1, ...], so frame
        // f's shape is at 1 + f*2.
        short shapeId = spriteSets[sprite[0]][0 + 1 + sprite[1] * 2];
        short[] shape = shapes[shapeId];

        int drawX = x;
        int i = 0;
        short flags = sprite[4];

        switch (flags & (1 | 2)) {
            case 0:
                drawX += (clipRight + clipLeft) >> 1;
                break;
            case 1:
                drawX += clipLeft;
                break;
            case 2:
                drawX += clipRight;
                break;
        }
        int anchorY = y;
        switch (flags & (4 | 8)) {
            case 0:
                anchorY += clipBottom;
                break;
            case 4:
                anchorY += clipTop;
                break;
            case 8:
                anchorY += (clipBottom + clipTop) >> 1;
        }
        short count = shape[i + 0];
        int p = i + 1;
        short[] data;
        data = frameData;
        for (int n = 0; n < count; ++n) {
            int pieceX = shape[p + 1];
            short pieceY = shape[p + 2];
            // Each frameData entry is 7 shorts: kind, image index, srcX, srcY, width, height,
            // transform.
            int at = shape[p + 0] * 7;
            short srcX = data[at + 2];
            short srcY = data[at + 3];
            short w = data[at + 4];
            short h = data[at + 5];
            short mirror = data[at + 6];
            int paletteId;
            // A negative image index maps to palette 0, and every other index is moved up by one,
            // so palette 0 is reserved.
            if ((paletteId = data[at + 1]) < 0) {
                paletteId = 0;
            } else {
                paletteId++;
            }
            int kind = data[at + 0] + 3;
            if (activeLook > 0) {
                kind = remapLookImage(kind, activeLook);
            }
            // When drawingSprite is set, the piece is mirrored: transform values 0 and 2 are
            // swapped, and the x offset is reflected about the origin. For example, an offset of 5
            // with width 10 becomes -15.
            if (drawingSprite) {
                switch (mirror) {
                    case 0:
                        mirror = 2;
                        break;
                    case 2:
                        mirror = 0;
                        break;
                }
                pieceX = -pieceX - w;
            }
            Image image;
            if ((image = getTransformedImage(kind, paletteId, mirror)) != null) {
                drawRegion(graphics, image, srcX, srcY, w, h, mirror, drawX + pieceX, anchorY + pieceY, 20);
            }
            p += 3;
        }
    }

    /**
     * Moves the current frame forward by delta milliseconds. Leftover time carries into the next
     * frame. If a frame expires with a large delta, at most one frame is advanced per call.
     */
    public static final void updateSprite(short[] sprite, int delta) {
        short spriteIndex;
        if ((spriteIndex = sprite[0]) < 0) {
            return;
        }

        short timeLeft = (short) (sprite[2] - delta);
        // Bits 2 and 4 are cleared on every tick, so they report only what happened during this
        // tick.
        short state = sprite[5] &= ~(2 | 4);

        if (timeLeft <= 0) {
            short next = (short) (sprite[1] + 1);
            state |= 4;
            short[] set;
            if (next >= (set = spriteSets[spriteIndex])[0]) {
                // bit 1 of the state makes the animation loop, otherwise it stays on the last frame
                if (((state |= 2) & 1) != 0) {
                    next = 0;
                } else {
                    next--;
                }
            }
            sprite[5] = state;
            sprite[1] = next;
            short dur = set[1 + next * 2 + 1];
            // The overshoot carries into the new frame; one longer than the new frame starts it
            // whole.
            if ((timeLeft += dur) < 0) {
                timeLeft = dur;
            }
        }
        sprite[2] = timeLeft;
    }

    public static final void refreshSprite(short[] sprite) {
        clampSpriteBounds(sprite, true);
        System.gc();
    }

    /**
     * With flag true, this runs two passes. Pass 0 finds the lowest and highest image kinds the
     * set uses that are not yet cached. Pass 1 then clears those slots, loads the images and trims
     * every piece so its width and height fit inside its image. With flag false, only pass 2 runs,
     * removing the cached variant of each piece.
     */
    public static final void clampSpriteBounds(short[] sprite, boolean loadImages) {
        short i = sprite[0];
        short[] set;
        short n = (set = spriteSets[i])[0];
        // lo starts above any expected kind and hi below it, so hi < lo means every image was
        // already cached and nothing is loaded.
        int lo = 51;
        int hi = -1;
        int k = 2;
        int end = 3;
        if (loadImages) {
            k = 0;
            end = 2;
        }
        for (; k < end; k++) {
            int p = 1;
            if (k == 1) {
                if (hi < lo) {
                    return;
                }
                loadResourceRange(null, 1, lo, hi - lo + 1);
                System.gc();
            }
            for (int j2 = 0; j2 < n; ++j2) {
                short[] shape;
                short m = (shape = shapes[set[p + 0]])[0];
                int r = 1;
                for (int k2 = 0; k2 < m; ++k2) {
                    short[] data = frameData;
                    int at = shape[r + 0] * 7;
                    int kind = data[at + 0] + 3;
                    if (activeLook > 0) {
                        kind = remapLookImage(kind, activeLook);
                    }
                    short mirror = data[at + 6];
                    if (k == 0) {
                        if (!isImageCached(kind, 0, mirror)) {
                            if (lo > kind) {
                                lo = kind;
                            }
                            if (hi < kind) {
                                hi = kind;
                            }
                        }
                    } else if (k == 1) {
                        Image image;
                        image = getTransformedImage(kind, 0, mirror);
                        short sx = data[at + 2];
                        short sy = data[at + 3];
                        short sw = data[at + 4];
                        short sh = data[at + 5];
                        int width = image.getWidth();
                        int height = image.getHeight();
                        // Shrinks the stored width and height in frameData itself, so every sprite
                        // that shares this entry is affected.
                        if (sx + sw > width) {
                            data[at + 4] = (short) (width - sx);
                        }
                        if (sy + sh > height) {
                            data[at + 5] = (short) (height - sy);
                        }
                    } else {
                        removeCachedImageVariant(kind, 0, mirror);
                    }
                    r += 3;
                }
                p += 2;
            }
            if (k == 1) {
                for (int id = lo; id <= hi; ++id) {
                    releaseResource(1, id);
                }
            }
        }
    }

    public static final void restartAnimation(short[] sprite) {
        short spriteIndex;
        if ((spriteIndex = sprite[0]) < 0) {
            return;
        }
        sprite[1] = 0;
        sprite[2] = spriteSets[spriteIndex][2];
        sprite[5] &= ~(2 | 4);
    }

    public static final boolean copySpriteShape(short[] sprite, short[] target, int offset) {
        int sprIndex;
        if ((sprIndex = sprite[0 + 0]) < 0) {
            return false;
        }
        short shapeId = spriteSets[sprIndex][0 + 1 + sprite[0 + 1] * 2];
        getShapeBounds(shapes[shapeId], target, offset);
        if (drawingSprite) {
            short t = target[offset + 0];
            target[offset + 0] = (short) (-target[offset + 2]);
            target[offset + 2] = (short) (-t);
        }
        return true;
    }

    /**
     * Returns the total duration of the sprite's set and caches it in sprite[3] only while it fits
     * in a short. Because cached is -1 here, the sum comes out one less than the total of the
     * durations.
     */
    public static final int getTotalDuration(short[] sprite) {
        int cached;
        if ((cached = sprite[3]) > -1) {
            return cached;
        }
        if ((cached = cached + sumDurations(spriteSets[sprite[0]])) < 32768) {
            sprite[3] = (short) cached;
        }
        return cached;
    }

    /**
     * Adds up the duration entries (the odd-numbered slots after index 0) of a set laid out as
     * [count, shape, duration, ...].
     */
    public static final int sumDurations(short[] set) {
        int total = 0;
        for (int i = set.length - 2; i >= 0 + 1; i -= 2) {
            total += set[i + 1];
        }
        return total;
    }

    /**
     * Merges the boxes of every piece in a shape into target at offset, as left, top, right,
     * bottom. tempBox is a shared scratch array, so this method must not run from two places at
     * once.
     */
    public static final void getShapeBounds(short[] shape, short[] target, int offset) {
        resetBounds(target, offset);
        short count = shape[0];
        int p = 1;
        for (short i = 0; i < count; ++i) {
            short px = tempBox[0] = shape[p + 1];
            short py = tempBox[1] = shape[p + 2];
            int at = shape[p + 0] * 7;
            short[] data = frameData;
            tempBox[2] = (short) (px + data[at + 4]);
            tempBox[3] = (short) (py + data[at + 5]);
            unionBounds(target, offset, tempBox, 0);
            p += 3;
        }
    }

    public static final void resetDialog() {
        dialogStage = 0;
        dialogIndex = 0;
        dialogFinished = false;
        dialogTitle = "";
    }

    /**
     * dialogStage: 0 slides in, 1 to 5 reveal lines, 6 slides out.
     */
    public static final void drawDialog(Graphics graphics) {
        int rowHeight;
        int half;
        int span;
        drawDialogBackground(graphics);
        half = (rowHeight = lineHeight + 3) >> 1;
        span = (rowHeight * 3) >> 1;
        int x = screenCenterX;
        int y = screenCenterY;
        graphics.setColor(16771840);
        // later stages fall through so that all earlier lines stay drawn
        switch (dialogStage) {
            case 5:
            case 6:
                graphics.drawString(dialogTitle, x, ((y + span + screenHeight) >> 1) + 0, 17);
            case 4: {
                int col = boutIndex;
                int track;
                if ((track = circuitIndex) < 0) {
                    track = findCircuitPart(col, true);
                    col = findCircuitPart(col, false);
                }
                drawOutlinedString(graphics, findBoxerName(boxerTable[track][col * 3 + 0]), x, y - half + rowHeight, 17, 16771840, 0);
            }
            case 3:
                drawOutlinedString(graphics, getString(222), x, y - half, 17, 16771840, 0);
            case 2:
                drawOutlinedString(graphics, cursorSprite.name, x, y - half - rowHeight, 17, 16771840, 0);
            case 1:
                if (hasNext) {
                    graphics.drawString(getString(284), x, ((y - span) >> 1) - rowHeight, 17);
                }
            case 0:
                drawSplit(graphics, true, dialogWipeLeft, dialogWipeRight, 0);
                break;
            default:
                break;
        }
    }

    public static final void updateDialog(int delta, int time, int action) {

        int nextKill;
        // Bit 16 of the input skips ahead to stage 5, then to the slide-out. It does nothing
        // during the slide-in or the slide-out.
        if ((action & 16) != 0) {
            nextKill = dialogStage;
            switch (dialogStage) {
                case 0:
                case 6:
                    break;
                case 5:
                    nextKill = 6;
                    break;
                default:
                    nextKill = 5;
                    break;
            }
            if (nextKill != dialogStage) {
                dialogStage = nextKill;
                stateTimer = 0;
            }
        }

        if (dialogFinished) {
            return;
        }

        switch (dialogStage) {
            case 0:
            case 6: {
                // Moves two thirds of delta per call. For example, delta 30 moves 20 units.
                // dialogWipeLeft and dialogWipeRight are slide positions: 614 is the start, 0 is on
                // screen and 716 is off screen.
                int step = (delta << 1) / 3;
                nextKill = 0;
                if (dialogStage == 6) {
                    nextKill = 716;
                }
                if (nextKill < dialogWipeLeft) {
                    step = -step;
                }
                // move both values toward the target without overshooting it
                dialogWipeLeft += step;
                // If the sign of the remaining distance no longer matches the step, the value has
                // passed the target, so it is set to the target.
                if (step < 0 != nextKill - dialogWipeLeft < 0) {
                    dialogWipeLeft = nextKill;
                }
                dialogWipeRight += step;
                if (step < 0 != nextKill - dialogWipeRight < 0) {
                    dialogWipeRight = nextKill;
                }
                if (dialogWipeLeft == nextKill && dialogWipeRight == nextKill) {
                    // Once the slide-out finishes, dialogFinished stops any further updates until
                    // openDialog runs again.
                    if (dialogStage == 6) {
                        dialogFinished = true;
                        break;
                    }
                    stateTimer = 0;
                    dialogStage = 2;
                    if (hasNext) {
                        dialogStage = 1;
                    }
                }
                break;
            }
            case 1:
            case 4:
            case 5:
                // Stages 1, 4 and 5 hold for 2 seconds; stages 2 and 3 hold for half a second.
                if (stateTimer > 2000) {
                    dialogStage++;
                    stateTimer = 0;
                }
                break;
            case 2:
            case 3:
                if (stateTimer > 500) {
                    dialogStage++;
                    stateTimer = 0;
                }
                break;
            default:
                break;
        }
        stateTimer += delta;
    }

    /**
     * Shows the one-based number index + 1 in the title. hasNext is true only for the last entry
     * of the current circuit in mode 0.
     */
    public static final void openDialog(int index, Sprite sprite) {
        dialogIndex = index;
        dialogFinished = false;
        stateTimer = 0;
        dialogStage = 0;
        dialogWipeRight = 614;
        dialogWipeLeft = 614;
        argBuffer[0] = new StringBuffer().append("").append(index + 1).toString();
        dialogTitle = formatString(283, argBuffer);
        argBuffer[0] = null;
        hasNext = gameMode == 0 && circuitData[circuitIndex].length == dialogIndex + 1;
    }

    public static final void drawDialogBackground(Graphics graphics) {
        int band;
        int y0;
        int y1;
        int y2;
        int y3;
        int y4;
        // Splits the screen into six bands that round up, so the bands cover the full height. For
        // example, a height of 208 gives bands of 35.
        band = ((screenHeight + 5) / 6);
        y0 = 0;
        int bw = screenWidth;
        drawGradient(graphics, 26265, 3368601, 0, bw, y0, band);
        y1 = y0 + band;
        drawGradient(graphics, 3368601, 6724044, 0, bw, y1, band);
        y2 = y1 + band;
        drawGradient(graphics, 6724044, 16777215, 0, bw, y2, band);
        y3 = y2 + band;
        drawGradient(graphics, 16777215, 6724044, 0, bw, y3, band);
        y4 = y3 + band;
        drawGradient(graphics, 6724044, 3368601, 0, bw, y4, band);
        drawGradient(graphics, 3368601, 26265, 0, bw, y4 + band, band);
    }

    public static final void loadArenaImages() {
        for (int i = 0; i < 2; i++) {
            getCachedImage(i + 89, 0);
        }

        getCachedImage(88, 0);

        bottomY = ((screenHeight >> 1) - 0);

        getCachedImage(87, 0);
    }

    /**
     * Alternates the animation frame of both layers. The period shortens as excitement grows: at
     * 3000 excitement it is 300/4 = 75 ms, plus up to 50 random. Any layer that switches pulls
     * changedLayer down to its index.
     */
    public static final void tickTimers(int delta) {
        final int period = 300 / (excitement / 1000 + 1);
        for (int i = 0; i < 2; i++) {
            crowdTimers[i] -= delta;
            if (crowdTimers[i] <= 0) {
                frameIndex[i] = (frameIndex[i] + 1) % 2;
                crowdTimers[i] = period + randomInt(50);
                if (i < changedLayer) {
                    changedLayer = i;
                }
            }
        }
        // Fuel drains by a quarter of delta and never goes below zero.
        excitement -= delta >> 2;
        if (excitement < 0) {
            excitement = 0;
        }
    }

    /**
     * Only runs while a layer is active (changedLayer < 2). It stretches the vertical range in
     * bounds to cover that layer's area, and the area is never taken above maxTop.
     */
    public static final void adjustScrollBounds(short[] bounds, int offset, int reserved, int scroll) {
        if (changedLayer < 2) {
            int maxTop = 0;
            if (STYLE_A == leftKey || STYLE_A == rightKey && gameMode != 5) {
                maxTop = topBarHeight;
            }
            int minTop = screenHeight;
            int maxBottom = 0;
            Image image = null;
            int bottom = bottomY;
            for (int layer = 2 - 1; layer > -1; layer--) {
                int divisor = (2 - layer) * 6;
                image = getCachedImage(layer + 89, 0);
                int layerOffset = heightOffsets[layer];
                if (layer == changedLayer && maxBottom < bottom) {
                    maxBottom = bottom;
                }
                int top = bottom - image.getHeight();
                if (layer == changedLayer && minTop > top) {
                    minTop = top;
                }
                if (layer == changedLayer && maxBottom < top) {
                    maxBottom = top;
                }
                // Each deeper layer sits higher and moves less with scroll. The divisor is 6 for
                // layer 1 and 12 for layer 0.
                bottom = top - (layerOffset - baseHeights[layer] + scroll / divisor);
                if (layer == changedLayer && minTop > bottom) {
                    minTop = bottom;
                }
            }
            if (changedLayer < 2) {
                bounds[offset + 0] = (short) (0);
                bounds[offset + 2] = (short) (screenWidth);
            }
            int lo = bounds[offset + 1];
            int hi = bounds[offset + 3];
            if (minTop < maxTop) {
                minTop = maxTop;
            }
            if (lo > minTop) {
                bounds[offset + 1] = (short) (minTop);
            }
            if (hi < maxBottom) {
                bounds[offset + 3] = (short) (maxBottom);
            }
        }
    }

    public static final void drawSceneClipped(Graphics graphics, int x, int y, short[] clip, int offset) {
        hasLeftArrow = STYLE_A == leftKey || STYLE_A == rightKey && gameMode != 5;
        hasRightArrow = STYLE_B == leftKey || STYLE_B == rightKey && gameMode != 5;
        sceneClipTop = 0;
        sceneClipBottom = screenHeight;
        sceneClipLeft = 0;
        sceneClipRight = screenWidth;
        if (clip != null) {
            sceneClipLeft = clip[0];
            sceneClipRight = clip[2];
            sceneClipTop = clip[1];
            sceneClipBottom = clip[3];
        }
        drawScene(graphics, x, y);
    }

    public static final void resetArena(boolean useLastRow) {
        Image image = getCachedImage(87, 0);
        bottomY = screenHeight - image.getHeight();
        if (STYLE_B == leftKey || STYLE_B == rightKey) {
            bottomY -= bottomBarHeight;
        }
        lookupRow = (byte) (animData.length - 1);
        if (!useLastRow) {
            // With flag false, picks a random row in the range 0 to animData.length - 1. Otherwise
            // it uses the last row.
            lookupRow = (byte) randomInt(lookupRow + 1);
        }

        excitement = 3000;
    }

    /**
     * Adds excitement, capped at 6000.
     */
    public static final void addExcitement(int amount) {

        if (excitement + amount > 6000) {
            amount = 6000 - excitement;
        }
        excitement += amount;
    }

    /**
     * Fills h rows from y down, each w wide from x, blending every RGB channel from colour topColor
     * at the top row to bottomColor at the bottom row.
     */
    public static final void drawGradient(Graphics g, int topColor, int bottomColor, int x, int w, int y, int h) {
        for (int r = 0; r < h; r++) {
            int red = (topColor >> 16 & 0xff) + ((bottomColor >> 16 & 0xff) - (topColor >> 16 & 0xff)) * r / h;
            int green = (topColor >> 8 & 0xff) + ((bottomColor >> 8 & 0xff) - (topColor >> 8 & 0xff)) * r / h;
            int blue = (topColor & 0xff) + ((bottomColor & 0xff) - (topColor & 0xff)) * r / h;
            g.setColor(red, green, blue);
            g.fillRect(x, y + r, w, 1);
        }
    }

    /**
     * Draws the scene to screen.
     * 
     * @param g
     *            The canvas graphics.
     */
    public static final void drawScene(Graphics g) {
        // Operator precedence groups this as STYLE_B == leftKey || (STYLE_B == rightKey &&
        // gameMode != 5), so a match on leftKey sets the flag in every mode, finale included.
        boolean flip = STYLE_B == leftKey || STYLE_B == rightKey && gameMode != 5;

        // Get screen width.
        int screenWidth = GameCanvas.screenWidth;

        // Get screen area.
        int areaHeight = GameCanvas.clipBottom - GameCanvas.clipTop;

        // Finale mode.
        if (GameCanvas.gameMode == 5) {

            // Get top for current area.
            int top = GameCanvas.clipTop;

            // Calculate block height: six bands fill the height.
            int h = (areaHeight + 5) / 6;

            // Flash white while the boost timer runs.
            if (GameCanvas.knockdownFlashTimer > 0 && GameCanvas.knockdownFlashTimer % 200 < 100) {

                // Set white color.
                g.setColor(0xffffff);

                // Fill rectangle.
                g.fillRect(0, 0, screenWidth, areaHeight);
            }

            else {

                // Draw multiple sections of the background.
                if (GameCanvas.currentSprite.knockDownsLeft == 0) {

                    // Paint first color.
                    drawGradient(g, 255, 33023, 0, screenWidth, top, h);

                    // Go to the next section.
                    top += h;

                    // Paint second color.
                    drawGradient(g, 33023, 65535, 0, screenWidth, top, h);

                    // Go to the next section.
                    top += h;

                    // Paint third color.
                    drawGradient(g, 65535, 16777215, 0, screenWidth, top, h);

                    // Go to the next section.
                    top += h;

                    // Paint the fourth color.
                    drawGradient(g, 16777215, 65535, 0, screenWidth, top, h);

                    // Go to the next section.
                    top += h;

                    // Paint the fifth color.
                    drawGradient(g, 65535, 33023, 0, screenWidth, top, h);
                    // The sixth band starts at top + h without advancing top.
                    drawGradient(g, 33023, 255, 0, screenWidth, top + h, h);
                }

                else {

                    // Paint first color.
                    drawGradient(g, 16711680, 16744448, 0, screenWidth, top, h);

                    // Go to the next section.
                    top += h;

                    // Paint second color.
                    drawGradient(g, 16744448, 16776960, 0, screenWidth, top, h);

                    // Go to the next section.
                    top += h;

                    // Paint third color.
                    drawGradient(g, 16776960, 16777215, 0, screenWidth, top, h);

                    // Go to the next section.
                    top += h;

                    // Paint the fourth color.
                    drawGradient(g, 16777215, 16776960, 0, screenWidth, top, h);

                    // Go to the next section.
                    top += h;

                    // Paint the fifth color.
                    drawGradient(g, 16776960, 16744448, 0, screenWidth, top, h);
                    // The sixth band starts at top + h, one band below the fifth, matching the
                    // first palette's layout.
                    drawGradient(g, 16744448, 16711680, 0, screenWidth, top + h, h);
                }

                // Draw the particles.
                int k = 0;
                g.setColor(0xffffff);
                // Particle size is half the screen width: 512 out of 1024 in the 10-bit fixed
                // point, so at a width of 176 the side is 88 pixels.
                int size = 512 * screenWidth >> 10;
                for (int i = 0; i < GameCanvas.particleCount; ++i) {

                    // Paint the particle.
                    g.fillRect(
                            (int) (((long) GameCanvas.particleData[k + 0] * screenWidth >> 10) - (size >> 1)),
                            (int) ((long) GameCanvas.particleData[k + 1] * areaHeight >> 10), size, size + 63
                            >> 6);
                    // Each particle occupies 8 ints in particleData, so the stride must match
                    // initParticles and stepFrame.
                    k += 8;
                }
            }
        }

        else {

            // Get cursor.
            Sprite secondP = GameCanvas.cursorSprite;
            // A full redraw is needed after a mode change (setMode sets fullRedraw) or when
            // resumePending is set; otherwise only the changed sprite bounds are repainted.
            boolean forceDraw = GameCanvas.fullRedraw;

            if (GameCanvas.resumePending) {
                forceDraw = true;
            }

            // Get X and Y origin.
            short posX = GameCanvas.posX;
            short posY = GameCanvas.posY;

            if (forceDraw) {

                // Scroll both layers with parallax.
                Sprite.updateBounds(GameCanvas.currentSprite, (short) (posX / 5), (short) (posY / 5));
                Sprite.updateBounds(GameCanvas.cursorSprite, (short) (posX / 2), (short) (posY / 2));

                // The scroll positions are still updated on a finished lap, but painting is
                // skipped and the column pass below is never reached.
                if (GameCanvas.finishedLap) {
                    return;
                }

                g.setClip(GameCanvas.clipLeft, GameCanvas.clipTop, GameCanvas.clipRight - GameCanvas.clipLeft,
                        GameCanvas.clipBottom - GameCanvas.clipTop);
                drawSceneClipped(g, posX, posY, null, 0);
            }

            else {

                // Only the sprites that changed extend the dirty rectangle.
                boolean opponentChanged = GameCanvas.currentSprite.dirty
                        || (GameCanvas.currentSprite.primaryAnim[5] & 0x04) != 0;
                boolean playerChanged = secondP.dirty
                        || (secondP.primaryAnim[5] & 0x04) != 0;
                // The clip rectangle is cleared before being grown by the bounds of each sprite
                // that moved; if neither moved it stays at its reset value.
                GameCanvas.resetBounds(GameCanvas.clipRect, 0);

                // Check geometry 1.
                if (opponentChanged) {
                    Sprite.updateBounds(GameCanvas.currentSprite, (short) (posX / 5),
                            (short) (posY / 5));
                    // Offsets 0 and 4 of bounds hold two rectangles of four values each, probably
                    // the previous and the current area, so that both the old and the new position
                    // are repainted.
                    GameCanvas.unionBounds(GameCanvas.clipRect, 0,
                            GameCanvas.currentSprite.bounds, 0);
                    GameCanvas.unionBounds(GameCanvas.clipRect, 0,
                            GameCanvas.currentSprite.bounds, 4);
                }

                // Check geometry 2.
                if (playerChanged) {
                    Sprite.updateBounds(secondP, (short) (posX / 2), (short) (posY / 2));
                    GameCanvas.unionBounds(GameCanvas.clipRect, 0,
                            secondP.bounds, 0);
                    GameCanvas.unionBounds(GameCanvas.clipRect, 0,
                            secondP.bounds, 4);
                }

                // Trim.
                if (GameCanvas.clipRect[3] > clipBottom) {
                    GameCanvas.clipRect[3] = (short) clipBottom;
                }

                if (GameCanvas.clipRect[1] < clipTop) {
                    GameCanvas.clipRect[1] = (short) clipTop;
                }

                if (GameCanvas.clipRect[2] > screenWidth) {
                    GameCanvas.clipRect[2] = (short) screenWidth;
                }

                if (GameCanvas.clipRect[0] < 0) {
                    GameCanvas.clipRect[0] = 0;
                }

                // Without the flip flag the dirty area always spans the full width, so only its
                // vertical extent is trimmed to the sprites.
                if (!flip) {
                    GameCanvas.clipRect[0] = 0;
                    GameCanvas.clipRect[2] = (short) GameCanvas.screenWidth;
                }

                // The rectangle is clamped in screen space first and only then shifted by the
                // origin, so the clamping must stay before this call.
                GameCanvas.offsetBounds(GameCanvas.clipRect, 0,
                        posX, posY);
                g.setClip(GameCanvas.clipRect[0], GameCanvas.clipRect[1],
                        GameCanvas.clipRect[2] - GameCanvas.clipRect[0], GameCanvas.clipRect[3] - GameCanvas.clipRect[1]);
                drawSceneClipped(g, posX, posY, GameCanvas.clipRect, 0);
            }

            // Draw the columns.
            int i = 0;
            int k = 0;

            // Each column entry is 11 ints: 0 = x, 1 = y, 6 = angle, 10 = segment height, all as
            // fractions of 1024 of the screen.
            for (i = 0; i < columnCount; i++, k += 11) {
                long x = (long) GameCanvas.columnData[k + 0];
                long y = (long) GameCanvas.columnData[k + 1];
                long h = (long) GameCanvas.columnData[k + 10];
                int angle = GameCanvas.columnData[k + 6];

                // Calculate draw coordinates.
                long ix = x * screenWidth >> 10;
                long iy = y * areaHeight >> 10;
                long ih = h * areaHeight >> 10;

                // Get first frame to draw.
                int firstFrame = angle >> 7 & 3;

                for (int j = 0; j < 4; j++, iy += ih) {
                    int frame = firstFrame + j;

                    if (frame >= 4) {
                        // Equivalent to frame % 4; since firstFrame <= 3 and j <= 3, frame is at
                        // most 6 and becomes 0 to 2 here.
                        frame = frame - frame / 4 * 4;
                    }

                    short[] sprite = GameCanvas.shadowA;

                    // The two shadow images alternate by column and by row, giving a checkerboard
                    // pattern.
                    if ((i + j & 1) == 0) {
                        sprite = GameCanvas.shadowB;
                    }

                    drawSpriteFrame(sprite, g, frame, (int) ix, (int) iy);
                }
            }
        }
    }

    /**
     * Method responsible for drawing the message window.
     * 
     * @param g
     *            The canvas graphics.
     */
    public static final void drawMessage(Graphics g) {
        int y = GameCanvas.screenCenterY;

        if (GameCanvas.showResultAnim) {
            getTotalDuration(GameCanvas.bannerSprite);

            // Draw window.
            if (modeTime > 500 && (GameCanvas.bannerSprite[5] & 0x02) == 0) {
                drawSprite(GameCanvas.bannerSprite, g, 0, -25);
            }
        }

        // Draw the status message.
        if (GameCanvas.statusMessage != null) {
            int h = GameCanvas.lineHeight + 3;

            // Draw area.
            g.setColor(0);
            // messageBarHeight is in 10-bit fixed point: >> 10 gives the height in pixels and >> 11
            // gives half of it, so the bar is centred on y + 25.
            g.fillRect(0, y - (GameCanvas.messageBarHeight >> 11) + 25,
                    GameCanvas.screenWidth, GameCanvas.messageBarHeight >> 10);

            // Draw text.
            g.setColor(0xffeb00);
            g.drawString(GameCanvas.statusMessage,
                    screenCenterX + (GameCanvas.messageOffsetX >> 10),
                    y - (h >> 1) + 1 + 25, 17);
        }
    }

    /**
     * Runs the specified action.
     * 
     * @param action
     *            The action to run.
     */
    public static final void runAction(int action) {
        // All failures are caught and only printed, so a failed load or unload leaves the sprite
        // state as it was and the game continues.
        try {
            switch (action) {

                // Unload sprite.
                case 0: {

                    // Check if the sprite is valid.
                    if (currentSprite != null) {
                        // The opponent's look is applied only around the load or unload and
                        // then reset to 0, so later calls run with look 0.
                        setLook(GameCanvas.opponentLook);

                        // Unload sprite.
                        Sprite.unload(GameCanvas.currentSprite);
                        setLook(0);

                        // A collection is requested right after the unload so the freed data can
                        // be reclaimed before the next load.
                        System.gc();
                    }

                    break;
                }

                case 1:
                    Sprite.attach(GameCanvas.cursorSprite, null);
                    break;

                case 2:
                    setLook(GameCanvas.opponentLook);
                    // After loading, refreshSprite and reset must follow so the cached cell data
                    // matches the new sprite.
                    Sprite.load(GameCanvas.currentSprite, GameCanvas.poseFileId,
                            GameCanvas.behaviourFileId, GameCanvas.partBytes);
                    setLook(0);
                    GameCanvas.refreshSprite(GameCanvas.bannerSprite);
                    Sprite.reset(GameCanvas.currentSprite);
                    break;

                default:
                    break;
            }
        }

        catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unloads the current sprite from memory.
     */
    public static final void unloadOpponent() {
        setLook(GameCanvas.opponentLook);
        Sprite.unload(GameCanvas.currentSprite);
        setLook(0);
        // Callers must not use currentSprite after this call until a new one is set, since many
        // paths dereference it without checking.
        GameCanvas.currentSprite = null;
    }

    /**
     * Initializes transition to a specified mode.
     * 
     * @param mode
     *            The game mode to transit to.
     */
    public static final void setMode(byte mode) {
        // As in drawScene, && binds tighter than ||, so the "mode != 5" condition only limits the
        // rightKey match, never the leftKey match.
        boolean left = STYLE_A == leftKey || STYLE_A == rightKey && mode != 5;
        // The same grouping applies here: leftKey equal to STYLE_B sets right even when mode is 5.
        boolean right = STYLE_B == leftKey || STYLE_B == rightKey && mode != 5;

        short top = 0;
        int bottom = GameCanvas.screenHeight;

        // Scan requested mode.
        switch (mode) {

            case 3:
                break;

            default:

                // Set offsets.
                if (left) {
                    top = GameCanvas.topBarHeight;
                }

                if (right) {
                    bottom -= GameCanvas.bottomBarHeight;
                }

                break;
        }

        // Set transformation area.
        setBounds(0, top, GameCanvas.screenWidth, bottom);

        // Set new mode.
        GameCanvas.gameMode = mode;
        GameCanvas.modeTime = 0;

        // Set default flags.
        GameCanvas.fullRedraw = true;

        dispatchState(0, 0, 0);
    }

    /**
     * Names the result that showStatus kept in resultCode: status code 0 to 11 maps to string
     * 372 plus the code.
     */
    public static final String getResultName(byte code) {
        return getString(372 + code);
    }

    /**
     * Shows status message.
     * 
     * @param status
     *            The status.
     */
    public static final void showStatus(byte status) {

        // Lock the engine for three seconds.
        GameEngine.inTransition = true;
        // The engine lock ends 3000 ms after this call, whatever the status mode.
        GameEngine.transitionEndTime = System.currentTimeMillis() + 3000L;

        boutOver = true;

        // Set state.
        resultCode = status;

        showResultAnim = true;
        statusMessage = null;

        setCameraPhase((byte) 1);

        if (status == 9 || status == 10 || status == 11) {

            if (status == 11) {

                // Add time.
                addScore(3000);
            }

            else {

                // Add time.
                addScore(10000);
            }

            blinkFlag = true;

            if (status == 11) {

                // Set message.
                statusMessage = getString(205);
            }

            else {

                // Get text index.
                int textIndex = 224;

                if (status == 9) {
                    textIndex = 223;
                }

                // Set message.
                statusMessage = getString(textIndex);
            }

            nextMode = 9;

            setCameraPhase((byte) 1);

            // The target x is cursorSprite.x >> 9, twice the 10-bit integer part, while the
            // failure branch below uses x * 5 >> 10.
            setTarget(cursorSprite.x >> 9, 0);

            // Set mode.
            setMode((byte) 12);

            if (gameType == 0) {

                // This reaches the last bout of the circuit: entries after the first two are in
                // groups of 4, so a length of 18 gives 4 bouts and triggers the reset when
                // boutIndex is 3.
                if (boutIndex + 1 == (circuitData[circuitIndex].length
                        - 2) / 4) {
                    initColumns();
                    // The early return skips nothing further here, since setMode(12) has already
                    // run.
                    return;
                }
            }
        }

        else {

            blinkFlag = false;

            if (status == 4 || status == 5 || status == 6) {
                // Modes 4 to 6 move back one checkpoint before the message is chosen.
                roundIndex--;
            }

            switch (status) {

                case 0:
                case 3:
                case 7:
                    statusMessage = getString(223);
                    break;

                case 1:
                    statusMessage = getString(224);
                    break;

                case 2:

                    // Message with the sprite's name.
                    GameCanvas.argBuffer[0] = GameCanvas.currentSprite.name;
                    statusMessage = formatString(206, GameCanvas.argBuffer);
                    GameCanvas.argBuffer[0] = null;
                    break;

                default:
                    statusMessage = getString(212);
                    break;
            }

            nextMode = 10;

            setTarget(currentSprite.x * 5 >> 10, 0);

            // Set mode.
            setMode((byte) 12);

        }

    }

    /**
     * Check transitions.
     */
    public static final void checkTransition() {

        // Scan game mode.
        switch (gameMode) {

            case 6: {
                int status = 13;

                // An idle time over 10 takes priority over the knock-downs-left check; status 13 means
                // no transition.
                if (GameCanvas.refereeCount > 10) {
                    status = 9;
                }

                else if (GameCanvas.currentSprite.knockDownsLeft == 0
                        && (GameCanvas.challengeFlags & 0x20) == 0) {
                    status = 10;
                }

                if (status != 13) {

                    // Checkpoint bits 0x40, 0x80 and 0x100 map to checkpoints 0, 1 and 2 and
                    // replace the status only when that checkpoint is not the current one.
                    if ((GameCanvas.challengeFlags & 0x40) != 0
                            && GameCanvas.roundIndex != 0) {
                        status = 4;
                    }

                    else if ((GameCanvas.challengeFlags & 0x80) != 0
                            && GameCanvas.roundIndex != 1) {
                        status = 5;
                    }

                    else if ((GameCanvas.challengeFlags & 0x100) != 0
                            && GameCanvas.roundIndex != 2) {
                        status = 6;
                    }

                    // Show messages.
                    showStatus((byte) status);
                    return;
                }

                break;
            }

            case 7: {

                if (GameCanvas.refereeCount > 10) {

                    // Show messages.
                    showStatus((byte) 0);
                    return;
                }

                if ((GameCanvas.challengeFlags & 0x10) != 0) {
                    showStatus((byte) 3);
                    return;
                }

                if ((GameCanvas.challengeFlags & 0x08) != 0) {
                    showStatus((byte) 7);
                    return;
                }

                if (GameCanvas.gameType == 1) {
                    showStatus((byte) 0);
                    return;
                }

                break;
            }

            case 11: {

                if ((GameCanvas.challengeFlags & 0x100) != 0
                        && roundIndex != 2) {

                    // Show messages.
                    showStatus((byte) 6);
                    return;
                }

                if ((GameCanvas.challengeFlags & 0x20) != 0) {
                    showStatus((byte) 8);
                    return;
                }

                // A boutScore below the opponent's pointsToWin reports status 2; reaching it
                // reports status 11.
                if (GameCanvas.boutScore < currentSprite.anim.pointsToWin) {
                    showStatus((byte) 2);
                    return;
                }

                showStatus((byte) 11);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Inserts a value into a table sorted in descending order, dropping the
     * last entry.
     */
    public static final void insertSorted() {

        // Create table.
        int[] table = null;

        // Value to insert.
        int value = totalScore;

        // Scan type.
        switch (GameCanvas.gameType) {

            case (byte) 0: {
                table = careerHighScores[GameCanvas.circuitIndex];
                break;
            }

            case (byte) 1: {
                value = GameCanvas.boutIndex;
                table = counters;
                break;
            }

            case (byte) 2: {
                table = fightHighScores[GameCanvas.boutIndex];
                break;
            }

            default: {
                return;
            }
        }

        // Starting one past the end, smaller entries shift down by one, which drops the last one;
        // the value is written where the left neighbour is not smaller. Example: [9,5,2] with 6
        // inserted gives [9,6,5].
        int k = table.length;
        int i = k;
        int j = 0;

        // Shift smaller entries down until the insertion point is found.
        while (i > -1) {

            j = 0;

            if (i > 0) {
                j = table[i - 1];
            }

            // Ties stop the shift, so an equal value goes after the existing entries; a value not
            // larger than the last entry is not inserted.
            if (i > 0 && j < value) {

                if (i < k) {
                    table[i] = j;
                }

                --i;
            }

            else {

                if (i < k) {
                    table[i] = value;
                }

                break;
            }
        }
    }

    /**
     * Initializes the column entries.
     */
    public static final void initColumns() {
        // Sixteen entries of 11 ints each need columnData to hold at least 176 ints.
        GameCanvas.columnCount = 16;

        for (int i = 0, j = 0; i < GameCanvas.columnCount; ++i, j += 11) {
            initColumn(GameCanvas.columnData, j);
        }
    }

    /**
     * Fills the 11 slots of one entry at the given offset with random starting
     * values.
     * 
     * @param columns
     *            The entry array.
     * @param offset
     *            The offset of the entry in the array.
     */
    public static final void initColumn(int[] columns, int offset) {

        // Return values are unused.
        randomRange(1024, 4096);
        randomInt(2048);

        // The length is 6 to 8 times 32 (randomRange includes both bounds); an entry with
        // length 224 starts between 896 and 896 + 55 above the top.
        int length = randomRange(6, 8) << 5;
        columns[offset + 10] = length;
        int span = length * 4;
        int speed = randomRange(-4, 3);

        // A zero speed is turned into 1 so every entry moves; this makes 1 twice as likely as the
        // other values.
        if (speed == 0) {
            speed++;
        }

        columns[offset + 2] = speed << 6;
        columns[offset + 0] = randomInt(16) << 6;
        columns[offset + 1] = -(randomInt(span >> 4) + span);
        columns[offset + 3] = randomRange(256, 512);
        columns[offset + 9] = 0;
        columns[offset + 5] = 0;
        columns[offset + 4] = 0;
        columns[offset + 6] = randomInt(128);
        columns[offset + 7] = 1;
        // Slot 8 is set 32 to 128 units to the right of the starting x in slot 0.
        columns[offset + 8] = columns[offset + 0]
                + (randomRange(1, 4) << 5);
    }

    /**
     * Initializes particles.
     */
    public static final void initParticles() {
        particleCount = 4;

        for (int i = 0, j = 0; i < 4; ++i, j += 8) {

            // Calculate proper direction.
            int x = -randomRange(1024, 4096);
            int y = randomInt(2048);

            // Transform.
            if (direction < 0) {
                // Both speed components are negated so the smoke drifts away from the side given
                // by the direction.
                x = -x;
                y = -y;
            }

            // Set speed.
            particleData[j + 2] = x;
            // Slot 0 holds the vertical speed and slot 2 the horizontal one; the same layout is
            // used in stepFrame.
            particleData[j + 0] = y;

            // Generate random frame.
            particleData[j + 1] = randomInt(16) << 6;

            // Reset timers.
            particleData[j + 3] = particleData[j + 4]
                    = particleData[j + 5] = particleData[j + 6]
                    = particleData[j + 7] = 0;
        }
    }

    /**
     * Handles the timeout for idle state.
     * 
     * @param elapsed
     *            Elapsed time.
     * @param held
     *            Keys held.
     * @param pressed
     *            Keys pressed.
     */
    public static final void handleTimeout(int elapsed, int held, int pressed) {

        // Check if timeout has elapsed.
        if (GameCanvas.modeTime > 2500 || (GameCanvas.modeTime > 250
                && (pressed & 0x10) != 0)) {
            setMode((byte) 1);
        }
    }

    /**
     * Handles the determining winner state.
     * 
     * @param elapsed
     *            Elapsed time.
     * @param held
     *            Keys held.
     * @param pressed
     *            Keys pressed.
     */
    public static final void handleFinish(int elapsed, int held, int pressed) {

        moveSprite(elapsed, held, pressed);
        reduceTime(elapsed);

        // The cursor sprite finishing is checked first, so if both sprites finish in the same
        // frame, mode 4 wins.
        if (cursorSprite.knockedDown) {

            setMode((byte) 4);
            return;
        }

        if (currentSprite.knockedDown) {

            setMode((byte) 5);
            return;
        }

        if (boutOver) {

            setMode((byte) 11);
            return;
        }

        if (finishFlag) {

            setMode((byte) 2);
        }
    }

    /**
     * Handles the end of a round.
     * 
     * @param elapsed
     *            Elapsed time.
     * @param held
     *            Keys held.
     * @param pressed
     *            Keys pressed.
     */
    public static final void handleRoundEnd(int elapsed, int held, int pressed) {

        // Get total animation time.
        int endTime = 500 + GameCanvas.getTotalDuration(GameCanvas.bannerSprite);

        if (elapsed == 0) {
            GameCanvas.wipeLeft = 0;
            GameCanvas.wipeRight = 0;

            GameCanvas.restartAnimation(GameCanvas.bannerSprite);
        }

        GameCanvas.updateSprite(GameCanvas.bannerSprite, elapsed);

        // Play the sound on the first frame.
        if (GameCanvas.modeTime > 0
                && GameCanvas.modeTime - elapsed <= 0) {
            GameEngine.playEffect(131076);
        }

        if (GameCanvas.modeTime > 2000 + endTime) {

            if ((GameCanvas.challengeFlags & 0x40) != 0
                    && GameCanvas.roundIndex == 1) {

                // Show messages.
                showStatus((byte) 4);
                return;
            }

            if ((GameCanvas.challengeFlags & 0x80) != 0
                    && GameCanvas.roundIndex == 2) {

                // Show messages.
                showStatus((byte) 5);
                return;
            }

            int delta = elapsed * 2 / 3;

            // Clamp at 716 once the target is passed.
            GameCanvas.wipeLeft += delta;

            // The value is set to 716 once the sign of (716 - value) differs from the sign of
            // delta, meaning the step went past the target. Example: 700 + 20 = 720 is clamped to
            // 716.
            if ((delta & 0x80000000)
                    != ((716 - GameCanvas.wipeLeft) & 0x80000000)) {
                GameCanvas.wipeLeft = 716;
            }

            GameCanvas.wipeRight += delta;

            if ((delta & 0x80000000)
                    != ((716 - GameCanvas.wipeRight) & 0x80000000)) {
                GameCanvas.wipeRight = 716;
            }

            setClockVisible(false);

            // The mode changes only when both counters have reached 716.
            if (GameCanvas.wipeLeft == 716
                    && GameCanvas.wipeRight == 716) {
                snapToTarget(0, 0);
                setMode((byte) 3);
            }

            return;
        }

        // The blink toggles every 256 ms once the sprite animation has finished.
        setClockVisible((GameCanvas.modeTime - endTime & 0x100) != 0);
    }

    /**
     * Handles the starting state.
     * 
     * @param elapsed
     *            Elapsed time.
     * @param held
     *            Keys held.
     * @param pressed
     *            Keys pressed.
     */
    public static final void handleStart(int elapsed, int held, int pressed) {

        // All setup happens in the frame with elapsed 0; that frame returns before the dialog is
        // updated.
        if (elapsed == 0) {
            GameCanvas.recoveryPending = true;

            if ((GameCanvas.challengeFlags & 0x10) != 0) {
                GameCanvas.cursorSprite.health = 1;
            }

            GameCanvas.currentSprite.knockDownsLeft = 3;
            GameCanvas.cursorSprite.knockDownsLeft = 3;

            GameCanvas.resetCamera();
            GameCanvas.setTarget(0, 0);

            GameCanvas.openDialog(GameCanvas.roundIndex,
                    GameCanvas.getCurrentSprite());

            if ((GameCanvas.challengeFlags & 0x40) != 0
                    && GameCanvas.roundIndex == 1) {

                // Show messages.
                showStatus((byte) 4);
            }

            else if ((GameCanvas.challengeFlags & 0x80) != 0
                    && GameCanvas.roundIndex == 2) {

                // Show messages.
                showStatus((byte) 5);
            }

            Sprite.prepare(GameCanvas.currentSprite);
            GameCanvas.setAction(0);

            // Clear energy.
            GameCanvas.energy = 0;

            // Set default flags.
            GameCanvas.fullRedraw = true;
            return;
        }

        GameCanvas.updateDialog(elapsed, held, pressed);

        if (modeTime > 250 && GameCanvas.dialogFinished) {
            // The speed is given in 10-bit fixed point: one screen height per unit.
            Sprite.setSpeed(cursorSprite, screenHeight << 10);
            // This sets the round timer to 180000, probably in milliseconds, which would be 3
            // minutes.
            roundTimeLeft = 180000;
            Sprite.setAnimation(currentSprite, 3);

            // Set mode.
            setMode((byte) 8);
        }
    }

    /**
     * Handles the playing state.
     * 
     * @param elapsed
     *            Elapsed time.
     * @param held
     *            Keys held.
     * @param pressed
     *            Keys pressed.
     */
    public static final void handlePlay(int elapsed, int held, int pressed) {

        // Check if the state has started.
        if (GameCanvas.modeTime == 0 && elapsed == 0) {
            GameCanvas.started = false;

            GameCanvas.setTarget(0, 0);

            // Clear energy.
            GameCanvas.energy = 0;
            GameCanvas.bufferedKeys = 0;

            GameCanvas.resetHud();
        }

        else if (GameCanvas.modeTime >= 1000) {

            if (!GameCanvas.started) {
                Sprite leader = GameCanvas.currentSprite;
                Animation animation = leader.anim;
                byte[] key = animation.keys[animation.keyIndex];
                short[] pose = leader.frames[GameCanvas.getRecordValue(
                        key, key[2])];
                int index = GameCanvas.indexOfEntry(pose,
                        leader.primaryAnim[1]);

                int actionId = 15;

                // Bit 0 of the first or third value at the matched frame entry selects action 16
                // instead of 15.
                if ((pose[index + 0] & 0x01) != 0
                        || (pose[index + 2] & 0x01) != 0) {
                    actionId = 16;
                }

                GameCanvas.setAction(actionId);

                GameCanvas.cursorSprite.primaryAnim[5] &= ~0x01;

                Sprite.setAnimation(leader, 2);

                // Set started flag.
                GameCanvas.started = true;
            }

            GameCanvas.updateCamera(elapsed);

            Sprite.update(GameCanvas.currentSprite, elapsed);
            Sprite.update(GameCanvas.cursorSprite, elapsed);

            // Get total animation time for the cursor sprite.
            int endTime = GameCanvas.getTotalDuration(GameCanvas.cursorSprite.primaryAnim);

            if (GameCanvas.modeTime > 1000 + endTime) {
                // The speed is halved compared with the starting state: screenHeight << 9 is half
                // a screen height per unit.
                Sprite.setSpeed(cursorSprite, screenHeight << 9);

                if (GameCanvas.modeTime > 2000 + endTime) {

                    if ((GameCanvas.challengeFlags & 0x08) != 0) {

                        // Show messages.
                        showStatus((byte) 7);
                    }

                    else if (GameCanvas.cursorSprite.knockDownsLeft == 0) {

                        // Show messages.
                        showStatus((byte) 1);
                    }

                    else {

                        // Begin the round.
                        GameCanvas.beginCount((byte) 0);

                        GameCanvas.setAction(14);

                        GameCanvas.cursorSprite.primaryAnim[5] |= 0x01;

                        GameCanvas.setMode((byte) 7);

                        Sprite.setAnimation(currentSprite, 2);
                    }
                }
            }
        }
    }

    /**
     * Runs the player's count while the player is down.
     * 
     * @param elapsed
     *            Elapsed time.
     * @param held
     *            Keys held.
     * @param pressed
     *            Keys pressed.
     */
    public static final void updatePlayerDown(int elapsed, int held, int pressed) {

        // Get sprite.
        Sprite s = GameCanvas.cursorSprite;

        // Physics runs at double speed in this state.
        GameCanvas.updateCamera(elapsed << 1);
        GameCanvas.updateCount(elapsed, pressed);

        if (GameCanvas.hitsLeft <= 0) {
            Sprite.stop(s);

            // The player gets up with the health computeCurve gives, cut to a short.
            s.health = (short) GameCanvas.computeCurve();

            setMode((byte) 8);
        }
    }

    /**
     * Steps one frame of the state where both sprites move to the screen
     * edges.
     * 
     * @param elapsed
     *            Time elapsed to the last step.
     * @param held
     *            Keys held.
     * @param pressed
     *            Keys pressed.
     */
    public static final void stepFrame(int elapsed, int held, int pressed) {

        // Horizontal limit in fixed point.
        int screenLimit = GameCanvas.screenWidth << 10;

        Sprite leader = GameCanvas.getCurrentSprite();

        if (GameCanvas.modeTime == 0 && elapsed == 0) {

            // Reset the flag.
            GameCanvas.started = false;
            GameCanvas.addScore(3000);

            GameCanvas.setTarget(0, 0);

            if (GameCanvas.playerPose == 5) {
                // A cursor state of 5 holds the white flash for 7000 ms instead of 500 ms;
                // drawScene flashes in 100 ms halves of each 200 ms period.
                GameCanvas.knockdownFlashTimer = 7000;
            }

            else {
                GameCanvas.knockdownFlashTimer = 500;
            }

            if (GameCanvas.playerPose != 1 && GameCanvas.playerPose != 3) {

                // Set direction.
                GameCanvas.direction = -1;
            }

            else {

                // Set direction.
                GameCanvas.direction = 1;
            }

            GameCanvas.initParticles();
            return;
        }

        GameCanvas.updateCamera(elapsed);

        int j = 0;
        int sx = 0;

        for (int i = 0, k = 0; i < GameCanvas.particleCount;
                ++i, k += 8) {

            GameCanvas.stepPhysics(GameCanvas.particleData,
                    k, elapsed);

            // Check if particle has left the screen.
            sx = GameCanvas.particleData[k + 2];

            if (sx > 0) {
                // A particle is recycled once it has passed 1280 moving one way or -256 moving the
                // other, 256 beyond each edge of the 0 to 1024 range.
                j = (GameCanvas.particleData[k + 0]) > 1280
                        ? 1 : 0;
            }

            else {
                j = (GameCanvas.particleData[k + 0]) < -256
                        ? 1 : 0;
            }

            // If so, regenerate it.
            if (j != 0) {

                // Calculate proper direction.
                int x = -GameCanvas.randomRange(1024, 4096);
                int y = GameCanvas.randomRange(1024, 2048) + 256;

                // Transform.
                if (sx > 0) {
                    x = -x;
                    y = -y;
                }

                // Set speed.
                GameCanvas.particleData[k + 2] = x;
                GameCanvas.particleData[k + 0] = y;

                // Generate random frame.
                GameCanvas.particleData[k + 1] = GameCanvas.randomInt(16) << 6;
            }
        }

        GameCanvas.knockdownFlashTimer -= elapsed;

        if (GameCanvas.knockdownFlashTimer < 0) {
            // The timer is clamped at 0 so the flash test in drawScene, knockdownFlashTimer > 0, stops; the
            // short subtraction could otherwise wrap.
            GameCanvas.knockdownFlashTimer = 0;
        }

        if (GameCanvas.modeTime > 400) {

            int x = leader.x;
            // The sprites start moving 400 ms into the mode in opposite directions at 80 and 70
            // fixed-point units per ms, clamped to one screen width either side.
            x += elapsed * 80 * GameCanvas.direction;

            if (x < -screenLimit) {
                x = -screenLimit;
            }

            // Out of frame.
            if (x > screenLimit) {
                x = screenLimit;
            }

            Sprite.setX(leader, x);

            x = GameCanvas.cursorSprite.x;
            x += elapsed * 70 * -GameCanvas.direction;

            if (x < -screenLimit) {
                x = -screenLimit;
            }

            // Out of frame.
            if (x > screenLimit) {
                x = screenLimit;
            }

            Sprite.setX(GameCanvas.cursorSprite, x);
        }

        int x2 = GameCanvas.cursorSprite.x;
        int x1 = leader.x;

        if (x2 < 0) {
            x2 = -x2;
        }

        if (x1 < 0) {
            x1 = -x1;
        }

        // Both sprites must be at the clamp limit; the first time, only the phase changes, and
        // mode 6 follows on a later frame unless cameraPhase is 2.
        if (x2 == screenLimit && x1 == screenLimit) {

            if (!GameCanvas.started) {
                GameCanvas.started = true;
                GameCanvas.setCameraPhase((byte) 2);
                return;
            }

            if (cameraPhase != 2) {
                GameCanvas.setAction(0);
                GameCanvas.setMode((byte) 6);
            }
        }
    }

   

    public static final void updateOpponentDown(int timeElapsed, int held, int pressed) {
        if (modeTime == 0 && timeElapsed == 0) {
            beginCount((byte)1);
            setCameraPhase((byte) 2);
            Sprite.setAnimation(currentSprite, 0);
            // The rise speed comes from the frame height difference, shifted left by 9 into the
            // fixed-point velocity scale.
            Sprite.setVelY(currentSprite, (currentSprite.bounds[7] - currentSprite.bounds[5]) << 9);
        }
        updateCamera(timeElapsed);
        if (modeTime <= 1000) return;
        boolean respawn = false;
        updateCount(timeElapsed, pressed);
        if (hitsLeft <= 0) respawn = true;
        if (respawn) {
            Sprite.reset(currentSprite);
            // The opponent gets up with the health computeCurve gives before switching to mode 8.
            currentSprite.health = (short) computeCurve();
            setMode((byte)8);
        }
    }

    public static final void updateWalking(int timeElapsed, int held, int pressed) {
        boolean done = false;
        Animation anim = currentSprite.anim;
        if (timeElapsed == 0) {
            bufferedKeys = 0;
            idleAtStart = anim.keyIndex == (idleAnimation = anim.params[3]);
            hudDirtyMask = -1;
        }
        updateCount(timeElapsed, 0);
        Sprite.update(cursorSprite, timeElapsed);
        Sprite.update(currentSprite, timeElapsed);
        if (recoveryPending && modeTime > 500) {
            if (cursorSprite.health != cursorSprite.maxHealth && (challengeFlags & 16) == 0) {
                Sprite.recover(cursorSprite, (byte) (randomInt(300) / 10));
                markSideDirty(true);
            }
            if (currentSprite.health != currentSprite.maxHealth) {
                Sprite.recover(currentSprite, (byte) (randomInt(300) / 10));
                markSideDirty(false);
            }
            recoveryPending = false;
            hudDirtyMask = 31;
        }
        idleAtStart &= !anim.finished;
        if (idleAtStart && anim.keyIndex != idleAnimation || !idleAtStart && modeTime > 1000) {
            int poseSlot = 5 + roundIndex;
            if (anim.keyIndex != anim.params[poseSlot]) {
                Sprite.setAnimation(currentSprite, poseSlot);
            }
            setTarget(0, 0);
            // each velocity is moved toward zero without overshooting it
            int acceleration = timeElapsed * 120;
            int step = 0 < currentSprite.velX ? -acceleration : acceleration;
            int newVelocity = currentSprite.velX + step;
            // Clamp test: if step and the remaining gap (0 - newVelocity) differ in sign bit, the
            // step overshot zero, so the velocity stops at 0. Example: velX 500, timeElapsed 10
            // gives step -1200 and newVelocity -700; the gap 700 is positive while the step is
            // negative, so the result is 0.
            if ((step & 0x80000000) != ((0 - newVelocity) & 0x80000000)) newVelocity = 0;
            Sprite.setVelX(currentSprite, newVelocity);
            step = 0 < currentSprite.velY ? -acceleration : acceleration;
            newVelocity = currentSprite.velY + step;
            if ((step & 0x80000000) != ((0 - newVelocity) & 0x80000000)) newVelocity = 0;
            Sprite.setVelY(currentSprite, newVelocity);
            // The second sprite brakes faster, at 200 per time unit against 120 for the current
            // sprite, so it usually stops first.
            acceleration = timeElapsed * 200;
            step = 0 < cursorSprite.velX ? -acceleration : acceleration;
            newVelocity = cursorSprite.velX + step;
            if ((step & 0x80000000) != ((0 - newVelocity) & 0x80000000)) newVelocity = 0;
            Sprite.setVelX(cursorSprite, newVelocity);
            step = 0 < cursorSprite.velY ? -acceleration : acceleration;
            newVelocity = cursorSprite.velY + step;
            if ((step & 0x80000000) != ((0 - newVelocity) & 0x80000000)) newVelocity = 0;
            Sprite.setVelY(cursorSprite, newVelocity);
            updateCamera(timeElapsed);
            // The walk ends only when all four velocity components are exactly zero, which the
            // overshoot clamps above guarantee in finite time, and after the pose animation has
            // had its full duration.
            if (currentSprite.velX == 0 && currentSprite.velY == 0 && cursorSprite.velY == 0 && cursorSprite.velX == 0) {
                if (modeTime >= Sprite.getAnimationDuration(currentSprite)) done = true;
            }
        }
        if (done) {
            setAction(0);
            statusMessage = null;
            nextMode = 1;
            showResultAnim = false;
            if (roundTimeLeft == 180000) {
                showResultAnim = true;
            }
            statusMessage = getString(225);
            setMode((byte)12);
            currentSprite.velX = (currentSprite.velY = (cursorSprite.velX = (cursorSprite.velY = 0)));
            currentSprite.dirty = (cursorSprite.dirty = true);
            Sprite.setAnimation(currentSprite, 5 + roundIndex);
            resetCount();
        }
    }

    public static final void updateWin(int timeElapsed, int held, int pressed) {
        boolean done = false;
        boolean completedTrack = false;

        levelDone = false;
        firstWinPending = false;
        resultConfirmed = false;
        int nextState = -4;
        int nextBout = boutIndex;
        if (timeElapsed == 0) {
            int pose = 17;
            if (challengeFlags == 0 && gameType == 0) {
                // Each circuit row holds 2 header values followed by 4 values per column, so a row
                // of length 18 has (18 - 2) / 4 = 4 columns.
                int maxColumns = (circuitData[circuitIndex].length - 2) / 4;
                if (boutIndex == maxColumns - 1) {
                    pose = 18 + circuitIndex;
                }
            }
            setAction(pose);
            // -2 clears bit 1 of the second sprite's flags.
            cursorSprite.primaryAnim[5] &= -2;
            if (resultCode == 11) {
                Sprite.setAnimation(currentSprite, 4);
            }
        }
        updateCamera(timeElapsed);
        Sprite.update(cursorSprite, timeElapsed);
        // Each column takes 11 consecutive ints in columnData; B walks the record starts while A
        // counts columns. A column is re-initialised once its second field passes 1024.
        for (int A = 0, B = 0; A < columnCount; ++A) {
            stepPhysics(columnData, B, timeElapsed);
            if (columnData[B + 1] > 1024L) {
                initColumn(columnData, B);
            }
            B += 11;
        }
        int poseDuration = getTotalDuration(cursorSprite.primaryAnim);
        // The state switch below runs only once 1000 ms plus the duration of the second sprite's
        // current pose has elapsed. Until then only the camera, the player and the columns advance.
        if (modeTime < 1000 + poseDuration) return;
        columnCount = 0;
        switch (gameType) {
            case 0: {
                completedTrack = true;
                nextState = 60;
                if (circuitIndex < circuitCount){
                    careerSaveMark = 3;
                    careerScore = totalScore;
                    careerBout = (byte) (boutIndex + 1);
                    careerCircuit = (byte) circuitIndex;
                    if (resultCode == 9 || resultCode == 10) {
                        careerKnockouts++;
                    }
                }
                // Converts the bout inside the current circuit into an absolute part number by
                // adding the earlier circuits' sizes. Note that this uses length / 4 here but
                // (length - 2) / 4 elsewhere.
                int localAbsCircuit = boutIndex;
                for (int track = 0; track < circuitIndex; ++track) {
                    localAbsCircuit += circuitData[track].length / 4;
                }
                if (unlockedCount <= localAbsCircuit) {
                    if (localAbsCircuit == 0) {
                        firstWinPending = true;
                    }
                    unlockedCount = (byte) (localAbsCircuit + 1);
                }
                if (GameEngine.demoActive) {
                    careerCircuit = -1;
                    completedTrack = true;
                }
                if (localAbsCircuit >= GameEngine.demoLevelCount - 1 && GameEngine.demoLevelCount > -1 && GameEngine.demoActive) {
                    controller.setState(87);
                    return;
                }
                short[] lCircuit = circuitData[circuitIndex];
                if (boutIndex + 1 >= (lCircuit.length - 2) / 4) {
                    done = true;
                    // One bit per circuit in unlockedMask records completion. levelDone is
                    // raised only the first time the last circuit's bit gets set.
                    int localTrackMask = 1 << circuitIndex;
                    if ((unlockedMask & localTrackMask) == 0) {
                        if (circuitIndex == circuitCount - 1) {
                            levelDone = true;
                        }
                        unlockedMask |= localTrackMask;
                    }
                    careerCircuit = -1;
                }
                break;
            }
            case 1: {
                ladderBout = (short) (boutIndex + 1);
                // Wraps a negative part index into 0..partsPerCircuit-1 by adding whole multiples.
                // Example: -3 with 4 parts adds (3 / 4 + 1) * 4 = 4, giving 1.
                if (ladderBout < 0) {
                    ladderBout += ((-ladderBout) / partsPerCircuit + 1) * partsPerCircuit;
                }
                ladderSaveMark = 3;
                ladderHealth = (byte) cursorSprite.health;
                ladderScore = totalScore;
                completedTrack = true;
                ++nextBout;
                break;
            }
            case 2: {
                nextState = 61;
                done = true;
                break;
            }
        }
        if (done) {
            insertSorted();
            completedTrack = true;
        }
        if (completedTrack) {
            saveGame(false);
        }
        // -4 is the sentinel for "no state chosen", which holds only in mode 1. In that case the
        // next bout is started instead of changing state.
        if (nextState != -4) {
            if (nextState == 1) {
                requestState(20);
                return;
            }
            controller.setState(nextState);
        } else {
            startLevel(nextBout);
        }
    }

    public static final void updateLoss(int timeElapsed, int held, int pressed) {
        if (timeElapsed == 0) {
            Sprite.setAnimation(currentSprite, 2);
            wipeRight = 0;
            wipeLeft = 0;
            statusMessage = getString(226);
        }

        int localDuration;
        int endTime = (localDuration = Sprite.getAnimationDuration(currentSprite)) + 4000;
        if (modeTime < localDuration) {
            Sprite.update(currentSprite, timeElapsed);
        }else if (modeTime > localDuration + 500) {
            // both wipes grow toward 716 without passing it
            int step = (timeElapsed << 1) / 3;
            wipeLeft += step;
            // Same sign-bit clamp as the velocity braking: once the step would carry the wipe past
            // 716 the value is pinned there. Example: timeElapsed 30 gives step 20; at wipeLeft
            // 710 the sum 730 leaves a gap of -14, so it becomes 716.
            if ((step & 0x80000000) != ((716 - wipeLeft) & 0x80000000)) {
                wipeLeft = 716;
            }
            wipeRight += step;
            if ((step & 0x80000000) != ((716 - wipeRight) & 0x80000000)) {
                wipeRight = 716;
            }
        }

        if (modeTime > endTime) {
            addScore(-GameCanvas.boutScore);
            resultConfirmed = false;
            switch (gameType) {
                case 0: {
                    // A life is consumed on each hurt. When the counter drops below zero the score
                    // is stored and the minigame is cleared before returning to state 60.
                    if (--retriesLeft < 0) {
                        insertSorted();
                        careerCircuit = -1;
                    }
                    careerSaveMark = 3;
                    saveGame(false);
                    controller.setState(60);
                    break;
                }
                case 1: {
                    insertSorted();
                    controller.setState(63);
                    ladderBout = 0;
                    saveGame(false);
                    return;
                }
                case 2: {
                    controller.setState(61);
                    return;
                }
            }
        }

    }

    public static final void updateResultMessage(int timeElapsed, int held, int pressed) {
        boolean done = false;
        fullRedraw = true;
        if (timeElapsed == 0) {
            messageHold = 600;
            if (statusMessage != null) {
                // A pending message starts one full screen width to the left, again in the
                // shifted-by-10 fixed point used for messageBarHeight and messageOffsetX.
                messageOffsetX = -(screenWidth << 10);
            }
            restartAnimation(bannerSprite);
            return;
        }

        updateCamera(timeElapsed);
        for (int A = 0, B = 0; A < columnCount; ++A) {
            stepPhysics(columnData, B, timeElapsed);
            if (columnData[B + 1] > 1024L) {
                initColumn(columnData, B);
            }
            B += 11;
        }
        if (nextMode == 10) {
            int maxVelY = screenHeight << 10;
            int step = timeElapsed * 100;
            if (maxVelY < cursorSprite.velY) step = -step;
            int newVelocity = cursorSprite.velY + step;
            // Moves velY toward maxVelY from either side and stops on it with the same sign-bit
            // overshoot check; the direction is flipped when the velocity is already above the
            // target.
            if ((step & 0x80000000) != ((maxVelY - newVelocity) & 0x80000000)) newVelocity = maxVelY;
            Sprite.setVelY(cursorSprite, newVelocity);
            Sprite.update(cursorSprite, timeElapsed);
        }
        if (modeTime > 500) {
            int animDuration = getTotalDuration(bannerSprite);
            if (showResultAnim) {
                if (modeTime > 500 && modeTime - timeElapsed <= 500) {
                    GameEngine.playEffect(131076);
                }
                // animation is done? -> finished
                if ((bannerSprite[5] & 2) == 0) {
                    updateSprite(bannerSprite, timeElapsed);
                } else if (modeTime >= 500 + animDuration + 2000) {
                    done = true;
                }
                if (GameEngine.demoActive && GameEngine.pageStartTime == -1L) {
                    GameEngine.pageStartTime = seed;
                }
            }else if (statusMessage == null && modeTime >= 2500) done = true;

            if (statusMessage != null) {
                boolean toBarHeight = false;
                boolean toOffsetX = false;
                boolean toHold = false;
                int from = 0;
                int to = 0;
                int vel = 0;
                int rowY = (lineHeight + 3) << 11;
                int endX = screenWidth << 10;
                int slideVel = timeElapsed * 200;

                // while the message is still left of the screen it moves down to its row
                if (messageBarHeight < rowY && messageOffsetX < 0) {
                    toBarHeight = true;
                    from = messageBarHeight;
                    to = rowY;
                    vel = slideVel;
                }
                // at its row it slides in, waits for the hold time, then slides out to the right
                if (messageBarHeight == rowY && messageOffsetX < 0) {
                    toOffsetX = true;
                    from = messageOffsetX;
                    to = 0;
                    vel = timeElapsed * 350;
                } else if (messageBarHeight == rowY && messageOffsetX < endX) {
                    if (messageHold == 0) {
                        toOffsetX = true;
                        from = messageOffsetX;
                        to = endX;
                        vel = timeElapsed * 450;
                    } else {
                        toHold = true;
                        from = messageHold;
                        to = 0;
                        vel = -timeElapsed;
                    }
                }
                // once it is right of the screen it moves back up
                if (messageOffsetX == endX && messageBarHeight > 0) {
                    toBarHeight = true;
                    from = messageBarHeight;
                    to = 0;
                    vel = -slideVel;
                }

                int result = from + vel;
                // Shared clamp for whichever quantity was chosen above: result is pinned to to
                // once vel would step past it. If none of the three branches matched, from, to
                // and vel are all 0 and nothing changes.
                if ((vel & 0x80000000) != ((to - result) & 0x80000000)) {
                    result = to;
                }
                if (toBarHeight) {
                    messageBarHeight = result;
                }
                if (toOffsetX) {
                    messageOffsetX = result;
                }
                if (toHold) {
                    messageHold = result;
                }

                // The message sequence is complete only when it has left on the right and returned
                // to the top. The same frame can then also hand over to nextMode.
                if (messageOffsetX == endX && messageBarHeight == 0) {
                    done = true;
                }
            }
        }
        if (done) setMode(nextMode);
    }

    public static final void setPlayer(Sprite player) {
        energy = 0;
        energyActive = false;
        playerHit = false;
        cursorSprite = player;
        playerPose = 0;
    }

    public static final void paintPlayer(Graphics graphics, short x, short y) {
        drawSprite(cursorSprite, graphics, x, y);

    }

    public static final int handleInput(int timeElapsed, int keyStates, int pressedKeys) {
        int action = 16;
        // energy acts as a 0..100 energy gauge. The special move spends 33 of it, which is
        // applied here on the frame after it was triggered.
        if (energy > 100) {
            energy = 100;
        }
        if (specialCostPending) {
            energy -= 33;
            specialCostPending = false;
        }
        Sprite.update(cursorSprite, timeElapsed);
        if ((cursorSprite.primaryAnim[5] & 2) != 0 && playerPose != 8) {
            setPose(0);
            action = 3;
        }
        if ((cursorSprite.primaryAnim[5] & 4) != 0) {
            short[] frame = cursorSprite.frames[playerPose];
            int entry = indexOfEntry(frame, cursorSprite.primaryAnim[1]);
            if ((frame[entry + 9] & 1) != 0) {
                markInfoDirty();
                addEnergy(2);
            }
        }
        // States 0 and 13 accept new commands. State 8 is held only while one of the bits in 8194
        // stays down, and other states buffer presses in bufferedKeys for later.
        if (playerPose != 0 && playerPose != 13) {
            if (playerPose == 8) {
                if ((keyStates & 8194) == 0) {
                    setAction(0);
                    action = 3;
                }
            } else if (pressedKeys != 0) {
                switch (playerPose) {
                    case 10: 
                    case 11: 
                    case 12: 
                    case 14: {
                        break;
                    }
                    default: {
                        bufferedKeys = pressedKeys;
                    }
                }
            }
        } else {
            // A press buffered during a busy state is replayed here once, then cleared.
            int result = pickAction(keyStates, bufferedKeys != 0 ? bufferedKeys : pressedKeys);
            bufferedKeys = 0;
            if (result != 16) {
                action = result;
            }
        }
        return action;
    }

    public static final void setAction(int action) {
        if (action == 9) {
            Sprite.stagger(cursorSprite, 20, true);
            return;
        }
        setPose(action);
    }

    public static final void setPose(int newState) {
        playerPose = (byte) newState;
        Sprite.setState(cursorSprite, newState);
    }

    public static final void addEnergy(int amount) {
        // The energy gauge does not change while a special move's cost is still pending or while
        // energyActive is off. The amount is cast to byte, so it must fit in -128..127.
        if (!specialCostPending && energyActive) {
            energy += (byte) amount;
            if (energy < 0) {
                energy = 0;
            } else if (energy > 100) {
                energy = 100;
            }
            markInfoDirty();
        }
    }

    public static final void resetPlayer() {
        energy = 0;
        bufferedKeys = 0;
        setEnergyActive(true);
        setCanGuard(true);
        setCanDodge(true);
        Sprite.resetStats(cursorSprite);
        setPose(0);
    }

    public static final void handleCollision(Sprite opponent) {
        short[] playerShape = cursorSprite.frames[playerPose];
        Animation anim;
        byte[] key = (anim = opponent.anim).keys[anim.keyIndex];
        short[] opponentShape = opponent.frames[getRecordValue(key, key[2])];
        int offset = indexOfEntry(playerShape, cursorSprite.primaryAnim[1]);
        int opponentOffset = indexOfEntry(opponentShape, opponent.primaryAnim[1]);
        playerHit = false;
        short damage = 0;
        // Each shape entry holds 10 collision-point flags starting at its offset. Bit 2 marks a
        // hitting point and bit 1 a vulnerable one, and the first match in either direction ends
        // the check.
        for (byte collisionPoint = 0; collisionPoint < 10; ++collisionPoint) {
            if ((opponent.primaryAnim[5] & 4) != 0 && opponent.busy == 0 && (opponentShape[opponentOffset + collisionPoint] & 2) != 0 && (playerShape[offset + collisionPoint] & 1) != 0) {
                Sprite.hit(cursorSprite, opponentShape, collisionPoint, 0);
                playerHit = true;
                cursorSprite.primaryAnim[5] |= 1;
                addExcitement(opponentShape[1] * 70);
                markSideDirty(true);
                int hurtState = 10;
                // The hurt pose depends on which points struck: points 2 or 3 give 12, point 0
                // alone gives 11, and anything else gives 10.
                if ((opponentShape[opponentOffset + 3] & 1) == 0 && (opponentShape[opponentOffset + 2] & 1) == 0) {
                    if ((opponentShape[opponentOffset + 0] & 1) != 0) {
                        hurtState = 11;
                    }
                } else {
                    hurtState = 12;
                }
                setPose(hurtState);
                addEnergy(-5);
                bufferedKeys = 0;
                return;
            }
            if ((cursorSprite.primaryAnim[5] & 4) != 0 && cursorSprite.busy == 0 && (playerShape[offset + collisionPoint] & 2) != 0 && (opponentShape[opponentOffset + collisionPoint] & 1) != 0) {
                boolean canLoseLife = true;
                boolean counterPunch = hasMatchingFlag8(playerShape, offset, opponentShape, opponentOffset);
                boolean knockout = hasMatchingFlag4(playerShape, offset, opponentShape, opponentOffset);
                Sprite.guardAgainst(opponent, getPowerLevel());
                byte[] guardKey = anim.keys[anim.keyIndex];
                short[] guardShape;
                int guardEntry = indexOfEntry(guardShape = opponent.frames[getRecordValue(guardKey, guardKey[2])], opponent.primaryAnim[1]);
                // Points 7, 6 and 5 of the struck sprite act as guards. They cancel the life loss
                // unless point 8 is also set, and a guard on 6 or 5 is ignored when the attacker's
                // own matching point is hitting.
                if ((guardShape[guardEntry + 7] & 1) != 0) {
                    canLoseLife = false;
                    addEnergy(-3);
                    Sprite.stagger(cursorSprite, 30, true);
                    setAction(9);
                } else if ((guardShape[guardEntry + 6] & 1) != 0 && (playerShape[offset + 6] & 2) == 0) {
                    canLoseLife = false;
                    addEnergy(-3);
                    Sprite.stagger(cursorSprite, 50, true);
                } else if ((guardShape[guardEntry + 5] & 1) != 0 && (playerShape[offset + 5] & 2) == 0) {
                    canLoseLife = false;
                    addEnergy(-3);
                    Sprite.stagger(cursorSprite, 50, true);
                }
                if (canLoseLife || (guardShape[guardEntry + 8] & 1) != 0) {
                    boolean heavyHit = false;
                    if (counterPunch) {
                        addEnergy(34);
                        setPendingWait(200);
                        heavyHit = true;
                    }
                    if (knockout) {
                        opponent.health = 0;
                        heavyHit = true;
                    }
                    if (heavyHit) {
                        GameEngine.playEffect(131075);
                    }
                    int direction = 0;
                    if (knockout) {
                        direction = -1;
                    } else if (playerPose == 5) {
                        direction = 1;
                    }
                    Sprite.hit(opponent, playerShape, collisionPoint, direction);
                    markSideDirty(false);
                    addScore((damage = playerShape[1]) * 30);
                    addExcitement(damage * 70);
                }
                // damage stays 0 when the hit was fully blocked, so in that case this adds no
                // energy.
                if ((playerShape[offset + 4] & 1) == 0) {
                    addEnergy(damage >> 1);
                    markInfoDirty();
                }
                return;
            }
        }
        if (opponent.busy == 0) {
            if ((playerShape[offset + 7] & 1) != 0 && playerPose != 9 && ((opponentShape[opponentOffset + 0] & 2) != 0 || (opponentShape[opponentOffset + 1] & 2) != 0 || (opponentShape[opponentOffset + 2] & 2) != 0 || (opponentShape[opponentOffset + 3] & 2) != 0)) {
                setPose(9);
                cursorSprite.primaryAnim[5] |= 1;
                if ((opponentShape[opponentOffset + 4] & 1) == 0) {
                    Sprite.stagger(opponent, 30, true);
                }
                addEnergy(-5);
            }
            boolean staggerOpponent = false;
            if ((playerShape[offset + 6] & 1) != 0 && ((opponentShape[opponentOffset + 0] & 2) != 0 || (opponentShape[opponentOffset + 2] & 2) != 0)) {
                addEnergy(2);
                if ((opponentShape[opponentOffset + 4] & 1) == 0) {
                    staggerOpponent = true;
                }
            }
            if ((playerShape[offset + 5] & 1) != 0 && ((opponentShape[opponentOffset + 1] & 2) != 0 || (opponentShape[opponentOffset + 3] & 2) != 0)) {
                addEnergy(2);
                if ((opponentShape[opponentOffset + 4] & 1) == 0) {
                    staggerOpponent = true;
                }
            }
            if (staggerOpponent) {
                Sprite.stagger(opponent, 50, false);
            }
        }
    }

    public static final void setEnergyActive(boolean enabled) {
        energyActive = enabled;
    }

    public static final void setCanGuard(boolean enabled) {
        canGuard = enabled;
    }

    public static final void setCanDodge(boolean enabled) {
        canDodge = enabled;
    }

    public static final int pickAction(long keyStates, long pressedKeys) {
        // Key groups are tested in priority order and only the first match acts. 16 means "no
        // action"; the other return codes are passed back to the caller.
        if ((pressedKeys & 0x81L) != 0L) {
            if (randomInt(100) < 50) {
                setPose(1);
            }else {
                setPose(2);
            }
            cursorSprite.primaryAnim[5] |= 1;
            return 16;
        }
        if ((pressedKeys & 0x410L) != 0L) {
            if (randomInt(100) < 50) {
                setAction(3);
            }else {
                setPose(4);
            }
            cursorSprite.primaryAnim[5] |= 1;
            return 16;
        }
        // The special move needs more than 33 energy, and specialCostPending defers the 33-point
        // cost to the next handleInput.
        if (energyActive && (pressedKeys & 0x10000L) != 0L && energy > 33) {
            setAction(5);
            cursorSprite.primaryAnim[5] |= 1;
            specialCostPending = true;
            return 16;
        }
        if (canDodge) {
            if ((pressedKeys & 0x204L) != 0L) {
                setAction(6);
                cursorSprite.primaryAnim[5] |= 1;
                return 0;
            }
            if ((pressedKeys & 0x808L) != 0L) {
                setAction(7);
                cursorSprite.primaryAnim[5] |= 1;
                return 1;
            }
        }
        if (canGuard && (pressedKeys & 0x2002L) != 0L) {
            setAction(8);
            // -2 clears bit 1 of the flags, the same bit every other action sets.
            cursorSprite.primaryAnim[5] &= -2;
            return 2;
        }
        if ((pressedKeys & 0x40L) != 0L) {
            setAction(13);
            cursorSprite.primaryAnim[5] |= 1;
            return 14;
        }
        return 16;
    }

    /**
     * Returns 4 to 8 for the highest of the first five slots that has bit 0 set in the player's
     * current frame record, starting at the primary animation entry, or 16 if none is set. Slots 5
     * to 9 are read but change nothing.
     */
    public static final int getPowerLevel() {
        int cursorFrameIdx = indexOfEntry(cursorSprite.frames[playerPose], cursorSprite.primaryAnim[1]);
        int kind = 16;
        for (int i = 0; i < 10; i++) {
            if ((cursorSprite.frames[playerPose][cursorFrameIdx + i] & 1) != 0) {
                switch (i) {
                    case 0:
                        kind = 4;
                        break;
                    case 1:
                        kind = 5;
                        break;
                    case 2:
                        kind = 6;
                        break;
                    case 3:
                        kind = 7;
                        break;
                    case 4:
                        kind = 8;
                        break;
                }
            }
        }
        return kind;
    }

    /**
     * True when any of the ten slots has bit 0 set in the first record and bit 8 in the second at
     * the same position; both arrays must hold ten values from the given index.
     */
    public static final boolean hasMatchingFlag8(short[] data_a, int index_a, short[] data_b, int index_b) {
        for (int i = 0; i < 10; i++) {
            if ((data_a[index_a + i] & 1) != 0 && (data_b[index_b + i] & 8) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same slot test as above but against bit 4 of the second record.
     */
    public static final boolean hasMatchingFlag4(short[] data_a, int index_a, short[] data_b, int index_b) {
        for (int i = 0; i < 10; i++) {
            if ((data_a[index_a + i] & 1) != 0 && (data_b[index_b + i] & 4) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Advances one motion record in place; dt is in milliseconds and positions move by velocity *
     * dt / 1000. Slots used: 0-1 position, 2-3 velocity, 4-5 acceleration, 6 elapsed time, 7
     * control flags, 8-9 target. Flag 4 divides by dt, so dt must not be zero.
     */
    public static final void stepPhysics(int[] data, int index, int dt) {
        int ax = 0, ay = 0;
        int vx = data[index + 2];
        int vy = data[index + 3];
        int controlFlags = data[index + 7];
        if ((controlFlags & 1) != 0) {
            // Flags 1 and 2 give a spring toward the target: acceleration is minus twice the
            // offset, so a position 10 left of target gets an acceleration of +20.
            ax = -(((data[index + 0] - data[index + 8]) << 1));
            data[index + 4] = ax;
        }
        if ((controlFlags & 2) != 0) {
            ay = -(((data[index + 1] - data[index + 9]) << 1));
            data[index + 5] = ay;
        }
        if ((controlFlags & 4) != 0) {
            // The step toward the target is capped at 3072 units per second, measured as |dx| +
            // |dy|. With dt = 50 the cap is 153, and the velocity correction below is capped at a
            // quarter of that, 38.
            int stepLimit = 3072 * dt / 1000;
            int correctionLimit = stepLimit >> 2;
            int px = data[index + 0];
            int py = data[index + 1];
            int tx = data[index + 8];
            int ty = data[index + 9];
            int dx = tx - px;
            int dy = ty - py;
            int absDx = dx;
            if (absDx < 0) {
                absDx = -absDx;
            }
            int absDy = dy;
            if (absDy < 0) {
                absDy = -absDy;
            }
            // Scaling both axes by the same factor keeps the direction while limiting the
            // distance; e.g. dx = 300, dy = 100 with a cap of 153 gives 114 and 38.
            if (absDx + absDy > stepLimit) {
                dx = dx * stepLimit / (absDx + absDy);
                dy = dy * stepLimit / (absDx + absDy);
            }
            int tpx = px + dx;
            int tpy = py + dy;
            int cpx = px + ((vx * dt) / 1000);
            int cpy = py + ((vy * dt) / 1000);
            // The gap between where the target pull wants to go and where the current velocity
            // would go is turned back into a velocity change by multiplying by 1000 / dt.
            int ddx = tpx - cpx;
            int ddy = tpy - cpy;
            int absDdx = ddx;
            if (absDdx < 0) {
                absDdx = -absDdx;
            }
            int absDdy = ddy;
            if (absDdy < 0) {
                absDdy = -absDdy;
            }
            if (absDdx + absDdy > correctionLimit) {
                ddx = ddx * correctionLimit / (absDdx + absDdy);
                ddy = ddy * correctionLimit / (absDdx + absDdy);
            }
            data[index + 2] = (vx += ((ddx * 1000) / dt));
            data[index + 3] = (vy += ((ddy * 1000) / dt));
        }
        // Velocity is integrated first, and position then moves by the mean of the old and new
        // velocity, a trapezoid step that is steadier than moving by the old velocity alone.
        int newVx = vx + ((data[index + 4] * dt) / 1000);
        int newVy = vy + ((data[index + 5] * dt) / 1000);
        int avgVx = (vx + newVx) >> 1;
        int avgVy = (vy + newVy) >> 1;
        data[index + 2] = newVx;
        data[index + 3] = newVy;
        data[index + 6] += dt;
        data[index + 0] += ((avgVx * dt) / 1000);
        data[index + 1] += ((avgVy * dt) / 1000);
        if ((controlFlags & 4) != 0) {
            // snap to the target once it has been passed on both axes
            boolean overshootX = false;
            boolean overshootY = false;
            int tx = data[index + 8];
            int ty = data[index + 9];
            int px = data[index + 0];
            int py = data[index + 1];
            // Comparing sign bits tells whether the motion now points away from the target on that
            // axis; a zero gap counts as non-negative.
            if ((avgVx & 0x80000000) != ((tx - px) & 0x80000000)) {
                overshootX = true;
            }
            if ((avgVy & 0x80000000) != ((ty - py) & 0x80000000)) {
                overshootY = true;
            }
            if (overshootX && overshootY) {
                data[index + 0] = tx;
                data[index + 1] = ty;
            }
        }

    }

    public static final void initDigitStrip(short[] data, int imageId, int paletteId, boolean hasExtraRow) {
        data[0] = (short) imageId;
        data[1] = (short) paletteId;
        setSpriteImage(data, getCachedImage(imageId, paletteId), hasExtraRow);
    }

    /**
     * The digit strip holds ten glyphs stacked vertically, plus an eleventh separator glyph when
     * extended, so each glyph's height is the image height divided by the row count.
     */
    public static final void setSpriteImage(final short[] data, final Image img, final boolean isExtended) {
        data[4] = (short) (isExtended ? 1 : 0);
        int rows = isExtended ? 11 : 10;
        data[2] = (short) img.getWidth();
        data[3] = (short) (img.getHeight() / rows);
    }

    public static final void drawTime(final short[] data, final Graphics g, final int x0, final int y0, final int time, final int anchor, final int erow) {
        drawTime(data, g, getCachedImage(data[0], data[1]), x0, y0, time, anchor, erow);
    }

    /**
     * Draws time as M:SS using the digit strip; time is in seconds. Minutes take a single glyph,
     * so they must stay below 10: 125 gives 2, separator, 0 and 5. The separator cell is left
     * blank but still takes up width when data[4] is 0.
     */
    public static final void drawTime(final short[] data, final Graphics g, final Image img, final int x0, final int y0, final int time, final int anchor, final int erow) {
        int x = x0;
        int s = time;
        int m = s / 60;
        s -= m * 60;

        int w = data[2];
        int h = data[3];

        drawRegion(g, img, 0, m * h, w, h, 0, x, y0, 0x14);
        x += w;

        if (data[4] != 0) {
            drawRegion(g, img, 0, 10 * h, w, h, 0, x, y0, 0x14);
        }
        x += w;

        drawRegion(g, img, 0, (s / 10) * h, w, h, 0, x, y0, 0x14);
        x += w;
        drawRegion(g, img, 0, (s % 10) * h, w, h, 0, x, y0, 0x14);
    }

    public static final void drawNumber(final short[] data, final Graphics g, final int x0, final int y0, int number, final int totalLength) {
        drawNumber(data, g, getCachedImage(data[0], data[1]), x0, y0, number, totalLength);
    }

    /**
     * Draws exactly totalLength digits right to left, padding with leading zeros; digits above
     * that length are dropped. A negative number would give negative glyph rows.
     */
    public static final void drawNumber(final short[] data, final Graphics g, final Image img, final int x0, final int y0, int number, final int totalLength) {
        int w = data[2];
        int h = data[3];
        for (int i = 0; i < totalLength; i++) {
            int k = number % 10;
            drawRegion(g, img, 0, k * h, w, h, 0, x0 + (totalLength - i - 1) * w, y0, 0x14);
            number /= 10;
        }
    }

    /**
     * Draws only as many digits as the number has, so zero or a negative number draws nothing.
     */
    public static final void drawNumber(final short[] data, final Graphics g, final Image img, final int x0, final int y0, int number) {
        int len = 0;
        for (int k = number; k > 0; k /= 10) {
            len++;
        }

        int i = 0;
        int w = data[2];
        int h = data[3];
        while (number > 0) {
            int k = number % 10;
            drawRegion(g, img, 0, k * h, w, h, 0, x0 + (len - i - 1) * w, y0, 0x14);
            number /= 10;
            i++;
        }
    }

    /**
     * Reads one string of a .dat resource, written there with writeUTF.
     */
    public static final String readString(DataInputStream fin) throws IOException {
        return fin.readUTF();
    }

    public static final void readSprite(final Sprite sprite, final DataInputStream fin) throws IOException {
        sprite.name = null;
        sprite.frames = null;
        sprite.frameIndex = 0;
        sprite.health = 0;
        sprite.stepCount = 0;
        sprite.elapsed = 0;
        sprite.visible = true;
        sprite.delay = 0;
        sprite.dirty = false;
        sprite.frames = null;
        sprite.maxHealth = 100;
        readSpriteFrames(sprite, fin);
        resetSprite(sprite.primaryAnim);
        resetSprite(sprite.secondaryAnim);
        sprite.secondaryAnim[4] = 5;
        updateSprite(sprite.secondaryAnim, sprite.baseFrame);
        Sprite.prepare(sprite);

    }

    /**
     * Each of the five ranges is stored as a start and an inclusive length, so a range 4..7
     * becomes 4, 4.
     */
    public static final void readSpriteFrames(final Sprite sprite, final DataInputStream fin) throws IOException {

        sprite.name = readString(fin);

        short[] data = sprite.ranges;
        if (data == null) {
            data = sprite.ranges = new short[10];
        }

        for (int i = 0; i < 5; i++) {
            short rangeStart = fin.readShort();
            short rangeEnd = fin.readShort();
            data[i << 1] = rangeStart;
            data[(i << 1) + 1] = (short) (rangeEnd - rangeStart + 1);
        }

        sprite.baseFrame = fin.readShort();
        sprite.type = fin.readByte();
        // The count is a signed byte, so counts above 127 come out negative and the array
        // allocation throws.
        int count = fin.readByte();
        sprite.frames = new short[count][];
        for (int i = 0; i < count; i++) {
            byte modifiers = fin.readByte();
            short ndx = fin.readShort();
            short[] frameData = spriteSets[ndx];
            int shapeCount = frameData[0];

            // Frame layout: set index, offset byte, modifiers, then ten bytes for each entry of
            // the referenced set. spriteSets must already be loaded.
            short[] frame = sprite.frames[i] = newSpriteArray(shapeCount);
            frame[0] = ndx;
            frame[2] = modifiers;
            frame[1] = fin.readByte();

            for (int j = 3, k = 0; k < shapeCount; k++) {
                for (int l = 0; l < 10; l++) {
                    frame[j++] = fin.readByte();
                }
            }
        }

        System.gc();
    }

    /**
     * Resets the animation before loading, so any failure while reading still leaves a usable
     * empty animation, and the resource is released either way.
     */
    public static final void loadAnimation(final Animation anim, final int index) {
        anim.keys = null;
        anim.keyIndex = 0;
        for (int i = 0; i < anim.params.length; i++) {
            anim.params[i] = 0;
        }
        anim.speed = 80;

        try {
            DataInputStream fin = getTypedResourceStream(5, index);
            readAnimation(anim, fin);
            fin.close();
        } catch (Throwable e) {
            // a missing or broken resource leaves the animation without keys, as reset above
            anim.keys = null;
        }

        releaseResource(5, index);
        System.gc();
    }

    public static final void readAnimation(final Animation anim, final DataInputStream fin) throws IOException {
        // The points to win are read as an unsigned byte in thousands, so 200 becomes 200000.
        anim.pointsToWin = fin.readByte();
        if (anim.pointsToWin < 0) {
            anim.pointsToWin += 256;
        }
        anim.pointsToWin *= 1000;

        anim.guardSkill = fin.readByte();
        anim.variant = fin.readByte();
        anim.name = readString(fin);

        int nkeys = fin.readByte();
        anim.keys = new byte[nkeys][];

        for (int i = 0; i < nkeys; i++) {
            byte naxis = fin.readByte();
            byte ndata = fin.readByte();

            // Each data entry takes 29 bytes: three values, a force count and five force slots of
            // five bytes. The buffer must be sized to match.
            byte[] key = anim.keys[i] = createRecordBuffer(naxis, ndata);
            key[1] = naxis;
            key[0] = ndata;

            int iaxis = getRecordHeaderSize(key);
            int idata = getRecordOffset(key, 0);

            for (int _iaxis = 0; _iaxis < naxis; _iaxis++) {
               key[iaxis++] = fin.readByte();
            }
            for (int _idata = 0; _idata < ndata; _idata++) {
               key[idata + 0] = fin.readByte();
               // The second and third stored bytes are read in swapped order compared with the
               // file.
               key[idata + 2] = fin.readByte();
               key[idata + 1] = fin.readByte();

               int nforces = fin.readByte();
               key[idata + 3] = (byte) nforces;

               // five fixed slots of five bytes; unused slots are filled with defaults
               for (int iforce = 0, ileft = nforces, dforce = idata + 4; iforce < 5; iforce++) {
                  if (iforce < ileft) {
                     key[dforce + 0] = (byte) fin.readByte();
                     key[dforce + 1] = (byte) fin.readByte();
                     key[dforce + 2] = (byte) fin.readByte();
                     key[dforce + 3] = (byte) fin.readByte();
                     key[dforce + 4] = (byte) fin.readByte();
                  } else {
                     key[dforce + 0] = 7;
                     key[dforce + 1] = 0;
                     key[dforce + 2] = 0;
                     key[dforce + 3] = 0;
                     key[dforce + 4] = 0;
                  }
                  dforce += 5;
               }
               idata += 29;
            }
         }
      
      // All of the trailing sections must be consumed in this order even where their values are
      // dropped, or the slot table below would read the wrong bytes.
      for (int i = 0; i < 8; i++) {
         anim.params[i] = fin.readByte();
      }
      
      // string lists that are read and discarded
      for (int i = 0; i < 4; i++) {
         int count = fin.readByte();
         for (int j = 0; j < count; j++) {
            readString(fin);
         }
      }
      
      byte nstreams = fin.readByte();
      for (int i = 0; i < nstreams; i++) {
         readString(fin);
      }
      
      for (int i = 0; i < 6; i++) {
         anim.playerGetUpPresses[i] = fin.readByte();
         anim.getUpPressesAndChance[i][0] = fin.readByte();
         anim.getUpPressesAndChance[i][1] = fin.readByte();
      }
   }

   /**
    * Progress steps go out between loads, and layoutElements needs the offsets and bar images
    * loaded first.
    */
   public static final void initHud() {
      rightSprite = null;
      leftSprite = null;
      barMax = 0;
      middleSegmentEnd = 0;
      leftSegmentEnd = 0;
      barValue = 0;
      topBarHeight = 0;
      bottomBarHeight = 0;
      bottomTextY = 0;
      counterX = 0;
      rightBarX = 0;
      leftBarX = 0;
      clockX = 0;
      barWidth = 0;
      hudDirtyMask = 0;
      rightHealth = 0;
      leftHealth = 0;
      shownCounter = 0;
      gaugeAnimRepeats = 0;

      for (int i = 0; i < 5; i++) {
         counterDigits[i] = clockDigits[i] = 0;
      }
      for (int i = 0; i < SPRITE_DATASIZE; i++) {
         frameOffsets[i] = leftFrames[i] = 0;
      }

      initDigitStrip(counterDigits, 77, 0, false);
      controller.requestRepaint(50);
      initDigitStrip(clockDigits, 78, 0, true);
      controller.requestRepaint(55);

      initSprite(frameOffsets, 79, 0, 3, 100);
      initSprite(leftFrames, 80, 0, 4, 50);
      controller.requestRepaint(60);
      controller.requestRepaint(65);
      getCachedImage(84, 0);
      getCachedImage(85, 0);

      getCachedImage(81, 0);// bar ileft
      getCachedImage(82, 0);// bar imiddle
      getCachedImage(83, 0);// bar iright

      layoutElements();
   }

   /**
    * Collects HUD changes into hudDirtyMask so drawHud repaints only the parts that changed. Bits 2
    * and 3 are the side bars, 4 the top timer, 6 the info area and 7 the bottom counter.
    */
   public static final void updateTick(final int deltaTime) {
      int oldp, newp;
      advanceFrame(frameOffsets, deltaTime);

      if (gaugeAnimRepeats > 0) {
         oldp = leftFrames[SPRITE_FRAME];
         advanceFrame(leftFrames, deltaTime);
         newp = leftFrames[SPRITE_FRAME];
         if (leftFrames[SPRITE_ANIMOVER] != 0) {
            gaugeAnimRepeats--;
            resetFrame(leftFrames);
            if (gaugeAnimRepeats < 0) {
               gaugeAnimRepeats = 0;
            }
            hudDirtyMask |= 1 << 6;
         } else if (oldp != newp) {
            hudDirtyMask |= 1 << 6;
         }
      }

      // Fill is computed in 10-bit fixed point, e.g. barValue 50 with barMax 100 gives (51200 /
      // 100 * 100) >> 10 = 50.
      oldp = ((barValue << 10) / 100 * barMax) >> 10;
      hudBlinkTimer += deltaTime;

      int i, k, l;
      i = k = l = 0;
      short newEnergy = 0;

      i = (gameType == 1) ? boutIndex : totalScore;
      newEnergy = energy;
      k = leftSprite.health;
      l = rightSprite.health;

      if (shownCounter != i) {
         shownCounter = i;
         hudDirtyMask |= 1 << 7; // BOTTOM
      }

      // Repaints the bottom each time timer bit pattern 0x300 is entered or left, which makes the
      // low-value warning blink about every 256 ms.
      if (barValue > 33 && (hudBlinkTimer & 0x300) != 0x300 != ((hudBlinkTimer - deltaTime & 0x300) != 0x300)) {
         hudDirtyMask |= 1 << 7; // BOTTOM
      }

      if (barValue != newEnergy) {
         hudDirtyMask |= 1 << 6;
         if ((barValue < 33) != (newEnergy < 33)) {
            hudDirtyMask |= 1 << 7; // BOTTOM
         }

         barValue = newEnergy;
      }

      if (leftHealth != k) {
         leftHealth = (short) k;
         hudDirtyMask |= 1 << 2; // LEFT
      }

      if (rightHealth != l) {
         rightHealth = (short) l;
         hudDirtyMask |= 1 << 3; // RIGHT
      }

      // Rounds milliseconds to the nearest second, so 1499 gives 1 and 1500 gives 2.
      i = (roundTimeLeft + 500) / 1000;
      if (i != shownSeconds) {
         shownSeconds = i;
         hudDirtyMask |= 1 << 4; // TOP
      }

      newp = ((barValue << 10) / 100 * barMax) >> 10;
      // A single crossing of a bar segment boundary starts exactly one effect; the earlier
      // boundary takes priority.
      if (oldp < leftSegmentEnd && newp >= leftSegmentEnd) {
         gaugeAnimRepeats = 2;
         return;
      }

      if (oldp < middleSegmentEnd && newp >= middleSegmentEnd) {
         gaugeAnimRepeats = 3;
         return;
      }

      if (newp >= barMax) {
         gaugeAnimRepeats = 1;
      }
   }

   public static final void setSprites(final Sprite left, final Sprite right) {
      GameCanvas.leftSprite = left;
      GameCanvas.rightSprite = right;
   }

   public static final void markInfoDirty() {
      hudDirtyMask |= 1 << 6;
   }

   public static final void markSideDirty(boolean isLeft) {
      if (isLeft) {
         hudDirtyMask |= 1 << 2;
      } else {
         hudDirtyMask |= 1 << 3;
      }
   }

   public static final void setClockVisible(final boolean visible) {
      if (GameCanvas.clockVisible != visible) {
         GameCanvas.clockVisible = visible;
         hudDirtyMask |= 1 << 4;
      }
   }

   /**
    * Full-width backgrounds are filled only when every flag of that bar is set, and dirtyFlags is
    * always cleared at the end, so each change is drawn once.
    */
   public static final void drawHud(final Graphics g) {
      g.setColor(0);
      g.setClip(0, 0, screenWidth, screenHeight);
      boolean isTop = STYLE_A == leftKey
              || STYLE_A == rightKey && gameMode != 5;
      boolean isBottom = STYLE_B == leftKey
              || STYLE_B == rightKey && gameMode != 5;
      if (isTop) {
         g.setColor(0x3399ff);
         if ((hudDirtyMask & 0x1f) == 0x1f) {
            g.fillRect(0, 0, screenWidth, topBarHeight);
         }
      }

      if (isBottom) {
         g.setColor(0);
      }
      if (isBottom && (hudDirtyMask & 0xe0) == 0xe0) {
         g.fillRect(0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
      }

      g.setColor(0xb6d9f0);

      // TEXTS
      if ((hudDirtyMask & 0x01) != 0) {
         g.drawString(leftSprite.name, leftBarX, 3, Graphics.TOP | Graphics.LEFT);
      }

      if ((hudDirtyMask & 0x02) != 0) {
         g.drawString(rightSprite.anim.name, barWidth + rightBarX, 3, Graphics.TOP | Graphics.RIGHT);
      }

      if ((hudDirtyMask & 0x04) != 0) {
         drawBar(g, leftSprite.maxHealth, leftHealth, leftBarX, 18, true);
      }

      if ((hudDirtyMask & 0x08) != 0) {
         drawBar(g, rightSprite.maxHealth, rightHealth, rightBarX, 18, false);
      }

      if ((hudDirtyMask & 0x40) != 0) {
         drawMessage(g);
      }

      g.setColor(0x3399ff);
      if ((hudDirtyMask & 0x10) != 0) {
         int p = (28 - clockDigits[3]) + 3;
         if (isTop) {
            g.fillRect(clockX, p, 4 * clockDigits[2], topBarHeight - p);
         }
         if (clockVisible) {
            drawTime(clockDigits, g, clockX, p, shownSeconds, 0, 0);
         }
      }

      g.setColor(0);
      if ((hudDirtyMask & 0x80) != 0) {
         if (isBottom) {
            // Clears the counter area with an 11-pixel margin on the left before the digits are
            // drawn.
            g.fillRect(counterX - 11, bottomTextY + (bottomSlideY >> 10), (counterWidth + 11) + 1, counterDigits[3] + 10);
         }
         if (barValue < 33 || gameMode != 1) {
            drawNumber(counterDigits, g, counterX, bottomTextY + (bottomSlideY >> 10), shownCounter, 7);
         } else {
            if ((hudBlinkTimer & 0x300) != 0x300 && gameMode == 1) {
               g.setColor(0xb6d9f0);
               g.drawString(getString(156), screenWidth, bottomTextY + (bottomSlideY >> 10), 24);
            }
         }
      }

      hudDirtyMask = 0;
   }

   public static final void resetHud() {
      hudBlinkTimer = 0;
      clockVisible = true;
      shownCounter = totalScore;
      barValue = energy;
      bottomSlideY = 0;
      leftHealth = rightHealth = 0;
   }

   /**
    * Must run after the offsets and images in initHud are loaded. The bar thresholds are the
    * end positions of the left, middle and right bar pieces, with the last one shortened by 3.
    */
   public static final void layoutElements() {
      int width = screenWidth;
      int height = screenHeight;
      int maxPadding = 6;
      int energyPadding = 4;
      int textWidth = clockDigits[2] * energyPadding;
      clockX = (short) (screenCenterX - (textWidth >> 1));
      barWidth = (short) ((width - textWidth >> 1) - energyPadding);
      leftBarX = 2;
      rightBarX = (short) ((maxPadding + barWidth + textWidth) - 1);
      counterWidth = counterDigits[2] * 7;
      int textHeight = counterDigits[3];
      int pad = textHeight >> 2;
      counterX = (short) ((width - (counterWidth + pad)));
      bottomTextY = (short) (height - (textHeight + pad) - 4);

      Image imageLeft = getCachedImage(81, 0);// bar ileft
      Image imageMiddle = getCachedImage(82, 0);// bar imiddle
      Image imageRight = getCachedImage(83, 0);// bar iright

      leftSegmentEnd = (short) imageLeft.getWidth();
      middleSegmentEnd = (short) (leftSegmentEnd + imageMiddle.getWidth());
      barMax = (short) ((middleSegmentEnd + imageRight.getWidth()) - 3);

      Image arrow_up = getCachedImage(84, 0);
      int offset_nudge = arrow_up.getHeight();
      lineY = (short) (bottomTextY + (textHeight - offset_nudge));
      baseY = (short) (lineY + offset_nudge);
      maxSpriteLift = (short) (offset_nudge / 3);

      // The clipped bottom height runs from the top of the bottom text to the screen edge, after
      // subtracting the frame and nudge offsets.
      clipMask = (short) (height - (baseY - (maxSpriteLift + frameOffsets[SPRITE_FRAMEHEIGHT])));
      bottomBarHeight = clipMask;
      topBarHeight = 33;

      bottomSlideY = 0;
   }

	public static final void setBarColors(int fill, int highlight, int border, int background, int length, int thickness) {
		barLength = length;
		barThickness = thickness;
		fillColor = fill;
		highlightColor = highlight;
		borderColor = border;
		backgroundColor = background;
	}

	public static final void drawBar(Graphics g, int max, int value, int x, int y, boolean fromLeft) {
		setBarColors(0xff << 0x10 | 0xc2 << 8 | 0, 0xff << 0x10 | 0x79 << 8 | 0, 0xcb << 0x10, 0x82 << 0x10, barWidth, 10);

		paintBar(g, max, value, x, y, fromLeft);
	}

	public static final void paintBar(Graphics g, int max, int value, int x, int y, boolean fromLeft) {
		g.setColor(0x8a0000);
		g.fillRect(x, y + 2, 2, 8);

		g.fillRect(x + 1, y + 10, barLength - 3, 1);

		g.setColor(0xffffff);
		g.fillRect(x + 1, y + 1, barLength - 1, barThickness - 2);

		g.fillRect(x + 2, y, barLength - 3, barThickness);

		g.setColor(0);
		g.fillRect(x + 3, y + 1, barLength - 5, barThickness - 2);

		g.setColor(backgroundColor);
		g.fillRect(x + 4, y + 2, barLength - 7, barThickness - 4);

		g.setColor(borderColor);
		g.fillRect(x + 4, y + 3, barLength - 8, barThickness - 5);

		int fillX = x + 4;

		// Fill width in 10-bit fixed point: value scaled by 1024, divided by max, times the inner
		// width, then shifted back. Example: value 50, max 100, barLength 47 gives
		// (51200/100)*40>>10 = 20 pixels. A max of zero throws ArithmeticException.
		int fillWidth = ((value << 10) / max) * (barLength - 7) >> 10;

		// filled part grows from the right side
		if (!fromLeft) {
			// The empty part is on the left, so the fill is pushed right by the unfilled width and
			// ends at the right edge of the inner area.
			fillX += barLength - 7 - fillWidth;
		}
		g.setColor(fillColor);

		g.fillRect(fillX, y + 2, fillWidth, barThickness - 4);

		g.setColor(highlightColor);
		g.fillRect(fillX, y + 2, fillWidth, 1);
	}

	public static final void drawEnergyGauge(Graphics g) {
		int originX = 0;
		int originY = 0;

		// Converts the percentage in barValue into pixels of barMax with the same 10-bit scaling;
		// values above 100 are clamped just below.
		short s = (short) ((barValue << 10) / 100 * barMax >> 10);

		if (s > barMax) {
			s = barMax;
		}

		Image m = getCachedImage(84, 0);

		Image lowerLeft = getCachedImage(85, 0);

		Image ml = getCachedImage(81, 0);

		Image middleSegment = getCachedImage(82, 0);

		Image lastSegment = getCachedImage(83, 0);

		int mw = m.getWidth();

		int mh = m.getHeight();

		// bottomSlideY is in 10-bit fixed point, so shifting right by 10 gives whole pixels.
		short t = (short) (baseY + (bottomSlideY >> 10));

		int mlw = ml.getWidth();

		int mlh = ml.getHeight();

		segmentX[0] = (short) (0 + lowerLeft.getWidth());
		segmentX[1] = (short) (segmentX[0] + mlw);
		segmentX[2] = (short) (segmentX[1] + middleSegment.getWidth());

		// The sprite is drawn only once the fill has spilled past the first segment.
		if (s > mlw) {
			// The long cast keeps s shifted by 10 from overflowing before the division; the result
			// is clamped to maxSpriteLift. barMax equal to the first segment width would divide
			// by zero.
			int fs = (int) ((((long) s << 10) / (barMax - mlw)) * maxSpriteLift >> 10);

			if (fs > maxSpriteLift) {
				fs = maxSpriteLift;
			}
			drawCurrentFrame(frameOffsets, g, originX + mw - frameOffsets[SPRITE_FRAMEWIDTH], (t - frameOffsets[SPRITE_FRAMEHEIGHT]) - fs - originY);
		}

		int l = 0xcb << 8;
		g.setColor(0x5b00);
		g.fillRect(segmentX[0], t - (mlh - 2), mlw, mlh - 4);

		// The fill runs through three segments in order; each segment takes up to its own width
		// and the rest carries on to the next one.
		if (s > 0) {
			int fill = s;
			if (s > mlw) {
				fill = mlw;
			}
			g.setColor(l);
			g.fillRect(segmentX[0], t - (mlh - 2), fill, mlh - 4);
			s -= mlw;
		}
		int middleWidth = middleSegment.getWidth();
		int middleHeight = middleSegment.getHeight();
		g.setColor(0x5b00);
		g.fillRect(segmentX[1], t - (middleHeight - 2), middleWidth, middleHeight - 4);

		if (s > 0) {
			int fill = s;
			if (s > middleWidth) {
				fill = middleWidth;
			}
			g.setColor(l);
			g.fillRect(segmentX[1], t - (middleHeight - 2), fill, middleHeight - 4);
			s -= middleWidth;
		}
		// The last segment's fill stops three pixels short of the image width.
		int lastWidth = lastSegment.getWidth() - 3;
		int lastHeight = lastSegment.getHeight();

		g.setColor(0x5b00);
		g.fillRect(segmentX[2], t - (lastHeight - 2), lastWidth, lastHeight - 4);
		if (s > 0) {
			int fill = s;
			if (s > lastWidth) {
				fill = lastWidth;
			}
			g.setColor(l);
			g.fillRect(segmentX[2], t - (lastHeight - 2), fill, lastHeight - 4);

		}

		// Segment images are drawn after the fills so their frames cover the green rectangles.
		g.drawImage(ml, segmentX[0], t - mlh, Graphics.TOP | Graphics.LEFT);

		g.drawImage(middleSegment, segmentX[1], t - middleHeight, Graphics.TOP | Graphics.LEFT);

		g.drawImage(lastSegment, segmentX[2], t - lastHeight, Graphics.TOP | Graphics.LEFT);

		short leftY = (short) (lineY + (bottomSlideY >> 10));

		if (gaugeAnimRepeats != 0) {
			drawCurrentFrame(leftFrames, g, 0, leftY - 0);
		}

		else {
			g.drawImage(m, 0, leftY - 0, Graphics.TOP | Graphics.LEFT);

			g.drawImage(lowerLeft, 0, (short) (leftY + mh), Graphics.TOP | Graphics.LEFT);
		}
	}

	public static final void drawSprite(Sprite sprite, Graphics g, int i, int j) {
		i += (sprite.x >> 10) + sprite.offsetX;
		j += (sprite.posY >> 10);

		// drawingSprite is set only while this sprite's frames are drawn and is cleared afterwards
		// so later draws are not mirrored.
		drawingSprite = sprite.mirrored;

		drawSprite(sprite.primaryAnim, g, i, j - 0);

		drawingSprite = false;
		sprite.dirty = false;
	}

	public static final void initFlashImage() {
		flashImage = getCachedImage(2, 0);
		flashTimer = 0x0;
		flashDuration = 0x0;
		flashSkipCount = 0x2;
		// Both positions are halved after the addition or subtraction, since shift binds looser
		// than + and -.
		flashY = screenHeight - flashImage.getHeight() >> 1;
		flashX = screenWidth + flashImage.getWidth() >> 1;
	}

	public static final void releaseFlashImage() {
		flashImage = null;
	}

	public static final void setFlashDuration(int duration) {
		flashDuration = duration;
	}

	public static final void tickFlash(int delta) {
		// flashSkipCount acts as a count of calls to skip before the timer starts; initFlashImage sets
		// it to 2.
		if (flashSkipCount > 0x0) {
			--flashSkipCount;
			return;
		}
		flashTimer += delta;
		// flashTimer never passes flashDuration, so the last phase of drawFlash stays on screen
		// once reached.
		if (flashTimer > flashDuration) {
			flashTimer = flashDuration;
		}
	}

	public static final void drawFlash(Graphics g) {
		int clipX = 0x0;
		int clipY = 0x0;
		int clipW = 0x0;
		int clipH = 0x0;
		boolean clipChanged = false;
		int w = flashImage.getWidth();
		int h = flashImage.getHeight();
		int x = screenWidth - flashX;
		int y = screenHeight - h >> 1;

		// Phases by flashTimer: up to 1500 is a bouncing slide-in, up to 2250 is a clipped reveal
		// widening in three steps, and above 2250 the full image is shown, covered by lines in the
		// current colour until 2750.
		if (flashTimer > 0x8CA) {
			g.drawImage(flashImage, x, y, Graphics.TOP | Graphics.LEFT);

			if (flashTimer < 0xABE) {

				for (int i2 = 0; i2 < h; i2++) {
					g.drawLine(x, y + i2, x + w, y + i2);
				}

			}
		} else if (flashTimer > 0x5DC) {
			// Every clipped phase saves the current clip so it can be restored at the end; the
			// full-image phase never changes it.
			clipX = g.getClipX();
			clipY = g.getClipY();
			clipW = g.getClipWidth();
			clipH = g.getClipHeight();
			int visibleWidth;
			if (flashTimer > 0x7D0) {
				visibleWidth = 0x84;
			} else if (flashTimer > 0x6D6) {
				visibleWidth = 0x4e;
			} else {
				visibleWidth = 0x3b;
			}
			g.setClip(x, y, visibleWidth, h);
			clipChanged = true;
			g.drawImage(flashImage, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			clipX = g.getClipX();
			clipY = g.getClipY();
			clipW = g.getClipWidth();
			clipH = g.getClipHeight();
			// bouncing slide-in
			int bounce = flashTimer % 0x1f4 - 0xfa;
			int bounceY = y - (flashY - flashY * (bounce * bounce) / 62500);
			// slideX starts at x + flashX when flashTimer is 0 and reaches x at 1500.
			int slideX = x + flashX * (0x5dc - flashTimer) / 0x5dc;
			g.setClip(slideX, bounceY, 0x3b, h);
			clipChanged = true;
			g.drawImage(flashImage, slideX, bounceY, Graphics.TOP | Graphics.LEFT);
		}
		if (clipChanged) {
			g.setClip(clipX, clipY, clipW, clipH);
		}
	}

	public static final void loadStrings(DataInputStream ds)
			throws Exception {

		dialogLines = new String[ds.readInt()];
		String as[] = new String[0x4];

		for (int i = 0; i < dialogLines.length; i++) {
			// Entries 0 to 120 are read and thrown away so the stream stays in order; getString
			// returns the fallback text for them.
			if (i <= 0x78) {
				dialogLines[i] = null;
				ds.readUTF();
			} else {
				dialogLines[i] = ds.readUTF();
			}
		}
		// Some entries are replaced with copies of others. Order matters: 135, 170 and 233 are
		// each assigned twice, and only the later copy remains. 233 is overwritten once more by
		// formatString below.
		dialogLines[205] = dialogLines[207];
		dialogLines[206] = dialogLines[208];

		dialogLines[147] = dialogLines[148];

		dialogLines[133] = dialogLines[134];

		dialogLines[135] = dialogLines[136];

		dialogLines[163] = dialogLines[166];

		dialogLines[165] = dialogLines[167];

		dialogLines[168] = dialogLines[169];

		dialogLines[170] = dialogLines[171];

		dialogLines[182] = dialogLines[183];

		dialogLines[186] = dialogLines[187];

		dialogLines[188] = dialogLines[189];

		dialogLines[190] = dialogLines[191];

		dialogLines[233] = dialogLines[234];

		dialogLines[239] = dialogLines[240];

		dialogLines[135] = dialogLines[137];

		dialogLines[170] = dialogLines[172];

		dialogLines[233] = dialogLines[236];

		as[0] = "*";

		as[1] = "1";

		as[2] = "";

		as[3] = "";

		// argBuffer must already hold at least four entries; it is not created here.
		for (int j = 0; j < as.length; j++) {
			argBuffer[j] = as[j];
		}
		buildLabel = getString(0xe4);
		argBuffer[2] = buildLabel;
		dialogLines[233] = formatString(0xe9, argBuffer);
		dialogLines[247] = formatString(0xf7, argBuffer);

		dialogLines[255] = formatString(0xff, argBuffer);
		buildLabel = null;
		argBuffer[0] = null;
		int k = 0;
		Vector vector = new Vector();
		if (GameEngine.demoMode != 0) {
			vector.addElement(getString(0x13e));
			k++;
		}
		if (GameEngine.demoMode != 0) {
			vector.addElement(getString(0x141));
		} else {
			vector.addElement(getString(0x8a));
		}
		vector.addElement(getString(0x8b));

		// indexA and helpCount store the positions in the finished menu list. k starts at 1 when
		// demoMode is nonzero, which keeps both indexes correct.
		indexA = ++k;

		vector.addElement(getString(0x8d));

		helpCount = ++k;

		if (GameEngine.upSellMode != 0) {
			vector.addElement(getString(0x133));
		}
		vector.addElement(getString(0x8e));

		vector.addElement(getString(0x8f));

		vector.addElement(getString(0x90));

		vector.addElement(getString(0x91));

		vector.addElement(getString(0xfa));

		mainMenuItems = new String[vector.size()];
		for (int l = 0; l < mainMenuItems.length; l++) {
			mainMenuItems[l] = (String) vector.elementAt(l);
		}
		hintFlags = new byte[mainMenuItems.length];
		vector.removeAllElements();
		for (int i2 = 0; i2 < hintFlags.length; i2++) {
			hintFlags[i2] = 0;
		}
		hintFlags[indexA] = 2;
		hintFlags[helpCount] = 2;
		// languageNames must already be set before this runs, or the length read fails.
		langData = new byte[languageNames.length];
		for (int j2 = 0; j2 < langData.length; j2++) {
			langData[j2] = 0;
		}
		if (1 < languageNames.length) {
			langData[1] = 2;
		}

		submenuItems = (new String[]{
				getString(138), getString(139), getString(141)
		});

		submenuFlags = (new byte[]{
				0, 2, 2
		});

		optionOnLabels = (new String[]{
				getString(0x110), "unlock", "reset"
		});

		optionOffLabels = (new String[]{
				getString(0x10f), "unlock", "reset"
		});

		helpLabels = (new String[]{
				getString(0x10a), getString(0x109), getString(0x90), getString(0x8f), getString(0xfc)
		});

		helpFlags = (new byte[]{
				0, 0, 0, 0, 0
		});

		levelNames = (new String[]{
				getString(0x104), getString(0x115)
		});

		alertLabels = (new String[]{
				getString(0x93), getString(0x92)
		});

		loadingLabel = getString(0x7f);

		String footerLabels[] = {
				getString(0xff), getString(0x100)
		};

		missingText = "";

		baseTitle = getString(0xe8);
		argBuffer[0] = (new StringBuffer()).append("").append(GameEngine.appVersion).toString();
		dialogLines[239] = formatString(0xef, argBuffer);
		argBuffer[2] = null;
		argBuffer[1] = null;
		argBuffer[0] = null;
		pendingText = getString(0x119);
		nameIds = new Hashtable();
		// Keys go from 1 to 13 for circuits and from 1 to 20 for boxers. Each value is added to a
		// base index in the lookup methods.
		for (int k2 = 1; k2 < 14; k2++) {
			nameIds.put((new StringBuffer()).append("CIRCUIT_NAME_").append(k2).toString(), new Integer(k2));
		}
		for (int i3 = 1; i3 < 21; i3++) {
			nameIds.put((new StringBuffer()).append("BOXER_NAME_").append(i3).toString(), new Integer(i3));
		}
		if (GameEngine.multiLang) {
			resolveCircuitNames();
		}
	}

	public static final String findBoxerName(String name) {
		System.out.println((new StringBuffer()).append("CHECKING BOXER FOR: ").append(name).toString());
		String s;
		Integer integer;
		if ((integer = (Integer) nameIds.get(name)) != null) {
			// Example: BOXER_NAME_3 gives string 0x15f + 3 = 354. A name that is not found gives
			// an empty string.
			s = getString(0x15f + integer.intValue());
			System.out.println((new StringBuffer()).append(" - Real = ").append(getString(0x15f + integer.intValue())).toString());
		} else {
			s = "";
			System.out.println("- Real = EMPTY");
		}
		return s;
	}

	public static final void resolveCircuitNames() {
		for (int i = 0; i < circuitNames.length; i++) {
			String s = circuitNames[i];
			System.out.println((new StringBuffer()).append("CHECKING CIRCUIT FOR: ").append(s).toString());
			Integer integer;
			if ((integer = (Integer) nameIds.get(s)) != null) {
				// Each circuit name is replaced in place; names that are not found become empty.
				circuitNames[i] = getString(0x150 + integer.intValue());
				System.out.println((new StringBuffer()).append("IDX: ").append(i).append(" - Real = ").append(getString(0x150 + integer.intValue())).toString());
			} else {
				circuitNames[i] = "";
				System.out.println((new StringBuffer()).append("IDX: ").append(i).append(" - Real = EMPTY").toString());
			}
		}

	}

	public static final String getString(int i) {
		// missing entries fall back to the shared placeholder text
		if (dialogLines[i] == null) {
			// missingText is the fallback text here, so it must be set before any missing entry
			// is looked up.
			return missingText;
		} else {
			return dialogLines[i];
		}
	}

	public static final String formatString(int i, String args[]) {
		String s = getString(i);
		for (int j = 0; j < args.length; j++) {
			// Each argument takes the place of the next "%U" in order. A placeholder with no
			// argument stays as it is; extra arguments are ignored. A null argument is appended as
			// "null".
			s = replaceFirst(s, "%U", args[j]);
		}

		return s;
	}

	public static final String replaceFirst(String s, String target, String replacement) {
		String result = s;
		int i;
		if ((i = s.indexOf(target)) != -1) {
			result = (new StringBuffer()).append(result.substring(0, i)).append(replacement).append(result.substring(i + target.length())).toString();
		}
		return result;
	}

	public static final byte[] createRecordBuffer(int valueCount, int recordCount) {
		// The layout is a 3-byte header, then h value bytes, then w records of 29 bytes each.
		// getRecordOffset reads h back from buf[1], so that byte must hold h.
		return new byte[3 + valueCount + recordCount * 29];
	}

	public static final int getRecordHeaderSize(byte[] buf) {
		return 0x3;
	}

	public static final int getRecordValue(byte[] buf, int valueIdx) {
		return buf[3 + valueIdx];
	}

	public static final int getRecordOffset(byte[] buf, int recordIdx) {
		return 3 + buf[1] + recordIdx * 29;
	}

	public static final int getRecordByte(byte[] buf, int recordIdx, int byteIdx) {
		return buf[getRecordOffset(buf, recordIdx) + byteIdx];
	}

	public static final void initCount(int level) {
		refereeCount = 0;

		animTime = 0;

		elapsedTicks = 0;

		entryCount = 0;

		hitsLeft = 0;

		activeSide = 0;

		fireHeld = false;

		initSprite(gateSprite, 76, 0, 0x2, 150);

		initSprite(markerSprite, 75, 0, 0x2, 100);

		loadSprites();

		setSpriteImage(countDigitsA, images[0], true);

		setSpriteImage(countDigitsB, images[1], true);

		getCachedImage(86, 0);

		moved = false;

		for (int i = entries.length - 1; i > -1; i--) {
			int entry[];
			for (int j2 = (entry = entries[i]).length - 1; j2 > -1; j2--) {
				entry[j2] = 0;
			}
		}
	}

	public static final void updateCount(int dt, int pressed) {
		int countdownStep = dt;

		if (hitsLeft > 0) {
			if (activeSide == 0) {
				handlePlayerCount(dt, pressed);
			} else if (activeSide == 1) {
				handleOpponentCount(dt, pressed);
			}
		}
		advanceFrame(gateSprite, dt);

		// Between animTime 800 and 1400 the countdown is scaled by activeMode. Mode 1 uses 1.5x,
		// mode 2 uses 3.5x, and mode 2 also speeds up elapsed time by 1.5x.
		if (activeSide == 0 && animTime >= 800 && animTime <= 1400) {
			switch (activeMode) {
				case 1: {
					countdownStep = countdownStep * 1536 >> 10;
				}
				break;

				case 2: {
					countdownStep = countdownStep * 3584 >> 10;
				}
				break;
			}
			if (activeMode == 2) {
				dt = dt * 1536 >> 10;
			}
		}

		int prevAnimTime = animTime;

		animTime -= countdownStep;
		// A large step cannot jump over the 800 and 1400 boundaries; animTime stops on each one
		// for at least one update.
		if (prevAnimTime > 800 && animTime < 800) {
			animTime = 800;
		}
		if (prevAnimTime > 1400 && animTime < 1400) {
			animTime = 1400;
		}
		elapsedTicks += dt;

		// When the countdown runs out, one cycle is complete. It restarts at 2200, clears fire
		// input and sets moved.
		if (animTime <= 0) {
			refereeCount++;
			animTime = 2200;
			fireHeld = false;
			firePressed = false;
			moved = true;
		}

		for (int i = 0; i < entryCount; i++) {
			int entry[];
			int flags;
			// Bit 2 in entries[i][2] marks an entry as done. Bit 1 makes it age until it passes
			// 2000, after which it is marked done. Otherwise its phase follows elapsedTicks,
			// spread evenly among the hitsLeft slots.
			if (((flags = (entry = entries[i])[2]) & 2) == 0) {
				if ((flags & 1) != 0) {
					entry[1] += dt;
					if (entry[1] > 2000) {
						entry[2] |= 2;
					}
				} else if (hitsLeft > 0) {
					entry[0] = ((elapsedTicks << 1) % 6432) + i * (6432 / hitsLeft);
				}
			}
		}

		// bodyState holds groups of 8 ints. Index 6 is the age; once any group reaches 600,
		// bodyStateUsed is reset to zero, which ends the loop.
		for (int j = 0; j < bodyStateUsed; j += 8) {
			if (bodyState[j + 6] < 600) {
				stepPhysics(bodyState, j, dt);
			} else {
				bodyStateUsed = 0;
			}
		}
		if (hitsLeft < 0) {
			hitsLeft = 0;
		}
	}

	public static final void paintCount(Graphics g) {
		if (elapsedTicks == 0) {
			return;
		}

		int left = clipLeft;
		int top = clipTop;
		int width = clipRight - left;

		int height = clipBottom - top;

		if (hitsLeft > 0 && refereeCount <= 10) {
			// Centres a band of height bandHeight in the clip area; the gates are drawn before and
			// after the slide animation to set the layers.
			int bandY = top + (height - bandHeight >> 1);

			g.setColor(0xffaa00);
			g.setClip(left, bandY, width, bandHeight);
			g.fillRect(0, bandY, width, 1);
			g.fillRect(0, bandY + bandHeight - 1, width, 1);

			g.setColor(0x0676c2);
			g.fillRect(0, bandY + 1, width, bandHeight - 2);

			drawGates(g, true);

			if (moved) {
				drawSlideAnimation(g);
			}

			drawGates(g, false);

			if (activeSide == 0) {
				int markerX = left + (width - markerSprite[SPRITE_FRAMEWIDTH] >> 1);
				int markerY = top + bandMargin + (height - bandHeight >> 1) + countDigitsA[3];

				markerY += 0;

				if (activeMode < 2) {
					int frame = 0;

					// While the 800 to 1400 window is active, the marker blinks every 75 ticks.
					if (animTime >= 800 && animTime <= 1400 && animTime % 150 < 75) {
						frame = 1;
					}

					drawSpriteFrame(markerSprite, g, frame, markerX, markerY);
				}
			}
		}

		if (hitsLeft > 0 && refereeCount <= 10) {
			Image image = null;
			image = getCachedImage(86, 0);

			int w = image.getWidth();

			int h = image.getHeight() / 8;

			for (int i = 0; i < bodyStateUsed; i += 8) {
				int age;

				if ((age = bodyState[i + 6]) < 600) {
					long px = bodyState[i + 0];
					long py = bodyState[i + 1];

					// Positions are in 10-bit fractions of the view. Example: px 512 with width
					// 200 is 100 pixels from the left.
					long sx = (px * width >> 10) + left;
					long sy = (py * bandHeight >> 10) + top + bandHeight;

					// The sheet holds 8 frames stacked vertically. The frame index moves forward
					// every 50 age ticks and is offset by the group number.
					drawRegion(g, image, 0, h * ((i / 8 + age / 50) % 8), w, h, 0, (int) sx - (w >> 1), (int) sy - (h >> 1), Graphics.TOP | Graphics.LEFT);

				} else {
					bodyStateUsed = 0;
				}
			}
		}
	}

	public static final void drawGates (Graphics g, boolean drawBehind) {
		int gx = clipLeft;
		int gy = clipTop;
		int availW = clipRight - gx;
		int availH = clipBottom - gy;

		gx += (availW - gateSprite[SPRITE_FRAMEWIDTH] >> 1);
		gy += bandMargin + (availH - bandHeight + countDigitsA[3] >> 1);

		int halfGateH = gateSprite[SPRITE_FRAMEHEIGHT] >> 1;
		gy -= halfGateH;

		for (int i = 0; i < entryCount; i++) {
			int[] sc = entries[i];
			if ((sc[2] & 2) != 0) {
				continue;
			}
			int angle = toDegrees(sc[0]);
			int x  = sin(angle) * countDigitsA[2] << 1 >> 10;
			int y  = -(cos(angle) * (countDigitsA[3] - (halfGateH << 1)) >> 11);
			// Bit 1 marks a gate that has been hit; bit 2 ones are skipped entirely.
			if (((sc[2] & 1) != 0)) {
				x -= sc[1] >> 2;
			}

			// gates with a negative y lie behind, the others in front
			if ((y < 0) && drawBehind || (y >= 0) && !drawBehind) {
				drawCurrentFrame(gateSprite, g, gx + x, gy + y);
			}
		}
	}

	public static final void beginCount (byte player) {
		resetCount();

		activeSide = player;
		activeMode = 0;
		if (gameType == 0 && circuitIndex < circuitCount) {
			switch (circuitIndex) {
			case 1:
				activeMode = 1;
				break;
			case 2:
				activeMode = 2;
				break;
			default:
				break;
			}
		} else {
			activeMode = 2;
		}

		bandHeight = countDigitsA[3];
		// One quarter of bandHeight, rounded up.
		bandMargin = bandHeight + 3 >> 2;

		Animation anim = currentSprite.anim;
		if (activeSide == 0) {
			// The knock-down count is 1-based, so 0 would index -1.
			hitsLeft = anim.playerGetUpPresses[cursorSprite.knockDowns - 1];
			if (activeMode < 2) {
				bandHeight += markerSprite[SPRITE_FRAMEHEIGHT];
			}
		} else {
			hitsLeft = anim.getUpPressesAndChance[currentSprite.knockDowns - 1][0];
		}
		entryCount = hitsLeft;
		bandHeight += (bandMargin << 1);

		bodyStateUsed = 0;

	}

	public static final void resetCount() {
		animTime = 0;
		refereeCount = 0;
		moved = false;
		activeSide = 4;
		elapsedTicks = 0;
		hitsLeft = 0;
		fireHeld = false;
		firePressed = false;
		for (int i = entries.length - 1; i > -1; --i) {
			int[] sc = entries[i];
			sc[0] = 0;
			sc[1] = 0;
			// Only the two low flag bits are cleared; higher bits of sc[2] survive a reset.
			sc[2] &= ~3;
		}
		// Marks every 8-int body slot as inactive by putting the same large value in slot 6.
		for (int i = bodyState.length - 8; i > -1; i -= 8) {
			bodyState[i + 6] = 0x0fffffff;
		}
	}

	// product of two falling curves in 10-bit fixed point, scaled to 0..100
	public static final int computeCurve() {
		int a = refereeCount ;
		int b = (refereeCount - entryCount);

		// 400 - a*a falls from 400 at a = 0 to 39 at a = 19 and 0 at a = 20, so with a divisor of
		// 399 a goes from about 1026 down to 100 at a = 19 and 0 at a = 20; a past 20 goes negative.
		a = (400 - a * a << 10) / 399;
		// Cubic term centred on entryCount: b = 0 gives 1024, and b = 10 gives (2000 - 1000) *
		// 1024 / 2000 = 512.
		b = (2000 - b * b * b << 10) / 2000;
		// Scales the first factor to 0..100 before multiplying so the intermediate stays inside
		// int range.
		return (a * 100 >> 10) * b >> 10;

	}

	public static final void drawSlideAnimation (Graphics g) {
		int x = clipLeft;
		int y = clipTop;
		int w = clipRight - x;
		int h = clipBottom - y;

		int bw = countDigitsA[2];

		if (refereeCount == 10) {
			x = screenCenterX - bw;
		} else {
			x = w - bw >> 1;
		}
		y += bandMargin + (h - bandHeight >> 1);

		int gw = (w >> 1) + bw;
		int slide = 0;
		if ((animTime <= 2200) && (animTime >= 1400)) {
			// Slides out between 1400 and 2200 ms: slide grows from 0 at 1400 to gw at 2200 as the
			// angle goes from 0 to 90 degrees.
			slide = gw - ((cos((90 * (animTime - 1400)) / 800) * gw) >> 10);
		}
		if ((animTime <= 800) && (animTime >= 0)) {
			// Slides in during 0..800 ms, mirrored, so slide drops from gw to 0 as animTime nears
			// 800.
			slide = gw - ((cos((90 * (800 - animTime)) / 800) * gw) >> 10);
		}

		// The two halves move in opposite directions by the same slide.
		drawNumber(countDigitsA, g, images[0], -slide + x, y + 0, refereeCount);
		drawNumber(countDigitsB, g, images[1],  slide + x, y + 0, refereeCount);

	}

	public static final void handlePlayerCount (int dt, int input) {

		if ((input & 0x410) != 0) {
			// A press only counts inside the 800..1500 ms window, and only once per hold because
			// fireHeld is latched.
			if ((!fireHeld) && (animTime >= 800) && (animTime <= 1500)) {
				hitsLeft--;
				// hitsLeft is a count of remaining entries, so decrementing first gives the index
				// of the next one; if it reaches 0 and another hit arrives, the index becomes -1.
				entries[hitsLeft][2] |= 1;
				spawnBodies();
				moved = false;
			}
			fireHeld = true;
		}
	}

	public static final void handleOpponentCount (int dt, int input) {
		if (((challengeFlags & 0x10) == 0) && ((input & 0x410) != 0)) {
			if ((!firePressed) && (animTime >= 800) && (animTime <= 1400)) {

				Sprite.capKnockDownsLeft(cursorSprite, (byte) 2);
				setFlagged(true);
			}
			firePressed = true;
		}
		// The random counter-hit is rolled at most once, between 1000 and 1200 ms, and it also
		// sets fireHeld.
		if ((animTime >= 1000) && (animTime <= 1200) && (!fireHeld)) {
			Animation anim = currentSprite.anim;
			int animFrame = currentSprite.knockDowns - 1;
			// getUpPressesAndChance rows beyond index 5 are not used for the hit chance.
			if (animFrame > 5) {
				animFrame = 5;
			}
			// The chance is getUpPressesAndChance[f][1] * 10 per mille, which means that many percent.
			if (randomInt(1000) < 10 * anim.getUpPressesAndChance[animFrame][1]) {
				hitsLeft--;
				entries[hitsLeft][2] |= 1;
			}
			fireHeld = true;
		}
	}

	// builds two images from one PNG resource, each with every second pixel column
	// cleared (starting at column 0 or 1) in its stored, uncompressed image data
	public static final void loadSprites () {
		byte[] srcData = null;
		try {
			srcData = (byte[]) getResourceObject(1, 0x4e);
		} catch (Throwable t) {

		}
		// If the resource lookup threw, srcData is still null and this line throws.
		int length = srcData.length;
		byte[] tempData = new byte[length];

		for (int i = 0; i < 2; i++) {
			System.arraycopy(srcData, 0, tempData, 0, length);

			int imgWidth = 0;
			int imgHeight = 0;
			byte bitDepth = 0;
			// Parsing starts after the 8-byte PNG signature.
			int pos = 8;
			boolean finished = false;
			while (!finished) {

				int chunkLen = readInt(tempData, pos);
				pos += 4;
				int chunkType = readInt(tempData, pos);
				pos += 4;

				switch (chunkType) {

				// "IDAT"
				case 0x49444154: {
					// Each row is ceil(width * bitDepth / 8) bytes, plus one leading filter-type
					// byte; e.g. width 10 at 4 bits gives 40 bits, so 5 bytes and a stride of 6.
					int rowBytes = imgWidth * bitDepth + 7 >> 3;
					int chunkStart = pos - 4;
					// skips chunk type, zlib header and stored block header
					int dataStart = chunkStart + 11;
					int stride = rowBytes + 1;
					int dataLen = stride * imgHeight;
					int rowPos = dataStart + 1;
					for (int j = 0; j < imgHeight; j++) {
						if (bitDepth == 8) {
							// At 8 bits one byte is one pixel, so this zeroes columns i, i+2, ...
							for (int k = i; k < imgWidth; k += 2) {
								tempData[rowPos + k] = 0;
							}
							rowPos += stride;
						} else {
							int mask = (1 << bitDepth) - 1;
							int limit = imgWidth * bitDepth;
							// Below 8 bits several pixels share a byte; k is the bit offset of
							// every second pixel, and the mask is shifted so MSB-first packing
							// clears just that pixel's bits.
							for (int k = i * bitDepth; k < limit; k += bitDepth << 1) {
								tempData[rowPos + (k >> 3)] &= ~((0xFF & mask) << 8 - bitDepth - (k & 7));
							}
							rowPos += stride;
						}
					}
					// The zlib Adler-32 sits right after the uncompressed data, then the chunk
					// CRC; both must be rewritten or the decoder rejects the edited image.
					pos = dataStart + dataLen;
					writeInt(tempData, pos, adler32(tempData, dataStart, dataLen));
					pos += 4;
					// The PNG CRC covers the chunk type plus its data, hence chunkStart (the type
					// field) and chunkLen + 4 bytes.
					writeInt(tempData, pos, crc32(tempData, chunkStart, chunkLen + 4));
					pos += 4;
					// Chunks after the first IDAT are not parsed; the rest of the buffer is passed
					// on unchanged.
					finished = true;
					break;
				}

				// "IHDR"
				case 0x49484452:
					imgWidth = readInt(tempData, pos);
					pos += 4;
					imgHeight = readInt(tempData, pos);
					pos += 4;
					bitDepth = tempData[pos];
					// Rewinds to the start of the IHDR data so the common pos += chunkLen + 4
					// below lands on the next chunk.
					pos -= 8;
					break;

				default:
					break;

				} // switch
				// Skips the chunk data and its 4-byte CRC.
				pos += chunkLen + 4;
			} // while

			// The whole buffer, including the patched IDAT, is decoded as a normal PNG.
			images[i] = Image.createImage(tempData, 0, length);
		}
	}

	private static int readInt(byte[] data, int idx) {
		return  ((0xff & data[idx++]) << 24) |
				((0xff & data[idx++]) << 16) |
				((0xff & data[idx++]) << 8) |
				(0xff & data[idx]);
	}

	private static void writeInt(byte[] data, int idx, int val) {
		data[idx++] = (byte) (val >> 24);
		data[idx++] = (byte) (val >> 16);
		data[idx++] = (byte) (val >> 8);
		data[idx] = (byte) val;
	}

	public static final void spawnBodies () {
		// Each body uses 8 ints in bodyState; the first bodiesPerCount[refereeCount] bodies are respawned
		// and the rest are parked with slot 6 set to 0x0fffffff.
		bodyStateUsed = bodiesPerCount[refereeCount] * 8;
		for (int i = bodyState.length - 8; i > -1; i -= 8) {
			if (i < bodyStateUsed) {
				bodyState[i + 0] =
						bodyState[i + 1] = 512;
				bodyState[i + 2] = randomRange(-512, 512);
				bodyState[i + 3] = randomRange(-1536, -256);
				bodyState[i + 5] = 4096;
				bodyState[i + 4] = bodyState[i + 6] = bodyState[i + 7] = 0;
			} else {
				bodyState[i + 6] = 0x0fffffff;
			}
		}
	}

	public static final int findCircuitPart (int index, boolean circ) {

		int ci = -1;
		int partCount = 0;
		// Walks the circuits, subtracting each one's part count ((length - 2) / 4), until the
		// remainder fits inside one circuit; e.g. counts 3 and 4 with grid 5 give circuit 1, part
		// 2.
		int part = index % partsPerCircuit;
		while (part >= partCount) {
			part -= partCount;
			// The first pass has partCount = 0, so the loop always enters circuit 0 before subtracting
			// anything.
			partCount = (circuitData[++ci].length - 2) / 4;
		}
		if (circ) {
			return ci;
		}
		return part;
	}

	public static final String getTypeName(int type) {
		String tmp = null;
		switch (type) {
		case 0:
			tmp = "TYPE_NORMAL";
			break;
		case 1:
			tmp = "TYPE_CHALLENGE_EASY";
			break;
		case 2:
			tmp = "TYPE_CHALLENGE_NORMAL";
			break;
		case 3:
			tmp = "TYPE_CHALLENGE_HARD";
			break;
		default:
			tmp = "unknown " + type;
			break;
		}
		return tmp;
	}

	public static final void loadCircuits(DataInputStream dis) throws IOException {
		byte count = dis.readByte();
		circuitNames = new String[count];
		circuitData = new short[count][];
		circuitBytes = new byte[count][][];
		boxerTable = new String[count][];
		System.out.println("======= Parsing [circuits.xml] =======");
		for (int i = 0; i < count; i++) {
			int partCount = dis.readByte();
			circuitNames[i] = readString(dis);
			System.out.print("IDX: " + i + " - Name: " + circuitNames[i]);
			// Layout: [0] type, [1] locking circuit index, then 4 shorts per part.
			short[] scs = circuitData[i] = new short[2 + partCount * 4];
			String[] str = boxerTable[i] = new String[partCount * 3];
			circuitBytes[i] = new byte[partCount][];
			scs[0] = dis.readByte();
			System.out.print(" (" + getTypeName(scs[0]) + ")");
			scs[1] = dis.readByte();
			System.out.println(" - Locked by IDX = " + scs[1]);
			int cur = 2, str_cur = 0;

			for (int k = 0; k < partCount; k++) {

				str[str_cur + 0] = readString(dis);
				str[str_cur + 1] = readString(dis);
				str[str_cur + 2] = readString(dis);
				scs[cur + 0] = dis.readByte();
				// The stream order is byte, byte, int, byte, but they are stored at offsets 0, 2,
				// 1, 3.
				scs[cur + 2] = dis.readByte();
				// The int read is cut down to a short, so values outside the short range wrap.
				scs[cur + 1] = (short) dis.readInt();
				scs[cur + 3] = (short) dis.readByte();
				byte[] medals = circuitBytes[i][k] = new byte[5];
				for (int l = 0; l < 5; l++) {
					medals[l] = dis.readByte();
				}
				str_cur += 3;
				cur += 4;
			}
		}
		System.out.println("======================================");
		System.gc();
	}

	public static final void resetCamera () {
		shakeY    = 0;
		shakeX    = 0;
		targetY = 0;
		targetX = 0;
		curY    = 0;
		curX    = 0;
		posY    = 0;
		posX    = 0;
		cameraPhase = 1;
	}

	public static final void updateCamera (int dt) {
		short oldPosX = posX;
		short oldPosY = posY;
		elapsed += dt;
		moveTowardTarget(dt);
		if (cameraPhase == 2) {
			updateShake();
		}
		posX = (short) -curX;
		posY = curY;
		if (posX != oldPosX || posY != oldPosY) {
			resumePending = true;
		}
	}

	public static final void setCameraPhase (byte p) {
		cameraPhase = p;
		elapsed = 0;
		shakeX    = 0;
		shakeY    = 0;
	}

	public static final void setTarget (int x, int y) {
		// In phase 0 targets are ignored.
		if (cameraPhase == 0) {
			return;
		}
		targetX = (short) x;
		targetY = (short) y;
	}

	public static final void snapToTarget (int x, int y) {
		targetX = curX = (short) x;
		targetY = curY = (short) y;
		posX = (short) -x;
		posY = curY;
		// posX was just set to -x, so this is true whenever x is non-zero or the short casts
		// changed the value.
		if (posX != x || posY != y) {
			resumePending = true;
		}
	}

	public static final void moveTowardTarget (int dt) {
		if (dt == 0) {
			return;
		}
		int dX = targetX - curX;
		int dY = targetY - curY;
		// Besides the proportional step of dX*v/400, there is a fixed step of v/4 so the movement
		// finishes; the clamps stop it overshooting the origin.
		int friction = dt >> 2;

		if (dX != 0) {
			curX += (dX * dt) / 400;
			if (dX < 0) {
				curX -= friction;
				if (curX < targetX) {
					curX = targetX;
				}
			} else if (dX > 0) {
				curX += friction;
				if (curX > targetX) {
					curX = targetX;
				}
			}
			resumePending = true;
		}

		if (dY != 0) {
			curY += (dY * dt) / 400;
			if (dY < 0) {
				curY -= friction;
				if (curY < targetY) {
					curY = targetY;
				}
			} else if (dY > 0) {
				curY += friction;
				if (curY > targetY) {
					curY = targetY;
				}
			}
			resumePending = true;
		}
	}

	public static final void updateShake() {
		// After 300 ms of shaking it returns to phase 1 and aims back at 0,0.
		if (elapsed >= 300) {

			setCameraPhase((byte) 1);
			setTarget(0, 0);
			return;
		} else if ((curX != targetX) || (curY != targetY)) {
			return;
		}

		// random offsets shrink over time and alternate in sign
		int m = 30 - elapsed / 10;
		int vx = (short) randomInt(m);
		if (shakeX > 0) {
			vx = -vx;
		}
		shakeX = (short) vx;
		int vy = randomInt(m);
		if (shakeY > 0) {
			vy = -vy;
		}
		shakeY = (short) vy;
		// Keeps the vertical offset from pushing curY below zero.
		if (shakeY < -curY) {
			shakeY = (short) -curY;
		}
		setTarget(targetX + shakeX, targetY + shakeY);
		resumePending = true;
	}

	public static final void setLook(int look) {
		activeLook = look;
	}

	public static final int remapLookImage(int imageId, int look) {
		if ((activeLook > 0) && (imageId >= 32) && (imageId < 36)) {
			// Only the four codes 32..35 are remapped, and index must be at least 1.
			imageId += lookImageBases[look - 1] - 32;
		}
		return imageId;
	}

	public static final void loadResources() {
		// Each cache entry holds 3 shorts: start position in shapes, count, and reference count.
		cacheInfo = new short[CACHE_SIZE * CACHE_ENTRY_SIZE];

		try {
			for (int i = 0; i < CACHE_SIZE; i++) {
				DataInputStream dataInput = getTypedResourceStream(5, 1 + i);
				readCacheEntry(i, dataInput);
				dataInput.close();
				releaseResource(5, 1 + i);
				System.gc();
			}

			DataInputStream dataInput = getTypedResourceStream(5, 4);
			loadAnimFrames(dataInput);
			loadBank(dataInput);
			loadTable(dataInput);
			// The three readers have to run in this order because they share one stream.
			dataInput.close();
		} catch (Throwable t) {

		}
		releaseResource(5, 4);
		System.gc();
	}

	public static final void retainCache (int i) {
		// Reference count in slot 2: only the first retain loads the data, and releases free it
		// when the count drops below 1.
		if ((cacheInfo[i * CACHE_ENTRY_SIZE + 2]++) == 0) {
			DataInputStream dataInput = null;
			try {
				dataInput = getTypedResourceStream(5, 1 + i);
				readCacheEntry(i, dataInput);
				readCacheData(i, dataInput);
				dataInput.close();
				releaseResource(5, 1 + i);
				System.gc();
			} catch (Throwable t) {

			}
		}
	}

	public static final void releaseCache (int i) {
		if (--cacheInfo[i * CACHE_ENTRY_SIZE + 2] < 1) {
			short pos = cacheInfo[i * CACHE_ENTRY_SIZE + 0];
			short cnt = cacheInfo[i * CACHE_ENTRY_SIZE + 1];
			for (int j = 0; j < cnt; j++) {
				shapes[j + pos] = null;
			}
			System.gc();
			// The count is clamped back to 0 so an extra release cannot leave it negative.
			cacheInfo[i * CACHE_ENTRY_SIZE + 2] = 0;
		}
	}

	public static final void loadAnimFrames(DataInputStream dataInput) throws IOException {
		int cnt = dataInput.readShort();
		frameData = new short[cnt * ANIMFRAME_INFOSIZE];
		for (int i = 0, j = 0; i < cnt; i++, j += ANIMFRAME_INFOSIZE) {
			frameData[j + ANIMFRAME_IMGIDX]     = dataInput.readShort();
			frameData[j + ANIMFRAME_SPRITEIDX]  = dataInput.readByte();
			frameData[j + ANIMFRAME_CACHEIDX]   = dataInput.readByte();
			frameData[j + ANIMFRAME_POINTS]     = dataInput.readShort();
			frameData[j + ANIMFRAME_OFFSETX]    = dataInput.readShort();
			frameData[j + ANIMFRAME_OFFSETY]    = dataInput.readShort();
			frameData[j + ANIMFRAME_BOX_OFFSETY]= dataInput.readShort();
		}
	}

	public static final short[] readEntry(DataInputStream dis) throws IOException {
		short size = dis.readByte();
		short[] scs = new short[1 + size * 3];
		scs[0] = size;
		for (int k = 0, l = 1; k < size; k++, l += 3) {
			scs[l + 0] = dis.readShort();
			scs[l + 1] = dis.readShort();
			scs[l + 2] = dis.readShort();
		}
		return scs;
	}

	public static final void loadBank(DataInputStream dis) throws IOException {
		int bank_size = dis.readShort();
		int k = bank_size;
		int index = 0;

		for (int i = 0; i < CACHE_SIZE; i++, index += CACHE_ENTRY_SIZE) {
			int p = cacheInfo[index + 0];
			// The bank has to reach the end of every cache range, even past the entries stored
			// inline.
			if (k < p + cacheInfo[index + 1]) {
				k = p + cacheInfo[index + 1];
			}
		}

		shapes = new short[k][];
		for (int i = 0; i < bank_size; i++) {
			shapes[i] = readEntry(dis);
		}
		for (int i = bank_size; i < k; i++) {
			shapes[i] = null;
		}
	}

	public static final void loadTable(DataInputStream dis) throws IOException {
		int size = dis.readShort();
		spriteSets = new short[size][];
		for (int i = 0; i < size; i++) {
			int count = dis.readShort();
			spriteSets[i] = new short[1 + count * 2];
			short[] ss = spriteSets[i];
			int pos = 1;
			ss[0] = (short) count;
			for (int j = 0; j < count; j++, pos += 2) {
				ss[pos + 0] = dis.readShort();
				ss[pos + 1] = dis.readShort();
			}
		}
	}

	public static final void readCacheEntry(int entryId, DataInputStream dis) throws IOException {
		cacheInfo[entryId * CACHE_ENTRY_SIZE + 0] = dis.readShort();
		cacheInfo[entryId * CACHE_ENTRY_SIZE + 1] = dis.readShort();
	}

	public static final void readCacheData(int entryId, DataInputStream dis) throws IOException {
		short pos = cacheInfo[entryId * CACHE_ENTRY_SIZE + 0];
		short cnt = cacheInfo[entryId * CACHE_ENTRY_SIZE + 1];
		for (int i = 0; i < cnt; i++) {
			shapes[i + pos] = readEntry(dis);
		}
	}

	public static final void initSprite(short[] ss, int cacheId, int spriteId, int frameCount, int delay) {

		for (int i = 0; i < SPRITE_DATASIZE; i++) {
			ss[i] = 0;
		}

		Image img = getCachedImage(cacheId, spriteId);
		ss[SPRITE_SPRITESET]    = (short) cacheId;
		ss[SPRITE_MAINCACHE]    = (short) spriteId;
		ss[SPRITE_DELAY]      = (short) delay;
		ss[SPRITE_FRAMECOUNT] = (short) frameCount;
		ss[SPRITE_FRAMEWIDTH] = (short) img.getWidth();
		// Integer division: any image height beyond frameCount full frames is dropped.
		ss[SPRITE_FRAMEHEIGHT]= (short) (img.getHeight() / frameCount);

		ss[SPRITE_TIME]       = (short) delay;

	}

	public static final void drawCurrentFrame(short[] ss, Graphics g, int x, int y) {
		drawSpriteFrame(ss, g, ss[SPRITE_FRAME], x, y);
	}

	public static final void drawSpriteFrame(short[] ss, Graphics g, int frame, int x, int y) {
		short w = ss[SPRITE_FRAMEWIDTH];
		short h = ss[SPRITE_FRAMEHEIGHT];
		Image img = getCachedImage(ss[SPRITE_SPRITESET], ss[SPRITE_MAINCACHE]);
		// Frames are stacked vertically in one image; frame n starts at y = n * frameHeight.
		// Anchor 20 is TOP|LEFT.
		drawRegion(g, img, 0, frame * h, w, h, 0, x, y, 20);
	}

	public static final void advanceFrame(short[] ss, int frameTime) {
		ss[SPRITE_TIME] -= frameTime;
		ss[SPRITE_ANIMOVER] = 0;
		// At most one frame advances per call, however large frameTime is; the animation-over flag
		// is set only on the call that wraps.
		if (ss[SPRITE_TIME] <= 0) {
			++ss[SPRITE_FRAME];
			if (ss[SPRITE_FRAME] >= ss[SPRITE_FRAMECOUNT]) {
				ss[SPRITE_FRAME] = 0;
				ss[SPRITE_ANIMOVER] = 1;
			}
			ss[SPRITE_TIME] = ss[SPRITE_DELAY];
		}
	}

	public static final void resetFrame(short[] ss) {
		ss[SPRITE_FRAME] = 0;
		ss[SPRITE_TIME]  = ss[SPRITE_DELAY];
	}

	public static final short[] newSpriteArray(int size) {
		return new short[3 + size * 10];
	}

	public static final int indexOfEntry(short[] entryTable, int index) {
		// Each sprite record is 10 shorts after a 3-short header, which matches newSpriteArray.
		return 3 + 10 * index;
	}

	private void drawMenu(Graphics graphics) {
		graphics.setFont(smallFont);
		graphics.setClip(this.padding, this.boxTop, boxWidth, boxHeight);
		int y = this.boxTop;
		int start = this.firstVisible;
		int left = this.padding;
		if (overlayMode) {
			y += 0;
		}
		int rowHeight = lineHeight + 3;
		if (titleLines != null) {
			graphics.setColor(16771840);
			int lines = titleLines.length;
			int textY = y + 1 + (titleHeight - lines * lineHeight >> 1) + 1;
			int maxWidth = 0;
			for (int line = 0; line < lines; line++) {
				int width;
				if ((width = smallFont.stringWidth(titleLines[line])) > maxWidth) {
					maxWidth = width;
				}
			}
			int leftX = screenWidth - maxWidth >> 1;
			int centerY = y + (titleHeight + 1 >> 1);
			Image image;
			int inset = (image = getCachedImage(69, 0)).getWidth() >> 2;
			graphics.drawImage(image, leftX + inset, centerY, 10);
			int rightX = screenWidth + maxWidth >> 1;
			graphics.drawImage(getCachedImage(70, 0), rightX - inset, centerY, 6);
			for (int line = 0; line < lines; line++) {
				graphics.drawString(titleLines[line], screenWidth >> 1, textY, 17);
				textY += rowHeight;
			}
			y += titleHeight + 3;
		}
		int itemY = y + 1;
		int remaining = items.length - hiddenCount;
		int availableHeight = boxHeight - (itemY - this.boxTop);
		if (isInputReady()) {
			int visibleItems = remaining;
			if (items.length > pageSize) {
				visibleItems = pageSize;
				availableHeight -= scrollUpImage.getHeight() + 1;
			}
			if (items.length > pageSize) {
				graphics.drawImage(scrollUpImage, screenWidth >> 1, this.boxTop + boxHeight - 1, 40);
			}
			graphics.setColor(11983344);
			int itemIndex = this.firstVisible;
			int x;
			if ((alignFlags & 2) == 2) {
				int space = availableHeight;
				if (items.length > pageSize) {
					space -= scrollDownImage.getHeight() + 1;
				}
				// Centres the visible rows vertically in the space that is left.
				itemY += space - visibleItems * rowHeight >> 1;
			}
			for (int i = 0; i < pageSize && itemIndex + i <= items.length - 1; i++) {
				boolean disabled = false;
				if (itemFlags != null) {
					if ((itemFlags[itemIndex + i] & 2) != 0) {
						// skip hidden items
						for (; itemIndex + i < items.length && (itemFlags[itemIndex + i] & 2) != 0; itemIndex++) {
						}
						i--;
						continue;
					}
					if ((itemFlags[itemIndex + i] & 1) != 0) {
						disabled = true;
					}
				}
				// Item motion is stored per item as elapsed time in ms, velocity and acceleration.
				// Positions are in 1024ths of a pixel, so each offset is shifted right by 10.
				long time = timers[(itemIndex + i) * 3 + 0];
				x = screenWidth >> 2;
				if ((alignFlags & 1) == 1) {
					x = screenWidth - smallFont.stringWidth(items[itemIndex + i]) >> 1;
				}
				if (itemIndex + i == selectedIndex) {
					int cursorX = x - 2;
					if ((alignFlags & 4) == 4) {
						x += screenWidth >> 4;
					}
					if (!disabled) {
						graphics.setColor(16771840);
					}
					long velocity;
					long elapsed;
					// The cursor starts bouncing 250 ms after motion begins: it moves out at half
					// the screen width per second and is pulled back by a deceleration that grows
					// over time.
					if ((velocity = timers[(itemIndex + i) * 3 + 1]) > 0L && (elapsed = time - 250L) > 0L) {
						int speed = (screenWidth >> 1) * 1000;
						long deceleration = elapsed * (speed << 2) / 1000L;
						long offset = -(deceleration * elapsed / 2000L);
						cursorX += (int) (offset + speed * elapsed / 1000L >> 10);
					}
					graphics.drawImage(getCachedImage(68, 0), cursorX, itemY + 0 + (lineHeight >> 1), 10);
				} else {
					if (!disabled) {
						graphics.setColor(11983344);
					}
				}
				if (disabled) {
					graphics.setColor(8355584);
				}
				if (time > 0L) {
					long velocity = timers[(itemIndex + i) * 3 + 1];
					// Offset = a*t*t/2000 + v*t/1000, with t in ms.
					x += (int) ((time * (time * timers[(itemIndex + i) * 3 + 2] / 1000L) / 2000L) + time * velocity / 1000L >> 10);
				}
				if (GameEngine.upSellMode != 0 && GameEngine.app.screenState == 1 && items[itemIndex + i].equals(getString(307))) {
					graphics.setColor(56576);
				}

				graphics.drawString(items[itemIndex + i], x, itemY + 0, 20);
				itemY += lineHeight + 3;
			}

			graphics.setClip(0, this.boxTop + 0, boxWidth, boxHeight);
			if (items.length > pageSize) {
				graphics.drawImage(scrollDownImage, screenWidth >> 1, this.boxTop + boxHeight - 1, 36);
			}
			return;
		}
		int end;
		if ((end = items.length) > lastPageSize + start) {
			end = lastPageSize + start;
		}
		int shownLines = items.length;

		if (shownLines > lastPageSize) {
			shownLines = lastPageSize;
		}
		if ((alignFlags & 2) == 2) {
			int space = availableHeight;
			if (remaining > pageSize) {
				space -= scrollDownImage.getHeight() + 1;
			}
			itemY += space - shownLines * rowHeight >> 1;
		}
		graphics.setColor(11983344);
		int i = start;
		while (i < end) {
			int x = left;
			int anchor = 20;
			if ((alignFlags & 1) == 1) {
				anchor = 17;
				x = (screenWidth >> 1) - 0;
			}
			graphics.drawString(items[i], x, itemY, anchor);
			i++;
			itemY += rowHeight;
		}

		if (items.length > lastPageSize) {
			if (start > 0) {
				graphics.drawImage(scrollUpImage, screenWidth >> 1, this.boxTop + boxHeight - 1, 40);
			}

			if (end < items.length) {
				graphics.drawImage(scrollDownImage, screenWidth >> 1, this.boxTop + boxHeight - 1, 36);
			}
		}
	}

	/**
	 * Breaks at the last space that fits. A word with no space before the limit is cut at the
	 * overflow point. Each '\n' ends a line and is consumed. A width of 0 throws
	 * ArithmeticException when sizing the Vector.
	 */
	public static final String[] wrapText(String string, int width, Font font) {
		int lineWidth = 0;
		int lineStart = 0;
		int i = 0;
		int length = string.length();
		Vector vector = new Vector(font.stringWidth(string) / width, 4);
		while (i < length) {
			for (/**/; lineWidth < width && i < length && string.charAt(i) != '\n'; lineWidth += font.charWidth(string.charAt(i)), i++) {
			}
			int nextStart = i;
			if (i < length) {
				// The line overflowed or was cut short mid-text, so the scan backs up to a space.
				// A line ended by '\n' keeps everything up to the newline.
				if (lineWidth > width || string.charAt(i) != '\n') {
					// back up to the last space
					i--;
					for (/**/; i >= lineStart && string.charAt(i) != ' '; i--) {
					}
				}
				if (i >= lineStart) {
					nextStart = i + 1;
				} else {
					i = nextStart;
				}
			}
			vector.addElement(lineStart == i ? "" : string.substring(lineStart, i));
			i = nextStart;
			lineStart = nextStart;
			lineWidth = 0;
		}
		String[] array = new String[vector.size()];
		vector.copyInto(array);
		return array;
	}

	public final void clearSoftKeys() {
		leftLabel = "";
		bottomText = "";
	}

	public final void setSoftKeys(String[] labels) {
		barSlide = 0;
		// When jadSkPlacement is set, the left and right labels trade places.
		if (GameEngine.jadSkPlacement) {
			leftLabel = labels[1];
			bottomText = labels[0];
			return;
		}
		leftLabel = labels[0];
		bottomText = labels[1];
	}

	/**
	 * The outline colour is drawn one pixel off in each of the four directions, then the text is
	 * drawn on top in the fill colour.
	 */
	public static final void drawOutlinedString(Graphics graphics, String s, int x, int y, int anchor, int fontColour, int outlineColour) {
		graphics.setColor(outlineColour);
		graphics.drawString(s, x - 1, y, anchor);
		graphics.drawString(s, x + 1, y, anchor);
		graphics.drawString(s, x, y - 1, anchor);
		graphics.drawString(s, x, y + 1, anchor);
		graphics.setColor(fontColour);
		graphics.drawString(s, x, y, anchor);
	}

	/**
	 * Both ends are included and the order of the arguments does not matter. For example, (5, 3)
	 * gives 3 + randomInt(3), which is in 3..5.
	 */
	public static final int randomRange(int min, int max) {
		return Math.min(min, max) + randomInt(1 + Math.abs(max - min));
	}

	/**
	 * The generator is seeded once, on first use. A max of 0 throws ArithmeticException.
	 */
	public static final int randomInt(int max) {
		if (random == null) {
			random = new Random(System.currentTimeMillis());
		}
		return Math.abs(random.nextInt()) % max;
	}

	/**
	 * Record IDs start at 1. The store is padded with one-byte records until ID i exists, so
	 * setRecord can overwrite it. Returns false if any RMS call fails.
	 */
	public static final boolean saveRecord(String storeName, int i, byte[] bytes) {
		boolean saved = true;
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(storeName, true);
			byte[] blankRecord = { 0 };
			while (recordStore.getNumRecords() < i) {
				recordStore.addRecord(blankRecord, 0, blankRecord.length);
			}
			recordStore.setRecord(i, bytes, 0, bytes.length);
		} catch (Exception ex) {
			saved = false;
		} finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception ex) {
				saved = false;
			}
		}
		return saved;
	}

	/**
	 * Returns null if the record is missing or cannot be read. Opening with create set to true
	 * means a missing store is created empty instead of failing.
	 */
	public static final byte[] loadRecord(String storeName, int i) {
		RecordStore recordStore = null;
		byte[] record = null;
		try {
			recordStore = RecordStore.openRecordStore(storeName, true);
			record = new byte[recordStore.getRecordSize(i)];
			byte[] temp = recordStore.getRecord(i);
			System.arraycopy(temp, 0, record, 0, record.length);
		} catch (InvalidRecordIDException invalidRecord) {
		} catch (Exception ex) {
		} finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception ex) {
			}
		}
		return record;
	}

	public static final void deleteStore(String storeName) {
		try {
			RecordStore.deleteRecordStore(storeName);
		} catch (Exception ex) {
		}
	}

	public static final DataInputStream openRecordStream(String storeName, int i) {
		DataInputStream stream = null;
		byte[] bytes;
		if ((bytes = loadRecord(storeName, i)) != null) {
			stream = new DataInputStream(new ByteArrayInputStream(bytes));
		}
		return stream;
	}

	/**
	 * Returns -1 if the store does not exist, because it is opened without create.
	 */
	public static final int getAvailableSize(String storeName) {
		int size = -1;
		try {
			RecordStore recordStore = RecordStore.openRecordStore(storeName, false);
			size = recordStore.getSizeAvailable();
			recordStore.closeRecordStore();
		} catch (Exception ex) {
		}
		return size;
	}

	/**
	 * Mirrors an uncompressed PNG in place: bit 2 of the transform flips it
	 * horizontally, bit 1 vertically. The checksums are rewritten afterwards.
	 */
	public static final void transformPng(byte[] array, int offset, int transform) {
		if (transform != 0) {
			int width = 0;
			int height = 0;
			// Offset plus 8 skips the 8-byte PNG signature, so the first readInt returns the
			// length of the first chunk.
			byte bitDepth = 0;
			pngData = array;
			pngOffset = offset + 8;
			while (true) {
				// Each pass reads a chunk's length and type, leaving pngOffset at the start of
				// that chunk's data.
				int chunkLength = readInt();
				switch (readInt()) {
				// IDAT
				case 1229209940: {
					// Bytes per scanline, rounded up to whole bytes. For example, a width of 10 at
					// 4 bits gives (40 + 7) >> 3 = 5.
					int rowBytes = width * bitDepth + 7 >> 3;
					int chunkStart = pngOffset;
					// skip the zlib header and the stored block header
					int dataStart = chunkStart + 7;
					// Every scanline starts with one filter-type byte, so rows are rowBytes + 1
					// apart and the pixel data of each row begins one byte in.
					int stride = rowBytes + 1;
					int dataLength = stride * height;
					byte[] bytes = new byte[rowBytes];
					if ((transform & 0x2) != 0) {
						if (bitDepth == 8) {
							int pos = dataStart + 1;
							for (int row = 0; row < height; row++) {
								int src = rowBytes;
								System.arraycopy(array, pos, bytes, 0, rowBytes);
								for (int column = 0; column < width; column++) {
									src--;
									array[pos++] = bytes[src];
								}
								pos++;
							}
						} else {
							int pos = dataStart + 1;
							int mask = (1 << bitDepth) - 1;
							int rowBits = width * bitDepth;
							for (int row = 0; row < height; row++) {
								// The row is copied out first because it is rebuilt in place.
								// Reading and writing the same bytes would overwrite pixels that
								// have not yet been read.
								System.arraycopy(array, pos, bytes, 0, rowBytes);
								if (rowBits > 0) {
									array[pos] = 0;
								}
								// The source pixel starts at the last one in the row and moves
								// backward while the destination moves forward, which reverses the
								// row.
								int srcBit = rowBits - 0 - bitDepth;
								int dstBit = 0;
								while (dstBit < rowBits) {
									int dstShift = 8 - bitDepth - (dstBit & 0x7);
									int dstByte = dstBit >> 3;
									int srcShift = 8 - bitDepth - (srcBit & 0x7);
									// A destination byte is cleared when its first pixel is
									// written, so the OR below never mixes in old bits.
									if ((dstBit & 0x7) == 0) {
										array[pos + dstByte] = 0;
									}
									int pixel = bytes[srcBit >> 3] >> srcShift & mask;
									array[pos + dstByte] |= pixel << dstShift;
									dstBit += bitDepth;
									srcBit -= bitDepth;
								}
								pos += stride;
							}
						}
					}
					if ((transform & 0x1) != 0) {
						int top;
						int bottom = (top = dataStart + 1) + height * stride;
						// Swaps the rows in pairs from the outside in. With an odd height, the
						// middle row stays where it is.
						for (int row = 0; row < height >> 1; row++) {
							bottom -= stride;
							System.arraycopy(array, bottom, bytes, 0, rowBytes);
							System.arraycopy(array, top, array, bottom, rowBytes);
							System.arraycopy(bytes, 0, array, top, rowBytes);
							top += stride;
						}
					}
					// The Adler-32 checksum sits in the last 4 bytes of the IDAT data, and the
					// chunk CRC follows it straight away. The writeInt calls must run in this
					// order.
					pngOffset = chunkStart + chunkLength - 4;
					// Adler-32 covers the raw scanlines, filter bytes included, which is what the
					// stored zlib stream holds.
					writeInt(adler32(array, dataStart, dataLength));
					// The chunk CRC covers the 4 type bytes plus the data, so it starts 4 bytes
					// before chunkStart.
					writeInt(crc32(array, chunkStart - 4, chunkLength + 4));
					return;
				}
				// IHDR
				case 1229472850:
					width = readInt();
					height = readInt();
					// The IHDR data is width, height and then the bit depth byte. Stepping back 8
					// bytes returns to the start of the data, so the shared skip below passes over
					// the whole chunk.
					bitDepth = array[pngOffset];
					pngOffset -= 8;
					break;
				default:
					break;
				}
				// Skips the rest of the data plus the 4-byte CRC. Chunks that are not handled are
				// passed over this way.
				pngOffset += chunkLength + 4;
			}
		}
	}

	private static int readInt() {
		int byte0 = pngData[pngOffset++] & 0xFF;
		int byte1 = pngData[pngOffset++] & 0xFF;
		int byte2 = pngData[pngOffset++] & 0xFF;
		int byte3 = pngData[pngOffset++] & 0xFF;
		return (byte0 << 24) | (byte1 << 16) | (byte2 << 8) | byte3;
	}

	private static void writeInt(int i) {
		pngData[pngOffset++] = (byte) (i >> 24);
		pngData[pngOffset++] = (byte) (i >> 16);
		pngData[pngOffset++] = (byte) (i >> 8);
		pngData[pngOffset++] = (byte) i;
	}

	/**
	 * Standard CRC-32, as PNG uses it, with the reflected polynomial. The 256-entry table is built
	 * on the first call and reused after that.
	 */
	public static final int crc32(byte[] file, int offset, int length) {
		if (crcTable == null) {
			crcTable = new int[256];
			for (int i = 0; i < 256; i++) {
				int value = i;
				int bit = 8;
				while (--bit >= 0) {
					if ((value & 0x1) != 0) {
						value = (0xedb88320 ^ (value >>> 1));
					} else {
						value = value >>> 1;
					}
				}
				crcTable[i] = value;
			}
		}
		int crc = -1;
		while (--length >= 0) {
			crc = (crcTable[(crc ^ file[offset++]) & 0xFF] ^ (crc >>> 8));
		}
		crc ^= 0xffffffff;
		return crc;
	}

	/**
	 * Standard Adler-32. 5552 is the largest run of bytes before b could overflow 32 bits, and
	 * 65521 is the largest prime below 65536.
	 */
	public static final int adler32(byte[] file, int offset, int length) {
		int a = 1;
		int b = 0;
		while (length > 0) {
			int block = (length < 5552) ? length : 5552;
			length -= block;
			while (--block >= 0) {
				a += file[offset++] & 0xFF;
				b += a;
			}
			a %= 65521;
			b %= 65521;
		}
		return (b << 16) | a;
	}

	/**
	 * Integer degrees in, sine out scaled so that 1.0 equals 1024. The lookup covers 0 to 89
	 * degrees, 90 is exactly 256 before the final shift, and other angles are folded into 0 to 90
	 * by symmetry.
	 */
	public static final int sin(int angle) {
		int value = angle;
		boolean lowerHalf = false;
		boolean negativeAngle = false;
		// sin(-x) = -sin(x), so the sign is set aside here and applied again at the end.
		if (value < 0) {
			value = -value;
			negativeAngle = true;
		}
		if (value >= 360) {
			value %= 360;
		}
		if (value > 180) {
			value = 360 - value;
			lowerHalf = true;
		}
		if (value > 90 && value <= 180) {
			value = 180 - value;
		}
		int index;
		// Multiplying by 90 and dividing by 90 gives the angle back unchanged, so it indexes the
		// table directly.
		if ((index = (value * 90) / 90) < 90) {
			value = toUnsigned(sineTable[index]);
		} else {
			value = 256;
		}
		if (lowerHalf) {
			value *= -1;
		}
		if (negativeAngle) {
			value *= -1;
		}
		return value << 2;
	}

	public static final int cos(int angle) {
		return sin(angle + 90);
	}

	/**
	 * Input is radians with 1024 as 1.0, and 3216 is about pi times 1024. For example, 3216 gives
	 * 180.
	 */
	public static final int toDegrees(int radians) {
		return ((radians * 180) << 10) / 3216 >> 10;
	}

	/**
	 * The table entries are stored as signed bytes. This maps -1 to 255, so entries up to 255 are
	 * usable.
	 */
	public static final int toUnsigned(byte signedValue) {
		return (signedValue + 256) % 256;
	}

	public static final void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
	}

	private static int lowWord(int i) {
		return (i & 0xFFFF);
	}

	private static int highWord(int i) {
		return (i >> 16);
	}

	/**
	 * A sound ID packs the resource type in the high 16 bits and the sound number in the low 16
	 * bits. A negative ID means no sound.
	 */
	public static final void preloadSound(int soundId) {
		if (soundId < 0) {
			return;
		}
		int soundNumber = lowWord(soundId);
		int audioResId = highWord(soundId);
		Integer key = new Integer(soundId);
		if (sounds == null) {
			sounds = new Hashtable();
		}
		if (sounds.get(key) == null) {
			Sound sound = createSound(audioResId, soundNumber);
			// Once the Sound object is built, the raw resource bytes are no longer needed here, so
			// the cached copy is dropped.
			unloadResource(audioResId, soundNumber);
			if (sound != null) {
				sounds.put(key, sound);
			}
		}
	}

	private static Sound createSound(int audioResId, int soundNumber) {
		return new Sound(getResourceBytes(audioResId, soundNumber), 1);
	}

	public static final void playSound(int soundId, int loopCount) {
		if (!soundEnabled) {
			return;
		}
		if (soundId < 0) {
			return;
		}
		int soundNumber = lowWord(soundId);
		int audioResId = highWord(soundId);
		Integer key = new Integer(soundId);
		Sound sound = null;
		if (sounds != null) {
			sound = (Sound) sounds.get(key);
		}
		try {
			if (sound == null) {
				// A sound that was not preloaded is built on demand and is not cached.
				sound = createSound(audioResId, soundNumber);
			}
			// The count passed is one more than loopCount, so a loopCount of 0 plays the sound
			// once.
			sound.play(loopCount + 1);
		} catch (Exception ex) {
			sound = null;
		}
		if (sound != null) {
			GameCanvas.sound = sound;
		}
	}

	public static final void stopSound() {
		if (sound != null) {
			sound.stop();
		}
	}

	public static final boolean releaseSound(int id) {
		Integer key = new Integer(id);
		return removeSound(key);
	}

	private static boolean removeSound(Object key) {
		Sound sound = (Sound) sounds.get(key);
		boolean removed = (sounds.remove(key) != null);
		if (removed) {
			sound.release();
		}
		return removed;
	}

	public static final void initResources(GameEngine engine) {
		owner = engine;
		ownerClass = engine.getClass();
		resourceCounts = sectionSizes;
		resourceFlags = imageFlags;
		int resCount = resourceCounts.length;
		int recordCount = 0;
		cache = new Object[resCount][];
		resourceOffsets = new int[resCount];
		// Type 0 is left unused. The offsets accumulate, so for counts {x, 3, 0, 2} they come out
		// as 0, 3, 3, and the total is 5.
		for (int i = 1; i < resCount; i++) {
			int count;

			if ((count = resourceCounts[i]) > 0) {
				cache[i] = new Object[count];
			}
			resourceOffsets[i] = recordCount;
			recordCount += count;
		}
		// slot 0 holds the total number of resources
		resourceOffsets[0] = recordCount;
	}

	private static int loadAllResources() throws IOException, RecordStoreException {
		try {
			int flagBase = 0;
			int resCount = resourceCounts.length;
			for (int resourceType = 1; resourceType < resCount; resourceType++) {
				int resourceTotal;
				if ((resourceTotal = resourceCounts[resourceType]) < 1) {
					continue;
				}
				for (int resourceNumber = 0; resourceNumber < resourceTotal; resourceNumber++) {
					waitWhilePaused();
					byte resourceOptions;
					// Flags are indexed by position in the flattened list of all resources. A flag
					// of 0, or bit 8 set, means skip the resource, but it still counts toward
					// progress.
					if ((resourceOptions = resourceFlags[flagBase + resourceNumber]) == 0 || (resourceOptions & 8) != 0) {
						loadedCount++;
						continue;
					}
					// Only resources with bit 4 set are loaded here. Bit 2 selects preloading, and
					// otherwise bit 64 selects a plain load.
					if ((resourceOptions & 4) != 0) {
						if ((resourceOptions & 2) != 0) {
							preloadResource(resourceType, resourceNumber);
						} else {
							if ((resourceOptions & 64) != 0) {
								loadResource(resourceType, resourceNumber);
							}
						}
					}
					// Progress is reported against the grand total held in resourceOffsets[0].
					GameEngine.updateProgress(++loadedCount, resourceOffsets[0]);
					Thread.yield();
				}
				flagBase += resourceTotal;
			}
		} finally {
			// The shared stream is closed even if loading throws.
			closeResourceStream(null);
		}
		return 0;
	}

	/**
	 * Polls every 100 ms. The lock is held only while the flag is checked, so code that sets
	 * screenLocked is never blocked by the sleep.
	 */
	private static void waitWhilePaused() {
		do {
			synchronized (resourceLock) {
				if (!screenLocked)
					break;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
			}
		} while (true);
	}

	private static void closeResourceStream(OutputStream stream) {
		try {
			if (resourceStream != null) {
				resourceStream.close();
			}
		} catch (Exception ex) {
		}
		resourceStream = null;
		packDataStream = null;
		loadingBatch = false;
	}

	public static final Object[] loadResources(Object[] toLoad, int type, int offset, int length, boolean unloadAfter) {
		Object[] array = toLoad;
		if (toLoad == null) {
			array = new Object[length];
		}
		loadingBatch = true;
		for (int i = 0; i < length; i++) {
			waitWhilePaused();
			// The batch flag is cleared before the last item, so the final fetch runs as a
			// non-batch call.
			if (i == length - 1) {
				loadingBatch = false;
			}
			array[i] = null;
			array[i] = getResourceBytes(type, offset + i);
			if (unloadAfter) {
				unloadResource(type, offset + i);
			}
			Thread.yield();
			GameEngine.updateProgress(i + 1, length);
		}
		return array;
	}

    // Caller: updateFrame (one game step while the canvas state is 3, playing).
    public static final void update(int step, int held, int pressed) {
        modeTime += step;
        dispatchState(step, held, pressed);
        if (leftSprite != null && rightSprite != null) {
            updateTick(step);
        }
        tickTimers(step);
    }

    // Callers: setMode (with 0, 0, 0: the set-up call of the new sub-mode) and update.
    public static final void dispatchState(int dt, int held, int pressed) {
        byte mode = gameMode;
        switch (mode) {
            case 0:
                handleTimeout(dt, held, pressed);
                break;
            case 1:
                handleStart(dt, held, pressed);
                break;
            case 2:
                handleRoundEnd(dt, held, pressed);
                break;
            case 3:
                updateWalking(dt, held, pressed);
                break;
            case 4:
                handlePlay(dt, held, pressed);
                break;
            case 5:
                stepFrame(dt, held, pressed);
                break;
            case 6:
                if (modeTime == 0) {
                    foulFlagged = false;
                }
                updateOpponentDown(dt, held, pressed);
                // After a foul during the count the opponent gets up with full health.
                if (gameMode == 8 && foulFlagged) {
                    currentSprite.health = currentSprite.maxHealth;
                }
                break;
            case 7:
                updatePlayerDown(dt, held, pressed);
                break;
            case 8:
                handleFinish(dt, held, pressed);
                break;
            case 9:
                updateWin(dt, held, pressed);
                break;
            case 10:
                updateLoss(dt, held, pressed);
                break;
            case 12:
                updateResultMessage(dt, held, pressed);
                break;
            default:
                break;
        }
        if ((mode == 6 || mode == 7 || mode == 11) && gameMode == mode) {
            checkTransition();
        }
    }

    // Caller: handleFinish (the fighting step of sub-mode 8).
    public static final void moveSprite(int dt, int held, int pressed) {
        updateCamera(dt);
        if (hitStop > 0) {
            hitStop -= dt;
            return;
        }
        // The view follows the player's dodges and guard: the player moves by half the camera
        // offset and the opponent by a fifth (see drawScene).
        switch (handleInput(dt, held, pressed)) {
            case 0:
                setTarget(screenWidth >> 2, 0);
                break;
            case 1:
                setTarget(-(screenWidth >> 2), 0);
                break;
            case 2:
                setTarget(0, screenHeight >> 4);
                break;
            case 3:
                setTarget(0, 0);
                break;
            default:
                break;
        }
        Sprite.update(currentSprite, dt);
        handleCollision(currentSprite);
        // Boxers that are not swaying walk back to the centre at one screen width per second
        // (after the knock-down slide-out of sub-mode 5, or the opponent's sways).
        int step = dt * screenWidth;
        Sprite s = cursorSprite;
        for (int i = 0; i < 2; i++, s = currentSprite) {
            if (s.velX == 0 && s.x != 0) {
                int x = s.x > 0 ? s.x - step : s.x + step;
                if ((x ^ s.x) < 0) {
                    x = 0;
                }
                Sprite.setX(s, x);
            }
        }
    }

    // Caller: handleFinish (the round clock of sub-mode 8). roundTimeLeft is the time left in ms.
    // Rounds 1 and 2 end with finishFlag (sub-mode 2, the bell) and the clock is set for the
    // next round; the third ends with boutOver (sub-mode 11, the points decision).
    public static final void reduceTime(int dt) {
        finishFlag = false;
        if (boutOver) {
            return;
        }
        roundTimeLeft -= dt;
        if (roundTimeLeft > 0) {
            return;
        }
        if (roundIndex >= 2) {
            roundTimeLeft = 0;
            boutOver = true;
        } else {
            roundIndex++;
            roundTimeLeft = 180000;
            finishFlag = true;
        }
    }

    // Callers: showStatus (+10000 win, +3000 win on points), stepFrame (+3000 per knock-down),
    // handleCollision (+damage * 30 per punch), updateLoss and GameEngine (-boutScore, a lost or
    // retried fight). Adds n points to the fight score and to the total score.
    public static final void addScore(int n) {
        boutScore += n;
        totalScore += n;
        if (totalScore < 0) {
            totalScore = 0;
        }
    }

    // Caller: handleCollision (a counter punch): the fighters freeze for ms milliseconds.
    public static final void setPendingWait(int ms) {
        hitStop = ms;
    }

    // Caller: handleOpponentCount (the player punched in the beat of the opponent's count: a foul,
    // together with Sprite.capKnockDownsLeft(player, 2)). Cleared when a count starts.
    public static final void setFlagged(boolean flag) {
        foulFlagged = flag;
    }

    // Callers: handleStart, stepFrame.
    public static final Sprite getCurrentSprite() {
        return currentSprite;
    }

    // Caller: paintBackground (screen mode 2, the fight screen).
    public static final void paintFight(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (gameMode < 0 || currentSprite == null || cursorSprite == null
                || currentSprite.frames == null || cursorSprite.frames == null) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            return;
        }
        if (gameMode == 1) {
            // the round card covers the whole screen; setMode(8) repaints everything after it
            drawDialog(g);
            return;
        }
        // Only the plain fight with a still camera and a still crowd is repainted in part;
        // everything else (banners, overlays, camera moves) is drawn in full.
        if (gameMode != 8 || fullRedraw || resumePending || posX != 0 || posY != 0 || changedLayer < 2) {
            resumePending = true;
            hudDirtyMask = 0xff;
        }
        drawScene(g);
        if (gameMode == 5) {
            // the knock-down cut: both boxers fly apart over the flashing backdrop
            setLook(opponentLook);
            drawSprite(currentSprite, g, posX / 5, posY / 5);
            setLook(0);
            drawSprite(cursorSprite, g, posX / 2, posY / 2);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (gameMode == 6 || gameMode == 7) {
            paintCount(g);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        if (gameMode == 2 || gameMode == 10) {
            drawSplit(g, false, wipeLeft, wipeRight, 0);
        }
        if (statusMessage != null || showResultAnim) {
            drawMessage(g);
        }
        if (leftSprite != null && rightSprite != null) {
            g.setClip(0, 0, screenWidth, screenHeight);
            drawHud(g);
        }
        fullRedraw = false;
        resumePending = false;
        changedLayer = 2;
    }

    // Caller: drawSceneClipped (the arena under drawScene(Graphics), in full or in the clip
    // sceneClipLeft..sceneClipBottom). x, y is the camera offset; the layers move with parallax as
    // in adjustScrollBounds, and the boxers exactly as Sprite.updateBounds measures them.
    public static final void drawScene(Graphics g, int x, int y) {
        g.setColor(0x101828);
        g.fillRect(sceneClipLeft, sceneClipTop, sceneClipRight - sceneClipLeft, sceneClipBottom - sceneClipTop);
        Image front = getCachedImage(90, 0);
        Image back = getCachedImage(89, 0);
        Image ropes = getCachedImage(88, 0);
        Image floor = getCachedImage(87, 0);
        int frontTop = bottomY - front.getHeight();
        int backTop = frontTop - (heightOffsets[1] - baseHeights[1] + y / 6) - back.getHeight();
        // crowd: layer 0 (image 89) at the back, layer 1 (image 90) in front; each frame of a
        // layer lifts it by a pixel
        for (int layer = 0; layer < 2; layer++) {
            Image img = layer == 0 ? back : front;
            int top = (layer == 0 ? backTop : frontTop) - frameIndex[layer];
            int w = img.getWidth();
            int tx = (x / ((2 - layer) * 6)) % w;
            if (tx > 0) {
                tx -= w;
            }
            for (; tx < screenWidth; tx += w) {
                g.drawImage(img, tx, top, Graphics.TOP | Graphics.LEFT);
            }
        }
        for (int tx = 0; tx < screenWidth; tx += floor.getWidth()) {
            g.drawImage(floor, tx, bottomY, Graphics.TOP | Graphics.LEFT);
        }
        for (int tx = 0; tx < screenWidth; tx += ropes.getWidth()) {
            g.drawImage(ropes, tx, bottomY - ropes.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        // the opponent in its look (images 32..35 remapped by activeLook), then the player
        setLook(opponentLook);
        drawSprite(currentSprite, g, x / 5, y / 5);
        setLook(0);
        drawSprite(cursorSprite, g, x / 2, y / 2);
    }

    // Callers: drawDialog (round card, flag true, slide dialogWipeLeft/dialogWipeRight 614 -> 0 ->
    // 716) and paintFight (bell and defeat, flag false, wipeLeft/wipeRight 0 -> 716). Two bands
    // 716/1024 of the screen wide: the upper one slides out to the left by upperSlide, the lower
    // one to the right by lowerSlide (both in 1/1024 of the screen width); yOff moves both down.
    public static final void drawSplit(Graphics g, boolean flag, int upperSlide, int lowerSlide, int yOff) {
        int w = screenWidth;
        int bandW = 716 * w >> 10;
        int bandH = lineHeight + 6;
        int c1 = flag ? 0x3399ff : 0xd42020;
        int c2 = flag ? 0x0a3a6a : 0x5a0a0a;
        drawGradient(g, c1, c2, -(upperSlide * w >> 10), bandW, bandH + yOff, bandH);
        drawGradient(g, c2, c1, w - bandW + (lowerSlide * w >> 10), bandW, screenHeight - 2 * bandH + yOff, bandH);
    }

    // Callers: getShapeBounds, drawScene(Graphics), Sprite.updateBounds. An empty box for
    // unionBounds: left/top above and right/bottom below any coordinate.
    public static final void resetBounds(short[] box, int o) {
        box[o] = 32767;
        box[o + 1] = 32767;
        box[o + 2] = -32768;
        box[o + 3] = -32768;
    }

    // Callers: getShapeBounds, drawScene(Graphics). Grows box dst at o
    // to hold box src at so; an empty src changes nothing.
    public static final void unionBounds(short[] dst, int o, short[] src, int so) {
        if (src[so] > src[so + 2] || src[so + 1] > src[so + 3]) {
            return;
        }
        if (src[so] < dst[o]) {
            dst[o] = src[so];
        }
        if (src[so + 1] < dst[o + 1]) {
            dst[o + 1] = src[so + 1];
        }
        if (src[so + 2] > dst[o + 2]) {
            dst[o + 2] = src[so + 2];
        }
        if (src[so + 3] > dst[o + 3]) {
            dst[o + 3] = src[so + 3];
        }
    }

    // Callers: drawScene(Graphics), Sprite.updateBounds. Moves box at o by dx, dy (an empty box
    // stays empty).
    public static final void offsetBounds(short[] box, int o, int dx, int dy) {
        if (box[o] > box[o + 2]) {
            return;
        }
        box[o] += dx;
        box[o + 1] += dy;
        box[o + 2] += dx;
        box[o + 3] += dy;
    }

    // Callers: loadBoutData (phase 0), loadBoutSprites (1), loadBoutArena (2), finishSetup (3): the
    // loading steps of startLevel(level) for the bout against part level (the circuit's own
    // bout in career mode, an absolute part in ladder and single fights, circuitIndex -1).
    // A part's numbers (loadCircuits): [0] pose file 5/x, [1] challenge flags (challengeFlags),
    // [2] behaviour file 5/x, [3] look 0..3 (activeLook); circuitBytes: [0] health (0 = 100),
    // [1] guard skill added to the behaviour's.
    public static final void loadBoutStep(int level, int phase) {
        int track = circuitIndex;
        int part = level;
        if (track < 0) {
            track = findCircuitPart(level, true);
            part = findCircuitPart(level, false);
        }
        switch (phase) {
            case 0: {
                boutIndex = level;
                short[] data = circuitData[track];
                int at = 2 + part * 4;
                poseFileId = data[at];
                if (poseFileId < 7 || poseFileId > 12) {
                    poseFileId = 7;
                }
                challengeFlags = data[at + 1];
                behaviourFileId = data[at + 2];
                if (behaviourFileId < 7 || behaviourFileId > 12 || behaviourFileId == poseFileId) {
                    behaviourFileId = 8 + part % 5;
                }
                opponentLook = data[at + 3];
                if (opponentLook < 0 || opponentLook > 3) {
                    opponentLook = 0;
                }
                partBytes = circuitBytes[track][part];
                // the previous opponent's images go before the next one is loaded
                if (currentSprite != null) {
                    runAction(0);
                }
                break;
            }
            case 1: {
                initHud();
                if (cursorSprite == null) {
                    setPlayer(new Sprite());
                }
                if (cursorSprite.frames == null) {
                    try {
                        DataInputStream fin = getTypedResourceStream(5, 6);
                        readSprite(cursorSprite, fin);
                        fin.close();
                    } catch (Throwable e) {
                    }
                    releaseResource(5, 6);
                    runAction(1);
                    for (int i = 0; i < cursorSprite.frames.length; i++) {
                        clampSpriteBounds(cursorSprite.frames[i], true);
                    }
                    System.gc();
                }
                if (currentSprite == null) {
                    currentSprite = new Sprite();
                }
                // the bell of the round banner is the last animation set
                setSpriteFrame(bannerSprite, (short) (spriteSets.length - 1));
                bannerSprite[4] = 8;
                bannerSprite[5] &= ~1;
                runAction(2);
                // both names shown for the opponent come from the circuit table
                String name = findBoxerName(boxerTable[track][part * 3]);
                currentSprite.name = name;
                if (currentSprite.anim != null) {
                    currentSprite.anim.name = name;
                }
                break;
            }
            case 2: {
                loadArenaImages();
                resetArena(false);
                initCount(level);
                if (shadowA == null) {
                    shadowA = new short[SPRITE_DATASIZE];
                    shadowB = new short[SPRITE_DATASIZE];
                }
                initSprite(shadowA, 80, 0, 4, 100);
                initSprite(shadowB, 86, 0, 8, 100);
                break;
            }
            case 3: {
                resetPlayer();
                // a ladder run keeps the health of its last bout
                if (gameType == 1 && boutIndex > 0 && ladderHealth > 0) {
                    cursorSprite.health = ladderHealth;
                }
                setSprites(cursorSprite, currentSprite);
                roundIndex = 0;
                boutScore = 0;
                roundTimeLeft = 180000;
                boutOver = false;
                finishFlag = false;
                started = false;
                statusMessage = null;
                showResultAnim = false;
                columnCount = 0;
                particleCount = 0;
                hitStop = 0;
                foulFlagged = false;
                resetCamera();
                resetHud();
                // A bout opens like a round: the boxers settle (3), then the banner (12) with a
                // full clock, which also starts a demo's clock, and the round card (1).
                setMode((byte) 3);
                break;
            }
            default:
                break;
        }
    }

    // Callers: handleSessionExpired, handleSessionEnd (leaving the game for the menus).
    public static final void releaseAll() {
        unloadOpponent();
        if (cursorSprite != null) {
            Sprite.unload(cursorSprite);
            cursorSprite = null;
        }
        setSprites(null, null);
        gameMode = -1;
        statusMessage = null;
        columnCount = 0;
        particleCount = 0;
        resetSprite(bannerSprite);
        for (int i = 75; i <= 90; i++) {
            removeCachedImage(i, 0);
        }
        System.gc();
    }

    // Callers: changeState case 0 (career: a circuit from list 50, or "continue"), GameEngine
    // after a circuit is won (startCareer(circuitIndex + 1)). A career in progress (careerCircuit >= 0)
    // goes on at its saved circuit and bout with its tries and score; otherwise circuit starts
    // from its first bout with three tries.
    public static final void startCareer(int circuit) {
        gameType = 0;
        int col = 0;
        if (careerCircuit >= 0 && careerCircuit < circuitCount) {
            circuit = careerCircuit;
            col = careerBout;
            totalScore = careerScore;
        } else {
            if (circuit < 0 || circuit >= circuitCount) {
                circuit = 0;
            }
            careerCircuit = (byte) circuit;
            careerBout = 0;
            retriesLeft = 2;
            careerSaveMark = 3;
            careerScore = 0;
            totalScore = 0;
            saveGame(false);
        }
        circuitIndex = (short) circuit;
        startLevel(col);
    }

    // Caller: changeState case 1 (ladder): goes on at the saved bout (ladderBout) with the saved
    // score and health, or starts at bout 0.
    public static final void startLadder() {
        gameType = 1;
        circuitIndex = -1;
        int col = ladderBout;
        if (col > 0) {
            totalScore = ladderScore;
        } else {
            col = 0;
            totalScore = 0;
            ladderHealth = 0;
        }
        startLevel(col);
    }

    // Caller: changeState case 2 (single fight against boxer index of list 51).
    public static final void startSingleFight(int index) {
        gameType = 2;
        circuitIndex = -1;
        totalScore = 0;
        startLevel(index);
    }

}
