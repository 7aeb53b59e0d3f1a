/*
 * Repeats the held key while the timer started by Board.startTimer runs, until keyReleased cancels
 * it: in a game it steps the cursor or rotates the tile, and on the size screen it changes the
 * grid size.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

final class GameTimerTask extends TimerTask {
	private final Board g;
	GameTimerTask(Board g) {
		this.g=g;
	}
	public final void run() {
		int action=g.lastAction;
		if (g.state==Board.STATE_GAME) {
			if (action == Canvas.LEFT) {
				g.lx--;
			} else if (action == Canvas.RIGHT) {
				g.lx++;
			} else if (action == Canvas.UP) {
				g.ly--;
			} else if (action == Canvas.DOWN) {
				g.ly++;				
			} else if (action == Canvas.FIRE) {
					g.rotateTile();	
			}
		// afterMove wraps a cursor that stepped off the board before redrawing.
		g.afterMove(action);
		} else if (g.state==Board.STATE_SIZE) {
			if (action==Canvas.RIGHT) {
		    	g.app.columns++;		    		    
		    } else if (action==Canvas.LEFT) {
		    	g.app.columns--;		    	
		    } else if (action==Canvas.DOWN) {
		    	g.app.rows++;		    	
		    } else if (action==Canvas.UP) {
		    	g.app.rows--;		    	
		    }
			// Keeps repeated steps within the range allowed by minCellSize.
			g.clampSize();
			g.drawSizeHint();
		}
	}
}
