/*
 * Drives the running MIDlet through each user-facing job, the way a player would: key presses,
 * pointer taps, list picks and commands. Each test launches through Phone, either on empty record
 * stores or on stores it seeds first. It then checks the displayed screen, Board fields and the
 * strings saved in "~hydra", "_pos" and the "~WxH" Top 10 stores. Some results arrive after a
 * delay, so Phone.shows and Phone.waitGame poll and several tests sleep before asserting.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One short test a job of ../shared/jobs.md, through the running MIDlet. */
public class GameJobsTest {

	/**
	 * Runs before every test and deletes all record stores, so no settings, position or Top 10
	 * table carries over between tests; only the first call builds the emulator.
	 */
	@Before
	public void newPhone() throws Exception {
		Phone.wipe();
	}

	/**
	 * Joins label and text as "label|text" so one assertEquals checks both; the cast means the
	 * entry at index must be a StringItem.
	 */
	static String item(Form form, int index) {
		StringItem item = (StringItem) form.get(index);
		return item.getLabel() + "|" + item.getText();
	}

	@Test
	public void firstStartAsksTheLanguageAndPlaysInIt() throws Exception {
		// With no stores at all, the first screen must be the language list rather than a game.
		start app = Phone.launch();
		assertSame(app.list_ln, Phone.shows(app, app.list_ln));
		assertEquals("English", app.list_ln.getString(1));
		Phone.pick(app, app.list_ln, 1);
		Phone.waitGame(app.hra);
		assertEquals("New Game", app.texty[5]);
		// The picked list index is saved as the first "~hydra" string, so picking entry 1 stores
		// "1".
		assertEquals("1", RecordStorage.loadStrings("~hydra").elementAt(0));
		assertSame(app.hra, Phone.shows(app, app.hra));
	}

	@Test
	public void newGameLightsTheCentreOfAFullBoard() throws Exception {
		// Phone.play seeds English and 12x12 before launching, then waits until a grid exists.
		start app = Phone.play();
		Board hra = app.hra;
		assertEquals(12, hra.grid.length);
		assertEquals(12, hra.grid[0].length);
		boolean allLit = true;
		for (int x = 0; x < 12; x++)
			for (int y = 0; y < 12; y++) {
				// Every tile type lies in 0..14, the five turn groups checked in GameRulesTest.
				assertTrue(hra.grid[x][y] >= 0 && hra.grid[x][y] <= 14);
				allLit &= hra.powered[x][y];
			}
		// The centre cell 6,6 is lit on a new board, yet the whole board is not, so the puzzle
		// does not start solved.
		assertTrue(hra.powered[6][6]);
		assertFalse(allLit);
		// The saved position is 5 header strings (columns, rows, time, cursor x, cursor y) plus
		// one string per line of 12 tiles: 5 + 12 = 17.
		assertEquals(17, RecordStorage.loadStrings("_pos").size());
	}

	@Test
	public void arrowsWrapAndRepeatFireAndTapsTurn() throws Exception {
		Board hra = Phone.play().hra;
		Phone.press(hra, hra.getKeyCode(Canvas.LEFT));
		Phone.press(hra, hra.getKeyCode(Canvas.UP));
		// The cursor starts at 0,0, so LEFT and UP wrap to the last column and row, 11 on a
		// 12-wide board.
		assertEquals(11, hra.lx);
		assertEquals(11, hra.ly);
		int right = hra.getKeyCode(Canvas.RIGHT);
		// Holding RIGHT for 600 ms must move the cursor more than a single press would, and the
		// 1..7 bound leaves room for timing jitter.
		hra.keyPressed(right);
		Thread.sleep(600);
		hra.keyReleased(right);
		int held = hra.lx;
		assertTrue("repeats while held", held >= 1 && held <= 7);
		// After the key is released the cursor must stay put, so repeating stops on keyReleased.
		Thread.sleep(300);
		assertEquals(held, hra.lx);

		// The +1 puts the tap inside cell 6,6; a tap on a cell away from the cursor only moves the
		// cursor there.
		hra.pointerPressed(6 * hra.cellWidth + 1, 6 * hra.cellHeight + 1);
		assertEquals(6, hra.lx);
		assertEquals(6, hra.ly);
		hra.grid[6][6] = 5;
		// A tap on the cell already under the cursor turns it: in the 5..8 group, 5 wraps to 8,
		// and FIRE then turns 8 to 7 the same way.
		hra.pointerPressed(6 * hra.cellWidth + 1, 6 * hra.cellHeight + 1);
		assertEquals(8, hra.grid[6][6]);
		Phone.press(hra, hra.getKeyCode(Canvas.FIRE));
		assertEquals(7, hra.grid[6][6]);
		boolean[][] lit = hra.powered;
		hra.resetPower();
		assertTrue(Arrays.deepEquals(lit, hra.powered));
	}

	/**
	 * Packs each tile number into one char whose value is that number, the form in which "_pos"
	 * keeps a line of tiles; row(7, 3, 6) gives chars 7, 3, 6.
	 */
	static String row(int... tiles) {
		char[] row = new char[tiles.length];
		for (int n = 0; n < tiles.length; n++) row[n] = (char) tiles[n];
		return new String(row);
	}

	@Test
	public void lastTurnWinsAndAskesTheNameForTheTop10() throws Exception {
		// Seeds "~hydra" so no language question comes up, and seeds a 3x3 position that the
		// launch resumes directly in play.
		RecordStorage.saveStrings("~hydra", Phone.strings("1", "12", "12"));
		// 3x3, a minute played, the cursor on the one tile that is still turned wrong
		RecordStorage.saveStrings("_pos", Phone.strings("3", "3", "60500", "2", "2",
				row(7, 3, 6), row(10, 10, 10), row(14, 14, 11)));
		start app = Phone.launch();
		Board hra = app.hra;
		assertEquals(Board.STATE_GAME, hra.state);
		// FIRE turns the last wrong tile at 2,2, which completes the board and brings up the
		// result form.
		Phone.press(hra, hra.getKeyCode(Canvas.FIRE));
		assertSame(app.resultForm, Phone.shows(app, app.resultForm));
		assertEquals("Size|3x3", item(app.resultForm, 1));
		// The stored 60500 ms shows as playing time 00:01:00 followed by the fraction; only that
		// prefix is checked.
		assertTrue(item(app.resultForm, 2), item(app.resultForm, 2).startsWith("Playing Time |00:01:00."));

		// The Top 10 for 3x3 is empty, so this time qualifies and back leads to the name form.
		app.commandAction(app.back, app.resultForm);
		assertSame(app.nameForm, Phone.shows(app, app.nameForm));
		app.meno.setString("Al");
		app.commandAction(app.OK, app.nameForm);
		// The name "Al" stores nothing in "~3x3"; the form stays open, and the next OK with "Eva"
		// does store an entry.
		assertEquals(0, RecordStorage.loadStrings("~3x3").size());
		app.meno.setString("Eva");
		app.commandAction(app.OK, app.nameForm);
		// The table holds time, name pairs, and the stored time is at least the 60500 ms the
		// position started with.
		Vector top = RecordStorage.loadStrings("~3x3");
		assertEquals("Eva", top.elementAt(1));
		assertTrue(Long.parseLong((String) top.elementAt(0)) >= 60500);
		// After the name is entered a new game starts, still 3 wide.
		Phone.waitGame(hra);
		assertEquals(3, hra.grid.length);
	}

	@Test
	public void menuPausesTheClockAndContinues() throws Exception {
		Board hra = Phone.play().hra;
		Phone.press(hra, Canvas.KEY_NUM0);
		assertEquals(Board.STATE_PAUSED, hra.state);
		assertEquals(Arrays.asList("Continue", "New Game", "Change Size", "Settings", "Minimize", "Top 10", "About", "Exit"),
				Arrays.asList(hra.options));
		// ts is read as the play time at the pause, before 400 ms are slept in the menu.
		long played = hra.ts;
		Thread.sleep(400);
		// The menu wraps: UP from Continue at 0 goes to Exit at 7, and DOWN comes back to 0.
		Phone.press(hra, hra.getKeyCode(Canvas.UP));
		assertEquals(7, hra.menuIndex);
		Phone.press(hra, hra.getKeyCode(Canvas.DOWN));
		assertEquals(0, hra.menuIndex);
		Phone.press(hra, Canvas.KEY_NUM0);
		assertEquals(Board.STATE_GAME, hra.state);
		// If the pause had been counted, the elapsed time would be at least played + 400, beyond
		// the 300 ms margin, so continuing must shift startTime.
		assertTrue(System.currentTimeMillis() - hra.startTime < played + 300);

		Phone.press(hra, Canvas.KEY_NUM0);
		int rowHeight = hra.g.getFont().getHeight();
		// Menu rows are laid out upward from 5 pixels above the bottom edge, so row 0 starts at
		// height - 5 - rowHeight × 8 entries.
		int firstRow = hra.getHeight() - 5 - rowHeight * hra.options.length;
		hra.pointerPressed(5, firstRow + rowHeight + 1);
		assertEquals(1, hra.menuIndex);
		// The tap on row 1 only moved the selection; the two taps on row 0 select Continue and
		// then run it, so the board returns to play.
		hra.pointerPressed(5, firstRow + 1);
		hra.pointerPressed(5, firstRow + 1);
		Thread.sleep(300);
		assertEquals("the board stays in play", Board.STATE_GAME, hra.state);
	}

	@Test
	public void changeSizeStoresItOrCancels() throws Exception {
		start app = Phone.play();
		Board hra = app.hra;
		// Entry 2 is Change Size; RIGHT and UP step columns to 13 and rows to 11, and key 0
		// cancels back to 12x12.
		Phone.choose(hra, 2);
		assertEquals(Board.STATE_SIZE, hra.state);
		Phone.press(hra, hra.getKeyCode(Canvas.RIGHT));
		Phone.press(hra, hra.getKeyCode(Canvas.UP));
		assertEquals(13, app.columns);
		assertEquals(11, app.rows);
		Phone.press(hra, Canvas.KEY_NUM0);
		assertEquals(Board.STATE_GAME, hra.state);
		assertEquals(12, app.columns);
		assertEquals(12, app.rows);

		Phone.choose(hra, 2);
		// Sixty RIGHT presses stop at the cap of screen width / 5 columns, and twelve UP presses
		// stop rows at 3 instead of 0.
		for (int n = 0; n < 60; n++) Phone.press(hra, hra.getKeyCode(Canvas.RIGHT));
		for (int n = 0; n < 12; n++) Phone.press(hra, hra.getKeyCode(Canvas.UP));
		assertEquals(hra.getWidth() / 5, app.columns);
		assertEquals(3, app.rows);
		// FIRE accepts the size, rebuilds the grid and saves columns and rows as "~hydra" strings
		// 2 and 3.
		Phone.press(hra, hra.getKeyCode(Canvas.FIRE));
		assertEquals(Board.STATE_GAME, hra.state);
		assertEquals(hra.getWidth() / 5, hra.grid.length);
		assertEquals(3, hra.grid[0].length);
		assertEquals(Phone.strings("1", "" + app.columns, "3"), new Vector(RecordStorage.loadStrings("~hydra").subList(0, 3)));
	}

	@Test
	public void colorsRecolourTheBoardAndAreStored() throws Exception {
		start app = Phone.play();
		Board hra = app.hra;
		// Settings (entry 3), then the first list entry, opens the preset colour list.
		Phone.choose(hra, 3);
		Phone.pick(app, app.menu_list, 0);
		assertSame(app.list_fg, Phone.shows(app, app.list_fg));
		Phone.pick(app, app.list_fg, 2);
		assertEquals(0xffffcc, hra.colors[0]);
		int[] pixel = new int[1];
		// Reads the centre pixel of tile image 0; it must be colors[4] with opaque alpha, which
		// proves the images were redrawn with the new colours.
		hra.tiles[0].getRGB(pixel, 0, 1, hra.cellWidth / 2, hra.cellHeight / 2, 1, 1);
		assertEquals(0xFF000000 | hra.colors[4], pixel[0]);
		// Colours are stored from "~hydra" index 3 on, so colors[4] sits at index 7.
		assertEquals("" + 0xafe68e, RecordStorage.loadStrings("~hydra").elementAt(7));
		assertEquals(Board.STATE_GAME, hra.state);

		Phone.choose(hra, 3);
		Phone.pick(app, app.menu_list, 0);
		Phone.pick(app, app.list_fg, 3);
		Vector stored = RecordStorage.loadStrings("~hydra");
		// Whatever preset 3 holds, each colour must be 24-bit and stored at index r + 3.
		for (int r = 0; r < 6; r++) {
			assertTrue(hra.colors[r] >= 0 && hra.colors[r] < 0x1000000);
			assertEquals("" + hra.colors[r], stored.elementAt(r + 3));
		}
	}

	@Test
	public void userColorsNeedSixHexFields() throws Exception {
		start app = Phone.play();
		Board hra = app.hra;
		Phone.choose(hra, 3);
		Phone.pick(app, app.menu_list, 1);
		assertSame(app.list_nastavenia, Phone.shows(app, app.list_nastavenia));
		// The fields show each colour as six hex digits, so the default 0x393900 appears as
		// "393900".
		assertEquals("393900", app.colorFields[0].getString());
		for (int r = 0; r < 6; r++) app.colorFields[r].setString("00ff00");
		// The non-hex "g" rejects the whole form: it stays shown and "~hydra" keeps only the 3
		// seeded strings.
		app.colorFields[3].setString("00fg00");
		app.commandAction(app.OK, app.list_nastavenia);
		assertSame(app.list_nastavenia, Phone.shows(app, app.list_nastavenia));
		assertEquals(3, RecordStorage.loadStrings("~hydra").size());

		app.colorFields[3].setString("0000AA");
		app.commandAction(app.OK, app.list_nastavenia);
		assertSame(hra, Phone.shows(app, hra));
		assertEquals(0x00ff00, hra.colors[0]);
		assertEquals(0xaa, hra.colors[3]);
		// colors[3] is stored at index 3 + 3 = 6.
		assertEquals("" + 0xaa, RecordStorage.loadStrings("~hydra").elementAt(6));
		assertEquals(Board.STATE_GAME, hra.state);
	}

	@Test
	public void languageSwitchesTheTextsAndKeepsTheGame() throws Exception {
		start app = Phone.play();
		Board old = app.hra;
		Phone.press(old, old.getKeyCode(Canvas.RIGHT));
		// The grid is copied because the language switch may put a new Board into app.hra.
		int[][] grid = Phone.copy(old.grid);
		Phone.choose(old, 3);
		Phone.pick(app, app.menu_list, 2);
		// The language list's entry 0 switches the texts and menu options, keeps the grid and
		// cursor, and stores "0".
		Phone.pick(app, app.list_ln, 0);
		assertEquals("Nová hra", app.texty[5]);
		assertEquals("Pokračovať", app.hra.options[0]);
		assertTrue(Arrays.deepEquals(grid, app.hra.grid));
		assertEquals(1, app.hra.lx);
		assertSame(app.hra, Phone.shows(app, app.hra));
		Thread.sleep(300);
		assertEquals("the board stays in play", Board.STATE_GAME, app.hra.state);
		assertEquals("0", RecordStorage.loadStrings("~hydra").elementAt(0));
	}

	@Test
	public void deleteSettingsBringsTheDefaultsBack() throws Exception {
		// Seeds a 5x4 size and colours 1..6 so the delete can be seen restoring the defaults.
		start app = Phone.play("1", "5", "4", "1", "2", "3", "4", "5", "6");
		Board hra = app.hra;
		assertEquals(5, hra.grid.length);
		Phone.choose(hra, 3);
		Phone.pick(app, app.menu_list, 3);
		Phone.waitGame(hra);
		int[] defaults = {0x393900, 0xFFFF00, 0x000000, 0x0000ff, 0xFFFFFF, 0x393900};
		assertArrayEquals(defaults, hra.colors);
		assertEquals(12, hra.grid.length);
		assertEquals(12, hra.grid[0].length);

		// Deleting "_pos" makes the relaunch build a new game from the stored settings; it comes
		// up in English with 12x12 and default colours, without the language question.
		RecordStorage.deleteStore("_pos");
		start again = Phone.launch();
		Phone.waitGame(again.hra);
		assertEquals("New Game", again.texty[5]);
		assertEquals(12, again.columns);
		assertEquals(12, again.rows);
		assertArrayEquals(defaults, again.hra.colors);
	}

	@Test
	public void top10ShowsTheSizeAndAllTables() throws Exception {
		assertEquals("no record stores yet", 0, RecordStorage.listStores().length);
		// Top 10 tables are "~WxH" stores of time in ms followed by name; Phone.play then opens
		// the 12x12 board.
		RecordStorage.saveStrings("~12x12", Phone.strings("9000", "Ann", "12000", "Bob"));
		RecordStorage.saveStrings("~5x5", Phone.strings("3000", "Cid"));
		start app = Phone.play();
		Phone.choose(app.hra, 5);
		assertSame(app.scores_form, Phone.shows(app, app.scores_form));
		assertEquals("12x12|", item(app.scores_form, 0));
		assertEquals("1. Ann| 9.000 s.", item(app.scores_form, 2));
		assertEquals("2. Bob| 12.000 s.", item(app.scores_form, 3));
		// The average of 9000 and 12000 ms is 10500, shown as 10.500 s.
		assertEquals("Average| 10.500 s.", item(app.scores_form, 4));

		// all_score lists one entry per table; their order is not fixed, so the test locates the
		// 5x5 entry itself.
		app.commandAction(app.all_score, app.scores_form);
		assertSame(app.l_ls, Phone.shows(app, app.l_ls));
		assertEquals(2, app.l_ls.size());
		int small = app.l_ls.getString(0).equals("5x5") ? 0 : 1;
		assertEquals("12x12", app.l_ls.getString(1 - small));
		Phone.pick(app, app.l_ls, small);
		assertEquals("1. Cid| 3.000 s.", item(app.scores_form, 2));
	}

	@Test
	public void aboutShowsTitleVersionAndAuthor() throws Exception {
		start app = Phone.play();
		// About reuses scores_form, and OK returns to the board.
		Phone.choose(app.hra, 6);
		assertSame(app.scores_form, Phone.shows(app, app.scores_form));
		assertEquals("About", app.scores_form.getTitle());
		assertEquals("Hydro| V1.10", item(app.scores_form, 1));
		assertEquals("Author| Jan Novak", item(app.scores_form, 2));
		app.commandAction(app.OK, app.scores_form);
		assertSame(app.hra, Phone.shows(app, app.hra));
	}

	@Test
	public void exitStoresTheGameAndTheNextStartResumesIt() throws Exception {
		start app = Phone.play();
		Board hra = app.hra;
		Phone.press(hra, hra.getKeyCode(Canvas.RIGHT));
		Phone.press(hra, hra.getKeyCode(Canvas.RIGHT));
		Phone.press(hra, hra.getKeyCode(Canvas.DOWN));
		int[][] grid = Phone.copy(hra.grid);
		// The 300 ms sleep makes the saved play time at least 300 ms, which the resumed clock must
		// carry over.
		Thread.sleep(300);
		// Exit (entry 7) saves the position and ends the MIDlet, so it is no longer the current
		// one.
		Phone.choose(hra, 7);
		assertNotSame(app, MIDletBridge.getCurrentMIDlet());

		start again = Phone.launch();
		assertEquals(Board.STATE_GAME, again.hra.state);
		assertTrue(Arrays.deepEquals(grid, again.hra.grid));
		assertEquals(2, again.hra.lx);
		assertEquals(1, again.hra.ly);
		assertTrue(System.currentTimeMillis() - again.hra.startTime >= 300);
	}

	@Test
	public void minimizeHidesAndTheResumeShowsTheBoard() throws Exception {
		start app = Phone.play();
		Phone.choose(app.hra, 4);
		// Minimize leaves pendingShow set; a pauseApp then startApp cycle clears it and shows the
		// board again.
		assertTrue(app.hra.pendingShow);
		MIDletBridge.getMIDletAccess(app).pauseApp();
		MIDletBridge.getMIDletAccess(app).startApp();
		assertFalse(app.hra.pendingShow);
		assertSame(app.hra, Phone.shows(app, app.hra));
	}

	@Test
	public void settingsAreReadBackAtStart() throws Exception {
		start app = Phone.play();
		Phone.choose(app.hra, 3);
		Phone.pick(app, app.menu_list, 0);
		Phone.pick(app, app.list_fg, 2);
		Phone.choose(app.hra, 2);
		Phone.press(app.hra, app.hra.getKeyCode(Canvas.RIGHT));
		Phone.press(app.hra, app.hra.getKeyCode(Canvas.FIRE));
		// Removing "_pos" makes the next start build a new game from the saved 13-column size and
		// preset colours.
		RecordStorage.deleteStore("_pos");

		start again = Phone.launch();
		Phone.waitGame(again.hra);
		assertEquals("New Game", again.texty[5]);
		assertEquals(13, again.hra.grid.length);
		assertEquals(0xffffcc, again.hra.colors[0]);
	}
}
