package stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Part of the stand-in for the game's server (see GameServer). A placeholder sprite sheet: the
 * ".p" file (a PNG holding the frames side by side) and the ".s" frame table in the layout that
 * the client's game.Sprite reads. There is no art: every frame is a plain colour, so that frames
 * can be told apart; a terrain frame covers only the corners it stands for.
 */
final class Sheet {

    /**
     * The client's corner-mask to frame table (BattleCanvas.variantByMask): corner bits 1 bottom-right,
     * 2 bottom-left, 4 top-right, 8 top-left. A terrain sheet's frame f covers the corners of the
     * mask that maps to f.
     */
    private static final int[] CORNER_FRAMES = {-1, 9, 11, 1, 10, 3, -1, 5, 12, -1, 4, 7, 2, 6, 8, 0};
    /** The decoration frame of a terrain sheet, listed as frame 0's alternative. */
    static final int DECOR = 13;

    /** One frame: its size, colour, the corners it covers, collision and hit box. */
    static final class Frame {
        final int w;
        final int h;
        final int rgb;
        int corners = 15;
        boolean blocks;
        int[] box;
        byte[] variants = new byte[0];
        /** A darker band on one side (0 up, 1 down, 2 left, 3 right), -1 none. */
        int band = -1;
        /** A light dot in the middle (decoration). */
        boolean dot;

        Frame(int w, int h, int rgb) {
            this.w = w;
            this.h = h;
            this.rgb = rgb;
        }
    }

    private final int kind;
    private final int cellW;
    private final int cellH;
    private final List<Frame> frames = new ArrayList<>();

    Sheet(int kind, int cellW, int cellH) {
        this.kind = kind;
        this.cellW = cellW;
        this.cellH = cellH;
    }

    Frame add(int w, int h, int rgb) {
        Frame f = new Frame(w, h, rgb);
        frames.add(f);
        return f;
    }

    /**
     * A terrain sheet (kind 3) of 16x16 tiles: frames 0-12 in the order of the client's variantByMask
     * (0 the full tile, the others its edges and corners), frame 13 a decoration that frame 0
     * lists as its alternative. blocks: every frame stops walking (water).
     */
    static Sheet terrain(int rgb, boolean blocks) {
        Sheet s = new Sheet(3, Maps.TILE, Maps.TILE);
        for (int f = 0; f <= 12; f++) {
            Frame frame = s.add(Maps.TILE, Maps.TILE, rgb);
            for (int mask = 0; mask < 16; mask++) {
                if (CORNER_FRAMES[mask] == f) {
                    frame.corners = mask;
                }
            }
            frame.blocks = blocks;
        }
        Frame decor = s.add(Maps.TILE, Maps.TILE, shade(rgb, -20));
        decor.dot = true;
        decor.blocks = blocks;
        s.frames.get(0).variants = new byte[] {DECOR};
        return s;
    }

    /**
     * A figure sheet of 24x32 frames, 16 of them: frame = direction * 4 + step (directions 0 up,
     * 1 down, 2 left, 3 right), as the client's Actor and Cell draw them. Each direction has its
     * shade and a band on the side it faces; each step is a little lighter.
     */
    static Sheet figure(int rgb) {
        Sheet s = new Sheet(0, 24, 32);
        for (int d = 0; d < 4; d++) {
            for (int step = 0; step < 4; step++) {
                s.add(24, 32, shade(rgb, d * 12 + step * 6)).band = d;
            }
        }
        return s;
    }

    /** The colour with each channel moved by delta (kept in 0..255). */
    static int shade(int rgb, int delta) {
        int r = Math.max(0, Math.min(255, (rgb >> 16 & 255) + delta));
        int g = Math.max(0, Math.min(255, (rgb >> 8 & 255) + delta));
        int b = Math.max(0, Math.min(255, (rgb & 255) + delta));
        return r << 16 | g << 8 | b;
    }

    /** A plain colour picked from an id, so that each sheet id looks different. */
    static int colourOf(int id) {
        int h = id * 0x9E3779B1;
        return 0x404040 | (h >>> 8 & 0xBFBFBF);
    }

    /** The ".p" file: the frames side by side, top-aligned, in one PNG. */
    byte[] png() {
        int width = 0;
        int height = 1;
        for (Frame f : frames) {
            width += f.w;
            height = Math.max(height, f.h);
        }
        BufferedImage image = new BufferedImage(Math.max(width, 1), height, BufferedImage.TYPE_INT_ARGB);
        int x = 0;
        for (Frame f : frames) {
            paint(image, f, x);
            x += f.w;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static void paint(BufferedImage image, Frame f, int left) {
        int dark = 0xFF000000 | shade(f.rgb, -50);
        int argb = 0xFF000000 | f.rgb;
        for (int y = 0; y < f.h; y++) {
            for (int x = 0; x < f.w; x++) {
                // the quarter of the frame this pixel is in, as a corner bit
                int corner = (y < f.h / 2 ? (x < f.w / 2 ? 8 : 4) : (x < f.w / 2 ? 2 : 1));
                if ((f.corners & corner) == 0) {
                    continue;
                }
                boolean inBand = f.band == 0 && y < 4 || f.band == 1 && y >= f.h - 4
                        || f.band == 2 && x < 4 || f.band == 3 && x >= f.w - 4;
                boolean inDot = f.dot && Math.abs(x - f.w / 2) < 2 && Math.abs(y - f.h / 2) < 2;
                image.setRGB(left + x, y, inBand ? dark : inDot ? 0xFF000000 | shade(f.rgb, 60) : argb);
            }
        }
    }

    /** The ".s" frame table (layout in game.Sprite's class comment). */
    byte[] table() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(kind);
            out.writeByte(cellW);
            out.writeByte(cellH);
            out.writeShort(frames.size());
            int x = 0;
            for (Frame f : frames) {
                out.writeShort(x);
                out.writeShort(0);
                out.writeShort(f.w);
                out.writeShort(f.h);
                x += f.w;
                out.writeByte(f.blocks ? 0x80 : 0);
                out.writeByte(f.box == null ? 0 : 1);
                if (f.box != null) {
                    for (int v : f.box) {
                        out.writeShort(v);
                    }
                }
                if (kind == 3) {
                    out.writeByte(f.variants.length);
                    out.write(f.variants);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }
}
