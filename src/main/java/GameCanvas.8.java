import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

// =============================================================================
// GAME CANVAS - THE HEART OF THE GAME
// =============================================================================
// This is the main game screen where all the action happens!
// It extends Canvas which gives us full control over drawing pixels on screen.
// It also implements Runnable.

final class GameCanvas extends Canvas implements Runnable {
    // ----- RANDOM NUMBERS -----
    private Random random;

    // ----- GAME STATE -----
    private boolean running;
    private int mode;

    // ----- RECORD STORE: persistent save/load system -----
    // SAVE_BUF_SIZE: size of the empty save buffer created when no record exists.
    private static final int SAVE_BUF_SIZE = 3000;
    private byte[] dataBuffer = null;

    // ----- SOUND SYSTEM -----
    // Sound playback using javax.microedition.media.Player
    // soundState: nonzero = sound enabled
    private byte soundState;
    private Player player;
    private int currentSound;  // -1 = no sound selected

    // ----- INPUT: bitwise keystate flags -----
    // Each bit represents one held key.
    // This means we can check multiple keys at once using bitwise AND.
    // Example: instanceCount & 1 tells if key '0' is pressed.
    private static int instanceCount;
    // Set to 5 when key '5' or key code -5 is released.
    private int idleTicks;

    // Set when the canvas is hidden.
    private boolean finished2;

    public final void keyReleased(int keyCode) {
        if (keyCode == Canvas.KEY_NUM0) {
            // Each mask is the complement of one key bit, so -2 (~1) clears bit 0 and leaves every
            // other held key set.
            instanceCount &= -2;
        }
        if (keyCode == Canvas.KEY_NUM1) {
            instanceCount &= -3;
        }
        if (keyCode == Canvas.KEY_NUM2) {
            instanceCount &= -5;
        }
        if (keyCode == Canvas.KEY_NUM3) {
            instanceCount &= -9;
        }
        if (keyCode == Canvas.KEY_NUM4) {
            // -17 is ~16: key '4' clears bit 4. The same pattern continues up to -2049 (~2048) for
            // '#', bit 11.
            instanceCount &= -17;
        }
        if (keyCode == Canvas.KEY_NUM5) {
            // Key '5' clears no bit here; its release only resets idleTicks to 5.
            idleTicks = 5;
        }
        if (keyCode == Canvas.KEY_NUM6) {
            instanceCount &= -65;
        }
        if (keyCode == Canvas.KEY_NUM7) {
            instanceCount &= -129;
        }
        if (keyCode == Canvas.KEY_NUM8) {
            instanceCount &= -257;
        }
        if (keyCode == Canvas.KEY_NUM9) {
            instanceCount &= -513;
        }
        if (keyCode == Canvas.KEY_STAR) {
            instanceCount &= -1025;
        }
        if (keyCode == Canvas.KEY_POUND) {
            instanceCount &= -2049;
        }
        if (keyCode == 1 || keyCode == -1) {
            // Key codes 1 and -1 share bit 17 (~131072).
            instanceCount &= -131073;
        }
        if (keyCode == -2) {
            // Key codes -2, -3 and -4 clear bits 19, 16 and 18, not in key-code order.
            instanceCount &= -524289;
        }
        if (keyCode == -3) {
            instanceCount &= -65537;
        }
        if (keyCode == -4) {
            instanceCount &= -262145;
        }
        if (keyCode == -5) {
            idleTicks = 5;
        }
        if (keyCode == -6) {
            // Key codes -6 and -7, also sent by the touch zones, clear bits 21 and 22.
            instanceCount &= -2097153;
        }
        if (keyCode == -7) {
            instanceCount &= -4194305;
        }
    }

    // =========================================================================
    // SAVE/LOAD SYSTEM using RMS (Record Management System)
    // =========================================================================
    // These methods handle persistent data storage.
    // Data is stored in a record store called "INITD_128".

    /**
     * Loads all save data from the record store.
     * Creates an empty buffer if no save exists.
     *
     * If no save exists, the method creates an empty 3000-byte array.
     */
    private static byte[] loadRecordBytes() {
        // Open/create the record store. 'true' means create if not exists.
        byte[] buf = null;
        RecordStore rsLocal = null;
        int recordCount = 0;

        try {
            rsLocal = RecordStore.openRecordStore("INITD_128", true);
            recordCount = rsLocal.getNumRecords();

            // Record IDs start at 1. If we have records, read the first one.
            if (recordCount >= 1) {
                // The buffer takes the stored record's length, which need not be SAVE_BUF_SIZE.
                buf = rsLocal.getRecord(1);
            } else {
                // No save exists yet, create empty buffer for fresh save
                buf = new byte[SAVE_BUF_SIZE];
            }
        } catch (RecordStoreNotFoundException ex) {
            // Only fill buf if the read before the exception had not already set it.
            if (buf == null) {
                buf = new byte[SAVE_BUF_SIZE];
            }
        } catch (Exception ex) {
            // Other store errors are ignored
        }

        // Always close the record store to release resources
        if (rsLocal != null) {
            try {
                rsLocal.closeRecordStore();
            } catch (Exception ex) {
                // Ignore close errors
            }
        }
        // Null when the store could not be opened or read for any reason other than "not found".
        // Callers must handle null.
        return buf;
    }

    /**
     * Writes all save data to the record store.
     * Updates existing record or creates new one.
     *
     * Returns true if the data was written.
     */
    private static boolean storeSaveData(byte[] data) {
        boolean ok = false;
        RecordStore rsLocal = null;
        int recordCount = 0;

        try {
            rsLocal = RecordStore.openRecordStore("INITD_128", true);
            recordCount = rsLocal.getNumRecords();

            if (recordCount < 1) {
                // No record exists, create first record
                rsLocal.addRecord(data, 0, data.length);
            } else {
                // Record exists, update it (always use record 1)
                rsLocal.setRecord(1, data, 0, data.length);
            }

            ok = true;
        } catch (Exception ex) {
            // Store error
        }

        // Always close the record store
        if (rsLocal != null) {
            try {
                rsLocal.closeRecordStore();
            } catch (Exception ex) {
                // Ignore close errors
            }
        }
        return ok;
    }

    // =========================================================================
    // INPUT HANDLING - Touch screen controls
    // =========================================================================
    
    /**
     * Checks if a touch point is within a rectangular button region.
     * Used for virtual on-screen controls on touch devices.
     * The button is always 40 wide and spans y 300 to 320.
     */
    private static boolean isInsideButton(int touchX, int touchY, int buttonX, int buttonY, int width, int height) {
        // Bounding box check: is touch inside the button rectangle?
        if (touchX < buttonX || touchX > buttonX + 40 || touchY < 300 || touchY > 320) {
            return false;
        }
        return true;
    }

    /**
     * Called when user touches the screen.
     * Maps touch zones to virtual key presses.
     * 
     * A touch inside x 0-40 maps to key code -6, inside x 200-240 to key code -7.
     */
    protected final void pointerPressed(int x, int y) {
        // Left control zone
        if (isInsideButton(x, y, 0, 300, 40, 20)) {
            keyPressed(-6); // simulate key code -6
        }
        // Right control zone
        if (isInsideButton(x, y, 200, 300, 40, 20)) {
            keyPressed(-7); // simulate key code -7
        }
    }

    /**
     * Called when user releases touch.
     * Maps touch zones to virtual key releases.
     */
    protected final void pointerReleased(int x, int y) {
        if (isInsideButton(x, y, 0, 300, 40, 20)) {
            keyReleased(-6);
        }
        if (isInsideButton(x, y, 200, 300, 40, 20)) {
            keyReleased(-7);
        }
    }

    // =========================================================================
    // LIFECYCLE METHODS - Called by the system when visibility changes
    // =========================================================================

    /**
     * Called when canvas becomes visible (app comes to foreground).
     */
    public final void showNotify() {
        // Force full repaint
        repaint();
        // Blocks until the pending repaint has been painted, so the screen is current before play
        // resumes.
        serviceRepaints();
    }

    /**
     * Called when canvas is hidden (app goes to background, phone call comes, etc).
     */
    public final void hideNotify() {
        // Set before the sound is stopped, so it is recorded even if stopping fails.
        finished2 = true;

        // Stop sound playback when app is backgrounded
        if (soundState != 0 && currentSound != -1 && player != null) {
            try {
                player.stop();
            } catch (Exception ex) {
            }
        }
    }
}
