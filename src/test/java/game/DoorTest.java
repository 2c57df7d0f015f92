/*
 * Walks the player onto door tiles with key presses on the field and checks, in pixels at 16 per
 * tile, where each door puts them. WalkTest.place sets the start position and WalkTest.access
 * sends held keys. The head of BattleCanvas.actionQueue shows the teleport countdown (kind 13),
 * and a dialog with screenType 2 shows the loading screen. The second test crosses to map 1 and
 * back and counts the save request, packet 55, at the GameServer.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.GameServer;

/**
 * The doors of the stand-in's maps. Map 0 has a door inside the map (tile (2, 4) to (25, 14))
 * and a door to map 1 (tile (28, 11) to (3, 8)); map 1 has a door back (tile (1, 8) to map 0 at
 * (26, 11)).
 */
class DoorTest {
    private static GameServer server;

    @BeforeAll
    static void login() throws Exception {
        server = GameServer.start(0);
        Emulator.register(server.port(), "porter");
        Emulator.key(-5);
    }

    @AfterAll
    static void stop() {
        Emulator.stop();
        server.stop();
    }

    @Test
    void theDoorInsideTheMapTeleportsOnce() {
        assertEquals(0, BattleCanvas.currentMapId);
        // Pixel (32, 100) lies in tile column 2, row 6, two rows below the door at (2, 4).
        Player p = WalkTest.place(32, 100);
        // up onto the door tile, and stand there
        WalkTest.access().keyPressed(-1);
        // UP is held until the queue head is kind 0 or 13, so the player stops on the door tile
        // instead of walking past it.
        Emulator.waitFor(() -> headKind() == 0 || headKind() == 13, 3000);
        WalkTest.access().keyReleased(-1);
        // "传送中" (kind 13) counts down, then the player stands at the door's target
        Emulator.waitFor(() -> headKind() == 13, 3000);
        Emulator.waitFor(() -> p.posX == 25 * 16 && p.posY == 14 * 16, 3000);
        Emulator.waitFor(() -> BattleCanvas.actionQueue.isEmpty(), 3000);
        // After the queue empties, the pause and the asserts show that the player was not moved
        // again, so the door fired only once.
        Emulator.pause(500);
        assertEquals(25 * 16, p.posX);
        assertEquals(14 * 16, p.posY);
        assertEquals(0, BattleCanvas.currentMapId);
    }

    @Test
    void theDoorToMap1AndTheDoorBack() {
        Player p = WalkTest.place(410, 192);
        // The count before the walk lets the later greater-than check prove a new save request.
        int saved = Emulator.count(server, "porter 55");
        WalkTest.access().keyPressed(-4);
        // packet 55 saves the spot, the loading screen shows, then map 1 is up
        Emulator.waitFor(() -> BattleCanvas.dialog != null && BattleCanvas.dialog.screenType == 2, 3000);
        WalkTest.access().keyReleased(-4);
        Emulator.waitFor(() -> BattleCanvas.currentMapId == 1 && BattleCanvas.dialog == null, 10000);
        assertTrue(Emulator.count(server, "porter 55") > saved);
        assertEquals(3 * 16, p.posX);
        assertEquals(8 * 16, p.posY);

        // on map 1: left to the wall, then down onto the door back
        WalkTest.access().keyPressed(-3);
        // settle lets the walk left come to rest against the wall before the key is released and
        // DOWN is pressed.
        WalkTest.settle(p);
        WalkTest.access().keyReleased(-3);
        WalkTest.access().keyPressed(-2);
        Emulator.waitFor(() -> BattleCanvas.currentMapId == 0 && BattleCanvas.dialog == null, 10000);
        WalkTest.access().keyReleased(-2);
        // Tile (26, 11) is pixel (416, 176).
        assertEquals(26 * 16, p.posX);
        assertEquals(11 * 16, p.posY);
    }

    private static int headKind() {
        // -1 stands for an empty queue.
        return BattleCanvas.actionQueue.isEmpty() ? -1 : ((Message) BattleCanvas.actionQueue.elementAt(0)).kind();
    }
}
