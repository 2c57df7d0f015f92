/*
 * Holds the client's quest and UI-task scripts in a list with one entry per id, and hands the task
 * to run to the canvas. Scripts arrive through load (the saved queue), add and enqueue, and any
 * new quest id sets pendingSave so the frame loop sends serialize() back to the server. tryTake
 * makes a held script current. The canvas keeps calling tryTake and setActive, so current is
 * cleared only after the task was shown and GameScreen closed it. refresh forgets the running task
 * on a map change, and reset clears everything on logout.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The player's quest and UI-task scripts on the client side: the scripts held now (one per id),
 * and the UI task being run. The server keeps the player's quests: the canvas sends serialize()
 * in packet 55 and gets the same bytes back in the map reply (11/1), which load() reads.
 * <p>
 * Ids below uiTaskStart are quests; ids in [uiTaskStart, uiTaskEnd) are UI tasks (the NPC
 * service panels 7-44 and the 300xx tasks such as the gathering mini-game 30006), which the
 * canvas caches in record store taskui_data.
 * <p>
 * Saved queue layout: {@code short n, n x EventScript} (the quests held, in EventScript's layout).
 */
public class BattleQueue {

    /** Set when the quests held change; the frame loop then sends the queue in packet 55. */
    public static boolean pendingSave;
    /** First UI-task id; lower ids are quests. */
    public static int uiTaskStart = 7;
    /** End (exclusive) of the UI-task ids. */
    public static int uiTaskEnd = 30100;

    /** The script of the UI task being run (GameScreen shows it), or null. */
    public EventScript current;

    /** The scripts held, one per id. */
    private Vector scripts = new Vector();
    /** True from tryTake until the canvas reports the task on screen with setActive(false). */
    private boolean active;

    /** Reads the saved queue of the map reply (empty: no quests). */
    public void load(byte[] data) throws IOException {
        // An empty array means no quests were saved, so no count is read.
        if (data.length == 0) {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // Each script goes through put, so a duplicate id in the data replaces the earlier one.
        // Loading never sets pendingSave, since the server already holds these bytes.
        int n = in.readShort();
        for (int i = 0; i < n; i++) {
            put(EventScript.read(in));
        }
    }

    /** Holds a script from the server or the map package, in place of one with the same id. */
    public void add(EventScript script) {
        // Only a new quest id counts as a change. Replacing a held script, or adding any UI task,
        // leaves pendingSave as it was.
        if (put(script) && script.id < uiTaskStart) {
            pendingSave = true;
        }
    }

    /** Holds a UI-task script read from the local cache. */
    public void enqueue(EventScript script) {
        add(script);
    }

    // Holds the script; true when its id was not held before.
    private boolean put(EventScript script) {
        EventScript old = find(script.id);
        if (old != null) {
            // The replacement takes the old script's place in the list, so serialize keeps the
            // order.
            scripts.setElementAt(script, scripts.indexOf(old));
            return false;
        }
        scripts.addElement(script);
        return true;
    }

    private EventScript find(int id) {
        // A linear scan. Ids are unique in the list because put replaces a held script rather than
        // adding a second one.
        for (int i = 0; i < scripts.size(); i++) {
            EventScript s = (EventScript) scripts.elementAt(i);
            if (s.id == id) {
                return s;
            }
        }
        return null;
    }

    /** True when the script for id is held; with running, the running task counts too. */
    public boolean contains(int id, boolean running) {
        return find(id) != null || (running && current != null && current.id == id);
    }

    /** True when no request needs to go out for id: its script is already here. */
    public boolean hasScript(int id, boolean running) {
        return contains(id, running);
    }

    /**
     * Called by the canvas each frame while the message of UI task id heads the queue. True when
     * the task can run: its script is held and becomes current (with remove, it stops being
     * held), or it is current already. Once the task has been up (setActive(false)) and
     * GameScreen has ended it (uiTaskOpen and miniGameRunning clear), this last call clears current; the
     * canvas then drops the message. False while the script has not arrived yet.
     */
    public boolean tryTake(int id, boolean remove) {
        // For the running task the call keeps returning true. Because active is set at the take,
        // current cannot be cleared until setActive(false) has come from the canvas and GameScreen
        // shows neither a UI task nor a mini-game.
        if (current != null && current.id == id) {
            if (!active && !GameScreen.uiTaskOpen && !GameScreen.miniGameRunning) {
                current = null;
            }
            return true;
        }
        EventScript s = find(id);
        if (s == null) {
            return false;
        }
        // Taking a script while another task is current replaces that task.
        current = s;
        active = true;
        if (remove) {
            scripts.removeElement(s);
            // Removing a quest changes what serialize writes, so it must be saved; removing a UI
            // task does not.
            if (s.id < uiTaskStart) {
                pendingSave = true;
            }
        }
        return true;
    }

    /** The canvas calls setActive(false) each frame while the taken task is up on screen. */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Follow mode of a team member. The canvas already turns off the follower's own triggers
     * and prompts; the queue holds and hands out scripts the same way in both modes.
     */
    public void setAuto(boolean follow) {
    }

    /** A new map is up: no task runs on from before. */
    public void refresh() {
        // Held scripts stay; only the running task is forgotten.
        current = null;
        active = false;
    }

    /** Logout: drops every script and the running task. */
    public void reset() {
        scripts.removeAllElements();
        current = null;
        active = false;
        // pendingSave is static, so it is cleared here too; otherwise a save request would outlive
        // the dropped scripts.
        pendingSave = false;
    }

    /** The saved queue: the quests held, in the layout above. */
    public byte[] serialize() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // UI tasks are left out, so only quests are sent to the server.
            Vector quests = new Vector();
            for (int i = 0; i < scripts.size(); i++) {
                EventScript s = (EventScript) scripts.elementAt(i);
                if (s.id < uiTaskStart) {
                    quests.addElement(s);
                }
            }
            // The count is written as a short, which load reads back with readShort.
            out.writeShort(quests.size());
            for (int i = 0; i < quests.size(); i++) {
                ((EventScript) quests.elementAt(i)).write(out);
            }
            out.close();
        } catch (IOException e) {
            // A ByteArrayOutputStream does not fail.
        }
        return bytes.toByteArray();
    }

    /** Same as serialize(). */
    public byte[] snapshot() {
        return serialize();
    }
}
