/*
 * Runs the game's MIDlet inside MicroEmulator without a window and gives tests blocking helpers
 * around it. init builds the emulator context and parameters once and keeps them in common; start,
 * register and clearRecords all go through it, and start may be called again to launch the MIDlet
 * anew. Input goes through the MIDlet's DisplayAccess, with pauses so that the game handles each
 * event. Every wait is a waitFor poll that fails with an AssertionError on timeout. A test calls
 * register first, then drives keys and commands, and calls stop in its cleanup.
 */
package game;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.ui.CommandUI;

import stubs.GameServer;

/**
 * Test support: MicroEmulator as its headless launcher sets it up (the game's 240x320 device, an
 * in-memory record store, the MIDlet loaded by class name), so that a test starts the game as a
 * user does, presses keys and reads the screen.
 */
final class Emulator {
    /**
     * Set by the first init and kept for the whole JVM, so every test class shares one emulator
     * setup.
     */
    private static Common common;

    private Emulator() {
    }

    /** Starts game.iTimesMIDlet (again, on later calls) and waits for its canvas to show. */
    static synchronized iTimesMIDlet start() {
        init();
        // Launches the MIDlet named in the parameters; the wait holds until that MIDlet's canvas
        // is the current displayable.
        common.initMIDlet(true);
        waitFor(() -> iTimesMIDlet.instance != null && BattleCanvas.instance != null
                && Display.getDisplay(iTimesMIDlet.instance).getCurrent() == BattleCanvas.instance, 10000);
        return iTimesMIDlet.instance;
    }

    private static void init() {
        // The null check makes init run its setup once; later calls from start or clearRecords
        // reuse common.
        if (common == null) {
            EmulatorContext context = new EmulatorContext() {
                private final DisplayComponent displayComponent = new NoUiDisplayComponent();
                private final InputMethod inputMethod = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return displayComponent;
                }

                public InputMethod getDeviceInputMethod() {
                    return inputMethod;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fontManager;
                }

                // Resources load from the classpath relative to this class.
                public InputStream getResourceAsStream(String name) {
                    return Emulator.class.getResourceAsStream(name);
                }

                // Every platform request is declined.
                public boolean platformRequest(String url) {
                    return false;
                }
            };
            common = new Common(context);
            // Selects an in-memory record store and the system class loader, and names
            // game.iTimesMIDlet as the MIDlet.
            List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                    "game.iTimesMIDlet"));
            common.initParams(args, new DeviceEntry("240x320", null, "game/device240.xml", true, false),
                    J2SEDevice.class);
        }
    }

    /**
     * Starts the game against the server at the given port, registers the name from the title
     * screen as a user does, and waits until the field of the player's map is up.
     */
    static void register(int port, String name) {
        // Set before start, so the MIDlet launched next sees this test's server port.
        System.setProperty("Server", "127.0.0.1:" + port);
        start();
        // Key -5 leaves the title screen; the form that follows has the name field as item 0 and a
        // "确定" command.
        key(-5);
        textField().setString(name);
        command("确定");
        // The field counts as up once GameScreen.active is set and no dialog is open.
        waitFor(() -> GameScreen.active && BattleCanvas.dialog == null, 10000);
    }

    /** Ends the running MIDlet and its frame loop. */
    static void stop() {
        if (iTimesMIDlet.instance != null) {
            // With no MIDlet started, stop does nothing, so cleanup after a failed start does not
            // throw here.
            iTimesMIDlet.instance.destroyApp(true);
        }
    }

    /** Empties the record stores. */
    static synchronized void clearRecords() {
        init();
        MIDletBridge.getRecordStoreManager().deleteStores();
    }

    /** Presses and releases a key through the emulator's display, as the keypad does. */
    static void key(int code) {
        DisplayAccess access = MIDletBridge.getMIDletAccess(iTimesMIDlet.instance).getDisplayAccess();
        access.keyPressed(code);
        // The 200 ms pauses after press and release give the game time to act, so each key costs
        // about 400 ms.
        pause(200);
        access.keyReleased(code);
        pause(200);
    }

    /** Chooses the command of the current form by its label, as its soft key does. */
    static void command(String label) {
        DisplayAccess access = MIDletBridge.getMIDletAccess(iTimesMIDlet.instance).getDisplayAccess();
        waitFor(() -> access.getCurrent() instanceof Form, 5000);
        // The first command whose label matches runs; an unknown label fails the test.
        Vector commands = access.getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command command = ((CommandUI) commands.elementAt(i)).getCommand();
            if (command.getLabel().equals(label)) {
                access.commandAction(command, access.getCurrent());
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** The current form's first text field. */
    static TextField textField() {
        DisplayAccess access = MIDletBridge.getMIDletAccess(iTimesMIDlet.instance).getDisplayAccess();
        waitFor(() -> access.getCurrent() instanceof Form, 5000);
        // Item 0 must be a TextField, or the cast throws ClassCastException.
        return (TextField) ((Form) access.getCurrent()).get(0);
    }

    /** The emulated screen as it was last painted. */
    static BufferedImage screen() {
        // The cast holds because the NoUiDisplayComponent built in init paints into a J2SE mutable
        // image.
        return (BufferedImage) ((J2SEMutableImage) DeviceImpl.getEmulatorContext().getDisplayComponent()
                .getDisplayImage()).getImage();
    }

    /** The rows of the list that the open dialog (a menu screen) shows, once it shows one. */
    static Object[] listShown() {
        waitFor(() -> BattleCanvas.dialog != null && BattleCanvas.dialog.screenType == 3, 5000);
        try {
            // setAccessible lets the entries field be read whatever its access.
            java.lang.reflect.Field entries = GameScreen.class.getDeclaredField("entries");
            entries.setAccessible(true);
            return (Object[]) entries.get(BattleCanvas.dialog);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** How many times the stand-in has had the request line ("name command"). */
    static int count(GameServer server, String line) {
        // Counts exact matches over every request since the server started, so callers compare a
        // count taken before with one taken after.
        return Collections.frequency(server.received(), line);
    }

    static void waitFor(BooleanSupplier condition, long millis) {
        // The condition is tested before the deadline, so one that is already true passes even
        // with millis of 0.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            pause(50);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored; the sleep simply ends early.
            Thread.currentThread().interrupt();
        }
    }
}
