/*
 * Watches map 0 for what the server puts on it: the bot's snapshots in
 * BattleCanvas.playerSnapshots, and the first entity, the monster, whose visibility and place the
 * server's commands change. The class logs in once as watcher and clears the banner. white()
 * samples the rendered screen over a figure's name box, and a count above zero shows that the name
 * is drawn.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.GameServer;

/**
 * What else is on map 0: another player (the stand-in's bot, relayed as packet 12
 * snapshots), and the objects that packet 80 shows, hides and moves, with the monster that its
 * respawn timer brings back.
 */
class OtherPlayersTest {
    private static GameServer server;

    @BeforeAll
    static void login() throws Exception {
        server = GameServer.start(0);
        Emulator.register(server.port(), "watcher");
        Emulator.key(-5);
    }

    @AfterAll
    static void stop() {
        Emulator.stop();
        server.stop();
    }

    @Test
    void theBotIsDrawnWithItsNameWalksAndLeaves() {
        // the player stands off the bot's road (row 12, from column 5 to 24), above it
        WalkTest.place(240, 160);
        server.command("bot start");
        Emulator.waitFor(() -> bot() != null, 3000);
        Actor bot = bot();
        assertEquals("小白", bot.name);
        int x = bot.x;
        // A move of more than one tile (16 px) right shows that the snapshots keep moving the bot.
        Emulator.waitFor(() -> bot.x > x + 16, 3000);
        // its name is drawn in white above its figure
        Emulator.waitFor(() -> white(bot) > 15, 2000);

        server.command("bot stop");
        // Both the list and the map must empty, or a leftover snapshot would keep the bot drawn.
        Emulator.waitFor(() -> bot() == null && BattleCanvas.snapshotById.isEmpty(), 3000);
        Emulator.waitFor(() -> white(bot) == 0, 2000);
    }

    @Test
    void packet80HidesShowsAndMovesTheMonsterAndItsRespawnBringsItBack() {
        Actor monster = BattleCanvas.entities[0];
        // 0x2001 is 8193, the id that the hide and show commands name.
        assertEquals(0x2001, monster.id);
        assertTrue(monster.visible);
        server.command("hide 8193");
        Emulator.waitFor(() -> !monster.visible, 2000);
        server.command("show 8193 160 48");
        Emulator.waitFor(() -> monster.visible, 2000);
        // Within one tile of the x that show gave.
        assertTrue(Math.abs(monster.x - 160) < 16, "x " + monster.x);

        // beaten: hidden until its respawn timer runs out, then back at its path's start (6, 5)
        monster.active = false;
        BattleCanvas.respawnTimers.put(new Integer(monster.id), new Integer(600));
        Emulator.waitFor(() -> !monster.visible, 2000);
        Emulator.waitFor(() -> monster.visible && monster.active, 3000);
        assertFalse(BattleCanvas.respawnTimers.containsKey(new Integer(monster.id)));
        // x 112 is where column 7 starts, so any x below it lies at or before the path's first
        // column, 6.
        assertTrue(monster.x < 7 * 16, "x " + monster.x);
    }

    private static Actor bot() {
        for (int i = 0; i < BattleCanvas.playerSnapshots.size(); i++) {
            Actor a = (Actor) BattleCanvas.playerSnapshots.elementAt(i);
            if (a.id == 9999) {
                return a;
            }
        }
        return null;
    }

    /**
     * Whitish pixels (the text is smoothed) in the 48 x 16 box where a figure's name goes, above
     * its 32 px high sheet.
     */
    private static int white(Actor a) {
        BufferedImage screen = Emulator.screen();
        // With the actor at (100, 200) and the camera at (0, 0), cx is 108 and bottom is 168, so
        // the box spans x 84 to 131 and y 152 to 167.
        int cx = a.x + 8 - BattleCanvas.cameraX;
        int bottom = a.y - 32 - BattleCanvas.cameraY;
        int n = 0;
        // Both loops are clipped to the 240 x 320 screen and to 0, so a figure near an edge never
        // reads outside the image.
        for (int y = Math.max(0, bottom - 16); y < bottom && y < 320; y++) {
            for (int x = Math.max(0, cx - 24); x < cx + 24 && x < 240; x++) {
                int rgb = screen.getRGB(x, y);
                // Every channel above 0xA0 counts, so the paler edge pixels of the smoothed text
                // are counted too.
                if ((rgb >> 16 & 255) > 0xA0 && (rgb >> 8 & 255) > 0xA0 && (rgb & 255) > 0xA0) {
                    n++;
                }
            }
        }
        return n;
    }
}
