import javax.microedition.lcdui.Graphics;

/**
 * The in-game dialogue box, queued in DrawQueue as type 3.
 */
public final class Overlay
{
	public static void draw(Graphics g, int id)
	{
	}
}
