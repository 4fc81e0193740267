/*
 * Drives one falling object that flies along a parabola, bounces off the player or ends at the
 * obstacle or on the ground. init picks a random row of EffectManager.spawnTable for horizontal
 * speed, vertical speed and bounce boost. handleAction takes a state id: 0 launches, 1 moves to 2,
 * and 2 advances the arc and decides the outcome. From 4 it bounces back into the arc, 6 records a
 * rescue and achievements, and 5 then 7 break the catch chain and cost a life. Counter 78 is
 * raised by these steps but never lowered.
 */
import javax.microedition.lcdui.Graphics;

public final class JumpingSprite extends GameObject
{
	/**
	 * A rescue while this is true may grant achievement 2, and every rescue clears it.
	 */
	public static boolean reverseBonus;

	private int tableRow;
	private short speedX, startSpeedY, savedSpeed, velocityY, arcX, arcY;
	private int time;
	private short jumpSpeed;
	/**
	 * Only the first bounce of a launch adds jumpSpeed; later bounces reuse savedSpeed.
	 */
	private boolean firstBounce = true;

	public boolean finished = false;

	/**
	 * Origin of the current arc, reset at launch and at each bounce.
	 */
	private short startX, startY;
	
	public final void init() 
	{
		// Columns 1 to 3 of the chosen row give speedX, the starting vertical speed and the bounce
		// boost.
		tableRow = MathUtil.randomIndex(EffectManager.spawnLimit);

		speedX = EffectManager.spawnTable[tableRow][1];

		startSpeedY = EffectManager.spawnTable[tableRow][2];
		velocityY = EffectManager.spawnTable[tableRow][2];

		jumpSpeed = EffectManager.spawnTable[tableRow][3];

		time = 0;
	}
	
	public final boolean handleAction(short id) 
	{ 
		switch (id)
		{
		case 0:
			firstBounce = true;

			if (isIdle())
			{
				startY = attributes[9];
				startX = attributes[8];

				// Counter 78 is only raised: 10 at launch, 15 on a bounce, 20 at the obstacle and
				// 25 on a first rescue.
				if (Game.getCounter(78) < 10)
				{
					Game.setCounter(78, 10);
				}

				setState((short) 1);
				setStateTo((short) 1, attributes[15]);
			}
			break;

		case 1:
			if (isIdle())
			{
				setState((short) 2);
				setStateTo((short) 2, attributes[15]);
			}
			break;

		case 2:
			time++;
			velocityY += EffectManager.gravity;
			// Position follows start plus speed times time plus half the acceleration times time
			// squared.
			arcY = (short) ((startSpeedY * time) + (EffectManager.gravity * (time * time)) / 2 + startY); 
			arcX = (short) (speedX * time + startX);

			attributes[9] = arcY;
			attributes[8] = arcX;

			// Reaching 35 pixels above the player ends the fall: over the player it bounces, over
			// the house it hits, otherwise it lands and is lost.
			if (attributes[9] >= PlayerSprite.player.attributes[9] - 35)
			{
				if (isOverPlayer())
				{
					if (Game.getCounter(78) < 15)
					{
						Game.setCounter(78, 15);
					}

					attributes[9] = (short) (PlayerSprite.player.attributes[9] - 35);

					setState((short) 4);
					setStateTo((short) 4, attributes[15]);

					PlayerSprite.player.setState((short) 2);
					PlayerSprite.player.setStateTo((short) 2, PlayerSprite.player.attributes[15]);
					return false;
				}

				boolean hit = false;
				// Only x strictly between obstacle attributes 10 and 12 counts; the player check
				// above wins when both apply.
				if (attributes[8] > Obstacle.current.attributes[10] && attributes[8] < Obstacle.current.attributes[12])
				{
					hit = true;
				}

				if (hit)
				{
					if (Game.getCounter(78) < 20)
					{
						Game.setCounter(78, 20);
					}

					attributes[9] = (short) (PlayerSprite.player.attributes[9] - 35);


					setState((short) 6);
					setStateTo((short) 6, attributes[15]);

					Obstacle.current.setState((short) 1);
					Obstacle.current.setStateTo((short) 1, Obstacle.current.attributes[15]);
					return false;
				}

				// On a miss the object lands at the player's own y.
				attributes[9] = PlayerSprite.player.attributes[9]; 

				setState((short) 5);
				setStateTo((short) 5, attributes[15]);
			
			}
			break;

		case 4:
			if (isIdle())
			{
				if (firstBounce)
				{
					// Example: velocityY 8 and jumpSpeed 3 give savedSpeed -5, so every later arc
					// restarts with vertical speed -5.
					velocityY -= jumpSpeed;
					savedSpeed = (short) (-velocityY);
				}

				firstBounce = false;

				startY = attributes[9];
				startX = attributes[8];

				velocityY = (short) (-velocityY);
				startSpeedY = savedSpeed;
				time = 0;

				Game.score += 10;

				setState((short) 2);
				setStateTo((short) 3, attributes[15]);
			}
			break;

		case 5:
			if (isIdle())
			{	
				// A miss resets the catch chain.
				Game.comboCount = 0;
		
				setState((short) 7);
				setStateTo((short) 7, attributes[15]);
			}
			break;

		case 6:
			if (isIdle())
			{	
				finished = true;

				Game.rescued++;

				Game.comboCount++;

				// A chain of five or more catches grants achievement 3 while it is still open.
				if (Game.comboCount >= 5 && Game.isAchievementOpen((short) 3))
				{
					Game.grantAchievement(3);
				}

				if (Game.isAchievementOpen((short) 0))
				{
					if (Game.getCounter(78) < 25)
					{
						Game.setCounter(78, 25);
					}

					Game.grantAchievement(0);
				}

				if (reverseBonus && Game.isAchievementOpen((short) 2))
				{
					Game.grantAchievement(2);
				}

				reverseBonus = false;

				setState((short) 0);
				setStateTo((short) 0, attributes[15]);
			}
			break;

		case 7:
			if (isIdle())
			{
				finished = true;

				setFlag(256);
				clearFlag(128);
				clearFlag(16);
				clearFlag(8);

				Game.lives--;

				setState((short) 0);
				setStateTo((short) 0, attributes[15]);
			}
			break;

		default:
			break;
		}

		return false;
	}

	public final byte encodeState(short id)
	{
		return (byte) id;
	}
	
	public final short resolveState(short id)
	{
		return id;
	}

	public final void paint(Graphics g, int x, int y)
	{
		// Once finished, the object draws nothing.
		if (!finished)
		{
			sheet = getAnimation();
			sheet.drawFrame(g, attributes[7], offset[0], x, y, false);

			if (autoRedraw)
			{
				commit();
			}
		}
	}
}
