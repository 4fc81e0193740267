/**
 * Holds a named data object built by Table.read, plus static helpers that test and build bit masks
 * against the shared Game.keyState.
 */
public class Column
{
	private String name;
	private Object data;

	/**
	 * The type byte is accepted but not stored, so a column keeps only its name and data.
	 */
	Column(String name, byte type, Object data)
	{
		this.name = name;
		this.data = data;
	}

	public final String getName()
	{
		return this.name;
	}

	public final Object getData()
	{
		return this.data;
	}

	public Column()
	{
	}

	public static boolean testMask(int mask)
	{
		// True when any bit of mask is set in Game.keyState.
		return (mask & Game.keyState) != 0;
	}

	public static boolean isFlagSet()
	{
		return Game.keyState != 0;
	}

	// Maps a key code to its bit in the key mask.
	public static int toMask(int keyCode)
	{
		// Two codes can share one bit, e.g. 1 and 50 both give 1; an unlisted code gives 0, which
		// testMask never matches.
		switch (keyCode)
		{
		case 1:
		case 50:
			return 1;
		case 2:
		case 56:
			return 2;
		case 3:
		case 52:
			return 4;
		case 4:
		case 54:
			return 8;
		case 5:
		case 53:
			return 16384;
		case 6:
			return 4096;
		case 7:
			return 8192;
		case 11:
			return 32768;
		case 35:
			return 2048;
		case 42:
			return 1024;
		case 48:
			return 16;
		case 49:
			return 32;
		case 51:
			return 64;
		case 55:
			return 256;
		case 57:
			return 512;
		}
		return 0;
	}
}
