package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class BattleCanvas extends GameCanvas implements Runnable {
    public static boolean running = false;
    public static long animTick;
    public static Player player;
    public static short screenWidth;
    public static short screenHeight;
    public static Hashtable imageCache = new Hashtable();
    public static boolean dirty;
    private static byte[][] levelData;
    private static byte fadeLevel;
    public static byte colorIndex;
    public static int battleSpeed = 10;
    private static byte renderMode = (byte) 1;
    private static byte maxEntries = (byte) 20;
    private static Actor[] monsters = null;
    public static Actor[] entities = null;
    private static int[][] costs = null;
    /**
     * Gap sequence for shellSort. Each value is roughly 2.25 times the one before.
     */
    private static int[] expTable = {1, 4, 10, 23, 57, 132, 301, 701, 1577, 3548, 7983, 17961, 40412, 90927, 204585, 460316, 1035711, 2330349};
    private static Graphics bufferGraphics;
    private static int bufferCols;
    private static Hashtable iconCache = new Hashtable();
    private static Hashtable mapCache = new Hashtable();
    private static Sprite[] frames = null;
    public static Sprite[] avatars = new Sprite[5];
    public static byte[] buffer = new byte[64];
    public static Object[] slots = new Object[5];
    public static Image avatarImage;
    public static Sprite charsSprite;
    public static Image overlayImage = null;
    private static RandomSource clock;
    public Npc[] heroSlots = null;
    public Player[] players = null;
    private static Sprite battleIconSprite;
    private static short centerX;
    private static short centerY;
    public static short canvasWidth;
    private static short pixelF;
    private static byte[] blinkFrames;
    private static byte[] iconFrames;
    private static byte[][] commandGroups;
    public static byte offsetX2;
    public static byte offsetY2;
    public static int battleIndex;
    private static byte battleState;
    private static byte previousBattleState;
    private static byte selectedCommand;
    private static int battleSide;

    /**
     * An existing key is replaced only while its value is null or blank. A new key is added only
     * when bool is true. A null s is stored as "", and on the new-key path a blank s is too.
     */
    public static void setMessage(int i, String s, boolean bool) {
        Integer key = new Integer(i);
        String string;
        if (imageCache.containsKey(key)) {
            if ((string = (String) imageCache.get(key)) == null
                    || string.trim().length() == 0) {
                if (s == null) {
                    imageCache.put(key, "");
                } else {
                    imageCache.put(key, s);
                }
            }
        } else if (bool) {
            if (s == null || s.trim().length() == 0) {
                imageCache.put(key, "");
            } else {
                imageCache.put(key, s);
            }
        }
    }

    public static void showMessage(int kind, int arg1, int arg2, int arg3, String text) {
        player.setMode((byte) 0, true);
        player.target = null;
        Message message;
        (message = new Message(37, (byte) 5, (byte) 1)).ints[0] = 4000;
        message.ints[1] = arg1;
        message.ints[2] = arg2;
        message.ints[3] = arg3;
        message.ints[4] = 0;
        message.strings[0] = text;
        enqueueTask(message);
    }

    /**
     * Takes a name with or without ".p". "battleIcon" reads the image "/battleIcon.p" and the data
     * "/battleIcon.s", and the sprite is cached under the ".p" name. Any failure returns null and
     * caches nothing, so the next call retries.
     */
    public static Sprite loadSprite(String string) {
        String header;
        String iconData;

        if (string.endsWith(".p")) {
            header = string.substring(0, string.indexOf(".p"));
            iconData = header + ".s";
            header = header + ".p";
        } else {
            iconData = string + ".s";
            header = string + ".p";
        }

        Sprite sprite = null;
        if ((sprite = (Sprite) iconCache.get(header)) != null) {
            return sprite;
        }

        try {
            sprite = Sprite.load(Image.createImage(
                    "/" + header),
                    new DataInputStream(iTimesMIDlet.instance
                    .getClass().getResourceAsStream("/" + iconData)),
                    true);
            iconCache.put(header, sprite);
        } catch (Exception e) {
        }
        return sprite;
    }

    private static Sprite getSpriteByName(String string) {
        return (Sprite) mapCache.get(string);
    }

    /**
     * Updates every monster with this id, not only the first. Kind 6 is cached under group 4 and
     * every other kind under group 0.
     */
    private static void setActorSprite(short id, Sprite sprite, byte[] frameData, byte[] extraData) {
        for (int i = 0; i < monsters.length; i++) {
            if ((monsters[i]).id == id) {
                (monsters[i]).sprite = sprite;
                if ((monsters[i]).kind == 6) {
                    addCacheEntry(4, id, sprite, frameData, extraData);
                } else {
                    addCacheEntry(0, id, sprite, frameData, extraData);
                }
            }
        }
    }

    /**
     * Updates every entity whose unitId matches and caches each under group 3.
     */
    private static void setUnitSprite(short id, Sprite sprite, byte[] frameData, byte[] extraData) {
        for (int i = 0; i < entities.length; i++) {
            if ((entities[i]).unitId == id) {
                (entities[i]).sprite = sprite;
                addCacheEntry(3, id, sprite, frameData, extraData);
            }
        }
    }

    /**
     * Without a cache entry, falls back to the avatar for group and ignores index. An out-of-range
     * group gives null.
     */
    public static Sprite findSprite(short group, short index) {
        Animation sprite;
        if ((sprite = findCacheEntry(group, index)) != null) {
            return sprite.getSprite(true);
        } else if (group < 0 || group >= avatars.length) {
            return null;
        } else {
            return avatars[group];
        }
    }

    /**
     * Draws one wrapMarkup segment. rowIndex -1 uses the segment's own row, and a null color uses
     * fallbackColor.
     */
    public static void drawTextLine(Graphics gr, Object[] t, Font f, int xOffset, int yOffset, int rowIndex, int fallbackColor) {
        gr.setFont(f);
        int mi = (Integer) t[0];
        int color = 0;
        if (t[1] == null) {
            color = fallbackColor;
        } else {
            color = ((Integer) t[1]).intValue();
        }
        String text = (String) t[2];
        int posx = ((Integer) t[3]).intValue();
        gr.setColor(color);
        gr.drawString(text, xOffset + posx, yOffset + (rowIndex == -1 ? mi : rowIndex) * GameScreen.lineHeight, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Splits text with inline color tags into segments {row, color or null, text, x offset} for
     * drawTextLine. "<c" plus hex digits up to '>' sets a color, and "</" closes it. Either tag
     * first flushes pending text as its own segment on the same row. A '<' must not be the last
     * character, and every "<c" needs a '>', or charAt throws.
     */
    public static Vector wrapMarkup(String text, int wid, Font f) {
        Vector vec = new Vector();
        int len = text.length();

        Integer col = null;
        int now = 0;
        String line = "";
        int nextline = 0;
        for (int i = 0; i < len; i++) {
            char ch = text.charAt(i);
            if (ch == '<') {
                // Leaves i on the first hex digit. The outer loop's increment later steps past
                // '>'.
                if (text.charAt(i + 1) == 'c') {
                    i += 2;
                    String colcode = "";
                    for (; text.charAt(i) != '>'; ++i) {
                        colcode = colcode + text.charAt(i);
                    }
                    if (!line.equals("")) {
                        Object item[] = new Object[4];
                        item[0] = new Integer(nextline);
                        item[1] = col;
                        item[2] = line;
                        item[3] = new Integer(now);
                        now += f.stringWidth(line);
                        vec.addElement(item);
                    }
                    // The code is read as base 16, so "<cff0000>" gives 0xFF0000. A non-hex code
                    // throws NumberFormatException.
                    col = new Integer(Integer.parseInt(colcode, 16));
                    line = "";
                    continue;
                }
                if (text.charAt(i + 1) == '/') {
                    // Lands on the fourth character of the closing tag, which the loop increment
                    // then skips.
                    i += 3;
                    if (!line.equals("")) {
                        Object item[] = new Object[4];
                        item[0] = new Integer(nextline);
                        item[1] = col;
                        item[2] = line;
                        item[3] = new Integer(now);
                        now += f.stringWidth(line);
                        line = "";
                        vec.addElement(item);
                    }
                    col = null;
                    continue;
                }
            }
            ch = text.charAt(i);
            if (ch != '\n') {
                line = line + ch;
            }
            // A row closes when its width plus one cjkCharWidth reaches wid, at a newline, or at
            // the last character. The x offset then resets and the row number grows.
            if (now + f.stringWidth(line) + GameScreen.cjkCharWidth >= wid || ch == '\n' || i == text.length() - 1) {
                Object item[] = new Object[4];
                item[0] = new Integer(nextline);
                item[1] = col;
                item[2] = line;
                item[3] = new Integer(now);
                now = 0;
                line = "";
                vec.addElement(item);
                nextline++;
            }
        }
        return vec;
    }

    /**
     * Breaks text into lines no wider than maxWidth, but a line's first character is always kept
     * even when wider. "\r\n" counts as one break, and a trailing newline adds no empty line.
     * Empty text gives an empty array.
     */
    public static String[] wrapText(String text, int maxWidth, Font font) {
        Vector vector = new Vector();
        int lineStart = 0;
        int lineWidth = 0;
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char ch = text.charAt(i);
            if (ch == '\n') {
                if (i > 0 && text.charAt(i - 1) == '\r') {
                    vector.addElement(text.substring(lineStart, i - 1));
                } else {
                    vector.addElement(text.substring(lineStart, i));
                }
                lineStart = i + 1;
                lineWidth = 0;
            } else {
                int width = font.charWidth(ch);
                if (lineWidth != 0 && lineWidth + width > maxWidth) {
                    // When the overflowing character is punctuation, the break moves back one
                    // character. The previous character then wraps with the mark, so no line
                    // starts with it. The new line's width covers both characters.
                    if (",.?:\"!;，。？：“”！；".indexOf(ch) >= 0) {
                        width += font.charWidth(text.charAt(--i));
                    }
                    vector.addElement(text.substring(lineStart, i));
                    lineWidth = width;
                    lineStart = i;
                } else {
                    lineWidth += width;
                }
            }
        }

        if (lineWidth > 0) {
            vector.addElement(text.substring(lineStart));
        }

        String result[] = new String[vector.size()];
        vector.copyInto(result);
        return result;
    }

    /**
     * Overlap is strict. Rectangles that only share an edge, or have zero width or height, do not
     * overlap. For example, (0,0,10,10) and (10,0,5,5) give false.
     */
    private static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        if ((ay > by ? ay : by) < (ay + ah < by + bh ? ay + ah : by + bh) && (ax > bx ? ax : bx) < (ax + aw < bx + bw ? ax + aw : bx + bw)) {
            return true;
        }
        return false;
    }

    /**
     * Sorts records of four shorts in place, ascending by the third value and then by
     * resolveTarget on ties. n is a length in shorts, so 400 means 100 records. Only the first
     * three shorts of each record are moved.
     */
    private void shellSort(short[] data, int n) {
        n >>= 2;
        // The gap search starts at expTable[7] (701). It stops at the first gap above a ninth of
        // the record count, or at index 17. Gaps not below the count make empty passes. For 100
        // records, 701 already exceeds 11, so the passes use gaps 701 down to 1.
        int k = 7;
        for (int k1 = 17; k < k1; k++) {
            if (expTable[k] <= n / 9) {
                continue;
            }
            break;
        }

        for (; k >= 0; k--) {
            int m = expTable[k];
            for (int i = m; i < n; i++) {
                int h = i << 2;
                short copy[] = {data[h], data[h + 1], data[h + 2]};
                int h0;
                int d;
                for (d = (h0 = i - m) << 2; h0 >= 0; d = h0 << 2) {
                    short pivot0[] = {data[d], data[d + 1], data[d + 2]};
                    // Order by the third value, ties broken by the computed key
                    if ((pivot0[2] == copy[2] ? resolveTarget(pivot0) - resolveTarget(copy) : pivot0[2] - copy[2]) <= 0) {
                        break;
                    }
                    // The record at h0 shifts up one gap, then h0 steps back one gap.
                    d = (h0 + m) << 2;
                    int loc = h0 << 2;
                    data[d] = data[loc];
                    data[d + 1] = data[loc + 1];
                    data[d + 2] = data[loc + 2];
                    h0 -= m;
                    d = h0 << 2;
                }

                // h0 is now one gap below the insertion slot and may be negative.
                d = (h0 + m) << 2;
                data[d] = copy[0];
                data[d + 1] = copy[1];
                data[d + 2] = copy[2];
            }
        }
    }

    /**
     * A negative cellType is always walkable. Otherwise, the high bit of the frame's collision
     * byte blocks the cell.
     */
    private static boolean isWalkable(byte frameIndex, byte cellType) {
        if (cellType < 0) {
            return true;
        }
        byte data;
        Sprite sprite = frames[frameIndex];
        if (((data = sprite.collision[cellType]) & -128) != 0) {
            return false;
        }
        return true;
    }

    public static void drawText(Graphics g, String text, int posx, int posy, int anchor, int color) {
        BattleCanvas.drawOutlinedText(g, text, posx, posy, anchor, color, 0);
    }

    /**
     * renderMode 1, the default, draws four outline copies around posx+1, so the text sits one
     * pixel right of posx. Mode 2 draws a shadow and mode 3 plain text.
     */
    public static void drawOutlinedText(Graphics g, String text, int posx, int posy, int anchor, int color, int outlineColor) {
        if (renderMode == 2) {
            GameScreen.drawShadowedString(g, text, posx, posy, anchor, color);
        } else if (renderMode == 3) {
            g.setColor(color);
            g.drawString(text, posx, posy, anchor);
        } else {
            g.setColor(outlineColor);
            g.drawString(text, posx, posy, anchor);
            g.drawString(text, posx + 2, posy, anchor);
            g.drawString(text, posx + 1, posy - 1, anchor);
            g.drawString(text, posx + 1, posy + 1, anchor);
            g.setColor(color);
            g.drawString(text, posx + 1, posy, anchor);
        }
    }

    /**
     * Writes a two-byte length and then modified UTF-8, so "ab" gives 4 bytes. A string over 65535
     * encoded bytes makes writeUTF throw, and null is returned.
     */
    public static byte[] toUtfBytes(String s) {
        try {
            ByteArrayOutputStream bostream = new ByteArrayOutputStream();
            (new DataOutputStream(bostream)).writeUTF(s);
            return bostream.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Expects the length-prefixed form made by toUtfBytes. A short or malformed array returns
     * null.
     */
    public static String fromUtfBytes(byte[] bytes) {
        try {
            return new DataInputStream(new ByteArrayInputStream(bytes)).readUTF();
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean chanceRoll(int percentage) {
        if (clock.nextInt(100) <= percentage) {
            return true;
        }
        return false;
    }

    /**
     * Returns a value in [min, max] inclusive, since the remainder's magnitude stays below the
     * span. For min 3 and max 5, the span is 3 and the remainder -2..2 becomes 0..2, giving 3..5.
     * max must be at least min.
     */
    public static int randomRange(int min, int max) {
        int range;
        if ((range = clock.nextInt() % (max - min + 1)) < 0) {
            range = -range;
        }
        return min + range;
    }

    /**
     * Returns {row, col} of selectedCommand, or {0, 0} when it is absent.
     */
    private static int[] findSelectedCell() {
        for (int row = 0; row < commandGroups.length; row++) {
            for (int col = 0; col < commandGroups[row].length; col++) {
                if (commandGroups[row][col] == selectedCommand) {
                    return (new int[]{row, col});
                }
            }
        }
        return new int[]{0, 0};
    }

    /**
     * Null slots count as down, so an empty or all-null heroSlots yields 1 even while players
     * stand.
     */
    public final byte getOutcome() {

        boolean allHeroesDown = true;
        boolean allPlayersDown = true;

        for (int i = 0; i < heroSlots.length; ++i) {
            if (heroSlots[i] != null && !heroSlots[i].isDefeated()) {
                allHeroesDown = false;
                break;
            }
        }
        for (int i = 0; i < players.length; ++i) {
            if (players[i] != null && !players[i].isDown()) {
                allPlayersDown = false;
                break;
            }
        }
        // 1: every hero slot is down, 2: every player is down, 3: both sides still stand
        if (allHeroesDown) {
            return 1;
        }
        if (allPlayersDown) {
            return 2;
        }
        return 3;
    }

    /**
     * Reads to end of stream in 64-byte chunks and leaves dis open.
     */
    public static byte[] readAllBytes(DataInputStream dis) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[64];
            int b;
            while ((b = dis.read(buf)) != -1) {
                bos.write(buf, 0, b);
            }
            byte[] responseData = bos.toByteArray();
            bos.close();
            return responseData;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Records the state being left before entering state 2.
     */
    private static void advanceStage() {
        previousBattleState = battleState;
        battleState = 2;
    }

    // 绘制状态栏
    public static void drawStatusBar(Graphics gr, int pos, int flags) {
        // pos takes Graphics.TOP (16) for the top edge or Graphics.BOTTOM (32) for the bottom; any
        // other value keeps y at 0. Flag 0x01 draws the player's figures and 0x02 the pet's.
        // Anchor 0x06 is LEFT | VCENTER.
        int x = 0;
        int y = 0;

        // Set the current font
        gr.setFont(GameScreen.font);

        // Determine the y-coordinate based on the position
        if (pos == 16) {
            y = 0;
        } else if (pos == 32) {
            y = screenHeight - pixelF;
        }

        // Load the battle icon sprite on first use
        if (battleIconSprite == null) {
            // If loading fails, the sprite stays null and the next call tries again. The drawing
            // below needs it loaded.
            battleIconSprite = loadSprite("battleIcon");
        }

        GameScreen.drawFramedPanel(gr, x, y, canvasWidth, (short) pixelF, true, 0x990001);

        if ((flags & 0x01) != 0) {
            // Draw the player's icon and stats
            battleIconSprite.drawFrame(gr, iconFrames[player.iconIndex], 5, y + pixelF / 2, 0x06);
            battleIconSprite.drawFrame(gr, 11, 23, y + pixelF / 2, 0x06);

            int py = (pixelF / 4 + 2);
            int hh = 0;
            int ih = 0;
            // In battle (battleIndex >= 0) the two rows show hp and maxHp, otherwise mp and maxMp.
            // They are paired with stats[15] and stats[16].
            if (battleIndex >= 0) {
                hh = player.hp;
                ih = ((Cell) player).maxHp;
            } else {
                hh = player.mp;
                ih = player.maxMp;
            }
            GameScreen.drawText(hh + "/" + ((Cell) player).stats[15], gr, 31, y + py, 0x06);
            py += (pixelF / 2 - 4);
            GameScreen.drawText(ih + "/" + ((Cell) player).stats[16], gr, 31, y + py, 0x06);
            y += py;
        }

        int px = 0;
        if ((flags & 0x02) != 0 && player.pet != null) {
            // Outside battle the pet is always shown; in battle, only while it can act.
            if (((battleIndex < 0) || ((battleIndex >= 0) && player.pet.canAct()))) {
                // When the player is drawn too, the pet takes the right half; alone, it starts at
                // x 5. y goes back to the bar's top edge.
                px = ((flags & 0x01) != 0) ? (canvasWidth / 2 + 1) : 5;
                y = (pos == 0x10) ? 0 : ((pos == 0x20) ? (screenHeight - pixelF) : y);
                battleIconSprite.drawFrame(gr, 7, px, y + pixelF / 2, 0x06);

                px += 18;
                battleIconSprite.drawFrame(gr, 11, px, y + pixelF / 2, 0x06);

                px += 8;

                int py = y + (pixelF / 4 + 2);
                int hh = 0;
                int ih = 0;
                if (battleIndex >= 0) {
                    hh = player.pet.hp;
                    ih = ((Cell) player.pet).maxHp;
                } else {
                    hh = player.pet.mp;
                    ih = player.pet.maxMp;
                }
                String a = hh + "/" + ((Cell) player.pet).stats[15];
                String b = ih + "/" + ((Cell) player.pet).stats[16];
                GameScreen.drawText(a, gr, px, py, 0x06);

                py += (pixelF / 2 - 4);
                GameScreen.drawText(b, gr, px, py, 0x06);

                // Loyalty appears only when the player's figures do not. It sits 5 pixels past the
                // wider number string, with anchor 0x14 (LEFT | TOP).
                if ((flags & 0x01) == 0) {
                    int ax = GameScreen.numbers.charWidth(0) * a.length();
                    int bx = GameScreen.numbers.charWidth(0) * b.length();
                    ax = (px + ((ax > bx) ? ax : bx) + 5);
                    py = (pos == 0x10) ? 0 : ((pos == 0x20) ? (screenHeight - pixelF) : py);
                    py = (py + (pixelF - 2 - GameScreen.lineHeight));
                    gr.setFont(GameScreen.font);
                    drawOutlinedText(gr, "忠诚度：" + player.pet.loyalty, ax, py, 0x14, 0x000000, 0xFFFFFF);
                }
            }
        }
    }

    /**
     * A unit qualifies when it is non-null and, unless anyUnit is set, neither down nor locked.
     * mode 0 keeps currentIndex if it qualifies and otherwise scans up from 0. mode 1 scans up
     * from currentIndex + 1, and mode 2 scans down from currentIndex - 1. There is no wrap. With
     * nothing found, the result is currentIndex if it qualifies, else -1. Other mode values scan
     * upward and can run past the end.
     */
    private static byte findNextUnit(Cell[] units, int currentIndex, boolean anyUnit, byte mode) {
        byte index = (byte) -1;
        if (anyUnit) {
            if (units[currentIndex] != null) {
                index = (byte) currentIndex;
            }
        } else if (units[currentIndex] != null && !units[currentIndex].isDown() && !units[currentIndex].isLocked()) {
            index = (byte) currentIndex;
        }
        if (mode == 0) {
            if (index == currentIndex) {
                return index;
            }
            currentIndex = 0;
        }
        int n = 1;
        if (mode == 1) {
            currentIndex++;
        } else if (mode == 2) {
            currentIndex--;
            n = -1;
        }
        for (; mode == 1 || mode == 0 ? currentIndex < units.length : currentIndex >= 0; currentIndex += n) {
            if (units[currentIndex] == null) {
                continue;
            }
            if (anyUnit) {
                return (byte) currentIndex;
            }
            if (!units[currentIndex].isDown() && !units[currentIndex].isLocked()) {
                return (byte) currentIndex;
            }
        }
        return index;
    }

    /**
     * Recomputes the centre on every call at half the width and two thirds of the height, so
     * 240x320 gives (120, 213). Side 0 draws four corner nodes cursorX away on both axes, plus the
     * centre. Other sides draw three nodes in a row.
     */
    private void drawTargetCursor(Graphics gr, int cursorX) {
        int[] offsetsX;
        int[] offsetsY;
        int[] frameNodes;
        centerX = (short) (screenWidth / 2);
        centerY = (short) ((screenHeight << 1) / 3);
        canvasWidth = screenWidth;
        if (battleSide == 0) {
            offsetsX = new int[5];
            offsetsY = new int[5];
            frameNodes = new int[5];
            offsetsX[0] = centerX - cursorX;
            offsetsY[0] = centerY - cursorX;
            frameNodes[0] = 1;
            offsetsX[1] = centerX + cursorX;
            offsetsY[1] = centerY - cursorX;
            frameNodes[1] = 3;
            offsetsX[2] = centerX - cursorX;
            offsetsY[2] = centerY + cursorX;
            frameNodes[2] = 2;
            offsetsX[3] = centerX + cursorX;
            offsetsY[3] = centerY + cursorX;
            frameNodes[3] = 4;
            offsetsX[4] = centerX;
            offsetsY[4] = centerY;
            frameNodes[4] = 0;
        } else {
            offsetsX = new int[3];
            offsetsY = new int[3];
            frameNodes = new int[3];
            offsetsX[0] = centerX - cursorX;
            offsetsY[0] = centerY;
            frameNodes[0] = 1;
            offsetsX[1] = centerX + cursorX;
            offsetsY[1] = centerY;
            frameNodes[1] = 10;
            offsetsX[2] = centerX;
            offsetsY[2] = centerY;
            frameNodes[2] = 0;
        }
        for (int i = 0; i < frameNodes.length; ++i) {
            battleIconSprite.drawFrame(gr, frameNodes[i], offsetsX[i], offsetsY[i],
                    Graphics.HCENTER | Graphics.VCENTER);
            if (selectedCommand == frameNodes[i]) {
                // The highlight switches blink frames every 5 ticks: ticks 0–4 use blinkFrames[0]
                // and ticks 5–9 use blinkFrames[1].
                int blinkIdx = (int) (animTick / 5L) % 2;
                int blinkFrameId = blinkFrames[blinkIdx];
                battleIconSprite.drawFrame(gr, blinkFrameId, offsetsX[i], offsetsY[i],
                        Graphics.HCENTER | Graphics.VCENTER);
            }
            if (isNodeLocked(frameNodes[i])) {
                gr.drawImage(overlayImage, offsetsX[i], offsetsY[i],
                        Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * Each node maps to one mask bit. On side 0, offsetX2 bits 1, 2, 8, 4 and 16 lock nodes 0 to
     * 4, so nodes 2 and 3 use 8 and 4 in that order. On other sides, offsetY2 bits 1, 2 and 32
     * lock nodes 0, 1 and 10. Any other node is never locked.
     */
    private static boolean isNodeLocked(int nodeId) {
        boolean isLocked;
        isLocked = false;
        if (battleSide == 0) {
            switch (nodeId) {
                case 0:
                    if ((offsetX2 & 1) != 0) {
                        isLocked = true;
                    }
                    break;
                case 1:
                    if ((offsetX2 & 2) != 0) {
                        isLocked = true;
                    }
                    break;
                case 2:
                    if ((offsetX2 & 8) != 0) {
                        isLocked = true;
                    }
                    break;
                case 3:
                    if ((offsetX2 & 4) != 0) {
                        isLocked = true;
                    }
                    break;
                case 4:
                    if ((offsetX2 & 16) != 0) {
                        isLocked = true;
                    }
                    break;
            }
        } else {
            switch (nodeId) {
                case 0:
                    if ((offsetY2 & 1) != 0) {
                        isLocked = true;
                    }
                    break;
                case 1:
                    if ((offsetY2 & 2) != 0) {
                        isLocked = true;
                    }
                    break;
                case 10:
                    if ((offsetY2 & 32) != 0) {
                        isLocked = true;
                    }
                    break;
            }
        }
        return isLocked;
    }

    // 绘制消息行
    public static void drawMessageLine(Graphics g, Object[] t, int xOfs, int yOfs, int rowId, int fallbackColor) {
        drawList(g, t, xOfs, yOfs, rowId, false);
    }

}
