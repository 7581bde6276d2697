/*
 * Runs the game's MIDlet inside a headless MicroEmulator for JUnit tests. start() or restart()
 * launches it, and attach() polls the display until a new GameCanvas is current; every later call
 * works on that canvas. Keys go straight into the canvas's keyPressed and keyReleased. Waits are
 * counted in the game's own tickCount, which is read by reflection like every other private field
 * the tests inspect. The static previous canvas and the game's static key mask both outlive a run
 * in one JVM, so start() clears the mask and attach() skips the old canvas. The record helpers
 * read and write the store's first record, where dataBytes begins at byte 1000.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts the MIDlet as the emulator does (headless, record store in memory, 240x320 screen),
 * presses keys through the canvas and reads what a player or the phone would see: the page, the
 * screen's pixels and the saved record.
 */
class GameHarness {
    /**
     * Raw key codes as keyPressed receives them, in the usual phone numbering of arrows, centre
     * select and left soft key; MenuTest shows each one landing on its own bit of the key mask.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6;

    /** The last game's canvas, which a new start must not be mistaken for. */
    private static GameCanvas previous;

    /**
     * Set by attach and never null once it returns; value, get and set read and write this
     * object's fields.
     */
    GameCanvas canvas;

    /** A new emulator with an empty record store: the game's first run. */
    static GameHarness start() throws Exception {
        // Set before the emulator starts, so AWT runs without opening a window.
        System.setProperty("java.awt.headless", "true");
        // The key mask is static; a key the last game left down must not reach this one.
        Field keys = GameCanvas.class.getDeclaredField("instanceCount");
        keys.setAccessible(true);
        // The null receiver works because the field is static; zero is the mask with no key down.
        keys.setInt(null, 0);
        // The memory record store makes every start() a first run, and 240 320 fixes the screen
        // that pixel() reads.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "main"});
        return attach();
    }

    /** The MIDlet started again in the same emulator, which keeps its record store. */
    GameHarness restart() throws Exception {
        // The old tick loop must end and its player close before the MIDlet is initialised again,
        // or two tick loops would run at once.
        stop();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return attach();
    }

    private static GameHarness attach() throws Exception {
        GameHarness h = new GameHarness();
        // Polls every 20 ms for up to 500 rounds, about 10 s, until the display shows a GameCanvas
        // other than the last run's, which restart() could otherwise return.
        for (int i = 0; i < 500 && h.canvas == null; i++) {
            Thread.sleep(20);
            Object current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            if (current instanceof GameCanvas && current != previous) {
                h.canvas = (GameCanvas) current;
            }
        }
        if (h.canvas == null) {
            throw new IllegalStateException("the game's canvas never became current");
        }
        // Remembered so that the next restart() waits for a canvas other than this one.
        previous = h.canvas;
        return h;
    }

    /** Ends the game's thread the way its own quit does, so the next game runs alone. */
    void stop() throws Exception {
        set("running", false);
        // The wait expects the game to end its MIDlet by itself once running is false; if it
        // doesn't, the wait fails after 10 s.
        waitForEnd();
        // The game leaves its player open on exit; the next game in this JVM needs the sequencer.
        Player player = (Player) value("player");
        if (player != null) {
            player.close();
        }
    }

    /** Waits until the emulator no longer runs this game's MIDlet. */
    void waitForEnd() throws Exception {
        // Read before waiting, because the emulator's current MIDlet changes while the canvas
        // keeps this reference.
        final Object midlet = value("midlet");
        waitFor("the MIDlet to end", 10000, new Check() {
            public boolean ok() {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
    }

    Object value(String name) throws Exception {
        // getDeclaredField sees only fields declared in GameCanvas itself, and a wrong name throws
        // NoSuchFieldException; setAccessible opens private fields.
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    int get(String name) throws Exception {
        // Any numeric field works through its wrapper; a long is cut to its low 32 bits, and a
        // boolean field throws ClassCastException.
        return ((Number) value(name)).intValue();
    }

    void set(String name, Object v) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        // Field.set unboxes v for a primitive field, so set("running", false) passes a Boolean.
        f.set(canvas, v);
    }

    int page() throws Exception {
        return get("pageIndex");
    }

    int state() throws Exception {
        return get("gameState");
    }

    /**
     * Presses and releases a key, each seen by the game's ticks. OK (FIRE or 5) stays down for
     * four more ticks after its release, so the next tap waits for that.
     */
    void tap(int key) throws Exception {
        // Two ticks down, then 2 more ticks up, or 6 for FIRE, so a tap costs 4 ticks and a FIRE
        // tap costs 8.
        hold(key, 2);
        ticks(key == FIRE ? 6 : 2);
    }

    /** Holds a key down for the given number of the game's ticks. */
    void hold(int key, int ticks) throws Exception {
        // Pressing doesn't wait for a tick; the release in finally keeps a timed-out wait from
        // leaving the key in the mask.
        canvas.keyPressed(key);
        try {
            ticks(ticks);
        } finally {
            canvas.keyReleased(key);
        }
    }

    /** Waits for the game's tick loop to run the given number of ticks. */
    void ticks(int count) throws Exception {
        // The target counts from tickCount at the moment of the call, and the time limit grows
        // with the count: 6 ticks may take 2000 + 6 × 500 = 5000 ms.
        final int end = get("tickCount") + count;
        waitFor(count + " ticks", 2000 + count * 500L, new Check() {
            public boolean ok() throws Exception {
                return get("tickCount") >= end;
            }
        });
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /** Waits on the game's ticks until the check holds; fails after the given time. */
    void waitFor(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The check runs before the clock, so a condition that already holds returns at once;
        // otherwise it is polled every 20 ms, and the failure message adds the page and state.
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (page " + page() + ", state " + state() + ")");
            }
            Thread.sleep(20);
        }
    }

    /** Waits for page and state, as the tick loop sets them. */
    void waitFor(final int page, final int state, long millis) throws Exception {
        waitFor("page " + page + " state " + state, millis, new Check() {
            public boolean ok() throws Exception {
                // Both must hold in the same poll.
                return page() == page && state() == state;
            }
        });
    }

    /** From the splash to the main menu, waiting out the title intro. */
    void toMainMenu() throws Exception {
        // Page 2, step 0 is the main menu; 30 s covers the splash and the title intro.
        waitForPage(2, 0, 30000);
    }

    /** Waits for a page's step and for the curtain to open on it; pages take keys only then. */
    void waitForPage(int page, int state, long millis) throws Exception {
        waitFor(page, state, millis);
        waitFor("the curtain to open", 5000, new Check() {
            public boolean ok() throws Exception {
                return get("scrollState") == 0;
            }
        });
        // Two more ticks, so the page has run with the curtain open before the caller sends its
        // first key.
        ticks(2);
    }

    /** One pixel of the phone's 240x320 screen as 0xRRGGBB. */
    int pixel(int x, int y) {
        int[] rgb = new int[1];
        // MIDP getRGB with offset 0 and scan length 1 copies the single pixel at (x, y); the mask
        // drops the alpha byte, so opaque white reads 0xFFFFFF.
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** The saved record, as the game stores it in "INITD_128". */
    static byte[] record() throws Exception {
        // With false the store is never created, so before the game's first save this throws
        // RecordStoreNotFoundException.
        RecordStore store = RecordStore.openRecordStore("INITD_128", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    /** dataBytes[i], as the game saves it at byte 1000 + i of the record. */
    static int saved(int index) throws Exception {
        // The mask turns the signed byte into 0..255, so a stored -1 reads 255; a record shorter
        // than 1001 + index throws.
        return record()[1000 + index] & 0xFF;
    }

    /** Puts the given bytes into the saved dataBytes from index on, as a save from earlier play. */
    static void writeSave(int index, int... bytes) throws Exception {
        // The whole record is read and written back, so bytes outside the given range keep their
        // saved values.
        byte[] record = record();
        for (int i = 0; i < bytes.length; i++) {
            // The cast keeps only the low 8 bits: 0x258 would be stored as 0x58.
            record[1000 + index + i] = (byte) bytes[i];
        }
        RecordStore store = RecordStore.openRecordStore("INITD_128", false);
        try {
            store.setRecord(1, record, 0, record.length);
        } finally {
            store.closeRecordStore();
        }
    }
}
