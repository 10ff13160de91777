package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * The game: loads /level.bin, runs the tick loop, keeps the input, the map, the camera, the
 * dialog and the shared state that Actor reads and writes.
 */
public final class GameEngine extends Canvas implements Runnable
{
    /**
     * Set by the constructor. followActor reads its size through this, so a GameEngine must exist
     * before startLevel runs.
     */
    private static GameEngine instance;

    public boolean paused;

    // Level data
    public static byte[]      levelData;
    public static int[]       entityOffsets;
    public static SpriteDef[] spriteDefs;
    public static Image[]     images;
    public static short[]     hitRectTable;
    public static short[]     clampRectTable;
    public static boolean     legacyPhysics;
    public static int         tileSize;
    public static int         sideOffset;
    public static int         mapWidth;
    public static int         mapHeight;
    public static byte[][]    mapLayers;
    private static Stats[]    stats = new Stats[128];
    private static int        statsOffset;
    private static int        cursor;

    // Actors: one pooled Actor an entity, id = entity index
    public static Actor[] actors;
    public static Actor[] activeActors;
    public static int     activeCount;

    // Encounters
    public static int        encounterCount;
    public static int[]      encounterSizes;
    public static short[][]  encounterIds;
    public static int[]      encounterLengths;
    public static byte[][][] encounterData;
    public static boolean    encounterActive;
    public static boolean    encounterEnded;
    public static boolean    encounterBatch;
    public static int        encounterStep;
    public static int        encounterIndex;

    // Sequences (dialog)
    public static short[]    sequenceIds;
    public static String[][] sequenceLines;
    public static int        sequenceIndex = -1;
    public static int        sequenceLine;
    public static int        sequenceTimer;
    public static boolean    sequenceActive;
    public static boolean    dialogOpen;

    // Other shared state
    public static boolean cutscene;
    public static boolean menuOpen;
    public static boolean scriptReady;
    public static boolean scriptSignal;
    public static boolean gateOpen;
    public static int     savedX;
    public static int     savedY;
    public static int     targetX;
    public static int     targetY;

    // Camera
    public static int    cameraX;
    public static int    cameraY;
    private static Actor followed;

    // Input
    private static final int[] GAME_ACTIONS = { LEFT, RIGHT, UP, DOWN, FIRE };
    private static final int[] ACTION_BITS  = { 1, 2, 4, 8, 16 };
    private static final int[] KEY_CODES    = { KEY_STAR, KEY_NUM5, KEY_NUM2, KEY_NUM4, KEY_NUM6, KEY_NUM8,
            KEY_NUM1, KEY_NUM3, KEY_POUND };
    private static final int[] KEY_BITS     = { 64, 128, 256, 512, 1024, 2048, 4096, 8192, 65536 };
    private static int keysHeld;
    private static int keysReleased;
    private static int holdTicks;

    private static final Random random = new Random();

    public GameEngine()
    {
        instance = this;
        setFullScreenMode(true);
    }

    public static GameEngine current()
    {
        return instance;
    }

    public void run()
    {
        try
        {
            load();
        }
        catch (IOException e)
        {
            // A level that cannot be read ends the game thread here, before the first tick.
            throw new RuntimeException(e.toString());
        }
        while (true)
        {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            // Aims at one tick every 80 ms. A 30 ms tick sleeps 50 ms; an overrun still sleeps 1
            // ms, so the thread always yields.
            long wait = 80 - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(wait > 0 ? wait : 1);
            }
            catch (InterruptedException e)
            {
                // Interrupting the thread ends the loop for good.
                return;
            }
        }
    }

    /**
     * Reads /level.bin (big-endian) and the images it names, builds the actor pool and starts the
     * level:
     * <pre>
     * u8 legacyPhysics, u8 tileSize, u8 sideOffset, u8 image count N (/0.png ... /N-1.png)
     * u16 map width W, u16 map height H, u8 layer count L, L x W*H signed bytes, row by row
     * u8 defs; each: u8 flags; u8 n, n x u8 image; u8 states S, S*5 bytes data;
     *    u8 frames, each: u8 image slot, u16 srcX, u16 srcY, 12 x s16 points;
     *    u8 animations, each: u8 steps, steps x (u8 frame, u8 ticks)
     * u8 stats; each: u8 type, 9 x s16 (hp stamina maxStamina attackLow attackMid attackHigh
     *    defense hitChance critChance)
     * u16 entities E; E records as Actor.loadFromData reads them (u16 record length first)
     * E x 4 s16 hit rect, E x 4 s16 clamp rect
     * u8 encounters; each: u16 steps, u8 actors, each: u16 id, u8 keyframes, keyframes x 10 bytes
     *    (u16 time, u16 animation, u8 0, s16 x, s16 y, u8 modes)
     * u8 sequences; each: u16 owner id, u8 lines, lines x (u8 length, ASCII)
     * </pre>
     */
    public synchronized void load() throws IOException
    {
        InputStream in = getClass().getResourceAsStream("/level.bin");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // The whole file is read into memory first, because every later offset indexes levelData.
        for (int n; (n = in.read(buffer)) > 0; )
        {
            out.write(buffer, 0, n);
        }
        in.close();
        levelData = out.toByteArray();
        // Reset so that a second load starts reading from the top again.
        cursor = 0;

        legacyPhysics = next(1) != 0;
        tileSize = next(1);
        sideOffset = next(1);
        images = new Image[next(1)];
        for (int i = 0; i < images.length; i++)
        {
            images[i] = Image.createImage(getClass().getResourceAsStream("/" + i + ".png"));
        }

        mapWidth = next(2);
        mapHeight = next(2);
        // Every layer holds W*H signed bytes, so a stored value above 127 reads as negative.
        mapLayers = new byte[next(1)][mapWidth * mapHeight];
        for (int i = 0; i < mapLayers.length; i++)
        {
            System.arraycopy(levelData, cursor, mapLayers[i], 0, mapWidth * mapHeight);
            cursor += mapWidth * mapHeight;
        }

        spriteDefs = new SpriteDef[next(1)];
        for (int i = 0; i < spriteDefs.length; i++)
        {
            spriteDefs[i] = readDef();
        }

        // The stats section is only skipped here. startLevel parses it from statsOffset, so a
        // restart reads fresh values.
        statsOffset = cursor;
        // The old cursor is kept before next(1) moves it, so the explicit 1 covers the count byte.
        // With 2 entries the cursor moves by 1 + 2*19 = 39.
        cursor += 1 + next(1) * 19;

        int count = next(2);
        entityOffsets = new int[count];
        for (int i = 0; i < count; i++)
        {
            entityOffsets[i] = cursor;
            // readValue does not move the cursor, so the stored length must span the whole record,
            // its 2-byte length included.
            cursor += readValue(levelData, cursor, 2);
        }
        // 4 shorts per entity, so entity id's rect starts at id*4.
        hitRectTable = readShorts(count * 4);
        clampRectTable = readShorts(count * 4);

        encounterCount = next(1);
        encounterSizes = new int[encounterCount];
        encounterIds = new short[encounterCount][];
        encounterLengths = new int[encounterCount];
        encounterData = new byte[encounterCount][][];
        for (int i = 0; i < encounterCount; i++)
        {
            encounterLengths[i] = next(2);
            encounterSizes[i] = next(1);
            encounterIds[i] = new short[encounterSizes[i]];
            encounterData[i] = new byte[encounterSizes[i]][];
            for (int k = 0; k < encounterSizes[i]; k++)
            {
                encounterIds[i][k] = (short)next(2);
                // Each keyframe is a fixed 10 bytes.
                encounterData[i][k] = new byte[next(1) * 10];
                System.arraycopy(levelData, cursor, encounterData[i][k], 0, encounterData[i][k].length);
                cursor += encounterData[i][k].length;
            }
        }

        sequenceIds = new short[next(1)];
        sequenceLines = new String[sequenceIds.length][];
        for (int i = 0; i < sequenceIds.length; i++)
        {
            sequenceIds[i] = (short)next(2);
            sequenceLines[i] = new String[next(1)];
            for (int k = 0; k < sequenceLines[i].length; k++)
            {
                int length = next(1);
                // Bytes become chars through the platform default encoding, which is why lines are
                // kept to ASCII.
                sequenceLines[i][k] = new String(levelData, cursor, length);
                cursor += length;
            }
        }

        // One pooled Actor per entity record, so an actor's index and its entity id are the same
        // number.
        actors = new Actor[count];
        activeActors = new Actor[count];
        for (int i = 0; i < count; i++)
        {
            actors[i] = new Actor();
        }
        // startLevel ends by following Actor.hero and dereferences it, so loading the actors has
        // to set it again.
        Actor.hero = null;
        startLevel();
    }

    /**
     * All level reads share one cursor and advance it by length.
     */
    private static int next(int length)
    {
        int value = readValue(levelData, cursor, length);
        cursor += length;
        return value;
    }

    private static short[] readShorts(int count)
    {
        short[] values = new short[count];
        for (int i = 0; i < count; i++)
        {
            values[i] = (short)next(2);
        }
        return values;
    }

    private static SpriteDef readDef()
    {
        SpriteDef def = new SpriteDef();
        def.flags = next(1);
        def.imageIndices = new int[next(1)];
        for (int i = 0; i < def.imageIndices.length; i++)
        {
            def.imageIndices[i] = next(1);
        }
        def.data = new byte[next(1) * 5];
        System.arraycopy(levelData, cursor, def.data, 0, def.data.length);
        cursor += def.data.length;

        int frames = next(1);
        def.frameImage = new int[frames];
        def.frameSrcX = new int[frames];
        def.frameSrcY = new int[frames];
        def.framePoints = new short[frames][];
        for (int i = 0; i < frames; i++)
        {
            def.frameImage[i] = next(1);
            def.frameSrcX[i] = next(2);
            def.frameSrcY[i] = next(2);
            def.framePoints[i] = readShorts(12);
        }

        int animations = next(1);
        def.animFrames = new int[animations][];
        def.animTicks = new int[animations][];
        for (int i = 0; i < animations; i++)
        {
            int steps = next(1);
            def.animFrames[i] = new int[steps];
            def.animTicks[i] = new int[steps];
            for (int k = 0; k < steps; k++)
            {
                def.animFrames[i][k] = next(1);
                def.animTicks[i][k] = next(1);
            }
        }
        return def;
    }

    /**
     * Starts the level, also on restart: every pooled actor is reset and loaded again from its
     * record, the stats are read fresh, and the event state goes back to its first values.
     */
    public static void startLevel()
    {
        // Every actor is reset and reloaded before the stats are read, so a restart leaves nothing
        // from the old run.
        for (int i = 0; i < actors.length; i++)
        {
            actors[i].reset();
            actors[i].loadFromData(i);
        }
        cursor = statsOffset;
        // A new table, so loadStats returns new objects after a restart; a type the section does
        // not list stays null. Types must be below 128.
        stats = new Stats[stats.length];
        for (int n = next(1); n > 0; n--)
        {
            Stats s = stats[next(1)] = new Stats();
            s.hp = (short)next(2);
            s.stamina = (short)next(2);
            s.maxStamina = (short)next(2);
            s.attackLow = (short)next(2);
            s.attackMid = (short)next(2);
            s.attackHigh = (short)next(2);
            s.defense = (short)next(2);
            s.hitChance = (short)next(2);
            s.critChance = (short)next(2);
        }
        // Runs only after the stats table is rebuilt, so every actor sees the fresh Stats.
        for (int i = 0; i < actors.length; i++)
        {
            actors[i].initAfterLoad();
        }

        encounterActive = encounterEnded = encounterBatch = false;
        encounterStep = encounterIndex = 0;
        sequenceActive = dialogOpen = cutscene = menuOpen = false;
        scriptReady = scriptSignal = gateOpen = false;
        sequenceIndex = -1;
        sequenceLine = sequenceTimer = 0;
        savedX = savedY = 0;
        // Rebuilt last, because the flags it filters on come from the freshly loaded records.
        rebuildLinks();
        followActor(Actor.hero, true);
    }

    /**
     * One step of the game: the restart when the hero is down, every actor's update, the dialog,
     * the camera and the end of the input tick.
     */
    public synchronized void tick()
    {
        // Taken before any actor moves, so all actors see the hero's position from the start of
        // the tick.
        targetX = Actor.hero.posX;
        targetY = Actor.hero.posY;
        // Type 27 is the hero's stats, as in paint. Mask 144 is 16|128: FIRE or key 5.
        if (loadStats(27).hp == 0 && isPressed(144))
        {
            startLevel();
            // Keeps the press that restarts from also reaching the actors that update below.
            consumeInput();
        }

        for (int i = 0; i < actors.length; i++)
        {
            actors[i].update();
        }

        if (dialogOpen)
        {
            // Closes after 40 ticks, about 3.2 s at 80 ms a tick, or earlier on FIRE or key 5.
            sequenceTimer++;
            if (isPressed(144))
            {
                consumeInput();
                dialogOpen = false;
            }
            else if (sequenceTimer >= 40)
            {
                dialogOpen = false;
            }
        }

        // Outside an encounter the camera always tracks the hero.
        Actor camera = encounterActive ? followed : Actor.hero;
        // Halves the remaining distance each tick. Integer division stops 1 px short: from 0
        // toward 100 it goes 50, 75, 87, 93, 96, 98, 99 and stays.
        cameraX += (cameraGoal(camera.posX, mapWidth, getWidth()) - cameraX) / 2;
        cameraY += (cameraGoal(camera.posY, mapHeight, getHeight()) - cameraY) / 2;

        // Releases count for one tick only. holdTicks grows while any key is down.
        keysReleased = 0;
        if (keysHeld != 0)
        {
            holdTicks++;
        }
    }

    /**
     * The camera position that puts pos at the screen centre, kept inside the map.
     */
    private static int cameraGoal(int pos, int cells, int screen)
    {
        // min first, then max, so a map narrower than the screen pins the camera at 0. At pos 40,
        // screen 176 and a 160 px map, min(-48, -16) gives 0.
        int goal = Math.min(pos - screen / 2, cells * tileSize - screen);
        return Math.max(goal, 0);
    }

    /**
     * The camera follows actor while an encounter runs; snap puts it there at once.
     */
    public static void followActor(Actor actor, boolean snap)
    {
        followed = actor;
        if (snap)
        {
            cameraX = cameraGoal(actor.posX, mapWidth, instance.getWidth());
            cameraY = cameraGoal(actor.posY, mapHeight, instance.getHeight());
        }
    }

    /**
     * Refills activeActors with the actors that are neither hidden (0x10) nor removed (0x40).
     */
    public static void rebuildLinks()
    {
        // Must be called again after any actor's 0x10 or 0x40 flag changes; the list is not
        // updated by itself.
        activeCount = 0;
        for (int i = 0; i < actors.length; i++)
        {
            if (!actors[i].hasFlag(0x50))
            {
                activeActors[activeCount++] = actors[i];
            }
        }
    }

    public static Actor getActor(int id)
    {
        if (id < 0 || id >= actors.length)
        {
            return null;
        }
        return actors[id];
    }

    /**
     * Big-endian and unsigned: FF FF with length 2 gives 65535.
     */
    public static int readValue(byte[] data, int offset, int length)
    {
        int value = 0;
        for (int i = 0; i < length; i++)
        {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    /** The same 2 bytes as readValue, signed: FF FF gives -1. */
    public static short readShort(byte[] data, int offset)
    {
        return (short)readValue(data, offset, 2);
    }

    public static byte readByte(byte[] data, int offset)
    {
        return data[offset];
    }

    /**
     * The byte of map layer layer in the cell that holds pixel (x, y). With tileSize 16, x -1 is
     * cell -1: outside the map, so -1, unless clampToMap reads the nearest edge cell instead.
     * screenCoords adds the camera first.
     */
    public static int getCell(int x, int y, int layer, boolean clampToMap, boolean screenCoords)
    {
        if (screenCoords)
        {
            x += cameraX;
            y += cameraY;
        }
        // Java division rounds toward zero. Shifting negatives down first turns it into floor
        // division, so -1 falls in cell -1, not 0.
        int cellX = (x >= 0 ? x : x - tileSize + 1) / tileSize;
        int cellY = (y >= 0 ? y : y - tileSize + 1) / tileSize;
        if (clampToMap)
        {
            cellX = Math.max(0, Math.min(cellX, mapWidth - 1));
            cellY = Math.max(0, Math.min(cellY, mapHeight - 1));
        }
        else if (cellX < 0 || cellY < 0 || cellX >= mapWidth || cellY >= mapHeight)
        {
            return -1;
        }
        // A signed byte, so a stored value can come back as -128..127.
        return mapLayers[layer][cellY * mapWidth + cellX];
    }

    /**
     * offset plus a number from min to max, both inclusive: roll(0, 0, 399) / 100 is 0..3.
     */
    public static int roll(int offset, int min, int max)
    {
        // max must be at least min; nextInt throws when its bound is 0 or less.
        return offset + min + random.nextInt(max - min + 1);
    }

    /**
     * The one Stats object of the type, the same on every call until the level restarts; null for
     * a type without stats.
     */
    public static Stats loadStats(int type)
    {
        // Throws for a type outside 0..127.
        return stats[type];
    }

    public static void playSound(int id)
    {
        try
        {
            // MIDI note 60 + id*4, 150 ms, volume 80. Ids 0..16 keep the note within 0..127.
            Manager.playTone(60 + id * 4, 150, 80);
        }
        catch (MediaException e)
        {
            // no sound device is no error
        }
    }

    // Sequences

    public static void startSequenceAt(int index)
    {
        sequenceIndex = index;
        sequenceLine = 0;
        sequenceTimer = 0;
        dialogOpen = true;
    }

    /**
     * Opens the next line of the sequence, or, after its last line, clears sequenceActive.
     */
    public static void endSequence()
    {
        if (sequenceLine + 1 < sequenceLines[sequenceIndex].length)
        {
            sequenceLine++;
            sequenceTimer = 0;
            dialogOpen = true;
            return;
        }
        sequenceActive = false;
    }

    // Input

    private int keyBits(int keyCode)
    {
        int bits = 0;
        // One key can set both an action bit and a key-code bit. On a device that maps 5 to FIRE,
        // key 5 gives 16|128.
        int action = getGameAction(keyCode);
        for (int i = 0; i < GAME_ACTIONS.length; i++)
        {
            if (action == GAME_ACTIONS[i])
            {
                bits |= ACTION_BITS[i];
            }
        }
        for (int i = 0; i < KEY_CODES.length; i++)
        {
            if (keyCode == KEY_CODES[i])
            {
                bits |= KEY_BITS[i];
            }
        }
        return bits;
    }

    protected void keyPressed(int keyCode)
    {
        keysHeld |= keyBits(keyCode);
        // Any new press restarts the hold count shared by all keys.
        holdTicks = 0;
    }

    protected void keyReleased(int keyCode)
    {
        int bits = keyBits(keyCode);
        keysHeld &= ~bits;
        keysReleased |= bits;
    }

    /** A key of mask is down now. */
    public static boolean isPressed(int mask)
    {
        return (keysHeld & mask) != 0;
    }

    /** A key of mask has been down for at least 3 ticks. */
    public static boolean isHeld(int mask)
    {
        return (keysHeld & mask) != 0 && holdTicks >= 3;
    }

    /** A key of mask was released this tick after fewer than 3 ticks down. */
    public static boolean isTapped(int mask)
    {
        // holdTicks counts from the last press of any key, not from the press of this one.
        return (keysReleased & mask) != 0 && holdTicks < 3;
    }

    public static boolean isReleased(int mask)
    {
        return (keysReleased & mask) != 0;
    }

    /** Forgets all keys down and released, so a held key must be pressed again. */
    public static void consumeInput()
    {
        keysHeld = keysReleased = 0;
    }

    protected void hideNotify()
    {
        paused = true;
    }

    protected void showNotify()
    {
        paused = false;
    }

    /**
     * Synchronized with tick, so a frame never draws a half-updated state.
     */
    protected synchronized void paint(Graphics g)
    {
        g.setColor(0x6090D0);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Before load has finished, only the background is drawn.
        if (actors == null)
        {
            return;
        }

        int left = Math.max(cameraX / tileSize, 0);
        int right = Math.min((cameraX + getWidth()) / tileSize + 1, mapWidth);
        int top = Math.max(cameraY / tileSize, 0);
        int bottom = Math.min((cameraY + getHeight()) / tileSize + 1, mapHeight);
        // Layers 0..2 are drawn. Each layer's actors are painted right after its tiles, so they
        // cover them. Layer 3 and any actor on it are never drawn.
        for (int layer = 0; layer < 3; layer++)
        {
            for (int y = top; y < bottom; y++)
            {
                for (int x = left; x < right; x++)
                {
                    int tile = mapLayers[layer][y * mapWidth + x];
                    // Tile t uses column t-1 of the strip in images[0]. 0 and negative values are
                    // empty.
                    if (tile >= 1)
                    {
                        g.drawRegion(images[0], (tile - 1) * tileSize, 0, tileSize, tileSize, 0,
                                x * tileSize - cameraX, y * tileSize - cameraY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            for (int i = 0; i < actors.length; i++)
            {
                if (actors[i].layer == layer)
                {
                    actors[i].paint(g);
                }
            }
        }

        Stats heroStats = loadStats(27);
        g.setColor(0xFFFFFF);
        g.drawString("HP " + heroStats.hp + "  ST " + heroStats.stamina, 2, 2, Graphics.TOP | Graphics.LEFT);

        if (dialogOpen)
        {
            int boxTop = getHeight() - 40;
            g.setColor(0x000040);
            g.fillRect(4, boxTop, getWidth() - 8, 36);
            g.setColor(0xFFFFFF);
            g.drawRect(4, boxTop, getWidth() - 9, 35);
            g.drawString(sequenceLines[sequenceIndex][sequenceLine], 10, boxTop + 10, Graphics.TOP | Graphics.LEFT);
        }
    }
}
