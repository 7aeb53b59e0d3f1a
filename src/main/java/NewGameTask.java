/*
 * Runs once from the app's timer: starts a new game, then cancels and drops both the timer and
 * itself.
 */
import java.util.TimerTask;

final class NewGameTask extends TimerTask{
private final start app;

	 public final void run(){
        app.hra.newGame();
        app.timer.cancel();
        app.timer_task.cancel();
        app.timer = null;
        app.timer_task = null;
	 }
	
	NewGameTask(start l) {
		app = l;
	}
}
