/*
 * Holds a pet's battle unit and its field follower state. Player.update drives the follower each
 * frame through follow or place. paint picks the battle figure or the field sprite by whether a
 * battle is running, and clear resets the pet after a battle. The copy constructor turns a
 * captured enemy into a pet with full hp and mp and lower loyalty.
 */
package game;

import javax.microedition.lcdui.Graphics;

/**
 * A pet: the player's companion, which fights in the ally pet row and follows the player on
 * the field (x, y: the pixel spot, left edge and feet, like Player.posX/posY), or an enemy
 * pet of a server battle (kind 4). Captured enemies become pets of player.pets.
 */
public class Pet extends Cell {

    public short id;
    /** Nonzero when an enemy pet may be captured. */
    public int tameable;
    public int loyalty = 100;
    /** Field spot of the follower. */
    public short x;
    public short y;
    private byte direction = 1;
    private boolean moving;
    private int walkTick;
    /** 2 while in a battle, 0 on the field. */
    private byte fieldState;

    public Pet() {
        kind = 3;
        sprite = BattleCanvas.petSprite;
    }

    /** The pet that a captured enemy (an Npc or an enemy pet) becomes. */
    Pet(Cell from) {
        this();
        name = from.name;
        level = from.level;
        System.arraycopy(from.stats, 0, stats, 0, stats.length);
        skills = from.skills;
        hp = stats[MAX_HP];
        mp = stats[MAX_MP];
        // A captured pet starts at 60 loyalty, below the 100 of a new Pet.
        loyalty = 60;
        // Keeps the default pet sheet when the enemy still has the placeholder sheet.
        if (from.sprite != null && from.sprite != BattleCanvas.defaultSprites[1]) {
            sprite = from.sprite;
        }
    }

    /** Joins the battle while it has hp and some loyalty. */
    public boolean isActive() {
        return hp > 0 && loyalty > 0;
    }

    public boolean isAlive() {
        return !isDone();
    }

    /** After a battle: drops what it left on the pet, which stands again with at least 1 hp. */
    public void clear() {
        resetBattle();
        if (hp <= 0) {
            hp = 1;
        }
        state = 0;
        fieldState = 0;
        kind = 3;
    }

    public void setState(byte s) {
        fieldState = s;
    }

    /** One battle frame. */
    public void tick() {
        battleTick();
    }

    /** Walks toward (tx, ty) at the given speed; true while moving. */
    boolean follow(int tx, int ty, int speed) {
        moving = false;
        // While fieldState is 2 (in a battle) the follower never moves.
        if (fieldState == 2) {
            return false;
        }
        int dx = tx - x;
        int dy = ty - y;
        // Within speed on both axes it snaps to the target: at speed 4, a gap of (3, -2) ends on
        // the spot and returns false.
        if (Math.abs(dx) <= speed && Math.abs(dy) <= speed) {
            x = (short) tx;
            y = (short) ty;
            return false;
        }
        // Moves along the longer axis only, with a tie going to x: a gap of (10, 10) steps right
        // and faces direction 3.
        if (Math.abs(dx) >= Math.abs(dy)) {
            x += dx > 0 ? speed : -speed;
            direction = (byte) (dx > 0 ? 3 : 2);
        } else {
            y += dy > 0 ? speed : -speed;
            direction = (byte) (dy > 0 ? 1 : 0);
        }
        moving = true;
        walkTick++;
        return true;
    }

    /** Puts the follower on (px, py) facing dir. */
    void place(int px, int py, byte dir) {
        x = (short) px;
        y = (short) py;
        direction = dir;
        moving = false;
    }

    /** In a battle the battle figure; on the field the follower. */
    public void paint(Graphics g) {
        if (BattleCanvas.battleIndex >= 0) {
            paintUnit(g, 0, 0);
            return;
        }
        int size = Player.boxSize();
        // Walking shows steps 0..3 of the direction, changing every two ticks; standing shows step
        // 0.
        int frame = frameOf(direction, moving ? (walkTick >> 1) % 4 : 0);
        // Centres the frame over the one-tile box and puts its bottom on y, both offset by the
        // camera.
        int left = x + size / 2 - widthOf(frame) / 2 - BattleCanvas.cameraX;
        int bottom = y - BattleCanvas.cameraY;
        if (sprite != null) {
            try {
                sprite.drawFrame(g, frame, left, bottom, Graphics.BOTTOM | Graphics.LEFT);
                return;
            } catch (RuntimeException e) {
            }
        }
        // A missing sheet or a failed draw falls back to a 16 px green square.
        g.setColor(0x40a040);
        g.fillRect(left, bottom - 16, 16, 16);
    }
}
