/*
 * Checks the rules of play on copies of the running game's canvas made through reflection.
 * canvas() builds a second instance of the live game's class around the same app, shares its
 * loaded images and loads the string tables, and hole() then starts a chosen hole on that copy.
 * Each test sets fields, calls game methods by name and reads fields back. No thread drives a
 * copy, so a frame runs only at an explicit updateFrame call.
 */
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/**
 * The rules that play rests on, checked on a second GameCanvas of the running MIDlet: no loop
 * thread drives it, so its methods and frames run only when a test calls them.
 */
public class GameRulesTest extends GameHarness {

    @BeforeClass
    public static void running() {
        // Boots with English forced only when no game runs or App is not the current MIDlet;
        // otherwise the running game is reused.
        if (game == null || !"App".equals(MIDletBridge.getCurrentMIDlet().getClass().getName())) {
            boot("Force-Locale: en\n");
        }
        // canvas() copies the live game's images, so the tests must wait until screenId reaches 3,
        // by when the pictures are expected to be loaded.
        await("the game's pictures loaded", () -> i("screenId") >= 3);
    }

    /** A canvas of the running App in the state the loading screen leaves, on course 0. */
    static Object canvas() throws Exception {
        Object app = get(game, "app");
        Object g;
        try {
            // A private lookup reaches the constructor that takes exactly the app's class; invoke
            // declares Throwable, hence the unchecked rethrow.
            g = MethodHandles.privateLookupIn(game.getClass(), MethodHandles.lookup())
                    .unreflectConstructor(game.getClass().getDeclaredConstructor(app.getClass()))
                    .invoke(app);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
        // Instance Image fields are shared by reference, so the copy draws the live pictures
        // without loading them; arrays such as rowImages are skipped here.
        for (Field f : game.getClass().getDeclaredFields()) {
            if (f.getType() == Image.class && !Modifier.isStatic(f.getModifiers())) {
                set(g, f.getName(), get(game, f.getName()));
            }
        }
        set(g, "obstacleImages", get(game, "obstacleImages"));
        Image[] rows = new Image[53];
        for (int k = 0; k < rows.length; k++) {
            rows[k] = Image.createImage(176, 4);
        }
        set(g, "rowImages", rows);
        Image[] icons = (Image[]) get(g, "putterImages");
        for (int k = 0; k < 4; k++) {
            icons[k] = Image.createImage(14, 14);
        }
        call(g, "loadLanguageStrings");
        call(g, "selectStringTables", (short) 0);
        return g;
    }

    /** Starts hole (holeIndex + 1) the way the game does. */
    static Object hole(int course, int holeIndex) throws Exception {
        Object g = canvas();
        set(g, "courseIndex", course);
        set(g, "holeIndex", holeIndex - 1);
        call(g, "nextHole", 0);
        return g;
    }

    static int heading(Object g, int dx, int dy) throws Exception {
        call(g, "computeHeading", (short) dx, (short) dy);
        return i(g, "shotHeading");
    }

    static void fire(Object g) throws Exception {
        call(g, "handleKey", 0, 8, true);
    }

    @Test
    public void headingsAndVectors() throws Exception {
        Object g = canvas();
        // 0 points up the screen, 36 right, 72 down, 108 left: axes, diagonals, one per octant
        int[][] cases = {{0, 0, 0}, {0, -5, 0}, {5, 0, 36}, {0, 5, 72}, {-5, 0, 108},
            {5, -5, 18}, {5, 5, 54}, {-5, 5, 90}, {-5, -5, 126},
            {3, -10, 6}, {10, -3, 30}, {10, 3, 42}, {3, 10, 66},
            {-3, 10, 78}, {-10, 3, 102}, {-10, -3, 114}, {-3, -10, 138}};
        // A step is 2.5 degrees, 144 to a turn, so the 45-degree diagonal (5, -5) is 18; a zero
        // offset gives 0.
        for (int[] c : cases) {
            assertEquals(Arrays.toString(c), c[2], heading(g, c[0], c[1]));
        }
        int[] v = new int[2];
        // y grows downward: length 1000 at heading 18 gives (707, -707), which is 1000 times sin
        // and cos of 45 degrees, truncated.
        int[][] vectors = {{0, 0, -1000}, {18, 707, -707}, {36, 1000, 0}, {72, 0, 1000}, {108, -1000, 0}};
        for (int[] c : vectors) {
            call(g, "computeVector", 1000, v, c[0]);
            assertArrayEquals("heading " + c[0], new int[] {c[1], c[2]}, v);
        }
        // Each heading must come back within one step: floorMod(back - h + 1, 144) is 0 to 2 for h
        // - 1 to h + 1, and it wraps so that 143 neighbours 0.
        for (int h = 0; h < 144; h++) {
            call(g, "computeVector", 20000, v, h);
            int back = heading(g, v[0], v[1]);
            assertTrue("heading " + h + " came back as " + back, Math.floorMod(back - h + 1, 144) <= 2);
        }
        set(g, "shotHeading", 140);
        // Rotation wraps modulo 144: 140 + 10 = 150 gives 6, and 3 - 5 = -2 gives 142.
        call(g, "rotateHeading", 10);
        assertEquals(6, i(g, "shotHeading"));
        set(g, "shotHeading", 3);
        call(g, "rotateHeading", -5);
        assertEquals(142, i(g, "shotHeading"));
    }

    @Test
    public void courseMap() throws Exception {
        Object g = hole(0, 0);
        int teeX = i(g, "holeTeeX"), teeY = i(g, "holeTeeY");
        assertEquals(teeX, arr(g, "ballPosX")[0]);
        for (int dx : new int[] {-4, 0, 4}) {
            // 7 is also the lie that outOfBoundsPenalty expects back on the tee, and 3 is the lie
            // that shots gives a ball on the green.
            assertEquals("tee marker", 7, call(g, "probeTileAt", teeX + dx, teeY, 0));
        }
        int holeX = i(g, "cupX"), holeY = i(g, "cupY");
        for (int[] d : new int[][] {{0, 0}, {-4, 0}, {4, 0}, {0, -4}, {0, 4}}) {
            assertEquals("green around the hole", 3, call(g, "probeTileAt", holeX + d[0], holeY + d[1], 0));
        }
        assertEquals("beside the map", 0, call(g, "probeTileAt", 150, teeY, 0));
        set(g, "viewTop", teeY - 208);
        assertEquals("the tee, just below the view", 0, call(g, "probeTileAt", teeX, teeY, 0));
    }

    @Test
    public void resourceReaders() throws Exception {
        Object g = canvas();
        for (int k = 0; k < 16; k++) {
            // Chunk k must be one whole PNG: the signature comes first, and the IEND type sits 8
            // bytes before the end, where the CRC follows; ISO-8859-1 maps each byte to one char.
            byte[] png = (byte[]) call(g, "readResourceChunk", "/art/merged1.bin", k);
            assertEquals("chunk " + k + " is a PNG", "\u0089PNG", new String(png, 0, 4, "ISO-8859-1"));
            assertEquals("chunk " + k + " is whole", "IEND", new String(png, png.length - 8, 4, "ISO-8859-1"));
        }
        try {
            call(g, "readResourceChunk", "/art/none.bin", 0);
            fail("a missing file must throw");
        } catch (IOException expected) {
        }
        // Entry 3 holds a literal backslash-n, which readTextResource(..., 0, 1) must return as CR
        // LF, with a NUL char appended.
        String entry = text("/LangHelps_en.txt").split("~")[3];
        assertTrue(entry.contains("\\n"));
        char[] read = (char[]) call(g, "readTextResource", "/LangHelps_en.txt", 0, 1);
        assertEquals(entry.replace("\\n", "\r\n") + "\0", new String(read));

        call(g, "loadLanguageStrings");
        String[] en = text("/en_str.txt").split("\r\n");
        assertArrayEquals(en, Arrays.copyOf(((String[][]) get(g, "allStrings"))[0], en.length));
        assertArrayEquals(Arrays.copyOf(text("/lang_str.txt").split("\r\n"), 5),
                (String[]) get(g, "languageNames"));
    }

    @Test
    public void saveRecord() throws Exception {
        Object a = hole(1, 2);
        arr(a, "holeStrokes")[0] = 3;
        ((byte[]) get(a, "saveData"))[0] = 95;
        call(a, "setViewScale", 0, 8);
        int greenOffsetX = i(a, "greenOffsetX");
        assertTrue("the putting view lies left of the map origin", greenOffsetX < 0);
        call(a, "saveGame");
        byte[] rec = saved();
        // The record keeps greenOffsetX + 5000 as two base-64 digits: -200 gives 4800, stored as
        // 75 and 0; signed bytes need the high digit under 128.
        assertEquals((greenOffsetX + 5000) / 64, rec[27]);
        assertEquals((greenOffsetX + 5000) % 64, rec[28]);
        Object b = canvas();
        call(b, "restoreGameState");
        for (String f : new String[] {"courseIndex", "holeIndex", "viewScale", "greenOffsetX", "greenOffsetY",
                "greenCenterX", "posYB", "cupX", "cupY"}) {
            assertEquals(f, i(a, f), i(b, f));
        }
        assertArrayEquals(arr(a, "ballPosX"), arr(b, "ballPosX"));
        assertArrayEquals(arr(a, "ballPosY"), arr(b, "ballPosY"));
        assertArrayEquals(arr(a, "holeStrokes"), arr(b, "holeStrokes"));

        Object c = canvas();
        Object speed = get(c, "vibrationOn");
        set(c, "soundOn", 7);
        set(c, "holeCount", 5);
        set(c, "languageIndex", (short) 5);
        set(c, "vibrationOn", 3);
        call(c, "saveSettings");
        Object d = canvas();
        call(d, "loadSettings");
        set(c, "vibrationOn", speed);
        // All the settings saved were out of range; loaded, they read 0, 18 and -1, yet byte 142
        // of d's saveData keeps the raw language value 5.
        assertEquals(0, i(d, "soundOn"));
        assertEquals(18, i(d, "holeCount"));
        assertEquals(-1, i(d, "languageIndex"));
        byte[] header = (byte[]) get(d, "saveData");
        assertArrayEquals(new byte[] {0, 18, 5, 0}, Arrays.copyOfRange(header, 140, 144));
    }

    @Test
    public void scorecard() throws Exception {
        Object g = hole(0, 1);
        byte[] par = (byte[]) get(g, "holePars"), flags = (byte[]) get(g, "saveData");
        flags[60] = par[0];
        flags[61] = (byte) (par[1] + 2);
        flags[78] = (byte) (par[0] + 1);
        call(g, "buildScorecard");
        int[] card = arr(g, "scorecardCells");
        // Each hole takes four cells: number, par, strokes and strokes over par. Player two's rows
        // start at cell 72, fed from saveData 78, and unset hole 3 shows 0 and 500.
        assertArrayEquals(new int[] {1, par[0], par[0], 0, 2, par[1], par[1] + 2, 2, 3, par[2], 0, 500},
                Arrays.copyOf(card, 12));
        assertArrayEquals(new int[] {1, par[0], par[0] + 1, 1}, Arrays.copyOfRange(card, 72, 76));
        // Hole 3 has no score, so its par stays out of both totals.
        assertEquals(par[0] + par[1], i(g, "firstParTotal"));
        assertEquals(par[0] + par[1] + 2, i(g, "firstStrokeTotal"));
        set(g, "screenId", 6);
        set(g, "playPhase", 5);
        set(g, "courseReady", true);
        set(g, "screenStep", 1);
        set(g, "scorecardColumn", 0);
        // Screen 6, phase 5, step 1 and column 0 show the card, with level par as E and two over
        // as +2.
        String shown = card(g);
        assertTrue(shown, shown.contains("\nE\n") && shown.contains("\n+2\n"));
    }

    /** One frame of a hole's result, with both players' strokes and lies. */
    static void result(Object g, int strokes0, int strokes1, int lie0, int lie1) throws Exception {
        set(g, "playPhase", 4);
        set(g, "screenStep", 4);
        set(g, "phaseCounter", 200);
        set(g, "holeStrokes", new int[] {strokes0, strokes1});
        set(g, "ballLie", new int[] {lie0, lie1});
        call(g, "updateFrame");
    }

    @Test
    public void matchPlay() throws Exception {
        Object g = hole(0, 0);
        set(g, "screenId", 6);
        set(g, "matchPlayMode", 1);
        set(g, "playerCount", 2);
        set(g, "holeCount", 4);
        result(g, 4, 5, 6, 6);
        assertArrayEquals("fewer strokes win", new int[] {1, 0}, arr(g, "holesWon"));
        assertEquals(5, i(g, "playPhase"));
        result(g, 4, 4, 6, 6);
        assertArrayEquals("halved", new int[] {1, 0}, arr(g, "holesWon"));
        assertEquals(5, i(g, "playPhase"));
        // Strokes are level, but only player one's lie is 6, the holed state used above, so player
        // two cannot improve and player one wins.
        result(g, 3, 3, 6, 2);
        assertArrayEquals("holed first, the other no better", new int[] {2, 0}, arr(g, "holesWon"));

        set(g, "holeIndex", 1);
        set(g, "screenStep", 1);
        // From hole 2 of 4, one fire press and one frame move on: a lead of 2 with two holes left
        // can still be caught, so play goes on.
        fire(g);
        call(g, "updateFrame");
        assertEquals("a lead of 2 with 2 holes left plays on", 2, i(g, "holeIndex"));
        assertEquals(1, i(g, "playPhase"));
        set(g, "playPhase", 5);
        set(g, "screenStep", 1);
        // With one hole left, the lead of 2 is safe, so the match ends at step 2 and holeIndex
        // resets to 0.
        fire(g);
        call(g, "updateFrame");
        assertEquals("a lead of 2 with 1 hole left ends the match", 2, i(g, "screenStep"));
        assertEquals(0, i(g, "holeIndex"));
        set(g, "courseReady", true);
        assertTrue(shown(g).contains("\n+2\n"));
    }

    @Test
    public void shots() throws Exception {
        Object g = hole(0, 0);
        int x = arr(g, "ballPosX")[0], y = arr(g, "ballPosY")[0];
        set(g, "landingX", x + 20);
        set(g, "landingY", y - 20);
        call(g, "startFlight");
        // The test reads stepX in 1/256 units, so 20 << 8 is the whole run; a smaller step with
        // several steps left spreads the flight over frames.
        assertTrue("a diagonal flight goes in steps", i(g, "stepsLeft") > 1 && i(g, "stepX") < 20 << 8);

        arr(g, "ballPosX")[0] = i(g, "cupX") + 1;
        arr(g, "ballPosY")[0] = i(g, "cupY");
        arr(g, "ballLie")[0] = 3;
        call(g, "prepareShot");
        set(g, "computerTurn", 1);
        call(g, "handleAimAction", 0);
        // The phone, putting from one unit beside the cup, must aim autoPowerX one fullPowerSpan
        // back from impactX.
        assertEquals("the phone's putt beside the hole", i(g, "impactX") - i(g, "fullPowerSpan"), i(g, "autoPowerX"));
    }

    @Test
    public void outOfBoundsPenalty() throws Exception {
        Object g = hole(0, 0);
        int teeX = arr(g, "ballPosX")[0], teeY = arr(g, "ballPosY")[0];
        set(g, "screenId", 6);
        set(g, "playPhase", 4);
        set(g, "screenStep", 0);
        set(g, "shotStartX", teeX);
        set(g, "shotStartY", teeY);
        set(g, "landingX", 150);
        set(g, "landingY", teeY);
        set(g, "stepsLeft", 0);
        // The 50-frame cap ends a stuck phase; fire is pressed whenever step 4 waits for it.
        for (int f = 0; f < 50 && i(g, "playPhase") == 4; f++) {
            if (i(g, "screenStep") == 4) {
                fire(g);
            }
            call(g, "updateFrame");
        }
        // The ball returns to shotStartX and shotStartY, here the tee, for the retaken shot.
        assertEquals("the stroke and one penalty stroke", 2, arr(g, "holeStrokes")[0]);
        assertEquals(teeX, arr(g, "ballPosX")[0]);
        assertEquals(teeY, arr(g, "ballPosY")[0]);
        assertEquals("lying on the tee again", 7, arr(g, "ballLie")[0]);
        assertEquals(1, i(g, "playPhase"));
    }
}
