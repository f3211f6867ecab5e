/*
 * Plays the single-player campaign through GameDriver as a user would, with keys and list entries,
 * then checks Strategy's fields and the units' state after each step. Fights are set up by moving
 * units straight onto tiles with place and placeBelow; placeBelow also drops the enemy to one
 * health so one hit kills it. Each test starts its own game at the main menu. The helpers check
 * that unitMap, sprites and screen positions agree, end a turn, and win the first stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/* The campaign against the computer: stages, units, moves, fights, the computer's turn, saving and the win rules. */
public class CampaignTest
{
    private static void assertEntries(List list, String[] entries)
    {
        // The list must hold exactly these entries, in this order.
        assertEquals(entries.length, list.size());
        for (int index = 0; index < entries.length; ++index)
        {
            assertEquals(entries[index], list.getString(index));
        }
    }

    /* Every living unit stands where unitMap says, one to a tile, its sprite on its tile. */
    private static void assertUnitsOnTheirTiles(GameDriver driver)
    {
        for (int team = 0; team < 2; ++team)
        {
            for (int index = 0; index < driver.units(team).size(); ++index)
            {
                Actor unit = driver.unit(team, index);
                Sprite sprite = driver.game.getSprite(unit.spriteSlot);
                // A dead unit's sprite must be hidden and a living unit's sprite shown.
                assertEquals(unit.alive, sprite.isVisible());
                if (unit.alive)
                {
                    assertSame("unit " + unit.id + " at " + unit.tileX + "," + unit.tileY, unit, driver.game.unitMap[unit.tileY][unit.tileX]);
                    int[] pos = new int[]{unit.tileX, unit.tileY};
                    driver.game.toScreen(pos);
                    assertEquals(pos[0], unit.screenX);
                    assertEquals(pos[1], unit.screenY);
                    // The sprite frame is the team number: 0 for the player's units, 1 for the
                    // computer's.
                    assertEquals(team, sprite.getFrame());
                }
            }
        }
    }

    private static void endTurn(GameDriver driver) throws Exception
    {
        // Key 0 (code 48), then key x (code 120), end the turn; once phase 9 is reached the
        // computer's turn is over, and the tests read its results right after.
        driver.key(48);
        driver.waitForPhase(7);
        driver.key(120);
        driver.waitForPhase(9);
    }

    /* A new campaign, its first stage won: each unit kills an enemy; then the second stage's briefing, to the first move. */
    private static void winFirstStage(GameDriver driver) throws Exception
    {
        driver.newCampaign();
        for (int index = 0; index < 3; ++index)
        {
            // Each of the three player units is selected, gets an enemy with one health below it
            // and attacks down, so three kills clear the first stage.
            driver.selectUnit(driver.unit(0, index));
            driver.placeBelow(driver.unit(1, index), driver.unit(0, index));
            driver.attackBelow(5);
        }
        driver.waitForPhase(10);
        assertEquals("won", 0, driver.getInt("winState"));
        assertEquals("the win sound", 1, driver.game.tracker.playing);
        // Key 1 (code 49) steps through the result screens and the second briefing, up to the
        // player's first move in phase 5.
        driver.key(49);
        driver.waitForPhase(11);
        driver.key(49);
        driver.waitForPhase(1);
        assertTrue(((String) driver.get("briefingText")).startsWith("The Village\n\n"));
        driver.key(49);
        driver.waitForPhase(4);
        driver.key(49);
        driver.waitForPhase(5);
    }

    @Test
    public void newCampaignShowsBriefingThenBothSidesOnTheMap() throws Exception
    {
        GameDriver driver = GameDriver.atMainMenu(false);
        driver.choose("Play");
        driver.choose("Single player");
        // With no saved game, the single-player list offers only New game.
        assertEntries((List) driver.screen(), new String[]{"New game"});
        driver.choose("New game");
        driver.waitForPhase(1);
        String briefing = (String) driver.get("briefingText");
        assertTrue(briefing, briefing.startsWith("Border Skirmish\n\nEnemy scouts"));
        driver.key(49);
        driver.waitForPhase(4);
        // Each side starts the first stage with three units.
        assertEquals(3, driver.game.team1Count);
        assertEquals(3, driver.game.team2Count);
        assertUnitsOnTheirTiles(driver);
        driver.key(49);
        driver.waitForPhase(5);
        // hoverUnit is the player's first unit as soon as moves begin.
        assertSame("the cursor starts on a unit", driver.unit(0, 0), driver.game.hoverUnit);
    }

    @Test
    public void stageListStartsTheChosenStage() throws Exception
    {
        GameDriver driver = GameDriver.atMainMenu(false);
        // Action 11 opens the stage list, state 18, straight from the main menu.
        driver.game.handleAction(11, false);
        driver.waitForState(18);
        assertEntries((List) driver.screen(), new String[]{"Border Skirmish", "The Village"});
        driver.choose("The Village");
        driver.waitForPhase(1);
        assertTrue(((String) driver.get("briefingText")).startsWith("The Village\n\n"));
    }

    private static void assertSaveError(GameDriver driver) throws Exception
    {
        driver.waitForState(16);
        Form form = (Form) driver.screen();
        assertEquals("Error", form.getTitle());
        assertEquals("The game could not be saved.", ((StringItem) form.get(0)).getText());
        driver.command("Back");
        driver.waitForState(4);
    }

    @Test
    public void aFullStoreShowsTheSaveErrorForTheOptionsAndTheTurn() throws Exception
    {
        GameDriver driver = GameDriver.atMainMenu(false);
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager()
        {
            public int getSizeAvailable(RecordStoreImpl store)
            {
                return 0;
            }
        });
        // Leaving Options saves them, so Back already shows the error; ending a turn saves the
        // game and shows it again, and both times Back leads back to state 4.
        driver.choose("Options");
        driver.command("Back");
        assertSaveError(driver);
        driver.newCampaign();
        endTurn(driver);
        assertSaveError(driver);
    }

    @Test
    public void moveShowsItsCostThenWalksAndSpendsPoints() throws Exception
    {
        GameDriver driver = GameDriver.atMainMenu(false);
        driver.newCampaign();
        Actor unit = driver.unit(0, 0);
        driver.selectUnit(unit);
        // Key 6 moves the cursor right: two presses from the unit's tile (1,2) plan a walk to
        // (3,2).
        driver.key(54);
        driver.key(54);
        assertTrue("a move is offered", ((Boolean) driver.get("moveReady")).booleanValue());
        assertEquals("grass costs 1 a tile", 2, driver.game.pathCost);

        driver.key(-5);
        // Checked halfway through the walk: after the first tile the unit is still moving.
        driver.waitFor("the move", () -> unit.tileX == 2);
        assertTrue(unit.moving);
        driver.waitForPhase(5);
        assertFalse(unit.moving);
        assertEquals(3, unit.tileX);
        assertEquals(2, unit.tileY);
        // Four points less two grass tiles at 1 each leaves 2.
        assertEquals(2, unit.movePoints);
        // The starting tile is freed in unitMap.
        assertNull(driver.game.unitMap[2][1]);
        assertUnitsOnTheirTiles(driver);

        // Two more tiles to the right reach water, so no move is offered.
        driver.key(54);
        driver.key(54);
        assertFalse("water can't be entered", ((Boolean) driver.get("moveReady")).booleanValue());
    }

    @Test
    public void terrainAndUnitsBarTheWayByKind() throws Exception
    {
        GameDriver driver = GameDriver.atMainMenu(false);
        driver.newCampaign();
        Actor tank = driver.unit(0, 1);
        Actor infantry = driver.unit(0, 2);
        // findPath on its own sets pathStatus, pathCost and pathLength without moving anyone;
        // status 2 is the barred result.
        driver.game.findPath(tank, 3, 5);
        assertEquals("hills bar vehicles", 2, driver.game.pathStatus);
        driver.game.findPath(infantry, 3, 5);
        assertEquals("foot soldiers climb hills", 1, driver.game.pathStatus);
        assertEquals("a grass tile and a hill", 3, driver.game.pathCost);

        // With a friendly unit on (2,5), the tank's path to (2,6) goes round it. The infantry's
        // two-tile walk right passes through that tile to tileX 3 and leaves its unitMap entry in
        // place.
        driver.place(driver.unit(0, 0), 2, 5);
        driver.game.findPath(tank, 2, 6);
        assertEquals("a vehicle goes round a unit", 5, driver.game.pathLength);
        driver.selectUnit(infantry);
        driver.key(54);
        driver.key(54);
        driver.key(-5);
        driver.waitForPhase(5);
        assertEquals("a foot soldier passes through it", 3, infantry.tileX);
        assertSame(driver.unit(0, 0), driver.game.unitMap[5][2]);
        assertUnitsOnTheirTiles(driver);
    }

    @Test
    public void attackWoundsThenKillsAndEndsTheMove() throws Exception
    {
        GameDriver driver = GameDriver.atMainMenu(false);
        driver.newCampaign();
        Actor attacker = driver.unit(0, 0);
        Actor enemy = driver.unit(1, 0);
        driver.selectUnit(attacker);
        driver.placeBelow(enemy, attacker);
        // Ten health against the first unit's attack leaves 4 to 7, so this hit only wounds.
        enemy.health = 10;
        driver.attackBelow(5);
        assertTrue(enemy.alive);
        assertTrue("damage is from half to all of the attack", (enemy.health >= 4) && (enemy.health <= 7));
        assertTrue(enemy.tookDamage);
        // Sound 3, the small explosion, plays when the target survives.
        assertEquals("the small explosion", 3, driver.game.tracker.playing);
        // An attack from the next tile leaves the attacker in place and sets its points to 0.
        assertEquals("the attacker stays", 1, attacker.tileX);
        assertEquals("an attack ends the moves", 0, attacker.movePoints);
        assertFalse(attacker.scoredKill);

        Actor killer = driver.unit(0, 1);
        Actor victim = driver.unit(1, 1);
        driver.selectUnit(killer);
        driver.placeBelow(victim, killer);
        driver.attackBelow(5);
        assertFalse(victim.alive);
        assertEquals(0, victim.health);
        assertNull(driver.game.unitMap[victim.tileY][victim.tileX]);
        assertEquals(1, driver.game.team2Lost);
        assertTrue(killer.scoredKill);
        assertUnitsOnTheirTiles(driver);

        // At the end of the turn the per-turn and whole-campaign counters are set; team2Wounded
        // counts both struck enemies.
        endTurn(driver);
        assertEquals("kills this turn", 1, driver.game.team1Kills);
        assertEquals("kills in all", 1, driver.game.team1TotalKills);
        assertTrue("wounded this turn", driver.game.team2Wounded >= 2);
        // The next turn's start clears scoredKill and restores the four move points.
        driver.key(49);
        driver.waitForPhase(4);
        assertFalse(killer.scoredKill);
        assertEquals("moves come back each turn", 4, attacker.movePoints);
    }

    @Test
    public void computerMovesAndAttacksThenTheGameContinuesFromItsSave() throws Exception
    {
        GameDriver driver = GameDriver.atMainMenu(false);
        driver.newCampaign();
        Actor bait = driver.unit(0, 2);
        Actor tank = driver.unit(1, 1);
        // Player unit 2, at one health, is put right below the computer's tank, so the computer's
        // turn kills it.
        driver.placeBelow(bait, tank);
        int[] before = new int[]{driver.unit(1, 0).tileX, driver.unit(1, 0).tileY};
        endTurn(driver);
        assertFalse("the computer attacks", bait.alive);
        assertEquals(1, driver.game.team1Lost);
        assertEquals(1, driver.game.team2Kills);
        // The computer's first unit must have left its tile.
        assertTrue("the computer's first unit advances", (driver.unit(1, 0).tileX != before[0]) || (driver.unit(1, 0).tileY != before[1]));
        assertUnitsOnTheirTiles(driver);
        // Positions and health of the computer's units after its turn, compared later with the
        // loaded save.
        int[][] saved = new int[3][];
        for (int index = 0; index < 3; ++index)
        {
            saved[index] = new int[]{driver.unit(1, index).tileX, driver.unit(1, index).tileY, driver.unit(1, index).health};
        }

        driver.key(49);
        driver.waitForPhase(4);
        // Leaving for the main menu keeps the save made at the end of the turn, so the list now
        // offers Continue.
        driver.endGame();
        driver.choose("Play");
        driver.choose("Single player");
        assertEntries((List) driver.screen(), new String[]{"Continue", "New game"});
        driver.choose("Continue");
        driver.waitForPhase(1);
        driver.key(49);
        driver.waitForPhase(4);
        assertFalse(driver.unit(0, 2).alive);
        assertEquals(1, driver.game.team1Lost);
        for (int index = 0; index < 3; ++index)
        {
            Actor unit = driver.unit(1, index);
            assertEquals(saved[index][0], unit.tileX);
            assertEquals(saved[index][1], unit.tileY);
            assertEquals(saved[index][2], unit.health);
        }
        assertUnitsOnTheirTiles(driver);

        // New game with a save present asks first, in state 19; Yes drops the save and starts the
        // first stage again with all units alive.
        driver.endGame();
        driver.choose("Play");
        driver.choose("Single player");
        driver.choose("New game");
        driver.waitForState(19);
        Form form = (Form) driver.screen();
        assertEquals("New game", form.getTitle());
        assertEquals("The saved game will be lost.", ((StringItem) form.get(0)).getText());
        driver.command("Yes");
        driver.waitForPhase(1);
        driver.key(49);
        driver.waitForPhase(4);
        assertTrue("a new campaign", driver.unit(0, 2).alive);
    }

    @Test
    public void winningEachStageLeadsToTheNextAndTheLastEndsTheCampaign() throws Exception
    {
        GameDriver driver = GameDriver.atMainMenu(false);
        winFirstStage(driver);

        // The second stage is won by bringing units into the village; winCondition 4 is that rule.
        assertEquals("bring units into the village", 4, driver.getInt("winCondition"));
        // With one unit already on (7,2), the other walks one tile right from (6,3) into the
        // village rectangle (7,2) to (9,5), which wins the stage.
        driver.place(driver.unit(0, 0), 7, 2);
        Actor last = driver.unit(0, 1);
        driver.place(last, 6, 3);
        driver.selectUnit(last);
        driver.key(54);
        driver.key(-5);
        driver.waitForPhase(10);
        assertEquals(0, driver.getInt("winState"));
        // This was the last stage, so the campaign is finished and Continue is no longer offered.
        assertTrue("the campaign is over", ((Boolean) driver.get("campaignFinished")).booleanValue());
        driver.key(49);
        driver.waitForPhase(11);
        driver.key(49);
        driver.waitForState(4);
        driver.choose("Play");
        driver.choose("Single player");
        assertEntries((List) driver.screen(), new String[]{"New game"});
    }

    @Test
    public void losingAllUnitsLosesTheStage() throws Exception
    {
        GameDriver driver = GameDriver.atMainMenu(false);
        driver.newCampaign();
        for (int index = 0; index < 3; ++index)
        {
            // Every player unit is left at one health below an enemy, so the computer kills all
            // three during its turn.
            driver.placeBelow(driver.unit(0, index), driver.unit(1, index));
        }
        driver.key(48);
        driver.waitForPhase(7);
        // With no player unit left, phase 10 follows instead of phase 9; winState 1 is a loss, and
        // sound 2 is the loss sound.
        driver.key(120);
        driver.waitForPhase(10);
        assertEquals("lost", 1, driver.getInt("winState"));
        assertEquals(3, driver.game.team1Lost);
        assertEquals("the loss sound", 2, driver.game.tracker.playing);
        driver.key(49);
        driver.waitForPhase(11);
        driver.key(49);
        driver.waitForState(4);
        // After the loss the game returns to the main menu, not to the game screen.
        assertNotSame(driver.screen(), driver.get("gameScreen"));
    }

    @Test
    public void computerUnitsActByTheirBehaviour() throws Exception
    {
        GameDriver driver = GameDriver.atMainMenu(false);
        winFirstStage(driver);
        // The player's first unit, at one health, is put at (8,2), inside the guards' area (7,2)
        // to (9,5).
        Actor intruder = driver.unit(0, 0);
        driver.place(intruder, 8, 2);
        intruder.health = 1;
        // In the second stage the computer's units 0 and 1 guard the village, unit 2 goes for the
        // strongest enemy, unit 3 hunts the unit with id 2, and unit 4 acts only on what it can
        // reach.
        Actor guard = driver.unit(1, 1);
        Actor ambusher = driver.unit(1, 4);
        int[] ambush = new int[]{ambusher.tileX, ambusher.tileY};
        endTurn(driver);

        assertFalse("a guard attacks what enters its area", intruder.alive);
        for (int index = 0; index < 2; ++index)
        {
            Actor unit = driver.unit(1, index);
            assertTrue("guards stay in the village", driver.game.inRect(unit.tileX, unit.tileY, 7, 2, 9, 5));
        }
        // Guard 1 finds its area empty once the intruder has fallen, so it keeps no target.
        assertEquals("nothing else is in the area", null, guard.target);
        assertEquals("the strongest", 16, driver.unit(1, 2).target.health);
        assertEquals("the hunted unit", 2, driver.unit(1, 3).target.id);
        assertEquals("nothing in reach, no move", null, ambusher.target);
        assertEquals(ambush[0], ambusher.tileX);
        assertEquals(ambush[1], ambusher.tileY);
        assertUnitsOnTheirTiles(driver);

        driver.key(49);
        driver.waitForPhase(4);
        driver.key(49);
        driver.waitForPhase(5);
        // Next turn: with one unit dead, the second unit walking into the village leaves winState
        // at -1, neither won nor lost.
        Actor second = driver.unit(0, 1);
        driver.place(second, 6, 3);
        driver.selectUnit(second);
        driver.key(54);
        driver.key(-5);
        // Waits for the walk to end and for phase 6 to be left, the phase attackBelow also waits
        // out.
        driver.waitFor("the move", () -> !second.moving && (driver.game.phase != 6));
        assertTrue(driver.game.inRect(second.tileX, second.tileY, 7, 2, 9, 5));
        assertEquals("a fallen unit holds no ground", -1, driver.getInt("winState"));
    }
}
