import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Full-screen game canvas. A separate thread runs the game loop, paces frames and waits on
 * lockObject while idle. Key events from the UI thread only record state, and the loop consumes
 * that state.
 */
public final class GameCanvas extends FullCanvas implements Runnable, CommandListener
{

	private static final byte RESOURCE_PNG = 0;

	private static final byte RESOURCE_HOLE_DATA = 1;

	private static final byte RESOURCE_ALPHA_MASK = 2;

	private static final byte RESOURCE_PIXEL_DATA = 3;

	private static final byte RESOURCE_COURSE = 5;

	private static final byte RESOURCE_TEXT = 6;

	public static final byte COMMAND_YES = 0;

	public static final byte COMMAND_NO = 1;

	public static final byte COMMAND_SELECT = 2;

	public static final byte COMMAND_BACK = 3;

	public static final byte COMMAND_EXIT = 4;

	public static final byte COMMAND_MENU = 5;

	public static final byte COMMAND_VIEW = 6;

	public static final byte COMMAND_NEXT = 7;

	public static final byte COMMAND_OK = 8;

	public static final byte COMMAND_PLAYER1 = 9;

	public static final byte COMMAND_PLAYER2 = 10;

    private boolean[] commandShown = new boolean[11];
    public boolean[] commandFired = new boolean[11];

    private Command leftCommand = null;
    private Command rightCommand = null;
    private int rightCommandIndex = -1;
    private int leftCommandIndex = -1;
    private int leftCommandType = 3;
    private int rightCommandType = 4;

	private static final int COMMAND_STROKE_COLOR = 0;

	private static final int COMMAND_FILL_COLOR = 0xFFFFFF;

	private static final int COMMAND_TEXT_COLOR = 0xFFFFFF;
    private Command selectCommand;

    private Command viewCommand;

    private Command yesCommand;
    private Command openMenuCommand;
    private Command goBackCommand;

    private Command noCommand;
    private Command nextCommand;
    private Command okCommand;
    private Command player1Command;
    private Command player2Command;
    private Command quitCommand;

    private static int instanceCount = 0;

    private boolean soundAvailable;

    private int soundOn;

    public static int vibrationOn = 1;

    private boolean inputBlocked;

    private Font font;
    public int[] barColors;
    public byte[] golferStats;
    public short[] clubDistances;
    public int[] clubLofts;
    public int[] sineTable;
    public int[] cosineTable;
    public int[] angleThresholds;

    private byte[] holePars;


    public static Random random = new Random();
    private boolean loopAsleep;
    private boolean appPaused;
    private int messageTimer;
    private int loadProgress;

    private int canvasWidth;
    private int canvasHeight;
    private int drawOffsetX;
    private int drawOffsetY;
    private Image backBuffer;
    private Graphics backGraphics;
    private Image loadingImage;
    private Image firstSplashImage;
    private Image secondSplashImage;
    private Image slopeArrowImage;

    private Image tileImage;

    private Image[] obstacleImages;

    private int penaltyType;
    private int shotStartX;
    private int shotStartY;

    private boolean courseReady;
    private boolean fullRepaintPending;

    private int frameDelay;
    private long startTime;
    private int frameCount;
    private int tickCount;

    private int windArrowTimer;

    private int phaseCounter;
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
    private int screenStep;

    private int playPhase;
    private int holeCount;
    private int holeIndex;
    private int courseIndex;
    private int holePar;
    private int scorecardColumn;


    private int scorecardRedraw;

    private int[] scorecardCells;
    private int accumX;
    private int accumY;
    private int stepX;
    private int stepY;
    private int landingX;
    private int landingY;
    private int cursorX;
    private int cursorY;
    private int terrain;

    private int flightLeg;

    private int runOnX;
    private int runOnY;
    private int runOnRollX;
    private int runOnRollY;
    private Image powerMeterImage;



    private int shadowOffsetStepX;
    private int shadowOffsetStepY;
    private int stepsToApex;
    private int shadowOffsetX;
    private int shadowOffsetY;

    private int playerCount;

    private int activePlayer;
    private int scorecardPlayer;
    private int secondPlayerHuman;

    private int computerTurn;

    private int[] flightStartX;
    private int[] flightStartY;
    private int[] ballPosX;
    private int[] ballPosY;
    private int[] shadowX;
    private int[] shadowY;
    private int[] holeStrokes;
    private int[] lastHoleStrokes;
    private int[] accuracyStat;
    private int[] powerStat;
    private int[] bunkerStat;
    private int[] nerveStat;
    private int[] ballLie;
    private int[] ballHeightBand;
    private int[] selectedGolfers;
    private int[] holesWon;
    private int maxStrokes;
    private Image[] shadowSprites;
    private Graphics[] shadowGraphics;
    private Image[] ballSprites;
    private Graphics[] ballSpriteGraphics;
    private Image barImage;
    private Image barHighlight;
    private Image arrowImage;
    private Image backdrop;
    private Image arrowLeft;
    private Image arrowRight;
    private Image arrowUp;
    private Image scrollUpArrow;
    private Image arrowDown;
    private Image arrowSide;
    private Image lieIcons;

    private int windStrength;
    private int windHeading;
    private int slopeStrength;
    private int slopeDirection;
    private int windArrowFrame;

    private int driftX;
    private int driftY;
    private int driftOffsetX;
    private int driftOffsetY;
    private int driftGrowSteps;
    private int driftShrinkSteps;
    private int aimCursorPulse;
    private int stepsLeft;

    private int lastImpulseStep;
    private int holeDistanceYards;
    private int shotDistance;
    private int holePixelDistance;
    private int holeDistanceFeet;

    private int clubDistance;
    private int viewScale;
    private int greenViewScale;
    private int zoomThreshold;
    private int cupX;
    private int cupY;
    private int cupMapX;

    private int cupMapY;
    private boolean ballsVisible;

    private int clubIndex;
    private int holeDeltaX;
    private int holeDeltaY;
    private int powerPercent;
    private int aimedPowerPercent;
    private int aimLength;
    private int plannedShotLength;
    private int shotHeading;
    private boolean aimCursorVisible;

    private short ballPhase;

    private int rollX;

    private int rollY;
    private int powerMarkX;
    private int accuracyMarkX;
    private int barStage;
    private int swingStep;
    private int puttAnimStep;
    private boolean showSwing;
    private boolean ballInMotion;
    private int fullPowerSpan;
    private int impactX;
    private int powerLimitX;
    private int accuracyLimitX;
    private byte helpTextOffset;
    private Image fairwayStripe;
    private short holeTeeX;
    private short holeTeeY;
    private short holeLengthUnits;
    private short gridType;

    private int mapRowCount;
    private byte[] fairwayCenters;
    private byte[] roughEdges;
    private byte[] fairwaySpans;
    private int dataLength;
    private byte[] gridData;

    private int gridRowStride;
    private int[] greenBounds;
    private short[] obstacleCounts;

    private short[][] obstacleColumns;

    private short[][] obstacleRows;
    private int renderedTop;
    private int viewTop;
    private int scrollSlack;
    private int rowImageCount;
    private Image[] rowImages;
    private byte topRowImage;
    private int probeX;
    private int probeY;
    private Image animImage;
    private Image leftImage;
    private Image hudDigitsImage;
    private int swingFrame;
    private int lastSwingFrame;
    private Image[] putterImages;
    private int putterX;
    private int putterY;
    private int putterFrame;

    private byte[] holeData;
    private byte[] saveData;
    private String[][] allStrings;
    public static String[] menuLabels;
    public static String[] golferStrings;
    public static String[] yesNoLabels;
    public static String[] backLabels;
    public static String[] emptyStrings;
    public static String[] lieNames;
    public static String[] commandLabels;
    public static String[] infoStrings;
    public static String[] languageNames;
    /**
     * The order fixes both the file name /<code>_str.txt and the allStrings row of each language;
     * the row after the last code holds /lang_str.txt.
     */
    public static String[] languageCodes = new String[] {
        "en", "fr", "it", "de", "es"
    };
    public short languageIndex;
    private boolean languageChosen;
    public static boolean restoringGame;
    private byte[] saveRecordBuffer;

    private RecordStore recordStore;
    public boolean saveFailed;
    private Display display;
    private Alert errorAlert;
    private boolean stopRequested;
    public byte[] jingleTune;
    public byte[] underParTune;
    public Sound[] sounds;
    private String[] lines;
    public int resumeScreenStep;
    public int resumePlayPhase;
    public int resumeRightCommand;
    public int resumeLeftCommand;
    public int autoPowerX;
    public int scorecardOrigin;
    private int aimAssistAction;
    private int tapIn;
    private int aimTurnLimit;
    private int aimTurnOffset;
    private int lastAimAction;
    public int aimAssistTries;
    public int puttPowerPercent;
    private int stepDivisor;
    private int shotLength;
    public int ballHeight;
    public int descentStepX;
    public int descentStepY;
    public int heightStep;
    public int slopeAccelX;
    public int slopeAccelY;
    public int firstParTotal;
    public int firstStrokeTotal;
    public int secondParTotal;
    public int secondStrokeTotal;
    private int scrollBusy;
    private int menuScrollSpeed;
    private int menuScrollOffset;
    private int menuIndex;
    private int rowsAboveSelection;
    private int fontHeight;
    private int visibleRows;
    private int currentMenu;
    private int textColor;
    private static final int[] menuFirstItems = {
        0, 8, 9, 12, 14, 16, 19, 24, 27, 90, 100, 110
    };
    private static final int[] menuItemCounts = {
        8, 1, 3, 2, 2, 3, 5, 2, 3, 1, 1, 1
    };
    public int playerMenu;

    public int hasSavedGame;

    public int matchPlayMode;
    public String dialogText;

    public int dialogResult;
    public int lineCount;
    public int textScrollY;
    public int maxScroll;
    public int textViewHeight;
    public int[] lineStarts;
    public int savedRightCommand;
    public int savedLeftCommand;
    public int greenOffsetX;
    public int greenOffsetY;
    public int greenCenterX;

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
        golferStrings = new String[]
                        {
                            allStrings[index][2], allStrings[index][3], allStrings[index][4], allStrings[index][5], allStrings[index][63], allStrings[index][64], allStrings[index][65], allStrings[index][66]
                        };
        yesNoLabels = new String[]
                       {
                           allStrings[index][38], allStrings[index][39]
                       };
        backLabels = new String[]
                     {
                         allStrings[index][37]
                     };
        emptyStrings = new String[0];
        lieNames = new String[]
                       {
                           allStrings[index][30], allStrings[index][31], allStrings[index][32], "", allStrings[index][33], allStrings[index][34], allStrings[index][35], allStrings[index][36]
                       };
        commandLabels = new String[]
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
        // The first five lines of /lang_str.txt name the languages, whatever language is
        // chosen.
        languageNames = new String[] {
            allStrings[languageCodes.length][0], allStrings[languageCodes.length][1], allStrings[languageCodes.length][2], allStrings[languageCodes.length][3], allStrings[languageCodes.length][4]
        };
    }

    private void saveGame()
    {
        // Every byte is masked to 7 bits, so each stored field holds 0 to 127, and larger or
        // negative values do not survive the round trip through restoreGameState.
        saveData[43] = (byte)(slopeDirection & 0x7f);
        saveData[44] = (byte)(slopeStrength & 0x7f);
        restoringGame = false;
        saveData[1] = (byte)(courseIndex & 0x7f);
        saveData[2] = (byte)(holeIndex & 0x7f);
        // Coordinates are split into a multiple of 32 and a remainder. With 7 bits for the high
        // part they survive only up to 127 * 32 + 31 = 4095; for example 1000 is stored as 31 and
        // 8.
        saveData[3] = (byte)(ballPosX[0] / 32 & 0x7f);
        saveData[41] = (byte)(ballPosX[0] % 32 & 0x7f);
        saveData[4] = (byte)(ballPosY[0] / 32 & 0x7f);
        saveData[5] = (byte)(ballPosY[0] % 32 & 0x7f);
        saveData[6] = (byte)(holeStrokes[0] & 0x7f);
        saveData[7] = (byte)(accuracyStat[0] & 0x7f);
        saveData[8] = (byte)(powerStat[0] & 0x7f);
        saveData[9] = (byte)(bunkerStat[0] & 0x7f);
        saveData[10] = (byte)(nerveStat[0] & 0x7f);
        saveData[11] = (byte)(ballLie[0] & 0x7f);
        saveData[12] = (byte)(selectedGolfers[0] & 0x7f);
        saveData[13] = (byte)(soundOn & 0x7f);
        saveData[14] = (byte)(holeCount & 0x7f);
        saveData[15] = (byte)(ballPosX[1] / 32 & 0x7f);
        saveData[42] = (byte)(ballPosX[1] % 32 & 0x7f);
        saveData[16] = (byte)(ballPosY[1] / 32 & 0x7f);
        saveData[17] = (byte)(ballPosY[1] % 32 & 0x7f);
        saveData[18] = (byte)(holeStrokes[1] & 0x7f);
        saveData[19] = (byte)(accuracyStat[1] & 0x7f);
        saveData[20] = (byte)(powerStat[1] & 0x7f);
        saveData[21] = (byte)(bunkerStat[1] & 0x7f);
        saveData[22] = (byte)(nerveStat[1] & 0x7f);
        saveData[23] = (byte)(ballLie[1] & 0x7f);
        saveData[24] = (byte)(selectedGolfers[1] & 0x7f);
        saveData[25] = (byte)(playerCount & 0x7f);
        saveData[26] = (byte)(viewScale & 0x7f);
        // negative values are shifted by 5000 before being split into two bytes
        int i1;
        int k;
        if ((k = greenOffsetX) < 0)
        {
            k += 5000;
        }
        // Split base 64, so 0 to 8191 fits in two bytes, but restoreGameState treats anything
        // above 2000 as negative. Only -2999 to 2000 round-trip: -10 becomes 4990, stored as 77
        // and 62, and reads back as 4990 - 5000 = -10, while -3000 becomes 2000 and stays 2000.
        saveData[27] = (byte)(k / 64 & 0x7f);
        saveData[28] = (byte)(k % 64 & 0x7f);
        int j;
        if ((j = greenOffsetY) < 0)
        {
            j += 5000;
        }
        saveData[29] = (byte)(j / 64 & 0x7f);
        saveData[30] = (byte)(j % 64 & 0x7f);
        int i;
        if ((i = greenCenterX) < 0)
        {
            i += 5000;
        }
        saveData[31] = (byte)(i / 64 & 0x7f);
        saveData[32] = (byte)(i % 64 & 0x7f);
        if ((i1 = posYB) < 0)
        {
            i1 += 5000;
        }
        saveData[33] = (byte)(i1 / 64 & 0x7f);
        saveData[34] = (byte)(i1 % 64 & 0x7f);
        saveData[36] = (byte)(secondPlayerHuman & 0x7f);
        // matchPlayMode is written both to the game area and to header byte 144, which
        // saveSettings also fills.
        saveData[144] = saveData[37] = (byte)(matchPlayMode & 0x7f);
        saveData[38] = (byte)(holesWon[0] & 0x7f);
        saveData[39] = (byte)(holesWon[1] & 0x7f);
        saveData[40] = (byte)(vibrationOn & 0x7f);
        writeSaveData(0);
    }

    private void saveSettings()
    {
        // Byte 0 marks what the record holds. 95 is kept so a game save is not downgraded;
        // otherwise 51 marks settings only, and loadSettings accepts either.
        if (saveData[0] != 95)
        {
            saveData[0] = 51;
        }
        saveData[140] = (byte)(soundOn & 0x7f);
        saveData[141] = (byte)(holeCount & 0x7f);
        // languageIndex is stored unmasked so -1 survives as a signed byte and reads back as -1.
        saveData[142] = (byte)languageIndex;
        saveData[143] = (byte)(vibrationOn & 0x7f);
        saveData[144] = (byte)(matchPlayMode & 0x7f);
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
        resourceAsStream.close();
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

    private void loadSettings()
    {
        // Mode 1 reads only byte 0 and header bytes 140 to 145.
        loadSaveData(1);
        // Out-of-range soundOn, holeCount and vibrationOn are forced to a known setting, and
        // the correction also goes into saveData so the next save stores it.
        if (saveData[0] == 95 || saveData[0] == 51)
        {
            soundOn = saveData[140];
            if (soundOn != 0 && soundOn != 1)
            {
                saveData[140] = 0;
                soundOn = 0;
            }
            holeCount = saveData[141];
            // Only 4, 9 and 18 are valid; anything else falls back to 18.
            if (holeCount != 4 && holeCount != 9 && holeCount != 18)
            {
                saveData[141] = 18;
                holeCount = 18;
            }
            languageIndex = (short)saveData[142];
            // Values 5 and up become -1; negative stored values pass through unchanged.
            if (languageIndex >= 5)
            {
                languageIndex = -1;
            }
            vibrationOn = saveData[143];
            if (vibrationOn != 0 && vibrationOn != 1)
            {
                saveData[143] = 0;
                vibrationOn = 0;
            }
        }
        helpTextOffset = 0;

    }

    private void restoreGameState()
    {
        // Mode 0 reads byte 0 and game bytes 1 to 138; only marker 95 means a saved game is
        // present.
        loadSaveData(0);
        if (saveData[0] == 95)
        {
            // restored counts two end conditions: all active balls at lie 6, and all active stroke counts
            // at maxStrokes. holeStrokes is checked here before its saved value is loaded below.
            int restored = 0;
            slopeDirection = saveData[43];
            slopeStrength = saveData[44];
            restoringGame = true;
            ballLie[0] = saveData[11];
            ballLie[1] = saveData[23];
            playerCount = saveData[25];
            if (playerCount == 1 && ballLie[0] == 6 || playerCount == 2 && ballLie[0] == 6 && ballLie[1] == 6)
            {
                restored++;
            }
            if (playerCount == 1 && holeStrokes[0] >= maxStrokes || playerCount == 2 && holeStrokes[0] >= maxStrokes && holeStrokes[1] >= maxStrokes)
            {
                restored++;
            }
            selectedGolfers[0] = saveData[12];
            selectedGolfers[1] = saveData[24];
            loadSwingAnim(0);
            courseIndex = saveData[1];
            holeIndex = saveData[2];
            // Without either end condition holeIndex is stepped back by one before nextHole(1).
            // The saved positions and rows are assigned after that call, so they take precedence
            // over anything it sets.
            if (restored == 0)
            {
                holeIndex--;
            }
            nextHole(1);
            if (restored == 0)
            {
                ballLie[0] = saveData[11];
                ballLie[1] = saveData[23];
                ballPosX[0] = saveData[3] * 32 + saveData[41];
                ballPosY[0] = saveData[4] * 32 + saveData[5];
                holeStrokes[0] = saveData[6];
            }
            accuracyStat[0] = (short)saveData[7];
            powerStat[0] = (short)saveData[8];
            bunkerStat[0] = (short)saveData[9];
            nerveStat[0] = (short)saveData[10];
            soundOn = saveData[13];
            holeCount = saveData[14];
            if (restored == 0)
            {
                ballPosX[1] = saveData[15] * 32 + saveData[42];
                ballPosY[1] = saveData[16] * 32 + saveData[17];
                holeStrokes[1] = saveData[18];
            }
            accuracyStat[1] = (short)saveData[19];
            powerStat[1] = (short)saveData[20];
            bunkerStat[1] = (short)saveData[21];
            nerveStat[1] = (short)saveData[22];
            if (restored == 0)
            {
                viewScale = saveData[26];
            }
            // A decoded value above 2000 was negative and had 5000 added when packed, so it is
            // shifted back here.
            if (viewScale > 1)
            {
                int i;
                if ((i = saveData[27] * 64 + saveData[28]) > 2000)
                {
                    i -= 5000;
                }
                greenOffsetX = i;
                int j;
                if ((j = saveData[29] * 64 + saveData[30]) > 2000)
                {
                    j -= 5000;
                }
                greenOffsetY = j;
                int k;
                if ((k = saveData[31] * 64 + saveData[32]) > 2000)
                {
                    k -= 5000;
                }
                greenCenterX = k;
                int i1;
                if ((i1 = saveData[33] * 64 + saveData[34]) > 2000)
                {
                    i1 -= 5000;
                }
                posYB = i1;
                setViewScale(1, viewScale);
            }
            else
            {
                clearGreenOffsets();
            }
            secondPlayerHuman = saveData[36];
            matchPlayMode = saveData[37];
            holesWon[0] = saveData[38];
            holesWon[1] = saveData[39];
            // vibrationOn comes from header byte 143, not from byte 40 written by saveGame.
            vibrationOn = saveData[143];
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
                    saveData[0] = saveRecordBuffer[0];
                    for (; start < end; start++)
                    {
                        saveData[start] = saveRecordBuffer[start];
                    }
                }
            }
            else
            {
                // An empty store clears the marker, so neither 95 nor 51 matches and no saved
                // values are applied.
                saveData[0] = 0;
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
     * Copies the first 150 bytes of saveData into saveRecordBuffer, so both must hold at least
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
            saveRecordBuffer[k] = saveData[k];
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
        sleepFor(Integer.MAX_VALUE);
        errorAlert = null;
    }

    public GameCanvas(App app) {
        new Command("", 1, 1);
        new Command("", 1, 1);
        selectCommand = new Command("", leftCommandType, 1);
        viewCommand = new Command("", leftCommandType, 1);
        this.yesCommand = new Command("", leftCommandType, 1);
        openMenuCommand = new Command("", rightCommandType, 1);
        goBackCommand = new Command("", rightCommandType, 1);
        noCommand = new Command("", rightCommandType, 1);
        nextCommand = new Command("", leftCommandType, 1);
        okCommand = new Command("", leftCommandType, 1);
        player1Command = new Command("", rightCommandType, 1);
        player2Command = new Command("", rightCommandType, 1);
        quitCommand = new Command("", rightCommandType, 1);
        soundAvailable = true;
        soundOn = 1;
        inputBlocked = false;
        font = Font.getFont(64, 0, 8);
        barColors = new int[]{96, 8705344, 48960, 65280, 15913600, 255, 0, 48960, 16777215, 16777215, 16711680, 65280,
                12954465, 15983282, 0, 16672512, 16551424, 16038400, 16309760, 16247296, 0, 0};
        golferStats = new byte[]{4, 3, 3, 2, 4, 2, 3, 2, 1, 2, 2, 4, 2, 3, 4, 2};
        clubDistances = new short[]{250, 220, 200, 190, 180, 170, 160, 150, 140, 130, 120, 100, 75, 50};
        clubLofts = new int[]{30, 34, 40, 50, 60, 70, 75, 80, 85, 90, 100, 110, 120, 0, 0};
        sineTable = new int[]{0, 44, 87, 131, 174, 216, 259, 301, 342, 383, 423, 462, 500, 538, 574, 609, 643, 676, 707};
        cosineTable = new int[]{1000, 999, 996, 991, 985, 976, 966, 954, 940, 924, 906, 887, 866, 843, 819, 793, 766, 737, 707};
        angleThresholds = new int[]{45, 90, 135, 181, 227, 274, 323, 373, 424, 477, 533, 591, 652, 717, 786, 875, 938};
        holePars = new byte[18];
        loopAsleep = true;
        appPaused = false;
        messageTimer = 0;
        loadProgress = 0;
        obstacleImages = new Image[4];
        penaltyType = 0;
        shotStartX = 0;
        shotStartY = 0;
        frameDelay = 1;
        frameCount = 0;
        tickCount = 0;
        windArrowTimer = 0;
        phaseCounter = 0;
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
        holeCount = 18;
        holeIndex = 0;
        courseIndex = 0;
        holePar = 0;
        scorecardColumn = 0;
        scorecardRedraw = 0;
        playerCount = 1;
        activePlayer = 0;
        scorecardPlayer = 0;
        secondPlayerHuman = 0;
        computerTurn = 0;
        flightStartX = new int[2];
        flightStartY = new int[2];
        ballPosX = new int[2];
        ballPosY = new int[2];
        shadowX = new int[2];
        shadowY = new int[2];
        holeStrokes = new int[2];
        lastHoleStrokes = new int[2];
        accuracyStat = new int[2];
        powerStat = new int[2];
        bunkerStat = new int[2];
        this.nerveStat = new int[2];
        ballLie = new int[2];
        ballHeightBand = new int[2];
        selectedGolfers = new int[2];
        holesWon = new int[2];
        maxStrokes = 10;
        shadowSprites = new Image[2];
        shadowGraphics = new Graphics[2];
        ballSprites = new Image[4];
        ballSpriteGraphics = new Graphics[4];
        windStrength = 0;
        windHeading = 0;
        slopeStrength = 0;
        slopeDirection = 0;
        windArrowFrame = 0;
        driftX = 0;
        driftY = 0;
        driftOffsetX = 0;
        driftOffsetY = 0;
        driftGrowSteps = 0;
        driftShrinkSteps = 0;
        aimCursorPulse = 0;
        stepsLeft = 0;
        lastImpulseStep = 0;
        holeDistanceYards = 0;
        shotDistance = 0;
        holePixelDistance = 0;
        holeDistanceFeet = 0;
        clubDistance = 0;
        viewScale = 1;
        greenViewScale = 8;
        zoomThreshold = 3;
        ballsVisible = false;
        clubIndex = 0;
        holeDeltaX = 0;
        holeDeltaY = 0;
        powerPercent = 0;
        aimedPowerPercent = 0;
        aimLength = 0;
        plannedShotLength = 0;
        shotHeading = 0;
        aimCursorVisible = false;
        puttAnimStep = -1;
        showSwing = false;
        ballInMotion = false;
        helpTextOffset = 0;
        gridRowStride = 52;
        greenBounds = new int[80];
        obstacleCounts = new short[4];
        putterImages = new Image[8];
        putterX = 0;
        putterY = 0;
        putterFrame = 0;
        holeData = new byte[700];
        saveData = new byte[150];
        languageIndex = -1;
        languageChosen = false;
        saveRecordBuffer = new byte[150];
        saveFailed = false;
        stopRequested = false;
        byte[] spareTone = {2, 74, 58, 64, 4, 0, 19, 28, -125, 16, 73, 24, 24, -127, 88, 40, -117, 64, 0};
        jingleTune = new byte[]{2, 74, 58, 64, 4, 0, 11, 28, -125, 16, 73, 22, -128, 0};
        byte[] spareBeep = {2, 74, 58, 64, 4, 0, 5, 28, 81, -96, 0};
        underParTune = new byte[]{2, 74, 58, 64, 4, 0, -109, 28, -125, -120, 73, 122, -96, -59, 82, 94, -88, 49, 67, -115, 73,
                -74, 32, -30, 18, 94, -120, 49, 68, -108, -95, 72, -112, -94, 12, 84, -59, 82, 110, 40, 56, -124, -109,
                73, 10, 32, -61, 18, 109, -124, 32, 94, 4, 32, -125, 17, 33, 68, -105, -86, 12, 81, 37, 40, 82, 40, 49,
                83, 21, 73, -74, 32, -30, 8, 81, 37, -22, -125, 20, 33, 68, -108, -95, 72, -96, -61, 18, 109, -120, 56,
                -128, 0};
        sounds = new Sound[5];
        lines = new String[12];
        aimTurnLimit = 180;
        aimTurnOffset = 3;
        lastAimAction = 0;
        stepDivisor = 0;
        shotLength = 0;
        posYB = -9;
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
                languageIndex = -1;
            } else if (locale.indexOf("en") >= 0) {
                languageIndex = 0;
            } else if (locale.indexOf("fr") >= 0) {
                languageIndex = 1;
            } else if (locale.indexOf("it") >= 0) {
                languageIndex = 2;
            } else if (locale.indexOf("de") >= 0) {
                languageIndex = 3;
            } else if (locale.indexOf("es") >= 0) {
                languageIndex = 4;
            }
        }
        screenStep = 0;
        playPhase = 0;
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
        if (!loopAsleep) {
            appPaused = false;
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
        secondPlayerHuman = 0;
        computerTurn = 0;
        selectedGolfers[0] = selectedGolfers[1] = 0;
        messageTimer = 0;
        lastAimAction = 0;
        // A appPaused flag set by markPaused before this call is consumed here and leaves
        // sleeping unchanged. Otherwise the loop leaves the sleeping state.
        if (appPaused) {
            appPaused = false;
        } else {
            loopAsleep = false;
        }
        saveData[0] = 0;
        loadSaveData(1);
        // No stored settings yet: write the defaults
        if (saveData[0] == 0) {
            for (int i = 0; i < 150; i++) {
                saveData[i] = 0;
            }
            saveData[140] = 1;
            soundOn = 1;
            saveData[143] = 1;
            vibrationOn = 1;
            saveData[142] = (byte) languageIndex;
            saveData[141] = 18;
            holeCount = 18;
            saveSettings();
        }
        helpTextOffset = 0;
        canvasWidth = 176;
        canvasHeight = 208;
        drawOffsetX = (canvasWidth - 176) / 2;
        drawOffsetY = (canvasHeight - 208) / 2;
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
        // Ball sprites are 2x2 to 5x5, created with ARGB 0 so unpainted pixels stay transparent.
        // For i = 2 the 4x4 sprite has rows 0 and 3 filled only at x 1..2, and rows 1..2 filled
        // fully.
        for (int i = 0; i < 4; i++) {
            ballSprites[i] = DirectUtils.createImage(2 + i, 2 + i, 0);
            ballSpriteGraphics[i] = ballSprites[i].getGraphics();
            ballSpriteGraphics[i].setColor(16777215);
            if (i == 0) {
                ballSpriteGraphics[i].fillRect(0, 0, 2 + i, 2 + i);
            } else {
                // Rounded square: corners left transparent
                ballSpriteGraphics[i].fillRect(1, 0, i, 1);
                ballSpriteGraphics[i].fillRect(0, 1, 2 + i, i);
                ballSpriteGraphics[i].fillRect(1, 2 + i, i, 1);
            }
        }
        releaseAllCommands();
        screenId = 0;
        screenStep = 0;
        playPhase = 0;
        // Clear both command state arrays after releaseAllCommands so that no press survives
        // initialization.
        for (int i = 0; i < 11; i++) {
            commandShown[i] = false;
            commandFired[i] = false;
        }
        fullRepaintPending = true;
        courseReady = true;
    }

    /**
     * Four segment lists of 40 entries each, and new bar limits for the following hole.
     */
    private void resetArrays() {
        messageTimer = 0;
        penaltyType = 0;
        obstacleColumns = new short[4][];
        obstacleRows = new short[4][];
        for (int i = 0; i < 4; i++) {
            obstacleColumns[i] = new short[40];
            obstacleRows[i] = new short[40];
        }
        scorecardCells = new int[324];
        fullPowerSpan = 78;
        impactX = 102;
        powerLimitX = 18;
        accuracyLimitX = 110;
    }

    /**
     * Silent when sound is off, the setting is 0, or that slot holds no Sound. play(1) plays the
     * sound once.
     */
    private void playSound(int index) {
        if (soundAvailable && soundOn != 0 && sounds[index] != null) {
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
                if (--menuIndex < 0) {
                    menuIndex = languageCodes.length - 1;
                    return;
                }
            } else if (action == 6) {
                if (++menuIndex >= languageCodes.length) {
                    menuIndex = 0;
                    return;
                }
            } else if (keyCode == -6 || action == 8) {
                languageIndex = (short) menuIndex;
                menuIndex = 0;
                languageChosen = true;
            }
            return;
        }
        if (inputBlocked) {
            return;
        }
        // -6 and -7 are the Nokia FullCanvas left and right soft keys. They go to whichever
        // commands are current and never reach handleKey.
        if (keyCode == -6) {
            commandAction(leftCommand, this);
            return;
        }
        if (keyCode == -7) {
            commandAction(rightCommand, this);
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
    public final void markPaused() {
        if (!loopAsleep) {
            appPaused = true;
        }
    }

    /**
     * Clears pending presses so that none carry over while the canvas is hidden. Screen 6 goes
     * back to the menu unless playPhase is 5.
     */
    public final void hideNotify() {
        resetAnimators();
        if (screenId == 6 && playPhase != 5) {
            resetToMenu();
        }
    }

    /**
     * Forces a full repaint and wakes the loop in case it is blocked in sleepFor.
     */
    public final void showNotify() {
        fullRepaintPending = true;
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
                    if (languageChosen) {
                        selectStringTables(languageIndex);
                        screenId = 3;
                        screenStep = 0;
                        saveSettings();
                        languageChosen = false;
                    }
                    // While sleeping, the loop paints once and then blocks until a notifyAll on
                    // lockObject from initialize, wakeUp, showNotify or requestStop. frameCount
                    // still counts these passes but tickCount does not, so tickCount counts only
                    // game updates.
                    if (loopAsleep) {
                        fullRepaintPending = true;
                        repaint();
                        serviceRepaints();
                        sleepFor(Integer.MAX_VALUE);
                        frameCount++;
                        continue;
                    }
                    startTime = System.currentTimeMillis();
                    updateFrame();
                    repaint();
                    serviceRepaints();
                    // Frame pacing: sleep for whatever is left of frameDelay after the update and
                    // paint. With frameDelay 60 and a 45 ms frame this waits 15 ms; a frame longer
                    // than 60 ms gives a timeout of zero or less, so sleepFor returns at once and
                    // the next frame starts without a pause.
                    sleepFor((int) (frameDelay - (System.currentTimeMillis() - startTime)));
                    frameCount++;
                    tickCount++;
                }
            } catch (Throwable t) {
                System.out.println("run " + t.toString());
            }
        }
    }

    /**
     * Screen 0 paints nothing. The game always draws in a fixed 176x208 area. greenOffsetX and greenOffsetY
     * centre it on the screen, and both are 0 at the size initialize sets.
     */
    public final void paint(Graphics g) {
        if (screenId == 0) {
            return;
        }
        Graphics cg;
        if (backBuffer == null) {
            cg = g;
            g.translate(drawOffsetX, drawOffsetY);
            cg.setClip(0, 0, 176, 208);
        } else {
            cg = backGraphics;
        }
        cg.setClip(0, 0, 176, 208);
        paintScreen(cg);
        if (backBuffer == null) {
            // Undo the translate so the caller's Graphics has its original origin again.
            cg.translate(-drawOffsetX, -drawOffsetY);
        } else {
            // Anchor 20 is TOP | LEFT.
            g.drawImage(backBuffer, drawOffsetX, drawOffsetY, 20);
        }
        if (fullRepaintPending) {
            if (backBuffer == null) {
                g.setClip(0, 0, canvasWidth, canvasHeight);
            }
            fullRepaintPending = false;
        }
    }

    private void drawText(Graphics cg, String str, int x, int y, int color) {
        cg.setColor(color);
        cg.setFont(font);
        cg.drawString(str, x, y, Graphics.LEFT | Graphics.TOP);
    }

    private void setupHole(int v) {
        loadHole(v);
        buildGrid(0);
    }

    private void drawCourseStrips(Graphics cg) {
        int xo = 0;
        int yo = 0;
        int w = 0;
        int h = 0;
        int f = 0;
        courseReady = false;
        int row = this.topRowImage;
        int y = 0;
        // When renderedTop is not a multiple of 4, every row is drawn 2 pixels higher, which gives
        // a half-row scroll step.
        if ((renderedTop & 3) != 0) {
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
        courseReady = true;
    }

    private void releaseAllCommands() {
        for (int i = 0; i < 11; i++) {
            commandShown[i] = true;
            releaseCommand(i);
        }
        leftCommandIndex = -1;
        rightCommandIndex = -1;
    }

	/**
	 * Each command sets the same command index that commandForIndex maps back to it; both mappings
	 * must change together.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == viewCommand) {
			this.commandFired[COMMAND_VIEW] = true;
		} else if (command == goBackCommand) {
			this.commandFired[COMMAND_BACK] = true;
		} else if (command == selectCommand) {
			this.commandFired[COMMAND_SELECT] = true;
		} else if (command == yesCommand) {
			this.commandFired[COMMAND_YES] = true;
		} else if (command == noCommand) {
			this.commandFired[COMMAND_NO] = true;
		} else if (command == openMenuCommand) {
			this.commandFired[COMMAND_MENU] = true;
		} else if (command == nextCommand) {
			this.commandFired[COMMAND_NEXT] = true;
		} else if (command == player1Command) {
			this.commandFired[COMMAND_PLAYER1] = true;
		} else if (command == player2Command) {
			this.commandFired[COMMAND_PLAYER2] = true;
		} else if (command == okCommand) {
			this.commandFired[COMMAND_OK] = true;
		} else if (command == quitCommand) {
			this.commandFired[COMMAND_EXIT] = true;
		}
	}

	private Command commandForIndex(int commandIndex) {
		Command command = this.quitCommand;
		switch (commandIndex) {
		case COMMAND_YES:
			command = this.yesCommand;
			break;
		case COMMAND_NO:
			command = this.noCommand;
			break;
		case COMMAND_SELECT:
			command = this.selectCommand;
			break;
		case COMMAND_BACK:
			command = this.goBackCommand;
			break;
		case COMMAND_EXIT:
			command = this.quitCommand;
			break;
		case COMMAND_MENU:
			command = this.openMenuCommand;
			break;
		case COMMAND_VIEW:
			command = this.viewCommand;
			break;
		case COMMAND_NEXT:
			command = this.nextCommand;
			break;
		case COMMAND_OK:
			command = this.okCommand;
			break;
		case COMMAND_PLAYER1:
			command = this.player1Command;
			break;
		case COMMAND_PLAYER2:
			command = this.player2Command;
			break;
		}
		return command;
	}

	private void releaseCommand(int commandIndex) {
		if (commandIndex < 0) {
			return;
		}
		this.commandFired[commandIndex] = false;
		this.commandShown[commandIndex] = false;
		Command command = commandForIndex(commandIndex);
		// Only the slot that holds this command is cleared; the other held command stays.
		if (this.leftCommand == command) {
			this.leftCommand = null;
			this.leftCommandIndex = -1;
		} else if (this.rightCommand == command) {
			this.rightCommand = null;
			this.rightCommandIndex = -1;
		}
	}

	/**
	 * Index must lie in 0..COMMAND_PLAYER2; negative values are ignored. OK-type commands are tracked
	 * apart from all others, so one of each can be held at once.
	 */
	private void pressCommand(int commandIndex) {
		if (commandIndex < 0) {
			return;
		}
		Command command;
		if ((command = commandForIndex(commandIndex)) == null) {
			return;
		}
		// The one-shot flag is cleared so a command on show is not also read as a fresh press.
		this.commandFired[commandIndex] = false;
		this.commandShown[commandIndex] = true;
		if (command.getCommandType() == Command.OK) {
			this.rightCommand = command;
			this.rightCommandIndex = commandIndex;
		} else {
			this.leftCommand = command;
			this.leftCommandIndex = commandIndex;
		}
	}

	private String resourcePath(String resourceName, short resourceType) {
		StringBuffer path = new StringBuffer("A");
		path.setLength(0);
		path.append("/art/").append(resourceName);
		// Any other type gets no extension.
		switch (resourceType) {
		case RESOURCE_PNG:
			path.append(".png");
			break;
		case RESOURCE_HOLE_DATA:
			// Each course spans 18 holes and holeIndex is zero-based, so course 1, hole index 0
			// gives the number 19.
			path.append(String.valueOf(this.courseIndex * 18 + (this.holeIndex + 1)));
			path.append(".bin");
			break;
		case RESOURCE_ALPHA_MASK:
			path.append(".png");
			break;
		case RESOURCE_PIXEL_DATA:
			path.append(".bin");
			break;
		case RESOURCE_COURSE:
			path.append(String.valueOf(this.courseIndex)).append(".bin");
			break;
		case RESOURCE_TEXT:
			path.append(".txt");
			break;
		}
		return path.toString();
	}

	private void fillOrFrameRect(Graphics graphics, int color, int fillMode, int x, int y, int width, int height) {
		graphics.setColor(color);
		// Only mode 1 fills; any other value draws an outline.
		if (fillMode == 1) {
			graphics.fillRect(x, y, width, height);
		} else {
			graphics.drawRect(x, y, width, height);
		}
	}

	/**
	 * menuTitle must hold a null entry after the last title, or the scans run off the array. The
	 * layout is fixed to a 208-pixel-high area and a 96-pixel-wide box.
	 */
	private void drawMessageBox(Graphics graphics, String[] menuTitle, int selectedIndex) {
		int itemHeight = this.font.getHeight();
		int commandCount = 0;
		int contentHeight = 0;
		// the title list is terminated by a null entry
		for (int titleIndex = 0; menuTitle[titleIndex] != null; titleIndex++) {
			commandCount++;
		}
		contentHeight = itemHeight + 3;
		// One extra row is added beyond the titles, with at least two rows in all. With font
		// height 12 and two titles, contentHeight is 15, there are 3 rows, and top = (208 - 45) /
		// 2 + 10 = 91.
		if (++commandCount < 2) {
			commandCount = 2;
		}
		int top = (208 - contentHeight * commandCount) / 2 + 10;
		fillOrFrameRect(graphics, COMMAND_STROKE_COLOR, 1, 42, top - 9 + 1, 96 - 1,
				commandCount * contentHeight + 15 - 1);
		graphics.setColor(COMMAND_TEXT_COLOR);
		for (int i = 0; menuTitle[i] != null; i++) {
			// 0x11 is HCENTER | TOP, so each title is centred on x = 88.
			graphics.drawString(menuTitle[i], 88, top + (i + 1) * contentHeight, 0x11);
		}
		fillOrFrameRect(graphics, COMMAND_FILL_COLOR, 1, 43, top - 7, 96 - 3, 14);
		// 0x18 is TOP | RIGHT, so the arrow image's right edge sits at x = 128.
		graphics.drawImage(this.arrowImage, 128, top - 7, 0x18);
	}

	/**
	 * Draws one of eight arrows (arrowIndex 0 to 7) moved step times along its step direction; any
	 * higher index runs past arrowData. For arrowIndex 1, step 2 and origin (0,0), the shaft runs
	 * from (10,6) to (14,2).
	 */
	public final void drawArrow(int arrowIndex, int step, Graphics arrowGraphics, int originX, int originY) {
		// six values per arrow: base x/y, tip offset x/y, step direction x/y
		int[] arrowData = new int[] { 8, 10, 0, 4, 0, -4, 2, 14, 4, -4, 4, -4, 2, 8, 4, 0, 4, 0, 2, 2, 4, 4, 4, 4, 8, 2,
				0, 4, 0, 4, 10, 6, 4, -4, -4, 4, 10, 8, 4, 0, -4, 0, 10, 10, 4, 4, -4, -4 };
		int[] points = new int[8];
		int wingEndY = 0;
		int wingEndX = 0;
		int wingStartY = 0;
		int wingStartX = 0;
		int dataOffset = arrowIndex * 6;
		int baseX = arrowData[dataOffset++];
		int baseY = arrowData[dataOffset++];
		int tipX = arrowData[dataOffset++];
		int tipY = arrowData[dataOffset++];
		int endX = arrowData[dataOffset++];
		int endY = arrowData[dataOffset];
		int flightStartX = baseX + originX;
		int flightStartY = baseY + originY;
		int midX = flightStartX + step * endX;
		int midY = flightStartY + step * endY;
		int finalX = midX + tipX;
		int finalY = midY + tipY;
		switch (arrowIndex) {
		case 0:
			wingStartX = midX - 1;
			wingEndX = midX + 1;
			wingStartY = wingEndY = midY + 1;
			break;
		case 1:
		case 3:
			wingStartX = finalX - 1;
			wingStartY = finalY;
			wingEndX = finalX;
			wingEndY = finalY - 1;
			break;
		case 2:
			wingStartY = midY - 1;
			wingEndY = midY + 1;
			wingStartX = wingEndX = finalX - 1;
			break;
		case 4:
			wingStartX = midX - 1;
			wingEndX = midX + 1;
			wingStartY = wingEndY = finalY - 1;
			break;
		case 5:
		case 7:
			wingStartX = midX + 1;
			wingStartY = midY;
			wingEndX = midX;
			wingEndY = midY + 1;
			break;
		case 6:
			wingStartY = midY - 1;
			wingEndY = midY + 1;
			wingStartX = wingEndX = midX + 1;
			break;
		}
		points[0] = midX;
		points[1] = midY;
		points[2] = finalX;
		points[3] = finalY;
		points[4] = wingStartX;
		points[5] = wingStartY;
		points[6] = wingEndX;
		points[7] = wingEndY;
		arrowGraphics.drawLine(points[0], points[1], points[2], points[3]);
		// Arrows 2 and 6 have a horizontal shaft, so they are thickened one pixel downward; all
		// others are thickened one pixel to the right.
		if (arrowIndex != 2 && arrowIndex != 6) {
			arrowGraphics.drawLine(points[0] + 1, points[1], points[2] + 1, points[3]);
			if (arrowIndex == 5) {
				arrowGraphics.drawLine(points[4] + 1, points[5], points[6], points[7] - 2);
				return;
			}
			if (arrowIndex == 7) {
				arrowGraphics.drawLine(points[4], points[5], points[6], points[7] + 1);
				return;
			}
			if (arrowIndex == 1) {
				arrowGraphics.drawLine(points[4], points[5], points[6] + 1, points[7] + 2);
				return;
			}
			arrowGraphics.drawLine(points[4], points[5], points[6] + 1, points[7]);
		} else {
			arrowGraphics.drawLine(points[0], points[1] + 1, points[2], points[3] + 1);
			arrowGraphics.drawLine(points[4], points[5], points[6], points[7] + 1);
		}
	}

    public final void paintScreen(Graphics gGraphics) {
        gGraphics.setFont(font);
        gGraphics.setClip(0, 0, 176, 208);

        // timed message overlay
        if (messageTimer == 1) {
            drawBackground(gGraphics);
            StringBuffer sb = new StringBuffer("A");
            sb.setLength(0);
            sb.append(infoStrings[0]);
            lines[0] = sb.toString();
            lines[1] = null;
            drawMessageBox(gGraphics, lines, 1);
        }
        if (messageTimer > 0) {
            messageTimer++;
            if (messageTimer > 50) messageTimer = 0;
            return;
        }

        switch (screenId) {
            case 2:
                if (loadingImage != null) {
                    fillOrFrameRect(gGraphics, 0xffffff, 1, 0, 0, 176, 208);
                    gGraphics.drawImage(loadingImage, 88, 104, 3);
                    // progress bar
                    fillOrFrameRect(gGraphics, 0, 1, 53, 188, 70, 5);
                    // The bar width scales loadProgress from 0..100 to 0..70 px. Example: 50 gives
                    // 35 px.
                    fillOrFrameRect(gGraphics, 0xff0000, 1, 53, 188, loadProgress * 70 / 100, 5);
                }
                break;

            case 3:
            case 5:
            case 8: {
                fillOrFrameRect(gGraphics, 0x84d540, 1, 0, 0, 176, 208);
                if (backdrop != null) {
                    gGraphics.drawImage(backdrop, 0, 0, 20);
                }
                // The list shows visibleRows rows out of menuItemCounts[currentMenu] entries and wraps
                // in both directions. It starts rowsAboveSelection above the selection. Example:
                // currentMenu 0 has 8 entries, so maxFrame is 7. With menuIndex 1 and rowsAboveSelection
                // 2, sel starts at -1 and wraps to 7, so the rows read 7, 0, 1, ...
                int maxFrame = menuItemCounts[currentMenu] - 1;
                int top = (208 - visibleRows * fontHeight) / 2 + 20;
                int ry = top - fontHeight;
                int height2 = visibleRows * fontHeight;
                int sel = menuIndex - rowsAboveSelection;
                if (sel < 0) sel += maxFrame + 1;
                int menuRowY = top + menuScrollOffset;
                for (int li = 0; li < visibleRows; li++) {
                    gGraphics.setColor(0xffffff);
                    if (sel > maxFrame) sel = 0;
                    // Clipping to the list band trims rows that menuScrollOffset has moved
                    // past the top or bottom.
                    gGraphics.setClip(0, ry, 176, height2);
                    // The highlight is only used once scrolling has settled, that is, when
                    // menuScrollOffset is 0.
                    if ((sel == menuIndex) && (menuScrollOffset == 0)) {
                        gGraphics.drawImage(barHighlight, 10, menuRowY, 36);
                        // The bar image is drawn twice: anchored left at x 10, and anchored right
                        // at x 166 with a clip to the right half. The two copies form one bar that
                        // is wider than the image.
                        gGraphics.setClip(88, ry, 88, height2);
                        gGraphics.drawImage(barHighlight, 166, menuRowY, 40);
                        gGraphics.setClip(0, 0, 176, 208);
                        gGraphics.setClip(0, ry, 176, height2);
                        gGraphics.setColor(0xffff00);
                    } else {
                        gGraphics.drawImage(barImage, 10, menuRowY, 36);
                        gGraphics.setClip(88, ry, 88, height2);
                        gGraphics.drawImage(barImage, 166, menuRowY, 40);
                        gGraphics.setClip(0, 0, 176, 208);
                        gGraphics.setClip(0, ry, 176, height2);
                    }
                    int m = sel + menuFirstItems[currentMenu];
                    StringBuffer sb = new StringBuffer(menuLabels[m]);
                    // Entries 14 and 21 carry an on/off suffix. soundOn is normalised to 0 or 1
                    // here, and the entry is greyed when soundAvailable is false.
                    if ((m == 14) || (m == 21)) {
                        if (soundOn > 0) {
                            sb.append(infoStrings[1]);
                            soundOn = 1;
                        } else {
                            sb.append(infoStrings[2]);
                            soundOn = 0;
                        }
                        if (!soundAvailable) gGraphics.setColor(0xc0c0c0);
                    }
                    if (m == 15) {
                        sb.append(" " + languageNames[languageIndex]);
                    } else if (m == 3) {
                        // Entry 3 is greyed while hasSavedGame is 0.
                        if (hasSavedGame == 0) gGraphics.setColor(0xc0c0c0);
                    }
                    // Anchor 65 is HCENTER | BASELINE, so each label is centred on x 88.
                    gGraphics.drawString(sb.toString(), 88,
                            menuRowY - 3, 65);
                    gGraphics.setColor(0xffffff);
                    menuRowY += fontHeight;
                    sel++;
                }
                gGraphics.setColor(0xffffff);
                gGraphics.setClip(0, 0, 176, 208);
                break;
            }

            case 4: {
                drawBackground(gGraphics);
                // panel frame
                fillOrFrameRect(gGraphics, 0x8a8a8a, 1, 0, 12, 176, 182);
                fillOrFrameRect(gGraphics, 0x32432b, 1, 1, 14, 174, 178);
                gGraphics.setColor(0xffffff);
                gGraphics.drawString(golferStrings[selectedGolfers[activePlayer]], 88,
                        34, 65);
                if (animImage != null) {
                    gGraphics.drawImage(leftImage, 132, 50, 17);
                    gGraphics.setClip(127, 52, 20, 37);
                    gGraphics.drawImage(animImage, 127, 52, 17);
                    gGraphics.setClip(0, 0, 176, 208);
                }
                for (int i = 0; i < 4; i++) {
                    gGraphics.setColor(0xffffff);
                    gGraphics.drawString(golferStrings[i + 4], 12, 50 + 28 * i, 36);
                    gGraphics.fillRect(12, 50 + 28 * i + 2, 44, 6);
                    // Each entry has four stat bytes. A stat of 4 fills 40 px of the 44-px track.
                    fillOrFrameRect(gGraphics, 0xff0000, 1, 14, 50 + 28 * i + 3, 10 * golferStats[selectedGolfers[activePlayer] * 4 + i], 4);
                }
                gGraphics.setColor(0xffff00);
                int step = 0;
                // The step goes 0,1,2,3,2,1,0, which draws two 7-row triangles pointing outward at
                // x 20 and x 156.
                for (int i = 0; i < 7; i++) {
                    gGraphics.drawLine(20 - step, 21 + i, 20, 21 + i);
                    gGraphics.drawLine(156, 21 + i, 156 + step, 21 + i);
                    if (i < 3) step++;
                    else step--;
                }
                // The soft labels are limited to the bottom 23-px strip.
                gGraphics.setClip(0, 185, 176, 23);
                gGraphics.setColor(0xffffff);
                paintLabels(gGraphics, true, true);
                break;
            }

            case 6:
                if (!courseReady) {
                    break;
                }
                if (playPhase == 5) {
                    if (screenStep == 2) {
                        // win/lose screen
                        if (scorecardRedraw == 0) break;
                        scorecardRedraw = 0;
                        drawBackground(gGraphics);
                        int score = firstStrokeTotal - firstParTotal;
                        StringBuffer sb = new StringBuffer("A");
                        gGraphics.setColor(0xffffff);
                        gGraphics.drawString(infoStrings[3], 88, 9, 17);
                        int idx = 0;
                        sb.setLength(0);
                        sb.append(infoStrings[4]);
                        lines[idx++] = sb.toString();
                        if (matchPlayMode == 1) {
                            sb.setLength(0);
                            int winner = 0;
                            // A higher holesWon entry wins, and its margin is shown with a
                            // "+". Example: 12 against 9 gives "+3". On a tie the margin line is
                            // left out.
                            if (holesWon[0] > holesWon[1]) {
                                sb.append(golferStrings[selectedGolfers[0]]);
                            } else if (holesWon[1] > holesWon[0]) {
                                sb.append(golferStrings[selectedGolfers[1]]);
                                winner = 1;
                            } else {
                                sb.append(infoStrings[5]);
                                winner = 2;
                            }
                            lines[idx++] = sb.toString();
                            sb.setLength(0);
                            if (winner != 2) {
                                sb.append("+");
                                if (winner == 0)
                                    sb.append(String.valueOf(holesWon[0] - holesWon[1]));
                                else
                                    sb.append(String.valueOf(holesWon[1] - holesWon[0]));
                                lines[idx++] = sb.toString();
                            }
                            lines[idx] = null;
                        } else if (playerCount > 1) {
                            int w_idx = 0;
                            int l_idx = 1;
                            int firstScore = score;
                            int secondScore = secondStrokeTotal - secondParTotal;
                            // The second player is listed first only when secondStrokeTotal is below
                            // firstStrokeTotal. On a tie, player 0 comes first.
                            if (secondStrokeTotal < firstStrokeTotal) {
                                w_idx = 1;
                                l_idx = 0;
                                firstScore = secondStrokeTotal - secondParTotal;
                                secondScore = score;
                            }
                            // This branch writes from index 0, so it replaces the heading line set
                            // above. lines must hold at least five entries, including the closing
                            // null.
                            sb.setLength(0);
                            sb.append(golferStrings[selectedGolfers[w_idx]]);
                            lines[0] = sb.toString();
                            sb.setLength(0);
                            sb.append(infoStrings[6]);
                            sb.append(":  ");
                            // A zero score shows infoStrings[7] instead of a number. A positive
                            // score gets a "+". Example: 3 shows "+3" and -2 shows "-2".
                            if (firstScore == 0) sb.append(infoStrings[7]);
                            else {
                                if (firstScore > 0) sb.append("+");
                                sb.append(String.valueOf(firstScore));
                            }
                            lines[1] = sb.toString();
                            sb.setLength(0);
                            sb.append(golferStrings[selectedGolfers[l_idx]]);
                            lines[2] = sb.toString();
                            sb.setLength(0);
                            sb.append(infoStrings[6]);
                            sb.append(":  ");
                            if (secondScore == 0) sb.append(infoStrings[7]);
                            else {
                                if (secondScore > 0) sb.append("+");
                                sb.append(String.valueOf(secondScore));
                            }
                            lines[3] = sb.toString();
                            lines[4] = null;
                        } else {
                            sb.setLength(0);
                            if (score == 0) sb.append(infoStrings[7]);
                            else {
                                if (score > 0) sb.append("+");
                                sb.append(String.valueOf(score));
                            }
                            lines[idx++] = sb.toString();
                            sb.setLength(0);
                            sb.append(infoStrings[8]);
                            sb.append(":  ");
                            sb.append(String.valueOf(firstParTotal));
                            lines[idx++] = sb.toString();
                            sb.setLength(0);
                            sb.append(infoStrings[6]);
                            sb.append(":  ");
                            sb.append(String.valueOf(firstStrokeTotal));
                            lines[idx++] = sb.toString();
                            lines[idx] = null;
                        }
                        drawMessageBox(gGraphics, lines, 1);
                        return;
                    }
                    // stats screen
                    int rowH = font.getHeight() + 4;
                    gGraphics.setColor(0);
                    int textColor = 0xffffff;
                    StringBuffer sb = new StringBuffer("A");
                    if (scorecardRedraw == 0) break;
                    if (screenStep != 1) break;
                    scorecardRedraw = 0;
                    drawBackground(gGraphics);
                    fillOrFrameRect(gGraphics, 0xd9dde2, 1, 30, 30, 116, 5 * rowH + 4);
                    fillOrFrameRect(gGraphics, 0, 1, 32, 32, 112, 5 * rowH);
                    gGraphics.setColor(0xffffff);
                    for (int i = 0; i < 4; i++)
                        gGraphics.drawLine(32, 32 + rowH + i * rowH, 144, 32 + rowH + i * rowH);

                    for (int i = 0; i < 3; i++)
                        gGraphics.drawLine(74 + i * 26, 32, 74 + i * 26, 32 + 4 * rowH - 1);

                    if (scorecardColumn != 0) {
                        // The clip at x 28 with the image at x 12 shows the arrow at image offset
                        // 16. The clip at x 142 with the image at x 118 shows offset 24.
                        gGraphics.setClip(28, 14, 5, 9);
                        gGraphics.drawImage(arrowSide, 12, 14, 20);
                        gGraphics.setClip(0, 0, 176, 208);
                    }
                    // The arrows appear only when there are more columns to that side. The view
                    // shows 3 columns, so the last scorecardColumn is holeCount - 3.
                    if (scorecardColumn != holeCount - 3) {
                        gGraphics.setClip(142, 14, 5, 9);
                        gGraphics.drawImage(arrowSide, 118, 14, 20);
                        gGraphics.setClip(0, 0, 176, 208);
                    }

                    if (matchPlayMode == 1) {
                        // score detail mode
                        drawText(gGraphics, infoStrings[9], 34, 34, textColor);
                        int rowY = 34 + rowH;
                        drawText(gGraphics, infoStrings[10], 34, rowY, textColor);
                        drawText(gGraphics, infoStrings[11], 34, rowY + rowH, textColor);
                        // Detail mode always reads from the first 72-entry block, whatever
                        // scorecardPlayer is.
                        int idx = 4 * scorecardColumn;
                        int colX = 83;
                        // Only three columns are visible from scorecardColumn, and there are never more
                        // than 18.
                        for (int i = scorecardColumn; i < scorecardColumn + 3 && i < 18; i++) {
                            sb.setLength(0);
                            sb.append(String.valueOf(scorecardCells[idx]));
                            int textX = colX - font.stringWidth(sb.toString()) / 2;
                            drawText(gGraphics, sb.toString(), textX, 34, textColor);
                            int cellY = 34 + rowH;
                            sb.setLength(0);
                            // When both values match, one value goes in both rows. That value is
                            // shown only when the fourth slot is 500; otherwise "E" is shown.
                            if (scorecardCells[idx + 1] == scorecardCells[idx + 2]) {
                                if (scorecardCells[idx + 3] == 500)
                                    sb.append(String.valueOf(scorecardCells[idx + 1]));
                                else
                                    sb.append("E");
                                textX = colX - font.stringWidth(sb.toString()) / 2;
                                drawText(gGraphics, sb.toString(), textX, cellY, textColor);
                                drawText(gGraphics, sb.toString(), textX, cellY + rowH, textColor);
                            } else {
                                if (scorecardCells[idx + 1] > 0)
                                    sb.append("+");
                                sb.append(String.valueOf(scorecardCells[idx + 1]));
                                textX = colX - font.stringWidth(sb.toString()) / 2;
                                drawText(gGraphics, sb.toString(), textX, cellY, textColor);
                                int nextY = cellY + rowH;
                                sb.setLength(0);
                                if (scorecardCells[idx + 2] > 0)
                                    sb.append("+");
                                sb.append(String.valueOf(scorecardCells[idx + 2]));
                                textX = colX - font.stringWidth(sb.toString()) / 2;
                                drawText(gGraphics, sb.toString(), textX, nextY, textColor);
                            }
                            idx += 4;
                            colX += 26;
                        }
                    } else {
                        // normal score table
                        drawText(gGraphics, infoStrings[9], 34, 34, textColor);
                        int rowY = 34 + rowH;
                        drawText(gGraphics, infoStrings[8], 34, rowY, textColor);
                        rowY += rowH;
                        drawText(gGraphics, infoStrings[12], 34, rowY, textColor);
                        rowY += rowH;
                        drawText(gGraphics, infoStrings[6], 34, rowY, textColor);
                        rowY += rowH;
                        if (playerCount >= 1)
                            gGraphics.drawString(golferStrings[selectedGolfers[scorecardPlayer]], 88, rowY, 17);
                        // scorecardCells stores 4 ints per column and 18 columns per player, so the
                        // second player's block starts at 18 * 4 = 72.
                        int idx = 4 * scorecardColumn;
                        if (scorecardPlayer > 0)
                            idx += 72;
                        int colX = 83;
                        for (int i = scorecardColumn; i < scorecardColumn + 3 && i < 18; i++) {
                            int cellY = 34;
                            for (int k = 0; k < 3; k++) {
                                sb.setLength(0);
                                sb.append(String.valueOf(scorecardCells[idx++]));
                                int textX = colX - font.stringWidth(sb.toString()) / 2;
                                drawText(gGraphics, sb.toString(), textX, cellY, textColor);
                                cellY += rowH;
                            }
                            sb.setLength(0);
                            int value = scorecardCells[idx++];
                            // A fourth value of 500 leaves the cell blank and 0 shows "E".
                            // Positive values get a leading "+" and negative values keep their own
                            // "-".
                            if (value != 500) {
                                if (value == 0) sb.append("E");
                                else if (value > 0) sb.append("+");
                                if (value != 0) sb.append(String.valueOf(value));
                                int textX = colX - font.stringWidth(sb.toString()) / 2;
                                drawText(gGraphics, sb.toString(), textX, cellY, textColor);
                            }
                            colX += 26;
                        }
                    }
                    gGraphics.setClip(0, 185, 176, 23);
                    if (scorecardOrigin == 8) leftCommandIndex = 8;
                    gGraphics.setColor(0xffffff);
                    paintLabels(gGraphics, false, true);
                    break;
                }
                // While scrollBusy is positive, the game screen returns without painting anything,
                // including the labels.
                if (scrollBusy > 0) return;
                if (playPhase != 3 || screenStep < 2) {
                    drawCourseStrips(gGraphics);
                    // The play field is offset 24 px to the right. Every translate here is paired
                    // with an undo.
                    gGraphics.translate(24, 0);
                    if (puttAnimStep >= 0) drawPutter(gGraphics);
                    if (ballsVisible) {
                        // Shadows are drawn before the balls so the sprites cover them. Shadows
                        // only appear while viewScale is below zoomThreshold.
                        if (viewScale < zoomThreshold) {
                            for (int player = 0; player < playerCount; player++) {
                                // The other player's shadow is hidden for lies 6 and 7. Its
                                // sprite is hidden only for type 6.
                                if ((player == (1 - activePlayer) && (ballLie[1 - activePlayer] == 7 || ballLie[1 - activePlayer] == 6)))
                                    continue;
                                // Each pair of ballHeightBand values shares one shadow. Vertical
                                // positions are shifted by viewTop, the scroll offset.
                                gGraphics.drawImage(shadowSprites[ballHeightBand[player] / 2], shadowX[player], shadowY[player] - this.viewTop, 3);
                            }
                        }
                        for (int player = 0; player < playerCount; player++) {
                            if ((player == (1 - activePlayer) && (ballLie[1 - activePlayer] == 6)))
                                continue;
                            gGraphics.drawImage(ballSprites[ballHeightBand[player]], ballPosX[player], ballPosY[player] - this.viewTop, 3);
                        }
                    }
                    gGraphics.translate(-24, 0);
                }
                if (aimCursorVisible && phaseCounter != 0) {
                    gGraphics.translate(24, 0);
                    int x1 = this.cursorX;
                    int y1 = cursorY - this.viewTop;
                    if (aimCursorPulse > 5)
                        aimCursorPulse = 0;
                    int topY = y1 - 6;
                    int bottomY = y1 + 1;
                    int rightX = x1 + 1;
                    int leftX = x1 - 6;
                    int arrowX1 = x1 - 4;
                    int arrowX2 = x1 - 4;
                    int arrowY1 = y1 - 4;
                    int arrowY2 = y1 - 4;
                    // the four arrows pulse in and out around the cursor
                    switch (aimCursorPulse & 6) {
                        case 0:
                            topY = y1 - 8;
                            bottomY = y1 + 3;
                            rightX = x1 + 3;
                            leftX = x1 - 8;
                            break;
                        case 2:
                            topY = y1 - 7;
                            bottomY = y1 + 2;
                            rightX = x1 + 2;
                            leftX = x1 - 7;
                            break;
                        default:
                            break;
                    }
                    // arrowSide is a sprite strip and each arrow is cut out by its clip. The
                    // vertical arrows are 9x5 at image x 0, in rows 0 and 6. The horizontal arrows
                    // are 5x9 at image x 16 and x 24.
                    gGraphics.setClip(arrowX1, topY, 9, 5);
                    gGraphics.drawImage(arrowSide, arrowX1, topY, 20);
                    gGraphics.setClip(0, 0, 176, 208);
                    gGraphics.setClip(arrowX2, bottomY, 9, 5);
                    gGraphics.drawImage(arrowSide, arrowX2, bottomY - 6, 20);
                    gGraphics.setClip(0, 0, 176, 208);
                    gGraphics.setClip(rightX, arrowY1, 5, 9);
                    gGraphics.drawImage(arrowSide, rightX - 16, arrowY1, 20);
                    gGraphics.setClip(0, 0, 176, 208);
                    gGraphics.setClip(leftX, arrowY2, 5, 9);
                    gGraphics.drawImage(arrowSide, leftX - 24, arrowY2, 20);
                    gGraphics.setClip(0, 0, 176, 208);
                    aimCursorPulse++;
                    if (viewScale < zoomThreshold) {
                        drawCounter(gGraphics, powerPercent, 8, this.cursorX - 8, cursorY - this.viewTop + 10);
                    }
                    gGraphics.translate(-24, 0);
                }
                switch (playPhase) {
                    case 1: {
                        if (screenStep < 3) break;
                        StringBuffer sb = new StringBuffer("A");
                        // clubIndex 13 is forced while viewScale exceeds zoomThreshold and is
                        // dropped back to 0 once it is below. When the two are equal, clubIndex
                        // is left as it is. clubDistances needs at least 14 entries.
                        if (viewScale > zoomThreshold) {
                            clubIndex = 13;
                        } else if (viewScale < zoomThreshold && clubIndex == 13) {
                            clubIndex = 0;
                        }
                        clubDistance = clubDistances[clubIndex];
                        if (phaseCounter == 0) {
                            int idx = 0;
                            if (viewScale < zoomThreshold) {
                                int step = 0;
                                // The lie picks a 24-px frame of lieIcons, and lies
                                // not listed use the same frame as type 7.
                                switch (ballLie[activePlayer]) {
                                    case 1: step = -48; break;
                                    case 2: step = -24; break;
                                    case 7: step = 0; break;
                                    case 4: step = -72; break;
                                    default: break;
                                }
                                fillOrFrameRect(gGraphics, 0x464646, 1, 74, 0, 28, 28);
                                fillOrFrameRect(gGraphics, 0xb9b9b9, 1, 75, 1, 26, 26);
                                gGraphics.setClip(76, 2, 24, 24);
                                gGraphics.drawImage(lieIcons, 56 + step + 20, 2, 20);
                                gGraphics.setClip(0, 0, 176, 208);
                            }
                            sb.setLength(0);
                            sb.append(infoStrings[9]);
                            sb.append(" ");
                            // holeIndex and holeStrokes are shown counting from 1.
                            sb.append(String.valueOf(holeIndex + 1));
                            sb.append("  ");
                            sb.append(infoStrings[8]);
                            sb.append(" ");
                            sb.append(String.valueOf(holePar));
                            lines[idx++] = sb.toString();
                            sb.setLength(0);
                            sb.append(infoStrings[13]);
                            sb.append(" ");
                            if (viewScale > zoomThreshold) {
                                sb.append(String.valueOf(holeDistanceFeet));
                                sb.append(infoStrings[14]);
                            } else {
                                sb.append(String.valueOf(holeDistanceYards));
                                sb.append(" ");
                                sb.append(infoStrings[15]);
                            }
                            lines[idx++] = sb.toString();
                            sb.setLength(0);
                            sb.append(infoStrings[16]);
                            sb.append(String.valueOf(holeStrokes[activePlayer] + 1));
                            lines[idx++] = sb.toString();
                            if (playerCount > 1) {
                                sb.setLength(0);
                                sb.append(golferStrings[selectedGolfers[activePlayer]]);
                                lines[idx++] = sb.toString();
                            }
                            lines[idx] = null;
                            drawMessageBox(gGraphics, lines, 1);
                        }
                        if (viewScale > zoomThreshold) {
                            if (phaseCounter > 1 && tapIn == 0 && computerTurn == 0)
                                drawSlopeArrows(gGraphics);
                        }
                        if (viewScale < zoomThreshold) {
                            gGraphics.drawImage(arrowLeft, 176, 0, 24);
                            if (clubIndex >= 2)
                                gGraphics.drawImage(arrowRight, 171, 5, 24);
                            drawCounter(gGraphics, windStrength, 1, 0, 24);
                            // Icon choice: clubIndex 0 and 1 use icons 2 and 3. Values 2 to 9 use
                            // icon 4 and show clubIndex itself. Values 10 and up use clubIndex -
                            // 5, so 13 maps to 8. Every other case passes 1001.
                            int icnNum = 4;
                            int sval = 1001;
                            if (clubIndex < 2) icnNum = clubIndex + 2;
                            if (clubIndex >= 10) icnNum = clubIndex - 5;
                            if (icnNum == 4) sval = clubIndex;
                            drawCounter(gGraphics, sval, icnNum, 162, 24);
                            gGraphics.drawImage(arrowUp, 0, 0, 20);
                            gGraphics.setColor(0xffffff);
                            drawArrow(windHeading, windArrowFrame, gGraphics, 3, 3);
                            // windArrowFrame cycles 0, 1, 2 and advances once every 13 paints.
                            windArrowTimer++;
                            if (windArrowTimer > 12) {
                                windArrowTimer = 0;
                                windArrowFrame++;
                                if (windArrowFrame > 2) windArrowFrame = 0;
                            }
                        }
                        break;
                    }

                    case 3:
                        if (tapIn == 0 && screenStep > 1) {
                            powerMeterImage.getWidth();
                            if (computerTurn == 0) {
                                gGraphics.translate(24, 0);
                                gGraphics.drawImage(powerMeterImage, 15, 155, 20);
                                // bar background
                                fillOrFrameRect(gGraphics, 0, 1, 15, 152, 97, 3);
                                fillOrFrameRect(gGraphics, 0, 1, 15, 163, 97, 3);
                                int markerX = powerMarkX;
                                if (markerX < powerLimitX) markerX = powerLimitX;
                                // The filled bar runs from the marker to impactX: up to 8 red px,
                                // then up to five 3-px bands in barColors[15..19], then yellow.
                                // Example: a length of 20 gives 8 red plus four 3-px bands and no
                                // yellow. barColors needs at least 20 entries.
                                int num = impactX - markerX;
                                int x = markerX;
                                int remain = 8;
                                if (num < 8) remain = num;
                                fillOrFrameRect(gGraphics, 0xff0000, 1, x - 1, 157, remain + 1, 4);
                                num -= remain;
                                x += remain;
                                for (int i1 = 0; i1 < 5; i1++) {
                                    if (num > 0) {
                                        int col = 3;
                                        if (num < 3) col = num;
                                        fillOrFrameRect(gGraphics, barColors[15 + i1], 1, x, 157, col, 4);
                                        num -= col;
                                        x += col;
                                    }
                                }
                                if (num > 0) {
                                    fillOrFrameRect(gGraphics, 0xf7f300, 1, x, 157, num, 4);
                                }
                                gGraphics.setColor(0xffffff);
                                // The assignment only runs when barStage > 2 because of
                                // short-circuiting. Otherwise the marker stays at the clamped
                                // powerMarkX. When it runs, the marker follows accuracyMarkX and is capped
                                // at accuracyLimitX.
                                if (barStage > 2 && (markerX = accuracyMarkX) > accuracyLimitX) markerX = accuracyLimitX;
                                gGraphics.fillRect(markerX - 1, 154, 1, 1);
                                gGraphics.fillRect(markerX - 1, 163, 1, 1);
                                gGraphics.fillRect(markerX - 2, 153, 3, 1);
                                gGraphics.fillRect(markerX - 2, 164, 3, 1);
                                gGraphics.fillRect(markerX - 3, 152, 5, 1);
                                gGraphics.fillRect(markerX - 3, 165, 5, 1);
                                // The goal line sits aimedPowerPercent percent of fullPowerSpan left of impactX.
                                // Example: aimedPowerPercent 50 and fullPowerSpan 60 put it at impactX - 30.
                                // When viewScale exceeds zoomThreshold, the full fullPowerSpan is used.
                                int q = aimedPowerPercent * fullPowerSpan / 100;
                                if (viewScale > zoomThreshold) q = fullPowerSpan;
                                int lineX = impactX - q;
                                gGraphics.setColor(0xffffff);
                                gGraphics.drawLine(lineX, 151, lineX, 165);
                                gGraphics.translate(-24, 0);
                            }
                            if (showSwing) {
                                int gaugeX = 14;
                                // The gauge moves 4 px right for values below 100.
                                if (clubDistance < 100) gaugeX = 18;
                                if (computerTurn == 0) {
                                    drawCounter(gGraphics, clubDistance, 9, gaugeX, 140);
                                }
                                // swingFrame is clamped to 0..7 because swsh has eight entries.
                                int[] swsh = {6, 6, 12, 8, 5, 5, 6, 6};
                                if (swingFrame > 7) swingFrame = 7;
                                if (swingFrame < 0) swingFrame = 0;
                                int yAnim = 104 - leftImage.getHeight();
                                // The figure is only repainted when swingFrame changes, so a still
                                // frame costs nothing. Frames are 20 px apart in animImage, and
                                // swsh shifts each one. Example: swingFrame 2 clips at x 73 and
                                // draws the image at 85 - 40 - 12 = 33.
                                if (swingFrame != lastSwingFrame) {
                                    int idY = swingFrame * 20;
                                    lastSwingFrame = swingFrame;
                                    gGraphics.drawImage(leftImage, 66, yAnim, 20);
                                    gGraphics.setClip(85 - swsh[swingFrame], yAnim + 4, 20, 37);
                                    if (animImage != null) {
                                        gGraphics.drawImage(animImage, 85 - idY - swsh[swingFrame], yAnim + 4, 20);
                                    }
                                    gGraphics.setClip(0, 0, 176, 208);
                                }
                            }
                        }
                        break;

                    case 4:
                        // The summary appears when screenStep is 4, unless the ball lies on the green (3) and
                        // its stroke count is still under maxStrokes.
                        if (screenStep == 4 && (ballLie[activePlayer] == 6 || ballLie[activePlayer] != 3 || holeStrokes[activePlayer] >= maxStrokes)) {
                            StringBuffer sb = new StringBuffer("A");
                            int yLabels = 0;
                            if (ballLie[activePlayer] != 6 && holeStrokes[activePlayer] < maxStrokes) {
                                sb.setLength(0);
                                sb.append(lieNames[ballLie[activePlayer]]);
                                lines[yLabels++] = sb.toString();
                                if (penaltyType == 0) {
                                    sb.setLength(0);
                                    sb.append(infoStrings[13]);
                                    sb.append(" ");
                                    sb.append(String.valueOf(shotDistance));
                                    if (viewScale < zoomThreshold)
                                        sb.append(infoStrings[15]);
                                    lines[yLabels++] = sb.toString();
                                }
                            } else {
                                if (holeStrokes[activePlayer] < maxStrokes) {
                                    sb.setLength(0);
                                    sb.append(infoStrings[17]);
                                    lines[yLabels++] = sb.toString();
                                }
                                sb.setLength(0);
                                sb.append("  ");
                                sb.append(infoStrings[8]);
                                sb.append("  ");
                                sb.append(String.valueOf(holePar));
                                lines[yLabels++] = sb.toString();
                                sb.setLength(0);
                                sb.append(infoStrings[12]);
                                sb.append(":  ");
                                sb.append(String.valueOf(holeStrokes[activePlayer]));
                                lines[yLabels++] = sb.toString();
                            }
                            lines[yLabels] = null;
                            drawMessageBox(gGraphics, lines, 1);
                        }
                        break;

                    default:
                        break;
                }
                // Clears the bottom strip to black, 200 px wide, before the soft labels are
                // painted.
                gGraphics.setColor(0);
                gGraphics.setClip(0, 185, 200, 23);
                gGraphics.fillRect(0, 185, 200, 23);
                break;

            case 100:
                gGraphics.setClip(0, 0, 176, 208);
                gGraphics.setColor(0x84d540);
                gGraphics.fillRect(0, 0, 176, 208);
                gGraphics.setColor(0x9f2b);
                // The highlight follows menuIndex at the same font height + 2 pitch as the names.
                gGraphics.fillRect(57, 30 + menuIndex * (font.getHeight() + 2) - 1, 60, font.getHeight() + 2);
                gGraphics.setColor(0xffffff);
                gGraphics.setFont(font);
                for (int sel = 0; sel < languageNames.length; sel++)
                    gGraphics.drawString(languageNames[sel], 88, 30 + sel * (font.getHeight() + 2), 17);
                gGraphics.drawString("ok", 173, 208 - font.getHeight() - 1, 24);
                break;

            case 1:
                switch (screenStep) {
                    case 0:
                        fillOrFrameRect(gGraphics, 0xffffff, 1, 0, 0, 176, 208);
                        gGraphics.drawImage(firstSplashImage, 88, 104, 3);
                        break;
                    case 1:
                        fillOrFrameRect(gGraphics, 0xffffff, 1, 0, 0, 176, 208);
                        gGraphics.drawImage(secondSplashImage, 88, 104, 3);
                        break;
                    default:
                        break;
                }
                break;

            case 7: {
                drawBackground(gGraphics);
                gGraphics.setColor(0xffffff);
                paintLabels(gGraphics, true, true);
                int sy = 18;
                // textViewHeight is the height of the text viewport.
                fillOrFrameRect(gGraphics, 0, 1, 0, 16, 176, textViewHeight + 2);
                fillOrFrameRect(gGraphics, 0xffffff, 0, 0, 16, 175, textViewHeight + 2);
                if (textScrollY > 0)
                    gGraphics.drawImage(scrollUpArrow, 174, 17, 24);
                if (textScrollY < maxScroll)
                    gGraphics.drawImage(arrowDown, 174, 18 + textViewHeight - 1, 40);
                int bot = 18 + textViewHeight;
                gGraphics.setColor(0xffffff);
                for (int i = 0; i < lineCount; i++) {
                    // Only lines that fit completely between y 18 and 18 + textViewHeight are drawn, so
                    // partly visible lines are skipped. lineStarts needs lineCount + 1 entries.
                    if (sy - textScrollY >= 18 &&
                            (sy - textScrollY + font.getHeight()) <= bot) {
                        String text = dialogText.substring(lineStarts[i], lineStarts[i + 1]).trim();
                        int drawX;
                        // currentMenu 5 left-aligns the text at x 4. Otherwise each line is centred
                        // within 170 px.
                        if (currentMenu == 5)
                            drawX = 4;
                        else
                            drawX = (170 - font.stringWidth(text)) / 2;
                        gGraphics.drawString(text, drawX + 1, sy - textScrollY, 20);
                    }
                    sy += font.getHeight();
                }
                // This screen paints its labels first and returns, so the shared label pass below
                // is skipped.
                return;
            }

            default:
                break;
        }

        gGraphics.setColor(0xffffff);
        // While entry 3 is selected and items are locked, the second flag is passed as false.
        if (menuIndex == 3 && hasSavedGame == 0) {
            paintLabels(gGraphics, true, false);
        } else {
            paintLabels(gGraphics, true, true);
        }
    }

    private void drawSlopeArrows(Graphics g2) {
        if (slopeStrength == 0) return;
        // Spacing shrinks as slopeStrength grows: 20 px at level 1, 15 at level 2 and 10 at level 3.
        // Level 0 draws nothing.
        int colStep = 6 + (3 - slopeStrength) * 5 + 4;
        int rowStep = 6 + (3 - slopeStrength) * 5 + 4;
        int x = 4;
        for (int y = 4; y < 202; y += rowStep) {
            // Starts are kept as signed bytes, so a start value stays within -128..127. Ends
            // accumulate as int.
            byte segStart1 = 0;
            int segEnd1 = 0;
            byte segStart2 = 0;
            int segEnd2 = 0;
            // each row is a run list: code 1 starts a new span, other codes extend it, -1 ends the row
            int upIdx = 0;
            // Each row is gridRowStride bytes and must contain a -1 code, or the scan runs into
            // the next row. Only the last span in the row survives, because every code 1 resets
            // both start and end.
            int upBase = y * gridRowStride;
            boolean upDone = false;
            while (!upDone) {
                if (gridData[upBase + upIdx] == -1) {
                    upDone = true;
                    continue;
                }
                if (gridData[upBase + upIdx] == 1) {
                    segEnd1 = segStart1 = gridData[upBase + upIdx + 1];
                } else {
                    segEnd1 += gridData[upBase + upIdx + 1];
                }
                upIdx += 2;
            }
            boolean downDone = false;
            // Row y and row y + 5 bound the top and bottom of a 6-px tile. A tile is drawn only
            // where x lies inside both rows' spans. Example: at most y 201 this reads row 206, so
            // gridData needs at least 207 rows.
            int downBase = (y + 5) * gridRowStride;
            int downIdx = 0;
            while (!downDone) {
                if (gridData[downBase + downIdx] == -1) {
                    downDone = true;
                    continue;
                }
                if (gridData[downBase + downIdx] == 1) {
                    segEnd2 = segStart2 = gridData[downBase + downIdx + 1];
                } else {
                    segEnd2 += gridData[downBase + downIdx + 1];
                }
                downIdx += 2;
            }
            for (; x < 170; x += colStep) {
                if (x >= segStart1 && x >= segStart2 && x < segEnd1 && x < segEnd2) {
                    g2.setClip(x, y, 6, 6);
                    // slopeArrowImage holds 6-px-wide frames side by side, and slopeDirection picks the
                    // frame shown through the 6x6 clip.
                    g2.drawImage(slopeArrowImage, x - slopeDirection * 6, y, 20);
                    g2.setClip(0, 0, 176, 208);
                }
            }
            // x is declared outside the row loop, so it must be reset before the next row.
            x = 4;
        }
    }

    /**
     * The current screenStep, playPhase and command indices are copied into the next* fields before
     * screenStep is zeroed and clearPendingKeys runs. screenId 8 is a list screen, and currentMenu 6 lists
     * labels 19 to 23.
     */
    private void resetToMenu() {
        screenId = 8;
        resumeScreenStep = screenStep;
        resumePlayPhase = playPhase;
        resumeRightCommand = rightCommandIndex;
        resumeLeftCommand = leftCommandIndex;
        screenStep = 0;
        clearPendingKeys();
        pressCommand(COMMAND_SELECT);
        currentMenu = 6;
        // scorecardOrigin 8 makes the stats screen set leftCommandIndex to 8 before painting its labels.
        scorecardOrigin = 8;
    }

    // Advances the screen and round state machines by one frame.
    private void updateFrame()
    {
        int i;
        int j;
        if(screenId == 0)
        {
            releaseAllCommands();
            initResources();
            // A failed read leaves the image fields as they were, and startup continues.
            try
            {
                byte chunkData[] = readResourceChunk("/art/tmerged.bin", 0);
                firstSplashImage = Image.createImage(chunkData, 0, chunkData.length);
                chunkData = readResourceChunk("/art/tmerged.bin", 1);
                secondSplashImage = Image.createImage(chunkData, 0, chunkData.length);
                chunkData = readResourceChunk("/art/tmerged.bin", 2);
                loadingImage = Image.createImage(chunkData, 0, chunkData.length);
            }
            catch(IOException e) { }
            clearPendingKeys();
            screenId = 1;
            screenStep = 0;
            frameCount = 0;
            return;
        }
        // Pause and pending messages take the whole frame before the timers update, so nothing
        // else advances meanwhile.
        if(commandFired[COMMAND_MENU])
        {
            resetToMenu();
            return;
        }
        if(inputBlocked)
        {
            sleepFor(0x7fffffff);
            return;
        }
        tickAnimators();
        // Answer 1 of the dialog quits. Any other answer returns to the menu screen.
        if(commandFired[COMMAND_EXIT])
        {
            releaseAllCommands();
            if(showDialog(infoStrings[18], infoStrings[19], true, yesNoLabels, 0) == 1)
            {
                quitGame();
                return;
            }
            screenId = 3;
            screenStep = 0;
        }
// The label lets inner cases leave both switches. Only inner cases 0 and 1 of screen 2 fall
// through to the language loading below.
screenSwitch:
        switch(screenId)
        {
        default:
            break;

        case 1: // '\001'
            switch(screenStep)
            {
            default:
                break;

            case 0: // '\0'
            case 1: // '\001'
                // Each of the two splash stages lasts 135 frames.
                frameCount++;
                if(frameCount > 134)
                {
                    screenStep++;
                    frameCount = 0;
                }
                break;

            case 2: // '\002'
                screenId = 2;
                screenStep = 0;
                // Sound 4 is rebuilt from jingleTune with format 1 before playing.
                sounds[4] = new Sound(jingleTune, 1);
                playSound(4);
                frameCount = 0;
                break;
            }
            break;

        case 2: // '\002'
            switch(screenStep)
            {
            // Releases the splash images. Together with the language step below, this moves
            // screenStep from 0 to 2 in one frame.
            case 0: // '\0'
                screenStep++;
                firstSplashImage = null;
                secondSplashImage = null;
                break;

            case 1: // '\001'
                break;

            case 2: // '\002'
                loadImages();
                loadingImage = null;
                rowImages = null;
                // 53 strips of 176 by 4 pixels cover 212 rows.
                rowImages = new Image[53];
                for(i = 0; i < 53; i++)
                    rowImages[i] = Image.createImage(176, 4);

                // Each icon starts as a 14 by 14 image filled with ARGB 0, which is fully
                // transparent. putterImages must already hold at least 4 slots.
                for(i = 0; i < 4; i++)
                    putterImages[i] = DirectUtils.createImage(14, 14, 0);

                screenStep++;
                break screenSwitch;

            case 3: // '\003'
                loadSettings();
                // A languageIndex of -1 after loading settings sends play to screen 100 instead of
                // the menu. String tables are selected only for other values.
                if(languageIndex == -1)
                {
                    screenId = 100;
                    break screenSwitch;
                }
                selectStringTables(languageIndex);
                screenId = 3;
                screenStep = 0;
                break screenSwitch;

            default:
                break screenSwitch;
            }
            loadLanguageStrings();
            if(languageIndex != -1)
                selectStringTables(languageIndex);
            screenStep++;
            break;

        case 3: // '\003'
            if(screenStep == 0)
            {
                releaseAllCommands();
                pressCommand(COMMAND_EXIT);
                pressCommand(COMMAND_SELECT);
                screenStep++;
                // Entering the menu clears the per-match counts of both players.
                holeStrokes[0] = holeStrokes[1] = 0;
                holesWon[0] = holesWon[1] = 0;
                currentMenu = 0;
            }
            if(screenStep == 3)
            {
                screenStep++;
                releaseAllCommands();
                pressCommand(COMMAND_BACK);
                pressCommand(COMMAND_SELECT);
                // Returning to the menu at stage 3 restores the menu list saved in playerMenu.
                currentMenu = playerMenu;
            }
            runMenu();
            break;

        case 8: // '\b'
            runMenu();
            break;
        }
        // While appPaused is set, screens 4, 5 and 6 are not advanced in this frame.
        if(appPaused)
            return;
        switch(screenId)
        {
        case 4: // '\004'
            if(screenStep == 0)
            {
                releaseAllCommands();
                pressCommand(COMMAND_BACK);
                pressCommand(COMMAND_SELECT);
                selectedGolfers[0] = selectedGolfers[1] = 0;
                loadSwingAnim(0);
                activePlayer = 0;
                screenStep++;
                loadGolferStats(0);
            }
            if(screenStep == 1)
                screenStep++;
            if(screenStep > 1)
            {
                j = 0;
                if(commandFired[COMMAND_BACK])
                {
                    screenId = 3;
                    screenStep = 3;
                    releaseAllCommands();
                    pressCommand(COMMAND_BACK);
                    pressCommand(COMMAND_SELECT);
                }
                // With one player, or two players after the second pick, confirming starts screen
                // 5. Otherwise the second player picks next.
                if(commandFired[COMMAND_SELECT] || consumeFire())
                    if(playerCount != 1 && (playerCount != 2 || screenStep != 3))
                    {
                        releaseAllCommands();
                        pressCommand(COMMAND_BACK);
                        pressCommand(COMMAND_SELECT);
                        // The second pick starts one past the first, wrapping 3 to 0, so the two
                        // choices never match.
                        if(selectedGolfers[1] == selectedGolfers[0])
                        {
                            selectedGolfers[1]++;
                            if(selectedGolfers[1] > 3)
                                selectedGolfers[1] = 0;
                        }
                        loadGolferStats(1);
                        activePlayer = 1;
                        screenStep = 3;
                    } else
                    {
                        releaseAllCommands();
                        pressCommand(COMMAND_BACK);
                        pressCommand(COMMAND_SELECT);
                        screenId = 5;
                        screenStep = 0;
                        currentMenu = 7;
                        activePlayer = 0;
                    }
                if(consumeRight() || consumeKey6())
                {
                    if(screenStep == 2)
                    {
                        selectedGolfers[0]++;
                        if(selectedGolfers[0] > 3)
                            selectedGolfers[0] = 0;
                        loadGolferStats(0);
                    } else
                    {
                        // Skips the first player's choice. With 4 choices this ends after at most
                        // two steps.
                        do
                        {
                            selectedGolfers[1]++;
                            if(selectedGolfers[1] > 3)
                                selectedGolfers[1] = 0;
                        } while(selectedGolfers[1] == selectedGolfers[0]);
                        loadGolferStats(1);
                    }
                    j++;
                }
                if(consumeLeft() || consumeKey4())
                {
                    if(screenStep == 2)
                    {
                        selectedGolfers[0]--;
                        if(selectedGolfers[0] < 0)
                            selectedGolfers[0] = 3;
                        loadGolferStats(0);
                    } else
                    {
                        do
                        {
                            selectedGolfers[1]--;
                            if(selectedGolfers[1] < 0)
                                selectedGolfers[1] = 3;
                        } while(selectedGolfers[1] == selectedGolfers[0]);
                        loadGolferStats(1);
                    }
                    j++;
                }
                // j counts navigation presses, so the edited selection is redrawn once per frame.
                if(j > 0)
                    if(screenStep == 2)
                        loadSwingAnim(0);
                    else
                        loadSwingAnim(1);
            }
            break;

        case 5: // '\005'
            currentMenu = 7;
            runMenu();
            break;

        case 6: // '\006'
            // Round logic waits while a message is timed on screen.
            if(messageTimer > 0)
                break;
            switch(playPhase)
            {
            case 1: // '\001'
                switch(screenStep)
                {
                case 0: // '\0'
                    releaseAllCommands();
                    pressCommand(COMMAND_MENU);
                    screenStep++;
                    clearPendingKeys();
                    ballsVisible = aimCursorVisible = ballInMotion = false;
                    ballHeightBand[0] = ballHeightBand[1] = 0;
                    phaseCounter = 0;
                    tapIn = 0;
                    prepareShot();
                    break;

                case 1: // '\001'
                    // A ball still on the tee is marked lie 7. Otherwise its tile is
                    // probed again unless viewScale equals greenViewScale.
                    if(ballPosX[activePlayer] == holeTeeX && ballPosY[activePlayer] == holeTeeY)
                        ballLie[activePlayer] = 7;
                    else
                    if(viewScale != greenViewScale)
                    {
                        j = probeTileAt(ballPosX[activePlayer], ballPosY[activePlayer], 0);
                        ballLie[activePlayer] = j;
                    }
                    puttAnimStep = -1;
                    // Balls move on their own when the single player lies on the green (3), or when every
                    // player of several lies at 3 or 6. Otherwise command 6 is shown and play
                    // waits for input.
                    if(playerCount == 1 && ballLie[0] == 3 || playerCount > 1 && (ballLie[0] == 3 || ballLie[0] == 6) && (ballLie[1] == 3 || ballLie[1] == 6))
                    {
                        j = viewScale;
                        setViewScale(0, greenViewScale);
                        // The flag byte is set only when setViewScale changed viewScale.
                        if(j != viewScale)
                            saveData[0] = 95;
                        computeHoleDistance(activePlayer);
                    } else
                    {
                        pressCommand(COMMAND_VIEW);
                    }
                    handleAimAction(0);
                    ballsVisible = aimCursorVisible = true;
                    showSwing = false;
                    swingStep = frameCount = 0;
                    screenStep = 3;
                    // On the computer's turn in the zoomed view, aimCursorVisible is cleared again.
                    if(playerCount > 1 && viewScale > zoomThreshold && computerTurn == 1)
                        aimCursorVisible = false;
                    break;

                case 2: // '\002'
                default:
                    break;

                case 3: // '\003'
                    // A pending aim with moves recorded goes straight to the power phase.
                    if(tapIn > 0 && phaseCounter > 0)
                    {
                        playPhase = 3;
                        screenStep = 0;
                        break;
                    }
                    // Scrolls so the cursor stays between 40 and 80 pixels below the view top.
                    if(cursorY < viewTop + 40)
                        advanceScroll((byte)-1);
                    else
                    if(cursorY > viewTop + 80)
                        advanceScroll((byte)1);
                    if(computerTurn == 0 && phaseCounter > 1)
                    {
                        if(ballLie[activePlayer] != 3)
                        {
                            if(consumeKey1() && clubIndex > 0)
                            {
                                clubIndex--;
                                // Index 0 is reachable only for a ball on the tee (7). Any other ball
                                // is pushed back to 1, so clubDistances needs at least 13 entries (0
                                // to 12).
                                if(clubIndex == 0 && ballLie[activePlayer] != 7)
                                    clubIndex++;
                                clubDistance = clubDistances[clubIndex];
                                handleAimAction(0);
                            }
                            if(consumeKey3() && clubIndex < 12)
                            {
                                clubIndex++;
                                clubDistance = clubDistances[clubIndex];
                                handleAimAction(0);
                            }
                        }
                        if(phaseCounter > 1)
                        {
                            // Balls on the green (3) use the second set of actions, 5 to 8, instead of 1 to
                            // 4.
                            j = 0;
                            if(ballLie[activePlayer] == 3)
                                j = 4;
                            if(upKey.pressed || key2.pressed)
                                handleAimAction(1 + j);
                            if(downKey.pressed || key8.pressed)
                                handleAimAction(2 + j);
                            if(leftKey.pressed || key4.pressed)
                                handleAimAction(3 + j);
                            if(rightKey.pressed || key6.pressed)
                                handleAimAction(4 + j);
                        }
                    }
                    if(commandFired[COMMAND_VIEW])
                    {
                        releaseAllCommands();
                        playPhase = 2;
                        screenStep = 0;
                        break;
                    }
                    if(consumeFire())
                        phaseCounter += 2;
                    // From phaseCounter 0, one fire press gives 2. That is enough in mode 1, but mode
                    // 0 needs more than 2.
                    if(phaseCounter > 2 || phaseCounter == 2 && computerTurn == 1)
                    {
                        aimedPowerPercent = powerPercent;
                        screenStep = 4;
                    }
                    break;

                case 4: // '\004'
                    // The empty loop scrolls one step per pass until the ball sits above the view
                    // bottom. It also stops when viewScale reaches zoomThreshold or advanceScroll
                    // refuses. Because of the && order, advanceScroll runs only while both earlier
                    // tests hold.
                    for(; ballPosY[activePlayer] > viewTop + 208 - 6 && viewScale < zoomThreshold && advanceScroll((byte)1););
                    screenStep++;
                    break;

                // These stages each last one frame before the power phase begins.
                case 5: // '\005'
                    screenStep++;
                    break;

                case 6: // '\006'
                    playPhase = 3;
                    screenStep = 0;
                    break;
                }
                break;

            case 2: // '\002'
                if(screenStep == 0)
                {
                    releaseAllCommands();
                    pressCommand(COMMAND_BACK);
                    screenStep++;
                }
                // Back returns to stage 1, which probes the ball's lie again.
                if(commandFired[COMMAND_BACK])
                {
                    releaseAllCommands();
                    pressCommand(COMMAND_MENU);
                    if(viewScale < zoomThreshold)
                        pressCommand(COMMAND_VIEW);
                    playPhase = 1;
                    screenStep = 1;
                    break;
                }
                if(upKey.pressed || key2.pressed)
                    advanceScroll((byte)-1);
                if(downKey.pressed || key8.pressed)
                    advanceScroll((byte)1);
                break;

            case 3: // '\003'
                switch(screenStep)
                {
                case 0: // '\0'
                    aimCursorVisible = false;
                    powerMarkX = accuracyMarkX = impactX;
                    releaseAllCommands();
                    pressCommand(COMMAND_MENU);
                    if(computerTurn == 0)
                        pressCommand(COMMAND_BACK);
                    swingStep = 0;
                    showSwing = true;
                    // No gauge is drawn once viewScale has passed zoomThreshold.
                    if(viewScale > zoomThreshold)
                        showSwing = false;
                    swingFrame = 0;
                    lastSwingFrame = -1;
                    barStage = 0;
                    screenStep++;
                    break;

                // A nonzero tapIn skips the bar and goes straight to case 5. Mode 0 uses the
                // manual bar in case 2, and mode 1 uses the automatic bar in case 3.
                case 1: // '\001'
                    frameCount = 0;
                    if(tapIn == 0)
                        if(computerTurn == 0)
                            screenStep++;
                        else
                            screenStep = 3;
                    else
                        screenStep = 5;
                    break;

                case 2: // '\002'
                    if(consumeFire())
                        barStage++;
                    if(commandFired[COMMAND_BACK])
                    {
                        releaseAllCommands();
                        pressCommand(COMMAND_MENU);
                        if(viewScale < zoomThreshold)
                            pressCommand(COMMAND_VIEW);
                        playPhase = 1;
                        screenStep = 1;
                        phaseCounter = 0;
                        break;
                    }
                    // barStage counts fire presses. The first press lowers the bar 3 per frame
                    // down to 0. The second clamps it to powerLimitX and moves straight into the rising
                    // phase in the same frame. The third press freezes accuracyMarkX, capped at accuracyLimitX.
                    switch(barStage)
                    {
                    default:
                        break;

                    case 1: // '\001'
                        powerMarkX -= 3;
                        if(powerMarkX < 0)
                            powerMarkX = 0;
                        updateSwingFrame(powerMarkX);
                        break;

                    case 2: // '\002'
                        if(powerMarkX < powerLimitX)
                            powerMarkX = powerLimitX;
                        if(viewScale > zoomThreshold)
                        {
                            screenStep = 5;
                            break;
                        }
                        // The rising phase starts just above the chosen start, and case 2 advances
                        // barStage itself so no extra press is needed.
                        accuracyMarkX = powerMarkX + 1;
                        barStage++;
                        break;

                    case 3: // '\003'
                        accuracyMarkX += 3;
                        if(accuracyMarkX > 120)
                            accuracyMarkX = 120;
                        updateSwingFrame(accuracyMarkX);
                        break;

                    case 4: // '\004'
                        if(accuracyMarkX > accuracyLimitX)
                            accuracyMarkX = accuracyLimitX;
                        screenStep = 5;
                        if(viewScale < zoomThreshold)
                            playSound(3);
                        break;
                    }
                    break;

                case 3: // '\003'
                    // In automatic mode the bar falls 12 per frame until it reaches autoPowerX,
                    // then rises 6 per frame until it reaches impactX.
                    if(barStage == 0)
                    {
                        powerMarkX -= 12;
                        if(powerMarkX <= autoPowerX)
                        {
                            powerMarkX = accuracyMarkX = autoPowerX;
                            updateSwingFrame(accuracyMarkX);
                            barStage = 3;
                        } else
                        {
                            updateSwingFrame(powerMarkX);
                        }
                    } else
                    {
                        accuracyMarkX += 6;
                        updateSwingFrame(accuracyMarkX);
                        if(accuracyMarkX >= impactX)
                        {
                            accuracyMarkX = impactX;
                            screenStep = 5;
                            if(viewScale < zoomThreshold)
                                playSound(3);
                        }
                    }
                    break;

                case 5: // '\005'
                    // Past zoomThreshold the gauge frames are skipped, and the puttAnimStep animation in
                    // case 7 runs instead.
                    if(viewScale > zoomThreshold)
                    {
                        if(tapIn == 0)
                            resolveShot();
                        ballInMotion = true;
                        updateBallMotion(true);
                        screenStep = 7;
                        break;
                    }
                    frameCount = 0;
                    // Starting from 0 the gauge index jumps to 4 and then climbs by one each
                    // frame. The shot is resolved at 5, movement starts at 8, and 8 leaves this
                    // case before swingFrame is copied, so swingFrame only sees 4 to 7.
                    if(swingStep == 0)
                        swingStep = 4;
                    else
                    if(swingStep > 0 && swingStep < 4)
                        swingStep--;
                    else
                        swingStep++;
                    if(swingStep == 5)
                    {
                        resolveShot();
                        ballInMotion = true;
                    }
                    if(swingStep == 8)
                    {
                        updateBallMotion(true);
                        releaseCommand(COMMAND_BACK);
                    }
                    if(swingStep > 7)
                    {
                        screenStep++;
                        break;
                    }
                    swingFrame = swingStep;
                    break;

                case 6: // '\006'
                    swingStep = 0;
                    frameCount = 0;
                    if(viewScale > zoomThreshold)
                        screenStep++;
                    else
                    {
                        playPhase = 4;
                        screenStep = 0;
                    }
                    break;

                case 7: // '\007'
                    frameCount++;
                    frameCount = 0;
                    // Bit 8 of puttAnimStep holds the direction: clear counts up, set counts down.
                    // Starting from 0 the values run 0, 1, 2, then 2 gets bit 8 to make 10, then
                    // 9, 8, 7, and 7 ends the step.
                    if((puttAnimStep & 8) == 0)
                        puttAnimStep++;
                    else
                        puttAnimStep--;
                    if((puttAnimStep & 3) == 2)
                        puttAnimStep |= 8;
                    if(puttAnimStep == 7)
                    {
                        puttAnimStep = 0;
                        playPhase = 4;
                        screenStep = 0;
                        playSound(3);
                    }
                    break;
                }
                break;

            case 4: // '\004'
                pressCommand(COMMAND_MENU);
                switch(screenStep)
                {
                case 0: // '\0'
                    // Follows the ball with 40 pixels of top margin. It scrolls down only while
                    // stepY is positive and the ball is within 12 pixels of the 176-pixel bottom.
                    if(ballPosY[activePlayer] < viewTop + 40)
                        advanceScroll((byte)-1);
                    else
                    if(stepY > 0 && ballPosY[activePlayer] > viewTop + 176 - 12)
                        advanceScroll((byte)1);
                    // With j at 0 the ball moves whenever frameCount is non-negative. Past
                    // zoomThreshold it waits for frameCount to reach 1, and the counter is reset after
                    // each move.
                    j = 0;
                    if(viewScale > zoomThreshold)
                        j = 1;
                    if(frameCount >= j)
                    {
                        frameCount = 0;
                        updateBallMotion(false);
                    }
                    break;

                case 1: // '\001'
                    tapIn = 0;
                    j = probeTileAt(ballPosX[activePlayer], ballPosY[activePlayer], 0);
                    // On count 2, a tile value from 20 to 60 turns the lie into 1.
                    if(viewScale == 2 && j >= 20 && j <= 60)
                        ballLie[activePlayer] = 1;
                    screenStep = 3;
                    phaseCounter = 0;
                    releaseAllCommands();
                    if(ballLie[activePlayer] == 6)
                    {
                        // A count below holePar plays sound 0 and may vibrate; any other
                        // count plays sound 1.
                        if(holeStrokes[activePlayer] < holePar)
                        {
                            playSound(0);
                            // Vibration runs only while vibrationOn is 1. An IllegalStateException
                            // from the device is ignored so the round carries on.
                            if(vibrationOn == 1)
                                try
                                {
                                    DeviceControl.startVibra(50, 250L);
                                }
                                catch(IllegalStateException illegalstateexception) { }
                        } else
                        {
                            playSound(1);
                        }
                        // Starting from -10, case 3 below needs 14 frames before phaseCounter passes
                        // 3, which holds the result on screen for that long.
                        phaseCounter = -10;
                    }
                    break;

                case 2: // '\002'
                default:
                    break;

                case 3: // '\003'
                    phaseCounter++;
                    if(phaseCounter > 3)
                    {
                        holeStrokes[activePlayer]++;
                        // With a penalty pending, lies 0 and 5 cost one extra stroke. The
                        // ball is also put back at shotStartX/shotStartY, with its previous and start
                        // positions set to the same point.
                        if(penaltyType > 0 && (ballLie[activePlayer] == 0 || ballLie[activePlayer] == 5))
                        {
                            holeStrokes[activePlayer]++;
                            shadowX[activePlayer] = ballPosX[activePlayer] = flightStartX[activePlayer] = shotStartX;
                            shadowY[activePlayer] = ballPosY[activePlayer] = flightStartY[activePlayer] = shotStartY;
                            penaltyType = 1;
                        }
                        puttAnimStep = -1;
                        // Each player owns an 18-byte block of per-hole values from index 60, so
                        // holeIndex must stay below 18. Example: player 1 on hole index 2 writes index 80,
                        // and the two blocks together use 60 to 95.
                        saveData[60 + activePlayer * 18 + holeIndex] = (byte)holeStrokes[activePlayer];
                        saveData[0] = 95;
                        screenStep = 4;
                        phaseCounter = 0;
                    }
                    break;

                case 4: // '\004'
                    phaseCounter++;
                    j = -1;
                    // The result screen is left on fire, at once for lie 3, or after 150
                    // frames.
                    if(consumeFire() || ballLie[activePlayer] == 3 || phaseCounter > 150)
                    {
                        if(penaltyType > 0)
                        {
                            restoreLie();
                            penaltyType = 0;
                        }
                        if(tapIn > 0)
                        {
                            ballLie[activePlayer] = 6;
                            ballPosX[activePlayer] = cupX + 1;
                            ballPosY[activePlayer] = cupY + 1;
                        }
                        // In matchPlayMode 1, j picks the winner. If both balls are holed, the lower
                        // holeStrokes wins, and an equal count gives 2, which counts for neither player
                        // but is still saved. If only one is done and the other already has as
                        // many or more, the finished one wins.
                        if(matchPlayMode == 1)
                        {
                            if(ballLie[0] == 6 && ballLie[1] == 6)
                            {
                                j = 2;
                                if(holeStrokes[0] > holeStrokes[1])
                                    j = 1;
                                if(holeStrokes[1] > holeStrokes[0])
                                    j = 0;
                            }
                            if(ballLie[0] == 6 && ballLie[1] != 6 && holeStrokes[1] >= holeStrokes[0])
                                j = 0;
                            if(ballLie[1] == 6 && ballLie[0] != 6 && holeStrokes[0] >= holeStrokes[1])
                                j = 1;
                            if(j != -1)
                            {
                                if(j == 0)
                                    holesWon[0]++;
                                if(j == 1)
                                    holesWon[1]++;
                                // Both counters are stored on every decision: player 0 at 96 plus
                                // holeIndex, player 1 at 114 plus holeIndex, each block 18 bytes wide like
                                // the one above.
                                saveData[114 + holeIndex] = (byte)holesWon[1];
                                saveData[96 + holeIndex] = (byte)holesWon[0];
                                saveData[0] = 95;
                                saveGame();
                            }
                        }
                        // Reaching maxStrokes on holeStrokes forces the ball into lie 6, placed one
                        // unit past the cup.
                        if(holeStrokes[activePlayer] >= maxStrokes)
                        {
                            ballLie[activePlayer] = 6;
                            ballPosX[activePlayer] = cupX + 1;
                            ballPosY[activePlayer] = cupY + 1;
                        }
                        // activePlayer ^ 1 switches between 0 and 1, so this assumes exactly two
                        // slots in the per-player arrays.
                        if(holeStrokes[activePlayer ^ 1] >= maxStrokes)
                        {
                            ballLie[activePlayer ^ 1] = 6;
                            ballPosX[activePlayer ^ 1] = cupX + 1;
                            ballPosY[activePlayer ^ 1] = cupY + 1;
                        }
                        if(matchPlayMode == 1)
                        {
                            if(j != -1)
                            {
                                screenId = 6;
                                screenStep = 0;
                                playPhase = 5;
                                scorecardOrigin = 0;
                            } else
                            {
                                screenId = 6;
                                screenStep = 0;
                                playPhase = 1;
                            }
                        } else
                        if(playerCount == 1 && ballLie[activePlayer] == 6 || ballLie[0] == 6 && ballLie[1] == 6)
                        {
                            screenId = 6;
                            screenStep = 0;
                            playPhase = 5;
                            scorecardOrigin = 0;
                        } else
                        {
                            screenId = 6;
                            screenStep = 0;
                            playPhase = 1;
                        }
                    }
                    break;
                }
                break;

            case 5: // '\005'
                switch(screenStep)
                {
                case 0: // '\0'
                    scorecardPlayer = 0;
                    buildScorecard();
                    scorecardRedraw = 1;
                    screenStep = 1;
                    break;

                case 1: // '\001'
                    // At most holeCount minus 3 scroll steps. With fewer than 3 holes k is
                    // negative and scrolling down is never allowed.
                    int k = holeCount - 3;
                    if((consumeLeft() || consumeKey4()) && scorecardColumn > 0)
                    {
                        scorecardColumn--;
                        scorecardRedraw = 1;
                    }
                    if((consumeRight() || consumeKey6()) && scorecardColumn < k)
                    {
                        scorecardColumn++;
                        scorecardRedraw = 1;
                    }
                    if(playerCount > 1 && matchPlayMode != 1)
                    {
                        // Keys 10 and 9 switch the results between the two players and swap the
                        // shown command.
                        if(commandFired[COMMAND_PLAYER2])
                        {
                            releaseAllCommands();
                            pressCommand(COMMAND_NEXT);
                            pressCommand(COMMAND_PLAYER1);
                            scorecardPlayer = 1;
                            scorecardRedraw = 1;
                        }
                        if(commandFired[COMMAND_PLAYER1])
                        {
                            releaseAllCommands();
                            pressCommand(COMMAND_NEXT);
                            pressCommand(COMMAND_PLAYER2);
                            scorecardPlayer = 0;
                            scorecardRedraw = 1;
                        }
                    }
                    if(!consumeFire() && !commandFired[COMMAND_NEXT])
                        break;
                    // scorecardOrigin 8 leaves the results for screen 8 instead of the next hole.
                    if(scorecardOrigin == 8)
                    {
                        screenId = 8;
                        screenStep = 0;
                        releaseAllCommands();
                        pressCommand(COMMAND_SELECT);
                        currentMenu = 6;
                        break;
                    }
                    // Holes left after the current one.
                    int l = holeCount - (holeIndex + 1);
                    // The match goes on only while holes remain and no player's lead in
                    // holesWon exceeds the holes left. The player 0 lead is checked only in
                    // matchPlayMode 1. Example: holeCount 18 and holeIndex 15 give l = 2, so a lead of 3
                    // ends the match here.
                    if(holeIndex + 1 < holeCount && (matchPlayMode != 1 || holesWon[0] - holesWon[1] <= l) && holesWon[1] - holesWon[0] <= l)
                    {
                        releaseAllCommands();
                        nextHole(0);
                        saveData[0] = 95;
                        saveGame();
                        break;
                    }
                    releaseAllCommands();
                    pressCommand(COMMAND_OK);
                    scorecardRedraw = 1;
                    screenStep = 2;
                    // The match is over: hole, course and scores are reset and saved.
                    messageTimer = holeIndex = courseIndex = 0;
                    saveData[0] = 51;
                    lastHoleStrokes[0] = lastHoleStrokes[1] = 0;
                    saveGame();
                    break;

                case 2: // '\002'
                    if(!consumeFire() && !commandFired[COMMAND_OK])
                        break;
                    screenId = 3;
                    screenStep = 0;
                    break;
                }
                break;
            }
            break;
        }
    }

  private void loadImages()
  {
    Image hudPanels = null;
    Image menuBars = null;
    this.loadProgress = 10;
    // serviceRepaints blocks until the pending paint is done, so each progress value is shown
    // before the next slow step.
    repaint();
    serviceRepaints();

    try {
      // Chunks 0..15 of one packed file are read in order. A failure in any chunk skips the rest,
      // leaving the later images unset.
      byte[] chunk0 = readResourceChunk("/art/merged1.bin", 0);
      this.lieIcons = Image.createImage(chunk0, 0, chunk0.length);

      byte[] chunk1 = readResourceChunk("/art/merged1.bin", 1);
      this.fairwayStripe = Image.createImage(chunk1, 0, chunk1.length);

      byte[] chunk2 = readResourceChunk("/art/merged1.bin", 2);
      this.leftImage = Image.createImage(chunk2, 0, chunk2.length);

      byte[] chunk3 = readResourceChunk("/art/merged1.bin", 3);
      this.arrowImage = Image.createImage(chunk3, 0, chunk3.length);

      byte[] chunk4 = readResourceChunk("/art/merged1.bin", 4);
      this.hudDigitsImage = Image.createImage(chunk4, 0, chunk4.length);

      byte[] chunk5 = readResourceChunk("/art/merged1.bin", 5);
      this.backdrop = Image.createImage(chunk5, 0, chunk5.length);

      byte[] chunk6 = readResourceChunk("/art/merged1.bin", 6);
      this.tileImage = Image.createImage(chunk6, 0, chunk6.length);

      byte[] chunk7 = readResourceChunk("/art/merged1.bin", 7);
      this.obstacleImages[2] = Image.createImage(chunk7, 0, chunk7.length);

      byte[] chunk8 = readResourceChunk("/art/merged1.bin", 8);
      this.obstacleImages[3] = Image.createImage(chunk8, 0, chunk8.length);

      byte[] chunk9 = readResourceChunk("/art/merged1.bin", 9);
      this.obstacleImages[0] = Image.createImage(chunk9, 0, chunk9.length);

      byte[] chunk10 = readResourceChunk("/art/merged1.bin", 10);
      this.obstacleImages[1] = Image.createImage(chunk10, 0, chunk10.length);

      byte[] chunk11 = readResourceChunk("/art/merged1.bin", 11);
      this.powerMeterImage = Image.createImage(chunk11, 0, chunk11.length);

      byte[] chunk12 = readResourceChunk("/art/merged1.bin", 12);
      this.arrowSide = Image.createImage(chunk12, 0, chunk12.length);

      byte[] chunk13 = readResourceChunk("/art/merged1.bin", 13);
      hudPanels = Image.createImage(chunk13, 0, chunk13.length);

      byte[] chunk14 = readResourceChunk("/art/merged1.bin", 14);
      menuBars = Image.createImage(chunk14, 0, chunk14.length);

      byte[] chunk15 = readResourceChunk("/art/merged1.bin", 15);
      this.slopeArrowImage = Image.createImage(chunk15, 0, chunk15.length);
    }
    catch (Exception e)
    {
      System.out.println("rfail");
    }
    this.loadProgress = 30;
    repaint();
    serviceRepaints();

    this.arrowUp = Image.createImage(24, 24);
    this.arrowLeft = Image.createImage(24, 24);
    this.arrowRight = Image.createImage(14, 14);

    this.loadProgress = 50;
    repaint();

    Graphics imageGraphics = this.arrowUp.getGraphics();
    // hudPanels holds frames 26 pixels apart, so offsets 0, -26 and -52 copy frames 0, 1 and 2.
    // Anchor 20 is TOP|LEFT.
    imageGraphics.drawImage(hudPanels, 0, 0, 20);
    imageGraphics = this.arrowLeft.getGraphics();
    imageGraphics.drawImage(hudPanels, -26, 0, 20);
    imageGraphics = this.arrowRight.getGraphics();
    imageGraphics.drawImage(hudPanels, -52, 0, 20);

    this.barImage = Image.createImage(85, 18);
    this.barHighlight = Image.createImage(85, 18);
    imageGraphics = this.barImage.getGraphics();
    imageGraphics.drawImage(menuBars, 0, 0, 20);
    imageGraphics = this.barHighlight.getGraphics();
    // menuBars stacks two 85x18 bars, and drawing at y=-18 copies the lower one as the
    // highlight.
    imageGraphics.drawImage(menuBars, 0, -18, 20);

    this.loadProgress = 80;
    repaint();
    serviceRepaints();

    // Created with ARGB 0, so unpainted pixels stay fully transparent.
    this.scrollUpArrow = DirectUtils.createImage(5, 6, 0);
    this.arrowDown = DirectUtils.createImage(5, 6, 0);

    imageGraphics = this.scrollUpArrow.getGraphics();
    fillOrFrameRect(imageGraphics,0,1,0,0,5,6);

    // Yellow (0xFFFF00) triangle pointing up, drawn as three bands of two rows with widths 1, 3
    // and 5.
    imageGraphics.setColor(16776960);
    imageGraphics.drawLine(2, 0, 2, 0);
    imageGraphics.drawLine(2, 1, 2, 1);

    imageGraphics.drawLine(1, 2, 3, 2);
    imageGraphics.drawLine(1, 3, 3, 3);

    imageGraphics.drawLine(0, 4, 4, 4);
    imageGraphics.drawLine(0, 5, 4, 5);

    this.loadProgress = 90;
    repaint();
    serviceRepaints();

    imageGraphics = this.arrowDown.getGraphics();
    // Unlike scrollUpArrow, this image is filled opaque black first. The triangle then points down with
    // widths 5, 3 and 1.
    imageGraphics.setColor(0);
    imageGraphics.fillRect(0, 0, 5, 6);

    imageGraphics.setColor(16776960);
    imageGraphics.drawLine(0, 0, 4, 0);
    imageGraphics.drawLine(0, 1, 4, 1);

    imageGraphics.drawLine(1, 2, 3, 2);
    imageGraphics.drawLine(1, 3, 3, 3);

    imageGraphics.drawLine(2, 4, 2, 4);
    imageGraphics.drawLine(2, 5, 2, 5);

    this.sounds[1] = new Sound(this.jingleTune, 1);
    // An IllegalStateException from the vibra call is ignored so that loading continues.
    try {
      DeviceControl.startVibra(0, 0L);
    }
    catch (IllegalStateException e)
    {
    }
    // The property is folded to lower case. "static" and "wapstatic" become "static", and every
    // other value, including a missing one, becomes "off".
    String s = ((MIDlet)this.app).getAppProperty("MoreGames_Impl");
    if (s == null)
      s = "off";
    else {
      s = s.toLowerCase();

      if ((s.equals("static")) || (s.equals("wap")) || (s.equals("wapstatic")))
      {
        ((MIDlet)this.app).getAppProperty("MoreGames_WAP_URI");
        if (s.equals("wap")) {
          s = "off";
        }
        if (s.equals("wapstatic")) {
          s = "static";
        }
      }
      else
      {
        s = "off";
      }
    }
    if (s == null)
      GameCanvas.instanceCount = 0;
    else if (s.equals("static"))
      GameCanvas.instanceCount = 1;
    else if (s.equals("wap"))
      GameCanvas.instanceCount = 2;
    else if (s.equals("off"))
      GameCanvas.instanceCount = 0;
    else {
      GameCanvas.instanceCount = 0;
    }

    // menuItemCounts is static, so the decrement applies to all instances and repeats on every call;
    // 8 becomes 7 after one load.
    if (GameCanvas.instanceCount == 0)
      GameCanvas.menuItemCounts[0] += -1;
  }

  // Each chunk is preceded by its length, stored as two base-100 digits.
  private byte[] readResourceChunk(String path, int chunkIndex)
    throws IOException
  {
    InputStream stream = getClass().getResourceAsStream(path);
    if (stream == null) {
      throw new IOException();
    }
    // Each byte is read as a signed value, so digits 3 and 25 give a chunk length of 3*100+25 =
    // 325. A read at end of stream yields -1 and makes the length negative.
    int i = (byte) stream.read() * 100 + (byte) stream.read();
    // Chunk n is reached by skipping the n earlier payloads. Each has its own two-byte prefix, so
    // index 2 skips two payloads and reads three prefixes.
    for (int j = 0; j < chunkIndex; ++j) {
      stream.skip(i);
      i = (byte) stream.read() * 100 + (byte) stream.read();
    }
    byte[] chunkBytes = new byte[i];
    for (int k = 0; k < i; ++k) {
      chunkBytes[k] = (byte) stream.read();
    }
    stream.close();
    return chunkBytes;
  }

  private void loadCourseFile(String path, int holeRecord)
    throws IOException
  {
    InputStream stream = getClass().getResourceAsStream(path);
    if (stream == null) {
      throw new IOException();
    }
    // The first 18 bytes hold one par per hole. Only the low four bits are kept, so the
    // values fall in 0..15.
    for (int i = 0; i < 18; ++i) {
      this.holePars[i] = (byte)(stream.read() & 0xF);
    }
    // Map chunks follow the pars in the same length-prefixed layout as readResourceChunk.
    // holeData must already hold at least as many bytes as the chosen chunk.
    int j = (byte) stream.read() * 100 + (byte) stream.read();
    for (int k = 0; k < holeRecord; ++k) {
      stream.skip(j);
      j = (byte) stream.read() * 100 + (byte) stream.read();
    }
    for (int l = 0; l < j; ++l)
      this.holeData[l] = (byte) stream.read();
    stream.close();
  }

  private void nextHole(int mode)
  {
    this.ballsVisible = false;
    resetArrays();

    this.holeIndex += 1;
    // After the last hole the counters reset and screen 3 is shown instead of a new hole.
    if (this.holeIndex >= this.holeCount)
    {
      this.messageTimer = 0;
      this.holeIndex = 0;
      this.courseIndex = 0;

      this.saveData[0] = 51;

      this.screenId = 3;
      this.screenStep = 0;
      this.lastHoleStrokes[1] = 0; this.lastHoleStrokes[0] = 0;
      return;
    }

    // messageTimer is 1 while the blocking repaint runs, so that frame is drawn before
    // setupHole. It is cleared again at the end.
    this.messageTimer = 1;
    repaint();serviceRepaints();

    setupHole(mode);

    // holeIndex indexes the 18 loaded pars.
    this.holePar = this.holePars[this.holeIndex];

    this.screenId = 6;
    this.screenStep = 0;
    this.playPhase = 1;
    this.phaseCounter = 0;

    // holeStrokes is copied into lastHoleStrokes before it is cleared, so this order must stay.
    for (int i = 0; i < 2; ++i) {
      this.lastHoleStrokes[i] = this.holeStrokes[i];
      this.holeStrokes[i] = 0;

      this.ballPosX[i] = this.holeTeeX;
      this.ballPosY[i] = this.holeTeeY;
      this.ballLie[i] = 7;
    }

    this.holeDistanceYards = 0;
    this.viewScale = 1;
    this.aimCursorVisible = false;
    this.ballInMotion = false;

    // windStrength ends in 2..20, because remainders 0 and 1 and any negative remainder are raised to
    // 2.
    this.windStrength = (nextRandomValue() % 21);
    if (this.windStrength < 2) {
      this.windStrength = 2;
    }
    this.windArrowFrame = 0;
    this.windArrowTimer = 0;

    if (!(restoringGame))
    {
      // slopeDirection lands in 0..7 and slopeStrength in 1..3, with a zero raised to 1.
      this.slopeDirection = (random.nextInt() & 0x7);
      this.slopeStrength = (random.nextInt() & 0x3);
      if (this.slopeStrength == 0)
        this.slopeStrength = 1;
       restoringGame = false;
    }

    this.messageTimer = 0;
  }

  private void quitGame()
  {
    resetArrays();
    this.app.exitGame();
  }

  private void updateComputerTurn()
  {
    this.computerTurn = 0;
    if (this.playerCount == 1)
      return;
    if ((this.activePlayer > 0) && (this.secondPlayerHuman == 0))
      this.computerTurn = 1;
  }

  private void chooseActivePlayer()
  {
    this.computerTurn = 0;
    this.activePlayer = 0;

    if (this.playerCount == 1)
      return;

    for (int j = 0; j < this.playerCount; ++j)
    {

      // A ball whose holeStrokes reached maxStrokes is parked next to the cup as lie 6, and the other
      // player moves.
      if (this.holeStrokes[j] < this.maxStrokes)
        continue;
      this.ballLie[j] = 6;
      this.ballPosX[j] = (this.cupX + 1);
      this.ballPosY[j] = (this.cupY + 1);
      this.activePlayer = (j ^ 0x1);
      loadSwingAnim(this.activePlayer);
      updateComputerTurn();
      return;
    }

    loadSwingAnim(this.activePlayer);

    // At the start of a round both balls lie on the tee (7). Player 0 opens the first hole; on later
    // holes player 1 opens when player 0 scored more.
    if ((this.ballLie[0] == 7) && (this.ballLie[1] == 7)) {
      if (this.holeIndex == 0)
        return;
      if (this.lastHoleStrokes[0] > this.lastHoleStrokes[1]) {
        this.activePlayer = 1;
        updateComputerTurn();
        loadSwingAnim(this.activePlayer);
      }

      return;
    }

    // If exactly one ball lies at 6 or 3, the other one plays.
    if (((this.ballLie[0] == 6) || (this.ballLie[0] == 3)) && (this.ballLie[1] != 6) && (this.ballLie[1] != 3))
    {
      this.activePlayer = 1;
      updateComputerTurn();
      loadSwingAnim(this.activePlayer);

      return;
    }

    if (((this.ballLie[1] == 6) || (this.ballLie[1] == 3)) && (this.ballLie[0] != 6) && (this.ballLie[0] != 3))
    {
      this.activePlayer = 0;
      updateComputerTurn();
      loadSwingAnim(this.activePlayer);

      return;
    }

    // computeHoleDistance overwrites holeDeltaX, holeDeltaY, holeDistanceYards and holePixelDistance. When both calls run,
    // these fields describe player 1 afterwards.
    computeHoleDistance(0);
    int i = this.holeDistanceFeet;

    if (this.ballLie[0] == 6) {
      this.activePlayer = 1;
      updateComputerTurn();
      loadSwingAnim(this.activePlayer);

      return;
    }

    computeHoleDistance(1);
    int k = this.holeDistanceFeet;

    if (this.ballLie[1] == 6) {
      this.activePlayer = 0;
      loadSwingAnim(this.activePlayer);

      return;
    }

    // The ball with the higher holeDistanceFeet plays, and a tie goes to player 0.
    if (k > i) {
      this.activePlayer = 1;
    }
    updateComputerTurn();
    loadSwingAnim(this.activePlayer);
  }

  private void computeHoleDistance(int playerIndex)
  {
    this.holeDeltaX = this.cupX - this.ballPosX[playerIndex];
    int k = this.holeDeltaX;
    if (k < 0)
      k = -k;
    this.holeDeltaY = this.cupY - this.ballPosY[playerIndex];
    int l = this.holeDeltaY;
    if (l < 0) {
      l = -l;
    }

    // Octagonal length estimate: the longer leg plus a quarter of the shorter one, e.g. |dx|=8,
    // |dy|=4 gives 9.
    if (k > l)
      this.holeDistanceYards = (k + l / 4);
    else {
      this.holeDistanceYards = (l + k / 4);
    }

    if (this.viewScale > this.zoomThreshold)
      this.holePixelDistance = this.holePixelDistance * 108 / 100;
    this.holePixelDistance = this.holeDistanceYards;

    // For a length of 9 with viewScale 1, holeDistanceFeet = 9*3 = 27, then 27*3/2 = 40, then +1 = 41.
    // holeDistanceYards becomes 9*3/2 = 13. Both shrink as viewScale grows.
    this.holeDistanceFeet = (this.holeDistanceYards * 3);
    this.holeDistanceYards = (this.holeDistanceYards * 3 / 2);
    this.holeDistanceYards /= this.viewScale;

    this.holeDistanceFeet = (this.holeDistanceFeet * 3 / 2);
    this.holeDistanceFeet /= this.viewScale;

    // The +1 keeps holeDistanceFeet at least 1 even when the ball and the cup coincide.
    this.holeDistanceFeet += 1;
  }

  private void prepareShot()
  {
    int i = 0;

    chooseActivePlayer();
    computeHoleDistance(this.activePlayer);

    int l = this.holeDistanceYards;
    int k;
    // Scans down from index 12 and stops at the first entry greater than the distance, or at 0. A
    // stop strictly between 0 and 12 is then moved one step up.
    for (k = 12; (k > 0) && (this.clubDistances[k] <= l); --k);
    if ((k < 12) && (k > 0)) {
      ++k;
    }
    this.clubIndex = k;

    if ((this.clubIndex == 0) && (this.ballLie[this.activePlayer] != 7))
      this.clubIndex += 1;
    if ((this.ballLie[this.activePlayer] == 3) || (this.viewScale > this.zoomThreshold))
    {
      this.clubIndex = 13;
    }

    if (this.ballLie[this.activePlayer] == 4)
      this.clubIndex = 11;
    // clubDistances must hold at least 14 entries because index 13 is used. The type 4 override runs
    // last and wins over the earlier ones.
    this.clubDistance = this.clubDistances[this.clubIndex];
  }

  private void handleAimAction(int aimAction)
  {

    this.lastAimAction = aimAction;
    this.aimAssistAction = aimAction;

    switch (this.lastAimAction)
    {
    case 0:
      this.shadowX[this.activePlayer] = this.ballPosX[this.activePlayer];
      this.shadowY[this.activePlayer] = this.ballPosY[this.activePlayer];

      this.flightStartX[this.activePlayer] = this.ballPosX[this.activePlayer];
      this.flightStartY[this.activePlayer] = this.ballPosY[this.activePlayer];

      computeHeading((short)this.holeDeltaX, (short)this.holeDeltaY);
      this.powerPercent = 100;
      computeAimLength();
      this.plannedShotLength = this.aimLength;
      this.aimTurnOffset = 0;

      if (this.viewScale > this.zoomThreshold) {
        this.puttPowerPercent = this.powerPercent;
        this.cursorX = this.cupX;
        this.cursorY = this.cupY;
      }
      else
      {
        updateAimPoint();
      }

      break;
    case 1:
      ++this.powerPercent;

      if (this.viewScale > this.zoomThreshold) {
        ++this.powerPercent;
        computeAimLength();
        this.plannedShotLength = this.aimLength;
      }
      else {
        if (this.powerPercent > 110) {
          if (this.clubIndex >= 1) {
            --this.clubIndex;
            // Rescales powerPercent so that clubDistance*powerPercent stays near its old value: speed
            // 50 with a new entry of 60 gives 50*110/60 = 91.
            this.powerPercent = (this.clubDistance * 110);
            this.clubDistance = this.clubDistances[this.clubIndex];
            this.powerPercent /= this.clubDistance;
            computeAimLength();
            this.plannedShotLength = this.aimLength;
          } else {
            this.powerPercent = 110;
          }
        }

        updateAimPoint();
      }

      break;
    case 2:
      --this.powerPercent;

      if (this.viewScale > this.zoomThreshold) {
        --this.powerPercent;
        computeAimLength();
        this.plannedShotLength = this.aimLength;
      }
      else {
        if ((this.powerPercent < 80) && (this.clubIndex < 12)) {
          ++this.clubIndex;
          // Same rescaling at the lower bound: speed 50 with a new entry of 40 gives 50*80/40 =
          // 100.
          this.powerPercent = (this.clubDistance * 80);
          this.clubDistance = this.clubDistances[this.clubIndex];
          this.powerPercent /= this.clubDistance;
          computeAimLength();
          this.plannedShotLength = this.aimLength;
        }

        // The floor of 4 applies after any rescaling.
        if (this.powerPercent < 4) {
          this.powerPercent = 4;
        }

        updateAimPoint();
      }

      break;
    case 3:
      if (this.viewScale > this.zoomThreshold) {
        // In this mode the aim turns two steps per press and stops turning once aimTurnOffset reaches
        // -aimTurnLimit.
        this.aimTurnOffset -= 2;
        if (this.aimTurnOffset <= -this.aimTurnLimit)
          break;
        rotateHeading(-2);
      }
      else
      {
        rotateHeading(-1);
      }

      updateAimPoint();

      break;
    case 4:
      if (this.viewScale > this.zoomThreshold) {
        this.aimTurnOffset += 2;
        if (this.aimTurnOffset >= this.aimTurnLimit)
          break;
        rotateHeading(2);
      }
      else
      {
        rotateHeading(1);
      }

      updateAimPoint();

      break;
    case 5:
      this.cursorY -= 2;
      if (this.cursorY < 0) {
        this.cursorY = 0;
      }
      else
      {
        int k;
        // A cursor step is kept only when the tile under it is type 3 or 6. Otherwise the step is
        // undone and the aim stays as it was.
        if (((k = probeTileAt(this.cursorX, this.cursorY, 0)) == 3) || (k == 6)) {
          k = this.cursorX - this.ballPosX[this.activePlayer];
          int l = this.cursorY - this.ballPosY[this.activePlayer];

          computeHeading((short)k, (short)l);
          computeMagnitude(k, l);
        }
        else {
          this.cursorY += 2;
        }
      }

      break;
    case 6:
      this.cursorY += 2;
      // The cursor is clamped to y 0..208. On the x axis, a step reaching 176 is set back to 174.
      if (this.cursorY >= 208) {
        this.cursorY = 208;
      }
      else
      {
        int i1 = probeTileAt(this.cursorX, this.cursorY, 0);
        if ((i1 == 3) || (i1 == 6)) {
          i1 = this.cursorX - this.ballPosX[this.activePlayer];
          int i2 = this.cursorY - this.ballPosY[this.activePlayer];

          computeHeading((short)i1, (short)i2);
          computeMagnitude(i1, i2);
        }
        else {
          this.cursorY -= 2;
        }
      }

      break;
    case 7:
      this.cursorX -= 2;
      if (this.cursorX < 0) {
        this.cursorX = 0;
      }
      else
      {
        int i3 = probeTileAt(this.cursorX, this.cursorY, 0);
        if ((i3 == 3) || (i3 == 6)) {
          i3 = this.cursorX - this.ballPosX[this.activePlayer];
          int i4 = this.cursorY - this.ballPosY[this.activePlayer];

          computeHeading((short)i3, (short)i4);
          computeMagnitude(i3, i4);
        }
        else {
          this.cursorX += 2;
        }
      }

      break;
    case 8:
      this.cursorX += 2;
      if (this.cursorX >= 176) {
        this.cursorX = 174;
      }
      else
      {
        int i5 = probeTileAt(this.cursorX, this.cursorY, 0);
        if ((i5 == 3) || (i5 == 6)) {
          i5 = this.cursorX - this.ballPosX[this.activePlayer];
          int i6 = this.cursorY - this.ballPosY[this.activePlayer];

          computeHeading((short)i5, (short)i6);
          computeMagnitude(i5, i6);
        }
        else {
          this.cursorX -= 2;
        }
      }

      break;
    default:
      break;
    }

    // Everything below runs only when viewScale exceeds zoomThreshold.
    if (this.viewScale <= this.zoomThreshold)
      return;

    int[] putterOffsetX = { -13, -12, -10, -6, -1, -2, -3, -10 };
    int[] putterOffsetY = { -6, -9, -13, -11, -8, -4, -1, -1 };

    // Pick the icon for the 18-step direction sector the aim falls in.
    this.putterFrame = 0;
    // Sector 0 wraps around and covers codes 0..8 and 135..143. Sector i covers 9+18(i-1) to
    // 26+18(i-1), so code 40 falls in sector 2.
    int rangeStart = 9;
    for (int i = 1; i < 8; ++i) {
      if ((this.shotHeading >= rangeStart) & (this.shotHeading < rangeStart + 18)) {
        this.putterFrame = i;
        break;
      }
      rangeStart += 18;
    }
    this.putterX = (putterOffsetX[this.putterFrame] + this.ballPosX[this.activePlayer]);
    this.putterY = (putterOffsetY[this.putterFrame] + this.ballPosY[this.activePlayer]);

    // Keeps the icon on screen, with x in 1..161 and y between 1 and mapRowCount-15.
    if (this.putterX > 161)
      this.putterX = 161;
    if (this.putterX < 1) {
      this.putterX = 1;
    }
    if (this.putterY < 1) {
      this.putterY = 1;
    }
    if (this.putterY > this.mapRowCount - 15) {
      this.putterY = (this.mapRowCount - 15);
    }

    loadPuttanFrames();
    this.puttAnimStep = 0;

    this.tapIn = 0;
    // Close aims, with holeDistanceFeet below 8, put the target just next to the ball at ball+1 on each
    // axis.
    if (this.holeDistanceFeet >= 8)
      return;
    this.tapIn = 1;
    this.landingX = (this.cupX + 1);
    this.landingY = (this.cupY + 1);
  }

  public final int checkShotPath(int probeLength, int probeHeading)
  {
    int[] probeVector = { 0, 0 };

    computeVector(probeLength, probeVector, probeHeading);
    // The vector components carry 8 fractional bits; shifting right by 8 gives whole pixels.
    int i = probeVector[0] >> 8;
    int j = probeVector[1] >> 8;

    this.landingX = (this.ballPosX[this.activePlayer] + i);
    this.landingY = (this.ballPosY[this.activePlayer] + j);

    int k = sampleTileAt(this.landingX, this.landingY);
    // The end point is tested before the path, so tile 0 or 5 there returns 1 even if a sample
    // along the way would return 2.
    if ((k == 5) || (k == 0)) {
      return 1;
    }
    // Samples start at 2048 and step by 2048, stopping more than 2048 short of probeLength, so a
    // probeLength of 4096 or less tests no intermediate points.
    for (int l = 0x800; l < probeLength - 2048; l += 2048) {
      computeVector(l, probeVector, probeHeading);
      i = probeVector[0] >> 8;
      j = probeVector[1] >> 8;

      k = sampleTileAt(this.ballPosX[this.activePlayer] + i, this.ballPosY[this.activePlayer] + j);
      if ((k >= 20) && (k < 60)) {
        return 2;
      }
    }
    return 0;
  }

  /**
   * Turns a vector into a direction code 0..143 in screen coordinates: 0 points up (negative y),
   * 36 right, 72 down and 108 left, so each quarter turn has 36 steps. A zero vector also yields
   * 0.
   */
  private void computeHeading(short vectorX, short vectorY)
  {
    int j = 0;
    int k = 0;
    int l = 0;

    int i = vectorX;
    int i4 = vectorY;

    if ((i == 0) && (i4 == 0)) {
      this.shotHeading = 0;
      return;
    }

    if (i == 0) {
      if (i4 < 0)
        this.shotHeading = 0;
      else
        this.shotHeading = 72;

      return;
    }

    if (i4 == 0) {
      if (i < 0)
        this.shotHeading = 108;
      else
        this.shotHeading = 36;

      return;
    }

    if (i < 0) {
      i = -i;
    }
    if (i4 < 0) {
      i4 = -i4;
    }

    if (i == i4) {
      if (vectorX > 0) {
        if (vectorY < 0)
          this.shotHeading = 18;
        else
          this.shotHeading = 54;
      }
      else if (vectorY < 0)
        this.shotHeading = 126;
      else
        this.shotHeading = 90;

      return;
    }

    if (i < i4) {
      // Ratio of the shorter leg to the longer one, scaled to 0..1023; for dx=3, dy=-10 it is
      // 1024*3/10 = 307.
      j = 1024 * i / i4;
      k = 0;
    } else {
      j = 1024 * i4 / i;
      k = 1;
    }

    // l counts the leading thresholds the ratio reaches, 0..17, so angleThresholds needs 17
    // ascending entries. k records whether the horizontal leg was the longer one.
    for (l = 0; (l < 17) && (j >= this.angleThresholds[l]); ++l);
    // With the vertical leg longer, l is measured from the nearest vertical axis (0 or 72);
    // otherwise it is measured from the nearest horizontal one (36 or 108).
    if (k == 0) {
      if (vectorX > 0) {
        if (vectorY < 0)
          j = l;
        else
          j = 72 - l;
      }
      else if (vectorY < 0)
        j = 144 - l;
      else {
        j = 72 + l;
      }
    }
    else if (vectorX > 0) {
      if (vectorY < 0)
        j = 36 - l;
      else
        j = 36 + l;
    }
    else if (vectorY < 0)
      j = 108 + l;
    else {
      j = 108 - l;
    }

    this.shotHeading = j;
  }

   // Headings run over 144 steps; the result is wrapped back into 0..143.
   private void rotateHeading(int amount) {
      // Only one wrap is applied, so the amount must lie within -144..144.
      this.shotHeading += amount;
      if (this.shotHeading < 0) {
         this.shotHeading = 144 + this.shotHeading;
      }

      if (this.shotHeading > 143) {
         this.shotHeading -= 144;
      }

   }

   private void updateAimPoint() {
      int[] vector = new int[]{0, 0};
      if (this.holeDistanceYards == 0) {
         this.holeDistanceYards = 1;
         this.holeDistanceFeet = 3;
      }

      // Example: holeDistanceYards 20 and viewScale 3 give (30 << 8) * 3 * 2 / 3 - 10240 = 5120. With
      // viewScale 1 the limit is negative, so the edge check below is skipped for any
      // non-negative power.
      int limit = ((this.holeDistanceYards + 10) << 8) * this.viewScale * 2 / 3 - 10240;
      this.puttPowerPercent = this.powerPercent;
      this.computeAimLength();
      int power = this.aimLength;
      vector[1] = 0;
      vector[0] = 0;
      this.computeVector(power, vector, this.shotHeading);
      // Shifting converts 8.8 fixed point to pixels and rounds toward negative infinity, e.g. -1
      // becomes -1.
      int greenOffsetX = vector[0] >> 8;
      int greenOffsetY = vector[1] >> 8;
      int x = this.ballPosX[this.activePlayer] + greenOffsetX;
      int y = this.ballPosY[this.activePlayer] + greenOffsetY;
      this.aimAssistTries = 0;
      if (this.aimAssistAction == 0 && this.ballLie[this.activePlayer] != 3 && power < limit) {
         int originalOffset = greenOffsetX;
         ++this.aimAssistTries;
         y = this.ballPosY[this.activePlayer] + greenOffsetY;
         // The edge x comes from fairwayCenters at the target row, so y must be a valid index into
         // the map. Only when the edge differs from the plain offset is the heading recomputed and
         // the edge used.
         x = this.fairwayCenters[y];
         int edgeOffset = x - this.ballPosX[this.activePlayer];
         if (originalOffset != edgeOffset) {
            ++this.aimAssistAction;
            this.computeHeading((short) edgeOffset, (short) greenOffsetY);
            x = this.ballPosX[this.activePlayer] + edgeOffset;
            y = this.ballPosY[this.activePlayer] + greenOffsetY;
         }
      }

      this.cursorX = x;
      this.cursorY = y;
      this.rollY = 0;
      this.rollX = 0;
      this.ballPhase = 0;
      if (this.computerTurn == 1) {
         int startPower = power;
         int testPower = power;
         int savedDirection = this.shotHeading;
         this.landingX = this.cursorX;
         this.landingY = this.cursorY;
         int maxPower = (this.clubDistances[1] << 8) * 2 / 3;
         int state = 0;
         int step = 2048;
         int turn = 2;
         // Searches for a power and heading whose path is clear, widening the search each round.
         if (this.ballLie[this.activePlayer] != 3) {
            while (true) {
               testPower = startPower;
               this.shotHeading = savedDirection;
               if (state == 0) {
                  if (this.checkShotPath(testPower, this.shotHeading) == 0) {
                     break;
                  }

                  state = 1;
               }

               if (state == 1) {
                  // Power is raised only while below maxPower + step. Since step grows each round,
                  // this bound grows with it.
                  if (testPower < maxPower + step) {
                     testPower += step;
                     if (this.checkShotPath(testPower, this.shotHeading) == 0) {
                        this.plannedShotLength = testPower;
                        startPower = testPower;
                        break;
                     }
                  }

                  state = 2;
                  continue;
               }

               if (state == 2) {
                  // Lowering needs testPower above 4 steps, so a lowered probe always stays above
                  // 3 steps and never reaches zero.
                  if (testPower > 4 * step) {
                     testPower -= step;
                     if (this.checkShotPath(testPower, this.shotHeading) == 0) {
                        break;
                     }
                  }

                  state = 3;
                  continue;
               }

               if (state == 3) {
                  this.rotateHeading(turn);
                  if (this.checkShotPath(testPower, this.shotHeading) == 0) {
                     break;
                  }

                  state = 4;
               } else if (state == 4) {
                  this.rotateHeading(-turn);
                  if (this.checkShotPath(testPower, this.shotHeading) == 0) {
                     break;
                  }

                  state = 1;
                  // A full round failed, so the next round searches wider. The second round probes
                  // 4096 (16 pixels once shifted) above and below, and 4 heading steps either
                  // side.
                  step += 2048;
                  turn += 2;
               }
            }
         }

         this.cursorX = this.landingX;
         this.cursorY = this.landingY;
         // A break in state 0, 1, 3 or 4 leaves testPower equal to startPower, which gives the
         // full fullPowerSpan. From state 2, e.g. start 40 and test 32 pixels with fullPowerSpan 100, it
         // gives 80. The result is then stored as impactX minus that share.
         this.autoPowerX = testPower * this.fullPowerSpan / startPower;
         this.autoPowerX = this.impactX - this.autoPowerX;
      }

   }

   // Scales the unit vector of the given heading (cos/sin tables hold thousandths) by the given length.
   private void computeVector(int length, int[] result, int heading) {
      result[0] = 0;
      result[1] = 0;
      int index = heading;
      int dirX;
      int dirY;
      // The heading must be 0..143. Outside that range the reflected index leaves the tables and
      // the lookup throws. Each 18-step band reflects to an index 0..18, so both tables need 19
      // entries.
      if (heading < 18) {
         dirX = this.sineTable[index];
         dirY = -this.cosineTable[index];
      } else if (index < 36) {
         int offset = 36 - index;
         dirX = this.cosineTable[offset];
         dirY = -this.sineTable[offset];
      } else if (index < 54) {
         int offset = index - 36;
         dirX = this.cosineTable[offset];
         dirY = this.sineTable[offset];
      } else if (index < 72) {
         int offset = 72 - index;
         dirX = this.sineTable[offset];
         dirY = this.cosineTable[offset];
      } else if (index < 90) {
         int offset = index - 72;
         dirX = -this.sineTable[offset];
         dirY = this.cosineTable[offset];
      } else if (index < 108) {
         int offset = 108 - index;
         dirX = -this.cosineTable[offset];
         dirY = this.sineTable[offset];
      } else if (index < 126) {
         int offset = index - 108;
         dirX = -this.cosineTable[offset];
         dirY = -this.sineTable[offset];
      } else {
         int offset = 144 - index;
         dirX = -this.sineTable[offset];
         dirY = -this.cosineTable[offset];
      }

      // The multiply runs before the divide, so table value times length must fit in an int.
      // Example: 707 * 2560 / 1000 = 1809. Division truncates toward zero.
      result[0] = dirX * length / 1000;
      result[1] = dirY * length / 1000;
   }

   // Approximates the vector length as the larger side plus a quarter of the smaller one.
   private void computeMagnitude(int dx, int dy) {
      if (dx < 0) {
         dx = -dx;
      }

      if (dy < 0) {
         dy = -dy;
      }

      // Example: dx -12 and dy 5 give 12 + 1 = 13, stored as 3328 after the shift.
      if (dx > dy) {
         this.plannedShotLength = dx + dy / 4;
      } else {
         this.plannedShotLength = dy + dx / 4;
      }

      this.plannedShotLength <<= 8;
   }

   private void computeAimLength() {
      int speed = this.clubDistance;
      if (this.computerTurn == 1 && this.holeDistanceYards < this.clubDistance) {
         speed = this.holeDistanceYards;
      }

      int value;
      if (this.viewScale > this.zoomThreshold) {
         value = this.holePixelDistance * 100 << 8;
      } else {
         // Example: speed 40, powerPercent 100 and viewScale 1 give 682666, so aimLength is
         // 6826.
         value = (speed << 8) * this.powerPercent * this.viewScale * 2 / 3;
      }

      this.aimLength = value / 100;
   }

   private void resolveShot() {
      int[] steerTable = new int[]{0, 1, 1, 2, 2, 3, 3, 4, 5};
      int[] vector = new int[]{0, 0};
      int savedDirection = this.shotHeading;
      int barEnd = this.powerMarkX;
      if (barEnd > this.impactX) {
         barEnd = this.impactX;
      }

      // fullPowerSpan must be non-zero. Example: impactX 60, powerMarkX 20 and fullPowerSpan 40 give 100
      // percent.
      int percent = (this.impactX - barEnd) * 100 / this.fullPowerSpan;
      this.powerPercent = percent;
      int power = this.plannedShotLength;
      // This return runs before any turn, so heading, drift and target stay unchanged. Only
      // powerPercent has been updated.
      if (this.viewScale > this.zoomThreshold && this.lastAimAction == 1 && percent == 100) {
         return;
      }

      int shotPower = power * percent / 100;
      int offset = this.impactX - this.accuracyMarkX;
      if (this.viewScale > this.zoomThreshold) {
         offset = 0;
      }

      int steer = offset;
      if (offset < 0) {
         steer = -steer;
      }

      if (steer > 8) {
         steer = 8;
      }

      int turn = steerTable[steer];
      if (offset > 0) {
         turn = -turn;
      }

      // On the first count the turn is halved unless the terrain is 3 or 6.
      if (this.viewScale == 1 && this.terrain != 3 && this.terrain != 6) {
         turn /= 2;
      }

      this.rotateHeading(turn);
      this.driftX = 0;
      this.driftY = 0;
      if (this.viewScale < this.zoomThreshold) {
         int wind = this.windStrength;
         int windDirection = this.windHeading;
         if (this.computerTurn == 1) {
            wind = wind * 25 / 100;
         }

         // Wind length is windStrength percent of the shot power, quartered when computerTurn is 1.
         // windHeading * 18 lands on a band start, so windHeading must be 0..7.
         this.computeVector(shotPower * wind / 100, vector, windDirection * 18);
         this.driftX = vector[0];
         this.driftY = vector[1];
         if (this.viewScale == 1 && this.terrain != 3 && this.terrain != 6 && this.computerTurn == 0) {
            int side;
            if (offset > 0) {
               side = 6;
            } else {
               side = 2;
            }

            // Side 6 or 2 means heading 108 or 36. Example: steer 8 with shotPower 10000 gives
            // 10000 * 8 * 21 / 200 / 8 = 1050. Only the x part is added to the drift.
            this.computeVector(shotPower * steer * 21 / 200 / 8, vector, side * 18);
            this.driftX += vector[0];
         }
      }

      int factor;
      switch (this.powerStat[this.activePlayer]) {
      case 1:
         factor = 90;
         break;
      case 2:
         factor = 95;
         break;
      case 3:
         factor = 115;
         break;
      case 4:
         factor = 112;
         break;
      default:
         factor = 100;
         break;
      }

      int speed = shotPower * factor / 100;
      int roll = random.nextInt();
      if (this.ballLie[this.activePlayer] == 1) {
         // nextInt can be negative, so roll % 5 is -4..4 and the cut is 4..12 percent. For type 4,
         // roll % 11 gives a cut of 0..20 percent.
         speed = speed * (100 - (8 + roll % 5)) / 100;
      } else if (this.ballLie[this.activePlayer] == 4) {
         speed = speed * (100 - (10 + roll % 11)) / 100;
      }

      int deviation = 0;
      if (this.ballLie[this.activePlayer] != 7 && this.ballLie[this.activePlayer] != 2) {
         if (this.ballLie[this.activePlayer] == 1) {
            deviation = 5 - this.accuracyStat[this.activePlayer];
         } else if (this.ballLie[this.activePlayer] == 4) {
            int range = this.bunkerStat[this.activePlayer] * 2;
            int randomValue = this.nextRandomValue();
            int picked;
            if (range == 0) {
               picked = 0;
            } else {
               picked = randomValue % range;
            }

            deviation = this.shotHeading * picked / 100;
         }
      } else {
         deviation = (5 - this.accuracyStat[this.activePlayer]) / 2;
      }

      // A random coin flip picks the sign of the deviation.
      if ((random.nextInt() & 1) == 1) {
         deviation = -deviation;
      }

      this.rotateHeading(deviation);
      int change = this.shotHeading - savedDirection;
      if (this.shotHeading < 40 && savedDirection > 100) {
         // Corrects for crossing the 143/0 seam. Example: saved 140 and new 2 give 2 - 140 + 144 =
         // 6.
         change += 144;
      } else if (savedDirection < 40 && this.shotHeading > 100) {
         change -= 144;
      }

      // The total turn per shot is capped at 24 steps either way.
      if (change > 24) {
         this.shotHeading = savedDirection;
         this.rotateHeading(24);
      } else if (change < -24) {
         this.shotHeading = savedDirection;
         this.rotateHeading(-24);
      }

      this.computeVector(speed, vector, this.shotHeading);
      vector[0] += this.driftX;
      vector[1] += this.driftY;
      int dx = vector[0] >> 8;
      int dy = vector[1] >> 8;
      this.landingX = this.ballPosX[this.activePlayer] + dx;
      this.landingY = this.ballPosY[this.activePlayer] + dy;
      this.flightLeg = 0;
      this.runOnX = this.landingX + dx / 10;
      this.runOnY = this.landingY + dy / 10;
      this.runOnRollX = dx / 20;
      this.runOnRollY = dy / 20;
      this.shotLength = speed;
      if (this.viewScale < this.zoomThreshold) {
         this.rollX = dx * 11 / 100;
         this.rollY = dy * 11 / 100;
         return;
      }

      if (this.computerTurn == 1) {
         int chance = this.nextRandomValue() % 100;
         int shortRange = 1;
         if (this.holeDistanceFeet > 15) {
            shortRange = 0;
         }

         int adjustment = speed * 15 / 100;
         // Per skill level: thresholds for a stronger shot, a weaker shot, a left pull and a right pull.
         int[] thresholds = new int[]{25, 50, 70, 90, 15, 30, 50, 70, 20, 40, 60, 80, 15, 30, 45, 60, 15, 30, 45, 60,
               10, 20, 30, 40, 10, 20, 30, 40, 5, 10, 15, 20};
         // nerveStat[1] must be 1..4: level 4 reads rows 0..7 and level 1 reads rows 24..31. An
         // holeDistanceFeet of 15 or less adds 4 and uses the second group of four.
         int row = (3 - (this.nerveStat[1] - 1)) * 8;
         if (shortRange != 0) {
            row += 4;
         }

         // The four thresholds in a group rise, so at most one outcome applies. A chance at or
         // above the fourth leaves the shot unchanged. The adjustment is 15 percent of speed.
         if (chance < thresholds[row]) {
            speed += adjustment;
         } else if (chance < thresholds[row + 1]) {
            speed -= adjustment;
         } else if (chance < thresholds[row + 2]) {
            this.rotateHeading(-6);
         } else if (chance < thresholds[row + 3]) {
            this.rotateHeading(6);
         }

         this.computeVector(speed, vector, this.shotHeading);
         vector[0] += this.driftX;
         vector[1] += this.driftY;
         int aimX = vector[0] >> 8;
         int aimY = vector[1] >> 8;
         this.landingX = this.ballPosX[this.activePlayer] + aimX;
         this.landingY = this.ballPosY[this.activePlayer] + aimY;
         this.shotLength = speed;
      }

   }

   private boolean clampToBounds() {
      boolean clamped = false;
      int bottom = this.mapRowCount;
      int x = this.ballPosX[this.activePlayer];
      int y = this.ballPosY[this.activePlayer];
      // After the first count the bottom edge is fixed at 208 instead of the screen height.
      if (this.viewScale > 1) {
         bottom = 208;
      }

      if (this.ballPosX[this.activePlayer] < 0) {
         // A negative x is reset to 2, not 0.
         x = 2;
         clamped = true;
      } else if (this.ballPosX[this.activePlayer] > 172) {
         x = 172;
         clamped = true;
      }

      if (this.ballPosY[this.activePlayer] < 8) {
         y = 8;
         clamped = true;
      } else if (this.ballPosY[this.activePlayer] > bottom - 8) {
         y = bottom - 8;
         clamped = true;
      }

      if (clamped) {
         // On the second count only a clamp that leaves y at 8 or less is applied. Any other clamp
         // is dropped and reported as false.
         if (this.viewScale == 2 && y > 8) {
            return false;
         }

         this.shadowX[this.activePlayer] = this.ballPosX[this.activePlayer] = x;
         this.shadowY[this.activePlayer] = this.ballPosY[this.activePlayer] = y;
         this.ballInMotion = false;
         this.ballPhase = 2;
      }

      return clamped;
   }

   private void updateBallMotion(boolean restart) {
      if (restart) {
         if (this.tapIn > 0) {
            return;
         }

         this.startFlight();
         this.probeTileAt(this.ballPosX[this.activePlayer], this.ballPosY[this.activePlayer], 0);
         return;
      }

      if (this.tapIn > 0) {
         this.stepsLeft = 0;
      }

      int dx = this.landingX - this.ballPosX[this.activePlayer];
      int dy = this.landingY - this.ballPosY[this.activePlayer];
      int oldX = this.ballPosX[this.activePlayer];
      int oldY = this.ballPosY[this.activePlayer];
      // Arrival means within 1 pixel on both axes or a spent step budget. Past zoomThreshold the
      // position is snapped to the target only while aiming.
      if (dx < 2 && dx > -2 && dy < 2 && dy > -2 || this.stepsLeft <= 0) {
         if (this.viewScale <= this.zoomThreshold || this.tapIn > 0) {
            this.ballPosX[this.activePlayer] = this.landingX;
            this.ballPosY[this.activePlayer] = this.landingY;
         }

         this.clampToBounds();
         this.shadowX[this.activePlayer] = this.ballPosX[this.activePlayer];
         this.shadowY[this.activePlayer] = this.ballPosY[this.activePlayer];
         this.ballInMotion = false;
      }

      // This runs even right after arrival, so stepsLeft may go below zero.
      --this.stepsLeft;
      flight: {
         if (this.ballInMotion) {
            this.accumX += this.stepX;
            this.accumY += this.stepY;
            // The accumulators are 8.8 fixed point. The flag offsets are taken off before the
            // shift, so sub-pixel drift still accumulates.
            this.ballPosX[this.activePlayer] = this.flightStartX[this.activePlayer] + (this.accumX - this.driftOffsetX >> 8);
            this.ballPosY[this.activePlayer] = this.flightStartY[this.activePlayer] + (this.accumY - this.driftOffsetY >> 8);
            boolean hitEdge = this.clampToBounds();
            this.shadowX[this.activePlayer] = this.ballPosX[this.activePlayer];
            this.shadowY[this.activePlayer] = this.ballPosY[this.activePlayer];
            if (this.viewScale > this.zoomThreshold) {
               // stepsLeft counts down, so the impulse is added once 5 ticks have passed since the
               // last one.
               if (this.lastImpulseStep - this.stepsLeft == 5) {
                  this.driftX += this.slopeAccelX;
                  this.driftY += this.slopeAccelY;
                  this.lastImpulseStep = this.stepsLeft;
               }

               this.driftOffsetX -= this.driftX >> 8;
               this.driftOffsetY -= this.driftY >> 8;
            } else {
               // The drift offset grows while driftGrowSteps is positive. It then shrinks for
               // driftShrinkSteps ticks and is finally reset to zero.
               --this.driftGrowSteps;
               if (this.driftGrowSteps <= 0) {
                  --this.driftShrinkSteps;
                  if (this.driftShrinkSteps <= 0) {
                     this.driftOffsetY = 0;
                     this.driftOffsetX = 0;
                  } else {
                     this.driftOffsetX -= this.driftX;
                     this.driftOffsetY -= this.driftY;
                  }
               } else {
                  this.driftOffsetX += this.driftX;
                  this.driftOffsetY += this.driftY;
               }

               if (this.ballPhase == 0) {
                  // The arc rises while stepsToApex is positive and falls after it. When stepsToApex
                  // reaches 0, the step switches to the accel values.
                  if (this.stepsToApex > 0) {
                     this.shadowOffsetX -= this.shadowOffsetStepX;
                     this.shadowOffsetY -= this.shadowOffsetStepY;
                     this.ballHeight += this.heightStep;
                  } else {
                     this.shadowOffsetX += this.shadowOffsetStepX;
                     this.shadowOffsetY += this.shadowOffsetStepY;
                     this.ballHeight -= this.heightStep;
                  }

                  --this.stepsToApex;
                  if (this.stepsToApex == 0) {
                     this.stepX = this.descentStepX;
                     this.stepY = this.descentStepY;
                  }

                  this.shadowX[this.activePlayer] += this.shadowOffsetX >> 8;
                  this.shadowY[this.activePlayer] += this.shadowOffsetY >> 8;
               }
            }

            this.ballHeightBand[this.activePlayer] = 0;
            int height = 0;
            if (this.viewScale < this.zoomThreshold) {
               // Height is ballHeight in whole pixels. Bands at 30, 60 and 90 map to ballHeightBand
               // 0..3.
               if ((height = this.ballHeight >> 8) < 30) {
                  this.ballHeightBand[this.activePlayer] = 0;
               } else if (height < 60) {
                  this.ballHeightBand[this.activePlayer] = 1;
               } else if (height < 90) {
                  this.ballHeightBand[this.activePlayer] = 2;
               } else {
                  this.ballHeightBand[this.activePlayer] = 3;
               }
            }

            if (this.viewScale > this.zoomThreshold) {
               this.ballHeightBand[this.activePlayer] = 1;
            }

            int tile = 2;
            if (this.viewScale > this.zoomThreshold) {
               tile = this.probeTileAt(this.ballPosX[this.activePlayer], this.ballPosY[this.activePlayer], 0);
            } else if (this.ballPhase == 1 || height <= 18) {
               // Mode 1 is passed this tick's movement delta, not a position. It is only probed in
               // phase 1 or at height 18 or less.
               tile = this.probeTileAt(this.ballPosX[this.activePlayer] - oldX, this.ballPosY[this.activePlayer] - oldY, 1);
            }

            if (this.viewScale > this.zoomThreshold && tile != 3 && tile != 6) {
               this.shadowX[this.activePlayer] = this.ballPosX[this.activePlayer] = this.flightStartX[this.activePlayer];
               this.shadowY[this.activePlayer] = this.ballPosY[this.activePlayer] = this.flightStartY[this.activePlayer];
               this.ballInMotion = false;
               this.ballPhase = 1;
            } else if (!hitEdge) {
               // Obstacle tiles 20..60 end the flight below a clearance of 12, or 18 for tile 40.
               // The break skips the remaining checks.
               if (this.ballPhase == 0 && tile >= 20 && tile <= 60) {
                  int clearance = 12;
                  if (tile == 40) {
                     clearance = 18;
                  }

                  if (height < clearance) {
                     this.ballInMotion = false;
                     break flight;
                  }
               }

               if (this.ballPhase == 1 && (tile == 5 || tile == 0)) {
                  this.ballInMotion = false;
               } else if (this.viewScale > this.zoomThreshold) {
                  int ballDx = this.cupX - this.ballPosX[this.activePlayer];
                  int ballDy = this.cupY - this.ballPosY[this.activePlayer];
                  // The ball is captured only when it is within 3 pixels of both the ball and the
                  // target on each axis.
                  if (ballDx < 4 && ballDx > -4 && ballDy < 4 && ballDy > -4) {
                     int targetDx = this.landingX - this.ballPosX[this.activePlayer];
                     int targetDy = this.landingY - this.ballPosY[this.activePlayer];
                     if (targetDx < 4 && targetDx > -4 && targetDy < 4 && targetDy > -4) {
                        this.ballInMotion = false;
                        this.ballPosX[this.activePlayer] = this.cupX;
                        this.ballPosY[this.activePlayer] = this.cupY;
                     }
                  }
               }
            }
         }
      }

      if (this.ballInMotion) {
         return;
      }

      int tile;
      if (this.tapIn > 0) {
         tile = 6;
      } else {
         tile = this.probeTileAt(this.ballPosX[this.activePlayer], this.ballPosY[this.activePlayer], 0);
      }

      this.ballLie[this.activePlayer] = tile;
      this.ballHeightBand[this.activePlayer] = 0;
      if (this.ballPhase == 1) {
         ++this.ballPhase;
      }

      this.penaltyType = 0;
      switch (tile) {
      case 0:
         this.ballPhase = 2;
         this.penaltyType = 1;
         break;
      case 1:
         this.screenStep = 1;
         break;
      case 2:
         // The first stop on tile 2 continues to the forward point, 10 percent further. flightLeg
         // makes this happen once; the second stop ends the shot.
         if (this.flightLeg == 0) {
            ++this.flightLeg;
            this.landingX = this.runOnX;
            this.landingY = this.runOnY;
            this.rollX = this.runOnRollX;
            this.rollY = this.runOnRollY;
            this.startFlight();
            this.ballInMotion = true;
            return;
         }

         this.screenStep = 1;
         break;
      case 3:
         this.ballPhase = 2;
         if (this.viewScale > this.zoomThreshold || this.playerCount == 1 || this.ballLie[this.activePlayer ^ 1] == 6 || this.ballLie[this.activePlayer ^ 1] != 3) {
         }
         break;
      case 4:
         this.ballPhase = 2;
         break;
      case 5:
         this.ballPhase = 2;
         this.penaltyType = 2;
         break;
      case 6:
         this.ballPosX[this.activePlayer] = this.cupX + 1;
         this.ballPosY[this.activePlayer] = this.cupY + 1;
         this.ballPhase = 2;
         break;
      case 7:
         this.ballPhase = 2;
         break;
      default:
         break;
      }

      // Tiles 20..60 bounce the ball back towards the field.
      if (tile >= 20 && tile <= 60) {
         // The addition binds before the shift. Example: powerPercent 100 gives (7 + 12) << 8 =
         // 4864.
         int power = 7 + (this.powerPercent >> 3) << 8;
         int[] vector = new int[]{0, 0};
         int spread = random.nextInt() & 0xf;
         // Near the top edge the ball is moved down 10 pixels and the spread is dropped.
         if (this.ballPosY[this.activePlayer] < 10) {
            this.ballPosY[this.activePlayer] += 10;
            this.flightStartY[this.activePlayer] += 10;
            spread = 0;
         }

         // The spread is 0..15 heading steps, added for x of 64 or more and subtracted otherwise.
         if (this.ballPosX[this.activePlayer] >= 64) {
            this.shotHeading = 108;
            this.rotateHeading(spread);
         } else {
            this.shotHeading = 36;
            this.rotateHeading(-spread);
         }

         this.computeVector(power, vector, (short) this.shotHeading);
         this.rollX = vector[0] >> 8;
         this.rollY = vector[1] >> 8;
         this.flightLeg = 1;
         this.ballPhase = 0;
      }

      // Phase 0 launches a new flight. Phase 2 ends the move, and measureShotDistance runs only when
      // no action is pending.
      if (this.ballPhase == 0) {
         this.startRoll();
      }

      if (this.ballPhase == 2) {
         this.screenStep = 1;
         if (this.penaltyType == 0) {
            this.measureShotDistance();
         }
      }

   }

   private void measureShotDistance() {
      int savedPlayer = this.activePlayer;
      int savedState = this.computerTurn;
      int dx = this.ballPosX[this.activePlayer] - this.shotStartX;
      int dy = this.ballPosY[this.activePlayer] - this.shotStartY;
      if (dx < 0) {
         dx = -dx;
      }

      if (dy < 0) {
         dy = -dy;
      }

      if (dx > dy) {
         this.shotDistance = dx + dy / 4;
      } else {
         this.shotDistance = dy + dx / 4;
      }

      // Example: dx 40, dy 12 and viewScale 2 give 43 * 3 / 2 / 2 = 32. viewScale must be
      // non-zero.
      this.shotDistance *= 3;
      this.shotDistance /= 2;
      this.shotDistance /= this.viewScale;
      if (this.penaltyType != 0) {
         this.resolveShot();
         this.computeHoleDistance(this.activePlayer);
      }

      // The player and animation state are restored after the calls above.
      this.activePlayer = savedPlayer;
      this.computerTurn = savedState;
   }

    /**
     * Resets all per-move state and turns the gap to (landingX, landingY) into per-step increments
     * in 8.8 fixed point. ballPosX, ballPosY, flightStartX and flightStartY must have an entry for activePlayer.
     */
    private void startFlight() {
        int clubLoft = 0;
        int vx, vy, dist;
        vx = landingX - ballPosX[activePlayer];
        vy = landingY - ballPosY[activePlayer];
        accumX = 0;
        
        accumY = 0;
        flightStartX[activePlayer] = ballPosX[activePlayer];
        flightStartY[activePlayer] = ballPosY[activePlayer];
        if (flightLeg == 0) {
            shotStartX = flightStartX[activePlayer];
            shotStartY = flightStartY[activePlayer];
        }
        shotDistance = 0;
        driftOffsetY = 0;
        driftOffsetX = 0;
        stepDivisor = 3;
        stepsLeft = 0;
        lastImpulseStep = 0;
        shadowOffsetY = 0;
        penaltyType = 0;
        shadowOffsetX = 0;
        shadowOffsetY = 0;
        shadowOffsetStepX = 0;
        shadowOffsetStepY = 0;
        ballHeight = 0;
        stepX = vx << 8;
        stepY = vy << 8;
        int speed;
        int speedXY[] = {
            0, 0
        };
        if (viewScale > zoomThreshold) {
            // Keeps scale at 8 or more, so the divisions below never divide by zero.
            if (shotLength < 2048) {
                shotLength = 2048;
            }
            int scale = shotLength >> 8;
            if (puttPowerPercent > 100) {
                // Integer division, so puttPowerPercent 150 triples the scale and 101 to 149 only
                // doubles it.
                scale *= puttPowerPercent / 50; 
            }
            stepX /= scale;
            stepY /= scale;
            stepsLeft = scale;
            lastImpulseStep = scale;
            // For example slopeStrength 2 with shotLength 2048 gives 286, then 71 while computerTurn is 1.
            speed = (7 * slopeStrength * shotLength) / 100;
            speed *= 1;
            speed /= 1;
            if (computerTurn == 1) {
                speed /= 4;
            }
            computeVector(speed, speedXY, slopeDirection * 18);
            driftX = speedXY[0] / stepsLeft;
            driftY = speedXY[1] / stepsLeft;
            slopeAccelX = driftX / 25;
            slopeAccelY = driftY / 25;
        } else {
            dist = 0;
            vx = landingX - ballPosX[activePlayer];
            vy = landingY - ballPosY[activePlayer];
            if (vx < 0) {
                vx = -vx;
            }
            if (vy < 0) {
                vy = -vy;
            }
            // A zero move: step counters are set to 1 so later divisions by them stay defined.
            if (vx == 0 && vy == 0) {
                stepX = 0;
                stepY = 0;
                landingX = ballPosX[activePlayer];
                landingY = ballPosY[activePlayer];
                driftGrowSteps = 1;
                driftShrinkSteps = 1;
                stepsToApex = 1;
                stepDivisor = 1;
                return;
            } else {
                if (vx > vy) {
                    // Approximates the length as the larger delta plus a quarter of the smaller,
                    // so deltas 40 and 20 give 45.
                    dist = vx + vy / 4;
                } else {
                    dist = vy + vx / 4;
                }
                clubLoft = clubLofts[clubIndex];
                if (flightLeg == 0) {
                    dist = (dist * clubLoft) / 30;
                }
                // Scales by (50 + powerPercent/2) percent, so clubLofts 40 with powerPercent 20 gives
                // 24.
                clubLoft *= (50 + powerPercent / 2);
                clubLoft /= 100;
                if (flightLeg > 0) {
                    clubLoft /= 10;
                }
                heightStep = clubLoft << 9;
                if (dist < 30) {
                    stepDivisor = 2;
                } else {
                    stepDivisor = 5;
                }
                // Short moves use stepDivisor 2 for finer steps: dist 20 gives 20 steps, dist 45 gives
                // 18.
                int steps = dist * 2 / stepDivisor;
                if (steps == 0) {
                    // Keeps steps non-zero, since every per-step value below is divided by it.
                    steps = 4;
                }
                
                stepsLeft = steps;
                lastImpulseStep = stepsLeft;
                driftX /= steps;
                driftY /= steps;
                // With 20 steps, (15 >> 1) gives 7 for both driftGrowSteps and driftShrinkSteps.
                driftShrinkSteps = driftGrowSteps = ((3 * steps) / 4) >> 1; 
                stepsToApex = steps >> 1; 
                heightStep /= steps;
                
                if (clubLoft == 0) {
                    stepX /= steps;
                    stepY /= steps;
                    descentStepX = stepX;
                    descentStepY = stepY;
                } else {      
                    // With a slide the start step is 1.5 times the plain step and accel is half of
                    // it, so a 100 pixel gap (25600) gives 12800, 38400 and 12800 before the
                    // division by steps.
                    shadowOffsetStepX = stepX / 2;
                    shadowOffsetStepY = stepY / 2;
                    stepX *= 3;
                    stepX /= 2;
                    stepY *= 3;
                    stepY /= 2;
                    descentStepX = stepX / 3;
                    descentStepY = stepY / 3;
                    
                    shadowOffsetStepX /= steps;
                    shadowOffsetStepY /= steps;
                    stepX /= steps;
                    descentStepX /= steps;
                    stepY /= steps;
                    descentStepY /= steps;              
                }
                if(stepsToApex<1) stepsToApex = 1;
            }
        }
    }

    /**
     * Drag moves run only when clubIndex is not 13 and viewScale is at most 1; every other
     * case ends in ballPhase 2.
     */
    private void startRoll() {
        int dx = 0, dy = 0;
        if (clubIndex != 13 && viewScale <= 1) {
            ballPhase = 1;
        } else {

            ballPhase = 2;
            return;
        }
        screenStep = 0;
        ballsVisible = true;
        landingX = rollX + ballPosX[activePlayer];
        landingY = rollY + ballPosY[activePlayer];
        ballInMotion = true;
        stepX = rollX << 8;
        stepY = rollY << 8;
        dx = rollX;
        dy = rollY;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        // A zero drag ends at once with screenStep 1.
        if (dx == dy && dx == 0) {
            screenStep = 1;
            ballPhase = 2;
            return;
        } else {
            // Steps along the longer axis, one pixel (256) per step there: a drag of (10, -4)
            // gives stepX 256, stepY -102 and 10 steps. Java division truncates toward zero.
            if (dx > dy) {
                stepX /= dx;
                stepY /= dx;
                stepsLeft = dx;
            } else {
                stepX /= dy;
                stepY /= dy;
                stepsLeft = dy;
            }
        }
        lastImpulseStep = stepsLeft;
    }

    /**
     * scorecardCells holds two blocks of 18 four-int records, the first at 0 and the second at 72 (18 *
     * 4). holeIndex must stay below 18 so the per-round loops stay inside one block.
     */
    private void buildScorecard() {
        int k;
        int index;
        scorecardColumn = 0;
        releaseAllCommands();
        pressCommand(COMMAND_NEXT);
        if (playerCount > 1 && matchPlayMode != 1) {
            pressCommand(COMMAND_PLAYER2);
        }
        if (matchPlayMode != 1) {
            index = 0;
            for (k = 0; k < 18; k++) {
                // Each record starts as number k+1, holePars[k], 0, 500. The short casts keep
                // only the low 16 bits.
                scorecardCells[index++] = (short) (k + 1);
                scorecardCells[index++] = (short) holePars[k];
                scorecardCells[index++] = 0;
                scorecardCells[index++] = 500;
            }
            index = 72;
            for (k = 0; k < 18; k++) {
                scorecardCells[index++] = (short) (k + 1);
                scorecardCells[index++] = (short) holePars[k];
                scorecardCells[index++] = 0;
                scorecardCells[index++] = 500;
            }
            index = 0;
            firstStrokeTotal = 0;
            firstParTotal = 0;
            for (k = 0; k <= holeIndex; k++) {
                index += 2;
                short f = (short) holePars[k];
                // First-block rounds read saveData 60 to 77 and second-block rounds read 78 to
                // 95. The difference of running totals is stored only for rounds with a non-zero
                // value.
                short c = (short) saveData[60 + k];
                scorecardCells[index++] = c;
                firstParTotal += f;
                firstStrokeTotal += c;
                if (c != 0) {
                    scorecardCells[index++] = (short) (firstStrokeTotal - firstParTotal);
                } else {
                    scorecardCells[index++] = 0;
                }
            }
            index = 72;
            secondStrokeTotal = 0;
            secondParTotal = 0;
            for (k = 0; k <= holeIndex; k++) {
                index += 2;
                short f = (short) holePars[k];
                short c = (short) saveData[60 + k + 18];
                scorecardCells[index++] = c;
                secondParTotal += f; 
                secondStrokeTotal += c;
                if (c != 0) {
                    scorecardCells[index++] = (short) (secondStrokeTotal - secondParTotal);
                } else {
                    scorecardCells[index++] = 0;
                }
            }
        } else {
            index = 0;
            for (k = 0; k < 18; k++) {
                scorecardCells[index++] = (short) (k + 1);
                scorecardCells[index++] = 0;
                scorecardCells[index++] = 0;
                scorecardCells[index++] = 500;
            }
            firstParTotal = 96;
            firstStrokeTotal = firstParTotal + 18;
            index = 0;
            for (k = 0; k <= holeIndex; k++) {
                scorecardCells[index + 3] = 0;
                // In this mode saveData 96 onward are compared with saveData 114 onward; a
                // positive difference goes in field 1 and a negative one, as a positive number, in
                // field 2.
                short f = (short) saveData[firstParTotal];
                short c = (short) saveData[firstStrokeTotal];
                short j;
                if ((j = (short) (f - c)) != 0) {
                    if (j > 0) {
                        scorecardCells[index + 1] = j;
                    } else {
                        scorecardCells[index + 2] = (short) -j;
                    }
                }
                firstParTotal++;
                firstStrokeTotal++;
                index += 4;
            }
        }
        scorecardColumn = holeIndex;
        int o;
        o = holeCount - 3;
        if (scorecardColumn > o) {
            // Caps scorecardColumn at holeCount - 3.
            scorecardColumn = o;
        }
        if (holeIndex + 1 >= holeCount) {
            saveData[0] = 51;
        }
    }

    /**
     * Returns false when holeLengthUnits is below 5 or viewScale is 2 or more. Inside the window the
     * viewTop moves a whole 4-pixel row; at an edge the view scrolls 2 pixels, so a new row image
     * is drawn only every other call.
     */
    private boolean advanceScroll(byte dir) {
        scrollBusy = 0;
        if (holeLengthUnits < 5 || viewScale >= 2) {
            return false;
        }
        if (dir == -1) {
            // go up
            if (viewTop > renderedTop) {
                // scrollBusy is 1 only while topRowImage and the row images are being changed.
                scrollBusy = 1;
                topRowImage--;
                if (topRowImage < 0) {
                    // topRowImage wraps within 0 to rowImageCount-1, so rowImages acts as a ring.
                    topRowImage = (byte) (rowImageCount - 1);
                }
                viewTop -= 4;
                scrollBusy = 0;
                return true;
            } else {
                if (renderedTop == 0) {
                    return false;
                }
                renderedTop -= 2;
                viewTop = renderedTop;
                if ((renderedTop & 3) != 0) {
                    scrollBusy = 1;
                    topRowImage--;
                    if (topRowImage < 0) {
                        topRowImage = (byte) (rowImageCount - 1);
                    }
                    drawRow(topRowImage, renderedTop - 2);
                }
            }
        } else {
            // go down
            if (viewTop < renderedTop + scrollSlack) {
                scrollBusy = 1;
                topRowImage++;
                if (topRowImage >= rowImageCount) {
                    topRowImage = 0;
                }
                viewTop += 4;
                scrollBusy = 0;
                return true;
            } else {
                // Content is holeLengthUnits*32 pixels tall and the view 208; scrolling down needs at least
                // 6 pixels left below the view.
                int rem = holeLengthUnits * 32 - (viewTop + 208); 
                if (rem < 6) {
                    return false;
                }
                renderedTop += 2; 
                viewTop += 2;
                if ((renderedTop & 3) == 0) {
                    scrollBusy = 1;
                    // 52 rows of 4 pixels fill the 208-pixel view, so the row 52 ahead in the ring
                    // is the one just scrolled into view.
                    int ni = (byte) (topRowImage + 52);
                    if (ni >= rowImageCount) {
                        ni -= rowImageCount;
                    }
                    topRowImage++;
                    if (topRowImage >= rowImageCount) {
                        topRowImage = 0;
                    }
                    drawRow(ni, viewTop + 208 - 4);
                }
            }
        }
        scrollBusy = 0;
        return true;
    }

    /**
     * Renders one 4-pixel strip into rowImages[row]. The 128-pixel field is drawn at x 24, centred
     * in 176 pixels. Anchor 20 is TOP|LEFT.
     */
    private void drawRow(int row, int offset) {
        int xpos;
        int ypos;
        int dx0 = 0;
        int dy0 = 0;
        int dx1 = 0;
        int dy1 = 0;
        Graphics cg = rowImages[row].getGraphics();
        int index;
        int runType, runLength;
        int lineY;
        int cx, rc;
        if (viewScale > zoomThreshold) {
            cg.setColor(65280);
            cg.fillRect(0, 0, 176, 4);
            cg.translate(24, 0);
            // The cup is five lines 3, 5, 5, 5 and 3 pixels wide around cupX; each line is drawn
            // only if its y falls in this strip's rows row*4 to row*4+3, at y & 3.
            if (cupY - 2 >= row * 4 && cupY - 2 <= row * 4 + 3) {
                int line = (cupY - 2) & 3;
                cg.setColor(0);
                cg.drawLine(cupX - 1, line, cupX + 1, line);
            }
            if (cupY - 1 >= row * 4 && cupY - 1 <= row * 4 + 3) {
                int line = (cupY - 1) & 3;
                cg.setColor(0);
                cg.drawLine(cupX - 2, line, cupX + 2, line);
            }
            if (cupY >= row * 4 && cupY <= row * 4 + 3) {
                int line = cupY & 3;
                cg.setColor(0);
                cg.drawLine(cupX - 2, line, cupX + 2, line);
            }
            if (cupY + 1 >= row * 4 && cupY + 1 <= row * 4 + 3) {
                int line = (cupY + 1) & 3;
                cg.setColor(0);
                cg.drawLine(cupX - 2, line, cupX + 2, line);
            }
            if (cupY + 2 >= row * 4 && cupY + 2 <= row * 4 + 3) {
                int line = (cupY + 2) & 3;
                cg.setColor(0);
                cg.drawLine(cupX - 1, line, cupX + 1, line);
            }
            cg.translate(-24, 0);
            return;
        }  
        // The tile pattern repeats every 8 rows (32 pixels), so the image is shifted up by (row &
        // 7) * 4.
        int rw = row & 7;
        if (viewScale < zoomThreshold) {
            for (int c = 0; c < 6; c++) {
                cg.drawImage(tileImage, 32 * c, -(rw * 4), 20);
            }    
            cg.translate(24, 0);
            index = offset * 2;
            for (ypos = 0; ypos < 4; ypos++) {
                dx0 = roughEdges[index++] - 1;
                dx1 = roughEdges[index++];
                cg.setColor(barColors[1]);
                if (courseIndex == 0) {
                    if (holeIndex == 2 || holeIndex == 7 || holeIndex == 10
                        || holeIndex == 15) {
                        if (row < 40) {
                            cg.drawLine(dx0, ypos, dx0 + dx1, ypos);
                        }
                    } else {
                        cg.drawLine(dx0, ypos, dx0 + dx1, ypos);
                    }
                } else {
                    if (holeIndex == 4 || holeIndex == 6 || holeIndex == 11
                        || holeIndex == 16) {
                        if (row < 40) {
                            cg.drawLine(dx0, ypos, dx0 + dx1, ypos);
                        }
                    } else {
                        cg.drawLine(dx0, ypos, dx0 + dx1, ypos);
                    }
                }
            }
            index = offset * 2;
            for (ypos = 0; ypos < 4; ypos++) {
                dy0 = fairwaySpans[index++];
                dy1 = fairwaySpans[index++];
                // The low 7 bits give the start x and the bits masked by 112 give its 16-aligned
                // start, so the first copy is clipped to start at x; the rest follow in 16-pixel
                // copies, and odd lines draw the image one pixel higher.
                xpos = dy0 & 112;
                dx0 = dy0 & 127;
                if (dx0 != 0) {
                    int i1 = 16 - (dx0 - xpos);
                    if (dy1 < i1) {
                        i1 = dy1;
                    }
                    cg.setClip(dx0, ypos, i1, 1);
                    cg.drawImage(fairwayStripe, xpos, ypos + (ypos & 1)
                        * -1, 20);
                    xpos += 16;
                    dy1 -= i1;
                    cg.setClip(0, 0, 128, 4);
                    while (dy1 > 0) {
                        if (dy1 < 16) {
                            cg.setClip(xpos, ypos, dy1, 1);
                        }
                        cg.drawImage(fairwayStripe, xpos, ypos + (ypos & 1)
                            * -1, 20);
                        xpos += 16;
                        dy1 -= 16;
                        cg.setClip(0, 0, 176, 4);
                    }
                }
            }
            cg.translate(-24, 0);
        } else {
            cg.setColor(65280);
            cg.fillRect(0, 0, 176, 4);
        }
    	cg.translate(24, 0);
        runType = lineY = runLength = 0;
        // horizontal position of the current run within the line
        int cellX = 0;
        // gridData holds (type, length) runs per line. Types 0 to 2 only advance x. A line ends
        // when x reaches 128 or the next type is -1.
        int index2 = offset * gridRowStride; 
        while (lineY < 4) {
    	    runType = gridData[index2++];
    	    runLength = gridData[index2++];
            if (runType != 0 && runType != 2 && runType != 1) {
                if (runType >= 20) {
                    if (lineY == 0) {
                        int obstacleIndex = 3;
                        ypos = 0;
                        if (runType < 40) {
                            obstacleIndex = 0;
                            // On the strip's first line an obstacle is drawn raised by its type's
                            // distance from the band start, so type 23 draws image 0 three pixels
                            // up.
                            ypos = 20 - runType;
                        } else {
                            if (runType < 60) {
                                obstacleIndex = 1;
                                ypos = 40 - runType;
                            } else {
                                if (runType < 80) {
                                    obstacleIndex = 2;
                                    ypos = 60 - runType;
                                } else {
                                    ypos = 80 - runType;
                                }
                            }
                        }
                        cg.drawImage(obstacleImages[obstacleIndex], cellX, ypos, 20);
                    } else {
                        if ((runType == 20 || runType == 40 || runType == 60 || runType == 80)) {
                            int obstacleIndex = (runType - 20) / 20;
                            cg.drawImage(obstacleImages[obstacleIndex], cellX, lineY, 20); 
                        }
                    }
                } else {
                    cg.setColor(barColors[runType]);
                    cg.drawLine(cellX, lineY, cellX + runLength, lineY);
                    if (runType == 4) {
                        // Type 4 runs get single end pixels in barColors 12 and 13.
                        cg.setColor(barColors[12]);
                    	cg.drawLine(cellX, lineY, cellX, lineY);
                    	cg.setColor(barColors[13]);
                    	cg.drawLine(cellX + runLength, lineY, cellX + runLength, lineY);
                    }
                }
            }
            cellX += runLength;
            if (cellX >= 128 || gridData[index2] == -1) {
                cellX = 0;
                lineY++;
                index2 = (offset + lineY) * gridRowStride;
            }                
        }        
        rc = cupMapY * viewScale;
        // Draws the marker for rows rc-10 to rc: white and black from rc-6 to rc, white with red 3
        // pixels long (5 at rc-8) from rc-9 to rc-7, and 2 red pixels at rc-10.
        if (viewScale < zoomThreshold 
            && offset <= rc 
            && offset + 3 >= rc - 10 
            ) {
            cx = cupX;
            for (int z = 0; z < 4; z++) {
                int drifty = offset + z; 
                if (drifty >= rc - 6 && drifty <= rc) {
                    cg.setColor(16777215);
                    cg.drawLine(cx, drifty & 3, cx, drifty & 3);
                    cg.setColor(0);
                    cg.drawLine(cx + 1, drifty & 3, cx + 1, drifty & 3);
                } else {
                    if (drifty <= rc - 7 && drifty >= rc - 9) {
                        int obstacleIndex = 3;
                        if (drifty == rc - 8) {
                            obstacleIndex = 5;
                        }
                        cg.setColor(16777215);
                        cg.drawLine(cx, drifty & 3, cx, drifty & 3);
                        cg.setColor(16711680);
                        cg.drawLine(cx + 1, drifty & 3, cx + obstacleIndex, drifty & 3);
                    } else {
                        if (drifty == rc - 10) {
                            cg.setColor(16711680);
                            cg.drawLine(cx, drifty & 3, cx + 1, drifty & 3);
                        }
                    }
                }
            }
        }
        cg.translate(-24, 0);
    }

    /**
     * Mode 0 probes absolute coordinates and returns 0 at 208 pixels or more below viewTop; any
     * other mode moves the last probe by (x, y). Running out of data, and types outside 0 to 59
     * such as the -1 line end, give 0.
     */
    private int probeTileAt(int x, int y, int mode) {
        int x0;
        if (mode == 0) {
            int y0 = y - viewTop;
            if (y0 >= 208) {
                return 0;
            }
            this.probeX = (x);
            this.probeY = y;
        } else {
            this.probeX += x;
            this.probeY += y;
        }
        int index = this.probeY * gridRowStride;
        int type = -1, len = 0;
        for (x0 = 0; x0 < 176; x0 += len) {
            if (index > dataLength - 3) {
                type = 0;
                break;
            }
            type = gridData[index++];
            len = gridData[index++];
            if (this.probeX >= x0 && this.probeX < x0 + len) {
                break;
            }
        }
        if (type < 0 || type >= 60) {
            type = 0;
        }
        return type;
    }

    /**
     * Same run walk as probeTileAt in mode 0, without the view check.
     */
    private int sampleTileAt(int x, int y) {
        int x0;
        this.probeX = (x);
        this.probeY = y;
        int index = this.probeY * gridRowStride;
        int type = -1, len = 0;
        for (x0 = 0; x0 < 176; x0 += len) {
            if (index > dataLength - 3) {
                type = 0;
                break;
            }
            type = gridData[index++];
            len = gridData[index++];
            if (this.probeX >= x0 && this.probeX < x0 + len) {
                break;
            }
        }
        if (type < 0 || type >= 60) {
            type = 0;
        }
        return type;
    }

    private int pollMenu()
    {
        tickAnimators();
        int idx = menuItemCounts[currentMenu];
        // While clearKey still has frames it is only advanced, and no choice is returned.
        if (clearKey.pressCount > 0) {
            clearKey.reset();
            return -1;
        }
        menuScrollOffset += menuScrollSpeed;
        // One full fontHeight of motion moves the selection one item, wrapping within
        // menuItemCounts[currentMenu]; up gives negative menuScrollSpeed and so a higher menuIndex.
        if (menuScrollOffset >= fontHeight) {
            menuScrollSpeed = 0;
            menuScrollOffset = 0;
            if (--menuIndex < 0) {
                menuIndex = idx - 1;
            }
        } else if (menuScrollOffset <= -fontHeight) {
            menuScrollSpeed = 0;
            menuScrollOffset = 0;
            if (++menuIndex > (idx - 1)) {
                menuIndex = 0;
            }
        }
        if (menuScrollSpeed == 0) {
            if (consumeUp() || consumeKey2()) {
                menuScrollSpeed = -3;
            } else if (consumeDown() || consumeKey8()) {
                menuScrollSpeed = 3;
            }
        }
        if (consumeFire() || commandFired[COMMAND_SELECT]) {
            // Fire is taken only when the list is at rest; it returns menuFirstItems[currentMenu] +
            // menuIndex, so menu list 6 with menuIndex 2 gives 21.
            if (menuScrollSpeed != 0) {
                return -1;
            }
            releaseCommand(COMMAND_SELECT);
            return (menuIndex + menuFirstItems[currentMenu]);
        }
        return -1;
    }

    /**
     * Any non-zero k selects slot 1, and slot 1 is written on every call. golferStats holds 4
     * signed bytes per animation index.
     */
    private void loadGolferStats(int k) {
        int index = k;
        if (index != 0) {
            index = 1;
        }
        powerStat[index] = powerStat[1] = golferStats[selectedGolfers[index] * 4];
        accuracyStat[index] = accuracyStat[1] = golferStats[selectedGolfers[index] * 4 + 1];
        bunkerStat[index] = bunkerStat[1] = golferStats[selectedGolfers[index] * 4 + 2];
        nerveStat[index] = nerveStat[1] = golferStats[selectedGolfers[index] * 4 + 3];
    }

    /**
     * visibleRows is menuItemCounts[menuList] capped at 5; rowsAboveSelection is the largest odd number not above
     * that, halved: 8 gives 2, 3 gives 1, 2 gives 0.
     */
    private void selectMenuList(int menuList) {
        currentMenu = menuList;
        menuIndex = menuItemCounts[currentMenu];
        if (menuIndex > 5) {
            menuIndex = 5;
        }
        visibleRows = menuIndex;
        if ((menuIndex & 1) == 0) {
            menuIndex--;
        }
        menuIndex /= 2;
        rowsAboveSelection = menuIndex;
        menuIndex = 0;
    }

    private void runMenu()
    {
        this.textColor = 4210752;
        int leaveMenu = 0;
        this.selectMenuList(this.currentMenu);
        this.clearPendingKeys();
        this.fontHeight = this.barHighlight.getHeight();
        this.hasSavedGame = 0;


        if (this.saveData[0] == 95)
        {
            this.hasSavedGame = 1;
        }
        while (leaveMenu == 0)
        {
            long millis = System.currentTimeMillis();
            switch (this.pollMenu())
            {
                case 16:
                case 17:
                case 18:
                {
                    showHelpText(null, this.menuIndex);
                    this.selectMenuList(5);
                    this.pressCommand(COMMAND_SELECT);
                    break;
                }
                case 3: {
                    if (this.hasSavedGame > 0)
                    {
                        this.restoreGameState();
                        leaveMenu = 1;
                        break;
                    }
                    this.pressCommand(COMMAND_SELECT);
                    break;
                }
                case 7:
                {
                    if (instanceCount == 2)
                    {
                        try
                        {
                            this.writeSaveData(0);
                        }
                        catch (Exception exception)
                        {
                        }
                    }
                    if (instanceCount == 1)
                    {
                        this.showDialog("", infoStrings[22], true, backLabels, 0);
                    }
                    this.screenStep = 0;
                    this.screenId = 3;
                    leaveMenu = 1;
                    break;
                }
                case 6:
                {
                    this.showDialog("", new StringBuffer().append("\n\n").append(infoStrings[0]).toString(), true, emptyStrings, 3);
                    this.showHelpText(null, 3);
                    this.clearPendingKeys();
                    this.screenStep = 0;
                    this.screenId = 3;
                    leaveMenu = 1;
                    break;
                }
                case 4: {
                    this.selectMenuList(4);
                    this.releaseAllCommands();
                    this.pressCommand(COMMAND_BACK);
                    this.pressCommand(COMMAND_SELECT);
                    break;
                }
                case 19:
                {
                    this.clearPendingKeys();
                    this.releaseAllCommands();
                    this.clearPendingKeys();
                    this.screenId = 6;
                    this.screenStep = this.resumeScreenStep;
                    this.playPhase = this.resumePlayPhase;
                    if (this.playPhase == 3)
                    {
                        this.screenStep = 0;
                    }
                    this.pressCommand(this.resumeRightCommand);
                    this.pressCommand(this.resumeLeftCommand);
                    leaveMenu = 1;
                    break;
                }
                case 5:
                case 22:
                {
                    this.selectMenuList(5);
                    this.releaseAllCommands();
                    this.pressCommand(COMMAND_BACK);
                    this.pressCommand(COMMAND_SELECT);
                    break;
                }
                case 0:
                {
                    this.matchPlayMode = 0;
                    this.playerCount = 1;
                    if (this.saveData[0] == 95 && this.showDialog(infoStrings[20], infoStrings[21], true, yesNoLabels, 0) == 0)
                    {
                        this.screenId = 3;
                        this.screenStep = 0;
                        return;
                    }
                    this.messageTimer = 1;
                    this.repaint();
                    this.serviceRepaints();
                    this.selectedGolfers[1] = 0;
                    this.selectedGolfers[0] = 0;
                    this.courseIndex = 0;
                    this.loadGolferStats(0);
                    this.loadSwingAnim(0);
                    this.holeIndex = -1;
                    this.nextHole(0);
                    this.saveData[60] = 0;
                    this.saveData[78] = 0;
                    this.backdrop = null;
                    this.saveGame();
                    return;
                }
                case 1: {
                    this.matchPlayMode = 0;
                    this.playerMenu = 2;
                    this.selectMenuList(2);
                    this.releaseAllCommands();
                    this.pressCommand(COMMAND_BACK);
                    this.pressCommand(COMMAND_SELECT);
                    break;
                }
                case 2: {
                    this.matchPlayMode = 1;
                    this.playerMenu = 3;
                    this.selectMenuList(3);
                    this.releaseAllCommands();
                    this.pressCommand(COMMAND_BACK);
                    this.pressCommand(COMMAND_SELECT);
                    break;
                }
                case 9:
                {
                    this.playerCount = 1;
                    if (this.saveData[0] == 95 && this.showDialog(infoStrings[20], infoStrings[21], true, yesNoLabels, 0) == 0)
                    {
                        this.screenId = 3;
                        this.screenStep = 0;
                        return;
                    }
                    this.screenId = 4;
                    this.screenStep = 0;
                    leaveMenu = 1;
                    break;
                }
                case 10:
                case 11:
                case 12:
                case 13:
                {
                    this.secondPlayerHuman = 1;
                    if (this.currentMenu == 2 && this.menuIndex == 1 || this.currentMenu == 3 && this.menuIndex == 0)
                    {
                        this.secondPlayerHuman = 0;
                    }
                    this.playerCount = 2;
                    if (this.saveData[0] == 95 && this.showDialog(infoStrings[20], infoStrings[21], true, yesNoLabels, 0) == 0)
                    {
                        this.screenId = 3;
                        this.screenStep = 0;
                        return;
                    }
                    this.screenId = 4;
                    this.screenStep = 0;
                    leaveMenu = 1;
                    break;
                }
                case 14:
                case 21:
                {
                    this.pressCommand(COMMAND_SELECT);
                    this.loadSaveData(0);
                    this.soundOn ^= 1;
                    if (this.soundOn == 1)
                    {
                        this.playSound(1);
                    }
                    this.saveSettings();
                    break;
                }
                case 15:
                {
                    this.pressCommand(COMMAND_SELECT);
                    this.loadSaveData(0);
                    if (++this.languageIndex >= 5)
                    {
                        this.languageIndex = 0;
                    }
                    this.selectStringTables(this.languageIndex);
                    this.saveSettings();
                    break;
                }
                case 8:
                {
                    return;
                }
                case 24:
                case 25:
                case 26:
                {
                    this.courseIndex = this.menuIndex;
                    this.selectMenuList(8);
                    this.pressCommand(COMMAND_SELECT);
                    if (this.holeCount == 18)
                    {
                        this.menuIndex = 0;
                        break;
                    }
                    if (this.holeCount == 9)
                    {
                        this.menuIndex = 1;
                        break;
                    }
                    if (this.holeCount != 4)
                        break;
                    this.menuIndex = 2;
                    break;
                }
                case 27:
                case 28:
                case 29:
                {
                    switch (this.menuIndex)
                    {
                        case 1:
                        {
                            this.holeCount = 9;
                            break;
                        }
                        case 2:
                        {
                            this.holeCount = 4;
                            break;
                        }
                        default:
                        {
                            this.holeCount = 18;
                        }
                    }
                    this.saveSettings();
                    this.messageTimer = 1;
                    this.repaint();
                    this.serviceRepaints();
                    this.loadSwingAnim(0);
                    this.holeIndex = -1;
                    this.nextHole(0);
                    this.saveData[60] = 0;
                    this.saveData[78] = 0;
                    this.backdrop = null;
                    this.saveGame();

                    return;
                }
                case 20:
                {
                    if (this.appPaused)
                        break;
                    this.screenId = 6;
                    this.screenStep = 0;
                    this.playPhase = 5;
                    this.scorecardOrigin = 8;
                    return;
                }
                case 23:
                {
                    if (this.showDialog(infoStrings[23], infoStrings[24], true, yesNoLabels, 0) == 1)
                    {
                        this.releaseAllCommands();
                        this.screenId = 3;
                        this.screenStep = 0;
                        this.animImage = null;
                        try
                        {
                            byte[] backdropData = this.readResourceChunk("/art/merged1.bin", 5);
                            this.backdrop = Image.createImage(backdropData, 0, backdropData.length);
                        }
                        catch (IOException iOException)
                        {
                        }
                        leaveMenu = 1;
                    }
                    if (this.screenId == 8)
                    {
                        this.menuIndex = 0;
                        this.releaseAllCommands();
                        this.pressCommand(COMMAND_SELECT);
                    }
                    this.saveGame();
                    break;
                }
            }
            if (this.commandFired[COMMAND_EXIT])
            {
                leaveMenu = 1;
            }
            if (this.commandFired[COMMAND_BACK])
            {
                if (this.currentMenu == 7)
                {
                    this.screenId = 4;
                    this.screenStep = 0;
                    leaveMenu = 1;
                } else if (this.currentMenu == 5 && this.screenId == 8)
                {
                    this.currentMenu = 6;
                    this.selectMenuList(6);
                    this.releaseAllCommands();
                    this.pressCommand(COMMAND_SELECT);
                } else if (this.currentMenu == 8)
                {
                    this.selectMenuList(7);
                    this.pressCommand(COMMAND_BACK);
                } else
                {
                    this.selectMenuList(0);
                    this.releaseAllCommands();
                    this.pressCommand(COMMAND_EXIT);
                    this.pressCommand(COMMAND_SELECT);
                }
            }
            this.repaint();
            this.serviceRepaints();
            this.sleepFor((int) ((long) this.frameDelay - (System.currentTimeMillis() - millis)));
            ++this.frameCount;
        }

    }

    private int showHelpText(String title, int topic)
    {
        StringBuffer stringBuffer = new StringBuffer();
        String helpText = null;
        try
        {
            char[] topicChars = this.readTextResource(new StringBuffer().append("LangHelps_").append(languageCodes[this.languageIndex]).append(".txt").toString(), this.helpTextOffset, topic);
            helpText = new String(topicChars);
        } catch (IOException iOException)
        {
            helpText = "err";
        }
        stringBuffer.append(helpText);
        if (topic == 3)
        {
            int versionPos = helpText.indexOf("1.0.0");
            if (versionPos >= 0)
            {
                stringBuffer.delete(versionPos, versionPos + 5);
                stringBuffer.insert(versionPos, ((MIDlet) this.app).getAppProperty("MIDlet-Version"));
            }
        }
        return this.showDialog(title, stringBuffer.toString(), false, backLabels, 0);
    }

    // The text is copied 30 chars into the buffer so inserted line breaks never overtake the read position.
    private String wrapText(String text, Font font, int maxWidth)
    {
        int wordEnd;
        char[] chars = new char[text.length() + 30];
        text.getChars(0, text.length(), chars, 30);
        int outPos = 0;
        int i = 30;
        int lineStart = 30;
        while (i < chars.length && chars[i] != '\u0000')
        {
            if (chars[i] == '\n')
            {
                chars[outPos++] = chars[i++];
                lineStart = i;
                continue;
            }
            wordEnd = i;
            while (wordEnd < chars.length && chars[wordEnd] == ' ')
            {
                ++wordEnd;
            }
            if (wordEnd >= chars.length || chars[wordEnd] == '\n')
            {
                i = wordEnd;
                continue;
            }
            int wordStart = wordEnd;
            while (wordEnd < chars.length && chars[wordEnd] != ' ' && chars[wordEnd] != '\n')
            {
                ++wordEnd;
            }
            if (font.charsWidth(chars, wordStart, wordEnd - wordStart) < maxWidth)
            {
                if (font.charsWidth(chars, lineStart, wordEnd - lineStart) < maxWidth)
                {
                    while (i < wordEnd)
                    {
                        chars[outPos++] = chars[i++];
                    }
                    continue;
                }
                chars[outPos++] = '\n';
                while (chars[i] == ' ')
                {
                    ++i;
                }
                lineStart = i;
                continue;
            }
            // The word alone is wider than a line: break it where it no longer fits.
            while (font.charsWidth(chars, lineStart, i - lineStart + 1) < maxWidth)
            {
                chars[outPos++] = chars[i++];
            }
            chars[outPos++] = '\n';
            lineStart = i;
        }
        return new String(chars, 0, outPos);
    }

    private int showDialog(String title, String message, boolean isPrompt, String[] softkeyList, int autoCloseFrames)
    {
        int savedDialogId = this.screenId;
        int savedColor = this.textColor;
        int savedFrameDelay = this.frameDelay;
        this.frameDelay = 100;
        this.savedRightCommand = this.rightCommandIndex;
        this.savedLeftCommand = this.leftCommandIndex;
        this.frameCount = 0;
        this.releaseAllCommands();
        this.textViewHeight = this.font.getHeight() * 12;
        while (this.textViewHeight > 172)
        {
            this.textViewHeight -= this.font.getHeight();
        }
        String wrapped = wrapText(message, this.font, 152);
        boolean closed = false;
        if (softkeyList.length > 1)
        {
           pressCommand(COMMAND_YES);
           pressCommand(COMMAND_NO);
        } else if (softkeyList.length > 0)
        {
           pressCommand(COMMAND_BACK);
        }

        int lines = 0;
        int i;
        for (i = 0; i < wrapped.length() && wrapped.charAt(i) != '\u0000'; ++i)
        {
            if (wrapped.charAt(i) == '\n')
            {
                ++lines;
            }
        }
        boolean endsWithNewline = true;
        if (wrapped.charAt(i - 1) != '\n')
        {
            ++lines;
            endsWithNewline = false;
        }
        this.lineCount = lines;
        this.textScrollY = 0;
        this.dialogResult = 0;
        this.maxScroll = lines * this.font.getHeight() - this.textViewHeight;
        if (this.maxScroll < 0)
        {
            this.maxScroll = 0;
        }
        this.lineStarts = new int[lines + 1];
        this.lineStarts[0] = 0;
        if (!endsWithNewline)
        {
            this.lineStarts[lines] = wrapped.length();
        }
        int j = 1;
        for (int k = 0; k < i; ++k)
        {
            if (wrapped.charAt(k) != '\n')
                continue;
            this.lineStarts[j++] = k;
        }
        this.dialogText = wrapped;
        this.screenId = 7;
        while (!this.stopRequested && !closed)
        {
            long currenttime = System.currentTimeMillis();
            this.tickAnimators();
            if (this.fireKey.pressCount != 0 && softkeyList.length == 1)
            {
                this.dialogResult = 0;
                break;
            }
            if (this.commandFired[COMMAND_BACK])
            {
                this.dialogResult = 0;
                this.releaseAllCommands();
                closed = true;
            }
            if (this.upKey.pressed || this.key2.pressed)
            {
                this.textScrollY -= this.font.getHeight();
                if (this.textScrollY < 0)
                {
                    this.textScrollY = 0;
                }
            }
            if (this.downKey.pressed || this.key8.pressed)
            {
                this.textScrollY += this.font.getHeight();
                if (this.textScrollY > this.maxScroll)
                {
                    this.textScrollY = this.maxScroll;
                }
            }
            if (this.commandFired[COMMAND_NO])
            {
                this.releaseAllCommands();
                this.dialogResult = 0;
                closed = true;
            }
            if (this.commandFired[COMMAND_YES] || this.consumeFire())
            {
                this.releaseAllCommands();
                this.dialogResult = 1;
                closed = true;
            }
            this.repaint();
            this.serviceRepaints();
            this.sleepFor((int) ((long) this.frameDelay - (System.currentTimeMillis() - currenttime)));
            ++this.frameCount;
            if (softkeyList.length != 0 || this.frameCount < autoCloseFrames)
                continue;
            closed = true;
        }
        this.releaseAllCommands();
        this.pressCommand(this.savedRightCommand);
        this.pressCommand(this.savedLeftCommand);
        this.frameDelay = savedFrameDelay;
        this.screenId = savedDialogId;
        this.textColor = savedColor;
        this.fullRepaintPending = true;
        return this.dialogResult;
    }

    private void updateSwingFrame(int barX)
    {
        if (!this.showSwing)
        {
            return;
        }
        int[] frameBounds = new int[]{106, 82, 58, 34, 8, 0, 0};
        int frame = 0;
        while (frame < 4)
        {
            if (barX <= frameBounds[frame] && barX > frameBounds[frame + 1] && this.swingStep != frame)
            {
                this.swingStep = frame;
                this.swingFrame = this.swingStep;
            }
            ++frame;
        }
    }

    private void loadSwingAnim(int playerIndex)
    {
        int golferIndex = this.selectedGolfers[playerIndex];
        this.animImage = null;
        System.gc();
        try
        {
            if (golferIndex == 0)
            {
                this.animImage = Image.createImage("/art/ganim1.png");
            }
            if (golferIndex == 1)
            {
                this.animImage = Image.createImage("/art/ganim2.png");
            }
            if (golferIndex == 2)
            {
                this.animImage = Image.createImage("/art/ganim3.png");
            }
            if (golferIndex == 3)
            {
                this.animImage = Image.createImage("/art/ganim4.png");
            }
        } catch (Throwable throwable)
        {
            System.out.println(new StringBuffer().append(" read failed ").append(throwable.toString()).toString());
        }
    }

    private void drawBackground(Graphics graphics)
    {
        this.fillOrFrameRect(graphics, 0, 1, 0, 0, 176, 208);
        if (this.backdrop != null)
        {
            graphics.drawImage(this.backdrop, 0, 0, 20);
        }
    }

    private void drawCounter(Graphics graphics, int value, int suffix, int x, int y)
    {

        int[] glyphs = new int[10];
        int glyphCount = 0;
        int[] glyphBounds = new int[]{2, 6, 8, 6, 14, 6, 20, 6, 26, 6, 32, 6, 38, 5, 44, 7, 52, 6, 58, 6, 64, 9, 74, 6, 80, 6, 86, 6, 92, 4, 96, 8, 104, 3, 108, 4, 114, 3, 118, 10, 128, 6};
        if (y < 0 || y >= 202)
        {
            return;
        }
        if (value < 1000)
        {
            int digit = value / 100;
            if (digit > 0)
            {
                glyphs[glyphCount++] = digit;
            }
            if (value >= 10 || glyphCount != 0)
            {
                digit = (value %= 100) / 10;
                if (digit == 0 && glyphCount > 0 || digit > 0)
                {
                    glyphs[glyphCount++] = digit;
                }
                value %= 10;
            }
            glyphs[glyphCount++] = value;
        }
        switch (suffix)
        {
            case 1: {
                glyphs[glyphCount++] = 10;
                glyphs[glyphCount++] = 11;
                glyphs[glyphCount++] = 12;
                break;
            }
            case 2: {
                glyphs[glyphCount++] = 13;
                glyphs[glyphCount++] = 14;
                break;
            }
            case 3: {
                glyphs[glyphCount++] = 3;
                glyphs[glyphCount++] = 15;
                break;
            }
            case 4: {
                glyphs[glyphCount++] = 16;
                break;
            }
            case 5: {
                glyphs[glyphCount++] = 11;
                glyphs[glyphCount++] = 15;
                break;
            }
            case 6: {
                glyphs[glyphCount++] = 17;
                glyphs[glyphCount++] = 15;
                break;
            }
            case 7: {
                glyphs[glyphCount++] = 18;
                glyphs[glyphCount++] = 15;
                break;
            }
            case 8: {
                glyphs[glyphCount++] = 19;
                break;
            }
            case 9: {
                glyphs[glyphCount++] = 20;
                break;
            }
            case 10: {
                glyphs[glyphCount++] = 13;
            }
        }
        graphics.setClip(x, y, 1, 10);
        graphics.drawImage(this.hudDigitsImage, x, y, 20);
        ++x;
        if (glyphCount != 0)
        {
            for (int glyphIndex = 0; glyphIndex < glyphCount; ++glyphIndex)
            {
                int glyph = glyphs[glyphIndex];
                int boundsIndex = glyph << 1;
                int glyphOffset = glyphBounds[boundsIndex];
                int glyphWidth = glyphBounds[++boundsIndex];
                graphics.setClip(x, y, glyphWidth, 10);
                graphics.drawImage(this.hudDigitsImage, x - glyphOffset, y, 20);
                x += glyphWidth;
            }
            graphics.setClip(0, 0, 176, 208);
        }

    }

    private void drawPutter(Graphics graphics)
    {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);

          if (this.putterFrame < 4) {
              graphics.drawImage(this.putterImages[this.putterFrame], this.putterX, this.putterY, 20);
          } else if (this.putterFrame == 4) {
              directGraphics.drawImage(this.putterImages[0], this.putterX, this.putterY, 20, 8192);
          } else if (this.putterFrame == 5) {
              directGraphics.drawImage(this.putterImages[3], this.putterX, this.putterY, 20, 16384);
          } else if (this.putterFrame == 6) {
              directGraphics.drawImage(this.putterImages[2], this.putterX, this.putterY, 20, 16384);
          } else if (this.putterFrame == 7) {
              directGraphics.drawImage(this.putterImages[1], this.putterX, this.putterY, 20, 16384);
          }

    }

    private void loadPuttanFrames()
    {

        Image image = null;
        int golferIndex = this.selectedGolfers[this.activePlayer];
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.setLength(0);
        stringBuffer.append("/art/puttan");
        stringBuffer.append(String.valueOf(golferIndex + 1));
        stringBuffer.append(".png");
        try {
            image = Image.createImage(stringBuffer.toString());
        } catch (IOException iOException) {
        }
        for (int i = 0; i < 4; ++i) {
            Graphics graphics = this.putterImages[i].getGraphics();
            graphics.setColor(0, 255, 0);
            graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
            graphics.drawImage(image, 0, -(14 * i), 20);
        }
    }

   private void loadHole(int mode) {
      String path = this.resourcePath("eholes", RESOURCE_COURSE);

      try {
         this.loadCourseFile(path, this.holeIndex);
      } catch (Exception e) {
      }

      this.gridType = 0;
      int pos = 0;
      byte flags = this.holeData[pos++];
      // the second header byte is not used here
      ++pos;
      // Header bit 7 selects gridType 9, otherwise it stays 0.
      if ((flags & 128) == 128) {
         this.gridType = 9;
      }

      this.holeLengthUnits = this.holeData[pos++];
      this.holeTeeX = this.holeData[pos++];
      this.holeTeeY = (short)(this.holeData[pos++] - 10);
      // holeTeeY is the byte minus 10, plus 32 per length unit above 1. Length 2 with byte 15
      // gives 37.
      this.holeTeeY = (short)((this.holeLengthUnits - 1) * 32 + this.holeTeeY);
      // Each length unit adds 52 map rows.
      this.mapRowCount = 52 * this.holeLengthUnits;
      // (offset, width) pairs of the nine rows of the hole marker
      byte[] holeShape = new byte[]{3, 3, 2, 5, 1, 7, 0, 9, 0, 9, 0, 9, 1, 7, 2, 5, 3, 3};
      this.fairwayCenters = null;
      this.roughEdges = null;
      this.fairwaySpans = null;
      this.fairwayCenters = new byte[this.mapRowCount];
      this.roughEdges = new byte[2 * this.mapRowCount];
      this.fairwaySpans = new byte[2 * this.mapRowCount];
      this.dataLength = this.gridRowStride * this.mapRowCount;
      this.gridData = null;
      this.gridData = new byte[this.dataLength];
      // every row holds up to ten (type, x, width) span triples
      int spanTableSize = 30 * this.mapRowCount;
      // Each row has 30 bytes, and a new span goes into the first slot whose type byte is
      // negative.
      byte[] spans = new byte[spanTableSize];
      byte[] row = new byte[200];

      for(int i = 0; i < this.mapRowCount; ++i) {
         // Rows without a type-2 run keep 64.
         this.fairwayCenters[i] = 64;
      }

      for(int i = 0; i < this.dataLength; ++i) {
         this.gridData[i] = -1;
      }

      for(int i = 0; i < spanTableSize; ++i) {
         // -1 marks a free slot, and the slot scans stop at the first negative type.
         spans[i] = -1;
      }

      for(int i = 0; i < 2 * this.mapRowCount; ++i) {
         this.roughEdges[i] = 0;
         this.fairwaySpans[i] = 0;
      }

      // greenBounds must have at least 66 entries.
      for(int i = 0; i < 66; ++i) {
         this.greenBounds[i] = 0;
      }

      int boundIndex = 3;
      byte pending = 0;
      byte layer = 0;
      int messageTimer = 0;

      while(true) {
         if (pending == 0) {
            layer = this.holeData[pos++];
            ++pending;
         }

         byte command = this.holeData[pos++];
         // -3 ends a layer group and the next byte names a new layer. -3 under layer 5 ends the
         // map and starts the build below.
         if (command == -3) {
            if (layer == 5) {
               this.cupMapX = this.cupX = this.holeData[pos++];
               this.cupMapY = this.cupY = this.holeData[pos++];
               // The ball is sent as x, then y as low and high bytes, y = high * 32 + low. Low 5
               // and high 3 give 101.
               this.cupMapY = this.cupY = (short)(this.holeData[pos++] * 32 + this.cupY);

               for(int kind = 0; kind < 4; ++kind) {
                  this.obstacleCounts[kind] = (short)this.holeData[pos++];
               }

               for(int kind = 0; kind < 4; ++kind) {
                  short count = this.obstacleCounts[kind];

                  for(int n = 0; n < count; ++n) {
                     this.obstacleColumns[kind][n] = (short)this.holeData[pos++];
                     byte low = this.holeData[pos++];
                     byte high = this.holeData[pos++];
                     // Same y encoding as the ball.
                     this.obstacleRows[kind][n] = (short)(high * 32 + low);
                  }
               }

               // stamp every segment as a block of spans centred on its position
               for(int kind = 0; kind < 4; ++kind) {
                  int size = 16;
                  if (kind == 0) {
                     size = 9;
                  } else if (kind == 3) {
                     size = 22;
                  }

                  for(int n = 0; n < this.obstacleCounts[kind]; ++n) {
                     short column = this.obstacleColumns[kind][n];
                     short center = this.obstacleRows[kind][n];
                     int top = center - size / 2;
                     int bottom = center + size / 2;
                     int rows;
                     // Blocks reaching past the map are clipped, and the type still starts at the
                     // kind's base on the first kept row.
                     if (top >= 0 && bottom < this.mapRowCount) {
                        rows = size;
                     } else {
                        if (top < 0) {
                           top = 0;
                        }

                        if (bottom > this.mapRowCount - 1) {
                           bottom = this.mapRowCount - 1;
                        }

                        rows = bottom - top;
                     }

                     int firstRow = top;
                     if (rows != 0) {
                        // Each row of a block gets its own type, which is the kind's base of 20,
                        // 40, 60 or 80 plus the row number. A kind 1 segment at y 50 covers rows
                        // 42 to 57 with types 40 to 55, starting at its column minus 8.
                        int spanType = kind * 20 + 20;
                        int spanX = column - size / 2;
                        int offset = 30 * firstRow;

                        for(int r = 0; r < rows; ++r) {
                           int slot;
                           for(slot = 0; slot < 30 && spans[offset + slot] >= 0; slot += 3) {
                           }

                           spans[offset + slot] = (byte)spanType;
                           spans[offset + slot + 1] = (byte)spanX;
                           spans[offset + slot + 2] = (byte)size;
                           offset += 30;
                           ++spanType;
                        }
                     }
                  }
               }

               // The hole marker covers 9 rows from holeTeeY - 4, each starting at holeTeeX - 4
               // plus its offset, with type 7. holeTeeY must be at least 4.
               int markerX = this.holeTeeX - 4;
               int markerOffset = 30 * (this.holeTeeY - 4);
               int shapeIndex = 0;
               int markerRow = 0;

               while(markerRow < 9) {
                  int slot;
                  for(slot = 0; slot < 30 && spans[markerOffset + slot] >= 0; slot += 3) {
                  }

                  spans[markerOffset + slot] = 7;
                  spans[markerOffset + slot + 1] = (byte)(holeShape[shapeIndex] + markerX);
                  spans[markerOffset + slot + 2] = holeShape[shapeIndex + 1];
                  markerOffset += 30;
                  ++markerRow;
                  shapeIndex += 2;
               }

               // turn the spans of every row into (type, length) runs
               int spanOffset = 0;
               int gridOffset = 0;
               int edgeIndex = 0;
               int rowIndex = 0;

               while(rowIndex < this.mapRowCount) {
                  int written = 0;

                  // Type 0 fills the columns that no span covers.
                  for(int i = 0; i < 200; ++i) {
                     row[i] = 0;
                  }

                  // Slots are painted in the order they were written, so later spans win where
                  // they overlap: segment blocks over map layers, and the hole marker over both.
                  for(int slot = 0; slot < 30 && spans[spanOffset + slot] >= 0; slot += 3) {
                     byte type = spans[spanOffset + slot];
                     byte start = spans[spanOffset + slot + 1];
                     byte length = spans[spanOffset + slot + 2];

                     for(int k = 0; k < length; ++k) {
                        row[start + k] = type;
                     }
                  }

                  int x = 0;
                  int column = 0;

                  while(column < 176) {
                     int runLength = 1;
                     byte type = row[column++];
                     if (column == 176) {
                        runLength = 1;
                     } else {
                        while(column < 176 && row[column] == type) {
                           ++column;
                           ++runLength;
                        }
                     }

                     // Each run is a (type, length) byte pair, and the lengths add up to 176, so
                     // gridRowStride must hold twice the row's run count.
                     this.gridData[gridOffset + written] = type;
                     this.gridData[gridOffset + written + 1] = (byte)runLength;
                     written += 2;
                     // If a row has several type-2 runs, the rightmost one is kept. Rows without
                     // one keep fairwayCenters 64 and zero fairwaySpans.
                     if (type == 2) {
                        this.fairwaySpans[edgeIndex] = (byte)x;
                        this.fairwaySpans[edgeIndex + 1] = (byte)runLength;
                        this.fairwayCenters[rowIndex] = (byte)(x + runLength / 2);
                     }

                     if (type == 3) {
                        // greenBounds[1] keeps the first row that holds a type-3 run.
                        if (boundIndex == 3) {
                           this.greenBounds[1] = rowIndex;
                        }

                        this.greenBounds[boundIndex++] = x;
                        this.greenBounds[boundIndex++] = x + runLength;
                     }

                     x += runLength;
                  }

                  ++rowIndex;
                  edgeIndex += 2;
                  gridOffset += this.gridRowStride;
                  spanOffset += 30;
               }

               int minX = 176;
               int maxX = 0;
               int boundCount = 0;
               int k = 3;

               // The list ends at the first zero entry, which the 66 cleared entries provide. A
               // run starting at column 0 also reads as the end.
               while(this.greenBounds[k] != 0) {
                  if (minX > this.greenBounds[k]) {
                     minX = this.greenBounds[k];
                  }

                  if (maxX < this.greenBounds[k + 1]) {
                     maxX = this.greenBounds[k + 1];
                  }

                  k += 2;
                  ++boundCount;
               }

               // Runs [60, 70) and [100, 116) give a middle of 88, stored as -28, -18, 12, 28.
               int middle = (minX + maxX) / 2;
               this.greenBounds[0] = (byte)middle;
               // The count is kept because, after the shift below, a left bound equal to the
               // middle becomes 0.
               this.greenBounds[2] = (byte)boundCount;

               // store the bounds relative to their middle
               for(int n = 3; this.greenBounds[n] != 0; n += 2) {
                  int left = this.greenBounds[n];
                  int right = this.greenBounds[n + 1];
                  this.greenBounds[n] = left - middle;
                  this.greenBounds[n + 1] = right - middle;
               }

               return;
            }

            pending = 0;
            continue;
         }

         // Rows and counts are sent as two bytes, high * 100 + low.
         int startRow = this.holeData[pos++] * 100 + this.holeData[pos++];
         if (command == 1 || command == 3) {
            messageTimer = this.holeData[pos++] * 100 + this.holeData[pos++];
         }

         if (command == 2) {
            // edges given every 8 rows, interpolated in 8.8 fixed point
            int edgeIndex = 0;
            int rowOffset = 0;
            byte left = this.holeData[pos++];
            byte right = this.holeData[pos++];

            // Only mapRowCount / 13 blocks of 8 rows are filled, starting at row 0, which is 32
            // rows per length unit. Length 2 gives 8 blocks, rows 0 to 63. Each block reads one
            // new (left, right) pair after the starting pair.
            for(int block = 0; block < this.mapRowCount / 13; ++block) {
               byte prevLeft = left;
               byte prevRight = right;
               left = this.holeData[pos++];
               right = this.holeData[pos++];
               // Going from 10 to 18 gives a step of 256, one column per row, so the block's rows
               // get 10, 11, up to 17.
               int leftStep = (left - prevLeft << 8) / 8;
               int rightStep = (right - prevRight << 8) / 8;
               int rightAcc = 0;
               int leftAcc = 0;

               for(int r = 0; r < 8; ++r) {
                  byte spanLeft = (byte)(prevLeft + (leftAcc >> 8));
                  byte spanRight = (byte)(prevRight + (rightAcc >> 8));
                  int slot;
                  for(slot = 0; slot < 30 && spans[rowOffset + slot] >= 0; slot += 3) {
                  }

                  spans[rowOffset + slot] = layer;
                  spans[rowOffset + slot + 1] = spanLeft;
                  // roughEdges keeps the left edge and width of the latest command-2 span of each
                  // row, two bytes per row.
                  this.roughEdges[edgeIndex] = spanLeft;
                  byte spanWidth = (byte)(spanRight - spanLeft);
                  spans[rowOffset + slot + 2] = spanWidth;
                  this.roughEdges[edgeIndex + 1] = spanWidth;
                  edgeIndex += 2;
                  rowOffset += 30;
                  leftAcc += leftStep;
                  rightAcc += rightStep;
               }
            }
            continue;
         }

         if (command == 1) {
            int offset = 30 * startRow;
            int spanX = this.holeData[pos++];
            int spanWidth = this.holeData[pos++];
            int slot;
            for(slot = 0; slot < 30 && spans[offset + slot] >= 0; slot += 3) {
            }

            spans[offset + slot] = layer;
            spans[offset + slot + 1] = (byte)spanX;
            spans[offset + slot + 2] = (byte)spanWidth;
            int rowOffset = offset + 30;

            // each following row is a packed delta: bits 0-2 width change, bit 3 shrink, bits 4-6 shift, bit 7 shift left
            for(int r = 1; r < messageTimer; ++r) {
               byte delta = this.holeData[pos++];
               int widthChange = delta & 7;
               int shrink = delta >> 3 & 1;
               int shift = delta >> 4 & 7;
               int shiftedWidth;
               // A shift moves only the left edge: x and width change by opposite amounts, so the
               // right edge x + width stays put until widthChange is applied. Example: delta 0x9A
               // shifts left by 1 and shrinks by 2, so the left edge moves 1 left and the right
               // edge 2 left.
               if ((delta >> 7 & 1) == 1) {
                  spanX -= shift;
                  shiftedWidth = spanWidth + shift;
               } else {
                  spanX += shift;
                  shiftedWidth = spanWidth - shift;
               }

               if (shrink == 1) {
                  spanWidth = shiftedWidth - widthChange;
               } else {
                  spanWidth = shiftedWidth + widthChange;
               }

               // A zero-width span still takes a slot.
               if (spanWidth < 0) {
                  spanWidth = 0;
               }

               for(slot = 0; slot < 30 && spans[rowOffset + slot] >= 0; slot += 3) {
               }

               spans[rowOffset + slot] = layer;
               spans[rowOffset + slot + 1] = (byte)spanX;
               spans[rowOffset + slot + 2] = (byte)spanWidth;
               rowOffset += 30;
            }
            continue;
         }

         if (command == 3) {
            int offset = 30 * startRow;
            int spanX = this.holeData[pos++];
            int spanWidth = this.holeData[pos++];
            int slot;
            for(slot = 0; slot < 30 && spans[offset + slot] >= 0; slot += 3) {
            }

            spans[offset + slot] = layer;
            spans[offset + slot + 1] = (byte)spanX;
            spans[offset + slot + 2] = (byte)spanWidth;
            int rowOffset = offset + 30;
            int lastX = spanX;
            int lastWidth = spanWidth;

            // each delta covers two rows; the row in between gets the average span
            for(int r = 1; r < messageTimer; r += 2) {
               byte delta = this.holeData[pos++];
               int widthChange = delta & 7;
               int shrink = delta >> 3 & 1;
               int shift = delta >> 4 & 7;
               int shiftedWidth;
               if ((delta >> 7 & 1) == 1) {
                  spanX -= shift;
                  shiftedWidth = spanWidth + shift;
               } else {
                  spanX += shift;
                  shiftedWidth = spanWidth - shift;
               }

               if (shrink == 1) {
                  spanWidth = shiftedWidth - widthChange;
               } else {
                  spanWidth = shiftedWidth + widthChange;
               }

               if (spanWidth < 0) {
                  spanWidth = 0;
               }

               for(slot = 0; slot < 30 && spans[rowOffset + slot] >= 0; slot += 3) {
               }

               // When messageTimer is even, the last delta lands on row messageTimer - 1 alone, with no
               // in-between row.
               if (r == messageTimer - 1) {
                  spans[rowOffset + slot] = layer;
                  spans[rowOffset + slot + 1] = (byte)spanX;
                  spans[rowOffset + slot + 2] = (byte)spanWidth;
                  break;
               }

               // The in-between row takes the truncated mean of x and the mean width rounded up.
               // Widths 10 and 13 give 12.
               int midX = (lastX + spanX) / 2;
               int widthSum = lastWidth + spanWidth;
               if ((widthSum & 1) == 1) {
                  ++widthSum;
               }

               int midWidth = widthSum / 2;
               spans[rowOffset + slot] = layer;
               spans[rowOffset + slot + 1] = (byte)midX;
               spans[rowOffset + slot + 2] = (byte)midWidth;
               int nextRow = rowOffset + 30;
               int nextSlot;
               for(nextSlot = 0; nextSlot < 30 && spans[nextRow + nextSlot] >= 0; nextSlot += 3) {
               }

               spans[nextRow + nextSlot] = layer;
               spans[nextRow + nextSlot + 1] = (byte)spanX;
               spans[nextRow + nextSlot + 2] = (byte)spanWidth;
               rowOffset = nextRow + 30;
               lastX = spanX;
               lastWidth = spanWidth;
            }
         }
      }
   }

   private void buildGrid(int mode) {
      // Mode 3 replaces the map with 208 rows of two type-3 runs (60 + 116 = 176 columns), plus a
      // type-6 blob of widths 3, 5, 5, 5, 3 at cupX on rows cupY - 2 to cupY + 2. cupY must
      // lie in 2 to 205.
      if (mode == 3) {
         for(int i = 0; i < 208 * this.gridRowStride; ++i) {
            this.gridData[i] = -1;
         }

         int row = 0;

         for(int n = 0; n < 208; ++n) {
            int index = row * this.gridRowStride;
            this.gridData[index++] = 3;
            this.gridData[index++] = 60;
            this.gridData[index++] = 3;
            this.gridData[index] = 116;
            ++row;
         }

         int centerX = this.cupX;
         int centerY = this.cupY;
         int index = (centerY - 2) * this.gridRowStride;
         this.gridData[index++] = 3;
         this.gridData[index++] = (byte)(centerX - 1);
         this.gridData[index++] = 6;
         this.gridData[index++] = 3;
         this.gridData[index++] = 3;
         this.gridData[index] = (byte)(176 - centerX - 1);

         for(int n = 0; n < 3; ++n) {
            int rowIndex = (centerY - 1 + n) * this.gridRowStride;
            this.gridData[rowIndex++] = 3;
            this.gridData[rowIndex++] = (byte)(centerX - 2);
            this.gridData[rowIndex++] = 6;
            this.gridData[rowIndex++] = 5;
            this.gridData[rowIndex++] = 3;
            this.gridData[rowIndex] = (byte)(176 - centerX - 2);
         }

         int lastRow = (centerY + 2) * this.gridRowStride;
         this.gridData[lastRow++] = 3;
         this.gridData[lastRow++] = (byte)(centerX - 1);
         this.gridData[lastRow++] = 6;
         this.gridData[lastRow++] = 3;
         this.gridData[lastRow++] = 3;
         this.gridData[lastRow] = (byte)(176 - centerX - 2);

         // 52 calls at steps of 4 cover the 208 rows.
         for(int n = 0; n < 52; ++n) {
            this.drawRow(n, n * 4);
         }

         this.topRowImage = 0;
         this.renderedTop = 0;
         this.viewTop = this.renderedTop;
         this.scrollSlack = 0;
      } else {
         this.viewScale = 1;
         this.renderedTop = 0;
         this.rowImageCount = 32;
         this.topRowImage = 0;
         this.scrollSlack = 0;
         if (this.holeLengthUnits > 4) {
            this.rowImageCount = 53;
            this.topRowImage = 1;
            this.renderedTop = (this.holeLengthUnits - 4) * 52;
            this.renderedTop -= 4;
            this.topRowImage = 1;
            this.scrollSlack = 4;
         }

         // Energy 8 gives (8 - 4) * 52 - 4 - 160 = 44. Energy 5 or 6 goes negative and is clamped
         // to 0.
         this.renderedTop -= 160;
         if (this.renderedTop < 0) {
            this.renderedTop = 0;
         }

         int rowY = this.renderedTop;

         for(int n = 0; n < this.rowImageCount; ++n) {
            this.drawRow(n, rowY);
            rowY += 4;
         }

         this.viewTop = this.renderedTop + this.scrollSlack;
      }

   }

   /**
    * A scale of 2 is treated as 1.
    */
   private void setViewScale(int mode, int scale) {
      int previousScale = this.viewScale;
      this.viewScale = scale;
      if (this.viewScale == 2) {
         this.viewScale = 1;
      }

      // Coming back from a scale above 1, screen offsets from the ball are divided by 8 and laid
      // around the map cup at (cupMapX, cupMapY). A ball landing on the cup is put one step
      // back on the side it came from.
      if (previousScale > 1 && mode == 0) {
         for(int n = 0; n < this.playerCount; ++n) {
            int dx = this.cupX - this.ballPosX[n];
            int dy = this.cupY - this.ballPosY[n];
            this.ballPosX[n] = this.cupMapX - (this.cupX - this.ballPosX[n]) / 8;
            this.ballPosY[n] = this.cupMapY - (this.cupY - this.ballPosY[n]) / 8;
            if (this.ballPosX[n] == this.cupMapX && this.ballPosY[n] == this.cupMapY) {
               if (dx < 0) {
                  this.ballPosX[n] = this.cupMapX + 1;
               } else {
                  this.ballPosX[n] = this.cupMapX - 1;
               }

               if (dy < 0) {
                  this.ballPosY[n] = this.cupMapY + 1;
               } else {
                  this.ballPosY[n] = this.cupMapY - 1;
               }
            }
         }

         this.cupX = this.cupMapX;
         this.cupY = this.cupMapY;
      }

      if (previousScale == 1) {
         // At scale 1 the active player is pulled within 14 of the map cup on each axis.
         if (this.cupMapY > this.ballPosY[this.activePlayer] && this.cupMapY - this.ballPosY[this.activePlayer] > 14) {
            this.ballPosY[this.activePlayer] = this.cupMapY - 14;
         }

         if (this.cupMapY < this.ballPosY[this.activePlayer] && this.ballPosY[this.activePlayer] - this.cupMapY > 14) {
            this.ballPosY[this.activePlayer] = this.cupMapY + 14;
         }

         if (this.cupMapX > this.ballPosX[this.activePlayer] && this.cupMapX - this.ballPosX[this.activePlayer] > 14) {
            this.ballPosX[this.activePlayer] = this.cupMapX - 14;
         }

         if (this.cupMapX < this.ballPosX[this.activePlayer] && this.ballPosX[this.activePlayer] - this.cupMapX > 14) {
            this.ballPosX[this.activePlayer] = this.cupMapX + 14;
         }

         for(int n = 0; n < this.playerCount; ++n) {
            int dx = this.cupMapX - this.ballPosX[n];
            int dy = this.cupMapY - this.ballPosY[n];
            int distX = dx;
            if (dx < 0) {
               distX = -dx;
            }

            int distY = dy;
            if (dy < 0) {
               distY = -dy;
            }

            // Balls within 1 of the cup on both axes are pushed to a diagonal neighbour. A ball
            // level with it on an axis goes to the -1 side.
            if (distX <= 1 && distY <= 1) {
               if (dx < 0) {
                  this.ballPosX[n] = this.cupMapX + 1;
               } else {
                  this.ballPosX[n] = this.cupMapX - 1;
               }

               if (dy < 0) {
                  this.ballPosY[n] = this.cupMapY + 1;
               } else {
                  this.ballPosY[n] = this.cupMapY - 1;
               }
            }
         }
      }

      if (mode == 0) {
         int midY = (this.cupMapY + this.ballPosY[this.activePlayer]) / 2;
         if (midY < 0) {
            midY = -midY;
         }

         this.posYB = this.greenBounds[1] - midY;
         this.posYB += 104 / this.viewScale;
      }

      int scaledX = this.cupMapX * this.viewScale;
      int scaledY = this.cupMapY * this.viewScale;
      if (mode == 0) {
         // Centres the midpoint of the ball and the active player at (88, 104). Target (100, 50)
         // and player (80, 40) at scale 1 give greenOffsetX -2 and greenOffsetY 59.
         this.greenOffsetX = 88 - (scaledX + this.ballPosX[this.activePlayer] * this.viewScale) / 2;
         this.greenOffsetY = 104 - (scaledY + this.ballPosY[this.activePlayer] * this.viewScale) / 2;
      }

      // From here cupX and cupY are screen coordinates, while cupMapX and cupMapY keep the
      // map position. buildGrid(3) below reads cupX and cupY, so it must run after this.
      this.cupX = this.greenOffsetX + scaledX;
      this.cupY = this.greenOffsetY + scaledY;

      for(int n = 0; n < this.playerCount; ++n) {
         if (this.ballLie[n] == 6) {
            this.ballPosX[n] = this.cupX;
            this.ballPosY[n] = this.cupY;
         } else if (mode == 0) {
            this.ballPosX[n] = this.greenOffsetX + this.ballPosX[n] * this.viewScale;
            this.ballPosY[n] = this.greenOffsetY + this.ballPosY[n] * this.viewScale;
         }

         this.flightStartX[n] = this.shadowX[n] = this.ballPosX[n];
         this.flightStartY[n] = this.shadowY[n] = this.ballPosY[n];
      }

      if (mode == 0) {
         // Moves the middle of the type-3 runs into screen space. At scale 1 this adds greenOffsetX.
         this.greenCenterX = this.greenBounds[0] - (this.cupMapX - this.cupX);
      }

      this.buildGrid(3);
      this.accumX = 0;
      this.accumY = 0;
   }

   /**
    * Anchors 40 and 36 are RIGHT|BOTTOM and LEFT|BOTTOM, so the labels sit on the bottom edge in
    * the right and left corners. An index of -1 hides a label.
    */
   public final void paintLabels(Graphics graphics, boolean showRight, boolean showLeft) {
      if (showRight && this.rightCommandIndex != -1) {
         graphics.drawString(commandLabels[this.rightCommandIndex], 173, 208, 40);
      }

      if (showLeft && this.leftCommandIndex != -1) {
         graphics.drawString(commandLabels[this.leftCommandIndex], 3, 208, 36);
      }
   }

    /**
     * Drops the key presses that are still pending: the one-shot command flags and the counts of
     * the key trackers. The soft-key commands on show stay.
     */
    private void clearPendingKeys()
    {
        for (int i = 0; i < 11; i++)
        {
            commandFired[i] = false;
        }
        resetAnimators();
    }

    // Sound 0, played when a hole is finished under par, is the melody in underParTune.
    private void initResources()
    {
        sounds[0] = new Sound(underParTune, 1);
    }

    // A saved ball off the zoomed green keeps no green-view offsets.
    private void clearGreenOffsets()
    {
        greenOffsetX = 0;
        greenOffsetY = 0;
        greenCenterX = 0;
        posYB = 0;
    }

    // After a water or out-of-bounds result the ball lies again on the tile it was played from.
    private void restoreLie()
    {
        ballLie[activePlayer] = sampleTileAt(ballPosX[activePlayer], ballPosY[activePlayer]);
    }
}
