import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class is the splash screen that displays the company logo at the beginning
 * of the application.
 *
 */
public final class SplashCanvas extends FullCanvas implements Runnable {
    public MainMidlet midlet;
    public Thread thread;
    public Image logoImage;

    public SplashCanvas(MainMidlet midlet) {
        this.midlet = midlet;
        try {
        	// If loading fails, logoImage stays null and paint will then throw.
        	logoImage= Image.createImage("/CompanyLogo.i");
        } catch (Exception e) {
            System.out.println("logo image not found\n" + e);
        }
    }
    
    public final void paint(Graphics g) {
    	g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight() );
		// With BOTTOM anchoring at half the image height below centre, the logo is centred
		// vertically.
		g.drawImage(logoImage, getWidth() / 2, getHeight() / 2 + logoImage.getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public final void run() {
    	// Building the race screen happens on this thread while the splash screen remains
    	// displayed.
    	this.midlet.raceScreen = new RaceCanvas(this.midlet); //create the race screen
    	this.midlet.raceScreen.changeScreen(11);
    	// Asks to free memory used while loading before the race starts.
    	System.gc();
      }
}
