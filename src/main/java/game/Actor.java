/*
 * Models the figures of the field map (monsters, other players and team entries, NPCs and pet
 * followers) that the canvas moves, animates and draws each frame. Packet-12 snapshots enter
 * through read, copyFrom moves looks and place from one figure to another, and moveTo sets a walk
 * target that the next update turns into a one-point path. update works by kind: a monster walks
 * its point list and queues an encounter on touch, a walker steps toward the head of its path and
 * drags its pet along, and every kind then advances its animation. locate keeps tileX/tileY in
 * step with x/y after each move, and foot gives the pixel anchor that paint, getBounds and bounds
 * all build on.
 */
package game;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import pip.net.PacketWriter;

/**
 * A figure on the field map or an entry of the team list (not a battle Cell). kind says which:
 * <ul>
 * <li>0: a monster of the stage (BattleCanvas.entities). It walks its path, and touching the
 * player queues an encounter (BattleCanvas.queueEncounter).</li>
 * <li>1: another player: a snapshot from packet 12 (playerSnapshots / snapshotById) or a team entry
 * (teamMembers). It walks to its target.</li>
 * <li>2: an NPC of the stage (BattleCanvas.npcs). It stands on its tile.</li>
 * <li>3: the pet that follows a kind-1 figure (its pet).</li>
 * </ul>
 * Positions: tileX/tileY is the tile, x/y the pixel position. A monster's x/y is the top-left
 * corner of its tile cell, as for its path points, and the figure stands on the bottom of that
 * cell, moved by offsetX/offsetY. Players and pets keep x/y like Player.posX/posY: the left edge
 * and the feet of a one-tile box; their tileX/tileY follows x/y (-1 = not known yet). An NPC
 * stands on tileX/tileY and does not use x/y.
 * <p>
 * Sheets have 16 frames, frame = direction * 4 + step (direction 0 up, 1 down, 2 left, 3 right,
 * step 0 standing). animation is Player.walkFrames or Player.standFrames.
 * <p>
 * Packet 12, the snapshot of another player, as read by {@link #read(PacketWriter)} (values in
 * the PacketWriter encodings; String = writeUTF):
 * <pre>
 * int     id          the character id
 * short   mapId       the map it is on (-1 = none)
 * short   x, y        pixel position (left edge and feet, like Player.posX/posY)
 * boolean fullUpdate  true: the looks follow; false: the record ends here
 *   String  name
 *   byte    frameIndex  avatar id 0..63 (picks the body sheet as BattleCanvas.getFrameIndex does)
 *   byte    type        1 = can be touched (FIRE sends "touch &lt;id&gt;"), 0 = not
 *   byte    state       0 = on the field and drawn, other values = not shown
 *   boolean hasPet
 *     String  petName   only when hasPet
 * </pre>
 */
public class Actor {

    /** Nearest touchable player (type 1) within reach, -1 for none: FIRE sends "touch id". */
    public static int nearestId = -1;

    /**
     * Colour of the player name that paint(g, true) draws, as 0xRRGGBB.
     */
    private static final int NAME_COLOR = 0xFFFFFF;

    /** 0 monster, 1 player or team entry, 2 NPC, 3 pet follower. */
    public byte kind;
    /** Character, monster or NPC id. */
    public int id;
    /** NPC: 1 opens UI task 7, 2/3 skill trainers, 6 item NPC. Player: 1 = can be touched. */
    public byte type;
    /** Stage flags: bit 0 solid, bit 7 visible. */
    public byte flags;
    /** Blocks walking (NPC). */
    public boolean solid;
    /**
     * Set by the stage for a monster. updateMonster clears it whenever the monster is not active,
     * and only a monster that is both active and visible moves or touches the player.
     */
    public boolean visible;
    /**
     * Monster: on the field, not beaten. NPC: shown on the minimap. Team entry: moves with the
     * team (the leader, or a member who follows the leader; the panel colours it so).
     */
    public boolean active;
    /** Monster: its encounter is fought on the server. NPC: it can be talked to. */
    public boolean enabled;
    /** Monster: has appeared since the stage was loaded and was not beaten since. */
    public boolean loaded;
    /** Monster: never comes back once beaten. */
    public boolean permanent;
    /** Monster: 1 while it stands on the field (active and visible), else 0 (minimap marker). */
    public int onField;
    /**
     * Monster: 0 roaming, 1 brought back by the respawn timer, 2 encounter queued (until the
     * player steps off). Player: 0 = on the field and drawn.
     */
    public int state;
    /** Monster: 1 walks its path, 0 stands. */
    public int action;
    /** Team entry: 2 = team leader. */
    public byte teamRole;
    /** Team entry: busy with something else, not moved by snapshots. */
    public boolean busy;
    /** The last snapshot read carried the looks. */
    public boolean fullUpdate;
    /** NPC: 0 can't be talked to, else the prompt "talk to" is offered. */
    public int status;
    /** NPC minimap marker: 0 blue, 1 blinking blue/orange, 2 grey, 3 blinking blue/yellow. */
    public byte colorMode;
    /** NPC: on screen in the last render list (1) or not (0). */
    public byte onScreen;

    /**
     * Drawn above a player by paint. read sets it to null when a snapshot carries no looks, and
     * then no name is drawn.
     */
    public String name;
    /** NPC: the text after '&' in its stage name. */
    public String suffix;
    /** NPC: prompt text instead of "talk to name?". */
    public String customText;
    /** Team entry: title and description shown with the member. */
    public String label;
    public String profile;
    public int level;
    public int stars;

    /** Tile position (see the class comment). */
    public int tileX = -1;
    public int tileY = -1;
    /** Pixel position (see the class comment). */
    public int x;
    public int y;
    /** Monster: figure offset from its cell in pixels. */
    public short offsetX;
    public short offsetY;
    /** Map the player or team entry is on. */
    public short mapId;
    /** Pixel spot a player or team entry walks to. */
    public int targetX;
    public int targetY;
    /** Pixel spot walked to last; -1 = a new target was set, walk there. */
    public int pathX;
    public int pathY;
    /**
     * Points to walk, each an Integer x &lt;&lt; 16 | y &amp; 0xFFFF in pixels. Monster: its
     * whole path; player: what is left of the walk to the target (null = not walking).
     */
    public Vector path;
    /** Monster: 0 closed loop (first point = last), 1 there and back. */
    public int pathMode;
    /** Monster: index of the path point walked to. */
    public int pathIndex;
    /** Monster: +1 walking the path forward, -1 back. */
    public int pathStep;
    /**
     * Facing: 0 up, 1 down, 2 left, 3 right. It starts facing down and picks the row of animation
     * that animate reads.
     */
    public byte direction = 1;
    /** Player.walkFrames or Player.standFrames. */
    public byte[][] animation = Player.standFrames;
    /** Position in the animation and frames since the last change. */
    public int animFrame;
    public int animTick;
    /** Sheet frame shown. */
    public int frame;

    /**
     * The sheet that paint draws and getBounds measures. For a player, read takes it from
     * BattleCanvas.getSprite by avatar id.
     */
    public Sprite sprite;
    /** Sheet id of a monster or NPC (key of the sprite cache and of sprite requests). */
    public short spriteId;
    /** Player: avatar id of the body sheet. */
    public int avatarCode;
    /** Monster: its slot in BattleCanvas.entities. */
    public int index;
    /** Monster: seconds until it comes back once beaten. */
    public short respawnDelay;
    /** Monster: movement pattern bytes of the stage (kept as read). */
    public byte[] pattern;
    /** Monster: encounter rows {enemy template in "m.d", chance %}. */
    public short[][] encounterTable;
    /** Team entry: the member's figure on the field. */
    public Actor avatar;
    /** Player: the pet that follows it (kind 3), or null. */
    public Actor pet;

    /**
     * Only kind 1 (players and team entries) starts inactive. A monster starts walking its path
     * (action 1), and an NPC starts able to be talked to (enabled, status 1).
     */
    public Actor(byte kind) {
        this.kind = kind;
        active = kind != 1;
        if (kind == 0) {
            action = 1;
        } else if (kind == 2) {
            enabled = true;
            status = 1;
        }
    }

    /** Reads a packet-12 snapshot (layout in the class comment). */
    public void read(PacketWriter p) throws IOException {
        id = p.readInt();
        mapId = p.readShort();
        x = p.readShort();
        y = p.readShort();
        // The old tile is dropped before locate. If the tile size is not known yet, locate returns
        // early and the tile then reads -1 rather than an old value.
        tileX = tileY = -1;
        locate();
        fullUpdate = p.readBoolean();
        // looks that the record does not carry are reset
        name = null;
        avatarCode = 0;
        type = 0;
        state = 0;
        pet = null;
        if (fullUpdate) {
            name = p.readString();
            avatarCode = p.readByte();
            type = p.readByte();
            state = p.readByte();
            if (p.readBoolean()) {
                // A new pet is made on every full snapshot and starts at pixel (0, 0). When that
                // spot is more than half a screen width from the trail spot, updateWalker puts the
                // pet there at once.
                pet = new Actor((byte) 3);
                pet.name = p.readString();
                pet.sprite = BattleCanvas.petSprite;
            }
        }
        // This runs on every snapshot, so a record without looks shows the sheet of avatar 0.
        sprite = BattleCanvas.getSprite(BattleCanvas.getFrameIndex(avatarCode, false));
    }

    /** Same as read. */
    public void load(PacketWriter p) throws IOException {
        read(p);
    }

    /** Takes a's looks; with position also its map and place, where it stops walking. */
    public void copyFrom(Actor a, boolean position) throws IOException {
        id = a.id;
        name = a.name;
        avatarCode = a.avatarCode;
        type = a.type;
        state = a.state;
        sprite = a.sprite;
        if (position) {
            mapId = a.mapId;
            // Target and pathX/pathY are all set to the new place. updateWalker then sees no new
            // target (pathX is not -1), and with path null the figure stands still.
            x = targetX = pathX = a.x;
            y = targetY = pathY = a.y;
            tileX = a.tileX;
            tileY = a.tileY;
            direction = a.direction;
            path = null;
        }
        if (a.pet == null) {
            pet = null;
        } else {
            if (pet == null) {
                // A new follower starts on this figure's pixel spot, so it does not jump in from
                // elsewhere. An existing follower keeps its place, and only its name and sheet
                // change.
                pet = new Actor((byte) 3);
                pet.x = x;
                pet.y = y;
            }
            pet.name = a.pet.name;
            pet.sprite = a.pet.sprite;
        }
    }

    /** Walks to the pixel spot (x, y). */
    public void moveTo(short px, short py) {
        // Clearing pathX/pathY marks the target as new, so the next updateWalker builds a
        // one-point path to it. Any walk in progress is dropped.
        targetX = px;
        targetY = py;
        pathX = pathY = -1;
        path = null;
    }

    /** One step toward (tx, ty), the longer axis first; false once there. */
    public boolean moveToward(int tx, int ty) {
        // The point being walked to is stored first. For a walker this keeps pathX off -1, so
        // updateWalker does not take the same target as new again. Monsters move 2 px a step and
        // every other kind 4 px.
        pathX = tx;
        pathY = ty;
        int step = kind == 0 ? 2 : 4;
        int dx = tx - x;
        int dy = ty - y;
        // Example with step 4 from (0, 0) to (10, 3): dx 10 beats dy 3, so x goes to 4 and then 8.
        // Then dx 2 and dy 3 are both within a step, so the figure snaps to (10, 3) and the call
        // returns false.
        if (Math.abs(dx) <= step && Math.abs(dy) <= step) {
            x = tx;
            y = ty;
            locate();
            return false;
        }
        // Ties go to the horizontal axis. A diagonal goal is therefore reached as a staircase, one
        // axis per frame.
        if (Math.abs(dx) >= Math.abs(dy)) {
            x += dx > 0 ? step : -step;
            direction = (byte) (dx > 0 ? 3 : 2);
        } else {
            y += dy > 0 ? step : -step;
            direction = (byte) (dy > 0 ? 1 : 0);
        }
        locate();
        return true;
    }

    /** The spot one tile behind the figure, where a follower stands. */
    public int[] trailPosition() {
        // Example with 16 px tiles at (100, 50): facing right (3) gives (84, 50), and facing down
        // (1) gives (100, 34).
        int sx = direction == 2 ? -1 : (direction == 3 ? 1 : 0);
        int sy = direction == 0 ? -1 : (direction == 1 ? 1 : 0);
        return new int[]{x - sx * BattleCanvas.tileWidth, y - sy * BattleCanvas.tileHeight};
    }

    /** Shows Player.walkFrames or Player.standFrames; a change starts it from its first frame. */
    public void setAnimation(byte[][] frames) {
        // Passing the array that is already shown leaves the cycle running, so this can be called
        // every frame without restarting the animation.
        if (animation != frames) {
            animation = frames;
            animFrame = 0;
            animTick = 0;
        }
    }

    public void setAction(int action) {
        this.action = action;
    }

    /** Appends a path point in pixels. */
    public void addPathPoint(short px, short py) {
        // path must already exist. x goes into the high 16 bits and y into the low 16. Readers
        // take x back with the signed >> 16 and y with & 0xFFFF, so y must be 0 or more to come
        // back unchanged.
        path.addElement(new Integer(px << 16 | py & 0xFFFF));
    }

    /** Battle start: a monster goes back to the start of its path. */
    public void start(long frameTime, BattleCanvas canvas) {
        if (kind == 0 && path != null) {
            int p = point(0);
            x = p >> 16;
            y = p & 0xFFFF;
            // Index 1 is the next goal, because the monster now stands on point 0. pathStep 1
            // walks the path forward.
            pathIndex = 1;
            pathStep = 1;
            locate();
            setAnimation(Player.standFrames);
        }
    }

    /** One field frame. */
    public void update(long frameTime, BattleCanvas canvas) {
        // NPCs (kind 2) only animate; every other kind moves first and then animates.
        if (kind == 0) {
            updateMonster();
        } else if (kind != 2) {
            updateWalker();
        }
        animate();
    }

    /**
     * Moves a monster one frame. A respawned monster becomes active again, an inactive one is
     * hidden and stops, and an active, visible one steps along its path and is tested for touch
     * with the player.
     */
    private void updateMonster() {
        if (state == 1) {
            // brought back by the respawn timer
            state = 0;
            active = true;
        }
        if (!active) {
            visible = false;
            loaded = false;
        }
        // onField is also the minimap marker, so it is refreshed before the early return.
        onField = active && visible ? 1 : 0;
        if (onField == 0) {
            return;
        }
        loaded = true;
        boolean moving = false;
        if (action == 1 && path != null) {
            int p = point(pathIndex);
            moving = moveToward(p >> 16, p & 0xFFFF);
            if (!moving) {
                int n = path.size();
                // Loop example: with 4 points where point 3 repeats point 0, the goals go 1, 2, 3
                // and then 1 again, so the duplicate point 0 is skipped.
                if (pathMode == 0) {
                    // the last point is the first one again
                    pathIndex = pathIndex + 1 < n ? pathIndex + 1 : 1;
                } else {
                    // Back-and-forth example: with 3 points, pathStep 1 and index 2, the sum 3 is
                    // out of range, so the step flips to -1 and the goal becomes 1. At index 0 the
                    // step flips forward again.
                    if (pathIndex + pathStep < 0 || pathIndex + pathStep >= n) {
                        pathStep = -pathStep;
                    }
                    pathIndex += pathStep;
                }
            }
        }
        setAnimation(moving ? Player.walkFrames : Player.standFrames);
        // touching the player queues one encounter, not in the grace after a map load or a
        // battle; the next needs the player to step off first
        Player pl = BattleCanvas.player;
        int[] a = getBounds();
        int[] b = pl.getBounds();
        // This is an overlap test of two {x, y, w, h} boxes that is open on every edge, so boxes
        // that only share an edge do not touch.
        boolean touching = pl.moveDelay <= 0 && pl.waitTime <= 0 && a[0] < b[0] + b[2] && b[0] < a[0] + a[2]
                && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
        if (!touching) {
            if (state == 2) {
                state = 0;
            }
        } else if (state == 0) {
            state = 2;
            // index is the monster's slot in BattleCanvas.entities, and the queued encounter is
            // keyed by it.
            BattleCanvas.queueEncounter(index);
        }
    }

    /**
     * Walks a player or pet one frame. A new target becomes a one-point path, the head of the path
     * is stepped toward and dropped once reached, and then the pet follows.
     */
    private void updateWalker() {
        // the canvas may have put the figure somewhere else
        locate();
        // Only moveTo or copyFrom-free targets leave -1 here. moveToward writes the point being
        // walked to, so this branch runs once per target.
        if (pathX == -1 || pathY == -1) {
            // a new target
            path = new Vector();
            addPathPoint((short) targetX, (short) targetY);
            pathX = targetX;
            pathY = targetY;
        }
        if (path != null) {
            int p = point(0);
            boolean moving = moveToward(p >> 16, p & 0xFFFF);
            if (!moving) {
                // Dropping the reached head makes the next point the goal. An emptied path becomes
                // null, which ends the walk until moveTo is called again.
                path.removeElementAt(0);
                if (path.size() == 0) {
                    path = null;
                }
            }
            setAnimation(moving ? Player.walkFrames : Player.standFrames);
        }
        if (pet != null) {
            int[] t = trailPosition();
            int dx = t[0] - pet.x;
            int dy = t[1] - pet.y;
            // Within half a screen width, the pet walks after its spot; farther off, it jumps
            // there. Squared distances avoid a square root. Example on a 240 px screen: far is
            // 120, and a gap of 100 by 80 gives 16400, which is more than 14400, so the pet jumps.
            int far = BattleCanvas.screenWidth / 2;
            if (dx * dx + dy * dy > far * far) {
                pet.x = t[0];
                pet.y = t[1];
                pet.direction = direction;
            } else {
                pet.setAnimation(pet.moveToward(t[0], t[1]) ? Player.walkFrames : Player.standFrames);
            }
            // The pet's animation is stepped in the same frame as its owner's.
            pet.animate();
        }
    }

    /** Advances the animation one frame and picks the sheet frame. */
    private void animate() {
        // The animation advances on every second call, so at one update per frame each step shows
        // for two frames. animFrame only grows and is wrapped by the cycle length: a 4-entry cycle
        // at animFrame 5 shows entry 1.
        if (++animTick >= 2) {
            animTick = 0;
            animFrame++;
        }
        byte[] cycle = animation[direction];
        frame = cycle[animFrame % cycle.length];
    }

    private int point(int i) {
        // Path points are boxed Integers, as addPathPoint stores them. i must be within the path.
        return ((Integer) path.elementAt(i)).intValue();
    }

    /** Keeps the tile of a monster, player or pet in step with its pixel position. */
    private void locate() {
        // Without a known tile size nothing is changed, so a -1 set by read stays.
        int tw = BattleCanvas.tileWidth;
        int th = BattleCanvas.tileHeight;
        if (tw <= 0 || th <= 0) {
            return;
        }
        // A monster's x is the left of its cell, while a player or pet is placed by the middle of
        // its one-tile box. Example with 16 px tiles: a player at x 30 has its middle at 38 and
        // stands on column 2, and a monster cell at x 32 is also column 2.
        if (kind == 0) {
            tileX = x / tw;
        } else {
            tileX = (x + width() / 2) / tw;
        }
        tileY = y / th;
    }

    /** World pixel spot {x, y} of the figure's feet, at the middle of its width. */
    private int[] foot() {
        // An NPC ignores x/y and is placed from its tile. A monster stands on the bottom edge of
        // its cell, moved by the offsets. Example with 16 px tiles, cell (32, 48) and offsets (0,
        // -2): the foot is (40, 62). A player or pet is one tile wide, so its middle is half a
        // tile right of x.
        int tw = BattleCanvas.tileWidth;
        int th = BattleCanvas.tileHeight;
        switch (kind) {
            case 0:
                return new int[]{x + tw / 2 + offsetX, y + th + offsetY};
            case 2:
                return new int[]{tileX * tw + tw / 2, (tileY + 1) * th};
            default:
                return new int[]{x + tw / 2, y};
        }
    }

    /** Width of the figure's box in pixels: one tile, as for the player. */
    public int width() {
        return BattleCanvas.tileWidth;
    }

    /** Draws the figure, and the name of a player. */
    public void paint(Graphics g) {
        // Only players get a name; monsters, NPCs and pets are drawn without one by this overload.
        paint(g, kind == 1);
    }

    /** Draws the figure at its place on the screen, with its name above it when named is set. */
    public void paint(Graphics g, boolean named) {
        // A figure whose sheet has not arrived is not drawn at all.
        if (sprite == null) {
            return;
        }
        int[] f = foot();
        int w = sprite.frameWidth(frame);
        // The frame is centred on the foot spot with its bottom on it, and the camera offset turns
        // world pixels into screen pixels. Example: foot (40, 62), a 24 by 32 frame and camera (0,
        // 10) give left 28 and top 20.
        int left = f[0] - w / 2 - BattleCanvas.cameraX;
        int top = f[1] - sprite.frameHeight(frame) - BattleCanvas.cameraY;
        sprite.drawFrame(g, frame, left, top, Graphics.TOP | Graphics.LEFT);
        if (named && name != null) {
            g.setFont(GameScreen.font);
            // The name is centred over the frame, one pixel above its top.
            BattleCanvas.drawText(g, name, left + w / 2, top - 1, Graphics.BOTTOM | Graphics.HCENTER, NAME_COLOR);
        }
    }

    /**
     * The box that blocks walking, {x, y, w, h} in world pixels: getBounds for a solid figure, an
     * empty box otherwise.
     */
    public int[] bounds() {
        // Only the width and height are zeroed. A non-solid figure still reports its place, but a
        // zero-size box overlaps nothing under an open-edge test like the one in updateMonster.
        int[] b = getBounds();
        if (!solid) {
            b[2] = 0;
            b[3] = 0;
        }
        return b;
    }

    /**
     * A new array {x, y, w, h} in world pixels: the frame's hit box, or without one the lower half
     * of the frame.
     */
    public int[] getBounds() {
        // sprite must be set: unlike paint, this method reads it without a null check. The frame
        // is anchored as paint draws it, centred on the foot and ending at it, but in world pixels
        // with no camera offset.
        int[] f = foot();
        int w = sprite.frameWidth(frame);
        int h = sprite.frameHeight(frame);
        int left = f[0] - w / 2;
        int top = f[1] - h;
        // A hit box is {x, y, w, h} relative to the frame's top-left corner.
        int[] r = sprite.hitBoxes[frame];
        if (r != null) {
            return new int[]{left + r[0], top + r[1], r[2], r[3]};
        }
        // Example: a 24 by 32 frame with no hit box and its foot at (40, 62) gives {28, 46, 24,
        // 16}.
        return new int[]{left, f[1] - h / 2, w, h / 2};
    }
}
