/*
 * Drops repeated requests. schedule sends a packet only when no request with the same key is
 * waiting for its reply, and process, which sees every incoming packet, frees the key once the
 * reply with the matching id arrives. The two tables hold the same pairs in both directions, so
 * either side can be found without a scan.
 */
package game;

import java.util.Hashtable;

import pip.net.PacketWriter;

/**
 * Request scheduling. Some requests (sprite downloads) are asked for on every frame while their
 * answer is missing; schedule sends each of them once and drops the repeats until the reply
 * comes back. A request is known by its key (packKey of command, subtype and id, kept in the
 * packet's delay field) and paired with its reply by the request id that the reply carries.
 */
public class Ai {

    /** Request id (Integer) to key (Long) of each scheduled request waiting for its reply. */
    private static Hashtable waitingById = new Hashtable();
    /** Key (Long) to request id (Integer), the same entries the other way round. */
    private static Hashtable waitingByKey = new Hashtable();

    /** The key of a request: command in bits 32-39, subtype in bits 16-31, id in bits 0-15. */
    public static long packKey(byte cmd, short sub, short id) {
        // Masking stops a negative byte or short from spreading its sign into the other fields.
        // Example: cmd 5, sub 2 and id -1 give 0x50002FFFF.
        return ((long) (cmd & 0xFF) << 32) | ((long) (sub & 0xFFFF) << 16) | (id & 0xFFFF);
    }

    /**
     * Sends a finished request whose key is in its delay field, unless a request with the same
     * key is still waiting for its reply: then this one is dropped.
     */
    public static void schedule(PacketWriter packet) {
        Long key = new Long(packet.scheduleKey);
        // Only process removes a key, so a key stays taken until a packet with its request id
        // comes in.
        if (waitingByKey.containsKey(key)) {
            return;
        }
        Integer id = new Integer(packet.id);
        waitingByKey.put(key, id);
        waitingById.put(id, key);
        GameScreen.sendMessage(packet);
    }

    /**
     * Sees every received packet before it is handled: a reply to a scheduled request releases
     * that request's key, so the request may be sent again. Only the packet's id is looked at;
     * its payload is left unread.
     */
    public static void process(PacketWriter packet) {
        // A packet that answers nothing scheduled finds no entry and changes nothing.
        Object key = waitingById.remove(new Integer(packet.id));
        if (key != null) {
            waitingByKey.remove(key);
        }
    }
}
