import javax.microedition.lcdui.Graphics;

/**
 * The carrier's more-games page and the exit screen that offers it. The page's url is the
 * MIDlet attribute More-Games-URL (manifest or JAD), asked for with platformRequest.
 */
public final class ScreenManager
{
	/**
	 * Asks the platform for the more-games page. With exitIfRequired, the game stops when the
	 * platform answers that the MIDlet must exit before it can show the page.
	 */
	public static void open(boolean exitIfRequired)
	{
		try
		{
			// platformRequest returns true when the MIDlet must exit before the platform can serve
			// the request. The catch covers an unusable url, which leaves the game running.
			if (CMIDlet.instance.platformRequest(CMIDlet.instance.getAppProperty("More-Games-URL")) && exitIfRequired)
			{
				Game.running = false;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// The exit screen: left soft opens the more-games page, right soft ends the game.
	public static void paint(Graphics g, int width, int height)
	{
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		// The two message lines sit above and at half height. The two soft-key labels are placed
		// at the bottom corners to match the keys.
		DrawUtil.drawText(g, "\u611f\u8c22\u60a8\u7684\u6e38\u620f", width / 2, height / 2 - 20, 17, 16777215);
		DrawUtil.drawText(g, "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f\uff0c\u5c3d\u5728\u66f4\u591a\u6e38\u620f", width / 2, height / 2, 17, 16776960);
		DrawUtil.drawText(g, "\u66f4\u591a\u6e38\u620f", 0, height, 36, 16711680);
		DrawUtil.drawText(g, "\u9000\u51fa", width, height, 40, 16777215);
	}
}
