/**
 * Placeholder object with no values that handles no action; resolveState returns -1, so setStateTo
 * never changes it.
 */
public final class NullSprite extends GameObject
{
	public final void init()
	{
		this.values = new int[0];
	}

	public NullSprite(int type)
	{
	}

	public final boolean handleAction(short action)
	{
		return false;
	}

	public final short resolveState(short state)
	{
		return -1;
	}

	public final byte encodeState(short state)
	{
		return -1;
	}
}
