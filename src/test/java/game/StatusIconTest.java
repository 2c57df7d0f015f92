/*
 * Logs in as dan against a GameServer and checks the top-right icon strip and the notice band by
 * sampling the emulator's screen. Before each test, fieldIsUp waits until no dialog or queued
 * action is left and BattleCanvas is the displayed screen, so key presses and pixel counts reach
 * the field view. Icons are found by colour: colour takes the centre pixel of the icon's own
 * image, and iconPixels counts that colour in the top 16 rows of the rightmost 60 columns. Hidden
 * state such as the icon timer is read and written by reflection through hidden.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import stubs.GameServer;

/**
 * The status icons at the top right (the mail icon lit by the stand-in blinks and goes out
 * when its 300 s are over; the bag icon follows player.stateCode) and the notices, which run in
 * the band before the chat lines.
 */
class StatusIconTest {
    private static GameServer server;

    @BeforeAll
    static void login() throws Exception {
        server = GameServer.start(0);
        Emulator.register(server.port(), "dan");
    }

    @AfterAll
    static void stop() {
        Emulator.stop();
        server.stop();
    }

    @BeforeEach
    void fieldIsUp() {
        Emulator.waitFor(() -> BattleCanvas.dialog == null && BattleCanvas.actionQueue.isEmpty()
                && BattleCanvas.display.getCurrent() == BattleCanvas.instance, 10000);
    }

    @Test
    void theMailIconLightsBlinksAndGoesOutWhenItsTimeIsOver() throws Exception {
        int mail = colour("/mail.png");
        assertEquals("sent", server.command("mail dan"));
        // A count of 256 is 16 x 16, the whole icon lit; a count of 0 is the icon fully dark.
        Emulator.waitFor(() -> iconPixels(mail) == 256, 5000);
        // it blinks: off, then on again
        Emulator.waitFor(() -> iconPixels(mail) == 0, 2000);
        Emulator.waitFor(() -> iconPixels(mail) == 256, 2000);

        // its 300 s are nearly over
        ((long[]) hidden("iconTimeLeft"))[0] = 600;
        // The private timer array is written to 600 by reflection. After a second of frames, every
        // sample over the next 1.5 s must show no mail pixel, so the icon has gone out rather than
        // sitting in an off phase of its blink.
        Emulator.pause(1000);
        for (int i = 0; i < 6; i++) {
            assertEquals(0, iconPixels(mail));
            Emulator.pause(250);
        }
    }

    @Test
    void theBagIconShowsWhileThePlayersStateIsTheStateCode() throws Exception {
        int bag = colour("/bag.png");
        Player player = BattleCanvas.player;
        // stateCode is set before the key goes down and put back in finally. A failed wait
        // therefore does not leave the bag icon tied to walking for later tests.
        player.stateCode = 1;
        try {
            // walking is state 1
            displayAccess().keyPressed(-3);
            Emulator.waitFor(() -> iconPixels(bag) == 256, 3000);
        } finally {
            displayAccess().keyReleased(-3);
            player.stateCode = 0;
        }
        Emulator.waitFor(() -> iconPixels(bag) == 0, 3000);
        // Once the bag is off, the third entry of the private iconWidths array must be 0 as well
        // as its pixels.
        assertEquals(0, ((short[]) hidden("iconWidths"))[2]);
    }

    @Test
    void aNoticeRunsInTheBandBeforeTheChatLinesThatCameFirst() {
        // the band waits while the menu is open
        Emulator.key(-7);
        // listShown waits for the menu's list, so both server messages arrive while the band is
        // held back.
        Emulator.listShown();
        server.command("whisper dan 先到的密语");
        server.command("notice 后到的公告");
        Emulator.waitFor(() -> !BattleCanvas.urgentMessages.isEmpty() && !BattleCanvas.chatMessages.isEmpty(), 5000);
        NetMessage whisper = (NetMessage) BattleCanvas.chatMessages.lastElement();
        NetMessage notice = (NetMessage) BattleCanvas.urgentMessages.lastElement();
        assertEquals("先到的密语", whisper.texts[1]);
        assertEquals("后到的公告", notice.texts[1]);
        // flags[4] still 0 means the notice has not run while the menu was open.
        assertEquals(0, notice.flags[4]);
        Emulator.key(-6);
        // Closing the menu lets the notice run. The whisper, though queued first, must still have
        // flags[4] at 0 afterwards, so the band goes ahead of the chat lines.
        Emulator.waitFor(() -> notice.flags[4] == 1, 3000);
        assertEquals(0, whisper.flags[4]);
    }

    /** The colour of a status icon's image. */
    private static int colour(String image) throws IOException {
        BufferedImage icon = ImageIO.read(StatusIconTest.class.getResourceAsStream(image));
        // Only the centre pixel is taken, so the counts mean something only if that colour fills
        // the icon and appears nowhere else in the strip.
        return icon.getRGB(icon.getWidth() / 2, icon.getHeight() / 2) & 0xFFFFFF;
    }

    /** Pixels of a colour along the top right, where the icons pack leftward. */
    private static int iconPixels(int rgb) {
        BufferedImage screen = Emulator.screen();
        int n = 0;
        for (int y = 0; y < 16; y++) {
            // Scans x from width - 60 to the right edge; an icon packed further left than 60 px
            // would not be counted.
            for (int x = screen.getWidth() - 60; x < screen.getWidth(); x++) {
                if ((screen.getRGB(x, y) & 0xFFFFFF) == rgb) {
                    n++;
                }
            }
        }
        return n;
    }

    private static DisplayAccess displayAccess() {
        return MIDletBridge.getMIDletAccess(iTimesMIDlet.instance).getDisplayAccess();
    }

    /**
     * get(null) reads the field as a static one; setAccessible opens the private field first.
     */
    private static Object hidden(String field) throws ReflectiveOperationException {
        java.lang.reflect.Field f = BattleCanvas.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }
}
