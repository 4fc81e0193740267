/*
 * Holds frame-composition data read from a binary stream by load, and draws composed frames from
 * pieces of the shared Sprite sheets in the static sprites array. A tile's state picks a
 * descriptor through tileOffsets and frameDescriptors. The descriptor's low 10 bits select a frame
 * record, whose rects entries each place one packedCells cell, and that cell names a sprite key
 * and a frame within that sprite. advanceFrame steps a caller-held frame and tick pair using the
 * durations stored in the descriptors. fillMask records the keys used in a bitset, and clear
 * releases most arrays.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TileMap {
    private short entryCount;
    private short[] entryKeys;
    private short[] entryIds;
    private short[][] childIds;
    private short[][] childLinks;
    private short paramCount;
    private int[] packedCells;
    private short frameCount;
    private byte[] frameKeys;
    private byte[] frameLength;
    private short[] frameStart;
    private short rectCount;
    private int[] rects;
    private short tileCount;
    private byte[] tileIndex;
    public byte[] tileFrames;
    public short[] tileOffsets;
    private short layerCount;
    public short[] frameDescriptors;
    private short xRowCount;
    private short yRowCount;
    private short[] xRows;
    private short[] yRows;
    private short animCount;
    private byte[] animData;
    private short[] scratch;
    public static Sprite[] sprites;

    public final void drawFrame(Graphics graphics, int index, int state, int x, int y, boolean mirror) {
        // Each state takes two shorts in frameDescriptors; for example, tileOffsets[3] = 10 with
        // state 2 reads entry 14.
        int desc = frameDescriptors[tileOffsets[index] + (state << 1)] & 1023;
        for (int k = 0; k < frameLength[desc]; k++) {
            int entry = frameStart[desc] + k;
            // packed entry: bits 28-30 transform, 18-27 cell index, 9-17 signed dx, 0-8 signed dy
            int listIndex = rects[entry] >> 18 & 1023;
            int dx = rects[entry] >> 9 & 511;
            int dy = rects[entry] & 511;
            int flip = rects[entry] >> 28 & 7;
            // The 9-bit offsets are sign-extended, so a raw value of 509 becomes -3.
            if ((dx & 256) != 0) {
                dx |= 0xFFFFFE00;
            }
            if ((dy & 256) != 0) {
                dy |= 0xFFFFFE00;
            }
            // The high 16 bits of a cell are the sprite key, and the low 16 bits are the frame
            // within that sprite.
            int packed = packedCells[listIndex] >> 16 & 65535;
            int frame = packedCells[listIndex] & 65535;
            {
                int key = packed;
                int slot = 0;
                // This is a linear search of entryKeys; entryIds maps the matched slot to an index
                // into sprites, and load makes each entryIds value equal to its key.
                while (slot < this.entryCount && this.entryKeys[slot] != key) {
                    slot++;
                }
                Sprite sprite;
                // A piece whose sprite is not loaded is skipped silently.
                if ((sprite = sprites[this.entryIds[slot]]) != null) {
                    if (mirror) {
                        // swap each transform for its horizontally mirrored counterpart
                        flip = flip == 0 ? 4 : (flip == 4 ? 0 : (flip == 2 ? 5 : (flip == 5 ? 2 : (flip == 1 ? 6 : (flip == 6 ? 1 : (flip == 3 ? 7 : (flip == 7 ? 3 : flip)))))));
                        // Transforms 1, 3, 6 and 7 take the frame height as their drawn width.
                        // Mirroring reflects the offset about x, so dx = 3 with width 10 becomes -13.
                        if (flip == 1 || flip == 3 || flip == 6 || flip == 7) {
                            dx = -dx - sprite.getFrameHeight(frame);
                        } else {
                            dx = -dx - sprite.getFrameWidth(frame);
                        }
                    }
                    // Anchor 20 is Graphics TOP | LEFT.
                    sprite.drawFrame(graphics, frame, x + dx, y + dy, 20, flip);
                }
            }
        }
    }

    public final void advanceFrame(short tile, short[] state) {
        // state[0] is the frame within the tile and state[1] counts ticks in that frame.
        state[1]++;
        // The frame duration is stored in descriptor bits 10 to 14. With a duration of 3, the
        // frame advances on the third call, and after tileFrames[tile] frames it wraps to 0.
        if (state[1] < (this.frameDescriptors[this.tileOffsets[tile] + (state[0] << 1)] >> 10 & 31)) {
            return;
        }
        state[1] = 0;
        state[0]++;
        if (state[0] < this.tileFrames[tile]) {
            return;
        }
        state[0] = 0;
    }

    /**
     * Sections are read strictly in file order, so any change to the layout must change this
     * sequence in step.
     */
    public static TileMap load(DataInputStream stream) throws IOException {
        TileMap map = new TileMap();
        map.entryCount = stream.readShort();
        map.entryKeys = new short[map.entryCount];
        map.entryIds = new short[map.entryCount];
        map.childIds = new short[map.entryCount][];
        map.childLinks = new short[map.entryCount][];
        for (int i = 0; i < map.entryCount; i++) {
            map.entryKeys[i] = stream.readShort();
            map.entryIds[i] = map.entryKeys[i];
        }
        for (int i = 0; i < map.entryCount; i++) {
            short len = stream.readShort();
            map.childIds[i] = new short[len];
            for (int j = 0; j < len; j++) {
                map.childIds[i][j] = stream.readShort();
            }
        }
        for (int i = 0; i < map.entryCount; i++) {
            // Child link counts are single bytes, while the child id counts read just above are
            // shorts.
            byte len = stream.readByte();
            map.childLinks[i] = new short[len];
            for (int j = 0; j < len; j++) {
                map.childLinks[i][j] = stream.readShort();
            }
        }
        map.paramCount = stream.readShort();
        map.packedCells = new int[map.paramCount];
        for (int i = 0; i < map.paramCount; i++) {
            map.packedCells[i] = stream.readInt();
        }
        map.frameCount = stream.readShort();
        map.frameKeys = new byte[map.frameCount << 1];
        stream.readFully(map.frameKeys);
        map.frameLength = new byte[map.frameCount];
        stream.readFully(map.frameLength);
        // frameStart has one more entry than there are frames.
        map.frameStart = new short[map.frameCount + 1];
        for (int i = 0; i < map.frameStart.length; i++) {
            map.frameStart[i] = stream.readShort();
        }
        map.rectCount = stream.readShort();
        map.rects = new int[map.rectCount];
        for (int i = 0; i < map.rectCount; i++) {
            map.rects[i] = stream.readInt();
        }
        map.tileCount = stream.readShort();
        map.tileIndex = new byte[map.tileCount];
        stream.readFully(map.tileIndex);
        map.tileFrames = new byte[map.tileCount];
        stream.readFully(map.tileFrames);
        map.tileOffsets = new short[map.tileCount + 1];
        for (int i = 0; i < map.tileOffsets.length; i++) {
            map.tileOffsets[i] = stream.readShort();
        }
        map.layerCount = stream.readShort();
        map.frameDescriptors = new short[map.layerCount << 1];
        for (int i = 0; i < map.frameDescriptors.length; i++) {
            map.frameDescriptors[i] = stream.readShort();
        }
        map.xRowCount = stream.readShort();
        map.yRowCount = stream.readShort();
        // Each row in xRows and yRows takes four shorts.
        map.xRows = new short[map.xRowCount << 2];
        map.yRows = new short[map.yRowCount << 2];
        for (int i = 0; i < map.xRows.length; i++) {
            map.xRows[i] = stream.readShort();
        }
        for (int i = 0; i < map.yRows.length; i++) {
            map.yRows[i] = stream.readShort();
        }
        map.animCount = stream.readShort();
        // Each animation record takes five bytes; getTileAnim reads the first byte of record
        // tileIndex[tile].
        map.animData = new byte[map.animCount * 5];
        stream.readFully(map.animData);
        if (map.scratch == null) {
            map.scratch = new short[map.entryCount];
        }
        return map;
    }

    public final void fillMask(long[] masks) {
        for (int i = 0; i < this.entryKeys.length; ++i) {
            // Each key sets bit key % 64 in word key / 64; for example, key 130 sets bit 2 of
            // masks[2], so masks must be long enough for the largest key.
            masks[this.entryKeys[i] / 64] |= 1L << this.entryKeys[i] % 64;
            for (int j = 0; j < this.childLinks[i].length; ++j) {
                masks[this.childLinks[i][j] / 64] |= 1L << this.childLinks[i][j] % 64;
            }
        }
    }

    /**
     * drawFrame, advanceFrame and getTileAnim read arrays that are nulled here, so call clear only
     * when the map will no longer be drawn.
     */
    public final void clear() {
        this.packedCells = null;
        this.frameKeys = null;
        this.frameLength = null;
        this.rects = null;
        this.tileIndex = null;
        this.tileFrames = null;
        this.frameDescriptors = null;
        this.xRows = null;
        this.yRows = null;
        this.animData = null;
    }

    public final short getTileAnim(short tile) {
        // The byte is sign-extended, so stored values of 128 and above come back negative.
        return (short) this.animData[this.tileIndex[tile] * 5];
    }
}
