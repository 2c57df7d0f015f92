/*
 * Runs the client side of a session. A reader thread started by login fills the shared messages
 * vector, and the frame loop passes each packet to handlePacket, which either forwards it to
 * BattleCanvas or sets the static flags, queues and reply fields that the canvas polls. One
 * instance at a time is the open dialog: update dispatches on screenType to a per-kind step, and
 * paint draws the matching box. refresh runs every frame on activeScene to catch a lost
 * connection, expire the talk request and answer finished prompts. Forms call back through
 * commandAction, which routes by screenType 12 or else by form title.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import pip.net.PacketWriter;

/**
 * The game's dialog screens, its forms, fonts and drawing helpers, and the connection to the
 * server.
 * <p>
 * A GameScreen is the canvas' open dialog (BattleCanvas.dialog): the canvas calls update() once a
 * frame and paint() after drawing the world, which it draws beneath only while needsRedraw is
 * set. The kinds, by screenType: 0 the title menu; 1 the running UI task (also the activeScene,
 * refreshed every frame after the login); 2 the loading screen of a map (after the login with
 * mapId, startX, startY and startInTiles; after a map change with sourceMap, targetMap, targetX,
 * targetY and targetInTiles); 3 the main menu and its lists (and the chat form); 12 the text input
 * form; 50 a local battle from a field encounter; 52 a server battle; 51 the result of a battle.
 * <p>
 * The connection: the server address is the setting "Server" ("host:port"), read from the
 * MIDlet's application property (a JAD given with --propertiesjad), else from the system property
 * of the same name, else {@value #DEFAULT_SERVER}. A thread connects, then puts each received
 * packet on {@link #messages}; the frame loop hands them to {@link #handlePacket}.
 * <p>
 * The packets defined here (the server stand-in implements them; all in PacketWriter's
 * encodings, a reply carries the id of the request it answers):
 * <pre>
 * client to server
 *   1  login          byte mode (0 register, 1 enter), String account name
 *   11 map request    String "MotoE680", short -1, short 1, short mapId (as sendTaskCommand)
 *   24 prompt answer  byte kind; kind 3: byte selectedIndex (1-9, 0 for the tenth);
 *                     kind 25: String text ("" when the player went back)
 *   30 chat           byte channel (index of BattleCanvas.channelNames), String text,
 *                     String target (whisper reply: the last whisperer, else "")
 *   35 change title   String title
 *   38 nearby players (empty)
 *   53 battle request int entity id (a server battle, screenType 52)
 * server to client
 *   1  login reply    byte status; 0: int player id, String name, short level, short mapId,
 *                     short tileX, short tileY, byte n, n x (int item id, short count) (the
 *                     bag); else: String reason
 *   20 prompt         byte kind, then by kind (queued on BattleCanvas.actionQueue; the
 *                     prompts answering an NPC talk request, packet 23, carry its id):
 *                     1  int npc id (portrait, 0 none), String text (with &lt;cRRGGBB&gt; tags)
 *                     3  String[] options
 *                     4  byte n, n x (byte item code, int amount), int ms shown
 *                     22 int requester id, int ms to answer, String text
 *                     23 int inviter id, int ms to answer, String text
 *                     25 String prompt
 *                     31 int quest id
 *                     32 (nothing)
 *   21 NPC service    byte code, int param (an NPC's service that opens its UI task:
 *                     BattleCanvas.sendEventByCode)
 *   30 chat line      byte channel, String sender, String text (channel 7 = whisper)
 *   31 notice         String text (runs in the band before chat)
 *   32 icon           byte index (0 mail, 1 message)
 *   35 title reply    byte result (0 changed), String text (the reason when not)
 *   38 nearby players short n, n x (int id, short level, String name, boolean online)
 *   42 team roster    byte n, n x (a packet-12 record in Actor.read's layout, byte mode: 2 the
 *                     leader, 1 follows the leader, 0 acts alone), the leader first; sent when
 *                     the team forms or changes (an invitation accepted, packet 41 flag 0; a
 *                     member's packet 44); n = 0: no team (any more)
 *   53 battle start   int battle id (0 refused), boolean pvp (the answer to 53, or after a
 *                     duel accepted with 64); then the battle state comes in 52 or 67
 *   95 gather reply   boolean ok, String reason (when not ok)
 * </pre>
 * Packets 11, 12, 50, 52, 67 and 80 go to BattleCanvas.handleMessage (12 and 80 only while
 * netEnabled).
 */
public class GameScreen implements CommandListener {

    /** The server address used when no setting names one. */
    private static final String DEFAULT_SERVER = "127.0.0.1:7700";

    // ---- connection ----

    /** Received packets (PacketWriter), oldest first; the frame loop drains it. */
    public static Vector messages = new Vector();
    /** True while the connection to the server is open. */
    public static boolean isConnected;
    /** True while the field takes position and object updates (12 and 80): a map is up. */
    public static boolean netEnabled;

    /**
     * Guards connection, input, output and isConnected as one unit; sendMessage writes while
     * holding it, so packets from different threads never interleave on the stream.
     */
    private static final Object lock = new Object();
    private static StreamConnection connection;
    private static DataInputStream input;
    private static DataOutputStream output;
    /** True while the title screen waits for the connection and the login reply. */
    private static boolean connecting;
    /** Set by the reader thread when the server closed the connection. */
    private static boolean lost;
    /** The title screen's status line (connecting, a refusal, a lost connection), or null. */
    private static String notice;
    /** The name being registered: stored (itimes_data) once the server accepts it. */
    private static String registering;

    // ---- fonts and colours ----

    /** The font of all texts. */
    public static Font font;
    /** Height of one text line. */
    public static int lineHeight;
    /** Height of one list row: a text line plus a gap. */
    public static int rowHeight;
    /** Width of one CJK character. */
    public static int cjkCharWidth;
    /** Rows on one page of a numbered choice (kind 3). */
    public static int choicePageSize;
    /**
     * 0 black text, 1 white text, 2 dark frame, 3 light frame, 4 list background, 5 highlight,
     * 6 dialog background.
     */
    public static int[] colors = {0x000000, 0xFFFFFF, 0x3C2814, 0xD2B478, 0xF0E6C8, 0xFFC850, 0x1E1E3C};
    /** The digit font of the battle status bar: sprite "numbers", frames 0-9 the digits, 10 '/'. */
    public static Sprite numbers;

    // ---- game state shared with the canvas ----

    /** The stored account name (record store itimes_data, type 1). */
    public static String accountName;
    /** The title menu; the canvas sets entry 0 by the stored account. */
    public static String[] menuLabels = {"快速注册", "退出游戏"};
    /** Set while the open dialog is drawn over the world, which is then repainted each frame. */
    public static boolean needsRedraw;
    /** Set when the UI-task panel asks for a redraw; the canvas clears it. */
    public static boolean panelNeedsRedraw;
    /** UI-task panel animation flags (the canvas keeps panelNeedsRedraw while one is set). */
    public static boolean animatingUp;
    public static boolean blinking;
    /** The canvas builds its tile buffer only once a map is loaded (the tile size is known). */
    public static boolean useBuffer;
    /** Set by the canvas when a map has been loaded and the field is up; cleared at the title. */
    public static boolean active;
    /** True from a map request until the map reply has been loaded. */
    public static boolean busy;
    /** The current map's package has arrived and been loaded; cleared by a map change. */
    public static boolean mapLoaded;
    /** The field of the current map is up; cleared by a map change. */
    public static boolean mapReady;
    /** The last login time the map reply (11/1) gives. */
    public static String lastLogin;
    /** The NPC talk request waiting for its answer: {request id, npc id, ms left}, or null. */
    public static int[] pendingRequest;
    /** The running UI task: its id, its parameter and its text, set by the canvas. */
    public static int uiTaskId;
    public static int uiTaskParam;
    public static String uiTaskText;
    /** True while the UI task is up; the panel clears it when the player closes it. */
    public static boolean uiTaskOpen;
    /** True while the gathering mini-game (task 30006) runs; miniGameScore is then its score. */
    public static boolean miniGameRunning;
    /**
     * 500 when the marker stops at the middle, falling to 0 at either end; set to 0 when the
     * player leaves with key 10.
     */
    public static int miniGameScore;
    /** Title change (kind 20): the reply came; the reply refused (replyText holds why). */
    public static boolean titleReplied;
    public static boolean titleRefused;
    /** Outfit change (kind 21): the reply came; the reply carries a text (replyText). */
    public static boolean outfitReplied;
    public static boolean outfitHasText;
    /** The text of the last change reply. */
    public static Object replyText;
    /** The title of the last form opened (the chat form is read by it). */
    public static String formTitle;
    /** Ids of the items listed while the bag is open, else null (no NPC prompts then). */
    public static int[] itemIds;
    /** The UI-task panel, refreshed each frame by the canvas once logged in. */
    public static GameScreen activeScene;

    /** Sender of the last whisper, the target of a whisper reply. */
    private static String lastWhisper;
    /** Server prompts (kinds 3 and 25) whose answer goes back when they leave the queue. */
    private static Vector awaiting = new Vector();

    // ---- the screen ----

    /** What this screen is (see the class comment). */
    public int screenType;
    /** Which button row the touch code uses (0: the seven-button row). */
    public int menuState;
    /** Touch on this screen: 0 pressed, 1 released (at touchX, touchY), -1 none. */
    public int touchState = -1;
    public short touchX;
    public short touchY;
    /** True once the screen has closed itself. */
    public boolean closed;
    /** The form of an input screen (12), or of the forms opened here. */
    public Form form;
    /** Map change (kind 0): the map left, the target map and spawn (-1: default), in tiles. */
    public short sourceMap;
    /**
     * -1 means no map change is pending; updateLoading consumes a target once and resets this to
     * -1.
     */
    public short targetMap = -1;
    public short targetX;
    public short targetY;
    public boolean targetInTiles;
    /** The map to load and where to put the player (startInTiles: in tiles). */
    public short mapId;
    public short startX;
    public short startY;
    public boolean startInTiles;
    /** The field entity whose encounter a battle screen starts. */
    public int entityIndex;

    // Kinds of the lists of a menu screen.
    private static final int LIST_MENU = 0;
    private static final int LIST_LOG = 1;
    private static final int LIST_PLAYERS = 2;
    private static final int LIST_BAG = 3;
    private static final int LIST_SETTINGS = 4;

    /**
     * handleCommand compares against these exact strings, so renaming an entry here means renaming
     * its branch there as well.
     */
    private static final String[] MAIN_MENU = {"发起聊天", "周围玩家", "物品背包", "地图开关", "改变称号",
            "回复密聊", "聊天记录", "系统设置", "脱离卡死", "退出登录"};
    /** Names and ranges of settings[1] to [9] (applyConfig reads them). */
    private static final String[] SETTING_NAMES = {"", "人物显示", "小地图", "宠物图像", "NPC图像", "禁止奔跑",
            "字体大小", "语言", "文字效果", "显示人数"};
    /**
     * Indexed by setting number k, which is the settings-list cursor plus one; index 0 is a
     * placeholder so that list row 0 maps to settings[1].
     */
    private static final short[] SETTING_MIN = {0, 0, 0, 0, 0, 0, 0, 0, 1, 0};
    /**
     * Upper bounds for the same indices; stepping past one wraps to the minimum, e.g. settings[1]
     * at 3 plus one becomes 0, and settings[8] at 1 minus one becomes 3.
     */
    private static final short[] SETTING_MAX = {0, 3, 2, 1, 1, 1, 2, 1, 3, 4};

    /**
     * The highlighted row of the title menu or of a list; updateList clamps it when the list
     * shrinks.
     */
    private int cursor;
    private int listKind;
    /** The menu, log, player or bag entries shown by a menu screen. */
    private Object[] entries = new Object[0];
    /** A request of this screen is out (map, battle). */
    private boolean requested;
    /** Result screen: ms left before it closes by itself. */
    private int timeLeft = 3000;

    static {
        // Fonts and metrics are fixed once, when the class loads; every box and list row in this
        // class is sized from these values.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = font.getHeight();
        rowHeight = lineHeight + 4;
        cjkCharWidth = font.charWidth('\u4e2d');
        choicePageSize = 5;
        // This may stay null if the sprite does not load; drawDigits retries the load and draws
        // nothing until it succeeds.
        numbers = BattleCanvas.loadSprite("numbers");
    }

    /** A screen of the given type (see the class comment); 3 starts as the main menu. */
    public GameScreen(byte type) {
        screenType = type;
        // Only a type-3 screen starts with the main menu; every other type starts with an empty
        // entry array.
        if (type == 3) {
            entries = MAIN_MENU;
        }
    }

    // =====================================================================
    // The connection
    // =====================================================================

    /** The server address setting, "host:port". */
    private static String serverAddress() {
        String address = null;
        // getAppProperty can throw when no MIDlet context exists; the exception is swallowed and
        // the lookup falls through to the system property.
        try {
            if (iTimesMIDlet.instance != null) {
                address = iTimesMIDlet.instance.getAppProperty("Server");
            }
        } catch (RuntimeException e) {
            // no application properties outside an emulator session
        }
        // A blank value counts as missing at each step, so an empty JAD attribute still falls back
        // to the system property and then to the default.
        if (address == null || address.trim().length() == 0) {
            address = System.getProperty("Server");
        }
        if (address == null || address.trim().length() == 0) {
            address = DEFAULT_SERVER;
        }
        address = address.trim();
        if (address.startsWith("socket://")) {
            address = address.substring(9);
        }
        return address;
    }

    /**
     * Connects on a thread of its own and sends the login; the thread then reads packets until
     * the connection ends. A failure leaves a message on the title screen.
     */
    private static void login(final String name, final boolean register) {
        // Any earlier connection is closed first; its reader thread then ends and, because
        // connection no longer points to its own, leaves the shared state alone.
        disconnect();
        // While connecting is set, updateTitle discards keys, so the menu cannot start a second
        // login.
        connecting = true;
        notice = "正在连接服务器...";
        new Thread() {
            public void run() {
                StreamConnection c = null;
                DataInputStream in;
                try {
                    // The third argument asks for timeout exceptions; opening on this thread keeps
                    // a slow connect from stalling the frame loop.
                    c = (StreamConnection) Connector.open("socket://" + serverAddress(), Connector.READ_WRITE, true);
                    in = c.openDataInputStream();
                    DataOutputStream out = c.openDataOutputStream();
                    // The connection and both streams are published together under lock, so
                    // sendMessage sees either no output or a complete connection.
                    synchronized (lock) {
                        connection = c;
                        input = in;
                        output = out;
                        isConnected = true;
                    }
                    notice = "正在登录...";
                    // The login request: mode byte 0 registers a new account, 1 enters an existing
                    // one, then the name follows.
                    PacketWriter p = new PacketWriter((byte) 1);
                    p.write(register ? (byte) 0 : (byte) 1);
                    p.write(name);
                    sendMessage(p);
                } catch (Exception e) {
                    // A failure to open or send closes whatever was opened, leaves a status line
                    // for the title screen and returns before any reader loop starts.
                    if (c != null) {
                        try {
                            c.close();
                        } catch (IOException e2) {
                        }
                    }
                    notice = "无法连接服务器";
                    connecting = false;
                    return;
                }
                try {
                    while (true) {
                        // Each complete packet is appended in arrival order; the loop ends only
                        // through an exception when the stream ends or is closed.
                        messages.addElement(PacketWriter.read(in));
                    }
                } catch (Exception e) {
                    // the stream ended: the server closed it, or disconnect() did
                }
                boolean mine;
                // Only the thread whose connection is still current tears down; a thread replaced
                // by a newer login leaves the new connection untouched.
                synchronized (lock) {
                    mine = connection == c;
                }
                if (mine) {
                    disconnect();
                    // activeScene is set only by a successful login reply, so null means the reply
                    // never came and the title status is written directly; otherwise refresh sees
                    // lost on a later frame and returns to the title from the frame loop.
                    if (activeScene == null) {
                        // still on the title screen, waiting for the login reply
                        connecting = false;
                        notice = "与服务器断开连接";
                    } else {
                        lost = true;
                    }
                }
            }
        }.start();
    }

    /** Closes the connection, if one is open. */
    static void disconnect() {
        StreamConnection c;
        DataInputStream in;
        DataOutputStream out;
        // The references are taken and cleared in one step under lock and closed after it is
        // released, so the lock is held only briefly.
        synchronized (lock) {
            c = connection;
            in = input;
            out = output;
            connection = null;
            input = null;
            output = null;
            isConnected = false;
        }
        try {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
        }
    }

    /** Sends a packet now (finishing it first); nothing happens while not connected. */
    public static void sendMessage(PacketWriter packet) {
        // Holding lock while writing checks output in the same step in which disconnect clears it,
        // and keeps the login thread and the frame loop from writing at once.
        synchronized (lock) {
            if (output == null) {
                return;
            }
            try {
                packet.writeTo(output);
            } catch (IOException e) {
                // the reader thread sees the broken connection
            }
        }
    }

    /** Hands a received packet to the canvas, or handles the packets of this class. */
    public static void handlePacket(PacketWriter packet) {
        // Each case reads exactly its packet's fields in the order they were written, so
        // reordering a read misparses everything after it; unknown commands are ignored.
        switch (packet.command) {
            case 11: {
                // handleMessage sets active once a map reply (11/1) is loaded.
                boolean wasActive = active;
                active = false;
                BattleCanvas.handleMessage(packet);
                if (active) {
                    // A loaded map marks both map flags and lets the canvas build its tile buffer.
                    mapLoaded = true;
                    mapReady = true;
                    useBuffer = true;
                } else {
                    active = wasActive;
                }
                break;
            }
            case 12:
            case 80:
                // Position and object updates that arrive before a map is up are dropped rather
                // than applied to an empty field.
                if (netEnabled) {
                    BattleCanvas.handleMessage(packet);
                }
                break;
            case 50:
            case 52:
            case 67:
                BattleCanvas.handleMessage(packet);
                break;
            case 1:
                loginReply(packet);
                break;
            case 20:
                prompt(packet);
                break;
            case 30: {
                byte channel = packet.readByte();
                String sender = packet.readString();
                String text = packet.readString();
                // Channel 7 is the whisper channel; its sender becomes the target of the
                // reply-whisper menu entry and of the reply chat form.
                if (channel == 7) {
                    lastWhisper = sender;
                }
                BattleCanvas.addLimited(BattleCanvas.chatMessages, new NetMessage(sender, text, channel));
                break;
            }
            case 31:
                // Notices go on the urgent list under a fixed sender label on channel 6.
                BattleCanvas.addLimited(BattleCanvas.urgentMessages, new NetMessage("系统", packet.readString(), 6));
                break;
            case 32: {
                byte index = packet.readByte();
                // Only icons 0 and 1 exist; any other index is ignored.
                if (index == 0 || index == 1) {
                    BattleCanvas.enableIcon(index);
                }
                break;
            }
            case 35: {
                byte result = packet.readByte();
                // The text is read whatever the result, because the packet always carries it;
                // replyText and titleRefused are set before titleReplied, so a reader that sees
                // the reply flag also sees the complete reply.
                replyText = packet.readString();
                titleRefused = result != 0;
                titleReplied = true;
                break;
            }
            case 38: {
                // n is a signed short, so 0 or a negative count adds no players.
                short n = packet.readShort();
                for (int i = 0; i < n; i++) {
                    int id = packet.readInt();
                    short level = packet.readShort();
                    String name = packet.readString();
                    boolean online = packet.readBoolean();
                    Integer key = new Integer(id);
                    BattleCanvas.setPlayerInfo(key, level, name);
                    BattleCanvas.updatePresence(id, level, online, true);
                    BattleCanvas.setName(key, name);
                }
                break;
            }
            case 21:
                // Java evaluates arguments left to right, so the byte code is read before the int
                // parameter, matching the packet order.
                BattleCanvas.sendEventByCode(packet.readByte(), packet.readInt());
                break;
            case 53:
                // As above, the battle id is read before the pvp flag because arguments are
                // evaluated left to right.
                battleStart(packet.readInt(), packet.readBoolean());
                break;
            case 42:
                roster(packet);
                break;
            case 95: {
                // The gathering progress (kind 14) waits for this reply.
                boolean ok = packet.readBoolean();
                // Acceptance only lets the queued gathering progress continue; a refusal rewrites
                // the first queued kind-14 message in place, with values[1] set to 1 and its text
                // set to the reason, and if none is queued, the reason is dropped.
                if (ok) {
                    BattleCanvas.gatherAccepted = true;
                } else {
                    String reason = packet.readString();
                    Message m = findQueued(14);
                    if (m != null) {
                        m.values[1] = 1;
                        m.texts = new String[] {reason};
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    // The first queued message of a kind, or null.
    private static Message findQueued(int kind) {
        // Scans from the front of the queue, so the oldest message of the kind is returned.
        for (int i = 0; i < BattleCanvas.actionQueue.size(); i++) {
            Message m = (Message) BattleCanvas.actionQueue.elementAt(i);
            if (m.kind() == kind) {
                return m;
            }
        }
        return null;
    }

    // Login reply: the player enters the loading screen of his map, or the title shows why not.
    private static void loginReply(PacketWriter packet) {
        // Any reply ends the waiting state, so the title menu takes keys again.
        connecting = false;
        // A refusal shows the reason on the title, forgets the pending registration so nothing is
        // stored, and closes the connection; the reader thread then finds connection no longer its
        // own and sets no lost flag.
        if (packet.readByte() != 0) {
            notice = packet.readString();
            registering = null;
            disconnect();
            return;
        }
        notice = null;
        // The name is stored as a type-1 record only after the server accepts it, and the first
        // title entry switches to the enter label for later sessions.
        if (registering != null) {
            BattleCanvas.saveTypedRecord("itimes_data", BattleCanvas.toUtfBytes(registering), (byte) 1);
            accountName = registering;
            menuLabels[0] = "快速进入";
            registering = null;
        }
        Player p = BattleCanvas.player;
        // Fields are read in packet order: id, name, level, then map and spawn, then the bag.
        p.id = packet.readInt();
        p.name = packet.readString();
        p.level = packet.readShort();
        GameScreen loading = new GameScreen((byte) 2);
        loading.mapId = packet.readShort();
        loading.startX = packet.readShort();
        loading.startY = packet.readShort();
        // The login spawn is always given in tiles.
        loading.startInTiles = true;
        // the bag: items by id (type 0)
        p.items.removeAllElements();
        // n is a signed byte, so a count above 127 reads as negative and the loop adds nothing.
        for (int n = packet.readByte(); n > 0; n--) {
            Item item = new Item((byte) 0);
            item.id = packet.readInt();
            item.count = packet.readShort();
            p.addItem(item);
        }
        // Setting activeScene marks the session as logged in: refresh starts running every frame,
        // and a later lost connection goes through lost instead of the title status.
        activeScene = new GameScreen((byte) 1);
        BattleCanvas.sendTypeTable();
        // The loading screen becomes the open dialog; its first update sends the map request.
        BattleCanvas.setScreen(loading);
    }

    // Packet 20: a prompt from the server, queued on the canvas' field queue.
    private static void prompt(PacketWriter packet) {
        // A prompt that carries the id of the pending NPC talk request answers that request, so it
        // stops counting down.
        if (pendingRequest != null && pendingRequest[0] == packet.id) {
            pendingRequest = null;
        }
        // An unknown kind returns from the switch before anything is queued.
        int kind = packet.readByte();
        // priority 3, as the toasts: a toast does not push a prompt out of the queue, nor the
        // other way round. The canvas' handlers of kinds 1 and 3 leave the key they read in the
        // frame's snapshot; these wait in state 2, under which the field's shortcuts don't run.
        Message m = new Message(kind, 3, kind == 1 || kind == 3 ? 2 : 0);
        switch (kind) {
            case 1: {
                Sprite portrait = null;
                int npcId = packet.readInt();
                if (npcId != 0) {
                    Actor npc = BattleCanvas.findNpcById(npcId);
                    if (npc != null) {
                        portrait = npc.sprite;
                    }
                }
                // The text wraps at the screen width less a 30-pixel margin, less the portrait and
                // a 6-pixel gap; e.g. a 176-wide screen with a 40-wide portrait wraps at 176 - 30
                // - 46 = 100 pixels.
                int width = BattleCanvas.screenWidth - 30;
                if (portrait != null) {
                    width -= portrait.frameWidth(0) + 6;
                }
                Vector v = BattleCanvas.wrapMarkup(packet.readString(), width, font);
                Object[] rows = new Object[v.size()];
                v.copyInto(rows);
                m.args = new Object[] {portrait, rows};
                // A page is three rows from values[0]; values[2] segments make it up.
                m.values[0] = 0;
                m.values[2] = BattleCanvas.countGroupRun(rows, 0, 3);
                break;
            }
            case 3: {
                String[] options = packet.readStrings();
                Object[] items = new Object[options.length];
                for (int i = 0; i < options.length; i++) {
                    // Options are numbered for the keypad: 1 to 9, then 0 for the tenth; an
                    // eleventh option would be numbered 11.
                    items[i] = (i + 1 == 10 ? 0 : i + 1) + "." + options[i];
                }
                m.args = items;
                m.values[0] = options.length;
                // selectedIndex is reset, so the answer that refresh sends is -1 unless the player
                // picks an option.
                BattleCanvas.selectedIndex = -1;
                // Kept so that refresh can send the answer, packet 24, once the canvas removes
                // this message from its queue.
                awaiting.addElement(m);
                break;
            }
            case 4: {
                int n = packet.readByte();
                Object[] items = new Object[n];
                for (int i = 0; i < n; i++) {
                    int code = packet.readByte();
                    // Each entry becomes an {item code, amount} pair; the code is read in its own
                    // statement first, so the pair keeps the packet order.
                    items[i] = new int[] {code, packet.readInt()};
                }
                m.args = items;
                // The trailing int is how many ms the list stays shown.
                m.values[0] = packet.readInt();
                break;
            }
            case 22:
                // values[4] holds the requester id and values[5] the time to answer; the text
                // wraps at a fixed 160 pixels.
                m.values[4] = packet.readInt();
                m.values[5] = packet.readInt();
                m.texts = BattleCanvas.wrapText(packet.readString(), 160, font);
                break;
            case 23:
                // The inviter's id is stored as the team leader id as soon as the invitation
                // arrives, before it is answered.
                BattleCanvas.teamLeaderId = packet.readInt();
                m.values[0] = packet.readInt();
                m.texts = BattleCanvas.wrapText(packet.readString(), 160, font);
                break;
            case 25:
                m.texts = new String[] {packet.readString()};
                // Like kind 3, the text prompt is answered by refresh once it leaves the canvas
                // queue.
                awaiting.addElement(m);
                break;
            case 31:
                m.values[0] = packet.readInt();
                break;
            case 32:
                break;
            default:
                return;
        }
        // Every known kind ends here on the canvas' queue.
        BattleCanvas.enqueueTask(m);
    }

    // Packet 42: the team (the leader first). Each member is put on the canvas' team list (a
    // member already there is updated in place); the leader and this player's own mode set the
    // canvas' team state. n = 0 ends the team.
    private static void roster(PacketWriter packet) {
        int n = packet.readByte();
        // An empty roster clears the team through resetState and leaves inTeam untouched.
        if (n == 0) {
            BattleCanvas.resetState();
            return;
        }
        for (int i = 0; i < n; i++) {
            Actor entry = new Actor((byte) 1);
            try {
                // Each member is a full Actor record, and the mode byte follows it.
                entry.read(packet);
            } catch (IOException e) {
            }
            entry.teamRole = packet.readByte();
            // the leader and the followers move with the team
            entry.active = entry.teamRole != 0;
            BattleCanvas.setEntryTarget(entry, entry.mapId, entry.x, entry.y);
            if (entry.teamRole == 2) {
                BattleCanvas.teamLeaderId = entry.id;
                // isTeamLeader is true only when the leader's entry is this player.
                BattleCanvas.isTeamLeader = entry.id == BattleCanvas.player.id;
            }
            if (entry.id == BattleCanvas.player.id) {
                // This player's own role is taken from its entry in the list.
                BattleCanvas.teamRole = entry.teamRole;
            }
            BattleCanvas.putEntry(entry);
        }
        // The list is sorted and rebuilt once, after all members have been put.
        BattleCanvas.sortEntries();
        BattleCanvas.rebuildEntries();
        BattleCanvas.inTeam = true;
    }

    // Packet 53: a server battle (or a duel) starts with the given id, or is refused.
    private static void battleStart(int battleId, boolean pvp) {
        GameScreen d = BattleCanvas.dialog;
        // An open type-52 dialog is waiting for this reply, so the battle comes from its
        // encounter; otherwise the reply belongs to a duel.
        boolean fromEncounter = d != null && d.screenType == 52;
        BattleCanvas canvas = BattleCanvas.instance;
        // A battle id of 0 or below is a refusal: no battle starts, and only a waiting encounter
        // dialog closes.
        if (battleId > 0) {
            try {
                if (fromEncounter) {
                    canvas.spawnEncounterEnemies(d.entityIndex);
                } else {
                    // a duel: the opponent's unit is filled in by the battle state packets; it
                    // stands in the middle, in the looks of the challenger (challengerId) as the
                    // map shows it, else in the first character sheet
                    Npc opponent = new Npc();
                    Actor challenger = BattleCanvas.getEntryById(BattleCanvas.challengerId);
                    opponent.sprite = challenger != null ? challenger.sprite : BattleCanvas.charSprites[0];
                    opponent.placeInSlot((byte) 2);
                    // The opponent sits alone in slot 2; the two other enemy slots stay null.
                    canvas.enemies = new Npc[] {opponent, null, null};
                }
                BattleCanvas.pvpBattle = pvp;
                canvas.startBattle(battleId);
            } catch (RuntimeException e) {
                canvas.resetBattle();
            }
        }
        // The encounter dialog closes even on a refusal; a duel has no dialog of its own, so the
        // open dialog is cleared only when a battle actually starts.
        if (fromEncounter) {
            d.close();
        } else if (battleId > 0) {
            BattleCanvas.setScreen(null);
        }
    }

    // Back to the title screen after a logout or a lost connection.
    private static void toTitle(String text) {
        // The connection and every session flag are torn down before the title appears, so the
        // next login starts from a clean state.
        disconnect();
        connecting = false;
        active = false;
        useBuffer = false;
        mapLoaded = false;
        mapReady = false;
        busy = false;
        uiTaskOpen = false;
        miniGameRunning = false;
        // With activeScene null, refresh stops running, and a later lost connection reports to the
        // title status line.
        activeScene = null;
        pendingRequest = null;
        awaiting.removeAllElements();
        // Packets still queued from the old connection are dropped, so they are not applied after
        // the reset.
        messages.removeAllElements();
        BattleCanvas.reset();
        BattleCanvas.createPlayer(100, 100);
        // A null text leaves the title without a status line, as after a logout.
        notice = text;
        BattleCanvas.setScreen(new GameScreen((byte) 0));
    }

    // =====================================================================
    // Per frame
    // =====================================================================

    /**
     * Called every frame once logged in (as activeScene): notices a lost connection, counts down
     * the NPC talk request, answers server prompts that have been answered, and opens the UI-task
     * panel while a task or the mini-game runs.
     */
    public void refresh() {
        if (lost) {
            // lost is cleared before toTitle, so the return to the title happens only once.
            lost = false;
            toTitle("与服务器断开连接");
            return;
        }
        if (pendingRequest != null) {
            // Each frame counts as at least 75 ms; e.g. with 40 ms frames a request with 3000 ms
            // left still expires after 3000 / 75 = 40 frames.
            pendingRequest[2] -= BattleCanvas.frameTime > 75L ? (int) BattleCanvas.frameTime : 75;
            if (pendingRequest[2] <= 0) {
                pendingRequest = null;
            }
        }
        // Walks backwards, so removing an element does not skip the next one.
        for (int i = awaiting.size() - 1; i >= 0; i--) {
            Message m = (Message) awaiting.elementAt(i);
            // A prompt leaves the action queue once the player has answered it, and only then is
            // its answer sent: kind 3 sends the picked index, kind 25 the typed text.
            if (!BattleCanvas.actionQueue.contains(m)) {
                awaiting.removeElementAt(i);
                BattleCanvas.sendValues((byte) 24, m.kind() == 3
                        ? new Object[] {new Byte((byte) 3), new Byte((byte) BattleCanvas.selectedIndex)}
                        : new Object[] {new Byte((byte) 25), BattleCanvas.inputText}, false, 0L);
            }
        }
        // The panel opens only when nothing else holds the screen: no open dialog, no battle and
        // no pending chat form.
        if ((uiTaskOpen || miniGameRunning) && BattleCanvas.dialog == null && BattleCanvas.battleIndex < 0
                && !BattleCanvas.chatInputPending) {
            // This same object becomes the task panel each time it reopens; closed is reset so
            // that updateTask can close it again.
            screenType = 1;
            menuState = 2;
            closed = false;
            panelNeedsRedraw = true;
            BattleCanvas.setScreen(this);
        }
    }

    /** Called every frame while this screen is the open dialog. */
    public void update() {
        // Types 1, 3 and 50 and above draw over the world; for the others (title, loading, input),
        // update repaints the canvas itself.
        needsRedraw = screenType == 1 || screenType == 3 || screenType >= 50;
        switch (screenType) {
            case 0:
                updateTitle();
                break;
            case 1:
                updateTask();
                break;
            case 2:
                updateLoading();
                break;
            case 3:
                updateList();
                break;
            case 50:
            case 52:
                updateBattleStart();
                break;
            case 51:
                updateResult();
                break;
            default:
                break;
        }
        // The frame loop repaints only for a screen drawn over the world.
        if (!needsRedraw && BattleCanvas.instance != null) {
            BattleCanvas.instance.repaint();
        }
    }

    // Closes this screen: the field (or battle) is shown again.
    private void close() {
        closed = true;
        // Only the open dialog clears the canvas' screen; a screen that has already been replaced
        // just marks itself closed.
        if (BattleCanvas.dialog == this) {
            BattleCanvas.setScreen(null);
        }
    }

    private void updateTitle() {
        if (connecting) {
            // Keys pressed while connecting are discarded, so they do not act once the menu
            // returns.
            BattleCanvas.clearKeys();
            return;
        }
        int n = menuLabels.length;
        if (BattleCanvas.wasPressed(0, true)) {
            // Up and down wrap round: with two labels, up from 0 goes to (0 + 2 - 1) % 2 = 1.
            cursor = (cursor + n - 1) % n;
        } else if (BattleCanvas.wasPressed(1, true)) {
            cursor = (cursor + 1) % n;
        } else if (BattleCanvas.wasPressed(4, true) || BattleCanvas.wasPressed(9, true)) {
            String label = menuLabels[cursor];
            // The enter label without a stored name falls back to the register form.
            if (label.equals("快速注册")
                    || label.equals("快速进入") && (accountName == null || accountName.trim().length() == 0)) {
                openForm("快速注册", "帐号名称:", "");
            } else if (label.equals("快速进入")) {
                login(accountName.trim(), false);
            } else if (label.equals("退出游戏")) {
                // destroyApp and then notifyDestroyed, the MIDP order for a MIDlet that ends
                // itself.
                iTimesMIDlet.instance.destroyApp(true);
                iTimesMIDlet.instance.notifyDestroyed();
            }
        }
    }

    private void updateLoading() {
        // targetMap is consumed once; later frames see -1 and keep the start computed here.
        if (targetMap >= 0) {
            // A map change: load the target map; -1 is the package's default spawn.
            mapId = targetMap;
            // Either coordinate negative selects the map's default spawn, in tiles.
            if (targetX < 0 || targetY < 0) {
                startX = BattleCanvas.defaultSpawnX;
                startY = BattleCanvas.defaultSpawnY;
                startInTiles = true;
            } else {
                startX = targetX;
                startY = targetY;
                startInTiles = targetInTiles;
            }
            targetMap = -1;
        }
        // requested lets the map request go out only once per loading screen; the flags mark the
        // map as pending until handlePacket sees it loaded.
        if (!requested) {
            requested = true;
            mapLoaded = false;
            mapReady = false;
            busy = true;
            PacketWriter p = new PacketWriter((byte) 11);
            try {
                p.writeString("MotoE680");
                p.writeShort((short) -1);
                p.writeShort((short) 1);
                p.writeShort(mapId);
                p.finish();
                sendMessage(p);
            } catch (IOException e) {
            }
        }
    }

    private void updateBattleStart() {
        // Type 50 starts a local battle and closes within one frame; type 52 sends one battle
        // request and waits for packet 53, whose handler closes it.
        if (screenType == 50) {
            // A local battle against the entity's encounter table.
            BattleCanvas canvas = BattleCanvas.instance;
            try {
                canvas.spawnEncounterEnemies(entityIndex);
                canvas.startBattle(0);
            } catch (RuntimeException e) {
                canvas.resetBattle();
            }
            close();
        } else if (!requested) {
            requested = true;
            // The request carries the field entity's id, not its index in entities.
            BattleCanvas.sendValues((byte) 53, new Object[] {new Integer(BattleCanvas.entities[entityIndex].id)}, false, 0L);
        }
    }

    private void updateResult() {
        // At least 75 ms is counted per frame, so the default 3000 ms closes the screen after at
        // most 40 frames; a key closes it sooner.
        timeLeft -= BattleCanvas.frameTime > 75L ? (int) BattleCanvas.frameTime : 75;
        if (BattleCanvas.wasPressed(4, true) || BattleCanvas.wasPressed(9, true)
                || BattleCanvas.wasPressed(10, true) || timeLeft <= 0) {
            // The battle is reset before the screen closes, so the field is shown without leftover
            // battle state.
            BattleCanvas.instance.resetBattle();
            close();
        }
    }

    private void updateTask() {
        if (miniGameRunning) {
            // The mini-game: FIRE stops the swinging marker; the nearer the middle, the higher
            // the score (0 to 500).
            if (BattleCanvas.wasPressed(4, true) || BattleCanvas.wasPressed(9, true)) {
                // E.g. a marker at 50 scores 500, at 30 scores 500 - 20 * 10 = 300, and at 0 or
                // 100 scores 0.
                miniGameScore = 500 - Math.abs(markerPosition() - 50) * 10;
                miniGameRunning = false;
                close();
            } else if (BattleCanvas.wasPressed(10, true)) {
                miniGameScore = 0;
                miniGameRunning = false;
                close();
            }
        } else if (uiTaskOpen) {
            if (BattleCanvas.wasPressed(4, true) || BattleCanvas.wasPressed(9, true)
                    || BattleCanvas.wasPressed(10, true)) {
                uiTaskOpen = false;
                close();
            }
        } else {
            // With neither a task nor the mini-game running, the panel closes itself on its first
            // frame.
            close();
        }
    }

    // The mini-game's marker, 0 to 100 and back.
    private static int markerPosition() {
        // animTick * 5 % 200 runs from 0 to 199, and values past 100 fold back, e.g. 130 gives 70,
        // so the marker sweeps 0 to 100 and back every 40 ticks.
        int p = (int) (BattleCanvas.animTick * 5 % 200);
        return p <= 100 ? p : 200 - p;
    }

    private void updateList() {
        // The log, player and settings lists are rebuilt every frame, so new chat lines, arriving
        // player replies and changed values show at once; the menu and bag lists keep their
        // entries.
        if (listKind == LIST_LOG) {
            entries = chatLines();
        } else if (listKind == LIST_PLAYERS) {
            entries = playerLines();
        } else if (listKind == LIST_SETTINGS) {
            entries = settingLines();
        }
        int n = entries.length;
        // Keeps the cursor inside a list that has shrunk; an empty list leaves it at 0.
        if (cursor >= n) {
            cursor = n > 0 ? n - 1 : 0;
        }
        boolean choose = false;
        if (touchState == 1) {
            // A tap on a row picks it.
            int row = tappedRow(n);
            touchState = -1;
            if (row >= 0) {
                cursor = row;
                choose = true;
            }
        }
        // Key 10 leaves any list, and leaving the settings list applies them first.
        if (BattleCanvas.wasPressed(10, true)) {
            if (listKind == LIST_SETTINGS) {
                BattleCanvas.applyConfig();
            }
            itemIds = null;
            close();
            return;
        }
        // An empty list takes no other keys, so entries[cursor] is never read on an empty array.
        if (n == 0) {
            return;
        }
        int step = 0;
        if (listKind == LIST_SETTINGS) {
            if (BattleCanvas.wasPressed(2, true)) {
                step = -1;
            } else if (BattleCanvas.wasPressed(3, true)) {
                step = 1;
            }
        }
        if (BattleCanvas.wasPressed(0, true)) {
            cursor = (cursor + n - 1) % n;
        } else if (BattleCanvas.wasPressed(1, true)) {
            cursor = (cursor + 1) % n;
        } else if (step != 0) {
            // left and right change the setting within its range, wrapping round
            int k = cursor + 1;
            // k = cursor + 1 because settings row 0 shows settings[1]; e.g. cursor 7 is
            // settings[8], whose range is 1 to 3, so 1 minus one wraps to 3.
            int v = BattleCanvas.settings[k] + step;
            if (v > SETTING_MAX[k]) {
                v = SETTING_MIN[k];
            } else if (v < SETTING_MIN[k]) {
                v = SETTING_MAX[k];
            }
            BattleCanvas.settings[k] = (short) v;
            BattleCanvas.applyConfig();
        } else if (BattleCanvas.wasPressed(4, true) || BattleCanvas.wasPressed(9, true)) {
            choose = true;
        }
        if (choose) {
            if (listKind == LIST_MENU) {
                handleCommand((String) entries[cursor]);
            } else if (listKind == LIST_BAG) {
                // The adjustment is an Item of the same type and id with count -1, added through
                // addItem after the use request is sent.
                Item item = (Item) entries[cursor];
                BattleCanvas.sendRequest(item, (byte) 0, 1);
                // one used: the bag holds one less
                Item used = new Item(item.type);
                used.id = item.id;
                used.count = -1;
                BattleCanvas.player.addItem(used);
                itemIds = null;
                close();
            } else if (listKind == LIST_SETTINGS) {
                BattleCanvas.applyConfig();
                close();
            } else {
                // Log and player rows only close the list.
                close();
            }
        }
    }

    // The row of a list drawn centred by drawList under the tap, or -1.
    private int tappedRow(int n) {
        // Mirrors a centred box of n rows plus 6 pixels of frame; e.g. 5 rows of 16 on a 208-high
        // screen give height 86 and top 61, and a tap at y 100 picks row (100 - 61 - 3) / 16 = 2.
        int height = n * rowHeight + 6;
        int top = (BattleCanvas.screenHeight - height) / 2;
        // A box taller than the screen gives a negative top, and taps then pick nothing.
        if (top < 0 || touchY < top + 3) {
            return -1;
        }
        int row = (touchY - top - 3) / rowHeight;
        return row < n ? row : -1;
    }

    private static Object[] chatLines() {
        Vector list = BattleCanvas.chatMessages;
        Object[] lines = new Object[list.size()];
        for (int i = 0; i < lines.length; i++) {
            NetMessage m = (NetMessage) list.elementAt(i);
            lines[i] = m.texts[0] + "：" + m.texts[1];
        }
        return lines;
    }

    private static Object[] playerLines() {
        Hashtable table = BattleCanvas.playerInfo;
        Object[] lines = new Object[table.size()];
        for (int i = 0; i < lines.length; i++) {
            String[] info = (String[]) BattleCanvas.getEntry(table, i, false);
            lines[i] = info[0] + " " + info[2] + "级 " + info[1];
        }
        return lines;
    }

    private static Object[] settingLines() {
        // Nine rows for settings 1 to 9; row k - 1 shows setting k's name and its current number.
        Object[] lines = new Object[9];
        for (int k = 1; k <= 9; k++) {
            lines[k - 1] = SETTING_NAMES[k] + ": " + BattleCanvas.settings[k];
        }
        return lines;
    }

    // =====================================================================
    // Commands and forms
    // =====================================================================

    /** Runs a main-menu entry or a field shortcut (the labels of the canvas' shortcut lists). */
    public void handleCommand(String label) {
        // Each branch decides whether this menu closes: list entries reuse the screen as the new
        // dialog, while the others close it first.
        if (label.equals("发起聊天")) {
            close();
            openChatForm(false);
        } else if (label.equals("回复密聊")) {
            close();
            // With no whisper received yet, a reply is refused with a short message.
            if (lastWhisper == null) {
                BattleCanvas.showMessage("没有可以回复的密聊", (byte) 3);
            } else {
                openChatForm(true);
            }
        } else if (label.equals("周围玩家")) {
            // The player table is emptied before the request, so the list fills only from the
            // reply; it opens empty and updateList rebuilds it every frame.
            BattleCanvas.playerInfo.clear();
            BattleCanvas.sendValues((byte) 38, new Object[0], false, 0L);
            showList(LIST_PLAYERS, new Object[0]);
        } else if (label.equals("物品背包")) {
            Vector bag = BattleCanvas.player.items;
            Object[] items = new Object[bag.size()];
            bag.copyInto(items);
            // itemIds mirrors the bag order while the bag list is open, and it is set back to null
            // when the bag is empty.
            itemIds = new int[items.length];
            for (int i = 0; i < items.length; i++) {
                itemIds[i] = ((Item) items[i]).id;
            }
            if (items.length == 0) {
                itemIds = null;
                close();
                BattleCanvas.showMessage("背包是空的", (byte) 3);
            } else {
                showList(LIST_BAG, items);
            }
        } else if (label.equals("地图开关")) {
            // The minimap setting cycles 0, 1 (hidden), 2.
            BattleCanvas.settings[2] = (short) ((BattleCanvas.minimapMode + 1) % 3);
            BattleCanvas.applyConfig();
            close();
        } else if (label.equals("改变称号")) {
            close();
            openForm("改变称号", "新称号:", "");
        } else if (label.equals("聊天记录")) {
            // the newest line is selected
            showList(LIST_LOG, chatLines());
            // showList resets the cursor to 0, so the newest line is selected after it.
            cursor = entries.length > 0 ? entries.length - 1 : 0;
        } else if (label.equals("系统设置")) {
            showList(LIST_SETTINGS, settingLines());
        } else if (label.equals("脱离卡死")) {
            close();
            BattleCanvas.requestLocate();
        } else if (label.equals("退出登录")) {
            // closed is set directly because toTitle replaces the open dialog with a new title
            // screen.
            closed = true;
            toTitle(null);
        }
    }

    // Shows one of the lists on this screen (as the open dialog).
    private void showList(int kind, Object[] list) {
        // The screen switches to type 3 in place and becomes the open dialog, so a menu entry
        // reuses this same object.
        screenType = 3;
        listKind = kind;
        entries = list;
        cursor = 0;
        closed = false;
        BattleCanvas.setScreen(this);
    }

    /** Opens the chat form: a text and a channel, or a whisper reply to the last whisperer. */
    public void openChatForm(boolean reply) {
        // no whisper yet: the chat form ('#' in battle opens it without asking)
        reply = reply && lastWhisper != null;
        // commandAction picks the send branch by this title.
        formTitle = reply ? "回复密聊" : "发起聊天";
        form = new Form(formTitle);
        form.append(new TextField(reply ? "对" + lastWhisper + "说:" : "内容:", "", 100, TextField.ANY));
        ChoiceGroup channels = new ChoiceGroup("频道:", Choice.EXCLUSIVE, BattleCanvas.channelNames, null);
        // A reply preselects channel 7, the whisper channel; otherwise channel 0.
        channels.setSelectedIndex(reply ? 7 : 0, true);
        form.append(channels);
        form.addCommand(new Command("发送", Command.OK, 1));
        form.addCommand(new Command("返回", Command.BACK, 1));
        form.setCommandListener(this);
        // While chatInputPending is set, refresh does not open the task panel; the back command
        // clears it.
        BattleCanvas.chatInputPending = true;
        BattleCanvas.display.setCurrent(form);
    }

    // A form with one text field and the commands 确定 and 返回.
    private void openForm(String title, String label, String text) {
        formTitle = title;
        form = new Form(title);
        // The field takes at most 16 characters.
        form.append(new TextField(label, text, 16, TextField.ANY));
        form.addCommand(new Command("确定", Command.OK, 1));
        form.addCommand(new Command("返回", Command.BACK, 1));
        form.setCommandListener(this);
        BattleCanvas.display.setCurrent(form);
    }

    /** The commands of the forms: register, chat, change title and the text input (12). */
    public void commandAction(Command command, Displayable displayable) {
        String label = command.getLabel();
        // Any command other than BACK counts as confirming.
        boolean ok = command.getCommandType() != Command.BACK;
        if (screenType == 12) {
            // The text input of a script or server prompt (kind 25).
            BattleCanvas.inputText = ok ? ((TextField) form.get(0)).getString() : "";
            BattleCanvas.inputDone = true;
            BattleCanvas.display.setCurrent(BattleCanvas.instance);
            return;
        }
        // The other forms are told apart by title, so these titles must match the ones openForm
        // and openChatForm set.
        String title = form.getTitle();
        if (title.equals("发起聊天") || title.equals("回复密聊")) {
            if (label.equals("发送")) {
                BattleCanvas.readChatInput();
                String text = BattleCanvas.chatMessage;
                if (text != null && text.length() > 0) {
                    // The whisper target is sent only when replying with channel 7 still selected;
                    // otherwise the target is empty.
                    boolean whisper = title.equals("回复密聊") && BattleCanvas.chatChannel == 7;
                    BattleCanvas.sendValues((byte) 30, new Object[] {new Byte((byte) BattleCanvas.chatChannel),
                            text, whisper ? lastWhisper : ""}, false, 0L);
                }
            } else {
                BattleCanvas.chatInputPending = false;
            }
            BattleCanvas.display.setCurrent(BattleCanvas.instance);
        } else if (title.equals("快速注册")) {
            if (!ok) {
                BattleCanvas.display.setCurrent(BattleCanvas.instance);
                return;
            }
            String name = ((TextField) form.get(0)).getString().trim();
            if (name.length() == 0) {
                // Refused: the form stays, with the reason under the field.
                if (form.size() < 2) {
                    form.append(new StringItem(null, "帐号名称不能为空"));
                }
                return;
            }
            // stored once the server accepts the name (loginReply)
            registering = name;
            BattleCanvas.display.setCurrent(BattleCanvas.instance);
            login(name, true);
        } else if (title.equals("改变称号")) {
            String text = ((TextField) form.get(0)).getString().trim();
            if (ok && text.length() > 0) {
                BattleCanvas.sendValues((byte) 35, new Object[] {text}, false, 0L);
                // The old reply is cleared before the kind-20 message is queued, so that message
                // waits for the reply to this request.
                clearTitleReply();
                // kind 20 waits for the reply (titleReplied)
                BattleCanvas.enqueueTask(new Message(20, 2, 0));
            }
            BattleCanvas.display.setCurrent(BattleCanvas.instance);
        }
    }

    /** Clears the title-change reply (kind 20). */
    public static void clearTitleReply() {
        titleReplied = false;
        titleRefused = false;
    }

    /** Clears the outfit-change reply (kind 21). */
    public static void clearOutfitReply() {
        outfitReplied = false;
        outfitHasText = false;
    }

    // =====================================================================
    // Painting
    // =====================================================================

    /** Draws this screen over what the canvas has drawn. */
    public void paint(Graphics g) {
        g.setFont(font);
        switch (screenType) {
            case 0:
                // -1, -1 centres the title menu on the screen.
                BattleCanvas.drawListBox(g, menuLabels, -1, -1, cursor, 0);
                if (notice != null) {
                    // The status line sits at three quarters of the screen height, wrapped 40
                    // pixels narrower than the screen.
                    drawTextBox(g, -1, BattleCanvas.screenHeight * 3 / 4,
                            BattleCanvas.wrapText(notice, BattleCanvas.screenWidth - 40, font), null, null, 0);
                }
                break;
            case 1:
                paintTask(g);
                break;
            case 3:
                if (entries.length == 0) {
                    drawTextBox(g, -1, -1, new String[] {listKind == LIST_PLAYERS ? "周围没有玩家" : "没有内容"},
                            null, null, 4);
                } else {
                    BattleCanvas.drawListBox(g, entries, -1, -1, cursor, 0);
                }
                break;
            case 51: {
                String text = "战斗结束";
                // A dead player takes precedence over all enemies being down; if neither holds,
                // the neutral ending text is shown.
                if (BattleCanvas.player.isDead()) {
                    text = "战斗失败";
                } else if (allEnemiesDown()) {
                    text = "战斗胜利";
                }
                drawTextBox(g, -1, -1, new String[] {text}, null, null, 4);
                break;
            }
            default:
                drawTextBox(g, -1, -1, new String[] {"请稍候..."}, null, null, 0);
                break;
        }
    }

    private static boolean allEnemiesDown() {
        Npc[] enemies = BattleCanvas.instance.enemies;
        // A missing enemy array counts as not all down; null slots are skipped, so an array
        // holding only nulls counts as all down.
        if (enemies == null) {
            return false;
        }
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null && !enemies[i].isDefeated()) {
                return false;
            }
        }
        return true;
    }

    // The UI-task panel: the taken script's title and page, or the mini-game.
    private void paintTask(Graphics g) {
        // The title comes from the battle queue's current script when there is one, otherwise from
        // a label with uiTaskId.
        EventScript script = BattleCanvas.battleQueue == null ? null : BattleCanvas.battleQueue.current;
        Vector lines = new Vector();
        lines.addElement(script != null ? script.name : "任务 " + uiTaskId);
        int width = BattleCanvas.screenWidth - 40;
        if (miniGameRunning) {
            addWrapped(lines, "在标记移到中间时按确定键", width);
        } else {
            if (script != null) {
                for (int i = 0; i < script.lines.length; i++) {
                    addWrapped(lines, script.lines[i], width);
                }
            }
            if (uiTaskText != null && uiTaskText.length() > 0) {
                addWrapped(lines, uiTaskText, width);
            }
        }
        Object[] rows = new Object[lines.size()];
        lines.copyInto(rows);
        drawTextBox(g, -1, 20, rows, null, null, 4);
        if (miniGameRunning) {
            // the bar with its marker, under the text
            int w = 104;
            int x = (BattleCanvas.screenWidth - w) / 2;
            int y = BattleCanvas.screenHeight / 2 + 40;
            drawFramedPanel(g, x, y, w, 12, true, colors[4]);
            g.setColor(0x00C000);
            g.fillRect(x + 42, y + 2, 20, 8);
            g.setColor(0xFF0000);
            g.fillRect(x + 2 + markerPosition(), y, 2, 12);
        }
    }

    private static void addWrapped(Vector lines, String text, int width) {
        String[] parts = BattleCanvas.wrapText(text, width, font);
        for (int i = 0; i < parts.length; i++) {
            lines.addElement(parts[i]);
        }
    }

    /**
     * A framed box of lines at x, y (-1: centred). A line is a String, or a wrapMarkup segment
     * Object[]{Integer row, Integer rgb or null, String, Integer x}; segments of one row share a
     * line. colours maps a line's index in lines (Integer) to its rgb (Integer). icon: a portrait
     * (frame 0) at the left. style: 0 plain, 1 a page of a list (翻页), 2 and 3 a question
     * (取消 / 确定), 4 a notice (确定).
     */
    public static void drawTextBox(Graphics g, int x, int y, Object[] lines, Hashtable colours, Sprite icon, int style) {
        g.setFont(font);
        int n = lines == null ? 0 : lines.length;
        // lineOf maps each entry to its visual line; e.g. three segments of row 0 followed by a
        // String give lineCount 2, with lineOf {0, 0, 0, 1}.
        int[] lineOf = new int[n];
        int lineCount = 0;
        int lastRow = 0;
        int maxW = 0;
        for (int i = 0; i < n; i++) {
            int w;
            if (lines[i] instanceof Object[]) {
                Object[] seg = (Object[]) lines[i];
                int row = ((Integer) seg[0]).intValue();
                // A segment starts a new line when it is first, when it follows a plain String, or
                // when its row number changes.
                if (i == 0 || !(lines[i - 1] instanceof Object[]) || row != lastRow) {
                    lineCount++;
                }
                lastRow = row;
                // A segment's right edge is its x offset plus its text width; the widest line sets
                // the box width.
                w = ((Integer) seg[3]).intValue() + font.stringWidth((String) seg[2]);
            } else {
                lineCount++;
                w = font.stringWidth(String.valueOf(lines[i]));
            }
            lineOf[i] = lineCount - 1;
            if (w > maxW) {
                maxW = w;
            }
        }
        String left = null;
        String right = null;
        if (style == 1) {
            right = "翻页";
        } else if (style == 2 || style == 3) {
            left = "取消";
            right = "确定";
        } else if (style == 4) {
            right = "确定";
        }
        int pad = 6;
        int iconW = icon != null ? icon.frameWidth(0) + pad : 0;
        int iconH = icon != null ? icon.frameHeight(0) : 0;
        int w = maxW + iconW + 2 * pad;
        // The key labels add one line height plus 2 pixels.
        int keysH = left != null || right != null ? lineHeight + 2 : 0;
        if (keysH > 0) {
            // The keys need their label widths plus three pads: left, between the labels and
            // right.
            int kw = (left != null ? font.stringWidth(left) : 0) + (right != null ? font.stringWidth(right) : 0) + 3 * pad;
            if (kw > w) {
                w = kw;
            }
        }
        // The height is the taller of the text and the icon, plus pads and the key line; e.g. 3
        // lines of 14 with no icon and style 4 give 42 + 12 + 16 = 70.
        int h = Math.max(lineCount * lineHeight, iconH) + 2 * pad + keysH;
        // The width is capped at the screen width; longer text is cut by the clip below.
        if (w > BattleCanvas.screenWidth) {
            w = BattleCanvas.screenWidth;
        }
        if (x == -1) {
            x = (BattleCanvas.screenWidth - w) / 2;
        }
        if (y == -1) {
            y = (BattleCanvas.screenHeight - h) / 2;
        }
        // The caller's clip is saved here and restored at the end, so clipping to the box does not
        // leak out.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        drawFramedPanel(g, x, y, w, h, true, colors[6]);
        // clipRect intersects with the current clip and keeps the text inside the 2-pixel frame.
        g.clipRect(x + 2, y + 2, w - 4, h - 4);
        if (icon != null) {
            icon.drawFrame(g, 0, x + pad, y + pad, Graphics.TOP | Graphics.LEFT);
        }
        int tx = x + pad + iconW;
        int ty = y + pad;
        for (int i = 0; i < n; i++) {
            int rgb = colors[1];
            // colours overrides the white default for an entry, keyed by its index.
            if (colours != null && colours.get(new Integer(i)) != null) {
                rgb = ((Integer) colours.get(new Integer(i))).intValue();
            }
            if (lines[i] instanceof Object[]) {
                BattleCanvas.drawTextLine(g, (Object[]) lines[i], font, tx, ty, lineOf[i], rgb);
            } else {
                g.setColor(rgb);
                g.drawString(String.valueOf(lines[i]), tx, ty + lineOf[i] * lineHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setColor(colors[5]);
        if (left != null) {
            g.drawString(left, x + pad, y + h - pad, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right != null) {
            g.drawString(right, x + w - pad, y + h - pad, Graphics.BOTTOM | Graphics.RIGHT);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /** A box with a double frame; filled with rgb when fill is set. */
    public static void drawFramedPanel(Graphics g, int x, int y, int w, int h, boolean fill, int rgb) {
        if (fill) {
            g.setColor(rgb);
            g.fillRect(x, y, w, h);
        }
        g.setColor(colors[3]);
        // The light outer frame and then the dark inner frame, 1 pixel inside it; drawRect with w
        // - 1 and h - 1 covers exactly w by h pixels.
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(colors[2]);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /** A light box for dark text; highlighted in the highlight colour. */
    public static void drawBox(Graphics g, int x, int y, int w, int h, boolean highlighted) {
        // Unlike drawFramedPanel, the box has a single dark frame and is always filled.
        g.setColor(highlighted ? colors[5] : colors[4]);
        g.fillRect(x, y, w, h);
        g.setColor(colors[2]);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** A tab with its label centred; a selected tab is dark. */
    public static void drawTab(Graphics g, int x, int y, int w, int h, String label, boolean selected) {
        drawFramedPanel(g, x, y, w, h, true, selected ? colors[6] : colors[2]);
        g.setFont(font);
        g.setColor(colors[1]);
        // The label is centred vertically with lineHeight, so it assumes the font set just above.
        g.drawString(label, x + w / 2, y + (h - lineHeight) / 2, Graphics.TOP | Graphics.HCENTER);
    }

    /** Fills a rectangle with a translucent colour (0xAARRGGBB). */
    public static void fillTranslucent(Graphics g, int argb, int x, int y, int w, int h) {
        // A non-positive width or height draws nothing and allocates nothing.
        if (w <= 0 || h <= 0) {
            return;
        }
        // One row of w pixels is built once and drawn h times with alpha processing on.
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        for (int j = 0; j < h; j++) {
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }

    /** A string with a black shadow one pixel down and right. VCENTER is allowed as anchor. */
    public static void drawShadowedString(Graphics g, String text, int x, int y, int anchor, int rgb) {
        Font f = g.getFont();
        // drawString does not accept VCENTER, so it becomes TOP after moving y up by half the font
        // height.
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= f.getHeight() / 2;
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
        }
        // An anchor of 0 is treated as TOP | LEFT, as MIDP does for text.
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        g.setColor(0);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(rgb);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Digits and '/' in the digit font, one glyph frame per character (other characters are
     * skipped). The anchor may use VCENTER.
     */
    public static void drawDigits(String text, Graphics g, int x, int y, int anchor) {
        if (numbers == null) {
            numbers = BattleCanvas.loadSprite("numbers");
            if (numbers == null) {
                return;
            }
        }
        int n = text.length();
        int[] glyphs = new int[n];
        int w = 0;
        int h = 0;
        for (int i = 0; i < n; i++) {
            char c = text.charAt(i);
            // '/' maps to frame 10, digits to frames 0-9, and anything else to -1, which takes no
            // width; e.g. "12/30" uses frames 1, 2, 10, 3, 0.
            glyphs[i] = c == '/' ? 10 : (c >= '0' && c <= '9' ? c - '0' : -1);
            if (glyphs[i] >= 0) {
                w += numbers.frameWidth(glyphs[i]);
                h = Math.max(h, numbers.frameHeight(glyphs[i]));
            }
        }
        // The total width and the tallest glyph are measured first, so anchorX and anchorY can
        // place the whole string.
        x = Sprite.anchorX(x, w, anchor);
        y = Sprite.anchorY(y, h, anchor);
        for (int i = 0; i < n; i++) {
            if (glyphs[i] >= 0) {
                numbers.drawFrame(g, glyphs[i], x, y, Graphics.TOP | Graphics.LEFT);
                x += numbers.frameWidth(glyphs[i]);
            }
        }
    }

    /**
     * The button set: the UI glyph sheet "chars" (the canvas loads it), whose frames 4 and 6 are
     * the battle target markers.
     */
    public static Sprite getButtonSet() {
        return BattleCanvas.charsSprite;
    }

    /** Draws frame of the button set with its top-left corner at x, y. */
    public static void drawButton(Graphics g, byte frame, int x, int y) {
        Sprite set = getButtonSet();
        // Nothing is drawn while the sheet is not loaded.
        if (set != null) {
            set.drawFrame(g, frame, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
