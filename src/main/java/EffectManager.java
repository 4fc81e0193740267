import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class EffectManager {
    private static Vector effects = new Vector();
    public static final short[][] spawnTable = {{0, 9, -14, 12, 40}, {1, 5, -12, 7, 40}, {2, 4, -10, 7, 50}};
    public static int[] spawnCounts = new int[3];
    public static int spawnCount;
    public static int spawnLimit;
    public static short[] spawnWeights;
    public static short[] spawnKinds;
    private static int spawnInterval;
    private static int spawnTimer;
    private static int spawnResetInterval;
    private static int spawnCountdown;
    public static short spawnType;
    public static int[] spawnIds = new int[7];
    public static int[] spawnMeta = new int[7];
    private static int burstSelect;
    private static short spawnIndex;
    private static short spawnKind;
    private static short[] ownerData;
    private static Vector sparks = new Vector();
    private static JumpingSprite[] effectTypes;
    private static int[] effectWeights;

    /**
     * Resolves spawnIds to JumpingSprite templates, with spawnMeta as their weights. spawnCount
     * must not exceed 7. An unmatched id leaves a null template with weight 0.
     */
    public static void init() {
        reset();
        effectTypes = new JumpingSprite[spawnCount];
        effectWeights = new int[spawnCount];
        Object unused = null;
        for (int idx = 0; idx < spawnCount; ++idx) {
            GameObject gameObject;
            if ((gameObject = Game.findObject(spawnIds[idx])) instanceof JumpingSprite) {
                effectTypes[idx] = (JumpingSprite) gameObject;
                effectWeights[idx] = spawnMeta[idx];
            } else {
                System.out.println("工程对象关联错误！请检查！");
            }
        }
        // tick decrements before testing, so the first burst comes on the eleventh tick.
        spawnTimer = 10;
        GameObject gameObject;
        if ((gameObject = Game.findObject(Game.powerupObjectId)) instanceof Powerup) {
            // Attribute 15 is used as a percent chance and attribute 16 as the countdown length.
            spawnInterval = gameObject.attributes[15];
            spawnCountdown = spawnResetInterval = gameObject.attributes[16];
            return;
        }
        System.out.println("工程对象关联错误！请检查！");
    }

    public static void updateAll() {
        // Walked by index, so removing a finished one steps back and the next is still updated.
        for (int i = 0; i < effects.size(); i++) {
            JumpingSprite jumpingSprite;
            if ((jumpingSprite = (JumpingSprite) effects.elementAt(i)) != null) {
                if (jumpingSprite.finished) {
                    effects.removeElementAt(i--);
                } else {
                    jumpingSprite.update();
                }
            }
        }
        for (int i = 0; i < sparks.size(); i++) {
            Powerup powerup;
            if ((powerup = (Powerup) sparks.elementAt(i)) != null) {
                if (powerup.finished) {
                    sparks.removeElementAt(i--);
                } else {
                    powerup.update();
                }
            }
        }
    }

    public static void tick() {
        // Every spawnResetInterval + 1 ticks, one roll at spawnInterval percent decides whether a
        // Powerup appears.
        if (--spawnCountdown < 0) {
            spawnCountdown = spawnResetInterval;
            if (MathUtil.chance(spawnInterval, 100)) {
                spawnIndex = (short) MathUtil.pickWeighted(spawnWeights);
                spawnKind = spawnKinds[spawnIndex];
                Powerup spark = new Powerup();
                // Each spawned object gets its own copy of the template attributes, so changing
                // one leaves the template untouched.
                ownerData = new short[Game.powerupTemplate.attributes.length];
                System.arraycopy(Game.powerupTemplate.attributes, 0, ownerData, 0, Game.powerupTemplate.attributes.length);
                spark.setAttributes(ownerData);
                spark.pickupKind = spawnKind;
                spark.setStateTo(spark.pickupKind, (short) 0);
                Powerup powerup;
                (powerup = spark).setPosition((short) (Camera.getCameraX() + MathUtil.randomRange(30, 141)), (short) Camera.getCameraY());
                sparks.addElement(spark);
            }
        }
        spawnTimer--;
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
        if (spawnTimer < 0) {
            // The delay until the next burst is spawnCounts[1] + spawnCounts[2] ticks.
            spawnTimer = spawnCounts[1] + spawnCounts[2];
            // burstSelect must land on a non-null template; weight-0 entries are assumed never to
            // be picked.
            burstSelect = MathUtil.pickWeighted(effectWeights);
            GameObject effect = new JumpingSprite();
            ownerData = new short[effectTypes[burstSelect].attributes.length];
            System.arraycopy(effectTypes[burstSelect].attributes, 0, ownerData, 0, effectTypes[burstSelect].attributes.length);
            effect.setAttributes(ownerData);
            effect.setFlag(16);
            effect.setPosition((short) (Camera.getCameraX() + 10), (short) (Camera.getCameraY() + 92));
            effects.addElement(effect);
        }
    }

    public static void render(Graphics graphics) {
        Enumeration enumeration = effects.elements();
        while (enumeration.hasMoreElements()) {
            JumpingSprite jumpingSprite;
            // Attributes 8 and 9 are world coordinates; subtracting the camera gives screen
            // positions.
            int x = (jumpingSprite = (JumpingSprite) enumeration.nextElement()).attributes[8] - Camera.getCameraX();
            jumpingSprite.paint(graphics, x, jumpingSprite.attributes[9] - Camera.getCameraY());
        }
        Enumeration sparkEnum = sparks.elements();
        while (sparkEnum.hasMoreElements()) {
            Powerup powerup;
            int x = (powerup = (Powerup) sparkEnum.nextElement()).attributes[8] - Camera.getCameraX();
            powerup.paint(graphics, x, powerup.attributes[9] - Camera.getCameraY());
        }
    }

    /**
     * Zeroed counters fire on the next tick unless init sets them again afterwards.
     */
    public static void reset() {
        effects.removeAllElements();
        sparks.removeAllElements();
        spawnTimer = 0;
        spawnCountdown = 0;
    }
}
