/*
 * Plays each feature of the game end to end through GameHarness: every test steers with key codes,
 * waits on the canvas's fields, then checks fields, drawn text, text resources and record-store
 * bytes. The shared static game and props carry state from one test to the next, so most tests
 * call home() first to get back to the main list. job02 leaves a German game booted, job15 leaves
 * props with a MoreGames_Impl line, and job16 ends the MIDlet, which home() then notices and boots
 * again. Expected texts are read from the same resource files the game uses, so no string is
 * written out here.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/**
 * One test per thing the player does, played on the running MIDlet with the phone's keys. The tests
 * share one running game to save start-up time; each begins from the main menu (home()).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest extends GameHarness {

    static String[] strings(String name) {
        // A String[] field of the game, read by reflection.
        return (String[]) get(name);
    }

    static int par(int course, int hole) throws Exception {
        // The char at index hole is the raw byte, since text decodes ISO-8859-1, and its low four
        // bits are the par: a byte 0x23 gives 3.
        return text("/art/eholes" + course + ".bin").charAt(hole) & 15;
    }

    static String score(int n) {
        // The to-par form the game shows: 0 gives E, 2 gives +2, -1 gives -1.
        return n == 0 ? "E" : n > 0 ? "+" + n : "" + n;
    }

    /** From the main menu: game mode, players, golfers as offered, course and holes items. */
    static void newRound(int mode, int players, int course, int holes) {
        choose(mode);
        // Each mode item opens the list right after the main list's, so mode 1 leads to list 2, as
        // job05 shows.
        await("the players list", () -> i("currentMenu") == mode + 1);
        start(players);
        await("the golfer screen", () -> i("screenId") == 4 && i("screenStep") == 2);
        // One fire per pick, each time waiting for screenStep to change, until the screen leaves
        // 4, so it serves however many picks the round has.
        while (i("screenId") == 4) {
            int pick = i("screenStep");
            key(FIRE);
            await("the next pick", () -> i("screenId") != 4 || i("screenStep") != pick);
        }
        await("the course list", () -> i("screenId") == 5);
        choose(course);
        await("the holes list", () -> i("currentMenu") == 8);
        choose(holes);
        // The round is ready once the first player stands at the ball.
        await("the first tee", () -> i("screenId") == 6 && i("playPhase") == 1 && i("screenStep") == 3);
    }

    /** Screen ids (and splash stages) seen until the condition holds. */
    static List<String> screensUntil(String what, BooleanSupplier done) {
        List<String> seen = new ArrayList<>();
        await(what, () -> {
            int s = i("screenId");
            // Screen 1 is recorded with its step, as in 1.0, so the two splash stages count apart;
            // a value is added only when it differs from the last one, so a screen seen over many
            // polls appears once.
            String now = s == 1 ? "1." + i("screenStep") : "" + s;
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(now)) {
                seen.add(now);
            }
            return done.getAsBoolean();
        });
        return seen;
    }

    @Test
    public void job01Start() throws Exception {
        // With this locale line the game is expected to stop at the language screen, 100, rather
        // than go to the menu.
        boot("Force-Locale: menu\n");
        List<String> seen = screensUntil("the language screen", () -> i("screenId") == 100);
        // These are removed before comparing, so only the order of the remaining screens is
        // checked, whether or not a 20 ms poll caught them.
        seen.removeAll(List.of("0", "1.2"));
        assertEquals("two splash stages, loading, language", List.of("1.0", "1.1", "2", "100"), seen);
        // loadProgress is expected to end at 90.
        assertEquals("the loading bar ran to its end", 90, i("loadProgress"));
        ready();
    }

    @Test
    public void job02LanguageChoice() throws Exception {
        // Carries on from job01's language screen; boots again when run alone or when the game has
        // moved on.
        if (game == null || i("screenId") != 100) {
            boot("Force-Locale: menu\n");
            await("the language screen", () -> i("screenId") == 100);
        }
        // The offered names are the first five lines of lang_str.txt, in order.
        for (int k = 0; k < 5; k++) {
            assertEquals(line("/lang_str.txt", k), strings("languageNames")[k]);
        }
        int[] keys = {DOWN, UP, UP, DOWN, DOWN};
        int[] marks = {1, 0, 4, 0, 1};
        // From highlight 0: DOWN gives 1, UP 0, UP wraps to 4, DOWN wraps back to 0, DOWN gives 1,
        // which the left soft key then takes.
        for (int k = 0; k < keys.length; k++) {
            key(keys[k]);
            int mark = marks[k];
            await("the highlight on " + mark, () -> i("menuIndex") == mark);
        }
        key(SOFT_L);
        await("the menu", () -> i("screenId") == 3);
        assertEquals(1, i("languageIndex"));
        assertEquals(line("/fr_str.txt", 42), strings("menuLabels")[0]);
        // Byte 142 of record 1 holds the language index, as job12 checks too.
        assertEquals("language saved", 1, saved()[142]);

        try {
            // restart keeps the record store, so the saved language skips the language screen and
            // the French texts are drawn.
            restart();
            assertFalse(screensUntil("the menu", () -> i("screenId") == 3).contains("100"));
            assertEquals(1, i("languageIndex"));
            assertNotNull("the saved language's texts", strings("menuLabels"));
            ready();
            assertTrue(shown().contains(line("/fr_str.txt", 42)));
        } finally {
            boot("Force-Locale: de\n"); // a healthy game for the next tests, whatever happened
        }
        // The fresh store has no language saved, so the locale line decides: de gives index 3 and
        // de_str.txt's labels, again without the language screen.
        assertFalse(screensUntil("the menu", () -> i("screenId") == 3).contains("100"));
        assertEquals(3, i("languageIndex"));
        assertEquals(line("/de_str.txt", 42), strings("menuLabels")[0]);
    }

    @Test
    public void job03MainMenu() throws Exception {
        home();
        assertEquals(0, item());
        assertEquals("left soft key: select", 2, i("leftCommandIndex"));
        assertEquals("right soft key: exit", 4, i("rightCommandIndex"));
        assertTrue(shown().contains(strings("menuLabels")[0]));
        int last = ((int[]) get("menuItemCounts"))[0] - 1;
        int[] keys = {UP, '8', DOWN, '2'}; // up moves to the next item, down to the one before
        // Traced from item 0: UP gives 1, '8' goes back to 0, DOWN wraps to the last item and '2'
        // wraps forward to 0 again.
        int[] items = {1, 0, last, 0};
        for (int k = 0; k < keys.length; k++) {
            key(keys[k]);
            int want = items[k];
            await("item " + want, () -> item() == want && i("menuScrollSpeed") == 0);
        }
        // Item 4 opens list 4, and the right soft key leads back to the main list.
        choose(4);
        await("the options list", () -> i("currentMenu") == 4);
        key(SOFT_R);
        await("back to the main list", () -> i("currentMenu") == 0);
        moveTo(5);
        // The left soft key takes the highlighted item just as fire does.
        key(SOFT_L);
        await("the help list", () -> i("currentMenu") == 5);
        key(SOFT_R);
        await("back to the main list", () -> i("currentMenu") == 0);
        // The loop runs in the main list before the key, so the right soft key here asks to quit
        // rather than acting on the help list.
        ready();
        key(SOFT_R);
        await("the quit question", () -> i("screenId") == 7);
        // Squeezed on both sides, so the question matches infoStrings[19] whatever its line
        // breaks.
        assertEquals(squeeze(strings("infoStrings")[19]), squeeze((String) get("dialogText")));
        // The right soft key answers no and keeps the menu.
        key(SOFT_R);
        await("the menu again", () -> i("screenId") == 3);
    }

    @Test
    public void job04QuickGame() throws Exception {
        home();
        // Item 0 starts a one-player game on course 0 at hole 0, with no golfer or course picks.
        start(0);
        await("the first tee", () -> i("screenId") == 6 && i("playPhase") == 1 && i("screenStep") == 3);
        assertEquals(1, i("playerCount"));
        assertEquals(0, i("matchPlayMode"));
        assertEquals(0, i("courseIndex"));
        assertEquals(0, i("holeIndex"));
        assertEquals(par(0, 0), i("holePar"));
        assertEquals(i("holeTeeX"), arr("ballPosX")[0]);
        assertEquals(i("holeTeeY"), arr("ballPosY")[0]);
        // The ball starts on the tee: its position is the hole's tee and its lie is 7.
        assertEquals("lie: tee", 7, arr("ballLie")[0]);
        String[] info = strings("infoStrings");
        // The head line is built from infoStrings 9 and 8 with the hole number and the par,
        // spacing included.
        assertTrue(shown().contains(info[9] + " 1  " + info[8] + " " + par(0, 0)));
        home();
    }

    @Test
    public void job05StrokePlay() throws Exception {
        home();
        choose(1);
        await("the players list", () -> i("currentMenu") == 2);
        // Item 10 in list 2 gives two players with the phone as the second.
        start(10);
        await("the golfer screen", () -> i("screenId") == 4 && i("screenStep") == 2);
        assertEquals(2, i("playerCount"));
        assertEquals("player 2 is the phone", 0, i("secondPlayerHuman"));
        byte[] stats = (byte[]) get("golferStats");
        int[] picks = {1, 0, 1};
        int[] keys = {RIGHT, LEFT, RIGHT};
        // RIGHT, LEFT, RIGHT move player 1's golfer to 1, 0 and back to 1.
        for (int k = 0; k < 3; k++) {
            key(keys[k]);
            int want = picks[k];
            await("golfer " + want, () -> arr("selectedGolfers")[0] == want);
        }
        assertTrue(shown().contains(strings("golferStrings")[1]));
        // Bytes 4 and 7 of golferStats are the values golfer 1 brings, read into player 1's power
        // and nerve.
        assertEquals(stats[4], arr("powerStat")[0]);
        assertEquals(stats[7], arr("nerveStat")[0]);
        key(FIRE);
        await("the second player's pick", () -> i("screenStep") == 3 && i("activePlayer") == 1);
        // Each RIGHT moves player 2's golfer, and none of the three stops on golfer 1, the one
        // player 1 took.
        for (int k = 0; k < 3; k++) {
            int before = arr("selectedGolfers")[1];
            assertNotEquals(1, before);
            key(RIGHT);
            await("another golfer", () -> arr("selectedGolfers")[1] != before);
        }
        assertNotEquals(1, arr("selectedGolfers")[1]);
        key(FIRE);
        await("the course list", () -> i("screenId") == 5);
        // Course item 25 and holes item 29 give course 1 and a round of four holes.
        choose(25);
        await("the holes list", () -> i("currentMenu") == 8);
        choose(29);
        await("the first tee", () -> i("screenId") == 6 && i("playPhase") == 1);
        assertEquals(1, i("courseIndex"));
        assertEquals(4, i("holeCount"));
        assertEquals(0, i("holeIndex"));
        assertEquals(par(1, 0), i("holePar"));
        home();
    }

    @Test
    public void job06MatchPlay() throws Exception {
        home();
        // Match play (mode item 2) for two players (item 12) on course item 24 with holes item 29.
        newRound(2, 12, 24, 29);
        assertEquals(1, i("matchPlayMode"));
        assertEquals(2, i("playerCount"));
        playHole();
        int[] won = arr("holesWon"), strokes = arr("holeStrokes"), lie = arr("ballLie");
        String card = card(game);
        // With no hole won on either side it is halved: both holed out, lie 6, in as many strokes,
        // and the card shows E.
        if (won[0] + won[1] == 0) {
            assertTrue("halved: both holed in as many strokes",
                    lie[0] == 6 && lie[1] == 6 && strokes[0] == strokes[1]);
            assertTrue(card, card.contains("\nE\n"));
        } else {
            // w is the side that won; it holed out, and its rival took more strokes or did not
            // hole out; the card shows +1.
            int w = won[0] == 1 ? 0 : 1;
            assertEquals(1, won[w] - won[1 - w]);
            assertEquals("the winner holed out", 6, lie[w]);
            assertTrue("in fewer strokes", strokes[w] < strokes[1 - w] || lie[1 - w] != 6);
            assertTrue(card, card.contains("\n+1\n"));
        }
        // Fire leaves the scorecard for hole 2.
        key(FIRE);
        await("hole 2", () -> i("holeIndex") == 1 && i("playPhase") == 1);
        home();
    }

    @Test
    public void job07PlayingAHole() throws Exception {
        home();
        start(0);
        await("the first tee", () -> i("screenId") == 6 && i("playPhase") == 1 && i("screenStep") == 3);
        int teeX = arr("ballPosX")[0], teeY = arr("ballPosY")[0];
        // probeTileAt gives the tile under a point; at the tee it is 7, the same value as the tee
        // lie.
        assertEquals("the tee marker under the ball", 7, call(game, "probeTileAt", teeX, teeY, 0));
        assertTrue("wind strength", i("windStrength") >= 2 && i("windStrength") <= 20);
        key(FIRE);
        await("aiming", () -> i("phaseCounter") >= 2);
        int dir = i("shotHeading");
        hold(LEFT, "a turn left", () -> i("shotHeading") != dir);
        // LEFT lowers shotHeading; floorMod over 144 keeps the check right across the wrap, so a
        // turn from 2 to 140 counts as 6, under the 12 allowed.
        assertTrue(Math.floorMod(dir - i("shotHeading"), 144) < 12);
        int power = i("powerPercent");
        hold(UP, "a longer shot", () -> i("powerPercent") > power);
        int club = i("clubIndex");
        // '3' moves to the next club index, whose distance comes from clubDistances; '1' moves
        // back one.
        key('3');
        await("a shorter club", () -> i("clubIndex") == club + 1);
        assertEquals(((short[]) get("clubDistances"))[club + 1], i("clubDistance"));
        key('1');
        await("the club back", () -> i("clubIndex") == club);
        key(SOFT_L);
        await("the map view", () -> i("playPhase") == 2);
        int view = i("viewTop");
        // Holding UP in the map view lowers viewTop.
        hold(UP, "the view scrolled up the hole", () -> i("viewTop") < view);
        key(SOFT_R);
        await("aiming again", () -> i("playPhase") == 1 && i("screenStep") == 3);
        // After the map view the aim may have to be started again with fire.
        if (i("phaseCounter") < 2) {
            key(FIRE);
            await("aiming", () -> i("phaseCounter") >= 2);
        }
        key(FIRE);
        await("the swing", () -> i("playPhase") == 3 && i("screenStep") == 2);
        // At the start of the swing the power mark stands on impactX.
        assertEquals(i("impactX"), i("powerMarkX"));
        key(FIRE);
        await("the power bar to fall", () -> i("powerMarkX") <= 60);
        key(FIRE);
        await("the power set", () -> i("barStage") >= 3);
        int set = i("powerMarkX");
        // The last press waits until the accuracy mark is at least 20 past the set power mark.
        await("the accuracy bar to rise", () -> i("accuracyMarkX") >= set + 20);
        key(FIRE);
        await("the ball to land", () -> i("playPhase") == 4 && i("screenStep") == 4);
        int x = arr("ballPosX")[0], y = arr("ballPosY")[0], lie = arr("ballLie")[0];
        // penaltyType 0 means a plain shot: one stroke, the ball moved over 20 in x plus y, its
        // lie is the tile under it, and the lie's name is drawn. Any penalty makes it two strokes.
        if (i("penaltyType") == 0) {
            assertEquals(1, arr("holeStrokes")[0]);
            assertTrue("the ball flew", Math.abs(x - teeX) + Math.abs(y - teeY) > 20);
            assertEquals(lie, call(game, "probeTileAt", x, y, 0));
            assertTrue(shown().contains(strings("lieNames")[lie]));
        } else {
            assertEquals("penalty stroke", 2, arr("holeStrokes")[0]);
        }
        home();
    }

    @Test
    public void job08Scorecard() throws Exception {
        home();
        newRound(1, 10, 24, 29);
        playHole();
        int[] card = arr("scorecardCells"), strokes = arr("holeStrokes");
        int par = par(0, 0);
        // Each row is four cells: hole number, par, strokes and strokes minus par. Player 1's
        // first row starts at 0, player 2's at 72.
        assertArrayEquals(new int[] {1, par, strokes[0], strokes[0] - par},
                Arrays.copyOfRange(card, 0, 4));
        assertArrayEquals(new int[] {1, par, strokes[1], strokes[1] - par},
                Arrays.copyOfRange(card, 72, 76));
        assertTrue(card(game).contains("\n" + score(strokes[0] - par) + "\n"));
        // On the card the soft keys show commands 7 and 10; after switching to player 2 the right
        // one shows 9.
        assertEquals(7, i("leftCommandIndex"));
        assertEquals(10, i("rightCommandIndex"));
        key(RIGHT);
        await("the columns scrolled", () -> i("scorecardColumn") == 1);
        key(LEFT);
        await("the columns back", () -> i("scorecardColumn") == 0);
        key(SOFT_R);
        await("player 2's card", () -> i("scorecardPlayer") == 1 && i("rightCommandIndex") == 9);
        assertTrue(card(game).contains("\n" + score(strokes[1] - par) + "\n"));
        key(SOFT_R);
        await("player 1's card", () -> i("scorecardPlayer") == 0);
        // Fire leaves the card for hole 2.
        key(FIRE);
        await("hole 2", () -> i("holeIndex") == 1 && i("playPhase") == 1);
        home();
    }

    @Test
    public void job09EndOfRound() throws Exception {
        home();
        newRound(1, 9, 24, 29);
        int par = 0, total = 0;
        // Four holes are played, summing par and strokes; fire after each card moves on, and after
        // the last it leads to the totals.
        for (int hole = 0; hole < 4; hole++) {
            int h = hole;
            await("hole " + (h + 1), () -> i("screenId") == 6 && i("holeIndex") == h && i("playPhase") == 1);
            playHole();
            par += par(0, hole);
            total += arr("holeStrokes")[0];
            key(FIRE);
        }
        await("the totals", () -> i("playPhase") == 5 && i("screenStep") == 2);
        ready();
        String[] info = strings("infoStrings");
        // lines holds the totals page: a title, the score to par, then par and strokes; with par
        // 14 and 17 strokes the second line is +3.
        String[] lines = strings("lines");
        assertEquals(info[4], lines[0]);
        assertEquals(score(total - par), lines[1]);
        assertEquals(info[8] + ":  " + par, lines[2]);
        assertEquals(info[6] + ":  " + total, lines[3]);
        key(FIRE);
        await("the main menu", () -> i("screenId") == 3 && i("currentMenu") == 0);
        // Byte 0 of record 1 is 51 once the round is over, against 95 while a game is saved
        // (job11).
        assertEquals("no game left to continue", 51, saved()[0]);
    }

    @Test
    public void job10InGameMenu() throws Exception {
        home();
        start(0);
        await("the first tee", () -> i("screenId") == 6 && i("playPhase") == 1 && i("screenStep") == 3);
        key(SOFT_R);
        await("the in-game menu", () -> i("screenId") == 8 && i("currentMenu") == 6);
        // The in-game menu opens on item 19, which goes back to the hole.
        assertEquals(19, item());
        choose(19);
        await("the hole again", () -> i("screenId") == 6 && i("playPhase") == 1);
        // The key is sent only once the right soft key is back to command 5, so it opens the menu
        // again.
        await("the in-game menu key", () -> i("rightCommandIndex") == 5);
        key(SOFT_R);
        await("the in-game menu", () -> i("screenId") == 8 && i("currentMenu") == 6);
        choose(20);
        // Item 20 shows the scorecard, phase 5; fire returns to the menu.
        await("the scorecard", () -> i("screenId") == 6 && i("playPhase") == 5);
        ready();
        key(FIRE);
        await("the in-game menu", () -> i("screenId") == 8);
        int sound = i("soundOn");
        choose(21);
        await("sound switched", () -> i("soundOn") != sound);
        String[] info = strings("infoStrings");
        // The label carries infoStrings[1] when sound is on and infoStrings[2] when off, as job12
        // checks from the options list.
        assertTrue(shown().contains(strings("menuLabels")[21] + info[sound == 1 ? 2 : 1]));
        choose(21);
        await("sound switched back", () -> i("soundOn") == sound);
        choose(22);
        await("the help list", () -> i("currentMenu") == 5);
        key(SOFT_R);
        await("the in-game menu", () -> i("currentMenu") == 6);
        choose(23);
        await("the quit question", () -> i("screenId") == 7);
        assertEquals(squeeze(info[24]), squeeze((String) get("dialogText")));
        // The right soft key answers no and keeps the in-game menu; the left one, below, answers
        // yes.
        key(SOFT_R);
        await("the in-game menu", () -> i("screenId") == 8);
        choose(23);
        await("the quit question", () -> i("screenId") == 7);
        key(SOFT_L);
        await("the main menu", () -> i("screenId") == 3 && i("currentMenu") == 0);
    }

    @Test
    public void job11Continue() throws Exception {
        home();
        // With a game already saved, a fresh boot (empty store) makes Continue greyed again.
        if (i("hasSavedGame") != 0) {
            boot(props);
            home();
        }
        String label = strings("menuLabels")[3];
        moveTo(3);
        assertTrue("greyed", shown().contains("~" + label));
        // Fire on the greyed item must do nothing: after two rounds of frames the main list is
        // still up.
        key(FIRE);
        ready();
        ready();
        assertTrue(i("screenId") == 3 && i("currentMenu") == 0);
        start(0);
        stroke();
        int x = arr("ballPosX")[0], y = arr("ballPosY")[0];
        key(SOFT_R);
        await("the in-game menu", () -> i("screenId") == 8 && i("currentMenu") == 6);
        choose(23);
        await("the quit question", () -> i("screenId") == 7);
        key(SOFT_L);
        await("the main menu", () -> i("screenId") == 3 && i("currentMenu") == 0);
        // Quitting mid-round saves the game: byte 0 becomes 95.
        assertEquals("a saved game", 95, saved()[0]);

        // restart keeps the store, so Continue is drawn white and resumes hole 1 with one stroke
        // and the ball where it lay.
        restart();
        home();
        moveTo(3);
        assertTrue("white", shown().contains("\n" + label + "\n"));
        key(FIRE);
        await("the saved hole", () -> i("screenId") == 6 && i("playPhase") == 1 && i("screenStep") == 3);
        assertEquals(0, i("holeIndex"));
        assertEquals(0, i("courseIndex"));
        assertEquals(1, arr("holeStrokes")[0]);
        assertEquals(x, arr("ballPosX")[0]);
        assertEquals(y, arr("ballPosY")[0]);
        home();
    }

    @Test
    public void job12Options() throws Exception {
        home();
        choose(4);
        await("the options list", () -> i("currentMenu") == 4);
        int sound = i("soundOn"), lang = i("languageIndex");
        String[] info = strings("infoStrings");
        String label = strings("menuLabels")[14];
        moveTo(14);
        // The sound item's label ends with infoStrings[1] when on, infoStrings[2] when off.
        assertTrue(shown().contains(label + info[sound == 1 ? 1 : 2]));
        key(FIRE);
        await("sound switched", () -> i("soundOn") != sound);
        assertTrue(shown().contains(label + info[sound == 1 ? 2 : 1]));
        // Byte 140 of record 1 holds the sound setting.
        assertEquals(1 - sound, saved()[140]);
        // The language item steps through the five languages and wraps: from 4 the next is 0.
        int next = (lang + 1) % 5;
        String code = strings("languageCodes")[next];
        choose(15);
        await("the next language", () -> i("languageIndex") == next);
        assertEquals(line("/" + code + "_str.txt", 81), strings("menuLabels")[15]);
        assertEquals(next, saved()[142]);

        // After restart both settings come back from the store: sound, language and the main
        // labels.
        restart();
        home();
        assertEquals(1 - sound, i("soundOn"));
        assertEquals(next, i("languageIndex"));
        assertEquals(line("/" + code + "_str.txt", 42), strings("menuLabels")[0]);
    }

    @Test
    public void job13Help() throws Exception {
        home();
        choose(5);
        await("the help list", () -> i("currentMenu") == 5);
        String code = strings("languageCodes")[i("languageIndex")];
        // Pages are split on '~'; page k's text is at index 2k+1, and literal backslash-n pairs
        // are dropped before comparing.
        String[] file = text("/LangHelps_" + code + ".txt").split("~");
        boolean scrolled = false;
        for (int k = 0; k < 3; k++) {
            choose(16 + k);
            await("the help page", () -> i("screenId") == 7);
            assertEquals(squeeze(file[2 * k + 1].replace("\\n", " ")), squeeze((String) get("dialogText")));
            // Scrolling is tried once, on the first page longer than the screen (maxScroll above
            // 0).
            if (!scrolled && i("maxScroll") > 0) {
                hold(DOWN, "the page scrolled", () -> i("textScrollY") > 0);
                hold(UP, "the page back at its top", () -> i("textScrollY") == 0);
                scrolled = true;
            }
            key(SOFT_R);
            await("the help list", () -> i("screenId") == 3 && i("currentMenu") == 5);
        }
        assertTrue("a help page longer than the screen", scrolled);
    }

    @Test
    public void job14About() throws Exception {
        home();
        choose(6);
        String wait = strings("infoStrings")[0];
        // Item 6 first shows the wait text, infoStrings[0], then the about text with the JAD's
        // version.
        await("the wait message", () -> i("screenId") == 7 && ((String) get("dialogText")).contains(wait));
        await("the about text", () -> ((String) get("dialogText")).contains(VERSION));
        // The about text must not show 1.0.0 in place of the JAD's version.
        assertFalse(((String) get("dialogText")).contains("1.0.0"));
        key(SOFT_R);
        await("the main menu", () -> i("screenId") == 3 && i("currentMenu") == 0);
    }

    @Test
    public void job15MoreGames() throws Exception {
        // Boots an English game when no props exist or they hold a MoreGames_Impl line, so the
        // count starts without that line.
        if (props == null || props.contains("MoreGames_Impl")) {
            boot("Force-Locale: en\n");
        }
        home();
        assertEquals("items 0..6", 7, ((int[]) get("menuItemCounts"))[0]);
        // The extra JAD line adds an eighth main item, 7, whose page is infoStrings[22].
        boot(props + "MoreGames_Impl: static\n");
        home();
        assertEquals("items 0..7", 8, ((int[]) get("menuItemCounts"))[0]);
        choose(7);
        await("the information page", () -> i("screenId") == 7);
        assertEquals(squeeze(strings("infoStrings")[22]), squeeze((String) get("dialogText")));
        key(SOFT_R);
        await("the main menu", () -> i("screenId") == 3);
    }

    @Test
    public void job16Quit() throws Exception {
        home();
        key(SOFT_R);
        await("the quit question", () -> i("screenId") == 7);
        // The right soft key answers no and keeps the game.
        key(SOFT_R);
        await("the main menu", () -> i("screenId") == 3);
        ready();
        key(SOFT_R);
        await("the quit question", () -> i("screenId") == 7);
        // The left soft key answers yes, after which App is no longer the current MIDlet.
        key(SOFT_L);
        await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() == null
                || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("App"));
    }

    @Test
    public void job17PhoneEvents() throws Exception {
        home();
        start(0);
        await("the first tee", () -> i("screenId") == 6 && i("playPhase") == 1 && i("screenStep") == 3);
        // Three fires lead from the tee to a running power bar.
        key(FIRE);
        await("aiming", () -> i("phaseCounter") >= 2);
        key(FIRE);
        await("the swing", () -> i("playPhase") == 3 && i("screenStep") == 2);
        key(FIRE);
        await("the power bar", () -> i("barStage") == 1);
        // the phone pauses the MIDlet, then starts it again
        MIDletBridge.getMIDletAccess().pauseApp();
        int t = i("tickCount");
        await("paused frames", () -> i("tickCount") >= t + 3);
        int bar = i("powerMarkX");
        await("more paused frames", () -> i("tickCount") >= t + 10);
        assertEquals("the bar stands still", bar, i("powerMarkX"));
        assertTrue(bar > 0);
        MIDletBridge.getMIDletAccess().startApp();
        await("the bar to move again", () -> i("powerMarkX") != bar);

        // a call hides the game, then the game is shown again
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Showing another screen over the game brings up the in-game menu, screen 8.
        display.setCurrent(new Form("call"));
        await("the in-game menu", () -> i("screenId") == 8);
        display.setCurrent((Displayable) game);
        ready();
        // the record store breaks while a setting is saved
        int sound = i("soundOn");
        // The sound byte as stored before the failing save.
        byte stored = saved()[140];
        storeFails = true;
        // Item 21 switches the sound and saves, and the save fails while storeFails is set.
        choose(21);
        await("the alert", () -> display.getCurrent() instanceof Alert);
        Alert alert = (Alert) display.getCurrent();
        assertEquals("Save Error", alert.getTitle());
        assertEquals("Error", alert.getString());
        // The failure shows an Alert titled Save Error and sets saveFailed.
        assertTrue((Boolean) get("saveFailed"));
        storeFails = false;
        display.setCurrent((Displayable) game);
        await("sound switched", () -> i("soundOn") != sound);
        ready();
        // The sound switches in the game, but the stored byte keeps its old value.
        assertEquals("nothing saved after the failure", stored, saved()[140]);
        assertSame(game, display.getCurrent());
    }
}
