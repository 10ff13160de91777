package unnamed;

/**
 * Combat values of one actor type, read from the stats section of /level.bin.
 */
public final class Stats
{
    public int hp;
    public int stamina;
    public int maxStamina;
    public int attackLow;
    public int attackMid;
    public int attackHigh;
    public int defense;
    public int hitChance;
    public int critChance;

    public final void copyFrom(Stats other)
    {
        hp = other.hp;
        stamina = other.stamina;
        maxStamina = other.maxStamina;
        attackLow = other.attackLow;
        attackMid = other.attackMid;
        attackHigh = other.attackHigh;
        defense = other.defense;
        hitChance = other.hitChance;
        critChance = other.critChance;
    }

    /**
     * Adds amount to hp, never below 0. Callers pass damage negative: with hp 10,
     * takeDamage(-15) leaves 0.
     */
    public final void takeDamage(int amount)
    {
        // A positive amount heals, and nothing here caps hp.
        hp += amount;
        if (hp < 0)
        {
            hp = 0;
        }
    }
}
