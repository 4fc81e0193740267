/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves: only the
 * member the game calls. DirectUtils gives the working implementation.
 */
package com.nokia.mid.ui;

public interface DirectGraphics
{
	int TYPE_USHORT_4444_ARGB = 4444;

	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
}
