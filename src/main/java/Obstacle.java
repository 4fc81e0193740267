/**
 * The house at the right of the screen. A jumper that lands inside its box (attributes 10 and 12)
 * is rescued and sets it to state 1, which plays the hit animation once and returns to idle.
 */
public final class Obstacle extends GameObject
{
	public static Obstacle current;

	public final void init()
	{
		// The latest obstacle to run init replaces any earlier one in current.
		current = this;
	}

	public final boolean handleAction(short action)
	{
		// isIdle is true again once the hit animation has wrapped around.
		if (action == 1 && isIdle())
		{
			setState((short) 0);
			setStateTo((short) 0, this.attributes[15]);
		}
		// Every action returns false, whether it was handled or not.
		return false;
	}

	public final short resolveState(short state)
	{
		return state;
	}

	public final byte encodeState(short state)
	{
		return (byte) state;
	}
}
