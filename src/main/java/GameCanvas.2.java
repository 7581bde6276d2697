import com.nokia.mid.ui.DeviceControl;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;

/**
 * Runs the whole game on one thread. A splash screen shows for 40 passes, then a loop ticks every
 * 66 ms. On each tick it reads the keys, then updates either the pause menu or the screen for
 * pageIndex. gameState is that screen's step, and 255 holds each screen's setup. If fadeStep names
 * another page, it switches page, then draws into backBuffer2. Most screens keep their working
 * values in gameVars, and each page gives its indexes a different meaning.
 */
final class GameCanvas extends Canvas implements Runnable {
    private Random random;
    private boolean running;
    private boolean finished;
    /**
     * Game time in ms. It advances only on ticks, by the full wall time since the previous tick.
     */
    private long clock;
    /**
     * Value of clock at the previous race tick. Race timing measures its delta from here.
     */
    private long frameStamp;
    private int screenWidth;
    private int screenHeight;
    private int cursorX;
    private int cursorY;
    private int charWidth2;
    private int lineHeight;
    private int baseline;
    private int dataLoaded;
    private int pageIndex;
    private int fadeStep;
    private int gameState;
    private int pulse;
    private int screenWidth2;
    private int screenHeight2;
    private int frameTime;
    private int keysPrevious;
    /**
     * Keys newly pressed on this tick. keysPrevious keeps the previous tick's frameTime for this.
     */
    private int keyState;
    private int frameCounter;
    private int barX;
    private int barY;
    private int barWidth;
    private int barHeight;
    private int lineCount;
    private int fontSize;
    private int vibraStamp;
    private int vibraMillis;
    private int[] fileOffsets;
    private int[] fileIds;
    private int fileCount;
    private int scrollStep;
    private int scrollState;
    private int scrollOffset;
    /**
     * Working values shared by every page. Each page gives the indexes its own meaning, so a value
     * left behind by another page means nothing here.
     */
    private int[] gameVars;
    private int cash;
    private byte activeIcon;
    private byte blinkPhase;
    private byte barVisible;
    private byte resetFlag;
    /**
     * Saved as record 1000. Offsets used: 10 volume 0..4; 11 and up 0/1 option flags; 50 lanes won
     * (unlockMask); 52..171 lane time tables; 172..211 the other modes' time tables; 212..215
     * cash, big-endian; 216..221 a medal byte per challenge; 222..224 upgrade levels 0..9.
     */
    private byte[] dataBytes;
    private byte mode;
    private byte musicSetting;
    private byte vibrating;
    private byte autoMode;
    private byte menuSubState;
    private byte menuCursor;
    private byte listCursor;
    private byte listScroll;
    private byte listLength;
    private byte scrollAmount;
    private byte gridLength;
    private Image[] images;
    private Image[] barImages;
    private Image splashImage;
    private boolean enabled = true;
    private int frame = 0;
    private byte[][] stageData = null;
    private String[] listLabels;
    private String[] mainMenuItems;
    private String[] labels;
    private String[] optionNames;
    private String[] opMenu2Text;
    private String[] ofText;
    private String[] labels2;
    private String[] buttonLabels;
    private String[] playerNames;
    private String[] carNames;
    private String[] locationNames;
    private String[] specialLabels;
    private Font font2;
    private byte rowScale;
    private byte hardMode;
    private int perspective;
    private main host;
    private int lineStep;
    private boolean gameActive = false;
    private int pendingAction;
    private int frameDelayMs = 0;
    private long lastTickMs = 0L;
    private int tickCount = 0;
    private Graphics backBuffer2;
    private int drawFlags = 0;
    private short[][][] atlas = null;
    private byte[][] animFrames = null;
    private byte[] dataBuffer = null;
    /**
     * Bit i picks selectedCar for lane i. With 16 only lane 4 gives 1.
     */
    private byte gearMask = 16;
    private byte selectedCar;
    private byte mode2;
    private byte laneIndex;
    private byte laneCount;
    /**
     * Bit i is set once lane i has been won. It is saved at dataBytes[50].
     */
    private byte unlockMask;
    private byte stepCount;
    private byte stepHalf;
    private int lastChoice = 0;
    private int maxLevels;
    private byte allUnlocked = 0;
    /**
     * 40 until the race setup sets it to screenHeight / 6.
     */
    private int bottomMargin = 40;
    /**
     * Six effect slots. animStage 0 means free, and animOffX and animOffY hold up to 6 part
     * offsets per slot.
     */
    private byte[] animStage = new byte[6];
    private byte[] animType = new byte[6];
    private byte[] animTrack = new byte[6];
    private byte[] animTimer = new byte[6];
    private byte[] animPhase = new byte[6];
    private int[] animValue = new int[6];
    private int[] animPacked = new int[6];
    private int[][] animOffX = new int[6][6];
    private int[][] animOffY = new int[6][6];
    private byte[] carTypes;
    private Vector3[] leftCars;
    private Vector3[] obstacles;
    private Vector3[] obstacles2;
    private Vector3[] pieces;
    private Triple[] bubbles;
    private Triple[] items;
    private Triple[] enemies;
    private Triple[] playerCarViews;
    private int nearCount;
    private int cursorIndex;
    private int cooldown;
    private int trackBottom;
    private int horizonY;
    private int halfColumns;
    private int[] columnWidths;
    private int[] columnX;
    private int[] columnScale;
    private int[] columnSpeed;
    private int[] columnDrift;
    private int cameraX;
    private int roadPos;
    private int[] columnOffset;
    private int mapWidth;
    private int mapEnd;
    private byte[] enemyKinds;
    private byte[] pedSlot;
    private byte[] carBlinkTimers;
    private int scrollPixels;
    private long[] racerPos;
    private int distance;
    private byte[] script;
    private byte[] commandLengths;
    private long startTime;
    private long lapTime;
    private int lapCount;
    private int nitro;
    private int alertState;
    private byte alertMask;
    private int distanceTravelled;
    private byte blinkMode;
    private byte bonusMode;
    private int bonusIndex;
    private int moveRemaining;
    private int[] speedTable;
    private int[] counts;
    private int step;
    private byte flag;
    private long crashTime;
    private int centerX;
    private long[] deadlines;
    private byte[] itemTypes;
    private byte flashState;
    private byte busy;
    private byte resumeFlag;
    private int saveSlotBase;
    private Image banner;
    private int playerColumn;
    /**
     * Top speed in the whole units that speed >> 14 is compared with.
     */
    private int[] maxSpeed;
    private int hitCount;
    private int comboCount;
    private int lastHit;
    private int steerSide;
    private byte[] hitTimers;
    private long[] cooldownTimes;
    private long bumpTime;
    private long bonusTime;
    private byte[] crashCount;
    /**
     * Slide state: 0 none, 1 sliding, 10 counter-steering, 2 recovering. aiCounter is its
     * strength, capped at aiLimit - 1.
     */
    private byte aiState;
    private byte aiCounter;
    private byte aiLimit;
    private byte bonusKind;
    private int lateralVel;
    private int brakeRate;
    private long lastSwerveTime;
    private byte blinkStage;
    private byte blinkTimer;
    private byte hazardState;
    private int impulse;
    private int gearLimit;
    private int counterK;
    private int dashMode;
    private int carX;
    private int carY;
    private int drift;
    private int crashStage;
    private int aiTick;
    private long lastBoostTime;
    private byte[] attackFlags;
    private int[] attackScales;
    private int[] effectLimit;
    private int[] effectStart;
    private int[] effectMax;
    private int[] effectStep;
    private long[] effectStamp;
    private byte timerRunning;
    private int timeA;
    private int bestTime;
    private byte[] accel;
    private byte[] gripTable;
    private int[] dragTable;
    private int[] fuelTable;
    private byte autoFire;
    /**
     * Sound to restart after the pause menu: first playSound argument in the low byte, second in
     * the high byte, -1 for none.
     */
    private int cooldown2;
    private int raceClock;
    private byte soundPending;
    /**
     * Lane to preselect on the next visit to the car page, or -1.
     */
    private byte gearChoice;
    private short skill;
    private int prize;
    private int baseLane;
    private int baseTime;
    private int bonusActive;
    /**
     * Number of unlock messages still to show after a lane win.
     */
    private byte lapsLeft;
    private int engineThrust;
    private int bgOffset;
    private byte leftAnim;
    private byte leftBlink;
    private byte activeCount;
    private byte flagMode;
    private int energy;
    /**
     * hintSlotA is the slot of the speed indicator effect, with its tier in hintSlotB (-1 none,
     * 0..2). hintSlotC holds the slide effect.
     */
    private int hintSlotA;
    private int hintSlotB;
    private int hintSlotC;
    private int hintSlotD;
    /**
     * Slot of the running brake effect, or -1.
     */
    private int eventId;
    private int gapToLead;
    private byte[] aiMode;
    /**
     * speed >> 14 is the value compared with maxSpeed, so a top speed of 155 is 2539520 here.
     */
    private int[] speed;
    private int lastBarValue;
    /**
     * Milliseconds << 10 left in this race, or -1 for no limit.
     */
    private int fuel;
    private int lastTargetPos;
    private int lastScore;
    private int lastScoreX;
    /**
     * Race time in ms. It is also the value entered into the lap-record table.
     */
    private int nextScore;

    public final void run() {
        // A missing or unreadable logo leaves splashImage null, and the exception is dropped.
        try {
            splashImage = Image.createImage("/logo.png");
        } catch (Exception e) {}
        frame = 0;
        while (true) {
            try {
                // Each pass sleeps 50 ms, so the 40 splash passes take at least 2000 ms plus
                // painting time. While finished2 is set, the outer loop only sleeps.
                Thread.sleep(50L);
            } catch (Exception e) {}
            if (!finished2) {
                // splash screen for the first 40 ticks
                frame++;
                if (frame < 40) {
                    repaint();
                    serviceRepaints();
                    continue;
                }
                enabled = false;
                splashImage = null;
                System.gc();
                // 66 ms between ticks gives about 15 ticks per second (1000 / 66 ≈ 15.2).
                frameDelayMs = 66;
                while (running) {
                    // fixed-rate frame timer
                    long now = System.currentTimeMillis();
                    long elapsed = now - lastTickMs;
                    boolean tick;
                    if (elapsed < frameDelayMs) {
                        // now being earlier than lastTickMs means the system time went backwards.
                        // Rebasing stops elapsed from staying negative, which would block every
                        // tick until the clock caught up.
                        if (now < lastTickMs) {
                            lastTickMs = System.currentTimeMillis();
                        }
                        tick = false;
                    } else {
                        // clock advances by the whole elapsed time, not by frameDelayMs. A tick
                        // that comes 110 ms late moves game time by 110 ms. Timers that read clock
                        // follow wall time, while counters stepped per tick follow the tick rate.
                        clock += elapsed;
                        lastTickMs = now;
                        tickCount++;
                        tick = true;
                    }
                    if (tick) {
                        // frameTime is the snapshot of keyInput that the whole tick works from.
                        frameTime = keyInput;
                        // Bits set in frameTime but not in keysPrevious, which are the keys newly
                        // pressed on this tick. For example, keysPrevious 0x20 and frameTime 0x120
                        // give keyState 0x100. A held key therefore counts only on the tick it
                        // goes down. Code that tests keyState moves one step per press. Code that
                        // tests frameTime repeats on every tick the key stays down.
                        keyState = (frameTime ^ keysPrevious) & frameTime;
                        // While finished2 is set the game is held. A fresh press of bit 0x20,
                        // 0x100000 or 0x200000 releases it and resumes the player. The updates
                        // below are skipped while it is held, but drawing still runs.
                        if (finished2) {
                            if ((keyState & 0x20) != 0 || (keyState & 0x100000) != 0 || (keyState & 0x200000) != 0) {
                                finished2 = false;
                                if (soundState != 0 && currentSound != -1 && player != null) {
                                    try {
                                        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
                                        // soundState runs 0..4, so the level is 0, 25, 50, 75 or
                                        // 100, within the 0..100 range of VolumeControl.
                                        control.setLevel(soundState * 25);
                                        player.start();
                                    } catch (Exception e) {}
                                }
                            }
                        } else {
                            if (soundState != 0) {
                                for (int channel = 0; channel < 4; channel++) {
                                    if (channelTrack[channel] != -1 && channelState[channel] == -1
                                            && channelFade[channel] == 65278) {
                                        // 400 is Player.STARTED. A player that exists and is not
                                        // started is resumed. Otherwise a fresh sound is issued:
                                        // track 3 when soundIds[3] is 5, track 2 otherwise.
                                        if (player != null && player.getState() != 400) {
                                            try {
                                                VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
                                                control.setLevel(soundState * 25);
                                                player.start();
                                                currentSound = 0;
                                            } catch (Exception e) {}
                                            // channelFade is cleared in both branches, and after a
                                            // start that throws, so the restart happens once per
                                            // trigger.
                                            channelFade[channel] = 0;
                                        } else {
                                            if (soundIds[3] == 5) {
                                                playSound(0, 3, -1);
                                            } else {
                                                playSound(0, 2, -1);
                                            }
                                            channelFade[channel] = 0;
                                        }
                                    }
                                }
                            }
                            // Any exception in the update is dropped and the tick carries on to
                            // the page switch and drawing, with state left as far as it got.
                            try {
                                // current is read once, so a page change requested later in this
                                // tick does not change which handler runs until the next tick.
                                int current = pageIndex;
                                if (gameActive) {
                                    // The overlay menu takes over when autoMode is set and the
                                    // page is above 1. The page handlers below do not run at all
                                    // while it is open, so their timers and animations stand
                                    // still.
                                    if (autoMode != 0 && current > 1) {
                                        menu: switch (menuSubState) {
                                            case 0:
                                                if ((keyState & 0x200000) != 0) {
                                                    setStoreNames(labels2[3], "");
                                                    menuSubState = 3;
                                                    break;
                                                }
                                                if ((keyState & 0x20000) == 0 && (keyState & 4) == 0) {
                                                    if ((keyState & 0x80000) == 0 && (keyState & 0x100) == 0) {
                                                        if ((keyState & 0x100000) == 0 && (keyState & 0x20) == 0) {
                                                            break;
                                                        }
                                                        playSound(1, 0, 1);
                                                        // Two item orders. With menuType nonzero, items 0..3
                                                        // open substates 1, 2, 4 and 20 and item 4 quits.
                                                        // With menuType 0, item 0 closes the menu, items 1
                                                        // and 2 open substates 1 and 2, item 3 leaves for
                                                        // page 2 and item 4 quits. Every case of the first
                                                        // switch leaves the menu switch, so the second one
                                                        // is reached only when menuType is 0.
                                                        if (menuType != 0) {
                                                            switch (menuCursor) {
                                                                case 0:
                                                                    menuSubState = 1;
                                                                    listScroll = 0;
                                                                    break menu;
                                                                case 1:
                                                                    listCursor = 0;
                                                                    menuSubState = 2;
                                                                    break menu;
                                                                case 2:
                                                                    scrollAmount = 0;
                                                                    menuSubState = 4;
                                                                    break menu;
                                                                case 3:
                                                                    selectedLine = 0;
                                                                    setStoreNames("", "");
                                                                    menuSubState = 20;
                                                                    break menu;
                                                                case 4:
                                                                    // On the race page item 4 does not quit. gameState
                                                                    // 255 reruns the race setup, resumeFlag keeps the
                                                                    // intro text from showing again, and the menu closes
                                                                    // through substate 3.
                                                                    if (pageIndex == 4) {
                                                                        gameState = 255;
                                                                        setStoreNames(labels2[3], "");
                                                                        menuSubState = 3;
                                                                        resumeFlag = 1;
                                                                        resetTextState();
                                                                        cooldown = 1;
                                                                        break menu;
                                                                    }
                                                                    // Clearing running ends the tick loop, and the host
                                                                    // is then told to terminate.
                                                                    running = false;
                                                                    break menu;
                                                                default:
                                                                    break menu;
                                                            }
                                                        }
                                                        switch (menuCursor) {
                                                            case 0:
                                                                setStoreNames(labels2[3], "");
                                                                menuSubState = 3;
                                                                break menu;
                                                            case 1:
                                                                menuSubState = 1;
                                                                listScroll = 0;
                                                                break menu;
                                                            case 2:
                                                                listCursor = 0;
                                                                menuSubState = 2;
                                                                break menu;
                                                            case 3:
                                                                // pageIndex 255 never equals fadeStep, so
                                                                // loadLevel(2) is attempted at the end of this tick.
                                                                // autoMode is cleared so the overlay does not carry
                                                                // over to the new page.
                                                                pageIndex = 255;
                                                                fadeStep = 2;
                                                                autoMode = 0;
                                                                break menu;
                                                            case 4:
                                                                if (pageIndex == 4) {
                                                                    gameState = 255;
                                                                    setStoreNames(labels2[3], "");
                                                                    menuSubState = 3;
                                                                    resumeFlag = 1;
                                                                    resetTextState();
                                                                    cooldown = 1;
                                                                    stopAllChannels();
                                                                    pause(400);
                                                                    break menu;
                                                                }
                                                                running = false;
                                                                break menu;
                                                            default:
                                                                break menu;
                                                        }
                                                    }
                                                    // Moving down past the last item wraps to 0, and
                                                    // moving up from 0 wraps to menuItemCount - 1. Each
                                                    // direction accepts either of two key bits.
                                                    if (menuCursor < menuItemCount - 1) {
                                                        menuCursor++;
                                                        playSound(1, 1, 1);
                                                        break;
                                                    }
                                                    menuCursor = 0;
                                                    playSound(1, 1, 1);
                                                    break;
                                                }
                                                if (menuCursor > 0) {
                                                    menuCursor--;
                                                    playSound(1, 1, 1);
                                                    break;
                                                }
                                                menuCursor = (byte) (menuItemCount - 1);
                                                playSound(1, 1, 1);
                                                break;
                                            case 1:
                                                // Substates 1 and 4 test frameTime rather than
                                                // keyState, so a held key scrolls one step per tick,
                                                // about 15 per second.
                                                if ((frameTime & 0x80000) == 0 && (frameTime & 0x100) == 0) {
                                                    if ((frameTime & 0x20000) == 0 && (frameTime & 4) == 0) {
                                                        if ((keyState & 0x200000) != 0) {
                                                            // With menuType 2 or more, leaving the list closes
                                                            // the whole menu. Below 2 it goes to substate 11,
                                                            // which the next tick turns back into 0.
                                                            if (menuType >= 2) {
                                                                setStoreNames(labels2[3], "");
                                                                menuSubState = 3;
                                                                break;
                                                            }
                                                            menuSubState = 11;
                                                        }
                                                        break;
                                                    }
                                                    if (listScroll > 0) {
                                                        playSound(1, 1, 1);
                                                        listScroll--;
                                                    }
                                                    break;
                                                }
                                                // listScroll stops at listLength - 7. listLength is
                                                // one less than the number of listLabels, so a list
                                                // of 8 labels or fewer never scrolls down.
                                                if (listScroll < listLength - 7) {
                                                    playSound(1, 1, 1);
                                                    listScroll++;
                                                }
                                                break;
                                            case 2:
                                                if ((keyState & 0x20000) == 0 && (keyState & 4) == 0) {
                                                    if ((keyState & 0x80000) == 0 && (keyState & 0x100) == 0) {
                                                        if ((keyState & 0x100000) == 0 && (keyState & 0x20) == 0) {
                                                            if ((keyState & 0x200000) != 0) {
                                                                if (menuType >= 2) {
                                                                    setStoreNames(labels2[3], "");
                                                                    menuSubState = 3;
                                                                    break;
                                                                }
                                                                menuSubState = 12;
                                                            }
                                                            break;
                                                        }
                                                        if (listCursor == 0) {
                                                            // volume setting cycles 0..4
                                                            dataBytes[10]++;
                                                            if (dataBytes[10] > 4) {
                                                                dataBytes[10] = 0;
                                                            }
                                                            if (dataBytes[10] == 0 && menuType >= 2) {
                                                                for (int channel = 0; channel < 4; channel++) {
                                                                    drawLabel(channel);
                                                                }
                                                            }
                                                            // soundState copies the stored byte so the new
                                                            // volume applies at once. The byte is written to
                                                            // record 1000 only when the menu closes through
                                                            // substate 3.
                                                            soundState = dataBytes[10];
                                                            if (soundState != 0 && menuType >= 2) {
                                                                fadeOutFirstChannel(0);
                                                            }
                                                        } else {
                                                            // Options after the first are 0/1 flags toggled in
                                                            // place at dataBytes[10 + listCursor]. Option 1
                                                            // feeds musicSetting and every later option feeds
                                                            // mode. optionNames.length sets how many there are.
                                                            dataBytes[10 + listCursor] ^= 1;
                                                            if (listCursor == 1) {
                                                                musicSetting = dataBytes[10 + listCursor];
                                                            } else {
                                                                mode = dataBytes[10 + listCursor];
                                                            }
                                                        }
                                                        playSound(1, 0, 1);
                                                        break;
                                                    }
                                                    if (listCursor < optionNames.length - 1) {
                                                        listCursor++;
                                                        playSound(1, 1, 1);
                                                        break;
                                                    }
                                                    listCursor = 0;
                                                    playSound(1, 1, 1);
                                                    break;
                                                }
                                                if (listCursor > 0) {
                                                    listCursor--;
                                                    playSound(1, 1, 1);
                                                    break;
                                                }
                                                listCursor = (byte) (optionNames.length - 1);
                                                playSound(1, 1, 1);
                                                break;
                                            case 3:
                                                // Substate 3 runs for one tick. Clearing autoMode
                                                // closes the overlay, and the settings, volume
                                                // included, are saved to record 1000 before a 300 ms
                                                // pause.
                                                autoMode = 0;
                                                saveByteArray(1000, dataBytes);
                                                pause(300);
                                                if (menuType < 2) {
                                                    fadeOutFirstChannel(0);
                                                }
                                                break;
                                            case 4:
                                                if ((keyState & 0x200000) != 0) {
                                                    menuSubState = 0;
                                                    break;
                                                }
                                                if ((frameTime & 0x80000) == 0 && (frameTime & 0x100) == 0) {
                                                    if ((frameTime & 0x20000) == 0 && (frameTime & 4) == 0 || scrollAmount <= 0) {
                                                        break;
                                                    }
                                                    playSound(1, 1, 1);
                                                    scrollAmount--;
                                                    break;
                                                }
                                                // gridLength is fixed at 23 when the data loads, so
                                                // scrollAmount ranges over 0..16.
                                                if (scrollAmount < gridLength - 7) {
                                                    playSound(1, 1, 1);
                                                    scrollAmount++;
                                                }
                                                break;
                                            case 11:
                                            case 12:
                                                menuSubState = 0;
                                                break;
                                            case 20:
                                                if ((keyState & 0x80000) == 0 && (keyState & 0x20000) == 0
                                                        && (keyState & 0x100) == 0 && (keyState & 4) == 0) {
                                                    if ((keyState & 0x100000) == 0 && (keyState & 0x20) == 0) {
                                                        break;
                                                    }
                                                    playSound(1, 0, 1);
                                                    // selectedLine 0 confirms. Bytes 50..299 are
                                                    // cleared: lanes won, lap records, cash, medals and
                                                    // upgrade levels. The settings below 50 are kept.
                                                    if (selectedLine == 0) {
                                                        // wipe saved progress
                                                        startText(labels2[18], 0, 0, centerX, 2, 0, 240, 0);
                                                        for (int i = 50; i < 300; i++) {
                                                            dataBytes[i] = 0;
                                                        }
                                                        saveByteArray(1000, dataBytes);
                                                        setStoreNames(labels2[3], "");
                                                        menuSubState = 3;
                                                        break;
                                                    }
                                                    setStoreNames(labels2[4], "");
                                                    menuSubState = 0;
                                                    break;
                                                }
                                                // Any of the four direction bits flips selectedLine
                                                // between 0 and 1.
                                                selectedLine ^= 1;
                                                playSound(1, 1, 1);
                                                break;
                                            default:
                                                break;
                                        }
                                    } else {
                                        screen: switch (current) {
                                            case 0:
                                                drawFrame2();
                                                fadeStep = 1;
                                                if (dataLoaded == 0) {
                                                    // A record that does not start with the expected
                                                    // four-byte header value is treated as holding no
                                                    // files. Otherwise a one-byte count follows at 4,
                                                    // and four-byte offsets start at 5, so file i's
                                                    // offset is at 5 + 4i (file 2 at byte 13).
                                                    if (readIntValue(0, 4) != -19088744) {
                                                        fileCount = 0;
                                                    } else {
                                                        fileCount = readIntValue(4, 1);
                                                    }
                                                    for (int i = 0; i < fileCount; i++) {
                                                        fileOffsets[i] = readIntValue(5 + (i << 2), 4);
                                                    }
                                                    for (int i = 0; i < fileCount; i++) {
                                                        // A file is accepted only if the two-byte id at its
                                                        // start matches the two bytes just before
                                                        // sumLevelDurations(i + 1). The first mismatch stops
                                                        // the scan, and fileIds from that file on are left
                                                        // as they were.
                                                        int id = readIntValue(sumLevelDurations(i), 2);
                                                        if (id != readIntValue(sumLevelDurations(i + 1) - 2, 2)) {
                                                            break;
                                                        }
                                                        fileIds[i] = id;
                                                    }
                                                    // dataLoaded limits this scan to the first pass
                                                    // through page 0. fadeStep 1 above moves on to page
                                                    // 1 at the end of the tick.
                                                    dataLoaded = 1;
                                                }
                                                break;
                                            case 1:
                                                switch (gameState) {
                                                    case 0:
                                                        // State 0 only advances to 10, so page 1 is drawn
                                                        // for one tick before the load in state 10 runs.
                                                        gameState = 10;
                                                        break screen;
                                                    case 10: {
                                                        String binaryName = "binary.out";
                                                        openResource(binaryName);
                                                        byte[][] blocks = readByteArrays();
                                                        closeResource();
                                                        for (int i = 0; i < stageTables.length; i++) {
                                                            // Block 0 holds 16-bit values low byte first, so
                                                            // bytes 0x34, 0x12 give 0x1234. It needs at least 2
                                                            // * stageTables.length bytes.
                                                            stageTables[i] = (blocks[0][(i << 1) + 1] & 0xff) << 8
                                                                    | blocks[0][i << 1] & 0xff;
                                                        }
                                                        // frames in block 1 are separated by 0xFF 0xFF
                                                        int frameCount = 0;
                                                        // Block 1 is read in three passes: count the 0xFF
                                                        // 0xFF separators, size each frame, then copy. A
                                                        // 0xFF is data unless another 0xFF follows it. Every
                                                        // frame, the last one included, must end with a
                                                        // separator.
                                                        for (int i = 0; i < blocks[1].length; i++) {
                                                            if ((blocks[1][i] & 0xff) == 255
                                                                    && (blocks[1][i + 1] & 0xff) == 255) {
                                                                frameCount++;
                                                                i++;
                                                            }
                                                        }
                                                        animFrames = new byte[frameCount][];
                                                        int frameLength = 0;
                                                        int frameIndex = 0;
                                                        for (int i = 0; i < blocks[1].length; i++) {
                                                            if ((blocks[1][i] & 0xff) == 255
                                                                    && (blocks[1][i + 1] & 0xff) == 255) {
                                                                animFrames[frameIndex] = new byte[frameLength];
                                                                frameIndex++;
                                                                frameLength = 0;
                                                                i++;
                                                            } else {
                                                                frameLength++;
                                                            }
                                                        }
                                                        int position = 0;
                                                        int target = 0;
                                                        for (int i = 0; i < blocks[1].length; i++) {
                                                            if ((blocks[1][i] & 0xff) == 255
                                                                    && (blocks[1][i + 1] & 0xff) == 255) {
                                                                target++;
                                                                position = 0;
                                                                i++;
                                                            } else {
                                                                animFrames[target][position++] = blocks[1][i];
                                                            }
                                                        }
                                                        stageTables2[0] = blocks[2];
                                                        stageTables2[1] = blocks[3];
                                                        dataBuffer = blocks[4];
                                                        // Tables load from index 18 down to 0. Indexes
                                                        // without a case (8 and 11 to 17) load nothing.
                                                        for (int i = 18; i >= 0; i--) {
                                                            switch (i) {
                                                                case 0:
                                                                    labels2 = readStringTable("etc_mess.dat");
                                                                    break;
                                                                case 1:
                                                                    labels = readStringTable("main_menu.dat");
                                                                    break;
                                                                case 2:
                                                                    ofText = readStringTable("of.dat");
                                                                    break;
                                                                case 3:
                                                                    mainMenuItems = readStringTable("op_menu.dat");
                                                                    break;
                                                                case 4:
                                                                    optionNames = readStringTable("sv.dat");
                                                                    break;
                                                                case 5:
                                                                    listLabels = readStringTable("tute_mess.dat");
                                                                    break;
                                                                case 6:
                                                                    playerNames = readStringTable("player_name.dat");
                                                                    break;
                                                                case 7:
                                                                    carNames = readStringTable("car_name.dat");
                                                                    break;
                                                                case 9:
                                                                    opMenu2Text = readStringTable("op_menu2.dat");
                                                                    break;
                                                                case 10:
                                                                    locationNames = readStringTable("location_name.dat");
                                                                    break;
                                                                case 18:
                                                                    specialLabels = readStringTable("appVersion.dat");
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                        }
                                                        listLength = (byte) (listLabels.length - 1);
                                                        gridLength = 23;
                                                        String atlasName = "dam.out";
                                                        openResource(atlasName);
                                                        byte[][] rects = readByteArrays();
                                                        closeResource();
                                                        atlas = new short[rects.length][][];
                                                        for (int i = 0; i < atlas.length; i++) {
                                                            // Each dam.out block starts with a rectangle count,
                                                            // then that many groups of four unsigned bytes: x,
                                                            // y, width and height in the source image. The count
                                                            // byte is signed, so a block holds at most 127
                                                            // rectangles.
                                                            atlas[i] = new short[rects[i][0]][4];
                                                            for (int r = 0; r < rects[i][0]; r++) {
                                                                atlas[i][r][0] = (short) (rects[i][1 + (r << 2)] & 0xff);
                                                                atlas[i][r][1] = (short) (rects[i][1 + (r << 2) + 1] & 0xff);
                                                                atlas[i][r][2] = (short) (rects[i][1 + (r << 2) + 2] & 0xff);
                                                                atlas[i][r][3] = (short) (rects[i][1 + (r << 2) + 3] & 0xff);
                                                            }
                                                        }
                                                        // These entries are set after the load, so they hold
                                                        // these values whatever dam.out contains. atlas[0]
                                                        // and atlas[1] need at least 8 rectangles each.
                                                        atlas[1][7][2] = 43;
                                                        atlas[1][4][0] = 120;
                                                        atlas[1][4][2] = 41;
                                                        atlas[0][7][0] = 0;
                                                        atlas[0][7][1] = 49;
                                                        atlas[0][7][2] = 37;
                                                        atlas[0][7][3] = 12;
                                                        gameState++;
                                                        break screen;
                                                    }
                                                    case 11:
                                                        // Stores the volume byte at offset 1010.
                                                        // pendingAction then makes page 2 open with its
                                                        // fade-in intro (state 5).
                                                        saveIntValue(1010, dataBytes[10] & 0xff, 1);
                                                        pendingAction = 1;
                                                        fadeStep = 2;
                                                        break screen;
                                                    case 255:
                                                        gameState = 0;
                                                        resetFlag = 0;
                                                        break screen;
                                                    default:
                                                        break screen;
                                                }
                                            case 2: {
                                                int progress = 0;
                                                int started = 0;
                                                byte[] entries = {1, 1, 1, 1, 1};
                                                switch (gameState) {
                                                    case 0:
                                                        if (scrollState != 1 && (frameCounter & 0xf) == 0) {
                                                            if ((keyState & 0x200000) != 0) {
                                                                openMenu(1);
                                                            } else {
                                                                // gameVars[0] bounces between 128 and 255 in steps
                                                                // of gameVars[1] (16 from setup): 128, 144, ... 240,
                                                                // then 255 clamped, then back down. It moves only on
                                                                // ticks when input is taken.
                                                                gameVars[0] += gameVars[1];
                                                                if (gameVars[0] >= 255) {
                                                                    gameVars[0] = 255;
                                                                    gameVars[1] = -gameVars[1];
                                                                }
                                                                if (gameVars[0] <= 128) {
                                                                    gameVars[0] = 128;
                                                                    gameVars[1] = -gameVars[1];
                                                                }
                                                                if ((keyState & 0x20000) == 0 && (keyState & 4) == 0) {
                                                                    if ((keyState & 0x80000) == 0 && (keyState & 0x100) == 0) {
                                                                        if ((keyState & 0x100000) != 0 || (keyState & 0x20) != 0) {
                                                                            lastChoice = gameVars[7];
                                                                            // gameVars[19] counts the menu entries, and
                                                                            // gameVars[20 + k] holds the id of entry k; with
                                                                            // every entry enabled, entry k has id k. Id 4 opens
                                                                            // the record viewer. Ids 0..2 set mode2 to the
                                                                            // cursor position. The chosen id goes into
                                                                            // gameVars[8] to pick the next page in state 10.
                                                                            if (gameVars[20 + gameVars[7]] == 4) {
                                                                                selectRecordTable(0);
                                                                                gameVars[40] = 0;
                                                                                gameVars[41] = 0;
                                                                                gameVars[42] = 0;
                                                                                gameState = 40;
                                                                                setStoreNames(labels2[4], "");
                                                                            } else {
                                                                                switch (gameVars[20 + gameVars[7]]) {
                                                                                    case 0:
                                                                                    case 1:
                                                                                    case 2:
                                                                                        mode2 = (byte) gameVars[7];
                                                                                        break;
                                                                                    case 5:
                                                                                        openMenu(2);
                                                                                        break screen;
                                                                                    case 6:
                                                                                        openMenu(3);
                                                                                        break screen;
                                                                                    case 7:
                                                                                        openMenu(4);
                                                                                        break screen;
                                                                                    default:
                                                                                        break;
                                                                                }
                                                                                gameVars[8] = gameVars[20 + gameVars[7]];
                                                                                gameState = 10;
                                                                                setSlide(2, 20);
                                                                            }
                                                                        }
                                                                    } else if (gameVars[7] < gameVars[19] - 1) {
                                                                        gameVars[7]++;
                                                                        playSound(1, 1, 1);
                                                                    } else {
                                                                        gameVars[7] = 0;
                                                                        playSound(1, 1, 1);
                                                                    }
                                                                } else if (gameVars[7] > 0) {
                                                                    gameVars[7]--;
                                                                    playSound(1, 1, 1);
                                                                } else {
                                                                    gameVars[7] = gameVars[19] - 1;
                                                                    playSound(1, 1, 1);
                                                                }
                                                            }
                                                        }
                                                        break screen;
                                                    case 5:
                                                        // gameVars[15] is the alpha for images[6]. It rises
                                                        // 20 per tick from state 255 and reaches 255 in 13
                                                        // ticks. gameVars[17] counts while the step is
                                                        // positive, and once it passes 35 the step turns to
                                                        // -20. When the alpha drops below 0, the strip
                                                        // animation of state 15 starts with every strip
                                                        // parked 1.25 screen widths out.
                                                        gameVars[15] += gameVars[16];
                                                        if (gameVars[15] >= 255) {
                                                            gameVars[15] = 255;
                                                        }
                                                        if (gameVars[15] < 0) {
                                                            gameState = 15;
                                                            gameVars[15] = screenWidth + (screenWidth >> 2);
                                                            for (int i = 0; i < 10; i++) {
                                                                gameVars[i + 20] = screenWidth + (screenWidth >> 2);
                                                            }
                                                            gameVars[30] = screenWidth;
                                                            break screen;
                                                        }
                                                        if (gameVars[16] > 0 && gameVars[17]++ > 35) {
                                                            gameVars[16] = -20;
                                                        }
                                                        break screen;
                                                    case 10:
                                                        // Ids map to pages: 0 to 3, 1 to 5, 2 to 6 and 3 to
                                                        // 7. The switch waits for bit 0x80 of scrollState,
                                                        // which the curtain update sets when scrollOffset
                                                        // falls below 0.
                                                        if ((scrollState & 0x80) != 0) {
                                                            stopAllChannels();
                                                            switch (gameVars[8]) {
                                                                case 0:
                                                                    fadeStep = 3;
                                                                    break;
                                                                case 1:
                                                                    fadeStep = 5;
                                                                    break;
                                                                case 2:
                                                                    fadeStep = 6;
                                                                    break;
                                                                case 3:
                                                                    fadeStep = 7;
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                        }
                                                        break screen;
                                                    case 15: {
                                                        int settled = 0;
                                                        for (int i = 0; i < 5; i++) {
                                                            // Strip i moves left by screenWidth/8 + i *
                                                            // screenWidth/16 per tick, so later strips run
                                                            // faster. On a 176-wide screen the speeds are 22,
                                                            // 33, 44, 55 and 66 pixels.
                                                            gameVars[i + 20] -= (screenWidth >> 3) + i * (screenWidth >> 4);
                                                            if (gameVars[i + 20] < screenWidth >> 1) {
                                                                started = 1;
                                                            }
                                                            if (gameVars[i + 20] < 0) {
                                                                gameVars[i + 20] = 0;
                                                                settled++;
                                                            }
                                                        }
                                                        if (started != 0) {
                                                            gameVars[30] -= screenWidth >> 3;
                                                            if (gameVars[30] < screenWidth - images[7].getWidth() - 10) {
                                                                gameVars[30] = screenWidth - images[7].getWidth() - 10;
                                                                settled++;
                                                            }
                                                        }
                                                        // A strip already at 0 is moved and clamped again
                                                        // every tick, and counts again each time. settled
                                                        // therefore reaches 6 only on a tick when all five
                                                        // strips and the logo rest together. The logo starts
                                                        // moving only once some strip has passed half the
                                                        // width.
                                                        if (settled == 6) {
                                                            gameVars[31] = 20;
                                                            gameState++;
                                                        }
                                                        break screen;
                                                    }
                                                    case 16:
                                                        // The test uses post-decrement, so starting from 20
                                                        // it passes after 21 ticks and leaves gameVars[31]
                                                        // at -1.
                                                        if (gameVars[31]-- == 0) {
                                                            gameState++;
                                                        }
                                                        break screen;
                                                    case 17: {
                                                        int settled = 0;
                                                        for (int i = 0; i < 5; i++) {
                                                            gameVars[i + 20] -= (screenWidth >> 3) + i * (screenWidth >> 4);
                                                            if (gameVars[i + 20] < -(screenWidth + (screenWidth >> 2))) {
                                                                gameVars[i + 20] = -(screenWidth + (screenWidth >> 2));
                                                                settled++;
                                                            }
                                                        }
                                                        gameVars[30] -= screenWidth >> 2;
                                                        // The logo is only tested here, not clamped, so it
                                                        // keeps sliding left while the strips finish.
                                                        if (gameVars[30] < -(images[7].getWidth() + 10)) {
                                                            settled++;
                                                        }
                                                        if (settled == 6) {
                                                            gameVars[30] = screenWidth;
                                                            for (int i = 0; i < 10; i++) {
                                                                gameVars[i + 20] = screenWidth + (screenWidth >> 2);
                                                            }
                                                            gameState++;
                                                        }
                                                        break screen;
                                                    }
                                                    case 18: {
                                                        int settled = 0;
                                                        for (int i = 0; i < 7; i++) {
                                                            gameVars[i + 20] -= (screenWidth >> 3) + i * (screenWidth >> 4);
                                                            if (gameVars[i + 20] < screenWidth >> 1) {
                                                                started = 1;
                                                            }
                                                            if (gameVars[i + 20] < 0) {
                                                                gameVars[i + 20] = 0;
                                                                settled++;
                                                            }
                                                        }
                                                        if (started != 0) {
                                                            gameVars[30] -= screenWidth >> 3;
                                                            // Subtraction binds tighter than >>, so the target
                                                            // is (screenWidth - width) / 2, the centred
                                                            // position. The same reading applies to every "a - b
                                                            // >> 1" in this file.
                                                            if (gameVars[30] < screenWidth - images[8].getWidth() >> 1) {
                                                                gameVars[30] = screenWidth - images[8].getWidth() >> 1;
                                                                settled++;
                                                            }
                                                        }
                                                        // Seven strips plus the logo make 8.
                                                        if (settled == 8) {
                                                            gameVars[31] = 5;
                                                            gameState++;
                                                        }
                                                        break screen;
                                                    }
                                                    case 19:
                                                        if (gameVars[31]-- == 0) {
                                                            gameState++;
                                                        }
                                                        break screen;
                                                    case 20:
                                                        gameVars[27] -= screenWidth >> 2;
                                                        if (gameVars[27] < 0) {
                                                            gameVars[27] = 0;
                                                            gameVars[32] = 1;
                                                            gameVars[33] = 0;
                                                            gameVars[34] = screenWidth;
                                                            gameState++;
                                                        }
                                                        break screen;
                                                    case 21:
                                                        // gameVars[33] grows 10 per tick up to the height of
                                                        // images[3], and gameVars[32] grows 15 per tick up
                                                        // to half the height of images[2]. progress restarts
                                                        // at 0 on every tick. images[9] therefore slides in
                                                        // (9 pixels per tick) only on ticks when both are
                                                        // complete, and the menu opens on the tick all three
                                                        // are done.
                                                        gameVars[33] += 10;
                                                        if (gameVars[33] >= images[3].getHeight()) {
                                                            gameVars[33] = images[3].getHeight();
                                                            progress++;
                                                        }
                                                        gameVars[32] += 15;
                                                        if ((images[2].getHeight() >> 1) - gameVars[32] <= 0) {
                                                            gameVars[32] = images[2].getHeight() >> 1;
                                                            progress++;
                                                        }
                                                        if (progress == 2) {
                                                            gameVars[34] -= 9;
                                                            if (gameVars[34] <= screenWidth - images[9].getWidth()) {
                                                                gameVars[34] = screenWidth - images[9].getWidth();
                                                                progress++;
                                                            }
                                                        }
                                                        if (progress == 3) {
                                                            gameVars[19] = 0;
                                                            for (int i = 0; i < entries.length; i++) {
                                                                if (entries[i] != 0) {
                                                                    gameVars[20 + gameVars[19]] = i;
                                                                    gameVars[19]++;
                                                                }
                                                            }
                                                            setStoreNames(labels2[3], "");
                                                            gameState = 0;
                                                            playSound(0, 3, -1);
                                                        }
                                                        break screen;
                                                    case 40:
                                                        // gameVars[41] flips every 6 ticks, because the
                                                        // counter is tested before it increments and runs
                                                        // 0..5.
                                                        if (gameVars[42]++ > 4) {
                                                            gameVars[41] ^= 1;
                                                            gameVars[42] = 0;
                                                        }
                                                        if ((keyState & 0x10000) == 0 && (keyState & 0x10) == 0) {
                                                            if ((keyState & 0x40000) == 0 && (keyState & 0x40) == 0) {
                                                                if ((keyState & 0x200000) != 0) {
                                                                    gameState = 0;
                                                                    setStoreNames(labels2[3], "");
                                                                    releaseRecordTable();
                                                                }
                                                                break screen;
                                                            }
                                                            // Record tables 0..7 wrap around. 0..5 are the lane
                                                            // tables and 6 and 7 are the tables the other modes
                                                            // save to.
                                                            if (gameVars[40] < 7) {
                                                                gameVars[40]++;
                                                                selectRecordTable(gameVars[40]);
                                                                playSound(1, 1, 1);
                                                                break screen;
                                                            }
                                                            gameVars[40] = 0;
                                                            selectRecordTable(gameVars[40]);
                                                            playSound(1, 1, 1);
                                                            break screen;
                                                        }
                                                        if (gameVars[40] > 0) {
                                                            gameVars[40]--;
                                                            selectRecordTable(gameVars[40]);
                                                            playSound(1, 1, 1);
                                                            break screen;
                                                        }
                                                        gameVars[40] = 7;
                                                        selectRecordTable(gameVars[40]);
                                                        playSound(1, 1, 1);
                                                        break screen;
                                                    case 255:
                                                        pause(10);
                                                        laneCount = 1;
                                                        for (int i = 0; i < 5; i++) {
                                                            // laneCount is 1 plus the number of won lanes among
                                                            // bits 0..4 of unlockMask, capped at 5. It gets 1
                                                            // more when every challenge has a medal byte of 2 or
                                                            // more. For example, unlockMask 0b00101 gives 3, or
                                                            // 4 once all challenges are rated.
                                                            if ((unlockMask >> i & 1) != 0) {
                                                                laneCount++;
                                                            }
                                                        }
                                                        if (laneCount > 5) {
                                                            laneCount = 5;
                                                        }
                                                        allUnlocked = 1;
                                                        for (int i = 0; i < 6; i++) {
                                                            if (dataBytes[i + 216] < 2) {
                                                                allUnlocked = 0;
                                                                break;
                                                            }
                                                        }
                                                        if (allUnlocked != 0) {
                                                            laneCount++;
                                                        }
                                                        maxLevels = 1;
                                                        // maxLevels counts bits 0..5 the same way and is
                                                        // capped at 7. It sets how many cars can be picked
                                                        // on page 3/5, and how many challenges on page 6 (at
                                                        // most 6 there).
                                                        for (int i = 0; i < 6; i++) {
                                                            if ((unlockMask >> i & 1) != 0) {
                                                                maxLevels++;
                                                            }
                                                        }
                                                        if (maxLevels > 7) {
                                                            maxLevels = 7;
                                                        }
                                                        gameVars[0] = 128;
                                                        gameVars[1] = 16;
                                                        gameVars[7] = lastChoice;
                                                        gameVars[10] = 0;
                                                        gameVars[11] = 0;
                                                        gameVars[12] = 180;
                                                        gameVars[19] = 0;
                                                        for (int i = 0; i < entries.length; i++) {
                                                            if (entries[i] != 0) {
                                                                gameVars[20 + gameVars[19]] = i;
                                                                gameVars[19]++;
                                                            }
                                                        }
                                                        gameState = 0;
                                                        setSlide(1, 20);
                                                        mode2 = 0;
                                                        // Page 1 sets pendingAction after its load, so the
                                                        // fade-in intro plays after start-up. Visits without
                                                        // it open straight on the menu.
                                                        if (pendingAction != 0) {
                                                            gameState = 5;
                                                            pendingAction = 0;
                                                            gameVars[15] = 0;
                                                            gameVars[16] = 20;
                                                            break screen;
                                                        }
                                                        setStoreNames(labels2[3], "");
                                                        playSound(0, 3, -1);
                                                        break screen;
                                                    default:
                                                        break screen;
                                                }
                                            }
                                            case 3:
                                            case 5:
                                                switch (gameState) {
                                                    case 0:
                                                        if (scrollState != 1) {
                                                            if ((frameCounter & 0xf) != 0) {
                                                                if (mode2 != 0 && gameVars[31] != 0) {
                                                                    setStoreNames("", "");
                                                                    gameVars[31] = 0;
                                                                }
                                                            } else {
                                                                if (mode2 != 0 && gameVars[31] == 0) {
                                                                    setStoreNames(labels2[4], "");
                                                                    gameVars[31] = 1;
                                                                }
                                                                if (gameVars[4]++ > 4) {
                                                                    gameVars[3] ^= 1;
                                                                    gameVars[4] = 0;
                                                                }
                                                                if (gameVars[10] != 0) {
                                                                    gameVars[10] -= 30;
                                                                    if (gameVars[10] < 0) {
                                                                        gameVars[10] = 0;
                                                                    }
                                                                }
                                                                gameVars[5] += gameVars[6];
                                                                if (gameVars[5] > 65536) {
                                                                    gameVars[5] = 65536;
                                                                    gameVars[6] = -gameVars[6];
                                                                }
                                                                if (gameVars[5] < 16000) {
                                                                    gameVars[5] = 16000;
                                                                    gameVars[6] = -gameVars[6];
                                                                }
                                                                if (gameVars[8] != 0) {
                                                                    // lower panel slides out, wraps around and slides back in
                                                                    int wrapped = 0;
                                                                    // The panel moves 60 pixels per tick against
                                                                    // gameVars[8]. In phase 0 (gameVars[9]) it slides
                                                                    // off, and on passing ±screenWidth it jumps to the
                                                                    // other edge, the choice changes and its images
                                                                    // reload. Phase 1 then slides it back until it
                                                                    // reaches 0. With direction 1: 0, -60, ... below
                                                                    // -screenWidth, then from screenWidth back down to
                                                                    // 0.
                                                                    gameVars[7] += -60 * gameVars[8];
                                                                    if (gameVars[9] == 0) {
                                                                        if (gameVars[8] < 0) {
                                                                            if (gameVars[7] > screenWidth) {
                                                                                gameVars[7] = -screenWidth;
                                                                                wrapped = 1;
                                                                            }
                                                                        } else if (gameVars[7] < -screenWidth) {
                                                                            gameVars[7] = screenWidth;
                                                                            wrapped = 1;
                                                                        }
                                                                        if (wrapped != 0) {
                                                                            if (mode2 != 0) {
                                                                                carTypes[1] += gameVars[8];
                                                                                if (carTypes[1] < -1) {
                                                                                    // carTypes[1] cycles through -1..stepCount-1, where
                                                                                    // -1 is "no rival". Stepping left from -1 wraps to
                                                                                    // stepCount - 1, and stepping right past the last
                                                                                    // wraps to -1.
                                                                                    carTypes[1] = (byte) (stepCount - 1);
                                                                                }
                                                                                if (carTypes[1] >= stepCount) {
                                                                                    carTypes[1] = -1;
                                                                                }
                                                                                if (carTypes[1] != -1) {
                                                                                    // loadImage's second argument is the images slot
                                                                                    // that the drawing code uses: 6 and 7 for the lower
                                                                                    // panel, 4 and 5 for the upper one. Choice c uses
                                                                                    // images 9 + c and 17 + 2c.
                                                                                    loadImage(0, 6, 9 + carTypes[1]);
                                                                                    loadImage(0, 7, 17 + (carTypes[1] << 1));
                                                                                }
                                                                            } else {
                                                                                laneIndex += gameVars[8];
                                                                                if (laneIndex < 0) {
                                                                                    laneIndex = (byte) (laneCount - 1);
                                                                                }
                                                                                if (laneIndex >= laneCount) {
                                                                                    laneIndex = 0;
                                                                                }
                                                                                carTypes[1] = (byte) (laneIndex + 1);
                                                                                // gearMask is 16 (bit 4), so lane 4 gives
                                                                                // selectedCar 1 and every other lane gives 0.
                                                                                selectedCar = (byte) (gearMask >> laneIndex & 1);
                                                                                loadImage(0, 6, 9 + laneIndex + 1);
                                                                                loadImage(0, 7, 17 + (laneIndex + 1 << 1));
                                                                                gameVars[10] = screenWidth >> 1;
                                                                            }
                                                                            gameVars[9] = 1;
                                                                        }
                                                                    } else {
                                                                        if (gameVars[8] < 0) {
                                                                            if (gameVars[7] > 0) {
                                                                                gameVars[7] = 0;
                                                                                wrapped = 1;
                                                                            }
                                                                        } else if (gameVars[7] < 0) {
                                                                            gameVars[7] = 0;
                                                                            wrapped = 1;
                                                                        }
                                                                        if (wrapped != 0) {
                                                                            gameVars[8] = 0;
                                                                        }
                                                                    }
                                                                } else {
                                                                    if (mode2 != 0) {
                                                                        if (gameVars[12] != 0) {
                                                                            int wrapped = 0;
                                                                            gameVars[11] += -60 * gameVars[12];
                                                                            if (gameVars[13] == 0) {
                                                                                if (gameVars[12] < 0) {
                                                                                    if (gameVars[11] > screenWidth) {
                                                                                        gameVars[11] = -screenWidth;
                                                                                        wrapped = 1;
                                                                                    }
                                                                                } else if (gameVars[11] < -screenWidth) {
                                                                                    gameVars[11] = screenWidth;
                                                                                    wrapped = 1;
                                                                                }
                                                                                if (wrapped != 0) {
                                                                                    carTypes[0] += gameVars[12];
                                                                                    if (carTypes[0] < 0) {
                                                                                        carTypes[0] = (byte) (stepCount - 1);
                                                                                    }
                                                                                    if (carTypes[0] >= stepCount) {
                                                                                        carTypes[0] = 0;
                                                                                    }
                                                                                    loadImage(0, 4, 9 + carTypes[0]);
                                                                                    loadImage(0, 5, 17 + (carTypes[0] << 1));
                                                                                    gameVars[13] = 1;
                                                                                }
                                                                                break screen;
                                                                            }
                                                                            if (gameVars[12] < 0) {
                                                                                if (gameVars[11] > 0) {
                                                                                    gameVars[11] = 0;
                                                                                    wrapped = 1;
                                                                                }
                                                                            } else if (gameVars[11] < 0) {
                                                                                gameVars[11] = 0;
                                                                                wrapped = 1;
                                                                            }
                                                                            if (wrapped != 0) {
                                                                                gameVars[12] = 0;
                                                                            }
                                                                            break screen;
                                                                        }
                                                                        // Steps in gameVars[14]: 0 picks the player's car
                                                                        // (carTypes[0]), 1 the variant in gameVars[30], and
                                                                        // 2 the rival (carTypes[1]). Confirming at step 2
                                                                        // makes it 3 and starts the race. The back bit steps
                                                                        // down, and from step 0 it returns to page 2.
                                                                        if ((keyState & 0x10000) == 0 && (keyState & 0x10) == 0) {
                                                                            if ((keyState & 0x40000) == 0 && (keyState & 0x40) == 0) {
                                                                                if ((keyState & 0x100000) == 0 && (keyState & 0x20) == 0) {
                                                                                    if ((keyState & 0x200000) != 0) {
                                                                                        if (gameVars[14] == 0) {
                                                                                            gameState = 10;
                                                                                            setStoreNames("", "");
                                                                                            setSlide(2, 20);
                                                                                            gameVars[2] = 1;
                                                                                        } else {
                                                                                            gameVars[14]--;
                                                                                            if (gameVars[14] == 0) {
                                                                                                // Backing out to step 0 drops the variant choice.
                                                                                                // Backing out to step 1 empties the rival and hides
                                                                                                // its panel with the 65536 marker that the drawing
                                                                                                // code skips.
                                                                                                selectedCar = -1;
                                                                                                gameVars[30] = 0;
                                                                                                dashMode = 0;
                                                                                            }
                                                                                            if (gameVars[14] == 1) {
                                                                                                carTypes[1] = -1;
                                                                                                gameVars[7] = 65536;
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                    break screen;
                                                                                }
                                                                                gameVars[14]++;
                                                                                if (gameVars[14] == 3) {
                                                                                    gameState = 10;
                                                                                    setStoreNames("", "");
                                                                                    setSlide(2, 20);
                                                                                    gameVars[2] = 0;
                                                                                    break screen;
                                                                                }
                                                                                if (gameVars[14] == 1 && selectedCar == -1) {
                                                                                    selectedCar = 0;
                                                                                }
                                                                                // Entering step 2 with the panel hidden parks it at
                                                                                // the right edge, already in phase 1. It then slides
                                                                                // in without changing the rival.
                                                                                if (gameVars[14] == 2 && gameVars[7] == 65536) {
                                                                                    gameVars[7] = screenWidth;
                                                                                    gameVars[8] = 1;
                                                                                    gameVars[9] = 1;
                                                                                }
                                                                                // labels2[14] and labels2[15] are the prompts for
                                                                                // steps 1 and 2, and labels2[13] is shown on entry.
                                                                                startText(labels2[13 + gameVars[14]], 0, 0, centerX, 2, 0, 240, 0);
                                                                                playSound(1, 0, 1);
                                                                                break screen;
                                                                            }
                                                                            switch (gameVars[14]) {
                                                                                case 0:
                                                                                    if (carTypes[0] < stepCount - 1) {
                                                                                        gameVars[12] = 1;
                                                                                        gameVars[13] = 0;
                                                                                        playSound(1, 1, 1);
                                                                                        break screen;
                                                                                    }
                                                                                    // With only one car the key does nothing. Otherwise
                                                                                    // the last car wraps to the first through the panel
                                                                                    // slide.
                                                                                    if (stepCount - 1 != 0) {
                                                                                        playSound(1, 1, 1);
                                                                                        gameVars[12] = 1;
                                                                                        gameVars[13] = 0;
                                                                                    }
                                                                                    break screen;
                                                                                case 1:
                                                                                    // The variant runs 0..2 * stepHalf - 1 and wraps.
                                                                                    // Its low bit sets dashMode, and values 2 and up
                                                                                    // pick selectedCar 1. With stepHalf 1 the choices
                                                                                    // are 0 and 1; with stepHalf 2 they are 0..3.
                                                                                    if (gameVars[30] < (stepHalf << 1) - 1) {
                                                                                        gameVars[30]++;
                                                                                        playSound(1, 1, 1);
                                                                                    } else {
                                                                                        gameVars[30] = 0;
                                                                                        playSound(1, 1, 1);
                                                                                    }
                                                                                    if (gameVars[30] < 2) {
                                                                                        if ((gameVars[30] & 1) == 0) {
                                                                                            dashMode = 0;
                                                                                        } else {
                                                                                            dashMode = 1;
                                                                                        }
                                                                                        selectedCar = 0;
                                                                                        break screen;
                                                                                    }
                                                                                    if ((gameVars[30] & 1) == 0) {
                                                                                        dashMode = 0;
                                                                                    } else {
                                                                                        dashMode = 1;
                                                                                    }
                                                                                    selectedCar = 1;
                                                                                    break screen;
                                                                                case 2:
                                                                                    if (carTypes[1] < stepCount - 1) {
                                                                                        gameVars[8] = 1;
                                                                                        gameVars[9] = 0;
                                                                                        playSound(1, 1, 1);
                                                                                        break screen;
                                                                                    }
                                                                                    gameVars[8] = 1;
                                                                                    gameVars[9] = 0;
                                                                                    playSound(1, 1, 1);
                                                                                    break screen;
                                                                                default:
                                                                                    break screen;
                                                                            }
                                                                        }
                                                                        switch (gameVars[14]) {
                                                                            case 0:
                                                                                if (carTypes[0] > 0) {
                                                                                    gameVars[12] = -1;
                                                                                    gameVars[13] = 0;
                                                                                    playSound(1, 1, 1);
                                                                                    break screen;
                                                                                }
                                                                                if (stepCount - 1 != 0) {
                                                                                    playSound(1, 1, 1);
                                                                                    gameVars[12] = -1;
                                                                                    gameVars[13] = 0;
                                                                                }
                                                                                break screen;
                                                                            case 1:
                                                                                if (gameVars[30] > 0) {
                                                                                    gameVars[30]--;
                                                                                    playSound(1, 1, 1);
                                                                                } else {
                                                                                    gameVars[30] = (stepHalf << 1) - 1;
                                                                                    playSound(1, 1, 1);
                                                                                }
                                                                                if (gameVars[30] < 2) {
                                                                                    if ((gameVars[30] & 1) == 0) {
                                                                                        dashMode = 0;
                                                                                    } else {
                                                                                        dashMode = 1;
                                                                                    }
                                                                                    selectedCar = 0;
                                                                                    break screen;
                                                                                }
                                                                                if ((gameVars[30] & 1) == 0) {
                                                                                    dashMode = 0;
                                                                                } else {
                                                                                    dashMode = 1;
                                                                                }
                                                                                selectedCar = 1;
                                                                                break screen;
                                                                            case 2:
                                                                                if (carTypes[1] > -1) {
                                                                                    gameVars[8] = -1;
                                                                                    gameVars[9] = 0;
                                                                                    playSound(1, 1, 1);
                                                                                    break screen;
                                                                                }
                                                                                gameVars[8] = -1;
                                                                                gameVars[9] = 0;
                                                                                playSound(1, 1, 1);
                                                                                break screen;
                                                                            default:
                                                                                break screen;
                                                                        }
                                                                    }
                                                                    if ((keyState & 0x10000) == 0 && (keyState & 0x10) == 0) {
                                                                        if ((keyState & 0x40000) == 0 && (keyState & 0x40) == 0) {
                                                                            if ((keyState & 0x100000) == 0 && (keyState & 0x20) == 0) {
                                                                                if ((keyState & 0x200000) != 0) {
                                                                                    gameState = 10;
                                                                                    setStoreNames("", "");
                                                                                    setSlide(2, 20);
                                                                                    gameVars[2] = 1;
                                                                                }
                                                                            } else {
                                                                                gameVars[2] = 0;
                                                                                gameState = 10;
                                                                                setStoreNames("", "");
                                                                                setSlide(2, 20);
                                                                            }
                                                                        } else if (laneIndex < laneCount - 1) {
                                                                            gameVars[8] = 1;
                                                                            gameVars[9] = 0;
                                                                            playSound(1, 1, 1);
                                                                        } else if (laneCount - 1 != 0) {
                                                                            gameVars[8] = 1;
                                                                            gameVars[9] = 0;
                                                                            playSound(1, 1, 1);
                                                                        }
                                                                    } else if (laneIndex > 0) {
                                                                        gameVars[8] = -1;
                                                                        gameVars[9] = 0;
                                                                        playSound(1, 1, 1);
                                                                    } else if (laneCount - 1 != 0) {
                                                                        gameVars[8] = -1;
                                                                        gameVars[9] = 0;
                                                                        playSound(1, 1, 1);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        break screen;
                                                    case 10:
                                                        if ((scrollState & 0x80) != 0) {
                                                            stopAllChannels();
                                                            if (gameVars[2] == 0) {
                                                                // gameVars[2] 0 means confirmed and leads to the
                                                                // race page 4; 1 means back and leads to page 2.
                                                                fadeStep = 4;
                                                            } else {
                                                                fadeStep = 2;
                                                            }
                                                        }
                                                        break screen;
                                                    case 255:
                                                        pause(10);
                                                        laneIndex = 0;
                                                        // gearChoice carries the lane to preselect after a
                                                        // lane win. It is used here once and then reset to
                                                        // -1.
                                                        if (gearChoice != -1) {
                                                            laneIndex = gearChoice;
                                                        }
                                                        gearChoice = -1;
                                                        if (mode2 == 0) {
                                                            carTypes[0] = 0;
                                                            carTypes[1] = (byte) (laneIndex + 1);
                                                            selectedCar = (byte) (gearMask >> laneIndex & 1);
                                                        } else {
                                                            carTypes[0] = 0;
                                                            carTypes[1] = -1;
                                                            // stepCount is maxLevels capped at 7. stepHalf
                                                            // becomes 2 from 5 cars up, which adds variants 2
                                                            // and 3.
                                                            stepHalf = 1;
                                                            stepCount = (byte) maxLevels;
                                                            if (stepCount >= 7) {
                                                                stepCount = 7;
                                                            }
                                                            if (stepCount >= 5) {
                                                                stepHalf++;
                                                            }
                                                            selectedCar = -1;
                                                        }
                                                        loadImage(0, 4, 9 + carTypes[0]);
                                                        loadImage(0, 5, 17 + (carTypes[0] << 1));
                                                        if (carTypes[1] != -1) {
                                                            loadImage(0, 6, 9 + carTypes[1]);
                                                            loadImage(0, 7, 17 + (carTypes[1] << 1));
                                                        }
                                                        gameVars[2] = 0;
                                                        gameVars[3] = 0;
                                                        gameVars[4] = 0;
                                                        gameVars[5] = 65536;
                                                        gameVars[6] = 8000;
                                                        gameVars[7] = 0;
                                                        gameVars[8] = 0;
                                                        gameVars[9] = 0;
                                                        gameVars[10] = screenWidth >> 1;
                                                        gameVars[30] = 0;
                                                        dashMode = 0;
                                                        if (mode2 != 0) {
                                                            gameVars[7] = 65536;
                                                            gameVars[14] = 0;
                                                            gameVars[11] = screenWidth;
                                                            gameVars[12] = 1;
                                                            gameVars[13] = 1;
                                                            startText(labels2[13], 0, 0, centerX, 2, 0, 240, 0);
                                                        }
                                                        gameState = 0;
                                                        setSlide(1, 20);
                                                        playSound(0, 2, -1);
                                                        if (mode2 == 0) {
                                                            setStoreNames(labels2[4], "");
                                                        }
                                                        gameVars[31] = 0;
                                                        break screen;
                                                    default:
                                                        break screen;
                                                }
                                            case 4: {
                                                // In the countdown and the race, the 0x200000 bit
                                                // opens the pause menu. Unless busy is set, channels
                                                // 1..3 are stopped. soundPending then marks that the
                                                // sound in cooldown2 must restart on the first tick
                                                // back with no menu open.
                                                if (gameState == 0 || gameState == 1) {
                                                    if ((keyState & 0x200000) != 0 && autoMode == 0) {
                                                        cooldown = 1;
                                                        openMenu(0);
                                                        if (busy == 0) {
                                                            for (int channel = 1; channel < 4; channel++) {
                                                                stopChannel(channel);
                                                            }
                                                            soundPending = 1;
                                                        }
                                                        break screen;
                                                    }
                                                    if (soundPending != 0) {
                                                        if (cooldown2 != -1) {
                                                            // cooldown2 packs the sound to restart: the first
                                                            // playSound argument in the low byte and the second
                                                            // in the high byte. 2050 is 0x802, which replays
                                                            // playSound(2, 8, -1), and 1794 is 0x702 for
                                                            // playSound(2, 7, -1). -1 means there is nothing to
                                                            // restart, and race setup starts it there.
                                                            playSound(cooldown2 & 0xff, cooldown2 >> 8, -1);
                                                        }
                                                        soundPending = 0;
                                                    }
                                                }
                                                if (gameState != 255) {
                                                    // advance the effect animations
                                                    for (int slot = 0; slot < animStage.length; slot++) {
                                                        if (animStage[slot] != 0) {
                                                            switch (animType[slot]) {
                                                                case 0:
                                                                    // Type 0: stage 2 lasts 2 ticks and stage 3 lasts 6
                                                                    // ticks, because each timer is tested before it
                                                                    // increments. animStage 0 then frees the slot.
                                                                    switch (animStage[slot]) {
                                                                        case 1:
                                                                            animValue[slot] = 125269879;
                                                                            animTimer[slot] = 0;
                                                                            animStage[slot]++;
                                                                            continue;
                                                                        case 2:
                                                                            if (animTimer[slot]++ > 0) {
                                                                                animValue[slot] = 53687091;
                                                                                animTimer[slot] = 0;
                                                                                animStage[slot]++;
                                                                            }
                                                                            continue;
                                                                        case 3:
                                                                            if (animTimer[slot]++ > 4) {
                                                                                animValue[slot] = 0;
                                                                                animStage[slot] = 0;
                                                                            }
                                                                            continue;
                                                                        default:
                                                                            continue;
                                                                    }
                                                                case 1:
                                                                    if (animStage[slot] != 3) {
                                                                        // Types 1, 2 and 4 jitter each part. animPacked
                                                                        // keeps a width above bit 8 and a height in the low
                                                                        // byte, and for type 4 the width is bits 8..15 only.
                                                                        // Each offset is half the range minus
                                                                        // randomInt(range). For example 0x303 (771) gives
                                                                        // width 3 and height 3. animOffX and animOffY hold 6
                                                                        // entries per slot, so a frame used by these types
                                                                        // may have at most 6 parts.
                                                                        for (int part = 0; part < animFrames[animTrack[slot]].length; part++) {
                                                                            animOffX[slot][part] = (animPacked[slot] >> 8 >> 1)
                                                                                    - randomInt(animPacked[slot] >> 8);
                                                                            animOffY[slot][part] = ((animPacked[slot] & 0xff) >> 1)
                                                                                    - randomInt(animPacked[slot] & 0xff);
                                                                        }
                                                                    }
                                                                    switch (animStage[slot]) {
                                                                        case 1:
                                                                            animValue[slot] = 71582788;
                                                                            animTimer[slot] = 0;
                                                                            animStage[slot]++;
                                                                            continue;
                                                                        case 2:
                                                                            if (animTimer[slot]++ > 0) {
                                                                                animValue[slot] = 53687091;
                                                                                animTimer[slot] = 0;
                                                                                animStage[slot]++;
                                                                                // On entering stage 3, type 1 zeroes the offsets, so
                                                                                // the parts hold still for the last 6 ticks.
                                                                                for (int part = 0; part < 6; part++) {
                                                                                    animOffX[slot][part] = 0;
                                                                                    animOffY[slot][part] = 0;
                                                                                }
                                                                            }
                                                                            continue;
                                                                        case 3:
                                                                            if (animTimer[slot]++ > 4) {
                                                                                animValue[slot] = 0;
                                                                                animStage[slot] = 0;
                                                                            }
                                                                            continue;
                                                                        default:
                                                                            continue;
                                                                    }
                                                                case 2:
                                                                    // Type 2 has no stages. It re-jitters every tick and
                                                                    // never clears its own animStage.
                                                                    animValue[slot] = 53687091;
                                                                    for (int part = 0; part < animFrames[animTrack[slot]].length; part++) {
                                                                        animOffX[slot][part] = (animPacked[slot] >> 8 >> 1)
                                                                                - randomInt(animPacked[slot] >> 8);
                                                                        animOffY[slot][part] = ((animPacked[slot] & 0xff) >> 1)
                                                                                - randomInt(animPacked[slot] & 0xff);
                                                                    }
                                                                    break;
                                                                case 3:
                                                                    switch (animStage[slot]) {
                                                                        case 1:
                                                                            animPacked[slot] = 0;
                                                                            animValue[slot] = 0;
                                                                            animTimer[slot] = 0;
                                                                            animStage[slot]++;
                                                                            animValue[slot] = 6;
                                                                            continue;
                                                                        case 2:
                                                                            if (animPacked[slot] == 0) {
                                                                                animValue[slot] = 3;
                                                                            } else {
                                                                                // Types 3 and 5 light one part per tick by setting a
                                                                                // 4-bit field at bit 4 * part. Three parts of type 3
                                                                                // give 0x333 (819). Part 0 replaces the value set in
                                                                                // stage 1 with a plain 3 (type 5: 2). After the last
                                                                                // part the slot holds for 6 ticks and then frees
                                                                                // itself.
                                                                                animValue[slot] |= 3 << (animPacked[slot] << 2);
                                                                            }
                                                                            animPacked[slot]++;
                                                                            if (animPacked[slot] >= animFrames[animTrack[slot]].length) {
                                                                                animPacked[slot] = 0;
                                                                                animTimer[slot] = 0;
                                                                                animStage[slot]++;
                                                                            }
                                                                            continue;
                                                                        case 3:
                                                                            if (animTimer[slot]++ > 4) {
                                                                                animValue[slot] = 0;
                                                                                animStage[slot] = 0;
                                                                            }
                                                                            continue;
                                                                        default:
                                                                            continue;
                                                                    }
                                                                case 4:
                                                                    for (int part = 0; part < animFrames[animTrack[slot]].length; part++) {
                                                                        animOffX[slot][part] = ((animPacked[slot] >> 8 & 0xff) >> 1)
                                                                                - randomInt(animPacked[slot] >> 8 & 0xff);
                                                                        animOffY[slot][part] = ((animPacked[slot] & 0xff) >> 1)
                                                                                - randomInt(animPacked[slot] & 0xff);
                                                                    }
                                                                    switch (animStage[slot]) {
                                                                        case 1:
                                                                            animValue[slot] = 0;
                                                                            animTimer[slot] = 0;
                                                                            animPhase[slot] = 0;
                                                                            animStage[slot]++;
                                                                            animValue[slot] = 0;
                                                                            animValue[slot] = 4;
                                                                            continue;
                                                                        case 2:
                                                                            // Type 4 lights one part every (animPacked >> 16) +
                                                                            // 1 ticks, since the timer is compared before it
                                                                            // increments. For example 66050 (0x10202) lights a
                                                                            // part every 2 ticks with a 2 by 2 jitter. Type 4
                                                                            // has no stage 3 case, so after its last part it
                                                                            // stays active and keeps jittering. It does not
                                                                            // clear itself.
                                                                            if (animTimer[slot]++ >= animPacked[slot] >> 16) {
                                                                                animTimer[slot] = 0;
                                                                                if (animPhase[slot] == 0) {
                                                                                    animValue[slot] = 3;
                                                                                } else {
                                                                                    animValue[slot] |= 3 << (animPhase[slot] << 2);
                                                                                }
                                                                                animPhase[slot]++;
                                                                                if (animPhase[slot] >= animFrames[animTrack[slot]].length) {
                                                                                    animStage[slot]++;
                                                                                }
                                                                            }
                                                                            continue;
                                                                        default:
                                                                            continue;
                                                                    }
                                                                case 5:
                                                                    switch (animStage[slot]) {
                                                                        case 1:
                                                                            animPacked[slot] = 0;
                                                                            animValue[slot] = 0;
                                                                            animTimer[slot] = 0;
                                                                            animStage[slot]++;
                                                                            animValue[slot] = 3;
                                                                            continue;
                                                                        case 2:
                                                                            if (animPacked[slot] == 0) {
                                                                                animValue[slot] = 2;
                                                                            } else {
                                                                                animValue[slot] |= 2 << (animPacked[slot] << 2);
                                                                            }
                                                                            animPacked[slot]++;
                                                                            if (animPacked[slot] >= animFrames[animTrack[slot]].length) {
                                                                                animPacked[slot] = 0;
                                                                                animTimer[slot] = 0;
                                                                                animStage[slot]++;
                                                                            }
                                                                            continue;
                                                                        case 3:
                                                                            if (animTimer[slot]++ > 4) {
                                                                                animValue[slot] = 0;
                                                                                animStage[slot] = 0;
                                                                            }
                                                                            continue;
                                                                        default:
                                                                            continue;
                                                                    }
                                                                case 6:
                                                                    switch (animStage[slot]) {
                                                                        case 1:
                                                                            animTimer[slot] = 0;
                                                                            animStage[slot]++;
                                                                            continue;
                                                                        case 2:
                                                                            // Type 6 holds for 16 ticks (the timer is tested
                                                                            // before the increment against 14) and then frees
                                                                            // the slot.
                                                                            if (animTimer[slot]++ > 14) {
                                                                                animValue[slot] = 0;
                                                                                animStage[slot] = 0;
                                                                            }
                                                                            continue;
                                                                        default:
                                                                            continue;
                                                                    }
                                                                default:
                                                                    break;
                                                            }
                                                        }
                                                    }
                                                }
                                                switch (gameState) {
                                                    case 0: {
                                                        // start countdown
                                                        gameVars[10] = (int) (gameVars[10] + (clock - frameStamp));
                                                        // Every 1300 ms of clock, gameVars[11] steps and a
                                                        // beep plays. The race starts on the third step,
                                                        // 3900 ms after the countdown begins. frameStamp
                                                        // follows clock every tick, so the first race delta
                                                        // is small.
                                                        if (gameVars[10] > 1300) {
                                                            gameVars[10] = 0;
                                                            gameVars[11]++;
                                                            if (gameVars[11] == 3) {
                                                                frameStamp = clock;
                                                                playSound(1, 14, 1);
                                                                playSound(0, 2, -1);
                                                                crashCount[0] = 0;
                                                                crashCount[1] = 0;
                                                                resetSlot(0);
                                                                // perspective is 16.16, so 30 * perspective >> 16 is
                                                                // 30 pixels scaled. At perspective 32768 it is 15.
                                                                carX = playerCarViews[0].first - (30 * perspective >> 16);
                                                                carY = playerCarViews[0].second - (30 * perspective >> 16);
                                                                allocSlot(-1, 42, 6, carX, carY, 0, 0, 0);
                                                                if (carTypes[0] == 2 || carTypes[0] == 4) {
                                                                    allocSlot(4, 44, 6, carX, carY + (20 * perspective >> 16), 0, 0, 0);
                                                                }
                                                                setSlotBounds(0, 40000, 160000, 61000, -1);
                                                                setSlotBounds(1, 40000, 160000, 61000, -1);
                                                                gameState = 1;
                                                                raceClock = 0;
                                                                break screen;
                                                            }
                                                            playSound(1, 4, 1);
                                                        }
                                                        frameStamp = clock;
                                                        break screen;
                                                    }
                                                    case 1: {
                                                        if (cooldown > 0) {
                                                            cooldown--;
                                                        }
                                                        // Until raceClock passes 2000 ms, holding either of
                                                        // the two bits that set autoFire keeps
                                                        // attackFlags[0] at 0. Otherwise setSlotBounds(0,
                                                        // ...) is applied again whenever flag 0 is clear.
                                                        // Past 2000 ms both flags are cleared once and
                                                        // gameVars[20] ends this check.
                                                        if (gameVars[20] == 0) {
                                                            if (raceClock > 2000) {
                                                                attackFlags[0] = 0;
                                                                attackFlags[1] = 0;
                                                                gameVars[20] = 1;
                                                            } else if (autoFire == 1) {
                                                                attackFlags[0] = 0;
                                                            } else if (attackFlags[0] == 0) {
                                                                setSlotBounds(0, 40000, 160000, 61000, -1);
                                                            }
                                                        }
                                                        carX = playerCarViews[0].first - (30 * perspective >> 16);
                                                        carY = playerCarViews[0].second - (30 * perspective >> 16);
                                                        if (busy != 0) {
                                                            // The ending brings both cars to rest at 64000 per
                                                            // tick, so a car at 155 (2539520) stops in 40 ticks.
                                                            // Testing >> 16 below 0 turns any negative result
                                                            // into exactly 0.
                                                            speed[0] -= 64000;
                                                            if (speed[0] >> 16 < 0) {
                                                                speed[0] = 0;
                                                            }
                                                            speed[1] -= 64000;
                                                            if (speed[1] >> 16 < 0) {
                                                                speed[1] = 0;
                                                            }
                                                            // This sequence runs once speed[0] reaches 0. busy
                                                            // 10 clears the race effects and sets a wait. busy
                                                            // 11 counts gameVars[13] down from 20 (21 ticks).
                                                            // busy 1 then counts back up from -1 and on its 18th
                                                            // tick goes to gameState 2. busy 2 goes to state 42
                                                            // when gameVars[12] is 4 and to the results (state
                                                            // 3) otherwise.
                                                            if (speed[0] == 0) {
                                                                if (busy == 10) {
                                                                    vibrate(0, 0);
                                                                    busy = 11;
                                                                    cooldown = 1;
                                                                    resetTextState();
                                                                    gameVars[12] = 2;
                                                                    stopAllChannels();
                                                                    // hintSlotB is the speed tier of the indicator held
                                                                    // in hintSlotA, and -1 means none. The slot is
                                                                    // released only when a tier is set.
                                                                    if (hintSlotB != -1) {
                                                                        resetSlot(hintSlotA);
                                                                    }
                                                                    hintSlotA = -1;
                                                                    hintSlotB = -1;
                                                                    attackFlags[0] = 0;
                                                                    attackFlags[1] = 0;
                                                                    aiCounter = 0;
                                                                    aiState = 0;
                                                                    drift = 0;
                                                                    crashCount[0] = 0;
                                                                    bonusPosition = -1;
                                                                    resetSlot(hintSlotC);
                                                                    hintSlotC = -1;
                                                                    gameVars[13] = 20;
                                                                } else if (busy == 11) {
                                                                    if (gameVars[13]-- == 0) {
                                                                        busy = 1;
                                                                    }
                                                                } else {
                                                                    switch (busy) {
                                                                        case 1:
                                                                            if (gameVars[13]++ > 15) {
                                                                                playSound(0, 15, 1);
                                                                                setStoreNames("", "");
                                                                                gameState = 2;
                                                                                gameVars[12] = 0;
                                                                                gameVars[13] = screenWidth;
                                                                                gameVars[14] = 0;
                                                                            }
                                                                            break;
                                                                        case 2:
                                                                            if (gameVars[13]++ > 15) {
                                                                                setStoreNames("", "");
                                                                                if (gameVars[12] == 4) {
                                                                                    gameState = 42;
                                                                                } else {
                                                                                    if (gameVars[12] == 3) {
                                                                                        cooldown = 1;
                                                                                    }
                                                                                    gameState = 3;
                                                                                }
                                                                                gameVars[12] = 0;
                                                                                gameVars[13] = screenWidth;
                                                                                gameVars[14] = 0;
                                                                            }
                                                                            break;
                                                                        default:
                                                                            break;
                                                                    }
                                                                }
                                                            }
                                                        } else {
                                                            autoFire = 0;
                                                            if ((frameTime & 0x100000) != 0 || (frameTime & 0x20) != 0) {
                                                                autoFire = 1;
                                                            }
                                                            if (carTypes[0] == 0 && speed[0] >> 14 > 105
                                                                    && clock - bonusTime > 2000L) {
                                                                allocSlot(5, 49, 5, 120 * perspective >> 16,
                                                                        screenHeight - bottomMargin - (32 * perspective >> 16),
                                                                        28, 32, 0);
                                                                bonusTime = clock;
                                                            }
                                                            if (hazardState != 0) {
                                                                int absCamera = absoluteValue(cameraX);
                                                                // This is (absCamera - ((second - 130) << 15)) >>
                                                                // 21, because - binds tighter than both shifts.
                                                                int level = absCamera - (playerCarViews[0].second - 130 << 15) >> 21;
                                                                if (hazardState == 3) {
                                                                    // In hazard state 3, gearLimit drops by one every
                                                                    // second tick until level reaches it. The hazard
                                                                    // then ends and pieces[0].x is set to 2621440 (40 <<
                                                                    // 16) on the car's own side. The sound saved in
                                                                    // cooldown2 restarts as playSound(2, 8, -1).
                                                                    if (counterK++ > 0) {
                                                                        counterK = 0;
                                                                        gearLimit--;
                                                                    }
                                                                    if (level >= gearLimit) {
                                                                        hazardState = 0;
                                                                        attackFlags[0] = 0;
                                                                        stopChannel(2);
                                                                        playSound(2, 8, -1);
                                                                        cooldown2 = 2050;
                                                                        resetAllSlots();
                                                                        allocSlot(-1, 48, 1, carX,
                                                                                carY - (10 * perspective >> 16), 28, 32, 771);
                                                                        if (pieces[0].x < 0) {
                                                                            pieces[0].x = -2621440;
                                                                        } else {
                                                                            pieces[0].x = 2621440;
                                                                        }
                                                                    }
                                                                } else {
                                                                    // Other nonzero hazard states prepare state 3. Slide
                                                                    // state is cleared. gearLimit comes from
                                                                    // bonusPosition when that is set; otherwise it is
                                                                    // level + 1 + a tenth of |cameraX| in whole units.
                                                                    // It is capped at 6. Speed falls 48000 per tick but
                                                                    // not below impulse.
                                                                    aiCounter = 0;
                                                                    aiState = 0;
                                                                    drift = 0;
                                                                    crashCount[0] = 0;
                                                                    if (bonusPosition != -1) {
                                                                        gearLimit = bonusPosition;
                                                                    } else {
                                                                        gearLimit = level + 1 + (absCamera >> 16) / 10;
                                                                    }
                                                                    if (gearLimit > 6) {
                                                                        gearLimit = 6;
                                                                    }
                                                                    speed[0] -= 48000;
                                                                    if (speed[0] < impulse) {
                                                                        speed[0] = impulse;
                                                                    }
                                                                    counterK = 0;
                                                                }
                                                            } else if (aiState != 0) {
                                                                if (aiState == 2) {
                                                                    // During recovery (aiState 2), once racerPos[0] is
                                                                    // more than 5 units (>> 14) past lastSwerveTime,
                                                                    // aiCounter drops by one on every tick. When it goes
                                                                    // below 0 the slide is over. Its effects are
                                                                    // cleared, a finishing effect is placed at the car
                                                                    // and the sound in cooldown2 restarts.
                                                                    if (racerPos[0] - lastSwerveTime >> 14 > 5L) {
                                                                        aiCounter--;
                                                                        if (aiCounter < 0) {
                                                                            attackFlags[0] = 0;
                                                                            aiCounter = 0;
                                                                            aiState = 0;
                                                                            drift = 0;
                                                                            crashCount[0] = 0;
                                                                            bonusPosition = -1;
                                                                            resetSlot(hintSlotC);
                                                                            hintSlotC = -1;
                                                                            allocSlot(-1, 48, 1, carX,
                                                                                    carY - (10 * perspective >> 16), 28, 32, 771);
                                                                            stopChannel(2);
                                                                            if (busy == 0) {
                                                                                playSound(2, 8, -1);
                                                                                cooldown2 = 2050;
                                                                            }
                                                                            setSlotBounds(0, 40000, 160000, 61000, 400);
                                                                        }
                                                                    }
                                                                } else {
                                                                    int release = 0;
                                                                    // Pressing the direction opposite to the one held
                                                                    // when the slide began switches to counter-steer
                                                                    // (aiState 10). While that key stays held, aiCounter
                                                                    // drops by one every third tick, down to 1, and
                                                                    // recovery (aiState 2) then begins. Below speed 50,
                                                                    // recovery starts at once whatever is pressed.
                                                                    if ((frameTime & 0x10000) == 0 && (frameTime & 0x10) == 0) {
                                                                        if (((frameTime & 0x40000) != 0 || (frameTime & 0x40) != 0)
                                                                                && bonusKind != 0) {
                                                                            aiState = 10;
                                                                            release = 1;
                                                                        }
                                                                    } else if (bonusKind == 0) {
                                                                        aiState = 10;
                                                                        release = 1;
                                                                    }
                                                                    if (speed[0] >> 14 < 50) {
                                                                        aiState = 2;
                                                                    }
                                                                    if (aiState == 10) {
                                                                        if (aiTick++ > 1) {
                                                                            aiTick = 0;
                                                                            aiCounter -= release;
                                                                            if (aiCounter <= 1) {
                                                                                aiCounter = 1;
                                                                                aiState = 2;
                                                                            }
                                                                        }
                                                                    } else if (racerPos[0] - lastSwerveTime >> 14 > 10L) {
                                                                        if (aiState == 3) {
                                                                            aiState = 4;
                                                                        } else {
                                                                            aiCounter++;
                                                                            if (aiCounter >= aiLimit) {
                                                                                aiCounter = (byte) (aiLimit - 1);
                                                                            }
                                                                            lastSwerveTime = racerPos[0];
                                                                        }
                                                                    }
                                                                    // lateralVel is |cameraX| in whole units times
                                                                    // 95536, about 1.46 in 16.16, signed like hitCount.
                                                                    // When cameraX lies on the side given by bonusKind,
                                                                    // an extra term against cameraX is applied as well.
                                                                    lateralVel = absoluteValue(cameraX >> 16) * 95536;
                                                                    if (hitCount >> 16 < 0) {
                                                                        lateralVel = -lateralVel;
                                                                    }
                                                                    pieces[0].x += (lateralVel >> 16) * speed[0] >> 8;
                                                                    if (cameraX < 0 && bonusKind == 0 || cameraX > 0 && bonusKind != 0) {
                                                                        pieces[0].x -= (cameraX >> 18) * speed[0] >> 8;
                                                                    }
                                                                }
                                                                hitTimers[0] ^= 1;
                                                                // Every slide tick costs dataBuffer[32] * 1000 of
                                                                // speed. Below 10 (163840 is 10 << 14) the car is
                                                                // set back to exactly 10 and the slide is ended. Its
                                                                // sound restarts only while busy is 0.
                                                                speed[0] -= (dataBuffer[32] & 0xff) * 1000;
                                                                if (speed[0] >> 14 < 10) {
                                                                    speed[0] = 163840;
                                                                    aiCounter = 0;
                                                                    aiState = 0;
                                                                    attackFlags[0] = 0;
                                                                    drift = 0;
                                                                    crashCount[0] = 0;
                                                                    bonusPosition = -1;
                                                                    resetSlot(hintSlotC);
                                                                    hintSlotC = -1;
                                                                    stopChannel(2);
                                                                    if (busy == 0) {
                                                                        playSound(2, 8, -1);
                                                                        cooldown2 = 2050;
                                                                    }
                                                                    setSlotBounds(0, 40000, 80000, 61000, 400);
                                                                }
                                                            } else if (aiMode[0] == 0) {
                                                                // steering limit shrinks with speed
                                                                int limit = 120 - ((speed[0] >> 16) * dragTable[0] >> 16);
                                                                int minLimit = 7 + absoluteValue((cameraX >> 16) * 41152 >> 16);
                                                                if (limit < minLimit) {
                                                                    limit = minLimit;
                                                                }
                                                                if ((frameTime & 0x10000) == 0 && (frameTime & 0x10) == 0) {
                                                                    if ((frameTime & 0x40000) == 0 && (frameTime & 0x40) == 0) {
                                                                        if (hitCount != 0) {
                                                                            if (hitCount < 0) {
                                                                                // Once no key is held, hitCount moves toward 0 by
                                                                                // one eighth of comboCount per tick. comboCount is
                                                                                // its size when the player last steered, so the
                                                                                // steer is back near 0 in about 8 ticks.
                                                                                hitCount += comboCount >> 3;
                                                                                if (hitCount >> 16 > 0) {
                                                                                    hitCount = 0;
                                                                                }
                                                                            } else {
                                                                                hitCount -= comboCount >> 3;
                                                                                if (hitCount >> 16 < 0) {
                                                                                    hitCount = 0;
                                                                                }
                                                                            }
                                                                        }
                                                                    } else {
                                                                        // Switching direction starts from 0 rather than from
                                                                        // the opposite value. Each held tick then adds
                                                                        // 420000, about 6.4 whole units, until the limit.
                                                                        // comboCount records the size reached so the release
                                                                        // can shrink it evenly.
                                                                        if (lastHit != 2) {
                                                                            hitCount = 0;
                                                                        }
                                                                        lastHit = 2;
                                                                        hitCount += 420000;
                                                                        if (hitCount >> 16 > limit) {
                                                                            hitCount = limit << 16;
                                                                        }
                                                                        comboCount = absoluteValue(hitCount);
                                                                        steerSide = 1;
                                                                    }
                                                                } else {
                                                                    if (lastHit != 1) {
                                                                        hitCount = 0;
                                                                    }
                                                                    lastHit = 1;
                                                                    hitCount -= 420000;
                                                                    if (hitCount >> 16 < -limit) {
                                                                        hitCount = -limit << 16;
                                                                    }
                                                                    comboCount = absoluteValue(hitCount);
                                                                    steerSide = 0;
                                                                }
                                                                int steer = hitCount;
                                                                if (challengeType == 1 && mode2 == 2) {
                                                                    // Steering is halved in challenge 1 of mode2 2.
                                                                    steer = steer << 7 >> 8;
                                                                }
                                                                // This is ((steer >> 16) * speed[0]) >> 8. A steer
                                                                // of 10 units at speed 80 moves x by 10 * 1310720 >>
                                                                // 8 = 51200 in one tick.
                                                                pieces[0].x += (steer >> 16) * speed[0] >> 8;
                                                                if ((frameTime & 0x100000) == 0 && (frameTime & 0x20) == 0) {
                                                                    // For cars 2 and 4, drift is set on every
                                                                    // accelerating tick while the brake effect in
                                                                    // eventId still runs, and lastBoostTime follows
                                                                    // clock meanwhile. The boost therefore fires 400 ms
                                                                    // after that effect has ended, and only while effect
                                                                    // slot 4 is free. Above speed 60 it uses effect 45,
                                                                    // above 10 effect 44.
                                                                    if ((carTypes[0] == 2 || carTypes[0] == 4) && drift != 0
                                                                            && animStage[4] == 0 && clock - lastBoostTime > 400L) {
                                                                        if (speed[0] >> 14 > 60) {
                                                                            allocSlot(4, 45, 6, carX, carY + (20 * perspective >> 16), 0, 0, 0);
                                                                        } else if (speed[0] >> 14 > 10) {
                                                                            allocSlot(4, 44, 6, carX, carY + (20 * perspective >> 16), 0, 0, 0);
                                                                        }
                                                                        drift = 0;
                                                                    }
                                                                    if (eventId != -1) {
                                                                        if (animStage[eventId] == 0) {
                                                                            eventId = -1;
                                                                        }
                                                                        drift = 1;
                                                                        lastBoostTime = clock;
                                                                    }
                                                                    crashCount[0] = 0;
                                                                    // ratio is the unused share of top speed in 16.16
                                                                    // fixed point, floored at 12000 (about 0.18), so
                                                                    // acceleration fades near the top. The - is applied
                                                                    // before << 16. Example with top 155 and accel 24:
                                                                    // from rest, ratio is 65536 and each tick adds
                                                                    // 24000. At speed 150, ratio is (5 << 16) / 155 =
                                                                    // 2114, which the floor raises to 12000, adding (24
                                                                    // * 12000 >> 16) * 1000 = 4000.
                                                                    int ratio = (maxSpeed[0] - (speed[0] >> 14) << 16) / maxSpeed[0];
                                                                    if (ratio < 12000) {
                                                                        ratio = 12000;
                                                                    }
                                                                    speed[0] += (accel[0] * ratio >> 16) * 1000;
                                                                    if (speed[0] >> 14 > maxSpeed[0]) {
                                                                        speed[0] = maxSpeed[0] << 14;
                                                                    }
                                                                    if (crashStage == 0) {
                                                                        // Indicator tiers rise with speed (above 5, 60 and
                                                                        // 120) and never step down while the car is
                                                                        // accelerating. The effect id depends on carTypes[0]
                                                                        // and dashMode. Braking resets the tier to -1.
                                                                        if (hintSlotB < 2 && speed[0] >> 14 > 120) {
                                                                            if (hintSlotB != -1) {
                                                                                resetSlot(hintSlotA);
                                                                            }
                                                                            hintSlotB = 2;
                                                                            int effect = 2;
                                                                            if (carTypes[0] == 3) {
                                                                                effect = 7;
                                                                            }
                                                                            if (carTypes[0] == 4) {
                                                                                effect = 9;
                                                                            }
                                                                            hintSlotA = allocSlot(-1, effect, 4, -1,
                                                                                    (screenHeight >> 1) - (10 * perspective >> 16), 34, 29, 66050);
                                                                        } else if (hintSlotB < 1 && speed[0] >> 14 > 60) {
                                                                            if (hintSlotB != -1) {
                                                                                resetSlot(hintSlotA);
                                                                            }
                                                                            hintSlotB = 1;
                                                                            int effect = 1;
                                                                            if (carTypes[0] == 3) {
                                                                                effect = 6;
                                                                            }
                                                                            if (carTypes[0] == 4) {
                                                                                effect = 8;
                                                                            }
                                                                            hintSlotA = allocSlot(-1, effect, 4, -1,
                                                                                    (screenHeight >> 1) - (10 * perspective >> 16), 34, 29, 66050);
                                                                        } else if (hintSlotB < 0 && speed[0] >> 14 > 5) {
                                                                            hintSlotB = 0;
                                                                            int effect = 0;
                                                                            if (carTypes[0] == 0) {
                                                                                effect = 10;
                                                                            }
                                                                            if (dashMode != 0) {
                                                                                effect = 11;
                                                                            }
                                                                            hintSlotA = allocSlot(-1, effect, 4, -1,
                                                                                    (screenHeight >> 1) - (10 * perspective >> 16), 34, 29, 66050);
                                                                        }
                                                                    }
                                                                } else {
                                                                    // braking
                                                                    if (crashCount[0] == 0) {
                                                                        bumpTime = clock;
                                                                        // brakeRate is taken once, when braking starts: the
                                                                        // missing speed times 4 divided by the top speed.
                                                                        // Example with top 155 and speed 100: (2539520 -
                                                                        // 1638400) << 2 / 155 = 23254. Faster cars that are
                                                                        // further below their top wait longer before they
                                                                        // can slide.
                                                                        brakeRate = ((maxSpeed[0] << 14) - speed[0] << 2) / maxSpeed[0];
                                                                    }
                                                                    crashCount[0] = 1;
                                                                    // Braking costs 48000 per tick, or half that in
                                                                    // challenge 3 of mode2 2.
                                                                    if (challengeType == 3 && mode2 == 2) {
                                                                        speed[0] -= 24000;
                                                                    } else {
                                                                        speed[0] -= 48000;
                                                                    }
                                                                    if (speed[0] >> 16 < 0) {
                                                                        speed[0] = 0;
                                                                    }
                                                                    if (hintSlotB != -1) {
                                                                        resetSlot(hintSlotA);
                                                                    }
                                                                    hintSlotB = -1;
                                                                    hintSlotA = -1;
                                                                    // One brake effect runs at a time. Its tier comes
                                                                    // from the speed when it starts (above 30, 60 or
                                                                    // 120), and faster tiers get wider setSlotBounds
                                                                    // values.
                                                                    if (eventId == -1) {
                                                                        if (speed[0] >> 14 > 120) {
                                                                            eventId = allocSlot(5, 14, 0, carX, carY, 28, 32, 0);
                                                                            setSlotBounds(0, 40000, 190000, 91000, 600);
                                                                        } else if (speed[0] >> 14 > 60) {
                                                                            eventId = allocSlot(5, 13, 1, carX, carY, 28, 32, 257);
                                                                            setSlotBounds(0, 40000, 160000, 61000, 400);
                                                                        } else if (speed[0] >> 14 > 30) {
                                                                            eventId = allocSlot(5, 12, 1, carX, carY, 28, 32, 257);
                                                                            setSlotBounds(0, 40000, 120000, 61000, 200);
                                                                        }
                                                                    }
                                                                }
                                                                // A slide starts under four conditions: the car is
                                                                // braking while steering at least a third of its
                                                                // grip, it is not already sliding, it has braked for
                                                                // more than brakeRate * grip * 10 >> 16 ms, and its
                                                                // speed is above 55. With grip 30, the steer must be
                                                                // 10 or more. Braking from speed 100 with top 155
                                                                // and grip 30, the wait is 23254 * 300 >> 16 = 106
                                                                // ms.
                                                                if (crashCount[0] != 0 && aiState == 0
                                                                        && absoluteValue(hitCount >> 16) >= gripTable[0] / 3
                                                                        && clock - bumpTime > brakeRate * gripTable[0] * 10 >> 16
                                                                        && speed[0] >> 14 > 55) {
                                                                    // start a slide
                                                                    aiState = 1;
                                                                    aiCounter = 0;
                                                                    crashCount[0] = 0;
                                                                    // aiLimit caps the slide strength. At speed 120,
                                                                    // speed >> 16 is 30, so aiLimit is 5 and aiCounter
                                                                    // stops at 4.
                                                                    aiLimit = (byte) ((speed[0] >> 16) / 6);
                                                                    lateralVel = absoluteValue(cameraX >> 16) * 95536;
                                                                    lastSwerveTime = racerPos[0];
                                                                    bonusKind = 1;
                                                                    // bonusKind records the slide side. It is 1 when the
                                                                    // last steer used bits 0x10000/0x10 (steerSide 0),
                                                                    // and 0 for the other side, in which case lateralVel
                                                                    // is negated. The counter-steer test above checks
                                                                    // bonusKind to find the opposite key.
                                                                    if (steerSide != 0) {
                                                                        bonusKind = 0;
                                                                        lateralVel = -lateralVel;
                                                                    }
                                                                    stopChannel(2);
                                                                    if (busy == 0) {
                                                                        playSound(2, 7, -1);
                                                                        cooldown2 = 1794;
                                                                    }
                                                                    if (hintSlotB != -1) {
                                                                        resetSlot(hintSlotA);
                                                                    }
                                                                    hintSlotB = -1;
                                                                    hintSlotA = -1;
                                                                    drift = 0;
                                                                    // The slide effect replaces the brake effect, with
                                                                    // its tier from speed (above 130, 90 or 5). In some
                                                                    // cases a one-shot effect is placed at the car
                                                                    // instead, and hintSlotC stays -1.
                                                                    if (speed[0] >> 14 > 130) {
                                                                        resetSlot(eventId);
                                                                        eventId = -1;
                                                                        if (dashMode != 0) {
                                                                            hintSlotC = allocSlot(-1, 26, 4, -1,
                                                                                    (screenHeight >> 1) - (10 * perspective >> 16), 34, 29, 66050);
                                                                            setSlotBounds(0, 40000, 160000, 61000, -1);
                                                                        } else {
                                                                            hintSlotC = allocSlot(-1, 18, 4, -1,
                                                                                    (screenHeight >> 1) - (10 * perspective >> 16), 34, 29, 66050);
                                                                            setSlotBounds(0, 40000, 160000, 61000, -1);
                                                                        }
                                                                    } else if (speed[0] >> 14 > 90) {
                                                                        resetSlot(eventId);
                                                                        eventId = -1;
                                                                        if (dashMode != 0) {
                                                                            hintSlotC = allocSlot(-1, 25, 4, -1,
                                                                                    (screenHeight >> 1) - (10 * perspective >> 16), 34, 29, 66050);
                                                                            setSlotBounds(0, 40000, 160000, 61000, -1);
                                                                        } else if (carTypes[0] == 0) {
                                                                            allocSlot(-1, 23, 1, carX, carY, 28, 32, 257);
                                                                            setSlotBounds(0, 40000, 160000, 61000, -1);
                                                                        } else {
                                                                            hintSlotC = allocSlot(-1, 17, 4, -1,
                                                                                    (screenHeight >> 1) - (10 * perspective >> 16), 34, 29, 66050);
                                                                            setSlotBounds(0, 40000, 160000, 61000, -1);
                                                                        }
                                                                    } else if (speed[0] >> 14 > 5) {
                                                                        resetSlot(eventId);
                                                                        eventId = -1;
                                                                        if (dashMode != 0) {
                                                                            hintSlotC = allocSlot(-1, 24, 4, -1,
                                                                                    (screenHeight >> 1) - (10 * perspective >> 16), 34, 29, 66050);
                                                                            setSlotBounds(0, 40000, 160000, 61000, -1);
                                                                        } else if (carTypes[0] == 0) {
                                                                            hintSlotC = allocSlot(-1, 22, 4, -1,
                                                                                    (screenHeight >> 1) - (10 * perspective >> 16), 34, 29, 66050);
                                                                            setSlotBounds(0, 40000, 160000, 61000, -1);
                                                                        } else {
                                                                            allocSlot(-1, 16, 1, carX, carY, 28, 32, 257);
                                                                            setSlotBounds(0, 40000, 160000, 61000, -1);
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        int delta = (int) (clock - frameStamp);
                                                        frameStamp = clock;
                                                        // A gap of more than 900 ms between race ticks
                                                        // counts as 0, for example after the pause menu.
                                                        // Time spent away is then added to neither race time
                                                        // nor fuel use.
                                                        if (delta > 900) {
                                                            delta = 0;
                                                        }
                                                        raceClock += delta;
                                                        if (challengeType == 2) {
                                                            // longest time held at top speed
                                                            if (timerRunning != 0) {
                                                                timeA += delta;
                                                            }
                                                            if (speed[0] >> 14 == maxSpeed[0]) {
                                                                if (timerRunning == 0) {
                                                                    timerRunning = 1;
                                                                    timeA = 0;
                                                                }
                                                            } else if (timerRunning != 0) {
                                                                // A streak still running when the race ends is not
                                                                // folded into bestTime here.
                                                                timerRunning = 0;
                                                                if (bestTime < timeA) {
                                                                    bestTime = timeA;
                                                                }
                                                            }
                                                        }
                                                        if (busy == 0) {
                                                            // nextScore is the race time in ms. It and the fuel
                                                            // stop counting as soon as busy is set.
                                                            nextScore += delta;
                                                            if (fuel != -1) {
                                                                fuel -= delta;
                                                                // fuel is milliseconds shifted left by 10, so each
                                                                // fuelTable unit is 1024 ms. The race ends once less
                                                                // than one unit is left, not at exactly 0, so a
                                                                // table value of 60 runs out after 61440 - 1024 =
                                                                // 60416 ms. A fuel of -1 never counts down.
                                                                if (fuel >> 10 <= 0) {
                                                                    fuel = 0;
                                                                    busy = 10;
                                                                    gameVars[13] = 0;
                                                                }
                                                            }
                                                        }
                                                        // engineThrust is 50000 per whole unit of speed >>
                                                        // 16. At speed 80 (speed >> 16 = 20) that is
                                                        // 1000000, so this tick scrolls 1000000 >> 16 = 15
                                                        // rows. The fraction below a row is dropped when
                                                        // scrollPixels is reset.
                                                        engineThrust = (speed[0] >> 16) * 50000;
                                                        if (gameVars[12] == 1 && nextScore > 1500) {
                                                            gameVars[12] = 0;
                                                        }
                                                        updateTimeline(0);
                                                        scrollPixels += engineThrust;
                                                        if (scrollPixels >> 16 > 0) {
                                                            // scroll the road strip and draw the newly exposed rows
                                                            int rows = scrollPixels >> 16;
                                                            bgOffset += scrollPixels & ~0xffff;
                                                            // bgOffset counts scrolled rows in 16.16 and wraps
                                                            // at 0x400000, every 64 rows. The source row 64 -
                                                            // (bgOffset >> 16) therefore stays in 1..64.
                                                            bgOffset &= 0x3fffff;
                                                            Graphics strip = images[19].getGraphics();
                                                            // copyArea shifts the strip down by rows and keeps
                                                            // its upper part. Anchor 20 is Graphics.TOP |
                                                            // Graphics.LEFT. The freed top rows are then
                                                            // refilled from images[18]. The 110-pixel width
                                                            // matches the width images[19] is created with.
                                                            strip.copyArea(0, 0, 110, trackBottom - rows, 0, scrollPixels >> 16, 20);
                                                            drawImageClipped(strip, images[18], 0, 0, 0, 64 - (bgOffset >> 16), 110, rows);
                                                            scrollPixels = 0;
                                                        }
                                                        updateRacers();
                                                        for (int i = 0; i < 2; i++) {
                                                            if (attackFlags[i] != 0) {
                                                                // attackScales[i] steps by effectStep from
                                                                // effectStart and wraps back at effectMax. An
                                                                // effectLimit of -1 keeps the flag on with no time
                                                                // limit.
                                                                attackScales[i] += effectStep[i];
                                                                if (attackScales[i] > effectMax[i]) {
                                                                    attackScales[i] = effectStart[i];
                                                                }
                                                                if (effectLimit[i] != -1 && (int) (clock - effectStamp[i]) > effectLimit[i]) {
                                                                    attackFlags[i] = 0;
                                                                }
                                                            }
                                                        }
                                                        if (blinkMode != 0 && blinkTimer++ > 1) {
                                                            blinkStage++;
                                                            // blinkStage cycles through 0..(blinkMode & 0xf) + 1
                                                            // and advances every third tick.
                                                            if (blinkStage > (blinkMode & 0xf) + 1) {
                                                                blinkStage = 0;
                                                            }
                                                            blinkTimer = 0;
                                                        }
                                                        break screen;
                                                    }
                                                    case 2:
                                                    case 6:
                                                        // State 2 slides its panel in 10 pixels per tick,
                                                        // while state 6 shows it at once. Input waits until
                                                        // the panel is in. Up/down flips gameVars[14].
                                                        // Confirm in state 6 with gameVars[14] set returns
                                                        // to state 5; otherwise the screen leaves through
                                                        // state 40, where gameVars[14] chooses the page.
                                                        if (gameState == 2) {
                                                            gameVars[13] -= 10;
                                                            if (gameVars[13] < 0) {
                                                                gameVars[13] = 0;
                                                            }
                                                        } else {
                                                            gameVars[13] = 0;
                                                        }
                                                        if (gameVars[13] == 0) {
                                                            if ((keyState & 0x20000) == 0 && (keyState & 0x80000) == 0
                                                                    && (keyState & 4) == 0 && (keyState & 0x100) == 0) {
                                                                if ((keyState & 0x100000) != 0 || (keyState & 0x20) != 0) {
                                                                    if (gameState == 6 && gameVars[14] != 0) {
                                                                        gameState = 5;
                                                                    } else {
                                                                        setSlide(2, 20);
                                                                        gameState = 40;
                                                                        stopChannel(0);
                                                                    }
                                                                }
                                                            } else {
                                                                gameVars[14] ^= 1;
                                                                playSound(1, 1, 1);
                                                            }
                                                        }
                                                        break screen;
                                                    case 3:
                                                        if (mode2 < 2) {
                                                            // lap-record table; 1000000 marks an empty slot
                                                            int[] times = new int[6];
                                                            for (int i = 0; i < 5; i++) {
                                                                times[i] = readInt3(saveSlotBase + (i << 2));
                                                                // A stored 0 means an empty slot. The sentinel
                                                                // 1000000 makes empty slots sort after every real
                                                                // time.
                                                                if (times[i] == 0) {
                                                                    times[i] = 1000000;
                                                                }
                                                            }
                                                            int known = 0;
                                                            // A time equal to one already listed is not added
                                                            // again, so the table keeps distinct times.
                                                            for (int i = 0; i < 5; i++) {
                                                                if (times[i] == nextScore) {
                                                                    known = 1;
                                                                    break;
                                                                }
                                                            }
                                                            if (known == 0) {
                                                                times[5] = nextScore;
                                                            } else {
                                                                times[5] = 1000000;
                                                            }
                                                            // After sorting the six values in ascending order,
                                                            // the first five are kept. A time slower than all
                                                            // five saved ones drops off, and empty slots go back
                                                            // to 0. A real time of exactly 1000000 ms would be
                                                            // written as empty.
                                                            sortAscending(times);
                                                            for (int i = 0; i < 5; i++) {
                                                                if (times[i] == 1000000) {
                                                                    times[i] = 0;
                                                                }
                                                                // Each time is written big-endian in 4 bytes. 83500
                                                                // ms becomes 00 01 46 2C.
                                                                dataBytes[saveSlotBase + (i << 2)] = (byte) (times[i] >>> 24);
                                                                dataBytes[saveSlotBase + (i << 2) + 1] = (byte) (times[i] >> 16);
                                                                dataBytes[saveSlotBase + (i << 2) + 2] = (byte) (times[i] >> 8);
                                                                dataBytes[saveSlotBase + (i << 2) + 3] = (byte) times[i];
                                                            }
                                                            if (mode2 == 0) {
                                                                // The win prize is skill * 10 + gapToLead with a
                                                                // floor of 300. Cash is written big-endian at
                                                                // 212..215.
                                                                prize = skill * 10 + gapToLead;
                                                                if (prize < 300) {
                                                                    prize = 300;
                                                                }
                                                                cash += prize;
                                                                dataBytes[212] = (byte) (cash >>> 24);
                                                                dataBytes[213] = (byte) (cash >> 16);
                                                                dataBytes[214] = (byte) (cash >> 8);
                                                                dataBytes[215] = (byte) cash;
                                                            }
                                                            // gameVars[40] ends up as the row holding this time
                                                            // (0..4), used for highlighting, or -1 when the time
                                                            // did not place.
                                                            gameVars[40] = -1;
                                                            for (int i = 0; i < 5; i++) {
                                                                if (times[i] == nextScore) {
                                                                    gameVars[40] = i;
                                                                    break;
                                                                }
                                                            }
                                                            gameVars[41] = 0;
                                                            gameVars[42] = 0;
                                                            // Record tables 0..5 belong to lanes, and 6 +
                                                            // selectedCar to the other modes, the same numbering
                                                            // the viewer on page 2 steps through.
                                                            if (mode2 == 0) {
                                                                selectRecordTable(laneIndex);
                                                            } else {
                                                                selectRecordTable(6 + selectedCar);
                                                            }
                                                            cooldown = 1;
                                                            gameState = 4;
                                                            break screen;
                                                        }
                                                        // mode2 2 keeps no time table. It rates a medal in
                                                        // gameVars[41] and slides two panels in from
                                                        // screenWidth.
                                                        gameVars[40] = screenWidth;
                                                        gameVars[42] = 0;
                                                        gameVars[43] = screenWidth;
                                                        gameVars[44] = 0;
                                                        gameVars[45] = 0;
                                                        gameVars[46] = 0;
                                                        gameVars[41] = 0;
                                                        // medal rating per challenge
                                                        switch (challengeType) {
                                                            case 0:
                                                                // Challenges 0, 3, 4 and 5 rate only a finish under
                                                                // a limit in whole seconds: 250, 240, 180 and 235.
                                                                // Challenge 0 then rates by fuel2 (90, 75 or 50 and
                                                                // up). The others rate by the seconds left under the
                                                                // limit: 225 s in challenge 3 leaves 15 and rates 2.
                                                                // Challenge 1 rates by gapToLead when bonusActive is
                                                                // set, and challenge 2 by bestTime (10, 25 or 50 s).
                                                                if (nextScore / 1000 < 250) {
                                                                    if (fuel2 >= 90) {
                                                                        gameVars[41] = 3;
                                                                    } else if (fuel2 >= 75) {
                                                                        gameVars[41] = 2;
                                                                    } else if (fuel2 >= 50) {
                                                                        gameVars[41] = 1;
                                                                    } else {
                                                                        gameVars[41] = 0;
                                                                    }
                                                                }
                                                                break;
                                                            case 1:
                                                                if (bonusActive != 0) {
                                                                    if (gapToLead >= 50) {
                                                                        gameVars[41] = 3;
                                                                    } else if (gapToLead >= 20) {
                                                                        gameVars[41] = 2;
                                                                    } else {
                                                                        gameVars[41] = 1;
                                                                    }
                                                                }
                                                                break;
                                                            case 2:
                                                                if (bestTime / 1000 >= 10) {
                                                                    if (bestTime / 1000 >= 50) {
                                                                        gameVars[41] = 3;
                                                                    } else if (bestTime / 1000 >= 25) {
                                                                        gameVars[41] = 2;
                                                                    } else {
                                                                        gameVars[41] = 1;
                                                                    }
                                                                }
                                                                break;
                                                            case 3:
                                                                if (nextScore / 1000 < 240) {
                                                                    if (240 - nextScore / 1000 >= 20) {
                                                                        gameVars[41] = 3;
                                                                    } else if (240 - nextScore / 1000 >= 10) {
                                                                        gameVars[41] = 2;
                                                                    } else {
                                                                        gameVars[41] = 1;
                                                                    }
                                                                }
                                                                break;
                                                            case 4:
                                                                if (nextScore / 1000 < 180) {
                                                                    if (180 - nextScore / 1000 >= 30) {
                                                                        gameVars[41] = 3;
                                                                    } else if (180 - nextScore / 1000 >= 10) {
                                                                        gameVars[41] = 2;
                                                                    } else {
                                                                        gameVars[41] = 1;
                                                                    }
                                                                }
                                                                break;
                                                            case 5:
                                                                if (nextScore / 1000 < 235) {
                                                                    if (235 - nextScore / 1000 >= 25) {
                                                                        gameVars[41] = 3;
                                                                    } else if (235 - nextScore / 1000 < 10) {
                                                                        gameVars[41] = 1;
                                                                    } else {
                                                                        gameVars[41] = 2;
                                                                    }
                                                                }
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        if (gameVars[41] != 0) {
                                                            playSound(0, 16, 1);
                                                        } else {
                                                            playSound(0, 15, 1);
                                                        }
                                                        // Medal bytes store rating + 1 and are only ever
                                                        // raised. 0 means never rated, 1 means finished
                                                        // without a medal, and 2..4 are medals. allUnlocked
                                                        // needs 2 or more in all six.
                                                        if (dataBytes[216 + challengeType] < gameVars[41] + 1) {
                                                            dataBytes[216 + challengeType] = (byte) (gameVars[41] + 1);
                                                        }
                                                        if (gameVars[41] == 0) {
                                                            gameVars[42] = 1;
                                                        }
                                                        gameState = 15;
                                                        break screen;
                                                    case 4:
                                                        if ((keyState & 0x100000) == 0 && (keyState & 0x20) == 0) {
                                                            break screen;
                                                        }
                                                        stopChannel(0);
                                                        if (mode2 == 0) {
                                                            playSound(0, 3, -1);
                                                            startText(buttonLabels[(laneIndex << 1) + 1], 0,
                                                                    screenHeight - (lineHeight * rowScale + 6) - 10, centerX,
                                                                    rowScale, 0, 176, 0);
                                                            gameState = 5;
                                                            setStoreNames(labels2[5], "");
                                                        } else {
                                                            gameVars[14] = 0;
                                                            gameState = 6;
                                                        }
                                                        releaseRecordTable();
                                                        break screen;
                                                    case 5:
                                                        if ((keyState & 0x200000) != 0) {
                                                            resetTextState();
                                                            break screen;
                                                        }
                                                        if ((frameCounter & 0xf) == 0) {
                                                            gameState = 40;
                                                            if (mode2 == 0) {
                                                                setStoreNames("", "");
                                                                // lapsLeft starts at 1 when this lane had not been
                                                                // won yet (its unlockMask bit was 0), otherwise 0.
                                                                // It is doubled to 2 when not every challenge is
                                                                // rated. State 45 shows one message per unit: with 2
                                                                // it shows labels2[30] and then labels2[31], with 1
                                                                // only labels2[31].
                                                                lapsLeft = (byte) (unlockMask >> laneIndex & 1 ^ 1);
                                                                unlockMask |= 1 << laneIndex;
                                                                dataBytes[50] = unlockMask;
                                                                laneCount = 1;
                                                                for (int i = 0; i < 5; i++) {
                                                                    if ((unlockMask >> i & 1) != 0) {
                                                                        laneCount++;
                                                                    }
                                                                }
                                                                if (laneCount > 5) {
                                                                    laneCount = 5;
                                                                }
                                                                allUnlocked = 1;
                                                                for (int i = 0; i < 6; i++) {
                                                                    if (dataBytes[i + 216] < 2) {
                                                                        allUnlocked = 0;
                                                                        break;
                                                                    }
                                                                }
                                                                if (allUnlocked != 0) {
                                                                    laneCount++;
                                                                }
                                                                gameVars[14] = 2;
                                                                // gearChoice preselects the next lane on the next
                                                                // visit to the car page. It is laneIndex + 1, but no
                                                                // higher than 4, or 5 once all challenges are rated.
                                                                gearChoice = -1;
                                                                if (allUnlocked != 0) {
                                                                    if (laneIndex < 5) {
                                                                        gearChoice = (byte) (laneIndex + 1);
                                                                    } else {
                                                                        gearChoice = 5;
                                                                    }
                                                                } else {
                                                                    if (laneIndex < 4) {
                                                                        gearChoice = (byte) (laneIndex + 1);
                                                                    } else {
                                                                        gearChoice = 4;
                                                                    }
                                                                    lapsLeft <<= 1;
                                                                }
                                                                String amount;
                                                                if (skill * 10 + gapToLead < 100) {
                                                                    amount = new StringBuffer().append(prize).toString();
                                                                } else {
                                                                    amount = new StringBuffer(" ").append(prize).toString();
                                                                }
                                                                // labels2[29] must be at least two characters long;
                                                                // the amount goes after its first two.
                                                                startText(new StringBuffer(String.valueOf(labels2[29].substring(0, 2)))
                                                                        .append(amount)
                                                                        .append(labels2[29].substring(2, labels2[29].length()))
                                                                        .toString(), 0, 0, 8, 1, 0, 240, 255);
                                                                fontSize = packColor(255, 255, 0);
                                                                gameState = 45;
                                                            } else if (mode2 == 1) {
                                                                gameVars[14] = 3;
                                                                setSlide(2, 20);
                                                                stopChannel(0);
                                                            } else if (mode2 == 2) {
                                                                // previous keeps the old allUnlocked, so the extra
                                                                // message (state 46) appears only on the race that
                                                                // completes the set.
                                                                byte previous = allUnlocked;
                                                                allUnlocked = 1;
                                                                for (int i = 0; i < 6; i++) {
                                                                    if (dataBytes[i + 216] < 2) {
                                                                        allUnlocked = 0;
                                                                        break;
                                                                    }
                                                                }
                                                                gameVars[14] = 4;
                                                                if (previous != allUnlocked) {
                                                                    startText(labels2[32], 0, 0, centerX, 2, 0, 240, 255);
                                                                    fontSize = packColor(255, 255, 0);
                                                                    gameState = 46;
                                                                } else {
                                                                    setSlide(2, 20);
                                                                    stopChannel(0);
                                                                }
                                                            }
                                                        }
                                                        break screen;
                                                    case 10:
                                                        if ((keyState & 0x200000) != 0) {
                                                            resetTextState();
                                                        }
                                                        if ((frameCounter & 0xf) == 0) {
                                                            setStoreNames(labels2[3], "");
                                                            bumpTime = clock;
                                                            frameStamp = clock;
                                                            gameVars[12] = 1;
                                                            gameState = 0;
                                                            stopChannel(0);
                                                            playSound(1, 4, 1);
                                                            playSound(2, 8, -1);
                                                            cooldown2 = 2050;
                                                            allocSlot(-1, 38, 2, -1, (screenHeight >> 1) - (10 * perspective >> 16),
                                                                    28, 32, 522);
                                                        }
                                                        break screen;
                                                    case 15:
                                                        // Two panels slide in 20 pixels per tick, followed
                                                        // by a 30-tick hold that a confirm press cuts short.
                                                        // After that gameVars[46] opens the choice and
                                                        // up/down flips gameVars[45]. Confirm goes on
                                                        // through state 5 when it is set, or restarts the
                                                        // race (state 40 with gameVars[14] 0).
                                                        gameVars[40] -= 20;
                                                        if (gameVars[40] <= 0) {
                                                            gameVars[40] = 0;
                                                            gameVars[43] -= 20;
                                                            if (gameVars[43] <= 0) {
                                                                gameVars[43] = 0;
                                                                if (gameVars[44]++ < 30) {
                                                                    if ((keyState & 0x100000) != 0 || (keyState & 0x20) != 0) {
                                                                        gameVars[44] = 30;
                                                                    }
                                                                } else {
                                                                    gameVars[44] = 30;
                                                                    gameVars[46] = 1;
                                                                    if ((keyState & 0x20000) == 0 && (keyState & 0x80000) == 0
                                                                            && (keyState & 4) == 0 && (keyState & 0x40) == 0) {
                                                                        if ((keyState & 0x100000) != 0 || (keyState & 0x20) != 0) {
                                                                            if (gameVars[45] != 0) {
                                                                                gameState = 5;
                                                                            } else {
                                                                                gameVars[14] = 0;
                                                                                setSlide(2, 20);
                                                                                gameState = 40;
                                                                                stopChannel(0);
                                                                            }
                                                                        }
                                                                    } else {
                                                                        gameVars[45] ^= 1;
                                                                        playSound(1, 1, 1);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        break screen;
                                                    case 20:
                                                    case 21:
                                                    case 22:
                                                        if ((scrollState & 0xf) == 0) {
                                                            // resumeFlag is set by a restart from the pause menu
                                                            // and skips the intro text. State 21 (mode2 1) shows
                                                            // none.
                                                            if ((gameState == 20 || gameState == 22) && resumeFlag == 0) {
                                                                playSound(0, 3, -1);
                                                                if (gameState == 20) {
                                                                    startText(buttonLabels[laneIndex << 1], 0,
                                                                            screenHeight - (lineHeight * rowScale + 6) - 10,
                                                                            centerX, rowScale, 0, 176, 0);
                                                                } else {
                                                                    startText(buttonLabels[12 + challengeType], 0,
                                                                            screenHeight - (lineHeight * rowScale + 6) - 10,
                                                                            centerX, rowScale, 0, 176, 0);
                                                                }
                                                                setStoreNames(labels2[5], "");
                                                            }
                                                            resumeFlag = 0;
                                                            gameState = 10;
                                                        }
                                                        break screen;
                                                    case 40:
                                                        if ((scrollState & 0x80) != 0) {
                                                            stopAllChannels();
                                                            // gameVars[14] picks where to go: 0 restarts the
                                                            // race through state 255, 1 goes to page 2, 2 to
                                                            // page 3, 3 to page 5 and 4 to page 6. Progress is
                                                            // saved in every case.
                                                            switch (gameVars[14]) {
                                                                case 0:
                                                                    resumeFlag = 1;
                                                                    gameState = 255;
                                                                    break;
                                                                case 1:
                                                                    fadeStep = 2;
                                                                    break;
                                                                case 2:
                                                                    fadeStep = 3;
                                                                    break;
                                                                case 3:
                                                                    fadeStep = 5;
                                                                    break;
                                                                case 4:
                                                                    fadeStep = 6;
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                            saveByteArray(1000, dataBytes);
                                                            pause(200);
                                                        }
                                                        break screen;
                                                    case 42:
                                                        if (mode2 == 0) {
                                                            // The prize is 300 minus the whole seconds past
                                                            // baseTime, capped at 300, so 120500 ms gives 180. A
                                                            // result of 0 or less gives nothing and skips the
                                                            // message.
                                                            prize = 300 - (nextScore - baseTime) / 1000;
                                                            if (prize > 0) {
                                                                if (prize > 300) {
                                                                    prize = 300;
                                                                }
                                                                cash += prize;
                                                                dataBytes[212] = (byte) (cash >>> 24);
                                                                dataBytes[213] = (byte) (cash >> 16);
                                                                dataBytes[214] = (byte) (cash >> 8);
                                                                dataBytes[215] = (byte) cash;
                                                                String amount;
                                                                if (skill * 10 + (gapToLead >> 1) < 100) {
                                                                    amount = new StringBuffer().append(prize).toString();
                                                                } else {
                                                                    amount = new StringBuffer(" ").append(prize).toString();
                                                                }
                                                                startText(new StringBuffer(String.valueOf(labels2[29].substring(0, 2)))
                                                                        .append(amount)
                                                                        .append(labels2[29].substring(2, labels2[29].length()))
                                                                        .toString(), 0, 0, 8, 1, 0, 240, 255);
                                                                fontSize = packColor(255, 255, 0);
                                                                gameState++;
                                                                break screen;
                                                            }
                                                            gameState = 2;
                                                            break screen;
                                                        }
                                                        gameState = 2;
                                                        break screen;
                                                    case 43:
                                                    case 45:
                                                        if ((frameCounter & 0xf) == 0) {
                                                            if (gameState == 43) {
                                                                gameState = 2;
                                                                playSound(0, 15, 1);
                                                            } else if (lapsLeft == 0) {
                                                                gameState = 40;
                                                                setSlide(2, 20);
                                                                stopChannel(0);
                                                            } else {
                                                                if (lapsLeft == 2) {
                                                                    startText(labels2[30], 0, 0, centerX, 2, 0, 240, 255);
                                                                    fontSize = packColor(255, 255, 0);
                                                                } else {
                                                                    String message;
                                                                    // Lane 3 in mode2 0 appends labels2[66] to the
                                                                    // message.
                                                                    if (laneIndex == 3 && mode2 == 0) {
                                                                        message = new StringBuffer(String.valueOf(labels2[31]))
                                                                                .append(labels2[66]).toString();
                                                                    } else {
                                                                        message = labels2[31];
                                                                    }
                                                                    startText(message, 0, 0, centerX, 2, 0, 240, 255);
                                                                    fontSize = packColor(255, 255, 0);
                                                                }
                                                                lapsLeft--;
                                                            }
                                                        }
                                                        break screen;
                                                    case 46:
                                                        if ((frameCounter & 0xf) == 0) {
                                                            gameState = 40;
                                                            setSlide(2, 20);
                                                            stopChannel(0);
                                                        }
                                                        break screen;
                                                    case 255: {
                                                        // race setup
                                                        pause(10);
                                                        skill = dataBuffer[40];
                                                        for (int i = 0; i < streams.length; i++) {
                                                            streams[i] = new Triple(this);
                                                            streams[i].third = 1;
                                                            streams[i].first = randomInt(screenWidth);
                                                            streams[i].second = randomInt(screenHeight);
                                                        }
                                                        attackFlags[0] = 0;
                                                        attackFlags[1] = 0;
                                                        bonusActive = 0;
                                                        fuel2 = 100;
                                                        statusBits = 0;
                                                        baseTime = 0;
                                                        bonusTime = 0L;
                                                        energy = 0;
                                                        flag = 0;
                                                        cooldown2 = -1;
                                                        autoFire = 0;
                                                        gapToLead = 0;
                                                        baseLane = 54;
                                                        if (hardMode != 0) {
                                                            baseLane = 60;
                                                        }
                                                        counts[0] = 0;
                                                        counts[1] = 0;
                                                        if (mode2 == 0) {
                                                            dashMode = 0;
                                                            if (carTypes[1] == 2) {
                                                                dashMode = 1;
                                                            }
                                                        }
                                                        distance = 0;
                                                        lapCount = 0;
                                                        nitro = 0;
                                                        startTime = 0L;
                                                        lapTime = 0L;
                                                        alertMask = 0;
                                                        roadScale = 3932160;
                                                        alertState = 0;
                                                        distanceTravelled = 0;
                                                        leftAnim = 8;
                                                        leftBlink = 8;
                                                        crashTime = 0L;
                                                        alarmState = 0;
                                                        script = stageData[selectedCar];
                                                        blinkMode = 0;
                                                        blinkStage = 0;
                                                        blinkTimer = 0;
                                                        bonusMode = 0;
                                                        bonusIndex = -1;
                                                        moveRemaining = 0;
                                                        if (mode2 == 0 || mode2 == 1) {
                                                            // collect the item types (command 9) of the stage script
                                                            int itemCount = 0;
                                                            // The script is walked one command at a time, each
                                                            // taking commandLengths[opcode] bytes. Every opcode
                                                            // present must have a length above 0, or the walk
                                                            // never advances. Opcodes must also be non-negative
                                                            // because they index that table. The byte after a
                                                            // command 9 is an item type, and the second pass
                                                            // copies them in script order.
                                                            for (int i = 0; i < script.length; i += commandLengths[script[i]]) {
                                                                switch (script[i]) {
                                                                    case 9:
                                                                        itemCount++;
                                                                        break;
                                                                    default:
                                                                        break;
                                                                }
                                                            }
                                                            itemTypes = new byte[itemCount];
                                                            int itemIndex = 0;
                                                            for (int i = 0; i < script.length; i += commandLengths[script[i]]) {
                                                                switch (script[i]) {
                                                                    case 9:
                                                                        itemTypes[itemIndex] = script[i + 1];
                                                                        itemIndex++;
                                                                        break;
                                                                    default:
                                                                        break;
                                                                }
                                                            }
                                                        }
                                                        digitIndex2 = 0;
                                                        effectIndex = 0;
                                                        effectCount = 0;
                                                        digitData[0] = 0;
                                                        digitData[1] = 0;
                                                        digitTable = null;
                                                        track2 = null;
                                                        // The first two bytes of the stage table are a
                                                        // big-endian byte count of 3-byte records. For
                                                        // example, 0x00 0x1E is 30 bytes, which is 10
                                                        // records. Each record gives its first two bytes to
                                                        // digitTable and its third to track2.
                                                        trackBitsA = ((stageTables2[selectedCar][0] & 0xff) << 8
                                                                | stageTables2[selectedCar][1] & 0xff) / 3;
                                                        digitTable = new byte[trackBitsA << 1];
                                                        track2 = new byte[trackBitsA];
                                                        for (int i = 0; i < trackBitsA; i++) {
                                                            digitTable[i << 1] = (byte) stageTables2[selectedCar][2 + i * 3];
                                                            digitTable[(i << 1) + 1] = (byte) stageTables2[selectedCar][2 + i * 3 + 1];
                                                            track2[i] = (byte) stageTables2[selectedCar][2 + i * 3 + 2];
                                                        }
                                                        int total = 0;
                                                        int segment = 0;
                                                        int checkpoint = 0;
                                                        int carry = 0;
                                                        for (int i = 0; i < script.length; i += commandLengths[script[i]]) {
                                                            switch (script[i]) {
                                                                case 0:
                                                                    total += (script[i + 1] & 0xff) + carry;
                                                                    segment += (script[i + 1] & 0xff) + carry;
                                                                    carry = 0;
                                                                    break;
                                                                case 6: {
                                                                    if (script[i + 2] != 5 && script[i + 2] != 6) {
                                                                        break;
                                                                    }
                                                                    total += script[i + 3] & 0xff;
                                                                    int length = segment + (script[i + 3] & 0xff);
                                                                    checkpoints[checkpoint] = total;
                                                                    trackCounts[checkpoint] = length;
                                                                    segment = 0;
                                                                    // A command 6 with subtype 5 or 6 closes a
                                                                    // checkpoint. Its length is added to total now and
                                                                    // taken back from the next command 0 through carry,
                                                                    // so it is not counted twice. Example script 0(40),
                                                                    // 6(.., 5, 10), 0(30): checkpoint 0 lands at total
                                                                    // 50 with length 50. The next command 0 adds 20,
                                                                    // making total 70, and counts 20 toward the
                                                                    // following checkpoint.
                                                                    carry = -(script[i + 3] & 0xff);
                                                                    checkpoint++;
                                                                    break;
                                                                }
                                                                case 8:
                                                                    effectIds[effectCount] = 0x80 | script[i + 1] << 4 | script[i + 2];
                                                                    // Effect windows are kept in 20-bit fixed point.
                                                                    // Start and end are each (byte + 10 + total distance
                                                                    // so far) << 20, because + binds tighter than <<.
                                                                    // Bytes 5 and 20 at total 50 give 65 << 20 and 80 <<
                                                                    // 20. The id packs 0x80 with both parameter bytes,
                                                                    // and the second one has to fit in 4 bits to stay in
                                                                    // its own field.
                                                                    effectTimes[effectCount][0] = ((script[i + 3] & 0xff) + 10L << 20)
                                                                            + ((long) total << 20);
                                                                    effectTimes[effectCount][1] = ((script[i + 4] & 0xff) + 10L << 20)
                                                                            + ((long) total << 20);
                                                                    effectCount++;
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                        }
                                                        checkpointCount = checkpoint;
                                                        counts[0] = 0;
                                                        counts[1] = 0;
                                                        // The stage needs at least one checkpoint. With none
                                                        // the division throws, and the catch around the
                                                        // update drops the rest of this tick. gameState is
                                                        // still 255, so the whole setup runs again on the
                                                        // next tick.
                                                        step = (65536 - speedTable[selectedCar]) / checkpointCount;
                                                        trackLength = total;
                                                        int run = 0;
                                                        int marker = 0;
                                                        for (int i = 0; i < digitTable.length >> 1; i++) {
                                                            if (track2[i] == 2 || track2[i] == 3) {
                                                                // Each record of type 2 or 3 is stored as type |
                                                                // index << 16, so record 7 of type 2 gives 0x70002.
                                                                // trackScales holds how many records came since the
                                                                // previous such record.
                                                                trackLengths[marker] = track2[i] | i << 16;
                                                                trackScales[marker] = run;
                                                                marker++;
                                                                run = 0;
                                                            }
                                                            run++;
                                                        }
                                                        trackPositions[0] = 0;
                                                        trackPositions[1] = 0;
                                                        for (int i = 0; i < animStage.length; i++) {
                                                            animStage[i] = 0;
                                                            for (int part = 0; part < 6; part++) {
                                                                animOffX[i][part] = 0;
                                                                animOffY[i][part] = 0;
                                                            }
                                                        }
                                                        timerRunning = 0;
                                                        timeA = 0;
                                                        bestTime = 0;
                                                        bottomMargin = screenHeight / 6;
                                                        setSlide(1, 20);
                                                        flagMode = 0;
                                                        bonusPosition = -1;
                                                        eventId = -1;
                                                        crashStage = 0;
                                                        racerPos[0] = 0L;
                                                        racerPos[1] = 0L;
                                                        hitTimers[0] = 0;
                                                        cooldownTimes[0] = 0L;
                                                        hitTimers[1] = 0;
                                                        cooldownTimes[1] = 0L;
                                                        aiMode[0] = 0;
                                                        aiMode[1] = 0;
                                                        mapWidth = images[4].getHeight();
                                                        mapEnd = images[4].getWidth();
                                                        cooldown = 1;
                                                        lastScore = 0;
                                                        lastScoreX = 0;
                                                        speed[0] = 0;
                                                        speed[1] = 0;
                                                        lastBarValue = 0;
                                                        deadlines[0] = -1L;
                                                        deadlines[1] = -1L;
                                                        flashState = 0;
                                                        hazardState = 0;
                                                        // per-car top speed, acceleration, grip and drag
                                                        short[] topSpeeds = {155, 170, 179, 179, 179, 173, 182};
                                                        byte[] accels = {24, 32, 45, 48, 50, 38, 52};
                                                        byte[] grips = {30, 30, 60, 40, 40, 38, 52};
                                                        int[] drags = {216608, 216608, 176608, 216608, 216608, 216608, 186608};
                                                        // When mode2 is 1 and carTypes[0] is not 0, the
                                                        // fixed tables are used. Otherwise the player's car
                                                        // comes from the upgrade levels. dataBytes[222..224]
                                                        // index speed at dataBuffer[0..9], acceleration at
                                                        // [10..19] and grip at [20..29], and drag follows
                                                        // grip as 216608 - grip * 1000.
                                                        if (mode2 == 1 && carTypes[0] != 0) {
                                                            maxSpeed[0] = topSpeeds[carTypes[0]];
                                                            accel[0] = accels[carTypes[0]];
                                                            gripTable[0] = grips[carTypes[0]];
                                                            dragTable[0] = drags[carTypes[0]];
                                                        } else {
                                                            maxSpeed[0] = dataBuffer[dataBytes[222]] & 0xff;
                                                            accel[0] = dataBuffer[10 + dataBytes[223]];
                                                            gripTable[0] = dataBuffer[20 + dataBytes[224]];
                                                            dragTable[0] = 216608 - gripTable[0] * 1000;
                                                        }
                                                        // The rival uses carTypes[1]'s values only when
                                                        // activeCount is 2, and car 0's values otherwise.
                                                        if (activeCount == 2) {
                                                            maxSpeed[1] = topSpeeds[carTypes[1]];
                                                            accel[1] = accels[carTypes[1]];
                                                            gripTable[1] = grips[carTypes[1]];
                                                        } else {
                                                            maxSpeed[1] = topSpeeds[0];
                                                            accel[1] = accels[0];
                                                            gripTable[1] = grips[0];
                                                        }
                                                        if (dashMode != 0) {
                                                            // dashMode cuts grip to about 61% (40000 / 65536),
                                                            // so a grip of 40 becomes 24.
                                                            gripTable[0] = (byte) (gripTable[0] * 40000 >> 16);
                                                        }
                                                        if (mode2 == 0) {
                                                            // Record slots are 20 bytes each, five 4-byte times.
                                                            // Lane slots start at 52, so lane 5 ends at 171. The
                                                            // other modes' slots start at 172, so selectedCar 1
                                                            // ends at 211, just before cash at 212.
                                                            saveSlotBase = 52 + 20 * laneIndex;
                                                            lastScore = readInt3(saveSlotBase);
                                                            // In mode2 2 fuel stays -1, so those races have no
                                                            // fuel limit.
                                                            fuel = fuelTable[selectedCar] << 10;
                                                        } else {
                                                            saveSlotBase = 172 + 20 * selectedCar;
                                                            lastScore = readInt3(saveSlotBase);
                                                            fuel = -1;
                                                            if (mode2 == 1) {
                                                                fuel = fuelTable[selectedCar] << 10;
                                                            }
                                                        }
                                                        lastTargetPos = 0;
                                                        nextScore = 0;
                                                        nextScoreX = 0;
                                                        leftCars = null;
                                                        bubbles = null;
                                                        leftCars = new Vector3[12];
                                                        bubbles = new Triple[12];
                                                        for (int i = 0; i < 12; i++) {
                                                            bubbles[i] = new Triple(this);
                                                        }
                                                        for (int i = 0; i < 6; i++) {
                                                            // - binds tighter than <<, so z is (290 - 48i) <<
                                                            // 16: 290, 242, ... 50 in whole units.
                                                            leftCars[i] = new Vector3(this, -120, 60, 290 - i * 48 << 16);
                                                            leftCars[i + 6] = new Vector3(this, 120, 60, 290 - i * 48 << 16);
                                                        }
                                                        nearCount = 0;
                                                        obstacles2 = null;
                                                        enemies = null;
                                                        obstacles2 = new Vector3[4];
                                                        enemies = new Triple[4];
                                                        for (int i = 0; i < 4; i++) {
                                                            enemies[i] = new Triple(this);
                                                        }
                                                        for (int i = 0; i < 4; i++) {
                                                            enemyKinds[i] = -1;
                                                            pedSlot[i] = -1;
                                                        }
                                                        obstacles = null;
                                                        items = null;
                                                        obstacles = new Vector3[12];
                                                        items = new Triple[12];
                                                        for (int i = 0; i < 6; i++) {
                                                            obstacles[i] = new Vector3(this, -270, 60, 250 - i * 41 << 16);
                                                            carBlinkTimers[i] = leftBlink;
                                                            obstacles[i + 6] = new Vector3(this, 220, 60, 250 - i * 41 << 16);
                                                            carBlinkTimers[i + 6] = leftAnim;
                                                        }
                                                        cursorIndex = 0;
                                                        Triple ground = toScreen(leftCars[0]);
                                                        horizonY = ground.second;
                                                        trackBottom = screenHeight - bottomMargin - horizonY;
                                                        // halfColumns rounds up, so trackBottom 101 gives
                                                        // 51.
                                                        halfColumns = trackBottom / 2;
                                                        if (trackBottom % 2 != 0) {
                                                            halfColumns++;
                                                        }
                                                        // images[19] is created once and kept across races,
                                                        // sized from the first race's trackBottom.
                                                        if (images[19] == null) {
                                                            images[19] = Image.createImage(110, trackBottom);
                                                        }
                                                        columnWidths = null;
                                                        columnX = null;
                                                        columnScale = null;
                                                        columnSpeed = null;
                                                        columnDrift = null;
                                                        columnOffset = null;
                                                        columnWidths = new int[halfColumns];
                                                        columnX = new int[halfColumns];
                                                        columnScale = new int[halfColumns];
                                                        columnSpeed = new int[halfColumns];
                                                        columnDrift = new int[halfColumns];
                                                        columnOffset = new int[halfColumns];
                                                        cameraX = 0;
                                                        roadPos = 0;
                                                        int scale = 65536;
                                                        int scaleStep = 8500;
                                                        // 1179648 is 18 << 16, so scaleDecay is about 850 *
                                                        // 18 / halfColumns, which is 305 for 50 rows. Row
                                                        // scales then run 65536, 57036, 48841, ..., each
                                                        // step 305 smaller than the last.
                                                        int scaleDecay = 850 * (1179648 / halfColumns) >> 16;
                                                        for (int i = 0; i < halfColumns; i++) {
                                                            columnSpeed[i] = 0;
                                                            columnOffset[i] = 0;
                                                            columnScale[i] = scale;
                                                            scale -= scaleStep;
                                                            scaleStep -= scaleDecay;
                                                        }
                                                        // project a probe forward to find the road width of each row pair
                                                        Vector3 probe = new Vector3(this, leftCars[0].x, leftCars[0].y - 30, leftCars[0].z);
                                                        int row = 0;
                                                        int lastRow = 255;
                                                        // The probe moves one unit closer on each pass. A
                                                        // row is recorded each time the projected offset
                                                        // below the ground line reaches a new even value,
                                                        // and jumps of more than 2 are first rounded down to
                                                        // even. The loop ends only after halfColumns rows
                                                        // are found.
                                                        while (row < halfColumns) {
                                                            Triple projected = toScreen(probe);
                                                            int offset = projected.second - ground.second;
                                                            if (offset - lastRow > 2) {
                                                                offset = offset / 2 << 1;
                                                            }
                                                            if (lastRow != offset && offset % 2 == 0) {
                                                                lastRow = offset;
                                                                columnWidths[row] = 110 * projected.third >> 16;
                                                                // The row width is 110 pixels times the projected
                                                                // scale, centred at (screenWidth - width) / 2.
                                                                columnX[row] = screenWidth - columnWidths[row] >> 1;
                                                                row++;
                                                            }
                                                            probe.z -= 65536;
                                                        }
                                                        bgOffset = 0;
                                                        scrollPixels = 0;
                                                        hitCount = 0;
                                                        comboCount = 0;
                                                        lastHit = -1;
                                                        aiState = 0;
                                                        drift = 0;
                                                        bonusPosition = -1;
                                                        pieces[0] = new Vector3(this, -2228224, 60, 9830400);
                                                        pieces[1] = new Vector3(this, 2228224, 60, 9830400);
                                                        int inset = 0;
                                                        // On 128-wide screens the cars sit 4 pixels higher,
                                                        // and 8 pixels higher on 128x128.
                                                        if (screenWidth == 128) {
                                                            inset = 4;
                                                            if (screenHeight == 128) {
                                                                inset += 4;
                                                            }
                                                        }
                                                        // move the cars forward until they sit near the bottom of the screen
                                                        while (true) {
                                                            Triple projected = toScreenScaled(pieces[0]);
                                                            // The car steps one unit closer until it projects
                                                            // below screenHeight - bottomMargin - screenHeight /
                                                            // 10 - inset. On a 208-high screen that line is 208
                                                            // - 34 - 20 = 154.
                                                            if (projected.second > screenHeight - bottomMargin - screenHeight / 10 - inset) {
                                                                pieces[1].z = pieces[0].z;
                                                                playerColumn = pieces[0].z;
                                                                // updateRacers runs once at speed 80 (1310720).
                                                                // Positions and speeds are then cleared, so the race
                                                                // starts at rest with what that call set up.
                                                                speed[0] = 1310720;
                                                                speed[1] = 1310720;
                                                                updateRacers();
                                                                racerPos[0] = 0L;
                                                                racerPos[1] = 0L;
                                                                speed[0] = 0;
                                                                speed[1] = 0;
                                                                engineThrust = (speed[0] >> 16) * 50000;
                                                                updateTimeline(1);
                                                                for (int i = 0; i < 6; i++) {
                                                                    obstacles[i] = new Vector3(this, -270, 60, 250 - i * 41 << 16);
                                                                    carBlinkTimers[i] = leftBlink;
                                                                    // bonusMode is acted on at i = 0 and then cleared,
                                                                    // so bonusIndex can only become 0 (bonusMode 1) or 6
                                                                    // (bonusMode 2).
                                                                    if (bonusMode == 1) {
                                                                        bonusIndex = i;
                                                                        bonusMode = 0;
                                                                    }
                                                                    obstacles[i + 6] = new Vector3(this, 220, 60, 250 - i * 41 << 16);
                                                                    carBlinkTimers[i + 6] = leftAnim;
                                                                    if (bonusMode == 2) {
                                                                        bonusIndex = i + 6;
                                                                        bonusMode = 0;
                                                                    }
                                                                }
                                                                cursorIndex = 0;
                                                                updateRacers();
                                                                // gameState 20, 21 or 22 follows mode2. Each waits
                                                                // for the curtain and then moves to the countdown
                                                                // through state 10.
                                                                gameState = 20 + mode2;
                                                                gameVars[10] = 0;
                                                                gameVars[11] = 0;
                                                                gameVars[12] = 0;
                                                                busy = 0;
                                                                crashCount[0] = 1;
                                                                crashCount[1] = 1;
                                                                hintSlotA = -1;
                                                                hintSlotB = -1;
                                                                hintSlotC = -1;
                                                                hintSlotD = -1;
                                                                gameVars[20] = 0;
                                                                break screen;
                                                            }
                                                            pieces[0].z -= 65536;
                                                        }
                                                    }
                                                    default:
                                                        break screen;
                                                }
                                            }
                                            case 6:
                                                switch (gameState) {
                                                    case 0:
                                                        if (scrollState != 1 && (frameCounter & 0xf) == 0) {
                                                            if (gameVars[12]++ > 4) {
                                                                gameVars[11] ^= 1;
                                                                gameVars[12] = 0;
                                                            }
                                                            if ((keyState & 0x20000) == 0 && (keyState & 4) == 0) {
                                                                if ((keyState & 0x80000) == 0 && (keyState & 0x100) == 0) {
                                                                    if ((keyState & 0x100000) == 0 && (keyState & 0x20) == 0) {
                                                                        if ((keyState & 0x200000) != 0) {
                                                                            gameState = 10;
                                                                            setStoreNames("", "");
                                                                            setSlide(2, 20);
                                                                            gameVars[2] = 1;
                                                                        }
                                                                    } else {
                                                                        // Only the first maxLevels challenges, at most 6,
                                                                        // can be started. The cursor still moves over all
                                                                        // six.
                                                                        int available = maxLevels;
                                                                        if (available > 6) {
                                                                            available = 6;
                                                                        }
                                                                        if (gameVars[10] < available) {
                                                                            gameState = 10;
                                                                            setStoreNames("", "");
                                                                            setSlide(2, 20);
                                                                            gameVars[2] = 0;
                                                                            challengeType = rankValues[gameVars[10]];
                                                                            byte[] courses = new byte[6];
                                                                            // courses maps the challenge type to selectedCar:
                                                                            // type 4 gives 1, and every other type gives 0.
                                                                            courses[4] = 1;
                                                                            selectedCar = courses[rankValues[gameVars[10]]];
                                                                        }
                                                                    }
                                                                } else if (gameVars[10] < 5) {
                                                                    gameVars[10]++;
                                                                    playSound(1, 1, 1);
                                                                } else {
                                                                    gameVars[10] = 0;
                                                                    playSound(1, 1, 1);
                                                                }
                                                            } else if (gameVars[10] > 0) {
                                                                gameVars[10]--;
                                                                playSound(1, 1, 1);
                                                            } else {
                                                                gameVars[10] = 5;
                                                                playSound(1, 1, 1);
                                                            }
                                                        }
                                                        break screen;
                                                    case 10:
                                                        if ((scrollState & 0x80) != 0) {
                                                            stopAllChannels();
                                                            if (gameVars[2] == 0) {
                                                                fadeStep = 4;
                                                            } else {
                                                                fadeStep = 2;
                                                            }
                                                        }
                                                        break screen;
                                                    case 255:
                                                        pause(10);
                                                        carTypes[0] = 0;
                                                        carTypes[1] = -1;
                                                        mode2 = 2;
                                                        dashMode = 0;
                                                        gameState = 0;
                                                        setSlide(1, 20);
                                                        gameVars[10] = 0;
                                                        gameVars[11] = 0;
                                                        gameVars[12] = 0;
                                                        playSound(0, 2, -1);
                                                        setStoreNames(labels2[4], "");
                                                        break screen;
                                                    default:
                                                        break screen;
                                                }
                                            case 7:
                                                // upgrade shop
                                                switch (gameState) {
                                                    case 0:
                                                        if (scrollState != 1 && (frameCounter & 0xf) == 0) {
                                                            if (gameVars[7]++ > 3) {
                                                                gameVars[6] ^= 1;
                                                                gameVars[7] = 0;
                                                            }
                                                            if (gameVars[12]++ > 4) {
                                                                gameVars[11] ^= 1;
                                                                gameVars[12] = 0;
                                                            }
                                                            if ((keyState & 0x20000) == 0 && (keyState & 4) == 0) {
                                                                if ((keyState & 0x80000) == 0 && (keyState & 0x100) == 0) {
                                                                    if ((keyState & 0x10000) == 0 && (keyState & 0x10) == 0) {
                                                                        if ((keyState & 0x40000) == 0 && (keyState & 0x40) == 0) {
                                                                            if ((keyState & 0x200000) != 0) {
                                                                                gameState = 10;
                                                                                setStoreNames("", "");
                                                                                setSlide(2, 20);
                                                                                gameVars[2] = 1;
                                                                            }
                                                                        } else if (dataBytes[222 + gameVars[10]] < 9
                                                                                && cash >= (dataBytes[222 + gameVars[10]] + 2) * 100) {
                                                                            // Buying from level L costs (L + 2) * 100 and
                                                                            // selling from level L refunds (L + 1) * 100.
                                                                            // Selling right after a purchase therefore returns
                                                                            // the full price: going from 0 to 1 costs 200, and
                                                                            // going back refunds 200. Levels stay within 0..9.
                                                                            // Here cash changes in memory, and it reaches
                                                                            // dataBytes and the record when the shop is left
                                                                            // (state 10).
                                                                            cash -= (dataBytes[222 + gameVars[10]] + 2) * 100;
                                                                            dataBytes[222 + gameVars[10]]++;
                                                                        }
                                                                    } else if (dataBytes[222 + gameVars[10]] > 0) {
                                                                        cash += (dataBytes[222 + gameVars[10]] + 1) * 100;
                                                                        dataBytes[222 + gameVars[10]]--;
                                                                    }
                                                                } else if (gameVars[10] < 2) {
                                                                    gameVars[10]++;
                                                                    playSound(1, 1, 1);
                                                                } else {
                                                                    gameVars[10] = 0;
                                                                    playSound(1, 1, 1);
                                                                }
                                                            } else if (gameVars[10] > 0) {
                                                                gameVars[10]--;
                                                                playSound(1, 1, 1);
                                                            } else {
                                                                gameVars[10] = 2;
                                                                playSound(1, 1, 1);
                                                            }
                                                            gameVars[5] = 0;
                                                            // gameVars[5] bit 0 says the stat can be sold and
                                                            // bit 4 says it can be bought. Both are recomputed
                                                            // after every input tick.
                                                            if (dataBytes[222 + gameVars[10]] > 0) {
                                                                gameVars[5] |= 1;
                                                            }
                                                            if (dataBytes[222 + gameVars[10]] < 9
                                                                    && cash >= (dataBytes[222 + gameVars[10]] + 2) * 100) {
                                                                gameVars[5] |= 0x10;
                                                            }
                                                        }
                                                        break screen;
                                                    case 1:
                                                        // State 1 confirms a purchase. gameVars[20] 0 buys,
                                                        // and that purchase is saved at once with the new
                                                        // level shown.
                                                        if (gameVars[21] == 0) {
                                                            if ((frameCounter & 0xf) != 0) {
                                                                break screen;
                                                            }
                                                            startText(labels2[33], 0, 0, centerX, 2, 0, 241, 0);
                                                            gameVars[21] = 1;
                                                        }
                                                        if (frameCounter == 5) {
                                                            gameVars[19] = 1;
                                                            if ((keyState & 0x20000) == 0 && (keyState & 0x80000) == 0
                                                                    && (keyState & 4) == 0 && (keyState & 0x100) == 0) {
                                                                if ((keyState & 0x100000) != 0 || (keyState & 0x20) != 0) {
                                                                    resetTextState();
                                                                    if (gameVars[20] == 0) {
                                                                        cash -= (dataBytes[222 + gameVars[10]] + 2) * 100;
                                                                        dataBytes[222 + gameVars[10]]++;
                                                                        dataBytes[212] = (byte) (cash >>> 24);
                                                                        dataBytes[213] = (byte) (cash >> 16);
                                                                        dataBytes[214] = (byte) (cash >> 8);
                                                                        dataBytes[215] = (byte) cash;
                                                                        saveByteArray(1000, dataBytes);
                                                                        String level;
                                                                        if (dataBytes[222 + gameVars[10]] + 1 >= 10) {
                                                                            level = new StringBuffer()
                                                                                    .append(dataBytes[222 + gameVars[10]] + 1)
                                                                                    .toString();
                                                                        } else {
                                                                            level = new StringBuffer(" ")
                                                                                    .append(dataBytes[222 + gameVars[10]] + 1)
                                                                                    .toString();
                                                                        }
                                                                        startText(new StringBuffer(String.valueOf(labels2[35]))
                                                                                .append(level).append(labels2[36]).toString(),
                                                                                0, 0, centerX, 2, 0, 240, 0);
                                                                    }
                                                                    setStoreNames(labels2[4], "");
                                                                    gameState = 0;
                                                                    gameVars[19] = 0;
                                                                }
                                                            } else {
                                                                gameVars[20] ^= 1;
                                                                playSound(1, 1, 1);
                                                            }
                                                        }
                                                        break screen;
                                                    case 2:
                                                        if ((frameCounter & 0xf) == 0) {
                                                            setStoreNames(labels2[4], "");
                                                            gameState = 0;
                                                        }
                                                        break screen;
                                                    case 10:
                                                        if ((scrollState & 0x80) != 0) {
                                                            stopAllChannels();
                                                            fadeStep = 2;
                                                            // Cash goes back to 212..215 big-endian and is saved
                                                            // when leaving the shop.
                                                            dataBytes[212] = (byte) (cash >>> 24);
                                                            dataBytes[213] = (byte) (cash >> 16);
                                                            dataBytes[214] = (byte) (cash >> 8);
                                                            dataBytes[215] = (byte) cash;
                                                            saveByteArray(1000, dataBytes);
                                                        }
                                                        break screen;
                                                    case 255:
                                                        pause(10);
                                                        gameState = 0;
                                                        setSlide(1, 20);
                                                        gameVars[10] = 0;
                                                        gameVars[11] = 0;
                                                        gameVars[12] = 0;
                                                        gameVars[19] = 0;
                                                        gameVars[20] = 0;
                                                        gameVars[5] = 17;
                                                        gameVars[6] = 0;
                                                        gameVars[7] = 0;
                                                        playSound(0, 2, -1);
                                                        setStoreNames(labels2[4], "");
                                                        gameVars[5] = 0;
                                                        break screen;
                                                    default:
                                                        break screen;
                                                }
                                            default:
                                                break;
                                        }
                                    }
                                }
                            } catch (Exception e) {}
                            if (pageIndex != fadeStep) {
                                // The page changes only once loadLevel reports success. On false,
                                // the rest of the tick is skipped, drawing included. pageIndex
                                // keeps the old page and the load is tried again on the next tick.
                                if (!loadLevel(fadeStep)) {
                                    continue;
                                }
                                pageIndex = fadeStep;
                            }
                            updateText();
                            // Vibration stops once vibraMillis ms of clock have passed since
                            // vibraStamp. The flag is cleared even when stopVibra throws.
                            if (vibrating != 0 && clock - vibraStamp > vibraMillis) {
                                try {
                                    DeviceControl.stopVibra();
                                } catch (Exception e) {}
                                vibrating = 0;
                            }
                            if (scrollState != 0) {
                                // scrollOffset is half the visible gap of the curtain and is kept
                                // within 0..screenHeight/2. Reaching 0 marks it closed
                                // (scrollState 128, which the 0x80 waits test). Reaching half the
                                // height marks it open (0) and stops the movement.
                                scrollOffset += scrollStep;
                                if (scrollOffset < 0) {
                                    scrollOffset = 0;
                                    scrollState = 128;
                                }
                                if (scrollOffset > screenHeight >> 1) {
                                    scrollOffset = screenHeight >> 1;
                                    scrollState = 0;
                                }
                            }
                        }
                        // keysPrevious is updated only here, after the update and the page switch.
                        // When loadLevel fails, the tick ends early at the continue above and
                        // skips this line. A press from that tick is then reported as new again on
                        // the next tick.
                        keysPrevious = frameTime;
                        // Once frameCounter3 has reached 5 it counts up on every tick. From 9
                        // onward, bits 0x20 and 0x100000 are removed from keyInput on each tick.
                        if (frameCounter3 >= 5) {
                            frameCounter3++;
                            if (frameCounter3 > 8) {
                                keyInput = keyInput & ~0x20 & ~0x100000;
                            }
                        }
                        try {
                            Graphics graphics = backBuffer2;
                            graphics.setFont(font2);
                            switch (pageIndex) {
                                case 0:
                                    drawRankScreen(graphics);
                                    break;
                                case 1:
                                    drawRankScreen(graphics);
                                    break;
                                case 2:
                                    // States 240..255 draw nothing here, which covers setup state
                                    // 255.
                                    if ((gameState & 0xf0) != 240) {
                                        // pulse is 16.16. logoY centres images[2] and pushes the
                                        // title down by 10 scaled pixels.
                                        int logoY = (10 * pulse >> 16) + (screenHeight - images[2].getHeight() >> 1);
                                        drawRankScreen(graphics);
                                        if (gameState == 5) {
                                            drawImageAlpha(graphics, images[6], screenWidth - images[6].getWidth() >> 1,
                                                    screenHeight - images[6].getHeight() >> 1, gameVars[15]);
                                            break;
                                        }
                                        if (gameState >= 18 && gameState < 30) {
                                            int centerY = screenHeight >> 1;
                                            if (screenWidth != 128) {
                                                drawImage(graphics, images[8], gameVars[30],
                                                        centerY - 22 - images[8].getHeight() - 6);
                                            } else {
                                                drawImage(graphics, images[8], gameVars[30],
                                                        centerY - 14 - images[8].getHeight() - 6);
                                            }
                                            graphics.setColor(packColor(80, 80, 80));
                                            graphics.fillRect(gameVars[22], centerY - 14, screenWidth + (screenWidth >> 3), 3);
                                            if (screenWidth != 128) {
                                                graphics.fillRect(gameVars[25], centerY - 22, screenWidth + (screenWidth >> 3), 5);
                                                graphics.fillRect(gameVars[26], centerY + 17, screenWidth + (screenWidth >> 3), 3);
                                            }
                                            graphics.fillRect(gameVars[21], centerY + 1, screenWidth + (screenWidth >> 3), 3);
                                            graphics.setColor(packColor(110, 110, 110));
                                            graphics.fillRect(gameVars[20], centerY + 5, screenWidth + (screenWidth >> 3), 1);
                                            graphics.fillRect(gameVars[23], centerY + 9, screenWidth + (screenWidth >> 3), 5);
                                            graphics.setColor(packColor(160, 160, 160));
                                            graphics.fillRect(gameVars[24], centerY - 6, screenWidth + (screenWidth >> 3), 6);
                                            graphics.setColor(packColor(255, 255, 255));
                                            graphics.fillRect(gameVars[27], screenHeight - 3 >> 1, screenWidth + (screenWidth >> 3), 6);
                                            if (gameState >= 21) {
                                                int clipHeight = gameVars[32] << 1;
                                                if (clipHeight > images[2].getHeight()) {
                                                    clipHeight = images[2].getHeight();
                                                }
                                                int clipY = (images[2].getHeight() >> 1) - gameVars[32];
                                                if (clipY < 0) {
                                                    clipY = 0;
                                                }
                                                drawImageClipped(graphics, images[2], screenWidth - images[2].getWidth() >> 1,
                                                        (screenHeight >> 1) - gameVars[32], 0, clipY, images[2].getWidth(), clipHeight);
                                                if (gameVars[33] > 0) {
                                                    if (screenWidth == 208 && screenHeight == 208) {
                                                        int spriteWidth = images[3].getWidth() * pulse >> 16;
                                                        int spriteHeight = gameVars[33] * pulse >> 16;
                                                        drawSprite(graphics, 3, screenWidth - spriteWidth >> 1, logoY, spriteWidth,
                                                                spriteHeight, 0, 0, images[3].getWidth(), gameVars[33], 0);
                                                    } else {
                                                        drawImageClipped(graphics, images[3], screenWidth - images[3].getWidth() >> 1,
                                                                logoY, 0, 0, images[3].getWidth(), gameVars[33]);
                                                    }
                                                }
                                                int titleHeight;
                                                if (screenWidth == 208 && screenHeight == 208) {
                                                    titleHeight = images[3].getHeight() * pulse >> 16;
                                                } else {
                                                    titleHeight = images[3].getHeight();
                                                }
                                                int height = images[2].getHeight();
                                                // overlap keeps the bottom of images[9] on the
                                                // bottom edge of images[2]. It cuts off the top part
                                                // of images[9] wherever that would rise above a
                                                // point 5/8 of the way down the title (1/2 + 1/8).
                                                int overlap = logoY + (titleHeight >> 1) + (titleHeight >> 3) + images[9].getHeight()
                                                        - ((screenHeight - height >> 1) + height);
                                                if (overlap < 0) {
                                                    overlap = 0;
                                                }
                                                drawImageClipped(graphics, images[9], gameVars[34],
                                                        (screenHeight - images[2].getHeight() >> 1) + images[2].getHeight()
                                                        - images[9].getHeight() + overlap, 0, 0, images[9].getWidth(),
                                                        images[9].getHeight() - overlap);
                                            }
                                            break;
                                        }
                                        if (gameState >= 15 && gameState < 30) {
                                            int centerY = screenHeight >> 1;
                                            drawImage(graphics, images[7], gameVars[30], centerY - 14 - images[7].getHeight() - 6);
                                            graphics.setColor(packColor(80, 80, 80));
                                            graphics.fillRect(gameVars[22], centerY - 14, screenWidth + (screenWidth >> 3), 3);
                                            graphics.fillRect(gameVars[21], centerY + 1, screenWidth + (screenWidth >> 3), 3);
                                            graphics.setColor(packColor(110, 110, 110));
                                            graphics.fillRect(gameVars[20], centerY + 5, screenWidth + (screenWidth >> 3), 1);
                                            graphics.fillRect(gameVars[23], centerY + 9, screenWidth + (screenWidth >> 3), 5);
                                            graphics.setColor(packColor(160, 160, 160));
                                            graphics.fillRect(gameVars[24], centerY - 6, screenWidth + (screenWidth >> 3), 6);
                                            break;
                                        }
                                        drawImage(graphics, images[2], screenWidth - images[2].getWidth() >> 1,
                                                screenHeight - images[2].getHeight() >> 1);
                                        int titleHeight;
                                        if (screenWidth == 208 && screenHeight == 208) {
                                            int spriteWidth = images[3].getWidth() * pulse >> 16;
                                            titleHeight = images[3].getHeight() * pulse >> 16;
                                            drawSprite(graphics, 3, screenWidth - spriteWidth >> 1, logoY, spriteWidth, titleHeight,
                                                    0, 0, images[3].getWidth(), images[3].getHeight(), 0);
                                        } else {
                                            titleHeight = images[3].getHeight();
                                            drawImage(graphics, images[3], screenWidth - images[3].getWidth() >> 1, logoY);
                                        }
                                        int height = images[2].getHeight();
                                        int overlap = logoY + (titleHeight >> 1) + (titleHeight >> 3) + images[9].getHeight()
                                                - ((screenHeight - height >> 1) + height);
                                        if (overlap < 0) {
                                            overlap = 0;
                                        }
                                        drawImageClipped(graphics, images[9], screenWidth - images[9].getWidth(),
                                                (screenHeight - images[2].getHeight() >> 1) + images[2].getHeight()
                                                - images[9].getHeight() + overlap, 0, 0, images[9].getWidth(),
                                                images[9].getHeight() - overlap);
                                        int menuY = (screenHeight - atlas[10][0][3] >> 1) + (40 * pulse >> 16);
                                        drawImageClipped(graphics, images[5], screenWidth - atlas[10][gameVars[20 + gameVars[7]]][2] >> 1,
                                                menuY, atlas[10][gameVars[20 + gameVars[7]]][0],
                                                atlas[10][gameVars[20 + gameVars[7]]][1],
                                                atlas[10][gameVars[20 + gameVars[7]]][2],
                                                atlas[10][gameVars[20 + gameVars[7]]][3]);
                                        drawImageClipped(graphics, images[0], screenWidth - atlas[0][23][2] >> 1,
                                                menuY - atlas[0][23][3] - 3, atlas[0][23][0], atlas[0][23][1],
                                                atlas[0][23][2], atlas[0][23][3]);
                                        drawImageClipped(graphics, images[0], screenWidth - atlas[0][23][2] >> 1,
                                                menuY + atlas[10][gameVars[20]][3] + 3, atlas[0][24][0],
                                                atlas[0][24][1], atlas[0][24][2], atlas[0][24][3]);
                                        drawImage(graphics, images[4], screenWidth - images[4].getWidth() >> 1,
                                                screenHeight - images[4].getHeight());
                                        drawBuffer(graphics);
                                        if (banner != null && gameVars[41] == 0) {
                                            int bannerX = screenWidth - banner.getWidth() >> 1;
                                            drawImageClipped(graphics, images[0], bannerX - atlas[1][18][2] - 3,
                                                    screenHeight - atlas[1][18][3] >> 1, atlas[0][21][0],
                                                    atlas[0][21][1], atlas[0][21][2], atlas[0][21][3]);
                                            drawImageClipped(graphics, images[0], bannerX + banner.getWidth() + 3,
                                                    screenHeight - atlas[1][19][3] >> 1, atlas[0][22][0],
                                                    atlas[0][22][1], atlas[0][22][2], atlas[0][22][3]);
                                        }
                                    }
                                    break;
                                case 3:
                                case 5:
                                    if ((gameState & 0xf0) != 240) {
                                        drawRankScreen(graphics);
                                        int shift = 0;
                                        if (screenWidth == 128) {
                                            shift = -15;
                                        }
                                        int width = images[2].getWidth();
                                        int height = images[2].getHeight();
                                        int carLeft = screenWidth - width >> 1;
                                        int rowY = screenHeight - height >> 1;
                                        if (selectedCar != -1) {
                                            drawImage(graphics, images[2 + selectedCar], carLeft, rowY);
                                        }
                                        if (selectedCar != -1 && mode2 == 1) {
                                            String label = labels2[37];
                                            if (dashMode != 0) {
                                                label = labels2[38];
                                            }
                                            drawOutlinedText(graphics, label, screenWidth - font2.stringWidth(label) >> 1,
                                                    rowY + (height - lineHeight), packColor(0, 0, 0), packColor(255, 255, 255));
                                        }
                                        if (gameVars[11] == 0) {
                                            // gameVars[5] runs over 16000..65536, so the bar
                                            // brightness swings between about 24% and full. At the
                                            // low end red 185 becomes 45.
                                            graphics.setColor(packColor(185 * gameVars[5] >> 16, 64 * gameVars[5] >> 16,
                                                    64 * gameVars[5] >> 16));
                                            graphics.fillRect(0, rowY - (screenHeight >> 2), screenWidth, 3);
                                            graphics.fillRect(0, rowY - 3, screenWidth, 3);
                                        }
                                        graphics.setColor(packColor(185, 64, 64));
                                        int portraitWidth = atlas[3][3][2] * pulse >> 16;
                                        int portraitHeight = atlas[3][3][3] * pulse >> 16;
                                        drawSprite(graphics, 4, gameVars[11] + screenWidth - portraitWidth - 15 + shift,
                                                rowY - 3 - portraitHeight, portraitWidth, portraitHeight,
                                                atlas[3][3][0], atlas[3][3][1], atlas[3][3][2], atlas[3][3][3], 0);
                                        int plateWidth = images[5].getWidth();
                                        int plateHeight = images[5].getHeight();
                                        drawSprite(graphics, 5, gameVars[11], rowY - 3 - plateHeight, plateWidth, plateHeight, 0, 0,
                                                images[5].getWidth(), images[5].getHeight(), 0);
                                        drawOutlinedText(graphics, playerNames[carTypes[0]],
                                                gameVars[11] + screenWidth - font2.stringWidth(playerNames[carTypes[0]]) - 4,
                                                rowY - (screenHeight >> 2) - 3 - lineHeight, packColor(60, 60, 60),
                                                packColor(215, 94, 94));
                                        drawOutlinedText(graphics, carNames[carTypes[0]],
                                                gameVars[11] + screenWidth - font2.stringWidth(carNames[carTypes[0]]),
                                                rowY - (screenHeight >> 2) + 3, packColor(60, 60, 60), packColor(215, 94, 94));
                                        // 65536 marks the lower panel as hidden. At 0 the panel
                                        // rests in place and gets the pulsing bars.
                                        if (gameVars[7] != 65536) {
                                            if (gameVars[7] == 0) {
                                                graphics.setColor(packColor(64 * gameVars[5] >> 16, 64 * gameVars[5] >> 16,
                                                        185 * gameVars[5] >> 16));
                                                graphics.fillRect(0, rowY + height, screenWidth, 3);
                                                graphics.fillRect(0, rowY + height + (screenHeight >> 2) - 3, screenWidth, 3);
                                            }
                                            if (carTypes[1] == -1) {
                                                drawOutlinedText(graphics, labels2[17],
                                                        gameVars[7] + (screenWidth - font2.stringWidth(labels2[17]) >> 1),
                                                        (screenHeight - height >> 1) + height + ((screenHeight >> 2) - lineHeight >> 1),
                                                        packColor(60, 60, 60), packColor(94, 94, 215));
                                            } else {
                                                graphics.setColor(packColor(64, 64, 185));
                                                // drawFlags is set for the rival sprite only and put
                                                // back to 0 right after.
                                                drawFlags = 2;
                                                int rival;
                                                if (mode2 != 0) {
                                                    rival = carTypes[1];
                                                } else {
                                                    rival = laneIndex + 1;
                                                }
                                                int rivalWidth = atlas[rival + 3][3][2] * pulse >> 16;
                                                int rivalHeight = atlas[rival + 3][3][3] * pulse >> 16;
                                                short sourceX = atlas[rival + 3][3][0];
                                                drawSprite(graphics, 6, gameVars[7] + 15 - shift,
                                                        rowY + height + (screenHeight >> 2) - 3 - rivalHeight, rivalWidth, rivalHeight,
                                                        sourceX, atlas[rival + 3][3][1], atlas[rival + 3][3][2],
                                                        atlas[rival + 3][3][3], drawFlags);
                                                drawFlags = 0;
                                                int rivalPlateWidth = images[7].getWidth();
                                                int rivalPlateHeight = images[7].getHeight();
                                                drawSprite(graphics, 7, gameVars[7] + screenWidth - rivalPlateWidth,
                                                        rowY + height + (screenHeight >> 2) - 3 - rivalPlateHeight, rivalPlateWidth,
                                                        rivalPlateHeight, 0, 0, images[7].getWidth(), images[7].getHeight(), 0);
                                                drawOutlinedText(graphics, playerNames[carTypes[1]], gameVars[7] + 4,
                                                        rowY + height + (screenHeight >> 2), packColor(60, 60, 60), packColor(94, 94, 215));
                                                drawOutlinedText(graphics, carNames[carTypes[1]], gameVars[7], rowY + height + 3,
                                                        packColor(60, 60, 60), packColor(94, 94, 215));
                                            }
                                        }
                                        if (mode2 == 0) {
                                            drawImageClipped(graphics, images[1], 0, rowY + height - atlas[1][6][3] - 1,
                                                    atlas[1][6][0], atlas[1][6][1], atlas[1][6][2], atlas[1][6][3]);
                                            drawImageClipped(graphics, images[0], atlas[1][6][2] + 1,
                                                    rowY + height - atlas[1][6][3] - 1,
                                                    atlas[0][5][0] + (laneIndex + 1) * atlas[0][5][2],
                                                    atlas[0][5][1], atlas[0][5][2], atlas[0][5][3]);
                                            int frameX = screenWidth - atlas[1][7][2] >> 1;
                                            int frameY = screenHeight - atlas[1][7][3] >> 1;
                                            drawImageClipped(graphics, images[1], frameX, frameY, atlas[1][7][0], atlas[1][7][1],
                                                    atlas[1][7][2], atlas[1][7][3]);
                                            if (gameVars[3] == 0) {
                                                int arrowY = (screenHeight - height >> 1) + height
                                                        + ((screenHeight >> 2) - atlas[1][19][3] >> 1);
                                                if (laneCount - 1 != 0) {
                                                    drawImageClipped(graphics, images[1], screenWidth - atlas[1][19][2] - 2, arrowY,
                                                            atlas[1][19][0], atlas[1][19][1], atlas[1][19][2], atlas[1][19][3]);
                                                }
                                                if (laneCount - 1 != 0) {
                                                    drawImageClipped(graphics, images[1], 2, arrowY, atlas[1][18][0],
                                                            atlas[1][18][1], atlas[1][18][2], atlas[1][18][3]);
                                                }
                                            }
                                            break;
                                        }
                                        if ((frameCounter & 0xf) == 0 && gameVars[3] == 0) {
                                            int choices = 0;
                                            switch (gameVars[14]) {
                                                case 0:
                                                    choices = stepCount;
                                                    rowY = (screenHeight - height >> 1) - (screenHeight >> 2)
                                                            + ((screenHeight >> 2) - atlas[1][19][3] >> 1);
                                                    break;
                                                case 1:
                                                    choices = stepHalf << 1;
                                                    rowY = screenHeight - atlas[1][19][3] >> 1;
                                                    break;
                                                case 2:
                                                    choices = stepCount;
                                                    rowY = (screenHeight - height >> 1) + height
                                                            + ((screenHeight >> 2) - atlas[1][19][3] >> 1);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            if (choices - 1 != 0 || gameVars[14] == 2) {
                                                drawImageClipped(graphics, images[1], screenWidth - atlas[1][19][2] - 2, rowY,
                                                        atlas[1][19][0], atlas[1][19][1], atlas[1][19][2], atlas[1][19][3]);
                                            }
                                            if (choices - 1 != 0 || gameVars[14] == 2) {
                                                drawImageClipped(graphics, images[1], 2, rowY, atlas[1][18][0], atlas[1][18][1],
                                                        atlas[1][18][2], atlas[1][18][3]);
                                            }
                                        }
                                        if (selectedCar != -1) {
                                            drawImageClipped(graphics, images[1], screenWidth - atlas[1][28 + selectedCar][2] >> 1,
                                                    (screenHeight - atlas[1][28 + selectedCar][3] >> 1) - 4,
                                                    atlas[1][28 + selectedCar][0], atlas[1][28 + selectedCar][1],
                                                    atlas[1][28 + selectedCar][2], atlas[1][28 + selectedCar][3]);
                                        }
                                    }
                                    break;
                                case 4:
                                    drawFrame(graphics);
                                    break;
                                case 6:
                                    drawMenuScreen(graphics);
                                    break;
                                case 7:
                                    drawShopScreen(graphics);
                                    break;
                                default:
                                    break;
                            }
                            // text box overlay
                            if ((frameCounter & 0xf) != 0) {
                                if (iconIndex != -1) {
                                    int width = images[imageBase + iconIndex].getWidth();
                                    int height = images[imageBase + iconIndex].getHeight();
                                    if (imageBase != -1) {
                                        drawSprite(graphics, imageBase + iconIndex, screenWidth - width >> 1, barY - height, width,
                                                height, 0, 0, images[imageBase + iconIndex].getWidth(),
                                                images[imageBase + iconIndex].getHeight(), 0);
                                    }
                                }
                                if (barVisible != 0) {
                                    drawImageClipped(graphics, barImages[4], barX, barY - 3, 0, 0, barWidth, barHeight);
                                    graphics.setColor(255, 255, 255);
                                    graphics.fillRect(barX + barWidth, barY - 3, screenWidth2 - barX - barWidth, barHeight);
                                } else {
                                    drawImageClipped(graphics, barImages[4], barX, barY, 0, 0, barWidth, barHeight + 2);
                                }
                                // The blinking marker is drawn while the bar is hidden, blinkPhase
                                // is even, and the low nibble is 3 or 4.
                                if (barVisible == 0 && (blinkPhase & 1) == 0 && ((frameCounter & 0xf) == 3 || (frameCounter & 0xf) == 4)) {
                                    drawImageClipped(graphics, images[activeIcon], screenWidth - atlas[0][25][2] >> 1,
                                            barY + lineCount * lineStep + 6, atlas[0][26][0], atlas[0][26][1],
                                            atlas[0][26][2], atlas[0][26][3]);
                                }
                            }
                            drawMenu(backBuffer2);
                            // curtain transition
                            if (scrollState != 0 && (screenHeight >> 1) - scrollOffset > 0) {
                                // Two black bars of height screenHeight/2 - scrollOffset close
                                // from the top and the bottom. At 208 high with scrollOffset 40
                                // each bar is 64 pixels, leaving an 80-pixel gap. They are drawn
                                // after the menu, so they cover it too.
                                graphics.setColor(packColor(0, 0, 0));
                                graphics.fillRect(0, 0, screenWidth, (screenHeight >> 1) - scrollOffset);
                                graphics.fillRect(0, (screenHeight >> 1) + scrollOffset, screenWidth, (screenHeight >> 1) - scrollOffset);
                            }
                            repaint();
                            serviceRepaints();
                        } catch (Exception e) {}
                    }
                }
                // Reached once running is cleared. The host is told to end before run returns.
                host.terminate();
                return;
            }
        }
    }
}
