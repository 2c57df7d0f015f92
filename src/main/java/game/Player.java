/*
 * Drives the player's figure on the field and its battle unit. The canvas calls update() to read
 * the direction keys, and update(frameTime, canvas) once a frame to walk, follow a target spot and
 * move the pet follower. When walking, the figure asks the canvas how far its box may move. The
 * bounds methods give the collision box, its core and its reach for NPC and node prompts. The
 * refresh methods apply the current sheet and confirmed menu changes held in editBuffer.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The player's character: the figure that walks on the field and its unit in a battle.
 * <p>
 * On the field posX/posY is the pixel spot of the figure (the left edge and the feet of its
 * collision box, which is getSize() wide and one tile high above posY); it hides the battle
 * position Cell.posX/posY, which only Cell's battle code and the canvas (through Cell
 * references) use. state here is the field state (0 standing, 1 walking, 2 in a battle) and
 * hides Cell.state, the battle state. Sheet frames are direction * 4 + step, directions 0 up,
 * 1 down, 2 left, 3 right, step 0 standing.
 * <p>
 * skillSlots holds one row per skill line: [0] line number, [1] levels learned, [2] level
 * chosen for the battle list (1-based), [3] unused, [4] skill id of the highest learned level;
 * the id of level k is [4] - ([1] - k).
 */
public class Player extends Cell {

    /** Per direction, the sheet frames of the walk cycle and of standing. */
    public static byte[][] walkFrames = new byte[4][];
    public static byte[][] standFrames = new byte[4][];
    /** The "buf" sheet. */
    public static Sprite bufSprite;
    /** Gathering skill value needed for rank 1, 2, ... */
    public static int[] levelThresholds = {100, 300, 600, 1000, 1500, 2100, 2800, 3600, 4500, 5500};
    /** Names of the reward codes 1..21 (index code - 1). */
    public static String[] rewardNames = {"\u91d1\u94b1", "\u7ecf\u9a8c", "\u5ba0\u7269\u7ecf\u9a8c",
            "\u7b49\u7ea7", "\u751f\u547d", "\u9b54\u6cd5", "\u58f0\u671b", "\u5fe0\u8bda\u5ea6",
            "\u529b\u91cf", "\u4f53\u8d28", "\u654f\u6377", "\u667a\u529b", "\u653b\u51fb",
            "\u9632\u5fa1", "\u547d\u4e2d", "\u95ea\u907f", "\u5b66\u4f1a\u65b0\u6280\u80fd",
            "\u7269\u54c1", "\u5ba0\u7269\u7b49\u7ea7", "\u83b7\u5f97\u65b0\u5ba0\u7269",
            "\u6280\u80fd\u70b9"};
    /** Action that map actors start with. */
    public static int defaultAction = 0;

    static {
        // The frame for direction d and step s is d * 4 + s: direction 2 walks through frames 8,
        // 9, 10 and 11 and stands on 8.
        for (int d = 0; d < 4; d++) {
            walkFrames[d] = new byte[]{(byte) (d * 4), (byte) (d * 4 + 1), (byte) (d * 4 + 2), (byte) (d * 4 + 3)};
            standFrames[d] = new byte[]{(byte) (d * 4)};
        }
    }

    public int id;
    public short posX;
    public short posY;
    public byte state;
    public byte direction = 1;
    /** The frame cycle shown on the field: an entry of walkFrames or standFrames. */
    public byte[] animation = standFrames[1];
    /** A spot {x, y} to walk to, or null. */
    public Object target;
    public Pet pet;
    public Vector pets = new Vector();
    public int maxPets = 3;
    /** Item entries of the bag. */
    public Vector items = new Vector();
    public short[][] skillSlots;
    public int exp;
    /** Ms left of the pause after a battle, -1 for none (counted down by the canvas). */
    public int waitTime = -1;
    /** getState() value that lights the bag icon, 0 for none. */
    public int stateCode;
    /** Spot and map of the last position sync. */
    public short syncedX;
    public short syncedY;
    public short syncedMapId;
    /** Pixels per frame when walking (twice that when running). */
    public short speed = 4;
    public boolean leftTeam;
    public boolean needsSave;
    public boolean dirty;
    public boolean busy;
    /** A change made in a menu, kept until the server confirms it (a pet name or an outfit id). */
    public Object editBuffer;
    public short avatarId;
    /** 0 male, 1 female: the character sheet and the status bar icon. */
    public byte gender;
    /** Ms of grace after a map load. */
    public int moveDelay;
    public Object attachment;
    /** Gathering skill value per resource node kind, -1 = not learned. */
    public short[] gatherSkills = new short[8];

    /**
     * hold is set through setState(s, true) and cleared by update() once no direction key is down.
     */
    private boolean hold;
    /**
     * walkTick counts walk frames; shifted right by one, it picks the cycle entry, so each entry
     * is shown for two ticks.
     */
    private int walkTick;

    public Player(Sprite sprite, short x, short y) {
        this.sprite = sprite;
        posX = x;
        posY = y;
        kind = 0;
        stats[ATTACK] = 12;
        stats[DEFENCE] = 6;
        stats[HIT] = 20;
        stats[DODGE] = 10;
        stats[SPEED] = 10;
        stats[MAX_HP] = 100;
        stats[MAX_MP] = 40;
        hp = shownHp = 100;
        mp = shownMp = 40;
        // hp and mp start at their maxima, with shownHp and shownMp matching.
        skillSlots = Resources.starterSkills();
    }

    /** Size of the collision box, one tile. */
    static int boxSize() {
        // Falls back to 16 px while tileWidth is zero or below.
        return BattleCanvas.tileWidth > 0 ? BattleCanvas.tileWidth : 16;
    }

    private static int boxHeight() {
        return BattleCanvas.tileHeight > 0 ? BattleCanvas.tileHeight : 16;
    }

    // ---- field state ----

    public int getState() {
        return state;
    }

    public void setState(byte s) {
        state = s;
        if (s != 1) {
            // Any state other than walking shows the standing frame of the current direction;
            // walking keeps the animation until the frame update sets the walk cycle.
            animation = standFrames[direction];
        }
    }

    /** Sets the field state; with hold the figure stays put until the direction keys are released. */
    public void setState(byte s, boolean hold) {
        setState(s);
        this.hold = hold;
    }

    public void changeState(byte s, boolean hold) {
        setState(s, hold);
    }

    public void setMode(byte s, boolean hold) {
        setState(s, hold);
    }

    /** Reads the direction keys: a held key walks that way, none stops. */
    public void update() {
        // In a battle (state 2) the keys are not read here.
        if (state == 2) {
            return;
        }
        int dir = -1;
        // Keys are scanned in the order 0 up, 1 down, 2 left, 3 right, so with several keys held
        // the lowest index wins.
        for (int k = 0; k < 4; k++) {
            if (BattleCanvas.wasPressed(k, false)) {
                dir = k;
                break;
            }
        }
        // With hold, nothing moves until a call finds no direction key down; that call ends the
        // hold but still returns without moving.
        if (hold) {
            if (dir < 0) {
                hold = false;
            }
            return;
        }
        if (dir >= 0) {
            direction = (byte) dir;
            state = 1;
            // A key press cancels a walk to a target spot.
            target = null;
        } else if (state == 1) {
            setState((byte) 0);
            // Letting go of the keys also ends running.
            BattleCanvas.running = false;
        }
    }

    /** One frame: battle playback, or the field walk and the pet follower. */
    public void update(long frameTime, BattleCanvas canvas) {
        if (BattleCanvas.battleIndex >= 0) {
            battleTick();
            return;
        }
        if (moveDelay > 0) {
            // Takes at least 75 ms off per frame, so short frames still end the grace: with 20 ms
            // frames, 75 comes off each time.
            moveDelay -= frameTime < 75L ? 75 : (int) frameTime;
        }
        // Running doubles the step, so speed 4 gives 8 px a frame; the pet follows at the same
        // step.
        int step = BattleCanvas.running ? speed * 2 : speed;
        if (state == 1 && !BattleCanvas.wasPressed(direction, false)) {
            // The key was let go while update() did not run (a message, or following).
            setState((byte) 0);
        }
        if (state == 1) {
            walk(canvas, direction, step);
            animation = walkFrames[direction];
            walkTick++;
        } else if (target instanceof int[]) {
            int[] t = (int[]) target;
            if (moveToward(t[0], t[1])) {
                animation = walkFrames[direction];
                walkTick++;
            } else {
                target = null;
                animation = standFrames[direction];
            }
        } else if (animation != null && animation.length > 1) {
            walkTick++;
        }
        if (pet != null) {
            int[] t = trailPosition();
            int dx = t[0] - pet.x;
            int dy = t[1] - pet.y;
            // The pet jumps behind the figure when it has no spot yet (0, 0) or is more than half
            // a screen width away: with a 240 px screen, a squared distance over 14400 (120 px)
            // places it.
            if (pet.x == 0 && pet.y == 0 || dx * dx + dy * dy > BattleCanvas.screenWidth * BattleCanvas.screenWidth / 4) {
                pet.place(t[0], t[1], direction);
            } else {
                pet.follow(t[0], t[1], step);
            }
        }
    }

    /** Moves up to step pixels in dir, stopped by what findFreeDistance reports. */
    private void walk(BattleCanvas canvas, int dir, int step) {
        int size = boxSize();
        int th = boxHeight();
        int bx = posX;
        // The box's top is one tile above the feet; findFreeDistance gets the moved box, the
        // direction, the step and the old box.
        int by = posY - th;
        int sx = dir == 2 ? -1 : (dir == 3 ? 1 : 0);
        int sy = dir == 0 ? -1 : (dir == 1 ? 1 : 0);
        int d = canvas.findFreeDistance(bx + sx * step, by + sy * step, size, th, dir, step, bx, by);
        // The reported free distance is capped at step, and zero or less leaves the figure where
        // it is.
        if (d > step) {
            d = step;
        }
        if (d > 0) {
            posX += sx * d;
            posY += sy * d;
        }
    }

    /** Walks speed pixels toward (tx, ty), the longer axis first; true while not there. */
    public boolean moveToward(int tx, int ty) {
        int dx = tx - posX;
        int dy = ty - posY;
        // Snaps onto the target within speed on both axes and returns false; otherwise moves speed
        // along the longer axis, with a tie going to x. Unlike walk, no collision is checked.
        if (Math.abs(dx) <= speed && Math.abs(dy) <= speed) {
            posX = (short) tx;
            posY = (short) ty;
            return false;
        }
        if (Math.abs(dx) >= Math.abs(dy)) {
            posX += dx > 0 ? speed : -speed;
            direction = (byte) (dx > 0 ? 3 : 2);
        } else {
            posY += dy > 0 ? speed : -speed;
            direction = (byte) (dy > 0 ? 1 : 0);
        }
        walkTick++;
        return true;
    }

    /** The spot one tile behind the figure, where a follower stands. */
    public int[] trailPosition() {
        int sx = direction == 2 ? -1 : (direction == 3 ? 1 : 0);
        int sy = direction == 0 ? -1 : (direction == 1 ? 1 : 0);
        // One tile against the facing: facing right (3) at (100, 200) with 16 px tiles gives (84,
        // 200).
        return new int[]{posX - sx * boxSize(), posY - sy * boxHeight()};
    }

    /** Where the pet is put after a map load. */
    public int[] cellOf() {
        return trailPosition();
    }

    public int getX() {
        return posX;
    }

    public int getY() {
        return posY;
    }

    /** Height of the collision box. */
    public int getHeight() {
        return boxHeight();
    }

    public int getSize() {
        return boxSize();
    }

    public int getTileX() {
        // The tile column of the left edge: posX 40 with 16 px tiles is column 2.
        return posX / boxSize();
    }

    public int getTileY() {
        // The row of the feet line, not of the box's top: posY 32 with 16 px tiles is row 2,
        // though the box covers row 1.
        return posY / boxHeight();
    }

    public int getMinimapX() {
        return getTileX();
    }

    public int getMinimapY() {
        return getTileY();
    }

    /** The position sent with the sync request (packet 12). */
    public int getSyncX() {
        return posX;
    }

    public int getSyncY() {
        return posY;
    }

    /** Collision box {x, y, w, h}. */
    public int[] getBounds() {
        // x, y is the top-left corner: the box runs one tile up from the feet.
        return new int[]{posX, posY - boxHeight(), boxSize(), boxHeight()};
    }

    /**
     * The collision box less 4 px on each side. An NPC or node prompt is made while the reach
     * (getReachBounds) touches the object's padded box and this core does not, and it stays
     * queued while getBounds touches it.
     */
    public int[] getCoreBounds() {
        int[] b = getBounds();
        // With 16 px tiles the core is 8 by 8.
        b[0] += 4;
        b[1] += 4;
        b[2] -= 8;
        b[3] -= 8;
        return b;
    }

    /** The core stretched 4 px the way the figure faces, up to the collision box's edge. */
    public int[] getReachBounds() {
        int[] b = getCoreBounds();
        // Facing up, the top edge moves up 4 px; facing down, left or right, the box grows by 4
        // toward that side, so each reach ends at the collision box's edge.
        switch (direction) {
            case 0:
                b[1] -= 4;
                b[3] += 4;
                break;
            case 1:
                b[3] += 4;
                break;
            case 2:
                b[0] -= 4;
                b[2] += 4;
                break;
            default:
                b[2] += 4;
                break;
        }
        return b;
    }

    // ---- refreshes ----

    /** Takes the character sheet of the current package. */
    public void refresh() {
        // gender & 1 keeps the index at 0 or 1; a null sheet leaves the current one in place.
        Sprite s = BattleCanvas.charSprites[gender & 1];
        if (s != null) {
            sprite = s;
        }
        // A pet with no sheet gets the default pet sheet.
        if (pet != null && pet.sprite == null) {
            pet.sprite = BattleCanvas.petSprite;
        }
    }

    /** Applies a confirmed pet change: a new name held in editBuffer. */
    public void refreshPet() {
        if (pet != null && editBuffer instanceof String) {
            pet.name = (String) editBuffer;
        }
    }

    /** Applies a confirmed outfit change: the new avatar id held in editBuffer. */
    public void refreshEquipment() {
        // editBuffer may hold the id as a Short or an Integer; anything else, such as a String pet
        // name, leaves the outfit unchanged.
        if (editBuffer instanceof Short) {
            avatarId = ((Short) editBuffer).shortValue();
        } else if (editBuffer instanceof Integer) {
            avatarId = (short) ((Integer) editBuffer).intValue();
        } else {
            return;
        }
        BattleCanvas.avatarImage = null;
        refresh();
    }

    /** Puts the pet follower back behind the figure. */
    public void refreshFollowers() {
        if (pet != null) {
            int[] t = trailPosition();
            pet.place(t[0], t[1], direction);
        }
    }

    /** Adds an item to the bag; a negative count takes that many away. */
    public void addItem(Item item) {
        for (int i = 0; i < items.size(); i++) {
            Item e = (Item) items.elementAt(i);
            // Entries match on id and type; code and kind are not compared.
            if (e.id == item.id && e.type == item.type) {
                // count is a short: a count of 3 plus -5 gives -2, so the entry is removed, and an
                // entry brought exactly to 0 is removed too.
                e.count += item.count;
                if (e.count <= 0) {
                    items.removeElementAt(i);
                }
                return;
            }
        }
        // A new entry with a count of zero or less is not added.
        if (item.count > 0) {
            items.addElement(item);
        }
    }

    /** After a battle: clears the battle data and stands up again on the field. */
    public void clearStats() {
        resetBattle();
        for (int i = 0; i < battleCounters.length; i++) {
            battleCounters[i] = 0;
        }
        if (hp <= 0) {
            hp = 1;
        }
        ((Cell) this).state = 0;
        // The line above clears Cell's battle state, which this class's state hides; this call
        // clears the field state, the hold and the animation.
        setState((byte) 0, false);
    }

    // ---- drawing ----

    /** The battle figure, moved by (dx, dy). */
    public void paint(Graphics g, short dx, short dy) {
        paintUnit(g, dx, dy);
    }

    /** The field figure, with the camera at (camX, camY). */
    public void paintAt(Graphics g, short camX, short camY) {
        byte[] cycle = animation != null ? animation : standFrames[direction];
        // Two ticks per entry: walkTick 5 on a 4-entry walk cycle shows entry (5 >> 1) % 4 = 2.
        int frame = cycle[(walkTick >> 1) % cycle.length];
        int left = posX + boxSize() / 2 - widthOf(frame) / 2 - camX;
        int bottom = posY - camY;
        if (sprite != null) {
            try {
                sprite.drawFrame(g, frame, left, bottom, Graphics.BOTTOM | Graphics.LEFT);
                return;
            } catch (RuntimeException e) {
            }
        }
        g.setColor(0x3060c0);
        // A missing sheet or a failed draw falls back to a 24 by 32 blue box.
        g.fillRect(left, bottom - 32, 24, 32);
    }

    /** The "body" marker drawn over everything above the figure's head. */
    public void paintBody(Graphics g) {
        Sprite s = BattleCanvas.bodySprite;
        if (s == null) {
            return;
        }
        int cx = posX + boxSize() / 2 - BattleCanvas.cameraX;
        // The marker sits above the height of frame 0 and bobs 2 px as animTick / 5 alternates
        // between even and odd.
        int top = posY - heightOf(0) - BattleCanvas.cameraY - (int) (BattleCanvas.animTick / 5 % 2) * 2;
        try {
            // Draw errors are swallowed so the frame still finishes.
            s.drawFrame(g, 0, cx - s.frameWidth(0) / 2, top, Graphics.BOTTOM | Graphics.LEFT);
        } catch (RuntimeException e) {
        }
    }
}
