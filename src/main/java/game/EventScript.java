/*
 * Decodes and encodes one task script as a big-endian record. read builds it field by field from
 * any InputStream, wrapping it in a DataInputStream only when it is not one already. write emits
 * the same fields in the same order, so a written script reads back unchanged. load is a plain
 * alias of read.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A quest or UI-task script sent by the server (packet 11 subtype 2, cached in record store
 * taskui_data) or shipped in a map package (*.etf entries). It holds what GameScreen needs to
 * show the task: a title and a page of text lines.
 * <p>
 * Layout (big-endian, as DataOutputStream writes it): {@code short id, UTF name, short n,
 * n x UTF line}.
 */
public class EventScript {

    /** The quest or UI-task id. */
    public short id;
    /** The title. */
    public String name;
    /** The page of text shown while the task runs. */
    public String[] lines;

    /** Reads one script in the layout above. */
    public static EventScript read(InputStream stream) throws IOException {
        DataInputStream in = stream instanceof DataInputStream
                ? (DataInputStream) stream : new DataInputStream(stream);
        EventScript s = new EventScript();
        s.id = in.readShort();
        s.name = in.readUTF();
        // The count is a signed short: 0 gives an empty page, and a negative value makes the array
        // allocation throw NegativeArraySizeException before any line is read.
        s.lines = new String[in.readShort()];
        for (int i = 0; i < s.lines.length; i++) {
            s.lines[i] = in.readUTF();
        }
        return s;
    }

    /** Same as read. */
    public static EventScript load(InputStream stream) throws IOException {
        return read(stream);
    }

    /** Writes this script in the layout above (BattleQueue's saved queue). */
    void write(DataOutputStream out) throws IOException {
        out.writeShort(id);
        out.writeUTF(name);
        // The line count is written as a short, so the array length must fit in a short for read
        // to rebuild the same page.
        out.writeShort(lines.length);
        for (int i = 0; i < lines.length; i++) {
            out.writeUTF(lines[i]);
        }
    }
}
