/*
 * Handles the platform's lifecycle calls for the game. The first startApp builds the extra link
 * and the single canvas, makes the canvas current and starts its timer. Later startApp calls only
 * resume the canvas, and pauseApp pauses it. destroyApp reports the end to the platform at most
 * once.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The MIDlet: starts the canvas, pauses and resumes it, and ends when the canvas asks.
 */
public final class MOHApp extends MIDlet
{

    public static ExtraLink extraLink;
    private boolean started;
    private boolean destroyed;

    public final void startApp()
    {
        // started keeps a resume after pauseApp from building a second canvas or timer.
        if(!started)
        {
            started = true;
            extraLink = new ExtraLink(this);
            GameCanvas.create(this);
            Display.getDisplay(this).setCurrent(GameCanvas.getInstance());
            GameCanvas.getInstance().startTimer();
        } else
        {
            // Back from pauseApp: the canvas is still current, so its showNotify does the resume.
            GameCanvas.getInstance().showNotify();
        }
    }

    public final void pauseApp()
    {
        GameCanvas.getInstance().pause();
    }

    public final void destroyApp(boolean unconditional)
    {
        // The canvas's timer keeps calling this after stopRunning, so the MIDlet ends only once.
        if(!destroyed)
        {
            destroyed = true;
            notifyDestroyed();
        }
    }
}
