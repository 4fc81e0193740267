/*
 * Loads a monochrome bitmap font from a bundled resource into static arrays, then draws strings by
 * setting glyph bits into a 16-bit ARGB4444 pixel buffer and passing it to Nokia DirectGraphics in
 * one call. loadFont must run before drawText, because drawText reads cellSize, byteStride,
 * charCodes and glyphData. Characters below 127 take half a cell of width and all others a full
 * cell. Each character's glyph is found by a binary search over charCodes.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
    public static byte cellSize;
    private static String fontPath = "/font.bin";
    private static byte byteStride;
    private static short[] charCodes;
    private static byte[] glyphData;
    private static short[] pixelBuffer;
    private static short fgColor;
    private static short bgColor;
    private static int textLength;
    private static int textWidth;
    private static final short[] yOffsets = {-1040, -1295, -1550, -1805, -2060, -2315, -2570, -2825, -3080, -3335, -3590, -3845};

    public BitmapFont() {
    }

    public static void loadFont() {
        DataInputStream stream = new DataInputStream(fontPath.getClass().getResourceAsStream(fontPath));
        try {
            // byteStride is the number of bytes in one glyph row, which is cellSize rounded up to
            // whole bytes; for example, cellSize 12 gives ((11 >> 3) + 1) = 2.
            byteStride = (byte) (((cellSize = stream.readByte()) - 1 >> 3) + 1);
            // The layout is one byte of cell size, a short count, count character codes, and then
            // count glyphs of cellSize rows each; findGlyph requires these codes to be in
            // ascending order.
            short count = stream.readShort();
            charCodes = new short[count];
            for (int j = 0; j < count; j++) {
                charCodes[j] = stream.readShort();
            }
            glyphData = new byte[count * (cellSize * ((cellSize - 1 >> 3) + 1))];
            for (int j = 0; j < count; j++) {
                // Glyph j is read into one contiguous block that starts at j * cellSize *
                // byteStride.
                stream.readFully(glyphData, j * cellSize * byteStride, cellSize * byteStride);
            }
            stream.close();
        } catch (Exception ex) {
            System.out.println("字库初始化失败！");
        }
    }

    protected static final void drawText(Graphics graphics, String text, int x, int y, int align, int color, int maxWidth, byte clipHeight) {
        if ((textLength = text.length()) == 0) {
            return;
        }
        short width = 0;
        // ASCII characters take half a cell, all others a full cell
        for (int idx = text.length() - 1; idx >= 0; idx--) {
            if (text.charAt(idx) < 127) {
                width += (cellSize >> 1);
            } else {
                width += cellSize;
            }
        }
        textWidth = width;
        // Align bit 1 centres and bit 8 right-aligns, matching Graphics HCENTER and RIGHT; for
        // example, a 60-pixel text centred on x = 100 starts at 70.
        int startX = x - ((align & 1) != 0 ? (textWidth >> 1) : ((align & 8) != 0 ? textWidth : 0));
        // VCENTER (2) and BASELINE (64) both shift the text up by half a cell, and BOTTOM (32)
        // shifts it up by a full cell.
        int startY = y - ((align & 2) != 0 ? (cellSize >> 1) : ((align & 32) != 0 ? cellSize : ((align & 64) != 0 ? cellSize >> 1 : 0)));
        // A new buffer is made on each call, so pixels never set stay 0, which is fully
        // transparent in ARGB4444.
        pixelBuffer = new short[textWidth * cellSize];
        fgColor = toColor4444(color);
        bgColor = toColor4444(-1);
        int offset = 0;
        int idx = 0;
        while (idx < textLength) {
            char ch;
            int glyph = findGlyph((short) (ch = text.charAt(idx)));
            int advance;
            if (ch < 127) {
                advance = cellSize >> 1;
            } else {
                advance = cellSize;
            }
            for (int row = cellSize - 1; row >= 0; row--) {
                for (int col = advance - 1; col >= 0; col--) {
                    int byteIndex = glyph * (cellSize << 1) + row * byteStride + (col >> 3);
                    // Within a byte, bit 7 is the leftmost column: col >> 3 picks the byte and col
                    // & 7 picks the bit.
                    if ((glyphData[byteIndex] & 128 >> (col & 7)) != 0) {
                        // offset moves each glyph into its own horizontal slot in the shared row.
                        pixelBuffer[col + row * textWidth + offset] = fgColor;
                    }
                }
            }
            offset += advance;
            idx++;
        }
        // The buffer is drawn with transparency enabled, in Nokia's 4444 pixel format.
        drawPixels(graphics, pixelBuffer, 0, textWidth, startX, startY, textWidth, cellSize);
    }

    // binary search over the sorted character codes; falls back to the last probed index
    private static final int findGlyph(short code) {
        int lo = 0;
        int hi = charCodes.length - 1;
        int mid = -1;
        while (lo <= hi) {
            mid = lo + hi >> 1;
            if (charCodes[mid] == code) {
                return mid;
            }
            if (charCodes[mid] > code) {
                hi = mid - 1;
                continue;
            }
            if (charCodes[mid] < code) {
                lo = mid + 1;
            }
        }
        // When the code is absent, the index last probed is returned, so the glyph drawn is one
        // whose code lies near the missing code; an empty charCodes returns -1.
        return mid;
    }

    private static final void drawPixels(Graphics graphics, short[] pixels, int offset, int scanlength, int x, int y, int width, int height) {
        DirectUtils.getDirectGraphics(graphics).drawPixels(pixels, true, 0, scanlength, x, y, width, height, 0, 4444);
    }

    // converts ARGB8888 to ARGB4444, treating a zero alpha as opaque
    private static final short toColor4444(int color) {
        // Opaque white maps directly to 0xFFFF.
        if (color == 0xFFFFFFFF) {
            return (short) 0xFFFFFFFF;
        }
        int argb;
        // Each channel keeps its top four bits; for example, 0x00FF8000 has zero alpha, so it
        // becomes 0xFFFF8000 and then 0xFF80.
        return (short) (
                ((argb = (color & 0xFF000000) == 0 ? (0xFF000000 | color) : color) & -16777216) >>> 24 >> 4 << 12
                        | ((argb >> 16 & 255) >> 4 << 8)
                        | ((argb >> 8 & 255) >> 4 << 4)
                        | ((argb & 255) >> 4)
        );
    }
}
