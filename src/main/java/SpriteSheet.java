/*
 * Holds a palette-indexed, run-length-encoded sprite sheet loaded from a resource and draws single
 * frames as ARGB pixels through Nokia DirectGraphics. Loading reads format flags, the palettes and
 * the packed pixel data, then an optional frame size table and the byte offset of each frame. draw
 * decodes one frame with the selected palette into a shared int buffer, mirrors it in place for
 * the requested flips, blits it, then undoes the mirroring. The buffer and the frame size fields
 * are static, so all sheets share them and each draw overwrites them.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteSheet {
    /**
     * Reused for any frame of up to 2048 pixels, such as 32 by 64; a larger frame gets a buffer of
     * its own size.
     */
    private static int[] defaultBuffer = new int[2048];
    private static int[] pixelBuffer;
    byte[] pixelData;
    int[] frameOffsets;
    int[][] palettes;
    int currentPalette = -1;
    /**
     * Format bits read first: 0x80000 means a frame size table follows the palettes, and 0x200000
     * means frame lengths are stored as shorts rather than unsigned bytes.
     */
    int flags;
    int indexShift;
    int indexMask;
    int frameCount;
    byte[] frameTable;
    static int frameWidth;
    static int frameHeight;

    /**
     * Errors are only printed. On a new sheet, a failure before the final setPalette leaves
     * currentPalette at -1, so draw returns without drawing.
     */
    public final void load(String resName) {
        try {
            readHeader(GameScreen.openResourceStream(resName));
            GameScreen.closeResourceStream();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        System.gc();
    }

    private void readHeader(DataInputStream stream) throws Exception {
        // A read that fails, here or in the palettes, ends the header and goes on to load, which
        // reports it.
        try {
            this.flags = GameScreen.readInt(stream);
            readPalettes(stream);
            if ((this.flags & 0x80000) != 0) {
                frameCount = GameScreen.readUnsignedShort(stream);
                this.frameTable = new byte[frameCount * 2];
                GameScreen.readBytes(stream, this.frameTable, 0, this.frameTable.length);
            }
            frameOffsets = new int[frameCount];
            int offset = 0;
            // Offsets are running sums of each frame's stored byte length, so frame i starts where
            // frame i-1 ends; for example, lengths 10, 7 and 4 give offsets 0, 10 and 17.
            for (int index = 0; index < frameCount; index++) {
                frameOffsets[index] = offset;
                if (0 == (this.flags & 0x200000)) {
                    offset += GameScreen.readUnsignedByte(stream);
                } else {
                    offset += GameScreen.readShort(stream);
                }
            }
            // Palette 0 is selected by default, so a loaded sheet can be drawn without a
            // setPalette call.
            setPalette(0);
        } finally {
            System.gc();
        }
    }

    private void readFrameSize(int frameIndex) {
        // Two bytes per frame, width then height, read unsigned so sizes up to 255 work.
        int idx = frameIndex * 2;
        frameWidth = this.frameTable[idx] & 0xFF;
        frameHeight = this.frameTable[idx + 1] & 0xFF;
    }

    // Run-length decode: upper bits of each byte hold the run length, lower bits the palette index
    private void decodePixels(int frame, int count) {
        int pixelIndex = 0;
        if (count > 2048) {
            pixelBuffer = new int[count];
        } else {
            pixelBuffer = defaultBuffer;
        }
        int[] palette = palettes[currentPalette];
        int pos = frameOffsets[frame];
        while (pixelIndex < count) {
            // Example with indexShift 4: indexMask is 15, and byte 0x35 paints 4 pixels of palette
            // color 5.
            int runLength = ((pixelData[pos] & 0xFF) >> indexShift) + 1;
            int color = palette[pixelData[pos++] & indexMask];
            while (--runLength >= 0) {
                pixelBuffer[pixelIndex++] = color;
            }
        }
    }

    /**
     * Returns true only when the index is below palettes.length and differs from the current one;
     * otherwise the selection stays as it was.
     */
    public final boolean setPalette(int palette) {
        if (palette < palettes.length && this.currentPalette != palette) {
            this.currentPalette = palette;
            return true;
        }
        return false;
    }

    private void readPalettes(DataInputStream stream) throws Exception {
        try {
            indexShift = GameScreen.readUnsignedByte(stream);
            // The subtraction binds before the shift, so indexShift 4 gives 255 >> 4 = 15, the
            // mask for the low palette-index bits.
            indexMask = 255 >> 8 - indexShift;
            int pixelCount = GameScreen.readInt(stream);
            this.palettes = new int[GameScreen.readUnsignedByte(stream)][];
            int colorCount = GameScreen.readUnsignedByte(stream);
            for (int index = 0; index < this.palettes.length; index++) {
                this.palettes[index] = new int[colorCount];
                for (int sub = 0; sub < colorCount; sub++) {
                    // Multiplying each nibble by 0x11 repeats it, so 0xF80A becomes 0xFF8800AA.
                    int entry = GameScreen.readUnsignedShort(stream);
                    // expand ARGB4444 to ARGB8888
                    this.palettes[index][sub] = ((entry & 0xF000) >>> 12) * 0x11000000 & 0xFF000000 | ((entry & 0xF00) >>> 8) * 0x110000 & 0xFF0000 | ((entry & 0xF0) >>> 4) * 0x1100 & 0xFF00 | (entry & 0xF) * 0x11;
                }
            }
            this.pixelData = new byte[pixelCount];
            GameScreen.readBytes(stream, this.pixelData, 0, pixelCount);
        } finally {
            System.gc();
        }
    }

    /**
     * Clearing currentPalette first makes setPalette accept the index even if it is already
     * selected.
     */
    public final void forcePalette(int palette) {
        currentPalette = -1;
        setPalette(palette);
    }

    public final void draw(Graphics graphics, int frame, final int x, final int y, final int flags) {
        // A frame index past the table, or a sheet with no palette selected, draws nothing.
        if (frame >= frameCount || currentPalette < 0) {
            return;
        }
        final boolean mirrorX = (flags & 0x2) != 0;
        final boolean mirrorY = (flags & 0x1) != 0;
        readFrameSize(frame);
        if (frameWidth <= 0 || frameHeight <= 0) {
            return;
        }
        frame = (frame + frameCount * currentPalette) % frameCount;
        decodePixels(frame, frameWidth * frameHeight);
        int row;
        if (mirrorX) {
            int col;
            for (row = 0; row < frameHeight; row++) {
                for (col = 0; col < frameWidth / 2; col++) {
                    final int tmp = pixelBuffer[row * frameWidth + (frameWidth - col - 1)];
                    pixelBuffer[row * frameWidth + (frameWidth - col - 1)] = pixelBuffer[row * frameWidth + col];
                    pixelBuffer[row * frameWidth + col] = tmp;
                }
            }
        }
        if (mirrorY) {
            int col;
            for (row = 0; row < frameHeight / 2; row++) {
                for (col = 0; col < frameWidth; col++) {
                    final int tmp = pixelBuffer[row * frameWidth + col];
                    pixelBuffer[row * frameWidth + col] = pixelBuffer[(frameHeight - 1 - row) * frameWidth + col];
                    pixelBuffer[(frameHeight - 1 - row) * frameWidth + col] = tmp;
                }
            }
        }
        // The scanline length is frameWidth and the format is 8888 ARGB with transparency on, so a
        // zero-alpha pixel leaves the screen beneath it unchanged.
        DirectUtils.getDirectGraphics(graphics).drawPixels(pixelBuffer, true, 0, frameWidth, x, y, frameWidth, frameHeight, 0, 8888);
        // undo the mirroring so the shared buffer is left unchanged
        if (mirrorY) {
            int col;
            for (row = 0; row < frameHeight / 2; row++) {
                for (col = 0; col < frameWidth; col++) {
                    final int tmp = pixelBuffer[row * frameWidth + col];
                    pixelBuffer[row * frameWidth + col] = pixelBuffer[(frameHeight - 1 - row) * frameWidth + col];
                    pixelBuffer[(frameHeight - 1 - row) * frameWidth + col] = tmp;
                }
            }
        }
        if (mirrorX) {
            int col;
            for (row = 0; row < frameHeight; row++) {
                for (col = 0; col < frameWidth / 2; col++) {
                    final int tmp = pixelBuffer[row * frameWidth + (frameWidth - col - 1)];
                    pixelBuffer[row * frameWidth + (frameWidth - col - 1)] = pixelBuffer[row * frameWidth + col];
                    pixelBuffer[row * frameWidth + col] = tmp;
                }
            }
        }
        // Dropping the static reference lets a buffer larger than 2048 pixels be collected; the
        // next decode picks a buffer again.
        pixelBuffer = null;
    }
}
