/*
 * Holds one unit's stats, tile and per-turn state, read from a stream, and carries out its moves
 * and attacks on the shared Strategy. read registers the unit in strategy.unitMap. moveAlong takes
 * it off the map and queues the path tiles, and update, called each frame, advances one tile every
 * STEP_TICKS calls until step puts it back on its last tile or hits the enemy there. For computer
 * units, startTurn picks a target by behaviour and walkTo asks Strategy for a path, cuts it to the
 * points left and hands it to moveAlong. resetTurn restores move points and clears the kill and
 * damage flags for a new turn.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.game.Sprite;

/* A unit on the map; the computer's units also choose their own moves. */
public class Actor
{
    /* Frames a unit stays on each tile of a move. */
    private static final int STEP_TICKS = 3;

    public int id;
    public int team;
    public int unitType;
    public int terrainClass;
    public int moveMode;
    public int importance;
    public int tileX;
    public int tileY;
    public int frame;
    public int health;
    public int maxHealth;
    public int movePoints;
    /**
     * Screen position of the unit's tile as toScreen gives it; updatePosition centres the sprite
     * from it.
     */
    public int screenX;
    public int screenY;
    public int spriteSlot;
    public boolean alive = true;
    public boolean moving;
    public boolean attacking;
    /**
     * Enemy picked by startTurn; null when no enemy matches, and then no move toward one is made.
     */
    public Actor target;
    /**
     * Per-turn flags set by hit on the attacker and on the struck unit, cleared by resetTurn.
     */
    public boolean scoredKill;
    public boolean tookDamage;

    private Strategy strategy;
    private int maxMovePoints;
    private int attack;
    private int behaviour;
    private int targetId;
    /**
     * Corners of the guard area for behaviour 5, clamped to the map in read.
     */
    private int[] areaMin = new int[2];
    private int[] areaMax = new int[2];

    /**
     * Pending move: steps holds stepCount x,y pairs, stepIndex is the next pair, stepTicks counts
     * calls toward the next step.
     */
    private int[] steps;
    private int stepCount;
    private int stepIndex;
    private int stepTicks;

    public Actor(Strategy strategy)
    {
        this.strategy = strategy;
    }

    public void read(InputStream stream)
    {
        try
        {
            // One byte per field in this fixed order, so each value is 0 to 255; an IOException
            // leaves the fields not yet read at their old values.
            this.id = stream.read();
            this.team = stream.read();
            this.unitType = stream.read();
            this.terrainClass = stream.read();
            this.moveMode = stream.read();
            this.importance = stream.read();
            this.tileX = stream.read();
            this.tileY = stream.read();
            this.frame = stream.read();
            this.health = stream.read();
            this.maxMovePoints = stream.read();
            this.attack = stream.read();
            this.behaviour = stream.read();
            this.targetId = stream.read();
            this.areaMin[0] = stream.read();
            this.areaMin[1] = stream.read();
            this.areaMax[0] = stream.read();
            this.areaMax[1] = stream.read();
        }
        catch (IOException ex)
        {
        }
        this.strategy.clampToMap(this.areaMin);
        this.strategy.clampToMap(this.areaMax);
        // Starting health becomes the cap, and full move points let the unit act on its first
        // turn.
        this.maxHealth = this.health;
        this.movePoints = this.maxMovePoints;
        // unitMap is indexed row first, [y][x], in every access in this class.
        this.strategy.unitMap[this.tileY][this.tileX] = this;
    }

    public void updatePosition()
    {
        int[] pos = new int[]{this.tileX, this.tileY};
        this.strategy.toScreen(pos);
        this.screenX = pos[0];
        this.screenY = pos[1];
        Sprite sprite = this.strategy.getSprite(this.spriteSlot);
        // Centres the sprite in its tile: with a tile 16 wide and a sprite 12 wide, the sprite
        // sits 2 pixels in from the tile's left edge.
        sprite.setPosition(this.screenX + (this.strategy.tileWidth - sprite.getWidth()) / 2, this.screenY + (this.strategy.tileHeight - sprite.getHeight()) / 2);
    }

    public void update()
    {
        // stepTicks is pre-incremented, so with STEP_TICKS 3 a step happens on every third call
        // while moving; the sprite is repositioned on every call.
        if ((this.moving) && (++this.stepTicks >= STEP_TICKS))
        {
            this.stepTicks = 0;
            step();
        }
        updatePosition();
    }

    /**
     * path holds x,y pairs and length counts tiles. If the last tile holds a unit of the other
     * team, the unit stops one short and attacks. For example, length 3 with an enemy on tile 3
     * and tile 2 free gives stand 2 and length 3, so attacking is true.
     */
    public void moveAlong(int[] path, int length)
    {
        int stand = length;
        // team ^ 1 is the other of teams 0 and 1.
        if ((length > 0) && (this.strategy.unitAt(path[length * 2 - 2], path[length * 2 - 1], this.team ^ 1) != null))
        {
            stand = length - 1;
        }
        /* A walk ends on a free tile; an attack is made from one. */
        while ((stand > 0) && (this.strategy.unitAt(path[stand * 2 - 2], path[stand * 2 - 1], -1) != null))
        {
            // If the tile to stand on is taken, stand and length drop together, which also drops a
            // planned attack: with an enemy on tile 3 and a unit on tile 2, the move shrinks to
            // one tile with no attack.
            length = --stand;
        }
        // True only when one more tile than the standing tile remains, that is, the enemy's tile.
        this.attacking = (length > stand);
        // The path is copied, so the caller's array, Strategy's pathCoords in walkTo, can be
        // reused.
        this.steps = new int[length * 2];
        System.arraycopy(path, 0, this.steps, 0, length * 2);
        this.stepCount = length;
        this.stepIndex = 0;
        this.stepTicks = 0;
        this.moving = (length > 0);
        if (this.moving)
        {
            // The unit is off unitMap for the whole move, and step puts it back at the end; with
            // length 0 it stays registered and nothing moves.
            this.strategy.unitMap[this.tileY][this.tileX] = null;
        }
    }

    private void step()
    {
        int x = this.steps[this.stepIndex * 2];
        int y = this.steps[this.stepIndex * 2 + 1];
        ++this.stepIndex;
        Actor enemy = this.strategy.unitAt(x, y, this.team ^ 1);
        // Only the last tile is checked for an enemy; the unit does not enter that tile, and the
        // attack uses up all remaining points.
        if ((this.stepIndex == this.stepCount) && (enemy != null))
        {
            hit(enemy);
            this.movePoints = 0;
        }
        else
        {
            // Each tile entered costs tileCost; tiles passed on the way are never written to
            // unitMap, so units standing there keep their entries.
            this.movePoints -= this.strategy.tileCost(this, x, y);
            this.tileX = x;
            this.tileY = y;
        }
        if (this.strategy.phase == 8)
        {
            this.strategy.centerView(this.tileX, this.tileY);
        }
        if (this.stepIndex == this.stepCount)
        {
            // The last tile entered, or the tile before an attacked enemy, becomes the unit's
            // place in unitMap again.
            this.strategy.unitMap[this.tileY][this.tileX] = this;
            this.moving = false;
            this.attacking = false;
        }
    }

    private void hit(Actor enemy)
    {
        // A roll from attack/2 up to attack, scaled by unitScale as 16.16 fixed point: attack 6 at
        // unitScale 65536 deals 3 to 6, leaving a unit with 10 health at 4 to 7.
        int damage = this.strategy.randomRange(this.attack / 2, this.attack) * this.strategy.unitScale >> 16;
        enemy.health -= damage;
        enemy.tookDamage = true;
        if (enemy.health > 0)
        {
            this.strategy.showExplosion(enemy, 3);
            return;
        }
        // A kill sets health to exactly 0, frees the victim's tile, removes it through Strategy
        // and credits the attacker.
        enemy.health = 0;
        enemy.alive = false;
        this.strategy.unitMap[enemy.tileY][enemy.tileX] = null;
        this.strategy.removeUnit(enemy);
        this.scoredKill = true;
        this.strategy.showExplosion(enemy, 8);
    }

    public void resetTurn()
    {
        this.movePoints = this.maxMovePoints;
        this.scoredKill = false;
        this.tookDamage = false;
    }

    /**
     * Square box of radius points around the unit, clamped to the map: from tile (1,2) with 4
     * points it spans (-3,-2) to (5,6) before clamping. It ignores terrain cost.
     */
    public void getRange(int[] min, int[] max, int points)
    {
        min[0] = this.tileX - points;
        min[1] = this.tileY - points;
        max[0] = this.tileX + points;
        max[1] = this.tileY + points;
        this.strategy.clampToMap(min);
        this.strategy.clampToMap(max);
    }

    /* The computer's move: behaviour 0 nearest enemy, 1 weakest, 2 strongest, 3 strongest
       within reach, 4 weakest within reach, 5 guard the area, 6 hunt the unit targetId. */
    public void startTurn()
    {
        // The box uses the points left now, so behaviours 3 and 4 search only that many tiles out
        // on each axis.
        this.strategy.centerView(this.tileX, this.tileY);
        int[] min = new int[2];
        int[] max = new int[2];
        getRange(min, max, this.movePoints);
        switch (this.behaviour)
        {
            case 1:
                this.target = this.strategy.weakestEnemy(this);
                break;
            case 2:
                this.target = this.strategy.strongestEnemy(this);
                break;
            case 3:
                this.target = this.strategy.strongestInArea(this, min, max);
                break;
            case 4:
                this.target = this.strategy.weakestInArea(this, min, max);
                break;
            case 5:
                this.target = this.strategy.nearestInArea(this, this.areaMin, this.areaMax);
                // A guard with no enemy in its area walks to the spot cheapestInRect picks inside
                // the area and attacks nothing; a negative result leaves it in place.
                if (this.target == null)
                {
                    int[] spot = new int[2];
                    if (this.strategy.cheapestInRect(this, this.areaMin[0], this.areaMin[1], this.areaMax[0], this.areaMax[1], spot) >= 0)
                    {
                        walkTo(spot[0], spot[1]);
                    }
                    return;
                }
                break;
            case 6:
                this.target = this.strategy.findUnitById(this.targetId);
                // When the hunted unit is not found, the unit falls back to the nearest enemy.
                if (this.target == null)
                {
                    this.target = this.strategy.nearestEnemy(this);
                }
                break;
            // Behaviour 0 and any value outside 1 to 6 go for the nearest enemy.
            default:
                this.target = this.strategy.nearestEnemy(this);
        }
        if (this.target != null)
        {
            walkTo(this.target.tileX, this.target.tileY);
        }
    }

    /* Walks towards a tile as far as this turn's points pay. */
    private void walkTo(int x, int y)
    {
        this.strategy.findPath(this, x, y);
        // pathStatus 1 means a path was found; any other status leaves the unit where it is this
        // turn.
        if (this.strategy.pathStatus != 1)
        {
            return;
        }
        int length = this.strategy.pathLength;
        if (this.strategy.pathCost > this.movePoints)
        {
            // A path that costs more than the points left is cut to the tiles they pay for, and
            // moveAlong may shorten it again; a cut path that no longer ends on the enemy makes no
            // attack.
            length = this.strategy.countReachable(this, this.movePoints);
        }
        moveAlong(this.strategy.pathCoords, length);
    }
}
