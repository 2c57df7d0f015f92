/*
 * Builds and parses the frames of the game's connection. A sender makes a packet, appends values
 * with the write methods in an agreed order, and then calls writeTo, which finishes the packet and
 * sends header and payload as one array. A receiver gets a packet from read and must call the read
 * methods in the same order and with the same types. A packet can only be written until finish,
 * and one made by read can only be read, because the other side's stream is null. The serial
 * counter is static and shared by every packet in the process.
 */
package pip.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * One network packet, both the one that is written and sent and the one that is received and
 * read. The same class is used on both ends of the connection.
 * <p>
 * Frame on the wire (big-endian): {@code byte command, int id, int length, length bytes of
 * payload}. {@link #writeTo(OutputStream)} writes a finished packet as one frame, and
 * {@link #read(DataInputStream)} reads one frame and returns the packet ready for reading from
 * the start of its payload.
 * <p>
 * The id is the request serial: every packet made with {@link #PacketWriter(byte)} takes the
 * next serial (1, 2, 3 ...). A reply carries the id of the request it answers, so the two can be
 * paired; a packet that answers nothing carries id 0.
 * <p>
 * Payload values, in the order they are written: byte 1 byte; short and char 2 bytes; int 4;
 * long 8; boolean 1 byte (1 or 0); String as DataOutputStream.writeUTF (unsigned short byte
 * length, then modified UTF-8); an array is an int element count followed by its elements in
 * the encodings above.
 */
public class PacketWriter {

    /** Last serial handed out; the first packet gets 1. */
    private static int lastId;

    /** The packet type. */
    public final byte command;
    /** The request serial (or, in a reply, the serial of the request it answers). */
    public final int id;
    /** The same value as id, under the name some callers use. */
    public final int requestId;
    /** Key of a scheduled request (Ai.packKey), set before Ai.schedule. */
    public long scheduleKey;

    // Writing side: the payload collects here until finish().
    private ByteArrayOutputStream buffer;
    /**
     * out wraps buffer. finish closes it and sets both to null, which is how finish knows it
     * already ran, and why a write after finish fails on a null stream.
     */
    private DataOutputStream out;
    // The payload: set by finish() on the writing side, by read() on the receiving side.
    private byte[] payload;
    // Reading side: reads the payload from its start.
    private DataInputStream in;

    /** A new packet to write; it takes the next request serial. */
    public PacketWriter(byte command) {
        // Takes a fresh serial, so replies and received packets use the two-argument constructor
        // instead and use up no serials.
        this(command, nextId());
    }

    /**
     * A new packet to write with a given id: the id of the request that it answers, or 0 for a
     * packet that answers no request.
     */
    public PacketWriter(byte command, int id) {
        this.command = command;
        this.id = id;
        this.requestId = id;
        buffer = new ByteArrayOutputStream();
        out = new DataOutputStream(buffer);
    }

    /**
     * Synchronized so packets made on different threads never share a serial; the pre-increment
     * from a starting lastId of 0 makes the first serial 1.
     */
    private static synchronized int nextId() {
        return ++lastId;
    }

    // ---- writing ----

    public void write(byte v) throws IOException {
        out.writeByte(v);
    }

    public void write(short v) throws IOException {
        out.writeShort(v);
    }

    public void write(int v) throws IOException {
        out.writeInt(v);
    }

    public void write(long v) throws IOException {
        out.writeLong(v);
    }

    public void write(boolean v) throws IOException {
        out.writeBoolean(v);
    }

    public void write(char v) throws IOException {
        out.writeChar(v);
    }

    public void write(String v) throws IOException {
        out.writeUTF(v);
    }

    /**
     * Example: write(new byte[] {7, 8}) adds the count 00 00 00 02 and then 07 08, six bytes in
     * all; an empty array adds only the four-byte count of zero.
     */
    public void write(byte[] v) throws IOException {
        out.writeInt(v.length);
        out.write(v, 0, v.length);
    }

    public void write(short[] v) throws IOException {
        out.writeInt(v.length);
        for (int i = 0; i < v.length; i++) {
            out.writeShort(v[i]);
        }
    }

    public void write(int[] v) throws IOException {
        out.writeInt(v.length);
        for (int i = 0; i < v.length; i++) {
            out.writeInt(v[i]);
        }
    }

    public void write(long[] v) throws IOException {
        out.writeInt(v.length);
        for (int i = 0; i < v.length; i++) {
            out.writeLong(v[i]);
        }
    }

    public void write(boolean[] v) throws IOException {
        out.writeInt(v.length);
        for (int i = 0; i < v.length; i++) {
            out.writeBoolean(v[i]);
        }
    }

    public void write(char[] v) throws IOException {
        out.writeInt(v.length);
        for (int i = 0; i < v.length; i++) {
            out.writeChar(v[i]);
        }
    }

    /**
     * The array's four-byte count comes first, then each element's own two-byte writeUTF length;
     * an element that encodes to more than 65535 bytes makes writeUTF throw.
     */
    public void write(String[] v) throws IOException {
        out.writeInt(v.length);
        for (int i = 0; i < v.length; i++) {
            out.writeUTF(v[i]);
        }
    }

    public void writeByte(byte v) throws IOException {
        write(v);
    }

    public void writeShort(short v) throws IOException {
        write(v);
    }

    public void writeInt(int v) throws IOException {
        write(v);
    }

    public void writeLong(long v) throws IOException {
        write(v);
    }

    public void writeBoolean(boolean v) throws IOException {
        write(v);
    }

    public void writeString(String v) throws IOException {
        write(v);
    }

    public void writeBytes(byte[] v) throws IOException {
        write(v);
    }

    /** Closes the packet: nothing more is written and it is ready to be sent. */
    public void finish() throws IOException {
        // The null check makes a second finish, or a writeTo after finish, do nothing, so payload
        // stays as it was; on a packet made by read, out is already null and payload keeps the
        // received bytes.
        if (out != null) {
            out.close();
            payload = buffer.toByteArray();
            out = null;
            buffer = null;
        }
    }

    /** Same as finish(). */
    public void flush() throws IOException {
        finish();
    }

    // ---- framing ----

    /** Writes this packet as one frame (finishing it first if needed) and flushes the stream. */
    public void writeTo(OutputStream stream) throws IOException {
        finish();
        int n = payload.length;
        // The header takes 9 bytes: command at 0, id at 1 to 4, length at 5 to 8. Example: command
        // 3, id 7 and a two-byte payload give an 11-byte frame, 03 00 00 00 07 00 00 00 02
        // followed by the two bytes.
        byte[] frame = new byte[9 + n];
        frame[0] = command;
        putInt(frame, 1, id);
        putInt(frame, 5, n);
        System.arraycopy(payload, 0, frame, 9, n);
        // Header and payload go out in a single write call, then flush pushes out whatever the
        // stream still holds.
        stream.write(frame);
        stream.flush();
    }

    /**
     * Big-endian, the order DataInputStream.readInt expects in read: v = 0x01020304 puts 01, 02,
     * 03, 04 at b[at] to b[at + 3], and each cast keeps the low eight bits of its shift.
     */
    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >> 24);
        b[at + 1] = (byte) (v >> 16);
        b[at + 2] = (byte) (v >> 8);
        b[at + 3] = (byte) v;
    }

    /**
     * Reads one frame and returns it as a received packet, ready to be read from the start of its
     * payload. Blocks until the whole frame is there; an EOFException means the stream ended.
     */
    public static PacketWriter read(DataInputStream stream) throws IOException {
        byte command = stream.readByte();
        int id = stream.readInt();
        int n = stream.readInt();
        // A negative length would fail at the array allocation below; it becomes an IOException
        // that reports the bad value instead.
        if (n < 0) {
            throw new IOException("bad packet length " + n);
        }
        byte[] data = new byte[n];
        // readFully blocks until all n bytes have come, so a packet is never returned with part of
        // its payload; n of 0 gives an empty payload.
        stream.readFully(data);
        // The two-argument constructor keeps the received id and takes no serial; its fresh write
        // streams are then dropped, leaving the packet read-only.
        PacketWriter p = new PacketWriter(command, id);
        p.out = null;
        p.buffer = null;
        p.payload = data;
        p.in = new DataInputStream(new ByteArrayInputStream(data));
        return p;
    }

    // ---- reading (a received packet) ----
    // Reading past the end of the payload throws a RuntimeException.

    private static RuntimeException truncated(IOException e) {
        // Wrapping the IOException (an EOFException once the payload is used up) lets the read
        // methods be called without a throws clause.
        return new RuntimeException("packet too short: " + e);
    }

    public byte readByte() {
        try {
            return in.readByte();
        } catch (IOException e) {
            throw truncated(e);
        }
    }

    public short readShort() {
        try {
            return in.readShort();
        } catch (IOException e) {
            throw truncated(e);
        }
    }

    public int readInt() {
        try {
            return in.readInt();
        } catch (IOException e) {
            throw truncated(e);
        }
    }

    public long readLong() {
        try {
            return in.readLong();
        } catch (IOException e) {
            throw truncated(e);
        }
    }

    public boolean readBoolean() {
        try {
            return in.readBoolean();
        } catch (IOException e) {
            throw truncated(e);
        }
    }

    public String readString() {
        try {
            return in.readUTF();
        } catch (IOException e) {
            throw truncated(e);
        }
    }

    public byte[] readBytes() {
        try {
            // The count that write(byte[]) put first sizes the array, and readFully fills it or
            // throws when the payload holds fewer bytes.
            byte[] v = new byte[in.readInt()];
            in.readFully(v);
            return v;
        } catch (IOException e) {
            throw truncated(e);
        }
    }

    public short[] readShorts() {
        try {
            short[] v = new short[in.readInt()];
            for (int i = 0; i < v.length; i++) {
                v[i] = in.readShort();
            }
            return v;
        } catch (IOException e) {
            throw truncated(e);
        }
    }

    public String[] readStrings() {
        try {
            String[] v = new String[in.readInt()];
            for (int i = 0; i < v.length; i++) {
                v[i] = in.readUTF();
            }
            return v;
        } catch (IOException e) {
            throw truncated(e);
        }
    }

    /** Reads an int[] written with write(int[]): a battle step. */
    public Object readInts() {
        try {
            // Example: a payload from write(new int[] {4, 9}) reads the count 2 and then 4 and 9,
            // using 12 bytes; the array comes back as an Object, so callers cast it to int[].
            int[] v = new int[in.readInt()];
            for (int i = 0; i < v.length; i++) {
                v[i] = in.readInt();
            }
            return v;
        } catch (IOException e) {
            throw truncated(e);
        }
    }
}
