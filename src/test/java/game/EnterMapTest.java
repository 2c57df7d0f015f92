/*
 * Logs in against a GameServer and checks from the painted screen that map 0 and then map 1 load
 * and draw. A map is recognised by more than 5000 pixels of its terrain colour. Its minimap shows
 * as over 100 pixels in a small top-right box that match neither black nor any known tile colour.
 * Its zone banner is a kind-2 Message in the action queue. Map 1 is reached through queueTravel,
 * with no walking.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.GameServer;

/**
 * After the login the player's map comes from the stand-in and the field shows: the layered
 * map 0 (autotiled terrain, minimap, zone banner) and the packed map 1 (stage tiles, minimap).
 */
class EnterMapTest {
    private static GameServer server;

    @BeforeAll
    static void login() throws Exception {
        server = GameServer.start(0);
        Emulator.register(server.port(), "cat");
    }

    @AfterAll
    static void stop() {
        Emulator.stop();
        server.stop();
    }

    @Test
    void bothMapsLoadAndDrawTheirFieldAndMinimap() {
        assertEquals(0, BattleCanvas.currentMapId);
        // The banner is checked right after login, while it still waits in the queue.
        assertTrue(bannerQueued(" [\u81ea\u7531\u5730\u533a]"));
        Emulator.waitFor(() -> count(Emulator.screen(), 0x3C8C3C) > 5000, 5000);
        Emulator.waitFor(() -> minimapPixels() > 100, 5000);

        // Travel to map 1 at tile (3, 8); the test waits until the map id has changed and the
        // loading dialog is closed.
        BattleCanvas.queueTravel((short) 1, (short) 3, (short) 8, true);
        Emulator.waitFor(() -> BattleCanvas.currentMapId == 1 && BattleCanvas.dialog == null, 10000);
        assertTrue(bannerQueued(" [\u5b89\u5168\u5730\u533a]"));
        Emulator.waitFor(() -> count(Emulator.screen(), 0x9C8C78) > 5000, 5000);
        Emulator.waitFor(() -> minimapPixels() > 100, 5000);
    }

    /** The zone banner "<map name> [zone]" waits in the prompt queue. */
    private static boolean bannerQueued(String zone) {
        for (int i = 0; i < BattleCanvas.actionQueue.size(); i++) {
            Message m = (Message) BattleCanvas.actionQueue.elementAt(i);
            if (m.kind() == 2) {
                StringBuilder text = new StringBuilder();
                // Each row of args is an Object[] with a text piece at index 2; the joined text
                // starts with the map name, so only its ending is compared.
                for (Object row : m.args) {
                    text.append(((Object[]) row)[2]);
                }
                if (text.toString().endsWith(zone)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Pixels of the minimap at the top right: it is drawn half transparent, so its pixels are
     * neither black nor one of the tile colours of the field around it.
     */
    private static int minimapPixels() {
        BufferedImage screen = Emulator.screen();
        int n = 0;
        // The box is rows 1 to 16 by columns 210 to 229, 320 pixels in all, so more than 100 means
        // roughly a third of it is blended.
        for (int y = 1; y < 17; y++) {
            for (int x = 210; x < 230; x++) {
                int rgb = screen.getRGB(x, y) & 0xFFFFFF;
                // Black and the six field colours are skipped; any other colour counts as minimap.
                if (rgb != 0 && rgb != 0x3C8C3C && rgb != 0x287828 && rgb != 0xC8B070 && rgb != 0x3060C0
                        && rgb != 0x9C8C78 && rgb != 0x505058) {
                    n++;
                }
            }
        }
        return n;
    }

    static int count(BufferedImage image, int rgb) {
        int n = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // The alpha byte is masked off, so only RGB is compared.
                if ((image.getRGB(x, y) & 0xFFFFFF) == rgb) {
                    n++;
                }
            }
        }
        return n;
    }
}
