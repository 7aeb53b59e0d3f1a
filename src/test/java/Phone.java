import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/** The phone for the tests: MicroEmulator's headless launcher, in-process, with memory record stores. */
class Phone {
	static Common emulator;

	/** empties the record stores, as on a phone the game was never run on */
	static void wipe() throws Exception {
		// One emulator is built per JVM and reused by every test.
		if (emulator == null) {
			// Headless keeps its Common in a private field; reflection takes it so the MIDlet runs
			// in this process.
			Field field = Headless.class.getDeclaredField("emulator");
			field.setAccessible(true);
			emulator = (Common) field.get(new Headless());
			// Memory record stores vanish with the JVM, so nothing is left on disk between runs.
			emulator.initParams(new ArrayList(Arrays.asList("--usesystemclassloader", "--rms", "memory", "start")),
					new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		}
		MIDletBridge.getRecordStoreManager().deleteStores();
	}

	/** starts the MIDlet as the phone does, on the record stores as they are */
	static start launch() {
		emulator.initMIDlet(true);
		return (start) MIDletBridge.getCurrentMIDlet();
	}

	/** starts the MIDlet with English and 12x12 stored and waits for its game */
	static start play() throws Exception {
		return play("1", "12", "12");
	}

	/** starts the MIDlet with these settings stored and waits for its game */
	static start play(String... settings) throws Exception {
		RecordStorage.saveStrings("~hydra", strings(settings));
		start app = launch();
		waitGame(app.hra);
		return app;
	}

	static void waitGame(Board hra) throws Exception {
		// Polls up to 400 x 25 ms = 10 s; a game with no grid yet counts as not started.
		for (int n = 0; n < 400 && (hra.state != Board.STATE_GAME || hra.grid == null); n++) Thread.sleep(25);
		if (hra.state != Board.STATE_GAME) throw new AssertionError("no game started");
	}

	/** waits until the display shows d */
	static Displayable shows(start app, Displayable d) throws Exception {
		Display display = Display.getDisplay(app);
		// Waits up to 200 x 10 ms = 2 s and returns whatever is shown, so the caller's assertSame
		// reports a wrong screen.
		for (int n = 0; n < 200 && display.getCurrent() != d; n++) Thread.sleep(10);
		return display.getCurrent();
	}

	/** a key pressed and let go at once */
	static void press(Board hra, int keyCode) {
		hra.keyPressed(keyCode);
		hra.keyReleased(keyCode);
	}

	/** the in-game menu: key 0, DOWN to the entry, FIRE */
	static void choose(Board hra, int entry) {
		press(hra, Canvas.KEY_NUM0);
		for (int n = 0; n < entry; n++) press(hra, hra.getKeyCode(Canvas.DOWN));
		press(hra, hra.getKeyCode(Canvas.FIRE));
	}

	/** picks an entry of a list, as the phone's select key does */
	static void pick(start app, List list, int entry) {
		// The selection is set first, since SELECT_COMMAND acts on the selected entry.
		list.setSelectedIndex(entry, true);
		app.commandAction(List.SELECT_COMMAND, list);
	}

	static Vector strings(String... values) {
		return new Vector(Arrays.asList(values));
	}

	static int[][] copy(int[][] grid) {
		int[][] copy = new int[grid.length][];
		// Each column is cloned, so later turns do not change the copy.
		for (int x = 0; x < grid.length; x++) copy[x] = grid[x].clone();
		return copy;
	}
}
