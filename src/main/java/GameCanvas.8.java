import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
	private GameEngine engine;

	public static int screenWidth;
	public static int screenHeight;

	public static int slotCount = 0x2;

	public static int bonus = 0x0;

	public static int bestTime2 = 0x0;

	public static int timer;

	public static String[] labels;

	public int[] timers = new int[0x3c];

	public static int lineHeight;

	public boolean animating2 = true;

	public int alignFlags = 0x14;

	public int count;

	public static int maxLives = 0x3;

	private static boolean loading;

	private static byte[][] resourceData;

	private static boolean loaded;

	private static Object resourceLock;

	private static boolean aborted;

	public static int cursorX;

	public static int cursorY;

	public static int cursorIndex;

	public static int clipLeft;

	public static int clipRight;

	public static int clipTop;

	public static int clipBottom;

	public static boolean drawingSprite;

	public static int phase;

	public static int hueShift;

	public static short barWidth;

	public static short baseY;

	public static short barMax;

	public static short lineY;

	public static short flashDuration2;

	public static short barValue;

	public static byte drawMode;

	public static short[] leftFrames;

	public static short[] frameOffsets;

	public static int barLength;

	public static int barThickness;

	public static int fillColor;

	public static int animationFrame;

	public static int animationSpeed;

	public static int animationLoop;

	public static short[] attackValues;

	public static Image flashImage;

	public static int flashY;

	public static int flashX;

	public static int flashTimer;

	public static int flashDuration;

	public static int bestScore;

	public static String argBuffer[];

	public static String buildLabel;

	public static String cheatCodes[];

	public static String debugCodes[];

	public static String buttonLabels2[];

	public static String languageNames[];

	public static byte langData[];

	public static int indexA;

	public static int helpCount;

	public static byte hintFlags[];

	public static String levelNames[];

	public static byte optionFlags[];

	public static String helpLabels[];

	public static byte helpFlags[];

	public static String infoLabels[];

	public static String gameOverText[];

	public static String saveFileName;

	public static String configFileName;

	public static String baseTitle;

	public static String pendingText;

	public static String dialogLines[];

	public static Hashtable cache2;

	public static int elapsedTicks;

	public static int animTime;

	public static int idleTime;

	public static short[] enemyX;

	public static short[] enemyY;

	public static short[] enemyVelX;

	public static short[] boxLayout;

	public static Image[] images;

	public static int frameWidth;

	public static int frameHeight;

	public static boolean firePressed;

	public static boolean fireHeld;

	public static short cooldown;

	public static short entryCount;

	public static byte activeSide;

	public static boolean moved;

	public static byte activeMode;

	public static int[][] entries;

	public static final int[] bodyState;

	public static int keyRepeat;

	public static String[] circuitNames;

	public static String[][] boxerTable;

	public static final void setBarColors(int fill, int highlight, int border, int background, int length, int thickness) {
		barLength = length;
		barThickness = thickness;
		fillColor = fill;
		animationFrame = highlight;
		animationSpeed = border;
		animationLoop = background;
	}

	public static final void drawBar(Graphics g, int max, int value, int x, int y, boolean fromLeft) {
		int fill = 0xff << 0x10 | 0xc2 << 8 | 0;

		setBarColors(fill, 0xff << 0x10 | 0x79 << 8 | 0, 0xcb << 0x10, 0x82 << 0x10, barWidth, 10);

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

		g.setColor(animationLoop);
		g.fillRect(x + 4, y + 2, barLength - 7, barThickness - 4);

		g.setColor(animationSpeed);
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

		g.setColor(animationFrame);
		g.fillRect(fillX, y + 2, fillWidth, 1);
	}

	public static final void drawTimerBar(Graphics g) {
		int originX = 0;
		int originY = 0;

		// Converts the percentage in barValue into pixels of barMax with the same 10-bit scaling;
		// values above 100 are clamped just below.
		short s = (short) ((barValue << 10) / 100 * barMax >> 10);

		if (s > barMax) {
			s = barMax;
		}

		Image m = getCachedImage(84, 0);

		Image mm2 = getCachedImage(85, 0);

		Image ml = getCachedImage(81, 0);

		Image ml3 = getCachedImage(82, 0);

		Image ml2 = getCachedImage(83, 0);

		int m1 = m.getWidth();

		int m1h = m.getHeight();

		// hueShift is in 10-bit fixed point, so shifting right by 10 gives whole pixels.
		short t = (short) (baseY + (hueShift >> 10));

		int mlw = ml.getWidth();

		int mlh = ml.getHeight();

		attackValues[0] = (short) (0 + mm2.getWidth());
		attackValues[1] = (short) (attackValues[0] + mlw);
		attackValues[2] = (short) (attackValues[1] + ml3.getWidth());

		// The sprite is drawn only once the fill has spilled past the first segment.
		if (s > mlw) {
			// The long cast keeps s shifted by 10 from overflowing before the division; the result
			// is clamped to flashDuration2. barMax equal to the first segment width would divide
			// by zero.
			int fs = (int) ((((long) s << 10) / (barMax - mlw)) * flashDuration2 >> 10);

			if (fs > flashDuration2) {
				fs = flashDuration2;
			}
			drawSprite2(frameOffsets, g, originX + m1 - frameOffsets[4], (t - frameOffsets[3]) - fs - originY);
		}

		int l = 0xcb << 8;
		g.setColor(0x5b00);
		g.fillRect(attackValues[0], t - (mlh - 2), mlw, mlh - 4);

		// The fill runs through three segments in order; each segment takes up to its own width
		// and the rest carries on to the next one.
		if (s > 0) {
			int fill = s;
			if (s > mlw) {
				fill = mlw;
			}
			g.setColor(l);
			g.fillRect(attackValues[0], t - (mlh - 2), fill, mlh - 4);
			s -= mlw;
		}
		int ml3w = ml3.getWidth();
		int ml3h = ml3.getHeight();
		g.setColor(0x5b00);
		g.fillRect(attackValues[1], t - (ml3h - 2), ml3w, ml3h - 4);

		if (s > 0) {
			int fill = s;
			if (s > ml3w) {
				fill = ml3w;
			}
			g.setColor(l);
			g.fillRect(attackValues[1], t - (ml3h - 2), fill, ml3h - 4);
			s -= ml3w;
		}
		// The last segment's fill stops three pixels short of the image width.
		int ml2w = ml2.getWidth() - 3;
		int ml2h = ml2.getHeight();

		g.setColor(0x5b00);
		g.fillRect(attackValues[2], t - (ml2h - 2), ml2w, ml2h - 4);
		if (s > 0) {
			int fill = s;
			if (s > ml2w) {
				fill = ml2w;
			}
			g.setColor(l);
			g.fillRect(attackValues[2], t - (ml2h - 2), fill, ml2h - 4);

		}

		// Segment images are drawn after the fills so their frames cover the green rectangles.
		g.drawImage(ml, attackValues[0], t - mlh, Graphics.TOP | Graphics.LEFT);

		g.drawImage(ml3, attackValues[1], t - ml3h, Graphics.TOP | Graphics.LEFT);

		g.drawImage(ml2, attackValues[2], t - ml2h, Graphics.TOP | Graphics.LEFT);

		short s5 = (short) (lineY + (hueShift >> 10));

		if (drawMode != 0) {
			drawSprite2(leftFrames, g, 0, s5 - 0);
		}

		else {
			g.drawImage(m, 0, s5 - 0, Graphics.TOP | Graphics.LEFT);

			g.drawImage(mm2, 0, (short) (s5 + m1h), Graphics.TOP | Graphics.LEFT);
		}
	}

	public static final void drawSprite(Sprite sprite, Graphics g2, int i, int j) {
		i += (sprite.posX >> 10) + sprite.offsetX;
		j += (sprite.posY >> 10);

		// drawingSprite is set only while this sprite's frames are drawn and is cleared afterwards
		// so later draws are not mirrored.
		drawingSprite = sprite.mirrored;

		drawSpriteFrames(sprite.frames, g2, i, j - 0);

		drawingSprite = false;
		sprite.dirty = false;
	}

	public static final void initFlashImage() {
		flashImage = getCachedImage(2, 0);
		flashTimer = 0x0;
		flashDuration = 0x0;
		bestScore = 0x2;
		// Both positions are halved after the addition or subtraction, since shift binds looser
		// than + and -.
		flashY = screenHeight - flashImage.getHeight() >> 1;
		flashX = screenWidth + flashImage.getWidth() >> 1;
	}

	public static final void releaseFlashImage() {
		flashImage = null;
	}

	public static final void setFlashDuration(int i) {
		flashDuration = i;
	}

	public static final void tickFlash(int i) {
		// bestScore acts as a count of calls to skip before the timer starts; initFlashImage sets
		// it to 2.
		if (bestScore > 0x0) {
			--bestScore;
			return;
		}
		flashTimer += i;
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
		boolean flag = false;
		int w = flashImage.getWidth();
		int h = flashImage.getHeight();
		int x = screenWidth - flashX;
		int y = screenHeight - h >> 1;

		// Phases by flashTimer: up to 1500 is a bouncing slide-in, up to 2250 is a clipped reveal
		// widening in three steps, and above 2250 the full image is shown.
		if (flashTimer > 0x8CA) {
			g.drawImage(flashImage, x, y, Graphics.TOP | Graphics.LEFT);

			if (flashTimer < 0xABE) {

				for (int i2 = 0; i2 < h; i2++) {
					g.drawLine(x, y - i2, x + w, y - i2);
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
			flag = true;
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
			flag = true;
			g.drawImage(flashImage, slideX, bounceY, Graphics.TOP | Graphics.LEFT);
		}
		if (flag) {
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
		if (GameEngine.menuVariant != 0) {
			vector.addElement(getString(0x13e));
			k++;
		}
		if (GameEngine.menuVariant != 0) {
			vector.addElement(getString(0x141));
		} else {
			vector.addElement(getString(0x8a));
		}
		vector.addElement(getString(0x8b));

		// indexA and helpCount store the positions in the finished menu list. k starts at 1 when
		// menuVariant is nonzero, which keeps both indexes correct.
		indexA = ++k;

		vector.addElement(getString(0x8d));

		helpCount = ++k;

		if (GameEngine.extraOption != 0) {
			vector.addElement(getString(0x133));
		}
		vector.addElement(getString(0x8e));

		vector.addElement(getString(0x8f));

		vector.addElement(getString(0x90));

		vector.addElement(getString(0x91));

		vector.addElement(getString(0xfa));

		buttonLabels2 = new String[vector.size()];
		for (int l = 0; l < buttonLabels2.length; l++) {
			buttonLabels2[l] = (String) vector.elementAt(l);
		}
		hintFlags = new byte[buttonLabels2.length];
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

		levelNames = (new String[]{
				getString(138), getString(139), getString(141)
		});

		optionFlags = (new byte[]{
				0, 2, 2
		});

		cheatCodes = (new String[]{
				getString(0x110), "unlock", "reset"
		});

		debugCodes = (new String[]{
				getString(0x10f), "unlock", "reset"
		});

		helpLabels = (new String[]{
				getString(0x10a), getString(0x109), getString(0x90), getString(0x8f), getString(0xfc)
		});

		helpFlags = (new byte[]{
				0, 0, 0, 0, 0
		});

		infoLabels = (new String[]{
				getString(0x104), getString(0x115)
		});

		gameOverText = (new String[]{
				getString(0x93), getString(0x92)
		});

		saveFileName = getString(0x7f);

		String footerLabels[] = {
				getString(0xff), getString(0x100)
		};

		configFileName = "";

		baseTitle = getString(0xe8);
		argBuffer[0] = (new StringBuffer()).append("").append(GameEngine.displayNumber).toString();
		dialogLines[239] = formatString(0xef, argBuffer);
		argBuffer[2] = null;
		argBuffer[1] = null;
		argBuffer[0] = null;
		pendingText = getString(0x119);
		cache2 = new Hashtable();
		// Keys go from 1 to 13 for circuits and from 1 to 20 for boxers. Each value is added to a
		// base index in the lookup methods.
		for (int k2 = 1; k2 < 14; k2++) {
			cache2.put((new StringBuffer()).append("CIRCUIT_NAME_").append(k2).toString(), new Integer(k2));
		}
		for (int i3 = 1; i3 < 21; i3++) {
			cache2.put((new StringBuffer()).append("BOXER_NAME_").append(i3).toString(), new Integer(i3));
		}
		if (GameEngine.translateNames) {
			resolveCircuitNames();
		}
	}

	public static final String findBoxerName(String name) {
		System.out.println((new StringBuffer()).append("CHECKING BOXER FOR: ").append(name).toString());
		String s;
		Integer integer;
		if ((integer = (Integer) cache2.get(name)) != null) {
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
			if ((integer = (Integer) cache2.get(s)) != null) {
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
			// configFileName is the fallback text here, so it must be set before any missing entry
			// is looked up.
			return configFileName;
		} else {
			return dialogLines[i];
		}
	}

	public static final String formatString(int i, String as[]) {
		String s = getString(i);
		for (int j = 0; j < as.length; j++) {
			// Each argument takes the place of the next "%U" in order. A placeholder with no
			// argument stays as it is; extra arguments are ignored. A null argument is appended as
			// "null".
			s = replaceFirst(s, "%U", as[j]);
		}

		return s;
	}

	public static final String replaceFirst(String s, String s2, String s3) {
		String s4 = s;
		int i;
		if ((i = s.indexOf(s2)) != -1) {
			s4 = (new StringBuffer()).append(s4.substring(0, i)).append(s3).append(s4.substring(i + s2.length())).toString();
		}
		return s4;
	}

	public static final byte[] createRecordBuffer(int h, int w) {
		// The layout is a 3-byte header, then h value bytes, then w records of 29 bytes each.
		// getRecordOffset reads h back from buf[1], so that byte must hold h.
		return new byte[3 + h + w * 29];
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

	public static final void resetState(int p) {
		idleTime = 0;

		animTime = 0;

		elapsedTicks = 0;

		entryCount = 0;

		cooldown = 0;

		activeSide = 0;

		fireHeld = false;

		initSprite(enemyY, 76, 0, 0x2, 150);

		initSprite(enemyX, 75, 0, 0x2, 100);

		loadSprites();

		attachImage(enemyVelX, images[0], true);

		attachImage(boxLayout, images[1], true);

		getCachedImage(86, 0);

		moved = false;

		for (int i = entries.length - 1; i > -1; i--) {
			int ai[];
			for (int j2 = (ai = entries[i]).length - 1; j2 > -1; j2--) {
				ai[j2] = 0;
			}
		}
	}

	public static final void updateState(int p, int q) {
		int l = p;

		if (cooldown > 0) {
			if (activeSide == 0) {
				handleSelect(p, q);
			} else if (activeSide == 1) {
				handleNavigate(p, q);
			}
		}
		advanceFrame(enemyY, p);

		// Between animTime 800 and 1400 the countdown is scaled by activeMode. Mode 1 uses 1.5x,
		// mode 2 uses 3.5x, and mode 2 also speeds up elapsed time by 1.5x.
		if (activeSide == 0 && animTime >= 800 && animTime <= 1400) {
			switch (activeMode) {
				case 1: {
					l = l * 1536 >> 10;
				}
				break;

				case 2: {
					l = l * 3584 >> 10;
				}
				break;
			}
			if (activeMode == 2) {
				p = p * 1536 >> 10;
			}
		}

		int l2 = animTime;

		animTime -= l;
		// A large step cannot jump over the 800 and 1400 boundaries; animTime stops on each one
		// for at least one update.
		if (l2 > 800 && animTime < 800) {
			animTime = 800;
		}
		if (l2 > 1400 && animTime < 1400) {
			animTime = 1400;
		}
		elapsedTicks += p;

		// When the countdown runs out, one cycle is complete. It restarts at 2200, clears fire
		// input and sets moved.
		if (animTime <= 0) {
			idleTime++;
			animTime = 2200;
			fireHeld = false;
			firePressed = false;
			moved = true;
		}

		for (int i = 0; i < entryCount; i++) {
			int ai[];
			int j3;
			int k3;
			// Bit 2 in entries[i][2] marks an entry as done. Bit 1 makes it age until it passes
			// 2000, after which it is marked done. Otherwise its phase follows elapsedTicks,
			// spread evenly among the cooldown slots.
			if ((k3 = ((j3 = (ai = entries[i])[2]) & 2) != 0 ? 1 : 0) == 0) {
				int i3;
				if ((i3 = (j3 & 1) != 0 ? 1 : 0) != 0) {
					ai[1] += p;
					if (ai[1] > 2000) {
						ai[2] |= 2;
					}
				} else if (cooldown > 0) {
					ai[0] = ((int) ((elapsedTicks << 1) % 6432)) + i * (6432 / (int) cooldown);
				}
			}
		}

		// bodyState holds groups of 8 ints. Index 6 is the age; once any group reaches 600,
		// keyRepeat is reset to zero, which ends the loop.
		for (int j = 0; j < keyRepeat; j += 8) {
			int i2;
			if ((i2 = bodyState[j + 6]) < 600) {
				updateSprite(bodyState, j, p);
			} else {
				keyRepeat = 0;
			}
		}
		if (cooldown < 0) {
			cooldown = 0;
		}
	}

	public static final void paintGameView(Graphics g) {
		if (elapsedTicks == 0) {
			return;
		}

		int left = clipLeft;
		int top = clipTop;
		int width = clipRight - left;

		int height = clipBottom - top;

		if (cooldown > 0 && idleTime <= 10) {
			// Centres a band of height frameWidth in the clip area; the gates are drawn before and
			// after the slide animation to set the layers.
			int bandY = top + (height - frameWidth >> 1);

			g.setColor(0xffaa00);
			g.setClip(left, bandY, width, frameWidth);
			g.fillRect(0, bandY, width, 1);
			g.fillRect(0, bandY + frameWidth - 1, width, 1);

			g.setColor(0x0676c2);
			g.fillRect(0, bandY + 1, width, frameWidth - 2);

			drawGates(g, true);

			if (moved) {
				drawSlideAnimation(g);
			}

			drawGates(g, false);

			if (activeSide == 0) {
				int markerX = left + (width - enemyX[4] >> 1);
				int markerY = top + frameHeight + (height - frameWidth >> 1) + enemyVelX[3];

				markerY += 0;

				if (activeMode < 2) {
					int frame = 0;

					// While the 800 to 1400 window is active, the marker blinks every 75 ticks.
					if (animTime >= 800 && animTime <= 1400 && animTime % 150 < 75) {
						frame = 1;
					}

					drawSpriteFrame(enemyX, g, frame, markerX, markerY);
				}
			}
		}

		if (cooldown > 0 && idleTime <= 10) {
			Image image = null;
			image = getCachedImage(86, 0);

			int w = image.getWidth();

			int h = image.getHeight() / 8;

			for (int i = 0; i < keyRepeat; i += 8) {
				int i2;

				if ((i2 = bodyState[i + 6]) < 600) {
					long px = bodyState[i + 0];
					long py = bodyState[i + 1];

					// Positions are in 10-bit fractions of the view. Example: px 512 with width
					// 200 is 100 pixels from the left.
					long sx = (px * width >> 10) + left;
					long sy = (py * frameWidth >> 10) + top + frameWidth;

					// The sheet holds 8 frames stacked vertically. The frame index moves forward
					// every 50 age ticks and is offset by the group number.
					drawRegion(g, image, 0, h * ((i / 8 + i2 / 50) % 8), w, h, 0, (int) sx - (w >> 1), (int) sy - (h >> 1), Graphics.TOP | Graphics.LEFT);

				} else {
					keyRepeat = 0;
				}
			}
		}
	}

}
