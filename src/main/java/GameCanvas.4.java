import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    private boolean[] keyHeld = new boolean[11];
    public boolean[] keyPressed = new boolean[11];
    private int commandIndexA = -1;
    private int activeIndex = -1;
    private Command backCommand;
    private Command commandBack;
    private Command commandExit;
    private Command commandMenu;
    private Command commandSlot7;

    private boolean optionEnabled;
    private int blinkPhase;
    private Font font;

    public int[] barColors;
    public byte[] byteBuffer;
    public short[] speedTable;

    private int messageTimer;
    private int loadProgress;
    private Image backgroundImage;
    private Image startImage;
    private Image helpImage;
    private Image cursorImage;

    private int pendingAction;
    private boolean paused;
    private int animTick;
    private int moveCount;
    private int screenId;
    private int screenArg;
    private int roundFlag;
    private int difficulty2;

    private int level;
    private int currentPiece;
    private int scrollPos;

    private int redrawFlag;

    private int[] hitTable;

    private int cursorX;
    private int cursorY;
    private Image boardImage;

    private int playerCount;
    private int activePlayer;
    private int otherIndex;
    private int animState;

    private int[] posX;
    private int[] posY;
    private int[] prevX;
    private int[] prevY;
    private int[] rowMap;
    private int[] channelD;
    private int[] playerValues;
    private int[] unitTypes;
    private int[] carState;
    private int[] animIndices;
    private int[] bounceTimers;
    private int maxLevel;

    private Image[] shadowSprites;
    private Image[] unitSpriteImages;
    private Image barImage;
    private Image barHighlight;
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
    private int blinkPhase2;
    private int distance;
    private int speedScale;
    private int angleCost;
    private int currentSpeed;
    private int currentCount;
    private int maxCount;
    private boolean animating;

    private int levelIndex;
    private int bonusValue;
    private int ratioNum;
    private boolean finished;
    private int barStart;
    private int barPos;
    private int barSteps;
    private int scrollX2;
    private boolean gaugeEnabled;
    private int goalValue;
    private int barMax;
    private int barMin;
    private int barLimit;
    private byte[] gridData;
    private int gridRowStride;

    private int cursor;
    private Image animImage;
    private Image leftImage;
    private int barIndex;
    private int lastBarIndex;

    public static String[] menuLabels;
    public static String[] optionStrings;
    public static String[] aboutStrings;
    public static String[] infoStrings;
    public static String[] difficultyNames;

    public short difficulty;
    private String[] lines;

    public int nextScreen;
    public int nextSub;
    public int nextArgA;
    public int nextArgB;

    public int exitCode;
    private int aimFlag;

    public int minRound;
    public int maxRound;
    public int minRound2;
    public int maxRound2;
    private int closeDelay;
    private int accumulator;
    private int frameIndex;
    private int halfFrames;

    private int fontHeight;
    private int fullFrames;
    private int currentDir;

    /**
     * baseIndices and frameCounts are parallel tables indexed by currentDir. Entry i covers
     * menuLabels[baseIndices[i]] through baseIndices[i] + frameCounts[i] - 1. Example: currentDir
     * 6 covers labels 19 to 23.
     */
    private static final int[] baseIndices = {0, 8, 9, 12, 14, 16, 19, 24, 27, 90, 100, 110};
    private static final int[] frameCounts = {8, 1, 3, 2, 2, 3, 5, 2, 3, 1, 1, 1};

    public int itemsLocked;
    public int detailMode;
    public String textBody;
    public int lineCount;
    public int scrollOffset2;
    public int maxScroll;
    public int scrollX;
    public int[] lineStarts;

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
            drawMenu(gGraphics, lines, 1);
        }
        if (messageTimer > 0) {
            messageTimer++;
            if (messageTimer > 50) messageTimer = 0;
            return;
        }

        switch (screenId) {
            case 2:
                if (backgroundImage != null) {
                    fillOrFrameRect(gGraphics, 0xffffff, 1, 0, 0, 176, 208);
                    gGraphics.drawImage(backgroundImage, 88, 104, 3);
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
                // The list shows fullFrames rows out of frameCounts[currentDir] entries and wraps
                // in both directions. It starts halfFrames above the selection. Example:
                // currentDir 0 has 8 entries, so maxFrame is 7. With frameIndex 1 and halfFrames
                // 2, sel starts at -1 and wraps to 7, so the rows read 7, 0, 1, ...
                int maxFrame = frameCounts[currentDir] - 1;
                int top = (208 - fullFrames * fontHeight) / 2 + 20;
                int ry = top - fontHeight;
                int height2 = fullFrames * fontHeight;
                int sel = frameIndex - halfFrames;
                if (sel < 0) sel += maxFrame + 1;
                int accumY = top + accumulator;
                for (int li = 0; li < fullFrames; li++) {
                    gGraphics.setColor(0xffffff);
                    if (sel > maxFrame) sel = 0;
                    // Clipping to the list band trims rows that the accumulator offset has moved
                    // past the top or bottom.
                    gGraphics.setClip(0, ry, 176, height2);
                    // The highlight is only used once scrolling has settled, that is, when
                    // accumulator is 0.
                    if ((sel == frameIndex) && (accumulator == 0)) {
                        gGraphics.drawImage(barHighlight, 10, accumY, 36);
                        // The bar image is drawn twice: anchored left at x 10, and anchored right
                        // at x 166 with a clip to the right half. The two copies form one bar that
                        // is wider than the image.
                        gGraphics.setClip(88, ry, 88, height2);
                        gGraphics.drawImage(barHighlight, 166, accumY, 40);
                        gGraphics.setClip(0, 0, 176, 208);
                        gGraphics.setClip(0, ry, 176, height2);
                        gGraphics.setColor(0xffff00);
                    } else {
                        gGraphics.drawImage(barImage, 10, accumY, 36);
                        gGraphics.setClip(88, ry, 88, height2);
                        gGraphics.drawImage(barImage, 166, accumY, 40);
                        gGraphics.setClip(0, 0, 176, 208);
                        gGraphics.setClip(0, ry, 176, height2);
                    }
                    int m = sel + baseIndices[currentDir];
                    StringBuffer sb = new StringBuffer(menuLabels[m]);
                    // Entries 14 and 21 carry an on/off suffix. blinkPhase is normalised to 0 or 1
                    // here, and the entry is greyed when optionEnabled is false.
                    if ((m == 14) || (m == 21)) {
                        if (blinkPhase > 0) {
                            sb.append(infoStrings[1]);
                            blinkPhase = 1;
                        } else {
                            sb.append(infoStrings[2]);
                            blinkPhase = 0;
                        }
                        if (!optionEnabled) gGraphics.setColor(0xc0c0c0);
                    }
                    if (m == 15) {
                        sb.append(" " + difficultyNames[difficulty]);
                    } else if (m == 3) {
                        // Entry 3 is greyed while itemsLocked is 0.
                        if (itemsLocked == 0) gGraphics.setColor(0xc0c0c0);
                    }
                    // Anchor 65 is HCENTER | BASELINE, so each label is centred on x 88.
                    gGraphics.drawString(sb.toString(), 88,
                            accumY - 3, 65);
                    gGraphics.setColor(0xffffff);
                    accumY += fontHeight;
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
                gGraphics.drawString(optionStrings[animIndices[activePlayer]], 88,
                        34, 65);
                if (animImage != null) {
                    gGraphics.drawImage(leftImage, 132, 50, 17);
                    gGraphics.setClip(127, 52, 20, 37);
                    gGraphics.drawImage(animImage, 127, 52, 17);
                    gGraphics.setClip(0, 0, 176, 208);
                }
                for (int i = 0; i < 4; i++) {
                    gGraphics.setColor(0xffffff);
                    gGraphics.drawString(optionStrings[i + 4], 12, 50 + 28 * i, 36);
                    gGraphics.fillRect(12, 50 + 28 * i + 2, 44, 6);
                    // Each entry has four stat bytes. A stat of 4 fills 40 px of the 44-px track.
                    fillOrFrameRect(gGraphics, 0xff0000, 1, 14, 50 + 28 * i + 3, 10 * byteBuffer[animIndices[activePlayer] * 4 + i], 4);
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
                if (!paused) {
                    break;
                }
                if (roundFlag == 5) {
                    if (screenArg == 2) {
                        // win/lose screen
                        if (redrawFlag == 0) break;
                        redrawFlag = 0;
                        drawBackground(gGraphics);
                        int score = maxRound - minRound;
                        StringBuffer sb = new StringBuffer("A");
                        gGraphics.setColor(0xffffff);
                        gGraphics.drawString(infoStrings[3], 88, 9, 17);
                        int idx = 0;
                        sb.setLength(0);
                        sb.append(infoStrings[4]);
                        lines[idx++] = sb.toString();
                        if (detailMode == 1) {
                            sb.setLength(0);
                            int winner = 0;
                            // A higher bounceTimers entry wins, and its margin is shown with a
                            // "+". Example: 12 against 9 gives "+3". On a tie the margin line is
                            // left out.
                            if (bounceTimers[0] > bounceTimers[1]) {
                                sb.append(optionStrings[animIndices[0]]);
                            } else if (bounceTimers[1] > bounceTimers[0]) {
                                sb.append(optionStrings[animIndices[1]]);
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
                                    sb.append(String.valueOf(bounceTimers[0] - bounceTimers[1]));
                                else
                                    sb.append(String.valueOf(bounceTimers[1] - bounceTimers[0]));
                                lines[idx++] = sb.toString();
                            }
                            lines[idx] = null;
                        } else if (playerCount > 1) {
                            int w_idx = 0;
                            int l_idx = 1;
                            int firstScore = score;
                            int secondScore = maxRound2 - minRound2;
                            // The second player is listed first only when maxRound2 is below
                            // maxRound. On a tie, player 0 comes first.
                            if (maxRound2 < maxRound) {
                                w_idx = 1;
                                l_idx = 0;
                                firstScore = maxRound2 - minRound2;
                                secondScore = score;
                            }
                            // This branch writes from index 0, so it replaces the heading line set
                            // above. lines must hold at least five entries, including the closing
                            // null.
                            sb.setLength(0);
                            sb.append(optionStrings[animIndices[w_idx]]);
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
                            sb.append(optionStrings[animIndices[l_idx]]);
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
                            sb.append(String.valueOf(minRound));
                            lines[idx++] = sb.toString();
                            sb.setLength(0);
                            sb.append(infoStrings[6]);
                            sb.append(":  ");
                            sb.append(String.valueOf(maxRound));
                            lines[idx++] = sb.toString();
                            lines[idx] = null;
                        }
                        drawMenu(gGraphics, lines, 1);
                        return;
                    }
                    // stats screen
                    int rowH = font.getHeight() + 4;
                    gGraphics.setColor(0);
                    int textColor = 0xffffff;
                    StringBuffer sb = new StringBuffer("A");
                    if (redrawFlag == 0) break;
                    if (screenArg != 1) break;
                    redrawFlag = 0;
                    drawBackground(gGraphics);
                    fillOrFrameRect(gGraphics, 0xd9dde2, 1, 30, 30, 116, 5 * rowH + 4);
                    fillOrFrameRect(gGraphics, 0, 1, 32, 32, 112, 5 * rowH);
                    gGraphics.setColor(0xffffff);
                    for (int i = 0; i < 4; i++)
                        gGraphics.drawLine(32, 32 + rowH + i * rowH, 144, 32 + rowH + i * rowH);

                    for (int i = 0; i < 3; i++)
                        gGraphics.drawLine(74 + i * 26, 32, 74 + i * 26, 32 + 4 * rowH - 1);

                    if (scrollPos != 0) {
                        // The clip at x 28 with the image at x 12 shows the arrow at image offset
                        // 16. The clip at x 142 with the image at x 118 shows offset 24.
                        gGraphics.setClip(28, 14, 5, 9);
                        gGraphics.drawImage(arrowSide, 12, 14, 20);
                        gGraphics.setClip(0, 0, 176, 208);
                    }
                    // The arrows appear only when there are more columns to that side. The view
                    // shows 3 columns, so the last scrollPos is difficulty2 - 3.
                    if (scrollPos != difficulty2 - 3) {
                        gGraphics.setClip(142, 14, 5, 9);
                        gGraphics.drawImage(arrowSide, 118, 14, 20);
                        gGraphics.setClip(0, 0, 176, 208);
                    }

                    if (detailMode == 1) {
                        // score detail mode
                        drawColoredString(gGraphics, infoStrings[9], 34, 34, textColor);
                        int rowY = 34 + rowH;
                        drawColoredString(gGraphics, infoStrings[10], 34, rowY, textColor);
                        drawColoredString(gGraphics, infoStrings[11], 34, rowY + rowH, textColor);
                        // Detail mode always reads from the first 72-entry block, whatever
                        // otherIndex is.
                        int idx = 4 * scrollPos;
                        int colX = 83;
                        // Only three columns are visible from scrollPos, and there are never more
                        // than 18.
                        for (int i = scrollPos; i < scrollPos + 3 && i < 18; i++) {
                            sb.setLength(0);
                            sb.append(String.valueOf(hitTable[idx]));
                            int textX = colX - font.stringWidth(sb.toString()) / 2;
                            drawColoredString(gGraphics, sb.toString(), textX, 34, textColor);
                            int cellY = 34 + rowH;
                            sb.setLength(0);
                            // When both values match, one value goes in both rows. That value is
                            // shown only when the fourth slot is 500; otherwise "E" is shown.
                            if (hitTable[idx + 1] == hitTable[idx + 2]) {
                                if (hitTable[idx + 3] == 500)
                                    sb.append(String.valueOf(hitTable[idx + 1]));
                                else
                                    sb.append("E");
                                textX = colX - font.stringWidth(sb.toString()) / 2;
                                drawColoredString(gGraphics, sb.toString(), textX, cellY, textColor);
                                drawColoredString(gGraphics, sb.toString(), textX, cellY + rowH, textColor);
                            } else {
                                if (hitTable[idx + 1] > 0)
                                    sb.append("+");
                                sb.append(String.valueOf(hitTable[idx + 1]));
                                textX = colX - font.stringWidth(sb.toString()) / 2;
                                drawColoredString(gGraphics, sb.toString(), textX, cellY, textColor);
                                int nextY = cellY + rowH;
                                sb.setLength(0);
                                if (hitTable[idx + 2] > 0)
                                    sb.append("+");
                                sb.append(String.valueOf(hitTable[idx + 2]));
                                textX = colX - font.stringWidth(sb.toString()) / 2;
                                drawColoredString(gGraphics, sb.toString(), textX, nextY, textColor);
                            }
                            idx += 4;
                            colX += 26;
                        }
                    } else {
                        // normal score table
                        drawColoredString(gGraphics, infoStrings[9], 34, 34, textColor);
                        int rowY = 34 + rowH;
                        drawColoredString(gGraphics, infoStrings[8], 34, rowY, textColor);
                        rowY += rowH;
                        drawColoredString(gGraphics, infoStrings[12], 34, rowY, textColor);
                        rowY += rowH;
                        drawColoredString(gGraphics, infoStrings[6], 34, rowY, textColor);
                        rowY += rowH;
                        if (playerCount >= 1)
                            gGraphics.drawString(optionStrings[animIndices[otherIndex]], 88, rowY, 17);
                        // hitTable stores 4 ints per column and 18 columns per player, so the
                        // second player's block starts at 18 * 4 = 72.
                        int idx = 4 * scrollPos;
                        if (otherIndex > 0)
                            idx += 72;
                        int colX = 83;
                        for (int i = scrollPos; i < scrollPos + 3 && i < 18; i++) {
                            int cellY = 34;
                            for (int k = 0; k < 3; k++) {
                                sb.setLength(0);
                                sb.append(String.valueOf(hitTable[idx++]));
                                int textX = colX - font.stringWidth(sb.toString()) / 2;
                                drawColoredString(gGraphics, sb.toString(), textX, cellY, textColor);
                                cellY += rowH;
                            }
                            sb.setLength(0);
                            int value = hitTable[idx++];
                            // A fourth value of 500 leaves the cell blank and 0 shows "E".
                            // Positive values get a leading "+" and negative values keep their own
                            // "-".
                            if (value != 500) {
                                if (value == 0) sb.append("E");
                                else if (value > 0) sb.append("+");
                                if (value != 0) sb.append(String.valueOf(value));
                                int textX = colX - font.stringWidth(sb.toString()) / 2;
                                drawColoredString(gGraphics, sb.toString(), textX, cellY, textColor);
                            }
                            colX += 26;
                        }
                    }
                    gGraphics.setClip(0, 185, 176, 23);
                    if (exitCode == 8) activeIndex = 8;
                    gGraphics.setColor(0xffffff);
                    paintLabels(gGraphics, false, true);
                    break;
                }
                // While closeDelay is positive, the game screen returns without painting anything,
                // including the labels.
                if (closeDelay > 0) return;
                if (roundFlag != 3 || screenArg < 2) {
                    drawField(gGraphics);
                    // The play field is offset 24 px to the right. Every translate here is paired
                    // with an undo.
                    gGraphics.translate(24, 0);
                    if (scrollX2 >= 0) drawShot(gGraphics);
                    if (animating) {
                        // Shadows are drawn before the units so the sprites cover them. Shadows
                        // only appear while currentCount is below maxCount.
                        if (currentCount < maxCount) {
                            for (int player = 0; player < playerCount; player++) {
                                // The other player's shadow is hidden for unit types 6 and 7. Its
                                // sprite is hidden only for type 6.
                                if ((player == (1 - activePlayer) && (unitTypes[1 - activePlayer] == 7 || unitTypes[1 - activePlayer] == 6)))
                                    continue;
                                // Each pair of carState values shares one shadow. Vertical
                                // positions are shifted by cursor, which is the scroll offset.
                                gGraphics.drawImage(shadowSprites[carState[player] / 2], prevX[player], prevY[player] - this.cursor, 3);
                            }
                        }
                        for (int player = 0; player < playerCount; player++) {
                            if ((player == (1 - activePlayer) && (unitTypes[1 - activePlayer] == 6)))
                                continue;
                            gGraphics.drawImage(unitSpriteImages[carState[player]], posX[player], posY[player] - this.cursor, 3);
                        }
                    }
                    gGraphics.translate(-24, 0);
                }
                if (finished && moveCount != 0) {
                    gGraphics.translate(24, 0);
                    int x1 = this.cursorX;
                    int y1 = cursorY - this.cursor;
                    if (blinkPhase2 > 5)
                        blinkPhase2 = 0;
                    int topY = y1 - 6;
                    int bottomY = y1 + 1;
                    int rightX = x1 + 1;
                    int leftX = x1 - 6;
                    int arrowX1 = x1 - 4;
                    int arrowX2 = x1 - 4;
                    int arrowY1 = y1 - 4;
                    int arrowY2 = y1 - 4;
                    // the four arrows pulse in and out around the cursor
                    switch (blinkPhase2 & 6) {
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
                    blinkPhase2++;
                    if (currentCount < maxCount) {
                        drawCounter(gGraphics, bonusValue, 8, this.cursorX - 8, cursorY - this.cursor + 10);
                    }
                    gGraphics.translate(-24, 0);
                }
                switch (roundFlag) {
                    case 1: {
                        if (screenArg < 3) break;
                        StringBuffer sb = new StringBuffer("A");
                        // levelIndex 13 is forced while currentCount exceeds maxCount and is
                        // dropped back to 0 once it is below. When the two are equal, levelIndex
                        // is left as it is. speedTable needs at least 14 entries.
                        if (currentCount > maxCount) {
                            levelIndex = 13;
                        } else if (currentCount < maxCount && levelIndex == 13) {
                            levelIndex = 0;
                        }
                        currentSpeed = speedTable[levelIndex];
                        if (moveCount == 0) {
                            int idx = 0;
                            if (currentCount < maxCount) {
                                int step = 0;
                                // The unit type picks a 24-px frame of backgroundImage2, and types
                                // not listed use the same frame as type 7.
                                switch (unitTypes[activePlayer]) {
                                    case 1: step = -48; break;
                                    case 2: step = -24; break;
                                    case 7: step = 0; break;
                                    case 4: step = -72; break;
                                    default: break;
                                }
                                fillOrFrameRect(gGraphics, 0x464646, 1, 74, 0, 28, 28);
                                fillOrFrameRect(gGraphics, 0xb9b9b9, 1, 75, 1, 26, 26);
                                gGraphics.setClip(76, 2, 24, 24);
                                gGraphics.drawImage(backgroundImage2, 56 + step + 20, 2, 20);
                                gGraphics.setClip(0, 0, 176, 208);
                            }
                            sb.setLength(0);
                            sb.append(infoStrings[9]);
                            sb.append(" ");
                            // level and rowMap are shown counting from 1.
                            sb.append(String.valueOf(level + 1));
                            sb.append("  ");
                            sb.append(infoStrings[8]);
                            sb.append(" ");
                            sb.append(String.valueOf(currentPiece));
                            lines[idx++] = sb.toString();
                            sb.setLength(0);
                            sb.append(infoStrings[13]);
                            sb.append(" ");
                            if (currentCount > maxCount) {
                                sb.append(String.valueOf(angleCost));
                                sb.append(infoStrings[14]);
                            } else {
                                sb.append(String.valueOf(distance));
                                sb.append(" ");
                                sb.append(infoStrings[15]);
                            }
                            lines[idx++] = sb.toString();
                            sb.setLength(0);
                            sb.append(infoStrings[16]);
                            sb.append(String.valueOf(rowMap[activePlayer] + 1));
                            lines[idx++] = sb.toString();
                            if (playerCount > 1) {
                                sb.setLength(0);
                                sb.append(optionStrings[animIndices[activePlayer]]);
                                lines[idx++] = sb.toString();
                            }
                            lines[idx] = null;
                            drawMenu(gGraphics, lines, 1);
                        }
                        if (currentCount > maxCount) {
                            if (moveCount > 1 && aimFlag == 0 && animState == 0)
                                drawGridOverlay(gGraphics);
                        }
                        if (currentCount < maxCount) {
                            gGraphics.drawImage(arrowLeft, 176, 0, 24);
                            if (levelIndex >= 2)
                                gGraphics.drawImage(arrowRight, 171, 5, 24);
                            drawCounter(gGraphics, iconIndex, 1, 0, 24);
                            // Icon choice: levelIndex 0 and 1 use icons 2 and 3. Values 2 to 9 use
                            // icon 4 and show levelIndex itself. Values 10 and up use levelIndex -
                            // 5, so 13 maps to 8. Every other case passes 1001.
                            int icnNum = 4;
                            int sval = 1001;
                            if (levelIndex < 2) icnNum = levelIndex + 2;
                            if (levelIndex >= 10) icnNum = levelIndex - 5;
                            if (icnNum == 4) sval = levelIndex;
                            drawCounter(gGraphics, sval, icnNum, 162, 24);
                            gGraphics.drawImage(arrowUp, 0, 0, 20);
                            gGraphics.setColor(0xffffff);
                            drawStatusIcon(statusIcon, idleTicks, gGraphics, 3, 3);
                            // idleTicks cycles 0, 1, 2 and advances once every 13 paints.
                            animTick++;
                            if (animTick > 12) {
                                animTick = 0;
                                idleTicks++;
                                if (idleTicks > 2) idleTicks = 0;
                            }
                        }
                        break;
                    }

                    case 3:
                        if (aimFlag == 0 && screenArg > 1) {
                            boardImage.getWidth();
                            if (animState == 0) {
                                gGraphics.translate(24, 0);
                                gGraphics.drawImage(boardImage, 15, 155, 20);
                                // bar background
                                fillOrFrameRect(gGraphics, 0, 1, 15, 152, 97, 3);
                                fillOrFrameRect(gGraphics, 0, 1, 15, 163, 97, 3);
                                int markerX = barStart;
                                if (markerX < barMin) markerX = barMin;
                                // The filled bar runs from the marker to barMax: up to 8 red px,
                                // then up to five 3-px bands in barColors[15..19], then yellow.
                                // Example: a length of 20 gives 8 red plus four 3-px bands and no
                                // yellow. barColors needs at least 20 entries.
                                int num = barMax - markerX;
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
                                // The assignment only runs when barSteps > 2 because of
                                // short-circuiting. Otherwise the marker stays at the clamped
                                // barStart. When it runs, the marker follows barPos and is capped
                                // at barLimit.
                                if (barSteps > 2 && (markerX = barPos) > barLimit) markerX = barLimit;
                                gGraphics.fillRect(markerX - 1, 154, 1, 1);
                                gGraphics.fillRect(markerX - 1, 163, 1, 1);
                                gGraphics.fillRect(markerX - 2, 153, 3, 1);
                                gGraphics.fillRect(markerX - 2, 164, 3, 1);
                                gGraphics.fillRect(markerX - 3, 152, 5, 1);
                                gGraphics.fillRect(markerX - 3, 165, 5, 1);
                                // The goal line sits ratioNum percent of goalValue left of barMax.
                                // Example: ratioNum 50 and goalValue 60 put it at barMax - 30.
                                // When currentCount exceeds maxCount, the full goalValue is used.
                                int q = ratioNum * goalValue / 100;
                                if (currentCount > maxCount) q = goalValue;
                                int lineX = barMax - q;
                                gGraphics.setColor(0xffffff);
                                gGraphics.drawLine(lineX, 151, lineX, 165);
                                gGraphics.translate(-24, 0);
                            }
                            if (gaugeEnabled) {
                                int gaugeX = 14;
                                // The gauge moves 4 px right for values below 100.
                                if (currentSpeed < 100) gaugeX = 18;
                                if (animState == 0) {
                                    drawCounter(gGraphics, currentSpeed, 9, gaugeX, 140);
                                }
                                // barIndex is clamped to 0..7 because swsh has eight entries.
                                int[] swsh = {6, 6, 12, 8, 5, 5, 6, 6};
                                if (barIndex > 7) barIndex = 7;
                                if (barIndex < 0) barIndex = 0;
                                int yAnim = 104 - leftImage.getHeight();
                                // The figure is only repainted when barIndex changes, so a still
                                // frame costs nothing. Frames are 20 px apart in animImage, and
                                // swsh shifts each one. Example: barIndex 2 clips at x 73 and
                                // draws the image at 85 - 40 - 12 = 33.
                                if (barIndex != lastBarIndex) {
                                    int idY = barIndex * 20;
                                    lastBarIndex = barIndex;
                                    gGraphics.drawImage(leftImage, 66, yAnim, 20);
                                    gGraphics.setClip(85 - swsh[barIndex], yAnim + 4, 20, 37);
                                    if (animImage != null) {
                                        gGraphics.drawImage(animImage, 85 - idY - swsh[barIndex], yAnim + 4, 20);
                                    }
                                    gGraphics.setClip(0, 0, 176, 208);
                                }
                            }
                        }
                        break;

                    case 4:
                        // The summary appears when screenArg is 4, unless the unit is type 3 and
                        // its row is still under maxLevel.
                        if (screenArg == 4 && (unitTypes[activePlayer] == 6 || unitTypes[activePlayer] != 3 || rowMap[activePlayer] >= maxLevel)) {
                            StringBuffer sb = new StringBuffer("A");
                            int yLabels = 0;
                            if (unitTypes[activePlayer] != 6 && rowMap[activePlayer] < maxLevel) {
                                sb.setLength(0);
                                sb.append(aboutStrings[unitTypes[activePlayer]]);
                                lines[yLabels++] = sb.toString();
                                if (pendingAction == 0) {
                                    sb.setLength(0);
                                    sb.append(infoStrings[13]);
                                    sb.append(" ");
                                    sb.append(String.valueOf(speedScale));
                                    if (currentCount < maxCount)
                                        sb.append(infoStrings[15]);
                                    lines[yLabels++] = sb.toString();
                                }
                            } else {
                                if (rowMap[activePlayer] < maxLevel) {
                                    sb.setLength(0);
                                    sb.append(infoStrings[17]);
                                    lines[yLabels++] = sb.toString();
                                }
                                sb.setLength(0);
                                sb.append("  ");
                                sb.append(infoStrings[8]);
                                sb.append("  ");
                                sb.append(String.valueOf(currentPiece));
                                lines[yLabels++] = sb.toString();
                                sb.setLength(0);
                                sb.append(infoStrings[12]);
                                sb.append(":  ");
                                sb.append(String.valueOf(rowMap[activePlayer]));
                                lines[yLabels++] = sb.toString();
                            }
                            lines[yLabels] = null;
                            drawMenu(gGraphics, lines, 1);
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
                // The highlight follows frameIndex at the same font height + 2 pitch as the names.
                gGraphics.fillRect(57, 30 + frameIndex * (font.getHeight() + 2) - 1, 60, font.getHeight() + 2);
                gGraphics.setColor(0xffffff);
                gGraphics.setFont(font);
                for (int sel = 0; sel < difficultyNames.length; sel++)
                    gGraphics.drawString(difficultyNames[sel], 88, 30 + sel * (font.getHeight() + 2), 17);
                gGraphics.drawString("ok", 173, 208 - font.getHeight() - 1, 24);
                break;

            case 1:
                switch (screenArg) {
                    case 0:
                        fillOrFrameRect(gGraphics, 0xffffff, 1, 0, 0, 176, 208);
                        gGraphics.drawImage(startImage, 88, 104, 3);
                        break;
                    case 1:
                        fillOrFrameRect(gGraphics, 0xffffff, 1, 0, 0, 176, 208);
                        gGraphics.drawImage(helpImage, 88, 104, 3);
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
                // scrollX is the height of the text viewport.
                fillOrFrameRect(gGraphics, 0, 1, 0, 16, 176, scrollX + 2);
                fillOrFrameRect(gGraphics, 0xffffff, 0, 0, 16, 175, scrollX + 2);
                if (scrollOffset2 > 0)
                    gGraphics.drawImage(arrowUp2, 174, 17, 24);
                if (scrollOffset2 < maxScroll)
                    gGraphics.drawImage(arrowDown, 174, 18 + scrollX - 1, 40);
                int bot = 18 + scrollX;
                gGraphics.setColor(0xffffff);
                for (int i = 0; i < lineCount; i++) {
                    // Only lines that fit completely between y 18 and 18 + scrollX are drawn, so
                    // partly visible lines are skipped. lineStarts needs lineCount + 1 entries.
                    if (sy - scrollOffset2 >= 18 &&
                            (sy - scrollOffset2 + font.getHeight()) <= bot) {
                        String text = textBody.substring(lineStarts[i], lineStarts[i + 1]).trim();
                        int drawX;
                        // currentDir 5 left-aligns the text at x 4. Otherwise each line is centred
                        // within 170 px.
                        if (currentDir == 5)
                            drawX = 4;
                        else
                            drawX = (170 - font.stringWidth(text)) / 2;
                        gGraphics.drawString(text, drawX + 1, sy - scrollOffset2, 20);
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
        if (frameIndex == 3 && itemsLocked == 0) {
            paintLabels(gGraphics, true, false);
        } else {
            paintLabels(gGraphics, true, true);
        }
    }

    private void drawGridOverlay(Graphics g2) {
        if (aiLevel == 0) return;
        // Spacing shrinks as aiLevel grows: 20 px at level 1, 15 at level 2 and 10 at level 3.
        // Level 0 draws nothing.
        int colStep = 6 + (3 - aiLevel) * 5 + 4;
        int rowStep = 6 + (3 - aiLevel) * 5 + 4;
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
                    // cursorImage holds 6-px-wide frames side by side, and aiOffset picks the
                    // frame shown through the 6x6 clip.
                    g2.drawImage(cursorImage, x - aiOffset * 6, y, 20);
                    g2.setClip(0, 0, 176, 208);
                }
            }
            // x is declared outside the row loop, so it must be reset before the next row.
            x = 4;
        }
    }

    /**
     * The current screenArg, roundFlag and command indices are copied into the next* fields before
     * screenArg is zeroed and resetState runs. screenId 8 is a list screen, and currentDir 6 lists
     * labels 19 to 23.
     */
    private void resetToMenu() {
        screenId = 8;
        nextScreen = screenArg;
        nextSub = roundFlag;
        nextArgA = commandIndexA;
        nextArgB = activeIndex;
        screenArg = 0;
        resetState();
        pressCommand(2);
        currentDir = 6;
        // exitCode 8 makes the stats screen set activeIndex to 8 before painting its labels.
        exitCode = 8;
    }
}
