/*
 * Walks into each resource node and follows the prompt it queues through the gathering exchange
 * with the GameServer. walkUpTo places the player three tiles below a node and holds UP until a
 * kind-12 prompt heads BattleCanvas.actionQueue; key -5 then answers it. In the server's request
 * log, packet 95 asks to gather and packet 97 finishes. server.command shows and hides node 0x4001
 * to set up the refused case.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.GameServer;

/**
 * The resource nodes of map 0: ore (0x4001, tile (20, 6), level 1), herbs (0x4002, tile
 * (23, 7), the mini-game) and a tree (0x4003, tile (26, 7), level 3, above a new player's skill).
 */
class GatheringTest {
    private static GameServer server;

    @BeforeAll
    static void login() throws Exception {
        server = GameServer.start(0);
        Emulator.register(server.port(), "miner");
        Emulator.key(-5);
    }

    @AfterAll
    static void stop() {
        Emulator.stop();
        server.stop();
    }

    @Test
    void gatheringRunsToPacket97AndTheNodeHides() {
        // Gathering hides node 0x4001, and test order is not fixed, so the refused case shows it
        // again before walking to it.
        Player p = walkUpTo(20);
        assertEquals("采集资源 采矿？", text(head()));
        int asked = Emulator.count(server, "miner 95");
        Emulator.key(-5);
        // "正在采集......" counts up once the stand-in has said yes to packet 95
        Emulator.waitFor(() -> head() != null && head().kind() == 14 && head().texts[1].endsWith("%"), 3000);
        assertEquals("正在采集......", head().texts[0]);
        // One confirmation sends exactly one packet 95.
        assertEquals(asked + 1, Emulator.count(server, "miner 95"));
        int before = Emulator.count(server, "miner 97");
        // The 7-second wait covers the count-up before packet 97 goes out.
        Emulator.waitFor(() -> Emulator.count(server, "miner 97") == before + 1, 7000);
        // the reward list, and the node no longer stops the player
        Emulator.waitFor(() -> head() != null && head().kind() == 4, 3000);
        Emulator.key(-5);
        WalkTest.hold(-1, 400);
        // A node that still blocked would keep the player below y 128; getting past it shows the
        // tile is free.
        assertTrue(p.posY < 128, "walked on where the node stood");
    }

    @Test
    void aNodeAboveThePlayersSkillSaysSo() {
        walkUpTo(26);
        assertEquals("资源 伐木技能等级不够", text(head()));
        int asked = Emulator.count(server, "miner 95");
        Emulator.key(-5);
        Emulator.pause(300);
        // A refusal by skill queues nothing after the prompt and sends no packet 95.
        assertTrue(BattleCanvas.actionQueue.isEmpty());
        assertEquals(asked, Emulator.count(server, "miner 95"));
    }

    @Test
    void aNodeGatheredMeanwhileIsRefused() {
        server.command("show 0x4001");
        walkUpTo(20);
        // someone else gathers it first: the stand-in hides it and refuses packet 95
        server.command("hide 0x4001");
        int before = Emulator.count(server, "miner 97");
        Emulator.key(-5);
        // values[1] == 1 tells the refusal apart from the count-up, which has the same kind.
        Emulator.waitFor(() -> head() != null && head().kind() == 14 && head().values[1] == 1, 3000);
        assertEquals("资源已被采集", head().texts[0]);
        Emulator.key(-5);
        assertTrue(BattleCanvas.actionQueue.isEmpty());
        assertEquals(before, Emulator.count(server, "miner 97"));
        server.command("show 0x4001");
    }

    @Test
    void theMiniGameNodeEndsWithItsScore() {
        walkUpTo(23);
        assertEquals("采集资源 采药？(需要玩游戏)", text(head()));
        int before = Emulator.count(server, "miner 97");
        Emulator.key(-5);
        // the mini-game (task 30006) shows until FIRE stops its marker
        Emulator.waitFor(() -> GameScreen.miniGameRunning && BattleCanvas.dialog != null, 3000);
        assertEquals(15, head().kind());
        Emulator.key(-5);
        Emulator.waitFor(() -> Emulator.count(server, "miner 97") == before + 1, 3000);
        assertFalse(GameScreen.miniGameRunning);
        // the stand-in's reward (经验) grows with the score sent
        Emulator.waitFor(() -> head() != null && head().kind() == 4, 3000);
        // The first reward row's second value must be 10 plus one per 50 points; for example, a
        // score of 120 gives 12.
        assertEquals(10 + GameScreen.miniGameScore / 50, ((int[]) head().args[0])[1]);
        Emulator.key(-5);
    }

    /** From three tiles below the node in column col, walks up into it; its prompt stays queued. */
    private static Player walkUpTo(int col) {
        // An earlier prompt must clear first, so that the new one is at the queue head.
        Emulator.waitFor(() -> BattleCanvas.actionQueue.isEmpty(), 5000);
        // x is col * 16, the node's column in pixels, and y 160 is tile row 10.
        Player p = WalkTest.place(col * 16, 160);
        // a turn first: a second press of UP within a second would run, past the prompt
        WalkTest.hold(-2, 0);
        WalkTest.access().keyPressed(-1);
        // UP stays held until the prompt appears; settle then lets the step finish before the key
        // is released.
        Emulator.waitFor(() -> head() != null && head().kind() == 12, 3000);
        WalkTest.settle(p);
        WalkTest.access().keyReleased(-1);
        assertEquals(12, head().kind());
        return p;
    }

    private static Message head() {
        // Returns null for an empty queue, so the waits can check head() != null first.
        return BattleCanvas.actionQueue.isEmpty() ? null : (Message) BattleCanvas.actionQueue.elementAt(0);
    }

    private static String text(Message m) {
        StringBuilder s = new StringBuilder();
        // The texts are joined with no separator, the form the expected strings use.
        for (String line : m.texts) {
            s.append(line);
        }
        return s.toString();
    }
}
