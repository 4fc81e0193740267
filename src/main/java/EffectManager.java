/*
 * Spawns, updates and draws two groups of short-lived objects, JumpingSprites and Powerups, each
 * kept in a Vector. init builds the weighted jumper templates and reads the powerup timing, and
 * tick must not run before it, because tick reads those arrays. Each tick advances two countdowns:
 * one spawns a jumper, the other may spawn a powerup. Every spawned object gets its own copy of a
 * template's attribute array. spawnCounts also drives a timed modifier on the jumper interval and
 * sets Game.powerUpStates as that modifier nears its end and when it expires.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class EffectManager {
    private static Vector jumpers = new Vector();
    public static final short[][] spawnTable = {{0, 9, -14, 12, 40}, {1, 5, -12, 7, 40}, {2, 4, -10, 7, 50}};
    /**
     * Slot 0 is the modifier countdown, slot 1 is the base jumper interval, and slot 2 is a signed
     * adjustment added to slot 1.
     */
    public static int[] spawnCounts = new int[3];
    public static int spawnCount;
    public static int spawnLimit;
    public static short[] spawnWeights;
    public static short[] spawnKinds;
    private static int pickupChance;
    private static int jumperTimer;
    private static int pickupInterval;
    private static int pickupCountdown;
    public static short gravity;
    public static int[] spawnIds = new int[7];
    public static int[] spawnIdWeights = new int[7];
    private static int jumperIndex;
    private static short spawnIndex;
    private static short spawnKind;
    private static short[] attributeCopy;
    private static Vector pickups = new Vector();
    private static JumpingSprite[] jumperTemplates;
    private static int[] jumperWeights;

    /**
     * Resolves spawnIds to JumpingSprite templates, with spawnIdWeights as their weights.
     * spawnCount must not exceed 7. An unmatched id leaves a null template with weight 0.
     */
    public static void init() {
        // reset runs first, so objects and timers from an earlier run do not carry over.
        reset();
        jumperTemplates = new JumpingSprite[spawnCount];
        jumperWeights = new int[spawnCount];
        for (int idx = 0; idx < spawnCount; ++idx) {
            GameObject gameObject;
            if ((gameObject = Game.findObject(spawnIds[idx])) instanceof JumpingSprite) {
                jumperTemplates[idx] = (JumpingSprite) gameObject;
                jumperWeights[idx] = spawnIdWeights[idx];
            } else {
                System.out.println("工程对象关联错误！请检查！");
            }
        }
        // Because tick decrements before it checks for a value below zero, the first jumper
        // appears on the 11th tick.
        jumperTimer = 10;
        GameObject gameObject;
        if ((gameObject = Game.findObject(Game.powerupObjectId)) instanceof Powerup) {
            pickupChance = gameObject.attributes[15];
            // The spawn chance, as a percent, comes from powerup attribute 15, and the interval
            // from attribute 16.
            pickupCountdown = pickupInterval = gameObject.attributes[16];
            return;
        }
        System.out.println("工程对象关联错误！请检查！");
    }

    public static void updateAll() {
        // Walked by index, so removing a finished one steps back and the next is still updated.
        for (int i = 0; i < jumpers.size(); i++) {
            JumpingSprite jumpingSprite;
            if ((jumpingSprite = (JumpingSprite) jumpers.elementAt(i)) != null) {
                if (jumpingSprite.finished) {
                    jumpers.removeElementAt(i--);
                } else {
                    jumpingSprite.update();
                }
            }
        }
        // Pickups are cleaned up and updated in the same index-stepping way as jumpers.
        for (int i = 0; i < pickups.size(); i++) {
            Powerup powerup;
            if ((powerup = (Powerup) pickups.elementAt(i)) != null) {
                if (powerup.finished) {
                    pickups.removeElementAt(i--);
                } else {
                    powerup.update();
                }
            }
        }
    }

    public static void tick() {
        // Every pickupInterval + 1 ticks, one roll at pickupChance percent decides whether a
        // Powerup appears.
        if (--pickupCountdown < 0) {
            pickupCountdown = pickupInterval;
            if (MathUtil.chance(pickupChance, 100)) {
                // The pickup's kind is picked by weight from spawnWeights and then mapped through
                // spawnKinds.
                spawnIndex = (short) MathUtil.pickWeighted(spawnWeights);
                spawnKind = spawnKinds[spawnIndex];
                Powerup pickup = new Powerup();
                // A copy is made so the new pickup can change its attributes without altering the
                // shared template.
                attributeCopy = new short[Game.powerupTemplate.attributes.length];
                System.arraycopy(Game.powerupTemplate.attributes, 0, attributeCopy, 0, Game.powerupTemplate.attributes.length);
                pickup.setAttributes(attributeCopy);
                pickup.pickupKind = spawnKind;
                pickup.setStateTo(pickup.pickupKind, (short) 0);
                // The pickup is placed MathUtil.randomRange(30, 141) pixels to the right of the
                // camera's left edge, level with the camera's top.
                pickup.setPosition((short) (Camera.getCameraX() + MathUtil.randomRange(30, 141)), (short) Camera.getCameraY());
                pickups.addElement(pickup);
            }
        }
        jumperTimer--;
        // This countdown is frozen while paused. Below 40 it marks icon 2 (faster spawns, a
        // negative amount) or 3 with state 2, and at zero it resets the icon and spawnCounts[2].
        if (spawnCounts[0] > 0 && !Game.paused) {
            spawnCounts[0]--;
            if (spawnCounts[0] < 40) {
                if (spawnCounts[2] < 0) {
                    Game.powerUpStates[2] = 2;
                } else {
                    Game.powerUpStates[3] = 2;
                }
            }
            if (spawnCounts[0] <= 0) {
                if (spawnCounts[2] < 0) {
                    Game.powerUpStates[2] = 0;
                } else {
                    Game.powerUpStates[3] = 0;
                }
                spawnCounts[2] = 0;
            }
        }
        if (jumperTimer < 0) {
            // The next interval is the base plus the adjustment; for example, 20 + (-8) sets the
            // timer to 12, and the next jumper then comes 13 ticks later.
            jumperTimer = spawnCounts[1] + spawnCounts[2];
            // jumperIndex must land on a non-null template; weight-0 entries are assumed never to
            // be picked.
            jumperIndex = MathUtil.pickWeighted(jumperWeights);
            GameObject jumper = new JumpingSprite();
            attributeCopy = new short[jumperTemplates[jumperIndex].attributes.length];
            System.arraycopy(jumperTemplates[jumperIndex].attributes, 0, attributeCopy, 0, jumperTemplates[jumperIndex].attributes.length);
            jumper.setAttributes(attributeCopy);
            jumper.setFlag(16);
            // Each jumper starts 10 pixels right of and 92 pixels below the camera's top-left
            // corner.
            jumper.setPosition((short) (Camera.getCameraX() + 10), (short) (Camera.getCameraY() + 92));
            jumpers.addElement(jumper);
        }
    }

    public static void render(Graphics graphics) {
        Enumeration enumeration = jumpers.elements();
        while (enumeration.hasMoreElements()) {
            JumpingSprite jumpingSprite;
            // Attributes 8 and 9 hold world x and y, and subtracting the camera position gives
            // screen coordinates.
            int x = (jumpingSprite = (JumpingSprite) enumeration.nextElement()).attributes[8] - Camera.getCameraX();
            jumpingSprite.paint(graphics, x, jumpingSprite.attributes[9] - Camera.getCameraY());
        }
        Enumeration pickupEnum = pickups.elements();
        while (pickupEnum.hasMoreElements()) {
            Powerup powerup;
            int x = (powerup = (Powerup) pickupEnum.nextElement()).attributes[8] - Camera.getCameraX();
            powerup.paint(graphics, x, powerup.attributes[9] - Camera.getCameraY());
        }
    }

    /**
     * Only the live objects and the two spawn timers are reset; templates, weights and spawnCounts
     * are kept.
     */
    public static void reset() {
        jumpers.removeAllElements();
        pickups.removeAllElements();
        jumperTimer = 0;
        pickupCountdown = 0;
    }
}
