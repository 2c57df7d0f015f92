/*
 * Builds a frame sheet from one image and a binary frame table, then draws or samples single
 * frames of it. load is the only builder (create and fromImage forward to it) and fills rects,
 * collision, hit boxes, variant lists and a colour cache, all indexed by frame number. drawFrame
 * copies a frame's rectangle with drawRegion after resolving the anchor itself, and getColor fills
 * the colour cache on first use. Frame numbers are not range-checked, so an index of count or more
 * throws ArrayIndexOutOfBoundsException.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: one image (the ".p" file, a PNG) cut into numbered frames by a frame table (the
 * ".s" file). Each frame has its own size, a collision byte, an optional hit box and, on terrain
 * sheets, a list of alternative frames.
 * <p>
 * The ".s" frame table, big-endian as read by DataInputStream:
 * <pre>
 * u8   kind         0 = plain sheet, 3 = terrain sheet (frame records carry variant lists)
 * u8   width        cell width (the map tile width for tile sheets)
 * u8   height       cell height
 * u16  count        number of frames
 * count frame records:
 *   s16 x, s16 y, s16 w, s16 h   the frame's rectangle in the PNG
 *   u8  collision                flags; bit 7 set = the frame blocks walking
 *   u8  hasBox                   0 = no hit box; otherwise four more fields follow:
 *     s16 x, s16 y, s16 w, s16 h hit box relative to the frame's top-left corner
 *   kind 3 only:
 *   u8  n                        number of alternative frames (0 = none)
 *   n x u8                       the alternative frame numbers
 * </pre>
 * Minimap colours are not stored: getColor averages the frame's pixels. On a terrain sheet the
 * list of frame 0 holds the ground decoration frames and the list of an edge frame its
 * alternatives; the map view stores a frame + 1 in 4 bits, so listed frames must be 14 or less.
 */
public class Sprite {

    /** Chat colour palette, indexed by NetMessage flags[3]; in the order of channelNames. */
    public static int[] colors = {
        0xFFFFFF, // world
        0x66FF66, // area
        0x66CCFF, // guild
        0xFFCC33, // band
        0x33FFCC, // team
        0xFF99FF, // circle
        0xFF5555, // system
        0xFF66CC  // whisper
    };

    /** Cell size of the sheet: the tile size for tile sheets. */
    public int width;
    /**
     * Cell height from the table; each frame's own height may differ and is read through
     * frameHeight.
     */
    public int height;
    /** 3 = terrain sheet with variant lists. */
    public byte kind;
    /** One collision byte per frame; bit 7 = blocks. */
    public byte[] collision;
    /** Per frame {x, y, w, h} hit box relative to the frame's top-left, or null. */
    public int[][] hitBoxes;
    /** Same array as hitBoxes. */
    public int[][] frameBounds;
    /** Per frame the alternative frame numbers, or null (only filled on kind 3 sheets). */
    public byte[][] variantLists;
    /** Same array as slots. */
    public byte[][] variants;

    /**
     * Shared by all frames; only drawFrame and getColor read it.
     */
    private Image image;
    /** Source rectangles, four ints per frame: x, y, w, h in the image. */
    private int[] rects;
    /** Minimap colour per frame, -1 until computed. */
    private int[] frameColors;

    /**
     * Private so that sheets are made only through load.
     */
    private Sprite() {
    }

    /**
     * Reads the frame table from data and cuts image by it. When closeStream is set (all callers
     * pass true) the data stream is closed after reading: loadSprite opens a resource stream that
     * it never closes itself.
     */
    public static Sprite load(Image image, DataInputStream data, boolean closeStream)
            throws IOException {
        Sprite sprite = new Sprite();
        sprite.image = image;
        try {
            sprite.kind = (byte) data.readUnsignedByte();
            sprite.width = data.readUnsignedByte();
            sprite.height = data.readUnsignedByte();
            int count = data.readUnsignedShort();
            // Every per-frame array is sized from count before reading, so a short table throws
            // EOFException and no sheet is returned.
            sprite.rects = new int[count * 4];
            sprite.collision = new byte[count];
            sprite.hitBoxes = new int[count][];
            sprite.variantLists = new byte[count][];
            sprite.frameColors = new int[count];
            for (int f = 0; f < count; f++) {
                for (int k = 0; k < 4; k++) {
                    // readShort keeps the values signed, so negative coordinates survive.
                    sprite.rects[f * 4 + k] = data.readShort();
                }
                sprite.collision[f] = data.readByte();
                // A zero flag leaves the box null, which callers see through both hitBoxes and
                // frameBounds.
                if (data.readUnsignedByte() != 0) {
                    int[] box = new int[4];
                    for (int k = 0; k < 4; k++) {
                        box[k] = data.readShort();
                    }
                    sprite.hitBoxes[f] = box;
                }
                // Only kind 3 reads the list byte; a table read as the wrong kind would shift
                // every later record.
                if (sprite.kind == 3) {
                    int n = data.readUnsignedByte();
                    if (n > 0) {
                        sprite.variantLists[f] = new byte[n];
                        // readFully reads exactly n bytes or throws.
                        data.readFully(sprite.variantLists[f]);
                    }
                }
                // -1 marks a colour not yet computed; getColor never stores -1, since its result
                // has a zero top byte.
                sprite.frameColors[f] = -1;
            }
        } finally {
            // The stream is closed even when a read throws.
            if (closeStream) {
                data.close();
            }
        }
        // The aliases are set only after a full read and refer to the same arrays, so an entry
        // changed through one is seen through the other.
        sprite.frameBounds = sprite.hitBoxes;
        sprite.variants = sprite.variantLists;
        return sprite;
    }

    /** Same as load. */
    public static Sprite create(Image image, DataInputStream data, boolean closeStream)
            throws IOException {
        return load(image, data, closeStream);
    }

    /** Same as load. */
    public static Sprite fromImage(Image image, DataInputStream data, boolean closeStream)
            throws IOException {
        return load(image, data, closeStream);
    }

    public int frameWidth(int frame) {
        return rects[frame * 4 + 2];
    }

    public int frameHeight(int frame) {
        return rects[frame * 4 + 3];
    }

    /** Same as frameHeight: callers lift a frame by it to stand it on a tile's bottom edge. */
    public int getFrameOffset(int frame) {
        return frameHeight(frame);
    }

    /** Same as frameWidth (the sprite seen as a button set). */
    public int getWidth(int frame) {
        return frameWidth(frame);
    }

    /** Same as frameHeight (the sprite seen as a button set). */
    public int getHeight(int frame) {
        return frameHeight(frame);
    }

    /** Width of a glyph when the sprite is a bitmap font: frame c is the glyph. */
    public int charWidth(int c) {
        return frameWidth(c);
    }

    /**
     * Draws only the given frame, with the anchor applied to the frame's own box. The caller's
     * clip is left as it is.
     */
    public void drawFrame(Graphics g, int frame, int x, int y, int anchor) {
        // rects holds four ints per frame, so frame f starts at index 4f.
        int i = frame * 4;
        int w = rects[i + 2];
        int h = rects[i + 3];
        // The anchor is applied here and the region drawn at its top-left corner, so that every
        // host places it alike (MicroEmulator's drawRegion puts right, bottom and centre anchors
        // one pixel off).
        // transform 0 = no rotation or mirroring
        g.drawRegion(image, rects[i], rects[i + 1], w, h, 0, anchorX(x, w, anchor), anchorY(y, h, anchor),
                Graphics.TOP | Graphics.LEFT);
    }

    /** The left edge of a box w wide whose anchor point (HCENTER, RIGHT or LEFT) is at x. */
    static int anchorX(int x, int w, int anchor) {
        // HCENTER is tested first, so an anchor holding both HCENTER and RIGHT centres; e.g. x 50
        // and w 21 give 40.
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - w / 2;
        }
        return (anchor & Graphics.RIGHT) != 0 ? x - w : x;
    }

    /** The top edge of a box h high whose anchor point (VCENTER, BOTTOM or TOP) is at y. */
    static int anchorY(int y, int h, int anchor) {
        // E.g. y 100 with BOTTOM and h 16 gives 84.
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - h / 2;
        }
        return (anchor & Graphics.BOTTOM) != 0 ? y - h : y;
    }

    /** Minimap colour of a frame, 0xRRGGBB: the average of its opaque pixels (0 if none). */
    public int getColor(int frame) {
        if (frameColors[frame] == -1) {
            int i = frame * 4;
            int w = rects[i + 2];
            int h = rects[i + 3];
            // A scan length of w packs the frame's rows with no gaps.
            int[] pixels = new int[w * h];
            image.getRGB(pixels, 0, w, rects[i], rects[i + 1], w, h);
            // long sums leave room for large frames, where int sums of channel values could
            // overflow.
            long r = 0;
            long gr = 0;
            long b = 0;
            int n = 0;
            for (int p = 0; p < pixels.length; p++) {
                int c = pixels[p];
                // pixels at least half opaque count
                if ((c >>> 24) >= 128) {
                    r += (c >> 16) & 255;
                    gr += (c >> 8) & 255;
                    b += c & 255;
                    n++;
                }
            }
            // Each channel is averaged by integer division; e.g. two opaque pixels with red 255
            // and 0 give red 127.
            frameColors[frame] = n == 0 ? 0 : (int) ((r / n) << 16 | (gr / n) << 8 | (b / n));
        }
        return frameColors[frame];
    }
}
