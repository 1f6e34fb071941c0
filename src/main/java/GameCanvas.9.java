import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener
{
    private boolean[] keyHeld = new boolean[11];
    public boolean[] keyPressed = new boolean[11];
    private int commandIndexA = -1;
    private int activeIndex = -1;
    private Command backCommand;
    private Command commandBack;
    private Command commandExit;
    private Command commandRetry;
    private Command commandHelp;
    private Command commandMenu;
    private Command pauseCommand;
    private Command commandSlot4;
    private static int instanceCount = 0;
    private int blinkPhase;
    private Font font;
    public short[] speedTable;
    private boolean sessionValid;
    private int messageTimer;
    private Image backgroundImage;
    private boolean dialogDone;
    private int frameDelay;
    private int frameCount;
    private Animator menuCommandA;
    private Animator scrollDownKey;
    private Animator selectKey;
    private Animator scrollUpAlt;
    private Animator unusedKey;
    private Animator scrollDownAlt;
    public App app;
    private int screenId;
    private int screenArg;
    private int roundFlag;
    private int difficulty2;
    private int level;
    private int chapterIndex;
    private int playerCount;
    private int activePlayer;
    private int lastWinner;
    private int[] rowMap;
    private int[] scoreB;
    private int[] channelB;
    private int[] channelC;
    private int[] animIndices;
    private Image barHighlight;
    private Image backdrop;
    private int dragY;
    private int gaugeIndex;
    private boolean gaugeEnabled;
    private byte fileType;
    private Image animImage;
    private Image rightImage;
    private int barIndex;
    private Image[] iconImages;
    private int iconX;
    private int iconY;
    private int iconKind;
    private byte[] bootFlags;
    public static String[] buttonLabels;
    public static String[] helpLabels;
    public static String[] emptyStrings;
    public static String[] infoStrings;

    public static String[] humanize2 = new String[] { "en", "fr", "it", "de", "es" };

    public short difficulty;
    private boolean stopRequested;
    public int nextScreen;
    public int nextSub;
    public int nextArgA;
    public int nextArgB;
    public int exitCode;
    private int frameIndex;
    private int fontHeight;
    private int currentDir;
    private int textColor;
    public int targetMode;
    public int itemsLocked;
    public int detailMode;
    public String textBody;
    public int dialogResult;
    public int lineCount;
    public int scrollOffset2;
    public int maxScroll;
    public int scrollX;
    public int[] lineStarts;
    public int savedStateA;
    public int savedStateB;
    public int offsetX;

    private void mainLoop()
    {
        this.textColor = 4210752;
        int flag1 = 0;
        this.initFrames(this.currentDir);
        int flag2 = 0;
        this.prepareFrame();
        this.fontHeight = this.barHighlight.getHeight();
        this.itemsLocked = 0;


        if (this.bootFlags[0] == 95)
        {
            this.itemsLocked = 1;
        }
        while (flag1 == 0)
        {
            long millis = System.currentTimeMillis();
            switch (this.pollInput())
            {
                case 16:
                case 17:
                case 18:
                {
                    showHelpText(null, this.frameIndex);
                    this.initFrames(5);
                    this.pressCommand(2);
                    break;
                }
                case 3: {
                    if (this.itemsLocked > 0)
                    {
                        this.saveProgress();
                        flag1 = 1;
                        break;
                    }
                    this.pressCommand(2);
                    break;
                }
                case 7:
                {
                    if (instanceCount == 2)
                    {
                        try
                        {
                            this.storeRecords();
                        }
                        catch (Exception exception)
                        {
                        }
                    }
                    if (instanceCount == 1)
                    {
                        this.showDialog("", infoStrings[22], true, helpLabels, 0);
                    }
                    this.screenArg = 0;
                    this.screenId = 3;
                    flag1 = 1;
                    break;
                }
                case 6:
                {
                    this.showDialog("", new StringBuffer().append("\n\n").append(infoStrings[0]).toString(), true, emptyStrings, 3);
                    this.showHelpText(null, 3);
                    this.startGame();
                    this.screenArg = 0;
                    this.screenId = 3;
                    flag1 = 1;
                    break;
                }
                case 4: {
                    this.initFrames(4);
                    this.resetFrame();
                    this.pressCommand(3);
                    this.pressCommand(2);
                    break;
                }
                case 19:
                {
                    this.startGame();
                    this.resetFrame();
                    this.prepareFrame();
                    this.screenId = 6;
                    this.screenArg = this.nextScreen;
                    this.roundFlag = this.nextSub;
                    if (this.roundFlag == 3)
                    {
                        this.screenArg = 0;
                    }
                    this.pressCommand(this.nextArgA);
                    this.pressCommand(this.nextArgB);
                    flag1 = 1;
                    break;
                }
                case 5:
                case 22:
                {
                    this.initFrames(5);
                    this.resetFrame();
                    this.pressCommand(3);
                    this.pressCommand(2);
                    break;
                }
                case 0:
                {
                    this.detailMode = 0;
                    this.playerCount = 1;
                    if (this.bootFlags[0] == 95 && this.showDialog(infoStrings[20], infoStrings[21], true, buttonLabels, 0) == 0)
                    {
                        this.screenId = 3;
                        this.screenArg = 0;
                        return;
                    }
                    this.messageTimer = 1;
                    this.repaint();
                    this.serviceRepaints();
                    int[] arrn = this.animIndices;
                    this.animIndices[1] = 0;
                    arrn[0] = 0;
                    this.chapterIndex = 0;
                    this.loadChannels(0);
                    this.loadAnimImage(0);
                    this.level = -1;
                    this.nextLevel(0);
                    this.bootFlags[60] = 0;
                    this.bootFlags[78] = 0;
                    this.backdrop = null;
                    this.packGameState();
                    return;
                }
                case 1: {
                    this.detailMode = 0;
                    this.targetMode = 2;
                    this.initFrames(2);
                    this.resetFrame();
                    this.pressCommand(3);
                    this.pressCommand(2);
                    break;
                }
                case 2: {
                    this.detailMode = 1;
                    this.targetMode = 3;
                    this.initFrames(3);
                    this.resetFrame();
                    this.pressCommand(3);
                    this.pressCommand(2);
                    break;
                }
                case 9:
                {
                    this.playerCount = 1;
                    if (this.bootFlags[0] == 95 && this.showDialog(infoStrings[20], infoStrings[21], true, buttonLabels, 0) == 0)
                    {
                        this.screenId = 3;
                        this.screenArg = 0;
                        return;
                    }
                    this.screenId = 4;
                    this.screenArg = 0;
                    flag1 = 1;
                    break;
                }
                case 10:
                case 11:
                case 12:
                case 13:
                {
                    this.lastWinner = 1;
                    if (this.currentDir == 2 && this.frameIndex == 1 || this.currentDir == 3 && this.frameIndex == 0)
                    {
                        this.lastWinner = 0;
                    }
                    this.playerCount = 2;
                    if (this.bootFlags[0] == 95 && this.showDialog(infoStrings[20], infoStrings[21], true, buttonLabels, 0) == 0)
                    {
                        this.screenId = 3;
                        this.screenArg = 0;
                        return;
                    }
                    this.screenId = 4;
                    this.screenArg = 0;
                    flag1 = 1;
                    break;
                }
                case 14:
                case 21:
                {
                    this.pressCommand(2);
                    this.prepareSettingChange(0);
                    this.blinkPhase ^= 1;
                    if (this.blinkPhase == 1)
                    {
                        this.setAnimState(1);
                    }
                    this.packHeaderState();
                    break;
                }
                case 15:
                {
                    this.pressCommand(2);
                    this.prepareSettingChange(0);
                    if (++this.difficulty >= 5)
                    {
                        this.difficulty = 0;
                    }
                    this.loadSaveData(this.difficulty);
                    this.packHeaderState();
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
                    this.chapterIndex = this.frameIndex;
                    this.initFrames(8);
                    this.pressCommand(2);
                    if (this.difficulty2 == 18)
                    {
                        this.frameIndex = 0;
                        break;
                    }
                    if (this.difficulty2 == 9)
                    {
                        this.frameIndex = 1;
                        break;
                    }
                    if (this.difficulty2 != 4)
                        break;
                    this.frameIndex = 2;
                    break;
                }
                case 27:
                case 28:
                case 29:
                {
                    switch (this.frameIndex)
                    {
                        case 1:
                        {
                            this.difficulty2 = 9;
                            break;
                        }
                        case 2:
                        {
                            this.difficulty2 = 4;
                            break;
                        }
                        default:
                        {
                            this.difficulty2 = 18;
                        }
                    }
                    this.packHeaderState();
                    this.messageTimer = 1;
                    this.repaint();
                    this.serviceRepaints();
                    this.loadAnimImage(0);
                    this.level = -1;
                    this.nextLevel(0);
                    this.bootFlags[60] = 0;
                    this.bootFlags[78] = 0;
                    this.backdrop = null;
                    this.packGameState();

                    return;
                }
                case 20:
                {
                    if (this.sessionValid)
                        break;
                    this.screenId = 6;
                    this.screenArg = 0;
                    this.roundFlag = 5;
                    this.exitCode = 8;
                    return;
                }
                case 23:
                {
                    if (this.showDialog(infoStrings[23], infoStrings[24], true, buttonLabels, 0) == 1)
                    {
                        this.resetFrame();
                        this.screenId = 3;
                        this.screenArg = 0;
                        this.animImage = null;
                        Object object = null;
                        try
                        {
                            byte[] arrby = this.readResourceChunk("/art/merged1.bin", 5);
                            this.backdrop = Image.createImage(arrby, 0, arrby.length);
                        }
                        catch (IOException iOException)
                        {
                        }
                        flag1 = 1;
                    }
                    if (this.screenId == 8)
                    {
                        this.frameIndex = 0;
                        this.resetFrame();
                        this.pressCommand(2);
                    }
                    this.packGameState();
                    break;
                }
            }
            if (this.keyPressed[4])
            {
                flag1 = 1;
            }
            if (this.keyPressed[3])
            {
                if (this.currentDir == 7)
                {
                    this.screenId = 4;
                    this.screenArg = 0;
                    flag1 = 1;
                } else if (this.currentDir == 5 && this.screenId == 8)
                {
                    this.currentDir = 6;
                    this.initFrames(6);
                    this.resetFrame();
                    this.pressCommand(2);
                } else if (this.currentDir == 8)
                {
                    this.initFrames(7);
                    this.pressCommand(3);
                } else
                {
                    this.initFrames(0);
                    this.resetFrame();
                    this.pressCommand(4);
                    this.pressCommand(2);
                }
            }
            this.repaint();
            this.serviceRepaints();
            this.waitFrame((int) ((long) this.frameDelay - (System.currentTimeMillis() - millis)));
            ++this.frameCount;
        }

    }

    private int showHelpText(String string, int n)
    {
        StringBuffer stringBuffer = new StringBuffer();
        String string2 = null;
        try
        {
            char[] arrc = this.readTextResource(new StringBuffer().append("LangHelps_").append(humanize2[this.difficulty]).append(".txt").toString(), this.fileType, n);
            string2 = new String(arrc);
        } catch (IOException iOException)
        {
            string2 = "err";
        }
        stringBuffer.append(string2);
        if (n == 3)
        {
            int n2 = string2.indexOf("1.0.0");
            if (n2 >= 0)
            {
                stringBuffer.delete(n2, n2 + 5);
                stringBuffer.insert(n2, ((MIDlet) this.app).getAppProperty("MIDlet-Version"));
            }
        }
        return this.showDialog(string, stringBuffer.toString(), false, helpLabels, 0);
    }

    // The text is copied 30 chars into the buffer so inserted line breaks never overtake the read position.
    private String wrapText(String string, Font font, int n)
    {
        int n2;
        char[] arrc = new char[string.length() + 30];
        string.getChars(0, string.length(), arrc, 30);
        int n6 = 0;
        int i = 30;
        int n5 = 30;
        int n4 = 0;
        while (i < arrc.length && arrc[i] != '\u0000')
        {
            if (arrc[i] == '\n')
            {
                arrc[n6++] = arrc[i++];
                n5 = i;
                continue;
            }
            n2 = i;
            while (n2 < arrc.length && arrc[n2] == ' ')
            {
                ++n2;
            }
            if (n2 >= arrc.length || arrc[n2] == '\n')
            {
                i = n2;
                continue;
            }
            int n9 = n2;
            while (n2 < arrc.length && arrc[n2] != ' ' && arrc[n2] != '\n')
            {
                ++n2;
            }
            if (font.charsWidth(arrc, n9, n2 - n9) < n)
            {
                if (font.charsWidth(arrc, n5, n2 - n5) < n)
                {
                    while (i < n2)
                    {
                        arrc[n6++] = arrc[i++];
                    }
                    continue;
                }
                arrc[n6++] = '\n';
                while (arrc[i] == ' ')
                {
                    ++i;
                }
                n5 = i;
                continue;
            }
            // The word alone is wider than a line: break it where it no longer fits.
            while (font.charsWidth(arrc, n5, i - n5 + 1) < n)
            {
                arrc[n6++] = arrc[i++];
            }
            arrc[n6++] = '\n';
            n5 = i;
        }
        return new String(arrc, 0, n6);
    }

    private int showDialog(String textBody, String string, boolean islikehelp, String[] softkeyList, int iter)
    {
        int savedDialogId = this.screenId;
        int savedColor = this.textColor;
        int savedFrameDelay = this.frameDelay;
        this.frameDelay = 100;
        this.savedStateA = this.commandIndexA;
        this.savedStateB = this.activeIndex;
        this.frameCount = 0;
        this.resetFrame();
        this.scrollX = this.font.getHeight() * 12;
        while (this.scrollX > 172)
        {
            this.scrollX -= this.font.getHeight();
        }
        String string2 = wrapText(string, this.font, 152);
        boolean bl = false;
        if (softkeyList.length > 1)
        {
           pressCommand(0);
           pressCommand(1);
        } else if (softkeyList.length > 0)
        {
           pressCommand(3);
        }

        int lines = 0;
        int i;
        for (i = 0; i < string2.length() && string2.charAt(i) != '\u0000'; ++i)
        {
            if (string2.charAt(i) == '\n')
            {
                ++lines;
            }
        }
        boolean endsWithNewline = true;
        if (string2.charAt(i - 1) != '\n')
        {
            ++lines;
            endsWithNewline = false;
        }
        this.lineCount = lines;
        this.scrollOffset2 = 0;
        this.dialogResult = 0;
        this.maxScroll = lines * this.font.getHeight() - this.scrollX;
        if (this.maxScroll < 0)
        {
            this.maxScroll = 0;
        }
        this.lineStarts = new int[lines + 1];
        this.lineStarts[0] = 0;
        if (!endsWithNewline)
        {
            this.lineStarts[lines] = string2.length();
        }
        int j = 1;
        for (int k = 0; k < i; ++k)
        {
            if (string2.charAt(k) != '\n')
                continue;
            this.lineStarts[j++] = k;
        }
        this.textBody = string2;
        this.screenId = 7;
        while (!this.stopRequested && !bl)
        {
            long currenttime = System.currentTimeMillis();
            this.updateInput();
            if (this.selectKey.triggerCount != 0 && softkeyList.length == 1)
            {
                this.dialogResult = 0;
                break;
            }
            if (this.keyPressed[3])
            {
                this.dialogResult = 0;
                this.resetFrame();
                bl = true;
            }
            if (this.menuCommandA.active || this.scrollUpAlt.active)
            {
                this.scrollOffset2 -= this.font.getHeight();
                if (this.scrollOffset2 < 0)
                {
                    this.scrollOffset2 = 0;
                }
            }
            if (this.scrollDownKey.active || this.scrollDownAlt.active)
            {
                this.scrollOffset2 += this.font.getHeight();
                if (this.scrollOffset2 > this.maxScroll)
                {
                    this.scrollOffset2 = this.maxScroll;
                }
            }
            if (this.keyPressed[1])
            {
                this.resetFrame();
                this.dialogResult = 0;
                bl = true;
            }
            if (this.keyPressed[0] || this.checkDialogInput())
            {
                this.resetFrame();
                this.dialogResult = 1;
                bl = true;
            }
            this.repaint();
            this.serviceRepaints();
            this.waitFrame((int) ((long) this.frameDelay - (System.currentTimeMillis() - currenttime)));
            ++this.frameCount;
            if (softkeyList.length != 0 || this.frameCount < iter)
                continue;
            bl = true;
        }
        this.resetFrame();
        this.pressCommand(this.savedStateA);
        this.pressCommand(this.savedStateB);
        this.frameDelay = savedFrameDelay;
        this.screenId = savedDialogId;
        this.textColor = savedColor;
        this.dialogDone = true;
        return this.dialogResult;
    }

    private void updateGaugeLevel(int n)
    {
        if (!this.gaugeEnabled)
        {
            return;
        }
        int[] arrn = new int[]{106, 82, 58, 34, 8, 0, 0};
        int n2 = 0;
        while (n2 < 4)
        {
            if (n <= arrn[n2] && n > arrn[n2 + 1] && this.gaugeIndex != n2)
            {
                this.gaugeIndex = n2;
                this.barIndex = this.gaugeIndex;
            }
            ++n2;
        }
    }

    private void loadAnimImage(int n)
    {
        int n2 = this.animIndices[n];
        this.animImage = null;
        System.gc();
        try
        {
            if (n2 == 0)
            {
                this.animImage = Image.createImage("/art/ganim1.png");
            }
            if (n2 == 1)
            {
                this.animImage = Image.createImage("/art/ganim2.png");
            }
            if (n2 == 2)
            {
                this.animImage = Image.createImage("/art/ganim3.png");
            }
            if (n2 == 3)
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

    private void drawCounter(Graphics graphics, int n, int n2, int n3, int n4)
    {

        int[] arrn = new int[10];
        int n5 = 0;
        int[] arrn2 = new int[]{2, 6, 8, 6, 14, 6, 20, 6, 26, 6, 32, 6, 38, 5, 44, 7, 52, 6, 58, 6, 64, 9, 74, 6, 80, 6, 86, 6, 92, 4, 96, 8, 104, 3, 108, 4, 114, 3, 118, 10, 128, 6};
        if (n4 < 0 || n4 >= 202)
        {
            return;
        }
        if (n < 1000)
        {
            int n6 = n / 100;
            if (n6 > 0)
            {
                arrn[n5++] = n6;
            }
            if (n >= 10 || n5 != 0)
            {
                n6 = (n %= 100) / 10;
                if (n6 == 0 && n5 > 0 || n6 > 0)
                {
                    arrn[n5++] = n6;
                }
                n %= 10;
            }
            arrn[n5++] = n;
        }
        switch (n2)
        {
            case 1: {
                arrn[n5++] = 10;
                arrn[n5++] = 11;
                arrn[n5++] = 12;
                break;
            }
            case 2: {
                arrn[n5++] = 13;
                arrn[n5++] = 14;
                break;
            }
            case 3: {
                arrn[n5++] = 3;
                arrn[n5++] = 15;
                break;
            }
            case 4: {
                arrn[n5++] = 16;
                break;
            }
            case 5: {
                arrn[n5++] = 11;
                arrn[n5++] = 15;
                break;
            }
            case 6: {
                arrn[n5++] = 17;
                arrn[n5++] = 15;
                break;
            }
            case 7: {
                arrn[n5++] = 18;
                arrn[n5++] = 15;
                break;
            }
            case 8: {
                arrn[n5++] = 19;
                break;
            }
            case 9: {
                arrn[n5++] = 20;
                break;
            }
            case 10: {
                arrn[n5++] = 13;
            }
        }
        graphics.setClip(n3, n4, 1, 10);
        graphics.drawImage(this.rightImage, n3, n4, 20);
        ++n3;
        if (n5 != 0)
        {
            for (int n7 = 0; n7 < n5; ++n7)
            {
                int n8 = arrn[n7];
                int n9 = n8 << 1;
                int n10 = arrn2[n9];
                int n11 = arrn2[++n9];
                graphics.setClip(n3, n4, n11, 10);
                graphics.drawImage(this.rightImage, n3 - n10, n4, 20);
                n3 += n11;
            }
            graphics.setClip(0, 0, 176, 208);
        }

    }

    private void drawIcon(Graphics graphics)
    {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics((Graphics) graphics);

          if (this.iconKind < 4) {
              graphics.drawImage(this.iconImages[this.iconKind], this.iconX, this.iconY, 20);
          } else if (this.iconKind == 4) {
              directGraphics.drawImage(this.iconImages[0], this.iconX, this.iconY, 20, 8192);
          } else if (this.iconKind == 5) {
              directGraphics.drawImage(this.iconImages[3], this.iconX, this.iconY, 20, 16384);
          } else if (this.iconKind == 6) {
              directGraphics.drawImage(this.iconImages[2], this.iconX, this.iconY, 20, 16384);
          } else if (this.iconKind == 7) {
              directGraphics.drawImage(this.iconImages[1], this.iconX, this.iconY, 20, 16384);
          }

    }

    private void loadPuttanFrames()
    {

        Image image = null;
        int n = this.animIndices[this.activePlayer];
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.setLength(0);
        stringBuffer.append("/art/puttan");
        stringBuffer.append(String.valueOf(n + 1));
        stringBuffer.append(".png");
        try {
            image = Image.createImage(stringBuffer.toString());
        } catch (IOException iOException) {
        }
        for (int i = 0; i < 4; ++i) {
            Graphics graphics = this.iconImages[i].getGraphics();
            graphics.setColor(0, 255, 0);
            graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
            graphics.drawImage(image, 0, -(14 * i), 20);
        }
    }
}
