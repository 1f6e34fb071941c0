import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
    extends FullCanvas
    implements Runnable, CommandListener
{
    private boolean keyHeld[] = new boolean[11];
    public boolean keyPressed[] = new boolean[11];
    private Command exitCommand = null;
    private Command commandExit;
    private Command commandHelp;
    private Command commandMenu;
    private Command commandSlot7;
    private Command pauseCommand;
    private Command commandSlot4;
    public static int gameSpeed = 1;
    public int barColors[];
    public byte byteBuffer[];
    public int frameTimes[];
    private byte pieceTypes[];
    private Image backgroundImage;
    private Image tileImage;
    private Image bonusImages[];
    private int pendingAction;
    private int cameraX;
    private int cameraY;
    private boolean paused;
    private Animator leftAnimator;
    private Animator rightAnimator;
    private int screenArg;
    private int difficulty2;
    private int level;
    private int chapterIndex;
    private int scrollPos;
    private int hitTable[];
    private int accumX;
    private int accumY;
    private int stepX;
    private int stepY;
    private int targetX;
    private int targetY;
    private int moveMode;
    private int halfStepX;
    private int halfStepY;
    private int minStep;
    private int carryX;
    private int carryY;
    private int playerCount;
    private int activePlayer;
    private int animState;
    private int startX[];
    private int startY[];
    private int posX[];
    private int posY[];
    private int rowMap[];
    private int channelB[];
    private int channelA[];
    private int channelC[];
    private int channelD[];
    private int animIndices[];
    private int aiLevel;
    private int aiOffset;
    private int driftX;
    private int driftY;
    private int flagQ;
    private int flagR;
    private int stepBase;
    private int stepBaseCopy;
    private int stepSize;
    private int lastEventTick;
    private int speedScale;
    private int currentCount;
    private int maxCount;
    private int ballX;
    private int ballY;
    private int lineStride;
    private boolean animating;
    private int levelIndex;
    private int bonusValue;
    private short phaseState;
    private int dragX;
    private int dragY;
    private boolean dirty;
    private Image msgImage;
    private short energy;
    private byte edgeTypes[];
    private byte edgeLengths[];
    private int dataLength;
    private byte gridData[];
    private int gridRowStride;
    private int scrollOffset;
    private int cursor;
    private int scrollPad;
    private int cycleLength;
    private Image rowImages[];
    private byte cursorIndex;
    private int probeX;
    private int probeY;
    private byte bootFlags[];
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
    private int frameIndex;
    private int halfFrames;
    private int fontHeight;
    private int fullFrames;
    private int currentDir;
    /**
     * Parallel to frameCounts, 12 entries each: baseIndices[d] is the first item number for
     * direction d, so direction 0 covers items 0 to 7 and direction 1 starts at 8.
     */
    private static final int baseIndices[] = {
        0, 8, 9, 12, 14, 16, 19, 24, 27, 90, 
        100, 110
    };
    private static final int frameCounts[] = {
        8, 1, 3, 2, 2, 3, 5, 2, 3, 1, 
        1, 1
    };
    public int detailMode;
    public int scrollX;
    public int savedStateA;

    /**
     * Resets all per-move state and turns the gap to (targetX, targetY) into per-step increments
     * in 8.8 fixed point. posX, posY, startX and startY must have an entry for activePlayer.
     */
    private void computeSpeed() {
        int some = 0;
        int vx, vy, dist;
        vx = targetX - posX[activePlayer];
        vy = targetY - posY[activePlayer];
        accumX = 0;
        
        accumY = 0;
        startX[activePlayer] = posX[activePlayer];
        startY[activePlayer] = posY[activePlayer];
        if (moveMode == 0) {
            cameraX = startX[activePlayer];
            cameraY = startY[activePlayer];
        }
        speedScale = 0;
        flagR = 0;
        flagQ = 0;
        divisor = 3;
        stepSize = 0;
        lastEventTick = 0;
        carryY = 0;
        pendingAction = 0;
        carryX = 0;
        carryY = 0;
        halfStepX = 0;
        halfStepY = 0;
        angleAccum = 0;
        stepX = vx << 8;
        stepY = vy << 8;
        int speed;
        int speedXY[] = {
            0, 0
        };
        if (currentCount > maxCount) {
            // Keeps scale at 8 or more, so the divisions below never divide by zero.
            if (baseScale < 2048) {
                baseScale = 2048;
            }
            int scale = baseScale >> 8;
            if (fieldScale > 100) {
                // Integer division, so fieldScale 150 triples the scale and 101 to 149 only
                // doubles it.
                scale *= fieldScale / 50; 
            }
            stepX /= scale;
            stepY /= scale;
            stepSize = scale;
            lastEventTick = scale;
            // For example aiLevel 2 with baseScale 2048 gives 286, then 71 while animState is 1.
            speed = (7 * aiLevel * baseScale) / 100;
            speed *= 1;
            speed /= 1;
            if (animState == 1) {
                speed /= 4;
            }
            computeVector(speed, speedXY, aiOffset * 18);
            driftX = speedXY[0] / stepSize;
            driftY = speedXY[1] / stepSize;
            impulseX = driftX / 25;
            impulseY = driftY / 25;
        } else {
            dist = 0;
            vx = targetX - posX[activePlayer];
            vy = targetY - posY[activePlayer];
            if (vx < 0) {
                vx = -vx;
            }
            if (vy < 0) {
                vy = -vy;
            }
            // Equal non-zero deltas fall through with the unscaled steps from above and leave the
            // rest of the reset state as set there.
            if (vx == vy) {
                // A zero move: step counters are set to 1 so later divisions by them stay defined.
                if (vx == 0) {
                    stepX = 0;
                    stepY = 0;
                    targetX = posX[activePlayer];
                    targetY = posY[activePlayer];
                    stepBase = 1;
                    stepBaseCopy = 1;
                    minStep = 1;
                    divisor = 1;
                    return;
                }
            } else {
                if (vx > vy) {
                    // Approximates the length as the larger delta plus a quarter of the smaller,
                    // so deltas 40 and 20 give 45.
                    dist = vx + vy / 4;
                } else {
                    dist = vy + vx / 4;
                }
                some = frameTimes[levelIndex];
                if (moveMode == 0) {
                    dist = (dist * some) / 30;
                }
                // Scales by (50 + bonusValue/2) percent, so frameTimes 40 with bonusValue 20 gives
                // 24.
                some *= (50 + bonusValue / 2);
                some /= 100;
                if (moveMode > 0) {
                    some /= 10;
                }
                slideAmount = some << 9;
                if (dist < 30) {
                    divisor = 2;
                } else {
                    divisor = 5;
                }
                // Short moves use divisor 2 for finer steps: dist 20 gives 20 steps, dist 45 gives
                // 18.
                int steps = dist * 2 / divisor;
                if (steps == 0) {
                    // Keeps steps non-zero, since every per-step value below is divided by it.
                    steps = 4;
                }
                
                stepSize = steps;
                lastEventTick = stepSize;
                driftX /= steps;
                driftY /= steps;
                // With 20 steps, (15 >> 1) gives 7 for both stepBase and stepBaseCopy.
                stepBaseCopy = stepBase = ((3 * steps) / 4) >> 1; 
                minStep = steps >> 1; 
                slideAmount /= steps;
                
                if (some == 0) {
                    stepX /= steps;
                    stepY /= steps;
                    accelX = stepX;
                    accelY = stepY;
                } else {      
                    // With a slide the start step is 1.5 times the plain step and accel is half of
                    // it, so a 100 pixel gap (25600) gives 12800, 38400 and 12800 before the
                    // division by steps.
                    halfStepX = stepX / 2;
                    halfStepY = stepY / 2;
                    stepX *= 3;
                    stepX /= 2;
                    stepY *= 3;
                    stepY /= 2;
                    accelX = stepX / 3;
                    accelY = stepY / 3;
                    
                    halfStepX /= steps;
                    halfStepY /= steps;
                    stepX /= steps;
                    accelX /= steps;
                    stepY /= steps;
                    accelY /= steps;              
                }
                if(minStep<1) minStep = 1;
            }
        }
    }

    /**
     * Drag moves run only when levelIndex is not 13 and currentCount is at most 1; every other
     * case ends in phaseState 2.
     */
    private void initDragStep() {
        int dx = 0, dy = 0;
        if (levelIndex != 13 && currentCount <= 1) {
            phaseState = 1;
        } else {

            phaseState = 2;
            return;
        }
        screenArg = 0;
        animating = true;
        targetX = dragX + posX[activePlayer];
        targetY = dragY + posY[activePlayer];
        dirty = true;
        stepX = dragX << 8;
        stepY = dragY << 8;
        dx = dragX;
        dy = dragY;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        // A zero drag ends at once with screenArg 1.
        if (dx == dy && dx == 0) {
            screenArg = 1;
            phaseState = 2;
            return;
        } else {
            // Steps along the longer axis, one pixel (256) per step there: a drag of (10, -4)
            // gives stepX 256, stepY -102 and 10 steps. Java division truncates toward zero.
            if (dx > dy) {
                stepX /= dx;
                stepY /= dx;
                stepSize = dx;
            } else {
                stepX /= dy;
                stepY /= dy;
                stepSize = dy;
            }
        }
        lastEventTick = stepSize;
    }

    /**
     * hitTable holds two blocks of 18 four-int records, the first at 0 and the second at 72 (18 *
     * 4). level must stay below 18 so the per-round loops stay inside one block.
     */
    private void buildSpriteTable() {
        int k;
        int index;
        scrollPos = 0;
        resetView();
        loadSection(7);
        if (playerCount > 1 && detailMode != 1) {
            loadSection(10);
        }
        if (detailMode != 1) {
            index = 0;
            for (k = 0; k < 18; k++) {
                // Each record starts as number k+1, pieceTypes[k], 0, 500. The short casts keep
                // only the low 16 bits.
                hitTable[index++] = (short) (k + 1);
                hitTable[index++] = (short) pieceTypes[k];
                hitTable[index++] = 0;
                hitTable[index++] = 500;
            }
            index = 72;
            for (k = 0; k < 18; k++) {
                hitTable[index++] = (short) (k + 1);
                hitTable[index++] = (short) pieceTypes[k];
                hitTable[index++] = 0;
                hitTable[index++] = 500;
            }
            index = 0;
            leftTotal = 0;
            leftSum = 0;
            for (k = 0; k <= level; k++) {
                index += 2;
                short f = (short) pieceTypes[k];
                // First-block rounds read bootFlags 60 to 77 and second-block rounds read 78 to
                // 95. The difference of running totals is stored only for rounds with a non-zero
                // value.
                short c = (short) bootFlags[60 + k];
                hitTable[index++] = c;
                leftSum += f;
                leftTotal += c;
                if (c != 0) {
                    hitTable[index++] = (short) (leftTotal - leftSum);
                } else {
                    hitTable[index++] = 0;
                }
            }
            index = 72;
            maxRound = 0;
            minRound = 0;
            for (k = 0; k <= level; k++) {
                index += 2;
                short f = (short) pieceTypes[k];
                short c = (short) bootFlags[60 + k + 18];
                hitTable[index++] = c;
                minRound += f; 
                maxRound += c;
                if (c != 0) {
                    hitTable[index++] = (short) (maxRound - minRound);
                } else {
                    hitTable[index++] = 0;
                }
            }
        } else {
            index = 0;
            for (k = 0; k < 18; k++) {
                hitTable[index++] = (short) (k + 1);
                hitTable[index++] = 0;
                hitTable[index++] = 0;
                hitTable[index++] = 500;
            }
            leftSum = 96;
            leftTotal = leftSum + 18;
            index = 0;
            for (k = 0; k <= level; k++) {
                hitTable[index + 3] = 0;
                // In this mode bootFlags 96 onward are compared with bootFlags 114 onward; a
                // positive difference goes in field 1 and a negative one, as a positive number, in
                // field 2.
                short f = (short) bootFlags[leftSum];
                short c = (short) bootFlags[leftTotal];
                short j;
                if ((j = (short) (f - c)) != 0) {
                    if (j > 0) {
                        hitTable[index + 1] = j;
                    } else {
                        hitTable[index + 2] = (short) -j;
                    }
                }
                leftSum++;
                leftTotal++;
                index += 4;
            }
        }
        scrollPos = level;
        int o;
        o = difficulty2 - 3;
        if (scrollPos > o) {
            // Caps scrollPos at difficulty2 - 3.
            scrollPos = o;
        }
        if (level + 1 >= difficulty2) {
            bootFlags[0] = 51;
        }
    }

    /**
     * Returns false when energy is below 5 or currentCount is 2 or more. Inside the window the
     * cursor moves a whole 4-pixel row; at an edge the view scrolls 2 pixels, so a new row image
     * is drawn only every other call.
     */
    private boolean advanceScroll(byte dir) {
        closeDelay = 0;
        if (energy < 5 || currentCount >= 2) {
            return false;
        }
        if (dir == -1) {
            // go up
            if (cursor > scrollOffset) {
                // closeDelay is 1 only while cursorIndex and the row images are being changed.
                closeDelay = 1;
                cursorIndex--;
                if (cursorIndex < 0) {
                    // cursorIndex wraps within 0 to cycleLength-1, so rowImages acts as a ring.
                    cursorIndex = (byte) (cycleLength - 1);
                }
                cursor -= 4;
                closeDelay = 0;
                return true;
            } else {
                if (scrollOffset == 0) {
                    return false;
                }
                scrollOffset -= 2;
                cursor = scrollOffset;
                if ((scrollOffset & 3) != 0) {
                    closeDelay = 1;
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = (byte) (cycleLength - 1);
                    }
                    drawRow(cursorIndex, scrollOffset - 2);
                }
            }
        } else {
            // go down
            if (cursor < scrollOffset + scrollPad) {
                closeDelay = 1;
                cursorIndex++;
                if (cursorIndex >= cycleLength) {
                    cursorIndex = 0;
                }
                cursor += 4;
                closeDelay = 0;
                return true;
            } else {
                // Content is energy*32 pixels tall and the view 208; scrolling down needs at least
                // 6 pixels left below the view.
                int rem = energy * 32 - (cursor + 208); 
                if (rem < 6) {
                    return false;
                }
                scrollOffset += 2; 
                cursor += 2;
                if ((scrollOffset & 3) == 0) {
                    closeDelay = 1;
                    // 52 rows of 4 pixels fill the 208-pixel view, so the row 52 ahead in the ring
                    // is the one just scrolled into view.
                    int ni = (byte) (cursorIndex + 52);
                    if (ni >= cycleLength) {
                        ni -= cycleLength;
                    }
                    cursorIndex++;
                    if (cursorIndex >= cycleLength) {
                        cursorIndex = 0;
                    }
                    drawRow(ni, cursor + 208 - 4);
                }
            }
        }
        closeDelay = 0;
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
        int ex0, ex1;
        int ey0;
        int cx, rc;
        if (currentCount > maxCount) {
            cg.setColor(65280);
            cg.fillRect(0, 0, 176, 4);
            cg.translate(24, 0);
            // The ball is five lines 3, 5, 5, 5 and 3 pixels wide around ballX; each line is drawn
            // only if its y falls in this strip's rows row*4 to row*4+3, at y & 3.
            if (ballY - 2 >= row * 4 && ballY - 2 <= row * 4 + 3) {
                int line = (ballY - 2) & 3;
                cg.setColor(0);
                cg.drawLine(ballX - 1, line, ballX + 1, line);
            }
            if (ballY - 1 >= row * 4 && ballY - 1 <= row * 4 + 3) {
                int line = (ballY - 1) & 3;
                cg.setColor(0);
                cg.drawLine(ballX - 2, line, ballX + 2, line);
            }
            if (ballY >= row * 4 && ballY <= row * 4 + 3) {
                int line = ballY & 3;
                cg.setColor(0);
                cg.drawLine(ballX - 2, line, ballX + 2, line);
            }
            if (ballY + 1 >= row * 4 && ballY + 1 <= row * 4 + 3) {
                int line = (ballY + 1) & 3;
                cg.setColor(0);
                cg.drawLine(ballX - 2, line, ballX + 2, line);
            }
            if (ballY + 2 >= row * 4 && ballY + 2 <= row * 4 + 3) {
                int line = (ballY + 2) & 3;
                cg.setColor(0);
                cg.drawLine(ballX - 1, line, ballX + 1, line);
            }
            cg.translate(-24, 0);
            return;
        }  
        // The tile pattern repeats every 8 rows (32 pixels), so the image is shifted up by (row &
        // 7) * 4.
        int rw = row & 7;
        if (currentCount < maxCount) {
            for (int c = 0; c < 6; c++) {
                cg.drawImage(tileImage, 32 * c, -(rw * 4), 20);
            }    
            cg.translate(24, 0);
            index = offset * 2;
            for (ypos = 0; ypos < 4; ypos++) {
                dx0 = edgeTypes[index++] - 1;
                dx1 = edgeTypes[index++];
                cg.setColor(barColors[1]);
                if (chapterIndex == 0) {
                    if (level == 2 || level == 7 || level == 10
                        || level == 15) {
                        if (row < 40) {
                            cg.drawLine(dx0, ypos, dx0 + dx1, ypos);
                        }
                    } else {
                        cg.drawLine(dx0, ypos, dx0 + dx1, ypos);
                    }
                } else {
                    if (level == 4 || level == 6 || level == 11
                        || level == 16) {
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
                dy0 = edgeLengths[index++];
                dy1 = edgeLengths[index++];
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
                    cg.drawImage(msgImage, xpos, ypos + (ypos & 1)
                        * -1, 20);
                    xpos += 16;
                    dy1 -= i1;
                    cg.setClip(0, 0, 128, 4);
                    while (dy1 > 0) {
                        if (dy1 < 16) {
                            cg.setClip(xpos, ypos, dy1, 1);
                        }
                        cg.drawImage(msgImage, xpos, ypos + (ypos & 1)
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
        ex0 = ey0 = ex1 = 0;
        // horizontal position of the current run within the line
        int cellX = 0;
        // gridData holds (type, length) runs per line. Types 0 to 2 only advance x. A line ends
        // when x reaches 128 or the next type is -1.
        int index2 = offset * gridRowStride; 
        while (ey0 < 4) {
    	    ex0 = gridData[index2++];
    	    ex1 = gridData[index2++];
            if (ex0 != 0 && ex0 != 2 && ex0 != 1) {
                if (ex0 >= 20) {
                    if (ey0 == 0) {
                        int n = 3;
                        ypos = 0;
                        if (ex0 < 40) {
                            n = 0;
                            // On the strip's first line a bonus is drawn raised by its type's
                            // distance from the band start, so type 23 draws image 0 three pixels
                            // up.
                            ypos = 20 - ex0;
                        } else {
                            if (ex0 < 60) {
                                n = 1;
                                ypos = 40 - ex0;
                            } else {
                                if (ex0 < 80) {
                                    n = 2;
                                    ypos = 60 - ex0;
                                } else {
                                    ypos = 80 - ex0;
                                }
                            }
                        }
                        cg.drawImage(bonusImages[n], cellX, ypos, 20);
                    } else {
                        if ((ex0 == 20 || ex0 == 40 || ex0 == 60 || ex0 == 80)) {
                            int n = (ex0 - 20) / 20;
                            cg.drawImage(bonusImages[n], cellX, ey0, 20); 
                        }
                    }
                } else {
                    cg.setColor(barColors[ex0]);
                    cg.drawLine(cellX, ey0, cellX + ex1, ey0);
                    if (ex0 == 4) {
                        // Type 4 runs get single end pixels in barColors 12 and 13.
                        cg.setColor(barColors[12]);
                    	cg.drawLine(cellX, ey0, cellX, ey0);
                    	cg.setColor(barColors[13]);
                    	cg.drawLine(cellX + ex1, ey0, cellX + ex1, ey0);
                    }
                }
            }
            cellX += ex1;
            if (cellX >= 128 || gridData[index2] == -1) {
                cellX = 0;
                ey0++;
                index2 = (offset + ey0) * gridRowStride;
            }                
        }        
        rc = lineStride * currentCount;
        // Draws the marker for rows rc-10 to rc: white and black from rc-6 to rc, white with red 3
        // pixels long (5 at rc-8) from rc-9 to rc-7, and 2 red pixels at rc-10.
        if (currentCount < maxCount 
            && offset < rc 
            && offset + 3 >= rc - 10 
            ) {
            cx = ballX;
            for (int z = 0; z < 4; z++) {
                int drifty = offset + z; 
                if (drifty >= rc - 6 && drifty <= rc) {
                    cg.setColor(16777215);
                    cg.drawLine(cx, drifty & 3, cx, drifty & 3);
                    cg.setColor(0);
                    cg.drawLine(cx + 1, drifty & 3, cx + 1, drifty & 3);
                } else {
                    if (drifty <= rc - 7 && drifty >= rc - 9) {
                        int n = 3;
                        if (drifty == rc - 8) {
                            n = 5;
                        }
                        cg.setColor(16777215);
                        cg.drawLine(cx, drifty & 3, cx, drifty & 3);
                        cg.setColor(16711680);
                        cg.drawLine(cx + 1, drifty & 3, cx + n, drifty & 3);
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
     * Mode 0 probes absolute coordinates and returns 0 at 208 pixels or more below cursor; any
     * other mode moves the last probe by (x, y). Running out of data, and types outside 0 to 59
     * such as the -1 line end, give 0.
     */
    private int probeTileAt(int x, int y, int mode) {
        int x0;
        if (mode == 0) {
            int y0 = y - cursor;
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
        int type2 = -1, len = 0;
        for (x0 = 0; x0 < 176; x0 += len) {
            if (index > dataLength - 3) {
                type2 = 0;
                break;
            }
            type2 = gridData[index++];
            len = gridData[index++];
            if (this.probeX >= x0 && this.probeX < x0 + len) {
                break;
            }
        }
        if (type2 < 0 || type2 >= 60) {
            type2 = 0;
        }
        return type2;
    }

    /**
     * Same run walk as probeTileAt in mode 0, without the view check.
     */
    private int sampleTileAt(int x, int y) {
        int x0;
        byte ex0[] = gridData;
        this.probeX = (x);
        this.probeY = y;
        int index = this.probeY * gridRowStride;
        int type2 = -1, len = 0;
        for (x0 = 0; x0 < 176; x0 += len) {
            if (index > dataLength - 3) {
                type2 = 0;
                break;
            }
            type2 = ex0[index++];
            len = ex0[index++];
            if (this.probeX >= x0 && this.probeX < x0 + len) {
                break;
            }
        }
        if (type2 < 0 || type2 >= 60) {
            type2 = 0;
        }
        return type2;
    }

    private int pollInput()
    {
        readKeys();
        int idx = frameCounts[currentDir];
        // While rightAnimator still has frames it is only advanced, and no choice is returned.
        if (rightAnimator.frames > 0) {
            rightAnimator.advance();
            return -1;
        }
        accumulator += velocity;
        // One full fontHeight of motion moves the selection one item, wrapping within
        // frameCounts[currentDir]; up gives negative velocity and so a higher frameIndex.
        if (accumulator >= fontHeight) {
            velocity = 0;
            accumulator = 0;
            if (--frameIndex < 0) {
                frameIndex = idx - 1;
            }
        } else if (accumulator <= -fontHeight) {
            velocity = 0;
            accumulator = 0;
            if (++frameIndex > (idx - 1)) {
                frameIndex = 0;
            }
        }
        if (velocity == 0) {
            if (upPressed() || upAltPressed()) {
                velocity = -3;
            } else if (downPressed() || downAltPressed()) {
                velocity = 3;
            }
        }
        if (firePressed() || keyPressed[2]) {
            // Fire is taken only when the list is at rest; it returns baseIndices[currentDir] +
            // frameIndex, so direction 6 with frameIndex 2 gives 21.
            if (velocity != 0) {
                return -1;
            }
            clearKey(2);
            return (frameIndex + baseIndices[currentDir]);
        }
        return -1;
    }

    /**
     * Any non-zero k selects slot 1, and slot 1 is written on every call. byteBuffer holds 4
     * signed bytes per animation index.
     */
    private void loadChannels(int k) {
        int index = k;
        if (index != 0) {
            index = 1;
        }
        channelA[index] = channelA[1] = byteBuffer[animIndices[index] * 4];
        channelB[index] = channelB[1] = byteBuffer[animIndices[index] * 4 + 1];
        channelC[index] = channelC[1] = byteBuffer[animIndices[index] * 4 + 2];
        channelD[index] = channelD[1] = byteBuffer[animIndices[index] * 4 + 3];
    }

    /**
     * fullFrames is frameCounts[dir] capped at 5; halfFrames is the largest odd number not above
     * that, halved: 8 gives 2, 3 gives 1, 2 gives 0.
     */
    private void setDirection(int dir) {
        currentDir = dir;
        frameIndex = frameCounts[currentDir];
        if (frameIndex > 5) {
            frameIndex = 5;
        }
        fullFrames = frameIndex;
        if ((frameIndex & 1) == 0) {
            frameIndex--;
        }
        frameIndex /= 2;
        halfFrames = frameIndex;
        frameIndex = 0;
    }

}
