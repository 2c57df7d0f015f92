package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the game's server (see GameServer): its two maps, written down
 * plainly, and the map package that the client's BattleCanvas.loadPackage and loadStage read
 * (packet 11 subtype 1), built from them.
 * <p>
 * A map id is package &lt;&lt; 4 | map index: both maps are in package 0, map 0 (layered,
 * format 0) is file map_0.m and map 1 (packed, format 1) is map_1.m. The package also holds
 * the terrain sheets l0-l2 (grass, sand, water), the packed map's sheet stage, the figure sheet
 * npc and the enemy templates m.d; all art is a plain-coloured placeholder (Sheet). Tiles are
 * 16x16. Positions below are in tiles.
 */
final class Maps {

    static final int TILE = 16;

    /** An NPC: talked to with packet 23 (type 0), or it opens UI task 7 (type 1). */
    static final class Npc {
        final int id;
        final int spriteId;
        final String name;
        final String title;
        final int col;
        final int row;
        final int type;

        Npc(int id, int spriteId, String name, String title, int col, int row, int type) {
            this.id = id;
            this.spriteId = spriteId;
            this.name = name;
            this.title = title;
            this.col = col;
            this.row = row;
            this.type = type;
        }
    }

    /** A monster on the field: it walks its path; touching it starts a battle. */
    static final class Monster {
        final int id;
        final int spriteId;
        final int col;
        final int row;
        final int respawnSeconds;
        /** Path points {col, row}; the first and last are the same (a loop). */
        final int[][] path;
        /** Encounter rows {template index in m.d, chance %}. */
        final int[][] table;

        Monster(int id, int spriteId, int col, int row, int respawnSeconds, int[][] path, int[][] table) {
            this.id = id;
            this.spriteId = spriteId;
            this.col = col;
            this.row = row;
            this.respawnSeconds = respawnSeconds;
            this.path = path;
            this.table = table;
        }
    }

    /** A resource node: its kind picks the client's res sheet, skill 15.. the skill name. */
    static final class Node {
        final int id;
        final int col;
        final int row;
        final int level;
        final int kind;
        final boolean miniGame;
        final int skill;

        Node(int id, int col, int row, int level, int kind, boolean game, int skill) {
            this.id = id;
            this.col = col;
            this.row = row;
            this.level = level;
            this.kind = kind;
            this.miniGame = game;
            this.skill = skill;
        }
    }

    /** A door: stepping on it leads to map at (x, y); to its own map it is a teleport. */
    static final class Door {
        final int col;
        final int row;
        final int map;
        final int x;
        final int y;
        final String label;

        Door(int col, int row, int map, int x, int y, String label) {
            this.col = col;
            this.row = row;
            this.map = map;
            this.x = x;
            this.y = y;
            this.label = label;
        }
    }

    /** An enemy template of m.d (the layout of the client's Npc.readFrom). */
    static final class Template {
        final int tag;
        final String name;
        final int spriteId;
        final int level;
        final int capture;
        final int flying;
        /** max hp, max mp, attack, defence, hit, dodge, speed */
        final int[] stats;

        Template(int tag, String name, int spriteId, int level, int capture, int flying, int... stats) {
            this.tag = tag;
            this.name = name;
            this.spriteId = spriteId;
            this.level = level;
            this.capture = capture;
            this.flying = flying;
            this.stats = stats;
        }
    }

    /** One map: its ground and what stands on it. */
    static final class GameMap {
        final int id;
        final String name;
        final int format;
        final int width;
        final int height;
        /** 0 free, 1 safe, 2 contested. */
        final int zone;
        final int spawnX;
        final int spawnY;
        /** Format 0: the base terrain (l&lt;n&gt;) and regions {shape, terrain, left, top, w, h}. */
        int base;
        int[][] regions = new int[0][];
        /** Format 0: layer slot to terrain sheet; a region's terrain must be one of [1..4]. */
        byte[] layers = new byte[0];
        /** Format 1: the stage frame of each tile, by row. */
        byte[][] grid;
        /** NPC figures {col, row, frame of npc}. */
        int[][] figures = new int[0][];
        final List<Npc> npcs = new ArrayList<>();
        final List<Monster> monsters = new ArrayList<>();
        final List<Node> nodes = new ArrayList<>();
        final List<Door> doors = new ArrayList<>();

        GameMap(int id, String name, int format, int width, int height, int zone, int spawnX, int spawnY) {
            this.id = id;
            this.name = name;
            this.format = format;
            this.width = width;
            this.height = height;
            this.zone = zone;
            this.spawnX = spawnX;
            this.spawnY = spawnY;
        }
    }

    /** Enemy templates, in m.d order. */
    static final Template[] TEMPLATES = {
        // tag, name, sheet, level, can be captured, flies, hp, mp, attack, defence, hit, dodge, speed
        new Template(1001, "野狼", 21, 2, 1, 0, 30, 10, 7, 3, 15, 8, 8),
        new Template(1002, "石像", 22, 12, 0, 0, 40, 0, 6, 6, 10, 2, 4),
        new Template(1003, "蝙蝠", 23, 14, 1, 1, 24, 20, 6, 2, 18, 15, 12),
    };

    /** The maps by id. */
    static final Map<Integer, GameMap> MAPS = new LinkedHashMap<>();

    static {
        // Map 0: grassland (layered). Sand roads and a plaza, a pond and a diamond lake.
        GameMap m = new GameMap(0, "青草原", 0, 30, 24, 0, 15, 12);
        m.base = 0;
        m.layers = new byte[] {0, 1, 2};
        m.regions = new int[][] {
            {0, 1, 1, 10, 28, 2},   // the road, west to east
            {0, 1, 10, 2, 8, 6},    // the plaza
            {0, 1, 13, 8, 2, 2},    // plaza to road
            {0, 2, 19, 15, 7, 5},   // the pond
            {1, 2, 3, 15, 6, 6},    // the diamond lake
        };
        m.figures = new int[][] {
            {1, 1, 0}, {4, 2, 0}, {7, 1, 0}, {25, 2, 0}, {27, 4, 0}, {22, 21, 0}, {12, 20, 0},
            {16, 17, 1}, {9, 8, 1}, {17, 4, 2},
        };
        m.npcs.add(new Npc(101, 1, "村长", "新手指导", 14, 4, 0));
        m.monsters.add(new Monster(0x2001, 2, 6, 5, 30,
                new int[][] {{6, 5}, {8, 5}, {8, 7}, {6, 7}, {6, 5}},
                new int[][] {{0, 100}, {1, 100}, {2, 100}}));
        m.nodes.add(new Node(0x4001, 20, 6, 1, 5, false, 15));   // ore: a new player can mine it
        m.nodes.add(new Node(0x4002, 23, 7, 1, 3, true, 17));    // herbs: the mini-game
        m.nodes.add(new Node(0x4003, 26, 7, 3, 4, false, 16));   // a tree above a new player's skill
        m.doors.add(new Door(2, 4, 0, 25, 14, "传送阵"));
        m.doors.add(new Door(28, 11, 1, 3, 8, "城堡"));
        MAPS.put(m.id, m);

        // Map 1: the castle hall (packed). Walls round it, a carpet, pillars and a pool.
        m = new GameMap(1, "城堡大厅", 1, 20, 16, 1, 3, 8);
        m.grid = new byte[16][20];
        for (int row = 0; row < 16; row++) {
            for (int col = 0; col < 20; col++) {
                int frame = 0;
                if (row == 0 || row == 15 || col == 0 || col == 19) {
                    frame = 2;
                } else if (row == 8) {
                    frame = 1;
                } else if ((col == 5 || col == 14) && (row == 4 || row == 12)) {
                    frame = 3;
                } else if (col >= 8 && col <= 11 && row >= 2 && row <= 3) {
                    frame = 4;
                }
                m.grid[row][col] = (byte) frame;
            }
        }
        m.figures = new int[][] {{16, 11, 2}};
        m.npcs.add(new Npc(102, 3, "杂货商", "杂货店", 10, 6, 1));
        m.doors.add(new Door(1, 8, 0, 26, 11, "青草原"));
        MAPS.put(m.id, m);
    }

    /** The map of an id, or map 0 for an unknown id. */
    static GameMap get(int id) {
        GameMap m = MAPS.get(id);
        return m != null ? m : MAPS.get(0);
    }

    /** The sheet files of the package, name to bytes. */
    private static Map<String, byte[]> files;

    /**
     * The package that packet 11 subtype 1 carries for map id: a 12-byte header ("RPG", status
     * 0, the total size at offset 4) and a body of settings and named files (loadPackage).
     */
    static synchronized byte[] pack(int mapId) {
        if (files == null) {
            files = buildFiles();
        }
        GameMap m = get(mapId);
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(body);
            out.writeShort(0);
            out.writeShort(m.id >> 4);         // packageId: the package
            out.writeUTF("草原");
            out.writeByte(0);
            out.writeByte(m.id & 15);          // currentMapIndex: the map in the package
            out.writeByte(m.spawnX);           // the default spawn (a door to -1, -1)
            out.writeByte(m.spawnY);
            out.writeShort(0);
            out.writeShort(files.size());
            for (String name : files.keySet()) {
                out.writeUTF(name);
            }
            for (byte[] data : files.values()) {
                if (data.length >= 32768) {
                    throw new IllegalStateException("package entry too long");
                }
                out.writeShort(data.length);
                out.write(data);
            }
            ByteArrayOutputStream pack = new ByteArrayOutputStream();
            DataOutputStream head = new DataOutputStream(pack);
            head.writeBytes("RPG");
            head.writeByte(0);
            head.writeInt(12 + body.size());
            head.writeInt(0);
            body.writeTo(pack);
            return pack.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Map<String, byte[]> buildFiles() {
        Map<String, byte[]> f = new LinkedHashMap<>();
        putSheet(f, "l0", Sheet.terrain(0x3C8C3C, false));     // grass
        putSheet(f, "l1", Sheet.terrain(0xC8B070, false));     // sand
        putSheet(f, "l2", Sheet.terrain(0x3060C0, true));      // water
        Sheet stage = new Sheet(0, TILE, TILE);
        stage.add(TILE, TILE, 0x9C8C78);                       // 0 floor
        stage.add(TILE, TILE, 0xA03030);                       // 1 carpet
        stage.add(TILE, TILE, 0x505058).blocks = true;         // 2 wall
        stage.add(TILE, TILE, 0x787880).blocks = true;         // 3 pillar
        stage.add(TILE, TILE, 0x3060C0).blocks = true;         // 4 water
        putSheet(f, "stage", stage);
        Sheet npc = new Sheet(0, 16, 32);
        npc.add(16, 32, 0x2E6B2E).box = new int[] {3, 22, 10, 10};  // 0 tree
        npc.add(16, 16, 0x8A8A8A).box = new int[] {1, 6, 14, 10};   // 1 rock
        npc.add(16, 24, 0x6A5A4A).box = new int[] {1, 12, 14, 12};  // 2 well
        putSheet(f, "npc", npc);
        f.put("m.d", templates());
        for (GameMap m : MAPS.values()) {
            f.put("map_" + (m.id & 15) + ".m", stageFile(m));
        }
        return f;
    }

    private static void putSheet(Map<String, byte[]> f, String name, Sheet sheet) {
        f.put(name + ".p", sheet.png());
        f.put(name + ".s", sheet.table());
    }

    /** m.d: a byte count, then each template in Npc.readFrom's layout. */
    private static byte[] templates() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(TEMPLATES.length);
            for (Template t : TEMPLATES) {
                out.writeInt(t.tag);
                out.writeUTF(t.name);
                out.writeShort(t.spriteId);
                out.writeByte(t.level);
                out.writeByte(t.capture);
                out.writeByte(t.flying);
                for (int v : t.stats) {
                    out.writeShort(v);
                }
                out.writeByte(0);  // no skills
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /** map_&lt;n&gt;.m in the layout that BattleCanvas.loadStage reads. */
    private static byte[] stageFile(GameMap m) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(m.format);
            out.writeByte(m.width);
            out.writeByte(m.height);
            out.writeUTF(m.name);
            if (m.format == 0) {
                out.writeShort(0);
                out.writeInt(m.id * 7919 + 1);     // the seed of the tile variants
                out.writeByte(m.base);
                out.writeShort(m.regions.length);
                for (int[] r : m.regions) {
                    for (int v : r) {
                        out.writeByte(v);
                    }
                }
            } else {
                byte[] packed = runLength(m.grid);
                out.writeShort(packed.length);
                out.write(packed);
            }
            out.writeShort(m.figures.length);
            for (int[] fig : m.figures) {
                out.writeByte(fig[0]);
                out.writeByte(fig[1]);
                out.writeByte(fig[2]);
            }
            out.writeShort(m.monsters.size());
            for (Monster mo : m.monsters) {
                out.writeInt(mo.id);
                out.writeShort(mo.spriteId);
                out.writeByte(0x80);                // visible
                out.writeShort(mo.respawnSeconds);
                out.writeByte(mo.col);
                out.writeByte(mo.row);
                out.writeByte(0);                   // type
                out.writeByte(0);                   // figure offsets
                out.write(new byte[4]);             // pattern
                out.writeByte(mo.path.length);
                for (int[] p : mo.path) {
                    out.writeShort(p[0] << 8 | p[1] & 255);
                }
                out.writeByte(mo.table.length);
                for (int[] row : mo.table) {
                    out.writeByte(row[0]);
                    out.writeShort(row[1]);
                }
            }
            out.writeShort(m.npcs.size());
            for (Npc n : m.npcs) {
                out.writeInt(n.id);
                out.writeShort(n.spriteId);
                out.writeUTF(n.name + "&" + n.title);
                out.writeByte(n.col);
                out.writeByte(n.row);
                out.writeShort(0);
                out.writeByte(n.type);
                out.writeByte(0x81);                // solid, visible
            }
            out.writeShort(m.nodes.size());
            for (Node n : m.nodes) {
                out.writeInt(n.id);
                out.writeByte(n.col);
                out.writeByte(n.row);
                out.writeByte(n.level);
                out.writeByte(n.kind | (n.miniGame ? 16 : 0));
                out.writeByte(n.skill);
                out.writeShort(0);
            }
            out.writeByte(m.doors.size());
            for (Door d : m.doors) {
                out.writeByte(d.col);
                out.writeByte(d.row);
                out.writeShort(d.map);
                out.writeByte(d.x);
                out.writeByte(d.y);
                out.writeUTF(d.label);
            }
            if (m.format == 0) {
                out.writeByte(m.layers.length);
                out.write(m.layers);
            }
            out.writeByte(m.zone);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /** The packed grid: runs of 3 to 50 equal bytes become (205 + n, byte); others stay. */
    private static byte[] runLength(byte[][] grid) {
        ByteArrayOutputStream flat = new ByteArrayOutputStream();
        for (byte[] row : grid) {
            flat.write(row, 0, row.length);
        }
        byte[] in = flat.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < in.length;) {
            int n = 1;
            while (i + n < in.length && in[i + n] == in[i] && n < 50) {
                n++;
            }
            if (n >= 3) {
                out.write(205 + n);
                out.write(in[i]);
            } else {
                out.write(in, i, n);
            }
            i += n;
        }
        return out.toByteArray();
    }

    /** The node of an id on a map, or null. */
    static Node node(GameMap m, int id) {
        for (Node n : m.nodes) {
            if (n.id == id) {
                return n;
            }
        }
        return null;
    }

    static Npc npc(GameMap m, int id) {
        for (Npc n : m.npcs) {
            if (n.id == id) {
                return n;
            }
        }
        return null;
    }

    static Monster monster(GameMap m, int id) {
        for (Monster mo : m.monsters) {
            if (mo.id == id) {
                return mo;
            }
        }
        return null;
    }
}
