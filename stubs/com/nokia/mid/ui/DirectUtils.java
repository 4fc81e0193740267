/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves: only the member
 * the game calls. Its DirectGraphics turns ARGB4444 pixels into ARGB8888 (alpha 0 stays
 * transparent) and draws them as an RGB image: MicroEmulator's drawRGB writes the pixels
 * without blending, so transparent ones would come out black.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(final Graphics g)
	{
		return new DirectGraphics()
		{
			// This stub ignores manipulation and format, unlike Nokia's, which flips and rotates.
			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
			{
				int[] rgb = new int[width * height];
				for (int row = 0; row < height; row++)
				{
					for (int col = 0; col < width; col++)
					{
						int p = pixels[offset + row * scanlength + col];
						// each 4-bit channel n becomes n * 17, so 0xF gives 0xFF
						rgb[row * width + col] = ((p >> 12 & 0xF) * 0x11) << 24 | ((p >> 8 & 0xF) * 0x11) << 16
								| ((p >> 4 & 0xF) * 0x11) << 8 | (p & 0xF) * 0x11;
					}
				}
				g.drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
			}
		};
	}
}
