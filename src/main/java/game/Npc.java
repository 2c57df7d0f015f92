/*
 * Turns enemy templates read from a map package into battle units. readFrom fills a template from
 * the stream. The copy constructor clones a template into a fresh enemy at full hp and mp, and
 * asks the server for the enemy sheet when only the placeholder is cached. Each frame the canvas
 * calls setFrame, which also advances the battle effects. checkFall starts the fall offsets once
 * the shown hp reaches zero, and the figure hides when the fall ends.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * An enemy unit of a battle, made from one enemy template of the map package.
 * <p>
 * The "m.d" entry of a map package is a byte count followed by that many templates, each
 * read by readFrom (DataInputStream, big-endian):
 * <pre>
 * int    tag          the template's id on the server (sent back in packet 34)
 * UTF    name
 * short  spriteId     the enemy sheet (group 1 of the sprite cache; packet 11 subtype 5)
 * byte   level
 * byte   captureFlag  0 = cannot be captured
 * byte   flying       1 = flies (acts before the ground units)
 * short  max HP, max MP, attack, defence, hit, dodge, speed
 * byte   n, then n x short skill id (Resources' table)
 * </pre>
 * The canvas steps the idle cycle (frames, frameIndex, setFrame) of every enemy each frame,
 * which also plays its effects, and plays the fall offsets (fallOffsets) once it is beaten.
 */
public class Npc extends Cell {

    /** Fall: shakes, then slides away (fallDir 2, to the left) in the second half. */
    private static final int[] FALL = {3, -3, 3, -3, 3, -3, 0, 0, 0, 0, 0, 0};

    public byte templateIndex;
    public short spriteId;
    public int templateId;
    public int captureFlag;
    private boolean flying;

    public Npc() {
        kind = 1;
        // The 12-entry idle cycle repeats the base frame b, and shows b + 1 for two entries and b
        // + 3 for two entries.
        int b = frameOf(3, 0);
        frames = new byte[]{(byte) b, (byte) b, (byte) b, (byte) b, (byte) (b + 1), (byte) (b + 1),
                (byte) b, (byte) b, (byte) b, (byte) b, (byte) (b + 3), (byte) (b + 3)};
    }

    /** A battle enemy from a template, at full hp and mp. */
    public Npc(Npc t) {
        this();
        templateId = t.templateId;
        name = t.name;
        spriteId = t.spriteId;
        level = t.level;
        captureFlag = t.captureFlag;
        flying = t.flying;
        templateIndex = t.templateIndex;
        // stats are copied, but skills refers to the template's own array, so both enemy and
        // template share one skill list.
        System.arraycopy(t.stats, 0, stats, 0, stats.length);
        skills = t.skills;
        hp = shownHp = stats[MAX_HP];
        mp = shownMp = stats[MAX_MP];
        sprite = BattleCanvas.findSprite((short) 1, spriteId);
        if (sprite == null || sprite == BattleCanvas.defaultSprites[1]) {
            // Still the placeholder: ask for the sheet; the reply (11/5) sets sprite.
            BattleCanvas.sendValues((byte) 11, new Object[]{"MotoE680", new Short((short) -1),
                    new Short((short) 5), new Short(spriteId)}, true, Ai.packKey((byte) 11, (short) 5, spriteId));
        }
    }

    public void readFrom(DataInputStream dis) throws IOException {
        templateId = dis.readInt();
        name = dis.readUTF();
        spriteId = dis.readShort();
        level = dis.readByte();
        captureFlag = dis.readByte();
        flying = dis.readByte() == 1;
        stats[MAX_HP] = dis.readShort();
        stats[MAX_MP] = dis.readShort();
        stats[ATTACK] = dis.readShort();
        stats[DEFENCE] = dis.readShort();
        stats[HIT] = dis.readShort();
        stats[DODGE] = dis.readShort();
        stats[SPEED] = dis.readShort();
        // The skill count is read as a signed byte, so the list holds at most 127 ids.
        skills = new short[dis.readByte()];
        for (int i = 0; i < skills.length; i++) {
            skills[i] = dis.readShort();
        }
        // Sets the shown values too, so a template reads as being at full hp and mp right after it
        // is read.
        hp = shownHp = stats[MAX_HP];
        mp = shownMp = stats[MAX_MP];
    }

    public boolean isFlying() {
        return flying;
    }

    public boolean isSleeping() {
        return state == STATE_SLEEP;
    }

    /** Still standing in the fight (not beaten, fled or captured). */
    public boolean isAwake() {
        return !isDone();
    }

    /** The canvas calls this once a frame: shows the frame and plays the effects. */
    public void setFrame(int index) {
        super.setFrame(index);
        battleTick();
        // FALL has 12 entries, so the figure hides when fallStep reaches 11, the last entry; this
        // happens only while the FALL offsets are playing.
        if (fallOffsets == FALL && fallStep == FALL.length - 1) {
            visible = false;
        }
    }

    void checkFall() {
        super.checkFall();
        // The fallOffsets != FALL test keeps a later call from restarting the fall at step 0 while
        // it is playing.
        if (shownHp <= 0 && isDown() && fallOffsets != FALL) {
            fallOffsets = FALL;
            fallStep = 0;
            fallDir = 2;
        }
    }

    public void paint(Graphics g) {
        paintUnit(g, 0, 0);
    }
}
