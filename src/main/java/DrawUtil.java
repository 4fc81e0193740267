import javax.microedition.lcdui.Graphics;

/**
 * Draws text through BitmapFont with fixed trailing arguments, and gives glyph widths of half a
 * cell for characters below 127 and a full cell otherwise.
 */
public final class DrawUtil
{
	public static void drawText(Graphics offScreenGraphics, String text, int xPosition, int yPosition, int anchor, int color)
	{
		BitmapFont.drawText(offScreenGraphics,
				text,
				xPosition, yPosition,
				anchor, color,
				-1, (byte) 0);
	}

	public static final byte charWidth(char c)
	{
		return c < 127 ? (byte) (BitmapFont.cellSize >> 1) : BitmapFont.cellSize;
	}
}
