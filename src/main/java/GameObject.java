import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Base for every game object whose state lives in the shared attributes array: flags at 2, action
 * state at 3, sprite sheet at 6, animation at 7, position at 8 and 9, box at 10 to 13, slot at 15.
 * load registers the object, runs init and sets its encoded state. Each update steps a script and
 * then calls handleAction. paint draws the current frame and, with autoRedraw, advances it through
 * commit. The static sheet and pending are scratch values shared by all instances.
 */
public abstract class GameObject
{
	/**
	 * When true, paint advances the animation through commit after each draw.
	 */
	public static boolean autoRedraw = true;
	private short posX;
	private short posY;
	/**
	 * Frame position within the current animation; setAnimation clears both entries and
	 * TileMap.advanceFrame moves them forward.
	 */
	public short[] offset = new short[2];
	private short[] box = new short[4];
	private int index;
	public byte[] extraData;
	public byte[][] sequences;
	protected byte state;
	private int scriptIndex;
	private int scriptPosition;
	public int timer;
	public int[] values;
	public short[] attributes;
	public boolean animating;
	private short idleTicks = 0;
	public byte previousState;
	public short kind;
	private short cooldown;
	/**
	 * Shared scratch value: getAnimation overwrites it, while commit and paint set it back to
	 * null, so read it right after the call that fills it.
	 */
	public static TileMap sheet;
	protected short mark;
	public byte[][] animations;
	protected boolean looping;
	protected int remaining;
	public short savedState;
	public short speed = 0;
	private short slot;
	private boolean dirty = false;
	protected GameObject parent;

	public final boolean hasFlag(int flag)
	{
		// Reads the per-kind table Game.kindFlags, unlike the three methods below, which work on
		// this object's attributes[2].
		return ((Game.kindFlags[this.kind]) & flag) != 0;
	}

	public final void setFlag(int flag)
	{
		this.attributes[2] |= flag;
	}

	public final void clearFlag(int flag)
	{
		this.attributes[2] &= ~flag;
	}

	public final boolean testFlag(int flag)
	{
		return (this.attributes[2] & flag) != 0;
	}

	public GameObject()
	{
		// -1 marks no index, no state and no script in progress.
		this.index = -1;
		this.state = -1;
		this.previousState = -1;
		this.scriptIndex = -1;
		this.scriptPosition = -1;
		this.scriptStep = -1;
		this.speed = 0;
		this.dirty = false;
	}

	/**
	 * The array is kept by reference, so later changes show up in the caller's array too.
	 */
	public final void load(short[] data)
	{
		this.attributes = data;
		// Action state starts at 0 before Game.register sees the object.
		this.attributes[3] = 0;
		Game.register(this);
		init();
		// Only arrays longer than 15 hold a slot at index 15; shorter ones use slot 0.
		if (this.attributes.length > 15)
		{
			this.slot = this.attributes[15];
			setSlot(this.slot);
		} else
		{
			this.slot = 0;
		}
		this.state = encodeState(this.attributes[7]);
	}

	/**
	 * Takes the array as load does and runs init, but does not register the object: spawned
	 * copies are updated and drawn by EffectManager.
	 */
	public final void setAttributes(short[] data)
	{
		this.attributes = data;
		init();
	}

	/**
	 * Returns the same array on every call, so a later call overwrites values a caller still
	 * holds.
	 */
	public final short[] getBox()
	{
		box[0] = attributes[10];
		box[1] = attributes[11];
		box[2] = attributes[12];
		box[3] = attributes[13];
		return box;
	}

	public void attachTo(GameObject parent, int animState, int count, boolean loop)
	{
		// The base ignores animState; CountedSprite passes it on to setStateTo.
		this.remaining = count;
		this.looping = loop;
		this.parent = parent;
	}

	public final void attachParent(short x, short y, short depth, boolean flag, GameObject parent)
	{
		this.parent = parent;
	}

	public final void setIndex(int idx)
	{
		if (this.index != idx)
		{
			this.index = idx;
		}
	}

	public abstract void init();

	public void setState(short state)
	{
		// Keeps the old action state in savedState and restarts the idle count.
		this.savedState = attributes[3];
		this.attributes[3] = state;
		this.idleTicks = 0;
	}

	public void setSlot(short slot)
	{
		this.attributes[15] = slot;
	}

	public void setStateTo(short newState, short slotValue)
	{
		short resolved;
		// A negative resolved state leaves everything unchanged, as NullSprite always gives;
		// slotValue is not used here.
		if ((resolved = resolveState(newState)) >= 0)
		{
			this.previousState = this.state;
			this.state = (byte)newState;
			setAnimation(resolved);
			if ((sheet = getAnimation()) != null)
			{
				short frames;
				// 127 means the animation has no value to store
				if ((frames = sheet.getTileAnim(this.attributes[7])) != 127)
				{
					this.mark = frames;
				} 
			}
		}
	}

	public abstract short resolveState(short state);

	public abstract byte encodeState(short state);

	public void setAnimation(short anim)
	{
		this.attributes[7] = anim;
		this.offset[1] = 0;
		this.offset[0] = 0;
	}

	public final TileMap getAnimation()
	{
		// Cleared first so that a failed lookup returns null, e.g. when an index past the end of
		// Game.sprites throws.
		sheet = null;
		try
		{
			short spriteIdx;
			if ((spriteIdx = this.attributes[6]) < 0)
			{
				return null;
			}
			if ((sheet = Game.sprites[spriteIdx]) == null)
			{
				return null;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return sheet;
	}

	public final boolean isIdle()
	{
		return (this.offset[0] == 0) && (this.offset[1] == 0);
	}

	public final void setPosition(short x, short y)
	{
		this.attributes[8] = x;
		this.attributes[9] = y;
	}

	public final void commit()
	{
		// Flag 512 in attributes[2] freezes the frame in place.
		if (testFlag(512))
		{
			return;
		}
		short anim;
		if ((anim = this.attributes[7]) < 0)
		{
			return;
		}
		if ((sheet = getAnimation()) == null)
		{
			return;
		}
		sheet.advanceFrame(anim, this.offset);
		sheet = null;
	}

	public static final byte opposite(int dir)
	{
		// Pairs 0 with 1, 2 with 3, 4 with 7 and 5 with 6; any other value gives -1.
		switch (dir)
		{
		case 0:
			return 1;
		case 1:
			return 0;
		case 2:
			return 3;
		case 3:
			return 2;
		case 4:
			return 7;
		case 5:
			return 6;
		case 6:
			return 5;
		case 7:
			return 4;
		}
		return -1;
	}

	public boolean collidesWith(GameObject other)
	{
		short[] box = getBox();
		return MathUtil.pointInRect(other.attributes[8], other.attributes[9], box[0], box[1], box[2], box[3]);
	}

	// Moves in steps of at most 4 and stops at the first blocked step.
	public final int moveBy(short dir, int distance)
	{
		// Example: distance 10 on free ground moves in steps of 4, 4 and 2 for a total of 10; if
		// the second step is blocked the result is 4. The static pending is shared by all objects.
		int distanceMoved = 0;
		short curX = posX = attributes[8];
		short curY = posY = attributes[9];
		pending = distance;
		while (pending > 0)
		{
			int blocked = 0;
			int stepSize;
			if (pending > 4)
			{
				stepSize = 4;
				pending -= 4;
			} else
			{
				stepSize = pending;
				pending = 0;
			}
			
			switch (dir)
			{
			case 0:
				posX -= stepSize;
				break;
			case 1:
				posX += stepSize;
				break;
			case 2:
				posY -= stepSize;
				break;
			case 3:
				posY += stepSize;
				break;
			}
			
			// Any nonzero cell at the probed point blocks the whole step, so a step never moves
			// part way.
			if (Game.level.cellType(posX, posY) != 0)
			{
				if (stepSize > 0)
				{
					blocked = stepSize;
				}
			}

			// Only the active object is held inside the camera bounds.
			if (this == Game.activeObject)
			{
				short[] bounds = Camera.getBounds();
				if (!MathUtil.pointInRect(posX, posY, bounds[0], bounds[1], bounds[2], bounds[3]))
				{
					if (stepSize > blocked)
					{
						blocked = stepSize;
					}
				}
			}

			int movedThisStep = stepSize - blocked;
			switch (dir)
			{
			case 0:
				curX -= movedThisStep;
				break;
			case 1:
				curX += movedThisStep;
				break;
			case 2:
				curY -= movedThisStep;
				break;
			case 3:
				curY += movedThisStep;
				break;
			}
			distanceMoved += movedThisStep;
			// The probe restarts from the accepted position on the next step.
			posX = curX;
			posY = curY;
			if (blocked > 0)
			{
				pending = 0;
			}
		}
		attributes[8] = curX;
		attributes[9] = curY;
		return distanceMoved;
	}

	public final void save(DataOutputStream ds)
			throws IOException
	{
		// Fields are written in the exact order restore reads them, so both must change together;
		// index, state and offset are not saved.
		MathUtil.writeShortArray(this.attributes, ds);
		MathUtil.writeIntArray(this.values, ds);
		ds.writeBoolean(this.animating);
		ds.writeInt(this.timer);
		ds.writeInt(this.scriptIndex);
		ds.writeInt(this.scriptPosition);
		ds.writeInt(this.scriptStep);
		MathUtil.writeByteMatrix(this.animations, ds);
		ds.writeShort(this.cooldown);
	}

	public final void restore(DataInputStream dis)
			throws IOException
	{
		this.attributes = MathUtil.readShortArray(dis);
		this.values = MathUtil.readIntArray(dis);
		this.animating = dis.readBoolean();
		this.timer = dis.readInt();
		this.scriptIndex = dis.readInt();
		this.scriptPosition = dis.readInt();
		this.scriptStep = dis.readInt();
		this.animations = MathUtil.readByteMatrix(dis);
		this.cooldown = dis.readShort();
	}

	public abstract boolean handleAction(short action);

	public void reset()
	{
	}

	private int scriptStep;
	private static int pending;

	/**
	 * Nothing but idleTicks and the action runs when attributes[5] is negative or the game is
	 * paused. An animating object counts its timer down to 0, and otherwise a script is started or
	 * resumed. A script left unfinished stores Game's position and step and sets animating until
	 * the next call.
	 */
	public final boolean update()
	{
		this.idleTicks += 1;
		if (this.attributes[5] >= 0)
		{
			if (!Game.paused)
			{
				if (this.animating)
				{
					if (this.timer > 0)
					{
						this.timer -= 1;
						if (this.timer <= 0)
						{
							this.animating = false;
						}
					}
				} else
				{
					int next;
					// Both values at -1 means no script is in progress, so the next one is taken
					// from Game.findScript.
					if ((this.scriptIndex == -1) && (this.scriptPosition == -1))
					{
						if ((next = Game.findScript(this)) >= 0)
						{
							this.scriptIndex = next;
							Game.startScript(this, this.animations[next]);
							Game.runScript(this);
							if (!Game.isScriptFinished())
							{
								this.animating = true;
								this.scriptPosition = Game.scriptPosition;
								this.scriptStep = Game.scriptStep;
							} else
							{
								this.scriptIndex = -1;
								Game.finishScript(this);
							}
						}
					} else
					{
						Game.resumeScript(this, this.animations[this.scriptIndex], this.scriptPosition, this.scriptStep);
						// Cleared before the check, so a finished script leaves both values at -1.
						this.scriptPosition = -1;
						this.scriptStep = -1;
						if (!Game.isScriptFinished())
						{
							this.animating = true;
							this.scriptPosition = Game.scriptPosition;
							this.scriptStep = Game.scriptStep;
						} else
						{
							this.scriptIndex = -1;
							Game.finishScript(this);
						}
					}
				}
			}
		}
		// Runs on every call, even while paused or when attributes[5] is negative.
		handleAction(this.attributes[3]);
		return false;
	}

	public void paint(Graphics g, int x, int y)
	{
		sheet = getAnimation();
		try
		{
			// A null sheet throws inside the try and is only printed; the last argument is true
			// when the slot is 0.
			sheet.drawFrame(g, this.attributes[7], this.offset[0],
					x,
					y,
					this.attributes[15] == 0);
			if (autoRedraw)
			{
				commit();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		sheet = null;
	}

	/**
	 * Example: with the player at x 100 and values[0] of 20 or 21, the half-width is 10, so x from
	 * 91 to 109 counts.
	 */
	public final boolean isOverPlayer()
	{
		// Over the player only strictly inside half of the player's values[0] on either side of
		// the player's x; y is not checked.
		if (attributes[8] <= PlayerSprite.player.attributes[8] - PlayerSprite.player.values[0] / 2)
			return false;
		if (attributes[8] >= PlayerSprite.player.attributes[8] + PlayerSprite.player.values[0] / 2)
			return false;
		return true;
	}

}
