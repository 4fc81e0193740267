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
	static final String MORE_GAMES = "http://localhost/test-more-games";
	static final Vector requests = new Vector();
	private static boolean started;

	static void start() throws Exception
	{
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
				return false;
			}
		};
		Common common = new Common(context)
		{
			public String getAppProperty(String key)
			{
				return "More-Games-URL".equals(key) ? MORE_GAMES : super.getAppProperty(key);
			}
		};
		MIDletBridge.setMicroEmulator(common);
		common.initParams(new ArrayList(Arrays.asList("--rms", "memory")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		new CMIDlet();
	}

	/** A fresh Game on the main menu, with no save and nothing earned; its loop is not started. */
	static Game newGame() throws Exception
	{
		start();
		Game.resetSaveData();
		Game.resetProgress();
		for (int d = 0; d < 2; d++)
		{
			Arrays.fill(Game.bestScores[d], 0);
		}
		Game.challengeBest = 0;
		Game.exitScreenShown = false;
		Game.running = false;
		Game.keyState = 0;
		Game.difficulty = 0;
		requests.removeAllElements();
		return CMIDlet.game = new Game();
	}

	/** Presses and releases a key (MicroEmulator's key codes), running a frame in between. */
	static void press(Game game, int keyCode)
	{
		game.keyPressed(keyCode);
		Game.update();
		game.keyReleased(keyCode);
		Game.update();
	}

	static Object menus(String field) throws Exception
	{
		java.lang.reflect.Field f = GameMenus.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}
}
