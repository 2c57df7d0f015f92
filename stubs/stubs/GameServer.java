package stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import pip.net.PacketWriter;

/**
 * A stand-in for the game's server, which can't be had and isn't rebuilt. It does the plainest
 * thing that lets the client's own code run: it takes connections and logins, serves the map
 * package of its two maps (Maps) and placeholder sprites (Sheet), answers the client's requests,
 * relays positions and chat between the connected clients, keeps the teams (the roster, packet
 * 42, goes to the members whenever a team changes), fights server battles (Battle), and
 * takes one-line operator commands for what only a server starts. Packets are the project's
 * pip.net.PacketWriter frames; the packet layouts are the client's (game.GameScreen's class
 * comment lists them).
 * <p>
 * Start: {@code mvn -q test-compile exec:exec@server} (port 7700, {@code -Dport=N} for another),
 * then type commands ({@code help}). In-process: {@code GameServer s = GameServer.start(0);
 * s.port(); s.command("notice hello"); s.stop();}. It listens on 127.0.0.1 only and keeps its
 * accounts in memory for its run.
 */
public final class GameServer {

    /** The operator's name, as a whisper's sender and target. */
    static final String OPERATOR = "GM";
    /** Ms a team invitation or a duel request waits for its answer. */
    private static final int ANSWER_MS = 30000;
    /** Ms a gathered resource node stays hidden. */
    private static final int NODE_HIDDEN_MS = 20000;

    /** A character: kept for the server's run. */
    static final class Account {
        final int id;
        final String name;
        int level = 1;
        /** 0 male, 1 female (the client's avatar id). */
        final int avatar;
        int map;
        /** Pixel position: the left edge and the feet. */
        int x;
        int y;
        String title = "";
        /** The bag: item id to count (ids of the client's item table: 1 金疮药, 2 回灵散, 3 大还丹). */
        final Map<Integer, Integer> bag = new LinkedHashMap<>();
        /** The time of this login, and of the one before (given in the map reply). */
        String loginTime = "";
        String lastLogin = "";
        /** The quest queue the client saved (packet 55), given back in the map reply. */
        byte[] queue = new byte[0];
        /** Quests taken: id to name. */
        final Map<Integer, String> quests = new LinkedHashMap<>();
        /** The leader of the team it has joined (0: none; a leader has none); its mode in it (1
         *  follows the leader, 0 acts alone: packet 44). */
        int leader;
        int teamMode;
        /** The connection while online. */
        Client client;

        Account(int id, String name) {
            this.id = id;
            this.name = name;
            avatar = id & 1;
            bag.put(1, 5);
            bag.put(2, 3);
        }
    }

    /** A connected client. */
    final class Client {
        final Socket socket;
        final OutputStream out;
        Account account;
        /** The NPC whose talk is waiting for an answer (packet 24), or null. */
        Maps.Npc talkingTo;
        /** The battle fought on the server, or null. */
        Battle battle;
        /** The last time sync (packet -79) and type table (73). */
        long clientTime;
        byte[] types = new byte[0];

        Client(Socket socket) throws IOException {
            this.socket = socket;
            out = new BufferedOutputStream(socket.getOutputStream());
        }

        void send(PacketWriter p) {
            try {
                synchronized (out) {
                    p.writeTo(out);
                }
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private final ServerSocket server;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in timer");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final List<Client> clients = new ArrayList<>();
    private final List<String> received = new ArrayList<>();
    /** Ids of the resource nodes gathered and not back yet. */
    private final Set<Integer> hiddenNodes = new HashSet<>();
    private int nextId = 10001;
    /** The bot: an account that walks on map 0 while started. */
    private final Account bot = new Account(9999, "小白");
    private ScheduledFuture<?> botWalk;
    private int botStep;
    private volatile boolean stopped;

    private GameServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        bot.x = 5 * Maps.TILE;
        bot.y = 12 * Maps.TILE;
        accounts.put(bot.name, bot);
        Thread accept = new Thread(this::acceptLoop, "stand-in accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** Starts the stand-in on 127.0.0.1 at port (0: a free one). */
    public static GameServer start(int port) throws IOException {
        return new GameServer(port);
    }

    /** The port it listens on. */
    public int port() {
        return server.getLocalPort();
    }

    /** Closes every connection and stops. */
    public void stop() {
        stopped = true;
        timer.shutdownNow();
        try {
            server.close();
        } catch (IOException e) {
            // closing anyway
        }
        synchronized (this) {
            for (Client c : new ArrayList<>(clients)) {
                c.close();
            }
        }
    }

    /** The packets received so far, a line each: "name command" (at most the last 2000). */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7700;
        GameServer s = start(port);
        System.out.println("game server stand-in on 127.0.0.1:" + s.port() + "; type help for the commands");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().equals("quit")) {
                s.stop();
                return;
            }
            String reply = s.command(line);
            if (!reply.isEmpty()) {
                System.out.println(reply);
            }
        }
        // no console (standard input closed): serve until the process is stopped
        try {
            Thread.sleep(Long.MAX_VALUE);
        } catch (InterruptedException e) {
            s.stop();
        }
    }

    // =====================================================================
    // Connections
    // =====================================================================

    private void acceptLoop() {
        while (!stopped) {
            try {
                Socket socket = server.accept();
                socket.setTcpNoDelay(true);
                Client c = new Client(socket);
                synchronized (this) {
                    clients.add(c);
                }
                Thread t = new Thread(() -> serve(c), "stand-in client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!stopped) {
                    say("accept: " + e);
                }
            }
        }
    }

    private void serve(Client c) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(c.socket.getInputStream()));
            while (true) {
                PacketWriter p = PacketWriter.read(in);
                synchronized (this) {
                    received.add((c.account == null ? "?" : c.account.name) + " " + p.command);
                    if (received.size() > 2000) {
                        received.remove(0);
                    }
                    try {
                        handle(c, p);
                    } catch (RuntimeException e) {
                        say("packet " + p.command + " from " + name(c) + ": " + e);
                    }
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            synchronized (this) {
                drop(c);
            }
        }
    }

    private void drop(Client c) {
        clients.remove(c);
        c.close();
        Account a = c.account;
        if (a != null && a.client == c) {
            a.client = null;
            say(a.name + " left");
            leave(a);
            tellMap(a.map, c, leaving(a, -1));
        }
    }

    private static String name(Client c) {
        return c.account == null ? "a client" : c.account.name;
    }

    /** Prints a line on the operator's console. */
    private static void say(String text) {
        System.out.println("[stand-in] " + text);
    }

    /** A packet of the given command and id with the values written in order by their type. */
    static PacketWriter packet(int command, int id, Object... values) {
        PacketWriter p = new PacketWriter((byte) command, id);
        try {
            for (Object v : values) {
                if (v instanceof Byte b) {
                    p.write(b.byteValue());
                } else if (v instanceof Short s) {
                    p.write(s.shortValue());
                } else if (v instanceof Integer i) {
                    p.write(i.intValue());
                } else if (v instanceof Boolean b) {
                    p.write(b.booleanValue());
                } else if (v instanceof String s) {
                    p.write(s);
                } else if (v instanceof byte[] b) {
                    p.write(b);
                } else if (v instanceof short[] s) {
                    p.write(s);
                } else if (v instanceof String[] s) {
                    p.write(s);
                } else {
                    throw new IllegalArgumentException("can't write " + v);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return p;
    }

    private List<Client> online() {
        List<Client> list = new ArrayList<>();
        for (Client c : clients) {
            if (c.account != null) {
                list.add(c);
            }
        }
        return list;
    }

    /** Sends to every logged-in client on a map but one (null: all). */
    private void tellMap(int map, Client except, PacketWriter p) {
        for (Client c : online()) {
            if (c != except && c.account.map == map) {
                c.send(p);
            }
        }
    }

    private Account byId(int id) {
        for (Account a : accounts.values()) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    /**
     * Account a as the viewer sees it (packet 12, Actor.read's layout, with its looks). A
     * teammate's snapshot is not shown (state 1): the viewer's team list shows it.
     */
    private PacketWriter snapshot(Account a, Account viewer) {
        return packet(12, 0, record(a, sameTeam(a, viewer) ? 1 : 0).toArray());
    }

    /** The values of a's packet-12 record with its looks, in the given state (0 shown). */
    private static List<Object> record(Account a, int state) {
        String name = a.title.isEmpty() ? a.name : a.name + "(" + a.title + ")";
        return new ArrayList<>(List.of(a.id, (short) a.map, (short) a.x, (short) a.y, true, name, (byte) a.avatar,
                (byte) 1, (byte) state, false));
    }

    /** Sends a's snapshot to every logged-in client on its map but one (null: all). */
    private void tellSnapshot(Account a, Client except) {
        for (Client c : online()) {
            if (c != except && c.account != a && c.account.map == a.map) {
                c.send(snapshot(a, c.account));
            }
        }
    }

    /** Account a has gone to another map (or -1: off line): the others drop it. */
    private static PacketWriter leaving(Account a, int map) {
        return packet(12, 0, a.id, (short) map, (short) a.x, (short) a.y, false);
    }

    /** A prompt (packet 20) of kind with its values. */
    private static PacketWriter prompt(int id, int kind, Object... values) {
        Object[] all = new Object[values.length + 1];
        all[0] = (byte) kind;
        System.arraycopy(values, 0, all, 1, values.length);
        return packet(20, id, all);
    }

    private static PacketWriter notice(String text) {
        return packet(31, 0, text);
    }

    // =====================================================================
    // Requests
    // =====================================================================

    private void handle(Client c, PacketWriter p) {
        if (p.command == 1) {
            login(c, p);
            return;
        }
        Account a = c.account;
        if (a == null) {
            return;
        }
        switch (p.command) {
            case 11 -> request(c, p);
            case 12 -> sync(c, p);
            case -79 -> {
                long time = 0;
                for (byte b : p.readBytes()) {
                    time = time << 8 | b & 255;
                }
                c.clientTime = time;
            }
            case 73 -> c.types = p.readBytes();
            case 55 -> {
                p.readShort();
                a.x = p.readShort();
                a.y = p.readShort();
                a.queue = p.readBytes();
            }
            case 23 -> talk(c, p);
            case 24 -> answer(c, p);
            case 95 -> gather(c, p);
            case 97 -> gathered(c, p);
            case 33 -> useItem(c, p);
            case 34 -> battleReport(c, p);
            case 30 -> chat(c, p);
            case 35 -> {
                String title = p.readString().trim();
                if (title.isEmpty() || title.length() > 8) {
                    c.send(packet(35, p.id, (byte) 1, "称号为1到8个字"));
                } else {
                    a.title = title;
                    c.send(packet(35, p.id, (byte) 0, title));
                    tellSnapshot(a, c);
                }
            }
            case 38 -> nearby(c, p);
            case 41 -> teamAnswer(c, p);
            case 44 -> teamMode(c, p);
            case 63 -> {
                p.readByte();
                String reason = p.readString();
                Account from = byId(p.readInt());
                say(a.name + " declined the duel: " + reason);
                if (from != null && from.client != null) {
                    from.client.send(notice(a.name + "拒绝了决斗：" + reason));
                }
            }
            case 64 -> duel(c, p);
            case 51, 66 -> round(c, p);
            case 53 -> serverBattle(c, p);
            case 81 -> touch(c, p);
            default -> say("packet " + p.command + " from " + a.name + " is not answered");
        }
    }

    /** Packet 1: register (mode 0) or enter (mode 1) by name. */
    private void login(Client c, PacketWriter p) {
        int mode = p.readByte();
        String name = p.readString().trim();
        Account a = accounts.get(name);
        String refused = null;
        if (name.isEmpty()) {
            refused = "帐号名称不能为空";
        } else if (mode == 0 && a != null) {
            refused = "帐号已存在";
        } else if (mode != 0 && (a == null || a == bot)) {
            refused = "帐号不存在";
        }
        if (refused != null) {
            c.send(packet(1, p.id, (byte) 1, refused));
            return;
        }
        if (a == null) {
            a = new Account(nextId++, name);
            Maps.GameMap m = Maps.get(0);
            a.x = m.spawnX * Maps.TILE;
            a.y = m.spawnY * Maps.TILE;
            accounts.put(name, a);
            say("registered " + name + " (" + a.id + ")");
        }
        if (a.client != null && a.client != c) {
            // entered again: the old connection goes
            Client old = a.client;
            a.client = null;
            old.account = null;
            old.close();
        }
        a.client = c;
        c.account = a;
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        a.lastLogin = a.loginTime.isEmpty() ? now : a.loginTime;
        a.loginTime = now;
        say(name + " entered");
        List<Object> reply = new ArrayList<>(List.of((byte) 0, a.id, a.name, (short) a.level, (short) a.map,
                (short) (a.x / Maps.TILE), (short) (a.y / Maps.TILE), (byte) a.bag.size()));
        for (Map.Entry<Integer, Integer> e : a.bag.entrySet()) {
            reply.add(e.getKey());
            reply.add((short) (int) e.getValue());
        }
        c.send(packet(1, p.id, reply.toArray()));
    }

    /** Packet 11: "MotoE680", short -1, short subtype, short id. */
    private void request(Client c, PacketWriter p) {
        p.readString();
        p.readShort();
        short sub = p.readShort();
        short id = p.readShort();
        Account a = c.account;
        switch (sub) {
            case 1 -> enterMap(c, id, p.id);
            case 2 -> {
                Script s = script(id);
                if (id < 7) {
                    a.quests.put((int) id, s.name);
                }
                c.send(packet(11, p.id, id, (short) 2, s.bytes()));
            }
            case 3, 4, 5 -> {
                Sheet sheet = Sheet.figure(Sheet.colourOf(sub * 1000 + id));
                c.send(packet(11, p.id, id, sub, sheet.png(), sheet.table()));
            }
            default -> say("request 11/" + sub + " is not answered");
        }
    }

    /** 11/1: the map package of the map, then its nodes (80) and the players on it (12). */
    private void enterMap(Client c, int mapId, int requestId) {
        Account a = c.account;
        Maps.GameMap m = Maps.get(mapId);
        if (a.map != m.id) {
            tellMap(a.map, c, leaving(a, m.id));
            a.map = m.id;
        }
        c.talkingTo = null;
        int n = a.quests.size();
        short[] ids = new short[n];
        String[] names = new String[n];
        int i = 0;
        for (Map.Entry<Integer, String> q : a.quests.entrySet()) {
            ids[i] = (short) q.getKey().intValue();
            names[i++] = q.getValue();
        }
        c.send(packet(11, requestId, (short) m.id, (short) 1, Maps.pack(m.id), a.queue, ids, ids, names, a.lastLogin));
        if (!m.nodes.isEmpty()) {
            c.send(nodes(m.nodes));
        }
        sendPlayers(c);
    }

    /** The snapshots of the others on c's map (and of the bot while it is about). */
    private void sendPlayers(Client c) {
        for (Client o : online()) {
            if (o != c && o.account.map == c.account.map) {
                c.send(snapshot(o.account, c.account));
            }
        }
        if (botWalk != null && c.account.map == bot.map) {
            c.send(snapshot(bot, c.account));
        }
    }

    /** Packet 80 showing or hiding each node as the server has it. */
    private PacketWriter nodes(List<Maps.Node> list) {
        PacketWriter p = new PacketWriter((byte) 80, 0);
        try {
            p.write((short) list.size());
            for (Maps.Node n : list) {
                p.write((byte) (hiddenNodes.contains(n.id) ? 0 : 1));
                p.write(n.id);
                p.write(0);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return p;
    }

    /** Packet 12: short map, int x, int y, boolean; the others on the map see it move. */
    private void sync(Client c, PacketWriter p) {
        Account a = c.account;
        int map = p.readShort();
        a.x = p.readInt();
        a.y = p.readInt();
        if (map != a.map) {
            tellMap(a.map, c, leaving(a, map));
            a.map = map;
        }
        tellSnapshot(a, c);
    }

    /** Packet 38: the players on the same map. */
    private void nearby(Client c, PacketWriter p) {
        List<Account> list = new ArrayList<>();
        for (Client o : online()) {
            if (o != c && o.account.map == c.account.map) {
                list.add(o.account);
            }
        }
        if (botWalk != null && bot.map == c.account.map) {
            list.add(bot);
        }
        PacketWriter r = new PacketWriter((byte) 38, p.id);
        try {
            r.write((short) list.size());
            for (Account a : list) {
                r.write(a.id);
                r.write((short) a.level);
                r.write(a.name);
                r.write(true);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        c.send(r);
    }

    // ---- NPC talk ----

    private static final String[] CHOICES = {"接受任务", "告诉我你的名字", "领取奖励", "再见", "训练生活技能"};

    /** Packet 23: int npc id. The NPC greets (kind 1, two pages) and offers a choice (kind 3). */
    private void talk(Client c, PacketWriter p) {
        Maps.Npc npc = Maps.npc(Maps.get(c.account.map), p.readInt());
        if (npc == null) {
            return;
        }
        c.talkingTo = npc;
        c.send(prompt(p.id, 1, npc.id, "<cFFFF00>" + npc.name + "<cFFFFFF>：" + c.account.name
                + "，欢迎来到" + Maps.get(c.account.map).name + "。这里有野兽出没，路上小心。"
                + "资源点可以采集，门可以通往别的地方。有事可以来找我，我会给你任务和奖励。路上遇到困难，记得回来找我帮忙。"));
        c.send(prompt(p.id, 3, (Object) CHOICES));
    }

    /** Packet 24: the answer to a choice (kind 3) or a text input (kind 25). */
    private void answer(Client c, PacketWriter p) {
        Maps.Npc npc = c.talkingTo;
        int kind = p.readByte();
        if (npc == null) {
            return;
        }
        if (kind == 3) {
            int choice = p.readByte();
            say(c.account.name + " chose " + choice + " at " + npc.name);
            switch (choice) {
                case 1 -> c.send(prompt(p.id, 31, 1));
                case 2 -> c.send(prompt(p.id, 25, "请输入你的名字"));
                case 3 -> c.send(prompt(p.id, 4, (byte) 2, (byte) 1, 100, (byte) 2, 20, 3000));
                case 4 -> {
                    c.send(prompt(p.id, 1, npc.id, "一路顺风！"));
                    c.send(prompt(p.id, 32));
                }
                // a service: the client opens its UI task (code 100: task 8)
                case 5 -> c.send(packet(21, p.id, (byte) 100, npc.id));
                default -> {
                }
            }
            if (choice != 2) {
                c.talkingTo = null;
            }
        } else if (kind == 25) {
            String text = p.readString().trim();
            c.send(prompt(p.id, 1, npc.id, text.isEmpty() ? "你什么也没说。" : "你好，" + text + "！"));
            c.send(prompt(p.id, 32));
            c.talkingTo = null;
        }
    }

    /** A script of packet 11/2 (the client's EventScript layout: short id, UTF name, short n, n x UTF line). */
    record Script(short id, String name, String... lines) {
        byte[] bytes() {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);
            try {
                out.writeShort(id);
                out.writeUTF(name);
                out.writeShort(lines.length);
                for (String line : lines) {
                    out.writeUTF(line);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return b.toByteArray();
        }
    }

    /** Quest 1, UI task 7 (the shop that NPC 杂货商 opens), the mini-game 30006; others plain. */
    private static Script script(short id) {
        return switch (id) {
            case 1 -> new Script(id, "寻找草药", "村长请你去采集草药。", "草药长在青草原的东边。");
            case 7 -> new Script(id, "杂货店", "金疮药  10金", "回灵散  15金", "大还丹  50金");
            case 30006 -> new Script(id, "采集游戏", "在标记移到中间时按确定键");
            default -> id < 7 ? new Script(id, "任务" + id, "这个任务没有内容。")
                    : new Script(id, "功能" + id, "这个功能没有内容。");
        };
    }

    // ---- gathering ----

    /** Packet 95: int node id. Yes while the node is shown. */
    private void gather(Client c, PacketWriter p) {
        Maps.Node n = Maps.node(Maps.get(c.account.map), p.readInt());
        if (n != null && !hiddenNodes.contains(n.id)) {
            c.send(packet(95, p.id, true));
        } else {
            c.send(packet(95, p.id, false, "资源已被采集"));
        }
    }

    /** Packet 97: int node id, int score. The node hides for a while; the score gives experience. */
    private void gathered(Client c, PacketWriter p) {
        Maps.GameMap m = Maps.get(c.account.map);
        Maps.Node n = Maps.node(m, p.readInt());
        int score = p.readInt();
        if (n == null || hiddenNodes.contains(n.id)) {
            return;
        }
        say(c.account.name + " gathered " + n.id + " (score " + score + ")");
        showNode(m, n, false);
        c.send(prompt(p.id, 4, (byte) 1, (byte) 2, 10 + score / 50, 3000));
        timer.schedule(() -> {
            synchronized (this) {
                showNode(m, n, true);
            }
        }, NODE_HIDDEN_MS, TimeUnit.MILLISECONDS);
    }

    private void showNode(Maps.GameMap m, Maps.Node n, boolean shown) {
        if (shown) {
            hiddenNodes.remove(n.id);
        } else {
            hiddenNodes.add(n.id);
        }
        tellMap(m.id, null, nodes(List.of(n)));
    }

    // ---- items, battles ----

    /**
     * Packet 33: byte request type, byte item type, then the item's id or code and a count. The
     * bag holds that many less (as the client's bag does).
     */
    private void useItem(Client c, PacketWriter p) {
        p.readByte();
        int type = p.readByte();
        int item = p.readInt();
        int count = type == 3 ? p.readShort() : p.readInt();
        c.account.bag.computeIfPresent(item, (k, n) -> n > count ? n - count : null);
        c.send(notice("使用了物品" + item + " x" + count));
    }

    /** Packet 34: the end of a local battle; a win gives experience by the enemies beaten. */
    private void battleReport(Client c, PacketWriter p) {
        int state = p.readByte();
        p.readInt();
        p.readInt();
        p.readInt();
        p.readInt();
        int entity = p.readInt();
        int n = p.readByte();
        int exp = 0;
        for (int i = 0; i < n; i++) {
            int tag = p.readInt();
            if (p.readByte() == 1) {
                for (Maps.Template t : Maps.TEMPLATES) {
                    exp += t.tag == tag ? t.level * 5 : 0;
                }
            }
        }
        say(c.account.name + " ended a battle with " + entity + ": " + (state == 1 ? "won" : "outcome " + state));
        if (state == 1 && exp > 0) {
            c.send(prompt(p.id, 4, (byte) 1, (byte) 2, exp, 3000));
        }
    }

    /** Packet 64: int requester id, short speed. The duel starts against the requester. */
    private void duel(Client c, PacketWriter p) {
        Account from = byId(p.readInt());
        p.readShort();
        if (from == null) {
            return;
        }
        Battle b = new Battle(true, 0, Battle.playerUnit(c.account.name, c.account.level));
        b.enemies.add(Battle.playerUnit(from.name, from.level));
        startBattle(c, b, 67, p.id);
        say(c.account.name + " duels " + from.name);
    }

    /** Packet 53: int entity id. A server battle against the monster's encounter table. */
    private void serverBattle(Client c, PacketWriter p) {
        Maps.Monster mo = Maps.monster(Maps.get(c.account.map), p.readInt());
        if (mo == null) {
            c.send(packet(53, p.id, 0, false));
            return;
        }
        Battle b = new Battle(false, mo.id, Battle.playerUnit(c.account.name, c.account.level));
        // the client fills an enemy slot for each row whose chance it rolls under: the rows of
        // 100 % always
        for (int[] row : mo.table) {
            if (row[1] >= 100) {
                b.enemies.add(Battle.enemyUnit(Maps.TEMPLATES[row[0]]));
            }
        }
        c.send(packet(53, p.id, b.id, false));
        startBattle(c, b, 52, p.id);
    }

    /** A duel's start (53) answers its 64; then the first state (52 or 67, flag 1). */
    private void startBattle(Client c, Battle b, int stateCommand, int requestId) {
        c.battle = b;
        if (b.pvp) {
            c.send(packet(53, requestId, b.id, true));
        }
        c.send(b.start(stateCommand));
    }

    /** Packet 51 or 66: int battle, short round, int action, byte target, int pet action, byte pet target. */
    private void round(Client c, PacketWriter p) {
        int battleId = p.readInt();
        p.readShort();
        int action = p.readInt();
        int target = p.readByte();
        Battle b = c.battle;
        if (b == null || b.id != battleId) {
            c.send(packet(50, p.id));
            return;
        }
        c.send(b.round(b.pvp ? 67 : 52, p.id, action, target));
        if (b.outcome != 0) {
            say(c.account.name + "'s battle " + b.id + " ended: " + b.outcome);
            c.battle = null;
        }
    }

    // ---- chat, team, touch ----

    /** Packet 30: byte channel, String text, String target (a whisper's). */
    private void chat(Client c, PacketWriter p) {
        int channel = p.readByte();
        String text = p.readString();
        String target = p.readString();
        if (text.trim().isEmpty()) {
            return;
        }
        String from = c.account.name;
        if (channel == 7 && target.isEmpty()) {
            // a whisper goes to someone: the chat form names one only in a reply
            c.send(notice("密聊没有对象"));
            return;
        }
        if (!target.isEmpty()) {
            if (target.equals(OPERATOR)) {
                say(from + " whispers: " + text);
                return;
            }
            Account to = accounts.get(target);
            if (to == null || to.client == null) {
                c.send(notice(target + "不在线"));
            } else {
                to.client.send(packet(30, 0, (byte) 7, from, text));
            }
            return;
        }
        say(from + " says: " + text);
        for (Client o : online()) {
            o.send(packet(30, 0, (byte) channel, from, text));
        }
    }

    /** Packet 41: int inviter id, byte 0 accepted / 1 refused, String reason. */
    private void teamAnswer(Client c, PacketWriter p) {
        Account leader = byId(p.readInt());
        boolean refused = p.readByte() != 0;
        String reason = p.readString();
        if (leader == null) {
            return;
        }
        Account a = c.account;
        if (refused) {
            say(a.name + " refused " + leader.name + "'s invitation " + reason);
        } else {
            join(a, leader);
        }
        if (leader.client != null) {
            leader.client.send(notice(a.name + (refused ? "拒绝了组队邀请" + reason : "加入了队伍")));
        }
    }

    // ---- the team ----

    /** The leader of a's team (a itself when it leads one), or null when a is in none. */
    private Account leaderOf(Account a) {
        if (a.leader != 0) {
            return byId(a.leader);
        }
        for (Account o : accounts.values()) {
            if (o.leader == a.id) {
                return a;
            }
        }
        return null;
    }

    private boolean sameTeam(Account a, Account b) {
        Account l = leaderOf(a);
        return l != null && l == leaderOf(b);
    }

    /** The team of a leader: the leader first, then the members by the time they joined. */
    private List<Account> team(Account leader) {
        List<Account> t = new ArrayList<>();
        t.add(leader);
        for (Account o : accounts.values()) {
            if (o.leader == leader.id) {
                t.add(o);
            }
        }
        return t;
    }

    /** a joins the team of the inviter (of its leader when the inviter follows one), following. */
    private void join(Account a, Account inviter) {
        Account l = leaderOf(inviter) != null ? leaderOf(inviter) : inviter;
        if (l == a) {
            return;
        }
        leave(a);
        a.leader = l.id;
        a.teamMode = 1;
        say(a.name + " joined " + l.name + "'s team");
        tellTeam(l, false);
    }

    /**
     * Packet 42 to every member on line: the team of leader (n = 0 once only the leader is left,
     * which ends it), after an n = 0 that clears the old list first when cleared is set. Then
     * each member has the snapshots of its map again: the roster has rebuilt them.
     */
    private void tellTeam(Account leader, boolean cleared) {
        List<Account> t = team(leader);
        List<Object> values = new ArrayList<>();
        values.add((byte) (t.size() < 2 ? 0 : t.size()));
        for (Account m : t.size() < 2 ? List.<Account>of() : t) {
            values.addAll(record(m, 1));
            values.add((byte) (m == leader ? 2 : m.teamMode));
        }
        PacketWriter roster = packet(42, 0, values.toArray());
        for (Account m : t) {
            if (m.client != null) {
                if (cleared) {
                    m.client.send(packet(42, 0, (byte) 0));
                }
                m.client.send(roster);
                sendPlayers(m.client);
            }
        }
    }

    /** a leaves its team (packet 44 mode 2, or off line); a leader leaving ends the team. */
    private void leave(Account a) {
        Account l = leaderOf(a);
        if (l == null) {
            return;
        }
        say(a.name + " left " + l.name + "'s team");
        if (l == a) {
            for (Account m : team(a)) {
                m.leader = 0;
                if (m.client != null && m != a) {
                    m.client.send(packet(42, 0, (byte) 0));
                    m.client.send(notice("队伍已解散"));
                    sendPlayers(m.client);
                }
            }
        } else {
            a.leader = 0;
            tellTeam(l, true);
        }
    }

    /**
     * Packet 44: int leader id, int 0, byte mode: 0 act alone, 1 follow the leader, 2 leave the
     * team. A change of mode goes to the team; an unchanged one is not answered.
     */
    private void teamMode(Client c, PacketWriter p) {
        p.readInt();
        p.readInt();
        int mode = p.readByte();
        Account a = c.account;
        if (mode == 2) {
            leave(a);
        } else if (a.leader != 0 && a.teamMode != mode) {
            a.teamMode = mode;
            say(a.name + (mode == 1 ? " follows the leader" : " acts alone"));
            tellTeam(byId(a.leader), false);
        }
    }

    /** Packet 81: "touch id". The touched player hears of it. */
    private void touch(Client c, PacketWriter p) {
        String text = p.readString();
        Account to = null;
        try {
            to = byId(Integer.parseInt(text.substring(text.indexOf(' ') + 1).trim()));
        } catch (RuntimeException e) {
            // not a touch of a player
        }
        say(c.account.name + " " + text);
        if (to != null && to.client != null) {
            to.client.send(notice(c.account.name + "碰了你一下"));
        }
    }

    // =====================================================================
    // Operator commands
    // =====================================================================

    private static final String[] USAGE = {
        "help                          this list",
        "players                       who is on line, where",
        "invite <player> [<leader>]    a team invitation (from the bot by default; the bot, invited, joins)",
        "duel <player> [<challenger>]  a duel request (from the bot by default)",
        "abort <player>                break off the player's duel or server battle (packet 50)",
        "notice <text>                 a notice to every player",
        "whisper <player> <text>       a whisper from " + OPERATOR,
        "mail <player>                 light the mail icon",
        "message <player>              light the message icon",
        "show <id> [<x> <y>]           show an object (packet 80; x, y in pixels)",
        "hide <id> [<x> <y>]           hide an object",
        "bot start|stop                the bot 小白 walks on map 0, or leaves",
        "quit                          stop the stand-in (console only)",
    };

    /** Runs one operator command; returns what it has to say. */
    public synchronized String command(String line) {
        String[] tokens = line.trim().split("\\s+", 3);
        String cmd = tokens[0];
        String arg = tokens.length > 1 ? tokens[1] : "";
        String rest = tokens.length > 2 ? tokens[2] : "";
        switch (cmd) {
            case "", "help":
                return cmd.isEmpty() ? "" : String.join("\n", USAGE);
            case "players": {
                StringBuilder b = new StringBuilder();
                for (Account a : accounts.values()) {
                    boolean on = a.client != null || a == bot && botWalk != null;
                    b.append(a.id).append(' ').append(a.name).append(on ? " online" : " offline")
                            .append(" map ").append(a.map).append(" at ").append(a.x).append(',').append(a.y)
                            .append(a.leader != 0 ? " team of " + a.leader : "").append('\n');
                }
                return b.toString().trim();
            }
            case "notice":
                if (arg.isEmpty()) {
                    return usage("notice");
                }
                for (Client c : online()) {
                    c.send(notice((arg + " " + rest).trim()));
                }
                return "sent";
            case "invite":
            case "duel": {
                Account to = accounts.get(arg);
                Account from = rest.isEmpty() ? bot : accounts.get(rest.trim());
                if (cmd.equals("invite") && to == bot && from != null && from != bot) {
                    // the bot joins at once
                    join(bot, from);
                    return "sent";
                }
                if (to == null || to.client == null || from == null) {
                    return arg.isEmpty() ? usage(cmd) : "no such player on line: " + (to == null ? arg : rest);
                }
                if (cmd.equals("invite")) {
                    to.client.send(prompt(0, 23, from.id, ANSWER_MS, from.name + "邀请你加入队伍（1 同意，2 拒绝）"));
                } else {
                    to.client.send(prompt(0, 22, from.id, ANSWER_MS, from.name + "向你发起决斗（7 接受，9 拒绝）"));
                }
                return "sent";
            }
            case "abort": {
                Account to = accounts.get(arg);
                if (to == null || to.client == null || to.client.battle == null) {
                    return arg.isEmpty() ? usage("abort") : "no battle of a player on line: " + arg;
                }
                to.client.battle = null;
                to.client.send(packet(50, 0));
                return "sent";
            }
            case "whisper": {
                Account to = accounts.get(arg);
                if (to == null || to.client == null || rest.isEmpty()) {
                    return arg.isEmpty() ? usage("whisper") : "no such player on line: " + arg;
                }
                to.client.send(packet(30, 0, (byte) 7, OPERATOR, rest));
                return "sent";
            }
            case "mail":
            case "message": {
                Account to = accounts.get(arg);
                if (to == null || to.client == null) {
                    return arg.isEmpty() ? usage(cmd) : "no such player on line: " + arg;
                }
                to.client.send(packet(32, 0, (byte) (cmd.equals("mail") ? 0 : 1)));
                return "sent";
            }
            case "show":
            case "hide":
                return showOrHide(cmd.equals("show"), arg, rest);
            case "bot":
                if (arg.equals("start")) {
                    startBot();
                    return "the bot walks on map 0";
                } else if (arg.equals("stop")) {
                    stopBot();
                    return "the bot has left";
                }
                return usage("bot");
            default:
                return "unknown command; type help";
        }
    }

    private static String usage(String cmd) {
        for (String u : USAGE) {
            if (u.startsWith(cmd + " ")) {
                return "usage: " + u;
            }
        }
        return "type help";
    }

    /** show/hide &lt;id&gt; [x y]: packet 80 to every client; a node's state is kept. */
    private String showOrHide(boolean show, String id, String xy) {
        int objectId;
        int pos = 0;
        try {
            objectId = Integer.decode(id);
            if (!xy.isEmpty()) {
                String[] v = xy.trim().split("\\s+");
                pos = Integer.parseInt(v[0]) << 16 | Integer.parseInt(v[1]) & 0xFFFF;
            }
        } catch (RuntimeException e) {
            return usage(show ? "show" : "hide");
        }
        if (show) {
            hiddenNodes.remove(objectId);
        } else {
            hiddenNodes.add(objectId);
        }
        PacketWriter p = new PacketWriter((byte) 80, 0);
        try {
            p.write((short) 1);
            p.write((byte) (show ? 1 : 0));
            p.write(objectId);
            p.write(pos);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Client c : online()) {
            c.send(p);
        }
        return "sent";
    }

    // ---- the bot ----

    /** The bot's walk on map 0: along the road and back, in tiles. */
    private static final int[][] BOT_PATH = {{5, 12}, {24, 12}};

    private void startBot() {
        if (botWalk != null) {
            return;
        }
        bot.map = 0;
        botStep = 0;
        botWalk = timer.scheduleAtFixedRate(() -> {
            synchronized (this) {
                walkBot();
            }
        }, 0, 250, TimeUnit.MILLISECONDS);
    }

    private void stopBot() {
        if (botWalk != null) {
            botWalk.cancel(false);
            botWalk = null;
            tellMap(bot.map, null, leaving(bot, -1));
            leave(bot);
        }
    }

    /**
     * One step of 8 pixels toward the next point of its path; the others see it move. In a team
     * that it has joined it stays.
     */
    private void walkBot() {
        if (bot.leader != 0) {
            // it follows its leader
            return;
        }
        int[] to = BOT_PATH[botStep];
        int tx = to[0] * Maps.TILE;
        int ty = to[1] * Maps.TILE;
        if (bot.x == tx && bot.y == ty) {
            botStep = (botStep + 1) % BOT_PATH.length;
            return;
        }
        bot.x += Integer.signum(tx - bot.x) * Math.min(8, Math.abs(tx - bot.x));
        bot.y += Integer.signum(ty - bot.y) * Math.min(8, Math.abs(ty - bot.y));
        tellSnapshot(bot, null);
    }
}
