import java.io.DataInputStream;
import java.io.IOException;

/**
 * Parses a named table from a DataInputStream: a name, a column count, then for each column its
 * name, a type word and a three-level jagged array of that type. Only the columns are kept, and
 * they are found by name or index.
 */
public class Table
{
	private Column[] columns;

	private Table()
	{
	}

	/**
	 * Returns null for a null stream or for any column with an unknown type; I/O errors propagate.
	 */
	public static Table read(DataInputStream dis)
			throws IOException
	{
		if (dis == null)
		{
			return null;
		}
		String name = dis.readUTF();

		// A signed byte, so at most 127 columns can be read.
		int count = dis.readByte();
		Column[] columns = new Column[count];
		for (int i = 0; i < count; i++)
		{
			String columnName = dis.readUTF();

			// The type word is matched without regard to case.
			String type = dis.readUTF().toLowerCase();

			short rowCount = dis.readShort();
			Object data = null;
			byte dataType = -1;
			if (type.equals("string"))
			{
				dataType = 0;
				// Layout: rowCount shorts giving each row's cell count, one short that is skipped,
				// then for each cell a short length followed by that many values. Example:
				// rowCount 2 with counts 1 and 2 is followed by three length-prefixed cells.
				String[][][] arrayOfString = new String[rowCount][][];
				for (int k = 0; k < arrayOfString.length; k++)
				{
					int cellCount = dis.readShort();
					arrayOfString[k] = new String[cellCount][];
				}
				// Read and discarded only to keep the stream aligned for the cell data.
				dis.readShort();
				for (int k = 0; k < arrayOfString.length; k++)
				{
					for (int i1 = 0; i1 < arrayOfString[k].length; i1++)
					{
						int frameCount = dis.readShort();
						arrayOfString[k][i1] = new String[frameCount];
						for (int i2 = 0; i2 < arrayOfString[k][i1].length; i2++)
						{
							arrayOfString[k][i1][i2] = dis.readUTF();
						}
					}
				}
				data = arrayOfString;
			} else if (type.equals("boolean"))
			{
				dataType = 1;
				// Same layout as the string branch, with values read by readBoolean.
				boolean[][][] arrayOfBoolean = new boolean[rowCount][][];
				for (int k = 0; k < arrayOfBoolean.length; k++)
				{
					int cellCount = dis.readShort();
					arrayOfBoolean[k] = new boolean[cellCount][];
				}
				dis.readShort();
				for (int k = 0; k < arrayOfBoolean.length; k++)
				{
					for (int i1 = 0; i1 < arrayOfBoolean[k].length; i1++)
					{
						int frameCount = dis.readShort();
						arrayOfBoolean[k][i1] = new boolean[frameCount];
						for (int i2 = 0; i2 < arrayOfBoolean[k][i1].length; i2++)
						{
							arrayOfBoolean[k][i1][i2] = dis.readBoolean();
						}
					}
				}
				data = arrayOfBoolean;
			} else if (type.equals("byte"))
			{
				dataType = 2;
				// Same layout, with one signed byte per value.
				byte[][][] arrayOfByte = new byte[rowCount][][];
				for (int k = 0; k < arrayOfByte.length; k++)
				{
					int cellCount = dis.readShort();
					arrayOfByte[k] = new byte[cellCount][];
				}
				dis.readShort();
				for (int k = 0; k < arrayOfByte.length; k++)
				{
					for (int i1 = 0; i1 < arrayOfByte[k].length; i1++)
					{
						int frameCount = dis.readShort();
						arrayOfByte[k][i1] = new byte[frameCount];
						for (int i2 = 0; i2 < arrayOfByte[k][i1].length; i2++)
						{
							arrayOfByte[k][i1][i2] = dis.readByte();
						}
					}
				}
				data = arrayOfByte;
			} else if (type.equals("short"))
			{
				dataType = 3;
				// Same layout, with one short per value.
				short[][][] arrayOfShort = new short[rowCount][][];
				for (int k = 0; k < arrayOfShort.length; k++)
				{
					int cellCount = dis.readShort();
					arrayOfShort[k] = new short[cellCount][];
				}
				dis.readShort();
				for (int k = 0; k < arrayOfShort.length; k++)
				{
					for (int i1 = 0; i1 < arrayOfShort[k].length; i1++)
					{
						int frameCount = dis.readShort();
						arrayOfShort[k][i1] = new short[frameCount];
						for (int i2 = 0; i2 < arrayOfShort[k][i1].length; i2++)
						{
							arrayOfShort[k][i1][i2] = dis.readShort();
						}
					}
				}
				data = arrayOfShort;
			} else if (type.equals("int"))
			{
				dataType = 4;
				// Same layout, with four bytes per int value.
				int[][][] arrayOfInt = new int[rowCount][][];
				for (int k = 0; k < arrayOfInt.length; k++)
				{
					int cellCount = dis.readShort();
					arrayOfInt[k] = new int[cellCount][];
				}
				dis.readShort();
				for (int k = 0; k < arrayOfInt.length; k++)
				{
					for (int i1 = 0; i1 < arrayOfInt[k].length; i1++)
					{
						int frameCount = dis.readShort();
						arrayOfInt[k][i1] = new int[frameCount];
						for (int i2 = 0; i2 < arrayOfInt[k][i1].length; i2++)
						{
							arrayOfInt[k][i1][i2] = dis.readInt();
						}
					}
				}
				data = arrayOfInt;
			} else if (type.equals("long"))
			{
				dataType = 5;
				// Same layout, with eight bytes per long value.
				long[][][] arrayOfLong = new long[rowCount][][];
				for (int k = 0; k < arrayOfLong.length; k++)
				{
					int cellCount = dis.readShort();
					arrayOfLong[k] = new long[cellCount][];
				}
				dis.readShort();
				for (int k = 0; k < arrayOfLong.length; k++)
				{
					for (int i1 = 0; i1 < arrayOfLong[k].length; i1++)
					{
						int frameCount = dis.readShort();
						arrayOfLong[k][i1] = new long[frameCount];
						for (int i2 = 0; i2 < arrayOfLong[k][i1].length; i2++)
						{
							arrayOfLong[k][i1][i2] = dis.readLong();
						}
					}
				}
				data = arrayOfLong;
			}
			// An unknown type aborts the whole table and leaves the stream partly read.
			if (data == null)
			{
				return null;
			}
			// dataType runs from 0 to 5 in the order string, boolean, byte, short, int, long.
			columns[i] = new Column(columnName, dataType, data);
		}
		return new Table(name, columns);
	}

	private Table(String name, Column[] columns)
	{
		// The table name is not kept.
		this.columns = columns;
	}

	public Column findColumn(String name)
	{
		// A linear search where the first match wins, so a duplicate name hides later columns;
		// null when nothing matches.
		for (int i = 0; i < this.columns.length; i++)
		{
			if (this.columns[i].getName().equals(name))
			{
				return getColumn(i);
			}
		}
		return null;
	}

	public Column getColumn(int index)
	{
		// An out-of-range index gives null rather than throwing.
		if ((index >= 0) && (index < this.columns.length))
		{
			return this.columns[index];
		}
		return null;
	}
}
