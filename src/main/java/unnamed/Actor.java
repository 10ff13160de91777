/*
 * Runs each game entity's behaviour for one tick. An Actor is built from level bytes
 * (loadFromData) or by type (spawn), and initAfterLoad gives it stats or makes it the shared
 * static hero. update() gates on engine and flag state, then dispatches on type to a state machine
 * that reads getState(), switches states through changeState and mostly ends in applyPhysics,
 * which moves the actor against the cell values from lookupCell. Actors find each other through
 * the neighbors ids in GameEngine.actors. They wake each other with onCommand, which clears
 * suspend and hide bits and starts a sequence, encounter or interaction for types 0, 1 and 2. Flag
 * bit 8 parks an actor's behaviour until the next onCommand, so most finishing states hand control
 * on by setting it and waking a neighbour.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// "Actor" as synonymous to "thing that moves around and interacts with other things"

public final class Actor extends Sprite {

    /**
     * Player actor shared by every instance; initAfterLoad sets it from the first type-27 actor
     * while it is null, and reset does not clear it. Many routines dereference it unchecked, so it
     * must be set before any update or interaction runs.
     */
    public static Actor hero;

    /**
     * Actor excluded from this one's blocking test in applyPhysics and from its hit search in
     * findNearbyEnemy, and its def's flag 4 counts as this actor's there; cleared by reset.
     */
    public Actor linked;
    /**
     * Receives bits 0x10 and 0x40 whenever setFlag is called with them; a mask with 0x40 also
     * drops this reference.
     */
    public Actor attached;
    public Actor held;
    /**
     * Set by findNearbyEnemy to the first actor whose collision box met this actor's attack box;
     * the hit handlers read it and then null it together with foundTarget.
     */
    public Actor nearby;

    // facing bits
    public static int DIR_NONE     = 0;
    /**
     * Facing bit: outside legacy physics, applyStateStats negates extraVelocityY and gravity it
     * loads from def data when this bit is set.
     */
    public static int DIR_INVERT_Y = 1;
    /**
     * Facing bit: under legacy physics, changeState ORs 1 into the state it is given, so a request
     * for 4 becomes 5.
     */
    public static int DIR_MIRROR   = 2;
    /**
     * Facing bit: outside legacy physics, changeState copies it into flag bit 1, which mirrors the
     * drawn frame and negates velocityX loaded from def data.
     */
    public static int DIR_LEFT     = 4;
    /**
     * Facing bit: under legacy physics changeState copies this bit, not DIR_LEFT, into flag bit 1,
     * and only when facing is not DIR_NONE.
     */
    public static int DIR_RIGHT    = 8;

    /**
     * Selects the sprite def (spriteDefs[type]), the behaviour branch in update, the physics
     * branch in applyPhysics and the setup in initAfterLoad.
     */
    public int             type; 
    /**
     * Bit set read across the class: 1 mirrors drawing and velocity; 4 pauses interactions when on
     * the hero and blocks collision; 8 suspends behaviour; 16 and 64 hide from paint; 64 also
     * stops update; 128 freezes animation; 0x20 lets triggers re-arm.
     */
    public int             flags       = 0;     
    
    // ids of related actors, looked up in GameEngine.actors
    public short[] neighbors;
    /**
     * Position read from level data; clampRect x limits are measured from it, not from the moving
     * posX.
     */
    public int origin;
    /**
     * Loaded y, the reference for clampRect[1] and clampRect[3], which applyPhysics compares with
     * the predicted posZ.
     */
    public int originY;
    /**
     * Entity index in level data; applyPhysics ignores actors whose idx is negative, and triggers
     * store a woken actor's idx in targetIndex.
     */
    public int idx; 
    /**
     * Holds a single DIR_ value in most code here (the hero compares it with ==), though
     * changeState tests it bitwise.
     */
    public int facing; 
    public int         layer       = 1;      
    /**
     * -1 means a trigger is armed. Once it fires, this holds the woken actor's idx or the state
     * number that fired, so the same condition does not fire again next tick.
     */
    public int targetIndex = -1;   
    public short[] frameBounds = new short[4];
    /**
     * Scratch array that getBounds overwrites on each call.
     */
    public short[] bounds      = new short[4];

    // Collision and physics
    public short[] hitRect     = new short[4];
    /**
     * Movement limits: [0] and [2] bound the next x around origin, [1] and [3] bound the next posZ
     * around originY. An all-zero rectangle fails the test in applyPhysics and disables clamping.
     */
    public short[] clampRect   = new short[4]; 
    /**
     * Scratch array returned by getHitBox and overwritten on each call, so two boxes of the same
     * actor cannot be held at once.
     */
    public short[] hitRectAbs  = new short[4];

    /**
     * Horizontal step added to posX by applyPhysics; the hero's input code also writes it
     * directly.
     */
    public int  velocityX; 
    /**
     * Added to the vertical step together with velocityY, and to the predicted posZ.
     */
    public int               extraVelocityY;
    /**
     * Vertical speed; the gravity routines add gravity to it each tick before moving posY.
     */
    public int  velocityY;
    /**
     * Added into velocityX after each physics step, so it takes effect one tick later.
     */
    public int  offsetX;
    /**
     * Per-tick increase of velocityY; loaded from def data and forced to 0, 3 or 5 by the ground
     * routines.
     */
    public int  gravity;        
    /**
     * Added only to the predicted posZ used for clamping.
     */
    public int  offsetY;     

    // Combat and behavior state
    public boolean canShoot = true;             
    /**
     * Hero only: set by a directional state-3 start, it makes states 3 and 4 force horizontal
     * speed each tick until landing (state 5) clears it.
     */
    public boolean aggressive;       
    /**
     * Hero combo stage: 1, 2 and 3 select states 8, 9 and 10 when mask 144 is pressed; 0 after a
     * cancel until idle or walking timers set it again.
     */
    public int  attackStage;       
    /**
     * Per-actor tick counter; each routine that uses it increments it itself and tests it with
     * modulo for periodic actions.
     */
    public int  tick; 

    // Animation state
    public int  frameIndex      = 0;      
    /**
     * Latched by findNearbyEnemy; while true the search cannot pick a new actor, so callers clear
     * it after handling.
     */
    public boolean foundTarget;       
    /**
     * Result of rollCritical; applyHitEffect adds half the hero's attack values when set and then
     * clears it.
     */
    public boolean boosted; 

    // Stats reference
    public Stats           stats; 
    
    // AI behavior state
    public boolean alert;     
    /**
     * Horizontal distance used by the fighter: most repositionings in attackPattern use it, and
     * attackIfClose attacks within it.
     */
    public int  closeRange    = 70;   
    /**
     * Larger placement distance used by attackPattern for the rarer roll.
     */
    public int  farRange      = 120;  
    /**
     * Scripted type 3: false makes updateEntrance drop the actor at the hero's x once.
     */
    public boolean spawned;          
    /**
     * Counts re-entries of a scripted actor; updateWaiting allows two, then sets -1.
     */
    public int  respawnCount; 

    /**
     * Initializes this Actor from raw level data at the given index.
     * Reads type, animation, flags, position, neighbors and collision data.
     * @param index entity index within the level data
     */
    public final void loadFromData(int index)
    {
        // Level record layout as read here: 2 header bytes, type, animation, 4-byte flags, 1
        // skipped byte, a neighbour count byte, 2-byte x, 2-byte y, 16 skipped bytes, then 2 bytes
        // per neighbour.
        idx = index;
        byte[] level = GameEngine.levelData;
        int offset = GameEngine.entityOffsets[index];

        // skip entity header
        offset += 2;
        // Signed byte, used directly as the spriteDefs index.
        type = level[offset++];

        def = GameEngine.spriteDefs[type];
        // Images are resolved through the def's index list into the engine's shared image array,
        // one entry per def image.
        images = new Image[def.imageIndices.length];
        for (int i = 0; i < def.imageIndices.length; i++)
        {
            images[i] = GameEngine.images[def.imageIndices[i]];
        }

        int animation = level[offset++];
        // Four bytes read as one value replace all flag bits, including the suspend and hide bits.
        flags = GameEngine.readValue(level, offset, 4);
        offset += 4;

        // skip 1 byte
        offset++;

        // The byte holds twice the count: 8 gives 4 neighbour slots.
        int numNeighbors = level[offset++] >> 1;

        posX = GameEngine.readValue(level, offset, 2);
        origin = posX;
        offset += 2;

        // Loaded actors start with posY equal to posZ; trigger code compares the two to see
        // whether an actor has been moved.
        posZ = GameEngine.readValue(level, offset, 2);
        posY = posZ;
        originY = posY;
        offset += 2;      

        // skip 16 bytes
        offset += 16;

        // Each slot is a 2-byte actor id, later used by getNeighbor as an index into
        // GameEngine.actors.
        neighbors = new short[numNeighbors];
        for (int j = 0; j < numNeighbors; j++)
        {
            neighbors[j] = (short)GameEngine.readValue(level, offset, 2);
            offset += 2;
        }

        // collision data from table instead of level file
        System.arraycopy(GameEngine.hitRectTable, index << 2, hitRect, 0, 4);
        // Both rectangles come from engine tables with 4 shorts per entity, so index << 2 is the
        // start: entity 3 reads entries 12 to 15.
        System.arraycopy(GameEngine.clampRectTable, index << 2, clampRect, 0, 4);

        // Arms this actor's trigger logic; the animation is set afterwards by Sprite.setAnimation.
        targetIndex = -1;

        // Apply the initial animation
        super.setAnimation(animation, true, true);

        // defs with flag 2 get a 1x1 frame area
        if ((def.flags & 2) != 0)
        {
            // This early return ends the method either way; it keeps no further setup from running
            // for flag-2 defs.
            frameBounds[0] = 0;
            frameBounds[1] = 0;
            frameBounds[2] = 1;
            frameBounds[3] = 1;
            return;
        }

    }

    /**
     * Turns a pooled actor into one of the given type at runtime and returns it for chaining.
     * Position and flags are left as they were (reset zeroes them), so callers place the actor
     * afterwards.
     */
    public final Actor spawn(int index, int type, int animIndex)
    {

        this.idx = index;
        this.type = type;
        def = GameEngine.spriteDefs[type];
        images = new Image[def.imageIndices.length];
        for (int i = 0; i < def.imageIndices.length; i++)
        {
            images[i] = GameEngine.images[def.imageIndices[i]];
        }
        // Four empty slots: every getNeighbor call returns null, so the neighbour-driven triggers
        // do nothing for spawned actors unless slots are filled later.
        neighbors = new short[] { -1, -1, -1, -1 };
        // A -1 box at posX/posY; fresh arrays replace the ones shared with loadFromData's copies.
        hitRect = new short[] { -1, -1, -1, -1 };
        // All zeros disables clamping in applyPhysics.
        clampRect = new short[] { 0, 0, 0, 0 };

        targetIndex = -1;
        
        // Enter initial state
        super.setAnimation(animIndex, true, true);

        // defs with flag 2 get a 1x1 frame area
        if ((def.flags & 2) != 0)
        {
            frameBounds[0] = 0;
            frameBounds[1] = 0;
            frameBounds[2] = 1;
            frameBounds[3] = 1;
        }

        // Returns this so a call can be chained after spawning.
        return this;
    }

    /**
     * Returns the actor to a blank state for reuse. Arrays are cleared in place, neighbours and
     * def dropped, and the actor made active and visible.
     */
    public final void reset()
    {
        held = attached = null;

        for (int i = 0; i < hitRect.length; i++)
        {
            // All five arrays are cleared in place, relying on each having 4 entries as the field
            // initialisers and spawn give them.
            hitRect[i] = clampRect[i] = hitRectAbs[i] = frameBounds[i] = bounds[i] = 0;
        }

        // Zeroing flags also clears the suspend (8) and hide (16, 64) bits, so a reset actor
        // updates and draws again.
        idx = type = offsetX = gravity = offsetY = frameIndex = facing
                = flags = 0;
        linked = null;
        layer = 1;
        origin = originY = 0;
        neighbors = null;
        // Left at 0, not -1; loadFromData and spawn re-arm it with -1.
        targetIndex = 0;
        frameEnded = false;
        clearAnimation();
        def = null;
        images = null;

        // active and hidden belong to Sprite; reset forces the actor active and shown.
        active = true;
        hidden = false;
        posX = posZ = posY = velocityX = extraVelocityY = velocityY = 0;
    }

    /**
     * True when any bit of the mask is set: hasFlag(80) holds if bit 16 or bit 64 is on.
     */
    public final boolean hasFlag(int mask)
    {
        if ((flags & mask) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Sets or clears the masked bits. Masks containing 0x10 or 0x40 also set those bits on the
     * attached actor (not clear them, whatever the set argument), detach it for 0x40, and call
     * GameEngine.rebuildLinks.
     */
    public final void setFlag(int mask, boolean set)
    {
        if (set)
        {
            flags |= mask;
        }
        else
        {
            flags &= ~mask;
        }

        // onCommand's mask 0x5c contains both bits, so every wake-up passes through this branch
        // and rebuilds links.
        if (((mask & 0x10) != 0) || ((mask & 0x40) != 0))
        {
            if (attached != null)
            {
                // The whole mask is forwarded with set=true, so clearing 0x5c here sets bits 4, 8,
                // 16 and 64 on the attached actor.
                attached.setFlag(mask, true);
                if ((mask & 0x40) != 0)
                {
                    attached = null;
                }
            }
            // Runs after the attached actor is updated, so the rebuilt links no longer see it once
            // 0x40 detached it.
            GameEngine.rebuildLinks();
            return;
        }

    }

    /**
     * Entry used by onCommand for type 2; it skips the check while the hero carries flag 4.
     */
    private void updateInteraction()
    {

        if (hero.hasFlag(4))
        {
            return;
        }

        updateInteractionStates();
    }

    /**
     * Trigger logic chosen by the actor's state: 0 on contact, 1 on contact plus mask 144, 2 once
     * unconditionally, 3 on a flag bit of neighbour 0, 4 on contact plus mask 65536. Each fires
     * neighbour 1 through onCommand and records targetIndex.
     */
    private void updateInteractionStates()
    {
        Actor target = null;
        // getState() is the trigger kind, not a changing state: nothing here calls changeState.
        switch (getState())
        {
            case 0:

                // trigger neighbor 1 when touching neighbor 0 (or the hero)
                if ((target = getNeighbor(0)) == null)
                {
                    // The hero is the default subject when slot 0 is empty; slot 1 must hold an
                    // actor, as it is dereferenced unchecked below.
                    target = hero;
                }

                // Only an armed trigger may fire. A fired one is re-armed by the 0x20 branch
                // below.
                if (targetIndex == -1)
                {
                    Actor temp;
                    // Neighbour 1 must be suspended (flag 8) to be woken, so a target already
                    // running is not restarted.
                    if (intersects(getHitBox(), target.getHitBox())
                            && (temp = getNeighbor(1)).hasFlag(8) && targetIndex == -1)
                    {
                        // A target displaced from its loaded height is moved to this trigger's
                        // posZ and stopped horizontally before it starts.
                        if (temp.posY != temp.posZ)
                        {
                            temp.posY = posZ;
                            temp.velocityX = 0;
                        }
                        // onCommand clears the target's flag 8 and runs its type's start routine.
                        temp.onCommand();
                        // Records the woken actor's idx, which disarms the trigger.
                        targetIndex = temp.idx;
                        return;
                    }
                    break;
                }

                // With flag 0x20 the trigger re-arms once contact ends; without it a contact
                // trigger fires only once.
                if (hasFlag(0x20) && !intersects(getHitBox(), target.getHitBox()))
                {
                    targetIndex = -1;
                    return;
                }
                break;

            // trigger neighbor 1 when touching and input 144 is pressed
            case 1:

                // Same as state 0 but gated by input mask 144; here onCommand runs before the
                // height correction.
                if ((target = getNeighbor(0)) == null)
                {
                    target = hero;
                }

                // While in contact without the press, or out of contact, the trigger just waits.
                if (intersects(getHitBox(), target.getHitBox()))
                {
                    if (!GameEngine.isPressed(144))
                    {

                        break;
                    }
                    else
                    {

                        Actor temp;
                        if ((temp = getNeighbor(1)).hasFlag(8) && targetIndex == -1)
                        {
                            temp.onCommand();
                            if (temp.posY != temp.posZ)
                            {
                                temp.posY = posZ;
                                temp.velocityX = 0;
                            }
                            targetIndex = temp.idx;

                            // The press is consumed so the same input does not also act elsewhere
                            // this tick.
                            GameEngine.consumeInput();

                            return;
                        }
                        else if (hasFlag(0x20))
                        {

                            // trigger ended
                            targetIndex = -1;

                            return;
                        }
                        else
                        {
                            return;
                        }
                    }
                }
                else
                {
                    break;
                }

            case 2:

                // Fires on the first update: targetIndex holds 2 afterwards, and the actor
                // suspends itself with flag 8 so only a later onCommand lets it reach this check
                // again.
                target = null;
                if (targetIndex != getState())
                {
                    // Self-suspension comes before waking neighbour 1, which must exist since it
                    // is dereferenced unchecked.
                    setFlag(8, true);
                    target = getNeighbor(1);

                    target.onCommand();
                    targetIndex = getState();
                    return;

                }
                break;


            // The bit test reads as flags & (1 << neighbors[3]) because shift binds tighter than
            // &; neighbors[3] = 5 tests bit 32 of neighbour 0.
            case 3:
                // trigger neighbor 1 when neighbor 0 has the flag bit named by neighbors[3]
                if ((target = getNeighbor(0)) != null)
                {
                    // Storing the state number (3) disarms the trigger until the 0x20 branch sets
                    // -1 again.
                    if (targetIndex != getState())
                    {
                        if ((target.flags & 1 << neighbors[3]) != 0
                                && (target = getNeighbor(1)) != null)
                        {
                            if (target.posY != target.posZ)
                            {
                                target.posY = posZ;
                                target.velocityX = 0;
                            }

                            target.onCommand();

                            targetIndex = getState();
                            return;
                        }
                        break;
                    }
                    // With 0x20 the trigger re-arms on the next tick whether or not the bit is
                    // still set, so it can fire again each time the bit is seen.
                    if (hasFlag(0x20))
                    {
                        targetIndex = -1;
                    }
                }
                break;


            // trigger neighbor 1 when touching and input 65536 is pressed
            case 4:

                // Same as state 1 but gated by input mask 65536.
                if ((target = getNeighbor(0)) == null)
                {
                    target = hero;
                }

                if (intersects(getHitBox(), target.getHitBox()))
                {
                    if (!GameEngine.isPressed(65536))
                    {

                        break;
                    }
                    else
                    {

                        Actor temp;
                        if ((temp = getNeighbor(1)).hasFlag(8) && targetIndex == -1)
                        {
                            temp.onCommand();
                            if (temp.posY != temp.posZ)
                            {
                                temp.posY = posZ;
                                temp.velocityX = 0;
                            }
                            targetIndex = temp.idx;

                            GameEngine.consumeInput();

                            return;
                        }
                        else if (hasFlag(0x20))
                        {

                            // trigger ended
                            targetIndex = -1;

                            return;
                        }
                        else
                        {
                            return;
                        }
                    }
                }
                else
                {
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Type 30: once the hero's x comes within 30 of the box's x span, it is pulled to the nearer
     * edge. Example: hitRect x 10..50 at posX 100 gives the span 110..150; a hero at 95 moves to
     * 110 and one at 160 to 150. Height is not checked.
     */
    private void clampToPlayerX()
    {
        // The zone is open at both ends: a hero exactly 30 outside the span, at 80 or 180, is left
        // alone.
        if (hero.posX > hitRect[0] + posX - 30
                && hero.posX < hitRect[2] + posX + 30)
        {
            if (hero.posX < hitRect[0] + posX)
            {
                hero.posX = hitRect[0] + posX;
                return;
            }
            if (hero.posX > hitRect[2] + posX)
            {
                hero.posX = hitRect[2] + posX;
                return;
            }
        }
    }

    /**
     * Type 29: a hero strictly inside the box, in both x and y, is pushed out to the x edge of the
     * half it stands in.
     */
    private void pushOutOfPlayerBox()
    {
        // The y test uses the box's rows around posY; a hero on any edge counts as outside.
        if (hero.posY <= hitRect[1] + posY
                || hero.posY >= hitRect[3] + posY)
        {
            return;
        }
        if (hero.posX <= hitRect[0] + posX
                || hero.posX >= hitRect[2] + posX)
        {
            return;
        }

        // Example: box x 110..150, half-width 20; a hero at 120 goes to 110 and one at 140 to 150.
        // One exactly at 130 matches neither half and stays.
        if (hero.posX > hitRect[0] + posX
                && hero.posX < hitRect[0] + posX + (hitRect[2] - hitRect[0]) / 2)
        {
            hero.posX = hitRect[0] + posX;
            return;
        }

        if (hero.posX < hitRect[2] + posX
                && hero.posX > hitRect[2] + posX - (hitRect[2] - hitRect[0]) / 2)
        {
            hero.posX = hitRect[2] + posX;
        }
    }

    /**
     * Type 1 start, run by onCommand. It marks the encounter active (update then skips every
     * non-type-1 actor), picks this actor's encounter group, zeroes the motion and keyframe index
     * of every listed actor, and gives neighbour 0 to GameEngine.followActor.
     */
    private void startEncounter()
    {

        // onCommand has already cleared bit 8; clearing it again keeps this actor updating so
        // updateEncounter runs each tick.
        setFlag(8, false);
        // Resets the step counter and the batch and ended markers before any keyframe is applied.
        GameEngine.encounterActive = true;
        GameEngine.encounterEnded = GameEngine.encounterBatch = false;
        GameEngine.encounterStep = 0;

        // Scans every group, not just the one found, so actors in all groups lose their motion and
        // restart at keyframe 0.
        for (int i = 0; i < GameEngine.encounterCount; i++)
        {
            for (int k = 0; k < GameEngine.encounterSizes[i]; k++)
            {

                // The last group that lists this idx wins; if none does, encounterIndex keeps its
                // earlier value.
                if (GameEngine.encounterIds[i][k] == idx && GameEngine.encounterIndex != i)
                {
                    GameEngine.encounterIndex = i;
                }

                // This actor's own motion is cleared on each inner pass; clearing it once would
                // give the same result.
                gravity = velocityY = extraVelocityY = velocityX = 0;

                Actor temp;

                (temp = GameEngine.getActor(GameEngine.encounterIds[i][k])).frameIndex
                        = temp.gravity = temp.velocityY = temp.extraVelocityY = temp.velocityX = 0;

            }
        }

        // The camera handoff uses neighbour 0 only when it exists.
        Actor temp;
        if ((temp = getNeighbor(0)) != null)
        {
            GameEngine.followActor(temp, true);
        }
    }

    /**
     * Advances the encounter by one step each tick, or by all remaining steps once batch mode is
     * on. After the last step it suspends this actor, releases the others and wakes neighbour 1.
     */
    private void updateEncounter()
    {
        // encounterEnded is cleared in startEncounter and not set in this class; while true, this
        // method does nothing.
        if (GameEngine.encounterEnded)
        {
            return;
        }

        // Batch mode: run all remaining steps at once
        if (GameEngine.encounterBatch)
        {
            // Batch mode jumps straight through every remaining step, then refocuses on this
            // actor.
            while (GameEngine.encounterStep < GameEngine.encounterLengths[GameEngine.encounterIndex])
            {
                applyFrame(GameEngine.encounterStep);

                GameEngine.encounterStep++;
            }

            GameEngine.followActor(this, true);

        }
        else 
        // Process sequence frame-by-frame
        {
            // Normal mode applies the step for the current time code and moves on one.
            applyFrame(GameEngine.encounterStep);
            GameEngine.encounterStep++;
        }

        // encounterLengths gives the number of steps: with length 40, the 40th call (step 39)
        // finishes the encounter.
        if (GameEngine.encounterStep >= GameEngine.encounterLengths[GameEngine.encounterIndex])
        {
            // Suspends this actor before releasing others, so it does not restart the encounter.
            setFlag(8, true);
            // Clearing this lets update run every other actor again from the next tick.
            GameEngine.encounterActive = false;
            GameEngine.encounterBatch = false;

            // Stops the motion that applyFrame copied into this actor.
            extraVelocityY = velocityX = 0;

            Actor temp;
            // Waking neighbour 1 clears its flag 8; the suspend bit is then set again on this
            // actor, because the neighbour's wake-up may have reached it through attached links.
            if ((temp = getNeighbor(1)) != null)
            {
                temp.onCommand();
                setFlag(8, true);
            }

        }

        // The press is checked after stepping, so batch mode takes effect on the next tick.
        if (GameEngine.isPressed(64))
        {
            GameEngine.encounterBatch = true;
        }

    }

    // Moves every actor of the current encounter to the given time code.
    // Each keyframe is 10 bytes: time, animation, x, y and mode flags.
    private void applyFrame(int timeCode)
    {
        // Keyframes are 10 bytes: short time at 0, short animation at 2, short x at 5, short y at
        // 7 and a mode byte at 9; byte 4 is not read.
        for (int i = 0; i < GameEngine.encounterSizes[GameEngine.encounterIndex]; i++)
        {
            Actor actor;
            // Slots whose actor lookup returns null are skipped.
            if ((actor = GameEngine.getActor(
                    GameEngine.encounterIds[GameEngine.encounterIndex][i])) != null)
            {

                // Group members are animated here because update returns early for them while the
                // encounter is active.
                actor.updateFrame();
                byte[] sequenceData;
                // Number of keyframes of this actor: 50 bytes gives 5.
                int frameCount = (sequenceData = GameEngine.encounterData[GameEngine.encounterIndex][i]).length / 10;
                while (true)
                {

                    // frameIndex persists between calls and is zeroed in startEncounter. The loop
                    // only moves it forward, past keyframes whose successor time has already been
                    // reached; an actor whose first keyframe is still ahead is left alone.
                    int base = actor.frameIndex * 10;
                    // An exact time match places the actor at that keyframe.
                    if (timeCode == GameEngine.readShort(sequenceData, base))
                    {
                        // Mode bit 1 drives flag 1 (mirror) and bit 2 flag 16 (hidden from paint,
                        // copied to an attached actor).
                        byte modes = GameEngine.readByte(sequenceData, base + 9);

                        actor.setFlag(1, (modes & 1) != 0);
                        actor.setFlag(16, (modes & 2) != 0);

                        // The animation is restarted to the keyframe's value along with the
                        // position.
                        actor.setAnimation(GameEngine.readShort(sequenceData, base + 2), true, true);
                        actor.posX = GameEngine.readShort(sequenceData, base + 5);
                        actor.posY = GameEngine.readShort(sequenceData, base + 7);
                        // posZ follows the keyframe y so later height checks see the actor at rest
                        // there.
                        actor.posZ = actor.posY;
                    }
                    else if (timeCode <= GameEngine.readShort(sequenceData, sequenceData.length - 10)
                            && (timeCode <= GameEngine.readShort(sequenceData, base)
                            || timeCode >= GameEngine.readShort(sequenceData, base + 10)))
                    {
                        // Before the current keyframe's time the actor waits. Past the next
                        // keyframe's time it advances one keyframe and checks again. Short-circuit
                        // order reads base + 10 only when the time is after the current keyframe
                        // and not after the last, so the next keyframe exists.
                        if (timeCode < GameEngine.readShort(sequenceData, base))
                        {
                            break;
                        }
                        // A time several keyframes ahead walks forward one keyframe per pass until
                        // it finds the matching span.
                        actor.frameIndex++;
                        continue;
                    }

                    // interpolate towards the next keyframe
                    if (actor.frameIndex < frameCount - 1)
                    {
                        // Between two keyframes the actor moves one integer step per tick.
                        // Example: x 100 to 130 over times 10 to 20 gives span 10 and step 3; 100
                        // to 125 gives step 2, and the exact match at time 20 then snaps it to
                        // 125.
                        short nextX = GameEngine.readShort(sequenceData, base + 5 + 10);
                        short nextY = GameEngine.readShort(sequenceData, base + 7 + 10);
                        // span is never 0 here: this branch needs the current keyframe's time
                        // below the time code and the next keyframe's time above it.
                        int span = GameEngine.readShort(sequenceData, base + 10)
                                - GameEngine.readShort(sequenceData, base);
                        short curX = GameEngine.readShort(sequenceData, base + 5);
                        short curY = GameEngine.readShort(sequenceData, base + 7);
                        int stepX = (nextX - curX) / span;
                        int stepY = (nextY - curY) / span;
                        actor.posX += stepX;
                        actor.posY += stepY;
                        // posZ is set to the keyframe's y, not the moving y.
                        actor.posZ = curY;
                        // Only the encounter owner mirrors the step into its velocity fields;
                        // updateEncounter zeroes them when it finishes.
                        if (actor == this)
                        {
                            velocityX = stepX;
                            extraVelocityY = stepY;
                        }
                    }
                    // A time after the last keyframe leaves the actor where it is.
                    break;
                }
            }
        }
    }

    /**
     * Type 0 start, run by onCommand. It is ignored while a sequence is active. Otherwise it
     * suspends nothing, marks a sequence active, finds this actor's slot and hands it to
     * GameEngine.startSequenceAt.
     */
    private void startSequence()
    {
        // Only one sequence runs at a time; a second wake-up is ignored.
        if (GameEngine.sequenceActive)
        {
            return;
        }

        // Clears bit 8 so update keeps calling finishSequence for this actor.
        setFlag(8, false);
        GameEngine.sequenceActive = true;

        GameEngine.sequenceTimer = 0;

        // find the sequence slot for this actor
        for (int i = 0; i < GameEngine.sequenceIds.length; i++)
        {
            // The first matching slot wins; without one, sequenceIndex keeps its earlier value and
            // that slot is started if non-negative.
            if (GameEngine.sequenceIds[i] == idx)
            {
                GameEngine.sequenceIndex = i;
                break;
            }
        }

        if (GameEngine.sequenceIndex >= 0)
        {
            GameEngine.startSequenceAt(GameEngine.sequenceIndex);

        }
    }

    /**
     * Type 0 tick: polls GameEngine.endSequence and returns while the sequence is still active.
     * Afterwards it wakes neighbour 0 (unless that is absent or the hero), re-arms and suspends
     * itself.
     */
    private void finishSequence()
    {
        Actor actor = null;
        // Called every tick; sequenceActive is read only after it, so the tick on which the
        // sequence ends also runs the code below.
        GameEngine.endSequence();
        if (GameEngine.sequenceActive)
        {
            return;
        }

        // An empty slot 0 falls back to the hero, and the hero is never woken.
        if ((actor = getNeighbor(0)) == null)
        {
            actor = hero;
        }

        if (actor != hero)
        {
            actor.onCommand();
        }
        // Re-arms before suspending, so the next onCommand finds the actor ready.
        targetIndex = -1;
        setFlag(8, true);
    }

    /**
     * Public entry that starts a sequence on another actor by id: it suspends this actor, finds
     * the slot for actorId, wakes that actor and starts the slot. The actor from getActor is
     * dereferenced unchecked.
     */
    public final void selectTarget(int actorId)
    {

        // Suspends the caller first; the actor it wakes becomes the one whose finishSequence runs.
        setFlag(8, true);

        // find the sequence slot for the given actor
        for (int i = 0; i < GameEngine.sequenceIds.length; i++)
        {
            if (GameEngine.sequenceIds[i] == actorId)
            {
                GameEngine.sequenceIndex = i;
                break;
            }
        }

        Actor actor = GameEngine.getActor(actorId);
        // onCommand runs before sequenceActive is set here, so a woken type-0 actor's
        // startSequence is not turned away by this call's own flag.
        actor.onCommand();
        // The timer restarts even if a sequence was already running.
        GameEngine.sequenceActive = true;
        GameEngine.sequenceTimer = 0;
        // Records the woken actor's idx, as the triggers do.
        targetIndex = actor.idx;

        // The slot found above, or an earlier one when actorId has none, is started if
        // non-negative.
        if (GameEngine.sequenceIndex >= 0)
        {
            GameEngine.startSequenceAt(GameEngine.sequenceIndex);
        }
    }

    /**
     * World-space collision box, rebuilt into hitRectAbs on each call. Example: hitRect {-10, -40,
     * 10, 0} at (100, 200) gives {90, 160, 110, 200}.
     */
    private short[] getHitBox()
    {
        // Values are cast to short, so coordinates outside the short range wrap.
        hitRectAbs[0] = (short)(hitRect[0] + posX);
        hitRectAbs[1] = (short)(hitRect[1] + posY);
        hitRectAbs[2] = (short)(hitRect[2] + posX);
        hitRectAbs[3] = (short)(hitRect[3] + posY);

        return hitRectAbs;
    }

    /**
     * The frame's box, points 0..3, at the position: x from points 0 and 2, y from 1 and 3,
     * whatever the facing.
     */
    private short[] getBounds()
    {
        // getFrame() is called four times; the animation is not advanced between calls, so all
        // four points come from the same frame.
        bounds[0] = (short)(def.getPoint(getFrame(), 0, false) + posX);
        bounds[1] = (short)(def.getPoint(getFrame(), 1, false) + posY);
        bounds[2] = (short)(def.getPoint(getFrame(), 2, false) + posX);
        bounds[3] = (short)(def.getPoint(getFrame(), 3, false) + posY);

        return bounds;
    }

    /**
     * Both arrays hold x0, y0, x1, y1; the test is delegated to Sprite.overlaps.
     */
    public final boolean intersects(short first[], short second[])
    {
        return overlaps(first[0], first[1], first[2], first[3], second[0], second[1], second[2], second[3]);
    }

    /**
     * Rectangular, inclusive range test around this actor: inRange(hero, 40, 10) holds when the
     * hero is at most 40 away in x and 10 in y.
     */
    private boolean inRange(Sprite sprite, int rangeX, int rangeY)
    {
        int x = Math.abs(sprite.posX - posX);
        int y = Math.abs(sprite.posY - posY);
        if (y <= rangeY && x <= rangeX)
        {
            return true;
        }

        return false;
    }

    /**
     * Cell value under a point, from cell layer 3; legacyPhysics switches the fourth argument of
     * getCell. The physics code reacts to the values -1, 0, 1, 2, 3 and 4.
     */
    private static int lookupCell(int x, int y)
    {

        if (GameEngine.legacyPhysics)
        {
            return GameEngine.getCell(x, y, 3, true, false);
        }
        return GameEngine.getCell(x, y, 3, false, false);
    }

    /**
     * Starts state variant and, on a reset or change, loads its motion from def data. Every call
     * in this class passes reset true, so motion is reloaded on each call, even for the state
     * already running.
     */
    public final void changeState(int variant, boolean reset)
    {
        if (GameEngine.legacyPhysics)
        {
            // Legacy states come in pairs: a mirrored actor is given the odd one, so 2 becomes 3.
            if ((facing & DIR_MIRROR) != 0)
            {
                variant |= 1;
            }

            // Set state to "variant"
            super.setAnimation(variant, reset, true);

            // State changed
            if (reset || getState() != variant)
            {
                // A DIR_NONE facing keeps the current mirror bit.
                if (facing != DIR_NONE)
                {
                    // Legacy physics maps DIR_RIGHT to the mirror flag.
                    setFlag(1, (facing & DIR_RIGHT) != 0);
                }
                applyStateStats();
                return;
            }
        }
        else
        {
            // Set state to "variant"
            super.setAnimation(variant, reset, true);

            // State changed
            if (reset || getState() != variant)
            {
                // Non-legacy physics maps DIR_LEFT to the mirror flag, even for DIR_NONE (which
                // clears it).
                setFlag(1, (facing & DIR_LEFT) != 0);
                applyStateStats();
            }

        }

    }

    /**
     * Loads per-state motion from the def: the mode byte chooses which of velocityX,
     * extraVelocityY, velocityY and gravity are overwritten, and the others keep their values.
     */
    private void applyStateStats()
    {
        // Bytes are signed, so each loaded value lies between -128 and 127.
        byte[] data = def.data;

        // 5 bytes per state: mode bits, then velocityX, extraVelocityY, velocityY, gravity
        int offset = getState() * 5;
        byte mode;
        // Example: state 3 reads bytes 15 to 19; mode 0b0101 sets velocityX from byte 16 and
        // velocityY from byte 18 only.
        if (((mode = data[offset]) & 1) != 0)
        {
            velocityX = data[1 + offset];
            // Flag 1 must already reflect the new facing, which changeState sets before calling
            // here: a stored 6 becomes -6 when mirrored.
            if (hasFlag(1))
            {
                velocityX = -velocityX;
            }
        }
        if ((mode & 2) != 0)
        {
            extraVelocityY = data[2 + offset];
        }
        if ((mode & 4) != 0)
        {
            velocityY = data[3 + offset];
        }
        if ((mode & 8) != 0)
        {
            gravity = data[4 + offset];
        }
        // Only values loaded by this call are negated, so an inverted actor's unloaded fields keep
        // their sign.
        if (!GameEngine.legacyPhysics && (facing & DIR_INVERT_Y) != 0)
        {
            if ((mode & 2) != 0)
            {
                extraVelocityY = -extraVelocityY;
            }
            if ((mode & 8) != 0)
            {
                gravity = -gravity;
            }
        }
    }

    /**
     * Resolves a neighbour slot to an actor; negative ids give null, but a non-negative id is
     * returned as stored in GameEngine.actors, which may itself be null.
     */
    private Actor getNeighbor(int slot)
    {
        short id;
        if ((id = neighbors[slot]) >= 0)
        {
            return GameEngine.actors[id];

        }
        return null;
    }

    /**
     * One movement step: predicts the next point, lets clamping and actor contact zero local
     * velocity copies, reacts to the cells around the prediction by type, then applies the
     * horizontal step.
     */
    private void applyPhysics()
    {
        // Working copies; clamping and collisions below only zero these
        int prevX = posX;
        // prevX and prevZ restore the real position after the contact test moves it.
        int prevZ = posZ;
        int velX = velocityX;
        int velY = velocityY;
        int extraVelY = extraVelocityY;
        int offsX = offsetX;
        int offsY = offsetY;
        int grav = gravity;

        // nextY uses velocityY and gravity but not extraVelocityY, while nextZ uses extraVelocityY
        // and offsetY.
        int nextX = posX + velX + offsX;
        int nextY = posY + velY + grav;
        int nextZ = posZ + extraVelY + offsY;
        // nextY floored to the cell grid: tileSize 16 and nextY 53 give 48. Integer division
        // truncates toward zero, so -5 gives 0.
        int tileNextY = nextY / GameEngine.tileSize * GameEngine.tileSize;

        // Clamp movement if applicable
        if ((clampRect[0] != clampRect[1] || clampRect[2] != clampRect[3] || clampRect[1] != clampRect[2] || clampRect[0] != 0)
                && type != 27)
        {
            // The clamp zeroes x motion when the predicted x leaves the range. The z clamp zeroes
            // only the local grav and extraVelY, which only types 5, 7 and 8 below use.
            if (nextX < clampRect[0] + origin)
            {
                offsX = velX = 0;
            }
            else if (nextX > clampRect[2] + origin)
            {
                offsX = velX = 0;
            }
            // The hero (type 27) is exempt from clamping.
            if (nextZ < clampRect[1] + originY)
            {
                grav = extraVelY = 0;
            }
            else if (nextZ > clampRect[3] + originY)
            {
                grav = extraVelY = 0;
            }
        }

        // Collision Detection with "Other" Actors
        if ((def.flags & 2) != 0)
        {

            // test at the next position
            posX = nextX;
            // getBounds reads posX and posY, so of the two temporary moves only the x one changes
            // the test; both are restored below.
            posZ = nextZ;

            // Only defs with flag 2 are blocked by other actors, and any single overlap is enough.
            for (int i = 0; i < GameEngine.activeCount; i++)
            {
                Actor actor;
                // Skips itself, unindexed and linked actors, and pairs where both defs have flag
                // 4. It also skips entirely while this actor carries flag 8, 16 or 4.
                if ((actor = GameEngine.activeActors[i]) != this && actor.idx > -1
                        && linked != actor
                        && !hasFlag(8)
                        && ((def.flags & 4) == 0 || (actor.def.flags & 4) == 0)
                        && intersects(getBounds(), actor.getBounds())
                        && !hasFlag(16) && !hasFlag(4))
                {
                    // Contact stops horizontal motion and extraVelY; vertical gravity is
                    // unaffected.
                    extraVelY = offsX = velX = 0;
                }
            }

            posX = prevX;
            posZ = prevZ;

        }

        // Probe cells around the predicted point: under it, four cells above, and sideOffset to
        // each side.
        int tile =  lookupCell(nextX, nextY);
        int tileUp =  lookupCell(nextX, nextY - GameEngine.tileSize * 4);
        int tileRight =  lookupCell(nextX + GameEngine.sideOffset,  nextY);
        int tileLeft =  lookupCell(nextX - GameEngine.sideOffset,  nextY);

        // The hero resolves ground through resolveGround, with the side probes only in states 0
        // and 1 and the upper probe only in state 3.
        if (type == 27)
        {

            // The centre probe allows all three kinds of reaction.
            resolveGround(tile, tileNextY, true, true, true);

            // The side probes allow only side-cell handling, so the hero in states 0 and 1 also
            // stands on ground that lies sideOffset away.
            if (getState() == 0 || getState() == 1)
            {
                resolveGround(tileRight, tileNextY, false, true, true);
                resolveGround(tileLeft, tileNextY, false, true, true);
            }

            // In state 3 the cell four rows up only allows the -1/3 branch, which ends the rise
            // into state 11.
            if (getState() == 3)
            {
                resolveGround(tileUp, tileNextY, false, false, true);
            }
        }

        // These types share applyGravity on the centre probe; the separate blocks below call the
        // same routine for more types.
        if (type == 4 || type == 6 || type == 9 || type == 34)
        {
            applyGravity(tile, tileNextY);
        }

        // vertical motion without tile checks
        if (type == 5 || type == 7 || type == 8)
        {
            // Types 5, 7 and 8 fall freely with the clamped local gravity, and that gravity is
            // also written into velocityY.
            velocityY += grav;
            posY += (velocityY + extraVelY);
        }

        if (type == 11 || type == 12)
        {
            applyGravity(tile, tileNextY);
        }

        if (type == 3)
        {
            applyGravity(tile, tileNextY);
        }

        if (type == 24 || type == 18 || type == 17 || type == 16 || type == 19)
        {
            applyGravity(tile, tileNextY);
        }

        if (type == 26)
        {
            applyGravity(tile, tileNextY);
        }

        if (type == 28)
        {
            applyGravity(tile, tileNextY);
        }

        // no horizontal movement into cells -1 or 3
        if ((tile == -1 || tile == 3 || tileUp == 3) && (velX != 0 || offsX != 0))
        {
            // Horizontal motion stops into a cell valued -1 or 3, or under a 3 four rows up.
            offsX = velX = 0;
        }
        // offsetX accumulates into velocityX after the move, so it changes speed from the next
        // tick: velocityX 4, offsetX 1 moves 4 now, then 5.
        velocityX += offsX;
        // Only x changes here; y was already moved by the type-specific routines above, and z is
        // not moved at all.
        posX += velX;
    }

    /**
     * Hero vertical handling for one probe cell; the check flags choose which cell groups the
     * probe may react to. Cells -1 and 3 act as open space, 0 as falling, and 1, 2 and 4 as
     * ground.
     */
    private void resolveGround(int tile, int tileNextY, boolean checkBottomTile, boolean checkSideTile, boolean checkTopTile)
    {
        // A probe whose cell group is disabled returns at once, so side probes cannot move the
        // hero through falling branches.
        switch (tile)
        {
            case -1:
            case 3:
                // Cells -1 and 3 react only on probes with the top check allowed.
                if (!checkTopTile)
                {
                    return;
                }

                // Standing on a cell 3 forces the stronger gravity 5.
                if (getTileHere() == 3)
                {
                    gravity = 5;
                }

                // Outside states 3 and 4 the hero falls freely through these cells.
                if (getState() != 3 && getState() != 4)
                {
                    velocityY += gravity;
                    posY += (velocityY + extraVelocityY);
                    break;
                }

                // In states 3 and 4 the hero switches to state 11, first snapped down to the cell
                // row if it has not passed it.
                if (posY <= tileNextY)
                {
                    posY += (tileNextY - posY);
                    changeState(11, true);
                    return;
                }
                changeState(11, true);
                return;

            // Cell 0 reacts only on the bottom probe.
            case 0:
                if (!checkBottomTile)
                {
                    return;
                }

                // In falling states, gravity is 3 until velocityY reaches tileSize - 1: with
                // tileSize 16, velocityY 14 grows to 17 and then stays.
                if (getState() == 4 || getState() == 11 || getState() == 13 || getState() == 14)
                {
                    gravity = 3;
                    if (velocityY >= GameEngine.tileSize - 1)
                    {
                        gravity = 0;
                    }
                }

                // States outside that list keep whatever gravity the def or an earlier branch gave
                // them.
                velocityY += gravity;
                posY += (velocityY + extraVelocityY);

                // A rise that has run out of vertical speed turns into state 4.
                if (getState() == 3 && velocityY + extraVelocityY == 0)
                {
                    changeState(4, true);
                }

                // Walking or idling over this cell also starts the fall in state 4.
                if (getState() != 1 && getState() != 0)
                {
                    break;
                }
                changeState(4, true);
                return;

            // Cells 1, 2 and 4 act as ground and react on the centre and side probes.
            case 1:
            case 2:
            case 4:
                if (!checkSideTile)
                {
                    return;
                }

                // Outside the falling states 4 and 11, a rise keeps moving and an idle hero is
                // held on the cell row.
                if (getState() != 4 && getState() != 11)
                {
                    // A rise keeps moving over ground and becomes state 4 once its vertical speed
                    // cancels out.
                    if (getState() == 3)
                    {
                        velocityY += gravity;
                        posY += (velocityY + extraVelocityY);
                        if (getState() == 3 && velocityY + extraVelocityY == 0)
                        {
                            changeState(4, true);
                        }
                    }
                    else if (getState() == 0)
                    {
                        // Holds an idle hero on the row; posY -= (posY - tileNextY) sets posY to
                        // tileNextY.
                        posY -= (posY - tileNextY);
                        // The idle state is restarted when its animation ends.
                        if (frameEnded)
                        {
                            changeState(0, true);
                        }
                    }
                }
                // landing: snap to the cell edge
                else if (posY <= tileNextY)
                {
                    // A falling hero lands in state 5 and is placed on the cell row, from
                    // whichever side.
                    changeState(5, true);
                    posY += (tileNextY - posY);
                }
                else if (posY > tileNextY)
                {
                    changeState(5, true);
                    posY -= (posY - tileNextY);
                }

                // cell 4 beside the actor hurts every 8 ticks
                if ((getTileLeft() == 4 || getTileRight() == 4) && (tick % 8) == 0)
                {
                    // tick advances in updateHero, so contact counts every 8th tick. The hurt
                    // state 15 comes first, then -15 goes to takeDamage on the stats looked up for
                    // this type.
                    changeState(15, true);
                    getStats(type).takeDamage(-15);
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Vertical handling of non-hero types for the centre cell: 0 falls with capped gravity, 1 and
     * 2 hold the actor on the cell row, 3 falls with current gravity, and other values leave posY
     * alone.
     */
    private void applyGravity(int tile, int tileNextY)
    {
        switch (tile)
        {
            case 0:
                // Types other than 4, 6 and 9 (including 34) get gravity 3 over a cell 0. The cap
                // stops adding once velocityY reaches tileSize - 1.
                if ((type != 6) && (type != 9) && (type != 4))
                {
                    gravity = 3;
                    if (velocityY >= GameEngine.tileSize - 1)
                    {
                        gravity = 0;
                    }
                }
                else if (getState() == 0 || getState() == 1
                        || getState() == 2 || getState() == 3)
                {
                    // Types 4, 6 and 9 get gravity 3 only in states 0 to 3; in other states they
                    // fall with their current gravity.
                    gravity = 3;
                    if (velocityY >= GameEngine.tileSize - 1)
                    {
                        gravity = 0;
                    }
                }

                velocityY += gravity;
                posY += (velocityY + extraVelocityY);
                return;

            // On cells 1 and 2, posY is set to the cell row. Gravity is zeroed only when posY had
            // not passed the row, so velocityY keeps its value.
            case 1:
            case 2:
                if (posY <= tileNextY)
                {
                    posY += (tileNextY - posY);
                    gravity = 0;
                    return;
                }
                posY -= (posY - tileNextY);
                return;

            // Cell 3 lets the actor fall with the gravity it already has.
            case 3:
                velocityY += gravity;
                posY += (velocityY + extraVelocityY);
                break;

            default:
                break;
        }
    }

    /**
     * Cell at the next point, predicted from the fields, not from applyPhysics' clamped locals,
     * and without extraVelocityY.
     */
    public final int getTileIndex()
    {
        return lookupCell(posX + velocityX + offsetX, posY + velocityY + gravity);
    }

    /**
     * Cell at the current position; many AI routines act only when this is not 0.
     */
    private int getTileHere()
    {
        return lookupCell(posX, posY);
    }

    /**
     * Same prediction as getTileIndex, shifted by sideOffset; used for the hero's air control and
     * hurt check.
     */
    private int getTileRight()
    {
        return lookupCell(posX + velocityX + offsetX + GameEngine.sideOffset, posY + velocityY + gravity);
    }

    private int getTileLeft()
    {
        return lookupCell(posX + velocityX + offsetX - GameEngine.sideOffset, posY + velocityY + gravity);
    }

    /**
     * Per-type setup after loading: combat types get their own Stats copy, and the first type-27
     * actor becomes the hero. It must run before update so that hero and stats are set.
     */
    public final void initAfterLoad()
    {
        switch (type)
        {
            case 4:
            case 6:
            case 9:
            case 11:
            case 12:
            case 13:
            case 34:
                // These types' update routines call applyHitEffect or read stats.hp, which need
                // the copy.
                createStats();
                break;

            case 27:
                // A later type-27 actor does not replace an existing hero.
                if (hero == null)
                {
                    hero = this;
                }
                return;

            default:
                break;
        }
    }

    /**
     * Wakes the actor: clears bits 4, 8, 16 and 64 (0x5c) so it updates, collides and draws again,
     * then starts the type's action for types 0, 1 and 2.
     */
    private void onCommand()
    {
        // Because the mask holds 0x10 and 0x40, setFlag also sets those bits on an attached actor,
        // detaches it and rebuilds links.
        setFlag(0x5c, false);
        // Other types only lose the cleared bits; their behaviour resumes on the next update.
        switch (type)
        {
            case 0:
                startSequence();
                return;

            case 1:
                startEncounter();
                break;

            case 2:
                // Type 2 checks its trigger once right away, in addition to its per-tick checks in
                // update.
                updateInteraction();
                return;

            default:
                break;
        }
    }

    /**
     * Per-tick entry. The early returns form an order: paused, cutscene, dialog or menu, an active
     * encounter (type 1 only passes), flag 64, then animation unless flag 128, then flag 8. Only
     * after these does the type dispatch run.
     */
    public final void update()
    {
        // current() is asked for the paused state on each call.
        if (GameEngine.current().paused)
        {
            return;
        }

        if ((GameEngine.cutscene)
                || (GameEngine.dialogOpen) 
                || (GameEngine.menuOpen))
        {
            return;
        }
        
        // While an encounter runs, other actors are moved only by applyFrame.
        if (GameEngine.encounterActive && type != 1)
        {
            return;
        }

        // Flag 64 stops even animation; restoreHeroStamina sets it on defeated actors.
        if (hasFlag(64))
        {
            return;
        }

        // Flag 128 freezes the frame but keeps the behaviour below running.
        if (!hasFlag(128))
        {
            updateFrame();
        }

        // Suspended actors still animate but run no behaviour until onCommand clears the bit.
        if (hasFlag(8))
        {
            return;
        }

        // Types without a case only animate.
        switch (type)
        {
            case 0:
                finishSequence();
                return;

            case 1:
                updateEncounter();
                return;

            case 2:
                updateInteractionStates();
                return;

            case 3:
                // Scripted actors run only while scriptReady, which updateSpecial sets while
                // waiting in state 5.
                if (!GameEngine.scriptReady)
                {
                    return;
                }

                updateScripted();
                return;

            case 4:
                updateMelee();
                return;

            case 5:
            case 7:
                updateFollower();
                return;

            case 6:
            case 9:
            case 34:
                updateRanged();
                return;

            case 8:
                updateFollower();
                return;

            case 10:
                updateFollowing();
                return;

            case 11:
            case 12:
                updateFighter();
                return;

            case 13:
                updateSpecial();
                return;

            case 15:
                updateAction();
                return;

            case 16:
            case 17:
            case 18:
                updateSkirmish();
                return;

            case 19:
                updateAmbush();
                return;

            case 20:
                updateReaction();
                return;

            case 22:
                updateIdleWander();
                return;

            case 23:
                updateChase();
                return;

            case 24:
                updateDefender();
                return;

            case 26:
                updateRandomAction();
                break;

            case 27:
                // The hero stops acting while gateOpen is set.
                if (GameEngine.gateOpen)
                {
                    return;
                }

                updateHero();
                return;

            case 29:
                pushOutOfPlayerBox();
                return;

            case 30:
                clampToPlayerX();
                return;

            default:
                break;
        }
    }

    /**
     * Type 23: a press of mask 144 while touching the hero moves state 0 to 1. State 1 then
     * records the position and fires neighbour 1 like an interaction trigger.
     */
    private void updateChase()
    {

        // Needs both contact and the press in the same tick, and only from state 0.
        if (intersects(getHitBox(), hero.getHitBox()) && GameEngine.isPressed(144))
        {
            if (getState() == 0)
            {
                changeState(1, true);
                return;
            }
        }

        // The position is stored each tick in state 1, even when the neighbour does not fire.
        if (getState() == 1 )
        {
            storePosition();
            
            Actor temp;
            // Neighbour 1 must exist and be suspended, and the trigger armed; 0x20 re-arms it.
            if ((temp = getNeighbor(1)).hasFlag(8) && targetIndex == -1)
            {
                temp.onCommand();
                if (temp.posY != temp.posZ)
                {
                    temp.posY = posZ;
                    temp.velocityX = 0;
                }
                targetIndex = temp.idx;

                GameEngine.consumeInput();
                return;   
            }
            else if (hasFlag(0x20))
            {
                targetIndex = -1;
            }
        }
    }

    /**
     * Type 15: plays states 0, 1 and 2 in turn at each animation end, then hides itself with flag
     * 16, moving by physics throughout.
     */
    private void updateAction()
    {
        switch (getState())
        {

            // Each step waits for frameEnded before moving on.
            case 0:
                if (frameEnded)
                {
                    changeState(1, true);
                }
                break;

            case 1:
                if (!hasFlag(8) && frameEnded)
                {
                    changeState(2, true);
                }
                break;

            // At the end of state 2 the actor is hidden but keeps updating.
            case 2:
                if (frameEnded)
                {
                    setFlag(16, true);
                }
                break;

            default:
                break;
        }

        applyPhysics();
    }

    /**
     * Looks for an actor whose collision box meets this actor's attack box and latches it in
     * nearby. Only defs with flag 8 search, and pairs where both sides, directly or through a
     * linked actor, have def flag 4 are skipped.
     */
    private void findNearbyEnemy()
    {
        // Find the first other actor whose collision box meets this actor's attack box
        for (int i = 0; i < GameEngine.activeCount; i++)
        {
            Actor actor;
            // The tests on this actor (flag 8, def flag 8) skip every candidate, so such an actor
            // never finds one.
            if ((actor = GameEngine.activeActors[i]) == this 
                    || actor.linked == this 
                    || linked == actor
                    || hasFlag(8) 
                   || (def.flags & 8) == 0    
                   || ((actor.def.flags & 4) != 0
                             && ((def.flags & 4) != 0))
                    || (linked != null 
                    && (linked.def.flags & 4) != 0
                    && (actor.def.flags & 4) != 0)
                    || (actor.linked != null 
                    && actor.linked.def != null
                    && (actor.linked.def.flags & 4) != 0
                    && (def.flags & 4) != 0))
            {

                continue;
            }

            // Each box uses its own actor's mirror flag; the first overlap wins and stops the
            // scan.
            if (intersects(actor.collisionBox(actor.hasFlag(1)), attackBox(hasFlag(1)))
                    && !foundTarget)
            {
                // A latch already set blocks further matches until the caller clears it.
                foundTarget = true;
                nearby = actor;
                break;
            }
        }
    }

    /**
     * Stats record for a type id, fetched from GameEngine.loadStats on each call, unlike the
     * per-actor copy in stats.
     */
    private static Stats getStats(int id)
    {
        return GameEngine.loadStats(id);
    }

    /**
     * A new Stats filled by copyFrom, so takeDamage on stats changes this object rather than the
     * record loadStats returns.
     */
    private void createStats()
    {
        stats = new Stats();
        stats.copyFrom(GameEngine.loadStats(type));
    }
    
    /**
     * Defeat handler: a non-hero gives the hero 10 stamina when it fits under the maximum. The
     * actor then sets flag 64, which stops its updates and hides it.
     */
    private void restoreHeroStamina()
    {
        // The hero itself gets no stamina but is still disabled by flag 64 below.
        if (type != 27)
        {

            // give the hero 10 stamina, up to the maximum
            if (getStats(hero.type).stamina <= getStats(hero.type).maxStamina - 10)
            {
                // With maximum 100, stamina 90 rises to 100, while 91 stays unchanged because the
                // addition would overflow the maximum.
                getStats(hero.type).stamina += 10;
            }

        }

        // Set last, after the stamina change; the caller's later steps still run this tick.
        setFlag(64, true);
    }

    /**
     * Records a position that placeAtSpawn later uses for type-26 actors.
     */
    private void storePosition()
    {
        // Save this actor's current position
        GameEngine.savedX = posX;
        // The same engine fields are overwritten by every defeated actor that calls this.
        GameEngine.savedY = posY;
    }

    /**
     * Compares one roll with this type's critChance and stores the outcome in boosted.
     */
    private void rollCritical()
    {
        // Roll for critical hit
        if (GameEngine.roll(0, 1, 100) < getStats(type).critChance)
        {
            // The boost is applied and cleared in applyHitEffect.
            boosted = true;
        }
        else
        {
            boosted = false;
        }
    }

    /**
     * Hero damage from the latched attacker: its attackLow minus a tenth of the hero's defense.
     * Example: attackLow 20 and defense 45 give 20 - 4 = 16.
     */
    private void dealDamage()
    {
        // The hero has no stats copy, so both values come from getStats by type.
        int damage = getStats(nearby.type).attackLow - (getStats(type).defense / 10);

        // The hit roll is compared with this actor's own hitChance.
        if (GameEngine.roll(0, 1, 100) < getStats(type).hitChance)
        {
            // The damage is passed negated, -16 in the example.
            getStats(type).takeDamage(-damage);

        }

    }

    /**
     * Damages this actor's own stats when hit: by the hero, according to the hero's attack state;
     * by a type-28 actor, by that type's attackLow. Callers are types that initAfterLoad gives a
     * stats copy.
     */
    private void applyHitEffect()
    {

        // Hits from the hero first roll a critical on this actor's critChance.
        if (nearby.type == 27)
        {
            // A critical adds half to each attack: 20 becomes 30 and 15 becomes 22 by integer
            // division.
            rollCritical();

            int lowAtk = getStats(nearby.type).attackLow;
            int midAtk = getStats(nearby.type).attackMid;
            int heavyAtk = getStats(nearby.type).attackHigh;
            if (boosted)
            {
                lowAtk += (lowAtk / 2);
                midAtk += (midAtk / 2);
                heavyAtk += (heavyAtk / 2);
                boosted = false;
            }
            // damage depends on the hero's attack state
            if (GameEngine.roll(0, 1, 100) < getStats(type).hitChance && nearby.type == 27)
            {
                // States 6 and 8 deal the low attack, 9 the middle, 10 the heavy one; contact in
                // any other hero state deals nothing.
                if (nearby.getState() == 8 || nearby.getState() == 6)
                {
                    stats.takeDamage(-lowAtk);
                }
                else if (nearby.getState() == 9)
                {
                    stats.takeDamage(-midAtk);
                }
                else if (nearby.getState() == 10)
                {
                    stats.takeDamage(-heavyAtk);

                }

            }

        }
        else if (nearby.type == 28)
        {
            // A type-28 source always deals its attackLow, with no hit roll.
            int enemyAtk = getStats(28).attackLow;
            stats.takeDamage(-enemyAtk);
        }
    }

    /**
     * Hands control on: suspends this actor with flag 8, then wakes the neighbour in the slot if
     * one exists.
     */
    private void wakeNeighbor(int slot)
    {
        // Set first, so this actor's behaviour stops from the next tick whatever the woken
        // neighbour does.
        setFlag(8, true);

        Actor actor;
        if ((actor = getNeighbor(slot)) != null)
        {
            actor.onCommand();
        }
    }

    /**
     * Hero tick: takes damage from touching hostile actors, then runs the input state machine and
     * finishes with physics. States seen here: 0 idle, 1 moving, 2 and 7 start a rise, 3 and 4
     * airborne, 5 landing, 6 turning into 11, 8 to 10 combo attacks, 12 and 13 recoveries, 14 and
     * 15 hurt.
     */
    private void updateHero()
    {
        // The search runs every tick; contact is handled before input so a hit can interrupt the
        // current state.
        findNearbyEnemy();
        // tick drives every modulo timer in this method and the hurt check in resolveGround.
        tick++;
        if (foundTarget)
        {
            // hit by an actor whose def has flag 4
            if ((nearby.def.flags & 4) == 4)
            {
                // Only attackers whose def has flag 4 hurt the hero; the hero turns toward the
                // attacker's side.
                facing = (nearby.posX < posX) ? DIR_LEFT : DIR_RIGHT;
                // Type-19 attackers switch the hero to the hurt state only every 8th tick, but
                // damage is rolled on every tick of contact.
                if ((nearby.type != 19) || ((tick % 8) == 0))
                {
                    changeState(15, true);
                }
                dealDamage();

            }

            // Clears the latch each tick so the next contact can be found.
            nearby = null;
            foundTarget = false;

        }

        // The mask values below are engine input masks, used as given.
        switch (getState())
        {
            case 0:

                // Every 5th idle tick the combo restarts at stage 1.
                if ((tick % 5) == 0)
                {
                    attackStage = 1;
                }
                
                // Masks 4096 and 8192 start state 3 facing left or right with aggressive drift;
                // mask 260 starts it with no direction.
                if (GameEngine.isPressed(4096))
                {
                    facing = DIR_LEFT;
                    aggressive = true;
                    changeState(3, true);
                    canShoot = true;
                    GameEngine.consumeInput();
                    break;
                }
                // canShoot is re-armed on each rise so state 7 can fire once per airborne phase.
                if (GameEngine.isPressed(260))
                {
                    changeState(3, true);
                    canShoot = true;
                    GameEngine.consumeInput();
                    break;
                }
                if (GameEngine.isPressed(8192))
                {
                    facing = DIR_RIGHT;
                    aggressive = true;
                    changeState(3, true);
                    canShoot = true;
                    GameEngine.consumeInput();
                    break;
                }

                // Tapping mask 2056 moves the hero down one cell into falling state 11 unless the
                // cell ahead is 2.
                if (GameEngine.isTapped(2056))
                {
                    // getTileIndex predicts from the current velocity fields.
                    if (getTileIndex() != 2)
                    {
                        posY += GameEngine.tileSize;
                        changeState(11, true);
                    }
                    break;
                }

                // A tap turns through state 6, while a held direction walks in state 1; taps are
                // tested first.
                if (GameEngine.isTapped(513))
                {
                    facing = DIR_LEFT;
                    changeState(6, true);
                    GameEngine.consumeInput();
                    break;
                }
                // Holding keeps the state running by resetting it each tick.
                if (GameEngine.isHeld(513))
                {
                    facing = DIR_LEFT;
                    changeState(1, true);
                    break;
                }

                if (GameEngine.isTapped(1026))
                {
                    facing = DIR_RIGHT;
                    changeState(6, true);
                    GameEngine.consumeInput();
                    break;
                }
                if (GameEngine.isHeld(1026))
                {
                    facing = DIR_RIGHT;
                    changeState(1, true);
                    break;
                }

                // The attack state follows the combo stage: 1 gives 8, 2 gives 9, 3 gives 10 (with
                // sound 3). Stage 0 ignores the press.
                if (GameEngine.isPressed(144))
                {
                    if (attackStage == 1)
                    {
                        changeState(8, true);
                        break;
                    }
                    if (attackStage == 2)
                    {
                        changeState(9, true);
                        break;
                    }
                    if (attackStage == 3)
                    {
                        changeState(10, true);
                        GameEngine.playSound(3);
                    }
                }
                break;

            case 1:

                // Every 4th moving tick sets stage 2, so a press while walking lands the middle
                // attack.
                if ((tick % 4) == 0)
                {
                    attackStage = 2;
                }
                
                if (GameEngine.isPressed(4096))
                {
                    facing = DIR_LEFT;
                    aggressive = true;
                    changeState(2, true);
                    canShoot = true;
                    GameEngine.consumeInput();
                }
                else if (GameEngine.isPressed(260))
                {
                    changeState(2, true);
                    canShoot = true;
                    GameEngine.consumeInput();
                }
                else if (GameEngine.isPressed(8192))
                {
                    facing = DIR_RIGHT;
                    aggressive = true;
                    changeState(2, true);
                    canShoot = true;
                    GameEngine.consumeInput();
                }
                else if (GameEngine.isPressed(1026))
                {
                    // Reversing direction while moving returns to idle (state 0), facing the new
                    // way.
                    if (facing != DIR_RIGHT)
                    {
                        facing = DIR_RIGHT;
                        // getState() - 1 is 0 here, since this branch runs only in state 1.
                        changeState(getState() - 1, true);
                    }
                }
                else if (GameEngine.isPressed(513))
                {
                    if (facing != DIR_LEFT)
                    {
                        facing = DIR_LEFT;
                        changeState(getState() - 1, true);
                    }
                }
                else if (GameEngine.isPressed(144))
                {
                    if (attackStage == 1)
                    {
                        changeState(8, true);
                    }
                    else if (attackStage == 2)
                    {
                        changeState(9, true);
                    }
                    else if (attackStage == 3)
                    {
                        changeState(10, true);
                        GameEngine.playSound(3);
                    }
                }

                // 1539 is 513 | 1026, the two direction masks, so releasing movement returns to
                // idle.
                if (GameEngine.isReleased(1539))
                {
                    changeState(0, true);
                }

                break;
                
            case 7:
                // State 7 uses up the shot for this airborne phase, then shares state 2's exit.
                canShoot = false;
                // fall through
            case 2:
                // States 2 and 7 hand over to the airborne state 3 when their animation ends.
                if (frameEnded)
                {
                    changeState(3, true);
                }
                break;

            case 3:
            case 4:
                // Aggressive rises force speed 8 in state 3 and 7 in state 4 toward the facing
                // side, unless the side cell is 3.
                if (aggressive)
                {
                    if (facing == DIR_RIGHT)
                    {
                        // The side probe uses the predicted position from the current velocity
                        // fields.
                        if (getTileRight() != 3)
                        {
                            if (getState() == 3)
                            {
                                velocityX = 8;
                            }
                            else if (getState() == 4)
                            {
                                velocityX = 7;
                            }
                        }
                    }
                    else if (facing == DIR_LEFT && getTileLeft() != 3)
                    {
                        if (getState() == 3)
                        {
                            velocityX = -8;
                        }
                        else if (getState() == 4)
                        {
                            velocityX = -7;
                        }
                    }
                }

                // Air taps turn through state 6 as on the ground.
                if (GameEngine.isTapped(1026))
                {
                    facing = DIR_RIGHT;
                    changeState(6, true);
                    GameEngine.consumeInput();
                    break;
                }
                if (GameEngine.isHeld(1026))
                {
                    facing = DIR_RIGHT;
                    // Held direction adds 2 while below 10: from 0 the speed goes 2, 4, 6, 8, 10.
                    // An aggressive rise, reset to 8 each tick, reaches 10.
                    if (velocityX < 10)
                    {
                        velocityX += 2;
                    }
                    break;
                }
                if (GameEngine.isTapped(513))
                {
                    facing = DIR_LEFT;
                    changeState(6, true);
                    GameEngine.consumeInput();
                    break;
                }
                if (GameEngine.isHeld(513))
                {
                    facing = DIR_LEFT;
                    // Mirror of the rightward case, down to -10.
                    if (velocityX > -10)
                    {
                        velocityX -= 2;
                    }
                    break;
                }

                // The attack press in the air goes to state 13.
                if (GameEngine.isPressed(144))
                {
                    changeState(13, true);
                    break;
                }
                // && binds tighter than ||: the branch breaks when none of the shoot masks is
                // held, or when the shot is used up.
                if (!GameEngine.isHeld(260) && !GameEngine.isHeld(8192) && !GameEngine.isHeld(4096) || !canShoot)
                {
                    break;
                }
                changeState(7, true);
                break;

            // Landing ends the aggressive drift and returns to idle.
            case 5:
                if (frameEnded)
                {
                    aggressive = false;
                    changeState(0, true);
                }
                break;

            // 6 + 5 gives 11, the falling state used after a turn.
            case 6:
                if (frameEnded)
                {
                    changeState(getState() + 5, true);
                }
                break;

            // Attacks
            case 8: 
            case 9:
            case 10:
                // Pressing against the attack's facing cancels it into state 12, which also resets
                // the combo.
                if (GameEngine.isPressed(513)
                        && (facing == DIR_RIGHT || facing == DIR_NONE))
                {
                    changeState(12, true);
                }
                else if (GameEngine.isPressed(1026) && facing == DIR_LEFT)
                {
                    changeState(12, true);
                }

                // When the attack animation ends, the combo stage advances and the hero returns to
                // idle.
                if (frameEnded)
                {
                    // tick restarts at 0, so the idle timer sets stage 1 five ticks later.
                    tick = 0;

                    // advance the attack combo
                    int nextStage;
                    // Stages run 1, 2, 3, 4; a stage above 3 wraps to 1 on the next finish.
                    if (attackStage > 3)
                    {
                        nextStage = 1;
                        attackStage = 1;
                    }
                    else
                    {
                        nextStage = attackStage + 1;
                    }
                    attackStage = nextStage;

                    // getState() - getState() is 0, the idle state.
                    changeState(getState() - getState(), true);
                }
                break;

            // Cancel state: the combo stage goes to 0 before idling.
            case 12:
                if (frameEnded)
                {
                    attackStage = 0;
                    changeState(getState() - 12, true);
                }
                break;

            case 13:
                if (frameEnded)
                {
                    changeState(getState() - 13, true);
                }
                break;

            case 14:
                // Returns to idle only while hp is positive.
                if (frameEnded && getStats(type).hp > 0)
                {
                    changeState(getState() - 14, true);
                }
                break;

            case 15:
                // The hurt state returns to idle if alive; otherwise it becomes state 14, which
                // stays until hp is positive again.
                if (frameEnded && getStats(type).hp > 0)
                {
                    changeState(getState() - 15, true);
                }
                if (getStats(type).hp <= 0)
                {
                    changeState(getState() - 1, true);
                }

                // A direction against facing also cancels the hurt state into state 12.
                if (GameEngine.isPressed(513)
                        && (facing == DIR_RIGHT || facing == DIR_NONE))
                {
                    changeState(12, true);
                    break;
                }
                if (GameEngine.isPressed(1026) && facing == DIR_LEFT)
                {
                    changeState(12, true);
                }
                break;

            default:
                if (frameEnded)
                {
                    getTileIndex();
                }
                break;
        }

        // Physics runs every tick whatever the state.
        applyPhysics(); 
    }

    /**
     * Type 10: only state 0 moves, following the hero without physics.
     */
    private void updateFollowing()
    {
        switch (getState())
        {
            case 0:
                moveTowardPlayer();
                break;

            default:
                break;
        }
    }
    
    /**
     * Moves toward a spot 20 beside the hero and 53 above it, with speed chosen by distance: 180
     * or more jumps there, 20 to 179 moves 6, 10 to 19 moves 3, and under 10 moves 1 every other
     * tick.
     */
    private void moveTowardPlayer() 
    {
        tick++;
        // The goal is the hero's left side unless the hero faces a direction other than right or
        // none.
        int left = hero.posX - 20;
        int right = hero.posX + 20;
        // Vertical steps use their own bands: under 5 moves 1 every other tick, 5 to 24 moves 2,
        // 25 or more moves 5.
        int y = hero.posY - 53;
        int goal = left;

        if (hero.facing != DIR_RIGHT && hero.facing != DIR_NONE)
        {
            goal = right;
        }

        if (goal > posX)
        {
            // Example: a goal 25 ahead moves 6, leaving 19, then 3 per tick once under 20.
            if ((goal - posX) >= 6 * 30)
            {
                posX = goal;
            }
            else if ((goal - posX) >= 20 && (goal - posX) < 6 * 30)
            {
                posX += 6;
            }
            else if ((goal - posX) >= 10 && (goal - posX) < 20)
            {
                posX += 3;
            }
            else if ((goal - posX) >= 0 && (goal - posX) < 10 && (tick % 2) == 0)
            {
                posX += 1;
            }
        }
        else if (goal < posX) 
        {
            if ((posX - goal) >= 6 * 30)
            {
                posX = goal;
            }
            else if ((posX - goal) >= 20 && (posX - goal) < 6 * 30)
            {
                posX -= 6;
            }
            else if ((posX - goal) >= 10 && (posX - goal) < 20)
            {
                posX -= 3;
            }
            else if ((posX - goal) >= 0 && (posX - goal) < 10 && (tick % 2) == 0)
            {
                posX -= 1;
            }
        }

        // The vertical move is always applied through one of the bands.
        if (y > posY)
        {
            if ((y - posY) >= 0 && (y - posY) < 5)
            {
                if ((tick % 2) == 0)
                {
                    posY += 1;
                }
            }
            else if ((y - posY) >= 5 && (y - posY) < 25)
            {
                posY += 2;
            }
            else if ((y - posY) >= 25)
            {
                posY += 5;
            }
        }
        else 
        {
            if ((posY - y) >= 0 && (posY - y) < 5)
            {
                if ((tick % 2) == 0)
                {
                    posY -= 1;
                }
            }
            else if ((posY - y) >= 5 && (posY - y) < 25)
            {
                posY -= 2;
            }
            else if ((posY - y) >= 25)
            {
                posY -= 5;
            }
        }
    }

    /**
     * Type 4 melee: reacts to hits, attacks when the hero is within 40 by 10, and otherwise uses
     * approachPlayer. Hit states 8 and 9 lead to death states 6 and 7 when health is gone.
     */
    private void updateMelee()
    {

        // Only defs with flag 8 find anything, and findNearbyEnemy is what sets foundTarget.
        findNearbyEnemy();

        if (foundTarget)
        {
            // react to a hit unless the other def has flag 4
            if ((nearby.def.flags & 4) == 0)
            {
                // Recoils to state 9 when the other actor is to the right, 8 otherwise, then takes
                // damage.
                if (nearby.posX > posX)
                {
                    changeState(9, true);
                }
                else
                {
                    changeState(8, true);
                }
                
                // applyHitEffect uses the stats copy made in initAfterLoad.
                applyHitEffect();

            }
            // The latch is cleared even when the contact was ignored.
            foundTarget = false;
            nearby = null;
             
        }
        
        switch (getState())
        {
            case 0:
            case 1:
                // States 0 and 1 pick between attacking and approaching each tick.
                if (inRange(hero, 40, 10)) 
                {
                    tryAttack();
                }
                else
                {
                    approachPlayer();
                }
                break;

            // States 2 and 3 return to 0 and 1 when their animation ends.
            case 2:
            case 3:
                if (frameEnded)
                {
                    changeState(getState() - 2, true);
                }
                break;

            case 4:
            case 5:
                // Attack states 4 and 5 fall back to 2 and 3 if the hero left range, or to 0 and 1
                // otherwise, both at animation end.
                if (!inRange(hero, 40, 10))
                {
                    if (frameEnded)
                    {
                        changeState(getState() - 2, true);
                        break;
                    }
                    break;
                }

                if (frameEnded)
                {
                    changeState(getState() - 4, true);
                }
                break;

            case 6:
            case 7:
                if (frameEnded)
                {
                    // The defeat chain: stamina for the hero, flag 64 on this actor, the saved
                    // position, then neighbour 3 woken.
                    restoreHeroStamina();

                    storePosition();

                    // enable surrounding events
                    wakeNeighbor(3);

                }

                break;
            case 8:
            case 9:

                if (frameEnded)
                {

                    // out of health: go to the death states
                    if (stats.hp <= 0)
                    {
                        // At zero health, 8 and 9 go to 6 and 7; otherwise they return to 0 and 1.
                        changeState(getState() - 2, true);
                        break;
                    }

                    changeState(getState() - 8, true);
                }

                break;

            default:
                break;
        }

        // Physics runs for every state, including the dead ones until flag 64 stops updates.
        applyPhysics();

    }

    /**
     * Not over a cell 0: adds 2 to the state, then 4 more when the predicted cell is 3, so state 0
     * becomes 2 and then 6.
     */
    private void approachPlayer()
    {
        // Over a cell 0 the actor is falling and nothing is chosen.
        if (getTileHere() != 0)
        {
            changeState(getState() + 2, true);

            if (getTileIndex() == 3)
            {
                changeState(getState() + 4, true);
            }

        }
    }

    /**
     * Attacks every 8th tick while not over a cell 0, toward the hero's side: 5 to the right, 4
     * otherwise.
     */
    private void tryAttack()
    {
        tick++;
        if (getTileHere() != 0)
        {
            // tick only advances here, so the delay counts ticks spent in range.
            if ((tick % 8) == 0)
            {
                if (hero.posX > posX)
                {
                    changeState(5, true);
                }
                else
                {
                    changeState(4, true);
                }

            }

        }

    }

    /**
     * Ranged types 6, 9 and 34: the same hit, recovery and death handling as melee. The hero is
     * noticed within 120 by 10 and attacked within 60 by 10; farther away the actor wanders.
     */
    private void updateRanged()
    {

        findNearbyEnemy();

        if (foundTarget)
        {
            // react to a hit unless the other def has flag 4
            if ((nearby.def.flags & 4) == 0)
            {
                if (nearby.posX > posX)
                {
                    changeState(9, true);
                }
                else
                {
                    changeState(8, true);
                }
                applyHitEffect();

            }
            foundTarget = false;
            nearby = null;
        }
        
        switch (getState())
        {
            case 0:
            case 1:
                // Inside 120 but outside 60 the actor closes in horizontally.
                if (inRange(hero, 6 * 20, 10))
                {
                    if (inRange(hero, 6 * 10, 10))
                    {
                        aimAtPlayer();
                    }
                    else
                    {
                        moveHorizontallyToward();
                    }
                    break;
                }

                wander();
                break;

            case 2:
            case 3:
                if (frameEnded)
                {
                    changeState(getState() - 2, true);
                }
                break;

            case 4:
            case 5:
                // Leaving the 60 range sends an attack state back to 2 or 3 at animation end;
                // otherwise it goes to 0 or 1.
                if (!inRange(hero, 6 * 10, 10))
                {
                    if (frameEnded)
                    {
                        changeState(getState() - 2, true);
                        break;
                    }
                    break;
                }

                if (frameEnded)
                {
                    changeState(getState() - 4, true);
                }
                break;

            case 6:
            case 7:
                if (frameEnded)
                {
                    // Same defeat chain as melee.
                    restoreHeroStamina();

                    storePosition();

                    // enable surrounding events
                    wakeNeighbor(3);

                }

                break;
            case 8:
            case 9:

                if (frameEnded)
                {

                    // out of health: go to the death states
                    if (stats.hp <= 0)
                    {
                        changeState(getState() - 2, true);
                        break;
                    }

                    changeState(getState() - 8, true);
                }

                break;

            default:
                break;
        }
        applyPhysics();
    } 

    /**
     * Faces the hero each tick (state 1 right, 0 left) and attacks on every 12th tick (5 right, 4
     * left).
     */
    private void aimAtPlayer()
    {
        tick++;

        if (hero.posX > posX)
        {

            // tick advances only here, so attacks come every 12 ticks spent aiming.
            if ((tick % 12) == 0)
            {
                changeState(5, true);
            }
            else
            {
                changeState(1, true);
            }
        }
        else
        {

            if ((tick % 12) == 0)
            {
                changeState(4, true);
            }
            else
            {
                changeState(0, true);
            }
        }
    }

    /**
     * Random movement when not over a cell 0: a first roll below 20 lets a second roll choose
     * between a random state and the current state plus 2.
     */
    private void wander()
    {

        // Over a cell 0 the actor is falling and wander does nothing.
        if (getTileHere() == 0)
        {
            return;
        }

        // Each roll is a separate GameEngine.roll call.
        if (GameEngine.roll(0, 0, 100) < 20)
        {
            if (GameEngine.roll(0, 0, 100) > 50)
            {
                pickRandomAction();
            }
            else
            {
                changeState(getState() + 2, true);
            }
        }
    }

    // picks one of the states 0 to 3
    private void pickRandomAction()
    {
        // roll(0,0,399) divided by 100 gives the state.
        changeState(GameEngine.roll(0, 0, 399) / 100, true);
    }

    /**
     * Not over a cell 0, and when horizontal distance is positive and at least the vertical one:
     * state 2 if the hero is to the left, 3 if to the right.
     */
    private void moveHorizontallyToward()
    {
        if (getTileHere() == 0)
        {
            return;
        }
        // Vertical distance only gates the move; it is not reduced.
        int dx = Math.abs(posX - hero.posX);
        int dy = Math.abs(posY - hero.posY);

        // move only when the hero is at least as far away horizontally as vertically
        if (dx >= dy && dx > 0)
        {

            if (posX > hero.posX)
            {
                changeState(2, true);
            }
            else
            {
                changeState(3, true);
            }
        }
    }

    /**
     * Types 5, 7 and 8: a short state chain. 0 and 1 lead to moving states 2 and 3, which head for
     * the engine target; moving states switch to 6 or 7 (through hits 4 and 5), where the defeat
     * chain runs.
     */
    private void updateFollower()
    {
        findNearbyEnemy();

        // A hit goes to 5 when the other actor is to the right, 4 otherwise, with no damage roll.
        if (foundTarget)
        {
            // react to a hit unless the other def has flag 4
            if ((nearby.def.flags & 4) == 0)
            {
                if (nearby.posX > posX)
                {
                    changeState(5, true);
                }
                else
                {
                    changeState(4, true);
                }
            }
            foundTarget = false;
            nearby = null;

        }


        switch (getState())
        {
            case 0:
            case 1:
                // Start states 0 and 1 become 2 and 3 at animation end.
                if (frameEnded)
                {
                    changeState(getState() + 2, true);
                }
                break;
                
            case 2:
            case 3:
                // Moving states steer toward the engine target each tick.
                moveTowardTarget();
                break;

            case 4:
            case 5:
                // Hit states 4 and 5 become 6 and 7, which end the actor.
                if (frameEnded)
                {
                    changeState(getState() + 2, true);
                }
                break;

            case 6:
            case 7:
                // Same defeat chain as the other enemies.
                if (frameEnded)
                {
                    restoreHeroStamina();

                    storePosition();

                    // enable surrounding events
                    wakeNeighbor(3);

                }

                break;        

            default:
                break;
        }

        applyPhysics();
    }

    /**
     * Steps 10 units toward GameEngine.targetX/targetY plus 2 extra on y, using the approximate
     * sqrt. Example: target 30 to the left on the same row gives dist about 30.01, so posX 100
     * goes to 90 and posY rises by 2.
     */
    private void moveTowardTarget()
    {
        // x is positive when the target is left of the actor, y positive when it is below.
        float x = posX - GameEngine.targetX;
        float y = GameEngine.targetY - posY;

        // dist is an approximation that stops within 1 of the square.
        float dist = sqrt(y * y + x * x);

        // If either component exceeds the computed distance, the actor jumps ahead 4 states (2 to
        // 6, 3 to 7).
        if ((x > dist) || (y > dist))
        {
            changeState(getState() + 4, true);
        }
        else if (dist > 0)
        {
            // Unit vector components; the dist > 0 check keeps the division defined.
            float x1 = x / dist;
            float y1 = y / dist;

            // The float results are cast to int, truncating toward zero.
            posX = (int)(posX - x1 * 10.0f);
            posY = (int)(posY + (y1 * 10.0f + 2.0f));

        }

        // A predicted cell -1 also ends the run 4 states ahead.
        if (getTileIndex() == -1)
        {
            changeState(getState() + 4, true);
        }
    }

    /**
     * Fighter types 11 and 12. In reach, the actor faces and attacks; out of reach, attackPattern
     * repositions it. Hits go to 16 and 17, death to 20, and a surviving hit makes it alert, which
     * adds random jumps toward the hero.
     */
    private void updateFighter()
    {
        // tick drives both attackPattern's timing and the alert jump timing.
        tick++;
        findNearbyEnemy();

        if (foundTarget)
        {
            // react to a hit unless the other def has flag 4
            if ((nearby.def.flags & 4) == 0)
            {
                // A first hit restarts tick at 0; hits while already alert keep the count running.
                if (!alert)
                {
                    tick = 0;
                }

                // Hurt state 17 when the other actor is to the right, 16 otherwise.
                if (nearby.posX > posX)
                {
                    changeState(17, true);
                }
                else
                {
                    changeState(16, true);
                }
                applyHitEffect();

            }

            foundTarget = false;
            nearby = null;

        }
        
        switch (getState())
        {
            case 0:
            case 1:
                // Reach here is 140 by 100; faceHero sets 0 or 1, then attackIfClose adds 14 or
                // 12.
                if (inRange(hero, 140, 100))
                {
                    faceHero();
                    attackIfClose();
                }
                else
                {
                    attackPattern();
                }
                break;

            case 2:
            case 3:
                // Jump states 2 and 3 continue to 18 and 19 at animation end.
                if (frameEnded)
                {
                    changeState(getState() + 16, true);
                }
                break;

            case 4:
            case 5:
                if (frameEnded)
                {
                    changeState(getState() - 4, true);
                }
                break;

            case 12:
            case 13:
                // Return from the ranged attack: back to 0 or 1, then possibly a repositioning on
                // the same tick.
                if (frameEnded)
                {
                    changeState(getState() - 12, true);
                    attackPattern();
                }
                break;

            case 14:
            case 15:
                if (frameEnded)
                {
                    changeState(getState() - 14, true);
                }
                break;
            case 16:
            case 17:
                // Survivors become alert and return to 0 or 1; otherwise the actor goes to death
                // state 20.
                if (frameEnded)
                {
                    if (stats.hp > 0)
                    {
                        alert = true;
                        changeState(getState() - 16, true);
                    }
                    else
                    {
                        changeState(20, true);
                    }
                }
                break;

            case 18:
            case 19:
                // After the jump the alert state is dropped and attackPattern may reposition.
                if (frameEnded)
                {
                    alert = false;
                    attackPattern();
                }
                break;

            case 20:
                // Death ends the actor through stamina, flag 64 and neighbour 3.
                if (frameEnded)
                {
                    restoreHeroStamina();

                    // enable surrounding events
                    wakeNeighbor(3);

                }

                break;

            default:
                break;
        }

        // A new roll(0, 25, 45) divisor is drawn each tick; whenever tick is a multiple of it, the
        // alert fighter jumps toward the hero's side (3 right, 2 left).
        if (alert && tick % GameEngine.roll(0, 25, 45) == 0)
        {
            if (hero.posX > posX)
            {
                changeState(3, true);
            }
            else
            {
                changeState(2, true);
            }
        }

        applyPhysics();
    }

    /**
     * Every few ticks, not over a cell 0, teleports beside the hero: closeRange on most rolls,
     * farRange otherwise. The side is random, and the actor falls back to the other side when the
     * chosen spot's cell is 3 or -1.
     */
    private void attackPattern()
    {
        // Over a cell 0 the actor is falling and does not reposition.
        if (getTileHere() == 0)
        {
            return;
        }

        // tick is tested against a new roll each time, so the interval varies.
        if ((tick % GameEngine.roll(0, 30, 50)) == 0)
        {
            // A roll below 80 picks closeRange (70 by default), otherwise farRange (120).
            int delta = (GameEngine.roll(0, 0, 100) < 80) ? closeRange : farRange;

            // Example: hero at 200, delta 70; the left spot is 130, and if its cell is usable the
            // actor goes to state 5.
            if (GameEngine.roll(0, 0, 100) < 50)
            {
                // place on the hero's left
                posX = hero.posX - delta;

                // A blocked left spot moves the actor to the right side with state 4, without
                // checking that cell.
                if (getTileHere() == 3 || getTileHere() == -1)
                {
                    posX = hero.posX + delta;
                    changeState(4, true);
                    return;
                }

                changeState(5, true);
                return;
            }

            // place on the hero's right
            posX = hero.posX + delta;
            // The right spot uses state 4; a blocked one falls back to the left with state 5,
            // unchecked.
            if (getTileHere() != 3 && getTileHere() != -1)
            {
                changeState(4, true);
                return;
            }

            posX = hero.posX - delta;
            changeState(5, true);
        }
    }

    /**
     * Not over a cell 0: adds 14 to the state when the hero is within closeRange by 100, otherwise
     * 12. After faceHero, state 1 becomes 15 or 13.
     */
    private void attackIfClose()
    {

        if (getTileHere() == 0)
        {
            return;
        }

        // The x range is closeRange; the y range is fixed at 100.
        if (inRange(hero, closeRange, 100))
        {
            changeState(getState() + 14, true);
        }
        else
        {
            changeState(getState() + 12, true);
        }

    }

    /**
     * Not over a cell 0: sets state 1 if the hero is to the right, 0 otherwise.
     */
    private void faceHero()
    {

        if (getTileHere() == 0)
        {
            return;
        }

        if (hero.posX > posX)
        {
            changeState(1, true);
        }
        else
        {
            changeState(0, true);
        }

    }

    /**
     * Type 13: state 0 picks an action; 2 leads to state 5, which keeps scriptReady set (letting
     * type-3 actors run) until scriptSignal arrives. Health at zero ends it through the defeat
     * chain.
     */
    private void updateSpecial()
    {

        findNearbyEnemy();

        if (foundTarget)
        {
            // react to a hit unless the other def has flag 4
            if ((nearby.def.flags & 4) == 0)
            {
                // Any counted hit goes to state 4, then back to 0.
                changeState(4, true);
                applyHitEffect();

            }

            nearby = null;
            foundTarget = false;

        }

        // No physics call here, so this actor does not move by velocity.
        switch (getState())
        {
            case 0:
                // State 0 picks a new state each tick until one is chosen.
                chooseAction();
                break;

            case 1:
            case 3:
                if (frameEnded)
                {
                    changeState(0, true);
                }
                break;

            case 2:
                // State 2 leads into the waiting state 5 when its animation ends.
                if (frameEnded)
                {
                    changeState(5, true);
                }
                break;

            case 4:
                if (frameEnded)
                {
                    changeState(0, true);
                }
                break;

            case 5:
                // wait for the script signal, keep the script running meanwhile
                if (GameEngine.scriptSignal)
                {
                    // The signal set by updateWaiting returns this actor to state 0 and is
                    // consumed.
                    changeState(getState() - 5, true);
                    GameEngine.scriptSignal = false;
                }
                else
                {
                    // While waiting, scriptReady is set each tick; updateWaiting clears it when
                    // the scripted sequence ends.
                    GameEngine.scriptReady = true;
                }
                break;

            default:
                break;
        }

        // Checked after the state machine on every tick; flag 64 from restoreHeroStamina keeps it
        // from repeating.
        if (stats.hp <= 0)
        {
            restoreHeroStamina();
            // enable surrounding events
            wakeNeighbor(3);
        }
      
    }

    /**
     * Hero within 60 by 100 gives state 3; otherwise a roll below 20 gives 1, or a second roll
     * above 70 gives 2, and if neither the state stays 0.
     */
    private void chooseAction()
    {
        // The close check wins over both rolls.
        if (inRange(hero, 60, 100))
        {
            changeState(3, true);
            return;
        }

        // The rolls are separate calls, not one roll split into ranges.
        if (GameEngine.roll(0, 0, 100) < 20)
        {
            changeState(1, true);
        }
        else if (GameEngine.roll(0, 0, 100) > 70)
        {
            changeState(2, true);
        }

    }

    /**
     * Type 3, run only while scriptReady: state 0 drops in, state 1 waits for its animation, and
     * physics moves it in both.
     */
    private void updateScripted()
    {
        findNearbyEnemy();

        // Other states do nothing but physics.
        switch (getState())
        {
            case 0:
                updateEntrance();
                break;

            case 1:
                updateWaiting();
                break;

            default:
                break;
        }

        applyPhysics();
    }

    /**
     * Shows the actor (clears 16). On the first tick of an entrance it places the actor at the
     * hero's x and y 106, then falls until it stands on cell 1 or 2 or the predicted cell is 3.
     */
    private void updateEntrance()
    {
        // Clearing 16 goes through setFlag, so it also rebuilds links.
        setFlag(16, false);
        if (!spawned)
        {
            posX = hero.posX;
            // The entrance starts at a fixed y of 106.
            posY = 106;
            spawned = true;
        }

        // fall until standing on cell 1 or 2
        if (getTileHere() == 2 || getTileHere() == 1 || getTileIndex() == 3)
        {
            changeState(1, true);
        }
        else
        {
            // Over cell 3 or -1 gravity is set to 3; applyGravity in applyPhysics then moves it.
            if (getTileHere() == 3 || getTileHere() == -1)
            {
                gravity = 3;
            }
        }
    }

    /**
     * At each animation end in state 1 the actor hides and re-enters, at most twice. respawnCount
     * goes 0 to 1 to 2, so three entrances in all; after the third it ends the script.
     */
    private void updateWaiting()
    {

        // Nothing happens until the waiting animation ends.
        if (frameEnded)
        {
            // Hidden between entrances; updateEntrance shows it again.
            setFlag(16, true);

            // spawned false makes the next entrance reposition at the hero.
            if (respawnCount < 2)
            {
                respawnCount++;
                spawned = false;
                changeState(0, true);

            }
            else
            {
                // finished, terminate
                respawnCount = -1;
                // Clearing scriptReady stops type-3 updates; scriptSignal releases the type-13
                // actor waiting in state 5.
                GameEngine.scriptReady = false;
                GameEngine.scriptSignal = true;
            }

        }
    }

    /**
     * Types 16, 17 and 18: a hit in state 0 starts state 1 or 2, which lead to 3 or 4. At their
     * end, the position is saved and neighbour 1 is woken.
     */
    private void updateSkirmish()
    {

        findNearbyEnemy();

        if (foundTarget)
        {
            // react to a hit in state 0 unless the other def has flag 4
            if ((nearby.def.flags & 4) == 0 && getState() == 0)
            {
                // State 2 when the other actor is to the right, 1 otherwise; hits in other states
                // are only cleared.
                if (nearby.posX > posX)
                {
                    changeState(2, true);
                }
                else
                {
                    changeState(1, true);
                }
            }

            nearby = null;
            foundTarget = false;

        }


        // Each step waits for its animation to end.
        switch (getState())
        {
            case 1:
            case 2:
                if (frameEnded)
                {
                    // 1 and 2 become 3 and 4.
                    changeState(getState() + 2, true);
                }
                break;
                
            case 3: 
            case 4:
                if (frameEnded)
                {
                    // Unlike the other enemies, this chain gives no stamina and sets no flag 64;
                    // wakeNeighbor's flag 8 stops the behaviour.
                    storePosition();

                    // enable event
                    wakeNeighbor(1);
                }
                break;

            default:
                break;
        }

        applyPhysics();
    }

    /**
     * Type 24: each counted hit moves it one stage. From 0 or 1 it goes to 4–7 and then settles in
     * 2 or 3; a hit there goes to 8–11, and their end runs the defeat chain waking neighbour 1.
     */
    private void updateDefender()
    {

        findNearbyEnemy();

        if (foundTarget)
        {
            // react to a hit unless the other def has flag 4
            if ((nearby.def.flags & 4) == 0)
            {
                // The ifs run in sequence, but each new state is 4 or higher, so a later if cannot
                // match on the same hit.
                if (getState() == 0)
                {
                    if (nearby.posX > posX)
                    {
                        changeState(6, true);
                    }
                    else
                    {
                        changeState(4, true);
                    }
                }

                // State 1 maps right to 5 and left to 7.
                if (getState() == 1)
                {
                    if (nearby.posX > posX)
                    {
                        changeState(5, true);
                    }
                    else
                    {
                        changeState(7, true);
                    }
                }

                if (getState() == 2)
                {
                    if (nearby.posX > posX)
                    {
                        changeState(10, true);
                    }
                    else
                    {
                        changeState(8, true);
                    }
                }

                if (getState() == 3)
                {
                    if (nearby.posX > posX)
                    {
                        changeState(9, true);
                    }
                    else
                    {
                        changeState(11, true);
                    }
                }
            }

            nearby = null;
            foundTarget = false;

        }

        // Stages 4 and 6 settle in 2, 5 and 7 in 3.
        switch (getState())
        {
            case 4:
            case 6:
                if (frameEnded)
                {
                    changeState(2, true);
                }

                break;

            case 5: 
            case 7:
                if (frameEnded)
                {
                    changeState(3, true);
                }

                break;

            case 8:
            case 9:
            case 10:
            case 11:
                // Final states: stamina, flag 64, saved position and neighbour 1.
                if (frameEnded)
                {
                    restoreHeroStamina();

                    storePosition();

                    // enable event
                    wakeNeighbor(1);
                }

                break;

            default:
                break;
        }

        applyPhysics();
    }
    
    /**
     * Type 22, with no physics: state 0 rolls at each animation end for a rare state 1, which
     * returns to 0.
     */
    private void updateIdleWander()
    {
        findNearbyEnemy();

        switch (getState())
        {
            case 0:
                if (frameEnded)
                {
                    // The return skips the rest of the switch; randomIdle has already set the
                    // state.
                    randomIdle();
                    return;
                }
                break;

            case 1:
                if (frameEnded)
                {
                    changeState(0, true);
                }

                break;

            default:
                break;
        }

    }

    /**
     * A roll above 90 gives state 1; otherwise state 0 restarts.
     */
    private void randomIdle()
    {
        // State 0 is restarted rather than kept, so its animation ends again and rolls again.
        if (GameEngine.roll(0, 0, 100) > 90)
        {
            changeState(1, true);
        }
        else
        {
            changeState(0, true);
        }
    }

    /**
     * Type 19: a cycle around the hero's position. 1 plays and then waits in 2; the hero leaving
     * moves it through 3 to 4; the hero returning within 30 by 10 restarts 1. The hero takes
     * damage from this type in updateHero.
     */
    private void updateAmbush()
    {

        findNearbyEnemy();

        switch (getState())
        {
            // State 1 waits for its animation before state 2.
            case 1:
                if (frameEnded)
                {
                    changeState(2, true);
                }
                break;

            case 2:
            case 4:
                checkAmbush();
                break;

            // State 3 lasts a single tick before 4.
            case 3:
                changeState(4, true);
                break;

            default:
                break;
        }

        applyPhysics();
    }

    /**
     * Hero outside 30 by 10 while in state 2 gives 3; hero inside while in state 4 gives 1. Other
     * combinations keep the state.
     */
    private void checkAmbush()
    {
        // The range test is inclusive at 30 and 10.
        if (!inRange(hero, 30, 10))
        {
            if (getState() == 2)
            {
                changeState(3, true);
            }
        }
        else
        {
            if (getState() == 4)
            {
                changeState(1, true);
            }

        }
    }
    
    /**
     * Type 20 cycle without physics: 0 to 3 to 1 to 2 to 0. It suspends itself on leaving 0 and 1,
     * so each half of the cycle needs an onCommand to run.
     */
    private void updateReaction()
    {
        switch (getState())
        {
            // Suspends with flag 8; after the next onCommand, state 3 moves straight to 1.
            case 0: 
                if (frameEnded)
                {
                    changeState(3, true);
                    // Set after the state change; update stops this actor from the next tick.
                    setFlag(8, true);
                }
                break; 
                
            case 1:
                if (frameEnded)
                {
                    changeState(2, true);
                    setFlag(8, true);
                    
                    return;
                }
                break; 
                
            case 2:
                if (frameEnded)
                {
                    changeState(0, true);

                    return;
                }
                break; 
                
            // Passes through in one tick.
            case 3:
                changeState(1, true);
                return;

            default:
                break;
        }

    }
    
    /**
     * Type 26: state 0 picks an action state 1 to 5 and moves to the saved position. States 1 to 5
     * wait for hero contact, and state 6 tracks above the hero until hidden.
     */
    private void updateRandomAction() 
    {
        switch (getState()) 
        {

            case 0:

                // Each test uses fresh rolls and later matches overwrite earlier ones, so the
                // result can be any of 1 to 5, or stay 0 and repeat next tick.
                int action = 0;

                // Action 1 needs one roll below 10.
                if (GameEngine.roll(0, 0, 100) < 10)
                {
                    action = 1;
                }
                // Actions 2 to 5 each need two separate rolls, one above and one below the bounds.
                if (GameEngine.roll(0, 0, 100) > 10 && (GameEngine.roll(0, 0, 100) < 20))
                {
                    action = 2;
                }
                if (GameEngine.roll(0, 0, 100) > 20 && (GameEngine.roll(0, 0, 100) < 55))
                {
                    action = 3;
                }
                if (GameEngine.roll(0, 0, 100) > 55 && (GameEngine.roll(0, 0, 100) < 75))
                {
                    action = 4;
                }

                if (GameEngine.roll(0, 0, 100) > 75 && (GameEngine.roll(0, 0, 100) < 100))
                {
                    action = 5;
                }

                // The chosen state is applied before moving, so physics this tick starts from the
                // saved spot.
                changeState(action, true);
                // The saved position comes from the last enemy that called storePosition.
                placeAtSpawn();

                break;

            // States 1 to 5 each wait for contact with the hero.
            case 1:  
                tryCounterAttack();
                break;
                    
            case 2:  
                tryCounterAttack();
                break;
              
            case 3:  
                tryCounterAttack();
                break;  
              
            case 4:  
                tryCounterAttack();
                break;   
              
            case 5:  
                tryCounterAttack();
                break;  
              
            case 6:
                // stay above the hero
                posX = hero.posX;
                // Held 65 above the hero each tick, before physics runs.
                posY = hero.posY - 65;

                if (frameEnded)
                {
                    // Hidden once its animation ends; updates go on.
                    setFlag(16, true);
                }
                break; 

            default:
                break;
        }

        applyPhysics();

    }

    /**
     * Places the actor at the saved x, 45 above the saved y: savedY 200 gives 155.
     */
    private void placeAtSpawn()
    {
        // 45 above the saved position
        posX = GameEngine.savedX;
        // Nothing here checks that a position was saved.
        posY = GameEngine.savedY - 45;

    }

    /**
     * On contact with the hero in states 1 to 5, resets the hero to idle and hands control to
     * neighbour 1, suspending this actor.
     */
    private void tryCounterAttack()
    {

        // Contact uses both hit boxes; hitRectAbs arrays are separate per actor.
        if (!intersects(getHitBox(), hero.getHitBox()))
        {
            return;
        }
        
        // Callers are only states 1 to 5, so this check always holds there.
        if (getState() == 1 || getState() == 2
                || getState() == 3 || getState() == 4 || getState() == 5)
        {
            // reset player
            hero.changeState(0, true);
            // changeState(0) on the hero reloads its state 0 motion.
            wakeNeighbor(1);
        }
    }

    // Newton iteration; stops within 1 of the square or when it no longer changes
    private static float sqrt(float a)
    {

        // Starts from a/2; for a = 0 the loop test fails at once and 0 is returned, so a / x1 is
        // never reached with x1 = 0.
        float x1 = a / 2;
        float x2 = 0;

        // Stops once x1 squared is within 1 of a, or when an iteration no longer changes x1.
        while (Math.abs((x1 * x1) - a) > 1 && x2 != x1)
        {
            x2 = x1;

            // Example for a = 100: 50, 26, about 14.9, 10.8, 10.03, which is within 1 of the
            // square.
            x1 = (x1 + (a / x1)) / 2;
        }

        // The result can sit slightly off the true root, within the stopping tolerance.
        return x1;
    }

    /**
     * Draws the current frame at its screen position unless bit 16 or 64 hides it.
     */
    public final void paint(Graphics con)
    {
        // 80 is 16 | 64, so either bit hides the actor.
        if (!hasFlag(80))
        {
            // World coordinates minus the camera give screen coordinates; flag 1 and flag 2 are
            // passed to drawFrame as its last two arguments.
            drawFrame(con, posX - GameEngine.cameraX,  posY - GameEngine.cameraY, hasFlag(1), hasFlag(2));
        }
    }
}
