import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game menu system.
 * <p>
 * Manages a stack-based menu system covering the main menu, mode selection,
 * loading screen, pause menu, in-game status display, stage results, level
 * selection and the menu shown after a stage. All UI is drawn using
 * sprite-based rendering from binary data files loaded from the game's
 * resources.
 * </p>
 */
public final class GameMenus {

	// ---- Frame counter for animation ----
	/**
	 * Animation frame counter used to cycle selection-highlight rings
	 * (three color variants drawn in rotation).
	 */
	private static int frame = 0;

	// ---- Dialog strings ----
	/** Current dialog message text. */
	private static String title;

	/** Current dialog label drawn at the bottom left, or {@code null}. */
	private static String subtitle;

	/** Current dialog label drawn at the bottom right, or {@code null}. */
	private static String hint;

	/** {@code true} while a generic confirmation dialog is displayed. */
	private static boolean dialogOpen;

	// ---- Image and sprite data ----

	/** Loaded image array (used for bulk-loaded images). */
	private static Image[] images;

	/**
	 * Sprite table: each entry describes one sprite.
	 * Index 0 is the image index, or negative for an entry that is not
	 * drawn as an image.<br>
	 * For image sprites: [imageIndex, srcX, srcY, width, height, transform]
	 */
	private static short[][] spriteTable;

	/**
	 * Three-dimensional sprite group map.
	 * Indexed as [state][page][selection], each entry holding triplets of
	 * (sprite-table index, x offset, y offset).
	 */
	private static short[][][][] spriteMap;

	/**
	 * Cached rectangles of the non-image entries of each sprite group,
	 * keyed by (state << 16 | page << 8 | selection).
	 */
	private static Hashtable spriteGroups;

	// ---- Layout rectangles ----

	/** Full-screen rectangle: {0, 0, 0, 176, 208} (x, y, w, h). */
	private static int[] fullScreenRect = {0, 0, 0, 176, 208};

	/** Not referenced in this class. */
	private static int[][] slotRects = new int[3][2];

	// ---- Data flags ----

	/** Not referenced in this class. */
	private static boolean loaded = false;

	// ---- Menu stack and navigation ----

	/** The menu state below the current one. */
	private static int prevMenu;

	/** The current active menu state. */
	private static int curMenu;

	/** Menu state to return to when leaving the level grid. */
	private static int savedMenu;

	/**
	 * Stack of menu states for push/pop navigation.
	 * Index 0 is the bottom of the stack, index {@link #stackTop} is the top.
	 */
	private static int[] menuStack = new int[15];

	/**
	 * Top-of-stack index. {@code -1} means the stack is empty.
	 * 0 means one entry, etc.
	 */
	private static int stackTop = -1;

	/** Currently selected menu item (row index). */
	private static int selectedItem;

	/** Difficulty tab of the records screen, or selected achievement row. */
	private static int subSelection;

	/** Currently selected level index within the selected difficulty. */
	private static int levelIndex;

	// ---- Sprite group rects (pre-retrieved for the currently active menu) ----

	/** Layout rects for the current menu's items. */
	private static int[][] layoutRects;

	/** Layout rects for records display items. */
	private static int[][] recordRects;

	/** Layout rects for the achievement view and the after-stage menu. */
	private static int[][] achieveRects;

	/** Layout rects for the dialog and the loading screen. */
	private static int[][] hintRects;

	/** Highlight-border rect: {0, x, y, w+3, h+3}. */
	private static int[] highlightRect = new int[5];

	// ---- Menu cursors / selection grids ----

	/** Cursor grid of the current menu. */
	private static TileGrid menuCursor;

	/** Row offset for the scrollable menu viewport. */
	private static int scrollOffset;

	/** Page index for achievements (paginated view). */
	private static int pageIndex;

	/** Total number of achievement entries. */
	private static int totalAchievements;

	/** Per-row cached data for the currently visible menu items of main menu. */
	private static int[][] itemSlots;

	/** Row 0: entry indices, row 1: values of the five visible slots. */
	private static int[][] levelSlots;

	// ---- Feature flags ----

	/** {@code true} if a save exists, as reported by {@code Game.hasRecord(1)}. */
	private static boolean hasSaveData;

	/** Confirmation dialog: delete the save when starting a new game. */
	private static boolean confirmDelete;

	/** Confirmation dialog: no save data when continuing. */
	private static boolean confirmNoSave;

	/** Sub-view flag: records view is active. */
	private static boolean inRecordsView;

	/** Sub-view flag: achievements submenu is active. */
	private static boolean inAchievementView;

	/** Sub-view flag: the scrolling developer information screen is active. */
	private static boolean inAbout;

	/** Sub-view flag: the scrolling controls help screen is active. */
	private static boolean inHelp;

	/** Confirmation dialog: quit the game. */
	private static boolean confirmExit;

	// ---- Menu item label arrays ----

	/** Difficulty names for the records screen. */
	private static String[] difficultyNames = {"\u666e\u901a", "\u56f0\u96be", "\u6311\u6218"};

	/** Main menu items. */
	private static String[] mainMenuItems = {
		"\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u66f4\u591a\u6e38\u620f",
		"\u8bb0\u5f55", "\u6210\u5c31", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa"
	};

	// ---- TileGrid cursors for records and achievements ----

	/** TileGrid used as intermediate store for level records. */
	private static TileGrid recordGrid;

	/** TileGrid used as intermediate store for achievement data. */
	private static TileGrid achievementGrid;

	// ---- Animation / scrolling ----

	/** Selected row relative to the visible window of the main menu. */
	private static int visibleCursor;

	/** Selected slot within the visible page of records or achievements. */
	private static int selectedSlot;

	/** Start mode: 0 = new game, 1 = continue, -1 = none chosen. */
	private static int mode;

	/** Toggle switched by key masks 2 and 1 on the developer information screen. */
	private static int aboutToggle;

	/** Vertical scrolling offset for the help and developer information text. */
	private static int scrollY;

	/** Scrolling text bounds: {0, x, y, width, height}. */
	private static int[] scrollBounds = {0, 20, 20, 136, 168};

	/** Mode name strings indexed by difficulty. */
	private static String[] modeNames = {"\u666e\u901a\u6a21\u5f0f", "\u56f0\u96be\u6a21\u5f0f", "\u6311\u6218\u6a21\u5f0f"};

	// ---- Highlight frame rectangles of the in-game display ----

	/** Frame rect {0, x, y, w, h} for value 1 of {@code Game.getCounter(78)}. */
	private static short[] hudFrameA = {0, 1, 1, 40, 33};

	/** Frame rect for value 2. */
	private static short[] hudFrameB = {0, 42, 1, 40, 33};

	/** Frame rect for value 3. */
	private static short[] hudFrameC = {0, 84, 1, 40, 33};

	/** Frame rect for value 4, centred on the power-up icon column at x 156. */
	private static short[] hudFrameD = {0, 142, 46, 28, 148};

	/** Frame rect for value 5. */
	private static short[] hudFrameE = {0, 128, 1, 47, 22};

	/** Blink counter for the power-up icons. */
	private static int blinkTick;

	/** Base sprite-group key for power-up icons. */
	private static int iconBase = 197376;

	// ---- Pause menu ----

	/** Pause menu items. */
	private static String[] pauseMenuItems = {"\u7ee7\u7eed\u6e38\u620f", "\u5e2e\u52a9", "\u8fd4\u56de\u4e3b\u83dc\u5355"};

	/** Confirmation dialog: return to main menu from the pause menu. */
	private static boolean confirmReturn;

	// ---- After-stage menu ----

	/** After-stage menu items. */
	private static String[] stageMenuItems = {
		"\u4e0b\u4e00\u5173\u5361", "\u91cd\u73a9\u672c\u5173",
		"\u67e5\u770b\u8bb0\u5f55", "\u9009\u62e9\u5173\u5361", "\u8fd4\u56de\u4e3b\u83dc\u5355"
	};

	/** Confirmation dialog: return to main menu from the after-stage menu. */
	private static boolean confirmMain;

	// ---- Trophy / unlock state ----

	/** Best score for the current stage before this run. */
	private static int bestScore;

	/** {@code true} the player unlocked new content in the last stage. */
	private static boolean newUnlock;

	/** Confirmation dialog: stage not unlocked. */
	private static boolean confirmStage;

	/** Confirmation dialog: next stage not unlocked. */
	private static boolean confirmNext;

	// ---- Digit character map for number rendering ----
	/**
	 * Character set mapped to sprite group indices for drawing numbers
	 * with custom glyphs.
	 */
	private static final char[] digitChars = {
		'0', '1', '2', '3', '4', '5',
		'6', '7', '8', '9', '-', '+', '/'
	};

	/**
	 * Glyph width and height for each glyph set.
	 */
	private static final int[][] glyphSizes = {
		{ 6,  7},
		{12, 15},
		{ 8, 10},
		{ 4,  5},
		{ 4,  5},
		{10, 14},
		{15, 14},
		{16, 17}
	};

	/**
	 * Draws a colored rectangle outline on the graphics context.
	 *
	 * @param g     the graphics context
	 * @param x     rectangle left
	 * @param y     rectangle top
	 * @param w     rectangle width
	 * @param h     rectangle height
	 * @param color the RGB color
	 */
	private static void drawRectColor(Graphics g, int x, int y, int w, int h, int color) {
		int origColor = g.getColor();
		g.setColor(color);
		g.drawRect(x, y, w, h);
		g.setColor(origColor);
	}

	/**
	 * Draws a three-layer animated selection frame.
	 * <p>
	 * The frame uses three concentric rectangle outlines whose innermost
	 * color changes with the frame counter. Every fourth frame nothing is
	 * drawn, which makes the frame blink.
	 * </p>
	 *
	 * @param g      the graphics context
	 * @param bounds rect: {0, x, y, w, h} of the highlighted area
	 */
	private static void drawSelectionFrame(Graphics g, short[] bounds) {
		int ringRed = 0;
		int ringMiddle = 0;
		int ringInner = 0;

		// Cycle frame counter
		if(++frame > 3) {
			frame = 0;
		}

		// Select ring colors based on frame phase
		switch(frame) {
			case 0:
				ringRed = 10627838;
				ringMiddle = 10627838;
				ringInner = 10627838;
				break;
			case 1:
				ringRed = 10562302;
				ringMiddle = 10627838;
				ringInner = 10627838;
				break;
			case 2:
				ringRed = 10496766;
				ringMiddle = 10627838;
				ringInner = 10627838;
				break;
			case 3:
				// Hidden -- no frame drawn
				return;
		}

		// Index 0 of the bounds array is unused; the rect starts at index 1, like every {0, x, y,
		// w, h} rect in this class.
		short left = bounds[1];
		short top = bounds[2];
		short width = bounds[3];
		short height = bounds[4];

		// Draw three concentric rings (smallest inside, largest outside)
		g.setColor(ringRed);
		// Java's drawRect covers w+1 by h+1 pixels, so each outer ring grows by 2 to stay one
		// pixel outside the ring inside it.
		g.drawRect(left, top, width, height);
		g.setColor(ringMiddle);
		g.drawRect(left - 1, top - 1, width + 2, height + 2);
		g.setColor(ringInner);
		g.drawRect(left - 2, top - 2, width + 4, height + 4);
	}

	/**
	 * Draws a visual scroll bar indicator using stacked small sprites.
	 * <p>
	 * The scroll bar is built from one sprite at the top, one segment
	 * sprite repeated to fill the height, one sprite at the bottom and
	 * a thumb placed according to the position.
	 * </p>
	 *
	 * @param g          the graphics context
	 * @param count      total item count
	 * @param position   current selection position (0-based)
	 * @param bounds     rect: {0, x, y, w, h} for the bar area
	 */
	private static final void drawScrollBar(Graphics g, int count, int position, int[] bounds) {
		// With no items there is nothing to scroll, and the thumb math below would divide by count
		// - 1 = -1.
		if(count <= 0) {
			return;
		}

		int capBottomX = bounds[1];
		int capBottomY = bounds[2];
		int capTopX = bounds[1];
		int capTopY = bounds[2];
		int capXEnd = bounds[1];
		int capYEnd = bounds[2] + bounds[4];

		// Each repeated segment sprite is 31 px tall
		int segments = bounds[4] / 31;

		drawSpriteGroup(g, 393730, capTopX, capTopY);

		// Draw middle segments
		for(int seg = 0; seg < segments; seg++) {
			// The segments start 4 px below the top cap and are stacked every 31 px.
			drawSpriteGroup(g, 393729, capTopX, capTopY + seg * 31 + 4);
		}

		drawSpriteGroup(g, 393728, capXEnd, capYEnd);

		// Draw thumb position
		int thumbY = capBottomY;
		// A single item has no range to move over, so the thumb stays at the top instead of
		// dividing by zero.
		if(count != 1) {
			// The thumb travels height - 13 px. Example: 8 items, position 7, height 120 gives 7 *
			// 107 / 7 = 107 px below the top.
			thumbY += position * (bounds[4] - 13) / (count - 1);
		}
		drawSpriteGroup(g, 393731, capBottomX, thumbY + 2);
	}

	/**
	 * Opens a confirmation dialog with the given text.
	 *
	 * @param summary  dialog message
	 * @param action   label drawn at the bottom left, or {@code null}
	 * @param cancel   label drawn at the bottom right, or {@code null}
	 */
	private static void showDialog(String summary, String action, String cancel) {
		title = summary;
		subtitle = action;
		hint = cancel;
		dialogOpen = true;
	}

	/**
	 * Draws a dialog box with the current dialog text content.
	 *
	 * @param g                the graphics context
	 * @param groupID          not used
	 */
	private static void drawDialog(Graphics g, int groupID) {
		// Retrieve the dialog sprite group layout rects
		hintRects = getSpriteGroup(393216);

		// Draw the background
		drawSpriteGroupFull(g, 393216);

		g.setColor(0);

		// Draw the message wrapped in the first rect
		drawWrappedText(g, title, 25, hintRects[0], 17);

		// Draw the left label (if any) below
		if(subtitle != null) {
			// Anchor 36 is BOTTOM|LEFT at the bottom edge of the first rect. Anchor 40 below is
			// BOTTOM|RIGHT at its right edge.
			DrawUtil.drawText(g, subtitle, hintRects[0][1],
				hintRects[0][2] + hintRects[0][4], 36, 0);
		}

		// Draw the right label (if any) below
		if(hint != null) {
			DrawUtil.drawText(g, hint, hintRects[0][1] + hintRects[0][3],
				hintRects[0][2] + hintRects[0][4], 40, 0);
		}
	}

	// ---- Data loading ----

	/**
	 * Loads binary sprite data from "ud.bin" and the image count from
	 * "ur.bin".
	 * <p>
	 * The "ud.bin" file contains the sprite table and the
	 * three-dimensional sprite map. The "ur.bin" file provides the count
	 * of image resources.
	 * </p>
	 */
	public static void loadData() {
		DataInputStream stream;
		int idx1;
		int idx2;
		int idx3;
		int idx4;

		try {
			stream = Game.openResource("ud.bin");

			// Sprite table: [sprite_id][sprite definition]
			spriteTable = new short[stream.readShort()][];
			for(idx1 = 0; idx1 < spriteTable.length; idx1++) {
				spriteTable[idx1] = new short[stream.readShort()];
				for(idx2 = 0; idx2 < spriteTable[idx1].length; idx2++) {
					spriteTable[idx1][idx2] = stream.readShort();
				}
			}

			// Sprite groups: [state][page][selection] -> array
			spriteMap = new short[stream.readShort()][][][];
			for(idx1 = 0; idx1 < spriteMap.length; idx1++) {
				spriteMap[idx1] = new short[stream.readShort()][][];
				for(idx2 = 0; idx2 < spriteMap[idx1].length; idx2++) {
					spriteMap[idx1][idx2] = new short[stream.readShort()][];
					for(idx3 = 0; idx3 < spriteMap[idx1][idx2].length; idx3++) {
						spriteMap[idx1][idx2][idx3] = new short[stream.readShort()];
						for(idx4 = 0; idx4 < spriteMap[idx1][idx2][idx3].length; idx4++) {
							spriteMap[idx1][idx2][idx3][idx4] = stream.readShort();
						}
					}
				}
			}

			stream.close();

			// Read ur.bin (image resource count)
			stream = Game.openResource("ur.bin");
			images = new Image[stream.readShort()];
			stream.close();
		} catch(Exception e) {
			// Report the failure and continue
			System.out.println("readDataInfo()");
		}

		// Reset menu state
		curMenu = -1;
		prevMenu = -1;
		// -1 marks an empty slot. The stack holds 15 entries, and enterMenu does not check for
		// overflow when it pushes.
		for(idx1 = menuStack.length - 1; idx1 >= 0; idx1--) {
			menuStack[idx1] = -1;
		}

		// Build the group cache: collect all sprites that are not images
		// into a temporary hash, then map each state/page/selection
		// group to the rectangles of those sprites.
		spriteGroups = new Hashtable();

		// Only sprites with a negative first value are collected. They are layout placeholders
		// whose rectangles the menus look up, not images that get drawn.
		Hashtable placeholders = new Hashtable();
		for(idx1 = 0; idx1 < spriteTable.length; idx1++) {
			if(spriteTable[idx1][0] < 0) {
				// Keys are decimal strings of the sprite index so they can be compared with
				// String.valueOf of a map entry.
				placeholders.put(String.valueOf(idx1), spriteTable[idx1]);
			}
		}

		if(placeholders.size() != 0) {
			for(idx1 = 0; idx1 < spriteMap.length; idx1++) {
				for(idx2 = 0; idx2 < spriteMap[idx1].length; idx2++) {
					for(idx3 = 0; idx3 < spriteMap[idx1][idx2].length; idx3++) {
						Vector group = new Vector();
						// A group with fewer than three shorts still gets one pass, so entry 0 is
						// read. A truly empty array would throw here.
						int entryCount = spriteMap[idx1][idx2][idx3].length / 3;

						if(entryCount == 0) {
							entryCount = 1;
						}

						for(int entry = 0; entry < entryCount; entry++) {
							String key = String.valueOf(spriteMap[idx1][idx2][idx3][entry * 3]);
							if(placeholders.containsKey(key)) {
								short[] spriteDef = (short[])placeholders.get(key);
								short imgId = spriteDef[0];
								// Placeholder sprites keep their width and height at indices 4 and
								// 5, while image sprites keep them at 3 and 4.
								short sx = spriteDef[4];
								short sy = spriteDef[5];
								short px = spriteMap[idx1][idx2][idx3][entry * 3 + 1];
								short py = spriteMap[idx1][idx2][idx3][entry * 3 + 2];

								// Offsets are relative to the screen center (88, 104) of the
								// 176x208 screen. Example: px=0, w=40 gives x = 0 - 20 + 88 = 68.
								group.addElement(new int[]{
									imgId,
									px - (sx >> 1) + 88,
									py - (sy >> 1) + 104,
									sx,
									sy,
								});
							}
						}

						if(group.size() != 0) {
							int[][] groupRects = new int[group.size()][5];
							for(int idx = 0; idx < groupRects.length; idx++) {
								groupRects[idx] = (int[])group.elementAt(idx);
							}
							// The key packs state, page and selection into 8 bits each, for
							// example 65792 = (1<<16)|(1<<8)|0. Each index must stay under 256.
							spriteGroups.put(
								String.valueOf((idx1 << 16) | (idx2 << 8) | idx3),
								groupRects);
						}
					}
				}
			}
		}
	}

	// ---- Image loading ----

	/**
	 * Loads all images referenced by the sprite map that are not loaded yet.
	 */
	public static void loadAllImages() {
		loadMissingImages(-1, -1, -1);
	}

	/**
	 * Loads images from a binary resource file.
	 *
	 * @param fileName resource file name
	 * @param fillIds  array of image IDs to load, or {@code null} to load all
	 */
	private static void loadImageBatch(String fileName, int[] fillIds) {
		DataInputStream stream;
		try {
			stream = Game.openResource(fileName);
			// The first short is a header value that this loader does not use.
			stream.readShort(); // skip header value
			short imageCount = stream.readShort();

			for(int idx = 0; idx < imageCount; idx++) {
				short imgId = stream.readShort();
				// Each record is an id, a byte length and then the image bytes. The length is
				// needed to skip images that are not wanted.
				int size = stream.readInt();

				boolean matched = false;
				if(fillIds != null) {
					for(int k = 0; k < fillIds.length; k++) {
						if(fillIds[k] == imgId) {
							matched = true;
							break;
						}
					}
				} else {
					matched = true;
				}

				// Already-loaded images are skipped, so calling this again never decodes the same
				// image twice.
				if(!matched || (matched && images[imgId] != null)) {
					stream.skip(size);
				} else {
					byte[] data = new byte[size];
					stream.readFully(data);
					images[imgId] = Image.createImage(data, 0, data.length);
				}
			}

			stream.close();
		} catch(Exception e) {
			// Silently catch IO errors
		}
	}

	/**
	 * Loads all images referenced by the sprite map for a specific
	 * state/page context.
	 * <p>
	 * Only images referenced by sprite entries for the given context
	 * that are not already loaded will be fetched from the resource file.
	 * </p>
	 *
	 * @param targetState   state to filter on (-1 for all)
	 * @param targetPage    page to filter on (-1 for all)
	 * @param targetSprite  not used
	 */
	public static void loadMissingImages(int targetState, int targetPage, int targetSprite) {
		Vector imgQueue = new Vector();

		for(int state = 0; state < spriteMap.length; state++) {
			// -1 acts as a wildcard for state and page. targetSprite is ignored, so a whole page
			// is always loaded.
			if(state == targetState || targetState == -1) {
				short[][][] stateSprites = spriteMap[state];
				for(int page = 0; page < stateSprites.length; page++) {
					if(page == targetPage || targetPage == -1) {
						short[][] pageSprites = stateSprites[page];
						for(int sel = 0; sel < pageSprites.length; sel++) {
							short[] entries = pageSprites[sel];
							for(int idx = 0; idx < entries.length; idx += 3) {
								short spriteIdx = entries[idx];
								short imgId = spriteTable[spriteIdx][0];
								// The same image id can be queued several times. loadImageBatch
								// only tests membership, so duplicates are harmless.
								if(imgId >= 0 && images[imgId] == null) {
									imgQueue.addElement(new int[]{imgId});
								}
							}
						}
					}
				}
			}
		}

		int[] ids = new int[imgQueue.size()];
		for(int idx = 0; idx < ids.length; idx++) {
			ids[idx] = ((int[])imgQueue.elementAt(idx))[0];
		}

		// The ids are read from the same ur.bin whose first short gave the size of the image array
		// in loadData.
		loadImageBatch("ur.bin", ids);
	}

	/**
	 * Unloads the images referenced by sprite group (1, 0, 0).
	 *
	 * @param targetState   not used
	 * @param targetPage    not used
	 * @param targetSprite  not used
	 */
	public static void unloadGroupImages(int targetState, int targetPage, int targetSprite) {
		for(int state = 0; state < spriteMap.length; state++) {
			// Only group (1, 0, 0) is unloaded whatever arguments are passed, which releases the
			// main-menu background images.
			if(state == 1) {
				short[][][] stateSprites = spriteMap[state];
				for(int page = 0; page < stateSprites.length; page++) {
					if(page == 0) {
						short[][] pageSprites = stateSprites[page];
						for(int sel = 0; sel < pageSprites.length; sel++) {
							if(sel == 0) {
								short[] entries = pageSprites[sel];
								for(int idx = 0; idx < entries.length; idx += 3) {
									short spriteIdx = entries[idx];
									short imgId = spriteTable[spriteIdx][0];
									if(imgId >= 0 && images[imgId] != null) {
										images[imgId] = null;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	// ---- Sprite group retrieval ----

	/**
	 * Returns the pre-calculated sprite group rectangles for the given
	 * group key.
	 *
	 * @param groupKey identifier encoding (state << 16) | (page << 8) | selection
	 * @return array of [sprite value, x, y, w, h] rectangles
	 */
	public static int[][] getSpriteGroup(int groupKey) {
		// The result is null when the group has no placeholder sprites, because loadData only
		// caches non-empty groups.
		return (int[][])spriteGroups.get(String.valueOf(groupKey));
	}

	/**
	 * Draws the full sprite group at the given position.
	 * <p>
	 * Iterates through the sprite group's entries and draws each image
	 * sprite; entries that are not images are skipped.
	 * </p>
	 *
	 * @param g      the graphics context
	 * @param groupKey sprite group identifier (state << 16 | page << 8 | sel)
	 * @param cx     center X position
	 * @param cy     center Y position
	 */
	public static void drawSpriteGroup(Graphics g, int groupKey, int cx, int cy) {
		int pos = 0;
		// This decodes the same (state << 16 | page << 8 | sel) packing used by the group cache.
		int state = groupKey >> 16 & 0xff;
		int page = groupKey >> 8 & 0xff;
		int sel = groupKey & 0xff;

		short[] compound = spriteMap[state][page][sel];
		short[] sprite = null;
		int len = compound.length;

		while(pos < len) {
			short spriteIdx = compound[pos++];
			sprite = spriteTable[spriteIdx];

			// Placeholder entries still take up a triplet, so the two offsets are skipped to keep
			// the read position aligned.
			if(sprite[0] < 0) {
				pos++;
				pos++;
				continue;
			}

			short transform = 0;
			// The transform is optional; a 5-element sprite definition is drawn untransformed.
			if(sprite.length > 5) {
				transform = sprite[5];
			}

			short dx = compound[pos++];
			short dy = compound[pos++];

			// Offsets put the sprite's center at (cx+dx, cy+dy). Anchor 20 is TOP|LEFT, so half of
			// each dimension is subtracted.
			Game.drawImageRegion(g, images[sprite[0]],
				sprite[1], sprite[2], sprite[3], sprite[4],
				cx + dx - (sprite[3] >> 1),
				cy + dy - (sprite[4] >> 1),
				20, transform);
		}
	}

	/**
	 * Draws a sprite group centered within the given layout rectangle.
	 *
	 * @param g        the graphics context
	 * @param groupKey sprite group identifier
	 * @param rect     layout rectangle {0, x, y, w, h}
	 */
	public static void drawSpriteInRect(Graphics g, int groupKey, int[] rect) {
		// Centering in fullScreenRect lands on (88, 104), the same origin the cached placeholder
		// rects are built from.
		drawSpriteGroup(g, groupKey,
			rect[1] + (rect[3] >> 1),
			rect[2] + (rect[4] >> 1));
	}

	/**
	 * Draws a sprite group covering the full screen area
	 * (0, 0, 176x208).
	 *
	 * @param g   the graphics context
	 * @param key sprite group identifier
	 */
	public static void drawSpriteGroupFull(Graphics g, int key) {
		drawSpriteInRect(g, key, fullScreenRect);
	}

	/**
	 * Draws wrapped text within a bounded rectangle.
	 * <p>
	 * Splits text at '&amp;' (line break marker) and '$' (line break after
	 * which the remaining lines use a different color), and wraps at the
	 * boundary width.
	 * </p>
	 *
	 * @param g     the graphics context
	 * @param text  text to wrap and draw
	 * @param yOffset vertical offset added to every line
	 * @param bounds rect: {0, x, y, width, height} used as clip area
	 * @param align text alignment (17 centered or 20 left)
	 * @return total drawn height in pixels
	 */
	public static int drawWrappedText(Graphics g, String text, int yOffset, int[] bounds, int align) {
		int left = bounds[1];
		int top = bounds[2];
		int width = bounds[3];
		int height = bounds[4];
		int cursorY = top;
		int cursorX = left;
		int lineWidth = 0;
		int startIdx = 0;
		String line = null;
		int lastY = 0;
		int origColor = g.getColor();
		boolean highlight = false;

		for(int idx = 0; idx < text.length(); idx++) {
			char c = text.charAt(idx);
			// The width grows before the break tests, so an over-wide character is counted and
			// then handed back by idx-- below.
			lineWidth += DrawUtil.charWidth(c);

			if(c == '&') {
				// The marker character itself is dropped from the line.
				line = text.substring(startIdx, idx);
				startIdx = idx + 1;
				lineWidth = 0;
			} else if(c == '$') {
				line = text.substring(startIdx, idx);
				// Lines drawn after the '$' line switch to the highlight color. The flag is never
				// reset within one call.
				highlight = true;
				startIdx = idx + 1;
				lineWidth = 0;
			} else if(lineWidth > width) {
				// The character that overflowed is left for the next line. A single glyph wider
				// than the rect would repeat forever.
				idx--;
				line = text.substring(startIdx, idx + 1);
				lineWidth = 0;
				startIdx = idx + 1;
			} else if(idx == text.length() - 1) {
				line = text.substring(startIdx, idx + 1);
				lineWidth = 0;
			}

			if(line != null) {
				// The clip keeps scrolled lines inside the rect. It is reset to the full 176x208
				// screen afterwards, not to the previous clip.
				g.setClip(left, top, width, height);

				switch(align) {
					case 17:
						// Case 17 sets x to the center and falls through to share the draw call.
						// Any other alignment draws nothing.
						cursorX = left + width / 2;
						// fall through
					case 20:
						DrawUtil.drawText(g, line, cursorX, cursorY + yOffset, align, origColor);
						break;
				}

				// Each line advances a fixed 18 px, so the returned height is 18 times the number
				// of lines drawn.
				cursorY += 18;
				lastY = cursorY;
				line = null;

				if(highlight) {
					origColor = 3353554;
				}

				g.setClip(0, 0, 176, 208);
			}
		}

		return lastY - top;
	}

	// ============================================================
	// == Main update loop ==
	// ============================================================

	/**
	 * Per-frame update logic.
	 * <p>
	 * Dispatches input handling to the appropriate sub-controller
	 * based on the current menu state, confirmation dialog state,
	 * and sub-view flags.
	 * </p>
	 *
	 * @return {@code -1} if no known menu is active, otherwise 0
	 */
	public static int update() {
		switch(curMenu) {
			case 0:
				return 0;

			case 1: {
				// --- Main menu input handling ---

				// An active sub-view intercepts all input
				if(inAchievementView) {
					return updateAchievementView();
				}
				if(inRecordsView) {
					return updateRecordsView();
				}

				// Confirmation dialog: delete save data
				if(confirmDelete) {
					// OK key pressed
					if(Column.testMask(20608)) {
						// Clearing keyState after a handled key keeps the same press from also
						// reaching later tests this frame or next frame.
						Game.keyState = 0;
						// Start as a new game
						mode = 0;
						Game.resetProgress();
						popMenu();
						// The main menu is popped before the mode screen is pushed, so the mode
						// screen sits at the bottom of the stack.
						enterMenu(2);
						// The saved data is reset only after the user confirms, not when the
						// dialog opens.
						Game.resetSaveData();
						confirmDelete = false;
					}
					// Cancel
					if(Column.testMask(40960)) {
						Game.keyState = 0;
						confirmDelete = false;
					}
					return 0;
				}

				// Confirmation dialog: no save data
				if(confirmNoSave) {
					// Cancel only
					if(Column.testMask(40960)) {
						Game.keyState = 0;
						confirmNoSave = false;
					}
					return 0;
				}

				// Developer information sub-view
				if(inAbout) {
					if(Column.testMask(2)) {
						Game.keyState = 0;
						if(aboutToggle == 0) {
							aboutToggle = 1;
						}
					}
					if(Column.testMask(1)) {
						Game.keyState = 0;
						if(aboutToggle == 1) {
							aboutToggle = 0;
						}
					}
					// Cancel -- return to main menu
					if(Column.testMask(40960)) {
						Game.keyState = 0;
						inAbout = false;
					}
					return 0;
				}

				// Controls help sub-view
				if(inHelp) {
					if(Column.testMask(40960)) {
						Game.keyState = 0;
						inHelp = false;
					}
					return 0;
				}

				// Exit confirmation
				if(confirmExit) {
					// After OK, the first screen shown is ScreenManager's. Its own keys (4096,
					// 8192) then either open it or stop the game.
					if(Game.exitScreenShown) {
						if(Column.testMask(4096)) {
							Game.keyState = 0;
							ScreenManager.open(true);
						}
						// Stop the game
						else if(Column.testMask(8192)) {
							Game.keyState = 0;
							Game.running = false;
						}
					} else {
						// OK -- switch to the exit screen
						if(Column.testMask(20608)) {
							Game.keyState = 0;
							Game.exitScreenShown = true;
						}
						// Cancel -- close the exit dialog
						else if(Column.testMask(40960)) {
							Game.keyState = 0;
							confirmExit = false;
						}
					}
					return 0;
				}

				// Main menu item selection
				int input = menuCursor.handleInput(2, 0);
				// The cursor row must be read before updateScrollWindow, which uses selectedItem
				// to move the viewport.
				selectedItem = menuCursor.getRow();

				// Refresh visible rows if scrolled
				updateScrollWindow();

				switch(input) {
					case -1:
						switch(selectedItem) {
							// "New game"
							case 0:
								if(hasSaveData) {
									confirmDelete = true;
									// Deleting a save needs confirmation; without one, "New game"
									// goes straight to mode selection.
									showDialog("\u662f\u5426\u5220\u9664\u5b58\u6863", "\u786e\u5b9a", "\u53d6\u6d88");
								} else {
									// No save -- go to mode selection
									mode = 0;
									Game.resetProgress();
									popMenu();
									enterMenu(2);
								}
								break;

							// "Continue game"
							case 1:
								if(hasSaveData) {
									Game.loadRecord("ssrg", 1);
									popMenu();
									mode = 1;
									enterMenu(2);
								} else {
									confirmNoSave = true;
									showDialog("\u6ca1\u6709\u5b58\u6863", null, "\u8fd4\u56de");
								}
								break;

							// "More games"
							case 2:
								ScreenManager.open(true);
								break;

							// "Records"
							case 3:
								subSelection = 0;
								selectedSlot = 0;
								inRecordsView = true;
								updateRecordsView();
								break;

							// "Achievements"
							case 4:
								subSelection = 0;
								selectedSlot = 0;
								// Rows are appended again on every updateAchievementView call, so
								// the result depends on TileGrid's append policy.
								achievementGrid.allocate(20, 1);
								inAchievementView = true;
								for(int idx = 0; idx < Game.achievementIds.length; idx++) {
									achievementGrid.append(Game.achievementIds[idx]);
								}
								for(int idx = 0; idx < levelSlots[0].length; idx++) {
									levelSlots[1][idx] = -1;
								}
								subSelection = 0;
								totalAchievements = achievementGrid.count();
								// Achievement page rects start at group 67840 and are offset by
								// the page index in updateAchievementView.
								achieveRects = getSpriteGroup(67840);
								updateAchievementView();
								break;

							// "Help"
							case 5:
								// Scrolling text starts 40 px down inside scrollBounds and moves
								// up 3 px each frame.
								scrollY = 40;
								inHelp = true;
								break;

							// "About"
							case 6:
								scrollY = 40;
								aboutToggle = 0;
								inAbout = true;
								break;

							// "Quit"
							case 7:
								confirmExit = true;
								showDialog("\u662f\u5426\u9000\u51fa\u6e38\u620f", "\u786e\u5b9a", "\u53d6\u6d88");
								break;
						}
						break;
				}
				return 0;
			}

			case 2: {
				// --- Mode selection menu ---

				// Dialog is open
				if(dialogOpen) {
					// OK
					if(Column.testMask(20608)) {
						Game.keyState = 0;
						dialogOpen = false;
					}
					return 0;
				}

				int input = menuCursor.handleInput(2, 1);
				selectedItem = menuCursor.getRow();

				switch(input) {
					case -1:
						switch(selectedItem) {
							// Challenge mode
							case 2:
								if(Game.challengeUnlocked) {
									Game.difficulty = 2;
									Game.selectLevel(11, false);
									// State 3 loads the level and plays it. Challenge mode always
									// starts at level 11 and ignores the unlock grid.
									Game.setState((byte)3);
								} else {
									showDialog("\u666e\u901a\u6216\u56f0\u96be\u6a21\u5f0f\u672a\u80fd\u901a\u5173", "\u786e\u5b9a", null);
								}
								break;

							// Normal or hard difficulty
							default:
								Game.difficulty = selectedItem;
								if(mode == 0) {
									// A new game starts only if the difficulty's first level is
									// still locked. Otherwise the selection does nothing, since no
									// branch covers it.
									if(Game.levelUnlocked[selectedItem][0] == 0) {
										Game.selectLevel(0, false);
										Game.setState((byte)3);
									}
								} else if(Game.levelUnlocked[selectedItem][0] == 0) {
									Game.selectLevel(0, false);
									Game.setState((byte)3);
								} else {
									// The level grid returns to whatever menu opened it, here mode
									// selection.
									savedMenu = curMenu;
									popMenu();
									enterMenu(9);
								}
								break;
						}
						break;

					case -2:
						popMenu();
						enterMenu(1);
						break;
				}
				return 0;
			}

			case 3:
				return 0;

			case 4: {
				// --- Pause menu ---

				// Help sub-panel
				if(inHelp) {
					if(Column.testMask(40960)) {
						Game.keyState = 0;
						inHelp = false;
					}
					return 0;
				}

				// Return-to-main confirmation
				if(confirmReturn) {
					// OK
					if(Column.testMask(20608)) {
						Game.keyState = 0;
						popMenu();
						// Popping the pause menu before the state change keeps it out of the stack
						// the next screen sees.
						Game.setState((byte)2);
					}
					// Cancel
					if(Column.testMask(40960)) {
						Game.keyState = 0;
						confirmReturn = false;
					}
					return 0;
				}

				int input = menuCursor.handleInput(2, 0);
				selectedItem = menuCursor.getRow();

				switch(input) {
					// Selected: continue game / view help / return
					case -1:
						switch(selectedItem) {
							// Continue game
							case 0:
								popMenu();
								Game.setState((byte)4);
								break;
							// Help
							case 1:
								scrollY = 40;
								inHelp = true;
								break;
							// Return to main
							case 2:
								confirmReturn = true;
								showDialog("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", "\u786e\u5b9a", "\u8fd4\u56de");
								break;
						}
						break;
				}
				return 0;
			}

			case 5:
				return 0;

			case 6:
				return 0;

			case 7:
				return 0;

			case 8:
				// Stage result screen
				if(Column.testMask(20608)) {
					// Results are saved on confirm, before the next menu, so a quit from the next
					// menu keeps them.
					Game.saveRecord("ssrg", 1);
					Game.keyState = 0;
					// Only normal and hard (0, 1) have a next-stage menu. Challenge goes straight
					// back to state 2.
					if(Game.difficulty < 2) {
						// Not challenge mode -- go to the after-stage menu
						popMenu();
						enterMenu(10);
					} else {
						Game.setState((byte)2);
					}
				}
				return 0;

			case 9: {
				// --- Level grid ---

				// Close the locked-level dialog
				if(confirmStage) {
					// OK
					if(Column.testMask(20608)) {
						Game.keyState = 0;
						confirmStage = false;
					}
				}

				// The cursor is a 4x3 grid, so current() returns the cell value, which
				// fillSequential makes the level index 0 to 11.
				int input = menuCursor.handleInput(0, 0);
				selectedItem = menuCursor.current();

				switch(input) {
					case -1:
						// Input is still processed while the locked-level dialog is open, so OK
						// can both close the dialog and select.
						if(Game.levelUnlocked[Game.difficulty][selectedItem] == 0) {
							// Stage not unlocked
							confirmStage = true;
							showDialog("\u5173\u5361\u672a\u5f00\u542f", "\u786e\u5b9a", null);
						} else {
							popMenu();
							Game.selectLevel(selectedItem, false);
							Game.setState((byte)3);
						}
						break;

					case -2:
						popMenu();
						enterMenu(savedMenu);
						break;
				}
				return 0;
			}

			case 10: {
				// --- After-stage menu ---

				// Close the next-stage-locked dialog
				if(confirmNext) {
					// OK
					if(Column.testMask(20608)) {
						Game.keyState = 0;
						confirmNext = false;
					}
				}

				// Return-to-main confirmation
				if(confirmMain) {
					// OK
					if(Column.testMask(20608)) {
						Game.keyState = 0;
						Game.setState((byte)2);
					}
					// Cancel
					if(Column.testMask(40960)) {
						Game.keyState = 0;
						confirmMain = false;
					}
					return 0;
				}

				// Records sub-view
				if(inRecordsView) {
					return updateRecordsView();
				}

				int input = menuCursor.handleInput(2, 1);
				selectedItem = menuCursor.getRow();

				switch(input) {
					case -1:
						switch(selectedItem) {
							// Next stage
							case 0:
								// After level 11 there is no next level in the 12-level row, so it
								// counts as not open.
								if(Game.currentLevel < 11 && Game.levelUnlocked[Game.difficulty][Game.currentLevel + 1] == 1) {
									Game.selectLevel(Game.currentLevel + 1, false);
									Game.setState((byte)3);
								} else {
									confirmNext = true;
									showDialog(
										"\u672a\u80fd\u901a\u8fc7\u6b64\u5173\uff0c\u4e0b\u4e00\u5173\u5361\u4e0d\u80fd\u5f00\u542f",
										"\u786e\u5b9a", null);
								}
								break;

							// Replay this stage
							case 1:
								Game.selectLevel(Game.currentLevel, false);
								Game.setState((byte)3);
								break;

							// View records
							case 2:
								subSelection = 0;
								selectedSlot = 0;
								inRecordsView = true;
								updateRecordsView();
								break;

							// Select stage
							case 3:
								savedMenu = curMenu;
								// No pop happens here, so the after-stage menu stays under the
								// grid, and a back press through enterMenu(savedMenu) truncates
								// the stack to it.
								enterMenu(9);
								break;

							// Return to main
							case 4:
								confirmMain = true;
								showDialog("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355", "\u786e\u5b9a", "\u53d6\u6d88");
								break;
						}
						break;
				}
				return 0;
			}

			default:
				return -1;
		}
	}

	/**
	 * Renders the current menu state and all its sub-views.
	 * <p>
	 * Walks the menu stack from bottom to top, drawing each menu
	 * layer in order so that lower screens appear behind upper ones.
	 * </p>
	 *
	 * @param g the graphics context
	 */
	public static void paint(Graphics g) {
		int stackIdx = 0;

		// Drawing runs from the bottom of the stack upward so upper menus paint over lower ones.
		// Unknown states draw nothing.
		while(stackIdx <= stackTop) {
			switch(menuStack[stackIdx]) {

				// ---- Main menu (1) ----
				case 1:
					if(Game.exitScreenShown) {
						ScreenManager.paint(g, 176, 208);
						break;
					}

					Game.drawBackground(g, 0);
					drawSpriteGroupFull(g, 65536);

					if(inAchievementView) {
						// Draw achievement view
						drawSpriteGroupFull(g, 67584);

						// Title
						DrawUtil.drawText(g, "\u6210    \u5c31",
							achieveRects[0][1] + achieveRects[0][3] / 2,
							achieveRects[0][2], 17, 0);

						// Draw achievement slots
						for(int idx = 0; idx < 5; idx++) {
							if(levelSlots[1][idx] != -1) {
								if(selectedSlot == idx) {
									drawSpriteInRect(g, 67586, achieveRects[idx + 1]);
								} else {
									drawSpriteInRect(g, 67585, achieveRects[idx + 1]);
								}
								DrawUtil.drawText(g,
									LevelData.achievementTexts[levelSlots[1][idx]][0][0],
									achieveRects[idx + 1][1] + achieveRects[idx + 1][3] / 2,
									achieveRects[idx + 1][2] + 5, 17, 0);
							}
						}

						// Draw achievement description
						if(levelSlots[1][selectedSlot] != -1) {
							// White text is set with setColor, because drawWrappedText draws in
							// the current color until a '$' switches it.
							g.setColor(16777215);
							drawWrappedText(g,
								LevelData.achievementTexts[levelSlots[1][selectedSlot]][1][0],
								0, achieveRects[6], 20);
						}

						// Page indicators
						if(totalAchievements / 5 == 1) {
							if(pageIndex == 0) {
								drawSpriteInRect(g, 67588, achieveRects[8]);
							} else {
								drawSpriteInRect(g, 67587, achieveRects[7]);
							}
						} else if(totalAchievements / 5 == 2) {
							if(pageIndex == 0) {
								drawSpriteInRect(g, 67588, achieveRects[10]);
							} else if(pageIndex == 2) {
								drawSpriteInRect(g, 67587, achieveRects[9]);
							} else {
								drawSpriteInRect(g, 67587, achieveRects[9]);
								drawSpriteInRect(g, 67588, achieveRects[10]);
							}
						}

						drawSpriteInRect(g, 459008, achieveRects[9]);
						drawSpriteInRect(g, 459009, achieveRects[10]);

					} else if(inRecordsView) {
						// Records view
						drawRecords(g);

					} else if(confirmDelete) {
						// Delete confirmation dialog
						drawDialog(g, 0);

					} else if(confirmNoSave) {
						// No-save dialog
						drawDialog(g, 0);

					} else if(confirmExit) {
						// Exit confirmation dialog
						drawDialog(g, 0);

					} else if(inAbout) {
						// Developer information screen
						g.setColor(0);
						g.fillRect(0, 0, 176, 208);
						g.setColor(16777215);

						int textHeight = drawWrappedText(g,
							"\u5f00\u53d1\u5546\uff1a\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4" +
							"&\u5ba2\u670d\u7535\u8bdd\uff1a4000000000" +
							"&\u5ba2\u670d\u90ae\u7bb1\uff1aservice@studio.example" +
							"&&\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4\u4e3a<<\u4ed3\u9f20\u603b\u52a8\u5458>>" +
							"\u6e38\u620f\u8f6f\u4ef6\u8457\u4f5c\u6743\u4eba\uff0c\u5728\u4e2d\u56fd\u5927\u9646\u4ece\u4e8b\u672c\u6e38\u620f\u7684\u5546\u4e1a\u8fd0\u8425\uff0c" +
							"\u540c\u65f6\u8d1f\u8d23\u5904\u7406\u672c\u6e38\u620f\u8fd0\u8425\u7684\u76f8\u5173\u670d\u52a1\u548c\u6280\u672f\u652f\u6301\u3002",
							scrollY -= 3, scrollBounds, 20);

						// Once scrolled past text height, restart from the bottom
						if(-scrollY > textHeight) {
							scrollY = scrollBounds[4];
						}

						// "Return" text at bottom right
						g.setColor(16777215);
						g.drawString("\u8fd4\u56de", 176, 208, 40);

					} else if(inHelp) {
						// Controls help screen
						drawHelp(g);

					} else {
						// Main menu item list
						drawSpriteGroupFull(g, 65792);

						// Draw menu item entries
						for(int idx = 0; idx < 4; idx++) {
							if(visibleCursor == idx) {
								drawSpriteInRect(g, 65794, layoutRects[idx]);
							} else {
								drawSpriteInRect(g, 65793, layoutRects[idx]);
							}

							// Item 2 ("More games") is always drawn in red so it stands out.
							if(itemSlots[idx][0] == 2) {
								DrawUtil.drawText(g,
									mainMenuItems[itemSlots[idx][0]],
									layoutRects[idx][1] + layoutRects[idx][3] / 2,
									layoutRects[idx][2] + 10, 17, 16711680);
							} else {
								DrawUtil.drawText(g,
									mainMenuItems[itemSlots[idx][0]],
									layoutRects[idx][1] + layoutRects[idx][3] / 2,
									layoutRects[idx][2] + 10, 17, 0);
							}
						}

						// Scroll bar
						drawScrollBar(g, 8, selectedItem, layoutRects[4]);

						drawSpriteInRect(g, 459008, layoutRects[5]);
					}
					break;

				// ---- Mode selection (2) ----
				case 2:
					drawSpriteGroupFull(g, 65536);
					drawSpriteGroupFull(g, 67072);

					// Mode entries
					for(int idx = 0; idx < 3; idx++) {
						if(selectedItem == idx) {
							drawSpriteInRect(g, 67074, layoutRects[idx]);
						} else {
							drawSpriteInRect(g, 67073, layoutRects[idx]);
						}
						DrawUtil.drawText(g,
							modeNames[idx],
							layoutRects[idx][1] + layoutRects[idx][3] / 2,
							layoutRects[idx][2] + 5, 17, 0);
					}

					drawSpriteInRect(g, 459008, layoutRects[3]);
					drawSpriteInRect(g, 459009, layoutRects[4]);

					// Dialog if open
					if(dialogOpen) {
						drawDialog(g, 0);
					}
					break;

				// ---- Loading screen (3) ----
				case 3: {
					hintRects = getSpriteGroup(131072);
					Game.drawBackground(g, 0);

					// Draw hint text
					DrawUtil.drawText(g,
						"\u6e38\u620f\u63d0\u793a\uff1a", 88, hintRects[0][2], 17, 16711935);
					DrawUtil.drawText(g,
						LevelData.levelTexts[Game.currentLevel][0][0],
						88, hintRects[0][2] + 20, 17, 65535);
					DrawUtil.drawText(g,
						"\u672c\u5173\u76ee\u6807\u6551\u63f4\uff1a" + Game.rescueTarget,
						88, hintRects[0][2] + 40, 17, 65535);

					// Progress bar frame
					g.setColor(16302676);
					g.drawRect(hintRects[1][1] - 2, hintRects[1][2] - 2,
						hintRects[1][3] + 2, 10);
					g.setColor(7281152);
					g.drawRect(hintRects[1][1] - 1, hintRects[1][2] - 1,
						hintRects[1][3], 8);
					g.setColor(3983343);

					// Progress as percentage of 100
					int progressWidth = Game.loadProgress * (hintRects[1][3] - 2) / 100;
					g.fillRect(hintRects[1][1], hintRects[1][2], progressWidth, 7);
					break;
				}

				// ---- Pause menu (4) ----
				case 4:
					drawPauseMenu(g);
					break;

				// ---- In-game status display (6) ----
				case 6:
					drawGameHud(g);
					break;

				// ---- Stage result (8) ----
				case 8:
					drawStageResult(g);
					break;

				// ---- Level grid (9) ----
				case 9:
					drawLevelGrid(g);
					break;

				// ---- After-stage menu (10) ----
				case 10:
					drawAfterStageMenu(g);
					break;
			}
			stackIdx++;
		}
	}

	// ============================================================
	// == Menu stack manipulation ==
	// ============================================================

	/**
	 * Enters a menu state by either searching the stack for an existing
	 * entry of that state, or pushing it as a new entry.
	 * <p>
	 * After updating the state and stack, the appropriate per-state
	 * initialization code runs (loading layout rects, resetting
	 * cursors, etc.).
	 * </p>
	 *
	 * @param targetMenu the menu state to enter
	 */
	public static void enterMenu(int targetMenu) {
		boolean found = false;
		int idx = 0;

		// Search the stack for this menu state
		while(idx <= stackTop) {
			// If the state is already on the stack, everything above it is discarded and control
			// returns to it.
			if(menuStack[idx] == targetMenu) {
				found = true;
				stackTop = idx;
				curMenu = menuStack[stackTop];
				if(stackTop > 0) {
					prevMenu = menuStack[stackTop - 1];
				} else {
					prevMenu = -1;
				}
				break;
			}
			idx++;
		}

		// Not found -- push as new entry
		if(!found) {
			prevMenu = curMenu;
			curMenu = targetMenu;
			stackTop++;
			// Pushes are not bounds-checked against the 15-slot stack.
			menuStack[stackTop] = curMenu;
		}

		// Per-menu initialization
		switch(curMenu) {

			case 0:
				break;

			// --- Main menu (1) ---
			case 1: {
				hasSaveData = Game.hasRecord(1);
				confirmDelete = false;
				confirmNoSave = false;
				inAchievementView = false;
				inAbout = false;
				inHelp = false;
				confirmExit = false;
				inRecordsView = false;

				// The record is reloaded on every entry to the main menu, so the records and
				// achievements it shows are current.
				Game.loadRecord("ssrg", 1);
				mode = -1;

				// Pre-retrieve main menu layout rects
				layoutRects = getSpriteGroup(65792);
				recordRects = getSpriteGroup(66816);

				scrollOffset = 0;
				selectedItem = 0;
				subSelection = 0;
				levelIndex = 0;
				aboutToggle = 0;

				// Initialize main menu cursor
				menuCursor = new TileGrid();
				menuCursor.allocate(mainMenuItems.length, 1);
				menuCursor.fillSequential();

				itemSlots = new int[4][1];
				levelSlots = new int[2][5];

				recordGrid = new TileGrid();
				recordGrid.allocate(12, 1);
				achievementGrid = new TileGrid();
				achievementGrid.allocate(14, 1);

				// Position row at the first item (1 if save exists, else 0)
				if(hasSaveData) {
					// With a save, the cursor starts on "Continue game" (row 1).
					menuCursor.setRow(1, 0);
				} else {
					menuCursor.setRow(0, 0);
				}
				// itemSlots must exist before this call, which reads the cursor into them.
				updateScrollWindow();
				break;
			}

			// --- Mode selection (2) ---
			case 2:
				selectedItem = 0;
				dialogOpen = false;
				layoutRects = getSpriteGroup(67072);
				menuCursor = new TileGrid();
				menuCursor.allocate(3, 1);
				menuCursor.fillSequential();
				break;

			case 3:
				break;

			// --- Pause menu (4) ---
			case 4:
				selectedItem = 0;
				confirmReturn = false;
				inHelp = false;
				layoutRects = getSpriteGroup(196864);
				menuCursor = new TileGrid();
				menuCursor.allocate(pauseMenuItems.length, 1);
				menuCursor.fillSequential();
				break;

			case 5:
				break;

			// --- In-game status display (6) ---
			case 6:
				layoutRects = getSpriteGroup(196608);
				blinkTick = 0;
				break;

			case 7:
				break;

			// --- Stage result (8) ---
			case 8:
				newUnlock = false;
				EffectManager.reset();

				layoutRects = getSpriteGroup(262144);
				bestScore = Game.challengeBest;

				if(Game.difficulty < 2) {
					// Normal or Hard mode
					// Load current best record
					bestScore = Game.bestScores[Game.difficulty][Game.currentLevel];

					// Update record if current score is higher
					if(Game.score > bestScore) {
						Game.bestScores[Game.difficulty][Game.currentLevel] = Game.score;
					}

					// Check if stage was cleared
					if(Game.rescued >= Game.rescueTarget) {
						// Unlock next stage
						if(Game.currentLevel < 11) {
							Game.levelUnlocked[Game.difficulty][Game.currentLevel + 1] = 1;
						} else {
							Game.challengeUnlocked = true;
						}
						newUnlock = true;

						// Award achievements based on stage
						switch(Game.currentLevel) {
							case 2:
								if(Game.isAchievementOpen((short)10)) {
									Game.grantAchievement(10);
								}
								break;
							case 4:
								if(Game.lives >= 3 && Game.isAchievementOpen((short)5)) {
									Game.grantAchievement(5);
								}
								break;
							case 5:
								if(Game.isAchievementOpen((short)11)) {
									Game.grantAchievement(11);
								}
								break;
							case 8:
								if(Game.isAchievementOpen((short)12)) {
									Game.grantAchievement(12);
								}
								break;
							case 11:
								if(Game.isAchievementOpen((short)13)) {
									Game.grantAchievement(13);
								}
								break;
						}

						// Level index 5 -- achievement when lives >= 3
						if(Game.currentLevel == 5) {
							if(Game.lives >= 3 && Game.isAchievementOpen((short)5)) {
								Game.grantAchievement(5);
							}
						}
					}
					// Stage not cleared but first stage
					else if(Game.currentLevel == 0) {
						if(Game.isAchievementOpen((short)1)) {
							Game.grantAchievement(1);
						}
					}
				}
				// Challenge mode with a new best score
				else if(Game.score > Game.challengeBest) {
					// Challenge records count only on a new best; achievement 14 also needs a
					// rescue target of at least 60.
					if(Game.rescueTarget >= 60 && Game.isAchievementOpen((short)14)) {
						Game.grantAchievement(14);
					}
					Game.challengeBest = Game.score;
					newUnlock = true;
				}

				if(newUnlock) {
					PlayerSprite.player.setStateTo((short)3, (short)0);
				} else {
					PlayerSprite.player.setStateTo((short)4, (short)0);
				}
				break;

			// --- Level grid (9) ---
			case 9:
				confirmStage = false;
				layoutRects = getSpriteGroup(67328);
				selectedItem = 0;

				// Level grid: 4 x 3
				menuCursor = new TileGrid();
				menuCursor.allocate(4, 3);
				menuCursor.fillSequential();
				break;

			// --- After-stage menu (10) ---
			case 10:
				inRecordsView = false;
				confirmMain = false;
				confirmNext = false;
				selectedItem = 0;

				menuCursor = new TileGrid();
				menuCursor.allocate(5, 1);
				menuCursor.fillSequential();

				// Pre-retrieve sprite group rects
				recordRects = getSpriteGroup(66816);
				achieveRects = getSpriteGroup(262400);
				break;
		}
	}

	/**
	 * Pops the top menu from the stack, returning to the previous state.
	 * <p>
	 * The stack top is decremented. If the stack becomes empty,
	 * {@link #curMenu} is set to -1.
	 * </p>
	 */
	public static void popMenu() {
		prevMenu = curMenu;
		// Popping does not clear the slot, so enterMenu's search must stop at stackTop to ignore
		// stale entries.
		stackTop--;

		if(stackTop >= 0) {
			curMenu = menuStack[stackTop];
		} else {
			curMenu = -1;
			// Extra pops are clamped so the stack never goes below empty.
			if(stackTop < -1) {
				stackTop = -1;
			}
		}
	}

	/**
	 * Pops all menu states from the stack, clearing the menu system.
	 */
	public static void clearMenus() {
		while(stackTop >= 0) {
			popMenu();
		}
	}

	// ============================================================
	// == Sub-controllers ==
	// ============================================================

	/**
	 * Records view controller.
	 * <p>
	 * Handles difficulty tab navigation, level scrolling, and the
	 * "Back" action.
	 * </p>
	 *
	 * @return always 0
	 */
	private static int updateRecordsView() {
		// Cancel key returns to previous screen
		if(Column.testMask(40960)) {
			Game.keyState = 0;
			inRecordsView = false;
		}

		// Previous difficulty
		if(Column.testMask(4)) {
			Game.keyState = 0;
			subSelection--;
			// Difficulty tabs clamp at 0 and 2 and do not wrap.
			if(subSelection < 0) {
				subSelection = 0;
			}
		}

		// Next difficulty
		if(Column.testMask(8)) {
			Game.keyState = 0;
			subSelection++;
			if(subSelection > 2) {
				subSelection = 2;
			}
		}

		// Refresh level list of the selected difficulty
		if(subSelection < 2) {
			// Scores are copied into the cursor grid so handleInput moves over real rows; recordGrid
			// has 12 rows.
			for(int idx = 0; idx < Game.bestScores[subSelection].length; idx++) {
				recordGrid.set(idx, 0, Game.bestScores[subSelection][idx]);
			}
			int input = recordGrid.handleInput(2, 1);
			levelIndex = recordGrid.getRow();
			// Pages are 5 rows. Example: level 7 gives page 1, showing levels 5 to 9 with selectedSlot
			// 2.
			int page = levelIndex / 5;

			for(int idx = 0; idx < levelSlots[0].length; idx++) {
				// The last page has only levels 10 and 11; the other slots are marked -1 so
				// nothing is drawn.
				if(page * 5 + idx < 12) {
					levelSlots[1][idx] = recordGrid.get(page * 5 + idx, 0);
					levelSlots[0][idx] = page * 5 + idx;
				} else {
					levelSlots[1][idx] = -1;
					levelSlots[0][idx] = -1;
				}
			}
			switch(input) {
				case -2:
					inRecordsView = false;
					break;
			}
			selectedSlot = levelIndex % 5;
		} else {
			if(Column.testMask(40960)) {
				Game.keyState = 0;
				inRecordsView = false;
			}
			// The challenge tab has one record, drawn in slot 2.
			selectedSlot = 2;
		}

		return 0;
	}

	/**
	 * Updates the visible scroll window of the main menu: recalculate
	 * visible row range based on {@link #selectedItem} and copy cached
	 * item data.
	 */
	private static void updateScrollWindow() {
		// The window shows 4 rows. Example: selecting 6 from offset 0 moves the offset to 3.
		if(selectedItem > scrollOffset + 3) {
			scrollOffset = selectedItem - 3;
		}
		if(selectedItem < scrollOffset) {
			scrollOffset = selectedItem;
		}

		for(int row = 0; row < 4; row++) {
			for(int col = 0; col <= 0; col++) {
				itemSlots[row][col] = menuCursor.get(scrollOffset + row, col);
			}
		}
		visibleCursor = selectedItem - scrollOffset;
	}

	/**
	 * Draws the controls help text within a scrolling region.
	 *
	 * @param g the graphics context
	 */
	private static void drawHelp(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		g.setColor(16777215);

		int textHeight = drawWrappedText(g,
			"\u4e3b\u83dc\u5355\u64cd\u4f5c" +
			"&\u65b9\u5411\u952e\uff1a\u79fb\u52a8\u9009\u9879" +
			"&\u5de6\u8f6f\u952e\uff0c5\u952e\u53ca\u4e2d\u95f4\u952e\uff1a\u786e\u8ba4" +
			"&\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de" +
			"&\u6e38\u620f\u64cd\u4f5c" +
			"&5\u952e\u53ca\u4e2d\u95f4\u952e\uff1a\u5bf9\u8bdd" +
			"&4,6\u952e\u53ca\u65b9\u5411\u952e\u5de6\u53f3\uff1a\u5de6\u53f3\u79fb\u52a8\u4e3b\u89d2" +
			"&\u5de6\u8f6f\u952e\uff1a\u7cfb\u7edf\u83dc\u5355",
			scrollY, scrollBounds, 20);

		// Scroll only when the text is taller than the visible area
		if(textHeight > scrollBounds[4] - 40 && -(scrollY -= 3) > textHeight) {
			scrollY = scrollBounds[4];
		}

		g.setColor(16761125);
		g.drawString("\u8fd4\u56de", 176, 208, 40);
	}

	/**
	 * Achievement view input handler.
	 * <p>
	 * Navigates through achievement rows, pages forward/backward,
	 * and loads achievement data for the selected page.
	 * </p>
	 *
	 * @return always 0
	 */
	private static int updateAchievementView() {
		// Load achievement data from the global array
		for(int idx = 0; idx < Game.achievementIds.length; idx++) {
			achievementGrid.append(Game.achievementIds[idx]);
		}

		int input = achievementGrid.handleInput(2, 0);
		subSelection = achievementGrid.getRow();

		switch(input) {
			case -2:
				inAchievementView = false;
				break;
		}

		// Previous page (wraps around)
		if(Column.testMask(4)) {
			Game.keyState = 0;
			pageIndex--;
			if(pageIndex < 0) {
				// Wrapping back from page 0 goes to totalAchievements / 5. With exactly 10 entries
				// that gives page 2, which is empty.
				pageIndex = totalAchievements / 5;
			}
			achievementGrid.setRow(pageIndex * 5, 0);
		}

		// Next page (wraps around)
		if(Column.testMask(8)) {
			Game.keyState = 0;
			pageIndex++;
			if(pageIndex > totalAchievements / 5) {
				pageIndex = 0;
			}
			achievementGrid.setRow(pageIndex * 5, 0);
		}

		// Refresh visible slots
		if(subSelection < totalAchievements) {
			pageIndex = subSelection / 5;
			for(int idx = 0; idx < levelSlots[0].length; idx++) {
				levelSlots[1][idx] = achievementGrid.get(pageIndex * 5 + idx, 0);
				levelSlots[0][idx] = pageIndex * 5 + idx;
			}
			selectedSlot = subSelection % 5;
		} else {
			achievementGrid.resetCursor();
		}

		// Rects are reloaded per page, from group 67840 + page.
		achieveRects = getSpriteGroup(67840 + pageIndex);
		return 0;
	}

	/**
	 * Draws the records screen with the best scores per level.
	 *
	 * @param g the graphics context
	 */
	private static void drawRecords(Graphics g) {
		drawSpriteGroupFull(g, 66816);

		// Header
		DrawUtil.drawText(g, "\u8bb0     \u5f55", recordRects[15][1] + recordRects[15][3] / 2,
			recordRects[15][2], 17, 0);

		// Draw difficulty tabs
		for(int idx = 0; idx < 3; idx++) {
			if(subSelection == idx) {
				drawSpriteInRect(g, 66818, recordRects[idx + 10]);
			} else {
				drawSpriteInRect(g, 66817, recordRects[idx + 10]);
			}
			DrawUtil.drawText(g,
				difficultyNames[idx],
				recordRects[idx + 10][1] + recordRects[idx + 10][3] / 2,
				recordRects[idx + 10][2] + 2, 17, 0);
		}

		// Column headers
		DrawUtil.drawText(g,
			"\u5173\u5361", recordRects[13][1] + recordRects[13][3] / 2,
			recordRects[13][2] + 2, 17, 0);
		DrawUtil.drawText(g,
			"\u6700\u9ad8\u5206", recordRects[14][1] + recordRects[14][3] / 2,
			recordRects[14][2] + 2, 17, 0);

		if(subSelection == 2) {
			// Challenge mode -- draw 1 record
			drawSpriteGroup(g, 66819, recordRects[selectedSlot << 1][1] - 3, recordRects[selectedSlot << 1][2] - 1);

			// Score
			g.drawString(Game.challengeBest + "", recordRects[(selectedSlot << 1) + 1][1] +
				recordRects[(selectedSlot << 1) + 1][3] / 2,
				recordRects[(selectedSlot << 1) + 1][2], 17);
			DrawUtil.drawText(g,
				"\u6311\u6218\u5173\u5361", recordRects[selectedSlot << 1][1] +
				recordRects[selectedSlot << 1][3] / 2,
				recordRects[selectedSlot << 1][2] + 2, 17, 0);
		} else {
			// Normal/Hard mode -- draw level list
			drawSpriteGroup(g, 66819, recordRects[selectedSlot << 1][1] - 3, recordRects[selectedSlot << 1][2] - 1);

			for(int idx = 0; idx < levelSlots[0].length; idx++) {
				if(levelSlots[0][idx] != -1) {
					// Score
					g.drawString(levelSlots[1][idx] + "",
						recordRects[(idx << 1) + 1][1] +
						recordRects[(idx << 1) + 1][3] / 2,
						recordRects[(idx << 1) + 1][2], 17);
					// Level name
					DrawUtil.drawText(g,
						LevelData.levelTexts[levelSlots[0][idx]][0][0],
						recordRects[idx << 1][1] + recordRects[idx << 1][3] / 2,
						recordRects[idx << 1][2] + 2, 17, 0);
				}
			}

			// Scroll bar
			drawScrollBar(g, Game.bestScores[subSelection].length, levelIndex, recordRects[16]);
		}

		drawSpriteInRect(g, 459008, recordRects[17]);
		drawSpriteInRect(g, 459009, recordRects[18]);
	}

	/**
	 * Draws the in-game status display with score, target, rescues,
	 * lives, a highlight frame and power-up icons.
	 *
	 * @param g the graphics context
	 */
	private static void drawGameHud(Graphics g) {
		drawSpriteGroupFull(g, 196608);

		// Score label
		DrawUtil.drawText(g, "\u5f97\u5206", layoutRects[0][1] + layoutRects[0][3] / 2,
			layoutRects[0][2] + 2, 17, 0);

		// Current score value
		DrawUtil.drawText(g, "" + Game.score, layoutRects[1][1] + layoutRects[1][3] / 2,
			layoutRects[1][2], 17, 0);

		// Target label
		DrawUtil.drawText(g, "\u76ee\u6807", layoutRects[2][1] + layoutRects[2][3] / 2,
			layoutRects[2][2] + 2, 17, 0);

		// Target value
		DrawUtil.drawText(g, "" + Game.rescueTarget, layoutRects[3][1] + layoutRects[3][3] / 2,
			layoutRects[3][2], 17, 0);

		// Rescue label
		DrawUtil.drawText(g, "\u6551\u63f4", layoutRects[4][1] + layoutRects[4][3] / 2,
			layoutRects[4][2] + 2, 17, 0);

		// Rescue value
		DrawUtil.drawText(g, "" + Game.rescued, layoutRects[5][1] + layoutRects[5][3] / 2,
			layoutRects[5][2], 17, 0);

		// Lives: one icon each, or one icon with a count above three
		if(Game.lives <= 3) {
			for(int idx = 0; idx < Game.lives; idx++) {
				drawSpriteGroup(g, 196609,
					layoutRects[6][1] + layoutRects[6][3] - idx * 15 - 5,
					layoutRects[6][2] + 10);
			}
		} else {
			drawSpriteGroup(g, 196609,
				layoutRects[6][1] + layoutRects[6][3] - 30,
				layoutRects[6][2] + 8);
			DrawUtil.drawText(g, "X" + Game.lives,
				layoutRects[6][1] + layoutRects[6][3],
				layoutRects[6][2], 24, 0);
		}

		// Draw a highlight frame chosen by Game.getCounter(78)
		switch(Game.getCounter(78)) {
			case 1:
				drawSelectionFrame(g, hudFrameA);
				break;
			case 2:
				drawSelectionFrame(g, hudFrameB);
				break;
			case 3:
				drawSelectionFrame(g, hudFrameC);
				break;
			case 4:
				drawSelectionFrame(g, hudFrameD);
				break;
			case 5:
				drawSelectionFrame(g, hudFrameE);
				break;
		}

		// Draw power-up icons on the right side
		drawPowerUpIcons(g);
	}

	/**
	 * Draws the power-up icons on the right side of the screen.
	 * <p>
	 * Power-ups in state 1 are drawn steadily, those in state 2 blink
	 * with the blink counter; each drawn icon moves the next one 40
	 * pixels down.
	 * </p>
	 *
	 * @param g the graphics context
	 */
	private static void drawPowerUpIcons(Graphics g) {
		int blinkFrame = blinkTick;
		// The counter cycles 0 to 4. Blinking icons show when it is 2 to 4, which is three frames
		// out of five.
		if(++blinkFrame > 4) {
			blinkFrame = 0;
		}
		blinkTick = blinkFrame;

		int xOffset = 156;
		int yOffset = 50;

		for(int idx = 0; idx < 5; idx++) {
			if(Game.powerUpStates[idx] == 1) {
				// Active power-up -- draw solid icon
				drawSpriteGroup(g, iconBase + 6, xOffset, yOffset);
				drawSpriteGroup(g, iconBase + idx + 1, xOffset, yOffset);
			} else if(Game.powerUpStates[idx] == 2) {
				// Blinking power-up -- icon visible while the counter is above 1
				drawSpriteGroup(g, iconBase + 6, xOffset, yOffset);
				if(blinkTick > 1) {
					drawSpriteGroup(g, iconBase + idx + 1, xOffset, yOffset);
				}
			} else {
				continue;
			}
			// Only drawn icons advance the slot, so active power-ups stack with no gaps 40 px
			// apart.
			yOffset += 40;
		}
	}

	/**
	 * Draws the pause menu with its options.
	 *
	 * @param g the graphics context
	 */
	private static void drawPauseMenu(Graphics g) {
		if(confirmReturn) {
			// Return-to-main confirmation
			drawDialog(g, 0);
			return;
		}

		if(inHelp) {
			// Help screen
			drawHelp(g);
			return;
		}

		// Pause menu list
		drawSpriteGroupFull(g, 196864);

		// Draw menu items
		for(int idx = 0; idx < pauseMenuItems.length; idx++) {
			if(selectedItem == idx) {
				drawSpriteInRect(g, 196866, layoutRects[idx]);
			} else {
				drawSpriteInRect(g, 196865, layoutRects[idx]);
			}
			DrawUtil.drawText(g,
				pauseMenuItems[idx],
				layoutRects[idx][1] + layoutRects[idx][3] / 2,
				layoutRects[idx][2] + 6, 17, 0);
		}

		drawSpriteInRect(g, 459008, layoutRects[5]);
	}

	/**
	 * Draws the stage result screen with stage stats, items,
	 * target data and score comparison.
	 *
	 * @param g the graphics context
	 */
	private static void drawStageResult(Graphics g) {
		drawSpriteGroupFull(g, 262144);

		// Header
		DrawUtil.drawText(g, "\u672c\u5173\u7edf\u8ba1",
			layoutRects[8][1] + layoutRects[8][3] / 2,
			layoutRects[8][2], 17, 0);

		// Item score
		DrawUtil.drawText(g, "\u9053\u5177\u5f97\u5206\uff1a",
			layoutRects[9][1] + layoutRects[9][3] / 2,
			layoutRects[9][2], 17, 0);
		DrawUtil.drawText(g, "" + Game.itemScore,
			layoutRects[10][1] + layoutRects[10][3] / 2,
			layoutRects[10][2], 17, 0);

		// Item counts
		int spawnCount = EffectManager.spawnKinds.length;
		for(int idx = 0; idx < 6; idx++) {
			// Up to 6 kinds are shown. spawnKinds also gives the icon offset from iconBase.
			if(idx < spawnCount) {
				drawSpriteGroup(g, iconBase + EffectManager.spawnKinds[idx],
					layoutRects[idx][1] - 10, layoutRects[idx][2] + 6);
				DrawUtil.drawText(g,
					"x" + Game.itemCounts[EffectManager.spawnKinds[idx]],
					layoutRects[idx][1] + layoutRects[idx][3] / 2,
					layoutRects[idx][2], 17, 0);
			}
		}

		// Rescue info
		DrawUtil.drawText(g, "\u672c\u5173\u6551\u63f4\uff1a",
			layoutRects[11][1] + layoutRects[11][3] / 2,
			layoutRects[11][2], 17, 0);
		DrawUtil.drawText(g, "" + Game.rescued,
			layoutRects[12][1] + layoutRects[12][3] / 2,
			layoutRects[12][2], 17, 0);
		DrawUtil.drawText(g, "\u76ee\u6807\u6551\u63f4\uff1a",
			layoutRects[13][1] + layoutRects[13][3] / 2,
			layoutRects[13][2], 17, 0);

		if(Game.difficulty < 2) {
			DrawUtil.drawText(g, "" + Game.rescueTarget,
				layoutRects[14][1] + layoutRects[14][3] / 2,
				layoutRects[14][2], 17, 0);
		}
		DrawUtil.drawText(g, "\u672c\u5173\u5f97\u5206\uff1a",
			layoutRects[15][1] + layoutRects[15][3] / 2,
			layoutRects[15][2], 17, 0);
		DrawUtil.drawText(g, "" + Game.score,
			layoutRects[16][1] + layoutRects[16][3] / 2,
			layoutRects[16][2], 17, 0);
		DrawUtil.drawText(g, "\u6700\u9ad8\u5f97\u5206\uff1a",
			layoutRects[17][1] + layoutRects[17][3] / 2,
			layoutRects[17][2], 17, 0);
		DrawUtil.drawText(g, "" + bestScore,
			layoutRects[18][1] + layoutRects[18][3] / 2,
			layoutRects[18][2], 17, 0);

		// New unlock text
		if(newUnlock) {
			// The new-item text appears only for levels 0 to 4 whose item flag is still 0.
			if(Game.currentLevel < 5 && Game.itemFlags[Game.currentLevel] == 0) {
				DrawUtil.drawText(g, "\u89e3\u9501\u65b0\u9053\u5177",
					layoutRects[7][1], layoutRects[7][2], 17, 0);
			}
			drawSpriteInRect(g, 262145, layoutRects[19]);
		} else {
			drawSpriteInRect(g, 262146, layoutRects[19]);
		}

		drawSpriteInRect(g, 459008, layoutRects[20]);
	}

	/**
	 * Draws the level selection grid.
	 * <p>
	 * Displays a grid of level buttons 1-12, numbers on unlocked levels,
	 * a highlight around the selected one and the locked-level dialog
	 * when it is open.
	 * </p>
	 *
	 * @param g the graphics context
	 */
	private static void drawLevelGrid(Graphics g) {
		drawSpriteGroupFull(g, 67328);

		// Draw level buttons
		for(int idx = 0; idx < 12; idx++) {
			if(Game.levelUnlocked[Game.difficulty][idx] == 0) {
				// Locked level
				drawSpriteInRect(g, 67329, layoutRects[idx]);
			} else {
				// Unlocked level
				drawSpriteInRect(g, 67330, layoutRects[idx]);

				// Level number
				String label = "" + (idx + 1);
				int[] rect = layoutRects[idx];
				int fontIdx = 1;
				// The number is centered in its button using glyph set 1, which is 12x15 per
				// glyph.
				int yPos = rect[2] + (rect[4] - glyphSizes[fontIdx][1]) / 2;
				drawCharsWithGlyphs(g, label,
					rect[1] + (rect[3] - label.length() * glyphSizes[fontIdx][0]) / 2,
					yPos, fontIdx);
			}

			// Focus ring
			if(selectedItem == idx) {
				highlightRect[1] = layoutRects[idx][1];
				// The ring is moved 2 px up and grown by 3 px. The rings then shrink inward by 1
				// px each.
				highlightRect[2] = layoutRects[idx][2] - 2;
				highlightRect[3] = layoutRects[idx][3] + 3;
				highlightRect[4] = layoutRects[idx][4] + 3;
				// Outer ring
				drawRectColor(g,
					highlightRect[1], highlightRect[2], highlightRect[3], highlightRect[4], 11133695);

				// Middle ring
				drawRectColor(g,
					highlightRect[1] + 1, highlightRect[2] + 1, highlightRect[3] - 2, highlightRect[4] - 2, 7121108);

				// Inner ring
				drawRectColor(g,
					highlightRect[1] + 2, highlightRect[2] + 2, highlightRect[3] - 4, highlightRect[4] - 4, 4237560);
			}
		}

		drawSpriteInRect(g, 459008, layoutRects[13]);
		drawSpriteInRect(g, 459009, layoutRects[14]);

		// Dialog overlay
		if(confirmStage) {
			drawDialog(g, 0);
		}
	}

	/**
	 * Draws the menu shown after a stage.
	 * <p>
	 * Shows a list of 5 options. Confirmation dialogs overlay when
	 * returning to the main menu or when the next stage is locked.
	 * </p>
	 *
	 * @param g the graphics context
	 */
	private static void drawAfterStageMenu(Graphics g) {
		if(confirmMain) {
			// Return-to-main dialog
			drawDialog(g, 0);
			return;
		}

		if(inRecordsView) {
			// Records view
			drawRecords(g);
			return;
		}

		drawSpriteGroupFull(g, 262400);

		// Header
		DrawUtil.drawText(g, "\u9009      \u62e9",
			achieveRects[0][1] + achieveRects[0][3] / 2,
			achieveRects[0][2], 17, 0);

		// Menu items with highlight on selected
		for(int idx = 0; idx < 5; idx++) {
			if(selectedItem == idx) {
				drawSpriteInRect(g, 262402, achieveRects[idx + 1]);
			} else {
				drawSpriteInRect(g, 262401, achieveRects[idx + 1]);
			}
			DrawUtil.drawText(g,
				stageMenuItems[idx],
				achieveRects[idx + 1][1] + achieveRects[idx + 1][3] / 2,
				achieveRects[idx + 1][2] + 2, 17, 0);
		}

		drawSpriteInRect(g, 459008, achieveRects[6]);
		drawSpriteInRect(g, 459009, achieveRects[7]);

		// Dialog overlay
		if(confirmNext) {
			drawDialog(g, 0);
		}
	}

	/**
	 * Draws a string of characters using glyph sprites or the
	 * system font, depending on character type.
	 * <p>
	 * Characters that match {@link #digitChars} are drawn with sprite
	 * glyphs of the given glyph set. Other characters are drawn
	 * in red with the system font.
	 * </p>
	 *
	 * @param g     the graphics context
	 * @param text  the string to draw
	 * @param x     starting X position
	 * @param y     Y position
	 * @param group the glyph set (0-7)
	 */
	private static void drawCharsWithGlyphs(Graphics g, String text, int x, int y, int group) {
		int length = text.length();
		int cursorX = x;

		for(int idx = 0; idx < length; idx++) {
			char c = text.charAt(idx);
			int glyph = -1;

			// Check if char has a glyph
			for(int k = 0; k < digitChars.length; k++) {
				if(c == digitChars[k]) {
					switch(group) {
						case 0:
							glyph = k + 458752;
							break;
						case 1:
							glyph = k + 458752;
							break;
						case 2:
							glyph = k + 590848;
							break;
						case 3:
							glyph = k + 590592;
							break;
						case 4:
							glyph = k + 590848;
							break;
						case 5:
							glyph = k + 591104;
							break;
						case 6:
							glyph = k + 591360;
							break;
						case 7:
							glyph = k + 459264;
							break;
					}
				}
			}

			if(glyph >= 0) {
				// Draw with sprite glyph
				drawSpriteGroup(g, glyph, cursorX, y);
			} else {
				// Draw with system font
				g.setColor(16711680);
				g.drawChar(c, cursorX, y, 17);
			}
			// The advance is fixed per glyph set, so characters drawn with the system font also
			// take up the glyph width.
			cursorX += glyphSizes[group][0];
		}
	}
}
