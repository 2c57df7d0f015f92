/*
 * Logs in as walker once. Each test sets the player's pixel position directly with place and
 * drives the canvas through DisplayAccess key and pointer events. It then waits with settle until
 * the position stops changing before reading it. standStill clears BattleCanvas.running before
 * every test, so a run left from one test does not carry into the next. Collisions are checked
 * against numbers derived from 16 px tiles and the player's 16 x 16 box; the map edge is also
 * checked through findFreeDistance directly. The sync test reads where the server has the player
 * from its players command.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import stubs.GameServer;

/**
 * Walking on map 0 with the arrow keys and by touch: what stops the player (blocked tiles,
 * NPC figures, NPCs, resource nodes, the map edge), running after a double tap, the camera, and
 * the position and time syncs that reach the stand-in.
 */
class WalkTest {
    private static GameServer server;

    @BeforeAll
    static void login() throws Exception {
        server = GameServer.start(0);
        Emulator.register(server.port(), "walker");
        // the zone banner goes
        Emulator.key(-5);
    }

    @AfterAll
    static void stop() {
        Emulator.stop();
        server.stop();
    }

    @BeforeEach
    void standStill() {
        BattleCanvas.running = false;
        Emulator.pause(200);
    }

    @Test
    void arrowKeysWalkTheCameraFollowsAndWaterStops() {
        Player p = place(320, 208);
        hold(-4, 600);
        assertTrue(p.posX > 320, "walked right");
        assertEquals(208, p.posY);
        // The camera stays 120 px left of the player, half the 240 px screen width. After that,
        // more than 128 of the 256 pixels of pond tile (22, 17) must show the water colour.
        assertEquals(p.posX - 120, BattleCanvas.cameraX);
        // the buffered view scrolled with the camera: the pond is where the map has it
        Emulator.waitFor(() -> tilePixels(22, 17, 0x3060C0) > 128, 2000);

        access().keyPressed(-2);
        Emulator.waitFor(() -> p.posY > 216, 2000);
        // Walking down uses index 1 of walkFrames, and releasing must switch to index 1 of
        // standFrames.
        assertSame(Player.walkFrames[1], p.animation);
        // the pond's top row (blocked tiles) stops the feet at its edge
        settle(p);
        // Moving down from 208, the player must stop at y 240, against the pond's blocked top row.
        assertEquals(240, p.posY);
        access().keyReleased(-2);
        Emulator.waitFor(() -> p.animation == Player.standFrames[1], 2000);
    }

    @Test
    void npcFiguresTheNpcAndResourceNodesStopThePlayer() {
        // a tree (npc sheet frame 0, hit box 10 px high at the bottom of the figure)
        Player p = place(192, 380);
        access().keyPressed(-1);
        // settle returns once the position has held still over 250 ms with the key still down, so
        // the y read is where the tree stopped the player.
        settle(p);
        access().keyReleased(-1);
        assertEquals(352, p.posY);
        // the NPC 村长 stands on tile (14, 4)
        place(224, 140);
        access().keyPressed(-1);
        settle(p);
        access().keyReleased(-1);
        // p is still right after the second place, since place moves and returns the same
        // BattleCanvas.player.
        assertEquals(96, p.posY);
        // the ore node on tile (20, 6)
        place(280, 112);
        access().keyPressed(-4);
        settle(p);
        access().keyReleased(-4);
        // Walking right from 280 stops at 304: the node's column 20 starts at x 320, and the 16 px
        // box ends there.
        assertEquals(304, p.posX);
    }

    @Test
    void theMapEdgeStopsThePlayerAtTheEdge() {
        BattleCanvas canvas = BattleCanvas.instance;
        // a box of 16 x 16 on row 12; a running step is 8 px
        assertEquals(4, canvas.findFreeDistance(468, 192, 16, 16, 3, 8, 460, 192));
        assertEquals(4, canvas.findFreeDistance(-4, 192, 16, 16, 2, 8, 4, 192));
        assertEquals(2, canvas.findFreeDistance(320, -6, 16, 16, 0, 8, 320, 2));
        // Going down from 365, 3 px fit, so the map's bottom edge sits at 365 + 3 + 16 = 384.
        assertEquals(3, canvas.findFreeDistance(320, 373, 16, 16, 1, 8, 320, 365));
        // Already flush at 464, none of the step is free.
        assertEquals(0, canvas.findFreeDistance(472, 192, 16, 16, 3, 8, 464, 192));
        // inside the map and away from everything the whole step is free
        assertEquals(8, canvas.findFreeDistance(248, 192, 16, 16, 3, 8, 240, 192));

        // running right along the road ends flush with the edge (from 418 no number of 4 px
        // walking steps and 8 px running steps lands there exactly)
        Player p = place(418, 208);
        access().keyPressed(-4);
        access().keyReleased(-4);
        access().keyPressed(-4);
        // Press, release and press again in the same direction is the double tap. The wait
        // confirms running before the key is held to the edge.
        Emulator.waitFor(() -> BattleCanvas.running, 1000);
        settle(p);
        access().keyReleased(-4);
        // Every spot reachable from 418 in steps of 4 and 8 is 2 more than a multiple of 4. Ending
        // at 464 therefore needs a last step shortened by findFreeDistance.
        assertEquals(464, p.posX);
    }

    @Test
    void keyBitsTheDoubleTapRunsAndAnotherKeyStopsRunning() {
        // no press of the test before counts as a first tap
        Emulator.pause(1000);
        // a press shorter than a frame is still seen by one frame: one step
        Player p = place(240, 208);
        access().keyPressed(-4);
        access().keyReleased(-4);
        Emulator.pause(400);
        // A press and release with no pause between still gives exactly one 4 px step, 240 to 244.
        assertEquals(244, p.posX);

        // the same direction twice within a second runs, in steps of 8
        Emulator.pause(1100);
        // The 1.1 s pause first puts the right-key tap more than a second in the past, so this
        // left tap starts a fresh double tap.
        access().keyPressed(-3);
        access().keyReleased(-3);
        Emulator.pause(300);
        // One tap alone must not run; the second press below, within the second, must start it.
        assertFalse(BattleCanvas.running);
        access().keyPressed(-3);
        Emulator.waitFor(() -> BattleCanvas.running, 1000);
        int x = p.posX;
        Emulator.waitFor(() -> p.posX < x - 16, 2000);
        // Run steps are 8 px, so the distance covered since x was read must be a multiple of 8.
        assertEquals(0, (x - p.posX) % 8);
        access().keyReleased(-3);

        // another key stops running
        Emulator.key(-1);
        // running is checked as soon as Emulator.key returns, with no wait.
        assertFalse(BattleCanvas.running);

        // two presses more than a second apart only walk
        Emulator.key(-4);
        // The right tap before this pause is over a second old when the key goes down again, so
        // this press only walks.
        Emulator.pause(1100);
        access().keyPressed(-4);
        Emulator.pause(300);
        assertFalse(BattleCanvas.running);
        access().keyReleased(-4);
    }

    @Test
    void positionAndTimeSyncReachTheServer() {
        // Waits up to 5 s for walker's packet -79 to reach the server with no input given.
        Emulator.waitFor(() -> server.received().contains("walker -79"), 5000);
        Player p = place(240, 208);
        hold(-4, 1500);
        assertTrue(p.posX > 300);
        // a sync goes out once the player is more than 50 px from the last synced spot
        Emulator.waitFor(() -> syncedX() > 290, 3000);
        // The synced x must pass 290, 50 px beyond 240, yet never exceed the present x, since a
        // sync reports a spot already reached.
        assertTrue(syncedX() <= p.posX);
    }

    /** The x where the stand-in has the player: the "players" line "id walker online map 0 at x,y". */
    private static int syncedX() {
        for (String line : server.command("players").split("\n")) {
            if (line.contains(" walker online map 0 at ")) {
                // Takes the text between " at " and the first comma of the line as x; that is the
                // comma of x,y when no comma comes earlier.
                return Integer.parseInt(line.substring(line.indexOf(" at ") + 4, line.indexOf(',')));
            }
        }
        // -1 when walker is not listed online on map 0, which keeps the > 290 wait failing.
        return -1;
    }

    @Test
    void touchWalksAndTheKeypadPressesKeys() {
        Player p = place(240, 208);
        // The player's screen spot is its map spot minus the camera offset.
        int sx = p.posX - BattleCanvas.cameraX;
        int sy = p.posY - BattleCanvas.cameraY;
        // a press to the right of the figure walks right while the finger is down
        access().pointerPressed(sx + 60, sy + 10);
        Emulator.waitFor(() -> p.posX > 250, 2000);
        // dragged into the left sector it walks left
        access().pointerDragged(sx - 80, sy);
        Emulator.waitFor(() -> p.direction == 2 && p.posX < 240, 2000);
        access().pointerReleased(sx - 80, sy);
        // After release the state must return to 0, and a 300 ms pause must show no further step.
        Emulator.waitFor(() -> p.state == 0, 1000);
        int x = p.posX;
        Emulator.pause(300);
        assertEquals(x, p.posX);

        // the top-left toggle shows the keypad
        access().pointerPressed(10, 10);
        access().pointerReleased(10, 10);
        Emulator.waitFor(() -> BattleCanvas.touchButtonsShown, 1000);
        // its first button is the left soft key: it does not walk as well
        access().pointerPressed(12, 308);
        Emulator.pause(300);
        access().pointerReleased(12, 308);
        Emulator.pause(300);
        assertEquals(x, p.posX);
        assertEquals(208, p.posY);
        // its last button is the right soft key: the main menu
        access().pointerPressed(228, 308);
        access().pointerReleased(228, 308);
        Emulator.waitFor(() -> BattleCanvas.dialog != null && BattleCanvas.dialog.screenType == 3, 2000);
        Emulator.key(-6);
        Emulator.waitFor(() -> BattleCanvas.dialog == null, 2000);
        access().pointerPressed(10, 10);
        access().pointerReleased(10, 10);
        Emulator.waitFor(() -> !BattleCanvas.touchButtonsShown, 1000);
    }

    /** Puts the player at a pixel spot of map 0 (setup) and lets a frame pass. */
    static Player place(int x, int y) {
        Player p = BattleCanvas.player;
        assertNotNull(p);
        // posX and posY are assigned shorts, so x and y are cast.
        p.posX = (short) x;
        p.posY = (short) y;
        // The pause lets the canvas pick up the new spot before the caller reads the position or
        // camera.
        Emulator.pause(200);
        return p;
    }

    /** Waits until the player has not moved for a while (the key held stays down). */
    static void settle(Player p) {
        int last = -1;
        for (int i = 0; i < 50; i++) {
            Emulator.pause(250);
            // Packs x into the high half and y into the low, so one int compare covers both. Two
            // equal samples 250 ms apart end the wait; after 50 samples, about 12.5 s, it fails.
            int now = p.posX << 16 | p.posY;
            if (now == last) {
                return;
            }
            last = now;
        }
        throw new AssertionError("still moving");
    }

    /** Holds a key down for a while, then lets it go. */
    static void hold(int code, long millis) {
        access().keyPressed(code);
        Emulator.pause(millis);
        access().keyReleased(code);
        // The trailing pause lets the release take effect before the caller reads the position.
        Emulator.pause(200);
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(iTimesMIDlet.instance).getDisplayAccess();
    }

    /** How many pixels of the tile (col, row) of the map show the colour on the screen. */
    private static int tilePixels(int col, int row, int rgb) {
        java.awt.image.BufferedImage screen = Emulator.screen();
        int n = 0;
        // Map pixels of the tile become screen pixels by subtracting the camera. Only those inside
        // 240 x 320 are counted, so a tile partly off screen gives fewer than 256.
        for (int y = row * 16; y < row * 16 + 16; y++) {
            for (int x = col * 16; x < col * 16 + 16; x++) {
                int sx = x - BattleCanvas.cameraX;
                int sy = y - BattleCanvas.cameraY;
                if (sx >= 0 && sy >= 0 && sx < 240 && sy < 320 && (screen.getRGB(sx, sy) & 0xFFFFFF) == rgb) {
                    n++;
                }
            }
        }
        return n;
    }
}
