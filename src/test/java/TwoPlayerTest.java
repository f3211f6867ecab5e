/*
 * Plays the two-player mode through the driver: the scenario list, turns of both sides with
 * attacks, leaving and continuing the saved game, and the win once one side has no units left.
 * Phases from 1002 to 1008 are waited for with waitForPhase. endTurn closes a side's turn, and the
 * last test also checks that a finished game is no longer offered to continue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

/* The two-player mode: the scenario list, turns of both sides, its save, and the last side standing. */
public class TwoPlayerTest
{
    /**
     * Key 48 reaches phase 1005 and key 120 ends the turn; the caller names the phase that must
     * follow.
     */
    private static void endTurn(GameDriver driver, int nextPhase) throws Exception
    {
        driver.key(48);
        driver.waitForPhase(1005);
        driver.key(120);
        driver.waitForPhase(nextPhase);
    }

    @Test
    public void everyScenarioIsListedAndStarts() throws Exception
    {
        GameDriver driver = GameDriver.atMainMenu(false);
        String[] names = {"Open Field", "River Fords"};
        // Each pass goes back through the menus after endGame and starts a different scenario.
        for (int index = 0; index < names.length; ++index)
        {
            driver.choose("Play");
            driver.choose("Two players");
            driver.choose("New game");
            driver.waitForState(21);
            List list = (List) driver.screen();
            assertEquals("Scenarios", list.getTitle());
            // The list holds every scenario on each pass, with the name at its index.
            assertEquals(names.length, list.size());
            assertEquals(names[index], list.getString(index));
            driver.choose(names[index]);
            driver.waitForPhase(1002);
            // Text 61 reading "Player 1" shows that the first side begins.
            assertEquals("Player 1", Strategy.getText(61));
            assertTrue(driver.game.team1Count > 0);
            assertTrue(driver.game.team2Count > 0);
            driver.endGame();
        }
    }

    @Test
    public void bothSidesMoveAndFightInTurnUntilOneIsLeft() throws Exception
    {
        GameDriver driver = GameDriver.atMainMenu(false);
        driver.newScenario("Open Field");
        assertEquals(0, driver.getInt("currentTeam"));
        driver.selectUnit(driver.unit(0, 0));
        driver.placeBelow(driver.unit(1, 0), driver.unit(0, 0));
        driver.attackBelow(1003);
        assertFalse(driver.unit(1, 0).alive);
        endTurn(driver, 1002);

        assertEquals("the second player's turn", 1, driver.getInt("currentTeam"));
        // Key 49 moves phase 1002 to 1003 before a unit can be selected; the same is needed after
        // Continue.
        driver.key(49);
        driver.waitForPhase(1003);
        driver.selectUnit(driver.unit(1, 1));
        driver.placeBelow(driver.unit(0, 1), driver.unit(1, 1));
        driver.attackBelow(1003);
        assertFalse(driver.unit(0, 1).alive);
        // After the second side's turn the phase is 1006, not 1002, and each side has one kill.
        endTurn(driver, 1006);
        assertEquals("the first player's kills", 1, driver.game.team1Kills);
        assertEquals("the second player's kills", 1, driver.game.team2Kills);

        // Continue must restore the saved game: both killed units stay dead and unit (0, 0)
        // survives.
        driver.endGame();
        driver.choose("Play");
        driver.choose("Two players");
        driver.choose("Continue");
        driver.waitForPhase(1002);
        assertFalse(driver.unit(1, 0).alive);
        assertFalse(driver.unit(0, 1).alive);
        assertTrue(driver.unit(0, 0).alive);
        driver.key(49);
        driver.waitForPhase(1003);

        Actor first = driver.unit(0, 0);
        driver.selectUnit(first);
        driver.placeBelow(driver.unit(1, 1), first);
        driver.attackBelow(1003);
        Actor second = driver.unit(0, 2);
        driver.selectUnit(second);
        driver.placeBelow(driver.unit(1, 2), second);
        // This last attack is made with keys 56 and -5 rather than attackBelow; it leaves the
        // second side with no units, so phase 1007 follows.
        driver.key(56);
        driver.key(-5);
        driver.waitForPhase(1007);
        assertEquals("Player 1 wins", 0, driver.getInt("winState"));
        // Two presses of key 49 pass through phase 1008 back to the main menu.
        driver.key(49);
        driver.waitForPhase(1008);
        driver.key(49);
        driver.waitForState(4);
        driver.choose("Play");
        driver.choose("Two players");
        // Only one entry is left, as Continue is no longer offered for the finished game.
        assertEquals("the finished game is not kept", 1, ((List) driver.screen()).size());
    }
}
