package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas that scrolls a tile map through a wrapping off-screen buffer, paints map objects and
 * loads map packages. All map state is static and shared.
 */
public final class BattleCanvas extends GameCanvas implements Runnable {

    public static boolean running = false;
    private static short battleStep = 0;
    public static long animTick;
    public static BattleQueue battleQueue;
    public static short activeTaskId = -1;
    public static short focusIndex = -1;
    private static byte noIndex = -1;
    public static byte msgFlag = -1;
    public static byte mapVersion = -1;
    public static byte msgArg2 = -1;
    private static byte flagA = 0;

    public static Player player;
    private static short mapWidth;
    private static short mapHeight;
    public static short cameraX;
    public static short cameraY;
    private static short lastKey2;
    private static short lastTouchY;
    private static byte maxEntries = 20;
    private static byte[][] frameData;
    private static byte[][] levelData;
    private static Image background;
    private static short[][] tileData;
    private static Sprite[] frames;
    public static short tileWidth;
    public static short tileHeight;
    public static short screenWidth;
    public static short screenHeight;
    private static int mapOffsetX;
    private static int mapOffsetY;
    private static byte defaultDir;
    private static byte[] dirLookup;
    private static short[][] npcSpawns = null;
    private static short[] drawOrder;
    private static Actor[] monsters = null;
    public static Actor[] entities = null;
    private static Hashtable heroById = new Hashtable();
    private static short[][] collisionMap = null;
    private static String[] labelTable = null;
    private static int[][] costs = null;
    private static int bufferSize = 0;
    private static boolean canvasDirty = true;
    private static boolean firstDraw = true;
    private static Image cachedImage;
    private static Graphics bufferGraphics;
    private static int cachedMinX;
    private static int cachedMinY;
    private static int bufferCols;
    private static int bufferRows;
    private static int bufferWidth;
    private static int bufferHeight;
    private static int btnW;
    private static int btnH;
    private static Hashtable mapCache = new Hashtable();
    private static Hashtable decodedEntries = new Hashtable();
    private long lastFrameTime;


    /**
     * Returns a pixel x for a target: kind 0 is the player, 1 an NPC spawn and 2 a monster. Any
     * other kind gives 0.
     */
    private static int resolveTarget(short ref[]) {
        switch (ref[0]) {
            case 0:
                return player.posX;
            case 1:
                return (short) (npcSpawns[ref[1]][0] * tileWidth);
            case 2:
                return (short) (monsters[ref[1]].width * tileWidth);
        }
        return 0;
    }

    private void paintView(Graphics g) {
        // The buffer is used only when canvasDirty is set and it exists. Otherwise visible tiles
        // are drawn directly each frame.
        if (canvasDirty && cachedImage != null) {
            int ofsX = cameraX / tileWidth;
            int ofsR = (ofsX + bufferCols) - 1;
            int ofsY = cameraY / tileHeight;
            int ofsB = (ofsY + bufferRows) - 1;
            // The first buffered frame clears the whole buffer and paints every visible tile.
            // Scroll checks then only find a difference once the camera moves.
            if (firstDraw) {
                firstDraw = false;
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
                paintTileRange(ofsX, ofsY, ofsR, ofsB);
                cachedMinX = ofsX;
                // btnW and btnH hold the last cached column and row, inclusive.
                btnW = ofsR;
                cachedMinY = ofsY;
                btnH = ofsB;
            }
            int offX1;
            int offX2;
            int offX3;
            int offX4;
            // repaint only the tile columns that scrolled into the buffer
            if (cachedMinX != ofsX) {
                // Scrolling left repaints ofsX up to the old first column. The end is clamped to
                // ofsR so a jump wider than the buffer repaints each slot only once.
                if (ofsX < cachedMinX) {
                    offX1 = ofsX;
                    offX2 = cachedMinX - 1;
                    if (offX2 > ofsR) {
                        offX2 = ofsR;
                    }
                } else {
                    // Scrolling right repaints from the old last column onward. The start is
                    // raised to ofsX when the jump skips past the whole cached range.
                    offX1 = btnW + 1;
                    offX2 = ofsR;
                    if (offX1 < ofsX) {
                        offX1 = ofsX;
                    }
                }
                // Columns are repainted over the old row range. The row pass then uses the updated
                // column range, so the corner tiles in both new strips get drawn.
                paintTileRange(offX1, cachedMinY, offX2, btnH);
                cachedMinX = ofsX;
                btnW = ofsR;
            }
            // repaint only the tile rows that scrolled into the buffer
            if (cachedMinY != ofsY) {
                if (ofsY < cachedMinY) {
                    offX3 = ofsY;
                    offX4 = cachedMinY - 1;
                    if (offX4 > ofsB) {
                        offX4 = ofsB;
                    }
                } else {
                    offX3 = btnH + 1;
                    offX4 = ofsB;
                    if (offX3 < ofsY) {
                        offX3 = ofsY;
                    }
                }
                paintTileRange(cachedMinX, offX3, btnW, offX4);
                cachedMinY = ofsY;
                btnH = ofsB;
            }
            // the buffer wraps around, so it is drawn in up to four pieces
            offX1 = cameraX % bufferWidth;
            offX2 = (cameraX + screenWidth) % bufferWidth;
            offX3 = cameraY % bufferHeight;
            offX4 = (cameraY + screenHeight) % bufferHeight;
            // Here the screen span does not cross the right edge. With bufferWidth 256, cameraX
            // 200 and screenWidth 176, offX1 is 200 and offX2 is 120, so 56 columns come from the
            // buffer's right end and 120 from its left start.
            if (offX2 > offX1) {
                if (offX4 > offX3) {
                    g.drawImage(cachedImage, -offX1, -offX3, 0);
                } else {
                    g.setClip(0, 0, screenWidth, bufferHeight - offX3);
                    g.drawImage(cachedImage, -offX1, -offX3, 0);
                    g.setClip(0, bufferHeight - offX3, screenWidth, offX4);
                    g.drawImage(cachedImage, -offX1, bufferHeight - offX3, 0);
                }
            } else if (offX4 > offX3) {
                g.setClip(0, 0, bufferWidth - offX1, screenHeight);
                g.drawImage(cachedImage, -offX1, -offX3, 0);
                g.setClip(bufferWidth - offX1, 0, offX2, screenHeight);
                g.drawImage(cachedImage, bufferWidth - offX1, -offX3, 0);
            } else {
                g.setClip(0, 0, bufferWidth - offX1, bufferHeight - offX3);
                g.drawImage(cachedImage, -offX1, -offX3, 0);
                g.setClip(bufferWidth - offX1, 0, offX2, bufferHeight - offX3);
                g.drawImage(cachedImage, bufferWidth - offX1, -offX3, 0);
                g.setClip(0, bufferHeight - offX3, bufferWidth - offX1, offX4);
                g.drawImage(cachedImage, -offX1, bufferHeight - offX3, 0);
                g.setClip(bufferWidth - offX1, bufferHeight - offX3, offX2, offX4);
                g.drawImage(cachedImage, bufferWidth - offX1, bufferHeight - offX3, 0);
            }
            // The full-screen clip is restored because objects are painted afterwards with the
            // same Graphics.
            g.setClip(0, 0, screenWidth, screenHeight);
        } else {
            paintTiles(g);
        }
    }

    private void paintTiles(Graphics g) {
        short _tileX = (short) (cameraX / tileWidth);
        short _tileY = (short) (cameraY / tileHeight);
        if (_tileX < 0) {
            _tileX = 0;
        }
        if (_tileY < 0) {
            _tileY = 0;
        }
        short _tiles_w = (short) (((short) (cameraX + screenWidth)) / tileWidth);
        short _tiles_h = (short) (((short) (cameraY + screenHeight)) / tileHeight);
        // The end indices are exclusive and capped at the map size.
        _tiles_w = (short) Math.min(mapWidth, _tiles_w + 1);
        _tiles_h = (short) Math.min(mapHeight, _tiles_h + 1);
        short _pos_x = cameraX;
        short _pos_y = cameraY;
        Sprite _sp_tile = null;
        // flagA 0 draws layered tiles through paintTile. flagA 1 draws one frame of "stage.p" per
        // tile byte.
        if (flagA == 0) {
            updateViewport();
        } else if (flagA == 1) {
            _sp_tile = getSpriteByName("stage.p");
        }
        for (int mapY = _tileY; mapY < _tiles_h; mapY++) {
            for (int mapX = _tileX; mapX < _tiles_w; mapX++) {
                if (mapX >= 0 && mapY >= 0 && mapX < mapWidth && mapY < mapHeight) {
                    int x = mapX * tileWidth - _pos_x;
                    int y = mapY * tileHeight - _pos_y;
                    if (flagA == 0) {
                        paintTile(g, x, y, mapX, mapY);
                    } else if (flagA == 1) {
                        // Masking with 0xFF lets the tile byte select frames 0 to 255.
                        _sp_tile.drawFrame(g, frameData[mapY][mapX] & 0xFF, x, y, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }

    private void paintTileRange(int tileX1, int tileY1, int tileX2, int tileY2) {
        Sprite _sp_tile = null;
        if (flagA == 0) {
            updateViewport();
        } else if (flagA == 1) {
            _sp_tile = getSpriteByName("stage.p");
        }
        for (int mapX = tileX1; mapX <= tileX2; mapX++) {
            if (mapX >= 0 && mapX < mapWidth) {
                // Tiles outside the map are skipped, and their buffer slots keep the previous
                // contents.
                int bufX = (mapX % bufferCols) * tileWidth;
                for (int mapY = tileY1; mapY <= tileY2; mapY++) {
                    if (mapY >= 0 && mapY < mapHeight) {
                        int bufY = (mapY % bufferRows) * tileHeight;
                        if (flagA == 0) {
                            paintTile(bufferGraphics, bufX, bufY, mapX, mapY);
                        } else if (flagA == 1) {
                            _sp_tile.drawFrame(bufferGraphics, frameData[mapY][mapX] & 0xFF, bufX, bufY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
        }
    }

    private static void paintTile(Graphics g, int x, int y, int mapX, int mapY) {
        // packed tile byte: bits 6-7 and 4-5 select two tile sets, bits 0-3 the frame (0 = none)
        byte b = frameData[mapY - mapOffsetY][mapX - mapOffsetX];
        // For example, b = 0x93 gives tileType1 3, tileType2 2 and outFrame 2. Both types fall in
        // 1..4, so dirLookup needs at least five entries.
        int tileType1 = ((b & 0xFF) >> 6) + 1;
        int tileType2 = ((b & 0xFF) >> 4) & 3;
        tileType2++;
        int outFrame = (b & 15) - 1;
        Sprite _tile_sp = frames[defaultDir];
        byte level = 0;
        if (levelData != null) {
            level = levelData[mapY - mapOffsetY][mapX - mapOffsetX];
        }
        if (outFrame < 0) {
            // With no frame, only the base layer from levelData is drawn. Without levelData, frame
            // 0 of the default set is drawn.
            _tile_sp.drawFrame(g, level, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        byte _tile_drawType1 = dirLookup[tileType1];
        byte _tile_drawType2 = dirLookup[tileType2];
        Sprite _sp_tile1 = frames[_tile_drawType1];
        Sprite _sp_tile2 = frames[_tile_drawType2];
        try {
            // When both sets resolve to the same sprite, the base layer goes under the overlay.
            // Frame 0 is drawn alone without it.
            if (_tile_drawType1 == _tile_drawType2) {
                if (outFrame != 0) {
                    _tile_sp.drawFrame(g, level, x, y, Graphics.TOP | Graphics.LEFT);
                }
                _sp_tile1.drawFrame(g, outFrame, x, y, Graphics.TOP | Graphics.LEFT);
                return;
            }
            if (outFrame != 0) {
                // For different sets, frame 0 of the first set is the underlay for the second
                // set's frame.
                _sp_tile1.drawFrame(g, 0, x, y, Graphics.TOP | Graphics.LEFT);
            }
            _sp_tile2.drawFrame(g, outFrame, x, y, Graphics.TOP | Graphics.LEFT);
        } catch (Throwable localThrowable) {
            localThrowable.printStackTrace();
        }
    }

    private void paintObjects(Graphics g) {
        if (drawOrder == null) {
            return;
        }
        Sprite _sp_char = getSpriteByName("npc.p");
        // each draw entry takes four shorts: kind, index, ...
        for (int _i = 0; _i < bufferSize; _i += 4) {
            switch (drawOrder[_i]) {
                case 0:
                    player.paintAt(g, cameraX, cameraY);
                    break;
                case 1:
                    int i = drawOrder[_i + 1];
                    int x = npcSpawns[i][0] * tileWidth - cameraX;
                    int y = npcSpawns[i][1] * tileHeight - cameraY;
                    _sp_char.drawFrame(g, npcSpawns[i][2], x, y + tileHeight, Graphics.BOTTOM | Graphics.LEFT);
                    break;
                case 2:
                    i = drawOrder[_i + 1];
                    Actor act = monsters[i];
                    act.paint(g);
                    break;
                case 3:
                    i = drawOrder[_i + 1];
                    act = entities[i];
                    act.paint(g);
                    break;
                case 4:
                    i = drawOrder[_i + 1];
                    x = costs[i][1] * tileWidth - cameraX;
                    y = (costs[i][2] + 1) * tileHeight - cameraY;
                    // Two animation frames alternate every 5 ticks.
                    int _tick = (int) ((animTick / 5L) % 2L);
                    x += (tileWidth - effectSprites[effectIndex(costs[i][4])].frameWidth(_tick)) / 2;
                    y += (tileHeight - effectSprites[effectIndex(costs[i][4])].frameHeight(_tick)) / 2;
                    effectSprites[effectIndex(costs[i][4])].drawFrame(g, _tick, x, y, Graphics.BOTTOM | Graphics.LEFT);
                    break;
                case 5:
                    i = drawOrder[_i + 1];
                    x = collisionMap[i][0] * tileWidth - cameraX - (dieSprite.frameWidth(0) - tileWidth) / 2;
                    y = collisionMap[i][1] * tileHeight - cameraY - (dieSprite.frameHeight(0) - tileHeight) / 2;
                    _tick = (int) ((animTick / 5L) % 2L);
                    dieSprite.drawFrame(g, _tick, x, y, Graphics.TOP | Graphics.LEFT);
                    if (collisionMap[i][7] == 1) {
                        int _c = 7399792;
                        // The label colour depends on whether the trigger's command shares its
                        // high bits with focusIndex, which matches how activeTaskId is packed.
                        if (collisionMap[i][2] >> 4 != focusIndex) {
                            _c = 7322617;
                        }
                        int _label_w = GameScreen.font.stringWidth(labelTable[i]);
                        // _label_x holds the label's vertical position and _label_y its horizontal
                        // one. The label sits fontHeight + 10 above the sprite, never above 10.
                        int _label_x = y - (GameScreen.fontHeight + 10);
                        if (_label_x < 10) {
                            _label_x = 10;
                        }
                        int _label_y = x + dieSprite.frameWidth(0) / 2 - _label_w / 2;
                        if (_label_y < 0) {
                            _label_y = 0;
                        }
                        // The label is centred on the sprite and kept on screen. Its box adds 4
                        // pixels on each side.
                        if (_label_y + _label_w + 8 > screenWidth) {
                            _label_y = screenWidth - _label_w - 8;
                        }
                        g.setFont(GameScreen.font);
                        GameScreen.drawBox(g, _label_y - 4, _label_x, _label_w + 8, GameScreen.fontHeight + 2, false);
                        drawOutlinedText(g, labelTable[i], _label_y, _label_x + (GameScreen.fontHeight + 2) / 2 - GameScreen.lineHeight / 2, Graphics.TOP | Graphics.LEFT, _c);
                    }
                    break;
                case 6:
                    i = drawOrder[_i + 1];
                    if (i < entities2.size()) {
                        act = (Actor) entities2.elementAt(i);
                        act.paint(g);
                    }
                    break;
                case 7:
                    i = drawOrder[_i + 1];
                    if (i < entryVector.size()) {
                        act = (Actor) entryVector.elementAt(i);
                        if (act != null) {
                            act.paint(g);
                        }
                    }
                    break;
                case 8:
                    i = drawOrder[_i + 1];
                    if (i == -1) {
                        player.heroActor.paint(g);
                    } else if (i < entities2.size()) {
                        act = (Actor) entities2.elementAt(i);
                        act.dialog.paint(g, true);
                    }
                    break;
                case 9:
                    i = drawOrder[_i + 1];
                    if (i < entryVector.size()) {
                        act = (Actor) entryVector.elementAt(i);
                        if (act.dialog != null) {
                            act.dialog.paint(g, true);
                        }
                    }
            }
        }
    }

    private static void updateTriggers() {
        // Each collisionMap row holds tile x, tile y, command, type, argument, pixel x, pixel y
        // and the label flag.
        for (int i = 0; i < collisionMap.length; i++) {
            short _cmd = collisionMap[i][2];
            short _type = collisionMap[i][3];
            short _arg = collisionMap[i][4];
            int x = player.getX() + player.getHeight() / 2;
            int y = player.getY();
            int distance = (x - collisionMap[i][5]) * (x - collisionMap[i][5]) + (y - collisionMap[i][6]) * (y - collisionMap[i][6]);
            // show the label when the player is within 50 pixels
            if (distance < 2500) {
                collisionMap[i][7] = 1;
            } else {
                collisionMap[i][7] = 0;
            }
            int[] _bounds = player.getBounds();
            // The command is queued on every call while the player overlaps the trigger tile.
            if (rectsOverlap(_bounds[0], _bounds[1], _bounds[2], _bounds[3], collisionMap[i][5], collisionMap[i][6], tileWidth, tileHeight)) {
                queueCommand(_cmd, _type, _arg, true);
            }
        }
    }

    private static void clampView() {
        cameraX = (short) (player.posX - screenWidth / 2);
        cameraY = (short) (player.posY - screenHeight / 2);
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        // The scroll limits are recomputed here only while one of them is negative. A map smaller
        // than the screen yields a negative limit, which is recomputed each call and then pulls
        // the camera to that negative offset.
        if (lastKey2 < 0 || lastTouchY < 0) {
            lastKey2 = (short) ((tileWidth * mapWidth - screenWidth) & 65535);
            lastTouchY = (short) ((tileHeight * mapHeight - screenHeight) & 65535);
        }
        if (cameraX > lastKey2) {
            cameraX = lastKey2;
        }
        if (cameraY > lastTouchY) {
            cameraY = lastTouchY;
        }
    }

    /**
     * Reads a package made of a 12-byte header ("RPG", a zero status byte and the total size at
     * offset 4, counting the header) and a body of settings and named files. Images become Sprites
     * in mapCache.
     */
    private static void loadPackage(InputStream _is) {
        try {
            // Map state is dropped before reading, so a failed load leaves it cleared.
            clearCaches();
            mapCache.clear();
            decodedEntries.clear();
            frames = null;
            DataInputStream _dis = null;
            byte[] _header = new byte[12];
            String[] _fileName = null;
            byte[] _HEADER_SIGNATURE = {'R', 'P', 'G'};
            try {
                _dis = new DataInputStream(_is);
                _dis.readFully(_header);
                for (int i = 0; i < _HEADER_SIGNATURE.length; i++) {
                    if (_header[i] != _HEADER_SIGNATURE[i]) {
                        throw new IOException("Invalid Package File");
                    }
                }
                if (_header[3] != 0) {
                    throw new IOException("Error Return Code");
                }
                // The size includes the 12 header bytes, so only the remainder is read as the
                // body.
                long _fileSize = ((readLongAt(_header, 4, 4)));
                int _dataSize = (int) (_fileSize - _header.length);
                byte[] _packHeader = new byte[_dataSize];
                _dis.readFully(_packHeader);
                _dis.close();
                _dis = new DataInputStream(new ByteArrayInputStream(_packHeader));
                _dis.readShort();
                focusIndex = _dis.readShort();
                _dis.readUTF();
                _dis.readByte();
                noIndex = _dis.readByte();
                msgFlag = noIndex;
                // The task id packs focusIndex above the low four bits of noIndex. focusIndex 3
                // and noIndex 5 give 0x35.
                activeTaskId = (short) ((focusIndex << 4) | (noIndex & 15));
                mapVersion = _dis.readByte();
                msgArg2 = _dis.readByte();
                _dis.readShort();
                short _count = _dis.readShort();
                _fileName = new String[_count];
                for (int i = 0; i < _count; i++) {
                    _fileName[i] = _dis.readUTF();
                }
                mapCache.clear();
                decodedEntries.clear();
                for (int i = 0; i < _count; i++) {
                    // Each file length is a signed short, so every entry must be under 32768
                    // bytes.
                    short _fileLen = _dis.readShort();
                    byte[] _fileData = new byte[_fileLen];
                    _dis.readFully(_fileData);
                    mapCache.put(_fileName[i], _fileData);
                }
                _dis.close();
                frames = new Sprite[_count];
                int _frame_count = 0;
                for (short _index = 0; _index < _count; _index++) {
                    String _name = _fileName[_index];
                    if (_name.endsWith(".p")) {
                        // an image ".p" is paired with its frame table ".s"
                        String _sub_name = _name.substring(0, _name.indexOf(".p"));
                        String _array_name = new StringBuffer().append(_sub_name).append(".s").toString();
                        byte[] _data = (byte[]) (byte[]) mapCache.get(_name);
                        byte[] _array = (byte[]) (byte[]) mapCache.get(_array_name);
                        DataInputStream _array_dis = new DataInputStream(new ByteArrayInputStream(_array));
                        try {
                            // If decoding fails, the raw bytes stay in mapCache under the ".p"
                            // name.
                            Sprite _sp = Sprite.fromImage(Image.createImage(_data, 0, _data.length), _array_dis, true);
                            mapCache.remove(_name);
                            mapCache.remove(_array_name);
                            mapCache.put(_name, _sp);
                            // A name like "l3.p" is stored at frames[3]. Indices are expected to
                            // run from 0 without gaps, because the count decides where "stage.p"
                            // goes and how much is kept.
                            if (_name.startsWith("l")) {
                                _sub_name = (String) (_name.substring(0, _name.indexOf(".p")));
                                // A non-numeric suffix throws, and the catch below skips the
                                // frames slot. The sprite is already cached at that point.
                                int _num = Integer.parseInt(_sub_name.substring(1));
                                frames[_num] = _sp;
                                _frame_count++;
                            }
                        } catch (Throwable e) {
                        } finally {
                            try {
                                _array_dis.close();
                            } catch (Exception e2) {
                            }
                        }
                    } else if (_name.endsWith(".etf")) {
                        byte[] _data = (byte[]) (byte[]) mapCache.get(_name);
                        battleQueue.add(EventScript.load(new ByteArrayInputStream(_data)));
                    }
                }
                frames[_frame_count++] = getSpriteByName("stage.p");
                if (_frame_count > 0) {
                    Sprite[] newFrames = new Sprite[_frame_count];
                    System.arraycopy(frames, 0, newFrames, 0, newFrames.length);
                    frames = newFrames;
                } else {
                    frames = null;
                }
                // "_common.p" fills both character slots. Otherwise male and female come
                // separately from the package or from loadSprite.
                charSprites = new Sprite[5];
                if (getSpriteByName("_common.p") != null) {
                    charSprites[0] = getSpriteByName("_common.p");
                    charSprites[1] = charSprites[0];
                    loaded = true;
                } else {
                    loaded = false;
                    if (getSpriteByName("_male.p") != null) {
                        charSprites[0] = getSpriteByName("_male.p");
                        loaded = true;
                    } else {
                        charSprites[0] = loadSprite("_male");
                    }
                    if (getSpriteByName("_female.p") != null) {
                        charSprites[1] = getSpriteByName("_female.p");
                        loaded = true;
                    } else {
                        charSprites[1] = loadSprite("_female");
                    }
                }
                // Existing actors still point at sprites from the previous package, so they are
                // rebound after the new cache is filled.
                for (short _index = 0; _index < entities2.size(); _index++) {
                    Actor _char = (Actor) entities2.elementAt(_index);
                    _char.sprite = getSprite(getFrameIndex(_char.frameIndex, false));
                }
                for (short _index = 0; _index < entryVector.size(); _index++) {
                    Actor _char = (Actor) entryVector.elementAt(_index);
                    _char.sprite = getSprite(getFrameIndex(_char.frameIndex, false));
                }
                if (player != null) {
                    player.refresh();
                }
            } catch (IOException e) {
                throw e;
            } finally {
                if (_dis != null) {
                    try {
                        _dis.close();
                    } catch (IOException e2) {
                    }
                }
            }
        } catch (Throwable undeclared) {
            // The method declares no exceptions, so every failure, including an IOException,
            // leaves as an unchecked throwable.
            throw rethrow(undeclared);
        }
    }

    /**
     * Resets the per-map data. With bufferSize 0 and drawOrder null, paintObjects draws nothing
     * until new data arrives.
     */
    private static void clearCaches() {
        decodedEntries.clear();
        frameData = null;
        levelData = null;
        background = null;
        tileData = null;
        npcSpawns = null;
        monsters = null;
        entities = null;
        heroById.clear();
        collisionMap = null;
        costs = null;
        drawOrder = null;
        bufferSize = 0;
    }

    public static Sprite[] avatars = new Sprite[5];
    private static boolean loaded = false;
    public static Sprite[] charSprites = new Sprite[5];
    public static Vector entities2 = new Vector();
    private static Sprite[] effectSprites;
    public static Sprite dieSprite = null;
    public static Vector entryVector;
}
