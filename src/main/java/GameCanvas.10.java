import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
   private boolean[] keyHeld = new boolean[11];
   public boolean[] keyPressed = new boolean[11];
   private int commandIndexA = -1;
   private int posYA = -1;
   private Command backCommand;
   public int[] barColors;
   private int level;
   private int accumX;
   private int accumY;
   private int width;
   private int activePlayer;
   private int[] startX;
   private int[] startY;
   private int[] posX;
   private int[] posY;
   private int[] prevX;
   private int[] prevY;
   private int[] auxTable;
   private int[] secondAuxTable;
   private int[] unitTypes;
   private int currentCount;
   private int ballX;
   private int ballY;
   private int targetX2;
   private int lineStride;
   private int auxValue;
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
   /**
    * rangeBounds holds the middle at [0], the first type-3 row at [1] and the pair count at [2],
    * then [left, right) pairs from [3]. With 66 entries that is at most 31 pairs with a zero after
    * them.
    */
   private int[] rangeBounds;
   private short[] segmentCounts;
   private short[][] segmentIndices;
   private short[][] segmentPositions;
   private int scrollOffset;
   private int cursor;
   private int scrollPad;
   private int cycleLength;
   private byte cursorIndex;
   private byte[] mapData;
   public static String[] creditStrings;
   public int offsetX;
   public int offsetY;
   public int posXB;
   public int posYB;

   private void loadLevel(int mode) {
      String path = this.resourcePath("eholes", (short)5);

      try {
         this.loadResourceTables(path, this.level);
      } catch (Exception e) {
      }

      this.gridType = 0;
      int pos = 0;
      byte flags = this.mapData[pos++];
      // the second header byte is not used here
      ++pos;
      // Header bit 7 selects gridType 9, otherwise it stays 0.
      if ((flags & 128) == 128) {
         this.gridType = 9;
      }

      this.energy = this.mapData[pos++];
      this.initialVx = this.mapData[pos++];
      this.initialVy = (short)(this.mapData[pos++] - 10);
      // initialVy is the byte minus 10, plus 32 per energy unit above 1. Energy 2 with byte 15
      // gives 37.
      this.initialVy = (short)((this.energy - 1) * 32 + this.initialVy);
      // Each energy unit adds 52 map rows.
      this.screenHeight = 52 * this.energy;
      // (offset, width) pairs of the nine rows of the hole marker
      byte[] holeShape = new byte[]{3, 3, 2, 5, 1, 7, 0, 9, 0, 9, 0, 9, 1, 7, 2, 5, 3, 3};
      this.collisionMap = null;
      this.edgeTypes = null;
      this.edgeLengths = null;
      this.collisionMap = new byte[this.screenHeight];
      this.edgeTypes = new byte[2 * this.screenHeight];
      this.edgeLengths = new byte[2 * this.screenHeight];
      this.dataLength = this.gridRowStride * this.screenHeight;
      this.gridData = null;
      this.gridData = new byte[this.dataLength];
      // every row holds up to ten (type, x, width) span triples
      int spanTableSize = 30 * this.screenHeight;
      // Each row has 30 bytes, and a new span goes into the first slot whose type byte is
      // negative.
      byte[] spans = new byte[spanTableSize];
      byte[] row = new byte[200];

      for(int i = 0; i < this.screenHeight; ++i) {
         // Rows without a type-2 run keep 64.
         this.collisionMap[i] = 64;
      }

      for(int i = 0; i < this.dataLength; ++i) {
         this.gridData[i] = -1;
      }

      for(int i = 0; i < spanTableSize; ++i) {
         // -1 marks a free slot, and the slot scans stop at the first negative type.
         spans[i] = -1;
      }

      for(int i = 0; i < 2 * this.screenHeight; ++i) {
         this.edgeTypes[i] = 0;
         this.edgeLengths[i] = 0;
      }

      // rangeBounds must have at least 66 entries.
      for(int i = 0; i < 66; ++i) {
         this.rangeBounds[i] = 0;
      }

      int boundIndex = 3;
      byte pending = 0;
      byte layer = 0;
      int rowCount = 0;

      while(true) {
         if (pending == 0) {
            layer = this.mapData[pos++];
            ++pending;
         }

         byte command = this.mapData[pos++];
         // -3 ends a layer group and the next byte names a new layer. -3 under layer 5 ends the
         // map and starts the build below.
         if (command == -3) {
            if (layer == 5) {
               this.targetX2 = this.ballX = this.mapData[pos++];
               this.lineStride = this.ballY = this.mapData[pos++];
               // The ball is sent as x, then y as low and high bytes, y = high * 32 + low. Low 5
               // and high 3 give 101.
               this.lineStride = this.ballY = (short)(this.mapData[pos++] * 32 + this.ballY);

               for(int kind = 0; kind < 4; ++kind) {
                  this.segmentCounts[kind] = (short)this.mapData[pos++];
               }

               for(int kind = 0; kind < 4; ++kind) {
                  short count = this.segmentCounts[kind];

                  for(int n = 0; n < count; ++n) {
                     this.segmentIndices[kind][n] = (short)this.mapData[pos++];
                     byte low = this.mapData[pos++];
                     byte high = this.mapData[pos++];
                     // Same y encoding as the ball.
                     this.segmentPositions[kind][n] = (short)(high * 32 + low);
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

                  for(int n = 0; n < this.segmentCounts[kind]; ++n) {
                     short column = this.segmentIndices[kind][n];
                     short center = this.segmentPositions[kind][n];
                     int top = center - size / 2;
                     int bottom = center + size / 2;
                     int rows;
                     // Blocks reaching past the map are clipped, and the type still starts at the
                     // kind's base on the first kept row.
                     if (top >= 0 && bottom < this.screenHeight) {
                        rows = size;
                     } else {
                        if (top < 0) {
                           top = 0;
                        }

                        if (bottom > this.screenHeight - 1) {
                           bottom = this.screenHeight - 1;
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

               // The hole marker covers 9 rows from initialVy - 4, each starting at initialVx - 4
               // plus its offset, with type 7. initialVy must be at least 4.
               int markerX = this.initialVx - 4;
               int markerOffset = 30 * (this.initialVy - 4);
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

               while(rowIndex < this.screenHeight) {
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
                     // one keep collisionMap 64 and zero edgeLengths.
                     if (type == 2) {
                        this.edgeLengths[edgeIndex] = (byte)x;
                        this.edgeLengths[edgeIndex + 1] = (byte)runLength;
                        this.collisionMap[rowIndex] = (byte)(x + runLength / 2);
                     }

                     if (type == 3) {
                        // rangeBounds[1] keeps the first row that holds a type-3 run.
                        if (boundIndex == 3) {
                           this.rangeBounds[1] = rowIndex;
                        }

                        this.rangeBounds[boundIndex++] = x;
                        this.rangeBounds[boundIndex++] = x + runLength;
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
               while(this.rangeBounds[k] != 0) {
                  if (minX > this.rangeBounds[k]) {
                     minX = this.rangeBounds[k];
                  }

                  if (maxX < this.rangeBounds[k + 1]) {
                     maxX = this.rangeBounds[k + 1];
                  }

                  k += 2;
                  ++boundCount;
               }

               // Runs [60, 70) and [100, 116) give a middle of 88, stored as -28, -18, 12, 28.
               int middle = (minX + maxX) / 2;
               this.rangeBounds[0] = (byte)middle;
               // The count is kept because, after the shift below, a left bound equal to the
               // middle becomes 0.
               this.rangeBounds[2] = (byte)boundCount;

               // store the bounds relative to their middle
               for(int n = 3; this.rangeBounds[n] != 0; n += 2) {
                  int left = this.rangeBounds[n];
                  int right = this.rangeBounds[n + 1];
                  this.rangeBounds[n] = left - middle;
                  this.rangeBounds[n + 1] = right - middle;
               }

               return;
            }

            pending = 0;
            continue;
         }

         // Rows and counts are sent as two bytes, high * 100 + low.
         int startRow = this.mapData[pos++] * 100 + this.mapData[pos++];
         if (command == 1 || command == 3) {
            rowCount = this.mapData[pos++] * 100 + this.mapData[pos++];
         }

         if (command == 2) {
            // edges given every 8 rows, interpolated in 8.8 fixed point
            int edgeIndex = 0;
            int rowOffset = 0;
            byte left = this.mapData[pos++];
            byte right = this.mapData[pos++];

            // Only screenHeight / 13 blocks of 8 rows are filled, starting at row 0, which is 32
            // rows per energy unit. Energy 2 gives 8 blocks, rows 0 to 63. Each block reads one
            // new (left, right) pair after the starting pair.
            for(int block = 0; block < this.screenHeight / 13; ++block) {
               byte prevLeft = left;
               byte prevRight = right;
               left = this.mapData[pos++];
               right = this.mapData[pos++];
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
                  // edgeTypes keeps the left edge and width of the latest command-2 span of each
                  // row, two bytes per row.
                  this.edgeTypes[edgeIndex] = spanLeft;
                  byte spanWidth = (byte)(spanRight - spanLeft);
                  spans[rowOffset + slot + 2] = spanWidth;
                  this.edgeTypes[edgeIndex + 1] = spanWidth;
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
            int spanX = this.mapData[pos++];
            int spanWidth = this.mapData[pos++];
            int slot;
            for(slot = 0; slot < 30 && spans[offset + slot] >= 0; slot += 3) {
            }

            spans[offset + slot] = layer;
            spans[offset + slot + 1] = (byte)spanX;
            spans[offset + slot + 2] = (byte)spanWidth;
            int rowOffset = offset + 30;

            // each following row is a packed delta: bits 0-2 width change, bit 3 shrink, bits 4-6 shift, bit 7 shift left
            for(int r = 1; r < rowCount; ++r) {
               byte delta = this.mapData[pos++];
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
            int spanX = this.mapData[pos++];
            int spanWidth = this.mapData[pos++];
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
            for(int r = 1; r < rowCount; r += 2) {
               byte delta = this.mapData[pos++];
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

               // When rowCount is even, the last delta lands on row rowCount - 1 alone, with no
               // in-between row.
               if (r == rowCount - 1) {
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
      // type-6 blob of widths 3, 5, 5, 5, 3 at ballX on rows ballY - 2 to ballY + 2. ballY must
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

         int centerX = this.ballX;
         int centerY = this.ballY;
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

         this.cursorIndex = 0;
         this.scrollOffset = 0;
         this.cursor = this.scrollOffset;
         this.scrollPad = 0;
      } else {
         this.currentCount = 1;
         this.scrollOffset = 0;
         this.cycleLength = 32;
         this.cursorIndex = 0;
         this.scrollPad = 0;
         if (this.energy > 4) {
            this.cycleLength = 53;
            this.cursorIndex = 1;
            this.scrollOffset = (this.energy - 4) * 52;
            this.scrollOffset -= 4;
            this.cursorIndex = 1;
            this.scrollPad = 4;
         }

         // Energy 8 gives (8 - 4) * 52 - 4 - 160 = 44. Energy 5 or 6 goes negative and is clamped
         // to 0.
         this.scrollOffset -= 160;
         if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
         }

         int rowY = this.scrollOffset;

         for(int n = 0; n < this.cycleLength; ++n) {
            this.drawRow(n, rowY);
            rowY += 4;
         }

         this.cursor = this.scrollOffset + this.scrollPad;
      }

   }

   /**
    * A scale of 2 is treated as 1.
    */
   private void moveUnits(int mode, int scale) {
      int previousScale = this.currentCount;
      this.currentCount = scale;
      if (this.currentCount == 2) {
         this.currentCount = 1;
      }

      // Coming back from a scale above 1, screen offsets from the ball are divided by 8 and laid
      // around the map ball at (targetX2, lineStride). A unit landing on the ball is put one step
      // back on the side it came from.
      if (previousScale > 1 && mode == 0) {
         for(int n = 0; n < this.width; ++n) {
            int dx = this.ballX - this.posX[n];
            int dy = this.ballY - this.posY[n];
            this.posX[n] = this.targetX2 - (this.ballX - this.posX[n]) / 8;
            this.posY[n] = this.lineStride - (this.ballY - this.posY[n]) / 8;
            if (this.posX[n] == this.targetX2 && this.posY[n] == this.lineStride) {
               if (dx < 0) {
                  this.posX[n] = this.targetX2 + 1;
               } else {
                  this.posX[n] = this.targetX2 - 1;
               }

               if (dy < 0) {
                  this.posY[n] = this.lineStride + 1;
               } else {
                  this.posY[n] = this.lineStride - 1;
               }
            }
         }

         this.ballX = this.targetX2;
         this.ballY = this.lineStride;
      }

      if (previousScale == 1) {
         // At scale 1 the active player is pulled within 14 of the map ball on each axis.
         if (this.lineStride > this.posY[this.activePlayer] && this.lineStride - this.posY[this.activePlayer] > 14) {
            this.posY[this.activePlayer] = this.lineStride - 14;
         }

         if (this.lineStride < this.posY[this.activePlayer] && this.posY[this.activePlayer] - this.lineStride > 14) {
            this.posY[this.activePlayer] = this.lineStride + 14;
         }

         if (this.targetX2 > this.posX[this.activePlayer] && this.targetX2 - this.posX[this.activePlayer] > 14) {
            this.posX[this.activePlayer] = this.targetX2 - 14;
         }

         if (this.targetX2 < this.posX[this.activePlayer] && this.posX[this.activePlayer] - this.targetX2 > 14) {
            this.posX[this.activePlayer] = this.targetX2 + 14;
         }

         for(int n = 0; n < this.width; ++n) {
            int dx = this.targetX2 - this.posX[n];
            int dy = this.lineStride - this.posY[n];
            int distX = dx;
            if (dx < 0) {
               distX = -dx;
            }

            int distY = dy;
            if (dy < 0) {
               distY = -dy;
            }

            // Units within 1 of the ball on both axes are pushed to a diagonal neighbour. A unit
            // level with it on an axis goes to the -1 side.
            if (distX <= 1 && distY <= 1) {
               if (dx < 0) {
                  this.posX[n] = this.targetX2 + 1;
               } else {
                  this.posX[n] = this.targetX2 - 1;
               }

               if (dy < 0) {
                  this.posY[n] = this.lineStride + 1;
               } else {
                  this.posY[n] = this.lineStride - 1;
               }
            }
         }
      }

      if (mode == 0) {
         int midY = (this.lineStride + this.posY[this.activePlayer]) / 2;
         if (midY < 0) {
            midY = -midY;
         }

         this.posYB = this.rangeBounds[1] - midY;
         this.posYB += 104 / this.currentCount;
      }

      int scaledX = this.targetX2 * this.currentCount;
      int scaledY = this.lineStride * this.currentCount;
      if (mode == 0) {
         // Centres the midpoint of the ball and the active player at (88, 104). Target (100, 50)
         // and player (80, 40) at scale 1 give offsetX -2 and offsetY 59.
         this.offsetX = 88 - (scaledX + this.posX[this.activePlayer] * this.currentCount) / 2;
         this.offsetY = 104 - (scaledY + this.posY[this.activePlayer] * this.currentCount) / 2;
      }

      // From here ballX and ballY are screen coordinates, while targetX2 and lineStride keep the
      // map position. buildGrid(3) below reads ballX and ballY, so it must run after this.
      this.ballX = this.offsetX + scaledX;
      this.ballY = this.offsetY + scaledY;

      for(int n = 0; n < this.width; ++n) {
         if (this.unitTypes[n] == 6) {
            this.posX[n] = this.ballX;
            this.posY[n] = this.ballY;
         } else if (mode == 0) {
            this.posX[n] = this.offsetX + this.posX[n] * this.currentCount;
            this.posY[n] = this.offsetY + this.posY[n] * this.currentCount;
         }

         this.startX[n] = this.prevX[n] = this.posX[n];
         this.startY[n] = this.prevY[n] = this.posY[n];
      }

      if (mode == 0) {
         // Moves the middle of the type-3 runs into screen space. At scale 1 this adds offsetX.
         this.posXB = this.rangeBounds[0] - (this.targetX2 - this.ballX);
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
      if (showRight && this.commandIndexA != -1) {
         graphics.drawString(creditStrings[this.commandIndexA], 173, 208, 40);
      }

      if (showLeft && this.posYA != -1) {
         graphics.drawString(creditStrings[this.posYA], 3, 208, 36);
      }
   }
}
