/*
 * Carries the data of one queued field message: a kind fixed at construction, a priority, a state
 * and an optional area, plus int, object and text arrays that the canvas fills and reads. The
 * constructor marks the kinds that keep running under a dialog. The canvas moves the state along
 * while it runs the head of the queue. Once the message has left the queue, release drops the
 * object references it holds.
 */
package game;

/**
 * An entry of the canvas' field queue (BattleCanvas.actionQueue): a prompt, a dialogue page, a
 * toast, or an action that runs over several frames (map transfer, teleport, gathering, a UI
 * task). BattleCanvas.runActionQueueHead runs the head and paintMessage draws it; its kind says
 * how, and its arrays hold the data of that kind:
 * <ul>
 * <li>values: ints (timers in ms, ids, tile positions, page start and size, flags);</li>
 * <li>args: objects (kind 1 {Sprite portrait, Object[] rows}; kinds 2 and 3 the lines or
 * options; kind 4 the rewards; kinds 20 and 21 {chat log} once the reply is in), null until a
 * kind needs it;</li>
 * <li>texts: the lines shown (one entry to begin with; callers may put in a new array).</li>
 * </ul>
 */
public class Message {

    /** The int data of the message. params and ints are the same array. */
    public final int[] values = new int[8];
    /**
     * params and ints are the values array itself, so a write through any of the three names is
     * seen through the others.
     */
    public final int[] params = values;
    public final int[] ints = values;

    /** The object data of the message; null until set. */
    public Object[] args;

    /** The text lines. strings is the first array (for filling it right after construction). */
    public String[] texts = new String[1];
    /**
     * strings is bound once, so after a caller puts a new array into texts, strings still points
     * to the first one-element array.
     */
    public final String[] strings = texts;

    /** Extra labels (an NPC prompt's skill-learning entry). */
    public String[] labels;

    /** True for a kind that also runs while a dialog screen is open (see the constructor). */
    public boolean runsUnderDialog;

    /** A request id or result kept by the kind (gathering: the id of packet 95). */
    public int result;

    /**
     * kind and priority never change after construction; only state (through setState) and area
     * (through setArea) do.
     */
    private final int kind;
    private final byte priority;
    private byte state;
    /** x, y, width, height of the map area the prompt belongs to, or null. */
    private int[] area;

    /**
     * kind: what the message is (also its id: a UI task's id). priority: a newer message removes
     * queued ones of lower priority. state: 0 new (a new message with an area is dropped when the
     * player leaves the area), 1 running (the field waits), 2 waiting for a key (the field runs
     * without its shortcuts), 3 waiting for a script.
     */
    public Message(int kind, int priority, int state) {
        this.kind = kind;
        this.priority = (byte) priority;
        // priority and state are cut to a byte, so values outside -128..127 wrap around.
        this.state = (byte) state;
        switch (kind) {
            // Kinds whose progress comes from GameScreen (a UI task, the gathering mini-game,
            // a change reply, the text input form): they keep running under an open dialog.
            case 7: case 8: case 9: case 10: case 11: case 15: case 16: case 17: case 18:
            case 19: case 20: case 21: case 24: case 25: case 26: case 27: case 28: case 29:
            case 30: case 33: case 34: case 35: case 36: case 38: case 39: case 40: case 41:
            case 42: case 43: case 44:
                runsUnderDialog = true;
                break;
            default:
                break;
        }
    }

    /**
     * kind, type, getType and id all return the same kind value.
     */
    public int kind() {
        return kind;
    }

    public int type() {
        return kind;
    }

    public int getType() {
        return kind;
    }

    public int id() {
        return kind;
    }

    public byte getPriority() {
        return priority;
    }

    public byte state() {
        return state;
    }

    public void setState(byte state) {
        this.state = state;
    }

    /** The area {x, y, width, height}, or null when the message has none. */
    public int[] getArea() {
        return area;
    }

    public void setArea(int x, int y, int w, int h) {
        // Each call makes a new array, so an array got earlier from getArea keeps the old bounds.
        area = new int[] {x, y, w, h};
    }

    public void setBounds(int x, int y, int w, int h) {
        setArea(x, y, w, h);
    }

    /**
     * Called when a message has left the queue: drops the objects it holds (portraits, rows,
     * logs). Its ints, texts and area stay, as the caller may still read them.
     */
    public static void release(Message m) {
        m.args = null;
        m.labels = null;
    }
}
