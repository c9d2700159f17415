import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    private GameEngine engine;

    public static int screenWidth;
    public static int screenHeight;
    public static int drawY;
    public static int screenCenterX;
    public int focusIndex = 0;
    public static int slotCount = 2;
    public static int[] slotValues = new int[slotCount];

    public int[] timers = new int[60];

    public static int lineHeight;

    private Image carImage;

    private String[] items;

    public boolean active;
    private static Hashtable cache4;
    public static final String[] buttonLabels;

    private static int[][] tileMap;
    private static byte[][] dataTable;
    public static boolean active2;

    public static int frameCounter;
    public static GameCanvas instance;

    public static byte bonusCode;
    public static byte keyAction;
    public static byte countdown;
    public static byte animState;
    public static int savedDepth;
    public static byte flagA;
    public static short bonusTimer;
    public static byte difficulty;
    public static byte aimLock;
    public static int coins;
    public static int distance2;
    public static byte firstWeakIndex;
    public static int[] counters;
    public static int[][] blockTable;
    public static int[][] bestTimes;
    public static int cursor;
    public static GameEngine controller;
    public static Object lock;
    public static long seed;
    public static int cameraX2;
    public static int cameraY;
    public static int hoverIndex;
    public static int bankId;
    public static int lastTick;
    public static int selected;
    public static int clipLeft;
    public static int clipRight;
    public static int clipTop;
    public static int clipBottom;
    public static boolean drawingSprite;
    private static final short[] tempBox;
    public static int bestTime;
    public static int stateTimer;
    public static boolean bossSpawned;
    public static int killCount;
    public static int maxKills;
    public static int missCount;
    public static String levelName;
    public static boolean hasNext;
    public static final int[] baseHeights;
    public static final int[] heightOffsets;
    public static int activeButton;
    public static byte lookupRow;
    public static int fuel;

    public static int[] pathX;

    public static int[] frameIndex;

    public static final byte[][] animData;
    public static int bottomY;
    public static int clipLeft2;
    public static int clipTop2;
    public static int clipRight2;
    public static int clipBottom2;
    public static boolean hasLeftArrow;
    public static boolean hasRightArrow;
    public static Sprite currentSprite;
    public static short trackIndex;
    public static int column;
    public static byte gameMode;
    public static Sprite cursorSprite;
    public static byte leftKey;
    public static byte rightKey;

    public static final byte STYLE_A;
    public static final byte STYLE_B;
    public static short brightness;

    public static short buttonHeight;
    public static String[] argBuffer;
    public static short[][] circuitData;
    public static String[][] boxerTable;
    public static short[] frameData;

    public static short[][] cache3;
    public static short[][] spriteSets;

    public static int comboIndex;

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
                bonusCode = (byte) -1;
                bonusTimer = (short) 0;
                flagA = (byte) 0;
                animState = (byte) 0;
                countdown = (byte) 0;
                keyAction = (byte) 0;
                coins = 0;
                savedDepth = 0;
                aimLock = (byte) 0;
                difficulty = (byte) 0;
                firstWeakIndex = (byte) 0;
                distance2 = 0;
                // Only the first five entries of counters are stored, so counters needs at least
                // five entries.
                for (int i = 0; i < 5; i++) {
                    counters[i] = 0;
                }

                // Rows are walked from last to first. Writing and reading must use the same
                // direction, or rows come back swapped.
                for (int i = blockTable.length - 1; i > -1; i--) {
                    for (int j = 0; j < 5; j++) {
                        blockTable[i][j] = 0;
                    }
                }

                for (int i = bestTimes.length - 1; i > -1; i--) {
                    for (int j = 0; j < 5; j++) {
                        bestTimes[i][j] = 0;
                    }
                }
            } else {
                out.writeInt(42);
            }
            // Each field is written at a fixed width (byte, short or int). Changing a field's type
            // changes the record length and makes older records misread.
            out.writeByte(bonusCode);
            out.writeByte(keyAction);
            out.writeByte(countdown);
            out.writeByte(animState);
            out.writeInt(savedDepth);
            out.writeByte(flagA);
            out.writeShort(bonusTimer);
            out.writeByte(difficulty);
            out.writeByte(aimLock);
            out.writeInt(coins);
            out.writeInt(distance2);
            out.writeByte(firstWeakIndex);
            for (int i = 0; i < 5; i++) {
                out.writeInt(counters[i]);
            }
            for (int i = blockTable.length - 1; i > -1; i--) {
                for (int j = 0; j < 5; j++) {
                    out.writeInt(blockTable[i][j]);
                }
            }
            for (int i = bestTimes.length - 1; i > -1; i--) {
                for (int j = 0; j < 5; j++) {
                    out.writeInt(bestTimes[i][j]);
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
        // When GameEngine.syncTables is set, the tables are rebuilt after every save, whether or
        // not it succeeded.
        if (GameEngine.syncTables) {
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
            stream = openDataRecord("s.dat", 4);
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
                    bonusCode = stream.readByte();
                    keyAction = stream.readByte();
                    countdown = stream.readByte();
                    animState = stream.readByte();
                    savedDepth = stream.readInt();
                    flagA = (byte) stream.readByte();
                    bonusTimer = stream.readShort();
                    difficulty = stream.readByte();
                    aimLock = (byte) stream.readByte();
                    coins = stream.readInt();
                    distance2 = stream.readInt();
                    firstWeakIndex = (byte) stream.readByte();
                    for (int i = 0; i < 5; i++) {
                        counters[i] = stream.readInt();
                    }
                    // Same last-to-first row order as in saveGame, so each row is read back into
                    // its own slot.
                    for (int i = blockTable.length - 1; i > -1; i--) {
                        for (int j = 0; j < 5; j++) {
                            blockTable[i][j] = stream.readInt();
                        }
                    }
                    for (int i = bestTimes.length - 1; i > -1; i--) {
                        for (int j = 0; j < 5; j++) {
                            bestTimes[i][j] = stream.readInt();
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
        if (!reset && GameEngine.syncTables) {
            initTables();
        }
        return ok;
    }

    /**
     * Runs the four setup phases in a row for the chosen level. active2 stays true until
     * finishSetup clears it.
     */
    public static final void startLevel(int level) {
        active2 = true;
        selected = level;
        resetAll();
    }

    public static final void resetPanel0() {
        instance.focusIndex = 3;
        frameCounter = 0;
        hoverIndex = 0;
        bankId = 0;
        lastTick = (int) 0;

        setPhase(selected, 0);
    }

    public static final void setupPanel1() {
        showLoadingProgress(40);
        setPhase(selected, 1);
    }

    public static final void setupPanel2() {
        showLoadingProgress(70);
        setPhase(selected, 2);
    }

    public static final void finishSetup() {
        showLoadingProgress(100);
        setPhase(selected, 3);
        instance.focusIndex = 2;
        active2 = false;
        requestState(1);
    }

    /**
     * Order matters: the mode is cleared first, then phases 0 to 3 run in order. finishSetup
     * switches focus and requests state 1 only after every phase is done.
     */
    public static final void resetAll() {
        setMode((byte) -1);
        resetPanel0();
        setupPanel1();
        setupPanel2();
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
        sprite[0] = (short) -1;
        sprite[5] = (short) 1;
        sprite[4] = 0;
    }

    /**
     * Starts animation set frame at its first frame. Bit 4 is set so callers see a frame change,
     * and [3] is cleared so getCachedSize computes the total again for the new set.
     */
    public static final void setSpriteFrame(short[] sprite, short frame) {
        sprite[0] = frame;
        sprite[1] = 0;
        sprite[2] = spriteSets[frame][2];
        short s = sprite[5];
        s |= 4;
        sprite[5] = s;
        sprite[3] = -1;
        getCachedSize(sprite);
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
        short setId = spriteSets[sprite[0]][0 + 1 + sprite[1] * 2];
        short[] shape = cache3[setId];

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
        int drawYy = y;
        switch (flags & (4 | 8)) {
            case 0:
                drawYy += clipBottom;
                break;
            case 4:
                drawYy += clipTop;
                break;
            case 8:
                drawYy += (clipBottom + clipTop) >> 1;
        }
        short count = shape[i + 0];
        int p = i + 1;
        short[] data;
        data = frameData;
        for (int n = 0; n < count; ++n) {
            int dy = shape[p + 1];
            short dz = shape[p + 2];
            // Each frameData entry is 7 shorts: kind, image index, srcX, srcY, width, height,
            // transform.
            int at = shape[p + 0] * 7;
            short srcX = data[at + 2];
            short y2 = data[at + 3];
            short w = data[at + 4];
            short h = data[at + 5];
            short mirror = data[at + 6];
            int sprIdx;
            // A negative image index maps to variant 0, and every other index is moved up by one,
            // so variant 0 is reserved.
            if ((sprIdx = data[at + 1]) < 0) {
                sprIdx = 0;
            } else {
                sprIdx++;
            }
            int kind = data[at + 0] + 3;
            if (comboIndex > 0) {
                kind = adjustCharacter(kind, comboIndex);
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
                dy = -dy - w;
            }
            Image g2d;
            if ((g2d = getTransformedImage(kind, sprIdx, mirror)) != null) {
                drawRegion(graphics, g2d, srcX, y2, w, h, mirror, drawX + dy, drawYy + dz, 20);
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
            // The sum is compared with dur so that a short-typed sum that wraps below dur is reset
            // to dur.
            if ((timeLeft += dur) < dur) {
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
    public static final void clampSpriteBounds(short[] sprite, boolean flag) {
        short i = sprite[0];
        short[] set;
        short n = (set = spriteSets[i])[0];
        // lo starts above any expected kind and hi below it, so hi < lo means every image was
        // already cached and nothing is loaded.
        int lo = 51;
        int hi = -1;
        int k = 2;
        int end = 3;
        if (flag) {
            k = 0;
            end = 2;
        }
        for (; k < end; k++) {
            int p = 1;
            if (k == 1) {
                if (hi < lo) {
                    return;
                }
                fillArray((Object[]) null, 1, lo, hi - lo + 1);
                System.gc();
            }
            for (int j2 = 0; j2 < n; ++j2) {
                short[] shape;
                short m = (shape = cache3[set[p + 0]])[0];
                int r = 1;
                for (int k2 = 0; k2 < m; ++k2) {
                    short[] data = frameData;
                    int at = shape[r + 0] * 7;
                    int x = data[at + 0] + 3;
                    if (comboIndex > 0) {
                        x = adjustCharacter(x, comboIndex);
                    }
                    short mirror = data[at + 6];
                    if (k == 0) {
                        if (!isImageCached(x, 0, mirror)) {
                            if (lo > x) {
                                lo = x;
                            }
                            if (hi < x) {
                                hi = x;
                            }
                        }
                    } else if (k == 1) {
                        Image g2d;
                        g2d = getTransformedImage(x, 0, mirror);
                        short sx = data[at + 2];
                        short sy = data[at + 3];
                        short sw = data[at + 4];
                        short sh = data[at + 5];
                        int width = g2d.getWidth();
                        int height = g2d.getHeight();
                        // Shrinks the stored width and height in frameData itself, so every sprite
                        // that shares this entry is affected.
                        if (sx + sw > width) {
                            data[at + 4] = (short) (width - sx);
                        }
                        if (sy + sh > height) {
                            data[at + 5] = (short) (height - sy);
                        }
                    } else {
                        removeCachedImageVariant(x, 0, mirror);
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
        short setId = spriteSets[sprIndex][0 + 1 + sprite[0 + 1] * 2];
        transformSprite(cache3[setId], target, offset);
        if (drawingSprite) {
            short t = target[offset + 0];
            target[offset + 0] = (short) (-((int) target[offset + 2]));
            target[offset + 2] = (short) (-((int) t));
        }
        return true;
    }

    /**
     * Returns the total duration of the sprite's set and caches it in sprite[3] only while it fits
     * in a short. Because cached is -1 here, the sum comes out one less than the total of the
     * durations.
     */
    public static final int getCachedSize(short[] sprite) {
        int cached;
        if ((cached = sprite[3]) > -1) {
            return cached;
        }
        if ((cached = cached + sumSpriteWidths(spriteSets[sprite[0]])) < 32768) {
            sprite[3] = (short) cached;
        }
        return cached;
    }

    /**
     * Adds up the duration entries (the odd-numbered slots after index 0) of a set laid out as
     * [count, shape, duration, ...].
     */
    public static final int sumSpriteWidths(short[] set) {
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
    public static final void transformSprite(short[] shape, short[] target, int offset) {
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
        killCount = 0;
        bestTime = 0;
        bossSpawned = false;
        levelName = "";
    }

    /**
     * killCount is the dialog stage: 0 slides in, 1 to 5 reveal lines, 6 slides out.
     */
    public static final void drawDialog(Graphics graphics) {
        int rowHeight;
        int half;
        int span;
        drawDialogBackground(graphics);
        half = (rowHeight = lineHeight + 3) >> 1;
        span = (rowHeight * 3) >> 1;
        int x = screenCenterX;
        int y = drawY;
        graphics.setColor(16771840);
        // later stages fall through so that all earlier lines stay drawn
        switch (killCount) {
            case 5:
            case 6:
                graphics.drawString(levelName, x, ((y + span + screenHeight) >> 1) + 0, 17);
            case 4: {
                int col = column;
                int track;
                if ((track = trackIndex) < 0) {
                    track = decodeIndex(col, true);
                    col = decodeIndex(col, false);
                }
                drawOutlinedString(graphics, findBoxerName(boxerTable[track][col * 3 + 0]), x, y - half + rowHeight, 17, 16771840, 0);
            }
            case 3:
                drawOutlinedString(graphics, getString(222), x, y - half, 17, 16771840, 0);
            case 2:
                drawOutlinedString(graphics, cursorSprite.text, x, y - half - rowHeight, 17, 16771840, 0);
            case 1:
                if (hasNext) {
                    graphics.drawString(getString(284), x, ((y - span) >> 1) - rowHeight, 17);
                }
            case 0:
                drawSplit(graphics, true, maxKills, missCount, 0);
                break;
            default:
                break;
        }
    }

    public static final void updateDialog(int delta, int time, int i) {

        int nextKill;
        // Bit 16 of the input skips ahead to stage 5, then to the slide-out. It does nothing
        // during the slide-in or the slide-out.
        if ((i & 16) != 0) {
            nextKill = killCount;
            switch (killCount) {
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
            if (nextKill != killCount) {
                killCount = nextKill;
                stateTimer = 0;
            }
        }

        if (bossSpawned) {
            return;
        }

        switch (killCount) {
            case 0:
            case 6: {
                // Moves two thirds of delta per call. For example, delta 30 moves 20 units.
                // maxKills and missCount serve here as slide positions: 614 is the start, 0 is on
                // screen and 716 is off screen.
                int step = (delta << 1) / 3;
                nextKill = 0;
                if (killCount == 6) {
                    nextKill = 716;
                }
                if (nextKill < maxKills) {
                    step = -step;
                }
                // move both values toward the target without overshooting it
                maxKills += step;
                // If the sign of the remaining distance no longer matches the step, the value has
                // passed the target, so it is set to the target.
                if (step < 0 != nextKill - maxKills < 0) {
                    maxKills = nextKill;
                }
                missCount += step;
                if (step < 0 != nextKill - missCount < 0) {
                    missCount = nextKill;
                }
                if (maxKills == nextKill && missCount == nextKill) {
                    // Once the slide-out finishes, bossSpawned stops any further updates until
                    // openDialog runs again.
                    if (killCount == 6) {
                        bossSpawned = true;
                        break;
                    }
                    stateTimer = 0;
                    killCount = 2;
                    if (hasNext) {
                        killCount = 1;
                    }
                }
                break;
            }
            case 1:
            case 4:
            case 5:
                // Stages 1, 4 and 5 hold for 2 seconds; stages 2 and 3 hold for half a second.
                if (stateTimer > 2000) {
                    killCount++;
                    stateTimer = 0;
                }
                break;
            case 2:
            case 3:
                if (stateTimer > 500) {
                    killCount++;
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
        bestTime = index;
        bossSpawned = false;
        stateTimer = 0;
        killCount = 0;
        missCount = 614;
        maxKills = 614;
        argBuffer[0] = new StringBuffer().append("").append(index + 1).toString();
        levelName = formatString(283, argBuffer);
        argBuffer[0] = null;
        hasNext = gameMode == 0 && circuitData[trackIndex].length == bestTime + 1;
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
        drawGradientBar(graphics, 26265, 3368601, 0, bw, y0, band);
        y1 = y0 + band;
        drawGradientBar(graphics, 3368601, 6724044, 0, bw, y1, band);
        y2 = y1 + band;
        drawGradientBar(graphics, 6724044, 16777215, 0, bw, y2, band);
        y3 = y2 + band;
        drawGradientBar(graphics, 16777215, 6724044, 0, bw, y3, band);
        y4 = y3 + band;
        drawGradientBar(graphics, 6724044, 3368601, 0, bw, y4, band);
        drawGradientBar(graphics, 3368601, 26265, 0, bw, y4 + band, band);
    }

    public static final void loadMenuImages() {
        for (int i = 0; i < 2; i++) {
            getCachedImage(i + 89, 0);
        }

        getCachedImage(88, 0);

        bottomY = ((screenHeight >> 1) - 0);

        getCachedImage(87, 0);
    }

    /**
     * Alternates the animation frame of both layers. The period shortens as fuel grows: at 3000
     * fuel it is 300/4 = 75 ms, plus up to 50 random. Any layer that switches pulls activeButton
     * down to its index.
     */
    public static final void tickTimers(int delta) {
        final int period = 300 / (fuel / 1000 + 1);
        for (int i = 0; i < 2; i++) {
            pathX[i] -= delta;
            if (pathX[i] <= 0) {
                frameIndex[i] = (frameIndex[i] + 1) % 2;
                pathX[i] = period + nextRandom(50);
                if (i < activeButton) {
                    activeButton = i;
                }
            }
        }
        // Fuel drains by a quarter of delta and never goes below zero.
        fuel -= delta >> 2;
        if (fuel < 0) {
            fuel = 0;
        }
    }

    /**
     * Only runs while a layer is active (activeButton < 2). It stretches the vertical range in
     * bounds to cover that layer's area, and the area is never taken above maxTop.
     */
    public static final void adjustScrollBounds(short[] bounds, int offset, int reserved, int scroll) {
        boolean flag;
        if ((flag = activeButton < 2 ? true : false)) {
            int maxTop = 0;
            if (STYLE_A == leftKey || STYLE_A == rightKey && gameMode != 5) {
                maxTop = brightness;
            }
            int minTop = screenHeight;
            int maxBottom = 0;
            Image image = null;
            int bottom = bottomY;
            for (int layer = 2 - 1; layer > -1; layer--) {
                int gap = (2 - layer) * 6;
                image = getCachedImage(layer + 89, 0);
                int layerOffset = heightOffsets[layer];
                if (layer == activeButton && maxBottom < bottom) {
                    maxBottom = bottom;
                }
                int top = bottom - image.getHeight();
                if (layer == activeButton && minTop > top) {
                    minTop = top;
                }
                if (layer == activeButton && maxBottom < top) {
                    maxBottom = top;
                }
                // Each deeper layer sits higher and moves less with scroll. The divisor is 6 for
                // layer 1 and 12 for layer 0.
                bottom = top - (layerOffset - baseHeights[layer] + scroll / gap);
                if (layer == activeButton && minTop > bottom) {
                    minTop = bottom;
                }
            }
            int top;
            if (activeButton < 2) {
                bounds[offset + 0] = (short) (0);
                bounds[offset + 2] = (short) (screenWidth);
            }
            int lo = bounds[offset + 1];
            int hi = bounds[offset + 3];
            if (minTop < (top = maxTop)) {
                minTop = top;
            }
            if (lo > minTop) {
                bounds[offset + 1] = (short) (minTop);
            }
            if (hi < maxBottom) {
                bounds[offset + 3] = (short) (maxBottom);
            }
        }
    }

    public static final void drawSceneClipped(Graphics graphics, int x, int y, short[] sprite, int offset) {
        hasLeftArrow = STYLE_A == leftKey || STYLE_A == rightKey && gameMode != 5;
        hasRightArrow = STYLE_B == leftKey || STYLE_B == rightKey && gameMode != 5;
        clipTop2 = 0;
        clipBottom2 = screenHeight;
        clipLeft2 = 0;
        clipRight2 = screenWidth;
        if (sprite != null) {
            clipLeft2 = sprite[0];
            clipRight2 = sprite[2];
            clipTop2 = sprite[1];
            clipBottom2 = sprite[3];
        }
        drawScene(graphics, x, y);
    }

    public static final void resetBoard(boolean flag) {
        Image image = getCachedImage(87, 0);
        bottomY = screenHeight - image.getHeight();
        if (STYLE_B == leftKey || STYLE_B == rightKey) {
            bottomY -= buttonHeight;
        }
        lookupRow = (byte) (animData.length - 1);
        if (!flag) {
            // With flag false, picks a random row in the range 0 to animData.length - 1. Otherwise
            // it uses the last row.
            lookupRow = (byte) nextRandom(lookupRow + 1);
        }

        fuel = 3000;
    }

    /**
     * Adds fuel, capped at 6000.
     */
    public static final void addEnergy(int a) {

        if (fuel + a > 6000) {
            a = 6000 - fuel;
        }
        fuel += a;
    }

}
