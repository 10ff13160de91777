/*
 * Plays the shipped level from a player's seat after GameTest loads it. The tests check that every
 * actor has a definition and that the hero stands on ground, and sample pixels of a painted frame
 * around the hero. Other tests drive walking, jumping, dropping, hopping, the fire combo, the air
 * pose and standing in a hazard. Each one sends keys and ticks, then reads the hero's state
 * number, position, velocity or stats.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The game as a player starts and moves it: the shipped level, every actor built, ticks and keys.
 */
public class StartTest extends GameTest
{
    @Test
    public void heroStandsOnGroundAfterStart()
    {
        assertNotNull(GameEngine.current());
        for (int i = 0; i < GameEngine.actors.length; i++)
        {
            assertNotNull(GameEngine.actors[i].def);
        }
        Actor hero = first(27);
        assertSame(hero, Actor.hero);
        ticks(20);
        assertEquals(0, hero.getState());
        // The cell at the hero's feet is 2, and the cell one pixel above is 0.
        assertEquals(2, GameEngine.getCell(hero.posX, hero.posY, 3, false, false));
        assertEquals(1, GameEngine.getCell(hero.posX, hero.posY - 1, 3, false, false) + 1);
    }

    @Test
    public void paintShowsTheLevelAndTheHero()
    {
        ticks(3);
        Image screen = Image.createImage(engine.getWidth(), engine.getHeight());
        engine.paint(screen.getGraphics());
        // The hero's screen point is its world position minus the camera. Pixels are sampled 10
        // above it, 4 below it and 60 above it.
        int x = Actor.hero.posX - GameEngine.cameraX;
        int y = Actor.hero.posY - GameEngine.cameraY;
        int[] pixel = new int[3];
        screen.getRGB(pixel, 0, 1, x, y - 10, 1, 1);
        screen.getRGB(pixel, 1, 1, x, y + 4, 1, 1);
        screen.getRGB(pixel, 2, 1, x, y - 60, 1, 1);
        assertEquals(0x2040F0, pixel[0] & 0xFFFFFF);
        assertEquals(0x5C3A1A, pixel[1] & 0xFFFFFF);
        assertEquals(0x6090D0, pixel[2] & 0xFFFFFF);
    }

    @Test
    public void heroWalksJumpsHopsAndDrops()
    {
        Actor hero = Actor.hero;
        int ground = hero.posY;
        press(RIGHT);
        ticks(4);
        assertEquals(1, hero.getState());
        ticks(14);
        release(RIGHT);
        ticks(1);
        assertEquals(0, hero.getState());
        // After 18 ticks of RIGHT the hero must be past x 128.
        assertTrue(hero.posX > 8 * 16);

        // jump straight up onto the platform above and land there
        int x = hero.posX;
        press(UP);
        ticks(1);
        release(UP);
        assertEquals(3, hero.getState());
        int top = ground;
        for (int i = 0; i < 20; i++)
        {
            ticks(1);
            top = Math.min(top, hero.posY);
        }
        assertEquals(x, hero.posX);
        // A one-tick UP press jumps straight up: the peak is 42 pixels above the ground, and the
        // hero lands 32 pixels up at the same x.
        assertEquals(ground - 42, top);
        assertEquals(ground - 32, hero.posY);
        assertEquals(0, hero.getState());

        // drop through it with 8
        hold('8', 1);
        ticks(1);
        assertEquals(11, hero.getState());
        ticks(12);
        assertEquals(ground, hero.posY);

        // hop left: a tap
        hold('4', 1);
        ticks(1);
        assertEquals(6, hero.getState());
        ticks(12);
        assertEquals(0, hero.getState());
        assertTrue(hero.posX < x);
        assertEquals(ground, hero.posY);
    }

    @Test
    public void heroRunsTheComboAndBacksOff()
    {
        Actor hero = Actor.hero;
        press(FIRE);
        StringBuffer states = new StringBuffer();
        for (int i = 0, previous = 0; i < 30; i++)
        {
            ticks(1);
            // Only changes to a nonzero state are recorded, so returns to state 0 between steps of
            // the combo do not appear.
            if (hero.getState() != previous && hero.getState() != 0)
            {
                states.append(",").append(hero.getState());
            }
            previous = hero.getState();
        }
        release(FIRE);
        assertTrue(states.toString(), states.toString().startsWith(",8,9,10"));

        ticks(10);
        press(FIRE);
        while (hero.getState() == 0)
        {
            ticks(1);
        }
        // Pressing '4' while an attack is under way switches the hero to state 12 on the next
        // tick.
        press('4');
        ticks(1);
        assertEquals(12, hero.getState());
    }

    @Test
    public void heroTakesOffFromAWalkAndStrikesTheAirPoseOnce()
    {
        Actor hero = Actor.hero;
        press('6');
        ticks(5);
        // '2' during a walk gives state 2, which becomes the airborne state 3 with velocityX 4.
        press('2');
        ticks(1);
        assertEquals(2, hero.getState());
        release('2');
        release('6');
        ticks(2);
        assertEquals(3, hero.getState());
        assertEquals(4, hero.velocityX);

        // Holding '2' in the air shows state 7 after four ticks and returns to 3 three ticks
        // later. State 7 does not come back for the rest of the same hold.
        press('2');
        ticks(4);
        assertEquals(7, hero.getState());
        ticks(3);
        assertEquals(3, hero.getState());
        ticks(6);
        assertTrue(hero.getState() != 7);
        release('2');
    }

    @Test
    public void hazardHurtsTheHeroEveryEightTicks()
    {
        Actor hero = Actor.hero;
        // x 248 is 15 * 16 + 8, which puts the hero 8 pixels into the hazard's span.
        hero.posX = 15 * 16 + 8;
        Stats stats = GameEngine.loadStats(27);
        int last = -1;
        int hp = stats.hp;
        for (int i = 0; i < 40; i++)
        {
            ticks(1);
            if (stats.hp < hp)
            {
                assertTrue(last == -1 || i - last == 8);
                assertEquals(15, hero.getState());
                last = i;
                hp = stats.hp;
            }
        }
        // Over 40 ticks, hp must end below 300 - 15 * 4 = 240.
        assertTrue(stats.hp < 300 - 15 * 4);
    }
}
