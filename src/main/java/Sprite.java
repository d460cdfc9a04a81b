/*
 * Loads an animated sprite from a binary stream and draws its frame groups part by part. load
 * fills flat arrays: image regions, per-group part lists with optional boxes, animations as frame
 * and duration pairs, and a speed table. refresh runs after load, once GameScreen's sheets and
 * images exist, and picks by type the SpriteSheet or Image that paint draws from. paint walks one
 * group's 4-byte parts, resolves each part to a region, applies whole-sprite and per-part flips,
 * and clips to the 176-pixel bound before drawing through the sheet or
 * GameScreen.drawSpriteClipped.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class Sprite {
    /**
     * Stays -1 until load reads it; both the region layout in load and the image choice in
     * selectImage branch on it.
     */
    public int type = -1;
    /**
     * True when each region entry is 2 shorts (width, height) instead of 4 (x, y, width, height);
     * paint indexes regions with the matching stride.
     */
    public boolean shortRegions;
    public short[] regions;
    public byte[] boxes;
    public byte[] partCounts;
    /**
     * Index of each group's first part in partData, counted in parts, so the byte offset is
     * partStart * 4.
     */
    public short[] partStarts;
    /**
     * All groups' parts back to back, 4 bytes each, in the layout described on paint.
     */
    public byte[] partData;
    public byte[] frameCounts;
    /**
     * Per animation, a flat array of (frame, duration) byte pairs whose pair count is in
     * frameCounts.
     */
    public byte[][] frames;
    public byte[] speedIndex;
    /**
     * Four shorts per entry; speedIndex holds one byte per animation, read right after that
     * animation's frames.
     */
    public short[] speedTable;
    public Image image;
    public SpriteSheet sheet;

    /**
     * Reads the sections in a fixed order: regions, groups with their parts and boxes, animations,
     * then the speed table. A stream in any other layout misreads every later field.
     */
    public final void load(DataInputStream stream) throws Exception {
        type = GameScreen.readUnsignedShort(stream);
        int entryCount = GameScreen.readUnsignedShort(stream);
        // These types take their images from a SpriteSheet; their region entries hold only width
        // and height, because the sheet frame index stands in for a source position.
        if (type == 127 || type == 126 || type == 123 || type == 121 || type == 122 || type == 119 || type == 120 || type == 125 || type == 124) {
            this.regions = new short[entryCount * 2];
            this.shortRegions = true;
        } else {
            this.regions = new short[entryCount * 4];
            this.shortRegions = false;
        }
        // Entries are 2 or 4 shorts, so entry i starts at i * regionWidth.
        int regionWidth = this.shortRegions ? 2 : 4;
        for (int index = 0; index < entryCount; index++) {
            for (int sub = 0; sub < regionWidth; sub++) {
                this.regions[index * regionWidth + sub] = GameScreen.readShort(stream);
            }
        }
        int groupCount = GameScreen.readUnsignedShort(stream);
        // Each group owns 8 bytes of boxes: bytes 0-3 are read under flag 0x80 and bytes 4-7
        // under 0x40, and either block stays zero when its flag is clear.
        this.boxes = new byte[groupCount * 8];
        this.partCounts = new byte[groupCount];
        this.partStarts = new short[groupCount];
        short partStart = 0;
        // The total part count of all groups comes before the groups and sizes partData up front.
        // partStart then advances by each group's count; for example, groups of 3 and 2 parts get
        // starts 0 and 3 and byte offsets 0 and 12.
        this.partData = new byte[GameScreen.readUnsignedShort(stream) << 2];
        for (int index = 0; index < groupCount; index++) {
            int flags = GameScreen.readUnsignedByte(stream);
            int partCount = GameScreen.readUnsignedByte(stream);
            this.partCounts[index] = (byte)partCount;
            this.partStarts[index] = partStart;
            int dataIndex = partStart << 2;
            partStart += partCount;
            int remaining = partCount << 2;
            // The pre-decrement copies exactly partCount * 4 signed bytes, so the x and y offsets
            // keep their sign.
            while (--remaining >= 0) {
                this.partData[dataIndex++] = GameScreen.readSignedByte(stream);
            }
            if ((flags & 0x80) != 0) {
                GameScreen.readBytes(stream, this.boxes, index * 8, 4);
            }
            if ((flags & 0x40) != 0) {
                GameScreen.readBytes(stream, this.boxes, index * 8 + 4, 4);
            }
        }
        int animationCount = GameScreen.readUnsignedShort(stream);
        this.frameCounts = new byte[animationCount];
        this.frames = new byte[animationCount][];
        this.speedIndex = new byte[animationCount];
        for (int index = 0; index < animationCount; index++) {
            int frameCount = GameScreen.readUnsignedByte(stream);
            // The stored byte is a frame count; each frame is a (frame, duration) byte pair, so 5
            // gives 10 bytes.
            this.frameCounts[index] = (byte)frameCount;
            this.frames[index] = new byte[frameCount * 2];
            GameScreen.readBytes(stream, this.frames[index], 0, frameCount * 2);
            this.speedIndex[index] = (byte) GameScreen.readUnsignedByte(stream);
        }
        int speedCount = GameScreen.readUnsignedByte(stream);
        // The stored count is one less than the number of speed entries, so there is always at least
        // one entry of 4 shorts.
        speedCount++;
        this.speedTable = new short[speedCount * 4];
        for (int index = 0; index < speedCount; index++) {
            this.speedTable[index * 4 + 0] = GameScreen.readShort(stream);
            this.speedTable[index * 4 + 1] = GameScreen.readShort(stream);
            this.speedTable[index * 4 + 2] = GameScreen.readShort(stream);
            this.speedTable[index * 4 + 3] = GameScreen.readShort(stream);
        }
    }

    /**
     * Clears both sheet and image, then sets at most one of them by type; a type with no case
     * leaves both null. GameScreen's arrays and images are read at call time, so a sprite sees
     * newly loaded images only after another call.
     */
    private boolean selectImage() {
        this.sheet = null;
        this.image = null;
        switch (this.type) {
            case 127: {
                this.sheet = GameScreen.sheets[0];
                break;
            }
            case 126: {
                this.sheet = GameScreen.sheets[1];
                break;
            }
            case 125: {
                this.sheet = GameScreen.sheets[3];
                break;
            }
            case 124: {
                this.sheet = GameScreen.sheets[2];
                break;
            }
            case 123: {
                this.sheet = GameScreen.sheets[5];
                break;
            }
            case 122: {
                this.sheet = GameScreen.sheets[6];
                break;
            }
            case 121: {
                this.sheet = GameScreen.sheets[4];
                break;
            }
            case 120: {
                this.sheet = GameScreen.sheets[7];
                break;
            }
            case 119: {
                this.sheet = GameScreen.sheets[8];
                break;
            }
            case 133:
            case 131: {
                this.image = GameScreen.tileImages[0];
                break;
            }
            case 132:
            case 130: {
                this.image = GameScreen.tileImages[1];
                break;
            }
            case 118: {
                this.image = GameScreen.imgRing;
                break;
            }
            case 117: {
                this.image = GameScreen.imgTree;
                break;
            }
            case 116: {
                this.image = GameScreen.imgCover;
                break;
            }
            case 115: {
                this.sheet = GameScreen.sheets[10];
                break;
            }
            case 114: {
                this.image = GameScreen.imgDoor;
                break;
            }
            case 113: {
                this.sheet = GameScreen.sheets[9];
                break;
            }
            case 112: {
                this.image = GameScreen.imgBanner;
                break;
            }
            case 111: {
                this.image = GameScreen.imgSpace;
                break;
            }
            case 110: {
                this.image = GameScreen.imgSand;
                break;
            }
            case 109: {
                this.image = GameScreen.imgInterface;
                break;
            }
            case 108: {
                this.image = GameScreen.imgBackActor;
                break;
            }
            case 107: {
                this.image = GameScreen.imgShelf;
                break;
            }
            case 106: {
                this.image = GameScreen.imgHelp;
                break;
            }
            case 105: {
                this.image = GameScreen.imgShadow;
                break;
            }
            case 103: {
                this.image = GameScreen.logoImage;
                break;
            }
        }
        return false;
    }

    /**
     * Public entry to selectImage, called after load so that paint has a sheet or image to draw
     * from.
     */
    public final boolean refresh() {
        return this.selectImage();
    }

    /**
     * Each part is 4 bytes: region index, flip flags, signed x offset and signed y offset. A flip
     * of the whole sprite mirrors the offsets and toggles the part's own flip bits.
     */
    public final void paint(int index, int x, int y, boolean flipX, boolean flipY) {
        byte[] data = this.partData;
        int start = this.partStarts[index] << 2;
        int end = start + ((this.partCounts[index] & 0xFF) << 2);
        int p = start;
        while (p < end) {
            int srcIndex;
            int srcX;
            int srcY;
            int width;
            int height;
            // The part's own flip bits, 0x2 horizontal and 0x1 vertical; after the sprite-level
            // toggles they go on to the draw call.
            int flags = data[p + 1];
            if (this.shortRegions) {
                srcIndex = (data[p] & 0xFF) << 1;
                srcX = 0;
                srcY = 0;
                width = this.regions[srcIndex];
                height = this.regions[srcIndex + 1];
            } else {
                srcIndex = (data[p] & 0xFF) << 2;
                srcX = this.regions[srcIndex];
                srcY = this.regions[srcIndex + 1];
                width = this.regions[srcIndex + 2];
                height = this.regions[srcIndex + 3];
            }
            // Example: x = 100, part x offset 5 and width 10. Without flipX the part covers 105 to
            // 115. With flipX, destX becomes 95 and the toggled 0x2 bit moves it to 85, so the
            // part spans 85 to 95, the mirror image around x.
            int destX = x;
            int destY = y;
            if (flipX) {
                destX -= data[p + 2];
                flags ^= 0x2;
            } else {
                destX += data[p + 2];
            }
            if (flipY) {
                destY -= data[p + 3];
                flags ^= 0x1;
            } else {
                destY += data[p + 3];
            }
            // A set flip bit anchors the part at its far edge, so the offset marks the right or
            // bottom edge instead of the left or top.
            if ((flags & 0x2) != 0) {
                destX -= width;
            }
            if ((flags & 0x1) != 0) {
                destY -= height;
            }
            // Only the right and bottom edges are clamped, to 176; for example, destX 170 with
            // width 16 gives a clip 6 wide. A part is drawn only when the clamped box still has
            // positive width and height.
            int clipX1 = destX;
            int clipY1 = destY;
            int clipX2 = destX + width;
            int clipY2 = destY + height;
            if (clipX2 > 176) {
                clipX2 = 176;
            }
            if (clipY2 > 176) {
                clipY2 = 176;
            }
            if (clipX2 > 0 && clipY2 > 0 && clipX2 - clipX1 > 0 && clipY2 - clipY1 > 0) {
                GameScreen.screenGraphics.setClip(clipX1, clipY1, clipX2 - clipX1, clipY2 - clipY1);
                // Sheet sprites draw through SpriteSheet.draw, which applies the flags itself;
                // plain images go through GameScreen with the region's source position.
                if (this.sheet != null) {
                    if (this.shortRegions) {
                        // srcIndex was shifted by the entry width, so shifting back gives the
                        // region entry number, which is used as the sheet frame.
                        this.sheet.draw(GameScreen.screenGraphics, srcIndex >> 1, destX, destY, flags);
                    } else {
                        this.sheet.draw(GameScreen.screenGraphics, srcIndex >> 2, destX, destY, flags);
                    }
                } else {
                    GameScreen.drawSpriteClipped(GameScreen.directGraphics, this.image, srcX, srcY, width, height, flags, destX, destY);
                }
            }
            p += 4;
        }
    }
}
