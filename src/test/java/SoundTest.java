/*
 * Checks the Sound entry on the Options screen, that the choice is kept for the next start, and
 * that sounds are asked for only while it is on. Strategy.optionFlags[0] holds the sound setting,
 * and tracker.playing gives the number of the last sound asked for, with -1 for none. The stored
 * data is deleted first so that the first start sees no saved option.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.List;

import org.junit.Test;

/* The Options screen's one entry, Sound, and the sounds it lets the game ask for. */
public class SoundTest
{
    /**
     * Deletes children before their parent because a non-empty directory cannot be deleted; for a
     * plain file listFiles gives null and the loop is skipped.
     */
    private static void delete(File file)
    {
        File[] children = file.listFiles();
        for (int index = 0; (children != null) && (index < children.length); ++index)
        {
            delete(children[index]);
        }
        file.delete();
    }

    @Test
    public void soundOptionFlipsAndIsKeptForTheNextStart() throws Exception
    {
        // Clears the directory the emulator keeps under the user's home, so the start below counts
        // as the first.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        GameDriver driver = GameDriver.atMainMenu(true);
        assertTrue("sound is on at the first start", Strategy.optionFlags[0]);
        assertEquals("the title sound", 0, driver.game.tracker.playing);
        driver.choose("Options");
        driver.waitForState(6);
        List options = (List) driver.screen();
        assertEquals("Options", options.getTitle());
        assertEquals("Sound", options.getString(0));
        // Image 17 marks sound on and image 16 marks sound off.
        assertSame(driver.game.getImage(17), options.getImage(0));

        driver.choose("Sound");
        assertFalse(Strategy.optionFlags[0]);
        assertSame(driver.game.getImage(16), ((List) driver.screen()).getImage(0));
        driver.command("Back");
        driver.waitForState(4);

        // A second driver stands for the next start; a false flag here shows the choice was
        // stored.
        driver = GameDriver.atMainMenu(true);
        assertFalse("the saved option", Strategy.optionFlags[0]);
        assertEquals("no title sound", -1, driver.game.tracker.playing);
        driver.choose("Options");
        driver.waitForState(6);
        assertSame(driver.game.getImage(16), ((List) driver.screen()).getImage(0));
    }

    @Test
    public void clicksAndExplosionsSoundOnlyWhileSoundIsOn() throws Exception
    {
        GameDriver driver = GameDriver.atMainMenu(false);
        driver.newCampaign();
        // Selecting a unit asks for sound 5, and a kill asks for sound 4.
        driver.selectUnit(driver.unit(0, 0));
        assertEquals("the click", 5, driver.game.tracker.playing);
        driver.placeBelow(driver.unit(1, 0), driver.unit(0, 0));
        driver.attackBelow(5);
        assertEquals("the big explosion of a kill", 4, driver.game.tracker.playing);

        // The flag is cleared directly rather than through Options; the attack still kills, but no
        // sound is asked for.
        Strategy.optionFlags[0] = false;
        driver.selectUnit(driver.unit(0, 1));
        assertEquals("no click", -1, driver.game.tracker.playing);
        driver.placeBelow(driver.unit(1, 1), driver.unit(0, 1));
        driver.attackBelow(5);
        assertFalse(driver.unit(1, 1).alive);
        assertEquals("no explosion sound", -1, driver.game.tracker.playing);
    }
}
