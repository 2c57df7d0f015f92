/*
 * Plays battles whose rounds the server decides, as duelist on one GameServer for the class.
 * request() makes the bot ask for a duel and waits for the kind 22 prompt. duel() accepts it and
 * waits for the first state, and attack() plays one round through BattleTest's waits. incoming()
 * builds a packet as the reader thread receives it, so a test can push a made-up state into
 * GameScreen.messages and check how readState applies it.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pip.net.PacketWriter;
import stubs.GameServer;

/**
 * Battles fought on the server. A duel that the stand-in's bot asks for (kind 22): accepted
 * with '7' (64), its rounds go out as 66 and come back as 67; packet 50 breaks it off; '9' or
 * the timeout declines (63). The encounter of a team's leader is a server battle (53, 51, 52).
 * Then the rule they rest on: readState's side signs, lock masks and outcome.
 */
class ServerBattleTest {
    private static GameServer server;

    @BeforeAll
    static void login() throws Exception {
        server = GameServer.start(0);
        Emulator.register(server.port(), "duelist");
        Emulator.key(-5);
    }

    @AfterAll
    static void stop() {
        Emulator.stop();
        server.stop();
    }

    @Test
    void anAcceptedDuelPlaysItsRoundsFrom67UntilPacket50BreaksItOff() {
        duel();
        Cell opponent = BattleCanvas.instance.enemies[0];
        // The opponent is the bot, by the name the server gives it.
        assertEquals("\u5c0f\u767d", opponent.name);
        int hp = opponent.hp;
        // its bar: the first state's hp is its full hp
        assertEquals(hp, opponent.stats[Cell.MAX_HP]);
        attack();
        assertTrue(opponent.hp < hp, "hp " + opponent.hp);
        // A single round sends exactly one packet 66.
        assertEquals(1, Emulator.count(server, "duelist 66"));

        server.command("abort duelist");
        Emulator.waitFor(() -> BattleCanvas.dialog != null && BattleCanvas.dialog.screenType == 51, 5000);
        // The result screen must be left before the next test, which expects the field.
        BattleTest.leaveResult();
        assertFalse(BattleCanvas.pvpBattle);
    }

    @Test
    void aDuelDeclinedWithNineOrLeftUnansweredSends63() {
        int declined = Emulator.count(server, "duelist 63");
        request();
        Emulator.key('9');
        Emulator.waitFor(() -> Emulator.count(server, "duelist 63") == declined + 1, 3000);
        // The second prompt is changed in place, so it declines by timing out rather than by a
        // key, and the count of 63 rises by one more.
        request().values[5] = 300;
        Emulator.waitFor(() -> Emulator.count(server, "duelist 63") == declined + 2, 3000);
        // -1 means no battle was started by either refusal.
        assertEquals(-1, BattleCanvas.battleIndex);
    }

    @Test
    void theTeamLeadersEncounterIsFoughtOnTheServer() {
        server.command("bot start");
        server.command("invite \u5c0f\u767d duelist");
        // The bot's invite makes duelist the team's leader, which routes the encounter to the
        // server.
        Emulator.waitFor(() -> BattleCanvas.isTeamLeader, 3000);
        BattleTest.encounter(BattleCanvas.entities[0].encounterTable, 1);
        assertTrue(BattleCanvas.battleIndex > 0);
        assertFalse(BattleCanvas.pvpBattle);
        // Packet 53 starts the server battle, and each round of it goes out as 51.
        assertEquals(1, Emulator.count(server, "duelist 53"));
        attack();
        assertEquals(1, Emulator.count(server, "duelist 51"));
        server.command("abort duelist");
        Emulator.waitFor(() -> BattleCanvas.dialog != null, 5000);
        BattleTest.leaveResult();
        server.command("bot stop");
        // Stopping the bot breaks up the team, so later tests fight alone.
        Emulator.waitFor(() -> !BattleCanvas.inTeam, 3000);
    }

    @Test
    void readStateFindsEachUnitByItsSideAndTakesTheLocksAndTheOutcome() throws Exception {
        duel();
        Player player = BattleCanvas.player;
        Cell opponent = BattleCanvas.instance.enemies[0];
        // the enemy's record first: the side byte, not the order, says whose it is
        GameScreen.messages.addElement(incoming(67, (byte) 0, BattleCanvas.battleIndex, (short) 2, (byte) 0,
                (byte) -1, 0, 7, 3, false, 0, "\u5c0f\u767d", 0, 0, 0, false, "",
                (byte) 1, 9 << 16, 55, 9, true, 0, "duelist", 0, 0, 1 << 16, false, "",
                (byte) 2));
        // The masks go out as 9 << 16 and 1 << 16, and the asserts find them as 9 and 1, so
        // readState takes them from the upper 16 bits.
        Emulator.waitFor(() -> opponent.hp == 7, 3000);
        assertEquals(55, player.hp);
        assertEquals(9, player.mp);
        // attack (bit 1) and capture (bit 8) sealed; the pet's attack (bit 1)
        assertEquals(9, BattleCanvas.playerLockMask);
        assertEquals(1, BattleCanvas.petLockMask);
        // outcome 2: lost, the result screen
        Emulator.waitFor(() -> BattleCanvas.dialog != null && BattleCanvas.dialog.screenType == 51, 3000);
        BattleTest.leaveResult();
    }

    // ---- helpers ----

    /** The bot's duel request, accepted: the duel's first state has come. */
    private static void duel() {
        request();
        Emulator.key('7');
        Emulator.waitFor(() -> BattleCanvas.battleIndex > 0, 3000);
        assertTrue(BattleCanvas.pvpBattle);
        // The duel counts as started only once its first state has been applied.
        BattleTest.waitState(0);
    }

    /** The stand-in's bot asks for a duel; the prompt (kind 22) shows. */
    private static Message request() {
        server.command("duel duelist");
        Emulator.waitFor(() -> !BattleCanvas.actionQueue.isEmpty()
                && ((Message) BattleCanvas.actionQueue.elementAt(0)).type() == 22, 3000);
        return (Message) BattleCanvas.actionQueue.elementAt(0);
    }

    /** One round of attacking the first enemy. */
    private static void attack() {
        Emulator.key('5');
        // When '5' leaves state 10, one more FIRE is needed before the round runs.
        if (BattleTest.state() == 10) {
            Emulator.key(-5);
        }
        BattleTest.waitRound();
    }

    /** A packet as the reader thread gets it from the server. */
    private static PacketWriter incoming(int command, Object... values) throws Exception {
        PacketWriter out = new PacketWriter((byte) command);
        for (Object v : values) {
            // The boxed type of each value picks what is written, so the casts in a call set the
            // wire layout, and any other value must be a String.
            if (v instanceof Byte) {
                out.write((Byte) v);
            } else if (v instanceof Short) {
                out.write((Short) v);
            } else if (v instanceof Integer) {
                out.write((Integer) v);
            } else if (v instanceof Boolean) {
                out.write((Boolean) v);
            } else {
                out.write((String) v);
            }
        }
        // The packet is written out as bytes and read back with PacketWriter.read, which gives it
        // in the form that comes off the socket.
        out.finish();
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        out.writeTo(wire);
        return PacketWriter.read(new DataInputStream(new ByteArrayInputStream(wire.toByteArray())));
    }
}
