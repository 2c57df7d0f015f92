/*
 * One entry of the sprite cache. It keeps the raw image and frame-table bytes next to the decoded
 * sprite, so the entry can be stored and then decoded again later when it is asked for.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * An entry of the downloaded-sprite cache: the sprite of one (group, sprite id) pair together with
 * the bytes it was made from, so that the cache can be saved to the record store and read back.
 */
public class Animation {

    /** Group: 0 NPC, 1 battle enemy, 3 monster, 4 item NPC. */
    public int groupId;
    /** Sprite id within the group. */
    public int sheetId;
    /** The decoded sprite; null after the cache was read back until getSprite decodes it. */
    public Sprite sprite;
    /** Number of uses; the least used entries are dropped first. */
    public int refCount;
    /** The image (PNG) bytes. */
    public byte[] data;
    /** The frame table (".s") bytes. */
    public byte[] frameTable;

    /**
     * Returns the sprite. When it is not decoded yet and decode is set, it is made from data and
     * extra first; if that fails, null is returned and the next call tries again.
     */
    public Sprite getSprite(boolean decode) {
        // Decoding waits for the first call that asks for it. A failure is swallowed and leaves
        // sprite null, so callers must handle a null result.
        if (sprite == null && decode) {
            try {
                sprite = Sprite.load(Image.createImage(data, 0, data.length),
                        new DataInputStream(new ByteArrayInputStream(frameTable)), true);
            } catch (Exception e) {
            }
        }
        return sprite;
    }
}
