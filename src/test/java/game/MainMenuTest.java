/*
 * Checks the in-game main menu and the field shortcuts against one GameServer, with the player
 * logged in once as cat for the whole class. fieldIsUp holds each test until the field shows no
 * dialog and an empty action queue, so each test must leave the field that way. Log out has the
 * highest @Order because it leaves the title up, and unannotated tests take JUnit's default middle
 * order. menu() reaches an entry with keys, queuedText() reads a queued prompt's text, and
 * hidden() reads private BattleCanvas statics for the applyConfig checks.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.GameServer;

/**
 * The main menu (right soft key) and the field shortcuts: nearby players ('1'), the bag
 * ('3'), the map toggle ('7'), the title ('9'), the settings, unstuck and log out. Then the rule
 * the settings rest on: applyConfig's ranges.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainMenuTest {
    private static GameServer server;

    @BeforeAll
    static void login() throws Exception {
        server = GameServer.start(0);
        Emulator.register(server.port(), "cat");
    }

    @AfterAll
    static void stop() {
        Emulator.stop();
        server.stop();
    }

    @BeforeEach
    void fieldIsUp() {
        // All three must hold, or a form or prompt that an earlier test left would take the keys
        // meant for the field.
        Emulator.waitFor(() -> BattleCanvas.dialog == null && BattleCanvas.actionQueue.isEmpty()
                && BattleCanvas.display.getCurrent() == BattleCanvas.instance, 10000);
    }

    @Test
    void theRightSoftKeyOpensTheMenuAndTheLeftOneClosesIt() {
        Emulator.key(-7);
        // The order matters as well as the labels: menu() counts key presses from these positions.
        assertArrayEquals(new Object[] {"发起聊天", "周围玩家", "物品背包", "地图开关", "改变称号", "回复密聊", "聊天记录",
                "系统设置", "脱离卡死", "退出登录"}, Emulator.listShown());
        Emulator.key(-6);
        Emulator.waitFor(() -> BattleCanvas.dialog == null, 2000);
    }

    @Test
    void nearbyPlayersListsThePlayersTheServerNames() {
        // The bot is stopped in finally so that a failed wait does not leave it walking into later
        // tests of the class.
        server.command("bot start");
        try {
            Emulator.key('1');
            Emulator.waitFor(() -> Arrays.asList(Emulator.listShown()).contains("小白 1级 在线"), 5000);
            // The '1' shortcut sends packet 38 to ask the server for the list it then shows.
            assertTrue(server.received().contains("cat 38"));
            Emulator.key(-6);
        } finally {
            server.command("bot stop");
        }
    }

    @Test
    void theBagListsTheItemsOfTheLoginAndUsesTheChosenOne() {
        Emulator.key('3');
        Object[] bag = Emulator.listShown();
        assertEquals(2, bag.length);
        assertEquals("金疮药", ((Item) bag[0]).label(false, -1));
        assertEquals("回灵散", ((Item) bag[1]).label(false, -1));
        assertEquals(3, ((Item) bag[1]).count);
        // Down moves to the second entry, 回灵散 with 3, and FIRE uses one, so its count must fall to
        // 2.
        Emulator.key(-2);
        Emulator.key(-5);
        Emulator.waitFor(() -> ((Item) BattleCanvas.player.items.elementAt(1)).count == 2, 5000);
        assertEquals(null, GameScreen.itemIds);
        // the server's answer
        Emulator.waitFor(() -> {
            for (int i = 0; i < BattleCanvas.urgentMessages.size(); i++) {
                // An urgent message keeps the server's text in texts[1]; item 2 matches the second
                // bag entry.
                if (((NetMessage) BattleCanvas.urgentMessages.elementAt(i)).texts[1].equals("使用了物品2 x1")) {
                    return true;
                }
            }
            return false;
        }, 10000);
    }

    @Test
    void theMapToggleCyclesTheMinimapHiddenAndWithMarkers() {
        // Each '7' steps minimapMode 0→1→2→0, and the loop waits after every step. The test
        // therefore ends in mode 0, as it began, which the settings test relies on.
        for (int mode : new int[] {1, 2, 0}) {
            Emulator.key('7');
            Emulator.waitFor(() -> BattleCanvas.minimapMode == mode, 2000);
        }
    }

    @Test
    void aTitleIsChangedOrRefusedWithTheServersReason() {
        Emulator.key('9');
        Emulator.textField().setString("大侠");
        Emulator.command("确定");
        Emulator.waitFor(() -> queuedText(2).equals("修改已成功"), 5000);
        assertTrue(server.received().contains("cat 35"));

        // The success prompt must be gone before the second '9', or the key would go to that
        // prompt.
        Emulator.waitFor(() -> BattleCanvas.actionQueue.isEmpty(), 5000);
        Emulator.key('9');
        // Nine characters, one more than the 8 that the refusal names.
        Emulator.textField().setString("一二三四五六七八九");
        Emulator.command("确定");
        Emulator.waitFor(() -> queuedText(20).equals("称号为1到8个字"), 5000);
        // '9' was let go over the form: the refusal stays until a key, and that key ('1') opens
        // nothing on the field
        Emulator.pause(500);
        assertEquals("称号为1到8个字", queuedText(20));
        // Packet 38 is counted before '1' so the assert can show that the key sent nothing.
        int asked = Emulator.count(server, "cat 38");
        Emulator.key('1');
        Emulator.pause(300);
        assertTrue(BattleCanvas.actionQueue.isEmpty());
        assertEquals(null, BattleCanvas.dialog);
        assertEquals(asked, Emulator.count(server, "cat 38"));
    }

    @Test
    void settingsChangeWithinTheirRangesAndApplyAtOnce() {
        // Index 0 of the settings list is 人物显示; its text shows the value and is read again after
        // the change.
        menu("系统设置");
        assertEquals("人物显示: 0", Emulator.listShown()[0]);
        // 人物显示 runs 0 to 3, then wraps; 3 hides the player's figure
        for (int v = 1; v <= 3; v++) {
            // Right (-4), pressed three times, takes 人物显示 from 0 to 3. The change reaches
            // playerDisplayMode while the menu is still open.
            Emulator.key(-4);
        }
        Emulator.waitFor(() -> BattleCanvas.playerDisplayMode == 3, 2000);
        assertEquals("人物显示: 3", Emulator.listShown()[0]);
        Emulator.key(-4);
        Emulator.waitFor(() -> BattleCanvas.playerDisplayMode == 0, 2000);
        // 小地图 runs 0 to 2: left from 0 wraps to 2
        Emulator.key(-2);
        Emulator.key(-3);
        Emulator.waitFor(() -> BattleCanvas.minimapMode == 2, 2000);
        Emulator.key(-4);
        Emulator.waitFor(() -> BattleCanvas.minimapMode == 0, 2000);
        Emulator.key(-6);
    }

    @Test
    void unstuckSaysSoOrMovesThePlayerToAFreeTile() {
        menu("脱离卡死");
        Emulator.waitFor(() -> queuedText(2).equals("您没有卡死"), 2000);
        Emulator.key(-5);
        Emulator.waitFor(() -> BattleCanvas.actionQueue.isEmpty(), 2000);

        // in the middle of the pond (tiles 19-25, 15-19 of map 0)
        BattleCanvas.player.posX = 22 * 16;
        BattleCanvas.player.posY = 17 * 16 + 8;
        menu("脱离卡死");
        Emulator.waitFor(() -> queuedText(37).startsWith("正在计算位置"), 2000);
        // Both conditions are needed: a moved posY alone could still leave the prompt up, and col
        // and row must be read after the move.
        Emulator.waitFor(() -> BattleCanvas.player.posY != 17 * 16 + 8 && BattleCanvas.actionQueue.isEmpty(), 10000);
        int col = BattleCanvas.player.posX / 16;
        // posY is taken one pixel up before dividing, so 96 maps to row 5 and 97 to row 6; 280
        // gives row 17.
        int row = (BattleCanvas.player.posY - 1) / 16;
        assertFalse(col >= 19 && col <= 25 && row >= 15 && row <= 19, col + "," + row);
    }

    @Test
    void applyConfigKeepsEachSettingInItsRange() throws Exception {
        try {
            // settings[2] feeds minimapMode, [8] renderMode and [9] maxEntries. Out-of-range
            // values are pulled back: minimap 3 gives 0 while 2 stays, renderMode 0 gives 1 while
            // 3 stays, and maxEntries 1 and 7 both give 5 while 0 gives 20.
            BattleCanvas.settings[2] = 3;
            BattleCanvas.settings[8] = 0;
            BattleCanvas.settings[9] = 1;
            BattleCanvas.applyConfig();
            assertEquals(0, BattleCanvas.minimapMode);
            assertEquals((byte) 1, hidden("renderMode"));
            assertEquals((byte) 5, hidden("maxEntries"));
            BattleCanvas.settings[2] = 2;
            BattleCanvas.settings[8] = 3;
            BattleCanvas.settings[9] = 7;
            BattleCanvas.applyConfig();
            assertEquals(2, BattleCanvas.minimapMode);
            assertEquals((byte) 3, hidden("renderMode"));
            assertEquals((byte) 5, hidden("maxEntries"));
            BattleCanvas.settings[9] = 0;
            BattleCanvas.applyConfig();
            assertEquals((byte) 20, hidden("maxEntries"));
        } finally {
            // Zeroes and reapplies every setting even when an assert fails, so later tests see the
            // defaults.
            Arrays.fill(BattleCanvas.settings, (short) 0);
            BattleCanvas.applyConfig();
        }
    }

    @Test
    @Order(Integer.MAX_VALUE) // last: the others need the field
    void logOutReturnsToTheTitleAndEnterLogsInAgainWithTheBag() {
        menu("退出登录");
        Emulator.waitFor(() -> BattleCanvas.dialog != null && BattleCanvas.dialog.screenType == 0, 5000);
        assertFalse(GameScreen.active);
        assertFalse(GameScreen.isConnected);
        // The server's players command shows cat as offline once it has handled the log out.
        Emulator.waitFor(() -> server.command("players").contains("cat offline"), 5000);

        Emulator.key(-5);
        Emulator.waitFor(() -> GameScreen.active && BattleCanvas.dialog == null, 10000);
        // The bag comes again with the new login: the same two entries, one of them used earlier.
        assertEquals(2, BattleCanvas.player.items.size());
    }

    /** Opens the main menu and chooses the entry, as a user does with the keys. */
    private static void menu(String label) {
        Emulator.key(-7);
        Object[] entries = Emulator.listShown();
        int index = Arrays.asList(entries).indexOf(label);
        // down from the top, or up round the end
        boolean down = index <= entries.length / 2;
        for (int i = down ? index : entries.length - index; i > 0; i--) {
            Emulator.key(down ? -2 : -1);
        }
        Emulator.key(-5);
    }

    /** The text of the first queued prompt of a kind, "" for none. */
    static String queuedText(int kind) {
        for (int i = 0; i < BattleCanvas.actionQueue.size(); i++) {
            Message m = (Message) BattleCanvas.actionQueue.elementAt(i);
            if (m.kind() != kind) {
                continue;
            }
            // Kind 37 keeps its text in texts[0]. The other kinds keep rows in args, and a row may
            // be a segment array whose element 2 is the text.
            if (kind == 37) {
                return m.texts[0];
            }
            if (m.args == null) {
                return "";
            }
            StringBuilder text = new StringBuilder();
            for (Object row : m.args) {
                text.append(row instanceof Object[] ? ((Object[]) row)[2] : row);
            }
            return text.toString();
        }
        return "";
    }

    private static Object hidden(String field) throws ReflectiveOperationException {
        // The fields are private statics, so access is opened and the read takes null for the
        // instance.
        java.lang.reflect.Field f = BattleCanvas.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }
}
