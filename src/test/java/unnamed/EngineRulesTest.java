/*
 * Checks three engine rules on the fresh engine that GameTest builds for each test. The first is
 * how key events and ticks turn into pressed, tapped, held and released answers. The others are
 * what getCell returns for points off the map and how an animation reports its end.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The rules that hero control rests on: input ticks, map cells and the end of an animation.
 */
public class EngineRulesTest extends GameTest
{
    @Test
    public void tapHoldReleaseAndConsume()
    {
        press('4');
        assertTrue(GameEngine.isPressed(513));
        assertFalse(GameEngine.isPressed(2));
        release('4');
        assertTrue(GameEngine.isTapped(512));
        assertTrue(GameEngine.isReleased(512));
        // A second press, this time by the LEFT code, sets pressed again, so the consumeInput call
        // below can be shown clearing pressed and released together.
        engine.keyPressed(LEFT);
        assertTrue(GameEngine.isPressed(513));
        GameEngine.consumeInput();
        assertFalse(GameEngine.isPressed(513));
        assertFalse(GameEngine.isReleased(512));

        press(RIGHT);
        // Held turns true only on the third tick of a press: two ticks give false and one more
        // gives true.
        ticks(2);
        assertFalse(GameEngine.isHeld(2));
        ticks(1);
        assertTrue(GameEngine.isHeld(1026));
        release(RIGHT);
        // After a three-tick hold the release counts as released but not as tapped, and released
        // lasts a single tick.
        assertFalse(GameEngine.isTapped(2));
        assertTrue(GameEngine.isReleased(2));
        ticks(1);
        assertFalse(GameEngine.isReleased(2));
    }

    @Test
    public void cellsOutsideTheMap()
    {
        assertEquals(3, GameEngine.getCell(0, 200, 3, false, false));
        assertEquals(-1, GameEngine.getCell(-1, 200, 3, false, false));
        // With the fourth argument true, a point left of the map gets 3 instead of -1, and y 280
        // (15 * 16 + 40) gets 2.
        assertEquals(3, GameEngine.getCell(-1, 200, 3, true, false));
        assertEquals(-1, GameEngine.getCell(100, 15 * 16, 3, false, false));
        assertEquals(2, GameEngine.getCell(100, 15 * 16 + 40, 3, true, false));
        GameEngine.cameraX = 16;
        assertEquals(0, GameEngine.getCell(16, 100, 3, false, true));
        assertEquals(3, GameEngine.getCell(-1, 100, 3, false, true));
    }

    @Test
    public void animationStopsOnItsLastFrame()
    {
        Actor hero = Actor.hero;
        // Animation 1 ends on its sixth update with its last frame showing, and setting the same
        // index again keeps frameEnded set.
        hero.setAnimation(1, true, true);
        int[] frames = hero.def.animFrames[1];
        for (int i = 0; i < 5; i++)
        {
            hero.updateFrame();
        }
        assertFalse(hero.frameEnded);
        hero.updateFrame();
        assertTrue(hero.frameEnded);
        assertEquals(frames[frames.length - 1], hero.getFrame());
        hero.setAnimation(1, false, true);
        assertTrue(hero.frameEnded);

        // An index one past the last animation never ends and reports frame -1, even after 100
        // updates.
        hero.setAnimation(hero.def.animFrames.length, true, true);
        for (int i = 0; i < 100; i++)
        {
            hero.updateFrame();
        }
        assertFalse(hero.frameEnded);
        assertEquals(-1, hero.getFrame());
    }
}
