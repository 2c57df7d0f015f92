/*
 * Checks chat end to end: the emulated client "amy" and a raw socket client "bob" log in to one
 * GameServer, and lines go both ways as packet 30, whose body is a channel byte, a text and a
 * target name. bob's reader thread records each packet 30 as "channel sender text", and the tests
 * poll that list with Emulator.waitFor; lines bob sends land in BattleCanvas.chatMessages.
 * fieldIsUp runs before each test so that a key pressed next reaches the field. The first test is
 * ordered first because its band check needs no earlier line queued.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import pip.net.PacketWriter;
import stubs.GameServer;

/**
 * Chat. A line typed in the chat form ('0') goes to every player and scrolls through the
 * band as "sender：text" in its channel's colour; '#' answers the last whisper; '*' lists the
 * lines received; an empty line sends nothing. Then the rules the band rests on: addLimited's
 * limit and wrapText's line breaks.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChatTest {
    private static GameServer server;
    private static Peer bob;

    @BeforeAll
    static void login() throws Exception {
        server = GameServer.start(0);
        Emulator.register(server.port(), "amy");
        // bob logs in after amy's field is up; the constructor sends its login packet at once and
        // does not wait for a reply.
        bob = new Peer(server.port(), "bob");
    }

    @AfterAll
    static void stop() throws IOException {
        bob.close();
        Emulator.stop();
        server.stop();
    }

    @BeforeEach
    void fieldIsUp() {
        // The field counts as up when no dialog is open, the action queue is empty and the canvas
        // is current; otherwise the wait fails after 10 seconds.
        Emulator.waitFor(() -> BattleCanvas.dialog == null && BattleCanvas.actionQueue.isEmpty()
                && BattleCanvas.display.getCurrent() == BattleCanvas.instance, 10000);
    }

    @Test
    @Order(1) // the band is free: no earlier line waits for its turn
    void aLineReachesTheOtherPlayerAndTheirsScrollsInTheBand() {
        Emulator.key('0');
        assertEquals("发起聊天", form().getTitle());
        Emulator.textField().setString("你好");
        Emulator.command("发送");
        // The expected line shows that channel 0 was sent from the form and that the server passed
        // the line on to bob with amy as sender.
        Emulator.waitFor(() -> bob.lines.contains("0 amy 你好"), 5000);

        bob.say(1, "大家好", "");
        Emulator.waitFor(() -> !BattleCanvas.chatMessages.isEmpty()
                && last(BattleCanvas.chatMessages).texts[1].equals("大家好"), 5000);
        NetMessage line = last(BattleCanvas.chatMessages);
        assertEquals("bob", line.texts[0]);
        // its turn in the band comes, drawn in the area channel's green
        Emulator.waitFor(() -> line.flags[3] == 1 && line.flags[4] == 1 && greenInBand() > 10, 10000);
    }

    @Test
    void aWhisperIsAnsweredToItsSender() {
        // Channel 7 with target "amy" sends a whisper to amy, which '#' then answers.
        bob.say(7, "悄悄话", "amy");
        Emulator.waitFor(() -> !BattleCanvas.chatMessages.isEmpty()
                && last(BattleCanvas.chatMessages).texts[1].equals("悄悄话"), 5000);
        Emulator.key('#');
        assertEquals("回复密聊", form().getTitle());
        // Form item 1 is a ChoiceGroup; selected index 7 shows that the reply keeps the whisper's
        // channel.
        assertEquals(7, ((ChoiceGroup) form().get(1)).getSelectedIndex());
        Emulator.textField().setString("收到");
        Emulator.command("发送");
        Emulator.waitFor(() -> bob.lines.contains("7 amy 收到"), 5000);
    }

    @Test
    void anEmptyLineOrGoingBackSendsNothing() {
        // The size marks where this test's requests begin in the server's log, so lines from
        // earlier tests are not counted.
        int before = server.received().size();
        Emulator.key('0');
        Emulator.textField().setString("   ");
        Emulator.command("发送");
        // The blank line goes out with "发送" but must make no request; the second form is left with
        // "返回".
        Emulator.key('0');
        Emulator.textField().setString("不发了");
        Emulator.command("返回");
        Emulator.waitFor(() -> BattleCanvas.display.getCurrent() == BattleCanvas.instance, 5000);
        Emulator.pause(500);
        // "amy 30" is the request line a chat packet from amy leaves in the server's log.
        assertFalse(server.received().subList(before, server.received().size()).contains("amy 30"));
        // the field runs again
        assertFalse(BattleCanvas.chatInputPending);
    }

    @Test
    void theLogListsTheLinesReceivedNewestLast() {
        bob.say(0, "第一句", "");
        bob.say(0, "第二句", "");
        // Lines arrive in order, so once the second is stored the first is already in
        // chatMessages.
        Emulator.waitFor(() -> last(BattleCanvas.chatMessages).texts[1].equals("第二句"), 5000);
        Emulator.key('*');
        Object[] shown = Emulator.listShown();
        // One row per stored NetMessage, each "sender：text", so the two newest rows are the last
        // two.
        assertEquals(BattleCanvas.chatMessages.size(), shown.length);
        assertEquals("bob：第一句", shown[shown.length - 2]);
        assertEquals("bob：第二句", shown[shown.length - 1]);
        Emulator.key(-6);
        Emulator.waitFor(() -> BattleCanvas.dialog == null, 2000);
    }

    @Test
    void addLimitedKeepsTheNewestTwentyOneLines() {
        Vector list = new Vector();
        for (int i = 0; i < 30; i++) {
            // Thirty adds against a limit of 21 drop the nine oldest, "0" to "8", leaving "9" at
            // index 0 and "29" at index 20.
            BattleCanvas.addLimited(list, new NetMessage("s", String.valueOf(i), 0));
        }
        assertEquals(21, list.size());
        assertEquals("9", ((NetMessage) list.elementAt(0)).texts[1]);
        assertEquals("29", ((NetMessage) list.elementAt(20)).texts[1]);
    }

    @Test
    void wrapTextBreaksAtTheWidthAndNeverStartsALineWithAMark() {
        // Widths come from the game's own font so the cases hold for whatever font is loaded; the
        // equal width of '，' keeps the mark case at exactly five characters a line.
        int w = GameScreen.font.charWidth('一');
        assertEquals(w, GameScreen.font.charWidth('，'));
        // five characters a line
        assertArrayEquals(new String[] {"一二三四五", "六七八九十", "甲"},
                BattleCanvas.wrapText("一二三四五六七八九十甲", 5 * w, GameScreen.font));
        // the mark that would start a line takes the character before it along, and the line
        // after it still holds five characters
        assertArrayEquals(new String[] {"一二三四", "五，六七八", "九十"},
                BattleCanvas.wrapText("一二三四五，六七八九十", 5 * w, GameScreen.font));
        // line breaks, "\r\n" as one; a trailing break adds no empty line
        assertArrayEquals(new String[] {"一", "二", "", "三"},
                BattleCanvas.wrapText("一\n二\r\n\n三\n", 5 * w, GameScreen.font));
        // a line keeps its first character even when that is wider than the width
        assertArrayEquals(new String[] {"一", "二"}, BattleCanvas.wrapText("一二", w / 2, GameScreen.font));
        // Empty text yields no lines, not one empty line.
        assertEquals(0, BattleCanvas.wrapText("", 5 * w, GameScreen.font).length);
    }

    private static Form form() {
        // The form may become current only after the key has been handled, so this polls up to 5
        // seconds before the cast.
        Emulator.waitFor(() -> BattleCanvas.display.getCurrent() instanceof Form, 5000);
        return (Form) BattleCanvas.display.getCurrent();
    }

    private static NetMessage last(Vector list) {
        // Vector.lastElement throws NoSuchElementException on an empty list.
        return (NetMessage) list.lastElement();
    }

    /** Pixels of the band at the bottom of the screen in a green of text on black. */
    private static int greenInBand() {
        BufferedImage screen = Emulator.screen();
        int n = 0;
        // The strip is the bottom 36 rows of the capture across its full width.
        for (int y = screen.getHeight() - 36; y < screen.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                int rgb = screen.getRGB(x, y);
                int r = rgb >> 16 & 255;
                int g = rgb >> 8 & 255;
                // Blue is ignored. For example, 0x40C040 has g 0xC0 and r 0x40, a difference of
                // 0x80, so it counts; white 0xFFFFFF does not.
                if (g > 0x80 && g - r > 0x40) {
                    n++;
                }
            }
        }
        return n;
    }

    /** A second player: a bare client of the stand-in that logs in, chats and keeps its chat. */
    private static final class Peer {
        private final Socket socket;
        private final OutputStream out;
        /** The chat lines received: "channel sender text". */
        final List<String> lines = new CopyOnWriteArrayList<>();

        Peer(int port, String name) throws IOException {
            socket = new Socket("127.0.0.1", port);
            out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            // The loop ends only when read throws IOException, as it does once the socket closes;
            // packets other than command 30 are read and dropped.
            Thread reader = new Thread(() -> {
                try {
                    while (true) {
                        PacketWriter p = PacketWriter.read(in);
                        if (p.command == 30) {
                            lines.add(p.readByte() + " " + p.readString() + " " + p.readString());
                        }
                    }
                } catch (IOException e) {
                    // closed
                }
            });
            // As a daemon the reader does not keep the JVM alive if close is never reached.
            reader.setDaemon(true);
            reader.start();
            // Login is command 1 with a zero byte and the name; it is written after the reader
            // starts, so no reply is missed.
            PacketWriter login = new PacketWriter((byte) 1);
            login.write((byte) 0);
            login.write(name);
            login.writeTo(out);
        }

        void say(int channel, String text, String target) {
            try {
                PacketWriter p = new PacketWriter((byte) 30);
                p.write((byte) channel);
                p.write(text);
                p.write(target);
                p.writeTo(out);
            } catch (IOException e) {
                // A failed write becomes an AssertionError, so callers need no throws clause and a
                // broken socket fails the test.
                throw new AssertionError(e);
            }
        }

        void close() throws IOException {
            // Closing the socket makes the reader's blocked read throw, which ends its thread.
            socket.close();
        }
    }
}
