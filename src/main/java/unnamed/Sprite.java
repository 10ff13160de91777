package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A positioned, animated frame of a SpriteDef. The animation index is what Actor calls its
 * state.
 */
public class Sprite
{
    public SpriteDef def;
    public Image[]   images;

    public int posX;
    public int posY;
    public int posZ;

    public boolean frameEnded;
    public boolean active;
    public boolean hidden;

    private int state;
    private int step;
    private int ticks;

    private final short[] collision = new short[4];
    private final short[] attack    = new short[4];

    public final int getState()
    {
        return state;
    }

    /**
     * Changes the animation when restart is set or the index differs; rewind then goes back to
     * its first step.
     */
    public final void setAnimation(int index, boolean restart, boolean rewind)
    {
        // With rewind false, the step and tick count carry over from the previous animation.
        if (restart || index != state)
        {
            state = index;
            frameEnded = false;
            if (rewind)
            {
                step = ticks = 0;
            }
        }
    }

    public final void clearAnimation()
    {
        state = step = ticks = 0;
    }

    /**
     * Counts the ticks of the current step. A step of 2 ticks moves on at the second call; past
     * the last step the animation stays on its last frame and frameEnded becomes true.
     */
    public final void updateFrame()
    {
        if (!animated())
        {
            return;
        }
        // A step with 0 or 1 ticks moves on at the first call.
        if (++ticks < def.animTicks[state][step])
        {
            return;
        }
        ticks = 0;
        if (step < def.animFrames[state].length - 1)
        {
            step++;
        }
        else
        {
            // Stays true while the last step keeps ending, until setAnimation changes the
            // animation.
            frameEnded = true;
        }
    }

    /**
     * The def's frame number of the current step, -1 when the state has no animation.
     */
    public final int getFrame()
    {
        if (!animated())
        {
            return -1;
        }
        return def.animFrames[state][step];
    }

    /** The state has an animation in the def; one without shows nothing and never ends. */
    private boolean animated()
    {
        return state < def.animFrames.length && def.animFrames[state].length > 0;
    }

    /**
     * True when the boxes share area, so an empty box (x1 == x2) touches nothing.
     */
    public static boolean overlaps(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2)
    {
        return Math.max(ax1, bx1) < Math.min(ax2, bx2) && Math.max(ay1, by1) < Math.min(ay2, by2);
    }

    /** Frame points 4..7 at the position: the box that strikes others. */
    public final short[] collisionBox(boolean mirror)
    {
        // Both boxes return a reused array that the next call overwrites, so a caller must copy it
        // to keep it.
        return box(collision, 4, mirror);
    }

    /** Frame points 8..11 at the position: the box where this sprite can be struck. */
    public final short[] attackBox(boolean mirror)
    {
        return box(attack, 8, mirror);
    }

    private short[] box(short[] out, int first, boolean mirror)
    {
        int frame = getFrame();
        for (int i = 0; i < 4; i++)
        {
            // Even points are x and get posX; odd points are y and get posY.
            out[i] = (short)(def.getPoint(frame, first + i, mirror) + ((i & 1) == 0 ? posX : posY));
        }
        return out;
    }

    /**
     * Draws the current frame with its points 0..3 as the box around (x, y). mirror flips it
     * left-right about x, flip upside down about y.
     */
    public final void drawFrame(Graphics g, int x, int y, boolean mirror, boolean flip)
    {
        int frame = getFrame();
        if (frame < 0)
        {
            return;
        }
        int x1 = def.getPoint(frame, 0, mirror);
        int y1 = def.getPoint(frame, 1, false);
        // Width and height come from the unmirrored points, since mirroring only moves the box.
        int width = def.getPoint(frame, 2, false) - def.getPoint(frame, 0, false);
        int height = def.getPoint(frame, 3, false) - y1;
        if (flip)
        {
            // Flipped upside down about y, the box top becomes minus its old bottom.
            y1 = -def.getPoint(frame, 3, false);
        }
        // Mirror plus flip is a half turn. Flip alone is a mirror turned 180 degrees.
        int transform = mirror ? (flip ? javax.microedition.lcdui.game.Sprite.TRANS_ROT180
                : javax.microedition.lcdui.game.Sprite.TRANS_MIRROR)
                : (flip ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180 : 0);
        g.drawRegion(images[def.frameImage[frame]], def.frameSrcX[frame], def.frameSrcY[frame], width, height,
                transform, x + x1, y + y1, Graphics.TOP | Graphics.LEFT);
    }
}
