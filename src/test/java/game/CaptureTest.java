/*
 * Drives the battle ring through the Emulator against a GameServer and checks each text the
 * capture command shows when it refuses. The steps run in one order. First comes a low-level
 * battle where capture is refused both by key '7' and by a tap on the menu. Then comes a
 * three-enemy battle where each target gives its own refusal, and last a full pet list. BattleTest
 * supplies encounters, state waits, reflective field access and taps; state 13 is awaited after
 * each refusal, and state 0 or 10 before the next input.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.GameServer;

/** The capture command of the battle ring and its refusals (BattleTest has the helpers). */
class CaptureTest {
    private static GameServer server;

    @BeforeAll
    static void login() throws Exception {
        server = GameServer.start(0);
        Emulator.register(server.port(), "kay");
        BattleCanvas.entities[0].respawnDelay = 1;
    }

    @AfterAll
    static void stop() {
        Emulator.stop();
        server.stop();
    }

    @Test
    void aCaptureIsRefusedWithItsTexts() {
        // under level 11 the ring holds 禁用 in the capture place, by key and by tap
        String forbidden = "\u5f53\u524d\u6218\u6597\u7981\u6b62\u4f7f\u7528";
        BattleTest.encounter(BattleTest.WOLF, 1);
        Emulator.key('7');
        BattleTest.waitState(13);
        assertEquals(forbidden, BattleTest.get("battleMessage"));
        Emulator.key(-5);
        BattleTest.waitState(0);
        // Clearing battleMessage makes the assertion after the tap prove a fresh message rather
        // than the one left by the key path.
        BattleTest.setField("battleMessage", null);
        // centerX, centerY and menuRadius are held as Short, so each is unboxed before the tap
        // offset is computed.
        int x = ((Short) BattleTest.get("centerX")).intValue();
        int y = ((Short) BattleTest.get("centerY")).intValue();
        int r = ((Short) BattleTest.get("menuRadius")).intValue();
        // The tap lands one menuRadius left of and below the menu centre, where the comment above
        // places the capture entry.
        BattleTest.tap(x - r, y + r);
        BattleTest.waitState(13);
        assertEquals(forbidden, BattleTest.get("battleMessage"));
        Emulator.key(-5);
        BattleTest.winByAttacking();
        BattleTest.leaveResult();

        // the stand-in's three: 野狼 level 2, 石像 not capturable, 蝙蝠 level 14
        BattleTest.encounter(new short[][] {{0, 100}, {1, 100}, {2, 100}}, 12);
        String[] refusals = {"\u4e0d\u80fd\u6355\u634910\u7ea7\u4ee5\u5185\u7684\u5ba0\u7269",
            "\u76ee\u6807\u4e0d\u80fd\u6355\u6349", "\u4e0d\u80fd\u6355\u6349\u7b49\u7ea7\u9ad8\u4e8e\u81ea\u5df1\u7684\u5ba0\u7269"};
        // For target i, key -1 after state 10 and then i presses of -2 move the selection, so i =
        // 0 stays on the first enemy and i = 2 reaches the third; -5 confirms and refusals[i] must
        // match.
        for (int i = 0; i < 3; i++) {
            Emulator.key('7');
            BattleTest.waitState(10);
            Emulator.key(-1);
            for (int k = 0; k < i; k++) {
                Emulator.key(-2);
            }
            Emulator.key(-5);
            BattleTest.waitState(13);
            assertEquals(refusals[i], BattleTest.get("battleMessage"));
            Emulator.key(-5);
            BattleTest.waitState(0);
        }
        Player player = BattleCanvas.player;
        // Blank Pet objects fill the list to maxPets, so the next '7' is refused before any target
        // choice; that is why no waitState(10) follows.
        while (player.pets.size() < player.maxPets) {
            player.pets.addElement(new Pet());
        }
        Emulator.key('7');
        BattleTest.waitState(13);
        assertEquals("\u5ba0\u7269\u680f\u5df2\u6ee1", BattleTest.get("battleMessage"));
    }
}
