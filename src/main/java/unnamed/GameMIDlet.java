/*
 * Shows the game and starts its engine thread on the MIDlet's first start; pausing and destroying
 * do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Creates the one GameEngine, shows it and starts its thread.
 */
public final class GameMIDlet extends MIDlet
{
    private GameEngine engine;

    protected void startApp()
    {
        // startApp also runs on resume, so this check keeps a second engine and thread from
        // starting.
        if (engine == null)
        {
            engine = new GameEngine();
            Display.getDisplay(this).setCurrent(engine);
            new Thread(engine).start();
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}
