/*
 * Checks the rules behind the jobs directly on Board and on the MIDlet's own methods instead of
 * through menus: turn groups, power flow, solvability of a generated board, Top 10 ranking and
 * trimming, hex and time parsing, and how stored settings and positions are read back. Every test
 * starts on wiped stores.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on: generation, turning, power, Top 10, parsing and the stored records. */
public class GameRulesTest {

	@Before
	public void newPhone() throws Exception {
		Phone.wipe();
	}

	@Test
	public void generatedBoardIsSolvedByTurningTiles() throws Exception {
		Board hra = Phone.play("1", "3", "3").hra;
		int[][] turned = Phone.copy(hra.grid);
		// every combination of turns, until the board is won (the win releases the grid)
		for (int n = 0; n < 1 << 18 && hra.grid != null; n++) {
			for (int k = 0; k < 9; k++) {
				hra.lx = k % 3;
				hra.ly = k / 3;
				hra.rotateTile();
				if (hra.grid == null || hra.grid[k % 3][k / 3] != turned[k % 3][k / 3]) break;
			}
		}
		assertNull("solved", hra.grid);
	}

	@Test
	public void turnsCycleWithinTheirTileGroup() throws Exception {
		Board hra = Phone.play().hra;
		// Turning a tile as many times as its group has members must visit every member and end
		// back at the start.
		int[][] groups = {{0}, {1, 2, 3, 4}, {5, 6, 7, 8}, {9, 10}, {11, 12, 13, 14}};
		hra.lx = 0;
		hra.ly = 0;
		for (int[] group : groups) {
			Set members = new HashSet();
			for (int type : group) members.add(type);
			for (int type : group) {
				hra.grid[0][0] = type;
				Set seen = new HashSet();
				for (int n = 0; n < group.length; n++) {
					hra.rotateTile();
					seen.add(hra.grid[0][0]);
				}
				assertEquals(members, seen);
				assertEquals(type, hra.grid[0][0]);
			}
		}
	}

	@Test
	public void powerFlowsOnlyThroughFacingExits() throws Exception {
		Board hra = Phone.play("1", "3", "3").hra;
		// 0 all sides, 1 left right top, 11 left, 12 bottom, 13 right, 14 top
		hra.grid = new int[][] {{12, 13, 13}, {12, 0, 1}, {11, 14, 11}};
		hra.resetPower();
		// With tile 0 at 1,1 lit, 0,2 is lit because its right exit meets the left exit of tile 1
		// at 1,2, while 0,0 stays dark because its bottom exit reaches 0,1, which has only a right
		// exit.
		boolean[][] lit = {{false, true, true}, {true, true, true}, {false, false, true}};
		for (int x = 0; x < 3; x++)
			for (int y = 0; y < 3; y++) assertEquals(x + "," + y, lit[x][y], hra.powered[x][y]);
	}

	@Test
	public void top10RanksTiesAfterAndKeepsTen() throws Exception {
		start app = Phone.launch();
		// An empty table accepts any time.
		assertTrue(app.qualifiesForScore(Long.MAX_VALUE));
		app.addScore("Ann", 5000);
		app.addScore("Bob", 3000);
		// Equal times rank in arrival order, so Cid's 5000 comes after Ann's.
		app.addScore("Cid", 5000);
		assertEquals(Phone.strings("3000", "Bob", "5000", "Ann", "5000", "Cid"), RecordStorage.loadStrings("~12x12"));
		for (int n = 0; n < 7; n++) app.addScore("P" + n, 6000 + n);
		// With ten entries, the worst time is P6 at 6006, and only a strictly lower time
		// qualifies; adding Zed drops P6, leaving 10 pairs = 20 strings that end with P5.
		assertFalse(app.qualifiesForScore(6006));
		assertTrue(app.qualifiesForScore(6005));
		app.addScore("Zed", 1000);
		Vector top = RecordStorage.loadStrings("~12x12");
		assertEquals(20, top.size());
		assertEquals("Zed", top.elementAt(1));
		assertEquals("P5", top.elementAt(19));
	}

	@Test
	public void hexAndTimeTexts() throws Exception {
		start app = Phone.launch();
		// parseHex ignores case and gives 0 for empty input and -1 for any non-hex character,
		// including a minus sign.
		assertEquals(31, app.parseHex("1F"));
		assertEquals(0xff00ff, app.parseHex("ff00Ff"));
		assertEquals(0, app.parseHex(""));
		assertEquals(-1, app.parseHex("12g4"));
		assertEquals(-1, app.parseHex("-1"));
		// formatTime turns milliseconds into seconds with three decimals: 5 gives 0.005; text that
		// is not a number comes back unchanged.
		assertEquals("12.345 s.", app.formatTime("12345"));
		assertEquals("0.005 s.", app.formatTime("5"));
		assertEquals("soon", app.formatTime("soon"));
	}

	@Test
	public void settingsCapColoursAndFallBackToTheFirstLanguage() throws Exception {
		// Language 7 falls back to the first language, 16777216 (0x1000000) is capped at 0xffffff,
		// and the missing third colour takes its default.
		start app = Phone.play("7", "5", "4", "16777216", "255");
		assertEquals("Nová hra", app.texty[5]);
		assertEquals(5, app.hra.grid.length);
		assertEquals(4, app.hra.grid[0].length);
		assertEquals(0xffffff, app.hra.colors[0]);
		assertEquals(255, app.hra.colors[1]);
		assertEquals(0x000000, app.hra.colors[2]);
	}

	@Test
	public void shortPositionGivesDefaultsAndANewGame() throws Exception {
		RecordStorage.saveStrings("~hydra", Phone.strings("1", "5", "5", "1", "2", "3", "4", "5", "6"));
		// A 3x3 position needs 8 strings but only 6 are given, so a new 12x12 game starts and
		// "~hydra" is rewritten with default size and colours.
		RecordStorage.saveStrings("_pos", Phone.strings("3", "3", "100", "0", "0", "abc"));
		start app = Phone.launch();
		Phone.waitGame(app.hra);
		assertEquals(12, app.hra.grid.length);
		assertEquals(0x393900, app.hra.colors[0]);
		assertEquals(Phone.strings("1", "12", "12", "" + 0x393900), new Vector(RecordStorage.loadStrings("~hydra").subList(0, 4)));
	}
}
