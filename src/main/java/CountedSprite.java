/**
 * Counts finished animation cycles. In state 1 each update checks whether the current frame is the
 * animation's last. On the last frame it decrements remaining, and when that reaches zero it
 * clears the parent's animating flag and, if looping, switches to state 0.
 */
public final class CountedSprite extends GameObject
{
	public final boolean handleAction(short action)
	{
		switch (action)
		{
		case 1:
			TileMap sm = Game.sprites[this.attributes[6]];
			short anim = this.attributes[7];
			short[] off = this.offset;

			int totalFrames = 0;
			for (int i = 0; i < sm.tileFrames[anim]; i++)
			{
				// Frame descriptors sit two entries apart, and bits 10 to 14 of each hold a count
				// of up to 31 that is summed here.
				totalFrames += sm.frameDescriptors[sm.tileOffsets[anim] + (i << 1)] >> 10 & 0x1F;
			}

			int currentFrame = 0;
			for (int i = 0; i < off[0]; i++)
			{
				currentFrame += sm.frameDescriptors[sm.tileOffsets[anim] + (i << 1)] >> 10 & 0x1F;
			}
			// Example: counts 3 and 2 give a total of 5, and offset {1,1} gives 3 + 1 = 4, which
			// is total - 1, the last frame.
			currentFrame += off[1];

			if (currentFrame == totalFrames - 1)
			{
				// A remaining count already at 0 or below is left alone, so it never stops the
				// parent.
				if (this.remaining > 0)
				{
					this.remaining -= 1;
					if (this.remaining <= 0)
					{
						this.parent.animating = false;
						if (this.looping)
						{
							this.setState((short) 0);
						}
					}
				}
			}
		}
		return false;
	}

	public final byte encodeState(short state)
	{
		return (byte) state;
	}

	public final short resolveState(short state)
	{
		return state;
	}

	public final void init()
	{
	}

	/**
	 * State 1 makes handleAction count cycles, then the requested animation starts with the slot
	 * held in attributes[15].
	 */
	public final void attachTo(GameObject parent, int animState, int count, boolean loop)
	{
		super.attachTo(parent, animState, count, loop);
		setState((short) 1);
		setStateTo((short) animState, this.attributes[15]);
	}
}
