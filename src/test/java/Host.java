import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * MicroEmulator's own device, display and in-memory record stores, set up without its window so
 * that tests create CMIDlet and Game as the emulator does and step frames with Game.update. The
 * more-games attribute and the platform requests are the test's.
 */
public final class Host
{
	/**
	 * The url is only recorded, never opened, because platformRequest below just stores it.
	 */
	static final String MORE_GAMES = "http://localhost/test-more-games";
	static final Vector requests = new Vector();
	private static boolean started;

	static void start() throws Exception
	{
		// The bridge, device and CMIDlet are set up once per JVM. Later tests reuse them, so
		// Game's static state is reset in newGame instead.
		if (started)
		{
			return;
		}
		started = true;
		EmulatorContext context = new EmulatorContext()
		{
			DisplayComponent display = new NoUiDisplayComponent();
			InputMethod input = new J2SEInputMethod();
			DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return display; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fonts; }
			public java.io.InputStream getResourceAsStream(String name) { return Host.class.getResourceAsStream(name); }
			public boolean platformRequest(String url)
			{
				requests.addElement(url);
				// Answering false tells the game that no exit is needed, so open never stops the
				// game.
				return false;
			}
		};
		Common common = new Common(context)
		{
			public String getAppProperty(String key)
			{
				// Any other key falls back to the emulator's own properties.
				return "More-Games-URL".equals(key) ? MORE_GAMES : super.getAppProperty(key);
			}
		};
		MIDletBridge.setMicroEmulator(common);
		// The "--rms memory" option keeps record stores in memory, so no save outlives the JVM.
		common.initParams(new ArrayList(Arrays.asList("--rms", "memory")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		new CMIDlet();
		loadFont();
	}

	/**
	 * BitmapFont reads font.bin through String's class loader, which in a plain JVM sees no
	 * application resource (MicroEmulator redirects it for a MIDlet): the same data are set here.
	 */
	private static void loadFont() throws Exception
	{
		java.io.DataInputStream in = new java.io.DataInputStream(Host.class.getResourceAsStream("/font.bin"));
		BitmapFont.cellSize = in.readByte();
		short[] codes = new short[in.readShort()];
		for (int i = 0; i < codes.length; i++)
		{
			codes[i] = in.readShort();
		}
		// Each code has cellSize * 2 bytes of glyph data. For example, cellSize 12 with 100 codes
		// gives 2400 bytes.
		byte[] glyphs = new byte[codes.length * BitmapFont.cellSize * 2];
		in.readFully(glyphs);
		set("byteStride", new Byte((byte) 2));
		set("charCodes", codes);
		set("glyphData", glyphs);
	}

	private static void set(String field, Object value) throws Exception
	{
		java.lang.reflect.Field f = BitmapFont.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** A fresh Game on the main menu, with no save and nothing earned; its loop is not started. */
	static Game newGame() throws Exception
	{
		start();
		// Game keeps its state in statics that carry over between tests, so every field a test may
		// change is reset here.
		Game.resetSaveData();
		Game.exitScreenShown = false;
		Game.running = false;
		Game.keyState = 0;
		Game.paused = false;
		Game.difficulty = 0;
		requests.removeAllElements();
		return CMIDlet.game = new Game();
	}

	/** Loads a level through state 3, as the menus start it, with no pickups falling. */
	static void play(Game game, int level, int difficulty)
	{
		Game.difficulty = difficulty;
		Game.selectLevel(level, false);
		Game.setState((byte) 3);
		frames(game, 5);
		// The powerup template's attribute 15 is zeroed here, which is how play leaves no pickups
		// falling.
		Game.powerupTemplate.attributes[15] = 0;
		EffectManager.init();
	}

	private static javax.microedition.lcdui.Graphics screen;

	/** Runs frames as the game's loop does: an update, then a paint (which moves animations on). */
	static void frames(Game game, int count)
	{
		if (screen == null)
		{
			// This is an offscreen 176 by 220 image, because paint needs a Graphics but nothing
			// has to be shown.
			screen = javax.microedition.lcdui.Image.createImage(176, 220).getGraphics();
		}
		for (int i = 0; i < count; i++)
		{
			Game.update();
			// Skipping paint would freeze animations, since painting moves them on.
			game.paint(screen);
		}
	}

	/** Presses and releases a key (MicroEmulator's key codes), running a frame after each. */
	static void press(Game game, int keyCode)
	{
		game.keyPressed(keyCode);
		// A frame runs while the key is down so the game sees it held.
		frames(game, 1);
		game.keyReleased(keyCode);
		frames(game, 1);
	}

	static Object menus(String field) throws Exception
	{
		java.lang.reflect.Field f = GameMenus.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}
}
