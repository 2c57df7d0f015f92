package stubs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import pip.net.PacketWriter;

/**
 * Part of the stand-in for the game's server (see GameServer): a battle fought on the server,
 * a duel (packets 64, 66, 67) or a team follower's encounter (53, 51, 52). The server keeps the
 * hp and mp of every unit and works out one round per request, plainly: a strike takes attack -
 * defence / 2 (at least 1, halved while the target defends), a skill half as much again for 6
 * mp (aimed at the own side it heals 30 % of the max hp), an item heals 50 hp, flight always
 * succeeds; then every enemy strikes the player. It
 * answers in the layout that BattleCanvas.readState reads, with the round's steps in the int[16]
 * layout that the client plays (game.Resources' class comment).
 */
final class Battle {

    /** One unit: the player (side 0) or an enemy (side 1). */
    static final class Unit {
        final String name;
        final int maxHp;
        int hp;
        int mp;
        final int attack;
        final int defence;
        boolean defending;

        Unit(String name, int hp, int mp, int attack, int defence) {
            this.name = name;
            this.maxHp = hp;
            this.hp = hp;
            this.mp = mp;
            this.attack = attack;
            this.defence = defence;
        }
    }

    private static int lastId;

    final int id;
    final boolean pvp;
    /** The monster of a server battle (sent back on a win), 0 in a duel. */
    final int entityId;
    final Unit player;
    final List<Unit> enemies = new ArrayList<>();
    private int round;
    /** The battle has ended: 1 won, 2 lost, 3 ended otherwise (fled). */
    int outcome;

    Battle(boolean pvp, int entityId, Unit player) {
        synchronized (Battle.class) {
            id = ++lastId;
        }
        this.pvp = pvp;
        this.entityId = entityId;
        this.player = player;
    }

    /** The player's unit from the server's record of the character. */
    static Unit playerUnit(String name, int level) {
        return new Unit(name, 90 + level * 10, 35 + level * 5, 10 + level * 2, 5 + level);
    }

    static Unit enemyUnit(Maps.Template t) {
        return new Unit(t.name, t.stats[0], t.stats[1], t.stats[2], t.stats[3]);
    }

    /** The first state (flag 1): applied by the client on its next battle frame. */
    PacketWriter start(int command) {
        PacketWriter p = new PacketWriter((byte) command, 0);
        try {
            p.write((byte) 1);
            p.write(0);
            p.write((short) round);
            writeUnits(p, 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return p;
    }

    /**
     * Works out one round from the player's command (packet 51 or 66: the action and its target
     * byte, -(k + 1) for enemy k) and returns the reply, command 52 or 67, with the request id.
     */
    PacketWriter round(int command, int requestId, int action, int target) {
        round++;
        List<int[]> steps = new ArrayList<>();
        int itemUse = 0;
        boolean fled = false;
        player.defending = false;
        int low = (short) action;
        if (action > 0 && target > 0 && player.mp >= 6) {
            // a skill aimed at the own side heals
            int heal = Math.min(player.maxHp * 3 / 10, player.maxHp - player.hp);
            player.hp += heal;
            player.mp -= 6;
            steps.add(step(0, 0, 0, 0, action, 3, 1, heal, 0));
        } else if (action == -1 || action > 0) {
            // a strike, or a skill while the mp lasts
            Unit enemy = enemyAt(target < 0 ? -target - 1 : 0);
            if (enemy != null) {
                boolean skill = action > 0 && player.mp >= 6;
                int damage = damage(player, enemy);
                if (skill) {
                    damage += damage / 2;
                    player.mp -= 6;
                }
                enemy.hp = Math.max(0, enemy.hp - damage);
                steps.add(step(0, 0, 1, enemies.indexOf(enemy), skill ? action : -1, skill ? 1 : 0, 0, damage, 0));
            }
        } else if (low == -2) {
            // an item: its id is in the high half; it heals the player
            int heal = Math.min(50, player.maxHp - player.hp);
            player.hp += heal;
            itemUse = (action >>> 16) << 16 | 1;
            steps.add(step(0, 0, 0, 0, -2, 3, 1, heal, 0));
        } else if (action == -3) {
            fled = true;
            int[] s = step(0, 0, 0, 0, -3, 13, 1, 0, 0);
            s[9] = 1;
            steps.add(s);
        } else if (action == -4) {
            player.defending = true;
        }
        if (!fled) {
            for (int i = 0; i < enemies.size() && player.hp > 0; i++) {
                Unit enemy = enemies.get(i);
                if (enemy.hp > 0) {
                    int damage = damage(enemy, player);
                    player.hp = Math.max(0, player.hp - damage);
                    steps.add(step(1, i, 0, 0, -1, 0, 0, damage, 0));
                }
            }
        }
        boolean allDown = true;
        for (Unit e : enemies) {
            allDown &= e.hp <= 0;
        }
        outcome = allDown ? 1 : player.hp <= 0 ? 2 : fled ? 3 : 0;

        PacketWriter p = new PacketWriter((byte) command, requestId);
        try {
            p.write((byte) 0);
            p.write(id);
            p.write((short) round);
            p.write((byte) steps.size());
            for (int[] s : steps) {
                p.write(s);
            }
            writeUnits(p, itemUse);
            p.write((byte) outcome);
            if (outcome == 1 && !pvp) {
                p.write(entityId);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return p;
    }

    private Unit enemyAt(int index) {
        if (index >= 0 && index < enemies.size() && enemies.get(index).hp > 0) {
            return enemies.get(index);
        }
        for (Unit e : enemies) {
            if (e.hp > 0) {
                return e;
            }
        }
        return null;
    }

    private static int damage(Unit from, Unit to) {
        int d = Math.max(1, from.attack - to.defence / 2);
        return to.defending ? Math.max(1, d / 2) : d;
    }

    /**
     * A step: actor group and index, target group and index, action, effect kind, walk (0: walk
     * up and back, 1: stay), hp and mp lost (or healed, kind 3).
     */
    private static int[] step(int actorGroup, int actor, int targetGroup, int target, int action, int kind,
            int stay, int hp, int mp) {
        int[] s = new int[16];
        s[0] = actorGroup;
        s[1] = actor;
        s[2] = targetGroup;
        s[3] = target;
        s[4] = action;
        s[5] = kind;
        s[6] = stay;
        s[7] = stay;
        s[14] = hp;
        s[15] = mp;
        return s;
    }

    /**
     * The unit records, player first: byte slot (k + 1 own side, -(k + 1) enemies), int state
     * word (state, lock mask in bits 16-23), int hp, int mp, boolean can command, int item use
     * (id &lt;&lt; 16 | count), String name, then the unit's pet: int hp, int mp, int word,
     * boolean can command, String name (no pets here).
     */
    private void writeUnits(PacketWriter p, int itemUse) throws IOException {
        writeUnit(p, 1, player, true, itemUse);
        for (int i = 0; i < enemies.size(); i++) {
            writeUnit(p, -(i + 1), enemies.get(i), false, 0);
        }
    }

    private static void writeUnit(PacketWriter p, int slot, Unit u, boolean canCommand, int itemUse)
            throws IOException {
        p.write((byte) slot);
        p.write(0);
        p.write(u.hp);
        p.write(u.mp);
        p.write(canCommand);
        p.write(itemUse);
        p.write(u.name);
        p.write(0);
        p.write(0);
        p.write(0);
        p.write(false);
        p.write("");
    }
}
