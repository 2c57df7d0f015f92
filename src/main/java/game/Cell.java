/*
 * Holds one battle unit's figures and runs its part of the round playback. The canvas queues
 * effect records with addEffect and calls battleTick each frame, which plays them one at a time
 * through play and animate until each reports done. Effects change only the shown hp, mp and
 * status and the figure's place and pose, while hp and state hold the real values; checkFall joins
 * the two once the shown hp runs out. placeInSlot sets the home spot and resets the playback,
 * paintUnit and paintHud draw from that state, and flush passes the round's waiting steps to the
 * canvas.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A unit of the battle screen and the base of Player, Npc and Pet. It holds the unit's battle
 * figures (hp, mp, stats, state), its place on the battle screen, the action chosen for the
 * round, and the queue of effects that the round playback (canvas states 6 and 7) feeds it.
 * <p>
 * stats: [4] attack, [5] defence, [6] hit, [7] dodge, [8] speed, [15] max HP, [16] max MP; the
 * other entries are kept for the server's figures and are not used by the local rules.
 * <p>
 * state (the low byte of the server's state word): 0 normal, 1 poisoned, 2 asleep, 10 fled,
 * 11 captured, 12 down. status is the state as shown so far by the playback (step -8 and the
 * status argument of the hit effects set it), as shownHp and shownMp are the shown hp and mp.
 * <p>
 * kind is the unit's group: 0 ally, 1 enemy, 3 ally pet, 4 enemy pet (the group codes of the
 * round steps). The battle position posX/posY is the left and bottom edge of the figure.
 * <p>
 * Effects (createEffect(type, args), played one after another by each unit):
 * 2 {target} walk up to the target; 3 walk back home; 100 {Integer n} wait n frames;
 * 0/1 {target, Integer miss, Integer critical, Integer hp, Integer mp, Integer status} strike
 * (0) or cast (1), which then shows on the target: "miss", or the hp and mp lost and the
 * status; 7 {String text, Integer rgb, Integer hp, Integer status[, Integer mpRgb, Integer mp]}
 * a number on this unit, hp and mp added to the shown values (an empty text with 0 is a
 * flinch); 6 {Byte kind, ...} an animation: kind 2 and 105 {target, Integer frame} an effect.p
 * frame over the target, kind 3 {Integer hp, Integer rgb, Integer mp, Integer mpRgb} a heal on
 * this unit, kind 13 {Integer 1 fled / 0 failed} a flight, kind 104 and others a short pose;
 * 9 {target} the target is taken away (captured).
 */
public class Cell {

    /** Battle states (low byte of state). */
    static final int STATE_POISON = 1;
    static final int STATE_SLEEP = 2;
    static final int STATE_FLED = 10;
    static final int STATE_CAPTURED = 11;
    static final int STATE_DOWN = 12;

    /** Indices into stats. */
    static final int ATTACK = 4;
    static final int DEFENCE = 5;
    static final int HIT = 6;
    static final int DODGE = 7;
    static final int SPEED = 8;
    static final int MAX_HP = 15;
    static final int MAX_MP = 16;

    public String name = "";
    public int level = 1;
    /**
     * The real hp and mp. The local end-of-round flush(v, amount) also changes hp and sets
     * STATE_DOWN when it reaches 0.
     */
    public int hp;
    public int mp;
    /** Hp and mp as the playback has shown them so far. */
    public int shownHp;
    public int shownMp;
    /**
     * 17 entries, so that index 16 (MAX_MP) fits.
     */
    public int[] stats = new int[17];
    public int state;
    /** The last nonzero state the server gave. */
    public byte lastState;
    public byte status;
    public int kind;
    /** hp << 16 | mp at the end of the last local round (packet 34). */
    public int packedHpMp;
    /** Local battle counters: enemies beaten, enemies captured, damage dealt, items used. */
    public short[] battleCounters = new short[4];
    /** Skill ids of a pet or an enemy. */
    public short[] skills = new short[0];
    /**
     * May be null: the unit is then drawn as a coloured box and measured as 24 by 32.
     */
    public Sprite sprite;
    /**
     * Cleared when a unit is captured or flees off screen. A hidden unit is not drawn and cannot
     * be chosen (isLocked); resetBattle shows it again.
     */
    public boolean visible = true;
    /**
     * Draws a blinking white frame around the figure; resetBattle clears it.
     */
    public boolean highlighted;

    /** Index within its side, set by the canvas every frame and by arrangeTurns. */
    public int slot;
    /**
     * Written into entries 1 and 3 of the step that flush(v, amount) builds.
     */
    public int order;
    public short posX;
    public short posY;
    /** Sheet frames of the idle cycle, stepped by frameIndex (the canvas steps enemies). */
    public byte[] frames;
    public int frameIndex;
    /** Offsets of the fall animation of an enemy, played by the canvas; fallStep -1 = off. */
    public int[] fallOffsets;
    public int fallOffsetX;
    public int fallStep = -1;
    /** 2: the fall slides to the left. */
    public int fallDir;

    /** The action of this round: 0 none, -1 attack, -2 item, -3 flee, -4 defend, -5 capture, else a skill id. */
    public int actionId;
    /** 1 own side, 2 the other side, 0 no target. */
    public int targetSide;
    public int targetIndex;
    /** The target unit. */
    public Cell targetUnit;
    /** Caption of this unit's steps in the playback ("" for none). */
    public String actionName = "";
    /** Steps that wait for the end of the round (flushed by the canvas). */
    public Vector queue = new Vector();

    /** Playback state: current effect, its frame counter, its phase, a move goal x and the frame drawn. */
    public Object currentEffect;
    public int battleStep;
    public int goalX = -1;
    public int battleTimer;
    public int battleFrame;
    /** True while the walk cycle plays. */
    public boolean animating;

    /**
     * Effect records waiting to play, oldest first. battleTick moves the head into currentEffect.
     */
    private Vector effects = new Vector();
    // Floating texts: {String, int[] {rgb, age}}
    private Vector texts = new Vector();
    /**
     * Home spot set by placeInSlot. Effect 3 walks back here, and resetBattle puts the figure back
     * here.
     */
    private short homeX;
    private short homeY;
    /**
     * Y goal of effect 2, fixed on its first tick like goalX.
     */
    private int goalY;
    /**
     * Sheet frame forced by the effect playing, or -1 for none. In currentFrame it wins over the
     * idle frame.
     */
    private int pose = -1;
    /**
     * Ticks left of the sideways shake. paintUnit moves the figure 2 px right or left by its
     * parity.
     */
    private int shake;
    /**
     * Frame of BattleCanvas.effectSprite drawn over the unit while overlayTime runs, or -1 for
     * none.
     */
    private int overlayFrame = -1;
    private int overlayTime;
    /**
     * Item chosen for this unit this round; takeUsedItem hands it out once.
     */
    private Item usedItem;
    /**
     * Per-round counters, cleared by flush and by resetBattle.
     */
    int sleepRounds;
    int actions;
    int skillUses;

    // ---- effects ----

    /** Builds an effect record for addEffect. */
    public static Object[] createEffect(byte type, Object[] args) {
        // The type is boxed as a Byte and read back with & 0xff, so any byte value works. The args
        // array is stored as given.
        return new Object[]{new Byte(type), args};
    }

    public void addEffect(Object effect) {
        // A null record is dropped, so the playback never meets one.
        if (effect != null) {
            effects.addElement(effect);
        }
    }

    public boolean isIdle() {
        // True only when nothing is playing and nothing is waiting.
        return currentEffect == null && effects.isEmpty();
    }

    /** Shows a floating text over this unit at once. */
    public void showText(String text, int rgb) {
        // Texts that come in quick succession are staggered. A new one starts at a negative age
        // when the last is younger than 6, and paintHud skips negative ages. Example: if the last
        // text has age 2, the new one starts at -4, appears 4 ticks later and stays 6 ticks
        // behind.
        int age = 0;
        if (!texts.isEmpty()) {
            int last = ((int[]) ((Object[]) texts.lastElement())[1])[1];
            if (last < 6) {
                age = last - 6;
            }
        }
        texts.addElement(new Object[]{text, new int[]{rgb, age}});
    }

    /** Stops the walk cycle; the figure keeps its frame. */
    public void stopAnimation() {
        animating = false;
        pose = -1;
    }

    /** One playback frame: ages texts and plays the current effect. */
    void battleTick() {
        // Each tick ages a text by one, and a text is dropped when it passes 14, after 15 ticks
        // with ages 0 to 14. Counting down keeps the indices valid while removing.
        for (int i = texts.size() - 1; i >= 0; i--) {
            int[] t = (int[]) ((Object[]) texts.elementAt(i))[1];
            if (++t[1] > 14) {
                texts.removeElementAt(i);
            }
        }
        if (shake > 0) {
            shake--;
        }
        if (overlayTime > 0) {
            overlayTime--;
        } else {
            // overlayTime counts down first and the frame is cleared on the tick after it reaches
            // 0, so overlay(f, 5) shows for six ticks.
            overlayFrame = -1;
        }
        if (currentEffect == null) {
            if (effects.isEmpty()) {
                return;
            }
            // A new effect starts with a zero timer and no move goal, and the effect types read
            // these on their first tick.
            currentEffect = effects.elementAt(0);
            effects.removeElementAt(0);
            battleStep = 0;
            battleTimer = 0;
            goalX = -1;
        }
        Object[] e = (Object[]) currentEffect;
        boolean done;
        // An effect whose args do not fit its type (wrong class or too short) throws here and is
        // taken as finished, so the queue keeps moving.
        try {
            done = play(((Byte) e[0]).byteValue() & 0xff, (Object[]) e[1]);
        } catch (RuntimeException ex) {
            done = true;
        }
        // The timer counts up after play, so play sees 0 on an effect's first tick.
        battleTimer++;
        if (done) {
            // A finished effect releases the forced pose and stops the walk cycle.
            currentEffect = null;
            pose = -1;
            animating = false;
        }
    }

    private static int num(Object[] a, int i) {
        // Missing, short or non-Integer args read as 0, so trailing values may be left out.
        return a != null && i < a.length && a[i] instanceof Integer ? ((Integer) a[i]).intValue() : 0;
    }

    private boolean play(int type, Object[] a) {
        switch (type) {
            case 2: {
                Cell t = (Cell) a[0];
                // The goal is fixed on the first tick, 4 px past the target's near edge on this
                // unit's side. Example: a 24 px target at x 40 approached from x 200 gives 40 + 24
                // + 4 = 68.
                if (battleTimer == 0) {
                    if (t == null) {
                        return true;
                    }
                    goalX = t.posX < posX ? t.posX + t.widthOf(0) + 4 : t.posX - widthOf(0) - 4;
                    goalY = t.posY;
                }
                return moveTo(goalX, goalY);
            }
            case 3:
                return moveTo(homeX, homeY);
            case 100:
                // Example: {Integer 6} finishes on the seventh tick, when battleTimer has reached
                // 6.
                return battleTimer >= num(a, 0);
            case 0:
            case 1: {
                Cell t = (Cell) a[0];
                // A strike cycles through steps 1 to 3 of its facing row, while a cast holds step
                // 2.
                pose = type == 0 ? frameOf(facing(), 1 + battleTimer % 3) : frameOf(facing(), 2);
                // A cast flashes effect frame 0 on the target on its second tick.
                if (type == 1 && battleTimer == 1 && t != null) {
                    t.overlay(0, 5);
                }
                // The hit lands on tick 2 of a strike or tick 3 of a cast. The effect ends at tick
                // 5 or 7, which leaves the numbers time to show before the next effect starts.
                if (battleTimer == (type == 0 ? 2 : 3) && t != null) {
                    t.takeHit(num(a, 1) == 1, num(a, 2) == 1, num(a, 3), num(a, 4), num(a, 5));
                }
                return battleTimer >= (type == 0 ? 5 : 7);
            }
            case 7:
                if (battleTimer == 0) {
                    String text = a[0] == null ? "" : a[0].toString();
                    int d = num(a, 2);
                    // An empty text with no hp change only shakes the unit. No hp number is shown
                    // for a change of 0.
                    if (d == 0 && text.length() == 0) {
                        shake = 4;
                    }
                    // Arg 2 is the hp change and arg 5 the mp change, and both go into the shown
                    // values. The mp number is shown without its sign.
                    addShown(d, num(a, 5));
                    if (d != 0) {
                        showText(text, num(a, 1));
                    }
                    if (num(a, 5) != 0) {
                        showText(String.valueOf(Math.abs(num(a, 5))), num(a, 4));
                    }
                    // Only a positive status replaces the shown one; 0 keeps it.
                    if (num(a, 3) > 0) {
                        status = (byte) num(a, 3);
                    }
                    checkFall();
                }
                return battleTimer >= 2;
            case 6:
                return animate(((Byte) a[0]).byteValue() & 0xff, a);
            case 9: {
                Cell t = (Cell) a[0];
                if (t == null) {
                    return true;
                }
                // The target shakes every tick until tick 6, when it is hidden.
                t.shake = 2;
                if (battleTimer >= 6) {
                    t.visible = false;
                    return true;
                }
                return false;
            }
            default:
                return true;
        }
    }

    private boolean animate(int kind, Object[] a) {
        switch (kind) {
            case 2:
            case 105: {
                Cell t = (Cell) a[1];
                // The overlay frame comes from arg 2 and shows on the target, while this unit
                // holds its cast pose for six ticks.
                if (battleTimer == 0 && t != null) {
                    t.overlay(num(a, 2), 5);
                }
                pose = frameOf(facing(), 2);
                return battleTimer >= 5;
            }
            case 3:
                if (battleTimer == 0) {
                    int h = num(a, 1);
                    int m = num(a, 3);
                    addShown(h, m);
                    if (h != 0) {
                        showText(String.valueOf(h), num(a, 2));
                    }
                    if (m != 0) {
                        // Without arg 4, the mp number is drawn in colour 255, which is blue as
                        // 0xRRGGBB.
                        showText(String.valueOf(m), a.length > 4 ? num(a, 4) : 255);
                    }
                }
                return battleTimer >= 3;
            case 13:
                // A failed flight shows a fixed text and ends after five ticks, leaving the unit
                // in place.
                if (num(a, 1) != 1) {
                    if (battleTimer == 0) {
                        showText("\u5931\u8d25", 0xffffff);
                    }
                    return battleTimer >= 4;
                }
                // Runs off the screen on its own side.
                if (battleTimer == 0) {
                    // Enemies, facing right, leave past the right edge, and allies leave past the
                    // left edge. The goal is 8 px beyond the edge, so the figure is wholly off
                    // screen before it is hidden.
                    goalX = facing() == 2 ? BattleCanvas.screenWidth + 8 : -widthOf(0) - 8;
                }
                if (moveTo(goalX, posY)) {
                    visible = false;
                    return true;
                }
                return false;
            default:
                pose = frameOf(facing(), 2);
                return battleTimer >= 4;
        }
    }

    /**
     * Shown hp is capped only at the top: it may go below 0, which checkFall and the drawing take
     * as gone. Shown mp stays in 0 to max. A max of 0 means no cap.
     */
    private void addShown(int h, int m) {
        shownHp += h;
        if (stats[MAX_HP] > 0 && shownHp > stats[MAX_HP]) {
            shownHp = stats[MAX_HP];
        }
        shownMp += m;
        if (shownMp < 0) {
            shownMp = 0;
        }
        if (stats[MAX_MP] > 0 && shownMp > stats[MAX_MP]) {
            shownMp = stats[MAX_MP];
        }
    }

    /** Walks 16 px a frame toward (x, y); true once there. */
    private boolean moveTo(int x, int y) {
        // Each axis moves at most 16 px a tick, so a goal 40 px away takes three ticks: 16, 16 and
        // 8. The walk step changes every two ticks, and the row follows the horizontal direction,
        // or the battle facing when there is no horizontal move.
        animating = true;
        int dx = x - posX;
        int dy = y - posY;
        posX += dx > 16 ? 16 : (dx < -16 ? -16 : dx);
        posY += dy > 16 ? 16 : (dy < -16 ? -16 : dy);
        pose = frameOf(dx > 0 ? 3 : (dx < 0 ? 2 : facing()), (battleTimer >> 1) % 4);
        return posX == x && posY == y;
    }

    private void overlay(int frame, int time) {
        overlayFrame = frame;
        overlayTime = time;
    }

    private void takeHit(boolean miss, boolean critical, int hpLost, int mpLost, int newStatus) {
        // A miss changes nothing but the text.
        if (miss) {
            showText("miss", 255);
            return;
        }
        shake = 4;
        addShown(-hpLost, -mpLost);
        if (hpLost != 0) {
            // Critical hits show in red and normal hits in yellow.
            showText(String.valueOf(hpLost), critical ? 0xff0000 : 0xffff00);
        }
        if (mpLost != 0) {
            showText(String.valueOf(mpLost), 255);
        }
        if (newStatus > 0) {
            status = (byte) newStatus;
        }
        checkFall();
    }

    /** Starts the fall once the shown hp is gone and the unit is really down. */
    void checkFall() {
        // The fall needs both conditions: the shown hp must be gone, and the real hp or state must
        // say down. A shown hp of 0 on a unit whose real hp is left does not fell it. Clearing
        // status removes the poison or sleep tag.
        if (shownHp <= 0 && isDown()) {
            shownHp = 0;
            status = 0;
        }
    }

    // ---- actions ----

    public void setAction(int action) {
        // Choosing a new action clears the caption of the old one.
        actionId = action;
        actionName = "";
    }

    /** Aims the action at target, which stands at index idx of side mode (1 own, 2 other). */
    public void applyAction(Cell target, int idx, int mode) {
        targetSide = mode;
        targetIndex = idx;
        targetUnit = target;
        // kind tells the round packet whether the target is a pet of the player's side (3) or
        // of the other side (4).
        if (target instanceof Pet && mode != 0) {
            // Example: an enemy (kind 1) aiming at its own side (mode 1) marks the pet 4, and an
            // ally aiming at the other side (mode 2) also marks it 4. An ally aiming at its own
            // side marks it 3.
            boolean actorAlly = kind == 0 || kind == 3;
            target.kind = (mode == 1) == actorAlly ? 3 : 4;
        }
    }

    /** Remembers the item that the player uses on this unit this round. */
    public void useItem(Item item) {
        usedItem = item;
    }

    Item takeUsedItem() {
        // Hands the item out once; a second call returns null.
        Item item = usedItem;
        usedItem = null;
        return item;
    }

    public boolean canAct() {
        // A sleeping unit is still in the fight but cannot act.
        return !isDone() && state != STATE_SLEEP;
    }

    public boolean isReady() {
        return canAct();
    }

    public boolean isDown() {
        // An hp of 0 or less counts as down whatever the state says.
        return hp <= 0 || state == STATE_DOWN;
    }

    public boolean isDead() {
        return hp <= 0;
    }

    /** Out of the fight: down, fled or captured. */
    public boolean isDone() {
        return isDown() || state == STATE_FLED || state == STATE_CAPTURED;
    }

    /** Cannot be chosen as a target. */
    public boolean isLocked() {
        // A downed unit that is still visible can be chosen; only fled, captured or hidden units
        // cannot.
        return state == STATE_FLED || state == STATE_CAPTURED || !visible;
    }

    public boolean isDefeated() {
        return isDone();
    }

    public int priority() {
        return stats[SPEED];
    }

    public boolean isFlying() {
        return false;
    }

    /** Actions taken this round. */
    public int actionCount() {
        return actions;
    }

    /** Skills used this round. */
    public int skillCount() {
        return skillUses;
    }

    /** Ends the round for this unit: its waiting steps go to v; its action is done. */
    public void flush(Vector v) {
        // The waiting steps are copied into v in order and then dropped here, so each step reaches
        // the canvas once.
        for (int i = 0; i < queue.size(); i++) {
            v.addElement(queue.elementAt(i));
        }
        queue.removeAllElements();
        actions = 0;
        skillUses = 0;
        actionId = 0;
        // hp goes into the high 16 bits and mp into the low 16. mp is masked so that a negative
        // value cannot spill into the hp half. Example: hp 120 and mp 30 give 0x0078001E.
        packedHpMp = hp << 16 | mp & 0xffff;
    }

    /** Like flush(v), after an hp change of amount at the end of the round. */
    public void flush(Vector v, int amount) {
        // A unit already out of the fight gets no change and no step.
        if (amount != 0 && !isDone()) {
            hp += amount;
            // Healing is capped at max hp. An hp of 0 or less is set to 0, and the unit goes down.
            if (hp > stats[MAX_HP]) {
                hp = stats[MAX_HP];
            }
            if (hp <= 0) {
                hp = 0;
                state = STATE_DOWN;
            }
            // Builds a 16-int round step for the hp change. This unit's group and order fill
            // entries 0 to 3, and the amount goes into entry 12.
            int[] s = new int[16];
            s[0] = s[2] = Resources.groupOf(this);
            s[1] = s[3] = order;
            s[4] = -7;
            s[5] = 11;
            s[6] = s[7] = 1;
            s[12] = amount;
            v.addElement(s);
        }
        // The hp step is added before flush(v) copies the waiting steps, so it comes first in v.
        flush(v);
    }

    // ---- layout and drawing ----

    /** Battle facing: enemies look right (3), allies left (2). */
    int facing() {
        return kind == 1 || kind == 4 ? 3 : 2;
    }

    /**
     * Example: facing left (2) at step 1 is sheet frame 9.
     */
    static int frameOf(int dir, int step) {
        return dir * 4 + step;
    }

    /** Places the unit in battle slot 1..3 of its side (2 = centre) and shows its figures. */
    public void placeInSlot(byte slotNo) {
        int w = BattleCanvas.screenWidth;
        int h = BattleCanvas.screenHeight;
        // Slot numbers out of range fall back: below 1 to the centre slot 2, and above 3 to 3.
        int s = slotNo < 1 ? 2 : (slotNo > 3 ? 3 : slotNo);
        // Higher slot numbers sit lower on screen. Example on a 320 px high screen: slot 1 has its
        // bottom at 108, slot 2 at 147 and slot 3 at 185.
        int bottom = h * (22 + 12 * s) / 100;
        int x;
        // The outer slots are moved 16 px toward the middle. Enemies line up near the left edge
        // and allies near the right, each with its pets placed toward the other side.
        int side = s == 2 ? 0 : 16;
        if (kind == 1) {
            x = w / 10 + side;
        } else if (kind == 4) {
            x = w / 10 + 40 + side;
        } else if (kind == 3) {
            x = w - w / 10 - 64 - side;
        } else {
            x = w - w / 10 - 24 - side;
        }
        homeX = posX = (short) x;
        homeY = posY = (short) bottom;
        // resetBattle runs after home is set, because it moves the figure back to home.
        resetBattle();
        // The shown values start equal to the real ones, so the bars begin at the actual hp and
        // mp.
        shownHp = hp;
        shownMp = mp;
    }

    /** Drops everything the playback left on this unit. */
    void resetBattle() {
        // Clears every trace of the playback and the round's choice, then puts the figure back
        // home.
        effects.removeAllElements();
        texts.removeAllElements();
        queue.removeAllElements();
        currentEffect = null;
        battleTimer = 0;
        battleStep = 0;
        goalX = -1;
        pose = -1;
        shake = 0;
        overlayFrame = -1;
        fallStep = -1;
        fallOffsets = null;
        fallOffsetX = 0;
        animating = false;
        highlighted = false;
        visible = true;
        status = 0;
        actionId = 0;
        targetUnit = null;
        targetSide = 0;
        actionName = "";
        usedItem = null;
        actions = 0;
        skillUses = 0;
        sleepRounds = 0;
        // A downed unit stays down across the reset; any other state, such as poison, sleep, fled
        // or captured, is cleared.
        if (state != STATE_DOWN) {
            state = 0;
        }
        posX = homeX;
        posY = homeY;
    }

    public int widthOf(int frame) {
        // Falls back to 24 by 32 when there is no sheet or the sheet throws for the frame, so the
        // layout still works.
        try {
            if (sprite != null) {
                return sprite.frameWidth(frame);
            }
        } catch (RuntimeException e) {
        }
        return 24;
    }

    public int heightOf(int frame) {
        try {
            if (sprite != null) {
                return sprite.frameHeight(frame);
            }
        } catch (RuntimeException e) {
        }
        return 32;
    }

    public short getFrameWidth(int frame) {
        return (short) widthOf(frame);
    }

    public short getHeight(int frame) {
        return (short) heightOf(frame);
    }

    public void setFrame(int index) {
        frameIndex = index;
        // An index outside frames leaves battleFrame as it was.
        if (frames != null && index >= 0 && index < frames.length) {
            battleFrame = frames[index];
        }
    }

    /** The frame the battle figure shows now. */
    private int currentFrame() {
        // Order of choice: a fallen unit shows frame 4 (row 1, step 0) whatever else is going on;
        // otherwise a forced pose; otherwise the idle cycle; otherwise the standing frame of its
        // facing.
        if (shownHp <= 0 && isDown()) {
            return frameOf(1, 0);
        }
        if (pose >= 0) {
            return pose;
        }
        if (frames != null) {
            return battleFrame;
        }
        return frameOf(facing(), 0);
    }

    public void paint(Graphics g) {
        paintUnit(g, 0, 0);
    }

    /** Draws the battle figure, moved by (dx, dy). */
    void paintUnit(Graphics g, int dx, int dy) {
        if (!visible) {
            return;
        }
        // The shake adds +2 or -2 px by the parity of the ticks left, and fallOffsetX shifts the
        // figure during the fall.
        int x = posX + dx + fallOffsetX + (shake > 0 ? (shake % 2 == 0 ? 2 : -2) : 0);
        int y = posY + dy;
        int w = widthOf(0);
        int h = heightOf(0);
        boolean drawn = false;
        if (sprite != null) {
            try {
                // posX/posY is the bottom-left corner, so the frame is anchored BOTTOM | LEFT.
                sprite.drawFrame(g, currentFrame(), x, y, Graphics.BOTTOM | Graphics.LEFT);
                drawn = true;
            } catch (RuntimeException e) {
            }
        }
        if (!drawn) {
            // Without a usable sheet the unit is drawn as a box, reddish for enemies and bluish
            // for allies.
            g.setColor(kind == 1 || kind == 4 ? 0xc04040 : 0x4060c0);
            g.fillRect(x, y - h, w, h);
        }
        // The highlight blinks three ticks on and three ticks off.
        if (highlighted && BattleCanvas.animTick / 3 % 2 == 0) {
            g.setColor(0xffffff);
            g.drawRect(x - 2, y - h - 2, w + 3, h + 3);
        }
        if (overlayFrame >= 0 && BattleCanvas.effectSprite != null) {
            try {
                // The effect frame is centred on the figure's box.
                BattleCanvas.effectSprite.drawFrame(g, overlayFrame, x + w / 2, y - h / 2,
                        Graphics.HCENTER | Graphics.VCENTER);
            } catch (RuntimeException e) {
            }
        }
    }

    /** Name, hp and mp bars, status and floating texts above the figure. */
    public void paintHud(Graphics g) {
        Font f = GameScreen.font != null ? GameScreen.font : Font.getDefaultFont();
        g.setFont(f);
        int w = widthOf(0);
        int cx = posX + fallOffsetX + w / 2;
        int top = posY - heightOf(0);
        // The bars and name are hidden for a hidden unit and for a fallen one, but floating texts
        // are still drawn.
        if (visible && !(shownHp <= 0 && isDown())) {
            // A max of 0 is taken as 1, so the bar width never divides by zero.
            int maxHp = stats[MAX_HP] > 0 ? stats[MAX_HP] : 1;
            int maxMp = stats[MAX_MP] > 0 ? stats[MAX_MP] : 1;
            // The 30 by 6 panel is centred over the figure. The hp bar fills its first two rows,
            // and the mp bar fills two rows below that after a one-row gap.
            int bx = cx - 15;
            g.setColor(0x202020);
            g.fillRect(bx, top - 7, 30, 6);
            g.setColor(0xe03030);
            g.fillRect(bx, top - 7, clampBar(shownHp, maxHp), 2);
            g.setColor(0x3060f0);
            g.fillRect(bx, top - 4, clampBar(shownMp, maxMp), 2);
            String label = name == null ? "" : name;
            // Poison and sleep add a short tag to the name.
            if (status == STATE_POISON) {
                label = label + "(\u6bd2)";
            } else if (status == STATE_SLEEP) {
                label = label + "(\u7761)";
            }
            BattleCanvas.drawText(g, label, cx, top - 8 - f.getHeight(), Graphics.TOP | Graphics.HCENTER, 0xffffff);
        }
        for (int i = 0; i < texts.size(); i++) {
            Object[] t = (Object[]) texts.elementAt(i);
            int[] c = (int[]) t[1];
            // Texts that are still waiting (negative age, see showText) are not drawn. Shown texts
            // rise 2 px for each tick of age.
            if (c[1] >= 0) {
                BattleCanvas.drawOutlinedText(g, (String) t[0], cx, top - f.getHeight() - c[1] * 2,
                        Graphics.TOP | Graphics.HCENTER, c[0], 0);
            }
        }
    }

    private static int clampBar(int value, int max) {
        // Example: 45 of 120 hp gives 45 * 30 / 120 = 11 px, and anything at or above max gives
        // the full 30 px.
        if (value <= 0) {
            return 0;
        }
        return value >= max ? 30 : value * 30 / max;
    }
}
