/*
 * Holds one bag entry and turns it into a list row: label builds the text from the item table's
 * name and a count, and draw picks a colour and hands that text to the canvas' outlined-text
 * routine.
 */
package game;

import javax.microedition.lcdui.Graphics;

/**
 * An entry of the player's bag. type is the request type of packet 33 (0 and 2 by id, 1 by
 * code, 3 with the count); kind 0 and usable mark an item that can be used in a battle. The
 * name and the battle effect of an id come from Resources' item table.
 */
public class Item {

    public byte type;
    public int id;
    public int code;
    public short count = 1;
    public int kind;
    public boolean usable = true;

    public Item(byte type) {
        this.type = type;
    }

    /** The name, with " x" and the count when withCount (count -1 = this entry's own count). */
    public String label(boolean withCount, int amount) {
        String name = Resources.itemName(id);
        if (!withCount) {
            return name;
        }
        // Any negative amount falls back to the entry's own count: with count 5, label(true, -1)
        // gives the name plus " x5".
        return name + " x" + (amount < 0 ? count : amount);
    }

    /** Draws the entry as a list row at (x, y); a disabled row is grey. */
    public void draw(Graphics g, int x, int y, boolean withCount, boolean selected, int width, boolean disabled) {
        // Disabled wins over selected, so a disabled row that is also selected is still grey.
        int colour = disabled ? 0x808080 : (selected ? 0xffff00 : 0);
        BattleCanvas.drawOutlinedText(g, label(withCount, -1), x, y, Graphics.TOP | Graphics.LEFT, colour, 0xffffff);
    }
}
