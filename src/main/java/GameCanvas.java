import com.nokia.mid.ui.DeviceControl;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Full-screen canvas that draws through a 240x240 back buffer and loads each screen's images,
 * strings and sounds in stages.
 */
final class GameCanvas extends Canvas implements Runnable
{
   private Random random;
   private boolean running;
   private boolean finished;
   private long clock;
   private long elapsedTime;
   private int screenWidth;
   private int screenHeight;
   private int halfWidth;
   private int halfHeight;
   private int fontCharWidth;
   private int lineHeight;
   private int baseline;
   private int dataLoaded;
   private int gameState;
   private int fadeStep;
   private int fadeLevel;
   private int scale;
   private int canvasWidth;
   private int canvasHeight;
   private int frameTime;
   private int keysPrevious;
   private int keyState;
   private int cursorX;
   private int cursorY;
   private int menuIndex;
   private int menuCount;
   private int menuScroll;
   private int selectedItem;
   private int itemCount;
   private int pageIndex;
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
   private int[] fileOffsets;
   private int[] fileIds;
   private int scrollX;
   private int scrollY;
   private int scrollState;
   private int stateTimer;
   private int listDepth;
   private int turnCount;
   private int[] gameVars;
   private int cash;
   private long playTime;
   private byte textFlag = 0;
   private char[] textChars;
   private char[][] textLines = new char[4][40];
   private byte pendingClear;
   private byte activeIcon;
   private byte gridLength;
   private byte blinkEnabled;
   private byte blinkPhase;
   private byte cursorBlink;
   private byte textSpeed;
   private byte barVisible;
   private byte vibrating;
   private byte[] dataBytes;
   private byte[] saveData;
   private byte mode;
   private byte musicSetting;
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
   private String[] listLabels;
   private String[] mainMenuItems;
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
   private Font currentFont;
   private byte extraLeading = 0;
   private byte textYOffset = 0;
   private byte rowScale;
   private byte smallScreen;
   private int textScale;
   private main midlet;
   private int charWidth;
   private int lineStep;
   private int loadStep = 0;
   private boolean gameActive = false;
   private int frameDelayMs;
   private int tickCount = 0;
   private long lastTickMs = 0L;
   private int frame = 0;
   private Image backBuffer;
   private Graphics backBuffer2;
   private int drawFlags = 0;
   private short[][][] atlas = null;
   private byte[][] animFrames = null;
   private byte[] frameData = null;
   private byte tileSize = 16;
   private byte courseIndex;
   private byte gameMode;
   private byte raceState;
   private byte countdown;
   private byte unlockMask;
   private byte lapTotal;
   private byte rankPosition;
   private int raceFrame = 0;
   private int raceTimer;
   private byte pauseFlag = 0;
   private int baseSpeed = 40;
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
   private Triple[] items;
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
   private int mapWidth;
   private int mapEnd;
   private byte[] laneFlags;
   private byte[] laneTypes;
   private byte[] laneStates;
   private byte[] laneCounters;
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
   private int[] recordTimes;
   private int courseLength;
   private byte finishFlag;
   private long crashTime;
   private int bottomMargin;
   private long[] deadlines;
   private byte[] dataBuffer;
   private byte hitFlag;
   private byte busy;
   private byte resumeFlag;
   private byte kind;
   private int saveSlot;
   private Image banner;
   private int playerColumn;
   private int[] maxSpeed;
   private int comboCount;
   private int lastHit;
   private int hitCount;
   private int hitTimer;
   private byte[] crashFlags;
   private long[] lastHitTime;
   private long lastBonusTime;
   private long lastCrashTime;
   private byte[] crashCount;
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
   private int effectLimit;
   private int effectStart;
   private int effectMax;
   private int effectStep;
   private long swerveStart;
   private long swerveEnd;
   private byte[] attackPattern;
   private byte[] surfaces;
   private int[] attackScales;
   private int[] playerSpeeds;
   private int[] playerAccels;
   private int[] playerOffsets;
   private int[] playerLanes;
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
   private int cooldown2;
   private int raceClock;
   private byte messageFlag;
   private byte lastEvent;
   private short roadCounter;
   private int prize;
   private int bonusScore;
   private int winnings;
   private int totalScore;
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
   private int hintSlotA;
   private int hintSlotB;
   private int hintSlotC;
   private int hintSlotD;
   private int hintSlotE;
   private int frameCounter;
   private int eventId;
   private long[] bumpTimes;
   private int[] impulses;
   private int[] velocities;
   private int[] accelSteps;
   private int[] stunCounts;
   private int[] spawnIndices;
   private byte[] aiMode;
   private byte[] crashStreak;
   private byte[] moveData;
   private int[] speed;
   private int lastLap;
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
   private byte[][] trackData;
   private int trackSpan;
   private int[] trackLengths;
   private int trackLength;
   private int[] trackScales;
   private int[] checkpoints;
   private int[] trackCounts;
   private int[] lapProgress;
   private int segmentIndex;
   private int[] segmentOffsets;
   private int[] effectIds;
   private long[][] effectTimes;
   private int effectCount;
   private int effectIndex;
   private int effectTimer;
   private byte effectFlag;
   private int waitCounter;
   private int cameraY;
   private Triple[] streams;
   private byte lastChar;
   private byte[] rankValues;
   private int rankIndex;
   private byte selectedStage;
   private byte charImageSlot;
   private int screenSizeIndex;
   private int loadProgress;
   private int loadTotal;
   private int loadTimer;
   private int[] scoreTable;
   private String storeName;
   private String storeLabel;
   private DataInputStream dataInput;
   private InputStream dataStream;
   private int[] resourceOffsets;
   private int resourceCount;
   private int resourceIndex;
   private int resourceSize;
   private byte resourceOpen;
   private byte vibrationSetting;
   private byte[] readBuffer;
   private int[] soundLengths;
   private int[] soundOffsets;
   private int[] soundTypes;
   private Player player;
   private int currentTrack;
   private int currentSound;
   private static int actcount;
   private int idleTicks;
   private byte[] recordBuffer2;
   private int[] soundIds;
   private final String[] soundFiles;
   private boolean initializeCounter;

	static
	{
		int[] steps = {0, 40, 60, 80, 100};
		actcount = 0;
	}

	public GameCanvas(main par1Main)
	{
		carTypes = new byte[]{0, 1};
		(new byte[2])[0] = 1;
		pieces = new Vector3[2];
		playerCarViews = new Triple[2];
		gridXs = new int[36];
		gridYs = new int[36];
		laneFlags = new byte[4];
		laneTypes = new byte[4];
		laneStates = new byte[4];
		laneCounters = new byte[12];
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
		recordTimes = new int[2];
		crashTime = 0L;
		deadlines = new long[2];
		resumeFlag = 0;
		banner = null;
		maxSpeed = new int[2];
		crashFlags = new byte[2];
		lastHitTime = new long[2];
		lastCrashTime = 0L;
		crashCount = new byte[2];
		backgroundVariant = 0;
		attackPattern = new byte[]{2, 3, 1, 0, 0, 2, 0};
		surfaces = new byte[2];
		attackScales = new int[2];
		playerSpeeds = new int[2];
		playerAccels = new int[2];
		playerOffsets = new int[2];
		playerLanes = new int[2];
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
		bumpTimes = new long[2];
		impulses = new int[2];
		velocities = new int[2];
		accelSteps = new int[2];
		stunCounts = new int[2];
		spawnIndices = new int[2];
		aiMode = new byte[2];
		crashStreak = new byte[2];
		moveData = new byte[]{0, 1, 2, 3, 4, 5, 6, 21, 20, 19, 18, 17};
		speed = new int[2];
		statusLevel = 100;
		statusBits = 0;
		digitData = null;
		track = null;
		trackData = new byte[2][];
		trackLengths = new int[130];
		trackLength = 0;
		trackScales = new int[130];
		checkpoints = new int[130];
		trackCounts = new int[130];
		lapProgress = new int[2];
		segmentOffsets = new int[2];
		effectIds = new int[50];
		effectTimes = new long[50][2];
		waitCounter = 0;
		streams = new Triple[30];
		rankValues = new byte[]{0, 2, 3, 1, 4, 5};
		selectedStage = -1;
		charImageSlot = -1;
		screenSizeIndex = 0;
		loadProgress = 0;
		loadTotal = 0;
		loadTimer = 0;
		scoreTable = new int[10];
		storeName = "";
		storeLabel = "";
		dataInput = null;
		dataStream = null;
		resourceOffsets = new int[64];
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

		midlet = par1Main;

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
			scale = (canvasHeight << 16) / 240;
		}
		else
		{
			scale = (canvasWidth << 16) / 240;
		}
		screenWidth = canvasWidth;
		screenHeight = canvasHeight;
		textScale = scale;
		if (screenWidth == 128)
		{
			// On 128-wide screens text is scaled by about 340/256 of the screen scale. For
			// example, 34952 * 340 >> 8 = 46420, where 34952 is 128/240 in 16.16.
			textScale = scale * 340 >> 8;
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

		fileOffsets = new int[100];
		fileIds = new int[100];
		for (int i1 = 0; i1 < 100; i1++)
		{
			fileOffsets[i1] = 0;
			fileIds[i1] = 0;
		}

		gameVars = new int[50];
		strings = new String[70];
		loadStrings();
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

		Runtime.getRuntime();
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
			// Default vibration, music and mode values live at offsets 10, 11 and 12. They are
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

		vibrationSetting = dataBytes[10];
		musicSetting = dataBytes[11];
		mode = dataBytes[12];
		gameState = 255;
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

		// bottomMargin below divides by fontCharWidth, so it must be non-zero once setFont2
		// returns. With 8-pixel characters the 240-pixel width gives (240 - 6) / 8 = 29 characters
		// per line.
		setFont2(font);
		// characters per line, leaving a 3-pixel margin on each side
		bottomMargin = (screenWidth - 6) / fontCharWidth;
		charWidth = fontCharWidth;
		lineStep = lineHeight;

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
		cursorX = 0;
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
		sleepMillis(150);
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

			charImageSlot = -1;
			leftCars = null;
			bubbles = null;
			obstacles = null;
			enemies = null;
			rightCars = null;
			items = null;
			columnWidths = null;
			columnX = null;
			columnScale = null;
			columnSpeed = null;
			columnDrift = null;
			columnOffset = null;
			stageMessages = null;
			dataBuffer = null;
			fadeLevel = 255;
			messageFlag = 0;
			this.elapsedTime = 0L;
			clock = 0L;
			scrollState = 0;
			cursorX = 0;
			setOrigin(0, 0);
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
			sleepMillis(2);
			stopAllChannels();
			sleepMillis(2);
			sleepMillis(2);
			setStoreNames("", "");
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
			final int loadCounter = bottomMargin * charWidth + 6;
			final int padding = 6;
			final int line = 4;
			final int lsl = lineStep * line + padding;
			final int lsl2 = 2;
			final int lastXmb = 0;
			final int lastYmb = 0;
			final int ffWidth = 0;
			final int slV = lsl + lsl2;
			final int lSLwFull = loadCounter;
			final int slotOld = line;
			final GameCanvas res = this;
			final int blSlot = slotOld;
			if (barImages[blSlot] != null)
			{
				res.barImages[blSlot] = null;
			}
			// barImages slot 4 is rebuilt for every stage of 2 or more, so any image left there
			// from the last stage is dropped first.
			res.barImages[line] = Image.createImage(lSLwFull, slV);
			final Graphics g = res.barImages[line].getGraphics();
			drawGradientBox(g, lastXmb, lastYmb, lSLwFull, slV, ffWidth, 0, 0);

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
			// tables "st<type>.dat" are read only when gameMode is not 2.
			if (loadState == 4)
			{
				openResource("map.out");
				stageData = readByteArrays();
				closeResource();
				characterMessages = readStringTable("charactor_mess.dat");

				if (gameMode != 2)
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
			gridLength = 0;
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
			gridLength = 0;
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
			// For the race, slot 2 is 5 or 6 plus courseIndex. Slots 4 to 17 take 7 to 20, which
			// match the last 14 entries of soundFiles.
			soundIds[2] = 5 + courseIndex;
			soundIds[3] = 4;
			for (int i1 = 0; i1 < 14; i1++)
			{
				soundIds[i1 + 4] = i1 + 7;
			}
			loadImage(0, 1, 2);
			gridLength = 1;
			loadImage(0, 2, 3);
			loadImage(0, 3, 4);
			// This case selects background image 6 instead of 5.
			if (gameMode == 0 && carTypes[1] == 2)
			{
				backgroundVariant = 1;
			}
			loadImage(0, 4, 5 + backgroundVariant);
			if (gameMode == 0)
			{
				charImageSlot = 8;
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
				if (gameMode == 2)
				{
					charImageSlot = 8;
					loadImage(0, 8, 29);
					activeCount = 1;
					// When lastChar is 1 this mode runs with two cars and sets carTypes[1] to 1.
					// This happens before the slot 15 and slot 6 images are loaded below, so those
					// use type 1.
					if (lastChar == 1)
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
			loadImage(0, 13, 42 + courseIndex);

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
			gridLength = 2;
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
			gridLength = 0;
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

}
