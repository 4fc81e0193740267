/**
 * Keeps one static camera for the level: a position, a fixed 176 by 208 view rectangle and the
 * limits it is clamped to. initCamera must run first, since it allocates viewBounds and
 * defaultBounds; setDefaultBounds then fills the level rectangle, and updateBounds builds limits
 * edge by edge from a camera zone instance or from the defaults. Each update first advances any
 * pan started by startFollow, stepping toward a target at moveSpeed. It then places the view
 * relative to the focus target's facing, clamps it to limits, and either moves followSpeed pixels
 * per axis or snaps. Instances act as zones whose init reads edge flags from attributes.
 */
public final class Camera extends GameObject
{
	private static short cameraX, cameraY;
	private static short viewWidth, viewHeight;

	/**
	 * Each array is ordered left, top, right, bottom; limits is what update clamps against and is
	 * only built by updateBounds.
	 */
	private static short[] defaultBounds, viewBounds, limits;

	/**
	 * While a focus target is set, update skips any pan and positions the view around this object.
	 */
	private static GameObject focusTarget;
	public static Camera instance;
	/**
	 * Pixels each axis moves per non-instant update.
	 */
	private static int followSpeed = 10;

	/**
	 * Out of ten. Facing 0 puts the focus 17 * smoothing pixels from the left edge, and facing 1
	 * puts it 17 * (10 - smoothing). With 5, both give 85.
	 */
	public static int smoothing = 5;
	private static boolean moving;

	/**
	 * -1 marks no pan target; lastX and lastY hold the previous pan position so a stalled pan can
	 * be detected.
	 */
	private static short targetX = -1, targetY = -1;
	private static short lastX = -1, lastY = -1;
	private static short moveSpeed = 0;
	
	private static GameObject followTarget;
	
	/**
	 * Ordered left, right, top, bottom; a 1 takes that edge from this zone's box.
	 */
	private byte[] flagBytes;

	/**
	 * Must precede setDefaultBounds, updateBounds and setCameraPosition, which write into the
	 * arrays allocated here.
	 */
	public static void initCamera(short minX, short minY, short maxX, short maxY)
	{
		cameraX = 0;
		cameraY = 0;

		viewWidth = 176;
		viewHeight = 208;

		viewBounds = new short[4];
		viewBounds[0] = cameraX;
		viewBounds[1] = cameraY;
		viewBounds[2] = (short) (cameraX + viewWidth); 
		viewBounds[3] = (short) (cameraY + viewHeight);

		defaultBounds = new short[4];
		instance = null;
	}

	/**
	 * Left and top are always stored as 0; the far edges are cut to short.
	 */
	public static void setDefaultBounds(int x1, int y1, int x2, int y2)
	{
		defaultBounds[0] = 0;
		defaultBounds[1] = 0;
		defaultBounds[2] = (short) x2;
		defaultBounds[3] = (short) y2;
	}

	/**
	 * Where a flag is 1 the zone's box edge is used, otherwise the default edge; a null cam takes
	 * the whole default rectangle. Example: flags {1,0,0,1} take the zone's left and bottom and
	 * the default right and top.
	 */
	public static void updateBounds(Camera cam, boolean snap)
	{
		Camera.instance = cam;

		short[] bounds;
		byte[] flags;

		if (cam == null)
		{
			// Use full level bounds
			bounds = defaultBounds;
			flags = new byte[] { 1, 1, 1, 1 };
		}
		else
		{
			bounds = Camera.instance.getBox();
			flags = Camera.instance.flagBytes;
		}

		short left;
		if (flags[0] == 1)
			left = bounds[0];
		else
			left = Camera.defaultBounds[0];

		short top;
		if (flags[2] == 1)
			top = bounds[1];
		else
			top = Camera.defaultBounds[1];

		short right;
		if (flags[1] == 1)
			right = bounds[2];
		else
			right = Camera.defaultBounds[2];

		short bottom;
		if (flags[3] == 1)
			bottom = bounds[3];
		else
			bottom = Camera.defaultBounds[3];

		// Built in left, top, right, bottom order, although the flags are ordered left, right,
		// top, bottom.
		limits = new short[] { left, top, right, bottom };

		if (snap)
		{
			// Snap camera immediately to new bounds
			update(true);
		}
	}
	/**
	 * Clamps the focus point so a full view fits in the level, or centres it on an axis shorter
	 * than the view, then stores the view's top-left as the pan target. Example: a 150-wide level
	 * forces focusX to 75, so targetX is -13.
	 */
	public static void startFollow(GameObject target, short focusX, short focusY, short speed)
	{
		int screenW = Game.level.getPixelWidth();
		int screenH = Game.level.getPixelHeight();


		if (screenW < 176)
		{
			focusX = (short) (screenW / 2);
		}
		else if (focusX - 88 < 0)
		{
			focusX = 88;
		}
		else if (focusX + 88 > screenW)
		{
			focusX = (short) (screenW - 88);
		}


		if (screenH < 208)
		{
			focusY = (short) (screenH / 2);
		}
		else if (focusY - 104 < 0)
		{
			focusY = 104;
		}
		else if (focusY + 104 > screenH)
		{
			focusY = (short) (screenH - 104);
		}

		moving = true;
		followTarget = target;

		targetX = (short) (focusX - 88);
		targetY = (short) (focusY - 104);
		// Cleared so the stall check in update does not compare against a previous pan's last
		// position.
		lastX = -1;
		lastY = -1;
		moveSpeed = speed;
	}
	
	public static void update(boolean instant)
	{
		if (focusTarget == null && moving)
		{
			int arrived = 0;

			int curX = cameraX;
			int curY = cameraY;

			// An unchanged position since the last step means the pan is stuck, so it ends where
			// it is.
			if (curX == lastX && curY == lastY)
			{
				arrived = 1;
			}
			else if (MathUtil.distance(targetX - curX, targetY - curY) < moveSpeed)
			{
				// Within one step of the target, the camera jumps onto it and the pan ends.
				arrived = 1;

				curX = targetX;
				curY = targetY;
			}
			else
			{
				lastX = (short) curX;
				lastY = (short) curY;

				int dx = targetX - curX;
				int dy = targetY - curY;

				// dy is negated to give the angle an upward-positive y axis; yStep is negated back
				// to screen coordinates.
				int angle = MathUtil.angle(dx, -dy);

				int xStep = MathUtil.xStep(moveSpeed, angle);
				int yStep = -MathUtil.yStep(moveSpeed, angle);

				curX += xStep;
				curY += yStep;
			}

			setCameraPosition((short) curX, (short) curY);

			if (arrived != 0)
			{
				// startFollow needs a non-null target, since it is dereferenced here when the pan
				// ends.
				followTarget.animating = false; 

				targetX = -1;
				targetY = -1;
				moveSpeed = 0;
				followTarget = null;
				moving = false;
			}
		}

		// Without a focus target, desired stays at the current position, so only clamping can move
		// the camera.
		int curX = cameraX, curY = cameraY;
		int desiredX = cameraX, desiredY = cameraY;
		short focusX = 0, focusY = 0;

		if (focusTarget != null)
		{
			focusX = focusTarget.attributes[8];
			focusY = focusTarget.attributes[9];
		}

		if (focusTarget != null)
		{
			// Values 2 and 3 place the focus vertically by smoothing and centre it horizontally;
			// any other value keeps the current position.
			switch (focusTarget.attributes[15])
			{
			case 0:
				desiredX = focusX - (viewWidth / 10) * smoothing;
				desiredY = focusY - (viewHeight / 2);
				break;

			case 1:
				desiredX = focusX - (viewWidth / 10) * (10 - smoothing);
				desiredY = focusY - (viewHeight / 2);
				break;

			case 2:
				desiredY = focusY - (viewHeight / 10) * smoothing;
				desiredX = focusX - (viewWidth / 2);
				break;

			case 3:
				desiredY = focusY - (viewHeight / 10) * (10 - smoothing);
				desiredX = focusX - (viewWidth / 2);
				break;
			}
		}

		// Enforce level/camera boundaries
		short minX = limits[0], minY = limits[1];
		int contentW = limits[2] - limits[0], contentH = limits[3] - limits[1];

		// A span no wider than the view is centred, which can put the camera left of minX.
		// Example: limits 0 to 150 give 0 + 75 - 88 = -13.
		if (contentW <= viewWidth)
		{
			// Center horizontally
			desiredX = minX + (contentW / 2) - (viewWidth / 2);
		}
		else
		{
			if (desiredX < minX)
				desiredX = minX;
			else if (desiredX + viewWidth > minX + contentW)
				desiredX = minX + contentW - viewWidth;
		}

		if (contentH <= viewHeight)
		{
			// Center vertically
			desiredY = minY + (contentH / 2) - (viewHeight / 2);
		}
		else
		{
			if (desiredY < minY)
				desiredY = minY;
			else if (desiredY + viewHeight > minY + contentH)
				desiredY = minY + contentH - viewHeight;
		}

		// Each axis steps by followSpeed without overshooting. Going from 0 toward 25 at speed 10
		// gives 10, 20, then 25.
		if (!instant)
		{
			// Smooth camera movement
			if (curX > desiredX)
			{
				curX -= followSpeed;
				if (curX < desiredX)
					curX = desiredX;
			}
			else if (curX < desiredX)
			{
				curX += followSpeed;
				if (curX > desiredX)
					curX = desiredX;
			}

			if (curY > desiredY)
			{
				curY -= followSpeed;
				if (curY < desiredY)
					curY = desiredY;
			}
			else if (curY < desiredY)
			{
				curY += followSpeed;
				if (curY > desiredY)
					curY = desiredY;
			}
		}
		else
		{
			// Immediate camera snap
			curX = desiredX;
			curY = desiredY;
		}

		setCameraPosition((short) curX, (short) curY);
	}


	/**
	 * viewBounds is the array getViewBounds hands out, so its holders see the new rectangle.
	 */
	public static void setCameraPosition(short x, short y)
	{
		cameraX = x;
		cameraY = y;

		viewBounds[0] = cameraX;
		viewBounds[1] = cameraY;
		viewBounds[2] = (short) (cameraX + viewWidth);
		viewBounds[3] = (short) (cameraY + viewHeight);
	}

	public static int getCameraX() { return cameraX; }

	public static int getCameraY() { return cameraY; }

	public static short[] getViewBounds() { return viewBounds; }

	/**
	 * A new target only takes effect on the next update unless instant snaps it now; the return
	 * value tells whether that snap happened.
	 */
	public static boolean setTarget(GameObject target, boolean instant)
	{
		if (target != focusTarget)
		{
			focusTarget = target;
		}

		if (instant)
		{
			update(true);
			return true;
		}

		return false;
	}

	public static GameObject getTarget() { return focusTarget; }

	public static short[] getBounds() { return limits; }

	public final void init()
	{
		values = new int[2];

		values[0] = attributes[19];
		values[1] = attributes[20];

		flagBytes = new byte[4];
		flagBytes[0] = (byte) attributes[17]; // left edge flag
		flagBytes[1] = (byte) attributes[18]; // right edge flag
		flagBytes[2] = (byte) attributes[15]; // top edge flag
		flagBytes[3] = (byte) attributes[16]; // bottom edge flag
	}

	public final void setStateTo(short toState, short entityOrSlotId) {}

	/**
	 * Tests the other object's point (attributes 8 and 9) against this zone's box, shrunk by
	 * attributes[21] on the left and right and by attributes[22] on the top and bottom.
	 */
	public final boolean collidesWith(GameObject other)
	{
		short[] box = getBox();

		return MathUtil.pointInRect(other.attributes[8], 
				other.attributes[9], 
				box[0] + attributes[21], 
				box[1] + attributes[22], 
				box[2] - attributes[21], 
				box[3] - attributes[22]);
	}

	public final boolean handleAction(short id) { return false; }

	public final short resolveState(short state) { return -1; }

	public final byte encodeState(short state) { return -1; }
}
