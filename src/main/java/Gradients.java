/*
 * Builds an Image holding a vertical gradient: both colors are split into RGB channels, and each
 * row gets a color linearly interpolated from color1 at the top toward color2 at row vyska, drawn
 * as one horizontal line.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class Gradients {

static Image createGradient(int color1, int color2, int sirka, int vyska){
int rgb[][] = {{color1 >> 16 &0xff, color1 >> 8 & 0xff, color1 & 0xff},
				{color2 >> 16 &0xff, color2 >> 8 & 0xff, color2 & 0xff}};
boolean smer[] = new boolean[3];
int vzdialenost[] = new int[3];
int n;

		for(n = 0; n <= 2; n++){
			if (rgb[0][n] > rgb[1][n]){
				vzdialenost[n] = rgb[0][n] - rgb[1][n];
				smer[n] = false;
			}else{
				smer[n] = true;
				vzdialenost[n] = rgb[1][n] - rgb[0][n];
			}
		}

int i;
Image image = Image.createImage(sirka,vyska);
Graphics image_g = image.getGraphics();
int aktualna_farba[] = new int[3];

		for(i = 0; i <= vyska; i++){
			for(n = 0; n <= 2; n++){
				if (smer[n]){
					// Integer step per row: a channel going from 0 to 255 over vyska 10 gives 127
					// at row 5; vyska must be nonzero.
					aktualna_farba[n] = rgb[0][n] + ((vzdialenost[n] * i)/ vyska);
				}else{
					aktualna_farba[n] = rgb[0][n] - ((vzdialenost[n] * i)/ vyska);
				}

				if (aktualna_farba[n] < 0){ aktualna_farba[n] = 0;
				}else if (aktualna_farba[n] > 255){ aktualna_farba[n] = 255; }
			}
			image_g.setColor(aktualna_farba[0],aktualna_farba[1],aktualna_farba[2]);
			image_g.drawLine( 0, i, sirka ,i);
		}
		return image;
	}

}
