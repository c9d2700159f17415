import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class GameCanvas extends FullCanvas implements Runnable {

    private GameEngine engine;
    public static int loadProgress;
    public static int flags;
    public int counter = 0;
    public static String title;
    public static int tick = 0;
    public static int lastFlags;
    public int[] slots = new int[60];
    private String[] labels;
    public static int selection;
    public boolean active = true;
    public int offsetY = 20;
    public int count;
    public static int maxLives = 3;
    public static int columnCount = 3;
    public static final Font smallFont = Font.getFont(0, 0, Font.SIZE_SMALL);
    private Image backBuffer;
    private Image secondBuffer;
    private String[] items;
    private byte phase;
    public boolean enabled;
    private Font largeFont;
    private static Sound bgmSound;
    public static final String[] resourceSuffixes;
    private static Object[][] cache;
    private static int[] resourceTypes;
    private static byte[] resourceFlags;
    private static int[][] packOffsets;
    private static byte[][] packIds;
    private static InputStream packStream;
    private static DataInputStream packDataStream;
    private static int currentPackId;
    private static int packPosition;
    private static boolean keepPackOpen;
    private static int[] typeOffsets;
    private static Object lock;
    private static boolean screenLocked;
    private static GameEngine saveHandler;
    private static Class classRef;
    private static Hashtable imageCache;
    public static int[] sectionOffsets;
    public static final byte[] paletteBackup;
    public static boolean gameStarted;
    public static int frameTime;
    public static long now;
    public static GameCanvas instance;
    public static byte currentGameMode;
    public static short option;
    public static int unlockedMask;
    public static byte unlockedCount;
    public static int entryCount;
    public static GameEngine controller;
    public static Object updateLock;
    public static long lastUpdateTime;
    public static String loadingText;
    public static int previousState;
    public static int state;
    public static boolean stateChangePending;
    public static int totalTime;
    public static int elapsed;
    public static int inputFlags;
    public static int inputCode;
    public static int inputCount;
    public static final int[] sectionSizes;
    public static final byte[] imageFlags;
    public static byte menuItemCount;
    public static int menuCursor;
    public static int firstOptionIndex;
    public static int lastOptionIndex;
    public static byte[] optionStates;
    public static String[] menuLabels;
    public static byte[] menuStates;
    public static String[] entryNames;
    public static byte[] entryStates;
    public static byte[] displayedOptionStates;
    public static String loadingLabel;
    public static String[] menuTexts;
    public static short[][] menuDefs;
    public static String[][] nameTable;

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
        if ((resourceFlags[typeOffsets[1] + imageId] & 32) != 0) {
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
        InputStream inputStream = openResource(type, index);
        return new DataInputStream(inputStream);
    }

    public static final InputStream openResource(int type, int index) {
        InputStream inputStream;
        byte resourceFlag;
        // A resource already cached (flag 8) is served from memory; otherwise flag 2 means a
        // standalone file named by index and type suffix, and flag 64 means a slice of a numbered
        // .rpk pack.
        if (((resourceFlag = resourceFlags[typeOffsets[type] + index]) & 8) == 0 && (resourceFlag & 2) != 0) {
            inputStream = classRef.getResourceAsStream(new StringBuffer().append("/").append(index).append(resourceSuffixes[type]).toString());
        } else if ((resourceFlag & 8) == 0 && (resourceFlag & 64) != 0) {
            inputStream = classRef.getResourceAsStream(new StringBuffer().append("/").append(packIds[type][index]).append(".rpk").toString());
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
        InputStream inputStream = classRef.getResourceAsStream("/1.rpk");
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        packOffsets = new int[resourceTypes.length][];
        packIds = new byte[resourceTypes.length][];
        // Type 0 has no table; each later type starts with its entry count, followed by an offset
        // and a pack id per entry, stored from index 1 so index+1 can be read as the next entry's
        // offset.
        for (int i = 1; i < resourceTypes.length; i++) {
            int i2 = dataInputStream.readInt();
            // One extra slot is allocated so packOffsets[type][index + 1] stays in bounds for the
            // last entry.
            packOffsets[i] = new int[i2 + 1];
            packIds[i] = new byte[i2 + 1];
            for (int i3 = 1; i3 <= i2; i3++) {
                packOffsets[i][i3] = dataInputStream.readInt();
                packIds[i][i3] = dataInputStream.readByte();
            }
        }
        dataInputStream.close();
    }

    public static final void loadResource(int type, int index) {
        try {
            int a4 = typeOffsets[type];
            int f2 = resourceFlags[a4 + index];
            if ((f2 & 8) != 0) {
                return;
            }
            if ((f2 & 64) != 0) {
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
                if (packStream == null || currentPackId != packIds[type][index] || packPosition > startOffset) {
                    if (packStream != null) {
                        packStream.close();
                        packStream = null;
                    }
                    packStream = classRef.getResourceAsStream(new StringBuffer().append("/").append(packIds[type][index]).append(".rpk").toString());
                    packDataStream = new DataInputStream(packStream);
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
                byte[] bArr = new byte[length];
                // A single read may return fewer bytes than asked; the position still advances by
                // what was actually read.
                packPosition += packDataStream.read(bArr, 0, length);
                // Unless keepPackOpen is set, the pack is closed after each entry, so the next
                // load reopens it and skips from the start.
                if (!keepPackOpen) {
                    try {
                        packStream.close();
                    } catch (IOException e) {
                    }
                    packDataStream = null;
                    packStream = null;
                }
                int i2 = type;
                // Raw-byte images (flag 32) fall into the default branch so their bytes are cached
                // instead of a decoded Image; i2 keeps the real type as the cache slot.
                if ((f2 & 32) != 0) {
                    type = 0;
                }
                switch (type) {
                    case 1:
                        cache[type][index] = Image.createImage(bArr, 0, length);
                        break;
                    default:
                        cache[i2][index] = bArr;
                        break;
                }
                // Flag 8 records that the entry is now in the cache, so later calls return early.
                resourceFlags[a4 + index] = (byte)(resourceFlags[a4 + index] | 8);
            } else {
                throw new IOException(new StringBuffer().append("err res:").append(type).append(",").append(index).toString());
            }
        } catch (Exception e2) {
        }
    }

    public static final void preloadResource(int type, int index) {
        try {
            int a4 = typeOffsets[type];
            int f2 = resourceFlags[a4 + index];
            if ((f2 & 8) != 0) {
                return;
            }
            // Standalone files are tried before packs; an entry with neither flag raises an error
            // that is swallowed below.
            if ((f2 & 2) != 0) {
                StringBuffer stringBuffer = new StringBuffer(8);
                stringBuffer.append("/");
                stringBuffer.append(index);
                stringBuffer.append(resourceSuffixes[type]);
                int i2 = type;
                if ((f2 & 32) != 0) {
                    type = 0;
                }
                switch (type) {
                    default:
                        cache[i2][index] = readAllBytes(stringBuffer.toString());
                        break;
                    case 1:
                        cache[1][index] = Image.createImage(stringBuffer.toString());
                        break;
                }
            } else if ((f2 & 64) != 0) {
                loadResource(type, index);
            } else {
                throw new IOException(new StringBuffer().append("err res:").append(type).append(",").append(index).toString());
            }
            // Also reached after loadResource, which has already set flag 8; setting it again is
            // harmless.
            resourceFlags[a4 + index] = (byte)(resourceFlags[a4 + index] | 8);
        } catch (Exception e) {
        }
    }

    public static final byte[] readAllBytes(String name) throws IOException {
        // The 5120-byte buffer is only the read chunk size; resources of any length are gathered
        // in the output stream.
        byte[] array = new byte[5120];
        int length;
        InputStream inputStream = classRef.getResourceAsStream(name);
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
            int i2 = typeOffsets[type];
            cache[type][index] = null;
            // Clearing flag 8 (mask -9) lets the next access load the resource again.
            resourceFlags[i2 + index] = (byte)(resourceFlags[i2 + index] & -9);
            return true;
        }
        return false;
    }

    public static final void saveRecord() {
        try {
            // A non-exception result from writeSaveData is passed on as is; codes 4, 3 and 2
            // report a full store, another record-store error and any other failure.
            int i = writeSaveData();
            saveHandler.onSaveResult(i, null);
            return;
        } catch (RecordStoreFullException e) {
            saveHandler.onSaveResult(4, null);
            return;
        } catch (RecordStoreException e2) {
            saveHandler.onSaveResult(3, null);
            return;
        } catch (Exception e3) {
            saveHandler.onSaveResult(2, null);
            return;
        }
    }

    public static final void setScreenLocked(boolean locked) {
        synchronized (lock) {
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

    public static final Image getTransformedImage(int baseId, int imageId, int mode) {
        try {
            Image image;
            // Only raw-byte images (flag 32) are kept in imageCache by palette and transform;
            // others ignore both and use the plain resource cache.
            if ((imageFlags[sectionOffsets[1] + (baseId & 0xFFFF)] & 32) != 0) {
                // Key packs base id, palette id shifted by 16 and mode shifted by 24; base 7,
                // palette 3, mode 2 gives 0x02030007.
                Integer num = new Integer(baseId | (imageId << 16) | (mode << 24));
                Object cached;
                if ((cached = imageCache.get(num)) == null) {
                    if (mode == 0) {
                        image = loadImage(baseId, imageId);
                    } else {
                        image = createTransformedImage(baseId, imageId, mode);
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
        int paletteId2 = 0;
        pngData = getResourceBytes(1, baseId);
        if (paletteId != 0) {
            paletteData = getResourceBytes(6, paletteId);
            paletteId2 = paletteData.length;
            // The shared paletteBackup buffer must be at least as long as any palette, and this
            // method must not run concurrently with itself.
            System.arraycopy(pngData, 41, paletteBackup, 0, paletteId2);
            System.arraycopy(paletteData, 0, pngData, 41, paletteId2);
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
        decodeChunks(pngData, 0, orientation);
        Image image = Image.createImage(pngData, 0, pngData.length);
        decodeChunks(pngData, 0, orientation);
        if (paletteId != 0) {
            System.arraycopy(paletteBackup, 0, pngData, 41, paletteId2);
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

    public static final void fillArray(Object[] array, int startIndex, int endIndex, int value) {
        loadObjects(array, startIndex, endIndex, value, false);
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
        loadLevel(5);
        loadGame(false);
        state = -1;
    }

    public static final void changeState(int newState, int param) {
        gameStarted = true;
        state = 0;
        GameEngine.prepareLoading();
        showLoadingProgress(0);
        switch (newState) {
            case 0:
                startMove(param);
                // Cases 0 and 2 return immediately; case 1 falls out of the switch, with the same
                // effect.
                return;
            case 1:
                startSlide();
                break;
            case 2:
                startIdle(param);
                return;
            default:
                break;
        }
    }

    public static final void updateFrame(int frameStep) {
        // While GameEngine blocks input, a frame carrying input flag 0x8000 is skipped entirely,
        // including the elapsed-time update.
        if (GameEngine.inputBlocked && (inputFlags & 0x8000) != 0) {
            return;
        }
        elapsed += frameTime;
        update(frameStep, inputCode, inputFlags);
    }

    public static final void showMessage(String text, boolean flag, String extra, boolean alternate) {
        int messageId = 44;
        if (alternate) {
            messageId = 45;
        }
        controller.displayMessage(messageId, text, flag, extra);
    }

    public static final void runFrame() {
        // The step passed to the update is capped at GameEngine.maxFrameTime so a long pause does
        // not produce one huge step; totalTime still counts the full frame time.
        int frameStep = Math.min(frameTime, GameEngine.maxFrameTime);
        totalTime += frameTime;
        if (stateChangePending) {
            stateChangePending = false;
            dispatchStateAction();
        }
        switch (state) {
            case 1:
                requestState(3);
                controller.showScreen(24);
                return;
            case 3:
                lastUpdateTime = System.currentTimeMillis();
                // A trial ends once flagged expired or, when both start and duration are set (not
                // -1), when the time since start exceeds the duration.
                if (GameEngine.trialMode && (GameEngine.trialExpired || GameEngine.trialStart > -1L && GameEngine.trialDuration > -1L && lastUpdateTime - GameEngine.trialStart > GameEngine.trialDuration)) {
                    GameEngine.trialExpired = true;
                    requestState(23);
                    dispatchStateAction();
                    return;
                }
                // Input fields are cleared under updateLock right after the update, so input
                // arriving during the update is not lost halfway.
                synchronized (updateLock) {
                    updateFrame(frameStep);
                    inputFlags = 0;
                    inputCount = 0;
                }
                instance.repaint();
                instance.serviceRepaints();
                break;
            default:
                break;
        }
    }

    private static void handleSessionExpired() {
        GameEngine.exiting = true;
        // Exit time is first pushed far ahead so shutdown is not cut short, then set to half a
        // second after the teardown finishes.
        GameEngine.exitTime = now + 50000L;
        controller.displayMessage(45, getText(232), false, null);
        state = -1;
        instance.stopRendering();
        releaseAll();
        GameEngine.shutdown();
        controller.showScreen(1);
        try {
            Thread.sleep(200L);
        } catch (Throwable e) {
        }
        GameEngine.exitTime = System.currentTimeMillis() + 500L;
    }

    public static final void handleSessionEnd() {
        GameEngine.exiting = true;
        GameEngine.exitTime = now + 50000L;
        controller.displayMessage(45, getText(232), false, null);
        state = -1;
        instance.stopRendering();
        releaseAll();
        GameEngine.shutdown();
        controller.showScreen(87);
        try {
            Thread.sleep(200L);
        } catch (Throwable e) {
        }
        GameEngine.exitTime = System.currentTimeMillis() + 500L;
    }

    public static final int stopAndReset(int currentState) {
        dispatchStateAction();
        currentState = -1;
        return currentState;
    }

    public static final void requestState(int newState) {
        // A repeated request for the same state while one is already pending is ignored, so
        // previousState is not overwritten with the target.
        if (!stateChangePending || newState != state) {
            previousState = state;
            state = newState;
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
        switch (state) {
            case 2:
                resetAll();
                return;
            case 3:
                inputFlags = 0;
                inputCode = 0;
                inputCount = 0;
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
        if (menuLabels == null) {
            menuLabels = new String[menuItemCount];
            menuStates = new byte[menuItemCount];
            entryNames = new String[entryCount];
            entryStates = new byte[entryCount];
        }
        for (int i = 0; i < entryCount; i++) {
            int j = findCircuitPart(i, true);
            int k = findCircuitPart(i, false);
            entryNames[i] = findBoxerName(nameTable[j][0 + k * 3]);
            // Entries below unlockedCount get state 0; the rest get 2.
            entryStates[i] = (byte)(i < unlockedCount ? 0 : 2);
        }
        int i2 = 2;
        if (unlockedCount > 0) {
            i2 = 0;
        }
        optionStates[firstOptionIndex] = (byte)i2;
        // The last option depends on the highest menu bit, bit menuItemCount - 1, of unlockedMask.
        i2 = (unlockedMask & 1 << menuItemCount - 1) != 0 ? 0 : 2;
        optionStates[lastOptionIndex] = (byte)i2;
        int length = menuDefs.length;
        for (int i = 0; i < length; i++) {
            short[] menuDef = menuDefs[i];
            short unlockBit = menuDef[1];
            // A negative unlock bit means the item is always available (0); otherwise it is 1
            // until its bit is set in unlockedMask.
            byte enabled = (byte)(unlockBit < 0 || (unlockedMask & 1 << unlockBit) != 0 ? 0 : 1);
            menuLabels[i] = menuTexts[i];
            menuStates[i] = enabled;
        }
        for (int index = displayedOptionStates.length - 1; index > -1; index--) {
            displayedOptionStates[index] = optionStates[index];
            // In trial mode option 1 is always shown with state 2, whatever optionStates holds.
            if (GameEngine.trialMode && index == 1) {
                displayedOptionStates[index] = 2;
            }
        }
    }
}
