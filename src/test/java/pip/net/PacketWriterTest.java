/*
 * Writes one value of every supported kind into a PacketWriter with command 52, serialises it to a
 * byte stream and parses it back with PacketWriter.read. The values are then read in the same
 * order they were written, value for value.
 */
package pip.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import org.junit.jupiter.api.Test;

/** A packet as the client writes it comes back, value by value, as the reader reads it. */
class PacketWriterTest {

    @Test
    void everyTypeSurvivesTheRoundTrip() throws Exception {
        PacketWriter out = new PacketWriter((byte) 52);
        out.write((byte) -3);
        out.write((short) -300);
        out.write(70000);
        out.write(1L << 40);
        out.write(true);
        // A char comes back through readShort as its UTF-16 code, 0x540d here.
        out.write('\u540d');
        out.write("\u6218\u6597 ok");
        out.write(new byte[]{1, 2, 3});
        out.write(new short[]{-1, 2});
        out.write(new int[]{5, -6, 7});
        out.write(new String[]{"a", "\u4e59"});
        // finish is called before writeTo.
        out.finish();
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        out.writeTo(wire);

        PacketWriter in = PacketWriter.read(new DataInputStream(new ByteArrayInputStream(wire.toByteArray())));
        assertEquals(52, in.command);
        // The id is whatever the writer assigned, so it is compared with out.id rather than with a
        // fixed number.
        assertEquals(out.id, in.id);
        assertEquals(-3, in.readByte());
        assertEquals(-300, in.readShort());
        assertEquals(70000, in.readInt());
        assertEquals(1L << 40, in.readLong());
        assertEquals(true, in.readBoolean());
        assertEquals(0x540d, in.readShort());
        assertEquals("\u6218\u6597 ok", in.readString());
        assertArrayEquals(new byte[]{1, 2, 3}, in.readBytes());
        assertArrayEquals(new short[]{-1, 2}, in.readShorts());
        // readInts is cast to int[] before comparing, so its declared return type is wider than
        // int[].
        assertArrayEquals(new int[]{5, -6, 7}, (int[]) in.readInts());
        assertArrayEquals(new String[]{"a", "\u4e59"}, in.readStrings());
    }
}
