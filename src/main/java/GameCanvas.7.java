import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
   private boolean[] keyHeld = new boolean[11];
   public boolean[] keyPressed = new boolean[11];
   private Command activeCommand = null;
   private Command commandSlot8;
   private Command pauseCommand;
   public byte[] byteBuffer;
   public short[] speedTable;
   public int[] cosTable;
   public int[] sinTable;
   public static Random random = new Random();
   private int pendingAction;
   private int cameraX;
   private int cameraY;
   private Animator animator;
   private int screenArg;
   private int accumX;
   private int accumY;
   private int stepX;
   private int stepY;
   private int targetX;
   private int targetY;
   private int cursorX;
   private int cursorY;
   private int terrain;
   private int moveMode;
   private int forwardX;
   private int forwardY;
   private int offsetX2;
   private int offsetY2;
   private int halfStepX;
   private int halfStepY;
   private int minStep;
   private int carryX;
   private int carryY;
   private int playerCount;
   private int activePlayer;
   private int animState;
   private int[] startX;
   private int[] startY;
   private int[] posX;
   private int[] posY;
   private int[] prevX;
   private int[] prevY;
   private int[] channelB;
   private int[] channelA;
   private int[] channelC;
   private int[] channelD;
   private int[] unitTypes;
   private int[] carState;
   private int[] animIndices;
   private int[] bounceTimers;
   private int iconIndex;
   private int statusIcon;
   private int driftX;
   private int driftY;
   private int flagQ;
   private int flagR;
   private int stepBase;
   private int stepBaseCopy;
   private int stepSize;
   private int lastEventTick;
   private int distance;
   private int speedScale;
   private int lastDistance;
   private int angleCost;
   private int currentSpeed;
   private int currentCount;
   private int maxCount;
   private int ballX;
   private int ballY;
   private int bonusValue;
   private int bounceCount;
   private int bouncePower;
   private int directionCode;
   private short phaseState;
   private int dragX;
   private int dragY;
   private int barStart;
   private int barPos;
   private boolean dirty;
   private int goalValue;
   private int barMax;
   private int screenHeight;
   private byte[] collisionMap;
   private int[] rangeBounds;
   public int brakeValue;
   private int collisionCount;
   private int aimFlag;
   private int actionCode;
   public int hitCount;
   public int fieldScale;
   private int baseScale;
   public int angleAccum;
   public int accelX;
   public int accelY;
   public int slideAmount;
   public int impulseX;
   public int impulseY;
   /**
    * Each index pairs a start here with a count in segmentCounts; entry 6 covers 19..23.
    */
   private static final int[] segmentOffsets = new int[]{0, 8, 9, 12, 14, 16, 19, 24, 27, 90, 100, 110};
   private static final int[] segmentCounts = new int[]{8, 1, 3, 2, 2, 3, 5, 2, 3, 1, 1, 1};
   public int stateValue;

   // Headings run over 144 steps; the result is wrapped back into 0..143.
   private void rotateHeading(int amount) {
      // Only one wrap is applied, so the amount must lie within -144..144.
      this.directionCode += amount;
      if (this.directionCode < 0) {
         this.directionCode = 144 + this.directionCode;
      }

      if (this.directionCode > 143) {
         this.directionCode -= 144;
      }

   }

   private void computeNextPosition() {
      int[] vector = new int[]{0, 0};
      if (this.distance == 0) {
         this.distance = 1;
         this.angleCost = 3;
      }

      // Example: distance 20 and currentCount 3 give (30 << 8) * 3 * 2 / 3 - 10240 = 5120. With
      // currentCount 1 the limit is negative, so the edge check below is skipped for any
      // non-negative power.
      int limit = ((this.distance + 10) << 8) * this.currentCount * 2 / 3 - 10240;
      this.fieldScale = this.bonusValue;
      this.updateSpeedLimit();
      int power = this.bounceCount;
      vector[1] = 0;
      vector[0] = 0;
      this.computeVector(power, vector, this.directionCode);
      // Shifting converts 8.8 fixed point to pixels and rounds toward negative infinity, e.g. -1
      // becomes -1.
      int offsetX = vector[0] >> 8;
      int offsetY = vector[1] >> 8;
      int x = this.posX[this.activePlayer] + offsetX;
      int y = this.posY[this.activePlayer] + offsetY;
      this.hitCount = 0;
      if (this.collisionCount == 0 && this.unitTypes[this.activePlayer] != 3 && power < limit) {
         int originalOffset = offsetX;
         ++this.hitCount;
         y = this.posY[this.activePlayer] + offsetY;
         // The edge x comes from collisionMap at the target row, so y must be a valid index into
         // the map. Only when the edge differs from the plain offset is the heading recomputed and
         // the edge used.
         x = this.collisionMap[y];
         int edgeOffset = x - this.posX[this.activePlayer];
         if (originalOffset != edgeOffset) {
            ++this.collisionCount;
            this.computeAngle((short) edgeOffset, (short) offsetY);
            x = this.posX[this.activePlayer] + edgeOffset;
            y = this.posY[this.activePlayer] + offsetY;
         }
      }

      this.cursorX = x;
      this.cursorY = y;
      this.dragY = 0;
      this.dragX = 0;
      this.phaseState = 0;
      if (this.animState == 1) {
         int startPower = power;
         int testPower = power;
         int savedDirection = this.directionCode;
         this.targetX = this.cursorX;
         this.targetY = this.cursorY;
         int maxPower = (this.speedTable[1] << 8) * 2 / 3;
         int state = 0;
         int step = 2048;
         int turn = 2;
         // Searches for a power and heading whose path is clear, widening the search each round.
         if (this.unitTypes[this.activePlayer] != 3) {
            while (true) {
               testPower = startPower;
               this.directionCode = savedDirection;
               if (state == 0) {
                  if (this.checkCollision(testPower, this.directionCode) == 0) {
                     break;
                  }

                  state = 1;
               }

               if (state == 1) {
                  // Power is raised only while below maxPower + step. Since step grows each round,
                  // this bound grows with it.
                  if (testPower < maxPower + step) {
                     testPower += step;
                     if (this.checkCollision(testPower, this.directionCode) == 0) {
                        this.bouncePower = testPower;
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
                     if (this.checkCollision(testPower, this.directionCode) == 0) {
                        break;
                     }
                  }

                  state = 3;
                  continue;
               }

               if (state == 3) {
                  this.rotateHeading(turn);
                  if (this.checkCollision(testPower, this.directionCode) == 0) {
                     break;
                  }

                  state = 4;
               } else if (state == 4) {
                  this.rotateHeading(-turn);
                  if (this.checkCollision(testPower, this.directionCode) == 0) {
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

         this.cursorX = this.targetX;
         this.cursorY = this.targetY;
         // A break in state 0, 1, 3 or 4 leaves testPower equal to startPower, which gives the
         // full goalValue. From state 2, e.g. start 40 and test 32 pixels with goalValue 100, it
         // gives 80. The result is then stored as barMax minus that share.
         this.brakeValue = (testPower >> 8) * this.goalValue / (startPower >> 8);
         this.brakeValue = this.barMax - this.brakeValue;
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
         dirX = this.cosTable[index];
         dirY = -this.sinTable[index];
      } else if (index < 36) {
         int offset = 36 - index;
         dirX = this.sinTable[offset];
         dirY = -this.cosTable[offset];
      } else if (index < 54) {
         int offset = index - 36;
         dirX = this.sinTable[offset];
         dirY = this.cosTable[offset];
      } else if (index < 72) {
         int offset = 72 - index;
         dirX = this.cosTable[offset];
         dirY = this.sinTable[offset];
      } else if (index < 90) {
         int offset = index - 72;
         dirX = -this.cosTable[offset];
         dirY = this.sinTable[offset];
      } else if (index < 108) {
         int offset = 108 - index;
         dirX = -this.sinTable[offset];
         dirY = this.cosTable[offset];
      } else if (index < 126) {
         int offset = index - 108;
         dirX = -this.sinTable[offset];
         dirY = -this.cosTable[offset];
      } else {
         int offset = 144 - index;
         dirX = -this.cosTable[offset];
         dirY = -this.sinTable[offset];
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
         this.bouncePower = dx + dy / 4;
      } else {
         this.bouncePower = dy + dx / 4;
      }

      this.bouncePower <<= 8;
   }

   private void updateSpeedLimit() {
      int speed = this.currentSpeed;
      if (this.animState == 1 && this.distance < this.currentSpeed) {
         speed = this.distance;
      }

      int value;
      if (this.currentCount > this.maxCount) {
         value = this.lastDistance * 100 << 8;
      } else {
         // Example: speed 40, bonusValue 100 and currentCount 1 give 682666, so bounceCount is
         // 6826.
         value = (speed << 8) * this.bonusValue * this.currentCount * 2 / 3;
      }

      this.bounceCount = value / 100;
   }

   private void updateCarPhysics() {
      int[] steerTable = new int[]{0, 1, 1, 2, 2, 3, 3, 4, 5};
      int[] vector = new int[]{0, 0};
      int savedDirection = this.directionCode;
      int barEnd = this.barStart;
      if (barEnd > this.barMax) {
         barEnd = this.barMax;
      }

      // goalValue must be non-zero. Example: barMax 60, barStart 20 and goalValue 40 give 100
      // percent.
      int percent = (this.barMax - barEnd) * 100 / this.goalValue;
      this.bonusValue = percent;
      int power = this.bouncePower;
      // This return runs before any turn, so heading, drift and target stay unchanged. Only
      // bonusValue has been updated.
      if (this.currentCount > this.maxCount && this.actionCode == 1 && percent == 100) {
         return;
      }

      int shotPower = power * percent / 100;
      int offset = this.barMax - this.barPos;
      if (this.currentCount > this.maxCount) {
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
      if (this.currentCount == 1 && this.terrain != 3 && this.terrain != 6) {
         turn /= 2;
      }

      this.rotateHeading(turn);
      this.driftX = 0;
      this.driftY = 0;
      if (this.currentCount < this.maxCount) {
         int wind = this.iconIndex;
         int windDirection = this.statusIcon;
         if (this.animState == 1) {
            wind = wind * 25 / 100;
         }

         // Wind length is iconIndex percent of the shot power, quartered when animState is 1.
         // statusIcon * 18 lands on a band start, so statusIcon must be 0..7.
         this.computeVector(shotPower * wind / 100, vector, windDirection * 18);
         this.driftX = vector[0];
         this.driftY = vector[1];
         if (this.currentCount == 1 && this.terrain != 3 && this.terrain != 6 && this.animState == 0) {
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
      switch (this.channelA[this.activePlayer]) {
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
      if (this.unitTypes[this.activePlayer] == 1) {
         // nextInt can be negative, so roll % 5 is -4..4 and the cut is 4..12 percent. For type 4,
         // roll % 11 gives a cut of 0..20 percent.
         speed = speed * (100 - (8 + roll % 5)) / 100;
      } else if (this.unitTypes[this.activePlayer] == 4) {
         speed = speed * (100 - (10 + roll % 11)) / 100;
      }

      int deviation = 0;
      if (this.unitTypes[this.activePlayer] != 7 && this.unitTypes[this.activePlayer] != 2) {
         if (this.unitTypes[this.activePlayer] == 1) {
            deviation = 5 - this.channelB[this.activePlayer];
         } else if (this.unitTypes[this.activePlayer] == 4) {
            int range = this.channelC[this.activePlayer] * 2;
            int randomValue = this.nextRandom();
            int picked;
            if (range == 0) {
               picked = 0;
            } else {
               picked = randomValue % range;
            }

            deviation = this.directionCode * picked / 100;
         }
      } else {
         deviation = (5 - this.channelB[this.activePlayer]) / 2;
      }

      // A random coin flip picks the sign of the deviation.
      if ((random.nextInt() & 1) == 1) {
         deviation = -deviation;
      }

      this.rotateHeading(deviation);
      int change = this.directionCode - savedDirection;
      if (this.directionCode < 40 && savedDirection > 100) {
         // Corrects for crossing the 143/0 seam. Example: saved 140 and new 2 give 2 - 140 + 144 =
         // 6.
         change += 144;
      } else if (savedDirection < 40 && this.directionCode > 100) {
         change -= 144;
      }

      // The total turn per shot is capped at 24 steps either way.
      if (change > 24) {
         this.directionCode = savedDirection;
         this.rotateHeading(24);
      } else if (change < -24) {
         this.directionCode = savedDirection;
         this.rotateHeading(-24);
      }

      this.computeVector(speed, vector, this.directionCode);
      vector[0] += this.driftX;
      vector[1] += this.driftY;
      int dx = vector[0] >> 8;
      int dy = vector[1] >> 8;
      this.targetX = this.posX[this.activePlayer] + dx;
      this.targetY = this.posY[this.activePlayer] + dy;
      this.moveMode = 0;
      this.forwardX = this.targetX + dx / 10;
      this.forwardY = this.targetY + dy / 10;
      this.offsetX2 = dx / 20;
      this.offsetY2 = dy / 20;
      this.baseScale = speed;
      if (this.currentCount < this.maxCount) {
         this.dragX = dx * 11 / 100;
         this.dragY = dy * 11 / 100;
         return;
      }

      if (this.animState == 1) {
         int chance = this.nextRandom() % 100;
         int shortRange = 1;
         if (this.angleCost > 15) {
            shortRange = 0;
         }

         int adjustment = speed * 15 / 100;
         // Per skill level: thresholds for a stronger shot, a weaker shot, a left pull and a right pull.
         int[] thresholds = new int[]{25, 50, 70, 90, 15, 30, 50, 70, 20, 40, 60, 80, 15, 30, 45, 60, 15, 30, 45, 60,
               10, 20, 30, 40, 10, 20, 30, 40, 5, 10, 15, 20};
         // channelD[1] must be 1..4: level 4 reads rows 0..7 and level 1 reads rows 24..31. An
         // angleCost of 15 or less adds 4 and uses the second group of four.
         int row = (3 - (this.channelD[1] - 1)) * 8;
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

         this.computeVector(speed, vector, this.directionCode);
         vector[0] += this.driftX;
         vector[1] += this.driftY;
         int aimX = vector[0] >> 8;
         int aimY = vector[1] >> 8;
         this.targetX = this.posX[this.activePlayer] + aimX;
         this.targetY = this.posY[this.activePlayer] + aimY;
         this.baseScale = speed;
      }

   }

   private boolean clampToBounds() {
      boolean clamped = false;
      int bottom = this.screenHeight;
      int x = this.posX[this.activePlayer];
      int y = this.posY[this.activePlayer];
      // After the first count the bottom edge is fixed at 208 instead of the screen height.
      if (this.currentCount > 1) {
         bottom = 208;
      }

      if (this.posX[this.activePlayer] < 0) {
         // A negative x is reset to 2, not 0.
         x = 2;
         clamped = true;
      } else if (this.posX[this.activePlayer] > 172) {
         x = 172;
         clamped = true;
      }

      if (this.posY[this.activePlayer] < 8) {
         y = 8;
         clamped = true;
      } else if (this.posY[this.activePlayer] > bottom - 8) {
         y = bottom - 8;
         clamped = true;
      }

      if (clamped) {
         // On the second count only a clamp that leaves y at 8 or less is applied. Any other clamp
         // is dropped and reported as false.
         if (this.currentCount == 2 && y > 8) {
            return false;
         }

         this.prevX[this.activePlayer] = this.posX[this.activePlayer] = x;
         this.prevY[this.activePlayer] = this.posY[this.activePlayer] = y;
         this.dirty = false;
         this.phaseState = 2;
      }

      return clamped;
   }

   private void updateCarState(boolean restart) {
      if (restart) {
         if (this.aimFlag > 0) {
            return;
         }

         this.computeSpeed();
         this.probeTileAt(this.posX[this.activePlayer], this.posY[this.activePlayer], 0);
         return;
      }

      if (this.aimFlag > 0) {
         this.stepSize = 0;
      }

      int dx = this.targetX - this.posX[this.activePlayer];
      int dy = this.targetY - this.posY[this.activePlayer];
      int oldX = this.posX[this.activePlayer];
      int oldY = this.posY[this.activePlayer];
      // Arrival means within 1 pixel on both axes or a spent step budget. Past maxCount the
      // position is snapped to the target only while aiming.
      if (dx < 2 && dx > -2 && dy < 2 && dy > -2 || this.stepSize <= 0) {
         if (this.currentCount <= this.maxCount || this.aimFlag > 0) {
            this.posX[this.activePlayer] = this.targetX;
            this.posY[this.activePlayer] = this.targetY;
         }

         this.clampToBounds();
         this.prevX[this.activePlayer] = this.posX[this.activePlayer];
         this.prevY[this.activePlayer] = this.posY[this.activePlayer];
         this.dirty = false;
      }

      // This runs even right after arrival, so stepSize may go below zero.
      --this.stepSize;
      flight: {
         if (this.dirty) {
            this.accumX += this.stepX;
            this.accumY += this.stepY;
            // The accumulators are 8.8 fixed point. The flag offsets are taken off before the
            // shift, so sub-pixel drift still accumulates.
            this.posX[this.activePlayer] = this.startX[this.activePlayer] + (this.accumX - this.flagQ >> 8);
            this.posY[this.activePlayer] = this.startY[this.activePlayer] + (this.accumY - this.flagR >> 8);
            boolean hitEdge = this.clampToBounds();
            this.prevX[this.activePlayer] = this.posX[this.activePlayer];
            this.prevY[this.activePlayer] = this.posY[this.activePlayer];
            if (this.currentCount > this.maxCount) {
               // stepSize counts down, so the impulse is added once 5 ticks have passed since the
               // last one.
               if (this.lastEventTick - this.stepSize == 5) {
                  this.driftX += this.impulseX;
                  this.driftY += this.impulseY;
                  this.lastEventTick = this.stepSize;
               }

               this.flagQ -= this.driftX >> 8;
               this.flagR -= this.driftY >> 8;
            } else {
               // The drift offset grows while stepBase is positive. It then shrinks for
               // stepBaseCopy ticks and is finally reset to zero.
               --this.stepBase;
               if (this.stepBase <= 0) {
                  --this.stepBaseCopy;
                  if (this.stepBaseCopy <= 0) {
                     this.flagR = 0;
                     this.flagQ = 0;
                  } else {
                     this.flagQ -= this.driftX;
                     this.flagR -= this.driftY;
                  }
               } else {
                  this.flagQ += this.driftX;
                  this.flagR += this.driftY;
               }

               if (this.phaseState == 0) {
                  // The arc rises while minStep is positive and falls after it. When minStep
                  // reaches 0, the step switches to the accel values.
                  if (this.minStep > 0) {
                     this.carryX -= this.halfStepX;
                     this.carryY -= this.halfStepY;
                     this.angleAccum += this.slideAmount;
                  } else {
                     this.carryX += this.halfStepX;
                     this.carryY += this.halfStepY;
                     this.angleAccum -= this.slideAmount;
                  }

                  --this.minStep;
                  if (this.minStep == 0) {
                     this.stepX = this.accelX;
                     this.stepY = this.accelY;
                  }

                  this.prevX[this.activePlayer] += this.carryX >> 8;
                  this.prevY[this.activePlayer] += this.carryY >> 8;
               }
            }

            this.carState[this.activePlayer] = 0;
            int height = 0;
            if (this.currentCount < this.maxCount) {
               // Height is angleAccum in whole pixels. Bands at 30, 60 and 90 map to carState
               // 0..3.
               if ((height = this.angleAccum >> 8) < 30) {
                  this.carState[this.activePlayer] = 0;
               } else if (height < 60) {
                  this.carState[this.activePlayer] = 1;
               } else if (height < 90) {
                  this.carState[this.activePlayer] = 2;
               } else {
                  this.carState[this.activePlayer] = 3;
               }
            }

            if (this.currentCount > this.maxCount) {
               this.carState[this.activePlayer] = 1;
            }

            int tile = 2;
            if (this.currentCount > this.maxCount) {
               tile = this.probeTileAt(this.posX[this.activePlayer], this.posY[this.activePlayer], 0);
            } else if (this.phaseState == 1 || height <= 18) {
               // Mode 1 is passed this tick's movement delta, not a position. It is only probed in
               // phase 1 or at height 18 or less.
               tile = this.probeTileAt(this.posX[this.activePlayer] - oldX, this.posY[this.activePlayer] - oldY, 1);
            }

            if (this.currentCount > this.maxCount && tile != 3 && tile != 6) {
               this.prevX[this.activePlayer] = this.posX[this.activePlayer] = this.startX[this.activePlayer];
               this.prevY[this.activePlayer] = this.posY[this.activePlayer] = this.startY[this.activePlayer];
               this.dirty = false;
               this.phaseState = 1;
            } else if (!hitEdge) {
               // Obstacle tiles 20..60 end the flight below a clearance of 12, or 18 for tile 40.
               // The break skips the remaining checks.
               if (this.phaseState == 0 && tile >= 20 && tile <= 60) {
                  int clearance = 12;
                  if (tile == 40) {
                     clearance = 18;
                  }

                  if (height < clearance) {
                     this.dirty = false;
                     break flight;
                  }
               }

               if (this.phaseState == 1 && (tile == 5 || tile == 0)) {
                  this.dirty = false;
               } else if (this.currentCount > this.maxCount) {
                  int ballDx = this.ballX - this.posX[this.activePlayer];
                  int ballDy = this.ballY - this.posY[this.activePlayer];
                  // The ball is captured only when it is within 3 pixels of both the ball and the
                  // target on each axis.
                  if (ballDx < 4 && ballDx > -4 && ballDy < 4 && ballDy > -4) {
                     int targetDx = this.targetX - this.posX[this.activePlayer];
                     int targetDy = this.targetY - this.posY[this.activePlayer];
                     if (targetDx < 4 && targetDx > -4 && targetDy < 4 && targetDy > -4) {
                        this.dirty = false;
                        this.posX[this.activePlayer] = this.ballX;
                        this.posY[this.activePlayer] = this.ballY;
                     }
                  }
               }
            }
         }
      }

      if (this.dirty) {
         return;
      }

      int tile;
      if (this.aimFlag > 0) {
         tile = 6;
      } else {
         tile = this.probeTileAt(this.posX[this.activePlayer], this.posY[this.activePlayer], 0);
      }

      this.unitTypes[this.activePlayer] = tile;
      this.carState[this.activePlayer] = 0;
      if (this.phaseState == 1) {
         ++this.phaseState;
      }

      this.pendingAction = 0;
      switch (tile) {
      case 0:
         this.phaseState = 2;
         this.pendingAction = 1;
         break;
      case 1:
         this.screenArg = 1;
         break;
      case 2:
         // The first stop on tile 2 continues to the forward point, 10 percent further. moveMode
         // makes this happen once; the second stop ends the shot.
         if (this.moveMode == 0) {
            ++this.moveMode;
            this.targetX = this.forwardX;
            this.targetY = this.forwardY;
            this.dragX = this.offsetX2;
            this.dragY = this.offsetY2;
            this.computeSpeed();
            this.dirty = true;
            return;
         }

         this.screenArg = 1;
         break;
      case 3:
         this.phaseState = 2;
         if (this.currentCount > this.maxCount || this.playerCount == 1 || this.unitTypes[this.activePlayer ^ 1] == 6 || this.unitTypes[this.activePlayer ^ 1] != 3) {
         }
         break;
      case 4:
         this.phaseState = 2;
         break;
      case 5:
         this.phaseState = 2;
         this.pendingAction = 2;
         break;
      case 6:
         this.posX[this.activePlayer] = this.ballX + 1;
         this.posY[this.activePlayer] = this.ballY + 1;
         this.phaseState = 2;
         break;
      case 7:
         this.phaseState = 2;
         break;
      default:
         break;
      }

      // Tiles 20..60 bounce the ball back towards the field.
      if (tile >= 20 && tile <= 60) {
         // The addition binds before the shift. Example: bonusValue 100 gives (7 + 12) << 8 =
         // 4864.
         int power = 7 + (this.bonusValue >> 3) << 8;
         int[] vector = new int[]{0, 0};
         int spread = random.nextInt() & 0xf;
         // Near the top edge the ball is moved down 10 pixels and the spread is dropped.
         if (this.posY[this.activePlayer] < 10) {
            this.posY[this.activePlayer] += 10;
            this.startY[this.activePlayer] += 10;
            spread = 0;
         }

         // The spread is 0..15 heading steps, added for x of 64 or more and subtracted otherwise.
         if (this.posX[this.activePlayer] >= 64) {
            this.directionCode = 108;
            this.rotateHeading(spread);
         } else {
            this.directionCode = 36;
            this.rotateHeading(-spread);
         }

         this.computeVector(power, vector, (short) this.directionCode);
         this.dragX = vector[0] >> 8;
         this.dragY = vector[1] >> 8;
         this.moveMode = 1;
         this.phaseState = 0;
      }

      // Phase 0 launches a new flight. Phase 2 ends the move, and updateSpeedScale runs only when
      // no action is pending.
      if (this.phaseState == 0) {
         this.startFlight();
      }

      if (this.phaseState == 2) {
         this.screenArg = 1;
         if (this.pendingAction == 0) {
            this.updateSpeedScale();
         }
      }

   }

   private void updateSpeedScale() {
      int savedPlayer = this.activePlayer;
      int savedState = this.animState;
      int dx = this.posX[this.activePlayer] - this.cameraX;
      int dy = this.posY[this.activePlayer] - this.cameraY;
      if (dx < 0) {
         dx = -dx;
      }

      if (dy < 0) {
         dy = -dy;
      }

      if (dx > dy) {
         this.speedScale = dx + dy / 4;
      } else {
         this.speedScale = dy + dx / 4;
      }

      // Example: dx 40, dy 12 and currentCount 2 give 43 * 3 / 2 / 2 = 32. currentCount must be
      // non-zero.
      this.speedScale *= 3;
      this.speedScale /= 2;
      this.speedScale /= this.currentCount;
      if (this.pendingAction != 0) {
         this.finishShot();
         this.computeDistance(this.activePlayer);
      }

      // The player and animation state are restored after the calls above.
      this.activePlayer = savedPlayer;
      this.animState = savedState;
   }

}
