/*
 * Every random draw shares one Random, and pickWeighted walks cumulative weights over it. angle's
 * brute-force search yields degrees that xStep and yStep turn back into steps. Each read method
 * consumes exactly what its write partner produces, so the pairs must change together.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Random numbers, geometry, text and the array formats that GameObject.save and the level data
 * share. Array lengths are shorts; -1 stands for a null array.
 */
public final class MathUtil
{
	private static Random random = new Random();

	public static boolean pointInRect(int x, int y, int x1, int y1, int x2, int y2)
	{
		return x >= x1 && x <= x2 && y >= y1 && y <= y2;
	}

	// 0 to count - 1
	public static int randomIndex(int count)
	{
		// Random.nextInt throws IllegalArgumentException when count is 0 or less.
		return random.nextInt(count);
	}

	// min to max, both included
	public static int randomRange(int min, int max)
	{
		// randomRange(3, 5) is 3 + nextInt(3), so 3, 4 or 5.
		return min + randomIndex(max - min + 1);
	}

	public static boolean chance(int part, int whole)
	{
		// chance(1, 4) holds only for a draw of 0 out of 0..3; a part of whole or more always
		// holds.
		return randomIndex(whole) < part;
	}

	/**
	 * Picks an index with a probability proportional to its weight; a weight of 0 is never
	 * picked.
	 */
	public static int pickWeighted(int[] weights)
	{
		int total = 0;
		for (int i = 0; i < weights.length; i++)
		{
			total += weights[i];
		}
		// All-zero weights give a total of 0, which makes randomIndex throw.
		int roll = randomIndex(total);
		for (int i = 0; i < weights.length; i++)
		{
			// With weights {2, 0, 3} the roll is 0..4. Rolls 0 and 1 end at index 0, while rolls 2
			// to 4 pass the zero weight unchanged and end at index 2.
			roll -= weights[i];
			if (roll < 0)
			{
				return i;
			}
		}
		return weights.length - 1;
	}

	public static int pickWeighted(short[] weights)
	{
		int[] copy = new int[weights.length];
		for (int i = 0; i < weights.length; i++)
		{
			copy[i] = weights[i];
		}
		return pickWeighted(copy);
	}

	public static int distance(int dx, int dy)
	{
		return (int) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Whole degrees 0 to 359, counter-clockwise from the positive x axis. CLDC has no atan, so
	 * the degree whose direction lies closest to (dx, dy) is searched.
	 */
	public static int angle(int dx, int dy)
	{
		int best = 0;
		double bestDot = -Double.MAX_VALUE;
		for (int deg = 0; deg < 360; deg++)
		{
			double rad = Math.toRadians(deg);
			// The largest dot product marks the nearest degree: angle(0, 5) is 90 and angle(-3, 0)
			// is 180. Ties and (0, 0) keep the lower degree.
			double dot = dx * Math.cos(rad) + dy * Math.sin(rad);
			if (dot > bestDot)
			{
				bestDot = dot;
				best = deg;
			}
		}
		return best;
	}

	public static int xStep(int speed, int angle)
	{
		// The cast truncates toward zero: xStep(7, 180) is -7, and small speeds can round to a
		// step of 0.
		return (int) (speed * Math.cos(Math.toRadians(angle)));
	}

	public static int yStep(int speed, int angle)
	{
		return (int) (speed * Math.sin(Math.toRadians(angle)));
	}

	public static void drawText(Graphics g, String text, int x, int y, int anchor, int maxWidth, int color)
	{
		// BitmapFont takes color before maxWidth, and 0 as its last argument.
		BitmapFont.drawText(g, text, x, y, anchor, color, maxWidth, (byte) 0);
	}

	public static short[] readShortArray(DataInputStream dis)
			throws IOException
	{
		// The length is read as signed, so the writer's -1 comes back as null; a length above
		// 32767 would not survive writeShort.
		int length = dis.readShort();
		if (length < 0)
		{
			return null;
		}
		short[] array = new short[length];
		for (int i = 0; i < length; i++)
		{
			array[i] = dis.readShort();
		}
		return array;
	}

	public static void writeShortArray(short[] array, DataOutputStream ds)
			throws IOException
	{
		ds.writeShort(array == null ? -1 : array.length);
		for (int i = 0; array != null && i < array.length; i++)
		{
			ds.writeShort(array[i]);
		}
	}

	public static int[] readIntArray(DataInputStream dis)
			throws IOException
	{
		int length = dis.readShort();
		if (length < 0)
		{
			return null;
		}
		int[] array = new int[length];
		for (int i = 0; i < length; i++)
		{
			array[i] = dis.readInt();
		}
		return array;
	}

	public static void writeIntArray(int[] array, DataOutputStream ds)
			throws IOException
	{
		ds.writeShort(array == null ? -1 : array.length);
		for (int i = 0; array != null && i < array.length; i++)
		{
			ds.writeInt(array[i]);
		}
	}

	public static byte[][] readByteMatrix(DataInputStream dis)
			throws IOException
	{
		int length = dis.readShort();
		if (length < 0)
		{
			return null;
		}
		byte[][] matrix = new byte[length][];
		for (int i = 0; i < length; i++)
		{
			// Each row carries its own short length, so rows may differ in size; the writer needs
			// every row to be non-null.
			matrix[i] = new byte[dis.readShort()];
			dis.readFully(matrix[i]);
		}
		return matrix;
	}

	public static void writeByteMatrix(byte[][] matrix, DataOutputStream ds)
			throws IOException
	{
		ds.writeShort(matrix == null ? -1 : matrix.length);
		for (int i = 0; matrix != null && i < matrix.length; i++)
		{
			ds.writeShort(matrix[i].length);
			ds.write(matrix[i]);
		}
	}
}
