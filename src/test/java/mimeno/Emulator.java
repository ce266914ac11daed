package mimeno;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import unnamed.WaitScreen;

/**
 * Runs MimeNo in MicroEmulator's Headless with memory record stores, as the program is started,
 * and hands on commands and keys as a user's choices would.
 */
final class Emulator {
    private static Common common;
    static MimeNo midlet;

    private Emulator() {
    }

    /**
     * Starts MimeNo on an empty record store and waits for its first screen after the wait
     * screen.
     */
    static MimeNo fresh() throws Exception {
        stop();
        if (common != null) {
            try {
                RecordStore.deleteRecordStore("Places");
            } catch (RecordStoreNotFoundException e) {
            }
        }
        return start();
    }

    /**
     * Starts MimeNo again on the record store as it is.
     */
    static MimeNo start() throws Exception {
        stop();
        if (common == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "mimeno.MimeNo"});
            common = (Common) MIDletBridge.getMicroEmulator();
        } else {
            // An app that exited on a thread of its own hands over to the emulator's launcher
            // only after its store is closed.
            waitUntil("the last app has gone", () -> !(MIDletBridge.getCurrentMIDlet() instanceof MimeNo));
            common.initMIDlet(true);
        }
        midlet = (MimeNo) MIDletBridge.getCurrentMIDlet();
        waitForSettled();
        return midlet;
    }

    /**
     * The emulator's record stores, for tests that need no running MIDlet.
     */
    static void ensureHost() throws Exception {
        if (common == null) {
            start();
            stop();
        }
    }

    /**
     * Exits a MIDlet that is still running, as the Exit command does.
     */
    static void stop() {
        if (midlet != null && MimeNo.getPlaceStore(midlet) != null) {
            midlet.exitMIDlet();
        }
        midlet = null;
    }

    static boolean isRunning() {
        return MimeNo.getPlaceStore(midlet) != null;
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static void command(Command command, Displayable displayable) {
        midlet.commandAction(command, displayable);
    }

    static void key(int keyCode) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
    }

    /**
     * Waits until the screen is of the given kind and returns it.
     */
    static Displayable waitFor(Class kind) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Displayable shown = current();
            if (kind.isInstance(shown) && !(shown instanceof WaitScreen && kind != WaitScreen.class)) {
                return shown;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + kind.getName() + " shown, but " + current());
    }

    /**
     * Waits until the wait screen has given way and the worker thread runs again.
     */
    static void waitForSettled() throws Exception {
        for (int i = 0; i < 200; i++) {
            // The worker's first pass sees the canvas size as new and rebuilds the view once more,
            // holding the MIDlet's lock.
            if (MimeNo.getWaitScreenOf(midlet) == null && MimeNo.getWorkerThread(midlet) != null
                    && !(current() instanceof WaitScreen) && current() != null
                    && ((Integer) field(midlet, "lastWidth")).intValue() == MimeNo.getHourCanvas(midlet).getWidth()) {
                synchronized (midlet) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the wait screen did not give way: " + current());
    }

    /**
     * Dismisses the alert as its Done choice does.
     */
    static void dismiss(Alert alert) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, alert);
    }

    static Alert waitForAlert(String title) throws InterruptedException {
        Alert alert = (Alert) waitFor(Alert.class);
        assertTrue(alert.getTitle() + ": " + alert.getString(), alert.getTitle().equals(title));
        return alert;
    }

    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void setField(Object owner, String name, Object value) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
