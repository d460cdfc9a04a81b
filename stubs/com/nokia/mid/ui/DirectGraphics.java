/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no package registry serves. It holds only
 * what the game calls and draws through MIDP 2.0's own Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Draws width x height pixels from the array, row after row scanlength apart, with its top-left
     * corner at (x, y). The game passes format 8888 (ARGB) and manipulation 0, so the pixels become
     * an RGB image as they are, which keeps the Graphics' translation and clip; with transparency
     * off the alpha byte is ignored.
     */
    public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        int[] rgb = pixels;
        if (offset != 0 || scanlength != width) {
            rgb = new int[width * height];
            for (int row = 0; row < height; row++) {
                System.arraycopy(pixels, offset + row * scanlength, rgb, row * width, width);
            }
        }
        // Manipulation and format are ignored here, unlike Nokia's API, which applies both.
        graphics.drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y,
                Graphics.TOP | Graphics.LEFT);
    }
}
