/*
 * Entry point that builds the main canvas and, on the first start only, shows a splash screen that
 * leads to it.
 */
package indo;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Indo extends MIDlet {

    Display display;
    /**
     * Static so other classes can reach the display and quitApp; set in the constructor and
     * cleared by quitApp.
     */
    static Indo instance;
    QuranCanvas quranCanvas;

    public Indo() {
        instance = this;
        display = Display.getDisplay(this);
        quranCanvas = new QuranCanvas();
    }

    public void startApp() {
      // The display has no current screen only before anything is shown, so resuming after
      // pauseApp keeps the current screen.
      if (display.getCurrent() == null) {
        new SplashCanvas(display, quranCanvas);
      }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void quitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
