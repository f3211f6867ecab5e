/*
 * Drives the game through GameDriver from start-up and from the main menu, and checks what is on
 * the display at each state: the timing of the splash and title, the main menu entries, the Help
 * and About forms, and how the in-game exit question and hiding the screen stop and resume play.
 * Each test builds a fresh driver, and waitForState blocks until the game reaches the given state
 * number before screen() is read. Keys and commands go in through the driver, and game fields are
 * read directly or by name through getInt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/* The timed screens, the menus, Help, About, and the game screen's menu and pause. */
public class ScreensTest
{
    @Test
    public void splashThenTitleThenMainMenu() throws Exception
    {
        GameDriver driver = GameDriver.start(false);
        driver.waitForState(1);
        // Timing starts once state 1 is reached, so both bounds below are measured from the
        // splash, not from start-up.
        long start = System.currentTimeMillis();
        assertTrue(driver.screen() instanceof GameScreen);
        assertNotNull("splash logo", driver.game.getImage(0));
        driver.waitForState(2);
        assertTrue(driver.screen() instanceof GameScreen);
        assertNotNull("title picture", driver.game.getImage(1));
        // The title may appear only after the splash has stayed at least 2.5 seconds.
        assertTrue(System.currentTimeMillis() - start >= 2500);
        driver.waitForState(4);
        // The menu comes at least 3 seconds after the title, 5.5 seconds after the splash.
        assertTrue(System.currentTimeMillis() - start >= 5500);
        List menu = (List) driver.screen();
        assertEquals("Strategy", menu.getTitle());
        String[] entries = {"Play", "Options", "Help", "About", "Exit"};
        assertEquals(entries.length, menu.size());
        // Both the order and the names of the entries are checked.
        for (int index = 0; index < entries.length; ++index)
        {
            assertEquals(entries[index], menu.getString(index));
        }
    }

    @Test
    public void helpShowsLoadingThenWrappedText() throws Exception
    {
        GameDriver driver = GameDriver.atMainMenu(false);
        driver.choose("Help");
        // State 15 shows a GameScreen before the Help form is ready.
        driver.waitForState(15);
        assertTrue(driver.screen() instanceof GameScreen);
        driver.waitForState(7);
        Form form = (Form) driver.screen();
        assertEquals("Help", form.getTitle());
        String text = ((StringItem) form.get(0)).getText();
        // The check is greater than 0, not greater or equal, so "attack" must not open the text.
        assertTrue(text.indexOf("attack") > 0);
        // Wrapping must keep the text through to its last word, with nothing dropped or added at
        // the end.
        assertTrue("the last line stays", text.endsWith("briefing."));
        String[] lines = text.split("\n");
        // More than five lines shows that the text was wrapped and is not one long line.
        assertTrue(lines.length > 5);
        for (int index = 0; index < lines.length; ++index)
        {
            // Each wrapped line, measured in the default font, must be narrower than 128 pixels.
            assertTrue(lines[index], Font.getDefaultFont().stringWidth(lines[index]) < 128);
        }
        driver.command("Back");
        driver.waitForState(4);
    }

    @Test
    public void aboutShowsTextAndVersion() throws Exception
    {
        GameDriver driver = GameDriver.atMainMenu(false);
        driver.choose("About");
        driver.waitForState(8);
        Form form = (Form) driver.screen();
        assertEquals("About", form.getTitle());
        // The version follows the description on its own line, after a single newline.
        assertEquals("A turn-based strategy game on a hex map.\n1.0", ((StringItem) form.get(0)).getText());
    }

    @Test
    public void gameMenuFreezesResumesAndEnds() throws Exception
    {
        GameDriver driver = GameDriver.atMainMenu(false);
        driver.newCampaign();
        GameScreen screen = (GameScreen) driver.screen();
        // Soft key 1 opens the exit question (state 13) and clears the game screen's running flag.
        driver.softKey(1);
        driver.waitForState(13);
        Form form = (Form) driver.screen();
        assertEquals("Exit", form.getTitle());
        assertEquals("Are you sure?", ((StringItem) form.get(0)).getText());
        assertFalse(screen.running);
        // While the question is shown, key 54 leaves the game in phase 5.
        driver.key(54);
        assertEquals(5, driver.game.phase);

        // "No" goes to state 12, sets running again, and leaves the phase unchanged.
        driver.command("No");
        driver.waitForState(12);
        assertTrue(screen.running);
        assertEquals(5, driver.game.phase);
        driver.key(54);
        // The same key now moves the cursor one step from startX, so input reaches the game again.
        assertEquals(1, driver.getInt("cursorX") - driver.getInt("startX"));

        driver.endGame();
        assertFalse(screen.active);
    }

    @Test
    public void hiddenGamePausesUntilAKey() throws Exception
    {
        GameDriver driver = GameDriver.atMainMenu(false);
        driver.newCampaign();
        GameScreen screen = (GameScreen) driver.screen();
        // Showing an Alert hides the game screen, and the game must set paused on its own.
        Display.getDisplay(driver.game).setCurrent(new Alert("Call"));
        driver.waitFor("the game to pause", () -> driver.game.paused);
        Display.getDisplay(driver.game).setCurrent(screen);
        // The screen must be current again before the key is sent.
        driver.settle();
        // This first key only clears paused, so the cursor stays at startX; the second key moves
        // it.
        driver.key(54);
        assertFalse(driver.game.paused);
        assertEquals("the resuming key moves nothing", driver.getInt("startX"), driver.getInt("cursorX"));
        driver.key(54);
        assertEquals(1, driver.getInt("cursorX") - driver.getInt("startX"));
    }
}
