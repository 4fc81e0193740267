/*
 * A collectable item falls from the camera's height toward the player's height and, if caught,
 * applies one of six effects chosen by pickupKind, adds score and streak counts, and shows a short
 * label. init must run first to set the start height. handleAction then moves it once per call
 * until it reaches the player, and paint either draws the item or, once collected, animates the
 * label for ten calls. The finished flag tells the owner the item is done, both after a miss and
 * after the label ends.
 */
import javax.microedition.lcdui.Graphics;

public final class Powerup extends GameObject
{
    public boolean finished = false;

    /**
     * True from pickup until the label animation ends; while set, handleAction returns at once.
     */
    private boolean active = false;

    /**
     * Calls since init, driving the fall curve.
     */
    private int ticks;

    private short startY;

    private short fallY;

    public short pickupKind;

    private String label;

    private int labelY;

    private int labelX;

    /**
     * Paint calls made while the label is shown.
     */
    private int frames;

    public Powerup()
    {
    }

    public final boolean handleAction(short action)
    {
        if (this.active)
        {
            return false;
        }

        // Example: with a gravity of 5 the factor is 2, so fallY is startY + t*t, giving 1, 4, 9
        // pixels below the start; with an odd factor the integer division truncates.
        this.ticks++;

        // falls with constant acceleration from where it started
        this.fallY = (short)((EffectManager.gravity - 3) * this.ticks * this.ticks / 2 + this.startY);
        this.attributes[9] = this.fallY;

        // Reaching the player's height ends the fall either way: the item is caught if it is over
        // the player, and otherwise marked finished.
        if (this.fallY >= PlayerSprite.player.attributes[9])
        {
            this.attributes[9] = (short)(PlayerSprite.player.attributes[9] - 10);
            this.frames = 0;

            if (!this.active)
            {
                if (this.isOverPlayer())
                {
                    this.attributes[9] = (short)(PlayerSprite.player.attributes[9] - 30);
                    // The label position is captured in screen coordinates once, so it does not
                    // follow later camera moves.
                    this.labelX = this.attributes[8] - Camera.getCameraX();
                    this.labelY = this.attributes[9] - Camera.getCameraY();
                    
                    Game.score += 50;
                    Game.itemScore += 50;

                    this.active = true;

                    // Each kind raises counter 77 to at least its own level, from 5 up to 30, and
                    // never lowers it, and it resets the streaks it does not extend, so a streak
                    // counts only back-to-back pickups that keep it.
                    switch (this.pickupKind)
                    {
                        case 0:
                        {
                            Game.lives++;
                            Game.itemCounts[0]++;
                            Game.slowSpawnStreak = 0;
                            Game.bonusStreak = 0;
                            Game.speedUpStreak = 0;
                            Game.slowDownStreak = 0;
                            if (Game.getCounter(77) < 5)
                            {
                                Game.setCounter(77, 5);
                            }


                            this.label = "生命+1";

                            break;
                        }
                        case 1:
                        {
                            // Overwrites the player's effect timer and amount, so a second pickup
                            // restarts the timer instead of adding to it.
                            applyShift(10, 6);
                            Game.powerUpStates[0] = 1;
                            Game.itemCounts[1]++;
                            Game.speedUpStreak++;
                            Game.bonusStreak++;
                            Game.slowSpawnStreak = 0;
                            Game.slowDownStreak = 0;
                            if (Game.getCounter(77) < 10)
                            {
                                Game.setCounter(77, 10);
                            }
                            // Grants fire only on the exact streak values 3 and 5, and only while
                            // the achievement is still open.
                            if (Game.speedUpStreak == 3 && Game.isAchievementOpen((short)4))
                            {
                                Game.grantAchievement(4);
                            }
                            if (Game.speedUpStreak == 5 && Game.isAchievementOpen((short)7))
                            {
                                Game.grantAchievement(7);
                            }

                            this.label = "加速";
                            
                            break;
                        }
                        case 2:
                        {
                            // Uses the same timer as kind 1 with the opposite amount, so the later
                            // of the two pickups wins.
                            applyShift(10, -6);
                            if (Game.getCounter(77) < 15)
                            {
                                Game.setCounter(77, 15);
                            }


                            Game.powerUpStates[1] = 1;
                            Game.itemCounts[2]++;
                            Game.slowDownStreak++;
                            Game.slowSpawnStreak = 0;
                            Game.bonusStreak = 0;
                            Game.speedUpStreak = 0;
                            if (Game.slowDownStreak == 5 && Game.isAchievementOpen((short)6))
                            {
                                Game.grantAchievement(6);
                            }

                            this.label = "减速";
                            
                            break;
                        }
                        case 3:
                        {
                            // applyBoost adds to the third spawn count, so kind 3 and kind 4
                            // pickups accumulate there, while the first count is reset to the
                            // timer each time.
                            applyBoost(10, -20);
                            this.label = "加速出怪";
                            if (Game.getCounter(77) < 20)
                            {
                                Game.setCounter(77, 20);
                            }

                            Game.slowSpawnStreak = 0;
                            Game.bonusStreak = 0;
                            Game.speedUpStreak = 0;
                            Game.slowDownStreak = 0;
                            Game.powerUpStates[2] = 1;
                            Game.itemCounts[3]++;
                            
                            break;
                        }
                        case 4:
                        {
                            applyBoost(10, 20);
                            if (Game.getCounter(77) < 25)
                            {
                                Game.setCounter(77, 25);
                            }

                            this.label = "减速出怪";
                            Game.powerUpStates[3] = 1;
                            Game.itemCounts[4]++;
                            Game.slowSpawnStreak++;
                            Game.bonusStreak = 0;
                            Game.speedUpStreak = 0;
                            Game.slowDownStreak = 0;
                            if (Game.slowSpawnStreak == 5 && Game.isAchievementOpen((short)9))
                            {
                                Game.grantAchievement(9);
                            }

                            break;
                        }
                        case 5:
                        {
                            PlayerSprite.player.reverseTime = 10000 / Game.frameTime;
                            PlayerSprite.player.reversed = true;
                            JumpingSprite.reverseBonus = true;
                            this.label = "反向";
                            if (Game.getCounter(77) < 30)
                            {
                                Game.setCounter(77, 30);
                            }

                            Game.bonusStreak++;
                            Game.slowSpawnStreak = 0;
                            Game.speedUpStreak = 0;
                            Game.slowDownStreak = 0;
                            Game.powerUpStates[4] = 1;
                            Game.itemCounts[5]++;
                            
                            break;
                        }
                    }

                    // bonusStreak grows only with kinds 1 and 5 and is reset by the other kinds,
                    // so eight such pickups in a row are needed.
                    if (Game.bonusStreak >= 8 && Game.isAchievementOpen((short)8))
                    {
                        Game.grantAchievement(8);
                    }
                }
                else
                {
                    this.finished = true;
                }
            }
        }

        // Always returns false, whether or not anything happened.
        return false;
    }
    
    private static void applyBoost(int id, int amount)
    {
    
        EffectManager.spawnCounts[0] = 10000 / Game.frameTime;
        EffectManager.spawnCounts[2] += amount;
    }
    
    private static void applyShift(int id, int amount)
    {
    		
        // The timer is 10000 divided by Game.frameTime; a frameTime of 50 gives 200.
        PlayerSprite.player.effectTimers[0] = (short) (10000 / Game.frameTime);
        PlayerSprite.player.effectTimers[1] = (short) amount;
    }

    public final byte encodeState(short state)
    {
        // Keeps the low 8 bits, so 300 becomes 44.
        return (byte)state;
    }

    public final short resolveState(short state)
    {
        return state;
    }
    
    public final void init()
    {
        this.ticks = 0;
        this.finished = false;
        this.active = false;
        // The fall starts from the camera's current y in world coordinates.
        this.startY = (short)Camera.getCameraY();
    }
    
    public final void paint(Graphics graphics, int x, int y)
    {
        if (this.active)
        {
            this.frames++;

            // On the tenth call the label is still drawn once more, then finished is set and
            // active cleared.
            if (this.frames == 10)
            {
                this.frames = 0;
                this.active = false;
                this.finished = true;
            }

            // the label drifts up and to the right
            this.labelX += 4;
            this.labelY -= 4;
            MathUtil.drawText(graphics, this.label, this.labelX, this.labelY, 20, 0, 0xFFFFFF);
        }
        else
        {
            // Before pickup the item draws as an ordinary object.
            super.paint(graphics, x, y);
        }
    }

}
