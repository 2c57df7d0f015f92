/*
 * Checks two static BattleCanvas helpers inside one emulator run for the class. The first cuts
 * sprite sheets into frames of their own widths and hit boxes, and draws one frame clipped to its
 * anchored rectangle. The second is the typed record store, which keeps one record per type byte
 * under a single store name.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The parts the start rests on: the placeholder sprites and the typed record store. */
class StartResourcesTest {

    @BeforeAll
    static void start() {
        Emulator.start();
    }

    @AfterAll
    static void stop() {
        Emulator.stop();
    }

    @Test
    void spriteLoadCutsFramesAndDrawsOnlyTheFrameAtItsAnchor() {
        Sprite icons = BattleCanvas.loadSprite("battleIcon");
        assertEquals(24, icons.frameWidth(0));
        assertEquals(16, icons.frameWidth(7));
        Sprite node = BattleCanvas.loadSprite("res0");
        assertArrayEquals(new int[]{0, 0, 16, 16}, node.hitBoxes[1]);

        Image image = Image.createImage(60, 60);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 60, 60);
        // Frame 7 is 16 px wide, so BOTTOM|RIGHT at (40, 40) should fill x and y 24 to 39. The
        // probes below check both inner corners, the first pixel past the anchor and a pixel left
        // of the frame.
        icons.drawFrame(g, 7, 40, 40, Graphics.BOTTOM | Graphics.RIGHT);
        assertNotEquals(0, rgb(image, 24, 24));
        assertNotEquals(0, rgb(image, 39, 39));
        assertEquals(0, rgb(image, 40, 40));
        assertEquals(0, rgb(image, 23, 30));
        // The middle of the drawn frame must carry the colour the sprite reports for frame 7.
        assertEquals(icons.getColor(7), rgb(image, 30, 30));
    }

    @Test
    void typedRecordsReplaceTheirOwnTypeOnly() {
        BattleCanvas.saveTypedRecord("typed_test", BattleCanvas.toUtfBytes("first"), (byte) 1);
        BattleCanvas.saveTypedRecord("typed_test", new byte[]{7, 8}, (byte) 2);
        // Saving type 1 again must overwrite the first type 1 record, while the type 2 record
        // written between them survives. A type never saved reads back as null.
        BattleCanvas.saveTypedRecord("typed_test", BattleCanvas.toUtfBytes("名字"), (byte) 1);
        assertEquals("名字", BattleCanvas.fromUtfBytes(BattleCanvas.readTypedRecord("typed_test", (byte) 1)));
        assertArrayEquals(new byte[]{7, 8}, BattleCanvas.readTypedRecord("typed_test", (byte) 2));
        assertNull(BattleCanvas.readTypedRecord("typed_test", (byte) 3));
    }

    private static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so the pixel compares with plain RGB ints such as 0 and getColor's
        // value.
        return pixel[0] & 0xFFFFFF;
    }
}
