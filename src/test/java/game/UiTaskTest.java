/*
 * Travels to map 1 and opens the NPC's UI task through openTheShop. That helper walks up to the
 * NPC, confirms the type 6 prompt and returns how many packets 11 went out. The emulator is then
 * restarted without clearing records and the task opened again. The first opening must send one
 * request and the second none, so the second script came from the record store.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.GameServer;

/**
 * UI tasks: 杂货商, the NPC of map 1 (tile (10, 6), type 1), opens UI task 7 (杂货店). Its
 * script comes in packet 11 subtype 2, GameScreen shows it until the player closes it, and the
 * record store taskui_data keeps it for the next start, which then sends no request for it.
 */
class UiTaskTest {
    private static GameServer server;

    @BeforeAll
    static void login() throws Exception {
        server = GameServer.start(0);
        Emulator.register(server.port(), "shopper");
        Emulator.key(-5);
    }

    @AfterAll
    static void stop() {
        Emulator.stop();
        server.stop();
    }

    @Test
    void theShopOpensAndItsScriptIsKeptForTheNextStart() {
        BattleCanvas.queueTravel((short) 1, (short) 10, (short) 9, true);
        Emulator.waitFor(() -> BattleCanvas.currentMapId == 1 && BattleCanvas.dialog == null, 10000);
        // the script is asked for (11/2)
        assertEquals(1, openTheShop());
        Emulator.key(-5);
        Emulator.waitFor(() -> BattleCanvas.dialog == null && BattleCanvas.actionQueue.isEmpty(), 2000);
        assertTrue(!GameScreen.uiTaskOpen);

        // the next start (the same record stores): the stored script is used
        Emulator.stop();
        Emulator.start();
        // After the restart, the first key clears what follows login. The wait needs the field
        // active, and map 1 must have survived the restart.
        Emulator.key(-5);
        Emulator.waitFor(() -> GameScreen.active && BattleCanvas.dialog == null, 10000);
        assertEquals(1, BattleCanvas.currentMapId);
        Emulator.key(-5);
        assertEquals(0, openTheShop());
        Emulator.key(-5);
    }

    /**
     * Walks up to 杂货商 from below, confirms the prompt and waits for the task's panel; gives the
     * number of packets 11 sent meanwhile.
     */
    private static int openTheShop() {
        Emulator.waitFor(() -> BattleCanvas.actionQueue.isEmpty(), 5000);
        // x 160 is column 10 at 16 px a tile, and y 144 lies below row 6 (y 96 to 111), so walking
        // up reaches the NPC.
        Player p = WalkTest.place(160, 144);
        WalkTest.access().keyPressed(-1);
        // The up key stays down until the type 6 prompt heads the queue and the player has
        // stopped, and only then is released.
        Emulator.waitFor(() -> headKind() == 6, 3000);
        WalkTest.settle(p);
        WalkTest.access().keyReleased(-1);
        // Counted just before confirming, so the result covers only requests caused by this
        // opening.
        int requests = Emulator.count(server, "shopper 11");
        Emulator.key(-5);
        Emulator.waitFor(() -> BattleCanvas.dialog != null && BattleCanvas.dialog.screenType == 1, 3000);
        assertTrue(GameScreen.uiTaskOpen);
        assertEquals(7, headKind());
        assertEquals("杂货店", BattleCanvas.battleQueue.current.name);
        return Emulator.count(server, "shopper 11") - requests;
    }

    private static int headKind() {
        // -1 marks an empty queue; it never equals the kinds 6 and 7 compared against.
        return BattleCanvas.actionQueue.isEmpty() ? -1 : ((Message) BattleCanvas.actionQueue.elementAt(0)).kind();
    }
}
