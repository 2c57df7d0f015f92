/*
 * Starts the MIDlet twice. First, after clearRecords, the title must be a screen of type 0 and
 * must be painted. Second, after the name is saved as type 1 in itimes_data, the first title entry
 * must switch to its stored-account label and accountName must hold that name. AfterEach stops the
 * emulator after each test.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The MIDlet starts and shows the title screen, whose first entry follows the stored account. */
class TitleScreenTest {

    @AfterEach
    void stop() {
        Emulator.stop();
    }

    @Test
    void cleanStoreOffersQuickRegistrationThenStoredNameOffersQuickEntry() throws Exception {
        // The first start and stop come before clearRecords, so the store is wiped with the
        // emulator down and the next start reads it empty.
        Emulator.start();
        Emulator.stop();
        Emulator.clearRecords();
        Emulator.start();
        assertEquals(0, BattleCanvas.dialog.screenType);
        assertEquals("快速注册", GameScreen.menuLabels[0]);
        // More than 100 non-black pixels within 5 s shows the title was drawn, not only built.
        Emulator.waitFor(() -> lit(Emulator.screen()) > 100, 5000);

        BattleCanvas.saveTypedRecord("itimes_data", BattleCanvas.toUtfBytes("tester"), (byte) 1);
        Emulator.stop();
        Emulator.start();
        assertEquals("快速进入", GameScreen.menuLabels[0]);
        assertEquals("tester", GameScreen.accountName);
    }

    /** Counts the pixels that are not black. */
    static int lit(BufferedImage image) {
        int n = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if ((image.getRGB(x, y) & 0xFFFFFF) != 0) {
                    n++;
                }
            }
        }
        return n;
    }
}
