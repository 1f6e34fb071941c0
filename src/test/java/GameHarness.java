/*
 * Drives the game from JUnit through MicroEmulator. boot writes a JAD to a temp file and starts
 * the headless emulator, and attach waits for the new GameCanvas and keeps it in the static field
 * game, which every reflection helper reads. Keys go in through the emulator's display access, and
 * await and until poll the canvas's fields every 20 ms until a condition holds. The record store
 * manager is wrapped once in a proxy so a test can make opening fail by setting storeFails. The
 * field readers need game set, so boot or restart must run before them.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs the MIDlet App inside MicroEmulator in this JVM (headless, record store in memory) and
 * talks to it the way the phone does: key codes in, the game's state out. GameCanvas is loaded
 * by the emulator's own class loader, so it is reached by reflection only.
 */
public abstract class GameHarness {
    /**
     * Key codes handed straight to keyPressed; tests pass digit keys as their character codes,
     * such as '8'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;
    /**
     * Written into the JAD as MIDlet-Version; job14 expects the about text to contain it.
     */
    static final String VERSION = "3.1.4";
    /**
     * The longest time, in milliseconds, that await and moveTo wait before failing.
     */
    static final long WAIT = 60_000;

    /**
     * The running GameCanvas, typed Object because its class comes from the emulator's class
     * loader; attach sets it to null until the new canvas is found.
     */
    static Object game;
    /**
     * The extra JAD lines of the last boot, kept so home and some tests can boot again with the
     * same locale and options.
     */
    static String props;
    /**
     * Volatile so a value set on the test thread is seen by whatever thread opens the record
     * store.
     */
    static volatile boolean storeFails;

    /** A fresh emulator (empty record store) running App, with extra JAD lines. */
    static void boot(String jadLines) {
        File jad;
        try {
            // The JAD names App as MIDlet-1 with an empty icon field, then appends the caller's
            // lines, which must each end in a newline.
            jad = File.createTempFile("golf", ".jad");
            Files.writeString(jad.toPath(), "MIDlet-Name: Golf\nMIDlet-Vendor: Golf\nMIDlet-Version: "
                    + VERSION + "\nMIDlet-1: Golf,,App\n" + jadLines);
        } catch (IOException e) {
            // Wrapped so boot needs no throws clause and can be called from tests and home alike.
            throw new UncheckedIOException(e);
        }
        jad.deleteOnExit();
        // Kept before starting so a later home can boot with the same lines.
        props = jadLines;
        // The previous canvas, passed to attach so it waits for a canvas of this run and never
        // picks up the old one.
        Object old = game;
        // --appclasspath points the emulator at the compiled game classes; attach, not this call,
        // decides when the game is up.
        Headless.main(new String[] {"--propertiesjad", jad.getPath(), "--appclasspath",
                new File("target/classes").getAbsolutePath(), "App"});
        attach(old);
    }

    /** Ends the MIDlet and starts App again in the same emulator, keeping the record store. */
    static void restart() {
        Object old = game;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // Same wait and store setup as after boot.
        attach(old);
    }

    private static void attach(Object old) {
        // Cleared first so state() reports no game meanwhile and the await below ends only on a
        // fresh find.
        game = null;
        // The class is matched by name because GameCanvas, loaded by the emulator, is not the same
        // class as any GameCanvas the test code could name.
        await("the game canvas of a new App", () -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            Displayable d = m == null ? null : Display.getDisplay(m).getCurrent();
            if (d != null && d != old && d.getClass().getName().equals("GameCanvas")) {
                game = d;
            }
            return game != null;
        });
        // Every new run starts with a working store, whatever the previous test left set.
        storeFails = false;
        failingStore();
    }

    /** Makes the phone's record store refuse to open while storeFails is set. */
    private static void failingStore() {
        Common emu = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager real = emu.getRecordStoreManager();
        // The check keeps a single wrapper however many times attach runs in the same emulator.
        if (Proxy.isProxyClass(real.getClass())) {
            return;
        }
        emu.setRecordStoreManager((RecordStoreManager) Proxy.newProxyInstance(
                RecordStoreManager.class.getClassLoader(), new Class<?>[] {RecordStoreManager.class},
                (p, m, a) -> {
                    // Only opening fails; every other call, including those on stores already
                    // open, goes through to the real manager.
                    if (storeFails && m.getName().equals("openRecordStore")) {
                        throw new RecordStoreException("test: storage broken");
                    }
                    try {
                        // m.invoke unwraps nothing itself, so the catch below rethrows the real
                        // manager's own exception rather than the reflection wrapper.
                        return m.invoke(real, a);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
    }

    /** Brings the running game (starting one if needed) to the main menu, ready for keys. */
    static void home() {
        // Boots again when there is no game, when another MIDlet is current (as after job16 ends
        // App), or when the loop has not run two ticks or frames in 3 seconds.
        if (game == null || !"App".equals(MIDletBridge.getCurrentMIDlet().getClass().getName())
                || !until(3000, ticking())) {
            // The previous run's JAD lines when there are any, otherwise an English game.
            boot(props == null || game == null ? "Force-Locale: en\n" : props);
        }
        await("the game past its start", () -> i("screenId") > 2);
        // Backs out one step at a time, at most 25 times, until the main list (currentMenu 0) is
        // up on screen 3.
        for (int n = 0; n < 25 && !(i("screenId") == 3 && i("currentMenu") == 0); n++) {
            String before = state();
            int s = i("screenId");
            // In the in-game menu, item 23 asks to quit and the left soft key answers yes, as
            // job10 shows, which ends the round instead of backing out of it.
            if (s == 8 && i("currentMenu") == 6) {
                choose(23);
                await("the question", () -> i("screenId") == 7);
                ready();
                key(SOFT_L);
                await("the answer", () -> i("screenId") != 7);
            } else {
                // Fire on screen 100 (the language screen in job01) and on the scorecard phase 5;
                // the right soft key everywhere else.
                key(s == 100 || s == 6 && i("playPhase") == 5 ? FIRE : SOFT_R);
            }
            // Waits up to 5 seconds for any field in state() to change; no failure here, the loop
            // just takes another step.
            until(5000, () -> !state().equals(before));
        }
        await("the main menu", () -> i("screenId") == 3 && i("currentMenu") == 0);
        ready();
    }

    /** Takes the item that starts a game, answering yes if the game asks to drop a saved one. */
    static void start(int item) {
        choose(item);
        // 4, 6 and 7 are the screens the tests reach from a start item: golfers, the tee, or the
        // question about a saved game.
        await("the game to start or ask", () -> i("screenId") == 4 || i("screenId") == 6
                || i("screenId") == 7);
        if (i("screenId") == 7) {
            // The loop runs a couple of frames on the question before the answer key is sent.
            ready();
            key(SOFT_L);
        }
    }

    /** Plays one stroke of whoever is to play: the phone swings itself, a human taps fire. */
    static void stroke() {
        // playPhase 1 with screenStep 3 is a turn at the ball; playPhase 5 means the hole is
        // already over, so nothing is played.
        await("a turn", () -> i("playPhase") == 1 && i("screenStep") == 3 || i("playPhase") == 5);
        if (i("playPhase") == 5) {
            return;
        }
        // The player and their stroke count before the shot, so the wait below ends only when that
        // player's count has grown.
        int p = i("activePlayer"), n = arr("holeStrokes")[p];
        key(FIRE);
        await("the aim", () -> i("phaseCounter") >= 2 || i("playPhase") != 1);
        // A human turn takes four presses: start the swing, start the power bar, set the power,
        // then set the accuracy.
        if (i("computerTurn") == 0) {
            key(FIRE);
            await("the swing", () -> i("playPhase") == 3 && i("screenStep") == 2);
            key(FIRE);
            await("the power bar", () -> i("barStage") >= 1);
            key(FIRE);
            await("the power", () -> i("barStage") >= 3 || i("screenStep") >= 5);
            // After the power is set the swing may still stand at playPhase 3, screenStep 2
            // waiting for the accuracy press; if it has already moved on, no press is sent.
            if (i("playPhase") == 3 && i("screenStep") == 2) {
                key(FIRE);
            }
        }
        await("the stroke to count", () -> arr("holeStrokes")[p] > n);
        // playPhase 4 with screenStep 4 is the landing result, left with fire; if the phase has
        // already moved past 4 there is nothing to press.
        await("the result", () -> i("playPhase") != 4 || i("screenStep") == 4);
        if (i("playPhase") == 4) {
            key(FIRE);
        }
        await("the next turn", () -> i("playPhase") == 1 && i("screenStep") == 3
                || i("playPhase") == 5);
    }

    /** Plays strokes until the hole is over and its scorecard is up. */
    static void playHole() {
        // stroke returns at once in phase 5, so the loop ends as soon as the hole is over.
        while (i("playPhase") != 5) {
            stroke();
        }
        await("the scorecard", () -> i("screenStep") >= 1);
        ready();
    }

    // ---- the phone's keys ----

    static void key(int code) {
        // A tap with no time held: the release follows at once. Use hold where the game must see
        // the key down over several frames.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    /** Holds a key down until the game shows its effect, then lets it go. */
    static void hold(int code, String what, BooleanSupplier effect) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        try {
            await(what, effect);
        } finally {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        }
    }

    /** Waits until the game loop has run a couple of frames in its current state. */
    static void ready() {
        await("the game loop to run", ticking());
    }

    static BooleanSupplier ticking() {
        // The counts are taken when ticking is called, so the supplier waits for two more of
        // either counter from that moment, not from when it is polled.
        int t = i("tickCount"), f = i("frameCount");
        return () -> i("tickCount") >= t + 2 || i("frameCount") >= f + 2;
    }

    /** The menu item under the highlight. */
    static int item() {
        // menuIndex is the position in the current list and menuFirstItems gives that list's first
        // item number, so items are numbered across all lists; with menuIndex 2 in a list starting
        // at 19, this returns 21.
        return i("menuIndex") + ((int[]) get("menuFirstItems"))[i("currentMenu")];
    }

    /** Scrolls the current list to the given item and takes it with fire. */
    static void choose(int target) {
        moveTo(target);
        key(FIRE);
    }

    /** Scrolls the current list until the given item is highlighted. */
    static void moveTo(int target) {
        // The list is remembered so the loop fails if a key leaves it instead of scrolling.
        int dir = i("currentMenu");
        int n = ((int[]) get("menuItemCounts"))[dir];
        long end = System.currentTimeMillis() + WAIT;
        ready();
        while (item() != target) {
            assertTrue("item " + target + " not in list " + dir + ", at " + item(),
                    System.currentTimeMillis() < end && i("currentMenu") == dir);
            int before = item();
            // UP when the target lies at most half the list ahead, counting with wrap, else DOWN;
            // in a list of 7 from item 0 to 5, floorMod gives 5, more than 3, so DOWN reaches it
            // in two steps by wrapping.
            key(Math.floorMod(target - before, n) <= n / 2 ? UP : DOWN);
            // Waits up to 3 seconds for the highlight to move and the scrolling to stop; if
            // neither happens, the loop checks again and presses again.
            until(3000, () -> item() != before && i("menuScrollSpeed") == 0);
        }
        ready();
    }

    // ---- waiting ----

    static void await(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + WAIT;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // The message carries state() so a timeout shows where the game stood.
                fail("timed out waiting for " + what + "; " + state());
            }
            pause(20);
        }
    }

    static String state() {
        if (game == null) {
            return "no game";
        }
        // The labels differ from the field names they show. home also compares these strings to
        // tell whether its last key changed anything.
        return "screenId=" + i("screenId") + " screenArg=" + i("screenStep") + " roundFlag="
                + i("playPhase") + " currentDir=" + i("currentMenu") + " item=" + item() + " level="
                + i("holeIndex") + " strokes=" + arr("holeStrokes")[0];
    }

    /** Waits up to ms for the condition, without failing; tells whether it holds. */
    static boolean until(long ms, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // Never fails: the caller decides what a timeout means.
                return false;
            }
            pause(20);
        }
        return true;
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Turned unchecked so await, until and the lambdas need no throws clause.
            throw new RuntimeException(e);
        }
    }

    // ---- what the phone shows and keeps ----

    /** The strings the game draws for its current screen; grey ones start with '~'. */
    static String shown() throws Exception {
        return shown(game);
    }

    /** The scorecard as drawn; it is drawn once per change, so ask for a fresh drawing. */
    static String card(Object canvas) throws Exception {
        set(canvas, "scorecardRedraw", 1);
        return shown(canvas);
    }

    static String shown(Object canvas) throws Exception {
        // paintScreen draws onto a Graphics that keeps only text, so the result is what that
        // method draws for the current state, one string per line.
        Screen g = new Screen();
        call(canvas, "paintScreen", g);
        return g.text.toString();
    }

    /** Record 1 of the game's record store, as the phone keeps it. */
    static byte[] saved() throws Exception {
        // Opened through the emulator's manager without creating it, so a store the game never
        // wrote makes this throw.
        RecordStore rs = MIDletBridge.getRecordStoreManager().openRecordStore("gamepars5", false);
        try {
            return rs.getRecord(1);
        } finally {
            // Closed in finally so each call leaves no store open.
            rs.closeRecordStore();
        }
    }

    /** Line n of one of the game's text resources (CR LF line ends). */
    static String line(String file, int n) throws Exception {
        // The limit -1 keeps trailing empty lines, so line numbers stay right to the end of the
        // file.
        return text(file).split("\r\n", -1)[n];
    }

    static String text(String file) throws Exception {
        try (InputStream in = GameHarness.class.getResourceAsStream(file)) {
            // ISO-8859-1 turns each byte into one char of the same value, so callers such as par
            // can read raw bytes with charAt.
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    static String squeeze(String s) {
        // Drops all whitespace and NUL chars, so texts wrapped or padded differently still compare
        // equal.
        return s.replaceAll("[\\s\\x00]", "");
    }

    /** A Graphics that keeps the strings drawn on it and draws nothing. */
    static final class Screen extends Graphics {
        final StringBuilder text = new StringBuilder();
        int color;
        Font font = Font.getDefaultFont();

        public void drawString(String s, int x, int y, int a) {
            // Only strings drawn in exactly 0xc0c0c0 get the '~' mark.
            text.append(color == 0xc0c0c0 ? "~" : "").append(s).append('\n');
        }
        /**
         * The mask drops the top byte, so a colour passed with alpha still matches the grey test.
         */
        public void setColor(int c) { color = c & 0xffffff; }
        public int getColor() { return color; }
        public void setFont(Font f) { font = f; }
        public Font getFont() { return font; }
        public void clipRect(int x, int y, int w, int h) { }
        public void setClip(int x, int y, int w, int h) { }
        public int getClipX() { return 0; }
        public int getClipY() { return 0; }
        /**
         * The clip is always reported as 176 by 208 wherever paint code asks.
         */
        public int getClipWidth() { return 176; }
        public int getClipHeight() { return 208; }
        public void drawArc(int x, int y, int w, int h, int s, int a) { }
        public void fillArc(int x, int y, int w, int h, int s, int a) { }
        public void drawImage(Image i, int x, int y, int a) { }
        public void drawRegion(Image i, int a, int b, int c, int d, int e, int f, int g, int h) { }
        public void drawRGB(int[] r, int o, int s, int x, int y, int w, int h, boolean p) { }
        public void drawLine(int a, int b, int c, int d) { }
        public void drawRect(int x, int y, int w, int h) { }
        public void fillRect(int x, int y, int w, int h) { }
        public void drawRoundRect(int x, int y, int w, int h, int a, int b) { }
        public void fillRoundRect(int x, int y, int w, int h, int a, int b) { }
        public void fillTriangle(int a, int b, int c, int d, int e, int f) { }
        public void copyArea(int a, int b, int c, int d, int e, int f, int g) { }
        public int getDisplayColor(int c) { return c; }
    }

    // ---- reflection on a GameCanvas ----

    static Object get(String name) {
        return get(game, name);
    }

    static int i(String name) {
        return i(game, name);
    }

    static int i(Object target, String name) {
        // Through Number, so byte, short and int fields all read as int.
        return ((Number) get(target, name)).intValue();
    }

    static int[] arr(String name) {
        return arr(game, name);
    }

    static int[] arr(Object target, String name) {
        return (int[]) get(target, name);
    }

    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        // getDeclaredField searches only the object's own class, not its superclasses, so only
        // fields GameCanvas itself declares can be read or set.
        Field f = target.getClass().getDeclaredField(name);
        // Needed for private fields.
        f.setAccessible(true);
        return f;
    }

    /**
     * Calls the GameCanvas method of that name and argument count. Method handles, not
     * Method.invoke: after some calls the latter defines a helper class in the emulator's class
     * loader, which refuses it.
     */
    static Object call(Object target, String name, Object... args) throws Exception {
        // The first declared method with that name and argument count is taken; overloads with the
        // same count are not told apart.
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                // privateLookupIn gives access to private methods, and bindTo fixes the canvas as
                // receiver, so args hold only the parameters.
                MethodHandle h = MethodHandles.privateLookupIn(target.getClass(), MethodHandles.lookup())
                        .unreflect(m).bindTo(target);
                try {
                    // invokeWithArguments unboxes as needed, so an Integer argument can fill an
                    // int parameter.
                    return h.invokeWithArguments(args);
                } catch (Exception | Error e) {
                    // Exceptions and Errors, assertion failures among them, reach the caller
                    // unchanged; only other Throwables are wrapped.
                    throw e;
                } catch (Throwable t) {
                    throw new RuntimeException(t);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
