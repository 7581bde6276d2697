/*
 * Plays races and the shop through real key presses. @Before starts a fresh game at the main menu.
 * Helpers plant save bytes and restart, open a main-menu entry, pick a lane and wait out the
 * countdown. driveToFinish steers by reading the car's state every tick, so results come from an
 * actual race rather than from set fields. Outcomes are checked in the saved record, where
 * dataBytes starts at byte 1000: lanes won at 50, time tables from 52, cash at 212, and medals and
 * shop levels from 216.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Lane battle, free run, challenges, the pause menu and the shop, played through the keys. */
public class RaceTest {
    GameHarness game;

    @Before
    public void startGame() throws Exception {
        game = GameHarness.start();
        game.toMainMenu();
    }

    @After
    public void stopGame() throws Exception {
        game.stop();
    }

    /** A big-endian int of dataBytes, as saved: cash at 212, record times from 52. */
    static int savedInt(int index) throws Exception {
        byte[] r = GameHarness.record();
        int i = 1000 + index;
        return (r[i] & 0xFF) << 24 | (r[i + 1] & 0xFF) << 16 | (r[i + 2] & 0xFF) << 8 | r[i + 3] & 0xFF;
    }

    /** Starts the game again on a save that holds the given bytes of dataBytes from index on. */
    void restartWithSave(int index, int... bytes) throws Exception {
        // The game reads the planted bytes on the restart, so they apply from the main menu on.
        GameHarness.writeSave(index, bytes);
        game = game.restart();
        game.toMainMenu();
    }

    /** Opens main-menu entry n (0 lane battle .. 3 shop) and waits for its page. */
    void openEntry(int entry, int page) throws Exception {
        // Counts DOWN taps from entry 0, which is selected after toMainMenu; the tests open entry
        // 0 at page 3, entry 1 at page 5, entry 2 at page 6 and entry 3 at page 7.
        for (int i = 0; i < entry; i++) {
            game.tap(GameHarness.DOWN);
        }
        game.tap(GameHarness.FIRE);
        game.waitForPage(page, 0, 10000);
    }

    /** Waits for the countdown to end and the cars to race. */
    void waitForRacing() throws Exception {
        game.waitFor("the race to start", 30000, new GameHarness.Check() {
            public boolean ok() throws Exception {
                // Page 4, step 1 is the running race; autoMode must also be 0, with no menu open
                // over it.
                return game.page() == 4 && game.state() == 1 && game.get("autoMode") == 0;
            }
        });
    }

    /** From the main menu: the given lane, its rival's intro skipped with LSK, then the race. */
    void startLaneRace(int lane) throws Exception {
        openEntry(0, 3);
        for (int i = 0; i < lane; i++) {
            // Each RIGHT starts a slide in gameVars[8], and the next tap waits for it to settle at
            // 0.
            game.tap(GameHarness.RIGHT);
            waitForVar("the next lane to slide in", 8, 0);
        }
        assertEquals(lane, game.get("laneIndex"));
        game.tap(GameHarness.FIRE);
        // Page 4, step 10 is the rival's intro, which LSK skips.
        game.waitFor(4, 10, 15000);
        game.tap(GameHarness.LSK);
        waitForRacing();
    }

    /**
     * Drives to the finish as a player would: the car speeds up by itself, and LEFT or RIGHT is held
     * against each bend, which pushes the car outward, to keep it near the middle of the road.
     * Returns the rival's largest lead on the way, in track units.
     */
    int driveToFinish() throws Exception {
        waitForRacing();
        // held is the key now down (0 for none), so a key is only pressed or released when the
        // choice changes.
        int held = 0;
        long rivalLead = Long.MIN_VALUE;
        long end = System.currentTimeMillis() + 60000;
        try {
            while (game.state() == 1) {
                assertTrue("the race ends within a minute", System.currentTimeMillis() < end);
                long[] pos = (long[]) game.value("racerPos");
                // Subtracts before shifting: the gap from racer 0 to racer 1 in units of 2^20. A
                // loop that never runs returns (int) Long.MIN_VALUE, which is 0.
                rivalLead = Math.max(rivalLead, pos[1] - pos[0] >> 20);
                // where the car will be a few ticks on, at this steer against this bend
                int drift = (game.get("hitCount") >> 16) - (game.get("cameraX") >> 16);
                int x = ((Vector3[]) game.value("pieces"))[0].x >> 16;
                // For example, x 0, drift -10 and speed >> 14 of 64 give 0 + -640 / 128 = -5,
                // which is past -4, so RIGHT is held.
                int aim = x + drift * (((int[]) game.value("speed"))[0] >> 14) / 128;
                // Within -4 to 4 no key is held.
                int key = aim < -4 ? GameHarness.RIGHT : aim > 4 ? GameHarness.LEFT : 0;
                if (key != held) {
                    if (held != 0) {
                        game.canvas.keyReleased(held);
                    }
                    if (key != 0) {
                        game.canvas.keyPressed(key);
                    }
                    held = key;
                }
                // One pass per tick, so the held key can change every tick.
                game.ticks(1);
            }
        } finally {
            // Released even when an assertion fails, so @After doesn't stop the game with a key
            // still down.
            if (held != 0) {
                game.canvas.keyReleased(held);
            }
        }
        return (int) rivalLead;
    }

    /** Waits for a page's working value gameVars[index], such as a panel's slide. */
    void waitForVar(String what, final int index, final int value) throws Exception {
        // The timeout is 45 s, and the array is fetched again on every poll.
        game.waitFor(what, 45000, new GameHarness.Check() {
            public boolean ok() throws Exception {
                return ((int[]) game.value("gameVars"))[index] == value;
            }
        });
    }

    /** Taps OK through texts and panels until the check holds. */
    void okUntil(String what, GameHarness.Check check) throws Exception {
        // At most 60 taps of 8 ticks each; the check runs before each tap, so nothing is tapped if
        // it already holds.
        for (int i = 0; i < 60 && !check.ok(); i++) {
            game.tap(GameHarness.FIRE);
        }
        assertTrue(what, check.ok());
    }

    @Test
    public void laneBattleWinOnTheBendsSavesTableCashAndLane() throws Exception {
        // dataBytes[50] = 1 marks lane 0 as won, so RIGHT can select lane 1.
        restartWithSave(50, 0x01);
        startLaneRace(1);
        assertTrue("lane 1's rival gets ahead on the straight", driveToFinish() > 0);
        // Page 4, step 4 is the win, and nextScore holds its time.
        game.waitFor(4, 4, 10000);
        int time = game.get("nextScore");
        okUntil("back on the lane select", new GameHarness.Check() {
            public boolean ok() throws Exception {
                return game.page() == 3 && game.state() == 0;
            }
        });
        // Bits 0 and 1 together give 3.
        assertEquals("lanes 0 and 1 won", 3, GameHarness.saved(50));
        assertEquals("prize", 300, savedInt(212));
        assertEquals("a third lane opens", 3, game.get("laneCount"));
        // 72 = 52 + 20: lane 1's table follows lane 0's, 20 bytes each, like the five 4-byte slots
        // of the course table at 172.
        assertEquals("the win's time is in lane 1's table", time, savedInt(72));
    }

    @Test
    public void laneBattleLossPaysConsolationAndOffersRetry() throws Exception {
        startLaneRace(0);
        // Standing still for 100 ticks lets the rival get more than the bends can make up.
        game.hold(GameHarness.FIRE, 100);
        driveToFinish();
        game.waitFor("the loss", 10000, new GameHarness.Check() {
            public boolean ok() throws Exception {
                return game.state() == 43;
            }
        });
        // Whole seconds, rounded down: 75999 ms gives 75.
        int seconds = (game.get("nextScore") - game.get("baseTime")) / 1000;
        okUntil("the Retry panel", new GameHarness.Check() {
            public boolean ok() throws Exception {
                return game.state() == 2;
            }
        });
        assertEquals("no lane is won", 0, game.get("unlockMask"));
        // Waits for the panel's slide in gameVars[13] to reach 0; then DOWN picks the second line,
        // which leads back to the main menu.
        waitForVar("the panel to slide in", 13, 0);
        game.tap(GameHarness.DOWN);
        game.tap(GameHarness.FIRE);
        game.waitFor(2, 0, 15000);
        // For example, a 75 s race leaves 225.
        assertEquals("consolation of 300 less the race's seconds", 300 - seconds, savedInt(212));
        assertEquals(0, GameHarness.saved(50));
    }

    @Test
    public void freeRunInsertsItsTimeIntoTheCourseTable() throws Exception {
        // Course 0's table holds 5.000 s and 600.000 s; the other three slots are empty.
        restartWithSave(172, 0, 0, 0x13, 0x88, 0, 0x09, 0x27, 0xC0);
        openEntry(1, 5);
        okUntil("car, variant and rival chosen", new GameHarness.Check() {
            public boolean ok() throws Exception {
                return game.page() == 4;
            }
        });
        driveToFinish();
        game.waitFor(4, 4, 10000);
        final int time = game.get("nextScore");
        // Row index 1 means the new time sorts between 5 s and 600 s.
        assertEquals("the new time's row", 1, ((int[]) game.value("gameVars"))[40]);
        okUntil("the Retry panel", new GameHarness.Check() {
            public boolean ok() throws Exception {
                return game.state() == 6;
            }
        });
        waitForVar("the panel to slide in", 13, 0);
        // The box is three rows high plus 25 px of frame, centred on the 240-high picture that
        // sits 29 rows down the screen; its top row is the grey frame.
        int box = 3 * game.get("lineHeight") + 25;
        // The shift halves (240 - box): with lineHeight 15, box is 70 and the top row is 29 + 85 =
        // 114.
        assertEquals("the Retry box is centred", 0x808080, game.pixel(120, 29 + (240 - box >> 1)));
        game.tap(GameHarness.DOWN);
        // The second line returns to free-run page 5, and the table is saved by then.
        game.tap(GameHarness.FIRE);
        game.waitFor(5, 0, 15000);
        assertEquals(5000, savedInt(172));
        assertEquals("sorted in between", time, savedInt(176));
        assertEquals(600000, savedInt(180));
        assertEquals("empty slots stay 0", 0, savedInt(184));
        assertEquals("no prize in a free run", 0, savedInt(212));
    }

    @Test
    public void timeUpShowsItsPictureAndRetryRacesAgain() throws Exception {
        startLaneRace(0);
        game.canvas.keyPressed(GameHarness.FIRE);
        try {
            // FIRE is held from the start, so the car stays still until the clock runs out and
            // gameVars[12] reaches 2.
            waitForVar("the time-up picture", 12, 2);
        } finally {
            game.canvas.keyReleased(GameHarness.FIRE);
        }
        // State 2 is the Retry panel; its first line, taken by FIRE, races again from state 0.
        game.waitFor(4, 2, 15000);
        waitForVar("the panel to slide in", 13, 0);
        game.tap(GameHarness.FIRE);
        game.waitFor("the race again", 15000, new GameHarness.Check() {
            public boolean ok() throws Exception {
                return game.state() == 0;
            }
        });
        assertEquals("nothing won", 0, GameHarness.saved(50));
    }

    @Test
    public void lanesAndCarsOpenWithLanesWonAndMedals() throws Exception {
        restartWithSave(50, 0x03);
        assertEquals("two lanes won open a third", 3, game.get("laneCount"));
        assertEquals(3, game.get("maxLevels"));
        // Six bits are set, yet laneCount stops at 5 while maxLevels reaches 7.
        restartWithSave(50, 0x3F);
        assertEquals("lanes stop at five", 5, game.get("laneCount"));
        assertEquals(7, game.get("maxLevels"));
        // writeSave leaves byte 50 at 0x3F, so these six medals of 2 come on top of six lanes won.
        restartWithSave(216, 2, 2, 2, 2, 2, 2);
        assertEquals("six medals of B or better open the sixth lane", 6, game.get("laneCount"));
    }

    @Test
    public void challengeSavesItsTopSpeedMedal() throws Exception {
        restartWithSave(50, 0x01);
        openEntry(2, 6);
        // Row 1 of the challenge page; page 4, step 10 is its intro.
        game.tap(GameHarness.DOWN);
        game.tap(GameHarness.FIRE);
        game.waitFor(4, 10, 15000);
        assertEquals("row 1 is challenge 2", 2, game.get("challengeType"));
        game.tap(GameHarness.LSK);
        driveToFinish();
        game.waitFor(4, 15, 10000);
        // gameVars[46] reaches 1 when the result's choice is shown.
        waitForVar("the result's choice", 46, 1);
        assertTrue("top speed held for 10 s or more", game.get("bestTime") >= 10000);
        // 218 = 216 + challengeType 2. The medal is in dataBytes at once but only reaches the
        // record after the next choice.
        assertEquals("a streak of 10 to 25 s rates 1, kept as 2", 2, ((byte[]) game.value("dataBytes"))[218]);
        game.tap(GameHarness.DOWN);
        // The second line leaves to the challenge page.
        game.tap(GameHarness.FIRE);
        game.waitForPage(6, 0, 15000);
        assertEquals("the medal is saved", 2, GameHarness.saved(218));
    }

    @Test
    public void pauseMenuRestartsWithoutIntroAndGoesBackToTitle() throws Exception {
        restartWithSave(50, 0x01);
        startLaneRace(1);
        // (5, 90) is in the sky, which lane 1 paints 0xDC8C64.
        assertEquals("lane 1's rival races under the orange sky", 0xDC8C64, game.pixel(5, 90));
        game.tap(GameHarness.LSK);
        assertEquals("the pause menu", 1, game.get("autoMode"));
        assertEquals(0, game.get("menuType"));
        // One UP picks the pause item that restarts the race; later, two UP taps pick the one that
        // goes back to the title.
        game.tap(GameHarness.UP);
        game.tap(GameHarness.FIRE);
        game.waitFor("the race again", 15000, new GameHarness.Check() {
            public boolean ok() throws Exception {
                return game.state() == 0 && game.get("autoMode") == 0;
            }
        });
        // No intro this time: waitForRacing follows without the LSK that startLaneRace needs.
        waitForRacing();
        game.tap(GameHarness.LSK);
        game.tap(GameHarness.UP);
        game.tap(GameHarness.UP);
        game.tap(GameHarness.FIRE);
        game.waitForPage(2, 0, 15000);
        assertEquals(0, game.get("autoMode"));
        startLaneRace(0);
        // The sky resetting shows that lane 1's colours don't carry over.
        assertEquals("the next race has the blue sky again", 0x6EAAE6, game.pixel(5, 90));
    }

    @Test
    public void brakingWhileSteeringHardSlidesAndEndsTheBrakeEffect() throws Exception {
        startLaneRace(0);
        game.waitFor("top speed", 20000, new GameHarness.Check() {
            public boolean ok() throws Exception {
                // The same speed scale that driveToFinish uses.
                return ((int[]) game.value("speed"))[0] >> 14 > 130;
            }
        });
        // RIGHT is held for three ticks first, so the car is steering hard when the brake comes.
        game.canvas.keyPressed(GameHarness.RIGHT);
        try {
            game.ticks(3);
            game.canvas.keyPressed(GameHarness.FIRE);
            game.waitFor("the slide", 5000, new GameHarness.Check() {
                public boolean ok() throws Exception {
                    // aiState leaves 0 once the slide starts.
                    return game.get("aiState") != 0;
                }
            });
            // The brake effect sits in the last of the six effect slots; the slide replaces it.
            assertEquals(0, ((byte[]) game.value("animStage"))[5]);
        } finally {
            // Both keys are released in finally, so neither outlives the test.
            game.canvas.keyReleased(GameHarness.FIRE);
            game.canvas.keyReleased(GameHarness.RIGHT);
        }
    }

    @Test
    public void shopBuysAndSellsAndSavesOnLeaving() throws Exception {
        // Bytes 212 to 215 give cash 0x0258 = 600. Bytes 216 to 223 are zeroed, so the rows at 222
        // and 223 start at level 0, and byte 224 is 9.
        restartWithSave(212, 0, 0, 2, 0x58, 0, 0, 0, 0, 0, 0, 0, 0, 9);
        openEntry(3, 7);
        assertEquals(600, game.get("cash"));
        game.tap(GameHarness.RIGHT);
        // Levels cost 200, then 300, so the 100 left over buys nothing more.
        assertEquals("level 1 costs 200", 400, game.get("cash"));
        game.tap(GameHarness.RIGHT);
        assertEquals("level 2 costs 300", 100, game.get("cash"));
        game.tap(GameHarness.RIGHT);
        assertEquals("100 buys nothing", 100, game.get("cash"));
        assertEquals(2, ((byte[]) game.value("dataBytes"))[222]);
        // Selling level 2 refunds its full 300.
        game.tap(GameHarness.LEFT);
        assertEquals("selling level 2 gives 300", 400, game.get("cash"));
        // The second row, dataBytes[223], buys its level 1 for 200.
        game.tap(GameHarness.DOWN);
        game.tap(GameHarness.RIGHT);
        assertEquals(200, game.get("cash"));
        // The third row starts at 9 from the save, and RIGHT changes no cash.
        game.tap(GameHarness.DOWN);
        game.tap(GameHarness.RIGHT);
        assertEquals("level 10 is the top", 200, game.get("cash"));
        assertEquals("nothing saved before leaving", 0, GameHarness.saved(222));
        // LSK leaves to the main menu, and only then are cash and levels written.
        game.tap(GameHarness.LSK);
        game.waitFor(2, 0, 15000);
        assertEquals(200, savedInt(212));
        assertEquals(1, GameHarness.saved(222));
        assertEquals(1, GameHarness.saved(223));
    }
}
