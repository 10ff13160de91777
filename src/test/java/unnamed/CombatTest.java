/*
 * Drives fights in the shipped level tick by tick, then checks hp, states, flags and the shared
 * GameEngine fields. Stats edits go through loadStats, which returns the one object shared by
 * every actor of that type until startLevel reads them fresh.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Fights through the shipped level: hits both ways, defeats, the boss cycle, the restart and
 * the physics they rest on.
 */
public class CombatTest extends GameTest
{
    /** Ticks with FIRE held until the actor's hp falls; returns the hp lost. */
    private int strike(Actor enemy)
    {
        int hp = enemy.stats.hp;
        press(FIRE);
        // Stops at the first tick that changes hp, or after 20 ticks; the result is 0 if nothing
        // landed.
        for (int i = 0; i < 20 && enemy.stats.hp == hp; i++)
        {
            ticks(1);
        }
        release(FIRE);
        return hp - enemy.stats.hp;
    }

    @Test
    public void heroHitLowersEnemyHpWithItsCrits()
    {
        Actor melee = first(4);
        Actor.hero.posX = melee.posX - 14;
        Stats rolls = GameEngine.loadStats(4);
        rolls.hitChance = 101;
        rolls.critChance = 0;
        // With these rolls the first strike is expected to take exactly 20.
        assertEquals(20, strike(melee));
        assertTrue(melee.getState() == 8 || melee.getState() == 9);

        // Thirty ticks let the hit reaction end before the crit strike, which may take either 30
        // or 45.
        ticks(30);
        rolls.critChance = 101;
        int lost = strike(melee);
        assertTrue("" + lost, lost == 30 || lost == 45);
    }

    @Test
    public void enemyStrikesAndTheAmbushHurtTheHero()
    {
        Actor hero = Actor.hero;
        Stats heroStats = GameEngine.loadStats(27);
        heroStats.hitChance = 101;
        hero.posX = first(4).posX - 16;
        while (heroStats.hp == 300)
        {
            ticks(1);
        }
        // The expected loss is 20 - 40 / 10 = 16, so hp reads 284, with the hero in state 15.
        assertEquals(300 - (20 - 40 / 10), heroStats.hp);
        assertEquals(15, hero.getState());

        Actor ambush = first(19);
        hero.posX = ambush.posX - 10;
        ticks(10);
        assertEquals(2, ambush.getState());
        int hp = heroStats.hp;
        ticks(1);
        // The ambush hit is expected to cost 8 - 40 / 10 = 4 hp.
        assertEquals(hp - (8 - 40 / 10), heroStats.hp);
        hero.posX = ambush.posX - 60;
        ticks(2);
        assertEquals(4, ambush.getState());
    }

    @Test
    public void defeatRemovesTheEnemyAndWakesItsNeighbour()
    {
        Actor melee = first(4);
        Actor ranged = first(6);
        assertTrue(ranged.hasFlag(8) && ranged.hasFlag(16));
        // hp 1 makes the single strike a defeat.
        melee.stats.hp = 1;
        GameEngine.loadStats(4).hitChance = 101;
        Actor.hero.posX = melee.posX - 14;
        strike(melee);
        ticks(20);
        assertTrue(melee.hasFlag(64));
        assertEquals(60, GameEngine.loadStats(27).stamina);
        // Clearing 0x10 (hidden) is what lets rebuildLinks put the ranged actor back into
        // activeActors.
        assertFalse(ranged.hasFlag(8) || ranged.hasFlag(16));
        boolean listed = false;
        for (int i = 0; i < GameEngine.activeCount; i++)
        {
            listed |= GameEngine.activeActors[i] == ranged;
        }
        assertTrue(listed);
        assertEquals(melee.posX, GameEngine.savedX);
    }

    @Test
    public void bossWaitsForThreeScriptedEntrances()
    {
        Actor boss = first(13);
        Actor rock = first(3);
        // The loop counts each rock entrance, a state change from 0 to 1, and expects it at the
        // hero's x on a layer-3 cell holding 2.
        boss.setFlag(0x18, false);
        boss.changeState(2, true);
        int entrances = 0;
        for (int i = 0; i < 200 && boss.getState() != 0; i++)
        {
            int before = rock.getState();
            ticks(1);
            if (before == 0 && rock.getState() == 1)
            {
                entrances++;
                assertEquals(Actor.hero.posX, rock.posX);
                assertEquals(2, GameEngine.getCell(rock.posX, rock.posY, 3, false, false));
            }
        }
        assertEquals(0, boss.getState());
        assertEquals(3, entrances);
        assertFalse(GameEngine.scriptReady);
        assertTrue(rock.hasFlag(16));
    }

    @Test
    public void heroDownAtZeroHpAndFireRestarts()
    {
        Actor hero = Actor.hero;
        Actor melee = first(4);
        melee.stats.hp = 5;
        melee.posX += 10;
        GameEngine.loadStats(27).hp = 10;
        // x 248; the 12 ticks are expected to bring hp from 10 to 0 and the hero to state 14.
        hero.posX = 15 * 16 + 8;
        ticks(12);
        assertEquals(0, GameEngine.loadStats(27).hp);
        assertEquals(14, hero.getState());

        // FIRE sets bit 16 of mask 144 (16 | 128), so the next tick restarts, and consumeInput
        // then clears the key, which the last assertion checks.
        press(FIRE);
        ticks(1);
        // startLevel reloads each pooled actor in place, so the hero object stays the same while
        // hp returns to 300 and x to 5 * 16 = 80.
        assertSame(hero, Actor.hero);
        assertEquals(300, GameEngine.loadStats(27).hp);
        assertEquals(5 * 16, hero.posX);
        assertTrue(melee.posX <= 26 * 16);
        assertEquals(100, melee.stats.hp);
        assertFalse(GameEngine.isPressed(144));
    }

    @Test
    public void enemyKeepsInsideItsClampRect()
    {
        Actor melee = first(4);
        melee.posX = melee.origin + 47;
        melee.changeState(3, true);
        ticks(1);
        // A state-3 tick at origin + 47 leaves x unchanged, while one from origin moves it by 3.
        assertEquals(melee.origin + 47, melee.posX);
        melee.posX = melee.origin;
        melee.changeState(3, true);
        ticks(1);
        assertEquals(melee.origin + 3, melee.posX);
    }

    @Test
    public void mirroredHeroBoxStopsAWalkingEnemy()
    {
        Actor hero = Actor.hero;
        Actor melee = first(4);
        // Facing left mirrors the hero's boxes; at 16 px away the box blocks the enemy's 3 px
        // step, at 18 px it does not.
        hero.facing = Actor.DIR_LEFT;
        hero.changeState(0, true);
        assertTrue(hero.hasFlag(1));
        hero.posX = melee.posX - 16;
        int x = melee.posX;
        melee.changeState(2, true);
        ticks(1);
        assertEquals(x, melee.posX);
        hero.posX -= 2;
        melee.changeState(2, true);
        ticks(1);
        assertEquals(x - 3, melee.posX);
    }

    @Test
    public void legacyPhysicsForcesTheOddVariantWhenMirrored()
    {
        Actor hero = Actor.hero;
        hero.facing = Actor.DIR_MIRROR | Actor.DIR_RIGHT;
        hero.changeState(4, true);
        assertEquals(4, hero.getState());
        GameEngine.legacyPhysics = true;
        hero.changeState(4, true);
        assertEquals(5, hero.getState());
        assertTrue(hero.hasFlag(1));
        // x -100 lies outside the map; with clampToMap true, getCell reads the nearest edge cell
        // of layer 3 instead of returning -1.
        assertEquals(3, GameEngine.getCell(-100, 200, 3, GameEngine.legacyPhysics, false));
    }
}
