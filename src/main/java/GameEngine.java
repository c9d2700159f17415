/*
 * Handles the game's lifecycle, settings, save records and menu screens, all on one shared
 * GameCanvas. At startup, JAD attributes are read into static settings, and the demo launch
 * counter is updated. initGame then creates the canvas, checks or rebuilds the "s.dat" save store,
 * and starts a thread that runs GameCanvas.runLoop. Key presses arrive through handleKey, which
 * turns the soft keys into confirm or back and picks a next state. setState builds that state's
 * title, message or list and its soft-key labels, and records previousState. Most settings are
 * statics shared with GameCanvas, and app must be assigned before any property is read.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Implements Runnable so that initGame can start a thread on app whose run hands control to
 * GameCanvas.runLoop; commandAction is empty, so input reaches this class through handleKey.
 */
public class GameEngine extends MIDlet implements CommandListener, Runnable {
	/**
	 * Input lock: while it is true handleKey ignores every key. Set with transitionEndTime when
	 * state 24 moves to 25 (500 ms ahead) and by GameCanvas (end of a game, a status message);
	 * the canvas loop clears it once transitionEndTime has passed, and setState(87) clears it too.
	 */
	public static boolean inTransition = false;
	/**
	 * Time after which the canvas loop clears inTransition.
	 */
	public static long transitionEndTime = -1;
	public static Display display;
	public static boolean soundEnabled = false;
	/**
	 * Default pause; readAppProperties replaces it with Tick-Based-Pause-MS only when that value
	 * is above 200.
	 */
	public static int tickPauseMs = 2000;
	public static int maxTicks = 100;
	/**
	 * True only when JAD_SK_PLACEMENT parses to exactly 1; handleKey then swaps which of the -6
	 * and -7 keys means confirm and which means back.
	 */
	public static boolean jadSkPlacement = false;
	/**
	 * Starts at -4, and handleKey ignores keys while the state is -3 or -4. mapCommandToState and
	 * the result screens also use -4 to mean "no new state, already handled".
	 */
	public int screenState = -4;
	/**
	 * Target of the back key; setState stores the old state here when the state changes, but many
	 * of its cases then overwrite it with a fixed parent state.
	 */
	private int previousState;
	public static GameEngine app;
	public static GameCanvas gameView;
	public static Sprite activeOverlay = null;
	public static String appVersion;
	public static boolean effectsBlocked = false;
	/**
	 * Nonzero enables the demo; mode 2 also needs a demo URL, otherwise readAppProperties lowers
	 * it to 1.
	 */
	public static int demoMode;
	public static boolean demoActive = false;
	public static boolean demoExpired = false;
	public static long pageStartTime = -1;
	/**
	 * Demo length in milliseconds, or -1 when ms-demoDuration is absent, in which case
	 * demoLevelCount is used instead.
	 */
	public static long demoDurationMs = -1;
	/**
	 * Upper bound on launches checked in startApp against bumpDemoCount; 0 turns the check off.
	 */
	public static int demoTimeLimit = 0;
	public static int demoLevelCount = -1;
	public static String demoUrl;
	public static int upSellMode;
	public static String upSellUrl;
	public static boolean cheatsEnabled = false;
	public static boolean bypassIntro = false;
	public static boolean stringsLoaded = false;
	public static boolean multiLang;
	public static boolean launchPending = true;
	public static int languageIndex;
	/**
	 * The three language arrays run in parallel: selectLanguage reads the file, title image id and
	 * header image id from the same languageIndex.
	 */
	public static final String[] languageFiles = {"lang.dat", "ru.dat", "it.dat"};
	public static final int[] languageTitleImageIds = {92, 94, 96};
	public static final int[] languageHeaderImageIds = {93, 95, 97};
	/**
	 * Set by mapCommandToState; in states 20, 21 and 22 it decides between changeState(0,
	 * selectedIndex) and changeState(1, -1).
	 */
	private boolean modeZeroSelected = true;
	public static int headerScrollOffset = 27;
	public static int titleImageId = -1;
	public static int headerImageId = -1;
	public String primaryText;
	public String[] menuItems;
	public String secondaryText;
	public String titleText;
	/**
	 * Has one entry, or three when cheats are enabled. Index 0 is the sound flag. The entries are
	 * saved one boolean each in record 3 of "s.dat", so the length on load must match the length
	 * on save.
	 */
	public static boolean[] optionFlags;
	private String persistedTag;
	/**
	 * slotNames and slotScores each hold 36 entries and are saved together as record 2, along with
	 * persistedTag.
	 */
	private String[] slotNames;
	private int[] slotScores;
	public static int progressTotal = 1;
	public static int progressValue;
	public static int progressLimit = 100;
	public static int loadProgress = 0;
	/**
	 * Counts updateProgress calls so that the screen is repainted only on every tenth call.
	 */
	public static int progressCallCount = 0;

	/**
	 * The Font lookups have their results discarded. app is assigned before readAppProperties
	 * because readProperty calls getAppProperty through app.
	 */
	public GameEngine() {
		Font.getDefaultFont();
		Font.getFont(64, 1, 16);
		Font.getFont(64, 1, 8);
		app = this;
		readAppProperties();
	}

	/**
	 * A null display means this is the first launch, so the full setup runs once. Later resumes
	 * only unlock the screen, and only while the menu has not been launched yet.
	 */
	public final void startApp() {
		if (display == null) {
			// Every launch of an active time-limited demo bumps the stored counter. Example: with
			// a limit of 3, the fourth launch returns 4 and sets demoExpired.
			if (demoActive && demoTimeLimit > 0) {
				if (bumpDemoCount() > demoTimeLimit) {
					demoExpired = true;
				}
			}
			appVersion = readProperty("MIDlet-Version");
			loadResource("lang.dat");
			String value;
			// The Russian entry is relabelled only when multiLang is on and ms-russianLang is
			// "true", in any case. Its name comes from string 335, and its langData entry is set
			// to 0.
			if (multiLang && ((value = readProperty("ms-russianLang")) == null ? 0 : value.toLowerCase().equals("true") ? 1 : 0)
					!= 0) {
				GameCanvas.languageNames[1] = GameCanvas.getString(335).toUpperCase();
				GameCanvas.langData[1] = 0;
			}

			initGame();
		} else if (launchPending) {
			GameCanvas.setScreenLocked(false);
		}

	}

	/**
	 * Reads an int from record 5 of "demo_count", adds one, writes the result back and returns it.
	 * Example: a stored 2 becomes 3 and 3 is returned. If the read throws, the store is deleted,
	 * and the value reached so far is still written.
	 */
	public static final int bumpDemoCount() {
		int count = 0;
		try {
			DataInputStream input;
			if ((input = GameCanvas.openRecordStream("demo_count", 5)) != null && input.available() != 1) {
				count = input.readInt() + 1;
			} else {
				count = 1;
			}

			input.close();
		} catch (Exception e) {
			GameCanvas.deleteStore("demo_count");
		}

		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output;
			(output = new DataOutputStream(bytes)).writeInt(count);
			boolean saved;
			// A failed write deletes the store so that no partial record remains.
			if (!(saved = GameCanvas.saveRecord("demo_count", 5, bytes.toByteArray()))) {
				GameCanvas.deleteStore("demo_count");
			}

			output.close();
			bytes.close();
		} catch (Exception e) {
		}

		return count;
	}

	/**
	 * Opens "/" plus path from the application JAR and passes the stream to
	 * GameCanvas.loadStrings. stringsLoaded is set only when loading and closing succeed; any
	 * exception is swallowed, and the strings already loaded stay in place.
	 */
	public final void loadResource(String path) {
		DataInputStream stream;
		try {
			GameCanvas.loadStrings(stream = new DataInputStream(this.getClass()
					.getResourceAsStream(new StringBuffer().append("/").append(path).toString())));
			stream.close();
			stringsLoaded = true;
		} catch (Exception unused) {
		}
	}

	/**
	 * Copies JAD attributes into the static settings. Each key falls back to a default when it is
	 * absent. The carrier and device ids are parsed, but their values are not kept.
	 */
	public static final void readAppProperties() {
		int multiLangValue = 0;
		String value;
		if ((value = readProperty("SWP-Carrier-Id")) != null) {
			Integer.parseInt(value);
		}

		if ((value = readProperty("SWP-Device-Id")) != null) {
			Integer.parseInt(value);
		}

		tickPauseMs = 2000;
		int pause;
		// Values of 200 or less are ignored. Example: "150" leaves the pause at 2000.
		if ((value = readProperty("Tick-Based-Pause-MS")) != null && (pause = Integer.parseInt(value)) > 200) {
			tickPauseMs = pause;
		}

		bypassIntro = (value = readProperty("BYPASS_INTRO")) == null ? false : value.toLowerCase().equals("true");
		// Only an integer exactly 1 turns multi-language on; a value that fails to parse counts as
		// 0.
		if ((value = readProperty("ms-multiLang")) != null) {
			try {
				multiLangValue = Integer.parseInt(value);
			} catch (Exception e) {
			}

			if (multiLangValue == 1) {
				multiLang = true;
			}
		}

		if ((value = readProperty("JAD_SK_PLACEMENT")) != null && Integer.parseInt(value) == 1) {
			jadSkPlacement = true;
		}

		cheatsEnabled = (value = readProperty("CHEATS_ENABLED")) == null ? false : value.toLowerCase().equals("true");
		if ((value = readProperty("ms-demoMode")) != null) {
			demoMode = Integer.valueOf(value).intValue();
			demoActive = demoMode != 0;
		} else {
			demoMode = 0;
		}

		if (demoMode != 0) {
			if ((value = readProperty("ms-demoTime")) != null) {
				demoTimeLimit = Integer.valueOf(value).intValue();
			} else {
				demoTimeLimit = 0;
			}

			// ms-demoDuration is given in seconds and takes precedence over ms-demoLevels.
			// Example: "60" becomes 60000 ms. With neither attribute the demo allows one level.
			if ((value = readProperty("ms-demoDuration")) != null) {
				demoDurationMs = Integer.valueOf(value).intValue() * 1000;
			} else if ((value = readProperty("ms-demoLevels")) != null) {
				demoLevelCount = Integer.valueOf(value).intValue();
			} else {
				demoLevelCount = 1;
			}

			// A URL is trimmed and kept. Without one, mode 2 falls back to mode 1, because mode 2
			// needs a URL to quit to.
			if ((value = readProperty("ms-demoUrl")) != null) {
				demoUrl = value.trim();
			} else {
				demoUrl = "";
				if (demoMode == 2) {
					demoMode = 1;
				}
			}
		}

		if ((value = readProperty("ms-upSell")) != null) {
			upSellMode = Integer.parseInt(value);
		} else {
			upSellMode = 0;
		}

		// The same rule as for the demo: upsell mode 2 is lowered to 1 when no ms-upSellUrl is
		// given.
		if ((value = readProperty("ms-upSellUrl")) != null) {
			upSellUrl = value.trim();
		} else {
			upSellUrl = "";
			if (upSellMode == 2) {
				upSellMode = 1;
			}
		}

	}

	/**
	 * Returns the attribute trimmed, or null when it is absent; it needs app to be set, because
	 * the lookup goes through that instance.
	 */
	public static final String readProperty(String key) {
		String value;
		return (value = app.getAppProperty(key)) != null ? value.trim() : null;
	}

	/**
	 * The order matters here. optionFlags is sized before the canvas exists, and the slot arrays
	 * are allocated before verifySaveFile, which fills them when it rebuilds the store. The store
	 * is verified before it is read, so that a fresh store already holds record 2. The worker
	 * thread starts last.
	 */
	public final void initGame() {
		display = Display.getDisplay(this);
		if (cheatsEnabled) {
			// Cheat builds carry two extra option entries; this length decides how many booleans
			// saveOptions writes and loadOptions reads.
			optionFlags = new boolean[]{true, false, false};
		} else {
			optionFlags = new boolean[]{true};
		}

		gameView = new GameCanvas(this);
		GameCanvas.initResources(this);
		// viewMode is set to 4 before the canvas is first shown.
		gameView.viewMode = 4;
		showScreen(gameView);
		slotNames = new String[36];
		slotScores = new int[36];
		verifySaveFile();
		readSaveData();
		GameCanvas.initResourceTables();
		new Thread(app).start();
	}

	/**
	 * Falls back to Display.getDisplay when display is null, as happens after cleanup.
	 */
	public final void showScreen(Displayable view) {
		if (display != null) {
			display.setCurrent(view);
		} else {
			Display.getDisplay(this).setCurrent(view);
		}
	}

	/**
	 * Before the main menu has launched, the screen is only locked; after that, the game view is
	 * paused instead.
	 */
	public final void pauseApp() {
		if (launchPending) {
			GameCanvas.setScreenLocked(true);
		} else {
			gameView.pause();
		}
	}

	/**
	 * cleanup runs first, then notifyDestroyed is called through app before app is cleared.
	 */
	public final void destroyApp(boolean unconditional) {
		cleanup();
		app.notifyDestroyed();
		app = null;
	}

	/**
	 * Calls resetView on the view and drops the references to the view and the Display; showScreen
	 * then falls back to Display.getDisplay.
	 */
	public final void cleanup() {
		if (gameView != null) {
			gameView.resetView();
			gameView = null;
		}

		display = null;
	}

	/**
	 * true loads the header image and false the title image. A value of -1 means selectLanguage
	 * has not run yet, so nothing is requested. Example: language 1 gives header 95 and title 94.
	 */
	public static final void loadLanguageImage(boolean header) {
		if (header) {
			if (headerImageId > -1) {
				GameCanvas.getCachedImage(headerImageId, 0);
			}
		} else if (titleImageId > -1) {
			GameCanvas.getCachedImage(titleImageId, 0);
		}

	}

	/**
	 * Loads the header image and images 71 to 74, which releaseMenuImages later removes.
	 * headerScrollOffset becomes 55 times the value returned by randomInt(4). The part count is
	 * (length - 2) / 4; for example, a length of 22 gives 5. The random pick made from it is
	 * discarded. The bounds leave the bottom 18 pixels of the screen out.
	 */
	public static final void initLayout() {
		loadLanguageImage(true);

		for (int i = 0; i < 4; i++) {
			GameCanvas.getCachedImage(71 + i, 0);
		}

		headerScrollOffset = 0 + 55 * GameCanvas.randomInt(4);
		GameCanvas.randomInt((GameCanvas.circuitData[0].length - 2) / 4);
		GameCanvas.setBounds(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 18);
	}

	/**
	 * Undoes what initLayout set up: releases the overlay sprite, removes images 71 to 74 and the
	 * header image, and resets headerScrollOffset to -1 before requesting garbage collection.
	 */
	public static final void releaseMenuImages() {
		if (activeOverlay != null) {
			Sprite.release(activeOverlay);
			activeOverlay = null;
		}

		for (int i = 0; i < 4; i++) {
			GameCanvas.removeCachedImage(71 + i, 0);
		}

		headerScrollOffset = -1;
		if (headerImageId > -1) {
			GameCanvas.removeCachedImage(headerImageId, 0);
		}

		System.gc();
	}

	public final void commandAction(Command command, Displayable displayable) {
	}

	/**
	 * Confirm is handled first, by the result screens (60, 61, 63, 71, 73) and then by a per-state
	 * menu switch. Back is handled afterwards, using previousState with per-state exceptions. done
	 * means the key was fully handled and setState is skipped. Any exception, such as an index out
	 * of range, is swallowed, and the state stays unchanged.
	 */
	public final void handleKey(int keyCode) {
		if (inTransition) {
			return;
		}

		if (screenState == -3 || screenState == -4) {
			return;
		}

		try {
			boolean done = false;
			boolean handled = false;
			int nextState = screenState;
			// The list index the player has highlighted.
			int selectedIndex = gameView.selectedIndex;
			String selectedItem = gameView.getSelectedItem();
			boolean confirm = false;
			boolean back = false;
			// -6 and -7 are the soft keys; JAD_SK_PLACEMENT swaps their roles
			switch (keyCode) {
				case -7:
					if (jadSkPlacement) {
						// Each soft key sets the same bit in both keysPressed and keysHeld: 131072
						// with confirm, 262144 with back.
						GameCanvas.keysPressed |= 131072;
						GameCanvas.keysHeld |= 131072;
						confirm = true;
					} else {
						GameCanvas.keysPressed |= 262144;
						GameCanvas.keysHeld |= 262144;
						back = true;
					}
					break;
				case -6:
					if (jadSkPlacement) {
						GameCanvas.keysPressed |= 262144;
						GameCanvas.keysHeld |= 262144;
						back = true;
					} else {
						GameCanvas.keysPressed |= 131072;
						GameCanvas.keysHeld |= 131072;
						confirm = true;
					}
					break;
			}

			// A held key with the confirm bit also counts as confirm.
			if (GameCanvas.consumeKeys(131072)) {
				confirm = true;
			}

			if (confirm || back) {
				switch (screenState) {
					case 60:
					case 71:
					case 73: {
						// Back leaves screens 71 and 73, and screen 60 once retriesLeft is -1 or
						// lower, with no state change.
						if (back
								&& (screenState == 60 && GameCanvas.retriesLeft <= -1
								|| screenState == 71 || screenState == 73)) {
							done = true;
							break;
						}

						int resultState = -4;
						if (screenState == 60) {
							if (confirm) {
								GameCanvas.resultConfirmed = true;
							}

							resultState = -4;
						}

						// A pending reset or level end takes priority over everything else and
						// routes to 71 or 73. Each flag is cleared so that its screen appears only
						// once.
						if (GameCanvas.firstWinPending) {
							GameCanvas.firstWinPending = false;
							resultState = 71;
						} else if (GameCanvas.levelDone) {
							GameCanvas.levelDone = false;
							resultState = 73;
						}

						if (screenState == 60 && back) {
							if (demoActive) {
								setState(87);
								return;
							}

							resultState = -4;
						}

						if (resultState != -4) {
							nextState = resultState;
						} else if (GameCanvas.resultConfirmed) {
							int nextBout = GameCanvas.boutIndex;
							if (GameCanvas.blinkFlag) {
								++nextBout;
							}

							// With no tries left and no blinkFlag, the run ends: state 20 is
							// requested in the canvas and the engine shows screen 24.
							if (GameCanvas.retriesLeft <= -1 && !GameCanvas.blinkFlag) {
								GameCanvas.requestState(20);
								nextState = 24;
							} else if (nextBout < (GameCanvas.circuitData[GameCanvas.circuitIndex].length - 2) / 4) {
								GameCanvas.startLevel(nextBout);
								done = true;
							} else if (GameCanvas.circuitIndex < GameCanvas.circuitCount - 1) {
								GameCanvas.unloadOpponent();
								GameCanvas.startCareer(GameCanvas.circuitIndex + 1);
								done = true;
							} else {
								GameCanvas.requestState(20);
								nextState = 24;
							}
						} else {
							GameCanvas.requestState(20);
							nextState = 24;
						}

						handled = true;
						// confirm is cleared so that the general per-state switch below does not
						// also act on this key.
						confirm = false;
						break;
					}
					case 61: {
						boolean accepted = confirm;
						boolean leave = false;
						// With blinkFlag set, only confirm leaves for screen 24 and back stays
						// put. Without it, confirm replays the current bout and back leaves.
						if (GameCanvas.blinkFlag) {
							if (accepted) {
								GameCanvas.requestState(20);
								leave = true;
							}
						} else if (accepted) {
							GameCanvas.startLevel(GameCanvas.boutIndex);
						} else {
							GameCanvas.requestState(20);
							leave = true;
						}

						if (leave) {
							nextState = 24;
						} else {
							done = true;
						}

						handled = true;
						confirm = false;
						break;
					}
					case 63:
						if (confirm) {
							GameCanvas.requestState(20);
							nextState = 24;
						} else {
							done = true;
						}

						handled = true;
						confirm = false;
						break;
				}

				if (!done && confirm) {
					handled = true;
					switch (screenState) {
						case 0:
							// Item 0 sets the same bits as the back soft key. Arriving from 25,
							// the screen either quits to 24 or 87 (when titleText is the exact
							// instance of string 135 set by state 25) or retries the level.
							// Otherwise, confirm closes the application.
							if (selectedIndex == 0) {
								GameCanvas.keysPressed |= 262144;
								GameCanvas.keysHeld |= 262144;
								break;
							} else if (previousState == 25) {
								if (titleText == GameCanvas.getString(135)) {
									if (demoActive) {
										nextState = 87;
										break;
									}

									GameCanvas.requestState(20);
									nextState = 24;
									break;
								}

								// At gameType 0 a retry uses up one try and saves. Every retry
								// takes the bout's points back off the total score before
								// restarting the bout.
								if (GameCanvas.gameType == 0) {
									--GameCanvas.retriesLeft;
									GameCanvas.careerSaveMark = 3;
									GameCanvas.saveGame(false);
								}

								GameCanvas.addScore(-GameCanvas.boutScore);
								GameCanvas.startLevel(GameCanvas.boutIndex);
								nextState = 24;
								break;
							} else {
								destroyApp(true);
								done = true;
								break;
							}
						case 1:
							GameCanvas.stopSound();
							// A result of -4 means mapCommandToState already started play, so no
							// screen change follows.
							if ((nextState = this.mapCommandToState(selectedIndex, selectedItem)) == -4) {
								done = true;
								break;
							}

							if (nextState == 0) {
								titleText = GameCanvas.getString(133);
								break;
							}
							break;
						case 4: {
							// The options screen stays open after a toggle. Dirty bit 2 is set, or
							// 4 when the view needs a full redraw, so the new labels are shown.
							nextState = 4;
							handleOptionToggle(selectedIndex);
							int dirty = 2;
							if (gameView.overlayMode) {
								dirty = 4;
							}

							gameView.dirtyFlags |= dirty;
							break;
						}
						case 20:
							// These checks compare string identity with the instance returned by
							// getString. The level comes from careerSaveMark in mode zero and from
							// ladderSaveMark otherwise; a level below 1 asks for confirmation in state
							// 22 first.
							if (selectedItem == GameCanvas.getString(147)) {
								byte level = GameCanvas.careerSaveMark;
								if (!modeZeroSelected) {
									level = GameCanvas.ladderSaveMark;
								}

								if (level < 1) {
									nextState = 22;
									break;
								}

								done = true;
								if (modeZeroSelected) {
									GameCanvas.changeState(0, selectedIndex);
									break;
								}

								GameCanvas.changeState(1, -1);
								break;
							}

							nextState = 21;
							break;
						// Confirming here resets the bonus record for the chosen mode and saves.
						// Mode zero then opens list 50; the other mode starts changeState(1, -1)
						// at once.
						case 21:
							nextState = previousState;
							if (modeZeroSelected) {
								nextState = 50;
								GameCanvas.careerCircuit = -1;
								GameCanvas.saveGame(false);
								break;
							}

							GameCanvas.ladderBout = 0;
							GameCanvas.saveGame(false);
							GameCanvas.changeState(1, -1);
							done = true;
							break;
						case 22:
							if (modeZeroSelected) {
								GameCanvas.changeState(0, selectedIndex);
							} else {
								GameCanvas.changeState(1, -1);
							}

							done = true;
							break;
						// The 500 ms transition lock keeps extra key presses from acting on the
						// pause menu while it opens.
						case 24:
							nextState = 25;
							inTransition = true;
							transitionEndTime = System.currentTimeMillis() + 500;
							break;
						// The pause menu compares by equals rather than identity. Item 266 sets
						// the back bits, 252 and 265 open screen 0 with different titles, and 143
						// and 144 open options and help.
						case 25:
							if (selectedItem.equals(GameCanvas.getString(266))) {
								GameCanvas.keysPressed |= 262144;
								GameCanvas.keysHeld |= 262144;
							} else if (selectedItem.equals(GameCanvas.getString(143))) {
								nextState = 4;
							} else if (selectedItem.equals(GameCanvas.getString(252))) {
								titleText = GameCanvas.getString(135);
								nextState = 0;
							} else if (selectedItem.equals(GameCanvas.getString(144))) {
								nextState = 5;
							} else if (selectedItem.equals(GameCanvas.getString(265))) {
								// The title is string 170 at gameType 0, otherwise 168.
								int textId = 168;
								if (GameCanvas.gameType == 0) {
									textId = 170;
								}

								titleText = GameCanvas.getString(textId);
								nextState = 0;
							}
							break;
						case 30:
							if (selectedItem == GameCanvas.getString(138)) {
								nextState = 80;
							}

							if (selectedItem == GameCanvas.getString(139)) {
								nextState = 81;
							}

							// The dialog lists GameCanvas.counters, numbered from 1, under a
							// heading made of strings 141 and 142.
							if (selectedItem == GameCanvas.getString(141)) {
								showDialog(46, buildOptionList(true, 1, -1), false,
										new StringBuffer().append(GameCanvas.getString(141)).append("\n")
												.append(GameCanvas.getString(142)).toString());
								done = true;
							}
							break;
						case 43:
							// stopAndReset picks the next state; anything other than 24 means the
							// canvas handled it, so setState is skipped.
							if ((nextState = GameCanvas.stopAndReset(selectedIndex)) != 24) {
								done = true;
							}
							break;
						case 44:
							nextState = previousState;
							break;
						case 50:
							// Entries whose itemFlags value is nonzero cannot be chosen; the key
							// is still consumed.
							if (gameView.itemFlags[selectedIndex] == 0) {
								GameCanvas.changeState(0, selectedIndex);
							}

							done = true;
							break;
						case 51:
							GameCanvas.changeState(2, selectedIndex);
							done = true;
							break;
						case 80:
							if (gameView.itemFlags[selectedIndex] == 0) {
								showDialog(46, buildOptionList(true, 0, selectedIndex), false,
										new StringBuffer().append(GameCanvas.circuitMenuNames[selectedIndex]).append("\n")
												.append(GameCanvas.getString(142)).toString());
							}

							done = true;
							break;
						case 81:
							if (gameView.itemFlags[selectedIndex] == 0) {
								// argBuffer is shared with every formatString call, so slot 0 is
								// cleared right after use.
								GameCanvas.argBuffer[0] = GameCanvas.boxerMenuNames[selectedIndex];
								showDialog(46, buildOptionList(true, 2, selectedIndex), false,
										GameCanvas.formatString(202, GameCanvas.argBuffer));
								GameCanvas.argBuffer[0] = null;
							}

							done = true;
							break;
						case 87:
							// In demo mode 2 the demo URL is passed to quitWithUrl, then screen 87
							// is rebuilt.
							if (demoMode != 0 && demoMode == 2) {
								quitWithUrl(demoUrl);
								setState(87);
								return;
							}

							done = true;
							break;
						case 100:
							// The language is loaded before moving on to the sound question in
							// state 101.
							selectLanguage(selectedIndex);
							setState(101);
							done = true;
							break;
						case 101:
							// Confirm on the sound question turns sound on; back passes false
							// instead.
							setSoundAndStartIntro(true);
							done = true;
							break;
						case 188:
							if (demoActive) {
								nextState = 50;
							} else {
								done = true;
							}
							break;
						default:
							done = true;
					}
				}
			}

			if (GameCanvas.consumeKeys(262144)) {
				back = true;
			}

			// Back returns to previousState by default. Screen 24 ignores back. Screen 1 goes to 0
			// with title 133. Screen 0 returns to 25 or 1 depending on where it was opened from.
			if (!done && back) {
				nextState = previousState;
				if (screenState == 24) {
					done = true;
				}

				if (screenState == 1) {
					nextState = 0;
					titleText = GameCanvas.getString(133);
				}

				if (screenState == 4) {
					// Leaving options returns to the main menu when gameState is -1, otherwise to
					// the pause menu; either way the options are saved and the sound flag is
					// reapplied.
					if (GameCanvas.gameState == -1) {
						nextState = 1;
					} else {
						nextState = 25;
					}

					saveOptions();
					GameCanvas.setSoundEnabled(optionFlags[0]);
				}

				if (screenState == 101) {
					setSoundAndStartIntro(false);
					done = true;
				}

				if (screenState == 100) {
					done = true;
				}

				if (screenState == 0) {
					if (previousState == 25) {
						nextState = 25;
					} else {
						nextState = 1;
					}
				}

				if (screenState == 87) {
					// When gameState is 3, back resumes play through state 24; otherwise it returns
					// to the main menu.
					if (GameCanvas.gameState == 3) {
						GameCanvas.requestState(20);
						nextState = 24;
					} else {
						nextState = 1;
					}
				}

				if (screenState == 25) {
				}
			} else if (!handled) {
				done = true;
			}

			if (done) {
				return;
			}

			setState(nextState);
			return;
		} catch (Exception unused) {
		}
	}

	/**
	 * Calls destroyApp(true); the url argument is not read.
	 */
	public final void quitWithUrl(String url) {
		destroyApp(true);
	}

	/**
	 * Index 0 to 2 selects a row in all three language arrays; a larger index throws. Tables are
	 * rebuilt only in multi-language builds, since handleLoadResult builds them itself otherwise.
	 */
	private void selectLanguage(int index) {
		languageIndex = index;
		loadResource(languageFiles[languageIndex]);
		titleImageId = languageTitleImageIds[languageIndex];
		headerImageId = languageHeaderImageIds[languageIndex];
		loadLanguageImage(true);
		if (multiLang) {
			GameCanvas.initTables();
		}

	}

	/**
	 * Produces one numbered line per value from the chosen table. Example: values {5, 7} give "1.
	 * 5\n2. 7\n". Source 0 takes careerHighScores[index], 1 takes counters, and 2 takes
	 * fightHighScores[index].
	 */
	private String buildOptionList(boolean flag, int source, int index) {
		StringBuffer buffer = new StringBuffer();
		int[] values = null;
		int length;
		switch (source) {
			case 0:
				values = GameCanvas.careerHighScores[index];
				break;
			case 1:
				values = GameCanvas.counters;
				break;
			case 2:
				values = GameCanvas.fightHighScores[index];
				break;
		}

		length = values.length;

		for (int i = 0; i < length; ++i) {
			buffer.append(new StringBuffer().append(i + 1).append(". ").append(values[i]).append("\n").toString());
		}

		return buffer.toString();
	}

	/**
	 * true flips the sound flag without saving it; false saves the current flags. In both cases
	 * sound is stopped when the flag ends up off, and the canvas is told the new value.
	 */
	public final void setSoundEnabled(boolean toggle) {
		if (toggle) {
			optionFlags[0] = !optionFlags[0];
		} else {
			saveOptions();
		}

		if (!optionFlags[0]) {
			GameCanvas.stopSound();
		}

		GameCanvas.setSoundEnabled(optionFlags[0]);
	}

	// the store is valid once record 1 holds four 1 bytes and 5120 bytes are still free
	private boolean verifySaveFile() {
		// The store counts as valid only when record 1 holds the four-byte marker and the store
		// still has at least 5120 bytes of free space.
		boolean verified = false;
		byte[] marker;
		if ((marker = GameCanvas.loadRecord("s.dat", 1)) != null && marker.length == 4 && marker[0] == 1 && marker[1] == 1
				&& marker[2] == 1 && marker[3] == 1) {
			verified = true;
		} else {
			// A missing or wrong marker wipes the store. Default slots ("XXX" with score 0), the
			// options, and a 2048-byte record 4 are written first; the marker goes last, so an
			// interrupted rebuild leaves no marker and is redone on the next launch.
			GameCanvas.deleteStore("s.dat");
			(marker = new byte[1])[0] = 0;

			for (int i = 0; i < 36; ++i) {
				slotNames[i] = new String("XXX");
				slotScores[i] = 0;
			}

			persistedTag = "";
			if (writeSaveData() && saveOptions() && GameCanvas.saveRecord("s.dat", 4, new byte[2048])) {
				byte[] copy = marker = new byte[4];
				marker[3] = 1;
				copy[2] = 1;
				copy[1] = 1;
				copy[0] = 1;
				if (GameCanvas.saveRecord("s.dat", 1, marker)) {
					verified = true;
				}
			}
		}

		if (verified) {
			// Even a correctly marked store is rejected when less than 5120 bytes are free for it.
			if (GameCanvas.getAvailableSize("s.dat") < 5120) {
				verified = false;
			}
		}

		return verified;
	}

	/**
	 * Reads the 36 name and score pairs, then the tag, in the same order writeSaveData writes
	 * them. A read failure stops partway, so the earlier slots are loaded and the rest keep their
	 * values.
	 */
	private void readSaveData() {
		try {
			DataInputStream stream = GameCanvas.openRecordStream("s.dat", 2);

			for (int i = 0; i < 36; ++i) {
				slotNames[i] = new String(stream.readUTF());
				slotScores[i] = stream.readInt();
			}

			persistedTag = stream.readUTF();
			stream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Record 2 holds 36 pairs of UTF name and int score, followed by the UTF tag; readSaveData
	 * depends on exactly this order. It returns false if saving or encoding fails.
	 */
	private boolean writeSaveData() {
		DataOutputStream output = null;
		ByteArrayOutputStream bytes = null;
		boolean saved = false;
		try {
			output = new DataOutputStream(bytes = new ByteArrayOutputStream());

			for (int i = 0; i < 36; ++i) {
				output.writeUTF(slotNames[i]);
				output.writeInt(slotScores[i]);
			}

			output.writeUTF(persistedTag);
			saved = GameCanvas.saveRecord("s.dat", 2, bytes.toByteArray());
		} catch (Exception ignored) {
		}
		return saved;
	}

	/**
	 * Writes one boolean per entry of optionFlags into record 3 and reports whether the record was
	 * saved; the streams are closed whatever the outcome.
	 */
	public final boolean saveOptions() {
		ByteArrayOutputStream bytes = null;
		DataOutputStream output = null;
		boolean saved = false;
		try {
			bytes = new ByteArrayOutputStream();
			output = new DataOutputStream(bytes);

			for (int i = 0; i < optionFlags.length; i++) {
				output.writeBoolean(optionFlags[i]);
			}

			saved = GameCanvas.saveRecord("s.dat", 3, bytes.toByteArray());
		} catch (Exception ignored) {
		} finally {
			try {
				if (bytes != null) {
					bytes.close();
				}
				if (output != null) {
					output.close();
				}
			} catch (Exception ignored) {
			}

		}

		return saved;
	}

	/**
	 * Reads as many booleans as optionFlags currently holds. A shorter record runs out and throws,
	 * which leaves the remaining flags at their current values.
	 */
	private void loadOptions() {
		DataInputStream stream = null;
		try {
			if ((stream = GameCanvas.openRecordStream("s.dat", 3)) != null) {
				for (int i = 0; i < optionFlags.length; i++) {
					optionFlags[i] = stream.readBoolean();
				}
			}

		} catch (Exception ignored) {
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception ignored) {
			}
		}

	}

	/**
	 * An index in range flips that flag first, then per-index side effects follow. Index 0 saves,
	 * stops sound if it is now off, and plays effect 131076 when it is on. Index 1 sets unlockedMask
	 * to the low n bits, for example 3 circuits give 7.
	 */
	private void handleOptionToggle(int index) {
		if (index < optionFlags.length) {
			optionFlags[index] = !optionFlags[index];
		}

		switch (index) {
			case 0:
				setSoundEnabled(false);
				if (optionFlags[index]) {
					playEffect(131076);
				}
				break;
			case 1:
				// Also sets unlockedCount to partsPerCircuit and saves the game.
				GameCanvas.unlockedMask = (1 << GameCanvas.circuitData.length) - 1;
				GameCanvas.unlockedCount = GameCanvas.partsPerCircuit;
				GameCanvas.saveGame(false);
				break;
			case 2:
				GameCanvas.saveGame(true);
		}

		// The flags are saved again after every toggle, including indexes that have no entry in
		// optionFlags.
		saveOptions();
	}

	public final void applySound() {
		GameCanvas.setSoundEnabled(optionFlags[0]);
	}

	/**
	 * While the view reports it is animating, this waits on the engine's monitor until another
	 * thread calls notify on it. It then stores the progress value and repaints synchronously, so
	 * each loading step is drawn before the caller continues.
	 */
	public final void requestRepaint(int progress) {
		synchronized (this) {
			if (gameView.animating) {
				try {
					wait();
				} catch (InterruptedException ignored) {
				}
			}
		}

		GameEngine.loadProgress = progress;
		gameView.repaint();
		gameView.serviceRepaints();
	}

	/**
	 * screenState is set before switching, and the view is replaced only when it is not already
	 * current. The canvas repaints at once so that the new state is drawn immediately.
	 */
	private void setDisplay(Displayable view, int stateId) {
		screenState = stateId;
		if (view != display.getCurrent()) {
			showScreen(view);
		}

		if (view == gameView) {
			gameView.serviceRepaints();
		}

	}

	/**
	 * Only changes of state update previousState, and several cases then force a fixed parent. The
	 * content is either a list (menuItems) or a text (message); with neither, the view is left as
	 * it was. The soft-key flags are applied in a fixed order, and each later flag overwrites an
	 * earlier label.
	 */
	public final void setState(int stateId) {
		String[] menuItems = null;
		byte[] labels = null;
		String message = null;
		String title = null;
		boolean demoLabels = false;
		boolean switchDisplay = true;
		int alignment = 3;
		boolean rightSkip = false;
		boolean rightNo = false;
		boolean leftYes = false;
		boolean leftRetry = false;
		boolean rightExit = false;
		boolean leftMenu = false;
		boolean leftSelect = false;
		boolean rightBack = true;
		gameView.viewMode = 3;
		if (stateId != this.screenState) {
			previousState = this.screenState;
		}

		switch (stateId) {
			case -3:
				message = GameCanvas.loadingLabel;
				break;
			case 0:
				title = titleText;
				menuItems = GameCanvas.levelNames;
				leftSelect = true;
				break;
			case 1:
				if (demoMode != 0) {
					title = GameCanvas.getString(320);
				} else {
					title = GameCanvas.getString(252);
				}

				menuItems = GameCanvas.mainMenuItems;
				labels = GameCanvas.hintFlags;
				rightExit = true;
				leftSelect = true;
				rightBack = false;
				gameView.dirtyFlags |= 14;
				pageStartTime = -1;
				break;
			case 4: {
				title = GameCanvas.getString(143);
				// Each option entry is labelled from optionOnLabels when its flag is on and from
				// optionOffLabels when it is off, at the same index.
				int count = optionFlags.length;
				menuItems = new String[count];

				for (int i = 0; i < count; ++i) {
					menuItems[i] = optionFlags[i] ? GameCanvas.optionOnLabels[i] : GameCanvas.optionOffLabels[i];
				}

				leftSelect = true;
				rightBack = true;
				break;
			}
			case 5:
				title = GameCanvas.getString(144);
				message = GameCanvas.getString(233);
				alignment = 6;
				break;
			case 9:
				title = GameCanvas.getString(145);
				message = GameCanvas.getString(239);
				alignment = 6;
				break;
			case 20:
				title = GameCanvas.getString(152);
				menuItems = GameCanvas.alertLabels;
				previousState = 1;
				rightBack = true;
				leftSelect = true;
				break;
			case 21:
				previousState = 20;
				title = GameCanvas.getString(149);
				message = GameCanvas.getString(150);
				rightBack = false;
				rightNo = true;
				leftYes = true;
				break;
			case 22:
				previousState = 20;
				title = GameCanvas.getString(149);
				message = GameCanvas.getString(151);
				rightBack = false;
				rightNo = true;
				leftYes = true;
				break;
			case 24:
				// Entering play resumes the view unless gameState is -1, and marks a resume as
				// pending.
				if (GameCanvas.gameState != -1) {
					gameView.resume();
					GameCanvas.resumePending = true;
				}

				gameView.viewMode = 2;
				leftMenu = true;
				rightBack = false;
				break;
			case 25:
				stopSound();
				menuItems = GameCanvas.helpLabels;
				labels = GameCanvas.helpFlags;
				// This writes into the shared helpFlags array. At gameType 0, entry 1 gets 2
				// once retriesLeft drops below 1; at gameType 1 it always gets 2; otherwise it
				// gets 0.
				switch (GameCanvas.gameType) {
					case 0:
						if (GameCanvas.retriesLeft < 1) {
							labels[1] = 2;
						} else {
							labels[1] = 0;
						}
						break;
					case 1:
						labels[1] = 2;
						break;
					default:
						labels[1] = 0;
				}

				title = GameCanvas.getString(244);
				this.previousState = 24;
				leftSelect = true;
				break;
			case 30:
				title = GameCanvas.getString(142);
				menuItems = GameCanvas.submenuItems;
				labels = GameCanvas.submenuFlags;
				leftSelect = true;
				// Screens 30 and 43 change the view's content without calling setDisplay;
				// screenState is still updated at the end.
				switchDisplay = false;
				previousState = 1;
				break;
			case 34:
				previousState = 1;
				message = primaryText;
				break;
			case 35:
				message = primaryText;
				rightBack = false;
				rightExit = true;
				break;
			case 43:
				menuItems = this.menuItems;
				title = secondaryText;
				leftSelect = true;
				rightBack = false;
				switchDisplay = false;
				break;
			case 44:
			case 45:
			case 46:
				message = primaryText;
				title = secondaryText;
				if (stateId == 45) {
					rightBack = false;
				} else if (stateId == 46) {
					alignment = 6;
				} else if (stateId == 44) {
					alignment = 6;
					leftSelect = true;
					rightBack = false;
				}
				break;
			case 50:
				title = GameCanvas.getString(138);
				menuItems = GameCanvas.circuitMenuNames;
				labels = GameCanvas.circuitMenuStates;
				previousState = 1;
				leftSelect = true;
				break;
			case 51:
				title = GameCanvas.getString(139);
				menuItems = GameCanvas.boxerMenuNames;
				labels = GameCanvas.boxerMenuStates;
				leftSelect = true;
				break;
			case 60: {
				// Time shown is 180000 minus roundTimeLeft. Example: roundTimeLeft 45000 leaves 135000
				// ms, which formatTime shows as 2 minutes 15 seconds. remaining is partCount minus
				// boutIndex.
				int timeLeft = 180000 - GameCanvas.roundTimeLeft;
				String timeText = formatTime(GameCanvas.roundIndex + 1, timeLeft);
				GameCanvas.argBuffer[0] = Integer.toString(GameCanvas.boutScore);
				String boutScoreText = GameCanvas.formatString(179, GameCanvas.argBuffer);
				GameCanvas.argBuffer[0] = Integer.toString(GameCanvas.totalScore);
				String fogText = GameCanvas.formatString(180, GameCanvas.argBuffer);
				String circuitName = GameCanvas.circuitNames[GameCanvas.circuitIndex];
				int partCount;
				int remaining = (partCount = (GameCanvas.circuitData[GameCanvas.circuitIndex].length - 2) / 4)
						- GameCanvas.boutIndex;
				if (GameCanvas.blinkFlag) {
					title = GameCanvas.getString(173);
					GameCanvas.argBuffer[0] = GameCanvas.getResultName(GameCanvas.resultCode);
					String scoreText = GameCanvas.formatString(176, GameCanvas.argBuffer);
					GameCanvas.argBuffer[0] = GameCanvas.circuitNames[GameCanvas.circuitIndex];
					GameCanvas.argBuffer[1] = Integer.toString(remaining);
					String progressText = GameCanvas.formatString(181, GameCanvas.argBuffer);
					rightBack = false;
					rightNo = true;
					leftYes = true;
					// On the last part, the final loaded track gets a closing message with only a
					// select key; any other track also names the next circuit and keeps Yes/No.
					if (GameCanvas.boutIndex == partCount - 1) {
						title = GameCanvas.getString(175);
						GameCanvas.argBuffer[0] = circuitName;
						String headline = GameCanvas.formatString(192, GameCanvas.argBuffer);
						if (GameCanvas.circuitIndex == GameCanvas.circuitCount - 1) {
							message = new StringBuffer().append(headline).append("\n\n").append(scoreText).append("\n")
									.append(timeText).append("\n").append(boutScoreText).append("\n").append(fogText)
									.append("\n").append(progressText).toString();
							rightNo = false;
							leftYes = false;
							leftSelect = true;
						} else {
							GameCanvas.argBuffer[0] = GameCanvas.circuitNames[GameCanvas.circuitIndex + 1];
							String nextText = GameCanvas.formatString(185, GameCanvas.argBuffer);
							message = new StringBuffer().append(headline).append("\n\n").append(scoreText).append("\n")
									.append(timeText).append("\n").append(boutScoreText).append("\n").append(fogText)
									.append("\n").append(progressText).append("\n\n").append(nextText).toString();
						}
					} else if (GameCanvas.boutIndex == partCount - 2) {
						GameCanvas.argBuffer[0] = circuitName;
						String headline = GameCanvas.formatString(184, GameCanvas.argBuffer);
						message = new StringBuffer().append(scoreText).append("\n").append(timeText).append("\n")
								.append(boutScoreText).append("\n").append(fogText).append("\n").append(progressText)
								.append("\n\n").append(headline).toString();
					} else {
						message = new StringBuffer().append(scoreText).append("\n").append(timeText).append("\n")
								.append(boutScoreText).append("\n").append(fogText).append("\n").append(progressText)
								.append("\n\n").append(GameCanvas.getString(182)).toString();
					}
				} else {
					title = GameCanvas.getString(174);
					GameCanvas.argBuffer[0] = GameCanvas.getResultName(GameCanvas.resultCode);
					String scoreText = GameCanvas.formatString(177, GameCanvas.argBuffer);
					// The failure message counts the current part as well, so remaining grows by
					// one.
					++remaining;
					GameCanvas.argBuffer[0] = circuitName;
					GameCanvas.argBuffer[1] = Integer.toString(remaining);
					String progressText = GameCanvas.formatString(181, GameCanvas.argBuffer);
					// While tries remain, the screen offers retry and skip and names the opponent
					// at boxerTable[track][3 * boutIndex]; the count shown is retriesLeft + 1.
					if (GameCanvas.retriesLeft > -1) {
						GameCanvas.argBuffer[0] = GameCanvas.findBoxerName(
								GameCanvas.boxerTable[GameCanvas.circuitIndex][0 + 3 * GameCanvas.boutIndex]);
						String opponentText = GameCanvas.formatString(186, GameCanvas.argBuffer);
						GameCanvas.argBuffer[0] = Integer.toString(GameCanvas.retriesLeft + 1);
						String triesText = GameCanvas.formatString(190, GameCanvas.argBuffer);
						message = new StringBuffer().append(scoreText).append("\n").append(timeText).append("\n")
								.append(boutScoreText).append("\n").append(fogText).append("\n").append(progressText)
								.append("\n\n").append(opponentText).append("\n\n").append(triesText).toString();
						rightBack = false;
						rightSkip = true;
						leftRetry = true;
					} else {
						message = new StringBuffer().append(scoreText).append("\n").append(timeText).append("\n")
								.append(boutScoreText).append("\n").append(fogText).append("\n").append(progressText)
								.append("\n\n").append(GameCanvas.getString(188)).toString();
						rightBack = false;
						leftSelect = true;
					}
				}

				// Both argBuffer slots are cleared so later formatString calls start empty.
				GameCanvas.argBuffer[1] = null;
				GameCanvas.argBuffer[0] = null;
				break;
			}
			case 61: {
				// findCircuitPart is called twice on the same bout, once with true and once with
				// false; the two results index boxerTable as circuit and part.
				int circuit = GameCanvas.findCircuitPart(GameCanvas.boutIndex, true);
				int part = GameCanvas.findCircuitPart(GameCanvas.boutIndex, false);
				String boxerName = GameCanvas.findBoxerName(GameCanvas.boxerTable[circuit][0 + 3 * part]);
				if (GameCanvas.blinkFlag) {
					title = GameCanvas.getString(173);
					GameCanvas.argBuffer[0] = boxerName;
					GameCanvas.argBuffer[1] = Integer.toString(GameCanvas.totalScore);
					message = GameCanvas.formatString(193, GameCanvas.argBuffer);
					rightBack = false;
					leftSelect = true;
				} else {
					title = GameCanvas.getString(174);
					GameCanvas.argBuffer[0] = GameCanvas.getResultName(GameCanvas.resultCode);
					String scoreText = GameCanvas.formatString(177, GameCanvas.argBuffer);
					int timeLeft = 180000 - GameCanvas.roundTimeLeft;
					String timeText = formatTime(GameCanvas.roundIndex + 1, timeLeft);
					GameCanvas.argBuffer[0] = boxerName;
					message = new StringBuffer().append(scoreText).append("\n").append(timeText).append("\n\n")
							.append(GameCanvas.formatString(186, GameCanvas.argBuffer)).toString();
					rightBack = false;
					rightSkip = true;
					leftRetry = true;
				}

				GameCanvas.argBuffer[1] = null;
				GameCanvas.argBuffer[0] = null;
				break;
			}
			case 63:
				GameCanvas.argBuffer[0] = (new StringBuffer()).append("")
						.append(GameCanvas.boutIndex).toString();
				title = GameCanvas.getString(160);
				message = GameCanvas.formatString(161, GameCanvas.argBuffer);
				GameCanvas.argBuffer[0] = null;
				leftSelect = true;
				rightBack = false;
				break;
			case 71:
			case 73:
				title = GameCanvas.getString(162);
				// The message id is 163 plus the offset from 71: state 71 gives 163 and 73 gives
				// 165.
				message = GameCanvas.getString(163 + (stateId - 71));
				rightBack = false;
				leftSelect = true;
				break;
			case 80:
				title = new StringBuffer().append(GameCanvas.getString(138)).append("\n")
						.append(GameCanvas.getString(142)).toString();
				menuItems = GameCanvas.circuitMenuNames;
				labels = GameCanvas.circuitMenuStates;
				leftSelect = true;
				previousState = 30;
				break;
			case 81:
				title = new StringBuffer().append(GameCanvas.getString(139)).append("\n")
						.append(GameCanvas.getString(142)).toString();
				menuItems = GameCanvas.boxerMenuNames;
				labels = GameCanvas.boxerMenuStates;
				leftSelect = true;
				previousState = 30;
				break;
			case 87:
				title = GameCanvas.getString(319);
				inTransition = false;
				if (demoMode != 0) {
					demoLabels = true;
					switch (demoMode) {
						case 1:
							message = GameCanvas.getString(314);
							leftSelect = false;
							rightBack = true;
							break;
						case 2:
							// Mode 2 offers a select key only when a URL is set; otherwise it
							// shows the mode 1 text.
							if (demoUrl != null && !demoUrl.equals("")) {
								message = GameCanvas.getString(315);
								leftSelect = true;
							} else {
								message = GameCanvas.getString(314);
								leftSelect = false;
							}

							rightBack = true;
					}
				}

				alignment = 3;
				break;
			case 88:
				title = GameCanvas.getString(307);
				switch (upSellMode) {
					case 1:
						message = GameCanvas.getString(308);
						break;
					case 2:
						// With a URL, upsell mode 2 passes it to quitWithUrl and falls back to the
						// main menu instead of showing text.
						if (upSellUrl != null && !upSellUrl.equals("")) {
							quitWithUrl(upSellUrl);
							setState(1);
							return;
						}

						message = GameCanvas.getString(308);
				}

				alignment = 3;
				break;
			case 100:
				leftSelect = true;
				rightBack = false;
				menuItems = GameCanvas.languageNames;
				labels = GameCanvas.langData;
				break;
			case 101:
				message = GameCanvas.getString(326);
				rightBack = false;
				rightNo = true;
				leftYes = true;
				break;
			case 187:
				title = GameCanvas.getString(318);
				switch (demoMode) {
					case 1:
						message = GameCanvas.getString(314);
						break;
					case 2:
						if (demoUrl != null && !demoUrl.equals("")) {
							quitWithUrl(demoUrl);
							setState(1);
							return;
						}

						message = GameCanvas.getString(314);
				}

				alignment = 3;
				break;
			case 188:
				if (demoActive) {
					demoLabels = true;
					title = GameCanvas.getString(320);
					if (demoDurationMs > -1) {
						// Demo durations are shown in whole seconds, for example 90000 ms as "90";
						// otherwise the level count is shown.
						GameCanvas.argBuffer[0] = Integer.toString((int) (demoDurationMs / 1000));
						message = GameCanvas.formatString(317, GameCanvas.argBuffer);
					} else {
						GameCanvas.argBuffer[0] = Integer.toString(demoLevelCount);
						message = GameCanvas.formatString(316, GameCanvas.argBuffer);
					}

					GameCanvas.argBuffer[2] = null;
					GameCanvas.argBuffer[1] = null;
					GameCanvas.argBuffer[0] = null;
					leftSelect = true;
					rightBack = true;
					alignment = 3;
				}
		}

		GameCanvas view = gameView;
		if (menuItems != null || message != null) {
			// The layout is reset only on a real change of state, or for 44 and 45, which are
			// rebuilt in place; gameState -1 selects the other layout.
			if (stateId != this.screenState || stateId == 44 || stateId == 45) {
				if (GameCanvas.gameState != -1) {
					gameView.setLayout(true);
				} else {
					gameView.setLayout(false);
				}
			}

			// Lists always use alignment 3; the per-state alignment applies only to messages.
			int align = 3;
			if (menuItems == null) {
				align = alignment;
			}

			gameView.alignFlags = align;
			if (menuItems != null) {
				// The last argument is true only on a change of state.
				gameView.showListFiltered(title, menuItems, labels, false, this.screenState != stateId);
			} else {
				gameView.showMessage(title, message);
			}
		}

		// soft key labels: [0] left, [1] right
		String[] softLabels = new String[]{"", ""};
		if (leftMenu) {
			softLabels[0] = GameCanvas.getString(244);
		}

		if (leftSelect) {
			if (stateId == 4) {
				softLabels[0] = GameCanvas.getString(243);
			} else if (stateId == 100) {
				softLabels[0] = "Ok";
			} else {
				softLabels[0] = GameCanvas.getString(262);
			}
		}

		if (rightBack) {
			softLabels[1] = GameCanvas.getString(241);
		}

		if (rightExit) {
			softLabels[1] = GameCanvas.getString(250);
		}

		if (leftYes) {
			softLabels[0] = GameCanvas.getString(277);
		}

		if (rightNo) {
			softLabels[1] = GameCanvas.getString(260);
		}

		if (rightSkip) {
			softLabels[1] = GameCanvas.getString(264);
		}

		if (leftRetry) {
			softLabels[0] = GameCanvas.getString(153);
		}

		// On demo screens the demo strings replace the back and exit labels, and the select label
		// on 188 and 87.
		if (demoActive && demoLabels) {
			if (rightBack) {
				softLabels[1] = GameCanvas.getString(322);
			}

			if (rightExit) {
				softLabels[1] = GameCanvas.getString(324);
			}

			if (leftSelect) {
				if (stateId == 188) {
					softLabels[0] = GameCanvas.getString(323);
				} else if (stateId == 87) {
					softLabels[0] = GameCanvas.getString(325);
				}
			}
		}

		gameView.setSoftKeys(softLabels);
		gameView.repaint();
		// screenState is updated even when the display is not switched.
		if (switchDisplay) {
			this.setDisplay(view, stateId);
		}

		this.screenState = stateId;
	}

	/**
	 * Result 0 (all resources loaded) runs the launch sequence, reporting progress 0, 10, 20, 98
	 * and 100 through requestRepaint. It then either shows the language list or picks language 0
	 * and goes straight to the sound question. Any other result shows a text screen with state 35.
	 */
	public final void handleLoadResult(int result, String selectedItem) {
		launchPending = false;
		if (result == 0) {
			gameView.viewMode = 7;
			requestRepaint(0);
			GameCanvas.preloadResource(1, 2);
			requestRepaint(10);
			gameView.initMenu();
			GameCanvas.loadResources();
			requestRepaint(20);
			GameCanvas.attachController(this);
			requestRepaint(98);
			GameCanvas.instance = gameView;
			loadOptions();
			applySound();
			preloadSound(131073);
			loadLanguageImage(false);
			requestRepaint(100);
			gameView.start();
			if (multiLang) {
				setState(100);
			} else {
				stringsLoaded = true;
				selectLanguage(0);
				GameCanvas.resolveCircuitNames();
				GameCanvas.initTables();
				setState(101);
			}

			gameView.repaint();
		} else {
			String message;
			switch (result) {
				case 1:
					message = GameCanvas.getString(267);
					break;
				case 2:
					message = GameCanvas.getString(123);
					break;
				case 3:
					message = GameCanvas.getString(267);
					break;
				case 4:
					message = GameCanvas.getString(267);
					break;
				default:
					message = GameCanvas.getString(126);
			}

			showTextScreen(35, message);
		}

	}

	/**
	 * The argument becomes the sound flag directly, without being saved. The canvas is told the
	 * flag, a 3250 flash is set up, and the view's showFlash is called.
	 */
	public final void setSoundAndStartIntro(boolean soundOn) {
		optionFlags[0] = soundOn;
		GameCanvas.setSoundEnabled(optionFlags[0]);
		GameCanvas.initFlashImage();
		GameCanvas.setFlashDuration(3250);
		gameView.showFlash();
	}

	public static final void preloadSound(int resid) {
		GameCanvas.preloadSound(resid);
	}

	/**
	 * Plays only for a key of 0 or more with sound on. While effects are blocked, only 131073
	 * passes; any current sound is stopped first.
	 */
	public static final void playEffect(int key) {
		if (key >= 0 && optionFlags[0]) {
			if (effectsBlocked && key != 131073) {
				return;
			}

			stopSound();
			GameCanvas.playSound(key, 0);
		}

	}

	public static final void stopSound() {
		GameCanvas.stopSound();
	}

	/**
	 * Removes the title image and releases sound 131073, preloads 131075 and 131076, shows dialog
	 * 45, then lays out play and opens the main menu.
	 */
	public final void finishTitleScreen() {
		if (titleImageId > -1) {
			GameCanvas.removeCachedImage(titleImageId, 0);
		}

		GameCanvas.releaseSound(131073);
		headerScrollOffset = -1;
		System.gc();
		GameCanvas.preloadSound(131075);
		GameCanvas.preloadSound(131076);
		loadLanguageImage(true);
		gameView.dirtyFlags |= 14;
		showDialog(45, GameCanvas.getString(232), false, null);
		initLayout();
		System.gc();
		Thread.yield();
		setState(1);
	}

	public final void showTextScreen(int stateId, String message) {
		primaryText = message;
		setState(stateId);
	}

	/**
	 * Stores the message and heading where setState reads them; the boolean is not read.
	 */
	public final void showDialog(int stateId, String message, boolean flag, String heading) {
		primaryText = message;
		secondaryText = heading;
		setState(stateId);
	}

	/**
	 * Splits milliseconds into minutes and zero-padded seconds and formats them with string 178.
	 * Example: 65000 gives minutes "1", seconds "05". Slots 0 to 2 of argBuffer are cleared
	 * afterwards.
	 */
	public static final String formatTime(int round, int millis) {
		int minutes = millis / 60000;
		millis -= minutes * 60000;
		GameCanvas.argBuffer[0] = Integer.toString(round);
		GameCanvas.argBuffer[1] = Integer.toString(minutes);
		int seconds;
		if ((seconds = millis / 1000) < 10) {
			GameCanvas.argBuffer[2] = (new StringBuffer()).append("0")
					.append(seconds).toString();
		} else {
			GameCanvas.argBuffer[2] = Integer.toString(seconds);
		}

		String text = GameCanvas.formatString(178, GameCanvas.argBuffer);
		GameCanvas.argBuffer[0] = GameCanvas.argBuffer[1] = GameCanvas.argBuffer[2] = null;
		return text;
	}

	private int mapCommandToState(int index, String command) {
		int state = -1;
		// Matching is by identity with the getString instances. Command 138, or 321 in demo mode,
		// marks mode zero and goes to 20, 188 or 50. Outside a demo, command 141 marks the other
		// mode and either asks in state 20 or starts play, returning -4. -1 means no match.
		if (command != GameCanvas.getString(138)
				&& (demoMode == 0 || command != GameCanvas.getString(321))) {
			if (command == GameCanvas.getString(141) && !demoActive) {
				this.modeZeroSelected = false;
				if (GameCanvas.ladderBout > 0) {
					state = 20;
				} else {
					GameCanvas.changeState(1, -1);
					state = -4;
				}
			} else if (command == GameCanvas.getString(139)) {
				state = 51;
			} else if (command == GameCanvas.getString(142)) {
				state = 30;
			} else if (command == GameCanvas.getString(143)) {
				state = 4;
			} else if (command == GameCanvas.getString(145)) {
				state = 9;
			} else if (command == GameCanvas.getString(144)) {
				state = 5;
			} else if (command == GameCanvas.getString(250)) {
				state = 0;
			}
		} else {
			this.modeZeroSelected = true;
			if (!demoActive && GameCanvas.careerCircuit >= 0) {
				state = 20;
			} else if (demoActive) {
				state = 188;
			} else {
				state = 50;
			}
		}

		// Demo checks run last and override the choices above. In a demo, commands 139, 140 and
		// 141 lead to screen 87; the demo and upsell entries open 187 or 88.
		if (demoActive
				&& (command == GameCanvas.getString(139) || command == GameCanvas.getString(141)
				|| command == GameCanvas.getString(140))) {
			state = 87;
		} else if ((demoMode == 2 && demoUrl != null || demoMode == 1)
				&& command.equals(GameCanvas.getString(318))) {
			state = 187;
		} else if ((upSellMode == 2 && upSellUrl != null
				|| upSellMode == 1) && command.equals(GameCanvas.getString(307))) {
			state = 88;
		}

		return state;
	}

	public final void run() {
		GameCanvas.runLoop();
	}

	/**
	 * Only every tenth call stores the values and repaints. Example: calls 1 to 9 only count, and
	 * call 10 draws.
	 */
	public static final void updateProgress(int value, int total) {
		++progressCallCount;
		if (progressCallCount >= 10) {
			progressCallCount = 0;
			progressValue = value;
			progressTotal = total;
			gameView.repaint();
			gameView.serviceRepaints();
		}
	}

	/**
	 * Draws a rounded bar of width + 2 behind a filled part of progress + 2, with corner arcs
	 * equal to height. The label is centred on the screen 5 pixels below the bar, using anchor 17
	 * (HCENTER | TOP).
	 */
	public static final void drawProgressBar(Graphics g, int x, int y, int width, int height, int progress, String label) {
		g.setColor(2237081);
		g.fillRoundRect(x - 1, y - 1, width + 2, height + 2, height, height);
		g.setColor(15906560);
		g.fillRoundRect(x - 1, y - 1, progress + 2, height + 2, height, height);
		g.drawString(label, GameCanvas.screenWidth / 2, y + height + 5, 17);
	}
}
