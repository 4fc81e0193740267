import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image and the frame rectangles cut from it, as stored in map.bin: an int byte count and
 * the PNG bytes, then a short frame count and x, y, w, h shorts for each frame.
 */
public final class Sprite
{
	// TileMap's transform codes (0-3 and their mirrors 4-7) as MIDP Sprite transforms
	private static final int[] transforms = { 0, 5, 3, 6, 2, 1, 7, 4 };

	private Image image;
	private short[] frames;

	public static Sprite load(DataInputStream stream)
			throws IOException
	{
		Sprite sprite = new Sprite();
		// The int byte count lets the whole PNG be read before the frame table starts.
		byte[] data = new byte[stream.readInt()];
		stream.readFully(data);
		sprite.image = Image.createImage(data, 0, data.length);
		// Each frame holds four shorts, so 3 frames take 12 shorts.
		sprite.frames = new short[stream.readShort() << 2];
		for (int i = 0; i < sprite.frames.length; i++)
		{
			sprite.frames[i] = stream.readShort();
		}
		return sprite;
	}

	public final void drawFrame(Graphics g, int frame, int x, int y, int anchor, int transform)
	{
		// Frame n starts at index n * 4 and holds x, y, w, h. A frame past the end throws
		// ArrayIndexOutOfBoundsException.
		int f = frame << 2;
		// Masking with 7 keeps the code inside the table, so 9 draws as 1.
		Game.drawImageRegion(g, this.image, this.frames[f], this.frames[f + 1], this.frames[f + 2], this.frames[f + 3], x, y, anchor, transforms[transform & 7]);
	}

	public final int getFrameWidth(int frame)
	{
		return this.frames[(frame << 2) + 2];
	}

	public final int getFrameHeight(int frame)
	{
		return this.frames[(frame << 2) + 3];
	}
}
