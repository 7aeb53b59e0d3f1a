/**
 * Holds every UI label in two parallel rows, Slovak at index 0 and English at index 1, so a
 * position names the same label in each language and position 21 holds that language's own name.
 * getTexts returns a copy of one row, so callers may keep or change it without touching the table;
 * lang must be 0 or 1, or the lookup throws.
 */
final public class Strings {
	static String texts[][] = {
		{"OK","Späť", "Nastavenia", "Veľkosť", "Vlastné farby", "Nová hra", "Nastavenia", "O hre", "Koniec", "Čakajte...", "Vyrobil", "Web", "ICQ", "max.", "Šírka", "Výška", "Koniec hry", "Prejdené ", "Čas ", " s.", "Jazyk", "Slovenčina", "Označenie -pozadie", "Označenie", "Pozadie", "Vyfarbené", "Prázdne", "Vytváram obrázky", "Vytváram pole", "Vymaž nastavenia", "Pokračovať", "Menu", "Koniec", "Zrušiť hru", "Nová hra", "Zmeniť veľkosť", "Nastavenia", "Koniec", "Čiary", "Farby", "Základná", "Originál", "Oranžová", "Náhodná", "Minimalizovať", "Neznámy", "Top 10", "Web Top", "Napíš svoje meno", "Všetky", "Priemer", "Kliknutí", "Pokračovať"},
		{"OK","Back", "Settings", "Size", "User Colors", "New Game", "Settings", "About", "Exit", "Please Wait...", "Author", "Web", "ICQ", "max.", "Width", "Height", "Game Over", "Size", "Playing Time ", " s.", "Language", "English", "Selection -background", "Selection", "Background", "Filled", "Empty", "Creating Images", "Creating Arrays", "Delete Settings", "Continue", "Menu", "Exit", "Cancel Game", "New Game", "Change Size", "Settings", "Exit", "Lines", "Colors", "Default", "Original", "Orange", "Random", "Minimize", "Unknown", "Top 10", "Web Top", "Write Your Name", "All", "Average", "Clicks", "Continue"}
	};

static String[] getTexts(int lang) {
	String text[] = new String[ texts[lang].length ];
	System.arraycopy(texts[lang], 0, text, 0, text.length);
	return text;
}

}
