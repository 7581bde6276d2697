/*
 * JUnit tests of the game's menus, driven through GameHarness. @Before gives each test a new
 * emulator with an empty store, and @After stops whatever game is running at the end. Tests reach
 * a screen by tapping keys, then assert on private canvas fields such as gameState, autoMode and
 * menuSubState, on screen pixels, or on the saved record. Settings and progress are planted with
 * writeSave and made visible by restarting in the same emulator, which keeps the store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start, the main menu, the record viewer, the title menu, interruption and touch. */
public class MenuTest {
    GameHarness game;

    @Before
    public void startGame() throws Exception {
        game = GameHarness.start();
    }

    @After
    public void stopGame() throws Exception {
        game.stop();
    }

    /**
     * LSK on the main menu opens the title menu; item is the number of DOWN taps from the top. The
     * tests find item 0 at menuSubState 1, item 1 at 2, item 2 at 4 and item 3 at 20.
     */
    void openTitleMenuItem(int item) throws Exception {
        game.toMainMenu();
        game.tap(GameHarness.LSK);
        assertEquals(1, game.get("autoMode"));
        for (int i = 0; i < item; i++) {
            game.tap(GameHarness.DOWN);
        }
        game.tap(GameHarness.FIRE);
    }

    @Test
    public void startShowsSplashThenMenuAndWritesDefaults() throws Exception {
        // Sampled before toMainMenu, while the splash still shows.
        assertEquals("the splash is white", 0xFFFFFF, game.pixel(5, 5));
        game.toMainMenu();
        assertEquals("Menu", game.value("leftSoftLabel"));
        byte[] record = GameHarness.record();
        // The raw record is indexed here: 999 is the flag byte just before dataBytes, and 1010 to
        // 1012 are dataBytes[10] to [12], whose defaults are 2, 1 and 1.
        assertEquals("first-run flag", 1, record[999]);
        assertEquals("volume", 2, record[1010]);
        assertEquals(1, record[1011]);
        assertEquals(1, record[1012]);
        assertEquals(2, game.get("soundState"));

        // A second run reads the settings back instead of writing the defaults again.
        GameHarness.writeSave(10, 3);
        game = game.restart();
        game.toMainMenu();
        // The defaults would give 2, so 3 shows the saved byte was loaded.
        assertEquals(3, game.get("soundState"));
        assertEquals(3, GameHarness.saved(10));
    }

    @Test
    public void mainMenuCyclesFiveEntriesAndOpensThem() throws Exception {
        game.toMainMenu();
        // (120, 188) lies on the selected entry's picture, so comparing it tells entries apart.
        int first = game.pixel(120, 188);
        game.tap(GameHarness.DOWN);
        assertNotEquals("the next entry's picture shows", first, game.pixel(120, 188));
        // One DOWN plus four more is five steps, which brings back the first entry.
        for (int i = 0; i < 4; i++) {
            game.tap(GameHarness.DOWN);
        }
        assertEquals("five entries wrap", first, game.pixel(120, 188));
        game.tap(GameHarness.UP);
        game.tap(GameHarness.FIRE);
        assertEquals("the last entry is the record viewer", 40, game.state());
        game.tap(GameHarness.LSK);
        assertEquals(0, game.state());
        // Back at state 0 the last entry is still selected, so UP picks entry 3, which opens page
        // 7, the shop that RaceTest opens the same way.
        game.tap(GameHarness.UP);
        game.tap(GameHarness.FIRE);
        game.waitFor(7, 0, 5000);
    }

    @Test
    public void recordViewerTurnsThroughEightTables() throws Exception {
        game.toMainMenu();
        game.tap(GameHarness.UP);
        game.tap(GameHarness.FIRE);
        assertEquals(40, game.state());
        assertNotNull(game.value("banner"));
        // gameVars[40] is the table shown: LEFT from 0 gives 7, then two RIGHT taps go 7 → 0 → 1.
        int[] table = (int[]) game.value("gameVars");
        game.tap(GameHarness.LEFT);
        assertEquals("LEFT wraps to the last table", 7, table[40]);
        game.tap(GameHarness.RIGHT);
        game.tap(GameHarness.RIGHT);
        assertEquals(1, table[40]);
        game.tap(GameHarness.LSK);
        assertEquals(0, game.state());
        assertNull(game.value("banner"));
    }

    @Test
    public void tutorialScrolls() throws Exception {
        openTitleMenuItem(0);
        assertEquals(1, game.get("menuSubState"));
        // DOWN is held for ten ticks rather than tapped, and holding it moves the text.
        game.hold(GameHarness.DOWN, 10);
        assertTrue("held DOWN scrolls the text", game.get("listScroll") > 0);
        // The first LSK leaves the text and the second closes the title menu.
        game.tap(GameHarness.LSK);
        game.tap(GameHarness.LSK);
        assertEquals(0, game.get("autoMode"));
    }

    @Test
    public void optionsChangeVolumeAndSwitchesAndAreSavedOnClose() throws Exception {
        openTitleMenuItem(1);
        assertEquals(2, game.get("menuSubState"));
        // The volume goes 2 → 3 → 4 → 0 over three FIRE taps, five levels in all.
        game.tap(GameHarness.FIRE);
        assertEquals("volume applies at once", 3, game.get("soundState"));
        game.tap(GameHarness.FIRE);
        game.tap(GameHarness.FIRE);
        assertEquals("volume wraps past 4", 0, game.get("soundState"));
        // The second row flips dataBytes[11] from its default 1 to 0.
        game.tap(GameHarness.DOWN);
        game.tap(GameHarness.FIRE);
        assertEquals("nothing is saved before the menu closes", 2, GameHarness.saved(10));
        game.tap(GameHarness.LSK);
        game.tap(GameHarness.LSK);
        // The save after closing is waited for by wall time, not by ticks.
        Thread.sleep(400);
        assertEquals(0, game.get("autoMode"));
        assertEquals(0, GameHarness.saved(10));
        assertEquals(0, GameHarness.saved(11));
        // The third setting was never touched, so it keeps its default.
        assertEquals(1, GameHarness.saved(12));
    }

    @Test
    public void aboutScrolls() throws Exception {
        openTitleMenuItem(2);
        assertEquals(4, game.get("menuSubState"));
        // Six held ticks scroll the text; a single LSK returns to the list here, unlike the
        // tutorial's two.
        game.hold(GameHarness.DOWN, 6);
        assertTrue(game.get("scrollAmount") > 0);
        game.tap(GameHarness.LSK);
        assertEquals(0, game.get("menuSubState"));
    }

    @Test
    public void eraseWipesProgressAndKeepsSettings() throws Exception {
        game.toMainMenu();
        // 250 ones fill dataBytes[50] to [299], record bytes 1050 to 1299, which is the range the
        // erase must zero; dataBytes[11] = 0 is a changed setting that must survive.
        int[] progress = new int[250];
        Arrays.fill(progress, 1);
        GameHarness.writeSave(50, progress);
        GameHarness.writeSave(11, 0);
        game = game.restart();
        // The restart loads the planted save; dataBytes[50] = 1 gives unlockMask 1.
        assertEquals(1, game.get("unlockMask"));

        openTitleMenuItem(3);
        assertEquals(20, game.get("menuSubState"));
        game.tap(GameHarness.FIRE);
        game.waitFor("the menu to close", 5000, new GameHarness.Check() {
            public boolean ok() throws Exception {
                return game.get("autoMode") == 0;
            }
        });
        byte[] record = GameHarness.record();
        for (int i = 1050; i < 1300; i++) {
            assertEquals("byte " + i, 0, record[i]);
        }
        assertEquals("settings stay", 0, record[1011]);
        assertEquals(0, game.get("unlockMask"));
        assertEquals(0, game.get("cash"));
    }

    @Test
    public void eraseCanBeDeclined() throws Exception {
        openTitleMenuItem(3);
        game.tap(GameHarness.DOWN);
        assertEquals(1, game.get("selectedLine"));
        game.tap(GameHarness.FIRE);
        assertEquals("back to the list", 0, game.get("menuSubState"));
    }

    @Test
    public void quitEndsTheMidlet() throws Exception {
        game.toMainMenu();
        game.tap(GameHarness.LSK);
        game.tap(GameHarness.UP);
        // Not tap(): tap waits for ticks after FIRE, and once the game quits the tick loop stops,
        // so that wait would time out. The release comes after the end.
        game.canvas.keyPressed(GameHarness.FIRE);
        game.waitForEnd();
        game.canvas.keyReleased(GameHarness.FIRE);
    }

    @Test
    public void interruptionPausesAndOkResumes() throws Exception {
        game.toMainMenu();
        int state = game.state();
        MIDletBridge.getMIDletAccess().pauseApp();
        game.ticks(3);
        // Ticks on both sides of the repaint let the pause screen be drawn before the pixel is
        // read.
        game.canvas.repaint();
        game.ticks(3);
        assertEquals("the pause screen is black", 0, game.pixel(5, 5));
        game.tap(GameHarness.DOWN);
        assertEquals("keys other than OK and LSK do nothing", state, game.state());
        // finished2 stays true while the pause screen stands and turns false once OK resumes.
        assertEquals(Boolean.TRUE, game.value("finished2"));
        game.tap(GameHarness.FIRE);
        assertEquals(Boolean.FALSE, game.value("finished2"));
        assertEquals(0, game.get("autoMode"));
        assertEquals(2, game.page());
    }

    @Test
    public void touchOnTheSoftKeyZoneActsAsTheSoftKey() throws Exception {
        game.toMainMenu();
        // 310 is near the bottom of the 320-pixel screen, and x 100 falls between the soft-key
        // zones.
        game.canvas.pointerPressed(100, 310);
        // Three ticks between press and release let the tick loop see the touch.
        game.ticks(3);
        game.canvas.pointerReleased(100, 310);
        assertEquals("the middle of the row is no key", 0, game.get("autoMode"));
        game.canvas.pointerPressed(20, 310);
        game.ticks(3);
        game.canvas.pointerReleased(20, 310);
        game.ticks(2);
        assertEquals("left zone opens the title menu", 1, game.get("autoMode"));
    }

    @Test
    public void keyMaskHoldsOneBitPerKey() throws Exception {
        // Keys only count once the splash has run five frames.
        game.waitFor("the splash to take keys", 5000, new GameHarness.Check() {
            public boolean ok() throws Exception {
                return game.get("frame") >= 5;
            }
        });
        game.canvas.keyPressed(GameHarness.DOWN);
        game.canvas.keyReleased(GameHarness.DOWN);
        assertEquals("a key on the splash sets no bit", 0, game.get("instanceCount"));
        // The key sets no bit, but it makes the splash jump to frame 40 or later.
        assertTrue("but skips the splash", game.get("frame") >= 40);
        game.toMainMenu();

        // 48 to 57 are the digit keys, 42 is star and 35 is pound, then come the negative phone
        // codes; 1 as well as -1 sets bit 17, the same bit as UP.
        int[] codes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, -1, 1, -2, -3, -4, -5, -6, -7};
        int[] bits = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 17, 17, 19, 16, 18, 20, 21, 22};
        for (int i = 0; i < codes.length; i++) {
            game.canvas.keyPressed(codes[i]);
            int mask = game.get("instanceCount");
            game.canvas.keyReleased(codes[i]);
            int released = game.get("instanceCount");
            // The bit must be set as soon as keyPressed returns, before any tick; for example, -3
            // must set 1 << 16 = 0x10000.
            assertEquals("key " + codes[i], 1 << bits[i], mask & 1 << bits[i]);
            // 53 (the 5 key) and FIRE are the two OK keys: releasing them leaves their bit set and
            // idleTicks at 5.
            if (codes[i] == 53 || codes[i] == GameHarness.FIRE) {
                assertEquals("OK stays down after its release", 1 << bits[i], released & 1 << bits[i]);
                assertEquals(5, game.get("idleTicks"));
            } else {
                assertEquals("key " + codes[i] + " released", 0, released & 1 << bits[i]);
            }
        }
        game.ticks(6);
        // 0x20 is bit 5 (key 5) and 0x100000 is bit 20 (FIRE); six ticks must clear both.
        assertEquals("the ticks let OK go", 0, game.get("instanceCount") & (0x20 | 0x100000));
    }
}
