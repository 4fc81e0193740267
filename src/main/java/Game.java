import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The canvas that runs the game: one frame every frameTime ms, in state 2 (menus), 3 (loading a
 * level) or 4 (play, with the HUD or a menu over it). It also holds the game's variables, the
 * registered objects, the save record and the script interpreter.
 */
public final class Game extends Canvas implements Runnable
{
	public static boolean running;
	public static int frameTime = 80;
	public static int keyState;
	// keys pressed since the last frame of play began, and those of them released since
	private static int unseenKeys;
	private static int releasedKeys;
	public static int idleTicks;
	public static boolean paused;
	public static boolean exitScreenShown;
	private static byte state;
	// true while the HUD is the top menu and the world moves
	private static boolean playing;
	private static int loadStep;
	public static int loadProgress;

	public static Level level;
	public static TileMap[] sprites;
	public static int spriteCount;
	public static int[] kindFlags = new int[1];
	private static Vector objects = new Vector();
	public static GameObject activeObject;
	public static Powerup powerupTemplate;
	public static int powerupObjectId;

	public static int currentLevel;
	public static int difficulty;
	public static int score;
	public static int lives;
	public static int rescued;
	public static int rescueTarget;
	public static int comboCount;
	public static int itemScore;
	public static int[] itemCounts = new int[6];
	public static int[] powerUpStates = new int[5];
	public static int bonusStreak;
	public static int slowSpawnStreak;
	public static int speedUpStreak;
	public static int slowDownStreak;
	private static short[] counters = new short[80];

	public static byte[][] levelUnlocked = new byte[3][12];
	public static int[][] bestScores = new int[2][12];
	public static int challengeBest;
	public static boolean challengeUnlocked;
	public static byte[] achievementIds = new byte[15];
	public static byte[] itemFlags = new byte[12];

	private static int effectFrames;
	private static int shakeStrength;
	private static int flashColor = -1;

	// The script interpreter: the script running now, where it stands and how its last run ended.
	public static int scriptPosition;
	public static int scriptStep;
	private static byte[] script;
	private static boolean scriptFinished;
	// the object waiting for the shown line (levelTexts[currentLevel][shownLine]) to close
	private static GameObject speaker;
	private static int shownLine = -1;
	// the sprite an animate command plays, removed when its parent resumes
	private static GameObject counted;

	public Game()
	{
		setFullScreenMode(true);
		resetProgress();
		BitmapFont.loadFont();
		try
		{
			LevelData.load();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		GameMenus.loadData();
		setState((byte) 2);
	}

	// The frame loop starts when the canvas is first shown, and once only.
	protected void showNotify()
	{
		if (!running)
		{
			running = true;
			new Thread(this).start();
		}
	}

	public static void destroy()
	{
		running = false;
	}

	public void run()
	{
		while (running)
		{
			long start = System.currentTimeMillis();
			update();
			repaint();
			serviceRepaints();
			long rest = frameTime - (System.currentTimeMillis() - start);
			if (rest > 0)
			{
				try
				{
					Thread.sleep(rest);
				} catch (InterruptedException e)
				{
				}
			}
		}
		CMIDlet.instance.destroyApp(true);
		CMIDlet.instance.notifyDestroyed();
	}

	protected void keyPressed(int keyCode)
	{
		int mask = Column.toMask(keyCode < 0 ? -keyCode : keyCode);
		keyState |= mask;
		unseenKeys |= mask;
		// A new press cancels a release still waiting for a frame.
		releasedKeys &= ~mask;
	}

	// Menus take a press once and clear keyState; only play holds a key until it is released, and
	// a key released before a frame of play saw it is held for the next one.
	protected void keyReleased(int keyCode)
	{
		int mask = Column.toMask(keyCode < 0 ? -keyCode : keyCode);
		if (playing)
		{
			if ((unseenKeys & mask) != 0)
			{
				releasedKeys |= mask;
			} else
			{
				keyState &= ~mask;
			}
		}
	}

	public static void update()
	{
		switch (state)
		{
		case 3:
			loadLevel();
			break;
		case 4:
			if (playing)
			{
				// a key pressed while this frame runs stays unseen until the next one
				int released = releasedKeys;
				unseenKeys = releasedKeys = 0;
				play();
				keyState &= ~released;
				break;
			}
		// Falls through: in state 4 with a menu over the HUD, the menus run instead.
		default:
			GameMenus.update();
			keyState = 0;
		}
	}

	protected void paint(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (state == 4)
		{
			drawWorld(g);
		}
		GameMenus.paint(g);
	}

	public static void setState(byte newState)
	{
		state = newState;
		playing = false;
		switch (newState)
		{
		case 2:
			clearLevel();
			GameMenus.clearMenus();
			GameMenus.loadAllImages();
			GameMenus.enterMenu(1);
			break;
		case 3:
			clearLevel();
			GameMenus.clearMenus();
			GameMenus.unloadGroupImages(1, 0, 0);
			// The targets are indexed by difficulty 0..2.
			rescueTarget = LevelData.levelNumbers[currentLevel][LevelData.TARGETS][difficulty];
			loadStep = 0;
			loadProgress = 0;
			GameMenus.enterMenu(3);
			break;
		case 4:
			playing = true;
			GameMenus.clearMenus();
			GameMenus.enterMenu(6);
			break;
		}
	}

	private static void clearLevel()
	{
		EffectManager.reset();
		objects.removeAllElements();
		if (level != null)
		{
			level.clear();
		}
		level = null;
	}

	// One step a frame, so the loading screen shows its progress between them.
	private static void loadLevel()
	{
		try
		{
			switch (loadStep)
			{
			case 0:
				// The sheets are read once and kept for every later level; Level and TileMap share
				// one array.
				if (sprites == null)
				{
					DataInputStream dis = openResource("sheets.bin");
					spriteCount = dis.readShort();
					Level.sprites = TileMap.sprites = new Sprite[spriteCount];
					sprites = new TileMap[dis.readShort()];
					for (int i = 0; i < sprites.length; i++)
					{
						sprites[i] = TileMap.load(dis);
					}
				}
				break;
			case 1:
				level = Level.load(currentLevel);
				break;
			case 2:
				startLevel();
				break;
			default:
				setState((byte) 4);
				return;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		loadStep++;
		// Steps 0, 1 and 2 give 33, 66 and 100; the next call switches to state 4.
		loadProgress = loadStep * 100 / 3;
	}

	// Feeds EffectManager from the level's numbers, then creates the level's objects.
	private static void startLevel()
			throws java.io.IOException
	{
		short[][] numbers = LevelData.levelNumbers[currentLevel];
		score = 0;
		lives = 3;
		rescued = 0;
		comboCount = 0;
		itemScore = 0;
		bonusStreak = slowSpawnStreak = speedUpStreak = slowDownStreak = 0;
		for (int i = 0; i < itemCounts.length; i++)
		{
			itemCounts[i] = 0;
		}
		for (int i = 0; i < powerUpStates.length; i++)
		{
			powerUpStates[i] = 0;
		}
		// Scripts wait on these variables, so zeroing them restarts the level's dialogue.
		for (int i = 0; i < counters.length; i++)
		{
			counters[i] = 0;
		}
		paused = false;
		shownLine = -1;
		JumpingSprite.reverseBonus = false;
		effectFrames = 0;

		EffectManager.spawnCounts[0] = 0;
		EffectManager.spawnCounts[1] = numbers[LevelData.SPAWN][0];
		EffectManager.spawnCounts[2] = 0;
		EffectManager.gravity = numbers[LevelData.SPAWN][1];
		EffectManager.spawnLimit = numbers[LevelData.SPAWN][2];
		powerupObjectId = numbers[LevelData.SPAWN][3];
		EffectManager.spawnCount = numbers[LevelData.JUMPER_IDS].length;
		for (int i = 0; i < EffectManager.spawnCount; i++)
		{
			EffectManager.spawnIds[i] = numbers[LevelData.JUMPER_IDS][i];
			EffectManager.spawnIdWeights[i] = numbers[LevelData.JUMPER_WEIGHTS][i];
		}
		EffectManager.spawnKinds = numbers[LevelData.PICKUP_KINDS];
		EffectManager.spawnWeights = numbers[LevelData.PICKUP_WEIGHTS];

		Camera.initCamera((short) 0, (short) 0, (short) level.getPixelWidth(), (short) level.getPixelHeight());
		Camera.setDefaultBounds(0, 0, level.getPixelWidth(), level.getPixelHeight());
		Camera camera = null;
		DataInputStream dis = openResource("l" + currentLevel + ".bin");
		for (int i = dis.readShort(); i > 0; i--)
		{
			GameObject object;
			switch (dis.readByte())
			{
			case 0:
				object = new PlayerSprite();
				break;
			case 1:
				object = new Obstacle();
				break;
			case 2:
				object = new JumpingSprite();
				break;
			case 3:
				object = new Powerup();
				break;
			case 4:
				object = camera = new Camera();
				break;
			case 5:
				object = new NullSprite(0);
				break;
			default:
				object = new CountedSprite();
			}
			short[] attributes = MathUtil.readShortArray(dis);
			object.animations = MathUtil.readByteMatrix(dis);
			object.load(attributes);
		}
		activeObject = PlayerSprite.player;
		// The id comes from the level's numbers and must belong to an object of type 3, or the
		// cast fails.
		powerupTemplate = (Powerup) findObject(powerupObjectId);
		EffectManager.init();
		Camera.updateBounds(camera, true);
	}

	// One frame of play: input, the live objects, the spawns, the camera and the stage end.
	private static void play()
	{
		// Opens the pause menu and consumes the keys held.
		if (Column.testMask(4096))
		{
			keyState = 0;
			playing = false;
			GameMenus.enterMenu(4);
			return;
		}
		// select or 5 closes the line shown; until then the jumpers, pickups and timers stand still
		if (paused && Column.testMask(16384))
		{
			keyState = 0;
			paused = false;
			shownLine = -1;
			// speaker is the object whose say command paused play.
			speaker.animating = false;
		}
		activeObject.reset();
		for (int i = 0; i < objects.size(); i++)
		{
			GameObject object = (GameObject) objects.elementAt(i);
			// Only objects with flag 128 move and draw; templates written without it stay still.
			if (object.testFlag(128))
			{
				object.update();
			}
		}
		if (!paused)
		{
			EffectManager.tick();
			EffectManager.updateAll();
		}
		Camera.update(false);
		// Reaching the target ends only difficulties 0 and 1; challenge runs until the lives are
		// gone.
		if ((difficulty < 2 && rescued >= rescueTarget) || lives <= 0)
		{
			playing = false;
			keyState = 0;
			GameMenus.enterMenu(8);
		}
	}

	private static void drawWorld(Graphics g)
	{
		int dx = 0;
		int dy = 0;
		if (effectFrames > 0)
		{
			// Counts down once per painted frame; the flash below lasts just as long.
			effectFrames--;
			dx = MathUtil.randomRange(-shakeStrength, shakeStrength);
			dy = MathUtil.randomRange(-shakeStrength, shakeStrength);
		}
		g.translate(dx, dy);
		drawBackground(g, 0x80C0FF);
		DrawQueue.reset();
		level.queueCells();
		for (int i = 0; i < objects.size(); i++)
		{
			GameObject object = (GameObject) objects.elementAt(i);
			if (object.testFlag(128))
			{
				DrawQueue.add(object.attributes[0], (byte) 0, object.attributes[8], object.attributes[9], (short) 1);
			}
		}
		DrawQueue.drawAll(g);
		EffectManager.render(g);
		if (shownLine >= 0)
		{
			// the dialogue box goes over everything, jumpers included
			DrawQueue.reset();
			DrawQueue.add((short) shownLine, (byte) 3, (short) 0, (short) 0, (short) -1);
			DrawQueue.drawAll(g);
		}
		// Undone before the flash, so the flash covers the whole screen without the shake.
		g.translate(-dx, -dy);
		if (effectFrames > 0 && flashColor >= 0)
		{
			g.setColor(flashColor);
			g.fillRect(0, 0, 176, 208);
		}
	}

	public static void playEffect(int strength, int ms)
	{
		playEffect(strength, ms, -1);
	}

	// Shakes the view by up to strength pixels for ms; a colour also flashes the screen.
	public static void playEffect(int strength, int ms, int color)
	{
		shakeStrength = strength;
		// In frames: 400 ms at 80 ms a frame gives 5. Anything under one frame gives no effect.
		effectFrames = ms / frameTime;
		flashColor = color;
	}

	public static void drawImageRegion(Graphics g, Image image, int x, int y, int width, int height, int destX, int destY, int anchor, int transform)
	{
		g.drawRegion(image, x, y, width, height, transform, destX, destY, anchor);
	}

	public static void drawBackground(Graphics g, int color)
	{
		g.setColor(color);
		g.fillRect(0, 0, 176, 208);
	}

	// Reads the whole resource at once, so callers may read any length in one call.
	public static DataInputStream openResource(String name)
			throws java.io.IOException
	{
		InputStream in = Game.class.getResourceAsStream("/" + name);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
		{
			bytes.write(buffer, 0, n);
		}
		in.close();
		// The whole resource is in memory before the first read.
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	public static void register(GameObject object)
	{
		objects.addElement(object);
	}

	public static GameObject findObject(int id)
	{
		for (int i = 0; i < objects.size(); i++)
		{
			GameObject object = (GameObject) objects.elementAt(i);
			if (object.attributes[0] == id)
			{
				return object;
			}
		}
		return null;
	}

	public static short getCounter(int index)
	{
		return counters[index];
	}

	public static void setCounter(int index, int value)
	{
		counters[index] = (short) value;
	}

	public static boolean isAchievementOpen(short id)
	{
		for (int i = 0; i < achievementIds.length; i++)
		{
			if (achievementIds[i] == id)
			{
				return false;
			}
		}
		return true;
	}

	public static void grantAchievement(int id)
	{
		for (int i = 0; i < achievementIds.length; i++)
		{
			// -1 marks a free slot. With all 15 taken the grant is dropped; an id already present
			// is added again.
			if (achievementIds[i] == -1)
			{
				achievementIds[i] = (byte) id;
				return;
			}
		}
	}

	// Picks the level that state 3 loads and opens it; the flag is false in every call.
	public static void selectLevel(int index, boolean restore)
	{
		currentLevel = index;
		levelUnlocked[difficulty][index] = 1;
	}

	public static void resetProgress()
	{
		for (int d = 0; d < levelUnlocked.length; d++)
		{
			for (int i = 0; i < 12; i++)
			{
				levelUnlocked[d][i] = 0;
			}
		}
		for (int d = 0; d < bestScores.length; d++)
		{
			for (int i = 0; i < 12; i++)
			{
				bestScores[d][i] = 0;
			}
		}
		challengeBest = 0;
		challengeUnlocked = false;
		for (int i = 0; i < achievementIds.length; i++)
		{
			achievementIds[i] = -1;
		}
		for (int i = 0; i < itemFlags.length; i++)
		{
			itemFlags[i] = 0;
		}
	}

	public static boolean hasRecord(int id)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("ssrg", false);
			// Any failure, a missing store included, counts as no record.
			boolean has = store.getRecordSize(id) > 0;
			store.closeRecordStore();
			return has;
		} catch (Exception e)
		{
			return false;
		}
	}

	public static void loadRecord(String name, int id)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, false);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
			store.closeRecordStore();
			for (int d = 0; d < 3; d++)
			{
				dis.readFully(levelUnlocked[d]);
			}
			for (int d = 0; d < 2; d++)
			{
				for (int i = 0; i < 12; i++)
				{
					bestScores[d][i] = dis.readInt();
				}
			}
			challengeBest = dis.readInt();
			challengeUnlocked = dis.readBoolean();
			dis.readFully(achievementIds);
			dis.readFully(itemFlags);
		} catch (Exception e)
		{
			// no record yet: the values in memory stand
		}
	}

	public static void saveRecord(String name, int id)
	{
		// The results screen that calls this has shown the level's new-item notice.
		if (difficulty < 2 && rescued >= rescueTarget)
		{
			itemFlags[currentLevel] = 1;
		}
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bytes);
			// 36 + 96 + 4 + 1 + 15 + 12 = 164 bytes, in the order loadRecord reads them.
			for (int d = 0; d < 3; d++)
			{
				dos.write(levelUnlocked[d]);
			}
			for (int d = 0; d < 2; d++)
			{
				for (int i = 0; i < 12; i++)
				{
					dos.writeInt(bestScores[d][i]);
				}
			}
			dos.writeInt(challengeBest);
			dos.writeBoolean(challengeUnlocked);
			dos.write(achievementIds);
			dos.write(itemFlags);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(name, true);
			// Record ids start at 1; while the store holds fewer than id records, a new one is
			// added.
			if (store.getNumRecords() < id)
			{
				store.addRecord(data, 0, data.length);
			} else
			{
				store.setRecord(id, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void resetSaveData()
	{
		try
		{
			RecordStore.deleteRecordStore("ssrg");
		} catch (Exception e)
		{
			// nothing saved yet
		}
	}

	/**
	 * A script opens with its condition, variable script[0] equal to script[1]; the first script
	 * whose condition holds runs, or -1.
	 */
	public static int findScript(GameObject object)
	{
		for (int i = 0; i < object.animations.length; i++)
		{
			// Both bytes are signed: variables must lie within counters' 80 entries, and values
			// within -128..127.
			if (counters[object.animations[i][0]] == object.animations[i][1])
			{
				return i;
			}
		}
		return -1;
	}

	public static void startScript(GameObject object, byte[] bytes)
	{
		script = bytes;
		// Position 2 skips the condition pair.
		scriptPosition = 2;
		scriptStep = 0;
	}

	public static void resumeScript(GameObject object, byte[] bytes, int position, int step)
	{
		if (counted != null)
		{
			// The last animate sprite is removed before the script goes on.
			objects.removeElement(counted);
			counted = null;
		}
		script = bytes;
		scriptPosition = position;
		scriptStep = step;
		runScript(object);
	}

	/**
	 * Runs commands from scriptPosition until the end (0) or one that makes the object wait: 1 n
	 * waits n ticks, 2 v x sets variable v to x, 3 n shows line n until select or 5, 4 id a n
	 * plays animation a of object id n times over it. scriptStep counts the commands run.
	 */
	public static void runScript(GameObject object)
	{
		scriptFinished = false;
		while (true)
		{
			int p = scriptPosition;
			scriptStep++;
			switch (script[p])
			{
			case 1:
				// A wait is one signed byte, at most 127 ticks.
				object.timer = script[p + 1];
				scriptPosition += 2;
				return;
			case 2:
				setCounter(script[p + 1], script[p + 2]);
				scriptPosition += 3;
				// Only a set runs on at once; every other command returns, and the object resumes
				// the script later.
				break;
			case 3:
				shownLine = script[p + 1];
				speaker = object;
				paused = true;
				scriptPosition += 2;
				return;
			case 4:
				// The target id must be a registered object, or findObject returns null.
				short[] target = findObject(script[p + 1]).attributes;
				short[] copy = new short[target.length];
				System.arraycopy(target, 0, copy, 0, target.length);
				// an id of its own, so that DrawQueue finds it and not its target
				copy[0] = -1;
				counted = new CountedSprite();
				counted.setAttributes(copy);
				register(counted);
				// The animation and the repeat count come from the script.
				counted.attachTo(object, script[p + 2], script[p + 3], false);
				scriptPosition += 4;
				return;
			default:
				scriptFinished = true;
				return;
			}
		}
	}

	public static boolean isScriptFinished()
	{
		return scriptFinished;
	}

	public static void finishScript(GameObject object)
	{
		script = null;
	}
}
