import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

public final class Board extends Canvas {
	
	/** tile type of every cell, 15 marks a cell that is not generated yet */
	int[][] grid;
	boolean[][] powered,lastRendered;
	/** elapsed game time, kept while the menu is shown */
	long ts = 0;
	/** we cannot draw in main menu() thread
	 * therefore use this 
	 */
	boolean paused=false;
	int state;
	
	static final int STATE_GAME=1;
	static final int STATE_PAUSED=2;
	static final int STATE_SIZE=3;

	/** the current key-state */
	int lastAction;

	int lx=0,ly=0;
	int cellHeight,cellWidth,boardWidth,boardHeight;
	int anchor=Graphics.TOP | Graphics.LEFT;
	int[] colors={0x393900,		// cursor fill
			0xFFFF00,	// cursor border
			0x000000, // bg
			0x0000ff, // powered tiles
			0xFFFFFF, // tiles
			0x393900}; // grid lines
	/** where branches spread from */
	int centerX,centerY;
	start app;
	int menuIndex=0;
	/** top of the first menu row, where drawMenu last drew it */
	int menuY;
	/** graphics context */
	Graphics g;
	/** buffered graphics */
	Image buffer;
	Random rand;
	Image[] tiles, litTiles;
	/** smallest allowed cell size */
	int minCellSize=5;
	/** set while the generated grid is trimmed, tryConnect then changes tiles */
	boolean auto=false;
	long finalTime;
	/** time the current game started */
	long startTime;	
	/** gradient drawn behind the menu text */
	Image[] menuGradients=new Image[2];
	String[] options;
	GameTimerTask tt;
	Timer t;
	boolean pendingShow=false;

	private void startTimer(int delay,int period) {
	// Any earlier timer is cancelled first, so at most one repeat task runs.
	stopTimer();
	t=new Timer();
	 tt=new GameTimerTask(this);
	t.schedule(tt, delay,period);
	}
	private void stopTimer() {
		// Either field may be null or already cancelled, and the exceptions are ignored.
		try{tt.cancel();}catch(Exception ex){}
		try{t.cancel();}catch(Exception ex){}
		tt=null;t=null;
	}
	public Board(start app) {
		this.app=app;
		try{setFullScreenMode(true);}catch(Exception ex){}	
		buffer=Image.createImage(getWidth(),getHeight());
		g=buffer.getGraphics();
		rand=new Random();
	}

	final void initMenu() {
		int height=g.getFont().getHeight();
		try{
			// The gradient is sized to the option list. If it cannot be created, both gradients
			// stay null.
			menuGradients[1]=Gradients.createGradient(0x090999, 0, getWidth(),(height*options.length-20));
			
		}catch(Exception ex){menuGradients[0]=null;menuGradients[1]=null;}

	
	}
	protected final  void pointerPressed(int x, int y) {
	 int lastX,lastY;
		if (state==STATE_GAME) {
			 /*
			  * tapping the selected tile again
			  * rotates it, any other tap moves
			  * the cursor there.
			  */
			        boolean sameTile=false;
					lastX=lx; lastY=ly;
					// Taps outside the board give an index past the last cell, which afterMove
					// wraps to 0.
					lx=x/cellWidth;
					ly=y/cellHeight;
					sameTile=(lastX==lx)&(lastY==ly);
					if (sameTile) {
					  rotateTile();
					  afterMove(Canvas.FIRE);
					} else {
						afterMove(Canvas.LEFT);
					}
		} else if (state==STATE_PAUSED) {
			int height=g.getFont().getHeight();
		
			int ypos=menuY;
			if (y>=ypos) {
				// Menu rows start at menuY, one font height each. The first tap selects a row
				// and a second tap on the same row runs it.
				int cell=(y-ypos)/height;
				if (cell>options.length-1) {
					cell=options.length-1;
				}
				if (menuIndex==cell) {
					handleMenu(options[cell]);
				} else {
					menuIndex=cell;
					drawMenu();
				}
				
			}
		}
	}
	/**
	 * utility function for creating filled images,
	 * borderColor is -1 for no border
	 */
	 static Image createFilledImage(int width,int height,int color,int borderColor) {
		try {			
			Image i=Image.createImage(width, height);
			Graphics g=i.getGraphics();
			g.setColor(color);
			g.fillRect(0, 0, width, height);
			if (borderColor!=-1) {
				g.setColor(borderColor);
				g.drawRect(0, 0, width - 1, height - 1);
			}	   					
			return i;
		} catch (Exception ex) {
			return null;
		}	

	}
	 final void loadTiles() {
		 tiles=new Image[15];
		 litTiles=new Image[15];
		 // image folder: 0 small, 1 large, 2 medium
		 int size=0;
		 // native size of the images in that folder
		 int newWidth=5, newHeight=5; 
		 // Pick the largest image set that fits both cell sides. Smaller cells fall back to the
		 // 5x5 set.
		 if (cellWidth>=15 & cellHeight>=15 ) {
			 size=1;
			 newWidth=15;
			 newHeight=15;
		 } else if (cellWidth>=10 & cellHeight>=10) {
			 size=2;
			 newWidth=10;
			 newHeight=10;
		 }
		  // There is one image per tile type 0-14, named by the character with code 97 + type. A
		  // missing image exits the app.
		  for (int n=97;n<=111;n++) {
			  try {
				  tiles[n-97]=Image.createImage("/" + size + "/" + (char) n);
			  } catch (Exception ex) {
				  System.out.println("LOAD:" + ex);
				  exit();
			  }
		  }
		   for (int n=0;n<=tiles.length-1;n++) {
			    int[] data=new int[ tiles[n].getWidth() *  tiles[n].getHeight()];
			    tiles[n].getRGB(data, 0,  tiles[n].getWidth(), 0, 0,  tiles[n].getWidth(),  tiles[n].getHeight());
			   // Tiles not at the cell size are resampled. The lit version is then built from the
			   // resampled pixels, so both match the cell size.
			   if (cellWidth!=newWidth | cellHeight!=newHeight) {
			    int[] newData=resizePixels(data, tiles[n].getWidth(), tiles[n].getHeight(), cellWidth, cellHeight);	    
				tiles[n]=Image.createRGBImage(newData,cellWidth,cellHeight, true);
				// finally set data to new data
				data=newData;
			   }
				//make LIT version
				litTiles[n]=Image.createRGBImage(tintMask(data, colors[3]),   tiles[n].getWidth(),  tiles[n].getHeight(), true);
			    // yes CAN change colors so regenerate  that here
			    if (colors[4]!=0xFFFFFF) {			    	
				tiles[n]=Image.createRGBImage(tintMask(data, colors[4]),  tiles[n].getWidth(),  tiles[n].getHeight(), true);
			    }
		 }
	 }
	 /**
	  * Only pixels equal to -1 (opaque white) are kept, recoloured to opaque color2. Everything
	  * else becomes fully transparent. For example, color2 0x0000ff gives 0xFF0000FF. color2 must
	  * fit in 24 bits.
	  */
	 private static  int[] tintMask(int[] inputData,int color2) {
		 int[] temp=new int[inputData.length];
		 System.arraycopy(inputData, 0, temp, 0, inputData.length);
			for (int n=0;n<=temp.length-1;n++) {
				if (temp[n]==-1) {
					   temp[n]=0xff000000 + color2;
						//RGB have NEGATIVE value
				   } else {
					   //other pixels: put transparent
						temp[n]=0;
						  
					}
				}
			return  temp;
	}
	 private void drawText(String message,int line,boolean clear) {
		 		
			if (clear) {
				g.setColor(colors[2]);
				g.fillRect(0, 0, getWidth(), getHeight());
			}
			g.setColor(colors[4]);
			g.drawString(message, 10, 20 + line *g.getFont().getHeight(),anchor);
			// Paint at once so the progress lines show while generation holds the thread.
			repaint();
			serviceRepaints();
		 
	 }
	
	/**
	 * (pnx,pny) is the neighbour that power may flow into from tile (x,y). The neighbour is
	 * powered only when it has an exit facing back. Coordinates off the board return at once.
	 */
	private void tryConnect(int pnx, int pny,int x, int y) {
		
		if (pnx < 0 |  pny < 0 |  pnx > app.columns - 1 |  pny > app.rows - 1 |
				  x < 0 |  y < 0 |  x > app.columns - 1 |  y > app.rows - 1) return;
		// While auto is set, powered neighbours are still checked, so a matching exit is not
		// trimmed from the source.
		if ((powered[pnx][pny]) & !auto) return;
		// Both types are read from the grid on every call, so exits removed by earlier calls for
		// the same tile accumulate.
		int age=grid[pnx][pny];
		int age2=grid[x][y];
		boolean connected=false;
		//exits of the tile the power comes from
		boolean up=false,left=false,down=false,right=false;
		if (age2==0) {
			up=true;left=true;down=true;right=true;
		} else if (age2==1) {
			up=true;left=true;right=true;
		} else if (age2==2) {
			left=true;down=true;right=true;
		} else if (age2==3) {
			up=true;left=true;down=true;
		} else if (age2==4) {
			up=true;down=true;right=true;
		} else if (age2==5) {
			left=true;right=true;
		} else if (age2==6) {
			left=true;down=true;
		} else if (age2==7) {
			up=true;down=true;
			
		} else if (age2==8) {
			up=true;right=true;		
		} else if (age2==9) {
			up=true;left=true;
		} else if (age2==10) {
			down=true;right=true;
		} else if (age2==11) {
			left=true;
		} else if (age2==12) {
			down=true;
		} else if (age2==13) {
			up=true;
		} else if (age2==14) {
			right=true;
		} 
			
			/*
			 * age is the neighbour tile, it
			 * connects when it has an exit
			 * facing the incoming tile.
			 */
			if (pnx!=x & up &  left) {
			if (age==1 | age==3 | age==9 | age==0) {
				connected=true;
			}
			}
			// A neighbour at x+1 needs a left exit and one at x-1 needs an up exit. At y-1 it
			// needs down, at y+1 it needs right, following encode's flag directions.
			if (pnx > x & up) {
				if (age==6|age==5|age==11|age==2|age==1|
						age==3|age==9|age==0) {
					connected=true;
				}
			} else if (pnx < x & left) {
				if (age==7|age==8|age==13|age==4|age==1|
						age==3|age==9|age==0) {
					connected=true;
				}
			}
			if (pny!=y&down & right) {
				if (age==2|age==4|age==10|age==0) {
					connected=true;
				}
			}
			if (pny<y & right) {
				if (age==6|age==7|age==12|age==3|age==2|
						age==4|age==10|age==0) {
					connected=true;
				}
			} else if (pny>y & down) {
				if (age==14|age==5|age==8|age==1|
						age==2|age==4|age==10|age==0) {
					connected=true;
				}
				
			}
			if (connected) {
				propagate(pnx, pny);
				return;
			}
			// In auto mode the source tile loses the exit that leads to a non-matching neighbour.
			// moved counts these trims.
			if (auto ) {
				// remove the exit of the incoming tile that leads nowhere
				moved++;				
			if (pnx < x) {
					left=false;
				} else if (pnx > x) {
					up=false;
				}
				
				if (pny < y) {
					right=false;
				} else if (pny > y) {
					down=false;
				}
				//set piece
				grid[x][y]=encode(left,up,right,down);
				
				}
	}
	/** returns the corresponding
	 * integer value for the 
	 * 4 boolean variables
	 */
	 private static int encode(boolean left2, boolean up2,boolean right2, boolean down2) {
		// Flags are taken in the order left, up, right, down, and the grid code opens them toward
		// x-1, x+1, y-1 and y+1. Types 1-4 have three exits, 5-8 are corners, 9-10 are straights
		// and 11-14 are single ends. No exits at all gives -1.
		if (up2&left2&down2&right2 ) {
			return 0;
		} else if (up2&left2&right2 &!down2) {
			return 1;
		} else if (left2&down2&right2& !up2) {
			return 2;
		} else if (up2&left2&down2& !right2) {
			return 3;
		} else if (up2&down2&right2& !left2) {
			return 4;
		} else if (left2&right2& !up2&!down2) {
			return 5;
		} else if (left2&down2&!up2&!right2) {
			return 6;			
		} else if (up2&down2&!left2&!right2) {
			return 7;			
		} else if (up2&right2&!left2&!down2) {
			return 8;			
		} else if (up2&left2&!down2&!right2) {
			return 9;
		} else if (down2&right2&!up2&!left2) {
			return 10;
		} else if (left2&!up2&!down2&!right2) {
			return 11;
		} else if (down2&!right2&!up2&!left2) {
			return 12;
		} else if (up2&!left2&!down2&!right2) {
			return 13;
		} else if (right2&!down2&!up2&!left2) {
			return 14;
		} else {
			return -1;
		}	
	 }
	 /** return the 4 exit booleans of a tile type */
 private static boolean[] decode(int bits) {
	 // Uses the same flag order as encode, so encodeFlags(decode(t)) returns t for 0-14. Any other
	 // value, including the unset 15, gives four false flags.
	 boolean[] values=new boolean[4];
		if (bits==0) {
			values=new boolean[]{true,true,true,true};			
		} else if (bits==1) {
			values=new boolean[]{true,true,true,false};
		} else if (bits==2) {
			values=new boolean[]{true,false,true,true};			
		} else if (bits==3) {
			values=new boolean[]{true,true,false,true};			
		} else if (bits==4) {
			values=new boolean[]{false,true,true,true};			
		} else if (bits==5) {
			values=new boolean[]{true,false,true,false};		
		} else if (bits==6) {
			values=new boolean[]{true,false,false,true};			
		} else if (bits==7) {
			values=new boolean[]{false,true,false,true};			
		} else if (bits==8) {
			values=new boolean[]{false,true,true,false};			
		} else if (bits==9) {
			values=new boolean[]{true,true,false,false};
		} else if (bits==10) {
			values=new boolean[]{false,false,true,true};			
		} else if (bits==11) {
			values=new boolean[]{true,false,false,false};			
		} else if (bits==12) {
			values=new boolean[]{false,false,false,true};			
		} else if (bits==13) {
			values=new boolean[]{false,true,false,false};			
		} else if (bits==14) {
			values=new boolean[]{false,false,true,false};			
		} 
		return values;
 }
    /**
     * propagate the POWER
     * through network
     */
	private void propagate(int pnx, int pny) {
			
	// The cell is marked powered before its neighbours are visited, which stops loops from
	// recursing forever. Recursion depth can reach the number of cells.
	if (!powered[pnx][pny]) {
		int age=grid[pnx][pny];
		powered[pnx][pny]=true;					
		if (age==0) {	
			// West
			tryConnect(pnx-1, pny,pnx, pny);
			// East
			tryConnect(pnx+1, pny,pnx, pny);
			// South
			tryConnect(pnx, pny+1,pnx, pny);				
			// North
			tryConnect(pnx, pny-1,pnx, pny);
		} else if (age==1) {
			// West
			tryConnect(pnx-1, pny,pnx, pny);
			// East
			tryConnect(pnx+1, pny,pnx, pny);
			// North
			tryConnect(pnx, pny-1,pnx, pny);
		} else if (age==2) {
			// West
			tryConnect(pnx-1, pny,pnx, pny);
			// South
			tryConnect(pnx, pny+1,pnx, pny);
			// North
			tryConnect(pnx, pny-1,pnx, pny);
		} else if (age==3) {
			// West
			tryConnect(pnx-1, pny,pnx, pny);
			// East
			tryConnect(pnx+1, pny,pnx, pny);
			// South
			tryConnect(pnx, pny+1,pnx, pny);
		} else if (age==4) {	
			// East
			tryConnect(pnx+1, pny,pnx, pny);
			// South
			tryConnect(pnx, pny+1,pnx, pny);
			// North
			tryConnect(pnx, pny-1,pnx, pny);
		} else if (age==5) {
			// West
			tryConnect(pnx-1, pny, pnx,pny);
			// North
			tryConnect(pnx, pny-1,pnx,pny);
		} else if (age==6) {
			// West
			tryConnect(pnx-1, pny,pnx, pny);
			// South
			tryConnect(pnx, pny+1,pnx,pny);
		} else if (age==7) {	
			// East
			tryConnect(pnx+1, pny,pnx, pny);
			// South
			tryConnect(pnx, pny+1,pnx,pny);
		} else if (age==8) {	
			// East
			tryConnect(pnx+1, pny,pnx, pny);
			// North
			tryConnect(pnx, pny-1,pnx,pny);
		} else if (age==9) {	
			// West
			tryConnect(pnx-1, pny,pnx, pny);
			// East
			tryConnect(pnx+1, pny,pnx,pny);
		} else if (age==10) {	
			// South
			tryConnect(pnx, pny+1,pnx,pny);
			// North
			tryConnect(pnx, pny-1,pnx,pny);
		} else if (age==11) {
			// West
			tryConnect(pnx-1, pny,pnx,pny);
		} else if (age==12) {	
			// South
			tryConnect(pnx, pny+1,pnx,pny);
			
		} else if (age==13) {	
			// East
			tryConnect(pnx+1, pny,pnx,pny);
			
		} else if (age==14) {	
			// North
			tryConnect(pnx, pny-1,pnx,pny);			
		}
	 }
	} 
	
	final void resetPower() {
		// set nodes false 
		powered=null;
		
		powered=new boolean[app.columns][app.rows];		
		// Power starts from the centre only. An exception during propagation is ignored and leaves
		// a partly powered board.
		try{propagate(centerX,centerY);}catch(Exception ex){}
			
	}
	
	/** scale pixel data from its native size to a new size */
	private static int[] resizePixels(int[] inputData,int nativeW,int nativeH,int newWidth,int newHeight) {
		    // Nearest-neighbour sampling: target column x reads source column x*nativeW/newWidth.
		    // Scaling 15 to 20 maps x=19 to 14, so indexes stay inside the source.
		    int[] data2=new int[newWidth*newHeight];
	    	 for (int y=0;y<newHeight;y++) {
		    	 int index1=(y*nativeH/newHeight);
		      for (int x=0;x<newWidth;x++) {
		        int index2=(x*nativeW/newWidth);
		        int index=(index1*nativeW + index2);
		        data2[newWidth*y + x]= inputData[index];
		      }
	        }
		return data2;
	}
	
	final  void resume() {
		if (paused) {
		paused=false;
		// Turn the elapsed time back into a start time so menu time is not counted. Resuming at
		// 9000 with ts 4000 gives startTime 5000.
		startTime=(System.currentTimeMillis()-ts);
		state=STATE_GAME;
		redraw(true,true);
		}
	}
	
	protected final void showNotify() {
		if (paused) drawMenu();
	}
	protected final void hideNotify() {
		if (!paused) {			
			state=STATE_PAUSED;
			paused=true;		
			// While running, startTime holds when play began, and here it becomes the elapsed time
			// in ts. Started at 1000 and hidden at 5000 gives ts 4000.
			ts=System.currentTimeMillis()-startTime;		
			g.setColor(0);
			g.fillRect(0,0,getWidth(),getHeight());
			repaint();
			serviceRepaints();
			
			
		}
	}

	
	 final void computeLayout() {
		lastAction=99;		
		paused=false;
		// Integer division leaves unused pixels: 240/7 gives 34-pixel cells and a 238-pixel board.
		// When cells are raised to minCellSize, the board can exceed the screen.
		cellWidth=getWidth()/app.columns;		
		cellHeight=getHeight()/app.rows;
		// in case SMALL device
		if (cellWidth<minCellSize) cellWidth=minCellSize;
		if (cellHeight<minCellSize) cellHeight=minCellSize;
		grid=null;powered=null;
	}
	/** default colours and the 12x12 size come back and are stored, the language stays */
	final void reset() {
		colors=new int[]{0x393900,0xFFFF00,0x000000,0x0000ff,0xFFFFFF,0x393900};
		app.columns=12;
		app.rows=12;
		app.saveSettings();
	}
	// menus
	public final  void newGame() {
		drawText( app.texty[9], 0,true);
		// State 0 matches no handled state, so keys, taps and the repeat timer are ignored while
		// the board is generated.
		state=0;
		computeLayout();
		grid=new int[app.columns][app.rows];
		powered=new boolean[app.columns][app.rows];
		boardWidth=cellWidth*app.columns;
		boardHeight=cellHeight*app.rows ;		
	 
		lx=0;ly=0;
		// The previous cursor is aligned with the new one so the first partial redraw touches no
		// cell of the old board.
		px=lx;py=ly;
		auto=false;
		centerX=app.columns/2;
		centerY=app.rows/2;
		
		drawText(app.texty[28] + " (" + app.columns + "x" + app.rows + ")", 1,false);
		 generate();
			resetPower();			
			drawText(app.texty[27], 2,false);
			// Tiles are loaded after computeLayout because their size follows the cell size.
			loadTiles();
			redraw(true,true);	
			vibrate();
			startTime=System.currentTimeMillis();
			    app.savePosition();
			      
		state=STATE_GAME;
	}
	
	private void vibrate() {
		app.display.vibrate(550);
	}
	
	private  boolean isBlocked(int x, int y) {
		int my=grid[0].length;
		int mx=grid.length;
		if (x>-1&y>-1&x<mx&y<my) {
			if (grid[x][y]==15 ) return false;
		}		
		return true;
	}
	private static boolean negate(boolean a) {
		if (a) return false;
		return true;
	}
	private  boolean[] randomDirections() {
		boolean[] passable=new boolean[4];
		// counts through the 16 combinations like a binary counter
		int countTo=Math.abs(rand.nextInt()) % 16;
		int twos=0,fours=0,eights=0;
	for (int n=1;n<=countTo;n++) {
		twos+=1;fours+=1;eights+=1;
		passable[0]=negate(passable[0]);
		if (twos==2) {
			 twos=0;
			 passable[1]=negate(passable[1]);
		} 
		if (fours==4) {
			 fours=0;
			 passable[2]=negate(passable[2]);
		} 
		if (eights==8) {
			eights=0;
			 passable[3]=negate(passable[3]);
		} 
		
		}
	return passable;
	}

	private void growPath(int px,int py,int parent) {
		int y=grid[0].length;
		int x=grid.length;
		try{
		// Any exception ends this branch silently. Cells left at 15 are seeded again by generate.
		if (px<0|py<0|px>x-1|py>y-1|grid[px][py]!=15 ) return;
			boolean[] map;
			boolean[] blocked=new boolean[4];
			int matches;
			do { 
			 //reinit map, the side we came from stays open
				map=randomDirections();
				 // parent is the move that reached this cell. 0 came from x+1, so side 1 points
				 // back. 1 came from x-1, 2 from y+1 and 3 from y-1. A seed (-1) forces no side
				 // open.
				 if (parent==0) { map[1]=true;}	
				 else if (parent==1) { map[0]=true;}
				 else if (parent==2) { map[3]=true;}
				 else if (parent==3) { map[2]=true;}
			matches=0;
			if (map[0]) matches++;
			if (map[1]) matches++;
			if (map[2]) matches++;
			if (map[3]) matches++;
			} while (matches<2);
			// isBlocked is true for off-board or already generated neighbours. Those sides are
			// closed, so paths only enter unset cells.
			blocked[0]=isBlocked(px-1, py);
			blocked[1]=isBlocked(px+1, py);
			blocked[2]=isBlocked(px, py-1);
			blocked[3]=isBlocked(px, py+1);	
			for (int n=0;n<=3;n++) {
				if (blocked[n]) map[n]=false;
			}
				
			// Reopen the side back to the parent, which the step above shut because the parent is
			// already set.
			if (parent==0) { map[1]=true;}
			 else if (parent==1) { map[0]=true;}
			 else if (parent==2) {map[3]=true;}
			 else if (parent==3) { map[2]=true;}			
			grid[px][py]=encode(map[0], map[1], map[2], map[3]);
			// continue into the open sides
			if (map[0]) {growPath(px-1, py,0);}			
			if (map[1]) {growPath(px+1, py,1);}
			if (map[2]) {growPath(px, py-1,2);}
			if (map[3]) {growPath(px, py+1,3);}
			
		} catch (Exception ex) {
			}
	}
	
	 private void wrapEdges() {
		// Propagating with auto set trims dead-end exits along the powered network. auto must be
		// cleared again before play, or tryConnect would keep rewriting tiles.
		auto=true;
		moved=0;
		resetPower();
		auto=false;
		// remove exits that point off the board
		for (int x=0;x<=app.columns-1;x++) {
			int top=grid[x][0];
			int bottom=grid[x][app.rows-1];
			if (top==2) { top=6;
			} else if (top==4) { top=7;
			} else if (top==4) { top=7;			
			} else if (top==10) { top=12;
			} else if (top==4) { top=7;
			} else if (top==5) { top=11;
			} else if (top==4) { top=7;
			} else if (top==0) { top=3;
			} else if (top==1) { top=9;
			} else if (top==8) { top=13; }
			if (bottom==4) { bottom=8;
			} else if (bottom==2) { bottom=5;
			} else if (bottom==10) { bottom=14;
			} else if (bottom==2) { bottom=6;
			} else if (bottom==6) { bottom=11;
			} else if (bottom==7) { bottom=13;
			} else if (bottom==0) { bottom=1; 
			} else if (bottom==3) { bottom=9; }
			
			grid[x][0]=top;
			grid[x][app.rows-1]=bottom;
		}
		// Column 0 loses its exit toward x-1 and the last column its exit toward x+1.
		for (int y=0;y<=app.rows-1;y++) {
			int left=grid[0][y];
			int right=grid[app.columns-1][y];
			if (left==2) { left=10;
			} else if (left==9) { left=13;
			} else if (left==5) { left=14;
			} else if (left==6) { left=12;
			} else if (left==3) { left=7;
			} else if (left==0) { left=4;			
			} else if (left==1) { left=8; }
			if (right==4) { right=10;
			} else if (right==9) { right=11;
			} else if (right==3) { right=6;
			} else if (right==1) { right=5;
			} else if (right==0) { right=2;
			} else if (right==7) { right=12;			
			} else if (right==8) { right=14; }
			grid[0][y]=left;
			grid[app.columns-1][y]=right;
		}
	 }
	    private void generate() {		
	    	int y=grid[0].length-1; int x=grid.length-1;
	    	do {
	    	//reinit all nodes to start
	    	for (int px=0;px<=x;px++) {
	    		for (int py=0;py<=y;py++) {
	    			grid[px][py]=15;
	    		}
	    	}
			
			// The first tree grows from the centre. Remaining unset cells then start their own
			// trees, which connectIslands joins to the powered network.
			growPath(centerX, centerY,-1);

			// grow paths from cells that are still unset
			for (int px=0;px<=x;px++) {
				for (int py=0;py<=y;py++) {
					if (grid[px][py]==15) {						
						growPath(px,py,-1);
					}
					
				}
			}
			connectIslands();
	    	} while (!isSolved());
			
			wrapEdges();
	    	randomizeTiles();	    	
	    }
	    
	    private int encodeFlags(boolean[] masks) {	    	
	    	return encode(masks[0], masks[1], masks[2], masks[3]);
	    }
private void connectIslands() {
	/** cells that were not reached are
	 * joined to an adjacent powered cell
	 * by opening the sides between them.
	 */
	resetPower();
	int py=grid[0].length-1;
	int px=grid.length-1;
	// The first pass joins an unpowered cell to a powered neighbour at x+1 or y+1. It stops one
	// short of the last column and row so those indexes stay in range.
	for (int x=0;x<=px-1;x++) {
	for (int y=0;y<=py-1;y++) {		
	 if (!powered[x][y] ) {		 
	  //if AREN't powered look one right & down
	  if (powered[x+1][y] ) {
		  // decode of an unset cell gives no exits, so such a cell becomes a single end facing the
		  // neighbour.
		  boolean[] one=decode(grid[x][y]);
		  boolean[] two=decode(grid[x+1][y]);
		  one[1]=true;two[0]=true;
		  grid[x][y]=encodeFlags(one);
		  grid[x+1][y]=encodeFlags(two);
		  // propagate powers this cell and everything its exits now reach.
		  propagate(x,y);
	  } else if (powered[x ][y+1] ) {	
		  
		  boolean[] one=decode(grid[x][y]);
		  boolean[] two=decode(grid[x][y+1]);
		  one[3]=true;two[2]=true;
		  grid[x][y]=encodeFlags(one);
		  grid[x][y+1]=encodeFlags(two);
		  propagate(x,y);		  
	  }
	}
	}
	}
	// The second pass runs backwards to catch cells whose powered neighbour is at x-1 or y-1,
	// including the last column and row.
	for (int x=px;x>=1;x--) {	
		for (int y=py;y>=1;y--) {		
			 if (!powered[x][y] ) {			 
			  //if AREN't powered look one left & up
			  if (powered[x-1][y] ) {
				  boolean[] one=decode(grid[x][y]);
				  boolean[] two=decode(grid[x-1][y]);
				  one[0]=true; two[1]=true;
				  grid[x][y]=encodeFlags(one);
				  grid[x-1][y]=encodeFlags(two);
				  propagate(x,y);
			  } else if (powered[x ][y-1] ) {	
				  boolean[] one=decode(grid[x][y]);
				  boolean[] two=decode(grid[x][y-1]);
				  one[2]=true; two[3]=true;
				  grid[x][y]=encodeFlags(one);
				  grid[x][y-1]=encodeFlags(two);
				  propagate(x,y);					  
			  }
			}
		}
		}
	}
	/** give every tile a random
	 * orientation of its own shape.
	 */
		private void randomizeTiles() {
			int newType,type;	
			// repeat for WHOLE grid
			for (int x=0;x<=app.columns-1;x++) {			
				for (int y=0;y<=app.rows-1;y++) {
					type=grid[x][y];	
					newType=type;
					if (type==0) {newType=0;
					} else if (type==15) {
						// unused cells stay as they are
					} else {
					 // Picks any member of the tile's group, which is the same shape in another
					 // orientation, so the generated layout can still be restored by rotating.
					 if (type>0 & type< 5) {
						newType=1 + ( Math.abs(rand.nextInt()) % 4);
					 } else if (type>4 & type < 9) {
						newType=5 + ( Math.abs(rand.nextInt()) % 4);
					 } else if (type==9 | type==10) {
						newType=9 + ( Math.abs(rand.nextInt()) % 2);
					 } else {
						newType=11 + ( Math.abs(rand.nextInt()) % 4);
					 }
					}
					grid[x][y]=newType ;
				}
			}
		}
	 
		
	 private void redrawChanged() {
		try {
		for (int x=0;x<=app.columns-1;x++) {
			for (int y=0;y<=app.rows-1;y++) {
			// Only cells whose power changed are repainted. The rotated cursor cell is repainted
			// by the redraw call below.
			if (lastRendered[x][y]!=powered[x][y]) {	
				g.setColor(colors[2]);
				g.fillRect(x*cellWidth,y*cellHeight, cellWidth, cellHeight);				
				
				g.setColor(colors[5]);
				g.drawRect(x*cellWidth,y*cellHeight, cellWidth, cellHeight);					
				if (!powered[x][y]) {
					try {g.drawImage(tiles[grid[x][y]],x*cellWidth,y*cellHeight,anchor);} catch (Exception ex) {}
				} else {
					try {g.drawImage(litTiles[grid[x][y]],x*cellWidth,y*cellHeight,anchor);} catch (Exception ex) {}
				}
			}
			}
		}
			redraw(false,true);
		} catch (Exception ex) {}
	 }	

final void redraw(boolean full,boolean paint) {
	try{
	if (full) {
		g.setColor(colors[2]);
		g.fillRect(0,0, getWidth(), getHeight());		
		
			//grid lines
			g.setColor(colors[5]);
			for (int z=0;z<=app.rows;z++) {
				g.drawLine(0,z*cellHeight, boardWidth, z*cellHeight);			
			}
			for (int z=0;z<=app.columns;z++) {
				g.drawLine(z*cellWidth,0, z*cellWidth, boardHeight);	
			}
	} else {
		// clear the old cursor cell
		g.setColor(colors[2]);
		// Only the old and new cursor cells are redrawn here, so px,py must still hold the
		// previous cursor.
		g.fillRect(px*cellWidth, py*cellHeight, 
				cellWidth, cellHeight);			
		
			g.setColor(colors[5]);			
			g.drawRect(px*cellWidth, py*cellHeight, cellWidth, cellHeight);
	
	}
		// draw cursor under the tiles
		g.setColor(colors[0]);
			g.fillRect(lx*cellWidth, ly*cellHeight, cellWidth, cellHeight);	
			g.setColor(colors[1]);
		g.drawRect(lx*cellWidth, ly*cellHeight, cellWidth, cellHeight);	
					if (!full) {
						// redraw OLD
							if (!powered[px][py]) {
								try{ g.drawImage(tiles[grid[px][py]],px*cellWidth,py*cellHeight,anchor);}catch(Exception ex){}								
							} else {
								try{ g.drawImage(litTiles[grid[px][py]],px*cellWidth,py*cellHeight,anchor);}catch(Exception ex){}
									
							}
						//REDRAW NEW under cursor
						
							if (!powered[lx][ly]) {
								try{ g.drawImage(tiles[grid[lx][ly]],lx*cellWidth,ly*cellHeight,anchor);}catch(Exception ex){}	
							} else {
								try{ g.drawImage(litTiles[grid[lx][ly]],lx*cellWidth,ly*cellHeight,anchor);}catch(Exception ex){}
									
							}
							// the old cursor border overlaps the cells right and below
							
							//RIGHT
							if (px+1<app.columns) {
								if (!powered[px+1][py]) {
									try{ g.drawImage(tiles[grid[px+1][py]],(px+1)*cellWidth,py*cellHeight,anchor);}catch(Exception ex){}										
								} else {
									try{ g.drawImage(litTiles[grid[px+1][py]],(px+1)*cellWidth,py*cellHeight,anchor);}catch(Exception ex){}									
								}
							}
						
							//BELOW
							if (py+1<app.rows) {
								
								if (!powered[px][py+1]) {
									try{ g.drawImage(tiles[grid[px][py+1]],px*cellWidth,(py+1)*cellHeight,anchor);}catch(Exception ex){}

								} else {
									try{ g.drawImage(litTiles[grid[px][py+1]],px*cellWidth,(py+1)*cellHeight,anchor);}catch(Exception ex){}

								}
							}
						
					} else {
							for (int x=0;x<=app.columns-1;x++) {
								for (int y=0;y<=app.rows-1;y++) {	
									if (!powered[x][y]) {
										try{ g.drawImage(tiles[grid[x][y]],x*cellWidth,y*cellHeight,anchor);}catch(Exception ex){}
									} else {
										try{ g.drawImage(litTiles[grid[x][y]],x*cellWidth,y*cellHeight,anchor);}catch(Exception ex){}											
									}
								}
							}
				 
					}
	// This cell becomes the one cleared on the next partial redraw.
	px=lx;py=ly;
	if (paint) {		
	repaint();	
	serviceRepaints();
	}
	} catch (Exception ex) {}
}
 
	private boolean isSolved() {
		boolean result=true;
		for (int x=0;x<=app.columns-1;x++) {
			for (int y=0;y<=app.rows-1;y++) {
				
				// Unset cells (15) are ignored, and every other cell must be powered.
				if (!powered[x][y] &grid[x][y]!=15 ) {
					result=false;
					break;
				}
			}
		}
		return result;
	}

	
    protected final  void paint(Graphics g) {	
  	g.drawImage(buffer, 0,0, Graphics.TOP| Graphics.LEFT);    
    }
	/*** EVERYTHING WANTS to exit from here */
    public final void exit() {
        // destroyApp failures are ignored so notifyDestroyed still runs.
        try{app.destroyApp(true);}catch(Exception ex){}
        app.notifyDestroyed();
    }
    /**
     * unhold a button 
     */
    protected final void keyReleased(int keyCode) {
    	int action = -999;
    	try {
        action=getGameAction(keyCode);
    	} catch (Exception ex) {};
        
        // stop key repeat
        if (action==lastAction) {
        	stopTimer();  
        } 
    }
    
    
    private void startRepeatTimer() {
    startTimer(250,100);
    }

    /**
     * display the map dimensions
     *
     */
    final void drawSizeHint() {
    	int cellWidth=getWidth()/app.columns;
    	int cellHeight=getHeight()/app.rows;
    	g.setColor(colors[2]);
		g.fillRect(0,0, getWidth(), getHeight());			
		  
			//grid lines
			g.setColor(colors[5]);
			for (int z=0;z<=app.rows;z++) {
				g.drawLine(0,z*cellHeight, getWidth(), z*cellHeight);			
			}
			for (int z=0;z<=app.columns;z++) {
				g.drawLine(z*cellWidth,0, z*cellWidth, getHeight());	
			}	
		String message=app.columns + "x" + app.rows;
		g.setColor(0);
		g.fillRect(1, 1, g.getFont().stringWidth(message)+1, g.getFont().getHeight()+1);
		g.setColor(0xFF0000);
		g.drawString(message, 2, 2, anchor);
		repaint();
		serviceRepaints();
    }

    private void handleMenu(String command) {
	if (command.equals(app.texty[34])) {
	    newGame();
   	} else if (command.equals(app.texty[52])) {
	    resume();
	} else if (command.equals(app.texty[35])) {		
	    state=STATE_SIZE;
	    drawSizeHint();		
	} else if (command.equals(app.texty[46])) {
	    app.menu(command);
	} else if (command.equals(app.texty[44])) {
		pendingShow=true;
		app.display.setCurrent(null);
    System.out.println("#MIN");  
	} else if (command.equals(app.texty[7])) {
	    app.menu(command);
	} else if (command.equals(app.texty[36])) {
		app.show(app.menu_list);
	} else if (command.equals(app.texty[37])) {
		//store it
		resume();
		app.savePosition();
		exit();
	}
    }
    
    /**
     * rotate the tile under the cursor
     */
    final void rotateTile() {
    		int type,newType;
			type=grid[lx][ly];
			newType=0;
			// Each step turns the tile within its own group (1-4, 5-8, 9-10, 11-14), so repeated
			// presses cycle back, e.g. 1, 4, 3, 2, 1.
			if (type==1) {newType=4;
			} else if (type==2) {newType=1;
			} else if (type==3) { newType=2;
			} else if (type==4) {newType=3;
			} else if (type==5) {newType=8;
			} else if (type==6) {newType=5;
			} else if (type==7) {newType=6;
			} else if (type==8) {newType=7;
			} else if (type==9) {newType=10;
			} else if (type==10) {newType=9;
			} else if (type==11) { newType=14;
			} else if (type==12) { newType=11;
			} else if (type==13) { newType=12;
			} else if (type==14) { newType=13;
			} else { newType=type; } 
			grid[lx][ly] = newType;
			// Keep the array from before the rotation. resetPower allocates a new powered array,
			// so redrawChanged can compare old and new power per cell.
			lastRendered=powered;
			resetPower();
			showWin();
    }
    /**
     * show the result form once every tile is powered
     */
    private void showWin() {

			if (isSolved()) {				
				// Large arrays are released before the result form is built. The board cannot be
				// redrawn again until newGame.
				tiles=null;
				litTiles=null;
				grid=null;
				powered=null;
				System.gc();
				
				long elapsed=(System.currentTimeMillis()-startTime);
				finalTime=elapsed;				
				start.clearPositions();
				
				app.resultForm=new Form(app.texty[16]);
				app.resultForm.append(app.icons[1]);
				
				// millis is the millisecond part: elapsed 3723456 gives 01:02:03.456.
				long millis=Math.abs((elapsed/1000) * 1000 - elapsed);
				long seconds=elapsed/1000;
				int[] s=new int[]{0,0,0};
				s[0]=(int)(seconds / 3600);
				long rest=seconds - 3600 * s[0];
				s[1]=(int)(rest / 60);
				rest=rest - 60 * s[1];
				s[2]=(int) rest;
					String time=(padNumber(s[0]) + ":" + padNumber(s[1]) +
					":" + padNumber(s[2]) + "." + padNumber((int) millis, 3));
				// A game under one second shows a label instead of the time.
				if (seconds<1L) {
					time=app.texty[45];
				}
				stopTimer();
				startTime=0L;
					app.resultForm.append(new StringItem(app.texty[17], app.columns + "x" +
							            app.rows));
					app.resultForm.append(new StringItem(app.texty[18], time));
					vibrate();
					
					app.resultForm.addCommand(app.back);
					app.show(app.resultForm);
			}
	}
    private String padNumber(int num) { return padNumber(num, 2); }
    /**
     * Left-pads with zeros: padNumber(7) is "07" and padNumber(45, 3) is "045". Longer numbers are
     * kept whole.
     */
    static String padNumber(int num,int digits) {
	String n="" + num;
	while (n.length()<digits) n="0"+n;
	return n;
    }

	/**
	 * wrap the cursor and redraw after a move
	 */
	final void afterMove(int action) {	
		
		if (lx < 0) {
			// loop to end
			lx=app.columns - 1;				
		} else if (lx>app.columns-1) {
			// loop to start
			lx=0;
		}
		if (ly < 0) {
			// loop to end
			ly=app.rows - 1;				
		} else if (ly>app.rows-1) {
			// loop to start
			ly=0;
		}
		// FIRE means a tile was rotated, so cells with changed power are repainted. Any other
		// action only moves the cursor.
		if (action!=FIRE) redraw(false,true); else redrawChanged();
		
			}

	int moved=0;
	int px,py;

    protected final void keyPressed(int keyCode) {
    	int action = -999;
    	try{ 
    	action=getGameAction(keyCode);
    	} catch (Exception ex) {};
    	boolean handled=false;
    		if (state==STATE_GAME) {
				resume();
				lastAction=action;
				if (action == LEFT) {
					startRepeatTimer();
					lx--;
				} else if (action == RIGHT) {
					startRepeatTimer();
					lx++;
				} else if (action == UP) {
					startRepeatTimer();
					ly--;
				} else if (action == DOWN) {
					startRepeatTimer();
					ly++;				
				} else if (keyCode == Canvas.KEY_NUM0 | keyCode == Canvas.KEY_STAR | keyCode == Canvas.KEY_POUND | keyCode == -11 | keyCode == -8) {		
					stopTimer();		
					app.savePosition();
					// Records elapsed time and switches to STATE_PAUSED, as when the canvas is
					// hidden.
					hideNotify();
					// handled skips afterMove, so the board is not drawn over the menu.
					handled = true;
					menuIndex = 0;
					drawMenu();
				} else if (action == FIRE) {
					startRepeatTimer();
					rotateTile();	
				}
			if (!handled) afterMove(action);
				} else if (state==STATE_PAUSED) {
				pendingShow=false;
				if (action == DOWN) {
					menuIndex++;
				} else if (action == UP) {
					menuIndex--;
				}
				if (menuIndex < 0) {
					menuIndex=options.length - 1;
				} else if (menuIndex > options.length - 1) {
					menuIndex=0;
				}
				drawMenu();						
				if (action == FIRE) {
					handleMenu( options[menuIndex]);
					return;
				} else if (keyCode == Canvas.KEY_NUM0 | keyCode == Canvas.KEY_STAR | keyCode == Canvas.KEY_POUND | keyCode == -11 | keyCode == -8) {
					resume();
					redraw(true,true);
					return;
				}
			}
			else if (state==STATE_SIZE) {	
			 lastAction=action;
		    if (action==RIGHT) {		    	    	
		    	startRepeatTimer();
		    	app.columns++;		    		    
		    } else if (action==LEFT) {
		    	startRepeatTimer();
		    	app.columns--;		    	
		    } else if (action==DOWN) {
		    	startRepeatTimer();
		    	app.rows++;		    	
		    } else if (action==UP) {
		    	startRepeatTimer();
		    	app.rows--;		    	
		    }		    
		    clampSize();			    
		    if (keyCode == Canvas.KEY_NUM0 | keyCode == Canvas.KEY_STAR | keyCode == Canvas.KEY_POUND | keyCode == -11 | keyCode == -8) {
		    	// cancel: restore the size of the running game
		    	int height=grid[0].length;
				int width=grid.length;
				app.columns=width;
				app.rows=height;
				
		    	state=STATE_GAME;	    	   	
		    	resume();
		    	redraw(true,true);
				return;		    				    	
		    } else if (action==FIRE) {
				app.saveSettings();
				newGame();
			return;				
		    }	    
		    drawSizeHint();
		    }
    }

	final void clampSize() {
		// The upper limits keep cells at least minCellSize pixels, so a 240-pixel width allows 48
		// columns. The lower limit is 3.
		int maxW=getWidth()/minCellSize;
		int maxH=getHeight()/minCellSize;
		
		if (app.rows<3) {
			app.rows=3;
		} else if (app.columns>maxW) {
			app.columns=maxW;
		}
		if (app.columns<3) {
			app.columns=3;
		} else if (app.rows>maxH) {
			app.rows=maxH;
		}
	}

	private void drawMenu() {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());	

		g.setColor(0xAAAAAA);
		
			g.drawString(app.formatTime(ts + ""), getWidth()-5,5,Graphics.TOP | Graphics.RIGHT);

		int height=g.getFont().getHeight();
		
		int options_HEIGHT=options.length * height;
		
		int selectedY=(menuIndex+1) * height;
		g.setColor(0xFFFFFF);
		int startY=0;
		// If all rows fit, they are bottom-aligned with a 5-pixel margin. Otherwise the list
		// scrolls to keep the selection near mid-screen. 20 rows of 15 pixels on a 240-pixel
		// screen with menuIndex 12 gives startY -75.
		if (options_HEIGHT<=getHeight()) {
			// plenty of room
			startY = getHeight() - 5 - (height * options.length);
		}
		else if (selectedY<=getHeight()/2) {
			// top
			startY=0;
		}
		else if (options_HEIGHT>getHeight()) {
			// scroll
			startY=0 - (selectedY - (getHeight()/2));
		}
		menuY=startY;
			//gradient behind the menu text
			g.drawImage(menuGradients[1],0,startY-2, Graphics.TOP |Graphics.LEFT);	
				for (int index=0;index<=options.length-1;index++) {
				    g.setColor(0xFFFFFF);
					if (index==menuIndex) {
						g.setColor(0xABABAB);
						g.drawRect(0, startY + (index * height),
						getWidth()-1, height-1);
						g.setColor(0xFFFF00);
					}
					g.drawString( options[index], 5, startY + (index * height),
					Graphics.TOP |Graphics.LEFT);
				}					
			repaint();
			serviceRepaints();
	}
}
