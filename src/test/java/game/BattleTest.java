/*
 * Plays whole battles through the emulator against a local test server, logging in once for the
 * class, driving them with key codes and pointer events and reading the canvas' private battle
 * fields by reflection. encounter starts each battle. Every test ends its battle with
 * winByAttacking or flee, followed by leaveResult, which puts the player back off the monster's
 * path so the next encounter starts clean.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.microemu.DisplayAccess;

import stubs.GameServer;

/**
 * The local battle from the field encounter of map 0's monster, fought with the keys and taps
 * a user presses: the ring, the lists, the targets, the round and its end.
 */
class BattleTest {
    /** The monster's encounter rows with the wolf alone (the others never roll). */
    static final short[][] WOLF = {{0, 100}, {1, -1}, {2, -1}};

    private static GameServer server;
    private static Actor monster;

    @BeforeAll
    static void login() throws Exception {
        server = GameServer.start(0);
        Emulator.register(server.port(), "kim");
        // The monster is the canvas' first entity, the same one that encounter uses.
        monster = BattleCanvas.entities[0];
        // back one second after a defeat, not thirty
        monster.respawnDelay = 1;
    }

    @AfterAll
    static void stop() {
        Emulator.stop();
        server.stop();
    }

    @Test
    void aBattleWonByAttackingHidesTheMonsterUntilItComesBack() {
        encounter(WOLF, 1);
        assertEquals("\u91ce\u72fc", BattleCanvas.instance.enemies[0].name);
        assertEquals(null, BattleCanvas.instance.enemies[1]);
        // no command is sealed in a local battle
        assertEquals(0, BattleCanvas.playerLockMask);
        // The server's count of reports before the fight; the win must raise it within three
        // seconds.
        int reports = Emulator.count(server, "kim 34");
        winByAttacking();

        assertEquals(51, BattleCanvas.dialog.screenType);
        Emulator.waitFor(() -> Emulator.count(server, "kim 34") > reports, 3000);
        leaveResult();
        // After leaveResult, the beaten monster stays inactive until its one-second respawn delay
        // runs out, which the last wait checks.
        assertFalse(monster.active);
        // the player walks again
        int x = BattleCanvas.player.posX;
        hold(-4, 400);
        assertNotEquals(x, BattleCanvas.player.posX);
        Emulator.waitFor(() -> monster.active && monster.visible, 5000);
    }

    @Test
    void anItemHealsFromTheBagAndASkillCostsMpOrIsRefused() {
        encounter(WOLF, 1);
        Player player = BattleCanvas.player;
        // the first item of the bag (金疮药), on the player
        player.hp = 20;
        // The count is read first, so the use can be checked as a drop of exactly one.
        int count = ((Item) player.items.elementAt(0)).count;
        Emulator.key('3');
        waitState(9);
        Emulator.key(-5);
        waitState(11);
        Emulator.key(-5);
        waitRound();
        assertTrue(player.hp > 60, "hp " + player.hp);
        assertEquals(count - 1, ((Item) player.items.elementAt(0)).count);

        player.mp = 2;
        Emulator.key('1');
        Emulator.key(-5);
        waitState(13);
        assertEquals("\u9b54\u6cd5\u4e0d\u8db3\uff01", get("battleMessage"));
        Emulator.key(-5);
        waitState(0);
        assertEquals(2, player.mp);

        // the fire ball, on the wolf (the only enemy: no target to choose), which it beats
        player.mp = 40;
        player.stats[Cell.ATTACK] = 200;
        Emulator.key('1');
        Emulator.key(-5);
        waitRound();
        player.stats[Cell.ATTACK] = 12;
        assertEquals(34, player.mp);
        assertTrue(BattleCanvas.instance.enemies[0].isDown());
        leaveResult();
    }

    @Test
    void aTapInAllyTargetingIsUsedUpThereAndNotTakenByTheNextRing() {
        encounter(WOLF, 1);
        Emulator.key('3');
        waitState(9);
        Emulator.key(-5);
        waitState(11);
        // on the ring's attack, where no ally stands; the item goes to the player by key
        tap(((Short) get("centerX")).intValue(), ((Short) get("centerY")).intValue());
        Emulator.key(-5);
        waitRound();
        Cell wolf = BattleCanvas.instance.enemies[0];
        int hp = wolf.hp;
        Emulator.pause(800);
        assertEquals(0, state());
        assertEquals(hp, wolf.hp);
        winByAttacking();
        leaveResult();
    }

    @Test
    void aFlightEndsTheBattleAndLeavesTheMonster() {
        encounter(WOLF, 1);
        int reports = Emulator.count(server, "kim 34");
        flee();
        assertEquals(51, BattleCanvas.dialog.screenType);
        Emulator.waitFor(() -> Emulator.count(server, "kim 34") > reports, 3000);
        leaveResult();
        assertTrue(monster.active);
        assertFalse(BattleCanvas.respawnTimers.containsKey(new Integer(monster.id)));
        // the grace after the battle: the monster that touches the player starts none
        BattleCanvas.player.posX = (short) monster.x;
        BattleCanvas.player.posY = (short) (monster.y + BattleCanvas.tileHeight);
        Emulator.pause(800);
        // battleIndex staying at -1 through 800 ms of contact shows that no battle began.
        assertEquals(-1, BattleCanvas.battleIndex);
        BattleCanvas.player.posX = 240;
        BattleCanvas.player.posY = 192;
    }

    // ---- helpers ----

    /** Steps off the monster, then stands where it walks, and waits for the ring. */
    static void encounter(short[][] table, int level) {
        Actor monster = BattleCanvas.entities[0];
        Emulator.waitFor(() -> monster.active && monster.visible && BattleCanvas.dialog == null, 10000);
        monster.encounterTable = table;
        Player player = BattleCanvas.player;
        player.level = level;
        // The player is first put at (240, 192), away from the monster, so that the monster's
        // state can settle to 0 before the player steps one tile below it and touches it.
        player.posX = 240;
        player.posY = 192;
        Emulator.waitFor(() -> monster.state == 0, 10000);
        player.posX = (short) monster.x;
        player.posY = (short) (monster.y + BattleCanvas.tileHeight);
        Emulator.waitFor(() -> BattleCanvas.battleIndex >= 0, 10000);
        waitState(0);
    }

    /** Strikes the first enemy standing until the battle ends: the result screen. */
    static void winByAttacking() {
        // Attack 200 keeps the loop short; the value goes back to 12 once the result screen is up.
        BattleCanvas.player.stats[Cell.ATTACK] = 200;
        while (BattleCanvas.dialog == null) {
            Emulator.key('5');
            // Only when battleState reads 10 does the loop also press -5 before waiting for the
            // round.
            if (state() == 10) {
                Emulator.key(-5);
            }
            waitRound();
        }
        BattleCanvas.player.stats[Cell.ATTACK] = 12;
    }

    /** '9' until the flight succeeds: the result screen. */
    static void flee() {
        // Each failed flight costs a round, so the loop repeats '9' until a dialog appears.
        while (BattleCanvas.dialog == null) {
            Emulator.key('9');
            waitRound();
        }
    }

    /** FIRE on the result screen: back to the field, away from the monster's path. */
    static void leaveResult() {
        // The position is reset before FIRE, so the player stands off the monster's path when the
        // field resumes.
        BattleCanvas.player.posX = 240;
        BattleCanvas.player.posY = 192;
        Emulator.key(-5);
        Emulator.waitFor(() -> BattleCanvas.dialog == null && BattleCanvas.battleIndex == -1, 3000);
    }

    /** Waits until the round has played: the ring again, or the result screen. */
    static void waitRound() {
        Emulator.waitFor(() -> BattleCanvas.dialog != null || state() == 0, 30000);
    }

    static void waitState(int s) {
        Emulator.waitFor(() -> state() == s, 5000);
    }

    static int state() {
        // battleState is a private byte field; get returns it boxed as a Byte.
        return ((Byte) get("battleState")).intValue();
    }

    static void tap(int x, int y) {
        DisplayAccess access = WalkTest.access();
        access.pointerPressed(x, y);
        Emulator.pause(150);
        access.pointerReleased(x, y);
        Emulator.pause(150);
    }

    static void hold(int code, long millis) {
        DisplayAccess access = WalkTest.access();
        access.keyPressed(code);
        Emulator.pause(millis);
        access.keyReleased(code);
        Emulator.pause(100);
    }

    /** A private field of the canvas (static, or of its instance). */
    static Object get(String name) {
        try {
            Field f = BattleCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            // Field.get ignores its object argument for a static field, so one call serves both
            // static and instance fields.
            return f.get(BattleCanvas.instance);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void setField(String name, Object value) {
        try {
            Field f = BattleCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(BattleCanvas.instance, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
