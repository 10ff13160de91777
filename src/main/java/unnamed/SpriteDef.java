package unnamed;

/**
 * The shared description of one actor type: its images, per-state motion data, frames and
 * animations, read from the defs section of /level.bin.
 */
public final class SpriteDef
{
    /** 2: stopped by other actors' boxes, 4: hostile side, 8: can be struck. */
    public int flags;

    /** Slots of GameEngine.images that a frame's image slot indexes. */
    public int[] imageIndices;

    /** 5 bytes a state: mode bits, velocityX, extraVelocityY, velocityY, gravity. */
    public byte[] data;

    public int[] frameImage;
    public int[] frameSrcX;
    public int[] frameSrcY;

    /** 12 points a frame: box x1 y1 x2 y2, striking box, struck box. */
    public short[][] framePoints;

    /** Per animation, the frame number and the tick count of each step. */
    public int[][] animFrames;
    public int[][] animTicks;

    /**
     * Point i of the frame, 0 for frame -1. With mirror an x point (even i) is negated and taken
     * from the other side of its box, so x1..x2 of -8..4 becomes -4..8.
     */
    public final int getPoint(int frame, int i, boolean mirror)
    {
        if (frame < 0)
        {
            return 0;
        }
        if (mirror && (i & 1) == 0)
        {
            // i ^ 2 swaps 0 with 2, 4 with 6, and 8 with 10.
            return -framePoints[frame][i ^ 2];
        }
        return framePoints[frame][i];
    }
}
