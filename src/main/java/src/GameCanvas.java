import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends FullCanvas implements Runnable {
	private GameEngine engine;
	public static boolean started;
	public static int screenWidth;
	public static int screenHeight;
	public static int frame;
	public Font font = null;
	public boolean menuActive;
	public static String leftSoftKey;
	public static String rightSoftKey;
	public static int[][] points = new int[2][2];
	public static int slotCount = 2;
	public static int[] slots = new int[slotCount];
	public static int state = 0;
	public static int subState = 0;
	public static int ticks;
	public static String[] messages;
	// three values per menu item: elapsed time, velocity, acceleration
	public int[] itemMotion = new int[60];
	public static Image backgroundImage = null;
	private String[] titleLines;
	public static int lineHeight;
	public boolean menuFramed = true;
	public int menuFlags = 20;
	public int menuY;
	private int menuX;
	private int menuWidth;
	private int menuHeight;
	private int titleHeight;
	public static int maxMenuItems = 3;
	public static int maxTextLines = 3;
	public static final Font smallFont = Font.getFont(0, 0, 8);
	private Image arrowUp;
	private Image arrowDown;
	private String[] menuItems;
	public byte[] itemFlags;
	private byte hiddenCount;
	private int scrollOffset;
	public int selectedItem;
	private int softKeyTimer = 0;
	private static Random random = null;
	private static byte[] pngData;
	private static int pngOffset;
	public static int[] crcTable;
	private static Hashtable sounds;
	private static Sound currentSound;
	private static boolean soundEnabled;
	private static Object[][] resources;
	private static int[] resourceCounts;
	private static byte[] resourceFlags;
	private static byte[][] resourceBuffers;
	private static InputStream resourceStream;
	private static DataInputStream resourceDataStream;
	private static boolean loadingBatch;
	private static int[] resourceOffsets;
	private static int loadedCount;
	private static Object pauseLock;
	private static boolean loadingPaused;
	private static GameEngine owner;
	private static Class ownerClass;
	public static int mode;
	public static final int[] defaultSizes;
	public static final byte[] defaultFlags;
	public static int status;

	private void drawMenu(Graphics graphics) {
		graphics.setFont(smallFont);
		graphics.setClip(this.menuX, this.menuY, menuWidth, menuHeight);
		int y = this.menuY;
		int start = this.scrollOffset;
		int left = this.menuX;
		if (menuFramed) {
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
		int remaining = menuItems.length - hiddenCount;
		int availableHeight = menuHeight - (itemY - this.menuY);
		if (isInputReady()) {
			int visibleItems = remaining;
			if (menuItems.length > maxMenuItems) {
				visibleItems = maxMenuItems;
				availableHeight -= arrowUp.getHeight() + 1;
			}
			if (menuItems.length > maxMenuItems) {
				graphics.drawImage(arrowUp, screenWidth >> 1, this.menuY + menuHeight - 1, 40);
			}
			graphics.setColor(11983344);
			int itemIndex = this.scrollOffset;
			int x = screenWidth >> 2;
			if ((menuFlags & 2) == 2) {
				int space = availableHeight;
				if (menuItems.length > maxMenuItems) {
					space -= arrowDown.getHeight() + 1;
				}
				// Centres the visible rows vertically in the space that is left.
				itemY += space - visibleItems * rowHeight >> 1;
			}
			for (int i = 0; i < maxMenuItems && itemIndex + i <= menuItems.length - 1; i++) {
				boolean disabled = false;
				if (itemFlags != null) {
					if ((itemFlags[itemIndex + i] & 2) != 0) {
						// skip hidden items
						for (; itemIndex + i < menuItems.length && (itemFlags[itemIndex + i] & 2) != 0; itemIndex++) {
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
				long time = itemMotion[(itemIndex + i) * 3 + 0];
				if ((menuFlags & 1) == 1) {
					x = screenWidth - smallFont.stringWidth(menuItems[itemIndex + i]) >> 1;
				}
				if (itemIndex + i == selectedItem) {
					int cursorX = x - 2;
					if ((menuFlags & 4) == 4) {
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
					if ((velocity = itemMotion[(itemIndex + i) * 3 + 1]) > 0L && (elapsed = time - 250L) > 0L) {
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
					long velocity = itemMotion[(itemIndex + i) * 3 + 1];
					// Offset = a*t*t/2000 + v*t/1000, with t in ms.
					x += (int) ((time * (time * itemMotion[(itemIndex + i) * 3 + 2] / 1000L) / 2000L) + time * velocity / 1000L >> 10);
				}
				if (GameEngine.gameMode != 0 && GameEngine.session.state == 1 && menuItems[itemIndex + i].equals(getString(307))) {
					graphics.setColor(56576);
				}

				graphics.drawString(menuItems[itemIndex + i], x, itemY + 0, 20);
				itemY += lineHeight + 3;
			}

			graphics.setClip(0, this.menuY + 0, menuWidth, menuHeight);
			if (menuItems.length > maxMenuItems) {
				graphics.drawImage(arrowDown, screenWidth >> 1, this.menuY + menuHeight - 1, 36);
			}
			return;
		}
		int end;
		if ((end = menuItems.length) > maxTextLines + start) {
			end = maxTextLines + start;
		}
		int shownLines = menuItems.length;

		if (shownLines > maxTextLines) {
			shownLines = maxTextLines;
		}
		if ((menuFlags & 2) == 2) {
			int space = availableHeight;
			if (remaining > maxMenuItems) {
				space -= arrowDown.getHeight() + 1;
			}
			itemY += space - shownLines * rowHeight >> 1;
		}
		graphics.setColor(11983344);
		int i = start;
		while (i < end) {
			int x = left;
			int anchor = 20;
			if ((menuFlags & 1) == 1) {
				anchor = 17;
				x = (screenWidth >> 1) - 0;
			}
			graphics.drawString(menuItems[i], x, itemY, anchor);
			i++;
			itemY += rowHeight;
		}

		if (menuItems.length > maxTextLines) {
			if (start > 0) {
				graphics.drawImage(arrowUp, screenWidth >> 1, this.menuY + menuHeight - 1, 40);
			}

			if (end < menuItems.length) {
				graphics.drawImage(arrowDown, screenWidth >> 1, this.menuY + menuHeight - 1, 36);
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
		leftSoftKey = "";
		rightSoftKey = "";
	}

	public final void setSoftKeys(String[] labels) {
		softKeyTimer = 0;
		// When swapSoftKeys is set, the left and right labels trade places.
		if (GameEngine.swapSoftKeys) {
			leftSoftKey = labels[1];
			rightSoftKey = labels[0];
			return;
		}
		leftSoftKey = labels[0];
		rightSoftKey = labels[1];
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
		try {
			RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
			byte[] blankRecord = { 0 };
			while (recordStore.getNumRecords() < i) {
				recordStore.addRecord(blankRecord, 0, blankRecord.length);
			}
			recordStore.setRecord(i, bytes, 0, bytes.length);
			recordStore.closeRecordStore();
		} catch (Exception ex) {
			saved = false;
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
		int tempv34 = angle;
		boolean bv0 = false;
		boolean bv1 = false;
		// sin(-x) = -sin(x), so the sign is set aside here and applied again at the end.
		if (tempv34 < 0) {
			tempv34 = -tempv34;
			bv1 = true;
		}
		if (tempv34 >= 360) {
			tempv34 %= 360;
		}
		if (tempv34 > 180) {
			tempv34 = 360 - tempv34;
			bv0 = true;
		}
		if (tempv34 > 90 && tempv34 <= 180) {
			tempv34 = 180 - tempv34;
		}
		int tempv1;
		// Multiplying by 90 and dividing by 90 gives the angle back unchanged, so it indexes the
		// table directly.
		if ((tempv1 = (tempv34 * 90) / 90) < 90) {
			tempv34 = toUnsigned(numbersLookup[tempv1]);
		} else {
			tempv34 = 256;
		}
		if (bv0) {
			tempv34 *= -1;
		}
		if (bv1) {
			tempv34 *= -1;
		}
		return tempv34 << 2;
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
		Sound sound1 = new Sound(getResourceBytes(audioResId, soundNumber), 1);
		return sound1;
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
			currentSound = sound;
		}
	}

	public static final void stopSound() {
		if (currentSound != null) {
			currentSound.stop();
		}
	}

	public static final boolean releaseSound(int id) {
		Integer key = new Integer(id);
		boolean freed = removeSound(key);
		return freed;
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
		resourceCounts = defaultSizes;
		resourceFlags = defaultFlags;
		int resCount = resourceCounts.length;
		int recordCount = 0;
		resources = new Object[resCount][];
		resourceOffsets = new int[resCount];
		// Type 0 is left unused. The offsets accumulate, so for counts {x, 3, 0, 2} they come out
		// as 0, 3, 3, and the total is 5.
		for (int i = 1; i < resCount; i++) {
			int count;

			if ((count = resourceCounts[i]) > 0) {
				resources[i] = new Object[count];
			}
			resourceOffsets[i] = recordCount;
			recordCount += count;
		}
		// slot 0 holds the total number of resources
		resourceOffsets[0] = recordCount;
	}

	private static int loadAllResources() throws IOException, RecordStoreException {
		try {
			int progress = 0;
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
					if ((resourceOptions = resourceFlags[progress + resourceNumber]) == 0 || (resourceOptions & 8) != 0) {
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
				progress += resourceTotal;
			}
		} finally {
			// The shared stream is closed even if loading throws.
			closeResourceStream(null);
		}
		return 0;
	}

	/**
	 * Polls every 100 ms. The lock is held only while the flag is checked, so code that sets
	 * loadingPaused is never blocked by the sleep.
	 */
	private static void waitWhilePaused() {
		do {
			synchronized (pauseLock) {
				if (!loadingPaused)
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
		resourceDataStream = null;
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
			GameEngine.updateProgress(i, length);
		}
		return array;
	}
}
