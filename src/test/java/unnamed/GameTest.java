/*
 * Builds the shared test fixture. A headless MicroEmulator device is created once and kept in a
 * static for the rest of the run. Before each test a new GameEngine is built, loaded and cleared
 * of pending input. Helpers turn key codes into keyPressed and keyReleased calls and advance the
 * engine one tick at a time. Other helpers look up actors of the loaded level by type.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.Timeout;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Base of the tests: a headless MicroEmulator device, then the engine with the shipped level
 * loaded as GameEngine.run loads it. Keys are sent as MicroEmulator sends them.
 */
public abstract class GameTest
{
    /**
     * Negative codes for the arrow and fire keys, as MicroEmulator passes them to keyPressed and
     * keyReleased.
     */
    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5;

    /**
     * Static, so the device is built by the first test of any subclass and reused by every later
     * test in the same JVM.
     */
    private static boolean deviceReady;
    protected GameEngine engine;

    /** A tick that never ends fails its test instead of stopping the run. */
    @Rule
    public Timeout timeout = Timeout.seconds(10);

    @Before
    public void startGame() throws Exception
    {
        if (!deviceReady)
        {
            EmulatorContext context = new EmulatorContext()
            {
                // A display component with no window, which lets tests run without a screen.
                private final DisplayComponent display = new NoUiDisplayComponent();
                private final InputMethod input = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return display; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fonts; }
                // Resources load through the class loader of this anonymous class, so the level
                // files come from the test classpath.
                public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
                public boolean platformRequest(String url) { return false; }
            };
            DeviceFactory.setDevice(DeviceImpl.create(context, getClass().getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
            deviceReady = true;
        }
        engine = new GameEngine();
        engine.load();
        // Clears any input left over from loading, so each test starts with nothing pressed,
        // tapped or released.
        GameEngine.consumeInput();
    }

    /**
     * Calls engine.tick count times in a row with no painting, so state reflects exactly count
     * updates.
     */
    void ticks(int count)
    {
        for (int i = 0; i < count; i++)
        {
            engine.tick();
        }
    }

    void press(int key)
    {
        engine.keyPressed(key);
    }

    void release(int key)
    {
        engine.keyReleased(key);
    }

    /** Presses the key, holds it for the given ticks and releases it. */
    void hold(int key, int count)
    {
        press(key);
        ticks(count);
        release(key);
    }

    /** The first actor of the type in the shipped level. */
    Actor first(int type)
    {
        for (int i = 0; i < GameEngine.actors.length; i++)
        {
            if (GameEngine.actors[i].type == type)
            {
                return GameEngine.actors[i];
            }
        }
        throw new AssertionError("no actor of type " + type);
    }

    /**
     * '*' and '#' map to the MIDP star and pound codes. Any other character, such as a digit, is
     * passed on as its char code, the value MIDP uses for number keys.
     */
    static int key(char c)
    {
        return c == '*' ? Canvas.KEY_STAR : c == '#' ? Canvas.KEY_POUND : c;
    }
}
