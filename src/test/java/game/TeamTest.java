/*
 * Drives a team through GameServer text commands. join places the player, starts the server's bot
 * and has it invite the player, then answers with key '1'. After that, BattleCanvas's team fields
 * show the bot, id 9999, as leader and the player in role 1. The tests then read and rewrite
 * BattleCanvas state directly, moving the player or changing values of the Message at the head of
 * actionQueue, to reach timeouts without waiting them out. They count the player's packets 41 and
 * 44 in what the server received. Tests that call join stop the bot at their end, so the next join
 * starts it afresh.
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
 * The team. The stand-in's bot invites the player (kind 23); accepted, the roster (packet
 * 42) makes the bot the leader and the player a follower who walks after it; the tab (the left
 * soft key) switches between acting alone and following (packet 44); an invitation left
 * unanswered is refused.
 */
class TeamTest {
    private static GameServer server;

    @BeforeAll
    static void login() throws Exception {
        server = GameServer.start(0);
        Emulator.register(server.port(), "member");
        // The same -5 press WalkTest uses after registering to clear the zone banner.
        Emulator.key(-5);
    }

    @AfterAll
    static void stop() {
        Emulator.stop();
        server.stop();
    }

    @Test
    void anAcceptedInvitationMakesThePlayerFollowTheLeaderUntilItActsAlone() {
        Player player = join();
        assertEquals(9999, BattleCanvas.teamLeaderId);
        assertFalse(BattleCanvas.isTeamLeader);
        assertEquals(1, BattleCanvas.teamRole);
        Actor leader = (Actor) BattleCanvas.teamMembers.elementAt(0);
        assertEquals(9999, leader.id);

        // the follower walks to the leader's trail as the bot walks its road (row 12)
        Emulator.waitFor(() -> near(player, leader), 8000);
        // too far behind, it jumps there at once
        player.posY += 200;
        // A 200 px drop puts the player far behind. The 300 ms allowed is much shorter than the 8
        // s walk above could need, so passing shows the jump.
        Emulator.waitFor(() -> near(player, leader), 300);

        // the tab: acting alone, the player stays where it is while the leader walks on
        Emulator.key(-6);
        Emulator.waitFor(() -> BattleCanvas.teamRole == 0, 3000);
        // The pause lets a step already under way end before x and y are taken, so the compare
        // sees only movement made while acting alone.
        Emulator.pause(300);
        int x = player.posX;
        int y = player.posY;
        Emulator.pause(1500);
        assertEquals(x, player.posX);
        assertEquals(y, player.posY);
        Emulator.key(-6);
        Emulator.waitFor(() -> BattleCanvas.teamRole == 1, 3000);

        // the leader goes: the team ends
        server.command("bot stop");
        // Stopping the bot removes the leader; the client must clear both inTeam and its member
        // list.
        Emulator.waitFor(() -> !BattleCanvas.inTeam && BattleCanvas.teamMembers.isEmpty(), 3000);
    }

    @Test
    void aFollowerWhoseRelocationGoesUnansweredLeavesTheTeam() {
        join();
        BattleCanvas.queueRelocation(4000, BattleCanvas.currentMapId, 3, 3, "");
        // queueRelocation must put a type 37 Message at the head of the queue. Its values[4] is
        // then set to 2 by hand rather than waiting for two unanswered packets 44.
        Emulator.waitFor(() -> head() != null && head().type() == 37, 2000);
        // its two requests to act alone (packet 44) have had no answer
        head().values[4] = 2;
        // Waits for the expected notice in slot 2 of MainMenuTest.queuedText. After that the team
        // must be empty, and a packet 44 must have reached the server.
        Emulator.waitFor(() -> MainMenuTest.queuedText(2).equals("\u60a8\u5df2\u7ecf\u79bb\u5f00\u961f\u4f0d"), 2000);
        assertFalse(BattleCanvas.inTeam);
        assertTrue(BattleCanvas.teamMembers.isEmpty());
        assertTrue(server.received().contains("member 44"));
        // then the relocation
        Emulator.key(-5);
        // The queue must drain fully before the test ends, so the next test starts with no
        // leftover prompt.
        Emulator.waitFor(() -> BattleCanvas.actionQueue.isEmpty(), 8000);
        server.command("bot stop");
    }

    @Test
    void anInvitationLeftUnansweredIsRefused() {
        // Counting before the invitation makes the later check see a new packet 41, not answers
        // sent in earlier tests.
        int answers = Emulator.count(server, "member 41");
        Message m = invitation();
        // After values[0] is set to 300, the prompt must leave the queue on its own within 3 s. A
        // new packet 41 must follow without inTeam being set, which is the refusal.
        m.values[0] = 300;
        Emulator.waitFor(() -> !BattleCanvas.actionQueue.contains(m), 3000);
        Emulator.waitFor(() -> Emulator.count(server, "member 41") > answers, 2000);
        assertFalse(BattleCanvas.inTeam);
    }

    /** The player joins the team of the stand-in's bot, walking on map 0, and follows it. */
    private static Player join() {
        Player player = WalkTest.place(240, 160);
        server.command("bot start");
        int answers = Emulator.count(server, "member 41");
        invitation();
        // Key '1' accepts; exactly one packet 41 must go out for it.
        Emulator.key('1');
        Emulator.waitFor(() -> BattleCanvas.inTeam && BattleCanvas.teamRole == 1, 3000);
        assertEquals(answers + 1, Emulator.count(server, "member 41"));
        return player;
    }

    private static boolean near(Player player, Actor leader) {
        // Counts as near within 24 px vertically and 48 px horizontally of the leader's x and y.
        // The follower heads for the trail behind the leader, not its exact spot.
        return Math.abs(player.posY - leader.y) < 24 && Math.abs(player.posX - leader.x) < 48;
    }

    /** The stand-in's bot invites the player; the prompt shows. */
    private static Message invitation() {
        server.command("invite member");
        Emulator.waitFor(() -> head() != null && head().type() == 23, 3000);
        return head();
    }

    private static Message head() {
        // Gives null on an empty queue, so the waits can test head() != null before calling
        // type().
        return BattleCanvas.actionQueue.isEmpty() ? null : (Message) BattleCanvas.actionQueue.elementAt(0);
    }
}
