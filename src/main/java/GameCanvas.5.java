import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that runs the game loop, where each tick advances screenId, screenArg and
 * roundFlag.
 */
public final class GameCanvas extends FullCanvas implements Runnable, CommandListener
{
    /**
     * Eleven slots cover key indices 0 to 10 used by the frame logic.
     */
    private boolean[] keyHeld = new boolean[11];
    public boolean keyPressed[] = new boolean[11];
    private Command commandBack;
    private Command commandExit;
    private Command commandRetry;
    private Command commandHelp;
    private Command commandMenu;
    private Command commandSlot4;
    private Command commandSlot8;
    private Command commandSlot9;
    private Command commandOptions;
    private Command commandSelect;
    private boolean optionEnabled;
    /**
     * Vibration is started only while this is 1.
     */
    public static int gameSpeed = 1;
    private boolean messagePending;
    public short[] speedTable;
    private boolean sessionValid;
    private int messageTimer;
    private Image backgroundImage;
    private Image startImage;
    private Image helpImage;
    private int pendingAction;
    private int cameraX;
    private int cameraY;
    private boolean overlayVisible;
    private int frameCount;
    private int moveCount;
    private InputKey menuCommandA;
    private InputKey scrollDownKey;
    private InputKey scrollLeftKey;
    private InputKey scrollRightKey;
    private InputKey scrollUpAlt;
    private InputKey leftAnimator;
    private InputKey unusedKey;
    private InputKey scrollDownAlt;
    private int screenId;
    private int screenArg;
    private int roundFlag;
    private int levelCount;
    private int level;
    private int chapterIndex;
    private int currentPiece;
    private int scrollPos;
    private int redrawFlag;
    private int stepY;
    private int cursorY;
    private int playerCount;
    private int activePlayer;
    private int otherIndex;
    private int animState;
    private int[] prevX;
    private int[] prevY;
    private int[] posX;
    private int[] posY;
    private int[] startX;
    private int[] startY;
    private int[] rowMap;
    private int[] scoreB;
    private int[] channelB;
    private int[] channelA;
    private int[] channelC;
    private int[] unitTypes;
    private int[] carState;
    private int[] animIndices;
    private int[] bounceTimers;
    private int maxLevel;
    private int currentSpeed;
    private int currentCount;
    private int limitCount;
    private int maxCount;
    private int ballX;
    private int ballY;
    private boolean animating;
    private int levelIndex;
    private int bonusValue;
    private int ratioNum;
    private boolean finished;
    private int barOffset;
    private int barStart;
    private int barPos;
    private int barSteps;
    private int gaugeIndex;
    private int scrollX2;
    private boolean gaugeEnabled;
    private boolean dirty;
    private int barMax;
    private int barMin;
    private int barLimit;
    private short initialVx;
    private short initialVy;
    private int[] rangeBounds;
    private int cursor;
    private Image[] rowImages;
    private int barIndex;
    private int lastBarIndex;
    private Image[] iconImages;
    private byte[] bootFlags;
    public static String[] buttonLabels;
    public static String[] infoStrings;
    public short difficulty;
    public byte[] soundData;
    public Sound[] sounds;
    public int brakeValue;
    public int exitCode;
    private int aimFlag;
    private int currentDir;
    private static final int stageValues[] = {
        0, 8, 9, 12, 14, 16, 19, 24, 27, 90,
        100, 110
    };
    public int targetMode;
    public int detailMode;
    public int savedStateA;
    public int savedStateB;

    // Advances the screen and round state machines by one frame.
    private void updateFrame()
    {
        int i;
        int j;
        if(screenId == 0)
        {
            clearKeys();
            initResources();
            // A failed read leaves the image fields as they were, and startup continues.
            try
            {
                byte abyte0[] = readTextResource("/art/tmerged.bin", 0);
                startImage = Image.createImage(abyte0, 0, abyte0.length);
                abyte0 = readTextResource("/art/tmerged.bin", 1);
                helpImage = Image.createImage(abyte0, 0, abyte0.length);
                abyte0 = readTextResource("/art/tmerged.bin", 2);
                backgroundImage = Image.createImage(abyte0, 0, abyte0.length);
            }
            catch(IOException ioexception) { }
            resetState();
            screenId = 1;
            screenArg = 0;
            frameCount = 0;
            return;
        }
        // Pause and pending messages take the whole frame before the timers update, so nothing
        // else advances meanwhile.
        if(keyPressed[5])
        {
            handlePauseKey();
            return;
        }
        if(messagePending)
        {
            processMessage(0x7fffffff);
            return;
        }
        updateTimers();
        // Answer 1 of the dialog quits. Any other answer returns to the menu screen.
        if(keyPressed[4])
        {
            clearKeys();
            if(showDialog(infoStrings[18], infoStrings[19], true, buttonLabels, 0) == 1)
            {
                quitGame();
                return;
            }
            screenId = 3;
            screenArg = 0;
        }
// The label lets inner cases leave both switches. Only inner cases 0 and 1 of screen 2 fall
// through to the language loading below.
screenSwitch:
        switch(screenId)
        {
        default:
            break;

        case 1: // '\001'
            switch(screenArg)
            {
            default:
                break;

            case 0: // '\0'
            case 1: // '\001'
                // Each of the two splash stages lasts 135 frames.
                frameCount++;
                if(frameCount > 134)
                {
                    screenArg++;
                    frameCount = 0;
                }
                break;

            case 2: // '\002'
                screenId = 2;
                screenArg = 0;
                // Sound 4 is rebuilt from soundData with format 1 before playing.
                sounds[4] = new Sound(soundData, 1);
                playSound(4);
                frameCount = 0;
                break;
            }
            break;

        case 2: // '\002'
            switch(screenArg)
            {
            // Releases the splash images. Together with the language step below, this moves
            // screenArg from 0 to 2 in one frame.
            case 0: // '\0'
                screenArg++;
                startImage = null;
                helpImage = null;
                break;

            case 1: // '\001'
                break;

            case 2: // '\002'
                loadGraphics();
                backgroundImage = null;
                rowImages = null;
                // 53 strips of 176 by 4 pixels cover 212 rows.
                rowImages = new Image[53];
                for(i = 0; i < 53; i++)
                    rowImages[i] = Image.createImage(176, 4);

                // Each icon starts as a 14 by 14 image filled with ARGB 0, which is fully
                // transparent. iconImages must already hold at least 4 slots.
                for(i = 0; i < 4; i++)
                    iconImages[i] = DirectUtils.createImage(14, 14, 0);

                screenArg++;
                break screenSwitch;

            case 3: // '\003'
                loadSettings();
                // A difficulty of -1 after loading settings sends play to screen 100 instead of
                // the menu. String tables are selected only for other values.
                if(difficulty == -1)
                {
                    screenId = 100;
                    break screenSwitch;
                }
                screenId = 3;
                screenArg = 0;
                break screenSwitch;

            default:
                break screenSwitch;
            }
            loadLanguageStrings();
            if(difficulty != -1)
                selectStringTables(difficulty);
            screenArg++;
            break;

        case 3: // '\003'
            if(screenArg == 0)
            {
                clearKeys();
                showCommand(4);
                showCommand(2);
                screenArg++;
                // Entering the menu clears the per-match counts of both players.
                rowMap[0] = rowMap[1] = 0;
                bounceTimers[0] = bounceTimers[1] = 0;
                currentDir = 0;
            }
            if(screenArg == 3)
            {
                screenArg++;
                clearKeys();
                showCommand(3);
                showCommand(2);
                // Returning to the menu at stage 3 restores the direction saved in targetMode.
                currentDir = targetMode;
            }
            updateMenu();
            break;

        case 8: // '\b'
            updateMenu();
            break;
        }
        // While sessionValid is set, screens 4, 5 and 6 are not advanced in this frame.
        if(sessionValid)
            return;
        switch(screenId)
        {
        case 4: // '\004'
            if(screenArg == 0)
            {
                clearKeys();
                showCommand(3);
                showCommand(2);
                animIndices[0] = animIndices[1] = 0;
                refreshSelection(0);
                activePlayer = 0;
                screenArg++;
                applySelection(0);
            }
            if(screenArg == 1)
                screenArg++;
            if(screenArg > 1)
            {
                j = 0;
                if(keyPressed[3])
                {
                    screenId = 3;
                    screenArg = 3;
                    clearKeys();
                    showCommand(3);
                    showCommand(2);
                }
                // With one player, or two players after the second pick, confirming starts screen
                // 5. Otherwise the second player picks next.
                if(keyPressed[2] || firePressed())
                    if(playerCount != 1 && (playerCount != 2 || screenArg != 3))
                    {
                        clearKeys();
                        showCommand(3);
                        showCommand(2);
                        // The second pick starts one past the first, wrapping 3 to 0, so the two
                        // choices never match.
                        if(animIndices[1] == animIndices[0])
                        {
                            animIndices[1]++;
                            if(animIndices[1] > 3)
                                animIndices[1] = 0;
                        }
                        applySelection(1);
                        activePlayer = 1;
                        screenArg = 3;
                    } else
                    {
                        clearKeys();
                        showCommand(3);
                        showCommand(2);
                        screenId = 5;
                        screenArg = 0;
                        currentDir = 7;
                        activePlayer = 0;
                    }
                if(nextPressed() || nextAltPressed())
                {
                    if(screenArg == 2)
                    {
                        animIndices[0]++;
                        if(animIndices[0] > 3)
                            animIndices[0] = 0;
                        applySelection(0);
                    } else
                    {
                        // Skips the first player's choice. With 4 choices this ends after at most
                        // two steps.
                        do
                        {
                            animIndices[1]++;
                            if(animIndices[1] > 3)
                                animIndices[1] = 0;
                        } while(animIndices[1] == animIndices[0]);
                        applySelection(1);
                    }
                    j++;
                }
                if(previousPressed() || previousAltPressed())
                {
                    if(screenArg == 2)
                    {
                        animIndices[0]--;
                        if(animIndices[0] < 0)
                            animIndices[0] = 3;
                        applySelection(0);
                    } else
                    {
                        do
                        {
                            animIndices[1]--;
                            if(animIndices[1] < 0)
                                animIndices[1] = 3;
                        } while(animIndices[1] == animIndices[0]);
                        applySelection(1);
                    }
                    j++;
                }
                // j counts navigation presses, so the edited selection is redrawn once per frame.
                if(j > 0)
                    if(screenArg == 2)
                        refreshSelection(0);
                    else
                        refreshSelection(1);
            }
            break;

        case 5: // '\005'
            currentDir = 7;
            updateMenu();
            break;

        case 6: // '\006'
            // Round logic waits while a message is timed on screen.
            if(messageTimer > 0)
                break;
            switch(roundFlag)
            {
            case 1: // '\001'
                switch(screenArg)
                {
                case 0: // '\0'
                    clearKeys();
                    showCommand(5);
                    screenArg++;
                    resetState();
                    animating = finished = dirty = false;
                    carState[0] = carState[1] = 0;
                    moveCount = 0;
                    aimFlag = 0;
                    prepareRound();
                    break;

                case 1: // '\001'
                    // A unit still at the initial position is marked type 7. Otherwise its tile is
                    // probed again unless currentCount equals limitCount.
                    if(posX[activePlayer] == initialVx && posY[activePlayer] == initialVy)
                        unitTypes[activePlayer] = 7;
                    else
                    if(currentCount != limitCount)
                    {
                        j = probeTileAt(posX[activePlayer], posY[activePlayer], 0);
                        unitTypes[activePlayer] = j;
                    }
                    scrollX2 = -1;
                    // Units move on their own when the single player is type 3, or when every
                    // player of several is type 3 or 6. Otherwise command 6 is shown and play
                    // waits for input.
                    if(playerCount == 1 && unitTypes[0] == 3 || playerCount > 1 && (unitTypes[0] == 3 || unitTypes[0] == 6) && (unitTypes[1] == 3 || unitTypes[1] == 6))
                    {
                        j = currentCount;
                        moveUnits(0, limitCount);
                        // The flag byte is set only when moveUnits changed currentCount.
                        if(j != currentCount)
                            bootFlags[0] = 95;
                        computeDistance(activePlayer);
                    } else
                    {
                        showCommand(6);
                    }
                    handleAction(0);
                    animating = finished = true;
                    gaugeEnabled = false;
                    gaugeIndex = frameCount = 0;
                    screenArg = 3;
                    // With several players in mode 1 past maxCount, finished is cleared again.
                    if(playerCount > 1 && currentCount > maxCount && animState == 1)
                        finished = false;
                    break;

                case 2: // '\002'
                default:
                    break;

                case 3: // '\003'
                    // A pending aim with moves recorded goes straight to the power phase.
                    if(aimFlag > 0 && moveCount > 0)
                    {
                        roundFlag = 3;
                        screenArg = 0;
                        break;
                    }
                    // Scrolls so the cursor stays between 40 and 80 pixels below the view top.
                    if(cursorY < cursor + 40)
                        advanceScroll((byte)-1);
                    else
                    if(cursorY > cursor + 80)
                        advanceScroll((byte)1);
                    if(animState == 0 && moveCount > 1)
                    {
                        if(unitTypes[activePlayer] != 3)
                        {
                            if(decreasePressed() && levelIndex > 0)
                            {
                                levelIndex--;
                                // Index 0 is reachable only for a unit of type 7. Any other unit
                                // is pushed back to 1, so speedTable needs at least 13 entries (0
                                // to 12).
                                if(levelIndex == 0 && unitTypes[activePlayer] != 7)
                                    levelIndex++;
                                currentSpeed = speedTable[levelIndex];
                                handleAction(0);
                            }
                            if(increasePressed() && levelIndex < 12)
                            {
                                levelIndex++;
                                currentSpeed = speedTable[levelIndex];
                                handleAction(0);
                            }
                        }
                        if(moveCount > 1)
                        {
                            // Type 3 units use the second set of actions, 5 to 8, instead of 1 to
                            // 4.
                            j = 0;
                            if(unitTypes[activePlayer] == 3)
                                j = 4;
                            if(menuCommandA.pressed || scrollUpAlt.pressed)
                                handleAction(1 + j);
                            if(scrollDownKey.pressed || scrollDownAlt.pressed)
                                handleAction(2 + j);
                            if(scrollLeftKey.pressed || leftAnimator.pressed)
                                handleAction(3 + j);
                            if(scrollRightKey.pressed || unusedKey.pressed)
                                handleAction(4 + j);
                        }
                    }
                    if(keyPressed[6])
                    {
                        clearKeys();
                        roundFlag = 2;
                        screenArg = 0;
                        break;
                    }
                    if(firePressed())
                        moveCount += 2;
                    // From moveCount 0, one fire press gives 2. That is enough in mode 1, but mode
                    // 0 needs more than 2.
                    if(moveCount > 2 || moveCount == 2 && animState == 1)
                    {
                        ratioNum = bonusValue;
                        screenArg = 4;
                    }
                    break;

                case 4: // '\004'
                    // The empty loop scrolls one step per pass until the unit sits above the view
                    // bottom. It also stops when currentCount reaches maxCount or advanceScroll
                    // refuses. Because of the && order, advanceScroll runs only while both earlier
                    // tests hold.
                    for(; posY[activePlayer] > cursor + 208 - 6 && currentCount < maxCount && advanceScroll((byte)1););
                    screenArg++;
                    break;

                // These stages each last one frame before the power phase begins.
                case 5: // '\005'
                    screenArg++;
                    break;

                case 6: // '\006'
                    roundFlag = 3;
                    screenArg = 0;
                    break;
                }
                break;

            case 2: // '\002'
                if(screenArg == 0)
                {
                    clearKeys();
                    showCommand(3);
                    screenArg++;
                }
                // Back returns to stage 1, which probes the unit's tile again.
                if(keyPressed[3])
                {
                    clearKeys();
                    showCommand(5);
                    if(currentCount < maxCount)
                        showCommand(6);
                    roundFlag = 1;
                    screenArg = 1;
                    break;
                }
                if(menuCommandA.pressed || scrollUpAlt.pressed)
                    advanceScroll((byte)-1);
                if(scrollDownKey.pressed || scrollDownAlt.pressed)
                    advanceScroll((byte)1);
                break;

            case 3: // '\003'
                switch(screenArg)
                {
                case 0: // '\0'
                    finished = false;
                    barStart = barPos = barMax;
                    clearKeys();
                    showCommand(5);
                    if(animState == 0)
                        showCommand(3);
                    gaugeIndex = 0;
                    gaugeEnabled = true;
                    // No gauge is drawn once currentCount has passed maxCount.
                    if(currentCount > maxCount)
                        gaugeEnabled = false;
                    barIndex = 0;
                    lastBarIndex = -1;
                    barSteps = 0;
                    screenArg++;
                    break;

                // A nonzero aimFlag skips the bar and goes straight to case 5. Mode 0 uses the
                // manual bar in case 2, and mode 1 uses the automatic bar in case 3.
                case 1: // '\001'
                    frameCount = 0;
                    if(aimFlag == 0)
                        if(animState == 0)
                            screenArg++;
                        else
                            screenArg = 3;
                    else
                        screenArg = 5;
                    break;

                case 2: // '\002'
                    if(firePressed())
                        barSteps++;
                    if(keyPressed[3])
                    {
                        clearKeys();
                        showCommand(5);
                        if(currentCount < maxCount)
                            showCommand(6);
                        roundFlag = 1;
                        screenArg = 1;
                        moveCount = 0;
                        break;
                    }
                    // barSteps counts fire presses. The first press lowers the bar 3 per frame
                    // down to 0. The second clamps it to barMin and moves straight into the rising
                    // phase in the same frame. The third press freezes barPos, capped at barLimit.
                    switch(barSteps)
                    {
                    default:
                        break;

                    case 1: // '\001'
                        barStart -= 3;
                        if(barStart < 0)
                            barStart = 0;
                        setPower(barStart);
                        break;

                    case 2: // '\002'
                        if(barStart < barMin)
                            barStart = barMin;
                        if(currentCount > maxCount)
                        {
                            screenArg = 5;
                            break;
                        }
                        // The rising phase starts just above the chosen start, and case 2 advances
                        // barSteps itself so no extra press is needed.
                        barPos = barStart + 1;
                        barSteps++;
                        break;

                    case 3: // '\003'
                        barPos += 3;
                        if(barPos > 120)
                            barPos = 120;
                        setPower(barPos);
                        break;

                    case 4: // '\004'
                        if(barPos > barLimit)
                            barPos = barLimit;
                        screenArg = 5;
                        if(currentCount < maxCount)
                            playSound(3);
                        break;
                    }
                    break;

                case 3: // '\003'
                    // In automatic mode the bar falls 12 per frame until it reaches brakeValue,
                    // then rises 6 per frame until it reaches barMax.
                    if(barSteps == 0)
                    {
                        barStart -= 12;
                        if(barStart <= brakeValue)
                        {
                            barStart = barPos = brakeValue;
                            setPower(barPos);
                            barSteps = 3;
                        } else
                        {
                            setPower(barStart);
                        }
                    } else
                    {
                        barPos += 6;
                        setPower(barPos);
                        if(barPos >= barMax)
                        {
                            barPos = barMax;
                            screenArg = 5;
                            if(currentCount < maxCount)
                                playSound(3);
                        }
                    }
                    break;

                case 5: // '\005'
                    // Past maxCount the gauge frames are skipped, and the scrollX2 animation in
                    // case 7 runs instead.
                    if(currentCount > maxCount)
                    {
                        if(aimFlag == 0)
                            finishShot();
                        dirty = true;
                        updateCarState(true);
                        screenArg = 7;
                        break;
                    }
                    frameCount = 0;
                    // Starting from 0 the gauge index jumps to 4 and then climbs by one each
                    // frame. The shot is resolved at 5, movement starts at 8, and 8 leaves this
                    // case before barIndex is copied, so barIndex only sees 4 to 7.
                    if(gaugeIndex == 0)
                        gaugeIndex = 4;
                    else
                    if(gaugeIndex > 0 && gaugeIndex < 4)
                        gaugeIndex--;
                    else
                        gaugeIndex++;
                    if(gaugeIndex == 5)
                    {
                        finishShot();
                        dirty = true;
                    }
                    if(gaugeIndex == 8)
                    {
                        updateCarState(true);
                        releaseCommand(3);
                    }
                    if(gaugeIndex > 7)
                    {
                        screenArg++;
                        break;
                    }
                    barIndex = gaugeIndex;
                    break;

                case 6: // '\006'
                    gaugeIndex = 0;
                    frameCount = 0;
                    if(currentCount > maxCount)
                        screenArg++;
                    else
                    {
                        roundFlag = 4;
                        screenArg = 0;
                    }
                    break;

                case 7: // '\007'
                    frameCount++;
                    frameCount = 0;
                    // Bit 8 of scrollX2 holds the direction: clear counts up, set counts down.
                    // Starting from 0 the values run 0, 1, 2, then 2 gets bit 8 to make 10, then
                    // 9, 8, 7, and 7 ends the step.
                    if((scrollX2 & 8) == 0)
                        scrollX2++;
                    else
                        scrollX2--;
                    if((scrollX2 & 3) == 2)
                        scrollX2 |= 8;
                    if(scrollX2 == 7)
                    {
                        scrollX2 = 0;
                        roundFlag = 4;
                        screenArg = 0;
                        playSound(3);
                    }
                    break;
                }
                break;

            case 4: // '\004'
                showCommand(5);
                switch(screenArg)
                {
                case 0: // '\0'
                    // Follows the unit with 40 pixels of top margin. It scrolls down only while
                    // stepY is positive and the unit is within 12 pixels of the 176-pixel bottom.
                    if(posY[activePlayer] < cursor + 40)
                        advanceScroll((byte)-1);
                    else
                    if(stepY > 0 && posY[activePlayer] > cursor + 176 - 12)
                        advanceScroll((byte)1);
                    // With j at 0 the unit moves whenever frameCount is non-negative. Past
                    // maxCount it waits for frameCount to reach 1, and the counter is reset after
                    // each move.
                    j = 0;
                    if(currentCount > maxCount)
                        j = 1;
                    if(frameCount >= j)
                    {
                        frameCount = 0;
                        updateCarState(false);
                    }
                    break;

                case 1: // '\001'
                    aimFlag = 0;
                    j = probeTileAt(posX[activePlayer], posY[activePlayer], 0);
                    // On count 2, a tile value from 20 to 60 turns the unit into type 1.
                    if(currentCount == 2 && j >= 20 && j <= 60)
                        unitTypes[activePlayer] = 1;
                    screenArg = 3;
                    moveCount = 0;
                    clearKeys();
                    if(unitTypes[activePlayer] == 6)
                    {
                        // A count below currentPiece plays sound 0 and may vibrate; any other
                        // count plays sound 1.
                        if(rowMap[activePlayer] < currentPiece)
                        {
                            playSound(0);
                            // Vibration runs only while gameSpeed is 1. An IllegalStateException
                            // from the device is ignored so the round carries on.
                            if(gameSpeed == 1)
                                try
                                {
                                    DeviceControl.startVibra(50, 250L);
                                }
                                catch(IllegalStateException illegalstateexception) { }
                        } else
                        {
                            playSound(1);
                        }
                        // Starting from -10, case 3 below needs 14 frames before moveCount passes
                        // 3, which holds the result on screen for that long.
                        moveCount = -10;
                    }
                    break;

                case 2: // '\002'
                default:
                    break;

                case 3: // '\003'
                    moveCount++;
                    if(moveCount > 3)
                    {
                        rowMap[activePlayer]++;
                        // With an action pending, unit types 0 and 5 cost one extra count. The
                        // unit is also put back at cameraX/cameraY, with its previous and start
                        // positions set to the same point.
                        if(pendingAction > 0 && (unitTypes[activePlayer] == 0 || unitTypes[activePlayer] == 5))
                        {
                            rowMap[activePlayer]++;
                            startX[activePlayer] = posX[activePlayer] = prevX[activePlayer] = cameraX;
                            startY[activePlayer] = posY[activePlayer] = prevY[activePlayer] = cameraY;
                            pendingAction = 1;
                        }
                        scrollX2 = -1;
                        // Each player owns an 18-byte block of per-level values from index 60, so
                        // level must stay below 18. Example: player 1 on level 2 writes index 80,
                        // and the two blocks together use 60 to 95.
                        bootFlags[60 + activePlayer * 18 + level] = (byte)rowMap[activePlayer];
                        bootFlags[0] = 95;
                        screenArg = 4;
                        moveCount = 0;
                    }
                    break;

                case 4: // '\004'
                    moveCount++;
                    j = -1;
                    // The result screen is left on fire, at once for unit type 3, or after 150
                    // frames.
                    if(firePressed() || unitTypes[activePlayer] == 3 || moveCount > 150)
                    {
                        if(pendingAction > 0)
                        {
                            restoreStart();
                            pendingAction = 0;
                        }
                        if(aimFlag > 0)
                        {
                            unitTypes[activePlayer] = 6;
                            posX[activePlayer] = ballX + 1;
                            posY[activePlayer] = ballY + 1;
                        }
                        // In detailMode 1, j picks the winner. If both units are done, the lower
                        // rowMap wins, and an equal count gives 2, which counts for neither player
                        // but is still saved. If only one is done and the other already has as
                        // many or more, the finished one wins.
                        if(detailMode == 1)
                        {
                            if(unitTypes[0] == 6 && unitTypes[1] == 6)
                            {
                                j = 2;
                                if(rowMap[0] > rowMap[1])
                                    j = 1;
                                if(rowMap[1] > rowMap[0])
                                    j = 0;
                            }
                            if(unitTypes[0] == 6 && unitTypes[1] != 6 && rowMap[1] >= rowMap[0])
                                j = 0;
                            if(unitTypes[1] == 6 && unitTypes[0] != 6 && rowMap[0] >= rowMap[1])
                                j = 1;
                            if(j != -1)
                            {
                                if(j == 0)
                                    bounceTimers[0]++;
                                if(j == 1)
                                    bounceTimers[1]++;
                                // Both counters are stored on every decision: player 0 at 96 plus
                                // level, player 1 at 114 plus level, each block 18 bytes wide like
                                // the one above.
                                bootFlags[114 + level] = (byte)bounceTimers[1];
                                bootFlags[96 + level] = (byte)bounceTimers[0];
                                bootFlags[0] = 95;
                                saveData();
                            }
                        }
                        // Reaching maxLevel on rowMap forces the unit into state 6, placed one
                        // unit past the ball position.
                        if(rowMap[activePlayer] >= maxLevel)
                        {
                            unitTypes[activePlayer] = 6;
                            posX[activePlayer] = ballX + 1;
                            posY[activePlayer] = ballY + 1;
                        }
                        // activePlayer ^ 1 switches between 0 and 1, so this assumes exactly two
                        // slots in the per-player arrays.
                        if(rowMap[activePlayer ^ 1] >= maxLevel)
                        {
                            unitTypes[activePlayer ^ 1] = 6;
                            posX[activePlayer ^ 1] = ballX + 1;
                            posY[activePlayer ^ 1] = ballY + 1;
                        }
                        if(detailMode == 1)
                        {
                            if(j != -1)
                            {
                                screenId = 6;
                                screenArg = 0;
                                roundFlag = 5;
                                exitCode = 0;
                            } else
                            {
                                screenId = 6;
                                screenArg = 0;
                                roundFlag = 1;
                            }
                        } else
                        if(playerCount == 1 && unitTypes[activePlayer] == 6 || unitTypes[0] == 6 && unitTypes[1] == 6)
                        {
                            screenId = 6;
                            screenArg = 0;
                            roundFlag = 5;
                            exitCode = 0;
                        } else
                        {
                            screenId = 6;
                            screenArg = 0;
                            roundFlag = 1;
                        }
                    }
                    break;
                }
                break;

            case 5: // '\005'
                switch(screenArg)
                {
                case 0: // '\0'
                    otherIndex = 0;
                    buildResults();
                    redrawFlag = 1;
                    screenArg = 1;
                    break;

                case 1: // '\001'
                    // At most levelCount minus 3 scroll steps. With fewer than 3 levels k is
                    // negative and scrolling down is never allowed.
                    int k = levelCount - 3;
                    if((previousPressed() || previousAltPressed()) && scrollPos > 0)
                    {
                        scrollPos--;
                        redrawFlag = 1;
                    }
                    if((nextPressed() || nextAltPressed()) && scrollPos < k)
                    {
                        scrollPos++;
                        redrawFlag = 1;
                    }
                    if(playerCount > 1 && detailMode != 1)
                    {
                        // Keys 10 and 9 switch the results between the two players and swap the
                        // shown command.
                        if(keyPressed[10])
                        {
                            clearKeys();
                            showCommand(7);
                            showCommand(9);
                            otherIndex = 1;
                            redrawFlag = 1;
                        }
                        if(keyPressed[9])
                        {
                            clearKeys();
                            showCommand(7);
                            showCommand(10);
                            otherIndex = 0;
                            redrawFlag = 1;
                        }
                    }
                    if(!firePressed() && !keyPressed[7])
                        break;
                    // exitCode 8 leaves the results for screen 8 instead of the next level.
                    if(exitCode == 8)
                    {
                        screenId = 8;
                        screenArg = 0;
                        clearKeys();
                        showCommand(2);
                        currentDir = 6;
                        break;
                    }
                    // Levels left after the current one.
                    int l = levelCount - (level + 1);
                    // The match goes on only while levels remain and no player's lead in
                    // bounceTimers exceeds the levels left. The player 0 lead is checked only in
                    // detailMode 1. Example: levelCount 18 and level 15 give l = 2, so a lead of 3
                    // ends the match here.
                    if(level + 1 < levelCount && (detailMode != 1 || bounceTimers[0] - bounceTimers[1] <= l) && bounceTimers[1] - bounceTimers[0] <= l)
                    {
                        clearKeys();
                        nextLevel(0);
                        bootFlags[0] = 95;
                        saveData();
                        break;
                    }
                    clearKeys();
                    showCommand(8);
                    redrawFlag = 1;
                    screenArg = 2;
                    // The match is over: level, chapter and scores are reset and saved.
                    messageTimer = level = chapterIndex = 0;
                    bootFlags[0] = 51;
                    scoreB[0] = scoreB[1] = 0;
                    saveData();
                    break;

                case 2: // '\002'
                    if(!firePressed() && !keyPressed[8])
                        break;
                    screenId = 3;
                    screenArg = 0;
                    break;
                }
                break;
            }
            break;
        }
    }
}
