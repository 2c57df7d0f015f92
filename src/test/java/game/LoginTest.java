/*
 * Drives the title screen against a GameServer: registering a name, entering again after a restart
 * with the stored name, and two refusals, a blank name and a server that is gone. Each test starts
 * its own server and points the client at it through the Server system property. It also resets
 * the statics that an earlier test left, so the tests can run in any order inside one JVM.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.GameServer;

/** Register or enter from the title screen against the server stand-in. */
class LoginTest {
    private GameServer server;

    @BeforeEach
    void startServer() throws Exception {
        // The server's port is read back through server.port() rather than fixed, so the Server
        // property always names the port this server got.
        server = GameServer.start(0);
        System.setProperty("Server", "127.0.0.1:" + server.port());
        // as freshly installed: the tests share one JVM, whose statics outlive a restart
        Emulator.clearRecords();
        GameScreen.accountName = null;
        // Puts back the register label, since a stored name turns the first title entry into 快速进入,
        // as the first test then checks.
        GameScreen.menuLabels[0] = "快速注册";
    }

    @AfterEach
    void stop() {
        Emulator.stop();
        server.stop();
    }

    @Test
    void registerStoresTheNameAndEnterLogsInWithIt() {
        Emulator.register(server.port(), "amy");
        // The name is kept as UTF bytes in record type 1 of itimes_data, and the server logs the
        // packet 11 that amy sent.
        assertEquals("amy", BattleCanvas.fromUtfBytes(BattleCanvas.readTypedRecord("itimes_data", (byte) 1)));
        assertTrue(server.received().contains("amy 11"));

        Emulator.stop();
        Emulator.start();
        assertEquals("快速进入", GameScreen.menuLabels[0]);
        // Counting before FIRE means only a new packet 11 from this second login ends the wait,
        // not the one that registration already sent.
        int before = Emulator.count(server, "amy 11");
        Emulator.key(-5);
        Emulator.waitFor(() -> Emulator.count(server, "amy 11") > before && BattleCanvas.dialog == null, 10000);
    }

    @Test
    void anEmptyNameIsRefusedAndTheFormStays() {
        Emulator.start();
        Emulator.key(-5);
        Emulator.textField().setString("  ");
        Emulator.command("确定");
        Emulator.pause(500);
        // Asking for the text field again is the check that the form is still up after the blank
        // name.
        Emulator.textField();
        assertFalse(server.received().contains("? 1"));
        assertEquals(null, BattleCanvas.readTypedRecord("itimes_data", (byte) 1));
    }

    @Test
    void anUnreachableServerLeavesTheTitleUp() {
        server.stop();
        Emulator.start();
        Emulator.key(-5);
        Emulator.textField().setString("bob");
        Emulator.command("确定");
        // The title canvas coming back is the first sign that the failed connection was handled;
        // the pause lets any late state change land before the asserts.
        Emulator.waitFor(() -> BattleCanvas.display.getCurrent() == BattleCanvas.instance, 5000);
        Emulator.pause(1000);
        // screenType 0 is the title screen, the same value the log out test waits for.
        assertEquals(0, BattleCanvas.dialog.screenType);
        assertFalse(GameScreen.isConnected);
        assertEquals(null, BattleCanvas.readTypedRecord("itimes_data", (byte) 1));
    }
}
