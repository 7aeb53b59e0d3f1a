/*
 * MIDlet that drives the game: it builds localized menus and commands, and stores settings, a
 * saved position, per-size score tables and the last player name through RecordStorage. Board hra
 * holds the game state, and this class reads and writes its grid, colors, timing and layout
 * fields. Every shown screen routes its commands to commandAction, which dispatches on the current
 * Displayable. menu() compares its argument by reference against entries of texty, so callers pass
 * those same String objects.
 */
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class start extends MIDlet implements CommandListener{
Display display = null;

public start(){
	display = Display.getDisplay(this);
}

boolean started = false;
/**
 * The started flag makes setup run on the first call and again after a language change clears it;
 * later calls only show the board if it set pendingShow.
 */
protected void startApp() throws MIDletStateChangeException{
	if (!started){
	started = true;
	hra = new Board(this);

	// Icons are optional: a missing resource leaves null, which List.append accepts as no image.
	try{icons[0] = Image.createImage("/b");}catch(Exception c){icons[0] = null;}
 	try{icons[1] = Image.createImage("/c");}catch(Exception c){icons[1] = null;}

	// Must run after hra exists because it writes hra.colors; jazyk stays -1 when no settings
	// record exists, which marks a new user.
	loadSettings();
	boolean new_user = false;

		if ( jazyk == -1 ){
			jazyk = 0;
			new_user = true;
		}

	texty = Strings.getTexts(jazyk);
	// Board menu labels, in order: Continue, New Game, Change Size, Settings, Minimize, Top 10,
	// About, Exit.
	hra.options = new String[] {texty[52],texty[34],texty[35],texty[36],texty[44],texty[46],texty[7],texty[37]};

	hra.initMenu();

	OK = new Command(texty[0], Command.OK, 1);
	back = new Command(texty[1], Command.BACK, 1);
	all_score = new Command(texty[49], Command.ITEM, 1);
	list1 = new List(titul,List.IMPLICIT);

	menu_list = new List(texty[2],List.IMPLICIT);

	// Rows are Colors, User Colors, Language and Delete Settings; commandAction hands the chosen
	// row's string back to menu().
	menu_list.append(texty[39],icons[0]);
	menu_list.append(texty[4],icons[0]);
	menu_list.append(texty[20],icons[0]);
	menu_list.append(texty[29],icons[0]);

	menu_list.addCommand(OK);
	menu_list.addCommand(back);

	// Priama hra

		if(!new_user){
			// A returning user resumes a saved position or else gets a new game; a new user is
			// sent to the language list first.
			if (loadPosition() == true){
				try{ show(hra); }catch(Exception barbar){}
			}else{
				menu(texty[5]);
			}
		}else{
			menu(texty[20]);
		}
	}else{
		try{ if (hra.pendingShow){ hra.pendingShow = false; show(hra); } }catch(Exception barbar){}

	}
}

protected void pauseApp(){}

protected void destroyApp(boolean unconditional) throws MIDletStateChangeException{}

static void clearPositions(){
	RecordStorage.deleteStore("_pos");
	RecordStorage.deleteStore("_pos0");
	RecordStorage.deleteStore("_pos1");
}

/**
 * Saves columns, rows, elapsed ms, lx, ly, then one string per board row whose chars are the cell
 * values; a 12x12 board gives 5 + 12 = 17 strings. Any exception abandons the save silently.
 */
void savePosition(){
	try{
	long vysledny_cas = 0;

	Vector vystup = new Vector();
	vystup.addElement(columns + "");
	vystup.addElement(rows + "");
	// Elapsed time is stored instead of the start time so loadPosition can rebase it onto the
	// current clock.
	vysledny_cas = System.currentTimeMillis() - hra.startTime;
	vystup.addElement(vysledny_cas + "");
	vystup.addElement(hra.lx + "");
	vystup.addElement(hra.ly + "");

	// each board row is stored as a string of cell values
	String riadok = null;
	for (int riadky = 0; riadky <= hra.grid[0].length -1; riadky++){
		riadok = "";
		for (int polozky = 0; polozky <= hra.grid.length -1; polozky++){
			// Each cell becomes one char, so values round-trip only within 0..65535.
			riadok += (char) hra.grid[polozky][riadky];
		}
		vystup.addElement(riadok);
	}
	RecordStorage.saveStrings("_pos", vystup);
	}catch(Exception barbar){}
}

/**
 * Returns true only when every saved field parsed. On any exception it prints the error, resets
 * the board and returns false, and state stays 0 until the very end.
 */
boolean loadPosition(){
hra.state = 0;
boolean vysledok = false;
Vector vstup = RecordStorage.loadStrings("_pos");

try{
	// loadStrings gives an empty Vector for a missing store, so the size test decides whether a
	// position exists.
	vysledok = !vstup.equals(null) & vstup.size() > 0;

	if (vysledok == false) return false;
	columns = Integer.parseInt( (String) vstup.elementAt(0));
	rows = Integer.parseInt( (String) vstup.elementAt(1));
	hra.lx = Integer.parseInt( (String) vstup.elementAt(3));
	hra.ly = Integer.parseInt( (String) vstup.elementAt(4));
	// Called after lx and ly are set and before cellWidth and cellHeight are read below.
	hra.computeLayout();

	hra.centerX = columns / 2;
	hra.centerY = rows / 2;
	hra.boardWidth = hra.cellWidth * columns;
	hra.boardHeight = hra.cellHeight * rows;
	hra.grid = new int[columns][rows];
	hra.powered = new boolean[columns][rows];
	hra.loadTiles();

	String riadok = null;
	for (int riadky = 0; riadky <= rows -1; riadky++){
		// Board rows start at index 5, after the five header values; a missing row throws and
		// takes the reset path.
		riadok = (String) vstup.elementAt(riadky +5);
		for (int polozky = 0; polozky <= riadok.length() -1; polozky++){
			hra.grid[polozky][riadky] = riadok.charAt(polozky);
		}
	}
	hra.resetPower();
	hra.redraw(true,true);
	// Rebases the clock so play continues from the saved time: a saved 30000 puts startTime 30 s
	// before now.
	hra.startTime = System.currentTimeMillis() - Integer.parseInt( (String) vstup.elementAt(2));
	hra.state = Board.STATE_GAME;
}catch(Exception barbar){
	System.out.println(barbar+ "");
	hra.reset();
	return false;
}
return true;
}

/**
 * Field order is language, columns, rows, then each color; loadSettings reads them back in the
 * same order.
 */
void saveSettings(){
	Vector out = new Vector();
	out.addElement(jazyk + "");
	out.addElement(columns + "");
	out.addElement(rows + "");

	for (int r = 0 ; r <= hra.colors.length -1; r++){
		out.addElement(hra.colors[r] + "");

	}
	RecordStorage.saveStrings("~hydra", out);

}

void loadSettings(){
	Vector out = RecordStorage.loadStrings("~hydra");
	try{
		// Parsing stops at the first missing or bad field, so earlier fields keep loaded values
		// and later ones keep their defaults.
		jazyk = Integer.parseInt( (String) out.elementAt(0));
		columns = Integer.parseInt( (String) out.elementAt(1));
		rows = Integer.parseInt( (String) out.elementAt(2));
		for (int r = 0 ; r <= hra.colors.length -1; r++){
			hra.colors[r] = Integer.parseInt( (String) out.elementAt(r +3));
			if (hra.colors[r] > 0xffffff) hra.colors[r] = 0xffffff;
		}
	}catch(Exception barbar){}
	// Only values above the table size are reset, so -1 survives as the new-user marker.
	if (jazyk > Strings.texts.length -1) jazyk = 0;
}

/**
 * Reads digits right to left while the place value grows by 16: "1A" gives 10*1 + 1*16 = 26.
 * Returns -1 on any non-hex character and 0 for an empty string.
 */
int parseHex(String hex){
hex = hex.toUpperCase();
int vysledok = 0;
int mult = 1;
int err = 0;

String h = null;
	for (int r = hex.length() -1; r >= 0; r--){
		h = ("" + hex.charAt(r));
		err = 0;
		for (int int_r = 0; int_r <= hexa.length - 1; int_r++){
			if (hexa[int_r].equals(h)){
				err = 1;
				vysledok += (int_r * mult);
				break;
			}

		}
		if (err == 0) return -1;
		mult *= 16;
	}
	return vysledok;
}

void show(Displayable obj){
	display.setCurrent(obj);
	// Every screen gets this MIDlet as its listener, so all commands end in commandAction.
	obj.setCommandListener(this);
}

/**
 * The store "~WxH" holds time and name pairs, kept ascending by addScore; each pair is listed with
 * its rank and formatted time, followed by the average of the times that parse.
 */
void showScores(String velkost_obrazovky){
Vector scores = null;

	scores_form = null;
	scores_form = new Form(texty[46]);
	scores = RecordStorage.loadStrings("~" + velkost_obrazovky);
	scores_form.append(new StringItem(velkost_obrazovky,""));
	scores_form.append("\n");
	int z = 1;
	long vysledok = 0;
	int vyskyty = 0;

	for (int r = 0; r <= scores.size() -1; r = r+2){
		scores_form.append(new StringItem(z + ". " + scores.elementAt(r+1), " " + formatTime( (String) scores.elementAt(r))));
		try{ vysledok += Long.parseLong( (String) scores.elementAt(r)); vyskyty ++; }catch(Exception barbar){}
		z++;
	}
	// With no parseable times vyskyty is 0, the division throws, and the average line is skipped.
	try{ scores_form.append(new StringItem(texty[50], " " + formatTime(vysledok / vyskyty + ""))); }catch(Exception barbar){}
	scores_form.addCommand(OK);
	scores_form.addCommand(all_score);
	show(scores_form);
}
void showScores(int sirka, int vyska){
	// A 12x12 board reads the store "~12x12".
	showScores(sirka + "x" + vyska);
}
static String padZeros(String text, int kolko){
	   String vystup = text;
	   // Left-pads with zeros: ("ff", 6) gives "0000ff"; text already long enough is unchanged.
	   while(vystup.length() < kolko){ vystup = "0" + vystup; }
	   return vystup;
	}

void menu(String text){

	if (text == texty[4]){
		list_nastavenia = new Form(texty[4] + " (#RRGGBB)");
		colorFields = new TextField[hra.colors.length];
		for (int r = 0; r <= hra.colors.length -1; r++){
			try{list_nastavenia.append(Board.createFilledImage(16,16,hra.colors[r],0));}catch(Exception bar){}
			if (r != hra.colors.length -1){
				// Each field shows its color as six hex digits, and 6 is the field's maximum
				// length, so parseHex never sees more than 0xFFFFFF. A mask of 0 leaves the field
				// unconstrained.
				colorFields[r] = new TextField(texty[22 + r],padZeros(Integer.toHexString(hra.colors[r]),6),6, TextField.CONSTRAINT_MASK & 0);
			}else{
				// The last color is labeled Lines instead of taking the next selection label.
				colorFields[r] = new TextField(texty[38],padZeros(Integer.toHexString(hra.colors[r]),6),6, TextField.CONSTRAINT_MASK & 0);
			}
			list_nastavenia.append(colorFields[r]);
		}
		list_nastavenia.addCommand(OK);
		show(list_nastavenia);
	}else if (text == texty[39]){
		list_fg = null;
		list_fg = new List(texty[39],List.IMPLICIT);
		try{
			// Presets Default, Original, Orange and Random; their list index selects the matching
			// palette row in commandAction, and index 3 means random.
			for (int int_r = 40; int_r <= 43; int_r++){ list_fg.append(texty[int_r],icons[0]); }
		}catch(Exception barbar){}
		list_fg.addCommand(back);
		list_fg.addCommand(OK);
		show(list_fg);
	}else if (text == texty[29]){
		// Calls hra.reset(), then recurses into the new-game branch.
		hra.reset();
		menu(texty[5]);
	}else if (text == texty[20]){
		list_ln = new List(texty[20],List.IMPLICIT);
		// Shows entry 21 of every language row, so the selected index equals the language number.
		for (int int_r = 0; int_r <= Strings.texts.length -1; int_r++){ list_ln.append(Strings.texts[int_r][21],icons[0]); }
		list_ln.addCommand(OK);
		show(list_ln);

	}else if (text == texty[46]){
		showScores(columns,rows);
	}else if (text == texty[7]){
		scores_form = null;
		scores_form = new Form(texty[7]);
		// The about screen reuses scores_form, so OK on it ends in endGame like the score screens.
		scores_form.append(icons[1]);
		scores_form.append(new StringItem(titul, " " + vyrobky));
		scores_form.append(new StringItem(texty[10]," Jan Novak"));
		scores_form.append(new StringItem(texty[11]," games.example"));

		scores_form.append(new StringItem(texty[12]," 123-456-789"));

		scores_form.addCommand(OK);
		show(scores_form);
	}else if (text == texty[5]){
		// The board is shown first; NewGameTask then runs on the timer thread about 1 ms later and
		// cancels the repeating schedule on its first run.
		System.gc();
		show(hra);
		timer = new Timer();
		timer_task = new NewGameTask(this);
		timer.schedule(timer_task,1,1);
	}
}

/**
 * Converts milliseconds to seconds: "12345" becomes 12 and 345, and the remainder goes through
 * Board.padNumber to 3 places. Input that does not parse is returned unchanged.
 */
String formatTime(String vstup){
String novy = "";
	try{
	long cas = Long.parseLong(vstup);
	long os_s = cas / 1000;
	long int_s = cas - os_s * 1000;
	novy = os_s + "." + Board.padNumber( (int) int_s,3);
	novy += " s.";
	}catch(Exception barb){ return vstup; }
	return novy;
}

/**
 * Inserts the pair before the first saved time that is larger, keeping the list ascending; equal
 * times go after existing ones, and a time larger than all of them is appended.
 */
void addScore(String meno, long skore){
Vector scores = null;
	scores = RecordStorage.loadStrings("~" + columns + "x" + rows);

	boolean contin = true;
	try{
	for (int r = 0; r <= scores.size()-1; r = r+2){

			try{if  ( skore < Long.parseLong( (String) scores.elementAt(r))){
				scores.insertElementAt(skore + "",r);
				scores.insertElementAt(meno,r +1);
				contin = false;
				break;
				}
			}catch(Exception barbar){}
	}
		if (contin){
				scores.addElement(skore + "");
				scores.addElement(meno);
		}
		// keep only the best ten entries (time and name pairs)
		try{scores.removeElementAt(20);scores.removeElementAt(20);}catch(Exception barbar){}
		RecordStorage.saveStrings("~" + columns + "x" + rows, scores);
	}catch(Exception barbar){}
}

/**
 * Fewer than 10 saved pairs always qualifies; otherwise the time must be strictly below some saved
 * time.
 */
boolean qualifiesForScore(long skore){
boolean retval = false;
Vector scores = null;
	scores = RecordStorage.loadStrings("~" + columns + "x" + rows);

	if (scores.size() < 20){
		return true;
	}else{
		for (int r = 0; r <= scores.size()-1; r = r+2){
			try{
			if  ( skore < Long.parseLong( (String) scores.elementAt(r))){ retval = true;  break; }
			}catch(Exception barbar){}
		}
}
	return retval;
}

void endGame(){
		hra.resume();
		show(hra);
}

static String loadLastName(){
String retval = "";
	try{ retval  = (String) RecordStorage.loadStrings("last").elementAt(0); }catch(Exception barbar){}
	// Returns "" when nothing is saved or the name is longer than the 25-character name field.
	if (retval.length() > 25) retval="";
	return retval;
}

static void saveLastName(String meno){
	Vector out = new Vector();
	out.addElement(meno);
	RecordStorage.saveStrings("last", out);
}

public void commandAction(Command c,Displayable d){
// Back is tested first on every screen. On the result screen it asks for a name when the time
// qualifies and otherwise starts a new game; on any other screen it returns to the board.
if (c.equals(back)){
	if (d.equals(resultForm)){
		if (qualifiesForScore(hra.finalTime))  {
			nameForm = new Form(texty[46]);
			meno = new TextField(texty[48],loadLastName(),25,TextField.CONSTRAINT_MASK & 0);
			nameForm.append(meno);
			nameForm.addCommand(OK);
			show(nameForm);
		}else{ menu(texty[5]);}
	}else{ endGame(); }
}else
if (d.equals(l_ls)){
	try{ showScores(l_ls.getString(l_ls.getSelectedIndex())); }catch(Exception barbar){}
}else
if (c.equals(all_score)){
	l_ls = new List(texty[49],List.IMPLICIT);
	String[] s = RecordStorage.listStores();
	for (int r = 0; r <= s.length -1; r++){
		// Only stores starting with "~" and containing "x" count as score tables, which leaves out
		// "~hydra"; the "~" is stripped here, and showScores adds it back.
		if ( (s[r].startsWith("~") & (s[r].indexOf("x") != -1))) { l_ls.append(s[r].substring(1),icons[0]); }
	}
	l_ls.addCommand(OK);
	l_ls.addCommand(back);
	show(l_ls);
}else
if (d.equals(nameForm)){
	// Names of two or fewer characters leave the name form open.
	if (meno.getString().length() > 2){
		saveLastName(meno.getString());
		addScore(meno.getString(), hra.finalTime);
		menu(texty[5]);
	}
}else
if (d.equals(scores_form)){
	endGame();
}else
if (d.equals(menu_list)){
	menu(menu_list.getString(menu_list.getSelectedIndex()));
}else
if(d.equals(list_ln)){
	jazyk = list_ln.getSelectedIndex();
	started = false;
	saveSettings();
	try { startApp(); }catch(Exception barbar){}
}else
if (d.equals(list_fg)){

	// Preset palettes for list indexes 0 to 2; index 3 instead fills six colors with random values
	// below 0x1000000.
	int farbe[][] = { {0x393900,0xffff00,0,0xff,0xffffff,0x393900},{0x095910,0xffff00,0,0x00ff00,0xff0000,0xbbbbbb},
	 {0xffffcc,0,0xffffff,0xffd64b,0xafe68e,0xf1f5c7}};
	int selected = list_fg.getSelectedIndex();

	if (selected == 3){
		for (int r = 0; r <= 5; r++){
  		hra.colors[r] = Math.abs(hra.rand.nextInt()) % 0x1000000;
  		}
	}else{
			try{hra.colors = farbe[selected];}catch(Exception barbar){}
	}
	saveSettings();
	hra.loadTiles();
	hra.redraw(true,true);
	endGame();
}else
if (d.equals(list_nastavenia)){
	// Size form: each dimension must be at least 3 and at most the canvas size divided by 5, so a
	// 240-pixel-wide canvas allows up to 48 columns. Bad values are corrected in the fields, and
	// the form stays open.
	if (list_nastavenia.getTitle().equals(texty[3])){
		columns = Integer.parseInt(sizeFields[0].getString());
		rows = Integer.parseInt(sizeFields[1].getString());
		int predpokladana_sirka = hra.getWidth()/5;
		int predpokladana_vyska = hra.getHeight()/5;

		boolean vysledok = true;
		if (columns < 3){ vysledok = false; sizeFields[0].setString("3"); }
		if (rows < 3){ vysledok = false; sizeFields[1].setString("3"); }

		if (rows > predpokladana_vyska){ sizeFields[1].setString(predpokladana_vyska + ""); vysledok = false; }
		if (columns > predpokladana_sirka){ sizeFields[0].setString(predpokladana_sirka + ""); vysledok = false; }

		if (vysledok){
		saveSettings();
		show(hra);
		}

	}else{
		// Custom colors: any field that is not hex keeps the form open; otherwise the colors are
		// saved and the tiles are rebuilt.
		boolean vysledok = true;
		for (int r= 0; r <= hra.colors.length -1; r++){
		hra.colors[r] = parseHex(colorFields[r].getString());
			if (hra.colors[r] == -1) vysledok = false;
		}
		if (vysledok){
			saveSettings();
			hra.loadTiles();
			hra.redraw(true,true);
			endGame();
		}
	}
}

else
if (d.equals(list1)){
	menu(list1.getString(list1.getSelectedIndex()));
}
}

Board hra;
String titul = "Hydro";
String vyrobky = "V1.10";
TextField[] colorFields;

List l_ls;

List list1;
List menu_list;
Form resultForm = null;
List list_ln;
List list_fg;

/**
 * -1 means no language has been saved yet.
 */
int jazyk = -1;

/**
 * The index of each entry is its digit value, which parseHex relies on.
 */
String[] hexa = {"0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F"};

NewGameTask timer_task;
Timer timer;

/**
 * Default board size before settings load.
 */
int columns = 12;
int rows = 12;

String[] texty;
Command OK, back;
Command all_score;

TextField[] sizeFields = new TextField[2];
Form list_nastavenia;
Form scores_form;
TextField meno;
Form nameForm;

Image[] icons = new Image[2];
}
