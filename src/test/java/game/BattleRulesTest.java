/*
 * Calls the canvas' private arrangeTurns by reflection on units built in each test, then reads the
 * private roundSteps list it fills. Each step is an int[] holding the side in field 0 and the
 * unit's slot in field 1. Units go in as three-slot arrays, with null for an empty slot. Tests
 * that borrow the shared canvas, its player or its lock masks restore them in finally, so later
 * tests start from the same state.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules the local battle rests on, run through the canvas' own round (arrangeTurns and
 * Resources) on units made here: the turn order, defending, capturing, the outcome and the
 * command locks. The game runs on its title screen meanwhile, out of any battle.
 */
class BattleRulesTest {

    @BeforeAll
    static void start() {
        Emulator.start();
    }

    @AfterAll
    static void stop() {
        Emulator.stop();
    }

    @Test
    void unitsActFastestFirst() {
        Player ally = new Player(null, (short) 0, (short) 0);
        Npc[] enemies = {enemy(20), enemy(5), enemy(15)};
        ally.stats[Cell.SPEED] = 10;
        ally.setAction(-1);
        ally.applyAction(enemies[0], 0, 2);

        Vector steps = round(new Cell[] {ally, null, null}, enemies, new Cell[3], new Cell[3]);
        List<String> actors = new ArrayList<>();
        for (Object o : steps) {
            int[] s = (int[]) o;
            actors.add(s[0] + "/" + s[1]);
        }
        // Speeds 20, 15, 10 and 5 give enemy 0, then enemy 2, then the ally, then enemy 1.
        assertEquals(List.of("1/0", "1/2", "0/0", "1/1"), actors);
    }

    @Test
    void aDefenderTakesHalfTheHitsAfterItsTurn() {
        Player ally = new Player(null, (short) 0, (short) 0);
        ally.stats[Cell.SPEED] = 1;
        Pet pet = new Pet();
        tough(pet);
        // Speed 30 against the foe's 10 makes the pet act first, so its defence is up before the
        // foe strikes.
        pet.stats[Cell.SPEED] = 30;
        Npc foe = enemy(10);
        foe.stats[Cell.ATTACK] = 40;
        // an unhurt hit takes 36 to 44 (54 to 66 critical); a defender's is halved
        for (int defend = 0; defend < 2; defend++) {
            int hits = 0;
            for (int n = 0; n < 10; n++) {
                ally.setAction(-4);
                pet.setAction(defend == 1 ? -4 : -1);
                pet.applyAction(foe, 0, 2);
                foe.setAction(-1);
                foe.applyAction(pet, 0, 2);
                for (Object o : round(new Cell[] {ally, null, null}, new Npc[] {foe, null, null},
                        new Cell[] {pet, null, null}, new Cell[3])) {
                    int[] s = (int[]) o;
                    if (s[0] == 1 && s[9] == 0) {
                        // 33 is half of the top critical hit of 66, so a halved hit never passes
                        // it, while an unhalved hit is at least 36.
                        assertTrue(defend == 1 ? s[14] <= 33 : s[14] >= 36, "hit " + s[14]);
                        hits++;
                    }
                }
                // Healing after each round keeps ten rounds of hits from bringing the pet down.
                pet.hp = 1000;
            }
            // At least one hit must have been checked, or the asserts above would have passed on
            // nothing.
            assertTrue(hits > 0);
        }
    }

    @Test
    void aCaptureTakesTheLastEnemyIntoThePetsAndEndsTheBattle() {
        Player ally = BattleCanvas.player;
        Vector pets = ally.pets;
        // The shared player gets an empty pet list, so one capture must make the size exactly 1;
        // finally hands back the old list and level.
        ally.pets = new Vector();
        try {
            ally.level = 50;
            Npc foe = enemy(1);
            foe.name = "\u91ce\u72fc";
            // Zero attack keeps the foe from hurting the player while the capture is retried.
            foe.stats[Cell.ATTACK] = 0;
            boolean over = false;
            // Allows up to 20 rounds, since a single capture attempt may fail; arrange returns
            // true once the battle is over.
            for (int n = 0; n < 20 && !over; n++) {
                ally.setAction(-5);
                ally.applyAction(foe, 0, 2);
                over = arrange(new Cell[] {ally, null, null}, new Npc[] {foe, null, null}, new Cell[3], new Cell[3]);
            }
            assertTrue(over);
            assertTrue(foe.isDone());
            assertEquals(1, ally.pets.size());
            assertEquals("\u91ce\u72fc", ((Pet) ally.pets.elementAt(0)).name);
        } finally {
            ally.pets = pets;
            ally.level = 1;
        }
    }

    @Test
    void poisonTakesATwelfthOfTheMaxHpWhenTheRoundEnds() {
        Player ally = new Player(null, (short) 0, (short) 0);
        ally.stats[Cell.MAX_HP] = 120;
        ally.hp = 120;
        ((Cell) ally).state = Cell.STATE_POISON;
        // Both sides take action -4, so no attacks are made and the poison alone changes the hp.
        ally.setAction(-4);
        Npc foe = enemy(1);
        foe.setAction(-4);
        Vector steps = round(new Cell[] {ally, null, null}, new Npc[] {foe, null, null}, new Cell[3], new Cell[3]);
        // 120 / 12 = 10, so the hp drops from 120 to 110, and the round's last step records the
        // loss as -10 in field 12.
        assertEquals(110, ally.hp);
        int[] last = (int[]) steps.lastElement();
        assertEquals(-7, last[4]);
        assertEquals(-10, last[12]);
    }

    @Test
    void theOutcomeIsAWinWhenTheEnemiesAreDownAndALossWhenTheAlliesAre() {
        BattleCanvas canvas = BattleCanvas.instance;
        Player ally = new Player(null, (short) 0, (short) 0);
        Npc foe = enemy(1);
        canvas.allies = new Player[] {ally, null, null};
        canvas.enemies = new Npc[] {foe, null, null};
        try {
            assertEquals(3, canvas.getOutcome());
            foe.hp = 0;
            assertEquals(1, canvas.getOutcome());
            foe.hp = 1;
            ally.hp = 0;
            assertEquals(2, canvas.getOutcome());
            // a captured or fled enemy is out of the fight too
            ally.hp = 1;
            foe.state = Cell.STATE_CAPTURED;
            assertEquals(1, canvas.getOutcome());
        } finally {
            // Puts the shared player back among the allies and clears the enemies, leaving the
            // canvas out of any battle again.
            canvas.allies = new Player[] {BattleCanvas.player, null, null};
            canvas.enemies = null;
        }
    }

    @Test
    void eachLockBitSealsItsCommand() throws Exception {
        Method locked = BattleCanvas.class.getDeclaredMethod("isNodeLocked", int.class);
        locked.setAccessible(true);
        // the player's ring: attack, skill, capture, item, flee; the pet's: attack, skill, defend
        int[][] nodeIds = {{0, 1, 2, 3, 4}, {0, 1, 10}};
        int[][] bits = {{1, 2, 8, 4, 16}, {1, 2, 32}};
        try {
            for (int side = 0; side < 2; side++) {
                BattleTest.setField("commandTurn", side);
                for (int b = 0; b < bits[side].length; b++) {
                    // Only one bit is set at a time on the side whose turn it is, with the other
                    // mask at 0, so only node n == b may report locked. For example, bit 8 on the
                    // player's turn seals node 2, and bit 4 seals node 3.
                    BattleCanvas.playerLockMask = (byte) (side == 0 ? bits[side][b] : 0);
                    BattleCanvas.petLockMask = (byte) (side == 1 ? bits[side][b] : 0);
                    for (int n = 0; n < nodeIds[side].length; n++) {
                        assertEquals(n == b, locked.invoke(null, nodeIds[side][n]), "side " + side + " bit " + bits[side][b]);
                    }
                }
                // -1 sets every bit of both masks, so every node must be locked; 0 then clears
                // them all.
                BattleCanvas.playerLockMask = BattleCanvas.petLockMask = -1;
                for (int n = 0; n < nodeIds[side].length; n++) {
                    assertTrue((Boolean) locked.invoke(null, nodeIds[side][n]));
                }
                BattleCanvas.playerLockMask = BattleCanvas.petLockMask = 0;
                for (int n = 0; n < nodeIds[side].length; n++) {
                    assertFalse((Boolean) locked.invoke(null, nodeIds[side][n]));
                }
            }
        } finally {
            BattleTest.setField("commandTurn", 0);
        }
    }

    // ---- helpers ----

    /** An enemy that nothing beats in a round, with the given speed. */
    private static Npc enemy(int speed) {
        Npc n = new Npc();
        tough(n);
        n.stats[Cell.SPEED] = speed;
        return n;
    }

    /**
     * 1000 hp keeps any unit from going down in a single round; attack 10 and level 1 are the same
     * for all, and the callers set the speed.
     */
    private static void tough(Cell c) {
        c.stats[Cell.MAX_HP] = 1000;
        c.hp = 1000;
        c.stats[Cell.ATTACK] = 10;
        c.stats[Cell.HIT] = 200;
        c.level = 1;
    }

    /** One round of the canvas' local battle: its steps. */
    private static Vector round(Cell[] allies, Cell[] enemies, Cell[] allyPets, Cell[] enemyPets) {
        arrange(allies, enemies, allyPets, enemyPets);
        // Returns the vector that arrangeTurns has just filled with this round's int[] steps.
        return (Vector) BattleTest.get("roundSteps");
    }

    /** One round; true when the battle is over. */
    private static boolean arrange(Cell[] allies, Cell[] enemies, Cell[] allyPets, Cell[] enemyPets) {
        try {
            Method m = BattleCanvas.class.getDeclaredMethod("arrangeTurns", Cell[].class, Cell[].class, Cell[].class,
                    Cell[].class, int.class);
            m.setAccessible(true);
            // Runs on BattleCanvas.instance, the canvas the running game made, so the round uses
            // its state; a reflection failure becomes an AssertionError that fails the test.
            return (Boolean) m.invoke(BattleCanvas.instance, allies, enemies, allyPets, enemyPets, 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
