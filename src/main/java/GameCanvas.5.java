import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas handling game logic and rendering.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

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
     * Vertical position of the status message bar.
     */
    public static int drawY;

    /**
     * Center position of the screen along X-axis.
     */
    public static int screenCenterX;

    /**
     * Font for rendering texts.
     */
    public Font font = null;

    public int focusIndex = 0;

    public boolean animating;

    public static String leftLabel;

    public static int[][] colorGrid = new int[2][2];

    public static int slotCount = 2;

    public static int bonus = 0;

    public static int bestTime2 = 0;

    public static int timer;

    public static String[] labels;

    private String[] labels2;

    /**
     * Height of a text line.
     */
    public static int lineHeight;

    public int alignFlags = 20;

    public int count;

    public static int maxLives = 3;

    public static int columnCount2 = 3;

    private Image carImage;

    private byte disabledCount;

    public static final String[] buttonLabels;

    private static byte[][] dataTable;

    public static int[] cameraX;

    public static byte keyAction;

    public static int[] counters;

    public static int[][] blockTable;

    public static int[][] bestTimes;

    public static Object lock;

    public static int cameraX2;

    public static int spawnTimer;

    public static int bankId;

    public static int lastTick;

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

    public static int bestTime;

    public static boolean bossSpawned;

    /**
     * Clipping rectangle (left, top, right, bottom).
     */
    public static final short[] clipRect;

    public static StringBuffer logBuffer;

    public static int currentSegment;

    public static boolean pendingJump;

    public static short[] cellData;

    public static int bulletCount;

    public static int ammo;

    /**
     * Height of the status message bar (fixed point, 10 bits).
     */
    public static int barHeight;

    /**
     * Horizontal offset of the status message (fixed point, 10 bits).
     */
    public static int barOffset;

    /**
     * Status message.
     */
    public static String statusMessage;

    public static byte messageStyle;

    public static boolean canJump2;

    public static short boostTimer;

    public static short direction;

    public static Sprite currentSprite;

    public static int bulletIndex;

    public static int checkpointIndex;

    public static boolean finishFlag;

    public static boolean doorOpen;

    public static boolean blinkFlag;

    public static short checkpointX;

    public static byte bounceFactor;

    public static int distance;

    public static short trackIndex;

    public static int column;

    public static int fogDensity;

    /**
     * Current game mode.
     */
    public static byte gameMode;

    /**
     * Elapsed time in the current mode.
     */
    public static int elapsed2;

    public static byte difficulty2;

    public static boolean jumped;

    public static boolean started;

    public static int nightTimer;

    public static int dayTimer;

    public static byte[] mapData;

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
    public static int[] columnOffsets;

    /**
     * Column count.
     */
    public static int columnCount;

    public static short[] shadowA;

    public static short[] shadowB;

    public static boolean finishedLap;

    public static Sprite cursorSprite;

    public static byte cursorState;

    public static short energy;

    public static int ghostTime;

    public static byte leftKey;

    public static byte rightKey;

    public static final byte STYLE_A;

    public static final byte STYLE_B;

    public static short brightness;

    public static short buttonHeight;

    /**
     * Argument buffer for formatted strings.
     */
    public static String[] argBuffer;

    public static int idleTime;

    public static short cooldown;

    public static short[][] circuitData;

    public static byte lapPhase;

    public static short posX;

    public static short posY;

    public static boolean dirty;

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
        int screenHeight = GameCanvas.clipBottom - GameCanvas.clipTop;

        // Finale mode.
        if (GameCanvas.gameMode == 5) {

            // Get top for current area.
            int top = GameCanvas.clipTop;

            // Calculate block height.
            int h = (screenHeight + 4) / 5;

            // Flash white while the boost timer runs.
            if (GameCanvas.boostTimer > 0 && GameCanvas.boostTimer % 200 < 100) {

                // Set white color.
                g.setColor(0xffffff);

                // Fill rectangle.
                g.fillRect(0, 0, screenWidth, screenHeight);
            }

            else {

                // Draw multiple sections of the background.
                if (GameCanvas.currentSprite.mode == 0) {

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
                    // The sixth band starts at top + h without advancing top, so six bands of h
                    // rows each are drawn with h = ceil(height / 5); the last band extends past
                    // the bottom of the clip area.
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
                            (int) ((long) GameCanvas.particleData[k + 1] * screenHeight >> 10), size, size + 63
                            >> 6);
                    // Each particle occupies 8 ints in particleData, so the stride must match
                    // initSmoke and stepFrame.
                    k += 8;
                }
            }
        }

        else {

            // Get cursor.
            Sprite secondP = GameCanvas.cursorSprite;
            // A full redraw is needed after a mode change (setMode sets jumped) or when dirty is
            // set; otherwise only the changed sprite bounds are repainted.
            boolean forceDraw = GameCanvas.jumped;

            if (GameCanvas.dirty) {
                forceDraw = true;
            }

            // Get X and Y origin.
            short posX = GameCanvas.posX;
            short posY = GameCanvas.posY;

            if (forceDraw) {

                // Scroll both layers with parallax.
                Sprite.setScroll(GameCanvas.currentSprite, (short) (posX / 5), (short) (posY / 5));
                Sprite.setScroll(GameCanvas.cursorSprite, (short) (posX / 2), (short) (posY / 2));

                // The scroll positions are still updated on a finished lap, but painting is
                // skipped and the column pass below is never reached.
                if (GameCanvas.finishedLap) {
                    return;
                }

                g.setClip(GameCanvas.clipLeft, GameCanvas.clipTop, GameCanvas.clipRight - GameCanvas.clipLeft,
                        GameCanvas.clipBottom - GameCanvas.clipTop);
                drawLayers(g, posX, posY, null, 0);
            }

            else {

                // Only the sprites that changed extend the dirty rectangle.
                boolean hasGeometry1 = GameCanvas.currentSprite.moving
                        || (GameCanvas.currentSprite.frameData[5] & 0x04) != 0;
                boolean hasGeometry2 = secondP.moving
                        || (secondP.frameData[5] & 0x04) != 0;
                // The clip rectangle is cleared before being grown by the bounds of each sprite
                // that moved; if neither moved it stays at its reset value.
                GameCanvas.resetBounds(GameCanvas.clipRect, 0);

                // Check geometry 1.
                if (hasGeometry1) {
                    Sprite.setScroll(GameCanvas.currentSprite, (short) (posX / 5),
                            (short) (posY / 5));
                    // Offsets 0 and 4 of bounds hold two rectangles of four values each, probably
                    // the previous and the current area, so that both the old and the new position
                    // are repainted.
                    GameCanvas.mergeBounds(GameCanvas.clipRect, 0,
                            GameCanvas.currentSprite.bounds, 0);
                    GameCanvas.mergeBounds(GameCanvas.clipRect, 0,
                            GameCanvas.currentSprite.bounds, 4);
                }

                // Check geometry 2.
                if (hasGeometry2) {
                    Sprite.setScroll(secondP, (short) (posX / 2), (short) (posY / 2));
                    GameCanvas.mergeBounds(GameCanvas.clipRect, 0,
                            secondP.bounds, 0);
                    GameCanvas.mergeBounds(GameCanvas.clipRect, 0,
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
                drawLayers(g, posX, posY, GameCanvas.clipRect, 0);
            }

            // Draw the columns.
            int i = 0;
            int k = 0;

            // Each column entry is 11 ints: 0 = x, 1 = y, 6 = angle, 10 = segment height, all as
            // fractions of 1024 of the screen.
            for (i = 0; i < columnCount; i++, k += 11) {
                long x = (long) GameCanvas.columnOffsets[k + 0];
                long y = (long) GameCanvas.columnOffsets[k + 1];
                long h = (long) GameCanvas.columnOffsets[k + 10];
                int angle = GameCanvas.columnOffsets[k + 6];

                // Calculate draw coordinates.
                long ix = x * screenWidth >> 10;
                long iy = y * screenHeight >> 10;
                long ih = h * screenHeight >> 10;

                // Get first frame to draw.
                int dwl = angle >> 7 & 3;

                for (int j = 0; j < 4; j++, iy += ih) {
                    int sl = dwl + j;

                    if (sl >= 4) {
                        // Equivalent to sl % 4; since dwl <= 3 and j <= 3, sl is at most 6 and
                        // becomes 0 to 2 here.
                        sl = sl - sl / 4 * 4;
                    }

                    short[] sprite = GameCanvas.shadowA;

                    // The two shadow images alternate by column and by row, giving a checkerboard
                    // pattern.
                    if ((i + j & 1) == 0) {
                        sprite = GameCanvas.shadowB;
                    }

                    drawSpriteFrame(sprite, g, sl, (int) ix, (int) iy);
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
        int y = GameCanvas.drawY;

        if (GameCanvas.canJump2) {
            getCachedSize(GameCanvas.cellData);

            // Draw window.
            if (elapsed2 > 500 && (GameCanvas.cellData[5] & 0x02) == 0) {
                drawSprite(GameCanvas.cellData, g, 0, -25);
            }
        }

        // Draw the status message.
        if (GameCanvas.statusMessage != null) {
            int h = GameCanvas.lineHeight + 3;

            // Draw area.
            g.setColor(0);
            // barHeight is in 10-bit fixed point: >> 10 gives the height in pixels and >> 11 gives
            // half of it, so the bar is centred on y + 25.
            g.fillRect(0, y - (GameCanvas.barHeight >> 11) + 25,
                    GameCanvas.screenWidth, GameCanvas.barHeight >> 10);

            // Draw text.
            g.setColor(0xffeb00);
            g.drawString(GameCanvas.statusMessage,
                    screenCenterX + (GameCanvas.barOffset >> 10),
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
                        // The segment difficulty is applied only around the load or unload and
                        // then reset to 0, so later calls run with difficulty 0.
                        setDifficulty(GameCanvas.currentSegment);

                        // Unload sprite.
                        Sprite.unload(GameCanvas.currentSprite);
                        setDifficulty(0);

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
                    setDifficulty(GameCanvas.currentSegment);
                    // After loading, refreshSprite and reset must follow so the cached cell data
                    // matches the new sprite.
                    Sprite.load(GameCanvas.currentSprite, GameCanvas.nightTimer,
                            GameCanvas.dayTimer, GameCanvas.mapData);
                    setDifficulty(0);
                    GameCanvas.refreshSprite(GameCanvas.cellData);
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
    public static final void unloadTrack() {
        setDifficulty(GameCanvas.currentSegment);
        Sprite.unload(GameCanvas.currentSprite);
        setDifficulty(0);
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

        short x = 0;
        int w = GameCanvas.screenHeight;

        // Scan requested mode.
        switch (mode) {

            case 3:
                break;

            default:

                // Set offsets.
                if (left) {
                    x = GameCanvas.brightness;
                }

                if (right) {
                    w -= GameCanvas.buttonHeight;
                }

                break;
        }

        // Set transformation area.
        setBounds(0, x, GameCanvas.screenWidth, w);

        // Set new mode.
        GameCanvas.gameMode = mode;
        GameCanvas.elapsed2 = 0;

        // Set default flags.
        GameCanvas.jumped = true;

        dispatchState(0, 0, 0);
    }

    /**
     * Shows status message.
     * 
     * @param mode
     *            The mode.
     */
    public static final void showStatus(byte mode) {

        // Lock the engine for three seconds.
        GameEngine.locked = true;
        // The engine lock ends 3000 ms after this call, whatever the status mode.
        GameEngine.unlockTime = System.currentTimeMillis() + 3000L;

        doorOpen = true;

        // Set state.
        bounceFactor = mode;

        canJump2 = true;
        statusMessage = null;

        setPhase((byte) 1);

        if (mode == 9 || mode == 10 || mode == 11) {

            if (mode == 11) {

                // Add time.
                addTime(3000);
            }

            else {

                // Add time.
                addTime(10000);
            }

            blinkFlag = true;

            if (mode == 11) {

                // Set message.
                statusMessage = getString(205);
            }

            else {

                // Get text index.
                int textIndex = 224;

                if (mode == 9) {
                    textIndex = 223;
                }

                // Set message.
                statusMessage = getString(textIndex);
            }

            messageStyle = 9;

            setPhase((byte) 1);

            // The target x is cursorSprite.x >> 9, twice the 10-bit integer part, while the
            // failure branch below uses x * 5 >> 10.
            setTarget(cursorSprite.x >> 9, 0);

            // Set mode.
            setMode((byte) 12);

            if (difficulty2 == 0) {

                // This reaches the last column of the circuit: entries after the first two are in
                // groups of 4, so a length of 18 gives 4 columns and triggers the reset when
                // column is 3.
                if (column + 1 == (circuitData[trackIndex].length
                        - 2) / 4) {
                    initCars();
                    // The early return skips nothing further here, since setMode(12) has already
                    // run.
                    return;
                }
            }
        }

        else {

            blinkFlag = false;

            if (mode == 4 || mode == 5 || mode == 6) {
                // Modes 4 to 6 move back one checkpoint before the message is chosen.
                checkpointIndex--;
            }

            switch (mode) {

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

            messageStyle = 10;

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

                // An idle time over 10 takes priority over the sprite-mode check; status 13 means
                // no transition.
                if (GameCanvas.idleTime > 10) {
                    status = 9;
                }

                else if (GameCanvas.currentSprite.mode == 0
                        && (GameCanvas.checkpointX & 0x20) == 0) {
                    status = 10;
                }

                if (status != 13) {

                    // Checkpoint bits 0x40, 0x80 and 0x100 map to checkpoints 0, 1 and 2 and
                    // replace the status only when that checkpoint is not the current one.
                    if ((GameCanvas.checkpointX & 0x40) != 0
                            && GameCanvas.checkpointIndex != 0) {
                        status = 4;
                    }

                    else if ((GameCanvas.checkpointX & 0x80) != 0
                            && GameCanvas.checkpointIndex != 1) {
                        status = 5;
                    }

                    else if ((GameCanvas.checkpointX & 0x100) != 0
                            && GameCanvas.checkpointIndex != 2) {
                        status = 6;
                    }

                    // Show messages.
                    showStatus((byte) status);
                    return;
                }

                break;
            }

            case 7: {

                if (GameCanvas.idleTime > 10) {

                    // Show messages.
                    showStatus((byte) 0);
                    return;
                }

                if ((GameCanvas.checkpointX & 0x10) != 0) {
                    showStatus((byte) 3);
                    return;
                }

                if ((GameCanvas.checkpointX & 0x08) != 0) {
                    showStatus((byte) 7);
                    return;
                }

                if (GameCanvas.difficulty2 == 1) {
                    showStatus((byte) 0);
                    return;
                }

                break;
            }

            case 11: {

                if ((GameCanvas.checkpointX & 0x100) != 0
                        && checkpointIndex != 2) {

                    // Show messages.
                    showStatus((byte) 6);
                    return;
                }

                if ((GameCanvas.checkpointX & 0x20) != 0) {
                    showStatus((byte) 8);
                    return;
                }

                // A distance below the animation limit reports status 2; reaching the limit
                // reports status 11.
                if (GameCanvas.distance < currentSprite.animation.limit) {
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
        int count = fogDensity;

        // Scan type.
        switch (GameCanvas.difficulty2) {

            case (byte) 0: {
                table = blockTable[GameCanvas.trackIndex];
                break;
            }

            case (byte) 1: {
                count = GameCanvas.column;
                table = counters;
                break;
            }

            case (byte) 2: {
                table = bestTimes[GameCanvas.column];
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
            if (i > 0 && j < count) {

                if (i < k) {
                    table[i] = j;
                }

                --i;
            }

            else {

                if (i < k) {
                    table[i] = count;
                }

                break;
            }
        }
    }

    /**
     * Initializes the column entries.
     */
    public static final void initCars() {
        // Sixteen entries of 11 ints each need columnOffsets to hold at least 176 ints.
        GameCanvas.columnCount = 16;

        for (int i = 0, j = 0; i < GameCanvas.columnCount; ++i, j += 11) {
            initCar(GameCanvas.columnOffsets, j);
        }
    }

    /**
     * Fills the 11 slots of one entry at the given offset with random starting
     * values.
     * 
     * @param car
     *            The entry array.
     * @param offset
     *            The offset of the entry in the array.
     */
    public static final void initCar(int[] car, int offset) {

        // Return values are unused.
        randomRange(1024, 4096);
        nextRandom(2048);

        // The length is 6 to 8 (or 7, depending on whether the bounds of randomRange are
        // inclusive) times 32; an entry with length 224 starts between 896 and 896 + 55 above the
        // top.
        int length = randomRange(6, 8) << 5;
        car[offset + 10] = length;
        int span = length * 4;
        int speed = randomRange(-4, 3);

        // A zero speed is turned into 1 so every entry moves; this makes 1 twice as likely as the
        // other values.
        if (speed == 0) {
            speed++;
        }

        car[offset + 2] = speed << 6;
        car[offset + 0] = nextRandom(16) << 6;
        car[offset + 1] = -(nextRandom(span >> 4) + span);
        car[offset + 3] = randomRange(256, 512);
        car[offset + 9] = 0;
        car[offset + 5] = 0;
        car[offset + 4] = 0;
        car[offset + 6] = nextRandom(128);
        car[offset + 7] = 1;
        // Slot 8 is set 32 to 128 units to the right of the starting x in slot 0.
        car[offset + 8] = car[offset + 0]
                + (randomRange(1, 4) << 5);
    }

    /**
     * Initializes smoke.
     */
    public static final void initSmoke() {
        particleCount = 4;

        for (int i = 0, j = 0; i < 4; ++i, j += 8) {

            // Calculate proper direction.
            int x = -randomRange(1024, 4096);
            int y = nextRandom(2048);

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
            particleData[j + 1] = nextRandom(16) << 6;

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
     * @param title
     *            Opened title action.
     * @param action
     *            The pressed action.
     */
    public static final void handleTimeout(int elapsed, int title, int action) {

        // Check if timeout has elapsed.
        if (GameCanvas.elapsed2 > 2500 || (GameCanvas.elapsed2 > 250
                && (action & 0x10) != 0)) {
            setMode((byte) 1);
        }
    }

    /**
     * Handles the determining winner state.
     * 
     * @param elapsed
     *            Elapsed time.
     * @param title
     *            Opened title action.
     * @param action
     *            The pressed action.
     */
    public static final void handleFinish(int elapsed, int title, int action) {

        moveSprite(elapsed, title, action);
        reduceTime(elapsed);

        // The cursor sprite finishing is checked first, so if both sprites finish in the same
        // frame, mode 4 wins.
        if (cursorSprite.finished) {

            setMode((byte) 4);
            return;
        }

        if (currentSprite.finished) {

            setMode((byte) 5);
            return;
        }

        if (doorOpen) {

            setMode((byte) 11);
            return;
        }

        if (finishFlag) {

            setMode((byte) 2);
        }
    }

    /**
     * Handles the driving state.
     * 
     * @param elapsed
     *            Elapsed time.
     * @param title
     *            Opened title action.
     * @param action
     *            The pressed action.
     */
    public static final void handleDrive(int elapsed, int title, int action) {

        // Get total animation time.
        int endTime = 500 + GameCanvas.getCachedSize(GameCanvas.cellData);

        if (elapsed == 0) {
            GameCanvas.bulletCount = 0;
            GameCanvas.ammo = 0;

            GameCanvas.resetSpriteFrame(GameCanvas.cellData);
        }

        GameCanvas.updateSprite(GameCanvas.cellData, elapsed);

        // Play the sound on the first frame.
        if (GameCanvas.elapsed2 > 0
                && GameCanvas.elapsed2 - elapsed <= 0) {
            GameEngine.playSound(131076);
        }

        if (GameCanvas.elapsed2 > 2000 + endTime) {

            if ((GameCanvas.checkpointX & 0x40) != 0
                    && GameCanvas.checkpointIndex == 1) {

                // Show messages.
                showStatus((byte) 4);
                return;
            }

            if ((GameCanvas.checkpointX & 0x80) != 0
                    && GameCanvas.checkpointIndex == 2) {

                // Show messages.
                showStatus((byte) 5);
                return;
            }

            int delta = elapsed * 2 / 3;

            // Clamp at 716 once the target is passed.
            GameCanvas.bulletCount += delta;

            // The value is set to 716 once the sign of (716 - value) differs from the sign of
            // delta, meaning the step went past the target. Example: 700 + 20 = 720 is clamped to
            // 716.
            if ((delta & 0x80000000)
                    != ((716 - GameCanvas.bulletCount) & 0x80000000)) {
                GameCanvas.bulletCount = 716;
            }

            GameCanvas.ammo += delta;

            if ((delta & 0x80000000)
                    != ((716 - GameCanvas.ammo) & 0x80000000)) {
                GameCanvas.ammo = 716;
            }

            setBlink(false);

            // The mode changes only when both counters have reached 716.
            if (GameCanvas.bulletCount == 716
                    && GameCanvas.ammo == 716) {
                snapToTarget(0, 0);
                setMode((byte) 3);
            }

            return;
        }

        // The blink toggles every 256 ms once the sprite animation has finished.
        setBlink((GameCanvas.elapsed2 - endTime & 0x100) != 0);
    }

    /**
     * Handles the starting state.
     * 
     * @param elapsed
     *            Elapsed time.
     * @param title
     *            Opened title action.
     * @param action
     *            The pressed action.
     */
    public static final void handleStart(int elapsed, int title, int action) {

        // All setup happens in the frame with elapsed 0; that frame returns before the dialog is
        // updated.
        if (elapsed == 0) {
            GameCanvas.pendingJump = true;

            if ((GameCanvas.checkpointX & 0x10) != 0) {
                GameCanvas.cursorSprite.variant = 1;
            }

            GameCanvas.currentSprite.mode = 3;
            GameCanvas.cursorSprite.mode = 3;

            GameCanvas.resetRound();
            GameCanvas.setTarget(0, 0);

            GameCanvas.openDialog(GameCanvas.checkpointIndex,
                    GameCanvas.getCurrentSprite());

            if ((GameCanvas.checkpointX & 0x40) != 0
                    && GameCanvas.checkpointIndex == 1) {

                // Show messages.
                showStatus((byte) 4);
            }

            else if ((GameCanvas.checkpointX & 0x80) != 0
                    && GameCanvas.checkpointIndex == 2) {

                // Show messages.
                showStatus((byte) 5);
            }

            Sprite.prepare(GameCanvas.currentSprite);
            GameCanvas.setAction(0);

            // Clear energy.
            GameCanvas.energy = 0;

            // Set default flags.
            GameCanvas.jumped = true;
            return;
        }

        GameCanvas.updateDialog(elapsed, title, action);

        if (elapsed2 > 250 && GameCanvas.bossSpawned) {
            // The speed is given in 10-bit fixed point: one screen height per unit.
            Sprite.setSpeed(cursorSprite, screenHeight << 10);
            // This sets the round timer to 180000, probably in milliseconds, which would be 3
            // minutes.
            bulletIndex = 180000;
            Sprite.setState(currentSprite, 3);

            // Set mode.
            setMode((byte) 8);
        }
    }

    /**
     * Handles the playing state.
     * 
     * @param elapsed
     *            Elapsed time.
     * @param title
     *            Opened title action.
     * @param action
     *            The pressed action.
     */
    public static final void handlePlay(int elapsed, int title, int action) {

        // Check if the state has started.
        if (GameCanvas.elapsed2 == 0 && elapsed == 0) {
            GameCanvas.started = true;

            GameCanvas.setTarget(0, 0);

            // Clear energy.
            GameCanvas.energy = 0;
            GameCanvas.ghostTime = 0;

            GameCanvas.resetRun();
        }

        else if (GameCanvas.elapsed2 >= 1000) {

            if (!GameCanvas.started) {
                Sprite leader = GameCanvas.currentSprite;
                Animation animation = leader.animation;
                byte[] array = animation.sequences[animation.current];
                short[] matrix = leader.frames[GameCanvas.getRecordValue(
                        array, array[2])];
                int index = GameCanvas.indexOfEntry(matrix,
                        leader.frameData[1]);

                int actionId = 15;

                // Bit 0 of the first or third value at the matched frame entry selects action 16
                // instead of 15.
                if ((matrix[index + 0] & 0x01) != 0
                        || (matrix[index + 2] & 0x01) != 0) {
                    actionId = 16;
                }

                GameCanvas.setAction(actionId);

                GameCanvas.cursorSprite.frameData[5] &= ~0x01;

                Sprite.setState(leader, 2);

                // Set started flag.
                GameCanvas.started = true;
            }

            GameCanvas.updatePhysics(elapsed);

            Sprite.update(GameCanvas.currentSprite, elapsed);
            Sprite.update(GameCanvas.cursorSprite, elapsed);

            // Get total animation time for the cursor sprite.
            int endTime = GameCanvas.getCachedSize(GameCanvas.cursorSprite.frameData);

            if (GameCanvas.elapsed2 > 1000 + endTime) {
                // The speed is halved compared with the starting state: screenHeight << 9 is half
                // a screen height per unit.
                Sprite.setSpeed(cursorSprite, screenHeight << 9);

                if (GameCanvas.elapsed2 > 2000 + endTime) {

                    if ((GameCanvas.checkpointX & 0x08) != 0) {

                        // Show messages.
                        showStatus((byte) 7);
                    }

                    else if (GameCanvas.cursorSprite.mode == 0) {

                        // Show messages.
                        showStatus((byte) 1);
                    }

                    else {

                        // Begin the round.
                        GameCanvas.beginRound((byte) 0);

                        GameCanvas.setAction(14);

                        GameCanvas.cursorSprite.frameData[5] |= 0x01;

                        GameCanvas.setMode((byte) 7);

                        Sprite.setState(currentSprite, 2);
                    }
                }
            }
        }
    }

    /**
     * Handles the coasting state.
     * 
     * @param elapsed
     *            Elapsed time.
     * @param title
     *            Opened title action.
     * @param action
     *            The pressed action.
     */
    public static final void handleCoast(int elapsed, int title, int action) {

        // Get sprite.
        Sprite s = GameCanvas.cursorSprite;

        // Physics runs at double speed in this state.
        GameCanvas.updatePhysics(elapsed << 1);
        GameCanvas.updateState(elapsed, action);

        if (GameCanvas.cooldown <= 0) {
            Sprite.stop(s);

            // The variant is taken from the curve result and cut to a short.
            s.variant = (short) GameCanvas.computeCurve();

            setMode((byte) 8);
        }
    }

    /**
     * Steps one frame of the state where both sprites move to the screen
     * edges.
     * 
     * @param elapsed
     *            Time elapsed to the last step.
     * @param title
     *            Opened title action.
     * @param action
     *            The pressed action.
     */
    public static final void stepFrame(int elapsed, int title, int action) {

        // Horizontal limit in fixed point.
        int screenLimit = GameCanvas.screenWidth << 10;

        Sprite leader = GameCanvas.getCurrentSprite();

        if (GameCanvas.elapsed2 == 0 && elapsed == 0) {

            // Reset the flag.
            GameCanvas.started = false;
            GameCanvas.addTime(3000);

            GameCanvas.setTarget(0, 0);

            if (GameCanvas.cursorState == 5) {
                // A cursor state of 5 holds the white flash for 7000 ms instead of 500 ms;
                // drawScene flashes in 100 ms halves of each 200 ms period.
                GameCanvas.boostTimer = 7000;
            }

            else {
                GameCanvas.boostTimer = 500;
            }

            if (GameCanvas.cursorState != 1 && GameCanvas.cursorState != 3) {

                // Set direction.
                GameCanvas.direction = -1;
            }

            else {

                // Set direction.
                GameCanvas.direction = 1;
            }

            GameCanvas.initSmoke();
            return;
        }

        GameCanvas.updatePhysics(elapsed);

        int j = 0;
        int sx = 0;

        for (int i = 0, k = 0; i < GameCanvas.particleCount;
                ++i, k += 8) {

            GameCanvas.updateParticle(GameCanvas.particleData,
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
                GameCanvas.particleData[k + 1] = GameCanvas.nextRandom(16) << 6;
            }
        }

        GameCanvas.boostTimer -= elapsed;

        if (GameCanvas.boostTimer < 0) {
            // The timer is clamped at 0 so the flash test in drawScene, boostTimer > 0, stops; the
            // short subtraction could otherwise wrap.
            GameCanvas.boostTimer = 0;
        }

        if (GameCanvas.elapsed2 > 400) {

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
        // mode 6 follows on a later frame unless lapPhase is 2.
        if (x2 == screenLimit && x1 == screenLimit) {

            if (!GameCanvas.started) {
                GameCanvas.started = true;
                GameCanvas.setPhase((byte) 2);
                return;
            }

            if (lapPhase != 2) {
                GameCanvas.setAction(0);
                GameCanvas.setMode((byte) 6);
            }
        }
    }
}
