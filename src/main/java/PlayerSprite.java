/*
 * Controls the single player sprite. reset reads directional input into a requested slot, facing
 * and animation, and counts down the reverse timer. handleAction, given a state id, counts down
 * the speed effect, moves the sprite, plays effects coded in animation frames and switches states
 * to match the request. player points at the last initialised instance so that falling objects can
 * read its position and change its state. Both timers report through Game.powerUpStates: 2 when
 * fewer than 40 ticks remain, 0 when they run out.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayerSprite extends GameObject
{
	public static PlayerSprite player;

	private byte animState, moveState, facingDir;

	/**
	 * effectTimers[0] counts down, and effectTimers[1] is added to every move; a positive
	 * effectTimers[1] reports through powerUpStates[0], otherwise through powerUpStates[1].
	 */
	public short[] effectTimers = new short[2];
	public boolean reversed = false;
	/**
	 * Counted down in reset; reaching 0 clears reversed.
	 */
	public int reverseTime;

	public final void init() 
	{
		// values[0] keeps the slot the player started in.
		player = this;
		values = new int[4];
		values[0] = attributes[15];

		setState(attributes[3]);
		setStateTo((short) 0, facingDir);
	}
	
	public final boolean handleAction(short id) 
	{
		// A paused game freezes the timer. Starting from 40, the first call drops it to 39 and
		// marks the slot 2; at 0 the slot and the speed bonus are cleared.
		if (effectTimers[0] > 0 && !Game.paused)
		{
			effectTimers[0]--;

			if (effectTimers[0] < 40)
			{
				if (effectTimers[1] > 0)
				{
					Game.powerUpStates[0] = 2;
				}
				else 
				{
					Game.powerUpStates[1] = 2;
				}
			}

			if (effectTimers[0] == 0)
			{
				if (effectTimers[1] > 0)
				{
					Game.powerUpStates[0] = 0;
				}
				else
				{
					Game.powerUpStates[1] = 0;
				}
				effectTimers[1] = 0;
			}
		}

		short moveMode = attributes[15];

		// Moves only in slots 0 and 1: a positive mark moves along the slot's direction and a
		// negative one along the opposite, each by the magnitude of mark plus the bonus.
		if (Math.abs(mark) > 0 && (moveMode == 0 || moveMode == 1))
		{
			if (mark > 0)
			{
				moveBy(attributes[15], mark + effectTimers[1]);
			}
			else if (mark < 0)
			{
				moveBy((short) opposite(attributes[15]), -mark + effectTimers[1]);
			}
		}

		byte tileType;

		if ((sheet = getAnimation()) != null)
		{
			// event code held in bits 8-11 of the current frame's second entry
			byte frameType = (byte) ((sheet.frameDescriptors[sheet.tileOffsets[attributes[7]] + ((offset[0] << 1) + 1)] & 0xf00) >> 8);

			// The frame's code counts only when offset[1] is 0; otherwise tileType is -1.
			if (offset[1] == 0)
			{
				tileType = frameType;
			}
			else
			{
				tileType = -1;
			}
		}
		else
		{
			tileType = -1;
		}

		// Codes not listed, including -1, play nothing.
		switch (tileType)
		{
		case 1:
			Game.playEffect(8, 100, 0);
			break;

		case 2:
			Game.playEffect(16, 100, 0);
			break;

		case 3:
			Game.playEffect(8, 100, 16777215);
			break;

		case 4:
			Game.playEffect(16, 100, 16777215);
			break;

		case 7:
			Game.playEffect(4, 1000);
			break;

		case 8:
			Game.playEffect(0, 0);
			break;
		}

		switch (id)
		{
		case 0:
			
			// A requested slot differing from the current one is applied first, then animState
			// picks the next state.
			if (moveState != attributes[15])
			{
				setSlot(moveState);
				setStateTo(state, facingDir);
			}

			switch (animState)
			{
			case 1:
				setState((short) 1);
				setStateTo((short) 1, facingDir);
				break;
			case 3:
				setState((short) 2);
				setStateTo((short) 1, facingDir);
				break;
			case 4:
				setState((short) 3);
				setStateTo((short) 3, facingDir);
				break;
			case 5:
				setState((short) 4);
				setStateTo((short) 4, facingDir);
				break;
			}
			break;

		case 1:
			if (moveState != attributes[15])
			{
				setSlot(moveState);
				setStateTo((short) 1, facingDir);
			}

			switch (animState)
			{
			case 0:
				setState((short) 0);
				setStateTo((short) 0, facingDir);
				break;
			case 3:
				setState((short) 2);
				setStateTo((short) 2, facingDir);
				break;
			case 4:
				setState((short) 3);
				setStateTo((short) 3, facingDir);
				break;
			case 5:
				setState((short) 4);
				setStateTo((short) 4, facingDir);
				break;
			}
			break;

		// Entered when a falling object bounces on the player; once idle it restores the slot and
		// the states saved in savedState and previousState.
		case 2:
			if (isIdle())
			{
				setSlot(moveState);
				setState(savedState);
				setStateTo(previousState, facingDir);
			}
			break;
		}

		return false;
	}

	public final void setState(short state)
	{
		super.setState(state);
	}

	public final byte encodeState(short id)
	{
		return (byte) id;
	}

	public final void setAnimation(short id)
	{
		super.setAnimation(id);
	}

	public final short resolveState(short id)
	{
		return id;
	}

	public final void paint(Graphics g, int x, int y)
	{
		sheet = getAnimation();
		sheet.drawFrame(g, attributes[7], offset[0], x, y, false);

		if (autoRedraw)
		{
			commit();
		}
	}

	public final void reset()
	{
		if (reverseTime > 0 && !Game.paused)
		{
			reverseTime--;

			if (reverseTime < 40)
			{
				Game.powerUpStates[4] = 2;
			}

			if (reverseTime <= 0)
			{
				Game.powerUpStates[4] = 0;
				reversed = false;
			}
		}

		animState = 0;
		moveState = (byte) attributes[15];

		// Both modes map mask 4 to slot 0 and mask 8 to slot 1, swapped while reversed; with
		// neither mask, animState stays 0 and the current slot is kept.
		switch (attributes[3])
		{
		case 0:
			// Reversed keys swap the directions, so the inputs for masks 4 and 8 turn around.
			if (Column.testMask(4))
			{
				if (reversed)
				{
					facingDir = 1;
					moveState = 1;
				}
				else
				{
					facingDir = 0;
					moveState = 0;
				}

				animState = 1;
			}
			else if (Column.testMask(8))
			{
				if (reversed)
				{
					facingDir = 0;
					moveState = 0;
				}
				else
				{
					facingDir = 1;
					moveState = 1;
				}

				animState = 1;
			}
			else if (Column.testMask(4))
			{
				if (reversed)
				{
					facingDir = 1;
					moveState = 1;
				}
				else
				{
					facingDir = 0;
					moveState = 0;
				}

				animState = 1;
			}
			else if (Column.testMask(8))
			{
				if (reversed)
				{
					facingDir = 0;
					moveState = 0;
				}
				else
				{
					facingDir = 1;
					moveState = 1;
				}

				animState = 1;
			}
			break;

		case 1:
			if (Column.testMask(4))
			{
				if (reversed)
				{
					facingDir = 1;
					moveState = 1;
				}
				else
				{
					facingDir = 0;
					moveState = 0;
				}

				animState = 1;
			}
			else if (Column.testMask(8))
			{
				if (reversed)
				{
					facingDir = 0;
					moveState = 0;
				}
				else
				{
					facingDir = 1;
					moveState = 1;
				}

				animState = 1;
			}
			break;
		}
	}

	/**
	 * Only ids 0 and 1 change facingDir, but every id is stored as the slot in attributes[15].
	 */
	public final void setSlot(short id)
	{
		if (id == 0 || id == 1)
		{
			facingDir = (byte) id;
		}

		attributes[15] = id;
	}
}
