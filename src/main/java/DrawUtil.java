import javax.microedition.lcdui.Graphics;

public final class DrawUtil
{
	public static void drawText(Graphics offScreenGraphics, String text, int xPosition, int yPosition, int viewportY, int viewportW)
	{
		BitmapFont.drawText(offScreenGraphics,
				text,
				xPosition, yPosition,
				viewportY, viewportW,
				-1, (byte) 0);
	}

	public static final byte charGroup(char param)
	{
		// Characters below 127 use half the cell size; all others use the full cell size.
		return param < 127 ? (byte) (BitmapFont.cellSize >> 1) : BitmapFont.cellSize;
	}
}
