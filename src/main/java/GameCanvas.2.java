import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen game canvas. A separate thread runs the game loop, paces frames and waits on
 * lockObject while idle. Key events from the UI thread only record state, and the loop consumes
 * that state.
 */
public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    private boolean[] keyHeld = new boolean[11];
    public boolean[] keyPressed = new boolean[11];
    private Command activeCommand = null;
    private Command exitCommand = null;
    private int activeIndex = -1;
    private int lastIndex = -1;
    private int cancelType = 3;
    private int okType = 4;
    private Command backCommand;
    private Command commandBack;
    private Command commandExit;
    private Command commandRetry;
    private Command commandHelp;
    private Command commandMenu;
    private Command commandSlot7;
    private Command commandSlot8;
    private Command commandSlot9;
    private Command pauseCommand;
    private Command commandSlot4;
    private boolean soundEnabled;
    private int soundSetting;
    public static int gameSpeed = 1;
    private boolean inputBlocked;
    private Font font;
    public int[] barColors;
    public byte[] byteBuffer;
    public short[] speedTable;
    public int[] frameTimes;
    // Sine of 0..45 degrees in 2.5 degree steps, scaled by 1000
    public int[] sinTable;
    // Cosine of 0..45 degrees in 2.5 degree steps, scaled by 1000
    public int[] cosTable;
    public int[] angleThresholds;
    private byte[] pieceTypes;
    private boolean sleeping;
    private boolean sessionValid;
    private int stateCounter;
    private int scrollPos;
    private int screenWidth;
    private int screenHeight;
    private int offsetX;
    private int offsetY;
    private Image backBuffer;
    private Graphics backGraphics;
    private Image[] bonusImages;
    private int currentPiece;
    private int animTick;
    private int redrawFlag;
    private boolean rowsReady;
    private boolean fullRepaint;
    private int frameDelay;
    private long lastFrameTime;
    private int frameCount;
    private int tickCount;
    private int idleTicks;
    private int lastEventTick;
    private Animator upKey;
    private Animator downKey;
    private Animator leftKey;
    private Animator rightKey;
    private Animator fireKey;
    private Animator key5;
    private Animator key1;
    private Animator key3;
    private Animator key2;
    private Animator key4;
    private Animator key6;
    private Animator key8;
    private Animator clearKey;
    public App app;
    public Object lockObject;
    private int screenId;
    private int screenArg;
    private int roundFlag;
    private int settingValue;
    private int chapterIndex;
    private int level;
    private int cursorIndex;
    private int moveCount;
    private int bonusValue;
    private int[] tileBuffer;
    private int distance;
    private int lastDistance;
    private int velocity;
    private int accumulator;
    private int playerCount;
    private int activePlayer;
    private int otherIndex;
    private int lastWinner;
    private int animState;
    private int[] posX;
    private int[] posY;
    private int[] startX;
    private int[] startY;
    private int[] prevX;
    private int[] prevY;
    private int[] unitTypes;
    private int[] bounceTimers;
    private int[] carState;
    private int[] channelB;
    private int[] channelC;
    private int[] channelD;
    private int[] scoreB;
    private int[] dragY;
    private int[] animIndices;
    private int[] directionCode;
    private int spinLimit;
    private Image[] shadowSprites;
    private Graphics[] shadowGraphics;
    private Image[] unitSpriteImages;
    private Graphics[] unitSpriteGraphics;
    private int stepX;
    private int stepY;
    private int accumX;
    private int accumY;
    private int deltaX;
    private int deltaY;
    private int driftX;
    private int driftY;
    private int scrollX;
    private int currentSpeed;
    private int speedScale;
    private int aiOffset;
    private int aiLevel;
    private int bouncePower;
    private int bounceCount;
    private int segmentCountTotal;
    private int segmentCountCurrent;
    private int lastSegmentCount;
    private int gaugeIndex;
    private int divisor;
    private int stepSize;
    private int closeDelay;
    private boolean animating;
    private int iconX;
    private int iconY;
    private int iconKind;
    private int statusIcon;
    private int iconIndex;
    private int detailMode;
    private int cameraX;
    private int cameraY;
    private boolean roundFinished;
    private int lastSpinTime;
    private int blinkPhase;
    private int lastBarIndex;
    private boolean gaugeEnabled;
    private boolean bonusActive;
    private int barMax;
    private int barLimit;
    private int barMin;
    private int barEnd;
    private byte fileType;
    private short segmentTotal;
    private int visibleRows;
    private int[] itemSequence;
    private short[] segmentCounts;
    private short[][] segmentIndices;
    private short[][] segmentPositions;
    private int scrollTick;
    private int rowImageCount;
    private Image[] rowImages;
    private byte firstRow;
    private int totalWidth;
    private int stepBase;
    private Image[] iconImages;
    private int barIndex;
    private int velocityScore;
    private int distanceScore;
    private byte[] mapData;
    private byte[] saveData;
    /**
     * Index in this array is the language number used by the locale check, the language screen
     * cursor and byte 142 of the save data.
     */
    public static String[] languageCodes = {"en", "fr", "it", "de", "es"};
    public short language;
    private boolean languageSelected;
    private byte[] saveRecordBuffer;
    public boolean saveFailed;
    private Display display;
    private boolean stopRequested;
    public byte[] soundData;
    public byte[] melodyData;
    public Sound[] sounds;
    private String[] lines;
    private int timeLimit;
    private int attempts;
    private int pendingAction;
    private int scoreValue;
    private int bestScore;
    private int languageCursor;
    public int verticalShift;

    public GameCanvas(App app) {
        new Command("", 1, 1);
        new Command("", 1, 1);
        backCommand = new Command("", cancelType, 1);
        commandBack = new Command("", cancelType, 1);
        this.commandExit = new Command("", cancelType, 1);
        commandRetry = new Command("", okType, 1);
        commandHelp = new Command("", okType, 1);
        commandMenu = new Command("", okType, 1);
        commandSlot7 = new Command("", cancelType, 1);
        commandSlot8 = new Command("", cancelType, 1);
        commandSlot9 = new Command("", okType, 1);
        pauseCommand = new Command("", okType, 1);
        commandSlot4 = new Command("", okType, 1);
        soundEnabled = true;
        soundSetting = 1;
        inputBlocked = false;
        font = Font.getFont(64, 0, 8);
        barColors = new int[]{96, 8705344, 48960, 65280, 15913600, 255, 0, 48960, 16777215, 16777215, 16711680, 65280,
                12954465, 15983282, 0, 16672512, 16551424, 16038400, 16309760, 16247296, 0, 0};
        byteBuffer = new byte[]{4, 3, 3, 2, 4, 2, 3, 2, 1, 2, 2, 4, 2, 3, 4, 2};
        speedTable = new short[]{250, 220, 200, 190, 180, 170, 160, 150, 140, 130, 120, 100, 75, 50};
        frameTimes = new int[]{30, 34, 40, 50, 60, 70, 75, 80, 85, 90, 100, 110, 120, 0, 0};
        sinTable = new int[]{0, 44, 87, 131, 174, 216, 259, 301, 342, 383, 423, 462, 500, 538, 574, 609, 643, 676, 707};
        cosTable = new int[]{1000, 999, 996, 991, 985, 976, 966, 954, 940, 924, 906, 887, 866, 843, 819, 793, 766, 737, 707};
        angleThresholds = new int[]{45, 90, 135, 181, 227, 274, 323, 373, 424, 477, 533, 591, 652, 717, 786, 875, 938};
        pieceTypes = new byte[18];
        sleeping = true;
        sessionValid = false;
        stateCounter = 0;
        scrollPos = 0;
        bonusImages = new Image[4];
        currentPiece = 0;
        animTick = 0;
        redrawFlag = 0;
        frameDelay = 1;
        frameCount = 0;
        tickCount = 0;
        idleTicks = 0;
        lastEventTick = 0;
        upKey = new Animator();
        downKey = new Animator();
        leftKey = new Animator();
        rightKey = new Animator();
        fireKey = new Animator();
        key5 = new Animator();
        key1 = new Animator();
        key3 = new Animator();
        key2 = new Animator();
        key4 = new Animator();
        key6 = new Animator();
        key8 = new Animator();
        clearKey = new Animator();
        lockObject = new Object();
        settingValue = 18;
        chapterIndex = 0;
        level = 0;
        cursorIndex = 0;
        moveCount = 0;
        bonusValue = 0;
        distance = 0;
        lastDistance = 0;
        velocity = 0;
        accumulator = 0;
        playerCount = 1;
        activePlayer = 0;
        otherIndex = 0;
        lastWinner = 0;
        animState = 0;
        posX = new int[2];
        posY = new int[2];
        startX = new int[2];
        startY = new int[2];
        prevX = new int[2];
        prevY = new int[2];
        unitTypes = new int[2];
        bounceTimers = new int[2];
        carState = new int[2];
        channelB = new int[2];
        channelC = new int[2];
        this.channelD = new int[2];
        scoreB = new int[2];
        dragY = new int[2];
        animIndices = new int[2];
        directionCode = new int[2];
        spinLimit = 10;
        shadowSprites = new Image[2];
        shadowGraphics = new Graphics[2];
        unitSpriteImages = new Image[4];
        unitSpriteGraphics = new Graphics[4];
        stepX = 0;
        stepY = 0;
        accumX = 0;
        accumY = 0;
        deltaX = 0;
        deltaY = 0;
        driftX = 0;
        driftY = 0;
        scrollX = 0;
        currentSpeed = 0;
        speedScale = 0;
        aiOffset = 0;
        aiLevel = 0;
        bouncePower = 0;
        bounceCount = 0;
        segmentCountTotal = 0;
        segmentCountCurrent = 0;
        lastSegmentCount = 0;
        gaugeIndex = 0;
        divisor = 1;
        stepSize = 8;
        closeDelay = 3;
        animating = false;
        iconX = 0;
        iconY = 0;
        iconKind = 0;
        statusIcon = 0;
        iconIndex = 0;
        detailMode = 0;
        cameraX = 0;
        cameraY = 0;
        roundFinished = false;
        blinkPhase = 0;
        lastBarIndex = -1;
        gaugeEnabled = false;
        bonusActive = false;
        fileType = 0;
        visibleRows = 52;
        itemSequence = new int[80];
        segmentCounts = new short[4];
        totalWidth = 0;
        stepBase = 0;
        iconImages = new Image[8];
        barIndex = 0;
        velocityScore = 0;
        distanceScore = 0;
        mapData = new byte[700];
        saveData = new byte[150];
        language = -1;
        languageSelected = false;
        saveRecordBuffer = new byte[150];
        saveFailed = false;
        stopRequested = false;
        byte[] spareTone = {2, 74, 58, 64, 4, 0, 19, 28, -125, 16, 73, 24, 24, -127, 88, 40, -117, 64, 0};
        soundData = new byte[]{2, 74, 58, 64, 4, 0, 11, 28, -125, 16, 73, 22, -128, 0};
        byte[] spareBeep = {2, 74, 58, 64, 4, 0, 5, 28, 81, -96, 0};
        melodyData = new byte[]{2, 74, 58, 64, 4, 0, -109, 28, -125, -120, 73, 122, -96, -59, 82, 94, -88, 49, 67, -115, 73,
                -74, 32, -30, 18, 94, -120, 49, 68, -108, -95, 72, -112, -94, 12, 84, -59, 82, 110, 40, 56, -124, -109,
                73, 10, 32, -61, 18, 109, -124, 32, 94, 4, 32, -125, 17, 33, 68, -105, -86, 12, 81, 37, 40, 82, 40, 49,
                83, 21, 73, -74, 32, -30, 8, 81, 37, -22, -125, 20, 33, 68, -108, -95, 72, -96, -61, 18, 109, -120, 56,
                -128, 0};
        sounds = new Sound[5];
        lines = new String[12];
        timeLimit = 180;
        attempts = 3;
        pendingAction = 0;
        scoreValue = 0;
        bestScore = 0;
        verticalShift = -9;
        this.app = app;
        lockObject = new Object();
        screenId = 0;
        try {
            Image.createImage("/line.png");
        } catch (Exception e) {}
        // The Force-Locale application property overrides the device locale
        String locale = null;
        try {
            locale = this.app.getAppProperty("Force-Locale");
        } catch (Exception e) {}
        if (locale == null) {
            locale = System.getProperty("microedition.locale");
        }
        // Plain substring matching in this order: "menu" wins over every language code, and a
        // locale containing none of the codes leaves language at -1. Indices 0..4 must stay in the
        // same order as languageCodes.
        if (locale != null) {
            if (locale.indexOf("menu") >= 0) {
                language = -1;
            } else if (locale.indexOf("en") >= 0) {
                language = 0;
            } else if (locale.indexOf("fr") >= 0) {
                language = 1;
            } else if (locale.indexOf("it") >= 0) {
                language = 2;
            } else if (locale.indexOf("de") >= 0) {
                language = 3;
            } else if (locale.indexOf("es") >= 0) {
                language = 4;
            }
        }
        screenArg = 0;
        roundFlag = 0;
        display = Display.getDisplay(this.app);
    }

    /**
     * Sets the stop flag and wakes the loop thread if it is waiting in sleepFor.
     */
    public final void requestStop() {
        stopRequested = true;
        notifyLoop();
    }

    public final void wakeUp() {
        if (!sleeping) {
            sessionValid = false;
        }
        synchronized (lockObject) {
            lockObject.notifyAll();
        }
    }

    public final void initialize() {
        synchronized (lockObject) {
            lockObject.notifyAll();
        }
        frameDelay = 60;
        playerCount = 1;
        activePlayer = 0;
        lastWinner = 0;
        animState = 0;
        animIndices[0] = animIndices[1] = 0;
        stateCounter = 0;
        pendingAction = 0;
        // A sessionValid flag set by markSessionValid before this call is consumed here and leaves
        // sleeping unchanged. Otherwise the loop leaves the sleeping state.
        if (sessionValid) {
            sessionValid = false;
        } else {
            sleeping = false;
        }
        saveData[0] = 0;
        loadSaveData(1);
        // No stored settings yet: write the defaults
        if (saveData[0] == 0) {
            for (int i = 0; i < 150; i++) {
                saveData[i] = 0;
            }
            saveData[140] = 1;
            soundSetting = 1;
            saveData[143] = 1;
            gameSpeed = 1;
            saveData[142] = (byte) language;
            saveData[141] = 18;
            settingValue = 18;
            saveSettings();
        }
        fileType = 0;
        screenWidth = 176;
        screenHeight = 208;
        offsetX = (screenWidth - 176) / 2;
        offsetY = (screenHeight - 208) / 2;
        // Without platform double buffering, each frame is drawn into a 176x208 off-screen image
        // and copied to the screen in one step.
        if (!isDoubleBuffered()) {
            backBuffer = Image.createImage(176, 208);
            backGraphics = backBuffer.getGraphics();
        }
        // Shadow sprites are solid squares of size 3 and 2.
        for (int i = 0; i < 2; i++) {
            shadowSprites[i] = Image.createImage(3 - i, 3 - i);
            shadowGraphics[i] = shadowSprites[i].getGraphics();
            fillOrFrameRect(shadowGraphics[i], 3158064, 1, 0, 0, 3 - i, 3 - i);
        }
        // Unit sprites are 2x2 to 5x5, created with ARGB 0 so unpainted pixels stay transparent.
        // For i = 2 the 4x4 sprite has rows 0 and 3 filled only at x 1..2, and rows 1..2 filled
        // fully.
        for (int i = 0; i < 4; i++) {
            unitSpriteImages[i] = DirectUtils.createImage(2 + i, 2 + i, 0);
            unitSpriteGraphics[i] = unitSpriteImages[i].getGraphics();
            unitSpriteGraphics[i].setColor(16777215);
            if (i == 0) {
                unitSpriteGraphics[i].fillRect(0, 0, 2 + i, 2 + i);
            } else {
                // Rounded square: corners left transparent
                unitSpriteGraphics[i].fillRect(1, 0, i, 1);
                unitSpriteGraphics[i].fillRect(0, 1, 2 + i, i);
                unitSpriteGraphics[i].fillRect(1, 2 + i, i, 1);
            }
        }
        releaseAllKeys();
        screenId = 0;
        screenArg = 0;
        roundFlag = 0;
        // Clear both key state arrays after releaseAllKeys so that no press survives
        // initialization.
        for (int i = 0; i < 11; i++) {
            keyHeld[i] = false;
            keyPressed[i] = false;
        }
        fullRepaint = true;
        rowsReady = true;
    }

    /**
     * Four segment lists of 40 entries each, and new bar limits for the following level.
     */
    private void resetArrays() {
        stateCounter = 0;
        currentPiece = 0;
        segmentTotal = 0;
        segmentIndices = new short[4][];
        segmentPositions = new short[4][];
        for (int i = 0; i < 4; i++) {
            segmentIndices[i] = new short[40];
            segmentPositions[i] = new short[40];
        }
        tileBuffer = new int[324];
        barMax = 78;
        barLimit = 102;
        barMin = 18;
        barEnd = 110;
    }

    /**
     * Silent when sound is off, the setting is 0, or that slot holds no Sound. play(1) plays the
     * sound once.
     */
    private void playSound(int index) {
        if (soundEnabled && soundSetting != 0 && sounds[index] != null) {
            sounds[index].play(1);
        }
    }

    /**
     * Digit keys are matched by character code ('1' is 49 to '8' is 56) before game actions are
     * looked at. Digits handled there never also produce a direction, and 7, 9 and 0 fall through
     * to the game-action mapping. Game actions 1, 2, 5, 6 and 8 are Canvas UP, LEFT, RIGHT, DOWN
     * and FIRE.
     */
    public final void handleKey(int keyCode, int gameAction, boolean pressed) {
        switch (keyCode) {
            case -8:
                clearKey.setPressed(pressed);
                return;
            case 49:
                key1.setPressed(pressed);
                return;
            case 50:
                key2.setPressed(pressed);
                return;
            case 51:
                key3.setPressed(pressed);
                return;
            case 52:
                key4.setPressed(pressed);
                return;
            // Key 5 counts both as its own key and as fire.
            case 53:
                key5.setPressed(pressed);
                fireKey.setPressed(pressed);
                return;
            case 54:
                key6.setPressed(pressed);
                return;
            case 56:
                key8.setPressed(pressed);
                return;
            default:
                switch (gameAction) {
                    case 1:
                        upKey.setPressed(pressed);
                        return;
                    case 2:
                        leftKey.setPressed(pressed);
                        return;
                    case 5:
                        rightKey.setPressed(pressed);
                        return;
                    case 6:
                        downKey.setPressed(pressed);
                        return;
                    case 8:
                        fireKey.setPressed(pressed);
                        break;
                    default:
                        break;
                }
                return;
        }
    }

    public final void keyReleased(int keyCode) {
        if (inputBlocked) {
            return;
        }
        handleKey(keyCode, getGameAction(keyCode), false);
    }

    /**
     * On the language screen every key is taken here, before inputBlocked and the soft-key
     * handling are checked. Up and down wrap the cursor through languageCodes. The left soft key
     * or fire confirms the choice.
     */
    public final void keyPressed(int keyCode) {
        // -10 is the Nokia FullCanvas send key, and it is ignored on every screen.
        if (keyCode == -10) {
            return;
        }
        // Language selection screen
        if (screenId == 100) {
            int action = 0;
            try {
                // getGameAction can throw for a code with no game action. In that case action
                // stays 0 and the key is ignored.
                action = getGameAction(keyCode);
            } catch (Exception e) {}
            if (action == 1) {
                if (--languageCursor < 0) {
                    languageCursor = languageCodes.length - 1;
                    return;
                }
            } else if (action == 6) {
                if (++languageCursor >= languageCodes.length) {
                    languageCursor = 0;
                    return;
                }
            } else if (keyCode == -6 || action == 8) {
                language = (short) languageCursor;
                languageCursor = 0;
                languageSelected = true;
            }
            return;
        }
        if (inputBlocked) {
            return;
        }
        // -6 and -7 are the Nokia FullCanvas left and right soft keys. They go to whichever
        // commands are current and never reach handleKey.
        if (keyCode == -6) {
            commandAction(activeCommand, this);
            return;
        }
        if (keyCode == -7) {
            commandAction(exitCommand, this);
            return;
        }
        handleKey(keyCode, getGameAction(keyCode), true);
    }

    private boolean consumeUp() {
        if (upKey.pressCount > 0) {
            upKey.reset();
            return true;
        }
        return false;
    }

    private boolean consumeDown() {
        if (downKey.pressCount > 0) {
            downKey.reset();
            return true;
        }
        return false;
    }

    private boolean consumeLeft() {
        if (leftKey.pressCount > 0) {
            leftKey.reset();
            return true;
        }
        return false;
    }

    private boolean consumeRight() {
        if (rightKey.pressCount > 0) {
            rightKey.reset();
            return true;
        }
        return false;
    }

    /**
     * Edge-triggered: each consume method returns true once for pending presses and then clears
     * them. Fire also clears key5 so that one press of 5 is not seen twice.
     */
    private boolean consumeFire() {
        if (fireKey.pressCount > 0) {
            fireKey.reset();
            key5.reset();
            return true;
        }
        return false;
    }

    private boolean consumeKey1() {
        if (key1.pressCount > 0) {
            key1.reset();
            return true;
        }
        return false;
    }

    private boolean consumeKey2() {
        if (key2.pressCount > 0) {
            key2.reset();
            return true;
        }
        return false;
    }

    private boolean consumeKey4() {
        if (key4.pressCount > 0) {
            key4.reset();
            return true;
        }
        return false;
    }

    private boolean consumeKey6() {
        if (key6.pressCount > 0) {
            key6.reset();
            return true;
        }
        return false;
    }

    private boolean consumeKey8() {
        if (key8.pressCount > 0) {
            key8.reset();
            return true;
        }
        return false;
    }

    private boolean consumeKey3() {
        if (key3.pressCount > 0) {
            key3.reset();
            return true;
        }
        return false;
    }

    private void resetAnimators() {
        upKey.reset();
        downKey.reset();
        leftKey.reset();
        rightKey.reset();
        fireKey.reset();
        key1.reset();
        key2.reset();
        key3.reset();
        key4.reset();
        key5.reset();
        key6.reset();
        key8.reset();
        clearKey.reset();
    }

    private void tickAnimators() {
        upKey.update();
        downKey.update();
        leftKey.update();
        rightKey.update();
        fireKey.update();
        key1.update();
        key2.update();
        key3.update();
        key4.update();
        key5.update();
        key6.update();
        key8.update();
        clearKey.update();
    }

    /**
     * Sets the flag only while the loop is running. wakeUp clears it again in that state, and
     * initialize consumes it.
     */
    public final void markSessionValid() {
        if (!sleeping) {
            sessionValid = true;
        }
    }

    /**
     * Clears pending presses so that none carry over while the canvas is hidden. Screen 6 goes
     * back to the menu unless roundFlag is 5.
     */
    public final void hideNotify() {
        resetAnimators();
        if (screenId == 6 && roundFlag != 5) {
            resetToMenu();
        }
    }

    /**
     * Forces a full repaint and wakes the loop in case it is blocked in sleepFor.
     */
    public final void showNotify() {
        fullRepaint = true;
        resetAnimators();
        synchronized (lockObject) {
            lockObject.notifyAll();
        }
    }

    private void notifyLoop() {
        synchronized (lockObject) {
            lockObject.notifyAll();
        }
    }

    private void sleepFor(int timeout) {
        if (timeout <= 0) {
            return;
        }
        try {
            synchronized (lockObject) {
                // Integer.MAX_VALUE means wait until notified. It is a separate case because
                // wait(0) would also block forever, and a computed timeout of zero or less must
                // not block at all.
                if (timeout == Integer.MAX_VALUE) {
                    lockObject.wait();
                } else {
                    lockObject.wait(timeout);
                }
            }
            return;
        } catch (InterruptedException e) {
            return;
        }
    }

    public final void run() {
        Thread.yield();
        display.setCurrent(this);
        initialize();
        while (true) {
            try {
                while (true) {
                    // The key handler only records the chosen language. The language is loaded and
                    // saved here on the loop thread, and the flag is cleared last.
                    if (languageSelected) {
                        loadLanguage(language);
                        screenId = 3;
                        screenArg = 0;
                        saveSettings();
                        languageSelected = false;
                    }
                    // While sleeping, the loop paints once and then blocks until a notifyAll on
                    // lockObject from initialize, wakeUp, showNotify or requestStop. frameCount
                    // still counts these passes but tickCount does not, so tickCount counts only
                    // game updates.
                    if (sleeping) {
                        fullRepaint = true;
                        repaint();
                        serviceRepaints();
                        sleepFor(Integer.MAX_VALUE);
                        frameCount++;
                        continue;
                    }
                    lastFrameTime = System.currentTimeMillis();
                    updateGame();
                    repaint();
                    serviceRepaints();
                    // Frame pacing: sleep for whatever is left of frameDelay after the update and
                    // paint. With frameDelay 60 and a 45 ms frame this waits 15 ms; a frame longer
                    // than 60 ms gives a timeout of zero or less, so sleepFor returns at once and
                    // the next frame starts without a pause.
                    sleepFor((int) (frameDelay - (System.currentTimeMillis() - lastFrameTime)));
                    frameCount++;
                    tickCount++;
                }
            } catch (Throwable t) {
                System.out.println("run " + t.toString());
            }
        }
    }

    /**
     * Screen 0 paints nothing. The game always draws in a fixed 176x208 area. offsetX and offsetY
     * centre it on the screen, and both are 0 at the size initialize sets.
     */
    public final void paint(Graphics g) {
        if (screenId == 0) {
            return;
        }
        Graphics cg;
        if (backBuffer == null) {
            cg = g;
            g.translate(offsetX, offsetY);
            cg.setClip(0, 0, 176, 208);
        } else {
            cg = backGraphics;
        }
        cg.setClip(0, 0, 176, 208);
        paintScreen(cg);
        if (backBuffer == null) {
            // Undo the translate so the caller's Graphics has its original origin again.
            cg.translate(-offsetX, -offsetY);
        } else {
            // Anchor 20 is TOP | LEFT.
            g.drawImage(backBuffer, offsetX, offsetY, 20);
        }
        if (fullRepaint) {
            if (backBuffer == null) {
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            fullRepaint = false;
        }
    }

    private void drawText(Graphics cg, String str, int x, int y, int color) {
        cg.setColor(color);
        cg.setFont(font);
        cg.drawString(str, x, y, Graphics.LEFT | Graphics.TOP);
    }

    private void setupLevel(int v) {
        loadLevel(v);
        buildGrid(0);
    }

    private void drawScrollRow(Graphics cg) {
        int xo = 0;
        int yo = 0;
        int w = 0;
        int h = 0;
        int f = 0;
        rowsReady = false;
        int row = this.firstRow;
        int y = 0;
        // When scrollTick is not a multiple of 4, every row is drawn 2 pixels higher, which gives
        // a half-row scroll step.
        if ((scrollTick & 3) != 0) {
            y = -2;
        }
        // Rows are 4 pixels high; the row images repeat cyclically
        for (int i = 0; i < 52; i++) {
            cg.drawImage(rowImages[row], 0, y, 20);
            y += 4;
            row++;
            if (row >= rowImageCount) {
                row = 0;
            }
        }
        rowsReady = true;
    }

    private void releaseAllKeys() {
        for (int i = 0; i < 11; i++) {
            keyHeld[i] = true;
            releaseCommand(i);
        }
        lastIndex = -1;
        activeIndex = -1;
    }
}
