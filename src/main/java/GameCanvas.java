import com.nokia.mid.ui.DeviceControl;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;


/**
 * Runs the whole game on one thread. A splash screen shows for 40 passes, then a loop ticks every
 * 66 ms. On each tick it reads the keys, then updates either the pause menu or the screen for
 * pageIndex. gameState is that screen's step, and 255 holds each screen's setup. If fadeStep names
 * another page, it switches page, then draws into backBuffer2. Most screens keep their working
 * values in gameVars, and each page gives its indexes a different meaning.
 */
final class GameCanvas extends Canvas implements Runnable {
    // ----- RANDOM NUMBERS -----
    private Random random;

//--------------------------------------游戏主要模块

//--------------------------------------系统模块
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
   private int halfWidth;
   private int halfHeight;
   private int charWidth2;
   private int lineHeight;
   private int baseline;
   private int dataLoaded;
   private int pageIndex;
   private int fadeStep;
   private int gameState;
  // 16.16 fixed-point factor for layout sizes
  private int pulse;
   private int canvasWidth;
   private int canvasHeight;
   private int frameTime;
   private int keysPrevious;
    /**
     * Keys newly pressed on this tick. keysPrevious keeps the previous tick's frameTime for this.
     */
    private int keyState;
   private int textState;
   private int cursorY;
   private int menuIndex;
   private int menuCount;
   private int menuScroll;
   private int selectedItem;
   private int itemCount;
   private int pageCount;
   private int textIndex;
   private int textLength;
   private int textTimer;
   private int waitTicks;
   private int keyRepeat;
   private int keyTimer;
   private int blinkTicks;
   private int menuTime;
   private int idleCount;
   private int[] fileSizes;
   private int[] fileIds;
   private int scrollX;
   private int scrollY;
   private int scrollState;
   private int stateTimer;
   private int listDepth;
   private int turnCount;
    /**
     * Working values shared by every page. Each page gives the indexes its own meaning, so a value
     * left behind by another page means nothing here.
     */
    private int[] gameVars;
   private int cash;
   private long playTime;
   private byte textFlag = 0;
   private char[] textChars;
   private char[][] textLines = new char[4][40];
   private byte pendingClear;
   private byte activeIcon;
   private byte blinkEnabled;
   private byte blinkPhase;
   private byte cursorBlink;
   private byte textSpeed;
   private byte barVisible;
   private byte vibrating;
    /**
     * Saved as record 1000. Offsets used: 10 volume 0..4; 11 and up 0/1 option flags; 50 lanes won
     * (unlockMask); 52..171 lane time tables; 172..211 the other modes' time tables; 212..215
     * cash, big-endian; 216..221 a medal byte per challenge; 222..224 upgrade levels 0..9.
     */
    private byte[] dataBytes;
   private byte[] saveData;
   private byte effectsEnabled;
   private byte vibrationEnabled;
   private byte selectFlag;
   private byte menuCursor;
   private byte menuDepth;
   private byte optionCursor;
   private byte optionValue;
   private byte confirmCursor;
   private byte dialogState;
   private byte dialogCursor;
   private byte resultState;
   private byte rankState;

//=======================================picture module
    private Image[] images;
   private Image[] barImages;
   private int[] imageIds;
   private Image backgroundImage;
   private boolean redrawAll = true;
   private int loadedImages = 0;
   private byte[][] imageData = null;
   private byte[][] stageData = null;
   private String platform;
   private String[] strings;
//=======================================picture module

//--------------------------------------文件读取模块
    private String[] listLabels;
   private String[] opMenuText;
   private String[] labels;
   private String[] optionNames;
   private String[] optionTexts;
   private String[] helpTexts;
   private String[] messageTexts;
   private String[] characterMessages;
   private String[] playerNames;
   private String[] carNames;
   private String[] locationNames;
   private String[] specialLabels;
   private String[][] stageMessages;
   private Font font;
   private Font fontMedium;
   private Font font2;
   private byte extraLeading = 0;
   private byte textYOffset = 0;
   private byte rowScale;
   private byte smallScreen;
   private int perspective;
   private main midlet;
   private int cellWidth;
   private int cellHeight;
   private int loadStep = 0;
   private boolean gameActive = false;
    private int frameDelayMs = 0;
   private int tickCount = 0;
   private long lastTickMs = 0L;
   private int frame = 0;
   private Image backBuffer;
   private Graphics backBuffer2;
   private int drawFlags = 0;

//--------------------------------------系统模块
    private short[][][] atlas = null;
   private byte[][] animFrames = null;
   private byte[] frameData = null;
   private byte tileSize = 16;
   private byte selectedCar;
   private byte mode2;
   private byte raceState;
   private byte countdown;
    /**
     * Bit i is set once lane i has been won. It is saved at dataBytes[50].
     */
    private byte unlockMask;
   private byte lapTotal;
   private byte rankPosition;
   private int raceFrame = 0;
   private int raceTimer;
   private byte pauseFlag = 0;
   private int baseSpeed = 40;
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
   private int[] slotX = new int[6];
   private int[] slotY = new int[6];
   private int[] slotSpeed = new int[6];
   private int[] animPacked = new int[6];
   private int[] slotDepth = new int[6];
   private int[][] animOffX = new int[6][6];
   private int[][] animOffY = new int[6][6];
   private byte[] carTypes;
   private Vector3[] leftCars;
   private Vector3[] rightCars;
   private Vector3[] obstacles;
   private Vector3[] pieces;
   private Triple[] bubbles;
   private Triple[] sceneObjects;
   private Triple[] enemies;
   private Triple[] playerCarViews;
   private int[] gridXs;
   private int[] gridYs;
   private int gridColumns;
   private int gridRows;
   private int gridOffsetX;
   private int gridOffsetY;
   private int gridCursor;
   private int gridSelection;
   private int[] columnWidths;
   private int[] columnX;
   private int[] columnScale;
   private int[] columnSpeed;
   private int[] columnDrift;
   private int cameraX;
   private int roadPos;
   private int[] columnOffset;
   private int mapHeight;
   private int mapEnd;
   private byte[] enemyKinds;
   private byte[] pedSlot;
   private byte[] pedVisible;
   private byte[] objectTypes;
   private int racerCount;
   private long[] racerPos;
   private int distance;
   private byte[] script;
   private byte[] commandLengths;
   private long startTime;
   private long lapTime;
   private int lapCount;
   private int moveStep;
   private int moveAccum;
   private byte moveDir;
   private int nitro;
   private int pulseStep;
   private int pulseAccum;
   private byte pulseDir;
   private int alertState;
   private int alertStart;
   private int alertEnd;
   private byte alertMask;
   private int distanceTravelled;
   private int flashStart;
   private int flashEnd;
   private byte flashColor;
   private byte blinkMode;
   private byte bonusMode;
   private int bonusIndex;
   private int moveRemaining;
   private int moveTarget;
   private int[] timeLimits;
   private int[] counts;
   private int courseLength;
   private byte finishFlag;
   private long crashTime;
   private int centerX;
   private long[] deadlines;
   private byte[] itemTypes;
   private byte hitFlag;
   private byte busy;
   private byte resumeFlag;
   private byte kind;
   private int saveSlot;

    private Image banner;//物品界面背景图片
   private int playerColumn;
    /**
     * Top speed in the whole units that speed >> 14 is compared with.
     */
    private int[] maxSpeed;
   private int comboCount;
   private int lastHit;
   private int hitCount;
   private int hitTimer;
   private byte[] hitTimers;
   private long[] lastHitTime;
   private long lastBonusTime;
   private long lastCrashTime;
   private byte[] crashCount;
    /**
     * Slide state: 0 none, 1 sliding, 10 counter-steering, 2 recovering. aiCounter is its
     * strength, capped at aiLimit - 1.
     */
    private byte aiState;
   private byte aiCounter;
   private byte aiTarget;
   private byte aiPhase;
   private int aiSpeed;
   private int aiOffset;
   private long lastSwerveTime;
   private byte swerveDirection;
   private byte nowSwerving1;
   private byte nowSwerving2;
   private int surfaceImpulse;
   private int lastSurface0;
   private int lastSurface1;
   private int backgroundVariant;
   private int lastSurface2;
   private long swerveStart;
   private long swerveEnd;
   private byte[] attackPattern;
   private byte[] attackFlags;
   private int[] attackScales;
   private int[] effectLimit;
   private int[] effectStart;
   private int[] effectMax;
   private int[] effectStep;
   private long[] effectStamp;
   private byte[][] hitPoints;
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
   private byte messageFlag;
   private byte lastEvent;
   private short roadCounter;
   private int prize;
   private int bonusScore;
   private int winnings;
   private int totalScore;
    /**
     * Number of unlock messages still to show after a lane win.
     */
    private byte lapsLeft;
   private int engineThrust;
   private int bgOffset;
   private int roadAccum;
   private byte startLap;
   private byte opTime;
   private byte raceResult;
   private byte activeCount;
   private int[] racerShift;
   private int shiftCount;
   private byte playerChar;
   private int energy;
    /**
     * hintSlotA is the slot of the speed indicator effect, with its tier in hintSlotB (-1 none,
     * 0..2). hintSlotC holds the slide effect.
     */
    private int hintSlotA;
   private int hintSlotB;
   private int hintSlotC;
   private int hintSlotD;
   private int hintSlotE;
   private int frameCounter;
    /**
     * Slot of the running brake effect, or -1.
     */
    private int eventId;
   private long[] cooldownTimes;
   private int[] impulse2;
   private int[] velocity;
   private int[] accelStep;
   private int[] stunCount;
   private int[] spawnIndex;
   private byte[] aiMode;
   private byte[] crashStreak;
   private byte[] moveData;
    /**
     * speed >> 14 is the value compared with maxSpeed, so a top speed of 155 is 2539520 here.
     */
    private int[] speed;
   private int lastLap;
    /**
     * Milliseconds << 10 left in this race, or -1 for no limit.
     */
    private int fuel;
   private int gap;
   private int leadGap;
   private int iconWidth;
   private int iconHeight;
   private int iconX;
   private int iconY;
   private int iconStep;
   private byte statusLevel;
   private byte statusBits;
   private byte[] digitData;
   private byte[] track;
   private byte[][] stageTables2;
   private int trackBitsA;
   private int[] trackLengths;
   private int trackLength;
   private int[] trackScales;
   private int[] checkpoints;
   private int[] trackCounts;
   private int[] trackIndex;
   private int segmentIndex;
   private int[] digitIndex;
   private int[] effectIds;
   private long[][] effectTimes;
   private int effectCount;
   private int effectIndex;
   private int effectTimer;
   private byte effectFlag;
   private int waitCounter;
   private int cameraY;
   private Triple[] streams;
   private byte challengeType;
   private byte[] rankValues;
   private int rankIndex;
   private byte selectedStage;
   private byte imageBase;
   private int screenSizeIndex;
   private int loadProgress;
   private int loadTotal;
   private int loadTimer;
   private int[] scoreTable;
   private String leftSoftLabel;
   private String rightSoftLabel;
   private DataInputStream dataInput;
   private InputStream dataStream;
//--------------------------------------文件读取模块

//--------------------------------------游戏主要模块

//--------------------------------------菜单
    private int[] angleTable;
   private int resourceCount;
   private int resourceIndex;
   private int resourceSize;
   private byte resourceOpen;

    // ----- SOUND SYSTEM -----
    // Sound playback using javax.microedition.media.Player
    // soundState: nonzero = sound enabled
    private byte soundState;
   private byte[] readBuffer;
   private int[] soundLengths;
   private int[] soundOffsets;
   private int[] soundTypes;
   private Player player;
   private int currentTrack;
    private int currentSound;  // -1 = no sound selected
   private static int actcount;
    // Set to 5 when key '5' or key code -5 is released.
    private int idleTicks;
   private byte[] recordBuffer2;
   private int[] soundIds;
   private final String[] soundFiles;
   private boolean initializeCounter;
    private int barX;
    private int barY;
    private int barWidth;
    private int barHeight;
    private int textRows;
    private int textColor;
    private int vibraStamp;
    private int vibraMillis;
    private int fileCount;
    private int scrollStep;
    private int scrollOffset;
    private byte resetFlag;
    private byte autoMode;
    private byte menuSubState;
    private byte listCursor;
    private byte listScroll;
    private byte listLength;
    private byte scrollAmount;
    private byte gridLength;
    private Image splashImage;
    private boolean splashActive = true;
    private String[] opMenu2Text;
    private String[] ofText;
    private String[] labels2;
    private byte hardMode;
    private int pendingAction;
//--------------------------------------引擎模块
    private byte[] dataBuffer = null;
    /**
     * Bit i picks selectedCar for lane i. With 16 only lane 4 gives 1.
     */
    private byte gearMask = 16;
    private byte laneIndex;
    private byte laneCount;
    private byte stepCount;
    private byte stepHalf;
    private int lastChoice = 0;
    private int maxLevels;
    private byte allUnlocked = 0;
    /**
     * 40 until the race setup sets it to screenHeight / 6.
     */
    private int bottomMargin = 40;
    private Vector3[] obstacles2;
    private int nearCount;
    private int objectIndex;
    private int cooldown;
    private int trackBottom;
    private int horizonY;
    private int halfColumns;
    private int scrollPixels;
    private int step;
    private byte flag;
    private byte flashState;
    private int saveSlotBase;
    private int steerSide;
    private long bumpTime;
    private long bonusTime;
    private byte aiLimit;
    private byte bonusKind;
    private int lateralVel;
    private int brakeRate;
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
    private byte soundPending;
    /**
     * Lane to preselect on the next visit to the car page, or -1.
     */
    private byte gearChoice;
    private short skill;
    private int baseLane;
    private int baseTime;
    private int bonusActive;
    private byte leftAnim;
    private byte leftBlink;
    private byte flagMode;
    private int gapToLead;
    private int lastBarValue;
    private int lastTargetPos;
    private int lastScore;
    private int lastScoreX;
    /**
     * Race time in ms. It is also the value entered into the lap-record table.
     */
    private int nextScore;
    private boolean paused;
    private int tick;
    private int bonusPosition;

    // Set when the canvas is hidden.
    private boolean finished2;
    private int checkpointCount;
    private int effectStep2;
    private byte playerRank;
    private int iconIndex;
    private int collisionSide;
    private byte fuel2;
    private byte alarmState;
    private int tickCounter;
    private int nextScoreX;
  // set while a record read or write has to be retried
  private boolean ioPending;
  private long lastExecTime;
  private int gameStep;
  private int frameDelay;
  private int lastTextTick;
  private int typeCounter;
  private int textColumns;
  private int textPos;
  private int typeDelay;
  private int textPage;
  private int textMode;
  private int textLine;
  private int textColumn;
  private int textBackgroundMode;
  private long textTimeMark;
  private byte textSkipDraw;
  private byte blinkCounter;
  private byte charPending;
  private byte textAutoAdvance;
  private byte baselineOffset = 0;
  private int spriteFlag = 0;
  private byte[] resourceBytes = null;
  private int textBackground;
  private byte textColorCode;
  private byte[] recordData;

    private int itemTotal;
    private int menuType;

    private int selectedLine;
    private byte blinkTimer2;
    private byte[] channelState;
    private int[] channelTrack;
    private int[] channelTimer;
    private int[] channelFade;

    // ----- INPUT: bitwise keystate flags -----
    // Each bit represents one held key.
    // This means we can check multiple keys at once using bitwise AND.
    // Example: instanceCount & 1 tells if key '0' is pressed.
    private static int instanceCount;
    private byte blinkPhase2;

    // ----- RECORD STORE: persistent save/load system -----
    // SAVE_BUF_SIZE: size of the empty save buffer created when no record exists.
    private static final int SAVE_BUF_SIZE = 3000;

	static
	{
		actcount = 0;
	}

	public GameCanvas(main owner)
	{
		carTypes = new byte[]{0, 1};
		pieces = new Vector3[2];
		playerCarViews = new Triple[2];
		gridXs = new int[36];
		gridYs = new int[36];
		enemyKinds = new byte[4];
		pedSlot = new byte[4];
		pedVisible = new byte[4];
		objectTypes = new byte[12];
		racerCount = 0;
		racerPos = new long[2];
		distance = 0;
		script = null;
		commandLengths = new byte[]{2, 4, 4, 4, 3, 4, 4, 2, 5, 2};
		startTime = 0L;
		lapTime = 0L;
		moveAccum = 0;
		moveDir = 0;
		pulseAccum = 0;
		pulseDir = 0;
		alertMask = 0;
		flashColor = 0;
		bonusMode = 0;
		bonusIndex = -1;
		moveRemaining = 0;
		timeLimits = new int[]{61800, 60000};
		counts = new int[2];
		crashTime = 0L;
		deadlines = new long[2];
		resumeFlag = 0;
		banner = null;
		maxSpeed = new int[2];
		hitTimers = new byte[2];
		lastHitTime = new long[2];
		lastCrashTime = 0L;
		crashCount = new byte[2];
		backgroundVariant = 0;
		attackPattern = new byte[]{2, 3, 1, 0, 0, 2, 0};
		attackFlags = new byte[2];
		attackScales = new int[2];
		effectLimit = new int[2];
		effectStart = new int[2];
		effectMax = new int[2];
		effectStep = new int[2];
		effectStamp = new long[2];
		hitPoints = new byte[][]{
				{13, 0, -13, 0},
				{3, 0, -23, 0, 15, -12},
				{-13, 0, -39, -3, 15, -12},
				{-23, 0, -49, -3, 9, -8},
				{-35, 0, -59, -3, 7, -5},
				{-45, 2, 7, -5},
				{-49, 0, 3, 0}};
		accel = new byte[2];
		gripTable = new byte[2];
		dragTable = new int[2];
		fuelTable = new int[]{30, 40};
		autoFire = 0;
		messageFlag = 0;
		lastEvent = -1;
		roadCounter = 0;
		prize = 0;
		winnings = 0;
		totalScore = 0;
		lapsLeft = 0;
		engineThrust = 0;
		roadAccum = 0;
		startLap = 1;
		activeCount = 2;
		racerShift = new int[2];
		shiftCount = 0;
		playerChar = 0;
		energy = 0;
		hintSlotA = -1;
		hintSlotB = -1;
		hintSlotC = -1;
		hintSlotD = -1;
		hintSlotE = -1;
		frameCounter = 0;
		eventId = 0;
		cooldownTimes = new long[2];
		impulse2 = new int[2];
		velocity = new int[2];
		accelStep = new int[2];
		stunCount = new int[2];
		spawnIndex = new int[2];
		aiMode = new byte[2];
		crashStreak = new byte[2];
		moveData = new byte[]{0, 1, 2, 3, 4, 5, 6, 21, 20, 19, 18, 17};
		speed = new int[2];
		statusLevel = 100;
		statusBits = 0;
		digitData = null;
		track = null;
		stageTables2 = new byte[2][];
		trackLengths = new int[130];
		trackLength = 0;
		trackScales = new int[130];
		checkpoints = new int[130];
		trackCounts = new int[130];
		trackIndex = new int[2];
		digitIndex = new int[2];
		effectIds = new int[50];
		effectTimes = new long[50][2];
		waitCounter = 0;
		streams = new Triple[30];
		rankValues = new byte[]{0, 2, 3, 1, 4, 5};
		selectedStage = -1;
		imageBase = -1;
		screenSizeIndex = 0;
		loadProgress = 0;
		loadTotal = 0;
		loadTimer = 0;
		scoreTable = new int[10];
		leftSoftLabel = "";
		rightSoftLabel = "";
		dataInput = null;
		dataStream = null;
		angleTable = new int[64];
		resourceOpen = 0;
		player = null;
		currentSound = -1;
		idleTicks = 0;
		recordBuffer2 = new byte[3000];
		soundIds = new int[50];
		soundFiles = new String[]{"cursol.mid", "select.mid", "title.mid", "choice.mid", "talk.mid", "game0.mid", "game1.mid",
				"123.mid", "crash.mid", "ditch.mid", "drift.mid", "engine1.mid", "engine2.mid", "engine3.mid",
				"engine4.mid", "engine5.mid", "extend.mid", "go.mid", "lose.mid", "win.mid", "end.mid"};
		initializeCounter = false;

		midlet = owner;

		this.setFullScreenMode(true);

		this.platform = System.getProperty("microedition.platform");

		// platform names starting with 'D' (68) or 'F' (70); 'S' (83) at index 5 also counts as type 2
		byte[] bytes;
		if ((bytes = this.platform.getBytes())[0] == 68)
		{
			this.extraLeading = 1;
			if (bytes.length >= 6 && bytes[5] == 83)
			{
				this.extraLeading = 2;
			}
		}
		if (bytes[0] == 70)
		{
			this.extraLeading = 2;
		}

		// Font size 8 is SIZE_SMALL and size 0 is SIZE_MEDIUM, both with the system face and plain
		// style.
		font = Font.getFont(0, 0, 8);
		fontMedium = Font.getFont(0, 0, 0);
		// All drawing goes to a fixed 240x240 back buffer, whatever the real display size.
		canvasWidth = 240;
		canvasHeight = 240;
		backBuffer = Image.createImage(canvasWidth, canvasHeight);
		backBuffer2 = backBuffer.getGraphics();

		short[][] sizes = {{240, 240}, {208, 208}, {176, 220}, {176, 208}, {128, 160}, {128, 128}};
		screenSizeIndex = 0;
		for (int i1 = 0; i1 < sizes.length; i1++)
		{
			if (sizes[i1][0] == canvasWidth && sizes[i1][1] == canvasHeight)
			{
				// Sizes come in pairs that share one index, so 240x240 and 208x208 give 0, the two
				// 176-wide sizes give 1, and the two 128-wide sizes give 2. With the fixed 240x240
				// canvas the first entry always matches.
				screenSizeIndex = i1 >> 1;
				break;
			}
		}

		// 16.16 fixed-point scale of the shorter side relative to 240
		if (canvasWidth > canvasHeight)
		{
			// For example, 240 << 16 / 240 = 65536, which is 1.0. A 128 side gives 34952, about
			// 0.53.
			pulse = (canvasHeight << 16) / 240;
		}
		else
		{
			pulse = (canvasWidth << 16) / 240;
		}
		screenWidth = canvasWidth;
		screenHeight = canvasHeight;
		perspective = pulse;
		if (screenWidth == 128)
		{
			// On 128-wide screens text is scaled by about 340/256 of the screen scale. For
			// example, 34952 * 340 >> 8 = 46420, where 34952 is 128/240 in 16.16.
			perspective = pulse * 340 >> 8;
		}
		halfWidth = screenWidth >> 1;
		halfHeight = screenHeight >> 1;
		rowScale = 4;
		if (screenWidth == 128)
		{
			rowScale = 2;
		}
		smallScreen = 0;
		if (screenWidth == 128 && screenHeight == 128)
		{
			smallScreen = 1;
		}

		random = new Random();

		fileSizes = new int[100];
		fileIds = new int[100];
		for (int i1 = 0; i1 < 100; i1++)
		{
			fileSizes[i1] = 0;
			fileIds[i1] = 0;
		}

		gameVars = new int[50];
		strings = new String[70];
		initChannels();
		images = new Image[43];
		imageIds = new int[43];
		barImages = new Image[5];
		for (int i1 = 0; i1 < 43; i1++)
		{
			images[i1] = null;
		}
		for (int i1 = 0; i1 < 5; i1++)
		{
			barImages[i1] = null;
		}

		// The 300-byte block / 15 gives a 20-byte second block.
		saveData = new byte[300 / 15];

		// Key 999 marks that defaults have been written. On a first run it is set to 1, then a
		// 300-byte settings block goes to key 1000 and a 20-byte block to key 1500. Later runs
		// read both blocks back with the same sizes.
		if ( readIntValue(999, 1) == 0 )
		{
			dataBytes = new byte[300];
			saveIntValue(999, 1, 1);
			for ( int loop = 0; loop < 300; loop++ )
			{
				dataBytes[loop] = 0;
			}
			// Default volume, vibration and effects values live at offsets 10, 11 and 12. They are
			// read back from the same offsets below, so the two places must stay in step.
			dataBytes[10] = 2;
			dataBytes[11] = 1;
			dataBytes[12] = 1;
			saveByteArray(1000, dataBytes);

			for (int loop = 0; loop < 300 / 15; loop++)
			{
				saveData[loop] = 0;
			}
			saveByteArray(1500, saveData);
		}
		else
		{
			dataBytes = readByteArray(1000, 300);
			saveData = readByteArray(1500, 300 / 15);
		}

		soundState = dataBytes[10];
		vibrationEnabled = dataBytes[11];
		effectsEnabled = dataBytes[12];
		pageIndex = 255;
		fadeStep = 0;
		dataLoaded = 0;

		try
		{
			// Light 0 is set to level 100. Any exception from this call is ignored so start-up
			// continues.
			DeviceControl.setLights(0, 100);
		}
		catch (Exception ex)
		{
		}

		// The unlock bits are kept at offset 50 of the settings block.
		unlockMask = dataBytes[50];

		// Cash is stored big-endian in bytes 212 to 215, and each byte is masked with 0xFF so a
		// negative byte doesn't spread its sign bits. For example, bytes 0, 0, 1, 44 give 300.
		cash = (dataBytes[212] & 0xFF) << 24 | (dataBytes[213] & 0xFF) << 16 | (dataBytes[214] & 0xFF) << 8 | dataBytes[215] & 0xFF;

		// centerX below divides by charWidth2, so it must be non-zero once setFont2
		// returns. With 8-pixel characters the 240-pixel width gives (240 - 6) / 8 = 29 characters
		// per line.
		setFont2(font);
		// characters per line, leaving a 3-pixel margin on each side
		centerX = (screenWidth - 6) / charWidth2;
		cellWidth = charWidth2;
		cellHeight = lineHeight;

		resetState();

		// Starts the back buffer as solid black at its full 240x240 size.
		backBuffer2.setColor(0, 0, 0);
		backBuffer2.fillRect(0, 0, 240, 240);
	}

	/**
	 * Clears scroll, cursor, key and timing state. It sets running to true so the loop can go on.
	 */
	private void resetState()
	{
		scrollState = 0;
		textState = 0;
		listDepth = 0;
		running = true;
		frameTime = 0;
		keysPrevious = 0;
		keyState = 0;
		vibrating = 0;
		turnCount = 0;
		selectFlag = 0;
		menuTime = 0;
	}

	/**
	 * Staged loader, called repeatedly. It returns false until the stage is built. The first call
	 * only advances loadStep and the second releases the previous stage. The third does the
	 * loading for loadState, resets loadStep to 0 and returns true. Every call first sleeps 150
	 * ms.
	 */
	private boolean loadLevel(int loadState)
	{
		pause(150);
		if (loadStep == 0)
		{
			loadStep++;
			gameActive = false;
			return false;
		}
		// Release step: it drops the previous stage's references, clears strings, gameVars and
		// images, and stops all channels. The gc call then makes room before the next call starts
		// decoding new images.
		if (loadStep == 1)
		{
			this.gameActive = false;
			this.loadStep++;

			setFont2(font);

			imageBase = -1;
			leftCars = null;
			bubbles = null;
			obstacles = null;
			enemies = null;
			rightCars = null;
			sceneObjects = null;
			columnWidths = null;
			columnX = null;
			columnScale = null;
			columnSpeed = null;
			columnDrift = null;
			columnOffset = null;
			stageMessages = null;
			itemTypes = null;
			gameState = 255;
			messageFlag = 0;
			this.frameStamp = 0L;
			clock = 0L;
			scrollState = 0;
			textState = 0;
			vibrate(0, 0);
			for (int i1 = 0; i1 < 70; i1++)
			{
				strings[i1] = null;
			}
			for (int i1 = 0; i1 < 50; i1++)
			{
				gameVars[i1] = 0;
			}
			// Slots are only set to null. No image is drawn or disposed here.
			for (int i1 = 42; i1 >= 0; i1--)
			{
				if (images[i1] != null)
				{
					images[i1] = null;
				}
			}
			for (int i1 = 4; i1 >= 0; i1--)
			{
				if (barImages[i1] != null)
				{
					barImages[i1] = null;
				}
			}
			pause(2);
			stopAllChannels();
			pause(2);
			pause(2);
			setSoftKeyLabels("", "");
			turnCount = 0;
			imageData = null;
			stageData = null;
			characterMessages = null;
			barVisible = 0;
			System.gc();

			return false;
		}
		if (loadState >= 2)
		{
			// The message box is as wide as one full text line plus a 6-pixel margin, and as tall
			// as four lines plus 8 pixels. For example, 29 characters of 8 pixels give 238 pixels.
			final int boxWidth = centerX * cellWidth + 6;
			final int padding = 6;
			final int line = 4;
			final int textHeight = cellHeight * line + padding;
			final int boxHeight = textHeight + 2;
			if (barImages[line] != null)
			{
				barImages[line] = null;
			}
			// barImages slot 4 is rebuilt for every stage of 2 or more, so any image left there
			// from the last stage is dropped first.
			barImages[line] = Image.createImage(boxWidth, boxHeight);
			final Graphics g = barImages[line].getGraphics();
			drawGradientBox(g, 0, 0, boxWidth, boxHeight, 0, 0, 0);

			openResource("image.out");
			imageData = readByteArrays();
			closeResource();

			// Entries 84 to 89 of image.out become images 37 to 42. If any decode throws, the
			// exception is ignored and that slot and the ones after it stay null.
			try
			{
				images[37] = Image.createImage(imageData[84], 0, imageData[84].length);
				images[38] = Image.createImage(imageData[85], 0, imageData[85].length);
				images[39] = Image.createImage(imageData[86], 0, imageData[86].length);
				images[40] = Image.createImage(imageData[87], 0, imageData[87].length);
				images[41] = Image.createImage(imageData[88], 0, imageData[88].length);
				images[42] = Image.createImage(imageData[89], 0, imageData[89].length);
			}
			catch (Exception ex)
			{
			}

			// Stage 4 also needs map data and the character message table. Car-specific message
			// tables "st<type>.dat" are read only when mode2 is not 2.
			if (loadState == 4)
			{
				openResource("map.out");
				stageData = readByteArrays();
				closeResource();
				characterMessages = readStringTable("charactor_mess.dat");

				if (mode2 != 2)
				{
					stageMessages = new String[2][];
					stageMessages[0] = readStringTable(new StringBuffer("st").append(carTypes[0]).append(".dat").toString());
					// A second stage message table is read only when there is a second car.
					if (carTypes[1] != -1)
					{
						stageMessages[1] = readStringTable(new StringBuffer("st").append(carTypes[1]).append(".dat").toString());
					}
				}
			}
		}
		switch (loadState)
		{
		case 2:
			for (int i1 = 0; i1 < 3; i1++)
			{
				soundIds[i1] = i1;
			}
			soundIds[3] = 5;
			loadImage(0, 0, 2);
			activeIcon = 0;
			loadImage(0, 1, 3);
			loadImage(0, 2, 0);
			loadImage(0, 3, 1);
			loadImage(0, 4, 33);
			loadImage(0, 5, 34);
			loadImage(0, 6, 44);
			loadImage(0, 7, 59);
			loadImage(0, 8, 60);
			loadImage(0, 9, 61);
			// Decoded images are kept and the raw data is dropped so the gc call can reclaim it.
			imageData = null;
			System.gc();
			break;
		case 3:
		case 5:
			for (int i1 = 0; i1 < 2; i1++)
			{
				soundIds[i1] = i1;
			}
			soundIds[2] = 3;
			loadImage(0, 0, 2);
			activeIcon = 0;
			loadImage(0, 1, 3);
			loadImage(0, 2, 7);
			loadImage(0, 3, 8);
			// Only entries 0 to 8 of imageData are released here. The rest stay referenced after
			// the load ends.
			for (int i1 = 0; i1 < 9; i1++)
			{
				imageData[i1] = null;
			}
			System.gc();
			break;
		case 4:
			// Slot 18 is a blank mutable 110x64 image for this stage.
			images[18] = Image.createImage(110, 64);
			for (int i1 = 0; i1 < 2; i1++)
			{
				soundIds[i1] = i1;
			}
			// For the race, slot 2 is 5 plus selectedCar (0 or 1). Slots 4 to 17 take 7 to 20, which
			// match the last 14 entries of soundFiles.
			soundIds[2] = 5 + selectedCar;
			soundIds[3] = 4;
			for (int i1 = 0; i1 < 14; i1++)
			{
				soundIds[i1 + 4] = i1 + 7;
			}
			loadImage(0, 1, 2);
			activeIcon = 1;
			loadImage(0, 2, 3);
			loadImage(0, 3, 4);
			// This case selects background image 6 instead of 5.
			backgroundVariant = 0;
			if (mode2 == 0 && carTypes[1] == 2)
			{
				backgroundVariant = 1;
			}
			loadImage(0, 4, 5 + backgroundVariant);
			if (mode2 == 0)
			{
				imageBase = 8;
				// Car images sit two ids apart, 17 + 2 * type. For example, type 0 uses 17 and
				// type 1 uses 19. Type 3 also loads the next pair, 23 and 25, and type 5 uses the
				// fixed ids 38 and 40.
				loadImage(0, 8, 17 + (carTypes[0] << 1));
				if (carTypes[1] == 3)
				{
					loadImage(0, 9, 17 + (carTypes[1] << 1));
					loadImage(0, 10, 17 + (carTypes[1] + 1 << 1));
				}
				else if (carTypes[1] == 5)
				{
					loadImage(0, 9, 38);
					loadImage(0, 10, 40);
				}
				else
				{
					loadImage(0, 9, 17 + (carTypes[1] << 1));
				}
				activeCount = 2;
			}
			else
			{
				activeCount = 2;
				// A carTypes[1] of -1 means there is no second car. Every load for the second car
				// below checks for it.
				if (carTypes[1] == -1)
				{
					activeCount = 1;
				}
				if (mode2 == 2)
				{
					imageBase = 8;
					loadImage(0, 8, 29);
					activeCount = 1;
					// When challengeType is 1 this mode runs with two cars and sets carTypes[1] to 1.
					// This happens before the slot 15 and slot 6 images are loaded below, so those
					// use type 1.
					if (challengeType == 1)
					{
						activeCount = 2;
						carTypes[1] = 1;
					}
				}
				else
				{
					loadImage(0, 8, 17 + (carTypes[0] << 1));
					if (carTypes[1] != -1)
					{
						loadImage(0, 9, 17 + (carTypes[1] << 1));
					}
				}
			}
			// Slots 14 and 15 take ids 45 + 2 * type. Slots 5 and 6 below take 9 + type.
			loadImage(0, 14, 45 + (carTypes[0] << 1));
			if (carTypes[1] != -1)
			{
				loadImage(0, 15, 45 + (carTypes[1] << 1));
			}
			loadImage(0, 5, 9 + carTypes[0]);
			if (carTypes[1] != -1)
			{
				loadImage(0, 6, 9 + carTypes[1]);
			}

			loadImage(0, 7, 16);

			loadImage(0, 11, 36);
			loadImage(0, 12, 37);
			loadImage(0, 13, 42 + selectedCar);

			loadImage(0, 16, 62);
			resumeFlag = 0;
			imageData = null;
			System.gc();
			break;
		case 6:
			for (int i1 = 0; i1 < 2; i1++)
			{
				soundIds[i1] = i1;
			}
			soundIds[2] = 3;
			loadImage(0, 0, 3);
			loadImage(0, 1, 9);
			loadImage(0, 2, 2);
			activeIcon = 2;
			imageData = null;
			System.gc();
			break;
		case 7:
			for (int i1 = 0; i1 < 2; i1++)
			{
				soundIds[i1] = i1;
			}
			soundIds[2] = 3;
			loadImage(0, 0, 2);
			activeIcon = 0;
			loadImage(0, 1, 9);
			loadImage(0, 2, 3);
			imageData = null;
			System.gc();
			break;
		default:
			break;
		}
		// Resetting here makes the next loadLevel call begin again with the release step, whatever
		// loadState it is given.
		loadStep = 0;

		gameActive = true;
		return true;
	}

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
                splashActive = false;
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
                        // frameTime is the snapshot of instanceCount that the whole tick works from.
                        frameTime = instanceCount;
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
                                                    setSoftKeyLabels(labels2[3], "");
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
                                                                    setSoftKeyLabels("", "");
                                                                    menuSubState = 20;
                                                                    break menu;
                                                                case 4:
                                                                    // On the race page item 4 does not quit. gameState
                                                                    // 255 reruns the race setup, resumeFlag keeps the
                                                                    // intro text from showing again, and the menu closes
                                                                    // through substate 3.
                                                                    if (pageIndex == 4) {
                                                                        gameState = 255;
                                                                        setSoftKeyLabels(labels2[3], "");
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
                                                                setSoftKeyLabels(labels2[3], "");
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
                                                                    setSoftKeyLabels(labels2[3], "");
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
                                                    // moving up from 0 wraps to itemTotal - 1. Each
                                                    // direction accepts either of two key bits.
                                                    if (menuCursor < itemTotal - 1) {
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
                                                menuCursor = (byte) (itemTotal - 1);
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
                                                                setSoftKeyLabels(labels2[3], "");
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
                                                                    setSoftKeyLabels(labels2[3], "");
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
                                                                    stopChannel(channel);
                                                                }
                                                            }
                                                            // soundState copies the stored byte so the new
                                                            // volume applies at once. The byte is written to
                                                            // record 1000 only when the menu closes through
                                                            // substate 3.
                                                            soundState = dataBytes[10];
                                                            if (soundState != 0 && menuType >= 2) {
                                                                resumeFirstChannel(0);
                                                            }
                                                        } else {
                                                            // Options after the first are 0/1 flags toggled in
                                                            // place at dataBytes[10 + listCursor]. Option 1
                                                            // feeds vibrationEnabled and every later option feeds
                                                            // effectsEnabled. optionNames.length sets how many there are.
                                                            dataBytes[10 + listCursor] ^= 1;
                                                            if (listCursor == 1) {
                                                                vibrationEnabled = dataBytes[10 + listCursor];
                                                            } else {
                                                                effectsEnabled = dataBytes[10 + listCursor];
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
                                                    resumeFirstChannel(0);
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
                                                        // The lanes and cash held since start-up go too, and
                                                        // the menu's setup counts the lanes again.
                                                        unlockMask = 0;
                                                        cash = 0;
                                                        gameState = 255;
                                                        saveByteArray(1000, dataBytes);
                                                        setSoftKeyLabels(labels2[3], "");
                                                        menuSubState = 3;
                                                        break;
                                                    }
                                                    setSoftKeyLabels(labels2[4], "");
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
                                                showNotify();
                                                fadeStep = 1;
                                                if (dataLoaded == 0) {
                                                    // A record that does not start with the expected
                                                    // four-byte header value is treated as holding no
                                                    // files. Otherwise a one-byte count follows at 4,
                                                    // and four-byte sizes start at 5, so file i's
                                                    // size is at 5 + 4i (file 2 at byte 13).
                                                    if (readIntValue(0, 4) != -19088744) {
                                                        fileCount = 0;
                                                    } else {
                                                        fileCount = readIntValue(4, 1);
                                                    }
                                                    for (int i = 0; i < fileCount; i++) {
                                                        fileSizes[i] = readIntValue(5 + (i << 2), 4);
                                                    }
                                                    for (int i = 0; i < fileCount; i++) {
                                                        // A file is accepted only if the two-byte id at its
                                                        // start matches the two bytes just before
                                                        // sectionOffset(i + 1). The first mismatch stops
                                                        // the scan, and fileIds from that file on are left
                                                        // as they were.
                                                        int id = readIntValue(sectionOffset(i), 2);
                                                        if (id != readIntValue(sectionOffset(i + 1) - 2, 2)) {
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
                                                        openResource("binary.out");
                                                        byte[][] blocks = readByteArrays();
                                                        closeResource();
                                                        for (int i = 0; i < angleTable.length; i++) {
                                                            // Block 0 holds 16-bit values low byte first, so
                                                            // bytes 0x34, 0x12 give 0x1234. It needs at least 2
                                                            // * angleTable.length bytes.
                                                            angleTable[i] = (blocks[0][(i << 1) + 1] & 0xff) << 8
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
                                                                    opMenuText = readStringTable("op_menu.dat");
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
                                                        openResource("dam.out");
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
                                                        if (scrollState != 1 && (textState & 0xf) == 0) {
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
                                                                                setSoftKeyLabels(labels2[4], "");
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
                                                            setSoftKeyLabels(labels2[3], "");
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
                                                                    setSoftKeyLabels(labels2[3], "");
                                                                    clearBanner();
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
                                                        setSoftKeyLabels(labels2[3], "");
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
                                                            if ((textState & 0xf) != 0) {
                                                                if (mode2 != 0 && gameVars[31] != 0) {
                                                                    setSoftKeyLabels("", "");
                                                                    gameVars[31] = 0;
                                                                }
                                                            } else {
                                                                if (mode2 != 0 && gameVars[31] == 0) {
                                                                    setSoftKeyLabels(labels2[4], "");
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
                                                                                            setSoftKeyLabels("", "");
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
                                                                                    setSoftKeyLabels("", "");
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
                                                                                    setSoftKeyLabels("", "");
                                                                                    setSlide(2, 20);
                                                                                    gameVars[2] = 1;
                                                                                }
                                                                            } else {
                                                                                gameVars[2] = 0;
                                                                                gameState = 10;
                                                                                setSoftKeyLabels("", "");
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
                                                            setSoftKeyLabels(labels2[4], "");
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
                                                                                setSoftKeyLabels("", "");
                                                                                gameState = 2;
                                                                                gameVars[12] = 0;
                                                                                gameVars[13] = screenWidth;
                                                                                gameVars[14] = 0;
                                                                            }
                                                                            break;
                                                                        case 2:
                                                                            if (gameVars[13]++ > 15) {
                                                                                setSoftKeyLabels("", "");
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
                                                                times[i] = readDataInt(saveSlotBase + (i << 2));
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
                                                            startText(characterMessages[(laneIndex << 1) + 1], 0,
                                                                    screenHeight - (lineHeight * rowScale + 6) - 10, centerX,
                                                                    rowScale, 0, 176, 0);
                                                            gameState = 5;
                                                            setSoftKeyLabels(labels2[5], "");
                                                        } else {
                                                            gameVars[14] = 0;
                                                            gameState = 6;
                                                        }
                                                        clearBanner();
                                                        break screen;
                                                    case 5:
                                                        if ((keyState & 0x200000) != 0) {
                                                            resetTextState();
                                                            break screen;
                                                        }
                                                        if ((textState & 0xf) == 0) {
                                                            gameState = 40;
                                                            if (mode2 == 0) {
                                                                setSoftKeyLabels("", "");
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
                                                                textColor = packColor(255, 255, 0);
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
                                                                    textColor = packColor(255, 255, 0);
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
                                                        if ((textState & 0xf) == 0) {
                                                            setSoftKeyLabels(labels2[3], "");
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
                                                                    startText(characterMessages[laneIndex << 1], 0,
                                                                            screenHeight - (lineHeight * rowScale + 6) - 10,
                                                                            centerX, rowScale, 0, 176, 0);
                                                                } else {
                                                                    startText(characterMessages[12 + challengeType], 0,
                                                                            screenHeight - (lineHeight * rowScale + 6) - 10,
                                                                            centerX, rowScale, 0, 176, 0);
                                                                }
                                                                setSoftKeyLabels(labels2[5], "");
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
                                                                textColor = packColor(255, 255, 0);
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
                                                        if ((textState & 0xf) == 0) {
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
                                                                    textColor = packColor(255, 255, 0);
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
                                                                    textColor = packColor(255, 255, 0);
                                                                }
                                                                lapsLeft--;
                                                            }
                                                        }
                                                        break screen;
                                                    case 46:
                                                        if ((textState & 0xf) == 0) {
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
                                                        cameraY = 3932160;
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
                                                        effectStep2 = 0;
                                                        effectIndex = 0;
                                                        effectCount = 0;
                                                        digitIndex[0] = 0;
                                                        digitIndex[1] = 0;
                                                        digitData = null;
                                                        track = null;
                                                        // The first two bytes of the stage table are a
                                                        // big-endian byte count of 3-byte records. For
                                                        // example, 0x00 0x1E is 30 bytes, which is 10
                                                        // records. Each record gives its first two bytes to
                                                        // digitData and its third to track.
                                                        trackBitsA = ((stageTables2[selectedCar][0] & 0xff) << 8
                                                                | stageTables2[selectedCar][1] & 0xff) / 3;
                                                        digitData = new byte[trackBitsA << 1];
                                                        track = new byte[trackBitsA];
                                                        for (int i = 0; i < trackBitsA; i++) {
                                                            digitData[i << 1] = stageTables2[selectedCar][2 + i * 3];
                                                            digitData[(i << 1) + 1] = stageTables2[selectedCar][2 + i * 3 + 1];
                                                            track[i] = stageTables2[selectedCar][2 + i * 3 + 2];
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
                                                        step = (65536 - timeLimits[selectedCar]) / checkpointCount;
                                                        trackLength = total;
                                                        int run = 0;
                                                        int marker = 0;
                                                        for (int i = 0; i < digitData.length >> 1; i++) {
                                                            if (track[i] == 2 || track[i] == 3) {
                                                                // Each record of type 2 or 3 is stored as type |
                                                                // index << 16, so record 7 of type 2 gives 0x70002.
                                                                // trackScales holds how many records came since the
                                                                // previous such record.
                                                                trackLengths[marker] = track[i] | i << 16;
                                                                trackScales[marker] = run;
                                                                marker++;
                                                                run = 0;
                                                            }
                                                            run++;
                                                        }
                                                        trackIndex[0] = 0;
                                                        trackIndex[1] = 0;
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
                                                        mapHeight = images[4].getHeight();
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
                                                            lastScore = readDataInt(saveSlotBase);
                                                            // In mode2 2 fuel stays -1, so those races have no
                                                            // fuel limit.
                                                            fuel = fuelTable[selectedCar] << 10;
                                                        } else {
                                                            saveSlotBase = 172 + 20 * selectedCar;
                                                            lastScore = readDataInt(saveSlotBase);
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
                                                        sceneObjects = null;
                                                        obstacles = new Vector3[12];
                                                        sceneObjects = new Triple[12];
                                                        for (int i = 0; i < 6; i++) {
                                                            obstacles[i] = new Vector3(this, -270, 60, 250 - i * 41 << 16);
                                                            objectTypes[i] = leftBlink;
                                                            obstacles[i + 6] = new Vector3(this, 220, 60, 250 - i * 41 << 16);
                                                            objectTypes[i + 6] = leftAnim;
                                                        }
                                                        objectIndex = 0;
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
                                                                    objectTypes[i] = leftBlink;
                                                                    // bonusMode is acted on at i = 0 and then cleared,
                                                                    // so bonusIndex can only become 0 (bonusMode 1) or 6
                                                                    // (bonusMode 2).
                                                                    if (bonusMode == 1) {
                                                                        bonusIndex = i;
                                                                        bonusMode = 0;
                                                                    }
                                                                    obstacles[i + 6] = new Vector3(this, 220, 60, 250 - i * 41 << 16);
                                                                    objectTypes[i + 6] = leftAnim;
                                                                    if (bonusMode == 2) {
                                                                        bonusIndex = i + 6;
                                                                        bonusMode = 0;
                                                                    }
                                                                }
                                                                objectIndex = 0;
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
                                                        if (scrollState != 1 && (textState & 0xf) == 0) {
                                                            if (gameVars[12]++ > 4) {
                                                                gameVars[11] ^= 1;
                                                                gameVars[12] = 0;
                                                            }
                                                            if ((keyState & 0x20000) == 0 && (keyState & 4) == 0) {
                                                                if ((keyState & 0x80000) == 0 && (keyState & 0x100) == 0) {
                                                                    if ((keyState & 0x100000) == 0 && (keyState & 0x20) == 0) {
                                                                        if ((keyState & 0x200000) != 0) {
                                                                            gameState = 10;
                                                                            setSoftKeyLabels("", "");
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
                                                                            setSoftKeyLabels("", "");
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
                                                        setSoftKeyLabels(labels2[4], "");
                                                        break screen;
                                                    default:
                                                        break screen;
                                                }
                                            case 7:
                                                // upgrade shop
                                                switch (gameState) {
                                                    case 0:
                                                        if (scrollState != 1 && (textState & 0xf) == 0) {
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
                                                                                setSoftKeyLabels("", "");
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
                                                            if ((textState & 0xf) != 0) {
                                                                break screen;
                                                            }
                                                            startText(labels2[33], 0, 0, centerX, 2, 0, 241, 0);
                                                            gameVars[21] = 1;
                                                        }
                                                        if (textState == 5) {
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
                                                                    setSoftKeyLabels(labels2[4], "");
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
                                                        if ((textState & 0xf) == 0) {
                                                            setSoftKeyLabels(labels2[4], "");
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
                                                        setSoftKeyLabels(labels2[4], "");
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
                            updateTextBox();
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
                        // Once idleTicks has reached 5 it counts up on every tick. From 9
                        // onward, bits 0x20 and 0x100000 are removed from instanceCount on each tick.
                        if (idleTicks >= 5) {
                            idleTicks++;
                            if (idleTicks > 8) {
                                instanceCount = instanceCount & ~0x20 & ~0x100000;
                            }
                        }
                        try {
                            Graphics graphics = backBuffer2;
                            graphics.setFont(font2);
                            switch (pageIndex) {
                                case 0:
                                    clearScreen(graphics);
                                    break;
                                case 1:
                                    clearScreen(graphics);
                                    break;
                                case 2:
                                    // States 240..255 draw nothing here, which covers setup state
                                    // 255.
                                    if ((gameState & 0xf0) != 240) {
                                        // pulse is 16.16. logoY centres images[2] and pushes the
                                        // title down by 10 scaled pixels.
                                        int logoY = (10 * pulse >> 16) + (screenHeight - images[2].getHeight() >> 1);
                                        clearScreen(graphics);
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
                                        drawBanner(graphics);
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
                                        clearScreen(graphics);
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
                                                drawSprite(graphics, 6, gameVars[7] + 15 - shift,
                                                        rowY + height + (screenHeight >> 2) - 3 - rivalHeight, rivalWidth, rivalHeight,
                                                        atlas[rival + 3][3][0], atlas[rival + 3][3][1], atlas[rival + 3][3][2],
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
                                        if ((textState & 0xf) == 0 && gameVars[3] == 0) {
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
                                    drawStageSelect(graphics);
                                    break;
                                case 7:
                                    drawUpgradeShop(graphics);
                                    break;
                                default:
                                    break;
                            }
                            // text box overlay
                            if ((textState & 0xf) != 0) {
                                if (iconIndex != -1 && imageBase != -1) {
                                    int width = images[imageBase + iconIndex].getWidth();
                                    int height = images[imageBase + iconIndex].getHeight();
                                    drawSprite(graphics, imageBase + iconIndex, screenWidth - width >> 1, barY - height, width,
                                            height, 0, 0, images[imageBase + iconIndex].getWidth(),
                                            images[imageBase + iconIndex].getHeight(), 0);
                                }
                                if (barVisible != 0) {
                                    drawImageClipped(graphics, barImages[4], barX, barY - 3, 0, 0, barWidth, barHeight);
                                    graphics.setColor(255, 255, 255);
                                    graphics.fillRect(barX + barWidth, barY - 3, canvasWidth - barX - barWidth, barHeight);
                                } else {
                                    drawImageClipped(graphics, barImages[4], barX, barY, 0, 0, barWidth, barHeight + 2);
                                }
                                // The blinking marker is drawn while the bar is hidden, blinkPhase
                                // is even, and the low nibble is 3 or 4.
                                if (barVisible == 0 && (blinkPhase & 1) == 0 && ((textState & 0xf) == 3 || (textState & 0xf) == 4)) {
                                    drawImageClipped(graphics, images[activeIcon], screenWidth - atlas[0][25][2] >> 1,
                                            barY + textRows * cellHeight + 6, atlas[0][26][0], atlas[0][26][1],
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
                midlet.terminate();
                return;
            }
        }
    }

    private void resetAllSlots()
    {
        for (int i = 0; i < 6; i++)
            resetSlot(i);

        hintSlotA = -1;
        hintSlotB = -1;
        hintSlotC = -1;
        hintSlotD = -1;
        eventId = -1;
    }

    private void resetSlot(int index)
    {
        // Indexes 0 to 5 are cleared. -1 returns with no change, so an unset handle can be passed
        // directly.
        if (index < 0 || index > 5)
            return;
        animStage[index] = 0;
        for (int j = 0; j < 6; j++)
        {
            animOffX[index][j] = 0;
            animOffY[index][j] = 0;
        }

    }

    private int allocSlot(int requestedIndex, int animId, int typeId, int x, int y, int spacing,
						  int depth, int packed)
    {
        // Returns -1 while busy, or when no slot is free. A requested index other than -1 is
        // overwritten whatever its state.
        if (busy != 0)
            return -1;
        int result = -1;
        if (requestedIndex != -1)
        {
            animStage[requestedIndex] = 1;
            animValue[requestedIndex] = 0;
            animTimer[requestedIndex] = 0;
            animType[requestedIndex] = (byte)typeId;
            animTrack[requestedIndex] = (byte)animId;
            slotX[requestedIndex] = x;
            slotY[requestedIndex] = y;
            slotDepth[requestedIndex] = depth;
            slotSpeed[requestedIndex] = spacing;
            animPacked[requestedIndex] = packed;
            for (int j = 0; j < 6; j++)
            {
                animOffX[requestedIndex][j] = 0;
                animOffY[requestedIndex][j] = 0;
            }

            result = requestedIndex;
        } else
        {
            for (int slot = 0; slot < animStage.length; slot++)
            {
                if (animStage[slot] != 0)
                    continue;
                animStage[slot] = 1;
                animValue[slot] = 0;
                animTimer[slot] = 0;
                animType[slot] = (byte)typeId;
                animTrack[slot] = (byte)animId;
                slotX[slot] = x;
                slotY[slot] = y;
                slotDepth[slot] = depth;
                slotSpeed[slot] = spacing;
                animPacked[slot] = packed;
                for (int j = 0; j < 6; j++)
                {
                    animOffX[slot][j] = 0;
                    animOffY[slot][j] = 0;
                }

                result = slot;
                break;
            }

        }
        return result;
    }

    private void drawSlots(Graphics g)
    {
        if (effectsEnabled == 0) return;
        for (int i = 0; i < animStage.length; i++)    //循环绘制六个slot
        {
            if (animStage[i] == 0)
                continue;
            // Type 6 is a static atlas image taken from entry 33 + (track - 42), not a piece
            // strip.
            if (animType[i] == 6)
            {
                drawImageClipped(g, images[2], slotX[i], slotY[i], atlas[1][33 + (animTrack[i] - 42)][0],
                        atlas[1][33 + (animTrack[i] - 42)][1], atlas[1][33 + (animTrack[i] - 42)][2],
                        atlas[1][33 + (animTrack[i] - 42)][3]);
                continue;
            }
            int drawX = slotX[i];
            int drawY = slotY[i];
            byte trackIdx = animTrack[i];
            int value = animValue[i];
            int scaledWidth = 32 * perspective >> 16;
            int segmentStep = slotSpeed[i] * perspective >> 16;
            int bankAngle = -slotDepth[i];
            int segOff = 0;

            // -1 means centre horizontally, using the first piece's size times the piece count.
            if (drawX == -1)
                drawX = screenWidth - animFrames[trackIdx].length * (((value & 0xf) << 3) * perspective >> 16) >> 1;

            // animValue holds one 4-bit size per piece, lowest nibble first, with each step worth
            // 8 pixels before perspective. For example, nibble 4 at perspective 0x10000 gives 32
            // px. A zero nibble draws nothing but still advances the offset, and pieces past the
            // eighth always read 0.
            for (int s = 0; s < animFrames[trackIdx].length; s++)
            {
                int zScaleReal = 0x10000;
                if ((value & 0xf) != 0)
                {
                    int spriteRealWidth = ((value & 0xf) << 3) * perspective >> 16;
                    int spriteRealHeight = ((value & 0xf) << 3) * perspective >> 16;
                    zScaleReal = (spriteRealWidth << 16) / scaledWidth;
                    drawSprite(
                            g,
                            7,
                            drawX + (-segOff * lookupAngle(0, bankAngle) >> 15) + ((scaledWidth - spriteRealWidth) >> 1) + animOffX[i][s],
                            drawY + (-segOff * lookupAngle(1, bankAngle) >> 15) + ((scaledWidth - spriteRealHeight) >> 1) + animOffY[i][s],
                            spriteRealWidth,
                            spriteRealHeight,
                            (animFrames[trackIdx][s] & 7) << 5,
                            (animFrames[trackIdx][s] >> 3) << 5,
                            32,
                            32,
                            0);
                }
                value >>= 4;
                // Pieces drawn larger than 32 px push the next one further along, in proportion to
                // their 16.16 size ratio.
                segOff += segmentStep * zScaleReal >> 16;
            }

        }

    }

    private Triple toScreen(Vector3 vec)
    {
        Triple triple = new Triple(this);
        int depth = vec.z >> 16;
        // Depth is the whole part of z; 0 is raised to 1 so the divide cannot fail. For example, z
        // of 90 << 16 gives scale 0x8000, half size.
        if (depth == 0)
            depth = 1;
        int scale = 0x2d0000 / depth;
        triple.first = halfWidth + (vec.x * scale >> 16);
        triple.second = halfHeight + (vec.y * scale >> 16);
        triple.third = scale + 15000;
        return triple;
    }

    private Triple toScreenScaled(Vector3 vec)
    {
        Triple triple = new Triple(this);
        int depth = vec.z >> 16;
        // Unlike toScreen, x here is 16.16 and loses its fraction first, while y is still
        // multiplied as given.
        int x = vec.x >> 16;
        if (depth == 0)
            depth = 1;
        int scale = 0x2d0000 / depth;
        triple.second = halfHeight + (vec.y * scale >> 16);
        triple.first = halfWidth + (x * scale >> 16);
        // The smaller hard-mode size affects only the returned scale, not the position.
        if (hardMode != 0)
            scale = scale * 0xb4 >> 8;
        triple.third = scale + 15000;
        return triple;
    }

    //时间轴
    private void updateTimeline(int force)
    {

        if (track != null)
        {
            for (int n = 0; n < activeCount; n++)
            {
                if (trackIndex[n] >= checkpointCount)
                    continue;
                // Still short of the current checkpoint, so interpolate between the previous
                // checkpoint and this one. The upper 16 bits of trackLengths hold the length
                // reached at the previous checkpoint, and trackScales is the 16.16 growth across
                // this span.
                if (checkpoints[trackIndex[n]] > racerPos[n] >> 20)
                {
                    int prevCheckpoint = 0;
                    int prevLength = 0;
                    if (trackIndex[n] > 0)
                    {
                        prevCheckpoint = checkpoints[trackIndex[n] - 1];
                        prevLength = trackLengths[trackIndex[n] - 1] >> 16 & 0xffff;
                    }
                    int count;
                    if ((count = trackCounts[trackIndex[n]]) == 0)
                        count = 1;
                    // Fraction of the span covered, in 16.16. A zero count is treated as 1 so this
                    // never divides by zero.
                    int ratio = (int)((((racerPos[n] >> 20) - prevCheckpoint) << 16) / count);
                    digitIndex[n] = prevLength + (trackScales[trackIndex[n]] * ratio >> 16);
                    if (digitIndex[n] >= track.length)
                        digitIndex[n] = track.length - 1;
                } else
                {
                    // Passing a checkpoint only advances the index; interpolation resumes against
                    // the next checkpoint on the following call.
                    trackIndex[n]++;
                    counts[n] += step;
                }
            }

        }
        if (effectIndex < effectCount)
        {
            if (racerPos[0] > effectTimes[effectIndex][effectStep2])
            {
                // If the car is already past both the start and end of an effect window, the
                // window is closed without its id ever reaching blinkMode.
                if (effectStep2 == 0 && racerPos[0] > effectTimes[effectIndex][effectStep2 + 1])
                    effectStep2++;
                if (effectStep2 == 0)
                {
                    blinkMode = (byte)effectIds[effectIndex];
                    effectStep2++;
                } else
                {
                    effectIndex++;
                    blinkMode = 0;
                    effectStep2 = 0;
                }
            }
        } else
        {
            blinkMode = 0;
        }
		// Effects and checkpoint interpolation above always update. Camera, alerts and script only
		// advance while moving, forced, or in auto mode.
		if (speed[0] == 0 && force == 0 && autoMode == 0)
			return;

		if (lapCount != 0 || moveRemaining != 0)  //图像横向平移
		{
			moveAccum += speed[0];
			if ((moveAccum >> 20) > 0)
			{
				if (moveDir == 0)
				{
					// One step of moveStep for each whole unit of accumulated speed. The camera is
					// held within +-70 whole units.
					cameraX -= moveStep * (moveAccum >> 20);
					if ((cameraX >> 16) < -70)
						cameraX = -4587520;
				} else
				{
					cameraX += moveStep * (moveAccum >> 20);
					if ((cameraX >> 16) > 70)
						cameraX = 4587520;
				}
				// The pan ends exactly on moveTarget once either the distance or the step count
				// runs out.
				moveRemaining -= absoluteValue(moveStep * (moveAccum >> 20));
				if (moveRemaining < 0)
				{
					moveRemaining = 0;
					cameraX = moveTarget;
				}
				lapCount -= moveAccum >> 20;
				if (lapCount <= 0)
				{
					lapCount = 0;
					if (moveRemaining == 0)
						cameraX = moveTarget;
				}
				moveAccum = 0;
			}
		}
		if (nitro != 0) //图像纵向平移
		{
			pulseAccum += speed[0];
			if ((pulseAccum >> 20) > 0)
			{
				if (pulseDir == 0)
				{
					// The vertical camera is kept between 0 and 120 whole units.
					cameraY -= pulseStep * (pulseAccum >> 20);
					if (cameraY < 0)
						cameraY = 0;
				} else
				{
					cameraY += pulseStep * (pulseAccum >> 20);
					if ((cameraY >> 16) > 120)
						cameraY = 7864320;
				}
				nitro -= pulseAccum >> 20;
				if (nitro <= 0)
					nitro = 0;
				pulseAccum = 0;
			}
		}
		if (alertState != 0)
		{
			if (alertStart <= racerPos[0] >> 20 && alertState == 1)
				alertState++;
			if (alertEnd <= racerPos[0] >> 20)
				alertState = 0;
			// The trigger check runs whenever an alert is set, including before alertStart. The
			// low nibble of alertMask allows the left side (x <= -46) and the high nibble allows
			// the right side (x >= 46).
			if (alertState == 0)
			{
				if (hazardState != 0)
					hazardState = 3;
			} else if (hazardState == 0 && aiMode[0] == 0 && (speed[0] >> 14) > 70 && ((pieces[0].x >> 16) <= -46 && (alertMask & 0xf) != 0 || (pieces[0].x >> 16) >= 46 && (alertMask & 0xf0) != 0))
			{
				resetAllSlots();
				if ((pieces[0].x >> 16) <= -46)
				{
					hazardState = 1;
					// The car is placed at -70 or 74 whole units, in 16.16.
					pieces[0].x = -4587520;
				} else
				{
					hazardState = 2;
					pieces[0].x = 4849664;
				}
				impulse = (speed[0] >> 16) * 0xf618;
				if (aiState == 0)
					bonusPosition = -1;
				if (randomInt(100) < 100)
					drawLabel(0, 2);
				int effectX = playerCarViews[0].first - (30 * perspective >> 16);
				int effectY = playerCarViews[0].second - (30 * perspective >> 16);
				if (hintSlotB != -1)
				{
					resetSlot(hintSlotA);
				}
				hintSlotB = -1;
				hintSlotA = -1;
				// speed >> 14 picks the effect: above 145, above 100, or any positive speed.
				if ((speed[0] >> 14) > 145)
				{
					allocSlot(-1, 36, 0, effectX, effectY, 28, 32, 0);
				} else if ((speed[0] >> 14) > 100)
				{
					allocSlot(-1, 35, 0, effectX, effectY, 28, 32, 0);
				} else if ((speed[0] >> 14) > 0)
				{
					allocSlot(-1, 34, 0, effectX, effectY, 28, 32, 0);
				}
				if ((speed[0] >> 14) > 130)
				{
					resetSlot(eventId);
					eventId = -1;
					if (dashMode != 0)
						hintSlotC = allocSlot(-1, 26, 4, -1, (screenHeight >> 1) - (10 * pulse >> 16), 34, 29, 0x10202);
					else
						hintSlotC = allocSlot(-1, 18, 4, -1, (screenHeight >> 1) - (10 * pulse >> 16), 34, 29, 0x10202);
				} else
				{
					resetSlot(eventId);
					eventId = -1;
					if (dashMode != 0)
						hintSlotC = allocSlot(-1, 25, 4, -1, (screenHeight >> 1) - (10 * pulse >> 16), 34, 29, 0x10202);
					else
						hintSlotC = allocSlot(-1, 17, 4, -1, (screenHeight >> 1) - (10 * pulse >> 16), 34, 29, 0x10202);
				}
				setSlotBounds(0, 40000, 0x27100, 61000, -1);
				stopChannel(2);
				playSound(2, 7, -1);
				cooldown2 = 1794;
			}
		}
		if (distanceTravelled != 0)
		{
			if (flashStart <= racerPos[0] >> 20 && distanceTravelled == 1)
				distanceTravelled++;
			if (flashEnd <= racerPos[0] >> 20)
				distanceTravelled = 0;
		}
		if (crashTime != 0L)
		{
			// While a wait is active, no command runs until the car has moved startTime past the
			// position where the wait began.
			if (startTime > racerPos[0] - crashTime)
				return;
			crashTime = 0L;
		}
		if (distance >= script.length)
			return;
		switch (script[distance])
		{
		// Any other opcode does not advance distance, so the same byte is read again on every
		// later call.
		default:
			break;

		case 9:
			distance += commandLengths[script[distance]];
			break;

		case 0:
			// Wait command: hold the script for n whole position units, where racerPos counts 1 <<
			// 20 per unit. lapTime is the running scheduled end of all waits. If the car is
			// already past it, the overshoot is taken off this wait so later waits do not drift;
			// for example, being 2 units late turns a wait of 5 into 3.
			startTime = (script[distance + 1] & 0xff) << 20;
			distance += commandLengths[script[distance]];
			lapTime += startTime;
			crashTime = racerPos[0];
			if (racerPos[0] > lapTime)
				startTime -= racerPos[0] - lapTime;
			break;

		case 1:
			moveDir = script[distance + 1];
			moveRemaining = (script[distance + 2] & 0xff) << 16;
			lapCount = script[distance + 3] & 0xff;
			if (lapCount == 0)
				lapCount = 1;
			// For example, a distance byte of 40 over 8 steps gives moveStep 5 << 16 per unit. The
			// target is fixed now, from the camera's current x.
			moveStep = moveRemaining / lapCount;
			moveAccum = 0;
			if (moveDir == 0)
				moveTarget = cameraX - moveRemaining;
			else
				moveTarget = cameraX + moveRemaining;
			moveRemaining = absoluteValue(moveRemaining);
			distance += commandLengths[script[distance]];
			break;

		case 2:
			pulseDir = script[distance + 1];
			int pulseDistance = (script[distance + 2] & 0xff) << 16;
			nitro = script[distance + 3] & 0xff;
			if (nitro == 0)
				nitro = 1;
			pulseStep = pulseDistance / nitro;
			pulseAccum = 0;
			distance += commandLengths[script[distance]];
			break;

		case 3:
			// Side byte 0 maps to left only (1), 1 to right only (16), and anything else to both
			// (17).
			alertMask = script[distance + 1];
			if (alertMask == 0)
				alertMask = 1;
			else if (alertMask == 1)
				alertMask = 16;
			else
				alertMask = 17;
			// Times are tens of position units ahead of now. For example, byte 3 starts the alert
			// 30 units on.
			alertStart = ((script[distance + 2] & 0xff) * 10) + (int)(racerPos[0] >> 20);
			alertEnd = ((script[distance + 3] & 0xff) * 10) + (int)(racerPos[0] >> 20);
			alertState = 1;
			distance += commandLengths[script[distance]];
			break;

		case 4:
			int blink = 0;
			// Byte 2 value 1 gives 8 and 2 gives 11, with anything else 0. A value of 11 also sets
			// bonusMode by side.
			switch (script[distance + 2])
			{
			case 1:
				blink = 8;
				break;

			case 2:
				blink = 11;
				break;
			}
			if (script[distance + 1] == 0)
			{
				leftBlink = (byte)blink;
				if (blink == 11)
					bonusMode = 1;
			} else
			{
				leftAnim = (byte)blink;
				if (blink == 11)
					bonusMode = 2;
			}
			distance += commandLengths[script[distance]];
			break;

		case 5:
			flashColor = script[distance + 1];
			if (flashColor == 0)
				flashColor = 32;
			else if (flashColor == 1)
				flashColor = 64;
			else
				flashColor = 96;
			flashStart = ((script[distance + 2] & 0xff) * 10) + (int)(racerPos[0] >> 20);
			flashEnd = ((script[distance + 3] & 0xff) * 10) + (int)(racerPos[0] >> 20);
			distanceTravelled = 1;
			distance += commandLengths[script[distance]];
			break;

		case 6:
			boolean added = false;
			// Uses the first of four enemy slots whose kind is -1. With none free, nothing spawns
			// but the command is still consumed.
			for (int slot = 0; slot < 4; slot++)
			{
				if (enemyKinds[slot] != -1)
					continue;
				enemyKinds[slot] = script[distance + 2];
				if (enemyKinds[slot] == 5 || enemyKinds[slot] == 6)
				{
					// kind keeps the raw 5 or 6, because the remap below runs afterwards.
					// Deadlines add the spawn distance plus 10 units (10 << 20).
					kind = enemyKinds[slot];
					if (enemyKinds[slot] == 6)
					{
						deadlines[0] = racerPos[0] + ((script[distance + 3] & 0xff) << 20) + 10485760L;
						deadlines[1] = racerPos[1] + ((script[distance + 3] & 0xff) << 20) + 10485760L;
						flag = 1;
					} else
					{
						deadlines[0] = racerPos[0] + ((script[distance + 3] & 0xff) << 20) + 10485760L;
						deadlines[1] = racerPos[1] + ((script[distance + 3] & 0xff) << 20) + 10485760L;
					}
				}
				switch (script[distance + 1])
				{
				case 0:
					obstacles2[slot] = new Vector3(this, -190, 60, (script[distance + 3] & 0xff) << 20);
					break;

				case 1:
					obstacles2[slot] = new Vector3(this, 190, 60, (script[distance + 3] & 0xff) << 20);
					break;

				case 2:
					obstacles2[slot] = new Vector3(this, 0, 60, (script[distance + 3] & 0xff) << 20);
					break;
				}
				// Kind 7 becomes 13, and kinds 4 to 6 become 17 to 19 and are forced to the left
				// lane.
				if (enemyKinds[slot] < 8)
					if (enemyKinds[slot] >= 7)
						enemyKinds[slot] += 6;
					else if (enemyKinds[slot] >= 4)
					{
						enemyKinds[slot] += 13;
						obstacles2[slot].x = -190;
					}
				added = true;
				break;
			}

			// Rebuild the draw order, farthest first, across occupied slots only. Entries left
			// unused stay -1.
			if (added)
			{
				for (int j = 0; j < 4; j++)
					pedSlot[j] = -1;

				int sortedCount = 0;
				int depths[] = new int[4];
				for (int k = 0; k < 4; k++)
				{
					if (enemyKinds[k] == -1)
						continue;
					depths[sortedCount] = obstacles2[k].z >> 16;
					pedSlot[sortedCount] = (byte)k;
					sortedCount++;
				}

				// sort by depth, farthest first
				for (int a = 0; a < sortedCount; a++)
				{
					for (int b = a + 1; b < sortedCount; b++)
					{
						if (depths[a] < depths[b])
						{
							int tmpDepth = depths[a];
							depths[a] = depths[b];
							depths[b] = tmpDepth;
							byte tmpSlot = pedSlot[a];
							pedSlot[a] = pedSlot[b];
							pedSlot[b] = tmpSlot;
						}
					}

				}

			}
			distance += commandLengths[script[distance]];
			break;

		case 7:
			int repeat = 0;
			int repeatCount = script[distance + 1] & 0xff;
			// Skip past this command before recursing, or each nested call would read the same
			// repeat command again. Each forced call then runs the next command at once and also
			// repeats the timeline, camera and alert steps, so one repeat of n advances the script
			// by n further commands in a single frame.
			for (distance += commandLengths[script[distance]]; repeat < repeatCount; repeat++)
				updateTimeline(1);

			break;

		case 8:
			distance += commandLengths[script[distance]];
			break;
		}
    }

    private int readDataInt(int i)
    {
        // Reads four bytes big-endian from i, so i + 3 must lie inside dataBytes.
        return (dataBytes[i] & 0xff) << 24 | (dataBytes[i + 1] & 0xff) << 16 | (dataBytes[i + 2] & 0xff) << 8 | dataBytes[i + 3] & 0xff;
    }

    private static void sortAscending(int ai[])
    {
        for (int i = 0; i < ai.length; i++)
        {
            for (int k = i + 1; k < ai.length; k++)
            {
                if (ai[i] > ai[k])
                {
                    int tmp = ai[i];
                    ai[i] = ai[k];
                    ai[k] = tmp;
                }
            }

        }
    }

    private void selectRecordTable(int index)
    {
        clearBanner();
        banner = Image.createImage(100, 140);
        Graphics g = banner.getGraphics();
        drawGradientBox(g, 0, 0, 100, 140, 0, 30, 200);
        g.setFont(font2);
        drawCenteredText(g, labels[index / 6], 100 - font2.stringWidth(labels[index / 6]) >> 1, 3, packColor(255, 255, 0));
        if (index < 6)
        {
            int iconX = 100 - (atlas[1][6][2] + atlas[0][5][2]) >> 1;
            drawImageClipped(g, images[activeIcon + 1], iconX, 3 + lineHeight + 6, atlas[1][6][0], atlas[1][6][1],
                    atlas[1][6][2], atlas[1][6][3]);
            drawImageClipped(g, images[activeIcon], iconX + atlas[1][6][2], 3 + lineHeight + 6, atlas[0][5][0] + (index + 1) * atlas[0][5][2],
                    atlas[0][5][1], atlas[0][5][2], atlas[0][5][3]);
        } else
        {
            // Items from 6 upward show a location name instead of an icon.
            drawCenteredText(g, locationNames[(index + 2) - 6], 100 - font2.stringWidth(locationNames[(index + 2) - 6]) >> 1, 9 + lineHeight - 2 - 5, packColor(255, 255, 255));
        }
        // Each item stores five 4-byte values from byte 52 onward. For example, item 2 reads bytes
        // 92 to 111.
        int dataOffset = 0x34 + index * 4 * 5;
        int rowY = 3 + lineHeight + 6 + atlas[1][6][3] + 2;
        for (int row = 0; row < 5; row++)
        {
            int value = readDataInt(dataOffset + (row << 2));
            drawImageClipped(g, images[activeIcon], 10, rowY + (5 + atlas[0][10][3]) * row, atlas[0][row + 10][0], atlas[0][row + 10][1],
                    atlas[0][row + 10][2], atlas[0][row + 10][3]);
            drawTime(g, images[activeIcon], 10 + atlas[0][row + 10][2] + 15, rowY + (5 + atlas[0][10][3]) * row + (atlas[0][10][3] - atlas[0][3][3] >> 1), value, 0x8fffffff);
        }

    }

    private void clearBanner()
    {
        if (banner != null)
            banner = null;
    }

    private void drawBanner(Graphics g)
    {
        if (banner == null)
            return;
        else
            drawImage(g, banner, screenWidth - banner.getWidth() >> 1, screenHeight - banner.getHeight() >> 1);
        return;
    }

    /**
     * Arms effect channel index with a zeroed scale and stamps it with the current clock.
     */
    private void setSlotBounds(int index, int value, int i2, int i3, int i4)
    {
        attackFlags[index] = 1;
        attackScales[index] = 0;
        effectStart[index] = value;
        effectMax[index] = i2;
        effectStep[index] = i3;
        effectLimit[index] = i4;
        effectStamp[index] = clock;
    }

    public final void paint(Graphics g)
    {
        if (splashActive)
        {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 240, 322);
            if (splashImage != null)
                g.drawImage(splashImage, 120, 160, 3);
            g.setColor(0);
            g.drawString("\u8DF3\u8FC7", 2, 318, 36);
            return;
        }
        if (finished2)
        {
            g.setColor(0);
            g.fillRect(0, 0, 240, 322);
            g.setColor(0xffffff);
            g.setFont(font);
            g.drawString("-\u6682\u505C-", 120, 130, 17);
            // The line shows on even half-seconds only, so it blinks once per second.
            if (System.currentTimeMillis() / 500L % 2L == 0L)
                g.drawString("\u8FD4\u56DE\u6E38\u620F", 120, 160, 17);
            g.drawString("\u786E\u5B9A", (240 - canvasWidth) / 2, 318, 36);
            return;
        }
        g.setFont(font);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(backBuffer, (240 - canvasWidth) / 2, (320 - canvasHeight) / 2 - 11, 20);
        g.setColor(0xff0000);
        g.setColor(0xffffff);
        g.drawString(leftSoftLabel, (240 - canvasWidth) / 2, 318, 36);
        g.drawString(rightSoftLabel, (240 - canvasWidth) / 2 + canvasWidth, 318, 40);
    }

    private void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int textColor)
    {
        // Moves y from the top of the line to the baseline, centred in the spare line height.
        y += baseline + (lineHeight - baseline >> 1);
        g.setColor(outlineColor);
        drawText(g, text, x, y - 1);
        drawText(g, text, x, y + 1);
        drawText(g, text, x - 1, y);
        drawText(g, text, x + 1, y);
        // The fill is drawn last so it covers the inside of the four offset copies.
        g.setColor(textColor);
        drawText(g, text, x, y);
    }

    private void drawLabel(int icon, int textIndex) {
        // A label is dropped while one is already showing, in mode2 2, or while busy. Setting
        // barVisible blocks further labels until it is cleared.
        if (barVisible != 0 || mode2 == 2 || busy != 0) return;
        iconIndex = icon;
        iconWidth = images[iconIndex + 8].getWidth();
        iconHeight = images[iconIndex + 8].getHeight();
        // The icon is treated as a square of its smaller side.
        if (iconWidth < iconHeight) {
            iconHeight = iconWidth;
        } else {
            iconWidth = iconHeight;
        }
        int fontScale = 2;
        int yShift = 0;
        // On 128x128 screens the text is drawn at font scale 1 and moved down half a line. On
        // 128x160 screens it is moved down 3.
        if (screenHeight == 128 && screenWidth == 128) {
            fontScale = 1;
            yShift = lineHeight >> 1;
        }
        if (screenHeight == 160 && screenWidth == 128) {
            yShift = 3;
        }
        // Subtraction binds before the shift, so two lines plus 6 are centred in the bar. For
        // example, bar 40 with line 12 gives (40-30)>>1, which is 5. The width is given in
        // characters.
        startText(stageMessages[iconIndex][textIndex],
                bottomMargin,
                (bottomMargin - ((lineHeight << 1) + 6) >> 1) + yShift,
                (screenWidth - bottomMargin - 6) / charWidth2,
                fontScale, 0, 0, 0xFFFFFF);
        textColor = packColor(0, 0, 0);
        barVisible = 1;
    }

  
    private void updateRacers() {
        // ── Physics / speed ───────────────────────────────────────────────────
        collisionSide = 0;
        for (int carIndex = 0; carIndex < activeCount; carIndex++) {
            int delta = 0;

            if (carIndex != 0) {
                // the rival's speed follows the player's according to its surface type
                int speedState = attackPattern[carTypes[carIndex]];
                // Each rival surface type ties speed[1] to the player's speed[0], both with 14
                // fractional bits. The faster the player goes, the smaller the lead the rival may
                // take. For example, with the player at 130 in case 0, the rival is capped at
                // speed[0]+(4<<14).
                switch (speedState) {
                    case 0:
                    	if(gameVars[20] == 0)
                    	{
                    		// With gameVars[20] at 0, the rival gains a fixed 42000 per frame with
                    		// no cap, which is about 2.56 speed units.
                    		speed[1] += 42000;
                    		
                    	}
                    	else
                    	{
	                    	    // This branch applies only when the rival is within 30 track units
	                    	    // of the player and the road bend is under 10. Here it may pull
	                    	    // ahead up to a fixed top speed.
	                    	    if (absoluteValue((int)(racerPos[1]-racerPos[0])>>20)<30 && absoluteValue(cameraX>>16)<10) {
                    	        speed[1] = speed[1] + (accel[1]<<10);
                    	        if ((speed[0]>>14) < 115) {
                    	            if ((speed[1]>>14) > 120) {
                    	                speed[1] = 120 << 14;
                    	            }
                    	        } else {
                    	            if ((speed[1] >>14) > (speed[0]>>14)+20) {
                    	                speed[1] = speed[0] + (20<<14);
                    	            }
                    	        }
                    	    } else if ((speed[0]>>14) > 138) {
                    	        speed[1] = speed[1] + (accel[1]<<10);
                    	        if ((speed[1]>>14) > (speed[0]>>14)+2) {
                    	            speed[1] = speed[0] + (2<<14);
                    	        }
                    	    } else if ((speed[0]>>14) > 125) {
                    	        speed[1] = speed[1] + (accel[1]<<10);
                    	        if ((speed[1]>>14) > (speed[0]>>14)+4) {
                    	            speed[1] = speed[0] + (4<<14);
                    	        }
                    	    } else if ((speed[0]>>14) > 115) {
                    	        speed[1] = speed[1] + (accel[1]<<10);
                    	        if ((speed[1]>>14) > (speed[0]>>14)+15) {
                    	            speed[1] = speed[0] + (15<<14);
                    	        }
                    	    } else {
                    	        speed[1] = speed[1] + (accel[1]<<10);
                    	        if ((speed[1]>>14) > 120) {
                    	            speed[1] = 120 << 14;
                    	        }
                    	    }
                    	}
                        break;

                    case 1:
                    	if(gameVars[20] == 0)
                    	{
                    		if ((speed[0]>>14) < 20) {
                                speed[1] += 38000;
                                
                            } else if ((speed[0]>>14) < 5) {
                                speed[1] = 40;
                            } else {
                                // Once the player reaches 20, the rival copies the player's speed
                                // exactly.
                                speed[1] = speed[0];
                            }
                    	}
                    	else
                    	{
	                    	        if (absoluteValue((int)(racerPos[1]-racerPos[0])>>20)<10 && absoluteValue(cameraX>>16)<10) {
	                    	            speed[1] = speed[1] + (accel[1]<<10);
	                    	            if ((speed[0]>>14) < 133) {
	                    	                if ((speed[1]>>14) > 133) {
	                    	                    speed[1] = 133 << 14;
	                    	                }
	                    	            } else {
	                    	                if ((speed[1]>>14) > (speed[0]>>14)+14) {
	                    	                    speed[1] = speed[0] + (14<<14);
	                    	                }
	                    	            }
	                    	        } else if ((speed[0]>>14) > 160) {
	                    	            speed[1] = speed[1] + (accel[1]<<10);
	                    	            if ((speed[1]>>14) > (speed[0]>>14)) {
	                    	                speed[1] = speed[0];
	                    	            }
	                    	        } else if ((speed[0]>>14) > 145) {
	                    	            speed[1] = speed[1] + (accel[1]<<10);
	                    	            if ((speed[1]>>14) > (speed[0]>>14)+1) {
	                    	                speed[1] = speed[0] + (1<<14);
	                    	            }
	                    	        } else if ((speed[0]>>14) > 133) {
	                    	            speed[1] = speed[1] + (accel[1]<<10);
	                    	            if ((speed[1]>>14) > (speed[0]>>14)+15) {
	                    	                speed[1] = speed[0] + (15<<14);
	                    	            }
	                    	        } else {
	                    	            speed[1] = speed[1] + (accel[1]<<10);
	                    	            if ((speed[1]>>14) > 120) {
	                    	                speed[1] = 120 << 14;
	                    	            }
	                    	        }

                    	}
                        break;

                    case 2:
                    	if(gameVars[20] == 0)
                    	{
                    		
	                            if ((speed[0]>>14) < 20) {
	                                speed[1] += 33000;
	                                
	                            } else if ((speed[0]>>14) < 5) {
	                                speed[1] = 40;
	                            } else {
	                                speed[1] = speed[0];
	                            }
    	
                    	}
                    	else
                    	{
	                    	    // This case allows the near-player boost only after the rival has
	                    	    // covered half the track.
	                    	    if (absoluteValue((int)(racerPos[1]-racerPos[0])>>20)<30 && absoluteValue(cameraX>>16)<10 && (trackLength >>1) < (racerPos[carIndex] >> 20)) {
	                    	        speed[1] = speed[1] + (accel[1]<<10);
	                    	        if ((speed[0]>>14) < 130) {
	                    	            if ((speed[1]>>14) > 130) {
	                    	                speed[1] = 130 << 14;
	                    	            }
	                    	        } else {
	                    	            if ((speed[1]>>14) > (speed[0]>>14)+10) {
	                    	                speed[1] = speed[0] + (10<<14);
	                    	            }
	                    	        }
	                    	    } else if ((speed[0]>>14) > 163) {
	                    	        speed[1] = speed[1] + (accel[1]<<10);
	                    	        if ((speed[1]>>14) > (speed[0]>>14)+1) {
	                    	            speed[1] = speed[0] + (1<<14);
	                    	        }
	                    	    } else if ((speed[0]>>14) > 145) {
	                    	        speed[1] = speed[1] + (accel[1]<<10);
	                    	        if ((speed[1]>>14) > (speed[0]>>14)+2) {
	                    	            speed[1] = speed[0] + (2<<14);
	                    	        }
	                    	    } else if ((speed[0]>>14) > 130) {
	                    	        speed[1] = speed[1] + (accel[1]<<10);
	                    	        if ((speed[1]>>14) > (speed[0]>>14)+15) {
	                    	            speed[1] = speed[0] + (15<<14);
	                    	        }
	                    	    } else {
	                    	        speed[1] = speed[1] + (accel[1]<<10);
	                    	        if ((speed[1]>>14) > 120) {
	                    	            speed[1] = 120 << 14;
	                    	        }
	                    	    }
                    	}
                        break;

                    case 3:
                    	if(gameVars[20] == 0)
                    	{
                    		
	                            if ((speed[0]>>14) < 20) {
	                                speed[1] += 33000;
	                                
	                            } else if ((speed[0]>>14) < 5) {
	                                speed[1] = 40;
	                            } else {
	                                speed[1] = speed[0];
	                            }
    	
                    	}
                    	else
                    	{
	                        	// In mode2 2, every threshold drops by 20 and every margin by 5,
	                        	// so at the top band the rival is held 5 below the player.
	                        	int mReg = 0;
	                            int bReg = 0;
	                        	if(mode2 == 2)
	                        	{
	                        		mReg = 20;
	                        		bReg = -5;
	                        	}
	                            if ((speed[0]>>14) > 138-mReg) {
	                                speed[1] = speed[1] + (accel[1]<<10);
	                                if ((speed[1]>>14) > (speed[0]>>14)+(bReg+0)) {
	                                    speed[1] = speed[0] + ((bReg+0)<<14);
	                                }
	                            } else if ((speed[0]>>14) > 125-mReg) {
	                                speed[1] = speed[1] + (accel[1]<<10);
	                                if ((speed[1]>>14) > (speed[0]>>14)+(bReg+1)) {
	                                    speed[1] = speed[0] + ((bReg+1)<<14);
	                                }
	                            } else if ((speed[0]>>14) > 115-mReg) {
	                                speed[1] = speed[1] + (accel[1]<<10);
	                                if ((speed[1]>>14) > (speed[0]>>14)+(bReg+15)) {
	                                    speed[1] = speed[0] + ((bReg+15)<<14);
	                                }
	                            } else {
	                                speed[1] = speed[1] + (accel[1]<<10);
	                                if ((speed[1]>>14) > 120) {
	                                    speed[1] = 120 << 14;
	                                }
	                            }
                    	}
                        break;
                }
                

                
                
                energy = 0;
                boolean carAligned = false;
                // This applies when the rival is just behind (within 3 units) on a near-straight
                // road and the player is not spinning. It shifts the rival toward positive x when
                // the player is on the negative side, and the reverse otherwise, clamped to
                // baseLane.
                if (absoluteValue(cameraX>>16) < 15
                        && absoluteValue((int)((racerPos[1]-racerPos[0])>>20)) < 3
                        && racerPos[1]-racerPos[0] < 0
                        && aiMode[0] == 0) {
                    if (pieces[0].x < 0) {
                        if (absoluteValue((pieces[0].x-pieces[1].x)>>16) > 50) {
                            pieces[1].x += 120000;
                        }
                        if ((pieces[1].x>>16) > baseLane) {
                            pieces[1].x = baseLane << 16;
                        }
                        carAligned = true;
                    } else {
                        if (absoluteValue((pieces[0].x-pieces[1].x)>>16) > 50) {
                            pieces[1].x -= 120000;
                        }
                        if ((pieces[1].x>>16) < -baseLane) {
                            pieces[1].x = -baseLane << 16;
                        }
                        carAligned = true;
                    }
                }
                // On a bend, an unaligned rival drifts about 1.5 units per frame toward the sign
                // of the bend. 2949120 is 45<<16, so the drift stops at ±45.
                if (absoluteValue(cameraX>>16) > 10 && !carAligned) {
                    if (cameraX < 0) {
                        pieces[1].x -= 98000;
                        if ((pieces[1].x>>16) < -45) {
                            pieces[1].x = -2949120;
                        }
                    } else {
                        pieces[1].x += 98000;
                        if ((pieces[1].x >> 16) > 45) {
                            pieces[1].x = 2949120;
                        }
                    }
                }
                delta = speed[1];
                if (gameVars[20] != 0) {
                    if (absoluteValue(cameraX>>16) > 27) {
                        int absCamera;
                        energy = ((absCamera = absoluteValue(cameraX))-(playerCarViews[1].second-130<<15)>>21) + 1
                                + (absCamera>>16)/10;
                        if (attackFlags[1] == 0) {
                            setSlotBounds(1, 40000, 60000 + 100000, 60000 + 1000, -1);
                        }
                        // On a bend sharper than 27, the rival's step is taken from its car-data
                        // byte instead of speed[1]. For example, speed 120 with byte 10 gives
                        // 120*10000>>2, which is 300000.
                        delta = ((speed[1]>>14) * ((dataBuffer[33+carTypes[1]]&0xFF)*1000))>>2;
                    } else if (attackFlags[1] != 0) {
                        attackFlags[1] = 0;
                    }
                }
                // Under a hazard, the step shrinks with the player's speed: 200/256 above 140,
                // 230/256 above 110, and 250/256 above 80.
                if (hazardState != 0) {
                    if ((speed[0]>>14) > 140) {
                        delta = (delta*200)>>8;
                    } else if ((speed[0]>>14) > 110) {
                        delta = (delta*230)>>8;
                    } else if ((speed[0]>>14) > 80) {
                        delta = (delta*250)>>8;
                    }
                } else {
                    // Otherwise the gap is rubber-banded. A rival more than 90 units ahead moves
                    // at half step, and one more than 60 behind moves at double step.
                    if ((racerPos[1]-racerPos[0]>>20) > 90) {
                        delta >>= 1;
                    } else if ((racerPos[1]-racerPos[0]>>20) < -60) {
                        delta <<= 1;
                    }
                }
            } else {
                delta = speed[carIndex];
            }
            racerPos[carIndex] += delta;

            // hitTimers is raised each time a car covers another 15 track units (15<<20). For the
            // player, this happens only while aiState is 0.
            if ((carIndex != 0 || aiState == 0) && racerPos[carIndex]-cooldownTimes[carIndex]>>20 > 15) {
                cooldownTimes[carIndex] = racerPos[carIndex];
                hitTimers[carIndex] = 1;
            }
        }
        // Cars count as touching when under 3 track units apart and under 49 units apart sideways.
        if (absoluteValue((int)((racerPos[1]-racerPos[0])>>20)) < 3
                && absoluteValue((pieces[0].x-pieces[1].x)>>16) < 49
                && aiMode[0] == 0) {
            // When the rival is behind, contact costs the player dataBuffer[30] speed units,
            // floored at 0. collisionSide records which way the rival sits, 1 or 2, for the edge
            // check further down.
            if (racerPos[1]-racerPos[0] < 0) {
                if (pieces[0].x-pieces[1].x < 0) {
                    collisionSide = 1;
                } else {
                    collisionSide = 2;
                }
                speed[0] -= (dataBuffer[30]&0xFF)<<14;
                if (speed[0] < 0) {
                    speed[0] = 0;
                }
            } else if (pieces[1].x-pieces[0].x < 0) {
                // When the rival is ahead, it is shoved 2 units (131072 is 2<<16) away from the
                // player and kept inside baseLane.
                pieces[1].x -= 131072;
                if ((pieces[1].x>>16) < -baseLane) {
                    pieces[1].x = -baseLane << 16;
                }
                if (absoluteValue((int)((racerPos[1]-racerPos[0])>>20)) > 2) {
                    racerPos[0] = racerPos[0] - 3145728;
                }
            } else {
                pieces[1].x += 131072;
                if ((pieces[1].x >> 16) > baseLane) {
                    pieces[1].x = baseLane << 16;
                }
                if (absoluteValue((int)((racerPos[1]-racerPos[0])>>20)) > 2) {
                    racerPos[0] = racerPos[0] - 3145728;
                }
            }
        }

        // ── Race position (overtake labels) ──────────────────────────────────
        if (carTypes[1] != -1) {
            // flagMode is 0 until the first order is known, and no label is shown for that first
            // result. After that, 1 means the player leads and 2 means the rival leads. A label
            // appears only when the lead changes hands.
            if (flagMode == 1 || flagMode == 0 && racerPos[0] < racerPos[1]) {
                if (flagMode != 2 && racerPos[0] < racerPos[1]) {
                    if (randomInt(100) < 100) {
                        if (flagMode != 0) {
                            drawLabel(0, 1);
                        }
                    }
                    flagMode = 2;
                }
            } else if (racerPos[0] > racerPos[1]) {
                if (randomInt(100) < 100) {
                    if (flagMode != 0) {
                        drawLabel(0, 0);
                    }
                }
                flagMode = 1;
            }
        }
        if (deadlines[0] != -1) {
            // ── Race end / win / lose ──
            if (busy == 0 || busy == 10) {
                // The race is settled either by alarmState 2 or by the rival passing 45 units
                // beyond the last checkpoint. Clearing flag makes this happen once. baseTime takes
                // nextScore only when the rival crossed, and only the first time.
                if (flag != 0
                        && (alarmState == 2
                            || racerPos[1] >= (checkpoints[checkpointCount-1] + 45L) << 20)) {
                    gapToLead = (int)((racerPos[0]-racerPos[1])>>20);
                    if (gapToLead > 0) {
                        bonusActive = 1;
                    }
                    if (alarmState != 2 && baseTime == 0) {
                        baseTime = nextScore;
                    }
                    flag = 0;
                }
                if (alarmState == 2) {
                    alarmState = 0;
                    if (mode2 == 0 || mode2 == 1) {
                        // Once flashState runs past the refill table, fuel is set to -1 instead of
                        // being refilled.
                        if (flashState >= itemTypes.length) {
                            fuel = -1;
                        } else {
                            // The refill adds (entry+1)<<10 and is capped at 99<<10.
                            fuel += (itemTypes[flashState] + 1) << 10;
                            if (fuel / 1000 > 99) {
                                fuel = 99 << 10;
                            }
                            busy = 0;
                            playSound(3, 6, 1);
                            if (carTypes[1] != -1) {
                                long dist;
                                int text;
                                int delta = 0;
                                // The random bit chooses both the speaking icon and the line. Note
                                // that for a gap beyond 55, the bit-to-line pairing is reversed
                                // between leading and trailing.
                                if ((dist = racerPos[0]-racerPos[1]>>20) > 0) {
                                    if (dist > 55) {
                                        if ((delta = randomInt(100)&1) == 0) {
                                            text = 5;
                                        } else {
                                            text = 11;
                                        }
                                    } else if ((delta = randomInt(100)&1) != 0) {
                                        text = 8 + randomInt(3);
                                    } else {
                                        text = 6 + randomInt(2);
                                    }
                                } else if (dist < -55) {
                                    if ((delta = randomInt(100)&1) == 1) {
                                        text = 5;
                                    } else {
                                        text = 11;
                                    }
                                } else if ((delta = randomInt(100)&1) == 0) {
                                    text = 8 + randomInt(3);
                                } else {
                                    text = 6 + randomInt(2);
                                }
                                stopAllChannels();
                                drawLabel(delta, text);
                            }
                        }
                        flashState++;
                    }
                    deadlines[0] = -1;
                    // For kind 6, the race is closed out. Hit, combo and AI state are cleared, and
                    // the result is stored in gameVars[12]: 5 in any mode2 other than 0, 3 if the
                    // player leads, and 4 otherwise. Only result 3 plays its sound.
                    if (kind == 6) {
                    	cooldown = 1;
                        busy = 2;
                    
                        stopAllChannels();
                        vibrate(0, 0);
                        attackFlags[0] = 0;
                        attackFlags[1] = 0;
                        aiCounter = 0;
                        aiState = 0;
                        drift = 0;
                        crashCount[0] = 0;
                        bonusPosition = -1;
                        resetSlot(hintSlotC);
                        hintSlotC = -1;
                        // hintSlotA is released only when hintSlotB says it is in use, and both
                        // are then marked free.
                        if (hintSlotB != -1) {
                            resetSlot(hintSlotA);
                        }
                        hintSlotB = -1;
                        hintSlotA = -1;
                        if (mode2 != 0) {

                            gameVars[12] = 5;
                        } else if (racerPos[0] > racerPos[1]) {

                            gameVars[12] = 3;
                        } else {

                            gameVars[12] = 4;
                        }
                        gameVars[13] = 0;
                        resetTextState();
                        if (gameVars[12] == 3) {

                            playSound(0, 16, 1);
                        }
                    }
                }
            }
        }

        // Advance the road position, wrapping at the map end
        roadPos += ((cameraX>>16) * (speed[0]>>16)) << 10;
        if (roadPos>>16 >= mapEnd) {
            roadPos = ((roadPos>>16) - mapEnd)<<16;
        }
        if (roadPos>>16 < 0) {
            // Addition binds before the shift here. For example, -3 with mapEnd 500 becomes
            // 497<<16.
            roadPos = mapEnd + ((roadPos>>16)) << 16;
        }

        // Shift the road curve buffer
        roadAccum += speed[0] / 2;
        final int roadIdx = roadAccum>>16;
        int addr = roadIdx >= halfColumns ? halfColumns-1 : roadIdx;
        if (roadAccum>>16 >= 2) {
            for (int i = 0; i < addr; i++) {
                columnSpeed[0] = cameraX>>16;
                for (int j = halfColumns-1; j > 0; j--) {
                    columnSpeed[j] = columnSpeed[j-1];
                }
            }
            roadAccum = 0;
        }
        for (int i = halfColumns-1; i >= 0; i--) {
            // columnDrift is each column's stored bend scaled by its depth factor, which is the
            // sideways offset for sprites at that depth.
            columnDrift[i] = columnSpeed[i] * columnScale[i] >> 16;
        }

        // ── Projected positions of the racers ─────────────────────────────────
        // Update relative position of enemy car
        pieces[1].z = (int)(racerPos[1]-racerPos[0]>>2) + playerColumn;
        if (pieces[1].z < 0) {
            pieces[1].z = 0;
        }

        playerCarViews[0] = toScreenScaled(pieces[0]);
        playerCarViews[1] = toScreenScaled(pieces[1]);

        // Move racers depending on road alignment variable
        for (int i = activeCount-1; i >= 0; i--) {
            // Two screen rows share one curve column, so a projected y maps to row (y-horizonY)/2,
            // clamped to the buffer.
            int k = (playerCarViews[i].second-horizonY)/2;
            if (k < 0) {
                k = 0;
            }
            if (k >= halfColumns) {
                k = halfColumns-1;
            }
            racerShift[i] = columnDrift[k];
            playerCarViews[i].first += columnDrift[k];
        }

        {
            // playerRank is 2 when there is no rival, or when the player projects higher on screen
            // than the rival.
            if (activeCount == 2) {
                playerRank = 1;
                if (playerCarViews[0].second < playerCarViews[1].second) {
                    playerRank = 2;
                }
            } else {
                playerRank = 2;
            }
        }

        // ── Enemy pedestrians ─────────────────────────────────────────────────────
        for (int i = 3; i >= 0; i--) {
            if (enemyKinds[i] != -1) {
                obstacles2[i].z -= speed[0];
                if (obstacles2[i].z < 0) {
                    for (int j = 3; j > 0; j--) {
                        if (pedSlot[j] == i) {
                            pedSlot[j] = -1;
                            break;
                        }
                    }
                    enemyKinds[i] = -1;
                    pedVisible[i] = 0;
                    continue;
                }
                // Pedestrians at depth 250 or more are not drawn.
                if (obstacles2[i].z >> 16 >= 250) {
                    pedVisible[i] = 0;
                } else {
                    pedVisible[i] = 1;
                    enemies[i] = toScreen(obstacles2[i]);
                    int k = (enemies[i].second-horizonY)/2;
                    if (k < 0) {
                        k = 0;
                    }
                    if (k >= halfColumns) {
                        k = halfColumns-1;
                    }
                    enemies[i].first += columnDrift[k];
                }
            }
        }

        // ── Roadside obstacles ───────────────────────────────────────────────────
        // Update the obstacle depth and projected positions on screen
        for (int i = 11; i >= 0; i--) {
            obstacles[i].z -= speed[0];
            if (obstacles[i].z < 0) {
                // Slots recycle 250 units ahead and keep the overshoot. For example, z -3000
                // becomes 16381000 (250<<16 is 16384000).
                obstacles[i].z = (16384000 - (0 - obstacles[i].z));
                if (bonusIndex != -1 && bonusIndex == i) {
                    bonusIndex = -1;
                }
                // Slots 0 to 5 are on the left (x -1) and 6 to 11 on the right (x +1). The type is
                // taken from leftBlink or leftAnim. Types 8 and 11 are multiplied out to 220 and
                // 270.
                if (i < 6) {
                    objectIndex = i;
                    objectTypes[i] = leftBlink;
                    obstacles[i].x = -1;
                    // A pending bonus attaches to the next recycled slot of type 11 on the
                    // requested side, and bonusMode is then cleared.
                    if (bonusMode == 1 && leftBlink == 11) {
                        bonusIndex = i;
                        bonusMode = 0;
                    }
                } else {
                    objectTypes[i] = leftAnim;
                    obstacles[i].x = 1;
                    if (bonusMode == 2 && leftAnim == 11) {
                        bonusIndex = i;
                        bonusMode = 0;
                    }
                }
                if (objectTypes[i] == 8) {
                    obstacles[i].x *= 220;
                } else if (objectTypes[i] == 11) {
                    obstacles[i].x *= 270;
                }
            }
            sceneObjects[i] = toScreen(obstacles[i]);
        }
        // Slot i and slot i+6 are assumed to share a depth, so the right slot takes the left
        // slot's curve row.
        for (int i = 5; i >= 0; i--) {
            int k = (sceneObjects[i].second - horizonY) / 2;
            if (k < 0) {
                k = 0;
            }
            if (k >= halfColumns) {
                k = halfColumns - 1;
            }
            sceneObjects[i].first += columnDrift[k];
            sceneObjects[i + 6].first += columnDrift[k];
        }

        // ── Roadside rows ────────────────────────────────────────────────────────
        // Update their depth and projected positions on screen

        for (int i = 11; i >= 0; i--) {
            leftCars[i].z -= speed[0];
            if (leftCars[i].z < 0) {
                // Roadside rows recycle 290 units ahead (19005440 is 290<<16). nearCount remembers
                // the last recycled left slot.
                leftCars[i].z = (19005440 - (0 - leftCars[i].z));
                if (i < 6) {
                    this.nearCount = i;
                }
            }
            bubbles[i] = toScreen(leftCars[i]);
        }
        
        // Move projected positions if they are on bent section of the road
        for (int i = 5; i >= 0; i--) {
            int k = (bubbles[i].second-horizonY)/2;
            if (k < 0) {
                k = 0;
            }
            if (k >= halfColumns) {
                k = halfColumns-1;
            }
            bubbles[i].first += columnDrift[k];
            bubbles[i+6].first += columnDrift[k];
        }
        
        
        // The grid walks the six-slot ring starting at the nearest slot. Each of 3 rows fills 12
        // entries, left at i and right at i+6, for 36 in total.
        int idx = this.nearCount;
        for (int i = 0; i < 6; i++) {
            int w = (23 * bubbles[idx].third) >> 16;
            for (int r = 2; r >= 0; r--) {
                int h = (bubbles[idx].third * (4 + ((r) << 2))) >> 16;
                gridXs[i + r * 12] = bubbles[idx].first;
                gridYs[i + r * 12] = bubbles[idx].second + h - (w >> 1) + 15;
                gridXs[i + 6 + r * 12] = bubbles[idx + 6].first;
                gridYs[i + 6 + r * 12] = bubbles[idx + 6].second + h - (w >> 1) + 15;
            }
            if (++idx == 6) {
                idx = 0;
            }
        }

        // Reset hit indicator
        if (crashStage != 0 && clock-lastCrashTime > 400) {
            crashStage = 0;
            resetSlot(3);
            resetSlot(hintSlotA);
            hintSlotA = -1;
            hintSlotB = -1;
        }

        // ── Racer collisions with the road edge and each other ────────────────
        for (int i = 0; i < activeCount; i++) {

            if (aiMode[i] != 0) {        // ── damaged (spinning) ──
                // impulse2 is negative, so a spinning car decelerates to a stop. It can no longer
                // attack once its speed reaches 40.
                speed[i] += impulse2[i];
                if (speed[i] <= 40) {
                    attackFlags[i] = 0;
                }
                if (speed[i] <= 0) {
                    speed[i] = 0;
                    aiMode[i] = 0;
                    crashStreak[i] = 0;
                    if (i == 0) {
                        resetSlot(hintSlotD);
                        hintSlotD = -1;
                        stopChannel(2);
                        if (busy == 0) {
                            playSound(2, 8, -1);
                            cooldown2 = 2050;
                        }
                        vibrate(0, 0);
                    }
                } else {
                    if (vibrating == 0) {
                        vibrate(1, 500);
                    }
                    pieces[i].x += this.velocity[i];
                    // Once the remaining push is smaller than one decay step, both are zeroed,
                    // which stops it from flipping sign and oscillating.
                    if (absoluteValue(this.velocity[i]) < absoluteValue(accelStep[i])) {
                        accelStep[i] = 0;
                        this.velocity[i] = 0;
                    } else {
                        this.velocity[i] += accelStep[i];
                    }
                    // Hitting the edge while spinning clamps x to the lane and reverses both
                    // velocity and its decay, so the car bounces back inward.
                    if (absoluteValue(pieces[i].x >> 16) > baseLane) {
                        if (pieces[i].x < 0) {
                            pieces[i].x = -baseLane<<16;
                        } else {
                            pieces[i].x = baseLane<<16;
                        }
                        this.velocity[i] = -this.velocity[i];
                        accelStep[i] = -accelStep[i];
                        if (busy == 0) {
                            playSound(3, 5, 1);
                        }
                    }
                    if (this.velocity[i] >= 0) {
                        spawnIndex[i] += speed[i] / 10;
                        // While a wobble runs, the frame index is held at 2 going forward or at
                        // length-2 going backward, so only a few frames of moveData play instead
                        // of a full spin cycle.
                        if (stunCount[i] != -1 && spawnIndex[i] >> 16 > 2) {
                            spawnIndex[i] = 2<<16;
                        }
                        // spawnIndex is 16.16 into moveData and wraps in both directions, so a
                        // full spin loops the frames.
                        if (spawnIndex[i] >> 16 >= moveData.length) {
                            spawnIndex[i] = spawnIndex[i] - (moveData.length<<16);
                        }
                    } else {
                        spawnIndex[i] -= speed[i] / 10;
                        if (stunCount[i] != -1 && spawnIndex[i] >> 16 < moveData.length-2 && spawnIndex[i] >> 16 > 1) {
                            spawnIndex[i] = (moveData.length-2)<<16;
                        }
                        if (spawnIndex[i] < 0) {
                            spawnIndex[i] = (moveData.length<<16) + spawnIndex[i];
                        }
                    }
                    if (stunCount[i] != -1 && --stunCount[i] == -1) {
                        aiMode[i] = 0;
                    }
                }

            } else {                     // ── normal lane driving ──
                // Only the player is pushed outward by the bend, proportional to bend times speed,
                // and only while not busy.
                if (i == 0 && hazardState == 0) {
                    if (busy == 0) {
                        pieces[i].x -= ((cameraX >> 16) * speed[i]) >> 8;
                    }
                }
                if (absoluteValue(pieces[i].x >> 16) > baseLane
                        || (aiState == 4 && i == 0) || collisionSide != 0) {

                    if (hazardState == 0 && busy == 0) {

                        // At 100 or below, and when not in a player side collision, leaving the
                        // lane is only a scrape. The car is clamped to ±51 and loses
                        // dataBuffer[31]*39000/4 speed.
                        if ((speed[i] >> 14) <= 100 && (collisionSide == 0 || i != 0)) {
                            // scrape along the road edge
                            vibrate(1, 500);
                            resetSlot(hintSlotA);
                            hintSlotA = -1;
                            hintSlotB = -1;
                            if (pieces[i].x < 0) {
                                pieces[i].x = (-51 << 16);
                            } else {
                                pieces[i].x = (51 << 16);
                            }

                            speed[i] -= (((dataBuffer[31] & 0xFF) * 39000) >> 2);
                            if (speed[i] < 0) {
                                speed[i] = 0;
                            }
                            if (i == 0) {
                                // crashStage picks the indicator. The first scrape shows a sprite
                                // by speed band, and the fourth shows a different one. Each scrape
                                // refreshes lastCrashTime.
                                if (crashStage == 0) {
                                    if ((speed[0] >> 14) > 120) {
                                        allocSlot(3, 29, 1, carX - ((10 * perspective) >> 16), carY, 28, 32, 771);
                                        drainFuel(5);
                                    } else if ((speed[0] >> 14) > 60) {
                                        allocSlot(3, 28, 1, carX, carY, 28, 32, 257);
                                        drainFuel(3);
                                    } else if ((speed[0] >> 14) > 30) {
                                        allocSlot(3, 27, 1, carX, carY, 28, 32, 257);
                                        drainFuel(1);
                                    }
                                    if (busy == 0) {
                                        playSound(3, 5, 1);
                                    }
                                } else if (crashStage == 3) {
                                    allocSlot(3, 33, 4, carX - ((10 * perspective) >> 16), carY, 34, 32, 67592);
                                    drainFuel(1);
                                }
                                lastCrashTime = clock;
                                crashStage++;
                            }

                        } else {
                            // full knock-back collision
                            aiMode[i] = 2;
                            if (hintSlotB != -1) {
                                resetSlot(hintSlotA);
                            }
                            hintSlotB = -1;
                            hintSlotA = -1;

                            int streakLimit = 0;
                            if ((speed[i] >> 14) < 30) {
                                streakLimit = 4;
                            } else if ((speed[i] >> 14) < 60) {
                                streakLimit = 3;
                            } else if ((speed[i] >> 14) < 90) {
                                streakLimit = 2;
                            } else if ((speed[i] >> 14) < 130) {
                                streakLimit = 1;
                            }
                            if (aiState == 4) {
                                streakLimit = 0;
                            }

                            // Hits closer together than the window build a streak, and the window
                            // shrinks by 40 clock units per limit step, from 1100 to 940 at the
                            // slowest speed band.
                            if (clock - lastHitTime[i] < 1100 - (streakLimit * 40)) {
                                crashStreak[i]++;
                            } else {
                                crashStreak[i] = 0;
                            }
                            lastHitTime[i] = clock;
                            crashCount[i] = 0;
                            this.velocity[i] = speed[i] >> 2;
                            // The divisor sets how many frames the knock-back lasts: at speed
                            // 120<<14 (1966080), 1966080>>8 is 7680, and 7680/132 gives 58. The
                            // lateral push then fades in about 58 steps, and the speed reaches
                            // zero in about as many. It is never below 1, so the divisions after
                            // it cannot divide by zero.
                            int bounceCalc = (speed[i] >> 8) / (132);
                            if (bounceCalc == 0) {
                                bounceCalc = 1;
                            }
                            accelStep[i] = this.velocity[i] / bounceCalc;
                            this.velocity[i] = -this.velocity[i];
                            // The push starts toward negative x and is mirrored when the car is on
                            // the right or was struck from side 1, so the car moves toward that
                            // side's edge and bounces back.
                            if (pieces[i].x > 0 || (collisionSide == 1 && i == 0)) {
                                this.velocity[i] = -this.velocity[i];
                                accelStep[i] = -accelStep[i];
                            }
                            impulse2[i] = -speed[i] / bounceCalc;
                            spawnIndex[i] = 0;
                            stopChannel(1);
                            stopChannel(2);
                            stopChannel(3);
                            if (i == 0) {
                                resetAllSlots();
                                attackFlags[0] = 0;
                            }
                            stunCount[i] = -1;

                            // A light hit gives a short wobble (stunCount counts down), and
                            // otherwise a full spin lasts until the speed reaches zero. At 130 or
                            // more the limit is 0, so from 155 up a hit always spins fully unless
                            // it is a side collision on the player.
                            if (crashStreak[i] < streakLimit || (speed[i] >> 14) < 155 || (collisionSide != 0 && i == 0)) {
                                // For the 58-frame example this gives 4 frames of wobble, and
                                // stunCount -1 means spin until stopped.
                                stunCount[i] = bounceCalc / 12;
                                if (randomInt(100) < 100) {
                                    drawLabel(0, 3);
                                }
                                vibrate(1, 500);
                                if (busy == 0) {
                                    playSound(3, 5, 1);
                                    playSound(2, 8, -1);
                                    cooldown2 = 2050;
                                }
                                // The player's crash sprite and speed loss are applied only when
                                // animStage[3] is 0. collisionSide is cleared here so the side hit
                                // is not counted again.
                                if (i == 0 && animStage[3] == 0) {
                                    if ((speed[0] >> 14) > 120) {
                                        allocSlot(3, 29, 1, carX - ((10 * perspective) >> 16), carY, 28, 32, 771);
                                        drainFuel(5);
                                    } else if ((speed[0] >> 14) > 60) {
                                        allocSlot(3, 28, 1, carX, carY, 28, 32, 257);
                                        drainFuel(3);
                                    } else if ((speed[0] >> 14) > 30) {
                                        allocSlot(3, 27, 1, carX, carY, 28, 32, 257);
                                        drainFuel(2);
                                    } else {
                                        drainFuel(1);
                                    }
                                    speed[0] -= (dataBuffer[31] & 0xFF) << 14;
                                    if (speed[0] < 0) {
                                        speed[0] = 0;
                                    }
                                    collisionSide = 0;
                                }

                            } else {
                                if (randomInt(100) < 100) {
                                    drawLabel(0, 4);
                                }
                                if (busy == 0) {
                                    playSound(2, 7, -1);
                                    cooldown2 = 1794;
                                }
                                if (i == 0) {
                                    // A full spin of the player allocates the spin hint into
                                    // hintSlotD, which is released when the spin ends, and drains
                                    // 30 fuel.
                                    hintSlotD = allocSlot(-1, 46, 4, -1, (screenHeight >> 1) - ((10 * perspective) >> 16), 34, 29, 66050);
                                    setSlotBounds(0, 40000, 60000 + 100000, 60000 + 1000, -1);
                                    drainFuel(30);
                                }
                                vibrate(1, 500);
                            }

                            // Any knock-back of the player breaks the hit combo and cancels drift
                            // and AI state.
                            if (i == 0) {
                                hitCount = 0;
                                comboCount = 0;
                                lastHit = -1;
                                drift = 0;
                                aiState = 0;
                                aiCounter = 0;
                                bonusPosition = -1;
                                resetSlot(hintSlotC);
                                hintSlotC = -1;
                                crashCount[0] = 0;
                            }
                        }
                    }
                }
            }
        }
    }

  
    /**
     * Always draws exactly the given number of digits, with leading zeros, each cell one pixel
     * apart. The value must stay below 10^digits, because a larger leading digit indexes past the
     * digit strip.
     */
    private void drawNumber(Graphics g, Image img,
            int x, int y,
            int srcX, int srcY, int cellW, int cellH,
            int value, int digits, int bgColor) {
        int power = 1;
        for (int i = 0; i < digits-1; i++) {
            power *= 10;
        }
        if (bgColor != -1) {
            g.setColor(bgColor);
        }
        int i = 0;
        while (power != 0) {
            int digit = value / power;
            if (bgColor != -1) {
                // With bgColor -1, nothing behind the digits is cleared.
                g.fillRect(x+i*(cellW+1), y, cellW, cellH);
            }
            drawImageClipped(g, img, x+i*(cellW+1), y, srcX+digit*cellW, srcY, cellW, cellH);
            if (power == 1) {
                break;
            }
            value -= digit * power;
            power /= 10;
            i++;
        }
    }

    /**
     * Redraws only the fields that differ from prev, so prev must match what is already on screen.
     * For example, 83456 shows as 01:23 and 45. Minutes take two digits, so times of 100 minutes
     * or more do not fit.
     */
    private void drawTime(Graphics g, Image img, int xPos, int yPos, int curr, int prev) {
        if (curr == prev) {
            return;
        }

        final int color = packColor(0, 0, 0);

        // Minutes
        int curMin = curr/60000;
        int prevMin = prev/60000;
        if (curMin != prevMin) {
            drawNumber(g, img, xPos, yPos,
                    atlas[0][3][0],atlas [0][3][1], atlas[0][3][2], atlas [0][3][3],
                    curMin, 2, color);
            // The separators sit after cell 2 and cell 5, and the seconds and centiseconds start
            // at cells 3 and 6.
            drawImageClipped(g, img,
                    xPos+(atlas[0][3][2]+1<<1), yPos,
                    atlas[0][8][0],atlas [0][8][1], atlas[0][8][2], atlas [0][8][3]);
        }

        // Seconds
        int curSec = (curr - curr/60000*60000)/1000;
        int prevSec = (prev - prev/60000*60000)/1000;
        if (curSec != prevSec) {
            drawNumber(g, img,
                    xPos+(atlas[0][3][2]+1)*3, yPos,
                    atlas[0][3][0],atlas [0][3][1], atlas[0][3][2], atlas [0][3][3],
                    curSec, 2, color);
            drawImageClipped(g, img,
                    xPos+(atlas[0][3][2]+1)*5, yPos,
                    atlas[0][9][0],atlas [0][9][1], atlas[0][9][2], atlas [0][9][3]);
        }

        // Centiseconds
        int curCs = curr%1000/10;
        int prevCs = prev%1000/10;
        if (curCs != prevCs) {
            drawNumber(g, img,
                    xPos+(atlas[0][3][2]+1)*6, yPos,
                    atlas[0][3][0],atlas [0][3][1], atlas[0][3][2], atlas [0][3][3],
                    curCs, 2, color);
        }
    }

    /**
     * Fuel is drained only in challenge 0 of mode2 2, when not busy, and never goes below zero.
     */
    private void drainFuel(int i) {
        if (challengeType == 0
                && mode2 == 2) {
            if (busy == 0) {
                fuel2 -= i;
                if (fuel2 < 0) {
                    fuel2 = 0;
                }
            }
        }
    }

    private void drawFrame(final Graphics graphics) {
        // A state whose high nibble is all ones (0xF0 to 0xFF) draws nothing at all, not even the
        // HUD.
        if ((this.gameState & 0xF0) == 0xF0) {
            return;
        }
        // Road rows start 15 pixels below the horizon. The same value also limits how tall the
        // background strip may be.
        int rowY = this.horizonY + 15;
        final int black = packColor(0, 0, 0);
        // The cooldown value doubles as the redraw level. Only 1 clears the screen, but any
        // nonzero value redraws the static HUD labels.
        int fullRedraw = this.cooldown;
        // Bar state 2 is a one-shot request: it forces a clearing redraw this frame, then leaves
        // cooldown at 2 for the following frames.
        if (this.barVisible == 2) {
            this.barVisible = 0;
            fullRedraw = 1;
            this.textState = 0;
            this.cooldown = 2;
        }
        if (fullRedraw == 1) {
            clearScreen(graphics);
        }
        if (this.barVisible == 1) {
            graphics.setColor(packColor(0, 0, 0));
            // Shift binds looser than minus, so the x argument below is (bottomMargin - iconWidth)
            // / 2. The icon is centred horizontally and bottom-aligned in the top-left square.
            graphics.fillRect(0, 0, this.bottomMargin, this.bottomMargin);
            // On 208-wide screens the clip height is 6 pixels taller than the square.
            if (this.screenWidth == 208) {
                drawImageClipped(graphics, this.images[14 + this.iconIndex], this.bottomMargin - this.images[14 + this.iconIndex].getWidth() >> 1, this.bottomMargin - this.images[14 + this.iconIndex].getHeight(), 0, 0, this.bottomMargin, this.bottomMargin + 6);
            }
            else {
                drawImageClipped(graphics, this.images[14 + this.iconIndex], this.bottomMargin - this.images[14 + this.iconIndex].getWidth() >> 1, this.bottomMargin - this.images[14 + this.iconIndex].getHeight(), 0, 0, this.bottomMargin, this.bottomMargin);
            }
            graphics.setColor(packColor(255, 255, 255));
            graphics.fillRect(this.bottomMargin, 0, this.screenWidth - this.bottomMargin, this.bottomMargin);
        }
        else {
            if (this.mode2 < 2) {
                // Centres the glyph in the lower half of the top band. For example, bottomMargin
                // 40 and height 10 give (20 - 10) / 2 + 20 = 25.
                final int scoreY = ((this.bottomMargin >> 1) - this.atlas[0][0][3] >> 1) + (this.bottomMargin >> 1);
                if (fullRedraw != 0) {
                    drawImageClipped(graphics, this.images[1], 2, scoreY, this.atlas[0][0][0], this.atlas[0][0][1], this.atlas[0][0][2], this.atlas[0][0][3]);
                }
                // The full-redraw flag is folded into bit 16 of the previous value passed in. The
                // previous value is then updated for the next frame.
                drawTime(graphics, this.images[1], 2 + this.atlas[0][0][2] + 2, scoreY, this.lastScore, this.lastScoreX + (fullRedraw << 16));
                this.lastScoreX = this.lastScore;
            }
            // Mode 2 shows either nothing (challengeType 1), a seconds readout (challengeType 2),
            // or the second time row (any other challengeType).
            if (this.challengeType != 1 || this.mode2 != 2) {
                if (this.challengeType == 2 && this.mode2 == 2) {
                    final int seconds = this.bestTime / 1000;
                    // Seconds are written as two digits from bestTime in milliseconds, so 75000
                    // gives "75". Values of 100 or more seconds produce a longer first part.
                    final String string = new StringBuffer(String.valueOf(this.labels2[39])).append(seconds / 10).append(seconds % 10).append(this.labels2[40]).toString();
                    graphics.setColor(packColor(0, 0, 0));
                    graphics.fillRect(2, this.bottomMargin - this.lineHeight >> 1, this.font2.stringWidth(string), this.lineHeight);
                    drawCenteredText(graphics, string, 2, this.bottomMargin - this.lineHeight >> 1, packColor(255, 255, 255));
                }
                else {
                    // Centres the glyph in the upper half of the top band. For example, (20 - 10)
                    // / 2 = 5.
                    final int nextY = (this.bottomMargin >> 1) - this.atlas[0][1][3] >> 1;
                    if (fullRedraw != 0) {
                        drawImageClipped(graphics, this.images[1], 2, nextY, this.atlas[0][1][0], this.atlas[0][1][1], this.atlas[0][1][2], this.atlas[0][1][3]);
                    }
                    drawTime(graphics, this.images[1], 2 + this.atlas[0][1][2] + 2, nextY, this.nextScore, this.nextScoreX + (fullRedraw << 16));
                    this.nextScoreX = this.nextScore;
                }
            }
        }
        if (this.challengeType == 0 && this.mode2 == 2) {
            // pulse is a 16.16 scale factor, so at 0x10000 the gauge sits 20 pixels from the left
            // edge.
            final int gaugeX = 20 * this.pulse >> 16;
            final int gaugeY = this.screenHeight - this.bottomMargin;
            graphics.setColor(packColor(0, 0, 0));
            graphics.fillRect(gaugeX, gaugeY, this.atlas[1][31][2], this.atlas[1][31][3]);
            // The low nibble of statusBits picks the gauge frame column. Any high-nibble bit
            // together with a nonzero frame draws it mirrored.
            final int frameX = this.atlas[1][31][0] + (this.statusBits & 0xF) * this.atlas[1][31][2];
            if ((this.statusBits & 0xF0) != 0x0 && (this.statusBits & 0xF) != 0x0) {
                this.drawFlags = 2;
            }
            int gaugeWidth = this.atlas[1][31][2];
            int gaugeHeight = this.atlas[1][31][3];
            // Only 208x208 screens scale the gauge by pulse. Elsewhere it keeps its atlas size.
            if (this.screenWidth == 208 && this.screenHeight == 208) {
                gaugeWidth = gaugeWidth * this.pulse >> 16;
                gaugeHeight = gaugeHeight * this.pulse >> 16;
            }
            drawSprite(graphics, 2, gaugeX, gaugeY, gaugeWidth, gaugeHeight, frameX, this.atlas[1][31][1], this.atlas[1][31][2], this.atlas[1][31][3], this.drawFlags);
            // drawFlags is shared by every sprite call, so it is cleared right after use.
            this.drawFlags = 0;
            final int barY = gaugeY + gaugeHeight;
            final int barWidth = gaugeWidth;
            final int barHeight = this.bottomMargin - gaugeHeight - 1;
            graphics.setColor(packColor(255, 255, 255));
            graphics.drawRect(gaugeX, barY, barWidth, barHeight);
            // Percent to pixels in 16.16. For fuel2 50 and barWidth 42: (50 << 16) / 100 = 32768,
            // times 40, shifted right by 16, gives 20.
            final int fillWidth = (this.fuel2 << 16) / 100 * (barWidth - 2) >> 16;
            graphics.setColor(packColor(0, 0, 0));
            graphics.fillRect(gaugeX + 1, barY + 1, barWidth - 2, barHeight - 2);
            graphics.setColor(packColor(0, 255, 255));
            graphics.fillRect(gaugeX + 1, barY + 1, fillWidth, barHeight - 2);
            final String percentText = new StringBuffer(String.valueOf(this.fuel2)).append("%").toString();
            graphics.setColor(packColor(0, 0, 0));
            // The erase box is sized for "100%", so a shorter reading fully overwrites a longer
            // previous one.
            graphics.fillRect(gaugeX + barWidth + 3, this.screenHeight - (this.lineHeight + 2), this.font2.stringWidth("100%") + 4, this.lineHeight + 2);
            drawCenteredText(graphics, percentText, gaugeX + barWidth + 3, this.screenHeight - (this.lineHeight + 2), packColor(255, 255, 255));
        }
        else if (this.fuel >> 10 != (this.lastTargetPos >> 10) + fullRedraw) {
            final int labelY = this.screenHeight - this.bottomMargin + (this.bottomMargin - this.atlas[0][2][3] >> 1);
            if (fullRedraw != 0) {
                drawImageClipped(graphics, this.images[1], 2, labelY, this.atlas[0][2][0], this.atlas[0][2][1], this.atlas[0][2][2], this.atlas[0][2][3]);
            }
            if (this.fuel == -1) {
                final int iconY = this.screenHeight - this.bottomMargin + (this.bottomMargin - this.atlas[1][5][3] >> 1);
                graphics.setColor(packColor(0, 0, 0));
                graphics.fillRect(2 + this.atlas[0][2][2] + 2, iconY, this.atlas[1][5][2], this.atlas[1][5][3]);
                drawImageClipped(graphics, this.images[2], 2 + this.atlas[0][2][2] + 2, iconY, this.atlas[1][5][0], this.atlas[1][5][1], this.atlas[1][5][2], this.atlas[1][5][3]);
            }
            else {
                final int digitsY = this.screenHeight - this.bottomMargin + (this.bottomMargin - this.atlas[0][5][3] >> 1);
                drawNumber(graphics, this.images[1], 2 + this.atlas[0][2][2] + 2, digitsY, this.atlas[0][5][0], this.atlas[0][5][1], this.atlas[0][5][2], this.atlas[0][5][3], this.fuel >> 10, 2, black);
            }
            this.lastTargetPos = this.fuel;
        }
        int speedValue;
        // Shows speed[0] times 4 as a whole number (16.0 in 16.16 gives 64), using three digits.
        if ((speedValue = this.speed[0] << 2) >> 16 != this.lastBarValue + fullRedraw) {
            // Room for three digits with one pixel of spacing each. Digit width 7 gives 8 * 2 + 8
            // = 24.
            final int unitOffset = (this.atlas[0][5][2] + 1 << 1) + (this.atlas[0][5][2] + 1);
            final int speedX = this.screenWidth - (unitOffset + this.atlas[0][7][2]);
            final int speedY = this.screenHeight - this.bottomMargin + (this.bottomMargin - this.atlas[0][5][3] >> 1);
            drawNumber(graphics, this.images[1], speedX, speedY, this.atlas[0][5][0], this.atlas[0][5][1], this.atlas[0][5][2], this.atlas[0][5][3], speedValue >> 16, 3, black);
            if (fullRedraw != 0) {
                drawImageClipped(graphics, this.images[1], speedX + unitOffset, speedY + (this.atlas[0][5][3] - this.atlas[0][7][3]), this.atlas[0][7][0], this.atlas[0][7][1], this.atlas[0][7][2], this.atlas[0][7][3]);
            }
            this.lastBarValue = speedValue;
        }
        // track overview in the top right corner
        if (this.barVisible != 1) {
            final int boxWidth = this.bottomMargin << 1;
            final int boxHeight = this.bottomMargin;
            final int boxX = this.screenWidth - boxWidth;
            graphics.setClip(boxX, 0, boxWidth, boxHeight);
            graphics.setColor(packColor(102, 102, 102));
            graphics.fillRect(boxX, 0, boxWidth, boxHeight);
            // digitData holds unsigned (x, y) byte pairs per index. The map is shifted so that the
            // first car's point lands at the box centre.
            final int offsetX = this.digitData[this.digitIndex[0] << 1] & 0xFF;
            final int offsetY = this.digitData[(this.digitIndex[0] << 1) + 1] & 0xFF;
            drawImage(graphics, this.images[13], boxX + (boxWidth >> 1) - offsetX, 0 + (boxHeight >> 1) - offsetY);
            // The second marker is placed by the difference between the two cars' map points,
            // relative to the centred first car.
            if (this.activeCount == 2) {
                final int deltaX = (this.digitData[this.digitIndex[1] << 1] & 0xFF) - (this.digitData[this.digitIndex[0] << 1] & 0xFF);
                final int deltaY = (this.digitData[(this.digitIndex[1] << 1) + 1] & 0xFF) - (this.digitData[(this.digitIndex[0] << 1) + 1] & 0xFF);
                drawImageClipped(graphics, this.images[1], boxX + (boxWidth >> 1) - (this.atlas[0][17][2] >> 1) + deltaX, 0 + (boxHeight >> 1) - (this.atlas[0][17][3] >> 1) + deltaY, this.atlas[0][17][0], this.atlas[0][17][1], this.atlas[0][17][2], this.atlas[0][17][3]);
            }
            // The centre marker is drawn last so it stays on top of the map and the second marker.
            drawImageClipped(graphics, this.images[1], boxX + (boxWidth >> 1) - (this.atlas[0][16][2] >> 1), 0 + (boxHeight >> 1) - (this.atlas[0][16][3] >> 1), this.atlas[0][16][0], this.atlas[0][16][1], this.atlas[0][16][2], this.atlas[0][16][3]);
            graphics.setColor(packColor(255, 255, 255));
            graphics.drawRect(boxX, 0, boxWidth - 1, boxHeight - 1);
        }
        // Drawing from here on is restricted to the play area between the top and bottom bands of
        // height bottomMargin.
        graphics.setClip(0, this.bottomMargin, this.screenWidth, this.screenHeight - (this.bottomMargin << 1));
        clearScreen(graphics);
        // The background scrolls horizontally and wraps at mapEnd. For example, mapEnd 500, pos
        // 400 and width 176 draw columns 400 to 499 at x=0, then the image start at x=100, trimmed
        // by the clip.
        final int pos = this.roadPos >> 16;
        int width = this.mapEnd - pos;
        int height;
        // The strip height never reaches below the first road row.
        if ((height = this.mapHeight - (this.cameraY >> 16)) > rowY - this.bottomMargin) {
            height = rowY - this.bottomMargin;
        }
        if (width > this.screenWidth) {
            width = this.screenWidth;
        }
        if (width > 0 && height > 0) {
            drawImageClipped(graphics, this.images[4], 0, this.bottomMargin, pos, this.cameraY >> 16, width, height);
        }
        if (pos > 0 && height > 0 && this.screenWidth + pos >= this.mapEnd) {
            drawImageClipped(graphics, this.images[4], width, this.bottomMargin, 0, this.cameraY >> 16, pos, height);
        }
        drawRoadsideObjects(graphics, 0);
        drawRoadsideObjects(graphics, 6);
        int column = 0;
        // Each road row is 2 pixels high, stopping at the bottom band. Markings sit at 1/6, 1/2
        // and 5/6 of the row width, each 6/176 of it wide and at least 1 pixel; a 176-wide row
        // gets 6-pixel marks.
        for (int remaining = this.halfColumns - 1; remaining >= 0 && rowY < this.screenHeight - this.bottomMargin; --remaining) {
            graphics.setColor(51, 51, 51);
            graphics.fillRect(this.columnX[column] + this.columnDrift[column], rowY, this.columnWidths[column], 2);
            graphics.setColor(179, 179, 179);
            graphics.fillRect(this.columnX[column] + this.columnDrift[column] + this.columnWidths[column] / 6, rowY, Math.max(1, 6 * this.columnWidths[column] / 176), 2);
            graphics.fillRect(this.columnX[column] + this.columnDrift[column] + this.columnWidths[column] * 5 / 6, rowY, Math.max(1, 6 * this.columnWidths[column] / 176), 2);
            graphics.setColor(182, 86, 46);
            graphics.fillRect(this.columnX[column] + this.columnDrift[column] + this.columnWidths[column] / 2, rowY, Math.max(1, 6 * this.columnWidths[column] / 176), 2);
            rowY += 2;
            ++column;
        }
        // Four slots are scanned. An entry of -1 means empty, both in the slot table and in
        // enemyKinds.
        for (int slot = 0, remaining = 3; remaining >= 0; --remaining, ++slot) {
            byte index;
            if ((index = this.pedSlot[slot]) != -1 && this.enemyKinds[index] != -1 && this.pedVisible[index] != 0) {
                // Kinds 17 and up are signs, taken from atlas[12] at kind - 17. The width grows as
                // the left edge moves away from the screen centre, and the height keeps the atlas
                // aspect ratio (width 100 on a 50x30 frame gives 60).
                if (this.enemyKinds[index] >= 17) {
                    final byte kind = this.enemyKinds[index];
                    final int baseWidth = this.atlas[2][20][2] * this.enemies[index].third >> 16;
                    final int signWidth = (this.screenWidth >> 1) - (this.enemies[index].first - (baseWidth >> 1)) << 1;
                    final int signHeight = (signWidth << 16) / this.atlas[12][kind - 17][2] * this.atlas[12][kind - 17][3] >> 16;
                    final int signOffset = (signWidth << 16) / this.atlas[12][kind - 17][2] * (this.atlas[2][20][3] + (this.atlas[2][20][3] >> 3) + (this.atlas[2][20][3] >> 2)) >> 16;
                    // The alarm goes 1 to 2 once a sign is 250 wide and resets at 1000 or more.
                    // Only kinds other than 17 raise it from 0, and only while the sign is drawn
                    // (width under 350).
                    if (this.alarmState == 1 && signWidth >= 250) {
                        ++this.alarmState;
                    }
                    if (signWidth >= 1000) {
                        this.alarmState = 0;
                    }
                    if (baseWidth > 0 && signOffset > 0 && signWidth > 0 && signWidth < 350 && signHeight > 0) {
                        if (this.alarmState == 0 && kind != 17) {
                            this.alarmState = 1;
                        }
                        drawSprite(graphics, 11, this.enemies[index].first - (baseWidth >> 1), this.enemies[index].second - signOffset + 30 - (signOffset >> 2), signWidth, signHeight, this.atlas[12][kind - 17][0], this.atlas[12][kind - 17][1], this.atlas[12][kind - 17][2], this.atlas[12][kind - 17][3], 0);
                    }
                }
                else if (this.enemyKinds[index] >= 8 && this.enemyKinds[index] <= 11) {
                    final int spriteWidth = 64 * this.enemies[index].third >> 16;
                    final int spriteHeight = 32 * this.enemies[index].third >> 16;
                    if (spriteWidth > 0 && spriteHeight > 0) {
                        drawSprite(graphics, 16, this.enemies[index].first - (spriteWidth >> 1), this.enemies[index].second - (spriteHeight >> 1) - 10 + 15, spriteWidth, spriteHeight, 0, this.enemyKinds[index] - 8 << 5, 64, 32, 0);
                    }
                }
                else {
                    final int spriteWidth = this.atlas[2][this.enemyKinds[index]][2] * this.enemies[index].third >> 16;
                    final int spriteHeight = this.atlas[2][this.enemyKinds[index]][3] * this.enemies[index].third >> 16;
                    if (spriteWidth > 0 && spriteHeight > 0) {
                        int facing = 0;
                        if (this.enemies[index].first - this.columnDrift[0] > this.screenWidth >> 1) {
                            facing = 1;
                        }
                        int frame;
                        // Kinds 13 and up have a single frame. Lower kinds add 4 to pick the
                        // variant facing right of centre.
                        if (this.enemyKinds[index] >= 13) {
                            frame = this.enemyKinds[index];
                        }
                        else {
                            frame = this.enemyKinds[index] + (facing << 2);
                        }
                        drawSprite(graphics, 3, this.enemies[index].first - (spriteWidth >> 1), this.enemies[index].second - (spriteHeight >> 1) - 10 + 15, spriteWidth, spriteHeight, this.atlas[2][frame][0], this.atlas[2][frame][1], this.atlas[2][frame][2], this.atlas[2][frame][3], 0);
                    }
                }
            }
        }
        graphics.setColor(packColor(142, 142, 142));
        // Twelve posts, each 4x23 at unit scale, skipped when the scaled size is empty or larger
        // than the screen.
        for (int post = 0, remaining = 11; remaining >= 0; --remaining, ++post) {
            final int postWidth = 4 * this.bubbles[post].third >> 16;
            final int postHeight = 23 * this.bubbles[post].third >> 16;
            if (postWidth > 0 && postWidth <= this.screenWidth && postHeight > 0 && postHeight <= this.screenHeight) {
                graphics.fillRect(this.bubbles[post].first, this.bubbles[post].second - (postHeight >> 1) + 15, postWidth, postHeight);
            }
        }
        graphics.setColor(packColor(192, 192, 192));
        int lineStart = 0;
        // Three groups of 12 points, each drawn as two 6-point polylines, so gridXs and gridYs
        // need at least 36 entries.
        for (int remaining = 2; remaining >= 0; --remaining) {
            for (int point = lineStart; point < lineStart + 6 - 1; ++point) {
                graphics.drawLine(this.gridXs[point], this.gridYs[point], this.gridXs[point + 1], this.gridYs[point + 1]);
            }
            for (int point = lineStart + 6; point < lineStart + 6 + 6 - 1; ++point) {
                graphics.drawLine(this.gridXs[point], this.gridYs[point], this.gridXs[point + 1], this.gridYs[point + 1]);
            }
            lineStart += 12;
        }
        final int steer = absoluteValue(this.cameraX);
        // Each pass takes the low bit of playerRank as the car index, then shifts it, so the bit
        // order sets the draw order. Index 0 is the only car that updates statusBits.
        int ranks = this.playerRank;
        int carsLeft = this.activeCount - 1;
        while (carsLeft >= 0) {
            // Cars whose depth scale is below 28000 (about 0.43 in 16.16) are not drawn.
            if (this.playerCarViews[ranks & 0x1].third >= 28000) {
                if ((ranks & 0x1) == 0x0) {
                    this.statusBits = 0;
                }
                int frame = 0;
                int locked = 0;
                byte flip = 0;
                int shift = 0;
                if ((ranks & 0x1) != 0x0) {
                    // Car 1's frame is energy / 2, clamped to 0..6.
                    if ((frame = this.energy >> 1) < 0) {
                        frame = 0;
                    }
                    if (frame > 6) {
                        frame = 6;
                    }
                    // Half the width difference from frame 0 keeps a wider frame centred on the
                    // same point.
                    shift = this.atlas[3 + this.carTypes[ranks & 0x1]][frame][2] - this.atlas[3 + this.carTypes[ranks & 0x1]][0][2] >> 1;
                }
                if (this.aiMode[ranks & 0x1] == 2) {
                    frame = this.moveData[this.spawnIndex[ranks & 0x1] >> 16] & 0xF;
                    flip = (byte) (this.moveData[this.spawnIndex[ranks & 0x1] >> 16] >> 4);
                    locked = 1;
                    if ((ranks & 0x1) == 0x0) {
                        this.statusBits = 2;
                    }
                }
                else if ((ranks & 0x1) == 0x0) {
                    if (this.hazardState != 0) {
                        if ((frame = this.gearLimit) < 0) {
                            frame = 0;
                        }
                        if (frame > 6) {
                            frame = 6;
                        }
                        shift = this.atlas[3 + this.carTypes[ranks & 0x1]][frame][2] - this.atlas[3 + this.carTypes[ranks & 0x1]][0][2] >> 1;
                        if ((ranks & 0x1) == 0x0) {
                            this.statusBits = 1;
                        }
                    }
                    else {
                        frame = steer - (this.playerCarViews[ranks & 0x1].second - 130 << 15) >> 21;
                    }
                    if (frame < 0) {
                        frame = 0;
                    }
                    if (this.aiState != 0) {
                        frame += this.aiCounter + 1;
                        this.bonusPosition = frame;
                        if (frame > 6) {
                            frame = 6;
                        }
                        flip = this.bonusKind;
                        locked = 1;
                        if ((ranks & 0x1) == 0x0) {
                            this.statusBits = 1;
                        }
                        shift = this.atlas[3 + this.carTypes[ranks & 0x1]][frame][2] - this.atlas[3 + this.carTypes[ranks & 0x1]][0][2] >> 1;
                    }
                }
                int mirrored = 0;
                final short sourceX = this.atlas[3 + this.carTypes[ranks & 0x1]][frame][0];
                // Precedence makes this (steering left and frame nonzero and aiMode 0 and not
                // locked) or an explicit flip.
                if (this.cameraX >> 16 < 0 && frame != 0 && this.aiMode[ranks & 0x1] == 0 && locked == 0 || flip != 0) {
                    this.drawFlags = 2;
                    mirrored = 1;
                    if (this.hardMode != 0 && frame != 0) {
                        shift -= 12;
                    }
                }
                else {
                    if ((ranks & 0x1) == 0x0) {
                        this.statusBits |= 0x10;
                    }
                    shift = -shift;
                    if (this.hardMode != 0 && frame != 0) {
                        shift += 12;
                    }
                }
                // 48000 and 45000 are 16.16 factors of about 0.73 and 0.69. A 64-wide frame
                // becomes 46 before depth scaling.
                final int carWidth = (this.atlas[3 + this.carTypes[ranks & 0x1]][frame][2] * 48000 >> 16) * this.playerCarViews[ranks & 0x1].third >> 16;
                final int carHeight = (this.atlas[3 + this.carTypes[ranks & 0x1]][frame][3] * 45000 >> 16) * this.playerCarViews[ranks & 0x1].third >> 16;
                if (carWidth > 0 && carHeight > 0) {
                    drawSprite(graphics, 5 + (ranks & 0x1), this.playerCarViews[ranks & 0x1].first - (carWidth >> 1) + shift, this.playerCarViews[ranks & 0x1].second - carHeight + 15 + 5 + this.hitTimers[ranks & 0x1], carWidth, carHeight, sourceX, this.atlas[3 + this.carTypes[ranks & 0x1]][frame][1], this.atlas[3 + this.carTypes[ranks & 0x1]][frame][2], this.atlas[3 + this.carTypes[ranks & 0x1]][frame][3], this.drawFlags);
                    // The hit offset lasts one frame only.
                    this.hitTimers[ranks & 0x1] = 0;
                    if ((this.autoFire != 0 && (ranks & 0x1) == 0x0 || this.crashCount[ranks & 0x1] != 0) && this.aiMode[ranks & 0x1] == 0) {
                        this.images[12].getWidth();
                    }
                    this.drawFlags = 0;
                    if (this.attackFlags[ranks & 0x1] != 0 && this.busy == 0) {
                        final int hitWidth = this.atlas[1][30][2] * this.playerCarViews[ranks & 0x1].third >> 16;
                        final int hitHeight = this.atlas[1][30][3] * this.playerCarViews[ranks & 0x1].third >> 16;
                        // hitPoints[frame] holds (x, y) pairs. Depth tiers of third * 10 >> 16
                        // shrink the offsets: above 8 keep them, above 6 take 4/5, above 4 take
                        // 3/5 minus 6 in x, otherwise 2/5 minus 12 in x and plus 4 in y.
                        for (int points = this.hitPoints[frame].length >> 1, point = 0; point < points; ++point) {
                            final int markWidth = hitWidth * this.attackScales[ranks & 0x1] >> 16;
                            final int markHeight = hitHeight * this.attackScales[ranks & 0x1] >> 16;
                            final int depth;
                            int offsetX;
                            final int offsetY;
                            if ((depth = this.playerCarViews[ranks & 0x1].third * 10 >> 16) > 8) {
                                offsetX = this.hitPoints[frame][point << 1];
                                offsetY = this.hitPoints[frame][(point << 1) + 1];
                            }
                            else if (depth > 6) {
                                offsetX = (this.hitPoints[frame][point << 1] << 2) / 5;
                                offsetY = (this.hitPoints[frame][(point << 1) + 1] << 2) / 5;
                            }
                            else if (depth > 4) {
                                offsetX = this.hitPoints[frame][point << 1] * 3 / 5 - 6;
                                offsetY = this.hitPoints[frame][(point << 1) + 1] * 3 / 5;
                            }
                            else {
                                offsetX = (this.hitPoints[frame][point << 1] << 1) / 5 - 12;
                                offsetY = (this.hitPoints[frame][(point << 1) + 1] << 1) / 5 + 4;
                            }
                            if (this.aiMode[ranks & 0x1] == 2) {
                                shift = this.atlas[3 + this.carTypes[ranks & 0x1]][frame][2] - this.atlas[3 + this.carTypes[ranks & 0x1]][0][2] >> 1;
                            }
                            // Mirroring negates both the point and the shift, so marks follow a
                            // flipped car.
                            if (mirrored != 0) {
                                offsetX = -offsetX;
                                shift = -shift;
                            }
                            if (this.aiMode[ranks & 0x1] == 2) {
                                offsetX += shift;
                            }
                            if (markWidth > 0 && markHeight > 0) {
                                drawSprite(graphics, 2, this.playerCarViews[ranks & 0x1].first - (markWidth >> 1) + offsetX, this.playerCarViews[ranks & 0x1].second - markHeight + 15 + 5 + offsetY, markWidth, markHeight, this.atlas[1][30][0], this.atlas[1][30][1], this.atlas[1][30][2], this.atlas[1][30][3], 0);
                            }
                        }
                    }
                }
            }
            --carsLeft;
            ranks >>= 1;
        }
        if (this.dashMode != 0) {
            graphics.setColor(packColor(193, 176, 233));
            for (int stream = 0; stream < this.streams.length; ++stream) {
                // third marks a streak as live (1) or free (0). A free streak respawns
                // horizontally around the centre, within screenWidth minus the integer speed.
                if (this.streams[stream].third == 0) {
                    this.streams[stream].third = 1;
                    final int spread = this.screenWidth - (this.speed[0] >> 16);
                    this.streams[stream].first = (this.screenWidth >> 1) + (spread >> 1) - this.randomInt(spread);
                    this.streams[stream].second = this.randomInt(this.screenHeight >> 2) - (50 * this.pulse >> 16);
                }
                else {
                    final int drift = ((this.streams[stream].first - (this.screenWidth >> 1) >> 1) + (-this.cameraX >> 17)) * (this.speed[0] / 40) >> 16;
                    // With autoMode set, streaks are drawn but do not move.
                    if (this.autoMode == 0) {
                        this.streams[stream].second += (50 + (this.speed[0] >> 17)) * this.pulse >> 16;
                        this.streams[stream].first += drift;
                    }
                    graphics.drawLine(this.streams[stream].first, this.streams[stream].second, this.streams[stream].first + drift, this.streams[stream].second + ((64 - (this.speed[0] >> 17)) * this.pulse >> 16));
                    // A streak is freed once it passes the bottom edge, and it respawns on the
                    // next dashMode frame.
                    if (this.streams[stream].second > this.screenHeight) {
                        this.streams[stream].third = 0;
                    }
                }
            }
        }
        if (this.blinkMode != 0 && this.busy == 0) {
            // Bit 0x10 puts the arrows on the right side. The low nibble is the highest arrow
            // index, and at most blinkStage arrows are drawn.
            if ((this.blinkMode & 0x10) == 0x0) {
                int arrow = this.blinkMode & 0xF;
                int drawn = 0;
                for (; arrow >= 0 && drawn < this.blinkStage; --arrow, ++drawn) {
                    drawImageClipped(graphics, this.images[1], 2 + arrow * this.atlas[0][21][2], this.screenHeight - this.atlas[0][21][3] >> 1, this.atlas[0][21][0], this.atlas[0][21][1], this.atlas[0][21][2], this.atlas[0][21][3]);
                }
            }
            else {
                int arrow = this.blinkMode & 0xF;
                int drawn = 0;
                for (; arrow >= 0 && drawn < this.blinkStage; --arrow, ++drawn) {
                    drawImageClipped(graphics, this.images[1], this.screenWidth - this.atlas[0][22][2] - 2 - arrow * this.atlas[0][22][2], this.screenHeight - this.atlas[0][22][3] >> 1, this.atlas[0][22][0], this.atlas[0][22][1], this.atlas[0][22][2], this.atlas[0][22][3]);
                }
            }
        }
        drawSlots(graphics);
        // Overlays below may use the whole screen, including both bands.
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        if (this.gameState == 2 || this.gameState == 6) {
            int menuTop;
            if (this.gameState == 2) {
                // Centres the title image plus the menu box as one block. gameVars[13] slides the
                // image, and the menu appears only once that offset is 0.
                menuTop = this.screenHeight - (this.atlas[1][22][3] + (this.lineHeight + 10 + (this.lineHeight + 5 << 1) + 5) + 8) >> 1;
                drawImageClipped(graphics, this.images[2], this.gameVars[13] + (this.screenWidth - this.atlas[1][22][2] >> 1), menuTop, this.atlas[1][22][0], this.atlas[1][22][1], this.atlas[1][22][2], this.atlas[1][22][3]);
            }
            else {
                // The box alone is centred; menuY below adds the title's height and gap back.
                menuTop = (this.screenHeight - (this.lineHeight + 10 + (this.lineHeight + 5 << 1) + 5) >> 1) - this.atlas[1][22][3] - 8;
            }
            if (this.gameVars[13] == 0) {
                final int menuX = this.screenWidth - (this.charWidth2 * 6 + 14) >> 1;
                final int menuY = menuTop + this.atlas[1][22][3] + 8;
                drawGradientBox(graphics, menuX, menuY, this.charWidth2 * 6 + 14, this.lineHeight + 10 + (this.lineHeight + 5 << 1) + 5, 30, 30, 200);
                drawCenteredText(graphics, this.labels2[2], menuX + (this.charWidth2 * 6 + 14 - this.font2.stringWidth(this.labels2[2]) >> 1), menuY + 4, packColor(255, 255, 0));
                for (int option = 0; option < 2; ++option) {
                    final int optionX = menuX + (this.charWidth2 * 6 + 14 - this.font2.stringWidth(this.labels2[option]) >> 1);
                    final int optionY = menuY + 4 + this.lineHeight + 10 + option * (this.lineHeight + 5) - 4 + 1;
                    drawCenteredText(graphics, this.labels2[option], optionX, optionY, packColor(255, 255, 255));
                }
                graphics.setColor(packColor(255, 255, 0));
                // The selection frame sits on row gameVars[14], with rows lineHeight + 5 apart.
                graphics.drawRect(this.screenWidth - (this.charWidth2 * 6 + 4) >> 1, menuTop + this.atlas[1][22][3] + 8 + 4 + this.lineHeight + 10 + this.gameVars[14] * (this.lineHeight + 5), this.charWidth2 * 6 + 4, this.lineHeight + 2);
            }
        }
        switch (this.gameVars[12]) {
            case 1: {
                drawImageClipped(graphics, this.images[2], this.screenWidth - this.atlas[1][1 + this.gameVars[11]][2] >> 1, this.screenHeight - this.atlas[1][1 + this.gameVars[11]][3] >> 1, this.atlas[1][1 + this.gameVars[11]][0], this.atlas[1][1 + this.gameVars[11]][1], this.atlas[1][1 + this.gameVars[11]][2], this.atlas[1][1 + this.gameVars[11]][3]);
                break;
            }
            case 2: {
                drawImageClipped(graphics, this.images[2], this.screenWidth - this.atlas[1][17][2] >> 1, this.screenHeight - this.atlas[1][17][3] >> 1, this.atlas[1][17][0], this.atlas[1][17][1], this.atlas[1][17][2], this.atlas[1][17][3]);
                break;
            }
            case 3:
            case 4:
            case 5: {
                drawImageClipped(graphics, this.images[2], this.screenWidth - this.atlas[1][11 + this.gameVars[12]][2] >> 1, this.screenHeight - this.atlas[1][11 + this.gameVars[12]][3] >> 1, this.atlas[1][11 + this.gameVars[12]][0], this.atlas[1][11 + this.gameVars[12]][1], this.atlas[1][11 + this.gameVars[12]][2], this.atlas[1][11 + this.gameVars[12]][3]);
                break;
            }
            default:
                break;
        }
        if (this.gameState == 4) {
            drawBanner(graphics);
            if (this.banner != null && this.gameVars[40] != -1) {
                // The post-increment resets the counter after the value 5, so the highlight
                // toggles every 6 frames.
                if (this.gameVars[42]++ > 4) {
                    this.gameVars[42] = 0;
                    this.gameVars[41] ^= 0x1;
                }
                if (this.gameVars[41] == 0) {
                    graphics.setColor(packColor(255, 255, 0));
                    graphics.drawRect(this.screenWidth - (this.banner.getWidth() - 8) >> 1, (this.screenHeight - this.banner.getHeight() >> 1) + 3 + this.lineHeight + 6 + this.atlas[1][6][3] + 2 + (5 + this.atlas[0][10][3]) * this.gameVars[40], this.banner.getWidth() - 8, this.atlas[0][10][3]);
                }
            }
        }
        else if (this.gameState == 15) {
            // gameVars[42] picks the title frame and gameVars[40] slides it. gameVars[43] slides
            // the lower row, and gameVars[41] picks the value frame from 23 up.
            final short titleWidth = this.atlas[1][10 + this.gameVars[42]][2];
            final short titleHeight = this.atlas[1][10 + this.gameVars[42]][3];
            final int titleX = this.screenWidth - titleWidth >> 1;
            final int titleY = (this.screenHeight - titleHeight >> 1) - titleHeight;
            drawSprite(graphics, 2, titleX + this.gameVars[40], titleY, titleWidth, titleHeight, this.atlas[1][10 + this.gameVars[42]][0], this.atlas[1][10 + this.gameVars[42]][1], this.atlas[1][10 + this.gameVars[42]][2], this.atlas[1][10 + this.gameVars[42]][3], 0);
            final short labelWidth = this.atlas[1][9][2];
            final short labelHeight = this.atlas[1][9][3];
            final short valueWidth = this.atlas[1][23][2];
            final short valueHeight = this.atlas[1][23][3];
            final int lowerX = this.screenWidth - (labelWidth + valueWidth + 5) >> 1;
            final int lowerY = (this.screenHeight - labelHeight >> 1) + labelHeight;
            drawSprite(graphics, 2, lowerX + this.gameVars[43], lowerY, labelWidth, labelHeight, this.atlas[1][9][0], this.atlas[1][9][1], this.atlas[1][9][2], this.atlas[1][9][3], 0);
            drawSprite(graphics, 2, lowerX + labelWidth + 5 + this.gameVars[43], lowerY + (labelHeight - valueHeight >> 1), valueWidth, valueHeight, this.atlas[1][23 + this.gameVars[41]][0], this.atlas[1][23 + this.gameVars[41]][1], this.atlas[1][23 + this.gameVars[41]][2], this.atlas[1][23 + this.gameVars[41]][3], 0);
            if (this.gameVars[46] != 0) {
                final int menuY = this.screenHeight - (this.lineHeight + 10 + (this.lineHeight + 5 << 1) + 5) >> 1;
                final int menuX = this.screenWidth - (this.charWidth2 * 6 + 14) >> 1;
                drawGradientBox(graphics, menuX, menuY, this.charWidth2 * 6 + 14, this.lineHeight + 10 + (this.lineHeight + 5 << 1) + 5, 30, 30, 200);
                drawCenteredText(graphics, this.labels2[20], menuX + (this.charWidth2 * 6 + 14 - this.font2.stringWidth(this.labels2[20]) >> 1), menuY + 4, packColor(255, 255, 0));
                for (int option = 0; option < 2; ++option) {
                    drawCenteredText(graphics, this.labels2[option], menuX + (this.charWidth2 * 6 + 14 - this.font2.stringWidth(this.labels2[option]) >> 1), menuY + 4 + this.lineHeight + 10 + option * (this.lineHeight + 5) - 4, packColor(255, 255, 255));
                }
                graphics.setColor(packColor(255, 255, 0));
                // The selection frame sits on row gameVars[45].
                graphics.drawRect(this.screenWidth - (this.charWidth2 * 6 + 4) >> 1, menuY + 4 + this.lineHeight + 10 + this.gameVars[45] * (this.lineHeight + 5), this.charWidth2 * 6 + 4, this.lineHeight + 2);
            }
        }
    }

  private void drawRoadsideObjects(Graphics graphics, int offset) {
    int index = objectIndex;
    int drawn = 0;
    // Flag 2 reaches drawSprite for this call only and is reset to 0 at the end.
    if (objectTypes[index + offset] == 11 && offset != 0) {
      spriteFlag = 2;
    }
    graphics.setColor(packColor(42, 42, 42));
    byte type;
    // Walks up to six slots of a ring starting at objectIndex and stops at the first type other
    // than 11 or 8. index + offset must stay inside objectTypes and sceneObjects.
    while (drawn < 6 && ((type = objectTypes[index + offset]) == 11 || type == 8)) {
      if (type != -1) {
        short sourceX = atlas[2][type][0];
        int width;
        int height;
        if (objectTypes[index + offset] == 11) {
          // Sizes are 16.16 fixed point: scale 0x10000 gives 140 x 340 here and 0x8000 gives 70 x
          // 170.
          width = 140 * sceneObjects[index + offset].third >> 16;
          height = 340 * sceneObjects[index + offset].third >> 16;
          if (width > 0 && height > 0 && height < 300 && bonusIndex != -1 && bonusIndex == index + offset && offset != 0) {}
        } else {
          width = 123 * sceneObjects[index + offset].third >> 16;
          height = 190 * sceneObjects[index + offset].third >> 16;
        }
        // Objects shrunk to nothing or taller than 300 px are skipped but still count towards the
        // six.
        if (width <= 0 || height <= 0 || height > 300) {
          if (++index >= 6) {
            index = 0;
          }
          drawn++;
          continue;
        }
        // Type 11 is only measured; only type 8 sprites are drawn.
        if (type != 11) {
          drawSprite(graphics, 3, sceneObjects[index + offset].first - (width >> 1),
              sceneObjects[index + offset].second - atlas[2][type][3] + 20 + 15, width, height, sourceX,
              atlas[2][type][1], atlas[2][type][2], atlas[2][type][3], spriteFlag);
        }
      }
      if (++index >= 6) {
        index = 0;
      }
      drawn++;
    }
    spriteFlag = 0;
  }

  private void drawStageSelect(Graphics graphics) {
    // Nothing is drawn while the high nibble of gameState is 0xF.
    if ((gameState & 0xf0) == 240) {
      return;
    }
    clearScreen(graphics);
    drawCenteredText(graphics, labels2[21], (screenWidth - font2.stringWidth(labels2[21]) >> 1) + 1, 1, packColor(98, 98, 98));
    drawCenteredText(graphics, labels2[21], screenWidth - font2.stringWidth(labels2[21]) >> 1, 0, packColor(234, 173, 15));
    int boxWidth = screenWidth - (20 * pulse >> 16);
    int top = 20 * pulse >> 16;
    int padding = 4 * pulse >> 16;
    // Six equal rows share the height left after the title line, top margin and one more line with
    // padding. With screenHeight 208, lineHeight 16, top 20 and padding 4 that is (208 - 56) / 6 =
    // 25.
    int rowHeight = (screenHeight - (lineHeight + top + (lineHeight + padding))) / 6;
    int stageCount;
    if ((stageCount = this.maxLevels) > 6) {
      stageCount = 6;
    }
    String[] ranks = {" [  -  ]", " [  -  ]", " [RANK B]", " [RANK A]", " [RANK S]"};
    for (int row = 0; row < 6; row++) {
      int rowY = lineHeight + top + row * rowHeight;
      graphics.setColor(packColor(128, 128, 128));
      graphics.fillRect(screenWidth - boxWidth >> 1, rowY - (padding >> 1), boxWidth, lineHeight + padding);
      graphics.setColor(packColor(88, 88, 88));
      graphics.drawRect(screenWidth - boxWidth >> 1, rowY - (padding >> 1), boxWidth, lineHeight + padding);
      String s;
      if (row < stageCount) {
        // dataBytes[216 + stage] holds a rank index from 0 to 4; 0 and 1 both show no rank.
        s = new StringBuffer(String.valueOf(labels2[22])).append(row + 1).append(ranks[dataBytes[216 + rankValues[row]]]).toString();
      } else {
        s = labels2[41];
      }
      // Each label is drawn twice, a grey shadow one pixel down-right and the text over it. The
      // selected row is redrawn in gold afterwards.
      drawCenteredText(graphics, s, (screenWidth - font2.stringWidth(s) >> 1) + 1 + 1, rowY - 1 + 1 - 4 + 1, packColor(88, 88, 88));
      drawCenteredText(graphics, s, (screenWidth - font2.stringWidth(s) >> 1) + 1, rowY - 1 - 4 + 1, packColor(178, 178, 178));
    }
    int selectedY = lineHeight + top + gameVars[10] * rowHeight;
    String s;
    if (gameVars[10] < stageCount) {
      s = new StringBuffer(String.valueOf(labels2[22])).append(gameVars[10] + 1).append(ranks[dataBytes[216 + rankValues[gameVars[10]]]]).toString();
    } else {
      s = labels2[41];
    }
    drawCenteredText(graphics, s, (screenWidth - font2.stringWidth(s) >> 1) + 1, selectedY - 1 - 4 + 1, packColor(234, 173, 15));
    // The orange double frame marks the selection only while gameVars[11] is 0.
    if (gameVars[11] == 0) {
      graphics.setColor(packColor(255, 128, 0));
      graphics.drawRect(screenWidth - boxWidth >> 1, selectedY - (padding >> 1), boxWidth, lineHeight + padding);
      graphics.drawRect((screenWidth - boxWidth >> 1) + 1, selectedY - (padding >> 1) + 1, boxWidth - 2, lineHeight + padding - 2);
    }
  }

  private void drawUpgradeShop(Graphics graphics) {
    if ((gameState & 0xf0) == 240) {
      return;
    }
    clearScreen(graphics);
    drawCenteredText(graphics, labels2[23], 6, 5, packColor(90, 90, 90));
    drawCenteredText(graphics, labels2[23], 5, 5, packColor(255, 255, 255));
    int lineWidth = screenWidth - (font2.stringWidth(labels2[23]) + 15);
    int lineX = 10 + font2.stringWidth(labels2[23]);
    // striped rule beside the title
    for (int line = 0; line < lineHeight >> 1; line++) {
      graphics.drawLine(lineX, 5 + (line << 1), lineX + lineWidth, 5 + (line << 1));
    }
    int iconWidth = atlas[3][3][2] * pulse >> 16;
    int iconHeight = atlas[3][3][3] * pulse >> 16;
    int iconY = 5 + lineHeight + 10;
    drawSprite(graphics, 1, 5, iconY, iconWidth, iconHeight, atlas[3][3][0], atlas[3][3][1], atlas[3][3][2], atlas[3][3][3], 0);
    // Wider screens draw the list and cash in fontMedium. font is restored before the
    // dialog, so its sizes use the default metrics.
    if (screenWidth > 200) {
      setFont2(fontMedium);
      graphics.setFont(font2);
    }
    int listY = iconY + iconHeight;
    int itemWidth = screenWidth - (20 * pulse >> 16);
    int itemHeight = 30 * pulse >> 16;
    int itemStep = 36 * pulse >> 16;
    for (int item = 0; item < 3; item++) {
      graphics.setColor(packColor(125, 125, 125));
      graphics.fillRect(screenWidth - itemWidth >> 1, listY + item * itemStep, itemWidth, itemHeight);
      graphics.setColor(packColor(65, 65, 65));
      graphics.drawRect(screenWidth - itemWidth >> 1, listY + item * itemStep, itemWidth, itemHeight);
      // Each option shows its stored value from dataBytes[222..224] plus one.
      String s = new StringBuffer(String.valueOf(labels2[item + 24])).append(labels2[27]).append(dataBytes[item + 222] + 1).toString();
      drawCenteredText(graphics, s, (screenWidth - font2.stringWidth(s) >> 1) + 1, listY + item * itemStep + (itemHeight - lineHeight >> 1) + 1 - 4, packColor(90, 90, 90));
      drawCenteredText(graphics, s, screenWidth - font2.stringWidth(s) >> 1, listY + item * itemStep + (itemHeight - lineHeight >> 1) - 4, packColor(190, 190, 190));
    }
    String s = new StringBuffer(String.valueOf(labels2[24 + gameVars[10]])).append(labels2[27]).append(dataBytes[222 + gameVars[10]] + 1)
        .toString();
    drawCenteredText(graphics, s, screenWidth - font2.stringWidth(s) >> 1, listY + gameVars[10] * itemStep + (itemHeight - lineHeight >> 1) - 4, packColor(234, 173, 15));
    int selectedY = listY + gameVars[10] * itemStep;
    int selectedHeight = itemHeight;
    if (gameVars[11] == 0) {
      graphics.setColor(packColor(255, 128, 0));
      graphics.drawRect(screenWidth - itemWidth >> 1, listY + gameVars[10] * itemStep, itemWidth, itemHeight);
      graphics.drawRect((screenWidth - itemWidth >> 1) + 1, listY + gameVars[10] * itemStep + 1, itemWidth - 2, itemHeight - 2);
    }
    int scoreWidth = screenWidth - (40 * pulse >> 16);
    int scoreY = screenHeight - itemHeight - (10 * pulse >> 16);
    graphics.setColor(packColor(255, 255, 255));
    graphics.fillRect(screenWidth - scoreWidth >> 1, scoreY, scoreWidth, itemHeight);
    graphics.setColor(packColor(128, 128, 128));
    graphics.drawRect(screenWidth - scoreWidth >> 1, scoreY, scoreWidth, itemHeight);
    // cash shown as five digits with leading zeros
    String scoreText = new StringBuffer(String.valueOf(labels2[28])).append(cash / 10000 % 10).append(cash / 1000 % 10)
        .append(cash / 100 % 10).append(cash / 10 % 10).append(cash % 10).toString();
    // Only the low five digits show, so 123456 displays as 23456.
    drawCenteredText(graphics, scoreText, screenWidth - font2.stringWidth(scoreText) >> 1, scoreY + (itemHeight - lineHeight >> 1) - 4, packColor(0, 0, 0));
    if (screenWidth > 200) {
      setFont2(font);
      graphics.setFont(font2);
    }
    if (gameVars[19] != 0) {
      int dialogX = screenWidth - (charWidth2 * 6 + 24) >> 1;
      int dialogY = barY + barHeight + 2;
      drawGradientBox(graphics, dialogX, dialogY, charWidth2 * 6 + 24, (lineHeight + 5 << 1) + 5, 0, 0, 0);
      for (int option = 0; option < 2; option++) {
        drawCenteredText(graphics, labels2[option], dialogX + (charWidth2 * 6 + 24 - font2.stringWidth(labels2[option]) >> 1), dialogY + 4 + option * (lineHeight + 5),
            packColor(255, 255, 255));
      }
      graphics.setColor(packColor(255, 255, 0));
      graphics.drawRect(screenWidth - (charWidth2 * 6 + 4) >> 1, dialogY + 4 + gameVars[20] * (lineHeight + 5), charWidth2 * 6 + 4, lineHeight + 2);
    }
    if (gameVars[6] == 0) {
      // Bits 0 and 4 of gameVars[5] decide whether the left and right arrows show.
      if ((gameVars[5] & 1) != 0) {
        int arrowWidth = atlas[1][18][2] * pulse >> 16;
        int arrowHeight = atlas[1][18][3] * pulse >> 16;
        drawSprite(graphics, 2, 0, selectedY + (selectedHeight - arrowHeight >> 1), arrowWidth, arrowHeight, atlas[1][18][0], atlas[1][18][1], atlas[1][18][2],
            atlas[1][18][3], 0);
      }
      if ((gameVars[5] & 0x10) != 0) {
        int arrowWidth = atlas[1][19][2] * pulse >> 16;
        int arrowHeight = atlas[1][19][3] * pulse >> 16;
        drawSprite(graphics, 2, screenWidth - arrowWidth, selectedY + (selectedHeight - arrowHeight >> 1), arrowWidth, arrowHeight, atlas[1][19][0], atlas[1][19][1], atlas[1][19][2],
            atlas[1][19][3], 0);
      }
    }
  }

  // flags: low nibble text mode, 0x10 blinking cursor, 0x20 centre horizontally,
  // 0x40 centre vertically, 0x80 keep background between pages
  private void startText(String text, int boxX, int boxY, int columns, int rows, int delay, int flags, int background) {
    textChars = null;
    // Lets the previous array be collected before the new one is allocated.
    System.gc();
    textChars = new char[text.length()];
    text.getChars(0, text.length(), textChars, 0);
    // Rows that would not fit are cut to one fewer than fit, e.g. screenHeight 208 and cellHeight
    // 16 give 12. textLines holds 4 rows of 40 columns, so rows and columns must stay within
    // those.
    if (rows * cellHeight > screenHeight) {
      rows = screenHeight / cellHeight - 1;
    }
    for (int line = 0; line < textLines.length; line++) {
      for (int column = 0; column < textLines[textLine].length; column++) {
        textLines[line][column] = ' ';
      }
    }
    if ((flags & 0x20) != 0) {
      // The shift applies to boxX + screenWidth - width, so boxX is halved too. For example, boxX
      // 0, screenWidth 176 and 10 columns of 8 px give (176 - 86) >> 1 = 45.
      this.barX = boxX + screenWidth - (columns * cellWidth + 6) >> 1;
    } else {
      this.barX = boxX;
    }
    if ((flags & 0x40) != 0) {
      this.barY = boxY + screenHeight - (rows * cellHeight + 6) >> 1;
    } else {
      this.barY = boxY;
    }
    textColumns = columns;
    textRows = rows;
    // The box is 6 px larger than its text cells in each direction.
    barWidth = columns * cellWidth + 6;
    barHeight = rows * cellHeight + 6;
    textFlag = 0;
    textState = 1;
    textLine = 0;
    textColumn = 0;
    textPos = 0;
    textPage = 0;
    typeDelay = 0;
    textMode = flags & 0xf;
    cursorBlink = 0;
    textBackgroundMode = 0;
    textSkipDraw = 0;
    textAutoAdvance = 0;
    textTimeMark = clock;
    if ((flags & 0x10) != 0) {
      cursorBlink = 1;
    }
    if ((flags & 0x80) != 0) {
      textBackgroundMode = 1;
    }
    textColor = packColor(255, 255, 255);
    // background is packed as 0xRRGGBB. The box is pre-rendered into barImages[4], which
    // updateTextBox then draws characters into.
    drawGradientBox(barImages[4].getGraphics(), 0, 0, barWidth, barHeight + 2, background >> 16, background >> 8 & 0xff, background & 0xff);
    this.textBackground = background;
    charPending = 0;
    textColorCode = -1;
  }

  private void resetTextState() {
    // Only an active text box is reset.
    if ((textState & 0xf) == 0) {
      return;
    }
    textState = 0;
    textAutoAdvance = 0;
  }

  // '\u25a0' breaks the line, '\u25bc' ends a page, '\u25cb' is followed by a colour code
  private int advanceText(int unused) {
    // Returns 1 when it stopped at a line or page break and 0 when it placed one character.
    charPending = 0;
    int repeat;
    do {
      if (textColumn == 0) {
        for (int column = 0; column < textLines[textLine].length; column++) {
          textLines[textLine][column] = ' ';
        }
      }
      repeat = 0;
      // A full line moves on to the next one. Past the last row the page is full (state 3) and the
      // row index stays on the last row. This path returns 1 without placing a character.
      if (textState != 4 && textState != 5 && textColumn >= textColumns) {
        textLine++;
        if (textLine >= textRows) {
          textLine = textRows - 1;
          textState = 3;
          textTimeMark = clock;
          if (textPos < textChars.length && textChars[textPos] == '\u25bc') {
            if (textPos + 1 == textChars.length) {
              if (textMode == 1) {
                textState = 5;
              } else {
                textState = 4;
              }
            } else {
              textPos++;
            }
          }
        } else {
          textColumn = 0;
        }
        return 1;
      }
      if (textChars[textPos] == '\u25cb') {
        if (textChars[textPos + 1] == '\u25cb') {
          textColorCode = -1;
        } else {
          textColorCode = (byte) ((textChars[textPos + 1] & 0xff) + 63 - 79);
        }
        textPos += 2;
      } else {
        if (textChars[textPos] != '\u25a0' && textChars[textPos] != '\u25bc') {
          // With repeat still 0, this jump to the loop test leaves the loop, so an ordinary
          // character falls through and is stored below. Only a colour code sets repeat and scans
          // on.
          continue;
        }
        switch (textChars[textPos]) {
        case '\u25a0':
          if (textColumn != 0) {
            textLine++;
            if (textLine >= textRows) {
              textLine = textRows - 1;
              textState = 3;
              textTimeMark = clock;
            } else {
              textColumn = 0;
            }
          }
          textPos++;
          return 1;
        case '\u25bc':
          if (textChars.length - 2 <= textPos) {
            if (textMode == 1) {
              textState = 5;
            } else {
              textState = 4;
            }
          } else {
            textPos++;
            textState = 3;
          }
          textTimeMark = clock;
          return 1;
        default:
          break;
        }
      }
      repeat = 1;
    } while (repeat != 0);
    // Places one visible character per call. charPending tells updateTextBox to draw just this
    // cell.
    textLines[textLine][textColumn++] = textChars[textPos++];
    charPending = 1;
    return 0;
  }

  private void updateTextBox() {
    if ((textState & 0xf) != 0) {
      Graphics graphics;
      (graphics = barImages[4].getGraphics()).setFont(font2);
      if (textBackgroundMode == 0) {
        if (textAutoAdvance != 0) {
          graphics.setColor(packColor(255, 255, 255));
          graphics.fillRect(0, 0, barImages[4].getWidth(), barImages[4].getHeight());
        }
        textBackgroundMode = 16;
      }
      if (autoMode != 0) {
        return;
      }
      if (textSkipDraw != 0) {
        textSkipDraw = 0;
        return;
      }
      if (charPending != 0) {
        if (textLines[textLine] != null) {
          drawCenteredText(graphics, new String(textLines[textLine], textColumn - 1, 1), 4 + (textColumn - 1) * cellWidth, -1 + cellHeight * textLine + 3, textColor);
        }
        charPending = 0;
      }
      switch (textState & 0xf) {
      case 1:
        typeCounter = 0;
        textState++;
        return;
      case 2:
        // Types normally unless a skip key (0x100000 or 0x20) is down. Keys are ignored during
        // auto advance and until two columns of the line are filled. One character comes every
        // typeDelay + 1 updates, so typeDelay 2 types on every third frame.
        if ((keyState & 0x100000) == 0 && (keyState & 0x20) == 0 || textAutoAdvance != 0 || textColumn < 2) {
          if (typeCounter++ >= typeDelay) {
            typeCounter = 0;
            advanceText(0);
            return;
          }
          break;
        }
        // a key press shows the rest of the page at once
        do {
          advanceText(0);
        } while (textState != 3 && textState != 4 && textState != 5);
        // Characters placed by that loop were never drawn one by one, so the whole page is redrawn
        // from textLines.
        for (int line = 0; line < textRows; line++) {
          if (textLines[line] != null) {
            for (int column = 0; column < textLines[line].length; column++) {
              drawCenteredText(graphics, new String(textLines[line], column, 1), 4 + column * cellWidth, -1 + cellHeight * line + 3, textColor);
            }
          }
        }
        return;
      case 3:
      case 4:
        if (textAutoAdvance != 0) {
          // Auto advance waits 1600 ms after the page stopped. A finished text then closes (state
          // 128) and sets textAutoAdvance to 2, while a full page turns over.
          if (clock - textTimeMark > 1600L) {
            if ((textState & 0xf) == 4) {
              textState = 128;
              for (int line = 0; line < textLines.length; line++) {
                for (int column = 0; column < textLines[textLine].length; column++) {
                  textLines[line][column] = ' ';
                }
              }
              textAutoAdvance = 2;
              return;
            }
            for (int line = 0; line < textLines.length; line++) {
              for (int column = 0; column < textLines[textLine].length; column++) {
                textLines[line][column] = ' ';
              }
            }
            textLine = 0;
            textColumn = 0;
            textPage++;
            textState = 1;
            // The next update returns early, so the fresh page starts typing one frame later.
            textSkipDraw = 1;
            // With background mode 1 the gradient is repainted for the new page. Otherwise mode 0
            // makes the next update clear the box to white when auto advance is on.
            if ((textBackgroundMode & 0xf) == 1) {
              drawGradientBox(graphics, 0, 0, barWidth, barHeight + 2, textBackground >> 16, textBackground >> 8 & 0xff, textBackground & 0xff);
            } else {
              textBackgroundMode = 0;
            }
            lastTextTick = tickCount;
            return;
          }
          break;
        }
        // Clearing keyState consumes the press so it does not also act on the next page.
        if ((keyState & 0x100000) != 0 || (keyState & 0x20) != 0) {
          keyState = 0;
          if ((textState & 0xf) != 4) {
            for (int line = 0; line < textLines.length; line++) {
              for (int column = 0; column < textLines[textLine].length; column++) {
                textLines[line][column] = ' ';
              }
            }
            textLine = 0;
            textColumn = 0;
            textPage++;
            textState = 1;
            textSkipDraw = 1;
            if ((textBackgroundMode & 0xf) == 1) {
              drawGradientBox(graphics, 0, 0, barWidth, barHeight + 2, textBackground >> 16, textBackground >> 8 & 0xff, textBackground & 0xff);
            } else {
              textBackgroundMode = 0;
            }
            lastTextTick = tickCount;
            return;
          }
          textState = 128;
          for (int line = 0; line < textLines.length; line++) {
            for (int column = 0; column < textLines[textLine].length; column++) {
              textLines[line][column] = ' ';
            }
          }
        } else if (textMode == 2 && (textState & 0xf) == 3) {
          // In mode 2 a full page goes straight on to the next one without a key press.
          textState = 1;
        }
        lastTextTick = tickCount;
        // The cursor phase flips every fifth waiting update.
        if (cursorBlink != 0 && blinkCounter++ >= 4) {
          blinkCounter = 0;
          blinkPhase ^= 1;
        }
        break;
      default:
        break;
      }
    }
  }

  private static int absoluteValue(int value) {
    // Integer.MIN_VALUE comes back negative, since its negation overflows.
    if (value < 0) {
      value = -value;
    }
    return value;
  }

  private void clearScreen(Graphics graphics) {
    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, 0, canvasWidth, canvasHeight);
  }

  // vertical gradient from the given colour towards black, with a grey double frame
  private static void drawGradientBox(Graphics graphics, int x, int y, int width, int height, int red, int green, int blue) {
    int rowY = y;
    int redOffset = 0;
    int greenOffset = 0;
    int blueOffset = 0;
    // Steps are colour << 15 per row and offsets are shifted down by 16, so the last row is about
    // half the start colour. For example, red 200 over 21 rows gives step 327680 and 200 - 95 =
    // 105 on the last filled row. height must be at least 2, because height - 1 is a divisor.
    int redStep = (red << 15) / (height - 1);
    int greenStep = (green << 15) / (height - 1);
    int blueStep = (blue << 15) / (height - 1);
    int rows = height - 1;
    while (rows-- != 0) {
      graphics.setColor(packColor(red + (redOffset >> 16), green + (greenOffset >> 16), blue + (blueOffset >> 16)));
      redOffset -= redStep;
      greenOffset -= greenStep;
      blueOffset -= blueStep;
      graphics.fillRect(x, rowY, width - 1, 1);
      rowY++;
    }
    graphics.setColor(packColor(128, 128, 128));
    graphics.drawRect(x, y, width, height);
    graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
    graphics.setColor(packColor(198, 198, 198));
    graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
  }

  private void setFont2(Font font) {
    this.font2 = font;
    // charWidth2 is the width of two 'a' characters, half the width of "aaaa".
    charWidth2 = this.font2.stringWidth("aaaa") >> 1;
    baseline = lineHeight = this.font2.getHeight();
    baselineOffset = 2;
    if (extraLeading != 0) {
      lineHeight += 2;
      baselineOffset = 0;
    }
  }

  private void drawCenteredText(Graphics graphics, String s, int x, int y, int color) {
    graphics.setColor(color);
    // Converts the top of a line to a baseline by adding the font height, half the extra leading
    // and baselineOffset (2 without extra leading, 0 with it).
    drawText(graphics, s, x, y + baseline + (lineHeight - baseline >> 1) + baselineOffset);
  }

  private void setSoftKeyLabels(String leftLabel, String rightLabel) {
    this.leftSoftLabel = leftLabel;
    this.rightSoftLabel = rightLabel;
  }

  private int randomInt(int bound) {
    int value;
    // The remainder lies within -(bound-1)..bound-1, so the result is 0..bound-1. bound 0 throws
    // ArithmeticException.
    if ((value = random.nextInt() % bound) < 0) {
      value = -value;
    }
    return value;
  }

  private static void pause(int millis) {
    try {
      // An interrupt ends the sleep early without being reported.
      Thread.sleep(millis);
      return;
    } catch (Exception e) {
      return;
    }
  }

  private void vibrate(int mode, int duration) {
    if (vibrationEnabled == 0) {
      return;
    }
    if (mode == 0) {
      try {
        // Failures from the vibration calls are ignored so the game keeps running; vibrating still
        // follows the request.
        DeviceControl.stopVibra();
      } catch (Exception e) {}
      vibrating = 0;
      return;
    }
    try {
      DeviceControl.startVibra(1, duration);
    } catch (Exception e) {}
    vibrating = 1;
    vibraMillis = duration;
    // The start time is truncated to int.
    vibraStamp = (int) clock;
  }

  private void setSlide(int direction, int unused) {
    scrollState = direction;
    // Direction 1 slides from 0 upwards by 20 per step; any other direction starts at 60 and goes
    // down by 20.
    if (direction == 1) {
      scrollOffset = 0;
      scrollStep = 20;
      return;
    }
    scrollOffset = 60;
    scrollStep = -20;
  }

  // record offset of a section: 2000 plus the sizes of the sections before it, 255 for the end
  private int sectionOffset(int section) {
    // With sizes {10, 20, 30} and fileCount 3, section 0 gives 2000, section 2 gives 2030 and
    // 255 gives 2060.
    int offset = 2000;
    if (section == 255) {
      for (int n = 0; n < fileCount; n++) {
        offset += fileSizes[n];
      }
      return offset;
    }
    // Section 0 gives 2000 on either path.
    if (section <= fileCount || section != 0) {
      for (int n = 0; n < section; n++) {
        offset += fileSizes[n];
      }
      return offset;
    }
    return offset;
  }

  // stores value little-endian in size bytes at offset and saves the record
  private void saveIntValue(int offset, int value, int size) {
    // Retries the whole write until no IOException is thrown. recordData must already hold a
    // record covering offset + size.
    ioPending = true;
    while (ioPending) {
      try {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(size);
        ByteArrayOutputStream buffer = stream;
        OutputStream output = stream;
        stream.write(value & 0xff);
        for (int n = 1; n < size; n++) {
          // Little-endian, so value 0x1234 with size 2 stores 0x34 then 0x12.
          output.write(value >> n * 8 & 0xff);
        }
        byte[] bytes = buffer.toByteArray();
        buffer.close();
        System.arraycopy(bytes, 0, recordData, offset, size);
        saveRecord(recordData);
        output.close();
        ioPending = false;
      } catch (IOException e) {
        ioPending = true;
      }
    }
  }

  private void saveByteArray(int offset, byte[] bytes) {
    ioPending = true;
    while (ioPending) {
      try {
        ByteArrayOutputStream stream;
        OutputStream output = stream = new ByteArrayOutputStream();
        for (int n = 0; n < bytes.length; n++) {
          output.write(bytes[n] & 0xff);
        }
        byte[] copy = stream.toByteArray();
        stream.close();
        System.arraycopy(copy, 0, recordData, offset, copy.length);
        saveRecord(recordData);
        output.close();
        ioPending = false;
      } catch (IOException e) {
        ioPending = true;
      }
    }
  }

  // reads a little-endian value of size bytes at offset from the freshly loaded record
  private int readIntValue(int offset, int size) {
    int value = 0;
    ioPending = true;
    while (ioPending) {
      try {
        // The record is reloaded on every read so values saved since are seen. recordData is
        // replaced as a side effect.
        recordData = null;
        System.gc();
        recordData = loadRecord();
        InputStream stream = new ByteArrayInputStream(recordData, offset, size);
        // Bytes come back unsigned and are shifted into place, so sizes below 4 never give a
        // negative value.
        value |= stream.read();
        for (int n = 1; n < size; n++) {
          value |= stream.read() << n * 8;
        }
        stream.close();
        ioPending = false;
      } catch (IOException e) {
        ioPending = true;
      }
    }
    return value;
  }

  private byte[] readByteArray(int offset, int size) {
    byte[] bytes = new byte[size];
    ioPending = true;
    while (ioPending) {
      try {
        recordData = null;
        System.gc();
        recordData = loadRecord();
        InputStream stream = new ByteArrayInputStream(recordData, offset, size);
        for (int n = 0; n < size; n++) {
          bytes[n] = (byte) stream.read();
        }
        stream.close();
        ioPending = false;
      } catch (IOException e) {
        ioPending = true;
      }
    }
    return bytes;
  }

    private boolean loadImage(int region, int imgIdx, int dataIdx) {
        try {
            images[imgIdx] = Image.createImage(imageData[dataIdx], 0, imageData[dataIdx].length);
            imageIds[imgIdx] = dataIdx;
            // Loading data 9..15 into slot 5 or 6 also fills three companion images from entries
            // 63 + 3 * (dataIdx - 9) onward; data 11 uses entries 69, 70 and 71. Slot 5 fills
            // 31..33 and slot 6 fills 34..36, matching what drawSprite reads.
            if ((imgIdx == 5) && (dataIdx >= 9) && (dataIdx <= 15)) {
                images[31] = Image.createImage(imageData[63 + 3 * (dataIdx - 9)], 0, imageData[63 + 3 * (dataIdx - 9)].length);
                images[32] = Image.createImage(imageData[64 + 3 * (dataIdx - 9)], 0, imageData[64 + 3 * (dataIdx - 9)].length);
                images[33] = Image.createImage(imageData[65 + 3 * (dataIdx - 9)], 0, imageData[65 + 3 * (dataIdx - 9)].length);
            } else if ((imgIdx == 6) && (dataIdx >= 9) && (dataIdx <= 15)) {
                images[34] = Image.createImage(imageData[63 + 3 * (dataIdx - 9)], 0, imageData[63 + 3 * (dataIdx - 9)].length);
                images[35] = Image.createImage(imageData[64 + 3 * (dataIdx - 9)], 0, imageData[64 + 3 * (dataIdx - 9)].length);
                images[36] = Image.createImage(imageData[65 + 3 * (dataIdx - 9)], 0, imageData[65 + 3 * (dataIdx - 9)].length);
            }
        } catch (Exception e) {
        }

        return true;
    }

    private boolean openResource(String path) {
        try {
            //如果文件已经打开，先关闭；如果文件未打开，不进行操作
            closeResource();

            dataInput = new DataInputStream(getClass().getResourceAsStream(path));

        } catch (Exception e) {
            return false;
        }

        return true;
    }

    private boolean closeResource() {
        try {
            if (dataInput != null) {
                dataInput.close();
            }

        } catch (Exception e) {
            return false;
        } finally {
            dataInput = null;
            dataStream = null;
        }

        return true;
    }

    private boolean readBytes(byte[] b) {
        try {
            dataInput.readFully(b);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * A failed read returns 0, which callers cannot tell apart from a stored 0.
     */
    private int readShort() {
        try {
            return dataInput.readShort();
        } catch (Exception e) {
            return 0;
        }
    }

    private int readInt() {
        try {
            return dataInput.readInt();
        } catch (Exception e) {

            return 0;
        }
    }

    /**
     * Format: a short count n, then n int lengths, then n byte blocks in the same order. All
     * lengths come before any data. A failed read yields length 0, so that entry becomes an empty
     * array.
     */
    private byte[][] readByteArrays() {
        // 读取二维数组
        int n = readShort();
        int[] heights = new int[n];

        for (int i = 0; i < n; i++) {
            heights[i] = readInt();
        }

        byte[][] data = new byte[heights.length][0];

        for (int i = 0; i < heights.length; i++) {
            data[i] = new byte[heights[i]];
            readBytes(data[i]);
        }
        return data;
    }

    /**
     * Format: an int count followed by that many UTF strings. Returns null if reading fails before
     * the array exists. A failure midway leaves the remaining entries null.
     */
    private String[] readStringTable(String resourcePath) {
        String[] table = null;
        try {
            DataInputStream input = new DataInputStream(getClass().getResourceAsStream(resourcePath));
            int count = input.readInt();
            table = new String[count];
            for (int i = 0; i < count; i++) {
                table[i] = input.readUTF();
            }

            input.close();
        } catch (Exception e) {
        }

        return table;
    }

    /**
     * Looks up a 128-step cycle from a 64-entry table: steps 0..63 return the entry as stored,
     * steps 64..127 return the negated entry at step & 0x3F. An entry of 32767 is returned as
     * 32768, so both halves reach the same magnitude.
     */
    private int lookupAngle(int index, int offset) {
        int magnitude = 32767;
        int flag = 0;
        int value = index << 5;
        // Operator precedence makes this (value + offset) & 0x7F, so the index wraps into 0..127;
        // for example index 1 and offset 40 give 72, which takes the negative branch and reads
        // angleTable[8].
        if ((index = value + offset & 0x7F) < 64) {
            if ((flag = angleTable[index]) == magnitude) {
                flag += 1;
            }
            return flag;
        }
        if ((flag = angleTable[index & 0x3F]) == magnitude) {
            flag += 1;
        }
        return -flag;
    }

    private void openMenu(int type) {
        // While a menu is open, further requests are ignored until autoMode is cleared.
        if (autoMode == 1) {
            return;
        }
        menuSubState = 0;
        menuCursor = 0;
        autoMode = 1;
        blinkPhase2 = 0;
        setSoftKeyLabels(labels2[4], "");

        menuType = type;

        // Types 2 to 4 open sub-panels and leave audio alone. Types 0 and 1 fade channel 0, stop
        // the other channels and size the list.
        if (menuType >= 2) {
            switch (type) {
                case 2:
                    listCursor = 0;

                    menuSubState = 2;

                    break;
                case 3:
                    menuSubState = 1;
                    listScroll = 0;

                    break;
                case 4:
                    menuSubState = 4;

                    break;
            }
        } else {

            pauseChannel(0);
            stopChannel(1);
            stopChannel(2);
            stopChannel(3);

            if (type == 0) {
                itemTotal = opMenuText.length;
            } else {
                itemTotal = opMenu2Text.length;
            }
            listScroll = 0;

            scrollAmount = 0;
        }
    }

    private void drawMenu(Graphics g) {
        if (autoMode == 0) {
            return;
        }
        int x;
        int y;
        int w;
        int h;
        // Main box: width is 6 character widths plus 14, height is lineHeight times (items + 3)
        // plus 14, centred with >> 1. The cursor rectangle uses the same row step of lineHeight +
        // 5 as the text.
        if (menuType < 2) {
            w = 6 * charWidth2 + 14;
            h = lineHeight * (itemTotal + 3) + 14;
            x = (screenWidth - w) >> 1;
            y = (screenHeight - h) >> 1;

            drawGradientBox(g, x, y, 6 * charWidth2 + 14, lineHeight * (itemTotal + 3) + 14, 30, 30, 200);
            drawCenteredText(g, labels2[3], x + ((6 * charWidth2 + 14 - font2.stringWidth(labels2[3])) >> 1), y + 4 - 4, packColor(255, 255, 0));

            String[] txt = null;

            if (menuType == 0) {
                txt = opMenuText;
            } else {
                txt = opMenu2Text;
            }
            for (int i = 0; i < txt.length; i++) {
                drawCenteredText(g, txt[i], x + ((6 * charWidth2 + 14 - font2.stringWidth(txt[i])) >> 1), (y + 4 + lineHeight) + 10 + i * (lineHeight + 5) - 4, packColor(255, 255, 255));
            }

            g.setColor(packColor(255, 255, 0));
            g.drawRect((screenWidth - (w - 10)) >> 1, ((y + 4) + lineHeight) + 10 + menuCursor * (lineHeight + 5) - 1, w - 10, lineHeight + 2);

        }

        // Runs after the main box as well, so a sub-panel is drawn over it.
        switch (menuSubState) {
            case 2:
            case 12:
                w = charWidth2 * 7 + 8;
                h = optionNames.length * lineHeight + 6;
                x = (screenWidth - w) >> 1;
                y = (screenHeight - h) >> 1;

                drawGradientBox(g, x, y, w, h, 30, 30, 200);

                String text;
                int corlor;

                for (int i = 0; i < optionNames.length; i++) {
                    if (listCursor == i) {
                        corlor = packColor(255, 255, 0);
                    } else {
                        corlor = packColor(255, 255, 255);
                    }

                    // Option 0 indexes ofText by its setting directly; the other options are
                    // offset by 5 into the same table.
                    if (i == 0) {
                        text = new StringBuffer(String.valueOf(optionNames[i])).append("   ").append(ofText[dataBytes[i + 10]]).toString();
                    } else {
                        text = new StringBuffer(String.valueOf(optionNames[i])).append("   ").append(ofText[dataBytes[i + 10] + 5]).toString();
                    }
                    drawCenteredText(g, text, x + 5, y + 2 + i * lineHeight - 4, corlor);
                }

                break;
            case 1:
            case 11:
                w = 127;
                h = 8 * lineHeight + (atlas[0][25][3] << 1) + 6;

                x = (screenWidth - w) >> 1;
                y = (screenHeight - h) >> 1;

                drawGradientBox(g, x, y, w, h, 30, 30, 200);

                // Shows 8 rows from listScroll, so listLabels needs at least listScroll + 8
                // entries.
                for (int i = 0; i < 8; i++) {
                    drawCenteredText(g, listLabels[i + listScroll], ((screenWidth - charWidth2 * 10) >> 1) + 20, y - 4 + i * lineHeight + atlas[0][25][3], packColor(255, 255, 255));
                }
                // Post-increment toggles the arrow blink every sixth paint. Cases 1 and 4 share
                // this timer.
                if (blinkTimer2++ > 4) {
                    blinkPhase2 = (byte) (blinkPhase2 ^ 1);
                    blinkTimer2 = 0;
                }
                if (blinkPhase2 == 0) {
                    if (listScroll > 0) {
                        drawImageClipped(g, images[activeIcon], (screenWidth - atlas[0][25][2]) >> 1, y + 3, atlas[0][25][0], atlas[0][25][1], atlas[0][25][2], atlas[0][25][3]);
                    }

                    // The down arrow shows while rows remain below the visible page.
                    if (listScroll < listLength - 7) {
                        drawImageClipped(g, images[activeIcon], (screenWidth - atlas[0][26][2]) >> 1, (y + h) - atlas[0][26][3] - 3, atlas[0][26][0], atlas[0][26][1], atlas[0][26][2], atlas[0][26][3]);
                    }
                }
                break;
            case 20:
                x = (screenWidth - (charWidth2 * 6 + 24)) >> 1;
                y = (screenHeight - (lineHeight + 10 + (lineHeight + 5) * 2 + 5)) >> 1;

                drawGradientBox(g, x, y, charWidth2 * 6 + 24, lineHeight + 10 + (lineHeight + 5) * 2 + 5, 30, 30, 200);
                drawCenteredText(g, labels2[19], x + ((charWidth2 * 6 + 24 - font2.stringWidth(labels2[19])) >> 1), y + 4, packColor(255, 255, 0));

                for (int i = 0; i < 2; i++) {
                    drawCenteredText(g, labels2[i], x + ((charWidth2 * 6 + 24 - font2.stringWidth(labels2[i])) >> 1), (y + 4 + lineHeight) + 10 + i * (lineHeight + 5) - 4 + 1, packColor(255, 255, 255));
                }

                g.setColor(packColor(255, 255, 0));
                g.drawRect((screenWidth - (charWidth2 * 6 + 4)) >> 1, ((y + 4) + lineHeight) + 10 + selectedLine * (lineHeight + 5), charWidth2 * 6 + 4, lineHeight + 2);
                break;

            case 4:
                w = charWidth2 * 9 + 8;
                h = 8 * (lineHeight) + 6;
                x = (screenWidth - w) >> 1;
                y = (screenHeight - h) >> 1;

                drawGradientBox(g, x, y - 3, w, h + 6, 30, 30, 200);

                for (int i = 0; i < 8; i++) {
                    // Row 2 of this list comes from specialLabels; the others come from labels2
                    // starting at 42.
                    if (i + scrollAmount == 2) {
                        text = specialLabels[0];
                    } else {
                        text = labels2[i + 42 + scrollAmount];
                    }
                    drawCenteredText(g, text, x + 1 + (w - font2.stringWidth(text)) / 2, y + (lineHeight) * i + 3 - 4, packColor(255, 255, 255));
                }

                if (blinkTimer2++ > 4) {
                    blinkPhase2 = (byte) (blinkPhase2 ^ 1);
                    blinkTimer2 = 0;
                }
                if (blinkPhase2 == 0) {
                    if (scrollAmount > 0) {
                        drawImageClipped(g, images[activeIcon], (screenWidth - atlas[0][25][2]) >> 1, y, atlas[0][25][0], atlas[0][25][1], atlas[0][25][2], atlas[0][25][3]);
                    }

                    if (scrollAmount < gridLength - 7) {
                        drawImageClipped(g, images[activeIcon], (screenWidth - atlas[0][26][2]) >> 1, (y + h) - atlas[0][26][3], atlas[0][26][0], atlas[0][26][1], atlas[0][26][2], atlas[0][26][3]);
                    }
                }

                break;
        }
    }

//--------------------------------------菜单

//--------------------------------------音频
    private void initChannels() {
        // Four channels; track -1 marks an empty channel, which stopChannel and pauseChannel test
        // for.
        channelState = new byte[4];
        channelTrack = new int[4];
        channelTimer = new int[4];
        channelFade = new int[4];
        for (int i = 0; i < 4; i++) {
            channelFade[i] = 0;
            channelTimer[i] = 0;
            channelTrack[i] = -1;
            channelState[i] = 0;
        }
    }

    private void stopAllChannels() {
        for (int i = 0; i < 4; i++) {
            stopChannel(i);
        }
    }

    /**
     * All four channels share one Player. Channels 1 to 3 accept only sounds whose soundIds entry
     * is 7; other requests are ignored.
     */
    private void playSound(int channel, int sound, int loops) {
        if (channel >= 1 && soundIds[sound] != 7) {
            return;
        }
        if (channelTrack[channel] != sound) {
            stopChannel(channel);
            channelTrack[channel] = sound;
        } else if (loops != -1 && soundIds[sound] != 7) {
            return;
        } else {
            int ch = channel;
            // restart the same track: reset the channel and stop the player if it owns it
            if (player != null && channelTrack[ch] != -1) {
                channelFade[ch] = 0;
                channelTimer[ch] = 0;
                if (ch == currentTrack) {
                    try {
                        currentSound = -1;
                        player.stop();
                    } catch (Exception e) {
                    }
                }
            }
        }
        channelState[channel] = (byte) loops;
        channelTimer[channel] = 0;
        channelFade[channel] = 0;
        // Only these sound ids create a MIDI player; any other id just updates channel
        // bookkeeping. Starting one closes whatever the shared player was playing, on any channel.
        if (soundState != 0 && (soundIds[sound] == 2 || soundIds[sound] == 3 || soundIds[sound] == 4 || soundIds[sound] == 5
                || soundIds[sound] == 6 || soundIds[sound] == 7 || soundIds[sound] == 18 || soundIds[sound] == 19
                || soundIds[sound] == 20)) {
            try {
                try {
                    player.close();
                } catch (Exception e) {
                }
                player = null;
                player = Manager.createPlayer(new DataInputStream(this.getClass().getResourceAsStream(soundFiles[soundIds[sound]])),
                        "audio/midi");
                player.realize();
                player.prefetch();
                player.setLoopCount(loops);
                if (soundState == 0) {
                    return;
                }
                VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
                // Volume steps by 25; soundState 4 gives level 100.
                volume.setLevel(soundState * 25);
                player.start();
                // currentTrack records which channel owns the player, so stop and fade calls on
                // other channels leave it playing.
                currentTrack = channel;
                currentSound = soundIds[sound];
            } catch (Exception e) {
            }
        }
    }

    private void pauseChannel(int channel) {
        if (soundState == 0) {
            return;
        }
        if (player == null) {
            return;
        }
        if (channelTrack[channel] == -1) {
            return;
        }
        // 300 is Player.PREFETCHED: a prefetched player that has not started is left alone.
        if (player != null && player.getState() == 300) {
            return;
        }
        channelTimer[channel] = 0;
        if (channel == currentTrack) {
            try {
                currentSound = -1;
                player.stop();
            } catch (Exception e) {
            }
        }

        // The mask leaves the value at 300.
        channelFade[channel] = 0xffff & 0x12c;
    }

    private void resumeFirstChannel(int channel) {
        if (soundState == 0) {
            return;
        }
        if (channelTrack[0] == -1) {
            return;
        }
        // Acts only when channel 0 loops endlessly (-1).
        if (channelState[0] != -1) {
            return;
        }
        // 400 is Player.STARTED.
        if (player != null && player.getState() == 400 && 0 == currentTrack) {
            try {
                currentSound = -1;
                player.stop();
            } catch (Exception e) {
            }
        }
        channelFade[0] = 65278;
    }

    private void stopChannel(int channel) {
        // Before any player exists, channel bookkeeping is left untouched.
        if (player == null) {
            return;
        }
        if (channelTrack[channel] == -1) {
            return;
        }

        channelFade[channel] = 0;
        channelTrack[channel] = -1;
        channelTimer[channel] = 0;
        if (channel == currentTrack) {
            try {
                currentSound = -1;
                player.stop();
            } catch (Exception e) {
            }
        }
    }

    //--------------------------------------音频
    private static void drawText(Graphics g, String text, int x, int y) {

        // y is the bottom of the text, not its top.
        g.drawString(text, x, y, Graphics.LEFT | Graphics.BOTTOM);

    }

    private static void drawImageRegion(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h, int flag) {
        g.drawRegion(img, sx, sy, w, h, flag, x, y, Graphics.LEFT | Graphics.TOP);

    }

    private static void drawImageAlpha(Graphics g, Image image, int x, int y, int alpha) {
        // Full alpha skips the per-call pixel copy, which costs w * h ints.
        if (alpha == 255) {
            g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
            return;
        }
        int w = image.getWidth(), h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                // Pixels whose RGB is 0xDE00FF become fully transparent. Every other pixel keeps
                // its RGB, and its alpha is bitwise-ANDed with the given alpha, so an opaque pixel
                // with alpha 128 ends up 0x80. alpha must be 0..255.
                if ((rgb[i + j * w] & 0x00FFFFFF) == 0x00DE00FF) {
                    rgb[i + j * w] &= 0x00FFFFFF;
                } else {
                    rgb[i + j * w] &= 0x00FFFFFF + (alpha << 24);
                }
            }
        }
        g.drawRGB(rgb, 0, w, x, y, w, h, true);
    }

    private static void drawImage(Graphics g, Image img, int x, int y) {
        g.drawImage(img, x, y, Graphics.LEFT | Graphics.TOP);
    }

    private static void drawImageClipped(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h) {
        int cX = g.getClipX();
        int cY = g.getClipY();
        int cW = g.getClipWidth();
        int cH = g.getClipHeight();

        // setClip replaces the clip rather than intersecting it. The image is shifted so source
        // point (sx, sy) lands at (x, y), and the caller's clip is restored afterwards.
        g.setClip(x, y, w, h);
        g.drawImage(img, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
        g.setClip(cX, cY, cW, cH);
    }

    /**
     * Draws sprite region (sx, sy, sw, sh) of slot id into a w by h box. Certain slot and data
     * pairs swap in pre-scaled companion images instead of scaling at run time. Any other case
     * draws the region at full size.
     */
    private void drawSprite(Graphics g, int id, int x, int y, int w, int h, int sx, int sy, int sw, int sh, int type) {

        if ((w == 0) || (h == 0)) {
            return;
        }
        // The exact-size fast path is skipped only when slot 12 holds data entry 37.
        if ((w == sw) && (h == sh) && ((id != 12) || (imageIds[id] != 37))) {
            drawImageRegion(g, images[id], x, y, sx, sy, w, h, type);
        } else if ((id == 5) && (imageIds[id] >= 9) && (imageIds[id] <= 15)) {
            // w * 10 / sw is the drawn scale in tenths, truncated; w 30 and sw 40 give 7. sw must
            // be nonzero in every branch that divides by it. The first branch covers w == sw, so
            // sw 0 with w 0 never reaches the division.
            if ((w * 10 / sw) <= 8) {
                if ((w * 10 / sw) > 6) {
                    // Between 0.7 and 0.8 scale, the 4/5-size companion image is used and all
                    // source coordinates shrink to match; sx 20 becomes 16.
                    drawImageRegion(g, images[32], x, y, (sx << 2) / 5, (sy << 2) / 5, (sw << 2) / 5, (sh << 2) / 5, type);
                } else {
                    if ((w * 10 / sw) > 4) {
                        drawImageRegion(g, images[31], x, y, (sx * 3) / 5, (sy * 3) / 5, (sw * 3) / 5, (sh * 3) / 5, type);
                    } else {
                        drawImageRegion(g, images[33], x, y, (sx << 1) / 5, (sy << 1) / 5, (sw << 1) / 5, (sh << 1) / 5, type);
                    }
                }
            } else {
                drawImageRegion(g, images[id], x, y, sx, sy, sw, sh, type);
            }
        } else if ((id == 6) && (imageIds[id] >= 9) && (imageIds[id] <= 15)) {
            if ((w * 10 / sw) <= 8) {
                if ((w * 10 / sw) > 6) {
                    drawImageRegion(g, images[35], x, y, (sx << 2) / 5, (sy << 2) / 5, (sw << 2) / 5, (sh << 2) / 5, type);
                } else if ((w * 10 / sw) > 4) {
                    drawImageRegion(g, images[34], x, y, (sx * 3) / 5, (sy * 3) / 5, (sw * 3) / 5, (sh * 3) / 5, type);
                } else {
                    drawImageRegion(g, images[36], x, y, (sx << 1) / 5, (sy << 1) / 5, (sw << 1) / 5, (sh << 1) / 5, type);
                }
            } else {
                drawImageRegion(g, images[id], x, y, sx, sy, sw, sh, type);
            }
        } else if ((id == 16) && (imageIds[id] == 62)) {
            // Above unit scale, this sprite is centred on canvasWidth rather than drawn at x.
            if ((w * 10 / sw) > 10) {
                drawImageRegion(g, images[16], (canvasWidth - images[16].getWidth()) / 2, y, sx, sy, sw, sh, type);
            } else {
                drawImageRegion(g, images[16], x, y, sx, sy, sw, sh, type);
            }
        } else if ((id == 7) && (imageIds[id] == 16)) {
            if ((w * 10 / sw) > 7) {
                drawImageRegion(g, images[7], x, y, sx, sy, sw, sh, type);
            } else if ((w * 10 / sw) > 4) {
                drawImageRegion(g, images[37], x, y, (sx << 1) / 3, (sy << 1) / 3, (sw << 1) / 3, (sh << 1) / 3, type);
            } else {
                drawImageRegion(g, images[38], x, y, sx / 3, sy / 3, sw / 3, sh / 3, type);
            }
        } else if ((id == 11) && (imageIds[id] == 36)) {
            // Above 1.2 scale, images[42] is used with coordinates enlarged by 3/2 and centred
            // horizontally. The other branches keep the bottom edge at y + h by shifting up by sh
            // - h.
            if ((w * 10 / sw) > 12) {
                drawImageRegion(g, images[42], (canvasWidth - images[42].getWidth()) / 2, y, (sx * 3) / 2, (sy * 3) / 2, (sw * 3) / 2, (sh * 3) / 2, type);
            } else if ((w * 10 / sw) > 7) {
                drawImageRegion(g, images[11], (canvasWidth - images[11].getWidth()) / 2, y - sh + h, sx, sy, sw, sh, type);
            } else {
                drawImageRegion(g, images[11], x, y - sh + h, sx, sy, sw, sh, type);
            }
        } else if ((id == 3) && (imageIds[id] == 4)) {
            if ((w * 10 / sw) > 7) {
                drawImageRegion(g, images[3], x, y, sx, sy, sw, sh, type);
            } else if ((w * 10 / sw) > 4) {
                drawImageRegion(g, images[39], x, y, (sx << 1) / 3, (sy << 1) / 3, (sw << 1) / 3, (sh << 1) / 3, type);
            } else {
                drawImageRegion(g, images[40], x, y, sx / 3, sy / 3, sw / 3, sh / 3, type);
            }
        } else if ((id == 2) && (imageIds[id] == 3) && (sx == atlas[1][30][0]) && (sy == atlas[1][30][1])) {
            if (w > 33) {
                drawImageRegion(g, images[41], x + (w - 37) / 2, (y + h) - 40, 0, 0, 37, 40, type);
            } else if (w > 23) {
                drawImageRegion(g, images[41], x + (w - 27) / 2, (y + h) - 30, 37, 0, 27, 30, type);
            } else if (w > 14) {
                drawImageRegion(g, images[2], x + (w - sw) / 2, (y + h) - sh, sx, sy, sw, sh, type);
            } else if (w > 8) {
                drawImageRegion(g, images[41], x + (w - 11) / 2, (y + h) - 12, 64, 0, 11, 12, type);
            } else {
                drawImageRegion(g, images[41], x + (w - 4) / 2, (y + h) - 4, 64, 12, 4, 4, type);
            }
        } else {
            drawImageRegion(g, images[id], x, y, sx, sy, sw, sh, type);
        }

    }

    private static int packColor(int r, int g, int b) {
        // Packs as 0xRRGGBB by addition, so each component must be 0..255; packColor(255, 255, 0)
        // gives 0xFFFF00.
        return b + (g << 8) + (r << 8 << 8);
    }

    public final void keyPressed(int k) {
        // While splashActive, any key once frame reaches 5 jumps frame to 40.
        if (splashActive) {
            if (frame >= 5) {
                frame = 40;
            }
        } else {
            // 48..57 are the Canvas digit key codes and set bits 0..9. Star sets bit 10 and pound
            // sets bit 11. The negative device codes set bits 16 to 22. Bits are only set here,
            // and instanceCount is static, so every instance shares them.
            if (k == 48) {
                instanceCount |= 1;
            }
            if (k == 49) {
                instanceCount |= 2;
            }
            if (k == 50) {
                instanceCount |= 4;
            }
            if (k == 51) {
                instanceCount |= 8;
            }
            if (k == 52) {
                instanceCount |= 0x10;
            }
            if (k == 53) {
                // Keys 5 and -5 also reset idleTicks.
                instanceCount |= 0x20;
                idleTicks = 0;
            }
            if (k == 54) {
                instanceCount |= 64;
            }
            if (k == 55) {
                instanceCount |= 128;
            }
            if (k == 56) {
                instanceCount |= 256;
            }
            if (k == 57) {
                instanceCount |= 512;
            }

            if (k == 42) {//*
            
                instanceCount |= 1024;
            }
            if (k == 35) {//#
            
                instanceCount |= 2048;
            }

            if ((k == 1) || (k == -1)) {
                instanceCount |= 1 << 17;
            }

            if (k == -2) {
                instanceCount |= 1 << 19;
            }
            if (k == -3) {
                instanceCount |= 1 << 16;
            }
            if (k == -4) {
                instanceCount |= 1 << 18;
            }

            if (k == -5) {
                instanceCount |= 1 << 20;
                idleTicks = 0;
            }

            if (k == -6) {
                instanceCount |= 1 << 21;
            }
            if (k == -7) {
                instanceCount |= 1 << 22;
            }
        }
    }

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
    private static byte[] loadRecord() {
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
    private static boolean saveRecord(byte[] data) {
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
        // resumes. The host may call this before the canvas is its current screen, where it
        // throws; the repaint above then still comes.
        try {
            serviceRepaints();
        } catch (Exception e) {}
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
