/*
 * Walks the player into the NPC of map 0 and follows the talk through its prompt kinds, answering
 * with keys and reading the head of BattleCanvas.actionQueue after each step. The class logs in
 * once as talker. Every test starts again from walkUpToTheNpc, which waits for an empty queue,
 * places the player below the NPC and holds Up until a kind 6 prompt appears; toTheChoice then
 * pages through the greeting. text() joins a message's row texts, and boxPixels() counts dialog
 * colour on the rendered screen.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.GameServer;

/**
 * Talking to 村长, the NPC of map 0 (tile (14, 4)). Walking up to him queues "和村长对话?";
 * FIRE sends packet 23 and the stand-in greets on two pages (kind 1) and offers a choice (kind 3:
 * 接受任务 / 告诉我你的名字 / 领取奖励 / 再见 / 训练生活技能), whose answers lead to a quest offer
 * (31), a text input (25), a reward list (4) and a service's UI task (packet 21).
 */
class NpcTalkTest {
    private static GameServer server;

    @BeforeAll
    static void login() throws Exception {
        server = GameServer.start(0);
        Emulator.register(server.port(), "talker");
        // the zone banner goes
        Emulator.key(-5);
    }

    @AfterAll
    static void stop() {
        Emulator.stop();
        server.stop();
    }

    @Test
    void aTalkGoesThroughItsPagesAChoiceAndAQuestAccept() {
        Message prompt = walkUpToTheNpc();
        assertEquals("和村长对话?", prompt.texts[0]);
        // one prompt, not a new copy every frame
        Emulator.pause(300);
        // After 300 ms of standing against the NPC, the queue still holds just that one prompt.
        assertEquals(1, BattleCanvas.actionQueue.size());

        Emulator.key(-5);
        Emulator.waitFor(() -> head() != null && head().kind() == 1, 3000);
        // values[0] is 0 on the first greeting page and above 0 on the second.
        assertEquals(0, head().values[0]);
        Emulator.key(-5);
        assertEquals(1, head().kind());
        assertTrue(head().values[0] > 0, "second page");
        Emulator.key(-5);
        assertEquals(3, head().kind());
        assertEquals("1.接受任务", head().args[0]);

        // '1' picks the first option and opens no field shortcut (周围玩家)
        Emulator.key('1');
        Emulator.waitFor(() -> head() != null && head().kind() == 31, 3000);
        // No dialog means the '1' went to the choice and did not open the nearby players list.
        assertNull(BattleCanvas.dialog);

        // the right soft key accepts: the quest script comes (11/2) and its name shows
        Emulator.key(-7);
        Emulator.waitFor(() -> BattleCanvas.battleQueue.contains(1, false), 3000);
        Emulator.waitFor(() -> head() != null && head().kind() == 2, 3000);
        assertEquals("接受任务:寻找草药", text(head()));
        // The quest name is stored under quest id 1.
        assertTrue(BattleCanvas.questNames.containsKey(new Integer(1)));
        Emulator.key(-5);
    }

    @Test
    void theLeftSoftKeyCancelsThePromptWhichDoesNotComeBackWhileThePlayerStands() {
        walkUpToTheNpc();
        // Packet 23 is counted before the cancel, so any talk that restarts would show up as a
        // higher count.
        int asked = Emulator.count(server, "talker 23");
        Emulator.key(-6);
        // nor 4 px short of him, where a tap of Up stops him and his reach touches him
        WalkTest.place(224, 100);
        Emulator.pause(500);
        assertTrue(BattleCanvas.actionQueue.isEmpty());
        assertEquals(asked, Emulator.count(server, "talker 23"));
    }

    @Test
    void aTextInputAnswersTheNpc() {
        walkUpToTheNpc();
        Emulator.key(-5);
        toTheChoice();
        Emulator.key('2');
        Emulator.textField().setString("小明");
        // 完成 sends the typed name, and the server's next greeting page carries it back.
        Emulator.command("完成");
        Emulator.waitFor(() -> head() != null && head().kind() == 1, 3000);
        assertEquals("你好，小明！", text(head()));
        Emulator.key(-5);
        // Kind 32 follows the reply page.
        assertEquals(32, head().kind());
        // any key goes on, and the key opens nothing else
        Emulator.key('1');
        Emulator.pause(300);
        assertTrue(BattleCanvas.actionQueue.isEmpty());
        assertNull(BattleCanvas.dialog);
    }

    @Test
    void theRewardListShows() {
        walkUpToTheNpc();
        Emulator.key(-5);
        toTheChoice();
        Emulator.key('3');
        Emulator.waitFor(() -> head() != null && head().kind() == 4, 3000);
        // 金钱 and 经验 (codes 1 and 2): the "获得:" box is drawn at the top
        Emulator.waitFor(() -> boxPixels(Emulator.screen()) > 500, 2000);
        Emulator.key(-5);
        assertTrue(BattleCanvas.actionQueue.isEmpty());
    }

    @Test
    void aServiceOpensItsUiTask() {
        walkUpToTheNpc();
        Emulator.key(-5);
        toTheChoice();
        Emulator.key('5');
        // The service choice gives a dialog of screenType 1 with a kind 8 message naming the
        // service.
        Emulator.waitFor(() -> BattleCanvas.dialog != null && BattleCanvas.dialog.screenType == 1, 3000);
        assertEquals(8, head().kind());
        assertEquals("训练生活技能", head().texts[0]);
        Emulator.key(-5);
        Emulator.waitFor(() -> BattleCanvas.dialog == null && BattleCanvas.actionQueue.isEmpty(), 2000);
    }

    /** From below 村长, walks up into him: the prompt stays queued once the player stands. */
    private static Message walkUpToTheNpc() {
        Emulator.waitFor(() -> BattleCanvas.actionQueue.isEmpty(), 5000);
        // keyPressed without keyReleased holds Up, so the player keeps walking until he meets the
        // NPC. settle waits for him to stop before the key is let go, and he stands at y 96.
        Player p = WalkTest.place(224, 140);
        WalkTest.access().keyPressed(-1);
        Emulator.waitFor(() -> head() != null && head().kind() == 6, 3000);
        WalkTest.settle(p);
        WalkTest.access().keyReleased(-1);
        assertEquals(96, p.posY);
        assertEquals(6, head().kind());
        return head();
    }

    /** FIRE through the greeting's pages up to the choice. */
    private static void toTheChoice() {
        Emulator.waitFor(() -> head() != null && head().kind() == 1, 3000);
        // Each FIRE moves on one page, until the head is no longer a greeting page.
        while (head() != null && head().kind() == 1) {
            Emulator.key(-5);
        }
        assertEquals(3, head().kind());
    }

    private static Message head() {
        return BattleCanvas.actionQueue.isEmpty() ? null : (Message) BattleCanvas.actionQueue.elementAt(0);
    }

    /** The text of a message's rows (wrapMarkup segments). */
    private static String text(Message m) {
        // A kind 1 message keeps its rows in args[1]; other kinds keep them directly in args.
        Object[] rows = m.kind() == 1 ? (Object[]) m.args[1] : m.args;
        StringBuilder s = new StringBuilder();
        for (Object row : rows) {
            s.append(((Object[]) row)[2]);
        }
        return s.toString();
    }

    /** Pixels of the dialog box colour in the band at the top where the reward list is drawn. */
    private static int boxPixels(BufferedImage screen) {
        int n = 0;
        for (int y = 12; y < 40; y++) {
            for (int x = 40; x < 200; x++) {
                // Alpha is masked off so that only the RGB value is compared with the box colour.
                if ((screen.getRGB(x, y) & 0xFFFFFF) == 0x1E1E3C) {
                    n++;
                }
            }
        }
        return n;
    }
}
