import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas
  implements Runnable, CommandListener
{
  private boolean[] keyHeld = new boolean[11];
  public boolean[] keyPressed = new boolean[11];
  private Command activeCommand = null;
  private Command commandRetry;
  private Command commandSlot7;
  private Command commandSlot8;
  private Command commandSlot9;
  private Command pauseCommand;
  private static int instanceCount = 0;
  public int[] barColors;
  public byte[] byteBuffer;
  public short[] speedTable;
  public int[] angleThresholds;
  private byte[] pieceTypes;
  public static Random random = new Random();
  private int messageTimer;
  private int loadProgress;
  private Image cursorImage;
  private Image tileImage;
  private Image[] bonusImages;
  private int animTick;
  private int moveCount;
  public App app;
  private int screenId;
  private int screenArg;
  private int roundFlag;
  private int difficulty2;
  private int level;
  private int chapterIndex;
  private int currentPiece;
  private int targetX;
  private int targetY;
  private int cursorX;
  private int cursorY;
  private Image boardImage;
  private int playerCount;
  private int activePlayer;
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
  private int[] channelD;
  private int[] channelC;
  private int[] unitTypes;
  private int[] carState;
  private int[] animIndices;
  private int[] bounceTimers;
  private int maxLevel;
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
  private int aiLevel;
  private int aiOffset;
  private int idleTicks;
  private int distance;
  private int lastDistance;
  private int angleCost;
  private int currentSpeed;
  private int currentCount;
  private int maxCount;
  private int ballX;
  private int ballY;
  private boolean animating;
  private int levelIndex;
  private int deltaX;
  private int deltaY;
  private int bonusValue;
  private int bounceCount;
  private int bouncePower;
  private int directionCode;
  private boolean finished;
  private int dragY;
  private int scrollX2;
  private boolean dirty;
  private Image msgImage;
  private short initialVx;
  private short initialVy;
  private int screenHeight;
  private Image leftImage;
  private Image rightImage;
  private int iconX;
  private int iconY;
  private int iconKind;
  private byte[] mapData;
  private byte[] bootFlags;
  public static boolean levelStarted;
  public byte[] soundData;
  public Sound[] sounds;

  private int collisionCount;
  private int aimFlag;
  private int spinLimit;
  private int spinOffset;
  private int actionCode;
  public int fieldScale;

  private static final int[] frameCounts = { 8, 1, 3, 2, 2, 3, 5, 2, 3, 1, 1, 1 };
  public int offsetX;

  private void loadImages()
  {
    Image localImage1 = null;
    Image localImage2 = null;
    this.loadProgress = 10;
    // serviceRepaints blocks until the pending paint is done, so each progress value is shown
    // before the next slow step.
    repaint();
    serviceRepaints();

    Object localObject = null;

    try {
      // Chunks 0..15 of one packed file are read in order. A failure in any chunk skips the rest,
      // leaving the later images unset.
      byte[] arrayOfByte1 = readResourceChunk("/art/merged1.bin", 0);
      this.backgroundImage2 = Image.createImage(arrayOfByte1, 0, arrayOfByte1.length);

      byte[] arrayOfByte2 = readResourceChunk("/art/merged1.bin", 1);
      this.msgImage = Image.createImage(arrayOfByte2, 0, arrayOfByte2.length);

      byte[] arrayOfByte3 = readResourceChunk("/art/merged1.bin", 2);
      this.leftImage = Image.createImage(arrayOfByte3, 0, arrayOfByte3.length);

      byte[] arrayOfByte4 = readResourceChunk("/art/merged1.bin", 3);
      this.arrowImage = Image.createImage(arrayOfByte4, 0, arrayOfByte4.length);

      byte[] arrayOfByte5 = readResourceChunk("/art/merged1.bin", 4);
      this.rightImage = Image.createImage(arrayOfByte5, 0, arrayOfByte5.length);

      byte[] arrayOfByte6 = readResourceChunk("/art/merged1.bin", 5);
      this.backdrop = Image.createImage(arrayOfByte6, 0, arrayOfByte6.length);

      byte[] arrayOfByte7 = readResourceChunk("/art/merged1.bin", 6);
      this.tileImage = Image.createImage(arrayOfByte7, 0, arrayOfByte7.length);

      byte[] arrayOfByte8 = readResourceChunk("/art/merged1.bin", 7);
      this.bonusImages[2] = Image.createImage(arrayOfByte8, 0, arrayOfByte8.length);

      byte[] arrayOfByte9 = readResourceChunk("/art/merged1.bin", 8);
      this.bonusImages[3] = Image.createImage(arrayOfByte9, 0, arrayOfByte9.length);

      byte[] arrayOfByte10 = readResourceChunk("/art/merged1.bin", 9);
      this.bonusImages[0] = Image.createImage(arrayOfByte10, 0, arrayOfByte10.length);

      byte[] arrayOfByte11 = readResourceChunk("/art/merged1.bin", 10);
      this.bonusImages[1] = Image.createImage(arrayOfByte11, 0, arrayOfByte11.length);

      byte[] arrayOfByte12 = readResourceChunk("/art/merged1.bin", 11);
      this.boardImage = Image.createImage(arrayOfByte12, 0, arrayOfByte12.length);

      byte[] arrayOfByte13 = readResourceChunk("/art/merged1.bin", 12);
      this.arrowSide = Image.createImage(arrayOfByte13, 0, arrayOfByte13.length);

      byte[] arrayOfByte14 = readResourceChunk("/art/merged1.bin", 13);
      localImage1 = Image.createImage(arrayOfByte14, 0, arrayOfByte14.length);

      byte[] arrayOfByte15 = readResourceChunk("/art/merged1.bin", 14);
      localImage2 = Image.createImage(arrayOfByte15, 0, arrayOfByte15.length);

      byte[] arrayOfByte16 = readResourceChunk("/art/merged1.bin", 15);
      this.cursorImage = Image.createImage(arrayOfByte16, 0, arrayOfByte16.length);
    }
    catch (Exception localException)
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

    Graphics localGraphics = this.arrowUp.getGraphics();
    // localImage1 holds frames 26 pixels apart, so offsets 0, -26 and -52 copy frames 0, 1 and 2.
    // Anchor 20 is TOP|LEFT.
    localGraphics.drawImage(localImage1, 0, 0, 20);
    localGraphics = this.arrowLeft.getGraphics();
    localGraphics.drawImage(localImage1, -26, 0, 20);
    localGraphics = this.arrowRight.getGraphics();
    localGraphics.drawImage(localImage1, -52, 0, 20);

    this.barImage = Image.createImage(85, 18);
    this.barHighlight = Image.createImage(85, 18);
    localGraphics = this.barImage.getGraphics();
    localGraphics.drawImage(localImage2, 0, 0, 20);
    localGraphics = this.barHighlight.getGraphics();
    // localImage2 stacks two 85x18 bars, and drawing at y=-18 copies the lower one as the
    // highlight.
    localGraphics.drawImage(localImage2, 0, -18, 20);

    this.loadProgress = 80;
    repaint();
    serviceRepaints();

    // Created with ARGB 0, so unpainted pixels stay fully transparent.
    this.arrowUp2 = DirectUtils.createImage(5, 6, 0);
    this.arrowDown = DirectUtils.createImage(5, 6, 0);

    localGraphics = this.arrowUp2.getGraphics();
    fillOrFrameRect(localGraphics,0,1,0,0,5,6);

    // Yellow (0xFFFF00) triangle pointing up, drawn as three bands of two rows with widths 1, 3
    // and 5.
    localGraphics.setColor(16776960);
    localGraphics.drawLine(2, 0, 2, 0);
    localGraphics.drawLine(2, 1, 2, 1);

    localGraphics.drawLine(1, 2, 3, 2);
    localGraphics.drawLine(1, 3, 3, 3);

    localGraphics.drawLine(0, 4, 4, 4);
    localGraphics.drawLine(0, 5, 4, 5);

    this.loadProgress = 90;
    repaint();
    serviceRepaints();

    localGraphics = this.arrowDown.getGraphics();
    // Unlike arrowUp2, this image is filled opaque black first. The triangle then points down with
    // widths 5, 3 and 1.
    localGraphics.setColor(0);
    localGraphics.fillRect(0, 0, 5, 6);

    localGraphics.setColor(16776960);
    localGraphics.drawLine(0, 0, 4, 0);
    localGraphics.drawLine(0, 1, 4, 1);

    localGraphics.drawLine(1, 2, 3, 2);
    localGraphics.drawLine(1, 3, 3, 3);

    localGraphics.drawLine(2, 4, 2, 4);
    localGraphics.drawLine(2, 5, 2, 5);

    this.sounds[1] = new Sound(this.soundData, 1);
    // An IllegalStateException from the vibra call is ignored so that loading continues.
    try {
      DeviceControl.startVibra(0, 0L);
    }
    catch (IllegalStateException localIllegalStateException)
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

    // frameCounts is static, so the decrement applies to all instances and repeats on every call;
    // 8 becomes 7 after one load.
    if (GameCanvas.instanceCount == 0)
      GameCanvas.frameCounts[0] += -1;
  }

  // Each chunk is preceded by its length, stored as two base-100 digits.
  private byte[] readResourceChunk(String paramString, int paramInt)
    throws IOException
  {
    InputStream localInputStream = getClass().getResourceAsStream(paramString);
    if (localInputStream == null) {
      throw new IOException();
    }
    // Each byte is read as a signed value, so digits 3 and 25 give a chunk length of 3*100+25 =
    // 325. A read at end of stream yields -1 and makes the length negative.
    int i = (byte) localInputStream.read() * 100 + (byte) localInputStream.read();
    // Chunk n is reached by skipping the n earlier payloads. Each has its own two-byte prefix, so
    // index 2 skips two payloads and reads three prefixes.
    for (int j = 0; j < paramInt; ++j) {
      localInputStream.skip(i);
      i = (byte) localInputStream.read() * 100 + (byte) localInputStream.read();
    }
    byte[] arrayOfByte = new byte[i];
    for (int k = 0; k < i; ++k) {
      arrayOfByte[k] = (byte) localInputStream.read();
    }
    return arrayOfByte;
  }

  private void loadResourceTables(String paramString, int paramInt)
    throws IOException
  {
    InputStream localInputStream = getClass().getResourceAsStream(paramString);
    if (localInputStream == null) {
      throw new IOException();
    }
    // The first 18 bytes hold one piece type per level. Only the low four bits are kept, so the
    // values fall in 0..15.
    for (int i = 0; i < 18; ++i) {
      this.pieceTypes[i] = (byte)(localInputStream.read() & 0xF);
    }
    // Map chunks follow the piece types in the same length-prefixed layout as readResourceChunk.
    // mapData must already hold at least as many bytes as the chosen chunk.
    int j = (byte) localInputStream.read() * 100 + (byte) localInputStream.read();
    for (int k = 0; k < paramInt; ++k) {
      localInputStream.skip(j);
      j = (byte) localInputStream.read() * 100 + (byte) localInputStream.read();
    }
    for (int l = 0; l < j; ++l)
      this.mapData[l] = (byte) localInputStream.read();
  }

  private void nextLevel(int paramInt)
  {
    this.animating = false;
    resetRound();

    this.level += 1;
    // After the last level the counters reset and screen 3 is shown instead of a new stage.
    if (this.level >= this.difficulty2)
    {
      this.messageTimer = 0;
      this.level = 0;
      this.chapterIndex = 0;

      this.bootFlags[0] = 51;

      this.screenId = 3;
      this.screenArg = 0;
      this.scoreB[1] = 0; this.scoreB[0] = 0;
      return;
    }

    // messageTimer is 1 while the blocking repaint runs, so that frame is drawn before
    // prepareStage. It is cleared again at the end.
    this.messageTimer = 1;
    repaint();serviceRepaints();

    prepareStage(paramInt);

    // level indexes the 18 loaded piece types.
    this.currentPiece = this.pieceTypes[this.level];

    this.screenId = 6;
    this.screenArg = 0;
    this.roundFlag = 1;
    this.moveCount = 0;

    // rowMap is copied into scoreB before it is cleared, so this order must stay.
    for (int i = 0; i < 2; ++i) {
      this.scoreB[i] = this.rowMap[i];
      this.rowMap[i] = 0;

      this.posX[i] = this.initialVx;
      this.posY[i] = this.initialVy;
      this.unitTypes[i] = 7;
    }

    this.distance = 0;
    this.currentCount = 1;
    this.finished = false;
    this.dirty = false;

    // iconIndex ends in 2..20, because remainders 0 and 1 and any negative remainder are raised to
    // 2.
    this.iconIndex = (nextRandomValue() % 21);
    if (this.iconIndex < 2) {
      this.iconIndex = 2;
    }
    this.idleTicks = 0;
    this.animTick = 0;

    if (!(levelStarted))
    {
      // aiOffset lands in 0..7 and aiLevel in 1..3, with a zero raised to 1.
      this.aiOffset = (random.nextInt() & 0x7);
      this.aiLevel = (random.nextInt() & 0x3);
      if (this.aiLevel == 0)
        this.aiLevel = 1;
       levelStarted = false;
    }

    this.messageTimer = 0;
  }

  private void restartGame()
  {
    resetRound();
    this.app.returnToMenu();
  }

  private void updateAnimState()
  {
    this.animState = 0;
    if (this.playerCount == 1)
      return;
    if ((this.activePlayer > 0) && (this.lastWinner == 0))
      this.animState = 1;
  }

  private void chooseActivePlayer()
  {
    this.animState = 0;
    this.activePlayer = 0;

    if (this.playerCount == 1)
      return;

    for (int j = 0; j < this.playerCount; ++j)
    {

      // A unit whose rowMap reached maxLevel is parked next to the ball as type 6, and the other
      // player moves.
      if (this.rowMap[j] < this.maxLevel)
        continue;
      this.unitTypes[j] = 6;
      this.posX[j] = (this.ballX + 1);
      this.posY[j] = (this.ballY + 1);
      this.activePlayer = (j ^ 0x1);
      loadAnimImage(this.activePlayer);
      updateAnimState();
      return;
    }

    loadAnimImage(this.activePlayer);

    // At the start of a round both units are type 7. Player 0 opens the first level; on later
    // levels player 1 opens when player 0 scored more.
    if ((this.unitTypes[0] == 7) && (this.unitTypes[1] == 7)) {
      if (this.level == 0)
        return;
      if (this.scoreB[0] > this.scoreB[1]) {
        this.activePlayer = 1;
        updateAnimState();
        loadAnimImage(this.activePlayer);
      }

      return;
    }

    // If exactly one unit is type 6 or 3, the other one plays.
    if (((this.unitTypes[0] == 6) || (this.unitTypes[0] == 3)) && (this.unitTypes[1] != 6) && (this.unitTypes[1] != 3))
    {
      this.activePlayer = 1;
      updateAnimState();
      loadAnimImage(this.activePlayer);

      return;
    }

    if (((this.unitTypes[1] == 6) || (this.unitTypes[1] == 3)) && (this.unitTypes[0] != 6) && (this.unitTypes[0] != 3))
    {
      this.activePlayer = 0;
      updateAnimState();
      loadAnimImage(this.activePlayer);

      return;
    }

    // computeDistance overwrites deltaX, deltaY, distance and lastDistance. When both calls run,
    // these fields describe player 1 afterwards.
    computeDistance(0);
    int i = this.angleCost;

    if (this.unitTypes[0] == 6) {
      this.activePlayer = 1;
      updateAnimState();
      loadAnimImage(this.activePlayer);

      return;
    }

    computeDistance(1);
    int k = this.angleCost;

    if (this.unitTypes[1] == 6) {
      this.activePlayer = 0;
      loadAnimImage(this.activePlayer);

      return;
    }

    // The unit with the higher angleCost plays, and a tie goes to player 0.
    if (k > i) {
      this.activePlayer = 1;
    }
    updateAnimState();
    loadAnimImage(this.activePlayer);
  }

  private void computeDistance(int paramInt)
  {
    this.deltaX = this.ballX - this.posX[paramInt];
    int k = this.deltaX;
    if (k < 0)
      k = -k;
    this.deltaY = this.ballY - this.posY[paramInt];
    int l = this.deltaY;
    if (l < 0) {
      l = -l;
    }

    // Octagonal length estimate: the longer leg plus a quarter of the shorter one, e.g. |dx|=8,
    // |dy|=4 gives 9.
    if (k > l)
      this.distance = (k + l / 4);
    else {
      this.distance = (l + k / 4);
    }

    if (this.currentCount > this.maxCount)
      this.lastDistance = this.lastDistance * 108 / 100;
    this.lastDistance = this.distance;

    // For distance 9 with currentCount 1, angleCost = 9*3 = 27, then 27*3/2 = 40, then +1 = 41.
    // Distance becomes 9*3/2 = 13. Both shrink as currentCount grows.
    this.angleCost = (this.distance * 3);
    this.distance = (this.distance * 3 / 2);
    this.distance /= this.currentCount;

    this.angleCost = (this.angleCost * 3 / 2);
    this.angleCost /= this.currentCount;

    // The +1 keeps angleCost at least 1 even when the ball and the unit coincide.
    this.angleCost += 1;
  }

  private void updateSpeedIndex()
  {
    int i = 0;

    chooseActivePlayer();
    computeDistance(this.activePlayer);

    int l = this.distance;
    int k;
    // Scans down from index 12 and stops at the first entry greater than the distance, or at 0. A
    // stop strictly between 0 and 12 is then moved one step up.
    for (k = 12; (k > 0) && (this.speedTable[k] <= l); --k);
    if ((k < 12) && (k > 0)) {
      ++k;
    }
    this.levelIndex = k;

    if ((this.levelIndex == 0) && (this.unitTypes[this.activePlayer] != 7))
      this.levelIndex += 1;
    if ((this.unitTypes[this.activePlayer] == 3) || (this.currentCount > this.maxCount))
    {
      this.levelIndex = 13;
    }

    if (this.unitTypes[this.activePlayer] == 4)
      this.levelIndex = 11;
    // speedTable must hold at least 14 entries because index 13 is used. The type 4 override runs
    // last and wins over the earlier ones.
    this.currentSpeed = this.speedTable[this.levelIndex];
  }

  private void handleAction(int paramInt)
  {

    this.actionCode = paramInt;
    this.collisionCount = paramInt;

    switch (this.actionCode)
    {
    case 0:
      this.prevX[this.activePlayer] = this.posX[this.activePlayer];
      this.prevY[this.activePlayer] = this.posY[this.activePlayer];

      this.startX[this.activePlayer] = this.posX[this.activePlayer];
      this.startY[this.activePlayer] = this.posY[this.activePlayer];

      computeAngle((short)this.deltaX, (short)this.deltaY);
      this.bonusValue = 100;
      updateSpeedLimit();
      this.bouncePower = this.bounceCount;
      this.spinOffset = 0;

      if (this.currentCount > this.maxCount) {
        this.fieldScale = this.bonusValue;
        this.cursorX = this.ballX;
        this.cursorY = this.ballY;
      }
      else
      {
        computeNextPosition();
      }

      break;
    case 1:
      ++this.bonusValue;

      if (this.currentCount > this.maxCount) {
        ++this.bonusValue;
        updateSpeedLimit();
        this.bouncePower = this.bounceCount;
      }
      else {
        if (this.bonusValue > 110) {
          if (this.levelIndex >= 1) {
            --this.levelIndex;
            // Rescales bonusValue so that currentSpeed*bonusValue stays near its old value: speed
            // 50 with a new entry of 60 gives 50*110/60 = 91.
            this.bonusValue = (this.currentSpeed * 110);
            this.currentSpeed = this.speedTable[this.levelIndex];
            this.bonusValue /= this.currentSpeed;
            updateSpeedLimit();
            this.bouncePower = this.bounceCount;
          } else {
            this.bonusValue = 110;
          }
        }

        computeNextPosition();
      }

      break;
    case 2:
      --this.bonusValue;

      if (this.currentCount > this.maxCount) {
        --this.bonusValue;
        updateSpeedLimit();
        this.bouncePower = this.bounceCount;
      }
      else {
        if ((this.bonusValue < 80) && (this.levelIndex < 12)) {
          ++this.levelIndex;
          // Same rescaling at the lower bound: speed 50 with a new entry of 40 gives 50*80/40 =
          // 100.
          this.bonusValue = (this.currentSpeed * 80);
          this.currentSpeed = this.speedTable[this.levelIndex];
          this.bonusValue /= this.currentSpeed;
          updateSpeedLimit();
          this.bouncePower = this.bounceCount;
        }

        // The floor of 4 applies after any rescaling.
        if (this.bonusValue < 4) {
          this.bonusValue = 4;
        }

        computeNextPosition();
      }

      break;
    case 3:
      if (this.currentCount > this.maxCount) {
        // In this mode the aim turns two steps per press and stops turning once spinOffset reaches
        // -spinLimit.
        this.spinOffset -= 2;
        if (this.spinOffset <= -this.spinLimit)
          break;
        rotateHeading(-2);
      }
      else
      {
        rotateHeading(-1);
      }

      computeNextPosition();

      break;
    case 4:
      if (this.currentCount > this.maxCount) {
        this.spinOffset += 2;
        if (this.spinOffset >= this.spinLimit)
          break;
        rotateHeading(2);
      }
      else
      {
        rotateHeading(1);
      }

      computeNextPosition();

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
          k = this.cursorX - this.posX[this.activePlayer];
          int l = this.cursorY - this.posY[this.activePlayer];

          computeAngle((short)k, (short)l);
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
          i1 = this.cursorX - this.posX[this.activePlayer];
          int i2 = this.cursorY - this.posY[this.activePlayer];

          computeAngle((short)i1, (short)i2);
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
          i3 = this.cursorX - this.posX[this.activePlayer];
          int i4 = this.cursorY - this.posY[this.activePlayer];

          computeAngle((short)i3, (short)i4);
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
          i5 = this.cursorX - this.posX[this.activePlayer];
          int i6 = this.cursorY - this.posY[this.activePlayer];

          computeAngle((short)i5, (short)i6);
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

    // Everything below runs only when currentCount exceeds maxCount.
    if (this.currentCount <= this.maxCount)
      return;

    int[] arrayOfInt1 = { -13, -12, -10, -6, -1, -2, -3, -10 };
    int[] arrayOfInt2 = { -6, -9, -13, -11, -8, -4, -1, -1 };

    // Pick the icon for the 18-step direction sector the aim falls in.
    this.iconKind = 0;
    // Sector 0 wraps around and covers codes 0..8 and 135..143. Sector i covers 9+18(i-1) to
    // 26+18(i-1), so code 40 falls in sector 2.
    int rangeStart = 9;
    for (int i = 1; i < 8; ++i) {
      if ((this.directionCode >= rangeStart) & (this.directionCode < rangeStart + 18)) {
        this.iconKind = i;
        break;
      }
      rangeStart += 18;
    }
    this.iconX = (arrayOfInt1[this.iconKind] + this.posX[this.activePlayer]);
    this.iconY = (arrayOfInt2[this.iconKind] + this.posY[this.activePlayer]);

    // Keeps the icon on screen, with x in 1..161 and y between 1 and screenHeight-15.
    if (this.iconX > 161)
      this.iconX = 161;
    if (this.iconX < 1) {
      this.iconX = 1;
    }
    if (this.iconY < 1) {
      this.iconY = 1;
    }
    if (this.iconY > this.screenHeight - 15) {
      this.iconY = (this.screenHeight - 15);
    }

    loadPuttanFrames();
    this.scrollX2 = 0;

    this.aimFlag = 0;
    // Close aims, with angleCost below 8, put the target just next to the ball at ball+1 on each
    // axis.
    if (this.angleCost >= 8)
      return;
    this.aimFlag = 1;
    this.targetX = (this.ballX + 1);
    this.targetY = (this.ballY + 1);
  }

  public final int checkCollision(int paramInt1, int paramInt2)
  {
    int[] arrayOfInt = { 0, 0 };

    computeVector(paramInt1, arrayOfInt, paramInt2);
    // The vector components carry 8 fractional bits; shifting right by 8 gives whole pixels.
    int i = arrayOfInt[0] >> 8;
    int j = arrayOfInt[1] >> 8;

    this.targetX = (this.posX[this.activePlayer] + i);
    this.targetY = (this.posY[this.activePlayer] + j);

    int k = sampleTileAt(this.targetX, this.targetY);
    // The end point is tested before the path, so tile 0 or 5 there returns 1 even if a sample
    // along the way would return 2.
    if ((k == 5) || (k == 0)) {
      return 1;
    }
    // Samples start at 2048 and step by 2048, stopping more than 2048 short of paramInt1, so a
    // paramInt1 of 4096 or less tests no intermediate points.
    for (int l = 0x800; l < paramInt1 - 2048; l += 2048) {
      computeVector(l, arrayOfInt, paramInt2);
      i = arrayOfInt[0] >> 8;
      j = arrayOfInt[1] >> 8;

      k = sampleTileAt(this.posX[this.activePlayer] + i, this.posY[this.activePlayer] + j);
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
  private void computeAngle(short paramShort1, short paramShort2)
  {
    int j = 0;
    int k = 0;
    int l = 0;

    int i = paramShort1;
    int i4 = paramShort2;

    if ((i == 0) && (i4 == 0)) {
      this.directionCode = 0;
      return;
    }

    if (i == 0) {
      if (i4 < 0)
        this.directionCode = 0;
      else
        this.directionCode = 72;

      return;
    }

    if (i4 == 0) {
      if (i < 0)
        this.directionCode = 108;
      else
        this.directionCode = 36;

      return;
    }

    if (i < 0) {
      i = -i;
    }
    if (i4 < 0) {
      i4 = -i4;
    }

    if (i == i4) {
      if (paramShort1 > 0) {
        if (paramShort2 < 0)
          this.directionCode = 18;
        else
          this.directionCode = 54;
      }
      else if (paramShort2 < 0)
        this.directionCode = 126;
      else
        this.directionCode = 90;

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
      if (paramShort1 > 0) {
        if (paramShort2 < 0)
          j = l;
        else
          j = 72 - l;
      }
      else if (paramShort2 < 0)
        j = 144 - l;
      else {
        j = 72 + l;
      }
    }
    else if (paramShort1 > 0) {
      if (paramShort2 < 0)
        j = 36 - l;
      else
        j = 36 + l;
    }
    else if (paramShort2 < 0)
      j = 108 + l;
    else {
      j = 108 - l;
    }

    this.directionCode = j;
  }
}
