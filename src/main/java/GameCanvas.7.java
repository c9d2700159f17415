import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    public int lineSpacing = 14;
    private GameEngine engine;
    private volatile Thread gameThread = null;

    public boolean paused;
    public static boolean hidden;
    public static int screenWidth, screenHeight;
    public static int textX;
    public Font font = null;
    public static String leftLabel, bottomText;
    public static int[][] colorGrid = new int[2][2];
    public static int bonus = 0;
    public static int bestTime2 = 0;
    public static int timer;
    public static String[] labels;
    public int[] timers = new int[60];
    public static int lineHeight;
    public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Image carImage;
    private boolean isLoaded;
    public static int[] crcTable;
    private static byte[][] dataTable;
    private static Object lock2;
    public static int stateValue;
    public static GameEngine controller;
    public static int gameTick;
    public static int gameStep;
    public static int gameStage;
    public static int bulletIndex;
    public static int column;
    public static int fogDensity;
    public static byte gameMode;
    public static byte difficulty2;

    /**
     * Returns 4 to 8 for the highest of the first five slots that has bit 0 set in the player's
     * current frame record, starting at the primary animation entry, or 16 if none is set. Slots 5
     * to 9 are read but change nothing.
     */
    public static final int getPowerLevel() {
        int cursorFrameIdx = indexOfEntry(playerSprite.frames[playerState], playerSprite.primaryAnim[1]);
        int statusFlags = 16;
        for (int i = 0; i < 10; i++) {
            if ((playerSprite.frames[playerState][cursorFrameIdx + i] & 1) != 0) {
                switch (i) {
                    case 0:
                        statusFlags = 4;
                        break;
                    case 1:
                        statusFlags = 5;
                        break;
                    case 2:
                        statusFlags = 6;
                        break;
                    case 3:
                        statusFlags = 7;
                        break;
                    case 4:
                        statusFlags = 8;
                        break;
                }
            }
        }
        return statusFlags;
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
            int _limit_x = 3072 * dt / 1000;
            int _limit_s = _limit_x >> 2;
            int px = data[index + 0];
            int py = data[index + 1];
            int tx = data[index + 8];
            int ty = data[index + 9];
            int dx = tx - px;
            int dy = ty - py;
            int ady = dx;
            if (ady < 0) {
                ady = -ady;
            }
            int bdy = dy;
            if (bdy < 0) {
                bdy = -bdy;
            }
            // Scaling both axes by the same factor keeps the direction while limiting the
            // distance; e.g. dx = 300, dy = 100 with a cap of 153 gives 114 and 38.
            if (ady + bdy > _limit_x) {
                dx = dx * _limit_x / (ady + bdy);
                dy = dy * _limit_x / (ady + bdy);
            }
            int tpx = px + dx;
            int tpy = py + dy;
            int cpx = px + ((vx * dt) / 1000);
            int cpy = py + ((vy * dt) / 1000);
            // The gap between where the target pull wants to go and where the current velocity
            // would go is turned back into a velocity change by multiplying by 1000 / dt.
            int ddx = tpx - cpx;
            int ddy = tpy - cpy;
            int ady2 = ddx;
            if (ady2 < 0) {
                ady2 = -ady2;
            }
            int bdy2 = ddy;
            if (bdy2 < 0) {
                bdy2 = -bdy2;
            }
            if (ady2 + bdy2 > _limit_s) {
                ddx = ddx * _limit_s / (ady2 + bdy2);
                ddy = ddy * _limit_s / (ady2 + bdy2);
            }
            data[index + 2] = (vx += ((ddx * 1000) / dt));
            data[index + 3] = (vy += ((ddy * 1000) / dt));
        }
        // Velocity is integrated first, and position then moves by the mean of the old and new
        // velocity, a trapezoid step that is steadier than moving by the old velocity alone.
        int ax2 = vx + ((data[index + 4] * dt) / 1000);
        int ay2 = vy + ((data[index + 5] * dt) / 1000);
        int vx2 = (vx + ax2) >> 1;
        int vy2 = (vy + ay2) >> 1;
        data[index + 2] = ax2;
        data[index + 3] = ay2;
        data[index + 6] += dt;
        data[index + 0] += ((vx2 * dt) / 1000);
        data[index + 1] += ((vy2 * dt) / 1000);
        if ((controlFlags & 4) != 0) {
            // snap to the target once it has been passed on both axes
            boolean overshoot = false;
            boolean overshoot2 = false;
            int tx = data[index + 8];
            int ty = data[index + 9];
            int px = data[index + 0];
            int py = data[index + 1];
            // Comparing sign bits tells whether the motion now points away from the target on that
            // axis; a zero gap counts as non-negative.
            if ((vx2 & 0x80000000) != ((tx - px) & 0x80000000)) {
                overshoot = true;
            }
            if ((vy2 & 0x80000000) != ((ty - py) & 0x80000000)) {
                overshoot2 = true;
            }
            if (overshoot && overshoot2) {
                data[index + 0] = tx;
                data[index + 1] = ty;
            }
        }

    }


    public static final void setSpritePosition(short[] data, int posX, int posY, boolean hasExtraRow) {
        data[0] = (short) posX;
        data[1] = (short) posY;
        setSpriteImage(data, getCachedImage(posX, posY), hasExtraRow);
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

    public static final void readSprite(final Sprite sprite, final DataInputStream fin) throws IOException {
        sprite.name = null;
        sprite.frames = (short[][]) null;
        sprite.frameIndex = 0;
        sprite.level = 0;
        sprite.stepCount = 0;
        sprite.elapsed = 0;
        sprite.visible = true;
        sprite.delay = 0;
        sprite.moving = false;
        sprite.frames = (short[][]) null;
        sprite.maxLevel = 100;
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
            short y0 = fin.readShort();
            short y1 = fin.readShort();
            data[i << 1] = y0;
            data[(i << 1) + 1] = (short) (y1 - y0 + 1);
        }

        sprite.baseFrame = (short) fin.readShort();
        sprite.type = fin.readByte();
        // The count is a signed byte, so counts above 127 come out negative and the array
        // allocation throws.
        int count = fin.readByte();
        sprite.frames = new short[count][];
        for (int i = 0; i < count; i++) {
            byte modifiers = fin.readByte();
            short ndx = fin.readShort();
            short[] frameData = spriteSets[ndx];
            int frames16 = frameData[0];

            // Frame layout: set index, offset byte, modifiers, then ten bytes for each entry of
            // the referenced set. spriteSets must already be loaded.
            short[] frame = sprite.frames[i] = newSpriteArray(frames16);
            frame[0] = ndx;
            frame[2] = (short) modifiers;
            frame[1] = (short) fin.readByte();

            for (int j = 3, k = 0; k < frames16; k++) {
                for (int l = 0; l < 10; l++) {
                    frame[j++] = (short) fin.readByte();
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
        anim.keys = (byte[][]) null;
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
            // a missing or broken resource leaves the animation as reset above
        }

        releaseResource(5, index);
        System.gc();
    }

    public static final void readAnimation(final Animation anim, final DataInputStream fin) throws IOException {
        // Duration is read as an unsigned byte in whole seconds and stored in milliseconds, so 200
        // becomes 200000.
        anim.duration = fin.readByte();
        if (anim.duration < 0) {
            anim.duration += 256;
        }
        anim.duration *= 1000;

        anim.kind = fin.readByte();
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
         anim.slotTypes[i] = fin.readByte();
         anim.slotOffsets[i][0] = fin.readByte();
         anim.slotOffsets[i][1] = fin.readByte();
      }
   }

   /**
    * Progress steps go out between loads, and layoutElements needs the offsets and bar images
    * loaded first.
    */
   public static final void resetState() {
      buttonSprite = null;
      cursorSprite = null;
      barMax = 0;
      zoomLevel = 0;
      flashColor = 0;
      barValue = 0;
      brightness = 0;
      buttonHeight = 0;
      bottomBound = 0;
      topBound = 0;
      alphaLevel = 0;
      blueTint = 0;
      greenTint = 0;
      barWidth = 0;
      dirtyFlags = 0;
      rightBound = 0;
      leftBound = 0;
      rowSpacing = 0;
      drawMode = 0;

      for (int i = 0; i < 5; i++) {
         yOffsets[i] = xOffsets[i] = 0;
      }
      for (int i = 0; i < 9; i++) {
         frameOffsets[i] = leftFrames[i] = 0;
      }

      setSpritePosition(yOffsets, 77, 0, false);
      controller.setProgress(50);
      setSpritePosition(xOffsets, 78, 0, true);
      controller.setProgress(55);

      initSprite(frameOffsets, 79, 0, 3, 100);
      initSprite(leftFrames, 80, 0, 4, 50);
      controller.setProgress(60);
      controller.setProgress(65);
      getCachedImage(84, 0);
      getCachedImage(85, 0);

      getCachedImage(81, 0);// bar ileft
      getCachedImage(82, 0);// bar imiddle
      getCachedImage(83, 0);// bar iright

      layoutElements();
   }

   /**
    * Collects HUD changes into dirtyFlags so drawHud repaints only the parts that changed. Bits 2
    * and 3 are the side bars, 4 the top timer, 6 the info area and 7 the bottom counter.
    */
   public static final void updateTick(final int deltaTime) {
      int oldp, newp;
      advanceFrame(frameOffsets, deltaTime);

      if (drawMode > 0) {
         oldp = leftFrames[6];
         advanceFrame(leftFrames, deltaTime);
         newp = leftFrames[6];
         if (leftFrames[8] != 0) {
            drawMode--;
            resetFrame(leftFrames);
            if (drawMode < 0) {
               drawMode = 0;
            }
            dirtyFlags |= 1 << 6;
         } else if (oldp != newp) {
            dirtyFlags |= 1 << 6;
         }
      }

      // Fill is computed in 10-bit fixed point, e.g. barValue 50 with barMax 100 gives (51200 /
      // 100 * 100) >> 10 = 50.
      oldp = ((barValue << 10) / 100 * barMax) >> 10;
      fadeTimer += deltaTime;

      int i, k, l;
      i = k = l = 0;
      short wfl = 0;

      i = (difficulty2 == 1) ? column : fogDensity;
      wfl = energy;
      k = cursorSprite.level;
      l = buttonSprite.level;

      if (rowSpacing != i) {
         rowSpacing = i;
         dirtyFlags |= 1 << 7; // BOTTOM
      }

      // Repaints the bottom each time timer bit pattern 0x300 is entered or left, which makes the
      // low-value warning blink about every 256 ms.
      if (barValue > 33 && (fadeTimer & 0x300) != 0x300 != ((fadeTimer - deltaTime & 0x300) != 0x300)) {
         dirtyFlags |= 1 << 7; // BOTTOM
      }

      if (barValue != wfl) {
         dirtyFlags |= 1 << 6;
         if ((barValue < 33) != (wfl < 33)) {
            dirtyFlags |= 1 << 7; // BOTTOM
         }

         barValue = wfl;
      }

      if (leftBound != k) {
         leftBound = (short) k;
         dirtyFlags |= 1 << 2; // LEFT
      }

      if (rightBound != l) {
         rightBound = (short) l;
         dirtyFlags |= 1 << 3; // RIGHT
      }

      // Rounds milliseconds to the nearest second, so 1499 gives 1 and 1500 gives 2.
      i = (bulletIndex + 500) / 1000;
      if (i != columnSpacing) {
         columnSpacing = i;
         dirtyFlags |= 1 << 4; // TOP
      }

      newp = ((barValue << 10) / 100 * barMax) >> 10;
      // A single crossing of a bar segment boundary starts exactly one effect; the earlier
      // boundary takes priority.
      if (oldp < flashColor && newp >= flashColor) {
         drawMode = 2;
         return;
      }

      if (oldp < zoomLevel && newp >= zoomLevel) {
         drawMode = 3;
         return;
      }

      if (newp >= barMax) {
         drawMode = 1;
      }
   }

   public static final void setSprites(final Sprite cursorSprite, final Sprite buttonSprite) {
      GameCanvas.cursorSprite = cursorSprite;
      GameCanvas.buttonSprite = buttonSprite;
   }

   public static Sprite playerSprite;
   public static byte playerState;
   public static short energy;
   public static byte leftKey, rightKey;
   public static final byte STYLE_A = 1;
   public static final byte STYLE_B = 2;
   public static int menuDepth;
   public static Sprite cursorSprite;
   public static Sprite buttonSprite;
   public static short leftBound, rightBound, topBound, bottomBound;
   public static int rowSpacing, columnSpacing;
   public static short[] xOffsets, yOffsets;
   // bits 0x1f mark the top bar, bits 0xe0 the bottom bar
   public static short dirtyFlags;
   public static int fadeTimer;
   public static boolean fullscreen;
   public static short brightness;
   public static short buttonHeight;
   public static short clipMask;
   public static int hueShift;
   public static short barWidth;
   public static short greenTint;
   public static short blueTint;
   public static short alphaLevel;
   public static short baseY;
   public static short barMax;
   public static short lineY;
   public static short flashDuration2;
   public static short flashColor, zoomLevel, barValue;
   public static byte drawMode;
   public static short[] leftFrames, frameOffsets;
   public static Image[] images;
   public static short[][] frameSets;
   public static short[][] spriteSets;

   public static final void markInfoDirty() {
      dirtyFlags |= 1 << 6;
   }

   public static final void markSideDirty(boolean isLeft) {
      if (isLeft) {
         dirtyFlags |= 1 << 2;
      } else {
         dirtyFlags |= 1 << 3;
      }
   }

   public static final void setFullscreen(final boolean fullscreen) {
      if (GameCanvas.fullscreen != fullscreen) {
         GameCanvas.fullscreen = fullscreen;
         dirtyFlags |= 1 << 4;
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
         if ((dirtyFlags & 0x1f) == 0x1f) {
            g.fillRect(0, 0, screenWidth, brightness);
         }
      }

      if (isBottom) {
         g.setColor(0);
      }
      if (isBottom && (dirtyFlags & 0xe0) == 0xe0) {
         g.fillRect(0, screenHeight - buttonHeight, screenWidth, buttonHeight);
      }

      g.setColor(0xb6d9f0);

      // TEXTS
      if ((dirtyFlags & 0x01) != 0) {
         g.drawString(cursorSprite.name, blueTint, 3, Graphics.TOP | Graphics.LEFT);
      }

      if ((dirtyFlags & 0x02) != 0) {
         g.drawString(buttonSprite.anim.name, barWidth + alphaLevel, 3, Graphics.TOP | Graphics.RIGHT);
      }

      if ((dirtyFlags & 0x04) != 0) {
         drawBar(g, cursorSprite.maxLevel, leftBound, blueTint, 18, true);
      }

      if ((dirtyFlags & 0x08) != 0) {
         drawBar(g, buttonSprite.maxLevel, rightBound, alphaLevel, 18, false);
      }

      if ((dirtyFlags & 0x40) != 0) {
         drawMessage(g);
      }

      g.setColor(0x3399ff);
      if ((dirtyFlags & 0x10) != 0) {
         int p = (28 - xOffsets[3]) + 3;
         if (isTop) {
            g.fillRect(greenTint, p, 4 * xOffsets[2], brightness - p);
         }
         if (fullscreen) {
            drawTime(xOffsets, g, greenTint, p, columnSpacing, 0, 0);
         }
      }

      g.setColor(0);
      if ((dirtyFlags & 0x80) != 0) {
         if (isBottom) {
            // Clears the counter area with an 11-pixel margin on the left before the digits are
            // drawn.
            g.fillRect(topBound - 11, bottomBound + (hueShift >> 10), (menuDepth + 11) + 1, yOffsets[3] + 10);
         }
         if (barValue < 33 || gameMode != 1) {
            drawNumber(yOffsets, g, topBound, bottomBound + (hueShift >> 10), rowSpacing, 7);
         } else {
            if ((fadeTimer & 0x300) != 0x300 && gameMode == 1) {
               g.setColor(0xb6d9f0);
               g.drawString(getString(156), screenWidth, bottomBound + (hueShift >> 10), 24);
            }
         }
      }

      dirtyFlags = 0;
   }

   public static final void resetHud() {
      fadeTimer = 0;
      fullscreen = true;
      rowSpacing = fogDensity;
      barValue = energy;
      hueShift = 0;
      leftBound = rightBound = 0;
   }

   /**
    * Must run after the offsets and images in resetState are loaded. The bar thresholds are the
    * end positions of the left, middle and right bar pieces, with the last one shortened by 3.
    */
   public static final void layoutElements() {
      int width = screenWidth;
      int height = screenHeight;
      int maxPadding = 6;
      int energyPadding = 4;
      int textWidth = xOffsets[2] * energyPadding;
      greenTint = (short) (textX - (textWidth >> 1));
      barWidth = (short) ((width - textWidth >> 1) - energyPadding);
      blueTint = 2;
      alphaLevel = (short) ((maxPadding + barWidth + textWidth) - 1);
      menuDepth = yOffsets[2] * 7;
      int textHeight = yOffsets[3];
      int pad = textHeight >> 2;
      topBound = (short) ((width - (menuDepth + pad)));
      bottomBound = (short) (height - (textHeight + pad) - 4);

      Image imageLeft = getCachedImage(81, 0);// bar ileft
      Image imageMiddle = getCachedImage(82, 0);// bar imiddle
      Image imageRight = getCachedImage(83, 0);// bar iright

      flashColor = (short) imageLeft.getWidth();
      zoomLevel = (short) (flashColor + imageMiddle.getWidth());
      barMax = (short) ((zoomLevel + imageRight.getWidth()) - 3);

      Image arrow_up = getCachedImage(84, 0);
      int offset_nudge = arrow_up.getHeight();
      lineY = (short) (bottomBound + (textHeight - offset_nudge));
      baseY = (short) (lineY + offset_nudge);
      flashDuration2 = (short) (offset_nudge / 3);

      // The clipped bottom height runs from the top of the bottom text to the screen edge, after
      // subtracting the frame and nudge offsets.
      clipMask = (short) (height - (baseY - (flashDuration2 + frameOffsets[3])));
      buttonHeight = clipMask;
      brightness = 33;

      hueShift = 0;
   }

}
