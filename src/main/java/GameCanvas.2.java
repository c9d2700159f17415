import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public int dirtyFlags = 14;
    private GameEngine engine;
    private volatile Thread thread = null;
    public boolean inputBlocked;
    public static boolean hidden;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerY;
    public static int centerX;
    public Font menuFont = null;
    public int mode = 0;
    public boolean active;
    public static String leftLabel;
    public static String rightLabel;
    public static int slotCount = 2;
    public static int[] slotValues = new int[slotCount];
    public static int counter = 0;
    public static int timer = 0;
    public static int previousMode;
    // three values per list item: start, velocity, acceleration
    public int[] itemAnim = new int[60];
    public static Image splashImage = null;
    private String[] titleLines;
    public static int fontHeight;
    public boolean boxMode = true;
    public int rowLimit = 20;
    public int listTop;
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
    public int selected;
    private int barSlide = 0;
    private Font barFont;
    private static Sound sound;
    private static Object[][] resourceCache;
    private static byte[][] resourceData;
    public static boolean suspended;
    public static Object keyLock;
    public static int gameState;
    public static int keysPressed;
    public static int keysHeld;
    public static int keysReleased;
    public static boolean stateFlag;
    public static boolean modeFlag;
    public static boolean inputFlag;
    public static boolean drawFlag;
    public static int tickValue;
    public static byte subState;
    public static boolean overlayShown;
    public static short clipMask;

    public final void paintScreen(Graphics g) {
	try {
	    if (menuFont == null)
		loadFonts(g);
	    if (mode == 2) {
		g.setClip(0, 0, screenWidth, screenHeight);
		paintBackground(g);
	    } else if (mode == 1) {
		paintMenu(g);
		return;
	    } else if (mode == 7) {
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
		    int i1 = (screenHeight + height >> 1) + 2;
		    g.drawImage(splashImage, centerX, i1 >> 1, 3);
		    g.setColor(0);
		    GameEngine.drawProgressBar(g, 10, i1, screenWidth - 20, 5,
			    GameEngine.loadProgress * (screenWidth - 20) / GameEngine.loadTotal,
			    GameEngine.loadProgress + "%");
		}
		// Dropping the splash once loading reaches 100 lets it be collected before play; it is
		// reloaded if this mode is shown again.
		if (GameEngine.loadProgress == 100)
		    splashImage = null;
		return;
	    } else if (mode == 4) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);

		if (splashImage == null)
		    splashImage = loadImage(2, 0);
		if (splashImage != null) {
		    splashImage.getWidth();
		    int height = splashImage.getHeight();
		    int i1 = (screenHeight + height >> 1) + 2;
		    g.drawImage(splashImage, centerX, i1 >> 1, 3);
		    GameEngine.drawProgressBar(g, 10, i1, screenWidth - 20, 5,
			    GameEngine.loadStep * (screenWidth - 20) / GameEngine.loadSteps, "");
		}
		return;
	    } else if (mode == 3) {
		paintGame(g);
	    } else if (mode == 6) {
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
	    if (engine.state == 24) {
		y = screenHeight - 18 - 0;
		if (barSlide > 20)
		    y += barSlide - 20;
		if (y <= screenHeight) {
		    barSlide++;
		    clipMask |= 0b11100000;
		}
	    }
	    if (y < screenHeight) {
		g.setClip(x1, y, x2, 18);

		Object bg = null;
		Object bg1 = null;

		String left = leftLabel;
		String right = rightLabel;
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
			    (y + 1) + (18 - fontHeight >> 1) + 1, 20);
		    g.setColor(0xFFFFFF);
		    g.drawString(left, x1 + 3,
			    (y + 1) + (18 - fontHeight >> 1), 20);
		}
		if (right != null) {
		    g.setFont(barFont);
		    g.setColor(0);
		    // Anchor 24 is TOP|RIGHT, so the right label is aligned to the right edge minus 3
		    // pixels.
		    g.drawString(right, x1 + x2 - 3 + 1,
			    (y + 1) + (18 - fontHeight >> 1) + 1, 24);
		    g.setColor(0xFFFFFF);
		    g.drawString(right, x1 + x2 - 3,
			    (y + 1) + (18 - fontHeight >> 1), 24);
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
	    if (!suspended && gameState != -1 && gameState != 20) {
		paintGame2(g);
	    } else {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
	    }
	} catch (Exception excep) {
	}
    }

    public final void reset2() {
	inputBlocked = false;
	gameState = -1;
	mode = 3;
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
	if (suspended)
	    return;
	// Sub-state 12 ignores all keys while in play mode.
	if (mode == 2 && (subState == 12))
	    return;
	// This must run before the checks below: it records '#', '*' and '1' in the key masks even
	// when the key is then ignored.
	final int key = getKeyCodeNo(code);
	if (GameEngine.inputLocked)
	    return;
	if (mode == 4) {
	    return;
	}

	if (mode == 7) {
	    return;
	}

	// Digits 0 and 2 to 9 are ignored entirely; '1' has already been turned into 0 by getKeyCodeNo
	// and reached bit 6 there.
	if ((key >= 50 && key <= 57) || key == 48) {// 0-9
	    return;
	}
	if (mode == 2) {// playing game

	    if (!inputBlocked) {
		synchronized (keyLock) {
		    int keyCode = key;
		    try {
			// getGameAction may throw for codes the device does not map; the raw code is then
			// used.
			final int keyCode2 = getGameAction(key);
			keyCode = keyCode2;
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
			final int t1 = 5;
			final int t2 = key - 48;
			keysPressed |= 1 << (t1 + t2);
			keysHeld |= 1 << (t1 + t2);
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
	} else if (mode == 3) {
	    handleKey(key);
	} else if (mode == 8) {
	    mode = previousMode;
	    resume();
	    handleFireKey();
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
	if (mode == 2) {// playing game
	    synchronized (keyLock) {
		final int key = getKeyCodeNo(code);
		int keyCode = key;
		try {
		    final int keyCode2 = getGameAction(key);
		    keyCode = keyCode2;
		} catch (final Exception keyCode2) {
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
		    final int t1 = 5;
		    final int t2 = key - 48;
		    keysReleased |= 1 << (t1 + t2);
		    keysHeld &= ~(1 << (t1 + t2));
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
	clearLabels();
	for (int i = 0; i < slotCount; i++) {
	    if (GameEngine.uniformValues) {
		slotValues[i] = 1;
	    } else {
		// Non-uniform slots get 35 divided by their position: 35, 17, 11, ...
		slotValues[i] = 35 / (i + 1);
	    }
	}

	if (GameEngine.options[0])
	    GameEngine.notifyEvent(131074);

	mode = 1;
    }

    public final void showLoading() {
	mode = 6;
	clearLabels();

	if (GameEngine.options[0])
	    GameEngine.notifyEvent(131073);
    }

    public final void paintMenu(final Graphics g) {
	if (mode == 1) {
	    // Main menu
	    g.setColor(0x01345F);
	    g.fillRect(0, 0, screenWidth, screenHeight);

	    if (GameEngine.titleImageId > -1)
		g.drawImage(getCachedImage(GameEngine.titleImageId, 0), centerX,
			centerY + 0, 3);
	    if (GameEngine.showPrompt) {
		g.setColor(16777215);
		g.drawString(getString(320), centerX, screenHeight * 3 / 4 + 0,
			17);
	    }

	    return;
	}
	// dirtyFlags bits: 8 redraws the top bar, 2 the full background, 4 the list box; all are
	// cleared after painting.
	if (!boxMode && (dirtyFlags & 8) != 0) {
	    // draw top bar
	    g.setColor(0x0676C2);
	    g.fillRect(0, 0, screenWidth, listTop);
	    if (GameEngine.current.state != 100
		    && GameEngine.current.state != -4) {
		int x1 = 0;
		Image img1 = null;
		if (GameEngine.headerImageId > -1) {
		    img1 = getCachedImage(GameEngine.headerImageId, 0);
		    x1 = img1.getWidth() >> 1;
		}
		int y1 = (listTop - 30 >> 1);
		g.setColor(0xFFAA00);
		g.fillRect(x1, y1, screenWidth - x1, 2);// line top
		g.fillRect(x1, y1 + 28, screenWidth - x1, 2);// line bottom

		// images scrolling along the bar
		if (GameEngine.scrollOffset > -1) {
		    for (int i = 0; i < 4; i++) {
			int imageId = 71 + i;
			int y2 = GameEngine.scrollOffset + i * 55;
			// Images cycle across a 220-pixel track spaced 55 apart, so the four fill the track
			// evenly.
			while (y2 > 220)
			    y2 -= 220;
			int x2 = screenWidth + 27 - y2;
			Image img2 = getCachedImage(imageId, 0);
			if (x2 > x1)
			    g.drawImage(img2, x2, y1 + 28, 0x21);
		    }
		}
		if (GameEngine.headerImageId > -1) {
		    g.drawImage(img1, 0, 0, 20);
		}
	    }
	}

	if ((dirtyFlags & 2) != 0) {
	    if (boxMode) {
		dirtyFlags |= 4;
		overlayShown = true;
		paintBackground(g);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		// Every second row is blacked out to dim the game view behind the box.
		for (int y = 1; y < screenHeight; y += 2) {
		    g.drawLine(0, y, screenWidth, y);
		}

	    } else {
		g.setColor(0x0676C2);
		g.fillRect(0, listTop, screenWidth, screenHeight - listTop);
	    }
	}

	if ((dirtyFlags & 4) != 0 && boxMode) {
	    // box background
	    g.setColor(0x01345F);
	    g.fillRect(0, listTop, boxWidth, boxHeight);
	    // orange lines above and below the box
	    g.setColor(0xFFAA00);
	    g.fillRect(0, listTop - 2, boxWidth, 2);
	    g.fillRect(0, listTop + boxHeight, boxWidth, 2);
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
	if (engine.state == 45) {
	    return;
	}
	if (mode == 1) // main menu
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
	    if (boxMode) {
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
	final int itemHeight = fontHeight + 3;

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
	    // item slides in from the right. itemAnim holds 20 items, so longer lists overflow it.
	    long width = screenWidth << 0xa;
	    int duration = 0;
	    for (int i = items.length - 1; i > -1; --i) {
		itemAnim[i * 3 + 2] = 0;
		long p = smallFont.stringWidth(items[i]) / 3;
		p += centerX;
		p <<= 0x14;
		final long velocity = p / width;
		itemAnim[i * 3 + 1] = (int) -width;
		itemAnim[i * 3 + 0] = (int) velocity;
	    }
	}
    }

    public final void setLayout(final boolean boxMode) {
	this.boxMode = boxMode;
	selected = 0;

	firstVisible = 0;
	if (itemFlags != null) {
	    // skip leading hidden items
	    while ((itemFlags[selected] & 2) != 0) {
		firstVisible = ++selected;
	    }
	}

	padding = 3;
	listTop = 3;
	boxWidth = screenWidth;
	if (boxMode) {
	    // The box covers the middle half of the screen: top at a quarter, height a half.
	    listTop = (screenHeight >> 2) - 0;
	    boxHeight = (screenHeight >> 1) + 0;
	} else {
	    if (GameEngine.headerImageId > -1) {
		listTop = getCachedImage(GameEngine.headerImageId, 0).getHeight() + 0;
	    } else {
		listTop = 30;
	    }
	    // In list layout the box fills from the header to just above the 18-pixel soft key bar.
	    boxHeight = screenHeight - listTop - 18;
	}
	dirtyFlags |= 2;
    }

    public final String getSelectedItem() {
	return items[selected];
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
	final int oldidx = selected;
	int firstidx = selected;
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
		if (firstidx == 0) {
		    firstidx = this.items.length;
		    if (this.items.length > pageSize) {
			firstVisible = this.items.length - pageSize;
		    }
		}
		do {
		    --firstidx;
		    if (firstidx <= 0) {
			break;
		    }
		} while (itemFlags != null && (itemFlags[firstidx] & 2) != 0);
		if (firstidx < 0 || itemFlags != null && (itemFlags[firstidx] & 2) != 0) {
		    firstidx = selected;
		} else {
		    selected = firstidx;
		}

		if (firstVisible > selected) {
		    firstVisible = selected;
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
		if (firstidx == ni - 1) {
		    firstidx = -1;
		    firstVisible = 0;
		}

		do {
		    firstidx++;
		} while (firstidx < ni - 1 && itemFlags != null
			&& (itemFlags[firstidx] & 2) != 0);
		if (firstidx >= ni || itemFlags != null && (itemFlags[firstidx] & 2) != 0) {
		    firstidx = -1;
		    do {
			firstidx++;
		    } while (firstidx < ni - 1 && itemFlags != null
			    && (itemFlags[firstidx] & 2) != 0);
		    firstVisible = 0;
		    selected = firstidx;
		} else {
		    selected = firstidx;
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
		    if (b <= selected) {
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
	if (oldidx != firstidx) {

	    if (itemAnim[oldidx * 3 + 0] > 0) {
		final long t1 = itemAnim[oldidx * 3 + 0];
		final long v = itemAnim[oldidx * 3 + 1];
		final long s = itemAnim[oldidx * 3 + 2];
		// Position of the old item's animation at its current time, using s = v*t + a*t*t/2 with t
		// in milliseconds; it is then reversed to slide back out.
		final long old = t1 * (t1 * s / 1000) / 2000 + (t1 * v / 1000);
		long duration = screenWidth << 0xa;
		if (old < 0) {
		    duration = -(screenWidth << 0xa);
		}
		final long velocity = (old << 0xa) / duration;
		itemAnim[oldidx * 3 + 1] = (int) duration;
		itemAnim[oldidx * 3 + 0] = (int) velocity;
		itemAnim[oldidx * 3 + 2] = 0;
	    }
	    // The newly selected item starts a 500 ms slide with strong deceleration.
	    itemAnim[firstidx * 3 + 0] = 500;
	    itemAnim[firstidx * 3 + 1] = screenWidth << 0xb;
	    itemAnim[firstidx * 3 + 2] = -((screenWidth << 0xb) << 2);
	    int flag = 2;
	    if (boxMode) {
		flag = 4;
	    }
	    dirtyFlags |= flag;
	}
	// Soft keys and fire go to onMenuKey, and the list is not repainted here.
	if (special != 0) {
	    GameCanvas.onMenuKey(key);
	    load = false;
	}
	return load;
    }

    public final void initMenu() {
	fontHeight = smallFont.getHeight() - 0;
	setLayout(false);
	barFont = smallFont;
	this.scrollUpImage = createImage(66);
	markResource(1, 66);
	scrollDownImage = createImage(67);
	markResource(1, 67);
    }

}
