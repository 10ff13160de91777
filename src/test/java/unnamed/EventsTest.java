/*
 * Drives the events of the shipped level by placing the hero on a trigger or actor and then
 * sending keys and ticks. Each test reads back the resulting engine statics (dialog, sequence and
 * encounter state, camera, saved position) and the state, flags and positions of the actors
 * involved. Triggers are found by type 2 and their state, and the other actors by type through
 * GameTest.first.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Triggers, the dialog, the encounter and the other actors of the shipped level, from the keys.
 */
public class EventsTest extends GameTest
{
    /**
     * Returns the first type 2 actor whose state equals kind, and fails the test with an
     * AssertionError if the level has none.
     */
    private Actor trigger(int kind)
    {
        for (int i = 0; i < GameEngine.actors.length; i++)
        {
            if (GameEngine.actors[i].type == 2 && GameEngine.actors[i].getState() == kind)
            {
                return GameEngine.actors[i];
            }
        }
        throw new AssertionError("no trigger of kind " + kind);
    }

    @Test
    public void touchTriggerReArmsAndKeyTriggerWaitsForItsKey()
    {
        Actor lamp = first(20);
        // Standing on a kind 0 trigger puts the lamp in state 3 with flag 8. Stepping 40 pixels
        // off for one tick and back re-arms it, and the second touch gives state 2.
        Actor.hero.posX = trigger(0).posX;
        ticks(8);
        assertEquals(3, lamp.getState());
        assertTrue(lamp.hasFlag(8));
        Actor.hero.posX -= 40;
        ticks(1);
        Actor.hero.posX += 40;
        ticks(8);
        assertEquals(2, lamp.getState());

        // A kind 1 trigger does nothing while the hero merely stands on it. Pressing '5' opens the
        // dialog, and that press is consumed in the same tick, so the 128 query reads false.
        Actor.hero.posX = trigger(1).posX;
        ticks(3);
        assertFalse(GameEngine.dialogOpen);
        press('5');
        ticks(1);
        assertTrue(GameEngine.dialogOpen);
        assertFalse(GameEngine.isPressed(128));
    }

    @Test
    public void dialogShowsItsLinesAndWakesItsNeighbourAtTheEnd()
    {
        Actor companion = first(10);
        Actor.hero.posX = trigger(1).posX;
        press(FIRE);
        ticks(1);
        release(FIRE);
        assertEquals("Hello, traveller.", GameEngine.sequenceLines[GameEngine.sequenceIndex][GameEngine.sequenceLine]);
        // A press held for two ticks advances the dialog by exactly one line. The next line then
        // arrives on its own within 40 ticks and sets flag 8 on the companion.
        press(FIRE);
        ticks(2);
        release(FIRE);
        assertEquals(1, GameEngine.sequenceLine);
        assertTrue(GameEngine.dialogOpen);
        ticks(40);
        assertEquals(2, GameEngine.sequenceLine);
        assertTrue(companion.hasFlag(8));
        ticks(41);
        assertFalse(GameEngine.sequenceActive || GameEngine.dialogOpen);
        assertFalse(companion.hasFlag(8) || companion.hasFlag(16));
        // Once the sequence has closed and the companion's flags are cleared, five ticks must
        // bring the companion nearer to the hero.
        int distance = Math.abs(companion.posX - Actor.hero.posX);
        ticks(5);
        assertTrue(Math.abs(companion.posX - Actor.hero.posX) < distance);
    }

    @Test
    public void encounterRunsItsKeyframesThenOpensTheGate()
    {
        Actor encounter = first(1);
        Actor npc = GameEngine.actors[encounter.neighbors[0]];
        Actor late = GameEngine.actors[GameEngine.encounterIds[0][2]];
        Actor gate = first(15);
        Actor.hero.posX = trigger(4).posX;
        press(key('#'));
        ticks(1);
        release(key('#'));
        assertTrue(GameEngine.encounterActive);
        // Starting the encounter centres the camera on the npc: cameraX is the npc's x minus half
        // the screen width.
        assertEquals(npc.posX - engine.getWidth() / 2, GameEngine.cameraX);
        int heroX = Actor.hero.posX;
        ticks(20);
        // Integer division makes the step 8 * 16 / 20 = 6 pixels, so after 20 ticks the npc is at
        // 2048 + 120 = 2168. The hero stays where it was.
        assertEquals(128 * 16 + 20 * (8 * 16 / 20), npc.posX);
        assertEquals(heroX, Actor.hero.posX);
        assertFalse(late.hasFlag(16));
        ticks(20);
        assertFalse(GameEngine.encounterActive);
        // At the end the npc sits at 2144 (134 * 16) with flag 1, and the late actor at 2208 (138
        // * 16).
        assertEquals(134 * 16, npc.posX);
        assertEquals(138 * 16, late.posX);
        assertTrue(npc.hasFlag(1));
        ticks(20);
        assertTrue(gate.hasFlag(16));
        ticks(2);
        assertEquals(3, first(20).getState());
    }

    @Test
    public void starFinishesTheEncounterAtOnce()
    {
        Actor encounter = first(1);
        Actor npc = GameEngine.actors[encounter.neighbors[0]];
        Actor.hero.posX = trigger(4).posX;
        press(key('#'));
        ticks(3);
        release(key('#'));
        // '*' skips the remaining keyframes within two ticks and leaves the npc at its final 2144.
        // The gate does not get flag 8.
        press(key('*'));
        ticks(2);
        assertFalse(GameEngine.encounterActive);
        assertEquals(134 * 16, npc.posX);
        assertFalse(first(15).hasFlag(8));
    }

    @Test
    public void chaseWakesItsNeighbourOnTouchAndFire()
    {
        Actor chase = first(23);
        Actor friend = GameEngine.actors[chase.neighbors[1]];
        // Within 4 pixels of the chase actor, its second neighbour gets flag 16. FIRE then clears
        // that neighbour's flags, stores the chase x in savedX and consumes the press.
        Actor.hero.posX = chase.posX + 4;
        ticks(2);
        assertTrue(friend.hasFlag(16));
        press(FIRE);
        ticks(2);
        assertFalse(friend.hasFlag(8) || friend.hasFlag(16));
        assertEquals(chase.posX, GameEngine.savedX);
        assertFalse(GameEngine.isPressed(16));
    }

    @Test
    public void spawnedActorRunsItsBehaviour()
    {
        // A spawned companion has -1 as its fourth neighbour. Starting 100 pixels right of the
        // hero, one update moves it 6 pixels toward the hero.
        Actor companion = new Actor().spawn(99, 10, 0);
        assertEquals(-1, companion.neighbors[3]);
        companion.posX = Actor.hero.posX + 100;
        companion.update();
        assertEquals(Actor.hero.posX + 94, companion.posX);
    }

    @Test
    public void selectTargetStartsTheSequenceOfTheGivenActor()
    {
        Actor caller = trigger(1);
        Actor owner = first(0);
        caller.selectTarget(owner.idx);
        assertTrue(caller.hasFlag(8));
        assertFalse(owner.hasFlag(8));
        assertTrue(GameEngine.dialogOpen && GameEngine.sequenceActive);
        assertEquals(0, GameEngine.sequenceLine);
        assertEquals(owner.idx, GameEngine.sequenceIds[GameEngine.sequenceIndex]);
    }
}
