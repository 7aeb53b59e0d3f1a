import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** One short test a job of ../shared/jobs.md, through the running MIDlet. */
public class GameJobsTest {

	@Before
	public void newPhone() throws Exception {
		Phone.wipe();
	}

	@Test
	public void newGameLightsTheCentreOfAFullBoard() throws Exception {
		start app = Phone.play();
		Board hra = app.hra;
		assertEquals(12, hra.grid.length);
		assertEquals(12, hra.grid[0].length);
		for (int x = 0; x < 12; x++)
			for (int y = 0; y < 12; y++) assertTrue(hra.grid[x][y] >= 0 && hra.grid[x][y] <= 14);
		assertTrue(hra.powered[6][6]);
		assertEquals(17, RecordStorage.loadStrings("_pos").size());
	}
}
