import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

	private GameEngine engine;


	public static int screenWidth;
	public static int screenHeight;
	public static int screenCenterX;

	public Font font = null;

	public int focusIndex = 0;


	public static int[][] colorGrid = new int[2][2];

	public static int bonus = 0;
	public static int bestTime2 = 0;

	public static int timer;
	public int[] timers = new int[60];


	public static Image logo = null;

	public static int lineHeight;

	public int alignFlags = 20;

	public static int maxLives = 3;

	public static final Font defaultFont =  Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);


	private byte pendingFlag;

	public static int[] crcTable;

	public static byte stateCode;
	public static short pendingCode;
	public static int[][] regions;
	public static long lastTime;

	public static int boundsLeft;
	public static int boundsRight;
	public static int boundsTop;
	public static int boundsBottom;

	public static int clipLeft;
	public static int clipRight;
	public static int clipTop;
	public static int clipBottom;

	public static int clipLeft2;
	public static int clipRight2;
	public static int clipTop2;
	public static int clipBottom2;

	public static int cameraX;
	public static int cameraY;

	public static byte partsPerCircuit;
	public static byte loadedTracks;
	public static Sprite currentSprite;
	public static short checkpointX;
	public static short trackIndex;
	public static byte difficulty2;
	public static Sprite cursorSprite;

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
	public static byte[] keyCodes;
	public static int[] bodyState;
	public static int keyRepeat;

	public static String[] circuitNames;
	public static short[][] circuitData;
	public static String[][] boxerTable;
	public static byte[][][] circuitBytes;

	public static byte lapPhase;
	public static short posX;
	public static short posY;
	public static short curX;
	public static short curY;
	public static short originX;
	public static short originY;
	public static short velX;
	public static short velY;
	public static int elapsed;
	public static boolean dirty;

	public static short[] frameData;
	public static short[][] cache3;
	public static short[][] spriteSets;
	public static short[] cacheInfo;
	public static int[] charMap;
	public static int comboIndex;


	public static final void drawGates (Graphics g, boolean drawBehind) {
		int gx = clipLeft;
		int gy = clipTop;
		int availW = clipRight - gx;
		int availH = clipBottom - gy;

		gx += (availW - enemyY[4] >> 1);
		gy += frameHeight + (availH - frameWidth + enemyVelX[3] >> 1);

		int halfGateW = enemyY[3] >> 1;
		gy -= halfGateW;

		for (int i = 0; i < entryCount; i++) {
			int[] sc = entries[i];
			if ((sc[2] & 2) != 0) {
				continue;
			}
			int a = radToDeg(sc[0]);
			int x  = sin(a) * enemyVelX[2] << 1 >> 10;
			int y  = -(cos(a) * (enemyVelX[3] - (halfGateW << 1)) >> 11);
			// Bit 1 marks a gate that has been hit; bit 2 ones are skipped entirely.
			if (((sc[2] & 1) != 0)) {
				x -= sc[1] >> 2;
			}

			// gates with a negative y lie behind, the others in front
			if ((y < 0) && drawBehind || (y >= 0) && !drawBehind) {
				drawSprite2(enemyY, g, gx + x, gy + y);
			}
		}
	}


	public static final void beginRound (byte player) {
		resetState();

		activeSide = player;
		activeMode = 0;
		if (difficulty2 == 0 && trackIndex < loadedTracks) {
			switch (trackIndex) {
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

		frameWidth = enemyVelX[3];
		// One quarter of frameWidth, rounded up.
		frameHeight = frameWidth + 3 >> 2;


		Animation anim = currentSprite.anim;
		if (activeSide == 0) {
			// The side-0 cursor frame is 1-based, so frame 0 would index -1.
			cooldown = (short) anim.frameSpans[cursorSprite.frame - 1];
			if (activeMode < 2) {
				frameWidth += enemyX[3];
			}
		} else {
			cooldown = (short) anim.frameTable[currentSprite.frame - 1][0];
		}
		entryCount = cooldown;
		frameWidth += (frameHeight << 1);

		keyRepeat = 0;

	}

	public static final void resetState() {
		animTime = 0;
		idleTime = 0;
		moved = false;
		activeSide = 4;
		elapsedTicks = 0;
		cooldown = 0;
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
		int a = idleTime ;
		int b = (idleTime - entryCount);

		// 400 - a*a falls from 400 at a = 0 to 1 at a = 19, so with a divisor of 399 a goes from
		// about 1026 down to 2; a past 20 goes negative.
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

		int bw = enemyVelX[2];

		if (idleTime == 10) {
			x = screenCenterX - bw;
		} else {
			x = w - bw >> 1;
		}
		y += frameHeight + (h - frameWidth >> 1);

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
		drawSlideSprite(enemyVelX, g, images[0], -slide + x, y + 0, idleTime);
		drawSlideSprite(boxLayout, g, images[1],  slide + x, y + 0, idleTime);

	}


	public static final void handleSelect (int type, int input) {

		if ((input & 0x410) != 0) {
			// A press only counts inside the 800..1500 ms window, and only once per hold because
			// fireHeld is latched.
			if ((!fireHeld) && (animTime >= 800) && (animTime <= 1500)) {
				cooldown--;
				// cooldown is a count of remaining entries, so decrementing first gives the index
				// of the next one; if it reaches 0 and another hit arrives, the index becomes -1.
				entries[cooldown][2] |= 1;
				resetSprites();
				moved = false;
			}
			fireHeld = true;
		}
	}

	public static final void handleNavigate (int type, int input) {
		if (((checkpointX & 0x10) == 0) && ((input & 0x410) != 0)) {
			if ((!firePressed) && (animTime >= 800) && (animTime <= 1400)) {

				Sprite.setSpriteMode(cursorSprite, (byte) 2);
				setFlagged(true);
			}
			firePressed = true;
		}
		// The random counter-hit is rolled at most once, between 1000 and 1200 ms, and it also
		// sets fireHeld.
		if ((animTime >= 1000) && (animTime <= 1200) && (!fireHeld)) {
			Animation anim = currentSprite.anim;
			int animFrame = currentSprite.frame - 1;
			// frameTable rows beyond index 5 are not used for the hit chance.
			if (animFrame > 5) {
				animFrame = 5;
			}
			// The chance is frameTable[f][1] * 10 per mille, which means frameTable[f][1] percent.
			if (nextRandom(1000) < 10 * anim.frameTable[animFrame][1]) {
				cooldown--;
				entries[cooldown][2] |= 1;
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
							// and rowPos runs across the whole row's bytes in order.
							for (int k = i; k < imgWidth; k += 2) {
								tempData[rowPos++] = 0;
							}
							// Steps over the next row's filter-type byte; the loop above has
							// already walked across the pixel bytes it wrote.
							rowPos++;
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


	public static final void resetSprites () {
		// Each body uses 8 ints in bodyState; the first keyCodes[idleTime] bodies are respawned
		// and the rest are parked with slot 6 set to 0x0fffffff.
		keyRepeat = keyCodes[idleTime] * 8;
		for (int i = bodyState.length - 8; i > -1; i -= 8) {
			if (i < keyRepeat) {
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


	public static final int findCircuitPart (int grid, boolean circ) {

		int ci = -1;
		int ar = 0;
		// Walks the circuits, subtracting each one's part count ((length - 2) / 4), until the
		// remainder fits inside one circuit; e.g. counts 3 and 4 with grid 5 give circuit 1, part
		// 2.
		int cir = grid % partsPerCircuit;
		while (cir >= ar) {
			cir -= ar;
			// The first pass has ar = 0, so the loop always enters circuit 0 before subtracting
			// anything.
			ar = (circuitData[++ci].length - 2) / 4;
		}
		if (circ) {
			return ci;
		}
		return cir;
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
			int j = dis.readByte();
			circuitNames[i] = readString(dis);
			System.out.print("IDX: " + i + " - Name: " + circuitNames[i]);
			// Layout: [0] type, [1] locking circuit index, then 4 shorts per part.
			short[] scs = circuitData[i] = new short[2 + j * 4];
			String[] str = boxerTable[i] = new String[j * 3];
			circuitBytes[i] = new byte[j][];
			scs[0] = (short) dis.readByte();
			System.out.print(" (" + getTypeName(scs[0]) + ")");
			scs[1] = (short) dis.readByte();
			System.out.println(" - Locked by IDX = " + scs[1]);
			int cur = 2, str_cur = 0;

			for (int k = 0; k < j; k++) {

				str[str_cur + 0] = readString(dis);
				str[str_cur + 1] = readString(dis);
				str[str_cur + 2] = readString(dis);
				scs[cur + 0] = (short) dis.readByte();
				// The stream order is byte, byte, int, byte, but they are stored at offsets 0, 2,
				// 1, 3.
				scs[cur + 2] = (short) dis.readByte();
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


	public static final void resetPhysics () {
		velY    = 0;
		velX    = 0;
		originY = 0;
		originX = 0;
		curY    = 0;
		curX    = 0;
		posY    = 0;
		posX    = 0;
		lapPhase = 1;
	}


	public static final void updatePhysics (int v) {
		short z = posX;
		short h = posY;
		elapsed += v;
		moveTowardTarget(v);
		if (lapPhase == 2) {
			updateTarget();
		}
		posX = (short) -curX;
		posY = curY;
		if (posX != z || posY != h) {
			dirty = true;
		}
	}


	public static final void setPhase (byte p) {
		lapPhase = p;
		elapsed = 0;
		velX    = 0;
		velY    = 0;
	}


	public static final void setTarget (int x, int y) {
		// In phase 0 targets are ignored.
		if (lapPhase == 0) {
			return;
		}
		originX = (short) x;
		originY = (short) y;
	}


	public static final void snapToTarget (int x, int y) {
		originX = curX = (short) x;
		originY = curY = (short) y;
		posX = curX = (short) -x;
		posY = curY;
		// posX was just set to -x, so this is true whenever x is non-zero or the short casts
		// changed the value.
		if (posX != x || posY != y) {
			dirty = true;
		}
	}


	public static final void moveTowardTarget (int v) {
		if (v == 0) {
			return;
		}
		int dX = originX - curX;
		int dY = originY - curY;
		// Besides the proportional step of dX*v/400, there is a fixed step of v/4 so the movement
		// finishes; the clamps stop it overshooting the origin.
		int friction = v >> 2;

		if (dX != 0) {
			curX += (dX * v) / 400;
			if (dX < 0) {
				curX -= friction;
				if (curX < originX) {
					curX = originX;
				}
			} else if (dX > 0) {
				curX += friction;
				if (curX > originX) {
					curX = originX;
				}
			}
			dirty = true;
		}

		if (dY != 0) {
			curY += (dY * v) / 400;
			if (dY < 0) {
				curY -= friction;
				if (curY < originY) {
					curY = originY;
				}
			} else if (dY > 0) {
				curY += friction;
				if (curY > originY) {
					curY = originY;
				}
			}
			dirty = true;
		}
	}


	public static final void updateTarget() {
		// After 300 ms of shaking it returns to phase 1 and aims back at 0,0.
		if (elapsed >= 300) {

			setPhase((byte) 1);
			setTarget(0, 0);
			return;
		} else if ((curX != originX) || (curY != originY)) {
			return;
		}


		// random offsets shrink over time and alternate in sign
		int m = 30 - elapsed / 10;
		int vx = (short) nextRandom(m);
		if (velX > 0) {
			vx = -vx;
		}
		velX = (short) vx;
		int vy = nextRandom(m);
		if (velY > 0) {
			vy = -vy;
		}
		velY = (short) vy;
		// Keeps the vertical offset from pushing curY below zero.
		if (velY < -curY) {
			velY = (short) -curY;
		}
		setTarget(originX + velX, originY + velY);
		dirty = true;
	}


	public static final void setDifficulty(int pref) {
		comboIndex = pref;
	}


	public static final int adjustCharacter(int ch, int index) {
		if ((comboIndex > 0) && (ch >= 32) && (ch < 36)) {
			// Only the four codes 32..35 are remapped, and index must be at least 1.
			ch += charMap[index - 1] - 32;
		}
		return ch;
	}


	public static final void loadResources() {
		// Each cache entry holds 3 shorts: start position in cache3, count, and reference count.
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
				cache3[j + pos] = null;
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
			frameData[j + ANIMFRAME_IMGIDX]     = (short) dataInput.readShort();
			frameData[j + ANIMFRAME_SPRITEIDX]  = (short) dataInput.readByte();
			frameData[j + ANIMFRAME_CACHEIDX]   = (short) dataInput.readByte();
			frameData[j + ANIMFRAME_POINTS]     = (short) dataInput.readShort();
			frameData[j + ANIMFRAME_OFFSETX]    = (short) dataInput.readShort();
			frameData[j + ANIMFRAME_OFFSETY]    = (short) dataInput.readShort();
			frameData[j + ANIMFRAME_BOX_OFFSETY]= (short) dataInput.readShort();
		}
	}


	public static final short[] readEntry(DataInputStream dis) throws IOException {
		short size = (short) (dis.readByte());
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


		cache3 = new short[k][];
		for (int i = 0; i < bank_size; i++) {
			cache3[i] = readEntry(dis);
		}
		for (int i = bank_size; i < k; i++) {
			cache3[i] = null;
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
		cacheInfo[entryId * CACHE_ENTRY_SIZE + 0] = (short) dis.readShort();
		cacheInfo[entryId * CACHE_ENTRY_SIZE + 1] = (short) dis.readShort();
	}


	public static final void readCacheData(int entryId, DataInputStream dis) throws IOException {
		short pos = cacheInfo[entryId * CACHE_ENTRY_SIZE + 0];
		short cnt = cacheInfo[entryId * CACHE_ENTRY_SIZE + 1];
		for (int i = 0; i < cnt; i++) {
			cache3[i + pos] = readEntry(dis);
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



	public static final void drawSprite2(short[] ss, Graphics g, int x, int y) {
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

}
