import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener
{

    private boolean[] keyHeld = new boolean[11];
    public boolean[] keyPressed = new boolean[11];

    private Command activeCommand = null;
    private Command exitCommand = null;
    private int commandIndexA = -1;
    private int activeIndex = -1;
    private int softKeyLeft = 3;
    private int softKeyRight = 4;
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

    private static int instanceCount = 0;

    private boolean optionEnabled;

    private int blinkPhase;

    public static int gameSpeed = 1;

    private boolean loaded;

    private Font font;
    public int[] barColors;
    public byte[] byteBuffer;
    public short[] speedTable;
    public int[] frameTimes;
    public int[] cosTable;
    public int[] sinTable;
    public int[] angleThresholds;

    private byte[] pieceTypes;


    public static Random random = new Random();
    private boolean initialized;
    private boolean sessionValid;
    private int rowCount;
    private int loadProgress;

    private int pieceCount;
    private int selectedTile;
    private int retryCount;
    private int stageCount;
    private Image backBuffer;
    private Graphics backGraphics;
    private Image backgroundImage;
    private Image startImage;
    private Image helpImage;
    private Image cursorImage;

    private Image tileImage;

    private Image[] bonusImages;

    private int pendingAction;
    private int cameraX;
    private int cameraY;

    private boolean menuOpen;
    private boolean dialogDone;

    private int frameDelay;
    private long startTime;
    private int frameCount;
    private int tickCount;

    private int animTick;

    private int moveCount;
    private Animator idleAnimator;
    private Animator walkAnimator;
    private Animator jumpAnimator;
    private Animator fallAnimator;
    private Animator selectAnimator;
    private Animator spinAnimator;
    private Animator hitAnimator;
    private Animator deathAnimator;

    private Animator frontAnimator;
    private Animator leftAnimator;
    private Animator backAnimator;
    private Animator topAnimator;
    private Animator rightAnimator;

    public App app;
    public Object lockObject;

    private int screenId;
    private int screenArg;

    private int roundFlag;
    private int difficulty2;
    private int level;
    private int chapterIndex;
    private int currentPiece;
    private int scrollPos;


    private int redrawFlag;

    private int[] hitTable;
    private int accumX;
    private int accumY;
    private int stepX;
    private int stepY;
    private int targetXB;
    private int targetYB;
    private int cursorX;
    private int cursorY;
    private int terrain;

    private int moveMode;

    private int forwardX;
    private int forwardY;
    private int offsetX2;
    private int offsetY2;
    private Image boardImage;



    private int halfStepX;
    private int halfStepY;
    private int minStep;
    private int carryX;
    private int carryY;

    private int playerCount;

    private int activePlayer;
    private int otherIndex;
    private int lastWinner;

    private int animState;

    private int[] startX;
    private int[] startY;
    private int[] posX;
    private int[] posY;
    private int[] prevX;
    private int[] prevY;
    private int[] rowMap;
    private int[] scoreB;
    private int[] channelB;
    private int[] channelA;
    private int[] channelC;
    private int[] channelD;
    private int[] unitTypes;
    private int[] carState;
    private int[] animIndices;
    private int[] bounceTimers;
    private int maxLevel;
    private Image[] shadowSprites;
    private Graphics[] bufferGraphics;
    private Image[] unitSpriteImages;
    private Graphics[] unitGraphics;
    private Image barImage;
    private Image barHighlight;
    private Image arrowImage;
    private Image backdrop;
    private Image arrowLeft;
    private Image arrowRight;
    private Image arrowUp;
    private Image arrowUp2;
    private Image arrowDown;
    private Image arrowSide;
    private Image backgroundImage2;

    private int iconIndex;
    private int statusIcon;
    private int aiLevel;
    private int aiOffset;
    private int idleTicks;

    private int driftX;
    private int driftY;
    private int flagQ;
    private int flagR;
    private int stepBase;
    private int stepBaseCopy;
    private int blinkPhase2;
    private int stepSize;

    private int lastEventTick;
    private int distance;
    private int speedScale;
    private int lastDistance;
    private int angleCost;

    private int currentSpeed;
    private int currentCount;
    private int maxSpeed;
    private int maxCount;
    private int ballX;
    private int ballY;
    private int targetX2;

    private int lineStride;
    private boolean animating;

    private int levelIndex;
    private int deltaX;
    private int deltaY;
    private int bonusValue;
    private int ratioNum;
    private int bounceCount;
    private int bouncePower;
    private int directionCode;
    private boolean finished;

    private short phaseState;

    private int dragX;

    private int dragY;
    private int barStart;
    private int barPos;
    private int barSteps;
    private int gaugeIndex;
    private int scrollX2;
    private boolean gaugeEnabled;
    private boolean dirty;
    private int goalValue;
    private int barMax;
    private int barMin;
    private int barLimit;
    private byte fileType;
    private Image msgImage;
    private short initialVx;
    private short initialVy;
    private short energy;
    private short gridType;

    private int screenHeight;
    private byte[] collisionMap;
    private byte[] edgeTypes;
    private byte[] edgeLengths;
    private int dataLength;
    private byte[] gridData;

    private int gridRowStride;
    private int[] rangeBounds;
    private short[] segmentCounts;

    private short[][] segmentIndices;

    private short[][] segmentPositions;
    private int scrollOffset;
    private int cursor;
    private int scrollPad;
    private int cycleLength;
    private Image[] rowImages;
    private byte cursorIndex;
    private int probeX;
    private int probeY;
    private Image animImage;
    private Image leftImage;
    private Image rightImage;
    private int barIndex;
    private int lastBarIndex;
    private Image[] iconImages;
    private int iconX;
    private int iconY;
    private int iconKind;

    private byte[] mapData;
    private byte[] bootFlags;
    private String[][] allStrings;
    public static String[] menuLabels;
    public static String[] optionStrings;
    public static String[] buttonLabels;
    public static String[] helpLabels;
    public static String[] emptyStrings;
    public static String[] aboutStrings;
    public static String[] creditStrings;
    public static String[] infoStrings;
    public static String[] difficultyNames;
    /**
     * The order fixes both the file name /<code>_str.txt and the allStrings row of each language;
     * the row after the last code holds /lang_str.txt.
     */
    public static String[] languageCodes = new String[] {
        "en", "fr", "it", "de", "es"
    };
    public short difficulty;
    private boolean saveRequested;
    public static boolean levelStarted;
    private byte[] saveRecordBuffer;

    private RecordStore recordStore;
    public boolean saveFailed;
    private Display display;
    private Alert errorAlert;
    private boolean stopRequested;
    public byte[] soundData;
    public byte[] soundBuffer;
    public Sound[] sounds;
    private String[] lines;
    public int nextScreen;
    public int nextSub;
    public int nextArgA;
    public int nextArgB;
    public int pendingArgC;
    public int exitCode;
    private int modeFlag;
    private int aimFlag;
    private int spinLimit;
    private int spinOffset;
    private int actionCode;
    public int hitCount;
    public int fieldScale;
    private int divisor;
    private int baseScale;
    public int angleAccum;
    public int accelX;
    public int accelY;
    public int slideAmount;
    public int impulseX;
    public int impulseY;
    public int leftSum;
    public int leftTotal;
    public int minRound;
    public int maxRound;
    private int closeDelay;
    private int velocity;
    private int accumulator;
    private int frameStep;
    private int halfFrames;
    private int fontHeight;
    private int fullFrames;
    private int currentDir;
    private int textColor;
    private static final int[] levelSteps = {
        0, 8, 9, 12, 14, 16, 19, 24, 27, 90, 100, 110
    };
    private static final int[] levelWeights = {
        8, 1, 3, 2, 2, 3, 5, 2, 3, 1, 1, 1
    };
    public int targetMode;

    public int itemsLocked;

    public int detailMode;
    public String textBody;

    public int dialogResult;
    public int lineCount;
    public int scrollOffset2;
    public int maxScroll;
    public int listCount;
    public int[] listValues;
    public int listIndex;
    public int listStart;
    public int offsetX;
    public int offsetY;
    public int posXB;

    public int posYB;

    /**
     * index selects a row of allStrings, from 0 to languageCodes.length. Each table takes fixed
     * line numbers of that file, so line order in the text files and slot order here must change
     * together. Some lines fill several slots, and the "" slots stay blank in every language.
     */
    public final void selectStringTables(short index)
    {
        menuLabels = new String[]
                     {
                         allStrings[index][42], allStrings[index][43], allStrings[index][44], allStrings[index][51], allStrings[index][45], allStrings[index][46], allStrings[index][41], allStrings[index][68], allStrings[index][50], allStrings[index][52],
                         allStrings[index][53], allStrings[index][54], allStrings[index][53], allStrings[index][54], allStrings[index][55], allStrings[index][81], allStrings[index][47], allStrings[index][48], allStrings[index][49], allStrings[index][57],
                         allStrings[index][58], allStrings[index][55], allStrings[index][46], allStrings[index][59], allStrings[index][0], allStrings[index][1], "", allStrings[index][60], allStrings[index][61], allStrings[index][62]
                     };
        optionStrings = new String[]
                        {
                            allStrings[index][2], allStrings[index][3], allStrings[index][4], allStrings[index][5], allStrings[index][63], allStrings[index][64], allStrings[index][65], allStrings[index][66]
                        };
        buttonLabels = new String[]
                       {
                           allStrings[index][38], allStrings[index][39]
                       };
        helpLabels = new String[]
                     {
                         allStrings[index][37]
                     };
        emptyStrings = new String[0];
        aboutStrings = new String[]
                       {
                           allStrings[index][30], allStrings[index][31], allStrings[index][32], "", allStrings[index][33], allStrings[index][34], allStrings[index][35], allStrings[index][36]
                       };
        creditStrings = new String[]
                        {
                            allStrings[index][70], allStrings[index][71], allStrings[index][72], allStrings[index][73], allStrings[index][74], allStrings[index][75], allStrings[index][76], allStrings[index][77], allStrings[index][78], allStrings[index][79],
                            allStrings[index][80]
                        };
        infoStrings = new String[]
                      {
                          allStrings[index][6], allStrings[index][7], allStrings[index][8], allStrings[index][15], allStrings[index][16], allStrings[index][69], allStrings[index][13], allStrings[index][17], allStrings[index][11], allStrings[index][10],
                          allStrings[index][22], allStrings[index][23], allStrings[index][12], allStrings[index][14], allStrings[index][19], allStrings[index][20], allStrings[index][18], allStrings[index][21], allStrings[index][24], allStrings[index][25],
                          allStrings[index][26], allStrings[index][27], allStrings[index][67], allStrings[index][28], allStrings[index][29]
                      };
    }

    public final void loadLanguageStrings()
    {
        StringBuffer buffer = new StringBuffer();
        int stringIndex;
        // One row per entry in languageCodes plus a final row read from /lang_str.txt. Each row
        // has room for 82 lines; a file with more throws, the exception is printed, and that
        // language keeps the lines read before it.
        allStrings = new String[languageCodes.length + 1][82];
        for (int langIndex = 0; langIndex < languageCodes.length + 1; langIndex++)
        {
            try
            {
                InputStream resourceAsStream;
                if (langIndex == languageCodes.length)
                {
                    resourceAsStream = "".getClass().getResourceAsStream("/lang_str.txt");
                }
                else
                {
                    resourceAsStream = "".getClass().getResourceAsStream(new StringBuffer().append("/").append(languageCodes[langIndex]).append("_str.txt").toString());
                }
                stringIndex = 0;
                int ch = 0;
                buffer.setLength(0);
                if (resourceAsStream != null)
                {
                    do
                    {
                        if (ch == -1)
                        {
                            break;
                        }
                        if ((ch = resourceAsStream.read()) != -1)
                        {
                            // Only CR ends a line and LF is dropped, so CRLF and bare CR files
                            // both split correctly, while a bare LF file would come out as one
                            // line.
                            if (ch == 13)
                            {
                                allStrings[langIndex][stringIndex++] = buffer.toString();
                                buffer.setLength(0);
                            }
                            else if (ch != 10)
                            {
                                // Each byte becomes one char, so the files must use a single-byte
                                // encoding.
                                buffer.append((char)ch);
                            }
                        }
                        else if (buffer.length() != 0)
                        {
                            allStrings[langIndex][stringIndex++] = buffer.toString();
                        }
                    }
                    while (true);
                }
                if (resourceAsStream != null)
                {
                    resourceAsStream.close();
                }
            }
            catch (Exception e)
            {
                Exception exception1 = e;
                e.printStackTrace();
            }
        }
        // The first five lines of /lang_str.txt name the difficulty levels, whatever language is
        // chosen.
        difficultyNames = new String[] {
            allStrings[languageCodes.length][0], allStrings[languageCodes.length][1], allStrings[languageCodes.length][2], allStrings[languageCodes.length][3], allStrings[languageCodes.length][4]
        };
    }

    private void packGameState()
    {
        // Every byte is masked to 7 bits, so each stored field holds 0 to 127, and larger or
        // negative values do not survive the round trip through restoreGameState.
        bootFlags[43] = (byte)(aiOffset & 0x7f);
        bootFlags[44] = (byte)(aiLevel & 0x7f);
        levelStarted = false;
        bootFlags[1] = (byte)(chapterIndex & 0x7f);
        bootFlags[2] = (byte)(level & 0x7f);
        // Coordinates are split into a multiple of 32 and a remainder. With 7 bits for the high
        // part they survive only up to 127 * 32 + 31 = 4095; for example 1000 is stored as 31 and
        // 8.
        bootFlags[3] = (byte)(posX[0] / 32 & 0x7f);
        bootFlags[41] = (byte)(posX[0] % 32 & 0x7f);
        bootFlags[4] = (byte)(posY[0] / 32 & 0x7f);
        bootFlags[5] = (byte)(posY[0] % 32 & 0x7f);
        bootFlags[6] = (byte)(rowMap[0] & 0x7f);
        bootFlags[7] = (byte)(channelB[0] & 0x7f);
        bootFlags[8] = (byte)(channelA[0] & 0x7f);
        bootFlags[9] = (byte)(channelC[0] & 0x7f);
        bootFlags[10] = (byte)(channelD[0] & 0x7f);
        bootFlags[11] = (byte)(unitTypes[0] & 0x7f);
        bootFlags[12] = (byte)(animIndices[0] & 0x7f);
        bootFlags[13] = (byte)(blinkPhase & 0x7f);
        bootFlags[14] = (byte)(difficulty2 & 0x7f);
        bootFlags[15] = (byte)(posX[1] / 32 & 0x7f);
        bootFlags[42] = (byte)(posX[1] % 32 & 0x7f);
        bootFlags[16] = (byte)(posY[1] / 32 & 0x7f);
        bootFlags[17] = (byte)(posY[1] % 32 & 0x7f);
        bootFlags[18] = (byte)(rowMap[1] & 0x7f);
        bootFlags[19] = (byte)(channelB[1] & 0x7f);
        bootFlags[20] = (byte)(channelA[1] & 0x7f);
        bootFlags[21] = (byte)(channelC[1] & 0x7f);
        bootFlags[22] = (byte)(channelD[1] & 0x7f);
        bootFlags[23] = (byte)(unitTypes[1] & 0x7f);
        bootFlags[24] = (byte)(animIndices[1] & 0x7f);
        bootFlags[25] = (byte)(playerCount & 0x7f);
        bootFlags[26] = (byte)(currentCount & 0x7f);
        // negative values are shifted by 5000 before being split into two bytes
        int i1;
        int k;
        if ((k = offsetX) < 0)
        {
            k += 5000;
        }
        // Split base 64, so 0 to 8191 fits in two bytes, but restoreGameState treats anything
        // above 2000 as negative. Only -2999 to 2000 round-trip: -10 becomes 4990, stored as 77
        // and 62, and reads back as 4990 - 5000 = -10, while -3000 becomes 2000 and stays 2000.
        bootFlags[27] = (byte)(k / 64 & 0x7f);
        bootFlags[28] = (byte)(k % 64 & 0x7f);
        int j;
        if ((j = offsetY) < 0)
        {
            j += 5000;
        }
        bootFlags[29] = (byte)(j / 64 & 0x7f);
        bootFlags[30] = (byte)(j % 64 & 0x7f);
        int i;
        if ((i = posXB) < 0)
        {
            i += 5000;
        }
        bootFlags[31] = (byte)(i / 64 & 0x7f);
        bootFlags[32] = (byte)(i % 64 & 0x7f);
        if ((i1 = posYB) < 0)
        {
            i1 += 5000;
        }
        bootFlags[33] = (byte)(i1 / 64 & 0x7f);
        bootFlags[34] = (byte)(i1 % 64 & 0x7f);
        bootFlags[36] = (byte)(lastWinner & 0x7f);
        // detailMode is written both to the game area and to header byte 144, which
        // packHeaderState also fills.
        bootFlags[144] = bootFlags[37] = (byte)(detailMode & 0x7f);
        bootFlags[38] = (byte)(bounceTimers[0] & 0x7f);
        bootFlags[39] = (byte)(bounceTimers[1] & 0x7f);
        bootFlags[40] = (byte)(gameSpeed & 0x7f);
        writeSaveData(0);
    }

    private void packHeaderState()
    {
        // Byte 0 marks what the record holds. 95 is kept so a game save is not downgraded;
        // otherwise 51 marks settings only, and validateLoadedState accepts either.
        if (bootFlags[0] != 95)
        {
            bootFlags[0] = 51;
        }
        bootFlags[140] = (byte)(blinkPhase & 0x7f);
        bootFlags[141] = (byte)(difficulty2 & 0x7f);
        // difficulty is stored unmasked so -1 survives as a signed byte and reads back as -1.
        bootFlags[142] = (byte)difficulty;
        bootFlags[143] = (byte)(gameSpeed & 0x7f);
        bootFlags[144] = (byte)(detailMode & 0x7f);
        writeSaveData(0);
    }

    /**
     * Returns the text of the entry at entryIndex between '~' delimiters, followed by a '\0' that
     * is counted in the returned length.
     */
    public final char[] readTextResource(String path, int offset, int entryIndex) throws IOException
    {
        int k;
        InputStream resourceAsStream;
        if ((resourceAsStream = getClass().getResourceAsStream(path)) == null)
        {
            throw new IOException();
        }
        // An entry longer than 1799 chars does not fit with its terminator and throws.
        char ac[] = new char[1800];
        // skip the preceding '~'-delimited entries
        for (int entry = 0; entry < entryIndex; entry++)
        {
            char c;
            while ((c = (char)resourceAsStream.read()) != '~')
            {
            }
            char c1;
            while ((c1 = (char)resourceAsStream.read()) != '~')
            {
            }
        }


        char c;
        while ((c = (char)resourceAsStream.read()) != '~')
        {
        }
        k = 0;

        char c1;
        do
        {
            if ((c1 = (char)resourceAsStream.read()) != '~')
            {
                ac[k++] = c1;
            }
            else
            {
                break;
            }
        }
        while (true);
        ac[k++] = '\0';
        // The two-char escape backslash-n becomes CR LF in place, keeping the length. ac[j + 1] is
        // never read past k, because the last char is the '\0' and fails the first test.
        for (int j = 0; j < k; j++)
        {
            if (ac[j] == '\\' && ac[j + 1] == 'n')
            {
                ac[j] = '\r';
                ac[j + 1] = '\n';
            }
        }

        char ac1[] = new char[k];
        for (int j = 0; j < k; j++)
        {
            ac1[j] = ac[j];
        }
        return ac1;
    }

    private void validateLoadedState()
    {
        // Mode 1 reads only byte 0 and header bytes 140 to 145.
        loadSaveData(1);
        // Out-of-range blinkPhase, difficulty2 and gameSpeed are forced to a known setting, and
        // the correction also goes into bootFlags so the next save stores it.
        if (bootFlags[0] == 95 || bootFlags[0] == 51)
        {
            blinkPhase = bootFlags[140];
            if (blinkPhase != 0 && blinkPhase != 1)
            {
                bootFlags[140] = 0;
                blinkPhase = 0;
            }
            difficulty2 = bootFlags[141];
            // Only 4, 9 and 18 are valid; anything else falls back to 18.
            if (difficulty2 != 4 && difficulty2 != 9 && difficulty2 != 18)
            {
                bootFlags[141] = 18;
                difficulty2 = 18;
            }
            difficulty = (short)bootFlags[142];
            // Values 5 and up become -1; negative stored values pass through unchanged.
            if (difficulty >= 5)
            {
                difficulty = -1;
            }
            gameSpeed = bootFlags[143];
            if (gameSpeed != 0 && gameSpeed != 1)
            {
                bootFlags[143] = 0;
                gameSpeed = 0;
            }
        }
        fileType = 0;

    }

    private void restoreGameState()
    {
        // Mode 0 reads byte 0 and game bytes 1 to 138; only marker 95 means a saved game is
        // present.
        loadSaveData(0);
        if (bootFlags[0] == 95)
        {
            // restored counts two end conditions: all active units at type 6, and all active rows
            // at maxLevel. rowMap is checked here before its saved value is loaded below.
            int restored = 0;
            aiOffset = bootFlags[43];
            aiLevel = bootFlags[44];
            levelStarted = true;
            unitTypes[0] = bootFlags[11];
            unitTypes[1] = bootFlags[23];
            playerCount = bootFlags[25];
            if (playerCount == 1 && unitTypes[0] == 6 || playerCount == 2 && unitTypes[0] == 6 && unitTypes[1] == 6)
            {
                restored++;
            }
            if (playerCount == 1 && rowMap[0] >= maxLevel || playerCount == 2 && rowMap[0] >= maxLevel && rowMap[1] >= maxLevel)
            {
                restored++;
            }
            animIndices[0] = bootFlags[12];
            animIndices[1] = bootFlags[24];
            loadAnimImage(0);
            chapterIndex = bootFlags[1];
            level = bootFlags[2];
            // Without either end condition the level is stepped back by one before nextLevel(1).
            // The saved positions and rows are assigned after that call, so they take precedence
            // over anything it sets.
            if (restored == 0)
            {
                level--;
            }
            nextLevel(1);
            if (restored == 0)
            {
                unitTypes[0] = bootFlags[11];
                unitTypes[1] = bootFlags[23];
                posX[0] = bootFlags[3] * 32 + bootFlags[41];
                posY[0] = bootFlags[4] * 32 + bootFlags[5];
                rowMap[0] = bootFlags[6];
            }
            channelB[0] = (short)bootFlags[7];
            channelA[0] = (short)bootFlags[8];
            channelC[0] = (short)bootFlags[9];
            channelD[0] = (short)bootFlags[10];
            blinkPhase = bootFlags[13];
            difficulty2 = bootFlags[14];
            if (restored == 0)
            {
                posX[1] = bootFlags[15] * 32 + bootFlags[42];
                posY[1] = bootFlags[16] * 32 + bootFlags[17];
                rowMap[1] = bootFlags[18];
            }
            channelB[1] = (short)bootFlags[19];
            channelA[1] = (short)bootFlags[20];
            channelC[1] = (short)bootFlags[21];
            channelD[1] = (short)bootFlags[22];
            if (restored == 0)
            {
                currentCount = bootFlags[26];
            }
            // A decoded value above 2000 was negative and had 5000 added when packed, so it is
            // shifted back here.
            if (currentCount > 1)
            {
                int i;
                if ((i = bootFlags[27] * 64 + bootFlags[28]) > 2000)
                {
                    i -= 5000;
                }
                offsetX = i;
                int j;
                if ((j = bootFlags[29] * 64 + bootFlags[30]) > 2000)
                {
                    j -= 5000;
                }
                offsetY = j;
                int k;
                if ((k = bootFlags[31] * 64 + bootFlags[32]) > 2000)
                {
                    k -= 5000;
                }
                posXB = k;
                int i1;
                if ((i1 = bootFlags[33] * 64 + bootFlags[34]) > 2000)
                {
                    i1 -= 5000;
                }
                posYB = i1;
                moveUnits(1, currentCount);
            }
            else
            {
                resetDefaults();
            }
            lastWinner = bootFlags[36];
            detailMode = bootFlags[37];
            bounceTimers[0] = bootFlags[38];
            bounceTimers[1] = bootFlags[39];
            // gameSpeed comes from header byte 143, not from byte 40 written by packGameState.
            gameSpeed = bootFlags[143];
            backdrop = null;
        }
    }


    private int nextRandomValue()
    {
        // Clearing the sign bit and upper bits gives 0 to 32767 even when nextInt is negative.
        return random.nextInt() & 0x7fff;
    }

    /**
     * Mode 0 copies byte 0 and bytes 1 to 138, mode 1 byte 0 and bytes 140 to 145. Mode 2 or more
     * reuses recordStore without opening it and copies nothing. After a failure has been reported,
     * every call returns at once.
     */
    private void loadSaveData(int mode)
    {
        if (saveFailed)
        {
            return;
        }
        // stage records how far the try got: 0 means the store never opened and 5 means it is
        // already closed, so finally closes it only in between.
        int stage = 0;
        int errorCode = 0;
        try
        {
            if (mode < 2)
            {
                recordStore = RecordStore.openRecordStore("gamepars5", true);
            }
            stage = 1;
            if (recordStore.getNumRecords() != 0)
            {
                stage = 2;
                saveRecordBuffer = recordStore.getRecord(1);
                int start = 1;
                int end   = 139;
                if (mode == 1)
                {
                    start = 140;
                    end   = 146;
                }
                if (mode < 2)
                {
                    bootFlags[0] = saveRecordBuffer[0];
                    for (; start < end; start++)
                    {
                        bootFlags[start] = saveRecordBuffer[start];
                    }
                }
            }
            else
            {
                // An empty store clears the marker, so neither 95 nor 51 matches and no saved
                // values are applied.
                bootFlags[0] = 0;
            }
            stage = 5;
            recordStore.closeRecordStore();
        }
        catch (RecordStoreFullException e)
        {
            errorCode = 2;
        }
        catch (RecordStoreException e)
        {
            errorCode = 1;
        }
        finally
        {
            if (stage != 0 && stage != 5)
            {
                try
                {
                    recordStore.closeRecordStore();
                }
                catch (RecordStoreException e2) {}
            }
        }
        if (errorCode != 0)
        {
            showSaveError(errorCode);
        }
    }

    /**
     * Copies the first 150 bytes of bootFlags into saveRecordBuffer, so both must hold at least
     * 150, then writes the whole buffer as record 1. Only mode 0 opens the store and writes.
     */
    private void writeSaveData(int mode)
    {
        if (saveFailed)
            return;
        int stage = 0;
        int stageB = 0;
        int errorCode = 0;
        for (int k = 0; k < 150; k++)
        {
            saveRecordBuffer[k] = bootFlags[k];
        }
        try
        {
            stageB = 0;
            if (mode == 0)
            {
                recordStore = RecordStore.openRecordStore("gamepars5", true);
            }
            stageB = 1;
            // The first addRecord in an empty store gets record ID 1, which setRecord and
            // getRecord then address.
            if (recordStore.getNumRecords() == 0)
            {
                stageB = 3;
                if (mode == 0)
                {
                    recordStore.addRecord(saveRecordBuffer, 0, saveRecordBuffer.length);
                }
            }
            else
            {
                stageB = 4;
                if (mode == 0)
                {
                    recordStore.setRecord(1, saveRecordBuffer, 0, saveRecordBuffer.length);
                }
            }
            stageB = 5;
            recordStore.closeRecordStore();
        }
        catch (RecordStoreFullException e)
        {
            errorCode = 2;
        }
        catch (RecordStoreException e)
        {
            errorCode = 1;
        }
        finally
        {
            if (stageB != 0 && stageB != 5)
            {
                try
                {
                    recordStore.closeRecordStore();
                }
                catch (RecordStoreException e2) {}
            }
        }
        if (errorCode != 0)
        {
            showSaveError(errorCode);
        }

    }

    /**
     * saveFailed is set first, so every later load and save is skipped for the rest of the run.
     * Code 2 means a full store; any other code is reported as a general error.
     */
    private void showSaveError(int code)
    {
        saveFailed = true;
        String s;
        if (code == 1)
        {
            s = "Error";
        }
        else
        {
            s = "Full";
        }
        errorAlert = new Alert("Save Error", s, null, AlertType.ERROR);
        // -2 is Alert.FOREVER, so the alert stays until dismissed.
        errorAlert.setTimeout(-2);
        display.setCurrent(errorAlert);
        waitMillis(Integer.MAX_VALUE);
        errorAlert = null;
    }
}
