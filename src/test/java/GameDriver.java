import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/* Starts the game on its host, MicroEmulator, and plays it as a user does: list entries, soft keys and keys. */
public class GameDriver
{
    public interface Condition
    {
        boolean holds() throws Exception;
    }

    public final Strategy game;

    private static GameDriver running;

    private GameDriver(boolean keepStore) throws Exception
    {
        // Only one game runs at a time: the previous start's game screen is marked inactive before
        // this start takes over.
        if (running != null)
        {
            GameScreen screen = (GameScreen) running.get("gameScreen");
            if (screen != null)
            {
                screen.active = false;
            }
        }
        running = this;
        // Without keepStore there is no --rms file, so the store doesn't outlive the start.
        String[] args = keepStore
            ? new String[]{"--rms", "file", "--appclassloader", "system", "--propertiesjad", "Strategy.jad", "Strategy"}
            : new String[]{"--appclassloader", "system", "--propertiesjad", "Strategy.jad", "Strategy"};
        Headless.main(args);
        this.game = (Strategy) MIDletBridge.getCurrentMIDlet();
    }

    /* A new start of the game; with keepStore its record store outlives the start, in user.home. */
    public static GameDriver start(boolean keepStore) throws Exception
    {
        return new GameDriver(keepStore);
    }

    /* Starts the game and waits through the splash and the title for the main menu. */
    public static GameDriver atMainMenu(boolean keepStore) throws Exception
    {
        GameDriver driver = start(keepStore);
        driver.waitForState(4);
        return driver;
    }

    public Displayable screen()
    {
        return Display.getDisplay(this.game).getCurrent();
    }

    public void waitFor(String what, Condition condition) throws Exception
    {
        // Polls every 20 ms for up to 20 seconds, and the failure names the state and phase
        // reached.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what + " (state " + this.game.state + ", phase " + this.game.phase + ")");
            }
            Thread.sleep(20);
        }
    }

    /* Waits until the screen made for this state is shown: not the one still current as the state changed. */
    public void waitForState(final int state) throws Exception
    {
        final Object[] before = new Object[1];
        waitFor("state " + state, () ->
        {
            // While the state differs, the screen then current is remembered. Once the state
            // matches, a different screen must be current and shown. If the state already matches
            // at the call, any shown non-null screen passes.
            Object current = get("currentDisplay");
            if (this.game.state != state)
            {
                before[0] = current;
                return false;
            }
            return (current != before[0]) && (screen() == current);
        });
    }

    public void waitForPhase(final int phase) throws Exception
    {
        waitFor("phase " + phase, () -> this.game.phase == phase);
        // The phase is set before it is set up, so settle first, then wait for busy to clear.
        settle();
        waitFor("the phase to be entered", () -> !((Boolean) get("busy")).booleanValue());
    }

    /* Picks a list entry by its text. */
    public void choose(String entry) throws Exception
    {
        List list = (List) screen();
        for (int index = 0; index < list.size(); ++index)
        {
            if (list.getString(index).equals(entry))
            {
                list.setSelectedIndex(index, true);
                // SELECT_COMMAND is what an implicit List fires on a selection.
                access().commandAction(List.SELECT_COMMAND, list);
                // Returns only once the screen has changed. An entry that isn't there throws
                // below.
                waitFor("the next screen", () -> screen() != list);
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    /* Fires the command with this label, as its soft key does. */
    public void command(String label) throws Exception
    {
        for (Object command : commands(screen()))
        {
            if (((Command) command).getLabel().equals(label))
            {
                access().commandAction((Command) command, screen());
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /* Fires the game screen's soft key command with this priority: 0 back, 1 select. */
    public void softKey(int priority) throws Exception
    {
        for (Object command : commands(screen()))
        {
            if (((Command) command).getPriority() == priority)
            {
                access().commandAction((Command) command, screen());
                settle();
                return;
            }
        }
        throw new AssertionError("no soft key " + priority);
    }

    public void key(int code) throws Exception
    {
        access().keyPressed(code);
        access().keyReleased(code);
        // Press and release, then 200 ms for the game loop to take the key.
        settle();
    }

    /* Gives the game loop time to take a key. */
    public void settle() throws InterruptedException
    {
        Thread.sleep(200);
    }

    public Object get(String name) throws Exception
    {
        // Private fields of Strategy, by name. getInt needs an Integer field.
        Field field = Strategy.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(this.game);
    }

    public int getInt(String name) throws Exception
    {
        return ((Integer) get(name)).intValue();
    }

    public Vector units(int team)
    {
        // Team 0 maps to team1Units and team 1 to team2Units.
        return team == 0 ? this.game.team1Units : this.game.team2Units;
    }

    public Actor unit(int team, int index)
    {
        return (Actor) units(team).elementAt(index);
    }

    /* From the main menu into a new single-player campaign, through the briefing, to the player's first move. */
    public void newCampaign() throws Exception
    {
        choose("Play");
        choose("Single player");
        choose("New game");
        waitForPhase(1);
        key(49);
        waitForPhase(4);
        key(49);
        waitForPhase(5);
    }

    /* The game menu's Yes: back to the main menu. */
    public void endGame() throws Exception
    {
        softKey(1);
        waitForState(13);
        command("Yes");
        waitForState(4);
    }

    /* From the main menu into a new two-player scenario, to the first player's first move. */
    public void newScenario(String name) throws Exception
    {
        choose("Play");
        choose("Two players");
        choose("New game");
        waitForState(21);
        choose(name);
        waitForPhase(1002);
        key(49);
        waitForPhase(1003);
    }

    /* Puts the cursor on the unit with the next-unit key and selects it with fire. */
    public void selectUnit(Actor unit) throws Exception
    {
        // At most 8 next-unit presses. Fire must leave this unit selected, or the method throws.
        for (int tries = 0; (tries < 8) && ((getInt("cursorX") != unit.tileX) || (getInt("cursorY") != unit.tileY)); ++tries)
        {
            key(35);
        }
        key(-5);
        if (this.game.selectedUnit != unit)
        {
            throw new AssertionError("could not select unit " + unit.id);
        }
    }

    /* Test setup: stands a unit on a tile. */
    public void place(Actor unit, int x, int y)
    {
        // No walk and no points spent: only unitMap and the tile fields change.
        this.game.unitMap[unit.tileY][unit.tileX] = null;
        unit.tileX = x;
        unit.tileY = y;
        this.game.unitMap[y][x] = unit;
    }

    /* Test setup: stands an enemy with one health point on the tile below the unit. */
    public void placeBelow(Actor enemy, Actor unit)
    {
        place(enemy, unit.tileX, unit.tileY + 1);
        // With 1 health, any hit of at least one point kills.
        enemy.health = 1;
    }

    /* The selected unit attacks the tile below it: cursor down, fire, and the attack resolves. */
    public void attackBelow(final int playPhase) throws Exception
    {
        key(56);
        key(-5);
        // Done once the game has left playPhase + 1 and no effects remain.
        waitFor("the attack to resolve", () -> (this.game.phase != playPhase + 1) && ((Integer) get("activeEffects")).intValue() == 0);
    }

    private static DisplayAccess access()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    private static Vector commands(Displayable displayable) throws Exception
    {
        // MIDP gives no public way to read a Displayable's commands, so the host's getCommands is
        // reached by reflection.
        Method method = Displayable.class.getDeclaredMethod("getCommands");
        method.setAccessible(true);
        return (Vector) method.invoke(displayable);
    }
}
