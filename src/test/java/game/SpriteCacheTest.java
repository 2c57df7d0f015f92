/*
 * Checks that the placeholder sprites of map 0 are fetched from the server once, and then come
 * from the saved cache. A single test registers painter on a cleared record store and walks to
 * where both figures are on screen. It counts the packet 11 requests, logs out to save the cache,
 * restarts, and counts again. npc() reads the canvas's private npcs array by reflection.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.lang.reflect.Field;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.GameServer;

/**
 * The NPC and the monster of map 0 start on placeholder sprites; each asks the stand-in for
 * its own once (11 subtype 4 for the NPC, 3 for the monster), and the reply replaces it and
 * enters the sprite cache. Logging out saves the cache to record store "cache"; after a restart
 * the sprites come from it and no request goes out.
 */
class SpriteCacheTest {
    private static GameServer server;

    @BeforeAll
    static void fresh() throws Exception {
        server = GameServer.start(0);
        // The records are cleared once for the class, so no cache record from an earlier class can
        // feed the sprites.
        Emulator.clearRecords();
    }

    @AfterAll
    static void stop() {
        Emulator.stop();
        server.stop();
    }

    @Test
    void placeholdersAreReplacedOnceAndComeFromTheCacheAfterARestart() throws Exception {
        Emulator.register(server.port(), "painter");
        Emulator.key(-5);
        // the monster walks near tile (7, 6): the player goes where it is on screen
        WalkTest.place(112, 160);
        Emulator.waitFor(() -> npc().sprite != BattleCanvas.defaultSprites[0]
                && BattleCanvas.entities[0].sprite != BattleCanvas.defaultSprites[3], 5000);
        // The extra second lets many more frames draw both figures, so a repeated request would be
        // counted.
        Emulator.pause(1000);
        // the map and one request each, though both were on screen every frame
        assertEquals(3, Emulator.count(server, "painter 11"));
        // Each figure got its own sprite, not one shared reply.
        assertNotSame(npc().sprite, BattleCanvas.entities[0].sprite);

        // log out from the main menu: its last entry, 退出登录
        Emulator.key(-7);
        // Up from the first entry wraps to the last one.
        Emulator.key(-1);
        Emulator.key(-5);
        Emulator.waitFor(() -> BattleCanvas.dialog != null && BattleCanvas.dialog.screenType == 0, 10000);
        assertNotNull(BattleCanvas.readRecord("cache"));

        Emulator.stop();
        Emulator.start();
        // Counted before entering, so the assert below sees only the requests of this second
        // session.
        int before = Emulator.count(server, "painter 11");
        Emulator.key(-5);
        Emulator.waitFor(() -> GameScreen.active && BattleCanvas.dialog == null, 10000);
        // The first FIRE enters from the title; the second clears the zone banner before the walk.
        Emulator.key(-5);
        WalkTest.place(112, 160);
        Emulator.pause(1500);
        assertNotSame(BattleCanvas.defaultSprites[0], npc().sprite);
        assertNotSame(BattleCanvas.defaultSprites[3], BattleCanvas.entities[0].sprite);
        // only the map was asked for
        assertEquals(before + 1, Emulator.count(server, "painter 11"));
    }

    /** The NPC 村长 (the canvas keeps NPCs in its private npcs array). */
    private static Actor npc() {
        try {
            Field f = BattleCanvas.class.getDeclaredField("npcs");
            f.setAccessible(true);
            // Index 0 is the only NPC of map 0.
            return ((Actor[]) f.get(null))[0];
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
