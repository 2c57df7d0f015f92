/*
 * Holds the skill and item tables and runs the rounds of a local battle for the canvas. For each
 * unit, ensureAction fills in a missing choice, startTurn applies poison and sleep, and
 * carryOutAction resolves the action into int[16] steps appended to the caller's Vector. The four
 * static round arrays are shared state that groupOf reads to code each step's groups, so they must
 * be set for the round before any of these calls. Damage, kills, captures and item uses are
 * tallied into the player's battleCounters through count.
 */
package game;

import java.util.Vector;

/**
 * The skills and items of the battle, and the rules of a local battle (battleIndex 0), which
 * the canvas's arrangeTurns runs one round at a time. An instance is one skill record (get);
 * skillLevel is the skill's level within its line, which the canvas keeps as the level chosen.
 * <p>
 * A round writes steps, int[16] each, that canvas states 6 and 7 play (a server battle sends
 * the same layout): [0] actor group, [1] actor index, [2] target group, [3] target index
 * (groups 0 allies, 1 enemies, 3 ally pets, 4 enemy pets); [4] action (-1 attack, -2 item,
 * -3 flee, -5 capture, -7 a number on the actor, -8 the actor's shown status becomes [10],
 * > 0 a skill id); [5] effect kind (0 strike, 1 cast, 2 capture, 3 heal on the target, 11
 * none, 13 flight); [6] 0 = walk up first, [7] 0 = walk back after; [9] 1 = missed (kind 2:
 * failed; kind 13: 1 = fled); [10] status set by the hit (kind 2: 15 = captured); [11] 1 =
 * red number; [12] hp change of a -7 number; [13] mp change of a -7 number; [14] hp lost
 * (kinds 0, 1) or healed (kind 3); [15] mp lost or healed.
 * <p>
 * Rules: a strike hits with 90 + (hit - dodge) / 2 percent (40..98) and takes attack * power
 * / 100 - defence / 2 (90..110 %, at least 1, 1.5 times on a 10 % critical, halved while the
 * target defends); skills never miss and cost mp; poison takes 1/12 of the max hp at the
 * end of each round; sleep skips two turns and ends on a hit; flight succeeds with 40 + 10
 * per round percent; a capture succeeds with 30 + 5 per level below the player + up to 50 for
 * lost hp percent (10..90) while player.pets has room.
 */
public class Resources {

    /** Allies, enemies, ally pets and enemy pets of the round being run. */
    public static Cell[] roundAllies;
    public static Cell[] roundEnemies;
    public static Cell[] roundAllyPets;
    public static Cell[] roundEnemyPets;

    /** The skill's level within its line. */
    public int skillLevel;
    /**
     * id is kept as given even when no row matches; cost, target and effect then stay 0, so such a
     * record reads as a free DAMAGE skill aimed at an enemy.
     */
    private int id;
    private String name;
    private int cost;
    private int target;
    private int effect;
    private int power;

    /**
     * Effect codes kept in column 4 of SKILLS; cast treats every code other than HEAL, POISON and
     * SLEEP as plain damage.
     */
    private static final int DAMAGE = 0;
    private static final int HEAL = 1;
    private static final int POISON = 2;
    private static final int SLEEP = 3;

    /**
     * {id, level, mp cost, target (0 enemy, 1 ally, 2 any ally, 3 the owner, 9 none), effect,
     * power (percent of attack for damage, hp for heals)}. Lines: 101-103 fire ball, 111-113
     * heal, 121-122 poison mist, 131 sleep (player); 201 bite, 211 guard the owner (pets).
     */
    private static final int[][] SKILLS = {
        {101, 1, 6, 0, DAMAGE, 140}, {102, 2, 9, 0, DAMAGE, 170}, {103, 3, 12, 0, DAMAGE, 200},
        {111, 1, 8, 1, HEAL, 60}, {112, 2, 11, 1, HEAL, 100}, {113, 3, 14, 1, HEAL, 150},
        {121, 1, 7, 0, POISON, 80}, {122, 2, 10, 0, POISON, 100},
        {131, 1, 10, 0, SLEEP, 0},
        {201, 1, 4, 0, DAMAGE, 150}, {211, 1, 6, 3, HEAL, 80},
    };
    /**
     * Parallel to SKILLS by row, so a row added to one must go in at the same index in the other;
     * the rows of one line share a name.
     */
    private static final String[] SKILL_NAMES = {
        "\u706b\u7403\u672f", "\u706b\u7403\u672f", "\u706b\u7403\u672f",
        "\u6cbb\u7597\u672f", "\u6cbb\u7597\u672f", "\u6cbb\u7597\u672f",
        "\u6bd2\u96fe", "\u6bd2\u96fe",
        "\u50ac\u7720\u672f",
        "\u6495\u54ac", "\u62a4\u4e3b",
    };

    /** {item id, hp restored, mp restored}. */
    private static final int[][] ITEMS = {{1, 80, 0}, {2, 0, 40}, {3, 200, 100}};
    /**
     * Parallel to ITEMS by row, looked up by the index where the item id matched.
     */
    private static final String[] ITEM_NAMES = {"\u91d1\u75ae\u836f", "\u56de\u7075\u6563", "\u5927\u8fd8\u4e39"};

    /**
     * Linear search by id that returns the row index or -1, letting callers tell unknown ids from
     * known ones, which get alone cannot show.
     */
    private static int find(int skillId) {
        for (int i = 0; i < SKILLS.length; i++) {
            if (SKILLS[i][0] == skillId) {
                return i;
            }
        }
        return -1;
    }

    /** The record of a skill; an unknown id gives a level 1 strike without cost. */
    public static Resources get(int skillId) {
        Resources r = new Resources();
        int i = find(skillId);
        r.id = skillId;
        if (i < 0) {
            r.skillLevel = 1;
            // The name joins a fixed prefix with the id, so different unknown ids still show apart
            // in lists.
            r.name = "\u6280\u80fd" + skillId;
            r.power = 100;
            return r;
        }
        r.skillLevel = SKILLS[i][1];
        r.cost = SKILLS[i][2];
        r.target = SKILLS[i][3];
        r.effect = SKILLS[i][4];
        r.power = SKILLS[i][5];
        r.name = SKILL_NAMES[i];
        return r;
    }

    /** The skill rows of a new character: fire ball and heal, level 1 of each. */
    static short[][] starterSkills() {
        // The skill id is the last of the five values in each row; 101 and 111 are the level 1
        // rows of fire ball and heal in SKILLS.
        return new short[][]{{0, 1, 1, 0, 101}, {1, 1, 1, 0, 111}};
    }

    /** Style 0: the skill's name (a caption); 1: a list line with level and mp cost. */
    public static String describe(Cell owner, int skillId, byte style, boolean isPlayer) {
        Resources r = get(skillId);
        if (style == 0) {
            return r.name;
        }
        // Example: skill 112 gives its name, then for a player its level 2, then its mp cost 11; a
        // pet's line leaves the level out.
        return r.name + (isPlayer ? " " + r.skillLevel + "\u7ea7" : "") + " \u8017\u9b54" + r.cost;
    }

    static String itemName(int itemId) {
        for (int i = 0; i < ITEMS.length; i++) {
            if (ITEMS[i][0] == itemId) {
                return ITEM_NAMES[i];
            }
        }
        // An id missing from ITEMS still gets a name, built from a fixed prefix and the number.
        return "\u7269\u54c1" + itemId;
    }

    /**
     * Checks an action: [0] 1 = it cannot be done, [1] mp cost, [2] mp missing, [3] target
     * (0 an enemy, 1 an ally, 2 any ally, 3 the owner, 9 none).
     */
    public static int[] checkAction(Cell actor, int action) {
        // All four slots start at 0, so a plain action reports no cost and nothing missing.
        int[] r = new int[4];
        // A null actor, or one that cannot act, gets only the refusal flag and target 0.
        if (actor == null || !actor.canAct()) {
            r[0] = 1;
            return r;
        }
        switch (action) {
            case -1:
            case -5:
                r[3] = 0;
                break;
            case -2:
                r[3] = 1;
                break;
            // Flight (-3) and defence (-4) need no target.
            case -3:
            case -4:
                r[3] = 9;
                break;
            default:
                // A positive id not in SKILLS is refused here, unlike get, which would make a
                // record for it.
                if (find(action) < 0) {
                    r[0] = 1;
                    break;
                }
                Resources s = get(action);
                r[1] = s.cost;
                // Too little mp does not set the refusal flag; the caller sees the shortfall in
                // [2], e.g. cost 12 against 5 mp gives 7.
                if (s.cost > actor.mp) {
                    r[2] = s.cost - actor.mp;
                }
                r[3] = s.target;
                break;
        }
        return r;
    }

    // ---- the round ----

    /** Group code of a unit in the round's sides. */
    static int groupOf(Cell c) {
        // Checks allies, enemies, ally pets and enemy pets in that order; a unit in none of the
        // round arrays falls back to its own kind field.
        if (contains(roundAllies, c)) {
            return 0;
        }
        if (contains(roundEnemies, c)) {
            return 1;
        }
        if (contains(roundAllyPets, c)) {
            return 3;
        }
        if (contains(roundEnemyPets, c)) {
            return 4;
        }
        return c.kind;
    }

    private static boolean contains(Cell[] side, Cell c) {
        if (side != null) {
            for (int i = 0; i < side.length; i++) {
                if (side[i] == c) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null slots are skipped, so an all-null side counts as done; a null array itself would throw.
     */
    private static boolean allDone(Cell[] side) {
        for (int i = 0; i < side.length; i++) {
            if (side[i] != null && !side[i].isDone()) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when either side has nobody standing; the turn methods return it so the caller can stop
     * the round.
     */
    private static boolean over(Cell[] own, Cell[] foe) {
        return allDone(own) || allDone(foe);
    }

    /**
     * Starts a step with both walk flags at 1 (no walking) and every outcome field at 0; strike
     * and capture clear [6] and [7] when the actor must walk up and back.
     */
    private static int[] step(Cell actor, Cell target, int action, int kind) {
        int[] s = new int[16];
        s[0] = groupOf(actor);
        s[1] = actor.order;
        s[2] = groupOf(target);
        s[3] = target.order;
        s[4] = action;
        s[5] = kind;
        s[6] = 1;
        s[7] = 1;
        return s;
    }

    /**
     * A self-targeted step with action -8 and effect kind 11 that carries the status the unit now
     * shows.
     */
    private static int[] statusStep(Cell c, int status) {
        int[] s = step(c, c, -8, 11);
        s[10] = status;
        return s;
    }

    /**
     * A percent roll in 0..99, so roll() < p succeeds p times in 100.
     */
    private static int roll() {
        return BattleCanvas.randomRange(0, 99);
    }

    /** The actor's target on the other side if it still stands, else a random standing foe. */
    private static Cell pickFoe(Cell u, Cell[] foe, Cell[] foePets) {
        Cell t = u.targetUnit;
        // The kept target counts only while it stands, is not locked and sits in this actor's foe
        // arrays; anything else is replaced.
        if (t != null && !t.isDone() && !t.isLocked() && (contains(foe, t) || contains(foePets, t))) {
            return t;
        }
        // Candidates are gathered from foes first, then foe pets, and one is picked with equal
        // chance among all of them.
        Vector c = new Vector();
        for (int k = 0; k < 2; k++) {
            Cell[] side = k == 0 ? foe : foePets;
            for (int i = 0; side != null && i < side.length; i++) {
                if (side[i] != null && !side[i].isDone() && !side[i].isLocked()) {
                    c.addElement(side[i]);
                }
            }
        }
        if (c.isEmpty()) {
            return null;
        }
        return (Cell) c.elementAt(BattleCanvas.randomRange(0, c.size() - 1));
    }

    /** The standing ally (or pet) with the lowest share of its hp. */
    private static Cell weakest(Cell[] own, Cell[] ownPets) {
        Cell best = null;
        for (int k = 0; k < 2; k++) {
            Cell[] side = k == 0 ? own : ownPets;
            for (int i = 0; side != null && i < side.length; i++) {
                Cell c = side[i];
                // Compares whole percentages with max hp floored at 1 against division by zero;
                // e.g. 30 of 120 gives 25 and beats 40 of 100 at 40, and on a tie the earlier unit
                // stays.
                if (c != null && !c.isDone() && (best == null
                        || c.hp * 100 / Math.max(1, c.stats[Cell.MAX_HP]) < best.hp * 100 / Math.max(1, best.stats[Cell.MAX_HP]))) {
                    best = c;
                }
            }
        }
        return best;
    }

    /**
     * Makes sure u has an action and a target: a unit without one (an enemy, or a pet that
     * was not commanded) picks one; a target that has fallen is replaced. True when u has no
     * foe left, i.e. the battle is over.
     */
    public static boolean ensureAction(Cell u, Cell[] own, Cell[] foe, Cell[] ownPets, Cell[] foePets) {
        if (u.isDone()) {
            return false;
        }
        // actionId 0 means nothing chosen; a unit that cannot act gets -4, which carryOutAction
        // passes over.
        if (u.actionId == 0) {
            if (!u.canAct()) {
                u.setAction(-4);
            } else {
                plan(u, own, foe, ownPets, foePets);
            }
        } else if (u.targetSide == 2) {
            Cell t = pickFoe(u, foe, foePets);
            if (t != null) {
                u.applyAction(t, t.order, 2);
            }
        }
        // Only the foe side is checked here; a side of u's own that has fallen is reported by
        // startTurn and carryOutAction.
        return allDone(foe);
    }

    /** The choice of a unit that nobody commands: now and then a skill it can pay for, else a strike. */
    private static void plan(Cell u, Cell[] own, Cell[] foe, Cell[] ownPets, Cell[] foePets) {
        Cell t = pickFoe(u, foe, foePets);
        if (t == null) {
            return;
        }
        // A 35 percent roll tries one random skill of u; an unknown id or one u cannot pay for
        // falls through to a plain strike.
        if (u.skills != null && u.skills.length > 0 && roll() < 35) {
            int i = find(u.skills[BattleCanvas.randomRange(0, u.skills.length - 1)]);
            if (i >= 0 && SKILLS[i][2] <= u.mp) {
                u.setAction(SKILLS[i][0]);
                // Column 3 picks the target: 0 the chosen foe, 9 none, and 1, 2 or 3 an ally; 3
                // prefers the unit at u's own order in own, and otherwise, like 1 and 2, the
                // weakest ally or pet.
                int type = SKILLS[i][3];
                if (type == 0) {
                    u.applyAction(t, t.order, 2);
                } else if (type == 9) {
                    u.applyAction(null, 0, 0);
                } else {
                    Cell a = type == 3 && own[u.order] != null && !own[u.order].isDone() ? own[u.order] : weakest(own, ownPets);
                    u.applyAction(a, a.order, 1);
                }
                return;
            }
        }
        // The fallback strike aims at the foe already picked, with target side 2.
        u.setAction(-1);
        u.applyAction(t, t.order, 2);
    }

    /**
     * The start of u's turn: poison is registered to take its hp when the round ends, sleep
     * counts down (a sleeping unit does nothing this round). True when a side has nobody
     * standing.
     */
    public static boolean startTurn(Cell u, int index, Cell[] own, Cell[] foe, Cell[] ownPets, Cell[] foePets, Vector v) {
        if (u.isDone()) {
            return false;
        }
        // Poison is only registered here, so a poisoned unit still acts this turn.
        if (u.state == Cell.STATE_POISON) {
            // the poison's damage is dealt when the round ends (Cell.flush(Vector, int))
            BattleCanvas.registerHpChange(u, -Math.max(1, u.stats[Cell.MAX_HP] / 12), true);
        } else if (u.state == Cell.STATE_SLEEP) {
            // Setting -4 makes carryOutAction skip the unit; with sleepRounds 2 from strike, the
            // unit sleeps through two starts of turn and wakes on the second, when a status step
            // resets what it shows.
            u.actionId = -4;
            if (--u.sleepRounds <= 0) {
                u.state = 0;
                v.addElement(statusStep(u, 0));
            }
        }
        return over(own, foe);
    }

    /**
     * Carries out u's action of the round and writes its steps. True when the battle ends now:
     * u fled, or a side has nobody standing.
     */
    public static boolean carryOutAction(Cell u, Cell[] own, Cell[] foe, Cell[] ownPets, Cell[] foePets, Vector v, int round) {
        if (u.isDone()) {
            return false;
        }
        int action = u.actionId;
        // 0 is an action never chosen and -4 is defence or a skipped turn; neither writes a step.
        if (action == 0 || action == -4) {
            // A defender keeps -4 until the round ends (flush), so the hits after its turn are halved.
            return over(own, foe);
        }
        // The action is cleared before it runs, so the next round starts with no choice, and
        // actions counts every attempt, failed flights included.
        u.actionId = 0;
        u.actions++;
        Player player = BattleCanvas.player;
        switch (action) {
            case -1: {
                // The stored target is used only as far as pickFoe keeps it.
                Cell t = pickFoe(u, foe, foePets);
                if (t != null) {
                    strike(u, t, v, -1, 0, 100, 0);
                }
                break;
            }
            case -2: {
                Cell t = u.targetUnit;
                // An item aimed at a fallen or absent unit goes to the actor itself.
                if (t == null || t.isDone()) {
                    t = u;
                }
                Item item = t.takeUsedItem();
                // With no item there is no step and no counter change.
                if (item == null) {
                    break;
                }
                int hpGain = 0;
                int mpGain = 0;
                // An item id missing from ITEMS restores nothing but still writes a heal step with
                // zeros.
                for (int i = 0; i < ITEMS.length; i++) {
                    if (ITEMS[i][0] == item.id) {
                        hpGain = ITEMS[i][1];
                        mpGain = ITEMS[i][2];
                    }
                }
                u.actionName = item.label(false, -1);
                heal(u, t, v, -2, hpGain, mpGain);
                if (u instanceof Player) {
                    Item used = new Item(item.type);
                    used.id = item.id;
                    used.count = -1;
                    ((Player) u).addItem(used);
                }
                // Counter 3 tallies items used in battle.
                count(3, 1);
                break;
            }
            case -3: {
                // Round 1 gives 50 percent and round 5 gives 90; later rounds stay at 90.
                int chance = 40 + 10 * round;
                boolean fled = roll() < (chance > 90 ? 90 : chance);
                int[] s = step(u, u, -3, 13);
                s[9] = fled ? 1 : 0;
                v.addElement(s);
                if (fled) {
                    // STATE_FLED with an immediate true ends the battle without the over check.
                    u.state = Cell.STATE_FLED;
                    return true;
                }
                break;
            }
            case -5: {
                Cell t = pickFoe(u, foe, foePets);
                if (t != null) {
                    capture(u, t, v, player);
                }
                break;
            }
            default:
                // Any other action id goes to cast, which turns an unknown id into a plain strike.
                cast(u, action, own, foe, ownPets, foePets, v);
                break;
        }
        return over(own, foe);
    }

    private static void cast(Cell u, int action, Cell[] own, Cell[] foe, Cell[] ownPets, Cell[] foePets, Vector v) {
        Resources r = get(action);
        // find is needed because get returns a record for any id.
        if (find(action) < 0 || u.mp < r.cost) {
            // Cannot pay for it: a plain strike instead.
            Cell t = pickFoe(u, foe, foePets);
            if (t != null) {
                strike(u, t, v, -1, 0, 100, 0);
            }
            return;
        }
        u.skillUses++;
        // A skill costing 0 writes no mp step.
        if (r.cost > 0) {
            u.mp -= r.cost;
            int[] s = step(u, u, -7, 11);
            s[13] = -r.cost;
            v.addElement(s);
        }
        if (r.effect == HEAL) {
            Cell t = u.targetUnit;
            // A heal aimed at a foe, a fallen unit or nobody lands on the caster.
            if (t == null || t.isDone() || !(contains(own, t) || contains(ownPets, t))) {
                t = u;
            }
            heal(u, t, v, action, r.power, 0);
            return;
        }
        // Other skills ignore the stored target except where pickFoe keeps it as a standing foe.
        Cell t = pickFoe(u, foe, foePets);
        if (t == null) {
            return;
        }
        if (r.effect == POISON) {
            strike(u, t, v, action, 1, r.power, Cell.STATE_POISON);
        } else if (r.effect == SLEEP) {
            // Sleep passes power 0, so it deals no damage and only sets the state.
            strike(u, t, v, action, 1, 0, Cell.STATE_SLEEP);
        } else {
            strike(u, t, v, action, 1, r.power, 0);
        }
    }

    /** A strike (kind 0, walks up and back, may miss) or a cast (kind 1). */
    private static void strike(Cell u, Cell t, Vector v, int action, int kind, int power, int newState) {
        int[] s = step(u, t, action, kind);
        if (kind == 0) {
            s[6] = 0;
            s[7] = 0;
            // E.g. hit 30 against dodge 50 gives 90 - 10 = 80 percent; a sleeping target is never
            // missed.
            int chance = 90 + (u.stats[Cell.HIT] - t.stats[Cell.DODGE]) / 2;
            chance = chance < 40 ? 40 : (chance > 98 ? 98 : chance);
            if (t.state != Cell.STATE_SLEEP && roll() >= chance) {
                s[9] = 1;
                v.addElement(s);
                return;
            }
        }
        boolean woke = false;
        if (power > 0) {
            // E.g. attack 100, power 140, defence 40: 140 - 20 = 120, then 108 to 132 by the
            // spread on the next line.
            int d = u.stats[Cell.ATTACK] * power / 100 - t.stats[Cell.DEFENCE] / 2;
            // Integer division throughout, so small damage can come out 0; it is lifted to 1 next.
            d = d * (90 + BattleCanvas.randomRange(0, 20)) / 100;
            if (d < 1) {
                d = 1;
            }
            // The critical comes after that floor, so a 1 stays 1 because 3 / 2 rounds down.
            if (roll() < 10) {
                d = d * 3 / 2;
                s[11] = 1;
            }
            // (d + 1) / 2 rounds up, so a defended hit of 1 still does 1.
            if (t.actionId == -4) {
                d = (d + 1) / 2;
            }
            s[14] = d;
            // woke notes a hit on a sleeper; it becomes a status step only if the target survives
            // and no new state replaces the sleep.
            woke = t.state == Cell.STATE_SLEEP;
            hurt(u, t, d);
        }
        // A new state goes only on a target still standing; sleepRounds is also set to 2 for
        // poison, where startTurn does not read it.
        if (newState != 0 && !t.isDone()) {
            t.state = newState;
            t.sleepRounds = 2;
            s[10] = newState;
            woke = false;
        } else if (woke && !t.isDone()) {
            t.state = 0;
        } else {
            woke = false;
        }
        v.addElement(s);
        if (woke) {
            v.addElement(statusStep(t, 0));
        }
    }

    private static void hurt(Cell u, Cell t, int d) {
        t.hp -= d;
        // Damage and kills count only when the attacker is on the allies or ally pets side; hp is
        // floored at 0 and a unit at 0 becomes STATE_DOWN.
        boolean allySide = groupOf(u) == 0 || groupOf(u) == 3;
        if (allySide) {
            count(2, d);
        }
        if (t.hp <= 0) {
            t.hp = 0;
            t.state = Cell.STATE_DOWN;
            if (allySide) {
                count(0, 1);
            }
        }
    }

    private static void heal(Cell u, Cell t, Vector v, int action, int hpGain, int mpGain) {
        // Gains are clipped to the room left, so the step shows what was really restored; e.g.
        // heal 100 at 450 of 500 hp restores 50.
        int h = Math.min(hpGain, Math.max(0, t.stats[Cell.MAX_HP] - t.hp));
        int m = Math.min(mpGain, Math.max(0, t.stats[Cell.MAX_MP] - t.mp));
        t.hp += h;
        t.mp += m;
        int[] s = step(u, t, action, 3);
        s[14] = h;
        s[15] = m;
        v.addElement(s);
    }

    private static void capture(Cell u, Cell t, Vector v, Player player) {
        int maxHp = Math.max(1, t.stats[Cell.MAX_HP]);
        // E.g. level 10 against level 8 at 40 of 100 hp: 30 + 10 + 30 = 70; sleep adds 20 before
        // the clamp.
        int chance = 30 + (u.level - t.level) * 5 + 50 * (maxHp - t.hp) / maxHp;
        if (t.state == Cell.STATE_SLEEP) {
            chance += 20;
        }
        chance = chance < 10 ? 10 : (chance > 90 ? 90 : chance);
        // No player or a full pet list fails the capture without rolling.
        boolean caught = player != null && player.pets.size() < player.maxPets && roll() < chance;
        int[] s = step(u, t, -5, 2);
        s[6] = 0;
        s[7] = 0;
        s[9] = caught ? 0 : 1;
        // 15 marks a capture; a failure writes 7 with [9] set.
        s[10] = caught ? 15 : 7;
        v.addElement(s);
        if (caught) {
            t.state = Cell.STATE_CAPTURED;
            // The captured unit is wrapped in a new Pet and appended to player.pets.
            player.pets.addElement(new Pet(t));
            count(1, 1);
        }
    }

    /** Adds to the player's battle counter i (segments). */
    private static void count(int i, int n) {
        Player p = BattleCanvas.player;
        if (p != null) {
            // By the calls above, counter 0 holds kills, 1 captures, 2 damage dealt and 3 items
            // used; each is a short clamped at 32767.
            int c = p.battleCounters[i] + n;
            p.battleCounters[i] = (short) (c > 32767 ? 32767 : c);
        }
    }
}
