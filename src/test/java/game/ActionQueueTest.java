/*
 * Drives the running game through an emulator against a local test server, logging in once for the
 * whole class, and reads or writes the canvas' static action queue directly. The first test fills
 * the queue by hand while holding its lock. The second walks the player with held keys and watches
 * what the field queues.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.GameServer;

/**
 * The field's message queue (BattleCanvas.actionQueue) that NPC talk and gathering rest on: a newer message
 * removes the queued ones of lower priority, one encounter (kind 5) at a time, a prompt queued
 * once as the player walks into reach, and dropped when he walks away.
 */
class ActionQueueTest {
    private static GameServer server;

    @BeforeAll
    static void login() throws Exception {
        server = GameServer.start(0);
        Emulator.register(server.port(), "queuer");
        Emulator.key(-5);
    }

    @AfterAll
    static void stop() {
        Emulator.stop();
        server.stop();
    }

    @Test
    void aNewerMessageRemovesAllQueuedOfLowerPriorityAndOneEncounterWaits() {
        // Both tests first wait for an empty queue, so messages left by login or by the other test
        // don't change the counts.
        Emulator.waitFor(() -> BattleCanvas.actionQueue.isEmpty(), 5000);
        // the frame loop runs the queue's head: it waits while the queue is held here
        synchronized (BattleCanvas.actionQueue) {
            BattleCanvas.enqueueTask(new Message(5, 1, 0));
            // The second encounter is refused while one is already waiting, so the size stays 1.
            BattleCanvas.enqueueTask(new Message(5, 1, 0));
            assertEquals(1, BattleCanvas.actionQueue.size());
            BattleCanvas.enqueueTask(new Message(2, 1, 0));
            // a toast, priority 3
            BattleCanvas.showMessage("x", (byte) 1);
            assertEquals(1, BattleCanvas.actionQueue.size());
            Message toast = (Message) BattleCanvas.actionQueue.elementAt(0);
            assertEquals(2, toast.kind());
            assertEquals(3, toast.getPriority());
            // Removed before the lock is released, so the next test starts from an empty queue.
            BattleCanvas.removeTask(toast);
        }
    }

    @Test
    void aPromptIsQueuedOnceInReachAndDroppedWhenThePlayerWalksAway() {
        Emulator.waitFor(() -> BattleCanvas.actionQueue.isEmpty(), 5000);
        // 7 px below 村长's box (tile (14, 4), its bottom at y 80), walking up into his reach
        Player p = WalkTest.place(224, 103);
        WalkTest.hold(-1, 300);
        Emulator.waitFor(() -> !BattleCanvas.actionQueue.isEmpty(), 2000);
        // Another half second in reach still leaves one prompt, so the prompt is not queued again
        // on every frame.
        Emulator.pause(500);
        assertEquals(1, BattleCanvas.actionQueue.size());
        assertEquals(6, ((Message) BattleCanvas.actionQueue.elementAt(0)).kind());
        WalkTest.hold(-2, 300);
        assertTrue(p.posY > 100);
        assertTrue(BattleCanvas.actionQueue.isEmpty());
    }
}
