/*
 * Holds one received line as a sender and text pair, plus a flags array whose colour slot is set
 * here and whose shown slot starts at 0.
 */
package game;

/**
 * A chat or notice line received from the server, kept in BattleCanvas' urgent and chat lists
 * (addLimited) and scrolled once through the band at the bottom of the field screen.
 */
public class NetMessage {

    /** [0] the sender, [1] the text. */
    public String[] texts;
    /** [3] colour: an index into Sprite.colors; [4] 1 once the line has been shown. */
    public int[] flags = new int[5];

    /** A line from sender, drawn in colour Sprite.colors[colour]; not shown yet. */
    public NetMessage(String sender, String text, int colour) {
        texts = new String[] {sender, text};
        flags[3] = colour;
    }
}
